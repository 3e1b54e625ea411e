package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {
	public static int cooldown2;
	static int unitCount;
	static int activeTargetCount;
	static Player player;
	static Actor[] units;
	static Actor[] activeTargetActors;
	public static int[] spawnOffset;
	private static int[] boundsBuffer;
	public static Actor target;
	public static final short[][] animTable;
	private static short[][] effectTable;
	private static int currentLevel;
	short[] stats;
	int[] timers;
	int kind;
	int health;
	int flags;
	int state;
	int phase;
	Actor owner;
	Actor owner2;
	Actor partner;
	int group;
	int level;
	private int anim;
	int posX2;
	int posY2;
	int yOffset;
	int velX;
	int velY;
	int accel;
	Actor attacker = null;
	int[] bounds = new int[4];
	int[] hitBox = new int[4];
	int[] attackBox = new int[4];
	int[] bodyBox = new int[4];
	int[] aimBox = new int[4];
	public ObjectDef waypoint = null;

	/** Runs one frame of the behaviour that belongs to the actor's current state. */
	private void updateState3() {
		switch (this.state) {
		case -1:
			if (this.timers[13] > 0) {
				this.timers[13]--;
			} else {
				this.addFlags(64);
				this.setTarget(player);
				this.setAnim(-1);
				if (!this.acquireTarget(false)) {
					this.enterSpawn(-1);
				}
			}

			return;
		case 0: {
			this.setTarget(player);
			if (this.engageTarget()) {
				return;
			}

			if (this.owner == null || this.owner == player.owner) {
				if (this.timers[13] > 0) {
					this.timers[13]--;
				} else {
					if (Player.isStuck(this)) {
						this.enterSpawn(0x20);
						return;
					}
					if (!this.isInvulnerable()) {
						// timers[20] must go below zero before the attack can start, which gives a
						// per-actor delay between attacks.
						this.timers[20]--;
						if (this.timers[20] < 0) {
							this.moveBy(this
									.getAttackAnimation());
						}
					} else {
						this.moveBy(1);
					}
				}

				return;
			}

			Actor playerOwner = player.owner;
			if (playerOwner != null) {
				if (playerOwner.loadPoints(1)) {
					// An approach from below the owner uses offsets 2/3 and draws one layer above.
					// Otherwise offsets 0/1 are used, one layer below.
					if (this.posY2 > player.owner.posY2) {
						int x = playerOwner.posX2
								+ Actor.spawnOffset[2];
						int y = playerOwner.posY2
								+ Actor.spawnOffset[3];
						this.waypoint = new ObjectDef(x, y);
						this.setDuration(player.owner.getLayer() + 1);
					} else {
						int x = Actor.spawnOffset[0]
								+ playerOwner.posX2;
						int y = playerOwner.posY2
								+ Actor.spawnOffset[1];
						this.waypoint = new ObjectDef(x, y);
						this.setDuration(player.owner.getLayer() - 1);
					}

					this.waypoint.flags = this.stats[10];
					this.flags |= 16;
				} else {
					if (playerOwner.getAnimation().getExtraFlags(
							playerOwner.getFrameId(), 0, Actor.spawnOffset) == null) {
						return;
					}

					playerOwner.scalePoints(4);
					// The four corner points of the owner's area are collected in boundsBuffer (8
					// ints), and sortBox turns them into a box to pick a random destination from.
					for (int k = 0; k < 4; k++) {
						// Addition binds tighter than >>, so the fixed-point sum is shifted down
						// as a whole, e.g. 0x1400 + 0x100 = 0x1500 >> 8 = 21. The point is shifted
						// back up by 8 when the waypoint is built.
						Actor.boundsBuffer[k << 1] = playerOwner.posX2
								+ Actor.spawnOffset[k << 1] >> 8;
						Actor.boundsBuffer[(k << 1) + 1] = playerOwner.posY2
								+ Actor.spawnOffset[(k << 1) + 1] >> 8;
					}

					int[] box = sortBox(Actor.boundsBuffer);
					GLLib.setPointX(GLLib.randomRange(box[0], box[2]));
					GLLib.setPointY(GLLib.randomRange(box[1], box[3]));
					this.waypoint = new ObjectDef(GLLib.getPointX() << 8,
							GLLib.getPointY() << 8);
					this.waypoint.flags = this.stats[10];
				}

				// owner is cleared so this waypoint setup runs only once per assignment.
				this.owner = null;
			}

			this.moveBy(24);
			return;
		}
		case 3:
			if (this.engageTarget()) {
				return;
			}

			if (this.isHeavyUnit()) {
				this.applyShieldDecay();
			}

			if (player.heldEnemy == null) {
				if (this.isVehicleMoving()) {
					player.startGrab(2, this);
				} else {
					player.startGrab(1, this);
				}
				if (Player.isTriggerActive(4) && (Player.activeTrigger == null || !hasFlag3(
								Player.activeTrigger.extraFlags, 32))) {
					Player.endTrigger();
				}
			}

			if (!Player.isTriggerActive(4)) {
				if ((this.isEnded()
						|| player.hasFlag(33))
						&& !this.isLightUnit()) {
					this.moveBy(4);
					// -1025 is ~1024, so this clears only the attack-landed bit.
					this.flags &= -1025;
				}
			}

			return;
		case 4: {
			this.updateBounds(1);
			this.engageTarget();
			if (this.isHeavyUnit()) {
				this.applyShieldDecay();
			}

			if (this.canTarget(player)
					&& this.intersects(this.attackBox,
							player.hitBox)) {
				if (!player.hasFlag(33)) {
					player.timers[19] = this.group;
					player.applyHit(this.timers[23], this);
					// Bit 1024 means this attack already landed, so timers[40] counts each attack
					// once rather than once per overlapping frame. The bit is cleared when the
					// attack sequence finishes.
					if ((this.flags & 1024) == 0) {
						this.flags |= 1024;
						this.timers[40]++;
						this.flags |= 4096;
					}
				}

			}

			this.updateHeading();
			// busy is sampled before the end-of-animation check and decides, once the animation
			// ends, whether the actor goes back to the attack or continues the combo.
			boolean busy = this.canUseUnit() || player.isBlocking()
					|| player.isRecovering() ? true : false;
			if (!this.isEnded()) {
				return;
			}

			this.faceTarget2(this.attacker);
			if (player.canInteract(false)) {
				this.enterSpawn(0x20);
				return;
			}

			if (this.kind == 7) {
				if (this.isHeavyUnit() && !player.hasFlag(33)) {
					int[] gameInts = Game.gameInts;
					int[] gameIntsCopy = Game.gameInts;
					Actor playerTarget = player.owner2;
					int[] area;
					if (playerTarget.kind == 92) {
						for (int k = 0; k < 8; k++) {
							Actor.boundsBuffer[k] = GLLib.scaleCoord(Actor.target.stats[k + 6]);
						}

						area = sortBox(Actor.boundsBuffer);
					} else if (playerTarget.kind == 91) {
						area = copyBox(playerTarget.bounds);
					} else {
						area = this.getViewRect();
					}

					clip(area, this.getViewRect());
					int tries = 0;
					int destX;
					int destY;
					// Up to 200 random destinations are tried. At the 100th try the facing flips,
					// so the second half of the search covers the other side. A point is rejected
					// if canStandAt reports true, if the area is not clear, or if it lies within
					// 200 of the player or of this actor.
					do {
						if (tries == 100) {
							if (this.isFacingRight()) {
								this.setFacingLeft();
							} else {
								this.setFacingRight();
							}
						}

						tries++;
						if (this.isFacingRight()) {
							if (this.posX2 <= area[2]) {
								destX = GLLib.randomRange(this.posX2, area[2]);
							} else {
								destX = GLLib.randomRange(area[0], this.posX2);
							}
						} else {
							if (this.posX2 < area[0]) {
								GLLib.randomRange(this.posX2, area[2]);
							}
							destX = GLLib.randomRange(area[0], this.posX2);
						}

						destY = GLLib.randomRange(area[1], area[3]);
					} while (tries <= 200 && (this.canStandAt(destX, destY)
							|| !this.isAreaClear(destX, destY)
							|| distance(destX, destY, player.posX2, player.posY2) < 200
							|| distance(destX, destY, this.posX2, this.posY2) < 200));

					// More than 200 tries means no spot was found, so the actor falls back to the
					// default spawn behaviour instead of moving.
					if (tries > 200) {
						this.enterSpawn(-1);
					} else {
						this.waypoint = new ObjectDef(destX, destY);
						this.waypoint.flags = player.stats[10];
						this.moveBy(56);
						this.faceTarget(player);
					}

					return;
				}

				this.moveBy(1);
				return;
			}

			if (!busy && hasFlag3(this.flags, 1024)) {
				this.flags &= -1025;
				this.moveBy(4);
				return;
			}

			if (hasFlag3(this.flags, 32768)) {
				this.flags &= -32769;
			}

			if (player.hasFlag(33)) {
				this.enterSpawn(8);
				return;
			}

			if (busy && hasFlag3(this.flags, 1024) && this.isVehicleCarrying()) {
				this.moveBy(21);
				this.timers[40] = 0;
				return;
			}

			this.setAnim(-1);
			this.moveBy(20);
			this.timers[40] = 0;
			this.timers[13] = 0x20;
			return;
		}
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			this.applyShieldDecay();
			this.updateInteraction();
			this.updateHeading();
			this.updateMovement();
			if (this.isEnded() && (this.isEnded() || this.health <= 0)
					&& !this.enterDeath()) {
				if (hasFlag3(this.flags, 0x40000)
						&& !this.hasFlag(9)) {
					this.beginRetreat(true);
					return;
				}

				if (this.isVehicleMoving() && hasFlag3(this.flags, 0x100000)) {
					this.clearDrawFlags(0x100000);
				}

				if (this.isHeavyUnit()) {
					if (hasFlag3(this.flags, 0x100000)) {
						this.moveBy(62);
						return;
					}
				}

				this.enterSpawn(8);
				this.setAnim(-1);
			}

			return;
		case 10:
			this.updateHeading();
			this.applyShieldDecay();
			this.updateMovement();
			if (this.engageTarget()) {
				return;
			}

			if (this.isEnded()) {
				if (this.health > 0) {
					// Animation tables are indexed by stats[14], so stats[14] must be a valid
					// column for every row used.
					if (this.getSequence() == Actor.animTable[33][this.stats[14]]) {
						this.moveBy(23);
						return;
					}

					this.enterSpawn(-1);
					this.setAnim(-1);
					return;
				}

				Game.playSound(42);
				if (this.getSequence() == Actor.animTable[33][this.stats[14]]) {
					if (this.isHeavyUnit()) {
						this.moveBy(61);
						return;
					}

					this.moveBy(13);
					return;
				}

				this.moveBy(12);
			}

			return;
		case 11:
		case 29:
			if (player.partner == this && player
					.loadPoints(0)) {
				this.setOrder(
						player.posX2
								+ Actor.spawnOffset[0] - this.posX2,
						player.posY2 - this.posY2,
						Actor.spawnOffset[1] - this.yOffset);
			}

			this.updateMovement();
			if (player.partner == this) {
				this.updatePosition();
			}

			if (this.isEnded() || !player
					.loadPoints(0)) {
				this.setProgress(player.getStrikePower());
				this.moveBy(17);
				this.setGrounded(!player.isFacingRight());
			}

			this.stopMovement();
			return;
		case 12:
			this.updateHeading();
			this.updateMovement();
			if (!this.isEnded()) {
				return;
			}

			this.moveBy(13);
			return;
		case 13:
			this.updateHeading();
			// Each bonus amount is spawned once and then zeroed, so the drop cannot repeat on
			// later frames of the death animation.
			if (this.timers[21] > 0) {
				this.spawnBonus(0, this.posX2, this.posY2, this.timers[21],
						this.stats[10], false);
				this.timers[21] = 0;
			}

			if (this.timers[22] > 0) {
				this.spawnBonus(1, this.posX2, this.posY2, this.timers[22],
						this.stats[10], false);
				this.timers[22] = 0;
			}

			if (!this.isEnded()) {
				return;
			}

			this.timers[36] = 0;
			this.release();
			return;
		case 14:
			if (this.engageTarget()) {
				return;
			}

			if (this.isEnded()) {
				if (this.isHeavyUnit()) {
					if (!hasFlag3(this.flags, 0x100000)) {
						this.addFlag(0x100000);
					}

					this.timers[50] = 96;
					this.moveBy(62);
				} else {
					this.enterSpawn(-1);
				}
			}

			return;
		case 15:
			if (this.engageTarget()) {
				return;
			}

			if (Actor.currentLevel == 0 && this.timers[38] > 30 && !Player.isTriggerActive(3)) {
				this.moveBy(3);
			}

			this.enterSpawn(-1);
			this.timers[38]++;
			return;
		// No break here: once case 16's animation ends it switches to 17, and the same frame still
		// runs the whole case-17 flight code below.
		case 16:
			if (this.isEnded()) {
				this.moveBy(17);
			}
		case 17: {
			int push = this.scaleByPercent(5120);
			// timers[37] grows by 1280 each frame and is passed to setOrder as the third
			// component. It is zeroed when the landing phase finishes.
			this.timers[37] += 1280;
			this.setOrder((!this.isFacingRight() ? -push : push), 0,
					this.timers[37]);
			// Landing is detected when yOffset plus accel would pass 0. The offset is then pinned
			// to 0 and layer 0 so the actor rests on the ground.
			if (this.yOffset + this.accel > 0) {
				this.setOffsetY(0);
				this.setLayer(0);
				this.moveBy(18);
				this.phase = 2;
				Game.playSound(69);
				this.setSequence(Actor.animTable[7][this.stats[14]], 1);
				// With cooldown2 equal to 1 the actor gets up at once; otherwise it waits a random
				// 0–50 frames.
				this.timers[13] = ((Actor.cooldown2 == 1) ? 0 : GLLib.randomRange(
						0, 50));
			}

			// While flying, the actor hits every other unit of kind 6 or 7 whose bodyBox it
			// overlaps, using the player's strike power, and skips units with flag 34.
			for (int k = 0; k < Actor.unitCount; k++) {
				if ((Actor.units[k].kind == 6
						|| Actor.units[k].kind == 7)
						&& Actor.units[k] != this
						&& !Actor.units[k]
								.hasFlag(34)
						&& this.intersects(this.bodyBox,
								Actor.units[k].bodyBox)) {
					Actor.units[k].receiveDamage(player.getStrikePower(), 0);
					Actor.units[k].hitBy(7,
							this);
				}
			}

			// Health is captured before applyShieldDecay, so sound 42 plays only on the one frame
			// health crosses from positive to zero or below.
			int previousHealth = this.health;
			this.applyShieldDecay();
			if (this.health <= 0 && previousHealth > 0) {
				Game.playSound(42);
			}

			this.updateMovement();
			return;
		}
		case 18:
			this.updateHeading();
			this.applyShieldDecay();
			this.updateMovement();
			if (this.phase == 1) {
				// This is a quarter of the case-17 push, and the sign is reversed: a facing-right
				// actor is pushed toward negative X here, whereas in case 17 it is pushed toward
				// positive X.
				int push = this.scaleByPercent(5120) >> 2;
				this.timers[37] += 1280;
				this.setOrder((this.isFacingRight() ? -push : push), 0,
						this.timers[37]);
				if (this.yOffset + this.accel > 0) {
					this.setOffsetY(0);
					this.setLayer(0);
					this.timers[36] = 1;
					this.phase = 2;
					Game.playSound(69);
					this.timers[13] = ((Actor.cooldown2 == 1)
							? 0 : GLLib.randomRange(0, 50));
					this.setSequence(Actor.animTable[16][this.stats[14]],
							1);
				}
			}

			if (this.phase == 0 && this.isEnded()) {
				this.setSequence(Actor.animTable[15][this.stats[14]], -1);
				this.phase = 1;
			}

			if (this.phase == 2 && this.isEnded()) {
				this.timers[13]--;
				this.timers[37] = 0;
				// timers[51] equal to Integer.MAX_VALUE is handled like zero health and takes the
				// death branch below.
				if (this.health > 0 && this.timers[51] != Integer.MAX_VALUE) {
					if (this.timers[13] <= 0) {
						if (this.isLightUnit()) {
							this.moveBy(54);
						} else if (this.isVehicleStopped()) {
							if (distance(this.posX2, this.posY2,
									player.posX2,
									player.posY2) >= 250) {
								this.moveBy(23);
							} else {
								this.moveBy(54);
							}
						} else if (this.isHeavyUnit()) {
							this.enterSpawn(-1);
						}

						if (this.timers[36] == 1) {
							this.setSequence(Actor.animTable[21][this.stats[14]],
									1);
						}
					}

					return;
				}

				if (this.isHeavyUnit()) {
					this.moveBy(61);
				} else {
					this.moveBy(13);
				}

				if (this.timers[36] == 1) {
					this.setSequence(Actor.animTable[17][this.stats[14]],
							1);
				}
			}

			return;
		case 19: {
			if (this.engageTarget() && this.phase != 3) {
				return;
			}

			if (this.phase == 0) {
				if (this.timers[13] < 0) {
					this.phase = 1;
					this.partner.updateBounds(100);
					// timers[2]/[3] hold the approach target: the partner's near edge on the side
					// the actor faces, at the partner's Y.
					this.timers[2] = (this.isFacingRight() ? this.partner.bodyBox[2]
							: this.partner.bodyBox[0]);
					this.timers[3] = this.partner.posY2;
					this.partner.setDuration(this.getLayer());
					this.setSequence(
							Actor.effectTable[2][this.stats[14]],
							-1);
				}

				this.timers[13]--;
			}

			if (this.phase == 1) {
				// If the partner has already been taken by someone else, the grab is abandoned.
				if (this.partner.partner != null) {
					this.enterSpawn(-1);
					return;
				}

				if (this.intersects(this.bodyBox, this.partner.bodyBox)
						&& GLLib
								.abs(this.partner.posY2 - this.posY2) < 0xA00) {
					this.phase = 2;
					this.setSequence(Actor.animTable[25][this.stats[14]], 1);
					this.partner.attachTo(this, this.partner.posX2,
							this.partner.posY2 + this.partner.yOffset,
							0);
				} else {
					this.stepTo(this.timers[2], this.timers[3],
							this.scaleByPercent(1024));
				}
			}

			if (this.phase == 5) {
				if (this.partner != null && this.loadPoints(0)) {
					this.partner.release();
					this.partner = null;
				}

				if (this.isEnded()) {
					this.addFlag(0x20000);
					this.moveBy(1);
				}
			}

			if (this.phase != 2 && this.phase != 3 && this.phase != 4) {
				return;
			}

			// spawnOffset is a shared static buffer. The carry offsets are read right after
			// loadPoints, and the partner's loadPoints call refills it before the second read.
			if (this.partner != null && this.loadPoints(0)) {
				int carryX = this.posX2
						+ Actor.spawnOffset[0];
				int carryHeight = Actor.spawnOffset[1] + 0;
				this.partner.loadPoints(0);
				int partnerX = carryX + Actor.spawnOffset[0];
				int partnerHeight = carryHeight - Actor.spawnOffset[1];
				this.partner.setPositionAndHeight(partnerX, this.posY2, partnerHeight);
			}

			if (this.phase == 4 && !player.hasFlag(3)
					&& !player.hasFlag(4)) {
				player.startGrab(2, this);
				this.phase = 3;
				this.setSequence(
						Actor.animTable[26][this.stats[14]], 1);
			}

			if (this.isEnded() && this.phase == 2) {
				if (!player.hasFlag(3)
						&& !player.hasFlag(4)) {
					player.startGrab(2, this);
					this.phase = 3;
					this.setSequence(
							Actor.animTable[26][this.stats[14]],
							1);
					return;
				}

				this.phase = 4;
				this.setSequence(
						Actor.animTable[27][this.stats[14]],
						-1);
				return;
			}

			// Only a kind-10 partner is thrown. It aims at the horizontal midpoint of the player's
			// bodyBox, (a + b) >> 1, e.g. (100 + 300) >> 1 = 200, and at the box's bottom edge.
			if (this.isEnded() && this.phase == 3 && this.partner != null && this.partner
					.kind == 10) {
				this.partner.moveTowards(
						player.bodyBox[0]
								+ player.bodyBox[2] >> 1,
						player.bodyBox[3],
						11520);
				this.partner.spawnShot(player,
						this.partner.velX,
						this.partner.velY, 0, 0);
				this.partner.setDuration(player.getLayer() - 1);
				this.partner.setPartner(null);
				this.setPartner(null);
				player.releaseGrab();
				this.enterSpawn(-1);
			}

			return;
		}
		case 20: {
			if (this.engageTarget()) {
				return;
			}

			if (this.phase == 0) {
				int[] view = this.getViewRect();
				int destX = this.timers[2];
				int destY = this.timers[3];
				int tries = 0;
				boolean crowded = true;
				// The loop redraws until no other vehicle is within 100 of the destination. If the
				// X range is empty (minX > maxX), control goes to the player's owner. After more
				// than 100 retries the actor gives up and respawns.
				while (crowded) {
					this.collisionResult(this);
					int maxX;
					int minX;
					if (this.isFacingRight()) {
						maxX = view[2] - this.scaleByPercent(64000);
						minX = player.posX2 + this.scaleByPercent(64000);
					} else {
						int left = view[0];
						minX = this.scaleByPercent(64000) + left;
						maxX = player.posX2 - this.scaleByPercent(64000);
					}

					// 0x1E00 and 1536 are 30 and 6 once shifted down by 8, the same scaling used
					// for the corner points. They keep the destination inside the clamped vertical
					// band.
					int minY = GLLib.max(view[1],
							this.timers[18]) + 0x1E00;
					int maxY = GLLib.min(view[3],
							this.timers[19]) - 1536;
					if (minX > maxX) {
						this.setOwner(player, 1);
						return;
					}

					destX = GLLib.randomRange(minX, maxX);
					destY = GLLib.randomRange(minY, maxY);
					if (tries > 100) {
						this.enterSpawn(-1);
						return;
					}

					tries++;
					crowded = false;
					for (int k = 0; k < Actor.activeTargetCount; k++) {
						if (Actor.activeTargetActors[k].isVehicle()
								&& Actor.activeTargetActors[k] != this && distance(
										destX,
										destY,
										Actor.activeTargetActors[k].posX2,
										Actor.activeTargetActors[k].posY2) <= 100) {
							crowded = true;
						}
					}
				}

				this.timers[2] = destX;
				this.timers[3] = destY;
				this.phase = 1;
				return;
			}

			// The actor moves while it is farther from the stored destination than one scaled
			// step. Once within a step it picks its next action.
			if (distance(this.posX2, this.posY2, this.timers[2],
					this.timers[3]) > this.scaleByPercent(this
							.adjustSpeed(1024)) >> 8) {
				if (this.isVehicleMoving()) {
					this.createShadows();
				}

				this.moveTowards(this.timers[2], this.timers[3],
						this.scaleByPercent(this
								.adjustSpeed(1024)));
				if (this.collisionResult(this) != 0) {
					this.stopMovement();
					this.enterSpawn(-1);
				}

				return;
			}

			if (this.kind == 7) {
				this.moveBy(this.getAttackAnimation());
				return;
			}

			this.moveBy(1);
			this.timers[13] = 16;
			return;
		}
		case 21:
			if (!this.engageTarget()) {
				if (this.intersects(this.aimBox, player.aimBox)
						&& this.shouldAttack() && !this.isLightUnit()) {
					this.moveBy(3);
					return;
				}

				if (this.isEnded()) {
					if (!hasFlag3(this.flags, 16384)) {
						this.flags |= 16384;
					}

					this.enterSpawn(-1);
				}
			}

			return;
		case 22:
			this.updateState2();
			return;
		case 23: {
			if (this.engageTarget()) {
				return;
			}

			this.updateHeading();
			this.updateMovement();
			if (this.health > 0 && this.timers[51] != Integer.MAX_VALUE) {
				if (this.isEnded()) {
					this.timers[36] = 0;
					this.setDuration(this.stats[9]);
					if (this.shouldRetarget()) {
						this.moveBy(32);
						return;
					}

					Player hero = player;
					int[] view = this.getViewRect();
					int margin = hero.scaleByPercent(16384);
					boolean nearEdge = hero.posX2 - view[0] <= margin
							|| view[2] - hero.posX2 <= margin ? true : false;
					if (nearEdge && player.isBehindTarget(
							this) && !this.intersects(
									this.bounds, this.getViewRect())) {
						this.enterWait(-1);
						return;
					}

					this.enterSpawn(-1);
				}

				return;
			}

			this.moveBy(13);
			return;
		}
		case 24:
			this.stepMoveToTarget();
			return;
		case 25:
			if (this.isEnded()) {
				this.setAnim(-1);
				this.enterSpawn(-1);
			}

			return;
		case 26:
			this.applyShieldDecay();
			if (this.engageTarget()) {
				return;
			}

			if (this.enterDeath()) {
				return;
			}

			if (this.timers[13] > 0) {
				if (!Player.isPaused()) {
					this.timers[13]--;
				}

				return;
			}

			if (this.isHeavyUnit()) {
				if (!hasFlag3(this.flags, 0x100000)) {
					this.addFlag(0x100000);
				}

				this.timers[50] = 96;
			}

			this.moveBy(14);
			return;
		case 27:
			if (this.isVehicleCarrying()) {
				if (this.engageTarget()) {
					return;
				}

				if (player.hasFlag(3)) {
					this.moveBy(14);
					return;
				}

				if (this.countdownExpired()) {
					this.moveBy(14);
				}
			} else if (player.hasFlag(26)) {
				this.moveBy(28);
			} else if (player.hasFlag(3)) {
				this.moveBy(14);
			}

			return;
		// No break: phase 0 zeroes timers[15] once, so the hit counter checked below starts fresh,
		// then control continues into case 33's hold logic.
		case 28:
			if (this.phase == 0) {
				this.timers[15] = 0;
				this.phase = 1;
			}
		case 33: {
			if (this.hasFlag(33)
					&& player.partner == this && player
							.loadPoints(0)) {
				this.setOrder(
						player.posX2
								+ Actor.spawnOffset[0] - this.posX2,
						player.posY2 - this.posY2,
						Actor.spawnOffset[1] - this.yOffset);
			}

			this.flags |= 256;
			this.applyShieldDecay();
			if (player.health > 0) {
				int playerLocked;
				// In player states 3, 25 and 33 the hold is not kept, and the actor drops to the
				// release code below.
				switch (player.state) {
				case 3:
				case 25:
				case 33: {
					playerLocked = 1;
					break;
				}
				default: {
					playerLocked = 0;
					break;
				}
				}

				if (playerLocked == 0 && (!this.countdownExpired()
						|| this.hasFlag(28))) {
					if (this.isEnded()) {
						this.timers[13] = 80;
					}

					if (player.hasFlag(27) && this.timers[15] == 0
							&& this.intersects(this.hitBox,
									player.attackBox)) {
						this.timers[15]++;
						this.moveBy(53);
						this.setProgress(player.getStrikePower());
						this.refreshDisplay(true);
						// Health is clamped so it never stays negative after the strike.
						if (this.health < 0) {
							this.health = 0;
						}
					}

					if (player.hasFlag(21)) {
						this.moveBy(29);
						this.setProgress(80);
					} else if (player.hasFlag(22)) {
						Game.playSound(67);
						this.moveBy(31);
					}

					if ((player.hasFlag(3))
							|| player.hasFlag(0)) {
						// The actor is snapped back to the player's ground line. If that spot
						// collides, it falls back to the player's X.
						this.setPositionAndHeight(this.posX2,
								player.groundY, 0);
						if (this.collisionResult(this) != 0) {
							this.setPositionAndHeight(player.posX2,
									player.groundY, 0);
						}

						player.resetStance();
						this.clearFlags();
					}

					return;
				}
			}

			if (this.health <= 0) {
				this.moveBy(12);
			} else {
				this.enterSpawn(-1);
				this.flags |= 0x4000;
			}

			this.setPositionAndHeight(this.posX2, player.groundY,
					0);
			if (this.collisionResult(this) == 0) {
				return;
			}

			this.setPositionAndHeight(player.posX2, player.groundY,
					0);
			return;
		}
		case 31:
			if (player.loadPoints(1)) {
				this.setDuration(player.level + 1);
			} else if (player.loadPoints(2)) {
				this.setDuration(player.level - 1);
			}

			if (player.partner == this && player
					.loadPoints(0)) {
				this.setOrder(player.posX2 + Actor.spawnOffset[0]
						- this.posX2, player.posY2 - this.posY2,
						Actor.spawnOffset[1] - this.yOffset);
			}

			if (this.isEnded()) {
				int shift = this.terrainY(this);
				if (player.isFacingRight()) {
					this.setPosX(this.posX2 - shift);
				} else {
					this.setPosX(shift + this.posX2);
				}

				this.moveBy(22);
				this.phase = 1;
				this.timers[13] = 0;
				this.setProgress(80);
			}

			return;
		case 32: {
			if (!this.shouldRetarget()) {
				this.enterSpawn(16);
				return;
			}

			this.timers[20]--;
			if (this.engageTarget()) {
				return;
			}

			// This is a turn-around pause: animation row 2 plays while timers[13] counts down, and
			// at 0 the actor flips and switches to row 3.
			if (this.timers[13] > 0) {
				this.setSequence(Actor.animTable[2][this.stats[14]], -1);
				this.timers[13]--;
				if (this.timers[13] == 0) {
					this.toggleFacing();
					this.setSequence(Actor.animTable[3][this.stats[14]],
							-1);
				}

				return;
			}

			int step = this.scaleByPercent(512);
			int[] nextBox = copyBox(this.bodyBox);
			int[] view = this.getViewRect();
			this.setAlpha2((this.isFacingRight()
					? -step : step));
			fillRectRange(nextBox, this.velX, 0);
			int ground = this.applyGroundState(nextBox, this);
			// A patrol step that hits ground, or that would leave the view on the side the actor
			// is heading, starts the 32-frame turn-around pause.
			if (ground != 0 || nextBox[2]
					> view[2] && !this.isFacingRight()
					|| nextBox[0] < view[0] && this.isFacingRight()) {
				this.timers[13] = 0x20;
				this.stopMovement();
			}

			return;
		}
		case 34:
			this.applyShieldDecay();
			this.updateHeading();
			this.updateMovement();
			if (this.isEnded()) {
				this.equals(player.attacker);
				if (!this.enterDeath()) {
					this.timers[13]--;
					if (this.timers[13] > 0 && !this
							.isVehicleMoving()) {
						return;
					}

					if (this.isLightUnit()) {
						this.moveBy(54);
						return;
					}

					if (this.isVehicleStopped()) {
						if (distance(this.posX2, this.posY2,
								player.posX2,
								player.posY2) < 250) {
							this.moveBy(54);
							return;
						}
					} else {
						if (this.isVehicleMoving()) {
							this.beginRetreat(false);
							return;
						}

						if (this.isHeavyUnit()) {
							this.enterSpawn(-1);
							return;
						}
					}

					this.moveBy(23);
				}
			}

			return;
		case 35:
			this.updateMovement2();
			return;
		case 36:
			this.updateEntering();
			return;
		case 42: {
			if (this.engageTarget()) {
				this.flags |= 0x4000;
				this.enterSpawn(-1);
				return;
			}

			if (this.loadPoints(0)) {
				if (!hasFlag3(this.flags, 0x20000)) {
					this.anim = 2;
				}

				this.partner.spawnShot(player, this.partner.velX,
						this.partner.velY, 0, 0);
				this.partner.addFlags(48);
			}

			if (this.isEnded()) {
				this.clearDrawFlags(0x20000);
				this.enterSpawn(-1);
			}

			return;
		}
		case 43:
			this.engageTarget();
			this.applyShieldDecay();
			if (this.enterDeath()) {
				return;
			}

			this.updateHeading();
			this.updateMovement();
			if (!this.isEnded()) {
				return;
			}

			this.enterSpawn(-1);
			return;
		case 49: {
			int speed = this.scaleByPercent(2048);
			int[] view = this.getViewRect();
			if (this.timers[13] > 0) {
				this.timers[13]--;
				if (this.intersects(this.bounds,
						view)) {
					if (!rectsOverlap(this.bounds, view)) {
						this.moveBy(50);
						return;
					}

					this.enterSpawn(0x20);
				}

				return;
			}

			if (this.waypoint != null) {
				if (distance(this.posX2, this.posY2,
						this.waypoint.posX,
						this.waypoint.posY) <= speed >>
						8) {
					this.setPosition2(this.waypoint.posX,
							this.waypoint.posY);
					// A waypoint whose width is not -1 chains to the entry with that id. Only the
					// end of a chain, with hitWidth -1, decides between attacking and respawning.
					if (this.waypoint.width != -1) {
						this.waypoint = ObjectDef
								.findEntry(this.waypoint.width);
						return;
					}

					if (this.waypoint.hitWidth == -1) {
						if (this.collisionResult(this) != 0) {
							this.moveBy(50);
						} else {
							this.enterSpawn(GLLib.randomRange(16,
									0x40));
						}
					}
					this.waypoint = null;
				} else {
					this.moveTowards(this.waypoint.posX, this.waypoint.posY,
							speed);
				}
				return;
			}

			this.setGrounded(this.timers[7] == 16);
			if (this.bounds[0] > view[0]
					&& this.bounds[2] < view[2]) {
				// A collision result of -2 removes the actor entirely instead of starting an
				// attack.
				if (this.collisionResult(this) == -2) {
					this.release();
				} else if (this.collisionResult(this) != 0) {
					this.moveBy(50);
				} else {
					this.enterSpawn(GLLib.randomRange(16, 64));
				}
				return;
			}

			if (this.timers[15] == -1) {
				Actor.target = this.owner2;
				if ((Actor.target == null ? this.findSlot(
								player.bodyBox, player) : 0) != 0) {
					this.moveBy(36);
					return;
				}

				int first;
				int second;
				if (Actor.target.kind == 91) {
					first = Actor.target.bounds[1];
					second = Actor.target.bounds[3];
				} else if (Actor.target.kind == 92) {
					first = Actor.target.stats[9] << 8;
					second = Actor.target.stats[11] << 8;
				} else {
					second = 0;
					first = 0;
				}

				int landingY;
				// A random coin decides which end of the owner's vertical range findLandingY
				// searches from. A result of -1 means no landing spot, and the actor switches to
				// state 36.
				if (GLLib.nextRandom() > 0) {
					landingY = this.findLandingY(first, second);
				} else {
					landingY = this.findLandingY(second, first);
				}

				if (landingY == -1) {
					this.moveBy(36);
					return;
				}

				this.setPosY(landingY);
				// timers[7] is 16 when the player is to the left, giving negative speed, and 1
				// otherwise, so the actor walks toward the player.
				this.timers[7] = (this.posX2 > player.posX2
						? 16 : 1);
				this.timers[15] = 0;
			}

			this.setAlpha2(this.timers[7] == 16 ? -speed
					: speed);
			return;
		}
		case 50: {
			int[] view = this.getViewRect();
			int speed = this.scaleByPercent(1024);
			if (rectsOverlap(this.bounds, view)
					&& this.collisionResult(this) == 0) {
				if (this.isInvulnerable()) {
					if (this.kind != 7) {
						this.moveBy(2);
					} else {
						this.moveBy(1);
					}
				} else {
					this.enterSpawn(0x20);
				}
				return;
			}

			if (this.engageTarget()) {
				return;
			}

			if (this.intersects(this.aimBox, player.aimBox)
					&& !this.isLightUnit()) {
				if (!player.isBlocking()) {
					this.moveBy(3);
				}
				return;
			}

			this.stepTo(player.posX2,
					player.groundY, speed);
			return;
		}
		case 51:
			// The actor stays here only while the player's grab (flag 23) still targets it. Player
			// sequence 57 moves it on to state 52, and carried sequence 60 switches to 61.
			if (player.attacker == this
					&& player.hasFlag(23)) {
				if (player.getSequence() == 57) {
					if (this.isVehicleCarrying() && this.getSequence() == 60) {
						this.moveBy(52);
						this.setSequence(61, 1);
					} else {
						this.moveBy(52);
					}
				}
				return;
			}

			this.enterSpawn(-1);
			return;
		case 52:
			this.updateHeading();
			if (!this.engageTarget()) {
				if (this.isHeavyUnit()) {
					if (!hasFlag3(this.flags, 0x100000)) {
						this.addFlag(0x100000);
					}

					this.timers[50] = 96;
				}

				if (player.attacker == this
						&& player.hasFlag(23)) {
					return;
				}

				this.enterSpawn(-1);
			}

			return;
		case 53:
			if (player.partner == this && player
					.loadPoints(0)) {
				this.setOrder(
						player.posX2
								+ Actor.spawnOffset[0] - this.posX2,
						player.posY2 - this.posY2,
						Actor.spawnOffset[1] - this.yOffset);
			}

			if (this.isEnded()) {
				this.moveBy(33);
			}

			return;
		case 55:
			this.updateInteraction();
			if (this.isEnded()) {
				this.moveBy(13);
				this.setSequence(Actor.animTable[32][this.stats[14]], 1);
			}

			return;
		case 56:
			this.stepSteerToTarget();
			return;
		default:
			return;
		}
	}
}
