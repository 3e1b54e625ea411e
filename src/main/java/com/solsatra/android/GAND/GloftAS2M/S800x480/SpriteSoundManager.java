/*
 * Combines three jobs in one class. Each instance steps a sprite animation through its frames with
 * advance and draws it with optional scale, opacity and palette through paint. The static sound
 * part serves 12 channels: playSound and stopSound choose channels and push numbered commands into
 * each channel's small ring queue under the soundThread monitor. The thread started by initSound
 * runs updateSounds with a 10 ms sleep between passes, popping one command per idle channel,
 * creating or releasing Players and applying volume fades. Sound ids loaded while
 * setUsePlayers(true) is in effect skip the channels and use their own Player. The static cell
 * part keeps up to 8 tile layers, set up by initCells and then defineCellLayer, and paints the
 * cells visible at a scroll offset, wrapping, clamping or clipping at the map edges.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The default constructor builds the Runnable that initSound hands to the sound thread; the other
 * constructor builds an animated sprite at a screen position.
 */
public class SpriteSoundManager implements Runnable {
    /**
     * Passed unchanged as the last argument of paintAFrame in paint.
     */
    protected int extraFlags;
    private Sprite animation;
    private int sequence;
    private int frame;
    /**
     * Time gathered toward the current frame's duration; advance subtracts one duration per frame
     * step and carries the surplus.
     */
    protected int elapsed;
    /**
     * Multiplier on the sprite's frame time; setSequence resets it to defaultSpeed whenever a
     * sequence restarts.
     */
    protected int speed;
    /**
     * Loops still to play after the current pass: 0 ends on the last frame, a positive value
     * counts down, and a negative value loops forever.
     */
    private int loopCount;
    /**
     * Set by advance after the final loop, and cleared again when setSequence restarts.
     */
    private boolean ended;
    private int opacity;
    private int scalePercent;
    private int palette;
    protected int posX;
    protected int posY;

    /**
     * Copied into speed on every sequence restart.
     */
    private static int defaultSpeed = 40;
    private static final int maxChannels = 12;
    /**
     * playSound does nothing and returns -1 while this is false.
     */
    private static boolean threaded = true;
    /**
     * Recomputed at the start of each updateSounds pass. False makes the thread wait on
     * soundThread and makes playSound notify it.
     */
    private static boolean anyChannelActive = true;
    /**
     * Fade duration that playSound passes when it replaces a playing channel or finishes a
     * stopping one.
     */
    private static final int defaultFadeTime = 50;
    // per channel: fade type, target volume, duration, start volume
    private static int[] fadeParams;
    private static int[] fadeStates;
    /**
     * Besides running updateSounds, this object is the monitor that guards the command queues and
     * carries wait and notify.
     */
    private static Thread soundThread;
    private static SpriteSoundManager soundRunnable;
    private static boolean initialized;
    /**
     * True while a fade is set on the channel. updateSounds pops no command from a busy channel,
     * so a fade always completes before the next command runs.
     */
    private static boolean channelBusy[];
    /**
     * Read by loadSound: when true, each newly loaded sound gets its own Player and is marked in
     * usePlayer.
     */
    private static boolean loadIntoPlayers;
    /**
     * Percent applied to every channel level by scaleVolume and undone by getVolume; initSound
     * sets it to 100.
     */
    private static int masterVolume;
    /**
     * Time when the channel's current fade began; the fade's progress is measured from it.
     */
    private static long channelFadeStart[];
    private static long currentTime;
    private static boolean sleeping;
    /**
     * Reentrancy guard: a second updateSounds call, such as the one from onPause, returns at once
     * while a pass is running.
     */
    private static boolean updating;
    /**
     * A larger number means easier to replace. playSound takes a busy channel only when its stored
     * value is greater than the new sound's priority.
     */
    private static byte channelPriority[];
    /**
     * Start time of the sound on the channel, used to pick the oldest on a priority tie. It is
     * reset to 0 when a stop fade finishes.
     */
    private static long channelStartMillis[];
    /**
     * Last level set, in 0 to 100 before master scaling; it is only updated when setting the
     * control succeeds.
     */
    private static int channelVolume[];
    private static int channelLoopCount[];
    private static int channelStartPriority[];
    /**
     * 0 released, 1 prefetched, 2 playing, 3 paused by fade 5; fade 7 restarts a channel in state
     * 3.
     */
    private static int channelState[];
    private static boolean enabled;
    /**
     * Volume that a resume fade (command 4) restores; playSound records the requested volume here.
     */
    private static int channelResumeVolume[];
    /**
     * Sound loaded in the channel's Player, or -1; releasePlayer resets it.
     */
    private static int channelSoundId[];
    /**
     * Sound queued but not yet started, or -1. While it is set, the channel counts as active, so
     * findFreeChannel will not hand it out twice.
     */
    private static int channelPendingSound[];
    /**
     * Set when a stop command (1 or 2) is taken. It blocks further pops until the stop fade
     * finishes and clears it.
     */
    private static boolean channelStopped[];
    /**
     * Sound ids whose playback goes to players[id] directly instead of through a channel queue.
     */
    private static boolean usePlayer[];
    private static Player players[];
    private static int playerRate[];
    private static int playerPosition[];
    private static int playerStartOffset[];
    private static int playerSeekPosition[];
    private static long playerStartTime[];
    /**
     * A pending seek that playSound applies once and then clears, along with the other player
     * position fields.
     */
    private static boolean playerSeekPending[];
    /**
     * Raw sound bytes per id, filled by loadSound. Each channel play wraps them in a new stream
     * and Player.
     */
    private static byte soundData[][];
    /**
     * Media type key from the pack entry, handed to GLLib.setMediaType before each Player is
     * created.
     */
    private static int soundKeys[];
    private static int soundCount;
    /**
     * Scratch entry for popQueue: slots 0 to 6 hold the popped command, and slot 7 holds the queue
     * length before the pop, so 0 means nothing was copied.
     */
    private static int queueEntry[];
    // per channel a ring of 5 commands of 7 ints each
    private static int queueData[];
    /**
     * Slot of the oldest waiting command in each channel's ring, in 0 to 4.
     */
    private static int queueHead[];
    private static int queueCount[];
    /**
     * The Player each channel plays through. updateSounds creates it from soundData and
     * releasePlayer closes it.
     */
    private static Player channelPlayers[];
    private static boolean cellsReady = false;
    /**
     * [0] and [1] view width and height; [2] and [5] cell width and height; [3] and [6] their
     * shifts; [4] and [7] their masks.
     */
    private static int cellSizes[];
    /**
     * Per layer: [0] and [1] must both be 1 to paint, [2] and [3] map columns and rows, [5] and
     * [6] pixel size, [11] and [12] offset, [13] flag bits, [14] and [15] extra scroll, [16] and
     * [17] paint area size.
     */
    private static int cellInfo[][];
    /**
     * Per layer: plane 0 holds two bytes per cell id, and plane 1 holds 2-bit cell flags packed
     * four per byte.
     */
    private static byte cellBytes[][][];
    private static Sprite cellAnimations[];
    /**
     * Number of tile layers; the cell arrays are all sized by it.
     */
    private static int cellCapacity = 8;
    private static int invalidIndex = -1;
    private static int invalidId = -1;
    private static int zeroCounter = 0;
    /**
     * Percent zoom used when painting cell layers; 100 leaves drawing unscaled.
     */
    private static int scale = 100;

    public SpriteSoundManager() {
        resetState();
    }

    /**
     * setAnimation selects sequence -1, so nothing is drawn until setSequence picks a real
     * sequence.
     */
    public SpriteSoundManager(Sprite sprite, int x, int y) {
        GLLib.debugTrace();
        resetState();
        posX = x;
        posY = y;
        setAnimation(sprite);
    }

    /**
     * Each channel owns 35 ints. For example, channel 2, slot 3 starts at 70 + 21 = 91, and the
     * largest start, 11 × 35 + 28 = 413, still leaves 7 ints within the 420.
     */
    private static final int queueOffset(int channel, int slot) {
        return channel * 5 * 7 + slot * 7;
    }

    /**
     * Negative ids are ignored. A player sound stops at once; a channel sound stops when the
     * thread takes the queued command.
     */
    static void stopSound(int soundId, int fadeTime) {
        if (enabled && soundId >= 0) {
            if (usePlayer[soundId]) {
                try {
                    players[soundId].stop();
                } catch (Exception e) {
                    GLLib.debugTrace();
                }
            } else {
                // Channel sounds are stopped by queuing command 1 on every channel holding this
                // id or waiting to start it; channelBusy is cleared so the command is taken on the
                // next pass.
                for (int channel = 0; channel < maxChannels; channel++) {
                    if ((channelSoundId[channel] == soundId) || (channelPendingSound[channel] == soundId)) {
                        channelBusy[channel] = false;
                        queueFade(channel, 1, -1, 0);
                    }
                }
            }
        }
    }

    /**
     * The player path sets the level given; the channel path goes through setChannelVolume, which
     * applies masterVolume. A channel sound that is neither pending nor active is left alone.
     */
    static final void setSoundVolume(int soundId, int volume) {
        if (enabled) {
            if (usePlayer[soundId]) {
                ((VolumeControl) players[soundId].getControl("VolumeControl")).setLevel(volume);
            } else {
                int channel = findChannel(soundId);
                if (channel != -1) {
                    try {
                        setChannelVolume(channel, volume);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Records the unscaled volume only after the control call succeeds; any exception is swallowed
     * and leaves channelVolume unchanged.
     */
    private static void setChannelVolume(int channel, int volume) {
        if (enabled && channelPlayers[channel] != null) {
            try {
                if (channelPlayers[channel] != null) {
                    ((VolumeControl) channelPlayers[channel].getControl("VolumeControl")).setLevel(scaleVolume(volume));
                    channelVolume[channel] = volume;
                }
            } catch (Exception e) {
            }
        }
    }

    static void setSoundRate(int soundId, int rate) {
        if (enabled && soundId >= 0 && soundId <= soundCount && usePlayer[soundId]) {
            ((RateControl) players[soundId].getControl("RateControl")).setRate(rate);
        }
    }

    /**
     * Flag bits in cellInfo[layer][13]: 1 wraps X, 2 wraps Y, 8 measures Y from the bottom, 16
     * clamps the X offset, 32 clamps the Y offset.
     */
    private static boolean hasFlag(int layer, int flag) {
        return (cellInfo[layer][13] & flag) != 0;
    }

    /**
     * With flag 8, y is measured from the bottom: layer height 640, view height 480, y 40 gives
     * 640 - 480 - 40 = 120. Applying it twice gives back y.
     */
    private static final int mirrorOffset(int layer, int y) {
        return hasFlag(layer, 8) ? cellInfo[layer][6] - cellSizes[1] - y : y;
    }

    /**
     * Cells are stored row by row, so the index is row × map columns + col.
     */
    private static int getCellAt(int layer, int plane, int col, int row, boolean wide) {
        return readCell(layer, plane, cellInfo[layer][2] * row + col, wide);
    }

    /**
     * Returns the channel that will play the sound, or -1 for player sounds, negative ids, no
     * channel to take, or a disabled system. A loops value of 0 means endless, passed to the
     * Player as -1.
     */
    static int playSound(int soundId, int loops, int volume, int priority, boolean option, int extra) {
        int channel;
        if (enabled && threaded) {
            if (soundId < 0) {
                channel = -1;
            } else if (usePlayer[soundId]) {
                if (loops == 0) {
                    players[soundId].setLoopCount(-1);
                } else {
                    players[soundId].setLoopCount(loops);
                }
                // Default position handed to the player's play call when no seek is pending.
                int position = 100000;
                // A pending seek replaces the default position 100000 with the value in
                // playerSeekPosition, and all pending fields are cleared so it applies once.
                if (playerSeekPending[soundId]) {
                    position = playerSeekPosition[soundId];
                    playerPosition[soundId] = 0;
                    playerSeekPosition[soundId] = 0;
                    playerStartOffset[soundId] = 0;
                    playerStartTime[soundId] = 0L;
                    playerSeekPending[soundId] = false;
                }
                try {
                    players[soundId].play(volume, 15 - priority, position);
                } catch (Exception e) {
                    GLLib.debugTrace();
                }
                channel = -1;
            } else {
                channel = findFreeChannel();
                if (channel == -1) {
                    // no free channel: take one by priority, the oldest on a tie
                    int best = -1;
                    int bestPriority = priority;
                    for (int n = 0; n < maxChannels; n++) {
                        int channelPrio = channelPriority[n];
                        if (bestPriority < channelPrio) {
                            bestPriority = channelPrio;
                            best = n;
                        } else if ((bestPriority == channelPrio) && (bestPriority > priority)) {
                            if (best == -1) {
                                best = n;
                                continue;
                            }
                            if (channelStartMillis[best] > channelStartMillis[n]) {
                                best = n;
                            }
                        }
                    }

                    if (best == -1) {
                        return -1;
                    }
                    channel = best;
                }
                // Set before the command is queued, so the channel already counts as active and a
                // second playSound cannot choose it before the thread runs.
                channelPendingSound[channel] = soundId;
                new StringBuilder("Snd_Play: Invalid loop number of ").append(loops);
                GLLib.debugTrace();
                channelPriority[channel] = (byte) priority;
                // Cleared so the thread pops the new commands even if a fade was in progress on
                // this channel.
                channelBusy[channel] = false;
                // 400 is Player.STARTED: a channel still playing gets a stop command (2), which
                // the thread takes before the play command behind it.
                if ((channelPlayers[channel] != null) && (channelPlayers[channel].getState() == 400) && !channelStopped[channel]) {
                    queueFade(channel, 2, -1, defaultFadeTime);
                }
                // A channel already stopping gets a stop fade whose target equals its current
                // volume. The start volume equals the target, so the fade completes on the next
                // pass and releases the player.
                if (channelStopped[channel]) {
                    try {
                        setFade(4, channel, getVolume(channel), defaultFadeTime);
                    } catch (Exception e) {
                        GLLib.debugTrace();
                    }
                }
                // Queue slots: [1] sound id, [2] priority, [3] volume, [4] loops, [6] fade time 0,
                // so the thread starts the sound at full volume.
                queueCommand(channel, 0, soundId, priority, volume, loops, -1, 0);
                channelResumeVolume[channel] = volume;
                // anyChannelActive false means the thread is, or soon will be, waiting in
                // updateSounds; notify wakes it to run the new command.
                if (threaded && !anyChannelActive) {
                    synchronized (soundThread) {
                        GLLib.log("Resume thread", "GLPlayer", 6);
                        soundThread.notify();
                    }
                }
            }
        } else {
            channel = -1;
        }
        return channel;
    }

    /**
     * Wide reads take two bytes per cell, masked to 0 to 65535. Plane 1 holds four 2-bit values
     * per byte: index 6 reads byte 1 at shift 4. Any other plane reads one byte per cell.
     */
    private static int readCell(int layer, int plane, int index, boolean wide) {
        if (wide) {
            return GLLib.readShort(cellBytes[layer][plane], index << 1) & 0xffff;
        }
        if (plane == 1) {
            return cellBytes[layer][plane][index >> 2] >> ((index & 3) << 1) & 3;
        } else {
            return cellBytes[layer][plane][index] & 255;
        }
    }

    /**
     * Returns without effect before initCells. header gives map columns and rows as shorts at 0
     * and 2. wrapX and wrapY: 1 wraps, 0 clamps offsets, and any other value clips at the edges.
     */
    public static void defineCellLayer(int layer, byte header[], byte cells[], byte flags[], Sprite sprite, boolean option, int mode, int wrapX, int wrapY) {
        GLLib.debugTrace();
        GLLib.debugTrace();
        GLLib.debugTrace();
        GLLib.debugTrace();
        if (!cellsReady) {
            return;
        }
        initCell(layer);
        // The paint area starts as the view size from initCells.
        cellInfo[layer][16] = 0;
        cellInfo[layer][17] = 0;
        cellInfo[layer][16] = cellSizes[0];
        cellInfo[layer][17] = cellSizes[1];
        if (flags != null) {
            // Example with 10 flags: fullBytes 2, remainder 2, 3 packed bytes. Flags 7 to 4 go
            // into byte 1 and flags 3 to 0 into byte 0, then flags 9 and 8 go into byte 2 at
            // shifts 2 and 0. This is the layout readCell expects, byte i >> 2 at shift (i & 3) ×
            // 2.
            int fullBytes = flags.length >> 2;
            int remainder = flags.length - (fullBytes << 2);
            byte packed[] = new byte[fullBytes + (remainder != 0 ? 1 : 0)];
            // four 2-bit flags per byte, filled from the last byte backwards
            int src = flags.length - remainder - 1;
            for (int dst = fullBytes - 1; dst >= 0; dst--) {
                int value = (flags[src--] & 3) << 6;
                value |= (flags[src--] & 3) << 4;
                value |= (flags[src--] & 3) << 2;
                value |= flags[src--] & 3;
                packed[dst] = (byte) value;
            }

            src = flags.length - 1;
            for (int n = remainder; n != 0; n--) {
                packed[fullBytes] |= (flags[src--] & 3) << ((n - 1) << 1);
            }

            flags = packed;
        }
        cellBytes[layer][0] = cells;
        cellBytes[layer][1] = flags;
        cellInfo[layer][2] = GLLib.readShort(header, 0);
        cellInfo[layer][3] = GLLib.readShort(header, 2);
        // Pixel size is map columns × cell width and map rows × cell height.
        cellInfo[layer][5] = cellInfo[layer][2] * cellSizes[2];
        cellInfo[layer][6] = cellInfo[layer][3] * cellSizes[5];
        cellAnimations[layer] = sprite;
        // Slots 7 to 10 start at -1, the same reset resetCellAnim applies.
        cellInfo[layer][7] = -1;
        cellInfo[layer][8] = -1;
        cellInfo[layer][9] = -1;
        cellInfo[layer][10] = -1;
        // Both enable slots must be 1 for paintCellLayerAt to draw the layer.
        cellInfo[layer][0] = 1;
        cellInfo[layer][1] = 1;
        cellInfo[layer][11] = 0;
        cellInfo[layer][12] = 0;
        cellInfo[layer][14] = 0;
        cellInfo[layer][15] = 0;
        setFlag(layer, 1, wrapX == 1);
        setFlag(layer, 16, wrapX == 0);
        setFlag(layer, 2, wrapY == 1);
        setFlag(layer, 32, wrapY == 0);
        setFlag(layer, 8, false);
    }

    /**
     * Runs under the soundThread monitor, like enqueueCommand. When the queue is empty, entry
     * slots 0 to 6 keep the previous command, so callers must check entry[7] first.
     */
    private static void popQueue(int channel, int entry[]) {
        synchronized (soundThread) {
            entry[7] = queueCount[channel];
            if (queueCount[channel] > 0) {
                int offset = queueOffset(channel, queueHead[channel]);
                System.arraycopy(queueData, offset, entry, 0, 7);
                queueHead[channel] = wrapIndex(queueHead[channel] + 1);
                queueCount[channel] -= 1;
            }
        }
    }

    public static final void paintCellLayer(Marker marker, int layer) {
        paintCellLayerAt(marker, 0, 0, layer);
    }

    /**
     * offsetX and offsetY shift where the cells are drawn. Layer -1 paints layers 0 to 7 in order,
     * and layers not yet defined return at the enable check.
     */
    private static void paintCellLayerAt(Marker marker, int offsetX, int offsetY, int layer) {
        if (!cellsReady) {
            return;
        }
        if (layer == -1) {
            for (int n = 0; n < cellCapacity; n++) {
                paintCellLayerAt(marker, offsetX, offsetY, n);
            }

            return;
        }
        // The paint area is widened as scale shrinks: an 800 wide area at scale 50 covers 800 ×
        // 100 / 50 = 1600 pixels. A zero size falls back to the view size.
        int viewWidth = cellInfo[layer][16] * 100 / scale;
        int viewHeight = cellInfo[layer][17] * 100 / scale;
        if (viewWidth == 0) {
            cellInfo[layer][16] = cellSizes[0];
            viewWidth = cellInfo[layer][16];
        }
        if (viewHeight == 0) {
            cellInfo[layer][17] = cellSizes[1];
            viewHeight = cellInfo[layer][17];
        }
        int info[] = cellInfo[layer];
        if ((info[0] != 1) || (info[1] != 1)) {
            return;
        }
        // Scroll position is the offset plus the extra scroll in slots 14 and 15.
        int scrollX = info[14] + info[11];
        int scrollY = info[12] + info[15];
        // The arithmetic shift floors negatives, so a scroll of -1 gives column -1, which the wrap
        // or clip code below then handles.
        int col = scrollX >> cellSizes[3];
        int row = scrollY >> cellSizes[6];
        // Rounds the count up: with 32 wide cells, 800 gives 25 and 810 gives 26. The loops below
        // run count + 1 times to cover the partial cells at both edges.
        int cols = viewWidth >> cellSizes[3];
        if ((cols << cellSizes[3]) < viewWidth) {
            cols++;
        }
        int rows = viewHeight >> cellSizes[6];
        if ((rows << cellSizes[6]) < viewHeight) {
            rows++;
        }
        // drawX is at or left of offsetX: a scroll of 70 with 32 wide cells gives column 2 and
        // drawX = 64 - 70 = -6.
        int drawX = (col << cellSizes[3]) - scrollX + offsetX;
        int drawY = (row << cellSizes[6]) - scrollY + offsetY;
        boolean wrapX = hasFlag(layer, 1);
        boolean wrapY = hasFlag(layer, 2);
        int mapWidth = cellInfo[layer][2];
        int mapHeight = cellInfo[layer][3];
        int cellWidth = cellSizes[2];
        int cellHeight = cellSizes[5];
        int cellTotal = mapWidth * mapHeight;
        // Wrapping brings the start column into 0 to mapWidth - 1. With neither wrap nor clamp,
        // columns left of the map are skipped and the count is cut to the map.
        if (wrapX) {
            while (col < 0)
                col += mapWidth;
            while (col >= mapWidth)
                col -= mapWidth;
        } else if (!hasFlag(layer, 16)) {
            if (col < 0) {
                drawX -= col * cellWidth;
                cols += col;
                col = 0;
            }
            if (col + cols >= mapWidth) {
                // The loop draws cols + 1 columns, so this leaves exactly mapWidth - col: with 40
                // columns, start 30 and 25 wanted, cols becomes 9 and columns 30 to 39 are drawn.
                cols = (mapWidth - col) - 1;
            }
            if (cols < 0) {
                return;
            }
        }
        if (wrapY) {
            while (row < 0)
                row += mapHeight;
            while (row >= mapHeight)
                row -= mapHeight;
        } else if (!hasFlag(layer, 32)) {
            if (row < 0) {
                drawY -= row * cellHeight;
                rows += row;
                row = 0;
            }
            if (row + rows >= mapHeight) {
                rows = (mapHeight - row) - 1;
            }
            if (rows < 0) {
                return;
            }
        }
        // Scaling is pushed as effect 18 around the whole layer and popped at the end, only when
        // scale is not 100.
        if (scale != 100) {
            GLLib.pushEffect(18);
            GLLib.setEffectParam(18, 1, scale);
            GLLib.setScalePosition(true);
        }
        for (int rowsLeft = rows; rowsLeft >= 0; rowsLeft--) {
            int c = col;
            int x = drawX;
            for (int colsLeft = cols; colsLeft >= 0; colsLeft--) {
                int index = c + row * mapWidth;
                // Guards against reading past the map when clamped or wrapped bounds still reach
                // beyond it.
                if (index < cellTotal) {
                    int cell = readCell(layer, 0, index, true);
                    // 65535 marks an empty cell, which is skipped but still advances x.
                    if (cell != 65535) {
                        int cellFlags = readCell(layer, 1, index, false);
                        // A sprite without frames paints modules at the cell size. Otherwise a
                        // frame is painted, and its anchor moves by the cell width or height
                        // according to flag bits 1, 2 and 4, with bit 4 swapping which of the two
                        // is added.
                        if (cellAnimations[layer].getFrameIndexCount() == 0) {
                            cellAnimations[layer].paintModule(marker, cell, x, drawY, cellFlags, cellSizes[2], cellSizes[5]);
                        } else {
                            int paintX;
                            int paintY;
                            if ((cellFlags & 4) != 0) {
                                if (((cellFlags & 1) != 0) && ((cellFlags & 2) != 0)) {
                                    paintY = drawY + cellWidth;
                                    paintX = x;
                                } else if ((cellFlags & 1) != 0) {
                                    paintX = x + cellHeight;
                                    paintY = drawY + cellWidth;
                                } else if ((cellFlags & 2) == 0) {
                                    paintY = drawY;
                                    paintX = x + cellHeight;
                                } else {
                                    paintY = drawY;
                                    paintX = x;
                                }
                            } else {
                                paintX = x;
                                paintY = drawY;
                                if ((cellFlags & 1) != 0) {
                                    paintX = x + cellWidth;
                                }
                                if ((cellFlags & 2) != 0) {
                                    paintY = drawY + cellHeight;
                                }
                            }
                            cellAnimations[layer].paintFrame(marker, cell, paintX, paintY, cellFlags);
                        }
                    }
                }
                x += cellWidth;
                c++;
                // Past the last column, a wrapping layer continues at column 0; otherwise the row
                // ends early.
                if (c >= mapWidth) {
                    if (!wrapX) {
                        break;
                    }
                    c = 0;
                }
            }

            drawY += cellHeight;
            row++;
            // Rows follow the same rule: wrap to row 0, or stop painting the layer.
            if (row >= mapHeight) {
                if (!wrapY) {
                    break;
                }
                row = 0;
            }
        }

        if (scale != 100) {
            GLLib.setScalePosition(false);
            GLLib.popEffect(18);
        }
    }

    /**
     * Drops the sound bytes and closes the sound's own Player. A channel already playing keeps its
     * Player until it is released.
     */
    static void unloadSound(int soundId) {
        if (enabled) {
            GLLib.debugTrace();
            if (soundId >= 0) {
                soundData[soundId] = null;
                if (usePlayer[soundId]) {
                    players[soundId].close();
                }
                GLLib.releaseMemory();
            }
        }
    }

    static final void fadeOutSound(int soundId) {
        stopSound(soundId, 500);
    }

    /**
     * Applies masterVolume as a percent: master 80 and volume 50 give 80 × 50 × 100 / 10000 = 40.
     */
    private static int scaleVolume(int volume) {
        return masterVolume * volume * 100 / 10000;
    }

    /**
     * Inverse of scaleVolume: level 40 with master 80 gives 40 × 10000 / 8000 = 50. A missing
     * player or control throws inside the try, so the result is 0.
     */
    private static int getVolume(int channel) {
        int volume = 0;
        if (enabled) {
            try {
                if (channelPlayers[channel] == null) {
                }
                volume = ((VolumeControl) channelPlayers[channel].getControl("VolumeControl")).getLevel() * 100 * 100 / (masterVolume * 100);
            } catch (Exception e) {
            }
        }
        return volume;
    }

    /**
     * Matches a sound waiting to start (channelPendingSound) or one loaded and still active, including
     * while stopping; the lowest channel wins.
     */
    private static final int findChannel(int soundId) {
        for (int channel = 0; channel < maxChannels; channel++)
            try {
                if (channelPendingSound[channel] == soundId) {
                    return channel;
                }
                if ((channelSoundId[channel] == soundId) && (isChannelActive(channel, true))) {
                    return channel;
                }
            } catch (Exception exception) {
                GLLib.debugTrace();
            }

        return -1;
    }

    /**
     * A sound counts as playing while it is waiting to start or its channel is active, including
     * while stopping.
     */
    protected static boolean isPlaying(int soundId) {
        return enabled && findChannel(soundId) != -1;
    }

    /**
     * Stops, deallocates and closes in that order, then marks the channel released.
     * channelPendingSound is left for the caller.
     */
    private static void releasePlayer(int channel) {
        if (enabled) {
            if (channelPlayers[channel] != null) {
                channelPlayers[channel].stop();
                channelPlayers[channel].deallocate();
                channelPlayers[channel].close();
                channelPlayers[channel] = null;
            }
            channelState[channel] = 0;
            channelSoundId[channel] = -1;
        }
    }

    /**
     * A fresh zeroed info row leaves both enable slots at 0, so the layer is not painted until
     * defineCellLayer sets them.
     */
    public static void initCell(int layer) {
        if (!cellsReady) {
            return;
        }
        cellInfo[layer] = new int[20];
        if (cellBytes != null) {
            cellBytes[layer] = new byte[2][];
            cellAnimations[layer] = null;
        }
    }

    /**
     * Percent used by paintCellLayerAt; it applies to every layer painted afterwards.
     */
    public static final void setScale(int value) {
        scale = value;
    }

    public static final int getCellOffsetX(int layer) {
        return cellInfo[layer][11];
    }

    /**
     * Undoes mirrorOffset, so the caller gets back the y it passed to setCellOffset.
     */
    public static final int getCellOffsetY(int layer) {
        if (hasFlag(layer, 8)) {
            return cellInfo[layer][6] - cellSizes[1] - cellInfo[layer][12];
        } else {
            return cellInfo[layer][12];
        }
    }

    /**
     * Width and height in pixels, as computed in defineCellLayer.
     */
    public static final int getLayerWidth(int layer) {
        return cellInfo[layer][5];
    }

    public static final int getLayerHeight(int layer) {
        return cellInfo[layer][6];
    }

    public static void resetCellAnim(int layer) {
        if (!cellsReady) {
            return;
        }
        cellInfo[layer][7] = -1;
        cellInfo[layer][8] = -1;
        cellInfo[layer][9] = -1;
        cellInfo[layer][10] = -1;
    }

    /**
     * -1 in sequence, scalePercent, opacity and palette means unset; ended starts true so the first
     * setSequence always restarts.
     */
    private void resetState() {
        posX = 0;
        posY = 0;
        animation = null;
        sequence = -1;
        frame = 0;
        extraFlags = 0;
        elapsed = 0;
        loopCount = 1;
        palette = -1;
        ended = true;
        scalePercent = -1;
        opacity = -1;
    }

    /**
     * Brings any ring index into 0 to 4: 7 gives 2, and -1 gives 4.
     */
    private static final int wrapIndex(int index) {
        for (; index >= 5; index -= 5)
            ;
        for (; index < 0; index += 5)
            ;
        return index;
    }

    /**
     * Runs once. Sized for 12 channels and 89 sound ids; queueData is 12 × 5 × 7 and the fade
     * arrays 12 × 4. anyChannelActive is set false last so the first playSound wakes the thread.
     */
    static void initSound(int option) {
        if (!initialized) {
            channelPlayers = new Player[maxChannels];
            channelResumeVolume = new int[maxChannels];
            channelSoundId = new int[maxChannels];
            channelStartPriority = new int[maxChannels];
            channelState = new int[maxChannels];
            channelVolume = new int[maxChannels];
            channelLoopCount = new int[maxChannels];
            // Loop counts start at 1, the same value a stop fade restores.
            GLLib.fill(channelLoopCount, 1);
            queueData = new int[420];
            queueHead = new int[maxChannels];
            queueCount = new int[maxChannels];
            channelPriority = new byte[maxChannels];
            queueEntry = new int[8];
            fadeParams = new int[48];
            fadeStates = new int[48];
            channelBusy = new boolean[maxChannels];
            channelFadeStart = new long[maxChannels];
            channelStopped = new boolean[maxChannels];
            channelPendingSound = new int[maxChannels];
            usePlayer = new boolean[89];
            playerRate = new int[89];
            playerPosition = new int[89];
            playerSeekPosition = new int[89];
            playerStartOffset = new int[89];
            playerStartTime = new long[89];
            playerSeekPending = new boolean[89];
            players = new Player[89];
            Manager.setMaxStreams(10);
            // No channel starts with a pending sound.
            GLLib.fill(channelPendingSound, -1);
            for (int j = 0; j < maxChannels; j++) {
                fadeParams[j << 2] = 0;
                fadeStates[j << 2] = 0;
            }

            for (int k = 0; k < maxChannels; k++) {
                channelSoundId[k] = -1;
                queueHead[k] = 0;
                queueCount[k] = 0;
            }

            soundCount = 89;
            soundData = new byte[89][];
            soundKeys = new int[soundCount];
            channelStartMillis = new long[maxChannels];
            masterVolume = 100;
            enabled = true;
            // The sound thread is created only once; its loop runs while soundThread is non-null.
            if (soundThread == null) {
                soundRunnable = new SpriteSoundManager();
                soundThread = new Thread(soundRunnable, "SoundThread");
                soundThread.start();
            }
            initialized = true;
            anyChannelActive = false;
        }
    }

    static boolean hasSoundData(int soundId) {
        return (soundData != null) && (soundId >= 0) && (soundId < soundData.length) && (soundData[soundId] != null);
    }

    /**
     * Only runs while the system is enabled, under the soundThread monitor shared with popQueue
     * and the thread's wait.
     */
    private static void enqueueCommand(int channel, int command, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        if (!enabled) {
            return;
        }
        GLLib.debugTrace();
        synchronized (soundThread) {
            int head = queueHead[channel];
            int count = queueCount[channel];
            int tail = wrapIndex(head + count);
            // a command already waiting in the queue is not added twice
            for (int n = 0; n < count; n++) {
                // The scan compares only the command code, so a waiting command keeps its own
                // arguments and a later one with the same code is dropped. This also holds the
                // queue to one entry per code, within its 5 slots for codes 0 to 4.
                int offset = queueOffset(channel, wrapIndex((tail - n) - 1));
                if (queueData[offset] == command) {
                    return;
                }
            }

            int offset = queueOffset(channel, tail);
            queueData[offset] = command;
            queueData[offset + 1] = arg1;
            queueData[offset + 2] = arg2;
            queueData[offset + 3] = arg3;
            queueData[offset + 4] = arg4;
            queueData[offset + 5] = arg5;
            queueData[offset + 6] = arg6;
            // The new command sits at the tail, the slot head + count wrapped into 0 to 4.
            queueCount[channel] += 1;
        }
    }

    /**
     * Sets or clears one bit in the layer's flag word, slot 13.
     */
    private static void setFlag(int layer, int flag, boolean set) {
        if (set) {
            cellInfo[layer][13] |= flag;
        } else {
            cellInfo[layer][13] &= ~flag;
        }
    }

    /**
     * No bounds check: col and row must lie inside the map, indexed as row × map width + col.
     * Sprite.temp is a shared static buffer overwritten on each call.
     */
    public static void paintCell(Marker marker, int layer, int col, int row, int x, int y) {
        int cell = lookupCell(layer, 0, col, row);
        if (cell != 65535) {
            Sprite sprite = cellAnimations[layer];
            int cellFlags = lookupCell(layer, 1, col, mirrorOffset(layer, row));
            if (sprite.getFrameIndexCount() == 0) {
                Sprite.temp[0] = sprite.getModuleWidth(cell);
                Sprite.temp[1] = sprite.getModuleHeight(cell);
                sprite.paintModuleSized(marker, cell, x, y, cellFlags, Sprite.temp);
            } else {
                if ((cellFlags & 1) != 0) {
                    x = cellSizes[2] + x;
                }
                if ((cellFlags & 2) != 0) {
                    y += cellSizes[5];
                }
                if ((cellFlags & 4) != 0) {
                    if ((cellFlags & 1) != 0) {
                        x -= cellSizes[5];
                    } else {
                        x += cellSizes[5];
                    }
                }
                sprite.paintFrame(marker, cell, x, y, cellFlags);
            }
        }
    }

    /**
     * Every queued command goes through enqueueCommand, so the duplicate check applies to all of
     * them.
     */
    private static void queueCommand(int channel, int command, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        enqueueCommand(channel, command, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /**
     * A channel is active when a sound is pending, or its Player is STARTED (400). With
     * includeStopped false, a channel running a stop fade counts as inactive.
     */
    private static boolean isChannelActive(int channel, boolean includeStopped) {
        if (!enabled || channel >= maxChannels || (channelPlayers[channel] == null && channelPendingSound[channel] == -1)) {
            return false;
        }
        return (channelPlayers[channel] == null || channelPlayers[channel].getState() == 400 || channelPendingSound[channel] != -1)
                && (!channelStopped[channel] || includeStopped);
    }

    /**
     * Returns the lowest channel with an empty queue that is not active, or -1. A channel still
     * fading out after a stop command is counted as free.
     */
    private static final int findFreeChannel() {
        for (int i = 0; i < maxChannels; i++)
            try {
                if ((queueCount[i] == 0) && (!isChannelActive(i, false))) {
                    return i;
                }
            } catch (Exception exception) {
                GLLib.log("Snd_GetFreeChannel: Error on channel " + i, "GLLib_snd", 6);
                GLLib.debugTrace();
            }

        return -1;
    }

    /**
     * For each channel in turn: recompute activity, release finished Players, pop at most one
     * command if the channel is neither busy nor stopping, then apply its fade.
     */
    private static void updateSounds() {
        if ((!enabled) || (updating)) {
            return;
        }
        updating = true;
        anyChannelActive = false;
        for (int i = 0; i < maxChannels; i++) {
            try {
                if (isChannelActive(i, true)) {
                    anyChannelActive = true;
                }
                // A Player that is no longer STARTED and has no pending sound is closed here.
                if ((channelPlayers[i] != null) && (!isChannelActive(i, true))) {
                    releasePlayer(i);
                }
            } catch (Exception exception) {
                GLLib.debugTrace();
            }
            if ((!channelBusy[i]) && (!channelStopped[i])) {
                popQueue(i, queueEntry);
                if (queueEntry[7] > 0) {
                    try {
                        switch (queueEntry[0]) {
                            case 0: {
                                int volume = 0;
                                // A zero fade time starts the sound at its volume. Otherwise it
                                // starts at 0 and a fade to the volume is set after it starts.
                                if (queueEntry[6] == 0) {
                                    volume = queueEntry[3];
                                }
                                int soundId = queueEntry[1];
                                int priority = queueEntry[2];
                                int loops = queueEntry[4];
                                // While paused a play command is consumed without starting
                                // anything; clearing channelPendingSound lets the channel count as free.
                                if (GLLib.paused) {
                                    channelPendingSound[i] = -1;
                                } else {
                                    // The old Player is released first, so a new Player is always
                                    // created from the stored bytes.
                                    releasePlayer(i);
                                    load: {
                                        if (channelPlayers[i] == null) {
                                            // No bytes loaded means no Player; the else branch
                                            // below then clears the pending sound so the channel
                                            // becomes free.
                                            if (soundData[soundId] == null) {
                                                break load;
                                            }
                                            Manager.setPooledPlayers(false);
                                            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundId]);
                                            GLLib.setMediaType(soundKeys[soundId]);
                                            channelPlayers[i] = Manager.createPlayer(stream);
                                        }
                                        if (channelPlayers[i] != null) {
                                            channelPlayers[i].prefetch();
                                            channelState[i] = 1;
                                            channelSoundId[i] = soundId;
                                        }
                                    }
                                    // Paused is checked again so a pause arriving during loading
                                    // does not start the sound.
                                    if (!GLLib.paused) {
                                        if ((channelState[i] == 1) && (channelPlayers[i] != null)) {
                                            if (loops == 0) {
                                                channelPlayers[i].setLoopCount(-1);
                                            } else {
                                                channelPlayers[i].setLoopCount(loops);
                                            }
                                            ((VolumeControl) channelPlayers[i].getControl("VolumeControl")).setLevel(scaleVolume(volume));
                                            channelPlayers[i].start();
                                            channelPendingSound[i] = -1;
                                            channelState[i] = 2;
                                            channelVolume[i] = volume;
                                            // channelLoopCount receives the loop count and
                                            // channelStartPriority the priority here.
                                            channelLoopCount[i] = loops;
                                            channelStartPriority[i] = priority;
                                            channelSoundId[i] = soundId;
                                            channelStartMillis[i] = System.currentTimeMillis();
                                        } else {
                                            channelPendingSound[i] = -1;
                                        }
                                    }
                                }
                                if ((volume == 0) && (queueEntry[6] != 0)) {
                                    setFade(2, i, queueEntry[3], queueEntry[6]);
                                }
                                break;
                            }

                            // Command codes: 1 stop via fade 3, 2 stop via fade 4, 3 pause via
                            // fade 5 unless stopping, 4 resume via fade 7 to the saved resume
                            // volume.
                            case 1:
                                setFade(3, i, 0, queueEntry[6]);
                                channelStopped[i] = true;
                                break;

                            case 2:
                                setFade(4, i, 0, queueEntry[6]);
                                channelStopped[i] = true;
                                break;

                            case 3:
                                if (!channelStopped[i]) {
                                    setFade(5, i, 0, queueEntry[6]);
                                }
                                break;

                            case 4:
                                if (!channelStopped[i]) {
                                    setFade(7, i, channelResumeVolume[i], queueEntry[6]);
                                }
                                break;

                            default:
                                break;
                        }
                    } catch (Exception exception) {
                        GLLib.log("Snd_update.error on channel (" + i + ")." + exception, "GLLib_snd", 6);
                        GLLib.debugTrace();
                    }
                }
            }
            // Fade codes: 0 and 1 do nothing, 2 sets the volume, 3 and 4 stop and release, 5
            // pauses, 7 resumes. Slots per channel are type, target, duration and start volume.
            int base = i << 2;
            int fadeType = fadeParams[base];
            if ((fadeType != 0) && (fadeType != 1)) {
                // The direction is fixed when the fade starts: a start at or above the target
                // counts as decreasing, so overshoot is clamped to the target.
                boolean decreasing = fadeParams[base + 3] >= fadeParams[base + 1];
                int target = fadeParams[base + 1];
                int start = fadeParams[base + 3];
                int volume;
                try {
                    getVolume(i);
                    currentTime = System.currentTimeMillis();
                    int duration = fadeParams[base + 2];
                    // setFade stores 0 in the duration slot, so the target is applied in the same
                    // pass. With a stored duration of 200, start 0 and target 80, 50 time units in
                    // gives 80 × 50 / 200 = 20.
                    if (duration == 0) {
                        volume = target;
                    } else {
                        volume = (int) ((target - start) * (currentTime - channelFadeStart[i]) / duration + start);
                        if (((decreasing) && (volume < target)) || ((!decreasing) && (volume > target))) {
                            channelVolume[i] = target;
                            volume = target;
                        }
                    }
                } catch (Exception exception) {
                    channelVolume[i] = target;
                    volume = target;
                }
                setChannelVolume(i, volume);
                // Resume restarts a paused Player, then replaces the fade with an immediate set to
                // the target and records it as the resume volume.
                if (fadeType == 7) {
                    if (channelState[i] == 3) {
                        try {
                            if (channelState[i] == 3) {
                                GLLib.debugTrace();
                                if (channelPlayers[i] != null) {
                                    channelPlayers[i].start();
                                    channelState[i] = 2;
                                }
                            }
                        } catch (Exception exception) {
                            GLLib.debugTrace();
                        }
                    }
                    int resumeVolume = fadeParams[base + 1];
                    if (enabled) {
                        setFade(2, i, resumeVolume, 0);
                        channelResumeVolume[i] = resumeVolume;
                    }
                }
                // Completion is the target reached in the fade's direction. The type-specific step
                // runs once, then the fade is cleared.
                if (((decreasing) && (volume <= target)) || ((!decreasing) && (volume >= target))) {
                    switch (fadeType) {
                        case 2:
                            channelState[i] = 2;
                            break;

                        case 3:
                        case 4:
                            try {
                                if (channelPlayers[i] != null) {
                                    channelPlayers[i].stop();
                                    channelLoopCount[i] = 1;
                                    channelState[i] = 1;
                                    releasePlayer(i);
                                    channelStartMillis[i] = 0L;
                                }
                                channelStopped[i] = false;
                            } catch (Exception exception) {
                                GLLib.debugTrace();
                            }
                            break;

                        case 5:
                            try {
                                GLLib.debugTrace();
                                if (channelPlayers[i] != null) {
                                    GLLib.debugTrace();
                                    channelPlayers[i].stop();
                                    channelState[i] = 3;
                                }
                            } catch (Exception exception) {
                                GLLib.debugTrace();
                            }
                            break;

                        default:
                            break;
                    }
                    // setFade marks the channel busy even when clearing, so channelBusy must be
                    // reset after it for the next command to be popped.
                    setFade(0, i, 0, 0);
                    channelBusy[i] = false;
                }
            }
        }

        // With nothing active, whichever thread runs this pass blocks on soundThread until
        // playSound notifies it; updating stays true meanwhile. A command already queued skips the
        // wait: its notify may have come before this thread was waiting. The queues change only
        // under this same monitor, so a command is either counted here or notified after the wait.
        if (!anyChannelActive) {
            sleeping = false;
            synchronized (soundThread) {
                try {
                    int queued = 0;
                    for (int i = 0; i < maxChannels; i++) {
                        queued += queueCount[i];
                    }
                    if (queued == 0) {
                        GLLib.log("Pause thread", "GLPlayer", 6);
                        soundThread.wait();
                    }
                } catch (InterruptedException interruptedexception) {
                    GLLib.debugTrace();
                }
            }
        }
        updating = false;
    }

    /**
     * Stops every sound id: player sounds at once, channel sounds by queued stop commands. While
     * paused, a pass runs on the caller's thread so those commands are taken now.
     */
    static void onPause() {
        if (!enabled) {
            return;
        }
        try {
            if (enabled) {
                for (int i = 0; i < soundCount; i++) {
                    stopSound(i, 0);
                }

            }
            if (GLLib.paused) {
                updateSounds();
            }
        } catch (Exception e) {
            GLLib.log("Snd_PauseNotify: exception!", "GLLib_snd", 6);
            GLLib.debugTrace();
        }
    }

    /**
     * Reads the entry from the named pack. A missing or empty entry is logged and leaves any
     * earlier data in place.
     */
    static void loadSound(String pack, int nSoundId) {
        if (!enabled) {
            return;
        }
        GLLib.debugTrace();
        if (nSoundId < 0) {
            return;
        }
        GLLib.debugTrace();
        GLLib.openPack(pack);
        byte data[] = GLLib.readPackEntry(nSoundId);
        // The entry type is read right after the read that set it and kept as the media type key.
        int nSoundKey = GLLib.packEntryType;
        if (!enabled) {
            return;
        }
        if ((data == null) || (data.length <= 0)) {
            GLLib.log("Snd_LoadSound: soundData is null. Sound " + nSoundId + " not available.", "GLLib_snd", 6);
            return;
        }
        if (nSoundId >= 0) {
            soundData[nSoundId] = data;
            soundKeys[nSoundId] = nSoundKey;
            // Dedicated Players are made only for sounds loaded while the flag is on, and their
            // rate field starts at 100000.
            if (loadIntoPlayers) {
                Manager.setPooledPlayers(loadIntoPlayers);
                usePlayer[nSoundId] = loadIntoPlayers;
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[nSoundId]);
                GLLib.setMediaType(soundKeys[nSoundId]);
                players[nSoundId] = Manager.createPlayer(stream);
                playerRate[nSoundId] = 100000;
            }
        }
    }

    /**
     * With clamping, each offset stays in 0 to layer size - view size - 1: width 1280 and view 800
     * turn x 600 into 479. Y is stored mirrored when flag 8 is set.
     */
    public static final void setCellOffset(int layer, int x, int y) {
        cellInfo[layer][11] = x;
        cellInfo[layer][12] = mirrorOffset(layer, y);
        if (hasFlag(layer, 16)) {
            if (cellInfo[layer][11] < 0) {
                cellInfo[layer][11] = 0;
            } else if (cellInfo[layer][11] + cellSizes[0] >= cellInfo[layer][5]) {
                cellInfo[layer][11] = cellInfo[layer][5] - cellSizes[0] - 1;
            }
        }
        if (hasFlag(layer, 32)) {
            if (cellInfo[layer][12] < 0) {
                cellInfo[layer][12] = 0;
            } else if (cellInfo[layer][12] + cellSizes[1] >= cellInfo[layer][6]) {
                cellInfo[layer][12] = cellInfo[layer][6] - cellSizes[1] - 1;
            }
        }
    }

    /**
     * The fade time goes in command slot 6, the one updateSounds passes to setFade; every other
     * argument slot is -1.
     */
    private static final void queueFade(int channel, int command, int target, int duration) {
        queueCommand(channel, command, -1, -1, -1, -1, -1, duration);
    }

    /**
     * Takes the current level as the start volume and the current time as the fade start, and
     * marks the channel busy so no command is popped until the fade completes.
     */
    private static void setFade(int type, int channel, int target, int duration) {
        int base = channel << 2;
        fadeParams[base] = type;
        fadeParams[base + 1] = target;
        fadeParams[base + 2] = 0;
        fadeParams[base + 3] = getVolume(channel);
        channelFadeStart[channel] = System.currentTimeMillis();
        channelBusy[channel] = true;
    }

    /**
     * Cell width and height are 1 << shift, so they are powers of two and the painter divides by
     * shifting. The first two parameters become the view size, used as the default paint area and
     * for offset clamps. Must run before the other cell methods; those guarded by cellsReady do nothing
     * until then.
     */
    public static void initCells(int viewWidth, int viewHeight, int reserved1, int reserved2) {
        cellSizes = new int[8];
        cellInfo = new int[cellCapacity][20];
        cellBytes = new byte[cellCapacity][2][];
        cellAnimations = new Sprite[cellCapacity];
        int shiftX = GLLib.log2(32);
        int shiftY = GLLib.log2(32);
        cellSizes[3] = shiftX;
        cellSizes[2] = 1 << shiftX;
        cellSizes[4] = cellSizes[2] - 1;
        cellSizes[6] = shiftY;
        cellSizes[5] = 1 << shiftY;
        cellSizes[7] = cellSizes[5] - 1;
        cellSizes[0] = viewWidth;
        cellSizes[1] = viewHeight;
        cellsReady = true;
    }

    /**
     * Only sounds loaded after this call are affected.
     */
    static final void setUsePlayers(boolean flag) {
        loadIntoPlayers = flag;
    }

    /**
     * Plane 1 holds the packed 2-bit flags; every other plane is read as 16-bit cell ids.
     */
    private static final int lookupCell(int layer, int plane, int col, int row) {
        if (plane == 1) {
            return getCellAt(layer, plane, col, row, false);
        } else {
            return getCellAt(layer, plane, col, row, true);
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Restarts only when the previous run ended or a different sequence is asked for; asking again
     * for the running one keeps its frame. loops 1 plays once (loopCount 0), and 0 or less loops
     * forever. animation must be non-null.
     */
    public void setSequence(int seq, int loops) {
        GLLib.debugTrace();
        GLLib.debugTrace();
        animation.getAnimCount();
        GLLib.debugTrace();
        GLLib.debugTrace();
        if ((ended) || (seq != sequence)) {
            sequence = seq;
            speed = defaultSpeed;
            setFrame(0);
            loopCount = loops - 1;
            ended = false;
        }
    }

    /**
     * A null sprite clears only the sequence, so paint and advance stop doing anything.
     */
    public final void setAnimation(Sprite sprite) {
        animation = sprite;
        if (sprite != null) {
            setSequence(-1, -1);
        } else {
            sequence = -1;
        }
    }

    /**
     * Setting sequence -1 first makes the next call see a different sequence, so even the running
     * one restarts from frame 0.
     */
    public final void setSequenceWithReset(int seq, int loops, boolean reset) {
        if (reset) {
            setSequence(-1, 1);
        }
        setSequence(seq, loops);
    }

    public final Sprite getAnimation() {
        return animation;
    }

    public final int getSequence() {
        return sequence;
    }

    /**
     * loops -1 leaves loopCount at -2, so the sequence never ends.
     */
    public final void loopSequence(int seq) {
        GLLib.debugTrace();
        setSequence(seq, -1);
    }

    /**
     * Wraps the index into the sequence: 7 in a 5-frame sequence gives 2. With no sequence it
     * returns -1 and leaves frame alone.
     */
    public final int setFrame(int index) {
        GLLib.debugTrace();
        GLLib.debugTrace();
        int result;
        if (sequence < 0) {
            result = -1;
        } else {
            result = index % getFrameCount();
            frame = result;
            elapsed = 0;
        }
        return result;
    }

    public final void setPalette(int value) {
        palette = value;
    }

    /**
     * Elapsed time is tested before time is added, so a step happens on the call after the
     * duration is reached, and one call moves at most one frame. Example: duration 120, elapsed
     * 100, time 30 gives no step and 130; the next call steps and keeps 10.
     */
    public void advance(int time) {
        GLLib.debugTrace();
        if ((ended) || (sequence < 0)) {
            return;
        }
        int duration = getFrameDuration();
        if (duration == 0) {
            return;
        }
        if (elapsed >= duration) {
            elapsed -= duration;
            if (frame < animation.getAnimLength(sequence) - 1) {
                frame++;
            } else if (loopCount == 0) {
                ended = true;
            } else {
                if (loopCount > 0) {
                    loopCount--;
                }
                frame = 0;
            }
        }
        elapsed += time;
    }

    public final void setScalePercent(int value) {
        scalePercent = value;
    }

    public final void setOpacity(int value) {
        opacity = value;
    }

    public final int getFrame() {
        return frame;
    }

    /**
     * Maps the sequence-relative frame to the sprite's frame id; returns -1 with no sprite or
     * sequence.
     */
    public final int getFrameId() {
        if ((animation != null) && (sequence != -1)) {
            return animation.getFrameIdAt(sequence, frame);
        } else {
            return -1;
        }
    }

    public final int getPalette() {
        return palette;
    }

    public final int getLoopCount() {
        return loopCount;
    }

    /**
     * -1 means no sequence is set; otherwise it is the sequence length from the sprite.
     */
    public final int getFrameCount() {
        int seq = sequence;
        GLLib.debugTrace();
        int count;
        if (seq < 0) {
            count = -1;
        } else {
            count = animation.getAnimLength(seq);
        }
        return count;
    }

    public final int getFrameDuration() {
        GLLib.debugTrace();
        if (sequence < 0) {
            return 0;
        } else {
            // Frame time × speed; with the default speed of 40, a time of 3 lasts 120 ms.
            return animation.getAFrameTime(sequence, frame) * speed;
        }
    }

    /**
     * With no sequence it counts as ended; with endless looping it never does; otherwise it
     * reports the ended flag set by advance.
     */
    public final boolean isEnded() {
        GLLib.debugTrace();
        if (sequence < 0) {
            return true;
        } else if (loopCount < 0) {
            return false;
        } else {
            return ended;
        }
    }

    public final void paint() {
        GLLib.debugTrace();
        if (sequence >= 0) {
            boolean restore;
            // Scale goes through effect 18 unless it is unset, 100, or 18 is already active; opacity
            // then rides on that effect, otherwise on effect 12 when that is free. restore records
            // whether anything was pushed.
            if ((scalePercent == -1) || (scalePercent == 100) || (GLLib.isEffectActive(18))) {
                if ((opacity == -1) || (GLLib.isEffectActive(12))) {
                    restore = false;
                } else {
                    GLLib.pushEffect(12);
                    GLLib.setEffectParam(12, 1, opacity);
                    restore = true;
                }
            } else {
                GLLib.pushEffect(18);
                GLLib.setEffectScale(scalePercent);
                if (opacity != -1) {
                    GLLib.setEffectParam(18, 2, opacity);
                }
                restore = true;
            }
            // The sprite's palette is swapped only for this draw and restored right after it.
            if (palette != -1) {
                int savedPalette = animation.getCurrentPalette();
                animation.setPaletteIndex(palette);
                animation.paintAFrame(GLLib.graphics, sequence, frame, posX, posY, extraFlags);
                animation.setPaletteIndex(savedPalette);
            } else {
                animation.paintAFrame(GLLib.graphics, sequence, frame, posX, posY, extraFlags);
            }
            if (restore) {
                GLLib.popEffects();
            }
        }
    }

    public final int getScalePercent() {
        return scalePercent;
    }

    public final int getOpacity() {
        return opacity;
    }

    /**
     * Runs passes with a 10 ms sleep between them; inside a pass the thread can block on
     * soundThread until playSound notifies it.
     */
    @Override
    public void run() {
        while (soundThread != null) {
            updateSounds();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
