/*
 * Layout offsets in fixed point with eight fractional bits, scaled from base to screen size.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

interface LayoutConstants {
    public static final int halfWidth = Game.viewWidth >> 1;
    /**
     * Centre shifted left by 8, minus a scaled offset; rightEdge mirrors it.
     */
    public static final int leftEdge = (Game.centerX << 8) - 28160 * Game.screenWidth / Game.baseWidth;
    public static final int rowHeight = 15360 * Game.screenHeight / Game.baseHeight;
    public static final int rightEdge = (Game.centerX << 8) + 28160 * Game.screenWidth / Game.baseWidth;
    /**
     * Same formula as rowHeight.
     */
    public static final int rowHeightAlt = 15360 * Game.screenHeight / Game.baseHeight;

    public static final int leftInset = (Game.centerX << 8) - 16640 * Game.screenWidth / Game.baseWidth;

    public static final int rightInset = (Game.centerX << 8) + 17920 * Game.screenWidth / Game.baseWidth;
}
