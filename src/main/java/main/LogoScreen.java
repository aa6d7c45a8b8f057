package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Maker's logo shown first (state 0): wipe in, wait for a key, wipe out, then the warning screen.
 */
public final class LogoScreen {

  private byte phase;
  private MainCanvas game;
  private Sprite logoSprite;
  private Graphics graphics;
  private boolean finished;

  public LogoScreen(MainCanvas game) {
    this.game = game;
    graphics = this.game.graphics;
  }

  /**
   * Blocks until shown: fade in, wait for a key, fade out, then sets gameState to 7.
   */
  public final void setup() {
    logoSprite = MainCanvas.imageLoader.loadSprite("/titlemenu/logo.png");
    logoSprite.setPosition((game.getWidth() - logoSprite.getWidth()) / 2,
                           (game.getHeight() - logoSprite.getHeight()) / 2);
    game.screen.start(0, false);
    LogoScreen logo = this;
    while (!logo.finished) {
      logo.graphics.setColor(0, 0, 0);
      logo.graphics.fillRect(0, 0, logo.game.getWidth(), logo.game.getHeight());
      logo.logoSprite.paint(logo.graphics);
      if (logo.phase != 1) {
        logo.game.screen.step();
      }
      logo.game.flushGraphics();
      if (logo.phase == 0 && logo.game.screen.finished) {
        logo.phase = 1;
        // Keys pressed while fading in are dropped.
        logo.game.pendingAction = 0;
      }
      if (logo.phase == 1 && logo.game.pendingAction != 0) {
        logo.phase = 2;
        logo.game.pendingAction = 0;
        logo.game.screen.start(0, true);
      }
      if (logo.phase == 2 && logo.game.screen.finished) {
        logo.finished = true;
        MainCanvas.gameState = 7;
      }
      try {
        Thread.sleep(40L);
      } catch (InterruptedException interruptedexception) {}
    }
  }
}
