package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * Positions, velocities and boxes are 8-bit fixed point, with 256 to a unit, as distance and
 * chooseDestination shift by 8.
 */
class GameObject extends SpriteSoundManager implements LayoutConstants {
    static int activeCount;
    static int enemyCount;
    private static int blockedSides;
    static Player player;
    static GameObject[] activeObjects;
    static GameObject[] enemies;
    static int[] tempBox;
    private static int[] quadPoints;
    public static GameObject target;
    // pairs of (animation, overlay animation) for the sprites 33, 41 and 31
    private static int[] overlayMapSprite33;
    private static int[] overlayMapSprite41;
    private static int[] overlayMapSprite31;
    short[] stats;
    int[] vars;
    int kind;
    int health;
    int flags;
    int state;
    int phase;
    GameObject linked;
    SpriteSoundManager overlay;
    private SpriteSoundManager secondaryOverlay;
    GameObject zone;
    GameObject owner;
    int group;
    int level;
    private int timer;
    int posX;
    int posY;
    int yOffset;
    int velX;
    int velY;
    int velZ;
    boolean rootMotion;
    int animTimer;
    private ObjectDef waypoint;
    private GameObject linkedExtra;
    GameObject attacker = null;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    public ObjectDef destination = null;

    private void updateBonus() {
        switch (state) {
            case 0:
                // The bonus starts moving once it is within 5120 (20 units) of the player's
                // yOffset.
                if (GLLib.abs(yOffset - GameObject.player.yOffset) <= 5120) {
                    // stats[13] * 288 (256 + 32); for example, 10 gives 2880.
                    velZ = (stats[13] << 8) + (stats[13] << 5);
                    setState(1);
                }
                break;
            case 1:
                if (hasLanded()) {
                    if (stats[14] == 0) {
                        Game.playSound(64);
                        GameObject player = GameObject.player;
                        player.health = stats[11] + player.health;
                        if (player.health > Player.getMaxHealth()) {
                            player.health = Player.getMaxHealth();
                        }
                        release();
                        GameObject.player.overlay = new SpriteSoundManager();
                        GameObject.player.overlay.setSprite(Game.sprites[24]);
                        GameObject.player.overlay.setAnimation(11, 1);
                    }
                    if (stats[14] == 1) {
                        Game.playSound(63);
                        Player.addStat(5, 1);
                        GameObject effect = createObject(8, 0, 0, 24, -1, 12, 200, GameObject.player.stats[10]);
                        int playerX = GameObject.player.posX;
                        int right = GameObject.player.hitBox[2];
                        // Midpoint of the player's hitBox relative to its origin, scaled by 50
                        // over the player's scale percent. Example: midpoint 1280, origin 2 (512)
                        // and scale 100 give posX + 384.
                        effect.posX = ((GameObject.player.hitBox[0] + right >> 1) - (GameObject.player.originX << 8)) * 50 / GameObject.player.stats[10] + playerX;
                        effect.posY = GameObject.player.posY - (GameObject.player.hitBox[1] - (GameObject.player.originY << 8)) * 50 / GameObject.player.stats[10];
                        effect.yOffset = GameObject.player.yOffset;
                        effect.renderFlags = renderFlags | 0x100 | 0x200 | 0x40 | 0x80;
                        effect.playAnimation(effect.getAnimationId(), 1, true);
                        effect.owner = this;
                    }
                    // The script does not run while the player is in phase 1 or 2, nor when
                    // stats[21] is -1.
                    if (stats[14] == 2 && GameObject.player.phase != 1 && GameObject.player.phase != 2 && stats[21] != -1) {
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
        updateBox(0);
        updateBox(1);
        switch (state) {
            case 0:
                if (vars[0] == 0) {
                    vars[0] = hasFlag(1) ? 2 : 1;
                }
                if (velX == 0) {
                    // vars[0] is 1 or 2, picked once from flag 1, and the start velocity follows
                    // it. The turn points are at half and one and a half world widths.
                    velX = vars[0] == 1 ? -1024 : 1024;
                }
                if (velZ == 0) {
                    velZ = 512;
                }
                if (vars[0] == 1 && posX < Game.worldWidth >> 1) {
                    setAnimation(3, 1);
                    setState(12);
                }
                if (vars[0] == 2 && posX > Game.worldWidth + (Game.worldWidth >> 1)) {
                    setAnimation(3, 1);
                    setState(12);
                    setFlag(1);
                }
                break;
            case 1:
                setVelocity(0, 0);
                if (yOffset - player.yOffset < 3840) {
                    Player.idleCounter = 0;
                }
                if (hasLanded()) {
                    Game.director.schedule(220, this);
                }
                break;
            case 2:
                velZ = Game.scrollSpeed;
                if (phase == 0) {
                    setFlag(1);
                    moveTowards(LayoutConstants.PATH_LEFT_X, -5120, 7680);
                }
                if (phase == 1) {
                    moveTowards(LayoutConstants.PATH_RIGHT_X, -5120, 7680);
                }
                if (posY <= 0) {
                    setState(11);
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
                        Game.director.schedule(160, this);
                    }
                    break;
                }
                if (Game.stageCleared) {
                    setState(5);
                }
                break;
            case 11:
                if (yOffset - player.yOffset < 6400) {
                    Player.idleCounter = 0;
                }
                // Attacks only when yOffset is between 1536 and 3584 (6 to 14 units) above the
                // player's, both ends excluded.
                if (yOffset - player.yOffset < 3584 && yOffset - player.yOffset > 1536 && intersects(attackBox, player.hitBox)) {
                    Game.director.schedule(180, this);
                    setState(5);
                }
                break;
            case 12:
                if (isAnimationDone()) {
                    velZ = 512;
                    setAnimation(2, -1);
                    if (vars[0] == 1) {
                        setFlag(1);
                        moveTowards(LayoutConstants.PATH_LEFT_X, LayoutConstants.PATH_LEFT_Y, 3328);
                    }
                    if (vars[0] == 2) {
                        clearFlag(1);
                        moveTowards(LayoutConstants.PATH_RIGHT_X, LayoutConstants.PATH_RIGHT_Y, 3328);
                    }
                }
                if (posY <= LayoutConstants.PATH_LEFT_Y) {
                    setState(1);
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
                updateBox(2);
                linked = findById(stats[14]);
                linkedExtra = findById(stats[15]);
                posX = Game.worldWidth;
                owner = findById(stats[13]);
                setState(1);
                // The loop starts muted; state 1 sets the volume from the distance.
                Game.playSoundLoop(81, 0);
                SpriteSoundManager.setChannelVolume(81, 0);
                break;
            case 1:
                // volume grows as the vehicle comes closer to the view
                if (yOffset - Game.viewZ < 0) {
                    // Example: viewZ 0, stats[3] -100 (edge -25600) and yOffset -12800 give 100 -
                    // 50 = 50 percent of Game.soundVolume. yOffset at viewZ would give 100
                    // percent.
                    SpriteSoundManager.setChannelVolume(81, (100 - (yOffset - Game.viewZ) * 100 / ((stats[3] << 8) - Game.viewZ)) * Game.soundVolume / 100);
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
            linked.posY = posY - 15360;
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
            startX = posX >> 8;
            startY = posY >> 8;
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
        // Side codes 1, 16 and 64 go into vars[7]; enterKnockdown stores 16 or 1 there from the
        // facing.
        vars[7] = side;
        GameObject currentZone = player.zone;
        int[] area;
        if (currentZone.kind == 92) {
            for (int k = 0; k < 8; k++) {
                quadPoints[k] = GLLib.toFixed(target.stats[k + 6]);
            }
            area = quadToRect(quadPoints);
        } else if (currentZone.kind == 91) {
            // Copied so that clip works on a new array and not on the zone's own bounds.
            area = copyRect(currentZone.bounds);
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
            resetRect(tempBox);
            // Same footprint as isBlockedAt with no margin: 30 units on each side and above, 6
            // below.
            tempBox[0] = scaleByPercent(-7680) + destX;
            tempBox[2] = scaleByPercent(7680) + destX;
            tempBox[1] = scaleByPercent(-7680) + destY;
            tempBox[3] = scaleByPercent(1536) + destY;
        } while (attempts < 100 && (collideBox(tempBox, this) != 0 || distance(destX, destY, player.posX, player.posY) < 150));
        placeAt(startX << 8, startY << 8, 0);
        destination = new ObjectDef(destX, destY);
        destination.scale = player.stats[10];
        if (side == 64) {
            stats[10] = 400;
        } else {
            stats[10] = player.stats[10];
        }
        setState(24);
        faceTarget(player);
    }

    static int[] copyRect(int[] rect) {
        // Returns a new array, so the caller can change it without touching rect.
        int[] copy = new int[4];
        copy[0] = rect[0];
        copy[2] = rect[2];
        copy[1] = rect[1];
        copy[3] = rect[3];
        return copy;
    }

    private void updatePatrol() {
        updateBox(2);
        updateBox(100);
        updateBox(0);
        switch (state) {
            case 0:
                attacker = findById(stats[11]);
                // randomLong() % 2 is -1, 0 or 1, so a nonzero result of either sign selects the
                // top edge.
                vars[1] = GLLib.randomLong() % 2L != 0L ? attacker.bounds[1] : attacker.bounds[3];
                if (waypoint == null) {
                    waypoint = ObjectDef.findDef(stats[12]);
                }
                vars[0] = waypoint.waitTime;
                setState(2);
                break;
            case 1:
                if (owner != null) {
                    owner.updateBox(1);
                    owner.setPosition(posX, vars[1]);
                    // Afterwards owner has flag 160 cleared if any active object of kind 3 with
                    // stats[10] 21 overlaps bounds, and set if none does. With no active objects
                    // the flag stays as it was.
                    for (int k = 0; k < activeCount; k++) {
                        GameObject other = activeObjects[k];
                        other.updateBox(2);
                        if (other.kind == 3 && other.stats[10] == 21 && intersects(bounds, other.bounds)) {
                            owner.clearFlag(160);
                            break;
                        }
                        owner.setFlag(160);
                    }
                    for (int k = 0; k < activeCount; k++) {
                        GameObject other = activeObjects[k];
                        if (intersects(owner.attackBox, other.bodyBox) && owner.hasFlag(32)) {
                            switch (other.kind) {
                                case 2:
                                    player.receiveDamage(stats[13], this);
                                    break;
                                case 6:
                                case 7:
                                    if (other.isAlive() && !other.isInState(55)) {
                                        other.takeHit(stats[13]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // distance() and waypoint.speed are in whole units; moveTowards gets the speed
                // converted with toFixed. Being within one step counts as arrival.
                if (distance(posX, posY, waypoint.posX, waypoint.posY) > waypoint.speed) {
                    moveTowards(waypoint.posX, waypoint.posY, GLLib.toFixed(waypoint.speed));
                    break;
                }
                setState(2);
                break;
            case 2:
                // The check comes before the decrement, so starting from waitTime w the switch to
                // state 3 happens on update w + 2.
                if (vars[0] < 0) {
                    setState(3);
                }
                vars[0]--;
                break;
            case 3:
                if (isAnimationDone()) {
                    setState(1);
                }
                break;
            case 4:
                if (owner != null) {
                    owner.release();
                }
                stop();
                velY = -GLLib.toFixed(waypoint.speed);
                break;
            default:
                break;
        }
        updateMotion();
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

    public static GameObject getLinkedObject(GameObject obj) {
        return findLinkedObject(obj, false);
    }

    public static GameObject findNearestEnemy(GameObject from) {
        GameObject nearest = null;
        for (int i = 0; i < enemyCount; i++) {
            // Ties keep the earlier enemy; returns null when none is targetable.
            if (enemies[i].isTargetable() && from.canTarget(enemies[i])) {
                int dist = distance(enemies[i].posX, enemies[i].posY, from.posX, from.posY);
                if (nearest == null || dist < distance(nearest.posX, nearest.posY, from.posX, from.posY)) {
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
        return approxLength(x2 - x1 >> 8, y2 - y1 >> 8);
    }

    private boolean canHitObject(GameObject other) {
        // The player can only be hit while |yOffset| < 17920 (70 units) and not invincible; other
        // objects need only the box overlap.
        return (other != player || GLLib.abs(player.yOffset) < 17920) && (other != player || !player.isInvincible()) && intersects(other.bodyBox, bounds);
    }

    private boolean isBlockedAt(int x, int y, int margin) {
        int[] box = new int[4];
        resetRect(box);
        // The footprint is 30 units on each side and above, 6 below, widened by margin on every
        // side.
        box[0] = x - 7680 - margin;
        box[2] = x + 7680 + margin;
        box[1] = y - 7680 - margin;
        box[3] = y + 1536 + margin;
        return collideBox(box, this) != 0;
    }

    private static int frameOffsetX(GameObject obj) {
        int result;
        // Returns -1 when there is no sprite; otherwise the frame's x offset in fixed point,
        // scaled by the object's percentage.
        if (obj.getSprite() == null) {
            result = -1;
        } else {
            int animation = obj.getAnimationId();
            int frame = obj.getFrameIndex();
            result = obj.scaleByPercent(obj.getSprite().getFrameOffsetX(animation, frame) << 8);
        }
        return result;
    }

    private void enterHitState(int type, int damage, int duration) {
        // Ignored in state 33 or while busy. The boss flag 1048576 is added once; vars[50] is
        // reset to 96 on every hit.
        if (state != 33 && !isBusy(false)) {
            if (isBoss()) {
                if (!hasBits(flags, 1048576)) {
                    addFlags(1048576);
                }
                vars[50] = 96;
            }
            applyDamage(damage);
            setState(26);
            vars[13] = duration;
            GameObject effect = createObject(1, 0, 0, 56, -1, 109, player.level + 1, 100);
            int x = this.posX;
            // The effect appears 2560 (10 units) to the side the player faces.
            effect.setPosition((player.isFacingLeft() ? -2560 : 2560) + x, posY);
            effect.playAnimation(109, 1, true);
            effect.stats[15] = -20480;
            effect.owner = this;
            effect.setFacingLeft(player.isFacingLeft());
        }
    }

    private static int frameOffsetY(GameObject obj) {
        int result;
        if (obj.getSprite() == null) {
            result = -1;
        } else {
            int animation = obj.getAnimationId();
            int frame = obj.getFrameIndex();
            result = obj.scaleByPercent(obj.getSprite().getFrameOffsetY(animation, frame) << 8);
        }
        return result;
    }

    static int checkMove(GameObject obj) {
        int result;
        if (obj == null) {
            // Returns -2 for no object; otherwise collideBox is run on a copy of bodyBox after
            // fillRectRange applies velX and velY.
            result = -2;
        } else {
            int[] box = copyRect(obj.bodyBox);
            fillRectRange(box, obj.velX, obj.velY);
            result = collideBox(box, obj);
        }
        return result;
    }

    private void moveWithCollision(int x, int y, int speed) {
        moveTowards(x, y, speed);
        int collision = checkMove(this);
        if (collision != 0) {
            // -1 cancels the move and stores the target in vars[2] and vars[3]; the slide below
            // compares against vars[3].
            if (collision == -1) {
                cancelMove();
                vars[2] = x;
                vars[3] = y;
            } else if (isInState(19)) {
                setDirection(-1);
            }
            // slide along a free side when blocked
            if (blockedSides != 15 && isInState(2)) {
                if (!hasBits(blockedSides, 1)) {
                    if (vars[3] > posY) {
                        posY += 512;
                    } else {
                        posX += 512;
                    }
                } else if (!hasBits(blockedSides, 2)) {
                    if (vars[3] > posY) {
                        posY += 512;
                    } else {
                        posX -= 512;
                    }
                } else if (!hasBits(blockedSides, 4)) {
                    if (vars[3] < posY) {
                        posY -= 512;
                    } else {
                        posX += 512;
                    }
                } else if (!hasBits(blockedSides, 8)) {
                    if (vars[3] < posY) {
                        posY -= 512;
                    } else {
                        posX -= 512;
                    }
                }
            }
            // Any collision ends this frame's motion, whether or not the object slid.
            stop();
        }
    }

    private void startLinkedAnimation(boolean alternate) {
        short offset = 0;
        short animation = stats[12];
        if (!alternate && stats[16] > 0) {
            GameObject linkedObject = findByTag(stats[16]);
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
        playLinkedAnimation(alternate, getSprite(), animation, offset);
    }

    private void faceTowards(GameObject other) {
        if (other != null) {
            int otherX = other.posX;
            // Flag 1 is set only when other is to the left; equal x clears it.
            if (this.posX <= otherX) {
                clearFlag(1);
            } else {
                setFlag(1);
            }
        }
    }

    private void setAttacker(GameObject attacker) {
        this.attacker = attacker;
    }

    private static boolean isOutsideView(GameObject obj) {
        int[] view = Game.viewBounds;
        obj.updateBox(100);
        // Only the x edges are compared, and velX is applied first, so the test looks one step
        // ahead.
        fillRectRange(obj.bodyBox, obj.velX, 0);
        return obj.bodyBox[0] < view[0] || obj.bodyBox[2] > view[2];
    }

    public static int getItemId(GameObject obj) {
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
        removeFlags(262144);
        setState(57);
        Game.playSound(48);
        // Same side codes as chooseDestination's vars[7].
        vars[7] = isFacingLeft() ? 16 : 1;
        if (heavy) {
            Game.playSound(53);
            playEffect(41, 11);
            clearFlag(2048);
        }
    }

    private boolean isValidTarget(GameObject obj) {
        // vars[0] of -1 accepts any group. Enemies must be alive, and kind 10 counts only with
        // stats[12] 2.
        return obj != null && (vars[0] == -1 || vars[0] == obj.group) && (!obj.isEnemy() || obj.isAlive()) && (obj.kind != 10 || obj.stats[12] == 2);
    }

    private boolean startWaypoint(boolean unusedFlag) {
        boolean started = true;
        // With a destination already set, returns true without change. Returns false when
        // stats[16] is -1 or the def kind is not 0, 1, 2 or 4; a missing def also releases this
        // object.
        if (destination == null) {
            if (stats[16] != -1) {
                ObjectDef def = ObjectDef.findDef(stats[16]);
                if (def == null) {
                    release();
                    return false;
                }
                if (def.kind == 0) {
                    destination = def;
                    destination.scale = player.stats[10];
                    setState(24);
                    if (destination.side != 0) {
                        GLLib.sync();
                        // Side 64 puts the object one level above the destination's; any other
                        // nonzero side puts it one level below.
                        if (destination.side == 64) {
                            level = destination.level + 1;
                        } else {
                            level = destination.level - 1;
                        }
                    }
                } else if (def.kind == 1) {
                    destination = def;
                    setState(36);
                } else if (def.kind == 2) {
                    destination = def;
                    setState(49);
                } else if (def.kind == 4) {
                    destination = def;
                    setState(63);
                    vars[14] = stats[10];
                    vars[13] = 0;
                    vars[0] = posX;
                    vars[1] = posY;
                }
                if (destination != null) {
                    return started;
                }
            }
            started = false;
        }
        return started;
    }

    private void copyPosition(GameObject other) {
        posX = other.posX;
        posY = other.posY;
        yOffset = other.yOffset;
    }

    private void tryPickup(boolean force) {
        updateBox(0);
        int[] area = copyRect(player.bodyBox);
        // Reach is the player's body box grown by 75 and 50 units; force skips the overlap test.
        inflate(area, GLLib.toFixed(75), GLLib.toFixed(50));
        if (intersects(hitBox, area) || force) {
            if (stats[12] == 1) {
                spawnDrop(0, posX, posY, stats[14], stats[10], false);
                Game.playSound(19);
                release();
            } else if (stats[12] == 0) {
                setFlag(832);
                setState(2);
                vars[4] = 0;
                vars[0] = posX;
                vars[1] = posY;
                Game.playSound(63);
            } else if (stats[12] == 3) {
                // Heals a tenth of max health, capped at max.
                player.health += Player.getMaxHealth() / 10;
                if (player.health >= Player.getMaxHealth()) {
                    player.health = Player.getMaxHealth();
                }
                if (player.overlay != null) {
                    player.overlay = null;
                }
                player.overlay = new SpriteSoundManager();
                player.overlay.setSprite(Game.sprites[24]);
                player.overlay.setAnimation(11, 1);
                release();
                Game.playSound(64);
            } else if (stats[12] == 8) {
                Player.addAmmo(25);
                if (player.overlay != null) {
                    player.overlay = null;
                }
                player.overlay = new SpriteSoundManager();
                player.overlay.setSprite(Game.sprites[24]);
                player.overlay.setAnimation(11, 1);
                release();
                Game.playSound(64);
            }
        }
    }

    private static void updatePlayerCombo(boolean unusedFlag) {
        notifyCombo(Player.getComboLevel(player.state, 2));
    }

    private boolean checkPlayerHit(boolean apply) {
        int secondIndex = -1;
        boolean hit = true;
        // Depth window: posY - player.posY must lie in (-6400, 5120), so up to 20 units beyond the
        // player or 25 units short of it.
        if (intersects(hitBox, player.attackBox) && (posY - player.posY >= 0 && posY - player.posY < 5120 || posY - player.posY < 0 && player.posY - posY < 6400)) {
            if (player.attacker == this && player.isInState(23)) {
                player.releaseGrab();
            }
            // States 100 to 103 and an invincible player turn the hit into an effect at the front
            // edge of hitBox and a false result.
            if (!isInState(100) && !isInState(101) && !isInState(102) && !isInState(103) && !player.isInvincible()) {
                vars[0] = 256;
                if (apply) {
                    stop();
                    setState(18);
                    if (player.isInState(17)) {
                        Game.playSound(42);
                        Game.playSound(46);
                    } else {
                        Game.playSound(44);
                    }
                    int previousHealth = this.health;
                    int attackDamage = player.getAttackDamage();
                    // Cheat 12 makes every hit deal exactly 1.
                    int damage = Game.cheats[12] ? 1 : attackDamage;
                    this.health -= damage;
                    updatePlayerCombo(true);
                    if (this.health <= 0) {
                        setState(20);
                        Game.playSound(42);
                    } else {
                        int firstIndex;
                        boolean crossedThreshold;
                        // react once when health drops past 20, 60 or 80
                        if (!isBelowPercent(previousHealth, 20) && isBelowPercent(this.health, 20)) {
                            firstIndex = 18;
                            secondIndex = 17;
                            crossedThreshold = true;
                        } else if (!isBelowPercent(previousHealth, 60) && isBelowPercent(this.health, 60)) {
                            secondIndex = 15;
                            firstIndex = 16;
                            crossedThreshold = true;
                        } else if (!isBelowPercent(previousHealth, 80) && isBelowPercent(this.health, 80)) {
                            secondIndex = 13;
                            firstIndex = 14;
                            crossedThreshold = true;
                        } else {
                            firstIndex = -1;
                            crossedThreshold = false;
                        }
                        if (crossedThreshold) {
                            setGrabbable(false);
                            vars[5] = posX;
                            vars[6] = posY;
                            triggerReaction(106, true, 0);
                            short first = stats[firstIndex];
                            vars[8] = first;
                            short second = stats[secondIndex];
                            vars[9] = second;
                            player.releaseGrab();
                        }
                    }
                }
            } else {
                spawnHitEffect(1, player).setPosition(isFacingLeft() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                hit = false;
            }
        } else {
            hit = false;
        }
        return hit;
    }

    private void setGrabbable(boolean grabbable) {
        if (grabbable) {
            setFlag(2048);
        } else {
            clearFlag(2048);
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
    public void setAnimation(int animation, int loops) {
        int overlayAnimation = -1;
        if (animation != getAnimationId()) {
            animTimer = 0;
        }
        // Computed before super.setAnimation because it compares against the previous animation id
        // and its done state; after that call getAnimationId() already returns the new one.
        boolean restarted = (isEnemy() || isFlying()) && animation >= 0 && getAnimationId() >= 0 && (isAnimationDone() || animation != getAnimationId());
        super.setAnimation(animation, loops);
        if (this.secondaryOverlay != null) {
            int[] overlayMap;
            if (getSprite() == Game.sprites[33]) {
                overlayMap = GameObject.overlayMapSprite33;
            } else if (getSprite() == Game.sprites[41]) {
                overlayMap = overlayMapSprite41;
            } else if (getSprite() == Game.sprites[31]) {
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
                    // getAnimationId() now returns the new animation. The map holds (animation,
                    // overlay) pairs, so only even indices are searched, stepping by 2; no match
                    // leaves the overlay animation at -1.
                    if (overlayMap[index] == getAnimationId()) {
                        break;
                    }
                    index += 2;
                }
                SpriteSoundManager secondary = this.secondaryOverlay;
                if (index != -1) {
                    index++;
                    overlayAnimation = overlayMap[index];
                }
                secondary.setAnimation(overlayAnimation, getLoopCount() + 1);
            }
        }
        if (restarted) {
            animStartTime = GLLib.frameCounter;
            rootMotion = hasRootMotion();
            if (rootMotion) {
                // Root motion: the first frame's offset becomes velocity in 8-bit fixed point. It
                // is mirrored on x when facing left and added to the current velocity.
                int dx = getSprite().getFrameOffsetX(animation, 0) << 8;
                int dy = getSprite().getFrameOffsetY(animation, 0) << 8;
                int currentVelX = this.velX;
                setMotion((isFacingLeft() ? -dx : dx) + currentVelX, dy + velY, 0);
                // stats[10] is a percentage scale; 100 leaves the velocity as it is.
                if (stats[10] != 100) {
                    setVelocity(scaleByPercent(this.velX), scaleByPercent(velY));
                }
                if (isFlying()) {
                    startFall();
                } else {
                    startWalk();
                }
                stop();
            }
        }
    }

    public final void setPlanarVelocity(int x, int y) {
        setMotion(x, y, 0);
    }

    public final void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }
}
