import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.SoundPlayer;

/**
 * Play by keys behind the licence check: title music, the HUD, the task panel (-7), the in-game menu
 * (-6) and the error screen, read off the game's screen buffer; then SoundPlayer's rules.
 * Placeholder colours: corner labels 404040 (left 0,290; right 180,290), radar 204020, task panel
 * e0e0c0 (30,110), help tip 303030 (20,28).
 */
@RunWith(GameRunner.class)
public class InGameMenuTest {

    private static MainCanvas canvas;

    @Test
    public void a_titleMusicLoopsOnOnePlayerThatTheNewGameStops() throws Exception {
        canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        for (int i = 0; i < 100 && MainCanvas.gameState != 1; i++) {
            key(53, 100);
        }
        for (int i = 0; i < 50 && player(MainCanvas.soundPlayer) == null; i++) {
            Thread.sleep(100);
        }
        Player title = player(MainCanvas.soundPlayer);
        assertEquals(Player.STARTED, title.getState());
        assertEquals(-1, loopCount(title));
        for (int i = 0; i < 100 && MainCanvas.gameState != 4; i++) {
            key(53, 100);
        }
        assertEquals(4, MainCanvas.gameState);
        for (int i = 0; i < 50 && player(MainCanvas.soundPlayer) != null; i++) {
            Thread.sleep(100);              // the title stops its music once its wipe ends
        }
        assertNull(player(MainCanvas.soundPlayer));
        assertEquals(Player.CLOSED, title.getState());
    }

    @Test
    public void b_hudShowsRadarBarsAndBothCornerLabels() throws Exception {
        for (int i = 0; i < 20 && !shows(200, 50, 0x204020); i++) {
            Thread.sleep(100);              // chapter 1 loading
        }
        assertTrue(shows(200, 50, 0x204020));
        assertTrue(shows(5, 5, 0xE6C832));   // health and morale sprite
        assertTrue(shows(5, 315, 0x404040));
        assertTrue(shows(235, 315, 0x404040));
    }

    @Test
    public void c_rightSoftTogglesTheTaskPanelAndAnyOtherKeyHidesIt() throws Exception {
        key(-7, 300);
        assertTrue(shows(33, 113, 0xE0E0C0));
        assertTrue(hidden(235, 315, 0x404040));
        key(-7, 300);
        assertTrue(hidden(33, 113, 0xE0E0C0));
        assertTrue(shows(235, 315, 0x404040));
        key(-7, 300);
        key(53, 300);
        assertTrue(hidden(33, 113, 0xE0E0C0));
    }

    @Test
    public void d_menuWrapsResumesShowsHelpSetsVolumeAndQuits() throws Exception {
        key(-6, 600);
        assertTrue(hidden(5, 315, 0x404040));
        for (int i = 0; i < 4; i++) {
            key(56, 100);                   // down through all four entries back to resume
        }
        key(53, 300);
        assertTrue(shows(5, 315, 0x404040));
        key(-6, 600);
        key(56, 100);
        key(53, 1000);                      // help
        assertTrue(shows(25, 35, 0x303030));
        key(53, 600);
        assertTrue(hidden(25, 35, 0x303030));
        key(-6, 600);                       // the menu again, not the help's background
        key(56, 100);
        key(56, 100);
        key(53, 300);                       // volume
        for (int i = 0; i < 3; i++) {
            key(54, 100);
        }
        assertEquals(5, SoundPlayer.volume);
        for (int i = 0; i < 6; i++) {
            key(52, 100);
        }
        assertEquals(0, SoundPlayer.volume);
        key(54, 100);
        key(54, 100);
        key(54, 100);
        key(53, 300);
        for (int i = 0; i < 3; i++) {
            key(50, 100);                   // up from volume: help, resume, wrap to quit
        }
        key(53, 100);
        for (int i = 0; i < 50 && MainCanvas.gameState != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, MainCanvas.gameState);
        assertEquals(3, SoundPlayer.volume);
    }

    @Test
    public void e_errorScreenShowsTheExceptionAndAKeyMovesOn() throws Exception {
        // a save of a chapter that does not exist (0), continued from the title (which picks
        // continue once a save exists): loading throws
        MainCanvas.saveStore.saveSettings(0, 0, 100, -1, 8);
        for (int i = 0; i < 20 && MainCanvas.gameState == 1; i++) {
            key(53, 1500);
        }
        assertEquals(6, MainCanvas.gameState);
        assertTrue(whiteIn(0, 30, 240, 16));  // the exception's text, white on black
        assertEquals(0, pixel(120, 200));
        key(53, 300);
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void f_soundPlayerKeepsOnePlayerLoopsAsAskedStopsAndRefusesWav() throws Exception {
        SoundPlayer sound = new SoundPlayer();
        assertFalse(sound.play("/sound/fire.wav", "audio/X-wav", 1, false));
        assertNull(player(sound));
        sound.play("/sound/talk.mid", "audio/midi", 1, true);
        Player talk = player(sound);
        assertEquals(Player.STARTED, talk.getState());
        assertEquals(1, loopCount(talk));
        // a running sound keeps playing unless the request may cut it
        sound.play("/sound/fail.mid", "audio/midi", 1, false);
        assertSame(talk, player(sound));
        talk.stop();                        // the tune ends: the same URL reuses its player
        sound.play("/sound/talk.mid", "audio/midi", 2, false);
        assertSame(talk, player(sound));
        assertEquals(Player.STARTED, talk.getState());
        assertEquals(-1, loopCount(talk));  // any count but 1 loops for ever
        sound.play("/sound/fail.mid", "audio/midi", 1, true);
        Player fail = player(sound);
        assertNotSame(talk, fail);
        assertEquals(Player.CLOSED, talk.getState());
        assertEquals(1, loopCount(fail));
        sound.stop();
        assertNull(player(sound));
        assertEquals(Player.CLOSED, fail.getState());
        sound.adjustVolume(-9);
        assertEquals(0, SoundPlayer.volume);
        sound.play("/sound/talk.mid", "audio/midi", 1, true);
        assertNull(player(sound));          // volume 0 plays nothing
        sound.adjustVolume(9);
        assertEquals(5, SoundPlayer.volume);
    }

    private static void key(int code, long wait) throws InterruptedException {
        GameRunner.press(code);
        GameRunner.release(code);
        Thread.sleep(wait);
    }

    private static int pixel(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The colour shows in some frame within about a second. */
    private static boolean shows(int x, int y, int rgb) throws Exception {
        for (int i = 0; i < 40; i++) {
            if (pixel(x, y) == rgb) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** The colour stays away for ten samples in a row (a frame is half a second at most). */
    private static boolean hidden(int x, int y, int rgb) throws Exception {
        for (int i = 0, away = 0; i < 60; i++) {
            away = pixel(x, y) == rgb ? 0 : away + 1;
            if (away == 10) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    private static boolean whiteIn(int x0, int y0, int w, int h) throws Exception {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                if (pixel(x, y) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Player player(SoundPlayer sound) throws Exception {
        Field field = SoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(sound);
    }

    /** MicroEmulator's MIDI player keeps the count given to setLoopCount. */
    private static int loopCount(Player player) throws Exception {
        Field field = player.getClass().getDeclaredField("iLoopCount");
        field.setAccessible(true);
        return field.getInt(player);
    }
}
