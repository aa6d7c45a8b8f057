/*
 * Shows a direction hint sprite on the map. setDirection first plays sequence 0 forward as an
 * appearing animation, then picks a sequence-1 frame per direction; stop plays that back in
 * reverse and hides the cursor once frame 0 is reached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 在地圖上呈現遊標，提示移動方向。 */
public final class Cursor
{
	private boolean visible;
	/** 指向遊標的精靈 */
	private AnimatedSprite sprite = AnimatedSprite.load("sys0",
			"/newsprite/");

	/**
	 * @param x 遊標初始位置
	 * @param y 遊標初始位置
	 */
	public Cursor(int x, int y)
	{
		// Puts the sprite's right edge at x, two pixels below y.
		sprite.setPosition(x - sprite.getWidth(), y + 2);
	}

	/** 繪製遊標 */
	public final void paint(Graphics g)
	{
		if (visible)
			sprite.paint(g);
	}

	/**
	 * 決定遊標移動方向。
	 * 
	 * @param dir 遊標即將移動的方向
	 */
	public final void setDirection(int dir)
	{
		visible = true;
		if (sprite.sequenceId == 0)
		{
			if (sprite.frameIndex < sprite.sequence.length - 1)
				sprite.nextFrame();
			else
			{
				sprite.setSequence(1);
				sprite.frameIndex = 3;
			}
		}
		else if (sprite.sequenceId == 1)
			switch (dir)
			{
			case 0:
				sprite.frameIndex = 3;
				break;
			case 1:
				sprite.frameIndex = 2;
				break;
			case 2:
				sprite.frameIndex = 1;
				break;
			// Direction -1 uses frame 4; unlisted directions keep the current frame.
			case -1:
				sprite.frameIndex = 4;
				break;
			case 3:
				sprite.frameIndex = 0;
				break;
			}
	}

	/**
	 * 當玩家放開控制鍵時，隱藏游標
	 * 
	 */
	public final void stop()
	{
		if (sprite.sequenceId == 1)
		{
			sprite.setSequence(0);
			sprite.frameIndex = sprite.sequence.length - 1;
		}
		else if (sprite.frameIndex > 0)
			sprite.prevFrame();
		else
			visible = false;
	}
}
