package com.solsatra.android.GAND.GloftAS2M.S800x480;

class GameObject extends Sprite implements Entity {
	public ObjectDef waypoint = null;
	GameObject attacker = null;
	short[] stats;
	int health;
	int[] timers;
	Sprite aura;
	Cinematic effect;
	int flags;
	int cooldown;
	int level;
	int posX2;
	int posY2;
	int yOffset;
	int velX;
	int velY;
	int accel;
	int state;
	int kind;
	GameObject partner;
	int hitBox[] = new int[4];
	int attackBox[] = new int[4];
	int bounds[] = new int[4];
	int bodyBox[] = new int[4];
	static GameObject[] activeTargetActors;
	static int activeTargetCount;
	static GameObject leader;
	static Player player;

	private void updateProjectile() {
		// stats[12] picks the flight pattern. Kinds 0, 4, 6 and 10 share the straight-shot logic
		// and differ only by the stats[12] checks inside it.
		switch (stats[12]) {
		case 4:
		case 6:
		case 10:
		case 0: {
			// straight shot from the spawn point
			int startX = stats[2] << 8;
			int startY = stats[3] << 8;
			// This reads the velocity stored by state 0 on an earlier frame. State 0 writes
			// timers[0] and timers[1] after these reads, so the values are only meaningful from
			// state 1 on.
			int stepX = timers[0];
			int stepY = timers[1];
			GLLib.sqrt(stepX * stepX + stepY * stepY);
			switch (state) {
			case 0:
				if (stats[12] == 10) {
					setSequence(stats[6], -1);
					addFlags(192);
					state = 1;
				} else {
					int speed = stats[13] << 8;
					int targetX;
					int targetY;
					if (attacker == null) {
						// With no attacker, the shot aims straight across at the facing-side edge
						// of the view and keeps its own height.
						targetX = isFacingRight() ? Game.viewBounds[0] : Game.viewBounds[2];
						targetY = startY;
					} else {
						attacker.updateBounds(0);
						int left = attacker.hitBox[0];
						int right = attacker.hitBox[2];
						int top = attacker.hitBox[1];
						int bottom = attacker.hitBox[3];
						// Addition binds tighter than the shift, so this is (left + right) >> 1,
						// the centre of the box.
						targetX = left + right >> 1;
						targetY = top + bottom >> 1;
					}
					int angle = GLLib.atan2(targetX - startX, targetY - startY);
					// Speed is stats[13] in 8.8 fixed point, for example 3 << 8 = 768. The shift
					// drops the extra fractional bits that the trig product adds.
					timers[0] = (GLLib.cos(angle) * speed) >> 8;
					timers[1] = (speed * GLLib.sin(angle)) >> 8;
					setSequence(stats[6], -1);
					addFlags(192);
					state = 1;
				}
				break;
			case 1:
				updateBounds(2);
				// A shot outside the world goes to state 2 and is released on the next frame, not
				// this one.
				if (startX > Game.worldBounds[2] || startX < Game.worldBounds[0]
						|| !intersects(bounds, Game.worldBounds))
					state = 2;
				else if (stats[12] == 10) {
					int speed = stats[13] << 8;
					int dx = GLLib.cos(timers[4]) * speed >> 8;
					int dy = speed * GLLib.sin(timers[4]) >> 8;
					setPosition2(dx + posX2, dy + posY2);
					updateBounds(2);
					if (!intersects(bounds, Game.worldBounds))
						release();
				} else {
					setPosition2(posX2 + stepX, posY2 + stepY);
					if (attacker != null && attacker.isWorkerBuilding()
							&& player.timers[27] == 1 && stats[12] == 4) {
						// Kind 4 only hits a building worker by the segment from the current
						// position back to the spawn point, not by box overlap.
						if (intersectsRect(posX2, posY2, startX, startY,
								attacker.bodyBox)) {
							Game.playSound(78);
							state = 4;
							setSequence(stats[6] + 1, 1);
							attacker.aura = null;
							attacker.moveBy(2);
							attacker.setSequence(attacker.stats[6] + 1, -1);
							attacker.waypoint = ObjectDef
									.findEntry(attacker.waypoint.width);
							attacker.setOrder(GLLib
									.sqrt((attacker.waypoint.posX - attacker.posX2) << 8), 0,
									0);
							attacker.releaseCompanion();
							int cinematicIndex = (Cinematic
									.findCinematicIndex(attacker.waypoint.height));
							if (cinematicIndex >= 0) {
								attacker.effect = new Cinematic();
								attacker.effect.begin(cinematicIndex, null);
								attacker.effect.reset();
							}
							if (attacker == player.attacker)
								player.attacker = null;
						}
					} else {
						for (int index = 0; index < activeTargetCount; index++) {
							GameObject target = activeTargetActors[index];
							if (partner != target && target.isBusy()
									&& target.canBeTargeted()
									&& (!target.isVehicle()
											|| !partner.isVehicle()
											&& !target.hasFlag(22)
											&& !target.hasFlag(24)
											&& target.effect == null
											&& !target.hasFlag(34))) {
								target.updateBounds(0);
								if (target.hitBox == null)
									continue;
								updateBounds(2);
								// Kind 4 tests the segment moved this frame, so a hit still counts
								// if the shot passed through the box between frames. Other kinds
								// need their bounds to overlap the hit box.
								if ((intersectsRect(posX2, posY2,
										posX2 - stepX, posY2 - stepY,
										target.hitBox)
										&& stats[12] == 4)
										|| (stats[12] != 4 && intersects(
												bounds, target.hitBox))) {
									if (target == player)
										player.receiveHit(100, null);
									else if (target.isVehicle()
											&& !target.canInteract(false)) {
										if (stats[12] != 6
												&& stats[12] != 4
												&& !target.isVehicleMoving())
											Game.playSound(44);
										if (stats[12] == 6) {
											GameObject spark = createEffect(
													1, 0, 0, 56, -1, 109,
													player.level + 1, 100);
											int targetX = target.posX2;
											spark.setPosition2((target
													.isFacingRight() ? -2560 : 2560) + targetX,
													target.posY2);
											spark.playAnimation(
													109, 1, true);
											spark.stats[15] = ((short) (target
													.isHeavyUnit() ? -10240
													: -20480));
											spark.partner = target;
											spark.setGrounded(player.isFacingRight());
										}
										if (target.isHeavyUnit()) {
											if (stats[12] != 4
													&& stats[12] != 6) {
												if (!target.hasFlag(61)
														&& !target.hasFlag(24)) {
													addBonus(1);
													target.timers[50] = 96;
													target.spawnBurst(26, 5,
															75);
													Player.registerHit(1);
												}
											} else {
												addBonus((stats[12] == 6) ? 2
														: 5);
												target.applyDamage(
														((stats[12] == 6) ? 5
																: 100), 0);
												Player.registerHit(1);
											}
											player.attacker = target;
										} else if (target.isLightUnit()) {
											Player.registerHit(1);
											if (stats[12] == 4) {
												addBonus(5);
												target.applyDamage(100, 0);
											} else if (stats[12] == 6) {
												addBonus(2);
												target.applyDamage(5, 0);
											} else {
												if (!target.hasFlag(26)
														&& !target.hasFlag(14))
													target.cooldown = GLLib
															.random(0, 100) % 3 << 1;
												target.spawnBurst(26, 5,
														10);
												player.attacker = target;
												addBonus(1);
											}
										} else if (target.isGroupUnit()
												&& target.health > 0) {
											if (!target.isSiegeWeapon()) {
												Player.registerHit(1);
												target.moveBy(86);
												if (stats[12] == 4) {
													addBonus(5);
													target.timers[11] = 100;
												} else if (stats[12] == 6) {
													addBonus(2);
													target.timers[11] = 5;
												} else {
													addBonus(1);
													target.timers[11] = 5;
												}
											} else {
												attachTo(1, this).posX2 = (target
														.isFacingRight() ? target.hitBox[0]
														: target.hitBox[2]);
											}
										} else if (target.isVehicleMoving()) {
											Game.playSound(41);
											GameObject debris = createEffect(
													1, 0, 0, 54, 0, 37,
													player.level + 1, 100);
											target.updateBounds(0);
											debris.setPosition2(
													((target.hitBox[0] + target.hitBox[2]) >> 1),
													((target.hitBox[1] + target.hitBox[3]) >> 1));
											debris.setGrounded(!target
													.isFacingRight());
										} else if (target.isVehicleCarrying()) {
											Player.registerHit(1);
											if (stats[12] == 4) {
												addBonus(5);
												target.applyDamage(100, 0);
												target.clearDrawFlags(1048576);
											} else if (stats[12] == 6) {
												addBonus(2);
												target.applyDamage(5, 0);
												target.clearDrawFlags(1048576);
											} else {
												addBonus(1);
												target.spawnBurst(26, 5,
														90);
												target.addFlag(1048576);
												player.attacker = target;
											}
										} else {
											Player.registerHit(1);
											if (stats[12] == 4) {
												addBonus(5);
												target.applyDamage(100, 0);
											} else if (stats[12] == 6) {
												addBonus(2);
												target.applyDamage(5, 0);
											} else {
												addBonus(1);
												target.spawnBurst(26, 5,
														10);
												player.attacker = target;
											}
										}
									} else if (target.isBuilding()
											|| target.isSiegeUnit()) {
										int hitX = target.isFacingRight() ? target.hitBox[0]
												: target.hitBox[2];
										attachTo(1, target).setPosition2(hitX,
												posY2);
										if (target.isSiegeUnit())
											target.moveBy(3);
									} else if (target.isBonusType()) {
										Game.playSound(41);
										int hitX = target.isFacingRight() ? target.hitBox[0]
												: target.hitBox[2];
										attachTo(1, target).setPosition2(hitX,
												posY2);
									}
									// Kind 4 stays alive in state 4 to play its follow-up
									// sequence. Every other kind is released on the first hit.
									if (stats[12] == 4) {
										state = 4;
										setSequence(
												stats[6] + 1, 1);
									} else {
										state = 2;
										release();
									}
									// Only one target is struck per frame.
									break;
								}
							}
						}
					}
				}
				break;
			case 2:
				release();
				break;
			case 4:
				updateBounds(0);
				// A zero-width hit box means the current frame has no active hit area, so nothing
				// is damaged.
				if (hitBox[0] != hitBox[2]) {
					for (int index = 0; index < activeTargetCount; index++) {
						GameObject target = activeTargetActors[index];
						if (!target.isHeavyUnit()
								&& target.isVehicle()
								&& !target.hasFlag(34)) {
							target.updateBounds(0);
							if (intersects(hitBox, target.hitBox))
								target.applyDamage(100, 0);
						}
					}
				}
				// State 2 after release keeps a finished shot from being handled again.
				if (isEnded()) {
					state = 2;
					release();
				}
				break;
			}
			break;
		}
		case 2: {
			// shot that follows its owner's angle
			short partnerLayer = partner.stats[10];
			int angle = timers[4];
			attacker.updateBounds(99);
			switch (state) {
			case 0:
				// On the same layer as the attacker the shot flies at a fixed angle set by facing.
				// Otherwise it aims at the centre of the attacker's box. Kind 25 partners keep the
				// angle already in timers[4].
				if (stats[10] == attacker.stats[10]
						&& partner.kind != 25)
					timers[4] = isFacingRight() ? 128 : 0;
				else if (partner.kind != 25) {
					int dx = ((attacker.hitBox[0] + attacker.hitBox[2]) >> 1) - posX2;
					int dy = ((attacker.hitBox[1] + attacker.hitBox[3]) >> 1) - posY2;
					timers[4] = GLLib.atan2(dx, dy);
				}
				stats[10] = partnerLayer;
				if (!partner.isBuilding())
					setSequence(stats[6], -1);
				addFlags(128);
				state = 1;
				break;
			case 1: {
				int speed = scaleByPercent(stats[13] << 8);
				int step;
				if (!partner.isVehicleMoving()
						&& !partner.isBuilding()
						&& partner.kind != 28)
					step = timers[3] * speed;
				else
					step = speed;
				int dx = (GLLib.cos(angle) * step) >> 8;
				int dy = (GLLib.sin(angle) * step) >> 8;
				updateBounds(100);
				int[] point = { posX2, posY2, posX2 + 1, posY2 + 1 };
				if (speed != 0 && !partner.isFormation() && !partner.isSentinel()
						&& (!intersects(bounds, Game.worldBounds)
								|| applyGroundState(point, this) == -2)) {
					if (partner.isBuilding())
						partner.clearDrawFlags(8);
					release();
					return;
				}
				if (partner.isEmptyBuilding() && !partner.hasFlag(16) && aura != null) {
					release();
					return;
				}
				int layerDelta = attacker.stats[10] - partnerLayer;
				setOrder(dx, dy, 0);
				if (layerDelta != 0)
					stats[10] = (short) (partnerLayer + (timers[3] >> 8));
				timers[3]++;
				int[] nextBody = copyBox(bodyBox);
				int[] nextBounds = copyBox(bounds);
				fillRectRange(nextBody, velX, velY);
				// The hit-box test is stretched downward by 7680, which is 30 whole units.
				fillRectRange(nextBounds, velX, velY + 7680);
				updateBounds(1);
				if (partner.isEmptyBuilding()) {
					if (!player.hasFlag(3)
							&& posY2 > player.bodyBox[1]
							&& posY2 < player.bodyBox[3]
							&& (intersects(attackBox, player.hitBox) || intersects(
									bodyBox, player.bodyBox))) {
						player.receiveHit(timers[6], this);
						// There is a 50% chance to stop the partner and push it with moveBy(17).
						if (hasBits(partner.flags, 8)
								&& GLLib.random(0, 100) < 50) {
							partner.stopMovement();
							partner.moveBy(17);
						}
						if (step != 0) {
							clip(bounds, player.hitBox);
							release();
						}
					}
				} else if (partner.isFormation()) {
					if ((posY2 > timers[10]
							&& getSequence() == 15)
							|| speed == 0) {
						updateBounds(1);
						if ((speed != 0 && intersects(bodyBox,
								player.bodyBox))
								|| (speed == 0 && intersects(attackBox,
										player.hitBox)))
							player.receiveHit(partner.stats[17],
									partner);
						if (getSequence() == 15) {
							GameObject impact = createEffect(
									3, timers[9],
									timers[10], 35, -1, 3,
									player.level + 1, 100);
							impact.stats[16] = partner.stats[17];
							impact.playAnimation(1,
									1, true);
							Game.stopSound(61);
							Game.playSound(70);
							release();
						}
					}
					if (aura != null
							&& aura.getSequence() == 2) {
						timers[9] = player.posX2;
						timers[10] = player.posY2;
					} else if (aura != null
							&& aura.getSequence() == 4) {
						stats[10] = 100;
						if (timers[8] > 0) {
							posX2 = timers[9];
							stopMovement();
						}
						timers[8]--;
					}
				} else if (partner.isSentinel()) {
					// 64000 in fixed point is 250 whole units of horizontal distance.
					if (GLLib.abs(posX2 - player.posX2) < 64000
							&& Game.gameMode == 3)
						Player.notifyEvent(19);
					if (getSequence() == 33)
						posX2 = partner.posX2;
					if (intersects(player.attackBox, hitBox)
							&& dx < 0) {
						// reflected back by the player
						Game.playSound(72);
						// A reflected shot reverses direction at twice the partner's speed, plus
						// the player's timers[23] in whole units. For example, partner speed 4
						// gives -8 plus that bonus.
						stats[13] = (short) (-(partner.stats[13] << 1) + (player.timers[23] >> 8));
						attachTo(0, player);
						faceTarget(partner);
					} else if (intersects(player.hitBox, attackBox)
							|| (intersects(partner.hitBox, attackBox)
									&& dx > 0)) {
						if (intersects(player.hitBox, attackBox))
							player.receiveHit(partner.stats[17],
									partner);
						else
							partner.release();
						GameObject impact = createEffect(3, posX2,
								posY2, 35, -1, 3,
								player.level + 1, 100);
						impact.stats[16] = partner.stats[17];
						impact.playAnimation(3, 1, true);
						Game.playSound(70);
						release();
					}
					if (posX2 > Game.worldBounds[2]
							|| posX2 < Game.worldBounds[0])
						release();
				} else if (!partner.isBuilding()
						&& intersects(nextBody, player.bodyBox)
						&& intersects(nextBounds, player.hitBox)) {
					clip(bounds, player.hitBox);
					// After clipping, the shot is placed at the centre of the overlap.
					posX2 = (bounds[0] + bounds[2]) >> 1;
					player.receiveHit(timers[6], this);
					release();
				}
				if (isEnded() && partner != null) {
					if (partner.isBuilding())
						release();
					else if (partner.isFormation()) {
						timers[4] = 64;
						setSequence(15, -1);
						aura.setSequence(4, 1);
						stats[13] = (short) (stats[13] << 1);
						Game.startSound(61, 0);
						if (aura == null)
							release();
					} else if (partner.isSentinel()) {
						setSequence(31, -1);
						stats[13] = (short) (partner.stats[13] + (player.timers[23] >> 8));
						Game.playSound(54);
					}
				}
				updatePosition();
				stopMovement();
				break;
			}
			case 2:
				release();
				break;
			}
			updateBounds(0);
			break;
		}
		case 5: {
			// sweeping attack that moves back and forth
			int speed = scaleByPercent(stats[13] << 8);
			// This flag on the leader zeroes the lifetime, so state 3 ends the sweep on its next
			// pass.
			if (leader.hasFlag(25))
				timers[3] = 0;
			switch (state) {
			case 0:
				setSequence(stats[6], -1);
				addFlags(32);
				state = 1;
				break;
			case 1:
				state = 2;
				setSequence(8, 1);
				break;
			case 2:
				if (isEnded()) {
					if (!hasShieldNear())
						Game.startSound(36, 0);
					// The sweep runs 25600 (100 whole units) either side of where it started.
					timers[9] = posX2 + 25600;
					timers[0] = posX2 - 25600;
					setSequence(10, -1);
					state = 3;
					// The sweep lasts 400 frames unless something it hits ends it first.
					timers[3] = (25 << 4);
					// The first sweep leg heads away from the leader.
					if (leader.posX2 > posX2)
						timers[10] = 0;
					else
						timers[10] = 1;
				}
				break;
			case 3:
				updateBounds(1);
				updateBounds(2);
				updateBounds(100);
				// The vertical overlap is taken with each body box shifted by its owner's yOffset,
				// so airborne targets are compared at their drawn height.
				if (intersects(player.hitBox, bounds)
						&& bodyBox[1] <= (player.bodyBox[3] - player.yOffset)
						&& bodyBox[3] >= (player.bodyBox[1] - player.yOffset)) {
					player.receiveHit(200, this);
					state = 4;
					setSequence(11, 1);
					stopMovement();
					return;
				}
				if (intersects(leader.hitBox, bounds)
						&& bodyBox[1] <= (leader.bodyBox[3] - leader.yOffset)
						&& bodyBox[3] >= (leader.bodyBox[1] - leader.yOffset)) {
					// Leaders in states 13, 18 or 21 are not knocked back. They only receive the
					// attached effect, and the sweep then ends.
					if (leader.state != 13 && leader.state != 21
							&& leader.state != 18) {
						attachTo(3, leader).setPosition2(
								((posX2 < leader.posX2) ? leader.hitBox[0]
										: leader.hitBox[2]),
								((leader.hitBox[1] + leader.hitBox[3]) >> 1));
						leader.moveBy(21);
						Game.playSound(39);
						leader.stopMovement();
						leader.timers[2] = (25 << 3);
						state = 4;
						setSequence(11, 1);
						stopMovement();
						return;
					}
					attachTo(1, leader).setPosition2(
							((posX2 < leader.posX2) ? leader.hitBox[0]
									: leader.hitBox[2]),
							((leader.hitBox[1] + leader.hitBox[3]) >> 1));
					state = 4;
					setSequence(11, 1);
					stopMovement();
				}
				if (timers[10] == 1) {
					moveTowards(timers[9], posY2, speed);
					// The direction flips once the sweep is within one step of the end, so it
					// never steps past the edge and back.
					if (timers[9] - posX2 <= speed)
						timers[10] = 0;
				} else {
					moveTowards(timers[0], posY2, speed);
					if (posX2 - timers[0] <= speed)
						timers[10] = 1;
				}
				timers[3]--;
				if (timers[3] <= 0) {
					state = 4;
					setSequence(stats[6] + 4, 1);
				}
				break;
			case 4:
				if (isEnded()) {
					state = 5;
					if (!hasShieldNear())
						Game.stopSound(36);
				}
				break;
			case 5:
				release();
				break;
			}
			updateBounds(0);
			break;
		}
		case 3: {
			// lobbed shot falling under gravity
			updateBounds(100);
			// Gravity is 512 per frame, scaled by the same percentage as speed.
			int gravity = scaleByPercent(512);
			switch (state) {
			case 0: {
				moveTowards(timers[9], timers[10], stats[13] << 8);
				int frames = (distance(timers[9], timers[10], posX2, posY2)
						/ stats[13]);
				// Zero frames means the target is closer than one step, so the shot lands at once.
				// This also keeps the division below from dividing by zero.
				if (frames == 0) {
					level = 34;
					state = 2;
					// Starting at 32 lets the first ground contact hit immediately. After each hit
					// the counter restarts, so hits come at most every 32 frames.
					timers[3] = 8 << 2;
					timers[7] = 0;
					if (stats[6] == 33 || stats[6] == 49)
						setSequence(stats[6], 1);
					else
						setSequence(stats[6] + 6, 1);
				} else {
					// Height accumulates accel + gravity * elapsed each frame. This start value
					// brings it back to about zero after frames steps. For example, yOffset 0,
					// frames 10 and gravity 512 gives accel -2560, which points upward because
					// yOffset >= 0 counts as landed.
					accel = -yOffset / frames - gravity * frames / 2;
					timers[4] = GLLib.atan2(velX, -accel);
					// Angles run 0 to 255 per turn. This folds leftward flight onto the rightward
					// range: 100 becomes 28 and 150 becomes 234. One set of five sequences then
					// covers both directions.
					if (timers[4] > 64 && timers[4] <= 128)
						timers[4] = 128 - timers[4];
					if (timers[4] > 128 && timers[4] < 192)
						timers[4] = 384 - timers[4];
					timers[3] = 0;
					setSequence(stats[6], -1);
					addFlags(192);
					state = 1;
					// Sequence offsets 0 to 4 step through the folded angle bands, from steepest
					// rise (offset 0) to steepest fall (offset 4).
					if (timers[4] > 20 && timers[4] <= 64)
						setSequence(stats[6], -1);
					else if (timers[4] <= 20 && timers[4] > 8)
						setSequence(stats[6] + 1, -1);
					else if (timers[4] >= 0 && timers[4] <= 8
							|| (timers[4] < 256 && timers[4] >= 248))
						setSequence(stats[6] + 2, -1);
					else if (timers[4] > 236 && timers[4] <= 248)
						setSequence(stats[6] + 3, -1);
					else if (timers[4] > 192 && timers[4] <= 236)
						setSequence(stats[6] + 4, -1);
				}
				break;
			}
			case 1: {
				timers[3]++;
				int elapsed = timers[3];
				setPositionAndHeight(posX2 + velX, posY2 + velY,
						(yOffset + accel) + gravity * elapsed);
				timers[4] = GLLib.atan2(velX,
						-accel - (gravity * elapsed));
				if (timers[4] > 64 && timers[4] <= 128)
					timers[4] = 128 - timers[4];
				if (timers[4] > 128 && timers[4] < 192)
					timers[4] = 384 - timers[4];
				if (timers[4] > 20 && timers[4] <= 64)
					setSequence(stats[6], -1);
				else if (timers[4] <= 20 && timers[4] > 8)
					setSequence(stats[6] + 1, -1);
				else if (timers[4] >= 0 && timers[4] <= 8
						|| (timers[4] < 256 && timers[4] >= 248))
					setSequence(stats[6] + 2, -1);
				else if (timers[4] > 236 && timers[4] <= 248)
					setSequence(stats[6] + 3, -1);
				else if (timers[4] > 192 && timers[4] <= 236)
					setSequence(stats[6] + 4, -1);
				// Landing snaps the height to the ground and switches to the ground phase.
				if (yOffset >= 0) {
					yOffset = 0;
					level = 34;
					state = 2;
					timers[3] = 8 << 2;
					timers[7] = 0;
					setSequence(stats[6] + 5, 1);
				}
				int[] nextBody = copyBox(bodyBox);
				int[] nextBounds = copyBox(bounds);
				fillRectRange(nextBody, velX, velY);
				fillRectRange(nextBounds, velX, accel + velY);
				if (intersects(nextBody, player.bodyBox)
						&& intersects(nextBounds, player.hitBox)
						&& timers[3] >= 8 << 2) {
					clip(bounds, player.hitBox);
					player.receiveHit(timers[6], this);
					timers[3] = 0;
				}
				break;
			}
			case 2:
				if (isEnded())
					setSequence(stats[6] + 6, -1);
				timers[3]++;
				timers[7]++;
				clearAttached();
				updateBounds(1);
				if (intersects(attackBox, player.bodyBox)
						&& timers[3] >= 8 << 2) {
					timers[3] = 0;
					if (partner != null && partner.isHeavyUnit()) {
						if (!hasBits(partner.flags, 4096))
							partner.addFlag(4096);
					}
					player.receiveHit(300, this);
					GameObject impact = createEffect(1, 0, 0, 37,
							0, 44, player.level + 1, 100);
					impact.setPosition2(posX2, posY2);
					impact.playAnimation(44,
							1, true);
				} else if (timers[7] >= 96) {
					timers[7] = 0;
					state = 3;
					if (stats[6] == 33)
						setSequence(50, 1);
					else if (stats[6] == 49)
						setSequence(52, 1);
					else
						setSequence(stats[6] + 7, 1);
				}
				break;
			case 3:
				if (isEnded()) {
					if (partner != null) {
						if (partner.isHeavyUnit())
							partner.clearDrawFlags(4096);
					}
					release();
					// -1 matches no case, so a released shot does nothing further.
					state = -1;
				}
				break;
			}
			break;
		}
		case 1: {
			// arcing shot along a curve toward the attacker
			int startX = stats[2] << 8;
			int startY = stats[3] << 8;
			int endX = timers[0];
			int endY = timers[1];
			attacker.updateBounds(99);
			switch (state) {
			case 0:
				timers[0] = attacker.posX2;
				timers[1] = ((attacker == player) ? player.groundY
						: attacker.posY2);
				timers[3] = 0;
				setSequence(stats[6], -1);
				addFlags(192);
				state = 1;
				break;
			case 1:
				// stats[13] is the flight time in frames. The curve parameter grows from 0 to
				// fixed-point one over that time.
				if (timers[3] > stats[13]) {
					state = 2;
					setPosition2(timers[0], timers[1]);
					setSequence(stats[6] + 1, 1);
				} else {
					// The control point sits at the midpoint, raised by the start-to-end distance,
					// which gives the curve its arc.
					GLLib.computeBezier(startX >> 8, startY >> 8,
							(startX + endX >> 1) >> 8,
							((startY + endY >> 1) - (distance(startX, startY,
									endX, endY) << 8)) >> 8,
							endX >> 8, endY >> 8, GLLib.toFixed(timers[3])
									/ stats[13]);
					setPosition2(GLLib.getBezierX() << 8, GLLib.getBezierY() << 8);
					timers[3]++;
				}
				break;
			case 2:
				level = attacker.level;
				clearAttached();
				stats[10] = attacker.stats[10];
				release();
				state = -1;
				break;
			}
			break;
		}
		case 9:
			updateFollow();
			break;
		case 7:
			updateSpawnState();
			break;
		case 8:
			updateBounds(0);
			updateBounds(1);
			break;
		default:
			break;
		}
	}

}
