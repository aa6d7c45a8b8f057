/*
 * Runs the screen sequence on its own thread: an endless loop reads the static
 * MainCanvas.gameState, builds the matching screen, calls its blocking show or loop method, then
 * reads the state again once that call returns. An exception thrown by any screen is caught and
 * its text kept. State 6 then draws that text on a black screen until a key is pressed, which
 * moves the state to 2. System.gc after each screen lets its images be reclaimed before the next
 * one is built.
 */
package main;

import javax.microedition.lcdui.Graphics;

import unnamed.ScriptLoader;

public final class GameLoop2 implements Runnable {
    private MainCanvas game;
    private Graphics graphics;
    private String errorText;
    boolean stopped;

    public GameLoop2(MainCanvas game) {
        this.game = game;
        // Takes the canvas's Graphics, so MainCanvas must create it before this constructor runs.
        this.graphics = game.graphics;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                switch (MainCanvas.gameState) {
                    case 0: {
                        LogoScreen logoScreen = new LogoScreen(this.game);
                        logoScreen.show();
                        System.gc();
                        break;
                    }
                    case 1: {
                        TitleScreen titleScreen = new TitleScreen(this.game);
                        titleScreen.runLoop();
                        System.gc();
                        break;
                    }
                    case 6: {
                        this.graphics.setColor(0, 0, 0);
                        this.graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
                        this.graphics.setColor(255, 255, 255);
                        this.graphics.drawString(this.errorText, 0, 30, 0);
                        this.game.flushGraphics();
                        // The canvas's key handler sets pendingAction on every press, and the
                        // catch block clears it, so only a press made after the error leaves this
                        // screen.
                        if (this.game.pendingAction != 0) {
                            MainCanvas.gameState = 2;
                        }
                        break;
                    }
                    case 4: {
                        // Tasks left from an earlier session are dropped before a new GameLoop is
                        // built; states 4 and 5 differ only in the flag passed to GameLoop.
                        ScriptLoader.tasks = null;
                        GameLoop gameLoop = new GameLoop(this.game, false);
                        gameLoop.runLoop();
                        System.gc();
                        break;
                    }
                    case 5: {
                        ScriptLoader.tasks = null;
                        GameLoop gameLoop = new GameLoop(this.game, true);
                        gameLoop.runLoop();
                        System.gc();
                        break;
                    }
                    case 7: {
                        WarningScreen warningScreen = new WarningScreen(this.game);
                        warningScreen.show();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.errorText = ex.toString();
                MainCanvas.gameState = 6;
                this.game.pendingAction = 0;
            }
        }
    }
}
