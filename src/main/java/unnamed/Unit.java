/*
 * Models a map unit that spawns at a point from the map or inside the world's spawn area. It moves
 * by per-frame velocity checked against map tiles and cars, can board and leave a car, and takes
 * damage until it dies. bind must run first, because nearly every method reads the world,
 * graphics, cars and player references it copies. Within a frame, velocity is built by walk or
 * applyDirectionVelocity. moveWithCollision, moveX, moveY or checkCollisions may then zero or
 * bounce it, and advance applies and clears it. The animation frame is direction times four plus a
 * step from 0 to 3.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public class Unit {
    byte kind;
    byte spriteIndex;
    /**
     * Sequence index used by updateSprite. Spawning sets 0, takeDamage sets 2 on a surviving hit
     * with hide, and handleDeath sets 3.
     */
    byte mode;
    /**
     * advance keeps this in direction*4 to direction*4+3, and updateSprite clamps it to the
     * sequence's last frame.
     */
    byte animFrame;
    private byte animTick;
    private byte animDelay;
    AnimatedSprite[] sprites;
    // 0 上, 1 左上, 2 左, 3 左下, 4 下, 5 右下, 6 右, 7 右上
    byte direction;

    int x;
    int y;
    int velX;
    int velY;
    byte speed;

    /**
     * -1 while on foot; otherwise the index into cars of the car the unit is in.
     */
    byte boardedCar = -1;
    /**
     * Car index found by the last on-screen checkCollisions, or -1.
     */
    byte collidedIndex;
    Random random = MainCanvas.random;
    int health;
    private int maxHealth;
    private boolean dead;
    private byte armorLevel;
    private byte hitResult;

    /**
     * Counts calls between spawn attempts in trySpawn and respawn.
     */
    private int thinkTimer;
    boolean attacking;
    /**
     * Set once handleTurn has turned for the current contact with the region, so the unit turns
     * only once per contact.
     */
    private boolean turned;
    /**
     * respawn sets this to 6, 8 or 10.
     */
    public byte attackPause = 15;
    byte overlayFrame;
    byte overlaySequence = -1;

    byte overlayTick;
    Graphics graphics;
    MapCamera world;
    Car[] cars;
    PlayerUnit player;
    Cow[] enemies;
    PlayerController[] monsters;
    AnimationQueues effects;
    Boss boss;
    private int[] spawnPos;
    byte dropType = -1;
    byte dropRoll;
    public byte aiMode;   // 寻路/行为模式 (0..4)

    public Unit(byte k) {
        this.kind = k;
    }

    /**
     * Must run before any drawing, movement or spawning, since those read these references and the
     * sprite set, which stay null until then.
     */
    public final void bind(LoadingScreen loader, AnimatedSprite[] spriteSet) {
        this.graphics = loader.graphics;
        this.world = loader.map;
        this.cars = loader.cars;
        this.player = loader.player;
        this.enemies = loader.enemies;
        this.monsters = loader.monsters;
        this.effects = loader.effects;
        this.boss = loader.boss;
        this.sprites = spriteSet;
    }

    public final void setPosition(int ix, int iy) {
        this.x = ix;
        this.y = iy;
    }

    public final void trySpawn() {
        // Acts on the 12th call, because thinkTimer first counts 0 to 11. About nine in ten
        // attempts then ask the map for a point, and a point with either coordinate 0 is rejected.
        if (thinkTimer > 10) {
            if (Math.abs(random.nextInt() % 10) > 0) {
                spawnPos = world.map.findSpawnPoint(graphics, "a", 100);
                if (spawnPos != null && spawnPos[0] != 0 && spawnPos[1] != 0) {
                    initSpawn();
                    attacking = false;
                }
            }
            thinkTimer = 0;
        } else {
            thinkTimer++;
        }
    }

    public final void respawn() {
        // Acts on every third call, and as in trySpawn about nine in ten attempts go ahead.
        if (thinkTimer > 1) {
            if (Math.abs(random.nextInt() % 10) > 0) {
                // attackPause becomes 6, 8 or 10. aiMode becomes 0 to 4, which picks the strategy
                // in faceTowardWithSize.
                attackPause = (byte) ((Math.abs(random.nextInt()) % 3 << 1) + 6);
                aiMode = (byte) (Math.abs(random.nextInt()) % 5);
                spawnPos = new int[2];
                // The world's enemiesLeft works as a remaining-spawn budget. At zero the position
                // stays 0,0, so initSpawn does nothing, but the counters below are still
                // decremented.
                spawnPos[0] = world.enemiesLeft > 0 ?
                        world.spawnArea[0] + 5 + Math.abs(world.random.nextInt() % (world.spawnArea[2] - 15)) :
                        0;
                // Each coordinate is the area origin plus 5 plus a random offset below the size
                // minus 15. With spawnArea[2] at 100, x lands between origin+5 and origin+89.
                spawnPos[1] = world.enemiesLeft > 0 ?
                        world.spawnArea[1] + 5 + Math.abs(world.random.nextInt() % (world.spawnArea[3] - 15)) :
                        0;
                initSpawn();
                attacking = true;
                world.enemiesLeft--;
                // handleDeath gives a slot back when an attacking unit dies.
                world.enemySlots--;
            }
            thinkTimer = 0;
        } else {
            thinkTimer++;
        }
    }

    private void initSpawn() {
        // Both coordinates must be non-zero, which is how the 0,0 position from an exhausted
        // budget is skipped.
        if (spawnPos[0] != 0 && spawnPos[1] != 0) {
            spriteIndex = (byte) Math.abs(random.nextInt() % sprites.length);
            speed = (byte)(Math.abs(random.nextInt() % 2) + 1);
            animDelay = 2;
            x = spawnPos[0];
            y = spawnPos[1] - 5;
            active = true;
            randomizeDirection();
            // Restores full health at 50 and clears dead, so a dead unit can be reused.
            setMaxHp(50);
            mode = 0;
            setArmor((byte) 0);
            dropType = -1;
            dead = false;
            boardedCar = -1;
            overlaySequence = -1;
        }
    }

    /**
     * Sets the same flags as initSpawn but keeps position, sprite, direction and health.
     */
    public final void resetState() {
        animDelay = 2;
        active = true;
        mode = 0;
        dropType = -1;
        dead = false;
        boardedCar = -1;
    }

    public final void randomizeDirection() {
        // Attacking units may take any of the eight directions. Others take only the straight
        // ones: 0, 2, 4 or 6.
        if (this.attacking) {
            direction = (byte) Math.abs(random.nextInt() % 8);
        } else {
            direction = (byte) (Math.abs(random.nextInt() % 4) << 1);
        }
    }

    public final void draw(int ox, int oy) {
        // While boardedCar holds a car index the unit is not drawn. See boardCar.
        if (boardedCar == -1) {
            updateSprite();
            sprites[spriteIndex].paintAt(graphics, ox, oy);
        }
    }

    public final void updateSprite() {
        sprites[spriteIndex].setPosition(x, y);
        sprites[spriteIndex].setSequence(mode);
        // An animFrame past the end of the mode's sequence shows its last frame. For example,
        // animFrame 9 on a four-frame sequence shows frame 3.
        if (animFrame < sprites[spriteIndex].sequence.length) {
            sprites[spriteIndex].frameIndex = animFrame;
        } else {
            sprites[spriteIndex].frameIndex = sprites[spriteIndex].sequence.length - 1;
        }
    }

    /**
     * Ignored while in a car. Otherwise it sets direction and updates velocity, which advance
     * later applies.
     */
    public final void walk(byte dir) {
        if (boardedCar == -1) {
            this.direction = dir;
            applyDirectionVelocity();
        }
    }

    public final boolean moveWithCollision() {
        int w = 0, h = 0;
        updateSprite();
        // 按朝向取精灵的前沿检测点
        switch (direction) {
            case 0: w = this.sprites[spriteIndex].width / 2; break;
            case 1: break;
            case 2: h = this.sprites[spriteIndex].getHeight(); break;
            case 3: h = this.sprites[spriteIndex].getHeight() + 5; break;
            case 4: w = this.sprites[spriteIndex].getWidth() / 2; h = this.sprites[spriteIndex].getHeight() + 5; break;
            case 5: w = this.sprites[spriteIndex].getWidth(); h = this.sprites[spriteIndex].getHeight() + 5; break;
            case 6: w = this.sprites[spriteIndex].getWidth(); h = this.sprites[spriteIndex].getHeight(); break;
            case 7: w = this.sprites[spriteIndex].getWidth(); break;
        }
        // The tile under the probe point after this frame's move is kept in hitResult, which
        // handleTurn checks for 10.
        hitResult = world.map.getTileAt(x + w + velX, y + h + velY);
        // On tile 0, or for kind 1 on any tile, the sprite is tested for map collision at the
        // moved offset. A hit zeroes velocity and re-reads hitResult at the current spot.
        if (hitResult == 0 || kind == 1) {
            if (world.map.findCollisionTypeAt(graphics, this.sprites[spriteIndex], velX, velY) != -1) {
                velX = 0;
                velY = 0;
                hitResult = world.map.getTileAt(x, y);
                return true;
            }
            return false;
        }
        // On other tiles only a kind 2 unit in mode 0 is stopped, and never on tile 10. A false
        // result means the move may go ahead.
        if (hitResult == 10 || kind != 2 || mode != 0) return false;
        velX = 0;
        velY = 0;
        return true;
    }

    public int getCenterX() {
        // Returns 0 whenever StoryScreen.checkKeyFifteen() is true.
        if (StoryScreen.checkKeyFifteen()) return 0;
        return x + this.sprites[spriteIndex].getWidth() / 2;
    }

    public int getCenterY() {
        return y + this.sprites[spriteIndex].getHeight() / 2;
    }

    public final int getHealth() { return health; }
    public final int getMaxHealth() { return maxHealth; }

    boolean active;

    /**
     * Returns true only when a car bounce happened, and the scan stops at that car.
     */
    public final boolean checkCollisions(boolean inView) {
        updateSprite();
        int nextX = x + velX;
        int nextY = y + velY;
        int screenX = nextX + world.getCameraX();
        int screenY = nextY + world.getCameraY();
        // Cars are checked only when the next position, shifted by the camera, lies inside the
        // clip area, with a 10 pixel margin on the top and left. Off screen, collidedIndex is left
        // unchanged.
        boolean onScreen = (screenX > -10 &&
                screenY > -10 &&
                screenX < graphics.getClipWidth() &&
                screenY < graphics.getClipHeight());
        if (onScreen) {
            collidedIndex = -1;
            for (byte i = 0; i < cars.length; i++) {
                if (cars[i].health <= 0 || !cars[i].active) continue;
                AnimatedSprite carSprite = cars[i].getSprite();
                int carX = cars[i].posX;
                int carY = cars[i].posY;
                byte collision = 0;
                // A cheap Manhattan distance under 80 gates the frame-level test. A car 50 right
                // and 40 down is skipped.
                if (Math.abs(carX - (x + velX)) + Math.abs(carY - (y + velY)) < 80) {
                    collision = sprites[spriteIndex].getCurrentFrame().checkCollision(x + velX, y + velY, carSprite, carX, carY, 25);
                }
                if (collision == 1) {
                    // Velocity is reversed and halved, so velX 4 becomes -2. With integer
                    // division, velX 1 becomes 0.
                    velX = -velX / 2;
                    velY = -velY / 2;
                    collidedIndex = i;
                    // A car in mode 1 deals (|speed|*2)/3 and sets mode 2 on a surviving hit;
                    // speed 9 deals 6. Any other car deals |speed|/4 without changing mode, so
                    // speeds below 4 deal nothing.
                    if (cars[i].mode == 1) {
                        // takeDamage is true only on the lethal hit, so this runs once per kill.
                        // In view with the player's bonus it counts a hit; otherwise morale drops
                        // 5, floored at 0.
                        if (takeDamage((byte)((Math.abs(cars[i].speed) << 1) / 3), true)) {
                            if (inView) {
                                if (player.hasBonus) player.hitCount++;
                            } else {
                                player.morale = (byte)(player.morale - 5);
                                if (player.morale < 0) player.morale = 0;
                            }
                        }
                    } else if (takeDamage((byte)(Math.abs(cars[i].speed) / 4), false) &&
                            inView && attacking) {
                        // A kill by a car not in mode 1 counts a hit only when in view and the
                        // unit is attacking.
                        player.hitCount++;
                    }
                    return true;
                }
                // A collision result of 2 records the car without bounce or damage.
                // boardCar later uses it.
                if (collision == 2) collidedIndex = i;
            }
        }
        return false;
    }

    public final void advance() {
        x += velX;
        y += velY;
        if (velX == 0 && velY == 0) {
            // Standing still shows the second of the direction's four frames, so direction 3 gives
            // frame 13.
            animFrame = (byte)((direction << 2) + 1);
        } else {
            // With animDelay 2 the frame steps on every fourth moving call, as animTick runs 0 to
            // 3.
            if (animTick > animDelay) {
                animFrame++;
                animTick = 0;
            } else {
                animTick++;
            }
            // Wraps to the direction's first frame when the step runs past its four frames or the
            // direction changed. Direction 2 cycles 8 to 11.
            if (animFrame > (direction << 2) + 3 || animFrame < (direction << 2)) {
                animFrame = (byte)(direction << 2);
            }
        }
        // Velocity lasts one frame and must be built again before the next advance.
        velX = 0;
        velY = 0;
    }

    public final void updateVisibility() {
        // This only deactivates the unit; initSpawn and resetState make it active again.
        if (world.isOutsideView(graphics, x, y, 100)) {
            active = false;
        }
    }

    public final void handleTurn() {
        if (StoryScreen.checkKeyFifteenAlt()) return;
        // Reacts only when the last moveWithCollision probe found tile 10.
        if (hitResult == 10) {
            if (world.map.touchesRegion(graphics, this.sprites[spriteIndex])) {
                if (!turned) {
                    // The opposite direction is excluded, so the unit does not turn straight back.
                    // Heading 2 cannot pick 6.
                    randomizeDirectionExcept((byte)((direction + 4) % 8));
                    turned = true;
                }
            } else {
                turned = false;
            }
        }
    }

    public final void randomizeDirectionExcept(byte excluded) {
        // Picks only even directions. At most one of the four is excluded, and an odd excluded
        // value matches none.
        do {
            direction = (byte)(Math.abs(random.nextInt() % 4) << 1);
        } while (direction == excluded);
    }

    public final void applyDirectionVelocity() {
        switch (direction) {
            case 0: velY -= speed; break;
            case 1:
                velX -= computeStepSize();
                velY -= computeStepSize();
                break;
            case 2: velX -= speed; break;
            case 3:
                velX -= computeStepSize();
                velY += computeStepSize();
                break;
            case 4: velY += speed; break;
            case 5:
                velX += computeStepSize();
                velY += computeStepSize();
                break;
            case 6: velX += speed; break;
            case 7:
                velX = computeStepSize();
                velY = -computeStepSize();
                break;
        }
    }

    private int computeStepSize() {
        // The diagonal per-axis step is speed times about 1/√2, truncated: speed 3 gives 2 and
        // speed 2 gives 1. Speed 1 or less keeps 1 so diagonal moves never stall.
        if (speed <= 1) return 1;
        return (int)(speed * 0.7071);
    }

    public final void boardCar() {
        // The collided car index is stored in boardedCar. This marks the unit as boarded, which
        // hides it and freezes walk.
        if (collidedIndex != -1) {
            boardedCar = collidedIndex;
            collidedIndex = -1;
        }
    }

    public final void leaveCar(Car target) {
        // The heading picks a side to exit on. The opposite side is used when the map reports a
        // collision at the first spot. Heading 14 falls into this first range.
        if (target.heading <= 2 || target.heading >= 14) {
            x = target.getCenterX() - 20;
            y = target.getCenterY() - 5;
            moveAlong(target, 0);
            sprites[spriteIndex].setPosition(x, y);
            if (world.map.findCollisionType(graphics, this.sprites[spriteIndex]) != -1) {
                x = target.getCenterX() + 17;
                y = target.getCenterY() + 2;
                moveAlong(target, 2);
            }
        } else if (target.heading >= 3 && target.heading <= 5) {
            x = target.getCenterX() - 17;
            y = target.getCenterY() + 10;
            moveAlong(target, 1);
            sprites[spriteIndex].setPosition(x, y);
            if (world.map.findCollisionType(graphics, this.sprites[spriteIndex]) != -1) {
                x = target.getCenterX();
                y = target.getCenterY() - 20;
                moveAlong(target, 3);
            }
        } else if (target.heading >= 6 && target.heading <= 10) {
            x = target.getCenterX() + 17;
            y = target.getCenterY() + 2;
            moveAlong(target, 2);
            sprites[spriteIndex].setPosition(x, y);
            if (world.map.findCollisionType(graphics, this.sprites[spriteIndex]) != -1) {
                x = target.getCenterX() - 20;
                y = target.getCenterY() - 5;
                moveAlong(target, 0);
            }
        } else if (target.heading >= 11 && target.heading <= 14) {
            x = target.getCenterX();
            y = target.getCenterY() - 20;
            moveAlong(target, 3);
            sprites[spriteIndex].setPosition(x, y);
            if (world.map.findCollisionType(graphics, this.sprites[spriteIndex]) != -1) {
                x = target.getCenterX() - 17;
                y = target.getCenterY() + 10;
                moveAlong(target, 1);
            }
        }
        target.reset();
        MainCanvas.soundPlayer.play("/sound/closedoor.wav", "audio/X-wav", 1, true);
        target.mode = 0;
        // After leaving, collidedIndex still holds the car just left, and boardedCar -1 makes the
        // unit drawn and walkable again.
        collidedIndex = boardedCar;
        boardedCar = -1;
    }

    /**
     * Shifts the unit 3 pixels per pass in stepDir (0 left, 1 down, 2 right, 3 up) until the car's
     * shape no longer reports overlap 1 with the unit's sprite.
     */
    private void moveAlong(Car target, int stepDir) {
        while (target.getShape().checkCollision(target.posX, target.posY,
                this.sprites[spriteIndex], x, y, 5) == 1) {
            switch (stepDir) {
                case 0: x -= 3; break;
                case 1: y += 3; break;
                case 2: x += 3; break;
                case 3: y -= 3; break;
            }
        }
    }

    public final byte getBoardedCar() { return boardedCar; }
    public final int getX() { return x; }
    public final int getY() { return y; }

    public final AnimatedSprite getSprite() {
        updateSprite();
        return sprites[spriteIndex];
    }

    public final byte getCollidedIndex() { return collidedIndex; }
    public final void setMode(byte modeIndex) { this.mode = modeIndex; }
    public final byte getMode() { return mode; }
    public final void setMaxHp(int hp) {
        // Non-positive values are ignored. Otherwise both maximum and current health are set and
        // dead is cleared.
        if (hp > 0) {
            maxHealth = hp;
            setHealth(maxHealth);
            health = maxHealth;
            dead = false;
        }
    }

    public final void setHealth(int h) {
        // -1 means refill to maxHealth.
        if (h == -1) {
            health = maxHealth;
        } else {
            health = h;
        }
    }

    public final boolean takeDamage(int amount, boolean hide) {
        // Returns true only for the hit that takes health to 0: health 10 and amount 10 gives
        // true, while amount 4 leaves 6 and gives false. Hits on a dead unit and non-positive
        // amounts are ignored. A lethal hit leaves the mode for handleDeath.
        if (amount <= 0 || health <= 0) return false;
        if (health - amount <= 0) {
            health = 0;
            dead = true;
            return true;
        }
        health -= amount;
        if (hide) mode = 2;
        return false;
    }

    public final boolean handleDeath() {
        // Each call made while dead sets mode 3 and a frame from the direction opposite the
        // player's; player direction 1 gives frame 5. It also gives one enemy slot back if the
        // unit was attacking.
        if (dead) {
            mode = 3;
            animFrame = (byte)((player.direction + 4) % 8);
            if (attacking) {
                world.enemySlots++;
            }
            return true;
        }
        return false;
    }

    public final boolean isDead() { return dead; }
    public final void setArmor(byte level) {
        // Out-of-range levels keep the old armor, but speed is still set from it: level 0 gives
        // speed 1, levels 1 and 2 give 3.
        if (level >= 0 && level <= 2) armorLevel = level;
        if (armorLevel == 0) speed = 1;
        else if (armorLevel == 1) speed = 3;
        else if (armorLevel == 2) speed = 3;
    }

    public final void drawHealthBar(int offsetX, int offsetY) {
        // The outline colour marks the unit: grey for attackers, lighter grey for kind 1, black
        // otherwise.
        if (attacking) {
            graphics.setColor(108, 108, 108);
        } else {
            if (kind == 1) {
                graphics.setColor(168, 168, 168);
            } else {
                graphics.setColor(0, 0, 0);
            }
        }
        graphics.drawRect(offsetX + x + (sprites[spriteIndex].getWidth() - 10) / 2 - 1,
                offsetY + y - 5, 11, 4);
        graphics.setColor(255, 0, 0);
        // The red fill is health scaled to 10 pixels, so 35 of 50 fills 7. The outline sits one
        // pixel left and above to frame it.
        graphics.fillRect(offsetX + x + (sprites[spriteIndex].getWidth() - 10) / 2,
                offsetY + y - 5 + 1, health * 10 / maxHealth, 3);
    }

    public final boolean faceToward(int targetX, int targetY) {
        // The dead zone is speed*3 pixels around the sprite centre. x decides first, and a
        // diagonal is chosen only when y is also outside the zone; speed 1 with dx 10 and dy -2
        // gives 6. Returns true, direction unchanged, once both offsets are inside.
        if (targetX - (x + this.sprites[spriteIndex].width / 2) > speed * 3) {
            direction = 6;
            if (targetY - (y + this.sprites[spriteIndex].height / 2) > speed * 3) {
                direction = 5;
            } else if (targetY - (y + this.sprites[spriteIndex].height / 2) < -speed * 3) {
                direction = 7;
            }
        } else if (targetX - (x + this.sprites[spriteIndex].width / 2) < -speed * 3) {
            direction = 2;
            if (targetY - (y + this.sprites[spriteIndex].height / 2) > speed * 3) {
                direction = 3;
            } else if (targetY - (y + this.sprites[spriteIndex].height / 2) < -speed * 3) {
                direction = 1;
            }
        } else if (targetY - (y + this.sprites[spriteIndex].height / 2) > speed * 3) {
            direction = 4;
        } else if (targetY - (y + this.sprites[spriteIndex].height / 2) < -speed * 3) {
            direction = 0;
        } else {
            return true;
        }
        return false;
    }

    public final void heal(int amount) {
        // Ignores non-positive amounts and caps at maxHealth, then adds effect 5 at the unit's
        // position.
        if (amount <= 0) return;
        health += amount;
        if (health > maxHealth) health = maxHealth;
        updateSprite();
        effects.addEffect(5, x, y);
    }

    public final byte getDropType() { return dropType; }

    public final boolean moveX() {
        // Tests the x move alone, so only a blocked axis is zeroed and moveY's axis keeps its
        // velocity.
        if (world.map.findCollisionTypeAt(graphics, sprites[spriteIndex], velX, 0) != -1) {
            velX = 0;
            return true;
        }
        return false;
    }

    public final boolean moveY() {
        if (world.map.findCollisionTypeAt(graphics, sprites[spriteIndex], 0, velY) != -1) {
            velY = 0;
            return true;
        }
        return false;
    }

    public final boolean faceTowardWithSize(int targetX, int targetY, short threshold) {
        // The dead zone is half the threshold. aiMode below 3 chooses among eight directions, as
        // faceToward does.
        if (aiMode < 3) {
            if (targetX - (x + this.sprites[spriteIndex].width / 2) > threshold / 2) {
                if (targetY - (y + this.sprites[spriteIndex].height / 2) > threshold / 2) {
                    direction = 5;
                } else if (targetY - (y + this.sprites[spriteIndex].height / 2) < -threshold / 2) {
                    direction = 7;
                } else {
                    direction = 6;
                }
            } else if (targetX - (x + this.sprites[spriteIndex].width / 2) < -threshold / 2) {
                if (targetY - (y + this.sprites[spriteIndex].height / 2) > threshold / 2) {
                    direction = 3;
                } else if (targetY - (y + this.sprites[spriteIndex].height / 2) < -threshold / 2) {
                    direction = 1;
                } else {
                    direction = 2;
                }
            } else if (targetY - (y + this.sprites[spriteIndex].height / 2) > threshold / 2) {
                direction = 4;
            } else if (targetY - (y + this.sprites[spriteIndex].height / 2) < -threshold / 2) {
                direction = 0;
            } else {
                return true;
            }
        } else if (aiMode == 3) {
            if (targetX - (x + this.sprites[spriteIndex].width / 2) > threshold / 2) {
                direction = 6;
            } else if (targetX - (x + this.sprites[spriteIndex].width / 2) < -threshold / 2) {
                direction = 2;
            } else if (targetY - (y + this.sprites[spriteIndex].height / 2) > threshold / 2) {
                direction = 4;
            } else if (targetY - (y + this.sprites[spriteIndex].height / 2) < -threshold / 2) {
                direction = 0;
            } else {
                return true;
            }
        } else if (aiMode == 4) {
            if (targetY - (y + this.sprites[spriteIndex].height / 2) > threshold / 2) {
                direction = 4;
            } else if (targetY - (y + this.sprites[spriteIndex].height / 2) < -threshold / 2) {
                direction = 0;
            } else if (targetX - (x + this.sprites[spriteIndex].width / 2) > threshold / 2) {
                direction = 6;
            } else if (targetX - (x + this.sprites[spriteIndex].width / 2) < -threshold / 2) {
                direction = 2;
            } else {
                return true;
            }
        }
        return false;
    }
}
