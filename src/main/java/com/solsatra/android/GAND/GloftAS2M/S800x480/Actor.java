package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {
    /**
     * Camera zones combined by applyCameraZones, cameraZoneA first and cameraZoneB after it.
     */
    public static Actor cameraZoneA;
    public static Actor cameraZoneB;
    public static Actor focusSprite;
    // Countdown timer: start time and length in ms
    public static int countdownStart;
    public static int countdownLength;
    public static boolean pauseFlag;
    static int unitCount;
    static int candidateCount;
    static int activeTargetCount;
    static Actor player;
    static Actor leader;
    // Last unit collided with while moving
    public static Actor target;
    private static int timeScale;
    static int stageProgress;
    private static int cacheSize2;
    /**
     * Per-actor parameters. For triggers, stats[10] is the trigger type, stats[15] to stats[17]
     * hold watched unit ids and stats[18] to stats[20] hold linked unit ids. stats[18] is also
     * read as a cinematic id.
     */
    short[] stats;
    /**
     * The size depends on kind in initState and stays null for kinds that allocate none, so
     * indexes must fit the kind's size.
     */
    /**
     * Shared scratch slots: the same index means different things in updateSpecial, updateFlyer
     * and updateChase.
     */
    int[] timers;
    int kind;
    int health;
    int state;
    SpriteSoundManager aura;
    Actor partner;
    int level;
	// World coordinates.
    int worldX;
    int worldY;
    int worldZ;
    int reactTimer;
    Actor companion;
    SpriteSoundManager[] attached;
    boolean isLocked = false;
    /**
     * Boxes hold left, top, right, bottom, as shrinkRect reads them.
     */
    /**
     * Boxes are laid out as left, top, right, bottom.
     */
    int[] bounds = new int[4];
    int[] hitBoxOrBounds = new int[4];
    int[] attackBoxOrBounds = new int[4];
    int[] explosionBox = new int[4];
    int[] attackRange = new int[4];

    // フラグ 262144 の付いた敵をリストから詰めて取り除く
    static void compactEnemies() {
        // Compacts in place and keeps survivors in their old order. Slots from the new count up to
        // the old count keep stale references and are not cleared. An empty list leaves the count
        // at 0.
        int i = 0;
        int count = Actor.enemyCount;
        Actor[] list = Actor.enemies;
        int dest = 0;
        int remaining = count;
        while (dest < remaining) {
            while (list[i].hasExtraFlag(262144)) {
                remaining--;
                if (++i >= count) {
                    break;
                }
            }
            list[dest] = list[i];
            dest++;
            i++;
        }
        Actor.enemyCount = remaining;
    }

    public static void releaseObjects() {
        for (int i = 0; i < candidateCount; ++i) {
            // Only pooled objects carrying flag 4194304 get their level restored from tileHeight,
            // and the flag is cleared.
            if (candidates[i] == null || !candidates[i].hasExtraFlag(4194304))
                continue;
            candidates[i].level = candidates[i].tileHeight;
            candidates[i].clearFlags(4194304);
        }
        dirty = false;
        if (Actor.focusSprite != null) {
            Actor.focusSprite.release();
            // It is nulled after release so a repeated call doesn't release it again.
            Actor.focusSprite = null;
        }
    }

    private void resetBoxes() {
        // All four boxes become the same array as bounds, so a later write to any one of them
        // changes all of them.
        hitBoxOrBounds = bounds;
        attackBoxOrBounds = bounds;
        explosionBox = bounds;
        attackRange = bounds;
        clearFlags(1048576);
    }

    // エフェクト用の定義データを組み立てて生成する
    public static Actor createEffect(int type, int x, int y, int spriteId, int flipMode, int animId, int layer,
            int depth) {
        short[] data = new short[19];
        data[0] = 7001;
        data[1] = 8000;
        // Positions are shifted right by 8 before being stored as shorts, so x = 2560 is stored as
        // 10.
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = (short) spriteId;
        data[5] = (short) flipMode;
        data[6] = (short) animId;
        data[7] = 0;
        data[8] = 960;
        data[9] = (short) layer;
        data[10] = (short) depth;
        data[11] = -1;
        data[12] = (short) type;
        if (type == 0) {
            // Only type 0 starts at 255. Type 5 also sets slot 16 to 100.
            data[15] = 255;
        } else {
            data[15] = 0;
        }
        if (type == 5) {
            data[16] = 100;
        }
        Actor effect = createActor(7001, data);
        effect.initState();
        return effect;
    }

    private boolean isAttackedBy(Actor target) {
        // true only when the given actor's x is strictly greater than this actor's x.
        return target.worldX > worldX;
    }

    public static boolean intersects(int rectA[], int rectB[]) {
        // Boxes are [left, top, right, bottom]. A box whose left equals its right never intersects
        // anything. Comparisons are inclusive, so [0,0,10,10] and [10,5,20,15] count as
        // overlapping.
        return rectA[0] != rectA[2]
                && rectB[0] != rectB[2]
                && !(rectA[0] > rectB[2] || rectA[2] < rectB[0]
                        || rectA[1] > rectB[3] || rectA[3] < rectB[1]);
    }

    static int[] clampToScreen(int[] arr) {
        // The box is clipped in place and the same array is returned. left < right is not checked
        // afterwards.
        if (arr[0] < 0)
            arr[0] = 0;
        if (arr[2] > ((Game.screenWidth)))
            arr[2] = ((Game.screenWidth));
        if (arr[1] < 0)
            arr[1] = 0;
        if (arr[3] > ((Game.screenHeight)))
            arr[3] = ((Game.screenHeight));
        return arr;
    }

    static int[] inflate(int[] arr, int dx, int dy) {
        // Grows the box in place by dx on each side, so its width grows by 2 * dx. Negative values
        // shrink it.
        arr[0] -= dx;
        arr[1] -= dy;
        arr[2] += dx;
        arr[3] += dy;
        return arr;
    }

    private void clearAttached() {
        // Entries are cleared before the array itself is dropped.
        if (attached != null) {
            for (int i = 0; i < attached.length; ++i)
                if (attached[i] != null)
                    attached[i] = null;
        }
        attached = null;
    }

    private void updateEffect() {
        switch (stats[12]) {
        case 1:
        case 3:
        case 7:
            if (getAnimation() != null) {
                if (stats[12] == 7)
                    setWorldPosition(Game.cameraX + GLLib.toFixed(stats[14]), Game.cameraY + GLLib.toFixed(stats[15]));
                else {
                    if (partner != null)
                        setWorldPosition(partner.worldX + stats[14], partner.worldY + stats[15]);
                }
                if (isEnded())
                    release();
                else if (getLoopCount() < 0)
                    setSequenceWithReset(getSequence(), 1, true);
            }
            break;
        case 0:
            addFlags(1048576);
            updateBounds(2);
            // Leaving the visible rect releases the effect whatever the fade state is.
            if (!isRectWithin(bounds, Game.visibleRect))
                release();
            // [14] が 0 の間はアニメ再生、終了後は [15] を減らしてフェードアウト
            if (stats[14] > 0) {
                stats[15] -= 25;
                if (stats[15] <= 0)
                    release();
            } else if (isEnded()) {
                stats[15] = 255;
                stats[14] = 1;
            }
            break;
        case 2:
            switch (state) {
            case 0:
                // stats[18] keeps the starting value so the halfway test below still works while
                // stats[16] and stats[10] count down. With stats[16]=40, both become 90 and the
                // threshold is (90-50)/2 = 20.
                stats[18] = stats[10] = (short) (50 + stats[16]);

                if (stats[14] == 0) {
                    aura = new SpriteSoundManager();
                    aura.setAnimation(Game.sprites[18]);
                    aura.setSequence(5, 1);
                }
                if (stats[15] > 0) {
                    moveBy(1);
                } else {
                    addFlags(32);
                    moveBy(2);
                }
                break;
            case 1:
                --stats[15];
                if (stats[15] <= 0) {
                    moveBy(2);
                    addFlags(32);
                }
                break;
            case 2:
                updateBounds(0);
                // groupInputs is indexed by stats[14], and only group 0 passes a hit rect. A nonzero
                // stats[14] releases on hit, while 0 stays to play sequence 7 in state 3.
                if (Game.checkHit(Game.groupInputs[stats[14]], (stats[14] == 0) ? scaledRect(
                        hitBoxOrBounds, true) : null)) {
                    Game.playSound(16);
                    moveBy(3);
                    setSequence(7, 1);
                    aura = null;
                    int SS2 = stats[16] <= (stats[18] - 50) / 2 ? 9 : 10;
                    Actor e = Actor.createEffect(1, worldX, worldY, 18, -1, 0,
                            level, stats[10]);
                    e.setSequence(SS2, 3);
                    if (stats[14] != 0) {
                        release();
                    }
                } else {
                    --stats[16];
                    --stats[10];
                    if (stats[16] <= 0) {
                        spawnExplosion();
                    }
                    if (aura != null) {
                        if (aura.getSequence() == 5
                                && stats[16] <= (stats[18] - 50) / 2) {
                            aura.setSequence(6, -1);
                        }
                    }
                    if (aura != null) {
                        // Once the aura has switched to sequence 6, stats[10] stops counting below
                        // 50.
                        if (aura.getSequence() == 6 && stats[10] <= 50) {
                            stats[10] = 50;
                        }
                    }
                }
                break;
            case 3:
                if (isEnded())
                    release();
                break;
            case 4:
                if (isEnded())
                    release();
                break;
            }
            break;
        case 4:
            switch (state) {
            case 10:
                if (timers[2] > 0) {
                    timers[2]--;
                    timers[11] = 0;
                } else {
                    if (partner.isSiegeUnit()) {
                        // Addition binds tighter than the shift, so this is (left + right) / 2,
                        // the centre of the player's hit box. Siege partners re-aim at it every
                        // frame.
                        int cachePosX = player.hitBoxOrBounds[0] + player.hitBoxOrBounds[2] >> 1;
                        int cachePosY = player.hitBoxOrBounds[1] + player.hitBoxOrBounds[3] >> 1;
                        timers[5] = cachePosX;
                        timers[6] = cachePosY;
                    }
                    timers[11]++;
                    // After more than 160 frames in flight, the actor snaps to the target and
                    // finishes with moveBy(11), however far it still is.
                    if (timers[11] > 160) {
                        new StringBuffer(
                                "cube flying too much time, magic cube m_uniID: ")
                                .append(partner.group);
                        GLLib.debugTrace();
                        setWorldPosition(timers[5], timers[6]);
                        moveBy(11);
                        break;
                    }
                    // [1] : 0 直進、1 ベジェ曲線、2 円軌道
                    if (timers[1] == 0) {
                        timers[14] = GLLib.atan2(timers[5] - worldX, timers[6]
                                - worldY);
                        // Speed timers[13] is split into x and y steps by the heading and scaled
                        // back with >> 8.
                        int stepX = GLLib.cos(timers[14]) * timers[13] >> 8;
                        int stepY = GLLib.sin(timers[14]) * timers[13] >> 8;
                        // The arrival radius is at least 2560 but grows with speed. At speed 4000
                        // it is 4000, so one step can't jump past the target without being caught.
                        if (approxDistance(timers[5] - worldX, timers[6] - worldY)
                                < (timers[13] < 2560 ? 2560 : timers[13])) {
                            if (partner.isSiegeUnit()) {
                                moveBy(13);
                                Actor.createEffect(1, worldX, worldY, 24,
                                        -1, 13, player.level + 1, 100);
                            } else {
                                setWorldPosition(timers[5], timers[6]);
                                moveBy(11);
                            }
                        } else {
                            setOrder(stepX, stepY, 0);
                            updatePosition();
                        }
                    }
                    else if (timers[1] == 1) {
                        // timers[13] is the curve parameter and advances by timers[14] until it
                        // passes GLLib.bezierMax. Points go through fromFixed and the result back
                        // through toFixed.
                        if (timers[13] <= GLLib.bezierMax) {
                            int heading = GLLib.atan2(timers[5] - timers[3],
                                    timers[6] - timers[4]);
                            int dist = distance(
                                    timers[3], timers[4], timers[5], timers[6]);
                            int halfDist = dist / 2;
                            // The control point sits at the midpoint, lifted by half the distance.
                            // The lift's sign flips when the end y is greater than the start y.
                            int arcHeight = GLLib.toFixed(dist / 2);
                            if ((timers[6] - timers[4]) > 0) {
                                arcHeight = -arcHeight;
                            }
                            int ctrlX = GLLib.fromFixed(timers[3]
                                    + (GLLib.cos(heading) * halfDist));
                            int ctrlY = GLLib.fromFixed(timers[4]
                                    + ((GLLib.sin(heading) * halfDist) + arcHeight));
                            GLLib.computeBezier(GLLib.fromFixed(timers[3]), GLLib
                                    .fromFixed(timers[4]), ctrlX, ctrlY, GLLib
                                    .fromFixed(timers[5]), GLLib.fromFixed(timers[6]),
                                    timers[13]);
                            setWorldPosition(GLLib.toFixed(GLLib.bezierX()), GLLib.toFixed(GLLib.bezierY()));
                            timers[13] += timers[14];
                        } else {
                            if (partner.isSiegeUnit()) {
                                moveBy(13);
                                Actor.createEffect(1, worldX, worldY, 24,
                                        -1, 13, player.level + 1, 100);
                            } else {
                                setWorldPosition(timers[5], timers[6]);
                                moveBy(11);
                            }
                        }
                    }
                    else if (timers[1] == 2) {
                        if (timers[14] > 0) {
                            // When partner.timers[0] is 1, the radius shrinks around the end
                            // point. Otherwise it grows out from the start point. Both advance the
                            // angle by 20 each frame.
                            if (partner.timers[0] == 1) {
                                // Spiral mode: N = timers[12] / timers[15] and radius = timers[12]
                                // * timers[14] / N. With timers[12]=100 and timers[15]=10, N is
                                // 10, so timers[14]=10 gives 100 and timers[14]=5 gives 50.
                                // timers[15] must be nonzero and at most timers[12], or N is 0.
                                int calcRadius = timers[12]
                                        * timers[14]
                                        / (timers[12] / timers[15]);
                                timers[13] += 20;
                                int eX2 = (calcRadius * ((GLLib.cos(GLLib
                                        .wrapAngle(timers[13]))))) >> 8;
                                int eY2 = (calcRadius * ((GLLib
                                        .sin(GLLib.wrapAngle(timers[13]))))) >> 8;
                                setWorldPosition(timers[5] + eX2, timers[6] + eY2);
                            } else {

                                int calcRadius = timers[12]
                                        * ((timers[12] / timers[15]) - timers[14])
                                        / (timers[12] / timers[15]);
                                timers[13] += 20;

                                int sX2 = (calcRadius * (GLLib
                                        .cos((GLLib.wrapAngle(timers[13]))))) >> 8;
                                int sY2 = (calcRadius * ((GLLib
                                        .sin(GLLib.wrapAngle(timers[13]))))) >> 8;
                                setWorldPosition(timers[3] + sX2, timers[4] + sY2);
                            }
                            --timers[14];
                        } else {
                            setWorldPosition(timers[5], timers[6]);
                            moveBy(11);
                        }
                    }
                }
                break;

            case 12:
                // Moves 3 frames by +timers[9] and 3 by -timers[9], for a net shift of zero, then
                // ends with moveBy(11) on the 6th frame.
                if (timers[10] < 3) {
                    setOrder(timers[9], 0, 0);
                    updatePosition();
                } else {
                    setOrder(-timers[9], 0, 0);
                    updatePosition();
                }
                timers[10]++;
                if (timers[10] >= 6) {
                    moveBy(11);
                }
                break;
            case 13:
                release();
                break;
            }
            break;

        case 5:
            updateEnemies();
            break;
        case 6:
            if (partner != null && !partner.hasExtraFlag(16))
                release();
            break;
        case 8:
            if (partner != null) {
                copyPosition(partner);
            }
            if (isEnded())
                release();
            break;
        }

        // No case above matches -1, so this is the only handling for that type. A negative loop
        // count restarts the sequence with one loop.
        if (stats[12] == -1) {
            if (getAnimation() != null) {
                if (isEnded())
                    release();
                else if (getLoopCount() < 0)
                    setSequenceWithReset(getSequence(), 1, true);
            }
        }
    }

    private void updateEnemies() {

        // Update movement bounds and check collision with moving units
        for (int i = 0; i < unitCount; ++i) {
            // The loop does not stop at the first hit. Each moving unit that overlaps repeats
            // moveBy(5) and sequence 48.
            if (units[i].isVehicleMoving()) {
                units[i].updateBounds(1);
                if (intersects(units[i].attackBoxOrBounds, bounds)) {
                    moveBy(5);
                    setSequence(48, 1);
                }
            }
        }

        // partner is dereferenced without a check, so it must be non-null whenever this update
        // runs.
        if (!isInState(4) && partner.isVehicleMoving()
                && partner.canInteract(false)) {
                    moveBy(4);
                    setSequence(stats[6] + 7, 1);
                }

        switch (state) {

        case 0:
            if (isEnded()) {
                setSequence(stats[6] + 1, -1);
                moveBy(1);
            }
            if (intersects(player.attackBoxOrBounds, hitBoxOrBounds)) {
                setContact(-1, null);
                Game.playSound(44);
                refreshDisplay(true);
            }
            break;

        case 1:
            updateBounds(0);
            if (intersects(player.attackBoxOrBounds, hitBoxOrBounds))
                takeDamage(player.attackPower());
            break;

        case 2:
            updateBounds(0);
            if (intersects(player.attackBoxOrBounds, hitBoxOrBounds)) {
                takeDamage(player.attackPower());
            }
            if (isEnded())
                moveBy(1);
            break;

        case 3:
            if (isEnded()) {
                // The locked path spawns two bonuses and clears the lock. The unlocked path spawns
                // a single call with type 0.
                if (isLocked) {
                    spawnBonus(3, worldX, worldY, 1, stats[10], false);
                    spawnBonus(8, worldX, worldY, 1, stats[10], false);
                    isLocked = false;
                } else {
                    spawnBonus(0, worldX, worldY, 2, stats[10], false);
                }
                release();
            }
            break;

        case 4:
            if (isEnded()) {
                release();
            }
            break;

        case 5:
            updateBounds(1);
            if (intersects(attackBoxOrBounds, player.explosionBox))
                player.takeDamage(50, this);
            if (isEnded()) {
                release();
            }
            break;
        }
        // This runs after the state switch, so an active leader in state 20 releases the actor
        // whatever its state is.
        if (isLeaderActive())
            release();
    }

    private boolean isBoss() {
        // Needs both positive health and stats[13] exactly 10000.
        return health > 0 && stats[13] == 10000;
    }

    private boolean isBusy() {
        return isVehicle() || isBuilding() || kind == 2 || isSiegeUnit()
                || isBonusType();
    }

    private static boolean isLeaderActive() {
        return leader != null && leader.isActive() && leader.isInState(20);
    }

    private boolean isBuildingAttackItem() {
        return isBuilding() && stats[12] == 4;
    }

    private boolean isSpecialKind() {
        return kind == 6 || stats[18] == 1;
    }

    private boolean canBeTargeted() {
        boolean result = false;
        // Kinds 6 and 7 use the state list below. The rest go by flight state, or exclude heavy
        // ground units with stats[7] equal to 1.
        if (kind != 6 && kind != 7) {
            if (isFlying()) {
                switch (state) {
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 83:
                case 89:
                case 90:
                    break;
                default:
                    result = true;
                    break;
                }
            } else if (!isHeavyUnit() || stats[7] != 1) {
                result = true;
            }
        } else {
            switch (state) {
            case 11:
            case 12:
            case 13:
            case 16:
            case 17:
            case 18:
            case 22:
            case 23:
            case 24:
            case 28:
            case 29:
            case 34:
            case 44:
            case 45:
            case 56:
            case 63:
            case 67:
                return result;
            // State 40 is targetable while the vehicle moves, regardless of flags, health or
            // height.
            case 40:
                if (isVehicleMoving()) {
                    return true;
                }
                break;
            default:
                break;
            }
            // Otherwise flag 128 or 32 is needed, with non-negative height and positive health.
            if ((hasExtraFlag(128) || hasExtraFlag(32)) && worldZ >= 0 && health > 0) {
                result = true;
            }
        }
        return result;
    }

    // [21] に 1〜2 の乱数、[22] に進行度に応じた値を設定
    private void rollAttackParams() {
        timers[21] = GLLib.random(1, 2);
        // The thresholds are inclusive: 60 or more gives 210, 40 to 59 gives 105.
        if (stageProgress >= 60) {
            timers[22] = 210;
        } else if (stageProgress >= 40) {
            timers[22] = 105;
        } else {
            timers[22] = 0;
        }
    }

    private boolean enterDeath() {
        boolean needsUpdate = false;

        if (health > 0) {
            updateBounds(100);
            // A living actor only reports collisions while its bounds meet the camera rect.
            if (intersects(bounds, Game.cameraRect))
                collisionResult(this);
        } else {
            if (getAnimation().collectPoints(getFrameId(), 1, spawnOffset) != null) {
                GLLib.log(new StringBuffer(" Enter DEATH state , anim :")
                        .append(getSequence()).toString());
            } else {
                // While the player uses a special in state 10, the death transition is deferred,
                // and false is returned so it is retried later.
                if (state == 10 && player.isSpecialAttacking())
                    return needsUpdate;

                // State 34 takes priority over the state 5 to 8 range. Heavy units always go to 61.
                if (isInState(34)) {
                    if (isHeavyUnit())
                        moveBy(61);
                    else
                        moveBy(13);
                } else if (state >= 5 && state <= 8) {

                    if (!isVehicleMoving()) {
                        if (isHeavyUnit())
                            moveBy(61);
                        else
                            moveBy(55);
                    } else
                        moveBy(12);
                } else {
                    if (isHeavyUnit())
                        moveBy(61);
                    else
                        moveBy(12);
                }

                GLLib.log(new StringBuffer(" Enter DIE state , anim :")
                        .append(getSequence()).toString());
            }
            // true is returned only for a dead actor whose death handling was not deferred.
            needsUpdate = true;
        }
        return needsUpdate;
    }

    private boolean hasLeaderFlag() {
        return Actor.hasAnyBit(extraFlags, 0x400);
    }

    public static void resetGame() {
        Game.levelTime = 0;
        Game.enemiesKilled = 0;
        Game.waveIndex = 0;
        Game.waveActive = false;
        Game.waveCleared = false;
        Game.currentWave = null;
        Game.nextWave = null;
        Game.waveTarget = null;
        Game.waveSpawner = null;
        Game.waveData = null;
        Game.bossWave = false;
        Game.eventCount = 0;
        Actor.allKindsActive = true;
        Actor.hidden = false;
        Actor.cameraZoneA = null;
        Actor.cameraZoneB = null;
        Actor.loadingFlag = false;
        Actor.attackMode = false;
        Actor.bonusActive = false;
        Actor.countdownLength = 0;
        Actor.countdownStart = 0;
        Actor.pauseFlag = false;
        Actor.cacheSize2 = 0x200;
        Game.resetCamera();
        Game.resetEffects();
        // Pools are released before their counts are zeroed, because releaseAll is given the
        // arrays while the old entries are still in them.
        Actor.releaseAll(enemies);
        Actor.releaseAll(units);
        Actor.releaseAll(candidates);
        Actor.releaseAll(Actor.activeTargetActors);
        Actor.enemyCount = 0;
        Actor.unitCount = 0;
        Actor.candidateCount = 0;
        Actor.activeTargetCount = 0;
        Actor.target = null;
        ObjectDef.clearEntries();
        Actor.clearSlots();
        Actor.timeScale = 100;
        Game.resetEvents();
        Game.eventScript = null;
        Game.eventRunning = false;
        Game.eventActor = null;
        Game.eventTarget = null;
        Game.eventData = null;
        Game.cutscenePlaying = false;
        Game.cutsceneSkipped = false;
        Game.inputLocked = false;
        Game.hudHidden = false;
        Game.scrollLocked = false;
        Game.autoScroll = false;
        Game.shakeActive = false;
        Game.shakeTimer = 0;
        Game.firstFrame = true;
        Game.paused = false;
        Game.pendingMessage = null;

        Actor.focusSprite = null;
        Actor.leader = null;
        Game.selectedIndex = -1;
    }

    private boolean isEngaged() {
        return isVehicle() || kind == 10 || kind == 8 || kind == 1;
    }

    private void updateAI() {
        boolean flag;
        switch (stats[10])
        {

        case 0:
            if (intersects(player.explosionBox, bounds)
                    && (!player.isInState(10) && !player.isDodging())) {
                addFlags(32);
            } else {
                // Clearing 160 drops both 128 and 32, not just the 32 set above.
                clearFlags(160);
            }
            break;
        case 1:
            if (Game.activeDialog == null || Game.activeDialog.hasStage(3))
                break;
            else if ((isEnded()) && (this == player.companion)) {
                player.releaseCompanion();
            }
            break;
        case 2:
            if (partner != null) {
                // x is the partner's bounds centre, because the shift applies after the addition.
                setWorldPosition(
                        partner.bounds[0] + partner.bounds[2] >> 1,
                        partner.worldY + partner
                                .scaleByPercent(-25600));
                partner.clampPosition();
            }

            break;
        case 3:
            if (partner != null) {
                setWorldPosition(
                        partner.bounds[0] + partner.bounds[2] >> 1,
                        partner.worldY + partner
                                .scaleByPercent(-25600));
                partner.clampPosition();
            }

            break;
        case 4:
            flag = intersects(player.explosionBox, bounds) && (!player.isInState(10) && !player.isDodging());
            // 160 covers flags 128 and 32. Once set, they are cleared after 64 frames. A new
            // trigger then waits until reactTimer passes 128, and reactTimer 0 means ready at
            // once.
            if (hasExtraFlag(160)) {
                ++reactTimer;
                if (reactTimer > 64) {
                    clearFlags(160);
                    reactTimer = 1;
                }
            } else if (reactTimer > 0) {
                reactTimer++;
                if (reactTimer > 128 && flag) {
                    addFlags(32);
                    reactTimer = 1;
                }
            } else if (flag) {
                addFlags(32);
                reactTimer = 1;
            }
            break;
        }
    }

    // 同行者の位置をカメラ範囲内に収める
    private void clampPosition() {
        // Does nothing without a companion or when the companion is owned by this actor.
        if ((companion == null) || companion.owner != null
                && companion.owner == this)
            return;
        // Half the companion's width is used so the whole body stays inside the camera rect. The
        // left margin is 1280 and the others are 15360.
        int halfCompanionWidth = (companion.bounds[2] - companion.bounds[0]) / 2;
        int minX = Game.cameraRect[0] + halfCompanionWidth;
        int leftMargin = 0x0500;
        minX = minX + leftMargin;
        int minY = Game.cameraRect[1];
        int topMargin = 0x3C00;
        minY = minY + topMargin;
        int maxX = Game.cameraRect[2] - halfCompanionWidth;
        int rightMargin = 0x3C00;
        maxX = maxX - rightMargin;
        int maxY = Game.cameraRect[3];
        int bottomMargin = 0x3C00;
        maxY = maxY - bottomMargin;

        // The right and bottom checks run after the left and top ones. If the camera rect is
        // smaller than the margins, the right and bottom limits win.
        if (companion.worldX < minX)
            companion.worldX = minX;
        if (companion.worldY < minY)
            companion.worldY = minY;
        if (companion.worldX > maxX)
            companion.worldX = maxX;
        if (companion.worldY > maxY)
            companion.worldY = maxY;
    }

    Actor attacker = null;
	// The unit's own hit rect in world space.
    int[] bodyBox = new int[4];
    int flags;
    int phase;
    Actor owner;
    int cooldown;
    int group;
    int velX;
    int velY;
    boolean active;
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    // hitBoxOrBounds and attackBoxOrBounds start as the boxes that updateBounds fills as hitBox
    // and attackBox; resetBoxes points them at bounds.
    {
        hitBoxOrBounds = hitBox;
        attackBoxOrBounds = attackBox;
    }
    int lastHitId;
    /**
     * Type 28 triggers wait until this is 0 or below.
     */
    public static int vehicleTargetCount;

    // Rect indices: 0=left, 1=top, 2=right, 3=bottom
    private static final int ZONE_LEFT = 0;
    private static final int ZONE_TOP = 1;
    private static final int ZONE_RIGHT = 2;
    private static final int ZONE_BOTTOM = 3;
    private static int layer0RectCount;
    private static int layer1RectCount;
    private static int layer2RectCount;
    static Actor leader2;
    private static final int MAX_RENDERERS = 10;

    private void runAction()
    {
        // Shared index for the linked-unit loops. The case for types 12 and 19 also uses it as a
        // flag, where 1 means the player is the target.
        int i = 0;
        // Triggers run only while the player has health. Type 20 is the exception and also runs
        // while the player is in state 45.
        if (player.health > 0 || player.isInState(45) && stats[10] == 20)
        {
            int cinematic = -1;
            short type = stats[10];
            // The labeled blocks choose what runs after the switch. break watchDestroyed goes to
            // the types 0 and 1 loop, break watchInteract to the types 2 and 3 loop, a plain break
            // to the shared block, and break done straight to release().
            done:
            {
                watchDestroyed:
                {
                    watchInteract:
                    {
                        switch (type)
                        {
                            case 0:
                                cinematic = Cinematic.findCinematicIndex(stats[18]);
                                break watchDestroyed;
                            case 1:
                                break watchDestroyed;
                            case 2:
                                cinematic = Cinematic.findCinematicIndex(stats[18]);
                                break watchInteract;
                            case 3:
                                break watchInteract;
                            case 4:
                            case 5:
                            case 8:
                            case 16:
                            case 18:
                                if (Actor.isTouching(this))
                                {
                                    break;
                                }
                                return;
                            case 6:
                            case 7:
                            {
                                // Waits while any watched unit that exists cannot be interacted
                                // with. Ids that find no unit are ignored.
                                for (int k = 0; k < 3; k++)
                                {
                                    Actor unit = findUnitById(stats[k + 15]);
                                    if (unit != null && !unit.canInteract(true))
                                        return;
                                }
                                // When a cinematic is found, the linked units are left untouched.
                                int index = Cinematic.findCinematicIndex(stats[18]);
                                if (index >= 0)
                                {
                                    Game.startCinematic(index, true);
                                    release();
                                    return;
                                }
                                for (; i < 3; i++)
                                {
                                    Actor linked = findUnitById(stats[i + 18]);
                                    if (linked != null)
                                    {
                                        if (type == 6)
                                            linked.setActive();
                                        else
                                            linked.setInactive();
                                    }
                                }
                                release();
                                return;
                            }
                            case 9:
                            {
                                Actor unit;
                                // A non-positive id, or the player's own group id, watches the
                                // player.
                                if (stats[15] > 0 && stats[15] != player.group)
                                    unit = findUnitById(stats[15]);
                                else
                                    unit = player;
                                unit.updateBounds(100);
                                boolean valid = isValidTarget(unit);
                                // Not destroyed: the linked units follow the target's validity on
                                // every call.
                                for (; i < 3; i++)
                                {
                                    Actor linked = findUnitById(stats[i + 18]);
                                    if (linked != null)
                                    {
                                        if (valid)
                                            linked.setActive();
                                        else
                                            linked.setInactive();
                                    }
                                }
                                return;
                            }
                            case 10:
                                if (!player.hasTriggered(this) && player.isReady() && isValidTarget(player))
                                {
                                    Game.notifyEvent(6);
                                    release();
                                    SaveState.takeSnapshot();
                                    triggerAlert();
                                }
                                return;
                            case 11:
                                break;
                            case 12:
                            case 19:
                            {
                                // Cleared on every call, whether or not the trigger fires.
                                clearDrawFlags(0x300);
                                if (Game.activePopup == null && !player.hasTriggered(this) && player.isReady())
                                {
                                    int[] rect = null;
                                    // i != 0: the player itself is the target
                                    if (stats[15] <= 0)
                                        i = 1;
                                    Actor unit;
                                    if (i == 0)
                                    {
                                        unit = findUnitById(stats[15]);
                                        if (unit != null)
                                        {
                                            unit.updateBounds(2);
                                            rect = clampToScreen(scaledRect(unit.bounds, true));
                                        }
                                    }
                                    else
                                    {
                                        unit = player;
                                    }
                                    if (isValidTarget(player))
                                    {
                                        int index = Cinematic.findCinematicIndex(stats[18]);
                                        // A player target needs ability 0x40000000. A unit target
                                        // counts only when its scaled bounds, clamped to the
                                        // screen, are visible.
                                        if (unit != null && (i != 0 && Actor.hasAbility(0x40000000) || i == 0 && Game.isRectVisible(rect)))
                                        {
                                            if (i != 0)
                                                Game.notifyEvent(15);
                                            if (player.isInState(8) && !player.hasStatusFlag(256))
                                                player.cancelAction();
                                            if (index >= 0)
                                                Game.startCinematic(index, true);
                                            // Type 19 is only deactivated, so it can be turned on
                                            // again. Other types are destroyed.
                                            if (type == 19)
                                            {
                                                setInactive();
                                                return;
                                            }
                                            release();
                                        }
                                        return;
                                    }
                                    // When the player is outside the trigger, the player's
                                    // attacker link to this trigger is dropped.
                                    if (player.attacker == this)
                                    {
                                        player.attacker = null;
                                        return;
                                    }
                                }
                                return;
                            }
                            case 13:
                            {
                                // countdownStart holds the start time and countdownLength the length, both
                                // measured against SaveState.levelClock. While countdownLength is 0,
                                // neither check below runs.
                                if (countdownLength != 0 && SaveState.levelClock - countdownStart >= countdownLength)
                                {
                                    // Clearing countdownLength and countdownStart stops both checks on later
                                    // calls.
                                    cooldown = 0;
                                    Game.stopSound(61);
                                    countdownLength = 0;
                                    countdownStart = 0;
                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                    if (index >= 0)
                                    {
                                        Game.startCinematic(index, true);
                                        release();
                                        return;
                                    }
                                    release();
                                    return;
                                }
                                // Tick once per second during the last 30 seconds
                                if (countdownLength != 0 && countdownStart != 0 && SaveState.levelClock - countdownStart >= countdownLength - 30000 && !Game.isPaused()
                                        && (countdownLength - (SaveState.levelClock - countdownStart)) / 1000 != cooldown)
                                {
                                    // cooldown keeps the whole seconds left, so the sound plays
                                    // once each time that number drops. For example, countdownLength
                                    // 60000 with 45500 elapsed leaves 14500 ms and cooldown 14.
                                    // With countdownStart 0 there is no ticking, but expiry is still
                                    // checked.
                                    cooldown = (countdownLength - (SaveState.levelClock - countdownStart)) / 1000;
                                    Game.playSound(61, 1);
                                }
                                return;
                            }
                            case 14:
                                if (isValidTarget(player))
                                {
                                    player.moveBy(39);
                                    player.addFlag(1);
                                    Game.startEffect(16, 16, 0x7fffff7b, 70);
                                    break done;
                                }
                                return;
                            case 15:
                                if (isValidTarget(player))
                                {
                                    player.waypoint = ObjectDef.findEntry(stats[15]);
                                    player.moveBy(47);
                                    Game.beginSequence();
                                    break done;
                                }
                                return;
                            case 17:
                            {
                                // Needs the player in state 52 with an owner. The owner is moved
                                // when stats[15] is -1 or no unit of that type is found.
                                if (isValidTarget(player) && player.owner != null && player.isInState(52))
                                {
                                    Actor unit = null;
                                    if (stats[15] != -1)
                                        unit = findUnitByType(stats[15]);
                                    if (unit == null)
                                        unit = player.owner;
                                    if (unit.waypoint != null)
                                        unit.moveTowards(unit.waypoint.posX, unit.waypoint.posY, GLLib.toFixed(unit.waypoint.hitX));
                                    unit.moveBy(1);
                                    break done;
                                }
                                return;
                            }
                            case 20:
                            {
                                // A player in state 47 must also have worldY past the waypoint's
                                // posY.
                                if (player.isStanding() && (!player.isInState(47) || player.worldY > player.waypoint.posY) && isValidTarget(player))
                                {
                                    // Here stats[15], not stats[18], holds the cinematic id. When
                                    // a cinematic starts, the level is not completed on this call.
                                    int index = Cinematic.findCinematicIndex(stats[15]);
                                    if (index >= 0)
                                    {
                                        Game.startCinematic(index, true);
                                        release();
                                        return;
                                    }
                                    Game.completeLevel();
                                }
                                return;
                            }
                            case 22:
                            {
                                Actor unit = findUnitById(stats[15]);
                                // Only a unit of kind 0 with stats[4] 18 drives this trigger. Its
                                // stats[6] (45, 47, 49 or 51) selects the character, 0 to 3, that
                                // engages it and its resting animation; stats[6] + 1 is the
                                // engaged animation.
                                if (unit != null && unit.kind == 0 && unit.stats[4] == 18)
                                {
                                    updateBounds(2);
                                    if (intersects(bounds, player.bodyBox))
                                    {
                                        boolean flag;
                                        switch (unit.stats[6])
                                        {
                                            case 45:
                                                flag = Actor.selectedCharacter == 0;
                                                break;
                                            case 47:
                                                flag = Actor.selectedCharacter == 1;
                                                break;
                                            case 49:
                                                flag = Actor.selectedCharacter == 2;
                                                break;
                                            case 51:
                                                flag = Actor.selectedCharacter == 3;
                                                break;
                                            default:
                                                flag = false;
                                                break;
                                        }
                                        if (flag)
                                        {
                                            // Actor.switchEngaged is static, so all type 22
                                            // triggers share it.
                                            Actor.switchEngaged = true;
                                            unit.setSequence(unit.stats[6] + 1, -1);
                                        }
                                        // cooldown makes the stats[19] cinematic for the 49
                                        // variant start at most once per trigger, and it is set
                                        // even when no cinematic is found.
                                        if (cooldown == 0 && unit.stats[6] == 49)
                                        {
                                            int index = Cinematic.findCinematicIndex(stats[19]);
                                            if (index >= 0)
                                                Game.startCinematic(index, true);
                                            cooldown = 1;
                                        }
                                    }
                                    else
                                    {
                                        Actor.switchEngaged = false;
                                        unit.setSequence(unit.stats[6], -1);
                                    }
                                    if (intersects(player.attackBox, bounds) && Actor.switchEngaged)
                                    {
                                        switch (unit.stats[6])
                                        {
                                            case 45:
                                                if (player.isInState(58) && intersects(bounds, Game.viewRect) && intersects(player.bodyBox, bounds))
                                                {
                                                    // Without a cinematic this variant does nothing and
                                                    // the trigger stays.
                                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                                    if (index >= 0)
                                                    {
                                                        Game.startCinematic(index, true);
                                                        Actor.switchEngaged = false;
                                                        release();
                                                        return;
                                                    }
                                                }
                                                return;
                                            case 47:
                                                // + binds tighter than >>, so this is the horizontal
                                                // centre of bounds; for example, 100 and 300 give
                                                // 200.
                                                if (player.isInState(59) && player.facesPoint(bounds[0] + bounds[2] >> 1))
                                                {
                                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                                    if (index >= 0)
                                                    {
                                                        Game.startCinematic(index, true);
                                                        Actor.switchEngaged = false;
                                                        release();
                                                        return;
                                                    }
                                                }
                                                return;
                                            case 49:
                                                // The player's body top and bottom must lie strictly
                                                // between the zone's top and bottom.
                                                if (player.isInState(60) && player.facesPoint(bounds[0] + bounds[2] >> 1) && player.bodyBox[ZONE_TOP] > bounds[ZONE_TOP]
                                                        && player.bodyBox[ZONE_BOTTOM] < bounds[ZONE_BOTTOM])
                                                {
                                                    // In this variant, stats[18] is a linked unit of
                                                    // kind 27 and stats[20] is the cinematic id.
                                                    Actor linked = findUnitById(stats[18]);
                                                    if (linked != null && linked.kind == 27)
                                                    {
                                                        int index = Cinematic.findCinematicIndex(stats[20]);
                                                        if (index >= 0)
                                                            Game.startCinematic(index, true);
                                                        Game.notifyEvent(48);
                                                        linked.setInactive();
                                                        Actor.switchEngaged = false;
                                                        release();
                                                        Game.activeHint = null;
                                                        return;
                                                    }
                                                }
                                                return;
                                            case 51:
                                                if (player.isInState(61) && intersects(bounds, Game.viewRect))
                                                {
                                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                                    if (index >= 0)
                                                    {
                                                        Game.startCinematic(index, true);
                                                        Actor.switchEngaged = false;
                                                        release();
                                                        return;
                                                    }
                                                }
                                                return;
                                            default:
                                                return;
                                        }
                                    }
                                }
                                return;
                            }
                            case 23:
                            {
                                if (findUnitById(stats[15]).isInState(9))
                                {
                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                    if (index >= 0)
                                    {
                                        Game.startCinematic(index, true);
                                        break done;
                                    }
                                }
                                return;
                            }
                            case 24:
                            case 25:
                            {
                                // Type 24 runs only in game mode 0 and type 25 only in mode 1.
                                if (type == 24 && Game.gameMode != 0 || type == 25 && Game.gameMode != 1 || !isValidTarget(player))
                                    return;
                                int index = Cinematic.findCinematicIndex(stats[18]);
                                if (index >= 0)
                                    Game.startCinematic(index, true);
                                release();
                                return;
                            }
                            case 26:
                            {
                                // When a cinematic is found, the trigger stays alive and the
                                // linked units are untouched.
                                if (player.isMounted())
                                {
                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                    if (index >= 0)
                                    {
                                        Game.startCinematic(index, true);
                                        return;
                                    }
                                    for (; i < 3; i++)
                                    {
                                        Actor linked = findUnitById(stats[i + 18]);
                                        if (linked != null)
                                            linked.setActive();
                                    }
                                    release();
                                }
                                return;
                            }
                            case 28:
                            {
                                if (leader2.isVisibleToPlayer() && leader2.isInState(13) && vehicleTargetCount <= 0)
                                {
                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                    if (index >= 0)
                                    {
                                        Game.startCinematic(index, true);
                                        release();
                                        return;
                                    }
                                }
                                return;
                            }
                            case 29:
                            {
                                // The player's bounds are refreshed before the touch and target
                                // checks.
                                player.updateBounds(100);
                                if (Actor.isTouching(this) && isValidTarget(player))
                                {
                                    if (player.isInState(8) && !player.hasStatusFlag(256))
                                    {
                                        player.cancelAction();
                                        return;
                                    }
                                    // On the second path, stats[19] replaces stats[18] as the
                                    // cinematic id. The trigger is destroyed even when none is
                                    // found.
                                    int index = Cinematic.findCinematicIndex(Game.isSecondPath() ? stats[19] : stats[18]);
                                    if (index >= 0)
                                        Game.startCinematic(index, true);
                                    break done;
                                }
                                return;
                            }
                            default:
                                return;
                        }
                        // Shared by types 4, 5, 8, 11, 16 and 18
                        Actor unit;
                        if (stats[15] > 0 && stats[15] != player.group)
                        {
                            unit = findUnitById(stats[15]);
                        }
                        else
                        {
                            unit = player;
                            // With no unit id, the player must be able to activate. Type 18 also
                            // lets a standing player through.
                            if (stats[15] <= 0 && !player.canActivate() && (type != 18 || !player.isStanding()))
                                return;
                        }
                        unit.updateBounds(100);
                        // The 0x2000000 flag latches on any call where the target is not valid.
                        // Nothing in this method clears it, so from then on the trigger below
                        // cannot fire.
                        if (!isValidTarget(unit))
                            addFlag(0x2000000);
                        if (isValidTarget(unit) && !hasStatusFlag(0x2000000))
                        {
                            // A player in state 8 without status flag 256 is made to cancel, and
                            // the trigger waits for a later call.
                            if (unit == player && player.isInState(8) && !player.hasStatusFlag(256))
                            {
                                player.cancelAction();
                                return;
                            }
                            // Type 11 only raises Game.flagTriggered and stays alive, so the flag
                            // is raised again on every valid call.
                            if (type == 11)
                            {
                                Game.flagTriggered = true;
                                return;
                            }
                            int index = Cinematic.findCinematicIndex(stats[18]);
                            if (index >= 0)
                            {
                                Game.startCinematic(index, true);
                                // Type 16 is never destroyed, so it can fire again.
                                if (type != 16)
                                    release();
                                return;
                            }
                            for (; i < 3; i++)
                            {
                                Actor linked = findUnitById(stats[i + 18]);
                                if (linked != null)
                                {
                                    // Types 4, 16 and 18 activate the linked units, type 8
                                    // destroys them and type 5 deactivates them.
                                    if (type != 4 && type != 18 && type != 16)
                                    {
                                        if (type == 8)
                                            linked.release();
                                        else
                                            linked.setInactive();
                                    }
                                    else
                                    {
                                        linked.setActive();
                                    }
                                }
                            }
                            if (type != 16)
                                break done;
                        }
                        return;
                    }
                    // Types 2 and 3: wait until the watched units can be interacted with
                    if (!player.isReady() && !player.isMounted())
                        return;
                    boolean allMet = true;
                    for (int k = 0; k < 3; k++)
                    {
                        if (stats[k + 15] > 0 && stats[k + 18] > 0)
                        {
                            Actor unit = findUnitById(stats[k + 15]);
                            // A watched id that finds no unit counts as met here.
                            if (unit != null && !unit.canInteract(true))
                            {
                                allMet = false;
                            }
                            else
                            {
                                // A cinematic found for stats[18] replaces the linking: it starts
                                // on the first met slot and the trigger is destroyed.
                                if (cinematic >= 0)
                                {
                                    Game.startCinematic(cinematic, true);
                                    release();
                                    return;
                                }
                                Actor linked = findUnitById(stats[k + 18]);
                                if (linked != null)
                                {
                                    if (type == 2)
                                        linked.setActive();
                                    else
                                        linked.setInactive();
                                }
                            }
                        }
                    }
                    // The trigger is destroyed only once every used slot is met. Until then, the
                    // met slots are applied again on each call.
                    if (allMet)
                        break done;
                    return;
                }
                // Types 0 and 1: wait until the watched units are destroyed
                boolean allMet = true;
                for (int k = 0; k < 3; k++)
                {
                    // Slot k pairs watched stats[15 + k] with linked stats[18 + k]. A slot is
                    // skipped unless its linked id is positive.
                    if (stats[k + 15] >= -1 && stats[k + 18] > 0)
                    {
                        Actor unit = findUnitById(stats[k + 15]);
                        // A watched id of -1 counts as met at once. An id that finds no unit
                        // counts as unmet here, unlike in the types 2 and 3 loop.
                        if (unit != null && unit.isDestroyed() || stats[k + 15] == -1)
                        {
                            if (cinematic >= 0)
                            {
                                Game.startCinematic(cinematic, true);
                                release();
                                return;
                            }
                            Actor linked = findUnitById(stats[k + 18]);
                            if (linked != null)
                            {
                                if (type == 0)
                                    linked.setActive();
                                else
                                    linked.setInactive();
                            }
                        }
                        else
                        {
                            allMet = false;
                        }
                    }
                }
                if (!allMet)
                    return;
            }
            release();
        }
    }

    private void updateActive()
    {
        // Zones are not updated while the player is in state 61.
        if (!player.isInState(61))
        {
            boolean playerNearby = isInside(player.bodyBox, bounds);

            // A zone held in both slots is kept only as cameraZoneA.
            if (cameraZoneB == cameraZoneA)
            {
                cameraZoneB = null;
            }

            // Check activation condition based on stats[9]
            boolean conditionMet = false;
            // When stats[9] is 0, either facing qualifies. Otherwise bit 16 allows facing right
            // and bit 1 allows facing left.
            if (stats[9] == 0)
                conditionMet = true;
            if (!conditionMet)
            {
                if (Actor.hasAnyBit(stats[9], 16) && player.isFacingRight())
                    conditionMet = true;
                if (!conditionMet && Actor.hasAnyBit(stats[9], 1) && !player.isFacingRight())
                    conditionMet = true;
            }

            boolean active = conditionMet & playerNearby;

            boolean isLeader = stats[5] == 1;

            // A leader zone (stats[5] 1) that already holds a camera slot stays attached after the
            // player leaves it.
            if (active || (isLeader && cameraZoneA == this) || (isLeader && cameraZoneB == this))
            {
                attachCamera(isLeader);
            }
            else
            {
                // Actor left zone - deactivate if we were the current zone
                if (cameraZoneA == this)
                {
                    cameraZoneA = null;
                    // Status flag 64 is set only on the call that releases a camera slot.
                    addFlag(64);
                }
                else if (cameraZoneB == this)
                {
                    cameraZoneB = null;
                    addFlag(64);
                }
            }
        }
    }

    /**
     * Reset the camera bounds to the full screen area.
     */
    public static void resetCameraLimits()
    {
        // Area sizes are shifted left by 8 to match the 8.8 bounds. Area 5 is used in extended or
        // overlay view, area 4 otherwise.
        cameraLimits[ZONE_LEFT] = 0;
        cameraLimits[ZONE_TOP] = 0;
        if (Game.hasExtendedView() || Game.hasOverlayView())
        {
            cameraLimits[ZONE_RIGHT] = SpriteSoundManager.getLayerWidth(5) << 8;
            cameraLimits[ZONE_BOTTOM] = SpriteSoundManager.getLayerHeight(5) << 8;
        }
        else
        {
            cameraLimits[ZONE_RIGHT] = SpriteSoundManager.getLayerWidth(4) << 8;
            cameraLimits[ZONE_BOTTOM] = SpriteSoundManager.getLayerHeight(4) << 8;
        }
    }

    /**
     * Starts from full screen bounds and narrows them by the active camera zones.
     */
    public static void applyCameraZones()
    {
        resetCameraLimits();

        if (cameraZoneA != null)
        {
            // Bits of stats[6] choose which edges a zone changes: 1 left, 2 top, 4 right, 8
            // bottom.
            if (Actor.hasAnyBit(cameraZoneA.stats[6], 1))
                cameraLimits[ZONE_LEFT] = GLLib.max(cameraLimits[ZONE_LEFT], cameraZoneA.bounds[ZONE_LEFT]);
            if (Actor.hasAnyBit(cameraZoneA.stats[6], 2))
                cameraLimits[ZONE_TOP] = GLLib.max(cameraLimits[ZONE_TOP], cameraZoneA.bounds[ZONE_TOP]);
            if (Actor.hasAnyBit(cameraZoneA.stats[6], 4))
                cameraLimits[ZONE_RIGHT] = GLLib.min(cameraLimits[ZONE_RIGHT], cameraZoneA.bounds[ZONE_RIGHT]);
            if (Actor.hasAnyBit(cameraZoneA.stats[6], 8))
                cameraLimits[ZONE_BOTTOM] = GLLib.min(cameraLimits[ZONE_BOTTOM], cameraZoneA.bounds[ZONE_BOTTOM]);
        }

        // cameraZoneB is combined on top of the result already shaped by cameraZoneA.
        if (cameraZoneB != null)
        {
            if (Actor.hasAnyBit(cameraZoneB.stats[6], 1))
                cameraLimits[ZONE_LEFT] = GLLib.max(cameraLimits[ZONE_LEFT], cameraZoneB.bounds[ZONE_LEFT]);
            if (Actor.hasAnyBit(cameraZoneB.stats[6], 2))
                cameraLimits[ZONE_TOP] = GLLib.max(cameraLimits[ZONE_TOP], cameraZoneB.bounds[ZONE_TOP]);
            if (Actor.hasAnyBit(cameraZoneB.stats[6], 4))
                cameraLimits[ZONE_RIGHT] = GLLib.min(cameraLimits[ZONE_RIGHT], cameraZoneB.bounds[ZONE_RIGHT]);
            if (Actor.hasAnyBit(cameraZoneB.stats[6], 8))
                cameraLimits[ZONE_BOTTOM] = GLLib.min(cameraLimits[ZONE_BOTTOM], cameraZoneB.bounds[ZONE_BOTTOM]);
        }
    }

    /**
     * stats[5] values 0, 1 and 2 pick layer0Rects, layer1Rects and layer2Rects; other values store nothing. Each
     * count grows by one per call.
     */
    private void saveBounds()
    {
        if (stats[5] == 0)
        {
            layer0Rects[layer0RectCount] = scaledRect(bounds, true);
            layer0RectCount++;
        }
        else if (stats[5] == 1)
        {
            layer1Rects[layer1RectCount] = scaledRect(bounds, true);
            layer1RectCount++;
        }
        else if (stats[5] == 2)
        {
            layer2Rects[layer2RectCount] = scaledRect(bounds, true);
            layer2RectCount++;
        }
    }

    /**
     * Clear renderer slots.
     */
    static void clearSlots()
    {
        // Only the first MAX_RENDERERS slots are cleared.
        rendererCount = 0;
        for (int i = 0; i < MAX_RENDERERS; i++)
        {
            renderers[i] = null;
        }
    }

    /**
     * Update all active renderers.
     */
    static void updateRenderers()
    {
        for (int i = 0; i < rendererCount; i++)
        {
            // Each renderer is updated and then rendered before the next one, in slot order.
            renderers[i].update();
            renderers[i].render();
        }
    }

    /**
     * With halfSize, x goes through GLLib.fromFixed like the scroll does. Otherwise x must already be in
     * the units GLLib.fromFixed returns.
     */
    static int toScreenX(int x, boolean halfSize)
    {
        if (halfSize)
        {
            return GLLib.fromFixed(x) - GLLib.fromFixed(Game.scrollX);
        }
        return x - GLLib.fromFixed(Game.scrollX);
    }

    /**
     * Moves the rect in place, adding dx to left and right and dy to top and bottom.
     */
    static void fillRectRange(int[] bounds, int dx, int dy)
    {
        bounds[0] += dx;
        bounds[2] += dx;
        bounds[1] += dy;
        bounds[3] += dy;
    }

    /**
     * Each edge is combined with the same edge of zone, and bounds is changed in place.
     */
    private static void clip(int[] bounds, int[] zone)
    {
        bounds[0] = GLLib.max(bounds[0], zone[0]);
        bounds[1] = GLLib.max(bounds[1], zone[1]);
        bounds[2] = GLLib.min(bounds[2], zone[2]);
        bounds[3] = GLLib.min(bounds[3], zone[3]);
    }

    /**
     * All four values zero marks an unset rect; moveWithCollision falls back to bounds for such a
     * hitBox.
     */
    public static boolean isEmptyRect(int[] bounds)
    {
        return bounds[0] == 0 && bounds[1] == 0 && bounds[2] == 0 && bounds[3] == 0;
    }

    private boolean isInsideArea()
    {
        return isInside(bodyBox, cameraLimits);
    }

    /**
     * React to the player's attack when the attack box reaches this actor's hit box.
     */
    private void handlePlayerAttack()
    {
        // This also reacts while the player's attacker is this actor, even when the player is not
        // attacking.
        if ((player.isAttacking() || player.attacker == this) && intersects(hitBox, player.attackBox))
        {
            if (player.isInState(14) || player.isInState(15) || player.isInState(16))
            {
                if (isAgileUnit())
                {
                    if (!hasAnyBit(flags, 262144) && !hasAnyBit(flags, 1048576))
                    {
                        // && binds tighter than ||, so player state 15 always sets flag 262144,
                        // state 14 only when GLLib.random(0, 100) <= 50, and state 16 never. No return
                        // follows, so the hit reaction below still runs.
                        if (GLLib.random(0, 100) <= 50 && player.isInState(14) || player.isInState(15))
                        {
                            addFlag(262144);
                        }
                    }
                    else if (!isGuarding() && (!isInsideArea() || !hasAnyBit(flags, 1048576)))
                    {
                        retreat(true);
                        return;
                    }
                }
                else if (isArmoredUnit())
                {
                    // Every path in this branch returns, so a vulnerable actor skips the hit
                    // reaction below.
                    if (isInState(47) && phase == 0)
                    {
                        hitStun(player.attackPower());
                        moveBy(60);
                        return;
                    }
                    if (isInState(60))
                    {
                        hitStun(player.attackPower());
                        return;
                    }
                    if (hasAnyBit(flags, 1048576))
                    {
                        hitKnockdown(player.attackPower());
                        return;
                    }
                    if (!isInState(3) && !isInState(4))
                    {
                        moveBy(38);
                        return;
                    }
                    hitStun(player.attackPower());
                    reactTo(1, player);
                    return;
                }
            }
            // State 13 lands only once per hit id, while shouldFlinch() lands regardless.
            if (player.isInState(13) && lastHitId != getHitId() || shouldFlinch())
            {
                if (isInState(5))
                {
                    moveBy(0);
                }
                hitStun(player.attackPower());
                moveBy(5);
            }
            else if (player.isInState(14))
            {
                hitStun(player.attackPower());
                moveBy(6);
            }
            else if (player.isInState(15))
            {
                hitStun(player.attackPower());
                moveBy(7);
            }
            else if (player.isInState(16))
            {
                hitStun(player.attackPower());
                moveBy(8);
            }
            else if (player.isInState(17))
            {
                applyDamage(player.attackPower(), 0);
                stopMovement();
            }
        }
    }

    private boolean isSpecialState()
    {
        return state == 29;
    }

    /**
     * Move by the current velocity and resolve collisions with other units, slopes and the view edges.
     */
    private void moveWithCollision()
    {
        // Both the box copy and bounds move by the velocity before the collision test. worldX is
        // written only on a hit.
        if (velX != 0 || active)
        {
            int offset = -velX / 10;
            int fromY = GLLib.fromFixed(worldY);
            int toY = GLLib.fromFixed(worldY);
            int[] box = copyBox(bodyBox);
            int[] view = Game.viewRect;
            fillRectRange(box, velX, velY);
            fillRectRange(bounds, velX, velY);
            // A result of -1 means a unit was hit, and target holds it.
            int hit = collideBox(box, this);
            int margin = scaleByPercent(9216);
            GLLib.abs(offset);
            // A kind 10 target whose stats[12] is 8 or 2 does not block while it is in state 2.
            if (hit == -1 && target.isSolid() && (target.kind != 10 || target.stats[12] != 8 && target.stats[12] != 2 || !target.isInState(2)))
            {
                if (!target.isPassable())
                {
                    int[] rect;
                    if (!isEmptyRect(target.hitBox))
                    {
                        rect = target.hitBox;
                    }
                    else
                    {
                        rect = target.bounds;
                    }
                    // Moving right stops left of the rect and moving left stops right of it. When
                    // standing still, the side depends on which half of the rect worldX lies in.
                    if (velX > 0)
                    {
                        worldX = rect[0] - margin;
                    }
                    else if (velX >= 0 && worldX < (rect[0] + rect[2]) / 2)
                    {
                        worldX = rect[0] - margin;
                    }
                    else
                    {
                        worldX = rect[2] + margin;
                    }
                    if (isInState(31))
                    {
                        worldY = rect[1] - 2560;
                    }
                }
                if (isInState(17) || isInState(29))
                {
                    stopMovement();
                    hitStun(player.attackPower());
                    moveBy(18);
                    phase = 0;
                    Game.shakeScreen(6, 6, 5);
                }
                if (isInState(18))
                {
                    stopMovement();
                }
                updatePosition();
            }
            else
            {
                if (hit == -2 || hit > 0)
                {
                    // Continues only with a non-null leader, which becomes target; with no leader
                    // this returns.
                    int blocked = (target = leader) == null ? collideBox(bodyBox, this) : 0;
                    if (target == null || blocked != 0)
                    {
                        return;
                    }
                    // A kind 91 target keeps this actor inside its left and right bounds. In state
                    // 29, the actor stops instead when that edge lies beyond the view.
                    if (target.kind == 91)
                    {
                        int left = target.bounds[0];
                        int right = target.bounds[2];
                        if (velX > 0)
                        {
                            if (isSpecialState() && right > view[2])
                            {
                                return;
                            }
                            if (box[2] > right)
                            {
                                worldX = right - margin;
                            }
                        }
                        else
                        {
                            if (isSpecialState() && left < view[0])
                            {
                                return;
                            }
                            if (box[0] < left)
                            {
                                worldX = left + margin;
                            }
                        }
                    }
                    else
                    {
                        short lineX1;
                        short lineY1;
                        short lineX2;
                        short lineY2;
                        // Moving right tests the segment in stats[8] to stats[11]; moving left
                        // tests the one in stats[6], stats[7], stats[12] and stats[13]. The view
                        // is 8.8, hence >> 8, and a segment off the view is ignored.
                        if (velX > 0)
                        {
                            lineX1 = target.stats[8];
                            lineY1 = target.stats[9];
                            lineX2 = target.stats[10];
                            lineY2 = target.stats[11];
                            if (lineX1 > view[2] >> 8)
                            {
                                return;
                            }
                        }
                        else
                        {
                            lineX1 = target.stats[6];
                            lineY1 = target.stats[7];
                            lineX2 = target.stats[12];
                            lineY2 = target.stats[13];
                            if (lineX2 < view[0] >> 8)
                            {
                                return;
                            }
                        }
                        int fromX = GLLib.fromFixed(worldX);
                        // The probe reaches twice the velocity ahead of worldX.
                        int toX = GLLib.fromFixed(worldX + (velX << 1));
                        int crossing;
                        // The probe height is offset by -7680 or +1536, depending on which way the
                        // segment runs.
                        if (lineX1 < lineX2)
                        {
                            fromY -= 7680;
                            toY -= 7680;
                            crossing = GLLib.intersectSegments(lineX1, lineY1, lineX2, lineY2, fromX, fromY, toX, toY);
                        }
                        else
                        {
                            fromY += 1536;
                            toY += 1536;
                            crossing = GLLib.intersectSegments(lineX1, lineY1, lineX2, lineY2, fromX, fromY, toX, toY);
                        }
                        // On a crossing, the actor stops one margin short of the crossing point on
                        // its side of travel.
                        if (crossing == 1)
                        {
                            int crossX = GLLib.toFixed(GLLib.getIntersectX());
                            if (velX > 0)
                            {
                                worldX = crossX - margin;
                            }
                            else
                            {
                                worldX = crossX + margin;
                            }
                        }
                    }
                    // A hit while in state 17 or 29 turns into state 18 with a screen shake.
                    if (isInState(17) || isInState(29))
                    {
                        setVelocity(velX, velY, 0);
                        hitStun(player.attackPower());
                        moveBy(18);
                        phase = 0;
                        Game.shakeScreen(6, 6, 5);
                    }
                    if (isInState(18))
                    {
                        stopMovement();
                    }
                    stopMovement();
                }
                if (isOutOfBounds(this))
                {
                    // In states 29 and 11, or with no horizontal motion, an actor out of bounds is
                    // left where it is.
                    if (isInState(29) || isInState(11) || velX == 0)
                    {
                        return;
                    }
                    int edgeMargin = scaleByPercent(8192);
                    // The gaps from nextX to each view edge pick the side, and the actor lands one
                    // edgeMargin inside it. For example, a view of 0 to 204800 with nextX 210000
                    // gives a negative right gap, so the right edge wins.
                    int nextX = worldX + velX;
                    // Snap back to the nearer view edge
                    worldX = view[2] - nextX < nextX - view[0] ? view[2] - edgeMargin : edgeMargin + view[0];
                    if (isInState(17))
                    {
                        setVelocity(velX, velY, 0);
                        moveBy(18);
                        phase = 0;
                        Game.shakeScreen(6, 6, 5);
                    }
                    stopMovement();
                }
                updatePosition();
            }
        }
    }
	
	private static int anchorX;
	private static int cellZ;
	int yOffset;
	int accel;
	int[] aimBox = new int[4];

	public ObjectDef waypoint = null;
	
	private void updateHeavyUnit() {
		int target = 0;
		if (timers[50] > 0) {
			timers[50] --;
		} else if (hasAnyBit(flags, 1048576)) {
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
						target = worldX + spawnOffset[0];
						int actorX = worldY + yOffset;
						Actor p = spawnChild(player, target, actorX, spawnOffset[1], 37, 36, 3, 16);
						p.timers[6] = timers[23];
						p.timers[9] = player.worldX;
						p.timers[10] = player.worldY;
						Game.playSound(60);
					}
					if (isEnded()) {
						enterSpawn(32);
						setAnim(-1);
					}
				} else if (phase == 0) {
					player.markTarget(2, this);
					if (Actor.isEventActive(6) && (Actor.activeEvent == null || !hasAnyBit(Actor.activeEvent.extraFlags, 32))) {
						Actor.cancelAction();
					}
					// Stay here until event 6 is over and either the animation has ended or player
					// state 25 is reached. Only heavy units go on to the grab.
					if (Actor.isEventActive(6) || (!isEnded() && !player.isInState(25)) || !isHeavyUnit()) {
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
				faceTarget(player);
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
						Actor p = spawnChild(this, worldX, worldY, 0, 37, 33, 3, 60);
						p.timers[6] = timers[23];
						p.timers[3] = 32;
						p.timers[7] = 0;
						p.timers[9] = worldX;
						p.timers[10] = worldY;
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
						spawnBonus(0, worldX, worldY, timers[21], stats[10], false);
						timers[21] = 0;
					}
					if (timers[22] > 0) {
						spawnBonus(1, worldX, worldY, timers[22], stats[10], false);
						timers[22] = 0;
					}
					Actor p = spawnChild(this, worldX, worldY, 0, 37, 49, 3, 60);
					p.timers[6] = timers[23];
					p.timers[3] = 32;
					p.timers[7] = 0;
					p.timers[9] = worldX;
					p.timers[10] = worldY;
					p.setSequence(p.getSequence(), 1);
					Actor.startTimer(4, 600);
					release();
				}
			}
			break;
			
		case 62 : //'>'
			if (!engageTarget() && !hasAnyBit(flags, 1048576)) {
				enterSpawn(-1);
			}
			break;
			
		case 63 : //'?'
			if (phase == 0) {
				if (waypoint != null) {
					setGrounded(worldX >= waypoint.posX);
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
					if (distance(worldX, worldY, waypoint.posX, waypoint.posY) <= actorSpeed >> 8) {
						setWorldPosition(waypoint.posX, waypoint.posY);
						// When width names an entry of type 4, the path continues from it. The
						// step counter and start point are reset so interpolation restarts from
						// this waypoint.
						if (waypoint.width == -1 || ObjectDef.findEntry(waypoint.width).entryType != 4) {
							stopMovement();
						} else {
							stats[16] = (short) waypoint.width;
							waypoint = ObjectDef.findEntry(waypoint.width);
							timers[13] = 0;
							timers[0] = worldX;
							timers[1] = worldY;
						}
					} else {
						moveTowards(waypoint.posX, waypoint.posY, actorSpeed);
					}
					if (GLLib.abs(posY - Game.cameraPos / (stats[10] == 100 ? 7 : 10)) < actorSpeed) {
						phase = 1;
					}
					if (stats[10] == 100) {
						if (worldX < player.worldX) {
							timers[7] = 1;
						} else {
							timers[7] = 16;
						}
					} else {
						timers[7] = 4;
					}
				} else {
					GLLib.debugTrace();
				}
			} else if (isEnded()) {
				beginPursuit();
			}
			break;
		case 67 : //'C'
			if (hasAnyBit(flags, 524288)) {
				stats[10] = player.stats[10];
				if(intersects(bounds, player.hitBox)) {
					Actor hitEffect = Actor.createEffect(1, 0, 0, 35, 0, 8, player.level + 1, 100);
					hitEffect.setWorldPosition(worldX, worldY);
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
					right = player.worldX + scaleByPercent(30720);					
				} else {
					right = screen[0] + scaleByPercent(30720);
					left = player.worldX - scaleByPercent(30720);					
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
				GLLib.atan2(worldX - player.worldX, worldY - player.worldY);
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
				toX = player.worldX + (GLLib.cos(rand) * flatDist >> 8);
				toY = player.worldY - (GLLib.sin(rand) * flatDist >> 8);
			}
			timers[2] = toX;
			timers[3] = toY;
			phase = 2;
			break;
			
		case 2 : //'\002'
			// Phase 2 compares whole units (moveSpd >> 8). Phase 4 shifts the distance up to
			// compare in fixed point.
			if (distance(worldX, worldY, targetX, targetY) > moveSpd >> 8) {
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
			fillRectRange(bodyBox, velX, velY);
			int dist = distance(worldX, worldY, targetX, targetY) << 8;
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
					worldX = timers[9];
					worldY = timers[10];
				} else {
					accel = timers[12];
					moveBy(6);
				}
			}
			if (aura != null) {
				timers[9] = player.worldX;
				timers[10] = player.worldY;
			}
			break;
			
		case 5 : //'\005'
			if (aura != null) {
				timers[9] = player.worldX;
				timers[10] = player.worldY;
			}
			// Once above the top of the view, the negated climb speed is kept in timers[12]. State
			// 14 restores it into accel so the unit comes back down.
			if (worldY + yOffset < Game.viewBounds[1]) {
				timers[12] = - accel;
				if (aura == null) {
					if (timers[14] == 0) {
						worldX = anchorX;
					} else if (timers[14] == 1) {
						worldX = cellZ;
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
					Actor spawned = spawnChild(player, worldX, worldY, yOffset, 49, 7, 5, 10);
					spawned.moveBy(0);
				}
				if (intersects(partner.attackBox, player.hitBox) && 
					worldY <= player.bodyBox[3] && 
					worldY >= player.bodyBox[1]) {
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
						Actor spawned = spawnChild(player, worldX + spawnOffset[i], worldY + spawnOffset[i + 1], yOffset, 49, 33, 9, 30);
						if (spawned.worldX > worldX) {
							clearFlags(1);
						} else if (spawned.worldX < worldX) {
							addFlags(1);
						}
						spawned.attacker = player;
						spawned.timers[6] = 300;
						spawned.accel= 3840;
						spawned.velX = isFacingRight() ? -1024 : 1024;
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
				Actor partnerEffect = Actor.createEffect(3, worldX, worldY + yOffset, 35, -1, 27, player.level + 1, 100);
				partnerEffect.setSequenceWithReset(aura != null ? 27 : 26, 1, true);
				partner = partnerEffect;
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
			aura.setScalePercent(r);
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
				switch (attacker.state) {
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
			int distTo = distance((worldX), (worldY) + yOffset, (attacker.hitBox[0] + attacker.hitBox[2]) >> 1, (attacker.hitBox[1] + attacker.hitBox[3]) >> 1);
			if (distTo < stats[13]) {
				partner = null;
				stopMovement();
				moveBy(4);
			}
			for (int i = 0; i < Actor.unitCount; i ++) {
				if (Actor.units[i] != null) {
					Actor unit = Actor.units[i];
					if (unit.kind == 8 && unit.stats[12] == 10 && intersects(bounds, unit.bounds)) {
						spawnEffect(1, this);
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
				aura.setScalePercent(10);
				timers[9] = worldX;
				timers[10] = worldY;
				timers[13] = 70;
			}
			break;
			
		case 1 : //'\001'
			// On touching down, the height offset is folded into worldY.
			if (yOffset + accel > 0) {
				setWorldPosition(worldX, worldY + yOffset);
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
				Actor partnerEffect = Actor.createEffect(3, worldX, worldY, 35, -1, 27, player.level + 1, 100);
				partnerEffect.setSequenceWithReset(27, 1, true);
				clearFlags(32);
				partner = partnerEffect;
			}
			partner.updateBounds(1);
			if (intersects(partner.attackBox, attacker.hitBox)) {
				if (attacker == player && !attacker.isInState(3)) {
					// The player takes damage only after effect timer [1][0] has expired.
					if (Actor.effectTimers[1][0] <= 0) {
						player.takeDamage(timers[6], this);
					}
				} else if (attacker == leader && !attacker.isInState(14)){
					leader.setState(14, true, 0);
				}
			}
			for (int i = 0; i < activeTargetCount; i ++) {
				// Entries below activeTargetCount must be non-null, because the check against this does
				// not guard against null.
				if (Actor.activeTargetActors[i] != this && activeTargetActors[i].isVehicle() && intersects(Actor.activeTargetActors[i].bodyBox, bodyBox)) {
					Actor ent = activeTargetActors[i];
					if (!ent.isInState(34) && !ent.isInState(10) && !ent.isInState(55)) {
					ent.applyDamage(150, 0);
					spawnEffect(7, Actor.activeTargetActors[i]);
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

    public static int enemyCount;
    private int anim;
    // angles of the slots around the player
    // Angles (0-255 per turn) tried around the player when searching for a free spot
    private int[] angleTable = {0, 14, 28, 42, 64, 85, 99, 113, 128, 142, 156, 170, 192, 206, 227, 241};

    private void updateAi2() {
        if (shouldAttack() || Actor.hasAnyBit(this.flags, 131072)) {
            // The special branch runs when the vehicle is stopped, anim is 1 and health is under
            // half of stats[13], or when flag 131072 is set. With stats[13] = 200 the threshold is
            // 100.
            if ((!isVehicleStopped() || this.anim != 1 || this.health >= (this.stats[13] >> 1)) && !Actor.hasAnyBit(this.flags, 131072)) {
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
                for (int slot = 0; slot < frameCount && !checkAnimHit(0, slot); slot++) {
                }
                // Positions are held at 8-bit scale, and the short array takes whole units, so
                // worldX 25600 is passed as 100.
                Actor fx = Actor.createActor(10, new short[]{10, 6007, (short) (this.worldX >> 8), (short) (this.worldY >> 8), 23, 1, 55, 0, 48, (short) this.level, 100, -1, 2, 100, 0, 0, 0, 0});
                fx.initState();
                fx.setPositionAndHeight(this.worldX + Actor.spawnOffset[0], this.worldY, Actor.spawnOffset[1]);
                // Addition binds before >>, so the aim x is the midpoint of bodyBox[0] and
                // bodyBox[2].
                fx.moveTowards(Actor.player.bodyBox[0] + Actor.player.bodyBox[2] >> 1, Actor.player.bodyBox[3], 11520);
                fx.level = Actor.player.level - 1;
                fx.faceTarget(Actor.player);
                fx.clearFlags(48);
                this.partner = fx;
                Actor.player.markTarget(2, this);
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
                    this.velX = (mx * GLLib.cos(this.timers[6]) >> 8) + Actor.player.worldX - this.worldX;
                    this.velY = Actor.player.worldY - (my * GLLib.sin(this.timers[6]) >> 8) - this.worldY;
                    // If the next orbit point is outside the play area or blocked, the unit heads
                    // for the stored target in phase 2 instead.
                    if (!containsPoint(this.worldX + this.velX, this.worldY + this.velY, Game.playArea) || hasCollisionAt(this.worldX + this.velX, this.worldY + this.velY, 0)) {
                        Actor.collisionResult(this);
                        this.timers[42] = 1;
                        this.phase = 2;
                        stopMovement();
                    }
                    // 2560 is 10 whole units at the 8-bit scale. Larger steps are taken as a
                    // direct move through phase 2.
                    if (GLLib.abs(this.velX) <= 2560 && GLLib.abs(this.velY) <= 2560) {
                        if (GLLib.abs(this.velX) <= 20480 && GLLib.abs(this.velY) <= 20480 && this.timers[6] != tAngle && containsPoint(this.worldX, this.worldY, Game.playArea) && !hasCollisionAt(this.worldX, this.worldY, 0)) {
                            break;
                        }
                        stopMovement();
                        this.timers[2] = 0;
                        this.timers[3] = 0;
                        this.phase = 1;
                        this.timers[13] = GLLib.random(64, 128);
                        break;
                    }
                    this.timers[2] = this.worldX + this.velX;
                    this.timers[3] = this.worldY + this.velY;
                    this.timers[42] = 1;
                    this.phase = 2;
                    stopMovement();
                    return;
                }
                case 2: {
                    if (isVehicleMoving() && (isFacingRight() ? targetX < this.worldX : targetX > this.worldX)) {
                        setSequence(Actor.attackFrames[this.anim][this.stats[14]], -1);
                    } else {
                        setSequence(Actor.tileTable[this.anim][this.stats[14]], -1);
                    }
                    int distanceToTarget = Actor.distance(this.worldX, this.worldY, targetX, targetY);
                    // timers[42] == 2 marks a unit crossing to the far side of the player. If
                    // another active non-formation vehicle is also crossing, this one drops back
                    // to phase 1. Phase 3 starts only after the whole list has been counted with
                    // no such match.
                    if (this.timers[42] == 2) {
                        int count = 0;
                        for (int n = 0; n < Actor.activeTargetCount; n++) {
                            if (Actor.activeTargetActors[n].isVehicle() && Actor.activeTargetActors[n] != this && !Actor.activeTargetActors[n].isFormation() && Actor.activeTargetActors[n].timers[42] == 2) {
                                this.phase = 1;
                                this.timers[2] = 0;
                                this.timers[3] = 0;
                                this.timers[42] = 0;
                                this.timers[13] = GLLib.random(64, 128);
                                return;
                            }
                            count++;
                            if (count == Actor.activeTargetCount) {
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
                            this.timers[13] = GLLib.random(64, 128);
                        }
                        break;
                    }
                    // A unit that arrives from the orbit inside the play area goes back to phase 0
                    // to choose a new slot.
                    if (this.timers[42] == 1 && containsPoint(this.worldX, this.worldY, Game.playArea)) {
                        this.timers[42] = 0;
                        this.phase = 0;
                        return;
                    }
                    this.phase = 1;
                    this.timers[2] = 0;
                    this.timers[3] = 0;
                    this.timers[42] = 0;
                    this.timers[13] = GLLib.random(64, 128);
                    break;
                }
                case 1: {
                    if (Actor.isEventActive(4)) return;
                    // timers[48] holds this unit's direction to the player. Other units compare
                    // against it, within ±20, when they pick a slot in phase 0.
                    this.timers[48] = GLLib.atan2(this.worldX - Actor.player.worldX, Actor.player.worldY - this.worldY);
                    setSequence(Actor.tileTable[0][this.stats[14]], -1);
                    if (this.timers[13] < 0 || Actor.hasAnyBit(this.flags, 16384) || Actor.distance(this.worldX, this.worldY, Actor.player.worldX, Actor.player.worldY) < this.stats[12] - 70) {
                        if (targetX != 0 && targetY != 0 && Actor.hasAnyBit(this.flags, 16384)
                                || targetX != 0 && targetY != 0 && Actor.distance(this.worldX, this.worldY, Actor.player.worldX, Actor.player.worldY) < this.stats[12] - 70
                                || this.timers[13] < GLLib.random(-100, -30)) {
                            if (Actor.hasAnyBit(this.flags, 16384)) {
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
                    // reaches activeTargetCount only when nobody else has the flag. With activeTargetCount 0
                    // the flag is never added.
                    for (int n = 0; n < Actor.activeTargetCount && (!Actor.activeTargetActors[n].isVehicle() || Actor.activeTargetActors[n] == this || !Actor.hasAnyBit(Actor.activeTargetActors[n].flags, 4096)); n++) {
                        count++;
                        if (count == Actor.activeTargetCount) {
                            addFlag(4096);
                        }
                    }
                    if (!isVehicleCarrying() && GLLib.random(0, 100) <= 60 && isDisabled() && this.timers[49] < 0 && !Actor.hasAnyBit(this.flags, 16384)) {
                        moveBy(21);
                    }
                    this.timers[13] = this.timers[13] - 1;
                    break;
                }
                case 0: {
                    if (Actor.player.isBusy()) {
                        this.phase = 1;
                    }
                    setSequence(Actor.tileTable[0][this.stats[14]], -1);
                    // Both radii come from stats[12], and the vertical one is half as large. If
                    // scaleByPercent returned its input, stats[12] = 100 would give 25600 and
                    // 12800.
                    int radiusX = scaleByPercent(this.stats[12]) << 8;
                    int radiusY = scaleByPercent(this.stats[12] << 8) >> 1;
                    int step = GLLib.random(1, 100) % 2 != 0 ? 1 : -1;
                    int freeSlots = 2;
                    // mark the slots around the player that can be reached
                    for (int slot = 0; slot < this.angleTable.length; slot++) {
                        int slotX = Actor.player.worldX + (GLLib.cos(this.angleTable[slot]) * radiusX >> 8);
                        int slotY = Actor.player.worldY - (GLLib.sin(this.angleTable[slot]) * radiusY >> 8);
                        if (!hasCollisionAt(slotX, slotY, 0) && containsPoint(slotX, slotY, Game.playArea) && isClearAt(slotX, slotY)) {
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
                            this.timers[13] = GLLib.random(32, 64);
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
                        if (Actor.hasAnyBit(this.timers[45], 1 << this.timers[5])) {
                            retry = false;
                            for (int n = 0; n < Actor.activeTargetCount; n++) {
                                if (Actor.activeTargetActors[n].isVehicle() && Actor.activeTargetActors[n].isActive() && Actor.activeTargetActors[n] != this
                                        && (this.angleTable[this.timers[5]] <= Actor.activeTargetActors[n].timers[48] + 20 && this.angleTable[this.timers[5]] >= Actor.activeTargetActors[n].timers[48] - 20
                                        || this.angleTable[this.timers[5]] <= this.angleTable[Actor.activeTargetActors[n].timers[5]] + 20 && this.angleTable[this.timers[5]] >= this.angleTable[Actor.activeTargetActors[n].timers[5]] - 20)) {
                                    if (freeSlots << 1 <= Actor.enemyCount) {
                                        retry = true;
                                        break;
                                    }
                                    if (targetX != 0 && Actor.distance(targetX, targetY, Actor.activeTargetActors[n].worldX, Actor.activeTargetActors[n].worldY) < 100
                                            || Actor.distance(targetX, targetY, Actor.activeTargetActors[n].timers[2], Actor.activeTargetActors[n].timers[3]) < 100) {
                                        retry = true;
                                    }
                                    if (Actor.hasAnyBit(Actor.activeTargetActors[n].flags, 65536)) {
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
                                curRadiusX = radiusX + GLLib.random(curRadiusX >> 1, curRadiusX);
                                curRadiusY = GLLib.random(curRadiusY >> 1, curRadiusY) + radiusY;
                            }
                            targetX = (GLLib.cos(this.angleTable[this.timers[5]]) * curRadiusX >> 8) + Actor.player.worldX;
                            targetY = Actor.player.worldY - (GLLib.sin(this.angleTable[this.timers[5]]) * curRadiusY >> 8);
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
                    this.timers[0] = Actor.player.worldX;
                    this.timers[1] = Actor.player.worldY;
                    // The starting orbit angle is measured from the current position. Phase 3
                    // steps it toward the chosen slot angle.
                    this.timers[6] = GLLib.atan2(this.worldX - Actor.player.worldX, Actor.player.worldY - this.worldY);
                    this.timers[46] = curRadiusX;
                    this.timers[47] = curRadiusY;
                    // Moving to the opposite side of the player sets timers[42] to 2, which phase
                    // 2 uses so that only one unit crosses at a time.
                    if ((this.worldX < Actor.player.worldX && targetX > Actor.player.worldX || this.worldX > Actor.player.worldX && targetX < Actor.player.worldX) && !hasCollisionAt(this.worldX, this.worldY, 0)) {
                        this.timers[42] = 2;
                    }
                    this.phase = 1;
                    break;
                }
            }
            this.timers[20] = this.timers[20] - 1;
        }

    }

    private void updateState22() {
        int delta = 0;
        switch (this.phase) {
            case 0:
                if (loadPoints(0)) {
                    this.level = Actor.player.level + 1;
                }
                if (isEnded()) {
                    this.timers[13] = 0;
                    this.phase = 1;
                    int wall = frameOffsetY(this);
                    int heightDiff = frameOffsetX(this);
                    int x = this.worldX;
                    if (isFacingRight()) {
                        delta = -wall;
                    } else {
                        delta = wall;
                    }
                    setWorldPosition(x + delta, this.worldY + heightDiff);
                    // After the terrain snap, the unit is pushed 5 units (1280) away from the
                    // player and 15 units (3840) up.
                    setWorldPosition(this.worldX + (this.worldX > Actor.player.worldX ? 1280 : -1280), this.worldY - 3840);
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
                            spawnBonus(0, this.worldX, this.worldY, this.timers[21], Actor.player.stats[10], true);
                            this.timers[21] = 0;
                        }
                        if (this.timers[22] > 0) {
                            spawnBonus(1, this.worldX, this.worldY, this.timers[22], Actor.player.stats[10], true);
                            this.timers[22] = 0;
                        }
                        if (isVehicleStopped()) {
                            Actor.startTimer(4, 200);
                        } else if (isLightUnit()) {
                            Actor.startTimer(4, 200);
                        }
                    }
                    this.partner = null;
                    break;
                }
                setVelocity(this.worldX > Actor.player.worldX ? 1280 : -1280, -2560);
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
                    int offset = getAnimation().getAFrameOffsetY(getSequence(), getFrame());
                    Game.playSound(76);
                    Actor fx = Actor.createEffect(0, 0, 0, 24, -1, 2, this.level + 1, this.stats[10]);
                    updateBounds(0);
                    fx.setSequenceWithReset(2, 1, true);
                    fx.setWorldPosition(this.hitBox[0] + this.hitBox[2] >> 1, (this.hitBox[1] + this.hitBox[3] >> 1) + offset);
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
                    this.worldY = (this.timers[15] >> 2) * 2048 + this.worldY;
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
                        setupDrawParams(GLLib.random(0, 100) > 50 ? 16 : 1);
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
        int ret = Actor.distance(this.worldX, this.worldY, Actor.player.worldX, Actor.player.worldY);
        int statGap = GLLib.abs(Actor.player.stats[10] - this.stats[10]);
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
                    if (Actor.distance(Actor.player.worldX, Actor.player.worldY, this.worldX, this.worldY) > this.stats[12] && Actor.distance(another.worldX, another.worldY, this.worldX, this.worldY) < this.stats[12] >> 1 && isInState(1) && !another.hasCollisionAt(another.worldX, another.worldY, 0)) {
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
        if ((this.flags & 4) == 0 || Actor.player.stats[10] <= 100) {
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
	Actor floor;

	/** Runs one frame of the behaviour that belongs to the actor's current state. */
	private void runCurrentState() {
		switch (this.state) {
		case -1:
			if (this.timers[13] > 0) {
				this.timers[13]--;
			} else {
				this.addFlags(64);
				this.lockOn(player);
				this.setAnim(-1);
				if (!this.acquireTarget(false)) {
					this.enterSpawn(-1);
				}
			}

			return;
		case 0: {
			this.lockOn(player);
			if (this.engageTarget()) {
				return;
			}

			if (this.owner == null || this.owner == player.owner) {
				if (this.timers[13] > 0) {
					this.timers[13]--;
				} else {
					if (Actor.isStuck(this)) {
						this.enterSpawn(0x20);
						return;
					}
					if (!this.player.isInvincible()) {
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
					if (this.worldY > player.owner.worldY) {
						int x = playerOwner.worldX
								+ Actor.spawnOffset[2];
						int y = playerOwner.worldY
								+ Actor.spawnOffset[3];
						this.waypoint = new ObjectDef(x, y);
						this.setLayer(player.owner.getLayer() + 1);
					} else {
						int x = Actor.spawnOffset[0]
								+ playerOwner.worldX;
						int y = playerOwner.worldY
								+ Actor.spawnOffset[1];
						this.waypoint = new ObjectDef(x, y);
						this.setLayer(player.owner.getLayer() - 1);
					}

					this.waypoint.flags = this.stats[10];
					this.flags |= 16;
				} else {
					if (playerOwner.getAnimation().collectPoints(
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
						Actor.boundsBuffer[k << 1] = playerOwner.worldX
								+ Actor.spawnOffset[k << 1] >> 8;
						Actor.boundsBuffer[(k << 1) + 1] = playerOwner.worldY
								+ Actor.spawnOffset[(k << 1) + 1] >> 8;
					}

					int[] box = quadToRect(Actor.boundsBuffer);
					GLLib.setPointX(GLLib.random(box[0], box[2]));
					GLLib.setPointY(GLLib.random(box[1], box[3]));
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
				if (Actor.isEventActive(4) && (Actor.activeEvent == null || !hasAnyBit(
								Actor.activeEvent.extraFlags, 32))) {
					Actor.cancelAction();
				}
			}

			if (!Actor.isEventActive(4)) {
				if ((this.isEnded()
						|| player.isInState(33))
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
				if (!player.isInState(33)) {
					player.timers[19] = this.group;
					player.takeDamage(this.timers[23], this);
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

			this.faceTarget(this.attacker);
			if (player.canInteract(false)) {
				this.enterSpawn(0x20);
				return;
			}

			if (this.kind == 7) {
				if (this.isHeavyUnit() && !player.isInState(33)) {
					int[] gameInts = Game.gameInts;
					int[] gameIntsCopy = Game.gameInts;
					Actor playerTarget = player.floor;
					int[] area;
					if (playerTarget.kind == 92) {
						for (int k = 0; k < 8; k++) {
							Actor.boundsBuffer[k] = GLLib.toFixed(playerTarget.stats[k + 6]);
						}

						area = quadToRect(Actor.boundsBuffer);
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
							if (this.worldX <= area[2]) {
								destX = GLLib.random(this.worldX, area[2]);
							} else {
								destX = GLLib.random(area[0], this.worldX);
							}
						} else {
							if (this.worldX < area[0]) {
								destX = GLLib.random(this.worldX, area[2]);
							} else {
								destX = GLLib.random(area[0], this.worldX);
							}
						}

						destY = GLLib.random(area[1], area[3]);
					} while (tries <= 200 && (this.canStandAt(destX, destY)
							|| !this.isAreaClear(destX, destY)
							|| distance(destX, destY, player.worldX, player.worldY) < 200
							|| distance(destX, destY, this.worldX, this.worldY) < 200));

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

			if (!busy && hasAnyBit(this.flags, 1024)) {
				this.flags &= -1025;
				this.moveBy(4);
				return;
			}

			if (hasAnyBit(this.flags, 32768)) {
				this.flags &= -32769;
			}

			if (player.isInState(33)) {
				this.enterSpawn(8);
				return;
			}

			if (busy && hasAnyBit(this.flags, 1024) && this.isVehicleCarrying()) {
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
			this.updateCombatBoxes();
			this.updateHeading();
			this.updateMovement();
			if (this.isEnded() && (this.isEnded() || this.health <= 0)
					&& !this.enterDeath()) {
				if (hasAnyBit(this.flags, 0x40000)
						&& !this.isInState(9)) {
					this.retreat(true);
					return;
				}

				if (this.isVehicleMoving() && hasAnyBit(this.flags, 0x100000)) {
					this.clearDrawFlags(0x100000);
				}

				if (this.isHeavyUnit()) {
					if (hasAnyBit(this.flags, 0x100000)) {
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
						player.worldX
								+ Actor.spawnOffset[0] - this.worldX,
						player.worldY - this.worldY,
						Actor.spawnOffset[1] - this.yOffset);
			}

			this.updateMovement();
			if (player.partner == this) {
				this.updatePosition();
			}

			if (this.isEnded() || !player
					.loadPoints(0)) {
				this.setPendingDamage(player.attackPower());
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
				this.spawnBonus(0, this.worldX, this.worldY, this.timers[21],
						this.stats[10], false);
				this.timers[21] = 0;
			}

			if (this.timers[22] > 0) {
				this.spawnBonus(1, this.worldX, this.worldY, this.timers[22],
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
					if (!hasAnyBit(this.flags, 0x100000)) {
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

			if (Actor.currentLevel == 0 && this.timers[38] > 30 && !Actor.isEventActive(3)) {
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
				this.setAccel(0);
				this.moveBy(18);
				this.phase = 2;
				Game.playSound(69);
				this.setSequence(Actor.animTable[7][this.stats[14]], 1);
				// With vehicleTargetCount equal to 1 the actor gets up at once; otherwise it waits a random
				// 0–50 frames.
				this.timers[13] = ((Actor.vehicleTargetCount == 1) ? 0 : GLLib.random(
						0, 50));
			}

			// While flying, the actor hits every other unit of kind 6 or 7 whose bodyBox it
			// overlaps, using the player's strike power, and skips units in state 34.
			for (int k = 0; k < Actor.unitCount; k++) {
				if ((Actor.units[k].kind == 6
						|| Actor.units[k].kind == 7)
						&& Actor.units[k] != this
						&& !Actor.units[k]
								.isInState(34)
						&& this.intersects(this.bodyBox,
								Actor.units[k].bodyBox)) {
					Actor.units[k].applyDamage(player.attackPower(), 0);
					Actor.units[k].spawnEffect(7,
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
					this.setAccel(0);
					this.timers[36] = 1;
					this.phase = 2;
					Game.playSound(69);
					this.timers[13] = ((Actor.vehicleTargetCount == 1)
							? 0 : GLLib.random(0, 50));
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
							if (distance(this.worldX, this.worldY,
									player.worldX,
									player.worldY) >= 250) {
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
					this.timers[3] = this.partner.worldY;
					this.partner.setLayer(this.getLayer());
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
								.abs(this.partner.worldY - this.worldY) < 0xA00) {
					this.phase = 2;
					this.setSequence(Actor.animTable[25][this.stats[14]], 1);
					this.partner.attachTo(this, this.partner.worldX,
							this.partner.worldY + this.partner.yOffset,
							0);
				} else {
					this.moveTowards(this.timers[2], this.timers[3],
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
				int carryX = this.worldX
						+ Actor.spawnOffset[0];
				int carryHeight = Actor.spawnOffset[1] + 0;
				this.partner.loadPoints(0);
				int partnerX = carryX + Actor.spawnOffset[0];
				int partnerHeight = carryHeight - Actor.spawnOffset[1];
				this.partner.setPositionAndHeight(partnerX, this.worldY, partnerHeight);
			}

			if (this.phase == 4 && !player.isInState(3)
					&& !player.isInState(4)) {
				player.startGrab(2, this);
				this.phase = 3;
				this.setSequence(
						Actor.animTable[26][this.stats[14]], 1);
			}

			if (this.isEnded() && this.phase == 2) {
				if (!player.isInState(3)
						&& !player.isInState(4)) {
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
				this.partner.setLayer(player.getLayer() - 1);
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
						minX = player.worldX + this.scaleByPercent(64000);
					} else {
						int left = view[0];
						minX = this.scaleByPercent(64000) + left;
						maxX = player.worldX - this.scaleByPercent(64000);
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

					destX = GLLib.random(minX, maxX);
					destY = GLLib.random(minY, maxY);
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
										Actor.activeTargetActors[k].worldX,
										Actor.activeTargetActors[k].worldY) <= 100) {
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
			if (distance(this.worldX, this.worldY, this.timers[2],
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
					if (!hasAnyBit(this.flags, 16384)) {
						this.flags |= 16384;
					}

					this.enterSpawn(-1);
				}
			}

			return;
		case 22:
			this.updateState22();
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
					this.setLayer(this.stats[9]);
					if (this.shouldRetarget()) {
						this.moveBy(32);
						return;
					}

					Actor hero = player;
					int[] view = this.getViewRect();
					int margin = hero.scaleByPercent(16384);
					boolean nearEdge = hero.worldX - view[0] <= margin
							|| view[2] - hero.worldX <= margin ? true : false;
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
				if (!Game.isPaused()) {
					this.timers[13]--;
				}

				return;
			}

			if (this.isHeavyUnit()) {
				if (!hasAnyBit(this.flags, 0x100000)) {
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

				if (player.isInState(3)) {
					this.moveBy(14);
					return;
				}

				if (this.countdownExpired()) {
					this.moveBy(14);
				}
			} else if (player.isInState(26)) {
				this.moveBy(28);
			} else if (player.isInState(3)) {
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
			if (this.isInState(33)
					&& player.partner == this && player
							.loadPoints(0)) {
				this.setOrder(
						player.worldX
								+ Actor.spawnOffset[0] - this.worldX,
						player.worldY - this.worldY,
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
						|| this.isInState(28))) {
					if (this.isEnded()) {
						this.timers[13] = 80;
					}

					if (player.isInState(27) && this.timers[15] == 0
							&& this.intersects(this.hitBox,
									player.attackBox)) {
						this.timers[15]++;
						this.moveBy(53);
						this.setPendingDamage(player.attackPower());
						this.refreshDisplay(true);
						// Health is clamped so it never stays negative after the strike.
						if (this.health < 0) {
							this.health = 0;
						}
					}

					if (player.isInState(21)) {
						this.moveBy(29);
						this.setPendingDamage(80);
					} else if (player.isInState(22)) {
						Game.playSound(67);
						this.moveBy(31);
					}

					if ((player.isInState(3))
							|| player.isInState(0)) {
						// The actor is snapped back to the player's ground line. If that spot
						// collides, it falls back to the player's X.
						this.setPositionAndHeight(this.worldX,
								player.worldY, 0);
						if (this.collisionResult(this) != 0) {
							this.setPositionAndHeight(player.worldX,
									player.worldY, 0);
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

			this.setPositionAndHeight(this.worldX, player.worldY,
					0);
			if (this.collisionResult(this) == 0) {
				return;
			}

			this.setPositionAndHeight(player.worldX, player.worldY,
					0);
			return;
		}
		case 31:
			if (player.loadPoints(1)) {
				this.setLayer(player.level + 1);
			} else if (player.loadPoints(2)) {
				this.setLayer(player.level - 1);
			}

			if (player.partner == this && player
					.loadPoints(0)) {
				this.setOrder(player.worldX + Actor.spawnOffset[0]
						- this.worldX, player.worldY - this.worldY,
						Actor.spawnOffset[1] - this.yOffset);
			}

			if (this.isEnded()) {
				int shift = frameOffsetY(this);
				if (player.isFacingRight()) {
					this.setWorldX(this.worldX - shift);
				} else {
					this.setWorldX(shift + this.worldX);
				}

				this.moveBy(22);
				this.phase = 1;
				this.timers[13] = 0;
				this.setPendingDamage(80);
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
			this.setVelX((this.isFacingRight()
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
						if (distance(this.worldX, this.worldY,
								player.worldX,
								player.worldY) < 250) {
							this.moveBy(54);
							return;
						}
					} else {
						if (this.isVehicleMoving()) {
							this.retreat(false);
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
			this.updateMovement();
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
				if (!hasAnyBit(this.flags, 0x20000)) {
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
					if (!isRectWithin(this.bounds, view)) {
						this.moveBy(50);
						return;
					}

					this.enterSpawn(0x20);
				}

				return;
			}

			if (this.waypoint != null) {
				if (distance(this.worldX, this.worldY,
						this.waypoint.posX,
						this.waypoint.posY) <= speed >>
						8) {
					this.setWorldPosition(this.waypoint.posX,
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
							this.enterSpawn(GLLib.random(16,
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
					this.enterSpawn(GLLib.random(16, 64));
				}
				return;
			}

			if (this.timers[15] == -1) {
				Actor.target = this.floor;
				if ((Actor.target == null ? this.collideBox(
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

				this.setWorldY(landingY);
				// timers[7] is 16 when the player is to the left, giving negative speed, and 1
				// otherwise, so the actor walks toward the player.
				this.timers[7] = (this.worldX > player.worldX
						? 16 : 1);
				this.timers[15] = 0;
			}

			this.setVelX(this.timers[7] == 16 ? -speed
					: speed);
			return;
		}
		case 50: {
			int[] view = this.getViewRect();
			int speed = this.scaleByPercent(1024);
			if (isRectWithin(this.bounds, view)
					&& this.collisionResult(this) == 0) {
				if (this.player.isInvincible()) {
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

			this.moveTowards(player.worldX,
					player.worldY, speed);
			return;
		}
		case 51:
			// The actor stays here only while the player's grab (state 23) still targets it. Actor
			// sequence 57 moves it on to state 52, and carried sequence 60 switches to 61.
			if (player.attacker == this
					&& player.isInState(23)) {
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
					if (!hasAnyBit(this.flags, 0x100000)) {
						this.addFlag(0x100000);
					}

					this.timers[50] = 96;
				}

				if (player.attacker == this
						&& player.isInState(23)) {
					return;
				}

				this.enterSpawn(-1);
			}

			return;
		case 53:
			if (player.partner == this && player
					.loadPoints(0)) {
				this.setOrder(
						player.worldX
								+ Actor.spawnOffset[0] - this.worldX,
						player.worldY - this.worldY,
						Actor.spawnOffset[1] - this.yOffset);
			}

			if (this.isEnded()) {
				this.moveBy(33);
			}

			return;
		case 55:
			this.updateCombatBoxes();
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

    /**
     * Enemy and script actor driven by per-tick handlers keyed on state and phase. Positions are fixed
     * point with 8 fractional bits, as the << 8 shifts on pixel offsets show, so 20480 is 80 pixels
     * and 2048 is 8.
     */
    private int waitTicks;
	// State entered once the current action ends.
    int followState;
    private int attempts = 0;
    /**
     * Shared count; together with the player's timers[19], it stops a second attacker from the
     * same group.
     */
    public static int attackerCount;
    public static Actor areaActor;

    private boolean isDisabled() {
        return hasAnyBit(this.flags, 4096);
    }

    private boolean shouldAttack() {
        // Heavy units within stats[12] of the player never attack. Light units never attack while
        // the player is unavailable.
        if ((isHeavyUnit() && distance(this.worldX, this.worldY, player.worldX, player.worldY) <= this.stats[12]) || (isLightUnit() && player.isUnavailable())) {
            return false;
        }
        // In mode 4, a strikeable target with the cooldown expired returns true before the group,
        // blocking and timer checks below.
        if (Actor.isEventActive(4) && player.canStrike(this) && attackCooldown <= 0) {
            return true;
        }
        if (Actor.isEventActive(4) && player.isAheadOf(this)) {
            return false;
        }

        int distToPlayer = distance(this.worldX, this.worldY, player.worldX, player.worldY);
        // Kind 6 holds back when closer than stats[12] minus 40 and hasCollisionAt(..., 10240)
        // reports nothing at its own position.
        boolean closeHardBomb = this.kind == 6 && distToPlayer < this.stats[12] - 40 && !hasCollisionAt(this.worldX, this.worldY, 10240);
        // True only when none of the blocking conditions hold.
        return (closeHardBomb || this.timers[20] > 0 || (player.timers[19] == this.group && attackerCount > 1) || (isAheadOf(player) && player.isBlocking()) || player.isUnavailable() || player.isInState(4) || attackCooldown > 0) ? false : true;
    }

    private void updateCarryingVehicle() {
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
                    int targetX = player.worldX < this.worldX ? player.worldX + 20480 : player.worldX - 20480;
                    int targetY = player.worldY;
                    if (hasCollisionAt(targetX, targetY, 0)) {
                        targetX = player.worldX > this.worldX ? player.worldX + 20480 : player.worldX - 20480;
                        targetY = player.worldY;
                        if (hasCollisionAt(targetX, targetY, 0)) {
                            enterSpawn(-1);
                            return;
                        }
                    }
                    int scaledSpeed = scaleByPercent(2048);
                    int offsetX = scaleByPercent(5120);
                    // Arrived when the aim boxes touch or the remaining distance is under one
                    // step, scaledSpeed >> 8.
                    if (!intersects(this.aimBox, player.aimBox) && distance(this.worldX, this.worldY, (isFacingRight() ? offsetX : -offsetX) + targetX, targetY) >= scaledSpeed >> 8) {
                        this.timers[2] = targetX + (isFacingRight() ? offsetX : -offsetX);
                        this.timers[3] = targetY;
                        moveTowards(this.timers[2], this.timers[3], scaledSpeed);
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
                    if (!player.isInState(33) && !player.isBlocking() && (player.state == 16 || player.state == 15 || player.state == 14 || player.state == 13)) {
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

    private void updateMovingVehicle() {
        // Counts down and is clamped at 0; state 58 waits for it to reach 0 before moving on.
        this.waitTicks--;
        if (this.waitTicks < 0) {
            this.waitTicks = 0;
        }
        if (this.timers[49] >= 0) {
            this.timers[49]--;
        }
        // The 1048576 draw flag lasts while timers[50] runs down. It is set with 160 ticks on the
        // way to state 62, which ends once the flag is cleared.
        if (this.timers[50] > 0) {
            this.timers[50]--;
        } else if (hasAnyBit(this.flags, 1048576)) {
            clearDrawFlags(1048576);
        }
        int slot;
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
                int targetX = player.worldX < this.worldX ? player.worldX + (20480 << (isVehicleMoving() ? 0 : 1)) : player.worldX - (20480 << (isVehicleMoving() ? 0 : 1));
                // A baseY of 0 means the player has no separate ground line, so worldY is used.
                int targetY = player.worldY == 0 ? player.worldY : player.worldY;
                // Random vertical jitter in whole pixels, shifted into fixed point.
                targetY += GLLib.random(-20, 20) << 8;
                int scaledSpeed = scaleByPercent(2048);
                int offsetX = scaleByPercent(5120);
                updateBounds(99);
                if (!intersects(this.aimBox, player.aimBox) && distance(this.worldX, this.worldY, (isFacingRight() ? offsetX : -offsetX) + targetX, targetY) >= scaledSpeed >> 8) {
                    createShadows();
                    moveTowards(targetX + (isFacingRight() ? offsetX : -offsetX), targetY, scaledSpeed);
                    return;
                } else {
                    // timers[28] = 0 selects sequence 22 rather than 23 when the wind-up ends.
                    this.timers[28] = 0;
                    moveBy(40);
                    this.timers[2] = player.worldX;
                    this.timers[3] = player.worldY;
                    return;
                }
            case 40:
                break;
            case 57:
                if (this.phase != 0) {
                    if (this.phase == 1) {
                        if (isEnded()) {
                            setSequence(21, 1);
                            this.worldX = this.timers[2];
                            this.worldY = this.timers[3];
                            // Phase 1 ends by jumping to the stored target point with an effect at
                            // the new spot.
                            Actor fx = createEffect(1, 0, 0, 54, 0, 21, player.level + 1, 100);
                            fx.setWorldPosition(this.worldX, this.worldY);
                            fx.setSequenceWithReset(21, 1, true);
                            setSequenceWithReset(28, 1, true);
                            this.phase = 2;
                            return;
                        }
                        return;
                    } else if (this.phase == 2 && isEnded()) {
                        updateCombatBoxes();
                        // Each strike counts in attempts: attempts up to 2 approach again. Attempt
                        // 3 starts the flagged state 62 and resets the count. Anything higher
                        // respawns.
                        this.attempts++;
                        if (this.attempts <= 2) {
                            this.timers[28] = 0;
                            moveBy(40);
                            this.timers[2] = player.worldX;
                            this.timers[3] = player.worldY;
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
                if (player.floor.kind == 92) {
                    for (int i = 0; i < 8; i++) {
                        pointScratch[i] = GLLib.toFixed(player.floor.stats[i + 6]);
                    }
                    box = quadToRect(pointScratch);
                } else if (player.floor.kind == 91) {
                    box = copyBox(player.floor.bounds);
                } else {
                    box = getViewRect();
                }
                clip(box, getViewRect());
                boolean foundSpawn = false;
                int shakeAttempts = 0;
                // Pick a random free spot on an ellipse around the player, at most 100 tries
                do {
                    shakeAttempts++;
                    GLLib.debugTrace();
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
                    int radiusY = radius >> 1;
                    for (int i2 = 0; i2 < this.angleTable.length; i2++) {
                        // timers[7] of 16 allows only angles strictly between 64 and 192. A value
                        // of 1 allows only angles outside 64..192. Any other value clears every
                        // bit.
                        if (this.timers[7] == 16 && this.angleTable[i2] > 64 && this.angleTable[i2] < 192) {
                            centerX = player.worldX + ((GLLib.cos(this.angleTable[i2]) * radius) >> 8);
                            centerY = player.worldY + ((GLLib.sin(this.angleTable[i2]) * radiusY) >> 8);
                        } else if (this.timers[7] != 1 || (this.angleTable[i2] >= 64 && this.angleTable[i2] <= 192)) {
                            // (1 << i2) ^ -1 equals ~(1 << i2), clearing just that bit.
                            this.timers[45] &= (1 << i2) ^ -1;
                            continue;
                        } else {
                            centerX = player.worldX + ((GLLib.cos(this.angleTable[i2]) * radius) >> 8);
                            centerY = player.worldY + ((GLLib.sin(this.angleTable[i2]) * radiusY) >> 8);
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
                    slot = GLLib.random(0, this.angleTable.length);
                    if (hasAnyBit(this.timers[45], 1 << slot)) {
                        this.timers[2] = player.worldX + ((GLLib.cos(this.angleTable[slot]) * radius) >> 8);
                        this.timers[3] = player.worldY + ((GLLib.sin(this.angleTable[slot]) * radiusY) >> 8);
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
                    this.worldX = this.timers[2];
                    this.worldY = this.timers[3];
                    return;
                }
                return;
            case 58:
                if (this.waitTicks == 0) {
                    moveBy(this.followState);
                }
                break;
            case 59:
                if (intersects(this.hitBox, player.attackBox)) {
                    Actor hitEffect = createEffect(1, 0, 0, 54, 0, 37, player.level + 1, 100);
                    updateBounds(0);
                    hitEffect.setWorldPosition(this.hitBox[0] + this.hitBox[2] >> 1, this.hitBox[1] + this.hitBox[3] >> 1);
                    hitEffect.setSequenceWithReset(37, 1, true);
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
                if (hasAnyBit(this.flags, 1048576)) {
                    return;
                }
                enterSpawn(-1);
                return;
            case 66:
                if (!engageTarget()) {
                    updateCombatBoxes();
                    if (isEnded() && !enterDeath()) {
                        if (hasAnyBit(this.flags, 262144) && !isInState(9)) {
                            retreat(true);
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
                if (distance(this.worldX, this.worldY, this.timers[2], this.timers[3]) > scaleByPercent(adjustSpeed(2560) >> 8)) {
                    createShadows();
                    moveTowards(this.timers[2], this.timers[3], scaleByPercent(adjustSpeed(2560)));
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
                int posX = player.worldX;
                int posY = player.worldY;
                boolean foundPos = false;
                if (acquireTarget(false)) {
                    this.timers[2] = this.waypoint.posX;
                    this.timers[3] = this.waypoint.posY;
                    foundPos = true;
                } else {
                    // Random angle 0-255 on an ellipse 400 pixels wide by 240 high, placed above
                    // the player (y is subtracted).
                    int rand = GLLib.random(0, 256);
                    int[] spawnBox = new int[4];
                    int attempts = 0;
                    do {
                        attempts++;
                        int spawnX = (GLLib.cos(rand) * 102400) >> 8;
                        int y = (GLLib.sin(rand) * 61440) >> 8;
                        // Landing box spans 30 pixels either side, from 30 pixels above the point
                        // to 6 below it.
                        spawnBox[0] = posX + spawnX - 7680;
                        spawnBox[2] = posX + spawnX + 7680;
                        spawnBox[1] = posY - y - 7680;
                        spawnBox[3] = posY - y + 1536;
                        // Accept only a spot that overlaps the view, has no collisions, and only
                        // while this actor shares the player's floor.
                        if (isRectWithin(spawnBox, getViewRect()) && checkCollisions(spawnBox, this, -1) == 0 && this.floor == player.floor) {
                            this.timers[2] = spawnX + posX;
                            this.timers[3] = posY - y;
                            foundPos = true;
                            break;
                        }
                        rand = GLLib.random(0, 256);
                    } while (attempts <= 50);
                }
                if (foundPos) {
                    // Start above the screen and drop down to the chosen spot
                    setWorldPosition(this.timers[2], (getCellOffsetY(0) - 20) << 8);
                    this.timers[13] = 0;
                    this.phase = 1;
                    return;
                }
                return;
            case 1:
                // Accelerating drop: the step is (t >> 1) << 11, so ticks 0-1 add 0, ticks 2-3 add
                // 2048, ticks 4-5 add 4096, and so on.
                this.worldY += (this.timers[13] >> 1) << 11;
                this.timers[13] = this.timers[13] + 1;
                if (this.worldY >= this.timers[3]) {
                    // Snap to the target so an overshooting step never leaves the actor below it.
                    this.worldY = this.timers[3];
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
                Game.shakeOnDeath(4, 0, 5);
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

    static int screenOffset(int value, boolean scaled) {
        return scaled ? GLLib.fromFixed(value) - GLLib.fromFixed(Game.cameraY) : value - GLLib.fromFixed(Game.cameraY);
    }

    public static void clearRect(int[] box) {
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
                            if (this.partner != null && ((this.partner.accel >= 0 && this.partner.yOffset > this.yOffset) || (this.partner.accel < 0 && this.partner.yOffset < this.yOffset + GLLib.toFixed(this.stats[5])))) {
                                int fv = GLLib.toFixed(this.stats[7]);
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
                        Actor.onScriptEvent(this.stats[6], this.stats[7], this.stats[8]);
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
                        Actor.onScriptEvent(this.stats[6], this.stats[7], this.stats[8]);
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
                                if (player.worldX < Game.originX || this.stats[13] == -1) {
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
                            if (this.partner != null && ((this.partner.accel >= 0 && this.partner.yOffset > this.yOffset + GLLib.toFixed(this.stats[5])) || (this.partner.accel < 0 && this.partner.yOffset < this.yOffset))) {
                                this.partner.velX = 0;
                                release();
                            }
                        }
                        return;
                    case 3:
                        if (player.yOffset > this.yOffset + GLLib.toFixed(this.stats[5])) {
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
                // stats[12] of 0 makes accel track the shared sharedAccel.
                if (this.stats[12] == 0) {
                    this.accel = sharedAccel;
                }
                moveBy(1);
                return;
            case 1:
                // stats[12] of 3 pins X to the partner. Y matches it during sequence 9 and
                // otherwise sits 60 pixels above it plus stats[14] pixels.
                if (this.partner != null && this.stats[12] == 3) {
                    this.worldX = this.partner.worldX;
                    if (getSequence() == 9) {
                        this.yOffset = this.partner.yOffset;
                    } else {
                        this.yOffset = (this.partner.yOffset - 15360) + (this.stats[14] << 8);
                    }
                }
                if (this.stats[12] == 0) {
                    if (this.accel != sharedAccel) {
                        this.accel = sharedAccel;
                    }
                    if (Game.scrollMode != 0) {
                        applyVelocity();
                        if (Game.scrollTarget != null || attackMode) {
                            this.yOffset -= GLLib.abs(player.accel - sharedAccel);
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
	private static Actor[] playerFrames;
	private static Actor[] enemyFrames;

	// Looks up the current state in the table for this kind and plays the
	// sequence stored for it.
	private void runTableCommand() {
		int[][] table = null;
		// Kind 110 always uses actionTable whatever stats[12] holds; any stats[12] value without a
		// table here plays nothing.
		if (kind == 110) {
			table = actionTable;
		} else if (stats[12] == 2) {
			table = mode2Table;
		} else if (stats[12] == 0) {
			table = mode0Table;
		} else if (stats[12] == 3) {
			table = mode3Table;
		} else if (stats[12] == 4) {
			table = mode4Table;
		} else if (stats[12] == 5) {
			table = mode5Table;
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
		spawnEffect(-1, null);
	}

	// If we're going to step into a wall/keep-in edge, stop in place first.
	private void stepAndHalt() {
		int[] nextBodyBox = copyBox(bodyBox);
		fillRectRange(nextBodyBox, velX, velY);

		if (isEmptyBuilding()) {
			if ((isInState(14) || isInState(22))
					&& (hasCollisionAt(worldX + velX, worldY + velY, 0) || !isRectWithin(nextBodyBox, Game.playArea))) {
				stopMovement();
			}
			return;
		}

		if (isCastleBuilding() && isInState(18)
				&& (hasCollisionAt(worldX + velX, worldY + velY, 0) || !isRectWithin(nextBodyBox, Game.playArea))) {
			stopMovement();
		}
	}

	private boolean stateAllowsAction() {
		switch (state) {
			case 11:
			case 13:
			case 14:
			case 16:
				return false;
			case 15:
				if (phase > 1 && (!isAheadOf(player) || player.isInState(50))) {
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
		if (isInState(100)) {
			if (GLLib.random(0, 100) >= 50) {
				rangeBase = -rangeBase;
			}
		} else if (!isAttackedBy(player)) {
			rangeBase = -rangeBase;
		}

		// Target point in timers[3] and timers[4]. Here timers[8] holds the player's x, which
		// updateFacing reads when the dash ends, while pickRandomSpot stores a speed in the same
		// slot.
		timers[3] = rangeBase + player.worldX;
		timers[4] = player.worldY;
		timers[8] = player.worldX;

		stopMovement();
	}

	private void saveHomeAndAim() {
		timers[5] = worldX;
		timers[6] = worldY;
		setFollowMode(100, 101);
		aimAtPartner();
	}

	private void startRetreat() {
		moveBy(10);
		createShadows();
		pickRandomSpot();
		if (isFacingRight() && timers[3] > worldX || !isFacingRight() && timers[3] < worldX) {
			setSequence(29, -1);
		}
		Game.playSoundOnce(48);
	}

	// Picks a target point in one of the quadrants of the visible area that
	// neither this actor nor the player is in, and the speed to reach it.
	private void pickRandomSpot() {
		boolean[] taken = new boolean[4];
		int[] sampleQuadrants = new int[3];
		checkCollisions(bodyBox, this, -1);

		owner = target;
		if (owner == null) {
			GLLib.debugTrace();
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

			timers[3] = GLLib.toFixed(localSampleX + radiusXOffset) + Game.viewX;
			timers[4] = GLLib.toFixed(localSampleY + radiusYOffset) + Game.viewY;
			int[] spawnBox = copyBox(bodyBox);
			fillRectRange(spawnBox, timers[3] - worldX, timers[4] - worldY);
			if (isRectWithin(spawnBox, Game.playArea) && !hasCollisionAt(timers[3], timers[4], 0)) {
				validSpot = true;
			}

			attempts++;
			// After 101 failed tries the actor keeps its own position, so the loop always ends.
			if (attempts > 100) {
				GLLib.debugTrace();
				timers[3] = worldX;
				timers[4] = worldY;
				validSpot = true;
			}
		}

		int distance = distance(worldX, worldY, timers[3], timers[4]);
		// Under 100 the divisor is 10, up to 149 it is 20, beyond that 30; a distance of 120 gives
		// 6 before scaling.
		int divisor = distance >= 100 ? (distance >= 150 ? 30 : 20) : 10;
		timers[8] = GLLib.toFixed(distance / divisor);
	}

	private void resetCooldowns() {
		if (isInState(0)) {
			// timers[1] gates the shot in state 1, timers[0] gates the grab from saveHomeAndAim,
			// and timers[2] counts down to the retreat or the effect spawn.
			timers[1] = 320;
			timers[0] = 256;
		} else if (isInState(104)) {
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
				if (!player.isUnavailable() && timers[1] <= 0) {
					spawnShot(43, 14);
					Game.playSoundOnce(79);
					setState(14, true, 0);
					break;
				}

				if (!checkPlayerHit(true)) {
					if (timers[0] <= 0) {
						saveHomeAndAim();
						break;
					}

					timers[2]--;
					if (timers[2] <= 0) {
						if (GLLib.random(0, 100) < 40) {
							moveBy(105);
							Actor actor =
									createEffect(1, worldX, worldY, 43, -1, 37, level, 100);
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
				int aimAngle = GLLib.atan2(timers[3] - worldX, timers[4] - worldY);
				int distToTarget = distance(worldX, worldY, timers[3], timers[4]);
				// Snaps onto the target once it is within one step, so the last move never
				// overshoots.
				if (GLLib.toFixed(distToTarget) <= timers[8]) {
					setWorldPosition(timers[3], timers[4]);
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
						if (hasCollisionAt(player.worldX + (player.isFacingRight() ? collisionFlag : -collisionFlag),
								player.worldY, 0)) {
							if (hasCollisionAt(timers[3], timers[4], 0)) {
								retreat = true;
							} else {
								setWorldPosition(timers[3], timers[4]);
							}
						} else {
							setWorldPosition(player.worldX + (player.isFacingRight() ? collisionFlag : -collisionFlag),
									player.worldY);
						}

						if (retreat) {
							pickRandomSpot();
							setWorldPosition(timers[3], timers[4]);
						}

						setState(state, true, 1);
						faceTarget(player);
						if (stats[10] != 100) {
							stats[10] = 100;
						}
						setTargeted(true);
						Game.playSoundOnce(48);
					}
				} else if (phase == 1 && isEnded()) {
					// Restarts the shot cooldown before the grab begins.
					timers[1] = 320;
					saveHomeAndAim();
				}
				break;
			case 18:
				updateHeading();
				checkPlayerHit(true);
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
					player.spawnEffect(2, this);
				}
				if (checkPlayerHit(false)) {
					spawnEffect(-1, null);
				}
				if (isEnded()) {
					player.detach();
					setWorldPosition(timers[3], timers[4]);
					faceToward(timers[8]);
					nextState = followState;
					moveBy(nextState);
				}
				break;
			case 101:
			case 103:
				playHitEffect(1, 48);
				playHitEffect(2, 56);
				if (!player.isInState(3) && intersects(attackBox, player.hitBox)
						&& player.worldY > bodyBox[1] && player.worldY < bodyBox[3]) {
					if (isWounded()) {
						// Damage doubles once the actor is wounded.
						player.takeDamage(200, this);
					} else {
						player.takeDamage(100, this);
					}
					spawnEffect(14, player).setWorldPosition(
							(player.hitBox[0] + player.hitBox[2]) >> 1,
							(player.hitBox[1] + player.hitBox[3]) >> 1);
				}

				if (isEnded()) {
					// State 101 starts a second pass at a new aim point, and state 103 returns to
					// the home point saved in timers[5] and timers[6].
					if (state == 101) {
						setFollowMode(102, 103);
						aimAtPartner();
					} else {
						setWorldPosition(timers[5], timers[6]);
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
						checkPlayerHit(false);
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
								// Phase 5 begins only when every non-null enemy frame is in state 6.
								if (enemyFrames[i] != null && !enemyFrames[i].isInState(6)) {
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
		if (isInState(18) && (hasCollisionAt(worldX + velX, worldY + velY, 0) || !isRectWithin(bodyBox, Game.playArea))) {
			stopMovement();
		}

		updatePosition();
		// Velocity is cleared after each move, so every state must set it again on each update.
		stopMovement();
	}
   private static int[] frameIndices;
   private static Actor leaderActor;
   private static int bestScore;
   private static int lastScrollX = 0;
   static byte[] dataBuffer;
   Cinematic effect;
   private Actor fromSource;
   private Actor rightNeighbor;

   /**
    * Runs one tick of this actor's AI, selected by state and then phase; timers[] holds per-state
    * targets and countdowns.
    */
   private void updateAi5() {
      int grassWidth = 0;
      this.updateBounds(0);
      // The partner is looked up by the id in stats[13] only once, then cached; later steps read
      // partner.worldX/worldY without a null check.
      if (this.partner == null) {
         this.partner = Actor.findUnitById(this.stats[13]);
      }
      this.clearFlags(2048);
      // stats[10] is 100 only in state 3 phase 3 and in state 9 (state 2 also forces 100 below);
      // otherwise it is reset to 75 every tick.
      if (this.state == 3 && this.phase == 3 || this.state == 9) {
         this.stats[10] = 100;
      } else {
         this.stats[10] = 75;
      }

      switch(this.state) {
         case 1:
            int offset = 38400 + Game.cameraY;
            // Fires once the vertical gap is within twice the current speed in timers[4], so a
            // fast actor cannot step past the trigger line.
            if (GLLib.abs(offset - this.worldY) <= this.timers[4] << 1) {
               this.stopMovement();
               this.moveBy(7);
               this.timers[1] = Actor.frameIndices[0] + (Actor.frameIndices[2] - Actor.frameIndices[0]);
               this.timers[2] = Actor.frameIndices[3];
               // Speed drops to 1280 for the wander phase; timers[5] is the 50-tick pause and
               // timers[0] the 220-tick lifetime that state 7 counts down.
               this.timers[4] = 1280;
               this.moveTowards(this.timers[1], this.timers[2], this.timers[4]);
               this.timers[5] = 50;
               this.timers[0] = 220;
            }

            this.updatePosition();
            break;
         case 2:
            this.stats[10] = 100;
            this.moveBy(1);
            break;
         case 3:
            this.updateBounds(2);
            grassWidth = this.bounds[2] - this.bounds[0];
            if (this.phase == 0) {
               if (!this.intersects(this.bounds, Game.viewRect)) {
                  // Parks the actor one body width past the right edge of the view, at the
                  // partner's height, so it enters from off screen.
                  this.setWorldPosition(Game.viewRect[2] + this.bounds[2] - this.bounds[0], this.partner.worldY);
                  this.faceTarget(Actor.leader);
                  this.spawnGroup(true, getAnimation(), 3, 1);
                  this.timers[8] = 50;
                  this.attacker = this.createEffect(6, this.worldX, this.worldY, 18, -1, 54, Actor.player.level + 1, 100);
               }

               this.updatePosition();
            } else if (this.phase == 1) {
               this.setWorldPosition(grassWidth + Game.viewRect[2], this.partner.worldY);
               // The held effect stays 20480 left of the view's right edge at the top of bodyBox,
               // tracking the camera every tick of phases 1 and 2.
               this.attacker.setWorldPosition(Game.viewRect[2] - 20480, this.bodyBox[1]);
               if (this.timers[8] <= 0) {
                  this.spawnGroup(true, getAnimation(), 3, 2);
                  this.timers[9] = 20;
                  this.attacker.setSequence(55, -1);
               }

               --this.timers[8];
            } else if (this.phase == 2) {
               this.setWorldPosition(grassWidth + Game.viewRect[2], this.partner.worldY);
               this.attacker.setWorldPosition(Game.viewRect[2] - 20480, this.bodyBox[1]);
               // Leaves phase 2 only after timers[9], set to 20 when phase 1 ended, has counted
               // down.
               if (this.timers[9] <= 0) {
                  this.moveTowards(this.partner.worldX, this.partner.worldY, 7680);
                  this.spawnGroup(true, getAnimation(), 3, 3);
                  // The effect is released and nulled here, so phase 3 only releases it if it is
                  // still set.
                  this.attacker.release();
                  this.attacker = null;
                  Game.playSound(49);
               }

               --this.timers[9];
            } else if (this.phase == 3) {
               if (this.attacker != null) {
                  this.attacker.release();
                  this.attacker = null;
               }

               if (this.isBehindTarget(Actor.player) && GLLib.abs(Actor.player.worldX - this.worldX) < 102400) {
                  Actor.player.attackWith(2, this);
               } else {
                  Actor.player.stopAttack();
               }

               // Contact costs the player 200, skipped while the player is in state 3; the threat
               // marker is cleared first.
               if (this.intersects(Actor.player.bodyBox, this.bodyBox) && !Actor.player.isInState(3)) {
                  Actor.player.stopAttack();
                  Actor.player.takeDamage(200, this);
                  // The spark sits on the leading edge of hitBox: hitBox[0] when facing right,
                  // else hitBox[2]. The + binds before >>, so y is the hitBox[1]..hitBox[3]
                  // midpoint.
                  this.spawnEffect(7, this).setWorldPosition(this.isFacingRight() ? this.hitBox[0] : this.hitBox[2], this.hitBox[1] + this.hitBox[3] >> 1);
               }

               this.updatePosition();
            }
            break;
         case 4:
            if (this.phase == 0) {
               if (this.isEnded()) {
                  this.spawnGroup(true, getAnimation(), 4, 1);
               }
            } else if (this.phase == 1) {
               int offsetY = -47360;
               // Each loadPoints index throws one projectile; only index 1 ends the phase, by
               // switching to state 7 with a 220-tick lifetime.
               if (this.loadPoints(0)) {
                  Actor totem = this.spawnProjectile(this.worldX + Actor.spawnOffset[0], this.worldY - offsetY + Actor.spawnOffset[1], offsetY, -3840, 0);
                  totem.timers[14] = -1;
                  totem.aura = new SpriteSoundManager();
                  totem.aura.setAnimation(Game.sprites[58]);
                  totem.aura.setSequence(2, -1);
                  totem.timers[15] = 10;
                  Game.playSound(54);
               }

               if (this.loadPoints(1)) {
                  Actor totem = this.spawnProjectile(this.worldX + Actor.spawnOffset[0], this.worldY - offsetY + Actor.spawnOffset[1], offsetY, -3840, 0);
                  totem.timers[14] = -1;
                  totem.aura = new SpriteSoundManager();
                  totem.aura.setAnimation(Game.sprites[58]);
                  totem.aura.setSequence(2, -1);
                  totem.timers[15] = 50;
                  this.moveBy(7);
                  this.timers[0] = 220;
                  Game.playSound(54);
               }
            }
            break;
         case 5:
            if (this.phase == 0) {
               if (GLLib.abs(Game.viewRect[1] - 38400 - this.worldY) < this.timers[4] << 1) {
                  this.stopMovement();
                  this.setWorldPosition(Game.viewRect[2] + GLLib.toFixed(100), this.timers[2]);
                  this.velX = -this.timers[4];
                  this.spawnGroup(true, getAnimation(), 5, 1);
                  this.faceTarget(Actor.player);
                  this.timers[6] = 0;
                  break;
               } else {
                  this.updatePosition();
               }
            }

            if (this.phase == 1) {
               // timers[6] works as a once flag: one child per pass, thrown when the actor has
               // moved 100 in from the right edge.
               if (this.timers[6] == 0 && this.worldX <= Game.viewRect[2] - GLLib.toFixed(100)) {
                  Actor actor = this.spawnChild(Actor.player, this.worldX, Actor.player.worldY, this.worldY - Actor.player.worldY, 49, 33, 9, 0);
                  actor.accel = 3840;
                  actor.velX = -this.timers[4];
                  actor.moveBy(12);
                  this.timers[6] = 1;
               }

               if (!this.intersects(this.bounds, Game.viewRect)) {
                  this.stopMovement();
                  this.spawnGroup(true, getAnimation(), 5, 2);
               }

               this.updatePosition();
            }

            if (this.phase == 2) {
               this.moveBy(1);
               this.setWorldPosition(Actor.player.worldX, Game.cameraY - 25600);
               this.velY = this.timers[4];
            }
            break;
         case 6:
            this.moveBy(1);
            break;
         case 7:
            if (this.timers[0] <= 0) {
               this.spawnGroup(true, getAnimation(), 4, 0);
            } else {
               // Counts as arrived within one speed step plus 20; it then waits timers[5] ticks
               // before picking a new random point inside the frameIndices rectangle.
               if (this.distance(this.worldX, this.worldY, this.timers[1], this.timers[2]) < GLLib.fromFixed(this.timers[4]) + 20) {
                  if (this.timers[5] <= 0) {
                     grassWidth = GLLib.random(Actor.frameIndices[0], Actor.frameIndices[2]);
                     int ySpawn = GLLib.random(Actor.frameIndices[1], Actor.frameIndices[3]);
                     this.timers[1] = grassWidth;
                     this.timers[2] = ySpawn;
                     this.moveTowards(this.timers[1], this.timers[2], this.timers[4]);
                     this.timers[5] = 50;
                  } else {
                     this.stopMovement();
                     --this.timers[5];
                  }
               }

               this.updatePosition();
            }

            // Counts down every tick, including the tick that hands over at zero.
            --this.timers[0];
            break;
         case 8:
            this.setWorldPosition(this.partner.worldX, this.partner.worldY);
            this.moveBy(9);
            // timers[7] equal to 1 flips the run to the left; any other value runs right.
            this.velX = this.timers[7] == 1 ? -this.timers[4] : this.timers[4];
            this.updatePosition();
            break;
         case 9:
            if (!this.intersects(this.bounds, Game.viewRect)) {
               this.stopMovement();
               this.moveBy(1);
               this.setWorldPosition(Actor.player.worldX, Game.cameraY - 25600);
               this.timers[4] = 1280;
               this.velY = this.timers[4];
            }

            this.updatePosition();
            break;
         case 11:
            this.setWorldPosition(this.stats[2] << 8, this.stats[3] << 8);
      }

   }

   /**
    * Boss state machine. stats[10] is a scale from timers[5] up to 80, and level moves between 9
    * and 71 with it; at 80 the boss can be hit by kind 8 units.
    */
   private void updateStateMachine() {
      int offset;
      int grassWidth;
      int i;
      switch(this.state) {
         case 0:
            // Saves the starting stats[10] in timers[5] so state 6 can shrink back to exactly that
            // value.
            this.health = this.stats[11];
            this.timers[3] = 40;
            this.timers[5] = this.stats[10];
            this.timers[2] = 10;
            // fromSource and rightNeighbor supply the rectangles that random move targets are
            // drawn from; states 1, 7, 9 and 10 read their bounds without a null check.
            this.fromSource = Actor.findUnitByType(this.stats[13]);
            this.rightNeighbor = Actor.findUnitByType(this.stats[14]);
            this.moveBy(1);
            Actor.leaderActor = this;
            break;
         case 1:
            int[] bounds = this.fromSource.bounds;
            int random = GLLib.random(bounds[0], bounds[2]);
            int randomY = GLLib.random(bounds[1], bounds[3]);
            this.timers[0] = random;
            this.timers[1] = randomY;
            this.moveBy(2);
            // Leaves state 1 after timers[3] goes below zero: 40 ticks at first, then 30 or 40
            // after each return from state 6.
            if (this.timers[3] < 0) {
               this.stopMovement();
               this.moveBy(3);
            }

            --this.timers[3];
            break;
         case 2:
            // The parentheses make the threshold speed >> 8: 1536 gives 6 and 768 gives 3. Below
            // 2400 health the boss moves at double speed.
            if (this.distance(this.worldX, this.worldY, this.timers[0], this.timers[1]) < (this.health < 2400 ? 1536 : 768) >> 8) {
               this.stopMovement();
               this.moveBy(4);
            } else {
               this.moveTowards(this.timers[0], this.timers[1], this.health < 2400 ? 1536 : 768);
            }

            if (this.timers[3] < 0) {
               this.moveBy(3);
            }

            --this.timers[3];
            break;
         case 3:
            // + binds before >>, so these are the view centre x and y.
            grassWidth = Game.viewRect[2] + Game.viewRect[0] >> 1;
            offset = Game.viewRect[3] + Game.viewRect[1] >> 1;
            // timers[6] and timers[7] hold the current position; states 8, 11 and 12 move back to
            // it at speed timers[8].
            this.timers[6] = this.worldX;
            this.timers[7] = this.worldY;
            // Pushes the position away from the view centre by 80 / stats[10]. With centre 100,
            // worldX 160 and stats[10] 60, the target is 100 + 60 * 80 / 60 = 180.
            this.timers[0] = grassWidth + (this.worldX - grassWidth) * 80 / this.stats[10];
            this.timers[1] = offset + (this.worldY - offset) * 80 / this.stats[10];
            // stats[10] must be below 80 here, since both divisors are 80 minus it. Dividing by
            // the number of growth ticks lets the move and the level change finish together with
            // state 5.
            this.timers[8] = GLLib.abs(this.timers[0] - this.worldX) / (80 - this.stats[10]);
            this.timers[10] = GLLib.abs(this.level - 71) / (80 - this.stats[10]);
            this.moveTowards(this.timers[0], this.timers[1], this.timers[8]);
            this.moveBy(5);
            Game.playSound(49);
            break;
         case 4:
            --this.timers[2];
            if (this.timers[2] < 0) {
               this.timers[2] = 10;
               this.moveBy(1);
            }

            // Runs event stats[16] on every tick of state 4 while health stays at or below 2000;
            // -1 disables it.
            if (this.health <= 2000 && this.stats[16] != -1) {
               Game.runEvent(this.stats[16]);
            }
            break;
         case 5:
            ++this.stats[10];
            this.level += this.timers[10];
            // Growth stops one past 80; level and scale are then set exactly to 71 and 80, so
            // rounding in timers[10] leaves no drift.
            if (this.stats[10] > 80) {
               this.level = 71;
               this.stats[10] = 80;
               this.moveBy(7);
               this.stopMovement();
            }
            break;
         case 6:
            --this.stats[10];
            this.level -= this.timers[10];
            // Shrinks until below the saved start value, then restores it exactly and sets level
            // to 9.
            if (this.stats[10] < this.timers[5]) {
               this.level = 9;
               this.stats[10] = (short)this.timers[5];
               this.timers[3] = this.health < 2400 ? 30 : 40;
               this.moveBy(4);
            }
            break;
         case 7:
            if (this.isEnded()) {
               this.timers[0] = GLLib.random(this.rightNeighbor.bounds[0], this.rightNeighbor.bounds[2]);
               this.timers[1] = GLLib.random(this.rightNeighbor.bounds[1], this.rightNeighbor.bounds[3]);
               this.moveTowards(this.timers[0], this.timers[1], this.health < 2400 ? 3072 : 1536);
               this.moveBy(9);
               this.timers[4] = this.health < 2400 ? 40 : 60;
            }
            break;
         case 8:
            if (this.loadPoints(0)) {
               // The child aims at the middle of the player's bounds, at speed stats[13] << 8, and
               // carries the player as attacker.
               Actor actor = this.spawnChild(Actor.player, this.worldX + Actor.spawnOffset[0], this.worldY + Actor.spawnOffset[1], this.yOffset, 49, 85, 9, 30);
               actor.attacker = Actor.player;
               actor.level = Actor.player.level + 1;
               actor.setPositionAndHeight(this.worldX, actor.worldY + actor.yOffset, 0);
               actor.moveBy(11);
               actor.moveTowards(Actor.player.bounds[0] + Actor.player.bounds[2] >> 1, Actor.player.bounds[1] + Actor.player.bounds[3] >> 1, actor.stats[13] << 8);
               actor.timers[6] = 500;
            }

            if (this.isEnded()) {
               this.moveTowards(this.timers[6], this.timers[7], this.timers[8]);
               this.moveBy(6);
               Game.playSound(49);
            }
            break;
         case 9:
            if (this.distance(this.worldX, this.worldY, this.timers[0], this.timers[1]) < (this.health < 2400 ? 3072 : 1536) >> 8) {
               this.timers[0] = GLLib.random(this.rightNeighbor.bounds[0], this.rightNeighbor.bounds[2]);
               this.timers[1] = GLLib.random(this.rightNeighbor.bounds[1], this.rightNeighbor.bounds[3]);
               this.moveTowards(this.timers[0], this.timers[1], this.health < 2400 ? 3072 : 1536);
            }

            if (this.phase == 0) {
               if (this.timers[4] < 0) {
                  this.stopMovement();
                  this.spawnGroup(true, getAnimation(), 9, 1);
                  this.timers[4] = this.health < 2400 ? 40 : 60;
               }
            } else if (this.phase == 1 && this.timers[4] < 0) {
               this.stopMovement();
               this.moveBy(8);
            }

            --this.timers[4];
            break;
         case 10:
            // timers[9] counts hits taken while guarded (see the loop below); more than 15, or 10
            // at full health, sends the boss to state 11 and resets the count.
            if (this.timers[9] > (this.health < 2400 ? 15 : 10)) {
               this.stopMovement();
               this.timers[9] = 0;
               this.moveBy(11);
               break;
            }

            if (this.isEnded()) {
               this.timers[0] = GLLib.random(this.rightNeighbor.bounds[0], this.rightNeighbor.bounds[2]);
               this.timers[1] = GLLib.random(this.rightNeighbor.bounds[1], this.rightNeighbor.bounds[3]);
               this.moveTowards(this.timers[0], this.timers[1], this.health < 2400 ? 3072 : 1536);
               this.spawnGroup(true, getAnimation(), 9, 1);
            }
            break;
         case 11:
            if (this.loadPoints(0)) {
               // Each loadPoints(0) event in state 11 costs 100 health. Dropping below 2400 starts
               // loop sound 59, which state 12 stops.
               this.health -= 100;
               this.createEffect(3, this.worldX, this.worldY, 35, -1, 27, Actor.player.level + 1, 100).setSequenceWithReset(27, 1, true);
               Game.playSound(70);
            }

            if (this.isEnded()) {
               if (this.health < 2400) {
                  this.moveBy(12);
                  Game.playLoopSound(59, 0);
               } else {
                  this.moveTowards(this.timers[6], this.timers[7], this.timers[8]);
                  this.moveBy(6);
                  Game.playSound(49);
               }
            }
            break;
         case 12:
            if (this.isEnded()) {
               this.moveTowards(this.timers[6], this.timers[7], this.timers[8]);
               this.moveBy(6);
               Game.stopSound(59);
               Game.playSound(49);
            }
      }
      // Checks for kind 8 units with stats[12] 10 hitting hitBox, only while fully grown
      // (stats[10] 80) and not in state 11. The break means at most one hit per tick.
      for(i = 0; i < Actor.unitCount; ++i) {
         if (Actor.units[i] != null && Actor.units[i].kind == 8 && Actor.units[i].stats[12] == 10 && this.stats[10] == 80 && !this.isInState(11)) {
            Actor.units[i].updateBounds(2);
            if (this.intersects(this.hitBox, Actor.units[i].bounds)) {
               Actor.units[i].release();
               // Unguarded hits cost only 1 health. In state 9 in phase 1, or in state 10, the
               // hit is counted in timers[9] and the boss switches to state 10.
               if ((!this.isInState(9) || this.phase != 1) && !this.isInState(10)) {
                  --this.health;
                  this.spawnEffect(14, this);
                  Game.playSound(78);
               } else {
                  this.spawnEffect(14, this);
                  this.moveBy(10);
                  Game.playSound(72);
                  Game.playSound(39);
                  Game.playSound(78);
                  ++this.timers[9];
               }
               break;
            }
         }
      }

      this.updatePosition();
   }

   private void enterStateSeven() {
      this.stats[12] = 2;
      this.setSequenceWithReset(this.stats[6] + 3, 1, true);
      this.state = 7;
      this.addFlags(832);
   }

   // Keeps the best bonus total and resets the running one.
   static void flushBonusTotal() {
      if (Actor.bonusTotal > 0) {
         if (Actor.bonusTotal > bestScore) {
            bestScore = Actor.bonusTotal;
         }

         Actor.bonusTotal = 0;
         MenuElement.updateHud(1, -1);
      }

   }

   public static void restartCountdown() {
      Actor.dataBuffer[0] = 80;
      MenuElement.updateHud(4, -1);
   }

   public static void tickCountdowns() {
      // Index 1 is never clamped, so once below zero it calls flushBonusTotal on every tick; that
      // call only acts while bonusTotal is positive.
      --Actor.dataBuffer[1];
      if (Actor.dataBuffer[1] < 0) {
         flushBonusTotal();
      }

      --Actor.dataBuffer[2];
      if (Actor.dataBuffer[2] < 0) {
         Actor.dataBuffer[2] = 0;
      }

      // Index 0 is held at 0, and HUD update 5 is sent on every tick while it stays there.
      --Actor.dataBuffer[0];
      if (Actor.dataBuffer[0] < 0) {
         Actor.dataBuffer[0] = 0;
         MenuElement.updateHud(5, -1);
      }

   }

   /**
    * Moves a scrolling layer and recycles or releases it once it leaves the view on the left.
    */
   private void updateScrolling() {
      int wT = this.stats[11];
      // stats[11] is scaled by timeScale as a percentage, for example 4 * 50 / 100 = 2. A value of
      // 100, or 0 and below, leaves full speed.
      if (wT != 0 && timeScale != 100 && timeScale > 0) {
         wT = wT * timeScale / 100;
      }

      this.worldX += wT << 8;
      wT = Game.cameraX;
      int wU = Game.cameraY;
      if (this.hasExtraFlag(2048)) {
         this.updateBounds(2);
         // Vertical parallax: worldY follows the camera scaled by (layer bottom - 480) / (cell 4
         // height - 480), offset by stats[3].
         this.worldY = GLLib.toFixed(this.stats[3] + GLLib.fromFixed(wU) * (GLLib.fromFixed(this.bounds[3]) - 480) / (SpriteSoundManager.getLayerHeight(4) - 480));
      }

      switch(this.state) {
         case 0:
            if (this.hasExtraFlag(1024)) {
               if (this.bounds[2] <= Game.viewRect[0]) {
                  this.worldX = wT + GLLib.toFixed(this.stats[2]);
               }
            } else if (this.hasExtraFlag(8)) {
               this.updateBounds(2);
               if (Game.scrollLockPending) {
                  // The lock engages once, when the marker's x enters the view at mid height;
                  // after that, leaving the view sets markerPassed and releases it.
                  if (this.containsPoint(this.worldX, Game.viewRect[1] + Game.viewRect[3] >> 1, Game.viewRect)) {
                     Game.scrollLockPending = false;
                     Game.scrollLocked = true;
                     SpriteSoundManager.setCellOffset(2, SpriteSoundManager.getLayerWidth(2) - this.toScreenX(this.worldX, true), SpriteSoundManager.getCellOffsetY(2));
                  }
               } else if (!this.intersects(this.bounds, Game.viewRect)) {
                  Game.markerPassed = true;
                  this.release();
               }
            } else if (this.stats[12] < 0) {
               if (this.bounds[2] <= Game.viewRect[0]) {
                  this.release();
               }
            } else if (GLLib.abs(lastScrollX - this.worldX) >= GLLib.toFixed(this.stats[12])) {
               this.worldX = wT + GLLib.toFixed(this.stats[2]);
               lastScrollX = this.worldX;
            }
            break;
         case 1:
            if (this.hasExtraFlag(1024) && this.bounds[0] <= Game.viewRect[0]) {
               this.moveBy(0);
            }
            break;
         case 2:
            if (this.hasExtraFlag(1024)) {
               if (this.bounds[2] < Game.viewRect[2]) {
                  if (this.bounds[2] <= Game.viewRect[0]) {
                     this.worldX = Game.cameraX + GLLib.toFixed(this.stats[2]);
                     this.moveBy(4);
                  }
               } else {
                  this.moveBy(4);
               }
            }
            break;
         case 3:
            if (this.hasExtraFlag(1024)) {
               if (this.bounds[2] < Game.viewRect[2]) {
                  if (this.bounds[2] <= Game.viewRect[0]) {
                     this.worldX = wT + GLLib.toFixed(this.stats[2]);
                     this.moveBy(5);
                  }
               } else {
                  this.moveBy(5);
               }
            }
            break;
         case 4:
            if (this.hasExtraFlag(1024) && this.bounds[2] <= Game.viewRect[0]) {
               // Releases only after the right edge plus the width of the next sequence's first
               // frame is past the left edge of the view.
               int fW = this.getAnimation().getRectWidth(this.getAnimation().getFrameIdAt(this.getSequence() + 1, 0));
               if (this.bounds[2] + GLLib.toFixed(fW) <= Game.viewRect[0]) {
                  this.release();
               }
            }
            break;
         case 5:
            if (this.hasExtraFlag(1024) && this.bounds[2] <= Game.viewRect[0]) {
               this.release();
            }
      }

   }

   private void updateNavigation() {
      if (this.stats[18] == 1 && !this.isInState(3)) {
         if (!Actor.player.isInState(38)) {
            // Patrol route: waypoint.width is the next entry id, -1 ends the route, and hitX is
            // both the move speed and the arrival radius.
            if (this.waypoint == null) {
               this.waypoint = ObjectDef.findEntry(this.stats[17]);
               this.moveTowards(this.waypoint.posX, this.waypoint.posY, GLLib.toFixed(this.waypoint.hitX));
            } else {
               if (this.velX == 0 && this.velY == 0 && (this.worldX != this.waypoint.posX || this.worldY != this.waypoint.posY)) {
                  this.setSequence(this.stats[6], -1);
                  this.moveTowards(this.waypoint.posX, this.waypoint.posY, GLLib.toFixed(this.waypoint.hitX));
               }

               if (this.velX == 0 && this.velY == 0 || this.distance(this.worldX, this.worldY, this.waypoint.posX, this.waypoint.posY) > this.waypoint.hitX) {
                  this.updatePosition();
               } else if (this.waypoint.width == -1) {
                  this.stopMovement();
                  this.waypoint = null;
                  // The end of the route sends the actor home to stats[2], stats[3], scaled by <<
                  // 8, and restarts from state 0.
                  this.setPositionAndHeight(this.stats[2] << 8, this.stats[3] << 8, 0);
                  this.setSequence(this.stats[6], -1);
                  this.moveBy(0);
                  this.updateBounds(2);
               } else {
                  this.stopMovement();
                  this.setWorldPosition(this.waypoint.posX, this.waypoint.posY);
                  this.waypoint = ObjectDef.findEntry(this.waypoint.width);
                  this.moveBy(0);
                  this.setSequence(this.stats[6], -1);
                  this.moveTowards(this.waypoint.posX, this.waypoint.posY, GLLib.toFixed(this.waypoint.hitX));
               }
            }
         } else {
            // Patrols stand still while the player is in state 38.
            this.stopMovement();
         }
      }

      switch(this.state) {
         case 0:
            // A patrol triggers only while moving with horizontal speed at least its vertical
            // speed; others trigger on overlap with the player's body.
            if (this.stats[18] != 1 || GLLib.abs(this.velY) <= GLLib.abs(this.velX) && (this.velX != 0 || this.velY != 0)) {
               if (Actor.player.isMounted() && this.stats[18] == 1) {
                  if (this.worldX < Game.viewRect[0] || this.worldX > Game.viewRect[2]) {
                     break;
                  }
               } else if (!this.intersects(Actor.player.bodyBox, this.bounds)) {
                  break;
               }

               if (this.hasExtraFlag(2048)) {
                  this.showCompanion(31, Game.cameraX + (Game.screenWidth * 3) / 4, Game.cameraY + (Game.screenHeight * 3) / 4, -1, false);
               } else if (Actor.isEventActive(15)) {
                  this.showCompanion(31, this.worldX, this.worldY, -1, true);
               }

               this.linkCompanion();
               this.moveBy(1);
            }
            break;
         case 1:
            if (this.stats[18] == 1 ? this.worldX < Game.viewRect[0] || this.worldX > Game.viewRect[2] : !this.intersects(Actor.player.bodyBox, this.bounds)) {
               this.unlinkCompanion();
               this.moveBy(0);
               // Clears the player's attacker only if it still points at this actor.
               if (Actor.player.attacker == this) {
                  Actor.player.attacker = null;
               }

               return;
            }

            this.linkCompanion();
            if (this.hasExtraFlag(2048)) {
               int companionX = Game.cameraX + (Game.screenWidth << 2) / 5;
               int companionY = Game.cameraY + (Game.screenHeight << 2) / 5;
               if (this.companion != null) {
                  this.companion.setWorldPosition(companionX, companionY);
               }
            }
            break;
         case 2:
            if (Actor.player.isInState(0)) {
               this.moveBy(0);
            } else if (Actor.player.phase == 1) {
               if (Actor.player.timers[15] <= 0 && this.stats[18] != 1) {
                  this.setSequence(this.stats[6], -1);
               } else {
                  this.setSequence(this.stats[6] + 1, -1);
               }
            }
            break;
         case 3:
            if (this.waypoint != null) {
               // Falls with a gain of 3840 per tick and snaps to waypoint.posY on the tick it
               // would pass it.
               if (this.worldY + this.velY + 3840 >= this.waypoint.posY) {
                  this.setWorldPosition(this.worldX, this.waypoint.posY);
                  this.stopMovement();
                  this.waypoint = null;
                  this.setSequence(this.stats[6] + 3, 1);
                  Actor actor = this.createEffect(1, 0, 0, 35, -1, 12, Actor.player.level + 1, 100);
                  actor.setWorldPosition(this.worldX, this.worldY);
                  actor.setSequenceWithReset(12, 1, true);
                  this.attachChild(actor);
                  Game.playSound(78);
                  Game.shakeScreen(6, 6, 10);
               } else {
                  this.setOrder(0, this.velY + 3840, 0);
                  this.updatePosition();
               }

               this.updateBounds(0);

               // Runs on every falling tick and on the landing tick, so a target overlapped for
               // several ticks is hit each time: buildings switch to state 18, vehicles take 1000.
               for(int i = 0; i < Actor.activeTargetCount; ++i) {
                  if ((Actor.activeTargetActors[i].isVehicle() || Actor.activeTargetActors[i].isBuilding()) && this.intersects(this.hitBox, Actor.activeTargetActors[i].bodyBox)) {
                     if (Actor.activeTargetActors[i].isBuilding()) {
                        Actor.activeTargetActors[i].moveBy(18);
                        Actor.activeTargetActors[i].addFlag(16);
                        Actor.activeTargetActors[i].timers[16] = 600;
                        Actor.activeTargetActors[i].timers[18] = 100;
                        Game.playSound(40);
                     } else {
                        Actor.activeTargetActors[i].applyDamage(1000, 0);
                     }

                     this.spawnEffect(7, Actor.activeTargetActors[i]);
                  }
               }
            } else if (this.effect != null) {
               this.effect.update(GLLib.frameTime);
               if (this.effect != null && this.effect.isFinished()) {
                  this.effect = null;
               }
            } else if (this.stats[18] != 1) {
               this.release();
            } else if (this.getSequence() == this.stats[6] + 3 && this.isEnded()) {
               this.waypoint = null;
               this.setPositionAndHeight(this.stats[2] << 8, this.stats[3] << 8, 0);
               this.setSequence(this.stats[6], -1);
               this.moveBy(0);
               this.updateBounds(2);
            }
      }

   }

   private boolean isKind29Visible() {
      boolean result = false;

      for(int i = 0; i < Actor.unitCount; ++i) {
         if (Actor.units[i] != this && Actor.units[i].kind == 29 && (Actor.units[i].isInState(1) || Actor.units[i].isInState(2)) && (Actor.units[i].stats[12] == 4 || Actor.units[i].stats[12] == 5) && this.intersects(Actor.units[i].bounds, Game.viewRect)) {
            result = true;
            break;
         }
      }

      return result;
   }

   private boolean isKind8Active() {
      boolean result = false;

      for(int i = 0; i < Actor.unitCount; ++i) {
         if (Actor.units[i] != this && Actor.units[i].kind == 8 && Actor.units[i].stats[12] == 5 && Actor.units[i].isInState(3)) {
            result = true;
            break;
         }
      }

      return result;
   }

   private boolean isKind9Visible() {
      boolean result = false;

      for(int i = 0; i < Actor.unitCount; ++i) {
         if (Actor.units[i] != this && Actor.units[i].kind == 9 && Actor.units[i].isInState(3) && Actor.units[i].stats[12] == 7 && this.intersects(Actor.units[i].bounds, Game.viewRect)) {
            result = true;
            break;
         }
      }

      return result;
   }

    // Game entity. Players, enemies, bosses, effects and other runtime objects are instances of this class.
	SpriteSoundManager overlay;
	int alertFlag;

	private void updateMovement() {
		boolean touchesPlayer;
		if ( this.stats[ 12 ] != 6 && 
				(this.isInState( 1 ) || this.isInState( 2 )) ) {
			boolean hitTarget = false;
			if ( this.stats[ 12 ] == 4 || this.stats[ 12 ] == 5 ) {
				this.updateBounds( 0 );
				this.updateBounds( 100 );
				// The boxes must overlap, and the vertical spans must also overlap after the
				// player's yOffset is taken off. This stops a raised player from being hit.
				touchesPlayer = intersects( player.bodyBox, this.hitBox )
						&& this.bodyBox[ 1 ] <= player.bodyBox[ 3 ]
								- player.yOffset
						&& this.bodyBox[ 3 ] >= player.bodyBox[ 1 ]
								- player.yOffset;
				for ( int i = 0; i < activeTargetCount; i++ ) {
					if ( activeTargetActors[ i ].isVehicle()
							&& !activeTargetActors[ i ].isInState( 10 )
							&& !activeTargetActors[ i ].isInState( 55 )
							&& !activeTargetActors[ i ].canInteract( false )
							&& !activeTargetActors[ i ].isGroupUnit()
							&& intersects( activeTargetActors[ i ].bodyBox,
									this.hitBox )
							&& !activeTargetActors[ i ].isInState( 28 )
							&& !activeTargetActors[ i ].isInState( 33 )
							&& !activeTargetActors[ i ].isInState( 22 )
							&& !activeTargetActors[ i ].isInState( 29 )
							&& !activeTargetActors[ i ].isInState( 30 )
							&& !activeTargetActors[ i ].isInState( 31 )
							&& activeTargetActors[ i ].canBeTargeted() ) {
						activeTargetActors[ i ].tryCollect( 150 );
						hitTarget = true;
					}
				}
			} else {
				// The shift applies to the width, because `-` binds tighter than `>>`, and `>>`
				// binds tighter than `<=`. Type 1 therefore uses a circular test whose radius is
				// the width shifted right by 9. For example, a width of 5120 gives a radius of 10.
				touchesPlayer = this.stats[ 12 ] == 1 ? distance( player.worldX,
						player.worldY, this.worldX, this.worldY ) <= this.bounds[ 2 ]
						- this.bounds[ 0 ] >> 9
						: intersects( player.hitBox, this.bounds );
			}
			if ( touchesPlayer || hitTarget ) {
				if ( this.stats[ 12 ] != 4 ) {
					if ( this.stats[ 12 ] <= 1 && Actor.pickupTimer <= 0 )
						Game.playSound( 70 );
					this.moveBy( 3 );
					if ( this.stats[ 12 ] == 5 )
						this.stats[ 13 ] = 0;
					else if ( this.stats[ 13 ] != -1 ) {
						Actor effect = createEffect( 1,
								0,
								0,
								35,
								-1,
								this.stats[ 13 ],
								this.level,
								100 );
						effect.setSequenceWithReset( this.stats[ 13 ], 1, true );
						effect.setWorldPosition( this.worldX, this.worldY );
					} else
						this.setSequence( this.getSequence() + 1, 1 );
				}
				if ( this.stats[ 12 ] == 4 || this.stats[ 12 ] == 5 ) {
					if ( touchesPlayer )
						player.takeDamage( 150, this );
					this.spawnEffect( 7, this );
				} else {
					if ( this.stats[ 12 ] <= 1 && player.isBusy()
							&& Actor.pickupTimer > 0 )
						Actor.pickupTimer = 16;
					player.takeDamage( 200, this );
				}
				// After a hit, the state machine below is skipped for this frame.
				return;
			}
		}
		switch ( this.state ) {
		case 0:
			if ( this.stats[ 12 ] == 4 || this.stats[ 12 ] == 5 ) {
				if ( this.isEnded() ) {
					this.moveBy( 1 );
					this.setSequence( 10, -1 );
				}
			} else
				this.moveBy( 1 );
			break;
		case 1:
			if ( this.stats[ 12 ] == 4 || this.stats[ 12 ] == 5 ) {
				this.updateBounds( 2 );
				if ( intersects( Game.screenRect, this.bounds ) ) {
					if ( this.alertFlag == 0 ) {
						Game.playLoopingSound( 36, 0 );
						this.alertFlag = 1;
					}
				} else {
					this.alertFlag = 0;
					if ( !this.isCoveredBySpecial() )
						Game.stopSound( 36 );
				}
			}
			// waypoint.offsetX is a wait counter. Movement starts only once it reaches 0.
			if ( this.waypoint != null && this.waypoint.offsetX > 0 ) {
				ObjectDef wp = this.waypoint;
				wp.offsetX--;
				break;
			}
			if ( this.waypoint != null ) {
				this.moveTowards( this.waypoint.posX,
						this.waypoint.posY,
						GLLib.toFixed( this.waypoint.hitX ) );
				this.moveBy( 2 );
			}
			// This branch needs timers to hold at least one slot. The type 5 enemies spawned by
			// updateChase get it filled from stats[15].
			if ( this.stats[ 12 ] == 5 && this.waypoint == null ) {
				this.timers[ 0 ]--;
				if ( this.timers[ 0 ] <= 0 ) {
					this.moveBy( 3 );
					this.setSequence( this.getSequence() + 1, 1 );
				}
			}
			break;
		case 2:
			// distance from the current position to the waypoint
			int dx = this.worldX - this.waypoint.posX;
			int dy = this.worldY - this.waypoint.posY;
			int dxUnits = GLLib.fromFixed( dx ) * GLLib.fromFixed( dx );
			int dyUnits = GLLib.fromFixed( dy ) * GLLib.fromFixed( dy );
			int currentAWDistance = GLLib.sqrt( dxUnits + dyUnits );
			if ( currentAWDistance <= this.waypoint.hitX ) {
				if ( this.stats[ 12 ] == 5 ) {
					this.timers[ 0 ]--;
					if ( this.timers[ 0 ] <= 0 ) {
						this.moveBy( 3 );
						this.setSequence( this.getSequence() + 1, 1 );
						break;
					}
				}
				this.setWorldPosition( this.waypoint.posX, this.waypoint.posY );
				// The next waypoint is taken without checking width. State 2 then reads the
				// returned entry on the next update.
				this.waypoint = ObjectDef
						.findEntry( this.waypoint.width );
				this.stopMovement();
				this.moveBy( 1 );
			} else
				this.updatePosition();
			break;
		case 3:
			// The death animation was handed to a separate effect, so this actor can go at once.
			// Otherwise it waits for its own advanced sequence to end.
			if ( this.stats[ 13 ] != -1 ) {
				this.release();
				break;
			}
			if ( this.isEnded() )
				this.release();
			break;
		}
	}

	private void updateSpecialC() {
		// The cooldown stops at -1, so the `> 0` tests below see it as expired.
		if ( this.cooldown >= 0 )
			this.cooldown--;
		this.updateBounds( 2 );
		switch ( this.state ) {
		case 0:
			if ( this.waypoint == null ) {
				// The first target is the player's position at this moment, not a moving one.
				this.waypoint = new ObjectDef( player.worldX, player.worldY );
				this.waypoint.hitX = GLLib.fromFixed( 5120 );
				this.waypoint.flags = player.stats[ 10 ];
			}
			this.addFlags( 192 );
			this.moveBy( 2 );
			if ( this.stats[ 12 ] == 9 )
				Game.playSound( 49 );
			break;
		case 2:
			// Death is checked before any collision, so a dead unit scores and spawns its effect
			// only once.
			if ( this.health <= 0 ) {
				Actor.incrementCounter( 20 );
				Actor.incrementCounter( 23 );
				this.moveBy( 3 );
				if ( this.stats[ 12 ] == 7 )
					Actor.addCounter( 4, 10 );
				else if ( this.stats[ 12 ] == 9 )
					Actor.addCounter( 4, 50 );
				if ( this.stats[ 12 ] == 10 )
					Game.playSound( 80 );
				else
					Game.playSoundWithOptions( 70, 1, 0, 21 );
				if ( this.stats[ 13 ] != -1 ) {
					Actor effect = createEffect( 1,
							0,
							0,
							35,
							-1,
							this.stats[ 13 ],
							this.level,
							100 );
					effect.setSequenceWithReset( this.stats[ 13 ], 1, true );
					effect.setWorldPosition( this.worldX, this.worldY );
					// partner keeps the death effect so that state 3 can wait for it to end.
					this.partner = effect;
				} else
					this.setSequence( this.getSequence() + 1, 1 );
				break;
			}
			if ( this.stats[ 12 ] == 7 || this.stats[ 12 ] == 10 ) {
				this.updateBounds( 2 );
				if ( this.isAreaClear( this.worldX, this.worldY )
						&& this.alertFlag == 0 ) {
					Game.playLoopingSound( 36, 0 );
					this.alertFlag = 1;
				}
			}
			for ( int i = 0; i < unitCount; i++ ) {
				if ( units[ i ] != null ) {
					if ( units[ i ].kind == 8 ) {
						units[ i ].updateBounds( 2 );
						if ( intersects( this.bounds, units[ i ].bounds ) ) {
							// Each overlapping kind 8 unit takes 20 health and is released, so the
							// same unit never hits twice.
							if ( this.health > 0 )
								this.health -= 20;
							if ( this.health > 0 )
								if ( this.stats[ 12 ] == 9 ) {
									Game.playSound( 72 );
									Game.playSound( 78 );
								} else if ( this.stats[ 12 ] == 7 )
									Game.playSound( 72 );
								else if ( this.stats[ 12 ] == 10 )
									Game.playSound( 75 );
							// For type 9, this cooldown halves the approach speed for the next 15
							// updates (see the hitX*50/100 branch).
							this.cooldown = 15;
							units[ i ].release();
						}
					} else if ( units[ i ] == player
							&& this.stats[ 12 ] != 10 ) {
						units[ i ].updateBounds( 2 );
						this.updateBounds( 2 );
						if ( intersects( this.bounds, units[ i ].bounds ) ) {
							// Damage by type is 7 → 50, 8 → 30, and 9 or 10 → 100. Any other type
							// deals 0.
							int i1 = 0;
							switch ( this.stats[ 12 ] ) {
							case 7:
								i1 = 50;
								break;
							case 8:
								i1 = 30;
								break;
							case 9:
							case 10:
								i1 = 100;
								break;
							}
							player.takeDamage( i1, this );
							this.moveBy( 3 );
							Game.playSoundWithOptions( 70, 1, 0, 21 );
							if ( this.stats[ 13 ] != -1 ) {
								Actor effect = createEffect( 1,
										0,
										0,
										35,
										-1,
										this.stats[ 13 ],
										this.level,
										100 );
								effect.setSequenceWithReset( this.stats[ 13 ],
										1,
										true );
								effect.setWorldPosition( this.worldX, this.worldY );
								this.partner = effect;
							}
						}
					}
				}
			}
			// This reads the waypoint set in state 0, so it must not be null here.
			if ( distance( this.worldX,
					this.worldY,
					this.waypoint.posX,
					this.waypoint.posY ) <= this.waypoint.hitX ) {
				this.setWorldPosition( this.waypoint.posX, this.waypoint.posY );
				if ( this.waypoint != null && this.waypoint.offsetX > 0 ) {
					// The wait countdown pauses while Actor.isWaitBlocked holds for this actor.
					if ( !Actor.isWaitBlocked( this ) ) {
						ObjectDef wp = this.waypoint;
						wp.offsetX--;
					}
					break;
				} else if ( this.waypoint.width != -1 )
					this.waypoint = ObjectDef
							.findEntry( this.waypoint.width );
				else if ( this.stats[ 12 ] == 10 )
					this.release();
				else {
					// At the end of the path, the actor retargets the player's current position
					// but keeps the old speed.
					int hitX1 = this.waypoint.hitX;
					this.waypoint = new ObjectDef( player.worldX, player.worldY );
					this.waypoint.hitX = hitX1;
					this.waypoint.flags = player.stats[ 10 ];
				}
			} else {
				// At half speed, a hitX of 20 becomes 10.
				if ( this.cooldown > 0 && this.stats[ 12 ] == 9 )
					this.moveTowards( this.waypoint.posX,
							this.waypoint.posY,
							GLLib.toFixed( this.waypoint.hitX * 50 / 100 ) );
				else
					this.moveTowards( this.waypoint.posX,
							this.waypoint.posY,
							GLLib.toFixed( this.waypoint.hitX ) );
			}
			this.updatePosition();
			this.stopMovement();
			break;
		case 3:
			// Type 8 deals 30 per update to every kind 29 unit inside the death effect's attack
			// box, for as long as that effect lives.
			if ( this.stats[ 12 ] == 8 ) {
				for ( int i = 0; i < unitCount; i++ ) {
					if ( units[ i ] == null || units[ i ].kind != 29 )
						continue;
					units[ i ].updateBounds( 2 );
					this.partner.updateBounds( 1 );
					if ( this.intersects( this.partner.attackBox,
							units[ i ].bounds ) )
						units[ i ].health -= 30;
				}
			} else if ( this.stats[ 12 ] != 10 )
				this.release();
			// The actor is released once the partner effect ends. With no effect (stats[13] ==
			// -1), it waits for its own sequence, and type 10 then drops its bonuses first.
			if ( this.partner == null || !this.partner.isEnded() ) {
				if ( this.stats[ 13 ] != -1 || !this.isEnded() )
					break;
				if ( this.stats[ 12 ] == 10 ) {
					spawnBonus( 0,
							this.worldX,
							this.worldY,
							5,
							this.stats[ 10 ],
							true );
					spawnBonus( 3,
							this.worldX,
							this.worldY,
							1,
							this.stats[ 10 ],
							true );
				}
			}
			this.release();
			break;
		}
	}

	private void updateSpawn() {
		this.updateBounds( 2 );
		this.updateBounds( 1 );
		switch ( this.state ) {
		case 0:
			this.addFlags( 192 );
			// The actor starts 2560 past the right edge of the view.
			this.worldX = Game.cameraX + Game.viewWidth + 2560;
			this.moveBy( 2 );
			break;
		case 2:
			// stats[11] is shifted into the same fixed-point scale as the positions.
			this.velX = this.stats[ 11 ] << 8;
			this.updatePosition();
			this.stopMovement();
			for ( int i = 0; i < unitCount; i++ ) {
				// Only kind 30 units at or left of this actor are checked.
				if ( units[ i ] == null || units[ i ].kind != 30
						|| units[ i ].worldX > this.worldX )
					continue;
				units[ i ].updateBounds( 0 );
				if ( this.intersects( this.attackBox, units[ i ].hitBox ) ) {
					this.partner = units[ i ];
					this.moveBy( 8 );
					this.setSequence( this.getSequence() + 1, 1 );
					this.partner.setFrame( 1 );
					// A fresh timers array holds the offset from the partner. States 7 and 8
					// reapply it every update so the actor stays attached.
					this.timers = new int[ 2 ];
					this.timers[ 0 ] = spawnOffset[ 0 ];
					this.timers[ 1 ] = spawnOffset[ 1 ];
					this.partner.setSequence( this.partner.getSequence() + 1,
							1 );
					break;
				}
			}
			break;
		case 3:
			if ( this.isEnded() )
				this.release();
			break;
		case 7:
			this.setWorldPosition( this.partner.worldX + this.timers[ 0 ],
					this.partner.worldY + this.timers[ 1 ] );
			if ( this.isEnded() ) {
				this.partner.moveBy( 2 );
				this.partner.setSequence( this.partner.getSequence() + 2, 1 );
				// If the partner held the player and has died, the player is freed.
				if ( player.owner == this.partner
						&& this.partner.health <= 0 ) {
					player.moveBy( 54 );
					player.owner = null;
				}
				this.moveBy( 3 );
				Actor effect = createEffect( 1,
						0,
						0,
						35,
						-1,
						3,
						player.level + 1,
						100 );
				effect.setSequenceWithReset( effect.getSequence(), 1, true );
				effect.setWorldPosition( this.partner.worldX + this.timers[ 0 ],
						this.partner.worldY + this.timers[ 1 ] );
				Game.playSound( 70 );
			}
			break;
		case 8:
			this.setWorldPosition( this.partner.worldX + this.timers[ 0 ],
					this.partner.worldY + this.timers[ 1 ] );
			if ( this.isEnded() ) {
				Game.playSound( 72 );
				this.moveBy( 7 );
				this.setSequence( this.getSequence() + 1, 1 );
			}
			break;
		}
	}

	private void updateBoss() {
		this.updateBounds( 2 );
		this.updateBounds( 1 );
		switch ( this.state ) {
		case 0:
			if ( this.isEnded() ) {
				Game.playSound( 48 );
				this.moveBy( 1 );
				this.setSequence( this.stats[ 6 ] + 1, -1 );
			}
			break;
		case 1:
			this.timers[ 0 ]--;
			if ( this.timers[ 0 ] <= 0 ) {
				this.moveBy( 2 );
				this.setSequence( this.stats[ 6 ] + 2, -1 );
				// timers[1] rises by 256 each update in state 2, so starting from -7680 it reaches
				// 0 after 30 updates.
				this.timers[ 1 ] = -7680;
				if ( this.partner != null && this.partner.isDefenseBuilding() )
					this.partner.setState( 106, true, 3 );
				Game.playLoopingSound( 61, 0 );
				Actor effect = createEffect( 6,
						0,
						0,
						43,
						-1,
						59,
						49,
						100 );
				effect.setWorldPosition( player.worldX, player.worldY );
				effect.clearFlags( 128 );
				effect.addFlags( 32 );
				this.partner = effect;
			}
			break;
		case 2:
			// The marker follows the player while timers[1] is still negative.
			if ( this.timers[ 1 ] < 0 )
				this.partner.setWorldPosition( player.worldX, player.worldY );
			// This is true on exactly one update, the last one before timers[1] turns
			// non-negative. The landing point is locked there into timers[3] and timers[4], so
			// timers needs at least 5 slots.
			if ( this.timers[ 1 ] < 0 && this.timers[ 1 ] + 256 >= 0 ) {
				this.timers[ 3 ] = player.worldX;
				this.timers[ 4 ] = player.worldY;
				this.partner.setSequence( 60, -1 );
				this.setWorldPosition( this.timers[ 3 ], this.worldY );
				this.stats[ 10 ] = 100;
			}
			this.timers[ 1 ] += 256;
			this.setOrder( 0, this.timers[ 1 ], 0 );
			this.updatePosition();
			this.stopMovement();
			// On the way down, once the actor passes the locked Y, it snaps to the landing point.
			if ( this.timers[ 1 ] > 0
					&& this.worldY > this.timers[ 4 ] ) {
				this.setWorldPosition( this.timers[ 3 ], this.timers[ 4 ] );
				this.moveBy( 5 );
				this.setSequence( this.stats[ 6 ] + 4, 1 );
				Game.stopSound( 61 );
			}
			if ( intersects( this.bounds, player.hitBox ) ) {
				player.takeDamage( 100, this );
				this.moveBy( 4 );
				this.setSequence( this.stats[ 6 ] + 3, 1 );
				this.active = true;
				Game.stopSound( 61 );
			}
			break;
		case 3: {
			this.updateBounds( 1 );
			for ( int k = 0; k < activeTargetCount; k++ ) {
				if ( activeTargetActors[ k ].isVehicle()
						&& !activeTargetActors[ k ].isInState( 55 )
						&& !activeTargetActors[ k ].canInteract( false )
						&& !activeTargetActors[ k ].isGroupUnit()
						&& intersects( activeTargetActors[ k ].hitBox,
								this.attackBox ) ) {
					if ( activeTargetActors[ k ].isVehicleMoving() )
						activeTargetActors[ k ].health = getSubtype( activeTargetActors[ k ] );
					else {
						activeTargetActors[ k ]
								.tryCollect( getSubtype( activeTargetActors[ k ] ) );
					}
				}
			}
			if ( intersects( player.hitBox, this.attackBox ) ) {
				if ( !isCinematicActive() && !player.isInvincible()
						&& !isPlayerCaptured() ) {
					short[] data = new short[ 14 ];
					data[ 0 ] = 110;
					int spawnX = player.worldX;
					int spawnY = player.worldY;
					// move the spawn point to a free neighbouring spot
					if ( this.hasCollisionAt( player.worldX, player.worldY, 0 ) ) {
						player.updateBounds( 1 );
						if ( !this.hasCollisionAt( spawnX, spawnY - 7680, 0 ) )
							spawnY -= 7680;
						else if ( !this.hasCollisionAt( spawnX, spawnY + 7680, 0 ) )
							spawnY += 7680;
						else if ( !this.hasCollisionAt( spawnX - 7680, spawnY, 0 ) )
							spawnX -= 7680;
						else if ( !this.hasCollisionAt( spawnX + 7680, spawnY, 0 ) )
							spawnX += 7680;
					}
					// data stores positions shifted right by 8 into shorts. createActor reads this
					// 14-slot layout.
					data[ 2 ] = (short) (spawnX >> 8);
					data[ 3 ] = (short) (spawnY >> 8);
					data[ 4 ] = 16;
					data[ 5 ] = -1;
					data[ 7 ] = 0;
					data[ 8 ] = 2104;
					data[ 9 ] = (short) player.level;
					data[ 10 ] = this.stats[ 10 ];
					data[ 11 ] = -1;
					data[ 13 ] = (short) GLLib.random( 0, 3 );
					data[ 12 ] = 500;
					Actor spawnedChild = createActor( 110, data );
					spawnedChild.initState();
					spawnedChild.refreshQuest();
				}
				// Damage is dealt whether or not a child was spawned.
				player.takeDamage( 200, this );
			}
			if ( this.isEnded() ) {
				Game.stopSound( 61 );
				Game.playSound( 70 );
				// The partner is released and cleared before this actor is released.
				this.partner.release();
				this.partner = null;
				this.release();
				createEffect( 1,
						this.worldX,
						this.worldY,
						35,
						-1,
						1,
						this.level,
						100 );
			}
			break;
		}
		case 4:
			this.partner.clearFlags( 48 );
			this.updateHeading();
			this.updatePosition();
			this.stopMovement();
			if ( this.isEnded() ) {
				this.moveBy( 6 );
				this.setSequence( this.stats[ 6 ] + 5, 1 );
				Game.playSound( 55 );
			}
			break;
		case 5:
			if ( this.isEnded() ) {
				this.moveBy( 6 );
				this.setSequence( this.stats[ 6 ] + 5, 1 );
				this.partner.clearFlags( 48 );
				Game.playSound( 55 );
			}
			break;
		case 6:
			if ( this.getSequence() == this.stats[ 6 ] + 5 && this.isEnded() )
				this.setSequence( this.stats[ 6 ] + 6, -1 );
			break;
		}
		// The leader flag releases the actor whatever its state.
		if ( this.hasLeaderFlag() )
			this.release();
	}

	private void updateChase() {
		// Clearing the flag outside the clear area lets sound 61 play again on re-entry.
		if ( !this.isAreaClear( this.worldX, this.worldY ) )
			this.alertFlag = 0;
		switch ( this.state ) {
		case 0:
			if ( this.isAreaClear( this.worldX, this.worldY )
					&& this.alertFlag == 0 ) {
				Game.playSound( 61 );
				this.alertFlag = 1;
			}
			this.moveBy( 1 );
			this.setSequence( this.stats[ 6 ] + 1, 1 );
			break;
		case 1:
			if ( this.isAreaClear( this.worldX, this.worldY )
					&& this.alertFlag == 0 ) {
				Game.playSound( 61 );
				this.alertFlag = 1;
			}
			if ( this.isEnded() ) {
				this.moveBy( 3 );
				this.setSequence( this.stats[ 6 ] + 2, 1 );
			}
			break;
		case 2:
			// Only type 1 counts down. Other types stay in state 2.
			if ( this.stats[ 12 ] == 1 ) {
				this.timers[ 0 ]--;
				if ( this.timers[ 0 ] < 0
						&& this.getSequence() == this.stats[ 6 ] + 3 )
					this.setSequence( this.stats[ 6 ] + 4, 1 );
				else if ( this.timers[ 0 ] < 0 && this.isEnded()
						&& this.getSequence() == this.stats[ 6 ] + 4 )
					this.setSequence( this.stats[ 6 ], -1 );
				this.timers[ 1 ]--;
				if ( this.timers[ 1 ] < 0 ) {
					if ( this.isAreaClear( this.worldX, this.worldY )
							&& this.alertFlag == 0 ) {
						Game.playSound( 61 );
						this.alertFlag = 1;
					}
					this.moveBy( 1 );
					this.setSequence( this.stats[ 6 ] + 1, 1 );
				}
			}
			break;
		case 3:
			if ( this.isEnded() ) {
				this.moveBy( 2 );
				this.alertFlag = 0;
				this.setSequence( this.stats[ 6 ] + 3, -1 );
				// timers must hold at least 2 slots.
				this.timers[ 0 ] = 5;
				Actor enemy = createActor( 29,
						new short[] { 29, 0, (short)(this.worldX >> 8),
								(short)(this.worldY >> 8), 49, -1, 8, -1, 960,
								(short)player.level, this.stats[ 10 ],
								this.stats[ 13 ],
								this.stats[ 12 ] == 1 ? (short) 5 : (short) 4,
								-1 } );
				enemy.initState();
				enemy.setSequenceWithReset( 8, 1, true );
				if ( this.stats[ 12 ] == 1 ) {
					enemy.timers = new int[ 1 ];
					enemy.timers[ 0 ] = this.stats[ 15 ];
				}
				this.timers[ 1 ] = this.stats[ 14 ];
				if ( this.hasExtraFlag( 16384 ) )
					enemy.setSequenceWithReset( 9, 1, true );
			}
			break;
		}
	}

	private void updateReturn() {
		this.updateBounds( 1 );
		this.updateBounds( 100 );
		switch ( this.state ) {
		case 0:
			if ( this.isEnded() )
				this.setSequence( this.getSequence() - 1, -1 );
			break;
		case 1:
			if ( this.isEnded() )
				this.setSequence( this.getSequence() - 1, -1 );
			if ( this.waypoint != null ) {
				if ( this.waypoint.offsetX > 0 ) {
					ObjectDef wp = this.waypoint;
					wp.offsetX--;
				} else if ( distance( this.worldX,
						this.worldY,
						this.waypoint.posX,
						this.waypoint.posY ) < this.waypoint.hitX
						|| (this.velX > 0 && this.worldX > this.waypoint.posX)
						|| (this.velY > 0 && this.worldY > this.waypoint.posY)
						|| (this.velX < 0 && this.worldX < this.waypoint.posX)
						|| (this.velY < 0 && this.worldY < this.waypoint.posY)) {
					this.setWorldPosition( this.waypoint.posX,
							this.waypoint.posY );
					// A width of -1 ends the path.
					if ( this.waypoint.width != -1 ) {
						this.waypoint = ObjectDef
								.findEntry( this.waypoint.width );
						this.moveTowards( this.waypoint.posX,
								this.waypoint.posY,
								GLLib.toFixed( this.waypoint.hitX ) );
					} else {
						this.waypoint = null;
						this.stopMovement();
					}
				} else
					this.updatePosition();
			} else
				this.moveBy( 0 );
			break;
		case 2:
			if ( this.isEnded() ) {
				// The first end of the sequence zeroes health and plays the next sequence. The
				// second end moves on to state 3.
				if ( this.health > 0 ) {
					this.health = 0;
					this.setSequence( this.getSequence() + 1, -1 );
					this.moveBy( 1 );
				} else
					this.moveBy( 3 );
			}
			break;
		case 3:
			this.release();
			break;
		}
	}

	private boolean isLoadingActive() {
		// During a freeze, only kind 7001 actors with a real type skip this. The others report
		// loadingFlag.
		if ( Game.isFreezeActive() && (this.kind != 7001 || this.stats[ 12 ] == -1) ) {
			// Kind 18 with a non-zero phase has its accel zeroed, and false is returned, while
			// loading is on.
			if ( loadingFlag && this.kind == 18 && this.phase != 0 )
				this.accel = 0;
			else {
				// Kind 18 takes its partner's accel when it has none of its own.
				if ( this.kind == 18 && this.accel == 0
						&& this.partner != null )
					this.accel = this.partner.accel;
				return loadingFlag;
			}
		}
		return false;
	}

	private boolean isNearPlayer() {
		this.updateBounds( 1 );
		// Both the layer gap test and the box overlap must pass.
		return (GLLib.abs( this.yOffset - player.yOffset ) < 1536
				&& intersects( this.attackBox, player.hitBox ));
	}

	private void updateIntro() {
		this.updateBounds( 0 );
		this.updateBounds( 1 );
		switch ( this.state ) {
		case 0:
			if ( this.partner == null )
				this.partner = findUnitByType( this.stats[ 12 ] );
			if ( this.owner == null ) {
				// The start position scales with display width. A width of 800 gives 12800, and
				// 480 gives 7680.
				this.worldX = Game.cameraTargetX - Game.displayWidth * 12800 / 800;
				// owner is created only once and then follows this actor.
				this.owner = createActor( 0, 0, 29, -1, 4, 5, -1 );
				this.owner.kind = 7002;
				this.owner.copyPosition( this );
			}
			// Below the ground line plus 2560, this actor and its owner keep applying velocity.
			// The early return skips the applyVelocity at the end.
			if ( this.yOffset < Game.groundHeight + 2560 ) {
				if ( this.checkJumpInput() )
					this.timers[ 0 ] = 480;
				Game.scrollAccel = 0;
				this.accel = this.partner.accel;
				this.applyVelocity();
				this.partner.addFlags( 64 );
				player.clearFlags( 128 );
				this.owner.copyPosition( this );
				this.owner.clearFlags( 128 );
				this.owner.addFlags( 32 );
				return;
			}
			player.addFlags( 128 );
			Game.scrollAccel = 1024;
			this.accel = Game.scrollAccel;
			// The offset is clamped to the ground line plus 2560 before state 1 starts.
			this.yOffset = Game.groundHeight + 2560;
			Game.playLoopingSound( 83, 0 );
			this.health = Actor.getStartHealth();
			this.moveBy( 1 );
			break;
		case 1:
			this.setVelocity( 0, 0 );
			this.updateHeading();
			if ( this.phase == 0 ) {
				// A direction key only starts a move when the actor is on the matching side of the
				// centre line. The same key on the wrong side selects phase 5.
				if ( (GLLib.isKeyPressed( 2 ) || player.isTouchKeyPressed( 2 ))
						&& this.worldX > Game.centerLineX << 8 ) {
					this.phase = 1;
					this.owner.setSequence( 3, 1 );
					this.setSequence( 75, 1 );
					Game.playSound( 25 );
					Game.stopSound( 83 );
				} else if ( (GLLib.isKeyPressed( 4 ) || player.isTouchKeyPressed( 4 ))
						&& this.worldX < Game.centerLineX << 8 ) {
					this.phase = 2;
					this.owner.setSequence( 3, 1 );
					this.setSequence( 75, 1 );
					Game.playSound( 25 );
					Game.stopSound( 83 );
				} else if ( GLLib.isKeyPressed( 2 ) || GLLib.isKeyPressed( 4 )
						|| player.isTouchKeyPressed( 2 ) || player.isTouchKeyPressed( 4 ) ) {
					this.phase = 5;
					this.setSequence( 81, 1 );
				} else if ( GLLib.isKeyPressed( 8 ) || player.isTouchKeyPressed( 8 ) ) {
					this.phase = 3;
					this.setSequence( 77, 1 );
					Game.playSound( 25 );
				} else if ( GLLib.isKeyPressed( 16 ) || player.isTouchKeyPressed( 16 ) ) {
					this.phase = 4;
					this.setSequence( 76, 1 );
					Game.playSound( 21 );
				}
				player.resetInput();
			} else if ( GLLib.isKeyPressed( 2 ) && this.phase != 1 ) {
				player.resetInput();
				player.releaseTouchKey( 2 );
			} else if ( GLLib.isKeyPressed( 4 ) && this.phase != 2 ) {
				player.resetInput();
				player.releaseTouchKey( 4 );
			} else if ( GLLib.isKeyPressed( 8 ) && this.phase != 3 ) {
				player.resetInput();
				player.releaseTouchKey( 8 );
			} else if ( GLLib.isKeyPressed( 16 ) && this.phase != 4 ) {
				player.resetInput();
				player.releaseTouchKey( 16 );
			}
			if ( this.isEnded() ) {
				if ( this.phase == 3 )
					Game.playSound( 72 );
				if ( this.phase == 1 || this.phase == 2 ) {
					if ( !this.isFacingRight() ) {
						this.addFlags( 1 );
						this.owner.addFlags( 1 );
					} else {
						this.clearFlags( 1 );
						this.owner.clearFlags( 1 );
					}
					Game.playLoopingSound( 83, 0 );
					Game.playSound( 78 );
				}
				// When the action ends, the actor always returns to phase 0 and the idle
				// sequences.
				this.worldY = 0;
				this.phase = 0;
				this.setSequence( 74, -1 );
				this.owner.setSequence( 4, -1 );
			}
			if ( this.aura != null && this.aura.isEnded() )
				this.aura = null;
			if ( this.overlay != null && this.overlay.isEnded() )
				this.overlay = null;
			break;
		case 5:
			// accel halves on every update in state 5.
			this.accel >>= 1;
			player.clearFlags( 128 );
			Game.endIntroSequence();
			break;
		}
		this.applyVelocity();
		// The owner follows and stays flagged except in state 5, when it is detached.
		if ( this.owner != null ) {
			if ( this.state != 5 ) {
				this.owner.copyPosition( this );
				this.owner.addFlags( 128 );
			} else {
				this.owner.clearFlags( 128 );
				this.owner.addFlags( 32 );
			}
		}
	}

    /**
     * Game object whose behaviour is picked by kind, then by state, then for several kinds by the
     * sub-mode in stats[12]. The statics are shared by every actor, including the scratch arrays
     * rectScratch and spawnOffset.
     */
    int priorState;
    private ObjectDef listener;
    private boolean actionPending = false;

    public final void setWorldPosition(int x, int y)
    {
        worldX = x;
        worldY = y;
    }

    public final Actor spawnEffect(int effectIndex, Actor overlapActor)
    {
        // effectIndex == -1 means the effect is derived from this actor's own state or the player's state.
        // Any other effectIndex is used as the effect index directly and placed at the centre of the overlap
        // with overlapActor.
        int effect = 6;
        Actor effectActor;
        // With no explicit effect and none of these conditions, nothing is spawned and null is
        // returned.
        if(effectIndex == -1 && !Actor.isEventActive(4) && !player.isInState(58) && !player.isInState(35) && !isGroupUnit() && !isInState(38) && !isInState(39))
        {
            effectActor = null;
        } else
        {
            if(effectIndex != -1)
            {
                effect = effectIndex;
            } else
            if(isVehicle() && !isGroupUnit())
            {
                switch(state)
                {
                case 5:
                case 6:
                case 9:
                case 33:
                case 43:
                case 53:
                case 60:
                    break;

                case 7:
                    effect = 8;
                    break;

                case 8:
                    effect = 4;
                    break;

                case 10:
                    effect = 7;
                    break;

                case 12:
                case 34:
                    if(player.isInState(17))
                        effect = 5;
                    else
                        effect = 0;
                    break;

                case 16:
                    effect = 0;
                    break;

                case 38:
                case 64:
                    effect = 1;
                    break;

                case 39:
                    effect = 3;
                    break;

                default:
                    // A result of -1 means "no effect" and makes the method return null.
                    effect = -1;
                    break;
                }
            } else
            if(isBuilding() || isSiegeUnit() || isGroupUnit())
            {
                switch(player.state)
                {
                case 13:
                case 50:
                    effect = 0;
                    break;

                case 14:
                    break;

                case 15:
                    effect = 8;
                    break;

                case 16:
                    effect = 4;
                    break;

                case 17:
                    effect = 5;
                    break;

                default:
                    effect = -1;
                    break;
                }
            } else
            if(isSpecialTower())
                effect = 7;
            else
            if(isBonusType())
                effect = 0;
            else
                effect = -1;
            if(effect == 1)
                Game.playSound(41);
            if(effect >= 0)
            {
                effectActor = Actor.createEffect(1, 0, 0, 24, -1, effect, player.level + 1, 100);
                effectActor.setSequenceWithReset(effect, 1, true);
                if(effectIndex != -1)
                {
                    Actor.clearRect(rectScratch);
                    // rectScratch is replaced by a copy of this hitBox, clipped against the target's
                    // hitBox. The new point is the centre of that overlap: x0 = 100, x2 = 300
                    // gives x = (100 + 300) >> 1 = 200, because + binds tighter than >>.
                    Actor.clip(rectScratch = Actor.copyBox(hitBox), overlapActor.hitBox);
                    effectActor.setWorldPosition(rectScratch[0] + rectScratch[2] >> 1, rectScratch[1] + rectScratch[3] >> 1);
                } else
                if(!player.isInState(58) && !player.isInState(35))
                {
                    if(isVehicleCarrying())
                    {
                        Actor.clearRect(rectScratch);
                        Actor.clip(rectScratch = Actor.copyBox(hitBox), hitBox);
                        // The y is weighted 3:1 toward rectScratch[1]: y1 = 0, y3 = 400 gives (0 * 3
                        // + 400) >> 2 = 100, a quarter of the way down.
                        effectActor.setWorldPosition(rectScratch[0] + rectScratch[2] >> 1, rectScratch[1] * 3 + rectScratch[3] >> 2);
                    } else
                    {
                        // spawnOffset is the same static array that hitSprite and checkAnimHit
                        // hand to collectRects, so this offset is whatever the last hit check left
                        // there.
                        effectActor.setWorldPosition(player.worldX + Actor.spawnOffset[0], player.worldY + Actor.spawnOffset[1]);
                    }
                } else
                {
                    // hitBox is refreshed first. The effect sits on the right edge when the player
                    // is the attacker, else on the left edge, at mid height.
                    updateBounds(0);
                    effectActor.setWorldPosition(isAttackedBy(player) ? hitBox[2] : hitBox[0], hitBox[1] + hitBox[3] >> 1);
                }
                effectActor.setGrounded(player.isFacingRight());
            } else
            {
                effectActor = null;
            }
        }
        return effectActor;
    }

    public final Actor spawnChildEx(Actor owner, int x, int y, int data4, int data6, int data12, int k1, int l1, int i2)
    {
        return spawnChild(owner, x, y, 0, data4, data6, data12, 60);
    }

    public final void setState(int newState, boolean setPhase, int newPhase)
    {
        // onStateEnd and actionPending fire only on a real change. Re-entering the same state
        // still reruns all the per-kind setup below.
        if(this.state != newState)
        {
            actionPending = true;
            onStateEnd(newState);
        }
        // priorState must take the old state before it is overwritten, so it always holds the
        // previous state, even on a repeated call.
        priorState = state;
        state = newState;
        if(setPhase)
            phase = newPhase;
        else
            phase = 0;
        active = canStandOn();
        switch(kind)
        {
        default:
            break;

        case 28: // '\034'
            if(stats[12] == 0)
            {
                switch(state)
                {
                case 69: // 'E'
                    partner = createEffect(6, worldX, worldY, 18, -1, 54, player.level + 1, 100);
                    break;
                case 70: // 'F'
                    Game.playSound(31);
                    stopMovement();
                    if(partner != null)
                        partner.setSequence(55, -1);
                    break;

                case 71: // 'G'
                    Game.playSound(49);
                    partner.release();
                    partner = null;
                    setSequence(stats[6], -1);
                    // Stats are shifted by 8 into the position and speed scale: 3 << 8 = 768.
                    setOrder(stats[13] << 8, stats[14] << 8, 0);
                    break;
                }
            } else
            if(stats[12] == 1)
            {
                switch(state)
                {
                case 70: // 'F'
                    stopMovement();
                    clearFlags(2048);
                    timers[4] = 200;
                    timers[9] = 0;
                    timers[1] = stats[16];
                    break;
                case 71: // 'G'
                    int j1 = GLLib.toSpeed(stats[13] << 8);
                    // The speed is applied against the facing direction. State 85 below moves with
                    // the facing.
                    velX = isFacingRight() ? -j1 : j1;
                    setSequence(7, -1);
                    break;

                case 87: // 'W'
                case 86: // 'V'
                    Game.playSound(72);
                    Game.playSound(39);
                    if(hasAnyBit(flags, 0x2))
                        setSequence(isInState(87) ? 21 : 23, 1);
                    else
                        setSequence(isInState(87) ? 22 : 24, 1);
                    stopMovement();
                    break;

                case 76: // 'L'
                    timers[1] = stats[16];
                    setSequence(1, -1);
                    break;

                case 77: // 'M'
                    stopMovement();
                    stats[10] = 100;
                    timers[7] = 0;
                    timers[8] = 0;
                    timers[2] = 50;
                    setSequence(9, -1);
                    break;

                case 78: // 'N'
                    setSequence(10, -1);
                    break;

                case 79: // 'O'
                    stopMovement();
                    clearFlags(2048);
                    break;

                case 80: // 'P'
                    timers[3] = 30;
                    break;
                case 88:
                    setSequence(24, 1);
                    break;

                case 72: // 'H'
                    // If no entry is found, timers[6] and timers[7] keep their old values, and
                    // worldX still snaps to timers[6].
                    ObjectDef objectdef = ObjectDef.findEntry(stats[11]);
                    if(objectdef != null)
                    {
                        timers[7] = objectdef.posY;
                        timers[6] = objectdef.posX;
                    }
                    velY = stats[14] << 8;
                    setSequence(1, -1);
                    worldX = timers[6];
                    stats[10] = 75;
                    break;

                case 73: // 'I'
                    setSequence(1, -1);
                    // Unary minus binds before <<, so this is (-stats[14]) << 8: the same
                    // magnitude as state 72's velY, but upward.
                    velY = -stats[14] << 8;
                    break;

                case 74: // 'J'
                    setSequence(12, 1);
                    break;

                case 75: // 'K'
                    setSequence(13, 1);
                    timers[10] = 0;
                    break;

                case 89:
                    clearFlags(2048);
                    setSequence(26, 1);
                    timers[5] = 50;
                    Game.startSound(85, 0);
                    break;
                case 90:
                    setSequence(27, -1);
                    break;

                case 91:
                    stopMovement();
                    setSequence(34, 1);
                    Game.playSound(39);
                    Game.playSound(72);
                    break;

                case 81: // 'Q'
                    setSequence(49, 1);
                    break;

                case 84: // 'T'
                    stopMovement();
                    player.resetState();
                    timers[4] = 200;
                    timers[9] = 0;
                    setSequence(35, 1);
                    break;
                case 85:
                    stopMovement();
                    velX = isFacingRight() ? 512 : -512;
                    setSequence(hasAnyBit(flags, 0x2) ? 19 : 20, 1);
                    Game.playSound(78);
                    break;
                case 83:
                    player.resetState();
                    int k1 = GLLib.toSpeed(stats[13] << 8);
                    velX = isFacingRight() ? -k1 : k1;
                    setSequence(19, -1);
                    timers[9]++;
                    Game.playSound(49);
                    break;

                case 82:
                    stopMovement();
                    setSequence(25, 1);
                    clearFlags(2048);
                    stats[10] = 100;
                    // Snaps to the player's row only when the body box is off screen.
                    if(!intersects(bodyBox, Game.viewRect))
                        worldY = player.worldY;
                    break;
                }
            } else
            if(stats[12] == 2)
            {
                switch(state)
                {
                case 69: // 'E'
                    setSequence(7, -1);
                    break;

                case 70: // 'F'
                    timers[1] = hasAnyBit(flags, 0x4) ? stats[19] : stats[16];
                    setSequence(7, -1);
                    break;

                case 80: // 'P'
                    setSequence(32, 1);
                    timers[12] = -80;
                    break;
                }
            }
            break;

        case 27: // '\033'
            if(isInState(4) && stats[14] > 0)
            {
                Actor actor = Actor.findUnitById(stats[14]);
                if (actor != null) {
                    actor.setActive();
                }
            } else
            if(isInState(3))
            {
                addFlags(32);
                setSequenceWithReset(stats[6], 1, true);
            }
            break;

        case 32: // ' '
            switch(state)
            {
            case 1: // '\001'
                // Tears down the old two-link companion chain and its looping sound 61 before
                // linking a fresh effect to partner, in both directions.
                if(companion != null)
                {
                    Game.stopSound(61);
                    if(companion.companion != null)
                    {
                        companion.companion.release();
                        companion.companion = null;
                    }
                    companion.release();
                    companion = null;
                }
                partner = null;
                setSequence(58, -1);
                Actor actor2 = createEffect(6, worldX, timers[1], 49, -1, 30, player.level + 1, 100);
                Game.playSound(51);
                partner = actor2;
                actor2.partner = this;
                break;
            case 2: // '\002'
                stopMovement();
                setSequence(63, -1);
                partner.clearFlags(160);
                // Picks bounds[3] or bounds[1] of the attacker at random. State 3 later chooses
                // sequence 67 or 66 from which one was picked.
                timers[1] = GLLib.random(0, 100) >= 50 ? attacker.bounds[3] : attacker.bounds[1];
                break;
            case 3: // '\003'
                setSequence(57, 1);
                listener = ObjectDef.findEntry(listener.width);
                timers[0] = listener.offsetX;
                Game.startSound(61, 0);
                // Two effects are made: the first at this worldX, the second at listener.posX.
                // With companion empty on entry, the first becomes companion and the second
                // companion.companion, and both point back here.
                for(int l = 0; l < 2; l++)
                {
                    Actor actor3 = createEffect(6, l != 0 ? listener.posX : worldX, timers[1], 49, -1, 66, player.level + 1, 100);
                    if(timers[1] == attacker.bounds[1])
                        actor3.setSequenceWithReset(67, -1, true);
                    else
                        actor3.setSequenceWithReset(66, -1, true);
                    if(companion != null)
                    {
                        companion.companion = actor3;
                        companion.companion.partner = this;
                    } else
                    {
                        companion = actor3;
                        companion.partner = this;
                    }
                    actor3.addFlags(0x200000);
                    actor3.level = 31;
                }

                break;
            }
            break;

        case 6: // '\006'
            playAnimation(effectTable);
            if(isInState(13))
            {
                // Only the first matching vehicle condition applies its intensity.
                if(isVehicleStopped())
                    Actor.startTimer(4, 200);
                else
                if(isVehicleMoving())
                    Actor.startTimer(4, 500);
                else
                if(isVehicleCarrying())
                    Actor.startTimer(4, 350);
                if(isVehicleMoving() && GLLib.random(0, 100) < 50)
                    setSequence(animTable[5][stats[14]], 1);
            }
            if(isInState(66))
                setSequenceWithReset(getSequence(), 1, true);
            if(isVehicleMoving() && isInState(40) && timers[28] == 0)
            {
                player.markTarget(2, this);
                setSequence(5, 1);
            }
            if(isMovable() && hasAnyBit(flags, 0x8000))
                flags &= 0xffff7fff;
            if(!isInState(32) && !isInState(20))
            {
                if(this.state == 3)
                {
                    if(isVehicleStopped())
                    {
                        // Rolls up to 60 select variant 0 and 61 to 85 select 1. Higher rolls keep
                        // the previous timers[28].
                        int j2 = GLLib.random(0, 100);
                        if(j2 <= 60)
                            timers[28] = 0;
                        else
                        if(j2 <= 85)
                            timers[28] = 1;
                    }
                    setSequence(stateTable[anim][stats[14]][timers[28]], 1);
                } else
                if(this.state == 4)
                {
                    // Three variants per stats[14]: stats[14] = 2 and timers[28] = 1 read row 7.
                    // So timers[28] must stay within 0 to 2.
                    setSequence(tileStates[anim][stats[14] * 3 + timers[28]][timers[40]], 1);
                    timers[23] = stats[20];
                    if(isVehicleMoving() && timers[28] == 1)
                        player.markTarget(2, this);
                } else
                if(this.state == 38)
                {
                    timers[41] = 32;
                    setSequenceWithReset(getSequence(), 1, true);
                } else
                if(this.state == 2)
                {
                    // The target lies 20480 (80 << 8) beyond the player, on this actor's side.
                    timers[2] = player.worldX < worldX ? player.worldX + 20480 : player.worldX - 20480;
                    timers[3] = player.worldY;
                    setSequence(attackFrames[anim][stats[14]], -1);
                } else
                if(this.state == 10)
                    setSequence(animTable[28][stats[14]], 1);
                else
                if(this.state == 1)
                {
                    setAnim(-1);
                    timers[2] = 0;
                    timers[3] = 0;
                } else
                if(this.state == 35)
                    setSequence(attackFrames[anim][stats[14]], -1);
                else
                if(this.state == 21)
                {
                    timers[49] = GLLib.random(256, 512);
                    if(Actor.isEventActive(30) && stats[14] == 5)
                        setSequence(44, 1);
                    else
                        setSequence(modeTable[anim][stats[14]], 1);
                } else
                if(this.state == 65)
                    player.markTarget(1, this);
            } else
            {
                // Flags 32 or 20 override the state and always use tileTable.
                setSequence(tileTable[anim][stats[14]], -1);
            }
            break;

        case 29: // '\035'
            switch(this.state)
            {
            case 3: // '\003'
                if(stats[12] != 4 && stats[12] != 5)
                {
                    if(stats[12] == 7 || stats[12] == 10)
                    {
                        boolean stillUsed = false;
                        // Sound 36 is shared. It stops only if no other visible kind 29 unit with
                        // state 2 and mode 7 or 10 still uses it.
                        for(int i3 = 0; i3 < unitCount; i3++)
                        {
                            if(units[i3] == this || units[i3].kind != 29 || !units[i3].isInState(2) || units[i3].stats[12] != 7 && units[i3].stats[12] != 10 || !Actor.intersects(units[i3].bounds, Game.viewRect))
                                continue;
                            stillUsed = true;
                            break;
                        }

                        if(!stillUsed)
                            Game.stopSound(36);
                    }
                } else
                {
                    // Modes 4 and 5 reset alertFlag and stop the sound unless a guard blocks.
                    // Other modes leave it playing.
                    alertFlag = 0;
                    if(!isCoveredBySpecial())
                        Game.stopSound(36);
                }
                break;
            }
            break;

        case 7: // '\007'
            playAnimation(effectTable);
            if(isInState(13) && isLightUnit())
                Actor.startTimer(4, 200);
            // These are independent ifs, so more than one may apply in a single call.
            if(this.state == 3)
            {
                player.markTarget(1, this);
                setSequence(stateTable[anim][stats[14]][timers[28]], 1);
            }
            if(this.state == 4)
            {
                setSequence(tileStates[anim][stats[14] * 3 + timers[28]][0], 1);
                timers[23] = stats[21];
            }
            if(this.state == 47 || this.state == 46)
            {
                if(isHeavyUnit())
                {
                    player.focusX = player.worldX;
                    player.focusY = player.worldY;
                }
                setSequence(getSequence(), 1);
                timers[23] = stats[21];
            }
            if(this.state == 44)
                player.markTarget(2, this);
            if(this.state == 26 && isLightUnit())
                setSequence(cooldown + 16, 1);
            if(this.state == 14 && isLightUnit())
                setSequence(cooldown + 17, 1);
            if(this.state == 38)
            {
                timers[41] = 32;
                setSequenceWithReset(getSequence(), 1, true);
            }
            if(isMeleeCapable() && isHeavyUnit())
                timers[39] = 64;
            break;

        case 7001:
            if(isBonusType() && (this.state == 5 || this.state == 3))
            {
                if(partner.isBuilding())
                    Game.playSound(76);
                else
                    Game.playSound(79);
                clearFlags(2048);
                clearFlags(8192);
                // The player's attacker reference is handed to partner so it does not stay on this
                // actor.
                if(player.attacker == this)
                    player.attacker = partner;
            }
            break;

        case 110: // 'n'
            runTableCommand();
            break;

        case 25: // '\031'
            if(stats[12] == 3 && isInState(15))
                Game.playSound(42);
            runTableCommand();
            break;
        }
        // Runs after every per-kind setup, so it sees the final sequence and flags.
        playActionSound();
    }

    public final void attachToPartner(Actor target, int x, int y, int k)
    {
        stopMovement();
        if(stats[12] == 2)
        {
            // Sets state directly, bypassing setState, so no onStateEnd or per-kind setup runs
            // here.
            state = 2;
            if(stats[4] == 44 && (stats[6] == 35 || stats[6] == 27))
                Game.playSound(78);
        }
        partner = target;
        setPositionAndHeight(x, y, 0);
    }

    public final void spawnShot(Actor actor, int i, int j, int k, int l)
    {
        attacker = actor;
        setOrder(i, j, k);
        Game.playSound(67);
        if(isVehicle())
        {
            // Saves velocity, acceleration, l and the start position in timers before setPendingDamage
            // and toggleFacing change them.
            timers[2] = velX;
            timers[3] = velY;
            timers[4] = accel;
            timers[31] = l;
            timers[0] = worldX;
            timers[1] = worldY;
            setPendingDamage(90);
            toggleFacing();
        } else
        if(stats[12] == 2)
        {
            state = 5;
            // Mode 2 only needs timers[0] to timers[2], so a three-slot array suffices when none
            // exists.
            if(timers == null)
                timers = new int[3];
            timers[1] = worldX;
            timers[2] = worldY;
            timers[0] = l;
        }
    }

    final boolean hitSprite(int i, Sprite sprite, int anim, int aframe)
    {
        boolean hit = false;
        // Returns true when collectRects yields rects for the frame module. The points left in
        // spawnOffset are then scaled by 2.
        if(sprite.collectPoints(sprite.getFrameIdAt(anim, aframe), 0, Actor.spawnOffset) != null)
        {
            scalePoints(2);
            hit = true;
        }
        return hit;
    }

    public final void setFollowMode(int move, int mode)
    {
        followState = mode;
        moveBy(move);
    }

    final boolean checkAnimHit(int i, int aframe)
    {
        int module = getAnimation().getFrameIdAt(getSequence(), aframe);
        boolean hit = false;
        if(getAnimation().collectPoints(module, i, Actor.spawnOffset) != null)
        {
            scalePoints(2);
            hit = true;
        }
        return hit;
    }

    public final void applyDamage(int damage, int j)
    {
        if(!isInState(34))
        {
            setPendingDamage(damage);
            // The lethal branch runs only when the pending amount in timers[51] would finish a
            // still-living, non-heavy unit. For example, health 30 with timers[51] 30 gives 0.
            // Otherwise the hurt move 34 is used.
            if(health - timers[51] <= 0 && health > 0 && !isHeavyUnit())
            {
                Game.playSound(42);
                initPower();
                moveBy(12);
            } else
            {
                moveBy(34);
            }
            // Adds a random start delay unless vehicleTargetCount is 1.
            timers[13] = vehicleTargetCount != 1 ? GLLib.random(0, 50) : 0;
            timers[7] = 0;
        }
    }

    public final void startMove(int i, int move)
    {
        moveBy(move);
        timers[13] = 80;
        level = stats[9];
    }

    final void takeDamage(int amount, Actor source)
    {
        // Dead actors, state 5, or an existing aura ignore the hit entirely. So while aura is set,
        // further damage is dropped.
        if(health <= 0 || state == 5 || aura != null)
            return;
        Actor hitEffect = createEffect(8, 0, 0, 24, -1, 7, 200, stats[10]);
        // Offsets the hit effect by the hitbox centre relative to posX << 8, scaled by 50 /
        // stats[10]. Centre 2560, posX 8 (2048) and stats[10] 100 give worldX + 256. stats[10] must
        // not be zero.
        hitEffect.worldX = worldX + ((hitBox[2] + hitBox[0] >> 1) - (posX << 8)) * 50 / stats[10];
        hitEffect.worldY = source.worldY;
        hitEffect.yOffset = yOffset;
        hitEffect.extraFlags = extraFlags | 0x100 | 0x200 | 0x40 | 0x80;
        hitEffect.setSequenceWithReset(hitEffect.getSequence(), 1, true);
        hitEffect.partner = this;
        health -= amount;
        SaveState.bonus4 = Game.incrementStat(SaveState.bonus4, 1);
        if(source.isInState(1))
            Game.playSound(29);
        else
            Game.playSound(23);
        if(health <= 0)
        {
            // Health is clamped at 0 so later checks for health <= 0 stay consistent.
            health = 0;
            moveBy(5);
            Game.playSound(20);
        } else
        if(source == this)
        {
            setSequence(-1, 1);
        } else
        {
            if(aura == null)
            {
                aura = new SpriteSoundManager();
                aura.setAnimation(Game.sprites[16]);
                aura.setSequence(78, 1);
            }
        }
        Game.onUnitHit();
    }

    private SpriteSoundManager linkedSprite;

    /**
     * Positions in stats are whole pixels and are stored shifted left by 8 as fixed point, so a
     * stats[2] of 12 becomes 3072. The stats array is kept by reference, so the defaults written
     * to stats[10] below change the caller's array.
     */
    public final void init(int nActType, short stats[]) {
        kind = nActType;
        group = stats[1];
        setPositionAndHeight(stats[2] << 8, stats[3] << 8, 0);
        extraFlags = 0;
        int nSeq = -1;
        short nSeqSet = 0;
        int nSeq2 = -1;
        anim = -1;
        setPalette(0);
        // Kind 2 falls into cases 1 and 3 after it allocates its timers. It defaults stats[10]
        // only when that value is exactly -1, while the other kinds default any negative value to
        // 100.
        switch(kind) {
            case 2:
                timers = new int[28];
                if(stats[10] == -1) {
                    stats[10] = 100;
                }
                // fall through
            case 1:
            case 3:
                this.stats = stats;
                if(kind == 3) {
                    level = 1;
                } else {
                    nSeq = stats[4];
                    level = stats[9];
                }
                extraFlags = stats[8];
                nSeqSet = stats[6];
                break;
            case 4:
                this.stats = stats;
                extraFlags = stats[4];
                level = 300;
                break;
            case 5:
                this.stats = stats;
                extraFlags = stats[4];
                level = 300;
                addFlags(768);
                break;
            case 12:
                this.stats = stats;
                extraFlags = stats[8];
                level = stats[9];
                break;
            case 14:
                this.stats = stats;
                extraFlags = stats[16];
                break;
            case 16:
                this.stats = stats;
                level = stats[9];
                extraFlags = stats[8];
                nSeq = stats[4];
                setPalette(stats[7]);
                anim = stats[5];
                nSeqSet = stats[6];
                addFlags(768);
                if(stats[10] < 0) {
                    stats[10] = 100;
                }
                if(kind == 16) {
                    lastScrollX = worldX;
                }
                break;
            case 17:
                this.stats = stats;
                break;
            case 21:
                // Kind 21 only adds accel and then shares the setup of the kinds below.
                accel = stats[12] << 8;
                // fall through
            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 107:
            case 7002:
                if(Game.isScreenScaled()) {
                    if(kind == 23) {
                        worldY = stats[13] << 8;
                    } else if(kind == 24) {
                        // On a scaled screen X is rescaled by screenWidth / baseWidth, multiplying
                        // first to keep precision. For example, 1000 * 800 / 400 = 2000.
                        setWorldPosition(worldX * Game.screenWidth / Game.baseWidth, stats[13] << 8);
                    } else if(kind == 26) {
                        setWorldPosition(worldX * Game.screenWidth / Game.baseWidth, stats[12] << 8);
                    } else {
                        worldY = 0;
                    }
                    yOffset = stats[3] << 8;
                    if(kind == 18) {
                        timers = new int[3];
                    } else if(kind == 23) {
                        timers = new int[1];
                    } else if(kind == 24) {
                        timers = new int[1];
                    } else if(kind == 26) {
                        timers = new int[3];
                    } else if(kind == 25) {
                        if(stats[12] == 2) {
                            timers = new int[10];
                        } else {
                            timers = new int[19];
                        }
                    }
                    if(stats[10] < 0) {
                        stats[10] = 100;
                    }
                    this.stats = stats;
                    level = stats[9];
                    extraFlags = stats[8];
                    nSeq = stats[4];
                    setPalette(stats[7]);
                    anim = stats[5];
                    nSeqSet = stats[6];
                    nSeq2 = stats[11];
                } else if(kind == 25) {
                    this.stats = stats;
                    if(this.stats[12] == 3) {
                        timers = new int[16];
                    } else if(this.stats[12] == 4) {
                        timers = new int[10];
                    } else if(this.stats[12] == 5) {
                        timers = new int[11];
                    } else {
                        timers = new int[19];
                    }
                    level = stats[9];
                    extraFlags = stats[8];
                    nSeq = stats[4];
                    setPalette(stats[7]);
                    anim = stats[5];
                    nSeqSet = stats[6];
                    nSeq2 = stats[11];
                } else if(kind == 107) {
                    this.stats = stats;
                    level = stats[9];
                    extraFlags = stats[8];
                    nSeq = stats[4];
                    setPalette(stats[7]);
                    anim = stats[5];
                    nSeqSet = stats[6];
                    nSeq2 = stats[11];
                    if(stats[10] < 0) {
                        stats[10] = 100;
                    }
                }
                break;
            case 27:
            case 28:
            case 32:
                this.stats = stats;
                level = stats[9];
                extraFlags = stats[8];
                nSeq = stats[4];
                setPalette(stats[7]);
                anim = stats[5];
                nSeqSet = stats[6];
                if(stats[10] < 0) {
                    stats[10] = 100;
                }
                break;
            case 91:
            case 92:
                this.stats = stats;
                extraFlags = 16;
                level = 20;
                break;
            case 93:
                this.stats = stats;
                extraFlags = stats[4];
                break;
            case 94:
                this.stats = stats;
                yOffset = stats[3] << 8;
                addFlags(16);
                break;
            case 109:
                this.stats = stats;
                extraFlags = stats[7];
                level = stats[8];
                break;
            case 7000:
                this.stats = stats;
                extraFlags = stats[4];
                level = stats[7];
                focusSprite = this;
                break;
            case 8000:
                level = stats[4];
                extraFlags = 960;
                if(Game.isBottomAligned()) {
                    // When the screen is bottom-aligned, cell 0 gets a Y of its height minus the
                    // screen height, for example 600 - 480 = 120. Otherwise the actor's
                    // fixed-point position is shifted back to pixels.
                    SpriteSoundManager.setCellOffset(0, 0, SpriteSoundManager.getLayerHeight(0) - Game.screenHeight);
                } else {
                    SpriteSoundManager.setCellOffset(0, worldX >> 8, worldY >> 8);
                }
                break;
            case 8001:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellOffset(1, worldX >> 8, worldY >> 8);
                break;
            case 8002:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellOffset(2, worldX >> 8, worldY >> 8);
                break;
            case 8003:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellOffset(3, worldX >> 8, worldY >> 8);
                break;
            case 8004:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellOffset(4, worldX >> 8, worldY >> 8);
                break;
            case 8005:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellOffset(5, worldX >> 8, worldY >> 8);
                break;
            default:
                this.stats = stats;
                level = stats[9];
                extraFlags = stats[8];
                nSeq = stats[4];
                setPalette(stats[7]);
                anim = stats[5];
                nSeqSet = stats[6];
                nSeq2 = stats[11];
                if(stats[10] < 0) {
                    stats[10] = 100;
                }
                break;
        }
        // A missing sprite or a negative nSeq skips the animation setup entirely, leaving the
        // transform as set above.
        if(nSeq >= 0 && Game.sprites[nSeq] != null) {
            setAnimation(Game.sprites[nSeq]);
            // The linked sprite is created only once per actor. linkIds holds (sprite, linked
            // sprite) pairs, and only the first three pairs are scanned.
            if(linkedSprite == null) {
                int n = -1;
                for(int i = 0;i < 6;i += 2) {
                    if(linkIds[i] == nSeq) {
                        n = i;
                        break;
                    }
                }
                if(n != -1) {
                    n++;
                    linkedSprite = new SpriteSoundManager(Game.sprites[linkIds[n]], 0, 0);
                }
            }
            setSequence(nSeqSet, -1);
            // After the sequence is set, a palette of 0 is replaced by -1.
            if(getPalette() == 0) {
                setPalette(-1);
            }
        }
        // An nSeq2 of 0 or below means no cinematic. An id that findCinematicIndex does not match
        // also leaves effect untouched.
        if(nSeq2 > 0) {
            int n = Cinematic.findCinematicIndex(nSeq2);
            if(n >= 0) {
                effect = new Cinematic();
                effect.begin(n, null);
                effect.reset();
            }
        }
    }

    public final void attachTo(Actor target, int offsetX, int offsetY, int seq) {
        stopMovement();
        partner = target;
        setPositionAndHeight(offsetX, offsetY, 0);
        // Only actors whose stats[12] is 2 change state and switch to the sequence after their
        // base one, stats[6] + 1.
        if(stats[12] == 2) {
            state = 3;
            setSequence(stats[6] + 1, 1);
        }
    }

    public final void centerOnBounds(boolean snapX, boolean snapY) {
        updateBounds(2);
        // Shift binds looser than addition, so this is the midpoint (bounds[0] + bounds[2]) / 2.
        // For example, 100 and 300 give 200.
        setWorldPosition(snapX ? bounds[0] + bounds[2] >> 1 : worldX, snapY ? bounds[3] : worldY);
    }

    @Override
    public final void advance(int dt) {
        int height = 0;
        // timeScale is a percentage scale on the time step. For example, 50 turns a dt of 16 into
        // 8. Values of 100 or 0 and below leave dt unchanged.
        if(timeScale != 100 && timeScale > 0) {
            dt = timeScale * dt / 100;
        }
        // isInState compares the state for equality. In states 40 and 44 the player's frames are
        // stepped here instead of in super.advance.
        if(this == player && (player.isInState(40) || player.isInState(44))) {
            if(isEnded()) {
                return;
            }
            // Frame duration depends on the distance to the active target
            int n = getFrameDuration();
            // If neither target has stats[5] == 1, height stays 0 and the distance is measured
            // from 0.
            if(player.isInState(40)) {
                if(cameraZoneA != null && cameraZoneA.stats[5] == 1) {
                    height = cameraZoneA.bounds[1];
                } else if(cameraZoneB != null && cameraZoneB.stats[5] == 1) {
                    height = cameraZoneB.bounds[1];
                }
                // Thresholds are given for a 480-pixel-high screen and scale with screenHeight. At
                // 960 the first threshold is 700.
                if(GLLib.abs(player.worldY - height) > Game.screenHeight * 350 / 480) {
                    n = speed * 3;
                } else if(GLLib.abs(player.worldY - height) > Game.screenHeight * 200 / 480) {
                    n = speed * 2;
                } else {
                    n = speed * 1;
                }
                // From frame 4 on, state 40 always uses the base speed.
                if(getFrame() >= 4) {
                    n = speed * 1;
                }
            } else if(player.isInState(44)) {
                if(cameraZoneA != null && cameraZoneA.stats[5] == 1) {
                    height = cameraZoneA.bounds[3];
                } else if(cameraZoneB != null && cameraZoneB.stats[5] == 1) {
                    height = cameraZoneB.bounds[3];
                }
                if(GLLib.abs(height - player.worldY) > Game.screenHeight * 315 / 480) {
                    n = speed * 8;
                } else if(GLLib.abs(height - player.worldY) > Game.screenHeight * 210 / 480) {
                    n = speed * 6;
                } else if(GLLib.abs(height - player.worldY) > Game.screenHeight * 105 / 480) {
                    n = speed * 4;
                } else {
                    n = speed * 2;
                }
            }
            if(elapsed >= n) {
                // On the last frame of the sequence, control passes to the normal advance.
                if(getFrame() >= getAnimation().getFrameModuleCount(getSequence()) - 1) {
                    super.advance(dt);
                    return;
                }
                // Only one frame is stepped per call, and the overshoot past n is kept, so that
                // timing does not drift.
                int rest = elapsed - n;
                setFrame(getFrame() + 1);
                elapsed = rest;
            }
            elapsed += dt;
        } else {
            super.advance(dt);
        }
    }

    /**
     * This probes for a free spot and stores the resulting move delta through storeMoveX and
     * storeMoveY. The actor ends at its starting position, and stats[10] is restored. The return
     * value is the last collision result: 0 means a free spot was found.
     */
    public final int tryMove(int offsetX, int offsetY, int scale, boolean ignoreWalls) {
        int x = worldX;
        // yOffset is removed while probing and added back at the end.
        int y = worldY - yOffset;
        short oldScale = stats[10];
        stats[10] = (short) scale;
        setWorldPosition(x + offsetX, y);
        updateBounds(100);
        int flags = checkCollisions(bodyBox, this, -1);
        if(flags != 0) {
            // Nudge alternately to both sides until a free spot is found
            int _offsetX = GLLib.nudgeStep;
            int _offsetY = GLLib.nudgeStep;
            // Probes run along X when offsetX is nonzero, and along Y otherwise.
            if(GLLib.abs(offsetX) > GLLib.abs(0)) {
                _offsetY = 0;
            } else {
                _offsetX = 0;
            }
            if(offsetX < 0) {
                _offsetX = -_offsetX;
            }
            int count = 1;
            int a = 1;
            // Offsets alternate +1, -1, +2, -2 and so on in nudge steps. count grows after each
            // negative try, giving up to 10 steps on each side.
            search: while(true) {
                setWorldPosition(x + offsetX + _offsetX * count * a, _offsetY * count * a + y);
                a = -a;
                updateBounds(100);
                flags = checkCollisions(bodyBox, this, -1);
                if(flags != 0) {
                    if(a > 0) {
                        count++;
                    }
                    if(count <= 10) {
                        continue;
                    }
                    setWorldPosition(x + offsetX, y);
                    GLLib.log("TryTimes More Than 10");
                }
                // The second pass sets the unused axis too, so both offsets may then be nonzero.
                if(count > 10) {
                    // Retry along the other axis
                    if(_offsetX == 0) {
                        _offsetX = GLLib.nudgeStep;
                    } else {
                        _offsetY = GLLib.nudgeStep;
                    }
                    int count2;
                    if(offsetX < 0) {
                        _offsetX = -_offsetX;
                        count2 = 0;
                    } else {
                        count2 = 0;
                    }
                    do {
                        setWorldPosition(x + offsetX + _offsetX * count2 * a, _offsetY * count2 * a + y);
                        a = -a;
                        updateBounds(100);
                        flags = checkCollisions(bodyBox, this, -1);
                        if(flags == 0) {
                            break search;
                        }
                        if(a > 0) {
                            count2++;
                        }
                    } while(count2 <= 10);
                    setWorldPosition(x + offsetX, y);
                    GLLib.log("TryTimes More Than 20");
                }
                break;
            }
        }
        // The delta relative to the start is computed here, before the position is reset below.
        setWorldPosition(worldX - x, worldY - y);
        stats[10] = (short) oldScale;
        GLLib.setPointX(worldX);
        GLLib.setPointY(worldY);
        setWorldPosition(x, yOffset + y);
        updateBounds(100);
        return flags;
    }

    final boolean isInState(int state) {
        return this.state == state;
    }

    final void setLayer(int layer) {
        level = layer;
    }

    public final void addFlags(int flag) {
        extraFlags |= flag;
    }

    public final void clearFlags(int flag) {
        extraFlags &= ~flag;
    }

    public final void clearDrawFlags(int flag) {
        flags &= ~flag;
    }

    public final boolean hasExtraFlag(int flag) {
        return hasAnyBit(extraFlags, flag);
    }

    final boolean hasReachedX(int x) {
        // The comparison direction follows the facing, so "reached" means at or past x in the
        // direction of travel.
        return isFacingRight() ? worldX >= x : worldX <= x;
    }

    public final void faceToward(int x) {
        // Bit 1 of extraFlags is set when the target lies to the left. An equal x clears it.
        if(worldX <= x) {
            clearFlags(1);
        } else {
            addFlags(1);
        }
    }

    public void moveBy(int offsetX) {
        setState(offsetX, false, 0);
    }

    public void onStateEnd(int newState) {
        if(isVehicle()) {
            // The switch uses the state being left. newState is not consulted.
            switch(state) {
                case 1:
                    flags &= ~0x10000;
                    break;
                case 3:
                    if(!isVehicleMoving()) {
                        player.resetAction();
                    }
                    break;
                case 4:
                    if(isVehicleMoving()) {
                        player.resetAction();
                    }
                    break;
                case 14:
                    if(isVehicleCarrying()) {
                        clearDrawFlags(1048576);
                    }
                    break;
                case 19:
                case 42:
                case 44:
                case 46:
                case 47:
                case 65:
                    player.resetAction();
                    break;
                case 21:
                    if(hasAnyBit(flags, 4096)) {
                        clearDrawFlags(4096);
                    }
                    break;
                default:
                    break;
            }
        }
        if(isEmptyBuilding()) {
            switch(state) {
                case 11:
                case 15:
                    player.resetAction();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * count is a number of (x, y) pairs in spawnOffset, which is transformed in place. Points
     * become fixed point scaled by the percentage in stats[10], where -1 is read as 100. For
     * example, 10 at scale 50 gives (10 * 50 << 8) / 100 = 1280, which is 5 pixels.
     */
    final void scalePoints(int count) {
        int n = 0;
        int len = count << 1;
        short scale = stats[10];
        if(scale == -1) {
            scale = 100;
        }
        int seq = getSequence();
        int frame = getFrame();
        int offsetX;
        int offsetY;
        // For the active player the frame offset is not applied.
        if(this == player && player.active) {
            offsetY = 0;
            offsetX = 0;
        } else {
            offsetX = getAnimation().getAFrameOffsetX(seq, frame) << 8;
            offsetY = getAnimation().getAFrameOffsetY(seq, frame) << 8;
        }
        int flags = getAnimation().getAFrameFlags(seq, frame, extraFlags);
        boolean flipX = hasAnyBit(flags, 1);
        boolean flipY = hasAnyBit(flags, 2);
        while(n < len) {
            spawnOffset[n] = (spawnOffset[n] * scale << 8) / 100;
            spawnOffset[n + 1] = (spawnOffset[n + 1] * scale << 8) / 100;
            if(flipX) {
                spawnOffset[n] = -spawnOffset[n];
            }
            if(flipY) {
                spawnOffset[n + 1] = -spawnOffset[n + 1];
            }
            // The frame offset is already fixed point and is subtracted when facing right,
            // mirroring it for the other direction.
            if(isFacingRight()) {
                spawnOffset[n] -= offsetX * scale / 100;
            } else {
                spawnOffset[n] += offsetX * scale / 100;
            }
            spawnOffset[n + 1] += offsetY * scale / 100;
            n += 2;
        }
    }

    /**
     * Returns false and leaves spawnOffset unscaled when the frame has no points in that bank.
     * Otherwise every pair in the array is scaled.
     */
    final boolean loadPoints(int bankId) {
        boolean loaded = false;
        if(getAnimation().collectPoints(getFrameId(), bankId, spawnOffset) != null) {
            loaded = true;
            scalePoints(spawnOffset.length >> 1);
        }
        return loaded;
    }
    int uniID;

    /**
     * stats[10] is a percentage; zero or negative leaves the value unchanged. For example,
     * stats[10] = 150 and value = 40 give 60. Multiplying before dividing keeps the fraction.
     */
    final int scaleByPercent(int value) {
        return this.stats[10] > 0 ? this.stats[10] * value / 100 : value;
    }

    // Recomputes the rectangle selected by mode; coordinates use 8 fractional bits.
    final void updateBounds(int mode) {
        byte boundsFlagMask = 7;
        // Nothing is recomputed unless flag 1048576 is set and 262144 is clear; the rectangles
        // then keep their previous values.
        if (this.hasExtraFlag(1048576) && !this.hasExtraFlag(262144)) {
            // Modes 0, 1 and 2 clear their rectangle here, then fill it from the current sprite
            // frame below. Modes 99 and 100 build fixed-size boxes and return early. Any other
            // mode logs and changes nothing.
            switch (mode) {
                case 0:
                    this.clearRect(this.hitBox);
                    break;
                case 1:
                    this.clearRect(this.attackBox);
                    break;
                case 2:
                    this.clearRect(this.bounds);
                    break;
                case 99:
                    this.clearRect(this.aimBox);
                    // 55 * 256 = 14080, so the aim box is 110 px wide and 7 px tall around the
                    // position.
                    this.aimBox[0] = this.worldX - 55 * 256;
                    this.aimBox[2] = this.worldX + 55 * 256;
                    this.aimBox[1] = this.worldY - 5 * 256;
                    this.aimBox[3] = this.worldY + 2 * 256;
                    switch (this.kind) {
                        default:
                            break;
                        case 2:
                            // For kind 2 the box moves up by yOffset and grows 5 px upward and 2
                            // px downward. The result spans worldY - 10 px - yOffset to worldY + 4
                            // px - yOffset, 14 px tall.
                            this.aimBox[1] -= this.yOffset;
                            this.aimBox[1] -= 5 * 256;
                            this.aimBox[3] -= this.yOffset;
                            this.aimBox[3] += 2 * 256;
                            break;
                    }
                    return;
                case 100:
                    this.clearRect(this.bodyBox);
                    // The default body box is 60 x 36 px, reaching 30 px above the position and 6
                    // px below.
                    this.bodyBox[0] = this.worldX - 30 * 256;
                    this.bodyBox[2] = this.worldX + 30 * 256;
                    this.bodyBox[1] = this.worldY - 30 * 256;
                    this.bodyBox[3] = this.worldY + 6 * 256;
                    switch (this.kind) {
                        default:
                            break;
                        case 10:
                            // Kind 10 in state 8 widens the box to the left and upward, giving 90
                            // x 66 px.
                            if (this.stats[12] == 8) {
                                this.bodyBox[0] = this.worldX - 60 * 256;
                                this.bodyBox[2] = this.worldX + 30 * 256;
                                this.bodyBox[1] = this.worldY - 60 * 256;
                                this.bodyBox[3] = this.worldY + 6 * 256;
                            }
                            break;
                        case 31:
                            // Kind 31 uses a 90 x 126 px box that also extends 36 px below the
                            // position.
                            this.bodyBox[0] = this.worldX - 60 * 256;
                            this.bodyBox[2] = this.worldX + 30 * 256;
                            this.bodyBox[1] = this.worldY - 90 * 256;
                            this.bodyBox[3] = this.worldY + 36 * 256;
                            break;
                    }
                    return;
                default:
                    GLLib.log("Unknow Rect Type!!!!!");
                    return;
            }

            Sprite sprite;
            // With no animation, or for kind 3, only mode 2 gets a rectangle, from the per-kind
            // table below; modes 0 and 1 keep the cleared rectangle.
            if ((sprite = this.getAnimation()) != null && this.kind != 3) {
                int sequence = this.getSequence();
                // An out-of-range sequence is reset to 0, and the rectangle stays cleared for this
                // call.
                if (sequence >= sprite.getAnimCount()) {
                    GLLib.log("Wrong Anim(type,uniID,Anim):" + this.kind + "," + this.uniID + "," + this.getSequence());
                    this.setSequence(0, 1);
                } else {
                    int frame = this.getFrame();
                    // An invalid sequence or frame index leaves the rectangle cleared rather than
                    // reading past the animation.
                    if (sequence >= 0 && frame >= 0 && frame <= this.getFrameCount() - 1) {
                        byte startIndex = 0;
                        int frameModule = sprite.getFrameIdAt(sequence, frame);
                        switch (mode) {
                            case 0:
                                // The hit box is taken only when getRectOverrideCount of the frame's
                                // module is above 0; the attack box below needs it above 1.
                                if (sprite.getRectOverrideCount(frameModule) > 0) {
                                    // Active actors use adjustBox and others applyHit. Both get
                                    // only the low three bits of extraFlags (mask 7).
                                    if (this.active) {
                                        adjustBox(sequence, frame, 0, hitBox, this.extraFlags & boundsFlagMask, false);
                                    } else {
                                        takeDamage(sequence, frame, 0, hitBox, this.extraFlags & boundsFlagMask);
                                    }
                                    if (this.isEngaged()) {
                                        this.fillRectRange(hitBox, startIndex, this.yOffset);
                                    }
                                }
                                break;
                            case 1:
                                if (this.kind == 10 && (this.stats[12] == 6 || this.stats[12] == 8 || this.stats[12] == 9 || this.stats[12] == 10)) {
                                    // stats[14..17] are x offset, y offset, width and height in
                                    // whole pixels. For example, stats[16] = 20 gives a width of
                                    // 20 << 8 = 5120.
                                    this.attackBox[0] = this.worldX + (this.stats[14] << 8);
                                    this.attackBox[1] = this.worldY + (this.stats[15] << 8);
                                    this.attackBox[2] = this.attackBox[0] + (this.stats[16] << 8);
                                    this.attackBox[3] = this.attackBox[1] + (this.stats[17] << 8);
                                    break;
                                } else {
                                    if (sprite.getRectOverrideCount(frameModule) > 1) {
                                        if (this.active) {
                                            adjustBox(sequence, frame, 1, attackBox, this.extraFlags & boundsFlagMask, false);
                                        } else {
                                            takeDamage(sequence, frame, 1, attackBox, this.extraFlags & boundsFlagMask);
                                        }
                                        if (this.isEngaged()) {
                                            this.fillRectRange(attackBox, startIndex, this.yOffset);
                                        }
                                    }
                                    break;
                                }
                            case 2:
                                if (this.kind == 108) {
                                    this.bounds[0] = this.worldX + (this.stats[14] << 8);
                                    this.bounds[1] = this.worldY + (this.stats[15] << 8);
                                    this.bounds[2] = this.bounds[0] + (this.stats[16] << 8);
                                    this.bounds[3] = this.bounds[1] + (this.stats[17] << 8);
                                    break;
                                } else if (this.kind == 1) {
                                    // Kind 1 reads its rectangle from stats[11..14], not
                                    // stats[14..17].
                                    this.bounds[0] = this.worldX + (this.stats[11] << 8);
                                    this.bounds[1] = this.worldY + (this.stats[12] << 8);
                                    this.bounds[2] = this.bounds[0] + (this.stats[13] << 8);
                                    this.bounds[3] = this.bounds[1] + (this.stats[14] << 8);
                                    break;
                                } else if (this.kind == 10 && this.stats[12] != 6 && this.stats[12] != 8) {
                                    // Kind 10 uses the explicit stats rectangle only when both
                                    // width and height are nonzero; otherwise it falls through to
                                    // the sprite-drawn bounds.
                                    if (this.stats[16] != 0 && this.stats[17] != 0) {
                                        this.bounds[0] = this.worldX + (this.stats[14] << 8);
                                        this.bounds[1] = this.worldY + (this.stats[15] << 8);
                                        this.bounds[2] = this.bounds[0] + (this.stats[16] << 8);
                                        this.bounds[3] = this.bounds[1] + (this.stats[17] << 8);
                                        break;
                                    }
                                    if (this.stats[12] == 2) {
                                        // The remap index is set before the draw below so that
                                        // draw uses it.
                                        sprite.setRemapIndex(this.anim);
                                    }
                                } else if (this.kind == 15 && this.stats[18] != 1) {
                                    this.bounds[0] = this.worldX + (this.stats[13] << 8);
                                    this.bounds[1] = this.worldY + (this.stats[14] << 8);
                                    this.bounds[2] = this.bounds[0] + (this.stats[15] << 8);
                                    this.bounds[3] = this.bounds[1] + (this.stats[16] << 8);
                                    break;
                                }

                                // The draw call writes bounds in whole pixels relative to the
                                // origin, so the shifts below convert to 8 fractional bits before
                                // the actor position is added; moving the shifts after the
                                // additions would scale the position twice.
                                if (this.active) {
                                    sprite.getStoredFrameRect(this.bounds, this.getFrameId(), 0, 0, this.extraFlags & boundsFlagMask);
                                } else {
                                    sprite.getAFrameRect(this.bounds, sequence, frame, 0, 0, this.extraFlags & boundsFlagMask);
                                }
                                this.bounds[0] = this.bounds[0] << 8;
                                this.bounds[1] = this.bounds[1] << 8;
                                this.bounds[2] = this.bounds[2] << 8;
                                this.bounds[3] = this.bounds[3] << 8;
                                // For these kinds under screen bounds, the offset is the screen
                                // position posX/posY, which is in whole pixels and shifted here,
                                // and the box is then shrunk by stats[10]. Other kinds add
                                // worldX/worldY, which already carry 8 fractional bits.
                                if (Game.useScreenBounds() && (this.kind == 20 || this.kind == 18 || this.kind == 22 || this.kind == 23 || this.kind == 21 || this.kind == 26 || this.kind == 24 || this.kind == 25)) {
                                    // A zero posX or posY is taken as not yet computed, so an
                                    // actor really standing on column or row zero is recomputed
                                    // each call.
                                    if (this.posX == 0 || this.posY == 0) {
                                        this.updateScreenPosition();
                                    }

                                    this.bounds[0] += this.posX << 8;
                                    this.bounds[1] += this.posY << 8;
                                    this.bounds[2] += this.posX << 8;
                                    this.bounds[3] += this.posY << 8;
                                    shrinkRect(this.bounds, this.stats[10]);
                                } else {
                                    this.bounds[0] += this.worldX;
                                    this.bounds[1] += this.worldY;
                                    this.bounds[2] += this.worldX;
                                    this.bounds[3] += this.worldY;
                                }

                                if (this.isEngaged()) {
                                    this.fillRectRange(this.bounds, startIndex, this.yOffset);
                                }
                        }
                    }
                }
            } else if (mode == 2) {
                switch (this.kind) {
                    case 3:
                        this.bounds[0] = this.worldX + (this.stats[11] << 8);
                        this.bounds[1] = this.worldY + (this.stats[12] << 8);
                        this.bounds[2] = this.bounds[0] + (this.stats[13] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[14] << 8);
                        break;
                    case 4:
                        // The top-left corner is clamped at zero and the bottom-right at the cell
                        // size of grid 5 or grid 4, both with 8 fractional bits.
                        this.bounds[0] = this.worldX;
                        this.bounds[1] = this.worldY;
                        this.bounds[2] = this.bounds[0] + (this.stats[7] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[8] << 8);
                        if (this.bounds[0] < 0) {
                            this.bounds[0] = 0;
                        }

                        if (this.bounds[1] < 0) {
                            this.bounds[1] = 0;
                        }

                        int limitX;
                        int limitY;
                        if (Game.isWideArea() || Game.isExtendedArea()) {
                            limitX = getLayerWidth(5) << 8;
                            limitY = getLayerHeight(5) << 8;
                        } else {
                            limitX = getLayerWidth(4) << 8;
                            limitY = getLayerHeight(4) << 8;
                        }

                        if (this.bounds[2] > limitX) {
                            this.bounds[2] = limitX;
                        }

                        if (this.bounds[3] > limitY) {
                            this.bounds[3] = limitY;
                        }
                        break;
                    case 5:
                        this.bounds[0] = this.worldX;
                        this.bounds[1] = this.worldY;
                        this.bounds[2] = this.bounds[0] + (this.stats[6] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[7] << 8);
                        if (this.bounds[0] < 0) {
                            this.bounds[0] = 0;
                        }

                        if (this.bounds[1] < 0) {
                            this.bounds[1] = 0;
                        }

                        if (Game.isWideArea() || Game.isExtendedArea()) {
                            limitX = getLayerWidth(5) << 8;
                            limitY = getLayerHeight(5) << 8;
                        } else {
                            limitX = getLayerWidth(4) << 8;
                            limitY = getLayerHeight(4) << 8;
                        }

                        if (this.bounds[2] > limitX) {
                            this.bounds[2] = limitX;
                        }

                        if (this.bounds[3] > limitY) {
                            this.bounds[3] = limitY;
                        }
                        break;
                    case 12:
                        this.bounds[0] = this.worldX;
                        this.bounds[1] = this.worldY;
                        this.bounds[2] = this.worldX + (this.stats[6] << 8);
                        this.bounds[3] = this.worldY + (this.stats[7] << 8);
                        break;
                    case 14:
                        this.bounds[0] = this.worldX + (this.stats[12] << 8);
                        this.bounds[1] = this.worldY + (this.stats[13] << 8);
                        this.bounds[2] = this.bounds[0] + (this.stats[14] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[15] << 8);
                        break;
                    case 91:
                        this.bounds[0] = this.worldX;
                        this.bounds[1] = this.worldY;
                        this.bounds[2] = this.worldX + (this.stats[6] << 8);
                        this.bounds[3] = this.worldY + (this.stats[7] << 8);
                        break;
                    case 92:
                        // stats[6..13] hold four x,y pairs: x from 6, 8, 10, 12 and y from 7, 9,
                        // 11, 13. The result is not offset by worldX/worldY, unlike the other kinds.
                        int minX = this.stats[6];
                        int minY = this.stats[7];
                        int maxX = this.stats[6];
                        int maxY = this.stats[7];
                        minX = GLLib.min(GLLib.min(GLLib.min(minX, this.stats[8]), this.stats[10]), this.stats[12]);
                        maxX = GLLib.max(GLLib.max(GLLib.max(maxX, this.stats[8]), this.stats[10]), this.stats[12]);
                        minY = GLLib.min(GLLib.min(GLLib.min(minY, this.stats[9]), this.stats[11]), this.stats[13]);
                        maxY = GLLib.max(GLLib.max(GLLib.max(maxY, this.stats[9]), this.stats[11]), this.stats[13]);
                        this.bounds[0] = minX << 8;
                        this.bounds[1] = minY << 8;
                        this.bounds[2] = maxX << 8;
                        this.bounds[3] = maxY << 8;
                        break;
                    case 93:
                        // Kind 93 is a fixed 45 x 50 px box that reaches 10 px left of and above
                        // the position.
                        this.bounds[0] = this.worldX - 10 * 256;
                        this.bounds[1] = this.worldY - 10 * 256;
                        this.bounds[2] = this.worldX + 35 * 256;
                        this.bounds[3] = this.worldY + 40 * 256;
                        break;
                    case 94:
                        this.bounds[0] = this.worldX;
                        this.bounds[1] = this.worldY;
                        this.bounds[2] = this.worldX + (this.stats[4] << 8);
                        this.bounds[3] = this.worldY + (this.stats[5] << 8);
                        break;
                    case 107:
                        this.bounds[0] = this.worldX + (this.stats[12] << 8);
                        this.bounds[1] = this.worldY + (this.stats[13] << 8);
                        this.bounds[2] = this.bounds[0] + (this.stats[14] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[15] << 8);
                        break;
                    case 109:
                        this.bounds[0] = this.worldX;
                        this.bounds[1] = this.worldY;
                        this.bounds[2] = this.worldX + (this.stats[5] << 8);
                        this.bounds[3] = this.worldY + (this.stats[6] << 8);
                }
            }
        }
    }

    public final void setupDrawParams(int mode) {
        // moveBy runs first, so timers[0] and timers[1] record the position after the move.
        this.moveBy(44);
        this.timers[0] = this.worldX;
        this.timers[1] = this.worldY;
        this.timers[15] = -1;
        this.timers[13] = 0;
        this.level = this.stats[9];
        // timers[7] gets mode only when alertFlag is 0. Otherwise it is 1 for alertFlag 1 and 16
        // for any other value.
        if (this.alertFlag == 0) {
            this.timers[7] = mode;
        } else if (this.alertFlag == 1) {
            this.timers[7] = 1;
        } else {
            this.timers[7] = 16;
        }

    }

    public final void setVelX(int velX) {
        this.velX = velX;
    }

    public final void setAccel(int accel) {
        this.accel = accel;
    }

    public final void setWorldX(int worldX) {
        this.worldX = worldX;
    }

    public final void setWorldY(int worldY) {
        this.worldY = worldY;
    }

    public final void setOffsetY(int offsetY) {
        this.yOffset = offsetY;
    }

    /**
     * Only vertical overlap is tested, with edges inclusive; x is ignored. For example, spans
     * 0..10 and 10..20 count as overlapping. Both body boxes must have been refreshed with mode
     * 100 first.
     */
    public final boolean canTarget(Actor target) {
        return this.bodyBox[1] <= target.bodyBox[3] && this.bodyBox[3] >= target.bodyBox[1];
    }
    int attackCooldown;
    int animTimer;

    /**
     * Updates are skipped while Game.paused or extra flag 131072 is set. While hidden, only kind 107
     * runs. Unless allKindsActive is set, only kinds 1, 5, 16 and 8000 and above run.
     */
    void updateLogic() {
        int reverse = -1;
        int forward = 1;
        if (!Game.paused && !hasExtraFlag(131072) && (!hidden || kind == 107)
                && (allKindsActive || kind == 1 || kind >= 8000 || kind == 16 || kind == 5)) {
            if (getAnimation() != null && (Game.director == null || Game.director.isState(3) || hasExtraFlag(512))) {
                advance(GLLib.frameTime);
                if (aura != null) {
                    aura.advance(GLLib.frameTime);
                }
                // Overlays of defense buildings are not advanced.
                if (overlay != null && !isDefenseBuilding()) {
                    overlay.advance(GLLib.frameTime);
                }
                if (linkedSprite != null) {
                    linkedSprite.advance(GLLib.frameTime);
                }
            }
            // Logic needs no dialog or extra flag 256, a director in state 3 or extra flag 512, and
            // visibility or the flipped view. Cutscene actors run only while a dialog is open and
            // extra flag 256 is set.
            if ((Game.dialog == null || hasExtraFlag(256)) && (Game.director == null || Game.director.isState(3) || hasExtraFlag(512))
                    && (isVisibleToPlayer() || Game.isFlippedView())
                    && (!isCutsceneActor() || Game.dialog != null && (Game.dialog == null || hasExtraFlag(256)))) {
                switch (kind) {
                    case -1:
                        release();
                        break;
                    case 0:
                        if (effect != null) {
                            effect.update(GLLib.frameTime);
                            // Flag 64 is held while the effect plays and cleared when it finishes.
                            addFlags(64);
                            if (effect != null && effect.isFinished()) {
                                effect = null;
                                clearFlags(64);
                            }
                        }
                        break;
                    case 1:
                        updateAI();
                        break;
                    case 3:
                        runAction();
                        break;
                    case 4:
                        updateActive();
                        break;
                    case 5:
                        saveBounds();
                        break;
                    case 6:
                        {
                            // While an effect plays, it takes the whole frame. Cooldown, AI and
                            // movement wait until it ends.
                            if (effect != null) {
                                effect.update(GLLib.frameTime);
                                if (effect != null && effect.isFinished()) {
                                    effect = null;
                                }
                                break;
                            }
                            // When debug flag 10 is set, touching the player kills this actor
                            // unless it is in state 12 or 13.
                            if (Game.debugFlags[10] && intersects(player.bounds, bounds) && !isInState(12) && !isInState(13)) {
                                health = 0;
                                enterDeath();
                            }
                            if (attackCooldown > 0) {
                                attackCooldown--;
                            }
                            // The state is captured before the mode logic runs. runCurrentState then
                            // runs only on frames where that logic left the state unchanged.
                            int prevState = this.state;
                            updateCombatBoxes();
                            updateTargets();
                            if (isActionable()) {
                                addFlags(2048);
                            } else {
                                clearFlags(2048);
                            }
                            switch (stats[14]) {
                                case 0:
                                    // timers[49] counts down each frame and stops at -1.
                                    if (timers[49] >= 0) {
                                        timers[49]--;
                                    }
                                    switch (this.state) {
                                        case 1:
                                            if (!engageTarget()) {
                                                updateAi2();
                                            }
                                            break;
                                        case 2:
                                            if (!player.isInState(4)) {
                                                int targetX;
                                                if (player.worldX < this.worldX) {
                                                    targetX = player.worldX + 20480;
                                                } else {
                                                    targetX = player.worldX - 20480;
                                                }
                                                int targetY = player.worldY;
                                                if (canStandAt(targetX, targetY)) {
                                                    if (player.worldX > this.worldX) {
                                                        targetX = player.worldX + 20480;
                                                    } else {
                                                        targetX = player.worldX - 20480;
                                                    }
                                                    targetY = player.worldY;
                                                    if (canStandAt(targetX, targetY)) {
                                                        enterSpawn(-1);
                                                        break;
                                                    }
                                                }
                                                int scaled = scaleByPercent(2048);
                                                int scaledFar = scaleByPercent(5120);
                                                // The approach continues only while the aim boxes
                                                // are apart and the goal, pushed by scaledFar in the
                                                // facing direction, is at least scaled >> 8 away.
                                                // Otherwise moveBy(3) is called.
                                                if (!intersects(aimBox, player.aimBox)
                                                        && distance(this.worldX, this.worldY, (!isFacingRight() ? -scaledFar : scaledFar) + targetX, targetY) >= scaled >> 8) {
                                                    timers[2] = targetX;
                                                    timers[3] = targetY;
                                                    moveTowards(timers[2], timers[3], scaled);
                                                    // A collision result of -1 while stepping cancels
                                                    // the motion and switches with moveBy(20).
                                                    if (collisionResult(this) == -1) {
                                                        stopMovement();
                                                        moveBy(20);
                                                    }
                                                } else {
                                                    moveBy(3);
                                                }
                                            }
                                            break;
                                        case 45:
                                            {
                                                int scaled = scaleByPercent(4096);
                                                int[] viewRect = getViewRect();
                                                // While timers[13] is positive it is only counted
                                                // down. The state can end early only when the actor
                                                // is inside the view and its animation has ended.
                                                if (timers[13] > 0) {
                                                    timers[13]--;
                                                    if (intersects(bounds, viewRect) && isRectWithin(bounds, viewRect) && isEnded()) {
                                                        enterSpawn(-1);
                                                    }
                                                    break;
                                                }
                                                // timers[7] equal to 16 picks the direction. It sets
                                                // the grounded flag and makes the setVelX value
                                                // negative.
                                                setGrounded(timers[7] == 16);
                                                timers[15] = 0;
                                                setVelX(timers[7] == 16 ? -scaled : scaled);
                                                updateBounds(100);
                                                // Movement is tested on a copy so bodyBox itself
                                                // stays unchanged. Motion stops if the shifted box
                                                // hits ground or leaves Game.worldBounds.
                                                int[] movedBox = copyBox(bodyBox);
                                                fillRectRange(movedBox, velX, velY);
                                                if (applyGroundState(movedBox, this) != 0 || !isRectWithin(movedBox, Game.worldBounds)) {
                                                    stopMovement();
                                                }
                                                if (isEnded()) {
                                                    // When the animation ends within 70 of the player
                                                    // and velX is still nonzero, sound 66 plays and
                                                    // sequence 74 restarts instead of ending the state.
                                                    if (distance(this.worldX, this.worldY, player.worldX, player.worldY) <= 70 && velX != 0) {
                                                        Game.playSound(66);
                                                        setSequenceWithReset(74, 1, true);
                                                    } else {
                                                        updateCombatBoxes();
                                                        enterSpawn(-1);
                                                    }
                                                }
                                                break;
                                            }
                                        case 54:
                                            updateHeading();
                                            updateMovement();
                                            if (isEnded()) {
                                                enterRetreat(isFacingRight() ? 16 : forward);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    updateMovingVehicle();
                                    break;
                                case 5:
                                    updateCarryingVehicle();
                                    break;
                                default:
                                    break;
                            }
                            // A state change this frame skips runCurrentState, so the new state's
                            // first frame is handled by the mode logic alone.
                            if (prevState == this.state) {
                                runCurrentState();
                            }
                            // Bosses not in state 36 or 25 stop here. Their velocity is not
                            // applied, and their boxes are not refreshed this frame.
                            if (isBoss() && !isInState(36) && !isInState(25)) {
                                break;
                            }
                            // A horizontal move by an actor in state 4 or 65 is undone when its
                            // new hit box overlaps the player's. Vertical movement is kept.
                            int savedX = this.worldX;
                            updatePosition();
                            if (this.worldX != savedX && (isInState(4) || isInState(65))) {
                                updateBounds(0);
                                if (intersects(hitBox, player.hitBox)) {
                                    this.worldX = savedX;
                                }
                            }
                            // The offset is cleared after it has been applied, so movement has to
                            // be set again on every frame. The boxes are then rebuilt at the new
                            // position for later overlap checks.
                            stopMovement();
                            updateBounds(99);
                            updateBounds(100);
                            updateBounds(2);
                            updateBounds(0);
                            break;
                        }
                    case 7:
                        if (effect != null) {
                            effect.update(GLLib.frameTime);
                            if (effect != null && effect.isFinished()) {
                                effect = null;
                            }
                            break;
                        }
                        if (Game.debugFlags[10] && intersects(player.bounds, bounds) && !isInState(12) && !isInState(13)) {
                            health = 0;
                            enterDeath();
                        }
                        if (attackCooldown > 0) {
                            attackCooldown--;
                        }
                        updateCombatBoxes();
                        updateTargets();
                        if (isActionable()) {
                            addFlags(2048);
                        } else {
                            clearFlags(2048);
                        }
                        switch (stats[14]) {
                            case 3:
                                updateHeavyUnit();
                                break;
                            case 6:
                            case 8:
                                runModeBehavior();
                                break;
                            default:
                                break;
                        }
                        runCurrentState();
                        if (isBoss() && !isInState(36) && !isInState(25)) {
                            break;
                        }
                        updatePosition();
                        stopMovement();
                        updateBounds(99);
                        updateBounds(100);
                        updateBounds(2);
                        updateBounds(0);
                        break;
                    case 8:
                        updateFlyer();
                        break;
                    case 9:
                        if (getAnimation() != null) {
                            switch (stats[12]) {
                                case 0:
                                case 1:
                                case 3:
                                case 8:
                                    updateSpecial();
                                    break;
                                case 2:
                                    if (effect != null) {
                                        effect.update(GLLib.frameTime);
                                        if (effect != null && effect.isFinished()) {
                                            effect = null;
                                        }
                                        break;
                                    }
                                    switch (this.state) {
                                        case 0:
                                            // The prompt aura appears only for an idle, unlocked
                                            // player near a threat while the actor is on its base
                                            // sequence stats[6]. The actor then becomes the
                                            // player's partner.
                                            if (player.isIdle() && !Actor.isLocked() && isThreatNear() && getSequence() == stats[6]) {
                                                aura = new SpriteSoundManager();
                                                aura.setAnimation(Game.sprites[18]);
                                                aura.setSequence(1, -1);
                                                player.setPartner(this);
                                                moveBy(3);
                                            }
                                            break;
                                        case 3:
                                            // State 3 holds while a threat is near, the player is
                                            // unlocked and no companion is active. Otherwise the
                                            // aura is dropped and the state is reset to 0
                                            // directly.
                                            if (isThreatNear() && !Actor.isLocked() && (player.companion == null || !player.isCompanionActive())) {
                                                break;
                                            }
                                            aura = null;
                                            this.state = 0;
                                            break;
                                        case 4:
                                            if (isEnded()) {
                                                setSequence(stats[6] + 2, -1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                case 5:
                                case 9:
                                case 10:
                                    updateAttack2();
                                    break;
                                case 6:
                                    tryPickup(false);
                                    break;
                                case 7:
                                    updateApproach();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 10:
                        switch (stats[12]) {
                            case 0:
                            case 1:
                            case 4:
                            case 7:
                                switch (this.state) {
                                    case 0:
                                        if (containsPoint(player.worldX, player.worldY, bounds)) {
                                            moveBy(1);
                                            // Subtype 4 takes its facing from the player's facing.
                                            if (stats[12] == 4) {
                                                setGrounded(player.isFacingRight());
                                            }
                                            setSequence(stats[6] + 1, 1);
                                        }
                                        break;
                                    case 1:
                                        if (stats[12] == 1) {
                                            if (isEnded()) {
                                                moveBy(3);
                                            }
                                            break;
                                        }
                                        if (stats[12] == 7) {
                                            if (isEnded() && !containsPoint(player.worldX, player.worldY, bounds)) {
                                                moveBy(0);
                                                setSequence(stats[6], 1);
                                            }
                                            break;
                                        }
                                        if (stats[12] == 4 && isEnded()) {
                                            // stats[13] set to -100 marks that the shift has
                                            // already been applied, so the jump by the frame's X
                                            // offset happens only once. The offset is shifted left
                                            // by 8 into position units, so 12 becomes 3072. It is
                                            // subtracted when facing right.
                                            if (stats[13] != -100) {
                                                int startX = this.worldX;
                                                int direction = !isFacingRight() ? 1 : reverse;
                                                this.worldX = startX + (getAnimation().getAFrameOffsetX(getSequence(), getFrame()) << 8) * direction;
                                                active = true;
                                                updateBounds(2);
                                                stats[13] = -100;
                                            }
                                            if (containsPoint(player.worldX, player.worldY, bounds)) {
                                                moveBy(3);
                                                setGrounded(player.isFacingRight());
                                                setSequence(stats[6] + 2, 1);
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (stats[12] != 4) {
                                            release();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                {
                                    // The timers array is created lazily with 3 entries. This
                                    // subtype uses timers[0] as the per-frame growth of stats[10].
                                    if (timers == null) {
                                        timers = new int[3];
                                    }
                                    short baseSeq = stats[6];
                                    // In states 2, 3 and 4 (above 1 and outside 5 to 8), player
                                    // state 3 or 4 clears scale. If the two are linked, they are
                                    // unlinked and the actor plays baseSeq + 3 in state 7.
                                    if (this.state > 1 && this.state != 6 && this.state != 5 && this.state != 7 && this.state != 8
                                            && (player.isInState(3) || player.isInState(4))) {
                                        setScalePercent(0);
                                        if (player.partner == this || partner == player) {
                                            player.setPartner(null);
                                            setSequence(baseSeq + 3, 1);
                                            this.state = 7;
                                        }
                                    }
                                    switch (this.state) {
                                        case 0:
                                            // States 0 and 1 switch at the same threshold, half
                                            // the screen width, in both directions.
                                            if (distance(this.worldX, this.worldY, player.worldX, player.worldY) <= Game.screenWidth / 2) {
                                                this.state = 1;
                                            }
                                            break;
                                        case 1:
                                            if (distance(this.worldX, this.worldY, player.worldX, player.worldY) > Game.screenWidth / 2) {
                                                this.state = 0;
                                            }
                                            break;
                                        case 2:
                                            // While this actor overlaps the player, its level is
                                            // kept at one above the player's.
                                            if (level <= player.level && intersects(player.bounds, bounds)) {
                                                level = player.level + 1;
                                            }
                                            if (partner == player && getSequence() == baseSeq) {
                                                setSequence(baseSeq + 1, -1);
                                            } else if (partner == player && player.isInState(26)) {
                                                setSequence(baseSeq + 1, 1);
                                            } else if (partner == player && player.isInState(8)) {
                                                setSequence(baseSeq + 1, -1);
                                                this.state = 4;
                                            }
                                            if (partner != null) {
                                                if (partner == player && (player.isInState(0) || player.isInState(2))) {
                                                    if (player.partner == this) {
                                                        player.setPartner(null);
                                                    }
                                                    if (velX == 0) {
                                                        release();
                                                    }
                                                } else if (partner.isEnemy() && !partner.isInState(19)) {
                                                    if (partner.partner == this) {
                                                        partner.setPartner(null);
                                                    }
                                                    if (velX == 0) {
                                                        release();
                                                    }
                                                }
                                            }
                                            break;
                                        case 3:
                                            if (partner == player && player.isInState(3)) {
                                                setScalePercent(0);
                                                setSequence(baseSeq + 3, 1);
                                                this.state = 7;
                                                break;
                                            }
                                            if (isEnded()) {
                                                setSequence(baseSeq + 1, -1);
                                                this.state = 4;
                                            }
                                            break;
                                        case 4:
                                            // While in state 4, the layer follows the player's
                                            // level and stats[10] is held at 100. The actor is
                                            // released once the player is in none of states 26, 9 or
                                            // 8.
                                            setLayer(player.level);
                                            stats[10] = 100;
                                            if (!player.isInState(26) && !player.isInState(9) && !player.isInState(8)) {
                                                release();
                                            }
                                            break;
                                        case 5:
                                            {
                                                clearFlags(1024);
                                                addFlags(64);
                                                stats[10] += timers[0];
                                                int[] viewRect = getViewRect();
                                                if (bounds[2] >= viewRect[0] && bounds[0] <= viewRect[2]) {
                                                    setSequence(baseSeq + 1, -1);
                                                    updateBounds(100);
                                                    // Hits are checked only when the attacker is an
                                                    // enemy, the player, a destructible or a siege unit.
                                                    // Otherwise the actor is unlinked from the player
                                                    // and released once velX reaches 0.
                                                    if (attacker != null && (attacker.isEnemy() || attacker == player || attacker.isDestructible() || attacker.isSiegeUnit())) {
                                                        attacker.updateBounds(0);
                                                        for (int i = 0; i < unitCount; i++) {
                                                            Actor other = units[i];
                                                            // Only creatures and destructibles other than this
                                                            // actor and its partner are tested. Enemies count
                                                            // only while stunned, and both the body boxes and
                                                            // the hit boxes must overlap.
                                                            if (other != this && partner != other && (other.isCreature() || other.isDestructible())) {
                                                                other.updateBounds(0);
                                                                if (other.hitBox != null && (!other.isEnemy() || other.isStunned())
                                                                        && intersects(bodyBox, other.bodyBox) && intersects(hitBox, other.hitBox)) {
                                                                    int bigImpact;
                                                                    // Sound 72 plays for the stats[4]/stats[6] pairs
                                                                    // 20/14, 44/35 and 20/32. Sound 74 plays for 20/28.
                                                                    // Any other pair plays nothing.
                                                                    if (stats[12] == 2) {
                                                                        if (stats[4] == 20 && stats[6] == 14) {
                                                                            bigImpact = 1;
                                                                        } else if (stats[4] == 44 && stats[6] == 35) {
                                                                            bigImpact = 1;
                                                                        } else if (stats[4] == 20 && stats[6] == 32) {
                                                                            bigImpact = 1;
                                                                        } else {
                                                                            bigImpact = 0;
                                                                        }
                                                                    } else {
                                                                        bigImpact = 0;
                                                                    }
                                                                    if (bigImpact != 0) {
                                                                        Game.playSound(72);
                                                                    } else if ((stats[12] == 2 && stats[4] == 20
                                                                            && stats[6] == 28 ? 1 : 0) != 0) {
                                                                        Game.playSound(74);
                                                                    }
                                                                    // The effect depends on the type of the unit hit.
                                                                    // The player is hurt for 300. A heavy unit gets
                                                                    // moveBy(85) and timers[11] = 300. A destructible
                                                                    // gets moveBy(3) and its sequence + 6. A siege unit
                                                                    // loses 300 health. Anything else takes damage 50
                                                                    // and triggers event 7.
                                                                    if (other == player) {
                                                                        player.takeDamage(300, this);
                                                                    } else if (other.isHeavyUnit() && other.health > 0) {
                                                                        other.moveBy(85);
                                                                        other.timers[11] = 300;
                                                                    } else if (other.isDestructible() && other.health > 0) {
                                                                        other.moveBy(3);
                                                                        other.setSequence(other.stats[6] + 6, 1);
                                                                    } else if (other.isSiegeUnit()) {
                                                                        Game.playSound(23);
                                                                        other.health -= 300;
                                                                        if (other.health <= 0) {
                                                                            health = 0;
                                                                            other.moveBy(9);
                                                                            // When the siege unit is finished, the player's
                                                                            // attacker link to it is cleared.
                                                                            if (player.attacker == other) {
                                                                                player.attacker = null;
                                                                            }
                                                                        } else {
                                                                            other.moveBy(4);
                                                                        }
                                                                    } else {
                                                                        other.flags |= 0x200;
                                                                        other.applyDamage(50, 0);
                                                                        spawnEffect(7, other);
                                                                    }
                                                                    // The loop does not stop after a hit, so every
                                                                    // overlapping unit in this frame is hit. Each hit
                                                                    // sets state 6 again.
                                                                    updateBounds(1);
                                                                    this.state = 6;
                                                                    setSequence(baseSeq + 2, 1);
                                                                    setScale(stats[10]);
                                                                    stopMovement();
                                                                    if (player.partner == this) {
                                                                        player.setPartner(null);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (player.partner == this) {
                                                            player.setPartner(null);
                                                        }
                                                        if (velX == 0) {
                                                            release();
                                                        }
                                                    }
                                                    // Once velX is 0, any obstacle result other than 0
                                                    // or -1 ends the flight in state 6.
                                                    if (velX == 0 && collideBox(bodyBox, this) != 0 && collideBox(bodyBox, this) != -1) {
                                                        this.state = 6;
                                                        setSequence(baseSeq + 2, 1);
                                                        stopMovement();
                                                        break;
                                                    }
                                                    setPositionAndHeight(this.worldX + velX, this.worldY + velY, yOffset + accel);
                                                    setScale(stats[10]);
                                                    updateBounds(0);
                                                    break;
                                                }
                                                release();
                                                break;
                                            }
                                        case 6:
                                            setScalePercent(0);
                                            if (isEnded()) {
                                                release();
                                            }
                                            break;
                                        case 7:
                                            if (isEnded()) {
                                                release();
                                            }
                                            break;
                                        case 8:
                                            if (isEnded()) {
                                                // After the animation ends, the actor is re-centred
                                                // and returns to idle state 0 on the base sequence.
                                                centerOnBounds(true, true);
                                                setSequence(baseSeq, -1);
                                                this.state = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 5:
                                switch (this.state) {
                                    case 0:
                                        if (Game.switchOn) {
                                            moveBy(1);
                                            setSequence(stats[6] + 1, 1);
                                        }
                                        break;
                                    case 1:
                                        if (isEnded()) {
                                            moveBy(0);
                                            setSequence(stats[6], -1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 6:
                                switch (this.state) {
                                    case 0:
                                        if (containsPoint(player.worldX, player.worldY, attackBox)) {
                                            moveBy(1);
                                        }
                                        break;
                                    case 1:
                                        if (!containsPoint(player.worldX, player.worldY, attackBox) && stats[12] == 6) {
                                            moveBy(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 8:
                                updateBounds(1);
                                updateBounds(0);
                                updateBounds(100);
                                switch (this.state) {
                                    case 0:
                                        if (player.isIdle() && containsPoint(player.worldX, player.worldY, attackBox)) {
                                            // Holding item 16 adds effect 31 at this actor's
                                            // position on activation.
                                            if (Actor.isEventActive(16)) {
                                                showCompanion(31, this.worldX, this.worldY, -1, true);
                                            }
                                            setActive();
                                            moveBy(1);
                                            aura = new SpriteSoundManager();
                                            aura.setAnimation(Game.sprites[18]);
                                            aura.setSequence(1, -1);
                                            aura.setPosition(posX, posY);
                                        }
                                        break;
                                    case 1:
                                        if (!containsPoint(player.worldX, player.worldY, attackBox)) {
                                            setInactive();
                                            moveBy(0);
                                            aura = null;
                                        }
                                        break;
                                    case 2:
                                        if (effect != null) {
                                            effect.update(GLLib.frameTime);
                                            if (effect != null && effect.isFinished()) {
                                                effect = null;
                                            }
                                            break;
                                        }
                                        // Every enemy overlapping the body box and lacking flags
                                        // 34, 10 and 55 takes 150 on every frame of the overlap.
                                        for (int i = 0; i < activeTargetCount; i++) {
                                            if (activeTargetActors[i] != this && activeTargetActors[i].isEnemy()
                                                    && intersects(activeTargetActors[i].bodyBox, bodyBox) && !activeTargetActors[i].isInState(34)
                                                    && !activeTargetActors[i].isInState(10) && !activeTargetActors[i].isInState(55)) {
                                                activeTargetActors[i].applyDamage(150, 0);
                                                spawnEffect(7, activeTargetActors[i]);
                                            }
                                        }
                                        // Each frame passes velX - 128 to setMotion. The slide
                                        // ends once velX is at most 0. waypoint must be non-null
                                        // at that point.
                                        if (velX <= 0) {
                                            stopMovement();
                                            setWorldPosition(waypoint.posX, waypoint.posY);
                                            // A waypoint with a linkId returns the actor to idle
                                            // state 0. A linkId of -1 ends it with moveBy(3) and
                                            // sequence + 2.
                                            if (waypoint.width != -1) {
                                                moveBy(0);
                                                setSequence(stats[6], -1);
                                                clearFlags(64);
                                                break;
                                            }
                                            moveBy(3);
                                            setSequence(stats[6] + 2, 1);
                                            break;
                                        }
                                        setWorldPosition(this.worldX + velX, this.worldY);
                                        setVelocity(velX - 128, 0);
                                        break;
                                    case 3:
                                        if (isEnded()) {
                                            clearFlags(64);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 9:
                                switch (this.state) {
                                    case 0:
                                        // vehicleTargetCount is static, so a single value gates the prompt
                                        // for every actor of this subtype.
                                        if (containsPoint(player.worldX, player.worldY, attackBox) && vehicleTargetCount <= 0) {
                                            if (aura == null) {
                                                aura = new SpriteSoundManager();
                                                aura.setAnimation(Game.sprites[18]);
                                                aura.setSequence(1, -1);
                                            }
                                            break;
                                        }
                                        aura = null;
                                        break;
                                    case 1:
                                        if (!player.isInState(63)) {
                                            moveBy(2);
                                            setSequence(stats[6], 1);
                                        }
                                        break;
                                    case 2:
                                        // The partner is null-checked here. Subtypes 10, 11 and 12
                                        // below read partner without a check, so it must be set
                                        // for them.
                                        if (partner != null && partner.state == 0) {
                                            moveBy(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 10:
                                switch (this.state) {
                                    case 0:
                                        moveBy(1);
                                        setSequence(getSequence() - 2, 1);
                                        break;
                                    case 1:
                                        if (containsPoint(player.worldX, player.worldY, attackBox) && vehicleTargetCount <= 0) {
                                            if (aura == null) {
                                                aura = new SpriteSoundManager();
                                                aura.setAnimation(Game.sprites[18]);
                                                aura.setSequence(1, -1);
                                            }
                                        } else {
                                            aura = null;
                                        }
                                        if (partner.isInState(0)) {
                                            moveBy(0);
                                            setSequence(stats[6], 1);
                                        }
                                        break;
                                    case 2:
                                        if (isEnded()) {
                                            moveBy(0);
                                            setSequence(stats[6], 1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 11:
                                switch (this.state) {
                                    case 0:
                                        if (partner.isInState(2)) {
                                            addFlags(32);
                                            setSequenceWithReset(getSequence(), 1, true);
                                        }
                                        if (isEnded()) {
                                            // stats[13] is loaded as a countdown. State 1 tests it
                                            // before decrementing, so it advances on the
                                            // (stats[13] + 2)th frame. For example, with 3 the
                                            // checked values are 3, 2, 1, 0, -1, and the move
                                            // happens on the fifth frame.
                                            timers[0] = stats[13];
                                            moveBy(1);
                                            setSequence(getSequence() + 1, -1);
                                            addFlags(2097152);
                                        }
                                        break;
                                    case 1:
                                        if (timers[0] < 0) {
                                            moveBy(3);
                                            setSequence(getSequence() + 1, 1);
                                        }
                                        timers[0]--;
                                        break;
                                    case 3:
                                        if (isEnded()) {
                                            moveBy(0);
                                            setSequence(stats[6], -1);
                                            clearFlags(32);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 12:
                                switch (this.state) {
                                    case 0:
                                        if (partner.isInState(1) && partner.hasExtraFlag(2097152)) {
                                            partner.attacker = this;
                                            partner.clearFlags(2097152);
                                            moveBy(1);
                                            setSequenceWithReset(getSequence() + 1, 1, true);
                                        }
                                        break;
                                    case 1:
                                        if (isEnded()) {
                                            release();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 13:
                                setWorldPosition(this.worldX, Game.cameraY);
                                break;
                            case 14:
                                if (owner != null && !owner.hasExtraFlag(262144) && owner.hasExtraFlag(80)) {
                                    // Subtype 14 keeps the stats[2]/stats[3] offset relative to
                                    // its owner. It moves only while the owner lacks extra flag 262144
                                    // and has extra flag 80.
                                    setWorldPosition(owner.worldX + GLLib.toFixed(stats[2] - owner.stats[2]), owner.worldY + GLLib.toFixed(stats[3] - owner.stats[3]));
                                }
                                break;
                            case 15:
                                switch (this.state) {
                                    case 0:
                                        updateBounds(100);
                                        updateBounds(1);
                                        // The trap fires when the armed player's attack box
                                        // overlaps its own, when an enemy in state 17 that can
                                        // reach it overlaps, or when an active subtype-8 kind-10
                                        // actor overlaps. The break exits only the loop.
                                        if (!isArmed() || !intersects(player.attackBox, attackBox)) {
                                            for (int i = 0; i < activeTargetCount; i++) {
                                                if (activeTargetActors[i].isEnemy() && activeTargetActors[i].isInState(17)
                                                        && activeTargetActors[i].canTarget(this) && intersects(attackBox, activeTargetActors[i].hitBox)) {
                                                    moveBy(1);
                                                    setSequence(stats[6] + 2, 1);
                                                    break;
                                                }
                                                if (activeTargetActors[i].kind == 10 && activeTargetActors[i].stats[12] == 8 && activeTargetActors[i].isInState(2)
                                                        && activeTargetActors[i].canTarget(this) && intersects(attackBox, activeTargetActors[i].hitBox)) {
                                                    moveBy(1);
                                                    setSequence(stats[6] + 2, 1);
                                                    break;
                                                }
                                            }
                                        } else {
                                            moveBy(1);
                                            setSequence(stats[6] + 2, 1);
                                        }
                                        // The spawned effect is placed 8192 (32 << 8) above this
                                        // actor's position.
                                        if (isInState(1)) {
                                            Actor spawned = createEffect(1, 0, 0, 35, -1, 25, level, 100);
                                            spawned.setSequenceWithReset(3, 1, true);
                                            spawned.setWorldPosition(this.worldX, this.worldY - 8192);
                                        }
                                        break;
                                    case 1:
                                        updateBounds(1);
                                        // An attack box of zero width has no hit frame. On active
                                        // frames, enemies not in state 34 and the player take 100
                                        // on every overlapping frame.
                                        if (attackBox[0] != attackBox[2]) {
                                            for (int i = 0; i < activeTargetCount; i++) {
                                                Actor other = activeTargetActors[i];
                                                if (other.isEnemy() && !other.isInState(34) && intersects(attackBox, other.bodyBox)) {
                                                    other.applyDamage(100, 0);
                                                }
                                            }
                                            if (intersects(attackBox, player.bodyBox)) {
                                                player.takeDamage(100, this);
                                            }
                                        }
                                        if (isEnded()) {
                                            moveBy(3);
                                            setSequence(stats[6] + 3, 1);
                                        }
                                        break;
                                    case 3:
                                        if (isEnded()) {
                                            release();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 16:
                                // Subtypes 16 and 17 are pinned to the camera each frame through
                                // stats[2]/stats[3]. Subtype 16 is also measured against the
                                // height of layer 0, and subtype 17 against both the width and
                                // height of layer 0.
                                setWorldPosition(Game.cameraX + GLLib.toFixed(stats[2]), Game.cameraY + GLLib.toFixed(stats[3]) - GLLib.toFixed(SpriteSoundManager.getLayerHeight(0)));
                                break;
                            case 17:
                                setWorldPosition(Game.cameraX - GLLib.toFixed(SpriteSoundManager.getLayerWidth(0) - stats[2]), Game.cameraY - GLLib.toFixed(SpriteSoundManager.getLayerHeight(0) - stats[3]));
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        // On the first update, the sequence is set to 25 and timers[0] to -1,
                        // which means no tracked group.
                        if (timers == null) {
                            setSequence(25, -1);
                            timers = new int[3];
                            timers[0] = -1;
                        }
                        // attacker mirrors player.attacker on every frame, so the link follows
                        // whatever the player last targeted.
                        attacker = player.attacker;
                        switch (this.state) {
                            case 0:
                                if (isEligibleTarget(attacker)) {
                                    this.state = 1;
                                    timers[0] = attacker.group;
                                }
                                break;
                            case 1:
                                addFlags(128);
                                if (!isEligibleTarget(player.attacker)) {
                                    timers[0] = -1;
                                    clearFlags(128);
                                    this.state = 0;
                                    break;
                                }
                                if (!attacker.isBuilding()) {
                                    if (player.isRunning()) {
                                        setSequence(8, -1);
                                    } else if (player.isWalking()) {
                                        setSequence(7, -1);
                                    } else {
                                        setSequence(5, -1);
                                    }
                                } else {
                                    setSequence(25, -1);
                                }
                                // The attacker's stats[10] is copied, the layer is one level
                                // below the attacker's, and the actor sits on the attacker's
                                // position.
                                stats[10] = attacker.stats[10];
                                setLayer(attacker.level - 1);
                                setWorldPosition(attacker.worldX, attacker.worldY);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        updateNavigation();
                        break;
                    case 16:
                        updateScrolling();
                        break;
                    case 18:
                        updateTrigger();
                        break;
                    case 19:
                        updateGaugeGame();
                        break;
                    case 21:
                        updateVehicle();
                        break;
                    case 23:
                        updateFlyingEnemy();
                        break;
                    case 24:
                        updateFollowing();
                        break;
                    case 25:
                        think();
                        break;
                    case 26:
                        updatePatrol();
                        break;
                    case 27:
                        updateReturn();
                        break;
                    case 28:
                        updateGroupSequence();
                        break;
                    case 29:
                        if (stats[12] == 2) {
                            updateProjectile();
                            break;
                        }
                        if (stats[12] == 3) {
                            updateProjectile();
                            break;
                        }
                        if (stats[12] >= 7 && stats[12] <= 10) {
                            updateSpecialC();
                            break;
                        }
                        updateProjectile();
                        break;
                    case 30:
                        updateBoss();
                        break;
                    case 31:
                        updateSpawn();
                        break;
                    case 32:
                        updateChase();
                        break;
                    case 33:
                        if (hasExtraFlag(65536)) {
                            // The layer id comes from stats[13]. If the scaled hit box touches
                            // layer 0 or 1 of that id, the actor is re-initialised and a director
                            // in state 2 moves to state 5.
                            int layerId = Game.layerIds[stats[13]];
                            updateBounds(0);
                            int[] scaledBox = scaledRect(copyBox(hitBox), true);
                            if ((!Game.hitsLayer(0, layerId, scaledBox) && !Game.hitsLayer(1, layerId, scaledBox) ? 0 : 1) != 0) {
                                initState();
                                if (Game.director != null && Game.director.isState(2)) {
                                    Game.director.setState(5);
                                }
                            }
                        }
                        if (hasExtraFlag(16384)) {
                            // With extra flag 16384, the actor snaps to the bottom-left or bottom-right
                            // screen corner, depending on its side of scrollX. A position equal to
                            // scrollX is left as it is.
                            if (this.worldX < Game.scrollX) {
                                setWorldPosition(Game.cameraX, Game.cameraY + GLLib.toFixed(Game.screenHeight));
                            } else if (this.worldX > Game.scrollX) {
                                setWorldPosition(Game.cameraX + GLLib.toFixed(Game.screenWidth), Game.cameraY + GLLib.toFixed(Game.screenHeight));
                            }
                        }
                        if (stats[12] == 2) {
                            // bounce timers[1] between 51 and 127
                            timers[1] += timers[0];
                            // timers[0] is the signed step. For example, step 20 from 120
                            // overshoots to 140, which is clamped to 127 while the step becomes
                            // -20.
                            if (timers[0] > 0 && timers[1] >= 127) {
                                timers[1] = 127;
                                timers[0] = -timers[0];
                                break;
                            }
                            if (timers[0] < 0 && timers[1] <= 51) {
                                timers[1] = 51;
                                timers[0] = -timers[0];
                            }
                        }
                        break;
                    case 94:
                        updateScript();
                        break;
                    case 107:
                        runScriptCommand();
                        break;
                    case 108:
                        updateBonus();
                        break;
                    case 110:
                        updateSiege();
                        break;
                    case 111:
                        updateTrail(false);
                        break;
                    // Effects (createEffect) run by their type in stats[12]: hit sparks, auras, hotspots.
                    case 7001:
                        updateEffect();
                        break;
                    case 7002:
                        // The check on sequence 12 makes music 83 start only once and not restart
                        // every frame while the player's accel stays 0.
                        if (player.accel == 0 && getSequence() != 12) {
                            Game.playMusic(83);
                            setSequence(12, -1);
                            break;
                        }
                        // While loadPoints(1) holds, sequence 4 plays 13 once and then loops 14.
                        // Sequence 4 returns when the player moves again.
                        if (player.loadPoints(1)) {
                            if (getSequence() == 4) {
                                setSequence(13, 1);
                            }
                            if (isEnded()) {
                                setSequence(14, -1);
                            }
                            break;
                        }
                        if (player.accel != 0 && (getSequence() == 14 || getSequence() == 13)) {
                            setSequence(4, -1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void updatePosition() {
        // The player, and enemies while the player is active, move through setWorldPosition and ignore
        // yOffset and accel. Every other actor, and every actor once the player is inactive, moves
        // through setPositionAndHeight with height yOffset + accel.
        if (this != player && !isEnemy() || !player.active) {
            // When timeScale is above 0 and not 100, an extra partial step of velocity * timeScale
            // / 100 is applied before the full step. For example, timeScale 50 and velX 256 give
            // 128 then 256, so 384 in total. Integer division truncates toward zero, so velX -3 at
            // 50 adds -1.
            if (timeScale != 100 && timeScale > 0) {
                setPositionAndHeight(worldX + velX * timeScale / 100, worldY + velY * timeScale / 100, yOffset + accel);
            }
            setPositionAndHeight(worldX + velX, worldY + velY, yOffset + accel);
        } else {
            setWorldPosition(worldX + velX, worldY + velY);
        }
    }

    /**
     * The motion comes from the animation's own frame positions. animTimer holds the last frame
     * already applied, so each frame change is used once.
     */
    public final void updateHeading() {
        if (active) {
            // Motion is cleared first, so frames with no new animation frame add no offset.
            stopMovement();
            int seq = getSequence();
            int frame = getFrame();
            if (frame != animTimer) {
                Sprite anim = getAnimation();
                int dx = anim.getAFrameOffsetX(seq, frame) - anim.getAFrameOffsetX(seq, animTimer);
                int dy = anim.getAFrameOffsetY(seq, frame) - anim.getAFrameOffsetY(seq, animTimer);
                setVelocity(dx, Game.isFlippedView() ? -dy : dy);
                animTimer = frame;
                // In the flipped view X is scaled by screenWidth / 800, with the multiply done
                // first to limit truncation. At 800 wide it is unchanged.
                setVelocity(Game.isFlippedView() ? (velX << 8) * Game.screenWidth / 800 : velX << 8, velY << 8);
                if (isFacingRight()) {
                    velX = -velX;
                }
                setVelocity(scaleByPercent(velX), scaleByPercent(velY));
            }
        }
    }

    public final void stopMovement() {
        setVelocity(0, 0);
        // accel is kept in the flipped view.
        if (!Game.isFlippedView()) {
            accel = 0;
        }
    }

    public final boolean isSiegeUnit() {
        return kind == 110;
    }

    /**
     * An actor drawn by kind. The static arrays are scratch and dirty-rect lists shared by all actors.
     */

    /**
     * Draws this actor according to kind, only in game state 10. Kinds 8000 to 8005 draw map
     * layers 0 to 5.
     */
    public void render() {
        // The animation and both auras advance only while every condition here holds; otherwise
        // they keep their current frame.
        if (Game.currentState == 10 && !isVisibleToPlayer() && (allKindsActive || kind == 1) && !hidden && getAnimation() != null
                && (Game.activeScreen == null || Game.activeScreen.hasState(3) || hasExtraFlag(512))) {
            advance(GLLib.frameTime);
            if (aura != null) {
                aura.advance(GLLib.frameTime);
            }
            if (linkedSprite != null) {
                linkedSprite.advance(GLLib.frameTime);
            }
        }
        // Since the first test already requires state 10, this reduces to: state 10 and either
        // detectable or shaking.
        if (Game.currentState == 10 && (Game.currentState != 10 || isDetectable() || Game.isShaking())) {
            if (Game.isShaking()) {
                // Only these kinds, and kind 7001 with stats[12] of -1 or 8, are moved by the
                // shake offset. All others use the normal screen position.
                if (kind == 20 || kind == 18 || kind == 22 || kind == 23 || kind == 21
                        || kind == 24 || kind == 25 || kind == 26
                        || (kind == 7001 && (stats[12] == -1 || stats[12] == 8))
                        || kind == 7002) {
                    updateScreenPosition();
                    int shakeTime = Game.shakeTimer;
                    int shakeTime2 = Game.shakeTimer;
                    // Shake offsets carry 8 fractional bits: shakeOffsetX 768 moves the actor 3
                    // pixels.
                    posX -= Game.shakeOffsetX >> 8;
                    posY -= Game.shakeOffsetY >> 8;
                } else {
                    updateScreenPos();
                }
            } else {
                updateScreenPos();
            }
            // Zoom applies only to kinds below 8000, except kind 10 with stats[12] 16 or 17. Layer
            // kinds set their own scale, and the resetZoom at the end undoes this.
            if (Game.zoomEnabled && (kind < 8000)
                    && (kind != 10 || (stats[12] != 16 && stats[12] != 17))) {
                Game.applyZoom(Game.getZoom(), true);
            }

            switch (kind) {
                case 0:
                    paintShadow();
                    drawSelf();
                    break;
                case 1:
                    if (stats[10] == 4) {
                        // On an 800x480 screen this pins the actor at (650, 180).
                        posX = Game.screenWidth * 13 / 16;
                        posY = Game.screenHeight * 3 / 8;
                    }
                    if (getAnimation() != null) {
                        paint();
                    }
                    break;
                case 6:
                case 7:
                    {
                        Sprite sprite = getAnimation();
                        if (sprite != null) {
                            sprite.setRemapIndex(anim);
                            setPalette(stats[7]);
                            if ((flags & 4) != 0) {
                                // The player's stats[10] must be nonzero or this division throws.
                                // Because subtraction binds tighter than the shift, blend is
                                // (percent - 100) * 2: percent 150 gives blend 100.
                                int percent = stats[10] * 100 / Actor.player.stats[10];
                                short palette = stats[7];
                                int lastBlend = sprite.getLastBlend();
                                int blend = percent - 100 << 1;
                                // At or below 100 percent the blend comes from timers[8] instead,
                                // which climbs by 5 each render. From 0 it reaches 255 after 51
                                // renders, then flag 4 is cleared and stats[7] is set to 13.
                                if (percent <= 100) {
                                    blend = timers[8];
                                }
                                // A last blend of -1 means no blended palette exists yet, so it is
                                // built once; afterwards it is only re-blended when the value
                                // changes.
                                if (lastBlend == -1) {
                                    sprite.createPalette(palette, 13, blend, false, false);
                                } else if (blend != lastBlend) {
                                    sprite.applyPaletteBlend(blend);
                                }
                                setPalette(sprite.getFirstPaletteCount() - 1);
                                if (percent <= 100) {
                                    timers[8] += 5;
                                    if (timers[8] >= 255) {
                                        flags &= ~4;
                                        stats[7] = 13;
                                    }
                                }
                            }
                            setScalePercent(stats[10]);
                            paintShadow();
                            if (attached != null) {
                                updateTrail(false);
                            }
                            if (active) {
                                // The scale path is taken only for stats[10] from 0 to 99 or above
                                // 100. At exactly 100 or below 0 the frame is painted plainly.
                                if (stats[10] != 100 && stats[10] >= 0) {
                                    if (getPalette() != -1) {
                                        // The sprite's palette index is saved and restored around
                                        // the draw so the sprite is left on its previous palette
                                        // for later draws.
                                        int d = sprite.getCurrentPalette();
                                        sprite.setPaletteIndex(getPalette());
                                        sprite.drawWithState(GLLib.graphics, getFrameId(), posX, posY, getFrameTransform(), stats[10]);
                                        sprite.setPaletteIndex(d);
                                    } else {
                                        sprite.drawWithState(GLLib.graphics, getFrameId(), posX, posY, getFrameTransform(), stats[10]);
                                    }
                                } else if (getPalette() != -1) {
                                    int d = sprite.getCurrentPalette();
                                    sprite.setPaletteIndex(getPalette());
                                    sprite.paintFrame(GLLib.graphics, getFrameId(), posX, posY, getFrameTransform());
                                    sprite.setPaletteIndex(d);
                                } else {
                                    sprite.paintFrame(GLLib.graphics, getFrameId(), posX, posY, getFrameTransform());
                                }
                            } else if (isInState(13) && (isVehicleStopped()
                                    || isVehicleCarrying() || isLightUnit())) {
                                setScalePercent(stats[10]);
                                // fade out over the last quarter of the frame duration
                                int range = 1;
                                // Before the last quarter, range 1 and progress 0 give full opacity
                                // 255. With duration 20 the fade starts at 15 and range is 5;
                                // elapsed 17 gives progress 2 and opacity 255 - 102 = 153. The result
                                // is clamped at 0.
                                int progress = 0;
                                if (elapsed >= getFrameDuration() * 3 / 4) {
                                    range = getFrameDuration() - getFrameDuration() * 3 / 4;
                                    progress = elapsed - getFrameDuration() * 3 / 4;
                                }
                                setOpacity(255 - progress * 255 / range > 0 ? 255 - progress * 255 / range : 0);
                                drawActor(this, -1, -1);
                                setOpacity(-1);
                            } else if (hasExtraFlag(4096)) {
                                // The clip becomes a copy of the bounds of the first kind-109
                                // unit. A kind-109 unit draws nothing itself (see its case), so
                                // here it only marks a clip region. With no such unit the rect
                                // stays empty and no clip is set; the full-screen clip is restored
                                // after the paint.
                                clearRect(clipRect);
                                for (int i = 0; i < unitCount; i++) {
                                    if (units[i].kind == 109) {
                                        clipRect = copyBox(units[i].bounds);
                                        break;
                                    }
                                }
                                if (!isEmptyRect(clipRect)) {
                                    clipRect = scaledRect(clipRect, true);
                                    GLLib.setClip(clipRect[0], clipRect[1], clipRect[2]
                                            - clipRect[0], clipRect[3] - clipRect[1]);
                                }
                                paint();
                                GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                            } else {
                                // && binds tighter than ||, so "isInState(57) && phase == 2" is one
                                // term.
                                boolean rgb = isVehicleMoving() && (isInState(58) || isInState(57) && phase == 2)
                                        || isHeavyUnit() && getFrame() % 2 == 1 && (isInState(61) && phase == 0 || isInState(60) && phase == 0);
                                if (rgb) {
                                    // Every aY(19) in this method is matched by aZ(19) after the
                                    // paint, so the tint does not carry over to later draws.
                                    GLLib.pushEffect(19);
                                    GLLib.setEffectParam(19, 0, 0x80ffffff);
                                    GLLib.setEffectParam(19, 1, 1);
                                }
                                paint();
                                if (rgb) {
                                    GLLib.popEffect(19);
                                }
                            }
                            if (((timers[35] > 0) && isInState(34)
                                    || hasAnyBit(flags, 2048)) && aura != null) {
                                int x;
                                int y;
                                if (hasAnyBit(flags, 2048)) {
                                    // With flag 2048 the aura sits above the top centre of bounds;
                                    // otherwise it sits at the centre of hitBox.
                                    x = (bounds[0] + bounds[2]) >> 1;
                                    y = bounds[1] - 2560;
                                } else {
                                    x = (hitBox[0] + hitBox[2]) >> 1;
                                    y = (hitBox[1] + hitBox[3]) >> 1;
                                }
                                aura.setPosition(
                                        toScreenX(x, true),
                                        screenOffset(y, true));
                                aura.paint();
                            }
                        }
                        break;
                    }
                case 8:
                    if (state > 0) {
                        setScalePercent(stats[10]);
                        boolean rgb;
                        if (stats[12] == 9 && state == 7) {
                            rgb = true;
                        } else {
                            rgb = false;
                        }
                        if (rgb) {
                            // pulse the tint alpha up to 192 and back down
                            if ((cooldown & 0x100) == 0) {
                                cooldown += 8;
                                if (cooldown >= 192) {
                                    cooldown |= 0x100;
                                }
                            } else {
                                cooldown = (cooldown & 0xff) - 8;
                                if (cooldown <= 0) {
                                    cooldown &= 0xff;
                                } else {
                                    cooldown |= 0x100;
                                }
                            }
                            // The alpha byte goes into the top of a white colour: cooldown 192
                            // gives 0xC0FFFFFF.
                            GLLib.pushEffect(19);
                            GLLib.setEffectParam(19, 0, 0xffffff | ((cooldown & 0xff) << 24));
                            GLLib.setEffectParam(19, 1, 1);
                        }
                        paint();
                        if (rgb) {
                            GLLib.popEffect(19);
                        }
                    }
                    if (aura != null) {
                        aura.setPosition(toScreenX(timers[9], true), screenOffset(
                                timers[10], true));
                        aura.paint();
                    }
                    break;
                case 9:
                    if (getAnimation() != null) {
                        getAnimation().setRemapIndex(anim);
                        setScalePercent(stats[10]);
                        if (aura != null) {
                            // The aura is drawn above worldY by scaleByPercent(30720).
                            aura.setPosition(toScreenX(worldX, true), screenOffset(
                                    worldY - scaleByPercent(30720), true));
                            aura.paint();
                        }
                        if (stats[12] == 2) {
                            GLLib.pushEffect(12);
                            GLLib.setEffectParam(12, 1, 128);
                            getAnimation().drawWithState(GLLib.graphics, 0,
                                    toScreenX(worldX, true),
                                    screenOffset(worldY, true), 0,
                                    stats[10]);
                            GLLib.popEffect(12, true);
                        } else if (state == 0 && hasExtraFlag(8)) {
                            if (stats[12] == 1) {
                                getAnimation().paintFrame(GLLib.graphics, 0,
                                        toScreenX(worldX, true),
                                        screenOffset(worldY, true), 0);
                            } else if (stats[12] == 0) {
                                getAnimation().paintFrame(GLLib.graphics, 1,
                                        toScreenX(worldX, true),
                                        screenOffset(worldY, true), 0);
                            }
                        }

                        // In state 6 the actor is painted only on odd timers[9], with opacity
                        // timers[10] * timers[9], which makes it blink.
                        if (state == 6) {
                            if (timers[9] % 2 != 0) {
                                setOpacity(timers[10] * timers[9]);
                                drawActor(this, -1, -1);
                                setOpacity(-1);
                            }
                        } else {
                            paint();
                        }
                    }
                    break;
                case 11:
                    {
                        if (attacker == null || (Game.lockMode && !attacker.hasExtraFlag(256)) || hidden) {
                            break;
                        }
                        short clr = attacker.stats[10];
                        int maxHealth = getSubtype(attacker);
                        // -1 skips the bar. 0 means the attacker's current health is used as the
                        // maximum.
                        if (maxHealth != -1) {
                            if (maxHealth == 0) {
                                maxHealth = attacker.health;
                            }
                            attacker.updateBounds(0);
                            setWorldPosition((attacker.hitBox[0] + attacker.hitBox[2]) >> 1,
                                    attacker.worldY);
                            if (attacker.isVehicle() || attacker.isBonusType() || attacker.isBuilding()
                                    || attacker.isSiegeUnit()) {
                                if (attacker.isBuilding()) {
                                    paint();
                                } else {
                                    // Worked example with maxHealth 100 and 5 frames, so step is
                                    // 20: health 100 gives frame 4, health 40 gives 1, health 90
                                    // gives 3. maxHealth must be at least the frame count, or step
                                    // is 0 and the division throws.
                                    int frames = getAnimation().getAnimLength(6);
                                    int step = maxHealth / frames;
                                    int frame = attacker.health / step;
                                    if ((attacker.health % step == 0 && frame > 0) || (attacker.health == maxHealth)) {
                                        frame--;
                                    }
                                    int health = attacker.health;
                                    frames--;
                                    if (health > frames * step && attacker.health < maxHealth) {
                                        frame--;
                                    }
                                    getAnimation().paintAFrameScaled(GLLib.graphics, getSequence(), 0, posX,
                                            posY, 0, clr);
                                    getAnimation().paintAFrameScaled(GLLib.graphics, 6,
                                            frame, posX, posY, 0, clr);
                                }
                            }
                        }
                        break;
                    }
                case 12:
                    {
                        // The current clip is saved as x, y, width and height here and restored
                        // after the cells are drawn.
                        int clipX = GLLib.getClipX();
                        int clipY = GLLib.getClipY();
                        int clipRight = clipX + GLLib.getClipWidth();
                        int clipBottom = clipY + GLLib.getClipHeight();
                        for (int i = 0; i < 4; i++) {
                            // rectScratch and boundsBuffer are shared static scratch and are
                            // overwritten on every kind-12 render.
                            rectScratch[i] = bounds[i];
                        }
                        clip(rectScratch, Game.viewRect);
                        if (kind == 12 && stats[10] == 1) {
                            // This widens the player's bounds by one cell (8192) on each side,
                            // limiting drawing to the player's surroundings.
                            boundsBuffer[0] = Actor.player.bounds[0] - 8192;
                            boundsBuffer[2] = Actor.player.bounds[2] + 8192;
                            boundsBuffer[1] = Actor.player.bounds[1] - 8192;
                            boundsBuffer[3] = Actor.player.bounds[3] + 8192;
                            clip(rectScratch, boundsBuffer);
                        }
                        int left = toScreenX(rectScratch[0], true);
                        int top = screenOffset(rectScratch[1], true);
                        int right = toScreenX(rectScratch[2], true);
                        int bottom = screenOffset(rectScratch[3], true);
                        // y and z combine each edge of the actor's screen box with the saved clip,
                        // so the cell draw stays within both.
                        int x7 = GLLib.max(left, clipX);
                        int y6 = GLLib.max(top, clipY);
                        GLLib.setClip(x7, y6, GLLib.min(right, clipRight)
                                - x7, GLLib.min(bottom, clipBottom) - y6);
                        // One cell spans 8192 in bounds units and 32 in the units passed with
                        // false below: bounds 16384 is cell 2 at 64. The +1 on the maxima covers a
                        // partly visible cell at the right and bottom edges.
                        int minX = GLLib.max(0, rectScratch[0] / 8192);
                        int minY = GLLib.max(0, rectScratch[1] / 8192);
                        int maxX = rectScratch[2] / 8192 + 1;
                        int maxY = rectScratch[3] / 8192 + 1;
                        // Only layers 5 to 3 are drawn here, only those with a positive cell
                        // width, and for kind 12 only those whose bit i is set in stats[5].
                        for (int i = 5; i >= 0; i--) {
                            if (i != 0 && i != 1 && i != 2 && SpriteSoundManager.getLayerWidth(i) > 0
                                    && (kind != 12 || hasAnyBit(stats[5], 1 << i))) {
                                for (int y = minY; y <= maxY; y++) {
                                    for (int i1 = minX; i1 <= maxX; i1++) {
                                        int cellX = toScreenX(i1 << 5, false);
                                        int cellY = screenOffset(y << 5, false);
                                        SpriteSoundManager.paintCell(GLLib.graphics, i, i1, y, cellX,
                                                cellY);
                                    }
                                }
                            }
                        }
                        GLLib.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
                        break;
                    }
                case 15:
                    if (getAnimation() != null) {
                        setScalePercent(stats[10]);
                        if (stats[18] == 1 && hasExtraFlag(80)) {
                            getAnimation().paintAFrame(GLLib.graphics, stats[6] + 4, 0,
                                    posX, screenOffset(timers[0], true), getFrameTransform());
                        }
                        boolean rgb;
                        if (stats[18] == 1 && isInState(1)) {
                            rgb = true;
                        } else {
                            rgb = false;
                        }
                        if (rgb) {
                            // pulse the tint alpha up to 192 and back down
                            if ((cooldown & 0x100) == 0) {
                                cooldown += 8;
                                if (cooldown >= 192) {
                                    cooldown |= 0x100;
                                }
                            } else {
                                cooldown = ((cooldown & 0xff) - 8);
                                if (cooldown <= 0) {
                                    cooldown &= 0xff;
                                } else {
                                    cooldown |= 0x100;
                                }
                            }
                            GLLib.pushEffect(19);
                            GLLib.setEffectParam(19, 0, 0xffffff | ((cooldown & 0xff) << 24));
                            GLLib.setEffectParam(19, 1, 1);
                        }

                        paint();
                        if (rgb) {
                            GLLib.popEffect(19);
                        }
                    }
                    break;
                case 16:
                    if (getAnimation() != null) {
                        getAnimation().setRemapIndex(anim);
                        setScalePercent(stats[10]);
                        // Besides the frame at its own place, a second copy is drawn just past
                        // whichever edge of bounds lies inside viewRect. States 0, 2, 3, 4, 1 and 5
                        // decide which edge is tried.
                        if (hasExtraFlag(1024)) {
                            getAnimation().paintFrame(GLLib.graphics, getFrameId(),
                                    posX, posY, getFrameTransform());
                            if (!isInState(0) && !isInState(3) && !isInState(2)) {
                                if (isInState(4)) {
                                    if (bounds[2] < Game.viewRect[2]) {
                                        getAnimation().paintFrame(GLLib.graphics,
                                                getAnimation().getFrameIdAt(getSequence() + 1, 0),
                                                toScreenX(bounds[2], true), posY,
                                                getFrameTransform());
                                    } else if (bounds[0] > Game.viewRect[0]) {
                                        getAnimation().paintFrame(GLLib.graphics, getFrameId(),
                                                toScreenX(bounds[0]
                                                        - (bounds[2] - worldX), true),
                                                posY, getFrameTransform());
                                    }
                                } else if (isInState(1)) {
                                    if (bounds[2] < Game.viewRect[2]) {
                                        getAnimation().paintFrame(GLLib.graphics, getFrameId(),
                                                toScreenX(bounds[2], true), posY,
                                                getFrameTransform());
                                    }
                                } else if (isInState(5) && bounds[0] > Game.viewRect[0]) {
                                    getAnimation().paintFrame(GLLib.graphics, getFrameId(),
                                            toScreenX(bounds[0]
                                                    - (bounds[2] - worldX), true),
                                            posY, getFrameTransform());
                                }
                            } else if (bounds[2] < Game.viewRect[2]) {
                                getAnimation().paintFrame(GLLib.graphics, getFrameId(),
                                        toScreenX(
                                                bounds[2] + (worldX - bounds[0]),
                                                true), posY,
                                        getFrameTransform());
                            } else if (bounds[0] > Game.viewRect[0]) {
                                getAnimation().paintFrame(GLLib.graphics, getFrameId(),
                                        toScreenX(bounds[0]
                                                - (bounds[2] - worldX), true),
                                        posY, getFrameTransform());
                            }
                        } else {
                            paint();
                        }
                        // The remap index is reset so the shared sprite is not left remapped for
                        // later draws.
                        getAnimation().setRemapIndex(-1);
                    }
                    break;
                case 18:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 26:
                case 7002:
                    if (kind == 18 && state != 5) {
                        Actor partner = this.partner;
                        if (partner != null) {
                            if (loadPoints(0)) {
                                if (aura != null) {
                                    aura.getAnimation().collectPoints(
                                            aura.getFrameId(), 0, spawnOffset);
                                    scalePoints(spawnOffset.length >> 1);
                                }
                                // Read all four points now: the partner's getEffectBoxPoints call
                                // below refills the shared static spawnOffset, so reading them
                                // after it would give the partner's offsets instead of this
                                // actor's.
                                int x1 = posX + GLLib.fromFixed(spawnOffset[0]);
                                int y1 = posY + GLLib.fromFixed(spawnOffset[1]);
                                int x2 = posX + GLLib.fromFixed(spawnOffset[2]);
                                int y2 = posY + GLLib.fromFixed(spawnOffset[3]);
                                if (partner.loadPoints(0)) {
                                    int x3 = partner.posX + GLLib.fromFixed(spawnOffset[0]);
                                    int y3 = partner.posY + GLLib.fromFixed(spawnOffset[1]);
                                    int x4 = partner.posX + GLLib.fromFixed(spawnOffset[2]);
                                    int y4 = partner.posY + GLLib.fromFixed(spawnOffset[3]);
                                    // The beam grows 25 per render from each of this actor's
                                    // points toward the partner's. Once it reaches the distance
                                    // between the first pair of points, both lines are drawn in
                                    // full.
                                    timers[0] += 25;
                                    int max = approxDistance(x3 - x1, y3 - y1);
                                    if (timers[0] < max) {
                                        int a1 = GLLib.atan2(x3 - x1,
                                                y3 - y1);
                                        int a2 = GLLib.atan2(x4 - x2,
                                                y4 - y2);
                                        int x5 = GLLib.fromFixed(GLLib.cos(a1) * timers[0])
                                                + x1;
                                        int y5 = GLLib.fromFixed(GLLib.sin(a1) * timers[0])
                                                + y1;
                                        int x6 = GLLib.fromFixed(GLLib.cos(a2) * timers[0])
                                                + x2;
                                        int y6 = y2 + GLLib.fromFixed(GLLib.sin(a2) * timers[0]);
                                        GLLib.drawLine(x1, y1, x5, y5);
                                        GLLib.drawLine(x2, y2, x6, y6);
                                        Game.sprites[19].paintAFrame(GLLib.graphics, 7, 0, x5, y5, 0);
                                        Game.sprites[19].paintAFrame(GLLib.graphics, 7, 0, x6, y6, 0);
                                    } else {
                                        GLLib.drawLine(x1, y1, x3, y3);
                                        GLLib.drawLine(x2, y2, x4, y4);
                                    }
                                } else {
                                    // The growth restarts from 0 whenever either end has no effect
                                    // points.
                                    timers[0] = 0;
                                }
                            } else {
                                timers[0] = 0;
                            }
                        }
                    }
                    // Returning here also skips the linkedSprite draw, the resetZoom at the end and the
                    // debug text, so a zoom applied above stays in effect for this path.
                    if ((yOffset < Game.drawDepth && hasExtraFlag(128)) || (!Game.altPalette
                            && kind == 24
                            && stats[12] == 3 && !hasExtraFlag(128))) {
                        return;
                    }
                    // With altPalette and stats[4] from 28 to 30, transform 1 is used. Kind 24
                    // with stats[12] 3 keeps whatever transform it has in both branches.
                    if (Game.altPalette
                            && (stats[4] == 30
                            || stats[4] == 29 || stats[4] == 28)) {
                        if (kind == 24) {
                            if (stats[12] != 3) {
                                setPalette(1);
                            }
                        } else {
                            setPalette(1);
                        }
                    } else if (!(kind == 24 && stats[12] == 3)) {
                        setPalette(0);
                    }
                    drawSelf();
                    if (this == Actor.player.partner && (Actor.player.yOffset
                                    - Actor.player.accel) <= Game.drawDepth && loadPoints(0)) {
                        // spawnOffset is shared static scratch, so these points are only valid
                        // right after the getEffectBoxPoints call in the condition above.
                        int x1 = posX + GLLib.fromFixed(spawnOffset[0]);
                        int y1 = posY + GLLib.fromFixed(spawnOffset[1]);
                        int x2 = posX + GLLib.fromFixed(spawnOffset[2]);
                        int y2 = posY + GLLib.fromFixed(spawnOffset[3]);
                        // For the player's partner, both lines start at the fixed screen point
                        // (210, 480).
                        GLLib.drawLine(210, 480, x1, y1);
                        GLLib.drawLine(210, 480, x2, y2);
                    }
                    break;
                case 25:
                    paintShadow();
                    if (aura != null) {
                        aura.setPosition(
                                toScreenX(worldX, true),
                                screenOffset(worldY, true));
                        aura.paint();
                    }

                    drawSelf();
                    if (overlay != null && !(isOverlayActive()
                            && getAnimation().collectPoints(getFrameId(), 0, spawnOffset) == null)) {
                        overlay.setPosition(
                                toScreenX(worldX, true),
                                screenOffset(worldY, true));
                        overlay.paint();
                    }
                    break;
                case 28:
                    paintShadow();
                    drawSelf();
                    break;
                case 33:
                    if (getAnimation() != null) {
                        short type = stats[12];
                        if (type != 0) {
                            if (type == 1 || type == 2) {
                                GLLib.fillGradientRect(0.0F, 0.0F, Game.screenWidth,
                                        Game.screenHeight, 855638016, 855638016, 4);
                            }
                            if (type == 2) {
                                updateBounds(2);
                                int[] scaled = scaledRect(copyBox(bounds),
                                        true);
                                // The box alpha is the low byte of timers[1]: 0x180 gives 0x80.
                                int bRGB = 0x49f8fb | ((timers[1] & 0xff) << 24);
                                GLLib.fillGradientRect(scaled[0], scaled[1],
                                        scaled[2] - scaled[0], scaled[3]
                                        - scaled[1], bRGB, bRGB, 4);
                            }
                        }
                        paint();
                    }
                    break;
                case 109:
                    break;
                case 110:
                    if (getAnimation() != null) {
                        paintShadow();
                        setScalePercent(stats[10]);
                        int dRGB = 1727996705;
                        if (stats[13] == 1) {
                            dRGB = 1725366049;
                        } else if (stats[13] == 2) {
                            dRGB = 1711472533;
                        }
                        GLLib.pushEffect(19);
                        GLLib.setEffectParam(19, 0, dRGB);
                        GLLib.setEffectParam(19, 1, 1);
                        if (!canStandOn() && !active) {
                            paint();
                        } else if (stats[10] != 100
                                && stats[10] >= 0) {
                            getAnimation().drawWithState(GLLib.graphics,
                                    getFrameId(), posX,
                                    posY, getFrameTransform(),
                                    stats[10]);
                        } else {
                            getAnimation().paintFrame(GLLib.graphics,
                                    getFrameId(), posX,
                                    posY, getFrameTransform());
                        }
                        GLLib.popEffect(19);
                        getAnimation().setRemapIndex(-1);
                    }
                    break;
                case 7000:
                    // The colour is stats[9] in the high 16 bits and stats[8] in the low 16. The
                    // mask stops a negative stats[8] from sign-extending over the high half:
                    // stats[9] 0x1234 with stats[8] 0x89AB gives 0x123489AB.
                    GLLib.fillGradientRect(stats[2], stats[3], stats[5],
                            stats[6], (stats[9] << 16) | (stats[8] & 0xffff),
                            (stats[9] << 16) | (stats[8] & 0xffff), 4);
                    break;
                case 7001:
                    // Group 6006 draws nothing; it only updates the player's attack boxes.
                    if (group == 6006) {
                        Actor p = Actor.player;
                        if (isAttacking()) {
                            boolean clearBox;

                            // These player states always clear. Other states clear only when the
                            // current frame has type-8 rects.
                            switch (p.state) {
                                case 17:
                                case 20:
                                case 23:
                                case 33:
                                case 38:
                                    clearBox = true;
                                    break;
                                default:
                                    clearBox = p.getAnimation().collectPoints(
                                                    p.getFrameId(), 8, Actor.spawnOffset) != null;
                                    break;
                            }

                            if (p.loadPoints(0)) {
                                if (p.getAnimation().countPoints(
                                                p.getFrameId(), 0)
                                        <= 1) {
                                    p.timers[12] = 0;
                                }
                                int m = Actor.distance(p.timers[0],
                                        p.timers[1], p.timers[2], p.timers[3]);
                                p.setAttackBox(p.timers[2], p.timers[3],
                                        p.timers[12],
                                        p.timers[14], true,
                                        clearBox, true, p.timers[5] < m);
                            }
                        }
                        // This second box is set even when the player is not attacking, as long as
                        // timers[11] is positive and the frame has type-0 rects.
                        if (p.timers[11] > 0 && p.getAnimation().collectPoints(
                                    p.getFrameId(), 0, Actor.spawnOffset) != null) {
                            p.scalePoints(2);
                            p.setAttackBox(p.timers[11],
                                    p.timers[12], p.timers[13],
                                    p.timers[14], false, true, false, false);
                        }
                        break;
                    }

                    switch (stats[12]) {
                        case 0:
                            setScalePercent(stats[10]);
                            setOpacity(stats[15]);
                            drawActor(this, -1, -1);
                            setOpacity(-1);
                            break;
                        case 1:
                        case 3:
                        case 6:
                        case 7:
                            if (this.getAnimation() != null) {
                                setScalePercent(stats[10]);
                                paint();
                            }
                            break;
                        case 2:
                            if (this.getAnimation() != null) {
                                GLLib.popEffect(18, true);
                                if (state == 2 && stats[14] == 0) {
                                    getAnimation().paintAFrame(GLLib.graphics,
                                            3, 0, posX, posY,
                                            0);
                                }
                                paint();
                                if (aura != null) {
                                    aura.setScalePercent(stats[10]);
                                    aura.setPosition(
                                            toScreenX(worldX, true),
                                            screenOffset(worldY, true));
                                    aura.paint();
                                }
                                GLLib.popEffect(18, true);
                            }
                            break;
                        case 4:
                            if (this.getAnimation() != null) {
                                setScalePercent(stats[10]);
                                paint();
                            }
                            break;
                        case 5:
                            if (this.getAnimation() != null) {
                                setScalePercent(stats[10]);
                                paint();
                            }
                            break;
                        default:
                            break;
                    }
                    // stats[12] of -1 or 8 is painted here; the other values were handled by the
                    // switch above.
                    if ((stats[12] != -1 && stats[12] != 8) || this.getAnimation() == null) {
                        break;
                    }
                    setScalePercent(stats[10]);
                    paint();
                    break;
                case 8000:
                    if (!Game.hideLayer0) {
                        // Layer 0 is always drawn at scale 100, unaffected by zoom.
                        SpriteSoundManager.setScale(100);
                        clipRect[0] = 0;
                        clipRect[1] = 0;
                        clipRect[2] = Game.screenWidth;
                        clipRect[3] = Game.screenHeight;
                        // On a full redraw the dirty list is reset to one entry holding clipRect
                        // itself (a reference, not a copy). On a partial redraw each listed rect
                        // is intersected with clipRect and drawn separately.
                        if (!Game.isPartialRedraw()) {
                            layer0RectCount = 1;
                            layer0Rects[0] = clipRect;
                        }
                        for (int i = 0; i < layer0RectCount; i++) {
                            intersectRect(layer0Rects[i], clipRect, clippedRect);
                            if (!isEmptyRect(clippedRect)) {
                                Game.setClip(clippedRect[0],
                                        clippedRect[1], clippedRect[2]
                                        - clippedRect[0], clippedRect[3]
                                        - clippedRect[1]);
                                SpriteSoundManager.paintCellLayer(GLLib.graphics, 0);
                            }
                        }
                        GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }
                    break;
                case 8001:
                    if (!Game.hideLayer1) {
                        SpriteSoundManager.setScale(Game.getZoom());
                        clipRect[0] = 0;
                        clipRect[1] = 0;
                        clipRect[2] = Game.screenWidth;
                        clipRect[3] = Game.screenHeight;
                        if (Game.clipLayer1Right) {
                            // With cell width 64 and offset 100 this gives 64 - 36 = 28, the part
                            // of the first cell still on screen.
                            clipRect[2] = SpriteSoundManager.getLayerWidth(1)
                                    - (SpriteSoundManager.getCellOffsetX(1) % SpriteSoundManager.getLayerWidth(1));
                        }
                        if (Game.clipLayer1Left) {
                            clipRect[0] = SpriteSoundManager.getLayerWidth(1)
                                    - (SpriteSoundManager.getCellOffsetX(1) % SpriteSoundManager.getLayerWidth(1));

                        }
                        if (!Game.isPartialRedraw()) {
                            layer1RectCount = 1;
                            layer1Rects[0] = clipRect;
                        }
                        for (int i = 0; i < layer1RectCount; i++) {
                            intersectRect(layer1Rects[i], clipRect, clippedRect);
                            if (!isEmptyRect(clippedRect)) {
                                Game.setClip(clippedRect[0],
                                        clippedRect[1], clippedRect[2]
                                        - clippedRect[0], clippedRect[3]
                                        - clippedRect[1]);
                                SpriteSoundManager.paintCellLayer(GLLib.graphics, 1);
                            }
                        }
                        GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }
                    break;
                case 8002:
                    if (!Game.hideLayer2) {
                        SpriteSoundManager.setScale(Game.getZoom());
                        clipRect[0] = 0;
                        clipRect[1] = 0;
                        clipRect[2] = Game.screenWidth;
                        clipRect[3] = Game.screenHeight;
                        if (Game.clipLayer2Left) {
                            clipRect[0] = SpriteSoundManager.getLayerWidth(2)
                                    - (SpriteSoundManager.getCellOffsetX(2) % SpriteSoundManager.getLayerWidth(2));
                        }
                        if (!Game.isPartialRedraw()) {
                            layer2RectCount = 1;
                            layer2Rects[0] = clipRect;
                        }
                        for (int i = 0; i < layer2RectCount; i++) {
                            intersectRect(layer2Rects[i], clipRect, clippedRect);
                            if (!isEmptyRect(clippedRect)) {
                                Game.setClip(clippedRect[0],
                                        clippedRect[1], clippedRect[2]
                                        - clippedRect[0], clippedRect[3]
                                        - clippedRect[1]);
                                SpriteSoundManager.paintCellLayer(GLLib.graphics, 2);
                            }
                        }
                        GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }
                    break;
                case 8003:
                    SpriteSoundManager.setScale(Game.getZoom());
                    SpriteSoundManager.paintCellLayer(GLLib.graphics, 3);
                    break;
                case 8004:
                    if (Game.dimLayer4) {
                        GLLib.pushEffect(19);
                        GLLib.setEffectParam(19, 0, 1711280928);
                        GLLib.setEffectParam(19, 1, 1);
                    }
                    SpriteSoundManager.setScale(Game.getZoom());
                    SpriteSoundManager.paintCellLayer(GLLib.graphics, 4);
                    if (Game.dimLayer4) {
                        GLLib.popEffect(19);
                    }
                    break;
                case 8005:
                    SpriteSoundManager.setScale(Game.getZoom());
                    SpriteSoundManager.paintCellLayer(GLLib.graphics, 5);
                    break;
                default:
                    drawSelf();
                    break;
            }

            // linkedSprite copies this actor's facing (bit 1), alpha and position so it follows the
            // actor.
            if (linkedSprite != null) {
                if (isFacingRight()) {
                    linkedSprite.extraFlags |= 1;
                } else {
                    linkedSprite.extraFlags &= ~1;
                }

                linkedSprite.setScalePercent(getScalePercent());
                linkedSprite.setPosition(posX, posY);
                linkedSprite.paint();
            }

            if (Game.zoomEnabled) {
                Game.resetZoom();
            }
            // Debug text shows state, phase and sequence above the top of bounds.
            if (Game.debugFlags[3]) {
                GLLib.setColor(-1);
                GLLib.drawString(new StringBuffer().append(state).toString(), posX - 10, screenOffset(bounds[1], true) - 10, 20);
                GLLib.drawString(new StringBuffer().append(phase).toString(), posX + 10, screenOffset(bounds[1], true) - 10, 20);
                GLLib.drawString(new StringBuffer().append(getSequence()).toString(), posX + 30, screenOffset(bounds[1], true) - 10, 20);
            }
        }
    }
	FrameData frameData;

	public final void paintShadow() {
		if (!hasExtraFlag(8)) {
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
				if (Actor.player.yOffset < 0) {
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
				bVisible = !hasCollisionAt(worldX, worldY, 0) && isFormation();
				break;
			case 90:
				if (hasExtraFlag(32)) {
					bVisible = !hasCollisionAt(worldX, worldY, 0) && isFormation();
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
		if (Game.activeDialog != null && !hasExtraFlag(256)
				|| Game.activeMenu != null && !Game.activeMenu.isInState(3)
				&& !hasExtraFlag(512) || !canAct()) {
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
			iScreenX = toScreenX(worldX + Actor.spawnOffset[0], true);
			iScreenY = Actor
					.screenOffset(worldY + Actor.spawnOffset[1], true);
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
			Game.sprites[55].paintAFrame(GLLib.graphics, 229, 0, iScreenX, iScreenY,
					getFrameTransform());
		} else if (linkedSprite != null) {
			linkedSprite.getAnimation().paintFrame(GLLib.graphics, 0, iScreenX, iScreenY,
					getFrameTransform());
		} else if (isDefenseBuilding()) {
			// Each pushEffect is matched by popEffect with the same id after the paint.
			GLLib.pushEffect(18);
			GLLib.setEffectScale(stats[10]);
			getAnimation().paintFrame(GLLib.graphics, 0, iScreenX, iScreenY,
					getFrameTransform());
			GLLib.popEffect(18, true);
		} else {
			GLLib.pushEffect(12);
			GLLib.setEffectParam(12, 1, 128);
			getAnimation().paintFrame(GLLib.graphics, 0, iScreenX, iScreenY,
					getFrameTransform());
			GLLib.popEffect(12, true);
		}
		if (Game.clipEnabled) {
			Game.resetClip();
		}
	}

	final void updateScreenPos() {
		if (Game.currentState == 10) {
			posX = GLLib.fromFixed(worldX) - GLLib.fromFixed(Game.cameraX);
			// Kind 16 ignores the camera's Y offset and follows cameraY alone.
			if (kind != 16) {
				posY = GLLib.fromFixed(worldY)
						- GLLib.fromFixed(Game.cameraY + Game.getCameraOffsetY());
			} else {
				posY = GLLib.fromFixed(worldY) - GLLib.fromFixed(Game.cameraY);
			}
		} else {
			posX = GLLib.fromFixed(worldX);
			posY = GLLib.fromFixed(worldY);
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
		} else if ((!Game.settings[3] || kind != 3 && kind != 4) && !hasExtraFlag(128)
				&& (!hasExtraFlag(32) || !Actor.intersects(bounds,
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
		if (this.hasExtraFlag(262144)) {
			return;
		}
		if (cameraZoneA == this) {
			cameraZoneA.clearFlags(64);
			cameraZoneA = null;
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
		attached = new SpriteSoundManager[5];
		for (int i = 0; i < 5; ++i) {
			attached[i] = new SpriteSoundManager(getAnimation(), -1, -1);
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
		Actor explosion = createEffect(1, worldX, worldY, 18,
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
		return hasAnyBit(extraFlags, 1);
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
		clearRect(rect);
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
				.getRectOverrideCount(animId) > 1) {
			getAnimation().getFrameRectOverride(animId, 1,
					rect, extraFlags & 7);
			rect[0] = (rect[0] << 8);
			rect[1] = (rect[1] << 8);
			// rect[0] and rect[1] must be shifted before these two lines, because right and bottom
			// are built from the already-shifted left and top. For example, x 4 and width 10 give
			// left 1024 and right 1024 + 2560 = 3584.
			rect[2] = (rect[0] + (rect[2] << 8));
			rect[3] = (rect[1] + (rect[3] << 8));
			Actor.fillRectRange(rect, worldX, worldY);
			// Refreshes the player's bodyBox before it is tested, so the hit is checked against
			// the player's current box.
			Actor.player.updateBounds(100);
			return Actor.intersects(rect,
					Actor.player.bodyBox);
		}
		return false;
	}

	public final boolean isVisibleToPlayer() {
		if (!hasExtraFlag(80) || hasExtraFlag(262144)) {
			return false;
		}
		// Kind 94 and flag 64 skip the on-screen test.
		if (kind != 94 && !hasExtraFlag(64)
				&& !Actor.intersects(bounds, Game.wideViewRect)
				&& !containsPoint(
						(bounds[0] + bounds[0]) >> 1,
						(bounds[1] + bounds[3]) >> 1, Game.viewRect)) {
			return false;
		}
		return true;
	}

	public final boolean isDetectable() {
		return hasExtraFlag(160)
				&& !hasExtraFlag(262144)
				&& (hasExtraFlag(128)
						|| Actor.intersects(bounds, Game.viewRect) || containsPoint(
						(bounds[0] + bounds[0]) >> 1,
						(bounds[1] + bounds[3]) >> 1, Game.viewRect));
	}

	public final void detach() {
		if (this == cameraZoneA) {
			cameraZoneA = null;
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

	final int getFrameTransform() {
		return getAnimation().getAFrameFlags(
				getSequence(), getFrame(), extraFlags);
	}

	final void releaseCompanion() {
		if (companion != null) {
			companion.release();
			companion = null;
		}
	}

	final void linkCompanion() {
		if (companion != null && !companion.hasExtraFlag(32)) {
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
		return companion != null && companion.hasExtraFlag(160);
	}

	final boolean isAheadOf(final Actor other) {
		// Vertical gaps over 8192 fixed-point units, which is 32 pixels, never count as ahead.
		if (GLLib.abs(other.worldY - worldY) > 8192) {
			return false;
		}
		if (isFacingRight() && !other.isFacingRight()
				&& worldX > other.worldX) {
			return true;
		}
		if (!isFacingRight() && other.isFacingRight()
				&& worldX < other.worldX) {
			return true;
		}
		return false;
	}

	public final void initialize() {
		Actor.spawnBonus(0, worldX, worldY, stats[14],
				stats[10], stats[12] == 7);

		Actor.spawnBonus(3, worldX, worldY, stats[15],
				stats[10], stats[12] == 7);

		Actor.spawnBonus(8, worldX, worldY, stats[16],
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
		return kind == 9 && stats[12] == 2 && isInState(3);
	}

	public final boolean isSpecialTower() {
		return kind == 9 && (stats[12] == 4 || stats[12] == 9 || stats[12] == 10);
	}

	public final boolean isInRange() {
		final int i = Actor.distance(worldX,
				worldY, Actor.player.worldX, Actor.player.worldY
						- Actor.player.yOffset);
		// Both limits are inclusive, measured to the player's position raised by yOffset.
		return i >= 120 && i <= 800;
	}

	public final boolean isInSight() {
		updateBounds(100);
		return Actor.intersects(bodyBox,
				Actor.player.bodyBox)
				|| Actor.distance(worldX, worldY, Actor.player.worldX,
						Actor.player.worldY - Actor.player.yOffset) < scaleByPercent(120);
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
		// State 40 counts only in phase 0.
		return state != 27
				&& (isInState(40) && phase == 0
						|| state == 64 || state == 5 || state == 22
						|| state == 55 || state == 62 || state == 43
						|| state >= 5 && state <= 10);
	}

	public final void beginPursuit() {
		if (stats[10] == 100) {
			// With stats[10] at 100, timers[7] depends on which side of the player this actor is;
			// otherwise it is fixed at 4.
			if (worldX < Actor.player.worldX) {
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
			waypoint = new ObjectDef(Actor.player.worldX,
					Actor.player.worldY);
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
				if (worldX >= target.worldX) {
					return true;
				}
			} else if (worldX <= target.worldX) {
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
		return kind == 10 && stats[12] == 8 && this.isInState(1);
	}

	public final boolean isDepot() {
		return kind == 10 && stats[12] == 2 && this.isInState(1);
	}

	public final boolean isCarrierWithCargo() {
		return kind == 10 && stats[12] == 10 && this.isInState(1) && aura != null;
	}

	public final boolean isSwarm() {
		return kind == 15 && this.isInState(1);
	}

	final boolean isInFrontOf(final Actor target) {
		if (target != null) {
			if (isFacingRight()) {
				if (worldX <= target.worldX) {
					return true;
				}
			} else if (worldX >= target.worldX) {
				return true;
			}
		}
		return false;
	}

	public final void faceTarget(final Actor target) {
		// An equal x clears bit 1, the same bit that toggleFacing flips.
		if (worldX <= target.worldX) {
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

	public final void setPositionAndHeight(final int worldX,
			final int worldY, final int yOffset) {
		this.worldX = worldX;
		this.worldY = worldY;
		this.yOffset = yOffset;
	}

	public final void setPartner(final Actor partner) {
		this.partner = partner;
	}

	final boolean showCompanionAt(final int animId, final int x, final int y) {
		return showCompanion(animId, x, y, -1, false);
	}

    public static final int spriteSize = 31;
    static int[] clipRect = new int[4];
    private static int[] clippedRect = new int[4];
    static boolean isPaused = false;
    public static boolean allKindsActive = true;
    public static boolean hidden = false;
    private static int delayTimer;
    static Actor[] enemies = new Actor[3000];
    static Actor[] units = new Actor[1000];
    static Actor[] candidates = new Actor[500];
    static Actor[] activeTargetActors = new Actor[20];
    public static boolean dirty = false;
    private static int[][] actionTable = {
            {1, 0, -1},
            {4, 177, 1},
            {5, 178, 1},
            {6, 179, 1},
            {7, 67, 1},
            {2, 0, -1},
            {2, 3, -1},
            {2, 0, 1},
            {15, 7, 1},
            {3, 7, 1},
            {13, 192, 1},
            {14, 193, -1},
            {8, 194, 1},
            {16, 33, 1},
            {16, 35, 1},
            {9, 36, 1},
            {10, 37, 1}};
    /**
     * widthTable, heightTable and speedTable each hold nine entries read with the same index by
     * lookupTable. colorTable has ten entries and is not reachable through lookupTable.
     */
    private static int widthTable[] = {2560, 3072, 3584, 4096, 4608, 5120, 5632, 6400, 7680};
    private static int heightTable[] = {8, 10, 15, 25, 30, 35, 20, 25, 45};
    private static int speedTable[] = {0x24, 0x20, 0x1E, 0x1C, 0x19, 0x14, 0x0F, 0xC, 0xA};
    private static int colorTable[] = {0xFFFFFF, 0xFFFFF0, 0xFFF0FF, 0xFF0FFF, 0xF0FFFF, 0x0FFFFF, 0xFFFF00, 0xFFF00F, 0xFF00FF, 0xF00FFF};
    public static int tileX;
    public static int tileY;
    public static int[] spawnOffset = new int[12];
    static int[] rectScratch = new int[4];
    private static int[] boundsBuffer = new int[8];
    private static int[] pointScratch = new int[8];
    // Camera bounds [left, top, right, bottom] in 8.8
    public static int[] cameraLimits = new int[4];
    private static int paletteCount = 5;
    private static int[][] layer0Rects = new int[5][4];
    private static int paletteCountB = 5;
    private static int[][] layer1Rects = new int[5][4];
    private static int paletteCountC = 5;
    private static int[][] layer2Rects = new int[5][4];
    private static int rendererCount = 0;
    private static Renderer[] renderers = new Renderer[MAX_RENDERERS];
    public static Actor focusSprite2 = null;
    // Pairs of sprite indices: a sprite and the sprite linked to it
    private static int[] linkIds = {33, 53, 41, 54, 31, 58};
    // pairs of (animation, overlay animation) for the sprites 33, 41 and 31
    private static int[] overlayMapSprite33 = {
            68, 1,
            69, 2,
            70, 3,
            71, 4,
            87, 18,
            78, 9,
            86, 17,
            85, 16,
            80, 11,
            88, 19,
            82, 13,
            83, 14,
            75, 6,
            77, 8};
    private static int[] overlayMapSprite41 = {4, 4, 6, 6, 10, 10, 21, 21, 24, 24, 20, 20, 37, 37, 46, 49};
    private static int[] overlayMapSprite31 = {
            14, 0,
            15, 1,
            16, 2,
            17, 3,
            18, 4,
            19, 5,
            20, 6,
            21, 7,
            21, 7,
            23, 8,
            24, 9,
            25, 10,
            26, 11,
            27, 12,
            31, 13,
            33, 14,
            35, 15};
    public static final short[][] animTable = {
            {40, -1, -1, 31, -1, 31, -1},
            {41, -1, -1, 27, -1, 32, -1},
            {0, 3, -1, 0, -1, 0, 0},
            {1, 1, -1, 1, -1, 1, 1},
            {8, 7, -1, -1, -1, 6, 33},
            {9, 24, -1, -1, -1, 7, 34},
            {10, 7, -1, 17, -1, 8, 6},
            {14, 7, -1, 45, -1, 16, 10},
            {15, -1, -1, -1, -1, 17, 11},
            {17, -1, -1, -1, -1, 18, 5},
            {20, 1, -1, 1, -1, 1, 1},
            {22, -1, -1, -1, -1, 22, -1},
            {24, -1, -1, 11, -1, 24, 26},
            {25, -1, -1, 12, -1, 25, 27},
            {26, -1, -1, -1, -1, 26, 28},
            {27, -1, -1, -1, -1, 27, 29},
            {28, -1, -1, -1, -1, 28, 30},
            {29, -1, -1, -1, -1, 29, 31},
            {-1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1},
            {30, -1, -1, -1, -1, 30, 15},
            {-1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, 14, -1},
            {-1, -1, -1, -1, -1, 15, -1},
            {45, -1, -1, -1, -1, -1, -1},
            {47, -1, -1, -1, -1, 34, -1},
            {46, -1, -1, -1, -1, 33, -1},
            {13, -1, -1, 17, -1, 8, 6},
            {61, -1, -1, -1, -1, -1, 24},
            {67, -1, -1, 46, -1, 55, 38},
            {68, -1, -1, 47, -1, 56, 39},
            {76, -1, -1, -1, -1, 7, 43},
            {78, 46, -1, 58, -1, 64, 48}};
    private static short[][] effectTable = {
            {0, 3, -1, 0, -1, 0, 0, -1},
            {0, 3, -1, 1, -1, 0, 0, -1},
            {20, 1, -1, 1, -1, 21, 1, -1},
            {2, 5, -1, 5, -1, 2, 8, 1},
            {4, 6, -1, 6, -1, 4, -1, 1},
            {10, 33, -1, 17, -1, 8, 6, 1},
            {11, 33, -1, 34, -1, 10, 6, 1},
            {10, 7, -1, 17, -1, 8, 6, 1},
            {12, 7, -1, 35, -1, 8, 6, 1},
            {10, 33, -1, 17, -1, 8, 6, 1},
            {-1, 7, -1, 17, -1, 13, 6, 1},
            {0, 3, -1, 0, -1, 0, 0, 1},
            {8, 7, -1, -1, -1, 6, 33, 1},
            {9, 20, -1, -1, -1, 7, 34, 1},
            {59, -1, -1, 19, -1, 41, -1, 1},
            {0, 3, -1, 0, -1, 0, 0, -1},
            {24, -1, -1, 11, -1, 24, 26, 1},
            {25, -1, -1, 12, -1, 25, 27, -1},
            {26, -1, -1, -1, -1, 26, 28, 1},
            {0, 3, -1, 0, -1, 0, 0, 1},
            {1, 2, -1, 1, -1, 1, 1, -1},
            {18, 25, -1, 25, -1, 19, 41, 1},
            {48, -1, -1, -1, -1, 35, 35, -1},
            {17, -1, -1, -1, -1, 18, 5, 1},
            {40, -1, -1, 30, -1, 31, -1, 1},
            {23, -1, -1, -1, -1, 23, -1, 1},
            {19, -1, -1, 18, -1, 20, -1, 1},
            {19, -1, -1, 18, -1, 20, 16, 1},
            {42, -1, -1, -1, -1, -1, 22, 1},
            {44, -1, -1, -1, -1, -1, 25, 1},
            {44, -1, -1, -1, -1, -1, 25, 1},
            {44, -1, -1, -1, -1, -1, 25, 1},
            {1, -1, -1, 1, -1, 1, 1, -1},
            {43, -1, -1, -1, -1, -1, 23, -1},
            {14, 7, -1, 45, -1, 16, 10, 1},
            {1, -1, -1, -1, -1, 1, 1, -1},
            {22, -1, -1, -1, -1, 22, 32, 1},
            {-1, -1, -1, -1, -1, 38, -1, 1},
            {-1, -1, -1, 48, -1, 39, -1, 1},
            {-1, -1, -1, 26, -1, 57, -1, 1},
            {-1, 8, -1, -1, -1, -1, -1, 1},
            {-1, -1, -1, -1, -1, -1, -1, 1},
            {55, -1, -1, -1, -1, -1, -1, 1},
            {58, 7, -1, 26, -1, 10, 6, 1},
            {-1, -1, -1, -1, -1, -1, 2, 1},
            {74, -1, -1, -1, -1, -1, 2, 1},
            {-1, -1, -1, -1, -1, -1, 3, 1},
            {-1, -1, -1, 7, -1, -1, 8, 1},
            {-1, -1, -1, -1, -1, -1, 0, -1},
            {1, 1, -1, -1, -1, -1, 1, 1},
            {1, 1, -1, -1, -1, -1, 1, -1},
            {67, 26, -1, 46, -1, 55, 38, 1},
            {68, 27, -1, 47, -1, 56, 39, 1},
            {61, -1, -1, -1, -1, -1, 24, 1},
            {16, -1, -1, -1, -1, -1, 12, 1},
            {75, -1, -1, -1, -1, 6, 42, 1},
            {-1, -1, -1, 2, -1, -1, -1, 1},
            {-1, 10, -1, -1, -1, -1, -1, 1},
            {-1, -1, -1, -1, -1, -1, -1, 1},
            {-1, 4, -1, -1, -1, -1, -1, 1},
            {-1, -1, -1, 9, -1, -1, -1, 1},
            {-1, -1, -1, 14, -1, -1, -1, 1},
            {-1, 35, -1, 20, -1, -1, -1, 1},
            {-1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, 38, -1, -1},
            {-1, -1, -1, -1, -1, 53, -1, 1},
            {-1, -1, -1, -1, -1, 53, -1, 1},
            {-1, -1, -1, -1, -1, 53, -1, 1}};
    private static short[][][] stateTable = {
            {{3, 6}, {5, -1, 8}, {-1, -1}, {5, -1, -1}, {-1, -1}, {3, -1, -1}},
            {{34, 37}, {5, -1, 8}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1, -1}},
            {{3, 6}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1, -1}}};
    private static short[][] tileTable = {
            {1, 2, -1, -1, -1, 1, -1},
            {32, 2, -1, -1, -1, -1, -1},
            {1, -1, -1, -1, -1, 1, -1}};
    private static short[][][] tileStates = {
            {{4, 5}, {7, -1}, {-1, -1}, {6, -1}, {-1, -1}, {9, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {6, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {4, 5}, {-1, -1}, {-1, -1}},
            {{35, 36}, {38, -1}, {-1, -1}, {6, -1}, {-1, -1}, {9, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}},
            {{4, 5}, {7, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {4, 5}, {-1, -1}, {-1, -1}}
    };
    private static short[][] modeTable = {
            {18, 25, -1, -1, -1, 19, -1},
            {39, 25, -1, -1, -1, 19, -1},
            {18, -1, -1, -1, -1, 19, -1}};
    private static short[][] attackFrames = {
            {20, 1, -1, -1, -1, 21, -1},
            {21, 1, -1, -1, -1, -1, -1},
            {20, -1, -1, -1, -1, -1, -1}};
    private static int currentLevel = 0;
    private static int defaultCooldown = 100;
    static int bonusTotal = 0;
    private static int collisionFlags;
    static int bonusCount = 0;
    static boolean loadingFlag = false;
    static boolean bonusActive = false;
    static boolean attackMode = false;
    private static int sharedAccel = 512;
    private static int[][] mode2Table = {
            {1, 2, -1},
            {18, 31, 1},
            {100, 7, 1},
            {101, 9, 1},
            {102, 10, 1},
            {103, 9, 1},
            {104, 1, 1},
            {10, 28, -1},
            {105, 36, 1},
            {14, 13, 1},
            {14, 22, 1},
            {106, 23, 1},
            {106, 2, -1},
            {106, 25, 1},
            {106, 26, 1},
            {106, 2, -1},
            {106, 27, 1},
            {20, 32, 1}};
    private static int[][] mode4Table = {
            {0, 0, -1},
            {9, 0, -1},
            {1, 19, -1},
            {2, 19, -1},
            {3, 19, -1},
            {3, 0, -1},
            {4, 22, 1},
            {4, 25, 1},
            {5, 19, 1},
            {5, 0, 1},
            {5, 0, 1},
            {6, 19, -1},
            {7, 19, -1},
            {8, 0, -1},
            {11, 0, -1},
            {10, 0, -1}
    };
    private static int[][] mode5Table = {
            {0, 2, -1},
            {1, 2, -1},
            {2, 2, -1},
            {3, 2, -1},
            {4, 2, -1},
            {5, 2, -1},
            {6, 2, -1},
            {7, 59, 1},
            {8, 61, 1},
            {9, 86, -1},
            {9, 60, -1},
            {10, 62, 1},
            {11, 65, 1},
            {12, 72, 1}
    };
    private static int[][] mode3Table = {
            {0, 2, -1},
            {1, 2, -1},
            {2, 2, -1},
            {4, 63, 1},
            {3, 63, 1},
            {5, 3, 1},
            {5, 3, 1},
            {6, -1, -1},
            {6, -1, -1},
            {6, 1, -1},
            {6, 2, -1},
            {7, 2, -1},
            {8, 6, -1},
            {9, 75, 1},
            {10, 27, -1},
            {11, 38, 1},
            {12, 73, 1},
            {14, 15, 1},
            {14, 16, 1},
            {14, 17, 1},
            {15, 43, 1},
            {16, 2, -1},
            {17, 2, -1},
            {13, 81, 1},
            {13, 1, -1},
            {13, 1, -1},
            {18, 54, 1},
            {18, 55, -1},
            {19, 44, 1},
            {20, 74, 1},
            {22, 47, 1},
            {21, 18, -1},
            {23, 5, -1},
            {24, 4, 1},
            {25, 87, 1},
            {26, 1, -1},
            {27, 39, 1}
    };
    private static int[][] mode0Table = {
            {0, 0, -1},
            {1, 0, -1},
            {10, 1, -1},
            {12, 1, -1},
            {11, 9, 1},
            {11, 10, 1},
            {14, 12, 1},
            {14, 13, -1},
            {14, 14, 1},
            {13, 15, 1},
            {13, 16, -1},
            {13, 17, 1},
            {15, 19, 1},
            {15, 20, -1},
            {15, 21, -1},
            {15, 22, 1},
            {15, 30, 1},
            {16, 24, 1},
            {16, 25, -1},
            {16, 31, 1},
            {17, 8, 1},
            {18, 2, 1},
            {18, 3, 1},
            {18, 2, 1},
            {18, 4, 1},
            {18, 2, 1},
            {19, 6, -1},
            {8, 0, 1},
            {20, 6, 1},
            {20, 6, 1},
            {20, 6, 1},
    };
    private static int anchorY;
    private static int spawnCounter = 0;
    Renderer dialog;
    int tileHeight;
    private Actor[] children;
    private Actor partRight;
    Actor currentShot = null;
    Actor linkedObject = null;
    private Actor[] attachments = new Actor[4];
    private Actor[] childSlots = new Actor[5];

    // Spawns objects spread over a half circle above the hit box
    private void createRing(boolean isPlayerTeam) {
        // Starts with three objects, adds one when wounded and one more for the non-player side,
        // giving 3 to 5.
        int count = 3;
        if (isWounded()) {
            count = 4;
        }

        if (!isPlayerTeam) {
            count++;
        }
        // count is always 3 to 5 here, so count - 1 is never zero.
        int step = 180 / (count - 1);

        Actor[] array = new Actor[count];
        // The addition binds before the shift, so this is the average of hitBox[0] and hitBox[2],
        // not hitBox[0] plus half of hitBox[2].
        int cx = this.hitBox[0] + this.hitBox[2] >> 1;
        int cy = this.hitBox[1];
        // This is the stagger for timers[0]. With count 4 the objects get 32, 64, 96 and 128. With
        // count 3 the division truncates to 42, 84 and 126, so no object exceeds 128.
        int depth = 128 / count;

        for (int i = 0; i < array.length; i++) {
            // The last object is pinned at 180, so the arc always ends there even when 180 is not
            // a multiple of step. For count 3, 4 and 5 the steps are 90, 60 and 45.
            int angle = (i == array.length - 1) ? 180 : (step * i);
            // Multiplying by 20480 and shifting right by 8 scales the cosine by 80. The sine on
            // the next line uses the same factor, so every object sits at the same distance from
            // the centre.
            int offsetX = (GLLib.cos(GLLib.degreesToAngle(angle)) * 20480) >> 8;
            int offsetY = (GLLib.sin(GLLib.degreesToAngle(angle)) * 20480) >> 8;
            short[] data = new short[14];
            data[0] = 29;
            // Here too the addition happens before the shift. The offset is added at the finer
            // scale and the sum is divided by 256 once. The sine is subtracted, so angles from 0
            // to 180 place points at smaller y than the reference point.
            data[2] = (short) (cx + offsetX >> 8);
            data[3] = (short) (cy - offsetY >> 8);
            data[4] = 43;
            data[5] = -1;
            data[6] = 38;
            data[7] = -1;
            data[8] = 960;
            data[9] = (short) player.level;
            data[10] = 50;
            data[11] = -1;
            data[12] = 2;
            array[i] = Actor.createActor(data[0], data);
            array[i].initState();
            array[i].setSequenceWithReset(data[6], 1, true);
            // This is assigned after initState and applyState, so the fresh array is the one the
            // object keeps, whatever those calls left in timers.
            array[i].timers = new int[5];
            array[i].timers[0] = (i + 1) * depth;
            array[i].partner = this;
        }

        // Each call replaces the stored ring for that side, and the earlier array is no longer
        // referenced from here. Only references are copied, so the local and static arrays point
        // at the same objects.
        if (isPlayerTeam) {
            playerFrames = new Actor[count];
            for (int i = 0; i < array.length; i++) playerFrames[i] = array[i];
        } else {
            enemyFrames = new Actor[count];
            for (int i = 0; i < array.length; i++) enemyFrames[i] = array[i];
        }
    }

    /**
     * Only table ids 0, 1 and 2 are served. Any other id reports an error and yields -1. index
     * must lie in 0..8, or the array access throws.
     */
    private static int lookupTable(int tableId, int index) {
        if (tableId == 0) return widthTable[index];
        if (tableId == 1) return heightTable[index];
        if (tableId == 2) return speedTable[index];
        GLLib.debugTrace();
        return -1;
    }

    // Fast approximation of sqrt(dx * dx + dy * dy)
    public static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) return 0;
        // Negation leaves Integer.MIN_VALUE negative, and the sum dx + dy below must fit in an
        // int. Callers must pass magnitudes well inside int range.
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int min, max;
        // When dx equals dy, either branch gives the same min, so the else case also covers ties.
        if (dx > dy) {
            min = dy;
        } else {
            min = dx;
        }

        // Returns max plus 3/8 of min, since min - min/2 - min/4 + min/8 = 3/8 min, with each
        // shift rounding down. Example dx 30, dy 40: 70 - 15 - 7 + 3 = 51 against a true 50. dx 3,
        // dy 4 gives 6 against 5, so small inputs overshoot more.
        max = dy + dx - (min >> 1) - (min >> 2) + (min >> 3);
        return max;
    }

    /**
     * True when val shares at least one set bit with mask. A zero mask always gives false.
     */
    static boolean hasAnyBit(int val, int mask) {
        return (val & mask) != 0;
    }

    /**
     * Returns 0 when the point is right of and above the reference, 1 when right and below, 3 when
     * left and above, and 2 otherwise. "Above" means smaller screen y. A point lying exactly on
     * either reference line always falls into 2.
     */
    private static int classifyQuadrant(Actor actor, int[] bounds1) {
        int result = 0;
        int x = toScreenX(actor.worldX, true);
        int y = screenOffset(actor.worldY, true);
        int refX = bounds1[0];
        int refY = bounds1[1];
        if (x < refX && y < refY) result = 3;
        else if (x > refX && y < refY) result = 0;
        else if (x > refX && y > refY) result = 1;
        else result = 2;
        return result;
    }

    /**
     * Equivalent to checkCollisions with -1 as the last argument, returning its result unchanged.
     */
    public static int collideBox(int[] actionGrid, Actor owner) {
        return Actor.checkCollisions(actionGrid, owner, -1);
    }

	public static int aimMode;
	static int secondaryActorCount;
	static Actor[] secondaryActors;
	Actor lastTarget;
	int[] rangeBox = new int[4];

	// Returns -2 when nothing is hit, -1 on a solid hit, otherwise the siege part type;
	// target is left pointing at the actor that was hit.
	private static int checkCollisions(int[] box, Actor from, int flags)
	{
		// target doubles as the loop cursor, so it is reset here and set again to the actor
		// that was hit once the scan ends.
		target = null;
		short result = -2;
		// Cleared once per call, not per unit, so corner bits from several overlapping units add
		// up toward 15.
		collisionFlags = 0;
		Actor ret = null;
		for (int i = 0; i < unitCount; i++)
		{
			target = units[i];
			short ret_flags = -2;
			if (target != null)
			{
				switch (target.kind)
				{
					case 91:
					{
						if (!intersects(box, target.bounds))
							break;

						switch (target.stats[4])
						{
							case 5:
								collisionFlags = 15;
								ret_flags = target.stats[4];
								break;
							case 6:
							case 7:
								break;
							default:
								int left = 0;
								int right = 0;
								int top = 0;
								int bottom = 0;
								if (hasAnyBit(target.stats[5], 1) && box[0] <= target.bounds[0])
									left = 1;

								if (hasAnyBit(target.stats[5], 4) && box[2] >= target.bounds[2])
									right = 1;

								if (hasAnyBit(target.stats[5], 2) && box[1] <= target.bounds[1])
									top = 1;

								if (hasAnyBit(target.stats[5], 8) && box[3] >= target.bounds[3])
									bottom = 1;

								// Corner bits: 1 top-left, 2 top-right, 4 bottom-left, 8
								// bottom-right. A corner counts only when neither of its edges is
								// flagged as open and reached.
								if (left == 0 && top == 0)
									collisionFlags |= 1;

								if (left == 0 && bottom == 0)
									collisionFlags |= 4;

								if (right == 0 && top == 0)
									collisionFlags |= 2;

								if (right == 0 && bottom == 0)
									collisionFlags |= 8;

								if (left == 0 || right == 0 || top == 0 || bottom == 0)
									ret_flags = target.stats[4];

								break;
						}
						break;
					}
					case 92:
					{
						// The player passes through part types 5, 6 and 7.
						if (from != null && player == from
								&& (target.stats[4] == 5 || target.stats[4] == 6 || target.stats[4] == 7))
							break;

						// stats[6..13] hold four x,y vertex pairs, used as the polygon.
						for (int j = 0; j < 8; j++)
							boundsBuffer[j] = target.stats[j + 6];

						short ret2 = target.stats[4];
						int x1 = GLLib.fromFixed(box[0]);
						int x2 = GLLib.fromFixed(box[2]);
						int y1 = GLLib.fromFixed(box[1]);
						int y2 = GLLib.fromFixed(box[3]);
						boolean bl = false;
						// Same corner bits as the rectangle case: (x1,y1)=1, (x2,y1)=2, (x1,y2)=4,
						// (x2,y2)=8.
						if (pointInPolygon(x1, y1, boundsBuffer))
						{
							bl = true;
							collisionFlags |= 1;
						}
						if (pointInPolygon(x1, y2, boundsBuffer))
						{
							bl = true;
							collisionFlags |= 4;
						}
						if (pointInPolygon(x2, y1, boundsBuffer))
						{
							bl = true;
							collisionFlags |= 2;
						}
						if (pointInPolygon(x2, y2, boundsBuffer))
						{
							bl = true;
							collisionFlags |= 8;
						}

						if (bl)
							ret_flags = ret2;

						break;
					}
					default:
					{
						if (from == null || from == target)
							break;

						if (!target.hasHighFlag() || (from.isVehicle() && target == player) || (from.isSiegeUnit() && target == player) || from == player
								&& target.isVehicle())
							break;

						// Frames made of exactly four rects are tested as a polygon. The offsets
						// are added in fixed point, then shifted by 8 to pixels to match the box
						// corners.
						if (target.getAnimation().countPoints(target.getFrameId(), 0) == 4)
						{
							target.getAnimation().collectPoints(target.getFrameId(), 0, spawnOffset);
							target.scalePoints(4);
							for (int corner = 0; corner < 4; corner++)
							{
								pointScratch[(corner << 1)] = ((target.worldX + spawnOffset[(corner << 1)]) >> 8);
								pointScratch[((corner << 1) + 1)] = ((target.worldY + spawnOffset[((corner << 1) + 1)]) >> 8);
							}
							int x1 = GLLib.fromFixed(box[0]);
							int x2 = GLLib.fromFixed(box[2]);
							int y1 = GLLib.fromFixed(box[1]);
							int y2 = GLLib.fromFixed(box[3]);
							boolean overlaps = false;
							if (pointInPolygon(x1, y1, pointScratch))
								overlaps = true;

							if (pointInPolygon(x1, y2, pointScratch))
								overlaps = true;

							if (pointInPolygon(x2, y1, pointScratch))
								overlaps = true;

							if (pointInPolygon(x2, y2, pointScratch))
								overlaps = true;

							// Also tests the polygon corners inside the box, which catches a box
							// that encloses the polygon without any box corner falling inside it.
							for (int corner = 0; corner < 4; corner ++)
							{
								if (Actor.containsPoint(GLLib.toFixed(pointScratch[corner * 2]),
										GLLib.toFixed(pointScratch[corner * 2 + 1])
										, box))
									overlaps = true;
							}

							if (overlaps)
								ret_flags = -1;
						} else
						{
							target.updateBounds(0);
							if (intersects(box, target.hitBox))
							{
								StringBuffer stringbuffer = new StringBuffer("Enemy(Object id:+").append(target.group).append(") has collision!");
								GLLib.debugTrace();
								ret_flags = -1;
							}
						}

						break;
					}
				}
			}

			// Part types 5, 6 and 7 never block the player, matching the early exit above.
			if ((from == player)
					&& (ret_flags == 5 || ret_flags == 6 || ret_flags == 7))
				ret_flags = -2;

			// A solid hit ends the scan at once. Part hits keep scanning, so a later unit can
			// replace the result or a solid hit can override it.
			if (ret_flags == -1)
			{
				result = ret_flags;
				ret = target;
				break;
			}
			// other hits only count once every corner of the siege body is covered
			if (ret_flags != -2 && collisionFlags == 15)
			{
				result = ret_flags;
				ret = target;
			}
		}

		if (result == -2)
			target = null;
		else
			target = ret;
		return result;
	}

	private Actor spawnProjectile(int x, int y, int yOffset, int unused, int target)
	{
		Actor shell = spawnChild(player, x, y, yOffset, 49, 31, 7, -3840);
		shell.addFlags(128);
		shell.timers[14] = target;
		Game.playSound(54);
		return shell;
	}

	private static Actor createMarkerActor(int x, int y, int data4, int reserved3, int data6, int data9,
			int reserved6, int reserved7, int y2, int data14)
	{
		// Positions are stored as shorts in pixels, so the fixed-point values are shifted by 8.
		// For example, x = 5120 stores 20.
		Actor marker = createActor(23,
				new short[]{23, 8001, (short) (x >> 8), (short) (y >> 8), (short) data4, -1, (short) data6, 0, 48,
				(short) data9, -1, -1, 0, (short) (y2 >> 8), (short) data14});
		marker.initState();
		return marker;
	}

	public static Actor createActor(int type, short[] data)
	{
		Actor actor = new Actor();
		// If initialize throws, the exception is swallowed. The actor is still returned but is not
		// added to the in-game list.
		try
		{
			actor.init(type, data);
			addInGameActor(actor, -1);
		} catch (Exception e)
		{
		}
		return actor;
	}

	private Actor spawnChild(Actor owner, int x, int y, int yOffset, int data4, int data6, int data12, int data13)
	{
		short[] data = new short[14];
		data[0] = 8;
		data[1] = 6002;
		data[2] = (short) (x >> 8);
		data[3] = (short) (y >> 8);
		data[4] = (short) data4;
		data[5] = -1;
		data[6] = (short) data6;
		data[7] = 0;
		data[8] = 864;
		// The low bit of data[8] carries the shooter's facing.
		if (isFacingRight())
			data[8] |= 1;
		data[9] = (short) level;
		data[10] = stats[10];
		data[11] = -1;
		data[12] = (short) data12;
		data[13] = (short) data13;
		Actor projectile = createActor(8, data);
		projectile.initState();
		projectile.owner = owner;
		projectile.partner = this;
		// timers is replaced with a fresh 16-slot array after finishInit.
		projectile.timers = new int[16];
		projectile.yOffset = yOffset;
		return projectile;
	}

	public static Actor findTarget(Actor from, int angle, boolean secondary)
	{
		return searchTarget(from, angle, secondary, false);
	}

	private static Actor searchTarget(Actor from, int angle, boolean secondary, boolean unitsOnly)
	{
		Actor best;
		// With aimMode 0 and a kind-3 partner inside the player's range, the player gets no target
		// at all.
		if (from == player && aimMode == 0 && player.partner != null && player.partner.kind == 3
				&& intersects(player.rangeBox, player.partner.bounds))
		{
			best = null;
		} else
		{
			Actor[] list;
			int count;
			if (secondary)
			{
				list = secondaryActors;
				count = secondaryActorCount;
			} else
			{
				list = enemies;
				count = enemyCount;
			}
			Actor nearest = null;
			best = null;
			// Both start at 1280, but candidates must be within 800, so any accepted candidate
			// replaces them.
			int nearestDist = 1280;
			short direction = from.stats[10];
			int bestDist = 1280;
			for (int i = 0; i < count; i++)
			{
				Actor actor = list[i];
				if (actor != from && actor.hasExtraFlag(2048) && !actor.isExcluded(false)
						&& (!unitsOnly || actor.isVehicle() || actor.isHeavyUnit() || actor.isSiegeUnit()))
				{
					// A priority target is returned at once, even if it was the last target.
					if (actor.isPriorityTarget())
						return actor;

					if (actor != from.lastTarget && (!actor.isVehicle() || actor.canBeTargeted() && !actor.isInState(55)))
					{
						if (angle == -1)
						{
							if (from == player)
							{
								// For the player, any actor whose range box overlaps the player's
								// range box is taken at once, ignoring distance and marking.
								actor.updateBounds(100);
								if (intersects(from.rangeBox, actor.rangeBox))
									return actor;
							}
							if (!from.canSee(actor) && !actor.isThreat() && !actor.isEngaged() && !actor.isArmed())
								continue;
						} else
						{
							// wrapAngle folds the difference, so rejecting 42..214 keeps a window
							// of about ±42 around the aim, and rejecting 85..171 keeps a wider
							// window.
							int angleDiff = GLLib.wrapAngle(angle - GLLib.atan2(actor.worldX - from.worldX, actor.worldY - from.worldY));
							// narrower cone when aiming up or down
							if (angle >= 32 && angle <= 96 || angle >= 160 && angle <= 224)
							{
								if (angleDiff > 42 && angleDiff < 214)
									continue;
							} else if (angleDiff > 85 && angleDiff < 171)
								continue;
						}
						// Heading mismatch adds half its size. For example, 600 away with a
						// heading difference of 100 scores 650.
						int dist = distance(from.worldX, from.worldY, actor.worldX, actor.worldY)
								+ GLLib.wrapAngle(direction - actor.stats[10]) * 50 / 100;
						if (dist <= 800 && (actor.kind != 10 || from != player
								|| (player.partner == null || player.partner.hasExtraFlag(262144) || player.partner.kind != 10) && actor.isInState(1)))
						{
							if (dist < nearestDist)
							{
								nearest = actor;
								nearestDist = dist;
							}
							boolean marked = actor.hasExtraFlag(8192);
							// Marked actors (8192) always beat unmarked ones. After that, only
							// marked actors, vehicles or important actors can win by being closer.
							if (marked && (best == null || !best.hasExtraFlag(8192)))
							{
								best = actor;
								bestDist = dist;
							} else if (dist < bestDist && (marked || actor.isVehicle() || actor.isBoss()))
							{
								best = actor;
								bestDist = dist;
							}
						}
					}
				}
			}
			// With no preferred candidate, falls back to the plain nearest one.
			if (best == null)
				best = nearest;
		}
		return best;
	}

	public static Actor findNearestTarget(Actor from, boolean secondary)
	{
		return searchTarget(from, -1, secondary, false);
	}

	public static Actor findUnitTarget(Actor from, boolean secondary, boolean unitsOnly)
	{
		return searchTarget(from, -1, secondary, unitsOnly);
	}

	private static Actor findById(Actor[] list, int count, int id)
	{
		Actor found = null;
		// Ids of zero or below never match. The scan stops at the first null slot.
		if (id > 0)
		{
			for (int i = 0; i < count; i++)
			{
				Actor actor = list[i];
				if (actor == null)
					return found;
				if (actor.group == id)
					return actor;
			}
			return found;
		}
		return found;
	}

	private void takeDamage(int power, int amount, int varA, int[] varB, int flag)
	{
		// Only the low three bits of flag are passed on.
		flag &= 7;
		adjustBox(power, amount, varA, varB, flag, true);
	}

	static void drawActor(SpriteSoundManager actor, int i,
			int k)
	{
		if (actor.getAnimation() == null)
			GLLib.debugTrace();

		if (actor.getSequence() >= 0)
		{
			boolean flag = false;
			// Render states are enabled only if they are not already set, and reset only when this
			// call set them, so states set by the caller survive.
			if (actor.getScalePercent() != -1 && actor.getScalePercent() != 100
					&& !GLLib.isEffectActive(18))
			{
				GLLib.pushEffect(18);
				GLLib.setEffectScale(actor.getScalePercent());
				flag = true;
			}
			if (actor.getOpacity() != -1 && !GLLib.isEffectActive(12))
			{
				GLLib.pushEffect(12);
				GLLib.setEffectParam(12, 1, actor.getOpacity());
				flag = true;
			}
			if (actor.getPalette() != -1)
			{
				// The palette is swapped only for this paint and then restored.
				int l = actor.getAnimation().getCurrentPalette();
				actor.getAnimation().setPaletteIndex(actor.getPalette());
				actor.getAnimation().paintAFrame(GLLib.graphics, actor.getSequence(),
						actor.getFrame(), actor.posX, actor.posY, actor.extraFlags);
				actor.getAnimation().setPaletteIndex(l);
			} else
				actor.getAnimation().paintAFrame(GLLib.graphics, actor.getSequence(),
						actor.getFrame(), actor.posX, actor.posY, actor.extraFlags);
			if (flag)
				GLLib.popEffects();
		}
	}

	private static void insertDrawActor(Actor actor)
	{
		// Insertion sort keeps candidates ordered as they are added. Entries that do not sort
		// earlier stop the shift, so equal keys keep their insertion order.
		if (candidateCount < 499)
		{
			int k;
			for (k = candidateCount; k > 0; k--)
			{
				Actor other = candidates[k - 1];
				if (Game.useDepthSort())
				{
					boolean flag;
					// Lower levels sort first. Within a level, a larger yOffset sorts earlier.
					if (actor.level == other.level)
						flag = actor.yOffset > other.yOffset;
					else
						flag = actor.level < other.level;
					if (!flag)
						break;
				} else
				{
					boolean flag1;
					if (actor.level < other.level)
						flag1 = true;
					else if (actor.level <= other.level)
						flag1 = getSortKey(actor) < getSortKey(other);
					else
						flag1 = false;
					if (!flag1)
						break;
				}
				candidates[k] = candidates[k - 1];
			}

			candidates[k] = actor;
			candidateCount++;
		} else
			GLLib.log("TheDrawActorList is small:500");
	}

	static void addInGameActor(Actor actor, int i)
	{
		if (enemyCount >= 2999)
			GLLib.log("TheInGameActorList is small:3000");
		else if (i >= 0)
		{
			enemies[enemyCount++] = enemies[i];
			enemies[i] = actor;
		} else
			enemies[enemyCount++] = actor;
	}

	private void spawnGroup(boolean absolute, Sprite sprite, int seq, int dir)
	{
		addFlags(64);
		int modIdx = sprite.getFrameIdAt(seq, 0);
		int num = sprite.getFrameModuleCount(modIdx);
		// One child per frame in the module, so num can be zero and leave an empty array.
		children = new Actor[num];
		for (int i = 0; i < num; i++)
		{
			children[i] = createEffect(4, 0, 0, 46, -1, 0, level, 100);
			children[i].timers = new int[16];
			int sx = sprite.getFModuleOffsetX(modIdx, i) << 8;
			int sy = sprite.getFModuleOffsetY(modIdx, i) << 8;
			children[i].partner = this;
			if (absolute)
			{
				children[i].timers[5] = worldX + sx;
				children[i].timers[6] = worldY + sy;
			} else if (partner == null)
			{
				children[i].timers[3] = worldX + sx;
				children[i].timers[4] = worldY + sy;
			} else
			{
				int[] offset = new int[2];
				short bulletKind = stats[12];
				Sprite animation = getAnimation();
				int partModIdx = animation.getFrameIdAt(bulletKind, 0);
				int frameIdx = GLLib.random(0, animation.getFrameModuleCount(partModIdx));
				offset[0] = animation.getFModuleOffsetX(partModIdx, frameIdx) << 8;
				offset[1] = animation.getFModuleOffsetY(partModIdx, frameIdx) << 8;
				children[i].timers[3] = worldX + offset[0];
				children[i].timers[4] = worldY + offset[1];
				children[i].timers[7] = partner.worldX + sx;
				children[i].timers[8] = partner.worldY + sy;
			}
			int action = sprite.getModuleIndexAt(modIdx, i);
			// Actions 0-2, 3-5 and 6-8 select sequences 0, 1 and 2 with timers[2] of 0, 5 and 10.
			// Other actions leave both unset.
			if (action >= 6 && action <= 8)
			{
				children[i].setSequence(2, -1);
				children[i].timers[2] = 10;
			} else if (action >= 3 && action <= 5)
			{
				children[i].setSequence(1, -1);
				children[i].timers[2] = 5;
			} else if (action >= 0 && action <= 2)
			{
				children[i].setSequence(0, -1);
				children[i].timers[2] = 0;
			}
			children[i].timers[0] = action;
			children[i].timers[1] = dir;
		}

		// spread the first pieces evenly over the four quadrants, the rest at random
		int total = num / 4;
		int angleStep = 360 / 4;
		int curParts = 0;
		int cIdx = 0;
		for (int i = 0; i < num; i++)
		{
			// 40960..51200 in fixed point is 160..200 pixels.
			int distance = GLLib.random(40960, 51200);
			children[i].timers[12] = distance;
			int angle;
			if (cIdx < 4)
			{
				angle = GLLib.random(cIdx * angleStep, cIdx * angleStep + angleStep);
				curParts++;
				if (curParts >= total)
				{
					curParts = 0;
					cIdx++;
				}
			} else
			{
				angle = GLLib.random(0, 360);
			}
			int cos = (GLLib.cos(GLLib.degreesToAngle(angle)) * distance) >> 8;
			int sin = (distance * GLLib.sin(GLLib.degreesToAngle(angle))) >> 8;
			if (!absolute)
				if (children[i].timers[1] >= 3 && children[i].timers[1] <= 18)
				{
					int[] offset = new int[2];
					// Directions 3-10 and 11-18 pick aim offset 0-7 and collapse the direction to
					// 0 or 1, which then selects the lookupTable branch below.
					if (children[i].timers[1] >= 3 && children[i].timers[1] <= 10)
					{
						offset = getAimOffset(children[i].timers[1] - 3);
						children[i].timers[1] = 0;
					} else if (children[i].timers[1] >= 11 && children[i].timers[1] <= 18)
					{
						offset = getAimOffset(children[i].timers[1] - 11);
						children[i].timers[1] = 1;
					}
					children[i].timers[5] = offset[0];
					children[i].timers[6] = offset[1];
				} else
				{
					children[i].timers[5] = worldX + cos;
					children[i].timers[6] = worldY + sin;
				}
			else if (children[i].timers[1] >= 3 && children[i].timers[1] <= 18)
			{
				int[] offset = new int[2];
				if (children[i].timers[1] >= 3 && children[i].timers[1] <= 10)
				{
					offset = getAimOffset(children[i].timers[1] - 3);
					children[i].timers[1] = 0;
				} else if (children[i].timers[1] >= 11 && children[i].timers[1] <= 18)
				{
					offset = getAimOffset(children[i].timers[1] - 11);
					children[i].timers[1] = 1;
				}
				children[i].timers[3] = offset[0];
				children[i].timers[4] = offset[1];
			} else
			{
				children[i].timers[3] = worldX + cos;
				children[i].timers[4] = worldY + sin;
			}
			children[i].setWorldPosition(children[i].timers[3], children[i].timers[4]);
			children[i].moveBy(10);
			if (children[i].timers[1] == 0)
				children[i].timers[13] = lookupTable(children[i].timers[1], children[i].timers[0]);
			else if (children[i].timers[1] == 1)
			{
				children[i].timers[13] = 0;
				children[i].timers[14] = lookupTable(children[i].timers[1], children[i].timers[0]);
			} else if (children[i].timers[1] == 2)
			{
				children[i].timers[14] = lookupTable(children[i].timers[1], children[i].timers[0]);
				children[i].timers[13] = angle * i;
				children[i].timers[15] = children[i].timers[12] / children[i].timers[14];
			}
		}
	}

	private static void intersectRect(int[] box1, int[] box2, int[] result)
	{
		if (!intersects(box1, box2))
			clearRect(result);
		else
		{
			result[0] = box1[0] > box2[0] ? box1[0] : box2[0];
			result[2] = box1[2] < box2[2] ? box1[2] : box2[2];
			result[1] = box1[1] > box2[1] ? box1[1] : box2[1];
			result[3] = box1[3] < box2[3] ? box1[3] : box2[3];
			// Boxes that only touch along an edge produce an empty result.
			if (result[0] == result[2] || result[1] == result[3])
				clearRect(result);
		}
	}

	private static void releaseAll(Actor[] actors)
	{
		if (actors != null)
		{
			for (int j = 0; j < actors.length; j++)
			{
				if (actors[j] != null)
				{
					actors[j].release();
					// Slots are nulled so a second call does not release the same actor again.
					actors[j] = null;
				}
			}
		}
	}
    int previousState;
    public static int markedTargetCount;
    private static int bonusActorCount;

    /**
     * Updates every actor of the list and rebuilds the update list and the list of active targets.
     */
    static void updateActors(Actor[] actors, int max) {
        unitCount = 0;
        candidateCount = 0;
        vehicleTargetCount = 0;
        bonusActorCount = 0;
        markedTargetCount = 0;
        layer0RectCount = 0;
        layer1RectCount = 0;
        layer2RectCount = 0;
        activeTargetCount = 0;
        updateTimers();
        // Reset each frame; set below by the first active target that has extra flag 2048.
        player.hasMarkedTarget = false;
        for (int i = 0; i < max; i++) {
            Actor actor = actors[i];
            if (actor == null) {
                // The actor array is null-terminated: actors after the first null are never
                // updated or drawn this frame.
                break;
            }
            actor.updateBounds(2);
            if (actor == player) {
                player.updateBounds(100);
            }
            if (actor.isDefenseBuilding() && actor.overlay != null) {
                actor.overlay.advance(GLLib.frameTime);
            }
            if (actor.kind == 0 && actor.hasExtraFlag(16384)) {
                int cell;
                if (Game.isAltLayout()) {
                    cell = 3;
                } else {
                    cell = 1;
                }
                int postx = SpriteSoundManager.getCellOffsetX(cell);
                int posty = SpriteSoundManager.getCellOffsetY(cell);
                int ax = actor.stats[2];
                int ay = actor.stats[3];
                // Pins the actor to the screen: stats[2] and stats[3] are shifted by 8 and taken
                // relative to the camera, minus the cell offset. With stats[2] = 10, postx = 4 and
                // cameraX = 0 the x is (10 << 8) - (4 << 8) = 1536.
                actor.setWorldPosition((ax << 8) + Game.cameraX - (postx << 8), Game.cameraY + (ay << 8) - (posty << 8));
            }
            boolean updatable = actor.checkFireInput();
            if (updatable) {
                // Once 999 actors are listed, further updatable actors are only logged and get no
                // behaviour update this frame.
                if (unitCount >= 999) {
                    GLLib.log("TheUpdateActorList is small:1000");
                } else {
                    units[unitCount++] = actor;
                }
            }
            boolean drawable = actor.canAct();
            boolean activeTarget = false;

            if (updatable) {
                switch (actor.kind) {
                    default:
                        break;

                    case 7001: // '\u1B59'
                        if (actor.isBonusType()) {
                            activeTarget = true;
                        }
                        break;

                    case 25: // '\031'
                        if (actor.health > 0) {
                            // a living building of this kind decides here, without the vehicle check below
                            activeTarget = (!actor.isCastleBuilding() || actor.state == 8 || actor.state == 9 || actor.state == 10 || actor.state == 21
                                    || actor.state == 20 || actor.state == 23 || actor.state == 14 || actor.state == 22
                                    || actor.state == 18 || actor.state == 25 || actor.state == 26 || actor.state == 27
                                    || actor.state == 6 && actor.phase == 2) && !actor.isCharging()
                                    && (!actor.isDefenseBuilding() || actor.hasExtraFlag(2048));
                        }
                        break;
                    case 3: // '\003'
                        // Kind 3 is a target only for stats[10] 12 or 19 while the player's body
                        // overlaps it.
                        if ((actor.stats[10] == 12 || actor.stats[10] == 19) && intersects(player.bodyBox, actor.bounds)) {
                            activeTarget = true;
                        }
                        break;

                    case 15: // '\017'
                        if (actor.isInState(1)) {
                            activeTarget = true;
                        }
                        break;

                    case 10: // '\n'
                        if (actor.stats[12] == 2 && actor.isInState(1) || actor.stats[12] == 6 && actor.isInState(1)
                                || actor.stats[12] == 8 && (actor.isInState(1) || actor.isInState(2)) || actor.stats[12] == 15
                                && actor.isInState(0) || actor.isCarrierWithCargo()) {
                            activeTarget = true;
                        }
                        break;

                    case 31: // '\037'
                        if (actor.isInState(1) || actor.isInState(2)) {
                            activeTarget = true;
                        }
                        break;
                    case 9: // '\t'
                        // Kind 9 becomes a target only in state 3, even when stats[12] is 2.
                        if (actor.isSpecialTower() && actor.isInState(3) || actor.stats[12] == 2) {
                            if (actor.isInState(3)) {
                                activeTarget = true;
                            }
                            break;
                        }
                        break;

                    case 110: // 'n'
                        if (actor.health > 0 && !actor.isInState(16) && !actor.isInState(7) && !actor.isInState(9) && !actor.isInState(10)) {
                            activeTarget = true;
                        }
                        break;
                }
                // Any updatable vehicle not already chosen is a target unless it is dead and in
                // state 12 or 13; a living kind 25 is left out because its case above already
                // decided.
                if (!activeTarget && !(actor.kind == 25 && actor.health > 0)
                        && actor.isVehicle() && (actor.health > 0 || actor.state != 12 && actor.state != 13)) {
                    activeTarget = true;
                }
                if (activeTarget) {
                    // Once 19 targets are listed, further targets are only logged and not
                    // listed, so the last slot stays null and ends the list.
                    if (activeTargetCount >= 19) {
                        GLLib.log("TheActiveTargetActorList is small:20");
                    } else {
                        activeTargetActors[activeTargetCount++] = actor;
                    }
                    if (actor.hasExtraFlag(2048) && !player.hasMarkedTarget) {
                        player.hasMarkedTarget = true;
                    }
                    // Vehicles, buildings and siege units go to vehicleTargetCount; other extra flag 2048
                    // targets go to markedTargetCount, so no target counts in both.
                    if (actor.isVehicle() || actor.isBuilding() || actor.isSiegeUnit()) {
                        vehicleTargetCount++;
                    } else if (actor.hasExtraFlag(2048)) {
                        markedTargetCount++;
                    }
                }
            }
            if (updatable && !activeTarget && actor.kind == 108) {
                bonusActorCount++;
            }
            if (updatable && actor.isVehicle()) {
                // A dead or non-interacting actor, or a dead player, loses its companion instead.
                if (actor.health > 0 && !actor.canInteract(false) && player.health > 0) {
                    byte selRange = 2;
                    int aimRow = 0;
                    int selOffset;
                    if (actor.isFormation() && actor.isInState(82)) {
                        selOffset = 55;
                        // Middle of the hit box; + binds before >>, so a top of 1000 and a bottom
                        // of 3000 give 2000.
                        aimRow = actor.hitBox[3] + actor.hitBox[1] >> 1;
                    } else {
                        selOffset = selRange;
                        aimRow = actor.worldY;
                    }
                    actor.showCompanionAt(selOffset, 0, aimRow);
                    actor.companion.owner = actor;
                    // The companion sits 7680 (30 << 8) inside the view edge opposite the side the
                    // actor's left bound is on, and flag 1 records which edge.
                    if (actor.bounds[0] > Game.viewRect[0]) {
                        actor.companion.clearFlags(1);
                        actor.companion.worldX = Game.viewRect[2] - 7680;
                    } else {
                        actor.companion.worldX = Game.viewRect[0] + 7680;
                        actor.companion.addFlags(1);
                    }
                    if (drawable || actor.isFormation() && actor.isInState(83)) {
                        actor.unlinkCompanion();
                    } else {
                        actor.linkCompanion();
                    }
                } else {
                    actor.unlinkCompanion();
                    actor.releaseCompanion();
                }
            }
            if (drawable) {
                insertDrawActor(actor);
            }
        }

        // Clears entries left over from a longer list in the previous frame, so the list ends in
        // null right after activeTargetCount entries, unless they fill it.
        int slot = activeTargetCount;
        while (slot < activeTargetActors.length && activeTargetActors[slot] != null) {
            activeTargetActors[slot++] = null;
        }
        // Behaviours run only after every list above is rebuilt, so each updateBehavior sees this
        // frame's engage list and counters; an exception from one actor is swallowed so the rest
        // still update.
        for (int i = 0; i < unitCount; i++) {
            if (units[i] != null) {
                try {
                    units[i].updateLogic();
                } catch (Exception ignored) {
                }
            }
            boolean running = Game.running;

        }

    }

    private void playAnimation(short[][] anims) {
        // -1 marks a state with no animation for this variant (stats[14]), and then nothing below
        // runs.
        if (anims[this.state][this.stats[14]] != -1) {
            // actionPending makes the new sequence start only once; it is cleared after the
            // sequence is chosen.
            if (this.actionPending) {
                if (this.state == 24) {
                    short[][] animTable = Actor.animTable;
                    boolean conditionA = (this.flags & 0x10) != 0;
                    if (conditionA) {
                        GLLib.debugTrace();
                        int ownY = this.worldY;
                        int playerOwnerY = player.owner.worldY;
                        this.setSequence(22, 1);
                    } else if (this.timers[7] == 64) {
                        if (this.worldY > this.waypoint.posY) {
                            this.setSequence(animTable[0][this.stats[14]], 1);
                        } else {
                            this.setSequence(animTable[1][this.stats[14]], 1);
                        }
                    } else {
                        if (this.worldY > this.waypoint.posY) {
                            if (!hasAnyBit(this.flags, 524288)) {
                                this.setSequence(animTable[1][this.stats[14]], 1);
                            } else {
                                this.setSequence(30, 1);
                            }
                        } else if (!hasAnyBit(this.flags, 524288)) {
                            this.setSequence(animTable[0][this.stats[14]], 1);
                        } else {
                            this.setSequence(30, 1);
                        }
                    }
                } else {
                    // The last entry of a state's row is passed along as the second argument, not
                    // played as a frame.
                    this.setSequenceWithReset(anims[this.state][this.stats[14]], anims[this.state][anims[this.state].length - 1], true);
                }
                this.actionPending = false;
            }

            // Only on the step from state 26 or 14 into state 5; attacker must be set then,
            // because its facing picks the side, 2560 away, where the effect appears.
            if ((this.previousState == 26 || this.previousState == 14) && this.state == 5) {
                Actor fx = createEffect(1, 0, 0, 56, -1, 109, player.level + 1, 100);
                fx.setWorldPosition(this.worldX + (this.attacker.isFacingRight() ? (-2560) : 2560), this.worldY);
                fx.setSequenceWithReset(109, 1, true);
                // Heavy units give the effect half the magnitude of the others.
                fx.stats[15] = (short) (this.isHeavyUnit() ? -10240 : -20480);
                fx.partner = this;
                fx.setGrounded(player.isFacingRight());
            } else {
                this.spawnEffect(-1, null);
            }

        }
    }

    static int[] scaledRect(int[] rect, boolean zoom) {
        int[] crect = new int[4];
        {
            crect[0] = toScreenX(rect[0], true);   // Left
            crect[1] = screenOffset(rect[1], true);   // Top
            crect[2] = toScreenX(rect[2], true);   // Right
            crect[3] = screenOffset(rect[3], true);   // Bottom
        };
        return crect;
    }

    private void spawnShot(int px, int py) {
        // The previous shot is moved to state 4 and gets sequence stats[6] + 7 before a new one
        // takes its place.
        if (this.currentShot != null) {

            currentShot.moveBy(4);
            currentShot.setSequence(this.currentShot.stats[6] + 7, 1);
        }
        this.currentShot = createEffect(5, this.worldX, this.worldY, px, 0, py, player.level, 100);
        this.currentShot.partner = this;
        this.attempts++;
        // Apart from state 57's strikes, attempts is only increased here, so every shot from the
        // third on is locked.
        if (this.attempts >= 3) {
            this.currentShot.isLocked = true;
        }
        this.currentShot.setSequenceWithReset(this.currentShot.getSequence(), 1, true);
        this.currentShot.addFlags(2048);
    }

    private static boolean isAreaClear(int x, int y) {
        int[] is = new int[4];
        clearRect(is);
        // Box 30 << 8 to each side and above the point, 6 << 8 below it.
        is[0] = x - 7680;
        is[2] = x + 7680;
        is[1] = y - 7680;
        is[3] = y + 1536;
        return isRectWithin(is, Game.viewRect);
    }

    private boolean canStandAt(int x, int y) {
        return hasCollisionAt(x, y, 0);
    }

    /**
     * Searches between the two heights for a free spot at the edge of the view.
     *
     * @return the found height, or -1
     */
    private int findLandingY(int targetY, int startY) {
        int[] box = new int[4];
        int offset = this.scaleByPercent(-7680);
        int[] view = Game.viewRect;
        int lookH = this.scaleByPercent(2560);
        int startX, stepY;
        if (targetY < startY) {
            startX = targetY - offset;
            stepY = lookH;
        } else {
            startX = targetY + offset;
            stepY = -lookH;
        }

        this.updateBounds(2);
        int baseX;
        if (this.bounds[2] > view[2]) {
            baseX = view[2] - offset;
        } else {
            baseX = offset + view[0];
        }

        // The probe box is centred on baseX, next to the view edge the object's right bound is
        // past, or the left edge otherwise.
        box[0] = this.scaleByPercent(-7680) + baseX;
        box[2] = baseX + this.scaleByPercent(7680);
        box[1] = this.scaleByPercent(-7680) + startX;
        box[3] = startX + this.scaleByPercent(1536);
        // lookH must not scale to zero, since it divides. A height gap of 25600 with lookH 2560
        // gives 10 probes, each moving the box one lookH toward startY.
        int steps = GLLib.abs(targetY - startY) / lookH;
        for (int step = 0; step < steps; step++) {
            if (applyGroundState(box, this) == 0 && !intersects(box, player.bodyBox)) {
                // Returns the foot height, the box bottom less the scaled 1536 added above.
                return box[3] - this.scaleByPercent(1536);
            }
            fillRectRange(box, 0, stepY);
        }
        return -1;
    }

    private static boolean isClearAt(int x, int y) {
        int[] is = new int[4];
        clearRect(is);
        is[0] = x - 7680;
        is[2] = x + 7680;
        is[1] = y - 7680;
        is[3] = y + 1536;
        return intersects(is, cameraLimits);
    }

    private boolean hasHealthBelow(int value, int percent) {
        // The product is taken before the division to keep precision: with getSubtype 200 and
        // percent 25 the limit is 50.
        return value < getSubtype(this) * percent / 100;
    }

    private void playHitEffect(int moduleIndex, int soundId) {
        if (getAnimation().collectPoints(getFrameId(), moduleIndex, spawnOffset) != null) {
            Game.playSound(soundId, 1, 0, 3);
        }
    }

    private static int getSortKey(Actor actor) {
        if (actor.isVehicle()) {
            // Vehicles with bit 8 set sort at the player's ground height, not their own.
            return (actor.flags & 1 << 8) != 0 ? player.worldY : actor.worldY;
        }
        return actor.worldY - actor.yOffset;
    }

    public static int evaluateSide(Actor actor, int range, boolean nearIsCloser) {
        int nearOthers = 0;
        int nearAttackers = 0;
        int farOthers = 0;
        int farAttackers = 0;
        for (int n = 0; n < activeTargetCount; n++) {
            // Only vehicles not in state 33 are counted; nearIsCloser chooses whether near means closer
            // or farther than range.
            if (activeTargetActors[n].isVehicle() && !activeTargetActors[n].isInState(33)) {
                int dist = distance(activeTargetActors[n].worldX, activeTargetActors[n].worldY, actor.worldX,
                        actor.worldY);
                if (nearIsCloser ? dist < range : dist > range) {
                    if (activeTargetActors[n].isAttackedBy(actor)) {
                        nearAttackers++;
                    } else {
                        nearOthers++;
                    }
                } else if (activeTargetActors[n].isAttackedBy(actor)) {
                    farAttackers++;
                } else {
                    farOthers++;
                }
            }
        }
        // Returns 16 or 1. The side with more attackers in the near group wins, a nonzero near tie
        // follows the actor's facing, and a near tie at zero lets the far group decide, where a
        // tie gives 1.
        if (nearAttackers != nearOthers) {
            return nearAttackers > nearOthers ? 16 : 1;
        }
        if (nearAttackers != 0) {
            return actor.isFacingRight() ? 16 : 1;
        }
        return farAttackers > farOthers ? 16 : 1;
    }

    private static int applyGroundState(int[] box, Actor actor) {
        int top = 0;
        int bottom = 0;
        int result = 0;
        result = checkCollisions(box, actor, -1);
        {
            // target is read right after checkCollisions, so this must stay directly after that
            // call.
            if (result == 0 && actor.isVehicle()) {
                actor.floor = target;

                // Only kinds 91 and 92 give ground limits; for any other kind top and bottom stay
                // 0.
                if (target.kind == 91) {
                    top = target.bounds[1];
                    bottom = target.bounds[3];
                } else if (target.kind == 92) {
                    top = target.stats[7] << 8;
                    bottom = target.stats[11] << 8;
                }

                if (actor.kind != 28) {
                    actor.timers[18] = top;
                    actor.timers[19] = bottom;
                    // timers[16] and [17] hold the room from the body top up to the top limit and
                    // from the bottom limit to the body bottom; kind 28 keeps its old values.
                    actor.timers[16] = actor.bodyBox[1] - top;
                    actor.timers[17] = bottom - actor.bodyBox[3];
                }
            }
        }
        return result;
    }

    public static Actor createActor(int x, int y, int spriteId, int reserved, int animId, int layer,
            int percent) {
        return createEffect(-1, x, y, spriteId, -1, animId, layer, percent);
    }

    public static Actor refreshPosition(Actor actor, boolean keepLine) {
        if (actor.attacker != null) {
            actor.attacker.clearFlags(2048);
        }
        // Facing is flipped and the attacker's flag 2048 dropped only for the search, so
        // findTarget looks the other way; both are restored in reverse order after it.
        actor.toggleFacing();
        Actor found = searchTarget(actor, -1, true, keepLine);
        actor.toggleFacing();
        if (actor.attacker != null) {
            actor.attacker.addFlags(2048);
        }
        return found;
    }

    private static void spawnBonus(int kmtype, int x, int y, int amount, int value,
            boolean is_flag) {
        short[] data = new short[17];
        data[0] = 9;
        data[1] = 9000;
        data[2] = (short) (x >> 8);
        data[3] = (short) (y >> 8);
        data[4] = 20;
        data[5] = -1;
        data[7] = -1;
        data[8] = (short) 840;
        data[9] = (short) player.level;
        data[10] = (short) value;
        data[11] = -1;
        data[12] = (short) (kmtype);

        data[15] = 0;
        int sequence = 5;
        int timer6 = 2;
        int timer7 = 2;
        int timer8 = 2;

        // Types 0, 3 and 8 spawn amount bonuses. Otherwise amount above 200 or 100 selects a
        // bigger sequence and the rest goes into data[14]: 250 gives one bonus with data[14] = 50.
        // 100 or less gives one plain bonus.
        if (kmtype == 0) {
            data[14] = 1;
            sequence = 5;
            timer6 = 2;
            timer7 = 2;
            timer8 = 2;
        } else if (kmtype == 3) {
            data[15] = 1;
            sequence = 5;
            timer6 = 2;
            timer7 = 2;
            timer8 = 2;
        } else if (kmtype == 8) {
            data[16] = 1;
            sequence = 5;
            timer6 = 2;
            timer7 = 2;
            timer8 = 2;
        } else if (amount > 200) {
            timer6 = 0;
            timer7 = 0;
            timer8 = 0;
            sequence = 3;
            amount -= 200;
            data[14] = (short) amount;
            amount = 1;
        } else if (amount > 100) {
            amount -= 100;
            data[14] = (short) amount;
            sequence = 4;
            timer6 = 1;
            timer7 = 1;
            timer8 = 1;
            amount = 1;
        } else {
            amount = 1;
        }

        data[6] = (short) (sequence);
        for (int n = 0; n < amount; n++) {
            if (kmtype == 3) {
                timer6 = 6;
                timer7 = 6;
                timer8 = 6;
                sequence = 6;
            } else if (kmtype == 8) {
                timer6 = 43;
                timer7 = 43;
                timer8 = 43;
                sequence = 43;
            }
            Actor bonus = createActor(9, data);
            bonus.initState();
            int tries = 0;
            int hit = -2;
            // retry random spots around the origin until one is free and inside the walk area
            while (hit != 0) {
                // Tries spots up to 38400 (150 << 8) left or right and 20480 (80 << 8) up or down;
                // a spot counts only if both the body and hit boxes are free and it lies in
                // walkArea. After 21 tries the player's position is used.
                bonus.setWorldPosition(GLLib.random(-38400, 38400) + x, GLLib.random(-20480, 20480) + y);
                bonus.updateBounds(100);
                hit = checkCollisions(bonus.bodyBox, bonus, -1);
                if (hit == 0) {
                    if (containsPoint(bonus.worldX, bonus.worldY, Game.playArea)) {
                        bonus.updateBounds(0);
                        hit = checkCollisions(bonus.hitBox, bonus, -1);
                    } else {
                        hit = -2;
                    }
                }
                if (++tries > 20) {
                    bonus.setWorldPosition(player.worldX, player.worldY);
                    GLLib.log("Bonus has no position to stand..");
                    break;
                }
            }
            bonus.timers = new int[12];
            bonus.timers[0] = x;
            bonus.timers[1] = y;
            // timers[2] and [3] keep the spot that was found, while the bonus itself starts at the
            // origin below.
            bonus.timers[2] = bonus.worldX;
            bonus.timers[3] = bonus.worldY;
            bonus.timers[5] = GLLib.random(0, 10);
            bonus.timers[4] = 0;
            bonus.timers[6] = timer6;
            bonus.timers[7] = timer7;
            bonus.timers[8] = timer8;
            bonus.timers[9] = 128;
            if (is_flag) {
                bonus.timers[11] = 2;
                bonus.timers[9] = 1;
            } else {
                bonus.timers[11] = 0;
            }
            bonus.setWorldPosition(x, y);
            bonus.setSequence(sequence, -1);
            bonus.moveBy(1);
        }
    }

    /**
     * Computes a module box of the animation in world coordinates.
     *
     * @param adjust
     *            whether the frame offset is added to the box
     */
    private void adjustBox(int animId, int frameId, int moduleId, int[] box, int transform, boolean adjust) {
        Sprite frameCellSet = getAnimation();
        // Only the low three bits of transform reach getFrameRectOverride; bit 0 and bit 1 also
        // flip the sign of the x and y frame offsets.
        frameCellSet.getAFrameRectOverride(animId, frameId, moduleId, box, transform & (1 << 0 | 1 << 1 | 1 << 2),
                false);
        if (adjust) {
            if ((transform & 1 << 0) != 0) {
                box[0] -= frameCellSet.getAFrameOffsetX(animId, frameId);
            } else {
                box[0] += frameCellSet.getAFrameOffsetX(animId, frameId);
            }
            if ((transform & 1 << 1) != 0) {
                box[1] -= frameCellSet.getAFrameOffsetY(animId, frameId);
            } else {
                box[1] += frameCellSet.getAFrameOffsetY(animId, frameId);
            }
        }
        box[0] <<= 8;
        box[1] <<= 8;
        box[2] <<= 8;
        box[3] <<= 8;
        // Width and height become right and bottom after the shift: x 3, width 10 gives 768 to
        // 3328.
        box[2] += box[0];
        box[3] += box[1];
        if (Game.useScreenCoords()
                && (kind == 20 || kind == 18 || kind == 22 || kind == 23 || kind == 21
                || kind == 26 || kind == 24 || kind == 25)) {
            // These kinds are placed by screen position; a zero posX or posY forces that position
            // to be recomputed first.
            if (posX == 0 || posY == 0) {
                this.updateScreenPosition();
            }
            box[0] += posX << 8;
            box[1] += posY << 8;
            box[2] += posX << 8;
            box[3] += posY << 8;
            shrinkRect(box, this.stats[10]);
        } else {
            box[0] += worldX;
            box[1] += worldY;
            box[2] += worldX;
            box[3] += worldY;
        }
    }

    private static void drawBox(int color, int[] rect) {
        // A rect with equal left and right is not drawn.
        if (rect[0] != rect[2]) {
            GLLib.setColor(color);
            int left = toScreenX(rect[0], true);
            int top = screenOffset(rect[1], true);
            int right = toScreenX(rect[2], true);
            int bottom = screenOffset(rect[3], true);
            GLLib.drawRect((float) left, (float) top, (float) (right - left), (float) (bottom - top));
        }
    }

    private void setOwner(Actor partner, int phase) {
        this.moveBy(35);
        this.timers[15] = 0;
        this.timers[13] = 0;
        this.partner = partner;
        this.phase = phase;
    }

    public static void runSpriteScript(short[] data) {
        short main = data[0];
        short x = data[2];
        short y = data[3];
        short col = 0;
        short rows = 0;
        short xStep = 0;
        short yStep = 0;
        short cr = 0;
        short rc = 0;
        if (main == 24) {
            col = data[15];
            rows = data[16];
            xStep = data[17];
            yStep = data[18];
            cr = data[19];
            rc = data[20];
        } else if (main == 26) {
            col = data[15];
            rows = data[16];
            xStep = data[17];
            yStep = data[18];
            cr = data[19];
            rc = data[20];
        }
        // Only types 24 and 26 read a grid; for any other type col stays 0 and nothing is created.
        // Item (i, j) lands at x + i * xStep + j * rc, so x 10, xStep 4, rc 1 gives 21 for (2, 3).
        // data[2] and data[3] are left at the last item.
        for (int i = 0; i < col; i++) {
            for (int j = 0; j < rows; j++) {
                data[2] = (short) (x + i * xStep + rc * j);
                data[3] = (short) (y + j * yStep + cr * i);
                createActor(main, data);
            }
        }
    }

    static boolean sweepHits(int x, int y, int endX, int endY, int[] rect) {
        int distanceX = GLLib.abs(endX - x);
        int distanceY = GLLib.abs(endY - y);
        int nx = x > endX ? x - distanceX : x;
        int ny = y > endY ? y - distanceY : y;
        // A sweep whose bounding box misses the rect is rejected before the corner tests.
        if (!GLLib.intersectsRect(rect, nx, ny, nx + distanceX, ny + distanceY)) {
            return false;
        }
        int x1 = rect[0];
        int y1 = rect[1];
        int x2 = rect[2];
        int y2 = rect[1];
        int x3 = rect[0];
        int y3 = rect[3];
        int x4 = rect[2];
        int y4 = rect[3];
        int side1 = sideOf(x, y, endX, endY, x1, y1);
        int side2 = sideOf(x, y, endX, endY, x2, y2);
        int side3 = sideOf(x, y, endX, endY, x3, y3);
        int side4 = sideOf(x, y, endX, endY, x4, y4);
        // It is a hit unless all four corners lie strictly on one side of the line; a corner on
        // the line counts as a hit.
        return !(side1 > 0 && side2 > 0 && side3 > 0 && side4 > 0)
                && !(side1 < 0 && side2 < 0 && side3 < 0 && side4 < 0);
    }

    public static boolean containsPoint(int x, int y, int[] rect) {
        // Edges count as inside.
        if (x < rect[0] || x > rect[2]) {
            return false;
        }
        if (y > rect[3] || y < rect[1]) {
            return false;
        }
        return true;
    }

    public static Actor createSprite(int type, int variant, int slot5, int slot6, int slot7, int slot8) {
        // slot8 is split into its low and high 16 bits in the last two entries.
        short[] data = {7000, 7001, 0, 0, 960, (short) slot5, (short) slot6, (short) slot7,
            (short) slot8, (short) (slot8 >> 16)};
        return createActor(7000, data);
    }

    private boolean showCompanion(int animId, int x, int y, int reserved, boolean attach) {
        boolean shown = false;
        // A negative animId shows nothing and returns false.
        if (animId >= 0) {
            // The companion is created only once, with type group + 6000, and later calls reuse
            // it.
            if (this.companion == null) {
                short type = (short) (this.group + 6000);

                short[] data = {1, type, (short) (x >> 8), (short) (y >> 8), 18, -1,
                    (short) (animId), 0, (short) 816,
                    190, 1, -32, -32, 64, 64};
                Actor gameobject = createActor(1, data);
                gameobject.initState();
                this.companion = gameobject;
            }
            if (this.companion != null) {
                this.companion.setSequenceWithReset(animId, -1, false);
                this.companion.setWorldPosition(x, y);
                if (attach) {
                    this.companion.partner = this;
                    this.companion.stats[10] = 2;
                    this.companion.updateAI();
                }
                shown = true;
            }
        }
        return shown;
    }

    static boolean pointInPolygon(int x, int y, int[] points) {
        int numVerts = points.length;
        // Points are x, y pairs and the last vertex wraps to the first. A point is inside only if
        // no edge gives a negative cross product, so only convex polygons whose vertices run in
        // that order work; points on an edge count as inside.
        for (int n = 0; n < points.length; n += 2) {
            int ax = points[n];
            int ay = points[n + 1];
            int bx = points[(n + 2) % (numVerts)];
            int by = points[(n + 3) % (numVerts)];
            int z = (bx - ax) * (y - ay) - (x - ax) * (by - ay);
            if (z < 0) {
                return false;
            }
        }
        return true;
    }

    static boolean isHostile(Actor actor) {
        // Positive stats[15] different from the player's group, or no alliance with the player,
        // makes it hostile.
        return actor.stats[15] > 0 && actor.stats[15] != player.group
                || !player.isAlliedWith(actor);
    }

    private void setStateAll(int newState) {
        // Every child must be non-null; state 12 also gives each a random sign of one in fixed
        // point in timers[9].
        for (int n = 0; n < this.children.length; n++) {
            this.children[n].moveBy(newState);
            if (newState == 12) {
                if (GLLib.random(1, 2) == 1) {
                    this.children[n].timers[9] = GLLib.toFixed(1);
                } else {
                    this.children[n].timers[9] = GLLib.toFixed(-1);
                }
                this.children[n].timers[10] = 0;
            }
        }
    }

    /**
     * Returns the aim point for one of eight directions, relative to the camera.
     */
    private static int[] getAimOffset(int direction) {
        int x, y;
        int p = 2560;
        // Directions 0 to 7 go from the left middle through the top to the bottom left, each 2560
        // past the view edge; any other value gives the camera position.
        switch (direction) {
            case 0: {
                x = -p;
                y = Game.viewMidY;
                break;
            }
            case 1: {
                x = -p;
                y = -p;
                break;
            }
            case 2: {
                x = Game.viewMidX;
                y = -p;
                break;
            }
            case 3: {
                x = Game.viewWidth + p;
                y = -p;
                break;
            }
            case 4: {
                x = Game.viewWidth + p;
                y = Game.viewMidY;
                break;
            }
            case 5: {
                x = Game.viewWidth + p;
                y = Game.viewHeight + p;
                break;
            }
            case 6: {
                x = Game.viewMidX;
                y = Game.viewHeight + p;
                break;
            }
            case 7: {
                x = -p;
                y = Game.viewHeight + p;
                break;
            }
            default: {
                x = 0;
                y = 0;
                break;
            }
        }
        int[] result = new int[2];
        result[0] = x + Game.cameraX;
        result[1] = y + Game.cameraY;
        return result;
    }

    private void addFlag(int flag) {
        this.flags |= flag;
    }

    /**
     * Game entity with shared static lists enemies, units and candidates, each read only up to its
     * count. Each instance runs a state and phase machine chosen by kind and stats.
     */

    private void takeDamage(int amount) {
        Game.setRefresh(true);
        this.health -= amount;
        if (this.health < 0) {
            this.health = 0;
        }
        // The percentage is taken of getSubtype(this), which must be non-zero, and each quarter
        // picks a damage sequence from stats[6]+2 to +5. Example: 60 of 100 gives 60 and plays +3.
        // At zero none of these plays and the +6 sequence is set below.
        int percent = this.health * 100 / Actor.getSubtype(this);
        if (percent > 75) {
            this.setSequenceWithReset(this.stats[6] + 2, 1, true);
        } else if (percent > 50) {
            this.setSequenceWithReset(this.stats[6] + 3, 1, true);
        } else if (percent > 25) {
            this.setSequenceWithReset(this.stats[6] + 4, 1, true);
        } else if (percent > 0) {
            this.setSequenceWithReset(this.stats[6] + 5, 1, true);
        }
        this.moveBy(2);
        this.setContact(-1, null);
        Game.playSound(44);
        if (this.health <= 0) {
            this.moveBy(3);
            this.setSequence(this.stats[6] + 6, 1);
        }
    }

    private int adjustSpeed(int speed) {
        if (this.isVehicleMoving()) {
            speed *= 3;
        } else if (this.isVehicleCarrying()) {
            // Integer arithmetic: 10 becomes 8, and a speed of 1 drops to 0.
            speed = speed * 80 / 100;
        }
        return speed;
    }

    private void enterWait(int value) {
        this.moveBy(49);
        this.timers[15] = -1;
        this.timers[13] = -1;
        this.level = this.stats[9];
    }

    private void enterRetreat(int value) {
        this.moveBy(45);
        this.timers[15] = -1;
        this.timers[13] = 0;
        this.level = this.stats[9];
        this.timers[7] = value;
    }

    private void setPendingDamage(int value) {
        // This runs before the zero test, so cheat 12 also turns a zero into an update.
        if (Game.cheats[12]) {
            value = 1;
        }
        // Without timers, or with a zero value, nothing changes, including flags.
        if (this.timers != null && value != 0) {
            if (Actor.hasAnyBit(this.flags, 4096)) {
                this.flags &= -4097;
            }
            if (this.hasExtraFlag(16384)) {
                // With flag 16384 a fifth is stored, truncated: 12 stores 2.
                this.timers[51] = value / 5;
            } else {
                this.timers[51] = value;
            }
            // Flag 512 suppresses one redraw and is cleared here.
            if ((this.flags & 512) == 0) {
                Game.setRefresh(true);
            } else {
                this.flags &= -513;
            }
            if (!Actor.hasAnyBit(this.flags, 16384)) {
                this.flags |= 16384;
            }
        }
    }

    private void tryCollect(int value) {
        // Skipped entirely while in state 23.
        if (!this.isInState(23)) {
            if (!this.hasExtraFlag(16384)) {
                this.setPendingDamage(value);
                this.moveBy(5);
                this.setAnim(0);
                // The player's position at collection time is kept in timers 0 and 1.
                this.timers[0] = Actor.player.worldX;
                this.timers[1] = Actor.player.worldY;
            } else if (this.health - value <= 0) {
                this.moveBy(39);
                this.clearFlags(16384);
                this.timers[41] = 320;
            } else {
                this.setPendingDamage(value);
            }
        }
    }

    private void enterSpawn(int value) {
        this.moveBy(0);
        this.timers[13] = value;
        this.level = this.stats[9];
        // Clears flag 32768 and drops waypoint, partner and yOffset, so a respawn starts without
        // old links.
        this.flags &= -32769;
        this.waypoint = null;
        this.partner = null;
        this.yOffset = 0;
        this.timers[15] = 0;
        // Only objects without a floor go through collisionResult.
        if (this.floor == null) {
            Actor.collisionResult(this);
        }
    }

    private void setAnim(int value) {
        // A negative value selects the default from stats[15].
        if (value >= 0) {
            this.timers[20] = value;
        } else {
            int currentKind = this.kind;
            this.timers[20] = this.stats[15];
        }
    }

    static void sortUnits(int value) {
        for (int i = 0; i < Actor.enemyCount - 1; ++i) {
            for (int j = i; j < Actor.enemyCount; ++j) {
                // Sorts ascending by group and pushes group -1 to the end. After each pass slot i
                // holds the smallest remaining group. Example: groups [-1, 3, 1] become [1, 3,
                // -1].
                if ((Actor.enemies[i].group > Actor.enemies[j].group || Actor.enemies[i].group == -1) && Actor.enemies[j].group != -1) {
                    final Actor gameObject = Actor.enemies[i];
                    Actor.enemies[i] = Actor.enemies[j];
                    Actor.enemies[j] = gameObject;
                }
            }
        }
    }

    static Actor findUnitById(final int id) {
        return Actor.findById(Actor.enemies, Actor.enemyCount, id);
    }

    /**
     * Runs the same search over enemies as findUnitById.
     */
    static Actor findUnitByType(int id) {
        return Actor.findById(Actor.enemies, Actor.enemyCount, id);
    }

    private static int sideOf(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        // The sum is twice the signed triangle area, and the shift halves it, rounding toward
        // negative infinity. Example: (0,0), (2,0), (0,2) gives 4 >> 1 = 2, and reversing the
        // winding gives -2.
        return x1 * y2 - x2 * y1 + (x2 * y3 - x3 * y2) + (x3 * y1 - x1 * y3) >> 1;
    }

    /**
     * Each side's distance from the object's position is scaled to percent of its length, so
     * percent is the share kept, not removed. Example: a left edge 100 from the position at
     * percent 80 moves in by 20. Percent 0 or less, or exactly 100, leaves the rect unchanged.
     */
    private void shrinkRect(final int[] box, final int percent) {
        if (percent <= 0 || percent == 100) {
            return;
        }
        int left;
        int right;
        int top;
        int bottom;
        // In sprite-position mode distances are measured from posX and posY through toFixed,
        // otherwise from worldX and worldY as stored.
        if (Game.usesSpritePosition()) {
            left = GLLib.toFixed(this.posX) - box[0];
            right = box[2] - GLLib.toFixed(this.posX);
            top = GLLib.toFixed(this.posY) - box[1];
            bottom = box[3] - GLLib.toFixed(this.posY);
        } else {
            left = this.worldX - box[0];
            right = box[2] - this.worldX;
            top = this.worldY - box[1];
            bottom = box[3] - this.worldY;
        }
        final int shrinkLeft = left - left * percent / 100;
        final int shrinkRight = right - right * percent / 100;
        final int shrinkTop = top - top * percent / 100;
        final int shrinkBottom = bottom - bottom * percent / 100;
        box[0] += shrinkLeft;
        box[2] -= shrinkRight;
        box[1] += shrinkTop;
        box[3] -= shrinkBottom;
    }

    private static boolean isRectWithin(final int[] rectA, final int[] rectB) {
        boolean inside = true;
        // True only when the first rect lies fully within the second and neither has zero width.
        // checkMoveBlocked uses it to keep a moved box inside the world bounds.
        if (rectA[0] == rectA[2] || rectB[0] == rectB[2] || rectA[0] < rectB[0] || rectA[1] < rectB[1] || rectA[2] > rectB[2] || rectA[3] > rectB[3]) {
            inside = false;
        }
        return inside;
    }

    static int[] copyScreenRect(final int[] rect) {
        return Actor.scaledRect(rect, true);
    }

    void initState() {
        this.state = 0;
        this.phase = 0;
        // Every kind gets flag 1048576, and kind 31 clears it again below.
        this.addFlags(1048576);
        // Bounds are refreshed before the switch because kind 1 aliases all boxes to bounds.
        this.updateBounds(2);
        this.updateBounds(0);
        this.updateBounds(1);
        switch (this.kind) {
            case 0: {
                if (this.hasExtraFlag(16384)) {
                    this.addFlags(768);
                }
                // Kind 0 reaches resetBoxes only when neither flag 16384 nor flag 1024 is set.
                if (!this.hasExtraFlag(16384) && !this.hasExtraFlag(1024)) {
                    break;
                }
                return;
            }
            case 1: {
                // All four boxes become the same array as bounds, so a later write to one changes
                // all of them.
                this.bodyBox = this.bounds;
                this.attackBox = this.bounds;
                this.hitBox = this.bounds;
                this.aimBox = this.bounds;
                return;
            }
            case 2: {
                Actor.player.initStats();
                this.health = Actor.getMaxHealth();
                MenuElement.lastProgress = this.health;
                this.addFlags(1024);
                return;
            }
            case 3: {
                // Kind 3 falls through into kind 14, so resetBoxes runs twice.
                this.resetBoxes();
            }
            // falls through
            case 14: {
                this.resetBoxes();
                this.clearFlags(160);
                // i = 5, 7, 9, 11 maps to attachment slots 0 to 3. Slots already filled are kept
                // on re-initialisation.
                for (int i = 5; i <= 11; i += 2) {
                    if (this.attachments[(i - 5) / 2] == null) {
                        this.attachments[(i - 5) / 2] = Actor.findUnitByType(this.stats[i]);
                    }
                }
                return;
            }
            case 4:
            case 5: {
                this.resetBoxes();
                this.clearFlags(160);
                return;
            }
            case 6:
            case 7: {
                // 52 entries because setPendingDamage writes timers[51].
                this.timers = new int[52];
                this.state = -1;
                if (this.kind == 6) {
                    this.health = this.stats[13];
                    // Values under 60 are replaced by 60 plus GLLib.random(0, 20).
                    if (this.stats[12] < 60) {
                        this.stats[12] = (short) (GLLib.random(0, 20) + 60);
                    }
                    if (this.stats[18] != -1) {
                        this.owner = Actor.findUnitById(this.stats[18]);
                        // After the lookup this is reset to -1, so a later initialisation skips it
                        // and keeps the resolved owner.
                        this.stats[18] = -1;
                    }
                } else {
                    this.health = this.stats[13];
                    if (this.stats[19] != -1) {
                        this.owner = Actor.findUnitById(this.stats[19]);
                        this.stats[19] = -1;
                    }
                }
                if (this.anim < 0) {
                    this.anim = 0;
                }
                this.timers[29] = -1;
                this.timers[30] = -1;
                if (this.health <= 0) {
                    this.clearFlags(2048);
                }
                this.clearFlags(1024);
                return;
            }
            case 8: {
                if (this.stats[12] == 7) {
                    this.setSequenceWithReset(this.getSequence(), 1, true);
                }
                return;
            }
            case 9: {
                if (this.isSpecialTower()) {
                    (this.timers = new int[1])[0] = 3;
                } else if ((this.stats[12] == 0 || this.stats[12] == 3 || this.stats[12] == 8) && this.timers == null) {
                    this.timers = new int[12];
                    this.timers[11] = 1;
                }
                this.health = 1;
                return;
            }
            case 10: {
                if (this.stats[12] == 11) {
                    this.timers = new int[1];
                }
                this.health = this.stats[13];
                this.addFlags(768);
                // For subtype 14 the found unit becomes owner, for other subtypes partner.
                if (this.stats[12] == 14) {
                    this.owner = Actor.findUnitByType(this.stats[11]);
                } else {
                    this.partner = Actor.findUnitByType(this.stats[11]);
                }
                // Subtype 5 leaves the switch to reach resetBoxes, while the other subtypes
                // return.
                if (this.stats[12] == 5) {
                    break;
                }
                return;
            }
            case 11: {
                this.addFlags(256);
                return;
            }
            case 12:
            case 109: {
                this.resetBoxes();
                return;
            }
            case 15: {
                this.timers = new int[1];
                if (this.stats[18] == 1) {
                    final ObjectDef entry = ObjectDef.findEntry(this.stats[11]);
                    this.timers[0] = entry.posY;
                }
                return;
            }
            case 16: {
                if (!this.hasExtraFlag(1024) && !this.hasExtraFlag(8)) {
                    this.resetBoxes();
                }
                return;
            }
            case 18: {
                this.health = Actor.getMaxHealth();
                return;
            }
            case 20:
            case 21:
            case 23:
            case 26:
            case 7002: {
                return;
            }
            case 24: {
                this.resetBoxes();
                return;
            }
            case 25: {
                if (this.stats[12] == 2) {
                    (this.overlay = new SpriteSoundManager()).setAnimation(this.getAnimation());
                    this.overlay.setSequence(0, -1);
                }
                if (!this.isEmptyBuilding() && !this.isDefenseBuilding() && !this.isCastleBuilding() && !this.isMineBuilding()) {
                    return;
                }
                // leader is set only for the four building types tested above, and the last one
                // initialised wins.
                Actor.leader = this;
                return;
            }
            case 27: {
                this.timers = new int[2];
                if (this.hasExtraFlag(16)) {
                    this.moveBy(3);
                    return;
                }
                this.moveBy(0);
                return;
            }
            case 28: {
                this.timers = new int[16];
                this.timers[0] = this.stats[15];
                this.timers[1] = this.stats[16];
                this.timers[4] = 200;
                this.health = this.stats[18];
                this.moveBy(68);
                return;
            }
            case 29: {
                if (this.stats[12] != 3 && this.stats[11] != -1) {
                    this.waypoint = ObjectDef.findEntry(this.stats[11]);
                    if (this.waypoint == null) {
                        new StringBuffer("Mine.WayPoint(").append(this.group).append(")is ERROR!");
                        GLLib.debugTrace();
                    }
                }
                // Subtypes 7 to 10 get fixed starting health, and other subtypes keep theirs.
                if (this.stats[12] >= 7 && this.stats[12] <= 10) {
                    switch (this.stats[12]) {
                        case 7: {
                            this.health = 20;
                            break;
                        }
                        case 8: {
                            this.health = 200;
                            break;
                        }
                        case 9: {
                            this.health = 100;
                            break;
                        }
                        case 10: {
                            this.health = 40;
                            break;
                        }
                    }
                }
                return;
            }
            case 30: {
                if (this.stats[11] != -1) {
                    this.waypoint = ObjectDef.findEntry(this.stats[11]);
                }
                if (this.stats[12] == 1) {
                    this.health = 1;
                    return;
                }
                this.health = 0;
                return;
            }
            case 31: {
                this.health = this.stats[12];
                // Kind 31 adds bounds slot 100 and drops the flag set at the top.
                this.updateBounds(100);
                this.clearFlags(1048576);
                return;
            }
            case 32: {
                this.health = this.stats[14];
                this.timers = new int[2];
                return;
            }
            case 33: {
                this.clearFlags(16);
                this.clearFlags(65536);
                this.timers = new int[2];
                if (this.stats[12] == 2) {
                    this.timers[0] = 12;
                    this.timers[1] = 51;
                }
                return;
            }
            case 110: {
                this.health = this.stats[12];
                this.timers = new int[4];
                return;
            }
            case 111: {
                this.timers = new int[2];
                return;
            }
            case 7001: {
                if (this.stats[12] == 5) {
                    this.health = this.stats[16];
                }
                return;
            }
            default: {
                break;
            }
        }
        // Reached by default and by the breaks in kinds 0 and 10.
        this.resetBoxes();
    }

    private void applyVelocity() {
        if (Actor.timeScale != 100 && Actor.timeScale > 0) {
            // Factors other than 0 and 100 scale velocity and acceleration and store the result
            // back, so the scaling compounds. Example: velX 200 at 50 becomes 100, and a second
            // call leaves 50.
            this.velX = this.velX * Actor.timeScale / 100;
            this.velY = this.velY * Actor.timeScale / 100;
            this.accel = this.accel * Actor.timeScale / 100;
        }
        // yOffset takes the acceleration only on the ground and outside attack mode. Otherwise
        // only the plane position moves.
        if (!this.isFlying() && !Actor.attackMode) {
            this.worldX += this.velX;
            this.worldY += this.velY;
            this.yOffset += this.accel;
            return;
        }
        this.worldX += this.velX;
        this.worldY += this.velY;
    }

    private void updateScript() {
        // While an effect runs, the state switch is skipped. The null test is repeated after
        // update() before isFinished is called.
        if (this.effect != null) {
            this.effect.update(GLLib.frameTime);
            if (this.effect != null && this.effect.isFinished()) {
                this.effect = null;
            }
            return;
        }
        switch (this.state) {
            case 1: {
                if (this.isEnded()) {
                    Game.runScript(this.stats[12]);
                    break;
                }
                break;
            }
            case 0: {
                // Each moving vehicle whose attack box touches these bounds calls moveBy(1) and
                // advances the sequence, so several vehicles advance it several times.
                for (int i = 0; i < Actor.unitCount; ++i) {
                    if (Actor.units[i].isVehicleMoving()) {
                        Actor.units[i].updateBounds(1);
                        if (Actor.intersects(Actor.units[i].attackBox, this.bounds)) {
                            this.moveBy(1);
                            this.setSequence(this.getSequence() + 1, 1);
                        }
                    }
                }
                break;
            }
        }
    }

    public static boolean isQuest2Done() {
        boolean done = false;
        // -10 in column 1 of a quest row marks it done, while quest 4 uses -50.
        if (Actor.questTable[2][1] == -10) {
            done = true;
        }
        return done;
    }

    public static boolean isQuest3Done() {
        return Actor.questTable[3][1] == -10;
    }

    private static boolean isQuest4Done() {
        return Actor.questTable[4][1] == -50;
    }

    private void refreshQuest() {
        // Siege units with stats[13] of 0, 1 and 2 drive quests 2, 3 and 4. Each is set only if
        // not already done.
        if (this.isSiegeUnit()) {
            if (this.stats[13] == 0) {
                if (!isQuest2Done()) {
                    Actor.setQuest(2, -1, -10);
                }
            } else if (this.stats[13] == 1) {
                if (!isQuest3Done()) {
                    Actor.player.questActive = true;
                    Actor.setQuest(3, -1, -10);
                }
            } else if (this.stats[13] == 2 && !isQuest4Done()) {
                Actor.setQuest(4, -1, -50);
            }
            final int maxHealth = Actor.getMaxHealth();
            // Health at or above the maximum is set to the maximum and mirrored to lastProgress.
            if (Actor.player.health >= maxHealth) {
                MenuElement.lastProgress = (Actor.player.health = maxHealth);
            }
        }
    }

    private void updateSiege() {
        int index = 0;
        boolean grounded = true;
        this.updateBounds(1);
        this.updateBounds(0);
        this.updateBounds(100);
        // timers[3] is a cooldown in updates, and state 0 and each rush reset it to 160.
        if (this.timers[3] > 0) {
            this.timers[3]--;
        }
        switch (this.state) {
            case 0: {
                this.refreshQuest();
                this.timers[3] = 160;
                this.moveBy(1);
                break;
            }
            case 1: {
                this.faceTarget(Actor.player);
                if (!this.checkPlayerHit()) {
                    if (this.timers[3] <= 0 && Actor.approxDistance(this.worldX - Actor.player.worldX, this.worldY - Actor.player.worldY) < 25600) {
                        this.timers[3] = 160;
                        this.moveBy(15);
                        int playerX = Actor.player.worldX;
                        // The target is GLLib.toFixed(90) from the player on the boss's side,
                        // moving horizontally only.
                        this.setVelocity(GLLib.toFixed(this.worldX < Actor.player.worldX ? -90 : 90) + playerX - this.worldX, 0);
                        // A collision at the next step cancels the move before updatePosition.
                        if (this.hasCollisionAt(this.worldX + this.velX, this.worldY + this.velY, 0)) {
                            this.stopMovement();
                        }
                        this.updatePosition();
                        this.faceTarget(Actor.player);
                        break;
                    }
                    this.setState(2, true, 0);
                    this.timers[0] = 5;
                }
                break;
            }
            case 2: {
                if (!this.checkPlayerHit()) {
                    switch (this.phase) {
                        case 0: {
                            this.timers[0]--;
                            if (this.timers[0] < 0) {
                                int[] worldBounds = Game.worldBounds;
                                Actor.checkCollisions(this.bodyBox, this, -1);
                                int[] area = Actor.copyBox(Actor.target.bounds);
                                Actor.clip(area, worldBounds);
                                int[] candidates = Actor.copyBox(area);
                                // The candidate area is the clipped target bounds inset by 20480
                                // on both sides.
                                candidates[0] += 20480;
                                candidates[2] -= 20480;
                                // Probe points lie 58880 + 12800 beyond the player on each side,
                                // and a side counts only if its probe lies in the inset area.
                                int leftX = Actor.player.worldX - 58880 - 12800;
                                int rightX = Actor.player.worldX + 58880 + 12800;
                                boolean leftInside = this.containsPoint(leftX, Actor.player.worldY, candidates);
                                boolean rightInside = this.containsPoint(rightX, Actor.player.worldY, candidates);
                                int playerX = Actor.player.worldX;
                                int areaRight = area[2];
                                // Addition binds tighter than the shift, and the shift tighter
                                // than the comparison, so this tests whether the player is left of
                                // the area's horizontal midpoint.
                                int playerOnLeft = playerX < area[0] + areaRight >> 1 ? 1 : 0;
                                int selfOnLeft = this.worldX < Actor.player.worldX ? 1 : 0;
                                int pickLeft;
                                // When both probe points fit, the boss stays on the side it
                                // already occupies. With only one fitting it takes that side, and
                                // with neither it goes opposite the player's half of the area.
                                if (leftInside && rightInside) {
                                    if (selfOnLeft != 0) {
                                        pickLeft = 1;
                                    } else {
                                        pickLeft = 0;
                                    }
                                } else if (leftInside) {
                                    pickLeft = 1;
                                } else if (!rightInside && !leftInside && playerOnLeft == 0) {
                                    pickLeft = 1;
                                } else {
                                    pickLeft = 0;
                                }
                                if (pickLeft != 0) {
                                    // The chosen side's range ends 58880 short of the player.
                                    candidates[2] = Actor.player.worldX - 58880;
                                } else {
                                    candidates[0] = Actor.player.worldX + 58880;
                                }
                                // Cutting the range at the player's position can invert it near an
                                // edge. Swapping passes GLLib.random the low bound first.
                                if (candidates[0] > candidates[2]) {
                                    int swap = candidates[0];
                                    candidates[0] = candidates[2];
                                    candidates[2] = swap;
                                }
                                int found = 0;
                                int tries = 0;
                                // pick a random free spot, giving up after 1000 tries
                                while (found == 0) {
                                    tries++;
                                    int randX = GLLib.random(candidates[0], candidates[2]);
                                    int randY = GLLib.random(candidates[1], candidates[3]);
                                    if (!this.hasCollisionAt(randX, randY, 0)) {
                                        this.timers[1] = randX;
                                        this.timers[2] = randY;
                                        this.setState(2, true, 1);
                                        found = 1;
                                    }
                                    // After more than 1000 failed draws the dash is dropped and
                                    // moveBy(1) runs, so the loop always ends even when the range
                                    // holds no free spot.
                                    if (found == 0 && tries > 1000) {
                                        this.moveBy(1);
                                        found = 1;
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            this.faceToward(this.timers[1]);
                            // The arrival radius equals the per-step speed of 2560 set below, so
                            // the boss stops instead of stepping past the target spot.
                            if (Actor.approxDistance(this.timers[1] - this.worldX, this.timers[2] - this.worldY) < 2560) {
                                this.setState(2, true, 2);
                                break;
                            }
                            int angle = GLLib.atan2(this.timers[1] - this.worldX, this.timers[2] - this.worldY);
                            this.setOrder(GLLib.cos(angle) * 2560 >> 8, GLLib.sin(angle) * 2560 >> 8, 0);
                            break;
                        }
                        case 2: {
                            this.faceTarget(Actor.player);
                            if (this.isEnded()) {
                                this.moveBy(1);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            case 3: {
                if (this.isEnded()) {
                    this.moveBy(1);
                }
                break;
            }
            case 4:
            case 5:
            case 6:
            case 8: {
                this.updateHeading();
                if (!this.checkPlayerHit() && this.isEnded()) {
                    this.centerOnBounds(true, false);
                    this.moveBy(1);
                }
                break;
            }
            case 7: {
                if (this.isEnded() && !Actor.player.isInState(17)) {
                    this.moveBy(1);
                    // grounded is always true here, so the boss is grounded exactly when not
                    // facing right.
                    this.setGrounded(this.isFacingRight() ? false : grounded);
                }
                break;
            }
            case 9: {
                this.health = 0;
                // The player's attacker link is cleared when it points here.
                if (Actor.player.attacker == this) {
                    Actor.player.attacker = null;
                }
                this.updateHeading();
                if (this.isEnded()) {
                    this.moveBy(10);
                    Actor.startTimer(4, 400);
                }
                break;
            }
            case 10: {
                this.health = 0;
                if (Actor.player.attacker == this) {
                    Actor.player.attacker = null;
                }
                if (this.isEnded()) {
                    this.clearFlags(160);
                    // A dead player skips the spawn of states 11 and 12 and goes straight to
                    // moveBy(17).
                    if (Actor.player.health <= 0) {
                        this.moveBy(17);
                        break;
                    }
                    this.moveBy(11);
                }
                break;
            }
            case 11: {
                Game.playSound(48);
                this.spawnGroup(false, Game.sprites[46], 47, 1);
                this.moveBy(12);
                Actor.player.updateStats();
                Actor.player.addFlags(131072);
                break;
            }
            case 12: {
                int finished = 0;
                // index starts at 0 from its declaration at the top. The state moves on only when
                // every child is in state 13.
                for (; index < this.children.length; index++) {
                    if (this.children[index].isInState(13)) {
                        finished++;
                    }
                }
                if (finished >= this.children.length) {
                    this.moveBy(17);
                    Actor.player.clearFlags(131072);
                }
                break;
            }
            case 13: {
                if (Actor.player.attacker == this && Actor.player.isInState(23)) {
                    if (Actor.player.getSequence() == 57) {
                        this.moveBy(14);
                    }
                    break;
                }
                this.moveBy(1);
                break;
            }
            case 14: {
                this.updateHeading();
                if (!this.checkPlayerHit() && Actor.player.attacker != null && Actor.player.attacker != this) {
                    this.moveBy(1);
                }
                break;
            }
            case 15: {
                if (Actor.intersects(Actor.player.hitBox, this.attackBox)) {
                    Actor.player.takeDamage(100, this);
                }
                if (this.isEnded()) {
                    this.moveBy(1);
                }
                break;
            }
            case 16: {
                this.updateHeading();
                if (this.isEnded() && this.phase == 0) {
                    this.setState(16, true, 1);
                    break;
                }
                if (this.isEnded() && this.phase == 1) {
                    this.centerOnBounds(true, false);
                    this.moveBy(1);
                }
                break;
            }
            case 17: {
                // Rewards are given only while the player is alive, and release and sound 31
                // happen either way.
                if (Actor.player.health > 0) {
                    if (this.stats[13] == 0) {
                        Actor.addCounter(7, 1);
                        Actor.completeQuest(2);
                        Actor.grantReward(4);
                    } else if (this.stats[13] == 1) {
                        Actor.player.questActive = false;
                        Actor.completeQuest(3);
                        Actor.addReward(Actor.getRewardAmount());
                        Actor.player.updateStats();
                    } else if (this.stats[13] == 2) {
                        Actor.completeQuest(4);
                        Actor.addScore(1000);
                        Actor.player.updateStats();
                    }
                }
                this.release();
                Game.playSound(31);
                break;
            }
            default: {
                break;
            }
        }
        // Blocked movement is cancelled before updatePosition, and stopMovement afterwards keeps
        // velocity from carrying into the next update.
        this.checkMoveBlocked();
        this.updatePosition();
        this.stopMovement();
        if (this.hasLeaderFlag()) {
            this.release();
        }
    }

    private void checkMoveBlocked() {
        // State 2 skips the check. The body box, shifted by the velocity, must stay fully inside
        // worldBounds.
        if ((this.velX != 0 || this.velY != 0) && !this.isInState(2)) {
            int[] box = Actor.copyBox(this.bodyBox);
            Actor.fillRectRange(box, this.velX, this.velY);
            if (this.hasCollisionAt(this.worldX + this.velX, this.worldY + this.velY, 0) || !Actor.isRectWithin(box, Game.worldBounds)) {
                this.stopMovement();
            }
        }
    }

    private boolean checkPlayerHit() {
        boolean hit = false;
        if (!this.isInState(9)) {
            // candidates includes the player as well as projectiles. Only the first entry whose
            // attack box touches this hit box is handled.
            for (int i = 0; i < Actor.candidateCount; i++) {
                Actor other = Actor.candidates[i];
                other.updateBounds(1);
                if (Actor.intersects(other.attackBox, this.hitBox)) {
                    int damage;
                    if (other == Actor.player) {
                        // Returning here ends the scan, so pool entries after the player are not
                        // tested this update.
                        if (!Actor.player.isAttacking() || Actor.player.isInState(19) && Actor.player.attacker != this) {
                            return hit;
                        }
                        damage = Actor.player.attackPower();
                        if (this.health - damage <= 0) {
                            Game.playSound(20);
                            this.health = 0;
                            this.moveBy(9);
                            if (Actor.player.attacker == this) {
                                Actor.player.attacker = null;
                            }
                            return true;
                        }
                        Game.setRefresh(true);
                        if (Actor.player.isInState(14)) {
                            Game.playSound(44);
                            this.moveBy(5);
                        } else if (Actor.player.isInState(16)) {
                            Game.playSound(44);
                            this.moveBy(6);
                        } else {
                            // This branch returns before the health deduction at the end of the
                            // method, so this attack knocks the boss back without lowering health.
                            // hit becomes true only for a leftward push and is passed to
                            // setGrounded.
                            if (Actor.player.isInState(17)) {
                                Game.playSound(23);
                                this.moveBy(7);
                                int pushX;
                                if (Actor.player.isFacingRight()) {
                                    pushX = 20480;
                                } else {
                                    pushX = -20480;
                                }
                                this.setVelocity(pushX, 0);
                                if (this.hasCollisionAt(this.worldX + this.velX, this.worldY + this.velY, 0)) {
                                    this.stopMovement();
                                }
                                if (pushX < 0) {
                                    hit = true;
                                }
                                this.setGrounded(hit);
                                this.updatePosition();
                                return true;
                            }
                            if (Actor.player.isInState(19)) {
                                Game.playSound(44);
                                this.moveBy(8);
                            } else {
                                Game.playSound(44);
                                this.moveBy(4);
                            }
                        }
                        this.faceTarget(Actor.player);
                    } else {
                        // Among non-player entries only kind 7001 with subtype 3 deals damage,
                        // taken from its stats[16].
                        if (other.kind != 7001 || other.stats[12] != 3) {
                            continue;
                        }
                        damage = other.stats[16];
                        if (this.health - damage <= 0) {
                            this.health = 0;
                            this.moveBy(9);
                            return true;
                        }
                        this.moveBy(4);
                    }
                    // Cheat 12 turns every hit into one point, as it forces the value to 1 in
                    // setPendingDamage.
                    int loss = Game.cheats[12] ? 1 : damage;
                    this.health -= loss;
                    return true;
                }
            }
        }
        return hit;
    }

    /**
     * Shared type for the game's actors. Each static array is paired with a count, and only that many
     * leading entries are live. Positions and boxes carry 8 fractional bits.
     */

    public static boolean layeredDraw;
    static int debugLevel;
    boolean drawPlain;

    private void updateGroupSequence() {
        switch (state) {
            case 0:
                setLocked(true);
                timers[0] = 1;
                moveBy(1);
                Game.playSound(48);
                break;
            case 1:
            case 2:
            case 6:
            case 8:
                {
                    int readyCount = 0;
                    // Each waiting state advances only once every child reports state 11. With no
                    // children the check passes at once, but state 6 then divides by
                    // children.length, so it needs at least one child.
                    for (int index = 0; index < children.length; index++) {
                        if (children[index].isInState(11)) {
                            readyCount++;
                        }
                    }
                    if (readyCount >= children.length) {
                        if (state == 2) {
                            moveBy(3);
                            setGroupState(13);
                            break;
                        }
                        if (state == 1) {
                            moveBy(2);
                            setGroupState(12);
                            break;
                        }
                        if (state == 6) {
                            Actor target = null;
                            if (stats[16] > 0) {
                                target = findUnitById(stats[16]);
                            }
                            if (target != null) {
                                partner = target;
                                moveBy(7);
                                timers[1] = 0;
                                // The mode comes from the partner when it is kind 27, otherwise
                                // from this object's stats[18].
                                short s = target.kind == 27 ? target.stats[13] : stats[18];
                                int angleStep = 360 / children.length;
                                for (int childIndex = 0; childIndex < children.length; childIndex++) {
                                    int mode = s;
                                    // Each child's previous destination (timers 5 and 6) becomes
                                    // its start (3 and 4), and the next point (7 and 8) becomes
                                    // its destination.
                                    children[childIndex].timers[3] = children[childIndex].timers[5];
                                    children[childIndex].timers[4] = children[childIndex].timers[6];
                                    children[childIndex].timers[5] = children[childIndex].timers[7];
                                    children[childIndex].timers[6] = children[childIndex].timers[8];
                                    // Modes 3 to 10 and 11 to 18 choose slot mode - 3 or mode - 11
                                    // as the start point, then act as mode 0 or mode 1.
                                    if (mode >= 3 && mode <= 10) {
                                        mode -= 3;
                                        int[] slot = getSlotPosition(mode);
                                        children[childIndex].timers[3] = slot[0];
                                        children[childIndex].timers[4] = slot[1];
                                        mode = 0;
                                    } else if (mode >= 11 && mode <= 18) {
                                        mode -= 11;
                                        int[] slot = getSlotPosition(mode);
                                        children[childIndex].timers[3] = slot[0];
                                        children[childIndex].timers[4] = slot[1];
                                        mode = 1;
                                    }
                                    if (mode == 0) {
                                        // The step count is recomputed only when a child changes
                                        // mode, so repeated moves in the same mode keep their
                                        // count.
                                        if (children[childIndex].timers[1] != mode) {
                                            children[childIndex].timers[13] = getStepCount(mode, children[childIndex].timers[0]);
                                        }
                                        children[childIndex].timers[14] = GLLib.distance(children[childIndex].timers[5] - children[childIndex].timers[3],
                                                children[childIndex].timers[6] - children[childIndex].timers[4]);
                                    } else if (mode == 1) {
                                        children[childIndex].timers[13] = 0;
                                        if (children[childIndex].timers[1] != mode) {
                                            children[childIndex].timers[14] = getStepCount(mode, children[childIndex].timers[0]);
                                        }
                                    } else if (mode == 2) {
                                        // Mode 2 spreads the children evenly around a circle. With
                                        // 4 children angleStep is 90, giving start angles 0, 90,
                                        // 180 and 270. With 7 it is 51, and the remaining 3
                                        // degrees go unused. timers[14] must not be 0 for the
                                        // division below.
                                        children[childIndex].timers[14] = getStepCount(mode, children[childIndex].timers[0]);
                                        children[childIndex].timers[13] = angleStep * childIndex;
                                        children[childIndex].timers[15] = children[childIndex].timers[12] / children[childIndex].timers[14];
                                    }
                                    children[childIndex].timers[1] = mode;
                                }
                                break;
                            }
                            // When stats[16] is not positive or no object has that id, the
                            // sequence jumps to step 9 and group state 13.
                            moveBy(9);
                            setGroupState(13);
                            break;
                        }
                        if (state == 8) {
                            // State 8 uses the partner stored in state 6 without checking it for
                            // null.
                            moveBy(9);
                            if (partner.kind == 27) {
                                partner.moveBy(3);
                            }
                            partner.setActive();
                            partner.addFlags(32);
                            setGroupState(13);
                        }
                    }
                    break;
                }
            // Once the current animation ends, animation stats[6] loops, or stats[6] + 1 when flag
            // 16384 is set.
            case 3:
                if (isEnded()) {
                    moveBy(4);
                    if (hasExtraFlag(16384)) {
                        setSequence(stats[6] + 1, -1);
                        break;
                    }
                    setSequence(stats[6], -1);
                }
                break;
            case 4:
                if (hasExtraFlag(16384)) {}
                break;
            case 5:
                clearFlags(32);
                setLocked(false);
                timers[0] = 0;
                moveBy(6);
                break;
            case 7:
                // timers[1] counts down one call at a time before the step. State 6 sets it to 0.
                if (timers[1] > 0) {
                    timers[1]--;
                    break;
                }
                moveBy(8);
                setGroupState(10);
                Game.playSound(48);
                break;
            case 9:
                complete();
                break;
            default:
                break;
        }
    }

    private void updateGaugeGame() {
        switch (state) {
            case 0:
                // The game starts when the player's bounds overlap this object's, or at once in
                // depth mode. stats[16] and stats[17] become the target band.
                updateBounds(2);
                if (!intersects(player.bounds, bounds) && !Game.isDepthMode()) {
                    break;
                }
                Game.startDialog(stats[18]);
                addFlags(832);
                state = 1;
                Game.gaugeMin = stats[16];
                Game.gaugeMax = stats[17];
                break;
            case 1:
                if (Game.gaugeRunning) {
                    state = 2;
                }
                break;
            case 2:
                if (cooldown > 0) {
                    cooldown--;
                }
                // Taps inside button 0 are not counted. Each counted tap adds 30 to the gauge and
                // 15 to the secondary value.
                if (Game.keysPressed[0] && !Game.isPointerIn(0, MenuElement.getElement(0).getTouchArea())) {
                    // While hint 21 shows, taps count only with no menu open. The first consumed
                    // tap switches to hint 22 and holds it for 16 calls.
                    if (Actor.isHintActive(21)) {
                        if (Game.activeMenu == null) {
                            Game.gaugeValue += 30;
                            Game.gaugeSecondary += 15;
                        }
                        if (Game.consumeTap()) {
                            cooldown = 16;
                            Actor.clearHint(21);
                            Actor.showHint(22, 0, -1, 64, -1);
                        }
                    } else if (Actor.isHintActive(22) && cooldown == 0) {
                        if (Game.activeMenu != null) {
                            Actor.clearHint(22);
                        }
                    } else {
                        Game.gaugeValue += 30;
                        Game.gaugeSecondary += 15;
                    }
                }
                // While hint 22 shows, the gauge neither decays nor takes taps. Otherwise it loses
                // 2 and 1 per call, so tapping on every call nets +28.
                if (!Actor.isHintActive(22)) {
                    Game.gaugeValue -= 2;
                    Game.gaugeSecondary--;
                }
                if (Game.gaugeValue < 100) {
                    Game.gaugeValue = 100;
                }
                if (Game.gaugeSecondary < 50) {
                    Game.gaugeSecondary = 50;
                }
                // This equals gaugeValue. The band check in state 3 reads it.
                Game.gaugeLevel = Game.gaugeValue * 100 / 100;
                // gaugeTickInterval must not be 0. Pausing freezes both the tick sound and the
                // countdown.
                if (Game.gaugeTimer % Game.gaugeTickInterval == 0 && !Game.isPaused()) {
                    Game.playSound(61);
                }
                if (!Game.isPaused()) {
                    Game.gaugeTimer--;
                }
                if (Game.gaugeTimer <= 0) {
                    state = 3;
                    Game.gaugeRunning = false;
                    Game.stopGauge();
                    Game.playSound(62);
                }
                break;
            case 3:
                // The game succeeds when the level lies inside the band, with both ends included.
                if (Game.gaugeLevel <= stats[17] && Game.gaugeLevel >= stats[16]) {
                    spawnBonus(0, worldX, worldY, Game.successReward, stats[10], true);
                } else {
                    spawnBonus(0, worldX, worldY, Game.failReward, stats[10], true);
                }
                completedGames = Game.increment(completedGames, 1);
                // Rewards go back to 20 and 2 after each game, so a changed reward lasts for one
                // game only.
                Game.successReward = 20;
                Game.failReward = 2;
                complete();
                break;
            default:
                break;
        }
    }

    private void updateTrigger() {
        // The trigger fires once, because complete() runs on the first contact where the player
        // can interact. A stats[13] of -1 means no dialog is shown.
        if (intersects(player.bodyBox, bounds) && player.canActivate()) {
            player.interact();
            if (stats[13] != -1) {
                Game.playSound(19);
                Game.startDialog(stats[13]);
            }
            complete();
        }
    }

    private void drawObject() {
        if (getAnimation() != null) {
            if (attachments != null && isBuilding()) {
                showAttachments(false);
            }
            getAnimation().setPaletteIndex(anim);
            if (kind == 24) {
                GLLib.pushEffect(18);
                GLLib.setAutoFlush(false);
                GLLib.setEffectParam(18, 0, -1);
                GLLib.setEffectParam(18, 2, 255);
                GLLib.setEffectParam(18, 1, 100);
                GLLib.setEffectParam(18, 3, timers[0]);
                GLLib.setEffectParam(18, 4, stats[10]);
            } else {
                setScale(stats[10]);
            }
            if (!usesSimpleDraw() && !drawPlain) {
                if (Game.isDepthMode()) {
                    GLLib.setAutoFlush(false);
                }
                // Flag 4096 clips drawing to the bounds of the first kind-109 unit. If there is
                // none, the rect stays empty and the object draws unclipped. The clip returns to
                // the full screen afterwards, and clipRect is shared by all objects.
                if (hasExtraFlag(4096)) {
                    clearRect(clipRect);
                    for (int i = 0; i < unitCount; i++) {
                        if (units[i].kind == 109) {
                            clipRect = copyBox(units[i].bounds);
                            break;
                        }
                    }
                    if (!isEmptyRect(clipRect)) {
                        GLLib.setClip((clipRect = scaledRect(clipRect, true))[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
                    }
                    paint();
                    GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                } else {
                    boolean highlight;
                    if (!hidden) {
                        if (kind == 10) {
                            if (stats[12] == 6) {
                                highlight = isInState(1);
                            } else if (stats[12] == 2) {
                                highlight = isInState(1);
                            } else {
                                highlight = false;
                            }
                        } else if (kind == 29) {
                            if (stats[12] >= 7 && stats[12] <= 10) {
                                highlight = cooldown > 0;
                            } else {
                                highlight = false;
                            }
                        } else if (isEnemy()) {
                            highlight = isInState(90);
                        } else {
                            highlight = false;
                        }
                    } else {
                        highlight = false;
                    }
                    // cooldown doubles as the pulse state for highlighted objects, so any other
                    // write to it restarts or skips the pulse.
                    if (highlight) {
                        int color;
                        if (kind == 29) {
                            // Kind 29 cycles through three colours by cooldown % 3 while cooldown
                            // is positive.
                            int phase = cooldown % 3;
                            color = phase == 1 ? -1056964609 : phase == 2 ? -2130706433 : -1;
                        } else {
                            int baseColor = 16777215;
                            int step = 8;
                            if (isEnemy()) {
                                step = 30;
                                baseColor = 16711680;
                            }
                            // Bit 0x100 marks the fading half of the pulse; the low byte is the alpha.
                            if ((cooldown & 0x100) == 0) {
                                cooldown = step + cooldown;
                                if (cooldown >= 192) {
                                    cooldown |= 0x100;
                                }
                            } else {
                                // Both steps return to exactly 0: step 8 peaks at 192 and step 30
                                // at 210, and each peak is a multiple of its step. A remainder
                                // would go negative here, and masking it with 0xff would wrap it
                                // to a near-opaque alpha.
                                cooldown = (cooldown & 0xff) - step;
                                if (cooldown <= 0) {
                                    cooldown &= 0xff;
                                } else {
                                    cooldown |= 0x100;
                                }
                            }
                            color = (cooldown & 0xff) << 24 | baseColor;
                        }
                        GLLib.pushEffect(19);
                        GLLib.setEffectParam(19, 0, color);
                        GLLib.setEffectParam(19, 1, 1);
                    }
                    paint();
                    if (highlight) {
                        GLLib.popEffect(19);
                    }
                }
                if (this.aura != null && isBuilding() && stats[12] == 1) {
                    this.aura.setScale(getScale());
                    this.aura.setPosition(posX, posY);
                    this.aura.paint();
                } else if (this.aura != null && (showsAura() || auraOnBounds())) {
                    // The aura is raised by the object's height: the bounds height converted from
                    // fixed point, or the hitBox height shifted down to pixels.
                    this.aura.setPosition(posX, posY - (auraOnBounds() ? GLLib.fromFixed(bounds[3] - bounds[1]) : hitBox[3] - hitBox[1] >> 8));
                    this.aura.paint();
                }
            } else {
                SpriteSoundManager source;
                if (kind == 18 && this.aura != null) {
                    source = this.aura;
                } else {
                    source = this;
                }
                // stats[10] holds the scale from updatePerspective. A value of 100 or a negative
                // value draws the frame unscaled.
                if (stats[10] != 100 && stats[10] >= 0) {
                    source.getAnimation().paintFrameScaled(GLLib.graphics, source.getFrameId(), posX, posY, extraFlags, stats[10]);
                } else {
                    source.getAnimation().paintFrame(GLLib.graphics, source.getFrameId(), posX, posY, extraFlags);
                }
                if (kind == 18 && overlay != null) {
                    overlay.setPosition(posX, posY);
                    overlay.paint();
                }
            }
            getAnimation().setPaletteIndex(-1);
            if (Game.isDepthMode()) {
                GLLib.popEffect(18, true);
            }
        }
        if (kind == 0 && timers != null) {
            GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
    }

    static void drawDebugZones() {
        if (Game.debugFlags[4]) {
            for (int i = 0; i < unitCount; i++) {
                Actor object = units[i];
                if (object.kind == 92) {
                    int x1 = toScreenX(object.stats[6], false);
                    int y1 = screenOffset(object.stats[7], false);
                    int x2 = toScreenX(object.stats[8], false);
                    int y2 = screenOffset(object.stats[9], false);
                    int x3 = toScreenX(object.stats[10], false);
                    int y3 = screenOffset(object.stats[11], false);
                    int x4 = toScreenX(object.stats[12], false);
                    int y4 = screenOffset(object.stats[13], false);
                    GLLib.setColor(-256);
                    GLLib.drawLine(x1, y1, x2, y2);
                    GLLib.drawLine(x2, y2, x3, y3);
                    GLLib.drawLine(x3, y3, x4, y4);
                    GLLib.drawLine(x4, y4, x1, y1);
                } else if (object.kind == 91) {
                    int x1 = toScreenX(object.bounds[0], true);
                    int y1 = screenOffset(object.bounds[1], true);
                    int x2 = toScreenX(object.bounds[2], true);
                    int y2 = screenOffset(object.bounds[3], true);
                    GLLib.setColor(-256);
                    GLLib.drawRect((float) x1, (float) y1, (float) (x2 - x1), (float) (y2 - y1));
                } else if (object.kind == 3 || object.kind == 93) {
                    object.posX = toScreenX(object.bounds[0], true);
                    object.posY = screenOffset(object.bounds[1], true);
                    drawBox(16711680, object.bounds);
                    GLLib.setColor(0);
                    GLLib.fillRect(object.posX, object.posY, 30.0F, 10.0F);
                    GLLib.setColor(-1);
                    GLLib.drawString(Integer.toString(object.group), object.posX, object.posY, 20);
                    if (object.kind == 93) {
                        GLLib.drawString(Integer.toString(object.timers[0]), object.posX, object.posY, 36);
                    }
                }
            }
        }
    }

    private void drawDebug() {
        if (kind < 8000) {
            if (Game.debugFlags[3]) {
                if (group != player.group) {
                    updateBounds(1);
                    updateBounds(100);
                    updateBounds(99);
                }
                if (hasCollisionShape() && getAnimation().countPoints(getFrameId(), 0) == 4) {
                    GLLib.setColor(-256);
                    // spawnOffset is reused as scratch for frame points, and pointScratch holds
                    // four screen x,y pairs.
                    getAnimation().collectPoints(getFrameId(), 0, spawnOffset);
                    scalePoints(4);
                    for (int i = 0; i < 4; i++) {
                        pointScratch[i << 1] = toScreenX(worldX + spawnOffset[i << 1], true);
                        pointScratch[(i << 1) + 1] = screenOffset(worldY + spawnOffset[(i << 1) + 1], true);
                    }
                    // This loop draws edges 0-1, 1-2 and 2-3. The next line closes the quad from
                    // point 3 back to point 0.
                    for (int i = 0; i < 6; i += 2) {
                        GLLib.drawLine(pointScratch[i], pointScratch[i + 1], pointScratch[i + 2], pointScratch[i + 3]);
                    }
                    GLLib.drawLine(pointScratch[6], pointScratch[7], pointScratch[0], pointScratch[1]);
                }
                switch (kind) {
                    case 0:
                        drawBox(16711680, hitBox);
                        break;
                    case 2:
                        drawBox(16711935, bounds);
                        drawBox(16711680, hitBox);
                        drawBox(0, attackBox);
                        drawBox(255, bodyBox);
                        drawBox(16776960, aimBox);
                        // 51200 and 25600 are 200 and 100 units, so the 400 by 200 ellipse is
                        // centred on the position.
                        GLLib.drawEllipse(toScreenX(worldX - 51200, true), screenOffset(worldY - 25600, true), 400, 200, 400, 200);
                        GLLib.fillRect(toScreenX(worldX, true), screenOffset(worldY, true), 2.0F, 2.0F);
                        break;
                    case 6:
                    case 7:
                    case 28:
                    case 110:
                        drawBox(16711935, bounds);
                        drawBox(16711680, hitBox);
                        drawBox(0, attackBox);
                        drawBox(255, bodyBox);
                        drawBox(16776960, aimBox);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 30:
                    case 7001:
                        drawBox(16711680, hitBox);
                        drawBox(0, attackBox);
                        drawBox(255, bodyBox);
                        break;
                    case 15:
                        drawBox(16711935, bounds);
                        drawBox(16711680, hitBox);
                        break;
                    case 18:
                    case 21:
                    case 23:
                    case 25:
                    case 26:
                        if (Game.isDepthMode()) {
                            GLLib.setColor(-1);
                            int[] rect = null;
                            if (kind == 21 || kind == 23 || kind == 26 || kind == 18) {
                                rect = hitBox;
                            }
                            if (rect != null) {
                                GLLib.drawRect((float) (rect[0] >> 8), (float) (rect[1] >> 8), (float) (rect[2] - rect[0] >> 8),
                                        (float) (rect[3] - rect[1] >> 8));
                            }
                            GLLib.drawRect((float) (bounds[0] >> 8), (float) (bounds[1] >> 8), (float) (bounds[2] - bounds[0] >> 8),
                                    (float) (bounds[3] - bounds[1] >> 8));
                            GLLib.drawString(new StringBuffer("cZ:").append(Game.cameraZ >> 8).append("  aZ:").append(worldZ >> 8)
                                    .append("  ").append(worldZ - Game.cameraZ >> 8).append(" ").append(getSequence()).toString(),
                                    bounds[0] >> 8, (bounds[1] >> 8) - 10, 20);
                        }
                        if (!Game.isDepthMode()) {
                            drawBox(16711935, bounds);
                            drawBox(16711680, hitBox);
                            drawBox(0, attackBox);
                            drawBox(255, bodyBox);
                            drawBox(16776960, aimBox);
                        }
                        break;
                    case 29:
                        drawBox(16711935, bounds);
                        drawBox(16711680, hitBox);
                        drawBox(255, bodyBox);
                        break;
                    case 31:
                        drawBox(16711680, bounds);
                        drawBox(255, bodyBox);
                        break;
                    default:
                        break;
                }
            }
            if (Game.debugFlags[2]) {
                GLLib.setColor(0);
                GLLib.fillRect(posX, posY, 30.0F, 10.0F);
                GLLib.setColor(-1);
                GLLib.drawString(Integer.toString(group), posX, posY, 20);
                GLLib.setColor(-65536);
                GLLib.drawLine(posX - 10, posY, posX + 10, posY);
                GLLib.drawLine(posX, posY - 10, posX, posY + 10);
                if (getAnimation() != null) {
                    for (int i = 0; i < 6; i++) {
                        if (getFrameId() >= 0) {
                            int n = getAnimation().countPoints(getFrameId(), i);
                            if (n > 0) {
                                getAnimation().collectPoints(getFrameId(), i, spawnOffset);
                                scalePoints(n);
                                GLLib.setColor(colorTable[i]);
                                for (int p = 0; p < n; p++) {
                                    int px = posX + (spawnOffset[p << 1] >> 8);
                                    int py = posY + (spawnOffset[(p << 1) + 1] >> 8);
                                    GLLib.drawLine(px - 10, py, px + 10, py);
                                    GLLib.drawLine(px, py - 10, px, py + 10);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Projects the world position onto the screen and returns the depth scale.
    private int updatePerspective() {
        int depth = worldZ - Game.cameraZ >> 8;
        int scale;
        // At depth 0 the screen position and stats[10] keep their old values, and 0 is returned,
        // which also avoids dividing by zero.
        if (depth == 0) {
            scale = 0;
        } else {
            // Scale is |(depth - 300) * 2000 / (depth * -280)| with integer division. Depth 20
            // gives 100, depth 100 gives 14 and depth 300 gives 0. The offset from the screen
            // centre is multiplied by scale / 50, so a scale of 50 leaves it unchanged.
            scale = (depth - 300) * 20 * 100 / (depth * -280);
            if (scale < 0) {
                scale = -scale;
            }
            this.posX = ((worldX >> 8) - Game.centerX) * scale / 50;
            posY = (-(worldY >> 8) + 255 - Game.centerY) * scale / 50;
            this.posX += Game.centerX;
            posY += Game.centerY;
            if ((kind == 22 || kind == 20 || kind == 24 && stats[12] == 0) && scale < 150 && Game.swayEnabled) {
                // swayDivisor must not be 0. For example, scale 50 with a divisor of 100 shifts by
                // 100 * 100 / 100 = 100 pixels.
                this.posX += (scale - 150) * (scale - 150) / Game.swayDivisor;
            }
            if (kind == 24 && stats[12] == 2) {
                scale <<= 2;
                posY -= 26;
                if (scale < 150 && Game.swayEnabled) {
                    int swayX = (scale - 150) * (scale - 150) * 100 / Game.swayDivisor;
                    int swayY = (scale - 150) * (scale - 150) * 90 / 150;
                    // swayY can round to 0 below 150: scale 149 gives 1 * 90 / 150 = 0. The
                    // fallbacks keep the division below defined.
                    if (swayX == 0) {
                        swayX = 100;
                    }
                    if (swayY == 0) {
                        swayY = 90;
                    }
                    timers[0] = GLLib.clampScale(scale * swayX / swayY);
                    int baseX = this.posX;
                    this.posX = (isFacingRight() ? -swayY / 75 + swayX / 80 : swayY / 75 + swayX / 80) + baseX;
                }
                // With sway off, timers[0] winds down by one per call instead of jumping to 0.
                if (timers[0] != 0 && !Game.swayEnabled) {
                    timers[0]--;
                }
            } else if (kind == 24 && (stats[12] == 1 || getSequence() == 9)) {
                scale <<= 2;
                timers[0] = scale;
            } else if (kind == 24) {
                timers[0] = scale;
            }
            if (kind == 23) {
                if (hasAnyBit(flags, 1)) {
                    scale *= 3;
                }
                // With both bits set the scale is multiplied by 6.
                if (hasAnyBit(flags, 2)) {
                    scale <<= 1;
                }
            }
            if (kind == 25) {
                scale <<= 2;
            }
            if (kind == 21) {
                scale <<= 2;
            }
            if (kind == 18) {
                scale = scale * 80 / 100;
            }
            if (kind == 7002) {
                scale = scale * 75 / 100;
            }
            // While bonusActive is set, kind 18 keeps its stored scale. Every other kind stores
            // the new scale on each call.
            if (kind != 18 || kind == 18 && !bonusActive) {
                stats[10] = (short) scale;
            }
        }
        return scale;
    }

    public static void setTimeScale(int value) {
        debugLevel = -1;
        Actor.timeScale = value;
    }

    public static void resetDelay(int value) {
        delayTimer = 3;
        allKindsActive = false;
    }

    private static void addBonus(int amount) {
        bonusTotal += amount;
        Actor player = Actor.player;
        int multiplier;
        lookup: {
            // Points are doubled only when the player's state is outside 58 to 62 and matches
            // column 0 of one of the first 19 stateTable rows. Otherwise the multiplier is 0 and
            // only bonusTotal grows.
            if (player.state < 58 || player.state > 62) {
                int index = 0;
                while (true) {
                    if (index < 19) {
                        if (player.state != Actor.playerStateTable[index][0]) {
                            index++;
                            continue;
                        }
                    } else {
                        index = -1;
                    }
                    if (index != -1) {
                        multiplier = 2;
                        break lookup;
                    }
                    break;
                }
            }
            multiplier = 0;
        }
        Actor.addScore(multiplier * amount);
        // The counter updates only while the total is positive.
        if (bonusTotal > 0) {
            MenuElement.updateHud(0, bonusTotal);
        }
        dataBuffer[1] = 96;
    }

    private boolean canBeHit() {
        boolean result = false;
        if (Game.isDepthMode()) {
            // && binds tighter than ||, so flag 64 makes the object hittable anywhere. With flag
            // 16 it must lie within 40960 (160 units) in front of the camera in depth mode, or
            // overlap the camera bounds otherwise.
            if (worldZ < Game.cameraZ + 40960 && worldZ > Game.cameraZ && hasExtraFlag(16) || hasExtraFlag(64)) {
                result = true;
            }
        } else if (hasExtraFlag(64)) {
            result = true;
        } else if (hasExtraFlag(16) && intersects(bounds, Game.cameraBounds)) {
            result = true;
        }
        return result;
    }

    private boolean isInAttackRange() {
        // 30720 is 120 units, and 20224 is 79 units for kind 24. Kind 21 gets half as much again,
        // 46080 or 180 units. Flag 128 ignores range.
        int range = 30720;
        if (kind == 24) {
            range = 20224;
        }
        int reach = kind == 21 ? range + (range >> 1) : range;
        return worldZ < reach + Game.cameraZ && worldZ > Game.cameraZ && hasExtraFlag(32) || hasExtraFlag(128);
    }

    /**
     * Only enemies are updated here.
     */
    static void updateAll() {
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].updateLogic();
        }
    }

    static void drawAll() {
        Actor[] list = Actor.candidates;
        int count = Actor.candidateCount;
        // The player is drawn after the object it stands on or rides.
        if (player != null && (player.attacker != null && player.attacker.isVehicle() && player.level == player.attacker.level && player.worldY <= player.attacker.worldY
                && GLLib.fromFixed(player.attacker.worldY - player.worldY) <= 3 && player.isStanding() && player.attacker.canStandOn()
                || player.isInState(8) && player.partner != null && player.partner.isVehicle() && player.partner.isInState(33))) {
            // If the ride target comes before the player, the loop stops with no swap, because the
            // target already draws first. If the player comes first, the last matching target
            // after it is swapped into the player's slot, so the player draws over it.
            int targetIndex = 0;
            int lastTarget = count;
            int playerIndex = count;
            while (true) {
                if (targetIndex >= count) {
                    targetIndex = lastTarget;
                    break;
                }
                Actor object = list[targetIndex];
                if (object == player.attacker || object == player.partner && player.isInState(8)) {
                    if (playerIndex == count) {
                        break;
                    }
                    lastTarget = targetIndex;
                }
                if (object == player) {
                    playerIndex = targetIndex;
                }
                targetIndex++;
            }
            if (targetIndex > playerIndex) {
                Actor object = list[playerIndex];
                list[playerIndex] = list[targetIndex];
                list[targetIndex] = object;
            }
        }
        // With layered drawing on, this pass skips raised vehicles, the player, kind 7001 and
        // buildings. The second pass draws them on top. Flag 2097152 forces an object into this
        // pass and keeps it out of the second.
        for (int i = 0; i < count; i++) {
            Actor object = list[i];
            // A null slot inside count is reported and ends the pass, so later objects are not
            // drawn this frame.
            if (object == null) {
                GLLib.debugTrace();
                break;
            }
            if (!layeredDraw || object.hasExtraFlag(2097152) || (!object.isVehicle() || !object.isRaised()) && player != object && object.kind != 7001 && !object.isBuilding()) {
                object.render();
                object.drawDebug();
            }
        }
        if (layeredDraw) {
            for (int i = 0; i < count; i++) {
                Actor object = list[i];
                if (object == null) {
                    GLLib.debugTrace();
                    return;
                }
                if (!object.hasExtraFlag(2097152)) {
                    if (object.isVehicle() && object.isRaised() || player == object || object.kind == 7001 || object.isBuilding()) {
                        object.render();
                        object.drawDebug();
                    }
                }
            }
        }
    }

    static void clearAll() {
        // Every list is released before the counts are zeroed, since the counts mark how many
        // leading entries are live.
        releaseAll(enemies);
        releaseAll(units);
        releaseAll(candidates);
        releaseAll(activeTargetActors);
        enemyCount = 0;
        unitCount = 0;
        candidateCount = 0;
        activeTargetCount = 0;
    }

	// Pushes this object back when it crowds the player it is locked on.
	private void keepDistance() {
		if (!isInState(11) && !isInState(29) && !isInState(26) && !isInState(33) && !isInState(34) && !isInState(41) && !isInState(53) && !isInState(44) && !isInState(45) && !isInState(54)
				&& !isInState(23) && !isInState(38) && !isInState(17) && !isInState(39) && !isInState(10) && !isInState(65) && !isInState(18) && (state < 5 || state > 9)) {
			int minDist = scaleByPercent(20480);
			// distance() is shifted by 8 so it compares in the same fixed-point units as minDist
			// and the positions used below.
			int dist = distance(worldX + velX, worldY + velY, player.worldX, player.anchorY) << 8;
			if (attacker != null && attacker == player && dist < minDist) {
				if (isFacingRight()) {
					// Moving by this velX puts this object exactly minDist to the right of the
					// player; the other branch puts it minDist to the left.
					velX = minDist + player.worldX - worldX;
				} else {
					velX = -minDist + player.worldX - worldX;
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
				Actor other = candidates[i];
				if ((other == player || other.kind == 7001) && canEngage()) {
					if (other == player && player.stats[10] == stats[10] && !player.isInState(3)) {
						player.updateBounds(1);
						int[] box = copyBox(player.hitBox);
						if (!player.isGrabbing() && player.attacker != this || !facesPoint(player.worldX) && !isInState(23) && !isInState(56) && (!isInState(40) || phase != 3)
								&& !player.isInState(24) && !player.isGrabbing() && !isAligned(player)) {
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
								if (player.isInState(13) || player.isInState(14) || player.isInState(15) || player.isInState(16) || player.isInState(24)) {
									if (isAgileUnit()) {
										if (!player.isInState(13) && !player.isInState(14) || GLLib.random(0, 100) > 50 || hasAnyBit(flags, 262144)
												|| hasAnyBit(flags, 1048576)) {
											if (!isGuarding() && (!isNearEdge() || (hasAnyBit(flags, 262144) || player.isInState(15)) && !hasAnyBit(flags, 1048576))) {
												retreat(true);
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
											if (isInState(47) && phase == 0) {
												hitStun(player.attackPower());
												moveBy(60);
												timers[43] = stats[15];
												return true;
											}
											if (isInState(60)) {
												spawnEffect(0, player);
												hitStun(player.attackPower());
												// This reacts but still returns false, so the caller
												// also runs its normal update this frame.
												return engaged;
											}
											if (hasAnyBit(flags, 1048576)) {
												hitKnockdown(player.attackPower());
												return true;
											}
											if (!isInState(3) && !isInState(4)) {
												moveBy(38);
												return true;
											}
											hitStun(player.attackPower());
											spawnEffect(1, player);
											return engaged;
										}
										if (isHeavyUnit()) {
											if (isInState(65)) {
												// The effect goes at the horizontal centre of
												// attackBox and a quarter of the way down, e.g. top
												// 0 and bottom 400 gives y 100.
												spawnEffect(1, player).setWorldPosition(attackBox[0] + attackBox[2] >> 1, attackBox[1] * 3 + attackBox[3] >> 2);
												return engaged;
											}
											if (!isInState(43) && !isInState(39) && !isInState(14) && !isInState(26)) {
												moveBy(38);
												return true;
											}
											if (hasAnyBit(flags, 1048576)) {
												clearFlags(1048576);
											}
											hitKnockdown(player.attackPower());
											return true;
										}
									}
								}
								if (isHeavyUnit()) {
									if (player.isInState(33)) {
										hitStun(player.attackPower());
										moveBy(39);
										return true;
									}
									if (isInState(38) && player.isInState(17)) {
										moveBy(38);
										return true;
									}
								}
								if (player.isInState(21)) {
									int power = player.attackPower();
									if (!isInState(16)) {
										moveBy(16);
										hitStun(power);
										timers[7] = 0;
									}
								} else if (player.isInState(36)) {
									applyDamage(player.attackPower(), 0);
									if (!player.atFrame(4)) {
										spawnEffect(7, player);
									}
								} else if (player.isSpecialAttacking()) {
									if (!player.isInState(58) && !player.isInState(60)) {
										if (player.isInState(59)) {
											if (isInReach(player)) {
												spawnEffect(6, player).setWorldPosition(attackBox[0] + attackBox[2] >> 1, player.hitBox[1] + player.hitBox[3] >> 1);
												applyDamage(player.attackPower(), 0);
											}
										} else if (player.isInState(61)) {
											if (player.getSequence() != player.sequenceForState(player.state) && player.attacker != this) {
												return engaged;
											}
											if (player.getSequence() != player.sequenceForState(player.state)) {
												hitStun(player.attackPower());
												return true;
											}
											moveBy(10);
											hitStun(Actor.scaledDuration(300));
											spawnEffect(6, player).setWorldPosition(attackBox[0] + attackBox[2] >> 1, attackBox[1] + attackBox[3] >> 1);
										} else {
											moveBy(10);
											hitStun(player.attackPower());
										}
									} else {
										applyDamage(player.attackPower(), 0);
									}
								} else if (player.isInState(19)) {
									if (isHeavyUnit() && !hasAnyBit(flags, 1048576)) {
										moveBy(38);
									} else {
										if (isHeavyUnit()) {
											clearFlags(1048576);
										}
										hitStun(player.attackPower());
										moveBy(43);
									}
								} else if (player.isInState(35)) {
									moveBy(43);
								} else {
									if (player.isInState(17)) {
										if (isHeavyUnit() && !isInState(38)) {
											moveBy(38);
											return true;
										}
										applyDamage(player.attackPower(), 0);
										stopMovement();
										return true;
									}
									if (isArmoredUnit() && player.isInState(33)) {
										hitKnockdown(player.attackPower());
										if (!hasAnyBit(flags, 1048576)) {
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
			if (!Game.isPaused()) {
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
			timers[0] = worldX;
			timers[1] = this.worldY;
			timers[2] = waypoint.posX;
			timers[3] = waypoint.posY;
			timers[6] = GLLib.atan2(waypoint.posX - worldX, waypoint.posY - this.worldY);
			timers[14] = this.stats[10];
			timers[15] = extraFlags;
			phase = 1;
			if (!hasAnyBit(flags, 524288)) {
				setSequence(animTable[0][this.stats[14]], 1);
			}
		} else if (phase == 1) {
			// Bit 0 of the flags saved in phase 0 decides setGrounded for the whole hop.
			setGrounded((timers[15] & 1) != 0);
			if (isEnded()) {
				if (hasAnyBit(flags, 524288)) {
					updateBounds(2);
					// A blocked landing that is not touching the player's attack box switches to
					// state 67 instead of landing.
					if (collisionResult(this) != 0 && !intersects(bounds, player.attackBox)) {
						stopMovement();
						moveBy(67);
					} else {
						setWorldPosition(timers[2], timers[3]);
						this.stats[10] = (short) waypoint.flags;
						setSequence(32, 1);
						createEffect(1, 0, 0, 35, 0, 8, player.level + 1, 100).setWorldPosition(worldX, this.worldY);
						phase = 2;
					}
				} else {
					setWorldPosition(timers[2], timers[3]);
					this.stats[10] = (short) waypoint.flags;
					setSequence(animTable[1][this.stats[14]], 1);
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
				if (hasAnyBit(flags, 524288)) {
					// This vertical offset changes by the same amount on each frame, giving the
					// hop its arc.
					int arc = scaleByPercent(scaleByPercent(10240 / frames) * timers[13] - 5120);
					int x = worldX + (GLLib.cos(angle) * step >> 8);
					int baseY = arc + this.worldY;
					setWorldPosition(x, (step * GLLib.sin(angle) >> 8) + baseY);
				} else {
					int x = worldX + (GLLib.cos(angle) * step >> 8);
					int baseY = this.worldY;
					setWorldPosition(x, (step * GLLib.sin(angle) >> 8) + baseY);
				}
				// blend the depth from its start value to the waypoint's
				if (timers[14] > waypoint.flags) {
					// Depth moves linearly toward the waypoint, e.g. start 10, target 4, frame 3
					// of 6 gives 10 - 6*3/6 = 7. Both branches keep the product non-negative
					// before dividing.
					this.stats[10] = (short) (timers[14] - (timers[14] - waypoint.flags) * timers[13] / frames);
				} else {
					short[] stats = this.stats;
					int startDepth = timers[14];
					stats[10] = (short) ((waypoint.flags - timers[14]) * timers[13] / frames + startDepth);
				}
			}
		} else if (phase == 2) {
			// 0x80000 is the same flag as 524288. Such a hop hurts the player on landing and then
			// removes itself.
			if ((flags & 0x80000) != 0) {
				updateBounds(1);
				if (intersects(hitBox, player.attackBox)) {
					player.takeDamage(this.stats[21], this);
				}
				stopMovement();
			}
			if (isEnded()) {
				waypoint = null;
				if ((flags & 0x80000) != 0) {
					release();
				} else {
					Game.playSound(69);
					setWorldPosition(worldX + frameOffsetX(this), this.worldY + frameOffsetY(this));
					// A normal hop ends by taking the player's owner and level and then spawning.
					owner = player.owner;
					level = player.level;
					enterSpawn(0);
					if (!hasStatusFlag(2048)) {
						addFlag(2048);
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
			timers[0] = worldX;
			timers[1] = this.worldY;
			timers[2] = waypoint.posX;
			timers[3] = waypoint.posY;
			timers[6] = GLLib.atan2(waypoint.posX - worldX, waypoint.posY - this.worldY);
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
			if (distance(timers[2], timers[3], worldX, this.worldY) <= scaleByPercent(20)) {
				yOffset = 0;
				setWorldPosition(timers[2], timers[3]);
				stats[10] = (short) waypoint.flags;
				phase = 2;
				setSequence(4, 1);
				timers[13] = 0;
			} else {
				timers[13]++;
				int speed = scaleByPercent(5120);
				int angle = timers[6];
				int x = worldX + (GLLib.cos(angle) * speed >> 8);
				int baseY = this.worldY;
				setPositionAndHeight(x, (speed * GLLib.sin(angle) >> 8) + baseY, yOffset + launch + gravity * timers[13]);
			}
		} else if (phase == 2 && isEnded()) {
			Game.playSound(69);
			waypoint = null;
			setWorldPosition(worldX + frameOffsetX(this), this.worldY + frameOffsetY(this));
			owner = player.owner;
			level = player.level;
			enterSpawn(0);
		}
	}

	private int getAttackAnimation() {
		short type = stats[14];
		// Unit types 3, 6 and 8 use state 47; all others use state 2, the approach.
		return type == 6 || type == 3 || type == 8 ? 47 : 2;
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
					enterSpawn(-1);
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
						if (intersects(bounds, view) && isRectWithin(bounds, view) && isEnded()) {
							enterSpawn(-1);
						}
						break;
					}
					if (waypoint != null) {
						setGrounded(worldX >= waypoint.posX);
						if (distance(worldX, worldY, waypoint.posX, waypoint.posY) <= step >> 8) {
							setWorldPosition(waypoint.posX, waypoint.posY);
							// A nextId of -1 ends the path, and the object changes state once it
							// is no longer colliding.
							if (waypoint.width != -1) {
								this.timers[0] = waypoint.posX;
								this.timers[1] = waypoint.posY;
								stats[16] = (short) waypoint.width;
								Game.playSound(66);
								setSequenceWithReset(2, 1, true);
								waypoint = ObjectDef.findEntry(waypoint.width);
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
						if (((target = floor) == null ? checkCollisions(player.bodyBox, player, -1) : 0) == 0) {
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
							spawnY = GLLib.random(GLLib.min(top, bottom), GLLib.max(top, bottom));
						} else {
							spawnY = -1;
						}
						int spawnX = this.timers[7] == 16 ? view[2] + Game.viewWidth / 3 : view[0] - Game.viewWidth / 3;
						worldY = spawnY;
						worldX = spawnX;
						// 16 means moving left (negative velX) and 1 means moving right, depending
						// on which side of the player the object starts.
						this.timers[7] = worldX > player.worldX ? 16 : dirRight;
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
						if (intersects(bounds, view) && isRectWithin(bounds, view) && isEnded()) {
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
					if (applyGroundState(box, this) != 0 || !isRectWithin(box, Game.viewport)) {
						stopMovement();
					}
					if (isEnded()) {
						// While still moving within 70 of the player, sequence 2 restarts instead
						// of changing state.
						if (distance(worldX, worldY, player.worldX, player.worldY) <= 70 && velX != 0) {
							Game.playSound(66);
							setSequenceWithReset(2, 1, true);
							break;
						}
						updateCombatBoxes();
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
						int x = worldX + spawnOffset[0];
						int y = worldY + yOffset;
						// The child inherits timers[23] as its timers[6].
						spawnChild(player, x, y, spawnOffset[1], 22, 40, 2, 9).timers[6] = this.timers[23];
					}
					if (isEnded()) {
						moveBy(23);
					}
					break;
				}
				if (phase == 0) {
					player.markTarget(2, this);
					// A player action in state 6 is cancelled unless its extraFlags has bit 32
					// set.
					if (Actor.isEventActive(6) && (Actor.activeEvent == null || !hasAnyBit(Actor.activeEvent.extraFlags, 32))) {
						Actor.cancelAction();
					}
					// The grab starts only once the player has left state 6, and only for light
					// units.
					if (!Actor.isEventActive(6) && (isEnded() || player.isInState(25)) && isLightUnit()) {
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
						int x = worldX + spawnOffset[0];
						int y = worldY + yOffset;
						spawnChild(player, x, y, spawnOffset[1], 22, 40, 2, 9).timers[6] = this.timers[23];
					}
					if (isEnded()) {
						enterSpawn(32);
						enterWait(-1);
					}
					break;
				}
				if (phase == 0) {
					player.markTarget(2, this);
					if (Actor.isEventActive(6) && (Actor.activeEvent == null || !hasAnyBit(Actor.activeEvent.extraFlags, 32))) {
						Actor.cancelAction();
					}
					if (!Actor.isEventActive(6) && (isEnded() || player.isInState(25)) && isLightUnit()) {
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
						int nearest;
						int tries = 0;
						do {
							nearest = 50;
							tries++;
							int margin = scaleByPercent(30720);
							// If there is no room of one margin beside the player before the view
							// edge, this unit stops placing itself and takes the player as owner.
							if (isFacingRight() && player.worldX + margin > view[2] - margin || !isFacingRight() && view[0] + margin > player.worldX - margin) {
								setOwner(player, 1);
								return;
							}
							this.timers[2] = isFacingRight() ? GLLib.random(player.worldX + margin, view[2] - margin) : GLLib.random(view[0] + margin, player.worldX - margin);
							for (int j = 0; j < unitCount; j++) {
								nearest = units[j].isVehicle() && units[j] != this
										? GLLib.min(nearest, distance(this.timers[2], player.worldY, units[j].worldX, units[j].worldY)) : nearest;
							}
						} while (nearest < 50 && tries <= 50);
						this.timers[3] = player.worldY;
						phase = 1;
						setSequence(1, -1);
						break;
					}
					if (phase == 1) {
						this.timers[3] = player.worldY;
						// Once the target is closer than 120 units (30720) to the player
						// horizontally, placement is abandoned.
						if (GLLib.abs(this.timers[2] - player.worldX) < 30720) {
							setOwner(player, 1);
							break;
						}
						int destX = this.timers[2];
						int destY = this.timers[3];
						int step = scaleByPercent(1024);
						if (distance(worldX, worldY, destX, destY) <= step >> 8) {
							setWorldPosition(destX, destY);
							reached = 1;
						} else {
							int[] probe = new int[4];
							clearRect(probe);
							probe[0] = destX - 7680;
							probe[2] = destX + 7680;
							probe[1] = destY - 7680;
							probe[3] = destY + 1536;
							// If the ground blocks the destination, the target is moved 40 units
							// (10240) and the frame ends.
							if (applyGroundState(probe, this) == -1) {
								int oldX = this.timers[2];
								this.timers[2] = (isFacingRight() ? -10240 : 10240) + oldX;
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
								this.timers[2] = ((isFacingRight() ? -10 : 10) << 8) + destX;
								this.timers[3] = player.worldY;
								setVelocity(0, 0);
								if (GLLib.abs(worldY - player.worldY) <= step) {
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
					enterRetreat(!isFacingRight() ? 1 : dirLeft);
				}
				break;
			default:
				break;
		}
	}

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
					setWorldPosition(dx + worldX, dy + worldY);
					updateBounds(2);
					if (!intersects(bounds, Game.worldBounds))
						release();
				} else {
					setWorldPosition(worldX + stepX, worldY + stepY);
					if (attacker != null && attacker.isWorkerBuilding()
							&& player.timers[27] == 1 && stats[12] == 4) {
						// Kind 4 only hits a building worker by the segment from the current
						// position back to the spawn point, not by box overlap.
						if (sweepHits(worldX, worldY, startX, startY,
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
									.sqrt((attacker.waypoint.posX - attacker.worldX) << 8), 0,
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
							Actor target = activeTargetActors[index];
							if (partner != target && target.isBusy()
									&& target.canBeTargeted()
									&& (!target.isVehicle()
											|| !partner.isVehicle()
											&& !target.isInState(22)
											&& !target.isInState(24)
											&& target.effect == null
											&& !target.isInState(34))) {
								target.updateBounds(0);
								if (target.hitBox == null)
									continue;
								updateBounds(2);
								// Kind 4 tests the segment moved this frame, so a hit still counts
								// if the shot passed through the box between frames. Other kinds
								// need their bounds to overlap the hit box.
								if ((sweepHits(worldX, worldY,
										worldX - stepX, worldY - stepY,
										target.hitBox)
										&& stats[12] == 4)
										|| (stats[12] != 4 && intersects(
												bounds, target.hitBox))) {
									if (target == player)
										player.takeDamage(100, this);
									else if (target.isVehicle()
											&& !target.canInteract(false)) {
										if (stats[12] != 6
												&& stats[12] != 4
												&& !target.isVehicleMoving())
											Game.playSound(44);
										if (stats[12] == 6) {
											Actor spark = createEffect(
													1, 0, 0, 56, -1, 109,
													player.level + 1, 100);
											int targetX = target.worldX;
											spark.setWorldPosition((target
													.isFacingRight() ? -2560 : 2560) + targetX,
													target.worldY);
											spark.setSequenceWithReset(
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
												if (!target.isInState(61)
														&& !target.isInState(24)) {
													addBonus(1);
													target.timers[50] = 96;
													target.spawnBurst(26, 5,
															75);
													Actor.registerHit(1);
												}
											} else {
												addBonus((stats[12] == 6) ? 2
														: 5);
												target.applyDamage(
														((stats[12] == 6) ? 5
																: 100), 0);
												Actor.registerHit(1);
											}
											player.attacker = target;
										} else if (target.isLightUnit()) {
											Actor.registerHit(1);
											if (stats[12] == 4) {
												addBonus(5);
												target.applyDamage(100, 0);
											} else if (stats[12] == 6) {
												addBonus(2);
												target.applyDamage(5, 0);
											} else {
												if (!target.isInState(26)
														&& !target.isInState(14))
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
												Actor.registerHit(1);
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
												spawnEffect(1, this).worldX = (target
														.isFacingRight() ? target.hitBox[0]
														: target.hitBox[2]);
											}
										} else if (target.isVehicleMoving()) {
											Game.playSound(41);
											Actor debris = createEffect(
													1, 0, 0, 54, 0, 37,
													player.level + 1, 100);
											target.updateBounds(0);
											debris.setWorldPosition(
													((target.hitBox[0] + target.hitBox[2]) >> 1),
													((target.hitBox[1] + target.hitBox[3]) >> 1));
											debris.setGrounded(!target
													.isFacingRight());
										} else if (target.isVehicleCarrying()) {
											Actor.registerHit(1);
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
											Actor.registerHit(1);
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
										spawnEffect(1, target).setWorldPosition(hitX,
												worldY);
										if (target.isSiegeUnit())
											target.moveBy(3);
									} else if (target.isBonusType()) {
										Game.playSound(41);
										int hitX = target.isFacingRight() ? target.hitBox[0]
												: target.hitBox[2];
										spawnEffect(1, target).setWorldPosition(hitX,
												worldY);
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
						Actor target = activeTargetActors[index];
						if (!target.isHeavyUnit()
								&& target.isVehicle()
								&& !target.isInState(34)) {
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
					int dx = ((attacker.hitBox[0] + attacker.hitBox[2]) >> 1) - worldX;
					int dy = ((attacker.hitBox[1] + attacker.hitBox[3]) >> 1) - worldY;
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
				int[] point = { worldX, worldY, worldX + 1, worldY + 1 };
				if (speed != 0 && !partner.isFormation() && !partner.isSentinel()
						&& (!intersects(bounds, Game.worldBounds)
								|| applyGroundState(point, this) == -2)) {
					if (partner.isBuilding())
						partner.clearDrawFlags(8);
					release();
					return;
				}
				if (partner.isEmptyBuilding() && !partner.isInState(16) && aura != null) {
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
					if (!player.isInState(3)
							&& worldY > player.bodyBox[1]
							&& worldY < player.bodyBox[3]
							&& (intersects(attackBox, player.hitBox) || intersects(
									bodyBox, player.bodyBox))) {
						player.takeDamage(timers[6], this);
						// There is a 50% chance to stop the partner and push it with moveBy(17).
						if (hasAnyBit(partner.flags, 8)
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
					if ((worldY > timers[10]
							&& getSequence() == 15)
							|| speed == 0) {
						updateBounds(1);
						if ((speed != 0 && intersects(bodyBox,
								player.bodyBox))
								|| (speed == 0 && intersects(attackBox,
										player.hitBox)))
							player.takeDamage(partner.stats[17],
									partner);
						if (getSequence() == 15) {
							Actor impact = createEffect(
									3, timers[9],
									timers[10], 35, -1, 3,
									player.level + 1, 100);
							impact.stats[16] = partner.stats[17];
							impact.setSequenceWithReset(1,
									1, true);
							Game.stopSound(61);
							Game.playSound(70);
							release();
						}
					}
					if (aura != null
							&& aura.getSequence() == 2) {
						timers[9] = player.worldX;
						timers[10] = player.worldY;
					} else if (aura != null
							&& aura.getSequence() == 4) {
						stats[10] = 100;
						if (timers[8] > 0) {
							worldX = timers[9];
							stopMovement();
						}
						timers[8]--;
					}
				} else if (partner.isSentinel()) {
					// 64000 in fixed point is 250 whole units of horizontal distance.
					if (GLLib.abs(worldX - player.worldX) < 64000
							&& Game.gameMode == 3)
						Game.notifyEvent(19);
					if (getSequence() == 33)
						worldX = partner.worldX;
					if (intersects(player.attackBox, hitBox)
							&& dx < 0) {
						// reflected back by the player
						Game.playSound(72);
						// A reflected shot reverses direction at twice the partner's speed, plus
						// the player's timers[23] in whole units. For example, partner speed 4
						// gives -8 plus that bonus.
						stats[13] = (short) (-(partner.stats[13] << 1) + (player.timers[23] >> 8));
						spawnEffect(0, player);
						faceTarget(partner);
					} else if (intersects(player.hitBox, attackBox)
							|| (intersects(partner.hitBox, attackBox)
									&& dx > 0)) {
						if (intersects(player.hitBox, attackBox))
							player.takeDamage(partner.stats[17],
									partner);
						else
							partner.release();
						Actor impact = createEffect(3, worldX,
								worldY, 35, -1, 3,
								player.level + 1, 100);
						impact.stats[16] = partner.stats[17];
						impact.setSequenceWithReset(3, 1, true);
						Game.playSound(70);
						release();
					}
					if (worldX > Game.worldBounds[2]
							|| worldX < Game.worldBounds[0])
						release();
				} else if (!partner.isBuilding()
						&& intersects(nextBody, player.bodyBox)
						&& intersects(nextBounds, player.hitBox)) {
					clip(bounds, player.hitBox);
					// After clipping, the shot is placed at the centre of the overlap.
					worldX = (bounds[0] + bounds[2]) >> 1;
					player.takeDamage(timers[6], this);
					release();
				}
				if (isEnded() && partner != null) {
					if (partner.isBuilding())
						release();
					else if (partner.isFormation()) {
						timers[4] = 64;
						setSequence(15, -1);
						if (aura != null)
							aura.setSequence(4, 1);
						stats[13] = (short) (stats[13] << 1);
						if (aura != null)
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
			// This state of the leader zeroes the lifetime, so state 3 ends the sweep on its next
			// pass.
			if (leader.isInState(25))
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
					if (!isCoveredBySpecial())
						Game.startSound(36, 0);
					// The sweep runs 25600 (100 whole units) either side of where it started.
					timers[9] = worldX + 25600;
					timers[0] = worldX - 25600;
					setSequence(10, -1);
					state = 3;
					// The sweep lasts 400 frames unless something it hits ends it first.
					timers[3] = (25 << 4);
					// The first sweep leg heads away from the leader.
					if (leader.worldX > worldX)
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
					player.takeDamage(200, this);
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
						spawnEffect(3, leader).setWorldPosition(
								((worldX < leader.worldX) ? leader.hitBox[0]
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
					spawnEffect(1, leader).setWorldPosition(
							((worldX < leader.worldX) ? leader.hitBox[0]
									: leader.hitBox[2]),
							((leader.hitBox[1] + leader.hitBox[3]) >> 1));
					state = 4;
					setSequence(11, 1);
					stopMovement();
				}
				if (timers[10] == 1) {
					moveTowards(timers[9], worldY, speed);
					// The direction flips once the sweep is within one step of the end, so it
					// never steps past the edge and back.
					if (timers[9] - worldX <= speed)
						timers[10] = 0;
				} else {
					moveTowards(timers[0], worldY, speed);
					if (worldX - timers[0] <= speed)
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
					if (!isCoveredBySpecial())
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
				int frames = (distance(timers[9], timers[10], worldX, worldY)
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
				setPositionAndHeight(worldX + velX, worldY + velY,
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
					player.takeDamage(timers[6], this);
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
						if (!hasAnyBit(partner.flags, 4096))
							partner.addFlag(4096);
					}
					player.takeDamage(300, this);
					Actor impact = createEffect(1, 0, 0, 37,
							0, 44, player.level + 1, 100);
					impact.setWorldPosition(worldX, worldY);
					impact.setSequenceWithReset(44,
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
				timers[0] = attacker.worldX;
				timers[1] = ((attacker == player) ? player.worldY
						: attacker.worldY);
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
					setWorldPosition(timers[0], timers[1]);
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
					setWorldPosition(GLLib.bezierX() << 8, GLLib.bezierY() << 8);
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

    /**
     * Game entity whose behaviour is chosen by update routines driven by state and phase. The
     * timers array holds per-behaviour values whose meaning depends on the routine using them.
     */
    private static int waitTimer;
    public static boolean waitFinished;
    private static int meterValue;
    Actor parent;
    Actor childObj;
    int soundStarted;
    Actor chaseTarget;
    boolean moving;

    private boolean isThreatNear() {
        boolean result = false;
        // In this branch farFromPlayer is true when the player is within the scaled 150 of
        // hitBox's near edge: the left edge if the player is to the left, else the right. The
        // second test also requires a vertical gap under the scaled 50.
        if (isSpecialTower()) {
            int offset = scaleByPercent(150);

            boolean farFromPlayer = distance(player.worldX, player.worldY - player.yOffset,
                    (player.worldX < worldX) ? hitBox[0] : hitBox[2], worldY) < offset;

            offset = scaleByPercent(50);

            // Non-short-circuit &, so both distances are always computed.
            result = farFromPlayer
                   & distance(0, player.worldY - player.yOffset, 0, worldY) < offset;
        } else if (stats[12] == 2) {
            int offset = scaleByPercent(150);

            if (distance(player.worldX, player.worldY - player.yOffset, worldX, worldY) < offset
                    || Actor.isEventActive(9)) {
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
                    if (this.getSequence() == this.stats[6] + 1) {
                        this.setSequence(this.stats[6], -1);
                    }
                }
                // The hit counts only while the player's attack box overlaps this object and this
                // object is on screen. It also needs the player to be in neither state 60 nor 59, or
                // canTarget to accept the player.
                if (intersects(player.attackBox, this.bounds)
                        && intersects(Game.screenBounds, this.bounds)
                        && (!player.isInState(60) && !player.isInState(59) || this.canTarget(player))) {
                    // Extra flag 16384 freezes the hit counter and, below, prevents destruction
                    // entirely.
                    if (!this.hasExtraFlag(16384)) {
                        this.timers[0]--;
                    }
                    // Super mode destroys on the first hit regardless of the remaining timers[0].
                    if (this.timers[0] <= 0 || player.isSuperMode()) {
                        if (this.hasExtraFlag(16384)) {
                            // This break also skips the hit effect for this frame.
                            break;
                        }
                        this.moveBy(7);
                        this.setSequence(this.stats[6] + 2, 1);
                        this.initialize();
                        // The attacker link is cleared so the player no longer refers to a
                        // destroyed object.
                        if (player.attacker == this) {
                            player.attacker = null;
                        }
                        if (player.isSuperMode())
                            Game.playSound(72);

                        Game.playSound(80);
                    } else if (this.getSequence() != this.stats[6] + 1) {
                        this.setSequence(this.stats[6] + 1, 1);
                        if (stats[12] == 9)
                            Game.playSound(41);
                        else if (stats[12] == 10)
                            Game.playSound(72);
                        else
                            Game.playSound(75);
                    }
                    // The effect spawns on every overlapping frame, including the destroying one.
                    // In super mode it is centred on hitBox, e.g. hitBox 100..140 by 40..60 gives
                    // (120, 50).
                    if (player.isSuperMode()) {
                        Actor obj = this.spawnEffect(7, player);

                        obj.setWorldPosition((this.hitBox[0] + this.hitBox[2]) >> 1,
                                (this.hitBox[1] + this.hitBox[3]) >> 1);
                    } else {
                        this.spawnEffect(7, player);
                    }
                }
                break;

            // When the destruction animation ends, the object loops stats[6] + 3 in state 8. Flag
            // 1024 is cleared unless stats[12] is 10.
            case 7:
                if (this.isEnded()) {
                    this.moveBy(8);
                    this.setSequence(this.stats[6] + 3, -1);
                    if (stats[12] != 10)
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
                this.tryPickup(false);
                // timers[11] == 1 blocks both outcomes, so the object waits in state 0
                // indefinitely.
                this.timers[9]--;
                if (this.timers[9] < 0 && this.timers[11] != 1) {
                    if (this.timers[11] == 0
                            && (Game.primaryHelper != null && this.hasExtraFlag(256)
                                    || Game.secondaryHelper != null && !Game.secondaryHelper.isInState(3)
                                            && this.hasExtraFlag(512))
                            || this.timers[11] == 2) {
                        this.tryPickup(true);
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
                    // timers[4] is the curve parameter. Once it passes GLLib.bezierMax the
                    // object snaps exactly to the end point, so rounding on the curve never leaves
                    // it short.
                    if (this.timers[4] > GLLib.bezierMax) {
                        this.setWorldPosition(this.timers[2], this.timers[3]);
                        this.setSequence(this.timers[6], -1);
                        this.moveBy(0);
                    } else {
                        // Arc from the start point (timers[0], timers[1]) to (timers[2], timers[3]), bulging upwards
                        int angle = GLLib.atan2(this.timers[2] - this.timers[0], this.timers[3] - this.timers[1]);
                        int dist = distance(this.timers[0], this.timers[1], this.timers[2],
                                this.timers[3]);
                        // The control point sits a third of the way along the line and is raised
                        // by perpOffset. For example, dist 300 gives segmentDist 100.
                        int segmentDist = dist / 3;
                        int perpOffset = GLLib.toFixed(dist << 1);
                        int controlPoint1X = GLLib.fromFixed(this.timers[0] + GLLib.cos(angle) * segmentDist);
                        int controlPoint1Y = GLLib.fromFixed(GLLib.sin(angle) * segmentDist + this.timers[1]
                                - perpOffset);
                        GLLib.computeBezier(GLLib.fromFixed(this.timers[0]), GLLib.fromFixed(this.timers[1]),
                                controlPoint1X, controlPoint1Y, GLLib.fromFixed(this.timers[2]),
                                GLLib.fromFixed(this.timers[3]), this.timers[4]);
                        this.setWorldPosition(GLLib.toFixed(GLLib.bezierX()),
                                GLLib.toFixed(GLLib.bezierY()));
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
                if (this.stats[12] != 3 && this.stats[12] != 8) {
                    targetPosX = (MenuElement.getElement(1)).posX;
                    targetPosY = (MenuElement.getElement(1)).posY;
                    this.timers[2] = Game.cameraX + Game.toWorld(GLLib.toFixed(targetPosX));
                    this.timers[3] = Game.cameraY + Game.toWorld(GLLib.toFixed(targetPosY));
                } else {
                    this.timers[2] = player.worldX;
                    // For stats[12] 3 and 8 the end point is 20480 above the player; targetPosX and
                    // targetPosY stay 0 there.
                    this.timers[3] = player.worldY - 20480;
                }
                if (this.timers[4] > GLLib.bezierMax) {
                    this.setWorldPosition(this.timers[2], this.timers[3]);
                    if (this.stats[12] == 0) {
                        Actor.addCounter(5, 1);
                        Actor attach = createEffect(7, this.worldX, this.worldY, 24, -1, 12, 200,
                                this.stats[10]);
                        // The HUD position is stored in short slots, so world values outside the
                        // short range would wrap.
                        attach.stats[14] = (short) Game.toWorld(targetPosX);
                        attach.stats[15] = (short) Game.toWorld(targetPosY);
                    }
                    this.release();
                } else {
                    int controlPoint1X, controlPoint1Y;
                    if (this.stats[12] == 0) {
                        // stats[12] 0 uses the midpoint as control point, giving a straight path at
                        // step 15. Other kinds arc downwards at step 20.
                        controlPoint1X = GLLib.fromFixed((this.timers[0] + this.timers[2]) >> 1);
                        controlPoint1Y = GLLib.fromFixed((this.timers[1] + this.timers[3]) >> 1);
                    } else {
                        // Same arc as in state 1, but bulging downwards
                        int angle = GLLib.atan2(this.timers[2] - this.timers[0],
                                this.timers[3] - this.timers[1]);
                        int dist = distance(this.timers[0],
                                this.timers[1],
                                this.timers[2],
                                this.timers[3]);
                        int segmentDist = dist / 3;
                        int perpOffset = GLLib.toFixed(dist << 1);
                        controlPoint1X = GLLib.fromFixed(this.timers[0] + GLLib.cos(angle) * segmentDist);
                        controlPoint1Y = GLLib.fromFixed(GLLib.sin(angle) * segmentDist + this.timers[1]
                                + perpOffset);
                    }
                    GLLib.computeBezier(GLLib.fromFixed(this.timers[0]),
                            GLLib.fromFixed(this.timers[1]),
                            controlPoint1X,
                            controlPoint1Y,
                            GLLib.fromFixed(this.timers[2]),
                            GLLib.fromFixed(this.timers[3]),
                            this.timers[4]);
                    this.setWorldPosition(GLLib.toFixed(GLLib.bezierX()),
                            GLLib.toFixed(GLLib.bezierY()));
                    if (this.stats[12] == 0) {
                        this.timers[4] += 15;
                    } else {
                        this.timers[4] += 20;
                    }
                }
                break;

            case 6:
                this.tryPickup(false);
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
                    if (isAreaClear(worldX, worldY)) {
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
                    // An attacking player in state 41 destroys the flyer without damage. This
                    // takes priority over the flyer's own attack box touching the player.
                    if (player.isInState(41) && intersects(player.attackBox, hitBox)) {
                        hitsPlayer = false;
                        destroyed = true;
                    } else if (intersects(player.hitBox, attackBox)) {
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
                        setSequence(stats[6] + 1, 1);
                        initialize();
                        break;
                    }
                    moving = true;
                    stopMovement();
                    // For example, stats[13] = 4 gives 1024 per frame, always leftwards.
                    int speed = stats[13] << 8;
                    // A step that would cross the camera's left edge goes to state 9 without
                    // moving; the object is released on the next update.
                    if (worldX - speed < Game.cameraX) {
                        if (!isCoveredBySpecial()) {
                            Game.stopSound(36);
                        }
                        moveBy(9);
                        break;
                    }
                    setVelocity(velX - speed, velY, 0);
                    updatePosition();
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
     * threshold on timers[10] applies both to the shared-stats[10] case and the different-stats[10]
     * case.
     */
    private boolean shouldDropTarget() {
        boolean drop = false;
        if (isGuarding()) {
            if (player.isHidden()) {
                drop = true;
            } else if (childObj != null && stats[10] == player.stats[10] && player.childObj != childObj
                    && timers[10] >= 240
                    && (player.childObj == null || !intersects(player.childObj.bounds, childObj.bounds))) {
                drop = true;
            } else if (player.parent != parent) {
                drop = true;
            } else if (isGuarding() && timers[10] >= 240 && stats[10] != player.stats[10]) {
                drop = true;
            } else if (isCharging() && timers[20] > 0 && stats[10] != player.stats[10]) {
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
                // State 10 keeps facing while the player is in state 61 and is not yet in its state's
                // animation. Otherwise it falls through to the state 24 check.
                if (player.isInState(61) && player.getSequence() != player.sequenceForState(player.state)) {
                    break;
                }
                // falls through
            case 24:
                if (isJumping() && phase == 2 && hasAnyBit(flags, 524288)) {
                    break;
                }
                // falls through
            default:
                faceTowards(player);
                break;
        }
    }

    private void updateApproach() {
        if (!Game.isFreezeActive()) {
            if (chaseTarget == null) {
                moveBy(50);
            } else if (chaseTarget == player) {
                int speed = scaleByPercent(1024);
                switch (phase) {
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
                            int radiusX = scaleByPercent(stats[12] << 8) + 8192;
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
                            setVelocity(centerX + (GLLib.cos(angle) * radiusX >> 8) - lastX,
                                    centerY - (GLLib.sin(angle) * radiusY >> 8) - lastY);
                            fillRectRange(box, this.velX, this.velY);
                            if (collideBox(box, this) != 0) {
                                // A collision while moving against the facing ends the chase step.
                                // Otherwise the object pushes sideways in phase 2 for
                                // timers[13] = 16.
                                if (this.velX > 0 && isFacingRight() || this.velX < 0 && !isFacingRight()) {
                                    moveBy(1);
                                } else {
                                    timers[15] = this.velX > 0 ? speed : -speed;
                                    timers[13] = 16;
                                    phase = 2;
                                }
                                stopMovement();
                                break;
                            }
                            timers[2] = worldX + this.velX;
                            timers[3] = worldY + this.velY;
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
                                int spaceAbove = player.worldY - timers[18];
                                int spaceBelow = timers[19] - player.worldY;
                                int offsetX = scaleByPercent(51200);
                                setVelocity(0, spaceBelow > spaceAbove ? 16384 : -16384, 0);
                                int dirY = collisionResult(this) != 0 ? -this.velY : this.velY;
                                timers[2] = isFacingRight() ? player.worldX - offsetX : player.worldX + offsetX;
                                timers[15] = dirY > 0 ? scaleByPercent(1024) : -scaleByPercent(1024);
                            }
                            int dy = worldY - player.worldY;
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
                                    if (collisionResult(this) != 0 || !isAreaClear(worldX + this.velX, worldY + this.velY)) {
                                        timers[13] = 1;
                                        stopMovement();
                                    }
                                }
                                done = false;
                            } else {
                                if (isRunning() && anim == 1) {
                                    setSequence(animTable[10][stats[14]] + 1, -1);
                                } else {
                                    setSequence(animTable[10][stats[14]], -1);
                                }
                                int stepX = scaleByPercent(1024);
                                // The walk ends within one step of goalX, on reaching the goal, or
                                // on any blocking result (-1, -2 or positive). Then the cooldown
                                // is cleared and normal following resumes.
                                if (GLLib.abs(worldX - goalX) < stepX || hasReachedGoal(this)) {
                                    done = true;
                                } else {
                                    if (isJumping()) {
                                        land();
                                    }
                                    setVelocity(worldX >= goalX ? -stepX : stepX, 0, 0);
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
                            setSequence(animTable[10][stats[14]], -1);
                            setVelocity(timers[15], 0, 0);
                            int[] box = copyBox(bodyBox);
                            int[] screen = Game.screenBounds;
                            // Sideways pushing stops when the motion opposes the facing or the
                            // body leaves the screen.
                            if (this.velX > 0 && isFacingRight() || this.velX < 0 && !isFacingRight() || !intersects(bodyBox, screen)) {
                                moveBy(1);
                                stopMovement();
                                break;
                            }
                            if (this.velX > 0) {
                                clearFlags(1);
                            } else {
                                addFlags(1);
                            }
                            fillRectRange(box, this.velX, this.velY);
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
                                    if (isFacingRight()) {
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
                                    int forward = isFacingRight() ? -speed : speed;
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
                                setVelocity(speed, newVelY);
                                break;
                            }
                            // Results 0 and negatives other than -1 and -2 let the push go on.
                            // Positive values and -2 mark state flag 32 and stop.
                            if (hit <= 0 && hit != -2) {
                                break;
                            }
                            addFlag(32);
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
                if (timers[13] <= 10 && distance(worldX, worldY, timers[2], timers[3]) >= scaleByPercent(4)) {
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
                            toX = player.bodyBox[0] + (worldX < player.worldX ? -scaleByPercent(20480) : scaleByPercent(20480));
                            toY = player.bodyBox[1];
                        } else if (corner == 1) {
                            fromX = box[2];
                            fromY = box[1];
                            toX = player.bodyBox[2] + (worldX < player.worldX ? -scaleByPercent(20480) : scaleByPercent(20480));
                            toY = player.bodyBox[1];
                        } else if (corner == 3) {
                            fromX = box[0];
                            fromY = box[3];
                            toX = player.bodyBox[0] + (worldX < player.worldX ? -scaleByPercent(20480) : scaleByPercent(20480));
                            toY = player.bodyBox[3];
                        } else {
                            fromX = box[2];
                            fromY = box[3];
                            toX = player.bodyBox[2] + (worldX < player.worldX ? -scaleByPercent(20480) : scaleByPercent(20480));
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
                                fillRectRange(box, -step, 0);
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
                                fillRectRange(box, 0, step);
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
                                fillRectRange(box, step, 0);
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
                                fillRectRange(box, 0, -step);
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
                            fillRectRange(box, -step, 0);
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
                            fillRectRange(box, 0, step);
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
                            fillRectRange(box, step, 0);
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
                            fillRectRange(box, 0, -step);
                            if (intersects(box, obstacle)) {
                                timers[15] = 0;
                            } else {
                                setVelocity(0, -step, 0);
                                moved = true;
                            }
                        }
                    }
                    if (moved) {
                        if (!isAreaClear(worldX + this.velX, worldY + this.velY)) {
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
                    GLLib.log(new StringBuffer("moveDir = ").append(moveDir).append(" m_vx ").append(this.velX).append(" m_vy ")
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
        // side 1 means at or below the player's worldY, and side 3 means above it. Only side 3
        // selects turn direction 1.
        if (worldY >= player.worldY) {
            side = 1;
        } else {
            side = 3;
        }
        if (worldX > player.worldX) {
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
        setOwner(target, 0);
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
                    Actor enemy = enemies[n];
                    // Only kind-0 enemies with stats[4] 35 in sequences 14 to 22 count, excluding
                    // 15, 17 and 19.
                    if (enemy.kind == 0 && enemy.stats[4] == 35 && enemy.getSequence() >= 14
                            && enemy.getSequence() <= 22 && enemy.getSequence() != 19
                            && enemy.getSequence() != 17 && enemy.getSequence() != 15) {
                        // 9999 marks that no match has been seen yet. With no match the volume is
                        // computed from 9999.
                        if (nearest == 9999) {
                            nearest = distance(Game.cameraX + Game.halfScreenWidth, Game.cameraY + Game.halfScreenHeight,
                                    enemies[n].worldX, enemies[n].worldY);
                        } else {
                            nearest = GLLib.min(nearest, distance(Game.cameraX + Game.halfScreenWidth,
                                    Game.cameraY + Game.halfScreenHeight, enemies[n].worldX, enemies[n].worldY));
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
            SpriteSoundManager.setSoundVolume(85, Game.maxVolume * volume / 100);
        }
    }

    private void think() {
        int dx, dy;
        // Refresh the boxes before any intersects test this tick.
        updateBounds(2);
        updateBounds(100);
        updateBounds(0);
        updateBounds(1);
        updateBounds(99);

        // stats[12] selects the behaviour kind. Kinds 0 and 1 are handled inline here, and kinds 2
        // to 5 are delegated.
        switch (stats[12]) {
            case 0: { // enemy with health and AI states
                // While the player is in state 4, this whole branch is skipped. That includes the
                // timer decrements and movement.
                if (player.isInState(4)) break;
                boolean canAct = !player.isBlocking()
                    && !isInState(11) && !isInState(19)
                    && !isInState(20) && !isInState(15)
                    && (stateAllowsAction() || isInState(14));
                if (canAct) faceTarget(player);

                if (timers[17] < 0 && health > 0) {
                    if (intersects(hitBox, player.attackBox) || timers[16] > 0) {
                        // Snapshot of health, so the code below can tell whether this contact
                        // actually did damage.
                        int hitsLeft = health;
                        // Damage is tripled while flag 16 is set and the timers[7] window from
                        // state 18/19 is still open.
                        int dmgMult = hasAnyBit(flags, 16) && timers[7] > 0 ? 3 : 1;
                        timers[17] = 2;
                        // If the player is blocking, this entity cannot be hit right now, or
                        // damage is pending in timers[16], then no player damage applies. Only the
                        // pending timers[16] damage is subtracted.
                        if (player.isBlocking() || !stateAllowsAction() || timers[16] > 0) {
                            if (timers[16] > 0) {
                                health -= timers[16];
                                timers[16] = 0;
                                refreshDisplay(true);
                            }
                        } else {
                            health -= dmgMult * player.attackPower();
                            refreshDisplay(true);
                        }
                        // The hit reaction sequence and sound follow the player's current attack
                        // state. Any other player state gives no reaction.
                        if (health != hitsLeft) {
                            switch (player.state) {
                                case 13:
                                    setState(18, true, 0);
                                    Game.playSound(44);
                                    break;
                                case 14:
                                    setState(18, true, 1);
                                    Game.playSound(45);
                                    break;
                                case 15:
                                    setState(18, true, 2);
                                    Game.playSound(44);
                                    break;
                                case 16:
                                    setState(18, true, 3);
                                    Game.playSound(45);
                                    break;
                                case 17:
                                    setState(18, true, 4);
                                    Game.playSound(0x28);
                                    break;
                                case 50:
                                    setState(15, true, 3);
                                    Game.playSound(0x2e);
                                    break;
                            }
                        } else if (player.isBlocking()) {
                            Actor fx = spawnEffect(1, player);
                            // The spark goes on the hitbox edge given by facing: left edge when
                            // facing right, right edge otherwise.
                            int hitX = isFacingRight() ? hitBox[0] : hitBox[2];
                            // + binds tighter than >>, so this is the vertical midpoint (top +
                            // bottom) / 2. Example: 100 and 300 give 200.
                            int hitY = hitBox[1] + hitBox[3] >> 1;
                            fx.setWorldPosition(hitX, hitY);
                        } else {
                            spawnEffect(-1, null);
                            Game.playSound(44);
                        }

                        if (health <= 0 && stats[15] != -1) {
                            Game.triggerEvent(stats[15]);
                        }
                        // Pending damage is dropped after any contact, whether or not it was
                        // applied.
                        timers[16] = 0;
                        stopMovement();
                    }
                }

                // this entity's attack reaches the player
                if (intersects(attackBox, player.hitBox) && !isInState(15)) {
                    player.takeDamage(200, this);
                }
                // After more than one attack, the entity relocates to a spot dx beside the player.
                // The check below tests a strip 0x5000 wide on each side of player.worldX + dx. If
                // that strip overlaps the view, it goes there. Otherwise it goes to the mirrored
                // side.
                if (timers[12] > 1 && state == 1) {
                    // 0xffff7e00 as an int equals -0x8200, so dx is the same distance on the side
                    // the player faces.
                    dx = (player.isFacingRight() ? 0x8200 : 0xffff7e00);
                    int[] chaseRange = {dx + player.worldX - 0x5000, player.worldY, 0x5000 + dx + player.worldX, player.worldY + 1};
                    timers[12] = 0;
                    timers[9] = player.worldX + (isRectWithin(chaseRange, Game.viewBounds) ? dx : -dx);
                    timers[10] = player.worldY;
                    stopMovement();
                    moveBy(14);
                    clearFlags(0x800);
                    addFlag(2);
                    // Releases the player's attacker link when this entity leaves, so another
                    // entity can take it.
                    if (player.attacker == this) player.attacker = null;
                }
                // each lost fifth of health triggers a retreat once
                if (health % (stats[11] / 5) < 100 && hasAnyBit(flags, 1)) {
                    // This local shadows the field phase, so the animation phase is untouched.
                    // Example: 410 * 5 / 1000 = 2. Phase 5 is full health and phase 0 is the last
                    // fifth, and both are excluded below. Bit 1 << phase in timers[13] makes each
                    // fifth fire only once.
                    int phase = health * 5 / stats[11];
                    if (!hasAnyBit(timers[13], 1 << phase) && phase != 5 && phase != 0) {
                        ObjectDef res = ObjectDef.findEntry(stats[14]);
                        timers[13] = timers[13] | (1 << phase);
                        timers[9] = res.posX;
                        timers[10] = res.posY;
                        stopMovement();
                        moveBy(14);
                        clearFlags(0x800);
                        addFlag(4);
                    }
                }
                switch (state) {
                    case 0:
                        // A health of 0 here means not yet initialised, so it is set to the
                        // maximum from stats[11].
                        if (health == 0) health = stats[11];
                        timers[5] = 100;
                        timers[6] = 0xb4;
                        timers[11] = 1536;
                        timers[3] = 1800;
                        setIdleMove();
                        break;
                    case 1:
                        // timers[6] starts at 180. When it runs out, the idle state switches to
                        // the dash state 13.
                        if (timers[6] < 0) {
                            setState(13, true, 0);
                            return;
                        }
                        // timers[4] counts down each tick, and below 0 a new idle movement is
                        // started.
                        if (timers[4] < 0) moveBy(10);
                        timers[4]--;
                        break;
                    case 8:
                        addFlag(1);
                        moveBy(0);
                        break;
                    case 10:
                        if (timers[6] < 0) {
                            setState(13, true, 0);
                            stopMovement();
                            return;
                        }
                        // The target is 0x12c00 beside the player. If a target on the right would
                        // fall past the view's right edge, it goes on the left instead.
                        if (player.worldX + 0x12c00 > Game.viewX + Game.viewWidth)
                            timers[8] = -0x12c00;
                         else
                            timers[8] = 0x12c00;
                        timers[9] = player.worldX + timers[8];
                        timers[10] = player.worldY;
                        // Stop approaching when the attack window is open (timers[5] below 0) and
                        // the entity is within 2560 vertically. Also stop when the target is
                        // closer than one movement step: positions carry 8 fractional bits, hence
                        // timers[11] >> 8. Only the first case attacks; the second just idles.
                        if ((timers[5] < 0 && GLLib.abs(worldY - timers[10]) < 2560)
                            || distance(worldX, worldY, timers[9], timers[10]) < timers[11] >> 8) {
                            if (timers[5] < 0) {
                                setState(11, true, 0);
                                player.markTarget(2, this);
                                stopMovement();
                                break;
                            }
                            setIdleMove();
                            stopMovement();
                            break;
                        }
                        moveTowards(timers[9], timers[10], timers[11]);
                        break;
                    case 11:
                        if (phase == 0) {
                            if (isEnded()) setState(state, true, 1);
                            break;
                        }
                        if (phase == 1) {
                            if (checkAnimHit(0, getFrame())) {
                                player.cancelAction();
                                addFlag(8);
                                Actor fx = spawnChild(player, worldX + spawnOffset[0], worldY, spawnOffset[1], 40, 11, 2, 0);
                                fx.setSequenceWithReset(11, 1, true);
                                fx.timers[4] = isFacingRight() ? 128 : 0;
                                fx.timers[6] = 200;
                                Game.playSound(37);
                            }
                            if (isEnded()) {
                                // pick a free spot inside the view to move to
                                for (int i = 0; i < 5; i++) {
                                    int x = GLLib.random(Game.viewBounds[0] + 0x5000, Game.viewBounds[2] - 0x5000);
                                    int y = GLLib.random(30, 60) << 8;
                                    // timers[10] holds the last target y. A value of 0 is read as
                                    // no target, and the current y is used instead.
                                    int baseY = timers[10] != 0 ? timers[10] : worldY;
                                    // The vertical offset is 30 to 60 whole units. Its sign comes
                                    // from parity: an even value goes negative. Example: 42
                                    // becomes -42 << 8.
                                    if ((y >> 8) % 2 == 0) y = -y;
                                    int targetY = baseY + y;
                                    // When there is room in the facing direction, x is narrowed to
                                    // lie between the current position and the view edge minus a
                                    // 0x5000 margin. The entity then keeps moving the way it
                                    // faces.
                                    if ((isFacingRight() && worldX < Game.viewBounds[2] - 0x5000)
                                        || (!isFacingRight() && Game.viewBounds[0] + 0x5000 < worldX)) {
                                        x = isFacingRight() ? GLLib.random(worldX, Game.viewBounds[2] - 0x5000) : GLLib.random(Game.viewBounds[0] + 0x5000, worldX);
                                    }
                                    if (hasCollisionAt(x, targetY, 0) || !containsPoint(x, targetY, Game.viewBounds)) continue;
                                    moveBy(12);
                                    timers[4] = 50;
                                    timers[5] = 100;
                                    timers[9] = x;
                                    timers[10] = targetY;
                                    break;
                                }
                            }
                        }
                        break;
                    case 12:
                        dx = timers[9];
                        dy = timers[10];
                        if (distance(worldX, worldY, dx, dy) < timers[11] >> 8) {
                            stopMovement();
                            setIdleMove();
                            break;
                        }
                        moveTowards(timers[9], timers[10], timers[11]);
                        break;
                    case 13:
                        if (phase == 0) {
                            if (isEnded()) {
                                setState(state, true, 1);
                                timers[7] = 0x19;
                            }
                            break;
                        }
                        if (phase == 1) {
                            // timers[7] gives 25 ticks of wind-up before the attack phase.
                            if (timers[7] < 0) setState(state, true, 2);
                            timers[7]--;
                            break;
                        }
                        if (phase == 2) {
                            if (checkAnimHit(0, getFrame())) {
                                if (hasAnyBit(flags, 1)) timers[12]++;
                                // Six children are spawned from one frame event. Each gets its own
                                // timers[4] value from this table.
                                int[] frameIds = {0, 14, 0x71, 0x80, 0x8e, 0xf1};
                                for (int i = 0; i < 6; i++) {
                                    Actor fx = spawnChild(player, worldX, worldY, 0, 40, 18, 2, 10);
                                    fx.timers[4] = frameIds[i];
                                    fx.timers[6] = 200;
                                }
                                Game.playSound(39);
                            }
                            if (isEnded()) {
                                for (int i = 0; i < 5; i++) {
                                    int x = GLLib.random(Game.viewBounds[0] + 0x5000, Game.viewBounds[2] - 0x5000);
                                    int y = GLLib.random(30, 60) << 8;
                                    int baseY = timers[10] != 0 ? timers[10] : worldY;
                                    if ((y >> 8) % 2 == 0) y = -y;
                                    int targetY = baseY + y;
                                    if ((isFacingRight() && worldX < Game.viewBounds[2] - 0x5000)
                                        || (!isFacingRight() && Game.viewBounds[0] + 0x5000 < worldX)) {
                                        x = isFacingRight() ? GLLib.random(worldX, Game.viewBounds[2] - 0x5000) : GLLib.random(Game.viewBounds[0] + 0x5000, worldX);
                                    }
                                    if (hasCollisionAt(x, targetY, 0) || !containsPoint(x, targetY, Game.viewBounds)) continue;
                                    moveBy(12);
                                    timers[4] = 50;
                                    timers[6] = 180;
                                    timers[9] = x;
                                    timers[10] = targetY;
                                    break;
                                }
                            }
                        }
                        break;
                    case 14:
                        if (phase == 0 && isEnded()) {
                            Game.playLoopSound(0x26);
                            setState(state, true, 1);
                            break;
                        }
                        if (phase == 1) {
                            if (distance(worldX, worldY, timers[9], timers[10]) < 36) {
                                stopMovement();
                                setState(state, true, 2);
                                break;
                            }
                            moveTowards(timers[9], timers[10], 0x2400);
                            break;
                        }
                        // End of the dash. Flags 2 and 4 choose a forced follow-up and are cleared
                        // when used. Otherwise there is a 50/50 split between attacking and
                        // idling. The loop sound started in phase 0 is always stopped here.
                        if (phase != 2 || !isEnded()) break;
                        addFlags(0x800);
                        Game.playSound(37);
                        Game.stopSound(0x26, 0);
                        if (hasAnyBit(flags, 2)) {
                            moveBy(15);
                            clearDrawFlags(2);
                            player.markTarget(2, this);
                        } else if (hasAnyBit(flags, 4)) {
                            moveBy(16);
                            clearDrawFlags(4);
                        } else if (GLLib.random(0, 100) < 50) {
                            setState(11, true, 0);
                            player.markTarget(2, this);
                        } else {
                            setIdleMove();
                        }
                        break;
                    case 15:
                        if (phase == 0) {
                            if (isEnded()) {
                                setState(state, true, 1);
                                timers[7] = 10;
                            }
                            break;
                        }
                        if (phase == 1) {
                            if (timers[7] < 0) {
                                setState(state, true, 2);
                                // Refresh the attack box for the new phase before testing it
                                // against the player.
                                updateBounds(1);
                                if (intersects(attackBox, player.hitBox) && checkAnimHit(1, getFrame()) && player.worldY > bodyBox[1] && player.worldY < bodyBox[3]) {
                                    // With upgradeLevels[1][0] above 0 the player escapes the
                                    // grab. Otherwise the player is pulled to this entity's spawn
                                    // offset and linked back through partner.
                                    if (Actor.upgradeLevels[1][0] > 0) {
                                        player.moveBy(0x42);
                                    } else {
                                        player.cancelAction();
                                        player.moveBy(0x31);
                                        player.setWorldPosition(worldX + spawnOffset[0], worldY + 1);
                                        player.partner = this;
                                    }
                                }
                                timers[7] = 32;
                            }
                            timers[7]--;
                            break;
                        }
                        if (phase == 2) {
                            if (timers[7] < 0) {
                                setState(state, true, 4);
                                break;
                            }
                            // Grab window of 32 ticks. The vertical check keeps a grab from
                            // starting unless the player's y lies strictly inside bodyBox. A
                            // player who is already held takes 5 damage per tick.
                            if (intersects(attackBox, player.hitBox)) {
                                if (Actor.upgradeLevels[1][0] > 0) {
                                    if (!player.isInState(0x42)) {
                                        player.moveBy(0x42);
                                    }
                                    timers[7]--;
                                    break;
                                }
                                if (!player.isInState(0x31) && !player.isInState(0x32) && checkAnimHit(1, getFrame())
                                    && player.worldY > bodyBox[1] && player.worldY < bodyBox[3]) {
                                    player.cancelAction();
                                    player.moveBy(0x31);
                                    player.setWorldPosition(worldX + spawnOffset[0], worldY + 1);
                                    player.partner = this;
                                    break;
                                }
                                if (player.isInState(0x31)) {
                                    player.takeDamage(5, this);
                                    break;
                                }
                            }
                            timers[7]--;
                            break;
                        }
                        // During the release phases the player stays locked out of actions until
                        // the animation ends. timers[6] then restarts the 180-tick wait before the
                        // next dash.
                        if (phase != 3 && phase != 4) break;
                        player.cancelAction();
                        if (isEnded()) {
                            timers[6] = 0xb4;
                            setIdleMove();
                        }
                        break;
                    case 16:
                        if (phase == 0) {
                            setState(state, true, 1);
                            timers[7] = 120;
                            break;
                        }
                        if (phase == 1) {
                            Game.shakeScreen(4, 0, 5);
                            if (timers[7] < 0) {
                                setState(state, true, 2);
                                timers[7] = 1;
                            }
                            if (timers[7] == 20) {
                                timers[14] = 0;
                                timers[15] = -1;
                                // place the children around the player, avoiding collisions
                                for (int i = 0; i < childSlots.length; i++) {
                                    // A timers[14] angle of 0 means range 0, so that child sits on
                                    // the player. Angles use a 256-step circle, as the % 256 below
                                    // shows.
                                    int range = timers[14] != 0 ? 0x5a00 : 0;
                                    int rX = GLLib.cos(timers[14]) * range >> 8;
                                    int rY = GLLib.sin(timers[14]) * range >> 8;
                                    int targetX = player.worldX + rX;
                                    int targetY = player.worldY + rY;
                                    // On a collision, rotate by 42 steps and retry. After more
                                    // than 11 retries give up via onRetryLimit and keep the last
                                    // position. A zero range never retries.
                                    for (int j = 0; hasCollisionAt(targetX, targetY, 0) && range != 0; j++) {
                                        timers[14] = (timers[14] + 0x2a) % 256;
                                        targetX = player.worldX + (GLLib.cos(timers[14]) * range >> 8);
                                        targetY = player.worldY + (GLLib.sin(timers[14]) * range >> 8);
                                        if (j > 10) {
                                            GLLib.debugTrace();
                                            break;
                                        }
                                    }
                                    Actor child = spawnChild(player, 0, 0, 0, 40, 23, 2, 0);
                                    child.addFlags(128);
                                    child.timers[6] = 200;
                                    child.timers[9] = targetX;
                                    child.timers[10] = targetY;
                                    child.aura = new SpriteSoundManager();
                                    child.aura.setAnimation(Game.sprites[40]);
                                    child.aura.setSequence(29, -1);
                                    // The next child is placed 42 to 85 steps further round, so
                                    // children spread around the player.
                                    timers[14] += GLLib.random(42, 85);
                                    childSlots[i] = child;
                                    Game.playSound(37);
                                }
                            }
                            timers[7]--;
                            break;
                        }
                        if (phase == 2) {
                            // timers[7] is the index of the next child to release. It is set to 1
                            // on entering this phase. timers[15] stores the frame, so one frame
                            // event releases only one child even if the frame lasts several ticks.
                            if (checkAnimHit(0, getFrame()) && timers[15] != getFrame()) {
                                int idx = timers[7];
                                childSlots[idx].setSequenceWithReset(23, 1, true);
                                childSlots[idx].setWorldPosition(childSlots[idx].timers[9], childSlots[idx].timers[10]);
                                childSlots[idx].aura = null;
                                timers[7]++;
                                timers[15] = getFrame();
                                Game.vibrate(0x46, 10);
                                Game.playSound(39);
                            }
                            if (isEnded()) {
                                timers[5] = 100;
                                timers[6] = 180;
                                setIdleMove();
                            }
                        }
                        break;
                    case 17:
                        if (isEnded()) setIdleMove();
                        break;
                    case 18:
                        updateHeading();
                        // Phase 4 of the hit reaction moves the entity to a spot 0x12c00 in front
                        // of the player, with up to 0x9600 of vertical jitter. It uses up to 5
                        // tries. If all fail, the previous timers[9]/[10] target is kept.
                        if (phase == 4) {
                            for (int i = 0; i < 5; i++) {
                                int posX = player.worldX;
                                int offsetX = player.isFacingRight() ? 0x12c00 : -0x12c00;
                                int targetX = posX + offsetX;
                                int targetY = player.worldY;
                                int jitter = GLLib.random(-0x9600, 0x9600);
                                int targetZ = targetY + jitter;
                                if (hasCollisionAt(targetX, targetZ, 0) || !containsPoint(targetX, targetZ, Game.viewBounds)) continue;
                                timers[9] = targetX;
                                timers[10] = targetZ;
                                break;
                            }
                            moveBy(14);
                            clearFlags(0x800);
                            if (player.attacker == this) player.attacker = null;
                        }
                        if (isEnded()) {
                            if (hasAnyBit(flags, 16)) {
                                moveBy(19);
                                // A pending timers[18] becomes the timers[7] countdown used in
                                // state 19 and for the triple-damage window.
                                if (timers[18] > 0) {
                                    timers[7] = timers[18];
                                    timers[18] = 0;
                                }
                            } else {
                                setIdleMove();
                            }
                        }
                        if (hasAnyBit(flags, 16) && timers[7] > 0) {
                            timers[7]--;
                        }
                        break;
                    case 19:
                        if (timers[7] < 0) {
                            clearDrawFlags(16);
                            setIdleMove();
                        }
                        timers[7]--;
                        break;
                    case 20:
                        if (phase == 0 && isEnded()) {
                            setState(state, true, 1);
                            break;
                        }
                        if (phase == 1 && isEnded()) {
                            setState(state, true, 2);
                            break;
                        }
                        if (phase != 2 || !isEnded()) break;
                        break;
                }
                // This is checked every tick. Losing more than a fifth of max health, or timers[3]
                // running out after 1800 ticks, fires stats[13]. It is skipped when stats[13] is
                // -1 or flag 1 is set.
                if ((stats[11] - health > stats[11] / 5 || timers[3] < 0) && stats[13] != -1 && !hasAnyBit(flags, 1)) {
                    Game.triggerEvent(stats[13]);
                }
                // All countdowns tick after the state logic, so changes made above are seen next
                // tick. Negative values mean the timer has expired.
                if (timers[17] >= 0) timers[17]--;
                timers[5]--;
                timers[6]--;
                timers[3]--;
                stepAndHalt();
                updatePosition();
                break;
            }
            case 1: {
                // Publishes whether this tick hits frame event 2 of the current sequence.
                Game.frameEventFlag = checkAnimHit(2, getFrame());
                switch (state) {
                    case 0:
                        partner = findUnitByType(stats[13]);
                        moveBy(1);
                        break;
                    case 1:
                        if (hasExtraFlag(1)) clearFlags(1);
                        break;
                    case 2: {
                        // childSlots[0] must be null before spawning, so each attack spawns at most
                        // one effect. Both slots are cleared when the animation ends.
                        if (checkAnimHit(1, getFrame()) && childSlots[0] == null) {
                            Actor child = createMarkerActor(hasExtraFlag(1) ? rightEdge : leftEdge, yOffset + 2560, 31, -1, 2, level + 1, -1, 0, 64000, 200);
                            child.moveBy(0);
                            child.accel = Game.defaultAccel;
                            if (hasExtraFlag(1)) child.addFlags(1);
                            childSlots[0] = child;
                        }
                        if (isEnded()) {
                            childSlots[1] = null;
                            childSlots[0] = null;
                            moveBy(1);
                            if (hasAnyBit(flags, 1)) setSequence(0x4e, -1);
                            else setSequence(0x44, -1);
                        }
                        break;
                    }
                    case 5: {
                        if (checkAnimHit(1, getFrame()) && childSlots[0] == null) {
                            Game.playSound(39);
                            Actor child = createMarkerActor(worldX + (spawnOffset[0] << 1), yOffset, 53, -1, 5, level + 1, -1, 0, worldY - (spawnOffset[1] << 1), 0);
                            child.moveBy(11);
                            child.addFlag(2);
                            if (hasAnyBit(flags, 1)) child.accel = Game.defaultAccel >> 1;
                            else child.accel = 640;
                            child.level = player.level - 1;
                            childSlots[0] = child;
                            // screenMidX is in pixels and << 8 converts it to position units. The
                            // child's flag 1 and phase follow which half of the screen it starts
                            // on.
                            if (child.worldX > Game.screenMidX << 8) {
                                child.phase = 1;
                                child.addFlags(1);
                            } else child.phase = 0;
                        }
                        if (isEnded()) {
                            childSlots[1] = null;
                            childSlots[0] = null;
                            moveBy(1);
                            if (hasAnyBit(flags, 1)) setSequence(0x4e, -1);
                            else setSequence(0x44, -1);
                        }
                        break;
                    }
                    case 6: {
                        if (checkAnimHit(1, getFrame()) || checkAnimHit(0, getFrame())) {
                            if (childSlots[0] == null) {
                                Actor child = createMarkerActor(worldX + (spawnOffset[0] << 1) > Game.screenMidX << 8 ? rightEdge : leftEdge,
                                    yOffset - 10240, 53, -1, 22, 5, -1, 0, worldY - (spawnOffset[1] << 1), 0);
                                child.moveBy(8);
                                if (child.worldX > Game.screenMidX << 8) child.addFlags(1);
                                child.addFlag(1);
                                child.accel = Game.defaultAccel;
                                childSlots[0] = child;
                                Game.playSound(31);
                            } else {
                                Game.playSound(37);
                                childSlots[0].setSequence(12, -1);
                            }
                        }
                        if (isEnded()) {
                            childSlots[1] = null;
                            childSlots[0] = null;
                            moveBy(1);
                            if (hasAnyBit(flags, 1)) setSequence(0x4e, -1);
                            else setSequence(0x44, -1);
                        }
                        break;
                    }
                    case 7: {
                        if (checkAnimHit(1, getFrame()) || checkAnimHit(0, getFrame())) {
                            // This local shadows the field phase. timers[0] picks the attack kind
                            // for slot 0 on the left, and timers[1] the kind for slot 1 on the
                            // right.
                            int phase = timers[0];
                            int side = 0;
                            for (int i = 0; i < 2; i++) {
                                switch (phase) {
                                    case 6: {
                                        if (checkAnimHit(0, getFrame()) || childSlots[i] != null) break;
                                        Game.playSound(39);
                                        Actor child = createMarkerActor(side == 0 ? worldX - GLLib.abs(spawnOffset[0] << 1) : worldX + GLLib.abs(spawnOffset[0] << 1),
                                            yOffset, 53, -1, 5, level + 1, -1, 0, worldY - (spawnOffset[1] << 1), 0);
                                        child.moveBy(11);
                                        child.addFlag(2);
                                        // player.partner must be set when this runs, because its
                                        // level is read.
                                        child.level = player.partner.level - 1;
                                        if (hasAnyBit(flags, 1)) child.accel = Game.defaultAccel >> 1;
                                        else child.accel = 640;
                                        child.phase = side;
                                        childSlots[i] = child;
                                        if (child.worldX > Game.screenMidX << 8) {
                                            child.addFlags(1);
                                            break;
                                        }
                                        child.clearFlags(1);
                                        break;
                                    }
                                    case 7: {
                                        if (checkAnimHit(0, getFrame()) || childSlots[i] != null) break;
                                        Actor child = createMarkerActor(side == 0 ? leftEdge : rightEdge, yOffset + 2560, 31, -1, 2, level + 1, -1, 0, 64000, 200);
                                        child.moveBy(0);
                                        child.accel = Game.defaultAccel;
                                        if (side == 1) child.addFlags(1);
                                        childSlots[i] = child;
                                        break;
                                    }
                                    case 8: {
                                        if (childSlots[i] == null) {
                                            Actor child = createMarkerActor(side == 1 ? rightEdge : leftEdge, yOffset - 10240,
                                                53, -1, 22, 5, -1, 0, worldY - (spawnOffset[1] << 1), 0);
                                            child.moveBy(8);
                                            child.addFlag(1);
                                            if (side == 1) child.addFlags(1);
                                            child.accel = Game.defaultAccel;
                                            childSlots[i] = child;
                                            break;
                                        }
                                        Game.playSound(37);
                                        childSlots[i].setSequence(12, -1);
                                        break;
                                    }
                                }
                                phase = timers[1];
                                side = 1;
                            }
                        }
                        if (!isEnded()) break;
                        childSlots[1] = null;
                        childSlots[0] = null;
                        moveBy(1);
                        if (hasAnyBit(flags, 1)) setSequence(0x4e, -1);
                        else setSequence(0x44, -1);
                        break;
                    }
                    case 8:
                    case 9: {
                        // The aura is created only once until it finishes. Each creation halves
                        // sharedAccel.
                        if (aura == null) {
                            aura = new SpriteSoundManager();
                            aura.setAnimation(Game.sprites[24]);
                            aura.setSequence(14, 1);
                            sharedAccel >>= 1;
                        }
                        moveBy(1);
                        addFlag(1);
                        break;
                    }
                }
                // The finished aura is dropped so the next state 8/9 can create a fresh one.
                if (aura != null && aura.isEnded()) aura = null;
                break;
            }
            case 2:
                updateState5();
                break;
            case 3:
                updateAi4();
                break;
            case 4:
                updateAi5();
                break;
            case 5:
                updateStateMachine();
                break;
        }
    }

    /**
     * Per-frame AI. Actor hits are resolved first, then the state machine runs. Several states
     * return early and skip the shared tail.
     */
    private void updateAi4() {
        int outsideCamera = 1;
        updateBounds(100);
        if(!player.isInState(4)) {
            updateBounds(0);
            // A hit needs the player's attack box on this hit box and the vertical spans to
            // overlap, with the player's body shifted up by its yOffset.
            if(health > 0 && intersects(hitBox, player.attackBox) && bodyBox[1] <= player.bodyBox[3] - player.yOffset && bodyBox[3] >= player.bodyBox[1] - player.yOffset) {
                setHitContact(true);
                // prevHealth tells whether damage landed this frame. Only states 14 and 21 take
                // damage, and only while the player is not knocked down.
                int prevHealth = this.health;
                if(!player.isKnockedDown()) {
                    boolean damageable = false;
                    switch(state) {
                        case 14:
                            damageable = true;
                            break;
                        case 21:
                            damageable = true;
                            break;
                    }
                    if(damageable) {
                        this.health -= player.attackPower();
                    }
                }
                // The reaction phase depends on the player's state; for player states not listed
                // here health still drops but no reaction starts.
                if(this.health != prevHealth) {
                    switch(player.state) {
                        case 13:
                        case 15:
                            setState(14, true, 0);
                            Game.playSound(44);
                            break;
                        case 14:
                            setState(14, true, 1);
                            Game.playSound(44);
                            break;
                        case 16:
                            setState(14, true, 2);
                            Game.playSound(44);
                            break;
                        case 17:
                            setState(14, true, 2);
                            Game.playSound(42);
                            break;
                    }
                }
                else if(player.isKnockedDown()) {
                    // Precedence makes this (hitBox[1] + hitBox[3]) >> 1, the vertical midpoint of
                    // the hit box; the effect goes on the leading edge for the current facing.
                    spawnEffect(1, player).setWorldPosition(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                }
                else if(!isInState(8) && !isInState(23)) {
                    // && binds tighter than ||, so this reads: health > 0 and (player not in state
                    // 33, or the boxes miss, or it is in none of states 9, 20, 8, 23 and 6).
                    if(health > 0 && (!player.isInState(33) || !intersects(hitBox, player.attackBox) || !isInState(9)
                        && !isInState(20) && !isInState(8) && !isInState(23) && !isInState(6))) {
                        spawnEffect(1, this);
                    }
                }
                else {
                    // Reached only in state 8 or 23. timers[13] throttles the message to once
                    // per 200 frames that reach its decrement.
                    stopMovement();
                    timers[1] = 40;
                    if(timers[13] <= 0) {
                        moveBy(25);
                        Game.showMessage(55, 81);
                        Game.setFlag(59, 0);
                        timers[13] = 200;
                    }
                    spawnEffect(1, player);
                }
                // Health never stays negative; zero sends this object to its death handling.
                if(this.health <= 0) {
                    this.health = 0;
                    moveBy(15);
                    Game.playSound(42);
                }
            }
            // Counter hit, checked apart from the state filter above: an actor in state 9,
            // 20, 8 or 23 takes damage here. Taking this branch skips the whole state machine, the
            // frame and position updates and the zone clamp for this frame.
            if(player.isInState(33) && intersects(hitBox, player.attackBox) && (isInState(9) || isInState(20) || isInState(8) || isInState(23))) {
                player.stopAttack();
                this.health -= player.attackPower();
                Game.playSound(44);
                if(this.health <= 0) {
                    this.health = 0;
                    moveBy(15);
                    Game.playSound(42);
                } else {
                    spawnEffect(4, this);
                    moveBy(22);
                    lockOn(player);
                    timers[1] = 40;
                    stopMovement();
                }
            } else {
            // timers[3] holds health as of the last trigger, so every loss of stats[11] / 10 (100
            // when stats[11] is 1000) starts state 18, unless busy or timers[2] is still running.
            // When stats[11] is under 10 the step is 0, so this fires on any frame where health
            // has not risen above timers[3].
            if(timers[3] - this.health >= stats[11] / 10 && !isBusy() && timers[2] <= 0) {
                timers[3] = this.health;
                partner.velY = -1280;
                partner.setState(3, true, 0);
                setState(18, true, 0);
                Game.setFlag(59, 0);
                stopMovement();
            }
            // stats[10] is 75 in the listed states, 100 elsewhere; the state 6 case counts only in
            // phase 3.
            this.stats[10] = (short) ((state == 2 || state == 1 || state == 3 || state == 4 || state == 7 || state == 6 && phase == 3 || state == 5 || state == 17 || state == 16 || state == 24) ? 75 : 100);
            switch(state) {
                // Setup. Copies health from leaderActor when one exists, otherwise starts at
                // stats[11].
                case 0: {
                    if(leaderActor != null) {
                        this.health = leaderActor.health;
                    } else {
                        this.health = stats[11];
                    }
                    timers[0] = 60;
                    timers[6] = 1280;
                    timers[11] = 0;
                    timers[12] = 0;
                    timers[13] = 200;
                    addFlags(192);
                    clearFlags(2048);
                    partner = findUnitById(stats[13]);
                    moveBy(1);
                    Actor other = findUnitById(stats[14]);
                    // Static, so the instance set up most recently fixes these for all. Entries
                    // are fixed-point, built from the other unit's stats[2]/[3] and those plus
                    // stats[13]/[14]; state 2 uses entry 3 as its target y.
                    frameIndices = new int[] {
                        GLLib.toFixed(other.stats[2]),
                        GLLib.toFixed(other.stats[3]),
                        GLLib.toFixed(other.stats[2] + other.stats[13]),
                        GLLib.toFixed(other.stats[3] + other.stats[14]),
                    };
                    ObjectDef anchorDef = ObjectDef.findEntry(stats[17]);
                    ObjectDef cellDef = ObjectDef.findEntry(stats[18]);
                    // Reset first because these are static; a missing definition must not keep the
                    // value another instance left.
                    cellZ = 0;
                    anchorX = anchorY = 0;
                    if(anchorDef != null) {
                        anchorX = anchorDef.posX;
                        anchorY = anchorDef.posY;
                    }
                    if(cellDef != null) {
                        cellZ = cellDef.posX;
                    }
                    break;
                }
                case 1:
                    moveBy(2);
                    timers[0] = 60;
                    timers[3] = this.health;
                    break;
                case 2:
                    // vehicleTargetCount is static and shared. timers[0] limits the approach to 60 frames
                    // before state 3.
                    if(vehicleTargetCount <= 0) {
                        moveBy(4);
                        return;
                    }
                    if(timers[0] <= 0) {
                        moveBy(3);
                        stopMovement();
                        return;
                    }
                    // The target x only follows the player once the gap reaches 25600, so small
                    // player moves don't redirect this object.
                    if(GLLib.abs(worldX - player.worldX) >= 25600) {
                        timers[4] = player.worldX;
                    }
                    timers[5] = frameIndices[3];
                    // Stops once nearer than timers[6] >> 8 to the target instead of stepping past
                    // it.
                    if(distance(worldX, worldY, timers[4], timers[5]) < timers[6] >> 8) {
                        stopMovement();
                    } else {
                        moveTowards(timers[4], timers[5], timers[6]);
                    }
                    --timers[0];
                    break;
                case 3:
                    if(isEnded()) {
                        timers[11] = 0;
                        // At half of stats[11] or more this starts the projectile attack; below
                        // half it takes moveBy(24). The shot latches are cleared either way.
                        if(health >= stats[11] / 2) {
                            setState(5, true, 0);
                            timers[14] = 0;
                            timers[15] = 0;
                        } else {
                            moveBy(24);
                            timers[14] = 0;
                            timers[15] = 0;
                        }
                        stopMovement();
                    }
                    break;
                case 4:
                    if(isEnded()) {
                        timers[12] = 0;
                        velY = -3840;
                        moveBy(7);
                    }
                    break;
                case 5:
                    if(phase == 0) {
                        // timers[14] and timers[15] latch each phase to one shot while canInteract
                        // stays true over several frames. Phase 0 picks timers[10] at random and
                        // phase 1 flips it, so the two shots always differ.
                        if(checkAnimHit(0, getFrame()) && timers[14] != 1) {
                            timers[10] = GLLib.random(0, 100) > 50 ? 1 : 0;
                            spawnProjectile(worldX + spawnOffset[0], anchorY + spawnOffset[1], worldY - anchorY, -3840, timers[10]).timers[15] = 40;
                            timers[14] = 1;
                        }
                        if(isEnded()) {
                            timers[14] = 0;
                            setState(5, true, 1);
                            return;
                        }
                        break;
                    }
                    if(phase == 1) {
                        if(checkAnimHit(0, getFrame()) && timers[15] != 1) {
                            if(timers[10] == 1) {
                                timers[10] = 0;
                            } else {
                                timers[10] = 1;
                            }
                            spawnProjectile(worldX + spawnOffset[0], anchorY + spawnOffset[1], worldY - anchorY, -3840, timers[10]).timers[15] = 80;
                            timers[15] = 1;
                        }
                        if(isEnded()) {
                            timers[15] = 0;
                            timers[0] = 60;
                            moveBy(2);
                            return;
                        }
                    }
                    break;
                case 6: {
                    updateBounds(100);
                    int w = bounds[2] - bounds[0];
                    if(phase == 0) {
                        // Re-pinned every frame just past the screen edge on the facing side, so
                        // scrolling cannot pull it into view during the wind-up; the attacker
                        // effect sits 20480 inside that edge.
                        worldX = isFacingRight() ? Game.screenBounds[2] + w : Game.screenBounds[0] - w;
                        attacker.setWorldPosition(isFacingRight() ? Game.screenBounds[2] - 20480 : Game.screenBounds[0] + 20480, bodyBox[1]);
                        if(timers[7] <= 0) {
                            setState(6, true, 1);
                            timers[8] = 20;
                            attacker.setSequence(55, -1);
                        }
                        --timers[7];
                    } else if(phase == 1) {
                        worldX = isFacingRight() ? Game.screenBounds[2] + w : Game.screenBounds[0] - w;
                        attacker.setWorldPosition(isFacingRight() ? Game.screenBounds[2] - 20480 : Game.screenBounds[0] + 20480, bodyBox[1]);
                        // After 20 frames the dash starts at 5632 against the facing direction,
                        // and the attacker effect is released and cleared.
                        if(timers[8] <= 0) {
                            timers[6] = 5632;
                            setState(6, true, 2);
                            Game.playSound(49);
                            velX = isFacingRight() ? -timers[6] : timers[6];
                            attacker.release();
                            attacker = null;
                        }
                        --timers[8];
                    } else if(phase == 2) {
                        if(!player.isInState(3) && !player.isInState(33) && isBehindTarget(player) && GLLib.abs(player.worldX - worldX) < 204800) {
                            player.attackWith(1, this);
                        } else {
                            player.stopAttack();
                        }
                        if(intersects(player.bodyBox, bodyBox) && !player.isInState(3)) {
                            player.stopAttack();
                            player.takeDamage(200, this);
                            spawnEffect(7, this).setWorldPosition(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                        }
                        if(intersects(hitBox, player.attackBox) && player.isInState(33)) {
                            // A counter during the dash costs a flat 100 health, whatever the
                            // player's damage.
                            health -= 100;
                            stopMovement();
                            player.stopAttack();
                            moveBy(12);
                            Game.playMusic(49);
                            Game.playSound(44);
                            timers[0] = 60;
                            spawnEffect(7, this).setWorldPosition(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                        }
                        // Once fully past the opposite screen edge, the pass is counted in
                        // timers[11]. The fourth pass ends the pattern; earlier ones restart the
                        // wind-up from the other side.
                        if(isFacingRight() && bounds[2] < Game.screenBounds[0] || !isFacingRight() && bounds[0] > Game.screenBounds[2]) {
                            ++timers[11];
                            stopMovement();
                            player.stopAttack();
                            timers[7] = 25;
                            // Position is picked from the facing before lockOn turns this object
                            // toward the player.
                            setWorldPosition(!isFacingRight() ? Game.screenBounds[2] + w : Game.screenBounds[0] - w, player.worldY);
                            if(timers[11] >= 4) {
                                moveBy(26);
                                lockOn(player);
                                velX = isFacingRight() ? -1280 : 1280;
                                return;
                            }
                            setState(6, true, 0);
                            lockOn(player);
                            stopMovement();
                            Actor l = createEffect(6, worldX, worldY, 18, -1, 54, player.level + 1, 100);
                            l.setGrounded(!isFacingRight());
                            attacker = l;
                        }
                    }
                    break;
                }
                case 7:
                    // Waits until the whole body is above the screen top, then starts the side
                    // dash beside the player, on the side the player faces.
                    if(bounds[3] < Game.screenBounds[1]) {
                        timers[11] = 0;
                        stats[10] = 100;
                        Actor o = player;
                        int w = bounds[2] - bounds[0];
                        timers[7] = 25;
                        setWorldPosition(o.isFacingRight() ? w + Game.screenBounds[2] : Game.screenBounds[0] - w, o.worldY);
                        setState(6, true, 0);
                        lockOn(player);
                        stopMovement();
                        Actor l = createEffect(6, worldX, worldY, 18, -1, 54, player.level + 1, 100);
                        l.setGrounded(!isFacingRight());
                        attacker = l;
                    }
                    break;
                case 8:
                    lockOn(player);
                    addFlags(8);
                    // approach the side of the player that faces this object
                    if(player.worldX > worldX) {
                        // The target is half this body's width beyond the player's body edge, so
                        // the two boxes meet rather than overlap.
                        timers[4] = player.bodyBox[0] - (bodyBox[2] - bodyBox[0] >> 1);
                    } else {
                        timers[4] = player.bodyBox[2] + (bodyBox[2] - bodyBox[0] >> 1);
                    }
                    timers[5] = player.worldY;
                    if(intersects(player.aimBox, aimBox)) {
                        stopMovement();
                        moveBy(23);
                    } else {
                        moveTowards(timers[4], timers[5], 1536);
                    }
                    // timers[1] keeps counting here; state 23 acts when it reaches zero.
                    --timers[1];
                    break;
                case 9:
                    updateBounds(1);
                    if(intersects(attackBox, player.hitBox) && bodyBox[1] <= player.bodyBox[3] - player.yOffset && bodyBox[3] >= player.bodyBox[1] - player.yOffset) {
                        player.takeDamage(200, this);
                        player.lockOn(this);
                        spawnEffect(7, this).setWorldPosition(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                    }
                    if(isEnded()) {
                        moveBy(8);
                        timers[1] = 40;
                    }
                    break;
                case 10:
                    if(timers[9] <= 0) {
                        moveBy(8);
                    }
                    --timers[9];
                    break;
                case 12:
                    if(checkAnimHit(0, getFrame())) {
                        partner.addFlags(96);
                        partner.timers[4] = 5632;
                        if(hasExtraFlag(1)) {
                            partner.addFlags(1);
                            partner.timers[7] = 1;
                        } else {
                            partner.clearFlags(1);
                            partner.timers[7] = 0;
                        }
                        partner.moveBy(8);
                    }
                    if(checkAnimHit(1, getFrame())) {
                        setWorldPosition(worldX + spawnOffset[0], worldY + spawnOffset[1]);
                        moveBy(19);
                    }
                    break;
                case 13:
                    if(phase == 0) {
                        if(checkAnimHit(0, getFrame())) {
                            partner.moveBy(11);
                            // The partner's attacker effect is released before being dropped so it
                            // does not linger.
                            if(partner.attacker != null) {
                                partner.attacker.release();
                                partner.attacker = null;
                            }
                            setWorldPosition(partner.worldX, partner.worldY);
                        }
                        if(isEnded()) {
                            velX = -3840;
                            setState(13, true, 2);
                            clearFlags(2048);
                            // Only clears the player's attacker link when it still points at this
                            // object.
                            if(player.attacker == this) {
                                player.attacker = null;
                            }
                        }
                    }
                    if(phase == 2) {
                        if(isBehindTarget(player) && GLLib.abs(player.worldX - worldX) < 102400) {
                            player.attackWith(2, this);
                        } else {
                            player.stopAttack();
                        }
                        if(intersects(player.bodyBox, bodyBox) && !player.isInState(3)) {
                            player.stopAttack();
                            player.takeDamage(200, this);
                            spawnEffect(7, this).setWorldPosition(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                        }
                        if(bounds[2] < Game.screenBounds[0]) {
                            moveBy(16);
                            timers[6] = 1536;
                        }
                        updatePosition();
                    }
                    break;
                case 14:
                    updateHeading();
                    if(isEnded()) {
                        moveBy(21);
                    }
                    --timers[2];
                    break;
                case 15:
                    if(isEnded()) {
                        partner.release();
                        if(stats[15] != -1) {
                            clearFlags(64);
                            clearFlags(16);
                            Game.addLevelCoins(stats[15]);
                        }
                    }
                    break;
                case 16:
                    timers[0] = 60;
                    stopMovement();
                    // Drops in from 38400 above ground level at 1280 per step; state 17 lands it.
                    setWorldPosition(player.worldX, Game.groundY - 38400);
                    velY = 1280;
                    moveBy(17);
                    break;
                case 17:
                    // Landing window is two steps (1280 << 1) around groundY.
                    if(GLLib.abs(worldY - Game.groundY) < 1280 << 1) {
                        timers[6] = 1280;
                        stopMovement();
                        moveBy(2);
                        timers[0] = 60;
                    }
                    updatePosition();
                    break;
                case 18:
                    if(phase == 0) {
                        if(isEnded()) {
                            setState(18, true, 1);
                            timers[6] = 7680;
                        }
                        // Phase 0 returns early, skipping the frame, position, timers[13] and
                        // clamp steps below.
                        return;
                    }
                    // The regroup ends only when level with the partner and within 30720 of it
                    // horizontally.
                    if(phase == 1 && GLLib.abs(worldX - partner.worldX) <= 30720 && worldY == partner.worldY) {
                        addFlags(1);
                        Game.playMusic(59);
                        setState(13, true, 0);
                    }
                    break;
                case 19:
                    if(isEnded()) {
                        addFlags(2048);
                        moveBy(8);
                        timers[13] = 200;
                    }
                    break;
                case 20:
                    if(isEnded()) {
                        player.stopAttack();
                        moveBy(9);
                    }
                    break;
                case 21:
                    lockOn(player);
                    // State 21 is one of the two damageable states, so death is checked here as
                    // well.
                    if(this.health <= 0) {
                        this.health = 0;
                        moveBy(15);
                        Game.playSound(42);
                        return;
                    }
                    if(timers[2] <= 0) {
                        moveBy(8);
                    }
                    --timers[2];
                    break;
                case 22:
                    updateHeading();
                    if(isEnded()) {
                        timers[1] = 40;
                        moveBy(8);
                        stopMovement();
                    }
                    break;
                case 23:
                    lockOn(player);
                    addFlags(8);
                    if(timers[1] <= 0) {
                        moveBy(20);
                        player.attackWith(1, this);
                    }
                    if(!intersects(player.aimBox, aimBox)) {
                        moveBy(8);
                    }
                    --timers[1];
                    break;
                case 24:
                    if(checkAnimHit(0, getFrame()) && timers[14] != 1) {
                        timers[10] = GLLib.random(0, 100) > 50 ? 1 : 0;
                        spawnProjectile(worldX + spawnOffset[0], anchorY + spawnOffset[1], worldY - anchorY, -3840, timers[10]).timers[15] = 40;
                        timers[14] = 1;
                    } else if(checkAnimHit(1, getFrame()) && timers[15] != 1) {
                        if(timers[10] == 1) {
                            timers[10] = 0;
                        } else {
                            timers[10] = 1;
                        }
                        spawnProjectile(worldX + spawnOffset[0], anchorY + spawnOffset[1], worldY - anchorY, -3840, timers[10]).timers[15] = 60;
                        timers[15] = 1;
                    }
                    if(isEnded()) {
                        timers[14] = 0;
                        timers[15] = 0;
                        moveBy(2);
                        timers[0] = 60;
                        return;
                    }
                    break;
                case 25:
                    if(intersects(player.hitBox, attackBox) && bodyBox[1] <= player.bodyBox[3] - player.yOffset && bodyBox[3] >= player.bodyBox[1] - player.yOffset) {
                        player.takeDamage(200, this);
                    }
                    if(isEnded()) {
                        moveBy(8);
                        Game.playMusic(59);
                    }
                    break;
                case 26:
                    if(GLLib.abs(worldX - (Game.cameraX + Game.cameraOffset)) < 2560) {
                        stopMovement();
                        moveBy(27);
                    }
                    updatePosition();
                    break;
                case 27:
                    if(checkAnimHit(0, getFrame())) {
                        partner.addFlags(96);
                        partner.timers[4] = 1280;
                        if(hasExtraFlag(1)) {
                            partner.addFlags(1);
                            partner.timers[7] = 1;
                        } else {
                            partner.clearFlags(1);
                            partner.timers[7] = 0;
                        }
                        partner.moveBy(8);
                    }
                    if(isEnded()) {
                        addFlags(2048);
                        moveBy(8);
                        timers[13] = 200;
                    }
                    break;
                default:
                    break;
            }
            updateFrame();
            updatePosition();
            // Runs only on frames that reach this point; early returns and the counter-hit branch
            // leave timers[13] unchanged.
            timers[13]--;
            // Only the listed states keep the body inside the zone; in all others it may leave it.
            if(state != 8 && state != 9 && state != 20 && state != 14 && state != 23 && state != 22 && state != 21 && state != 19 &&
                state != 15 && state != 18 && state != 25) {
                outsideCamera = 0;
            }
            // keep the body inside the bounds of the active zone
            if(outsideCamera != 0) {
                // cameraZoneA wins when set; otherwise cameraZoneB supplies the bounds.
                Actor cameraZone = (cameraZoneA != null) ? cameraZoneA : cameraZoneB;
                int bodyLeft = bodyBox[0];
                int bodyRight = bodyBox[2];
                int bodyBottom = bodyBox[3];
                // Each edge is shifted by exactly its overlap. The top is never clamped. If the
                // body is wider than the zone, the right-edge step runs last and wins.
                if(bodyLeft <= cameraZone.bounds[0]) {
                    worldX = cameraZone.bounds[0] + worldX - bodyLeft;
                }
                if(bodyRight >= cameraZone.bounds[2]) {
                    worldX = cameraZone.bounds[2] + worldX - bodyRight;
                }
                if(bodyBottom >= cameraZone.bounds[3]) {
                    worldY = cameraZone.bounds[3] + worldY - bodyBottom;
                }
            }
            }
        }
    }

    /**
     * Positions, velocities and boxes are 8-bit fixed point, with 256 to a unit, as distance and
     * chooseDestination shift by 8.
     */
    private static int blockedSides;
    static int[] tempBox;
    Actor linked;
    private SpriteSoundManager secondaryOverlay;
    Actor zone;
    private int timer;
    int velZ;
    boolean rootMotion;
    private Actor linkedExtra;
    public ObjectDef destination = null;

    private void updateBonus() {
        switch (state) {
            case 0:
                // The bonus starts moving once it is within 5120 (20 units) of the player's
                // yOffset.
                if (GLLib.abs(yOffset - Actor.player.yOffset) <= 5120) {
                    // stats[13] * 288 (256 + 32); for example, 10 gives 2880.
                    velZ = (stats[13] << 8) + (stats[13] << 5);
                    moveBy(1);
                }
                break;
            case 1:
                if (hasLanded()) {
                    if (stats[14] == 0) {
                        Game.playSound(64);
                        Actor player = Actor.player;
                        player.health = stats[11] + player.health;
                        if (player.health > Actor.getMaxHealth()) {
                            player.health = Actor.getMaxHealth();
                        }
                        release();
                        Actor.player.overlay = new SpriteSoundManager();
                        Actor.player.overlay.setAnimation(Game.sprites[24]);
                        Actor.player.overlay.setSequence(11, 1);
                    }
                    if (stats[14] == 1) {
                        Game.playSound(63);
                        Actor.addCounter(5, 1);
                        Actor effect = createEffect(8, 0, 0, 24, -1, 12, 200, Actor.player.stats[10]);
                        int playerX = Actor.player.worldX;
                        int right = Actor.player.hitBox[2];
                        // Midpoint of the player's hitBox relative to its origin, scaled by 50
                        // over the player's scale percent. Example: midpoint 1280, origin 2 (512)
                        // and scale 100 give worldX + 384.
                        effect.worldX = ((Actor.player.hitBox[0] + right >> 1) - (Actor.player.posX << 8)) * 50 / Actor.player.stats[10] + playerX;
                        effect.worldY = Actor.player.worldY - (Actor.player.hitBox[1] - (Actor.player.posY << 8)) * 50 / Actor.player.stats[10];
                        effect.yOffset = Actor.player.yOffset;
                        effect.extraFlags = extraFlags | 0x100 | 0x200 | 0x40 | 0x80;
                        effect.setSequenceWithReset(effect.getSequence(), 1, true);
                        effect.owner = this;
                    }
                    // The script does not run while the player is in phase 1 or 2, nor when
                    // stats[21] is -1.
                    if (stats[14] == 2 && Actor.player.phase != 1 && Actor.player.phase != 2 && stats[21] != -1) {
                        Game.playSound(19);
                        Game.runScript(stats[21]);
                    }
                    release();
                }
                break;
            default:
                break;
        }
        updatePhysics();
    }

    private void updateFlyingEnemy() {
        updateBounds(0);
        updateBounds(1);
        switch (state) {
            case 0:
                if (timers[0] == 0) {
                    timers[0] = hasExtraFlag(1) ? 2 : 1;
                }
                if (velX == 0) {
                    // timers[0] is 1 or 2, picked once from flag 1, and the start velocity follows
                    // it. The turn points are at half and one and a half world widths.
                    velX = timers[0] == 1 ? -1024 : 1024;
                }
                if (velZ == 0) {
                    velZ = 512;
                }
                if (timers[0] == 1 && worldX < Game.worldWidth >> 1) {
                    setSequence(3, 1);
                    moveBy(12);
                }
                if (timers[0] == 2 && worldX > Game.worldWidth + (Game.worldWidth >> 1)) {
                    setSequence(3, 1);
                    moveBy(12);
                    addFlags(1);
                }
                break;
            case 1:
                setVelocity(0, 0);
                if (yOffset - player.yOffset < 3840) {
                    Actor.idleCounter = 0;
                }
                if (hasLanded()) {
                    if (Game.director != null) {
                        Game.director.schedule(220, this);
                    }
                }
                break;
            case 2:
                velZ = Game.scrollSpeed;
                if (phase == 0) {
                    addFlags(1);
                    moveTowards(LayoutConstants.leftEdge, -5120, 7680);
                }
                if (phase == 1) {
                    moveTowards(LayoutConstants.rightEdge, -5120, 7680);
                }
                if (worldY <= 0) {
                    moveBy(11);
                }
                break;
            case 5:
                phase = 0;
                release();
                break;
            case 8:
                velZ = Game.scrollSpeed;
                if (!Game.stageCleared) {
                    if (intersects(attackBox, player.hitBox)) {
                        Game.playSound(31);
                        if (Game.director != null) {
                            Game.director.schedule(160, this);
                        }
                    }
                    break;
                }
                if (Game.stageCleared) {
                    moveBy(5);
                }
                break;
            case 11:
                if (yOffset - player.yOffset < 6400) {
                    Actor.idleCounter = 0;
                }
                // Attacks only when yOffset is between 1536 and 3584 (6 to 14 units) above the
                // player's, both ends excluded.
                if (yOffset - player.yOffset < 3584 && yOffset - player.yOffset > 1536 && intersects(attackBox, player.hitBox)) {
                    if (Game.director != null) {
                        Game.director.schedule(180, this);
                    }
                    moveBy(5);
                }
                break;
            case 12:
                if (isEnded()) {
                    velZ = 512;
                    setSequence(2, -1);
                    if (timers[0] == 1) {
                        addFlags(1);
                        moveTowards(LayoutConstants.leftEdge, LayoutConstants.rowHeight, 3328);
                    }
                    if (timers[0] == 2) {
                        clearFlags(1);
                        moveTowards(LayoutConstants.rightEdge, LayoutConstants.rowHeightAlt, 3328);
                    }
                }
                if (worldY <= LayoutConstants.rowHeight) {
                    moveBy(1);
                    Game.playSound(49);
                }
                break;
            default:
                break;
        }
        updatePhysics();
    }

    private void updateVehicle() {
        switch (state) {
            case 0:
                updateBounds(2);
                linked = findUnitById(stats[14]);
                linkedExtra = findUnitById(stats[15]);
                worldX = Game.worldWidth;
                owner = findUnitById(stats[13]);
                moveBy(1);
                // The loop starts muted; state 1 sets the volume from the distance.
                Game.playSoundLoop(81, 0);
                SpriteSoundManager.setSoundVolume(81, 0);
                break;
            case 1:
                // volume grows as the vehicle comes closer to the view
                if (yOffset - Game.viewZ < 0) {
                    // Example: viewZ 0, stats[3] -100 (edge -25600) and yOffset -12800 give 100 -
                    // 50 = 50 percent of Game.soundVolume. yOffset at viewZ would give 100
                    // percent.
                    SpriteSoundManager.setSoundVolume(81, (100 - (yOffset - Game.viewZ) * 100 / ((stats[3] << 8) - Game.viewZ)) * Game.soundVolume / 100);
                }
                break;
            default:
                break;
        }
        updatePhysics();
        // This runs after updatePhysics, so attached objects take this frame's position. linked
        // sits 15360 (60 units) lower on y.
        if (owner != null) {
            owner.copyPosition(this);
        }
        if (linked != null) {
            linked.copyPosition(this);
            linked.worldY = worldY - 15360;
        }
        if (linkedExtra != null) {
            linkedExtra.copyPosition(this);
        }
    }

    private void chooseDestination(int side, boolean fromView) {
        // View bounds are fixed point; shifting by 8 gives whole units. startX and startY stay in
        // these units until placeAt shifts them back.
        int viewLeft = Game.viewBounds[0] >> 8;
        int viewTop = Game.viewBounds[1] >> 8;
        int startX;
        int startY;
        if (!fromView) {
            startX = worldX >> 8;
            startY = worldY >> 8;
        } else {
            if (side != 1) {
                if (side == 16) {
                    startX = viewLeft + 920;
                } else if (side == 64) {
                    startX = (GLLib.random(0, 100) > 50 ? 0 : 800) + viewLeft;
                } else {
                    startX = viewLeft - 30;
                }
            } else {
                startX = viewLeft - 30;
            }
            startY = side == 64 ? viewTop + 800 : viewTop - 80;
        }
        // Side codes 1, 16 and 64 go into timers[7]; enterKnockdown stores 16 or 1 there from the
        // facing.
        timers[7] = side;
        Actor currentZone = player.zone;
        int[] area;
        if (currentZone.kind == 92) {
            for (int k = 0; k < 8; k++) {
                pointScratch[k] = GLLib.toFixed(currentZone.stats[k + 6]);
            }
            area = quadToRect(pointScratch);
        } else if (currentZone.kind == 91) {
            // Copied so that clip works on a new array and not on the zone's own bounds.
            area = copyBox(currentZone.bounds);
        } else {
            area = Game.viewBounds;
        }
        clip(area, Game.viewBounds);
        int destY = 0;
        int destX = 0;
        int attempts = 0;
        // look for a free spot not too close to the player
        do {
            attempts++;
            switch (side) {
                case 1:
                    // Side 1 picks from the left half of the area and side 16 from the right half.
                    // Side 64 picks from the lower half, on the same half as the start point. Any
                    // other side leaves destX and destY at 0.
                    destX = GLLib.random(area[0], area[2] + area[0] >> 1);
                    destY = GLLib.random(area[1], area[3]);
                    break;
                case 16:
                    destX = GLLib.random(area[2] + area[0] >> 1, area[2]);
                    destY = GLLib.random(area[1], area[3]);
                    break;
                case 64:
                    destX = startX < viewLeft + 400 ? GLLib.random(area[0], area[2] + area[0] >> 1) : GLLib.random(area[2] + area[0] >> 1, area[2]);
                    destY = GLLib.random(area[1] + area[3] >> 1, area[3]);
                    break;
                default:
                    break;
            }
            clearRect(tempBox);
            // Same footprint as hasCollisionAt with no margin: 30 units on each side and above, 6
            // below.
            tempBox[0] = scaleByPercent(-7680) + destX;
            tempBox[2] = scaleByPercent(7680) + destX;
            tempBox[1] = scaleByPercent(-7680) + destY;
            tempBox[3] = scaleByPercent(1536) + destY;
        } while (attempts < 100 && (collideBox(tempBox, this) != 0 || distance(destX, destY, player.worldX, player.worldY) < 150));
        setPositionAndHeight(startX << 8, startY << 8, 0);
        destination = new ObjectDef(destX, destY);
        destination.flags = player.stats[10];
        if (side == 64) {
            stats[10] = 400;
        } else {
            stats[10] = player.stats[10];
        }
        moveBy(24);
        faceTarget(player);
    }

    static int[] copyBox(int[] rect) {
        // Returns a new array, so the caller can change it without touching rect.
        int[] copy = new int[4];
        copy[0] = rect[0];
        copy[2] = rect[2];
        copy[1] = rect[1];
        copy[3] = rect[3];
        return copy;
    }

    private void updatePatrol() {
        updateBounds(2);
        updateBounds(100);
        updateBounds(0);
        switch (state) {
            case 0:
                attacker = findUnitById(stats[11]);
                // randomLong() % 2 is -1, 0 or 1, so a nonzero result of either sign selects the
                // top edge.
                timers[1] = GLLib.randomLong() % 2L != 0L ? attacker.bounds[1] : attacker.bounds[3];
                if (waypoint == null) {
                    waypoint = ObjectDef.findEntry(stats[12]);
                }
                timers[0] = waypoint.offsetX;
                moveBy(2);
                break;
            case 1:
                if (owner != null) {
                    owner.updateBounds(1);
                    owner.setWorldPosition(worldX, timers[1]);
                    // Afterwards owner has flag 160 cleared if any active object of kind 3 with
                    // stats[10] 21 overlaps bounds, and set if none does. With no active objects
                    // the flag stays as it was.
                    for (int k = 0; k < activeTargetCount; k++) {
                        Actor other = activeTargetActors[k];
                        other.updateBounds(2);
                        if (other.kind == 3 && other.stats[10] == 21 && intersects(bounds, other.bounds)) {
                            owner.clearFlags(160);
                            break;
                        }
                        owner.addFlags(160);
                    }
                    for (int k = 0; k < activeTargetCount; k++) {
                        Actor other = activeTargetActors[k];
                        if (intersects(owner.attackBox, other.bodyBox) && owner.hasExtraFlag(32)) {
                            switch (other.kind) {
                                case 2:
                                    takeDamage(stats[13], this);
                                    break;
                                case 6:
                                case 7:
                                    if (other.isAlive() && !other.isInState(55)) {
                                        other.takeDamage(stats[13]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // distance() and waypoint.hitX are in whole units; moveTowards gets the speed
                // converted with toFixed. Being within one step counts as arrival.
                if (distance(worldX, worldY, waypoint.posX, waypoint.posY) > waypoint.hitX) {
                    moveTowards(waypoint.posX, waypoint.posY, GLLib.toFixed(waypoint.hitX));
                    break;
                }
                moveBy(2);
                break;
            case 2:
                // The check comes before the decrement, so starting from waitTime w the switch to
                // state 3 happens on update w + 2.
                if (timers[0] < 0) {
                    moveBy(3);
                }
                timers[0]--;
                break;
            case 3:
                if (isEnded()) {
                    moveBy(1);
                }
                break;
            case 4:
                if (owner != null) {
                    owner.release();
                }
                stopMovement();
                velY = -GLLib.toFixed(waypoint.hitX);
                break;
            default:
                break;
        }
        updatePhysics();
    }

    // rectangle from the two middle x values of the four corners and the y values of corners 0 and 2
    private static int[] quadToRect(int[] quad) {
        int[] sortedX = new int[4];
        int[] rect = new int[4];
        sortedX[0] = quad[0];
        int count = 1;
        for (int corner = 1; corner < 4; corner++) {
            int pos;
            // Insertion sort of the x values of corners 1 to 3 into sortedX after corner 0.
            // Example: x values 10, 40, 20, 30 sort to 10, 20, 30, 40, giving left 20 and right
            // 30.
            for (pos = count; pos > 0 && quad[corner << 1] < sortedX[pos - 1]; pos--) {
                sortedX[pos] = sortedX[pos - 1];
            }
            sortedX[pos] = quad[corner << 1];
            count++;
        }
        int left = sortedX[1];
        int right = sortedX[2];
        int top = quad[1];
        int bottom = quad[5];
        if (top > bottom) {
            int sum = top + bottom;
            // Swap without a temporary: bottom takes the old top, then top = sum - old top = old
            // bottom. If sum overflows, int wraparound still cancels out.
            bottom = sum - bottom;
            top = sum - bottom;
        }
        rect[0] = left;
        rect[2] = right;
        rect[1] = top;
        rect[3] = bottom;
        return rect;
    }

    public static Actor getLinkedObject(Actor obj) {
        return findLinkedObject(obj, false);
    }

    public static Actor findNearestEnemy(Actor from) {
        Actor nearest = null;
        for (int i = 0; i < enemyCount; i++) {
            // Ties keep the earlier enemy; returns null when none is targetable.
            if (enemies[i].isDetectable() && from.canTarget(enemies[i])) {
                int dist = distance(enemies[i].worldX, enemies[i].worldY, from.worldX, from.worldY);
                if (nearest == null || dist < distance(nearest.worldX, nearest.worldY, from.worldX, from.worldY)) {
                    nearest = enemies[i];
                }
            }
        }
        return nearest;
    }

    public static int clampRange(int value, int reserved, int max) {
        // Clamps to 0..max. For example, -5 gives 0, and 300 with max 255 gives 255.
        return GLLib.min(GLLib.max(value, 0), max);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        // Differences are shifted to whole units first, so parts below 256 are dropped. Arguments
        // are fixed point; the result is in whole units.
        return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }

    private boolean canHitObject(Actor other) {
        // The player can only be hit while |yOffset| < 17920 (70 units) and not invincible; other
        // objects need only the box overlap.
        return (other != player || GLLib.abs(player.yOffset) < 17920) && (other != player || !player.isInvincible()) && intersects(other.bodyBox, bounds);
    }

    private boolean hasCollisionAt(int x, int y, int margin) {
        int[] box = new int[4];
        clearRect(box);
        // The footprint is 30 units on each side and above, 6 below, widened by margin on every
        // side.
        box[0] = x - 7680 - margin;
        box[2] = x + 7680 + margin;
        box[1] = y - 7680 - margin;
        box[3] = y + 1536 + margin;
        return collideBox(box, this) != 0;
    }

    private static int frameOffsetX(Actor obj) {
        int result;
        // Returns -1 when there is no sprite; otherwise the frame's x offset in fixed point,
        // scaled by the object's percentage.
        if (obj.getAnimation() == null) {
            result = -1;
        } else {
            int animation = obj.getSequence();
            int frame = obj.getFrame();
            result = obj.scaleByPercent(obj.getAnimation().getAFrameOffsetX(animation, frame) << 8);
        }
        return result;
    }

    private void enterHitState(int type, int damage, int duration) {
        // Ignored in state 33 or while busy. The boss flag 1048576 is added once; timers[50] is
        // reset to 96 on every hit.
        if (state != 33 && !isBusy()) {
            if (isBoss()) {
                if (!hasAnyBit(flags, 1048576)) {
                    addFlags(1048576);
                }
                timers[50] = 96;
            }
            takeDamage(damage);
            moveBy(26);
            timers[13] = duration;
            Actor effect = createEffect(1, 0, 0, 56, -1, 109, player.level + 1, 100);
            int x = this.worldX;
            // The effect appears 2560 (10 units) to the side the player faces.
            effect.setWorldPosition((player.isFacingRight() ? -2560 : 2560) + x, worldY);
            effect.setSequenceWithReset(109, 1, true);
            effect.stats[15] = -20480;
            effect.owner = this;
            effect.setGrounded(player.isFacingRight());
        }
    }

    private static int frameOffsetY(Actor obj) {
        int result;
        if (obj.getAnimation() == null) {
            result = -1;
        } else {
            int animation = obj.getSequence();
            int frame = obj.getFrame();
            result = obj.scaleByPercent(obj.getAnimation().getAFrameOffsetY(animation, frame) << 8);
        }
        return result;
    }

    static int checkMove(Actor obj) {
        int result;
        if (obj == null) {
            // Returns -2 for no object; otherwise collideBox is run on a copy of bodyBox after
            // fillRectRange applies velX and velY.
            result = -2;
        } else {
            int[] box = copyBox(obj.bodyBox);
            fillRectRange(box, obj.velX, obj.velY);
            result = collideBox(box, obj);
        }
        return result;
    }

    private void moveWithCollision(int x, int y, int speed) {
        moveTowards(x, y, speed);
        int collision = checkMove(this);
        if (collision != 0) {
            // -1 cancels the move and stores the target in timers[2] and timers[3]; the slide below
            // compares against timers[3].
            if (collision == -1) {
                stopMovement();
                timers[2] = x;
                timers[3] = y;
            } else if (isInState(19)) {
                setDirection(-1);
            }
            // slide along a free side when blocked
            if (blockedSides != 15 && isInState(2)) {
                if (!hasAnyBit(blockedSides, 1)) {
                    if (timers[3] > worldY) {
                        worldY += 512;
                    } else {
                        worldX += 512;
                    }
                } else if (!hasAnyBit(blockedSides, 2)) {
                    if (timers[3] > worldY) {
                        worldY += 512;
                    } else {
                        worldX -= 512;
                    }
                } else if (!hasAnyBit(blockedSides, 4)) {
                    if (timers[3] < worldY) {
                        worldY -= 512;
                    } else {
                        worldX += 512;
                    }
                } else if (!hasAnyBit(blockedSides, 8)) {
                    if (timers[3] < worldY) {
                        worldY -= 512;
                    } else {
                        worldX -= 512;
                    }
                }
            }
            // Any collision ends this frame's motion, whether or not the object slid.
            stopMovement();
        }
    }

    private void startLinkedAnimation(boolean alternate) {
        short offset = 0;
        short animation = stats[12];
        if (!alternate && stats[16] > 0) {
            Actor linkedObject = findUnitByType(stats[16]);
            if (linkedObject != null) {
                owner = linkedObject;
                // A tagged object of kind 27 supplies its own stats[12]; other kinds use
                // stats[17].
                animation = linkedObject.kind != 27 ? stats[17] : linkedObject.stats[12];
            }
        }
        // Negative offsets fall back to 0.
        if (!alternate) {
            if (stats[15] >= 0) {
                offset = stats[15];
            }
        } else if (stats[13] >= 0) {
            offset = stats[13];
        }
        playLinkedAnimation(alternate, getAnimation(), animation, offset);
    }

    private void faceTowards(Actor other) {
        if (other != null) {
            int otherX = other.worldX;
            // Flag 1 is set only when other is to the left; equal x clears it.
            if (this.worldX <= otherX) {
                clearFlags(1);
            } else {
                addFlags(1);
            }
        }
    }

    private void setAttacker(Actor attacker) {
        this.attacker = attacker;
    }

    private static boolean isOutsideView(Actor obj) {
        int[] view = Game.viewBounds;
        obj.updateBounds(100);
        // Only the x edges are compared, and velX is applied first, so the test looks one step
        // ahead.
        fillRectRange(obj.bodyBox, obj.velX, 0);
        return obj.bodyBox[0] < view[0] || obj.bodyBox[2] > view[2];
    }

    public static int getItemId(Actor obj) {
        // Returns -1 when obj is null or its kind is not listed; kind 7001 yields an id only when
        // stats[12] is 5.
        short id = -1;
        if (obj != null) {
            switch (obj.kind) {
                case 6:
                    id = obj.stats[13];
                    break;
                case 7:
                    id = obj.stats[13];
                    break;
                case 10:
                    id = obj.stats[13];
                    break;
                case 25:
                    id = obj.stats[11];
                    break;
                case 28:
                    id = obj.stats[18];
                    break;
                case 110:
                    id = obj.stats[12];
                    break;
                case 7001:
                    if (obj.stats[12] == 5) {
                        id = obj.stats[16];
                    }
                    break;
                default:
                    break;
            }
        }
        return id;
    }

    private void enterKnockdown(boolean heavy) {
        timer = 0;
        clearFlags(262144);
        moveBy(57);
        Game.playSound(48);
        // Same side codes as chooseDestination's timers[7].
        timers[7] = isFacingRight() ? 16 : 1;
        if (heavy) {
            Game.playSound(53);
            playEffect(41, 11);
            clearFlags(2048);
        }
    }

    private boolean isValidTarget(Actor obj) {
        if (kind == 3) {
            // A trigger has no timers: its target counts while the target's body box (the
            // callers refresh it) meets the trigger's zone.
            return obj != null && intersects(obj.bodyBox, bounds) && (!obj.isEnemy() || obj.isAlive());
        }
        // timers[0] of -1 accepts any group. Enemies must be alive, and kind 10 counts only with
        // stats[12] 2.
        return obj != null && (timers[0] == -1 || timers[0] == obj.group) && (!obj.isEnemy() || obj.isAlive()) && (obj.kind != 10 || obj.stats[12] == 2);
    }

    private boolean startWaypoint(boolean unusedFlag) {
        boolean started = true;
        // With a destination already set, returns true without change. Returns false when
        // stats[16] is -1 or the def kind is not 0, 1, 2 or 4; a missing def also releases this
        // object.
        if (destination == null) {
            if (stats[16] != -1) {
                ObjectDef def = ObjectDef.findEntry(stats[16]);
                if (def == null) {
                    release();
                    return false;
                }
                if (def.entryType == 0) {
                    destination = def;
                    destination.flags = player.stats[10];
                    moveBy(24);
                    if (destination.frame != 0) {
                        GLLib.debugTrace();
                        // Side 64 puts the object one level above the destination's; any other
                        // nonzero side puts it one level below.
                        if (destination.frame == 64) {
                            level = destination.hitY + 1;
                        } else {
                            level = destination.hitY - 1;
                        }
                    }
                } else if (def.entryType == 1) {
                    destination = def;
                    moveBy(36);
                } else if (def.entryType == 2) {
                    destination = def;
                    moveBy(49);
                } else if (def.entryType == 4) {
                    destination = def;
                    moveBy(63);
                    timers[14] = stats[10];
                    timers[13] = 0;
                    timers[0] = worldX;
                    timers[1] = worldY;
                }
                if (destination != null) {
                    return started;
                }
            }
            started = false;
        }
        return started;
    }

    private void copyPosition(Actor other) {
        worldX = other.worldX;
        worldY = other.worldY;
        yOffset = other.yOffset;
    }

    private void tryPickup(boolean force) {
        updateBounds(0);
        int[] area = copyBox(player.bodyBox);
        // Reach is the player's body box grown by 75 and 50 units; force skips the overlap test.
        inflate(area, GLLib.toFixed(75), GLLib.toFixed(50));
        if (intersects(hitBox, area) || force) {
            if (stats[12] == 1) {
                spawnBonus(0, worldX, worldY, stats[14], stats[10], false);
                Game.playSound(19);
                release();
            } else if (stats[12] == 0) {
                addFlags(832);
                moveBy(2);
                timers[4] = 0;
                timers[0] = worldX;
                timers[1] = worldY;
                Game.playSound(63);
            } else if (stats[12] == 3) {
                // Heals a tenth of max health, capped at max.
                player.health += Actor.getMaxHealth() / 10;
                if (player.health >= Actor.getMaxHealth()) {
                    player.health = Actor.getMaxHealth();
                }
                if (player.overlay != null) {
                    player.overlay = null;
                }
                player.overlay = new SpriteSoundManager();
                player.overlay.setAnimation(Game.sprites[24]);
                player.overlay.setSequence(11, 1);
                release();
                Game.playSound(64);
            } else if (stats[12] == 8) {
                Actor.addAmmo(25);
                if (player.overlay != null) {
                    player.overlay = null;
                }
                player.overlay = new SpriteSoundManager();
                player.overlay.setAnimation(Game.sprites[24]);
                player.overlay.setSequence(11, 1);
                release();
                Game.playSound(64);
            }
        }
    }

    private static void updatePlayerCombo(boolean unusedFlag) {
        notifyCombo(Actor.getComboLevel(player.state, 2));
    }

    private boolean checkPlayerHit(boolean apply) {
        int secondIndex = -1;
        boolean hit = true;
        // Depth window: worldY - player.worldY must lie in (-6400, 5120), so up to 20 units beyond the
        // player or 25 units short of it.
        if (intersects(hitBox, player.attackBox) && (worldY - player.worldY >= 0 && worldY - player.worldY < 5120 || worldY - player.worldY < 0 && player.worldY - worldY < 6400)) {
            if (player.attacker == this && player.isInState(23)) {
                player.releaseGrab();
            }
            // States 100 to 103 and an invincible player turn the hit into an effect at the front
            // edge of hitBox and a false result.
            if (!isInState(100) && !isInState(101) && !isInState(102) && !isInState(103) && !player.isInvincible()) {
                timers[0] = 256;
                if (apply) {
                    stopMovement();
                    moveBy(18);
                    if (player.isInState(17)) {
                        Game.playSound(42);
                        Game.playSound(46);
                    } else {
                        Game.playSound(44);
                    }
                    int previousHealth = this.health;
                    int attackDamage = player.attackPower();
                    // Cheat 12 makes every hit deal exactly 1.
                    int damage = Game.cheats[12] ? 1 : attackDamage;
                    this.health -= damage;
                    updatePlayerCombo(true);
                    if (this.health <= 0) {
                        moveBy(20);
                        Game.playSound(42);
                    } else {
                        int firstIndex;
                        boolean crossedThreshold;
                        // react once when health drops past 20, 60 or 80
                        if (!hasHealthBelow(previousHealth, 20) && hasHealthBelow(this.health, 20)) {
                            firstIndex = 18;
                            secondIndex = 17;
                            crossedThreshold = true;
                        } else if (!hasHealthBelow(previousHealth, 60) && hasHealthBelow(this.health, 60)) {
                            secondIndex = 15;
                            firstIndex = 16;
                            crossedThreshold = true;
                        } else if (!hasHealthBelow(previousHealth, 80) && hasHealthBelow(this.health, 80)) {
                            secondIndex = 13;
                            firstIndex = 14;
                            crossedThreshold = true;
                        } else {
                            firstIndex = -1;
                            crossedThreshold = false;
                        }
                        if (crossedThreshold) {
                            setGrabbable(false);
                            timers[5] = worldX;
                            timers[6] = worldY;
                            setState(106, true, 0);
                            short first = stats[firstIndex];
                            timers[8] = first;
                            short second = stats[secondIndex];
                            timers[9] = second;
                            player.releaseGrab();
                        }
                    }
                }
            } else {
                spawnEffect(1, player).setWorldPosition(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                hit = false;
            }
        } else {
            hit = false;
        }
        return hit;
    }

    private void setGrabbable(boolean grabbable) {
        if (grabbable) {
            addFlags(2048);
        } else {
            clearFlags(2048);
            // Clearing grabbability also lets go of the player if this object holds it.
            if (player.attacker == this) {
                if (player.isInState(23)) {
                    player.releaseGrab();
                }
                player.attacker = null;
            }
        }
    }

    @Override
    public void setSequence(int animation, int loops) {
        int overlayAnimation = -1;
        if (animation != getSequence()) {
            animTimer = 0;
        }
        // Computed before super.setAnimation because it compares against the previous animation id
        // and its done state; after that call getSequence() already returns the new one.
        boolean restarted = (isEnemy() || isFlying()) && animation >= 0 && getSequence() >= 0 && (isEnded() || animation != getSequence());
        super.setSequence(animation, loops);
        if (this.secondaryOverlay != null) {
            int[] overlayMap;
            if (getAnimation() == Game.sprites[33]) {
                overlayMap = Actor.overlayMapSprite33;
            } else if (getAnimation() == Game.sprites[41]) {
                overlayMap = overlayMapSprite41;
            } else if (getAnimation() == Game.sprites[31]) {
                overlayMap = overlayMapSprite31;
            } else {
                overlayMap = null;
            }
            if (overlayMap != null) {
                int index = 0;
                while (true) {
                    if (index >= overlayMap.length) {
                        index = -1;
                        break;
                    }
                    // getSequence() now returns the new animation. The map holds (animation,
                    // overlay) pairs, so only even indices are searched, stepping by 2; no match
                    // leaves the overlay animation at -1.
                    if (overlayMap[index] == getSequence()) {
                        break;
                    }
                    index += 2;
                }
                SpriteSoundManager secondary = this.secondaryOverlay;
                if (index != -1) {
                    index++;
                    overlayAnimation = overlayMap[index];
                }
                secondary.setSequence(overlayAnimation, getLoopCount() + 1);
            }
        }
        if (restarted) {
            animStartTime = GLLib.frameCounter;
            rootMotion = hasRootMotion();
            if (rootMotion) {
                // Root motion: the first frame's offset becomes velocity in 8-bit fixed point. It
                // is mirrored on x when facing left and added to the current velocity.
                int dx = getAnimation().getAFrameOffsetX(animation, 0) << 8;
                int dy = getAnimation().getAFrameOffsetY(animation, 0) << 8;
                int currentVelX = this.velX;
                setVelocity((isFacingRight() ? -dx : dx) + currentVelX, dy + velY, 0);
                // stats[10] is a percentage scale; 100 leaves the velocity as it is.
                if (stats[10] != 100) {
                    setVelocity(scaleByPercent(this.velX), scaleByPercent(velY));
                }
                if (isFlying()) {
                    startFall();
                } else {
                    startWalk();
                }
                stopMovement();
            }
        }
    }

    public final void setPlanarVelocity(int x, int y) {
        setVelocity(x, y, 0);
    }

    public final void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }

    final void moveTowards(int tx, int ty, int scale) {
        int angle = GLLib.atan2(tx - this.worldX, ty - this.worldY);
        // The product is shifted right by 8, which divides it by 256.
        setVelocity((GLLib.cos(angle) * scale) >> 8, (GLLib.sin(angle) * scale) >> 8);
    }

    public final void moveWithCollision(Actor g) {
        boolean isPlayer;
        boolean instances;
        int gTx;
        int gTy;
        while (true) {
            gTx = g.velX;
            gTy = g.velY;
            if (gTx == 0 && gTy == 0) {
                return;
            }
            isPlayer = player == g;
            instances = isPlayer && player.isMounted();
            // A player without collision moves freely, and only the camera zones whose stats[5] is
            // 1 are re-applied.
            if (isPlayer) {
                if (!player.hasCollision()) {
                    player.updatePosition();
                    if (!(cameraZoneA == null || cameraZoneA.stats[5] != (short) 1)) {
                        cameraZoneA.attachCamera(true);
                    }
                    if (!(cameraZoneB == null || cameraZoneB.stats[5] != (short) 1)) {
                        cameraZoneB.attachCamera(true);
                    }
                    return;
                }
            } else {
                g.updateBounds(100);
            }
            rectScratch[0] = g.bodyBox[0] + gTx;
            rectScratch[2] = g.bodyBox[2] + gTx;
            rectScratch[1] = g.bodyBox[1] + gTy;
            rectScratch[3] = g.bodyBox[3] + gTy;
            if (instances) {
                // While riding, the tested box is raised by yOffset and the vertical move is
                // cancelled out of it.
                rectScratch[1] = rectScratch[1] - (player.yOffset + gTy);
                rectScratch[3] = rectScratch[3] - (player.yOffset + gTy);
            }
            // A result from 0 to 4 lets the full move through unchanged. Any other result means
            // the shifted box is blocked and the cases below shrink the move.
            int colideSide = checkCollisions(rectScratch, g, -1);
            if (colideSide >= 0 && colideSide <= 4) {
                break;
            }
            // A riding player with a height offset is tested again horizontally only, with the box
            // raised by yOffset. If that is blocked, the horizontal move is dropped, while gTy is
            // kept.
            if (instances && player.yOffset != 0) {
                rectScratch[0] = g.bodyBox[0] + gTx;
                rectScratch[2] = g.bodyBox[2] + gTx;
                rectScratch[1] = g.bodyBox[1] - g.yOffset;
                rectScratch[3] = g.bodyBox[3] - g.yOffset;
                colideSide = checkCollisions(rectScratch, g, -1);
                if (colideSide < 0 || colideSide > 4) {
                    player.velX = 0;
                    gTx = 0;
                }
                break;
            }
            if (isPlayer && player.velX != 0) {
                // Step horizontally one grid unit at a time until blocked
                int numSteps = GLLib.abs(gTx);
                rectScratch[0] = g.bodyBox[0];
                rectScratch[2] = g.bodyBox[2];
                rectScratch[1] = g.bodyBox[1];
                rectScratch[3] = g.bodyBox[3];
                int steps;
                // Each pass tests one more 4096-unit step, and the loop stops at the first blocked
                // step, so steps counts only the clear steps. The move rounds up to whole steps:
                // gTx = 10000 with nothing in the way gives 3 steps and a move of 12288.
                for (steps = 0; GLLib.abs(steps << 12) < numSteps; steps++) {
                    rectScratch[0] = rectScratch[0] + (gTx > 0 ? 4096 : -4096);
                    rectScratch[2] = rectScratch[2] + (gTx > 0 ? 4096 : -4096);
                    colideSide = checkCollisions(rectScratch, g, -1);
                    if (colideSide < 0 || colideSide > 4) {
                        break;
                    }
                }
                if (gTx <= 0) {
                    steps = -steps;
                }
                gTx = steps * 4096;
                // This tests this.velY, not g's. When it is set, the horizontal part is applied
                // first and the vertical part goes back through the loop, which reads g's velocity
                // again.
                if (this.velY != 0) {
                    player.setOrder(gTx, 0, 0);
                    player.updatePosition();
                    player.setOrder(0, gTy, 0);
                    updateBounds(100);
                    continue;
                }
                break;
            }
            // Same stepping as the horizontal case, and the horizontal move is then dropped.
            if (isPlayer && gTy != 0) {
                // Step vertically one grid unit at a time until blocked
                int numSteps = GLLib.abs(gTy);
                rectScratch[0] = g.bodyBox[0];
                rectScratch[2] = g.bodyBox[2];
                rectScratch[1] = g.bodyBox[1];
                rectScratch[3] = g.bodyBox[3];
                int steps;
                for (steps = 0; GLLib.abs(steps << 12) < numSteps; steps++) {
                    rectScratch[1] = rectScratch[1] + (gTy > 0 ? 4096 : -4096);
                    rectScratch[3] = rectScratch[3] + (gTy > 0 ? 4096 : -4096);
                    colideSide = checkCollisions(rectScratch, g, -1);
                    if (colideSide < 0 || colideSide > 4) {
                        break;
                    }
                }
                gTy = (gTy <= 0 ? -steps : steps) * 4096;
                gTx = 0;
                break;
            }
            // A blocked object that is not the player does not move at all this frame.
            gTy = 0;
            gTx = 0;
            break;
        }
        g.setOrder(gTx, gTy, 0);
        if (isPlayer) {
            if (target == null) {
                checkCollisions(player.bodyBox, player, -1);
            }
            player.owner = target;
            int oldX = player.worldX;
            int oldY = player.worldY;
            player.updatePosition();
            if (!(cameraZoneA == null || cameraZoneA.stats[5] != (short) 1)) {
                cameraZoneA.attachCamera(true);
            }
            if (!(cameraZoneB == null || cameraZoneB.stats[5] != (short) 1)) {
                cameraZoneB.attachCamera(true);
            }
            // While riding, the vertical distance actually moved builds up in yOffset.
            int yMove = player.worldY - oldY;
            if (instances) {
                g.yOffset = g.yOffset + yMove;
                if (player.attacker != null && ((player.attacker.isVehicle() || player.attacker.isBonusType() || player.attacker.isBuilding()) && !player.isInState(36))) {
                    player.updateBounds(100);
                    player.attacker.updateBounds(100);
                    // The player is snapped to the facing-side edge of the attacker's box if it
                    // crossed the attacker's x or now overlaps its box.
                    if (!GLLib.sameSign(oldX - player.attacker.worldX, player.worldX - player.attacker.worldX) || intersects(player.bodyBox, player.attacker.bodyBox)) {
                        if (isFacingRight()) {
                            player.worldX = player.attacker.bodyBox[2] + (this.worldX - player.bodyBox[0]);
                        } else {
                            player.worldX = player.attacker.bodyBox[0] - (player.bodyBox[2] - this.worldX);
                        }
                    }
                }
            }
        } else {
            g.updatePosition();
        }
    }

    public final boolean canInteract(boolean shoot) {
        if (this == player || this.kind == 10) {
            // The player and kind 10 can only be interacted with once their health is 0 or less.
            return this.health <= 0;
        } else if (this.kind == 110) {
            return this.health <= 0 && isInState(17);
        } else {
            if (isVehicle()) {
                if (!shoot) {
                    return isInState(12) || isInState(61) || isInState(13);
                } else {
                    return isVehicleMoving() && isInState(13);
                }
            } else if (this.kind == 29 && this.stats[12] >= (short) 7 && this.stats[12] <= (short) 10) {
                return isInState(3);
            } else {
                return false;
            }
        }
    }

    public final void setGrounded(boolean status) {
        if (status) {
            addFlags(1);
        } else {
            clearFlags(1);
        }
    }

    public final void attachCamera(boolean isPlayer) {
        // Only two camera zones can be held at once. A third one is logged, but its flag and
        // clamping are still applied.
        if (cameraZoneA == null || cameraZoneA == this) {
            cameraZoneA = this;
        } else if (cameraZoneB == null || cameraZoneB == this) {
            cameraZoneB = this;
        } else {
            GLLib.log("more than 3 cameraZone limit hero?" + cameraZoneA.group + "," + cameraZoneB.group + "," + this.group);
        }
        addFlags(64);
        player.updateBounds(100);
        int pLeft = 0;
        int pRight = 0;
        int pTop = 0;
        int pBot = 0;
        if (isPlayer) {
            pLeft = player.bodyBox[0];
            pRight = player.bodyBox[2];
            // The top edge is taken from bounds, while the other three come from bodyBox.
            pTop = player.bounds[1];
            pBot = player.bodyBox[3];
        }
        // Bits of stats[6] pick which edges clamp the player: 1 left, 2 top, 4 right, 8 bottom.
        // For example, pLeft 900 against bounds[0] 1000 moves worldX by +100.
        if (hasAnyBit(this.stats[6], 1) && isPlayer && pLeft <= this.bounds[0]) {
            player.worldX = (player.worldX + this.bounds[0]) - pLeft;
        }
        if (hasAnyBit(this.stats[6], 2) && isPlayer && pTop <= this.bounds[1] && !player.isInState(5) && !player.isInState(32) && (!player.isInState(61) || (!player.isClimbing() && player.getSequence() != 159 && player.getSequence() != 158))) {
            player.worldY = (player.worldY + this.bounds[1]) - pTop;
        }
        if (hasAnyBit(this.stats[6], 4) && isPlayer && pRight >= this.bounds[2]) {
            player.worldX = (player.worldX + this.bounds[2]) - pRight;
        }
        if (!hasAnyBit(this.stats[6], 8) || !isPlayer) {
            return;
        }
        // The bottom clamp is skipped while the player is falling.
        if (player.isFalling() || pBot < this.bounds[3]) {
            return;
        }
        player.worldY = (player.worldY - pBot) + this.bounds[3];
    }

    public final void setActive() {
        addFlags(16);
        if (isVehicle() || this.kind == 1 || this.kind == 33) {
            addFlags(32);
        }
    }

    /**
     * attached must hold at least 5 sprites. Slot 0 is the newest position and slot 4 the oldest.
     */
    public final void updateTrail(boolean front) {
        if (this.attached != null) {
            int i2;
            // History is shifted one slot older before slot 0 is refilled at the end.
            for (i2 = 4; i2 > 0; i2--) {
                this.attached[i2].posX = this.attached[i2 - 1].posX;
                this.attached[i2].posY = this.attached[i2 - 1].posY;
                this.attached[i2].extraFlags = this.attached[i2 - 1].extraFlags;
                this.attached[i2].setFrame(this.attached[i2 - 1].getFrame());
            }
            i2 = front ? 1 : 4;
            do {
                int backup_x = this.attached[i2].posX;
                int backup_y = this.attached[i2].posY;
                int dist = distance(backup_x, backup_y, this.worldX, this.worldY);
                // A slot at (-1, -1) is treated as unset and is not drawn.
                if (backup_x != -1 || backup_y != -1) {
                    GLLib.pushEffect(12);
                    // Older slots get a smaller value: slot 1 gets 160 and slot 4 gets 40.
                    GLLib.setEffectParam(12, 1, (5 - i2) * 40);
                    // The position is converted to screen space only for painting and is restored
                    // below, so the history stays in world coordinates.
                    this.attached[i2].posX = toScreenX(backup_x, true);
                    this.attached[i2].posY = screenOffset(backup_y, true);
                    if (hasAnyBit(this.attached[i2].extraFlags, 524288)) {
                        int cx = this.attached[i2].getSequence();
                        int cf = this.attached[i2].getFrame();
                        int offset_x = getAnimation().getAFrameOffsetX(cx, cf);
                        int offset_y = getAnimation().getAFrameOffsetY(cx, cf);
                        SpriteSoundManager sprite = this.attached[i2];
                        // Bits 1 and 2 of extraFlags mirror the frame offset on x and y.
                        sprite.posX = this.attached[i2].posX - (hasAnyBit(this.attached[i2].extraFlags, 1) ? -offset_x : offset_x);
                        this.attached[i2].posY -= hasAnyBit(this.attached[i2].extraFlags, 2) ? -offset_y : offset_y;
                    }
                    // A slot within distance 2 of the current position is not painted.
                    if (dist > 2) {
                        this.attached[i2].paint();
                    }
                    this.attached[i2].posX = backup_x;
                    this.attached[i2].posY = backup_y;
                    GLLib.popEffect(12);
                }
            } while (front ? ++i2 <= 4 : --i2 > 0);
            this.attached[0].posX = this.worldX;
            this.attached[0].posY = this.worldY;
            SpriteSoundManager sprite2 = this.attached[0];
            // Only the two low bits of z are copied from this object. The other bits of slot 0 are
            // kept.
            sprite2.extraFlags = (sprite2.extraFlags & -4) | (this.extraFlags & 3);
            if (this.attached[0].getSequence() == getSequence()) {
                this.attached[0].setFrame(getFrame());
            }
            // The trail is cleared once the oldest slot's sequence differs from the current one.
            if (this.attached[4].getSequence() != getSequence()) {
                clearAttached();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Members that Cinematic, MenuElement and SaveState call. The player is an Actor too
    // (Actor.player), so its shared state is static here.
    // ---------------------------------------------------------------------------------------

    // The player's fields, also read by Cinematic and SaveState.
    int animStartTime;
    int touchKeys;
    int angle;
    Actor heldEnemy;
    Actor linkedActor;
    Actor attachedTo;
    int focusX;
    int focusY;
    boolean hasMarkedTarget;
    boolean questActive;
    boolean controlLocked;
    boolean trackingEnabled;
    boolean aiming;
    boolean inputEnabled = true;
    boolean teleportPending;
    boolean isAltMode;

    // Shared by every type-22 switch trigger.
    static boolean switchEngaged;
    // The chosen character, 0 to 3.
    static int selectedCharacter;
    static int baseMaxHealth = 100;
    static int energy;
    static int selectedUpgrade;
    // Per upgrade id: [0] how many are owned (the count the shop shows), [1] its category 0 to 2,
    // [2] the unlocked level it needs. Game's shop and loader fill and change the rows.
    static int[][] upgrades = new int[12][3];
    // Per upgrade: [0] the level reached; row 0 raises the maximum health, row 1 frees the player
    // from a grab, row 2 gives the energy bar.
    static int[][] upgradeLevels = new int[12][1];
    // Per level index (level id - 64), the end-of-level bonuses by bonus id.
    static int[][] levelBonuses = new int[Game.LEVEL_COUNT][4];
    // Quest rows {a, b} as setQuest writes them; [id][1] -10 or -50 marks the quest as taken.
    static int[][] questTable = new int[5][2];
    static int[] counters = new int[32];
    static int comboCount;
    static int comboLevel;
    static int pickupTimer;
    static int idleCounter;
    static int rank;
    static int stat;
    static int[][] grid = new int[5][2];
    // The flags that SaveState keeps.
    static boolean[] flagTable = new boolean[26];
    // Player states whose hits score double (column 0); rows of -1 are unused.
    static int[][] playerStateTable = { {13}, {14}, {15}, {16}, {17}, {20}, {21}, {24}, {33}, {36},
            {38}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1} };
    // Numbered timed states of the player ([id][0] is the time left in ms): 1 the invulnerable
    // time after a hit, 4 the stun that a unit's death or a vehicle's hit starts, 6 a grab in
    // progress, 9 the super mode; items and powers held are kept the same way.
    static int[][] effectTimers = new int[32][1];
    // The actor that runs the current timed state on the player, or null.
    static Actor activeEvent;
    static boolean[] hintShown = new boolean[32];
    static int[][] hintParams = new int[32][4];
    static boolean spotlightActive;
    static boolean alertPending;

    static boolean isEventActive(int id) {
        return effectTimers[id][0] > 0;
    }

    static void startTimer(int id, int duration) {
        // A longer running time is kept.
        if (effectTimers[id][0] < duration) {
            effectTimers[id][0] = duration;
        }
    }

    /**
     * Ends the player's timed states and drops the actor that ran them.
     */
    static void cancelAction() {
        for (int i = 0; i < effectTimers.length; i++) {
            effectTimers[i][0] = 0;
        }
        activeEvent = null;
    }

    /**
     * Counts the timed states down by the frame time; updateActors calls it once per frame.
     */
    static void updateTimers() {
        for (int i = 0; i < effectTimers.length; i++) {
            if (effectTimers[i][0] > 0) {
                effectTimers[i][0] -= GLLib.frameTime;
            }
        }
        if (pickupTimer > 0) {
            pickupTimer--;
        }
    }

    static int getMaxHealth() {
        // Each level of upgrade row 0 adds half the base: base 100 with one level gives 150.
        return baseMaxHealth + (baseMaxHealth >> 1) * upgradeLevels[0][0];
    }

    static int getStartHealth() {
        return getMaxHealth();
    }

    static int getMaxEnergy() {
        return 100;
    }

    static boolean hasEnergyBar() {
        return upgradeLevels[2][0] > 0;
    }

    /**
     * State 0: the upgrade cannot be had yet; state 1: owned and the one selected for the level.
     */
    static boolean hasUpgradeState(int id, int state) {
        return state == 0 ? isUpgradeLocked(id) : isUpgradeOwned(id) && selectedUpgrade == id;
    }

    static boolean isUpgradeOwned(int id) {
        return upgrades[id][0] > 0;
    }

    static boolean isUpgradeLocked(int id) {
        return upgrades[id][2] > Game.unlockedLevel;
    }

    static int getLevelId() {
        return Game.currentLevel;
    }

    /**
     * A level of -1 is the current level.
     */
    static int getBonus(int id, int level) {
        if (level < 0) {
            level = getLevelId() - Game.FIRST_LEVEL_ID;
        }
        return levelBonuses[level][id];
    }

    static void addScore(int points) {
        SaveState.score = Game.addEncoded(SaveState.score, points);
    }

    static void addReward(int coins) {
        SaveState.coins = Game.addEncoded(SaveState.coins, coins);
    }

    static int getRewardAmount() {
        return levelBonuses[getLevelId() - Game.FIRST_LEVEL_ID][0];
    }

    static void grantReward(int id) {
        upgradeLevels[id][0]++;
    }

    static void addAmmo(int count) {
        energy += count;
    }

    static void addCounter(int id, int n) {
        counters[id] += n;
    }

    static void incrementCounter(int id) {
        counters[id]++;
    }

    static void registerHit(int n) {
        comboCount += n;
    }

    /**
     * The combo level reached with n hits a level; an attack state outside the scoring table
     * starts the count again.
     */
    static int getComboLevel(int state, int n) {
        boolean scoring = false;
        for (int i = 0; i < playerStateTable.length; i++) {
            if (playerStateTable[i][0] == state) {
                scoring = true;
            }
        }
        if (!scoring) {
            comboCount = 0;
        }
        return comboCount / n;
    }

    static void notifyCombo(int level) {
        comboLevel = level;
    }

    /**
     * A duration in ms scaled by the time scale, as advance() scales frame time.
     */
    static int scaledDuration(int duration) {
        return timeScale > 0 ? duration * timeScale / 100 : duration;
    }

    static void setQuest(int id, int a, int b) {
        questTable[id][0] = a;
        questTable[id][1] = b;
    }

    static void completeQuest(int id) {
        questTable[id][0] = 1;
        incrementCounter(id);
    }

    static boolean isHintActive(int id) {
        return hintShown[id];
    }

    static void showHint(int id, int a, int b, int c, int d) {
        hintShown[id] = true;
        hintParams[id][0] = a;
        hintParams[id][1] = b;
        hintParams[id][2] = c;
        hintParams[id][3] = d;
    }

    static void clearHint(int id) {
        hintShown[id] = false;
    }

    static boolean hasAbility(int mask) {
        return player.hasExtraFlag(mask);
    }

    /**
     * The player's body box meets the trigger zone.
     */
    static boolean isTouching(Actor zone) {
        zone.updateBounds(2);
        return intersects(player.bodyBox, zone.bounds);
    }

    static boolean isStuck(Actor actor) {
        return actor.hasCollisionAt(actor.worldX, actor.worldY, 0);
    }

    /**
     * A waypoint wait does not count down while the actor is off the view.
     */
    static boolean isWaitBlocked(Actor actor) {
        return !intersects(actor.bounds, Game.viewRect);
    }

    /**
     * The player takes the scripted move that runScriptCommand gave the partner: 6 to 5, 7 to
     * 2, 8 to 6, and 9 to 7 with a and b in timers[0] and timers[1].
     */
    static void onScriptEvent(int type, int a, int b) {
        if (type == 9) {
            player.timers[0] = a;
            player.timers[1] = b;
            player.moveBy(7);
        } else {
            player.moveBy(type == 7 ? 2 : type == 6 ? 5 : type == 8 ? 6 : 0);
        }
    }

    /**
     * Cinematic command 116: the player plays anim and takes state attack toward waypoint
     * waypointIdx, within range of x.
     */
    static void queueAttack(int anim, int attack, int range, int waypointIdx, int x) {
        player.waypoint = ObjectDef.findEntry(waypointIdx);
        player.timers[0] = x << 8;
        player.timers[1] = range << 8;
        player.setSequence(anim, 1);
        player.moveBy(attack);
    }

    /**
     * Slot 0 is cameraZoneA and slot 1 cameraZoneB, the two camera zone slots.
     */
    static void clearSlot(int slot) {
        if (slot == 0) {
            cameraZoneA = null;
        } else {
            cameraZoneB = null;
        }
    }

    static boolean isLocked() {
        return player.isLocked;
    }

    /**
     * Marks a checkpoint reached; the HUD shows the alert while alertPending is set.
     */
    static void triggerAlert() {
        alertPending = true;
    }

    // The time scale in percent that advance() and Cinematic apply.
    static int getTimeScale() {
        return timeScale;
    }

    static void resetTimeScale() {
        timeScale = 100;
    }

    static void resetPlayer() {
        selectedUpgrade = 0;
        energy = 0;
        comboCount = 0;
        comboLevel = 0;
        pickupTimer = 0;
        idleCounter = 0;
        switchEngaged = false;
    }

    static void clearState() {
        cancelAction();
        for (int i = 0; i < hintShown.length; i++) {
            hintShown[i] = false;
        }
        alertPending = false;
    }

    static void releaseState() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        for (int i = 0; i < questTable.length; i++) {
            questTable[i][0] = 0;
            questTable[i][1] = 0;
        }
    }

    static void resetFlags() {
        for (int i = 0; i < flagTable.length; i++) {
            flagTable[i] = false;
        }
    }

    /**
     * Hints 21 and 22 (the gauge game's) hold the cinematics while they are up.
     */
    static boolean isBusy(int hintId) {
        return hintShown[hintId];
    }

    // ---- the player's own calls ----

    final boolean isTouchKeyPressed(int mask) {
        return (touchKeys & mask) != 0;
    }

    final void releaseTouchKey(int mask) {
        touchKeys &= ~mask;
    }

    final void resetInput() {
        touchKeys = 0;
        Game.resetInput();
    }

    // State tests of the player, by state number.
    final boolean isIdle() {
        return state == 0;
    }

    final boolean isWalking() {
        return state == 1;
    }

    final boolean isRunning() {
        return state == 2;
    }

    final boolean isRecovering() {
        return state == 3;
    }

    final boolean isKnockedDown() {
        return state == 4;
    }

    final boolean isBlocking() {
        return state == 9;
    }

    final boolean isDodging() {
        return state == 11;
    }

    final boolean isGrabbing() {
        return state == 23;
    }

    final boolean isClimbing() {
        return state == 40 || state == 44;
    }

    final boolean isSpecialAttacking() {
        return state >= 58 && state <= 61;
    }

    final boolean isAttacking() {
        for (int i = 0; i < playerStateTable.length; i++) {
            if (playerStateTable[i][0] == state) {
                return true;
            }
        }
        return false;
    }

    final boolean isStanding() {
        return yOffset == 0;
    }

    final boolean isFalling() {
        // yOffset is the height above the ground and accel its speed, so a fall has both
        // positive height and falling speed.
        return yOffset > 0 && accel < 0;
    }

    final boolean isJumping() {
        return yOffset != 0;
    }

    final void land() {
        yOffset = 0;
        accel = 0;
    }

    final boolean isUnavailable() {
        return health <= 0 || state == 3 || state == 45;
    }

    final boolean isReady() {
        return health > 0 && (isIdle() || isWalking() || isRunning());
    }

    final boolean canActivate() {
        return isReady() && isStanding();
    }

    final boolean isMounted() {
        return state == 8 && partner != null && partner.isVehicle();
    }

    final boolean isHidden() {
        return !hasExtraFlag(16);
    }

    final boolean isInvincible() {
        return isEventActive(1);
    }

    final boolean isSuperMode() {
        return isEventActive(9);
    }

    final boolean hasCollision() {
        return !hasExtraFlag(1048576);
    }

    final boolean hasTriggered(Actor trigger) {
        return attacker == trigger;
    }

    final boolean facesPoint(int x) {
        // Bit 1 of extraFlags is set while the actor faces left (faceToward).
        return hasAnyBit(extraFlags, 1) ? x <= worldX : x >= worldX;
    }

    final boolean canStrike(Actor target) {
        return facesPoint(target.worldX) && intersects(attackBox, target.hitBox);
    }

    final boolean isAlliedWith(Actor other) {
        return other == this || other.group == group;
    }

    final boolean atFrame(int frame) {
        return getFrame() == frame;
    }

    /**
     * The player's damage for the attack it is in: stats[11] as base, doubled in a special.
     */
    final int attackPower() {
        int power = stats != null ? stats[11] : 0;
        return isSpecialAttacking() ? power << 1 : power;
    }

    final int sequenceForState(int state) {
        // A state's base sequence sits in animTable row 0 for this actor's variant.
        return state < animTable.length ? animTable[state][stats[14]] : -1;
    }

    final void interact() {
        stopMovement();
        moveBy(0);
    }

    final void initStats() {
        health = getMaxHealth();
        energy = getMaxEnergy();
    }

    final void updateStats() {
        if (health > getMaxHealth()) {
            health = getMaxHealth();
        }
        if (energy > getMaxEnergy()) {
            energy = getMaxEnergy();
        }
    }

    final void beginScript() {
        controlLocked = true;
    }

    final void endScript() {
        controlLocked = false;
    }

    final void spawnAt(int anim, int x, int y) {
        setWorldPosition(x, y);
        stopMovement();
        setSequence(anim, -1);
    }

    final void resetAction() {
        attacker = null;
        moveBy(0);
    }

    final void resetStance() {
        yOffset = 0;
        moveBy(0);
    }

    final void resetState() {
        stopMovement();
        phase = 0;
    }

    final void resetAnimation() {
        setSequence(stats[6], -1);
    }

    final void changeState(int state, Actor by) {
        attacker = by;
        moveBy(state);
    }

    final void setAngle(int angle) {
        this.angle = angle;
    }

    final void clearPosition() {
        stopMovement();
        yOffset = 0;
    }

    /**
     * A cinematic's actor turns to the actor it focuses on and keeps it as its attacker.
     */
    final void setFocusTarget(Actor target) {
        attacker = target;
        faceTarget(target);
    }

    /**
     * After a cinematic has moved the actor, its screen position and boxes follow.
     */
    final void syncPosition() {
        updateScreenPos();
        updateBounds(100);
    }

    /**
     * The collision result of box for this actor (0: free), as collideBox gives it; with units
     * false the actor's own body is the box's owner and is not tested.
     */
    final int checkBox(int[] box, boolean units) {
        return collideBox(box, units ? null : this);
    }

    // A grab: startGrab records the grabbing enemy, beginGrab puts the player in the held state
    // 23 and releaseGrab lets go.
    final void startGrab(int type, Actor enemy) {
        heldEnemy = enemy;
        attacker = enemy;
        activeEvent = enemy;
    }

    final void beginGrab() {
        moveBy(23);
    }

    final void releaseGrab() {
        heldEnemy = null;
        activeEvent = null;
        moveBy(0);
    }

    // The actor the player is engaged with; threats, attacks and grabs record it in attacker,
    // and threatType keeps the kind of threat (1 or 2) until stopAttack.
    int threatType;

    final void markTarget(int type, Actor enemy) {
        attacker = enemy;
    }

    final void attackWith(int type, Actor enemy) {
        attacker = enemy;
        threatType = type;
    }

    final void stopAttack() {
        threatType = 0;
    }

    final void lockOn(Actor target) {
        attacker = target;
        faceTarget(target);
    }

    // ---- every actor ----

    // Rounds of the gauge game played.
    static int completedGames;

    /**
     * checkMove's test (0 free, -1 solid, -2 none, else the part type) as the ground test
     * applyGroundState, which also records the floor a unit stands on and its band (floor,
     * timers[16] to [19]); callers such as state 20 run it for that alone.
     */
    static int collisionResult(Actor obj) {
        int[] box = copyBox(obj.bodyBox);
        fillRectRange(box, obj.velX, obj.velY);
        return applyGroundState(box, obj);
    }

    final void setVelocity(int velX, int velY, int velZ) {
        this.velX = velX;
        this.velY = velY;
        this.velZ = velZ;
    }

    /**
     * Clears the status word that addFlag and hasStatusFlag use.
     */
    final void clearFlags() {
        flags = 0;
    }

    final boolean hasStatusFlag(int flag) {
        return hasAnyBit(flags, flag);
    }

    /**
     * The actor's stats[13], which its callers take as its full health: bars and damage percentages
     * are measured against it. The player's maximum health is getMaxHealth().
     */
    static int getSubtype(Actor actor) {
        return actor.stats[13];
    }

    final boolean isActive() {
        return hasExtraFlag(16);
    }

    /**
     * The reverse of setActive.
     */
    final void setInactive() {
        clearFlags(48);
    }

    final boolean isDestroyed() {
        return health <= 0 || hasExtraFlag(262144);
    }

    final boolean isAlive() {
        return health > 0;
    }

    final boolean isEnemy() {
        return isVehicle();
    }

    final boolean isFlying() {
        return velZ != 0;
    }

    final boolean isCreature() {
        return kind == 7;
    }

    final boolean isDestructible() {
        return kind == 10;
    }

    final boolean isStunned() {
        // 34 is the hurt state that applyDamage enters.
        return state == 34;
    }

    final boolean isArmed() {
        return attackBox[0] != attackBox[2];
    }

    final boolean isRaised() {
        return yOffset > 0;
    }

    final boolean isEligibleTarget(Actor actor) {
        return actor != null && actor.health > 0 && actor.isDetectable();
    }

    final boolean isActionable() {
        return health > 0 && isDetectable();
    }

    final boolean isCutsceneActor() {
        return effect != null;
    }

    final boolean isCinematicActive() {
        return Game.activeCinematic != null;
    }

    final boolean isPlayerCaptured() {
        return player.heldEnemy != null;
    }

    final boolean isSolid() {
        return hasExtraFlag(16) && !hasExtraFlag(262144);
    }

    final boolean isPassable() {
        return health <= 0;
    }

    /**
     * The whole of box a lies inside box b.
     */
    static boolean isInside(int[] a, int[] b) {
        return a[0] >= b[0] && a[2] <= b[2] && a[1] >= b[1] && a[3] <= b[3];
    }

    static boolean isOutOfBounds(Actor actor) {
        return !containsPoint(actor.worldX + actor.velX, actor.worldY, Game.viewRect);
    }

    final boolean isNearEdge() {
        return bounds[0] < Game.viewRect[0] + 7680 || bounds[2] > Game.viewRect[2] - 7680;
    }

    final boolean isAligned(Actor other) {
        return GLLib.abs(worldY - other.worldY) < 2560;
    }

    final boolean isInReach(Actor other) {
        return intersects(attackBox, other.hitBox);
    }

    final boolean canEngage() {
        return health > 0 && !isInState(3) && isVisibleToPlayer();
    }

    final boolean canSee(Actor other) {
        return intersects(other.bounds, Game.viewRect) && facesPoint(other.worldX);
    }

    final boolean isThreat() {
        return attacker == player;
    }

    final boolean isExcluded(boolean deadToo) {
        return hasExtraFlag(262144) || deadToo && health <= 0;
    }

    final boolean isPriorityTarget() {
        return this == leader;
    }

    final boolean hasHighFlag() {
        return extraFlags < 0;
    }

    // A light unit that dodges instead of being hit; a unit that guards holds its place.
    final boolean isAgileUnit() {
        return isLightUnit();
    }

    final boolean isArmoredUnit() {
        return isHeavyUnit() || isVehicleMoving();
    }

    final boolean isGuarding() {
        return hasAnyBit(flags, 1048576);
    }

    final boolean isCharging() {
        return hasAnyBit(flags, 0x4000);
    }

    /**
     * Steps back from the player; with away set the actor also turns its back on it.
     */
    final void retreat(boolean away) {
        faceTarget(player);
        if (away) {
            toggleFacing();
        }
        int speed = scaleByPercent(1024);
        velX = hasAnyBit(extraFlags, 1) ? speed : -speed;
        moveBy(38);
    }

    // The player's hit: hitStun faces the player and stages the damage, hitKnockdown turns away.
    final void hitStun(int power) {
        faceTarget(player);
        setPendingDamage(power);
    }

    final void hitKnockdown(int power) {
        faceTarget(player);
        toggleFacing();
        setPendingDamage(power);
    }

    final void reactTo(int type, Actor by) {
        attacker = by;
        hitStun(by.attackPower() * type);
    }

    final int getHitId() {
        return player.animStartTime;
    }

    final boolean shouldFlinch() {
        return !isHeavyUnit() && player.isSpecialAttacking();
    }

    final void setContact(int hitId, Actor by) {
        lastHitId = hitId;
        attacker = by;
    }

    final void setTargeted(boolean targeted) {
        if (targeted) {
            addFlags(2048);
        } else {
            clearFlags(2048);
        }
    }

    final void setHitContact(boolean contact) {
        if (contact) {
            flags |= 1024;
        } else {
            flags &= ~1024;
        }
    }

    final void setLocked(boolean locked) {
        isLocked = locked;
    }

    final void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    final void setDirection(int direction) {
        velX *= direction;
        velY *= direction;
    }

    final void refreshDisplay(boolean hud) {
        if (hud && this == leader) {
            Game.refreshHud();
        }
    }

    /**
     * Drops the aura and overlay of an actor that is about to die.
     */
    final void initPower() {
        aura = null;
        overlay = null;
    }

    final void initRoute() {
        waypoint = null;
    }

    final int selectMoveState() {
        return 21;
    }

    /**
     * A unit led by an owner takes its entry point by the owner (waypoint); a unit without one
     * has none, and its callers then spawn it in place (enterSpawn) or around the player.
     */
    final boolean acquireTarget(boolean fromView) {
        if (owner == null || owner == player) {
            return false;
        }
        waypoint = new ObjectDef(fromView ? Game.viewRect[0] : owner.worldX, owner.worldY);
        return true;
    }

    final boolean shouldRetarget() {
        return attacker == null || attacker.health <= 0;
    }

    final boolean countdownExpired() {
        return timers[13] <= 0;
    }

    final boolean hasReachedGoal(Actor actor) {
        return actor.waypoint != null && distance(actor.worldX, actor.worldY, actor.waypoint.posX, actor.waypoint.posY) <= actor.waypoint.hitX;
    }

    final void resumeFollowing(Actor target) {
        chaseTarget = target;
        phase = 0;
    }

    final void stepMoveToTarget() {
        moveTowards(timers[2], timers[3], scaleByPercent(1024));
        updatePosition();
    }

    final void stepSteerToTarget() {
        faceToward(timers[2]);
        stepMoveToTarget();
    }

    final void updateCombatBoxes() {
        updateBounds(0);
        updateBounds(1);
        updateBounds(100);
    }

    final void updateFrame() {
        if (getAnimation() != null) {
            advance(GLLib.frameTime);
        }
    }

    final void updatePhysics() {
        yOffset += velZ;
        updatePosition();
    }

    final boolean hasLanded() {
        return yOffset <= 0;
    }

    final boolean hasRootMotion() {
        return isFlying() && (getAnimation().getAFrameOffsetX(getSequence(), 0) != 0 || getAnimation().getAFrameOffsetY(getSequence(), 0) != 0);
    }

    final void startFall() {
        velZ = -512;
    }

    final void startWalk() {
        velZ = 0;
        yOffset = 0;
    }

    final void tickCounter(int index) {
        if (timers[index] > 0) {
            timers[index]--;
        }
    }

    /**
     * Screen position of the kinds that are placed on the screen (18, 20 to 26).
     */
    final void updateScreenPosition() {
        posX = GLLib.fromFixed(worldX);
        posY = GLLib.fromFixed(worldY);
    }

    final boolean isCoveredBySpecial() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i] != null && units[i] != this && units[i].alertFlag != 0) {
                return true;
            }
        }
        return false;
    }

    final boolean checkJumpInput() {
        return GLLib.isKeyPressed(8) || player.isTouchKeyPressed(8);
    }

    /**
     * The actor takes its logic this frame (updateActors): active and near the view, or flag 64.
     */
    final boolean checkFireInput() {
        return isVisibleToPlayer();
    }

    /**
     * render's own draw of the actor's sprite: palette, scale and highlight (drawObject).
     */
    final void drawSelf() {
        drawObject();
    }

    final boolean isOverlayActive() {
        return overlay != null && !overlay.isEnded();
    }

    final boolean isShadowForced() {
        return hasExtraFlag(1024);
    }

    final boolean isHiddenState() {
        return health <= 0 && isEnded();
    }

    final void attachChild(Actor child) {
        child.partner = this;
        for (int i = 0; i < attachments.length; i++) {
            if (attachments[i] == null) {
                attachments[i] = child;
                return;
            }
        }
    }

    final void showAttachments(boolean shown) {
        for (int i = 0; i < attachments.length; i++) {
            if (attachments[i] != null) {
                if (shown) {
                    attachments[i].setActive();
                } else {
                    attachments[i].setInactive();
                }
            }
        }
    }

    final void setGroupState(int state) {
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                children[i].moveBy(state);
            }
        }
    }

    final void complete() {
        Game.completeObjective();
        release();
    }

    /**
     * Slot i of eight around the screen centre, 80 units out.
     */
    final int[] getSlotPosition(int i) {
        int cx = Game.cameraX + GLLib.toFixed(Game.screenWidth >> 1);
        int cy = Game.cameraY + GLLib.toFixed(Game.screenHeight >> 1);
        return new int[] { cx + (GLLib.cos(i << 5) * 20480 >> 8), cy - (GLLib.sin(i << 5) * 20480 >> 8) };
    }

    /**
     * Frames a child takes for a move: actions 0-2, 3-5 and 6-8 are the slow, middle and fast
     * groups of spawnGroup.
     */
    final int getStepCount(int mode, int action) {
        return (mode == 2 ? 48 : 32) >> (action / 3);
    }

    final int getScale() {
        return stats[10];
    }

    final boolean showsAura() {
        return isVehicle();
    }

    final boolean auraOnBounds() {
        return isBuilding() || isSiegeUnit();
    }

    final boolean usesSimpleDraw() {
        return kind >= 8000;
    }

    final boolean hasCollisionShape() {
        return Game.debugFlags[3];
    }

    final void spawnBurst(int spriteId, int anim, int percent) {
        updateBounds(0);
        Actor fx = createEffect(1, 0, 0, spriteId, -1, anim, level + 1, stats[10]);
        fx.setWorldPosition(hitBox[0] + hitBox[2] >> 1, hitBox[1] + (hitBox[3] - hitBox[1]) * percent / 100);
    }

    final Actor playEffect(int spriteId, int anim) {
        return createEffect(1, worldX, worldY, spriteId, -1, anim, level + 1, stats[10]);
    }

    final void placeAt(int flag, boolean idle) {
        addFlags(flag);
        if (idle) {
            moveBy(0);
        }
    }

    static Actor findLinkedObject(Actor obj, boolean extra) {
        return obj == null ? null : findUnitById(obj.stats[extra ? 15 : 14]);
    }

    final void playLinkedAnimation(boolean alternate, Sprite sprite, int animation, int offset) {
        if (owner != null) {
            owner.setAnimation(sprite);
            owner.setSequence(animation + (alternate ? offset : 0), -1);
        } else {
            setSequence(animation + offset, -1);
        }
    }

    /**
     * The player's attack or reach box from two points, kept in attackBox for the attack and in
     * explosionBox for the reach.
     */
    final void setAttackBox(int x1, int y1, int x2, int y2, boolean attack, boolean clear, boolean grow, boolean far) {
        int[] box = attack ? attackBox : explosionBox;
        if (clear) {
            clearRect(box);
        }
        box[0] = GLLib.min(x1, x2);
        box[1] = GLLib.min(y1, y2);
        box[2] = GLLib.max(x1, x2);
        box[3] = GLLib.max(y1, y2);
        if (grow && far) {
            inflate(box, 2560, 2560);
        }
    }

    // ---- the renderer slots (Renderer.start and free) ----

    static void addRenderer(Renderer renderer) {
        if (rendererCount < MAX_RENDERERS) {
            renderers[rendererCount++] = renderer;
        }
    }

    static void removeRenderer(Renderer renderer) {
        for (int i = 0; i < rendererCount; i++) {
            if (renderers[i] == renderer) {
                renderers[i] = renderers[--rendererCount];
                renderers[rendererCount] = null;
                return;
            }
        }
    }
}
