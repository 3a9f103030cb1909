package app.effect;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Reads filtered frames back as NV21 bytes and hands each one to its sink. The frame is drawn
 * through a shader that packs four bytes into each RGBA pixel of a width/4 x height*3/2 buffer,
 * so the width must be a multiple of 4.
 */
public class SocketManager extends Filter {
    public interface FrameSink {
        /**
         * The array is reused for the next frame: copy what is kept.
         */
        void enqueueFrame(byte[] nv21);
    }

    private final OffscreenBuffer buffer = new OffscreenBuffer();
    private final int[] viewport = new int[4];
    private FrameSink sink;
    private ByteBuffer pixels;
    private byte[] frame;
    private int sizeLocation;

    public SocketManager(Resources resources) {
        super(resources, "shader/Fragment/RGBToNV21.frag", false);
    }

    @Override
    public void init() {
        super.init();
        sizeLocation = GLES20.glGetUniformLocation(program, "uSize");
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        frame = new byte[width * height * 3 / 2];
        pixels = ByteBuffer.allocateDirect(frame.length);
    }

    public void setFrameSink(FrameSink sink) {
        this.sink = sink;
    }

    @Override
    protected void setUniforms() {
        GLES20.glUniform2f(sizeLocation, width, height);
    }

    /**
     * Converts the 2D texture, reads it back and passes it on. The bound framebuffer and the
     * viewport are left as they were.
     */
    public void process(int textureId) {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        buffer.setSize(width / 4, height * 3 / 2);
        GLES20.glViewport(0, 0, width / 4, height * 3 / 2);
        draw(textureId);
        pixels.position(0);
        GLES20.glReadPixels(0, 0, width / 4, height * 3 / 2, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        buffer.bind();
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        if (sink != null) {
            pixels.get(frame);
            sink.enqueueFrame(frame);
        }
    }

    @Override
    public void destroy() {
        buffer.release();
        super.destroy();
    }
}
