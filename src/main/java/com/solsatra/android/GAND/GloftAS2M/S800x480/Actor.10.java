package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * Game object whose behaviour is picked by kind, then by state, then for several kinds by the
 * sub-mode in stats[12]. The statics are shared by every actor, including the scratch arrays
 * gridSizes and spawnOffset.
 */
class Actor extends SpriteSoundManager implements LayoutConstants
{
    public static int cooldown2;
    static int unitCount;
    static Player player;
    static Actor[] units;
    public static int[] spawnOffset;
    static int[] gridSizes;
    public static final short[][] animTable;
    private static short[][] effectTable;
    private static short[][][] stateTable;
    private static short[][] tileTable;
    private static short[][][] tileStates;
    private static short[][] modeTable;
    private static short[][] attackFrames;
    short[] stats;
    int[] timers;
    int kind;
    int health;
    int flags;
    int state;
    int offsetY;
    int followState;
    int phase;
    SpriteSoundManager aura;
    int cooldown;
    int alertFlag;
    Actor partner;
    int level;
    private int anim;
    int posX2;
    int posY2;
    int yOffset;
    int velX;
    int velY;
    int accel;
    boolean active;
    Actor companion;
    private ObjectDef listener;
    private boolean actionPending = false;
    Actor attacker = null;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] bodyBox = new int[4];

    public final void setPosition2(int i, int j)
    {
        posX2 = i;
        posY2 = j;
    }

    public final Actor spawnAttack(int i, Actor actor)
    {
        // i == -1 means the effect is derived from this actor's own state or the player's state.
        // Any other i is used as the effect index directly and placed at the centre of the overlap
        // with actor.
        int effect = 6;
        Actor actor1;
        // With no explicit effect and none of these conditions, nothing is spawned and null is
        // returned.
        if(i == -1 && !player.isStateActive(4) && !player.hasFlag(58) && !player.hasFlag(35) && !isGroupUnit() && !hasFlag(38) && !hasFlag(39))
        {
            actor1 = null;
        } else
        {
            if(i != -1)
            {
                effect = i;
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
                    if(player.hasFlag(17))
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
                actor1 = Actor.createEffect(1, 0, 0, 24, -1, effect, player.level + 1, 100);
                actor1.setSequenceWithReset(effect, 1, true);
                if(i != -1)
                {
                    Actor.clearRect(gridSizes);
                    // gridSizes is replaced by a copy of this hitBox, clipped against the target's
                    // hitBox. The new point is the centre of that overlap: x0 = 100, x2 = 300
                    // gives x = (100 + 300) >> 1 = 200, because + binds tighter than >>.
                    Actor.clip(gridSizes = Actor.copyBox(hitBox), actor.hitBox);
                    actor1.setPosition2(gridSizes[0] + gridSizes[2] >> 1, gridSizes[1] + gridSizes[3] >> 1);
                } else
                if(!player.hasFlag(58) && !player.hasFlag(35))
                {
                    if(isVehicleCarrying())
                    {
                        Actor.clearRect(gridSizes);
                        Actor.clip(gridSizes = Actor.copyBox(hitBox), hitBox);
                        // The y is weighted 3:1 toward gridSizes[1]: y1 = 0, y3 = 400 gives (0 * 3
                        // + 400) >> 2 = 100, a quarter of the way down.
                        actor1.setPosition2(gridSizes[0] + gridSizes[2] >> 1, gridSizes[1] * 3 + gridSizes[3] >> 2);
                    } else
                    {
                        // spawnOffset is the same static array that hitSprite and checkAnimHit
                        // hand to collectRects, so this offset is whatever the last hit check left
                        // there.
                        actor1.setPosition2(player.posX2 + Actor.spawnOffset[0], player.posY2 + Actor.spawnOffset[1]);
                    }
                } else
                {
                    // hitBox is refreshed first. The effect sits on the right edge when the player
                    // is the attacker, else on the left edge, at mid height.
                    updateBounds(0);
                    actor1.setPosition2(isAttackedBy(player) ? hitBox[2] : hitBox[0], hitBox[1] + hitBox[3] >> 1);
                }
                actor1.setGrounded(player.isFacingRight());
            } else
            {
                actor1 = null;
            }
        }
        return actor1;
    }

    public final Actor spawnChildEx(Actor actor, int i, int j, int k, int i1, int j1, int k1, int l1, int i2)
    {
        return spawnChild(actor, i, j, 0, k, i1, j1, 60);
    }

    public final void setState(int i, boolean flag, int j)
    {
        // onStateEnd and actionPending fire only on a real change. Re-entering the same state
        // still reruns all the per-kind setup below.
        if(this.state != i)
        {
            actionPending = true;
            onStateEnd(i);
        }
        // offsetY must take the old state before it is overwritten, so it always holds the
        // previous state, even on a repeated call.
        offsetY = state;
        state = i;
        if(flag)
            phase = j;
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
                    partner = createEffect(6, posX2, posY2, 18, -1, 54, player.level + 1, 100);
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
                    if(hasBit(flags, 0x2))
                        setSequence(hasFlag(87) ? 21 : 23, 1);
                    else
                        setSequence(hasFlag(87) ? 22 : 24, 1);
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
                    // posX2 still snaps to timers[6].
                    ObjectDef objectdef = ObjectDef.findEntry(stats[11]);
                    if(objectdef != null)
                    {
                        timers[7] = objectdef.posY2;
                        timers[6] = objectdef.posX2;
                    }
                    velY = stats[14] << 8;
                    setSequence(1, -1);
                    posX2 = timers[6];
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
                    setSequence(hasBit(flags, 0x2) ? 19 : 20, 1);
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
                        posY2 = player.posY2;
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
                    timers[1] = hasBit(flags, 0x4) ? stats[19] : stats[16];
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
            if(hasFlag(4) && stats[14] > 0)
            {
                Actor actor = Actor.findUnitById(stats[14]);
                if (actor != null) {
                    actor.setActive();
                }
            } else
            if(hasFlag(3))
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
                Actor actor2 = createEffect(6, posX2, timers[1], 49, -1, 30, player.level + 1, 100);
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
                // Two effects are made: the first at this posX2, the second at listener.posX2.
                // With companion empty on entry, the first becomes companion and the second
                // companion.companion, and both point back here.
                for(int l = 0; l < 2; l++)
                {
                    Actor actor3 = createEffect(6, l != 0 ? ((int) (listener.posX2)) : posX2, timers[1], 49, -1, 66, player.level + 1, 100);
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
            if(hasFlag(13))
            {
                // Only the first matching vehicle condition applies its intensity.
                if(isVehicleStopped())
                    Player.applyEffect(4, 200);
                else
                if(isVehicleMoving())
                    Player.applyEffect(4, 500);
                else
                if(isVehicleCarrying())
                    Player.applyEffect(4, 350);
                if(isVehicleMoving() && GLLib.random(0, 100) < 50)
                    setSequence(animTable[5][stats[14]], 1);
            }
            if(hasFlag(66))
                setSequenceWithReset(getSequence(), 1, true);
            if(isVehicleMoving() && hasFlag(40) && timers[28] == 0)
            {
                player.registerEvent(2, this);
                setSequence(5, 1);
            }
            if(isMovable() && hasBit(flags, 0x8000))
                flags &= 0xffff7fff;
            if(!hasFlag(32) && !hasFlag(20))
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
                        player.registerEvent(2, this);
                } else
                if(this.state == 38)
                {
                    timers[41] = 32;
                    setSequenceWithReset(getSequence(), 1, true);
                } else
                if(this.state == 2)
                {
                    // The target lies 20480 (80 << 8) beyond the player, on this actor's side.
                    timers[2] = player.posX2 < posX2 ? player.posX2 + 20480 : player.posX2 - 20480;
                    timers[3] = player.posY2;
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
                    if(Player.isFeatureEnabled(30) && stats[14] == 5)
                        setSequence(44, 1);
                    else
                        setSequence(modeTable[anim][stats[14]], 1);
                } else
                if(this.state == 65)
                    player.registerEvent(1, this);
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
                        boolean flag3 = false;
                        // Sound 36 is shared. It stops only if no other visible kind 29 unit with
                        // flag 2 and mode 7 or 10 still uses it.
                        for(int i3 = 0; i3 < unitCount; i3++)
                        {
                            if(units[i3] == this || units[i3].kind != 29 || !units[i3].hasFlag(2) || units[i3].stats[12] != 7 && units[i3].stats[12] != 10 || !Actor.intersects(units[i3].bounds, Game.viewRect))
                                continue;
                            flag3 = true;
                            break;
                        }

                        if(!flag3)
                            Game.stopSound(36);
                    }
                } else
                {
                    // Modes 4 and 5 reset alertFlag and stop the sound unless a guard blocks.
                    // Other modes leave it playing.
                    alertFlag = 0;
                    if(!isBlockedByGuard())
                        Game.stopSound(36);
                }
                break;
            }
            break;

        case 7: // '\007'
            playAnimation(effectTable);
            if(hasFlag(13) && isLightUnit())
                Player.applyEffect(4, 200);
            // These are independent ifs, so more than one may apply in a single call.
            if(this.state == 3)
            {
                player.registerEvent(1, this);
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
                    player.focusX = player.posX2;
                    player.focusY = player.posY2;
                }
                setSequence(getSequence(), 1);
                timers[23] = stats[21];
            }
            if(this.state == 44)
                player.registerEvent(2, this);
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
            if(stats[12] == 3 && hasFlag(15))
                Game.playSound(42);
            runTableCommand();
            break;
        }
        // Runs after every per-kind setup, so it sees the final sequence and flags.
        playActionSound();
    }

    public final void attachToPartner(Actor actor, int i, int j, int k)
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
        partner = actor;
        setPositionAndHeight(i, j, 0);
    }

    public final void spawnShot(Actor actor, int i, int j, int k, int l)
    {
        attacker = actor;
        setOrder(i, j, k);
        Game.playSound(67);
        if(isVehicle())
        {
            // Saves velocity, acceleration, l and the start position in timers before setProgress
            // and toggleFacing change them.
            timers[2] = velX;
            timers[3] = velY;
            timers[4] = accel;
            timers[31] = l;
            timers[0] = posX2;
            timers[1] = posY2;
            setProgress(90);
            toggleFacing();
        } else
        if(stats[12] == 2)
        {
            state = 5;
            // Mode 2 only needs timers[0] to timers[2], so a three-slot array suffices when none
            // exists.
            if(timers == null)
                timers = new int[3];
            timers[1] = posX2;
            timers[2] = posY2;
            timers[0] = l;
        }
    }

    final boolean hitSprite(int i, Sprite sprite, int j, int k)
    {
        boolean flag = false;
        // Returns true when collectRects yields rects for the frame module. The points left in
        // spawnOffset are then scaled by 2.
        if(sprite.collectRects(sprite.getFrameModuleAt(j, k), 0, Actor.spawnOffset) != null)
        {
            scalePoints(2);
            flag = true;
        }
        return flag;
    }

    public final void setFollowMode(int i, int j)
    {
        followState = j;
        moveBy(i);
    }

    final boolean checkAnimHit(int i, int j)
    {
        int k = getAnimation().getFrameModuleAt(getSequence(), j);
        boolean flag = false;
        if(getAnimation().collectRects(k, i, Actor.spawnOffset) != null)
        {
            scalePoints(2);
            flag = true;
        }
        return flag;
    }

    public final void applyDamage(int i, int j)
    {
        if(!hasFlag(34))
        {
            setProgress(i);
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
            // Adds a random start delay unless cooldown2 is 1.
            timers[13] = cooldown2 != 1 ? GLLib.random(0, 50) : 0;
            timers[7] = 0;
        }
    }

    public final void startMove(int i, int j)
    {
        moveBy(j);
        timers[13] = 80;
        level = stats[9];
    }

    final void takeDamage(int i, Actor actor)
    {
        // Dead actors, state 5, or an existing aura ignore the hit entirely. So while aura is set,
        // further damage is dropped.
        if(health <= 0 || state == 5 || aura != null)
            return;
        Actor actor1 = createEffect(8, 0, 0, 24, -1, 7, 200, stats[10]);
        // Offsets the hit effect by the hitbox centre relative to posX << 8, scaled by 50 /
        // stats[10]. Centre 2560, posX 8 (2048) and stats[10] 100 give posX2 + 256. stats[10] must
        // not be zero.
        actor1.posX2 = posX2 + ((hitBox[2] + hitBox[0] >> 1) - (posX << 8)) * 50 / stats[10];
        actor1.posY2 = actor.posY2;
        actor1.yOffset = yOffset;
        actor1.extraFlags = extraFlags | 0x100 | 0x200 | 0x40 | 0x80;
        actor1.setSequenceWithReset(actor1.getSequence(), 1, true);
        actor1.partner = this;
        health -= i;
        SaveState.bonus4 = Game.incrementStat(SaveState.bonus4, 1);
        if(actor.hasFlag(1))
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
        if(actor == this)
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
}
