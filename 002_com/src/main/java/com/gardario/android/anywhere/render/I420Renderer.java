/*
 * Renders an I420 frame, whose Y, U and V planes arrive as three separate buffers, by uploading
 * each to its own one-byte-per-pixel texture and drawing the base class quad. The call order is
 * loadShaders, then initTextures, then the plane setters and drawFrame for each frame.
 */
package com.gardario.android.anywhere.render;

import android.content.res.Resources;
import android.opengl.GLES20;

public class I420Renderer extends BaseRenderer {

    /**
     * Holds -1 until initTextures generates real names; drawFrame binds these, so initTextures
     * must run first.
     */
    private int[] textureIds = {-1, -1, -1};
    /**
     * Units selected for each plane in drawFrame; the sampler uniforms set to 0, 1 and 2 below
     * must refer to the same units in the same order.
     */
    private int yTexUnit = 33984;
    private int uTexUnit = 33985;
    private int vTexUnit = 33986;
    private int yTexLocation;
    private int uTexLocation;
    private int vTexLocation;

    public I420Renderer(Resources resources) {
        super(resources);
    }

    @Override
    public void loadShaders(String vShaderPath, String fShaderPath) {
        super.loadShaders(vShaderPath, fShaderPath);
        // Looked up after the base class has linked the program, since uniform locations belong to
        // that program.
        this.yTexLocation = GLES20.glGetUniformLocation(this.program, "y_tex");
        this.uTexLocation = GLES20.glGetUniformLocation(this.program, "u_tex");
        this.vTexLocation = GLES20.glGetUniformLocation(this.program, "v_tex");
    }

    @Override
    public void initTextures() {
        // Each texture gets linear filtering and edge clamping once; drawFrame re-specifies image
        // storage every frame, so a size change needs no new textures.
        GLES20.glGenTextures(3, this.textureIds, 0);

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
        // Nothing is cleared or drawn until all three planes are set.
        if (this.yPlane != null && this.uPlane != null && this.vPlane != null) {
            GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
            this.clearScreen();
            this.useProgram();
            this.setViewportSize(frameReadableWidth, frameReadableHeight, viewportWidth, viewportHeight);
            this.setMatrix(this.mvpMatrix);
            GLES20.glActiveTexture(this.yTexUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameReadableWidth, frameReadableHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.yPlane);
            GLES20.glActiveTexture(this.uTexUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[1]);
            // Chroma planes are half size each way: 1280x720 gives 640x360, and an odd width such
            // as 641 truncates to 320.
            int widthDivisionFactor = frameReadableWidth / 2;
            int heightDivisionFactor = frameReadableHeight / 2;
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, widthDivisionFactor, heightDivisionFactor, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.uPlane);
            GLES20.glActiveTexture(this.vTexUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[2]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, widthDivisionFactor, heightDivisionFactor, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, this.vPlane);
            // Sampler values are set after useProgram because glUniform writes to the program in
            // use.
            GLES20.glUniform1i(this.yTexLocation, 0);
            GLES20.glUniform1i(this.uTexLocation, 1);
            GLES20.glUniform1i(this.vTexLocation, 2);
            this.drawQuad();
        }

    }
}
