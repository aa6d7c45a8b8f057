import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import main.GameLoop;
import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.Actor;
import unnamed.Car;
import unnamed.Cow;
import unnamed.LoadingScreen;
import unnamed.PlayerController;
import unnamed.ScriptLoader;
import unnamed.SoundPlayer;
import unnamed.StoryScreen;
import unnamed.Unit;

/**
 * On foot in chapter 1, by keys through MainCanvas: the title's new game is taken by keys; the
 * GameLoop that state 4 starts is run here (as GameLoop2 does) so the test can see its world.
 */
@RunWith(GameRunner.class)
public class OnFootTest implements Runnable {
    /**
     * Shared by every test: methods run in name order on one game, and only test a calls play(),
     * so b to e rely on the world that a set up.
     */
    static GameLoop loop;
    static LoadingScreen world;

    public void run() {
        loop.runLoop();
    }

    /**
     * Reads a private field by reflection; c must be the declaring class, since getDeclaredField
     * does not search superclasses.
     */
    static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Takes the title to state 4 once, starts a GameLoop on its own thread and walks into the
     * first talk. A second call returns at once because world is already set.
     */
    static void play() throws Exception {
        if (world != null) return;
        MainCanvas canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        SoundPlayer.volume = 0; // no audio line here: volume 0 makes no players
        // Up to 30 s: key 53 (KEY_NUM5) on every tenth 10 ms tick, i.e. every 100 ms, until
        // MainCanvas reaches state 4.
        for (int i = 0; i < 3000 && MainCanvas.gameState != 4; i++) {
            if (i % 10 == 0) key(53);
            Thread.sleep(10);
        }
        assertEquals(4, MainCanvas.gameState);
        MainCanvas.gameState = 2; // GameLoop2 idles; this test runs what its case 4 runs
        Thread.sleep(1500);
        ScriptLoader.tasks = null;
        loop = new GameLoop(canvas, false);
        world = (LoadingScreen) field(loop, GameLoop.class, "world");
        // runLoop blocks, so it runs on its own thread while this one sends keys and reads the
        // world.
        new Thread(new OnFootTest()).start();
        // Up to 20 s for the loop to reach state 2 before any key is sent.
        for (int i = 0; i < 400 && ((Integer) field(loop, GameLoop.class, "state")).intValue() != 2; i++) Thread.sleep(50);
        hold(-2, 2000); // walks down into the opening talk, whose lines the same keys page through
        // Up to 50 presses, 100 ms apart, until neither a talk line nor the task panel waits for a
        // key.
        for (int i = 0; i < 50 && (world.hud.waiting || world.taskPanel.shown); i++) {
            key(53);
            Thread.sleep(100);
        }
        assertFalse(world.hud.waiting);
    }

    static void key(int code) {
        GameRunner.press(code);
        GameRunner.release(code);
    }

    static void hold(int code, long ms) throws InterruptedException {
        GameRunner.press(code);
        Thread.sleep(ms);
        GameRunner.release(code);
        Thread.sleep(100);
    }

    static void fire() throws InterruptedException {
        key(-5);
        // Up to 1 s for the attack to start (mode leaves 0), then up to 2 s for it to end, so the
        // caller sees its whole effect.
        for (int i = 0; i < 100 && world.player.getMode() == 0; i++) Thread.sleep(10);
        for (int i = 0; i < 40 && world.player.getMode() != 0; i++) Thread.sleep(50);
        Thread.sleep(100);
    }

    /** Puts u just below the player, who then faces down, and waits for the loop to settle. */
    static void inFront(Unit u) throws InterruptedException {
        world.player.walk((byte) 4);
        // 12 pixels below a player facing down is where the next attack lands.
        u.setPosition(world.player.getX(), world.player.getY() + 12);
    }

    @Test
    public void a_arrowsAndDiagonalsWalkWallsStopTheViewFollows() throws Exception {
        play();
        int y = world.player.getY(), camY = world.map.getCameraY();
        hold(-2, 500);
        assertTrue(world.player.getY() > y);
        assertTrue(world.map.getCameraY() < camY);
        int x = world.player.getX();
        y = world.player.getY();
        hold(51, 300); // 3: up and right
        assertTrue(world.player.getX() > x && world.player.getY() < y);
        hold(-4, 1500); // the house ("t" from x 128) stops it
        // After 1.5 s of key -4 the player rests left of 128 but past 100, against the house's
        // edge.
        assertTrue(world.player.getX() < 128 && world.player.getX() > 100);
        x = world.player.getX();
        hold(-3, 300);
        assertTrue(world.player.getX() < x);
    }

    @Test
    public void b_fireHitsOncePerAttackAndAKillRaisesMoraleAndDrops() throws Exception {
        Cow cow = world.enemies[0];
        // Up to 5 s for the first cow to become active.
        for (int i = 0; i < 100 && !active(cow); i++) Thread.sleep(50);
        cow.setHealth(50);
        inFront(cow);
        world.player.morale = 90;
        fire();
        assertEquals(8, world.player.getMode() == 0 ? world.player.character.getType() : -1);
        assertEquals(45, cow.getHealth()); // type 8 deals 5, once
        cow.setHealth(5);
        inFront(cow);
        int items = world.actors.size();
        fire();
        assertTrue(cow.isDead());
        // A kill adds 2 morale: 90 becomes 92.
        assertEquals(92, world.player.morale);
        Thread.sleep(300);
        int drop = cow.getDropType(); // rolled once; an item lands under the player at once
        assertTrue(drop >= 0 && drop <= 9);
        int type = world.player.character.getType();
        // Drop 8 spawns nothing, since item sprite slot 8 is empty. Any other drop either adds an
        // item or is picked up at once and sets the weapon, drop 9 giving type 8.
        if (drop == 8) assertEquals(items, world.actors.size());
        else assertTrue(world.actors.size() == items + 1 || type == (drop == 9 ? 8 : drop));
        items = world.actors.size();
        Thread.sleep(300);
        // 300 ms later neither the actor count nor the drop has changed, so the drop is rolled and
        // placed once.
        assertEquals(items, world.actors.size());
        assertEquals(drop, cow.getDropType());
    }

    @Test
    public void c_passerByReelsRunsAndItsDeathCostsMorale() throws Exception {
        world.player.character.setType((byte) 8);
        PlayerController p = world.monsters[0];
        for (int i = 0; i < 200 && !active(p); i++) Thread.sleep(50);
        assertTrue(active(p));
        int x = p.getX(), y = p.getY();
        Thread.sleep(500);
        assertTrue(p.getX() != x || p.getY() != y);
        // traffic is held where it stands (the loop does not update a car in mode 1, the driven
        // mode), so that only the player's attacks reach the passer-by
        Field mode = Car.class.getDeclaredField("mode"), speed = Car.class.getDeclaredField("speed");
        mode.setAccessible(true);
        speed.setAccessible(true);
        byte[] modes = new byte[world.cars.length], speeds = new byte[world.cars.length];
        for (int i = 0; i < world.cars.length; i++) {
            modes[i] = mode.getByte(world.cars[i]);
            speeds[i] = speed.getByte(world.cars[i]);
            mode.setByte(world.cars[i], (byte) 1);
            speed.setByte(world.cars[i], (byte) 0);
        }
        p.setHealth(50);
        for (int i = 0; i < 10 && p.getHealth() == 50; i++) { // it walks on, so an attack may miss
            inFront(p);
            fire();
        }
        // The loop stops at the first change of health, so exactly one hit of 5 landed: 50 becomes
        // 45.
        assertEquals(45, p.getHealth());
        for (int i = 0; i < 200 && p.getMode() == 2; i++) Thread.sleep(25); // the hit reaction's frames
        // After the reaction it walks on in mode 1.
        assertEquals(1, p.getMode());
        p.setHealth(1);
        world.player.morale = 50;
        for (int i = 0; i < 10 && !p.isDead(); i++) {
            inFront(p);
            fire();
        }
        assertTrue(p.isDead());
        // Killing a passer-by costs 10 morale: 50 becomes 40.
        assertEquals(40, world.player.morale);
        // Traffic gets back its mode and speed so that later tests see it move.
        for (int i = 0; i < world.cars.length; i++) {
            mode.setByte(world.cars[i], modes[i]);
            speed.setByte(world.cars[i], speeds[i]);
        }
        // Up to 5 s for the dead passer-by to stop being active.
        for (int i = 0; i < 100 && active(p); i++) Thread.sleep(50);
        assertFalse(active(p));
    }

    @Test
    public void d_walkingOverAnItemChangesTheWeaponWhichRunsOutAndALyingItemExpires() throws Exception {
        // An item of type 3 with a 30 s life, laid on the player, so the loop picks it up.
        world.actors.addElement(new Actor((byte) 3, world.player.getX(), world.player.getY(), 30L, world.itemSprites));
        for (int i = 0; i < 60 && world.player.character.getType() != 3; i++) Thread.sleep(50);
        assertEquals(3, world.player.character.getType());
        // Five attacks use up weapon 3 and the player falls back to type 8.
        for (int i = 0; i < 5; i++) fire();
        assertEquals(8, world.player.character.getType());
        // 60 pixels to the left, out of the player's reach, so the item can only leave by
        // expiring.
        Actor lying = new Actor((byte) 2, world.player.getX() - 60, world.player.getY(), 30L, world.itemSprites);
        world.actors.addElement(lying);
        for (int i = 0; i < 250; i++) { // 25 s, kept alive through passing traffic and cows
            world.player.setHealth(500);
            Thread.sleep(100);
        }
        // Still there after 25 s, so it does not expire early.
        assertTrue(world.actors.contains(lying));
        for (int i = 0; i < 150 && world.actors.contains(lying); i++) {
            world.player.setHealth(500);
            Thread.sleep(100);
        }
        assertFalse("an item left lying expires after 30 s", world.actors.contains(lying));
    }

    @Test
    public void e_aWaveChasesAndItsHitsKillThePlayerWhichEndsTheLevel() throws Exception {
        world.player.setHealth(100);
        world.map.setUpSpawns((byte) 3, 3, 40, world.player.getY() - 40, 60, 80); // cows set out clear of the walls at x 32 and 128
        Cow cow = null;
        for (int i = 0; i < 200 && cow == null; i++) {
            Thread.sleep(50);
            for (int k = 0; k < world.enemies.length; k++)
                if (active(world.enemies[k]) && ((Boolean) field(world.enemies[k], Unit.class, "attacking")).booleanValue()) cow = world.enemies[k];
        }
        assertNotNull(cow);
        // Up to 20 s until one hit has landed: 100 minus 14 is 86.
        for (int i = 0; i < 400 && world.player.getHealth() > 86; i++) {
            if (cow.getMode() == 0 && !cow.isDead()) {
                cow.setMode((byte) 1); // as the task's updateEnemies does each frame
                cow.setArmor((byte) 2);
            }
            Thread.sleep(50);
        }
        assertTrue(world.player.getHealth() <= 86); // type 6 hits for 14 (traffic may add its own)
        world.player.setHealth(1);
        // With health 1 the next hit kills; the death sets stageChanged and GameLoop goes to state
        // 4.
        for (int i = 0; i < 200 && !StoryScreen.stageChanged; i++) Thread.sleep(50);
        assertTrue(world.player.isDead());
        assertTrue(StoryScreen.stageChanged);
        for (int i = 0; i < 100 && ((Integer) field(loop, GameLoop.class, "state")).intValue() != 4; i++) Thread.sleep(50);
        assertEquals(4, ((Integer) field(loop, GameLoop.class, "state")).intValue());
    }

    /**
     * Unit keeps active private, so it is read by reflection.
     */
    static boolean active(Unit u) throws Exception {
        return ((Boolean) field(u, Unit.class, "active")).booleanValue();
    }
}
