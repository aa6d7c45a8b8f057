// Writes the game's resources under src/main/resources: sprite, image and map records, task and talk scripts, PNGs, MIDI.
// All art is placeholder: flat-colour or transparent PNGs; the formats follow the readers in unnamed/ (AnimatedSprite,
// ImageResource, Camera/TileMap, ScriptLoader). Run from /work/main with: java tools/MakeResources.java
import java.io.*;
import java.util.zip.*;
import javax.sound.midi.*;

public class MakeResources {
    static final String RES = "src/main/resources";
    // unit box types: 1 top, 2 bottom, 3 left, 4 right (Camera.getNeighborFlags); 5 is a trigger box (cars)
    static final int[][] UNIT_BOXES = {{1, 2, 12, 12, 3}, {2, 2, 21, 12, 3}, {3, 0, 14, 3, 8}, {4, 13, 14, 3, 8}};
    static final int[][] CAR_BOXES = {{1, 3, 0, 18, 3}, {2, 3, 21, 18, 3}, {3, 0, 3, 3, 18}, {4, 21, 3, 3, 18}, {5, 4, 4, 16, 16}};
    static final int[][] ITEM_BOXES = {{1, 0, 0, 16, 16}};
    static final int[][] NO_BOXES = {};

    // map tiles (stored cell value s draws tile s and has attribute ATTR[s]; s 0 leaves the cell empty)
    static final int LEFT = 2, DOWN = 3, UP = 4, RIGHT = 5, WALK = 6, HOUSE = 8;   // 1 grass and 7 junction (attribute 5) are unused
    /**
     * ATTR and TILE_RGB run in parallel, one entry per 16-px tile of tiles.png (9 tiles, 144 px),
     * indexed by the stored cell value.
     */
    static final byte[] ATTR = {0, 0, 2, 4, 6, 8, 10, 5, 0};
    static final int[] TILE_RGB = {0xFF000000, 0xFF3C8C3C, 0xFF505050, 0xFF505050, 0xFF505050, 0xFF505050, 0xFFB4B4B4, 0xFF606060, 0xFF8C5A3C};

    public static void main(String[] a) throws Exception {
        // image records: 1 red (people), 2 blue (cars), 3 yellow (markers, items, hud), 4 clear, 10 map tiles (compressed)
        imageRecord(1, "red.png", png(16, 16, 0xFFC83232), false, null);
        imageRecord(2, "blue.png", png(16, 16, 0xFF3250C8), false, null);
        imageRecord(3, "yellow.png", png(16, 16, 0xFFE6C832), false, null);
        imageRecord(4, "clear.png", png(16, 16, 0), false, null);
        // Compressed: the PNG body keeps only its header, the pixel data goes into the record, and
        // ATTR is written as the cell mask.
        imageRecord(10, "tiles.png", png(16 * TILE_RGB.length, 16, TILE_RGB), true, ATTR);

        // sprites: name, width, height, image, sequences, steps per sequence, boxes
        sprite("title240", 240, 320, 4, 6, 4, NO_BOXES);
        sprite("loading", 170, 12, 3, 1, 2, NO_BOXES);
        sprite("intro_bg", 240, 320, 4, 2, 4, NO_BOXES);
        sprite("sys0", 40, 40, 3, 2, 5, NO_BOXES);
        sprite("sys1", 40, 20, 3, 2, 10, NO_BOXES);
        sprite("sys2", 240, 40, 3, 3, 6, NO_BOXES);
        sprite("sys3", 120, 40, 3, 4, 4, NO_BOXES);
        sprite("sys4", 16, 16, 3, 4, 4, NO_BOXES);
        sprite("sys5", 12, 16, 3, 1, 21, NO_BOXES);
        sprite("sys6", 120, 60, 3, 1, 6, NO_BOXES);
        sprite("sys7", 120, 60, 3, 1, 6, NO_BOXES);
        sprite("sys8", 16, 16, 3, 1, 4, NO_BOXES);
        sprite("sys9", 60, 20, 3, 1, 3, NO_BOXES);
        sprite("sys10", 24, 24, 3, 1, 4, NO_BOXES);
        sprite("uncle", 16, 24, 3, 1, 2, NO_BOXES);
        sprite("item_here", 24, 24, 3, 1, 4, NO_BOXES);
        sprite("toget", 16, 16, 3, 2, 4, NO_BOXES);
        sprite("face", 16, 16, 3, 4, 4, NO_BOXES);
        sprite("obj_tree", 16, 16, 4, 1, 1, NO_BOXES);
        for (int i = 0; i <= 11; i++) if (i != 10) sprite("eff" + i, 24, 24, 4, 8, 4, NO_BOXES);
        // attack overlays are indexed by the unit's frame (up to damage 5 x direction 7 + 4)
        for (int i = 0; i < 8; i++) sprite("attack" + i, 16, 24, 4, 1, 40, NO_BOXES);
        for (int i = 0; i < 8; i++) sprite("item" + i, 16, 16, 3, 1, 4, ITEM_BOXES);
        sprite("item_sos", 16, 16, 3, 1, 4, ITEM_BOXES);
        // cars: one step per heading 0..15; numbers are LoadingScreen.carTable rows 1-5, first three columns
        for (int n : new int[]{0, 1, 2, 3, 6, 7, 9, 10, 11, 12, 14, 18}) sprite("car" + n, 24, 24, 2, 1, 16, CAR_BOXES);
        // people: a sequence per mode 0..5, four steps per direction (40 covers attack runs too)
        for (int i = 1; i <= 9; i++) sprite("role_" + i, 16, 24, 1, 6, 40, UNIT_BOXES);
        for (int i = 1; i <= 9; i++) sprite("bad_" + i, 16, 24, 1, 6, 40, UNIT_BOXES);
        // boss_6, the alternate boss of chapter 5 level 4 (Boss.updateBossSprite), is wider so that it can be told apart
        for (int i = 0; i <= 6; i++) sprite("boss_" + i, i == 6 ? 24 : 16, 24, 1, 6, 40, UNIT_BOXES);

        for (String m : new String[]{"map_1", "map_6", "map_8"}) map(m, 40);
        map("map_7", 49);   // chapter 4: 49 rows, so its bottom road runs through 420,700, where StoryScreen sends rival cars

        // one task per chapter (two in chapter 1): start marker near the start, goal further down the pavement
        tasks(1, new String[][]{task(100, 200, 100, 420, "N", 100, 240), task(100, 200, 200, 516, "N", -1, -1)});
        tasks(2, new String[][]{task(100, 200, 100, 400, "Y", 100, 240)});
        tasks(3, new String[][]{task(580, 300, 582, 120, "N", 582, 260)});
        String[] rivals = task(200, 100, 420, 100, "N", 240, 100);
        rivals[6] = "2";   // two rival cars to hit at the goal
        tasks(4, new String[][]{rivals});
        tasks(5, new String[][]{task(100, 500, 420, 520, "N", 140, 520)});
        // Levels per talk follow the task counts above: 2 for chapter 1, else 1.
        for (int c = 1; c <= 5; c++) talk(c, c == 1 ? 2 : 1, c == 2);

        // plain PNGs
        // one colour a menu entry (6 frames of 80x16, one under the other)
        file("/titlemenu/menu.png", png(80, 96, new int[]{0xFF404080, 0xFF408040, 0xFF804040, 0xFF808040, 0xFF408080, 0xFF804080}, -16));
        file("/titlemenu/volbg.png", png(120, 24, 0xFF202040));
        file("/titlemenu/volbar.png", png(100, 16, 0xFF80C080));
        file("/titlemenu/staff.png", png(200, 240, 0xFF303030));
        file("/titlemenu/warning.png", png(200, 120, 0xFF303030));
        file("/titlemenu/logo.png", png(120, 60, 0xFFC0C0C0));
        file("/tips/intro0.png", png(200, 240, 0xFF303030));
        for (int i = 0; i < 8; i++) file("/image/face" + i + ".png", png(64, 80, 0xFF808080));
        file("/image/talk.png", png(200, 90, 0xFFF0F0F0));
        file("/image/arr0.png", png(12, 12, 0xFFFF0000));
        // chapter cards are wider than the 240 screen: paintChangeStage slides a card in past its edge, then eases it back to the centre
        for (int i = 0; i < 6; i++) file("/changeStage/" + i + ".png", png(280, 100, 0xFF602020));
        file("/sys/ingame0.png", png(60, 30, 0xFF404040));
        file("/sys/ingame1.png", png(60, 30, 0xFF404040));
        file("/sys/ingame2.png", png(60, 60, 0xFF204020));
        file("/sys/task.png", png(180, 100, 0xFFE0E0C0));
        file("/sys/num0.png", png(66, 9, 0xFFFFFFFF));   // 6x9 cells: digits 0-9, cell 10 the separator (ScoreDisplay)
        file("/sys/num1.png", png(120, 19, 0xFFFFFFFF));
        file("/sys/num2.png", png(70, 11, 0xFFFFFFFF));
        file("/sys/num3.png", png(120, 19, 0xFFFFFFFF));
        file("/sys/num4.png", png(70, 11, 0xFFFFFFFF));

        for (String s : new String[]{"title", "talk", "fail", "success"}) midi("/sound/" + s + ".mid");
    }

    // ---- sprite record (AnimatedSprite.readData): one image, one tile, one frame shared by every step ----
    static void sprite(String name, int w, int h, int image, int seqs, int steps, int[][] boxes) throws IOException {
        DataOutputStream o = out("/newsprite/" + name);
        o.writeShort(w); o.writeShort(h);
        o.writeByte(1); o.writeInt(image);                 // image ids
        o.writeShort(1); o.writeByte(0); o.writeShort(0);  // tile 0: region 0 of image 0
        o.writeShort(1);                                   // frames
        o.writeShort(40); o.writeBoolean(false); o.writeInt(0); o.writeByte(0); o.writeByte(0);
        o.writeShort(boxes.length);
        for (int[] b : boxes) { o.writeByte(b[0]); o.writeShort(b[1]); o.writeShort(b[2]); o.writeShort(b[3]); o.writeShort(b[4]); }
        o.writeShort(1); o.writeShort(0); o.writeShort(0); o.writeShort(0); o.writeByte(0);
        o.writeBoolean(false);                             // no clip
        o.writeByte(seqs);
        for (int s = 0; s < seqs; s++) {
            o.writeUTF("s" + s); o.writeShort(steps);
            // Every step of every sequence points at frame 0 with zero offsets.
            for (int t = 0; t < steps; t++) { o.writeShort(0); o.writeShort(0); o.writeShort(0); }
        }
        o.close();
    }

    // ---- image record (ImageResource.readData) plus its PNG body under images/ ----
    static void imageRecord(int id, String file, byte[] png, boolean compressed, byte[] cellMask) throws IOException {
        DataOutputStream o = out("/newsprite/imagecontent/" + id);
        o.write(png, 0, 12);                               // signature and IHDR length
        o.writeUTF(file);
        // Width is IHDR's first field, at bytes 16-19 (8 signature + 4 length + 4 type).
        int w = ((png[16] & 255) << 24) | ((png[17] & 255) << 16) | ((png[18] & 255) << 8) | (png[19] & 255);
        // Height is written as 16, so every image recorded here must be 16 high, as all those in
        // main are.
        o.writeShort(1); o.writeShort(0); o.writeShort(0); o.writeShort(w); o.writeShort(16);
        o.writeBoolean(compressed);
        if (compressed) {
            // the body keeps only IHDR; the IDAT data is stored here and put back by PngImage
            int idatLength = ((png[33] & 255) << 24) | ((png[34] & 255) << 16) | ((png[35] & 255) << 8) | (png[36] & 255);
            // Inflated size is 16 rows of one filter byte plus 4 bytes a pixel. For tiles.png (w
            // 144) that is 16 * 577 = 9232.
            o.writeInt(16 * (1 + 4 * w));
            o.writeInt(idatLength);
            o.write(png, 41, idatLength);
            // Bytes 12-32 are IHDR's type, its 13 data bytes and its CRC, without the length.
            write("/newsprite/imagecontent/images/" + file, png, 12, 21);
        } else {
            // Drops the signature and IHDR length already in the record, and the 12-byte IEND
            // chunk at the end.
            write("/newsprite/imagecontent/images/" + file, png, 12, png.length - 24);
        }
        o.writeByte(16); o.writeByte(16);                  // cell size
        o.writeBoolean(cellMask != null);
        if (cellMask != null) o.write(cellMask);
        o.writeByte(0);
        o.close();
    }

    // ---- map (Camera.readMap / TileMap.load): a one-way ring road with pavement, walls and spawn areas; 40 columns ----
    static void map(String name, int rows) throws IOException {
        // For 40 rows b is 34, so the bottom road takes rows 34-35 and the top road rows 4-5.
        int n = 40, b = rows - 6;   // b: the bottom road's first row
        int[][] cell = new int[rows][n];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < n; c++) {
                // The pavement ring covers rows 2 to rows-3 and columns 2-37, less the inner block
                // of rows 8 to rows-9 and columns 8-31, which stays houses.
                boolean ring = r >= 2 && r < rows - 2 && c >= 2 && c < 38 && !(r >= 8 && r < rows - 8 && c >= 8 && c < 32);
                cell[r][c] = ring ? WALK : HOUSE;
                // counter-clockwise: down the left road, right along the bottom, up the right, left along the top
                if (c == 4 || c == 5) cell[r][c] = r >= 4 && r < b + 2 ? DOWN : cell[r][c];
                if (c == 34 || c == 35) cell[r][c] = r >= 4 && r < b + 2 ? UP : cell[r][c];
                if ((r == 4 || r == 5) && c >= 6 && c < 34) cell[r][c] = LEFT;
                if ((r == b || r == b + 1) && c >= 6 && c < 34) cell[r][c] = RIGHT;
                // These run after the straight roads so that corners win. Each corner takes the
                // heading of the road it leads into; the top-left stays DOWN and the bottom-right
                // stays UP.
                if ((r == b || r == b + 1) && (c == 4 || c == 5)) cell[r][c] = RIGHT;
                if ((r == 4 || r == 5) && (c == 34 || c == 35)) cell[r][c] = LEFT;
            }
        DataOutputStream o = out("/newsprite/" + name + ".map");
        o.writeByte(2);
        layer(o, rows, n, null, 0);                        // layer 0 is drawn over the actors: left empty
        layer(o, rows, n, cell, 1);                        // the last layer holds the ground and its attributes
        o.writeByte(1);
        java.util.List<Object[]> regions = new java.util.ArrayList<>();
        // Wall boxes: a two-cell border on each side (640 = 40 columns x 16) and the inner block,
        // 384 = 24 columns wide and (rows - 16) x 16 high.
        regions.add(new Object[]{"t", 0, 0, 640, 32});
        regions.add(new Object[]{"t", 0, rows * 16 - 32, 640, 32});
        regions.add(new Object[]{"t", 0, 0, 32, rows * 16});
        regions.add(new Object[]{"t", 608, 0, 32, rows * 16});
        regions.add(new Object[]{"t", 128, 128, 384, rows * 16 - 256});
        for (int p : new int[]{2, 6, 32, 36})
            for (int q : new int[]{2, 6, 12, 18, 24, 30, 32, 36}) {
                // A 32x32 spawn box is kept where its top-left and bottom-right cells are
                // pavement; the second test swaps rows and columns for the top and bottom sides.
                if (cell[q][p] == WALK && cell[q + 1][p + 1] == WALK) regions.add(new Object[]{"a", p * 16, q * 16, 32, 32});
                // q from 7 to 31 skips 2, 6, 32 and 36, whose boxes the first test already adds,
                // so no box is added twice.
                if (q > 6 && q < 32 && cell[p][q] == WALK && cell[p + 1][q + 1] == WALK) regions.add(new Object[]{"a", q * 16, p * 16, 32, 32});
            }
        for (int k : new int[]{12, 20, 28}) {
            // One 16x16 "b" cell on each of the four roads, at cells 12, 20 and 28.
            regions.add(new Object[]{"b", 4 * 16, k * 16, 16, 16});
            regions.add(new Object[]{"b", 34 * 16, k * 16, 16, 16});
            regions.add(new Object[]{"b", k * 16, 4 * 16, 16, 16});
            regions.add(new Object[]{"b", k * 16, b * 16, 16, 16});
        }
        o.writeShort(regions.size());
        for (Object[] g : regions) {
            o.writeUTF((String) g[0]);
            for (int i = 1; i < 5; i++) o.writeShort((Integer) g[i]);
        }
        o.close();
    }

    static void layer(DataOutputStream o, int rows, int n, int[][] cell, int objects) throws IOException {
        o.writeShort(10); o.writeShort(rows); o.writeShort(n);
        // One short per cell, row by row; a null grid writes an empty layer of zeros.
        for (int r = 0; r < rows; r++) for (int c = 0; c < n; c++) o.writeShort(cell == null ? 0 : cell[r][c]);
        o.writeByte(0); o.writeShort(1); o.writeShort(0); o.writeShort(0);
        o.writeShort(objects);
        // Only the last layer gets objects: a single obj_tree at 40,40.
        if (objects > 0) { o.writeUTF("obj_tree"); o.writeShort(0); o.writeShort(40); o.writeShort(40); }
    }

    // ---- scripts (ScriptLoader): 22 task fields; talk lines "<chapter>0<level+1>:<face>" + text, then next/end markers ----
    static String[] task(int sx, int sy, int gx, int gy, String talk, int mx, int my) {
        // 0 text, 1-2 start, 3-4 goal, 5 mid talk, 6 car goal, 7-10 hit counts, 11-12 goal area, 13-15 type change,
        // 16 hits, 17 timer, 18 boss hp, 19-20 start marker, 21 marker frame
        return new String[]{"\u8d70\u5230\u76ee\u6a19\u9ede", "" + sx, "" + sy, "" + gx, "" + gy, talk, "-1", "0", "0", "0", "0",
                "-1", "-1", "-1", "-1", "-1", "0", "0", "0", "" + mx, "" + my, "N"};
    }

    static void tasks(int chapter, String[][] lines) throws IOException {
        DataOutputStream o = out("/TaskBalance_" + chapter);
        o.writeInt(lines.length + 1);
        for (String[] l : lines) for (String f : l) o.writeUTF(f);
        o.close();
    }

    static void talk(int chapter, int levels, boolean midTalk) throws IOException {
        DataOutputStream o = out("/Conversation_" + chapter);
        o.writeInt(0);
        for (int l = 0; l < levels; l++) {
            // Chapter 1, level index 0 gives "101"; level index 1 gives "102".
            String key = chapter + "0" + (l + 1);
            o.writeUTF(key + ":9"); o.writeUTF("\u53bb\u90a3\u88e1\u770b\u770b\u3002");      // chapter face: go and look there
            o.writeUTF(key + ":0"); o.writeUTF("\u597d\uff0c\u6211\u9019\u5c31\u53bb\u3002"); // hero: fine, on my way
            o.writeUTF(key + "next"); o.writeUTF("");
            // Only chapter 2 has the mid talk, matching its task's "Y" field.
            if (midTalk) {
                o.writeUTF(key + ":0"); o.writeUTF("\u6211\u5230\u4e86\u3002");                // hero: here I am
                o.writeUTF(key + "next"); o.writeUTF("");
            }
            // The closing "end" page follows only the last level; StoryTaskTest pages through it
            // to reach the chapter card.
            if (l == levels - 1) {
                o.writeUTF(key + ":9"); o.writeUTF("\u505a\u5f97\u597d\u3002");                // well done
                o.writeUTF(key + "end"); o.writeUTF("");
            }
        }
        o.close();
    }

    // ---- files ----
    static byte[] png(int w, int h, int argb) throws IOException {
        // A span of w puts every column in colour 0, so the image is one colour.
        return png(w, h, new int[]{argb}, w);
    }

    static byte[] png(int w, int h, int[] tileRgb) throws IOException {
        return png(w, h, tileRgb, 16);
    }

    // RGBA PNG; column x takes colour rgb[x / span] (a negative span: row y takes rgb[y / -span])
    static byte[] png(int w, int h, int[] rgb, int span) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Filter byte 0 (none) starts every row.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = rgb[span > 0 ? x / span : y / -span];
                // R, G, B, then A; write keeps the low 8 bits, and an ARGB value of 0 gives a
                // fully clear pixel.
                raw.write(c >> 16); raw.write(c >> 8); raw.write(c); raw.write(c >>> 24);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        d.write(raw.toByteArray()); d.close();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The standard 8-byte PNG signature.
        o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream i = new DataOutputStream(ihdr);
        // Bit depth 8, colour type 6 (RGBA), no interlace, matching the four bytes per pixel
        // above.
        i.writeInt(w); i.writeInt(h); i.write(new byte[]{8, 6, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG requires.
        crc.update(type.getBytes("US-ASCII")); crc.update(data);
        o.writeInt(data.length); o.writeBytes(type); o.write(data); o.writeInt((int) crc.getValue());
    }

    static void midi(String path) throws Exception {
        // A single note 60 lasting 24 ticks, one quarter note, written as a type 0 file.
        Sequence s = new Sequence(Sequence.PPQ, 24);
        Track t = s.createTrack();
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
        OutputStream o = out(path);
        MidiSystem.write(s, 0, o);
        o.close();
    }

    static DataOutputStream out(String path) throws IOException {
        File f = new File(RES + path);
        // Creates missing folders; paths start with "/" and are appended to RES.
        f.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(f));
    }

    static void file(String path, byte[] data) throws IOException {
        write(path, data, 0, data.length);
    }

    static void write(String path, byte[] data, int off, int len) throws IOException {
        OutputStream o = out(path);
        o.write(data, off, len);
        o.close();
    }
}
