import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * At the game's end (GameLoop: gameState 1 with showIntro) the title opens on the staff credits,
 * which scroll off and close by themselves onto entry 0; then the right soft key quits.
 */
@RunWith(GameRunner.class)
public class TitleStaffIntroTest {

    @Test
    public void a1AfterTheLastChapterTheTitleOpensOnStaffCreditsThatCloseByThemselves() throws Exception {
        TitleMenuTest.canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        TitleMenuTest.pressUntilState(7);
        // Set while the warning shows, so the title opens on the credits just as it does at the
        // game's end.
        MainCanvas.showIntro = true;
        TitleMenuTest.pressUntilState(1);
        assertTrue(TitleMenuTest.waitPixel(120, 318, TitleMenuTest.OVERLAY)); // no key needed
        assertTrue(TitleMenuTest.waitPixel(120, 100, TitleMenuTest.OVERLAY));
        // showIntro clears when the credits close; the wait is up to 40 s.
        for (int i = 0; i < 400 && MainCanvas.showIntro; i++) Thread.sleep(100);
        assertFalse(MainCanvas.showIntro);
        assertTrue(TitleMenuTest.waitPixel(100, 185, TitleMenuTest.MENU[0]));
    }

    @Test
    public void a2RightSoftKeyQuits() throws Exception {
        // Continues a1's title on entry 0; -7 is the right soft key.
        String out = TitleMenuTest.quitBy(-7, "notifyDestroyed");
        assertTrue(out, out.indexOf("notifyDestroyed") >= 0);
        // No URL is printed: this quit makes no home page request.
        assertTrue(out, out.indexOf("http://") < 0);
    }
}
