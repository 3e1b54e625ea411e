package com.solsatra.android.GAND.GloftAS2M.S800x480;

class GameObject extends Sprite implements Entity {
    private static GameObject leaderActor;
    public static GameObject cameraZoneB;

    static Player player;
    public static int[] spawnOffset;
    public static GameObject activeInstance;
    public static int cooldown2;

    int health;
    int state;
    int phase;
    GameObject attacker = null;
    int posX2;
    int posY2;
    int yOffset;
    int level;
    GameObject partner;
    int velX;
    int velY;
    int[] timers;
    short[] stats;
    /**
     * Boxes are laid out as left, top, right, bottom.
     */
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    int[] aimBox = new int[4];
    private static int cellZ;
    private static int anchorX;
    static private int anchorY;
    private static int[] frameIndices;

    /**
     * Per-frame AI. Player hits are resolved first, then the state machine runs. Several states
     * return early and skip the shared tail.
     */
    private void updateAi4() {
        int outsideCamera = 1;
        updateBounds(100);
        if(!player.hasFlag(4)) {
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
                        this.health -= player.getDamage();
                    }
                }
                // The reaction phase depends on the player's state; for player states not listed
                // here health still drops but no reaction starts.
                if(this.health != prevHealth) {
                    switch(player.state) {
                        case 13:
                        case 15:
                            startAction(14, true, 0);
                            Game.playSound(44);
                            break;
                        case 14:
                            startAction(14, true, 1);
                            Game.playSound(44);
                            break;
                        case 16:
                            startAction(14, true, 2);
                            Game.playSound(44);
                            break;
                        case 17:
                            startAction(14, true, 2);
                            Game.playSound(42);
                            break;
                    }
                }
                else if(player.isKnockedDown()) {
                    // Precedence makes this (hitBox[1] + hitBox[3]) >> 1, the vertical midpoint of
                    // the hit box; the effect goes on the leading edge for the current facing.
                    spawnEffect(1, player).setPosition2(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                }
                else if(!hasFlag(8) && !hasFlag(23)) {
                    // && binds tighter than ||, so this reads: health > 0 and (player lacks flag
                    // 33, or the boxes miss, or none of flags 9, 20, 8, 23 and 6 is set).
                    if(health > 0 && (!player.hasFlag(33) || !intersects(hitBox, player.attackBox) || !hasFlag(9)
                        && !hasFlag(20) && !hasFlag(8) && !hasFlag(23) && !hasFlag(6))) {
                        spawnEffect(1, this);
                    }
                }
                else {
                    // Reached only with flag 8 or 23 set. timers[13] throttles the message to once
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
            // Counter hit, checked apart from the state filter above: any state carrying flag 9,
            // 20, 8 or 23 takes damage here. Taking this branch skips the whole state machine, the
            // frame and position updates and the zone clamp for this frame.
            if(player.hasFlag(33) && intersects(hitBox, player.attackBox) && (hasFlag(9) || hasFlag(20) || hasFlag(8) || hasFlag(23))) {
                player.stopAttack();
                this.health -= player.getDamage();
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
            if(timers[3] - this.health >= stats[11] / 10 && !isBusy2() && timers[2] <= 0) {
                timers[3] = this.health;
                partner.velY = -1280;
                partner.startAction(3, true, 0);
                startAction(18, true, 0);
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
                    GameObject other = findUnitById(stats[14]);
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
                    // cooldown2 is static and shared. timers[0] limits the approach to 60 frames
                    // before state 3.
                    if(cooldown2 <= 0) {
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
                    if(GLLib.abs(posX2 - player.posX2) >= 25600) {
                        timers[4] = player.posX2;
                    }
                    timers[5] = frameIndices[3];
                    // Stops once nearer than timers[6] >> 8 to the target instead of stepping past
                    // it.
                    if(distance(posX2, posY2, timers[4], timers[5]) < timers[6] >> 8) {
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
                            startAction(5, true, 0);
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
                        if(canInteract(0) && timers[14] != 1) {
                            timers[10] = GLLib.randomRange(0, 100) > 50 ? 1 : 0;
                            spawnProjectile(posX2 + spawnOffset[0], anchorY + spawnOffset[1], posY2 - anchorY, -3840, timers[10]).timers[15] = 40;
                            timers[14] = 1;
                        }
                        if(isEnded()) {
                            timers[14] = 0;
                            startAction(5, true, 1);
                            return;
                        }
                        break;
                    }
                    if(phase == 1) {
                        if(canInteract(0) && timers[15] != 1) {
                            if(timers[10] == 1) {
                                timers[10] = 0;
                            } else {
                                timers[10] = 1;
                            }
                            spawnProjectile(posX2 + spawnOffset[0], anchorY + spawnOffset[1], posY2 - anchorY, -3840, timers[10]).timers[15] = 80;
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
                        posX2 = isFacingRight() ? Game.screenBounds[2] + w : Game.screenBounds[0] - w;
                        attacker.setPosition2(isFacingRight() ? Game.screenBounds[2] - 20480 : Game.screenBounds[0] + 20480, bodyBox[1]);
                        if(timers[7] <= 0) {
                            startAction(6, true, 1);
                            timers[8] = 20;
                            attacker.setSequence(55, -1);
                        }
                        --timers[7];
                    } else if(phase == 1) {
                        posX2 = isFacingRight() ? Game.screenBounds[2] + w : Game.screenBounds[0] - w;
                        attacker.setPosition2(isFacingRight() ? Game.screenBounds[2] - 20480 : Game.screenBounds[0] + 20480, bodyBox[1]);
                        // After 20 frames the dash starts at 5632 against the facing direction,
                        // and the attacker effect is released and cleared.
                        if(timers[8] <= 0) {
                            timers[6] = 5632;
                            startAction(6, true, 2);
                            Game.playSound(49);
                            velX = isFacingRight() ? -timers[6] : timers[6];
                            attacker.release();
                            attacker = null;
                        }
                        --timers[8];
                    } else if(phase == 2) {
                        if(!player.hasFlag(3) && !player.hasFlag(33) && isBehindTarget(player) && GLLib.abs(player.posX2 - posX2) < 204800) {
                            player.attackWith(1, this);
                        } else {
                            player.stopAttack();
                        }
                        if(intersects(player.bodyBox, bodyBox) && !player.hasFlag(3)) {
                            player.stopAttack();
                            player.takeDamage(200, this);
                            spawnEffect(7, this).setPosition2(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
                        }
                        if(intersects(hitBox, player.attackBox) && player.hasFlag(33)) {
                            // A counter during the dash costs a flat 100 health, whatever the
                            // player's damage.
                            health -= 100;
                            stopMovement();
                            player.stopAttack();
                            moveBy(12);
                            Game.playMusic(49);
                            Game.playSound(44);
                            timers[0] = 60;
                            spawnEffect(7, this).setPosition2(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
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
                            setPosition2(!isFacingRight() ? Game.screenBounds[2] + w : Game.screenBounds[0] - w, player.posY2);
                            if(timers[11] >= 4) {
                                moveBy(26);
                                lockOn(player);
                                velX = isFacingRight() ? -1280 : 1280;
                                return;
                            }
                            startAction(6, true, 0);
                            lockOn(player);
                            stopMovement();
                            GameObject l = createEffect(6, posX2, posY2, 18, -1, 54, player.level + 1, 100);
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
                        GameObject o = player;
                        int w = bounds[2] - bounds[0];
                        timers[7] = 25;
                        setPosition2(o.isFacingRight() ? w + Game.screenBounds[2] : Game.screenBounds[0] - w, o.posY2);
                        startAction(6, true, 0);
                        lockOn(player);
                        stopMovement();
                        GameObject l = createEffect(6, posX2, posY2, 18, -1, 54, player.level + 1, 100);
                        l.setGrounded(!isFacingRight());
                        attacker = l;
                    }
                    break;
                case 8:
                    lockOn(player);
                    addFlags(8);
                    // approach the side of the player that faces this object
                    if(player.posX2 > posX2) {
                        // The target is half this body's width beyond the player's body edge, so
                        // the two boxes meet rather than overlap.
                        timers[4] = player.bodyBox[0] - (bodyBox[2] - bodyBox[0] >> 1);
                    } else {
                        timers[4] = player.bodyBox[2] + (bodyBox[2] - bodyBox[0] >> 1);
                    }
                    timers[5] = player.posY2;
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
                        spawnEffect(7, this).setPosition2(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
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
                    if(canInteract(0)) {
                        partner.addFlags(96);
                        partner.timers[4] = 5632;
                        if(hasFlag2(1)) {
                            partner.addFlags(1);
                            partner.timers[7] = 1;
                        } else {
                            partner.clearFlags(1);
                            partner.timers[7] = 0;
                        }
                        partner.moveBy(8);
                    }
                    if(canInteract(1)) {
                        setPosition2(posX2 + spawnOffset[0], posY2 + spawnOffset[1]);
                        moveBy(19);
                    }
                    break;
                case 13:
                    if(phase == 0) {
                        if(canInteract(0)) {
                            partner.moveBy(11);
                            // The partner's attacker effect is released before being dropped so it
                            // does not linger.
                            if(partner.attacker != null) {
                                partner.attacker.release();
                                partner.attacker = null;
                            }
                            setPosition2(partner.posX2, partner.posY2);
                        }
                        if(isEnded()) {
                            velX = -3840;
                            startAction(13, true, 2);
                            clearFlags(2048);
                            // Only clears the player's attacker link when it still points at this
                            // object.
                            if(player.attacker == this) {
                                player.attacker = null;
                            }
                        }
                    }
                    if(phase == 2) {
                        if(isBehindTarget(player) && GLLib.abs(player.posX2 - posX2) < 102400) {
                            player.attackWith(2, this);
                        } else {
                            player.stopAttack();
                        }
                        if(intersects(player.bodyBox, bodyBox) && !player.hasFlag(3)) {
                            player.stopAttack();
                            player.takeDamage(200, this);
                            spawnEffect(7, this).setPosition2(isFacingRight() ? hitBox[0] : hitBox[2], hitBox[1] + hitBox[3] >> 1);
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
                            Game.dropItem(stats[15]);
                        }
                    }
                    break;
                case 16:
                    timers[0] = 60;
                    stopMovement();
                    // Drops in from 38400 above ground level at 1280 per step; state 17 lands it.
                    setPosition2(player.posX2, Game.groundY - 38400);
                    velY = 1280;
                    moveBy(17);
                    break;
                case 17:
                    // Landing window is twice toFixed(1280) around groundY + 38400.
                    if(GLLib.abs(posY2 - (Game.groundY + 38400)) < GLLib.toFixed(1280) << 1) {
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
                            startAction(18, true, 1);
                            timers[6] = 7680;
                        }
                        // Phase 0 returns early, skipping the frame, position, timers[13] and
                        // clamp steps below.
                        return;
                    }
                    // The regroup ends only when level with the partner and within 30720 of it
                    // horizontally.
                    if(phase == 1 && GLLib.abs(posX2 - partner.posX2) <= 30720 && posY2 == partner.posY2) {
                        addFlags(1);
                        Game.playMusic(59);
                        startAction(13, true, 0);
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
                    if(canInteract(0) && timers[14] != 1) {
                        timers[10] = GLLib.randomRange(0, 100) > 50 ? 1 : 0;
                        spawnProjectile(posX2 + spawnOffset[0], anchorY + spawnOffset[1], posY2 - anchorY, -3840, timers[10]).timers[15] = 40;
                        timers[14] = 1;
                    } else if(canInteract(1) && timers[15] != 1) {
                        if(timers[10] == 1) {
                            timers[10] = 0;
                        } else {
                            timers[10] = 1;
                        }
                        spawnProjectile(posX2 + spawnOffset[0], anchorY + spawnOffset[1], posY2 - anchorY, -3840, timers[10]).timers[15] = 60;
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
                    if(GLLib.abs(posX2 - (Game.cameraX + Game.cameraOffset)) < 2560) {
                        stopMovement();
                        moveBy(27);
                    }
                    updatePosition();
                    break;
                case 27:
                    if(canInteract(0)) {
                        partner.addFlags(96);
                        partner.timers[4] = 1280;
                        if(hasFlag2(1)) {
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
                // activeInstance wins when set; otherwise cameraZoneB supplies the bounds.
                GameObject outsideCamera2 = (activeInstance != null) ? activeInstance : cameraZoneB;
                int bodyLeft = bodyBox[0];
                int bodyRight = bodyBox[2];
                int bodyBottom = bodyBox[3];
                // Each edge is shifted by exactly its overlap. The top is never clamped. If the
                // body is wider than the zone, the right-edge step runs last and wins.
                if(bodyLeft <= outsideCamera2.bounds[0]) {
                    posX2 = outsideCamera2.bounds[0] + posX2 - bodyLeft;
                }
                if(bodyRight >= outsideCamera2.bounds[2]) {
                    posX2 = outsideCamera2.bounds[2] + posX2 - bodyRight;
                }
                if(bodyBottom >= outsideCamera2.bounds[3]) {
                    posY2 = outsideCamera2.bounds[3] + posY2 - bodyBottom;
                }
            }
            }
        }
    }
}
