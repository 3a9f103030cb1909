package app.effect;

import android.content.res.Resources;
import android.opengl.GLES20;

import app.listener.PlayerListener;

/**
 * The smoothing beauty filter, the last link of WrappedFilter: it draws the texture it is given
 * into the bound framebuffer, smoothed by the beauty level (0 leaves the image unchanged, 6 is the
 * strongest).
 */
public class BeautyFilter extends Filter implements PlayerListener {
    private int level;
    private int stepLocation, levelLocation;

    public BeautyFilter(Resources resources) {
        super(resources, "shader/Fragment/beauty.frag", false);
    }

    public void setBeautyLevel(int level) {
        this.level = level;
    }

    @Override
    public void init() {
        super.init();
        stepLocation = GLES20.glGetUniformLocation(program, "uStep");
        levelLocation = GLES20.glGetUniformLocation(program, "uLevel");
    }

    @Override
    protected void setUniforms() {
        GLES20.glUniform2f(stepLocation, 1.0f / width, 1.0f / height);
        GLES20.glUniform1f(levelLocation, level / 6.0f);
    }

    @Override
    public void onStart() {
        init();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        setSize(width, height);
    }

    /**
     * Draws the frame texture (WrappedFilter passes it under this name).
     */
    @Override
    public void onError(int textureId) {
        draw(textureId);
    }
}
