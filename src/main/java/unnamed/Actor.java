/*
 * Holds one map object's combat stats, chosen by a type code, along with its screen offset,
 * lifetime and sprite set. applyType fills hitPoints, hitCount, damage, range and cooldown from
 * the type, and setType runs it again. On each frame the caller can test tryHit against the
 * player's current sprite frame, check isExpired against the lifetime, and draw the animation,
 * which advances one frame per call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * Indexes the sprite array in tryHit and draw, so for actors built with the five-argument
     * constructor it must be a valid index into that array. draw skips type 8, so that type needs
     * no sprite there.
     */
    byte type;
    private int offsetX;
    private int offsetY;
    public byte hitPoints;
    byte hitCount;
    byte range;
    public byte damage;
    byte cooldown;
    private byte animTick;
    private long startTime;
    private long now;
    /**
     * Set only by the five-argument constructor. A value of -1 turns off expiry, and the
     * one-argument constructor leaves it at 0.
     */
    private long timeoutSeconds;
    private AnimatedSprite[] sprites;

    public Actor(byte type) {
        this.startTime = StoryScreen.currentTime();
        new Random();
        this.type = type;
        this.applyType();
    }

    /**
     * Types 0 to 8 have stats, and any other type leaves every stat unchanged. range is written
     * only for types 1 and 3, and type 8 writes no cooldown, so after setType those fields keep
     * whatever values they held before.
     */
    private void applyType() {
        switch (this.type) {
            case 0:
                this.hitPoints = 20;
                this.hitCount = 2;
                this.damage = 3;
                this.cooldown = this.defaultCooldown();
                break;
            case 1:
                this.hitPoints = 20;
                this.hitCount = 3;
                this.damage = 3;
                this.range = 40;
                this.cooldown = this.defaultCooldown();
                break;
            case 2:
                this.hitPoints = 22;
                this.hitCount = 2;
                this.damage = 3;
                this.cooldown = this.defaultCooldown();
                break;
            case 3:
                this.hitPoints = 50;
                this.hitCount = 3;
                this.damage = 5;
                this.range = 70;
                this.cooldown = this.defaultCooldown();
                break;
            case 4:
                this.hitPoints = 10;
                this.hitCount = 1;
                this.damage = 2;
                this.cooldown = this.defaultCooldown();
                break;
            case 5:
                this.hitPoints = 11;
                this.hitCount = 1;
                this.damage = 2;
                this.cooldown = this.defaultCooldown();
                break;
            case 6:
                this.hitPoints = 14;
                this.hitCount = 1;
                this.damage = 2;
                this.cooldown = this.defaultCooldown();
                break;
            case 7:
                this.hitPoints = 15;
                this.hitCount = 1;
                this.damage = 2;
                this.cooldown = this.defaultCooldown();
                break;
            case 8:
                this.hitPoints = 5;
                this.hitCount = 0;
                this.damage = 2;
        }
    }

    public final void setType(byte value) {
        this.type = value;
        this.applyType();
    }

    public final byte getCooldown() {
        return this.cooldown;
    }

    /**
     * Types 4 to 7 share 99, while type 8 and any unlisted type give 0.
     */
    public final byte defaultCooldown() {
        switch (this.type) {
            case 0:
                return 20;
            case 1:
                return 15;
            case 2:
                return 60;
            case 3:
                return 5;
            case 4:
                return 99;
            case 5:
                return 99;
            case 6:
                return 99;
            case 7:
                return 99;
            default:
                return 0;
        }
    }

    /**
     * Tests only while player.mode is below 2. The actor's box starts at its offset plus the
     * camera origin and takes the size of its own sprite. It is checked against the player's
     * current frame placed at the player's position plus the camera origin. A hit sets player.mode
     * back to 0.
     */
    public final boolean tryHit(MapCamera camera, PlayerUnit player) {
        player.updateSprite();
        if (player.mode < 2) {
            SpriteFrame spriteFrame = player.sprites[player.spriteIndex].getCurrentFrame();
            if (spriteFrame.hitsBox(
                    camera.getCameraX() + this.offsetX,
                    camera.getCameraY() + this.offsetY,
                    this.sprites[this.type].width,
                    this.sprites[this.type].height,
                    camera.getCameraX() + player.x,
                    camera.getCameraY() + player.y)
            ) {
                player.mode = 0;
                return true;
            }
        }
        return false;
    }

    public final boolean isExpired() {
        this.now = StoryScreen.currentTime();
        // Example: with timeoutSeconds 5 and 5001 units of currentTime elapsed, 5001 > 5000, so
        // the actor has expired. With -1, the second test always fails and the actor never
        // expires.
        if (this.now - this.startTime > this.timeoutSeconds * 1000L && this.timeoutSeconds != -1L) {
            return true;
        }
        return false;
    }

    public final void draw(int borderCamX, int borderCamY, Graphics graphics) {
        if (this.type != 8) {
            // animTick sets the frame directly and wraps to 0 when it reaches the sequence length.
            // A four-entry sequence therefore shows 0, 1, 2, 3, 0 on successive draws.
            this.sprites[this.type].frameIndex = this.animTick;
            this.sprites[this.type].setPosition(borderCamX + this.offsetX, borderCamY + this.offsetY);
            this.sprites[this.type].paint(graphics);
            ++this.animTick;
            if (this.animTick == this.sprites[this.type].sequence.length) {
                this.animTick = 0;
            }
        }
    }

    public final byte getType() {
        return this.type;
    }

    /**
     * Stores the given sprite array and offsets before applyType runs, so the stats depend only on
     * type.
     */
    public Actor(byte type, int offsetX, int offsetY, long lifetime, AnimatedSprite[] sprites) {
        this.startTime = StoryScreen.currentTime();
        new Random();
        this.type = type;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.sprites = sprites;
        this.timeoutSeconds = lifetime;
        this.startTime = StoryScreen.currentTime();
        applyType();
    }
}
