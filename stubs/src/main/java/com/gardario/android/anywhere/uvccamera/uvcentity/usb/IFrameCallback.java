// Stand-in for the UVC camera library's frame callback (com.gardario.android.anywhere.uvccamera.uvcentity.usb).
package com.gardario.android.anywhere.uvccamera.uvcentity.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame, int width, int height);
}
