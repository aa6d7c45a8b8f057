/*
 * Reads one map object as a type byte followed by x, y, width and height shorts, and provides a
 * rectangle overlap test.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapObject {
	public byte type;
	public short x;
	public short y;
	public short width;
	public short height;

	public MapObject(DataInputStream stream) {
		try {
			this.type = stream.readByte();
			this.x = stream.readShort();
			this.y = stream.readShort();
			this.width = stream.readShort();
			this.height = stream.readShort();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Touching edges count as overlap, so (0,0,10,10) and (10,0,5,5) overlap.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2,
	                                   int w2, int h2) {
		return x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1;
	}
}
