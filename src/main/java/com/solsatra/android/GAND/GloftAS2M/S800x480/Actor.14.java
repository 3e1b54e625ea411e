package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * An actor drawn by kind. The static arrays are scratch and dirty-rect lists shared by all actors.
 */
class Actor extends SpriteSoundManager implements LayoutConstants {

    static Player player;
    public static boolean hidden;
    public static boolean active2;
    static int[] clipRect;
    private static int boardLevel;
    private static int[][] listA;
    static Actor[] units;
    static int unitCount;
    public static int[] spawnOffset;
    int health;
    short[] stats;
    SpriteSoundManager aura;
    SpriteSoundManager overlay;
    private SpriteSoundManager aura2;
    int phase;
    int flags;
    int state;
    Actor partner;
    int group;
    int[] timers;
    private int anim;
    int kind;
    int accel;
    int yOffset;
    int posX2;
    int posY2;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    private static int countB;
    private static int[][] listB;
    private static int countC;
    private static int[][] listC;
    private static int[] alphaTable;
    SpriteSoundManager[] attached;
    int cooldown;
    static int[] gridSizes;
    private static int[] boundsBuffer;
    boolean active;
    Actor attacker = null;

    /**
     * Draws this actor according to kind, only in game state 10. Kinds 8000 to 8005 draw map
     * layers 0 to 5.
     */
    public void render() {
        // The animation and both auras advance only while every condition here holds; otherwise
        // they keep their current frame.
        if (game.gameState == 10 && !isVisibleToPlayer() && (active2 || kind == 1) && !hidden && getAnimation() != null
                && (game.activeScreen == null || game.activeScreen.hasState(3) || hasFlag2(512))) {
            advance(GLLib.kP);
            if (aura != null) {
                aura.advance(GLLib.kP);
            }
            if (aura2 != null) {
                aura2.advance(GLLib.kP);
            }
        }
        // Since the first test already requires state 10, this reduces to: state 10 and either
        // detectable or shaking.
        if (game.gameState == 10 && (game.gameState != 10 || isDetectable() || game.isShaking())) {
            if (game.isShaking()) {
                // Only these kinds, and kind 7001 with stats[12] of -1 or 8, are moved by the
                // shake offset. All others use the normal screen position.
                if (kind == 20 || kind == 18 || kind == 22 || kind == 23 || kind == 21
                        || kind == 24 || kind == 25 || kind == 26
                        || (kind == 7001 && (stats[12] == -1 || stats[12] == 8))
                        || kind == 7002) {
                    updateScreenPosition();
                    int shakeTime = game.shakeTimer;
                    int shakeTime2 = game.shakeTimer;
                    // Shake offsets carry 8 fractional bits: shakeOffsetX 768 moves the actor 3
                    // pixels.
                    posX -= game.shakeOffsetX >> 8;
                    posY -= game.shakeOffsetY >> 8;
                } else {
                    updateScreenPos();
                }
            } else {
                updateScreenPos();
            }
            // Zoom applies only to kinds below 8000, except kind 10 with stats[12] 16 or 17. Layer
            // kinds set their own scale, and the resetZoom at the end undoes this.
            if (game.zoomEnabled && (kind < 8000)
                    && (kind != 10 || (stats[12] != 16 && stats[12] != 17))) {
                game.applyZoom(game.getZoom(), true);
            }

            switch (kind) {
                case 0:
                    paint2();
                    drawSelf();
                    break;
                case 1:
                    if (stats[10] == 4) {
                        // On an 800x480 screen this pins the actor at (650, 180).
                        posX = game.screenWidth * 13 / 16;
                        posY = game.screenHeight * 3 / 8;
                    }
                    if (getAnimation() != null) {
                        paint();
                    }
                    break;
                case 6:
                case 7:
                    {
                        Sprite sprite = getAnimation();
                        if (sprite != null) {
                            sprite.setRemapIndex(anim);
                            setTransform(stats[7]);
                            if ((flags & 4) != 0) {
                                // The player's stats[10] must be nonzero or this division throws.
                                // Because subtraction binds tighter than the shift, blend is
                                // (percent - 100) * 2: percent 150 gives blend 100.
                                int percent = stats[10] * 100 / Actor.player.stats[10];
                                short palette = stats[7];
                                int lastBlend = sprite.getLastBlend();
                                int blend = percent - 100 << 1;
                                // At or below 100 percent the blend comes from timers[8] instead,
                                // which climbs by 5 each render. From 0 it reaches 255 after 51
                                // renders, then flag 4 is cleared and stats[7] is set to 13.
                                if (percent <= 100) {
                                    blend = timers[8];
                                }
                                // A last blend of -1 means no blended palette exists yet, so it is
                                // built once; afterwards it is only re-blended when the value
                                // changes.
                                if (lastBlend == -1) {
                                    sprite.createBlendedPalette(palette, 13, blend, false, false);
                                } else if (blend != lastBlend) {
                                    sprite.applyPaletteBlend(blend);
                                }
                                setTransform(sprite.getFirstPaletteCount() - 1);
                                if (percent <= 100) {
                                    timers[8] += 5;
                                    if (timers[8] >= 255) {
                                        flags &= ~4;
                                        stats[7] = 13;
                                    }
                                }
                            }
                            setAlpha(stats[10]);
                            paint2();
                            if (attached != null) {
                                updateTrail(false);
                            }
                            if (active) {
                                // The alpha path is taken only for stats[10] from 0 to 99 or above
                                // 100. At exactly 100 or below 0 the frame is painted plainly.
                                if (stats[10] != 100 && stats[10] >= 0) {
                                    if (getTransform() != -1) {
                                        // The sprite's palette index is saved and restored around
                                        // the draw so the sprite is left on its previous palette
                                        // for later draws.
                                        int d = sprite.getCurrentPalette();
                                        sprite.setPaletteIndex(getTransform());
                                        sprite.drawWithState(GLLib.kB, getFrameId(), posX, posY, getFrame2(), stats[10]);
                                        sprite.setPaletteIndex(d);
                                    } else {
                                        sprite.drawWithState(GLLib.kB, getFrameId(), posX, posY, getFrame2(), stats[10]);
                                    }
                                } else if (getTransform() != -1) {
                                    int d = sprite.getCurrentPalette();
                                    sprite.setPaletteIndex(getTransform());
                                    sprite.paintFrame(GLLib.kB, getFrameId(), posX, posY, getFrame2());
                                    sprite.setPaletteIndex(d);
                                } else {
                                    sprite.paintFrame(GLLib.kB, getFrameId(), posX, posY, getFrame2());
                                }
                            } else if (hasFlag(13) && (isVehicleStopped()
                                    || isVehicleCarrying() || isLightUnit())) {
                                setAlpha(stats[10]);
                                // fade out over the last quarter of the frame duration
                                int range = 1;
                                // Before the last quarter, range 1 and progress 0 give full tint
                                // 255. With duration 20 the fade starts at 15 and range is 5;
                                // elapsed 17 gives progress 2 and tint 255 - 102 = 153. The result
                                // is clamped at 0.
                                int progress = 0;
                                if (elapsed >= getFrameDuration() * 3 / 4) {
                                    range = getFrameDuration() - getFrameDuration() * 3 / 4;
                                    progress = elapsed - getFrameDuration() * 3 / 4;
                                }
                                setTint(255 - progress * 255 / range > 0 ? 255 - progress * 255 / range : 0);
                                paintSelf(this, -1, -1);
                                setTint(-1);
                            } else if (hasFlag2(4096)) {
                                // The clip becomes a copy of the bounds of the first kind-109
                                // unit. A kind-109 unit draws nothing itself (see its case), so
                                // here it only marks a clip region. With no such unit the rect
                                // stays empty and no clip is set; the full-screen clip is restored
                                // after the paint.
                                clearRect(clipRect);
                                for (int i = 0; i < unitCount; i++) {
                                    if (units[i].kind == 109) {
                                        clipRect = copyBox(units[i].bounds);
                                        break;
                                    }
                                }
                                if (!isEmptyRect(clipRect)) {
                                    clipRect = scaledRect(clipRect, true);
                                    GLLib.c(clipRect[0], clipRect[1], clipRect[2]
                                            - clipRect[0], clipRect[3] - clipRect[1]);
                                }
                                paint();
                                GLLib.c(0, 0, game.screenWidth, game.screenHeight);
                            } else {
                                // && binds tighter than ||, so "hasFlag(57) && phase == 2" is one
                                // term.
                                boolean rgb = isVehicleMoving() && (hasFlag(58) || hasFlag(57) && phase == 2)
                                        || isHeavyUnit() && getFrame() % 2 == 1 && (hasFlag(61) && phase == 0 || hasFlag(60) && phase == 0);
                                if (rgb) {
                                    // Every aY(19) in this method is matched by aZ(19) after the
                                    // paint, so the tint does not carry over to later draws.
                                    GLLib.aY(19);
                                    GLLib.d(19, 0, 0x80ffffff);
                                    GLLib.d(19, 1, 1);
                                }
                                paint();
                                if (rgb) {
                                    GLLib.aZ(19);
                                }
                            }
                            if (((timers[35] > 0) && hasFlag(34)
                                    || hasFlag3(flags, 2048)) && aura != null) {
                                int x;
                                int y;
                                if (hasFlag3(flags, 2048)) {
                                    // With flag 2048 the aura sits above the top centre of bounds;
                                    // otherwise it sits at the centre of hitBox.
                                    x = (bounds[0] + bounds[2]) >> 1;
                                    y = bounds[1] - 2560;
                                } else {
                                    x = (hitBox[0] + hitBox[2]) >> 1;
                                    y = (hitBox[1] + hitBox[3]) >> 1;
                                }
                                aura.setPosition(
                                        toScreenX(x, true),
                                        screenOffset(y, true));
                                aura.paint();
                            }
                        }
                        break;
                    }
                case 8:
                    if (state > 0) {
                        setAlpha(stats[10]);
                        boolean rgb;
                        if (stats[12] == 9 && state == 7) {
                            rgb = true;
                        } else {
                            rgb = false;
                        }
                        if (rgb) {
                            // pulse the tint alpha up to 192 and back down
                            if ((cooldown & 0x100) == 0) {
                                cooldown += 8;
                                if (cooldown >= 192) {
                                    cooldown |= 0x100;
                                }
                            } else {
                                cooldown = (cooldown & 0xff) - 8;
                                if (cooldown <= 0) {
                                    cooldown &= 0xff;
                                } else {
                                    cooldown |= 0x100;
                                }
                            }
                            // The alpha byte goes into the top of a white colour: cooldown 192
                            // gives 0xC0FFFFFF.
                            int rgbd = 0xffffff | ((cooldown & 0xff) << 24);
                            GLLib.aY(19);
                            GLLib.d(19, 0, rgbd);
                            GLLib.d(19, 1, 1);
                        }
                        paint();
                        if (rgb) {
                            GLLib.aZ(19);
                        }
                    }
                    if (aura != null) {
                        aura.setPosition(toScreenX(timers[9], true), screenOffset(
                                timers[10], true));
                        aura.paint();
                    }
                    break;
                case 9:
                    if (getAnimation() != null) {
                        getAnimation().setRemapIndex(anim);
                        setAlpha(stats[10]);
                        if (aura != null) {
                            // The aura is drawn above posY2 by scaleValue(30720).
                            aura.setPosition(toScreenX(posX2, true), screenOffset(
                                    posY2 - scaleValue(30720), true));
                            aura.paint();
                        }
                        if (stats[12] == 2) {
                            GLLib.aY(12);
                            GLLib.d(12, 1, 128);
                            getAnimation().drawWithState(GLLib.kB, 0,
                                    toScreenX(posX2, true),
                                    screenOffset(posY2, true), 0,
                                    stats[10]);
                            GLLib.c(12, true);
                        } else if (state == 0 && hasFlag2(8)) {
                            if (stats[12] == 1) {
                                getAnimation().paintFrame(GLLib.kB, 0,
                                        toScreenX(posX2, true),
                                        screenOffset(posY2, true), 0);
                            } else if (stats[12] == 0) {
                                getAnimation().paintFrame(GLLib.kB, 1,
                                        toScreenX(posX2, true),
                                        screenOffset(posY2, true), 0);
                            }
                        }

                        // In state 6 the actor is painted only on odd timers[9], tinted by
                        // timers[10] * timers[9], which makes it blink.
                        if (state == 6) {
                            if (timers[9] % 2 != 0) {
                                setTint(timers[10] * timers[9]);
                                paintSelf(this, -1, -1);
                                setTint(-1);
                            }
                        } else {
                            paint();
                        }
                    }
                    break;
                case 11:
                    {
                        if (attacker == null || (game.lockMode && !attacker.hasFlag2(256)) || hidden) {
                            break;
                        }
                        short clr = attacker.stats[10];
                        int maxHealth = getSubtype(attacker);
                        // -1 skips the bar. 0 means the attacker's current health is used as the
                        // maximum.
                        if (maxHealth != -1) {
                            if (maxHealth == 0) {
                                maxHealth = attacker.health;
                            }
                            attacker.updateBounds(0);
                            setPosition2((attacker.hitBox[0] + attacker.hitBox[2]) >> 1,
                                    attacker.posY2);
                            if (attacker.isVehicle() || attacker.isBonusType() || attacker.isBuilding()
                                    || attacker.isSiegeUnit()) {
                                if (attacker.isBuilding()) {
                                    paint();
                                } else {
                                    // Worked example with maxHealth 100 and 5 frames, so step is
                                    // 20: health 100 gives frame 4, health 40 gives 1, health 90
                                    // gives 3. maxHealth must be at least the frame count, or step
                                    // is 0 and the division throws.
                                    int frames = getAnimation().getAnimFlags(6);
                                    int step = maxHealth / frames;
                                    int frame = attacker.health / step;
                                    if ((attacker.health % step == 0 && frame > 0) || (attacker.health == maxHealth)) {
                                        frame--;
                                    }
                                    int health = attacker.health;
                                    frames--;
                                    if (health > frames * step && attacker.health < maxHealth) {
                                        frame--;
                                    }
                                    getAnimation().paintAtAlpha(GLLib.kB, getSequence(), 0, posX,
                                            posY, 0, clr);
                                    getAnimation().paintAtAlpha(GLLib.kB, 6,
                                            frame, posX, posY, 0, clr);
                                }
                            }
                        }
                        break;
                    }
                case 12:
                    {
                        // The current clip is saved as x, y, width and height here and restored
                        // after the cells are drawn.
                        int clipX = GLLib.bn();
                        int clipY = GLLib.bo();
                        int clipRight = clipX + GLLib.bp();
                        int clipBottom = clipY + GLLib.bq();
                        for (int i = 0; i < 4; i++) {
                            // gridSizes and boundsBuffer are shared static scratch and are
                            // overwritten on every kind-12 render.
                            gridSizes[i] = bounds[i];
                        }
                        clip(gridSizes, game.viewRect);
                        if (kind == 12 && stats[10] == 1) {
                            // This widens the player's bounds by one cell (8192) on each side,
                            // limiting drawing to the player's surroundings.
                            boundsBuffer[0] = Actor.player.bounds[0] - 8192;
                            boundsBuffer[2] = Actor.player.bounds[2] + 8192;
                            boundsBuffer[1] = Actor.player.bounds[1] - 8192;
                            boundsBuffer[3] = Actor.player.bounds[3] + 8192;
                            clip(gridSizes, boundsBuffer);
                        }
                        int left = toScreenX(gridSizes[0], true);
                        int top = screenOffset(gridSizes[1], true);
                        int right = toScreenX(gridSizes[2], true);
                        int bottom = screenOffset(gridSizes[3], true);
                        // y and z combine each edge of the actor's screen box with the saved clip,
                        // so the cell draw stays within both.
                        int x7 = GLLib.y(left, clipX);
                        int y6 = GLLib.y(top, clipY);
                        GLLib.c(x7, y6, GLLib.z(right, clipRight)
                                - x7, GLLib.z(bottom, clipBottom) - y6);
                        // One cell spans 8192 in bounds units and 32 in the units passed with
                        // false below: bounds 16384 is cell 2 at 64. The +1 on the maxima covers a
                        // partly visible cell at the right and bottom edges.
                        int minX = GLLib.y(0, gridSizes[0] / 8192);
                        int minY = GLLib.y(0, gridSizes[1] / 8192);
                        int maxX = gridSizes[2] / 8192 + 1;
                        int maxY = gridSizes[3] / 8192 + 1;
                        // Only layers 5 to 3 are drawn here, only those with a positive cell
                        // width, and for kind 12 only those whose bit i is set in stats[5].
                        for (int i = 5; i >= 0; i--) {
                            if (i != 0 && i != 1 && i != 2 && SpriteSoundManager.getCellWidth(i) > 0
                                    && (kind != 12 || hasFlag3(stats[5], 1 << i))) {
                                for (int y = minY; y <= maxY; y++) {
                                    for (int i1 = minX; i1 <= maxX; i1++) {
                                        int cellX = toScreenX(i1 << 5, false);
                                        int cellY = screenOffset(y << 5, false);
                                        SpriteSoundManager.drawCell(GLLib.kB, i, i1, y, cellX,
                                                cellY);
                                    }
                                }
                            }
                        }
                        GLLib.c(clipX, clipY, clipRight - clipX, clipBottom - clipY);
                        break;
                    }
                case 15:
                    if (getAnimation() != null) {
                        setAlpha(stats[10]);
                        if (stats[18] == 1 && hasFlag2(80)) {
                            getAnimation().paintAt(GLLib.kB, stats[6] + 4, 0,
                                    posX, screenOffset(timers[0], true), getFrame2());
                        }
                        boolean rgb;
                        if (stats[18] == 1 && hasFlag(1)) {
                            rgb = true;
                        } else {
                            rgb = false;
                        }
                        if (rgb) {
                            // pulse the tint alpha up to 192 and back down
                            if ((cooldown & 0x100) == 0) {
                                cooldown += 8;
                                if (cooldown >= 192) {
                                    cooldown |= 0x100;
                                }
                            } else {
                                cooldown = ((cooldown & 0xff) - 8);
                                if (cooldown <= 0) {
                                    cooldown &= 0xff;
                                } else {
                                    cooldown |= 0x100;
                                }
                            }
                            int rgbd = 0xffffff | ((cooldown & 0xff) << 24);
                            GLLib.aY(19);
                            GLLib.d(19, 0, rgbd);
                            GLLib.d(19, 1, 1);
                        }

                        paint();
                        if (rgb) {
                            GLLib.aZ(19);
                        }
                    }
                    break;
                case 16:
                    if (getAnimation() != null) {
                        getAnimation().setRemapIndex(anim);
                        setAlpha(stats[10]);
                        // Besides the frame at its own place, a second copy is drawn just past
                        // whichever edge of bounds lies inside viewRect. Flags 0, 2, 3, 4, 1 and 5
                        // decide which edge is tried.
                        if (hasFlag2(1024)) {
                            getAnimation().paintFrame(GLLib.kB, getFrameId(),
                                    posX, posY, getFrame2());
                            if (!hasFlag(0) && !hasFlag(3) && !hasFlag(2)) {
                                if (hasFlag(4)) {
                                    if (bounds[2] < game.viewRect[2]) {
                                        getAnimation().paintFrame(GLLib.kB,
                                                getAnimation().getAnimFrame(getSequence() + 1, 0),
                                                toScreenX(bounds[2], true), posY,
                                                getFrame2());
                                    } else if (bounds[0] > game.viewRect[0]) {
                                        getAnimation().paintFrame(GLLib.kB, getFrameId(),
                                                toScreenX(bounds[0]
                                                        - (bounds[2] - posX2), true),
                                                posY, getFrame2());
                                    }
                                } else if (hasFlag(1)) {
                                    if (bounds[2] < game.viewRect[2]) {
                                        getAnimation().paintFrame(GLLib.kB, getFrameId(),
                                                toScreenX(bounds[2], true), posY,
                                                getFrame2());
                                    }
                                } else if (hasFlag(5) && bounds[0] > game.viewRect[0]) {
                                    getAnimation().paintFrame(GLLib.kB, getFrameId(),
                                            toScreenX(bounds[0]
                                                    - (bounds[2] - posX2), true),
                                            posY, getFrame2());
                                }
                            } else if (bounds[2] < game.viewRect[2]) {
                                getAnimation().paintFrame(GLLib.kB, getFrameId(),
                                        toScreenX(
                                                bounds[2] + (posX2 - bounds[0]),
                                                true), posY,
                                        getFrame2());
                            } else if (bounds[0] > game.viewRect[0]) {
                                getAnimation().paintFrame(GLLib.kB, getFrameId(),
                                        toScreenX(bounds[0]
                                                - (bounds[2] - posX2), true),
                                        posY, getFrame2());
                            }
                        } else {
                            paint();
                        }
                        // The remap index is reset so the shared sprite is not left remapped for
                        // later draws.
                        getAnimation().setRemapIndex(-1);
                    }
                    break;
                case 18:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 26:
                case 7002:
                    if (kind == 18 && state != 5) {
                        Actor partner = this.partner;
                        if (partner != null) {
                            if (getEffectBoxPoints(0)) {
                                if (aura != null) {
                                    aura.getAnimation().collectRects(
                                            aura.getFrameId(), 0, spawnOffset);
                                    scalePoints(spawnOffset.length >> 1);
                                }
                                // Read all four points now: the partner's getEffectBoxPoints call
                                // below refills the shared static spawnOffset, so reading them
                                // after it would give the partner's offsets instead of this
                                // actor's.
                                int x1 = posX + GLLib.ax(spawnOffset[0]);
                                int y1 = posY + GLLib.ax(spawnOffset[1]);
                                int x2 = posX + GLLib.ax(spawnOffset[2]);
                                int y2 = posY + GLLib.ax(spawnOffset[3]);
                                if (partner.getEffectBoxPoints(0)) {
                                    int x3 = partner.posX + GLLib.ax(spawnOffset[0]);
                                    int y3 = partner.posY + GLLib.ax(spawnOffset[1]);
                                    int x4 = partner.posX + GLLib.ax(spawnOffset[2]);
                                    int y4 = partner.posY + GLLib.ax(spawnOffset[3]);
                                    // The beam grows 25 per render from each of this actor's
                                    // points toward the partner's. Once it reaches the distance
                                    // between the first pair of points, both lines are drawn in
                                    // full.
                                    timers[0] += 25;
                                    int max = approxDistance(x3 - x1, y3 - y1);
                                    if (timers[0] < max) {
                                        int a1 = GLLib.v(x3 - x1,
                                                y3 - y1);
                                        int a2 = GLLib.v(x4 - x2,
                                                y4 - y2);
                                        int x5 = GLLib.ax(GLLib.aB(a1) * timers[0])
                                                + x1;
                                        int y5 = GLLib.ax(GLLib.aA(a1) * timers[0])
                                                + y1;
                                        int x6 = GLLib.ax(GLLib.aB(a2) * timers[0])
                                                + x2;
                                        int y6 = y2 + GLLib.ax(GLLib.aA(a2) * timers[0]);
                                        Player.drawLine(x1, y1, x5, y5, true);
                                        Player.drawLine(x2, y2, x6, y6, true);
                                        game.sprites[19].paintAt(GLLib.kB, 7, 0, x5, y5, 0);
                                        game.sprites[19].paintAt(GLLib.kB, 7, 0, x6, y6, 0);
                                    } else {
                                        Player.drawLine(x1, y1, x3, y3, true);
                                        Player.drawLine(x2, y2, x4, y4, true);
                                    }
                                } else {
                                    // The growth restarts from 0 whenever either end has no effect
                                    // points.
                                    timers[0] = 0;
                                }
                            } else {
                                timers[0] = 0;
                            }
                        }
                    }
                    // Returning here also skips the aura2 draw, the resetZoom at the end and the
                    // debug text, so a zoom applied above stays in effect for this path.
                    if ((yOffset < game.drawDepth && hasFlag2(128)) || (!game.altPalette
                            && kind == 24
                            && stats[12] == 3 && !hasFlag2(128))) {
                        return;
                    }
                    // With altPalette and stats[4] from 28 to 30, transform 1 is used. Kind 24
                    // with stats[12] 3 keeps whatever transform it has in both branches.
                    if (game.altPalette
                            && (stats[4] == 30
                            || stats[4] == 29 || stats[4] == 28)) {
                        if (kind == 24) {
                            if (stats[12] != 3) {
                                setTransform(1);
                            }
                        } else {
                            setTransform(1);
                        }
                    } else if (!(kind == 24 && stats[12] == 3)) {
                        setTransform(0);
                    }
                    drawSelf();
                    if (this == Actor.player.partner && (Actor.player.yOffset
                                    - Actor.player.accel) <= game.drawDepth && getEffectBoxPoints(0)) {
                        // spawnOffset is shared static scratch, so these points are only valid
                        // right after the getEffectBoxPoints call in the condition above.
                        int x1 = posX + GLLib.ax(spawnOffset[0]);
                        int y1 = posY + GLLib.ax(spawnOffset[1]);
                        int x2 = posX + GLLib.ax(spawnOffset[2]);
                        int y2 = posY + GLLib.ax(spawnOffset[3]);
                        // For the player's partner, both lines start at the fixed screen point
                        // (210, 480).
                        Player.drawLine(210, 480, x1, y1, true);
                        Player.drawLine(210, 480, x2, y2, true);
                    }
                    break;
                case 25:
                    paint2();
                    if (aura != null) {
                        aura.setPosition(
                                toScreenX(posX2, true),
                                screenOffset(posY2, true));
                        aura.paint();
                    }

                    drawSelf();
                    if (overlay != null && !(isOverlayActive()
                            && getAnimation().collectRects(getFrameId(), 0, spawnOffset) == null)) {
                        overlay.setPosition(
                                toScreenX(posX2, true),
                                screenOffset(posY2, true));
                        overlay.paint();
                    }
                    break;
                case 28:
                    paint2();
                    drawSelf();
                    break;
                case 33:
                    if (getAnimation() != null) {
                        short type = stats[12];
                        if (type != 0) {
                            if (type == 1 || type == 2) {
                                GLLib.a(0.0F, 0.0F, game.screenWidth,
                                        game.screenHeight, 855638016, 855638016, 4);
                            }
                            if (type == 2) {
                                updateBounds(2);
                                int[] scaled = scaledRect(copyBox(bounds),
                                        true);
                                // The box alpha is the low byte of timers[1]: 0x180 gives 0x80.
                                int bRGB = 0x49f8fb | ((timers[1] & 0xff) << 24);
                                GLLib.a((float) scaled[0], (float) scaled[1],
                                        (float) (scaled[2] - scaled[0]), (float) (scaled[3]
                                        - scaled[1]), bRGB, bRGB, 4);
                            }
                        }
                        paint();
                    }
                    break;
                case 109:
                    break;
                case 110:
                    if (getAnimation() != null) {
                        paint2();
                        setAlpha(stats[10]);
                        int dRGB = 1727996705;
                        if (stats[13] == 1) {
                            dRGB = 1725366049;
                        } else if (stats[13] == 2) {
                            dRGB = 1711472533;
                        }
                        GLLib.aY(19);
                        GLLib.d(19, 0, dRGB);
                        GLLib.d(19, 1, 1);
                        if (!canStandOn() && !active) {
                            paint();
                        } else if (stats[10] != 100
                                && stats[10] >= 0) {
                            getAnimation().drawWithState(GLLib.kB,
                                    getFrameId(), posX,
                                    posY, getFrame2(),
                                    stats[10]);
                        } else {
                            getAnimation().paintFrame(GLLib.kB,
                                    getFrameId(), posX,
                                    posY, getFrame2());
                        }
                        GLLib.aZ(19);
                        getAnimation().setRemapIndex(-1);
                    }
                    break;
                case 7000:
                    // The colour is stats[9] in the high 16 bits and stats[8] in the low 16. The
                    // mask stops a negative stats[8] from sign-extending over the high half:
                    // stats[9] 0x1234 with stats[8] 0x89AB gives 0x123489AB.
                    GLLib.a((float) stats[2], (float) stats[3], (float) stats[5],
                            (float) stats[6], (stats[9] << 16) | (stats[8] & 0xffff),
                            (stats[9] << 16) | (stats[8] & 0xffff), 4);
                    break;
                case 7001:
                    // Group 6006 draws nothing; it only updates the player's attack boxes.
                    if (group == 6006) {
                        Player p = Actor.player;
                        if (p.attacking) {
                            boolean clear2;

                            // These player states always clear. Other states clear only when the
                            // current frame has type-8 rects.
                            switch (p.state) {
                                case 17:
                                case 20:
                                case 23:
                                case 33:
                                case 38:
                                    clear2 = true;
                                    break;
                                default:
                                    clear2 = p.getAnimation().collectRects(
                                                    p.getFrameId(), 8, Player.spawnOffset) != null;
                                    break;
                            }

                            if (p.getEffectBoxPoints(0)) {
                                if (p.getAnimation().countPaletteMatches(
                                                p.getFrameId(), 0)
                                        <= 1) {
                                    p.timers[12] = 0;
                                }
                                int m = Player.distance(p.timers[0],
                                        p.timers[1], p.timers[2], p.timers[3]);
                                p.setAttackBox(p.timers[2], p.timers[3],
                                        p.timers[12],
                                        p.timers[14], true,
                                        clear2, true, p.timers[5] < m);
                            }
                        }
                        // This second box is set even when the player is not attacking, as long as
                        // timers[11] is positive and the frame has type-0 rects.
                        if (p.timers[11] > 0 && p.getAnimation().collectRects(
                                    p.getFrameId(), 0, Player.spawnOffset) != null) {
                            p.scalePoints(2);
                            p.setAttackBox(p.timers[11],
                                    p.timers[12], p.timers[13],
                                    p.timers[14], false, true, false, false);
                        }
                        break;
                    }

                    switch (stats[12]) {
                        case 0:
                            setAlpha(stats[10]);
                            setTint(stats[15]);
                            paintSelf(this, -1, -1);
                            setTint(-1);
                            break;
                        case 1:
                        case 3:
                        case 6:
                        case 7:
                            if (this.getAnimation() != null) {
                                setAlpha(stats[10]);
                                paint();
                            }
                            break;
                        case 2:
                            if (this.getAnimation() != null) {
                                GLLib.c(18, true);
                                if (state == 2 && stats[14] == 0) {
                                    getAnimation().paintAt(GLLib.kB,
                                            3, 0, posX, posY,
                                            0);
                                }
                                paint();
                                if (aura != null) {
                                    aura.setAlpha(stats[10]);
                                    aura.setPosition(
                                            toScreenX(posX2, true),
                                            screenOffset(posY2, true));
                                    aura.paint();
                                }
                                GLLib.c(18, true);
                            }
                            break;
                        case 4:
                            if (this.getAnimation() != null) {
                                setAlpha(stats[10]);
                                paint();
                            }
                            break;
                        case 5:
                            if (this.getAnimation() != null) {
                                paint();
                                setAlpha(stats[10]);
                            }
                            break;
                        default:
                            break;
                    }
                    // stats[12] of -1 or 8 is painted here; the other values were handled by the
                    // switch above.
                    if ((stats[12] != -1 && stats[12] != 8) || this.getAnimation() == null) {
                        break;
                    }
                    setAlpha(stats[10]);
                    paint();
                    break;
                case 8000:
                    if (!game.hideLayer0) {
                        // Layer 0 is always drawn at scale 100, unaffected by zoom.
                        SpriteSoundManager.setScale(100);
                        clipRect[0] = 0;
                        clipRect[1] = 0;
                        clipRect[2] = game.screenWidth;
                        clipRect[3] = game.screenHeight;
                        // On a full redraw the dirty list is reset to one entry holding clipRect
                        // itself (a reference, not a copy). On a partial redraw each listed rect
                        // is intersected with clipRect and drawn separately.
                        if (!game.isPartialRedraw()) {
                            boardLevel = 1;
                            listA[0] = clipRect;
                        }
                        for (int i = 0; i < boardLevel; i++) {
                            intersectRect(listA[i], clipRect, alphaTable);
                            if (!isEmptyRect(alphaTable)) {
                                game.setClip(alphaTable[0],
                                        alphaTable[1], alphaTable[2]
                                        - alphaTable[0], alphaTable[3]
                                        - alphaTable[1]);
                                SpriteSoundManager.drawLayer(GLLib.kB, 0);
                            }
                        }
                        GLLib.c(0, 0, game.screenWidth, game.screenHeight);
                    }
                    break;
                case 8001:
                    if (!game.hideLayer1) {
                        SpriteSoundManager.setScale(game.getZoom());
                        clipRect[0] = 0;
                        clipRect[1] = 0;
                        clipRect[2] = game.screenWidth;
                        clipRect[3] = game.screenHeight;
                        if (game.clipLayer1Right) {
                            // With cell width 64 and offset 100 this gives 64 - 36 = 28, the part
                            // of the first cell still on screen.
                            clipRect[2] = SpriteSoundManager.getCellWidth(1)
                                    - (SpriteSoundManager.getCellOffsetX(1) % SpriteSoundManager.getCellWidth(1));
                        }
                        if (game.clipLayer1Left) {
                            clipRect[0] = SpriteSoundManager.getCellWidth(1)
                                    - (SpriteSoundManager.getCellOffsetX(1) % SpriteSoundManager.getCellWidth(1));

                        }
                        if (!game.isPartialRedraw()) {
                            countB = 1;
                            listB[0] = clipRect;
                        }
                        for (int i = 0; i < countB; i++) {
                            intersectRect(listB[i], clipRect, alphaTable);
                            if (!isEmptyRect(alphaTable)) {
                                game.setClip(alphaTable[0],
                                        alphaTable[1], alphaTable[2]
                                        - alphaTable[0], alphaTable[3]
                                        - alphaTable[1]);
                                SpriteSoundManager.drawLayer(GLLib.kB, 1);
                            }
                        }
                        GLLib.c(0, 0, game.screenWidth, game.screenHeight);
                    }
                    break;
                case 8002:
                    if (!game.hideLayer2) {
                        SpriteSoundManager.setScale(game.getZoom());
                        clipRect[0] = 0;
                        clipRect[1] = 0;
                        clipRect[2] = game.screenWidth;
                        clipRect[3] = game.screenHeight;
                        if (game.clipLayer2Left) {
                            clipRect[0] = SpriteSoundManager.getCellWidth(2)
                                    - (SpriteSoundManager.getCellOffsetX(2) % SpriteSoundManager.getCellWidth(2));
                        }
                        if (!game.isPartialRedraw()) {
                            countC = 1;
                            listC[0] = clipRect;
                        }
                        for (int i = 0; i < countC; i++) {
                            intersectRect(listC[i], clipRect, alphaTable);
                            if (!isEmptyRect(alphaTable)) {
                                game.setClip(alphaTable[0],
                                        alphaTable[1], alphaTable[2]
                                        - alphaTable[0], alphaTable[3]
                                        - alphaTable[1]);
                                SpriteSoundManager.drawLayer(GLLib.kB, 2);
                            }
                        }
                        GLLib.c(0, 0, game.screenWidth, game.screenHeight);
                    }
                    break;
                case 8003:
                    SpriteSoundManager.setScale(game.getZoom());
                    SpriteSoundManager.drawLayer(GLLib.kB, 3);
                    break;
                case 8004:
                    if (game.dimLayer4) {
                        GLLib.aY(19);
                        GLLib.d(19, 0, 1711280928);
                        GLLib.d(19, 1, 1);
                    }
                    SpriteSoundManager.setScale(game.getZoom());
                    SpriteSoundManager.drawLayer(GLLib.kB, 4);
                    if (game.dimLayer4) {
                        GLLib.aZ(19);
                    }
                    break;
                case 8005:
                    SpriteSoundManager.setScale(game.getZoom());
                    SpriteSoundManager.drawLayer(GLLib.kB, 5);
                    break;
                default:
                    drawSelf();
                    break;
            }

            // aura2 copies this actor's facing (bit 1), alpha and position so it follows the
            // actor.
            if (aura2 != null) {
                if (isFacingRight()) {
                    aura2.extraFlags |= 1;
                } else {
                    aura2.extraFlags &= ~1;
                }

                aura2.setAlpha(getAlpha());
                aura2.setPosition(posX, posY);
                aura2.paint();
            }

            if (game.zoomEnabled) {
                game.resetZoom();
            }
            // Debug text shows state, phase and sequence above the top of bounds.
            if (game.debugFlags[3]) {
                GLLib.aN(-1);
                GLLib.a(new StringBuffer().append(state).toString(), posX - 10, screenOffset(bounds[1], true) - 10, 20);
                GLLib.a(new StringBuffer().append(phase).toString(), posX + 10, screenOffset(bounds[1], true) - 10, 20);
                GLLib.a(new StringBuffer().append(getSequence()).toString(), posX + 30, screenOffset(bounds[1], true) - 10, 20);
            }
        }
    }
}
