package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSoundManager implements LayoutConstants {

    private static int cooldown3;

    public static int spawnOffset[];

    private static int lastScrollX = 0;

    public static Actor activeInstance;

    public static Actor cameraZoneB;

    public static Actor focusSprite;

    static Player player;

    short stats[];

    int timers[];

    int kind;

    int flags;

    int state;

    Cinematic effect;

    private SpriteSoundManager aura2;

    Actor partner;

    int group;

    int level;

    private int anim;

    int posX2;

    int posY2;

    int yOffset;

    int accel;

    int bounds[] = new int[4];

    int bodyBox[] = new int[4];

    // Pairs of sprite indices: a sprite and the sprite linked to it
    private static int linkIds[];

    /**
     * Positions in stats are whole pixels and are stored shifted left by 8 as fixed point, so a
     * stats[2] of 12 becomes 3072. The stats array is kept by reference, so the defaults written
     * to stats[10] below change the caller's array.
     */
    public final void init(int nActType, short stats[]) {
        kind = nActType;
        group = stats[1];
        setPositionAndHeight(stats[2] << 8, stats[3] << 8, 0);
        extraFlags = 0;
        int nSeq = -1;
        short nSeqSet = 0;
        int nSeq2 = -1;
        anim = -1;
        setTransform(0);
        // Kind 2 falls into cases 1 and 3 after it allocates its timers. It defaults stats[10]
        // only when that value is exactly -1, while the other kinds default any negative value to
        // 100.
        switch(kind) {
            case 2:
                timers = new int[28];
                if(stats[10] == -1) {
                    stats[10] = 100;
                }
                // fall through
            case 1:
            case 3:
                this.stats = stats;
                if(kind == 3) {
                    level = 1;
                } else {
                    nSeq = stats[4];
                    level = stats[9];
                }
                extraFlags = stats[8];
                nSeqSet = stats[6];
                break;
            case 4:
                this.stats = stats;
                extraFlags = stats[4];
                level = 300;
                break;
            case 5:
                this.stats = stats;
                extraFlags = stats[4];
                level = 300;
                addFlags(768);
                break;
            case 12:
                this.stats = stats;
                extraFlags = stats[8];
                level = stats[9];
                break;
            case 14:
                this.stats = stats;
                extraFlags = stats[16];
                break;
            case 16:
                this.stats = stats;
                level = stats[9];
                extraFlags = stats[8];
                nSeq = stats[4];
                setTransform(stats[7]);
                anim = stats[5];
                nSeqSet = stats[6];
                addFlags(768);
                if(stats[10] < 0) {
                    stats[10] = 100;
                }
                if(kind == 16) {
                    lastScrollX = posX2;
                }
                break;
            case 17:
                this.stats = stats;
                break;
            case 21:
                // Kind 21 only adds accel and then shares the setup of the kinds below.
                accel = stats[12] << 8;
                // fall through
            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 107:
            case 7002:
                if(Game.isScreenScaled()) {
                    if(kind == 23) {
                        posY2 = stats[13] << 8;
                    } else if(kind == 24) {
                        // On a scaled screen X is rescaled by screenWidth / baseWidth, multiplying
                        // first to keep precision. For example, 1000 * 800 / 400 = 2000.
                        setPosition2(posX2 * Game.screenWidth / Game.baseWidth, stats[13] << 8);
                    } else if(kind == 26) {
                        setPosition2(posX2 * Game.screenWidth / Game.baseWidth, stats[12] << 8);
                    } else {
                        posY2 = 0;
                    }
                    yOffset = stats[3] << 8;
                    if(kind == 18) {
                        timers = new int[3];
                    } else if(kind == 23) {
                        timers = new int[1];
                    } else if(kind == 24) {
                        timers = new int[1];
                    } else if(kind == 26) {
                        timers = new int[3];
                    } else if(kind == 25) {
                        if(stats[12] == 2) {
                            timers = new int[10];
                        } else {
                            timers = new int[19];
                        }
                    }
                    if(stats[10] < 0) {
                        stats[10] = 100;
                    }
                    this.stats = stats;
                    level = stats[9];
                    extraFlags = stats[8];
                    nSeq = stats[4];
                    setTransform(stats[7]);
                    anim = stats[5];
                    nSeqSet = stats[6];
                    nSeq2 = stats[11];
                } else if(kind == 25) {
                    this.stats = stats;
                    if(this.stats[12] == 3) {
                        timers = new int[16];
                    }
                    if(this.stats[12] == 4) {
                        timers = new int[10];
                    }
                    if(this.stats[12] == 5) {
                        timers = new int[11];
                    } else {
                        timers = new int[19];
                    }
                    level = stats[9];
                    extraFlags = stats[8];
                    nSeq = stats[4];
                    setTransform(stats[7]);
                    anim = stats[5];
                    nSeqSet = stats[6];
                    nSeq2 = stats[11];
                } else if(kind == 107) {
                    this.stats = stats;
                    level = stats[9];
                    extraFlags = stats[8];
                    nSeq = stats[4];
                    setTransform(stats[7]);
                    anim = stats[5];
                    nSeqSet = stats[6];
                    nSeq2 = stats[11];
                    if(stats[10] < 0) {
                        stats[10] = 100;
                    }
                }
                break;
            case 27:
            case 28:
            case 32:
                this.stats = stats;
                level = stats[9];
                extraFlags = stats[8];
                nSeq = stats[4];
                setTransform(stats[7]);
                anim = stats[5];
                nSeqSet = stats[6];
                if(stats[10] < 0) {
                    stats[10] = 100;
                }
                break;
            case 91:
            case 92:
                this.stats = stats;
                extraFlags = 16;
                level = 20;
                break;
            case 93:
                this.stats = stats;
                extraFlags = stats[4];
                break;
            case 94:
                this.stats = stats;
                yOffset = stats[3] << 8;
                addFlags(16);
                break;
            case 109:
                this.stats = stats;
                extraFlags = stats[7];
                level = stats[8];
                break;
            case 7000:
                this.stats = stats;
                extraFlags = stats[4];
                level = stats[7];
                focusSprite = this;
                break;
            case 8000:
                level = stats[4];
                extraFlags = 960;
                if(Game.isBottomAligned()) {
                    // When the screen is bottom-aligned, cell 0 gets a Y of its height minus the
                    // screen height, for example 600 - 480 = 120. Otherwise the actor's
                    // fixed-point position is shifted back to pixels.
                    SpriteSoundManager.setCellPosition(0, 0, SpriteSoundManager.getCellHeight(0) - Game.screenHeight);
                } else {
                    SpriteSoundManager.setCellPosition(0, posX2 >> 8, posY2 >> 8);
                }
                break;
            case 8001:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellPosition(1, posX2 >> 8, posY2 >> 8);
                break;
            case 8002:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellPosition(2, posX2 >> 8, posY2 >> 8);
                break;
            case 8003:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellPosition(3, posX2 >> 8, posY2 >> 8);
                break;
            case 8004:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellPosition(4, posX2 >> 8, posY2 >> 8);
                break;
            case 8005:
                level = stats[4];
                extraFlags = 960;
                SpriteSoundManager.setCellPosition(5, posX2 >> 8, posY2 >> 8);
                break;
            default:
                this.stats = stats;
                level = stats[9];
                extraFlags = stats[8];
                nSeq = stats[4];
                setTransform(stats[7]);
                anim = stats[5];
                nSeqSet = stats[6];
                nSeq2 = stats[11];
                if(stats[10] < 0) {
                    stats[10] = 100;
                }
                break;
        }
        // A missing sprite or a negative nSeq skips the animation setup entirely, leaving the
        // transform as set above.
        if(nSeq >= 0 && Game.sprites[nSeq] != null) {
            setAnimation(Game.sprites[nSeq]);
            // The linked sprite is created only once per actor. linkIds holds (sprite, linked
            // sprite) pairs, and only the first three pairs are scanned.
            if(aura2 == null) {
                int n = -1;
                for(int i = 0;i < 6;i += 2) {
                    if(linkIds[i] == nSeq) {
                        n = i;
                        break;
                    }
                }
                if(n != -1) {
                    n++;
                    aura2 = new SpriteSoundManager(Game.sprites[linkIds[n]], 0, 0);
                }
            }
            setSequence(nSeqSet, -1);
            // After the sequence is set, a transform of 0 is replaced by -1.
            if(getTransform() == 0) {
                setTransform(-1);
            }
        }
        // An nSeq2 of 0 or below means no cinematic. An id that findCinematicIndex does not match
        // also leaves effect untouched.
        if(nSeq2 > 0) {
            int n = Cinematic.findCinematicIndex(nSeq2);
            if(n >= 0) {
                effect = new Cinematic();
                effect.begin(n, null);
                effect.reset();
            }
        }
    }

    public final void attachTo(Actor target, int offsetX, int offsetY, int seq) {
        stopMovement();
        partner = target;
        setPositionAndHeight(offsetX, offsetY, 0);
        // Only actors whose stats[12] is 2 change state and switch to the sequence after their
        // base one, stats[6] + 1.
        if(stats[12] == 2) {
            state = 3;
            setSequence(stats[6] + 1, 1);
        }
    }

    public final void centerOnBounds(boolean snapX, boolean snapY) {
        updateBounds(2);
        // Shift binds looser than addition, so this is the midpoint (bounds[0] + bounds[2]) / 2.
        // For example, 100 and 300 give 200.
        setPosition2(bounds[0] + bounds[2] >> 1, snapY ? bounds[3] : posY2);
    }

    @Override
    public final void advance(int dt) {
        int height = 0;
        // cooldown3 is a percentage scale on the time step. For example, 50 turns a dt of 16 into
        // 8. Values of 100 or 0 and below leave dt unchanged.
        if(cooldown3 != 100 && cooldown3 > 0) {
            dt = cooldown3 * dt / 100;
        }
        // hasFlag compares the state for equality. In states 40 and 44 the player's frames are
        // stepped here instead of in super.advance.
        if(this == player && (player.hasFlag(40) || player.hasFlag(44))) {
            if(isEnded()) {
                return;
            }
            // Frame duration depends on the distance to the active target
            int n = getFrameDuration();
            // If neither target has stats[5] == 1, height stays 0 and the distance is measured
            // from 0.
            if(player.hasFlag(40)) {
                if(activeInstance != null && activeInstance.stats[5] == 1) {
                    height = activeInstance.bounds[1];
                } else if(cameraZoneB != null && cameraZoneB.stats[5] == 1) {
                    height = cameraZoneB.bounds[1];
                }
                // Thresholds are given for a 480-pixel-high screen and scale with screenHeight. At
                // 960 the first threshold is 700.
                if(GLLib.abs(player.posY2 - height) > Game.screenHeight * 350 / 480) {
                    n = speed * 3;
                } else if(GLLib.abs(player.posY2 - height) > Game.screenHeight * 200 / 480) {
                    n = speed * 2;
                } else {
                    n = speed * 1;
                }
                // From frame 4 on, state 40 always uses the base speed.
                if(getFrame() >= 4) {
                    n = speed * 1;
                }
            } else if(player.hasFlag(44)) {
                if(activeInstance != null && activeInstance.stats[5] == 1) {
                    height = activeInstance.bounds[3];
                } else if(cameraZoneB != null && cameraZoneB.stats[5] == 1) {
                    height = cameraZoneB.bounds[3];
                }
                if(GLLib.abs(height - player.groundY) > Game.screenHeight * 315 / 480) {
                    n = speed * 8;
                } else if(GLLib.abs(height - player.groundY) > Game.screenHeight * 210 / 480) {
                    n = speed * 6;
                } else if(GLLib.abs(height - player.groundY) > Game.screenHeight * 105 / 480) {
                    n = speed * 4;
                } else {
                    n = speed * 2;
                }
            }
            if(elapsed >= n) {
                // On the last frame of the sequence, control passes to the normal advance.
                if(getFrame() >= getSprite().getFrameCount(getSequence()) - 1) {
                    super.advance(dt);
                    return;
                }
                // Only one frame is stepped per call, and the overshoot past n is kept, so that
                // timing does not drift.
                int rest = elapsed - n;
                setFrame(getFrame() + 1);
                elapsed = rest;
            }
            elapsed += dt;
        } else {
            super.advance(dt);
        }
    }

    /**
     * This probes for a free spot and stores the resulting move delta through storeMoveX and
     * storeMoveY. The actor ends at its starting position, and stats[10] is restored. The return
     * value is the last collision result: 0 means a free spot was found.
     */
    public final int tryMove(int offsetX, int offsetY, int scale, boolean ignoreWalls) {
        int x = posX2;
        // yOffset is removed while probing and added back at the end.
        int y = posY2 - yOffset;
        short oldScale = stats[10];
        stats[10] = (short) scale;
        setPosition2(x + offsetX, y);
        updateBounds(100);
        int flags = checkCollisions(bodyBox, this, -1);
        if(flags != 0) {
            // Nudge alternately to both sides until a free spot is found
            int _offsetX = GLLib.nudgeStep;
            int _offsetY = GLLib.nudgeStep;
            // Probes run along X when offsetX is nonzero, and along Y otherwise.
            if(GLLib.magnitude(offsetX) > GLLib.magnitude(0)) {
                _offsetY = 0;
            } else {
                _offsetX = 0;
            }
            if(offsetX < 0) {
                _offsetX = -_offsetX;
            }
            int count = 1;
            int a = 1;
            // Offsets alternate +1, -1, +2, -2 and so on in nudge steps. count grows after each
            // negative try, giving up to 10 steps on each side.
            search: while(true) {
                setPosition2(x + offsetX + _offsetX * count * a, _offsetY * count * a + y);
                a = -a;
                updateBounds(100);
                flags = checkCollisions(bodyBox, this, -1);
                if(flags != 0) {
                    if(a > 0) {
                        count++;
                    }
                    if(count <= 10) {
                        continue;
                    }
                    setPosition2(x + offsetX, y);
                    GLLib.debugPrint("TryTimes More Than 10");
                }
                // The second pass sets the unused axis too, so both offsets may then be nonzero.
                if(count > 10) {
                    // Retry along the other axis
                    if(_offsetX == 0) {
                        _offsetX = GLLib.nudgeStep;
                    } else {
                        _offsetY = GLLib.nudgeStep;
                    }
                    int count2;
                    if(offsetX < 0) {
                        _offsetX = -_offsetX;
                        count2 = 0;
                    } else {
                        count2 = 0;
                    }
                    do {
                        setPosition2(x + offsetX + _offsetX * count2 * a, _offsetY * count2 * a + y);
                        a = -a;
                        updateBounds(100);
                        flags = checkCollisions(bodyBox, this, -1);
                        if(flags == 0) {
                            break search;
                        }
                        if(a > 0) {
                            count2++;
                        }
                    } while(count2 <= 10);
                    setPosition2(x + offsetX, y);
                    GLLib.debugPrint("TryTimes More Than 20");
                }
                break;
            }
        }
        // The delta relative to the start is computed here, before the position is reset below.
        setPosition2(posX2 - x, posY2 - y);
        stats[10] = (short) oldScale;
        GLLib.storeMoveX(posX2);
        GLLib.storeMoveY(posY2);
        setPosition2(x, yOffset + y);
        updateBounds(100);
        return flags;
    }

    /**
     * Despite the name, this tests whether state equals the value, not a bit.
     */
    final boolean hasFlag(int state) {
        return this.state == state;
    }

    final void setDuration(int duration) {
        level = duration;
    }

    public final void addFlags(int flag) {
        extraFlags |= flag;
    }

    public final void clearFlags(int flag) {
        extraFlags &= ~flag;
    }

    public final void clearDrawFlags(int flag) {
        flags &= ~flag;
    }

    public final boolean hasFlag2(int flag) {
        return hasFlag3(extraFlags, flag);
    }

    final boolean hasReachedX(int x) {
        // The comparison direction follows the facing, so "reached" means at or past x in the
        // direction of travel.
        return isFacingRight() ? posX2 >= x : posX2 <= x;
    }

    public final void faceToward(int x) {
        // Bit 1 of extraFlags is set when the target lies to the left. An equal x clears it.
        if(posX2 <= x) {
            clearFlags(1);
        } else {
            addFlags(1);
        }
    }

    public void moveBy(int offsetX) {
        move(offsetX, false, 0);
    }

    public void onStateEnd(int newState) {
        if(isVehicle()) {
            // The switch uses the state being left. newState is not consulted.
            switch(state) {
                case 1:
                    flags &= ~0x10000;
                    break;
                case 3:
                    if(!isVehicleMoving()) {
                        player.resetAction();
                    }
                    break;
                case 4:
                    if(isVehicleMoving()) {
                        player.resetAction();
                    }
                    break;
                case 14:
                    if(isVehicleCarrying()) {
                        clearDrawFlags(1048576);
                    }
                    break;
                case 19:
                case 42:
                case 44:
                case 46:
                case 47:
                case 65:
                    player.resetAction();
                    break;
                case 21:
                    if(hasFlag3(flags, 4096)) {
                        clearDrawFlags(4096);
                    }
                    break;
                default:
                    break;
            }
        }
        if(isEmptyBuilding()) {
            switch(state) {
                case 11:
                case 15:
                    player.resetAction();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * count is a number of (x, y) pairs in spawnOffset, which is transformed in place. Points
     * become fixed point scaled by the percentage in stats[10], where -1 is read as 100. For
     * example, 10 at scale 50 gives (10 * 50 << 8) / 100 = 1280, which is 5 pixels.
     */
    final void scalePoints(int count) {
        int n = 0;
        int len = count << 1;
        short scale = stats[10];
        if(scale == -1) {
            scale = 100;
        }
        int seq = getSequence();
        int frame = getFrame();
        int offsetX;
        int offsetY;
        // For the active player the frame offset is not applied.
        if(this == player && player.active) {
            offsetY = 0;
            offsetX = 0;
        } else {
            offsetX = getSprite().getFrameOffsetX(seq, frame) << 8;
            offsetY = getSprite().getFrameOffsetY(seq, frame) << 8;
        }
        int flags = getSprite().getFrameFlags(seq, frame, extraFlags);
        boolean flipX = hasFlag3(flags, 1);
        boolean flipY = hasFlag3(flags, 2);
        while(n < len) {
            spawnOffset[n] = (spawnOffset[n] * scale << 8) / 100;
            spawnOffset[n + 1] = (spawnOffset[n + 1] * scale << 8) / 100;
            if(flipX) {
                spawnOffset[n] = -spawnOffset[n];
            }
            if(flipY) {
                spawnOffset[n + 1] = -spawnOffset[n + 1];
            }
            // The frame offset is already fixed point and is subtracted when facing right,
            // mirroring it for the other direction.
            if(isFacingRight()) {
                spawnOffset[n] -= offsetX * scale / 100;
            } else {
                spawnOffset[n] += offsetX * scale / 100;
            }
            spawnOffset[n + 1] += offsetY * scale / 100;
            n += 2;
        }
    }

    /**
     * Returns false and leaves spawnOffset unscaled when the frame has no points in that bank.
     * Otherwise every pair in the array is scaled.
     */
    final boolean loadPoints(int bankId) {
        boolean loaded = false;
        if(getSprite().getFramePoints(getFrameId(), bankId, spawnOffset) != null) {
            loaded = true;
            scalePoints(spawnOffset.length >> 1);
        }
        return loaded;
    }
}
