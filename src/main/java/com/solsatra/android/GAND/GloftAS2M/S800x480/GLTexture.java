package com.solsatra.android.GAND.GloftAS2M.S800x480;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GLTexture {
    private int[] textureId = new int[1];

    public final int texWidth;
    public int width;
    public final int texHeight;
    public int height;

    /**
     * A non-null texture is rewritten in place (red and blue swapped) and needs at least w*h
     * entries. A null texture allocates an empty texture of w by h.
     */
    public GLTexture(int[] texture, int w, int h) {
        GLLib.log("-----------------------Create image--------------------------", "OPEN_GL", 3);
        width = w;
        height = h;

        GLLib.beginGLCalls();
        // Gera um nome de textura
        GLWrapper.glGenTextures(1, textureId, 0);
        // Associa c/ o buffer de textures.
        GLWrapper.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);

        // Defini as propriedades da textura.
        GLWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // The filtering mode is read only here, so changing it later leaves existing textures as
        // they were.
        GLWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLLib.isLinearFiltering() ? GL10.GL_LINEAR : GL10.GL_NEAREST);
        GLWrapper.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLLib.isLinearFiltering() ? GL10.GL_LINEAR : GL10.GL_NEAREST);

        // texWidth and texHeight keep the size used for upload, while width and height stay public
        // and writable.
        texWidth = width;
        texHeight = height;

        int totalPixels = texHeight * texWidth;

        if (texture == null) {
            //Inicializa uma textura sem pixels
            GLWrapper.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texWidth, texHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
        } else {

            //Troca os componentes vermelho e azul (ARGB -> ABGR, ou seja, bytes RGBA)
            for (int i = 0; i < totalPixels; i++) {
                // Example: 0x11223344 becomes 0x11443322, with alpha and green unchanged.
                int argb = texture[i];
                texture[i] = argb & 0xFF00FF00 |//manter o alpha e os componentes verdes
                        ((argb & 0xFF) << 16)// azul vai para a posicao do vermelho
                        | ((argb >> 16) & 0xFF);// vermelho vai para a posicao do azul
            }

            //Envia os pixels da textura
            GLWrapper.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texWidth, texHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(texture));
        }

        GLLib.endGLCalls();
    }

    public static GLTexture create(int[] texture, int width, int height) {
        return new GLTexture(texture, width, height);
    }

    /**
     * Deletes the GL name, but getTextureId still returns the old value afterwards.
     */
    public final void release() {
        deleteTexture(false);
    }

    public final int getTextureId() {
        return textureId[0];
    }

    public final void deleteTexture(boolean keep) {
        if (!keep)
            GLWrapper.glDeleteTextures(1, textureId, 0);
    }
}
