/*
 * Runs an enemy unit as a small state machine keyed on the inherited mode field: 0 wanders, 1
 * chases the player, 2 plays a one-frame run and then switches to chasing, 3 counts down and then
 * deactivates, and 4 plays an attack run and then hits the player or the car they are in. update
 * advances that machine once per call, and render draws the matching sprites. playRun is the frame
 * stepper used by modes 2 and 4; it keeps its progress in runStart and tick, while update holds
 * the run's direction in savedDirection. The Actor given to the constructor supplies the attack's
 * sprite type, run length and hit points.
 */
package unnamed;

public final class Cow extends Unit {
   /**
    * Read for type (the attack sprite index, where 8 means no extra sprite), damage (the attack
    * run length and frame multiplier) and hitPoints (the damage dealt to the player or car).
    */
   private Actor level;
   /**
    * Mode 3 counter. The unit deactivates once it passes 20.
    */
   private byte timer;
   /**
    * Starts at attackPause, so the first chase in mode 1 begins without waiting.
    */
   private byte waitCounter = attackPause;
   /**
    * -1 while no run is playing. Otherwise it holds the direction captured when the run began.
    */
   private byte savedDirection = -1;
   private byte runStart = -1;
   /**
    * Per-frame delay counter for playRun. The overlay uses overlayTick and shares only tickLimit
    * with it.
    */
   private byte tick;
   private byte tickLimit = 4;

   public Cow(byte armor, Actor actor) {
      super((byte)3);
      // The armor argument is not read here.
      this.level = actor;
   }

   // Plays a run of length frames starting at dir * length; returns true once the run has finished.
   private boolean playRun(byte length, byte dir) {
      // The first call only sets the start frame and returns false. Example: length 4 and dir 2
      // give frames 8 to 11. Calls two to four show 9, 10 and 11, and the fifth call reaches 12,
      // snaps back to 8 and returns true.
      if (runStart == -1) {
         runStart = (byte) (dir * length);
         animFrame = runStart;
      } else {
         byte step = length;
         Cow self1 = this;
         int advanced;
         // A bigger length shortens the per-frame delay. With tickLimit 4 and length 1, a
         // frame lasts 4 ticks.
         if (tick >= self1.tickLimit - step) {
            self1.tick = 0;
            advanced = 1;
         } else {
            self1.tick++;
            advanced = 0;
         }

         if (advanced != 0) {
            animFrame++;
            // The lower bound also catches a byte overflow of animFrame. On finishing, the frame
            // snaps back to the run start and runStart returns to -1, so the next call starts a
            // new run.
            if (animFrame < runStart || animFrame >= runStart + length) {
               animFrame = runStart;
               runStart = -1;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * sprites is indexed by level.type for the attack layer. sprite is the shared overlay drawn on
    * top.
    */
   public final void render(int x, int y, AnimatedSprite[] sprites, AnimatedSprite sprite) {
      // An inactive unit draws nothing at all, not even its health bar.
      if (active) {
         Cow self1 = this;
         if (mode == 0) {
            super.draw(x, y);
         } else {
            Cow self2 = this;
            if (mode == 1) {
               super.draw(x, y);
            } else {
               Cow self3 = this;
               if (mode == 2) {
                  super.draw(x, y);
               } else {
                  Cow self4 = this;
                  if (mode == 3) {
                     super.draw(x, y);
                  } else {
                     Cow self5 = this;
                     if (mode == 4) {
                        super.draw(x, y);
                        // Only mode 4 adds the attack layer, and a level type of 8 skips it.
                        if (level.type != 8) {
                           AnimatedSprite sprite2 = sprites[level.type];
                           byte frame = this.animFrame;
                           AnimatedSprite sprite3 = sprite2;
                           // The attack layer shows animFrame, which playRun moves during the mode
                           // 4 run.
                           sprite2.frameIndex = frame;
                           sprites[level.type].setPosition(x + this.x, y + this.y);
                           sprites[level.type].paint(this.graphics);
                        }
                     }
                  }
               }
            }
         }

         Cow self2 = this;
         if (mode != 0) {
            Cow self3 = this;
            // The overlay is drawn in every mode except 0 and 3.
            if (mode != 3) {
               // A sequence of -1 means none is chosen yet, so one is picked and the overlay frame
               // and tick restart.
               if (overlaySequence == -1) {
                  overlaySequence = (byte) (Math.abs(random.nextInt() % 2) / 2 << 1);
                  this.overlayFrame = 0;
                  overlayTick = 0;
               }

               AnimatedSprite sprite2 = sprite;
               int posY = y;
               int posX = x;
               Cow self4 = this;
               if (overlaySequence != -1) {
                  sprite2.setSequence(self4.overlaySequence);
               }

               byte frame = self4.overlayFrame;
               AnimatedSprite sprite3 = sprite2;
               sprite2.frameIndex = frame;
               sprite2.setPosition(posX + self4.x, posY + self4.y);
               sprite2.paint(self4.graphics);
               Cow self5 = self4;
               int wrapped;
               // overlayTick counts 0 to 4 before wrapping, so each overlay frame lasts 5 calls
               // with tickLimit 4.
               if (self4.overlayTick >= self5.tickLimit) {
                  self5.overlayTick = 0;
                  wrapped = 1;
               } else {
                  self5.overlayTick++;
                  wrapped = 0;
               }

               if (wrapped != 0) {
                  AnimatedSprite sprite4 = sprite2;
                  // An even sequence plays once and then moves on to the next sequence id. An odd
                  // sequence loops on frame 0. For example, sequence 0 ends and hands over to 1,
                  // which then repeats.
                  if (sprite2.sequenceId % 2 == 0) {
                     self4.overlayFrame++;
                     byte nextFrame = self4.overlayFrame;
                     AnimatedSprite sprite5 = sprite2;
                     if (nextFrame == sprite2.sequence.length) {
                        self4.overlaySequence++;
                        sprite2.setSequence(self4.overlaySequence);
                        self4.overlayFrame = 0;
                     }
                  } else {
                     self4.overlayFrame++;
                     byte nextFrame = self4.overlayFrame;
                     AnimatedSprite sprite5 = sprite2;
                     if (nextFrame == sprite2.sequence.length) {
                        self4.overlayFrame = 0;
                     }
                  }
               }
            }
         }

         // The health bar is drawn only while isDead is false.
         if (!super.isDead()) {
            drawHealthBar(x, y);
         }
      }
   }

   public final void update() {
      if (active) {
         // The sprite update runs every tick, before the mode logic.
         updateSprite();
         Cow self1 = this;
         if (mode == 0) {
            Unit unit = this;
            applyDirectionVelocity();
            Unit self2 = unit;
            // When moveWithCollision returns true, the unit picks a new random direction.
            if (unit.moveWithCollision()) {
               self2.randomizeDirection();
            }

            // spawnArea is read as x, y, width and height. When attacking is not set, handleTurn
            // decides the turn instead.
            if (self2.attacking) {
               Unit self3 = self2;
               int outside;
               // Leaving the visible area turns the cow around and stops it.
               if (self2.x + self3.velX >= self3.world.spawnArea[0]
                       && self3.y + self3.velY >= self3.world.spawnArea[1]
                       && self3.x + self3.velX <= self3.world.spawnArea[0] + self3.world.spawnArea[2] - 5
                       && self3.y + self3.velY <= self3.world.spawnArea[1] + self3.world.spawnArea[3] - 5) {
                  outside = 0;
               } else {
                  outside = 1;
               }

               if (outside != 0) {
                  self2.randomizeDirection();
                  self2.velX = 0;
                  self2.velY = 0;
               }
            } else {
               self2.handleTurn();
            }

            // A collision that handleDeath does not resolve sends the unit off in a new random
            // direction.
            if (self2.checkCollisions(true) && !self2.handleDeath()) {
               self2.randomizeDirection();
            }

            advance();
         } else {
            Cow self4 = this;
            if (mode == 1) {
               // Chasing starts only once waitCounter has climbed back up to attackPause. Mode 4
               // resets it to 0 after each attack tick, which gives a pause between attacks.
               if (this.attackPause <= waitCounter) {
                  // faceTowardWithSize with 20 returning true means the player is within reach, so
                  // the else branch starts the attack instead of moving.
                  if (!faceTowardWithSize(this.player.getCenterX(), this.player.getCenterY(), (short)20)) {
                     applyDirectionVelocity();
                     Unit unit = this;
                     // With aiMode 3, when moveX returns true, the unit tries a vertical step
                     // toward the player's centre, but only if it is more than 10 pixels away on
                     // that axis.
                     if (moveX() && unit.aiMode == 3) {
                        int targetY = unit.player.getCenterY();
                        int reach = 20;
                        Unit self5 = unit;
                        if (targetY - (self5.y + self5.sprites[self5.spriteIndex].height / 2) > 10) {
                           self5.direction = 4;
                           self5.velY += self5.speed;
                           self5.moveY();
                        } else if (targetY - (self5.y + self5.sprites[self5.spriteIndex].height / 2) < -10) {
                           self5.direction = 0;
                           self5.velY -= self5.speed;
                           self5.moveY();
                        }
                     }

                     // With aiMode 4, the same fallback applies the other way round: a horizontal
                     // step after moveY returns true.
                     if (unit.moveY() && unit.aiMode == 4) {
                        int targetX = unit.player.getCenterX();
                        int reach = 20;
                        Unit self6 = unit;
                        if (targetX - (self6.x + self6.sprites[self6.spriteIndex].width / 2) < -10) {
                           self6.direction = 2;
                           self6.velX -= self6.speed;
                           self6.moveX();
                        } else if (targetX - (self6.x + self6.sprites[self6.spriteIndex].width / 2) > 10) {
                           self6.direction = 6;
                           self6.velX += self6.speed;
                           self6.moveX();
                        }
                     }

                     if (unit.checkCollisions(true) && !unit.handleDeath()) {
                        unit.randomizeDirection();
                     }

                     advance();
                  } else {
                     Cow self8 = this;
                     if (mode != 4) {
                        int newMode = 4;
                        Cow self9 = this;
                        mode = (byte) newMode;
                        Cow self10 = this;
                        // direction * damage matches the start frame that playRun(damage,
                        // direction) computes, so the attack run begins on its own first frame.
                        byte newFrame = (byte) (direction * this.level.damage);
                        Cow self11 = this;
                        animFrame = newFrame;
                     }
                  }
               } else {
                  // Each tick spent waiting raises the counter by one until it reaches
                  // attackPause.
                  waitCounter++;
               }
            } else {
               Cow self12 = this;
               if (mode == 2) {
                  Cow self13 = this;
                  if (savedDirection == -1) {
                     self13.savedDirection = self13.direction;
                  }

                  int flag;
                  // A single frame run at the saved direction. savedDirection holds the direction
                  // fixed while the run is playing.
                  if (self13.playRun((byte)1, self13.savedDirection)) {
                     self13.savedDirection = -1;
                     flag = 1;
                  } else {
                     flag = 0;
                  }

                  // The mode switch happens only when the run has finished and handleDeath returns
                  // false.
                  if (flag != 0 && !handleDeath()) {
                     main.MainCanvas.soundPlayer.play("/sound/badcow.wav", "audio/X-wav", 1, false);
                     setArmor((byte)2);
                     int newMode = 1;
                     Cow self14 = this;
                     mode = (byte) newMode;
                     Cow self15 = this;
                     // direction << 2 equals direction * 4. For example, direction 6 gives frame
                     // 24 as the start of the chase animation.
                     byte newFrame = (byte) (direction << 2);
                     Cow self16 = this;
                     animFrame = newFrame;
                  }
               } else {
                  Cow self17 = this;
                  if (mode == 3) {
                     // Without attacking, timer climbs 0 to 21 and the unit deactivates on the
                     // 22nd tick. With attacking, each tick adds 11 (0, 11, 22), so it deactivates
                     // on the third tick.
                     if (timer > 20) {
                        active = false;
                        timer = 0;
                     } else {
                        timer++;
                        if (attacking) {
                           timer += 10;
                        }
                     }
                  } else {
                     Cow self18 = this;
                     if (mode == 4) {
                        Cow self19 = this;
                        if (savedDirection == -1) {
                           self19.savedDirection = self19.direction;
                        }

                        int flag;
                        // The attack run is level.damage frames long, so a larger damage also
                        // plays faster in playRun.
                        if (self19.playRun(self19.level.damage, self19.savedDirection)) {
                           self19.savedDirection = -1;
                           flag = 1;
                        } else {
                           flag = 0;
                        }

                        if (flag != 0) {
                           Unit unit;
                           PlayerUnit playerUnit;
                           // A player already in mode 2 takes no hit from this attack.
                           if (((Unit)(playerUnit = this.player)).mode != 2) {
                              PlayerUnit player;
                              // A boardedCar of -1 means the player is on foot. Then the player is
                              // put into mode 2, faces their own direction and takes hitPoints
                              // damage. Otherwise the car at that index absorbs the damage.
                              if ((player = this.player).boardedCar == -1) {
                                 unit = this.player;
                                 int newMode = 2;
                                 PlayerUnit self20 = (PlayerUnit)unit;
                                 unit.mode = (byte)newMode;
                                 unit = this.player;
                                 PlayerUnit self21;
                                 byte newAnim = ((Unit)(self21 = this.player)).direction;
                                 PlayerUnit self22 = (PlayerUnit)unit;
                                 unit.animFrame = newAnim;
                                 this.player.takeDamage(this.level.hitPoints, false);
                              } else {
                                 PlayerUnit player2;
                                 this.cars[(player2 = this.player).boardedCar].applyDamage(this.level.hitPoints);
                              }
                           }

                           // The unit returns to chasing after every finished attack run, whether
                           // or not damage was dealt.
                           int newMode = 1;
                           Cow self23 = this;
                           mode = (byte) newMode;
                           Cow self24 = this;
                           byte newFrame = (byte) (direction << 2);
                           Cow self25 = this;
                           animFrame = newFrame;
                        }

                        // Reset on every mode-4 tick, so after the attack, mode 1 has to count
                        // back up to attackPause before chasing again.
                        waitCounter = 0;
                     }
                  }
               }
            }
         }
      } else if (!active) {
         // Respawning needs both enemiesLeft and enemySlots to be positive. Otherwise trySpawn is
         // used.
         if (world.enemiesLeft > 0 && world.enemySlots > 0) {
            respawn();
         } else {
            trySpawn();
         }
      }

      // With attacking set and nonzero health, the call returns before updateVisibility.
      if (attacking) {
         Cow self = this;
         if (health != 0) {
            return;
         }
      }

      updateVisibility();
   }

   public final byte rollBand() {
      Unit self1 = this;
      // The roll is in 0 to 109, and the bands below have uneven widths: 0-9, 10-17, 18-24, 25-29,
      // 30-39, 40-49, 50-59, 60-69, 70-89 and 90-109. For example, a roll of 95 gives drop type 9,
      // and a roll of 20 gives type 2.
      dropRoll = (byte) (Math.abs(self1.random.nextInt()) % 110);
      if (self1.dropRoll < 110 && self1.dropRoll >= 90) {
         self1.dropType = 9;
      } else if (self1.dropRoll <= 89 && self1.dropRoll >= 70) {
         self1.dropType = 8;
      } else if (self1.dropRoll <= 69 && self1.dropRoll >= 60) {
         self1.dropType = 7;
      } else if (self1.dropRoll <= 59 && self1.dropRoll >= 50) {
         self1.dropType = 6;
      } else if (self1.dropRoll <= 49 && self1.dropRoll >= 40) {
         self1.dropType = 5;
      } else if (self1.dropRoll <= 39 && self1.dropRoll >= 30) {
         self1.dropType = 4;
      } else if (self1.dropRoll <= 29 && self1.dropRoll >= 25) {
         self1.dropType = 3;
      } else if (self1.dropRoll <= 24 && self1.dropRoll >= 18) {
         self1.dropType = 2;
      } else if (self1.dropRoll <= 17 && self1.dropRoll >= 10) {
         self1.dropType = 1;
      } else if (self1.dropRoll <= 9 && self1.dropRoll >= 0) {
         self1.dropType = 0;
      }

      Cow self2 = this;
      // The value returned is the dropType field that the bands above have just set.
      return dropType;
   }
}
