/*
 * Paints a progress display from a three-frame sprite: frame 0 in full, frame 1 clipped to the
 * share progress/total, frame 2 clipped to percentage. It then resets the clip to the whole
 * canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class Camera2 {

    private AnimatedSprite hudSprite = AnimatedSprite.load("sys9", "/newsprite/");
    private MainCanvas owner;

    public Camera2( MainCanvas owner ) {
        this.owner = owner;
    }

    public final void paintProgress( Graphics graphics, int progress, int total, int percentage ) {
        this.hudSprite.frameIndex = 0;
        this.hudSprite.paint(graphics);
        // Bar width 67 * progress / total: progress 3 of 6 gives 33 pixels, and a total of 0
        // throws ArithmeticException.
        graphics.setClip(this.hudSprite.x + 15, this.hudSprite.y + 3, 67 * progress / total, 17);
        this.hudSprite.frameIndex = 1;
        this.hudSprite.paint(graphics);
        graphics.setClip(this.hudSprite.x + 39, this.hudSprite.y + 23, 40 * percentage / 100, 4);
        this.hudSprite.frameIndex = 2;
        this.hudSprite.paint(graphics);
        graphics.setClip(0, 0, owner.getWidth(), owner.getHeight());
    }
}
