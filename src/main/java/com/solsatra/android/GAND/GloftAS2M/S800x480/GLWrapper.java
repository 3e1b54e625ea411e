/*
 * Passes GLTexture's texture calls straight through to the GL10 held in gl, one method per GL
 * entry point, adding no checks or state of its own.
 */
package com.solsatra.android.GAND.GloftAS2M.S800x480;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL calls of GLTexture, made on the GL10 that the current frame is drawn with. GLLib sets gl
 * when onSurfaceDraw starts a frame, so these calls belong on the frame's thread.
 */
public final class GLWrapper {
    /**
     * Every method dereferences this with no null check, so a texture call made before GLLib has
     * set it throws a NullPointerException.
     */
    static GL10 gl;

    public static void glGenTextures(int n, int[] textures, int offset) {
        gl.glGenTextures(n, textures, offset);
    }

    public static void glBindTexture(int target, int texture) {
        gl.glBindTexture(target, texture);
    }

    public static void glTexParameterf(int target, int name, float value) {
        gl.glTexParameterf(target, name, value);
    }

    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, Buffer pixels) {
        gl.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static void glDeleteTextures(int n, int[] textures, int offset) {
        gl.glDeleteTextures(n, textures, offset);
    }
}
