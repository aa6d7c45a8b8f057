import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import main.GameLoop;
import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.Actor;
import unnamed.Cow;
import unnamed.LoadingScreen;
import unnamed.ScriptLoader;
import unnamed.SoundPlayer;

/**
 * A wave task in play. The title's new game is taken by keys; the GameLoop that state 4 starts is
 * run here on its own thread (as GameLoop2 runs it) so that its world can be read, on the test's
 * task lines, put into ScriptLoader.tasks before the loading screen splits the first one.
 */
@RunWith(GameRunner.class)
public class StoryWaveTest implements Runnable {
    static GameLoop loop;
    static LoadingScreen w;
    // 22 fields: text, start, goal (area origin), mid talk, car goal, hits 7-10 (9: the wave), area size,
    // type change, hits, timer, boss health, start marker, frame. A wave of 2 and a boss of 40 on the
    // pavement below the start, narrow enough that no cow is set out into the wall at x 128; the talk
    // starts at once.
    static final String WAVE = "wave 100 200 96 300 N -1 0 0 2 0 24 100 -1 -1 -1 0 0 40 -1 -1 N";
    static final String HERE = "here 100 200 100 200 N -1 0 0 0 0 -1 -1 -1 -1 -1 0 0 0 -1 -1 N";

    public void run() {
        loop.runLoop();
    }

    @Test
    public void aWaveSpawnsInItsAreaTheBossJoinsWhenThePlayerEntersAndKillingThemEndsTheTask() throws Exception {
        MainCanvas canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        SoundPlayer.volume = 0; // no audio line here
        for (int i = 0; i < 3000 && MainCanvas.gameState != 4; i++) {
            if (i % 10 == 0) key(53);
            Thread.sleep(10);
        }
        assertEquals(4, MainCanvas.gameState);
        MainCanvas.gameState = 2; // GameLoop2 idles; this test runs what its case 4 runs
        Thread.sleep(1500);
        // Set before the GameLoop is built, so its loading screen splits these lines and not the
        // chapter file's.
        ScriptLoader.tasks = new String[] {WAVE, HERE};
        loop = new GameLoop(canvas, false);
        // The private world field is read by reflection so that the test can follow its hud,
        // enemies and boss.
        Field f = GameLoop.class.getDeclaredField("world");
        f.setAccessible(true);
        w = (LoadingScreen) f.get(loop);
        new Thread(new StoryWaveTest()).start();
        // Up to 40 s: waits for hud step 3 with no talk waiting and the task panel hidden. Keys
        // are pressed only while one of those waits.
        for (int i = 0; i < 400 && (w.hud == null || w.hud.step < 3 || w.hud.waiting || w.taskPanel.shown); i++) {
            if (w.hud != null && (w.hud.waiting || w.taskPanel.shown)) key(53); // pages the talk, hides the task panel
            Thread.sleep(100);
        }
        assertEquals(3, w.hud.step);
        // the wave: two cows come in inside the area and stay there while the player is away
        int wave = 0;
        // 40 samples over about 2 s. The count restarts each pass, so the last pass is the one
        // asserted, and every pass checks the area and mode 0.
        for (int i = 0; i < 40; i++) {
            wave = 0;
            for (int k = 0; k < w.enemies.length; k++) {
                Cow c = w.enemies[k];
                if (active(c) && attacking(c)) {
                    wave++;
                    assertTrue(c.getX() + "," + c.getY(), c.getX() >= 96 && c.getX() <= 120 && c.getY() >= 295 && c.getY() <= 400);
                    assertEquals(0, c.getMode());
                }
            }
            Thread.sleep(50);
        }
        assertEquals(2, wave);
        assertEquals(0, w.boss.getMode());
        assertEquals(40, w.boss.getMaxHealth());
        // walking down into the area turns the wave and the boss on
        GameRunner.press(-2);
        // The key is held until step 6, when the player is inside the area.
        for (int i = 0; i < 100 && w.hud.step != 6; i++) Thread.sleep(50);
        GameRunner.release(-2);
        assertEquals(6, w.hud.step);
        for (int i = 0; i < 40 && w.boss.getMode() == 0; i++) Thread.sleep(50);
        assertTrue(w.boss.getMode() > 0);
        // weapon 3 from a dropped item; fire until the wave and the boss are dead. The test keeps
        // the player alive, as the fight is not what is tested here.
        boolean held = false;
        // Up to 30 s, until the level is raised.
        for (int i = 0; i < 300 && ScriptLoader.level == 0; i++) {
            if (!w.boss.isDead() || wave(true) > 0) {
                // Shows that step 6 held during the fight, so the task did not end before the wave
                // and boss were fought.
                held |= w.hud.step == 6;
                // Drops a weapon-3 item under the player whenever the held type is not 3.
                if (w.player.character.getType() != 3) w.actors.addElement(new Actor((byte) 3, w.player.getX(), w.player.getY(), 30L, w.itemSprites));
                w.player.setHealth(100);
                key(-5);
            }
            Thread.sleep(100);
        }
        assertTrue(held);
        assertTrue(w.boss.isDead());
        assertEquals(1, ScriptLoader.level); // the task ended: level cleared, next task
    }

    /** Wave cows: living ones only, or all that still count as the wave's. */
    static int wave(boolean living) throws Exception {
        int n = 0;
        for (int k = 0; k < w.enemies.length; k++)
            if (attacking(w.enemies[k]) && (!living || !w.enemies[k].isDead())) n++;
        return n;
    }

    static boolean active(Cow c) throws Exception {
        return flag(c, "active");
    }

    static boolean attacking(Cow c) throws Exception {
        return flag(c, "attacking");
    }

    static boolean flag(Cow c, String name) throws Exception {
        // The flags are declared on Cow's direct superclass. If they moved, getDeclaredField would
        // throw NoSuchFieldException.
        Field f = c.getClass().getSuperclass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(c);
    }

    static void key(int code) {
        GameRunner.press(code);
        GameRunner.release(code);
    }
}
