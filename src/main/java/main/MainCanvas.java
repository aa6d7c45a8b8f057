/*
 * Sets up the full-screen game canvas, the shared static services and the thread that drives the
 * screens, and turns raw key codes into the values the screens read. The constructor creates the
 * image loader, random source, Graphics, screen wipe, sound player and save store before it starts
 * GameLoop2, since that loop and the screens it builds read them. Presses and releases both go
 * through handleKey, which picks a mapping by the key layout digit, then updateKeyState, which
 * stores the result in pendingAction; the shown screens read that field and reset it to 0 once
 * handled.
 */
package main;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.SaveStore;
import unnamed.SoundPlayer;

public final class MainCanvas extends GAMECANVAS {
    /**
     * Selects one of the four mappings in handleKey; a digit outside 0 to 3 matches no case there,
     * so no key would ever reach pendingAction.
     */
    private byte keyLayout;
    private Display display;

    public Graphics graphics;
    public ScreenWipe screen;
    /**
     * Last mapped key code pressed; release does not clear it, so the shown readers set it back to
     * 0 after acting on it.
     */
    public int pendingAction;

    public static SoundPlayer soundPlayer;
    public static ImageLoader imageLoader;
    public static SaveStore saveStore;
    public static Random random;

    public static boolean showIntro = false;
    public static boolean fullScreenEnabled = false;
    /**
     * Not set in this class before the game thread starts, so it begins at the int default 0, the
     * state GameLoop2 shows first.
     */
    public static int gameState;
    public static int screenHeight = 320;
    public static int screenWidth = 240;
    /**
     * Holds 49, 51, 55 or 57 while that key is down, otherwise 0.
     */
    public int lastKey;

    public MainCanvas(Display display) {
        super(false);
        this.keyLayout = 0;
        
        super.setFullScreenMode(true);

        // the key layout is taken from the fourth character of the MIDlet version
        this.keyLayout = (byte)Integer.parseInt(Midlet.instance.getAppProperty("MIDlet-Version").substring(3, 4));
        this.display = display;
        this.display.setCurrent(this);
        MainCanvas.imageLoader = new ImageLoader();
        // Read after setFullScreenMode, so the stored size is the canvas size once full-screen
        // mode has been requested.
        MainCanvas.screenWidth = this.getWidth();
        MainCanvas.screenHeight = this.getHeight();
        MainCanvas.random = new Random();
        this.graphics = this.getGraphics();
        this.screen = new ScreenWipe(this.graphics, this.getWidth(), this.getHeight());
        MainCanvas.soundPlayer = new SoundPlayer();
        MainCanvas.saveStore = new SaveStore();
        // Font.getFont(32, 0, 8) is the MIDP monospace face, plain style, small size.
        this.graphics.setFont(Font.getFont(32, 0, 8));
        try {
            // Started last, after every field the screens read has been set.
            GameLoop2 gameLoop = new GameLoop2(this);
            gameLoop.stopped = false;
            new Thread(gameLoop).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Numeric keys map to the MIDP Canvas game-action values: 50 to UP (1), 52 to LEFT (2), 54 to
     * RIGHT (5), 56 to DOWN (6) and 53 to FIRE (8). Each layout pairs these with its own negative
     * codes. For example, in layout 0 pressing 53 or -5 stores 8, which TitleScreen treats as
     * select. Codes not listed pass through unchanged.
     */
    private void handleKey(int keyCode, boolean pressed) {
        switch (this.keyLayout) {
            case 0:
                switch (keyCode) {
                    case -7:
                        this.updateKeyState(pressed, -7);
                        break;
                    case -6:
                        this.updateKeyState(pressed, -6);
                        break;
                    case -5:
                    case 53:
                        this.updateKeyState(pressed, 8);
                        break;
                    case -4:
                    case 54:
                        this.updateKeyState(pressed, 5);
                        break;
                    case -3:
                    case 52:
                        this.updateKeyState(pressed, 2);
                        break;
                    case -2:
                    case 56:
                        this.updateKeyState(pressed, 6);
                        break;
                    case -1:
                    case 50:
                        this.updateKeyState(pressed, 1);
                        break;
                    default:
                        this.updateKeyState(pressed, keyCode);
                        break;
                }
                break;
            // Layout 1 takes -20 for FIRE and -22 and -21 for -7 and -6. It reads -6 and -5 as
            // DOWN and RIGHT instead of passing them through.
            case 1:
                switch (keyCode) {
                    case -22:
                        this.updateKeyState(pressed, -7);
                        break;
                    case -21:
                        this.updateKeyState(pressed, -6);
                        break;
                    case -20:
                    case 53:
                        this.updateKeyState(pressed, 8);
                        break;
                    case -6:
                    case 56:
                        this.updateKeyState(pressed, 6);
                        break;
                    case -5:
                    case 54:
                        this.updateKeyState(pressed, 5);
                        break;
                    case -2:
                    case 52:
                        this.updateKeyState(pressed, 2);
                        break;
                    case -1:
                    case 50:
                        this.updateKeyState(pressed, 1);
                        break;
                    default:
                        this.updateKeyState(pressed, keyCode);
                        break;
                }
                break;
            // Same as layout 0, except that -22 and -21 also give -7 and -6.
            case 2:
                switch (keyCode) {
                    case -22:
                        this.updateKeyState(pressed, -7);
                        break;
                    case -21:
                        this.updateKeyState(pressed, -6);
                        break;
                    case -5:
                    case 53:
                        this.updateKeyState(pressed, 8);
                        break;
                    case -4:
                    case 54:
                        this.updateKeyState(pressed, 5);
                        break;
                    case -3:
                    case 52:
                        this.updateKeyState(pressed, 2);
                        break;
                    case -2:
                    case 56:
                        this.updateKeyState(pressed, 6);
                        break;
                    case -1:
                    case 50:
                        this.updateKeyState(pressed, 1);
                        break;
                    default:
                        this.updateKeyState(pressed, keyCode);
                        break;
                }
                break;
            // Like layout 0, but with -6 and -7 swapped.
            case 3:
                switch (keyCode) {
                    case -7:
                        this.updateKeyState(pressed, -6);
                        break;
                    case -6:
                        this.updateKeyState(pressed, -7);
                        break;
                    case -5:
                    case 53:
                        this.updateKeyState(pressed, 8);
                        break;
                    case -4:
                    case 54:
                        this.updateKeyState(pressed, 5);
                        break;
                    case -3:
                    case 52:
                        this.updateKeyState(pressed, 2);
                        break;
                    case -2:
                    case 56:
                        this.updateKeyState(pressed, 6);
                        break;
                    case -1:
                    case 50:
                        this.updateKeyState(pressed, 1);
                        break;
                    default:
                        this.updateKeyState(pressed, keyCode);
                        break;
                }
                break;
        }
    }

    /**
     * On press the mapped code becomes pendingAction, and 49, 51, 55 or 57 is also kept in
     * lastKey. On release only lastKey changes, and only when the released key is the one it
     * holds, so pressing 49 then 51 and releasing 49 leaves lastKey at 51.
     */
    private void updateKeyState(boolean pressed, int keyCode) {
        if (pressed) {
            this.pendingAction = keyCode;
            if (keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57) {
                this.lastKey = keyCode;
            }
        } else if (this.lastKey == keyCode) {
            this.lastKey = 0;
        }
    }

    @Override
    protected final void KEYPRESSED(int keyCode) {
        this.handleKey(keyCode, true);
    }

    @Override
    protected final void KEYRELEASED(int keyCode) {
        this.handleKey(keyCode, false);
    }
}
