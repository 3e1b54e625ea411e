/*
 * Holds one packed colour for a paint filter; the constructor stores it unchanged and nothing else
 * is kept.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * A colour filter of GLLib's paint filters: each colour channel of a filtered pixel is scaled by
 * the same channel of color (255 keeps it). Alpha is left as it is.
 */
public final class PaintState {
    final int color;

    public PaintState(int color) {
        this.color = color;
    }
}
