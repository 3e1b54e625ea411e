package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {
    public static Actor activeInstance;
    public static Actor cameraZoneB;
    public static Actor focusSprite;
    public static int coinCount;
    public static int duration;
    public static boolean pauseFlag;
    static int enemyCount;
    static int unitCount;
    static int candidateCount;
    static int ssCount;
    static Player player;
    static Actor leader;
    public static boolean active2;
    public static boolean hidden;
    static Actor[] enemies;
    static Actor[] units;
    static Actor[] bulletPool;
    static Actor[] activeTargetActors;
    public static boolean dirty;
    public static int[] spawnOffset;
    public static Actor target;
    private static int cooldown3;
    static int stageProgress;
    static boolean loadingFlag;
    static boolean bonusActive;
    static boolean attackMode;
    private static int cacheSize2;
    short[] stats;
    int[] timers;
    int kind;
    int health;
    int state;
    SpriteSoundManager aura;
    Actor partner;
    int level;
    int posX2;
    int posY2;
    int posZ2;
    int reactTimer;
    Actor companion;
    SpriteSoundManager[] attached;
    private boolean isLocked = false;
    int[] bounds = new int[4];
    int[] hitBox2 = new int[4];
    int[] attackBox2 = new int[4];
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
            while (list[i].hasFlag2(262144)) {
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
            if (bulletPool[i] == null || !bulletPool[i].hasFlag2(4194304))
                continue;
            bulletPool[i].level = bulletPool[i].tileHeight;
            bulletPool[i].clearFlags(4194304);
        }
        dirty = false;
        if (Player.focusSprite != null) {
            Player.focusSprite.release();
            // It is nulled after release so a repeated call doesn't release it again.
            Player.focusSprite = null;
        }
    }

    private void resetBoxes() {
        // All four boxes become the same array as bounds, so a later write to any one of them
        // changes all of them.
        hitBox2 = bounds;
        attackBox2 = bounds;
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
        Actor effect = create(7001, data);
        effect.initEffect();
        return effect;
    }

    private boolean isAttackedBy(Actor target) {
        // true only when the given actor's x is strictly greater than this actor's x.
        return target.posX2 > posX2;
    }

    public static boolean intersects(int arr1[], int arr2[]) {
        // Boxes are [left, top, right, bottom]. A box whose left equals its right never intersects
        // anything. Comparisons are inclusive, so [0,0,10,10] and [10,5,20,15] count as
        // overlapping.
        return arr1[0] != arr1[2]
                && arr2[0] != arr2[2]
                && !(arr1[0] > arr2[2] || arr1[2] < arr2[0]
                        || arr1[1] > arr2[3] || arr1[3] < arr2[1]);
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

    private void updateState() {
        switch (stats[12]) {
        case 1:
        case 3:
        case 7:
            if (getAnimation() != null) {
                if (stats[12] == 7)
                    setPosition2(Game.cameraX + GLLib.toFixed(stats[14]), Game.cameraY + GLLib.toFixed(stats[15]));
                else {
                    if (partner != null)
                        setPosition2(partner.posX2 + stats[14], partner.posY2 + stats[15]);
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
            if (!rectsOverlap(bounds, Game.visibleRect))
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
                // hitLayers is indexed by stats[14], and only layer 0 passes a hit rect. A nonzero
                // stats[14] releases on hit, while 0 stays to play sequence 7 in state 3.
                if (Game.checkHit(Game.hitLayers[stats[14]], (stats[14] == 0) ? scaledRect(
                        hitBox2, true) : null)) {
                    Game.playSound(16);
                    moveBy(3);
                    setSequence(7, 1);
                    aura = null;
                    int SS2 = stats[16] <= (stats[18] - 50) / 2 ? 9 : 10;
                    Actor e = Actor.createEffect(1, posX2, posY2, 18, -1, 0,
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
                        int cachePosX = player.hitBox2[0] + player.hitBox2[2] >> 1;
                        int cachePosY = player.hitBox2[1] + player.hitBox2[3] >> 1;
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
                        GLLib.debugMark();
                        setPosition2(timers[5], timers[6]);
                        moveBy(11);
                        break;
                    }
                    // [1] : 0 直進、1 ベジェ曲線、2 円軌道
                    if (timers[1] == 0) {
                        timers[14] = GLLib.atan2(timers[5] - posX2, timers[6]
                                - posY2);
                        // Speed timers[13] is split into x and y steps by the heading and scaled
                        // back with >> 8.
                        int spd1 = GLLib.cos(timers[14]) * timers[13] >> 8;
                        int spd2 = GLLib.sin(timers[14]) * timers[13] >> 8;
                        // The arrival radius is at least 2560 but grows with speed. At speed 4000
                        // it is 4000, so one step can't jump past the target without being caught.
                        if (approxDistance(timers[5] - posX2, timers[6] - posY2)
                                < (timers[13] < 2560 ? 2560 : timers[13])) {
                            if (partner.isSiegeUnit()) {
                                moveBy(13);
                                Actor.createEffect(1, posX2, posY2, 24,
                                        -1, 13, player.level + 1, 100);
                            } else {
                                setPosition2(timers[5], timers[6]);
                                moveBy(11);
                            }
                        } else {
                            setOrder(spd1, spd2, 0);
                            updatePosition();
                        }
                    }
                    else if (timers[1] == 1) {
                        // timers[13] is the curve parameter and advances by timers[14] until it
                        // passes GLLib.bezierMax. Points go through fromFixed and the result back
                        // through toFixed.
                        if (timers[13] <= GLLib.bezierMax) {
                            int angle2 = GLLib.atan2(timers[5] - timers[3],
                                    timers[6] - timers[4]);
                            int angle3 = distance(
                                    timers[3], timers[4], timers[5], timers[6]);
                            int halfDist = angle3 / 2;
                            // The control point sits at the midpoint, lifted by half the distance.
                            // The lift's sign flips when the end y is greater than the start y.
                            int arcHeight = GLLib.toFixed(angle3 / 2);
                            if ((timers[6] - timers[4]) > 0) {
                                arcHeight = -arcHeight;
                            }
                            int ctrlX = GLLib.fromFixed(timers[3]
                                    + (GLLib.cos(angle2) * halfDist));
                            int ctrlY = GLLib.fromFixed(timers[4]
                                    + ((GLLib.sin(angle2) * halfDist) + arcHeight));
                            GLLib.computeBezier(GLLib.fromFixed(timers[3]), GLLib
                                    .fromFixed(timers[4]), ctrlX, ctrlY, GLLib
                                    .fromFixed(timers[5]), GLLib.fromFixed(timers[6]),
                                    timers[13]);
                            int m = GLLib.bezierX();
                            int m2 = GLLib.bezierY();
                            setPosition2(GLLib.toFixed(m), GLLib.toFixed(m2));
                            timers[13] += timers[14];
                        } else {
                            if (partner.isSiegeUnit()) {
                                moveBy(13);
                                Actor.createEffect(1, posX2, posY2, 24,
                                        -1, 13, player.level + 1, 100);
                            } else {
                                setPosition2(timers[5], timers[6]);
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
                                setPosition2(timers[5] + eX2, timers[6] + eY2);
                            } else {

                                int calcRadius = timers[12]
                                        * ((timers[12] / timers[15]) - timers[14])
                                        / (timers[12] / timers[15]);
                                timers[13] += 20;

                                int sX2 = (calcRadius * (GLLib
                                        .cos((GLLib.wrapAngle(timers[13]))))) >> 8;
                                int sY2 = (calcRadius * ((GLLib
                                        .sin(GLLib.wrapAngle(timers[13]))))) >> 8;
                                setPosition2(timers[3] + sX2, timers[4] + sY2);
                            }
                            --timers[14];
                        } else {
                            setPosition2(timers[5], timers[6]);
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
            if (partner != null && !partner.hasFlag2(16))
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
                if (intersects(units[i].attackBox2, bounds)) {
                    moveBy(5);
                    setSequence(48, 1);
                }
            }
        }

        // partner is dereferenced without a check, so it must be non-null whenever this update
        // runs.
        if (!hasFlag(4) && partner.isVehicleMoving()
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
            if (intersects(player.attackBox2, hitBox2)) {
                setOwner(-1, (Actor) null);
                Game.playSound(44);
                refreshDisplay(true);
            }
            break;

        case 1:
            updateBounds(0);
            if (intersects(player.attackBox2, hitBox2))
                takeDamage(player.getAttackPower());
            break;

        case 2:
            updateBounds(0);
            if (intersects(player.attackBox2, hitBox2)) {
                takeDamage(player.getAttackPower());
            }
            if (isEnded())
                moveBy(1);
            break;

        case 3:
            if (isEnded()) {
                // The locked path spawns two bonuses and clears the lock. The unlocked path spawns
                // a single call with type 0.
                if (isLocked) {
                    spawnBonus(3, posX2, posY2, 1, stats[10], false);
                    spawnBonus(8, posX2, posY2, 1, stats[10], false);
                    isLocked = false;
                } else {
                    spawnBonus(0, posX2, posY2, 2, stats[10], false);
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
            if (intersects(attackBox2, player.explosionBox))
                player.takeHit(50, this);
            if (isEnded()) {
                release();
            }
            break;
        }
        // This runs after the state switch, so an active leader with flag 20 releases the actor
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
        return leader != null && leader.isActive() && leader.hasFlag(20);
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
            if ((hasFlag2(128) || hasFlag2(32)) && posZ2 >= 0 && health > 0) {
                result = true;
            }
        }
        return result;
    }

    // [21] に 1〜2 の乱数、[22] に進行度に応じた値を設定
    private void rollAttackParams() {
        timers[21] = GLLib.randomRange(1, 2);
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
            if (getAnimation().findFrameData(getFrameId(), 1, spawnOffset) != null) {
                GLLib.log(new StringBuffer(" Enter DEATH state , anim :")
                        .append(getSequence()).toString());
            } else {
                // While the player uses a special in state 10, the death transition is deferred,
                // and false is returned so it is retried later.
                if (state == 10 && player.isUsingSpecial())
                    return needsUpdate;

                // Flag 34 takes priority over the state 5 to 8 range. Heavy units always go to 61.
                if (hasFlag(34)) {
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
        return Actor.hasFlag3(extraFlags, 0x400);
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
        Actor.active2 = true;
        Actor.hidden = false;
        Actor.activeInstance = null;
        Actor.cameraZoneB = null;
        Actor.loadingFlag = false;
        Actor.attackMode = false;
        Actor.bonusActive = false;
        Actor.duration = 0;
        Actor.coinCount = 0;
        Actor.pauseFlag = false;
        Actor.cacheSize2 = 0x200;
        Game.resetCamera();
        Game.resetEffects();
        // Pools are released before their counts are zeroed, because releaseAll is given the
        // arrays while the old entries are still in them.
        Actor.releaseAll(enemies);
        Actor.releaseAll(units);
        Actor.releaseAll(bulletPool);
        Actor.releaseAll(Actor.activeTargetActors);
        Actor.enemyCount = 0;
        Actor.unitCount = 0;
        Actor.candidateCount = 0;
        Actor.ssCount = 0;
        Actor.target = null;
        ObjectDef.clearEntries();
        Actor.clearSlots();
        Actor.cooldown3 = 100;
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
        Player.selectedIndex = -1;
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
                    && (!player.hasFlag(10) && !player.isDodging())) {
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
                setPosition2(
                        partner.bounds[0] + partner.bounds[2] >> 1,
                        partner.posY2 + partner
                                .scaleByPercent(-25600));
                partner.clampPosition();
            }

            break;
        case 3:
            if (partner != null) {
                setPosition2(
                        partner.bounds[0] + partner.bounds[2] >> 1,
                        partner.posY2 + partner
                                .scaleByPercent(-25600));
                partner.clampPosition();
            }

            break;
        case 4:
            flag = intersects(player.explosionBox, bounds) && (!player.hasFlag(10) && !player.isDodging());
            // 160 covers flags 128 and 32. Once set, they are cleared after 64 frames. A new
            // trigger then waits until reactTimer passes 128, and reactTimer 0 means ready at
            // once.
            if (hasFlag2(160)) {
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
        int eL2Offset = (companion.bounds[2] - companion.bounds[0]) / 2;
        int Actor_LEFT = Game.cameraRect[0] + eL2Offset;
        int Actor_LEFT_MERGIN = 0x0500;
        Actor_LEFT = Actor_LEFT + Actor_LEFT_MERGIN;
        int Actor_TOP = Game.cameraRect[1];
        int Actor_TOP_MERGIN = 0x3C00;
        Actor_TOP = Actor_TOP + Actor_TOP_MERGIN;
        int Actor_RIGHT = Game.cameraRect[2] - eL2Offset;
        int Actor_RIGHT_MERGIN = 0x3C00;
        Actor_RIGHT = Actor_RIGHT - Actor_RIGHT_MERGIN;
        int Actor_BOTTOM = Game.cameraRect[3];
        int Actor_BOTTOM_MERGIN = 0x3C00;
        Actor_BOTTOM = Actor_BOTTOM - Actor_BOTTOM_MERGIN;

        // The right and bottom checks run after the left and top ones. If the camera rect is
        // smaller than the margins, the right and bottom limits win.
        if (companion.posX2 < Actor_LEFT)
            companion.posX2 = Actor_LEFT;
        if (companion.posY2 < Actor_TOP)
            companion.posY2 = Actor_TOP;
        if (companion.posX2 > Actor_RIGHT)
            companion.posX2 = Actor_RIGHT;
        if (companion.posY2 > Actor_BOTTOM)
            companion.posY2 = Actor_BOTTOM;
    }

}
