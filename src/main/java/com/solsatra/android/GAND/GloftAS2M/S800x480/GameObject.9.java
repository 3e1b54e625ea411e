package com.solsatra.android.GAND.GloftAS2M.S800x480;

class GameObject extends SpriteSoundManager implements LayoutConstants {
    static Player player;
    public static int[] spawnOffset;
    private static int cacheSize;
    short[] stats;
    int[] timers;
    int health;
    int flags;
    int state;
    int phase;
    int level;
    int posX2;
    int posY2;
    int yOffset;
    int accel;
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    GameObject partner;
    SpriteSoundManager aura;
    GameObject attacker = null;
    private GameObject[] children2 = new GameObject[5];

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
                // While the player has flag 4, this whole branch is skipped. That includes the
                // timer decrements and movement.
                if (player.hasFlag(4)) break;
                boolean canAct = !player.isBlocking()
                    && !hasFlag(11) && !hasFlag(19)
                    && !hasFlag(20) && !hasFlag(15)
                    && (canAct2() || hasFlag(14));
                if (canAct) faceTarget2(player);

                if (timers[17] < 0 && health > 0) {
                    if (intersects(hitBox, player.attackBox) || timers[16] > 0) {
                        // Snapshot of health, so the code below can tell whether this contact
                        // actually did damage.
                        int hitsLeft = health;
                        // Damage is tripled while flag 16 is set and the timers[7] window from
                        // state 18/19 is still open.
                        int dmgMult = hasFlag3(flags, 16) && timers[7] > 0 ? 3 : 1;
                        timers[17] = 2;
                        // If the player is blocking, this entity cannot be hit right now, or
                        // damage is pending in timers[16], then no player damage applies. Only the
                        // pending timers[16] damage is subtracted.
                        if (player.isBlocking() || !canAct2() || timers[16] > 0) {
                            if (timers[16] > 0) {
                                health -= timers[16];
                                timers[16] = 0;
                                refreshDisplay(true);
                            }
                        } else {
                            health -= dmgMult * player.getAttackPower();
                            refreshDisplay(true);
                        }
                        // The hit reaction sequence and sound follow the player's current attack
                        // state. Any other player state gives no reaction.
                        if (health != hitsLeft) {
                            switch (player.state) {
                                case 13:
                                    changeState(18, true, 0);
                                    Game.playSound(44);
                                    break;
                                case 14:
                                    changeState(18, true, 1);
                                    Game.playSound(45);
                                    break;
                                case 15:
                                    changeState(18, true, 2);
                                    Game.playSound(44);
                                    break;
                                case 16:
                                    changeState(18, true, 3);
                                    Game.playSound(45);
                                    break;
                                case 17:
                                    changeState(18, true, 4);
                                    Game.playSound(0x28);
                                    break;
                                case 50:
                                    changeState(15, true, 3);
                                    Game.playSound(0x2e);
                                    break;
                            }
                        } else if (player.isBlocking()) {
                            GameObject fx = spawnActor(1, player);
                            // The spark goes on the hitbox edge given by facing: left edge when
                            // facing right, right edge otherwise.
                            int hitX = isFacingRight() ? hitBox[0] : hitBox[2];
                            // + binds tighter than >>, so this is the vertical midpoint (top +
                            // bottom) / 2. Example: 100 and 300 give 200.
                            int hitY = hitBox[1] + hitBox[3] >> 1;
                            fx.setPosition2(hitX, hitY);
                        } else {
                            spawnActor(-1, (GameObject) null);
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
                if (intersects(attackBox, player.hitBox) && !hasFlag(15)) {
                    player.takeDamage(200, this);
                }
                // After more than one attack, the entity relocates to a spot dx beside the player.
                // The check below tests a strip 0x5000 wide on each side of player.posX2 + dx. If
                // that strip overlaps the view, it goes there. Otherwise it goes to the mirrored
                // side.
                if (timers[12] > 1 && state == 1) {
                    // 0xffff7e00 as an int equals -0x8200, so dx is the same distance on the side
                    // the player faces.
                    dx = (player.isFacingRight() ? 0x8200 : 0xffff7e00);
                    int[] chaseRange = {dx + player.posX2 - 0x5000, player.posY2, 0x5000 + dx + player.posX2, player.posY2 + 1};
                    timers[12] = 0;
                    timers[9] = player.posX2 + (rectsOverlap(chaseRange, Game.viewBounds) ? dx : -dx);
                    timers[10] = player.posY2;
                    stopMovement();
                    moveBy(14);
                    clearFlags(0x800);
                    addFlag(2);
                    // Releases the player's attacker link when this entity leaves, so another
                    // entity can take it.
                    if (player.attacker == this) player.attacker = null;
                }
                // each lost fifth of health triggers a retreat once
                if (health % (stats[11] / 5) < 100 && hasFlag3(flags, 1)) {
                    // This local shadows the field phase, so the animation phase is untouched.
                    // Example: 410 * 5 / 1000 = 2. Phase 5 is full health and phase 0 is the last
                    // fifth, and both are excluded below. Bit 1 << phase in timers[13] makes each
                    // fifth fire only once.
                    int phase = health * 5 / stats[11];
                    if (!hasFlag3(timers[13], 1 << phase) && phase != 5 && phase != 0) {
                        ObjectDef res = ObjectDef.findEntry(stats[14]);
                        timers[13] = timers[13] | (1 << phase);
                        timers[9] = res.posX2;
                        timers[10] = res.posY2;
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
                            changeState(13, true, 0);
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
                            changeState(13, true, 0);
                            stopMovement();
                            return;
                        }
                        // The target is 0x12c00 beside the player. If a target on the right would
                        // fall past the view's right edge, it goes on the left instead.
                        if (player.posX2 + 0x12c00 > Game.viewX + Game.viewWidth)
                            timers[8] = -0x12c00;
                         else
                            timers[8] = 0x12c00;
                        timers[9] = player.posX2 + timers[8];
                        timers[10] = player.posY2;
                        // Stop approaching when the attack window is open (timers[5] below 0) and
                        // the entity is within 2560 vertically. Also stop when the target is
                        // closer than one movement step: positions carry 8 fractional bits, hence
                        // timers[11] >> 8. Only the first case attacks; the second just idles.
                        if ((timers[5] < 0 && GLLib.abs(posY2 - timers[10]) < 2560)
                            || distance(posX2, posY2, timers[9], timers[10]) < timers[11] >> 8) {
                            if (timers[5] < 0) {
                                changeState(11, true, 0);
                                player.onEnemyAction(2, this);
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
                            if (isEnded()) changeState(state, true, 1);
                            break;
                        }
                        if (phase == 1) {
                            if (canAct(0)) {
                                player.cancelAction();
                                addFlag(8);
                                GameObject fx = spawnChild(player, posX2 + spawnOffset[0], posY2, spawnOffset[1], 40, 11, 2, 0);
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
                                    int baseY = timers[10] != 0 ? timers[10] : posY2;
                                    // The vertical offset is 30 to 60 whole units. Its sign comes
                                    // from parity: an even value goes negative. Example: 42
                                    // becomes -42 << 8.
                                    if ((y >> 8) % 2 == 0) y = -y;
                                    int targetY = baseY + y;
                                    // When there is room in the facing direction, x is narrowed to
                                    // lie between the current position and the view edge minus a
                                    // 0x5000 margin. The entity then keeps moving the way it
                                    // faces.
                                    if ((isFacingRight() && posX2 < Game.viewBounds[2] - 0x5000)
                                        || (!isFacingRight() && Game.viewBounds[0] + 0x5000 < posX2)) {
                                        x = isFacingRight() ? GLLib.random(posX2, Game.viewBounds[2] - 0x5000) : GLLib.random(Game.viewBounds[0] + 0x5000, posX2);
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
                        if (distance(posX2, posY2, dx, dy) < timers[11] >> 8) {
                            stopMovement();
                            setIdleMove();
                            break;
                        }
                        moveTowards(timers[9], timers[10], timers[11]);
                        break;
                    case 13:
                        if (phase == 0) {
                            if (isEnded()) {
                                changeState(state, true, 1);
                                timers[7] = 0x19;
                            }
                            break;
                        }
                        if (phase == 1) {
                            // timers[7] gives 25 ticks of wind-up before the attack phase.
                            if (timers[7] < 0) changeState(state, true, 2);
                            timers[7]--;
                            break;
                        }
                        if (phase == 2) {
                            if (canAct(0)) {
                                if (hasFlag3(flags, 1)) timers[12]++;
                                // Six children are spawned from one frame event. Each gets its own
                                // timers[4] value from this table.
                                int[] frameIds = {0, 14, 0x71, 0x80, 0x8e, 0xf1};
                                for (int i = 0; i < 6; i++) {
                                    GameObject fx = spawnChild(player, posX2, posY2, 0, 40, 18, 2, 10);
                                    fx.timers[4] = frameIds[i];
                                    fx.timers[6] = 200;
                                }
                                Game.playSound(39);
                            }
                            if (isEnded()) {
                                for (int i = 0; i < 5; i++) {
                                    int x = GLLib.random(Game.viewBounds[0] + 0x5000, Game.viewBounds[2] - 0x5000);
                                    int y = GLLib.random(30, 60) << 8;
                                    int baseY = timers[10] != 0 ? timers[10] : posY2;
                                    if ((y >> 8) % 2 == 0) y = -y;
                                    int targetY = baseY + y;
                                    if ((isFacingRight() && posX2 < Game.viewBounds[2] - 0x5000)
                                        || (!isFacingRight() && Game.viewBounds[0] + 0x5000 < posX2)) {
                                        x = isFacingRight() ? GLLib.random(posX2, Game.viewBounds[2] - 0x5000) : GLLib.random(Game.viewBounds[0] + 0x5000, posX2);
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
                            changeState(state, true, 1);
                            break;
                        }
                        if (phase == 1) {
                            if (distance(posX2, posY2, timers[9], timers[10]) < 36) {
                                stopMovement();
                                changeState(state, true, 2);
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
                        if (hasFlag3(flags, 2)) {
                            moveBy(15);
                            clearDrawFlags(2);
                            player.onEnemyAction(2, this);
                        } else if (hasFlag3(flags, 4)) {
                            moveBy(16);
                            clearDrawFlags(4);
                        } else if (GLLib.random(0, 100) < 50) {
                            changeState(11, true, 0);
                            player.onEnemyAction(2, this);
                        } else {
                            setIdleMove();
                        }
                        break;
                    case 15:
                        if (phase == 0) {
                            if (isEnded()) {
                                changeState(state, true, 1);
                                timers[7] = 10;
                            }
                            break;
                        }
                        if (phase == 1) {
                            if (timers[7] < 0) {
                                changeState(state, true, 2);
                                // Refresh the attack box for the new phase before testing it
                                // against the player.
                                updateBounds(1);
                                if (intersects(attackBox, player.hitBox) && canAct(1) && player.posY2 > bodyBox[1] && player.posY2 < bodyBox[3]) {
                                    // With upgradeLevels[1][0] above 0 the player escapes the
                                    // grab. Otherwise the player is pulled to this entity's spawn
                                    // offset and linked back through partner.
                                    if (Player.upgradeLevels[1][0] > 0) {
                                        player.moveBy(0x42);
                                    } else {
                                        player.cancelAction();
                                        player.moveBy(0x31);
                                        player.setPosition2(posX2 + spawnOffset[0], posY2 + 1);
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
                                changeState(state, true, 4);
                                break;
                            }
                            // Grab window of 32 ticks. The vertical check keeps a grab from
                            // starting unless the player's y lies strictly inside bodyBox. A
                            // player who is already held takes 5 damage per tick.
                            if (intersects(attackBox, player.hitBox)) {
                                if (Player.upgradeLevels[1][0] > 0) {
                                    if (!player.hasFlag(0x42)) {
                                        player.moveBy(0x42);
                                    }
                                    timers[7]--;
                                    break;
                                }
                                if (!player.hasFlag(0x31) && !player.hasFlag(0x32) && canAct(1)
                                    && player.posY2 > bodyBox[1] && player.posY2 < bodyBox[3]) {
                                    player.cancelAction();
                                    player.moveBy(0x31);
                                    player.setPosition2(posX2 + spawnOffset[0], posY2 + 1);
                                    player.partner = this;
                                    break;
                                }
                                if (player.hasFlag(0x31)) {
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
                            changeState(state, true, 1);
                            timers[7] = 120;
                            break;
                        }
                        if (phase == 1) {
                            Game.shakeScreen(4, 0, 5);
                            if (timers[7] < 0) {
                                changeState(state, true, 2);
                                timers[7] = 1;
                            }
                            if (timers[7] == 20) {
                                timers[14] = 0;
                                timers[15] = -1;
                                // place the children around the player, avoiding collisions
                                for (int i = 0; i < children2.length; i++) {
                                    // A timers[14] angle of 0 means range 0, so that child sits on
                                    // the player. Angles use a 256-step circle, as the % 256 below
                                    // shows.
                                    int range = timers[14] != 0 ? 0x5a00 : 0;
                                    int rX = GLLib.cos(timers[14]) * range >> 8;
                                    int rY = GLLib.sin(timers[14]) * range >> 8;
                                    int targetX = player.posX2 + rX;
                                    int targetY = player.posY2 + rY;
                                    // On a collision, rotate by 42 steps and retry. After more
                                    // than 11 retries give up via onRetryLimit and keep the last
                                    // position. A zero range never retries.
                                    for (int j = 0; hasCollisionAt(targetX, targetY, 0) && range != 0; j++) {
                                        timers[14] = (timers[14] + 0x2a) % 256;
                                        targetX = player.posX2 + (GLLib.cos(timers[14]) * range >> 8);
                                        targetY = player.posY2 + (GLLib.sin(timers[14]) * range >> 8);
                                        if (j > 10) {
                                            GLLib.onRetryLimit();
                                            break;
                                        }
                                    }
                                    GameObject nRect2 = spawnChild(player, 0, 0, 0, 40, 23, 2, 0);
                                    nRect2.addFlags(128);
                                    nRect2.timers[6] = 200;
                                    nRect2.timers[9] = targetX;
                                    nRect2.timers[10] = targetY;
                                    nRect2.aura = new SpriteSoundManager();
                                    nRect2.aura.setAnimation(Game.sprites[40]);
                                    nRect2.aura.setSequence(29, -1);
                                    // The next child is placed 42 to 85 steps further round, so
                                    // children spread around the player.
                                    timers[14] += GLLib.random(42, 85);
                                    children2[i] = nRect2;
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
                            if (canAct(0) && timers[15] != getFrame()) {
                                int idx = timers[7];
                                children2[idx].setSequenceWithReset(23, 1, true);
                                children2[idx].setPosition2(children2[idx].timers[9], children2[idx].timers[10]);
                                children2[idx].aura = null;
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
                                int posX = player.posX2;
                                int offsetX = player.isFacingRight() ? 0x12c00 : -0x12c00;
                                int targetX = posX + offsetX;
                                int targetY = player.posY2;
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
                            if (hasFlag3(flags, 16)) {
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
                        if (hasFlag3(flags, 16) && timers[7] > 0) {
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
                            changeState(state, true, 1);
                            break;
                        }
                        if (phase == 1 && isEnded()) {
                            changeState(state, true, 2);
                            break;
                        }
                        if (phase != 2 || !isEnded()) break;
                        break;
                }
                // This is checked every tick. Losing more than a fifth of max health, or timers[3]
                // running out after 1800 ticks, fires stats[13]. It is skipped when stats[13] is
                // -1 or flag 1 is set.
                if ((stats[11] - health > stats[11] / 5 || timers[3] < 0) && stats[13] != -1 && !hasFlag3(flags, 1)) {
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
                Game.frameEventFlag = canAct(2);
                switch (state) {
                    case 0:
                        partner = findUnitByType(stats[13]);
                        moveBy(1);
                        break;
                    case 1:
                        if (hasFlag2(1)) clearFlags(1);
                        break;
                    case 2: {
                        // children2[0] must be null before spawning, so each attack spawns at most
                        // one effect. Both slots are cleared when the animation ends.
                        if (canAct(1) && children2[0] == null) {
                            GameObject nRect2 = createEffect(hasFlag2(1) ? rightEdge : leftEdge, yOffset + 2560, 31, -1, 2, level + 1, -1, 0, 64000, 200);
                            nRect2.moveBy(0);
                            nRect2.accel = Game.defaultAccel;
                            if (hasFlag2(1)) nRect2.addFlags(1);
                            children2[0] = nRect2;
                        }
                        if (isEnded()) {
                            children2[1] = null;
                            children2[0] = null;
                            moveBy(1);
                            if (hasFlag3(flags, 1)) setSequence(0x4e, -1);
                            else setSequence(0x44, -1);
                        }
                        break;
                    }
                    case 5: {
                        if (canAct(1) && children2[0] == null) {
                            Game.playSound(39);
                            GameObject nRect2 = createEffect(posX2 + (spawnOffset[0] << 1), yOffset, 53, -1, 5, level + 1, -1, 0, posY2 - (spawnOffset[1] << 1), 0);
                            nRect2.moveBy(11);
                            nRect2.addFlag(2);
                            if (hasFlag3(flags, 1)) nRect2.accel = Game.defaultAccel >> 1;
                            else nRect2.accel = 640;
                            nRect2.level = player.level - 1;
                            children2[0] = nRect2;
                            // screenMidX is in pixels and << 8 converts it to position units. The
                            // child's flag 1 and phase follow which half of the screen it starts
                            // on.
                            if (nRect2.posX2 > Game.screenMidX << 8) {
                                nRect2.phase = 1;
                                nRect2.addFlags(1);
                            } else nRect2.phase = 0;
                        }
                        if (isEnded()) {
                            children2[1] = null;
                            children2[0] = null;
                            moveBy(1);
                            if (hasFlag3(flags, 1)) setSequence(0x4e, -1);
                            else setSequence(0x44, -1);
                        }
                        break;
                    }
                    case 6: {
                        if (canAct(1) || canAct(0)) {
                            if (children2[0] == null) {
                                GameObject nRect2 = createEffect(posX2 + (spawnOffset[0] << 1) > Game.screenMidX << 8 ? rightEdge : leftEdge,
                                    yOffset - 10240, 53, -1, 22, 5, -1, 0, posY2 - (spawnOffset[1] << 1), 0);
                                nRect2.moveBy(8);
                                if (nRect2.posX2 > Game.screenMidX << 8) nRect2.addFlags(1);
                                nRect2.addFlag(1);
                                nRect2.accel = Game.defaultAccel;
                                children2[0] = nRect2;
                                Game.playSound(31);
                            } else {
                                Game.playSound(37);
                                children2[0].setSequence(12, -1);
                            }
                        }
                        if (isEnded()) {
                            children2[1] = null;
                            children2[0] = null;
                            moveBy(1);
                            if (hasFlag3(flags, 1)) setSequence(0x4e, -1);
                            else setSequence(0x44, -1);
                        }
                        break;
                    }
                    case 7: {
                        if (canAct(1) || canAct(0)) {
                            // This local shadows the field phase. timers[0] picks the attack kind
                            // for slot 0 on the left, and timers[1] the kind for slot 1 on the
                            // right.
                            int phase = timers[0];
                            int side = 0;
                            for (int i = 0; i < 2; i++) {
                                switch (phase) {
                                    case 6: {
                                        if (canAct(0) || children2[i] != null) break;
                                        Game.playSound(39);
                                        GameObject nRect2 = createEffect(side == 0 ? posX2 - GLLib.abs(spawnOffset[0] << 1) : posX2 + GLLib.abs(spawnOffset[0] << 1),
                                            yOffset, 53, -1, 5, level + 1, -1, 0, posY2 - (spawnOffset[1] << 1), 0);
                                        nRect2.moveBy(11);
                                        nRect2.addFlag(2);
                                        // player.partner must be set when this runs, because its
                                        // level is read.
                                        nRect2.level = player.partner.level - 1;
                                        if (hasFlag3(flags, 1)) nRect2.accel = Game.defaultAccel >> 1;
                                        else nRect2.accel = 640;
                                        nRect2.phase = side;
                                        children2[i] = nRect2;
                                        if (nRect2.posX2 > Game.screenMidX << 8) {
                                            nRect2.addFlags(1);
                                            break;
                                        }
                                        nRect2.clearFlags(1);
                                        break;
                                    }
                                    case 7: {
                                        if (canAct(0) || children2[i] != null) break;
                                        GameObject nRect2 = createEffect(side == 0 ? leftEdge : rightEdge, yOffset + 2560, 31, -1, 2, level + 1, -1, 0, 64000, 200);
                                        nRect2.moveBy(0);
                                        nRect2.accel = Game.defaultAccel;
                                        if (side == 1) nRect2.addFlags(1);
                                        children2[i] = nRect2;
                                        break;
                                    }
                                    case 8: {
                                        if (children2[i] == null) {
                                            GameObject nRect2 = createEffect(side == 1 ? rightEdge : leftEdge, yOffset - 10240,
                                                53, -1, 22, 5, -1, 0, posY2 - (spawnOffset[1] << 1), 0);
                                            nRect2.moveBy(8);
                                            nRect2.addFlag(1);
                                            if (side == 1) nRect2.addFlags(1);
                                            nRect2.accel = Game.defaultAccel;
                                            children2[i] = nRect2;
                                            break;
                                        }
                                        Game.playSound(37);
                                        children2[i].setSequence(12, -1);
                                        break;
                                    }
                                }
                                phase = timers[1];
                                side = 1;
                            }
                        }
                        if (!isEnded()) break;
                        children2[1] = null;
                        children2[0] = null;
                        moveBy(1);
                        if (hasFlag3(flags, 1)) setSequence(0x4e, -1);
                        else setSequence(0x44, -1);
                        break;
                    }
                    case 8:
                    case 9: {
                        // The aura is created only once until it finishes. Each creation halves
                        // cacheSize.
                        if (aura == null) {
                            aura = new SpriteSoundManager();
                            aura.setAnimation(Game.sprites[24]);
                            aura.setSequence(14, 1);
                            cacheSize >>= 1;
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
}
