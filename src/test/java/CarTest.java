import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import main.GameLoop;
import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.*;

/**
 * Cars in chapter 1 of a new game, then in chapter 4 (rival cars). The state loop is parked once the title has handed on (or its
 * error screen has), and the test runs the GameLoop that GameLoop2 would run for state 4 on its
 * own thread, so its LoadingScreen can be read; keys go through MainCanvas as on the device.
 */
@RunWith(GameRunner.class)
public class CarTest implements Runnable {
    /**
     * These are shared across the tests: b and c use the car that a boarded, so the tests rely on
     * running in their letter order.
     */
    static GameLoop loop;
    static MainCanvas canvas;
    static LoadingScreen w;
    static int car = -1;

    public void run() {
        // Tasks set by an earlier test are dropped before the loop starts.
        ScriptLoader.tasks = null;
        loop.runLoop();
    }

    @Test
    public void aKey0GetsIntoACarInReachPuttingItsDriverOutAndKey0GetsOutBesideIt() throws Exception {
        play();
        car = intoTraffic();
        assertTrue("no car came in reach", car != -1);
        assertEquals(1, w.cars[car].getMode());
        boolean driverOut = false;
        String modes = "";
        for (int i = 0; i < w.monsters.length; i++) {
            // A driver put out of the car runs off: mode 1 with armor 1.
            driverOut |= num(w.monsters[i], "mode") == 1 && ((Byte) get(w.monsters[i], "armorLevel")).byteValue() == 1;
            modes += " " + num(w.monsters[i], "mode") + "/" + get(w.monsters[i], "armorLevel");
        }
        assertTrue("the traffic car's driver is put out (mode/armor:" + modes + ")", driverOut);

        toggle(-1);
        assertEquals(0, w.cars[car].getMode());
        assertTrue(Math.abs(w.player.getCenterX() - w.cars[car].getCenterX()) < 50);
        assertTrue(Math.abs(w.player.getCenterY() - w.cars[car].getCenterY()) < 50);
        assertEquals(car, w.player.getCollidedIndex());
        // the marker shows the car in reach
        Thread.sleep(200);
        Object marker = get(w, "targetSprite");
        // The marker is drawn at the car's map position plus the camera offset.
        assertEquals(num(w.cars[car], "posX") + w.map.getCameraX(), num(marker, "x"));
        assertEquals(num(w.cars[car], "posY") + w.map.getCameraY(), num(marker, "y"));
    }

    @Test
    public void bGearKeysDriveTheCarArrowsSteerItAndTheViewAndGearIndicatorFollow() throws Exception {
        toggle(car);
        Car c = w.cars[car];
        int x = num(c, "posX"), y = num(c, "posY"), camX = w.map.getCameraX(), camY = w.map.getCameraY();
        // Key 2 (code 50) shifts up: two presses take gear 0 to 2, which is gear indicator frame
        // 1.
        drive(50);
        drive(50);
        assertEquals(2, c.getGear());
        assertEquals(1, ((AnimatedSprite) get(w.gearIndicator, "sprite")).frameIndex);
        int speed = num(c, "speed");
        for (int i = 0; i < 60 && speed < 20; i++) {
            Thread.sleep(50);
            speed = num(c, "speed");
        }
        // Gear 2 aims at 33. The speed gets up to 3 s to climb to 20.
        assertTrue("speed " + speed, speed >= 20 && speed <= 34);
        assertTrue(num(c, "posX") != x || num(c, "posY") != y);
        Thread.sleep(1000);
        assertTrue(w.map.getCameraX() != camX || w.map.getCameraY() != camY);
        // the game moves the car and sets the player from it within a frame: read until a pair agrees
        int px = w.player.getX(), cx = num(c, "posX");
        for (int i = 0; i < 100 && px != cx; i++) {
            Thread.sleep(5);
            px = w.player.getX();
            cx = num(c, "posX");
        }
        assertEquals(px, cx);
        // steering reads getKeyStates(), which the emulated device sets from the arrow keys only
        // (getGameAction(52) is 0 there): held left turns one way, held right the other
        int h = num(c, "heading"), left = turn(c, -3);
        // Headings run 0..15. A difference of 1..7 mod 16 means a turn one way, of less than half
        // a circle.
        assertTrue("left turns", (left - h + 16) % 16 > 0 && (left - h + 16) % 16 < 8);
        int right = turn(c, -4);
        assertTrue("right turns back", (left - right + 16) % 16 > 0 && (left - right + 16) % 16 < 8);

        // Key 8 (code 56) shifts down: three presses take gear 2 through 1 and 0 into reverse.
        for (int i = 0; i < 3; i++) drive(56);
        assertEquals(-1, c.getGear());
        drive(50); // neutral: the car brakes to a stop
    }

    @Test
    public void cACarUnderAThirdOfItsHealthSmokesThenExplodesAndHurtsThePlayerInside() throws Exception {
        Car c = w.cars[car];
        int health = w.player.getHealth();
        // Both amounts are kept within a byte. The first hit takes at most 100, and the second
        // leaves the car at 5 health.
        c.applyDamage((byte) Math.min(100, num(c, "health") - 30));
        c.applyDamage((byte) (num(c, "health") - 5));
        Vector overlay = (Vector) get(w.effects, "overlay");
        boolean smoked = false;
        // While the car burns, its smoke shows in the overlay queue. The blast gets up to 4 s to
        // come.
        for (int i = 0; i < 200 && !(Boolean) get(c, "destroyed"); i++) {
            smoked |= overlay.size() > 0;
            Thread.sleep(20);
        }
        assertTrue(smoked);
        assertTrue((Boolean) get(c, "destroyed"));
        // the blast throws the player out first and takes the car out of play last: read after that
        for (int i = 0; i < 100 && c.active; i++) Thread.sleep(20);
        assertFalse(c.active);
        assertEquals("player thrown out", -1, w.player.getBoardedCar());
        // The blast costs the player inside 100 health.
        assertEquals(health - 100, w.player.getHealth());
        // The wreck's fire goes to the ground queue.
        assertTrue(((Vector) get(w.effects, "ground")).size() > 0);
    }

    @Test
    public void dTrafficTurnsAtTheRoadCornersVanishesOutOfViewAndComesBack() throws Exception {
        toStart(); // a view whose margins hold "b" spawn points
        w.player.setPosition(36, 200); // beside the left road, out of the traffic's way
        boolean turned = false, vanished = false, back = false;
        int[] heading = new int[2];
        boolean[] active = new boolean[2];
        // Up to 2500 reads 20 ms apart, about 50 s.
        for (int i = 0; i < 2500 && !(turned && back); i++) {
            for (int k = 0; k < 2; k++) {
                Car c = w.cars[k];
                int h = num(c, "heading");
                // A turn counts only for a car that is in play on both reads and in mode 2, so a
                // respawn's new heading is not taken for one.
                if (c.active && active[k] && c.getMode() == 2 && h != heading[k]) turned = true;
                if (active[k] && !c.active) vanished = true;
                // Back means a car that left play has become active again.
                if (vanished && !active[k] && c.active) back = true;
                heading[k] = h;
                active[k] = c.active;
            }
            if (vanished) clearGone();
            if (w.hud.waiting && i % 10 == 0) key(53); // a talk holds the traffic: paged on
            w.player.setHealth(500); // traffic passing over the start must not end the level
            Thread.sleep(20);
        }
        assertTrue("traffic: " + trafficState(), turned);
        assertTrue("traffic: " + trafficState(), vanished);
        assertTrue("traffic: " + trafficState(), back);
    }

    @Test
    public void eATaskThatAsksForACarEndsWhenTheCarThePlayerDrivesTouchesTheGoal() throws Exception {
        Car c = w.cars[intoTraffic()];
        for (int i = 0; i < 40 && w.hud.waiting; i++) {
            key(53);
            Thread.sleep(200);
        }
        // the test's task: field 6 = 0, a car to bring to the goal, put 50 px ahead of this one
        double a = num(c, "heading") * Math.PI / 8;
        // There are 16 headings of π/8 each, and heading 0 points up. So the point ahead is minus
        // sin in x and minus cos in y. For heading 4, a = π/2 and gx = centerX - 50 - 12.
        int gx = c.getCenterX() - (int) (50 * Math.sin(a)) - 12, gy = c.getCenterY() - (int) (50 * Math.cos(a)) - 12;
        String task = "\u4efb\u52d9 100 200 " + gx + " " + gy + " N 0 0 0 0 0 -1 -1 -1 -1 -1 0 0 0 -1 -1 N";
        w.hud.step = -1; // no step runs while the line is split
        ScriptLoader.tasks = new String[] {task, task};
        ScriptLoader.level = 0;
        w.hud.splitLine();
        w.hud.step = 3;
        Thread.sleep(300);
        assertEquals("the car is not there yet", 3, w.hud.step);
        // This is the car not boarded; it is taken out of play so it cannot block the drive.
        Car other = w.cars[c == w.cars[0] ? 1 : 0]; // out of the way, as a car gone from play
        other.active = false;
        clearGone();
        drive(50);
        for (int i = 0; i < 200 && w.player.getBoardedCar() != -1; i++) Thread.sleep(50);
        assertEquals("the player is put out", -1, w.player.getBoardedCar());
        assertFalse("the car is handed over", c.active);
        for (int i = 0; i < 100 && ScriptLoader.level != 1; i++) Thread.sleep(50);
        assertEquals("the level is cleared (step " + w.hud.step + ", waiting " + w.hud.waiting + ", destroyed " + get(c, "destroyed") + ")", 1, ScriptLoader.level);
    }

    @Test
    public void fChapter4sTaskSendsTwoRivalCarsToItsPointEachBroughtToTheGoalCountsAndADestroyedOneComesBack() throws Exception {
        set(loop, "done", Boolean.TRUE);
        // The pause lets the first loop, once told it is done, leave before a new GameLoop starts.
        Thread.sleep(500);
        MainCanvas.saveStore.saveSettings(4, 0, -1, -1, 8);
        loop = new GameLoop(canvas, true);
        new Thread(new CarTest()).start();
        // The new loop gets up to 15 s to reach state 2.
        for (int i = 0; i < 300 && num(loop, "state") != 2; i++) Thread.sleep(50);
        w = (LoadingScreen) get(loop, "world");
        assertEquals("2", w.hud.fields[6]);
        for (int i = 0; i < 200 && w.hud.step < 3; i++) {
            // onto the start marker as runStep checks it: where it was drawn, less the view's offset
            Object m = ((Object[]) get(w.hud, "sprites"))[0];
            if (w.hud.step == 1) w.player.setPosition(num(m, "x") - w.map.getCameraX(), num(m, "y") - w.map.getCameraY());
            if (w.hud.waiting) key(53);
            Thread.sleep(100);
        }
        assertEquals(3, w.hud.step);
        Car first = rival();
        // The first rival comes in at 420,700.
        assertEquals(420, num(first, "posX"));
        assertEquals(700, num(first, "posY"));
        bring(first);
        assertEquals(1, w.hud.hitCount);
        assertEquals(3, w.hud.step);
        Car second = rival();
        // Two hits of 127, the most a byte holds, destroy it whatever its health.
        second.applyDamage((byte) 127);
        second.applyDamage((byte) 127);
        assertEquals("a destroyed rival gives its spawn back", 1, num(w.map, "rivalsLeft"));
        bring(rival());
        assertTrue(w.hud.step > 3);
        assertEquals(0, w.hud.hitCount);
    }

    /** A rival car not destroyed, once every spawn the task asked for is used. */
    private static Car rival() throws Exception {
        for (int i = 0; i < 200; i++) {
            // The inner loop runs only while rivalsLeft is 0, so no car is returned before every
            // spawn is used.
            for (int k = 0; k < 2 && num(w.map, "rivalsLeft") == 0; k++) {
                Car c = w.cars[k];
                if (c.active && (Boolean) get(c, "isRival") && !(Boolean) get(c, "destroyed")) return c;
            }
            Thread.sleep(50);
        }
        fail("no rival car came in");
        return null;
    }

    /** The player steps beside the rival car (the view with him), takes one there by key 0 and brings it to the goal. */
    private static void bring(Car near) throws Exception {
        w.map.setCameraPosition(-300, -464);
        // The player stands 4 px right of and 30 px above the car, within reach for key 0.
        w.player.setPosition(num(near, "posX") + 4, num(near, "posY") - 30);
        for (int i = 0; i < 40 && w.player.getBoardedCar() == -1; i++) {
            // Key 0 (code 48) gets in. It is pressed until the player is aboard, for up to 4 s.
            key(48);
            Thread.sleep(100);
        }
        Car r = w.cars[w.player.getBoardedCar()];
        assertTrue("in a rival car", (Boolean) get(r, "isRival"));
        // set down at the goal (420,100): the drive there is the gear and steering test's
        set(r, "posX", Integer.valueOf(420));
        set(r, "posY", Integer.valueOf(100));
        for (int i = 0; i < 100 && w.player.getBoardedCar() != -1; i++) Thread.sleep(50);
        assertEquals(-1, w.player.getBoardedCar());
        assertFalse(r.active);
    }

    // ---- rules, on a car joined as LoadingScreen step 15 joins one, away from the others ----

    @Test
    public void gGearsSetTargetSpeedsAndSpeedStepsOncePerTicks() throws Exception {
        set(loop, "done", Boolean.TRUE);
        Thread.sleep(500);
        Car c = joined(69, 300);
        // A shift down from neutral reverses at once: speed -5, aiming at -30. A second shift down
        // stays in reverse.
        c.shiftGear(false);
        assertEquals(-1, c.getGear());
        assertEquals(-5, num(c, "speed"));
        assertEquals(-30, num(c, "targetSpeed"));
        c.shiftGear(false);
        assertEquals(-1, c.getGear());
        // The gear stops at 3, so the fifth press keeps gear 3 and the 48 target.
        int[] targets = {0, 25, 33, 48, 48};
        for (int g = 0; g <= 4; g++) {
            c.shiftGear(true);
            assertEquals(Math.min(g, 3), c.getGear());
            if (g > 0) assertEquals(targets[g], num(c, "targetSpeed"));
        }
        set(c, "mode", Byte.valueOf((byte) 2));
        set(c, "speed", Byte.valueOf((byte) 5));
        set(c, "accelTick", Byte.valueOf((byte) 0));
        // With accelTick 0, the first two updates leave the speed alone and the third steps it.
        c.updatePhysics();
        c.updatePhysics();
        assertEquals(5, num(c, "speed"));
        c.updatePhysics();
        assertEquals("a step once the tick passes 3; 1..9 jump to 10", 10, num(c, "speed"));
        set(c, "speed", Byte.valueOf((byte) 40));
        c.updatePhysics();
        c.updatePhysics();
        assertEquals("at 40 the second tick passes 3", 41, num(c, "speed"));
        c.shiftGear(false);
        c.shiftGear(false);
        c.shiftGear(false);
        assertEquals(0, c.getGear());
        set(c, "speed", Byte.valueOf((byte) 10));
        c.updatePhysics();
        assertEquals("neutral brakes by 2", 8, num(c, "speed"));
        // From 8, the next braking update gives 0, not 6.
        c.updatePhysics();
        assertEquals(0, num(c, "speed"));
    }

    @Test
    public void hSteeringNeedsSpeedAndEachTurnCostsTwo() throws Exception {
        Car c = joined(69, 300);
        set(c, "speed", Byte.valueOf((byte) 5));
        // At speed 5, ten presses leave the heading unchanged, so steering needs more speed.
        for (int i = 0; i < 10; i++) c.steer(true);
        assertEquals(0, num(c, "heading"));
        set(c, "speed", Byte.valueOf((byte) 30));
        // At 30 the first four presses change nothing. The fifth turns by one and costs 2 speed.
        for (int i = 0; i < 4; i++) c.steer(true);
        assertEquals(0, num(c, "heading"));
        assertEquals(30, num(c, "speed"));
        c.steer(true);
        assertEquals(1, num(c, "heading"));
        assertEquals(28, num(c, "speed"));
        set(c, "speed", Byte.valueOf((byte) -30));
        for (int i = 0; i < 5; i++) c.steer(true);
        assertEquals("reversing, left turns the other way", 0, num(c, "heading"));
    }

    @Test
    public void iAWallAheadStopsTheCarAndShiftsDownAndASideWallSlidesIt() throws Exception {
        // the top border is a "t" region 0..32; the car's top box sits at posY
        Car c = joined(300, 36);
        set(c, "mode", Byte.valueOf((byte) 2));
        set(c, "gear", Byte.valueOf((byte) 3));
        set(c, "targetSpeed", Integer.valueOf(48));
        set(c, "speed", Byte.valueOf((byte) 29));
        set(c, "health", Integer.valueOf(150));
        c.updatePhysics();
        c.updatePhysics();
        boolean[] flags = (boolean[]) get(c, "collisionFlags");
        assertTrue(flags[0]);
        assertEquals(34, num(c, "posY"));
        assertEquals(300, num(c, "posX"));
        assertEquals("stopped at 30 - 3 under 2 x power", 2, c.getGear());
        assertEquals("wall damage speed / 20, twice", 148, num(c, "health"));
        // heading right (12) along the top wall: the front stays free, so the car keeps going
        set(c, "heading", Byte.valueOf((byte) 12));
        c.updatePhysics();
        assertTrue(num(c, "posX") > 300);
        assertEquals(34, num(c, "posY"));
    }

    @Test
    public void jDamageIsClampedAndDestroysOnceAndBumpsKnockBothCarsBack() throws Exception {
        Car c = joined(69, 300);
        set(c, "health", Integer.valueOf(10));
        assertFalse(c.applyDamage((byte) 0));
        assertFalse(c.applyDamage((byte) 9));
        assertEquals(1, num(c, "health"));
        assertTrue(c.applyDamage((byte) 5));
        assertEquals(0, num(c, "health"));
        assertTrue((Boolean) get(c, "destroyed"));
        assertFalse(c.applyDamage((byte) 5));

        // b stands 24 px above a, and each knows both cars, so a's update bumps into b.
        Car a = joined(69, 300), b = joined(69, 276);
        Car[] both = {a, b};
        set(a, "cars", both);
        set(b, "cars", both);
        a.active = b.active = true;
        set(a, "health", Integer.valueOf(150));
        set(b, "health", Integer.valueOf(150));
        set(a, "mode", Byte.valueOf((byte) 2));
        set(a, "speed", Byte.valueOf((byte) 40));
        a.updatePhysics();
        assertTrue((Boolean) get(a, "knockedBack"));
        assertTrue((Boolean) get(b, "knockedBack"));
        // 40 braked by 2 in neutral: 38 / 10 to this car, then 35 / 10 to the other
        assertEquals(147, num(a, "health"));
        assertEquals(147, num(b, "health"));
        assertEquals(35, num(a, "speed"));
    }

    /**
     * This builds a Car wired by reflection to the world's parts. Its cars array holds only
     * itself, so no other car bumps it.
     */
    private static Car joined(int x, int y) throws Exception {
        Car c = new Car();
        c.active = true;
        set(c, "graphics", get(w, "graphics"));
        set(c, "track", w.map);
        set(c, "frames", w.carSprites);
        set(c, "cars", new Car[] {c});
        set(c, "player", w.player);
        set(c, "enemies", w.enemies);
        set(c, "monsters", w.monsters);
        set(c, "boss", w.boss);
        set(c, "effects", w.effects);
        set(c, "posX", Integer.valueOf(x));
        set(c, "posY", Integer.valueOf(y));
        return c;
    }

    private static void play() throws Exception {
        // no audio line in the test JVM: the MIDI player has no VolumeControl, and above 100 the
        // level is not set
        SoundPlayer.volume = 6;
        canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        // Key 5 (code 53) is pressed until the title hands on, for up to 15 s.
        for (int i = 0; i < 300 && MainCanvas.gameState != 4 && MainCanvas.gameState != 2; i++) {
            key(53);
            Thread.sleep(50);
        }
        // State 2 parks the state loop, so this test's GameLoop runs alone.
        MainCanvas.gameState = 2;
        // This gives the state loop time to park.
        Thread.sleep(1500);
        loop = new GameLoop(canvas, false);
        new Thread(new CarTest()).start();
        for (int i = 0; i < 300 && num(loop, "state") != 2; i++) Thread.sleep(50);
        assertEquals(2, num(loop, "state"));
        w = (LoadingScreen) get(loop, "world");
        assertEquals(1, ScriptLoader.chapter);
    }

    /**
     * The player and the view at the task's start, as LoadingScreen sets them out; the cars are
     * taken out of play, as the old view's are once left, so fresh ones come in at its margins
     * (a car left at a wall in view would stand there while the view does).
     */
    private static void toStart() throws Exception {
        int x = Integer.parseInt(w.hud.fields[1]), y = Integer.parseInt(w.hud.fields[2]);
        w.player.setPosition(x, y);
        // Camera offsets are negative: half the screen less the player's position centres the
        // player.
        w.map.setCameraPosition(MainCanvas.screenWidth / 2 - x, MainCanvas.screenHeight / 2 - y);
        w.cars[0].active = w.cars[1].active = false;
        clearGone();
    }

    /** The view, the loop and both cars, for a failed traffic check's message. */
    private static String trafficState() throws Exception {
        String r = "cam " + w.map.getCameraX() + "," + w.map.getCameraY() + " clip " + canvas.graphics.getClipX() + "," + canvas.graphics.getClipY() + "," + canvas.graphics.getClipWidth() + "," + canvas.graphics.getClipHeight() + " anim " + num(w.map, "rivalsLeft") + " state " + num(loop, "state") + " step " + w.hud.step + " waiting " + w.hud.waiting;
        for (int k = 0; k < 2; k++) r += " | car" + k + " a=" + w.cars[k].active + " m=" + w.cars[k].getMode() + " p=" + num(w.cars[k], "posX") + "," + num(w.cars[k], "posY") + " t=" + get(w.cars[k], "respawnTimer") + " rival=" + get(w.cars[k], "isRival");
        return r;
    }

    /**
     * A car that has left play keeps its last place, just past the view where the spawn points
     * are, and a spawn within 80 by 100 of any car is refused; in play the view moves on with the
     * player, here it stands still: cars gone from play are moved off the map instead.
     */
    private static void clearGone() throws Exception {
        for (int k = 0; k < 2; k++) {
            if (!w.cars[k].active) {
                set(w.cars[k], "posX", Integer.valueOf(-1000));
                set(w.cars[k], "posY", Integer.valueOf(-1000));
            }
        }
    }

    /** The view on a traffic car driving straight with road ahead, the player on the road before it, key 0 once in reach; the car's index. */
    private static int intoTraffic() throws Exception {
        toStart();
        int mw = w.map.map.selectedLayer.getWidth2(), mh = w.map.map.selectedLayer.getHeight2();
        for (int i = 0; i < 1200 && w.player.getBoardedCar() == -1; i++) {
            // Cars are checked every 30th frame, and only while nothing is in reach.
            for (int k = 0; k < 2 && i % 30 == 0 && w.player.getCollidedIndex() == -1; k++) {
                Car c = w.cars[k];
                int x = num(c, "posX"), y = num(c, "posY"), h = num(c, "heading");
                // This is a point 110 px ahead of the car: heading 0 is up, 4 left, 8 down, 12
                // right.
                int ax = x + (h == 4 ? -110 : h == 12 ? 110 : 0), ay = y + (h == 0 ? -110 : h == 8 ? 110 : 0);
                // Only a car in mode 2 on a straight heading is taken. The point ahead must be at
                // least 40 px inside the map's top and left and 60 px inside its bottom and right.
                if (c.active && c.getMode() == 2 && h % 4 == 0 && ax > 40 && ay > 40 && ax < mw - 60 && ay < mh - 60) {
                    // The camera centres the car but is clamped between screen size less map size
                    // and 0, so it never shows past the map's edge.
                    w.map.setCameraPosition(Math.max(MainCanvas.screenWidth - mw, Math.min(0, MainCanvas.screenWidth / 2 - x)),
                            Math.max(MainCanvas.screenHeight - mh, Math.min(0, MainCanvas.screenHeight / 2 - y)));
                    // The player stands 40 px ahead of the car, and 4 px to the right when it
                    // drives up or down.
                    w.player.setPosition(x + (h == 4 ? -40 : h == 12 ? 40 : 4), y + (h == 0 ? -40 : h == 8 ? 40 : 0));
                    break;
                }
            }
            if (w.hud.waiting) key(53);
            else if (w.player.getCollidedIndex() != -1) {
                key(48);
                // one frame puts the driver out and starts the engine: read just after it, before a passing car can run him down
                for (int j = 0; j < 60 && (w.player.getBoardedCar() == -1 || w.cars[w.player.getBoardedCar()].getMode() != 1); j++) Thread.sleep(5);
                if (w.player.getBoardedCar() != -1) break;
            }
            clearGone();
            // Health is reset every frame so passing traffic cannot end the level.
            w.player.setHealth(500);
            Thread.sleep(50);
        }
        return w.player.getBoardedCar();
    }

    /** Key 0 until the player's car is the one wanted; a talk on the way is paged on. */
    private static void toggle(int wanted) throws Exception {
        for (int i = 0; i < 40 && w.player.getBoardedCar() != wanted; i++) {
            key(w.hud.waiting ? 53 : 48);
            // Presses are 300 ms apart, for up to 12 s.
            Thread.sleep(300);
        }
        assertEquals(wanted, w.player.getBoardedCar());
    }

    /** A key in the car, once any talk on the way has been paged on. */
    private static void drive(int k) throws Exception {
        for (int i = 0; i < 40 && w.hud.waiting; i++) {
            key(53);
            Thread.sleep(200);
        }
        key(k);
        Thread.sleep(200);
    }

    /** An arrow held until the car's heading changes (a talk on the way paged on); the new heading. */
    private static int turn(Car c, int k) throws Exception {
        int h = num(c, "heading");
        for (int i = 0; i < 40 && num(c, "heading") == h; i++) {
            if (w.hud.waiting) key(53);
            // The arrow is held for 100 ms on each try.
            GameRunner.press(k);
            Thread.sleep(100);
            GameRunner.release(k);
        }
        return num(c, "heading");
    }

    /**
     * Digit keys go by their character codes: 48 is 0, 50 is 2, 53 is 5, 56 is 8.
     */
    private static void key(int k) {
        GameRunner.press(k);
        GameRunner.release(k);
    }

    private static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    private static Field field(Object o, String name) throws Exception {
        // This walks up the superclasses, so fields declared in a superclass are found too.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // A missing field is reported only once the top of the hierarchy is reached.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static void set(Object o, String name, Object v) throws Exception {
        field(o, name).set(o, v);
    }
}
