/*
 * Plays scripted cutscene data from Game.cinematicTracks, where each cinematic is an array of byte
 * tracks whose last two bytes give the offset of the track's first keyframe. A caller loads the
 * offsets with begin or startCinematic, sets time to 0 with reset, then calls update every frame.
 * update turns scaled delta into whole ticks and reads at most one keyframe per track per tick. It
 * either eases units and the camera toward keyframe targets or fires one-shot commands through
 * executeCommand and runAction. Commands 101 to 103 set up a hotspot round that updateHotspots
 * scores before chaining to a success or failure cinematic, and stop ends playback or replays the
 * same cinematic when restartRequested is set.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

public final class Cinematic
{

    /**
     * cinematicIndex starts at -1, so isFinished() is true and update() does nothing until begin() is
     * called.
     */
    public Cinematic()
    {
        cinematicIndex = -1;
        target = null;
        drivesCamera = false;
        jumpTarget = -1;
        hotspotActive = false;
        interactive = false;
        hotspotGroup = -1;
        // hotspotCount and hotspotGroup at -1 mean no hotspot round has been opened; command 101
        // sets both before any hotspot can be placed.
        hotspotCount = -1;
        successCinematic = -1;
        failCinematic = -1;
        hotspotHit = false;
        score = 0;
    }

    /**
     * Handles keyframe opcodes 100 and up. The returned size comes from Game.getCommandSize, not
     * from the reads below, and the caller adds it to the argument start to reach the next
     * command, so the local position steps never move the track cursor. A command acts only when
     * elapsed equals totalDuration, that is, on the keyframe's own tick; on earlier ticks, when
     * update re-reads the same keyframe to ease values, or on later catch-up ticks, only the size
     * is returned.
     */
    private int executeCommand(int action, byte data[], int position, int elapsed, int totalDuration)
    {
        int argSize = Game.getCommandSize(action);
        if(elapsed != totalDuration)
            return argSize;
        switch(action)
        {
        case 100:
            // While skipping, no renderer effect is started, but the eight argument shorts are
            // still passed over through the returned size.
            if(!skipping)
            {
                short nAnim = GLLib.readShort(data, position);
                position += 2;
                short targetId = GLLib.readShort(data, position);
                Actor rendererTarget = null;
                // A target id of zero or less leaves the renderer without a target actor; the same
                // id rule applies to every findUnitById lookup here.
                if(targetId > 0)
                    rendererTarget = Actor.findUnitById(targetId);
                position += 2;
                short fromX = GLLib.readShort(data, position);
                position += 2;
                short fromY = GLLib.readShort(data, position);
                position += 2;
                short toX = GLLib.readShort(data, position);
                position += 2;
                short toY = GLLib.readShort(data, position);
                position += 2;
                short nFX = GLLib.readShort(data, position);
                position += 2;
                short nFXTime = GLLib.readShort(data, position);
                position += 2;
                // Frees and replaces any renderer already held in Game.renderer; only one is held at
                // a time.
                if(Game.renderer != null)
                    Game.renderer.free();
                Game.renderer = new Renderer();
                Game.renderer.start(nAnim, rendererTarget, fromX, fromY, toX, toY, nFX, nFXTime);
            }
            break;

        // Opens a hotspot round: it stores the group, sets the count to 0 and sizes the arrays for
        // at most ten hotspots, which command 102 fills. A second argument of 0 makes the round
        // interactive, so update checks hotspots before its pause test and command 103 pauses
        // playback.
        case 101:
            short nGroup = GLLib.readShort(data, position);
            position += 2;
            short nHighscore = GLLib.readShort(data, position);
            position += 2;
            hotspotGroup = nGroup;
            hotspotCount = 0;
            hotspots = new Actor[10];
            hotspotTimes = new int[10];
            hotspotPositions = new int[10][2];
            interactive = nHighscore == 0;
            Game.refreshLayout();
            Game.clearInput();
            break;

        case 102:
            short nGX = GLLib.readShort(data, position);
            position += 2;
            short nGY = GLLib.readShort(data, position);
            position += 2;
            short nFXType = GLLib.readShort(data, position);
            position += 2;
            short nTimer = GLLib.readShort(data, position);
            position += 2;
            short nFlags = GLLib.readShort(data, position);
            position += 2;
            // Command 101 must have run first, because hotspotCount starts at -1 and the arrays
            // are null until then. An eleventh hotspot is dropped after a debug trace.
            if(hotspotCount >= 10)
            {
                GLLib.debugTrace();
                break;
            }
            // The screen-relative offset is kept so updateHotspots can re-place the hotspot
            // against the moving camera on each pass; the world position here is the camera plus
            // the fixed-point form of the offset.
            hotspotPositions[hotspotCount][0] = nGX;
            hotspotPositions[hotspotCount][1] = nGY;
            int nHotSpotX = Game.cameraX + GLLib.toFixed(nGX);
            int nHotSpotY = Game.cameraY + GLLib.toFixed(nGY);
            byte tilePalette = Game.groupPalettes[hotspotGroup];
            hotspots[hotspotCount] = Actor.createEffect(2, nHotSpotX, nHotSpotY, 18, -1, tilePalette, 200, 100);
            // stats 14 to 17 keep group, effect type, timer and flags on the hotspot actor, and
            // updateHotspots compares stats[16] with hotspotTimes to pick the points.
            hotspots[hotspotCount].stats[14] = (short)hotspotGroup;
            hotspots[hotspotCount].stats[15] = (short)nFXType;
            hotspots[hotspotCount].stats[16] = (short)nTimer;
            hotspots[hotspotCount].stats[17] = (short)nFlags;
            hotspots[hotspotCount].moveBy(0);
            hotspots[hotspotCount].clearFlags(128);
            hotspotTimes[hotspotCount] = nTimer;
            // In side view the hotspot copies the player's yOffset.
            if(Game.isSideView())
                hotspots[hotspotCount].yOffset = Actor.player.yOffset;
            hotspotCount++;
            break;

        // Arms the round: success and fail are cinematic ids, turned into indexes later by
        // findCinematicIndex, and the hit state and score start over. Only an interactive round
        // pauses; updateHotspots resumes it once no hotspot is left.
        case 103:
            short nSuccess = GLLib.readShort(data, position);
            position += 2;
            short nFail = GLLib.readShort(data, position);
            position += 2;
            successCinematic = nSuccess;
            failCinematic = nFail;
            hotspotActive = true;
            hotspotHit = false;
            score = 0;
            if(interactive)
            {
                pause();
                break;
            }
            break;

        // An unknown id leaves flagTarget null and nothing changes; 105 sets bit nFlag and 106
        // clears it, so nFlag 3 touches the value 8.
        case 105:
        case 106:
            Actor flagTarget = null;
            short flagTargetId = GLLib.readShort(data, position);
            if(flagTargetId > 0)
                flagTarget = Actor.findUnitById(flagTargetId);
            position += 2;
            short nFlag = GLLib.readShort(data, position);
            if(flagTarget != null)
            {
                if(action == 105)
                    flagTarget.addFlags(1 << nFlag);
                else
                if(action == 106)
                    flagTarget.clearFlags(1 << nFlag);
                break;
            }
            break;

        case 107:
            byte cmdSound = GLLib.readByte(data, position);
            position++;
            byte cmdSoundAction = GLLib.readByte(data, position);
            position++;
            // Action 2 stops the sound. Any other action first resumes a paused sound; only a
            // sound that is not paused is played, and while skipping, action 1 is not started at
            // all.
            if(cmdSoundAction == 2)
            {
                Game.stopSound(cmdSound);
                break;
            }
            if(Game.isSoundPaused(cmdSound))
            {
                Game.resumeSound(cmdSound);
                break;
            }
            if(skipping && cmdSoundAction == 1)
                break;
            Game.playSound(cmdSound, cmdSoundAction);
            break;

        case 108:
            byte type = GLLib.readByte(data, position);
            position++;
            byte intensity = GLLib.readByte(data, position);
            position++;
            byte period = GLLib.readByte(data, position);
            position++;
            Game.startShake(type, intensity, period);
            break;

        case 109:
            short nAngle = GLLib.readShort(data, position);
            // The angle is stored shifted left by 8 bits, so an argument of 2 becomes 512.
            Actor.player.setAngle(nAngle << 8);
            break;

        case 110:
            short nAX = GLLib.readShort(data, position);
            position += 2;
            short nAY = GLLib.readShort(data, position);
            position += 2;
            short nAZ = GLLib.readShort(data, position);
            position += 2;
            short nASpeed = GLLib.readShort(data, position);
            position += 2;
            // Sets player timers 11 to 14 straight to the arguments, without the easing update
            // applies to command 110.
            Actor.player.timers[11] = nAX;
            Actor.player.timers[12] = nAY;
            Actor.player.timers[13] = nAZ;
            Actor.player.timers[14] = nASpeed;
            break;

        case 112:
            Actor nEffectActor = null;
            short nEffectActorID = GLLib.readShort(data, position);
            if(nEffectActorID > 0)
                nEffectActor = Actor.findUnitById(nEffectActorID);
            position += 2;
            short x = GLLib.readShort(data, position);
            position += 2;
            short y = GLLib.readShort(data, position);
            position += 2;
            short vx = GLLib.readShort(data, position);
            position += 2;
            short vy = GLLib.readShort(data, position);
            // Only a unit of kind 0 is changed. timers[0] and [1] get the first point shifted left
            // by 8 and timers[2] and [3] the distance to the second point, so x 10 and vx 30 store
            // 2560 and 20.
            if(nEffectActor != null && nEffectActor.kind == 0)
            {
                if(nEffectActor.timers == null)
                    nEffectActor.timers = new int[4];
                nEffectActor.timers[0] = x << 8;
                nEffectActor.timers[1] = y << 8;
                nEffectActor.timers[2] = vx - x;
                nEffectActor.timers[3] = vy - y;
            }
            break;

        case 113:
            Actor nAttackerGenActor = null;
            short nAttackerGenActorID = GLLib.readShort(data, position);
            if(nAttackerGenActorID > 0)
                nAttackerGenActor = Actor.findUnitById(nAttackerGenActorID);
            position += 2;
            Actor nDefenderGenActor = null;
            short nDefenderGenActorID = GLLib.readShort(data, position);
            if(nDefenderGenActorID > 0)
                nDefenderGenActor = Actor.findUnitById(nDefenderGenActorID);
            // Both ids must resolve to units, or nothing is spawned; the child is aimed at the
            // defender from the attacker's marker point.
            if(nAttackerGenActor != null && nDefenderGenActor != null)
            {
                int nFrame = 0;
                // Stops at the first frame whose marker lookup is non-null. The projectile then
                // starts at worldX, worldY plus Actor.spawnOffset.
                for(int nFramesCount = nAttackerGenActor.getFrameCount(); nFrame < nFramesCount && nAttackerGenActor.getAnimation().collectPoints(nFrame, 0, Actor.spawnOffset) == null; nFrame++);
                int nPosX = nAttackerGenActor.worldX + Actor.spawnOffset[0];
                int nPosY = nAttackerGenActor.worldY + Actor.spawnOffset[1];
                nAttackerGenActor.spawnChildEx(nDefenderGenActor, nPosX, nPosY, 22, 40, 0, 260, 2, 60);
            }
            break;

        case 116:
            short nAnimation = GLLib.readShort(data, position);
            position += 2;
            short nAttack = GLLib.readShort(data, position);
            position += 2;
            short nRange = GLLib.readShort(data, position);
            position += 2;
            short nXPos = GLLib.readShort(data, position);
            position += 2;
            short nYPos = GLLib.readShort(data, position);
            position += 2;
            short nWaypointIdx = GLLib.readShort(data, position);
            position += 2;
            short nVarIndex = GLLib.readShort(data, position);
            position += 2;
            Actor.queueAttack(nAnimation, nAttack, nRange, nWaypointIdx, nXPos);
            break;

        case 117:
            // Enables custom bounds and fills all six values; the array is allocated once and
            // reused by later 117 commands.
            Game.customBoundsEnabled = true;
            if(Game.customBounds == null)
                Game.customBounds = new int[6];
            Game.customBounds[0] = GLLib.readShort(data, position);
            position += 2;
            Game.customBounds[1] = GLLib.readShort(data, position);
            position += 2;
            Game.customBounds[2] = GLLib.readShort(data, position);
            position += 2;
            Game.customBounds[3] = GLLib.readShort(data, position);
            position += 2;
            Game.customBounds[4] = GLLib.readShort(data, position);
            position += 2;
            Game.customBounds[5] = GLLib.readShort(data, position);
            break;

        case 118:
            Actor nGenActor = null;
            short nGenActorID = GLLib.readShort(data, position);
            if(nGenActorID > 0)
                nGenActor = Actor.findUnitById(nGenActorID);
            // A bound host replaces whatever unit the id found, as it does for track targets in
            // update.
            if(target != null)
                nGenActor = target;
            position += 2;
            short nGenType = GLLib.readShort(data, position);
            position += 2;
            if(nGenActor != null)
            {
                // For a vehicle, code 44 calls setupDrawParams(0) and code 33 makes it the
                // player's partner and attacker and moves the player with code 26; every other
                // code, and any code for a non-vehicle, goes to moveBy.
                if(nGenActor.isVehicle())
                {
                    if(nGenType == 44)
                        nGenActor.setupDrawParams(0);
                    else
                    if(nGenType == 33)
                    {
                        Actor.player.partner = nGenActor;
                        Actor.player.attacker = nGenActor;
                        Actor.player.moveBy(26);
                    } else
                    {
                        nGenActor.moveBy(nGenType);
                    }
                } else
                {
                    nGenActor.moveBy(nGenType);
                }
            }
            break;

        case 119:
            byte nSoundGeneric = GLLib.readByte(data, position);
            position++;
            byte nSoundVolume = GLLib.readByte(data, position);
            position++;
            // A volume outside 0 to 100 becomes 100, and the percentage then scales the music or
            // sound setting, so 50 with a music volume of 80 gives 40.
            if(nSoundVolume < 0 || nSoundVolume > 100)
                nSoundVolume = 100;
            if(Game.isMusic(nSoundGeneric))
                SpriteSoundManager.setSoundVolume(nSoundGeneric, (nSoundVolume * Game.musicVolume) / 100);
            else
                SpriteSoundManager.setSoundVolume(nSoundGeneric, (nSoundVolume * Game.soundVolume) / 100);
            break;
        }
        return argSize;
    }

    /**
     * Turns a cinematic id into its index in Game.cinematicIds by linear search. Ids of zero or
     * less and ids not in the table give -1, and with duplicate ids the first index wins; each
     * caller here checks for a negative result before starting anything.
     */
    public static int findCinematicIndex(int key)
    {
        int idx = -1;
        if(key > 0)
        {
            for(int i = 0; i < Game.cinematicIds.length; i++)
            {
                if(Game.cinematicIds[i] != key)
                    continue;
                idx = i;
                break;
            }

        }
        return idx;
    }

    /**
     * Runs the one-shot action chosen by command 42 on its keyframe tick. Ids with no case, such
     * as 13, do nothing.
     */
    private void runAction(int actionId)
    {
        switch(actionId)
        {
        case 0:
            // stop reads this flag and replays the cinematic from its first tick instead of
            // clearing its offsets and host.
            restartRequested = true;
            break;

        case 1:
            // While Game.skipEnabled is set and Game.skipUsed is not, the request sets skipping,
            // which makes update play a tick on every call and suppresses renderer starts and
            // sound action 1; otherwise the menu slot is shown instead.
            if(Game.skipEnabled && !Game.skipUsed)
            {
                skipping = true;
                Game.skipUsed = true;
                break;
            }
            MenuElement.setSlotVisibility(true);
            break;

        case 2:
            Game.showTitleCard();
            break;

        case 3:
            Game.hideTitleCard();
            break;

        case 4:
            if(!Game.isSideView())
                Actor.player.stopMovement();
            Actor.player.resetAnimation();
            break;

        case 5:
            Game.endLevelRequested = true;
            break;

        case 6:
            Game.startTutorial();
            break;

        case 7:
            Game.showObjective();
            break;

        case 8:
            Game.hideObjective();
            break;

        case 9:
            Game.completeObjective();
            break;

        case 10:
            Game.saveProgress();
            break;

        case 11:
            Game.tutorialMode = true;
            break;

        case 12:
            Game.tutorialMode = false;
            Game.tutorialPrompt = false;
            Game.tutorialArrow = false;
            Game.tutorialFinished = true;
            break;

        case 14:
            // Toggles between lighting modes 0 and 1; any other stored mode also becomes 1 only if
            // it was 0, so every non-zero mode turns into 0.
            Game.lightingMode = Game.lightingMode == 0 ? 1 : 0;
            Game.setLightingMode(Game.lightingMode);
            break;

        case 15:
            Actor.player.controlLocked = true;
            break;

        case 16:
            Game.flashScreen(0xffffff);
            break;

        case 17:
            Game.openMap();
            break;

        case 18:
            // Acts only while event bit 0x40 is set and clears it first (-65 keeps every bit but
            // 0x40), so the alert and sound happen once until the bit is set again.
            if((Game.eventFlags & 0x40) != 0)
            {
                Game.eventFlags &= -65;
                Actor.triggerAlert();
                Game.playSfx(6);
            }
            break;

        case 19:
            // Every unit of kind 29 whose stats[12] lies from 7 to 10 gets move code 3 and a
            // sound; if its stats[13] is not -1, an effect using that sequence is made at the
            // unit's position and kept as its partner.
            for(int p = 0; p < Actor.unitCount; p++)
                if(Actor.units[p].kind == 29 && Actor.units[p].stats[12] >= 7 && Actor.units[p].stats[12] <= 10)
                {
                    Actor.units[p].moveBy(3);
                    Game.playSfx(70);
                    if(Actor.units[p].stats[13] != -1)
                    {
                        Actor effect = Actor.createEffect(1, 0, 0, 35, -1, Actor.units[p].stats[13], Actor.units[p].level, 100);
                        effect.setSequenceWithReset(Actor.units[p].stats[13], 1, true);
                        effect.setWorldPosition(Actor.units[p].worldX, Actor.units[p].worldY);
                        Actor.units[p].partner = effect;
                    }
                }

            break;

        case 20:
            // Releasing and nulling the focus sprite lets a later spotlight setting create a fresh
            // overlay.
            if(Actor.focusSprite != null)
            {
                Actor.focusSprite.release();
                Actor.focusSprite = null;
            }
            break;
        }
    }

    /**
     * Resolves the hotspot round while hotspotActive is set: each pass re-places live hotspots
     * against the camera, removes those that were hit or finished, and once a pass finds none
     * left, banks the score and starts the fail or success cinematic.
     */
    private void updateHotspots()
    {
        if(hotspotActive)
        {
            // Counts hotspots still present at the start of this pass, including those removed
            // below, so the round ends only on a later pass that finds every slot null.
            int nActiveHotspots = 0;
            for(int l = 0; l < hotspotCount; l++)
                if(hotspots[l] != null)
                {
                    nActiveHotspots++;
                    hotspots[l].setWorldPosition(Game.cameraX + GLLib.toFixed(hotspotPositions[l][0]), Game.cameraY + GLLib.toFixed(hotspotPositions[l][1]));
                    // State 4 marks the round as hit and removes the hotspot; state 3 removes it
                    // with points; any other state keeps it for the next pass.
                    if(hotspots[l].isInState(4))
                    {
                        hotspotHit = true;
                    } else
                    {
                        if(!hotspots[l].isInState(3))
                            continue;
                        // A hotspot scores 200 when half its starting timer still exceeds its
                        // stats[16], else 100: with a timer of 60, a stats[16] of 20 gives 200 and
                        // 40 gives 100.
                        if(hotspotTimes[l] / 2 > hotspots[l].stats[16])
                            score += 200;
                        else
                            score += 100;
                    }
                    hotspots[l] = null;
                }

            // After a hit, each remaining hotspot not itself in state 4 explodes; they keep their
            // slots and are resolved on later passes.
            if(hotspotHit)
            {
                for(int l = 0; l < hotspotCount; l++)
                    if(hotspots[l] != null && !hotspots[l].isInState(4))
                        hotspots[l].spawnExplosion();

            }
            if(nActiveHotspots == 0)
            {
                // The round's total goes to the level's score, and the HUD shows it.
                Actor.addScore(score);
                Game.updateHud();
                // A hit plays the fail cinematic, otherwise the success one, and an id with no
                // table entry plays nothing; the cinematic is resumed before either starts.
                if(hotspotHit)
                {
                    resume();
                    int idx = findCinematicIndex(failCinematic);
                    if(idx >= 0)
                        Game.playCinematic(idx, true);
                } else
                {
                    resume();
                    int idx = findCinematicIndex(successCinematic);
                    if(idx >= 0)
                        Game.playCinematic(idx, true);
                }
                // Ending the round sets hotspotCount to 0, not -1, and drops the arrays, so a new
                // round needs commands 101 to 103 again.
                hotspotActive = false;
                hotspotGroup = -1;
                hotspotCount = 0;
                hotspots = null;
                hotspotTimes = null;
                hotspotPositions = null;
            }
        }
    }

    /**
     * Loads the track start offsets for the cinematic at index, which is an index and not an
     * id. It binds host as the target that overrides unit lookups. time is left at -1, so
     * nothing plays until reset() sets it to 0.
     */
    public final void begin(int index, Actor host)
    {
        int track = 0;
        target = host;
        time = -1;
        elapsed = 0;
        drivesCamera = false;
        restartRequested = false;
        skipping = false;
        waiting = false;
        restartRequested = false;
        paused = false;
        // Each track's last two bytes hold its first keyframe's offset; update treats a track
        // whose offset reaches length - 2 as finished.
        byte tracks[][] = Game.cinematicTracks[index];
        trackOffsets = null;
        trackOffsets = new int[tracks.length];
        for(track = 0; track < tracks.length; track++)
        {
            byte data[] = tracks[track];
            trackOffsets[track] = GLLib.readShort(data, data.length - 2);
        }

        cinematicIndex = index;
        GLLib.log((new StringBuffer("start cinematic : ")).append(Game.cinematicIds[cinematicIndex]).toString());
    }

    /**
     * Same as begin with no host, so track targets are found by unit type or key.
     */
    public final void startCinematic(int index)
    {
        begin(index, null);
    }

    /**
     * Advances playback by delta. For an interactive round the hotspot check runs before the pause
     * test, so a round paused by command 103 can still finish and resume; otherwise it runs after
     * the tracks. A pause returns early unless skipping, and playback waits while Actor.isBusy
     * reports 21 or 22.
     */
    public final void update(int delta)
    {
        int nTimeDelta = delta;
        if(interactive)
            updateHotspots();
        if(paused && !skipping)
            return;
        if(Actor.isBusy(21) || Actor.isBusy(22))
            return;
        jumpTarget = -1;
        Actor commandTarget = null;
        // Time -1 means loaded but not reset and -2 means stopped; neither plays.
        if(cinematicIndex >= 0 && time >= 0)
        {
            boolean allComplete = true;
            byte nCurrentTrackData[][] = Game.cinematicTracks[cinematicIndex];
            // cinematicTime is the tick being played, taken before time is incremented, so after
            // reset the first tick played is 0.
            int cinematicTime = time;
            // A time scale other than 100 scales the delta as a percentage, so time scale 50 turns 40
            // into 20. A time scale of zero or less leaves the delta unchanged.
            if(Actor.getTimeScale() != 100 && Actor.getTimeScale() > 0)
                nTimeDelta = (Actor.getTimeScale() * nTimeDelta) / 100;
            // Unless skipping, delta piles up in elapsed until it reaches stepThreshold; then 40
            // is taken off, this call's delta is added and a tick plays. With a delta of 16, three
            // calls return early leaving 16, 32 and 48, and the fourth plays a tick and leaves 24.
            if(!skipping && elapsed < stepThreshold)
            {
                elapsed += nTimeDelta;
                return;
            }
            elapsed -= stepThreshold;
            elapsed += nTimeDelta;
            time++;
            // Each track reads only the keyframe at its stored offset on this tick; tracks already
            // at length - 2 are skipped and no longer keep the cinematic alive.
            for(int nTrackId = 0; nTrackId < nCurrentTrackData.length; nTrackId++)
            {
                Actor timeTarget = null;
                byte nTrackData[] = nCurrentTrackData[nTrackId];
                if(trackOffsets[nTrackId] >= nTrackData.length - 2)
                    continue;
                // Byte 0 picks the track kind: 1 drives the camera, 2 targets a unit by the type
                // in bytes 2 and 3, and 3 targets a unit by a key built from that value; other
                // kinds leave timeTarget null.
                byte trackType = nTrackData[0];
                switch(trackType)
                {
                case 1:
                    timeTarget = null;
                    Game.setCameraMode(1);
                    drivesCamera = true;
                    break;

                case 2:
                    short objUnitType = GLLib.readShort(nTrackData, 2);
                    timeTarget = null;
                    if(target != null)
                    {
                        timeTarget = target;
                        // A light-unit host copies stats[16] from the live light unit of that type.
                        if(timeTarget.isLightUnit() && Actor.findUnitByType(objUnitType) != null && Actor.findUnitByType(objUnitType).isLightUnit())
                            timeTarget.stats[16] = Actor.findUnitByType(objUnitType).stats[16];
                    } else
                    {
                        timeTarget = Actor.findUnitByType(objUnitType);
                    }
                    // On tick 0 the target's two lowest extraFlags bits are cleared; -4 keeps
                    // every other bit.
                    if(cinematicTime == 0 && timeTarget != null)
                        timeTarget.extraFlags &= -4;
                    if(timeTarget == null)
                        GLLib.log((new StringBuffer("unknow uid=")).append(objUnitType).append(" in CTRACK OBJ LAYER").toString());
                    break;

                case 3:
                    int unitKey = GLLib.readShort(nTrackData, 2);
                    timeTarget = null;
                    // The key puts the stored id in the upper 16 bits, the cinematic index shifted
                    // by 8 and the track number in the low byte: id 5 in cinematic 2, track 3
                    // gives 327680 + 512 + 3 = 328195.
                    unitKey = (unitKey << 16) + (cinematicIndex << 8) + nTrackId;
                    if(target != null)
                        timeTarget = target;
                    else
                        timeTarget = Actor.findUnitByType(unitKey);
                    if(timeTarget == null)
                        GLLib.log((new StringBuffer("unknow uid=")).append(unitKey).append(" in SI").toString());
                    break;
                }
                int cursor = trackOffsets[nTrackId];
                int nTargetX = 0;
                int nTargetY = 0;
                short nMoveEndTime = -1;
                // A keyframe is a little-endian 16-bit time, a command count byte and the
                // commands, each an opcode byte followed by its arguments. Every command's
                // arguments are passed over even when it does not act, so cursor ends at the next
                // keyframe.
                short nKeyframeTime = (short)((nTrackData[cursor] & 0xff) + ((nTrackData[cursor + 1] & 0xff) << 8));
                cursor += 2;
                int nCommandCount = nTrackData[cursor];
                cursor++;
                for(int nCmdIndex = 0; nCmdIndex < nCommandCount; nCmdIndex++)
                {
                    int nCmdArgsPos = cursor + 1;
                    int nCommand = nTrackData[cursor] & 0xff;
                    // Command 104 picks a unit by id, replacing timeTarget for the rest of this
                    // keyframe and for the track's move below; an id of zero or less leaves it
                    // null. It then eases stats[10] toward the argument, starting from 100 when
                    // stats[10] is negative.
                    if(nCommand == 104)
                    {
                        timeTarget = null;
                        short nActorId = GLLib.readShort(nTrackData, nCmdArgsPos);
                        if(nActorId > 0)
                            timeTarget = Actor.findUnitById(nActorId);
                        nCmdArgsPos += 2;
                        short cmdArg = GLLib.readShort(nTrackData, nCmdArgsPos);
                        nCmdArgsPos += 2;
                        cursor = nCmdArgsPos;
                        if(cinematicTime <= nKeyframeTime)
                        {
                            // The remaining gap is divided by the ticks left, and the keyframe
                            // tick itself closes it: from 100 toward 160 with three ticks to go
                            // adds 20, then 20, then 20.
                            int stepsLeft = (nKeyframeTime - cinematicTime) + 1;
                            if(timeTarget != null)
                            {
                                if(timeTarget.stats[10] < 0)
                                    timeTarget.stats[10] = 100;
                                timeTarget.stats[10] += (cmdArg - timeTarget.stats[10]) / stepsLeft;
                            }
                        }
                        continue;
                    }
                    // Command 110 eases player timers 11 to 14 toward the arguments the same way
                    // and turns off trackingEnabled while it runs.
                    if(nCommand == 110)
                    {
                        short nAX = GLLib.readShort(nTrackData, nCmdArgsPos);
                        nCmdArgsPos += 2;
                        short nAY = GLLib.readShort(nTrackData, nCmdArgsPos);
                        nCmdArgsPos += 2;
                        short nAZ = GLLib.readShort(nTrackData, nCmdArgsPos);
                        nCmdArgsPos += 2;
                        short nASpeed = GLLib.readShort(nTrackData, nCmdArgsPos);
                        nCmdArgsPos += 2;
                        cursor = nCmdArgsPos;
                        if(cinematicTime <= nKeyframeTime)
                        {
                            int stepsLeft = (nKeyframeTime - cinematicTime) + 1;
                            Actor.player.timers[11] += (nAX - Actor.player.timers[11]) / stepsLeft;
                            Actor.player.timers[12] += (nAY - Actor.player.timers[12]) / stepsLeft;
                            Actor.player.timers[13] += (nAZ - Actor.player.timers[13]) / stepsLeft;
                            Actor.player.timers[14] += (nASpeed - Actor.player.timers[14]) / stepsLeft;
                            if(Actor.player.trackingEnabled)
                                Actor.player.trackingEnabled = false;
                        }
                        continue;
                    }
                    // Opcodes 100 and up go to executeCommand, whose returned size moves cursor
                    // past their arguments.
                    if(nCommand >= 100)
                    {
                        cursor = executeCommand(nCommand, nTrackData, nCmdArgsPos, cinematicTime, nKeyframeTime) + nCmdArgsPos;
                        continue;
                    }
                    // Below 100, cursor starts at the first argument and each case advances it by
                    // that command's size; an opcode with no case is taken to have no arguments.
                    cursor = nCmdArgsPos;
                    switch(nCommand)
                    {
                    case 11:
                    case 12:
                    case 21:
                    case 41:
                    case 61:
                        {
                            // Position commands read two signed little-endian shorts and apply
                            // only up to the keyframe tick, recording a target that the move step
                            // after the command loop eases toward; the last such command in a
                            // keyframe wins.
                            int nPosX = (short)((nTrackData[cursor] & 0xff) + ((nTrackData[cursor + 1] & 0xff) << 8));
                            cursor += 2;
                            int nPosY = (short)((nTrackData[cursor] & 0xff) + ((nTrackData[cursor + 1] & 0xff) << 8));
                            cursor += 2;
                            if(cinematicTime <= nKeyframeTime)
                            {
                                // Command 12 gives a centre point, so 400 and 240, half of the 800
                                // and 480 used in the clamps below, are taken off. Commands 11 and
                                // 12 are camera positions; the others set the unit target without
                                // clamping.
                                if(nCommand == 12)
                                {
                                    nPosX -= 400;
                                    nPosY -= 240;
                                }
                                if(nCommand != 11 && nCommand != 12)
                                {
                                    nTargetX = nPosX;
                                } else
                                {
                                    // camera positions are centred on the screen and clamped to the map
                                    int nCamX = nPosX - (Game.screenWidth - Game.baseWidth) / 2;
                                    int nCamY = nPosY - (Game.screenHeight - Game.baseHeight) / 2;
                                    // The upper clamp is layer 4's size less 800 by 480 on an
                                    // ordinary map, or layer 5's size on a wide or tall map;
                                    // values below 0 become 0.
                                    nTargetX = Actor.clampRange(nCamX, 0, !Game.usesWideMap() && !Game.usesTallMap() ? SpriteSoundManager.getLayerWidth(4) - 800 : SpriteSoundManager.getLayerWidth(5));
                                    nPosY = Actor.clampRange(nCamY, 0, !Game.usesWideMap() && !Game.usesTallMap() ? SpriteSoundManager.getLayerHeight(4) - 480 : SpriteSoundManager.getLayerHeight(5));
                                }
                                nTargetY = nPosY;
                                nMoveEndTime = nKeyframeTime;
                            }
                            continue;
                        }

                    case 22:
                    case 62:
                        // Commands from here to 34 act on every tick at or after the keyframe
                        // time. Since a track reads one keyframe per tick, two keyframes with the
                        // same time run on consecutive ticks, and the second still applies these
                        // while its exact-tick commands (42 and 100 and up) are skipped.
                        if(nKeyframeTime <= cinematicTime)
                        {
                            short nSequenceIdx = GLLib.readShort(nTrackData, cursor);
                            byte nFlags = GLLib.readByte(nTrackData, cursor + 2);
                            if(timeTarget != null && timeTarget.getAnimation() != null)
                            {
                                // A flag byte of 0 passes 1, any other value -1; starting a
                                // sequence on the active player also clears its active flag.
                                timeTarget.setSequence(nSequenceIdx, nFlags == 0 ? 1 : -1);
                                if(timeTarget == Actor.player && timeTarget.active)
                                    timeTarget.active = false;
                            }
                        }
                        cursor += 3;
                        continue;

                    case 23:
                    case 63:
                        if(nKeyframeTime <= cinematicTime)
                        {
                            int nFlags = GLLib.readInt(nTrackData, cursor);
                            if(timeTarget != null)
                            {
                                // ORs the 32-bit mask into extraFlags; commands 24 and 64 below
                                // clear the same mask.
                                timeTarget.extraFlags |= nFlags;
                                if(timeTarget.getAnimation() != null)
                                    timeTarget.extraFlags |= nFlags & 3;
                            }
                        }
                        cursor += 4;
                        continue;

                    case 24:
                    case 64:
                        if(nKeyframeTime <= cinematicTime)
                        {
                            int nFlags = GLLib.readInt(nTrackData, cursor);
                            if(timeTarget != null)
                            {
                                timeTarget.extraFlags &= ~nFlags;
                                if(timeTarget.getAnimation() != null)
                                    timeTarget.extraFlags &= ~(nFlags & 3);
                            }
                        }
                        cursor += 4;
                        continue;

                    case 29:
                        if(nKeyframeTime <= cinematicTime)
                        {
                            // The stat index is used as read, so it must fall inside the target's
                            // stats array.
                            short nStatIndex = GLLib.readShort(nTrackData, cursor);
                            short nStatValue = GLLib.readShort(nTrackData, cursor + 2);
                            if(timeTarget != null)
                                timeTarget.stats[nStatIndex] = nStatValue;
                        }
                        cursor += 4;
                        continue;

                    case 31:
                        if(nKeyframeTime <= cinematicTime && timeTarget != null)
                            timeTarget.level = GLLib.readShort(nTrackData, cursor);
                        cursor += 2;
                        continue;

                    case 32:
                        // 32 clears and 33 sets bit nFlagValue of stats[6], so a value of 2
                        // affects the bit worth 4.
                        if(nKeyframeTime <= cinematicTime)
                        {
                            short nFlagValue = GLLib.readShort(nTrackData, cursor);
                            if(timeTarget != null)
                                timeTarget.stats[6] = (short)(timeTarget.stats[6] & ~(1 << nFlagValue));
                        }
                        cursor += 2;
                        continue;

                    case 33:
                        if(nKeyframeTime <= cinematicTime)
                        {
                            short nFlagValue = GLLib.readShort(nTrackData, cursor);
                            if(timeTarget != null)
                                timeTarget.stats[6] = (short)(timeTarget.stats[6] | (1 << nFlagValue));
                        }
                        cursor += 2;
                        continue;

                    case 34:
                        if(nKeyframeTime <= cinematicTime)
                        {
                            // The found unit becomes timeTarget's focus and is also left in
                            // commandTarget, which the next command from 44 to 49 in this update
                            // consumes without applying its settings.
                            commandTarget = Actor.findUnitByType(GLLib.readShort(nTrackData, cursor));
                            if(timeTarget != null && commandTarget != null)
                                timeTarget.setFocusTarget(commandTarget);
                        }
                        cursor += 2;
                        continue;

                    case 42:
                        // One-shot actions fire only on the exact keyframe tick, never on a later
                        // catch-up tick.
                        if(cinematicTime == nKeyframeTime)
                            runAction(GLLib.readShort(nTrackData, cursor));
                        cursor += 2;
                        continue;

                    case 44:
                    case 45:
                    case 46:
                        {
                            // Commands 44 to 46 begin with an unsigned unit type; a bound host
                            // takes the place of the unit it names.
                            int nBaseUnitType = (nTrackData[cursor] & 0xff) + ((nTrackData[cursor + 1] & 0xff) << 8);
                            cursor += 2;
                            if(target != null)
                                commandTarget = target;
                            else
                                commandTarget = Actor.findUnitByType(nBaseUnitType);
                            break;
                        }

                    case 47:
                    case 48:
                    case 49:
                        break;

                    default:
                        continue;
                    }
                    // commands 44 to 49 carry one to three settings
                    // The count is (command - 44) mod 3 + 1: 44 and 47 take one value, 45 and 48
                    // two, and 46 and 49 three. Values are read unsigned, from 0 to 65535.
                    int nSettingCount = (nCommand - 44) % 3 + 1;
                    int setting = -1;
                    int value = -1;
                    int secondValue = -1;
                    if(nSettingCount > 0)
                    {
                        setting = (nTrackData[cursor] & 0xff) + ((nTrackData[cursor + 1] & 0xff) << 8);
                        cursor += 2;
                    }
                    if(nSettingCount >= 2)
                    {
                        value = (nTrackData[cursor] & 0xff) + ((nTrackData[cursor + 1] & 0xff) << 8);
                        cursor += 2;
                    }
                    if(nSettingCount >= 3)
                    {
                        secondValue = (nTrackData[cursor] & 0xff) + ((nTrackData[cursor + 1] & 0xff) << 8);
                        cursor += 2;
                    }
                    // A non-null commandTarget, left by command 34 or found by 44 to 46, is
                    // cleared and the settings are not applied; with none, the settings apply only
                    // on the exact keyframe tick.
                    if(commandTarget != null)
                    {
                        commandTarget = null;
                    } else
                    if(cinematicTime == nKeyframeTime)
                    {
                        // One value: a global switch chosen by setting; 3 and numbers with no case
                        // do nothing.
                        if(nSettingCount == 1)
                        {
                            switch(setting)
                            {
                            case 0:
                                Game.updateHud();
                                break;

                            case 1:
                                Game.setHudMode(0);
                                break;

                            case 2:
                                if(!Game.isSideView())
                                    Actor.player.stopMovement();
                                Actor.player.resetAnimation();
                                break;

                            case 3:
                            default:
                                break;

                            case 4:
                                Actor.player.changeState(3, null);
                                Actor.isPaused = true;
                                break;

                            case 5:
                                Actor.bonusActive = !Actor.bonusActive;
                                break;

                            case 6:
                                Game.saveRequested = true;
                                break;

                            case 7:
                                Game.setControlsLocked(true);
                                Game.refreshLayout();
                                break;
                            }
                        } else
                        if(nSettingCount == 2)
                        {
                            // Two values: setting picks the action and value is its argument,
                            // often a unit type for findUnitByType; a missing unit is ignored,
                            // except that settings 6 and 15 store the null.
                            switch(setting)
                            {
                            case 0:
                                Actor.setTimeScale(value);
                                break;

                            case 1:
                                Actor.resetTimeScale();
                                break;

                            case 2:
                                Actor releasedUnit = Actor.findUnitByType(value);
                                if(releasedUnit != null)
                                    releasedUnit.release();
                                break;

                            case 3:
                                {
                                    Actor activatedUnit = Actor.findUnitByType(value);
                                    if(activatedUnit != null)
                                        activatedUnit.setActive();
                                    break;
                                }

                            case 4:
                                Actor detachedUnit = Actor.findUnitByType(value);
                                if(detachedUnit != null)
                                    detachedUnit.detach();
                                break;

                            case 5:
                                // Damage never drops health below 1: health 30 and value 50 give
                                // max(-20, 1) = 1.
                                Actor.player.health = GLLib.max(Actor.player.health - value, 1);
                                Game.updateHud();
                                break;

                            case 6:
                                Actor.player.owner = Actor.findUnitByType(value);
                                break;

                            case 7:
                                Actor.player.moveBy(value);
                                break;

                            case 8:
                                if(value == 0)
                                    Actor.attackMode = false;
                                else
                                    Actor.attackMode = true;
                                break;

                            case 9:
                                if(value == 0)
                                    Game.alarmEnabled = false;
                                else
                                    Game.alarmEnabled = true;
                                break;

                            case 10:
                                if(value > 0)
                                {
                                    // A positive value also copies SaveState.levelClock, and a value of
                                    // 3 gives a duration of 3000. Zero clears both.
                                    Actor.countdownStart = SaveState.levelClock;
                                    Actor.countdownLength = value * 1000;
                                } else
                                {
                                    Actor.countdownStart = 0;
                                    Actor.countdownLength = 0;
                                }
                                break;

                            case 11:
                                // A value of 50 gives a strength of 1600 / 25 = 64 and a decay of 16.
                                Game.quakeStrength = (value << 5) / 25;
                                Game.quakeDecay = (value << 5) / 25 / 4;
                                Game.quakeActive = true;
                                break;

                            case 12:
                                {
                                    Actor pursuer = Actor.findUnitByType(value);
                                    if(pursuer != null)
                                        pursuer.beginPursuit();
                                    break;
                                }

                            case 13:
                                Actor mover = Actor.findUnitByType(value);
                                if(mover != null)
                                    mover.moveBy(1);
                                if(mover != null && mover.waypoint != null)
                                {
                                    // A waypoint with hitX 0 is swapped for the entry
                                    // ObjectDef.findEntry returns for its width before the timer
                                    // is computed.
                                    if(mover.waypoint.hitX == 0)
                                        mover.waypoint = ObjectDef.findEntry(mover.waypoint.width);
                                    // timers[1] is the fixed-point hitX squared over twice the
                                    // approximate distance to the waypoint, raised to 1 when it
                                    // rounds to 0.
                                    mover.timers[1] = (GLLib.toFixed(mover.waypoint.hitX) * GLLib.toFixed(mover.waypoint.hitX)) / (Actor.approxDistance(mover.waypoint.posX - mover.worldX, mover.waypoint.posY - mover.worldY) * 2);
                                    if(mover.timers[1] == 0)
                                        mover.timers[1] = 1;
                                }
                                Actor.player.moveBy(64);
                                break;

                            case 14:
                                // Value 1 turns aiming on; any other value turns it off.
                                Actor.player.aiming = value == 1;
                                break;

                            case 15:
                                Actor cameraUnit = Actor.findUnitByType(value);
                                Game.setCameraMode(3);
                                Game.cameraTarget = cameraUnit;
                                break;

                            case 16:
                                // Input is enabled only for value 0, so any non-zero value
                                // disables it.
                                Actor.player.inputEnabled = value == 0;
                                break;

                            case 17:
                                Game.objectiveIndex = value;
                                break;

                            case 18:
                                Actor.player.timers[2] = value;
                                break;

                            case 19:
                                Game.stageIndex = value;
                                break;

                            case 20:
                                // Stored shifted left by 8 bits, so 3 becomes 768.
                                Game.scrollSpeed = value << 8;
                                break;
                            }
                        } else
                        if(nSettingCount == 3)
                        {
                            // Three values: setting picks the action, and value and secondValue
                            // are its arguments.
                            switch(setting)
                            {
                            case 0:
                                Actor unit = Actor.findUnitByType(value);
                                if(unit != null)
                                {
                                    // The new level goes both to level and, as a short, to
                                    // stats[9].
                                    unit.level = secondValue;
                                    unit.stats[9] = (short)secondValue;
                                }
                                break;

                            case 1:
                                Actor targetUnit = Actor.findUnitByType(value);
                                if(targetUnit != null)
                                {
                                    // secondValue is a cinematic id. reset() is needed after startCinematic
                                    // so that time becomes 0 and the unit's cinematic actually
                                    // runs.
                                    int nCinematicIndex = findCinematicIndex(secondValue);
                                    if(nCinematicIndex >= 0)
                                    {
                                        targetUnit.effect = new Cinematic();
                                        targetUnit.effect.startCinematic(nCinematicIndex);
                                        targetUnit.effect.reset();
                                    }
                                }
                                break;

                            case 2:
                                // The old zone is saved before the new pair is stored; the pair 0,
                                // 0 is recorded but triggers no teleport.
                                Game.previousZone[0] = Game.currentZone[0];
                                Game.previousZone[1] = Game.currentZone[1];
                                Game.currentZone[0] = value;
                                Game.currentZone[1] = secondValue;
                                if(value != 0 || secondValue != 0)
                                {
                                    Actor.player.teleportPending = true;
                                    Actor.player.moveBy(64);
                                    Actor.clearSlot(0);
                                    Actor.clearSlot(1);
                                    Game.clearInput();
                                }
                                break;

                            case 3:
                                Game.respawnX = value;
                                Game.respawnY = secondValue;
                                break;

                            case 4:
                                Actor alertedUnit = Actor.findUnitByType(value);
                                if(alertedUnit != null)
                                    alertedUnit.alertFlag = secondValue;
                                break;

                            case 5:
                                // A full-screen overlay sprite is made only when none exists; each
                                // highlighted unit keeps its old level in tileHeight before being
                                // raised, the player and the first unit to 200 and the second to
                                // 199. reset and action 20 release the overlay.
                                if(Actor.focusSprite == null)
                                    Actor.createSprite(0, 0, Game.screenWidth, Game.screenHeight, 198, 0xc0000000);
                                Actor.spotlightActive = true;
                                Actor unitLeft = Actor.findUnitByType(value);
                                Actor unitRight = Actor.findUnitByType(secondValue);
                                if(unitLeft != null)
                                {
                                    unitLeft.tileHeight = unitLeft.level;
                                    unitLeft.addFlags(0x400000);
                                    unitLeft.level = 200;
                                }
                                if(unitRight != null)
                                {
                                    unitRight.tileHeight = unitRight.level;
                                    unitRight.addFlags(0x400000);
                                    unitRight.level = 199;
                                }
                                Actor.player.tileHeight = Actor.player.level;
                                Actor.player.level = 200;
                                Actor.player.addFlags(0x400000);
                                break;
                            }
                        }
                    }
                }
                // Processing of the remaining tracks stops if this instance was stopped while
                // running this track's commands.
                if(isFinished())
                    return;
                // The offset moves to the next keyframe only once the keyframe's time is reached
                // or passed; before that it stays, so the same keyframe is re-read each tick and
                // its easing commands close the gap step by step.
                if(nKeyframeTime == cinematicTime)
                    trackOffsets[nTrackId] = cursor;
                else
                if(nKeyframeTime < cinematicTime)
                    trackOffsets[nTrackId] = cursor;
                // One unfinished track keeps allComplete false and the cinematic running.
                if(trackOffsets[nTrackId] < nTrackData.length - 2)
                    allComplete = false;
                // Movement happens only when a position command applied on this tick.
                if(nMoveEndTime < 0)
                    continue;
                if(trackType == 1)
                {
                    // Camera and unit targets are eased in fixed point with 8 fractional bits: a
                    // camera at 0 heading for 100 with four ticks left moves by 25600 / 4 = 6400.
                    Game.cameraX += ((nTargetX << 8) - Game.cameraX) / (nMoveEndTime - cinematicTime + 1);
                    Game.cameraY += ((nTargetY << 8) - Game.cameraY) / (nMoveEndTime - cinematicTime + 1);
                    continue;
                }
                // A paused cinematic reaches this point only while skipping, and then moves no
                // unit.
                if(timeTarget != null && !paused)
                {
                    int nMoveSpeedX = ((nTargetX << 8) - timeTarget.worldX) / (nMoveEndTime - cinematicTime + 1);
                    int nMoveSpeedY = ((nTargetY << 8) - timeTarget.worldY) / (nMoveEndTime - cinematicTime + 1);
                    if(Game.isSideView())
                    {
                        // In side view the X target is scaled from the 800-wide base to
                        // screenWidth and only worldX moves toward it; the Y target drives yOffset
                        // instead of worldY, and a Y target of -1 leaves yOffset alone.
                        int distanceX = ((nTargetX << 8) * Game.screenWidth) / 800 - timeTarget.worldX;
                        int stepY = ((nTargetY << 8) - timeTarget.yOffset) / (nMoveEndTime - cinematicTime + 1);
                        timeTarget.worldX += distanceX / (nMoveEndTime - cinematicTime + 1);
                        if(nTargetY != -1)
                            timeTarget.yOffset += stepY;
                    } else
                    {
                        // Outside side view the unit steps by the per-tick share of the remaining
                        // distance; flag 0x100000 is set either way, and the player then syncs its
                        // position.
                        timeTarget.setWorldPosition(timeTarget.worldX + nMoveSpeedX, timeTarget.worldY + nMoveSpeedY);
                    }
                    timeTarget.addFlags(0x100000);
                    if(timeTarget == Actor.player && !Game.isSideView())
                        Actor.player.syncPosition();
                }
            }

            // jumpTarget is an index, not an id: playback stops, the new cinematic is loaded and
            // reset, and one update with GLLib.frameTime runs within this call.
            if(jumpTarget != -1)
            {
                stop();
                startCinematic(jumpTarget);
                reset();
                jumpTarget = -1;
                update(GLLib.frameTime);
            } else
            if(allComplete)
            {
                // Playback ends when every track has reached its end; a cinematic with no tracks
                // stops on its first played tick.
                stop();
            }
        }
        if(!interactive)
            updateHotspots();
    }

    /**
     * Starts playback after begin by setting time to 0, ends any skip, and releases a spotlight
     * overlay left behind.
     */
    public final void reset()
    {
        skipping = false;
        time = 0;
        if(Actor.focusSprite != null)
        {
            Actor.focusSprite.release();
            Actor.focusSprite = null;
        }
    }

    /**
     * Ends playback: time -2 makes isFinished true, the menu slot is hidden, and the renderer is
     * freed unless it is in state 3. A camera-driving cinematic returns the camera to mode 0 and
     * drops camera zones the player's body box no longer overlaps. With restartRequested set,
     * begin reloads the same index and time is set to 0, so it replays without a reset call; begin
     * also clears the request, so it restarts once.
     */
    public final void stop()
    {
        MenuElement.setSlotVisibility(false);
        if(Game.renderer != null && !Game.renderer.isInState(3))
        {
            Game.renderer.free();
            Game.renderer = null;
        }
        waiting = false;
        skipping = false;
        time = -2;
        if(drivesCamera)
        {
            if(Actor.cameraZoneA != null && !Actor.intersects(Actor.player.bodyBox, Actor.cameraZoneA.bounds))
            {
                Actor.cameraZoneA.clearFlags(64);
                Actor.cameraZoneA = null;
            }
            if(Actor.cameraZoneB != null && !Actor.intersects(Actor.player.bodyBox, Actor.cameraZoneB.bounds))
            {
                Actor.cameraZoneB.clearFlags(64);
                Actor.cameraZoneB = null;
            }
            Game.setCameraMode(0);
        }
        if(restartRequested)
        {
            elapsed = 0;
            waiting = false;
            begin(cinematicIndex, target);
            time = 0;
        } else
        {
            // Without a restart, cinematicIndex is kept, so isFinished relies on time staying -2
            // until begin and reset run again.
            trackOffsets = null;
            target = null;
        }
    }

    /**
     * paused makes update return early unless skipping; waiting is what isWaiting reports.
     */
    public final void pause()
    {
        paused = true;
        waiting = true;
    }

    /**
     * Clears both flags set by pause; updateHotspots calls it when a round ends.
     */
    public final void resume()
    {
        paused = false;
        waiting = false;
    }

    public final boolean isWaiting()
    {
        return waiting;
    }

    /**
     * Running means loaded and reset: after begin alone time is -1, so the cinematic is neither
     * running nor finished.
     */
    public final boolean isRunning()
    {
        return cinematicIndex >= 0 && time >= 0;
    }

    /**
     * True before any begin and after a stop; a cinematic that restarted inside stop is not
     * finished.
     */
    public final boolean isFinished()
    {
        return cinematicIndex < 0 || time == -2;
    }

    /**
     * Points gathered in the current hotspot round, 100 or 200 per hotspot, added to the level
     * score when the round ends.
     */
    private int score;
    /**
     * Hotspots placed by command 102, at most 10; -1 before any round.
     */
    private int hotspotCount;
    private int successCinematic;
    private int failCinematic;
    /**
     * Per track, the byte offset of the next keyframe to read; null after a stop without restart.
     */
    private int trackOffsets[];
    /**
     * Index into Game.cinematicTracks, or -1 before begin.
     */
    private int cinematicIndex;
    /**
     * -1 after begin, -2 after stop, otherwise the next tick to play.
     */
    public int time;
    /**
     * Scaled delta not yet turned into ticks.
     */
    private int elapsed;
    public boolean waiting;
    private boolean paused;
    public boolean skipping;
    private boolean restartRequested;
    /**
     * Host bound by begin; when set it stands in for the unit lookups of track kinds 2 and 3,
     * commands 44 to 46 and command 118.
     */
    private Actor target;
    /**
     * Set by a camera track; stop uses it to hand the camera back.
     */
    private boolean drivesCamera;
    private int jumpTarget;
    private boolean hotspotActive;
    private boolean interactive;
    private int hotspotGroup;
    /**
     * Hotspot actors, their starting timers and their screen-relative offsets share one index and
     * are allocated by command 101.
     */
    private Actor hotspots[];
    private int hotspotTimes[];
    private int hotspotPositions[][];
    private boolean hotspotHit;
    private static int speedLimit = 25;
    /**
     * Scaled delta needed per tick while not skipping.
     */
    private static int stepThreshold = 40;
    static final byte argSizes[] = {
        16, 4, 10, 4, 4, 4, 4, 2, 3, 4, 
        8, 4, 10, 4, 10, 1, 14, 12, 4, 2
    };

}
