package com.solsatra.android.GAND.GloftAS2M.S800x480;

class GameObject extends Sprite implements Entity {

    static int unitCount;
    static int candidateCount;
    private boolean actionPending = false;
    private int attempts = 0;
    static int engageCount;
    GameObject currentShot = null;
    GameObject attacker = null;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] bodyBox = new int[4];
    GameObject owner;
    Sprite sprite;
    GameObject companion;
    private GameObject[] children;
    GameObject owner2;
    GameObject partner;
    short[] stats;
    int[] timers;
    int kind;
    int health;
    int flags;
    int state;
    int previousState;
    int phase;
    int group;
    int level;
    int posX2;
    int posY2;
    int yOffset;
    private static int delayTimer;
    static Player player;
    static GameObject[] units;
    static GameObject[] engageActors;
    public static int livesLeft;
    private static int countC;
    private static int countB;
    public static int cooldown2;
    public static GameObject target;
    public static int[] spawnOffset;
    public static int[] walkArea;
    private static int bonusActorCount;
    private static int boardLevel;
    public Marker waypoint = null;

    /**
     * Updates every actor of the list and rebuilds the update list and the list of active targets.
     */
    static void updateActors(GameObject[] actors, int max) {
        unitCount = 0;
        candidateCount = 0;
        cooldown2 = 0;
        bonusActorCount = 0;
        livesLeft = 0;
        boardLevel = 0;
        countB = 0;
        countC = 0;
        engageCount = 0;
        // Reset each frame; set below by the first active target that has flag2 2048.
        player.hasMarkedTarget = false;
        for (int i = 0; i < max; i++) {
            GameObject actor = actors[i];
            if (actor == null) {
                // The actor array is null-terminated: actors after the first null are never
                // updated or drawn this frame.
                break;
            }
            actor.updateBounds(2);
            if (actor == player) {
                player.updateBounds(100);
            }
            if (actor.isDefenseBuilding() && actor.sprite != null) {
                actor.sprite.advance(GLLib.frameTime);
            }
            if (actor.kind == 0 && actor.hasFlag2(16384)) {
                int cell;
                if (Game.isAltLayout()) {
                    cell = 3;
                } else {
                    cell = 1;
                }
                int postx = Sprite.getCellOffsetX(cell);
                int posty = Sprite.getCellOffsetY(cell);
                int ax = actor.stats[2];
                int ay = actor.stats[3];
                // Pins the actor to the screen: stats[2] and stats[3] are shifted by 8 and taken
                // relative to the camera, minus the cell offset. With stats[2] = 10, postx = 4 and
                // cameraX = 0 the x is (10 << 8) - (4 << 8) = 1536.
                actor.setPosition2((ax << 8) + Game.cameraX - (postx << 8), Game.cameraY + (ay << 8) - (posty << 8));
            }
            boolean updatable = actor.checkFireInput();
            if (updatable) {
                // Once 999 actors are listed, further updatable actors are only logged and get no
                // behaviour update this frame.
                if (unitCount >= 999) {
                    GLLib.debugLog("TheUpdateActorList is small:1000");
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
                                    && (!actor.isDefenseBuilding() || actor.hasFlag2(2048));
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
                        if (actor.hasFlag(1)) {
                            activeTarget = true;
                        }
                        break;

                    case 10: // '\n'
                        if (actor.stats[12] == 2 && actor.hasFlag(1) || actor.stats[12] == 6 && actor.hasFlag(1)
                                || actor.stats[12] == 8 && (actor.hasFlag(1) || actor.hasFlag(2)) || actor.stats[12] == 15
                                && actor.hasFlag(0) || actor.isCarrierWithCargo()) {
                            activeTarget = true;
                        }
                        break;

                    case 31: // '\037'
                        if (actor.hasFlag(1) || actor.hasFlag(2)) {
                            activeTarget = true;
                        }
                        break;
                    case 9: // '\t'
                        // Kind 9 becomes a target only with flag 3, even when stats[12] is 2.
                        if (actor.isSpecialTower() && actor.hasFlag(3) || actor.stats[12] == 2) {
                            if (actor.hasFlag(3)) {
                                activeTarget = true;
                            }
                            break;
                        }
                        break;

                    case 110: // 'n'
                        if (actor.health > 0 && !actor.hasFlag(16) && !actor.hasFlag(7) && !actor.hasFlag(9) && !actor.hasFlag(10)) {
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
                    if (engageCount >= 19) {
                        GLLib.debugLog("TheActiveTargetActorList is small:20");
                    }
                    if (actor.hasFlag2(2048) && !player.hasMarkedTarget) {
                        player.hasMarkedTarget = true;
                    }
                    engageActors[engageCount++] = actor;
                    // Vehicles, buildings and siege units go to cooldown2; other flag2 2048
                    // targets go to livesLeft, so no target counts in both.
                    if (actor.isVehicle() || actor.isBuilding() || actor.isSiegeUnit()) {
                        cooldown2++;
                    } else if (actor.hasFlag2(2048)) {
                        livesLeft++;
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
                    if (actor.isFormation() && actor.hasFlag(82)) {
                        selOffset = 55;
                        // Middle of the hit box; + binds before >>, so a top of 1000 and a bottom
                        // of 3000 give 2000.
                        aimRow = actor.hitBox[3] + actor.hitBox[1] >> 1;
                    } else {
                        selOffset = selRange;
                        aimRow = actor.posY2;
                    }
                    actor.hasLineOfSight(selOffset, 0, aimRow);
                    actor.companion.owner = actor;
                    // The companion sits 7680 (30 << 8) inside the view edge opposite the side the
                    // actor's left bound is on, and flag 1 records which edge.
                    if (actor.bounds[0] > Game.viewRect[0]) {
                        actor.companion.clearFlags(1);
                        actor.companion.posX2 = Game.viewRect[2] - 7680;
                    } else {
                        actor.companion.posX2 = Game.viewRect[0] + 7680;
                        actor.companion.addFlags(1);
                    }
                    if (drawable || actor.isFormation() && actor.hasFlag(83)) {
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
        // null right after engageCount entries.
        int slot = engageCount;
        while (engageActors[slot] != null) {
            engageActors[slot++] = null;
        }
        // Behaviours run only after every list above is rebuilt, so each updateBehavior sees this
        // frame's engage list and counters; an exception from one actor is swallowed so the rest
        // still update.
        for (int i = 0; i < unitCount; i++) {
            if (units[i] != null) {
                try {
                    units[i].updateBehavior();
                } catch (Exception ignored) {
                }
            }
            boolean running = Game.running;

        }

    }

    public static final short[][] animTable;

    private void playAnimation(short[][] anims) {
        // -1 marks a state with no animation for this variant (stats[14]), and then nothing below
        // runs.
        if (anims[this.state][this.stats[14]] != -1) {
            // actionPending makes the new sequence start only once; it is cleared after the
            // sequence is chosen.
            if (this.actionPending) {
                if (this.state == 24) {
                    short[][] animTable = GameObject.animTable;
                    boolean conditionA = (this.flags & 0x10) != 0;
                    if (conditionA) {
                        GLLib.refresh();
                        int ownY = this.posY2;
                        int playerOwnerY = player.owner.posY2;
                        this.setSequence(22, 1);
                    } else if (this.timers[7] == 64) {
                        if (this.posY2 > this.waypoint.posY2) {
                            this.setSequence(animTable[0][this.stats[14]], 1);
                        } else {
                            this.setSequence(animTable[1][this.stats[14]], 1);
                        }
                    } else {
                        if (this.posY2 > this.waypoint.posY2) {
                            if (!hasFlag3(this.flags, 524288)) {
                                this.setSequence(animTable[1][this.stats[14]], 1);
                            } else {
                                this.setSequence(30, 1);
                            }
                        } else if (!hasFlag3(this.flags, 524288)) {
                            this.setSequence(animTable[0][this.stats[14]], 1);
                        } else {
                            this.setSequence(30, 1);
                        }
                    }
                } else {
                    // The last entry of a state's row is passed along as the second argument, not
                    // played as a frame.
                    this.playSequence(anims[this.state][this.stats[14]], anims[this.state][anims[this.state].length - 1], true);
                }
                this.actionPending = false;
            }

            // Only on the step from state 26 or 14 into state 5; attacker must be set then,
            // because its facing picks the side, 2560 away, where the effect appears.
            if ((this.previousState == 26 || this.previousState == 14) && this.state == 5) {
                GameObject fx = createEffect(1, 0, 0, 56, -1, 109, player.level + 1, 100);
                fx.setPosition2(this.posX2 + (this.attacker.isFacingRight() ? (-2560) : 2560), this.posY2);
                fx.playSequence(109, 1, true);
                // Heavy units give the effect half the magnitude of the others.
                fx.stats[15] = (short) (this.isHeavyUnit() ? -10240 : -20480);
                fx.partner = this;
                fx.setGrounded(player.isFacingRight());
            } else {
                this.addChildActor(-1, null);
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
        this.currentShot = createEffect(5, this.posX2, this.posY2, px, 0, py, player.level, 100);
        this.currentShot.partner = this;
        this.attempts++;
        // attempts is only ever increased here, so every shot from the third on is locked.
        if (this.attempts >= 3) {
            this.currentShot.isLocked = true;
        }
        this.currentShot.playSequence(this.currentShot.getSequence(), 1, true);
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
        return rectsOverlap(is, Game.viewRect);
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
        int stepSize = 2560;
        int lookH = this.scaleByPercent(stepSize);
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
                int landY = box[3] - this.scaleByPercent(1536);
                return landY;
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
        return intersects(is, getActiveRect());
    }

    private boolean hasHealthBelow(int value, int percent) {
        // The product is taken before the division to keep precision: with getSubtype 200 and
        // percent 25 the limit is 50.
        return value < getSubtype(this) * percent / 100;
    }

    private void playHitEffect(int moduleIndex, int soundId) {
        if (getAnimation().collectRects(getFrameId(), moduleIndex, spawnOffset) != null) {
            Game.playSound(soundId, 1, 0, 3);
        }
    }

    private static int getSortKey(GameObject gameobject) {
        if (gameobject.isVehicle()) {
            // Vehicles with bit 8 set sort at the player's ground height, not their own.
            return (gameobject.flags & 1 << 8) != 0 ? player.groundY : gameobject.posY2;
        }
        return gameobject.posY2 - gameobject.yOffset;
    }

    public static int evaluateSide(GameObject actor, int enemyY, boolean flag1) {
        int nearOthers = 0;
        int nearAttackers = 0;
        int farOthers = 0;
        int farAttackers = 0;
        for (int n = 0; n < engageCount; n++) {
            // Only vehicles without flag 33 are counted; flag1 chooses whether near means closer
            // or farther than enemyY.
            if (engageActors[n].isVehicle() && !engageActors[n].hasFlag(33)) {
                int dist = distance(engageActors[n].posX2, engageActors[n].posY2, actor.posX2,
                        actor.posY2);
                if (flag1 ? dist < enemyY : dist > enemyY) {
                    if (engageActors[n].isAttackedBy(actor)) {
                        nearAttackers++;
                    } else {
                        nearOthers++;
                    }
                } else if (engageActors[n].isAttackedBy(actor)) {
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

    private static int applyGroundState(int[] is, GameObject gameobject) {
        int top = 0;
        int bottom = 0;
        int result = 0;
        result = checkCollisions(is, gameobject, -1);
        {
            // target is read right after checkCollisions, so this must stay directly after that
            // call.
            if (result == 0 && gameobject.isVehicle()) {
                gameobject.owner2 = target;

                // Only kinds 91 and 92 give ground limits; for any other kind top and bottom stay
                // 0.
                if (target.kind == 91) {
                    top = target.bounds[1];
                    bottom = target.bounds[3];
                } else if (target.kind == 92) {
                    top = target.stats[7] << 8;
                    bottom = target.stats[11] << 8;
                }

                if (gameobject.kind != 28) {
                    gameobject.timers[18] = top;
                    gameobject.timers[19] = bottom;
                    // timers[16] and [17] hold the room from the body top up to the top limit and
                    // from the bottom limit to the body bottom; kind 28 keeps its old values.
                    gameobject.timers[16] = gameobject.bodyBox[1] - top;
                    gameobject.timers[17] = bottom - gameobject.bodyBox[3];
                }
            }
        }
        return result;
    }

    public static GameObject createActor(int x, int y, int spriteId, int reserved, int animId, int layer,
            int percent) {
        return createEffect(-1, x, y, spriteId, -1, animId, layer, percent);
    }

    public static GameObject refreshPosition(GameObject gameobject, boolean keepLine) {
        if (gameobject.attacker != null) {
            gameobject.attacker.clearFlags(2048);
        }
        // Facing is flipped and the attacker's flag 2048 dropped only for the search, so
        // findTarget looks the other way; both are restored in reverse order after it.
        gameobject.toggleFacing();
        GameObject found = findTarget(gameobject, -1, true, keepLine);
        gameobject.toggleFacing();
        if (gameobject.attacker != null) {
            gameobject.attacker.addFlags(2048);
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
            GameObject bonus = fromData(9, data);
            bonus.initState();
            int tries = 0;
            int hit = -2;
            // retry random spots around the origin until one is free and inside the walk area
            while (hit != 0) {
                // Tries spots up to 38400 (150 << 8) left or right and 20480 (80 << 8) up or down;
                // a spot counts only if both the body and hit boxes are free and it lies in
                // walkArea. After 21 tries the player's position is used.
                bonus.setPosition2(GLLib.random(-38400, 38400) + x, GLLib.random(-20480, 20480) + y);
                bonus.updateBounds(100);
                hit = checkCollisions(bonus.bodyBox, bonus, -1);
                if (hit == 0) {
                    if (containsPoint(bonus.posX2, bonus.posY2, walkArea)) {
                        bonus.updateBounds(0);
                        hit = checkCollisions(bonus.hitBox, bonus, -1);
                    } else {
                        hit = -2;
                    }
                }
                if (++tries > 20) {
                    bonus.setPosition2(player.posX2, player.posY2);
                    GLLib.debugLog("Bonus has no position to stand..");
                    break;
                }
            }
            bonus.timers = new int[12];
            bonus.timers[0] = x;
            bonus.timers[1] = y;
            // timers[2] and [3] keep the spot that was found, while the bonus itself starts at the
            // origin below.
            bonus.timers[2] = bonus.posX2;
            bonus.timers[3] = bonus.posY2;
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
            bonus.setPosition2(x, y);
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
        FrameSet frameCellSet = getAnimation();
        // Only the low three bits of transform reach computeModuleBounds; bit 0 and bit 1 also
        // flip the sign of the x and y frame offsets.
        frameCellSet.computeModuleBounds(animId, frameId, moduleId, box, transform & (1 << 0 | 1 << 1 | 1 << 2),
                false);
        if (adjust) {
            if ((transform & 1 << 0) != 0) {
                box[0] -= frameCellSet.getFrameXAt(animId, frameId);
            } else {
                box[0] += frameCellSet.getFrameXAt(animId, frameId);
            }
            if ((transform & 1 << 1) != 0) {
                box[1] -= frameCellSet.getFrameYAt(animId, frameId);
            } else {
                box[1] += frameCellSet.getFrameYAt(animId, frameId);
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
            box[0] += posX2;
            box[1] += posY2;
            box[2] += posX2;
            box[3] += posY2;
        }
    }

    private static void drawRect(int color, int[] rect) {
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

    private void setOwner(GameObject partner, int phase) {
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
                fromData(main, data);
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
        int hPoint1 = sideOf(x, y, endX, endY, x1, y1);
        int hPoint2 = sideOf(x, y, endX, endY, x2, y2);
        int hPoint3 = sideOf(x, y, endX, endY, x3, y3);
        int hPoint4 = sideOf(x, y, endX, endY, x4, y4);
        // It is a hit unless all four corners lie strictly on one side of the line; a corner on
        // the line counts as a hit.
        return !(hPoint1 > 0 && hPoint2 > 0 && hPoint3 > 0 && hPoint4 > 0)
                && !(hPoint1 < 0 && hPoint2 < 0 && hPoint3 < 0 && hPoint4 < 0);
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

    public static GameObject createSprite(int type, int variant, int slot5, int slot6, int slot7, int slot8) {
        // slot8 is split into its low and high 16 bits in the last two entries.
        short[] data = {7000, 7001, 0, 0, 960, (short) slot5, (short) slot6, (short) slot7,
            (short) slot8, (short) (slot8 >> 16)};
        return fromData(7000, data);
    }

    private boolean ensureShield(int animId, int x, int y, int reserved, boolean attach) {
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
                GameObject gameobject = fromData(1, data);
                gameobject.initState();
                this.companion = gameobject;
            }
            if (this.companion != null) {
                this.companion.playSequence(animId, -1, false);
                this.companion.setPosition2(x, y);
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

    static boolean isHostile(GameObject gameobject) {
        // Positive stats[15] different from the player's group, or no alliance with the player,
        // makes it hostile.
        return gameobject.stats[15] > 0 && gameobject.stats[15] != player.group
                || !player.isAlliedWith(gameobject);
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
    private static int[] getAimOffset(int dIrection) {
        int x, y;
        int p = 2560;
        // Directions 0 to 7 go from the left middle through the top to the bottom left, each 2560
        // past the view edge; any other value gives the camera position.
        switch (dIrection) {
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

    private void addFlag(int i) {
        this.flags |= i;
    }
}
