/*
 * An empty final class with only a no-argument constructor and no state.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

public final class Marker {

    public Marker() {
    }
}
