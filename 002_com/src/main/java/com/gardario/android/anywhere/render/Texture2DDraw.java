/*
 * Draws a 2D texture, such as OesTextureDraw's output, into whichever framebuffer is bound at the
 * time, using texture unit 0 and an MVP matrix. The matrix depends on the sizes, the selected
 * camera index and the display rotation, and is rebuilt only when one of them changes.
 */
package com.gardario.android.anywhere.render;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.gardario.android.anywhere.component.ChatSettingView;

import app.ui.OrientationHelper;
import app.util.GlUtil;
import app.util.LogUtil;

public class Texture2DDraw extends BaseRenderer {

    private int uTextureLocation;

    public Texture2DDraw(Resources resources) {
        super(resources);
    }

    @Override
    public void loadShaders(String vertPath, String fragPath) {
        super.loadShaders(vertPath, fragPath);
        uTextureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        LogUtil.logDebugWithTag("BaseDraw", "createProgramByAssetsFile: common mGLTexture = " + uTextureLocation);
    }

    private int lastRotation = -1;

    /**
     * Rebuilds the matrix only when a size, ChatSettingView.currentCameraIndex or the display rotation
     * changes.
     */
    @Override
    protected void setViewportSize(int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        if (this.videoWidth != videoWidth ||
                this.videoHeight != videoHeight ||
                this.viewWidth != viewWidth ||
                this.viewHeight != viewHeight ||
                this.mode != ChatSettingView.currentCameraIndex ||
                this.lastRotation != OrientationHelper.displayRotation) {

            // The matrix is reset to identity before sizing and flipping, so flips from earlier
            // rebuilds do not pile up.
            mvpMatrix = GlUtil.identityMatrixCopy();
            super.setViewportSize(videoWidth, videoHeight, viewWidth, viewHeight);

            // With mode 1 both flip arguments are the negation of rotateVideo. Otherwise the first
            // argument is rotateVideo itself, so at rotation 3 the call becomes flipMatrix(m,
            // true, false).
            boolean rotateVideo = OrientationHelper.displayRotation == 3;
            // Recorded so that the next call with the same rotation skips the rebuild.
            lastRotation = OrientationHelper.displayRotation;
            if (this.mode == 1) {
                GlUtil.flipMatrix(mvpMatrix, !rotateVideo, !rotateVideo);
            } else {
                GlUtil.flipMatrix(mvpMatrix, rotateVideo, !rotateVideo);
            }
        }
    }

    @Override
    public void onFrameChanged(int textureId, int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        // No framebuffer is set up here, unlike OesTextureDraw, so the quad lands in whatever
        // target is bound, which is the screen after OesTextureDraw unbinds.
        clearScreen();
        useProgram();
        setViewportSize(videoWidth, videoHeight, viewWidth, viewHeight);

        setMatrix(mvpMatrix);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uTextureLocation, 0);

        // 绘制顶点
        drawQuad();
    }
}
