/*
 * Runs the title screen as one loop of frames at least 50 ms apart, drawing a title animation, a
 * sliding menu, a volume bar and full-screen tip or credit images. A phase byte goes from 0
 * (incoming screen wipe) to 1 (input) to 2 (outgoing wipe). Inside phase 1 the animation's
 * sequence id acts as the state: 0 plays and then gives 1, which waits for a key; 2 plays and then
 * gives 3, the menu; 4 plays forward to open an image or backward to return to the menu; 5 shows
 * the image. Choosing menu entry 0 or 1 sets MainCanvas.gameState and starts the outgoing wipe,
 * after which the music stops and runLoop returns.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AnimatedSprite;
import unnamed.SoundPlayer;
import unnamed.StoryScreen;

public final class TitleScreen {
    private boolean finished;

    /**
     * Drawing x of the current menu frame; it starts at 0 and slides toward menuX, so the first
     * menu frame enters from the left.
     */
    private int scrollX;
    private byte previousSelection = 0;
    private int previousScrollX;
    /**
     * Milliseconds the last frame took, at least 50 once a frame has run, handed to the
     * animation's advance and rewind.
     */
    private int frameTime;

    private AnimatedSprite animation;

    private Sprite menuSprite;
    private Sprite overlaySprite;
    private Sprite volumeBackground;
    private Sprite volumeBar;

    private MainCanvas game;
    private Graphics graphics;

    private byte phase;
    private byte menuSelection = 0;

    private double lastTime;

    private int menuX;
    private int menuY;

    private boolean volumeOpen;
    /**
     * True while sequence 4 is opening an image and false while it is closing one, which decides
     * whether sequence 4 advances or rewinds.
     */
    private boolean tipShown;

    public TitleScreen(MainCanvas game) {
        this.menuX = 66;
        this.menuY = 178;
        this.game = game;
        this.graphics = game.graphics;
    }

    public final void runLoop() {
        if (StoryScreen.checkKeyFifteen()) {
            return;
        }

        this.animation = AnimatedSprite.load("title240", "/newsprite/");
        this.menuSprite = MainCanvas.imageLoader.loadFramedSprite("/titlemenu/menu.png", 1, 6);
        this.volumeBackground = MainCanvas.imageLoader.loadSprite("/titlemenu/volbg.png");
        this.volumeBar = MainCanvas.imageLoader.loadFramedSprite("/titlemenu/volbar.png", 5, 1);
        MainCanvas.soundPlayer.play("/sound/title.mid", "audio/midi", -1, true);

        // With showIntro set, the screen opens straight on the credits in sequence 5, placed 20 px
        // below the bottom edge so they scroll up into view; otherwise entry 1 is preselected when
        // the save store opens.
        if (MainCanvas.showIntro) {
            this.menuSelection = 4;
            this.previousSelection = 4;
            this.overlaySprite = MainCanvas.imageLoader.loadSprite("/titlemenu/staff.png");
            this.overlaySprite.setPosition((this.game.getWidth() - this.overlaySprite.getWidth()) / 2, this.game.getHeight() + 20);
            this.animation.setSequence(5);
        } else if (MainCanvas.saveStore.openStore()) {
            this.menuSelection = 1;
            this.previousSelection = 1;
        }

        this.game.screen.start(0, false);

        while (!finished) {
            this.lastTime = StoryScreen.currentTime();
            if (this.phase <= 2) {
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.game.getWidth(), this.game.getHeight());
                this.animation.paint(this.graphics);
                // The menu exists only in sequence 3; the clip is one menu frame at menuX, so
                // during a slide both the outgoing and the incoming frame are cut to that window.
                if (this.animation.sequenceId == 3) {
                    this.graphics.setClip(this.menuX, this.menuY, this.menuSprite.getWidth(), this.menuSprite.getHeight());
                    if (this.volumeOpen) {
                        this.volumeBackground.setPosition(66, 178);
                        this.volumeBackground.paint(this.graphics);
                        // Draws one bar per volume step, bar i using frame i of the five-frame
                        // strip at background x + 15 + i × (bar width + 1); with 8 px bars, bar 2
                        // sits 33 px right of the background.
                        for (int volIndex = 0; volIndex < SoundPlayer.volume; ++volIndex) {
                            this.volumeBar.setPosition(this.volumeBackground.getX() + 15 + volIndex * (this.volumeBar.getWidth() + 1), this.volumeBackground.getY() + 2);
                            this.volumeBar.setFrame(volIndex);
                            this.volumeBar.paint(this.graphics);
                        }
                    } else {
                        if (this.menuSelection != this.previousSelection) {
                            this.menuSprite.setFrame(this.previousSelection);
                            this.menuSprite.setPosition(this.previousScrollX, this.menuY);
                            this.menuSprite.paint(this.graphics);
                        }
                        this.menuSprite.setFrame(this.menuSelection);
                        this.menuSprite.setPosition(this.scrollX, this.menuY);
                        this.menuSprite.paint(this.graphics);
                    }
                    this.graphics.setClip(0, 0, this.game.getWidth(), this.game.getHeight());
                }
                if (this.animation.sequenceId == 5) {
                    this.overlaySprite.paint(this.graphics);
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.drawString("\u7248\u672c\u7de8\u865f:" + Midlet.instance.getAppProperty("MIDlet-Version"), 0, 0, 0);
                }
            }
            // The wipe is stepped only while entering or leaving; in phase 1 it stays still.
            if (this.phase == 0 || this.phase >= 2) {
                this.game.screen.step();
            }
            this.game.flushGraphics();

            // Clearing pendingAction here drops keys pressed during the wipe, so they are not
            // still pending when sequence 1 starts waiting for a key.
            if (this.phase == 0 && this.game.screen.finished) {
                this.phase = 1;
                this.game.pendingAction = 0;
            }

            if (this.phase == 1) {
                if (this.animation.sequenceId == 0) {
                    if (this.animation.advance(this.frameTime)) {
                        this.animation.setSequence(1);
                    }
                } else if (this.animation.sequenceId == 1) {
                    if (this.game.pendingAction != 0) {
                        this.animation.setSequence(2);
                        this.game.pendingAction = 0;
                    }
                } else if (this.animation.sequenceId == 2) {
                    if (this.animation.advance(this.frameTime)) {
                        this.animation.setSequence(3);
                    }
                } else if (this.animation.sequenceId == 3) {
                    this.animation.advance(this.frameTime);
                    // Each frame moves both x values 4 px toward menuX and snaps once within 4 px,
                    // and the snap also ends the slide by copying menuSelection to
                    // previousSelection. For example, with a 100 px frame, moving right puts
                    // scrollX at 172, 26 frames bring it to 68, and the next frame snaps it to 66.
                    if (this.scrollX > this.menuX + 4) {
                        this.scrollX -= 4;
                        this.previousScrollX -= 4;
                    } else if (this.scrollX < this.menuX - 4) {
                        this.scrollX += 4;
                        this.previousScrollX += 4;
                    } else {
                        this.scrollX = this.menuX;
                        this.previousScrollX = this.scrollX;
                        this.previousSelection = this.menuSelection;
                    }
                    if (this.game.pendingAction != 0) {
                        // Left and right are ignored until the current slide has finished.
                        if (this.previousSelection == this.menuSelection) {
                            if (this.game.pendingAction == 2) {
                                if (this.volumeOpen) {
                                    MainCanvas.soundPlayer.adjustVolume(-1);
                                } else {
                                    this.moveSelection(-1);
                                }
                            } else if (this.game.pendingAction == 5) {
                                if (this.volumeOpen) {
                                    MainCanvas.soundPlayer.adjustVolume(1);
                                } else {
                                    this.moveSelection(1);
                                }
                            }
                        }
                        // Entries 2 and 4 open an image, 5 opens the homepage, 3 opens the volume
                        // bar, and 0 and 1 start the game with gameState 4 or 5 and the outgoing
                        // wipe; -7 quits.
                        if (this.game.pendingAction == 8) {
                            if (this.volumeOpen) {
                                this.volumeOpen = false;
                            } else if (this.menuSelection == 2 || this.menuSelection == 4) {
                                this.tipShown = true;
                                this.animation.setSequence(4);
                            } else if (this.menuSelection == 5) {
                                TitleScreen.openHomepage();
                            } else if (this.menuSelection == 3) {
                                this.volumeOpen = true;
                            } else if (this.menuSelection == 0) {
                                MainCanvas.gameState = 4;
                                this.phase = 2;
                                this.game.screen.start(0, true);
                            } else if (this.menuSelection == 1) {
                                MainCanvas.gameState = 5;
                                this.phase = 2;
                                this.game.screen.start(0, true);
                            }
                        } else if (this.game.pendingAction == -7) {
                            Midlet.instance.quitApp();
                        }
                        this.game.pendingAction = 0;
                    }
                } else if (this.animation.sequenceId == 4) {
                    // Forward play ends by loading the image for the chosen entry: the tip
                    // centred, or the credits placed below the screen for scrolling. Backward play
                    // ends at the menu, and if the credits were shown at start-up, the selection
                    // moves to entry 0 and showIntro is cleared.
                    if (this.tipShown) {
                        if (this.animation.advance(this.frameTime)) {
                            if (this.menuSelection == 2) {
                                this.overlaySprite = MainCanvas.imageLoader.loadSprite("/tips/intro0.png");
                                this.overlaySprite.setPosition((this.game.getWidth() - this.overlaySprite.getWidth()) / 2, (this.game.getHeight() - this.overlaySprite.getHeight()) / 2);
                            }
                            if (this.menuSelection == 4) {
                                this.overlaySprite = MainCanvas.imageLoader.loadSprite("/titlemenu/staff.png");
                                this.overlaySprite.setPosition((this.game.getWidth() - this.overlaySprite.getWidth()) / 2, this.game.getHeight() + 20);
                            }
                            this.animation.setSequence(5);
                        }
                    } else {
                        if (this.animation.rewind(this.frameTime)) {
                            this.animation.setSequence(3);
                            if (MainCanvas.showIntro) {
                                this.menuSelection = 0;
                                this.previousSelection = 0;
                                MainCanvas.showIntro = false;
                            }
                        }
                    }
                    // Keys pressed while sequence 4 plays are thrown away.
                    this.game.pendingAction = 0;
                } else if (this.animation.sequenceId == 5) {
                    // Any key closes the image: sequence 4 is set at its last frame so that rewind
                    // plays it backward to the menu.
                    if (this.game.pendingAction != 0) {
                        this.tipShown = false;
                        this.animation.setSequence(4);
                        this.animation.frameIndex = this.animation.sequence.length - 1;
                        this.game.pendingAction = 0;
                    }
                    if (this.menuSelection == 4) {
                        // staff credits scroll upwards until fully off screen
                        if (this.overlaySprite.getY() <= -this.overlaySprite.getHeight() - 10) {
                            this.tipShown = false;
                            this.animation.setSequence(4);
                            this.animation.frameIndex = this.animation.sequence.length - 1;
                        } else {
                            this.overlaySprite.move(0, -1);
                        }
                    }
                }
            }
            // Only after the outgoing wipe completes does the loop stop the music and end, leaving
            // gameState as the menu set it.
            if (this.phase == 2 && this.game.screen.finished) {
                MainCanvas.soundPlayer.stop();
                this.finished = true;
            }
            // If the clock has not ticked since lastTime, frameTime keeps its previous value. A 30
            // ms frame sleeps 20 ms and counts as 50, while an 80 ms frame does not sleep and
            // counts as 80.
            if (this.lastTime != StoryScreen.currentTime()) {
                this.frameTime = (int)(StoryScreen.currentTime() - this.lastTime);
            }
            if (this.frameTime < 50) {
                try {
                    Thread.sleep(50 - this.frameTime);
                    this.frameTime = 50;
                } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * Wraps through the menu strip's frames (six for menu.png, so 5 + 1 gives 0 and 0 − 1 gives
     * 5). It then offsets scrollX by a frame width plus a gap, so the new frame slides in from the
     * right for +1 and from the left for −1.
     */
    private void moveSelection(int delta) {
        this.menuSelection += delta;
        if (this.menuSelection > this.menuSprite.getRawFrameCount() - 1) {
            this.menuSelection = 0;
        } else if (this.menuSelection < 0) {
            this.menuSelection = (byte)(this.menuSprite.getRawFrameCount() - 1);
        }
        if (delta > 0) {
            this.scrollX += this.menuSprite.getWidth() + 6;
        } else {
            this.scrollX -= this.menuSprite.getWidth() + 5;
        }
    }

    /**
     * Asks the platform to open the homepage and then quits; if the request throws, the error is
     * printed and the title screen keeps running.
     */
    private static void openHomepage() {
        try {
            Midlet.instance.platformRequest("http://game.example/");
            Midlet.instance.quitApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
