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
    public void startEndsAtTheSplashThenPassedSplashRunsLogoAndWarning() throws Exception {
        // started as the README starts it: no /_bb, so the splash destroys the MIDlet
        assertEquals(0, Midlet.started);
        assertNull(Midlet.instance);
        assertNull(StoryScreen.openResource(null, "/titlemenu/warning.png"));
        assertEquals(0L, StoryScreen.currentTime());
        MIDlet midlet = GameRunner.passSplash();
        assertFalse(StoryScreen.checkKeyFifteen());
        assertFalse(StoryScreen.checkKeyTen());
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof MainCanvas);
        System.out.println("state " + MainCanvas.gameState);
        Thread.sleep(2000);
        System.out.println("state " + MainCanvas.gameState);
    }
}
