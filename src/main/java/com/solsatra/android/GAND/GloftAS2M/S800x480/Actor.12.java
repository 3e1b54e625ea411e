package com.solsatra.android.GAND.GloftAS2M.S800x480;

class Actor extends SpriteSmth implements LayoutConstants {

    boolean active;
    short[] stats;
    int[] timers;
    int kind;
    int uniID;
    private int anim;
    int posX2;
    int posY2;
    int yOffset;
    int velX;
    int accel;
    int level;
    int alertFlag;
    int[] bounds = new int[4];
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] bodyBox = new int[4];
    int[] aimBox = new int[4];

    /**
     * stats[10] is a percentage; zero or negative leaves the value unchanged. For example,
     * stats[10] = 150 and value = 40 give 60. Multiplying before dividing keeps the fraction.
     */
    final int scaleByPercent(int value) {
        return this.stats[10] > 0 ? this.stats[10] * value / 100 : value;
    }

    // Recomputes the rectangle selected by mode; coordinates use 8 fractional bits.
    final void updateBounds(int mode) {
        byte boundsFlagMask = 7;
        // Nothing is recomputed unless flag 1048576 is set and 262144 is clear; the rectangles
        // then keep their previous values.
        if (this.hasFlag2(1048576) && !this.hasFlag2(262144)) {
            // Modes 0, 1 and 2 clear their rectangle here, then fill it from the current sprite
            // frame below. Modes 99 and 100 build fixed-size boxes and return early. Any other
            // mode logs and changes nothing.
            switch (mode) {
                case 0:
                    this.clearRect(this.hitBox);
                    break;
                case 1:
                    this.clearRect(this.attackBox);
                    break;
                case 2:
                    this.clearRect(this.bounds);
                    break;
                case 99:
                    this.clearRect(this.aimBox);
                    // 55 * 256 = 14080, so the aim box is 110 px wide and 7 px tall around the
                    // position.
                    this.aimBox[0] = this.posX2 - 55 * 256;
                    this.aimBox[2] = this.posX2 + 55 * 256;
                    this.aimBox[1] = this.posY2 - 5 * 256;
                    this.aimBox[3] = this.posY2 + 2 * 256;
                    switch (this.kind) {
                        default:
                            break;
                        case 2:
                            // For kind 2 the box moves up by yOffset and grows 5 px upward and 2
                            // px downward. The result spans posY2 - 10 px - yOffset to posY2 + 4
                            // px - yOffset, 14 px tall.
                            this.aimBox[1] -= this.yOffset;
                            this.aimBox[1] -= 5 * 256;
                            this.aimBox[3] -= this.yOffset;
                            this.aimBox[3] += 2 * 256;
                            break;
                    }
                    return;
                case 100:
                    this.clearRect(this.bodyBox);
                    // The default body box is 60 x 36 px, reaching 30 px above the position and 6
                    // px below.
                    this.bodyBox[0] = this.posX2 - 30 * 256;
                    this.bodyBox[2] = this.posX2 + 30 * 256;
                    this.bodyBox[1] = this.posY2 - 30 * 256;
                    this.bodyBox[3] = this.posY2 + 6 * 256;
                    switch (this.kind) {
                        default:
                            break;
                        case 10:
                            // Kind 10 in state 8 widens the box to the left and upward, giving 90
                            // x 66 px.
                            if (this.stats[12] == 8) {
                                this.bodyBox[0] = this.posX2 - 60 * 256;
                                this.bodyBox[2] = this.posX2 + 30 * 256;
                                this.bodyBox[1] = this.posY2 - 60 * 256;
                                this.bodyBox[3] = this.posY2 + 6 * 256;
                            }
                            break;
                        case 31:
                            // Kind 31 uses a 90 x 126 px box that also extends 36 px below the
                            // position.
                            this.bodyBox[0] = this.posX2 - 60 * 256;
                            this.bodyBox[2] = this.posX2 + 30 * 256;
                            this.bodyBox[1] = this.posY2 - 90 * 256;
                            this.bodyBox[3] = this.posY2 + 36 * 256;
                            break;
                    }
                    return;
                default:
                    GLLib.Y("Unknow Rect Type!!!!!");
                    return;
            }

            Sprite sprite;
            // With no animation, or for kind 3, only mode 2 gets a rectangle, from the per-kind
            // table below; modes 0 and 1 keep the cleared rectangle.
            if ((sprite = this.getAnimation()) != null && this.kind != 3) {
                int sequence = this.getSequence();
                // An out-of-range sequence is reset to 0, and the rectangle stays cleared for this
                // call.
                if (sequence >= sprite.getAnimCount()) {
                    GLLib.Y("Wrong Anim(type,uniID,Anim):" + this.kind + "," + this.uniID + "," + this.getSequence());
                    this.setSequence(0, 1);
                } else {
                    int frame = this.getFrame();
                    // An invalid sequence or frame index leaves the rectangle cleared rather than
                    // reading past the animation.
                    if (sequence >= 0 && frame >= 0 && frame <= this.getFrameCount() - 1) {
                        byte startIndex = 0;
                        int frameModule = sprite.getFrameModuleAt(sequence, frame);
                        switch (mode) {
                            case 0:
                                // The hit box is taken only when getFrameSpan of the frame's
                                // module is above 0; the attack box below needs it above 1.
                                if (sprite.getFrameSpan(frameModule) > 0) {
                                    // Active actors use adjustBox and others applyHit. Both get
                                    // only the low three bits of extraFlags (mask 7).
                                    if (this.active) {
                                        adjustBox(sequence, frame, 0, hitBox, this.extraFlags & boundsFlagMask, false);
                                    } else {
                                        applyHit(sequence, frame, 0, hitBox, this.extraFlags & boundsFlagMask);
                                    }
                                    if (this.isEngaged()) {
                                        this.fillRectRange(hitBox, startIndex, this.yOffset);
                                    }
                                }
                                break;
                            case 1:
                                if (this.kind == 10 && (this.stats[12] == 6 || this.stats[12] == 8 || this.stats[12] == 9 || this.stats[12] == 10)) {
                                    // stats[14..17] are x offset, y offset, width and height in
                                    // whole pixels. For example, stats[16] = 20 gives a width of
                                    // 20 << 8 = 5120.
                                    this.attackBox[0] = this.posX2 + (this.stats[14] << 8);
                                    this.attackBox[1] = this.posY2 + (this.stats[15] << 8);
                                    this.attackBox[2] = this.attackBox[0] + (this.stats[16] << 8);
                                    this.attackBox[3] = this.attackBox[1] + (this.stats[17] << 8);
                                    break;
                                } else {
                                    if (sprite.getFrameSpan(frameModule) > 1) {
                                        if (this.active) {
                                            adjustBox(sequence, frame, 1, attackBox, this.extraFlags & boundsFlagMask, false);
                                        } else {
                                            applyHit(sequence, frame, 1, attackBox, this.extraFlags & boundsFlagMask);
                                        }
                                        if (this.isEngaged()) {
                                            this.fillRectRange(attackBox, startIndex, this.yOffset);
                                        }
                                    }
                                    break;
                                }
                            case 2:
                                if (this.kind == 108) {
                                    this.bounds[0] = this.posX2 + (this.stats[14] << 8);
                                    this.bounds[1] = this.posY2 + (this.stats[15] << 8);
                                    this.bounds[2] = this.bounds[0] + (this.stats[16] << 8);
                                    this.bounds[3] = this.bounds[1] + (this.stats[17] << 8);
                                    break;
                                } else if (this.kind == 1) {
                                    // Kind 1 reads its rectangle from stats[11..14], not
                                    // stats[14..17].
                                    this.bounds[0] = this.posX2 + (this.stats[11] << 8);
                                    this.bounds[1] = this.posY2 + (this.stats[12] << 8);
                                    this.bounds[2] = this.bounds[0] + (this.stats[13] << 8);
                                    this.bounds[3] = this.bounds[1] + (this.stats[14] << 8);
                                    break;
                                } else if (this.kind == 10 && this.stats[12] != 6 && this.stats[12] != 8) {
                                    // Kind 10 uses the explicit stats rectangle only when both
                                    // width and height are nonzero; otherwise it falls through to
                                    // the sprite-drawn bounds.
                                    if (this.stats[16] != 0 && this.stats[17] != 0) {
                                        this.bounds[0] = this.posX2 + (this.stats[14] << 8);
                                        this.bounds[1] = this.posY2 + (this.stats[15] << 8);
                                        this.bounds[2] = this.bounds[0] + (this.stats[16] << 8);
                                        this.bounds[3] = this.bounds[1] + (this.stats[17] << 8);
                                        break;
                                    }
                                    if (this.stats[12] == 2) {
                                        // The remap index is set before the draw below so that
                                        // draw uses it.
                                        sprite.setRemapIndex(this.anim);
                                    }
                                } else if (this.kind == 15 && this.stats[18] != 1) {
                                    this.bounds[0] = this.posX2 + (this.stats[13] << 8);
                                    this.bounds[1] = this.posY2 + (this.stats[14] << 8);
                                    this.bounds[2] = this.bounds[0] + (this.stats[15] << 8);
                                    this.bounds[3] = this.bounds[1] + (this.stats[16] << 8);
                                    break;
                                }

                                // The draw call writes bounds in whole pixels relative to the
                                // origin, so the shifts below convert to 8 fractional bits before
                                // the actor position is added; moving the shifts after the
                                // additions would scale the position twice.
                                if (this.active) {
                                    sprite.drawIntArray(this.bounds, this.getFrameId(), 0, 0, this.extraFlags & boundsFlagMask);
                                } else {
                                    sprite.drawRotated(this.bounds, sequence, frame, 0, 0, this.extraFlags & boundsFlagMask);
                                }
                                this.bounds[0] = this.bounds[0] << 8;
                                this.bounds[1] = this.bounds[1] << 8;
                                this.bounds[2] = this.bounds[2] << 8;
                                this.bounds[3] = this.bounds[3] << 8;
                                // For these kinds under screen bounds, the offset is the screen
                                // position posX/posY, which is in whole pixels and shifted here,
                                // and the box is then shrunk by stats[10]. Other kinds add
                                // posX2/posY2, which already carry 8 fractional bits.
                                if (Game.useScreenBounds() && (this.kind == 20 || this.kind == 18 || this.kind == 22 || this.kind == 23 || this.kind == 21 || this.kind == 26 || this.kind == 24 || this.kind == 25)) {
                                    // A zero posX or posY is taken as not yet computed, so an
                                    // actor really standing on column or row zero is recomputed
                                    // each call.
                                    if (this.posX == 0 || this.posY == 0) {
                                        this.updateScreenPosition();
                                    }

                                    this.bounds[0] += this.posX << 8;
                                    this.bounds[1] += this.posY << 8;
                                    this.bounds[2] += this.posX << 8;
                                    this.bounds[3] += this.posY << 8;
                                    shrinkRect(this.bounds, this.stats[10]);
                                } else {
                                    this.bounds[0] += this.posX2;
                                    this.bounds[1] += this.posY2;
                                    this.bounds[2] += this.posX2;
                                    this.bounds[3] += this.posY2;
                                }

                                if (this.isEngaged()) {
                                    this.fillRectRange(this.bounds, startIndex, this.yOffset);
                                }
                        }
                    }
                }
            } else if (mode == 2) {
                switch (this.kind) {
                    case 3:
                        this.bounds[0] = this.posX2 + (this.stats[11] << 8);
                        this.bounds[1] = this.posY2 + (this.stats[12] << 8);
                        this.bounds[2] = this.bounds[0] + (this.stats[13] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[14] << 8);
                        break;
                    case 4:
                        // The top-left corner is clamped at zero and the bottom-right at the cell
                        // size of grid 5 or grid 4, both with 8 fractional bits.
                        this.bounds[0] = this.posX2;
                        this.bounds[1] = this.posY2;
                        this.bounds[2] = this.bounds[0] + (this.stats[7] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[8] << 8);
                        if (this.bounds[0] < 0) {
                            this.bounds[0] = 0;
                        }

                        if (this.bounds[1] < 0) {
                            this.bounds[1] = 0;
                        }

                        int limitX;
                        int limitY;
                        if (Game.isWideArea() || Game.isExtendedArea()) {
                            limitX = getCellWidth(5) << 8;
                            limitY = getCellHeight(5) << 8;
                        } else {
                            limitX = getCellWidth(4) << 8;
                            limitY = getCellHeight(4) << 8;
                        }

                        if (this.bounds[2] > limitX) {
                            this.bounds[2] = limitX;
                        }

                        if (this.bounds[3] > limitY) {
                            this.bounds[3] = limitY;
                        }
                        break;
                    case 5:
                        this.bounds[0] = this.posX2;
                        this.bounds[1] = this.posY2;
                        this.bounds[2] = this.bounds[0] + (this.stats[6] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[7] << 8);
                        if (this.bounds[0] < 0) {
                            this.bounds[0] = 0;
                        }

                        if (this.bounds[1] < 0) {
                            this.bounds[1] = 0;
                        }

                        if (Game.isWideArea() || Game.isExtendedArea()) {
                            limitX = getCellWidth(5) << 8;
                            limitY = getCellHeight(5) << 8;
                        } else {
                            limitX = getCellWidth(4) << 8;
                            limitY = getCellHeight(4) << 8;
                        }

                        if (this.bounds[2] > limitX) {
                            this.bounds[2] = limitX;
                        }

                        if (this.bounds[3] > limitY) {
                            this.bounds[3] = limitY;
                        }
                        break;
                    case 12:
                        this.bounds[0] = this.posX2;
                        this.bounds[1] = this.posY2;
                        this.bounds[2] = this.posX2 + (this.stats[6] << 8);
                        this.bounds[3] = this.posY2 + (this.stats[7] << 8);
                        break;
                    case 14:
                        this.bounds[0] = this.posX2 + (this.stats[12] << 8);
                        this.bounds[1] = this.posY2 + (this.stats[13] << 8);
                        this.bounds[2] = this.bounds[0] + (this.stats[14] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[15] << 8);
                        break;
                    case 91:
                        this.bounds[0] = this.posX2;
                        this.bounds[1] = this.posY2;
                        this.bounds[2] = this.posX2 + (this.stats[6] << 8);
                        this.bounds[3] = this.posY2 + (this.stats[7] << 8);
                        break;
                    case 92:
                        // stats[6..13] hold four x,y pairs: x from 6, 8, 10, 12 and y from 7, 9,
                        // 11, 13. The result is not offset by posX2/posY2, unlike the other kinds.
                        int minX = this.stats[6];
                        int minY = this.stats[7];
                        int maxX = this.stats[6];
                        int maxY = this.stats[7];
                        minX = GLLib.z(GLLib.z(GLLib.z(minX, this.stats[8]), this.stats[10]), this.stats[12]);
                        maxX = GLLib.y(GLLib.y(GLLib.y(maxX, this.stats[8]), this.stats[10]), this.stats[12]);
                        minY = GLLib.z(GLLib.z(GLLib.z(minY, this.stats[9]), this.stats[11]), this.stats[13]);
                        maxY = GLLib.y(GLLib.y(GLLib.y(maxY, this.stats[9]), this.stats[11]), this.stats[13]);
                        this.bounds[0] = minX << 8;
                        this.bounds[1] = minY << 8;
                        this.bounds[2] = maxX << 8;
                        this.bounds[3] = maxY << 8;
                        break;
                    case 93:
                        // Kind 93 is a fixed 45 x 50 px box that reaches 10 px left of and above
                        // the position.
                        this.bounds[0] = this.posX2 - 10 * 256;
                        this.bounds[1] = this.posY2 - 10 * 256;
                        this.bounds[2] = this.posX2 + 35 * 256;
                        this.bounds[3] = this.posY2 + 40 * 256;
                        break;
                    case 94:
                        this.bounds[0] = this.posX2;
                        this.bounds[1] = this.posY2;
                        this.bounds[2] = this.posX2 + (this.stats[4] << 8);
                        this.bounds[3] = this.posY2 + (this.stats[5] << 8);
                        break;
                    case 107:
                        this.bounds[0] = this.posX2 + (this.stats[12] << 8);
                        this.bounds[1] = this.posY2 + (this.stats[13] << 8);
                        this.bounds[2] = this.bounds[0] + (this.stats[14] << 8);
                        this.bounds[3] = this.bounds[1] + (this.stats[15] << 8);
                        break;
                    case 109:
                        this.bounds[0] = this.posX2;
                        this.bounds[1] = this.posY2;
                        this.bounds[2] = this.posX2 + (this.stats[5] << 8);
                        this.bounds[3] = this.posY2 + (this.stats[6] << 8);
                }
            }
        }
    }

    public final void setupDrawParams(int mode) {
        // moveBy runs first, so timers[0] and timers[1] record the position after the move.
        this.moveBy(44);
        this.timers[0] = this.posX2;
        this.timers[1] = this.posY2;
        this.timers[15] = -1;
        this.timers[13] = 0;
        this.level = this.stats[9];
        // timers[7] gets mode only when alertFlag is 0. Otherwise it is 1 for alertFlag 1 and 16
        // for any other value.
        if (this.alertFlag == 0) {
            this.timers[7] = mode;
        } else if (this.alertFlag == 1) {
            this.timers[7] = 1;
        } else {
            this.timers[7] = 16;
        }

    }

    public final void setAlpha2(int alpha) {
        this.velX = alpha;
    }

    public final void setLayer(int layer) {
        this.accel = layer;
    }

    public final void setPosX(int posX) {
        this.posX2 = posX;
    }

    public final void setPosY(int posY) {
        this.posY2 = posY;
    }

    public final void setOffsetY(int offsetY) {
        this.yOffset = offsetY;
    }

    /**
     * Only vertical overlap is tested, with edges inclusive; x is ignored. For example, spans
     * 0..10 and 10..20 count as overlapping. Both body boxes must have been refreshed with mode
     * 100 first.
     */
    public final boolean canTarget(Actor target) {
        return this.bodyBox[1] <= target.bodyBox[3] && this.bodyBox[3] >= target.bodyBox[1];
    }
}
