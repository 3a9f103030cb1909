package app.effect;

import android.opengl.GLES20;

import app.util.GlUtil;

/**
 * An off-screen framebuffer with an RGBA texture. setSize binds it for drawing, bind binds again
 * the framebuffer that was bound before, and the texture then holds the image.
 */
public class OffscreenBuffer {
    private final int[] frameBuffer = new int[1], texture = new int[1], previous = new int[1];
    private int width, height;

    /**
     * Makes the buffer when the size changed (the old one is deleted), then binds it.
     */
    public void setSize(int width, int height) {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        if (width != this.width || height != this.height) {
            release();
            this.width = width;
            this.height = height;
            GLES20.glGenFramebuffers(1, frameBuffer, 0);
            texture[0] = GlUtil.createTexture(false);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        }
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
    }

    public int getTextureId() {
        return texture[0];
    }

    public void release() {
        if (width != 0) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            GLES20.glDeleteTextures(1, texture, 0);
            width = height = 0;
        }
    }
}
