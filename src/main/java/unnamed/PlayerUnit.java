package unnamed;

import java.util.Vector;
import main.MainCanvas;

/**
 * Player-side unit. Each update it builds a list of hit candidates in targets2 and applies damage
 * once per attack animation. The list is cleared at the end of every initSpawn call.
 */
public final class PlayerUnit extends Unit {
    public byte morale;
    public Actor character;
    private AnimatedSprite effectSprite;
    /**
     * Candidate ids are stored as decimal strings. indexOf compares them with equals, so the same
     * id is never added twice in one frame.
     */
    private Vector targets2 = new Vector();
    private byte[] animFrames = new byte[2];
    private byte[] ticks = new byte[3];
    private byte tickLimit = 4;
    private byte targetPhase = 0;
    /**
     * A value of -1 means no charge sequence is running. advanceCharge sets the first frame on its
     * next call.
     */
    private byte sequenceStart = -1;
    private byte chargeStart = -1;
    private byte frameStart = -1;
    private boolean initialized;
    /**
     * Holds the id of the candidate being examined. targetId holds the nearest one found so far.
     */
    private short nearestId;
    /**
     * Same id scheme as the candidate list. id / 100 picks the group and id % 100 the index, so
     * each group can address at most 100 entries. -1 means there is no target.
     */
    private short targetId = -1;
    /**
     * Squared distance to the current best target. resetTargeting sets it back to
     * Integer.MAX_VALUE so the first candidate always wins.
     */
    private int nearestDistSq = Integer.MAX_VALUE;
    private short lastTargetId;
    public byte hitCount;
    public boolean hasBonus;
    public boolean enraged;
    public boolean alerted;

    public PlayerUnit(byte kind, Actor actor) {
        super((byte) 1);
        this.x = 100;
        this.y = 100;
        this.speed = 5;
        this.character = actor;
        // Morale starts at its ceiling of 100. addMorale clamps it to the range 0 to 100.
        this.setMaxHp(500);
        this.kind = 1;
        this.morale = 100;
        this.effectSprite = AnimatedSprite.load("eff9", "/newsprite/");
    }

    // Target ids: tiles are 0-99, the scene is 100, targets are 200+ and layers are 300+.
    private void collectTargets(byte direction, short range) {
        this.updateSprite();
        byte i;
        for (i = 0; i < this.tiles.length; ++i) {
            if ((!this.tiles[i].attacking || this.tiles[i].mode > 0) && this.sprites[this.spriteIndex].getCurrentFrame().hitsDirectionalZone(direction, this.x, this.y, this.tiles[i].getSprite(), range) && this.targets2.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                this.targets2.addElement(new StringBuffer().append("").append(i).toString());
            }
        }

        if (this.scene.mode > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsDirectionalZone(direction, this.x, this.y, this.scene.getSprite(), range) && this.targets2.indexOf("100") == -1) {
            this.targets2.addElement("100");
        }

        for (i = 0; i < this.targets.length; ++i) {
            if (this.targets[i].frames[this.spriteIndex].getCurrentFrame().hitsDirectionalZone(direction, this.x, this.y, this.targets[i].getSprite(), range) && this.targets2.indexOf(new StringBuffer().append("").append(i + 200).toString()) == -1) {
                this.targets2.addElement(new StringBuffer().append("").append(i + 200).toString());
            }
        }

        for (i = 0; i < this.layers.length; ++i) {
            if (this.sprites[this.spriteIndex].getCurrentFrame().hitsDirectionalZone(direction, this.x, this.y, this.layers[i].getSprite(), range) && this.targets2.indexOf(new StringBuffer().append("").append(i + 300).toString()) == -1) {
                this.targets2.addElement(new StringBuffer().append("").append(i + 300).toString());
            }
        }

    }

    /**
     * Reports the character's hitCount. It selects the attack style in initSpawn.
     */
    public final byte getPhase() {
        return this.character.hitCount;
    }

    public final void render(int originX, int originY, AnimatedSprite[] m_Sprites) {
        // The effect sprite is drawn only while nextDirection is -1.
        if (this.nextDirection == -1) {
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
            // Type 8 has no overlay sprite. m_Sprites is indexed by type only for the other types.
            if (this.character.type != 8) {
                m_Sprites[this.character.type].frameIndex = this.animFrame;
                m_Sprites[this.character.type].setPosition(originX + this.x, originY + this.y);
                m_Sprites[this.character.type].paint(this.graphics);
            }
        } else if (this.mode == 5) {
            // Type 3 draws its own charge frame from animFrames[0] instead of the shared
            // animFrame.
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

    private boolean advanceCharge(byte charges, byte delay) {
        if (this.sequenceStart == -1) {
            this.sequenceStart = (byte) (charges * delay);
            this.animFrame = this.sequenceStart;
        } else {
            boolean due;
            // More charges shorten the wait between frames, because the threshold is tickLimit -
            // charges.
            if (this.ticks[0] >= this.tickLimit - charges) {
                this.ticks[0] = 0;
                due = true;
            } else {
                this.ticks[0]++;
                due = false;
            }

            if (due) {
                ++this.animFrame;
                if (this.animFrame < this.sequenceStart || this.animFrame >= this.sequenceStart + charges) {
                    this.sequenceStart = -1;
                    this.chargeStart = -1;
                    return true;
                }
            }
        }

        return false;
    }

    private boolean advanceFrame(byte frames, byte loops) {
        if (this.frameStart == -1) {
            this.frameStart = (byte) (frames * 0);
            this.animFrames[1] = this.frameStart;
        } else {
            boolean due;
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
    public final void initSpawn() {
        if (this.character.hitCount == 0) {
            this.collectTargets(this.direction, (short) 15);
        } else if (this.character.hitCount == 1) {
            this.collectTargets(this.direction, (short) 30);
        } else if (this.character.hitCount == 2) {
            this.resetTargeting();
            this.refreshTargets((short) 150, this.world.getCameraX(), this.world.getCameraY());
            this.pickNearest(this.targets2);
        } else if (this.character.hitCount == 3) {
            this.resetTargeting();
            this.refreshTargets((short) 150, this.world.getCameraX(), this.world.getCameraY());
            this.pickNearest(this.targets2);
            // The list is rebuilt around the chosen target, so the candidates used for picking
            // must be dropped first.
            this.targets2.removeAllElements();
            if (this.targetId != -1) {
                short range = (short) this.character.range;
                int posX = this.world.getCameraX();
                int posY = this.world.getCameraY();
                this.updateSprite();
                // The camera values are overwritten here. The collision centre is the target's own
                // position.
                posX = 0;
                posY = 0;
                switch (this.targetId / 100) {
                    case 0 -> {
                        posX = this.tiles[this.targetId % 100].x;
                        posY = this.tiles[this.targetId % 100].y;
                    }
                    case 1 -> {
                        posX = this.scene.x;
                        posY = this.scene.y;
                    }
                    case 2 -> {
                        posX = this.targets[this.targetId % 100].posX;
                        posY = this.targets[this.targetId % 100].posY;
                    }
                    case 3 -> {
                        posX = this.layers[this.targetId % 100].x;
                        posY = this.layers[this.targetId % 100].y;
                    }
                }

                for(byte i = 0; i < this.tiles.length; ++i) {
                    if ((!this.tiles[i].attacking || this.tiles[i].mode > 0) && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(posX, posY, this.tiles[i].getSprite(), range) && this.targets2.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                        this.targets2.addElement(new StringBuffer().append("").append(i).toString());
                    }
                }

                if (this.scene.mode > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(posX, posY, this.scene.getSprite(), range) && this.targets2.indexOf("100") == -1) {
                    this.targets2.addElement("100");
                }

                for(byte i = 0; i < this.targets.length; ++i) {
                    if (this.targets[i].frames[this.spriteIndex].getCurrentFrame().hitsCenteredZone(posX, posY, this.targets[i].getSprite(), range) && this.targets2.indexOf(new StringBuffer().append("").append(i + 200).toString()) == -1) {
                        this.targets2.addElement(new StringBuffer().append("").append(i + 200).toString());
                    }
                }

                for(byte i = 0; i < this.layers.length; ++i) {
                    if (this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(posX, posY, this.layers[i].getSprite(), range) && this.targets2.indexOf(new StringBuffer().append("").append(i + 300).toString()) == -1) {
                        this.targets2.addElement(new StringBuffer().append("").append(i + 300).toString());
                    }
                }
            }
        }

        // Death overrides any other mode. The death frame is the facing plus 4, modulo 8, giving
        // the opposite of the eight directions.
        if (this.isDead()) {
            this.mode = 3;
            this.animFrame = (byte)((this.direction + 4) % 8);
        }

        label195:
        {
            if (this.mode == 0) {
                this.updateSprite();
                this.moveWithCollision();
                this.checkCollisions(false);
                this.world.followTarget(this.x, this.y, this.velX, this.velY);
                this.advance();
            } else if (this.mode == 2) {
                // Mode 2 plays a one-frame reaction. Afterwards the unit returns to idle, or to
                // death if its health ran out meanwhile.
                boolean blocked = this.advanceCharge((byte) 1, this.direction);
                if (blocked) {
                    if (this.isDead()) {
                        this.mode = 3;
                        this.animFrame = (byte)((this.direction + 4) % 8);
                    } else {
                        this.mode = 0;
                        // In idle, each direction owns 4 frames, starting at direction * 4.
                        this.animFrame = (byte)(this.direction << 2);
                    }
                }
            } else if (this.mode == 3) {
                StoryScreen.stageChanged = true;
            } else {
                if (this.mode != 4) {
                    if (this.mode != 5) {
                        break label195;
                    }
                }

                // The face-target phase must match the group that targetId came from.
                // refreshTargets sets both together.
                if (this.character.hitCount >= 2 && this.targetId != -1) {
                    switch (this.targetPhase) {
                        case 1 -> this.faceToward(this.tiles[this.targetId % 100].getCenterX(), this.tiles[this.targetId % 100].getCenterY());
                        case 2 -> this.faceToward(this.targets[this.targetId % 100].getCenterX(), this.targets[this.targetId % 100].getCenterY());
                        case 3 -> this.faceToward(this.scene.getCenterX(), this.scene.getCenterY());
                        case 4 -> this.faceToward(this.tiles[this.targetId % 100].getCenterX(), this.tiles[this.targetId % 100].getCenterY());
                        case 5 -> this.faceToward(this.targets[this.targetId % 100].getCenterX(), this.targets[this.targetId % 100].getCenterY());
                        case 6 -> this.faceToward(this.layers[this.targetId % 100].getCenterX(), this.layers[this.targetId % 100].getCenterY());
                    }
                }

                // Damage is applied once at the start of each attack animation. The flag is
                // cleared when the animation finishes.
                if (!this.initialized) {
                    this.applyAttacks();
                    this.initialized = true;
                }

                if (this.character.type == 3) {
                    byte direction = this.direction;
                    int frames = 3;
                    if (this.chargeStart == -1) {
                        this.chargeStart = (byte)(direction * frames);
                        this.animFrames[0] = this.chargeStart;
                    } else {
                        int due = 5;
                        // tickLimit - 5 is -1, so this branch runs on every call. The charge frame
                        // advances each update and then holds on the last of its 3 frames rather
                        // than wrapping.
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

                boolean done = this.advanceCharge(this.character.damage, this.direction);
                if (done) {
                    this.mode = 0;
                    this.animFrame = (byte)(this.direction << 2);
                    this.initialized = false;
                    // Limited charges run out after this many finished attacks. At 0 the character
                    // becomes type 8, which has no overlay sprite. A value of 0 at the start means
                    // the charges are unlimited.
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

        // The level also fails when morale reaches 0, not only on death.
        if (this.morale <= 0) {
            StoryScreen.stageChanged = true;
        }

        this.targets2.removeAllElements();
    }

    private void refreshTargets(short radius, int hitboxA, int hitboxB) {
        this.updateSprite();
        byte i;
        if (this.targetPhase == 1) {
            for(i = 0; i < this.tiles.length; ++i) {
                if (this.tiles[i].active && this.tiles[i].health > 0 && this.tiles[i].attacking && this.tiles[i].mode > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.tiles[i].getSprite(), (short)150) && this.targets2.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                    this.targets2.addElement(new StringBuffer().append("").append(i).toString());
                }
            }

            if (this.targets2.isEmpty()) {
                this.targetPhase = 2;
            }
        }

        if (this.targetPhase == 2) {
            if (this.enraged || this.alerted) {
                for(i = 0; i < this.targets.length; ++i) {
                    if (this.targets[i].isRival && this.targets[i].health > 0 && this.targets[i].frames[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.targets[i].getSprite(), (short)150) && this.targets2.indexOf(new StringBuffer().append("").append(i + 200).toString()) == -1) {
                        this.targets2.addElement(new StringBuffer().append("").append(i + 200).toString());
                    }
                }
            }

            if (this.targets2.isEmpty()) {
                this.targetPhase = 3;
            }
        }

        if (this.targetPhase == 3) {
            if (this.scene.mode > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.scene.getSprite(), (short)150) && this.targets2.indexOf("100") == -1) {
                this.targets2.addElement("100");
            }

            if (this.targets2.isEmpty()) {
                this.targetPhase = 4;
            }
        }

        if (this.targetPhase == 4) {
            for(i = 0; i < this.tiles.length; ++i) {
                if (this.tiles[i].active && this.tiles[i].health > 0 && !this.tiles[i].attacking && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.tiles[i].getSprite(), (short)150) && this.targets2.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                    this.targets2.addElement(new StringBuffer().append("").append(i).toString());
                }
            }

            if (this.targets2.isEmpty()) {
                this.targetPhase = 5;
            }
        }

        if (this.targetPhase == 5) {
            if (!this.enraged && !this.alerted) {
                for(i = 0; i < this.targets.length; ++i) {
                    if (this.targets[i].isRival && this.targets[i].health > 0 && this.targets[i].frames[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.targets[i].getSprite(), (short)150) && this.targets2.indexOf(new StringBuffer().append("").append(i + 200).toString()) == -1) {
                        this.targets2.addElement(new StringBuffer().append("").append(i + 200).toString());
                    }
                }
            }

            if (this.targets2.isEmpty()) {
                this.targetPhase = 6;
            }
        }

        if (this.targetPhase == 6) {
            for(i = 0; i < this.layers.length; ++i) {
                if (this.layers[i].active && this.layers[i].health > 0 && this.sprites[this.spriteIndex].getCurrentFrame().hitsCenteredZone(this.x, this.y, this.layers[i].getSprite(), (short)150) && this.targets2.indexOf(new StringBuffer().append("").append(i + 300).toString()) == -1) {
                    this.targets2.addElement(new StringBuffer().append("").append(i + 300).toString());
                }
            }

            if (this.targets2.isEmpty()) {
                this.targetPhase = 0;
            }
        }

    }

    private short pickNearest(Vector candidates) {
        for(byte i = 0; i < candidates.size(); ++i) {
            this.nearestId = Short.parseShort(candidates.elementAt(i).toString());
            if (this.targetPhase == 1) {
                if (this.isNearerThanBest(this.tiles[this.nearestId % 100].x, this.tiles[this.nearestId % 100].y) && !this.tiles[this.nearestId % 100].isDead()) {
                    this.nearestDistSq = (this.x - this.tiles[this.nearestId % 100].x) * (this.x - this.tiles[this.nearestId % 100].x) + (this.y - this.tiles[this.nearestId % 100].y) * (this.y - this.tiles[this.nearestId % 100].y);
                    this.targetId = this.nearestId;
                }
            } else if (this.targetPhase == 2) {
                if (this.isNearerThanBest(this.targets[this.nearestId % 100].posX, this.targets[this.nearestId % 100].posY) && !this.targets[this.nearestId % 100].destroyed) {
                    this.nearestDistSq = (this.x - this.targets[this.nearestId % 100].posX) * (this.x - this.targets[this.nearestId % 100].posX) + (this.y - this.targets[this.nearestId % 100].posY) * (this.y - this.targets[this.nearestId % 100].posY);
                    this.targetId = this.nearestId;
                }
            } else if (this.targetPhase == 3) {
                if (this.isNearerThanBest(this.scene.x, this.scene.y) && !this.scene.isDead()) {
                    this.nearestDistSq = (this.x - this.scene.x) * (this.x - this.scene.x) + (this.y - this.scene.y) * (this.y - this.scene.y);
                    this.targetId = this.nearestId;
                }
            } else if (this.targetPhase == 4) {
                if (this.isNearerThanBest(this.tiles[this.nearestId % 100].x, this.tiles[this.nearestId % 100].y) && !this.tiles[this.nearestId % 100].isDead()) {
                    this.nearestDistSq = (this.x - this.tiles[this.nearestId % 100].x) * (this.x - this.tiles[this.nearestId % 100].x) + (this.y - this.tiles[this.nearestId % 100].y) * (this.y - this.tiles[this.nearestId % 100].y);
                    this.targetId = this.nearestId;
                }
            } else if (this.targetPhase == 5) {
                if (this.isNearerThanBest(this.targets[this.nearestId % 100].posX, this.targets[this.nearestId % 100].posY) && !this.targets[this.nearestId % 100].destroyed) {
                    this.nearestDistSq = (this.x - this.targets[this.nearestId % 100].posX) * (this.x - this.targets[this.nearestId % 100].posX) + (this.y - this.targets[this.nearestId % 100].posY) * (this.y - this.targets[this.nearestId % 100].posY);
                    this.targetId = this.nearestId;
                }
            } else if (this.targetPhase == 6 && this.isNearerThanBest(this.layers[this.nearestId % 100].x, this.layers[this.nearestId % 100].y) && !this.layers[this.nearestId % 100].isDead()) {
                this.nearestDistSq = (this.x - this.layers[this.nearestId % 100].x) * (this.x - this.layers[this.nearestId % 100].x) + (this.y - this.layers[this.nearestId % 100].y) * (this.y - this.layers[this.nearestId % 100].y);
                this.targetId = this.nearestId;
            }
        }

        return this.nearestId;
    }

    /**
     * The comparison is strict, so on equal distance the earlier candidate is kept.
     */
    private boolean isNearerThanBest(int targetX, int targetY) {
        return this.nearestDistSq > (this.x - targetX) * (this.x - targetX) + (this.y - targetY) * (this.y - targetY);
    }

    public final void drawSelected(int originX, int originY, AnimatedSprite indicator) {
        if (this.targetId != -1 && this.character.hitCount >= 2) {
            if (this.nextDirection == -1) {
                // A new target restarts the indicator with its 4-frame intro (sequence 0). After
                // the intro, the indicator loops the 2-frame sequence 1.
                if (this.lastTargetId != this.targetId) {
                    this.lastTargetId = this.targetId;
                    indicator.setSequence(0);
                    this.animFrames[1] = 0;
                }

                if (indicator.sequenceId == 0) {
                    if (this.advanceFrame((byte) 4, (byte) 0)) {
                        indicator.setSequence(1);
                    }
                }

                if (indicator.sequenceId == 1) {
                    this.advanceFrame((byte) 2, (byte) 0);
                }

                switch (this.targetId / 100) {
                    case 0 -> {
                        indicator.frameIndex = this.animFrames[1];
                        indicator.setPosition(originX + this.tiles[this.targetId % 100].x, originY + this.tiles[this.targetId % 100].y);
                        indicator.paint(this.graphics);
                    }
                    case 1 -> {
                        indicator.frameIndex = this.animFrames[1];
                        indicator.setPosition(originX + this.scene.x, originY + this.scene.y);
                        indicator.paint(this.graphics);
                    }
                    case 2 -> {
                        indicator.frameIndex = this.animFrames[1];
                        indicator.setPosition(originX + this.targets[this.targetId % 100].posX, originY + this.targets[this.targetId % 100].posY);
                        indicator.paint(this.graphics);
                    }
                    case 3 -> {
                        indicator.frameIndex = this.animFrames[1];
                        indicator.setPosition(originX + this.layers[this.targetId % 100].x, originY + this.layers[this.targetId % 100].y);
                        indicator.paint(this.graphics);
                    }
                }

            }
        }
    }

    /**
     * hitCount 2 hits only the chosen target. Other styles hit every collected candidate, and type
     * 3 also plays effect 2 on the chosen target. Killing a tile adds 2 morale. Killing a layer
     * costs 10 morale. hitCount increases for kills of attacking tiles, or of any tile with
     * hasBonus. It also increases for target kills while alerted, or while enraged if the target's
     * type is 2 or 3.
     */
    private void applyAttacks() {
        if (this.character.hitCount == 2) {
            if (this.targetId != -1) {
                switch (this.targetId / 100) {
                    case 0 -> {
                        this.tiles[this.targetId % 100].mode = 2;
                        this.tiles[this.targetId % 100].animFrame = this.tiles[this.targetId % 100].direction;
                        if (this.tiles[this.targetId % 100].takeDamage(this.character.hitPoints, true)) {
                            if (this.hasBonus) {
                                ++this.hitCount;
                            } else if (this.tiles[this.targetId % 100].attacking) {
                                ++this.hitCount;
                            }

                            this.addMorale((byte)2);
                            this.effects.play(0, this.tiles[this.targetId % 100].x, this.tiles[this.targetId % 100].y, Math.abs(this.random.nextInt()) % 7);
                        }

                        this.effects.play(3, this.tiles[this.targetId % 100].x, this.tiles[this.targetId % 100].y);
                    }
                    case 1 -> {
                        this.scene.mode = 2;
                        this.scene.animFrame = this.scene.direction;
                        this.scene.takeDamage(this.character.hitPoints, true);
                        this.effects.play(3, this.scene.x, this.scene.y);
                    }
                    case 2 -> {
                        if (this.targets[this.targetId % 100].applyDamage(this.character.hitPoints) && (this.alerted || this.enraged && (this.targets[this.targetId % 100].modelIndex == 2 || this.targets[this.targetId % 100].modelIndex == 3))) {
                            ++this.hitCount;
                        }

                        this.effects.play(3, this.targets[this.targetId % 100].posX, this.targets[this.targetId % 100].posY);
                    }
                    case 3 -> {
                        this.layers[this.targetId % 100].mode = 2;
                        this.layers[this.targetId % 100].animFrame = this.layers[this.targetId % 100].direction;
                        if (this.layers[this.targetId % 100].takeDamage(this.character.hitPoints, true)) {
                            this.addMorale((byte)-10);
                        }

                        this.effects.play(3, this.layers[this.targetId % 100].x, this.layers[this.targetId % 100].y);
                    }
                }
            }

        } else {
            if (this.character.type == 3 && this.targetId != -1) {
                switch (this.targetId / 100) {
                    case 0 -> this.effects.play(2, this.tiles[this.targetId % 100].x, this.tiles[this.targetId % 100].y);
                    case 1 -> this.effects.play(2, this.scene.x, this.scene.y);
                    case 2 -> this.effects.play(2, this.targets[this.targetId % 100].posX, this.targets[this.targetId % 100].posY);
                    case 3 -> this.effects.play(2, this.layers[this.targetId % 100].x, this.layers[this.targetId % 100].y);
                }
            }

            for(short idx = 0; idx < this.targets2.size(); ++idx) {
                switch (Short.parseShort(this.targets2.elementAt(idx).toString()) / 100) {
                    case 0 -> {
                        this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].mode = 2;
                        this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].animFrame = this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].direction;
                        if (this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].takeDamage(this.character.hitPoints, true)) {
                            if (this.hasBonus) {
                                ++this.hitCount;
                            } else if (this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].attacking) {
                                ++this.hitCount;
                            }

                            this.addMorale((byte)2);
                            this.effects.play(0, this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].x, this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].y, Math.abs(this.random.nextInt()) % 7);
                        }

                        if (this.character.type == 1) {
                            this.effects.play(3, this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].x, this.tiles[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].y);
                        }
                    }
                    case 1 -> {
                        this.scene.mode = 2;
                        this.scene.animFrame = this.scene.direction;
                        if (this.scene.takeDamage(this.character.hitPoints, true)) {
                            this.effects.play(0, this.scene.x, this.scene.y, Math.abs(this.random.nextInt()) % 7);
                        }
                    }
                    case 2 -> {
                        if (this.targets[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].applyDamage(this.character.hitPoints) && (this.alerted || this.enraged && (this.targets[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].modelIndex == 2 || this.targets[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].modelIndex == 3))) {
                            ++this.hitCount;
                        }

                        if (this.character.type == 1) {
                            this.effects.play(3, this.targets[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].posX, this.targets[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].posY);
                        }
                    }
                    case 3 -> {
                        this.layers[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].mode = 2;
                        this.layers[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].animFrame = this.layers[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].direction;
                        if (this.layers[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].takeDamage(this.character.hitPoints, true)) {
                            this.addMorale((byte)-10);
                        }

                        if (this.character.type == 1) {
                            this.effects.play(3, this.layers[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].x, this.layers[Short.parseShort(this.targets2.elementAt(idx).toString()) % 100].y);
                        }
                    }
                }
            }

        }
    }

    /**
     * Must run before refreshTargets and pickNearest. It restarts the cascade at phase 1 and
     * clears the previous choice.
     */
    private void resetTargeting() {
        this.nearestDistSq = Integer.MAX_VALUE;
        this.nearestId = 0;
        this.targetPhase = 1;
        this.targetId = -1;
    }

    public final int getCenterX() {
        return this.x + this.sprites[this.spriteIndex].width / 2;
    }

    public final int getCenterY() {
        return this.y + this.sprites[this.spriteIndex].height / 2;
    }

    /**
     * morale is a byte. The clamp keeps it between 0 and 100, so a single change of up to ±127
     * cannot wrap.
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
