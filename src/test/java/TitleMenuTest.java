import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.SoundPlayer;

/**
 * Logo, warning and title menu on one game, by keys; what the screen shows is read off the
 * canvas's offscreen buffer (menu entry i is drawn in MENU[i], see tools/MakeResources.java).
 * The static helpers serve the other title test classes too.
 */
@RunWith(GameRunner.class)
public class TitleMenuTest {
    /**
     * Entry colours in menu order, one 16-row stripe each in menu.png.
     */
    static final int[] MENU = {0x404080, 0x408040, 0x804040, 0x808040, 0x408080, 0x804080};
    static final int OVERLAY = 0x303030, VOLUME_BG = 0x202040, VOLUME_BAR = 0x80C080, LOGO = 0xC0C0C0;
    static MainCanvas canvas;

    @Test
    public void a1LogoDropsKeysDuringTheWipeThenClosesAndHandsOnToWarningAndTitle() throws Exception {
        canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        // 53 is KEY_NUM5; 52 and 54 are 4 and 6 (left and right), and 50 is 2.
        key(53); // while the logo wipes in: dropped
        Thread.sleep(1500);
        assertEquals(0, MainCanvas.gameState);
        assertTrue(waitPixel(120, 132, LOGO));
        key(53);
        assertEquals(0, MainCanvas.gameState); // the closing wipe runs first
        boolean covered = false;
        for (int i = 0; i < 400 && MainCanvas.gameState == 0; i++) {
            // Polled every 5 ms: the black bars must be seen while the state is still 0, so they
            // come before the switch to 7.
            covered |= pixel(120, 132) == 0 && MainCanvas.gameState == 0;
            Thread.sleep(5);
        }
        assertTrue("closing bars cover the logo before the hand-on", covered);
        assertEquals(7, MainCanvas.gameState);
        Thread.sleep(1500);
        assertTrue(waitPixel(120, 160, OVERLAY)); // warning
        pressUntilState(1);
    }

    @Test
    public void a2TitleWaitsForAKeyThenSlidesInTheMenuOnEntry0WithTitleMusic() throws Exception {
        Thread.sleep(2000);
        assertEquals(0, pixel(100, 185)); // no menu before a key
        assertEquals("/sound/title.mid", soundField("currentUrl"));
        for (int i = 0; i < 50 && (soundField("player") == null
                || ((Player) soundField("player")).getState() != Player.STARTED); i++) {
            Thread.sleep(100);              // the player is set before the sequencer starts
        }
        assertEquals(Player.STARTED, ((Player) soundField("player")).getState());
        toMenu(0);
    }

    @Test
    public void a3LeftRightSlideThroughTheEntriesIgnoringKeysMidSlideAndWrap() throws Exception {
        GameRunner.press(54);
        GameRunner.release(54);
        boolean sliding = false; // old entry going out at the left, new one coming in at the right
        // Busy-polls without sleeping so that the short mid-slide frame is not missed.
        for (int i = 0; i < 100000 && !sliding; i++) sliding = rgb(70, 185) == MENU[0] && rgb(140, 185) == MENU[1];
        assertTrue(sliding);
        key(54); // during the slide: ignored
        // The key pressed mid-slide was dropped, so the slide stops on entry 1, not 2.
        assertTrue(waitPixel(70, 185, MENU[1]));
        Thread.sleep(600);
        assertTrue(waitPixel(140, 185, MENU[1]));
        // Wraps both ways, 0 to 5 leftward and 5 to 0 rightward, leaving the menu on entry 0.
        move(52, 0);
        move(52, 5);
        move(54, 0);
    }

    @Test
    public void a4TipsOverlayOpensAndAnyKeyClosesIt() throws Exception {
        move(54, 1);
        move(54, 2);
        key(53);
        assertTrue(waitPixel(120, 100, OVERLAY));
        assertTrue(waitPixel(100, 185, OVERLAY));
        // Any key closes the overlay; 2 is used here.
        key(50);
        assertTrue(waitPixel(100, 185, MENU[2]));
    }

    @Test
    public void a5VolumeBarsFollowLeftRightWithin0To5AndConfirmCloses() throws Exception {
        // Volume starts at 3 in this game.
        move(54, 3);
        assertEquals(3, SoundPlayer.volume);
        key(53);
        assertTrue(waitPixel(70, 186, VOLUME_BG));
        assertBars(3);
        for (int i = 0; i < 3; i++) key(54);
        assertEquals(5, SoundPlayer.volume);
        // Six presses down go one past 0, and the volume holds at 0.
        for (int i = 0; i < 6; i++) key(52);
        assertEquals(0, SoundPlayer.volume);
        assertBars(0);
        key(54);
        key(54);
        assertEquals(2, SoundPlayer.volume);
        assertBars(2);
        key(53);
        assertTrue(waitPixel(100, 185, MENU[3]));
    }

    @Test
    public void a6StaffCreditsScrollUpAndAnyKeyClosesThem() throws Exception {
        move(54, 4);
        key(53);
        assertTrue(waitPixel(120, 318, OVERLAY)); // enters from below the screen
        assertTrue(waitPixel(120, 200, OVERLAY));
        key(50);
        assertTrue(waitPixel(100, 185, MENU[4]));
    }

    @Test
    public void a7NewGameClosesWithTheWipeIntoState4() throws Exception {
        // New game is entry 0, reached by wrapping past 5.
        move(54, 5);
        move(54, 0);
        key(53);
        // The state changes on the key itself, before the closing wipe ends.
        assertEquals(4, MainCanvas.gameState);
        assertTrue(waitPixel(100, 185, 0)); // closing bars
        // Waits up to 2 s for the title tune to be replaced.
        for (int i = 0; i < 100 && "/sound/title.mid".equals(soundField("currentUrl")); i++) Thread.sleep(20);
        assertFalse("/sound/title.mid".equals(soundField("currentUrl")));
        assertEquals(4, MainCanvas.gameState);
    }

    // ---- helpers ----

    static void key(int code) throws InterruptedException {
        GameRunner.press(code);
        GameRunner.release(code);
        Thread.sleep(100);
    }

    static void pressUntilState(int state) throws InterruptedException {
        for (int i = 0; i < 100 && MainCanvas.gameState != state; i++) key(53);
        assertEquals(state, MainCanvas.gameState);
    }

    /** From the title's key wait into the menu; 2 (up) does nothing in the menu itself. */
    static void toMenu(int entry) throws Exception {
        // Presses 2 until the entry shows at the box centre, for up to 5 s.
        for (int i = 0; i < 50 && pixel(100, 185) != MENU[entry]; i++) key(50);
        assertTrue(waitPixel(70, 185, MENU[entry]));
        assertTrue(waitPixel(140, 185, MENU[entry]));
    }

    /** One slide: the entry shows in the whole menu box once the slide has ended. */
    static void move(int code, int entry) throws Exception {
        key(code);
        assertTrue(waitPixel(70, 185, MENU[entry]));
        assertTrue(waitPixel(140, 185, MENU[entry]));
        // Leaves room after the slide, as a key that arrives mid-slide is dropped (see a3).
        Thread.sleep(150);
    }

    static void assertBars(int n) throws Exception {
        // Only the first three bars are sampled, 21 px apart from x 86.
        for (int i = 0; i < 3; i++) assertTrue("bar " + i, waitPixel(86 + 21 * i, 186, i < n ? VOLUME_BAR : VOLUME_BG));
    }

    static boolean waitPixel(int x, int y, int rgb) throws Exception {
        // Waits up to about 6 s.
        for (int i = 0; i < 300; i++) {
            if (pixel(x, y) == rgb) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** A pixel of the canvas's offscreen buffer, read twice to step over a frame being drawn. */
    static int pixel(int x, int y) throws Exception {
        // Returns the last read even if twenty retries never agree.
        int a = rgb(x, y), b = a;
        for (int i = 0; i < 20; i++) {
            Thread.sleep(3);
            b = rgb(x, y);
            if (a == b) break;
            a = b;
        }
        return b;
    }

    static int rgb(int x, int y) throws Exception {
        // The offscreen buffer is a private field of the emulator's GameCanvas, so it is read by
        // reflection.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(canvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha, so results compare with the 24-bit constants above.
        return rgb[0] & 0xFFFFFF;
    }

    static Object soundField(String name) throws Exception {
        Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(MainCanvas.soundPlayer);
    }

    /** Runs key(code) with System.out caught, and returns what the emulator printed within 2 s. */
    static String quitBy(int code, String expected) throws Exception {
        ByteArrayOutputStream caught = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush, so each print reaches the buffer at once.
        System.setOut(new PrintStream(caught, true));
        try {
            key(code);
            for (int i = 0; i < 100 && caught.toString().indexOf(expected) < 0; i++) Thread.sleep(20);
        } finally {
            // Restored even if the key or the wait throws.
            System.setOut(out);
        }
        return caught.toString();
    }
}
