package app.effect;

import android.content.res.Resources;

import app.util.GlUtil;

/**
 * Copies the camera's external (OES) texture, upright, into a 2D texture of the set size.
 */
public class PassFilter extends Filter {
    private final OffscreenBuffer buffer = new OffscreenBuffer();

    public PassFilter(Resources resources) {
        super(resources, GlUtil.oesFragPath, true);
    }

    /**
     * Returns the 2D texture holding the frame. The framebuffer bound before stays bound.
     */
    public int transform(int textureId) {
        buffer.setSize(width, height);
        draw(textureId);
        buffer.bind();
        return buffer.getTextureId();
    }

    @Override
    public void destroy() {
        buffer.release();
        super.destroy();
    }
}
