package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class WarningScreen {

  private byte phase;
  private MainCanvas game;
  private Sprite warningSprite;
  private Graphics graphics;
  private boolean finished;

  public WarningScreen(MainCanvas game) {
    this.game = game;
    graphics = this.game.graphics;
  }

  /**
   * Blocks until shown: fade in, wait for a key, fade out, then sets gameState to 1.
   */
  public final void show() {
    warningSprite = MainCanvas.imageLoader.loadSprite("/titlemenu/warning.png");
    warningSprite.setPosition((game.getWidth() - warningSprite.getWidth()) / 2,
                              ((game.getHeight()) - warningSprite.getHeight()) / 2);
    game.screen.start(0, false);
    WarningScreen warning = this;
    while (!warning.finished) {
      // Phase 3 is never reached, so the sprite is drawn in every phase.
      if (warning.phase <= 2) {
        warning.warningSprite.paint(warning.graphics);
      }
      if (warning.phase == 0 || warning.phase >= 2) {
        warning.game.screen.step();
      }
      warning.game.flushGraphics();
      if (warning.phase == 0 && warning.game.screen.finished) {
        warning.phase = 1;
        // Keys pressed while fading in are dropped.
        warning.game.pendingAction = 0;
      }
      if (warning.phase == 1 && warning.game.pendingAction != 0) {
        warning.phase = 2;
        warning.game.pendingAction = 0;
        warning.game.screen.start(0, true);
      }
      if (warning.phase == 2 && warning.game.screen.finished) {
        warning.finished = true;
        MainCanvas.gameState = 1;
      }
      try {
        // A fixed 40 ms per frame paces the wipe.
        Thread.sleep(40L);
      } catch (InterruptedException interruptedexception) {}
    }
  }
}
