/*
 * Drives one boss enemy through a per-tick state machine on the inherited mode field and draws it
 * to match. update() walks toward the player, waits between attacks, plays attack and hit
 * animations and deals damage to the player or to the car the player has boarded. paintBoss adds
 * overlay sprites whose choice depends on mode. Animation runs share runStart, stepCounter and
 * savedDirection, where -1 means no run has started, so only one run can be in progress at a time.
 */
package unnamed;

public final class Boss extends Unit {
  private Actor level;
  
  private byte deathTimer;
  
  private byte idleTicks = attackPause;
  
  private byte savedDirection = -1;
  
  private byte runStart = -1;
  
  private byte stepCounter;
  
  private byte stepInterval = 4;
  
  private byte frameCounter;
  
  private byte frameLimit = 4;
  
  private short approachRange = 100;
  
  public Boss(byte kind, Actor actor) {
    super((byte)1);
    this.level = actor;
  }
  
  public final void updateBossSprite(boolean paramBoolean) {
    if (paramBoolean) {
      this.sprites[0] = AnimatedSprite.load("boss_" + (ScriptLoader.chapter + 1), "/newsprite/");
    } else {
      this.sprites[0] = AnimatedSprite.load("boss_" + ScriptLoader.chapter, "/newsprite/");
    } 
  }
  
  // Steps through length frames starting at dir * length; returns true once the run is over.
  private boolean playRun(byte length, byte dir) {
    // A runStart of -1 marks that no run is in progress, so the first call only positions the
    // frame at the run's start and never advances it.
    if (this.runStart == -1) {
      this.runStart = (byte)(dir * length);
      this.animFrame = this.runStart;
    } else {
      byte b = length;
      // The step threshold shrinks as the run gets longer: with interval 4, a 1-frame run advances
      // on every fourth call and a 3-frame run on every second call.
      if (this.stepCounter >= this.stepInterval - b) {
        this.stepCounter = 0;
        b = 1;
      } else {
        this.stepCounter++;
        b = 0;
      } 
      if (b != 0) {
        this.animFrame++;
        // The frame window is [runStart, runStart + length); for example, direction 2 and length
        // 3 gives frames 6 to 8.
        if (this.animFrame >= this.runStart && this.animFrame < this.runStart + length)
          return false; 
        // Stepping past the window backs up to its last frame, so that frame stays shown after the
        // run ends.
        this.animFrame--;
        this.runStart = -1;
        return true;
      } 
    } 
    return false;
  }
  
  /**
   * Returns true on every fifth call, since frameCounter counts from 0 up to frameLimit before it
   * resets.
   */
  private boolean advanceFrame() {
    if (this.frameCounter >= this.frameLimit) {
      this.frameCounter = 0;
      return true;
    } 
    this.frameCounter++;
    return false;
  }
  
  public final void paintBoss(int paramInt1, int paramInt2, AnimatedSprite[] paramArrayOfAnimatedSprite1, AnimatedSprite[] paramArrayOfAnimatedSprite2) {
    // Modes above 0 paint overlay sprite 8 before the body, so the body is drawn over it.
    if (this.mode > 0) {
      paramArrayOfAnimatedSprite2[8].setPosition(paramInt1 + this.x, paramInt2 + this.y);
      paramArrayOfAnimatedSprite2[8].paint(this.graphics);
      if (advanceFrame())
        paramArrayOfAnimatedSprite2[8].nextFrame(); 
    } 
    switch (this.mode) {
      case 0:
      case 1:
      case 2:
      case 3:
        super.draw(paramInt1, paramInt2);
        break;
      case 4:
      case 5:
        super.draw(paramInt1, paramInt2);
        if (this.level.type != 8) {
          (paramArrayOfAnimatedSprite1[this.level.type]).frameIndex = this.animFrame;
          paramArrayOfAnimatedSprite1[this.level.type].setPosition(paramInt1 + this.x, paramInt2 + this.y);
          paramArrayOfAnimatedSprite1[this.level.type].paint(this.graphics);
        } 
        break;
    } 
    // Only one overlay advances the shared frame counter per paint, because sprite 7 needs mode 0
    // and sprite 8 needs a mode above 0.
    if (!super.isDead())
      if (this.mode == 0) {
        paramArrayOfAnimatedSprite2[7].setPosition(paramInt1 + this.x, paramInt2 + this.y);
        paramArrayOfAnimatedSprite2[7].paint(this.graphics);
        if (advanceFrame())
          paramArrayOfAnimatedSprite2[7].nextFrame(); 
      } else {
        drawHealthBar(paramInt1, paramInt2);
      }  
  }
  
  public final void update() {
    updateSprite();
    byte b;
    switch (this.mode) {
      case 0:
        break;
      case 1:
        // After an attack, idleTicks is reset to 0, so the boss waits attackPause ticks before
        // it moves again.
        if (this.idleTicks < this.attackPause) {
          this.idleTicks++;
          break;
        } 
        // While faceTowardWithSize returns false the boss keeps walking, and a collision that does
        // not end in death gives it a new random direction.
        if (!faceTowardWithSize(player.getCenterX(), player.getCenterY(), this.approachRange)) {
          applyDirectionVelocity();
          moveX();
          moveY();
          if (checkCollisions(false) && 
            !handleDeath())
            randomizeDirection(); 
          advance();
          break;
        } 
        // The attack's mode and run length come from level.damage: 2 gives mode 4, 3 gives mode 5,
        // and any other value keeps the boss in mode 1.
        if (this.level.damage == 2) {
          this.mode = 4;
          this.animFrame = (byte)(this.direction * this.level.damage);
          this.stepCounter = 0;
          break;
        } 
        if (this.level.damage == 3) {
          this.mode = 5;
          this.animFrame = (byte)(this.direction * this.level.damage);
        } 
        break;
      case 2:
        // Mode 2 plays a single-frame run in the direction held when it started. Unless
        // handleDeath ends it, it then sets armor and returns to walking at frame direction * 4.
        if (this.savedDirection == -1)
          this.savedDirection = this.direction; 
        if (playRun((byte)1, this.savedDirection)) {
          this.savedDirection = -1;
          b = 1;
        } else {
          b = 0;
        } 
        if (b != 0) {
          if (!handleDeath()) {
            setArmor((byte)2);
            this.mode = 1;
            this.animFrame = (byte)(this.direction << 2);
            this.stepCounter = 0;
          } 
          break;
        } 
        break;
      case 3:
        // The timer rises by 10 each tick, so from 0 it reads 10, 20 and 30, and the fourth tick
        // deactivates the boss.
        if (this.deathTimer > 20) {
          this.active = false;
          this.deathTimer = 0;
          break;
        } 
        this.deathTimer = (byte)(this.deathTimer + 10);
        break;
      case 4:
      case 5:
        if (this.savedDirection == -1)
          this.savedDirection = this.direction; 
        if (playRun(this.level.damage, this.savedDirection)) {
          this.savedDirection = -1;
          b = 1;
        } else {
          b = 0;
        } 
        if (b != 0) {
          // A player already in mode 2 takes no further hit. Otherwise the damage goes to the
          // player, or to the boarded car when boardedCar is not -1.
          if (player.mode != 2)
          {
            if (player.boardedCar == -1) {
              player.mode = 2;
              player.animFrame = player.direction;
              player.takeDamage(this.level.hitPoints, false);
            } else {
              this.cars[player.boardedCar].applyDamage(this.level.hitPoints);
            } 
          }
          this.stepCounter = 0;
          this.mode = 1;
          this.animFrame = (byte)(this.direction << 2);
          // Each finished attack lowers cooldown by one, and reaching 0 switches the level actor
          // to type 6 and cuts the approach range to 20.
          this.level.cooldown = (byte)(this.level.cooldown - 1);
          if (this.level.cooldown == 0) {
            this.level.setType((byte)6);
            this.approachRange = 20;
          } 
        } 
        this.idleTicks = 0;
        break;
    } 
  }
  
  public final int getCenterX() {
    return this.x + (this.sprites[this.spriteIndex]).width / 2;
  }
  
  public final int getCenterY() {
    return this.y + (this.sprites[this.spriteIndex]).height / 2;
  }
}
