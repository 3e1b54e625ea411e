package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * Game entity with shared static lists enemies, units and bulletPool, each read only up to its
 * count. Each instance runs a state and phase machine chosen by kind and stats.
 */
class GameObject extends SpriteSoundManager implements Entity {
    static int enemyCount;
    static int unitCount;
    static int bulletCount;
    static Player player;
    static GameObject leader;
    static GameObject[] enemies;
    static GameObject[] units;
    static GameObject[] bulletPool;
    public static GameObject target;
    private static int cooldown3;
    static boolean attackMode;
    short[] stats;
    /**
     * The size depends on kind in initState and stays null for kinds that allocate none, so
     * indexes must fit the kind's size.
     */
    int[] timers;
    int kind;
    int health;
    int flags;
    int state;
    int phase;
    Cinematic effect;
    GameObject owner;
    SpriteSoundManager overlay;
    GameObject owner2;
    GameObject partner;
    int group;
    int level;
    private int anim;
    int posX2;
    int posY2;
    int yOffset;
    int velX;
    int velY;
    int accel;
    private GameObject[] children;
    GameObject attacker = null;
    private GameObject[] attachments = new GameObject[4];
    /**
     * Boxes hold left, top, right, bottom, as shrinkRect reads them.
     */
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    int[] aimBox = new int[4];
    public ObjectDef waypoint = null;

    private void takeDamage(int amount) {
        GameObject.setRedraw(true);
        this.health -= amount;
        if (this.health < 0) {
            this.health = 0;
        }
        // The percentage is taken of getSubtype(this), which must be non-zero, and each quarter
        // picks a damage sequence from stats[6]+2 to +5. Example: 60 of 100 gives 60 and plays +3.
        // At zero none of these plays and the +6 sequence is set below.
        int percent = this.health * 100 / GameObject.getSubtype(this);
        if (percent > 75) {
            this.playSequence(this.stats[6] + 2, 1, true);
        } else if (percent > 50) {
            this.playSequence(this.stats[6] + 3, 1, true);
        } else if (percent > 25) {
            this.playSequence(this.stats[6] + 4, 1, true);
        } else if (percent > 0) {
            this.playSequence(this.stats[6] + 5, 1, true);
        }
        this.moveBy(2);
        this.setContact(-1, (GameObject) null);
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

    private void setProgress(int value) {
        // This runs before the zero test, so cheat 12 also turns a zero into an update.
        if (Game.cheats[12]) {
            value = 1;
        }
        // Without timers, or with a zero value, nothing changes, including flags.
        if (this.timers != null && value != 0) {
            if (GameObject.hasFlag3(this.flags, 4096)) {
                this.flags &= -4097;
            }
            if (this.hasFlag2(16384)) {
                // With flag 16384 a fifth is stored, truncated: 12 stores 2.
                this.timers[51] = value / 5;
            } else {
                this.timers[51] = value;
            }
            // Flag 512 suppresses one redraw and is cleared here.
            if ((this.flags & 512) == 0) {
                GameObject.setRedraw(true);
            } else {
                this.flags &= -513;
            }
            if (!GameObject.hasFlag3(this.flags, 16384)) {
                this.flags |= 16384;
            }
        }
    }

    private void tryCollect(int value) {
        // Skipped entirely while flag 23 is set.
        if (!this.hasFlag(23)) {
            if (!this.hasFlag2(16384)) {
                this.setProgress(value);
                this.moveBy(5);
                this.setAnim(0);
                // The player's position at collection time is kept in timers 0 and 1.
                this.timers[0] = GameObject.player.posX2;
                this.timers[1] = GameObject.player.posY2;
            } else if (this.health - value <= 0) {
                this.moveBy(39);
                this.clearFlags(16384);
                this.timers[41] = 320;
            } else {
                this.setProgress(value);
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
        // Only objects without owner2 go through collisionResult.
        if (this.owner2 == null) {
            GameObject.collisionResult(this);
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
        for (int i = 0; i < GameObject.enemyCount - 1; ++i) {
            for (int j = i; j < GameObject.enemyCount; ++j) {
                // Sorts ascending by group and pushes group -1 to the end. After each pass slot i
                // holds the smallest remaining group. Example: groups [-1, 3, 1] become [1, 3,
                // -1].
                if ((GameObject.enemies[i].group > GameObject.enemies[j].group || GameObject.enemies[i].group == -1) && GameObject.enemies[j].group != -1) {
                    final GameObject gameObject = GameObject.enemies[i];
                    GameObject.enemies[i] = GameObject.enemies[j];
                    GameObject.enemies[j] = gameObject;
                }
            }
        }
    }

    static GameObject findUnitById(final int id) {
        return GameObject.findActorById(GameObject.enemies, GameObject.enemyCount, id);
    }

    /**
     * Runs the same search over enemies as findUnitById.
     */
    static GameObject findUnitByType(int id) {
        return GameObject.findActorById(GameObject.enemies, GameObject.enemyCount, id);
    }

    private static int crossProduct(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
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
    private void shrinkRect(final int[] array, final int percent) {
        if (percent <= 0 || percent == 100) {
            return;
        }
        int left;
        int right;
        int top;
        int bottom;
        // In sprite-position mode distances are measured from posX and posY through toFixed,
        // otherwise from posX2 and posY2 as stored.
        if (Game.usesSpritePosition()) {
            left = GLLib.toFixed(this.posX) - array[0];
            right = array[2] - GLLib.toFixed(this.posX);
            top = GLLib.toFixed(this.posY) - array[1];
            bottom = array[3] - GLLib.toFixed(this.posY);
        } else {
            left = this.posX2 - array[0];
            right = array[2] - this.posX2;
            top = this.posY2 - array[1];
            bottom = array[3] - this.posY2;
        }
        final int shrinkLeft = left - left * percent / 100;
        final int shrinkRight = right - right * percent / 100;
        final int shrinkTop = top - top * percent / 100;
        final int shrinkBottom = bottom - bottom * percent / 100;
        array[0] += shrinkLeft;
        array[2] -= shrinkRight;
        array[1] += shrinkTop;
        array[3] -= shrinkBottom;
    }

    private static boolean rectsOverlap(final int[] array, final int[] array2) {
        boolean inside = true;
        // True only when the first rect lies fully within the second and neither has zero width.
        // checkMoveBlocked uses it to keep a moved box inside the world bounds.
        if (array[0] == array[2] || array2[0] == array2[2] || array[0] < array2[0] || array[1] < array2[1] || array[2] > array2[2] || array[3] > array2[3]) {
            inside = false;
        }
        return inside;
    }

    static int[] copyRect(final int[] array) {
        return GameObject.scaledRect(array, true);
    }

    private void initState() {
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
                if (this.hasFlag2(16384)) {
                    this.addFlags(768);
                }
                // Kind 0 reaches resetBoxes only when neither flag 16384 nor flag 1024 is set.
                if (!this.hasFlag2(16384) && !this.hasFlag2(1024)) {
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
                GameObject.player.initStats();
                this.health = Player.getMaxHealth();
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
                        this.attachments[(i - 5) / 2] = GameObject.findUnitByType(this.stats[i]);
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
                // 52 entries because setProgress writes timers[51].
                this.timers = new int[52];
                this.state = -1;
                if (this.kind == 6) {
                    this.health = this.stats[13];
                    // Values under 60 are replaced by 60 plus GLLib.random(0, 20).
                    if (this.stats[12] < 60) {
                        this.stats[12] = (short) (GLLib.random(0, 20) + 60);
                    }
                    if (this.stats[18] != -1) {
                        this.owner = GameObject.findUnitById(this.stats[18]);
                        // After the lookup this is reset to -1, so a later initialisation skips it
                        // and keeps the resolved owner.
                        this.stats[18] = -1;
                    }
                } else {
                    this.health = this.stats[13];
                    if (this.stats[19] != -1) {
                        this.owner = GameObject.findUnitById(this.stats[19]);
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
                    this.playSequence(this.getSequence(), 1, true);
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
                    this.owner = GameObject.findUnitByType(this.stats[11]);
                } else {
                    this.partner = GameObject.findUnitByType(this.stats[11]);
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
                if (!this.hasFlag2(1024) && !this.hasFlag2(8)) {
                    this.resetBoxes();
                }
                return;
            }
            case 18: {
                this.health = Player.getMaxHealth();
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
                GameObject.leader = this;
                return;
            }
            case 27: {
                this.timers = new int[2];
                if (this.hasFlag2(16)) {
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
                    new StringBuffer("Mine.WayPoint(").append(this.group).append(")is ERROR!");
                    GLLib.logError();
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
        if (GameObject.cooldown3 != 100 && GameObject.cooldown3 > 0) {
            // Factors other than 0 and 100 scale velocity and acceleration and store the result
            // back, so the scaling compounds. Example: velX 200 at 50 becomes 100, and a second
            // call leaves 50.
            this.velX = this.velX * GameObject.cooldown3 / 100;
            this.velY = this.velY * GameObject.cooldown3 / 100;
            this.accel = this.accel * GameObject.cooldown3 / 100;
        }
        // yOffset takes the acceleration only on the ground and outside attack mode. Otherwise
        // only the plane position moves.
        if (!this.isFlying() && !GameObject.attackMode) {
            this.posX2 += this.velX;
            this.posY2 += this.velY;
            this.yOffset += this.accel;
            return;
        }
        this.posX2 += this.velX;
        this.posY2 += this.velY;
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
                for (int i = 0; i < GameObject.unitCount; ++i) {
                    if (GameObject.units[i].isVehicleMoving()) {
                        GameObject.units[i].updateBounds(1);
                        if (GameObject.intersects(GameObject.units[i].attackBox, this.bounds)) {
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
        if (Player.questTable[2][1] == -10) {
            done = true;
        }
        return done;
    }

    public static boolean isQuest3Done() {
        return Player.questTable[3][1] == -10;
    }

    private static boolean isQuest4Done() {
        return Player.questTable[4][1] == -50;
    }

    private void refreshQuest() {
        // Siege units with stats[13] of 0, 1 and 2 drive quests 2, 3 and 4. Each is set only if
        // not already done.
        if (this.isSiegeUnit()) {
            if (this.stats[13] == 0) {
                if (!isQuest2Done()) {
                    Player.setQuest(2, -1, -10);
                }
            } else if (this.stats[13] == 1) {
                if (!isQuest3Done()) {
                    GameObject.player.questActive = true;
                    Player.setQuest(3, -1, -10);
                }
            } else if (this.stats[13] == 2 && !isQuest4Done()) {
                Player.setQuest(4, -1, -50);
            }
            final int maxHealth = Player.getMaxHealth();
            // Health at or above the maximum is set to the maximum and mirrored to lastProgress.
            if (GameObject.player.health >= maxHealth) {
                MenuElement.lastProgress = (GameObject.player.health = maxHealth);
            }
        }
    }

    private void updateBoss() {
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
                this.faceTarget(GameObject.player);
                if (!this.checkPlayerHit()) {
                    if (this.timers[3] <= 0 && GameObject.approxDistance(this.posX2 - GameObject.player.posX2, this.posY2 - GameObject.player.posY2) < 25600) {
                        this.timers[3] = 160;
                        this.moveBy(15);
                        int playerX = GameObject.player.posX2;
                        // The target is GLLib.toFixed(90) from the player on the boss's side,
                        // moving horizontally only.
                        this.setOffset(GLLib.toFixed(this.posX2 < GameObject.player.posX2 ? -90 : 90) + playerX - this.posX2, 0);
                        // A collision at the next step cancels the move before updatePosition.
                        if (this.hasCollisionAt(this.posX2 + this.velX, this.posY2 + this.velY, 0)) {
                            this.stopMovement();
                        }
                        this.updatePosition();
                        this.faceTarget(GameObject.player);
                        break;
                    }
                    this.setStatePhase(2, true, 0);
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
                                GameObject.checkCollisions(this.bodyBox, this, -1);
                                int[] area = GameObject.copyBox(GameObject.target.bounds);
                                GameObject.clip(area, worldBounds);
                                int[] candidates = GameObject.copyBox(area);
                                // The candidate area is the clipped target bounds inset by 20480
                                // on both sides.
                                candidates[0] += 20480;
                                candidates[2] -= 20480;
                                // Probe points lie 58880 + 12800 beyond the player on each side,
                                // and a side counts only if its probe lies in the inset area.
                                int leftX = GameObject.player.posX2 - 58880 - 12800;
                                int rightX = GameObject.player.posX2 + 58880 + 12800;
                                boolean leftInside = this.isPointInRect(leftX, GameObject.player.posY2, candidates);
                                boolean rightInside = this.isPointInRect(rightX, GameObject.player.posY2, candidates);
                                int playerX = GameObject.player.posX2;
                                int areaRight = area[2];
                                // Addition binds tighter than the shift, and the shift tighter
                                // than the comparison, so this tests whether the player is left of
                                // the area's horizontal midpoint.
                                int playerOnLeft = playerX < area[0] + areaRight >> 1 ? 1 : 0;
                                int selfOnLeft = this.posX2 < GameObject.player.posX2 ? 1 : 0;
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
                                    candidates[2] = GameObject.player.posX2 - 58880;
                                } else {
                                    candidates[0] = GameObject.player.posX2 + 58880;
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
                                        this.setStatePhase(2, true, 1);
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
                            this.updateFacing(this.timers[1]);
                            // The arrival radius equals the per-step speed of 2560 set below, so
                            // the boss stops instead of stepping past the target spot.
                            if (GameObject.approxDistance(this.timers[1] - this.posX2, this.timers[2] - this.posY2) < 2560) {
                                this.setStatePhase(2, true, 2);
                                break;
                            }
                            int angle = GLLib.atan2(this.timers[1] - this.posX2, this.timers[2] - this.posY2);
                            this.setOrder(GLLib.cos(angle) * 2560 >> 8, GLLib.sin(angle) * 2560 >> 8, 0);
                            break;
                        }
                        case 2: {
                            this.faceTarget(GameObject.player);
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
                if (this.isEnded() && !GameObject.player.hasFlag(17)) {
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
                if (GameObject.player.attacker == this) {
                    GameObject.player.attacker = null;
                }
                this.updateHeading();
                if (this.isEnded()) {
                    this.moveBy(10);
                    Player.triggerEvent(4, 400);
                }
                break;
            }
            case 10: {
                this.health = 0;
                if (GameObject.player.attacker == this) {
                    GameObject.player.attacker = null;
                }
                if (this.isEnded()) {
                    this.clearFlags(160);
                    // A dead player skips the spawn of states 11 and 12 and goes straight to
                    // moveBy(17).
                    if (GameObject.player.health <= 0) {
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
                GameObject.player.updateStats();
                GameObject.player.addFlags(131072);
                break;
            }
            case 12: {
                int finished = 0;
                // index starts at 0 from its declaration at the top. The state moves on only when
                // every child has flag 13.
                for (; index < this.children.length; index++) {
                    if (this.children[index].hasFlag(13)) {
                        finished++;
                    }
                }
                if (finished >= this.children.length) {
                    this.moveBy(17);
                    GameObject.player.clearFlags(131072);
                }
                break;
            }
            case 13: {
                if (GameObject.player.attacker == this && GameObject.player.hasFlag(23)) {
                    if (GameObject.player.getSequence() == 57) {
                        this.moveBy(14);
                    }
                    break;
                }
                this.moveBy(1);
                break;
            }
            case 14: {
                this.updateHeading();
                if (!this.checkPlayerHit() && GameObject.player.attacker != null && GameObject.player.attacker != this) {
                    this.moveBy(1);
                }
                break;
            }
            case 15: {
                if (GameObject.intersects(GameObject.player.hitBox, this.attackBox)) {
                    GameObject.player.applyHit(100, this);
                }
                if (this.isEnded()) {
                    this.moveBy(1);
                }
                break;
            }
            case 16: {
                this.updateHeading();
                if (this.isEnded() && this.phase == 0) {
                    this.setStatePhase(16, true, 1);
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
                if (GameObject.player.health > 0) {
                    if (this.stats[13] == 0) {
                        MenuElement.addCounter(7, 1);
                        Player.completeQuest(2);
                        Player.grantReward(4);
                    } else if (this.stats[13] == 1) {
                        GameObject.player.questActive = false;
                        Player.completeQuest(3);
                        Player.addReward(Player.getRewardAmount());
                        GameObject.player.updateStats();
                    } else if (this.stats[13] == 2) {
                        Player.completeQuest(4);
                        GameObject.player.addPoints(1000);
                        GameObject.player.updateStats();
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
        if (GameObject.hasLeaderFlag()) {
            this.release();
        }
    }

    private void checkMoveBlocked() {
        // Flag 2 skips the check. The body box, shifted by the velocity, must stay fully inside
        // worldBounds.
        if ((this.velX != 0 || this.velY != 0) && !this.hasFlag(2)) {
            int[] box = GameObject.copyBox(this.bodyBox);
            GameObject.fillRectRange(box, this.velX, this.velY);
            if (this.hasCollisionAt(this.posX2 + this.velX, this.posY2 + this.velY, 0) || !GameObject.rectsOverlap(box, Game.worldBounds)) {
                this.stopMovement();
            }
        }
    }

    private boolean checkPlayerHit() {
        boolean hit = false;
        if (!this.hasFlag(9)) {
            // bulletPool includes the player as well as projectiles. Only the first entry whose
            // attack box touches this hit box is handled.
            for (int i = 0; i < GameObject.bulletCount; i++) {
                GameObject other = GameObject.bulletPool[i];
                other.updateBounds(1);
                if (GameObject.intersects(other.attackBox, this.hitBox)) {
                    int damage;
                    if (other == GameObject.player) {
                        // Returning here ends the scan, so pool entries after the player are not
                        // tested this update.
                        if (!GameObject.player.isAttacking() || GameObject.player.hasFlag(19) && GameObject.player.attacker != this) {
                            return hit;
                        }
                        damage = GameObject.player.getAttackDamage();
                        if (this.health - damage <= 0) {
                            Game.playSound(20);
                            this.health = 0;
                            this.moveBy(9);
                            if (GameObject.player.attacker == this) {
                                GameObject.player.attacker = null;
                            }
                            return true;
                        }
                        GameObject.setRedraw(true);
                        if (GameObject.player.hasFlag(14)) {
                            Game.playSound(44);
                            this.moveBy(5);
                        } else if (GameObject.player.hasFlag(16)) {
                            Game.playSound(44);
                            this.moveBy(6);
                        } else {
                            // This branch returns before the health deduction at the end of the
                            // method, so this attack knocks the boss back without lowering health.
                            // hit becomes true only for a leftward push and is passed to
                            // setGrounded.
                            if (GameObject.player.hasFlag(17)) {
                                Game.playSound(23);
                                this.moveBy(7);
                                int pushX;
                                if (GameObject.player.isFacingRight()) {
                                    pushX = 20480;
                                } else {
                                    pushX = -20480;
                                }
                                this.setOffset(pushX, 0);
                                if (this.hasCollisionAt(this.posX2 + this.velX, this.posY2 + this.velY, 0)) {
                                    this.stopMovement();
                                }
                                if (pushX < 0) {
                                    hit = true;
                                }
                                this.setGrounded(hit);
                                this.updatePosition();
                                return true;
                            }
                            if (GameObject.player.hasFlag(19)) {
                                Game.playSound(44);
                                this.moveBy(8);
                            } else {
                                Game.playSound(44);
                                this.moveBy(4);
                            }
                        }
                        this.faceTarget(GameObject.player);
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
                            return hit;
                        }
                        this.moveBy(4);
                    }
                    // Cheat 12 turns every hit into one point, as it forces the value to 1 in
                    // setProgress.
                    int loss = Game.cheats[12] ? 1 : damage;
                    this.health -= loss;
                    return true;
                }
            }
        }
        return hit;
    }
}
