/*
 * Renders an NV12 frame from a full-size Y plane and one interleaved UV plane, uploading them as
 * two textures and drawing the base class quad. Call loadShaders, then initTextures, then set both
 * planes and call drawFrame for each frame.
 */
package com.gardario.android.anywhere.render;

import android.content.res.Resources;
import android.opengl.GLES20;

public class NV12Renderer extends BaseRenderer {

    /**
     * Holds -1 until initTextures; index 0 holds Y, index 1 the interleaved UV data.
     */
    private int[] textureIds = {-1, -1};
    private int yTexLocation;
    private int uvTexLocation;

    public NV12Renderer(Resources resources) {
        super(resources);
    }

    @Override
    public void loadShaders(String vShaderPath, String fShaderPath) {
        super.loadShaders(vShaderPath, fShaderPath);
        this.yTexLocation = GLES20.glGetUniformLocation(this.program, "y_tex");
        this.uvTexLocation = GLES20.glGetUniformLocation(this.program, "uv_tex");
    }

    @Override
    public void initTextures() {
        GLES20.glGenTextures(2, this.textureIds, 0);

        for(int i = 0; i < this.textureIds.length; ++i) {
            GLES20.glActiveTexture('蓀' + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[i]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

    }

    @Override
    public void drawFrame(int frameReadableWidth, int frameReadableHeight, int viewportWidth, int viewportHeight) {
        // Skips the frame entirely, without clearing, while either plane is unset.
        if (this.yPlane != null && this.uvPlane != null) {
            GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
            this.clearScreen();
            this.useProgram();
            this.setViewportSize(frameReadableWidth, frameReadableHeight, viewportWidth, viewportHeight);
            this.setMatrix(this.mvpMatrix);
            GLES20.glActiveTexture('蓀');
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameReadableWidth, frameReadableHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.yPlane);
            GLES20.glActiveTexture('蓁');
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
            // LUMINANCE_ALPHA reads two bytes per texel, one U and one V, at half size each way:
            // 1280x720 gives 640x360 texels and 1280 bytes per row. The shift halves the
            // non-negative sizes like division by 2.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, frameReadableWidth >> 1, frameReadableHeight >> 1, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, this.uvPlane);
            // Samplers 0 and 1 must match the two units activated above; they are set after
            // useProgram so they reach this program.
            GLES20.glUniform1i(this.yTexLocation, 0);
            GLES20.glUniform1i(this.uvTexLocation, 1);
            this.drawQuad();
        }
    }
}
