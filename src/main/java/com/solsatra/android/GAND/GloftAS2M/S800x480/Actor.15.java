package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends Sprite implements Entity {
	public static Actor activeInstance;
	public static Actor cameraZoneB;
	static Player player;
	public static int[] spawnOffset;
	short[] stats;
	int[] timers;
	int kind;
	int health;
	int state;
	int phase;
	Cinematic effect;
	FrameData frameData;
	Actor owner;
	Sprite aura;
	Sprite overlay;
	private Sprite aura2;
	Actor partner;
	int level;
	private int anim;
	int posX2;
	int posY2;
	int yOffset;
	int velX;
	int velY;
	int accel;
	Actor companion;
	Sprite[] attached;
	Actor attacker = null;
	int[] bounds = new int[4];
	int[] hitBox = new int[4];
	int[] bodyBox = new int[4];
	public ObjectDef waypoint = null;

	public final void paint2() {
		if (!hasFlag2(8)) {
			return;
		}
		if (isVehicle() && state == 22) {
			return;
		}
		if (Actor.player == this) {
			switch (Actor.player.state) {
			case 17:
			case 35:
			case 36:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
				return;
			case 32:
				if (Player.player.yOffset < 0) {
					return;
				}
				break;
			}
		}
		if (isFormation()) {
			boolean bVisible = false;
			switch (state) {
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 85:
			case 86:
			case 87:
			case 88:
			case 89:
				bVisible = !isBlockedAt(posX2, posY2, 0) && isFormation();
				break;
			case 90:
				if (hasFlag2(32)) {
					bVisible = !isBlockedAt(posX2, posY2, 0) && isFormation();
				}
				break;
			}
			if (!bVisible) {
				return;
			}
		}
		if (isCastleBuilding() && state != 8 && state != 9 && state != 10
				&& state != 11 && state != 13 && state != 20 && state != 14
				&& state != 23 && state != 22 && state != 21 && state != 19
				&& state != 15 && state != 18 && state != 25
				&& (state != 6 || phase != 2)) {
			return;
		}
		if (!isShadowForced() && isHiddenState()) {
			return;
		}
		int iScreenX;
		int iScreenY;
		int[] iaBounds;
		// && binds tighter than ||, so there are three alternatives: a dialog without flag 256, a
		// menu not in state 3 without flag 512, or no fire input.
		if (Game.activeDialog != null && !hasFlag2(256)
				|| Game.activeMenu != null && !Game.activeMenu.isInState(3)
				&& !hasFlag2(512) || !checkFireInput()) {
			updateBounds(0);
			updateBounds(2);
			iaBounds = bounds;
			if (isVehicle()) {
				// The bottom edge is raised by 1536 in the same 8-bit fixed-point units used
				// elsewhere, which is 6 pixels. The 4608 below is 18 pixels.
				iaBounds[3] -= 1536;
			} else if (isSiegeUnit()) {
				if (getSequence() == 37) {
					iaBounds[3] -= 4608;
				} else {
					iaBounds[3] -= 1536;
				}
			}
		} else {
			iaBounds = bodyBox;
		}
		if (isRallyPoint() && loadPoints(0)) {
			iScreenX = toScreenX(posX2 + Actor.spawnOffset[0], true);
			iScreenY = Actor
					.screenOffset(posY2 + Actor.spawnOffset[1], true);
		} else {
			iScreenX = toScreenX(
					(hitBox[0] + hitBox[2]) >> 1, true);
			iScreenY = Actor.screenOffset(iaBounds[3], true);
		}
		// resetClip below runs under the same test, so a clip that is set is always reset.
		if (Game.clipEnabled) {
			Game.setClip(Game.getClip(), true);
		}
		if (Actor.player == this || isSiegeUnit()) {
			Game.sprites[55].paintAt(GLLib.graphics, 229, 0, iScreenX, iScreenY,
					getFrame2());
		} else if (aura2 != null) {
			aura2.getAnimation().paint(GLLib.graphics, 0, iScreenX, iScreenY,
					getFrame2());
		} else if (isDefenseBuilding()) {
			// Each pushEffect is matched by popEffect with the same id after the paint.
			GLLib.pushEffect(18);
			GLLib.setEffectParam(stats[10]);
			getAnimation().paint(GLLib.graphics, 0, iScreenX, iScreenY,
					getFrame2());
			GLLib.popEffect(18, true);
		} else {
			GLLib.pushEffect(12);
			GLLib.setEffect(12, 1, 128);
			getAnimation().paint(GLLib.graphics, 0, iScreenX, iScreenY,
					getFrame2());
			GLLib.popEffect(12, true);
		}
		if (Game.clipEnabled) {
			Game.resetClip();
		}
	}

	final void updateScreenPos() {
		if (Game.gameState == 10) {
			posX = GLLib.toPixels(posX2) - GLLib.toPixels(Game.cameraX);
			// Kind 16 ignores the camera's Y offset and follows cameraY alone.
			if (kind != 16) {
				posY = GLLib.toPixels(posY2)
						- GLLib.toPixels(Game.cameraY + Game.getCameraOffsetY());
			} else {
				posY = GLLib.toPixels(posY2) - GLLib.toPixels(Game.cameraY);
			}
		} else {
			posX = GLLib.toPixels(posX2);
			posY = GLLib.toPixels(posY2);
		}
		if (this.isEngaged()) {
			// yOffset is in 8-bit fixed point, so only whole pixels are added.
			posY += yOffset >> 8;
		}
	}

	final int getLayer() {
		return level;
	}

	final boolean canAct() {
		boolean bEnabled = true;
		if (Game.isAltInputMode()) {
			bEnabled = checkJumpInput();
		} else if ((!Game.settings[3] || kind != 3 && kind != 4) && !hasFlag2(128)
				&& (!hasFlag2(32) || !Actor.intersects(bounds,
						Game.viewRect) && !containsPoint(
						(bounds[0] + bounds[0]) >> 1,
						(bounds[1] + bounds[3]) >> 1, Game.viewRect))) {
			bEnabled = false;
		}
		return bEnabled;
	}

	boolean canStandOn() {
		switch (kind) {
		case 6:
			switch (state) {
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 18:
			case 23:
			case 34:
			case 38:
			case 39:
			case 40:
			case 43:
			case 54:
			case 65:
				return true;
			}
			break;
		case 7:
			switch (state) {
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 18:
			case 34:
			case 38:
			case 43:
			case 54:
				return true;
			}
			break;
		case 25:
			switch (state) {
			case 14:
			case 18:
			case 22:
				return true;
			}
			break;
		case 28:
			switch (state) {
			case 91:
				return true;
			}
			break;
		case 110:
			switch (state) {
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 16:
				return true;
			}
			break;
		case 18:
			switch (state) {
			case 1:
				// Kind 18 can be stood on only in state 1, outside phase 3 and with no dialog
				// open.
				if (phase != 3 && Game.activeDialog == null) {
					return true;
				}
				break;
			}
			break;
		}
		return false;
	}

	final void release() {
		// Repeated calls return at once, so release can run more than once on the same actor
		// without side effects.
		if (this.hasFlag2(262144)) {
			return;
		}
		if (activeInstance == this) {
			activeInstance.clearFlags(64);
			activeInstance = null;
		}

		if (cameraZoneB == this) {
			Actor.cameraZoneB.clearFlags( 64);
			Actor.cameraZoneB = null;
		}
		// The released flag is set before the companion and linked actor are released, so a chain
		// that leads back to this actor stops at the guard above instead of recursing.
		addFlags(262144);
		releaseCompanion();
		frameData = null;
		effect = null;
		clearAttached();
		partner = null;
		attacker = null;
		owner = null;
		aura = null;
		overlay = null;
		if (Actor.player == this) {
			if (Actor.player.linkedActor != null) {
				Actor.player.linkedActor.release();
			}
			Actor.player.linkedActor = null;
		}
	}

	public void createShadows() {
		if (attached != null) {
			return;
		}
		// Runs only once per actor. The shadows copy the sequence, frame and flags as they are
		// now, and later changes are not copied.
		attached = new Sprite[5];
		for (int i = 0; i < 5; ++i) {
			attached[i] = new Sprite(getAnimation(), -1, -1);
			attached[i].setSequence(getSequence(), -1);
			attached[i].setFrame(getFrame());
			attached[i].extraFlags = extraFlags;
		}
	}

	public final boolean isBonusType() {
		return kind == 7001 && stats[12] == 5;
	}

	final void spawnExplosion() {
		moveBy(4);
		Game.playSound(17);
		setSequence(8, 1);
		aura = null;
		Actor explosion = createEffect(1, posX2, posY2, 18,
				-1, 0, level, stats[10]);
		explosion.setSequence(11, 3);
		// The actor is released only when stats[14] is non-zero; the explosion effect is created
		// either way.
		if (stats[14] != 0) {
			release();
		}
	}

	public final boolean isMovable() {
		switch (state) {
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 15:
		case 16:
		case 18:
		case 22:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 34:
		case 38:
		case 39:
		case 43:
			return true;
		}
		return false;
	}

	public final boolean isVehicle() {
		return kind == 6 || kind == 7 || kind == 28
				&& stats[12] == 1;
	}

	public final boolean isBuilding() {
		return kind == 25;
	}

	
	public final boolean isEmptyBuilding() {
		return isBuilding() && stats[12] == 0;
	}

	public final boolean isDefenseBuilding() {
		return isBuilding() && stats[12] == 2;
	}

	public final boolean isCastleBuilding() {
		return isBuilding() && stats[12] == 3;
	}

	public final boolean isMineBuilding() {
		return isBuilding() && stats[12] == 5;
	}

	public final boolean isVehicleStopped() {
		return kind == 6 && stats[14] == 0;
	}

	public final boolean isVehicleMoving() {
		return kind == 6 && stats[14] == 1;
	}

	public final boolean isHeavyUnit() {
		return kind == 7 && stats[14] == 3;
	}

	public final boolean isLightUnit() {
		return kind == 7 && stats[14] == 6;
	}

	public final boolean isVehicleCarrying() {
		return kind == 6 && stats[14] == 5;
	}

	public final void toggleFacing() {
		extraFlags ^= 1;
	}

	public final boolean isFacingRight() {
		return hasFlag3(extraFlags, 1);
	}

	public final void setFacingRight() {
		addFlags(1);
	}

	public final void setFacingLeft() {
		clearFlags(1);
	}

	public void playActionSound() {
		switch (kind) {
		case 6:
		case 7:
			switch (state) {
			case 9:
				Game.playSound(46);
				return;
			case 7:
			case 8:
			case 10:
			case 26:
				// Sound 42 plays only when the pending timers[51] takes positive health to zero or
				// below, for example health 30 and timers[51] 30. Heavy units always get 44.
				if (health - timers[51] > 0 || health <= 0 || isHeavyUnit()) {
					Game.playSound(44);
				} else {
					Game.playSound(42);
				}
				return;
			case 13:
				if (isVehicleMoving()) {
					Game.playSound(48);
				}
				return;
			case 18:
				Game.playSound(44);
				return;
			case 40:
				if (isVehicleMoving()) {
					Game.playSound(52);
				}
				return;
			case 29:
			case 65:
				Game.playSound(67);
				return;
			case 4:
				// stats[14] values 3, 5, 1 and 0 exclude each other, so sound 67 plays at most
				// once here.
				if (isHeavyUnit()) {
					Game.playSound(57);
				}
				if (isVehicleCarrying()) {
					Game.playSound(67);
				}
				// Sound 67 plays for a moving vehicle, or for a stopped one only when anim is 1.
				if (!isVehicleMoving() && (!isVehicleStopped() || anim != 1)) {
					return;
				}
				Game.playSound(67);
				return;
			case 34:
				Game.playSound(69);
				if (health - timers[51] <= 0 && health > 0 && !isHeavyUnit()) {
					Game.playSound(42);
				} else {
					Game.playSound(44);
				}
				// the shared hit sound follows as well
				if (health - timers[51] <= 0 && health > 0 && !isHeavyUnit()) {
					Game.playSound(42);
				} else {
					Game.playSound(44);
				}
				return;
			case 44:
			case 45:
				Game.playSound(66);
				return;
			case 46:
			case 47:
				if (isLightUnit()) {
					Game.playSound(50);
				}
				return;
			case 55:
				Game.playSoundEx(69, 5);
				return;
			case 5:
			case 6:
			case 16:
			case 39:
			case 43:
			case 53:
				if (health - timers[51] > 0 || health <= 0 || isHeavyUnit()) {
					Game.playSound(44);
				} else {
					Game.playSound(42);
				}
				return;
			}
			break;
		}
	}

	public final boolean checkBeamHit() {
		int[] rect = new int[4];
		initRect(rect);
		int animId = 0;
		if (state == 61) {
			animId = 287;
		} else if (state == 60) {
			animId = 286;
		} else {
			return false;
		}
		// Frame index 1 is read below, so the sequence needs more than one frame.
		if (this.getAnimation()
				.getFrameSpan(animId) > 1) {
			getAnimation().getFrameRect(animId, 1,
					rect, extraFlags & 7);
			rect[0] = (rect[0] << 8);
			rect[1] = (rect[1] << 8);
			// rect[0] and rect[1] must be shifted before these two lines, because right and bottom
			// are built from the already-shifted left and top. For example, x 4 and width 10 give
			// left 1024 and right 1024 + 2560 = 3584.
			rect[2] = (rect[0] + (rect[2] << 8));
			rect[3] = (rect[1] + (rect[3] << 8));
			Actor.offsetRect(rect, posX2, posY2);
			// Refreshes the player's bodyBox before it is tested, so the hit is checked against
			// the player's current box.
			Actor.player.updateBounds(100);
			return Actor.intersects(rect,
					Actor.player.bodyBox);
		}
		return false;
	}

	public final boolean isVisibleToPlayer() {
		if (!hasFlag2(80) || hasFlag2(262144)) {
			return false;
		}
		// Kind 94 and flag 64 skip the on-screen test.
		if (kind != 94 && !hasFlag2(64)
				&& !Actor.intersects(bounds, Game.wideViewRect)
				&& !containsPoint(
						(bounds[0] + bounds[0]) >> 1,
						(bounds[1] + bounds[3]) >> 1, Game.viewRect)) {
			return false;
		}
		return true;
	}

	public final boolean isDetectable() {
		return hasFlag2(160)
				&& !hasFlag2(262144)
				&& (hasFlag2(128)
						|| Actor.intersects(bounds, Game.viewRect) || containsPoint(
						(bounds[0] + bounds[0]) >> 1,
						(bounds[1] + bounds[3]) >> 1, Game.viewRect));
	}

	public final void detach() {
		if (this == activeInstance) {
			activeInstance = null;
		} else if (this == Actor.cameraZoneB) {
			Actor.cameraZoneB = null;
		}
		if (kind == 1) {
			clearFlags(160);
		} else if (kind == 3) {
			// The player's companion is unlinked before partner is dropped, and only when the two
			// match.
			if (partner != null && partner == Actor.player.companion) {
				Actor.player.unlinkCompanion();
				partner = null;
			}
			clearFlags(80);
		} else if (kind == 27) {
			moveBy(5);
		} else {
			clearFlags(80);
		}
	}

	final int getFrame2() {
		return getAnimation().getExtraFlags(
				getSequence(), getFrame(), extraFlags);
	}

	final void releaseCompanion() {
		if (companion != null) {
			companion.release();
			companion = null;
		}
	}

	final void linkCompanion() {
		if (companion != null && !companion.hasFlag2(32)) {
			companion.addFlags(32);
		}
		// Position is clamped even when there is no companion.
		clampPosition();
	}

	final void unlinkCompanion() {
		if (companion != null) {
			companion.clearFlags(160);
		}
	}

	final boolean isCompanionActive() {
		return companion != null && companion.hasFlag2(160);
	}

	final boolean isAheadOf(final Actor other) {
		// Vertical gaps over 8192 fixed-point units, which is 32 pixels, never count as ahead.
		if (GLLib.abs(Actor.player.posY2 - posY2) > 8192) {
			return false;
		}
		if (isFacingRight() && !other.isFacingRight()
				&& posX2 > other.posX2) {
			return true;
		}
		if (!isFacingRight() && other.isFacingRight()
				&& posX2 < other.posX2) {
			return true;
		}
		return false;
	}

	public final void initialize() {
		Actor.spawnBonus(0, posX2, posY2, stats[14],
				stats[10], stats[12] == 7);

		Actor.spawnBonus(3, posX2, posY2, stats[15],
				stats[10], stats[12] == 7);

		Actor.spawnBonus(8, posX2, posY2, stats[16],
				stats[10], stats[12] == 7);

		// A cinematic starts only when stats[12] is not 7 and stats[13] is not -1, and only if its
		// index is found.
		if (stats[12] != 7 && stats[13] != -1) {
			int index = Cinematic
					.findCinematicIndex(stats[13]);
			if (index >= 0) {
				effect = new Cinematic();
				effect.begin( index, null);
				effect.reset();
			}
		}
	}

	public final boolean isCannon() {
		return kind == 9 && stats[12] == 2 && hasFlag(3);
	}

	public final boolean isSpecialTower() {
		return kind == 9 && (stats[12] == 4 || stats[12] == 9 || stats[12] == 10);
	}

	public final boolean isInRange() {
		final int i = Actor.distance(posX2,
				posY2, Actor.player.posX2, Actor.player.posY2
						- Actor.player.yOffset);
		// Both limits are inclusive, measured to the player's position raised by yOffset.
		return i >= 120 && i <= 800;
	}

	public final boolean isInSight() {
		updateBounds(100);
		return Actor.intersects(bodyBox,
				Actor.player.bodyBox)
				|| Actor.distance(posX2, posY2, Actor.player.posX2,
						Actor.player.posY2 - Actor.player.yOffset) < scaleByPercent(120);
	}

	public final boolean canUseUnit() {
		switch (stats[14]) {
		case 0:
			if (getSequence() == 5 || getSequence() == 7
					|| getSequence() == 36 || getSequence() == 38) {
				return true;
			}
			break;
		case 1:
			if (getSequence() == 6 || getSequence() == 9) {
				return true;
			}
			break;
		case 5:
			if (getSequence() == 5) {
				return true;
			}
			break;
		}
		return false;
	}

	public final boolean isMeleeCapable() {
		// State 27 is excluded even when flag 40 is set and phase is 0.
		return state != 27
				&& (hasFlag(40) && phase == 0
						|| state == 64 || state == 5 || state == 22
						|| state == 55 || state == 62 || state == 43
						|| state >= 5 && state <= 10);
	}

	public final void beginPursuit() {
		if (stats[10] == 100) {
			// With stats[10] at 100, timers[7] depends on which side of the player this actor is;
			// otherwise it is fixed at 4.
			if (posX2 < Actor.player.posX2) {
				timers[7] = 1;
			} else {
				timers[7] = 16;
			}
		} else {
			timers[7] = 4;
		}
		addFlag(524288);
		moveBy(24);
		if (stats[10] != 100) {
			setSequence(-1, 1);
		}
		faceTarget(Actor.player);
		getFrameCount();
		// waypoint must not be null here. A width of -1 makes a fresh waypoint at the player's
		// position; any other width is looked up as an entry id.
		if (waypoint.width == -1) {
			waypoint = new ObjectDef(Actor.player.posX2,
					Actor.player.posY2);
			waypoint.flags = Actor.player.stats[10];
		} else {
			waypoint = ObjectDef
					.findEntry(waypoint.width);
		}
		// The target is read after waypoint has been replaced, so it comes from the new waypoint.
		timers[2] = waypoint.posX;
		timers[3] = waypoint.posY;
		level = Actor.player.level;
	}

	final boolean isGuardable() {
		// With no player, the carrying check is skipped, but the heavy, moving and group tests
		// still apply.
		if ((Actor.player == null || !isVehicleCarrying()) && !isHeavyUnit() && !isVehicleMoving()
				&& !isGroupUnit()) {
			switch (state) {
			case 5:
			case 6:
			case 8:
			case 9:
			case 47:
			case 48:
			case 0:
			case 1:
			case 2:
			case 3:
			case 7:
			case 21:
			case 26:
			case 32:
			case 35:
				return true;
			}
		}
		return false;
	}

	public final boolean isBoosted() {
		return timers[13] > 0;
	}

	public final void enterDefaultSpawn() {
		enterSpawn(0);
	}

	final boolean isBehindTarget(final Actor target) {
		if (target != null) {
			if (isFacingRight()) {
				// Equal positions count as true here and also in isInFrontOf.
				if (posX2 >= target.posX2) {
					return true;
				}
			} else if (posX2 <= target.posX2) {
				return true;
			}
		}
		return false;
	}

	public final boolean isGroupUnit() {
		return kind == 28;
	}

	public final boolean isRallyPoint() 
	{
		return kind == 28 && stats[12] == 0;
	}

	public final boolean isFormation() {
		return kind == 28
				&& stats[12] == 1;
	}

	public final boolean isSentinel() {
		return kind == 28 && stats[12] == 2;
	}

	public final boolean isSiegeWeapon() {
		boolean bEnabled = true;
		switch (state) {
		// States 79 to 84 inclusive.
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
			break;
		default:
			bEnabled=false;
		}
		return bEnabled;
	}

	public final boolean isResourceNode() {
		return kind == 10 && stats[12] == 6;
	}

	public final boolean isWorkerBuilding() {
		return kind == 10 && stats[12] == 8 && this.hasFlag(1);
	}

	public final boolean isDepot() {
		return kind == 10 && stats[12] == 2 && this.hasFlag(1);
	}

	public final boolean isCarrierWithCargo() {
		return kind == 10 && stats[12] == 10 && this.hasFlag(1) && aura != null;
	}

	public final boolean isSwarm() {
		return kind == 15 && this.hasFlag(1);
	}

	final boolean isInFrontOf(final Actor target) {
		if (target != null) {
			if (isFacingRight()) {
				if (posX2 <= target.posX2) {
					return true;
				}
			} else if (posX2 >= target.posX2) {
				return true;
			}
		}
		return false;
	}

	public final void faceTarget(final Actor target) {
		// An equal x clears bit 1, the same bit that toggleFacing flips.
		if (posX2 <= target.posX2) {
			clearFlags(1);
		} else {
			addFlags( 1);
		}
	}

	public final void setOrder(final int velX, final int velY, final int accel) {
		this.velX = velX;
		this.velY = velY;
		this.accel = accel;
	}

	public final void setPositionAndHeight(final int posX2,
			final int posY2, final int yOffset) {
		this.posX2 = posX2;
		this.posY2 = posY2;
		this.yOffset = yOffset;
	}

	public final void setPartner(final Actor partner) {
		this.partner = partner;
	}

	final boolean hasLineOfSight(final int n, final int n2, final int n3) {
		return ensureShield(n, n2, n3, -1, false);
	}

}
