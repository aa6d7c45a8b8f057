import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.SaveStore;
import unnamed.ScriptLoader;
import unnamed.SoundPlayer;

/**
 * New game, continue and leaving the play loop through GameLoop2 and GameLoop, and the save
 * store's rules. Methods run in name order on one game. The world lives in GameLoop's locals, so
 * the tests read what the user sees: the state, the loaded chapter, the RMS save and the frame.
 */
@RunWith(GameRunner.class)
public class SaveGameTest {

    private static final int RED = 0xC83232, MENU = 0x408040; // the menu on its continue entry

    @Test
    public void aStoreRules() throws Exception {
        SoundPlayer.volume = 0; // no audio line here: volume 0 is the menu's "sound off"
        GameRunner.passSplash();
        SaveStore store = new SaveStore();
        // A fresh run has no record store yet.
        assertFalse(store.openStore());
        assertArrayEquals(new int[] {1, 0, -1, -1, 8}, store.loadSettings());
        assertFalse("defaults of a missing store are not written back", store.openStore());
        store.saveSettings(2, 1, 300, 70, 3);
        assertTrue(store.openStore());
        // A second save replaces the first, and a new store object reads it back from RMS.
        store.saveSettings(2, 2, 250, 60, 4);
        assertArrayEquals(new int[] {2, 2, 250, 60, 4}, new SaveStore().loadSettings());
    }

    @Test
    public void bNewGameResetsTheSaveAndStartsChapterOneAtTheTaskStartThenQuitsToTitle() throws Exception {
        // Up to 10 s of key 53 until the title (state 1) shows.
        for (int i = 0; i < 100 && MainCanvas.gameState != 1; i++) {
            key(53);
            Thread.sleep(100);
        }
        toMenu();
        key(52); // a save exists, so the menu opens on continue: left to new game
        Thread.sleep(200);
        key(53);
        assertTrue("player drawn at the task start (100,200), view centred there", waitColour(124, 164, RED, true));
        assertEquals(4, MainCanvas.gameState);
        assertEquals(1, ScriptLoader.chapter);
        assertEquals(0, ScriptLoader.level);
        assertArrayEquals(new int[] {1, 0, -1, -1, 8}, new SaveStore().loadSettings());

        key(-6); // in-game menu, entry 3 quits
        Thread.sleep(500);
        // Three steps down with key 56 (KEY_NUM8) reach entry 3.
        for (int i = 0; i < 3; i++) {
            key(56);
            Thread.sleep(150);
        }
        key(53);
        for (int i = 0; i < 60 && MainCanvas.gameState != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, MainCanvas.gameState);
        toMenu(); // GameLoop ended and the state loop runs the title again
    }

    @Test
    public void cContinueLoadsTheSavedChapterWithTheViewClampedToTheMap() throws Exception {
        MainCanvas.saveStore.saveSettings(3, 0, 50, 40, 2); // as StoryScreen.runStep case 9 saves
        key(53); // the menu is on continue
        // chapter 3 starts at (580,300): centring would put the player at x 120, the clamp to the
        // map's right edge (640) puts it at 180
        assertTrue(waitColour(184, 164, RED, true));
        // Continue puts the canvas in state 5; new game puts it in state 4.
        assertEquals(5, MainCanvas.gameState);
        assertEquals(3, ScriptLoader.chapter);
        assertEquals(0, ScriptLoader.level);
        // The pixel at x 236 is not black, so the map is drawn up to the right edge.
        assertTrue("map reaches the right screen edge", waitColour(236, 150, 0, false));
    }

    /** Any key leaves the title animation; "0" does nothing in the menu. */
    private static void toMenu() throws Exception {
        // Up to 60 presses, 300 ms apart, until the probed pixel shows the menu colour.
        int seen = colour(70, 182);
        for (int i = 0; i < 60 && seen != MENU; i++) {
            key(48);
            Thread.sleep(300);
            seen = colour(70, 182);
        }
        assertEquals(MENU, seen);
    }

    private static boolean waitColour(int x, int y, int rgb, boolean want) throws Exception {
        // Up to 15 s, probing every 50 ms.
        for (int i = 0; i < 300; i++) {
            if ((colour(x, y) == rgb) == want) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static int colour(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] pixel = new int[1];
        ((Image) buffer.get(Display.getDisplay(GameRunner.passSplash()).getCurrent())).getRGB(pixel, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so colours compare as 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    private static void key(int code) {
        GameRunner.press(code);
        GameRunner.release(code);
    }
}
