package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements Entity {

	int[] hitBox = new int[4];
	int[] attackBox = new int[4];

	// The unit's own hit rect in world space.
	int[] bodyBox = new int[4];
	int health;
	static Player player;

	public static Actor target;
	short[] stats;
	int[] timers;
	int kind;
	int state;
	int phase;
	Actor owner;
	Actor partner;
	int level;

	Actor attacker = null;

	// State entered once the current action ends.
	int followState;

	// World coordinates.
	int posX2;
	int posY2;
	int velX;
	int velY;
	private static int[][] actionTable;
	private static Actor[] playerFrames;
	private static Actor[] enemyFrames;
	private static int[][] tableC;
	private static int[][] tableD;
	private static int[][] tableE;
	private static int[][] tableF;
	private static int[][] spawnTable2;

	// Looks up the current state in the table for this kind and plays the
	// sequence stored for it.
	private void runTableCommand() {
		int[][] table = null;
		// Kind 110 always uses actionTable whatever stats[12] holds; any stats[12] value without a
		// table here plays nothing.
		if (kind == 110) {
			table = actionTable;
		} else if (stats[12] == 2) {
			table = spawnTable2;
		} else if (stats[12] == 0) {
			table = tableF;
		} else if (stats[12] == 3) {
			table = tableE;
		} else if (stats[12] == 4) {
			table = tableC;
		} else if (stats[12] == 5) {
			table = tableD;
		} else {
			return;
		}

		int templateIndex = -1;
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == state) {
				templateIndex = i;
				break;
			}
		}

		if (templateIndex == -1) {
			return;
		}

		if (phase != 0) {
			templateIndex += phase;
		}

		// Rows for one state must be contiguous, one per phase; if the phase offset lands on a row
		// of another state, nothing is played.
		if (table[templateIndex][0] != state) {
			return;
		}

		setSequence(table[templateIndex][1], table[templateIndex][2]);
		attachEffect(-1, (Actor) null);
	}

	// If we're going to step into a wall/keep-in edge, stop in place first.
	private void stepAndHalt() {
		int[] nextBodyBox = copyBox(bodyBox);
		fillRectRange(nextBodyBox, velX, velY);

		if (isEmptyBuilding()) {
			if ((hasFlag(14) || hasFlag(22))
					&& (hasCollisionAt(posX2 + velX, posY2 + velY, 0) || !rectsOverlap(nextBodyBox, Game.playArea))) {
				stopMovement();
			}
			return;
		}

		if (isCastleBuilding() && hasFlag(18)
				&& (hasCollisionAt(posX2 + velX, posY2 + velY, 0) || !rectsOverlap(nextBodyBox, Game.playArea))) {
			stopMovement();
		}
	}

	private boolean canAct2() {
		switch (state) {
			case 11:
			case 13:
			case 14:
			case 16:
				return false;
			case 15:
				if (phase > 1 && (!isAheadOf(player) || player.hasFlag(50))) {
					break;
				}
				return false;
		}

		return true;
	}

	private void setIdleMove() {
		timers[4] = 50;
		moveBy(1);
	}

	// Aims at a point beside the player, on a random side or on the side
	// decided by isAttackedBy().
	private void aimAtPartner() {
		// About the sum of both body widths, so the aim point sits just beside the player. Widths
		// 20 and 30 give (10 + 15) << 1 = 50; odd widths lose one unit each.
		int rangeBase = (((bodyBox[2] - bodyBox[0]) >> 1) + ((player.bodyBox[2] - player.bodyBox[0]) >> 1)) << 1;
		if (hasFlag(100)) {
			if (GLLib.random(0, 100) >= 50) {
				rangeBase = -rangeBase;
			}
		} else if (!isAttackedBy(player)) {
			rangeBase = -rangeBase;
		}

		// Target point in timers[3] and timers[4]. Here timers[8] holds the player's x, which
		// updateFacing reads when the dash ends, while pickRandomSpot stores a speed in the same
		// slot.
		timers[3] = rangeBase + player.posX2;
		timers[4] = player.posY2;
		timers[8] = player.posX2;

		stopMovement();
	}

	private void saveHomeAndAim() {
		timers[5] = posX2;
		timers[6] = posY2;
		setStateWithFollow(100, 101);
		aimAtPartner();
	}

	private void startRetreat() {
		moveBy(10);
		createShadows();
		pickRandomSpot();
		if (isFacingRight() && timers[3] > posX2 || !isFacingRight() && timers[3] < posX2) {
			setSequence(29, -1);
		}
		Game.release(48);
	}

	// Picks a target point in one of the quadrants of the visible area that
	// neither this actor nor the player is in, and the speed to reach it.
	private void pickRandomSpot() {
		boolean[] taken = new boolean[4];
		int[] sampleQuadrants = new int[3];
		checkCollisions(bodyBox, this, -1);

		owner = target;
		if (owner == null) {
			GLLib.debugAssert();
		}

		int[] targetBounds = copyBox(owner.bounds);
		int[] mapBounds = Game.playArea;
		targetBounds[0] = GLLib.max(targetBounds[0], mapBounds[0]);
		targetBounds[2] = GLLib.min(targetBounds[2], mapBounds[2]);
		targetBounds[1] = GLLib.max(targetBounds[1], mapBounds[1]);
		targetBounds[3] = GLLib.min(targetBounds[3], mapBounds[3]);

		int left = toScreenX(targetBounds[0], true);
		int right = toScreenX(targetBounds[2], true);
		int top = screenOffset(targetBounds[1], true);
		int bottom = screenOffset(targetBounds[3], true);
		int[] sampleArea = new int[] { (left + right) >> 1, (top + bottom) >> 1, right - left, bottom - top, left, top };
		int xq = classifyQuadrant(this, sampleArea);
		int yq = classifyQuadrant(player, sampleArea);

		taken[xq] = true;
		taken[yq] = true;
		int sampleCount = 0;
		for (int i = 0; i < 4; i++) {
			if (!taken[i]) {
				sampleQuadrants[sampleCount++] = i;
			}
		}

		int attempts = 0;
		boolean validSpot = false;
		while (!validSpot) {
			int quadrant = sampleQuadrants[GLLib.random(100, 100 + sampleCount) - 100];
			// Quadrants 0 and 1 use the right quarter point, 1 and 2 the lower one. In a 400x240
			// area at the origin, quadrant 1 is centred on (300, 180).
			int localSampleX = (quadrant == 0 || quadrant == 1) ? sampleArea[2] * 3 / 4 : sampleArea[2] >> 2;
			int localSampleY = (quadrant == 1 || quadrant == 2) ? sampleArea[3] * 3 / 4 : sampleArea[3] >> 2;
			localSampleX += sampleArea[4];
			localSampleY += sampleArea[5];

			// The offset radius is 1/8 to 1/4 of the area height, 30 to 60 in that example.
			int safeRadius = GLLib.random(sampleArea[3] >> 3, sampleArea[3] >> 2);
			int ringAngle = GLLib.random(0, 360);
			int radiusXOffset = safeRadius * GLLib.cos(GLLib.degreesToAngle(ringAngle)) >> 8;
			int radiusYOffset = safeRadius * GLLib.sin(GLLib.degreesToAngle(ringAngle)) >> 8;

			timers[3] = GLLib.scale(localSampleX + radiusXOffset) + Game.viewX;
			timers[4] = GLLib.scale(localSampleY + radiusYOffset) + Game.viewY;
			int[] spawnBox = copyBox(bodyBox);
			fillRectRange(spawnBox, timers[3] - posX2, timers[4] - posY2);
			if (rectsOverlap(spawnBox, Game.playArea) && !hasCollisionAt(timers[3], timers[4], 0)) {
				validSpot = true;
			}

			attempts++;
			// After 101 failed tries the actor keeps its own position, so the loop always ends.
			if (attempts > 100) {
				GLLib.debugAssert();
				timers[3] = posX2;
				timers[4] = posY2;
				validSpot = true;
			}
		}

		int distance = distance(posX2, posY2, timers[3], timers[4]);
		// Under 100 the divisor is 10, up to 149 it is 20, beyond that 30; a distance of 120 gives
		// 6 before scaling.
		int divisor = distance >= 100 ? (distance >= 150 ? 30 : 20) : 10;
		timers[8] = GLLib.scale(distance / divisor);
	}

	private void resetCooldowns() {
		if (hasFlag(0)) {
			// timers[1] gates the shot in state 1, timers[0] gates the grab from saveHomeAndAim,
			// and timers[2] counts down to the retreat or the effect spawn.
			timers[1] = 320;
			timers[0] = 256;
		} else if (hasFlag(104)) {
			timers[0] = 256;
		}

		moveBy(1);
		addFlags(2048);
		faceTarget(player);
		int rand = GLLib.random(0, 100);
		if (rand < 33) {
			timers[2] = 40;
		} else if (rand < 66) {
			timers[2] = 50;
		} else {
			timers[2] = 60;
		}
	}

	private boolean isWounded() {
		// Below 40% of stats[11], the value state 0 gives as full health. 500 gives a threshold of
		// 200. Multiplying first keeps the precision.
		return health < ((40 * stats[11]) / 100);
	}

	private void updateState5() {
		if (timers[1] > 0) {
			timers[1]--;
		}
		if (timers[0] > 0) {
			timers[0]--;
		}

		int nextState;
		switch (state) {
			case 0:
				health = stats[11];
				addFlags(256);
				resetCooldowns();
				break;
			case 1:
				if (player.isAttackable() && timers[1] <= 0) {
					spawnShot(43, 14);
					Game.release(79);
					setState(14, true, 0);
					break;
				}

				if (!checkPlayerContact(true)) {
					if (timers[0] <= 0) {
						saveHomeAndAim();
						break;
					}

					timers[2]--;
					if (timers[2] <= 0) {
						if (GLLib.random(0, 100) < 40) {
							moveBy(105);
							Actor actor =
									createEffect(1, posX2, posY2, 43, -1, 37, level, 100);
							if (isFacingRight()) {
								actor.addFlags(1);
							}
							break;
						}

						startRetreat();
					}
				}
				break;
			case 10:
				int aimAngle = GLLib.angleOf(timers[3] - posX2, timers[4] - posY2);
				int distToTarget = distance(posX2, posY2, timers[3], timers[4]);
				// Snaps onto the target once it is within one step, so the last move never
				// overshoots.
				if (GLLib.scale(distToTarget) <= timers[8]) {
					setPosition2(timers[3], timers[4]);
					resetCooldowns();
					break;
				}

				setOrder(
						(GLLib.cos(aimAngle) * timers[8]) >> 8,
						(GLLib.sin(aimAngle) * timers[8]) >> 8,
						0);
				break;
			case 14:
				if (phase == 0) {
					playHitEffect(1, 48);
					setTargeted(false);
					if (isEnded()) {
						boolean retreat = false;
						int collisionFlag = (((bodyBox[2] - bodyBox[0]) >> 1)
								+ ((player.bodyBox[2] - player.bodyBox[0]) >> 1)) << 1;
						// The spot in front of the player is tried first, then the stored target,
						// then a fresh random spot.
						if (hasCollisionAt(player.posX2 + (player.isFacingRight() ? collisionFlag : -collisionFlag),
								player.posY2, 0)) {
							if (hasCollisionAt(timers[3], timers[4], 0)) {
								retreat = true;
							} else {
								setPosition2(timers[3], timers[4]);
							}
						} else {
							setPosition2(player.posX2 + (player.isFacingRight() ? collisionFlag : -collisionFlag),
									player.posY2);
						}

						if (retreat) {
							pickRandomSpot();
							setPosition2(timers[3], timers[4]);
						}

						setState(state, true, 1);
						faceTarget(player);
						if (stats[10] != 100) {
							stats[10] = 100;
						}
						setTargeted(true);
						Game.release(48);
					}
				} else if (phase == 1 && isEnded()) {
					// Restarts the shot cooldown before the grab begins.
					timers[1] = 320;
					saveHomeAndAim();
				}
				break;
			case 18:
				updateHeading();
				checkPlayerContact(true);
				if (isEnded()) {
					resetCooldowns();
				}
				break;
			case 20:
				// Clears the player's link before this actor is released.
				if (player.attacker == this) {
					player.attacker = null;
				}
				if (isEnded()) {
					release();
				}
				break;
			case 100:
			case 102:
				playHitEffect(1, 48);
				if (player.attachedTo == null) {
					player.attachTo(2, this);
				}
				if (checkPlayerContact(false)) {
					attachEffect(-1, (Actor) null);
				}
				if (isEnded()) {
					player.detach();
					setPosition2(timers[3], timers[4]);
					updateFacing(timers[8]);
					nextState = followState;
					moveBy(nextState);
				}
				break;
			case 101:
			case 103:
				playHitEffect(1, 48);
				playHitEffect(2, 56);
				if (!player.hasFlag(3) && intersects(attackBox, player.hitBox)
						&& player.posY2 > bodyBox[1] && player.posY2 < bodyBox[3]) {
					if (isWounded()) {
						// Damage doubles once the actor is wounded.
						player.takeHit(200, this);
					} else {
						player.takeHit(100, this);
					}
					attachEffect(14, player).setPosition2(
							(player.hitBox[0] + player.hitBox[2]) >> 1,
							(player.hitBox[1] + player.hitBox[3]) >> 1);
				}

				if (isEnded()) {
					// State 101 starts a second pass at a new aim point, and state 103 returns to
					// the home point saved in timers[5] and timers[6].
					if (state == 101) {
						setStateWithFollow(102, 103);
						aimAtPartner();
					} else {
						setPosition2(timers[5], timers[6]);
						moveBy(104);
					}
				}
				break;
			case 104:
				playHitEffect(1, 48);
				if (isEnded()) {
					resetCooldowns();
				}
				break;
			case 105:
				if (isEnded()) {
					startRetreat();
				}
				break;
			case 106:
				// Staged sequence; each phase advances through setState(106, true, n).
				switch (phase) {
					case 0:
						checkPlayerContact(false);
						if (isEnded()) {
							// From here on timers[8] holds a unit type, not a speed.
							Game.startEvent(timers[9]);
							findUnitByType(timers[8]).setActive();
							timers[2] = 128;
							setState(106, true, 1);
						}
						break;
					case 1:
						if (Game.currentEvent == null) {
							setTargeted(false);
							timers[2]--;
							if (timers[2] <= 0) {
								setState(106, true, 2);
							}
						}
						break;
					case 2:
						if (isEnded()) {
							if (findUnitByType(timers[8]) == null) {
								createRing(false);
							} else {
								createRing(true);
							}
							setState(106, true, 4);
						}
						break;
					case 3:
						if (isEnded()) {
							setState(106, true, 4);
						}
						break;
					case 4:
						if (enemyFrames != null) {
							boolean allDead = true;
							for (int i = 0; i < enemyFrames.length; i++) {
								// Phase 5 begins only when every non-null enemy frame has flag 6.
								if (enemyFrames[i] != null && !enemyFrames[i].hasFlag(6)) {
									allDead = false;
									break;
								}
							}
							if (allDead) {
								setState(106, true, 5);
							}
						}

						// With the unit gone and no enemy frames left, phase 2 builds another
						// ring.
						if (findUnitByType(timers[8]) == null && enemyFrames == null) {
							setState(106, true, 2);
						}
						break;
					case 5:
						if (isEnded()) {
							Game.triggerEffect(61, 0);
							if (playerFrames != null) {
								for (int i = 0; i < playerFrames.length; i++) {
									playerFrames[i].moveBy(3);
									playerFrames[i].partner.addFlags(48);
									playerFrames[i].partner.setSequence(62, 1);
									playerFrames[i].setSequence(playerFrames[i].stats[6] + 7, 1);
								}
							}

							if (enemyFrames != null) {
								for (int i = 0; i < enemyFrames.length; i++) {
									enemyFrames[i].moveBy(3);
									enemyFrames[i].partner.addFlags(48);
									enemyFrames[i].partner.setSequence(62, 1);
									enemyFrames[i].setSequence(enemyFrames[i].stats[6] + 7, 1);
								}
							}

							// Both lists are cleared so the frames are handled only once.
							playerFrames = null;
							enemyFrames = null;
							if (!hasCollisionAt(timers[3], timers[4], 0)) {
								timers[3] = timers[5];
								timers[4] = timers[6];
							}
							setState(14, true, 0);
						}
						break;
				}
				break;
		}

		// Halts if the next step collides or the body has left the play area.
		if (hasFlag(18) && (hasCollisionAt(posX2 + velX, posY2 + velY, 0) || !rectsOverlap(bodyBox, Game.playArea))) {
			stopMovement();
		}

		updatePosition();
		// Velocity is cleared after each move, so every state must set it again on each update.
		stopMovement();
	}
}
