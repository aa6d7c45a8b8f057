package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite read from a binary record: size, image list, tileRefs, frames, a clip flag and named
 * sequences of frame numbers with per-step x/y offsets.
 */
public class AnimatedSprite
{
	public short width = 100;
	public short height = 100;
	public ImageResource[] images;
	private SpriteFrame[] frames;
	public RecordHeader[] tileRefs;
	private boolean clipToSize;
	private short[][] sequenceFrames;
	private short[][] sequenceXs;
	private short[][] sequenceYs;
	public int x;
	public int y;
	public int frameIndex;
	public short[] sequence;
	private short[] offsetX;
	private short[] offsetY;
	private boolean offsetsEnabled = true;
	private boolean useBuffer = true;
	private Image buffer;
	private Graphics bufferGraphics;
	private int[] pixels;
	private int fillColor = 0xFFFFFFFF;
	private int spare = 0;
	public byte sequenceId;
	private int advanceTicks = 0;
	private int rewindTicks;

	// constructor from read data
	private AnimatedSprite(DataInputStream reader, String dir)
	{
		// read the data
		readData(reader, dir);

		// set the initial sequence
		if (sequenceFrames != null)
		{
			setSequence(0);
			// A first sequence stored with zero steps stays null; then every frame plays in file
			// order with no offsets.
			if (sequence == null)
			{
				sequence = new short[frames.length];
				for (int i = 0; i < sequence.length; i++)
				{
					sequence[i] = (short) i;
				}

				// remove the offsets
				offsetX = null;
				offsetY = null;
			}
		}
		else
		{
			// Without stored sequences every frame plays once in file order, and the null offsets
			// make paintAt skip the offset step.
			sequence = new short[frames.length];
			for (int i = 0; i < sequence.length; i++)
			{
				sequence[i] = (short) i;
			}

			// remove the offsets
			offsetX = null;
			offsetY = null;
		}
	}

	// copy constructor
	public AnimatedSprite(AnimatedSprite source)
	{
		width = source.width;
		height = source.height;
		// Arrays are shared with the source, not copied, so a change to one sprite's frames or
		// sequences shows in every copy; the position and tick counters start fresh.
		images = source.images;
		frames = source.frames;
		tileRefs = source.tileRefs;
		clipToSize = source.clipToSize;
		sequenceFrames = source.sequenceFrames;
		sequenceXs = source.sequenceXs;
		sequenceYs = source.sequenceYs;
		sequence = source.sequence;
		frameIndex = source.frameIndex;
		offsetX = source.offsetX;
		offsetY = source.offsetY;
	}

	private void readData(DataInputStream reader, String dir)
	{
		try
		{
			// read the width and height
			width = reader.readShort();
			height = reader.readShort();

			// read the images
			images = new ImageResource[reader.readByte()];
			for (int i = 0; i < images.length; i++)
			{
				// Each image is its own resource, named by the int id under the imagecontent
				// folder of the same directory.
				images[i] = ImageResource.load(reader.readInt(), dir
						+ "imagecontent/");
			}

			// read tileRefs
			tileRefs = new RecordHeader[reader.readShort()];
			for (int i = 0; i < tileRefs.length; i++)
			{
				tileRefs[i] = new RecordHeader(reader);
			}

			// read the frames
			frames = new SpriteFrame[reader.readShort()];
			for (int i = 0; i < frames.length; i++)
			{
				frames[i] = new SpriteFrame(reader);
			}

			// read whether or not graphics are clipped to the sprite's size
			clipToSize = reader.readBoolean();

			// read the sequence count
			int sequenceCount = reader.readByte();
			// A count of zero or less leaves the sequence arrays null, which the constructor
			// treats as "play every frame in order".
			if (sequenceCount > 0)
			{
				// create the sequence arrays
				sequenceFrames = new short[sequenceCount][];
				sequenceXs = new short[sequenceCount][];
				sequenceYs = new short[sequenceCount][];

				for (int i = 0; i < sequenceCount; i++)
				{
					reader.readUTF(); // ignore sequence name

					// read frame count
					int count = reader.readShort();

					// A zero count leaves that slot null; choosing it later makes sequence null
					// and the frame methods throw.
					if (count > 0)
					{
						// create the sequence array
						short[] seqFrame = new short[count];
						short[] seqX = new short[seqFrame.length];
						short[] seqY = new short[seqFrame.length];

						// read the sequence
						for (int j = 0; j < seqFrame.length; j++)
						{
							seqFrame[j] = reader.readShort();
							seqX[j] = reader.readShort();
							seqY[j] = reader.readShort();
						}

						sequenceFrames[i] = seqFrame;
						sequenceXs[i] = seqX;
						sequenceYs[i] = seqY;
					}
				}
			}
		}
		catch (IOException e)
		{
			// A short or broken stream is only logged, so fields not yet read keep their defaults
			// or null.
			e.printStackTrace();
		}
	}

	public final void setSequence(int sequenceNumber)
	{
		sequenceId = (byte) sequenceNumber;
		if (sequenceFrames != null)
		{
			// Sequence number must lie within the stored count or this throws; the tick counters
			// are not reset here.
			sequence = sequenceFrames[sequenceNumber];
			offsetX = sequenceXs[sequenceNumber];
			offsetY = sequenceYs[sequenceNumber];
			frameIndex = 0;
		}
	}

	public final boolean nextFrame()
	{
		// advance the frame index and loop around if needed
		int next = frameIndex + 1;
		// Wraps to 0 and reports true once the last step has been passed, e.g. length 4, index 3
		// gives index 0 and true.
		frameIndex = next % sequence.length;
		if (next >= sequence.length)
		{
			return true; // finished sequence
		}
		return false; // 还沒完播放
	}

	public final boolean advance(long elapsedTime)
	{
		advanceTicks += elapsedTime;
		// duration is the step's length in ticks, so it must be above zero or the
		// modulo divides by zero. Leftover ticks carry into the next step, e.g. 130 against 100
		// leaves 30.
		if (advanceTicks >= getCurrentFrame().duration)
		{
			advanceTicks = advanceTicks % getCurrentFrame().duration;
			return nextFrame();
		}
		else
		{
			return false; // 還沒完播放;
		}
	}

	public final boolean prevFrame()
	{
		// step the frame index back and loop around if needed
		int prev = frameIndex - 1;
		// Adding the length keeps the result non-negative, e.g. index 0 of 4 goes to 3 and reports
		// true.
		frameIndex = (prev + sequence.length) % sequence.length;
		if (prev < 0)
		{
			return true; // 完播放
		}
		return false; // 還沒完播放
	}

	public final boolean rewind(long elapsedTime)
	{
		rewindTicks += elapsedTime;
		if (rewindTicks >= getCurrentFrame().duration)
		{
			rewindTicks = rewindTicks % getCurrentFrame().duration;
			return prevFrame();
		}
		else
		{
			return false; // 還沒完播放;
		}
	}

	public final SpriteFrame getCurrentFrame()
	{
		try
		{
			// A bad index is logged and gives null, and callers that use the frame directly then
			// throw.
			return frames[sequence[frameIndex]];
		}
		catch (Exception e)
		{
			System.out.println(frames.length + " " + sequence.length + " "
					+ frameIndex);
			return null;
		}
	}

	public final void setPosition(int X, int Y)
	{
		this.x = X;
		this.y = Y;
	}

	public final void paintAt(Graphics g, int offsetX, int offsetY)
	{
		if (offsetsEnabled)
		{
			try
			{
				if (this.offsetX != null)
				{
					// Offsets follow the step index, not the frame number, so they stay in step
					// with the current sequence.
					offsetX += this.offsetX[frameIndex];
					offsetY += this.offsetY[frameIndex];
				}
			}
			catch (Exception e)
			{
				System.out.println(this.offsetX.length + " " + frameIndex);
				e.printStackTrace();
			}

			// The clip is saved so it can be put back after a clipToSize or buffered draw.
			int cRect[] =
			{ g.getClipX(), g.getClipY(), g.getClipWidth(),
					g.getClipHeight(), };

			// clip the clipping rectangle to the sprite if needed
			if (clipToSize)
			{
				g.setClip(x, y, width, height);
			}

			// get the current frame
			SpriteFrame f = getCurrentFrame();

			// Silhouette frames go through an offscreen buffer, made once at sprite size and cleared
			// to the default black each time.
			if (useBuffer && f.silhouette)
			{
				if (buffer == null)
				{
					buffer = Image.createImage(width, height);
					bufferGraphics = buffer.getGraphics();
					pixels = new int[width * height];
				}
				// clear the buffer
				bufferGraphics.fillRect(0, 0, buffer.getWidth(),
						buffer.getHeight());
			}

			// paint the frame
			if (useBuffer && f.silhouette)
			{
				// Drawn at buffer coordinates; the sprite position is applied when the buffer is
				// copied out.
				f.draw(bufferGraphics, this, offsetX, offsetY, 0, true);
			}
			else
			{
				f.draw(g, this, x + offsetX, y + offsetY, 0, false);
			}

			if (useBuffer && f.silhouette)
			{
				buffer.getRGB(pixels, 0, width, 0, 0, width, height);
				for (int i = 0; i < pixels.length; i++)
				{
					// black background becomes transparent, every other pixel takes the single fill colour
					int pixel = pixels[i];
					// Only opaque black counts as background; any other pixel, even a partly drawn
					// edge, becomes the single fill colour.
					if (pixel == 0xFF000000)
					{
						pixels[i] = 0;
					}
					else
					{
						pixels[i] = fillColor;
					}
				}

				// The buffer is copied to x, y without the per-step offsets, which were applied
				// inside the buffer.
				g.drawRGB(pixels, 0, buffer.getWidth(), x, y,
						buffer.getWidth(), buffer.getHeight(), true);
			}

			// restore the clipping rectangle
			g.setClip(cRect[0], cRect[1], cRect[2], cRect[3]);
		}
	}

	public final void paint(Graphics g)
	{
		paintAt(g, 0, 0);
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	private static Class ownerClass;

	/**
	 * Returns null and logs when the resource is missing; callers must check before using it.
	 */
	public static AnimatedSprite load(String fileName, String dir)
	{
		// open the resource
		InputStream in = (ownerClass == null ? ownerClass = loadClass("unnamed.AnimatedSprite")
				: ownerClass).getResourceAsStream(dir + fileName);

		if (in != null)
		{
			// create the data reader
			DataInputStream reader = new DataInputStream(in);

			// read record
			AnimatedSprite record = new AnimatedSprite(reader, dir);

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
			return record;
		}
		else
		{
			System.out.println("newsprite error " + fileName);
			return null;
		}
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
