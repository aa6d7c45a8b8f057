/*
 * Plays an intro backdrop open and closed according to the active flag, with a picture laid over
 * it once it has opened. Each paint call loads what is missing while active and paints the
 * backdrop. While its sequence 0 is set, the call steps the backdrop with nextFrame if active or
 * prevFrame if not. When nextFrame returns true the backdrop moves to sequence 1 and the picture
 * is shown; when prevFrame returns true the backdrop is released, so a later active paint loads it
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.MainCanvas;

public final class IntroScreen {
   public AnimatedSprite stage;
   private Sprite introSprite;
   public byte selection;
   public boolean menuOpen;
   public boolean active;

   public final void paint(Graphics var1) {
      // Both lazy loads run only while active, so an inactive screen only paints what it still
      // holds.
      if(this.stage == null && this.active) {
         this.stage = AnimatedSprite.load("intro_bg", "/newsprite/");
         this.stage.setPosition((MainCanvas.screenWidth - this.stage.getWidth()) / 2, (MainCanvas.screenHeight - this.stage.getHeight()) / 2);
         this.stage.setSequence(0);
      }

      if(this.introSprite == null && this.active) {
         try {
            this.introSprite = new Sprite(Image.createImage("/tips/intro0.png"));
            // This relies on the block above having set stage in the same call. The picture is
            // centred across the backdrop, 28 pixels below its top edge, and stays hidden until
            // nextFrame reports true.
            this.introSprite.setPosition(this.stage.x + (this.stage.getWidth() - this.introSprite.getWidth()) / 2, this.stage.y + 28);
            this.introSprite.setVisible(false);
         } catch (Exception var4) {
            var4.printStackTrace();
         }
      }

      if(this.stage != null) {
         this.stage.paint(var1);
         if(this.stage.sequenceId == 0) {
            if(this.active) {
               if(this.stage.nextFrame()) {
                  this.stage.setSequence(1);
                  if(this.introSprite != null) {
                     this.introSprite.setVisible(true);
                  }
               }
            } else {
               this.introSprite = null;
               if(this.stage.prevFrame()) {
                  this.stage = null;
               }
            }
         }
      }

      if(this.introSprite != null) {
         this.introSprite.paint(var1);
      }

   }
}
