// Stand-in for the Agora RTC 4.x SDK type io.agora.base.JavaI420Buffer, written from the project's callers.
package io.agora.base;

import java.nio.ByteBuffer;

/** An I420 frame in three direct planes: Y of width x height, U and V of half size rounded up. */
public class JavaI420Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;
    private ByteBuffer dataY;
    private ByteBuffer dataU;
    private ByteBuffer dataV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        dataY = ByteBuffer.allocateDirect(width * height);
        dataU = ByteBuffer.allocateDirect(chroma);
        dataV = ByteBuffer.allocateDirect(chroma);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    /** Each call returns a new view of the whole plane, so every caller writes from its start. */
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Drops the planes; the buffer must not be used afterwards. */
    @Override
    public void release() {
        dataY = dataU = dataV = null;
    }
}
