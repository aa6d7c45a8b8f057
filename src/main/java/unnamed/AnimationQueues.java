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

	public AnimationQueues(AnimatedSprite[] effectSprites) {
		this.effectSprites = effectSprites;
	}

	private Effect make(int t, int x, int y, int seq) {
		Effect e = new Effect();
		e.sprite = new AnimatedSprite(this.effectSprites[t]);
		e.sprite.setSequence(seq);
		e.sprite.setPosition(x, y);
		return e;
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
		Effect e = make(t, x, y, 0);
		e.frames = n;
		this.ground.addElement(e);
	}

	public final void draw(int ox, int oy, Graphics g) {
		paintQueue(this.ground, ox, oy, g);
	}

	public final void drawOverlay(int ox, int oy, Graphics g) {
		paintQueue(this.overlay, ox, oy, g);
	}

	// Paints each effect at its map position plus the camera offset, then steps it.
	private void paintQueue(Vector queue, int ox, int oy, Graphics g) {
		for (int i = 0; i < queue.size(); i++) {
			Effect e = (Effect) queue.elementAt(i);
			e.sprite.paintAt(g, ox, oy);
			boolean ended = e.sprite.nextFrame();
			if (e.frames > 0) {
				ended = --e.frames == 0;
			}
			if (ended) {
				queue.removeElementAt(i);
				i--;
			}
		}
	}
}

/**
 * A queued effect; frames above 0 loops the sequence for that many frames. Top level, since
 * MicroEmulator's ASM 3.1 rewrite breaks nested classes (NestMembers: ClassFormatError).
 */
final class Effect {
	AnimatedSprite sprite;
	int frames;
}
