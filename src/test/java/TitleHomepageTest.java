import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Entry 5 (left from entry 0) hands the home page to the device and quits the MIDlet. */
@RunWith(GameRunner.class)
public class TitleHomepageTest {

    @Test
    public void homepageEntryRequestsTheUrlThenQuits() throws Exception {
        TitleMenuTest.canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        TitleMenuTest.pressUntilState(1);
        Thread.sleep(1500);
        TitleMenuTest.toMenu(0);
        // Left from entry 0 wraps round to entry 5.
        TitleMenuTest.move(52, 5);
        // The emulator prints the platform request and then notifyDestroyed; quitBy catches both
        // within 2 s.
        String out = TitleMenuTest.quitBy(53, "http://game.example/");
        assertTrue(out, out.indexOf("handle the following URL: http://game.example/") >= 0);
        assertTrue(out, out.indexOf("notifyDestroyed") >= 0);
    }
}
