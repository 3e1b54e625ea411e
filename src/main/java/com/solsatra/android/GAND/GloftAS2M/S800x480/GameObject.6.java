package com.solsatra.android.GAND.GloftAS2M.S800x480;

class GameObject extends Sprite implements Entity {
	static int unitCount;
	static int candidateCount;
	static Player player;
	static GameObject[] units;
	static GameObject[] candidates;
	public static int[] spawnOffset;
	public static GameObject target;
	public static final short[][] hopAnimations;
	short[] stats;
	int[] timers;
	int kind;
	int health;
	int flags;
	int state;
	int phase;
	GameObject owner;
	GameObject owner2;
	int attackCooldown;
	int level;
	int posX2;
	int posY2;
	int yOffset;
	int velX;
	int velY;
	int accel;
	GameObject attacker = null;
	int[] bounds = new int[4];
	int[] attackBox = new int[4];
	int[] hitBox = new int[4];
	int[] bodyBox = new int[4];
	int[] aimBox = new int[4];
	public ObjectDef waypoint = null;

	// Pushes this object back when it crowds the player it is locked on.
	private void keepDistance() {
		if (!hasFlag(11) && !hasFlag(29) && !hasFlag(26) && !hasFlag(33) && !hasFlag(34) && !hasFlag(41) && !hasFlag(53) && !hasFlag(44) && !hasFlag(45) && !hasFlag(54)
				&& !hasFlag(23) && !hasFlag(38) && !hasFlag(17) && !hasFlag(39) && !hasFlag(10) && !hasFlag(65) && !hasFlag(18) && (state < 5 || state > 9)) {
			int minDist = scaleByPercent(20480);
			// distance() is shifted by 8 so it compares in the same fixed-point units as minDist
			// and the positions used below.
			int dist = distance(posX2 + velX, posY2 + velY, player.posX2, player.anchorY) << 8;
			if (attacker != null && attacker == player && dist < minDist) {
				if (hasFacingRight()) {
					// Moving by this velX puts this object exactly minDist to the right of the
					// player; the other branch puts it minDist to the left.
					velX = minDist + player.posX2 - posX2;
				} else {
					velX = -minDist + player.posX2 - posX2;
				}
				moveWithCollision(this);
				// Stopping right after the move keeps the push from carrying into later frames.
				stopMovement();
			}
		}
	}

	// Resolves contact with the player's attack; returns true when this object reacted.
	private boolean engageTarget() {
		boolean engaged = false;
		if (player != null && health >= 0 && (flags & 0x40) == 0) {
			for (int i = 0; i < candidateCount; i++) {
				GameObject other = candidates[i];
				if ((other == player || other.kind == 7001) && canEngage()) {
					if (other == player && player.stats[10] == stats[10] && !player.hasFlag(3)) {
						player.updateBounds(1);
						int[] box = copyBox(player.hitBox);
						if (!player.isGrabbing() && player.attacker != this || !isFacing(player) && !hasFlag(23) && !hasFlag(56) && (!hasFlag(40) || phase != 3)
								&& !player.hasFlag(24) && !player.isGrabbing() && !isAligned(player)) {
							// engaged is still false here, so the caller goes on with its own
							// update.
							return engaged;
						}
						updateBounds(0);
						fillRectRange(box, 0, -player.yOffset);
						if (intersects(attackBox, box)) {
							if (attackCooldown <= 0) {
								// Setting the cooldown before any reaction means one overlap can
								// trigger at most one reaction until attackCooldown drops back to
								// zero.
								attackCooldown = 5;
								if (player.hasFlag(13) || player.hasFlag(14) || player.hasFlag(15) || player.hasFlag(16) || player.hasFlag(24)) {
									if (isAgileUnit()) {
										if (!player.hasFlag(13) && !player.hasFlag(14) || GLLib.u(0, 100) > 50 || hasBits(flags, 262144)
												|| hasBits(flags, 1048576)) {
											if (!cannotEvade() && (!isNearEdge() || (hasBits(flags, 262144) || player.hasFlag(15)) && !hasBits(flags, 1048576))) {
												evade(true);
												return true;
											}
										} else {
											// Setting this flag makes the check above pass on the
											// next hit, so a unit that does not evade now will
											// evade then.
											addFlag(262144);
										}
									} else {
										if (isArmoredUnit()) {
											if (hasFlag(47) && phase == 0) {
												hitStun(player.attackPower());
												moveBy(60);
												timers[43] = stats[15];
												return true;
											}
											if (hasFlag(60)) {
												spawnEffect(0, player);
												hitStun(player.attackPower());
												// This reacts but still returns false, so the caller
												// also runs its normal update this frame.
												return engaged;
											}
											if (hasBits(flags, 1048576)) {
												hitKnockdown(player.attackPower());
												return true;
											}
											if (!hasFlag(3) && !hasFlag(4)) {
												moveBy(38);
												return true;
											}
											hitStun(player.attackPower());
											spawnEffect(1, player);
											return engaged;
										}
										if (isHeavyUnit()) {
											if (hasFlag(65)) {
												// The effect goes at the horizontal centre of
												// attackBox and a quarter of the way down, e.g. top
												// 0 and bottom 400 gives y 100.
												spawnEffect(1, player).setPosition2(attackBox[0] + attackBox[2] >> 1, attackBox[1] * 3 + attackBox[3] >> 2);
												return engaged;
											}
											if (!hasFlag(43) && !hasFlag(39) && !hasFlag(14) && !hasFlag(26)) {
												moveBy(38);
												return true;
											}
											if (hasBits(flags, 1048576)) {
												removeFlag(1048576);
											}
											hitKnockdown(player.attackPower());
											return true;
										}
									}
								}
								if (isHeavyUnit()) {
									if (player.hasFlag(33)) {
										hitStun(player.attackPower());
										moveBy(39);
										return true;
									}
									if (hasFlag(38) && player.hasFlag(17)) {
										moveBy(38);
										return true;
									}
								}
								if (player.hasFlag(21)) {
									int power = player.attackPower();
									if (!hasFlag(16)) {
										moveBy(16);
										hitStun(power);
										timers[7] = 0;
									}
								} else if (player.hasFlag(36)) {
									applyDamage(player.attackPower(), 0);
									if (!player.atFrame(4)) {
										spawnEffect(7, player);
									}
								} else if (player.isSpecialAttacking()) {
									if (!player.hasFlag(58) && !player.hasFlag(60)) {
										if (player.hasFlag(59)) {
											if (isInReach(player)) {
												spawnEffect(6, player).setPosition2(attackBox[0] + attackBox[2] >> 1, player.hitBox[1] + player.hitBox[3] >> 1);
												applyDamage(player.attackPower(), 0);
											}
										} else if (player.hasFlag(61)) {
											if (player.getSequence() != player.sequenceForState(player.state) && player.attacker != this) {
												return engaged;
											}
											if (player.getSequence() != player.sequenceForState(player.state)) {
												hitStun(player.attackPower());
												return true;
											}
											moveBy(10);
											hitStun(Player.scaledDuration(300));
											spawnEffect(6, player).setPosition2(attackBox[0] + attackBox[2] >> 1, attackBox[1] + attackBox[3] >> 1);
										} else {
											moveBy(10);
											hitStun(player.attackPower());
										}
									} else {
										applyDamage(player.attackPower(), 0);
									}
								} else if (player.hasFlag(19)) {
									if (isHeavyUnit() && !hasBits(flags, 1048576)) {
										moveBy(38);
									} else {
										if (isHeavyUnit()) {
											removeFlag(1048576);
										}
										hitStun(player.attackPower());
										moveBy(43);
									}
								} else if (player.hasFlag(35)) {
									moveBy(43);
								} else {
									if (player.hasFlag(17)) {
										if (isHeavyUnit() && !hasFlag(38)) {
											moveBy(38);
											return true;
										}
										applyDamage(player.attackPower(), 0);
										stopMovement();
										return true;
									}
									if (isArmoredUnit() && player.hasFlag(33)) {
										hitKnockdown(player.attackPower());
										if (!hasBits(flags, 1048576)) {
											addFlag(1048576);
										}
										timers[50] = 96;
									} else {
										hitKnockdown(player.attackPower());
									}
								}
								// Every branch that falls through to here counts as a reaction,
								// even when flag 16 skipped the stun.
								engaged = true;
							}
							// Once the boxes overlap, no further candidates are checked this
							// frame.
							return engaged;
						}
					} else if (other.kind == 7001 && other.stats[12] == 3) {
						other.updateBounds(1);
						if (intersects(other.hitBox, attackBox)) {
							// This contact always deals a fixed 50 damage, whatever the other
							// object's power.
							applyDamage(50, 0);
							spawnEffect(7, other);
							return true;
						}
					}
				}
			}
		}
		return engaged;
	}

	// Counts timers[13] down (unless the player is paused) and reports when it has run out.
	private boolean isDelayOver() {
		boolean over;
		if (timers[13] <= 0) {
			over = true;
		} else {
			if (!Player.isPaused()) {
				// The countdown is frozen while paused. The call that reaches zero still returns
				// false, and only the next call returns true.
				timers[13]--;
			}
			over = false;
		}
		return over;
	}

	// Hops to the current waypoint over the length of the hop animation.
	private void hopToWaypoint() {
		if (phase == 0) {
			timers[13] = 0;
			// timers 0 to 3 hold the start and end points, 6 the heading, 14 the start depth and
			// 15 the flags. Later phases read only these, so the waypoint's position is never read
			// again during the hop.
			timers[0] = posX2;
			timers[1] = this.posY2;
			timers[2] = waypoint.posX;
			timers[3] = waypoint.posY;
			timers[6] = GLLib.v(waypoint.posX - posX2, waypoint.posY - this.posY2);
			timers[14] = this.stats[10];
			timers[15] = extraFlags;
			phase = 1;
			if (!hasBits(flags, 524288)) {
				setSequence(hopAnimations[0][this.stats[14]], 1);
			}
		} else if (phase == 1) {
			// Bit 0 of the flags saved in phase 0 decides setGrounded for the whole hop.
			setGrounded((timers[15] & 1) != 0);
			if (isEnded()) {
				if (hasBits(flags, 524288)) {
					updateBounds(2);
					// A blocked landing that is not touching the player's attack box switches to
					// state 67 instead of landing.
					if (collisionResult(this) != 0 && !intersects(bounds, player.attackBox)) {
						stopMovement();
						moveBy(67);
					} else {
						setPosition2(timers[2], timers[3]);
						this.stats[10] = (short) waypoint.depth;
						setSequence(32, 1);
						createEffect(1, 0, 0, 35, 0, 8, player.level + 1, 100).setPosition2(posX2, this.posY2);
						phase = 2;
					}
				} else {
					setPosition2(timers[2], timers[3]);
					this.stats[10] = (short) waypoint.depth;
					setSequence(hopAnimations[1][this.stats[14]], 1);
					phase = 2;
				}
			} else if (timers[13] != getFrame()) {
				int angle = timers[6];
				int dist = distance(timers[0], timers[1], timers[2], timers[3]);
				int frames = getFrameCount();
				// The step spreads the whole distance over the animation, e.g. a distance of 120
				// over 6 frames gives (120<<8)/6 = 5120 per frame.
				int step = (dist << 8) / frames;
				timers[13] = getFrame();
				if (hasBits(flags, 524288)) {
					// This vertical offset changes by the same amount on each frame, giving the
					// hop its arc.
					int arc = scaleByPercent(scaleByPercent(10240 / frames) * timers[13] - 5120);
					int x = posX2 + (GLLib.aB(angle) * step >> 8);
					int baseY = arc + this.posY2;
					setPosition2(x, (step * GLLib.aA(angle) >> 8) + baseY);
				} else {
					int x = posX2 + (GLLib.aB(angle) * step >> 8);
					int baseY = this.posY2;
					setPosition2(x, (step * GLLib.aA(angle) >> 8) + baseY);
				}
				// blend the depth from its start value to the waypoint's
				if (timers[14] > waypoint.depth) {
					// Depth moves linearly toward the waypoint, e.g. start 10, target 4, frame 3
					// of 6 gives 10 - 6*3/6 = 7. Both branches keep the product non-negative
					// before dividing.
					this.stats[10] = (short) (timers[14] - (timers[14] - waypoint.depth) * timers[13] / frames);
				} else {
					short[] stats = this.stats;
					int startDepth = timers[14];
					stats[10] = (short) ((waypoint.depth - timers[14]) * timers[13] / frames + startDepth);
				}
			}
		} else if (phase == 2) {
			// 0x80000 is the same flag as 524288. Such a hop hurts the player on landing and then
			// removes itself.
			if ((flags & 0x80000) != 0) {
				updateBounds(1);
				if (intersects(hitBox, player.attackBox)) {
					player.receiveHit(this.stats[21], this);
				}
				stopMovement();
			}
			if (isEnded()) {
				waypoint = null;
				if ((flags & 0x80000) != 0) {
					destroy();
				} else {
					Game.playSound(69);
					setPosition2(posX2 + offsetX(this), this.posY2 + offsetY(this));
					// A normal hop ends by taking the player's owner and level and then spawning.
					owner = player.owner;
					level = player.level;
					enterSpawn(0);
					if (!hasStatus(2048)) {
						addStatus(2048);
					}
				}
			}
		}
	}

	// Leaps to the current waypoint along a ballistic arc.
	private void leapToWaypoint() {
		int gravity = scaleByPercent(1024);
		// Distance over the per-frame speed gives the number of frames in flight. An upward start
		// of gravity times half that count brings the height back to zero on arrival.
		int launch = -((distance(timers[0], timers[1], timers[2], timers[3]) << 8) / scaleByPercent(5120) * gravity / 2);
		if (phase == 0) {
			timers[13] = 0;
			timers[0] = posX2;
			timers[1] = this.posY2;
			timers[2] = waypoint.posX;
			timers[3] = waypoint.posY;
			timers[6] = GLLib.v(waypoint.posX - posX2, waypoint.posY - this.posY2);
			timers[14] = stats[10];
			timers[15] = extraFlags;
			// The leap starts only after the current animation has ended.
			if (isEnded()) {
				setSequence(3, 1);
				phase = 1;
				timers[13] = 0;
				accel = launch;
			}
		} else if (phase == 1) {
			updateMovement();
			setGrounded((timers[15] & 1) != 0);
			// Within this tolerance the object snaps to the target and its height is reset, so
			// rounding cannot make it overshoot.
			if (distance(timers[2], timers[3], posX2, this.posY2) <= scaleByPercent(20)) {
				yOffset = 0;
				setPosition2(timers[2], timers[3]);
				stats[10] = (short) waypoint.depth;
				phase = 2;
				setSequence(4, 1);
				timers[13] = 0;
			} else {
				timers[13]++;
				int speed = scaleByPercent(5120);
				int angle = timers[6];
				int x = posX2 + (GLLib.aB(angle) * speed >> 8);
				int baseY = this.posY2;
				setPosition3(x, (speed * GLLib.aA(angle) >> 8) + baseY, yOffset + launch + gravity * timers[13]);
			}
		} else if (phase == 2 && isEnded()) {
			Game.playSound(69);
			waypoint = null;
			setPosition2(posX2 + offsetX(this), this.posY2 + offsetY(this));
			owner = player.owner;
			level = player.level;
			enterSpawn(0);
		}
	}

	private int getAttackAnimation() {
		short type = stats[14];
		// Unit types 3, 6 and 8 use state 47; all others use state 12.
		return type == 6 || type == 3 || type == 8 ? 47 : 12;
	}

	private void runModeBehavior() {
		int dirLeft = 16;
		int reached = 0;
		int dirRight = 1;
		switch (state) {
			case 1:
				if (!engageTarget()) {
					// Switch to state 3 only when the player is on the ground, timers[20] is at
					// least 20 below stats[15], the aim boxes overlap and this is not a light
					// unit.
					if (player.yOffset == 0 && this.timers[20] <= stats[15] - 20 && intersects(aimBox, player.aimBox) && !isLightUnit()) {
						moveBy(3);
						break;
					}
					updateAttack();
				}
				break;
			case 2:
				if (!engageTarget() && !intersects(bounds, Game.viewport) && !player.isBusy()) {
					enterIdle(-1);
				}
				break;
			case 44:
				{
					int step;
					// When a path is set, the speed makes each segment last one animation length.
					// Otherwise a fixed speed is used.
					if (stats[16] != -1) {
						waypoint = ObjectDef.findEntry(stats[16]);
						step = (distance(this.timers[0], this.timers[1], waypoint.posX, waypoint.posY) << 8) / getFrameCount();
					} else {
						step = scaleByPercent(adjustSpeed(2560));
					}
					int[] view = Game.viewport;
					if (this.timers[13] > 0 && waypoint == null) {
						this.timers[13]--;
						if (intersects(bounds, view) && rectsOverlap(bounds, view) && isEnded()) {
							enterSpawn(-1);
						}
						break;
					}
					if (waypoint != null) {
						setGrounded(posX2 >= waypoint.posX);
						if (distance(posX2, posY2, waypoint.posX, waypoint.posY) <= step >> 8) {
							setPosition2(waypoint.posX, waypoint.posY);
							// A nextId of -1 ends the path, and the object changes state once it
							// is no longer colliding.
							if (waypoint.nextId != -1) {
								this.timers[0] = waypoint.posX;
								this.timers[1] = waypoint.posY;
								stats[16] = (short) waypoint.nextId;
								Game.playSound(66);
								setSequenceWithReset(2, 1, true);
								waypoint = ObjectDef.findEntry(waypoint.nextId);
								break;
							}
							if (collisionResult(this) == 0 && isEnded()) {
								moveBy(46);
								waypoint = null;
								stats[16] = -1;
							}
							break;
						}
						moveTowards(waypoint.posX, waypoint.posY, step);
						break;
					}
					setGrounded(this.timers[7] == 16);
					if (bounds[0] > view[0] && bounds[2] < view[2]) {
						if (collisionResult(this) == 0) {
							if (isEnded()) {
								moveBy(46);
								break;
							}
						} else if (isEnded()) {
							Game.playSound(66);
							setSequenceWithReset(2, 1, true);
						}
					}
					// first frame: place the object just outside the screen edge it enters from
					if (this.timers[15] == -1) {
						int spawnY;
						if (((target = owner2) == null ? checkCollisions(player.bodyBox, player, -1) : 0) == 0) {
							int top;
							int bottom;
							if (target.kind == 91) {
								// The spawn height is kept 30 units below the top and 6 units
								// above the bottom of the area (7680 and 1536 in fixed point).
								top = target.bounds[1] + 7680;
								bottom = target.bounds[3] - 1536;
							} else if (target.kind == 92) {
								top = (target.stats[9] << 8) + 7680;
								bottom = (target.stats[11] << 8) - 1536;
							} else {
								top = 0;
								bottom = 0;
							}
							spawnY = GLLib.u(GLLib.z(top, bottom), GLLib.y(top, bottom));
						} else {
							spawnY = -1;
						}
						int spawnX = this.timers[7] == 16 ? view[2] + Game.viewWidth / 3 : view[0] - Game.viewWidth / 3;
						posY2 = spawnY;
						posX2 = spawnX;
						// 16 means moving left (negative velX) and 1 means moving right, depending
						// on which side of the player the object starts.
						this.timers[7] = posX2 > player.posX2 ? 16 : dirRight;
						this.timers[15] = 0;
					}
					velX = this.timers[7] == 16 ? -step : step;
					break;
				}
			case 45:
				{
					int speed = scaleByPercent(4096);
					int[] view = Game.viewport;
					if (this.timers[13] > 0) {
						this.timers[13]--;
						if (intersects(bounds, view) && rectsOverlap(bounds, view) && isEnded()) {
							enterSpawn(-1);
						}
						break;
					}
					setGrounded(this.timers[7] == 16);
					this.timers[15] = 0;
					velX = this.timers[7] == 16 ? -speed : speed;
					updateBounds(100);
					int[] box = copyBox(bodyBox);
					fillRectRange(box, velX, velY);
					// Movement stops when the ground blocks it or the next box would leave the
					// viewport.
					if (applyGroundState(box, this) != 0 || !rectsOverlap(box, Game.viewport)) {
						stopMovement();
					}
					if (isEnded()) {
						// While still moving within 70 of the player, sequence 2 restarts instead
						// of changing state.
						if (distance(posX2, posY2, player.posX2, player.posY2) <= 70 && velX != 0) {
							Game.playSound(66);
							setSequenceWithReset(2, 1, true);
							break;
						}
						updateInteraction2();
						moveBy(46);
					}
					break;
				}
			case 46:
				if (engageTarget()) {
					Game.stopSound(51);
					break;
				}
				if (phase == 1) {
					if (atFrame(0)) {
						int x = posX2 + spawnOffset[0];
						int y = posY2 + yOffset;
						// The child inherits timers[23] as its timers[6].
						spawnChild(player, x, y, spawnOffset[1], 22, 40, 2, 9).timers[6] = this.timers[23];
					}
					if (isEnded()) {
						moveBy(23);
					}
					break;
				}
				if (phase == 0) {
					player.notifyThreat(2, this);
					// A player action in state 6 is cancelled unless its extraFlags has bit 32
					// set.
					if (Player.isInState(6) && (Player.currentAction == null || !hasBits(Player.currentAction.extraFlags, 32))) {
						Player.cancelAction();
					}
					// The grab starts only once the player has left state 6, and only for light
					// units.
					if (!Player.isInState(6) && (isEnded() || player.hasFlag(25)) && isLightUnit()) {
						addFlag(1024);
						phase = 1;
						Game.playSound(51);
						setSequence(4, 1);
						player.beginGrab();
					}
				}
				break;
			case 47:
				if (engageTarget()) {
					Game.stopSound(51);
					break;
				}
				if (phase == 1) {
					if (atFrame(0)) {
						int x = posX2 + spawnOffset[0];
						int y = posY2 + yOffset;
						spawnChild(player, x, y, spawnOffset[1], 22, 40, 2, 9).timers[6] = this.timers[23];
					}
					if (isEnded()) {
						enterSpawn(32);
						enterWait(-1);
					}
					break;
				}
				if (phase == 0) {
					player.notifyThreat(2, this);
					if (Player.isInState(6) && (Player.currentAction == null || !hasBits(Player.currentAction.extraFlags, 32))) {
						Player.cancelAction();
					}
					if (!Player.isInState(6) && (isEnded() || player.hasFlag(25)) && isLightUnit()) {
						addFlag(1024);
						phase = 1;
						Game.playSound(51);
						setSequence(9, 1);
						player.beginGrab();
					}
				}
				break;
			case 48:
				if (!engageTarget()) {
					int[] view = Game.viewport;
					collisionResult(this);
					if (phase == 0) {
						// pick a free spot beside the player, away from other units
						int nearest = 50;
						int tries = 0;
						do {
							tries++;
							int margin = scaleByPercent(30720);
							// If there is no room of one margin beside the player before the view
							// edge, this unit stops placing itself and takes the player as owner.
							if (hasFacingRight() && player.posX2 + margin > view[2] - margin || !hasFacingRight() && view[0] + margin > player.posX2 - margin) {
								setOwner(player, 1);
								return;
							}
							this.timers[2] = hasFacingRight() ? GLLib.u(player.posX2 + margin, view[2] - margin) : GLLib.u(view[0] + margin, player.posX2 - margin);
							for (int j = 0; j < unitCount; j++) {
								nearest = units[j].isVehicle() && units[j] != this
										? GLLib.z(nearest, distance(this.timers[2], player.posY2, units[j].posX2, units[j].posY2)) : nearest;
							}
						} while (nearest < 50 && tries <= 50);
						this.timers[3] = player.posY2;
						phase = 1;
						setSequence(1, -1);
						break;
					}
					if (phase == 1) {
						this.timers[3] = player.posY2;
						// Once the target is closer than 120 units (30720) to the player
						// horizontally, placement is abandoned.
						if (GLLib.aG(this.timers[2] - player.posX2) < 30720) {
							setOwner(player, 1);
							break;
						}
						int destX = this.timers[2];
						int destY = this.timers[3];
						int step = scaleByPercent(1024);
						if (distance(posX2, posY2, destX, destY) <= step >> 8) {
							setPosition2(destX, destY);
							reached = 1;
						} else {
							int[] probe = new int[4];
							clearBox(probe);
							probe[0] = destX - 7680;
							probe[2] = destX + 7680;
							probe[1] = destY - 7680;
							probe[3] = destY + 1536;
							// If the ground blocks the destination, the target is moved 40 units
							// (10240) and the frame ends.
							if (applyGroundState(probe, this) == -1) {
								int oldX = this.timers[2];
								this.timers[2] = (hasFacingRight() ? -10240 : 10240) + oldX;
								break;
							}
							moveTowards(destX, destY, step);
							updateBounds(100);
							int[] box = copyBox(bodyBox);
							fillRectRange(box, velX, velY);
							int result = applyGroundState(box, this);
							if (result != 0) {
								if (result == -1) {
									// A result of -1 on the next-step box replans the route. Other
									// blockages move the target by 10 units.
									initRoute();
									break;
								}
								this.timers[2] = ((hasFacingRight() ? -10 : 10) << 8) + destX;
								this.timers[3] = player.posY2;
								setOffset(0, 0);
								if (GLLib.aG(posY2 - player.posY2) <= step) {
									reached = 1;
								}
							}
						}
						if (reached != 0) {
							if (this.timers[20] <= 0) {
								moveBy(getAttackAnimation());
							} else {
								moveBy(1);
							}
							stopMovement();
						}
					}
				}
				break;
			case 54:
				updateHeading();
				updateMovement();
				if (isEnded()) {
					// The retreat uses the same direction codes as timers[7]: 1 when facing left
					// and 16 when facing right.
					enterRetreat(!hasFacingRight() ? 1 : dirLeft);
				}
				break;
			default:
				break;
		}
	}
}
