// Stand-in for the UVC camera library's UVCCamera. There is no camera to read, so the preview thread
// delivers a test picture (a byte ramp) of the chosen size and pixel format to the frame callback at
// 30 fps until stopPreview or destroy.
package com.gardario.android.anywhere.uvccamera.uvcentity.usb;

import android.hardware.usb.UsbDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UVCCamera {
    private static final String[] SIZES = {"640x480", "1280x720", "1920x1080"};

    private USBMonitor.UsbControlBlock ctrlBlock;
    private volatile int width = 640;
    private volatile int height = 480;
    private volatile IFrameCallback frameCallback;
    private volatile int pixelFormat;
    private volatile Thread previewThread;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public synchronized UsbDevice getDevice() {
        return ctrlBlock == null ? null : ctrlBlock.getDevice();
    }

    public String getSupportedSizeStr() {
        return String.join(",", SIZES);
    }

    /** mode: 0 uncompressed YUV, 1 MJPEG; frames reach the callback decoded in either case. */
    public void setPreviewSize(int width, int height, int mode) {
        if (!Arrays.asList(SIZES).contains(width + "x" + height)) {
            throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    /** pixelFormat: 0 raw, 1 YUYV, 2 RGB565, 3 RGBX, 4 YUV420SP, 5 NV21. */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.pixelFormat = pixelFormat;
        this.frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (previewThread != null) return;
        previewThread = new Thread(this::deliverFrames, "uvc-preview");
        previewThread.start();
    }

    public synchronized void stopPreview() {
        Thread t = previewThread;
        previewThread = null;
        if (t != null) t.interrupt();
    }

    public synchronized void destroy() {
        stopPreview();
        ctrlBlock = null;
    }

    public void setAutoFocus(boolean autoFocus) {
        // the stand-in camera has no lens to focus
    }

    private void deliverFrames() {
        ByteBuffer frame = null;
        while (previewThread == Thread.currentThread()) {
            int w = width, h = height, f = pixelFormat;
            int size = f == 3 ? w * h * 4 : f >= 4 ? w * h * 3 / 2 : w * h * 2;
            if (frame == null || frame.capacity() != size) {
                frame = ByteBuffer.allocateDirect(size);
                for (int i = 0; frame.hasRemaining(); i++) frame.put((byte) i);
            }
            IFrameCallback cb = frameCallback;
            if (cb != null) {
                frame.clear();
                cb.onFrame(frame, w, h);
            }
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
