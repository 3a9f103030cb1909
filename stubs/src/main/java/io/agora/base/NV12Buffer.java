// Stand-in for the Agora RTC 4.x SDK type io.agora.base.NV12Buffer, written from the project's callers.
package io.agora.base;

import java.nio.ByteBuffer;

/** An NV12 frame held in a ByteBuffer; releaseCallback (may be null) runs on release. */
public class NV12Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer buffer;
    private final Runnable releaseCallback;

    public NV12Buffer(int width, int height, int stride, int sliceHeight, ByteBuffer buffer, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.buffer = buffer;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void release() {
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
