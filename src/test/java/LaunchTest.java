import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import main.MainCanvas;
import main.Midlet;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.StoryScreen;

@RunWith(GameRunner.class)
public class LaunchTest {

    @Test
    public void startEndsAtTheSplashAndAPassedSplashRunsLogoThenWarning() throws Exception {
        // started as the README starts it: no /_bb, so the splash destroyed the MIDlet
        assertEquals(0, Midlet.started);
        assertNull(Midlet.instance);
        assertNull(StoryScreen.openResource(null, "/titlemenu/warning.png"));
        assertEquals(0L, StoryScreen.currentTime());

        MIDlet midlet = GameRunner.passSplash();
        assertFalse(StoryScreen.checkKeyFifteen());
        assertFalse(StoryScreen.checkKeyTen());
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof MainCanvas);
        assertEquals(0, MainCanvas.gameState);
        pressUntilState(7);
        pressUntilState(1);
        Thread.sleep(1500);
        assertEquals(1, MainCanvas.gameState);
    }

    private static void pressUntilState(int state) throws InterruptedException {
        for (int i = 0; i < 100 && MainCanvas.gameState != state; i++) {
            GameRunner.press(53);
            GameRunner.release(53);
            Thread.sleep(100);
        }
        assertEquals(state, MainCanvas.gameState);
    }
}
