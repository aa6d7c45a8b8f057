/*
 * Draws a minutes:seconds countdown at the bottom left of the screen, plus the animated fail or
 * success banner. drawTimer loads its digit sprite and start time on the first call after reset.
 * It then counts down once per second of wall time. At 0:00 it marks the owning StoryScreen as
 * failed and resets it. drawFailResult and drawSuccessResult share one result sprite and one wait
 * counter. Each plays an intro sequence, then holds a second sequence until tickWait fires, then
 * clears the owner's flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class TimerHud {   // 计时/结算 HUD 与时间到处理
    private AnimatedSprite digitSprite;
    /**
     * Index 1 holds minutes and index 0 seconds (0..59). Null means the countdown has not started
     * since the last reset.
     */
    private byte[] secondsDigits;
    private long lastTickTime;
    private long currentTime;
    private boolean ticked;
    private AnimatedSprite resultSprite;
    private byte bonusLevel;
    private byte waitCounter;
    /**
     * tickWait fires on the 21st call after its counter was cleared, because calls 1 to 20 only
     * raise the counter from 0 to 20.
     */
    private byte waitLimit = 20;

    public final void drawTimer(Graphics g, StoryScreen owner, int morale) {
        if (digitSprite == null) {
            // Morale gives bonus minutes: 100 or more gives 3, 85 gives 2 and 70 gives 1. Below 70
            // the value stays as it was, which is 0 after reset or construction.
            if (morale >= 100) {
                bonusLevel = 3;
            } else if (morale >= 85) {
                bonusLevel = 2;
            } else if (morale >= 70) {
                bonusLevel = 1;
            }
            digitSprite = AnimatedSprite.load("sys5", "/newsprite/");
        }
        if (this.secondsDigits == null) {
            this.secondsDigits = new byte[2];
            // Start minutes are field 17 of the owner plus the bonus, with seconds at 0. For
            // example "2" with morale 90 starts at 4:00, and the first tick rolls it to 3:59.
            this.secondsDigits[1] = (byte)(Integer.parseInt(owner.fields[17]) + bonusLevel);
            this.lastTickTime = StoryScreen.currentTime();
        }
        this.currentTime = StoryScreen.currentTime();
        boolean queuedReset = false;
        // Only one second is taken per call, and lastTickTime jumps to now, so a stall of several
        // seconds still counts as one tick.
        if (this.currentTime - this.lastTickTime > 1000L) {
            this.lastTickTime = this.currentTime;
            this.ticked = true;
            if (this.secondsDigits[0] - 1 < 0) {
                if (this.secondsDigits[1] - 1 < 0) {
                    queuedReset = true;
                } else {
                    this.secondsDigits[1]--;
                    this.secondsDigits[0] = 59;
                }
            } else {
                this.secondsDigits[0]--;
            }
        }
        // On time out, reset clears digitSprite, so the drawing block below is skipped this call.
        // The next call restarts from the owner's settings.
        if (queuedReset) {
            owner.failed = true;
            owner.step = 0;
            this.reset();
            owner.resetHits();
            owner.resetStage();
        }
        if (this.digitSprite != null) {
            // Digit d uses frame 2d+1, or 2d on a tick pass. Minutes, the sequence's last frame,
            // tens and units are drawn in that order, each one sprite width further right. For
            // example 3:47 uses frames 7, last, 9, 15.
            this.setDigitFrame((byte)((this.secondsDigits[1] << 1) + 1));
            this.digitSprite.setPosition(0, MainCanvas.screenHeight - 55);
            this.digitSprite.paint(g);
            this.digitSprite.frameIndex = this.digitSprite.sequence.length - 1;
            this.digitSprite.setPosition(this.digitSprite.x + this.digitSprite.getWidth(), this.digitSprite.y);
            this.digitSprite.paint(g);
            this.setDigitFrame((byte)((this.secondsDigits[0] / 10 << 1) + 1));
            this.digitSprite.setPosition(this.digitSprite.x + this.digitSprite.getWidth(), this.digitSprite.y);
            this.digitSprite.paint(g);
            this.setDigitFrame((byte)((this.secondsDigits[0] % 10 << 1) + 1));
            this.digitSprite.setPosition(this.digitSprite.x + this.digitSprite.getWidth(), this.digitSprite.y);
            this.digitSprite.paint(g);
            this.ticked = false;
        }
    }

    public final void drawFailResult(Graphics g, StoryScreen owner) {
        if (this.resultSprite == null && owner.failed) {
            this.resultSprite = AnimatedSprite.load("sys3", "/newsprite/");
            this.resultSprite.setPosition((MainCanvas.screenWidth - this.resultSprite.getWidth()) / 2, (MainCanvas.screenHeight - this.resultSprite.getHeight()) / 2);
            this.resultSprite.setSequence(2);
            MainCanvas.soundPlayer.play("/sound/fail.mid", "audio/midi", 1, true);
        }
        if (this.resultSprite != null) {
            this.resultSprite.paint(g);
            // Sequence 2 plays once, then sequence 3 holds until tickWait releases it. Clearing
            // failed stops the sprite from reloading.
            if (this.resultSprite.sequenceId == 2) {
                if (this.resultSprite.nextFrame()) {
                    this.resultSprite.setSequence(3);
                }
            } else if (this.resultSprite.sequenceId == 3 && this.tickWait()) {
                this.resultSprite = null;
                owner.failed = false;
            }
        }
    }

    public final void drawSuccessResult(Graphics g, StoryScreen owner) {
        // Unlike the fail banner, this loads whenever no result sprite exists, without checking
        // owner.succeeded. Since resultSprite is shared, a fail banner still in sequence 2 or 3 is
        // only painted here, not advanced.
        if (this.resultSprite == null) {
            this.resultSprite = AnimatedSprite.load("sys3", "/newsprite/");
            this.resultSprite.setPosition((MainCanvas.screenWidth - this.resultSprite.getWidth()) / 2, (MainCanvas.screenHeight - this.resultSprite.getHeight()) / 2);
            this.resultSprite.setSequence(0);
            MainCanvas.soundPlayer.play("/sound/success.mid", "audio/midi", 1, true);
        }
        if (this.resultSprite != null) {
            this.resultSprite.paint(g);
            if (this.resultSprite.sequenceId == 0) {
                if (this.resultSprite.nextFrame()) {
                    this.resultSprite.setSequence(1);
                }
            } else if (this.resultSprite.sequenceId == 1 && this.tickWait()) {
                this.resultSprite = null;
                owner.succeeded = false;
            }
        }
    }

    /**
     * b is the odd frame 2d+1. On the pass right after a tick the even frame b-1 is used, so digit
     * 5 shows frame 11, or 10 just after a tick.
     */
    private void setDigitFrame(byte b) {
        if (ticked) {
            this.digitSprite.frameIndex = b - 1;
        } else {
            this.digitSprite.frameIndex = b;
        }
    }

    /**
     * The next drawTimer recomputes the bonus and start time. resultSprite and the wait counter
     * are left as they are.
     */
    public final void reset() {
        this.bonusLevel = 0;
        this.digitSprite = null;
        this.secondsDigits = null;
    }

    private boolean tickWait() {
        if (waitCounter >= waitLimit) {
            waitCounter = 0;
            return true;
        }
        ++waitCounter;
        return false;
    }
}
