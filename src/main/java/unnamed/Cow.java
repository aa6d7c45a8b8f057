package unnamed;

public final class Cow extends Unit {
   private Actor level;
   private byte timer;
   private byte waitCounter = spriteVariant;
   private byte savedValue = -1;
   private byte startValue = -1;
   private byte tick;
   private byte tickLimit = 4;

   public Cow(byte armor, Actor actor) {
      super((byte)3);
      this.level = actor;
   }

   // Plays a run of stepSize frames starting at multiplier * stepSize; returns true once the run has finished.
   private boolean stepCounter(byte stepSize, byte multiplier) {
      if (startValue == -1) {
         startValue = (byte) (multiplier * stepSize);
         animFrame = startValue;
      } else {
         byte step = stepSize;
         Cow self1 = this;
         int advanced;
         // A bigger stepSize shortens the per-frame delay. With tickLimit 4 and stepSize 1, a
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
            // snaps back to the run start and startValue returns to -1, so the next call starts a
            // new run.
            if (animFrame < startValue || animFrame >= startValue + stepSize) {
               animFrame = startValue;
               startValue = -1;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Every active mode draws the unit itself. Only mode 4 adds the level's attack sprite, and mode
    * 3 skips the overlay sequence.
    */
   public final void render(int x, int y, AnimatedSprite[] sprites, AnimatedSprite sprite) {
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
                        // Type 8 has no attack sprite, so sprites[level.type] is not indexed for
                        // it.
                        if (level.type != 8) {
                           AnimatedSprite sprite2 = sprites[level.type];
                           byte frame = this.animFrame;
                           AnimatedSprite sprite3 = sprite2;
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
            if (mode != 3) {
               if (queuedDirection == -1) {
                  // Math.abs(nextInt() % 2) is 0 or 1, and dividing by 2 makes it 0, so the
                  // starting sequence is always 0.
                  queuedDirection = (byte) (Math.abs(random.nextInt() % 2) / 2 << 1);
                  this.unusedA = 0;
                  unusedB = 0;
               }

               AnimatedSprite sprite2 = sprite;
               int posY = y;
               int posX = x;
               Cow self4 = this;
               if (queuedDirection != -1) {
                  sprite2.setSequence(self4.queuedDirection);
               }

               byte frame = self4.unusedA;
               AnimatedSprite sprite3 = sprite2;
               sprite2.frameIndex = frame;
               sprite2.setPosition(posX + self4.x, posY + self4.y);
               sprite2.paint(self4.graphics);
               Cow self5 = self4;
               int wrapped;
               // The overlay frame advances once every tickLimit + 1 calls. With tickLimit 4, that
               // is every 5 renders.
               if (self4.unusedB >= self5.tickLimit) {
                  self5.unusedB = 0;
                  wrapped = 1;
               } else {
                  self5.unusedB++;
                  wrapped = 0;
               }

               if (wrapped != 0) {
                  AnimatedSprite sprite4 = sprite2;
                  // Even sequences step on to the next sequence when their frames run out. Odd
                  // sequences loop on their own frames, so the overlay settles on the first odd
                  // sequence reached.
                  if (sprite2.sequenceId % 2 == 0) {
                     self4.unusedA++;
                     byte nextFrame = self4.unusedA;
                     AnimatedSprite sprite5 = sprite2;
                     if (nextFrame == sprite2.sequence.length) {
                        self4.queuedDirection++;
                        sprite2.setSequence(self4.queuedDirection);
                        self4.unusedA = 0;
                     }
                  } else {
                     self4.unusedA++;
                     byte nextFrame = self4.unusedA;
                     AnimatedSprite sprite5 = sprite2;
                     if (nextFrame == sprite2.sequence.length) {
                        self4.unusedA = 0;
                     }
                  }
               }
            }
         }

         if (!super.isDead()) {
            drawHealthBar(x, y);
         }
      }
   }

   /**
    * Per-tick update, dispatched on mode. 0 wanders, 1 chases the player, 2 plays a one-frame
    * turn, 3 counts down then deactivates, 4 plays the attack run and then deals damage.
    */
   public final void initSpawn() {
      if (active) {
         updateSprite();
         Cow self1 = this;
         if (mode == 0) {
            Unit unit = this;
            applyDirectionVelocity();
            Unit self2 = unit;
            if (unit.moveWithCollision()) {
               self2.randomizeDirection();
            }

            if (self2.attacking) {
               Unit self3 = self2;
               int outside;
               // Leaving the visible area turns the cow around and stops it.
               if (self2.x + self3.velX >= self3.world.viewBounds[0]
                       && self3.y + self3.velY >= self3.world.viewBounds[1]
                       && self3.x + self3.velX <= self3.world.viewBounds[0] + self3.world.viewBounds[2] - 5
                       && self3.y + self3.velY <= self3.world.viewBounds[1] + self3.world.viewBounds[3] - 5) {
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

            if (self2.checkCollisions(true) && !self2.handleDeath()) {
               self2.randomizeDirection();
            }

            advance();
         } else {
            Cow self4 = this;
            if (mode == 1) {
               // Chasing starts only once waitCounter has climbed back up to spriteVariant. Mode 4
               // resets it to 0 after each attack tick, which gives a pause between attacks.
               if (this.spriteVariant <= waitCounter) {
                  // Within 20 units of the player's centre, the cow stops moving and switches to
                  // the attack mode instead.
                  if (!faceTowardWithSize(this.player.getCenterX(), this.player.getCenterY(), (short)20)) {
                     applyDirectionVelocity();
                     Unit unit = this;
                     if (moveX() && unit.aiMode == 3) {
                        int targetY = unit.player.getCenterY();
                        int reach = 20;
                        Unit self5 = unit;
                        // If horizontal movement was blocked, it slides vertically toward the
                        // player. The 10-unit dead zone keeps it from jittering around the
                        // target's centre row.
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
                        // The attack animation frames are grouped per direction, level.damage
                        // frames each. With direction 2 and damage 3, the run starts at frame 6.
                        byte newFrame = (byte) (direction * this.level.damage);
                        Cow self11 = this;
                        animFrame = newFrame;
                     }
                  }
               } else {
                  waitCounter++;
               }
            } else {
               Cow self12 = this;
               if (mode == 2) {
                  Cow self13 = this;
                  if (savedValue == -1) {
                     self13.savedValue = self13.direction;
                  }

                  int flag;
                  // A single frame run at the saved direction. savedValue holds the direction
                  // fixed while the run is playing.
                  if (self13.stepCounter((byte)1, self13.savedValue)) {
                     self13.savedValue = -1;
                     flag = 1;
                  } else {
                     flag = 0;
                  }

                  // After the turn finishes, a cow that survives plays the sound, sets armor 2 and
                  // resumes chasing. Its frame becomes direction * 4.
                  if (flag != 0 && !handleDeath()) {
                     main.MainCanvas.soundPlayer.play("/sound/badcow.wav", "audio/X-wav", 1, false);
                     setArmor((byte)2);
                     int newMode = 1;
                     Cow self14 = this;
                     mode = (byte) newMode;
                     Cow self15 = this;
                     byte newFrame = (byte) (direction << 2);
                     Cow self16 = this;
                     animFrame = newFrame;
                  }
               } else {
                  Cow self17 = this;
                  if (mode == 3) {
                     // Deactivates after more than 20 ticks. While attacking, each tick adds 11,
                     // so the wait is much shorter.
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
                        if (savedValue == -1) {
                           self19.savedValue = self19.direction;
                        }

                        int flag;
                        if (self19.stepCounter(self19.level.damage, self19.savedValue)) {
                           self19.savedValue = -1;
                           flag = 1;
                        } else {
                           flag = 0;
                        }

                        if (flag != 0) {
                           Unit unit;
                           PlayerUnit playerUnit;
                           // The player is hit only if it is not already in mode 2. A player with
                           // a queued direction passes the hit points to that target instead of
                           // taking damage directly.
                           if (((Unit)(playerUnit = this.player)).mode != 2) {
                              PlayerUnit player;
                              if ((player = this.player).nextDirection == -1) {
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
                                 this.targets[(player2 = this.player).nextDirection].applyDamage(this.level.hitPoints);
                              }
                           }

                           int newMode = 1;
                           Cow self23 = this;
                           mode = (byte) newMode;
                           Cow self24 = this;
                           byte newFrame = (byte) (direction << 2);
                           Cow self25 = this;
                           animFrame = newFrame;
                        }

                        // Reset on every mode-4 tick, so after the attack, mode 1 has to count
                        // back up to spriteVariant before chasing again.
                        waitCounter = 0;
                     }
                  }
               }
            }
         }
      } else if (!active) {
         // An inactive cow respawns when the world offset is positive on both axes. Otherwise it
         // tries a fresh spawn.
         if (world.offsetX > 0 && world.offsetY > 0) {
            respawn();
         } else {
            trySpawn();
         }
      }

      // While attacking with health left, the visibility update is skipped for this tick.
      if (attacking) {
         Cow self = this;
         if (health != 0) {
            return;
         }
      }

      updateVisibility();
   }

   /**
    * Maps a roll of 0..109 to a band index from 0 to 9, with unequal widths. For example, 90..109
    * (20 values) gives 9 and 25..29 (5 values) gives 3.
    */
   public final byte rollBand() {
      Unit self1 = this;
      unusedC = (byte) (Math.abs(self1.random.nextInt()) % 110);
      if (self1.unusedC < 110 && self1.unusedC >= 90) {
         self1.lastMoveIndex = 9;
      } else if (self1.unusedC <= 89 && self1.unusedC >= 70) {
         self1.lastMoveIndex = 8;
      } else if (self1.unusedC <= 69 && self1.unusedC >= 60) {
         self1.lastMoveIndex = 7;
      } else if (self1.unusedC <= 59 && self1.unusedC >= 50) {
         self1.lastMoveIndex = 6;
      } else if (self1.unusedC <= 49 && self1.unusedC >= 40) {
         self1.lastMoveIndex = 5;
      } else if (self1.unusedC <= 39 && self1.unusedC >= 30) {
         self1.lastMoveIndex = 4;
      } else if (self1.unusedC <= 29 && self1.unusedC >= 25) {
         self1.lastMoveIndex = 3;
      } else if (self1.unusedC <= 24 && self1.unusedC >= 18) {
         self1.lastMoveIndex = 2;
      } else if (self1.unusedC <= 17 && self1.unusedC >= 10) {
         self1.lastMoveIndex = 1;
      } else if (self1.unusedC <= 9 && self1.unusedC >= 0) {
         self1.lastMoveIndex = 0;
      }

      Cow self2 = this;
      return lastMoveIndex;
   }
}
