import static org.junit.Assert.*;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.ScriptLoader;
import unnamed.SoundPlayer;
import unnamed.StoryScreen;

/**
 * Story tasks in the real state loop, by keys. The tasks are the test's own lines, put into
 * ScriptLoader.tasks as loadTasks leaves them, after the loading screen has read the chapter and
 * before it splits the first line; the talk is the game's Conversation_N. Each task starts its talk
 * at once (start marker -1) and has its goal at the start point, so no walking is needed.
 */
@RunWith(GameRunner.class)
public class StoryTaskTest {

    // 22 fields: text, start, goal, mid talk, car goal, hit counts 7-10, area, type change, hits, timer, boss, marker, frame
    static final String HERE = "task 100 200 100 200 N -1 0 0 0 0 -1 -1 -1 -1 -1 0 0 0 -1 -1 N";

    @Test
    public void test1_taskTalkPagedByKeysThenGoalReachedClearsTheLevelAndSaves() throws Exception {
        GameRunner.passSplash();
        SoundPlayer.volume = 0; // no audio line here: sound stays off
        // Presses 5 until the title (state 1) is up, then until it is left. With no save, the
        // first entry is the new game, state 4.
        keysWhile(1, false, 300);
        keysWhile(1, true, 300);
        assertEquals(4, MainCanvas.gameState);
        // Two lines, as chapter 1's talk has two levels. Start and goal are the same point, and
        // start marker -1 starts the talk at once.
        takeTasks(1, new String[] {HERE, HERE});
        // talk at once; keys page it; the goal under the player ends the task; level 1 is saved
        keysUntilLevel(1, 400);
        int[] save = MainCanvas.saveStore.loadSettings();
        for (int i = 0; i < 100 && save[1] != 1; i++) { // runStep saves just after it raises the level
            Thread.sleep(20);
            save = MainCanvas.saveStore.loadSettings();
        }
        assertEquals(1, save[0]);
        assertEquals(1, save[1]);
        // save[3] is the morale that test2 sets to 0; a new game holds 100 here.
        assertEquals(100, save[3]);
        // Still the test's two lines: the loader did not replace them from the chapter file.
        assertEquals(2, ScriptLoader.tasks.length);
    }

    /**
     * Continues test1's game, which stands on level 1, the last level of chapter 1.
     */
    @Test
    public void test2_lastLevelClosingTalkThenChapterCardThenNextChapterLoads() throws Exception {
        // the last level's talk, then its closing talk ("end"), then chapter 2 is set and saved
        for (int i = 0; i < 400 && !StoryScreen.stageChanged; i++) {
            key(53);
            Thread.sleep(100);
        }
        assertTrue(StoryScreen.stageChanged);
        assertEquals(2, ScriptLoader.chapter);
        assertEquals(0, ScriptLoader.level);
        // Chapter and level are set before the save is written, so the save is polled for up to 2
        // s.
        int[] save = MainCanvas.saveStore.loadSettings();
        for (int i = 0; i < 100 && save[0] != 2; i++) {
            Thread.sleep(20);
            save = MainCanvas.saveStore.loadSettings();
        }
        assertEquals(2, save[0]);
        assertEquals(0, save[1]);
        // keys page the card's text; then state 5 loads chapter 2 from the save. Its morale is made 0
        // here, so the loaded chapter fails at once: card 0, then a key returns to the title.
        MainCanvas.saveStore.saveSettings(2, 0, save[2], 0, save[4]);
        for (int i = 0; i < 300 && MainCanvas.gameState != 5; i++) {
            key(53);
            Thread.sleep(100);
        }
        assertEquals(5, MainCanvas.gameState);
        for (int i = 0; i < 300 && !(ScriptLoader.tasks != null && StoryScreen.stageChanged); i++) {
            Thread.sleep(20);
        }
        assertEquals(2, ScriptLoader.chapter);
        assertEquals(1, ScriptLoader.tasks.length); // TaskBalance_2
        assertTrue(StoryScreen.stageChanged);
        // A failed chapter returns to the title without the staff credits.
        keysWhile(5, true, 300);
        assertEquals(1, MainCanvas.gameState);
        assertFalse(MainCanvas.showIntro);
    }

    @Test
    public void test3_lastChapterEndsOnTheTitleWithTheStaffCredits() throws Exception {
        // Chapter 5 is the last chapter MakeResources writes tasks and talk for.
        MainCanvas.saveStore.saveSettings(5, 0, -1, -1, 8);
        keysWhile(1, true, 300); // the title's first entry is "continue" while a save exists
        assertEquals(5, MainCanvas.gameState);
        // One line, as chapter 5's talk has one level.
        takeTasks(5, new String[] {HERE});
        for (int i = 0; i < 400 && !StoryScreen.stageChanged; i++) {
            key(53);
            Thread.sleep(100);
        }
        assertEquals(6, ScriptLoader.chapter);
        assertEquals(5, MainCanvas.saveStore.loadSettings()[0]); // chapter 6 is not saved
        keysWhile(5, true, 300);
        assertEquals(1, MainCanvas.gameState);
        // With showIntro set, the title opens on the staff credits (see TitleStaffIntroTest).
        assertTrue(MainCanvas.showIntro);
    }

    /** Sets the test's task lines once the loading screen has read the chapter (step 0), before step 13 splits. */
    private static void takeTasks(int chapter, String[] lines) throws InterruptedException {
        // Polled every 5 ms for up to 5 s, so the lines land before the loader splits the first
        // one.
        for (int i = 0; i < 1000 && ScriptLoader.chapter != chapter; i++) {
            Thread.sleep(5);
        }
        assertEquals(chapter, ScriptLoader.chapter);
        // Null shows the chapter's task lines have not been put in place yet; lines set after the
        // split would go unused.
        assertNull(ScriptLoader.tasks);
        ScriptLoader.tasks = lines;
    }

    private static void keysUntilLevel(int level, int max) throws InterruptedException {
        for (int i = 0; i < max && ScriptLoader.level != level; i++) {
            key(53);
            Thread.sleep(100);
        }
        assertEquals(level, ScriptLoader.level);
    }

    /** Presses 5 while gameState is (equal) or is not (!equal) state. */
    private static void keysWhile(int state, boolean equal, int max) throws InterruptedException {
        for (int i = 0; i < max && (MainCanvas.gameState == state) == equal; i++) {
            key(53);
            Thread.sleep(100);
        }
    }

    /**
     * 53 is KEY_NUM5 ('5'), which both pages the talk and confirms.
     */
    private static void key(int code) {
        GameRunner.press(code);
        GameRunner.release(code);
    }
}
