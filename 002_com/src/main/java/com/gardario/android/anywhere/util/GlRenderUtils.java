/*
 * Builds 4x4 OpenGL ES matrices that fit a video frame or image inside a GL surface, and adds
 * helpers that rotate or flip a matrix and create textures. setDisplayMatrix is the entry point.
 * It calls setAspectFitMatrix to fill the caller's array with projection times camera, then
 * rotateMatrix changes that same array in place. The matrix and texture calls act on the GL
 * context that is current on the calling thread, so createTexture belongs on the render thread.
 */
package com.gardario.android.anywhere.util;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.component.ChatSettingView;

public class GlRenderUtils {
    /**
     * Relative paths of shader sources: fragment shaders for three YUV layouts and for external
     * OES, plus the vertex shaders they pair with.
     */
    public static String i420ToRgbFragPath = "shader/Fragment/I420ToRGB.frag";
    public static String nv12ToRgbFragPath = "shader/Fragment/NV12ToRGB.frag";
    public static String nv21ToRgbFragPath = "shader/Fragment/NV21ToRGB.frag";
    public static String oesFragPath = "shader/Fragment/oes.frag";

    public static String yuv420spVertPath = "shader/Vertex/YUV420sp.vert";
    public static String oesVertPath = "shader/Vertex/oes.vert";

    public static String lazyVertPath = "shader/Vertex/lazy.vert";
    public static String lazyFragPath = "shader/Fragment/lazy.frag";

    //Set gl aspect fit matrix
    public static void setAspectFitMatrix(float[] matrix, int glSurfaceViewW, int glSurfaceViewH, int bitmapW, int bitmapH) {
        // Any non-positive size returns early and leaves the caller's matrix untouched, which also
        // keeps the divisions below from dividing by zero.
        if (glSurfaceViewH <= 0 || glSurfaceViewW <= 0 || bitmapW <= 0 || bitmapH <= 0) {
            return;
        }
        float bitmapR = (float) bitmapW / bitmapH;//The aspect ratio of the photo
        float glSurfaceViewR = (float) glSurfaceViewW / glSurfaceViewH;//The aspect ratio of the GLSurFaceView

        float[] mProjectionMatrix = new float[16];
        float[] mCameraMatrix = new float[16];
        // Whichever ratio is larger decides the squeezed axis. Example: view 1920x1080 (1.778),
        // image 4:3 (1.333) gives x bounds of ±1.333 and y bounds of ±1.
        if (glSurfaceViewR > bitmapR) {
            //the aspect ratio of the GLSurFaceView is greater than the aspect ratio of the photo
            Matrix.orthoM(mProjectionMatrix, 0, -1 * glSurfaceViewR / bitmapR, glSurfaceViewR / bitmapR, -1f, 1f, 1f, 3f);
        } else {
            // Portrait example: a 1080x1920 view (0.5625) with a 4:3 image (1.333) gives y bounds
            // of about ±2.37 and x bounds of ±1.
            Matrix.orthoM(mProjectionMatrix, 0, -1f, 1f, -1 * bitmapR / glSurfaceViewR, bitmapR / glSurfaceViewR, 1f, 3f);
        }

        // With the eye at z=1 looking at the origin, the z=0 quad sits at distance 1, inside the
        // near 1 to far 3 range.
        Matrix.setLookAtM(mCameraMatrix, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
        // The projection is the left operand, so the camera transform applies to vertices first.
        Matrix.multiplyMM(matrix, 0, mProjectionMatrix, 0, mCameraMatrix, 0);
    }

    public static float[] rotateMatrix(float[] matrix, float degree) {
        // Post-multiplies a rotation about the z axis into the same array and returns that array
        // for chaining.
        Matrix.rotateM(matrix, 0, degree, 0.0f, 0.0f, 1.0f);
        return matrix;
    }

    public static float[] flipMatrix(float[] matrix, boolean horizontal, boolean vertical) {
        // When both flags are false the matrix comes back unchanged; otherwise a -1 scale mirrors
        // each chosen axis.
        if (horizontal || vertical) {
            float x = (horizontal ? -1 : 1);
            float y = (vertical ? -1 : 1);
            Matrix.scaleM(matrix, 0, x, y, 1);
        }
        return matrix;
    }

    public static float[] identityMatrix() {
        // Returns a new column-major array on each call, so callers may change it freely.
        return new float[]
                {
                        1.0f, 0.0f, 0.0f, 0.0f,
                        0.0f, 1.0f, 0.0f, 0.0f,
                        0.0f, 0.0f, 1.0f, 0.0f,
                        0.0f, 0.0f, 0.0f, 1.0f
                };
    }

    public static int createTexture(boolean oes) {
        int target = oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        //bind
        GLES20.glBindTexture(target, texture[0]);

        // Clamp-to-edge wrapping is required for external OES textures and for non-power-of-two 2D
        // textures in GLES 2.0. The new texture is still bound to its target when this returns.
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        return texture[0];
    }

    /**
     * Set display matrix
     */
    public static void setDisplayMatrix(float[] matrix, int glSurfaceViewW, int glSurfaceViewH, int videoFrameW, int videoFrameH) {
        if (TvuAnywhereUtils.isRotated) {
            // Width and height are swapped so the fit is computed for the frame as it appears
            // after the quarter turn below.
            setAspectFitMatrix(matrix, glSurfaceViewW, glSurfaceViewH, videoFrameH, videoFrameW);
            if (TvuAnywhereUtils.defaultTrue && ChatSettingView.currentCameraIndex == 0) {
                // The 270-degree turn needs both conditions; any other camera index takes 90
                // degrees.
                rotateMatrix(matrix, 270.0f);
            } else {
                rotateMatrix(matrix, 90.0f);
            }

        } else {
            setAspectFitMatrix(matrix, glSurfaceViewW, glSurfaceViewH, videoFrameW, videoFrameH);
        }
    }

}
