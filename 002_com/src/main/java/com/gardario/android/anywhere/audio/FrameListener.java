/*
 * Callback that receives a frame's raw bytes with its width and height.
 */
package com.gardario.android.anywhere.audio;

public interface FrameListener {
    void onFrame(byte[] data, int width, int height);
}
