/*
 * Draws a radar panel in the top-right corner with a dot for the target, plus an edge-of-screen
 * arrow pointing toward the target when it is off-screen. setTarget stores the point that
 * paintRadar reads each frame, and paintRadar calls turnTo to aim and animate the arrow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import main.MainCanvas;

public final class Minimap
{

	private Sprite sprite;
	private AnimatedSprite indicator;
	private MainCanvas canvas;
	private PlayerUnit player;
	private MapCamera camera;
	private Graphics graphics;
	private int targetX, targetY;

	public Minimap(MainCanvas canvas, PlayerUnit player, MapCamera camera)
	{
		try
		{
			this.player = player;
			sprite = new Sprite(Image.createImage("/sys/ingame2.png"));
			sprite.setPosition(canvas.getWidth() - sprite.getWidth(), 0);
			this.canvas = canvas;
			graphics = canvas.graphics;
			this.camera = camera;

			// load indicator
			indicator = AnimatedSprite.load("sys4", "/newsprite/");
			indicator.setPosition(canvas.getWidth() / 2, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final int getBottom()
	{
		return sprite.getY() + sprite.getHeight();
	}

	public final void setTarget(int destX, int destY)
	{
		targetX = destX;
		targetY = destY;
	}

	public final void paintRadar()
	{
		sprite.paint(graphics);

		int destX = targetX;
		int destY = targetY;

		// Radar scale is 24 world units per pixel, so only targets within 600 units (25 pixels)
		// get a dot.
		if (Math.sqrt((player.getX() - destX) * (player.getX() - destX) + (player.getY() - destY) * (player.getY() - destY))/24.0 <= 25.0)
		{
			// set the pixel color
			graphics.setColor(215,255,205);
			// Dot offset is the target's distance from the player divided by 24; e.g. 240 right
			// and 120 down lands at sprite x+38, y+29.
			graphics.fillRect(sprite.getX() + 24 + 4 + (destX - player.getX()) / 24 - 1,sprite.getY() + 24  + (destY - player.getY()) / 24 - 1,3, 3);
			// set the pixel color
			graphics.setColor(52, 123, 0);
			graphics.fillRect(sprite.getX() + 24 + 4 + (targetX - player.getX()) / 24, sprite.getY() + 24 + (targetY - player.getY()) / 24, 1, 1);
		}

		// paint the indicator
		int indicatorDx = destX - Math.abs(camera.getCameraX())
				- canvas.getWidth() / 2;
		int indicatorDy = destY - Math.abs(camera.getCameraY())
				- canvas.getHeight() / 2;

		// The arrow follows the larger axis; e.g. dx 200 and dy -50 point right.
		if (Math.abs(indicatorDx) > 120 || Math.abs(indicatorDy) > 160)
		{
			if (Math.abs(indicatorDx) > Math.abs(indicatorDy))
			{
				if (indicatorDx > 0)
				{
					turnTo(0);
				}
				else
				{
					turnTo(2);
				}
			}
			else
			{
				if (indicatorDy > 0)
				{
					turnTo(1);
				}
				else
				{
					turnTo(3);
				}
			}

			indicator.paint(graphics);
		}
	}

	// 0 = right, 1 = down, 2 = left, 3 = up
	private void turnTo(int direction)
	{
		// Called on every off-screen frame, so the arrow keeps animating at 50 ticks per paint.
		indicator.advance(50);

		switch (direction)
		{
		case 0:
			// The sequence changes only on a turn, because setSequence rewinds the animation to
			// frame 0 and the arrow moves to that screen edge's midpoint.
			if (indicator.sequenceId != 3)
			{
				indicator.setSequence(3);
				indicator.setPosition(canvas.getWidth(),
						canvas.getHeight() / 2);
			}
			break;
		case 1:
			if (indicator.sequenceId != 1)
			{
				indicator.setSequence(1);
				indicator.setPosition(canvas.getWidth() / 2,
						canvas.getHeight());
			}
			break;
		case 2:
			if (indicator.sequenceId != 2)
			{
				indicator.setSequence(2);
				indicator.setPosition(0, canvas.getHeight() / 2);
			}
			break;
		case 3:
			if (indicator.sequenceId != 0)
			{
				indicator.setSequence(0);
				indicator.setPosition(canvas.getWidth() / 2, 0);
			}
			break;
		}
	}

	public final void paintSprite()
	{
		sprite.paint(graphics);
	}
}
