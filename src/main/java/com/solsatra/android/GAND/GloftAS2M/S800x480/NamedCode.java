/*
 * Pairs a string label with an integer code set by the constructor.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

public final class NamedCode {
    String label;
    PaintState handle;

    int code;

    public NamedCode(GLLib gl, String label, int code) {
        this.label = label;
        this.code = code;
    }
}
