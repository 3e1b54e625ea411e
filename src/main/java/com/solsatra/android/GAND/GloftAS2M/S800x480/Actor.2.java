package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {

    Actor attacker = null;
    int[] bodyBox = new int[4];
    /**
     * Per-actor parameters. For triggers, stats[10] is the trigger type, stats[15] to stats[17]
     * hold watched unit ids and stats[18] to stats[20] hold linked unit ids. stats[18] is also
     * read as a cinematic id.
     */
    short[] stats;
    int kind;
    int health;
    int flags;
    int state;
    int phase;
    static Player player;
    Actor owner;
    Actor leader;
    int cooldown;
    int group;
    int posX2;
    int posY2;
    int velX;
    int velY;
    int[] bounds = new int[4];
    boolean active;
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int lastHitId;
    /**
     * Type 28 triggers wait until this is 0 or below.
     */
    public static int cooldown2;
    public Waypoint waypoint = null;

    // Rect indices: 0=left, 1=top, 2=right, 3=bottom
    private static final int ZONE_LEFT = 0;
    private static final int ZONE_TOP = 1;
    private static final int ZONE_RIGHT = 2;
    private static final int ZONE_BOTTOM = 3;
    /**
     * Camera zones combined by applyEffects, activeInstance first and cameraZoneB after it.
     */
    public static Actor activeInstance;
    public static Actor cameraZoneB;
    private static int listACount;
    private static int[][] listA;
    private static int listBCount;
    private static int[][] listB;
    private static int listCCount;
    private static int[][] listC;
    static Actor leader2;
    private static Renderer[] renderers;
    private static int rendererCount;
    private static final int MAX_RENDERERS = 10;

    // Camera bounds [left, top, right, bottom] in 8.8
    public static int[] bounds2;

    // Last unit collided with while moving
    public static Actor target;

    // Countdown timer: start time and length in ms
    public static int coinCount;
    public static int duration;


    private void runAction()
    {
        // Shared index for the linked-unit loops. The case for types 12 and 19 also uses it as a
        // flag, where 1 means the player is the target.
        int i = 0;
        // Triggers run only while the player has health. Type 20 is the exception and also runs
        // while the player is in state 45.
        if (player.health > 0 || player.isState(45) && stats[10] == 20)
        {
            int cinematic = -1;
            short type = stats[10];
            // The labeled blocks choose what runs after the switch. break watchDestroyed goes to
            // the types 0 and 1 loop, break watchInteract to the types 2 and 3 loop, a plain break
            // to the shared block, and break done straight to destroy().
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
                                if (Player.isTouching(this))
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
                                    destroy();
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
                                destroy();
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
                                unit.computeBounds(100);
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
                                    destroy();
                                    SaveState.saveCheckpoint();
                                    triggerAlert();
                                }
                                return;
                            case 11:
                                break;
                            case 12:
                            case 19:
                            {
                                // Cleared on every call, whether or not the trigger fires.
                                clearStatusFlag(0x300);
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
                                        unit.computeBounds(2);
                                        rect = clampToScreen(scaledRect(unit.bounds, true));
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
                                        if (unit != null && (i != 0 && Player.hasAbility(0x40000000) || i == 0 && Game.isRectVisible(rect)))
                                        {
                                            if (i != 0)
                                                Game.notifyEvent(15);
                                            if (player.isState(8) && !player.hasStatusFlag(256))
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
                                            destroy();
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
                                // coinCount holds the start time and duration the length, both
                                // measured against SaveState.extraCounter. While duration is 0,
                                // neither check below runs.
                                if (duration != 0 && SaveState.extraCounter - coinCount >= duration)
                                {
                                    // Clearing duration and coinCount stops both checks on later
                                    // calls.
                                    cooldown = 0;
                                    Game.stopSound(61);
                                    duration = 0;
                                    coinCount = 0;
                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                    if (index >= 0)
                                    {
                                        Game.startCinematic(index, true);
                                        destroy();
                                        return;
                                    }
                                    destroy();
                                    return;
                                }
                                // Tick once per second during the last 30 seconds
                                if (duration != 0 && coinCount != 0 && SaveState.extraCounter - coinCount >= duration - 30000 && !Game.isPaused()
                                        && (duration - (SaveState.extraCounter - coinCount)) / 1000 != cooldown)
                                {
                                    // cooldown keeps the whole seconds left, so the sound plays
                                    // once each time that number drops. For example, duration
                                    // 60000 with 45500 elapsed leaves 14500 ms and cooldown 14.
                                    // With coinCount 0 there is no ticking, but expiry is still
                                    // checked.
                                    cooldown = (duration - (SaveState.extraCounter - coinCount)) / 1000;
                                    Game.playSound(61, 1);
                                }
                                return;
                            }
                            case 14:
                                if (isValidTarget(player))
                                {
                                    player.setState(39);
                                    player.setStatusFlag(1);
                                    Game.startEffect(16, 16, 0x7fffff7b, 70);
                                    break done;
                                }
                                return;
                            case 15:
                                if (isValidTarget(player))
                                {
                                    player.waypoint = Waypoint.byId(stats[15]);
                                    player.setState(47);
                                    Game.beginSequence();
                                    break done;
                                }
                                return;
                            case 17:
                            {
                                // Needs the player in state 52 with an owner. The owner is moved
                                // when stats[15] is -1 or no unit of that type is found.
                                if (isValidTarget(player) && player.owner != null && player.isState(52))
                                {
                                    Actor unit = null;
                                    if (stats[15] != -1)
                                        unit = findUnitByType(stats[15]);
                                    if (unit == null)
                                        unit = player.owner;
                                    if (unit.waypoint != null)
                                        unit.moveTowards(unit.waypoint.posX, unit.waypoint.posY, GLLib.aw(unit.waypoint.posZ));
                                    unit.setState(1);
                                    break done;
                                }
                                return;
                            }
                            case 20:
                            {
                                // A player in state 47 must also have posY2 past the waypoint's
                                // posY.
                                if (player.isStanding() && (!player.isState(47) || player.posY2 > player.waypoint.posY) && isValidTarget(player))
                                {
                                    // Here stats[15], not stats[18], holds the cinematic id. When
                                    // a cinematic starts, the level is not completed on this call.
                                    int index = Cinematic.findCinematicIndex(stats[15]);
                                    if (index >= 0)
                                    {
                                        Game.startCinematic(index, true);
                                        destroy();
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
                                    computeBounds(2);
                                    if (intersects(bounds, player.bodyBox))
                                    {
                                        boolean flag;
                                        switch (unit.stats[6])
                                        {
                                            case 45:
                                                flag = Player.selectedCharacter == 0;
                                                break;
                                            case 47:
                                                flag = Player.selectedCharacter == 1;
                                                break;
                                            case 49:
                                                flag = Player.selectedCharacter == 2;
                                                break;
                                            case 51:
                                                flag = Player.selectedCharacter == 3;
                                                break;
                                            default:
                                                flag = false;
                                                break;
                                        }
                                        if (flag)
                                        {
                                            // Player.switchEngaged is static, so all type 22
                                            // triggers share it.
                                            Player.switchEngaged = true;
                                            unit.setAnimation(unit.stats[6] + 1, -1);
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
                                        Player.switchEngaged = false;
                                        unit.setAnimation(unit.stats[6], -1);
                                    }
                                    if (intersects(player.attackBox, bounds) && Player.switchEngaged)
                                    {
                                        switch (unit.stats[6])
                                        {
                                            case 45:
                                                if (player.isState(58) && intersects(bounds, Game.viewRect) && intersects(player.bodyBox, bounds))
                                                {
                                                    // Without a cinematic this variant does nothing and
                                                    // the trigger stays.
                                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                                    if (index >= 0)
                                                    {
                                                        Game.startCinematic(index, true);
                                                        Player.switchEngaged = false;
                                                        destroy();
                                                        return;
                                                    }
                                                }
                                                return;
                                            case 47:
                                                // + binds tighter than >>, so this is the horizontal
                                                // centre of bounds; for example, 100 and 300 give
                                                // 200.
                                                if (player.isState(59) && player.facesPoint(bounds[0] + bounds[2] >> 1))
                                                {
                                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                                    if (index >= 0)
                                                    {
                                                        Game.startCinematic(index, true);
                                                        Player.switchEngaged = false;
                                                        destroy();
                                                        return;
                                                    }
                                                }
                                                return;
                                            case 49:
                                                // The player's body top and bottom must lie strictly
                                                // between the zone's top and bottom.
                                                if (player.isState(60) && player.facesPoint(bounds[0] + bounds[2] >> 1) && player.bodyBox[ZONE_TOP] > bounds[ZONE_TOP]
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
                                                        Player.switchEngaged = false;
                                                        destroy();
                                                        Game.activeHint = null;
                                                        return;
                                                    }
                                                }
                                                return;
                                            case 51:
                                                if (player.isState(61) && intersects(bounds, Game.viewRect))
                                                {
                                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                                    if (index >= 0)
                                                    {
                                                        Game.startCinematic(index, true);
                                                        Player.switchEngaged = false;
                                                        destroy();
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
                                if (findUnitById(stats[15]).isState(9))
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
                                destroy();
                                return;
                            }
                            case 26:
                            {
                                // When a cinematic is found, the trigger stays alive and the
                                // linked units are untouched.
                                if (player.inVehicle)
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
                                    destroy();
                                }
                                return;
                            }
                            case 28:
                            {
                                if (leader2.isVisible() && leader2.isState(13) && cooldown2 <= 0)
                                {
                                    int index = Cinematic.findCinematicIndex(stats[18]);
                                    if (index >= 0)
                                    {
                                        Game.startCinematic(index, true);
                                        destroy();
                                        return;
                                    }
                                }
                                return;
                            }
                            case 29:
                            {
                                // The player's bounds are refreshed before the touch and target
                                // checks.
                                player.computeBounds(100);
                                if (Player.isTouching(this) && isValidTarget(player))
                                {
                                    if (player.isState(8) && !player.hasStatusFlag(256))
                                    {
                                        player.cancelAction();
                                        return;
                                    }
                                    // On the second path, stats[19] replaces stats[18] as the
                                    // cinematic id. The trigger is destroyed even when none is
                                    // found.
                                    int index = Cinematic.findCinematicIndex(Game.isSecondPath() ? (int) stats[19] : (int) stats[18]);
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
                        unit.computeBounds(100);
                        // The 0x2000000 flag latches on any call where the target is not valid.
                        // Nothing in this method clears it, so from then on the trigger below
                        // cannot fire.
                        if (!isValidTarget(unit))
                            setStatusFlag(0x2000000);
                        if (isValidTarget(unit) && !hasStatusFlag(0x2000000))
                        {
                            // A player in state 8 without status flag 256 is made to cancel, and
                            // the trigger waits for a later call.
                            if (unit == player && player.isState(8) && !player.hasStatusFlag(256))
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
                                    destroy();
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
                                            linked.destroy();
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
                    if (!player.isReady() && !player.inVehicle)
                        return;
                    boolean allMet = true;
                    for (int k = 0; k < 3; k++)
                    {
                        if (stats[k + 18] > 0 && stats[k + 18] > 0)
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
                                    destroy();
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
                                destroy();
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
            destroy();
        }
    }


    private void updateActive()
    {
        // Zones are not updated while the player is in state 61.
        if (!player.isState(61))
        {
            boolean playerNearby = isInside(player.bodyBox, bounds);

            // A zone held in both slots is kept only as activeInstance.
            if (cameraZoneB == activeInstance)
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
                if (Actor.hasFlag3(stats[9], 16) && player.isFacingRight())
                    conditionMet = true;
                if (!conditionMet && Actor.hasFlag3(stats[9], 1) && !player.isFacingRight())
                    conditionMet = true;
            }

            boolean active = conditionMet & playerNearby;

            boolean isLeader = stats[5] == 1;

            // A leader zone (stats[5] 1) that already holds a camera slot stays attached after the
            // player leaves it.
            if (active || (isLeader && activeInstance == this) || (isLeader && cameraZoneB == this))
            {
                attachCamera(isLeader);
            }
            else
            {
                // Player left zone - deactivate if we were the current zone
                if (activeInstance == this)
                {
                    activeInstance = null;
                    // Status flag 64 is set only on the call that releases a camera slot.
                    setStatusFlag(64);
                }
                else if (cameraZoneB == this)
                {
                    cameraZoneB = null;
                    setStatusFlag(64);
                }
            }
        }
    }

    /**
     * Reset the camera bounds to the full screen area.
     */
    public static void resetRange()
    {
        // Area sizes are shifted left by 8 to match the 8.8 bounds. Area 5 is used in extended or
        // overlay view, area 4 otherwise.
        bounds2[ZONE_LEFT] = 0;
        bounds2[ZONE_TOP] = 0;
        if (Game.hasExtendedView() || Game.hasOverlayView())
        {
            bounds2[ZONE_RIGHT] = SpriteSoundManager.getAreaWidth(5) << 8;
            bounds2[ZONE_BOTTOM] = SpriteSoundManager.getAreaHeight(5) << 8;
        }
        else
        {
            bounds2[ZONE_RIGHT] = SpriteSoundManager.getAreaWidth(4) << 8;
            bounds2[ZONE_BOTTOM] = SpriteSoundManager.getAreaHeight(4) << 8;
        }
    }

    /**
     * Starts from full screen bounds and narrows them by the active camera zones.
     */
    public static void applyEffects()
    {
        resetRange();

        if (activeInstance != null)
        {
            // Bits of stats[6] choose which edges a zone changes: 1 left, 2 top, 4 right, 8
            // bottom.
            if (Actor.hasFlag3(activeInstance.stats[6], 1))
                bounds2[ZONE_LEFT] = GLLib.y(bounds2[ZONE_LEFT], activeInstance.bounds[ZONE_LEFT]);
            if (Actor.hasFlag3(activeInstance.stats[6], 2))
                bounds2[ZONE_TOP] = GLLib.y(bounds2[ZONE_TOP], activeInstance.bounds[ZONE_TOP]);
            if (Actor.hasFlag3(activeInstance.stats[6], 4))
                bounds2[ZONE_RIGHT] = GLLib.z(bounds2[ZONE_RIGHT], activeInstance.bounds[ZONE_RIGHT]);
            if (Actor.hasFlag3(activeInstance.stats[6], 8))
                bounds2[ZONE_BOTTOM] = GLLib.z(bounds2[ZONE_BOTTOM], activeInstance.bounds[ZONE_BOTTOM]);
        }

        // cameraZoneB is combined on top of the result already shaped by activeInstance.
        if (cameraZoneB != null)
        {
            if (Actor.hasFlag3(cameraZoneB.stats[6], 1))
                bounds2[ZONE_LEFT] = GLLib.y(bounds2[ZONE_LEFT], cameraZoneB.bounds[ZONE_LEFT]);
            if (Actor.hasFlag3(cameraZoneB.stats[6], 2))
                bounds2[ZONE_TOP] = GLLib.y(bounds2[ZONE_TOP], cameraZoneB.bounds[ZONE_TOP]);
            if (Actor.hasFlag3(cameraZoneB.stats[6], 4))
                bounds2[ZONE_RIGHT] = GLLib.z(bounds2[ZONE_RIGHT], cameraZoneB.bounds[ZONE_RIGHT]);
            if (Actor.hasFlag3(cameraZoneB.stats[6], 8))
                bounds2[ZONE_BOTTOM] = GLLib.z(bounds2[ZONE_BOTTOM], cameraZoneB.bounds[ZONE_BOTTOM]);
        }
    }

    /**
     * stats[5] values 0, 1 and 2 pick listA, listB and listC; other values store nothing. Each
     * count grows by one per call.
     */
    private void saveBounds()
    {
        if (stats[5] == 0)
        {
            listA[listACount] = scaledRect(bounds, true);
            listACount++;
        }
        else if (stats[5] == 1)
        {
            listB[listBCount] = scaledRect(bounds, true);
            listBCount++;
        }
        else if (stats[5] == 2)
        {
            listC[listCCount] = scaledRect(bounds, true);
            listCCount++;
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
    static void updateAll()
    {
        for (int i = 0; i < rendererCount; i++)
        {
            // Each renderer is updated and then rendered before the next one, in slot order.
            renderers[i].update();
            renderers[i].render();
        }
    }

    /**
     * With halfSize, x goes through GLLib.ax like the scroll does. Otherwise x must already be in
     * the units GLLib.ax returns.
     */
    static int toScreenX(int x, boolean halfSize)
    {
        if (halfSize)
        {
            return GLLib.ax(x) - GLLib.ax(Game.scrollX);
        }
        return x - GLLib.ax(Game.scrollX);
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
        bounds[0] = GLLib.y(bounds[0], zone[0]);
        bounds[1] = GLLib.y(bounds[1], zone[1]);
        bounds[2] = GLLib.z(bounds[2], zone[2]);
        bounds[3] = GLLib.z(bounds[3], zone[3]);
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
        return isInside(bodyBox, getArea());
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
            if (player.isState(14) || player.isState(15) || player.isState(16))
            {
                if (canBlock())
                {
                    if (!hasFlag3(flags, 262144) && !hasFlag3(flags, 1048576))
                    {
                        // && binds tighter than ||, so player state 15 always sets flag 262144,
                        // state 14 only when GLLib.u(0, 100) <= 50, and state 16 never. No return
                        // follows, so the hit reaction below still runs.
                        if (GLLib.u(0, 100) <= 50 && player.isState(14) || player.isState(15))
                        {
                            setFlag(262144);
                        }
                    }
                    else if (!isGuarding() && (!isInsideArea() || !hasFlag3(flags, 1048576)))
                    {
                        retreat(true);
                        return;
                    }
                }
                else if (isVulnerable())
                {
                    // Every path in this branch returns, so a vulnerable actor skips the hit
                    // reaction below.
                    if (isState(47) && phase == 0)
                    {
                        setFacing(player.getFacing());
                        setState(60);
                        return;
                    }
                    if (isState(60))
                    {
                        setFacing(player.getFacing());
                        return;
                    }
                    if (hasFlag3(flags, 1048576))
                    {
                        setFacingAway(player.getFacing());
                        return;
                    }
                    if (!isState(3) && !isState(4))
                    {
                        setState(38);
                        return;
                    }
                    setFacing(player.getFacing());
                    reactTo(1, player);
                    return;
                }
            }
            // State 13 lands only once per hit id, while shouldFlinch() lands regardless.
            if (player.isState(13) && lastHitId != getHitId() || shouldFlinch())
            {
                if (isState(5))
                {
                    setState(0);
                }
                setFacing(player.getFacing());
                setState(5);
            }
            else if (player.isState(14))
            {
                setFacing(player.getFacing());
                setState(6);
            }
            else if (player.isState(15))
            {
                setFacing(player.getFacing());
                setState(7);
            }
            else if (player.isState(16))
            {
                setFacing(player.getFacing());
                setState(8);
            }
            else if (player.isState(17))
            {
                knockBack(player.getFacing(), 0);
                stopMoving();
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
        // Both the box copy and bounds move by the velocity before the collision test. posX2 is
        // written only on a hit.
        if (velX != 0 || active)
        {
            int offset = -velX / 10;
            int fromY = GLLib.ax(posY2);
            int toY = GLLib.ax(posY2);
            int[] box = copyRect(bodyBox);
            int[] view = Game.viewRect;
            fillRectRange(box, velX, velY);
            fillRectRange(bounds, velX, velY);
            // A result of -1 means a unit was hit, and target holds it.
            int hit = findCollision(box, this);
            int margin = scaled(9216);
            GLLib.aG(offset);
            // A kind 10 target whose stats[12] is 8 or 2 does not block while it is in state 2.
            if (hit == -1 && target.isSolid() && (target.kind != 10 || target.stats[12] != 8 && target.stats[12] != 2 || !target.isState(2)))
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
                    // standing still, the side depends on which half of the rect posX2 lies in.
                    if (velX > 0)
                    {
                        posX2 = rect[0] - margin;
                    }
                    else if (velX >= 0 && posX2 < (rect[0] + rect[2]) / 2)
                    {
                        posX2 = rect[0] - margin;
                    }
                    else
                    {
                        posX2 = rect[2] + margin;
                    }
                    if (isState(31))
                    {
                        posY2 = rect[1] - 2560;
                    }
                }
                if (isState(17) || isState(29))
                {
                    stopMoving();
                    setFacing(player.getFacing());
                    setState(18);
                    phase = 0;
                    Game.shakeScreen(6, 6, 5);
                }
                if (isState(18))
                {
                    stopMoving();
                }
                finishMove();
            }
            else
            {
                if (hit == -2 || hit > 0)
                {
                    // Continues only with a non-null leader, which becomes target; with no leader
                    // this returns.
                    int blocked = (target = leader) == null ? findCollision(bodyBox, this) : 0;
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
                                posX2 = right - margin;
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
                                posX2 = left + margin;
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
                        int fromX = GLLib.ax(posX2);
                        // The probe reaches twice the velocity ahead of posX2.
                        int toX = GLLib.ax(posX2 + (velX << 1));
                        int crossing;
                        // The probe height is offset by -7680 or +1536, depending on which way the
                        // segment runs.
                        if (lineX1 < lineX2)
                        {
                            fromY -= 7680;
                            toY -= 7680;
                            crossing = GLLib.a(lineX1, lineY1, lineX2, lineY2, fromX, fromY, toX, toY);
                        }
                        else
                        {
                            fromY += 1536;
                            toY += 1536;
                            crossing = GLLib.a(lineX1, lineY1, lineX2, lineY2, fromX, fromY, toX, toY);
                        }
                        // On a crossing, the actor stops one margin short of the crossing point on
                        // its side of travel.
                        if (crossing == 1)
                        {
                            int crossX = GLLib.aw(GLLib.bc());
                            if (velX > 0)
                            {
                                posX2 = crossX - margin;
                            }
                            else
                            {
                                posX2 = crossX + margin;
                            }
                        }
                    }
                    // A hit while in state 17 or 29 turns into state 18 with a screen shake.
                    if (isState(17) || isState(29))
                    {
                        setVelocity(velX, velY, 0);
                        setFacing(player.getFacing());
                        setState(18);
                        phase = 0;
                        Game.shakeScreen(6, 6, 5);
                    }
                    if (isState(18))
                    {
                        stopMoving();
                    }
                    stopMoving();
                }
                if (isOutOfBounds(this))
                {
                    // In states 29 and 11, or with no horizontal motion, an actor out of bounds is
                    // left where it is.
                    if (isState(29) || isState(11) || velX == 0)
                    {
                        return;
                    }
                    int edgeMargin = scaled(8192);
                    // The gaps from nextX to each view edge pick the side, and the actor lands one
                    // edgeMargin inside it. For example, a view of 0 to 204800 with nextX 210000
                    // gives a negative right gap, so the right edge wins.
                    int nextX = posX2 + velX;
                    // Snap back to the nearer view edge
                    posX2 = view[2] - nextX < nextX - view[0] ? view[2] - edgeMargin : edgeMargin + view[0];
                    if (isState(17))
                    {
                        setVelocity(velX, velY, 0);
                        setState(18);
                        phase = 0;
                        Game.shakeScreen(6, 6, 5);
                    }
                    stopMoving();
                }
                finishMove();
            }
        }
    }
}
