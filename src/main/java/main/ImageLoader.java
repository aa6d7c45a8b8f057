/*
 * Loads an image resource and wraps it in a Sprite, either whole or cut into a grid of equal
 * frames. If loading fails it prints the path and the stack trace and returns null.
 */
package main;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageLoader {
    private Sprite sprite;
    private Image image;

    public final Sprite loadFramedSprite(String path, int cols, int rows) {
        try {
            this.sprite = null;
            this.image = Image.createImage(path);
            // Frame size is the image size divided by the grid, so a 100×60 image with cols 5 and
            // rows 1 gives five 20×60 frames; cols or rows of 0 throws, and because sprite was
            // reset above the call returns null.
            this.sprite = new Sprite(this.image, this.image.getWidth() / cols, this.image.getHeight() / rows);
            this.image = null;
        } catch (Exception e) {
            System.out.print(new StringBuffer().append("Make ").append(path).append(" Image Error MSG=").toString());
            e.printStackTrace();
        }
        return this.sprite;
    }

    public final Sprite loadSprite(String path) {
        try {
            this.sprite = null;
            this.image = Image.createImage(path);
            this.sprite = new Sprite(this.image);
            this.image = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Make ").append(path).append(" Image Error MSG=").toString());
            e.printStackTrace();
        }
        return this.sprite;
    }
}
