package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * Shared type for the game's actors. Each static array is paired with a count, and only that many
 * leading entries are live. Positions and boxes carry 8 fractional bits.
 */
class GameObject extends Sprite implements Entity {
    public static boolean layeredDraw;
    static int enemyCount;
    static int unitCount;
    static int bulletCount;
    static int activeTargetCount;
    private static int delayTimer;
    static Player player;
    static int[] clipRect;
    public static boolean active2;
    public static boolean hidden;
    static GameObject[] enemies;
    static GameObject[] units;
    static GameObject[] bulletPool;
    static GameObject[] activeTargetActors;
    private static int[] colorTable;
    public static int[] spawnOffset;
    private static int[] pointScratch;
    private static int cooldown3;
    static int debugLevel;
    static int bonusTotal;
    static byte[] dataBuffer;
    static boolean bonusActive;
    short[] stats;
    int[] timers;
    int kind;
    int flags;
    int state;
    Sprite aura;
    Sprite overlay;
    int cooldown;
    GameObject partner;
    int group;
    int level;
    private int anim;
    int posX;
    int posY;
    int posZ;
    boolean drawPlain;
    Sprite[] attachments;
    private GameObject[] children;
    GameObject attacker = null;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    int[] aimBox = new int[4];

    private void updateGroupSequence() {
        switch (state) {
            case 0:
                setLocked(true);
                timers[0] = 1;
                moveBy(1);
                Game.playSound(48);
                break;
            case 1:
            case 2:
            case 6:
            case 8:
                {
                    int readyCount = 0;
                    // Each waiting state advances only once every child reports state 11. With no
                    // children the check passes at once, but state 6 then divides by
                    // children.length, so it needs at least one child.
                    for (int index = 0; index < children.length; index++) {
                        if (children[index].isInState(11)) {
                            readyCount++;
                        }
                    }
                    if (readyCount >= children.length) {
                        if (state == 2) {
                            moveBy(3);
                            setGroupState(13);
                            break;
                        }
                        if (state == 1) {
                            moveBy(2);
                            setGroupState(12);
                            break;
                        }
                        if (state == 6) {
                            GameObject target = null;
                            if (stats[16] > 0) {
                                target = findById(stats[16]);
                            }
                            if (target != null) {
                                partner = target;
                                moveBy(7);
                                timers[1] = 0;
                                // The mode comes from the partner when it is kind 27, otherwise
                                // from this object's stats[18].
                                short s = target.kind == 27 ? target.stats[13] : stats[18];
                                int angleStep = 360 / children.length;
                                int mode = s;
                                for (int childIndex = 0; childIndex < children.length; childIndex++) {
                                    // Each child's previous destination (timers 5 and 6) becomes
                                    // its start (3 and 4), and the next point (7 and 8) becomes
                                    // its destination.
                                    children[childIndex].timers[3] = children[childIndex].timers[5];
                                    children[childIndex].timers[4] = children[childIndex].timers[6];
                                    children[childIndex].timers[5] = children[childIndex].timers[7];
                                    children[childIndex].timers[6] = children[childIndex].timers[8];
                                    // Modes 3 to 10 and 11 to 18 choose slot mode - 3 or mode - 11
                                    // as the start point, then act as mode 0 or mode 1.
                                    if (mode >= 3 && mode <= 10) {
                                        mode -= 3;
                                        int[] slot = getSlotPosition(mode);
                                        children[childIndex].timers[3] = slot[0];
                                        children[childIndex].timers[4] = slot[1];
                                        mode = 0;
                                    } else if (mode >= 11 && mode <= 18) {
                                        mode -= 11;
                                        int[] slot = getSlotPosition(mode);
                                        children[childIndex].timers[3] = slot[0];
                                        children[childIndex].timers[4] = slot[1];
                                        mode = 1;
                                    }
                                    if (mode == 0) {
                                        // The step count is recomputed only when a child changes
                                        // mode, so repeated moves in the same mode keep their
                                        // count.
                                        if (children[childIndex].timers[1] != mode) {
                                            children[childIndex].timers[13] = getStepCount(mode, children[childIndex].timers[0]);
                                        }
                                        children[childIndex].timers[14] = GLLib.distance(children[childIndex].timers[5] - children[childIndex].timers[3],
                                                children[childIndex].timers[6] - children[childIndex].timers[4]);
                                    } else if (mode == 1) {
                                        children[childIndex].timers[13] = 0;
                                        if (children[childIndex].timers[1] != mode) {
                                            children[childIndex].timers[14] = getStepCount(mode, children[childIndex].timers[0]);
                                        }
                                    } else if (mode == 2) {
                                        // Mode 2 spreads the children evenly around a circle. With
                                        // 4 children angleStep is 90, giving start angles 0, 90,
                                        // 180 and 270. With 7 it is 51, and the remaining 3
                                        // degrees go unused. timers[14] must not be 0 for the
                                        // division below.
                                        children[childIndex].timers[14] = getStepCount(mode, children[childIndex].timers[0]);
                                        children[childIndex].timers[13] = angleStep * childIndex;
                                        children[childIndex].timers[15] = children[childIndex].timers[12] / children[childIndex].timers[14];
                                    }
                                    children[childIndex].timers[1] = mode;
                                }
                                break;
                            }
                            // When stats[16] is not positive or no object has that id, the
                            // sequence jumps to step 9 and group state 13.
                            moveBy(9);
                            setGroupState(13);
                            break;
                        }
                        if (state == 8) {
                            // State 8 uses the partner stored in state 6 without checking it for
                            // null.
                            moveBy(9);
                            if (partner.kind == 27) {
                                partner.moveBy(3);
                            }
                            partner.setActive();
                            partner.addFlags(32);
                            setGroupState(13);
                        }
                    }
                    break;
                }
            // Once the current animation ends, animation stats[6] loops, or stats[6] + 1 when flag
            // 16384 is set.
            case 3:
                if (isAnimationDone()) {
                    moveBy(4);
                    if (hasFlag(16384)) {
                        playAnimation(stats[6] + 1, -1);
                        break;
                    }
                    playAnimation(stats[6], -1);
                }
                break;
            case 4:
                if (hasFlag(16384)) {}
                break;
            case 5:
                clearFlags(32);
                setLocked(false);
                timers[0] = 0;
                moveBy(6);
                break;
            case 7:
                // timers[1] counts down one call at a time before the step. State 6 sets it to 0.
                if (timers[1] > 0) {
                    timers[1]--;
                    break;
                }
                moveBy(8);
                setGroupState(10);
                Game.playSound(48);
                break;
            case 9:
                complete();
                break;
            default:
                break;
        }
    }

    private void updateGaugeGame() {
        switch (state) {
            case 0:
                // The game starts when the player's bounds overlap this object's, or at once in
                // depth mode. stats[16] and stats[17] become the target band.
                updateBounds(2);
                if (!intersects(player.bounds, bounds) && !Game.isDepthMode()) {
                    break;
                }
                Game.startDialog(stats[18]);
                addFlags(832);
                state = 1;
                Game.gaugeMin = stats[16];
                Game.gaugeMax = stats[17];
                break;
            case 1:
                if (Game.gaugeRunning) {
                    state = 2;
                }
                break;
            case 2:
                if (cooldown > 0) {
                    cooldown--;
                }
                // Taps inside button 0 are not counted. Each counted tap adds 30 to the gauge and
                // 15 to the secondary value.
                if (Game.keysPressed[0] && !Game.isPointerIn(0, MenuElement.getButton(0).area)) {
                    // While hint 21 shows, taps count only with no menu open. The first consumed
                    // tap switches to hint 22 and holds it for 16 calls.
                    if (Player.isHintActive(21)) {
                        if (Game.activeMenu == null) {
                            Game.gaugeValue += 30;
                            Game.gaugeSecondary += 15;
                        }
                        if (Game.consumeTap()) {
                            cooldown = 16;
                            Player.clearHint(21);
                            Player.showHint(22, 0, -1, 64, -1);
                        }
                    } else if (Player.isHintActive(22) && cooldown == 0) {
                        if (Game.activeMenu != null) {
                            Player.clearHint(22);
                        }
                    } else {
                        Game.gaugeValue += 30;
                        Game.gaugeSecondary += 15;
                    }
                }
                // While hint 22 shows, the gauge neither decays nor takes taps. Otherwise it loses
                // 2 and 1 per call, so tapping on every call nets +28.
                if (!Player.isHintActive(22)) {
                    Game.gaugeValue -= 2;
                    Game.gaugeSecondary--;
                }
                if (Game.gaugeValue < 100) {
                    Game.gaugeValue = 100;
                }
                if (Game.gaugeSecondary < 50) {
                    Game.gaugeSecondary = 50;
                }
                // This equals gaugeValue. The band check in state 3 reads it.
                Game.gaugeLevel = Game.gaugeValue * 100 / 100;
                // gaugeTickInterval must not be 0. Pausing freezes both the tick sound and the
                // countdown.
                if (Game.gaugeTimer % Game.gaugeTickInterval == 0 && !Player.isPaused()) {
                    Game.playSound(61);
                }
                if (!Player.isPaused()) {
                    Game.gaugeTimer--;
                }
                if (Game.gaugeTimer <= 0) {
                    state = 3;
                    Game.gaugeRunning = false;
                    Game.stopGauge();
                    Game.playSound(62);
                }
                break;
            case 3:
                // The game succeeds when the level lies inside the band, with both ends included.
                if (Game.gaugeLevel <= stats[17] && Game.gaugeLevel >= stats[16]) {
                    spawnParticles(0, posX, posY, Game.successReward, stats[10], true);
                } else {
                    spawnParticles(0, posX, posY, Game.failReward, stats[10], true);
                }
                Stats.completedGames = Game.increment(Stats.completedGames, 1);
                // Rewards go back to 20 and 2 after each game, so a changed reward lasts for one
                // game only.
                Game.successReward = 20;
                Game.failReward = 2;
                complete();
                break;
            default:
                break;
        }
    }

    private void updateTrigger() {
        // The trigger fires once, because complete() runs on the first contact where the player
        // can interact. A stats[13] of -1 means no dialog is shown.
        if (intersects(player.bodyBox, bounds) && player.canInteract()) {
            player.interact();
            if (stats[13] != -1) {
                Game.playSound(19);
                Game.startDialog(stats[13]);
            }
            complete();
        }
    }

    private void drawObject() {
        if (getAnimation() != null) {
            if (attachments != null && isBuilding()) {
                showAttachments(false);
            }
            getAnimation().setPalette(anim);
            if (kind == 24) {
                GLLib.beginEffect(18);
                GLLib.setAutoFlush(false);
                GLLib.setEffectParam(18, 0, -1);
                GLLib.setEffectParam(18, 2, 255);
                GLLib.setEffectParam(18, 1, 100);
                GLLib.setEffectParam(18, 3, timers[0]);
                GLLib.setEffectParam(18, 4, stats[10]);
            } else {
                setScale(stats[10]);
            }
            if (!usesSimpleDraw() && !drawPlain) {
                if (Game.isDepthMode()) {
                    GLLib.setAutoFlush(false);
                }
                // Flag 4096 clips drawing to the bounds of the first kind-109 unit. If there is
                // none, the rect stays empty and the object draws unclipped. The clip returns to
                // the full screen afterwards, and clipRect is shared by all objects.
                if (hasFlag(4096)) {
                    clearRect(clipRect);
                    for (int i = 0; i < unitCount; i++) {
                        if (units[i].kind == 109) {
                            clipRect = copyRect(units[i].bounds);
                            break;
                        }
                    }
                    if (!isRectEmpty(clipRect)) {
                        GLLib.setClip((clipRect = toScreenRect(clipRect, true))[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
                    }
                    render();
                    GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                } else {
                    boolean highlight;
                    if (!hidden) {
                        if (kind == 10) {
                            if (stats[12] == 6) {
                                highlight = isInState(1);
                            } else if (stats[12] == 2) {
                                highlight = isInState(1);
                            } else {
                                highlight = false;
                            }
                        } else if (kind == 29) {
                            if (stats[12] >= 7 && stats[12] <= 10) {
                                highlight = cooldown > 0;
                            } else {
                                highlight = false;
                            }
                        } else if (isHostile()) {
                            highlight = isInState(90);
                        } else {
                            highlight = false;
                        }
                    } else {
                        highlight = false;
                    }
                    // cooldown doubles as the pulse state for highlighted objects, so any other
                    // write to it restarts or skips the pulse.
                    if (highlight) {
                        int color;
                        if (kind == 29) {
                            // Kind 29 cycles through three colours by cooldown % 3 while cooldown
                            // is positive.
                            int phase = cooldown % 3;
                            color = phase == 1 ? -1056964609 : phase == 2 ? -2130706433 : -1;
                        } else {
                            int baseColor = 16777215;
                            int step = 8;
                            if (isHostile()) {
                                step = 30;
                                baseColor = 16711680;
                            }
                            // Bit 0x100 marks the fading half of the pulse; the low byte is the alpha.
                            if ((cooldown & 0x100) == 0) {
                                cooldown = step + cooldown;
                                if (cooldown >= 192) {
                                    cooldown |= 0x100;
                                }
                            } else {
                                // Both steps return to exactly 0: step 8 peaks at 192 and step 30
                                // at 210, and each peak is a multiple of its step. A remainder
                                // would go negative here, and masking it with 0xff would wrap it
                                // to a near-opaque alpha.
                                cooldown = (cooldown & 0xff) - step;
                                if (cooldown <= 0) {
                                    cooldown &= 0xff;
                                } else {
                                    cooldown |= 0x100;
                                }
                            }
                            color = (cooldown & 0xff) << 24 | baseColor;
                        }
                        GLLib.beginEffect(19);
                        GLLib.setEffectParam(19, 0, color);
                        GLLib.setEffectParam(19, 1, 1);
                    }
                    render();
                    if (highlight) {
                        GLLib.endEffect(19);
                    }
                }
                if (this.aura != null && isBuilding() && stats[12] == 1) {
                    this.aura.setScale(getScale());
                    this.aura.setPosition(screenX, screenY);
                    this.aura.render();
                } else if (this.aura != null && (showsAura() || auraOnBounds())) {
                    // The aura is raised by the object's height: the bounds height converted from
                    // fixed point, or the hitBox height shifted down to pixels.
                    this.aura.setPosition(screenX, screenY - (auraOnBounds() ? GLLib.fromFixed(bounds[3] - bounds[1]) : hitBox[3] - hitBox[1] >> 8));
                    this.aura.render();
                }
            } else {
                Sprite source;
                if (kind == 18 && this.aura != null) {
                    source = this.aura;
                } else {
                    source = this;
                }
                // stats[10] holds the scale from updatePerspective. A value of 100 or a negative
                // value draws the frame unscaled.
                if (stats[10] != 100 && stats[10] >= 0) {
                    source.getAnimation().paintFrameScaled(GLLib.graphics, source.getFrameId(), screenX, screenY, getDrawFlags(), stats[10]);
                } else {
                    source.getAnimation().paintFrame(GLLib.graphics, source.getFrameId(), screenX, screenY, getDrawFlags());
                }
                if (kind == 18 && overlay != null) {
                    overlay.setPosition(screenX, screenY);
                    overlay.render();
                }
            }
            getAnimation().setPalette(-1);
            if (Game.isDepthMode()) {
                GLLib.flushEffect(18, true);
            }
        }
        if (kind == 0 && timers != null) {
            GLLib.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }
    }

    static void drawDebugZones() {
        if (Game.debugFlags[4]) {
            for (int i = 0; i < unitCount; i++) {
                GameObject object = units[i];
                if (object.kind == 92) {
                    int x1 = toScreenX(object.stats[6], false);
                    int y1 = toScreenY(object.stats[7], false);
                    int x2 = toScreenX(object.stats[8], false);
                    int y2 = toScreenY(object.stats[9], false);
                    int x3 = toScreenX(object.stats[10], false);
                    int y3 = toScreenY(object.stats[11], false);
                    int x4 = toScreenX(object.stats[12], false);
                    int y4 = toScreenY(object.stats[13], false);
                    GLLib.setColor(-256);
                    GLLib.drawLine(x1, y1, x2, y2);
                    GLLib.drawLine(x2, y2, x3, y3);
                    GLLib.drawLine(x3, y3, x4, y4);
                    GLLib.drawLine(x4, y4, x1, y1);
                } else if (object.kind == 91) {
                    int x1 = toScreenX(object.bounds[0], true);
                    int y1 = toScreenY(object.bounds[1], true);
                    int x2 = toScreenX(object.bounds[2], true);
                    int y2 = toScreenY(object.bounds[3], true);
                    GLLib.setColor(-256);
                    GLLib.drawRect((float) x1, (float) y1, (float) (x2 - x1), (float) (y2 - y1));
                } else if (object.kind == 3 || object.kind == 93) {
                    object.screenX = toScreenX(object.bounds[0], true);
                    object.screenY = toScreenY(object.bounds[1], true);
                    drawBox(16711680, object.bounds);
                    GLLib.setColor(0);
                    GLLib.fillRect(object.screenX, object.screenY, 30.0F, 10.0F);
                    GLLib.setColor(-1);
                    GLLib.drawString(Integer.toString(object.group), object.screenX, object.screenY, 20);
                    if (object.kind == 93) {
                        GLLib.drawString(Integer.toString(object.timers[0]), object.screenX, object.screenY, 36);
                    }
                }
            }
        }
    }

    private void drawDebug() {
        if (kind < 8000) {
            if (Game.debugFlags[3]) {
                if (group != player.group) {
                    updateBounds(1);
                    updateBounds(100);
                    updateBounds(99);
                }
                if (hasCollisionShape() && getAnimation().getPointCount(getFrameId(), 0) == 4) {
                    GLLib.setColor(-256);
                    // spawnOffset is reused as scratch for frame points, and pointScratch holds
                    // four screen x,y pairs.
                    getAnimation().getPoints(getFrameId(), 0, spawnOffset);
                    transformPoints(4);
                    for (int i = 0; i < 4; i++) {
                        pointScratch[i << 1] = toScreenX(posX + spawnOffset[i << 1], true);
                        pointScratch[(i << 1) + 1] = toScreenY(posY + spawnOffset[(i << 1) + 1], true);
                    }
                    // This loop draws edges 0-1, 1-2 and 2-3. The next line closes the quad from
                    // point 3 back to point 0.
                    for (int i = 0; i < 6; i += 2) {
                        GLLib.drawLine(pointScratch[i], pointScratch[i + 1], pointScratch[i + 2], pointScratch[i + 3]);
                    }
                    GLLib.drawLine(pointScratch[6], pointScratch[7], pointScratch[0], pointScratch[1]);
                }
                switch (kind) {
                    case 0:
                        drawBox(16711680, hitBox);
                        break;
                    case 2:
                        drawBox(16711935, bounds);
                        drawBox(16711680, hitBox);
                        drawBox(0, attackBox);
                        drawBox(255, bodyBox);
                        drawBox(16776960, aimBox);
                        // 51200 and 25600 are 200 and 100 units, so the 400 by 200 ellipse is
                        // centred on the position.
                        GLLib.drawEllipse(toScreenX(posX - 51200, true), toScreenY(posY - 25600, true), 400, 200, 400, 200);
                        GLLib.fillRect(toScreenX(posX, true), toScreenY(posY, true), 2.0F, 2.0F);
                        break;
                    case 6:
                    case 7:
                    case 28:
                    case 110:
                        drawBox(16711935, bounds);
                        drawBox(16711680, hitBox);
                        drawBox(0, attackBox);
                        drawBox(255, bodyBox);
                        drawBox(16776960, aimBox);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 30:
                    case 7001:
                        drawBox(16711680, hitBox);
                        drawBox(0, attackBox);
                        drawBox(255, bodyBox);
                        break;
                    case 15:
                        drawBox(16711935, bounds);
                        drawBox(16711680, hitBox);
                        break;
                    case 18:
                    case 21:
                    case 23:
                    case 25:
                    case 26:
                        if (Game.isDepthMode()) {
                            GLLib.setColor(-1);
                            int[] rect = null;
                            if (kind == 21 || kind == 23 || kind == 26 || kind == 18) {
                                rect = hitBox;
                            }
                            if (rect != null) {
                                GLLib.drawRect((float) (rect[0] >> 8), (float) (rect[1] >> 8), (float) (rect[2] - rect[0] >> 8),
                                        (float) (rect[3] - rect[1] >> 8));
                            }
                            GLLib.drawRect((float) (bounds[0] >> 8), (float) (bounds[1] >> 8), (float) (bounds[2] - bounds[0] >> 8),
                                    (float) (bounds[3] - bounds[1] >> 8));
                            GLLib.drawString(new StringBuffer("cZ:").append(Game.cameraZ >> 8).append("  aZ:").append(posZ >> 8)
                                    .append("  ").append(posZ - Game.cameraZ >> 8).append(" ").append(getSequence()).toString(),
                                    bounds[0] >> 8, (bounds[1] >> 8) - 10, 20);
                        }
                        if (!Game.isDepthMode()) {
                            drawBox(16711935, bounds);
                            drawBox(16711680, hitBox);
                            drawBox(0, attackBox);
                            drawBox(255, bodyBox);
                            drawBox(16776960, aimBox);
                        }
                        break;
                    case 29:
                        drawBox(16711935, bounds);
                        drawBox(16711680, hitBox);
                        drawBox(255, bodyBox);
                        break;
                    case 31:
                        drawBox(16711680, bounds);
                        drawBox(255, bodyBox);
                        break;
                    default:
                        break;
                }
            }
            if (Game.debugFlags[2]) {
                GLLib.setColor(0);
                GLLib.fillRect(screenX, screenY, 30.0F, 10.0F);
                GLLib.setColor(-1);
                GLLib.drawString(Integer.toString(group), screenX, screenY, 20);
                GLLib.setColor(-65536);
                GLLib.drawLine(screenX - 10, screenY, screenX + 10, screenY);
                GLLib.drawLine(screenX, screenY - 10, screenX, screenY + 10);
                if (getAnimation() != null) {
                    for (int i = 0; i < 6; i++) {
                        if (getFrameId() >= 0) {
                            int n = getAnimation().getPointCount(getFrameId(), i);
                            if (n > 0) {
                                getAnimation().getPoints(getFrameId(), i, spawnOffset);
                                transformPoints(n);
                                GLLib.setColor(colorTable[i]);
                                for (int p = 0; p < n; p++) {
                                    int px = screenX + (spawnOffset[p << 1] >> 8);
                                    int py = screenY + (spawnOffset[(p << 1) + 1] >> 8);
                                    GLLib.drawLine(px - 10, py, px + 10, py);
                                    GLLib.drawLine(px, py - 10, px, py + 10);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Projects the world position onto the screen and returns the depth scale.
    private int updatePerspective() {
        int depth = posZ - Game.cameraZ >> 8;
        int scale;
        // At depth 0 the screen position and stats[10] keep their old values, and 0 is returned,
        // which also avoids dividing by zero.
        if (depth == 0) {
            scale = 0;
        } else {
            // Scale is |(depth - 300) * 2000 / (depth * -280)| with integer division. Depth 20
            // gives 100, depth 100 gives 14 and depth 300 gives 0. The offset from the screen
            // centre is multiplied by scale / 50, so a scale of 50 leaves it unchanged.
            scale = (depth - 300) * 20 * 100 / (depth * -280);
            if (scale < 0) {
                scale = -scale;
            }
            this.screenX = ((posX >> 8) - Game.centerX) * scale / 50;
            screenY = (-(posY >> 8) + 255 - Game.centerY) * scale / 50;
            this.screenX += Game.centerX;
            screenY += Game.centerY;
            if ((kind == 22 || kind == 20 || kind == 24 && stats[12] == 0) && scale < 150 && Game.swayEnabled) {
                // swayDivisor must not be 0. For example, scale 50 with a divisor of 100 shifts by
                // 100 * 100 / 100 = 100 pixels.
                this.screenX += (scale - 150) * (scale - 150) / Game.swayDivisor;
            }
            if (kind == 24 && stats[12] == 2) {
                scale <<= 2;
                screenY -= 26;
                if (scale < 150 && Game.swayEnabled) {
                    int swayX = (scale - 150) * (scale - 150) * 100 / Game.swayDivisor;
                    int swayY = (scale - 150) * (scale - 150) * 90 / 150;
                    // swayY can round to 0 below 150: scale 149 gives 1 * 90 / 150 = 0. The
                    // fallbacks keep the division below defined.
                    if (swayX == 0) {
                        swayX = 100;
                    }
                    if (swayY == 0) {
                        swayY = 90;
                    }
                    timers[0] = GLLib.clampScale(scale * swayX / swayY);
                    int baseX = this.screenX;
                    this.screenX = (isFlipped() ? -swayY / 75 + swayX / 80 : swayY / 75 + swayX / 80) + baseX;
                }
                // With sway off, timers[0] winds down by one per call instead of jumping to 0.
                if (timers[0] != 0 && !Game.swayEnabled) {
                    timers[0]--;
                }
            } else if (kind == 24 && (stats[12] == 1 || getSequence() == 9)) {
                scale <<= 2;
                timers[0] = scale;
            } else if (kind == 24) {
                timers[0] = scale;
            }
            if (kind == 23) {
                if (isBitSet(flags, 1)) {
                    scale *= 3;
                }
                // With both bits set the scale is multiplied by 6.
                if (isBitSet(flags, 2)) {
                    scale <<= 1;
                }
            }
            if (kind == 25) {
                scale <<= 2;
            }
            if (kind == 21) {
                scale <<= 2;
            }
            if (kind == 18) {
                scale = scale * 80 / 100;
            }
            if (kind == 7002) {
                scale = scale * 75 / 100;
            }
            // While bonusActive is set, kind 18 keeps its stored scale. Every other kind stores
            // the new scale on each call.
            if (kind != 18 || kind == 18 && !bonusActive) {
                stats[10] = (short) scale;
            }
        }
        return scale;
    }

    public static void initCooldown(int value) {
        debugLevel = -1;
        GameObject.cooldown3 = value;
    }

    public static void resetDelay(int value) {
        delayTimer = 3;
        active2 = false;
    }

    private static void addBonus(int amount) {
        bonusTotal += amount;
        Player player = GameObject.player;
        int multiplier;
        lookup: {
            // Points are doubled only when the player's state is outside 58 to 62 and matches
            // column 0 of one of the first 19 stateTable rows. Otherwise the multiplier is 0 and
            // only bonusTotal grows.
            if (player.state < 58 || player.state > 62) {
                int index = 0;
                while (true) {
                    if (index < 19) {
                        if (player.state != Player.stateTable[index][0]) {
                            index++;
                            continue;
                        }
                    } else {
                        index = -1;
                    }
                    if (index != -1) {
                        multiplier = 2;
                        break lookup;
                    }
                    break;
                }
            }
            multiplier = 0;
        }
        Player.addScore(multiplier * amount);
        // The counter updates only while the total is positive.
        if (bonusTotal > 0) {
            MenuElement.setCounter(0, bonusTotal);
        }
        dataBuffer[1] = 96;
    }

    private boolean canBeHit() {
        boolean result = false;
        if (Game.isDepthMode()) {
            // && binds tighter than ||, so flag 64 makes the object hittable anywhere. With flag
            // 16 it must lie within 40960 (160 units) in front of the camera in depth mode, or
            // overlap the camera bounds otherwise.
            if (posZ < Game.cameraZ + 40960 && posZ > Game.cameraZ && hasFlag(16) || hasFlag(64)) {
                result = true;
            }
        } else if (hasFlag(64)) {
            result = true;
        } else if (hasFlag(16) && intersects(bounds, Game.cameraBounds)) {
            result = true;
        }
        return result;
    }

    private boolean isInAttackRange() {
        // 30720 is 120 units, and 20224 is 79 units for kind 24. Kind 21 gets half as much again,
        // 46080 or 180 units. Flag 128 ignores range.
        int range = 30720;
        if (kind == 24) {
            range = 20224;
        }
        int reach = kind == 21 ? range + (range >> 1) : range;
        return posZ < reach + Game.cameraZ && posZ > Game.cameraZ && hasFlag(32) || hasFlag(128);
    }

    /**
     * Only enemies are updated here.
     */
    static void updateAll() {
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].update();
        }
    }

    static void drawAll() {
        GameObject[] list = GameObject.bulletPool;
        int count = GameObject.bulletCount;
        // The player is drawn after the object it stands on or rides.
        if (player != null && (player.attacker != null && player.attacker.isVehicle() && player.level == player.attacker.level && player.posY <= player.attacker.posY
                && GLLib.fromFixed(player.attacker.posY - player.posY) <= 3 && player.isGrounded() && player.attacker.isRideable()
                || player.isInState(8) && player.partner != null && player.partner.isVehicle() && player.partner.isInState(33))) {
            // If the ride target comes before the player, the loop stops with no swap, because the
            // target already draws first. If the player comes first, the last matching target
            // after it is swapped into the player's slot, so the player draws over it.
            int targetIndex = 0;
            int lastTarget = count;
            int playerIndex = count;
            while (true) {
                if (targetIndex >= count) {
                    targetIndex = lastTarget;
                    break;
                }
                GameObject object = list[targetIndex];
                if (object == player.attacker || object == player.partner && player.isInState(8)) {
                    if (playerIndex == count) {
                        break;
                    }
                    lastTarget = targetIndex;
                }
                if (object == player) {
                    playerIndex = targetIndex;
                }
                targetIndex++;
            }
            if (targetIndex > playerIndex) {
                GameObject object = list[playerIndex];
                list[playerIndex] = list[targetIndex];
                list[targetIndex] = object;
            }
        }
        // With layered drawing on, this pass skips raised vehicles, the player, kind 7001 and
        // buildings. The second pass draws them on top. Flag 2097152 forces an object into this
        // pass and keeps it out of the second.
        for (int i = 0; i < count; i++) {
            GameObject object = list[i];
            // A null slot inside count is reported and ends the pass, so later objects are not
            // drawn this frame.
            if (object == null) {
                GLLib.reportError();
                break;
            }
            if (!layeredDraw || object.hasFlag(2097152) || (!object.isVehicle() || !object.isRaised()) && player != object && object.kind != 7001 && !object.isBuilding()) {
                object.draw();
                object.drawDebug();
            }
        }
        if (layeredDraw) {
            for (int i = 0; i < count; i++) {
                GameObject object = list[i];
                if (object == null) {
                    GLLib.reportError();
                    return;
                }
                if (!object.hasFlag(2097152)) {
                    if (object.isVehicle() && object.isRaised() || player == object || object.kind == 7001 || object.isBuilding()) {
                        object.draw();
                        object.drawDebug();
                    }
                }
            }
        }
    }

    static void clearAll() {
        // Every list is released before the counts are zeroed, since the counts mark how many
        // leading entries are live.
        releaseAll(enemies);
        releaseAll(units);
        releaseAll(bulletPool);
        releaseAll(activeTargetActors);
        enemyCount = 0;
        unitCount = 0;
        bulletCount = 0;
        activeTargetCount = 0;
    }
}
