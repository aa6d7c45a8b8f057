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
  public final void show() {
    logoSprite = MainCanvas.imageLoader.loadSprite("/titlemenu/logo.png");
    logoSprite.setPosition((game.getWidth() - logoSprite.getWidth()) / 2,
                           (game.getHeight() - logoSprite.getHeight()) / 2);
    game.screen.start(0, false);
    while (!finished) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
      logoSprite.paint(graphics);
      // The transition is not stepped while phase 1 waits for a key, so the finished fade-in stays
      // on screen.
      if (phase != 1) {
        game.screen.step();
      }
      game.flushGraphics();
      if (phase == 0 && game.screen.finished) {
        phase = 1;
        // Keys pressed while fading in are dropped.
        game.pendingAction = 0;
      }
      if (phase == 1 && game.pendingAction != 0) {
        phase = 2;
        // The key that ends the wait is consumed here, so it does not carry into state 7.
        game.pendingAction = 0;
        game.screen.start(0, true);
      }
      if (phase == 2 && game.screen.finished) {
        finished = true;
        MainCanvas.gameState = 7;
      }
      try {
        // 40 ms a frame, about 25 frames a second.
        Thread.sleep(40L);
      } catch (InterruptedException interruptedexception) {}
    }
  }
}
