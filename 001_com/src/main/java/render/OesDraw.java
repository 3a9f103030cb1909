/*
 * Draws a camera external OES texture as a single quad through the shader program and the
 * transform matrix held by BaseDraw.
 */
package render;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.util.LogUtil;

public class OesDraw extends BaseDraw {

    private int textureLocation;

    public OesDraw(Resources res){
        super(res);
    }

    @Override
    public void loadProgramFromAssets(String vert, String frag) {
        super.loadProgramFromAssets(vert, frag);
        // Looked up after the base class builds the program, so programId is set by this point.
        textureLocation =  GLES20.glGetUniformLocation(programId, "uTexture");
        LogUtil.logInfo("BaseDraw","createProgramByAssetsFile: mGLTexture = "+textureLocation);
    }

    @Override
    public void onViewportChanged(int textureId, int cW, int cH, int vW, int vH) {
        setFrameSize(vW, vH);

        clearScreen();

        useProgram();
        setMatrix(this.transformMatrix);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Points the sampler at unit 0, the unit activated just above.
        GLES20.glUniform1i(textureLocation, 0);

        drawQuad();

        unbindFramebuffer();
    }

}
