/*
 * Draws a 2D texture as a quad with a flip matrix that is rebuilt only when the viewport, the
 * camera index or the display rotation has changed. Otherwise the cached matrix is reused.
 */
package render;

import android.content.res.Resources;
import android.opengl.GLES20;

import app.ui.OrientationHelper;
import app.ui.SettingPanelView;
import app.util.GlUtil;
import app.util.LogUtil;

public class TextureDraw extends BaseDraw {

    private int textureLocation;

    private int lastOrientation2 = -1;

    public TextureDraw(Resources res) {
        super(res);
    }

    @Override
    protected void loadProgramFromAssets(String vertPath, String fragPath) {
        super.loadProgramFromAssets(vertPath, fragPath);
        textureLocation = GLES20.glGetUniformLocation(programId, "uTexture");
        LogUtil.logInfo("BaseDraw","createProgramByAssetsFile: common mGLTexture = "+textureLocation);
    }

    @Override
    protected void setViewport(int x, int y, int w, int h) {
        // Skips the rebuild when nothing that shapes the matrix has changed since the previous
        // call.
        if (viewX == x && viewY == y && viewWidth == w && viewHeight == h
                && lastOrientation == SettingPanelView.currentCameraIndex
                && lastOrientation2 == OrientationHelper.displayRotation) {
            return;
        }

        // Starts from a fresh identity matrix so that flips do not build up across rebuilds.
        transformMatrix = GlUtil.identityMatrixCopy();
        super.setViewport(x,y,w,h);

        int displayRotation = OrientationHelper.displayRotation;
        boolean r = (displayRotation == 3);
        lastOrientation2 = displayRotation;
        // When lastOrientation is 1, both flip flags are !r; otherwise they are r and !r. For
        // example, with displayRotation 3 and lastOrientation 1, the call passes false and false.
        if (lastOrientation == 1) {
            GlUtil.flipMatrix(transformMatrix, !r , !r);
        } else {
            GlUtil.flipMatrix(transformMatrix, r, !r);
        }

    }
    @Override
    public void onViewportChanged(int textureId,
                                  int sW, int sH, int vW, int vH) {
        clearScreen();

        useProgram();

        setViewport(sW, sH, vW, vH);

        setMatrix(transformMatrix);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);

        drawQuad();
    }
}
