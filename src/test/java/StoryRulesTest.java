import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.LoadingScreen;
import unnamed.ScriptLoader;
import unnamed.SoundPlayer;
import unnamed.StoryScreen;
import unnamed.Unit;

/**
 * The rules under story tasks, on a world that the game's LoadingScreen builds and joins (hud,
 * player, map, timer, cards), fed with the test's task lines as ScriptLoader.loadTasks leaves them.
 * The talk lines are the game's Conversation_1. Methods run in name order on that one world.
 */
@RunWith(GameRunner.class)
public class StoryRulesTest {

    static LoadingScreen world;
    static StoryScreen hud;
    static Graphics g;

    // fields: 0 text, 1-2 start, 3-4 goal, 5 mid talk, 6 car goal, 7-10 hits, 11-12 area, 13-15 type change,
    // 16 hits, 17 timer, 18 boss, 19-20 start marker, 21 marker frame
    static String line(String goal, String counts, String area, String tail) {
        // Fixes the task start at 100,200, field 5 at N, field 6 at -1, fields 13 to 15 at -1 and
        // field 21 at N; the four arguments fill the rest, 22 fields in all.
        return "\u4efb\u52d9 100 200 " + goal + " N -1 " + counts + " " + area + " -1 -1 -1 " + tail + " N";
    }

    @Test
    public void a_taskLineSplitsInto22FieldsAndMarkersGuideByStep() throws Exception {
        MainCanvas.gameState = 2; // the state loop idles (no case), so only this test draws on the canvas
        SoundPlayer.volume = 0;
        MainCanvas canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        g = canvas.graphics;
        // Level 0 has a start marker at 120,240 and no area; level 1 has a 40 by 60 area and 7 in
        // field 17.
        ScriptLoader.tasks = new String[] {line("300 400", "0 0 0 0", "-1 -1", "0 0 0 120 240"), line("300 400", "0 0 0 0", "40 60", "0 7 0 -1 -1")};
        world = new LoadingScreen(canvas);
        // Up to 200 load steps; the empty body just repeats loadNext.
        for (int i = 0; i < 200 && !world.loadNext(); i++) {
        }
        hud = world.hud;
        assertEquals("\u4efb\u52d9", hud.fields[0]);
        assertEquals("300", hud.fields[3]);
        assertEquals("-1", hud.fields[6]);
        assertEquals("120", hud.fields[19]);
        assertEquals("N", hud.fields[21]);
        hud.step = 1; // the start marker
        assertEquals(120, hud.getSpriteX());
        assertEquals(240, hud.getSpriteY());
        hud.step = 3; // the goal
        assertEquals(300, hud.getSpriteX());
        assertEquals(400, hud.getSpriteY());
        hud.step = 4; // no marker: the arrow rests
        assertEquals(-1, hud.getSpriteX());
        ScriptLoader.level = 1;
        // Re-reads the fields from the task at ScriptLoader.level.
        hud.splitLine();
        assertEquals("7", hud.fields[17]);
        hud.step = 3; // a goal area points at its far corner
        // Goal 300,400 plus the 40 by 60 area gives 340,460.
        assertEquals(340, hud.getSpriteX());
        assertEquals(460, hud.getSpriteY());
    }

    @Test
    public void b_conversationReadsTheLevelsLinesUpToItsMarker() {
        ScriptLoader loader = new ScriptLoader();
        loader.openConversation((byte) 1);
        assertEquals("102:9 \u53bb\u90a3\u88e1\u770b\u770b\u3002", loader.readConversationLine((byte) 1)); // 101 lines skipped
        assertEquals("102:0 \u597d\uff0c\u6211\u9019\u5c31\u53bb\u3002", loader.readConversationLine((byte) 1));
        assertEquals("102next ", loader.readConversationLine((byte) 1));
        assertEquals("102:9 \u505a\u5f97\u597d\u3002", loader.readConversationLine((byte) 1));
        assertEquals("102end ", loader.readConversationLine((byte) 1));
        loader.closeConversation();
        // Closing clears conversationActive.
        assertFalse(loader.conversationActive);
    }

    @Test
    public void c_faceSlidesInThenTheBubbleRevealsACharacterAFrameAndKeysMoveToTheMarker() {
        ScriptLoader.chapter = 1;
        ScriptLoader.level = 1;
        hud.waiting = true;
        // prepareLine returns false while it has a line to show, and true when the talk ends on a
        // next marker.
        assertFalse(hud.prepareLine()); // 102:9, the chapter face from the right
        assertTrue(hud.textActive);
        int frames = 0;
        // The cap of 100 frames stops a line that never finishes.
        while (!hud.textDone && frames < 100) {
            hud.paintScene();
            frames++;
        }
        // a 64-wide face: 7 frames of slide, the bubble comes with the 1st of 6 characters
        assertEquals(13, frames);
        assertTrue(hud.isLineShown());
        hud.advanceText();
        assertFalse(hud.textActive);
        assertFalse(hud.prepareLine()); // 102:0
        hud.advanceText(); // before the text is out a key does nothing
        assertTrue(hud.textActive);
        // 20 frames cover the whole 7-character line.
        for (int i = 0; i < 20; i++) {
            hud.paintScene();
        }
        hud.advanceText();
        assertTrue(hud.prepareLine()); // 102next ends this talk
        hud.resetStage();
        hud.waiting = false;
    }

    @Test
    public void d_chapterCardSlidesInThenPagesItsTextThreeLinesAPage() {
        ScriptLoader.chapter = 5; // card 4, the longest text but one (102 characters)
        // With 240 pixels and 12-pixel characters, for example, a page holds 3 × (20 − 2) = 54
        // characters, so 102 characters take 2 pages.
        int perPage = 3 * (MainCanvas.screenWidth / g.getFont().charWidth('\u54c8') - 2);
        int pages = 1;
        for (int i = 0; i < 600 && !hud.textDone; i++) {
            hud.paintChangeStage();
            if (hud.isLineShown() && !hud.textDone) {
                hud.advanceText();
                pages++;
            }
        }
        assertTrue(hud.textDone);
        // The number of pages is 102 divided by perPage, rounded up.
        assertEquals((102 + perPage - 1) / perPage, pages);
        // The card ends centred across the screen.
        assertEquals((MainCanvas.screenWidth - hud.stageSprite.getWidth()) / 2, hud.stageSprite.getX());
        StoryScreen.stageChanged = true;
        // Once the card is done, a key clears stageChanged.
        hud.advanceText();
        assertFalse(StoryScreen.stageChanged);
        hud.stageSprite = null;
    }

    @Test
    public void e_timerRunsOutAtZeroFailsAndRestartsTheTaskAndMoraleAddsMinutes() throws Exception {
        ScriptLoader.chapter = 1;
        hud.fields[17] = "0"; // a clock of 0:00, so that the first tick runs out
        hud.step = 6;
        // Two draws 1.1 s apart let the clock tick once.
        world.timerHud.drawTimer(g, hud, 60);
        Thread.sleep(1100);
        world.timerHud.drawTimer(g, hud, 60);
        assertTrue(hud.failed);
        // Running out fails the task and sends it back to step 0.
        assertEquals(0, hud.step);
        for (int i = 0; i < 100 && hud.failed; i++) {
            world.timerHud.drawFailResult(g, hud); // the fail result plays, then lets the task go on
        }
        assertFalse(hud.failed);
        world.timerHud.reset();
        hud.step = 6;
        world.timerHud.drawTimer(g, hud, 100); // full morale: 3 minutes more
        Thread.sleep(1100);
        world.timerHud.drawTimer(g, hud, 100);
        assertFalse(hud.failed);
        // With 3 extra minutes one second does not run out, so step 6 holds.
        assertEquals(6, hud.step);
        world.timerHud.reset();
        world.timerHud.drawTimer(g, hud, 60);  // after the reset, lower morale adds no minutes
        Thread.sleep(1100);
        world.timerHud.drawTimer(g, hud, 60);
        assertTrue(hud.failed);
        for (int i = 0; i < 100 && hud.failed; i++) {
            world.timerHud.drawFailResult(g, hud);
        }
        world.timerHud.reset();
    }

    @Test
    public void f_goalReachedOnFootEndsStep3AndAMidTalkWaitsOnlyWhenAsked() {
        ScriptLoader.tasks = new String[] {line("100 200", "0 0 0 0", "-1 -1", "0 0 0 -1 -1")};
        ScriptLoader.level = 0;
        hud.splitLine();
        // Standing on the goal at 100,200 completes step 3.
        world.player.setPosition(100, 200);
        hud.step = 3;
        hud.updateSprites();
        hud.runStep();
        assertEquals(4, hud.step);
        hud.runStep(); // "N": no mid talk
        // With field 5 at N, step 4 goes straight to 6 without waiting.
        assertEquals(6, hud.step);
        assertFalse(hud.waiting);
        hud.fields[3] = "400"; // elsewhere: the step waits
        hud.step = 3;
        hud.updateSprites();
        hud.runStep();
        assertEquals(3, hud.step);
        // With field 5 at Y a mid talk is asked for, and step 5 waits for it.
        hud.fields[5] = "Y";
        hud.step = 4;
        hud.runStep();
        assertEquals(5, hud.step);
        assertTrue(hud.waiting);
        hud.waiting = false;
    }

    @Test
    public void g_hitGoalsCountAgainstTheirTargetAndClampTheCount() {
        // The same target of 3 hits, set once in field 7 and once in field 16.
        String[][] counts = {{"3 0 0 0", "0"}, {"0 0 0 0", "3"}};
        for (int k = 0; k < counts.length; k++) {
            ScriptLoader.tasks = new String[] {line("400 400", counts[k][0], "-1 -1", counts[k][1] + " 0 0 -1 -1")};
            hud.splitLine();
            hud.step = 6;
            world.player.hitCount = 2;
            hud.runStep();
            assertEquals(6, hud.step);
            world.player.hitCount = 5;
            hud.runStep();
            assertEquals(7, hud.step);
            // A count over the target is clamped to it: 5 becomes 3.
            assertEquals(3, world.player.hitCount);
            assertTrue(hud.succeeded);
            // This success gives no bonus and no alert.
            assertFalse(world.player.hasBonus || world.player.alerted);
            hud.succeeded = false;
        }
        // weapon type 3 hits count only with weapon 3
        ScriptLoader.tasks = new String[] {line("400 400", "0 0 0 2", "-1 -1", "0 0 0 -1 -1")};
        hud.splitLine();
        hud.step = 6;
        // Field 10 asks for 2 hits; 4 counted hits do not finish the task until the weapon is type
        // 3.
        world.player.hitCount = 4;
        world.player.character.setType((byte) 1);
        hud.runStep();
        assertEquals(6, hud.step);
        world.player.character.setType((byte) 3);
        hud.runStep();
        assertEquals(7, hud.step);
        hud.succeeded = false;
    }

    @Test
    public void h_clearedLevelHealsAddsMoraleAndSavesThenTheLastLevelChangesChapter() {
        // Two levels, so level 0 is not the last level and level 1 is.
        ScriptLoader.tasks = new String[] {line("400 400", "0 0 0 0", "-1 -1", "0 0 0 -1 -1"), line("400 400", "0 0 0 0", "-1 -1", "0 0 0 -1 -1")};
        ScriptLoader.chapter = 1;
        ScriptLoader.level = 0;
        world.player.morale = 50;
        int max = world.player.getMaxHealth();
        world.player.setHealth(max - 200);
        hud.step = 7;
        hud.runStep(); // not the last level: no closing talk
        // Not the last level, so step 7 jumps to 9.
        assertEquals(9, hud.step);
        hud.runStep();
        assertEquals(1, ScriptLoader.level);
        assertEquals(60, world.player.morale);
        assertEquals(max - 50, world.player.getHealth()); // 150 more
        assertEquals(0, hud.step);
        int[] save = MainCanvas.saveStore.loadSettings();
        // The save holds level 1, the healed health and the new morale.
        assertEquals(1, save[1]);
        assertEquals(max - 50, save[2]);
        assertEquals(60, save[3]);
        hud.step = 7;
        hud.runStep(); // the last level waits for its closing talk
        assertEquals(8, hud.step);
        assertTrue(hud.waiting);
        hud.waiting = false;
        hud.step = 9;
        hud.runStep();
        assertEquals(2, ScriptLoader.chapter);
        assertEquals(0, ScriptLoader.level);
        assertTrue(StoryScreen.stageChanged);
        assertEquals(80, world.player.morale); // 10 for the level, 10 for the chapter
        assertEquals(max, world.player.getHealth()); // clamped to the maximum
        assertEquals(1, ScriptLoader.tasks.length); // TaskBalance_2
        assertEquals(2, MainCanvas.saveStore.loadSettings()[0]);
    }

    @Test
    public void i_touchingTheGoalMarkerInStep6ChangesTheWeaponToField13() {
        // Field 13 is 3, the weapon to give, and fields 14 and 15 put the marker at 100,200.
        ScriptLoader.tasks = new String[] {"t 100 200 400 400 N -1 0 0 0 0 -1 -1 3 100 200 0 0 0 -1 -1 N"};
        ScriptLoader.level = 0;
        hud.splitLine();
        world.player.character.setType((byte) 8);
        world.player.setPosition(300, 300); // away from the marker at 100,200: no change
        hud.step = 6;
        hud.updateSprites();
        hud.runStep();
        assertEquals(8, world.player.character.getType());
        world.player.setPosition(100, 200);
        hud.step = 6;
        hud.updateSprites();
        hud.runStep();
        assertEquals(3, world.player.character.getType());
        hud.succeeded = false;
    }

    @Test
    public void j_step0PutsTheBossInTheAreasMiddleWithField18AsHealthAndChapter5Level4HasItsOwnSprite() {
        // Field 9 is 2 and field 18 gives the boss 30 health; the area is 40 by 60 from 100,200.
        String boss = line("100 200", "0 0 2 0", "40 60", "0 0 30 -1 -1");
        ScriptLoader.tasks = new String[] {boss, boss, boss, boss, boss, line("100 200", "0 0 0 0", "-1 -1", "0 0 0 -1 -1")};
        ScriptLoader.chapter = 5;
        // Levels 3 and 4 place a boss; the task at level 5 has none.
        for (int level = 3; level <= 5; level++) {
            ScriptLoader.level = (byte) level;
            hud.splitLine();
            hud.step = 0;
            hud.runStep();
            assertEquals(1, hud.step);
            if (level == 5) break;
            // The middle of the area: 100 + 40/2 = 120 and 200 + 60/2 = 230.
            assertEquals(120, world.boss.getX());
            assertEquals(230, world.boss.getY());
            assertEquals(30, world.boss.getMaxHealth());
            assertEquals(level == 4 ? 24 : 16, world.boss.getSprite().width); // boss_6 is the wider one
        }
        assertEquals(-10, world.boss.getX()); // no boss: parked off the map
        assertEquals(-10, world.boss.getY());
    }

    @Test
    public void k_aWaveStepWaitsWhileACowStillCountsAsTheWavesAndWhileTheBossLives() throws Exception {
        // Both levels ask for a wave (field 9 is 2); only level 0 has a boss, with 30 health.
        ScriptLoader.tasks = new String[] {line("100 200", "0 0 2 0", "40 60", "0 0 30 -1 -1"), line("100 200", "0 0 2 0", "40 60", "0 0 0 -1 -1")};
        java.lang.reflect.Field attacking = Unit.class.getDeclaredField("attacking");
        attacking.setAccessible(true);
        // Away from the goal, so only the wave and the boss can hold the step.
        world.player.setPosition(400, 400);
        for (int level = 0; level < 2; level++) {
            ScriptLoader.level = (byte) level;
            hud.splitLine();
            hud.step = 0;
            hud.runStep();
            // A cow still attacking counts as part of the wave and holds step 6.
            attacking.setBoolean(world.enemies[3], true);
            hud.step = 6;
            hud.updateSprites();
            hud.runStep();
            assertEquals(6, hud.step);
            attacking.setBoolean(world.enemies[3], false);
            hud.runStep();
            if (level == 0) {
                assertEquals(6, hud.step); // its boss lives
                // 30 damage takes all of the boss's health.
                world.boss.takeDamage(30, true);
                hud.runStep();
            }
            assertEquals(7, hud.step);
            assertTrue(hud.succeeded);
            hud.succeeded = false;
        }
    }
}
