package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import main.MainCanvas;

/**
 * Task panel: while shown, a panel in the middle of the screen holds the current task text (task
 * field 0). active and the panel's visibility are set while the panel is drawn, and cleared
 * when it is hidden.
 */
public final class TipPanel {
   public boolean shown;
   public boolean active;
   public Sprite panel;

   public TipPanel() {
      this.panel = MainCanvas.imageLoader.loadSprite("/sys/task.png");
      this.panel.setPosition((MainCanvas.screenWidth - this.panel.getWidth()) / 2, (MainCanvas.screenHeight - this.panel.getHeight()) / 2);
      this.panel.setVisible(false);
   }

   public final void draw(Graphics g, StoryScreen hud) {
      if (!this.shown) {
         this.active = false;
         this.panel.setVisible(false);
         return;
      }
      this.active = true;
      this.panel.setVisible(true);
      this.panel.paint(g);
      // The task text wraps every charsPerLine characters inside the panel.
      String text = hud.fields[0];
      // Every character gets the width of this one wide character, so the text sits on a fixed
      // grid.
      int charWidth = g.getFont().charWidth('\u54c8');
      // This leaves one cell of margin on each side. A 200 px panel with 12 px cells holds 200 /
      // 12 - 2 = 14 characters a line. The panel must hold at least one, or the % below divides by
      // zero.
      int charsPerLine = this.panel.getWidth() / charWidth - 2;
      g.setColor(62, 74, 91);
      for (int i = 0; i < text.length(); i++) {
         g.drawChar(text.charAt(i), this.panel.getX() + charWidth + i % charsPerLine * charWidth, this.panel.getY() + 8 + i / charsPerLine * (g.getFont().getHeight() - 2), 16 | 4);
      }
   }
}
