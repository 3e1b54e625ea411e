package com.solsatra.android.GAND.GloftAS2M.S800x480;

// GameObject is declared in several parts. This part covers movement against collision grids,
// the camera attachment and trail updates, and a few flag and position helpers.
// Members used here that are declared in other parts:
//   static boolean hasFlag3(int i, int i1)
//   private static int checkCollisions(int[] is, GameObject t1, int i)
//   public static boolean intersects(int[] is, int[] is1)
//   public final void updatePosition()
//   final void updateBounds(int i)
//   public final void setOrder(int velX, int velY, int rx)
//   public final void setVelocity(int velX, int velY)
//   final boolean hasFlag(int i)
//   public final void addFlags(int i)
//   public final void clearFlags(int i)
//   public final boolean isVehicle()
//   public final boolean isBonusType()
//   public final boolean isBuilding()
//   public final boolean isVehicleMoving()
//   public final boolean isFacingRight()
//   static int toScreenX(int i, boolean z)
//   static int screenOffset(int i, boolean z)
//   public static int distance(int i, int i1, int i2, int i3)
//   private void clearAttached()
class GameObject extends Sprite implements Entity {
    public static GameObject activeInstance;
    public static GameObject cameraZoneB;
    static Player player;
    static int[] gridSizes;
    public static GameObject target;
    short[] stats;
    int kind;
    int health;
    GameObject owner;
    int group;
    int posX2;
    int posY2;
    int yOffset;
    int velX;
    int velY;
    Sprite[] attached;
    GameObject attacker = null;
    int[] bounds = new int[4];
    int[] bodyBox = new int[4];

    final void moveTowards(int tx, int ty, int scale) {
        int angle = GLLib.angle(tx - this.posX2, ty - this.posY2);
        // The product is shifted right by 8, which divides it by 256.
        setVelocity((GLLib.cos(angle) * scale) >> 8, (GLLib.sin(angle) * scale) >> 8);
    }

    public final void moveWithCollision(GameObject g) {
        boolean isPlayer;
        boolean instances;
        int gTx;
        int gTy;
        while (true) {
            gTx = g.velX;
            gTy = g.velY;
            if (gTx == 0 && gTy == 0) {
                return;
            }
            isPlayer = player == g;
            instances = isPlayer && player.isRiding();
            // A player without collision moves freely, and only the camera zones whose stats[5] is
            // 1 are re-applied.
            if (isPlayer) {
                if (!player.hasCollision()) {
                    player.updatePosition();
                    if (!(activeInstance == null || activeInstance.stats[5] != (short) 1)) {
                        activeInstance.attachCamera(true);
                    }
                    if (!(cameraZoneB == null || cameraZoneB.stats[5] != (short) 1)) {
                        cameraZoneB.attachCamera(true);
                    }
                    return;
                }
            } else {
                g.updateBounds(100);
            }
            gridSizes[0] = g.bodyBox[0] + gTx;
            gridSizes[2] = g.bodyBox[2] + gTx;
            gridSizes[1] = g.bodyBox[1] + gTy;
            gridSizes[3] = g.bodyBox[3] + gTy;
            if (instances) {
                // While riding, the tested box is raised by yOffset and the vertical move is
                // cancelled out of it.
                gridSizes[1] = gridSizes[1] - (player.yOffset + gTy);
                gridSizes[3] = gridSizes[3] - (player.yOffset + gTy);
            }
            // A result from 0 to 4 lets the full move through unchanged. Any other result means
            // the shifted box is blocked and the cases below shrink the move.
            int colideSide = checkCollisions(gridSizes, g, -1);
            if (colideSide >= 0 && colideSide <= 4) {
                break;
            }
            // A riding player with a height offset is tested again horizontally only, with the box
            // raised by yOffset. If that is blocked, the horizontal move is dropped, while gTy is
            // kept.
            if (instances && player.yOffset != 0) {
                gridSizes[0] = g.bodyBox[0] + gTx;
                gridSizes[2] = g.bodyBox[2] + gTx;
                gridSizes[1] = g.bodyBox[1] - g.yOffset;
                gridSizes[3] = g.bodyBox[3] - g.yOffset;
                colideSide = checkCollisions(gridSizes, g, -1);
                if (colideSide < 0 || colideSide > 4) {
                    player.velX = 0;
                    gTx = 0;
                }
                break;
            }
            if (isPlayer && player.velX != 0) {
                // Step horizontally one grid unit at a time until blocked
                int numSteps = GLLib.abs(gTx);
                gridSizes[0] = g.bodyBox[0];
                gridSizes[2] = g.bodyBox[2];
                gridSizes[1] = g.bodyBox[1];
                gridSizes[3] = g.bodyBox[3];
                int steps;
                // Each pass tests one more 4096-unit step, and the loop stops at the first blocked
                // step, so steps counts only the clear steps. The move rounds up to whole steps:
                // gTx = 10000 with nothing in the way gives 3 steps and a move of 12288.
                for (steps = 0; GLLib.abs(steps << 12) < numSteps; steps++) {
                    gridSizes[0] = gridSizes[0] + (gTx > 0 ? 4096 : -4096);
                    gridSizes[2] = gridSizes[2] + (gTx > 0 ? 4096 : -4096);
                    colideSide = checkCollisions(gridSizes, g, -1);
                    if (colideSide < 0 || colideSide > 4) {
                        break;
                    }
                }
                if (gTx <= 0) {
                    steps = -steps;
                }
                gTx = steps * 4096;
                // This tests this.velY, not g's. When it is set, the horizontal part is applied
                // first and the vertical part goes back through the loop, which reads g's velocity
                // again.
                if (this.velY != 0) {
                    player.setOrder(gTx, 0, 0);
                    player.updatePosition();
                    player.setOrder(0, gTy, 0);
                    updateBounds(100);
                    continue;
                }
                break;
            }
            // Same stepping as the horizontal case, and the horizontal move is then dropped.
            if (isPlayer && gTy != 0) {
                // Step vertically one grid unit at a time until blocked
                int numSteps = GLLib.abs(gTy);
                gridSizes[0] = g.bodyBox[0];
                gridSizes[2] = g.bodyBox[2];
                gridSizes[1] = g.bodyBox[1];
                gridSizes[3] = g.bodyBox[3];
                int steps;
                for (steps = 0; GLLib.abs(steps << 12) < numSteps; steps++) {
                    gridSizes[1] = gridSizes[1] + (gTy > 0 ? 4096 : -4096);
                    gridSizes[3] = gridSizes[3] + (gTy > 0 ? 4096 : -4096);
                    colideSide = checkCollisions(gridSizes, g, -1);
                    if (colideSide < 0 || colideSide > 4) {
                        break;
                    }
                }
                gTy = (gTy <= 0 ? -steps : steps) * 4096;
                gTx = 0;
                break;
            }
            // A blocked object that is not the player does not move at all this frame.
            gTy = 0;
            gTx = 0;
            break;
        }
        g.setOrder(gTx, gTy, 0);
        if (isPlayer) {
            if (target == null) {
                checkCollisions(player.bodyBox, player, -1);
            }
            player.owner = target;
            int oldX = player.posX2;
            int oldY = player.posY2;
            player.updatePosition();
            if (!(activeInstance == null || activeInstance.stats[5] != (short) 1)) {
                activeInstance.attachCamera(true);
            }
            if (!(cameraZoneB == null || cameraZoneB.stats[5] != (short) 1)) {
                cameraZoneB.attachCamera(true);
            }
            // While riding, the vertical distance actually moved builds up in yOffset.
            int yMove = player.posY2 - oldY;
            if (instances) {
                g.yOffset = g.yOffset + yMove;
                if (player.attacker != null && ((player.attacker.isVehicle() || player.attacker.isBonusType() || player.attacker.isBuilding()) && !player.hasFlag(36))) {
                    player.updateBounds(100);
                    player.attacker.updateBounds(100);
                    // The player is snapped to the facing-side edge of the attacker's box if it
                    // crossed the attacker's x or now overlaps its box.
                    if (!GLLib.sameSign(oldX - player.attacker.posX2, player.posX2 - player.attacker.posX2) || intersects(player.bodyBox, player.attacker.bodyBox)) {
                        if (isFacingRight()) {
                            player.posX2 = player.attacker.bodyBox[2] + (this.posX2 - player.bodyBox[0]);
                        } else {
                            player.posX2 = player.attacker.bodyBox[0] - (player.bodyBox[2] - this.posX2);
                        }
                    }
                }
            }
        } else {
            g.updatePosition();
        }
    }

    public final boolean canInteract(boolean shoot) {
        if (this == player || this.kind == 10) {
            // The player and kind 10 can only be interacted with once their health is 0 or less.
            return this.health <= 0;
        } else if (this.kind == 110) {
            return this.health <= 0 && hasFlag(17);
        } else {
            if (isVehicle()) {
                if (!shoot) {
                    return hasFlag(12) || hasFlag(61) || hasFlag(13);
                } else {
                    return isVehicleMoving() && hasFlag(13);
                }
            } else if (this.kind == 29 && this.stats[12] >= (short) 7 && this.stats[12] <= (short) 10) {
                return hasFlag(3);
            } else {
                return false;
            }
        }
    }

    public final void setGrounded(boolean status) {
        if (status) {
            addFlags(1);
        } else {
            clearFlags(1);
        }
    }

    public final void attachCamera(boolean isPlayer) {
        // Only two camera zones can be held at once. A third one is logged, but its flag and
        // clamping are still applied.
        if (activeInstance == null || activeInstance == this) {
            activeInstance = this;
        } else if (cameraZoneB == null || cameraZoneB == this) {
            cameraZoneB = this;
        } else {
            GLLib.log("more than 3 cameraZone limit hero?" + activeInstance.group + "," + cameraZoneB.group + "," + this.group);
        }
        addFlags(64);
        player.updateBounds(100);
        int pLeft = 0;
        int pRight = 0;
        int pTop = 0;
        int pBot = 0;
        if (isPlayer) {
            pLeft = player.bodyBox[0];
            pRight = player.bodyBox[2];
            // The top edge is taken from bounds, while the other three come from bodyBox.
            pTop = player.bounds[1];
            pBot = player.bodyBox[3];
        }
        // Bits of stats[6] pick which edges clamp the player: 1 left, 2 top, 4 right, 8 bottom.
        // For example, pLeft 900 against bounds[0] 1000 moves posX2 by +100.
        if (hasFlag3(this.stats[6], 1) && isPlayer && pLeft <= this.bounds[0]) {
            player.posX2 = (player.posX2 + this.bounds[0]) - pLeft;
        }
        if (hasFlag3(this.stats[6], 2) && isPlayer && pTop <= this.bounds[1] && !player.hasFlag(5) && !player.hasFlag(32) && (!player.hasFlag(61) || (!player.isClimbing() && player.getSequence() != 159 && player.getSequence() != 158))) {
            player.posY2 = (player.posY2 + this.bounds[1]) - pTop;
        }
        if (hasFlag3(this.stats[6], 4) && isPlayer && pRight >= this.bounds[2]) {
            player.posX2 = (player.posX2 + this.bounds[2]) - pRight;
        }
        if (!hasFlag3(this.stats[6], 8) || !isPlayer) {
            return;
        }
        // The bottom clamp is skipped while the player is falling.
        if (player.isFalling() || pBot < this.bounds[3]) {
            return;
        }
        player.posY2 = (player.posY2 - pBot) + this.bounds[3];
    }

    public final void setActive() {
        addFlags(16);
        if (isVehicle() || this.kind == 1 || this.kind == 33) {
            addFlags(32);
        }
    }

    /**
     * attached must hold at least 5 sprites. Slot 0 is the newest position and slot 4 the oldest.
     */
    public final void updateTrail(boolean front) {
        if (this.attached != null) {
            int i2;
            // History is shifted one slot older before slot 0 is refilled at the end.
            for (i2 = 4; i2 > 0; i2--) {
                this.attached[i2].x = this.attached[i2 - 1].x;
                this.attached[i2].y = this.attached[i2 - 1].y;
                this.attached[i2].z = this.attached[i2 - 1].z;
                this.attached[i2].setFrame(this.attached[i2 - 1].getFrame());
            }
            i2 = front ? 1 : 4;
            do {
                int backup_x = this.attached[i2].x;
                int backup_y = this.attached[i2].y;
                int dist = distance(backup_x, backup_y, this.posX2, this.posY2);
                // A slot at (-1, -1) is treated as unset and is not drawn.
                if (backup_x != -1 || backup_y != -1) {
                    GLLib.beginEffect(12);
                    // Older slots get a smaller value: slot 1 gets 160 and slot 4 gets 40.
                    GLLib.setEffectParam(12, 1, (5 - i2) * 40);
                    // The position is converted to screen space only for painting and is restored
                    // below, so the history stays in world coordinates.
                    this.attached[i2].x = toScreenX(backup_x, true);
                    this.attached[i2].y = screenOffset(backup_y, true);
                    if (hasFlag3(this.attached[i2].z, 524288)) {
                        int cx = this.attached[i2].getSequence();
                        int cf = this.attached[i2].getFrame();
                        int offset_x = getAnimation().getFrameXAt(cx, cf);
                        int offset_y = getAnimation().getFrameYAt(cx, cf);
                        Sprite sprite = this.attached[i2];
                        // Bits 1 and 2 of z mirror the frame offset on x and y.
                        int i = this.attached[i2].x - (hasFlag3(this.attached[i2].z, 1) ? -offset_x : offset_x);
                        sprite.x = i;
                        this.attached[i2].y -= hasFlag3(this.attached[i2].z, 2) ? -offset_y : offset_y;
                    }
                    // A slot within distance 2 of the current position is not painted.
                    if (dist > 2) {
                        this.attached[i2].paint();
                    }
                    this.attached[i2].x = backup_x;
                    this.attached[i2].y = backup_y;
                    GLLib.endEffect(12);
                }
            } while (front ? ++i2 <= 4 : --i2 > 0);
            this.attached[0].x = this.posX2;
            this.attached[0].y = this.posY2;
            Sprite sprite2 = this.attached[0];
            // Only the two low bits of z are copied from this object. The other bits of slot 0 are
            // kept.
            sprite2.z = (sprite2.z & -4) | (this.z & 3);
            if (this.attached[0].getSequence() == getSequence()) {
                this.attached[0].setFrame(getFrame());
            }
            // The trail is cleared once the oldest slot's sequence differs from the current one.
            if (this.attached[4].getSequence() != getSequence()) {
                clearAttached();
            }
        }
    }
}
