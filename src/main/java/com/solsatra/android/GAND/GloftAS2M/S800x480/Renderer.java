/*
 * Each frame, update() moves the target a fixed fraction closer to an end point. That end point is
 * kept as an offset from the camera, so a moving camera carries the path along. The target snaps
 * to the end point within the threshold, and then the update counts frame time until the effect
 * time is reached. render() keeps painting the target in states 1 to 3. free() is the only way
 * back to state 0 and out of the renderer slot.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * The camera animation that cinematic command 100 starts. The target actor, when there is one,
 * moves from (fromX, fromY) to (toX, toY), whole units from the camera's corner, playing sequence
 * anim; at the end it plays sequence fx for fxTime ms and then holds. While started, the renderer
 * sits in one of Actor's renderer slots, whose updateRenderers() updates and renders it each frame.
 * States: 0 free, 1 moving, 2 playing the end effect, 3 done and held.
 */
final class Renderer {
    // A move covers an eighth of the distance left each update.
    private static final int EASE_SHIFT = 3;

    private int state;
    private Actor target;
    private int toX;
    private int toY;
    private int fx;
    private int fxTime;
    private int elapsed;

    void start(int anim, Actor target, int fromX, int fromY, int toX, int toY, int fx, int fxTime) {
        this.target = target;
        // The end point is stored in fixed point as a camera offset; the camera is added back on
        // every update, not once here.
        this.toX = GLLib.toFixed(toX);
        this.toY = GLLib.toFixed(toY);
        this.fx = fx;
        this.fxTime = fxTime;
        elapsed = 0;
        state = 1;
        if (target != null) {
            // The start point, unlike the end point, is fixed to the camera position at the moment
            // start() is called.
            target.setWorldPosition(Game.cameraX + GLLib.toFixed(fromX), Game.cameraY + GLLib.toFixed(fromY));
            if (anim >= 0) {
                target.setSequence(anim, -1);
            }
        }
        Actor.addRenderer(this);
    }

    void update() {
        if (state == 1) {
            if (target == null) {
                state = 2;
                return;
            }
            // The distance is recomputed against the current camera each update, so a camera pan
            // changes the remaining path.
            int dx = Game.cameraX + toX - target.worldX;
            int dy = Game.cameraY + toY - target.worldY;
            // Within one whole unit the target is put on the end point.
            if (GLLib.abs(dx) <= 256 && GLLib.abs(dy) <= 256) {
                target.setWorldPosition(Game.cameraX + toX, Game.cameraY + toY);
                if (fx >= 0) {
                    target.setSequence(fx, 1);
                }
                state = 2;
            } else {
                // The arithmetic shift floors, so dx 2048 moves 256 and dx -300 moves -38. Beyond
                // the 256 threshold each step is at least 32, so the move always ends.
                target.setWorldPosition(target.worldX + (dx >> EASE_SHIFT), target.worldY + (dy >> EASE_SHIFT));
            }
        } else if (state == 2) {
            // With an fxTime of 0 or less, the first update in state 2 goes straight to state 3.
            elapsed += GLLib.frameTime;
            if (elapsed >= fxTime) {
                state = 3;
            }
        }
    }

    void render() {
        // In state 3 the target is still painted, which is how it holds its last pose until
        // free().
        if (target != null && state != 0) {
            target.updateScreenPos();
            target.paint();
        }
    }

    boolean isInState(int state) {
        return this.state == state;
    }

    /**
     * Reaching state 3 does not unregister the renderer; the owner must call free() to empty the
     * slot.
     */
    void free() {
        Actor.removeRenderer(this);
        target = null;
        state = 0;
    }
}
