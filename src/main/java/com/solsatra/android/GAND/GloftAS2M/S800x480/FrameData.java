package com.solsatra.android.GAND.GloftAS2M.S800x480;

/**
 * Frame data an actor may hold (Actor.frameData). Nothing reads it yet; release() drops it.
 */
final class FrameData {
}
