/*
 * Simulates one car on a 16-step heading scale, either carrying the player and camera (mode 1) or
 * driving itself along track tiles (mode 2), and respawns it as a rival or traffic car while
 * inactive. Each call to update first runs the tile-following steering for mode 2 and then
 * updatePhysics. updatePhysics rebuilds the velocity from scratch each call: speed control,
 * skidding, drive force, knockback and tile collision, then moves the car. Cars share one cars
 * array and the MapCamera, so knockback and rival counts pass between instances. Health below a
 * third leads to periodic damage and finally an explosion that hurts nearby enemies, the boss and
 * monsters.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import main.MainCanvas;

public final class Car {
	/**
	 * mode 0 skips the drive block in updatePhysics, so such a car moves only by knockback; 1
	 * moves the camera and player with it; 2 runs tile-following steering in update.
	 */
	byte mode, modelIndex;
	private byte gear;
	/**
	 * Signed speed; negative values drive backwards along the opposite heading.
	 */
	byte speed;
	private byte accelTick;
	private int targetSpeed;
	private int enginePower;
	/**
	 * 0..15, where applyDriveForce takes 0 as up, 4 as left, 8 as down and 12 as right, so
	 * increasing the value turns counter-clockwise on screen.
	 */
	byte heading;
	/**
	 * Other cars with points at or below zero are ignored by both car-to-car collision tests.
	 */
	int points, posX, posY;
	/**
	 * velocityX/Y are rebuilt from zero on every updatePhysics call and added to the position at
	 * its end.
	 */
	private int velocityX, velocityY, skidCounter, skidLimit = 55;
	private byte skidHeading, skidTimer;
	private boolean skidding;
	byte animFrame;
	/**
	 * Eight neighbour flags from getNeighborFlags; null until the first physics step, which is why
	 * steer tests for null.
	 */
	private boolean[] collisionFlags;
	boolean isRival;
	AnimatedSprite wheelSprite;
	AnimatedSprite[] frames;
	private Random random;
	Graphics graphics;
	MapCamera track;
	Car[] cars;
	PlayerUnit player;
	Cow[] enemies;
	PlayerController[] monsters;
	Boss boss;
	AnimationQueues effects;
	public boolean active;
	private int respawnTimer;
	private int[] spawnPos;
	/**
	 * -1 means no turn target; update sets it when the car enters a new tile.
	 */
	private byte targetHeading = -1;
	private int cellX;
	private int cellY;
	/**
	 * -1 while no tile turn is in progress; any other value stops a new target being taken until
	 * the current one is reached.
	 */
	private byte turnMode = -1;
	private boolean knockedBack;
	private byte knockTimer;
	private byte knockDir;
	private byte knockStrength;
	private int[] hitBox;
	private int maxHealth;
	int health;
	boolean destroyed;
	private byte delayCounter;
	/**
	 * Used both as the blast zone size passed to hitsCenteredZone and as the power given to
	 * computeImpact.
	 */
	private byte impactPower = 100;

	/**
	 * enginePower 15 gives target speeds of 25, 33 and 48 for gears 1 to 3 and -30 in reverse.
	 */
	public Car() {
		this.random = MainCanvas.random;
		this.enginePower = 15;
		this.points = 1000;
	}

	// Maps a tile direction code to one of the four cardinal headings (0..15 scale)
	private static byte toHeading(final byte heading) {
		switch (heading) {
		case 2:
			return 4;
		case 4:
			return 8;
		case 8:
			return 12;
		default:
			return 0;
		}
	}

	/**
	 * Uses the heading directly as the frame index, so each model sprite must hold a frame per
	 * heading step.
	 */
	public final void syncSprite() {
		this.frames[this.modelIndex].frameIndex = this.heading;
		this.frames[this.modelIndex].setPosition(this.posX, this.posY);
	}

	/**
	 * Does nothing at |speed| 5 or below. Otherwise it turns one heading step only once
	 * skidCounter passes skidLimit; forward and reverse turn in opposite directions for the same
	 * input.
	 */
	public final void steer(final boolean left) {
		if (Math.abs(this.speed) > 5) {
			// Speed is cut by 2 before the test; a successful turn keeps that cost, while a failed
			// one adds it back below.
			this.speed -= 2;
			if (this.skidCounter > this.skidLimit) {
				if (this.speed > 0) {
					if (left) {
						if (this.collisionFlags != null
								&& (this.collisionFlags[1] || this.collisionFlags[2])) {
							// A blocked side flag aborts the turn but keeps the speed cost and
							// leaves skidCounter high, so the next call tries again.
							return;
						}
						this.turnCounterClockwise();
					} else {
						if (this.collisionFlags != null
								&& (this.collisionFlags[6] || this.collisionFlags[7])) {
							return;
						}
						this.turnClockwise();
					}
				} else if (this.speed < 0) {
					if (left) {
						if (this.collisionFlags != null
								&& (this.collisionFlags[5] || this.collisionFlags[6])) {
							return;
						}
						this.turnClockwise();
					} else {
						if (this.collisionFlags != null
								&& (this.collisionFlags[3] || this.collisionFlags[2])) {
							return;
						}
						this.turnCounterClockwise();
					}
				}
				// Resetting the counter makes the next turn wait for a fresh build-up.
				this.skidCounter = 0;
				return;
			}
			this.speed += 2;
			// skidCounter builds up each call, faster at higher speed, until it passes skidLimit
			// (55) and allows one heading step. Example: at speed 30 each call adds 16, so the
			// fifth call turns.
			this.skidCounter += 10 + Math.abs(this.speed) / 5;
		}
	}

	private void turnCounterClockwise() {
		if (this.heading < 15) {
			this.heading += 1;
		} else {
			this.heading = 0;
		}
	}

	private void turnClockwise() {
		if (this.heading > 0) {
			this.heading -= 1;
		} else {
			this.heading = 15;
		}
	}

	/**
	 * Gear runs from -1 (reverse) through 0 (neutral) to 3. Only targetSpeed changes here;
	 * updatePhysics moves speed toward it.
	 */
	public final void shiftGear(final boolean up) {
		if (up) {
			if (this.gear < 3) {
				this.gear += 1;
				if ((int) this.gear == 1) {
					// Entering first gear from neutral or reverse starts the car rolling forward
					// at once.
					this.speed = 5;
				}
			}
		} else if (this.gear >= 0) {
			this.gear -= 1;
			if ((int) this.gear == -1) {
				this.speed = -5;
			}
		}
		if ((int) this.gear < 0) {
			// Multiplication binds before the shift, so reverse gives (-1 * 15) << 1 = -30.
			// Neutral matches no branch and keeps the previous target.
			this.targetSpeed = this.gear * this.enginePower << 1;
			return;
		}
		if ((int) this.gear == 1) {
			this.targetSpeed = (int) (this.enginePower * 1.7);
			return;
		}
		if ((int) this.gear == 2) {
			this.targetSpeed = (int) (this.enginePower * 2.2);
			return;
		}
		if ((int) this.gear == 3) {
			this.targetSpeed = (int) (this.enginePower * 3.2);
		}
	}

	/**
	 * Active cars steer (mode 2) and move, and non-rival cars vanish once more than 200 outside
	 * the view. Inactive cars count elapsed time and try a respawn whenever it passes 1000.
	 */
	public final void update(final int elapsed) {
		if (this.active) {
			if (this.mode == 2) {
				// The tile under the sprite's centre decides turns, and only a change of tile
				// triggers a new lookup.
				final int column = this.track.map.pixelToColumn(this.posX
						+ this.frames[this.modelIndex].width / 2);
				final int row = this.track.map.pixelToRow(this.posY
						+ this.frames[this.modelIndex].height / 2);
				if (column != this.cellX || row != this.cellY) {
					this.cellX = column;
					this.cellY = row;
					if (this.turnMode == -1) {
						this.targetHeading = this.track.map.resolveTileVariant(this.cellX,
								this.cellY, this.heading);
						// Edge types from the top map layer override the resolved heading: 1 and 4
						// turn clockwise by 4 or 2 steps, 3 and 5 counter-clockwise by 4 or 2.
						// Type 2 and unknown types keep the resolveTileVariant result.
						final byte turnType = this.track.map.layers[this.track.map.layers.length - 1]
								.getEdgeType(this.heading, this.cellX, this.cellY);
						if (turnType == 1) {
							this.turnMode = 0;
							this.targetHeading = (byte) ((this.heading + 12) % 16);
						} else if (turnType != 2) {
							if (turnType == 3) {
								this.turnMode = 2;
								this.targetHeading = (byte) ((this.heading + 4) % 16);
							} else if (turnType == 4) {
								this.turnMode = 0;
								this.targetHeading = (byte) ((this.heading + 14) % 16);
							} else if (turnType == 5) {
								this.turnMode = 2;
								this.targetHeading = (byte) ((this.heading + 2) % 16);
							}
						}
					}
				}
				if (this.targetHeading != -1
						&& this.targetHeading != this.heading) {
					// Chooses the shorter way round the 16-step circle. Example: heading 14,
					// target 2: the difference 12 is at least 8 and the target is smaller, so
					// steer(true) raises the heading through 15 and 0 to 2.
					if (Math.abs(this.targetHeading - this.heading) < 8) {
						if (this.targetHeading > this.heading) {
							this.steer(true);
						} else {
							this.steer(false);
						}
					} else if (this.targetHeading < this.heading) {
						this.steer(true);
					} else {
						this.steer(false);
					}
					if (this.targetHeading == this.heading) {
						this.targetHeading = -1;
						this.turnMode = -1;
					}
					// While turning, the gear is held at 1 for the lower target speed; on
					// straights gear 2 is sought and speed is trimmed above 28.
					if ((int) this.gear <= 0) {
						this.shiftGear(true);
					} else if ((int) this.gear > 1) {
						this.shiftGear(false);
					}
				} else if ((int) this.gear < 2) {
					this.shiftGear(true);
				} else if (this.speed > 28) {
					--this.speed;
				}
			}
			this.updatePhysics();
			if (!this.isRival
					&& this.track.isOutsideView(this.graphics, this.posX,
							this.posY, 200)) {
				this.active = false;
				return;
			}
		} else {
			if (this.respawnTimer > 1000) {
				// A rival car enters at the spawn area while both camera counters are positive;
				// each spawn uses one of each, and applyDamage gives them back when a rival is
				// destroyed.
				if (this.track.rivalsLeft > 0 && this.track.rivalSlots > 0) {
					this.posX = this.track.spawnArea[0];
					this.posY = this.track.spawnArea[1];
					this.mode = 0;
					this.heading = toHeading(this.track.map.getTileAt(this.posX,
							this.posY));
					this.modelIndex = (byte) Math.abs(this.random.nextInt()
							% this.frames.length);
					this.turnMode = -1;
					--this.track.rivalsLeft;
					--this.track.rivalSlots;
					this.active = true;
					this.isRival = true;
					this.resetHealth(150);
					this.destroyed = false;
				} else {
					// Traffic cars need a spawn point with no car within 80 px horizontally and
					// 100 px vertically, and a zero coordinate is taken as no point found.
					this.spawnPos = this.track.map.findSpawnPoint(this.graphics, "b", 150);
					boolean blocked = false;
					for (int i = 0; i < this.cars.length; ++i) {
						if (Math
								.abs(this.cars[i].posX - this.spawnPos[0]) < 80
								&& Math
										.abs(this.cars[i].posY - this.spawnPos[1]) < 100) {
							blocked = true;
							break;
						}
					}
					if (!blocked && this.spawnPos[0] != 0 && this.spawnPos[1] != 0) {
						this.posX = this.spawnPos[0];
						this.posY = this.spawnPos[1];
						this.mode = 2;
						this.heading = toHeading(this.track.map.getTileAt(
								this.posX, this.posY));
						this.modelIndex = (byte) Math.abs(this.random
								.nextInt()
								% this.frames.length);
						this.turnMode = -1;
						this.active = true;
						this.isRival = false;
						this.resetHealth(150);
						this.destroyed = false;
					}
				}
				// The timer restarts whether or not a spawn happened, so a failed attempt waits
				// another full interval.
				this.respawnTimer = 0;
			}
			this.respawnTimer += elapsed;
		}
	}

	/**
	 * Order matters: speed and drive force first, then car contacts tested at the intended
	 * position, knockback, tile flags that may shrink or redirect the velocity, and only then the
	 * move and the health checks.
	 */
	public final void updatePhysics() {
		// -1 matches no branch in applyDriveForce, so a stopped car gets no drive force.
		int driveDirection = -1;
		this.velocityX = 0;
		this.velocityY = 0;
		if (this.mode > 0) {
			if (this.gear > 0) {
				if (this.speed <= this.targetSpeed) {
					this.adjustSpeed(true);
				} else {
					this.adjustSpeed(false);
				}
			} else if ((int) this.gear < 0) {
				if (this.speed >= this.targetSpeed) {
					this.adjustSpeed(false);
				} else {
					this.adjustSpeed(true);
				}
			} else if (this.speed <= 8 && this.speed > 0) {
				this.speed = 0;
			} else if (this.speed >= -8 && this.speed < 0) {
				this.speed = 0;
			} else if (this.speed > 8) {
				this.speed -= 2;
			} else if (this.speed < -8) {
				this.speed += 2;
			}
			if (this.mode == 1) {
				// The threshold is (15 * 3 << 2) / 5 = 36. Above it, turning more than 2 steps
				// away from skidHeading starts a skid lasting |speed| / 7 calls.
				if (this.speed > (this.enginePower * 3 << 2) / 5) {
					if (!this.skidding) {
						this.skidTimer = (byte) (Math.abs(this.speed) / 7);
					}
					byte headingDiff = this.skidHeading;
					final byte currentHeading = this.heading;
					final byte previousHeading = headingDiff;
					// Circular distance: skidHeading 0 and heading 15 differ by 15, folded to 16 -
					// 15 = 1.
					if ((headingDiff = (byte) Math.abs(previousHeading - currentHeading)) > 8) {
						headingDiff = (byte) (16 - headingDiff);
					}
					if (headingDiff > 2) {
						this.skidding = true;
					}
				} else {
					this.skidTimer = 0;
					this.skidHeading = this.heading;
				}
				if (this.skidding) {
					MainCanvas.soundPlayer.play("/sound/carbreak.wav",
							"audio/X-wav", 1, false);
					// While skidding, an extra push along the old heading (divisor 70) keeps the
					// car drifting in its previous direction.
					this.applyDriveForce(this.skidHeading, this.speed, 70);
					--this.skidTimer;
					if (this.skidTimer <= 0) {
						this.skidHeading = this.heading;
						this.skidding = false;
					}
				}
			}
			if (this.speed > 0) {
				driveDirection = this.heading;
			} else if (this.speed < 0) {
				driveDirection = (this.heading + 8) % 16;
			}
			// Example: speed 33 at heading 0 adds -5 * 33 / 33 = -5 to velocityY; speed 5 gives
			// -25 / 33 = 0, so the car only moves once speed reaches 10.
			this.applyDriveForce(driveDirection, this.speed, 33);
			// Non-player cars stop dead when their trigger rectangle meets the player or another
			// car facing within 4 heading steps.
			if (this.mode != 1) {
				this.syncSprite();
				this.hitBox = this.frames[this.modelIndex]
						.getCurrentFrame().getTriggerRect();
				if (this.hitBox != null) {
					this.hitBox[0] += this.posX;
					this.hitBox[1] += this.posY;
					this.player.updateSprite();
					final boolean hitsBox = this.player.sprites[this.player.spriteIndex]
							.getCurrentFrame().hitsBox(this.hitBox[0],
									this.hitBox[1], this.hitBox[2], this.hitBox[3], this.player.x,
									this.player.y);
					if (hitsBox) {
						if (this.player.kind != 1) {
							// Only the four cardinal headings set the player's direction; diagonal
							// headings leave it unchanged.
							if (this.heading == 0) {
								this.player.direction = 2;
							} else if (this.heading == 4) {
								this.player.direction = 4;
							} else if (this.heading == 8) {
								this.player.direction = 6;
							} else if (this.heading == 12) {
								this.player.direction = 0;
							}
						}
					}
					boolean blocked = hitsBox;
					if (!hitsBox) {
						for (int i = 0; i < this.cars.length; ++i) {
							if (this.cars[i] != this
									&& this.cars[i].points > 0
									&& (Math.abs(this.heading
											- this.cars[i].heading) < 4 || Math
											.abs(this.heading
													- this.cars[i].heading) > 12)
									&& this.cars[i].getShape()
											.hitsSolidBox(this.hitBox[0],
													this.hitBox[1],
													this.hitBox[2],
													this.hitBox[3],
													this.cars[i].posX,
													this.cars[i].posY, 5)) {
								blocked = true;
								break;
							}
						}
					}
					if (blocked) {
						this.reset();
					}
				}
			}
			// Toggles between the two animation frames on each drive step.
			if (this.animFrame == 0) {
				this.animFrame = 1;
			} else {
				this.animFrame = 0;
			}
		}
		this.syncSprite();
		for (int j = 0; j < this.cars.length; ++j) {
			byte contactSide;
			// Contact is tested at the position after this step's velocity, so cars are pushed
			// apart before they overlap.
			if (this.cars[j] != this
					&& this.cars[j].points > 0
					&& this.cars[j].active
					&& (contactSide = this.getShape().getContactSide(
							this.posX + this.velocityX,
							this.posY + this.velocityY,
							this.cars[j].getSprite(), this.cars[j].posX,
							this.cars[j].posY)) != -1) {
				if (this.mode == 1) {
					MainCanvas.soundPlayer.play("/sound/carcolid.wav",
							"audio/X-wav", 1, false);
				}
				// Hitting something ahead while going forward, or behind while reversing, uses the
				// own speed as knockback; other contacts use strength 10, and only when not
				// already knocked back.
				if ((this.speed > 0 && (contactSide == 0 || contactSide == 1 || contactSide == 7))
						|| (this.speed < 0 && (contactSide == 3
								|| contactSide == 4 || contactSide == 5))) {
					// contactSide << 1 maps the 8-side index onto the 16-step scale. Both cars are
					// pushed in opposite directions: with side 0 and heading 0 this car goes to 8
					// (down) and the other to 0 (up).
					this.applyKnockback((byte) (((contactSide << 1)
							+ this.heading + 8) % 16), this.speed);
					this.cars[j].applyKnockback((byte) (((contactSide << 1)
							+ this.heading) % 16), this.speed);
				} else if (!this.knockedBack) {
					this.applyKnockback((byte) (((contactSide << 1)
							+ this.heading + 8) % 16), (byte) 10);
					this.cars[j].applyKnockback((byte) (((contactSide << 1)
							+ this.heading) % 16), (byte) 10);
				}
			}
		}
		if (this.knockedBack) {
			this.applyDriveForce(this.knockDir, this.knockStrength, 60);
			--this.knockTimer;
			if (this.knockTimer <= 0) {
				this.knockedBack = false;
			}
		}
		this.syncSprite();
		// Flags are read for the velocity as it stands after drive, skid and knockback.
		this.collisionFlags = this.track.map.getNeighborFlags(this.frames[this.modelIndex],
				this.velocityX, this.velocityY);
		if (this.velocityX != 0 || this.velocityY != 0) {
			if (this.collisionFlags[0] || this.collisionFlags[1]
					|| this.collisionFlags[2] || this.collisionFlags[3]
					|| this.collisionFlags[4] || this.collisionFlags[5]
					|| this.collisionFlags[6] || this.collisionFlags[7]) {
				if (this.mode == 1) {
					MainCanvas.soundPlayer.play("/sound/carcolid.wav",
							"audio/X-wav", 1, false);
				}
				// Damage is speed / 20, so speed 40 costs 2; reversing gives zero or negative
				// amounts, which applyDamage ignores.
				this.applyDamage((byte) (this.speed / 20));
				if (Math.abs(this.velocityX) >= 2) {
					this.velocityX /= 2;
				}
				if (Math.abs(this.velocityY) >= 2) {
					this.velocityY /= 2;
				}
				this.skidTimer = 0;
				this.skidHeading = this.heading;
				// Flags are read again because halving the velocity may clear some of them.
				this.collisionFlags = this.track.map.getNeighborFlags(this.frames[this.modelIndex],
						this.velocityX, this.velocityY);
			}
			if ((this.collisionFlags[0] && this.speed > 0)
					|| (this.collisionFlags[4] && this.speed < 0)) {
				this.velocityX = 0;
				this.velocityY = 0;
				if (this.speed > 10) {
					this.speed -= 3;
				} else if (this.speed < -10) {
					this.speed += 3;
				}
				// Downshifts once speed falls under 30 in third gear or under 15 in second.
				if (this.speed < this.enginePower << 1 && this.gear == 3) {
					this.shiftGear(false);
				} else if (this.speed < this.enginePower && this.gear == 2) {
					this.shiftGear(false);
				}
			} else {
				// Slide along the wall in the cardinal direction away from the blocked side
				int side = this.heading / 4;
				if (this.speed < 0) {
					side = (side + 2) % 4;
				}
				// On an exact cardinal heading with a side flag set, one velocity component is
				// replaced by ±2 so the car slides off the obstacle, rotated one way for flags 1
				// to 3 and the other for flags 5 to 7.
				if (this.heading % 4 == 0) {
					if (!this.collisionFlags[1] && !this.collisionFlags[2]
							&& !this.collisionFlags[3]) {
						if (this.collisionFlags[5] || this.collisionFlags[6]
								|| this.collisionFlags[7]) {
							if (this.speed > 0) {
								side = (side + 3) % 4;
							} else {
								side = (side + 1) % 4;
							}
							this.setCardinalVelocity(side);
						}
					} else {
						if (this.speed > 0) {
							side = (side + 1) % 4;
						} else {
							side = (side + 3) % 4;
						}
						this.setCardinalVelocity(side);
					}
				} else if (!this.collisionFlags[1]
						&& !this.collisionFlags[5]) {
					if (this.collisionFlags[3] || this.collisionFlags[7]) {
						if (this.collisionFlags[3]
								&& !this.collisionFlags[7]) {
							if (this.speed > 0) {
								side = (side + 2) % 4;
							} else {
								side = (side + 1) % 4;
							}
						} else if (!this.collisionFlags[3]
								&& this.collisionFlags[7]) {
							if (this.speed > 0) {
								side = (side + 3) % 4;
							} else {
								side %= 4;
							}
						}
						this.turnCounterClockwise();
						this.setCardinalVelocity(side);
					}
				} else {
					if (this.collisionFlags[1]
							&& !this.collisionFlags[5]) {
						if (this.speed > 0) {
							side = (side + 1) % 4;
						} else {
							side = (side + 2) % 4;
						}
					} else if (!this.collisionFlags[1]
							&& this.collisionFlags[5]) {
						if (this.speed > 0) {
							side %= 4;
						} else {
							side = (side + 3) % 4;
						}
					}
					this.turnClockwise();
					this.setCardinalVelocity(side);
				}
				this.track.map.getTileAt(this.getCenterX()
						+ this.velocityX, this.getCenterY()
						+ this.velocityY);
			}
		} else {
			this.track.map.getTileAt(this.getCenterX()	+ this.velocityX, this.getCenterY() + this.velocityY);
		}
		// Camera and player get the new position before it is applied to the car, so all three
		// move in the same step.
		if (this.mode == 1) {
			this.track.followTarget(this.posX, this.posY, this.velocityX,
					this.velocityY);
			this.player.setPosition(this.posX + this.velocityX, this.posY
					+ this.velocityY);
		}
		this.posX += this.velocityX;
		this.posY += this.velocityY;
		// With the 150 maximum this means health below 50. Only every ninth call goes on: eight
		// calls just count delayCounter up.
		if (this.health < this.maxHealth / 3) {
			if (this.delayCounter < 8) {
				++this.delayCounter;
				return;
			}
			// The hit counter rises only on the call whose damage destroys the car.
			if (this.applyDamage((byte) 1)
					&& (this.player.alerted || (this.player.enraged && (this.modelIndex == 2 || this.modelIndex == 3)))) {
				++this.player.hitCount;
			}
			// A car destroyed earlier by collision damage explodes here on its next ninth call,
			// because health 0 is still under the threshold.
			if (this.destroyed) {
				MainCanvas.soundPlayer.play("/sound/bigboom.wav",
						"audio/X-wav", 1, true);
				if (this.mode == 1) {
					this.player.leaveCar(this);
					this.player.takeDamage(100, false);
				}
				// Enemies are hit unless they are attacking in mode 0; each one hit gets mode 2
				// and damage that falls off with distance.
				for (byte index = 0; index < this.enemies.length; ++index) {
					if ((!this.enemies[index].attacking || this.enemies[index].mode > 0)
							&& this.enemies[index].sprites[this.enemies[index].spriteIndex]
									.getCurrentFrame().hitsCenteredZone(
											this.frames[this.modelIndex].x,
											this.frames[this.modelIndex].y,
											this.enemies[index].getSprite(),
											(short) this.impactPower)) {
						this.enemies[index].mode = 2;
						this.enemies[index].animFrame = this.enemies[index].direction;
						this.enemies[index].takeDamage(computeImpact(this.posX,
								this.posY, this.enemies[index].x,
								this.enemies[index].y, this.impactPower, 10), true);
					}
				}
				// mode is read before the null test, so a null boss throws here.
				if (this.boss.mode > 0
						&& this.boss != null
						&& this.boss.sprites[this.boss.spriteIndex]
								.getCurrentFrame().hitsCenteredZone(
										this.frames[this.modelIndex].x,
										this.frames[this.modelIndex].y,
										this.boss.getSprite(),
										(short) this.impactPower)) {
					this.boss.mode = 2;
					this.boss.animFrame = this.boss.direction;
					this.boss.takeDamage(computeImpact(this.posX,
							this.posY, this.boss.x,
							this.boss.y, this.impactPower, 10), true);
				}
				for (byte index = 0; index < this.monsters.length; ++index) {
					if (this.monsters[index].sprites[this.monsters[index].spriteIndex]
							.getCurrentFrame().hitsCenteredZone(
									this.frames[this.modelIndex].x,
									this.frames[this.modelIndex].y,
									this.monsters[index].getSprite(),
									(short) this.impactPower)) {
						this.monsters[index].mode = 2;
						this.monsters[index].animFrame = this.monsters[index].direction;
						this.monsters[index].takeDamage(computeImpact(
								this.posX, this.posY, this.monsters[index].x,
								this.monsters[index].y, this.impactPower, 10)
								, true);
					}
				}
				// After the explosion the car goes inactive, so update starts counting toward a
				// respawn.
				this.effects.addTimed(6, this.posX, this.posY, 0);
				this.effects.addAnimated(1, this.posX, this.posY);
				this.active = false;
				this.track.startShake(15);
			} else {
				// Below a third of health, each ninth call without destruction places effect 4 at
				// a random point inside the sprite.
				this.effects.addAnimated(
						4,
						this.posX
								+ Math.abs(this.random.nextInt())
								% this.frames[this.modelIndex]
										.getWidth(),
						this.posY
								+ Math.abs(this.random.nextInt())
								% this.frames[this.modelIndex]
										.getHeight());
			}
			this.delayCounter = 0;
		}
	}

	/**
	 * Steps speed by 1 only once accelTick exceeds 3; each call adds 1 + |speed| / 4, so at speed
	 * 0 the fifth call changes speed, at speed 20 every second call does.
	 */
	private void adjustSpeed(final boolean accelerate) {
		byte resetTick = 0;
		if (StoryScreen.checkKeyFifteenAlt()) {
			return;
		}
		if (this.accelTick > 3) {
			if (accelerate) {
				++this.speed;
				// Speeds between 1 and 9 and between -9 and -1 are skipped: accelerating from 0
				// goes straight to 10, and braking below 0 goes straight to -10.
				if (this.speed < 10 && this.speed > 0) {
					this.speed = 10;
				}
			} else {
				--this.speed;
				if (this.speed > -10 && this.speed < 0) {
					this.speed = -10;
				}
			}
			this.accelTick = resetTick;
			return;
		}
		++this.accelTick;
		this.accelTick += Math.abs(this.speed) / 4;
	}

	/**
	 * Sets a push of at least strength 10 lasting strength / 4 calls, costs strength / 10 health
	 * and removes a tenth of the speed. Example: strength 40 lasts 10 calls, deals 4 damage and
	 * turns speed 40 into 36.
	 */
	private void applyKnockback(final byte direction, final byte strength) {
		byte knockStrength = 0;
		if (StoryScreen.checkKeyFifteen()) {
			return;
		}
		if ((knockStrength = (byte) Math.abs(strength)) < 10) {
			knockStrength = 10;
		}
		this.knockedBack = true;
		this.knockDir = direction;
		this.knockTimer = (byte) (knockStrength / 4);
		this.knockStrength = knockStrength;
		this.applyDamage((byte) (knockStrength / 10));
		this.speed -= this.speed / 10;
	}

	/**
	 * Overwrites just one velocity component with ±2 (0 down, 2 up, 1 right, 3 left) and keeps the
	 * other.
	 */
	private void setCardinalVelocity(final int direction) {
		if (direction == 0) {
			this.velocityY = 2;
		} else if (direction == 2) {
			this.velocityY = -2;
		} else if (direction == 3) {
			this.velocityX = -2;
		} else if (direction == 1) {
			this.velocityX = 2;
		}
	}

	/**
	 * Stops the car outright and drops to neutral, so it only moves again after a gear change.
	 */
	public final void reset() {
		this.velocityX = 0;
		this.velocityY = 0;
		this.speed = 0;
		this.gear = 0;
	}

	// Adds a velocity component for one of 16 headings, scaled by amount / divisor
	private void applyDriveForce(final int direction, final int amount, final int divisor) {
		final int factor = 5;
		// Cardinal directions use integer division, which truncates toward zero; diagonals compute
		// in double and the int cast truncates the sum.
		final int abs = Math.abs(amount);
		if (direction == 0) {
			this.velocityX += 0;
			this.velocityY += -factor * abs / divisor;
		} else if (direction == 2) {
			this.velocityX = (int) (this.velocityX + -cosFactor(45) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + -sinFactor(45) * factor * abs
					/ divisor);
		} else if (direction == 4) {
			this.velocityX += -factor * abs / divisor;
			this.velocityY += 0;
		} else if (direction == 6) {
			this.velocityX = (int) (this.velocityX + -cosFactor(45) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + sinFactor(45) * factor * abs
					/ divisor);
		} else if (direction == 8) {
			this.velocityX += 0;
			this.velocityY += factor * abs / divisor;
		} else if (direction == 10) {
			this.velocityX = (int) (this.velocityX + cosFactor(45) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + sinFactor(45) * factor * abs
					/ divisor);
		} else if (direction == 12) {
			this.velocityX += factor * abs / divisor;
			this.velocityY += 0;
		} else if (direction == 14) {
			this.velocityX = (int) (this.velocityX + cosFactor(45) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + -sinFactor(45) * factor * abs
					/ divisor);
		} else if (direction == 3) {
			// Odd directions use the 22 and 67 factors so each leans toward its nearer axis: 3 is
			// mostly left with a little up, 1 mostly up with a little left.
			this.velocityX = (int) (this.velocityX + -cosFactor(22) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + -sinFactor(22) * factor * abs
					/ divisor);
		} else if (direction == 15) {
			this.velocityX = (int) (this.velocityX + cosFactor(67) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + -sinFactor(67) * factor * abs
					/ divisor);
		} else if (direction == 1) {
			this.velocityX = (int) (this.velocityX + -cosFactor(67) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + -sinFactor(67) * factor * abs
					/ divisor);
		} else if (direction == 13) {
			this.velocityX = (int) (this.velocityX + cosFactor(22) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + -sinFactor(22) * factor * abs
					/ divisor);
		} else if (direction == 5) {
			this.velocityX = (int) (this.velocityX + -cosFactor(22) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + sinFactor(22) * factor * abs
					/ divisor);
		} else if (direction == 7) {
			this.velocityX = (int) (this.velocityX + -cosFactor(67) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + sinFactor(67) * factor * abs
					/ divisor);
		} else if (direction == 9) {
			this.velocityX = (int) (this.velocityX + cosFactor(67) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + sinFactor(67) * factor * abs
					/ divisor);
		} else if (direction == 11) {
			this.velocityX = (int) (this.velocityX + cosFactor(22) * factor * abs
					/ divisor);
			this.velocityY = (int) (this.velocityY + sinFactor(22) * factor * abs
					/ divisor);
		}
	}

	/**
	 * Returns fixed factors only for the angle keys 22, 45 and 67 used by applyDriveForce, and 1.0
	 * for any other value; cosFactor swaps the 22 and 67 values.
	 */
	private static double sinFactor(final int angle) {
		if (angle == 22) {
			return 0.475;
		}
		if (angle == 45) {
			return 0.7071;
		}
		if (angle == 67) {
			return 0.9238;
		}
		return 1.0;
	}

	private static double cosFactor(final int angle) {
		if (angle == 22) {
			return 0.9238;
		}
		if (angle == 45) {
			return 0.7071;
		}
		if (angle == 67) {
			return 0.475;
		}
		return 1.0;
	}

	public final byte getGear() {
		return this.gear;
	}

	/**
	 * Syncing first makes the sprite's frame and position match the current heading and position
	 * before collision tests use it.
	 */
	public final AnimatedSprite getSprite() {
		this.syncSprite();
		return this.frames[this.modelIndex];
	}

	public final SpriteFrame getShape() {
		this.syncSprite();
		return this.frames[this.modelIndex].getCurrentFrame();
	}

	/**
	 * Returns early when StoryScreen.checkKeyFifteenAlt() is true; otherwise stops the car in
	 * neutral and switches it to mode 1.
	 */
	public final void startEngine(final byte option) {
		if (StoryScreen.checkKeyFifteenAlt()) {
			return;
		}
		this.reset();
		this.mode = 1;
		MainCanvas.soundPlayer.play("/sound/carstart.wav", "audio/X-wav",
				1, true);
	}

	public final byte getMode() {
		return this.mode;
	}

	/**
	 * Centre of the current model's sprite, used for the tile lookup around the next position.
	 */
	public final int getCenterX() {
		return this.posX + this.frames[this.modelIndex].getWidth() / 2;
	}

	public final int getCenterY() {
		return this.posY + this.frames[this.modelIndex].getHeight() / 2;
	}

	/**
	 * Sets both maximum and current health to 150.
	 */
	private void resetHealth(final int amount) {
		final int maxHealth = 150;
		this.maxHealth = maxHealth;
		this.health = maxHealth;
	}

	/**
	 * Ignores non-positive amounts and cars already at zero. Returns true only for the hit that
	 * brings health to zero, and for rivals gives back one spawn slot and one rival count.
	 */
	public final boolean applyDamage(final byte amount) {
		if (amount > 0 && this.health > 0) {
			if (this.health - amount <= 0) {
				this.health = 0;
				this.destroyed = true;
				if (this.isRival) {
					++this.track.rivalSlots;
					++this.track.rivalsLeft;
				}
				return true;
			}
			this.health -= amount;
		}
		return false;
	}

	/**
	 * Damage falls off with distance: power 100 at distance 50 gives 100 / 50 * 10 = 20. At zero
	 * distance the double division gives infinity, which the int cast turns into
	 * Integer.MAX_VALUE.
	 */
	private static int computeImpact(final int x1, final int y1, final int x2, final int y2,
			final int power, final int scale) {
		return (int) (power / Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) * 10.0);
	}
}
