/*
 * Keeps two kinds of saved state. One is a persistent 63-byte record of settings and progress,
 * read and written through GLLib's record store helpers, with fields addressed by number. The load
 * methods call openRecord first; before that, writeField only logs and readField returns -1. The
 * other is an in-memory level snapshot. takeSnapshot packs the non-player actors into saveBuffer
 * according to per-kind flags and copies game values into saveValues. restoreSnapshot reloads the
 * level and reads everything back in the same order. releaseSnapshot then keeps, refreshes or
 * drops the snapshot depending on Game.saveFlags bits 4 and 8. The age gate uses a separate
 * one-byte record.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

public final class SaveState {
    /**
     * Actor records from takeSnapshot: a group short followed by the parts chosen by
     * getSnapshotFlags, ended by a zero group. restoreSnapshot walks it with saveOffset in the
     * same order.
     */
    static byte[] saveBuffer;
    private static int saveOffset;
    /**
     * Fifty slots: 0 to 14 hold timer, score, coins, power-up flags, level stats, wave and time.
     * 15 to 26 hold player and partner motion. 27 to 39 hold health, sequence, flags, bonuses,
     * clock, modes and leader health. 40 to 49 hold the grid.
     */
    private static int[] saveValues;
    private static byte[] rmsRecord;
    static int unusedCounter;
    static int levelClock;
    /**
     * Stored inverted in field 16, where 0 means the record was just created.
     */
    static boolean isNewRecord;
    static int savedCoins;
    static int savedLevel;
    static int savedDifficulty;
    static int[] savedBestScores;
    private static boolean snapshotTaken;
    static int bonus1;
    static int bonus2;
    static int bonus3;
    static int bonus4;
    static int bonus5;
    private static int savedSelection;
    private static int[] savedSlotValues;
    private static boolean[] savedFlagTable;
    private static int[] snapshotFlagTable;
    private static String recordName;
    private static int unusedIndex;
    // The level's score, the coins picked up in it and the coins owned, encoded as Game.addEncoded
    // keeps them; best scores decoded, by level index. save() puts coins, best scores and
    // Game.unlockedLevel in the record.
    static int score;
    static int coins;
    static int levelCoins;
    static int[] bestScores;
    // Bit 1: the shop tutorial has been seen.
    static int tutorialFlags;
    // Set by Game; the options' buy button is disabled while it is true.
    static boolean purchaseLocked;

    /**
     * Writes fields 11, 12, 13 and 9. When flushing, flushRecord also clears the new-record
     * marker.
     */
    public static void saveMenuSettings(boolean flush) {
        writeField(11, Game.soundOn ? 1 : 0);
        writeField(12, Game.musicVolume);
        writeField(13, Game.soundVolume);
        writeField(9, Game.language);

        if (flush) {
            flushRecord();
        }
    }

    /**
     * Writes the seed to field 14. It goes through writeRecord rather than flushRecord, so field
     * 16 is left as it is.
     */
    public static void saveExtraSettings(boolean flush) {
        writeField(14, Game.seed);
        if (flush) {
            writeRecord();
        }
    }

    /**
     * Calls openRecord first, so when no record exists the defaults are built and written before
     * being read back here.
     */
    public static void loadMenuSettings(boolean ignored) {
        openRecord();
        Game.soundOn = readField(11) == 1;
        Game.musicVolume = readField(12);
        Game.soundVolume = readField(13);
        Game.language = readField(9);
        Game.seed = readField(14);
    }

    public static void saveGameState(boolean flush) {
        // 0 marks a new record. loadGameState reads it back into both isNewRecord and
        // snapshotTaken.
        writeField(16, isNewRecord ? 0 : 1);
        writeField(17, Game.packValue(Game.selectedIndex));
        writeField(18, Game.selectedMode);
        writeField(19, savedCoins);
        writeField(20, savedLevel);
        writeField(37, savedDifficulty);
        writeField(38, Actor.rank);
        // Best scores go to fields 21 to 28, between field 20 and field 37.
        for (int i = 0; i < savedBestScores.length; i++) {
            writeField(i + 21, savedBestScores[i]);
        }
        if (flush) {
            flushRecord();
        }
    }

    public static void loadGameState(boolean ignored) {
        openRecord();
        Game.selectedIndex = readField(17);
        Game.selectedMode = readField(18);
        isNewRecord = readField(16) == 0;
        snapshotTaken = readField(16) == 0;
        savedCoins = readField(19);
        savedLevel = readField(20);
        savedDifficulty = readField(37);
        Actor.rank = readField(38);
        for (int i = 0; i < savedBestScores.length; i++) {
            savedBestScores[i] = readField(i + 21);
        }
    }

    /**
     * Leaves savedCoins and Game.selectedIndex alone, so saveGameState stores their current values
     * with the cleared level data.
     */
    public static void resetGameState(boolean flush) {
        Game.selectedMode = 0;
        savedLevel = 0;
        savedDifficulty = 1;
        Actor.rank = 0;
        for (int i = 0; i < savedBestScores.length; i++) {
            savedBestScores[i] = 0;
        }
        saveGameState(flush);
    }

    // Fields up to 15 are stored as single bytes, higher fields as shorts after them
    private static void writeField(int fieldId, int value) {
        // Example: field 20 goes to offset ((20 - 15) << 1) + 15 = 25, covering bytes 25 and 26.
        // Field 15 is the byte at offset 15, so offset 16 is never used. Field 38 ends at byte 62,
        // the last byte of the 63-byte record.
        if (rmsRecord == null) {
            GLLib.log("m_RmsMenu is null!");
        } else if (fieldId > 15) {
            GLLib.writeShort(rmsRecord, ((fieldId - 15) << 1) + 15, value);
        } else {
            GLLib.writeByte(rmsRecord, fieldId, value);
        }
    }

    /**
     * Bytes one actor takes in the snapshot buffer: 2 for the group, +4 for position, +4 for extra
     * flags, +2 for state, +6 for animation and 2 per stat. Example: flags 36 with 3 stats
     * gives 2 + 4 + 6 = 12.
     */
    public static int getSnapshotSize(int kind, int statCount) {
        // Follows the same order takeSnapshot writes. Flag 2 sets size to 6 rather than adding,
        // which equals 2 + 4. The stats term matches takeSnapshot when statCount is the actor's
        // stats length.
        int flags = getSnapshotFlags(kind);
        int size = 2;
        if ((flags & 2) != 0) size = 6;
        if ((flags & 4) != 0) size += 4;
        if ((flags & 8) != 0) size += 2;
        if ((flags & 16) != 0) size += 6;
        if ((flags & 32) != 0) {
            size += statCount << 1;
        }
        return size;
    }

    /**
     * Resets every field to its default and writes the record, but carries the seed across,
     * because initDefaults does not set it and it is rewritten to field 14 afterwards. Does
     * nothing until a record has been opened.
     */
    public static void restoreAndSave() {
        if (rmsRecord != null) {
            int seed = Game.seed;
            initDefaults();
            Game.seed = seed;
            writeField(14, Game.seed);
            writeRecord();
        }
    }

    private static int readField(int fieldId) {
        short value;
        if (rmsRecord == null) {
            GLLib.log("m_RmsMenu is null!");
            value = -1;
        } else if (fieldId > 15) {
            value = GLLib.readShort(rmsRecord, ((fieldId - 15) << 1) + 15);
        } else {
            value = GLLib.readByte(rmsRecord, fieldId);
        }
        return value;
    }

    /**
     * Scans all seven (kind, flags) pairs, so a later match would win. A kind not in the table
     * gives 0, and only the 2-byte group is stored for it. Example: kind 4 gives 36, which means
     * extra flags and stats.
     */
    private static int getSnapshotFlags(int kind) {
        int flags = 0;
        for (int i = 0; i < 7; i++) {
            if (kind == snapshotFlagTable[i << 1]) {
                flags = snapshotFlagTable[(i << 1) + 1];
            }
        }
        return flags;
    }

    /**
     * When nothing is stored, a blank 63-byte record is allocated before initDefaults, because
     * writeField needs it. It is then filled with defaults and a fresh seed and written at once,
     * and the new-record marker is set.
     */
    private static void openRecord() {
        rmsRecord = GLLib.rmsRead("TASM2", "?gkR{]w");
        if (rmsRecord == null) {
            rmsRecord = new byte[63];
            initDefaults();
            Game.seed = Game.newSeed();
            saveExtraSettings(false);
            writeRecord();
            isNewRecord = true;
        }
    }

    /**
     * The first flush after a record is created clears the marker and writes 1 into field 16.
     * Later flushes only write.
     */
    private static void flushRecord() {
        if (isNewRecord) {
            isNewRecord = false;
            writeField(16, !isNewRecord ? 1 : 0);
        }
        writeRecord();
    }

    /**
     * A record store failure is only logged. The in-memory record keeps the values.
     */
    private static void writeRecord() {
        try {
            GLLib.rmsWrite("TASM2", rmsRecord, "?gkR{]w");
        } catch (javax.microedition.rms.RecordStoreException e) {
            GLLib.log("Exception from Write rms!");
        }
    }

    /**
     * Both saves run with flush false, so the defaults land in the record array only. The caller
     * writes them to storage.
     */
    private static void initDefaults() {
        Game.language = 1;
        Game.soundOn = true;
        Game.musicVolume = 50;
        Game.soundVolume = 50;
        savedDifficulty = 1;
        Actor.rank = 0;
        saveMenuSettings(false);
        resetGameState(false);
        isNewRecord = true;
        writeField(16, !isNewRecord ? 1 : 0);
    }

    public static void takeSnapshot() {
        // With bit 8 set the actor part is skipped, so saveBuffer keeps the actors from the
        // previous snapshot.
        if ((Game.saveFlags & 8) == 0) {
            // Save actor states
            saveOffset = 0;
            for (int i = 0; i < Actor.enemyCount; i++) {
                if (Actor.enemies[i] != Actor.player) {
                    // The first actor with no group or a group of 6000 or more ends the list with
                    // a zero terminator. If no such actor appears before enemyCount, no terminator
                    // is written.
                    if (Actor.enemies[i].group == -1 || Actor.enemies[i].group >= 6000) {
                        Game.writeShort(saveBuffer, saveOffset, 0);
                        saveOffset += 2;
                        break;
                    }
                    Actor actor = Actor.enemies[i];
                    int flags = getSnapshotFlags(actor.kind);
                    Game.writeShort(saveBuffer, saveOffset, actor.group);
                    saveOffset += 2;
                    if ((flags & 2) != 0) {
                        // Positions are stored as whole units and the 8 fractional bits are
                        // dropped. Example: 0x1280 is saved as 0x12 and restored as 0x1200.
                        Game.writeShort(saveBuffer, saveOffset, actor.worldX >> 8);
                        saveOffset += 2;
                        Game.writeShort(saveBuffer, saveOffset, actor.worldY >> 8);
                        saveOffset += 2;
                    }
                    if ((flags & 4) != 0) {
                        Game.writeInt(saveBuffer, saveOffset, actor.extraFlags);
                        saveOffset += 4;
                    }
                    if ((flags & 8) != 0) {
                        Game.writeShort(saveBuffer, saveOffset, actor.state);
                        saveOffset += 2;
                    }
                    if ((flags & 16) != 0) {
                        Game.writeShort(saveBuffer, saveOffset, actor.getSequence());
                        saveOffset += 2;
                        Game.writeShort(saveBuffer, saveOffset, actor.getFrame());
                        saveOffset += 2;
                        Game.writeShort(saveBuffer, saveOffset, actor.getLoopCount());
                        saveOffset += 2;
                    }
                    // Stats are written only when the actor has a stats array. restoreSnapshot
                    // checks the same condition before reading them.
                    if ((flags & 32) != 0 && actor.stats != null) {
                        for (int j = 0; j < actor.stats.length; j++) {
                            Game.writeShort(saveBuffer, saveOffset, actor.stats[j]);
                            saveOffset += 2;
                        }
                    }
                }
            }
        }

        // Save game state values
        saveValues = new int[50];
        saveValues[0] = Game.timer;
        saveValues[1] = score;
        saveValues[2] = coins;
        saveValues[3] = Game.hasShield ? 1 : 0;
        saveValues[4] = Game.hasSpeed ? 1 : 0;
        saveValues[5] = Game.hasRage ? 1 : 0;
        saveValues[6] = Game.hasLevelStats ? 1 : 0;
        if (Game.hasLevelStats) {
            saveValues[7] = Game.levelStats[0];
            saveValues[8] = Game.levelStats[1];
            saveValues[9] = Game.levelStats[2];
            saveValues[10] = Game.levelStats[3];
            saveValues[11] = Game.levelStats[4];
            saveValues[12] = Game.levelStats[5];
        }
        saveValues[13] = Game.waveCount;
        saveValues[14] = Game.timeLeft;
        saveValues[15] = Actor.player.velX;
        saveValues[16] = Actor.player.velY;
        saveValues[17] = Actor.player.accel;
        saveValues[18] = Actor.player.worldX;
        saveValues[19] = Actor.player.worldY;
        saveValues[20] = Actor.player.yOffset;

        if (Game.isCoopMode()) {
            saveValues[21] = Actor.player.partner.velX;
            saveValues[22] = Actor.player.partner.velY;
            saveValues[23] = Actor.player.partner.accel;
            saveValues[24] = Actor.player.partner.worldX;
            saveValues[25] = Actor.player.partner.worldY;
            saveValues[26] = Actor.player.partner.yOffset;
        }

        saveValues[28] = Actor.player.getSequence();
        saveValues[29] = Actor.player.extraFlags;
        saveValues[27] = Actor.player.health;
        saveValues[30] = Actor.stat;
        saveValues[31] = bonus1;
        saveValues[32] = bonus2;
        saveValues[33] = bonus3;
        saveValues[34] = bonus4;
        saveValues[35] = bonus5;
        saveValues[36] = levelClock;
        saveValues[37] = Actor.player.isAltMode ? 1 : 0;
        saveValues[38] = Actor.player.isLocked ? 1 : 0;
        if (Actor.leader != null) {
            saveValues[39] = Actor.leader.health;
        }
        // i / 2 of 0 or 1 is skipped, so only grid rows 2 to 4 are saved and slots 40 to 43 stay
        // zero. restoreSnapshot copies all ten back, so rows 0 and 1 come back as zero.
        for (int i = 0; i < 10; i++) {
            if (i / 2 != 0 && i / 2 != 1) {
                saveValues[i + 40] = Actor.grid[i / 2][i % 2];
            }
        }

        snapshotTaken = true;
        savedSelection = Game.selection;

        // Element-wise copies sized 26 and 10 by the static block. Actor.flagTable and
        // Game.slotValues need at least that many elements.
        for (int i = 0; i < savedFlagTable.length; i++) {
            savedFlagTable[i] = Actor.flagTable[i];
        }
        for (int i = 0; i < savedSlotValues.length; i++) {
            savedSlotValues[i] = Game.slotValues[i];
        }
    }

    public static void restoreSnapshot() {
        // Without a snapshot nothing is touched.
        if (!snapshotTaken) {
            GLLib.log("NO record!");
            return;
        }
        // snapshotTaken can be true from field 16 in loadGameState while no values are held in
        // memory. In that case only the restart steps after this block run.
        if (saveValues != null) {
            Actor.resetGame();
            Game.resetLevelState();
            // The level is reloaded first so the actor list is repopulated. The walk below then
            // pairs those actors with saved records by group, in order.
            Game.loadLevel(Game.pendingLevel);

            saveOffset = 0;
            // Restore actor states
            boolean gotRecord = false;
            for (int i = 0; i < Actor.enemyCount; i++) {
                if (Actor.enemies[i] != Actor.player) {
                    if (Actor.enemies[i].group == -1 || Actor.enemies[i].group >= 6000) {
                        break;
                    }
                    // A negative group skips its 2 bytes. A zero group releases this actor and,
                    // because saveOffset stays put, every later one too; before any match it drops
                    // the pending state instead. A larger saved group releases the actor and
                    // retries the same record on the next one. Example: saved 5, 7 against actors
                    // 5, 6, 7 matches 5, releases 6 and matches 7.
                    short savedGroup = Game.readShort(saveBuffer, saveOffset);
                    if (savedGroup < 0) {
                        saveOffset += 2;
                    } else if (savedGroup == 0) {
                        if (!gotRecord) {
                            Game.pendingState = null;
                            Game.pendingBuffer = null;
                            break;
                        }
                        Actor.enemies[i].release();
                    } else {
                        if (Actor.enemies[i].group > savedGroup) {
                            GLLib.debugTrace();
                        } else if (Actor.enemies[i].group < savedGroup) {
                            Actor.enemies[i].release();
                            continue;
                        }

                        saveOffset += 2;
                        Actor actor = Actor.enemies[i];
                        int flags = getSnapshotFlags(actor.kind);
                        if ((flags & 2) != 0) {
                            actor.worldX = Game.readShort(saveBuffer, saveOffset) << 8;
                            saveOffset += 2;
                            actor.worldY = Game.readShort(saveBuffer, saveOffset) << 8;
                            saveOffset += 2;
                        }
                        if ((flags & 4) != 0) {
                            actor.extraFlags = Game.readInt(saveBuffer, saveOffset);
                            saveOffset += 4;
                        }
                        if ((flags & 8) != 0) {
                            // The saved state is applied through moveBy rather than assigned.
                            actor.moveBy(Game.readShort(saveBuffer, saveOffset));
                            saveOffset += 2;
                        }
                        if ((flags & 16) != 0) {
                            short seq = Game.readShort(saveBuffer, saveOffset);
                            saveOffset += 2;
                            short frame = Game.readShort(saveBuffer, saveOffset);
                            saveOffset += 2;
                            short loops = Game.readShort(saveBuffer, saveOffset);
                            saveOffset += 2;
                            // The stored loop count is passed back plus one.
                            actor.setSequence(seq, loops + 1);
                            actor.setFrame(frame);
                        }
                        if ((flags & 32) != 0 && actor.stats != null) {
                            for (int j = 0, len = actor.stats.length; j < len; j++) {
                                actor.stats[j] = Game.readShort(saveBuffer, saveOffset);
                                saveOffset += 2;
                            }
                        }
                        Actor.enemies[i].attacker = null;
                        gotRecord = true;
                    }
                }
            }

            // Restore game state values
            Game.timerStart = Game.timer = saveValues[0];
            score = saveValues[1];
            coins = saveValues[2];
            Game.hasShield = saveValues[3] != 0;
            Game.hasSpeed = saveValues[4] != 0;
            Game.hasRage = saveValues[5] != 0;
            Game.hasLevelStats = saveValues[6] != 0;
            if (Game.hasLevelStats) {
                // A fresh array is created, so any levelStats array held before is not written
                // into.
                Game.levelStats = new int[6];
                Game.levelStats[0] = saveValues[7];
                Game.levelStats[1] = saveValues[8];
                Game.levelStats[2] = saveValues[9];
                Game.levelStats[3] = saveValues[10];
                Game.levelStats[4] = saveValues[11];
                Game.levelStats[5] = saveValues[12];
            }
            // The wave count is restored only when hasWaveChange allows it.
            if (Game.hasWaveChange()) {
                Game.waveCount = saveValues[13];
                Game.setWaveCount(Game.waveCount);
            }
            Game.timeLeft = saveValues[14];
            Actor.player.velX = saveValues[15];
            Actor.player.velY = saveValues[16];
            Actor.player.accel = saveValues[17];
            Actor.player.worldX = saveValues[18];
            Actor.player.worldY = saveValues[19];
            Actor.player.yOffset = saveValues[20];

            if (Game.isCoopMode()) {
                // The partner is looked up by the type in player.stats[12], not through
                // player.partner, which the save used.
                Actor partner = Actor.findUnitByType(Actor.player.stats[12]);
                if (partner != null) {
                    partner.velX = saveValues[21];
                    partner.velY = saveValues[22];
                    partner.accel = saveValues[23];
                    partner.worldX = saveValues[24];
                    partner.worldY = saveValues[25];
                    partner.yOffset = saveValues[26];
                }
            }

            Actor.player.health = saveValues[27];
            Actor.player.setSequence(saveValues[28], 1);
            Actor.player.extraFlags = saveValues[29];
            Actor.stat = saveValues[30];
            bonus1 = saveValues[31];
            bonus2 = saveValues[32];
            bonus3 = saveValues[33];
            bonus4 = saveValues[34];
            bonus5 = saveValues[35];
            levelClock = saveValues[36];
            Actor.player.isAltMode = saveValues[37] == 1;
            Actor.player.isLocked = saveValues[38] == 1;
            if (Actor.leader != null) {
                Actor.leader.health = saveValues[39];
            }
            for (int i = 0; i < 10; i++) {
                Actor.grid[i / 2][i % 2] = saveValues[i + 40];
            }
            for (int i = 0; i < savedSlotValues.length; i++) {
                Game.slotValues[i] = savedSlotValues[i];
            }
        }

        // Bit 4 marks that a restore has run. releaseSnapshot's second branch clears it.
        Game.saveFlags |= 4;
        if (Game.isCoopMode()) {
            Game.restartCoopLevel(saveValues != null);
        } else {
            Game.restartLevel();
        }
        Actor.player.updateBounds(100);
        if (Actor.player.checkBox(Actor.player.bodyBox, false) == 0) {
            Actor.player.clearPosition();
        }

        Game.refreshHud();
        for (int i = 0; i < 6; i++) {
            SpriteSoundManager.resetCellAnim(i);
        }
        Game.setSelection(savedSelection);

        // Flags are copied back last, after setSelection.
        for (int i = 0; i < savedFlagTable.length; i++) {
            Actor.flagTable[i] = savedFlagTable[i];
        }
    }

    // Whether a snapshot has been taken
    static boolean hasSnapshot() {
        return snapshotTaken;
    }

    /**
     * Picks one of three paths from Game.saveFlags, checking bit 8 before bit 4.
     */
    static void releaseSnapshot() {
        // Bit 8 re-applies the player values from the last snapshot, then snapshots again. Bit 8
        // is still set during that takeSnapshot call, so the actor buffer is kept. Afterwards bit
        // 8 is swapped for bit 64.
        if ((Game.saveFlags & 8) != 0) {
            Game.setSelection(-1);
            Actor.player.health = saveValues[27];
            Actor.stat = saveValues[30];
            bonus1 = saveValues[31];
            bonus2 = saveValues[32];
            bonus3 = saveValues[33];
            bonus4 = saveValues[34];
            bonus5 = saveValues[35];
            levelClock = saveValues[36];
            Actor.player.isAltMode = saveValues[37] == 1;
            Actor.player.isLocked = saveValues[38] == 1;

            for (int i = 0; i < 10; i++) {
                Actor.grid[i / 2][i % 2] = saveValues[i + 40];
            }

            takeSnapshot();
            Game.saveFlags = (Game.saveFlags & ~8) | 64;
        } else if ((Game.saveFlags & 4) != 0) {
            Actor.clearState();
            Game.pendingState = null;
            Game.pendingBuffer = null;
            Game.pendingReady = false;
            Game.saveFlags = (Game.saveFlags & ~4);
        } else {
            Game.setSelection(-1);
            bonus1 = 0;
            bonus2 = 0;
            bonus3 = 0;
            bonus4 = 0;
            bonus5 = 0;
            levelClock = 0;
            snapshotTaken = false;
            saveValues = null;
            Game.clearSession();
            Actor.resetPlayer();
            Actor.clearState();
            Actor.releaseState();
            Actor.resetFlags();
            if (Game.tutorialPending) {
                Game.tutorialDone = false;
            }
        }
    }

    /**
     * Copies coins, the unlocked level and the best scores into the saved fields, which
     * saveGameState then writes.
     */
    static void save(boolean flush) {
        savedCoins = coins;
        savedLevel = Game.unlockedLevel;
        for (int i = 0; i < savedBestScores.length; i++) {
            savedBestScores[i] = bestScores[i];
        }
        // The shop's part goes to the free fields 29 to 36: the upgrade counts two a field (a
        // byte each), the tutorial flags and the selected upgrade.
        for (int i = 0; i < 12; i += 2) {
            // Example: upgrade counts 3 and 5 pack as 3 | 5 << 8 = 1283 in field 29. The six pairs
            // fill fields 29 to 34.
            writeField(29 + (i >> 1), Actor.upgrades[i][0] & 0xFF | Actor.upgrades[i + 1][0] << 8);
        }
        writeField(35, tutorialFlags);
        writeField(36, Actor.selectedUpgrade);
        saveGameState(flush);
    }

    // What save() keeps of the shop, read back at start
    static void loadShop() {
        for (int i = 0; i < 12; i++) {
            // Example: field 29 holding 1283 gives 1283 & 0xFF = 3 for i = 0 and 1283 >> 8 = 5 for
            // i = 1.
            Actor.upgrades[i][0] = readField(29 + (i >> 1)) >> ((i & 1) << 3) & 0xFF;
        }
        tutorialFlags = readField(35);
        Actor.selectedUpgrade = readField(36);
    }

    // A checkpoint reached in the level, kept in memory for restoreSnapshot
    static void saveCheckpoint() {
        takeSnapshot();
    }

    // The shop opens once the first level is won
    static boolean isShopUnlocked() {
        return Game.unlockedLevel >= 1;
    }

    // Age gate persistence in its own record
    public static void loadAgeGate() {
        // A failed load leaves this one-byte zero array, so ageGate becomes 0. A null result
        // leaves ageGate unchanged.
        byte[] data = new byte[1];
        try {
            data = GLLib.rmsLoad(recordName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            Game.ageGate = data[0];
        }
    }

    public static void saveAgeGate() {
        // The cast keeps only the low 8 bits of ageGate.
        byte[] data = new byte[]{(byte) Game.ageGate};
        try {
            GLLib.rmsSave(recordName, data);
        } catch (Exception e) {
        }
    }

    static {
        unusedCounter = 0;
        levelClock = 0;
        isNewRecord = false;
        savedCoins = 0;
        savedLevel = 0;
        savedDifficulty = 1;
        savedBestScores = new int[Game.LEVEL_COUNT];
        bestScores = new int[Game.LEVEL_COUNT];
        snapshotTaken = false;
        bonus1 = 0;
        bonus2 = 0;
        bonus3 = 0;
        bonus4 = 0;
        bonus5 = 0;
        // -1 until a snapshot is taken. restoreSnapshot passes it to setSelection.
        savedSelection = -1;
        savedSlotValues = new int[10];
        savedFlagTable = new boolean[26];
        // Pairs of (object kind, snapshot flags) read by getSnapshotFlags.
        snapshotFlagTable = new int[]{3, 4, 4, 36, 16, 4, 10, 30, 15, 12, 9, 28, 27, 28};
        recordName = "RMS_AGEGATE";
        unusedIndex = 0;
    }
}
