package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Effects layer: short effect animations (sparks, explosions, smoke, heal) queued at map
 * positions. Each queued effect is its own copy of effectSprites[t], stepped one frame per draw
 * and dropped at the end of its sequence. The ground queue is drawn under the actors, the overlay
 * queue over them.
 */
public final class AnimationQueues {

	private AnimatedSprite[] effectSprites;
	private Vector ground = new Vector();
	private Vector overlay = new Vector();
	// Frames left for each ground effect; above 0 loops its sequence for that many frames.
	private Vector groundFrames = new Vector();

	public AnimationQueues(AnimatedSprite[] effectSprites) {
		this.effectSprites = effectSprites;
	}

	private AnimatedSprite make(int t, int x, int y, int seq) {
		// A new sprite for each effect, so effects of one kind keep their own frame and place. t
		// must index effectSprites.
		AnimatedSprite sprite = new AnimatedSprite(this.effectSprites[t]);
		sprite.setSequence(seq);
		sprite.setPosition(x, y);
		return sprite;
	}

	// Hit spark or hit text: sequence seq of effect t played once over the actors.
	public final void play(int t, int x, int y, int seq) {
		this.overlay.addElement(make(t, x, y, seq));
	}

	public final void play(int t, int x, int y) {
		play(t, x, y, 0);
	}

	// One-shot animation over the actors (explosion, smoke on a damaged car).
	public final void addAnimated(int t, int x, int y) {
		play(t, x, y, 0);
	}

	// Effect on a unit (heal), played once over the actors.
	public final void addEffect(int t, int x, int y) {
		play(t, x, y, 0);
	}

	// Ground effect under the actors (wreck fire): loops for n frames, or plays once when n is 0.
	public final void addTimed(int t, int x, int y, int n) {
		this.ground.addElement(make(t, x, y, 0));
		this.groundFrames.addElement(new Integer(n));
	}

	public final void draw(int ox, int oy, Graphics g) {
		paintQueue(this.ground, this.groundFrames, ox, oy, g);
	}

	public final void drawOverlay(int ox, int oy, Graphics g) {
		paintQueue(this.overlay, null, ox, oy, g);
	}

	// Paints each effect at its map position plus the camera offset, then steps it.
	private void paintQueue(Vector queue, Vector frames, int ox, int oy, Graphics g) {
		for (int i = 0; i < queue.size(); i++) {
			AnimatedSprite sprite = (AnimatedSprite) queue.elementAt(i);
			sprite.paintAt(g, ox, oy);
			boolean ended = sprite.nextFrame();
			// The overlay has no counts, so its effects end with their sequence.
			int left = frames == null ? 0 : ((Integer) frames.elementAt(i)).intValue();
			if (left > 0) {
				frames.setElementAt(new Integer(--left), i);
				// A counted effect ends on its count, not its sequence: n = 3 is painted on three
				// draws, then dropped.
				ended = left == 0;
			}
			if (ended) {
				queue.removeElementAt(i);
				if (frames != null) {
					// groundFrames stays index-aligned with ground, one count per effect.
					frames.removeElementAt(i);
				}
				// Step back so the effect that shifted into slot i is not skipped.
				i--;
			}
		}
	}
}
