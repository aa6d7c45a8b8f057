package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Counter sprite that plays in and out, and in its in-game sequence shows cooldown and default
 * cooldown as two-digit numbers.
 */
public final class ScoreDisplay
{

	private AnimatedSprite counter;
	private Sprite digits;
	private boolean countingUp;

	public ScoreDisplay(int x, int y)
	{
		// load the counter
		counter = AnimatedSprite.load("sys1", "/newsprite/");

		// set position
		counter.setPosition(x - counter.getWidth(), y + 1);

		// try and load digits
		try
		{
			digits = new Sprite(Image.createImage("/sys/num0.png"), 6, 9);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void paint(Graphics g, Actor weapon)
	{
		// check if we want to count up or down
		if (weapon.getType() == 8)
		{
			countingUp = false;
		}
		else
		{
			countingUp = true;
		}

		// update the counter
		if (countingUp)
		{
			// switch to the in-game sequence
			if (counter.sequenceId != 1)
			{
				// The first sequence plays to its end before the in-game sequence takes over, with
				// the unit's type as its frame index.
				if (counter.frameIndex < counter.sequence.length - 1)
				{
					counter.nextFrame();
				}
				else
				{
					counter.setSequence(1);
					counter.frameIndex = weapon.getType();
				}
			}
			else
			{
				counter.frameIndex = weapon.getType();
			}
		}
		else
		{
			if (counter.sequenceId != 0)
			{
				// set the out-game sequence
				counter.setSequence(0);
				// Playing out starts on the last step of sequence 0 and steps back to 0, where
				// painting stops.
				counter.frameIndex = counter.sequence.length - 1;
			}
			else
			{
				if (counter.frameIndex > 0)
				{
					counter.prevFrame();
				}
			}
		}

		// paint the counter
		if (!countingUp && counter.frameIndex == 0)
		{
			return;
		}
		counter.paint(g);

		// paint the numbers if needed
		if (counter.sequenceId == 1)
		{
			// paint the cooldown
			if (weapon.getCooldown() >= 10)
			{
				digits.setPosition(counter.x + 3, counter.y
						+ counter.getHeight());
				digits.setFrame(weapon.getCooldown() / 10);
				digits.paint(g);
			}

			digits.setPosition(counter.x + digits.getWidth() + 3, counter.y
					+ counter.getHeight());
			digits.setFrame(weapon.getCooldown() % 10);
			digits.paint(g);

			// paint the separator
			digits.setPosition(counter.x + (digits.getWidth() << 1) + 5,
					counter.y + counter.getHeight());
			// Cell 10 is the separator between the two numbers.
			digits.setFrame(10);
			digits.paint(g);

			// paint the default cooldown
			if (weapon.defaultCooldown() >= 10)
			{
				digits.setPosition(counter.x + digits.getWidth() * 3 + 7,
						counter.y + counter.getHeight());
				digits.setFrame(weapon.defaultCooldown() / 10);
				digits.paint(g);
			}

			digits.setPosition(counter.x + (digits.getWidth() << 2) + 7,
					counter.y + counter.getHeight());
			digits.setFrame(weapon.defaultCooldown() % 10);
			digits.paint(g);
		}
	}

}
