/*
 * Builds 4x4 matrices that place camera or video textures in a GL view, and creates GL textures.
 * setDisplayMatrix and fitMatrix both go through computeFitMatrix, and setDisplayMatrix then adds
 * a z-axis rotation. flipMatrix mirrors a matrix in place. createTexture must run on a thread with
 * a current GL context.
 */
package app.util;

import android.opengl.Matrix;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glTexParameterf;
import static android.opengl.GLES20.glTexParameteri;

public class GlUtil {
    static public String oesVertPath           = "shader/Vertex/oes.vert";
    static public String lazyVertPath          = "shader/Vertex/lazy.vert";
    static public String lazyFragPath          = "shader/Fragment/lazy.frag";
    static public String oesFragPath           = "shader/Fragment/oes.frag";
    static public String yuv420spVertPath      = "shader/Vertex/YUV420sp.vert";
    static public String i420ToRgbFrag         = "shader/Fragment/I420ToRGB.frag";
    static public String nv12ToRgbFrag         = "shader/Fragment/NV12ToRGB.frag";
    static public String nv21ToRgbFrag         = "shader/Fragment/NV21ToRGB.frag";

    /**
     * Any caller can change the values in this shared array, so use identityMatrixCopy() before
     * passing a matrix to a method that writes into it.
     */
    public static final float[] identityMatrix  = { 1, 0, 0, 0,
                                                    0, 1, 0, 0,
                                                    0, 0, 1, 0,
                                                    0, 0, 0, 1 };

    public static void computeFitMatrix(float[] mat, int texW, int texH, int viewW, int viewH) {
        // If any size is zero or negative, mat keeps whatever it held.
        if (texW <= 0 || texH <= 0 || viewW <= 0 || viewH <= 0) return;

        float viewAspect = (float) viewW / (float) viewH;
        float texAspect = (float) texW / (float) texH;

        float[] proj = new float[16];
        float[] view = new float[16];
        // Only the axis along which the texture is relatively longer narrows. Example: a 1920x1080
        // texture in a 1280x960 view gives aspects of 1.78 and 1.33, so x = 0.75 and the
        // horizontal range is -0.75..0.75.
        if (texAspect > viewAspect) {
            float x = viewAspect / texAspect;
            Matrix.orthoM(proj, 0, -x, x, -1, 1, 1, 3);
        } else {
            // Equal aspects give y = 1, which leaves the square range unchanged.
            float y = texAspect / viewAspect;
            Matrix.orthoM(proj, 0, -1, 1, -y, y, 1, 3);
        }
        // The eye sits at z = 1 and looks at the origin with y up, so the z = 0 plane lies at the
        // near distance of 1.
        Matrix.setLookAtM(view, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
        Matrix.multiplyMM(mat, 0, proj, 0, view, 0);
    }

    /**
     * Fits a video frame to the view and turns it by degrees (0, 90 or 270). A frame turned by 90
     * or 270 lays its width along the view's height, so it is fitted with the view sides swapped.
     */
    public static void setDisplayMatrix(float[] mat, int texW, int texH, int viewW, int viewH, int degrees) {
        if (degrees != 0) {
            // The clone keeps mat's values in fit, so if computeFitMatrix returns early on a zero
            // size, the rotation applies to the caller's matrix as it was.
            float[] fit = mat.clone();
            computeFitMatrix(fit, texW, texH, viewH, viewW);
            float[] rot = new float[16];
            Matrix.setRotateM(rot, 0, degrees, 0.0f, 0.0f, 1.0f);
            Matrix.multiplyMM(mat, 0, rot, 0, fit, 0);
        } else {
            computeFitMatrix(mat, texW, texH, viewW, viewH);
        }
    }

    public static void fitMatrix(float[] mat, int texW, int texH, int viewW, int viewH) {
        computeFitMatrix(mat, texW, texH, viewW, viewH);
    }

    /**
     * Scales in place by -1 on each chosen axis and returns the same array. With both flags false,
     * mat is left untouched.
     */
    public static float[] flipMatrix(float[] mat, boolean flipH, boolean flipV) {
        if (flipH || flipV) {
            Matrix.scaleM(mat, 0, flipH ? -1.0f : 1.0f, flipV ? -1.0f : 1.0f, 1.0f);
        }
        return mat;
    }

    public static float[] identityMatrixCopy() {
        return new float[]{
                1, 0, 0, 0,
                0, 1, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }

    /**
     * Returns the new texture's name and leaves that texture bound to its target, with linear
     * filtering and edge clamping.
     */
    public static int createTexture(boolean oes) {
        final int TARGET = oes ? GL_TEXTURE_EXTERNAL_OES : GL_TEXTURE_2D;
        int texId[] = new int[1];
        glGenTextures(1, texId, 0);
        glBindTexture(TARGET, texId[0]);
        glTexParameterf(TARGET, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(TARGET, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(TARGET, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(TARGET, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return texId[0];
    }

}
