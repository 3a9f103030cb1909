/*
 * Builds the CameraController for a camera state; every call returns a new VideoEncoder made from
 * that state.
 */
package com.gardario.android.anywhere.audio;

public class CaptureFactory {
    public static CameraController create(CameraController.CameraState state) {
        VideoEncoder encoder = new VideoEncoder(state);
        return encoder;
    }
}
