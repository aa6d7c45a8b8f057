import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

import main.MainCanvas;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.AnimatedSprite;
import unnamed.LoadingScreen;
import unnamed.ScriptLoader;
import unnamed.StoryScreen;
import unnamed.TileMap;

/**
 * Every resource that the title and chapters 1 to 5 load parses through the game's own loaders, and
 * so do records with an empty sequence or map cell.
 */
@RunWith(GameRunner.class)
public class ResourcesTest {

    @Test
    public void titleAndEveryChapterLoadWithoutAMissingOrBrokenResource() throws Exception {
        // passSplash leaves MainCanvas current on the display; a LoadingScreen is built on it for
        // each chapter.
        MainCanvas canvas = (MainCanvas) Display.getDisplay(GameRunner.passSplash()).getCurrent();
        assertNotNull(AnimatedSprite.load("title240", "/newsprite/"));
        String[] pictures = {"logo", "warning", "menu", "volbg", "volbar", "staff"};
        for (int i = 0; i < pictures.length; i++) {
            assertNotNull(MainCanvas.imageLoader.loadSprite("/titlemenu/" + pictures[i] + ".png"));
        }
            for (int chapter = 1; chapter <= 5; chapter++) {
                // Saves this chapter with level 0 and health 100 so that the new LoadingScreen
                // loads it.
                MainCanvas.saveStore.saveSettings(chapter, 0, 100, -1, 8);
                LoadingScreen world = new LoadingScreen(canvas);
                int steps = 0;
                // loadNext returns true when loading is done; the cap of 200 steps catches a
                // loader that never finishes.
                while (!world.loadNext()) {
                    assertTrue(++steps < 200);
                }
                assertEquals(chapter, ScriptLoader.chapter);
                assertLoaded(world);
                assertEquals(2, world.map.map.layers.length);
                // Every chapter's map holds regions labelled a, b and t and no other label.
                assertEquals("a b t", regionLabels(world.map.map));
                assertEquals(22, world.hud.fields.length);
                assertNotNull(world.hud.fields[21]);
                // One player update and one tick per monster, so the loaded sprites are used at
                // least once.
                world.player.update();
                for (int i = 0; i < world.monsters.length; i++) {
                    world.monsters[i].tickMonster();
                }
                for (int i = 0; i < 10; i++) {
                    // Slot 8 is empty by design, so slot 9 is checked in its place: slots 0 to 7
                    // and 9.
                    assertNotNull(world.itemSprites[i == 8 ? 9 : i]);
                }
                // The boss sprite is named one above the chapter: chapter 5 loads boss_6.
                assertNotNull(AnimatedSprite.load("boss_" + (chapter + 1), "/newsprite/"));
                ScriptLoader loader = new ScriptLoader();
                loader.openConversation((byte) chapter);
                // Each task level must have a conversation line longer than 6 characters.
                for (int level = 0; level < ScriptLoader.tasks.length; level++) {
                    assertTrue(loader.readConversationLine((byte) level).length() > 6);
                }
                loader.closeConversation();
                // tasks is static, so it is cleared before the next chapter loads.
                ScriptLoader.tasks = null;
        }
    }

    @Test
    public void recordsThatLeaveOutAPartLoad() throws Exception {
        GameRunner.passSplash();
        // a sprite of two frames whose one stored sequence has no steps plays every frame in order
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(16); out.writeShort(16); out.writeByte(0); out.writeShort(0); out.writeShort(2);
        for (int i = 0; i < 2; i++) {
            out.writeShort(1); out.writeBoolean(false); out.writeInt(0); out.writeByte(0); out.writeByte(0);
            out.writeShort(0); out.writeShort(0);
        }
        out.writeBoolean(false); out.writeByte(1); out.writeUTF("walk"); out.writeShort(0);
        Constructor<AnimatedSprite> record = AnimatedSprite.class.getDeclaredConstructor(DataInputStream.class, String.class);
        record.setAccessible(true);
        AnimatedSprite sprite = record.newInstance(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "/newsprite/");
        // The empty stored sequence gives one step per frame, in order: 0 then 1.
        assertEquals(2, sprite.sequence.length);
        assertEquals(1, sprite.sequence[1]);
        // a map row of an empty cell (stored 0) and a road cell (stored 2, attribute 2)
        bytes.reset();
        out.writeShort(10); out.writeShort(1); out.writeShort(2); out.writeShort(0); out.writeShort(2);
        out.writeByte(0); out.writeShort(1); out.writeShort(0); out.writeShort(0); out.writeShort(0);
        TileMap map = new TileMap(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "/newsprite/", new Hashtable());
        // The empty cell reads 0, as does (3,3), while the road cell keeps its value 2.
        assertEquals(0, map.getTileAt(0, 0));
        assertEquals(0, map.getTile(3, 3));
        assertEquals(2, map.getTileAt(1, 0));
    }

    /** The kinds of labelled region the map holds, sorted. */
    private static String regionLabels(Object map) throws Exception {
        Field regions = map.getClass().getDeclaredField("regions");
        regions.setAccessible(true);
        Object[] all = (Object[]) regions.get(map);
        // TreeSet drops repeats and sorts, so the result does not depend on region order.
        java.util.TreeSet labels = new java.util.TreeSet();
        for (int i = 0; i < all.length; i++) {
            Field label = all[i].getClass().getDeclaredField("label");
            label.setAccessible(true);
            labels.add(label.get(all[i]));
        }
        StringBuffer joined = new StringBuffer();
        for (java.util.Iterator it = labels.iterator(); it.hasNext();) {
            joined.append(joined.length() == 0 ? "" : " ").append(it.next());
        }
        return joined.toString();
    }

    /** Each sprite field the screen filled while loading holds a loaded sprite (item slot 8 is left empty by design). */
    private static void assertLoaded(Object screen) throws Exception {
        Field[] fields = screen.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            Object value = fields[i].get(screen);
            // Arrays whose element type name ends in Sprite must be full, except itemSprites[8];
            // single fields of such a type must be set.
            if (value instanceof Object[] && fields[i].getType().getComponentType().getName().endsWith("Sprite")) {
                Object[] sprites = (Object[]) value;
                for (int k = 0; k < sprites.length; k++) {
                    assertTrue(fields[i].getName() + "[" + k + "]", sprites[k] != null || (k == 8 && fields[i].getName().equals("itemSprites")));
                }
            } else if (fields[i].getType().getName().endsWith("Sprite")) {
                assertNotNull(fields[i].getName(), value);
            }
        }
    }
}
