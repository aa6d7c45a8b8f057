import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** With a save in the store the title menu opens on entry 1, and confirm continues the game. */
@RunWith(GameRunner.class)
public class TitleContinueTest {

    @Test
    public void aSavedGamePreselectsContinueAndConfirmGivesState5() throws Exception {
        TitleMenuTest.canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        TitleMenuTest.pressUntilState(7);
        // Written while the warning shows, so the title finds the save (chapter 2, level 0) when
        // it opens.
        MainCanvas.saveStore.saveSettings(2, 0, -1, -1, 8);
        TitleMenuTest.pressUntilState(1);
        Thread.sleep(1500);
        // With a save present, entry 1 is continue.
        TitleMenuTest.toMenu(1);
        TitleMenuTest.key(53);
        assertEquals(5, MainCanvas.gameState);
    }
}
