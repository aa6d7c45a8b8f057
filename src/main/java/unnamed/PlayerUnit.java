/*
 * Runs the player's unit each frame. update picks hit candidates according to the character's
 * attack style, steps a mode-driven state machine, and on the first update of each attack passes
 * the candidates or the chosen target to applyAttacks. Candidates are kept as decimal id strings:
 * the id divided by 100 picks the enemies, boss, cars or monsters array and the remainder picks
 * the index. Styles 2 and 3 reset targeting, let refreshTargets fill one priority tier, then let
 * pickNearest store the closest live entry in targetId, which faceToward, applyAttacks and
 * drawSelected all read. playRun, advanceFrame and the type 3 charge sequence each own one ticks
 * slot and step their frame only once that slot reaches its threshold.
 */
package unnamed;

import java.util.Vector;
import main.MainCanvas;

/**
 * Player-side unit. Each update it builds a list of hit candidates in candidateIds and applies damage
 * once per attack animation. The list is cleared at the end of every update call.
 */
public final class PlayerUnit extends Unit {
    /**
     * Clamped to 0 to 100 by addMorale. Enemy kills add 2 and monster kills take 10, and update
     * raises StoryScreen.stageChanged once it reaches 0.
     */
    public byte morale;
    /**
     * Supplies the attack style (hitCount), the area radius (range), the attack run length
     * (damage), the damage dealt (hitPoints), cooldown and type.
     */
    public Actor character;
    private AnimatedSprite effectSprite;
    /**
     * Holds ids as strings, e.g. "7" for enemies[7], "100" for the boss and "203" for cars[3].
     * Each add is first checked with indexOf, so an id appears at most once per update.
     */
    private Vector candidateIds = new Vector();
    /**
     * Slot 0 is the type 3 charge frame drawn in mode 5. Slot 1 is the target indicator frame
     * driven by advanceFrame.
     */
    private byte[] animFrames = new byte[2];
    /**
     * Slot 0 paces playRun, slot 1 the type 3 charge frames and slot 2 advanceFrame. A slot is not
     * cleared when a sequence starts, so a leftover count carries into the next sequence.
     */
    private byte[] ticks = new byte[3];
    /**
     * Base threshold. advanceFrame steps every fifth call (counts 0 to 4), while playRun and the
     * charge subtract their length from it.
     */
    private byte tickLimit = 4;
    /**
     * Priority tier reached by refreshTargets: 1 attacking enemies, 2 rival cars when enraged or
     * alerted, 3 the boss, 4 other enemies, 5 rival cars otherwise, 6 monsters, and 0 when every
     * tier came up empty. pickNearest and the facing switch in update choose the array by this
     * tier.
     */
    private byte targetPhase = 0;
    /**
     * A value of -1 means no charge sequence is running. playRun sets the first frame on its
     * next call.
     */
    private byte runStart = -1;
    /**
     * Follows the same -1 rule for the type 3 charge frames. playRun sets it back to -1 when an
     * attack run ends, so the next attack starts its charge from the first frame.
     */
    private byte chargeStart = -1;
    /**
     * Stays -1 until advanceFrame starts a sequence and goes back to -1 when that sequence wraps.
     */
    private byte frameStart = -1;
    /**
     * Lets applyAttacks run only on the first mode 4 or 5 update. It is cleared when the attack
     * run finishes.
     */
    private boolean attackApplied;
    /**
     * Last id parsed by pickNearest, which also returns it. It is not necessarily the chosen
     * target.
     */
    private short candidateId;
    /**
     * -1 means no target. Styles 2 and 3 recompute it on every update.
     */
    private short targetId = -1;
    /**
     * Squared distance of the best target so far. It must be Integer.MAX_VALUE before a pass so
     * that the first live candidate wins.
     */
    private int nearestDistSq = Integer.MAX_VALUE;
    /**
     * drawSelected compares it with targetId to restart the indicator animation when the target
     * changes.
     */
    private short lastTargetId;
    /**
     * Kill counter raised by applyAttacks. It is separate from character.hitCount, which selects
     * the attack style.
     */
    public byte hitCount;
    /**
     * These flags are only read here: hasBonus makes every enemy kill count toward hitCount, and
     * enraged and alerted set the car tier and which car kills count.
     */
    public boolean hasBonus;
    public boolean enraged;
    public boolean alerted;

    /**
     * Starts at (100, 100) with speed 5, 500 max HP and full morale. kind is set to 1 here as well
     * as passed to the superclass.
     */
    public PlayerUnit(byte kind, Actor actor) {
        super((byte) 1);
        this.x = 100;
        this.y = 100;
        this.speed = 5;
        this.character = actor;
        this.setMaxHp(500);
        this.kind = 1;
        this.morale = 100;
        this.effectSprite = AnimatedSprite.load("eff9", "/newsprite/");
    }

    // Target ids: enemies are 0-99, the boss is 100, cars are 200+ and monsters are 300+.
    private void collectTargets(byte direction, short range) {
        // Refreshes the sprite first, because every hit test below uses this unit's current frame.
        this.updateSprite();
        byte i;
        for (i = 0; i < this.enemies.length; ++i) {
            // An enemy is skipped only when it is attacking and its mode is 0 or less.
            if ((!this.enemies[i].attacking || this.enemies[i].mode > 0) && this.sprites[this.spriteIndex].getCurrentFrame().hitsDirectionalZone(direction, this.x, this.y, this.enemies[i].getSprite(), range) && this.candidateIds.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                this.candidateIds.addElement(new StringBuffer().append("").append(i).toString());
            }
        }

        // The boss counts only while its mode is above 0.
        if (this.boss.mode > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsDirectionalZone(direction, this.x, this.y, this.boss.getSprite(), range) && this.candidateIds.indexOf("100") == -1) {
            this.candidateIds.addElement("100");
        }

        for (i = 0; i < this.cars.length; ++i) {
            // Cars are tested with their own frames array at this unit's spriteIndex, not with
            // this unit's sprites.
            if (this.cars[i].frames[this.spriteIndex].getCurrentFrame().hitsDirectionalZone(direction, this.x, this.y, this.cars[i].getSprite(), range) && this.candidateIds.indexOf(new StringBuffer().append("").append(i + 200).toString()) == -1) {
                this.candidateIds.addElement(new StringBuffer().append("").append(i + 200).toString());
            }
        }

        for (i = 0; i < this.monsters.length; ++i) {
            // Monsters get no state check here, unlike in refreshTargets, which also requires them
            // to be active and alive.
            if (this.sprites[this.spriteIndex].getCurrentFrame().hitsDirectionalZone(direction, this.x, this.y, this.monsters[i].getSprite(), range) && this.candidateIds.indexOf(new StringBuffer().append("").append(i + 300).toString()) == -1) {
                this.candidateIds.addElement(new StringBuffer().append("").append(i + 300).toString());
            }
        }

    }

    /**
     * Reports the character's hitCount. It selects the attack style in update.
     */
    public final byte getAttackStyle() {
        return this.character.hitCount;
    }

    /**
     * Apart from the effect sprite, modes 1 and 3 and any mode above 5 draw nothing. Modes 4 and 5
     * lay the sprite for the character's type from m_Sprites over the body at animFrame, unless
     * the type is 8.
     */
    public final void render(int originX, int originY, AnimatedSprite[] m_Sprites) {
        // The effect sprite is drawn only while boardedCar is -1.
        if (this.boardedCar == -1) {
            // Placed in camera space 2 pixels above y and advanced by 50 ms per render call, so
            // its speed follows the render rate.
            this.effectSprite.setPosition(this.x + this.world.getCameraX(), this.y + this.world.getCameraY() - 2);
            this.effectSprite.advance(50L);
            this.effectSprite.paint(this.graphics);
        }

        if (this.mode == 0) {
            this.draw(originX, originY);
        } else if (this.mode == 2) {
            this.draw(originX, originY);
        } else if (this.mode == 4) {
            this.draw(originX, originY);
            if (this.character.type != 8) {
                m_Sprites[this.character.type].frameIndex = this.animFrame;
                m_Sprites[this.character.type].setPosition(originX + this.x, originY + this.y);
                m_Sprites[this.character.type].paint(this.graphics);
            }
        } else if (this.mode == 5) {
            // Type 3 draws its charge pose: sequence 5 at frame animFrames[0], which update holds
            // on the last charge frame.
            if (this.character.type == 3) {
                this.sprites[this.spriteIndex].setPosition(this.x, this.y);
                this.sprites[this.spriteIndex].setSequence(this.mode);
                this.sprites[this.spriteIndex].frameIndex = this.animFrames[0];
                this.sprites[this.spriteIndex].paintAt(this.graphics, originX, originY);
            } else {
                this.draw(originX, originY);
            }

            if (this.character.type != 8) {
                m_Sprites[this.character.type].frameIndex = this.animFrame;
                m_Sprites[this.character.type].setPosition(originX + this.x, originY + this.y);
                m_Sprites[this.character.type].paint(this.graphics);
            }
        }

    }

    /**
     * Steps animFrame through length frames starting at length * dir, and returns true on the step
     * past the last frame, resetting runStart and chargeStart. Example with damage 3 and direction
     * 2: the frames are 6, 7 and 8, stepping every second call because the threshold is 4 - 3 = 1,
     * and the step to 9 ends the run. With length 4 or more the threshold is 0 or below, so it
     * steps on every call and ticks[0] stays 0.
     */
    private boolean playRun(byte length, byte dir) {
        if (this.runStart == -1) {
            this.runStart = (byte) (length * dir);
            this.animFrame = this.runStart;
        } else {
            boolean due;
            // A longer run shortens the wait between frames, because the threshold is tickLimit -
            // length.
            if (this.ticks[0] >= this.tickLimit - length) {
                this.ticks[0] = 0;
                due = true;
            } else {
                this.ticks[0]++;
                due = false;
            }

            if (due) {
                ++this.animFrame;
                if (this.animFrame < this.runStart || this.animFrame >= this.runStart + length) {
                    this.runStart = -1;
                    this.chargeStart = -1;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts animFrames[1] from 0 to frames - 1, one step per threshold pass, then resets it to 0
     * and returns true. drawSelected uses it for a 4-frame intro and a 2-frame loop.
     */
    private boolean advanceFrame(byte frames, byte loops) {
        if (this.frameStart == -1) {
            // The start is always 0, whatever frames is.
            this.frameStart = (byte) (frames * 0);
            this.animFrames[1] = this.frameStart;
        } else {
            boolean due;
            // Unlike playRun, the threshold does not depend on length. With tickLimit 4 the
            // counter goes 0, 1, 2, 3, 4, so the fifth call steps.
            if (this.ticks[2] >= this.tickLimit) {
                this.ticks[2] = 0;
                due = true;
            } else {
                this.ticks[2]++;
                due = false;
            }

            if (due) {
                ++this.animFrames[1];
                if (this.animFrames[1] < this.frameStart || this.animFrames[1] >= this.frameStart + frames) {
                    this.animFrames[1] = 0;
                    this.frameStart = -1;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Primary per-frame update: targeting, movement, animation, and state transitions.
     */
    public final void update() {
        // Styles 0 and 1 gather every target in the facing zone of 15 or 30. Style 2 keeps only
        // the nearest target in the first non-empty tier. Style 3 picks that target, then gathers
        // everything within character.range of it.
        if (this.character.hitCount == 0) {
            this.collectTargets(this.direction, (short) 15);
        } else if (this.character.hitCount == 1) {
            this.collectTargets(this.direction, (short) 30);
        } else if (this.character.hitCount == 2) {
            this.resetTargeting();
            this.refreshTargets((short) 150, this.world.getCameraX(), this.world.getCameraY());
            this.pickNearest(this.candidateIds);
        } else if (this.character.hitCount == 3) {
            this.resetTargeting();
            this.refreshTargets((short) 150, this.world.getCameraX(), this.world.getCameraY());
            this.pickNearest(this.candidateIds);
            // Drops the tier list so it can be rebuilt from targets around the chosen one; only
            // targetId carries over.
            this.candidateIds.removeAllElements();
            if (this.targetId != -1) {
                short range = (short) this.character.range;
                int posX = this.world.getCameraX();
                int posY = this.world.getCameraY();
                this.updateSprite();
                posX = 0;
                posY = 0;
                // Id 100 gives 100 / 100 = 1 and selects the boss. An id such as 305 gives 3 and
                // monsters[5].
                switch (this.targetId / 100) {
                    case 0 -> {
                        posX = this.enemies[this.targetId % 100].x;
                        posY = this.enemies[this.targetId % 100].y;
                    }
                    case 1 -> {
                        posX = this.boss.x;
                        posY = this.boss.y;
                    }
                    case 2 -> {
                        posX = this.cars[this.targetId % 100].posX;
                        posY = this.cars[this.targetId % 100].posY;
                    }
                    case 3 -> {
                        posX = this.monsters[this.targetId % 100].x;
                        posY = this.monsters[this.targetId % 100].y;
                    }
                }

                for(byte i = 0; i < this.enemies.length; ++i) {
                    // Uses the same filters as collectTargets, but the zone is centered on the
                    // chosen target's position instead of facing out from the player.
                    if ((!this.enemies[i].attacking || this.enemies[i].mode > 0) && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(posX, posY, this.enemies[i].getSprite(), range) && this.candidateIds.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                        this.candidateIds.addElement(new StringBuffer().append("").append(i).toString());
                    }
                }

                if (this.boss.mode > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(posX, posY, this.boss.getSprite(), range) && this.candidateIds.indexOf("100") == -1) {
                    this.candidateIds.addElement("100");
                }

                for(byte i = 0; i < this.cars.length; ++i) {
                    if (this.cars[i].frames[this.spriteIndex].getCurrentFrame().hitsCenteredZone(posX, posY, this.cars[i].getSprite(), range) && this.candidateIds.indexOf(new StringBuffer().append("").append(i + 200).toString()) == -1) {
                        this.candidateIds.addElement(new StringBuffer().append("").append(i + 200).toString());
                    }
                }

                for(byte i = 0; i < this.monsters.length; ++i) {
                    if (this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(posX, posY, this.monsters[i].getSprite(), range) && this.candidateIds.indexOf(new StringBuffer().append("").append(i + 300).toString()) == -1) {
                        this.candidateIds.addElement(new StringBuffer().append("").append(i + 300).toString());
                    }
                }
            }
        }

        // Death overrides whatever mode was running. animFrame is direction plus 4 modulo 8, e.g.
        // direction 6 gives (6 + 4) % 8 = 2.
        if (this.isDead()) {
            this.mode = 3;
            this.animFrame = (byte)((this.direction + 4) % 8);
        }

        label195:
        {
            // Mode 0 is free movement: move with collision, check collisions, let the camera
            // follow the new position and velocity, then advance the animation.
            if (this.mode == 0) {
                this.updateSprite();
                this.moveWithCollision();
                this.checkCollisions(false);
                this.world.followTarget(this.x, this.y, this.velX, this.velY);
                this.advance();
            } else if (this.mode == 2) {
                // Mode 2 plays a one-frame run at frame direction. With ticks[0] at 0 it ends on
                // the fifth call, counting the call that starts it. The unit then goes back to
                // mode 0 with animFrame direction * 4 (direction 3 gives 12), or to mode 3 if
                // dead.
                boolean blocked = this.playRun((byte) 1, this.direction);
                if (blocked) {
                    if (this.isDead()) {
                        this.mode = 3;
                        this.animFrame = (byte)((this.direction + 4) % 8);
                    } else {
                        this.mode = 0;
                        this.animFrame = (byte)(this.direction << 2);
                    }
                }
            } else if (this.mode == 3) {
                // Mode 3 only raises the stage flag on each update; nothing moves.
                StoryScreen.stageChanged = true;
            } else {
                // Modes other than 0, 2, 3, 4 and 5 go straight to the morale check.
                if (this.mode != 4) {
                    if (this.mode != 5) {
                        break label195;
                    }
                }

                // Turns toward the chosen target while attacking. The tier in targetPhase, not the
                // id, decides which array is read.
                if (this.character.hitCount >= 2 && this.targetId != -1) {
                    switch (this.targetPhase) {
                        case 1 -> this.faceToward(this.enemies[this.targetId % 100].getCenterX(), this.enemies[this.targetId % 100].getCenterY());
                        case 2 -> this.faceToward(this.cars[this.targetId % 100].getCenterX(), this.cars[this.targetId % 100].getCenterY());
                        case 3 -> this.faceToward(this.boss.getCenterX(), this.boss.getCenterY());
                        case 4 -> this.faceToward(this.enemies[this.targetId % 100].getCenterX(), this.enemies[this.targetId % 100].getCenterY());
                        case 5 -> this.faceToward(this.cars[this.targetId % 100].getCenterX(), this.cars[this.targetId % 100].getCenterY());
                        case 6 -> this.faceToward(this.monsters[this.targetId % 100].getCenterX(), this.monsters[this.targetId % 100].getCenterY());
                    }
                }

                // Runs before playRun, so the hit lands on the attack's first update while
                // candidateIds still holds this update's targets.
                if (!this.attackApplied) {
                    this.applyAttacks();
                    this.attackApplied = true;
                }

                // Type 3 charge frames run from direction * 3 to direction * 3 + 2, e.g. 6, 7 and
                // 8 for direction 2. The threshold 4 - 5 = -1 is always met, so the frame steps on
                // every update and then holds on the last frame until playRun clears chargeStart.
                if (this.character.type == 3) {
                    byte direction = this.direction;
                    int frames = 3;
                    if (this.chargeStart == -1) {
                        this.chargeStart = (byte)(direction * frames);
                        this.animFrames[0] = this.chargeStart;
                    } else {
                        int due = 5;
                        if (this.ticks[1] >= this.tickLimit - due) {
                            this.ticks[1] = 0;
                            boolean flag = true;
                            if (flag) {
                                ++this.animFrames[0];
                                if (this.animFrames[0] < this.chargeStart || this.animFrames[0] >= this.chargeStart + frames) {
                                    this.animFrames[0] = (byte)(this.chargeStart + frames - 1);
                                }
                            }
                        } else {
                            ++this.ticks[1];
                        }
                    }
                }

                // The attack run is character.damage frames long, starts at damage * direction,
                // and shares ticks[0] with mode 2.
                boolean done = this.playRun(this.character.damage, this.direction);
                if (done) {
                    this.mode = 0;
                    this.animFrame = (byte)(this.direction << 2);
                    this.attackApplied = false;
                    // Each finished attack uses up one cooldown charge. The charge that brings it
                    // to 0 switches the character to type 8, which render does not overlay.
                    if (this.character.cooldown > 0) {
                        --this.character.cooldown;
                        if (this.character.cooldown == 0) {
                            this.character.setType((byte)8);
                        }
                    }
                } else if (this.mode == 4 && this.animFrame % 2 == 0 && this.ticks[0] == 1) {
                    MainCanvas.soundPlayer.play("/sound/fight.wav", "audio/X-wav", 1, false);
                }
            }
        }

        // Checked on every update whatever the mode, so morale at 0 raises the flag even while
        // moving.
        if (this.morale <= 0) {
            StoryScreen.stageChanged = true;
        }

        this.candidateIds.removeAllElements();
    }

    /**
     * Fills candidateIds from the first tier, starting at targetPhase, that finds anything in a
     * zone of 150 centered on the player, and leaves targetPhase on that tier. An empty tier falls
     * through to the next one in the same call, and after tier 6 the phase becomes 0 with no
     * candidates. For example, with no attacking enemies and neither flag set, tiers 1 and 2 are
     * empty, and a boss in range leaves the phase at 3 with the single id 100.
     */
    private void refreshTargets(short radius, int hitboxA, int hitboxB) {
        this.updateSprite();
        byte i;
        if (this.targetPhase == 1) {
            for(i = 0; i < this.enemies.length; ++i) {
                // Tier 1 takes enemies that are active, alive, attacking and in a mode above 0.
                if (this.enemies[i].active && this.enemies[i].health > 0 && this.enemies[i].attacking && this.enemies[i].mode > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.enemies[i].getSprite(), (short)150) && this.candidateIds.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                    this.candidateIds.addElement(new StringBuffer().append("").append(i).toString());
                }
            }

            if (this.candidateIds.isEmpty()) {
                this.targetPhase = 2;
            }
        }

        if (this.targetPhase == 2) {
            // Rival cars come before the boss only while enraged or alerted. Otherwise they wait
            // until tier 5.
            if (this.enraged || this.alerted) {
                for(i = 0; i < this.cars.length; ++i) {
                    if (this.cars[i].isRival && this.cars[i].health > 0 && this.cars[i].frames[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.cars[i].getSprite(), (short)150) && this.candidateIds.indexOf(new StringBuffer().append("").append(i + 200).toString()) == -1) {
                        this.candidateIds.addElement(new StringBuffer().append("").append(i + 200).toString());
                    }
                }
            }

            if (this.candidateIds.isEmpty()) {
                this.targetPhase = 3;
            }
        }

        if (this.targetPhase == 3) {
            if (this.boss.mode > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.boss.getSprite(), (short)150) && this.candidateIds.indexOf("100") == -1) {
                this.candidateIds.addElement("100");
            }

            if (this.candidateIds.isEmpty()) {
                this.targetPhase = 4;
            }
        }

        if (this.targetPhase == 4) {
            for(i = 0; i < this.enemies.length; ++i) {
                // Tier 4 takes active, living enemies that are not attacking.
                if (this.enemies[i].active && this.enemies[i].health > 0 && !this.enemies[i].attacking && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.enemies[i].getSprite(), (short)150) && this.candidateIds.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                    this.candidateIds.addElement(new StringBuffer().append("").append(i).toString());
                }
            }

            if (this.candidateIds.isEmpty()) {
                this.targetPhase = 5;
            }
        }

        if (this.targetPhase == 5) {
            if (!this.enraged && !this.alerted) {
                for(i = 0; i < this.cars.length; ++i) {
                    if (this.cars[i].isRival && this.cars[i].health > 0 && this.cars[i].frames[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.cars[i].getSprite(), (short)150) && this.candidateIds.indexOf(new StringBuffer().append("").append(i + 200).toString()) == -1) {
                        this.candidateIds.addElement(new StringBuffer().append("").append(i + 200).toString());
                    }
                }
            }

            if (this.candidateIds.isEmpty()) {
                this.targetPhase = 6;
            }
        }

        if (this.targetPhase == 6) {
            for(i = 0; i < this.monsters.length; ++i) {
                // The last tier requires monsters to be active and alive. If it is also empty, the
                // phase drops to 0.
                if (this.monsters[i].active && this.monsters[i].health > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.monsters[i].getSprite(), (short)150) && this.candidateIds.indexOf(new StringBuffer().append("").append(i + 300).toString()) == -1) {
                    this.candidateIds.addElement(new StringBuffer().append("").append(i + 300).toString());
                }
            }

            if (this.candidateIds.isEmpty()) {
                this.targetPhase = 0;
            }
        }

    }

    /**
     * Walks the candidates, parsing each id, and keeps in targetId the one nearest the player by
     * squared distance that is not dead or destroyed. The tier decides which array each id
     * indexes, which works because refreshTargets fills only one tier. Ties keep the earlier
     * candidate, because the comparison is strict.
     */
    private short pickNearest(Vector candidates) {
        for(byte i = 0; i < candidates.size(); ++i) {
            this.candidateId = Short.parseShort(candidates.elementAt(i).toString());
            if (this.targetPhase == 1) {
                if (this.isNearerThanBest(this.enemies[this.candidateId % 100].x, this.enemies[this.candidateId % 100].y) && !this.enemies[this.candidateId % 100].isDead()) {
                    this.nearestDistSq = (this.x - this.enemies[this.candidateId % 100].x) * (this.x - this.enemies[this.candidateId % 100].x) + (this.y - this.enemies[this.candidateId % 100].y) * (this.y - this.enemies[this.candidateId % 100].y);
                    this.targetId = this.candidateId;
                }
            } else if (this.targetPhase == 2) {
                if (this.isNearerThanBest(this.cars[this.candidateId % 100].posX, this.cars[this.candidateId % 100].posY) && !this.cars[this.candidateId % 100].destroyed) {
                    this.nearestDistSq = (this.x - this.cars[this.candidateId % 100].posX) * (this.x - this.cars[this.candidateId % 100].posX) + (this.y - this.cars[this.candidateId % 100].posY) * (this.y - this.cars[this.candidateId % 100].posY);
                    this.targetId = this.candidateId;
                }
            } else if (this.targetPhase == 3) {
                // The boss passes its id 100 as candidateId, so targetId becomes 100.
                if (this.isNearerThanBest(this.boss.x, this.boss.y) && !this.boss.isDead()) {
                    this.nearestDistSq = (this.x - this.boss.x) * (this.x - this.boss.x) + (this.y - this.boss.y) * (this.y - this.boss.y);
                    this.targetId = this.candidateId;
                }
            } else if (this.targetPhase == 4) {
                if (this.isNearerThanBest(this.enemies[this.candidateId % 100].x, this.enemies[this.candidateId % 100].y) && !this.enemies[this.candidateId % 100].isDead()) {
                    this.nearestDistSq = (this.x - this.enemies[this.candidateId % 100].x) * (this.x - this.enemies[this.candidateId % 100].x) + (this.y - this.enemies[this.candidateId % 100].y) * (this.y - this.enemies[this.candidateId % 100].y);
                    this.targetId = this.candidateId;
                }
            } else if (this.targetPhase == 5) {
                if (this.isNearerThanBest(this.cars[this.candidateId % 100].posX, this.cars[this.candidateId % 100].posY) && !this.cars[this.candidateId % 100].destroyed) {
                    this.nearestDistSq = (this.x - this.cars[this.candidateId % 100].posX) * (this.x - this.cars[this.candidateId % 100].posX) + (this.y - this.cars[this.candidateId % 100].posY) * (this.y - this.cars[this.candidateId % 100].posY);
                    this.targetId = this.candidateId;
                }
            } else if (this.targetPhase == 6 && this.isNearerThanBest(this.monsters[this.candidateId % 100].x, this.monsters[this.candidateId % 100].y) && !this.monsters[this.candidateId % 100].isDead()) {
                this.nearestDistSq = (this.x - this.monsters[this.candidateId % 100].x) * (this.x - this.monsters[this.candidateId % 100].x) + (this.y - this.monsters[this.candidateId % 100].y) * (this.y - this.monsters[this.candidateId % 100].y);
                this.targetId = this.candidateId;
            }
        }

        return this.candidateId;
    }

    /**
     * Compares squared distances, so no square root is needed. From (100, 100), a target at (103,
     * 104) scores 9 + 16 = 25 and wins if the best so far is above 25.
     */
    private boolean isNearerThanBest(int targetX, int targetY) {
        return this.nearestDistSq > (this.x - targetX) * (this.x - targetX) + (this.y - targetY) * (this.y - targetY);
    }

    /**
     * Draws the indicator over the chosen target for styles 2 and 3 while not in a car. A new
     * target restarts sequence 0, which plays 4 frames once; sequence 1 then loops 2 frames. Both
     * use animFrames[1] through advanceFrame.
     */
    public final void drawSelected(int originX, int originY, AnimatedSprite indicator) {
        if (this.targetId != -1 && this.character.hitCount >= 2) {
            if (this.boardedCar == -1) {
                if (this.lastTargetId != this.targetId) {
                    this.lastTargetId = this.targetId;
                    indicator.setSequence(0);
                    this.animFrames[1] = 0;
                }

                // The switch to sequence 1 happens on the same call in which the intro wraps, so
                // the loop starts at frame 0.
                if (indicator.sequenceId == 0) {
                    if (this.advanceFrame((byte) 4, (byte) 0)) {
                        indicator.setSequence(1);
                    }
                }

                if (indicator.sequenceId == 1) {
                    this.advanceFrame((byte) 2, (byte) 0);
                }

                // Places the indicator at the target's position plus the origin. Cars use posX and
                // posY.
                switch (this.targetId / 100) {
                    case 0 -> {
                        indicator.frameIndex = this.animFrames[1];
                        indicator.setPosition(originX + this.enemies[this.targetId % 100].x, originY + this.enemies[this.targetId % 100].y);
                        indicator.paint(this.graphics);
                    }
                    case 1 -> {
                        indicator.frameIndex = this.animFrames[1];
                        indicator.setPosition(originX + this.boss.x, originY + this.boss.y);
                        indicator.paint(this.graphics);
                    }
                    case 2 -> {
                        indicator.frameIndex = this.animFrames[1];
                        indicator.setPosition(originX + this.cars[this.targetId % 100].posX, originY + this.cars[this.targetId % 100].posY);
                        indicator.paint(this.graphics);
                    }
                    case 3 -> {
                        indicator.frameIndex = this.animFrames[1];
                        indicator.setPosition(originX + this.monsters[this.targetId % 100].x, originY + this.monsters[this.targetId % 100].y);
                        indicator.paint(this.graphics);
                    }
                }

            }
        }
    }

    /**
     * hitCount 2 hits only the chosen target. Other styles hit every collected candidate, and type
     * 3 also plays effect 2 on the chosen target. Killing an enemy adds 2 morale. Killing a monster
     * costs 10 morale. hitCount increases for kills of attacking enemies, or of any enemy with
     * hasBonus. It also increases for car kills while alerted, or while enraged if the target's
     * type is 2 or 3.
     */
    private void applyAttacks() {
        // Style 2 hits the chosen target whether or not it was collected this update, and does
        // nothing when no target was found.
        if (this.character.hitCount == 2) {
            if (this.targetId != -1) {
                switch (this.targetId / 100) {
                    case 0 -> {
                        // A hit target goes into mode 2 with animFrame set to its direction.
                        this.enemies[this.targetId % 100].mode = 2;
                        this.enemies[this.targetId % 100].animFrame = this.enemies[this.targetId % 100].direction;
                        if (this.enemies[this.targetId % 100].takeDamage(this.character.hitPoints, true)) {
                            if (this.hasBonus) {
                                ++this.hitCount;
                            } else if (this.enemies[this.targetId % 100].attacking) {
                                ++this.hitCount;
                            }

                            this.addMorale((byte)2);
                            // Kill effect 0 uses a random variant. Effect 3 below plays on every
                            // hit, kill or not.
                            this.effects.play(0, this.enemies[this.targetId % 100].x, this.enemies[this.targetId % 100].y, Math.abs(this.random.nextInt()) % 7);
                        }

                        this.effects.play(3, this.enemies[this.targetId % 100].x, this.enemies[this.targetId % 100].y);
                    }
                    case 1 -> {
                        this.boss.mode = 2;
                        this.boss.animFrame = this.boss.direction;
                        // A boss hit here gives no morale, no kill count and no kill effect.
                        this.boss.takeDamage(this.character.hitPoints, true);
                        this.effects.play(3, this.boss.x, this.boss.y);
                    }
                    case 2 -> {
                        // Short-circuiting means the kill-count check runs only when applyDamage
                        // returns true. With alerted set any car counts; with only enraged set,
                        // just models 2 and 3 count.
                        if (this.cars[this.targetId % 100].applyDamage(this.character.hitPoints) && (this.alerted || this.enraged && (this.cars[this.targetId % 100].modelIndex == 2 || this.cars[this.targetId % 100].modelIndex == 3))) {
                            ++this.hitCount;
                        }

                        this.effects.play(3, this.cars[this.targetId % 100].posX, this.cars[this.targetId % 100].posY);
                    }
                    case 3 -> {
                        this.monsters[this.targetId % 100].mode = 2;
                        this.monsters[this.targetId % 100].animFrame = this.monsters[this.targetId % 100].direction;
                        if (this.monsters[this.targetId % 100].takeDamage(this.character.hitPoints, true)) {
                            this.addMorale((byte)-10);
                        }

                        this.effects.play(3, this.monsters[this.targetId % 100].x, this.monsters[this.targetId % 100].y);
                    }
                }
            }

        } else {
            // Styles 0, 1 and 3 take this branch. Styles 0 and 1 never reset targetId, so it holds
            // whatever the last style 2 or 3 pass left.
            if (this.character.type == 3 && this.targetId != -1) {
                switch (this.targetId / 100) {
                    case 0 -> this.effects.play(2, this.enemies[this.targetId % 100].x, this.enemies[this.targetId % 100].y);
                    case 1 -> this.effects.play(2, this.boss.x, this.boss.y);
                    case 2 -> this.effects.play(2, this.cars[this.targetId % 100].posX, this.cars[this.targetId % 100].posY);
                    case 3 -> this.effects.play(2, this.monsters[this.targetId % 100].x, this.monsters[this.targetId % 100].y);
                }
            }

            // Each entry is parsed again for every use. For "212", 212 / 100 = 2 and 212 % 100 =
            // 12, which selects cars[12].
            for(short idx = 0; idx < this.candidateIds.size(); ++idx) {
                switch (Short.parseShort(this.candidateIds.elementAt(idx).toString()) / 100) {
                    case 0 -> {
                        this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].mode = 2;
                        this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].animFrame = this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].direction;
                        if (this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].takeDamage(this.character.hitPoints, true)) {
                            if (this.hasBonus) {
                                ++this.hitCount;
                            } else if (this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].attacking) {
                                ++this.hitCount;
                            }

                            this.addMorale((byte)2);
                            this.effects.play(0, this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].x, this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].y, Math.abs(this.random.nextInt()) % 7);
                        }

                        // Only type 1 shows hit effect 3 for each candidate.
                        if (this.character.type == 1) {
                            this.effects.play(3, this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].x, this.enemies[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].y);
                        }
                    }
                    case 1 -> {
                        this.boss.mode = 2;
                        this.boss.animFrame = this.boss.direction;
                        // Unlike style 2, this branch plays kill effect 0 on the boss when
                        // takeDamage reports true.
                        if (this.boss.takeDamage(this.character.hitPoints, true)) {
                            this.effects.play(0, this.boss.x, this.boss.y, Math.abs(this.random.nextInt()) % 7);
                        }
                    }
                    case 2 -> {
                        if (this.cars[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].applyDamage(this.character.hitPoints) && (this.alerted || this.enraged && (this.cars[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].modelIndex == 2 || this.cars[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].modelIndex == 3))) {
                            ++this.hitCount;
                        }

                        if (this.character.type == 1) {
                            this.effects.play(3, this.cars[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].posX, this.cars[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].posY);
                        }
                    }
                    case 3 -> {
                        this.monsters[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].mode = 2;
                        this.monsters[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].animFrame = this.monsters[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].direction;
                        if (this.monsters[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].takeDamage(this.character.hitPoints, true)) {
                            this.addMorale((byte)-10);
                        }

                        if (this.character.type == 1) {
                            this.effects.play(3, this.monsters[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].x, this.monsters[Short.parseShort(this.candidateIds.elementAt(idx).toString()) % 100].y);
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs before refreshTargets in styles 2 and 3, so each update picks the target afresh
     * starting from tier 1.
     */
    private void resetTargeting() {
        this.nearestDistSq = Integer.MAX_VALUE;
        this.candidateId = 0;
        this.targetPhase = 1;
        this.targetId = -1;
    }

    /**
     * Takes the center from the current sprite's size, e.g. x 40 with width 24 gives 52. Integer
     * division drops the half pixel for odd widths.
     */
    public final int getCenterX() {
        return this.x + this.sprites[this.spriteIndex].width / 2;
    }

    public final int getCenterY() {
        return this.y + this.sprites[this.spriteIndex].height / 2;
    }

    /**
     * Adds, then clamps to 0 to 100, e.g. morale 5 with -10 gives -5, which becomes 0. morale is a
     * byte, so the sum must stay within -128 to 127 before clamping; the amounts 2 and -10 on a
     * value from 0 to 100 keep it there.
     */
    public final void addMorale(byte amount) {
        this.morale += amount;
        if (this.morale > 100) {
            this.morale = 100;
        } else if (this.morale < 0) {
            this.morale = 0;
        }

    }
}
