package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {
	
	static int unitCount;
	static int targetCount;
	static Actor[] units;
	
	private static int anchorX;
	private static int cellZ;
	
	static Player player;
	static Actor leader;
	static Actor[] activeTargetActors;
	public static int[] spawnOffset;
	
	short[] stats;
	int[] timers;
	
	int kind;
	int health;
	int flags;
	int state;
	int phase;
	SpriteSoundManager aura;
	Actor partner;
	int level;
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
	
	private void updateBehavior2() {
		int target = 0;
		if (timers[50] > 0) {
			timers[50] --;
		} else if (hasFlag3(flags, 1048576)) {
			clearDrawFlags(1048576);
		}
		if (timers[41] > 0) {
			timers[41] --;
		}
		if (timers[39] > 0) {
			timers[39] --;
		}
		// Timers 49 and 43 count down to -1 rather than stopping at 0, so a negative value means
		// "expired". updateAttack tests timers[49] < 0 for this.
		if (timers[49] >= 0) {
			timers[49] --;
		}
		if (timers[43] >= 0) {
			timers[43] --;
		}
		switch (state) {
		case 0 : //'\0'
		case 1 : //'\001'
		case 2 : //'\002'
		case 32 : //' '
		case 35 : //'#'
		case 48 : //'0'
			target = 1;
			break;
		default :
			target = 0;
			break;
		}
		// At 20% health or less, switch to state 61
		if (target != 0 && timers[39] <= 0) {
			// Integer maths: stats[13]=500 gives a threshold of 100. timers[39] must also have run
			// out.
			if ((health <= stats[13] * 20 / 100)) {
				initPower();
				moveBy(61);
				return;
			}
		}
		if ((state == 61 || state == 60) && player.aura == null && checkBeamHit()) {
			player.markTarget(2, this);
		}
		switch (state) {
		case 2 : //'\002'
			if (!engageTarget()) {
				if(!intersects(bounds, Game.viewBounds)) {
					if(!player.isBusy()) {
						enterWait(-1);
					}
				} else {
					enterSpawn(-1);
				}
			}
			break;
			
		case 1 : //'\001'
			if (engageTarget()) {
				break;
			}
			// Attack is held back while the player is off the ground, the cooldown timers[43] is
			// running, or the aim boxes do not overlap.
			if (player.yOffset != 0 || timers[43] > 0 || !intersects(aimBox, player.aimBox)) {
				collisionResult(this);
				updateAttack();
				break;
			}
			timers[28] = 0;
			moveBy(3);
			// Restart the cooldown so state 3 is not re-entered on the next frame.
			timers[43] = stats[15];
			break;
			
		case 38 : //'&'
			updateHeading();
			updateMovement();
			if (!engageTarget()) {
				if (timers[41] <= 0) {
					enterSpawn(-1);
				}
			}
			break;
			
		case 39 : //'\''
			if (!engageTarget() && isEnded()) {
				spawnBurst(26, 0, 75);
			}
			break;
			
		case 47 : //'/'
			if (!engageTarget()) {
				if (phase == 1) {
					if (loadPoints(0)) {
						// target is reused here as the spawn x coordinate.
						target = posX2 + spawnOffset[0];
						int actorX = posY2 + yOffset;
						Actor p = spawnChild(player, target, actorX, spawnOffset[1], 37, 36, 3, 16);
						p.timers[6] = timers[23];
						p.timers[9] = player.baseX;
						p.timers[10] = player.baseY;
						Game.playSound(60);
					}
					if (isEnded()) {
						enterSpawn(32);
						setAnim(-1);
					}
				} else if (phase == 0) {
					player.markTarget(2, this);
					if (Player.isEventActive(6) && (Player.activeEvent == null || !hasFlag3(Player.activeEvent.eventFlags, 32))) {
						Player.skipEvent();
					}
					// Stay here until event 6 is over and either the animation has ended or player
					// flag 25 is set. Only heavy units go on to the grab.
					if (Player.isEventActive(6) || (!isEnded() && !player.hasFlag(25)) || !isHeavyUnit()) {
						break;
					}
					phase = 1;
					setSequence(8, 1);
					player.beginGrab();
				}
			}
			break;
			
		case 60 : //'<'
			if (!engageTarget()) {
				trackPlayer();
				if (phase == 0) {
					if (isEnded()) {
						setSequence(10, 1);
						phase = 1;
						Game.playSound(58);
					}
				} else if (phase == 1) {
					updateBounds(1);
					if (intersects(attackBox, player.bodyBox)) {
						player.takeDamage(stats[21], this);
					}
					if (isEnded()) {
						Actor p = spawnChild(this, posX2, posY2, 0, 37, 33, 3, 60);
						p.timers[6] = timers[23];
						p.timers[3] = 32;
						p.timers[7] = 0;
						p.timers[9] = posX2;
						p.timers[10] = posY2;
						p.setSequence(p.getSequence(), 1);
						enterSpawn(-1);
					}
				}
			}
			break;
			
		case 61 : //'='
			if (phase == 0) {
				if (isEnded()) {
					phase = 1;
					setSequence(15, 1);
					Game.playSound(58);
				}
			} else if (phase == 1) {
				updateBounds(1);
				if (intersects(attackBox, player.bodyBox)) {
					player.takeDamage(stats[21], this);
				}
				if (isEnded()) {
					if (timers[21] > 0) {
						spawnBonus(0, posX2, posY2, timers[21], stats[10], false);
						timers[21] = 0;
					}
					if (timers[22] > 0) {
						spawnBonus(1, posX2, posY2, timers[22], stats[10], false);
						timers[22] = 0;
					}
					Actor p = spawnChild(this, posX2, posY2, 0, 37, 49, 3, 60);
					p.timers[6] = timers[23];
					p.timers[3] = 32;
					p.timers[7] = 0;
					p.timers[9] = posX2;
					p.timers[10] = posY2;
					p.setSequence(p.getSequence(), 1);
					Player.addReward(4, 600);
					release();
				}
			}
			break;
			
		case 62 : //'>'
			if (!engageTarget() && !hasFlag3(flags, 1048576)) {
				enterSpawn(-1);
			}
			break;
			
		case 63 : //'?'
			if (phase == 0) {
				if (waypoint != null) {
					setGrounded(posX2 >= waypoint.posX);
					switch (waypoint.frame) {
					case 1 : //'\001'
						setSequence(1, -1);
						break;
						
					case 16 : 
						setSequence(1, -1);
						addFlags(1);
						break;
					}
					level = waypoint.hitY;
					// Speed is in 8.8 fixed point: hitX=3 gives 768, which is 3 whole units per
					// step.
					int actorSpeed = 256 * waypoint.hitX;
					int posDiff = distance(timers[0], timers[1], waypoint.posX, waypoint.posY);
					// The step count comes from the fixed start point in timers[0..1], not from
					// the current position, so the scale reaches the waypoint's value on arrival.
					int actorSteps = posDiff / (actorSpeed >> 8);
					timers[13] ++;
					// Interpolate the scale between the start value and the waypoint's value
					if (timers[14] > waypoint.flags) {
						// For example, start scale timers[14]=100, waypoint.flags=50,
						// actorSteps=10 and step timers[13]=4 give 100 - 50*4/10 = 80.
						stats[10] = (short)(timers[14] - (timers[14] - waypoint.flags) * timers[13] / actorSteps);
					} else {
						stats[10] = (short)(timers[14] + (waypoint.flags - timers[14]) * timers[13] / actorSteps);
					}
					if (distance(posX2, posY2, waypoint.posX, waypoint.posY) <= actorSpeed >> 8) {
						setPosition2(waypoint.posX, waypoint.posY);
						// When width names an entry of type 4, the path continues from it. The
						// step counter and start point are reset so interpolation restarts from
						// this waypoint.
						if (waypoint.width == -1 || ObjectDef.findEntry(waypoint.width).entryType != 4) {
							stopMovement();
						} else {
							stats[16] = (short) waypoint.width;
							waypoint = ObjectDef.findEntry(waypoint.width);
							timers[13] = 0;
							timers[0] = posX2;
							timers[1] = posY2;
						}
					} else {
						moveTowards(waypoint.posX, waypoint.posY, actorSpeed);
					}
					if (GLLib.abs(posY - Game.cameraPos / (stats[10] == 100 ? 7 : 10)) < actorSpeed) {
						phase = 1;
					}
					if (stats[10] == 100) {
						if (posX2 < player.posX2) {
							timers[7] = 1;
						} else {
							timers[7] = 16;
						}
					} else {
						timers[7] = 4;
					}
				} else {
					GLLib.assertFailed();
				}
			} else if (isEnded()) {
				beginPursuit();
			}
			break;
		case 67 : //'C'
			if (hasFlag3(flags, 524288)) {
				stats[10] = player.stats[10];
				if(intersects(bounds, player.hitBox)) {
					Actor act6 = Actor.createEffect(1, 0, 0, 35, 0, 8, player.level + 1, 100);
					act6.setPosition2(posX2, posY2);
					player.takeDamage(stats[21], this);
					release();
					break;
				}
			}
			// Gravity is applied every frame in state 67 until the unit hits the player.
			velY += scaleByPercent(1024);
			updatePosition();
			break;
		}
	}
	
	private void updateAttack() {
		// When the timer runs out, a choice is made: change layer, attack, or sometimes dodge.
		// Otherwise the timer is reset to stats[15].
		if (timers[20] <= 0) {
			if (isLightUnit() && stats[10] != player.stats[10]) {
				moveBy(selectMoveState());
				return;
			}
			if (shouldAttack()) {
				if (isLightUnit()) {
					moveBy(48);
				} else if (isHeavyUnit()) {
					moveBy(47);
				}
				timers[7] = -1;
				return;
			}
			if (GLLib.random(0, 100) <= 10 && isLightUnit()) {
				moveBy(21);
				Game.playSound(50);
				return;
			}
			timers[20] = stats[15];
			return;
		}
		int[] screen = Game.viewBounds;
		int moveSpd = scaleByPercent(1024);
		int targetX = timers[2];
		int targetY = timers[3];
		if (!intersects(bounds, screen)) {
			moveBy(2);
			return;
		}
		if (isHeavyUnit() && isDisabled() && timers[49] < 0) {
			moveBy(21);
			timers[49] = 256;
			return;
		}
		switch (phase) {
		case 0 : //'\0'
			if (timers[13] > 0) {
				setSequence(0, -1);
				timers[13] --;
				break;
			}
			setSequence(1, -1);
			int toX;
			int toY;
			if ((isHeavyUnit() || isLightUnit())) {
				collisionResult(this);
				int left;
				int right;
				if (isFacingRight()) {
					// When facing right, the x range runs from the player plus a margin to the
					// right screen edge. Otherwise it runs from the left edge to the player minus
					// the margin. 30720 is 120 << 8 before scaling.
					left = screen[2] - scaleByPercent(30720);
					right = player.posX2 + scaleByPercent(30720);					
				} else {
					right = screen[0] + scaleByPercent(30720);
					left = player.posX2 - scaleByPercent(30720);					
				}
				int top = (GLLib.max(screen[1], timers[18]) + 30 * 256);
				int bottom = GLLib.min(screen[3], timers[19]) - 6 * 256;			
				// If the player sits too close to the edge the range is empty, and control passes
				// to the player instead.
				if (right > left) {
					setOwner(player, 1);
					return;
				}
				// The lower bound comes first, so right is the low x here.
				toX = GLLib.random(right, left);
				toY = GLLib.random(top, bottom);
				timers[13] = 64;
				timers[15] = 0;
			} else {
				GLLib.angle(posX2 - player.posX2, posY2 - player.baseY);
				int flatDist = scaleByPercent(stats[12] << 8);
				int rand;
				// Pick an angle around the player on the side the unit faces
				if (isFacingRight()) {
					// Angles use a 256-step circle. -21..21 is wrapped into 235..255 and 0..21
					// around angle 0, and 107..149 lies around 128.
					rand = GLLib.random(-21, 21);
					if (rand < 0) {
						rand += 256;
					}
				} else {
					rand = GLLib.random(107, 149);
				}
				toX = player.posX2 + (GLLib.cos(rand) * flatDist >> 8);
				toY = player.baseY - (GLLib.sin(rand) * flatDist >> 8);
			}
			timers[2] = toX;
			timers[3] = toY;
			phase = 2;
			break;
			
		case 2 : //'\002'
			// Phase 2 compares whole units (moveSpd >> 8). Phase 4 shifts the distance up to
			// compare in fixed point.
			if (distance(posX2, posY2, targetX, targetY) > moveSpd >> 8) {
				moveTowards(targetX, targetY, moveSpd);
				int res = collisionResult(this);
				// -1 means reroute, and -2 means stop and idle for 16 to 32 frames. Any other
				// non-zero result hands control to the player.
				if (res == -1) {
					initRoute();
				} else if (res == -2) {
					phase = 0;
					stopMovement();
					timers[2] = 0;
					timers[3] = 0;
					timers[42] = 0;
					timers[13] = GLLib.random(16, 32);
				} else if (res != 0) {
					setOwner(player, 1);
				}
			} else {
				enterSpawn(-1);
			}
			break;
			
		case 4 : //'\004'
			if (timers[13] > 0) {
				setSequence(0, -1);
				timers[13] --;
				break;
			}
			setSequence(1, -1);
			moveTowards(targetX, targetY, moveSpd);
			offsetBox(bodyBox, velX, velY);
			int dist = distance(posX2, posY2, targetX, targetY) << 8;
			if (dist <= moveSpd || collisionResult(this) != 0) {
				stopMovement();
				phase = 0;
				timers[13] = 64;
			}
			break;
		}
		// The countdown only advances on paths that do not return early.
		timers[20] --;			
	}

	private void updateSpawnState() {
		updateBounds(100);
		switch (state) {
		case 0 : //'\0'
			// The timer array is allocated lazily. The states reached from here use indices up to
			// 15.
			if (timers == null) {
				timers = new int[16];
			}
			if(!isEnded()) {
				break;
			}
			if (aura != null) {
				Game.startLoop(61, 0);
			}
			moveBy(5);
			setSequence(31, -1);
			accel = stats[13];
			addFlags(64);
			break;
			
		case 14 : //'\016'
			timers[15] --;
			if (timers[15] <= 0) {
				if (aura != null) {
					aura.setSequence(4, 1);
					accel = timers[12];
					moveBy(6);
					posX2 = timers[9];
					posY2 = timers[10];
				} else {
					accel = timers[12];
					moveBy(6);
				}
			}
			if (aura != null) {
				timers[9] = player.posX2;
				timers[10] = player.posY2;
			}
			break;
			
		case 5 : //'\005'
			if (aura != null) {
				timers[9] = player.posX2;
				timers[10] = player.posY2;
			}
			// Once above the top of the view, the negated climb speed is kept in timers[12]. State
			// 14 restores it into accel so the unit comes back down.
			if (posY2 + yOffset < Game.viewBounds[1]) {
				timers[12] = - accel;
				if (aura == null) {
					if (timers[14] == 0) {
						posX2 = anchorX;
					} else if (timers[14] == 1) {
						posX2 = cellZ;
					}
				}
				accel = 0;
				timers[11] = -1;
				stats[10] = 100;
				addFlags(2);
				moveBy(14);
			}
			break;
			
		case 4 : //'\004'
			partner.updateBounds(1);
			if (aura != null) {
				if (partner.isEnded()) {
					Actor act9 = spawnChild(player, posX2, posY2, yOffset, 49, 7, 5, 10);
					act9.moveBy(0);
				}
				if (intersects(partner.attackBox, player.hitBox) && 
					posY2 <= player.bodyBox[3] && 
					posY2 >= player.bodyBox[1]) {
					player.takeDamage(100, this);
				}
			} else {
				// timers[11] holds the frame that last fired, so each frame fires at most one
				// volley. State 5 sets it to -1 so the first frame always fires.
				if (partner.loadPoints(0) && timers[11] != getFrame()) {
					timers[11] = getFrame();
					// spawnOffset holds x,y pairs, so its length must be even. Facing ends up set
					// from the last child spawned.
					for (int i = 0; i < spawnOffset.length; i += 2) {
						Actor act9 = spawnChild(player, posX2 + spawnOffset[i], posY2 + spawnOffset[i + 1], yOffset, 49, 33, 9, 30);
						if (act9.posX2 > posX2) {
							clearFlags(1);
						} else if (act9.posX2 < posX2) {
							addFlags(1);
						}
						act9.attacker = player;
						act9.timers[6] = 300;
						act9.accel= 3840;
						act9.velX = isFacingRight() ? -1024 : 1024;
					}
					stopMovement();
				}
			}
			if (partner.isEnded()) {
				partner = null;
				release();
			}
			break;
			
		case 6 : //'\006'
			// Landing thresholds differ: an aura unit must pass yOffset 0, other units only
			// -56320.
			if (aura != null ? yOffset > 0 : yOffset > -56320) {
				if (aura != null) {
					Game.stopLoop(61);
				}
				moveBy(4);
				Actor act11 = Actor.createEffect(3, posX2, posY2 + yOffset, 35, -1, 27, player.level + 1, 100);
				act11.setSequenceWithReset(aura != null ? 27 : 26, 1, true);
				partner = act11;
				clearFlags(160);
				stopMovement();
				Game.playSound(70);
			}
			break;
		}
		updatePosition();
	}

	private void updateFollow() {
		updateBounds(100);
		updateBounds(1);
		switch (state) {
		case 7 : //'\007'
			int r = timers[13];
			// timers[13] runs from 70 down, so the alpha rises: 70 gives 0 (clamped to 10), 35
			// gives 50, 0 gives 100.
			r = (7000 - r * 100) / 70;
			if (r < 10) {
				r = 10;
			}
			aura.setAlpha(r);
			if (timers[13] < 0) {
				moveBy(4);
				Game.stopLoop(61);
				Game.playSound(70);
				clearFlags(32);
				partner = null;
				aura = null;
			}
			timers[13] --;
			break;
			
		case 0 : //'\0'
			moveBy(1);
			break;
			
		case 11 : //'\013'
			if (attacker == leader) {
				boolean followFlag = true;
				Actor act = attacker;
				switch (act.state) {
				case 2 : //'\002'
				case 3 : //'\003'
				case 4 : //'\004'
				case 5 : //'\005'
					followFlag = true;
					break;
					
				default :
					followFlag = false;
				}
				if (!followFlag) {
					partner = null;
					stopMovement();
					moveBy(4);
				}
			}
			// Distance is measured to the centre of the attacker's hit box, so attacker must be
			// set in this state. stats[13] is the arrival radius.
			int distTo = distance((posX2), (posY2) + yOffset, (attacker.hitBox[0] + attacker.hitBox[2]) >> 1, (attacker.hitBox[1] + attacker.hitBox[3]) >> 1);
			if (distTo < stats[13]) {
				partner = null;
				stopMovement();
				moveBy(4);
			}
			for (int i = 0; i < Actor.unitCount; i ++) {
				if (Actor.units[i] != null) {
					Actor act7 = Actor.units[i];
					if (act7.kind == 8 && act7.stats[12] == 10 && intersects(bounds, act7.bounds)) {
						onHit(1, this);
					}
				}
			}
			break;
			
		case 13 : //'\r'
			if (isEnded()) {
				moveBy(7);
				Game.startLoop(61, 0);
				setSequence(83, 1);
				aura = new SpriteSoundManager();
				aura.setAnimation(Game.sprites[49]);
				aura.setSequence(82, -1);
				aura.setAlpha(10);
				timers[9] = posX2;
				timers[10] = posY2;
				timers[13] = 70;
			}
			break;
			
		case 1 : //'\001'
			// On touching down, the height offset is folded into posY2.
			if (yOffset + accel > 0) {
				setPosition2(posX2, posY2 + accel);
				yOffset = 0;
				stopMovement();
				setSequence(34, 1);
				moveBy(13);
			}
			break;
			
		case 4 : //'\004'
			// The partner effect is created on the first frame of state 4 and reused after that.
			if (partner == null) {
				Game.playSound(70);
				Actor act10 = Actor.createEffect(3, posX2, posY2, 35, -1, 27, player.level + 1, 100);
				act10.setSequenceWithReset(27, 1, true);
				clearFlags(32);
				partner = act10;
			}
			partner.updateBounds(1);
			if (intersects(partner.attackBox, attacker.hitBox)) {
				if (attacker == player && !attacker.hasFlag(3)) {
					// The player takes damage only after effect timer [1][0] has expired.
					if (Player.effectTimers[1][0] <= 0) {
						player.takeDamage(timers[6], this);
					}
				} else if (attacker == leader && !attacker.hasFlag(14)){
					leader.setStatus(14, true, 0);
				}
			}
			for (int i = 0; i < targetCount; i ++) {
				// Entries below targetCount must be non-null, because the check against this does
				// not guard against null.
				if (Actor.activeTargetActors[i] != this && activeTargetActors[i].isVehicle() && intersects(Actor.activeTargetActors[i].bodyBox, bodyBox)) {
					Actor ent = activeTargetActors[i];
					if (!ent.hasFlag(34) && !ent.hasFlag(10) && !ent.hasFlag(55)) {
					ent.receiveDamage(150, 0);
					onHit(7, Actor.activeTargetActors[i]);
					}
				}
			}
			if (partner.isEnded()) {
				release();
			}
			break;
		}
		updatePosition();
	}


}
