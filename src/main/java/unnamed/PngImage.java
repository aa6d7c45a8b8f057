package unnamed;

import javax.microedition.lcdui.Image;

/**
 * PNG whose pixel data is stored apart from its file: the stored IDAT data is put back as a chunk
 * in front of the IEND trailer of the assembled PNG bytes.
 */
public class PngImage
{
	// length of the IEND chunk that closes the PNG stream
	private static final int TRAILER_LENGTH = 12;

	private byte[] data;

	/**
	 * png is the assembled PNG up to and including its IEND trailer, idat the stored (compressed)
	 * pixel data. size is the unpacked size of that data, which the chunk does not need.
	 */
	public final void load(byte[] png, int size, byte[] idat)
	{
		// png must hold at least the 12-byte trailer, or split is negative and the copy fails.
		int split = png.length - TRAILER_LENGTH;
		// The extra 12 bytes are the new chunk's length, type and CRC fields, 4 bytes each.
		data = new byte[png.length + idat.length + 12];

		// everything before the trailer
		System.arraycopy(png, 0, data, 0, split);

		// chunk length
		int pos = split;
		data[pos++] = (byte) (idat.length >>> 24);
		data[pos++] = (byte) (idat.length >>> 16);
		data[pos++] = (byte) (idat.length >>> 8);
		data[pos++] = (byte) idat.length;

		// chunk type
		data[pos++] = 0x49; // I
		data[pos++] = 0x44; // D
		data[pos++] = 0x41; // A
		data[pos++] = 0x54; // T

		// chunk data
		System.arraycopy(idat, 0, data, pos, idat.length);
		pos += idat.length;

		// CRC over the chunk type and data
		int crc = Crc32.crc32(data, split + 4, idat.length + 4);
		// The CRC starts at split + 4, past the length field, and spans idat.length + 4 bytes: the
		// type and the data. It is written big-endian, like the length.
		data[pos++] = (byte) (crc >>> 24);
		data[pos++] = (byte) (crc >>> 16);
		data[pos++] = (byte) (crc >>> 8);
		data[pos++] = (byte) crc;

		// the trailer
		System.arraycopy(png, split, data, pos, TRAILER_LENGTH);
	}

	public final Image toImage()
	{
		return Image.createImage(data, 0, data.length);
	}
}
