import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import main.GameLoop;
import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.Actor;
import unnamed.AnimatedSprite;
import unnamed.LoadingScreen;
import unnamed.ScriptLoader;
import unnamed.SoundPlayer;

/**
 * Play by keys behind the licence check: title music, the HUD, the task panel (-7), the in-game menu
 * (-6) and the error screen, read off the game's screen buffer; then SoundPlayer's rules.
 * Placeholder colours: corner labels 404040 (left 0,290; right 180,290), radar 204020, task panel
 * e0e0c0 (30,110), help tip 303030 (20,28). From g_ on, the error screen has left the state loop
 * idle (state 2) and the test runs the GameLoop of its case 4 on its own thread, to read its world.
 */
@RunWith(GameRunner.class)
public class InGameMenuTest implements Runnable {

    private static MainCanvas canvas;
    private static GameLoop loop;
    private static LoadingScreen world;

    public void run() {
        loop.runLoop();
    }

    @Test
    public void a_titleMusicLoopsOnOnePlayerThatTheNewGameStops() throws Exception {
        canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        for (int i = 0; i < 100 && MainCanvas.gameState != 1; i++) {
            key(53, 100);
        }
        for (int i = 0; i < 50 && (player(MainCanvas.soundPlayer) == null
                || player(MainCanvas.soundPlayer).getState() != Player.STARTED); i++) {
            Thread.sleep(100);              // the player is set before it is started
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
        key(53, 0);
        for (int i = 0; i < 60 && MainCanvas.gameState != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, MainCanvas.gameState);
    }

    @Test
    public void f_eachKeyLayoutSetsLeftWhenTheKeyIsPressedNotWhenReleased() throws Exception {
        assertEquals(2, MainCanvas.gameState); // the state loop is idle, so no screen takes the keys
        Field layout = MainCanvas.class.getDeclaredField("keyLayout");
        layout.setAccessible(true);
        int[][] lefts = {{1, -2}, {1, 52}, {2, -3}, {3, -3}, {3, 52}};
        for (int i = 0; i < lefts.length; i++) {
            String what = "layout " + lefts[i][0] + ", key " + lefts[i][1];
            layout.setByte(canvas, (byte) lefts[i][0]);
            GameRunner.press(lefts[i][1]);
            for (int k = 0; k < 40 && canvas.pendingAction != 2; k++) {
                Thread.sleep(25);
            }
            assertEquals(what, 2, canvas.pendingAction);
            // key 1 stays in lastKey until its release; released after the left key, its release
            // shows that the left key's release has been handled
            GameRunner.press(49);
            for (int k = 0; k < 40 && canvas.lastKey != 49; k++) {
                Thread.sleep(25);
            }
            canvas.pendingAction = 0;
            GameRunner.release(lefts[i][1]);
            GameRunner.release(49);
            for (int k = 0; k < 40 && canvas.lastKey != 0; k++) {
                Thread.sleep(25);
            }
            assertEquals(0, canvas.lastKey);
            assertEquals(what, 0, canvas.pendingAction);
        }
        layout.setByte(canvas, (byte) 0);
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
        sound.play("/sound/fail.mid", "audio/midi", 1, true); // the running tune starts again
        assertEquals(Player.CLOSED, fail.getState());
        fail = player(sound);
        assertEquals(Player.STARTED, fail.getState());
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

    @Test
    public void g_theOpeningTalkOpensTheTaskPanelWhichHoldsFireUntilAKeyHidesIt() throws Exception {
        assertEquals(2, MainCanvas.gameState);
        SoundPlayer.volume = 0;
        ScriptLoader.tasks = null;          // as GameLoop2's case 4 does
        loop = new GameLoop(canvas, false);
        world = (LoadingScreen) field(loop, "world");
        new Thread(new InGameMenuTest()).start();
        for (int i = 0; i < 400 && ((Integer) field(loop, "state")).intValue() != 2; i++) {
            Thread.sleep(50);
        }
        GameRunner.press(-2);               // down the pavement to chapter 1's start marker (100,240)
        for (int i = 0; i < 100 && !world.hud.waiting; i++) {
            Thread.sleep(50);
        }
        GameRunner.release(-2);
        assertTrue(world.hud.waiting);
        assertFalse(world.taskPanel.shown);
        talk();
        assertTrue(world.taskPanel.shown);
        assertTrue(shows(33, 113, 0xE0E0C0));
        key(53, 0);                         // fire: held back, and the key hides the panel
        for (int i = 0; i < 20; i++) {
            assertEquals(0, world.player.getMode());
            Thread.sleep(25);
        }
        assertFalse(world.taskPanel.shown);
        assertTrue(hidden(33, 113, 0xE0E0C0));
        key(53, 0);                         // with the panel hidden the same key fires
        int mode = world.player.getMode(); // the attack's mode lasts a few frames: the one seen is checked
        for (int i = 0; i < 40 && mode == 0; i++) {
            Thread.sleep(25);
            mode = world.player.getMode();
        }
        assertEquals(4, mode);
        // HUD on foot: picking up weapon 3 brings in the counter with the weapon as its frame and
        // the ammunition digits (blank white cells) under it
        world.actors.addElement(new Actor((byte) 3, world.player.getX(), world.player.getY(), 30L, world.itemSprites));
        AnimatedSprite counter = (AnimatedSprite) field(world.weaponCounter, "counter");
        for (int i = 0; i < 80 && counter.sequenceId != 1; i++) {
            Thread.sleep(25);
        }
        assertEquals(1, counter.sequenceId);
        assertEquals(3, counter.frameIndex);
        assertTrue(shows(counter.x + 11, counter.y + counter.getHeight() + 4, 0xFFFFFF));
    }

    @Test
    public void h_walkingOnToTheGoalClearsTheLevelSavesItAndContinueStartsThere() throws Exception {
        GameRunner.press(-2);               // on down to the goal (100,420)
        for (int i = 0; i < 300 && ScriptLoader.level != 1; i++) {
            Thread.sleep(50);
        }
        GameRunner.release(-2);
        assertEquals(1, ScriptLoader.level);
        int[] save = MainCanvas.saveStore.loadSettings();
        for (int i = 0; i < 100 && save[1] != 1; i++) { // runStep saves just after it raises the level
            Thread.sleep(20);
            save = MainCanvas.saveStore.loadSettings();
        }
        assertEquals(1, save[0]);
        assertEquals(1, save[1]);
        assertEquals(3, save[4]);
        talk();                             // level 1's talk starts at once (no start marker)
        key(-6, 0);                         // the menu; up from resume wraps to quit
        for (int i = 0; i < 80 && (world.introScreen.stage == null || world.introScreen.stage.sequenceId != 1); i++) {
            Thread.sleep(25);
        }
        key(50, 200);
        key(53, 0);
        for (int i = 0; i < 100 && MainCanvas.gameState != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, MainCanvas.gameState);
        for (int i = 0; i < 100 && !((Boolean) field(loop, "done")).booleanValue(); i++) {
            Thread.sleep(50);
        }
        assertTrue(((Boolean) field(loop, "done")).booleanValue());
        // a later session continues (the parked state loop can't be woken, so the test runs what
        // GameLoop2's case 5 runs): only the save knows where play was
        ScriptLoader.chapter = 0;
        ScriptLoader.level = 0;
        ScriptLoader.tasks = null;
        loop = new GameLoop(canvas, true);
        world = (LoadingScreen) field(loop, "world");
        new Thread(new InGameMenuTest()).start();
        for (int i = 0; i < 400 && ((Integer) field(loop, "state")).intValue() != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, ScriptLoader.chapter);
        assertEquals(1, ScriptLoader.level);
        assertEquals("200", world.hud.fields[3]); // level 1's goal
        for (int i = 0; i < 40 && !world.hud.waiting; i++) {
            Thread.sleep(25);
        }
        assertTrue(world.hud.waiting);      // its talk starts where the player stands
        assertEquals(3, world.player.character.getType());
    }

    /** Pages the talk with 5, each key once the game waits for one (a line or a page shown). */
    private static void talk() throws Exception {
        for (int i = 0; i < 400 && world.hud.waiting; i++) {
            if (world.hud.textDone || world.hud.isLineShown()) {
                key(53, 0);
                for (int k = 0; k < 40 && (world.hud.textDone || world.hud.isLineShown()); k++) {
                    Thread.sleep(25);
                }
            }
            Thread.sleep(25);
        }
        assertFalse(world.hud.waiting);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void key(int code, long wait) throws InterruptedException {
        GameRunner.press(code);
        GameRunner.release(code);
        for (int i = 0; i < 40 && canvas.pendingAction == code; i++) {
            Thread.sleep(25);               // a frame takes the key before the next one is pressed
        }
        Thread.sleep(wait);
    }

    private static int pixel(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The colour shows in some frame within three seconds. */
    private static boolean shows(int x, int y, int rgb) throws Exception {
        for (int i = 0; i < 120; i++) {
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
