package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {
    public static int cooldown2;
    static int unitCount;
    static int targetActorCount;
    static Player player;
    public static boolean active2;
    public static boolean hidden;
    static Actor[] units;
    static Actor[] activeTargetActors;
    private static int cooldown3;
    short[] stats;
    int[] timers;
    int kind;
    int health;
    int flags;
    int state;
    Cinematic effect;
    Actor owner;
    SpriteSoundManager aura;
    SpriteSoundManager overlay;
    private SpriteSoundManager aura2;
    Actor partner;
    int attackCooldown;
    int group;
    int level;
    int posX2;
    int posY2;
    int yOffset;
    int velX;
    int velY;
    int accel;
    boolean active;
    int animTimer;
    Actor companion;
    Actor attacker = null;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    int[] aimBox = new int[4];
    public ObjectDef waypoint = null;

    /**
     * Updates are skipped while Game.paused or flag2 131072 is set. While hidden, only kind 107
     * runs. Unless active2 is set, only kinds 1, 5, 16 and 8000 and above run.
     */
    void updateLogic() {
        int reverse = -1;
        int forward = 1;
        if (!Game.paused && !hasFlag2(131072) && (!hidden || kind == 107)
                && (active2 || kind == 1 || kind >= 8000 || kind == 16 || kind == 5)) {
            if (getAnimation() != null && (Game.director == null || Game.director.isState(3) || hasFlag2(512))) {
                advance(GLLib.frameTime);
                if (aura != null) {
                    aura.advance(GLLib.frameTime);
                }
                // Overlays of defense buildings are not advanced.
                if (overlay != null && !isDefenseBuilding()) {
                    overlay.advance(GLLib.frameTime);
                }
                if (aura2 != null) {
                    aura2.advance(GLLib.frameTime);
                }
            }
            // Logic needs no dialog or flag2 256, a director in state 3 or flag2 512, and
            // visibility or the flipped view. Cutscene actors run only while a dialog is open and
            // flag2 256 is set.
            if ((Game.dialog == null || hasFlag2(256)) && (Game.director == null || Game.director.isState(3) || hasFlag2(512))
                    && (isVisibleToPlayer() || Game.isFlippedView())
                    && (!isCutsceneActor() || Game.dialog != null && (Game.dialog == null || hasFlag2(256)))) {
                switch (kind) {
                    case -1:
                        remove();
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
                            // unless it has flag 12 or 13.
                            if (Game.debugFlags[10] && intersects(player.bounds, bounds) && !hasFlag(12) && !hasFlag(13)) {
                                health = 0;
                                enterDeath();
                            }
                            if (attackCooldown > 0) {
                                attackCooldown--;
                            }
                            // The state is captured before the mode logic runs. updateState3 then
                            // runs only on frames where that logic left the state unchanged.
                            int prevState = this.state;
                            updateInteraction2();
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
                                            if (!player.hasFlag(4)) {
                                                int targetX;
                                                if (player.posX2 < this.posX2) {
                                                    targetX = player.posX2 + 20480;
                                                } else {
                                                    targetX = player.posX2 - 20480;
                                                }
                                                int targetY = player.posY2;
                                                if (canStandAt(targetX, targetY)) {
                                                    if (player.posX2 > this.posX2) {
                                                        targetX = player.posX2 + 20480;
                                                    } else {
                                                        targetX = player.posX2 - 20480;
                                                    }
                                                    targetY = player.posY2;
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
                                                        && distance(this.posX2, this.posY2, (!isFacingRight() ? -scaledFar : scaledFar) + targetX, targetY) >= scaled >> 8) {
                                                    timers[2] = targetX;
                                                    timers[3] = targetY;
                                                    stepTo(timers[2], timers[3], scaled);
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
                                                    if (intersects(bounds, viewRect) && rectsOverlap(bounds, viewRect) && isEnded()) {
                                                        enterSpawn(-1);
                                                    }
                                                    break;
                                                }
                                                // timers[7] equal to 16 picks the direction. It sets
                                                // the grounded flag and makes the setAlpha2 value
                                                // negative.
                                                setGrounded(timers[7] == 16);
                                                timers[15] = 0;
                                                setAlpha2(timers[7] == 16 ? -scaled : scaled);
                                                updateBounds(100);
                                                // Movement is tested on a copy so bodyBox itself
                                                // stays unchanged. Motion stops if the shifted box
                                                // hits ground or leaves Game.worldBounds.
                                                int[] movedBox = copyBox(bodyBox);
                                                fillRectRange(movedBox, velX, velY);
                                                if (applyGroundState(movedBox, this) != 0 || !rectsOverlap(movedBox, Game.worldBounds)) {
                                                    stopMovement();
                                                }
                                                if (isEnded()) {
                                                    // When the animation ends within 70 of the player
                                                    // and velX is still nonzero, sound 66 plays and
                                                    // sequence 74 restarts instead of ending the state.
                                                    if (distance(this.posX2, this.posY2, player.posX2, player.posY2) <= 70 && velX != 0) {
                                                        Game.playSound(66);
                                                        setSequenceWithReset(74, 1, true);
                                                    } else {
                                                        updateInteraction2();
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
                                    updateState4();
                                    break;
                                case 5:
                                    updateAi3();
                                    break;
                                default:
                                    break;
                            }
                            // A state change this frame skips updateState3, so the new state's
                            // first frame is handled by the mode logic alone.
                            if (prevState == this.state) {
                                updateState3();
                            }
                            // Bosses without flag 36 or 25 stop here. Their velocity is not
                            // applied, and their boxes are not refreshed this frame.
                            if (isBoss() && !hasFlag(36) && !hasFlag(25)) {
                                break;
                            }
                            // A horizontal move by an actor with flag 4 or 65 is undone when its
                            // new hit box overlaps the player's. Vertical movement is kept.
                            int savedX = this.posX2;
                            updatePosition();
                            if (this.posX2 != savedX && (hasFlag(4) || hasFlag(65))) {
                                updateBounds(0);
                                if (intersects(hitBox, player.hitBox)) {
                                    this.posX2 = savedX;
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
                        if (Game.debugFlags[10] && intersects(player.bounds, bounds) && !hasFlag(12) && !hasFlag(13)) {
                            health = 0;
                            enterDeath();
                        }
                        if (attackCooldown > 0) {
                            attackCooldown--;
                        }
                        updateInteraction2();
                        updateTargets();
                        if (isActionable()) {
                            addFlags(2048);
                        } else {
                            clearFlags(2048);
                        }
                        switch (stats[14]) {
                            case 3:
                                updateBehavior2();
                                break;
                            case 6:
                            case 8:
                                runModeBehavior();
                                break;
                            default:
                                break;
                        }
                        updateState3();
                        if (isBoss() && !hasFlag(36) && !hasFlag(25)) {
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
                        updateHazard();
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
                                            if (player.isIdle() && !Player.isLocked() && isThreatNear() && getSequence() == stats[6]) {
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
                                            if (isThreatNear() && !Player.isLocked() && (player.companion == null || !player.isCompanionActive())) {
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
                                    checkCollect();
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
                                        if (containsPoint(player.posX2, player.posY2, bounds)) {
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
                                            if (isEnded() && !containsPoint(player.posX2, player.posY2, bounds)) {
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
                                                int startX = this.posX2;
                                                int direction = !isFacingRight() ? 1 : reverse;
                                                this.posX2 = startX + (getAnimation().getFrameXAt(getSequence(), getFrame()) << 8) * direction;
                                                active = true;
                                                updateBounds(2);
                                                stats[13] = -100;
                                            }
                                            if (containsPoint(player.posX2, player.posY2, bounds)) {
                                                moveBy(3);
                                                setGrounded(player.isFacingRight());
                                                setSequence(stats[6] + 2, 1);
                                            }
                                        }
                                        break;
                                    case 3:
                                        if (stats[12] != 4) {
                                            remove();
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
                                    // flag 3 or 4 clears alpha. If the two are linked, they are
                                    // unlinked and the actor plays baseSeq + 3 in state 7.
                                    if (this.state > 1 && this.state != 6 && this.state != 5 && this.state != 7 && this.state != 8
                                            && (player.hasFlag(3) || player.hasFlag(4))) {
                                        setAlpha(0);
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
                                            if (distance(this.posX2, this.posY2, player.posX2, player.posY2) <= Game.screenWidth / 2) {
                                                this.state = 1;
                                            }
                                            break;
                                        case 1:
                                            if (distance(this.posX2, this.posY2, player.posX2, player.posY2) > Game.screenWidth / 2) {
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
                                            } else if (partner == player && player.hasFlag(26)) {
                                                setSequence(baseSeq + 1, 1);
                                            } else if (partner == player && player.hasFlag(8)) {
                                                setSequence(baseSeq + 1, -1);
                                                this.state = 4;
                                            }
                                            if (partner != player) {
                                                if (partner == player && (player.hasFlag(0) || player.hasFlag(2))) {
                                                    if (player.partner == this) {
                                                        player.setPartner(null);
                                                    }
                                                    if (velX == 0) {
                                                        release();
                                                    }
                                                } else if (partner.isEnemy() && !partner.hasFlag(19)) {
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
                                            if (partner == player && player.hasFlag(3)) {
                                                setAlpha(0);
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
                                            // While in state 4, the duration follows the player's
                                            // level and stats[10] is held at 100. The actor is
                                            // released once the player has none of flags 26, 9 or
                                            // 8.
                                            setDuration(player.level);
                                            stats[10] = 100;
                                            if (!player.hasFlag(26) && !player.hasFlag(9) && !player.hasFlag(8)) {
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
                                                                        player.hurt(300, this);
                                                                    } else if (other.isHeavy() && other.health > 0) {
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
                                                                        other.damage(50, 0);
                                                                        triggerEvent(7, other);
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
                                                    if (velX == 0 && checkObstacle(bodyBox, this) != 0 && checkObstacle(bodyBox, this) != -1) {
                                                        this.state = 6;
                                                        setSequence(baseSeq + 2, 1);
                                                        stopMovement();
                                                        break;
                                                    }
                                                    setPositionAndHeight(this.posX2 + velX, this.posY2 + velY, yOffset + accel);
                                                    setScale(stats[10]);
                                                    updateBounds(0);
                                                    break;
                                                }
                                                remove();
                                                break;
                                            }
                                        case 6:
                                            setAlpha(0);
                                            if (isEnded()) {
                                                remove();
                                            }
                                            break;
                                        case 7:
                                            if (isEnded()) {
                                                remove();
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
                                        if (containsPoint(player.posX2, player.posY2, attackBox)) {
                                            moveBy(1);
                                        }
                                        break;
                                    case 1:
                                        if (!containsPoint(player.posX2, player.posY2, attackBox) && stats[12] == 6) {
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
                                        if (player.isIdle() && containsPoint(player.posX2, player.posY2, attackBox)) {
                                            // Holding item 16 adds effect 31 at this actor's
                                            // position on activation.
                                            if (Player.hasItem(16)) {
                                                spawnEffect(31, this.posX2, this.posY2, -1, true);
                                            }
                                            activate();
                                            moveBy(1);
                                            aura = new SpriteSoundManager();
                                            aura.setAnimation(Game.sprites[18]);
                                            aura.setSequence(1, -1);
                                            aura.setPosition(posX, posY);
                                        }
                                        break;
                                    case 1:
                                        if (!containsPoint(player.posX2, player.posY2, attackBox)) {
                                            deactivate();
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
                                        for (int i = 0; i < targetActorCount; i++) {
                                            if (activeTargetActors[i] != this && activeTargetActors[i].isEnemy()
                                                    && intersects(activeTargetActors[i].bodyBox, bodyBox) && !activeTargetActors[i].hasFlag(34)
                                                    && !activeTargetActors[i].hasFlag(10) && !activeTargetActors[i].hasFlag(55)) {
                                                activeTargetActors[i].damage(150, 0);
                                                triggerEvent(7, activeTargetActors[i]);
                                            }
                                        }
                                        // Each frame passes velX - 128 to setMotion. The slide
                                        // ends once velX is at most 0. waypoint must be non-null
                                        // at that point.
                                        if (velX <= 0) {
                                            stopMovement();
                                            setPosition2(waypoint.x, waypoint.y);
                                            // A waypoint with a linkId returns the actor to idle
                                            // state 0. A linkId of -1 ends it with moveBy(3) and
                                            // sequence + 2.
                                            if (waypoint.linkId != -1) {
                                                moveBy(0);
                                                setSequence(stats[6], -1);
                                                clearFlags(64);
                                                break;
                                            }
                                            moveBy(3);
                                            setSequence(stats[6] + 2, 1);
                                            break;
                                        }
                                        setPosition2(this.posX2 + velX, this.posY2);
                                        setMotion(velX - 128, 0);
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
                                        // cooldown2 is static, so a single value gates the prompt
                                        // for every actor of this subtype.
                                        if (containsPoint(player.posX2, player.posY2, attackBox) && cooldown2 <= 0) {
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
                                        if (!player.hasFlag(63)) {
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
                                        if (containsPoint(player.posX2, player.posY2, attackBox) && cooldown2 <= 0) {
                                            if (aura == null) {
                                                aura = new SpriteSoundManager();
                                                aura.setAnimation(Game.sprites[18]);
                                                aura.setSequence(1, -1);
                                            }
                                        } else {
                                            aura = null;
                                        }
                                        if (partner.hasFlag(0)) {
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
                                        if (partner.hasFlag(2)) {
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
                                        if (partner.hasFlag(1) && partner.hasFlag2(2097152)) {
                                            partner.attacker = this;
                                            partner.clearFlags(2097152);
                                            moveBy(1);
                                            setSequenceWithReset(getSequence() + 1, 1, true);
                                        }
                                        break;
                                    case 1:
                                        if (isEnded()) {
                                            remove();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 13:
                                setPosition2(this.posX2, Game.cameraY);
                                break;
                            case 14:
                                if (owner != null && !owner.hasFlag2(262144) && owner.hasFlag2(80)) {
                                    // Subtype 14 keeps the stats[2]/stats[3] offset relative to
                                    // its owner. It moves only while the owner lacks flag2 262144
                                    // and has flag2 80.
                                    setPosition2(owner.posX2 + GLLib.toFixed(stats[2] - owner.stats[2]), owner.posY2 + GLLib.toFixed(stats[3] - owner.stats[3]));
                                }
                                break;
                            case 15:
                                switch (this.state) {
                                    case 0:
                                        updateBounds(100);
                                        updateBounds(1);
                                        // The trap fires when the armed player's attack box
                                        // overlaps its own, when an enemy with flag 17 that can
                                        // reach it overlaps, or when an active subtype-8 kind-10
                                        // actor overlaps. The break exits only the loop.
                                        if (!isArmed() || !intersects(player.attackBox, attackBox)) {
                                            for (int i = 0; i < targetActorCount; i++) {
                                                if (activeTargetActors[i].isEnemy() && activeTargetActors[i].hasFlag(17)
                                                        && activeTargetActors[i].canReach(this) && intersects(attackBox, activeTargetActors[i].hitBox)) {
                                                    moveBy(1);
                                                    setSequence(stats[6] + 2, 1);
                                                    break;
                                                }
                                                if (activeTargetActors[i].kind == 10 && activeTargetActors[i].stats[12] == 8 && activeTargetActors[i].hasFlag(2)
                                                        && activeTargetActors[i].canReach(this) && intersects(attackBox, activeTargetActors[i].hitBox)) {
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
                                        if (hasFlag(1)) {
                                            Actor spawned = createEffect(1, 0, 0, 35, -1, 25, level, 100);
                                            spawned.setSequenceWithReset(3, 1, true);
                                            spawned.setPosition2(this.posX2, this.posY2 - 8192);
                                        }
                                        break;
                                    case 1:
                                        updateBounds(1);
                                        // An attack box of zero width has no hit frame. On active
                                        // frames, enemies without flag 34 and the player take 100
                                        // on every overlapping frame.
                                        if (attackBox[0] != attackBox[2]) {
                                            for (int i = 0; i < targetActorCount; i++) {
                                                Actor other = activeTargetActors[i];
                                                if (other.isEnemy() && !other.hasFlag(34) && intersects(attackBox, other.bodyBox)) {
                                                    other.damage(100, 0);
                                                }
                                            }
                                            if (intersects(attackBox, player.bodyBox)) {
                                                player.hurt(100, this);
                                            }
                                        }
                                        if (isEnded()) {
                                            moveBy(3);
                                            setSequence(stats[6] + 3, 1);
                                        }
                                        break;
                                    case 3:
                                        if (isEnded()) {
                                            remove();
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
                                setPosition2(Game.cameraX + GLLib.toFixed(stats[2]), Game.cameraY + GLLib.toFixed(stats[3]) - GLLib.toFixed(SpriteSoundManager.layerHeight(0)));
                                break;
                            case 17:
                                setPosition2(Game.cameraX - GLLib.toFixed(SpriteSoundManager.layerWidth(0) - stats[2]), Game.cameraY - GLLib.toFixed(SpriteSoundManager.layerHeight(0) - stats[3]));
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
                                // The attacker's stats[10] is copied, the duration is one level
                                // below the attacker's, and the actor sits on the attacker's
                                // position.
                                stats[10] = attacker.stats[10];
                                setDuration(attacker.level - 1);
                                setPosition2(attacker.posX2, attacker.posY2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        updateNavigation();
                        break;
                    case 16:
                        updateHunt();
                        break;
                    case 18:
                        updateEvent();
                        break;
                    case 21:
                        updateLinked();
                        break;
                    case 23:
                        updateMovement4();
                        break;
                    case 24:
                        updateFollowing();
                        break;
                    case 25:
                        think();
                        break;
                    case 26:
                        updateGuardState();
                        break;
                    case 27:
                        updateCompanion();
                        break;
                    case 28:
                        updateBehavior4();
                        break;
                    case 29:
                        if (stats[12] == 2) {
                            updateSpecialA();
                            break;
                        }
                        if (stats[12] == 3) {
                            updateSpecialB();
                            break;
                        }
                        if (stats[12] >= 7 && stats[12] <= 10) {
                            updateSpecialC();
                            break;
                        }
                        updateSpecialD();
                        break;
                    case 30:
                        updateBehavior();
                        break;
                    case 31:
                        updateBehavior5();
                        break;
                    case 32:
                        updateChase();
                        break;
                    case 33:
                        if (hasFlag2(65536)) {
                            // The layer id comes from stats[13]. If the scaled hit box touches
                            // layer 0 or 1 of that id, the actor is re-initialised and a director
                            // in state 2 moves to state 5.
                            int layerId = Game.layerIds[stats[13]];
                            updateBounds(0);
                            int[] scaledBox = scaledRect(copyBox(hitBox), true);
                            if ((!Game.hitsLayer(0, layerId, scaledBox) && !Game.hitsLayer(1, layerId, scaledBox) ? 0 : 1) != 0) {
                                initState();
                                if (Game.director.isState(2)) {
                                    Game.director.setState(5);
                                }
                            }
                        }
                        if (hasFlag2(16384)) {
                            // With flag2 16384, the actor snaps to the bottom-left or bottom-right
                            // screen corner, depending on its side of scrollX. A position equal to
                            // scrollX is left as it is.
                            if (this.posX2 < Game.scrollX) {
                                setPosition(Game.cameraX, Game.cameraY + GLLib.toFixed(Game.screenHeight));
                            } else if (this.posX2 > Game.scrollX) {
                                setPosition(Game.cameraX + GLLib.toFixed(Game.screenWidth), Game.cameraY + GLLib.toFixed(Game.screenHeight));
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
                        updateHidden();
                        break;
                    case 108:
                        updatePlatform();
                        break;
                    case 110:
                        updateSiege();
                        break;
                    case 111:
                        updateTrail();
                        break;
                    case 7001:
                        updateIntro();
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
        // The player, and enemies while the player is active, move through setPosition2 and ignore
        // yOffset and accel. Every other actor, and every actor once the player is inactive, moves
        // through setPositionAndHeight with height yOffset + accel.
        if (this != player && !isEnemy() || !player.active) {
            // When cooldown3 is above 0 and not 100, an extra partial step of velocity * cooldown3
            // / 100 is applied before the full step. For example, cooldown3 50 and velX 256 give
            // 128 then 256, so 384 in total. Integer division truncates toward zero, so velX -3 at
            // 50 adds -1.
            if (cooldown3 != 100 && cooldown3 > 0) {
                setPositionAndHeight(posX2 + velX * cooldown3 / 100, posY2 + velY * cooldown3 / 100, yOffset + accel);
            }
            setPositionAndHeight(posX2 + velX, posY2 + velY, yOffset + accel);
        } else {
            setPosition2(posX2 + velX, posY2 + velY);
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
                int dx = anim.getFrameXAt(seq, frame) - anim.getFrameXAt(seq, animTimer);
                int dy = anim.getFrameYAt(seq, frame) - anim.getFrameYAt(seq, animTimer);
                setOffset(dx, Game.isFlippedView() ? -dy : dy);
                animTimer = frame;
                // In the flipped view X is scaled by screenWidth / 800, with the multiply done
                // first to limit truncation. At 800 wide it is unchanged.
                setOffset(Game.isFlippedView() ? (velX << 8) * Game.screenWidth / 800 : velX << 8, velY << 8);
                if (isFacingRight()) {
                    velX = -velX;
                }
                setOffset(scaleByPercent(velX), scaleByPercent(velY));
            }
        }
    }

    public final void stopMovement() {
        setOffset(0, 0);
        // accel is kept in the flipped view.
        if (!Game.isFlippedView()) {
            accel = 0;
        }
    }

    public final boolean isSiegeUnit() {
        return kind == 110;
    }
}
