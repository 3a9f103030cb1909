package app.effect;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.gardario.android.anywhere.render.BaseRenderer;

import app.util.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An OpenGL ES 2 filter of the beauty chain: one program that draws a texture over the whole
 * viewport through a 4x4 matrix, into whatever framebuffer is bound. From init() on it needs the
 * GL thread.
 */
public abstract class Filter {
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Texture coordinates for QUAD. The flipped set turns a camera image, whose first row is at
     * the top, upright in a framebuffer.
     */
    private static final float[] COORDS = {0, 0, 1, 0, 0, 1, 1, 1}, FLIPPED = {0, 1, 1, 1, 0, 0, 1, 0};
    private final Resources resources;
    private final String fragmentPath;
    private final int target;
    private final FloatBuffer quad = floats(QUAD), coords;
    private float[] matrix = GlUtil.identityMatrixCopy();
    private int positionLocation, coordLocation, matrixLocation, textureLocation;
    protected int program, width, height;

    protected Filter(Resources resources, String fragmentPath, boolean oes) {
        this.resources = resources;
        this.fragmentPath = fragmentPath;
        target = oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        coords = floats(oes ? FLIPPED : COORDS);
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void init() {
        program = BaseRenderer.createProgram(BaseRenderer.loadAssetText(resources, GlUtil.lazyVertPath),
                BaseRenderer.loadAssetText(resources, fragmentPath));
        positionLocation = GLES20.glGetAttribLocation(program, "vPosition");
        coordLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        matrixLocation = GLES20.glGetUniformLocation(program, "vMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    public float[] getMatrix() {
        return matrix;
    }

    /**
     * Sets the uniforms a filter adds, with its program in use.
     */
    protected void setUniforms() {
    }

    public void draw(int textureId) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        setUniforms();
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(coordLocation);
        GLES20.glVertexAttribPointer(coordLocation, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(coordLocation);
        GLES20.glBindTexture(target, 0);
    }

    public void destroy() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
