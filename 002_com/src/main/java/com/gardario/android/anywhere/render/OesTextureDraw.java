/*
 * Draws a camera external (OES) texture into the BaseRenderer framebuffer sized to the view,
 * sampling it through texture unit 0. The uTexture location is looked up once after the base
 * program is built, so loadShaders must precede onFrameChanged. The framebuffer is unbound before
 * returning, so later draws go elsewhere.
 */
package com.gardario.android.anywhere.render;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.util.LogUtil;

public class OesTextureDraw extends BaseRenderer {

    private int uTextureLocation;

    public OesTextureDraw(Resources resources) {
        super(resources);
    }

    @Override
    public void loadShaders(String vertPath, String fragPath) {
        super.loadShaders(vertPath, fragPath);

        uTextureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        LogUtil.logDebugWithTag("BaseDraw", "createProgramByAssetsFile: mGLTexture = " + uTextureLocation);
    }

    @Override
    public void onFrameChanged(int textureId, int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        setupFramebuffer(viewWidth, viewHeight);
        clearScreen();
        useProgram();

        setMatrix(mvpMatrix);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(uTextureLocation, 0);

        // 绘制顶点
        drawQuad();
        unbindFramebuffer();
    }
}
