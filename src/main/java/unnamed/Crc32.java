/*
 * Computes the standard reflected CRC-32 of buf[offset, offset+length), building the 256-entry
 * lookup table on the first call and reusing it afterwards.
 */
package unnamed;

/**
 * A Crc32 calculator 
 */

final class Crc32
{

	private static int[] crcTable;

	/** 計算Crc code. */
	static int crc32(byte[] buf, int offset, int length)
	{
		if (crcTable == null) // Generating CRC table
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
					if ((c & 1) == 1)
						c = 0xedb88320 ^ (c >>> 1);
					else
						c = c >>> 1;
				crcTable[n] = c;
			}
		}

		// The register starts at all ones and is inverted on return.
		int result = 0xffffffff;
		for (int n = offset; n < length + offset; n++)
			result = crcTable[(result ^ buf[n]) & 0xff] ^ (result >>> 8);
		return ~result;

	}
}
