/*
 * Draws an on-screen hit counter during story steps 3 and 6. It shows a panel sprite with the
 * target in small digits and the current count in large digits, plus a centred animation that
 * plays once for each new hit. In step 6, render picks the target from StoryScreen.fields and
 * hands it to drawPrimaryCounter, which animates, or drawSecondaryCounter, which does not; step 3
 * runs the animated layout inline on StoryScreen.hitCount. Sprites, progress and tick counters
 * persist across calls, so render must run once per frame, and step 0 must occur between scenes to
 * drop loaded images and animated progress.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CounterOverlay {
    /**
     * Animation and digit sprites load lazily and are cleared when step 0 is seen, so the
     * next counter scene loads its own images.
     */
    private AnimatedSprite animation;
    /**
     * Index 0 holds the 12x19 digit strip used for the current count, and index 1 holds the 7x11
     * strip used for the target. If createImage throws, the exception is printed and the entries
     * not yet filled stay null.
     */
    private Sprite[] digitSprites;
    /**
     * Frame of the centred hit animation. It starts at 1 because frame 0 of the same sprite is the
     * counter panel, and it goes back to 1 after the last frame.
     */
    private byte displayValue1 = 1;
    /**
     * Number of hits whose animation has finished. While it differs from the current count, one
     * more animation plays. It is cleared only at step 0.
     */
    private byte frameIndex = 0;
    /**
     * advanceTick reports true once every frameDelay + 1 calls. With the value 1, each animation
     * frame stays on screen for two render calls.
     */
    private byte frameDelay = 1;
    private byte frameCounter = 0;

    /**
     * Called once per frame. step 3 shows the StoryScreen.hitCount progress against fields[6];
     * step 6 picks the first nonzero of fields 7, 8, 16, 9, 10 and shows player.hitCount
     * against it; step 0 resets state. Every fields entry read here must parse as an
     * integer, or parseInt throws.
     */
    public final void render(Graphics graphics, PlayerUnit player, StoryScreen screen) {
        // Only one image set is held at a time. Whichever branch loads first keeps its sys6 or
        // sys7 panel and digit strips until step 0 clears them.
        if (screen.step == 3 && Integer.parseInt(screen.fields[6]) > 0) {
            if (this.animation == null) {
                this.animation = AnimatedSprite.load("sys7", "/newsprite/");
            }

            if (this.digitSprites == null) {
                this.digitSprites = new Sprite[2];

                try {
                    this.digitSprites[0] = new Sprite(Image.createImage("/sys/num3.png"), 12, 19);
                    this.digitSprites[1] = new Sprite(Image.createImage("/sys/num4.png"), 7, 11);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            this.animation.frameIndex = 0;
            // The panel is placed at the screen's width and height coordinates, and both digit
            // groups are drawn at fixed offsets back from that point.
            this.animation.setPosition(main.MainCanvas.screenWidth, main.MainCanvas.screenHeight);
            this.animation.paint(graphics);
            // Dividing by 10 separates one-digit values from two-digit ones. For example, 7 draws
            // frame 7 alone, while 12 draws frame 1 and then frame 2 one digit width to the right.
            if (Integer.parseInt(screen.fields[6]) / 10 == 0) {
                this.digitSprites[1].setPosition(this.animation.x - 33, this.animation.y - 46);
                this.digitSprites[1].setFrame(Integer.parseInt(screen.fields[6]));
                this.digitSprites[1].paint(graphics);
            } else {
                this.digitSprites[1].setPosition(this.animation.x - 33, this.animation.y - 46);
                this.digitSprites[1].setFrame(Integer.parseInt(screen.fields[6]) / 10);
                this.digitSprites[1].paint(graphics);
                this.digitSprites[1].setPosition(this.digitSprites[1].getX() + this.digitSprites[1].getWidth(), this.digitSprites[1].getY());
                this.digitSprites[1].setFrame(Integer.parseInt(screen.fields[6]) % 10);
                this.digitSprites[1].paint(graphics);
            }

            if (screen.hitCount / 10 == 0) {
                this.digitSprites[0].setPosition(this.animation.x - 75, this.animation.y - 54);
                this.digitSprites[0].setFrame(screen.hitCount);
                this.digitSprites[0].paint(graphics);
            } else {
                this.digitSprites[0].setPosition(this.animation.x - 75, this.animation.y - 54);
                this.digitSprites[0].setFrame(screen.hitCount / 10);
                this.digitSprites[0].paint(graphics);
                this.digitSprites[0].setPosition(this.digitSprites[0].getX() + this.digitSprites[0].getWidth(), this.digitSprites[0].getY());
                this.digitSprites[0].setFrame(screen.hitCount % 10);
                this.digitSprites[0].paint(graphics);
            }

            // Example with a four-entry sequence: displayValue1 steps through 1, 2 and 3, and
            // reaching 4 bumps frameIndex and resets it to 1. Each hit therefore shows three
            // frames, each held for two calls. With hitCount 3 and frameIndex 1, two more
            // animations play back to back.
            if (this.frameIndex != screen.hitCount) {
                // The count is clamped to the target only while an animation is pending. The
                // digits above were already drawn this call, so the clamped value appears from the
                // next call.
                if (screen.hitCount > Integer.parseInt(screen.fields[6])) {
                    screen.hitCount = (byte) Integer.parseInt(screen.fields[6]);
                }

                this.animation.frameIndex = this.displayValue1;
                // Centred on the screen using the sprite's current size, on top of the panel drawn
                // earlier in this call.
                this.animation.setPosition((main.MainCanvas.screenWidth - this.animation.getWidth()) / 2, (main.MainCanvas.screenHeight - this.animation.getHeight()) / 2);
                this.animation.paint(graphics);
                if (this.advanceTick()) {
                    ++this.displayValue1;
                    if (this.animation.sequence.length == this.displayValue1) {
                        ++this.frameIndex;
                        this.displayValue1 = 1;
                    }
                }
            }

        } else if (screen.step == 6) {
            // Fields 7 and 9 go to drawPrimaryCounter, field 8 is drawn inline the same way, and
            // fields 16 and 10 go to drawSecondaryCounter, which plays no hit animation.
            if (Integer.parseInt(screen.fields[7]) != 0) {
                this.drawPrimaryCounter(Integer.parseInt(screen.fields[7]), graphics, player);
            } else if (Integer.parseInt(screen.fields[8]) != 0) {
                if (this.animation == null) {
                    this.animation = AnimatedSprite.load("sys6", "/newsprite/");
                }

                if (this.digitSprites == null) {
                    this.digitSprites = new Sprite[2];

                    try {
                        this.digitSprites[0] = new Sprite(Image.createImage("/sys/num1.png"), 12, 19);
                        this.digitSprites[1] = new Sprite(Image.createImage("/sys/num2.png"), 7, 11);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                this.animation.frameIndex = 0;
                this.animation.setPosition(main.MainCanvas.screenWidth, main.MainCanvas.screenHeight);
                this.animation.paint(graphics);
                if (Integer.parseInt(screen.fields[8]) / 10 == 0) {
                    this.digitSprites[1].setPosition(this.animation.x - 33, this.animation.y - 46);
                    this.digitSprites[1].setFrame(Integer.parseInt(screen.fields[8]));
                    this.digitSprites[1].paint(graphics);
                } else {
                    this.digitSprites[1].setPosition(this.animation.x - 33, this.animation.y - 46);
                    this.digitSprites[1].setFrame(Integer.parseInt(screen.fields[8]) / 10);
                    this.digitSprites[1].paint(graphics);
                    this.digitSprites[1].setPosition(this.digitSprites[1].getX() + this.digitSprites[1].getWidth(), this.digitSprites[1].getY());
                    this.digitSprites[1].setFrame(Integer.parseInt(screen.fields[8]) % 10);
                    this.digitSprites[1].paint(graphics);
                }

                if (player.hitCount / 10 == 0) {
                    this.digitSprites[0].setPosition(this.animation.x - 75, this.animation.y - 54);
                    this.digitSprites[0].setFrame(player.hitCount);
                    this.digitSprites[0].paint(graphics);
                } else {
                    this.digitSprites[0].setPosition(this.animation.x - 75, this.animation.y - 54);
                    this.digitSprites[0].setFrame(player.hitCount / 10);
                    this.digitSprites[0].paint(graphics);
                    this.digitSprites[0].setPosition(this.digitSprites[0].getX() + this.digitSprites[0].getWidth(), this.digitSprites[0].getY());
                    this.digitSprites[0].setFrame(player.hitCount % 10);
                    this.digitSprites[0].paint(graphics);
                }

                // Follows the same progress rule as the step 3 branch, but is driven by
                // player.hitCount, and the clamp writes back to the player.
                if (this.frameIndex != player.hitCount) {
                    if (player.hitCount > Integer.parseInt(screen.fields[8])) {
                        player.hitCount = (byte) Integer.parseInt(screen.fields[8]);
                    }

                    this.animation.frameIndex = this.displayValue1;
                    this.animation.setPosition((main.MainCanvas.screenWidth - this.animation.getWidth()) / 2, (main.MainCanvas.screenHeight - this.animation.getHeight()) / 2);
                    this.animation.paint(graphics);
                    if (this.advanceTick()) {
                        ++this.displayValue1;
                        if (this.animation.sequence.length == this.displayValue1) {
                            ++this.frameIndex;
                            this.displayValue1 = 1;
                        }
                    }
                }
            } else if (Integer.parseInt(screen.fields[16]) != 0) {
                this.drawSecondaryCounter(Integer.parseInt(screen.fields[16]), graphics, player);
            } else if (Integer.parseInt(screen.fields[9]) != 0) {
                this.drawPrimaryCounter(Integer.parseInt(screen.fields[9]), graphics, player);
            } else if (Integer.parseInt(screen.fields[10]) != 0) {
                this.drawSecondaryCounter(Integer.parseInt(screen.fields[10]), graphics, player);
            }
        } else if (screen.step == 0) {
            // frameIndex returns to 0 so the next scene animates from its first hit. displayValue1
            // and frameCounter keep their current values.
            screen.resetHits();
            this.frameIndex = 0;
            this.animation = null;
            this.digitSprites = null;
        }
    }

    /**
     * Same layout as the fields[8] branch, using the sys6/num1/num2 image set, with the
     * target passed in.
     */
    private void drawPrimaryCounter(int target, Graphics graphics, PlayerUnit player) {
        // Loads the sys6, num1 and num2 images only when nothing is loaded yet, so a set loaded
        // earlier by another branch is reused.
        if (this.animation == null) {
            this.animation = AnimatedSprite.load("sys6", "/newsprite/");
        }

        if (this.digitSprites == null) {
            this.digitSprites = new Sprite[2];

            try {
                this.digitSprites[0] = new Sprite(Image.createImage("/sys/num1.png"), 12, 19);
                this.digitSprites[1] = new Sprite(Image.createImage("/sys/num2.png"), 7, 11);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.animation.frameIndex = 0;
        this.animation.setPosition(main.MainCanvas.screenWidth, main.MainCanvas.screenHeight);
        this.animation.paint(graphics);
        if (target / 10 == 0) {
            this.digitSprites[1].setPosition(this.animation.x - 33, this.animation.y - 46);
            this.digitSprites[1].setFrame(target);
            this.digitSprites[1].paint(graphics);
        } else {
            this.digitSprites[1].setPosition(this.animation.x - 33, this.animation.y - 46);
            this.digitSprites[1].setFrame(target / 10);
            this.digitSprites[1].paint(graphics);
            this.digitSprites[1].setPosition(this.digitSprites[1].getX() + this.digitSprites[1].getWidth(), this.digitSprites[1].getY());
            this.digitSprites[1].setFrame(target % 10);
            this.digitSprites[1].paint(graphics);
        }

        if (player.hitCount / 10 == 0) {
            this.digitSprites[0].setPosition(this.animation.x - 75, this.animation.y - 54);
            this.digitSprites[0].setFrame(player.hitCount);
            this.digitSprites[0].paint(graphics);
        } else {
            this.digitSprites[0].setPosition(this.animation.x - 75, this.animation.y - 54);
            this.digitSprites[0].setFrame(player.hitCount / 10);
            this.digitSprites[0].paint(graphics);
            this.digitSprites[0].setPosition(this.digitSprites[0].getX() + this.digitSprites[0].getWidth(), this.digitSprites[0].getY());
            this.digitSprites[0].setFrame(player.hitCount % 10);
            this.digitSprites[0].paint(graphics);
        }

        if (this.frameIndex != player.hitCount) {
            if (player.hitCount > target) {
                player.hitCount = (byte) target;
            }

            this.animation.frameIndex = this.displayValue1;
            this.animation.setPosition((main.MainCanvas.screenWidth - this.animation.getWidth()) / 2, (main.MainCanvas.screenHeight - this.animation.getHeight()) / 2);
            this.animation.paint(graphics);
            if (this.advanceTick()) {
                ++this.displayValue1;
                if (this.animation.sequence.length == this.displayValue1) {
                    ++this.frameIndex;
                    this.displayValue1 = 1;
                }
            }
        }

    }

    /**
     * Draws the panel and both counts without the centred animation, loading the sys7, num3 and
     * num4 images if nothing is loaded yet. A zero target draws only the panel.
     */
    private void drawSecondaryCounter(int target, Graphics graphics, PlayerUnit player) {
        if (this.animation == null) {
            this.animation = AnimatedSprite.load("sys7", "/newsprite/");
        }

        if (this.digitSprites == null) {
            this.digitSprites = new Sprite[2];

            try {
                this.digitSprites[0] = new Sprite(Image.createImage("/sys/num3.png"), 12, 19);
                this.digitSprites[1] = new Sprite(Image.createImage("/sys/num4.png"), 7, 11);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.animation.frameIndex = 0;
        this.animation.setPosition(main.MainCanvas.screenWidth, main.MainCanvas.screenHeight);
        this.animation.paint(graphics);
        if (target != 0) {
            if (target / 10 == 0) {
                this.digitSprites[1].setPosition(this.animation.x - 33, this.animation.y - 46);
                this.digitSprites[1].setFrame(target);
                this.digitSprites[1].paint(graphics);
            } else {
                this.digitSprites[1].setPosition(this.animation.x - 33, this.animation.y - 46);
                this.digitSprites[1].setFrame(target / 10);
                this.digitSprites[1].paint(graphics);
                this.digitSprites[1].setPosition(this.digitSprites[1].getX() + this.digitSprites[1].getWidth(), this.digitSprites[1].getY());
                this.digitSprites[1].setFrame(target % 10);
                this.digitSprites[1].paint(graphics);
            }

            if (player.hitCount / 10 == 0) {
                this.digitSprites[0].setPosition(this.animation.x - 75, this.animation.y - 54);
                this.digitSprites[0].setFrame(player.hitCount);
                this.digitSprites[0].paint(graphics);
            } else {
                this.digitSprites[0].setPosition(this.animation.x - 75, this.animation.y - 54);
                this.digitSprites[0].setFrame(player.hitCount / 10);
                this.digitSprites[0].paint(graphics);
                this.digitSprites[0].setPosition(this.digitSprites[0].getX() + this.digitSprites[0].getWidth(), this.digitSprites[0].getY());
                this.digitSprites[0].setFrame(player.hitCount % 10);
                this.digitSprites[0].paint(graphics);
            }

            // Unlike the animated counter, this clamp runs on every call, so a count above the
            // target shows for at most one call.
            if (player.hitCount > target) {
                player.hitCount = (byte) target;
            }

        }
    }

    /**
     * Example with frameDelay 1: a counter of 0 returns false and becomes 1. The next call sees 1
     * >= 1, resets to 0 and returns true, giving true on every second call.
     */
    private boolean advanceTick() {
        if (this.frameCounter >= this.frameDelay) {
            this.frameCounter = 0;
            return true;
        } else {
            ++this.frameCounter;
            return false;
        }
    }

}
