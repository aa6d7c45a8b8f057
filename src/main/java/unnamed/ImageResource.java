package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Image plus its frame rectangles and an optional cell mask, rebuilt from a stored header, a PNG
 * body resource and a fixed end chunk.
 */
public class ImageResource
{
	// IEND chunk that closes the PNG stream
	private static byte[] pngTrailer =
	{
			0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44,
			(byte) 0xAE, 0x42, 0x60, (byte) 0x82
	};

	private short[] frameRects;
	public byte cellWidth;
	public byte cellHeight;
	public byte[] cellMask;

	private Image image;
	private byte flag;

	private ImageResource(DataInputStream reader, String dir)
	{
		// read the data
		readData(reader, dir);
	}

	private void readData(DataInputStream reader, String dir)
	{
		try
		{
			// read the PNG header
			byte[] pngHeader = new byte[12];
			// The 12 header bytes are put before the PNG body; a short read leaves the rest zero.
			reader.read(pngHeader);

			// read the file name
			String fileName = dir + "images/" + reader.readUTF();

			// read the frames
			int frameCount = reader.readShort() << 2;
			if (frameCount > 0)
			{
				frameRects = new short[frameCount];
				for (int i = 0; i < frameRects.length; i++)
				{
					frameRects[i] = reader.readShort();
				}
			}

			// read whether the image is compressed
			int decompressedSize = 0;
			byte[] compressedData = null;
			// Compressed images keep their pixel data here and are built by PngImage from the
			// assembled bytes.
			if (reader.readBoolean())
			{
				// read the image size
				decompressedSize = reader.readInt();

				// read the compressed data
				compressedData = new byte[reader.readInt()];
				for (int i = 0; i < compressedData.length; i++)
				{
					compressedData[i] = reader.readByte();
				}
			}

			// read the data
			try
			{
				ByteArrayOutputStream writer = new ByteArrayOutputStream();
				writer.write(pngHeader);

				// open the PNG file
				InputStream in = StoryScreen.openResource(fileName.getClass(), fileName);

				// read the PNG file
				for (int i = in.read(); i != -1; i = in.read())
				{
					writer.write(i);
				}
				in.close();

				// write the PNG trailer
				writer.write(pngTrailer);

				// create the image
				if (compressedData == null)
				{
					byte[] imageData = writer.toByteArray();
					image = Image.createImage(imageData, 0, imageData.length);
				}
				else
				{
					// create the PNG image
					PngImage png = new PngImage();
					png.load(writer.toByteArray(), decompressedSize,
							compressedData);
					image = png.toImage();
				}

				// close the writer
				writer.close();
			}
			catch (IOException e)
			{
				// A failed read is logged; image stays null and the rest of the record, which
				// describes that image, is left unread.
				System.out.println(fileName + " 圖片找不到");
				return;
			}

			// read cell size
			cellWidth = reader.readByte();
			cellHeight = reader.readByte();

			// Zero cell sizes become 1 so the divisions below cannot fail.
			if (cellWidth == 0)
			{
				cellWidth = 1;
			}
			if (cellHeight == 0)
			{
				cellHeight = 1;
			}

			// read the cell mask
			int cellsX = image.getWidth();
			if (reader.readBoolean())
			{
				// calculate the layout
				cellsX = image.getWidth() / cellWidth;
				int cellsY = image.getHeight() / cellHeight;

				// read the cell mask
				cellMask = new byte[cellsX * cellsY];
				for (int i = 0; i < cellsY; i++)
				{
					for (int j = 0; j < cellsX; j++)
					{
						cellMask[i * cellsX + j] = reader.readByte();
					}
				}
			}

			// read the flag
			flag = reader.readByte();

			// mirror image if necessary
			if (flag == 4)
			{
				image = Image.createImage(image, 0, 0, image.getWidth(),
						image.getHeight(), 2);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public final Image getImage()
	{
		return image;
	}

	private static Class ownerClass;

	/**
	 * Resource name is the directory plus the decimal record id; returns null when it is absent.
	 */
	public static ImageResource load(int record, String dir)
	{
		// open the resource
		InputStream in = (ownerClass == null ? ownerClass = loadClass("unnamed.ImageResource")
				: ownerClass).getResourceAsStream(dir + record);

		if (in != null)
		{
			// create the data reader
			DataInputStream reader = new DataInputStream(in);

			// read record
			ImageResource rec = new ImageResource(reader, dir);

			// close the input stream
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// return the record
			return rec;
		}
		else
		{
			System.out.println("imagecontent error " + dir + record);
			return null;
		}
	}

	public final int getFrameX(int i)
	{
		return frameRects[i << 2];
	}

	public final int getFrameY(int i)
	{
		return frameRects[(i << 2) + 1];
	}

	public final int getFrameWidth(int i)
	{
		return frameRects[(i << 2) + 2];
	}

	public final int getFrameHeight(int i)
	{
		return frameRects[(i << 2) + 3];
	}

	private static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
