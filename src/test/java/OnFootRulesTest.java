import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.Actor;
import unnamed.Boss;
import unnamed.Car;
import unnamed.Cow;
import unnamed.LoadingScreen;
import unnamed.PlayerController;
import unnamed.PlayerUnit;
import unnamed.SoundPlayer;
import unnamed.Unit;

/** The rules play rests on, on a chapter 1 world built by LoadingScreen as GameLoop builds it. */
@RunWith(GameRunner.class)
public class OnFootRulesTest {
    static LoadingScreen w;

    static LoadingScreen world() throws Exception {
        if (w == null) {
            MainCanvas canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
            SoundPlayer.volume = 0;
            MainCanvas.saveStore.resetSettings(true);
            w = new LoadingScreen(canvas);
            for (int i = 0; i < 500 && !w.loadNext(); i++) ;
            w.player.setPosition(200, 90); // top pavement
        }
        return w;
    }

    static void set(Unit u, String name, boolean value) throws Exception {
        Field f = Unit.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setBoolean(u, value);
    }

    static void place(Unit u, int dx, boolean attacking, int mode) throws Exception {
        set(u, "active", true);
        set(u, "attacking", attacking);
        u.setMaxHp(50);
        u.setMode((byte) mode);
        u.setPosition(w.player.getX() + dx, w.player.getY());
    }

    /** One whole attack of the player's weapon, as the loop steps it. */
    static void attack() {
        w.player.setMode((byte) 4);
        for (int i = 0; i < 60 && w.player.getMode() != 0; i++) w.player.update();
    }

    @Test
    public void aimedWeaponsPickAttackersThenOtherEnemiesThenPassersBy() throws Exception {
        world();
        for (int i = 0; i < w.enemies.length; i++) w.enemies[i].setHealth(0);
        w.player.character.setType((byte) 0); // style 2: hits the one chosen target for 20
        place(w.enemies[0], 60, true, 1);
        place(w.enemies[1], 20, false, 0);
        place(w.monsters[0], 18, false, 0);
        w.player.morale = 50;
        attack();
        assertEquals(30, w.enemies[0].getHealth()); // an attacker in reach comes first, though farther
        assertEquals(50, w.enemies[1].getHealth());
        w.enemies[0].setHealth(0);
        attack();
        assertEquals(30, w.enemies[1].getHealth());
        assertEquals(50, w.monsters[0].getHealth());
        w.enemies[1].setHealth(0);
        w.monsters[0].setHealth(20);
        attack();
        assertTrue(w.monsters[0].isDead());
        assertEquals(40, w.player.morale); // a dead passer-by costs 10
    }

    @Test
    public void aCowsFinishedAttackHitsThePlayerOnceForItsActorsHitPoints() throws Exception {
        world();
        Cow cow = w.enemies[2];
        place(cow, 10, true, 4);
        w.player.setMode((byte) 0);
        w.player.setHealth(100);
        for (int i = 0; i < 60 && cow.getMode() == 4; i++) cow.update();
        assertEquals(86, w.player.getHealth()); // type 6: 14
        assertEquals(2, w.player.getMode());
        cow.setMode((byte) 4);
        for (int i = 0; i < 60 && cow.getMode() == 4; i++) cow.update();
        assertEquals(86, w.player.getHealth()); // a reeling player is not hit again
    }

    @Test
    public void aSpawnPointAskedForALabelThatNoRegionHasIsNoneAfterAnEarlierOneWasFound() throws Exception {
        Graphics g = Image.createImage(240, 320).getGraphics();
        g.setClip(0, 0, 1, 1);              // with a wide margin every point outside it is just off screen
        int[] found = null;
        for (int i = 0; i < 500 && (found == null || found[0] == 0); i++) {
            found = world().map.map.findSpawnPoint(g, "a", 100000);
        }
        assertTrue(found[0] != 0 && found[1] != 0);
        found = w.map.map.findSpawnPoint(g, "none", 100000);
        assertEquals(0, found[0]);
        assertEquals(0, found[1]);
    }

    @Test
    public void aTrafficCarCoversAsMuchGroundEachWayAlongTheRoad() throws Exception {
        world();
        Car car = w.cars[1];
        Field mode = Car.class.getDeclaredField("mode"), speed = Car.class.getDeclaredField("speed"),
                heading = Car.class.getDeclaredField("heading"), x = Car.class.getDeclaredField("posX"),
                y = Car.class.getDeclaredField("posY");
        Field[] all = {mode, speed, heading, x, y};
        for (int i = 0; i < all.length; i++) all[i].setAccessible(true);
        car.active = true;
        int[] moved = new int[4];
        for (int h = 0; h < 4; h++) {       // up, left, down, right, in neutral at speed 33 on the open top road
            mode.setByte(car, (byte) 2);
            speed.setByte(car, (byte) 33);
            heading.setByte(car, (byte) (h * 4));
            x.setInt(car, 300);
            y.setInt(car, 60);
            car.updatePhysics();
            moved[h] = Math.abs(x.getInt(car) - 300) + Math.abs(y.getInt(car) - 60);
        }
        car.active = false;
        mode.setByte(car, (byte) 0);
        assertTrue(moved[0] > 0);
        for (int h = 1; h < 4; h++) assertEquals("heading " + h * 4, moved[0], moved[h]);
    }

    @Test
    public void bossWaitsUntilItsTaskSwitchesItOnThenChasesAndHitsOnceForItsActorsHitPoints() throws Exception {
        Boss boss = world().boss;
        boss.resetState();
        boss.setMaxHp(40);
        boss.setPosition(w.player.getX() + 90, w.player.getY());
        w.player.setMode((byte) 0);
        w.player.setHealth(100);
        for (int i = 0; i < 30; i++) boss.update();
        assertEquals(w.player.getX() + 90, boss.getX()); // mode 0: it waits
        boss.setMode((byte) 1); // as the task's updateEnemies does
        boss.setArmor((byte) 2);
        for (int i = 0; i < 200 && boss.getMode() == 1; i++) boss.update();
        assertTrue(boss.getX() < w.player.getX() + 90);
        assertEquals(5, boss.getMode()); // its type 0 Actor's damage 3 picks attack mode 5
        for (int i = 0; i < 200 && boss.getMode() == 5; i++) boss.update();
        assertEquals(80, w.player.getHealth()); // type 0: 20
        assertEquals(2, w.player.getMode());
        for (int i = 0; i < 60 && boss.getMode() != 5; i++) boss.update();
        for (int i = 0; i < 200 && boss.getMode() == 5; i++) boss.update();
        assertEquals(80, w.player.getHealth()); // a reeling player is not hit again
    }

    @Test
    public void dropRollsFallInTheirBands() throws Exception {
        int[] counts = new int[10];
        for (int i = 0; i < 22000; i++) counts[world().enemies[3].rollBand()]++;
        int[] widths = {10, 8, 7, 5, 10, 10, 10, 10, 20, 20};
        for (int b = 0; b < 10; b++) assertEquals("band " + b, widths[b] * 200, counts[b], 300);
    }

    @Test
    public void itemsArePickedUpByAPlayerOnTheirSpotWhoIsNotReeling() throws Exception {
        PlayerUnit p = world().player;
        Actor item = new Actor((byte) 9, p.getX(), p.getY() + 4, 30L, w.itemSprites);
        p.setMode((byte) 2);
        assertFalse(item.tryHit(w.map, p));
        p.setMode((byte) 1);
        assertTrue(item.tryHit(w.map, p));
        assertEquals(0, p.getMode());
        assertFalse(new Actor((byte) 9, p.getX() + 40, p.getY(), 30L, w.itemSprites).tryHit(w.map, p));
        assertFalse(item.isExpired());
    }

    @Test
    public void passerByKilledByTheCarThePlayerDrivesCostsFiveMorale() throws Exception {
        world();
        Car car = w.cars[0];
        car.startEngine((byte) 0); // mode 1: driven
        car.active = true;
        for (String name : new String[] {"health", "speed", "posX", "posY"}) {
            Field f = Car.class.getDeclaredField(name);
            f.setAccessible(true);
            if (name.equals("speed")) f.setByte(car, (byte) 9);
            else f.setInt(car, name.equals("health") ? 150 : name.equals("posX") ? w.player.getX() - 40 : w.player.getY());
        }
        PlayerController p = w.monsters[1];
        place(p, -40, false, 0); // in view, on the car
        p.setHealth(6);
        w.player.morale = 50;
        p.tickMonster();
        assertTrue(p.isDead()); // 9 * 2 / 3 = 6
        assertEquals(45, w.player.morale);
    }
}
