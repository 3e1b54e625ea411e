package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {

    public static int enemyCount;
    static int unitCount;
    static int activeCount;
    static Player player;
    static Actor[] units;
    static Actor[] activeTargetActors;
    public static int[] spawnOffset;
    private static short[][] idleTable;
    private static short[][] tileTable;
    private static short[][] attackFrames;
    private static int currentLevel;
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
    private int anim;
    int posX2;
    int posY2;
    int yOffset;
    int velX;
    int velY;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] bodyBox = new int[4];
    // angles of the slots around the player
    private int[] angleTable = {0, 14, 28, 42, 64, 85, 99, 113, 128, 142, 156, 170, 192, 206, 227, 241};

    private void updateAi2() {
        if (shouldAttack() || Actor.hasFlag3(this.flags, 131072)) {
            // The special branch runs when the vehicle is stopped, anim is 1 and health is under
            // half of stats[13], or when flag 131072 is set. With stats[13] = 200 the threshold is
            // 100.
            if ((!isVehicleStopped() || this.anim != 1 || this.health >= (this.stats[13] >> 1)) && !Actor.hasFlag3(this.flags, 131072)) {
                if (isVehicleMoving() && this.anim == 1) {
                    this.anim = 0;
                    moveBy(59);
                } else {
                    moveBy(2);
                }
            } else {
                moveBy(42);
                int frameCount = getFrameCount();
                // stop at the first slot that accepts the placement
                for (int slot = 0; slot < frameCount && !tryPlace(0, slot); slot++) {
                }
                // Positions are held at 8-bit scale, and the short array takes whole units, so
                // posX2 25600 is passed as 100.
                Actor fx = Actor.fromData(10, new short[]{10, 6007, (short) (this.posX2 >> 8), (short) (this.posY2 >> 8), 23, 1, 55, 0, 48, (short) this.level, 100, -1, 2, 100, 0, 0, 0, 0});
                fx.initState();
                fx.setPositionAndHeight(this.posX2 + Actor.spawnOffset[0], this.posY2, Actor.spawnOffset[1]);
                // Addition binds before >>, so the aim x is the midpoint of bodyBox[0] and
                // bodyBox[2].
                fx.moveTowards(Actor.player.bodyBox[0] + Actor.player.bodyBox[2] >> 1, Actor.player.bodyBox[3], 11520);
                fx.level = Actor.player.level - 1;
                fx.faceTarget(Actor.player);
                fx.clearFlags(48);
                this.partner = fx;
                Actor.player.notifyAttack(2, this);
            }
        } else {
            int targetX = this.timers[2];
            int targetY = this.timers[3];
            switch (this.phase) {
                default:
                    break;
                case 3: {
                    setSequence(Actor.tileTable[this.anim][this.stats[14]], -1);
                    int tAngle = this.angleTable[this.timers[5]];
                    int mx = this.timers[46];
                    int my = this.timers[47];
                    if (this.timers[6] < tAngle) {
                        this.timers[6] = this.timers[6] + 1;
                    } else {
                        this.timers[6] = this.timers[6] - 1;
                    }
                    // timers[6] moves one step toward the slot angle on each call. The offset to
                    // the orbit point around the player uses radii timers[46] and timers[47],
                    // shifted back down by 8 bits.
                    this.velX = (mx * GLLib.aB(this.timers[6]) >> 8) + Actor.player.posX2 - this.posX2;
                    this.velY = Actor.player.posY2 - (my * GLLib.aA(this.timers[6]) >> 8) - this.posY2;
                    // If the next orbit point is outside the play area or blocked, the unit heads
                    // for the stored target in phase 2 instead.
                    if (!containsPoint(this.posX2 + this.velX, this.posY2 + this.velY, Game.playArea) || hasCollisionAt(this.posX2 + this.velX, this.posY2 + this.velY, 0)) {
                        Actor.collisionResult(this);
                        this.timers[42] = 1;
                        this.phase = 2;
                        stopMovement();
                    }
                    // 2560 is 10 whole units at the 8-bit scale. Larger steps are taken as a
                    // direct move through phase 2.
                    if (GLLib.aG(this.velX) <= 2560 && GLLib.aG(this.velY) <= 2560) {
                        if (GLLib.aG(this.velX) <= 20480 && GLLib.aG(this.velY) <= 20480 && this.timers[6] != tAngle && containsPoint(this.posX2, this.posY2, Game.playArea) && !hasCollisionAt(this.posX2, this.posY2, 0)) {
                            break;
                        }
                        stopMovement();
                        this.timers[2] = 0;
                        this.timers[3] = 0;
                        this.phase = 1;
                        this.timers[13] = GLLib.u(64, 128);
                        break;
                    }
                    this.timers[2] = this.posX2 + this.velX;
                    this.timers[3] = this.posY2 + this.velY;
                    this.timers[42] = 1;
                    this.phase = 2;
                    stopMovement();
                    return;
                }
                case 2: {
                    if (isVehicleMoving() && (isFacingRight() ? targetX < this.posX2 : targetX > this.posX2)) {
                        setSequence(Actor.attackFrames[this.anim][this.stats[14]], -1);
                    } else {
                        setSequence(Actor.tileTable[this.anim][this.stats[14]], -1);
                    }
                    int distanceToTarget = Actor.distance(this.posX2, this.posY2, targetX, targetY);
                    // timers[42] == 2 marks a unit crossing to the far side of the player. If
                    // another active non-formation vehicle is also crossing, this one drops back
                    // to phase 1. Phase 3 starts only after the whole list has been counted with
                    // no such match.
                    if (this.timers[42] == 2) {
                        int count = 0;
                        for (int n = 0; n < Actor.activeCount; n++) {
                            if (Actor.activeTargetActors[n].isVehicle() && Actor.activeTargetActors[n] != this && !Actor.activeTargetActors[n].isFormation() && Actor.activeTargetActors[n].timers[42] == 2) {
                                this.phase = 1;
                                this.timers[2] = 0;
                                this.timers[3] = 0;
                                this.timers[42] = 0;
                                this.timers[13] = GLLib.u(64, 128);
                                return;
                            }
                            count++;
                            if (count == Actor.activeCount) {
                                this.timers[42] = 0;
                                this.phase = 3;
                            }
                        }
                        return;
                    }
                    // A unit counts as arrived once it is within one step. A speed of 1024 gives a
                    // 4-unit threshold.
                    if (distanceToTarget > scaleByPercent(adjustSpeed(1024)) >> 8) {
                        if (isVehicleMoving()) {
                            createShadows();
                        }
                        moveTowards(targetX, targetY, scaleByPercent(adjustSpeed(1024)));
                        int collRet = Actor.collisionResult(this);
                        if (collRet != 0) {
                            // A result of -1 also rebuilds the route before the unit falls back to
                            // phase 1.
                            if (collRet == -1) {
                                initRoute();
                            }
                            this.phase = 1;
                            this.timers[2] = 0;
                            this.timers[3] = 0;
                            this.timers[42] = 0;
                            this.timers[13] = GLLib.u(64, 128);
                        }
                        break;
                    }
                    // A unit that arrives from the orbit inside the play area goes back to phase 0
                    // to choose a new slot.
                    if (this.timers[42] == 1 && containsPoint(this.posX2, this.posY2, Game.playArea)) {
                        this.timers[42] = 0;
                        this.phase = 0;
                        return;
                    }
                    this.phase = 1;
                    this.timers[2] = 0;
                    this.timers[3] = 0;
                    this.timers[42] = 0;
                    this.timers[13] = GLLib.u(64, 128);
                    break;
                }
                case 1: {
                    if (Player.isTimerActive(4)) return;
                    // timers[48] holds this unit's direction to the player. Other units compare
                    // against it, within ±20, when they pick a slot in phase 0.
                    this.timers[48] = GLLib.v(this.posX2 - Actor.player.posX2, Actor.player.posY2 - this.posY2);
                    setSequence(Actor.idleTable[0][this.stats[14]], -1);
                    if (this.timers[13] < 0 || Actor.hasFlag3(this.flags, 16384) || Actor.distance(this.posX2, this.posY2, Actor.player.posX2, Actor.player.posY2) < this.stats[12] - 70) {
                        if (targetX != 0 && targetY != 0 && Actor.hasFlag3(this.flags, 16384)
                                || targetX != 0 && targetY != 0 && Actor.distance(this.posX2, this.posY2, Actor.player.posX2, Actor.player.posY2) < this.stats[12] - 70
                                || this.timers[13] < GLLib.u(-100, -30)) {
                            if (Actor.hasFlag3(this.flags, 16384)) {
                                // -16385 is ~16384, so only that flag is cleared.
                                this.flags = this.flags & -16385;
                            }
                            this.phase = 2;
                            this.timers[13] = 0;
                        } else if (targetX == 0 && targetY == 0) {
                            this.phase = 0;
                        }
                    }
                    // take the 4096 role when no other active unit holds it
                    int count = 0;
                    // The loop runs to the end only while no other active vehicle holds flag 4096,
                    // because every pass adds one to count, this unit's own included. So count
                    // reaches activeCount only when nobody else has the flag. With activeCount 0
                    // the flag is never added.
                    for (int n = 0; n < Actor.activeCount && (!Actor.activeTargetActors[n].isVehicle() || Actor.activeTargetActors[n] == this || !Actor.hasFlag3(Actor.activeTargetActors[n].flags, 4096)); n++) {
                        count++;
                        if (count == Actor.activeCount) {
                            addFlag(4096);
                        }
                    }
                    if (!isVehicleCarrying() && GLLib.u(0, 100) <= 60 && isDisabled() && this.timers[49] < 0 && !Actor.hasFlag3(this.flags, 16384)) {
                        moveBy(21);
                    }
                    this.timers[13] = this.timers[13] - 1;
                    break;
                }
                case 0: {
                    if (Actor.player.isBusy()) {
                        this.phase = 1;
                    }
                    setSequence(Actor.idleTable[0][this.stats[14]], -1);
                    // Both radii come from stats[12], and the vertical one is half as large. If
                    // scaleByPercent returned its input, stats[12] = 100 would give 25600 and
                    // 12800.
                    int radiusX = scaleByPercent(this.stats[12]) << 8;
                    int radiusY = scaleByPercent(this.stats[12] << 8) >> 1;
                    int step = GLLib.u(1, 100) % 2 != 0 ? 1 : -1;
                    int freeSlots = 2;
                    // mark the slots around the player that can be reached
                    for (int slot = 0; slot < this.angleTable.length; slot++) {
                        int slotX = Actor.player.posX2 + (GLLib.aB(this.angleTable[slot]) * radiusX >> 8);
                        int slotY = Actor.player.posY2 - (GLLib.aA(this.angleTable[slot]) * radiusY >> 8);
                        if (!hasCollisionAt(slotX, slotY, 0) && containsPoint(slotX, slotY, Game.playArea) && Actor.isReachable(slotX, slotY)) {
                            freeSlots++;
                            this.timers[45] |= 1 << slot;
                        } else {
                            this.timers[45] &= ~(1 << slot);
                        }
                    }
                    int tries = 0;
                    boolean retry = true;
                    int curRadiusY = radiusY;
                    int curRadiusX = radiusX;
                    // The search gives up after 101 tries and waits in phase 1, so a player with
                    // no reachable slot cannot stall this loop.
                    while (retry) {
                        boolean nearFlanker = false;
                        boolean nearOther = false;
                        if (tries > 100) {
                            this.timers[13] = GLLib.u(32, 64);
                            this.phase = 1;
                            return;
                        }
                        tries++;
                        // timers[5] walks the slot ring in the direction of step and wraps within
                        // 0..15. For example 0 - 1 becomes 15, and 15 + 1 becomes 0.
                        this.timers[5] = this.timers[5] + step;
                        if (this.timers[5] < 0) {
                            this.timers[5] += this.angleTable.length;
                        } else if (this.timers[5] >= this.angleTable.length) {
                            this.timers[5] -= this.angleTable.length;
                        }
                        if (Actor.hasFlag3(this.timers[45], 1 << this.timers[5])) {
                            retry = false;
                            for (int n = 0; n < Actor.activeCount; n++) {
                                if (Actor.activeTargetActors[n].isVehicle() && !Actor.activeTargetActors[n].isInactive() && Actor.activeTargetActors[n] != this
                                        && (this.angleTable[this.timers[5]] <= Actor.activeTargetActors[n].timers[48] + 20 && this.angleTable[this.timers[5]] >= Actor.activeTargetActors[n].timers[48] - 20
                                        || this.angleTable[this.timers[5]] <= Actor.activeTargetActors[n].timers[5] + 20 && this.angleTable[this.timers[5]] >= Actor.activeTargetActors[n].timers[5] - 20)) {
                                    if (freeSlots << 1 <= Actor.enemyCount) {
                                        retry = true;
                                        break;
                                    }
                                    if (targetX != 0 && Actor.distance(targetX, targetY, Actor.activeTargetActors[n].posX2, Actor.activeTargetActors[n].posY2) < 100
                                            || Actor.distance(targetX, targetY, Actor.activeTargetActors[n].timers[2], Actor.activeTargetActors[n].timers[3]) < 100) {
                                        retry = true;
                                    }
                                    if (Actor.hasFlag3(Actor.activeTargetActors[n].flags, 65536)) {
                                        nearFlanker = true;
                                    } else {
                                        nearOther = true;
                                    }
                                }
                            }
                            // Only a non-flanker nearby pushes the slot outward. curRadiusX and
                            // curRadiusY are not reset between retries, so they can keep growing
                            // across tries.
                            if (!nearFlanker && nearOther) {
                                curRadiusX = radiusX + GLLib.u(curRadiusX >> 1, curRadiusX);
                                curRadiusY = GLLib.u(curRadiusY >> 1, curRadiusY) + radiusY;
                            }
                            targetX = (GLLib.aB(this.angleTable[this.timers[5]]) * curRadiusX >> 8) + Actor.player.posX2;
                            targetY = Actor.player.posY2 - (GLLib.aA(this.angleTable[this.timers[5]]) * curRadiusY >> 8);
                            if (nearOther && nearFlanker || hasCollisionAt(targetX, targetY, 0) || !containsPoint(targetX, targetY, Game.playArea)) {
                                retry = true;
                            }
                        }
                    }
                    if (radiusX < curRadiusX) {
                        this.flags = this.flags | 65536;
                    } else {
                        this.flags = this.flags & -65537;
                    }
                    this.timers[2] = targetX;
                    this.timers[3] = targetY;
                    this.timers[0] = Actor.player.posX2;
                    this.timers[1] = Actor.player.baseY;
                    // The starting orbit angle is measured from the current position. Phase 3
                    // steps it toward the chosen slot angle.
                    this.timers[6] = GLLib.v(this.posX2 - Actor.player.posX2, this.posY2 - Actor.player.baseY);
                    this.timers[46] = curRadiusX;
                    this.timers[47] = curRadiusY;
                    // Moving to the opposite side of the player sets timers[42] to 2, which phase
                    // 2 uses so that only one unit crosses at a time.
                    if ((this.posX2 < Actor.player.posX2 && targetX > Actor.player.posX2 || this.posX2 > Actor.player.posX2 && targetX < Actor.player.posX2) && !hasCollisionAt(this.posX2, this.posY2, 0)) {
                        this.timers[42] = 2;
                    }
                    this.phase = 1;
                    break;
                }
            }
            this.timers[20] = this.timers[20] - 1;
        }

    }

    private void updateState2() {
        int delta = 0;
        switch (this.phase) {
            case 0:
                if (loadPoints(0)) {
                    this.level = Actor.player.level + 1;
                }
                if (isEnded()) {
                    this.timers[13] = 0;
                    this.phase = 1;
                    int wall = Actor.terrainY(this);
                    int heightDiff = Actor.terrainX(this);
                    int x = this.posX2;
                    if (isFacingRight()) {
                        delta = -wall;
                    } else {
                        delta = wall;
                    }
                    setPosition2(x + delta, this.posY2 + heightDiff);
                    // After the terrain snap, the unit is pushed 5 units (1280) away from the
                    // player and 15 units (3840) up.
                    setPosition2(this.posX2 + (this.posX2 > Actor.player.posX2 ? 1280 : -1280), this.posY2 - 3840);
                    setSequence(getSequence() + 1, 1);
                    this.level = Actor.player.level + 1;
                }
                break;
            case 1:
                this.level = 200;
                if (this.timers[13] > 3) {
                    this.phase = 2;
                    this.timers[13] = 16;
                    setSequence(getSequence() + 1, 1);
                    int previousHealth = this.health;
                    applyShieldDecay();
                    if (this.health <= 0) {
                        // The sound plays only when this update is the one that took health to
                        // zero.
                        if (previousHealth > 0) {
                            Game.playSound(42);
                        }
                        if (this.timers[21] > 0) {
                            spawnBonus(0, this.posX2, this.posY2, this.timers[21], Actor.player.stats[10], true);
                            this.timers[21] = 0;
                        }
                        if (this.timers[22] > 0) {
                            spawnBonus(1, this.posX2, this.posY2, this.timers[22], Actor.player.stats[10], true);
                            this.timers[22] = 0;
                        }
                        if (isVehicleStopped()) {
                            Player.startTimer(4, 200);
                        } else if (isLightUnit()) {
                            Player.startTimer(4, 200);
                        }
                    }
                    this.partner = null;
                    break;
                }
                setVelocity(this.posX2 > Actor.player.posX2 ? 1280 : -1280, -2560);
                // stats[10] rises by timers[13] * 8 each tick, by 0, 8 and 16, and is then set to
                // 150 when timers[13] reaches 3. The next tick exceeds 3 and enters phase 2.
                this.stats[10] += this.timers[13] << 3;
                if (this.timers[13] == 3) {
                    this.stats[10] = 150;
                }
                this.timers[13] = this.timers[13] + 1;
                break;
            case 2:
                updateBounds(0);
                if (this.partner == null) {
                    int offset = getAnimation().getFrameOffsetY(getSequence(), getFrame());
                    Game.playSound(76);
                    Actor fx = Actor.createEffect(0, 0, 0, 24, -1, 2, this.level + 1, this.stats[10]);
                    updateBounds(0);
                    fx.setAnimation(2, 1, true);
                    fx.setPosition2(this.hitBox[0] + this.hitBox[2] >> 1, (this.hitBox[1] + this.hitBox[3] >> 1) + offset);
                    Game.startEffect(4, 0, 5);
                    this.partner = this;
                }
                if (this.timers[13] > 0) {
                    this.timers[13] = this.timers[13] - 1;
                    if (this.timers[13] == 0) {
                        setSequence(getSequence() + 1, -1);
                        this.timers[15] = 0;
                    }
                } else if (Actor.intersects(this.bounds, Game.playArea)) {
                    if (this.timers[15] == 0) {
                        Game.playSound(71);
                    }
                    // The drop grows every 4 ticks: 0 for ticks 0 to 3, then 2048 (8 units), then
                    // 4096.
                    this.posY2 = (this.timers[15] >> 2) * 2048 + this.posY2;
                    this.timers[15] = this.timers[15] + 1;
                } else {
                    // Once off the play area, level, stats[10] and yOffset are restored before the
                    // unit is released or placed again.
                    this.level = this.stats[9];
                    this.stats[10] = 100;
                    this.yOffset = 0;
                    if (this.health <= 0) {
                        release();
                    } else if (isLightUnit()) {
                        setupDrawParams(GLLib.u(0, 100) > 50 ? 16 : 1);
                    } else if (!Game.quickRecovery) {
                        placeAt(64, false);
                    } else {
                        placeAt(1, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateTargets() {
        int[] timers = this.timers;
        int ret = Actor.distance(this.posX2, this.posY2, Actor.player.posX2, Actor.player.baseY);
        int statGap = GLLib.aG(Actor.player.stats[10] - this.stats[10]);
        if (statGap > 10) {
            // A stat gap above 10 inflates the distance. A gap of 20 gives ret * 140 / 100, and
            // kind 6 becomes unreachable at MAX_VALUE.
            ret = this.kind == 6 ? Integer.MAX_VALUE : ret * ((statGap << 1) + 100) / 100;
        }
        timers[10] = ret;
        this.timers[29] = -1;
        // currentLevel is static and shared, so it is reset here and recounted on every call.
        currentLevel = 0;
        this.flags = this.flags & -257;
        int i = 0;
        while (i < Actor.unitCount) {
            Actor another = Actor.units[i];
            if ((another.kind == 6 || another.kind == 7) && (another.state == 4 || another.state == 3 || another.state == 2 || another.state == 19 || another.state == 48 || another.state == 47 || another.state == 46 || another.state == 59 || another.state == 40)) {
                ++Actor.currentLevel;
                if (this.timers[20] < 0) {
                    setAnim(-1);
                }
            }
            if (!isVehicleCarrying() && this.kind != 7 && another.kind == 10) {
                // currentLevel is counted inside this same loop, so at index i it covers only
                // units 0..i. A unit later in the array does not yet block the claim.
                if (!isVehicleMoving() && another.stats[12] == 2 && another.state <= 1 && this.anim != 1 && another.partner == null && Actor.currentLevel <= 0) {
                    if (Actor.distance(Actor.player.posX2, Actor.player.posY2, this.posX2, this.posY2) > this.stats[12] && Actor.distance(another.posX2, another.posY2, this.posX2, this.posY2) < this.stats[12] >> 1 && hasFlag(1) && !another.hasCollisionAt(another.posX2, another.posY2, 0)) {
                        stopMovement();
                        moveBy(19);
                        if (another.getSequence() == 18) {
                            this.phase = 5;
                            setSequence(73, 1);
                        } else {
                            this.phase = 0;
                        }
                        this.timers[13] = 30;
                        this.partner = another;
                    }
                }
            }
            ++i;
        }
        if (this.timers[35] > 0) {
            this.timers[35] = this.timers[35] - 1;
            if (this.timers[35] == 0) {
                // aura is cleared only on the tick where timers[35] counts down to zero.
                this.aura = null;
            }
        }
        if ((this.flags & 4) == 0) {
            short playerStat = Actor.player.stats[10];
            if (playerStat > 100) {
                // Flag 4 is set when stats[10] exceeds the player's value above 100. For example,
                // player 120 and this 130 gives 108. The flag is cleared only when the player's
                // value is 100 or less.
                if (this.stats[10] * 100 / playerStat > 100) {
                    this.flags = this.flags | 4;
                }
            } else {
                this.flags = this.flags & -5;
            }
        }
    }
}
