package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * Enemy and script actor driven by per-tick handlers keyed on state and phase. Positions are fixed
 * point with 8 fractional bits, as the << 8 shifts on pixel offsets show, so 20480 is 80 pixels
 * and 2048 is 8.
 */
class Actor extends SpriteSoundManager implements LayoutConstants {
    short[] stats;
    int[] timers;
    int kind;
    private int stateFlags;
    int health;
    int flags;
    int state;
    int followState;
    int phase;
    Actor owner2;
    Actor partner;
    int group;
    int level;
    int posX2;
    int posY2;
    int yOffset;
    int accel;
    public Waypoint waypoint = null;
    // Angles (0-255 per turn) tried around the player when searching for a free spot
    private int[] angleTable = {0, 14, 28, 42, 64, 85, 99, 113, 128, 142, 156, 170, 192, 206, 227, 241};
    int[] bounds = new int[4];
    static Player player;
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    int[] aimBox = new int[4];
    private static int[] pointBuffer;
    static boolean attackMode;
    private static int cacheSize;
    private int attempts = 0;
    /**
     * Static, so one cooldown is shared by every actor; while it is above zero no actor passes
     * shouldAttack.
     */
    private static int attackCooldown;
    /**
     * Shared count; together with the player's timers[19], it stops a second attacker from the
     * same group.
     */
    public static int attackerCount;
    public static Actor areaActor;

    private boolean isDisabled() {
        return hasFlag3(this.flags, 4096);
    }

    private boolean shouldAttack() {
        // Heavy units within stats[12] of the player never attack. Light units never attack while
        // the player is unavailable.
        if ((isHeavyUnit() && distance(this.posX2, this.posY2, player.posX2, player.posY2) <= this.stats[12]) || (isLightUnit() && player.isUnavailable())) {
            return false;
        }
        // In mode 4, a strikeable target with the cooldown expired returns true before the group,
        // blocking and timer checks below.
        if (Player.isModeActive(4) && player.canStrike(this) && attackCooldown <= 0) {
            return true;
        }
        if (Player.isModeActive(4) && player.isAheadOf(this)) {
            return false;
        }

        int distToPlayer = distance(this.posX2, this.posY2, player.posX2, player.posY2);
        // Kind 6 holds back when closer than stats[12] minus 40 and hasCollisionAt(..., 10240)
        // reports nothing at its own position.
        boolean closeHardBomb = this.kind == 6 && distToPlayer < this.stats[12] - 40 && !hasCollisionAt(this.posX2, this.posY2, 10240);
        // True only when none of the blocking conditions hold.
        return (closeHardBomb || this.timers[20] > 0 || (player.timers[19] == this.group && attackerCount > 1) || (isAheadOf(player) && player.isBlocking()) || player.isUnavailable() || player.isInState(4) || attackCooldown > 0) ? false : true;
    }

    private void updateAi3() {
        // These timers stop at -1 rather than 0, so a check for <= 0 stays true once they run out.
        if (this.timers[41] >= 0) {
            this.timers[41]--;
        }
        if (this.timers[43] >= 0) {
            this.timers[43]--;
        }
        if (this.timers[49] >= 0) {
            this.timers[49]--;
        }
        switch (state){
            case 1:
                if (!engageTarget()) {
                    updateAi2();
                    return;
                }
                return;
            case 2:
                if (!engageTarget() && !player.isInState(4)) {
                    // Aim for the side of the player the actor is already on, 80 pixels out. If
                    // that spot collides, try the far side, and give up to enterSpawn if both do.
                    int targetX = player.posX2 < this.posX2 ? player.posX2 + 20480 : player.posX2 - 20480;
                    int targetY = player.posY2;
                    if (hasCollisionAt(targetX, targetY, 0)) {
                        targetX = player.posX2 > this.posX2 ? player.posX2 + 20480 : player.posX2 - 20480;
                        targetY = player.posY2;
                        if (hasCollisionAt(targetX, targetY, 0)) {
                            enterSpawn(-1);
                            return;
                        }
                    }
                    int scaledSpeed = scaleByPercent(2048);
                    int offsetX = scaleByPercent(5120);
                    // Arrived when the aim boxes touch or the remaining distance is under one
                    // step, scaledSpeed >> 8.
                    if (!intersects(this.aimBox, player.aimBox) && distance(this.posX2, this.posY2, (isFacingRight() ? offsetX : -offsetX) + targetX, targetY) >= scaledSpeed >> 8) {
                        this.timers[2] = targetX + (isFacingRight() ? offsetX : -offsetX);
                        this.timers[3] = targetY;
                        stepTo(this.timers[2], this.timers[3], scaledSpeed);
                        if (collisionResult(this) == -1) {
                            stopMovement();
                            moveBy(20);
                        }
                    } else {
                        moveBy(3);
                    }
                }
                return;
            case 38:
                updateHeading();
                updateMovement();
                if (!engageTarget()) {
                    if (this.timers[41] <= 0) {
                        enterSpawn(-1);
                    }
                    if (!player.isInState(33) && !player.isBlocking() && (player.actionId == 16 || player.actionId == 15 || player.actionId == 14 || player.actionId == 13)) {
                        moveBy(65);
                        return;
                    }
                    return;
                }
                return;
            case 39:
                applyShieldDecay();
                updateHeading();
                updateMovement();
                if (engageTarget() || enterDeath()) {
                    return;
                }
                if (this.phase == 0) {
                    if (isEnded()) {
                        this.phase = 1;
                        setSequence(58, 1);
                        return;
                    }
                    return;
                } else if (this.phase == 1) {
                    if (isEnded()) {
                        this.phase = 2;
                        setSequence(62, 1);
                        return;
                    }
                    return;
                } else {
                    if (isEnded()) {
                        enterSpawn(-1);
                        return;
                    }
                    return;
                }
            case 64:
                updateHeading();
                updateMovement();
                if (!engageTarget() && !player.isInState(33) && !player.isInState(13) && !player.isInState(17) && !player.isInState(16)) {
                    moveBy(65);
                    return;
                }
                return;
            case 65:
                updateHeading();
                if (!engageTarget()) {
                    updateMovement();
                    updateBounds(1);
                    if (canTarget(player) && intersects(this.attackBox, player.hitBox)) {
                        player.takeDamage(this.stats[20] * 3, this);
                    }
                    if (isEnded()) {
                        moveBy(21);
                    }
                    return;
                }
                return;
        }
    }

    private void updateState4() {
        // Counts down and is clamped at 0; state 58 waits for it to reach 0 before moving on.
        this.stateFlags--;
        if (this.stateFlags < 0) {
            this.stateFlags = 0;
        }
        if (this.timers[49] >= 0) {
            this.timers[49]--;
        }
        // The 1048576 draw flag lasts while timers[50] runs down. It is set with 160 ticks on the
        // way to state 62, which ends once the flag is cleared.
        if (this.timers[50] > 0) {
            this.timers[50]--;
        } else if (hasFlag3(this.flags, 1048576)) {
            clearDrawFlags(1048576);
        }
        int rand3;
        switch (state){
            case 1:
                if (!engageTarget()) {
                    updateAi2();
                }
                return;
            case 2:
                if (player.isInState(4)) {
                    return;
                }
                // Stand-off is 20480 while the vehicle moves and doubles to 40960 otherwise, on
                // the actor's own side of the player.
                int targetX = player.posX2 < this.posX2 ? player.posX2 + (20480 << (isVehicleMoving() ? (short) 0 : (short) 1)) : player.posX2 - (20480 << (isVehicleMoving() ? (short) 0 : (short) 1));
                // A baseY of 0 means the player has no separate ground line, so posY2 is used.
                int targetY = player.baseY == 0 ? player.posY2 : player.baseY;
                // Random vertical jitter in whole pixels, shifted into fixed point.
                targetY += GLLib.u(-20, 20) << 8;
                int scaledSpeed = scaleByPercent(2048);
                int offsetX = scaleByPercent(5120);
                updateBounds(99);
                if (!intersects(this.aimBox, player.aimBox) && distance(this.posX2, this.posY2, (isFacingRight() ? offsetX : -offsetX) + targetX, targetY) >= scaledSpeed >> 8) {
                    createShadows();
                    stepTo(targetX + (isFacingRight() ? offsetX : -offsetX), targetY, scaledSpeed);
                    return;
                } else {
                    // timers[28] = 0 selects sequence 22 rather than 23 when the wind-up ends.
                    this.timers[28] = 0;
                    moveBy(40);
                    this.timers[2] = player.posX2;
                    this.timers[3] = player.posY2;
                    return;
                }
            case 40:
                break;
            case 57:
                if (this.phase != 0) {
                    if (this.phase == 1) {
                        if (isEnded()) {
                            setSequence(21, 1);
                            this.posX2 = this.timers[2];
                            this.posY2 = this.timers[3];
                            // Phase 1 ends by jumping to the stored target point with an effect at
                            // the new spot.
                            Actor fx = createEffect(1, 0, 0, 54, 0, 21, player.level + 1, 100);
                            fx.setPosition2(this.posX2, this.posY2);
                            fx.setSequenceWithReset(21, 1, true);
                            setSequenceWithReset(28, 1, true);
                            this.phase = 2;
                            return;
                        }
                        return;
                    } else if (this.phase == 2 && isEnded()) {
                        updateInteraction2();
                        // After the strike, attempts up to 2 approach again. Attempt 3 starts the
                        // flagged state 62 and resets the count. Anything higher respawns.
                        if (this.attempts <= 2) {
                            this.timers[28] = 0;
                            moveBy(40);
                            this.timers[2] = player.posX2;
                            this.timers[3] = player.posY2;
                            return;
                        } else if (this.attempts <= 3) {
                            addFlag(1048576);
                            this.timers[50] = 160;
                            moveBy(62);
                            this.attempts = 0;
                            return;
                        } else {
                            enterSpawn(-1);
                            return;
                        }
                    } else {
                        return;
                    }
                }
                int[] box;
                if (player.owner2.kind == 92) {
                    for (int i = 0; i < 8; i++) {
                        pointBuffer[i] = GLLib.aw(areaActor.stats[i + 6]);
                    }
                    box = sortBox(pointBuffer);
                } else if (player.owner2.kind == 91) {
                    box = copyBox(player.owner2.bounds);
                } else {
                    box = getViewRect();
                }
                clip(box, getViewRect());
                boolean foundSpawn = false;
                int shakeAttempts = 0;
                // Pick a random free spot on an ellipse around the player, at most 100 tries
                do {
                    shakeAttempts++;
                    GLLib.aY();
                    int radius;
                    int centerX;
                    int centerY;
                    // After 100 tries the loop gives up with foundSpawn false; phase stays 0, so
                    // the search runs again next tick.
                    if (shakeAttempts >= 100) {
                        break;
                    }
                    // Bit i2 of timers[45] marks angleTable[i2] as usable on this try.
                    this.timers[45] = 0;
                    int savedAttempts = this.attempts;
                    radius = scaleByPercent(64000);
                    // Vertical radius is half the horizontal one, so candidates lie on a flattened
                    // ellipse.
                    int rand2 = radius >> 1;
                    for (int i2 = 0; i2 < this.angleTable.length; i2++) {
                        // timers[7] of 16 allows only angles strictly between 64 and 192. A value
                        // of 1 allows only angles outside 64..192. Any other value clears every
                        // bit.
                        if (this.timers[7] == 16 && this.angleTable[i2] > 64 && this.angleTable[i2] < 192) {
                            centerX = player.posX2 + ((GLLib.aB(this.angleTable[i2]) * radius) >> 8);
                            centerY = player.posY2 + ((GLLib.aA(this.angleTable[i2]) * rand2) >> 8);
                        } else if (this.timers[7] != 1 || (this.angleTable[i2] >= 64 && this.angleTable[i2] <= 192)) {
                            // (1 << i2) ^ -1 equals ~(1 << i2), clearing just that bit.
                            this.timers[45] &= (1 << i2) ^ -1;
                            continue;
                        } else {
                            centerX = player.posX2 + ((GLLib.aB(this.angleTable[i2]) * radius) >> 8);
                            centerY = player.posY2 + ((GLLib.aA(this.angleTable[i2]) * rand2) >> 8);
                        }
                        // A spot is usable only if it has no collision, lies in the view rectangle
                        // and isClearAt accepts it.
                        if (hasCollisionAt(centerX, centerY, 0) || !containsPoint(centerX, centerY, getViewRect()) || !isClearAt(centerX, centerY)) {
                            this.timers[45] &= (1 << i2) ^ -1;
                        } else {
                            this.timers[45] |= 1 << i2;
                        }
                    }
                    // Only one random index is tried each pass; if its bit is clear, the loop
                    // retries even when other bits are set.
                    rand3 = GLLib.u(0, this.angleTable.length);
                    if (hasFlag3(this.timers[45], 1 << rand3)) {
                        this.timers[2] = player.posX2 + ((GLLib.aB(this.angleTable[rand3]) * radius) >> 8);
                        this.timers[3] = player.posY2 + ((GLLib.aA(this.angleTable[rand3]) * rand2) >> 8);
                        foundSpawn = true;
                    }
                    // No usable angle on this side, so switch between the two halves for the next
                    // try.
                    if (this.timers[45] == 0) {
                        if (this.timers[7] == 1) {
                            this.timers[7] = 16;
                        } else if (this.timers[7] == 16) {
                            this.timers[7] = 1;
                        }
                    }
                } while (!foundSpawn);
                // A successful search goes straight to phase 2 and jumps to the spot, skipping
                // phase 1.
                if (foundSpawn) {
                    Game.triggerEvent(48);
                    this.phase = 2;
                    setSequenceWithReset(21, 1, true);
                    this.posX2 = this.timers[2];
                    this.posY2 = this.timers[3];
                    return;
                }
                return;
            case 58:
                if (this.stateFlags == 0) {
                    moveBy(this.followState);
                }
                break;
            case 59:
                if (intersects(this.hitBox, player.attackBox)) {
                    Actor fx2 = createEffect(1, 0, 0, 54, 0, 37, player.level + 1, 100);
                    updateBounds(0);
                    fx2.setPosition2(this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] + this.hitBox[3] >> 1);
                    fx2.setSequenceWithReset(37, 1, true);
                }
                if (isEnded()) {
                    moveBy(2);
                    return;
                }
                return;
            case 62:
                if (engageTarget()) {
                    return;
                }
                if (isEnded()) {
                    setSequence(36, 1);
                }
                if (hasFlag3(this.flags, 1048576)) {
                    return;
                }
                enterSpawn(-1);
                return;
            case 66:
                if (!engageTarget()) {
                    updateRecovery();
                    if (isEnded() && !enterDeath()) {
                        if (hasFlag3(this.flags, 262144) && !isInState(9)) {
                            enterAttack(true);
                            return;
                        }
                        enterSpawn(-1);
                        return;
                    }
                }
                return;
            default:
                return;
        }
        // States 40 and 58: wind up, then close in on the stored target point
        if (!engageTarget() || this.phase != 0) {
            updateHeading();
            if (this.phase == 0) {
                if (isEnded()) {
                    this.phase = 1;
                    setSequence(this.timers[28] == 0 ? 22 : 23, 1);
                }
            } else {
                // Keep closing in until within one step of the target or touching the player's aim
                // box, then finish with moveBy(4).
                if (distance(this.posX2, this.posY2, this.timers[2], this.timers[3]) > scaleByPercent(adjustSpeed(2560) >> 8)) {
                    createShadows();
                    moveToward(this.timers[2], this.timers[3], scaleByPercent(adjustSpeed(2560)));
                    if (!intersects(this.bodyBox, player.aimBox)) {
                        return;
                    }
                }
                moveBy(4);
            }
        }
    }

    private void updateEntering() {
        switch (this.phase){
            case 0:
                int posX = player.posX2;
                int posY = player.posY2;
                boolean foundPos = false;
                if (acquireTarget(false)) {
                    this.timers[2] = this.waypoint.posX;
                    this.timers[3] = this.waypoint.posY;
                    foundPos = true;
                } else {
                    // Random angle 0-255 on an ellipse 400 pixels wide by 240 high, placed above
                    // the player (y is subtracted).
                    int rand = GLLib.u(0, 256);
                    int[] spawnBox = new int[4];
                    int attempts = 0;
                    do {
                        attempts++;
                        int spawnX = (GLLib.aB(rand) * 102400) >> 8;
                        int y = (GLLib.aA(rand) * 61440) >> 8;
                        // Landing box spans 30 pixels either side, from 30 pixels above the point
                        // to 6 below it.
                        spawnBox[0] = posX + spawnX - 7680;
                        spawnBox[2] = posX + spawnX + 7680;
                        spawnBox[1] = posY - y - 7680;
                        spawnBox[3] = posY - y + 1536;
                        // Accept only a spot that overlaps the view, has no collisions, and only
                        // while this actor shares the player's owner2.
                        if (rectsOverlap(spawnBox, getViewRect()) && checkCollisions(spawnBox, this, -1) == 0 && this.owner2 == player.owner2) {
                            this.timers[2] = spawnX + posX;
                            this.timers[3] = posY - y;
                            foundPos = true;
                            break;
                        }
                        rand = GLLib.u(0, 256);
                    } while (attempts <= 50);
                }
                if (foundPos) {
                    // Start above the screen and drop down to the chosen spot
                    setPosition2(this.timers[2], (getCellOffsetY(0) - 20) << 8);
                    this.timers[13] = 0;
                    this.phase = 1;
                    return;
                }
                return;
            case 1:
                // Accelerating drop: the step is (t >> 1) << 11, so ticks 0-1 add 0, ticks 2-3 add
                // 2048, ticks 4-5 add 4096, and so on.
                this.posY2 += (this.timers[13] >> 1) << 11;
                this.timers[13] = this.timers[13] + 1;
                if (this.posY2 >= this.timers[3]) {
                    // Snap to the target so an overshooting step never leaves the actor below it.
                    this.posY2 = this.timers[3];
                    moveBy(25);
                    this.waypoint = null;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void applyShieldDecay() {
        // Applies the pending damage in timers[51] once, then clears it. Health is clamped at 0,
        // and the death event fires only on the tick health reaches 0.
        if (this.health > 0 && this.timers[51] > 0) {
            this.health -= this.timers[51];
            if (this.health < 0) {
                this.health = 0;
            }
            if (this.health <= 0) {
                Game.recordEvent(4, 0, 5);
                initPower();
            }
            this.timers[51] = 0;
        }
    }

    private static int[] getViewRect() {
        // Returns the shared Game.viewRect itself, so writing into the result changes the view
        // rectangle.
        return Game.viewRect;
    }

    private static int[] getClipRect() {
        // Narrows the view horizontally by a quarter of viewWidth on each side, e.g. 200 each side
        // for a width of 800. It writes into the shared Game.clipRect on every call.
        Game.clipRect[0] = Game.viewRect[0] + (Game.viewWidth >> 2);
        Game.clipRect[1] = Game.viewRect[1];
        Game.clipRect[2] = Game.viewRect[2] - (Game.viewWidth >> 2);
        Game.clipRect[3] = Game.viewRect[3];
        return Game.clipRect;
    }

    static int toViewY(int value, boolean scaled) {
        return scaled ? GLLib.ax(value) - GLLib.ax(Game.cameraY) : value - GLLib.ax(Game.cameraY);
    }

    public static void clearBox(int[] box) {
        box[0] = 0;
        box[2] = 0;
        box[1] = 0;
        box[3] = 0;
    }

    private void runScriptCommand() {
        switch (this.state) {
            case 0:
                switch (this.stats[6]) {
                    case 0:
                    case 1:
                    case 2:
                        // stats[11] to stats[15] name up to five unit types. Every slot is checked
                        // even after release().
                        for (int i = 11; i <= 15; i++) {
                            this.partner = findUnitByType(this.stats[i]);
                            // A partner with accel >= 0 fires once past yOffset. One with accel <
                            // 0 fires once above yOffset plus the range in stats[5].
                            if (this.partner != null && ((this.partner.accel >= 0 && this.partner.yOffset > this.yOffset) || (this.partner.accel < 0 && this.partner.yOffset < this.yOffset + GLLib.aw(this.stats[5])))) {
                                int fv = GLLib.aw(this.stats[7]);
                                if (this.stats[6] == 0) {
                                    this.partner.velX = fv;
                                    moveBy(1);
                                } else if (this.stats[6] == 1) {
                                    this.partner.velY = fv;
                                    release();
                                } else if (this.stats[6] == 2) {
                                    this.partner.accel = fv;
                                    release();
                                }
                            }
                        }
                        return;
                    case 3:
                        if (player.yOffset > this.yOffset) {
                            short anim = this.stats[7];
                            player.spawnAt(anim, Game.cameraX + Game.originX, Game.cameraY + Game.originY);
                            player.beginScript();
                            player.companion.addFlags(192);
                            moveBy(1);
                            return;
                        }
                        return;
                    case 4:
                        this.partner = findUnitByType(this.stats[11]);
                        if (this.partner != null && this.partner.partner != null) {
                            if (this.stats[7] == 0) {
                                this.partner.partner.addFlags(1);
                                Game.scrollSpeed = -1500;
                                Game.scrollStep = -10;
                            } else {
                                this.partner.partner.clearFlags(1);
                                Game.scrollSpeed = 1500;
                                Game.scrollStep = 10;
                            }
                        }
                        Game.scrollActive = true;
                        release();
                        return;
                    case 5:
                        Game.eventFlag = true;
                        release();
                        return;
                    case 6:
                    case 7:
                    case 8:
                        this.partner = findUnitByType(this.stats[11]);
                        if (this.partner != null) {
                            // stats[6] maps to a partner move: 6 to 5, 7 to 2, 8 to 6.
                            short group = this.stats[6] == 7 ? (short) 2 : this.stats[6] == 6 ? (short) 5 : this.stats[6] == 8 ? (short) 6 : (short) 0;
                            this.partner.moveBy(group);
                            if (this.stats[10] != -1) {
                                this.partner.setSequence(this.stats[10], 1);
                            }
                        }
                        Game.playerControl = false;
                        Player.onScriptEvent(this.stats[6], this.stats[7], this.stats[8]);
                        release();
                        return;
                    case 9:
                        this.partner = findUnitByType(this.stats[11]);
                        if (this.partner != null) {
                            this.partner.timers[0] = this.stats[7];
                            this.partner.timers[1] = this.stats[8];
                            // A value of 8 in either slot also takes control from the player.
                            if (this.partner.timers[0] == 8 || this.partner.timers[1] == 8) {
                                this.partner.moveBy(7);
                                Game.playerControl = false;
                            } else {
                                this.partner.moveBy(7);
                            }
                            if (this.stats[10] != -1) {
                                this.partner.setSequence(this.stats[10], 1);
                            }
                        }
                        Player.onScriptEvent(this.stats[6], this.stats[7], this.stats[8]);
                        release();
                        return;
                    case 10:
                    default:
                        return;
                    case 11:
                        if (player.yOffset > this.yOffset) {
                            SaveState.takeSnapshot();
                            triggerAlert();
                            release();
                            return;
                        }
                        return;
                    case 12:
                        // The first call only looks up the partner; the scene switch waits for
                        // later calls once the partner passes yOffset.
                        if (this.partner == null) {
                            this.partner = findUnitByType(this.stats[11]);
                            return;
                        } else if (this.partner.yOffset <= this.yOffset) {
                            return;
                        } else {
                            // While the player is in phase 1 or 2, only attackMode is set and the
                            // check repeats.
                            if (player.phase == 1 || player.phase == 2) {
                                attackMode = true;
                            } else {
                                attackMode = false;
                                player.resetInput();
                                // stats[13] of -1 means no alternate scene, so stats[12] is used;
                                // it is also used when the player is left of originX.
                                if (player.posX2 < Game.originX || this.stats[13] == -1) {
                                    Game.startScene(this.stats[12]);
                                } else {
                                    Game.startScene(this.stats[13]);
                                }
                                release();
                                return;
                            }
                        }
                        return;
                    case 13:
                        Game.playerControl = true;
                        release();
                        return;
                }
            // Every inner case above returns, so state 0 never falls through into state 1.
            case 1:
                switch (this.stats[6]) {
                    case 0:
                        for (int i2 = 11; i2 <= 15; i2++) {
                            this.partner = findUnitByType(this.stats[i2]);
                            // Exit test mirrors the entry test with the stats[5] range on the
                            // other side; crossing it stops the partner's horizontal motion.
                            if (this.partner != null && ((this.partner.accel >= 0 && this.partner.yOffset > this.yOffset + GLLib.aw(this.stats[5])) || (this.partner.accel < 0 && this.partner.yOffset < this.yOffset))) {
                                this.partner.velX = 0;
                                release();
                            }
                        }
                        return;
                    case 3:
                        if (player.yOffset > this.yOffset + GLLib.aw(this.stats[5])) {
                            player.endScript();
                            release();
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    private void updateFollowing() {
        switch (this.state) {
            case 0:
                if (this.partner == null) {
                    this.partner = findUnitByType(this.stats[11]);
                }
                // stats[12] of 0 makes accel track the shared cacheSize.
                if (this.stats[12] == 0) {
                    this.accel = cacheSize;
                }
                moveBy(1);
                return;
            case 1:
                // stats[12] of 3 pins X to the partner. Y matches it during sequence 9 and
                // otherwise sits 60 pixels above it plus stats[14] pixels.
                if (this.partner != null && this.stats[12] == 3) {
                    this.posX2 = this.partner.posX2;
                    if (getSequence() == 9) {
                        this.yOffset = this.partner.yOffset;
                    } else {
                        this.yOffset = (this.partner.yOffset - 15360) + (this.stats[14] << 8);
                    }
                }
                if (this.stats[12] == 0) {
                    if (this.accel != cacheSize) {
                        this.accel = cacheSize;
                    }
                    if (Game.scrollMode != 0) {
                        applyVelocity();
                        if (Game.scrollTarget != null || attackMode) {
                            this.yOffset -= GLLib.aG(player.accel - cacheSize);
                            // Wrap back below the top limit
                            if (this.yOffset <= Game.topY) {
                                // Wraps to topY + 39680, i.e. 155 pixels below the limit, and
                                // marks the wrap with flag 1.
                                this.yOffset = (Game.topY + 40960) - 1280;
                                addFlag(1);
                            }
                        }
                    }
                    if (isEnded()) {
                        release();
                    }
                }
                return;
            default:
                return;
        }
    }
}
