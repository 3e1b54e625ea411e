package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * Game entity whose behaviour is chosen by update routines driven by state and subState. The
 * timers array holds per-behaviour values whose meaning depends on the routine using them.
 */
class GameObject extends SpriteSoundManager implements LayoutConstants {
    static int enemyCount;
    private static int waitTimer;
    static Player player;
    public static boolean waitFinished;
    static GameObject[] enemies;
    public static GameObject target;
    public static final short[][] animTable;
    private static int meterValue;
    short[] def;
    /**
     * Shared scratch slots: the same index means different things in updateSpecial, updateFlyer
     * and updateChase.
     */
    int[] timers;
    int kind;
    int flags;
    int state;
    int subState;
    GameObject parent;
    GameObject childObj;
    int soundStarted;
    GameObject chaseTarget;
    private int type;
    int posX;
    int posY;
    int velX;
    int velY;
    boolean moving;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];

    private boolean isThreatNear() {
        boolean result = false;
        // In this branch farFromPlayer is true when the player is within the scaled 150 of
        // hitBox's near edge: the left edge if the player is to the left, else the right. The
        // second test also requires a vertical gap under the scaled 50.
        if (isSpecialTower()) {
            int offset = scaleByPercent(150);

            boolean farFromPlayer = distance(player.posX, player.posY - player.yOffset,
                    (player.posX < posX) ? hitBox[0] : hitBox[2], posY) < offset;

            offset = scaleByPercent(50);

            // Non-short-circuit &, so both distances are always computed.
            result = farFromPlayer
                   & distance(0, player.posY - player.yOffset, 0, posY) < offset;
        } else if (def[12] == 2) {
            int offset = scaleByPercent(150);

            if (distance(player.posX, player.posY - player.yOffset, posX, posY) < offset
                    || Player.isPowerActive(9)) {
                result = true;
            }
        }
        return result;
    }

    private void updateAttack2() {
        switch (this.state) {
            case 0:
                if (this.isThreatNear() || player.isSuperMode()) {
                    this.moveBy(3);
                }
                break;

            case 3:
                if (!this.isThreatNear() && !player.isSuperMode()) {
                    this.moveBy(0);
                    break;
                }
                if (this.isEnded()) {
                    if (this.getSequence() == this.def[6] + 1) {
                        this.setSequence(this.def[6], -1);
                    }
                }
                // The hit counts only while the player's attack box overlaps this object and this
                // object is on screen. It also needs the player to lack flags 60 and 59, or
                // canTarget to accept the player.
                if (intersects(player.attackBox, this.bounds)
                        && intersects(Game.screenBounds, this.bounds)
                        && (!player.hasFlag(60) && !player.hasFlag(59) || this.canTarget(player))) {
                    // Flag2 16384 freezes the hit counter and, below, prevents destruction
                    // entirely.
                    if (!this.hasFlag2(16384)) {
                        this.timers[0]--;
                    }
                    // Super mode destroys on the first hit regardless of the remaining timers[0].
                    if (this.timers[0] <= 0 || player.isSuperMode()) {
                        if (this.hasFlag2(16384)) {
                            // This break also skips the hit effect for this frame.
                            break;
                        }
                        this.moveBy(7);
                        this.setSequence(this.def[6] + 2, 1);
                        this.initialize();
                        // The attacker link is cleared so the player no longer refers to a
                        // destroyed object.
                        if (player.attacker == this) {
                            player.attacker = null;
                        }
                        if (player.isSuperMode())
                            Game.playSound(72);

                        Game.playSound(80);
                    } else if (this.getSequence() != this.def[6] + 1) {
                        this.setSequence(this.def[6] + 1, 1);
                        if (def[12] == 9)
                            Game.playSound(41);
                        else if (def[12] == 10)
                            Game.playSound(72);
                        else
                            Game.playSound(75);
                    }
                    // The effect spawns on every overlapping frame, including the destroying one.
                    // In super mode it is centred on hitBox, e.g. hitBox 100..140 by 40..60 gives
                    // (120, 50).
                    if (player.isSuperMode()) {
                        GameObject obj = this.spawnEffect(7, player);

                        obj.setPosition2((this.hitBox[0] + this.hitBox[2]) >> 1,
                                (this.hitBox[1] + this.hitBox[3]) >> 1);
                    } else {
                        this.spawnEffect(7, player);
                    }
                }
                break;

            // When the destruction animation ends, the object loops def[6] + 3 in state 8. Flag
            // 1024 is cleared unless def[12] is 10.
            case 7:
                if (this.isEnded()) {
                    this.moveBy(8);
                    this.setSequence(this.def[6] + 3, -1);
                    if (def[12] != 10)
                        this.clearFlags(1024);
                }
                break;

            default:
                break;
        }
    }

    private void updateSpecial() {
        switch (this.state) {
            case 0:
                this.applyPickup(false);
                // timers[11] == 1 blocks both outcomes, so the object waits in state 0
                // indefinitely.
                this.timers[9]--;
                if (this.timers[9] < 0 && this.timers[11] != 1) {
                    if (this.timers[11] == 0
                            && (Game.primaryHelper != null && this.hasFlag2(256)
                                    || Game.secondaryHelper != null && !Game.secondaryHelper.isInState(3)
                                            && this.hasFlag2(512))
                            || this.timers[11] == 2) {
                        this.applyPickup(true);
                    } else {
                        this.moveBy(6);
                        // State 6 decrements before testing, so 32 yields 33 frames before
                        // release.
                        this.timers[9] = 32;
                        this.timers[10] = 7;
                    }
                }
                break;

            case 1:
                if (this.timers[5] > 0) {
                    this.timers[5]--;
                } else {
                    this.addFlags(32);
                    // timers[4] is the curve parameter. Once it passes GLLib.maxCurveStep the
                    // object snaps exactly to the end point, so rounding on the curve never leaves
                    // it short.
                    if (this.timers[4] > GLLib.maxCurveStep) {
                        this.setPosition2(this.timers[2], this.timers[3]);
                        this.setSequence(this.timers[6], -1);
                        this.moveBy(0);
                    } else {
                        // Arc from the start point (timers[0], timers[1]) to (timers[2], timers[3]), bulging upwards
                        int angle = GLLib.angleOf(this.timers[2] - this.timers[0], this.timers[3] - this.timers[1]);
                        int dist = distance(this.timers[0], this.timers[1], this.timers[2],
                                this.timers[3]);
                        // The control point sits a third of the way along the line and is raised
                        // by perpOffset. For example, dist 300 gives segmentDist 100.
                        int segmentDist = dist / 3;
                        int perpOffset = GLLib.fromCurveUnits(dist << 1);
                        int controlPoint1X = GLLib.toCurveUnits(this.timers[0] + GLLib.cos(angle) * segmentDist);
                        int controlPoint1Y = GLLib.toCurveUnits(GLLib.sin(angle) * segmentDist + this.timers[1]
                                - perpOffset);
                        GLLib.curvePoint(GLLib.toCurveUnits(this.timers[0]), GLLib.toCurveUnits(this.timers[1]),
                                controlPoint1X, controlPoint1Y, GLLib.toCurveUnits(this.timers[2]),
                                GLLib.toCurveUnits(this.timers[3]), this.timers[4]);
                        this.setPosition2(GLLib.fromCurveUnits(GLLib.getCurveX()),
                                GLLib.fromCurveUnits(GLLib.getCurveY()));
                        // A larger increment gives a shorter flight: about maxCurveStep / 25
                        // frames.
                        this.timers[4] += 25;
                    }
                }
                break;

            case 2:
                int targetPosX = 0;
                int targetPosY = 0;
                // The end point is recomputed every frame from HUD element 1's screen position
                // plus the camera, so the flight tracks the element while the view scrolls.
                if (this.def[12] != 3 && this.def[12] != 8) {
                    targetPosX = (MenuElement.getElement(1)).posX;
                    targetPosY = (MenuElement.getElement(1)).posY;
                    this.timers[2] = Game.cameraX + Game.toWorld(GLLib.fromCurveUnits(targetPosX));
                    this.timers[3] = Game.cameraY + Game.toWorld(GLLib.fromCurveUnits(targetPosY));
                } else {
                    this.timers[2] = player.posX;
                    // For def[12] 3 and 8 the end point is 20480 above the player; targetPosX and
                    // targetPosY stay 0 there.
                    this.timers[3] = player.posY - 20480;
                }
                if (this.timers[4] > GLLib.maxCurveStep) {
                    this.setPosition2(this.timers[2], this.timers[3]);
                    if (this.def[12] == 0) {
                        Player.addCounter(5, 1);
                        GameObject attach = createEffect(7, this.posX, this.posY, 24, -1, 12, 200,
                                this.def[10]);
                        // The HUD position is stored in short slots, so world values outside the
                        // short range would wrap.
                        attach.def[14] = (short) Game.toWorld(targetPosX);
                        attach.def[15] = (short) Game.toWorld(targetPosY);
                    }
                    this.release();
                } else {
                    int controlPoint1X, controlPoint1Y;
                    if (this.def[12] == 0) {
                        // def[12] 0 uses the midpoint as control point, giving a straight path at
                        // step 15. Other kinds arc downwards at step 20.
                        controlPoint1X = GLLib.toCurveUnits((this.timers[0] + this.timers[2]) >> 1);
                        controlPoint1Y = GLLib.toCurveUnits((this.timers[1] + this.timers[3]) >> 1);
                    } else {
                        // Same arc as in state 1, but bulging downwards
                        int angle = GLLib.angleOf(this.timers[2] - this.timers[0],
                                this.timers[3] - this.timers[1]);
                        int dist = distance(this.timers[0],
                                this.timers[1],
                                this.timers[2],
                                this.timers[3]);
                        int segmentDist = dist / 3;
                        int perpOffset = GLLib.fromCurveUnits(dist << 1);
                        controlPoint1X = GLLib.toCurveUnits(this.timers[0] + GLLib.cos(angle) * segmentDist);
                        controlPoint1Y = GLLib.toCurveUnits(GLLib.sin(angle) * segmentDist + this.timers[1]
                                + perpOffset);
                    }
                    GLLib.curvePoint(GLLib.toCurveUnits(this.timers[0]),
                            GLLib.toCurveUnits(this.timers[1]),
                            controlPoint1X,
                            controlPoint1Y,
                            GLLib.toCurveUnits(this.timers[2]),
                            GLLib.toCurveUnits(this.timers[3]),
                            this.timers[4]);
                    this.setPosition2(GLLib.fromCurveUnits(GLLib.getCurveX()),
                            GLLib.fromCurveUnits(GLLib.getCurveY()));
                    if (this.def[12] == 0) {
                        this.timers[4] += 15;
                    } else {
                        this.timers[4] += 20;
                    }
                }
                break;

            case 6:
                this.applyPickup(false);
                this.timers[9]--;
                if (this.timers[9] < 0) {
                    this.release();
                }
                break;

            default:
                break;
        }
    }

    private void updateFlyer() {
        tickCounter(0);
        tickCounter(1);
        switch (state) {
            case 0:
                addFlags(64);
                moveBy(3);
                break;
            case 3:
                {
                    // The looping sound 36 plays while the flyer is inside the area
                    if (isAreaClear(posX, posY)) {
                        if (soundStarted == 0) {
                            Game.playLoopSound(36, 0);
                            soundStarted = 1;
                        }
                    } else {
                        soundStarted = 0;
                        // The loop is left running while isCoveredBySpecial holds, here and at
                        // every other stop below.
                        if (!isCoveredBySpecial()) {
                            Game.stopSound(36);
                        }
                    }
                    boolean hitsPlayer;
                    boolean destroyed;
                    // An attacking player with flag 41 destroys the flyer without damage. This
                    // takes priority over the flyer's own attack box touching the player.
                    if (player.hasFlag(41) && intersects(player.attackBox, hitBox)) {
                        hitsPlayer = false;
                        destroyed = true;
                    } else if (overlaps(player.hitBox, attackBox)) {
                        hitsPlayer = true;
                        destroyed = true;
                    } else {
                        hitsPlayer = false;
                        destroyed = false;
                    }
                    if (hitsPlayer) {
                        player.takeDamage(100, this);
                    }
                    if (destroyed) {
                        if (!isCoveredBySpecial()) {
                            Game.stopSound(36);
                        }
                        Game.playSound(80);
                        moveBy(8);
                        setSequence(def[6] + 1, 1);
                        initialize();
                        break;
                    }
                    moving = true;
                    prepareMove();
                    // For example, def[13] = 4 gives 1024 per frame, always leftwards.
                    int speed = def[13] << 8;
                    // A step that would cross the camera's left edge goes to state 9 without
                    // moving; the object is released on the next update.
                    if (posX - speed < Game.cameraX) {
                        if (!isCoveredBySpecial()) {
                            Game.stopSound(36);
                        }
                        moveBy(9);
                        break;
                    }
                    setVelocity(velX - speed, velY, 0);
                    applyMove();
                    break;
                }
            case 8:
                // State 8 waits for the destruction animation, then state 9 releases.
                if (isEnded()) {
                    moveBy(9);
                }
                break;
            case 9:
                release();
                break;
            default:
                break;
        }
    }

    public static void fillMeter() {
        meterValue = 100;
    }

    public static int getMeterValue() {
        return meterValue;
    }

    /**
     * Counts down one per call. waitFinished is set on the call after the timer reaches zero: from
     * 3 that takes four calls. A negative timer is clamped to zero. Nothing here clears
     * waitFinished.
     */
    public static void tickWaitTimer() {
        if (waitTimer > 0) {
            waitTimer--;
        } else {
            waitTimer = 0;
            waitFinished = true;
        }
    }

    /**
     * Only a guarding object can drop its target. Any one of the listed cases is enough. The 240
     * threshold on timers[10] applies both to the shared-def[10] case and the different-def[10]
     * case.
     */
    private boolean shouldDropTarget() {
        boolean drop = false;
        if (isGuarding()) {
            if (player.isHidden()) {
                drop = true;
            } else if (childObj != null && def[10] == player.def[10] && player.childObj != childObj
                    && timers[10] >= 240
                    && (player.childObj == null || !intersects(player.childObj.bounds, childObj.bounds))) {
                drop = true;
            } else if (player.parent != parent) {
                drop = true;
            } else if (isGuarding() && timers[10] >= 240 && def[10] != player.def[10]) {
                drop = true;
            } else if (isCharging() && timers[20] > 0 && def[10] != player.def[10]) {
                drop = true;
            }
        }
        return drop;
    }

    /**
     * States 22, 24, 31, 33 and 36 cannot be interrupted; every other state can.
     */
    private boolean isInterruptible() {
        boolean interruptible;
        switch (state) {
            case 22:
            case 24:
            case 31:
            case 33:
            case 36:
                interruptible = false;
                break;
            default:
                interruptible = true;
                break;
        }
        return interruptible;
    }

    /**
     * The listed states keep their current facing. States 10 and 24 face the player unless their
     * own exceptions hold; all others always turn.
     */
    private void facePlayerIfFree() {
        switch (state) {
            case 3:
            case 4:
            case 11:
            case 12:
            case 13:
            case 17:
            case 21:
            case 22:
            case 23:
            case 30:
            case 31:
            case 32:
            case 34:
            case 40:
            case 41:
            case 46:
            case 47:
            case 49:
            case 54:
            case 55:
            case 60:
            case 61:
            case 62:
            case 65:
                break;
            case 10:
                // State 10 keeps facing while the player has flag 61 and is not yet in its state's
                // animation. Otherwise it falls through to the state 24 check.
                if (player.hasFlag(61) && player.getSequence() != player.getAnimForState(player.state)) {
                    break;
                }
                // falls through
            case 24:
                if (isAirborne() && subState == 2 && hasBits(flags, 524288)) {
                    break;
                }
                // falls through
            default:
                faceTowards(player);
                break;
        }
    }

    private void updateChase() {
        if (!isFrozen()) {
            if (chaseTarget == null) {
                moveBy(50);
            } else if (chaseTarget == player) {
                int speed = scaleByPercent(1024);
                switch (subState) {
                    case 0:
                        {
                            // Circles on an ellipse around (timers[0], timers[1])
                            int centerX = timers[0];
                            int centerY = timers[1];
                            int lastX = timers[2];
                            int lastY = timers[3];
                            int direction = timers[7];
                            int step = timers[6];
                            // The angle advances 4 per frame on a 256-step circle. With timers[12]
                            // = 64, maxStep is 320, so the orbit lasts 80 frames, one and a
                            // quarter turns.
                            int maxStep = timers[12] * 5;
                            int startAngle = timers[5];
                            // For example, a scaled part of 16384 gives radiusX 24576 and radiusY
                            // 8192. The ellipse is always three times wider than it is tall.
                            int radiusX = scaleByPercent(def[12] << 8) + 8192;
                            int radiusY = radiusX / 3;
                            int[] box = copyBox(bodyBox);
                            int angle;
                            if (direction == 0) {
                                angle = (startAngle + step) % 256;
                            } else {
                                // Adding 256 before the modulo keeps the angle in 0..255 while
                                // stepping backwards, as long as step stays below 256 more than
                                // startAngle.
                                angle = (startAngle - step + 256) % 256;
                            }
                            // The velocity is the gap between the next ellipse point and the last
                            // intended point in timers[2..3], not the actual position. Blocked
                            // frames therefore do not add drift.
                            setSpeed(centerX + (GLLib.cos(angle) * radiusX >> 8) - lastX,
                                    centerY - (GLLib.sin(angle) * radiusY >> 8) - lastY);
                            offsetBox(box, this.velX, this.velY);
                            if (collideBox(box, this) != 0) {
                                // A collision while moving against the facing ends the chase step.
                                // Otherwise the object pushes sideways in subState 2 for
                                // timers[13] = 16.
                                if (this.velX > 0 && isFlipped() || this.velX < 0 && !isFlipped()) {
                                    moveBy(1);
                                } else {
                                    timers[15] = this.velX > 0 ? speed : -speed;
                                    timers[13] = 16;
                                    subState = 2;
                                }
                                stopMovement();
                                break;
                            }
                            timers[2] = posX + this.velX;
                            timers[3] = posY + this.velY;
                            timers[6] += 4;
                            if (timers[6] >= maxStep) {
                                moveBy(1);
                                timers[13] = 32;
                            }
                            break;
                        }
                    case 1:
                        {
                            // moveY and goalX are read before the first-frame setup below, so
                            // values written there take effect from the next frame.
                            int moveY = timers[15];
                            int goalX = timers[2];
                            if (timers[15] == 0) {
                                // The vertical direction favours the larger gap between the
                                // player's baseY and the band bounds in timers[18] and timers[19].
                                int spaceAbove = player.baseY - timers[18];
                                int spaceBelow = timers[19] - player.baseY;
                                int offsetX = scaleByPercent(51200);
                                setVelocity(0, spaceBelow > spaceAbove ? 16384 : -16384, 0);
                                int dirY = collisionResult(this) != 0 ? -16384 : 16384;
                                timers[2] = isFlipped() ? player.posX - offsetX : player.posX + offsetX;
                                timers[15] = dirY > 0 ? scaleByPercent(1024) : -scaleByPercent(1024);
                            }
                            int dy = posY - player.baseY;
                            boolean done;
                            // timers[13] splits the move into a vertical phase (0) and a
                            // horizontal phase. The vertical phase ends once the object is more
                            // than 12800 past the player's baseY in its moving direction, or when
                            // blocked.
                            if (timers[13] == 0) {
                                if (GLLib.abs(dy) > 12800 && (moveY > 0 && dy > 0 || moveY < 0 && dy < 0)) {
                                    timers[13] = 1;
                                } else {
                                    setVelocity(0, moveY, 0);
                                    if (collisionResult(this) != 0 || !isAreaClear(posX + this.velX, posY + this.velY)) {
                                        timers[13] = 1;
                                        stopMovement();
                                    }
                                }
                                done = false;
                            } else {
                                if (isRunning() && type == 1) {
                                    setSequence(animTable[10][def[14]] + 1, -1);
                                } else {
                                    setSequence(animTable[10][def[14]], -1);
                                }
                                int stepX = scaleByPercent(1024);
                                // The walk ends within one step of goalX, on reaching the goal, or
                                // on any blocking result (-1, -2 or positive). Then the cooldown
                                // is cleared and normal following resumes.
                                if (GLLib.abs(posX - goalX) < stepX || hasReachedGoal(this)) {
                                    done = true;
                                } else {
                                    if (isJumping()) {
                                        land();
                                    }
                                    setVelocity(posX >= goalX ? -stepX : stepX, 0, 0);
                                    if (this.velX > 0) {
                                        clearFlags(1);
                                    } else {
                                        addFlags(1);
                                    }
                                    int result = collisionResult(this);
                                    if (result == -1) {
                                        stopMovement();
                                        done = true;
                                    } else if (result > 0 || result == -2) {
                                        stopMovement();
                                        done = true;
                                    } else {
                                        done = false;
                                    }
                                }
                            }
                            if (done) {
                                setCooldown(-1);
                                resumeFollowing(player);
                            }
                            break;
                        }
                    case 2:
                        {
                            setSequence(animTable[10][def[14]], -1);
                            setVelocity(timers[15], 0, 0);
                            int[] box = copyBox(bodyBox);
                            int[] screen = Game.screenBounds;
                            // Sideways pushing stops when the motion opposes the facing or the
                            // body leaves the screen.
                            if (this.velX > 0 && isFlipped() || this.velX < 0 && !isFlipped() || !overlaps(bodyBox, screen)) {
                                moveBy(1);
                                stopMovement();
                                break;
                            }
                            if (this.velX > 0) {
                                clearFlags(1);
                            } else {
                                addFlags(1);
                            }
                            offsetBox(box, this.velX, this.velY);
                            int hit = collideBox(box, this);
                            // Hit -1 steers around the block. With no horizontal speed the object
                            // moves along its facing. With no vertical speed it goes up if it is
                            // more than twice the margin below the target's top, else down.
                            if (hit == -1) {
                                int[] targetBox = copyBox(target.hitBox);
                                int startY = timers[18];
                                int margin = scaleByPercent(9216);
                                int currentVelX = this.velX;
                                int currentVelY = this.velY;
                                int newVelY;
                                if (currentVelX == 0) {
                                    newVelY = 0;
                                    if (isFlipped()) {
                                        speed = -speed;
                                    }
                                } else if (currentVelY == 0) {
                                    if (startY - targetBox[1] > margin << 1) {
                                        newVelY = -speed;
                                        speed = 0;
                                    } else {
                                        newVelY = speed;
                                        speed = 0;
                                    }
                                } else {
                                    int forward = isFlipped() ? -speed : speed;
                                    if (collisionResult(this) == -1) {
                                        if (GLLib.abs(startY - targetBox[1]) > margin << 1) {
                                            speed = -speed;
                                        }
                                        newVelY = speed;
                                        speed = 0;
                                    } else {
                                        speed = forward;
                                        newVelY = 0;
                                    }
                                }
                                setSpeed(speed, newVelY);
                                break;
                            }
                            // Results 0 and negatives other than -1 and -2 let the push go on.
                            // Positive values and -2 mark state flag 32 and stop.
                            if (hit <= 0 && hit != -2) {
                                break;
                            }
                            setStateFlag(32);
                            stopMovement();
                            break;
                        }
                    default:
                        break;
                }
            } else {
                // Gives up the obstacle walk once timers[13] passes 10, or once within the scaled
                // 4 of timers[2..3]. Every blocked or motionless frame below raises timers[13], so
                // about eleven failed steps end the chase.
                if (timers[13] <= 10 && distance(posX, posY, timers[2], timers[3]) >= scaleByPercent(4)) {
                    int[] obstacle = copyBox(chaseTarget.hitBox);
                    int[] box = copyBox(bodyBox);
                    int corner = 0;
                    boolean clearView;
                    // Checks whether any corner of the body can see the player past the obstacle
                    while (true) {
                        if (corner >= 4) {
                            clearView = true;
                            break;
                        }
                        int fromY;
                        int toX;
                        int toY;
                        int fromX;
                        if (corner == 0) {
                            fromX = box[0];
                            fromY = box[1];
                            // The player-side end of each line is moved the scaled 20480 towards
                            // this object's side of the player.
                            toX = player.bodyBox[0] + (posX < player.posX ? -scaleByPercent(20480) : scaleByPercent(20480));
                            toY = player.bodyBox[1];
                        } else if (corner == 1) {
                            fromX = box[2];
                            fromY = box[1];
                            toX = player.bodyBox[2] + (posX < player.posX ? -scaleByPercent(20480) : scaleByPercent(20480));
                            toY = player.bodyBox[1];
                        } else if (corner == 3) {
                            fromX = box[0];
                            fromY = box[3];
                            toX = player.bodyBox[0] + (posX < player.posX ? -scaleByPercent(20480) : scaleByPercent(20480));
                            toY = player.bodyBox[3];
                        } else {
                            fromX = box[2];
                            fromY = box[3];
                            toX = player.bodyBox[2] + (posX < player.posX ? -scaleByPercent(20480) : scaleByPercent(20480));
                            toY = player.bodyBox[3];
                        }
                        if (GLLib.lineIntersectsRect(fromX, fromY, toX, toY, obstacle[0], obstacle[1],
                                obstacle[2] - obstacle[0], obstacle[3] - obstacle[1]) != 0) {
                            clearView = false;
                            break;
                        }
                        corner++;
                    }
                    if (clearView) {
                        moveBy(50);
                        chaseTarget = null;
                        return;
                    }
                    // Walks around the obstacle's edges; timers[15] is the current side, timers[7] the turn direction
                    int moveDir = timers[7];
                    int step = scaleByPercent(1024);
                    boolean moved = false;
                    // moveDir 1 cycles 0→3→2→1 as each edge is cleared. moveDir 0 cycles 0→1→2→3.
                    if (moveDir == 1) {
                        if (timers[15] == 0) {
                            if (box[2] < obstacle[0]) {
                                timers[15] = 3;
                            } else {
                                offsetBox(box, -step, 0);
                                if (intersects(box, obstacle)) {
                                    timers[15] = 1;
                                } else {
                                    setVelocity(-step, 0, 0);
                                    moved = true;
                                }
                            }
                        } else if (timers[15] == 3) {
                            if (box[1] > obstacle[3]) {
                                timers[15] = 2;
                            } else {
                                offsetBox(box, 0, step);
                                if (intersects(box, obstacle)) {
                                    timers[15] = 0;
                                } else {
                                    setVelocity(0, step, 0);
                                    moved = true;
                                }
                            }
                        } else if (timers[15] == 2) {
                            if (box[0] > obstacle[2]) {
                                timers[15] = 1;
                            } else {
                                offsetBox(box, step, 0);
                                if (intersects(box, obstacle)) {
                                    timers[15] = 3;
                                } else {
                                    setVelocity(step, 0, 0);
                                    moved = true;
                                }
                            }
                        } else if (timers[15] == 1) {
                            if (box[3] < obstacle[1]) {
                                timers[15] = 0;
                            } else {
                                offsetBox(box, 0, -step);
                                if (intersects(box, obstacle)) {
                                    timers[15] = 2;
                                } else {
                                    setVelocity(0, -step, 0);
                                    moved = true;
                                }
                            }
                        }
                    } else if (timers[15] == 0) {
                        if (box[2] < obstacle[0]) {
                            timers[15] = 1;
                        } else {
                            offsetBox(box, -step, 0);
                            if (intersects(box, obstacle)) {
                                timers[15] = 3;
                            } else {
                                setVelocity(-step, 0, 0);
                                moved = true;
                            }
                        }
                    } else if (timers[15] == 3) {
                        if (box[1] > obstacle[3]) {
                            timers[15] = 0;
                        } else {
                            offsetBox(box, 0, step);
                            if (intersects(box, obstacle)) {
                                timers[15] = 2;
                            } else {
                                setVelocity(0, step, 0);
                                moved = true;
                            }
                        }
                    } else if (timers[15] == 2) {
                        if (box[0] > obstacle[2]) {
                            timers[15] = 3;
                        } else {
                            offsetBox(box, step, 0);
                            if (intersects(box, obstacle)) {
                                timers[15] = 1;
                            } else {
                                setVelocity(step, 0, 0);
                                moved = true;
                            }
                        }
                    } else if (timers[15] == 1) {
                        if (box[3] < obstacle[1]) {
                            timers[15] = 2;
                        } else {
                            offsetBox(box, 0, -step);
                            if (intersects(box, obstacle)) {
                                timers[15] = 0;
                            } else {
                                setVelocity(0, -step, 0);
                                moved = true;
                            }
                        }
                    }
                    if (moved) {
                        if (!isAreaClear(posX + this.velX, posY + this.velY)) {
                            stopMovement();
                            timers[13]++;
                        }
                        // box was already shifted by the probe step above, so this tests the
                        // position about to be taken.
                        if (collideBox(box, this) != 0) {
                            // Blocked: turn the other way round and take the opposite side
                            timers[7] = (timers[7] + 1) % 2;
                            if (timers[15] == 0) {
                                timers[15] = 2;
                            } else if (timers[15] == 2) {
                                timers[15] = 0;
                            } else if (timers[15] == 1) {
                                timers[15] = 3;
                            } else if (timers[15] == 3) {
                                timers[15] = 1;
                            }
                            timers[13]++;
                            stopMovement();
                        }
                    }
                    if (this.velX == 0 && this.velY == 0) {
                        timers[13]++;
                    }
                    GLLib.debugLog(new StringBuffer("moveDir = ").append(moveDir).append(" m_vx ").append(this.velX).append(" m_vy ")
                            .append(this.velY).append(" m_priData[IEnemy.PARAMS_GENERIC] ").append(timers[15])
                            .append(" m_priData[IEnemy.PARAMS_TIMES] ").append(timers[13]).toString());
                    // Facing follows horizontal motion only. A purely vertical step leaves flag 1
                    // as it was.
                    if (this.velX != 0) {
                        if (this.velX > 0) {
                            clearFlags(1);
                            return;
                        }
                        addFlags(1);
                    }
                    return;
                }
                moveBy(50);
                chaseTarget = null;
            }
        }
    }

    /**
     * Sets up the obstacle walk used by updateChase. The start side depends on which side of the
     * player this object is. The turn direction depends on whether it is above or below.
     */
    private void startChase() {
        int side;
        // side 1 means at or below the player's posY, and side 3 means above it. Only side 3
        // selects turn direction 1.
        if (posY >= player.posY) {
            side = 1;
        } else {
            side = 3;
        }
        if (posX > player.posX) {
            timers[15] = 0;
            if (side == 3) {
                timers[7] = 1;
            } else {
                timers[7] = 0;
            }
        } else {
            timers[15] = 2;
            if (side == 3) {
                timers[7] = 1;
            } else {
                timers[7] = 0;
            }
        }
        // timers[13] is the give-up counter read by updateChase, so it must start at zero.
        timers[13] = 0;
        stopMovement();
        setOwner(target, false);
    }

    // Sets the volume of sound 85 by the distance from the screen centre to the nearest matching enemy
    static void updateProximitySound() {
        // Runs only on level 10 with sound on and sound 85 already playing. Otherwise the volume
        // is left untouched.
        int silent = 0;
        if (Game.currentLevel == 10 && Game.isSoundEnabled() && Game.isSoundPlaying(85)) {
            int nearest = 9999;
            for (int n = 0; n < enemyCount; n++) {
                if (enemies[n] != null) {
                    GameObject enemy = enemies[n];
                    // Only kind-0 enemies with def[4] 35 in sequences 14 to 22 count, excluding
                    // 15, 17 and 19.
                    if (enemy.kind == 0 && enemy.def[4] == 35 && enemy.getSequence() >= 14
                            && enemy.getSequence() <= 22 && enemy.getSequence() != 19
                            && enemy.getSequence() != 17 && enemy.getSequence() != 15) {
                        // 9999 marks that no match has been seen yet. With no match the volume is
                        // computed from 9999.
                        if (nearest == 9999) {
                            nearest = distance(Game.cameraX + Game.halfScreenWidth, Game.cameraY + Game.halfScreenHeight,
                                    enemies[n].posX, enemies[n].posY);
                        } else {
                            nearest = GLLib.min(nearest, distance(Game.cameraX + Game.halfScreenWidth,
                                    Game.cameraY + Game.halfScreenHeight, enemies[n].posX, enemies[n].posY));
                        }
                    }
                }
            }
            // The volume reaches zero at twice Game.soundRadius, and soundRadius must be non-zero
            // or the division throws. For example, radius 100 and world distance 50 give 100 -
            // 5000/200 = 75.
            int percent = 100 - Game.toWorld(nearest) * 100 / (Game.soundRadius << 1);
            // Negative percentages fall to silent (0), and values above 100 are capped.
            int volume = percent >= 0 ? percent > 100 ? 100 : percent : silent;
            // For example, maxVolume 80 at 75 percent sets 60; integer division truncates.
            SpriteSoundManager.setVolume(85, Game.maxVolume * volume / 100);
        }
    }
}
