package com.gardario.android.anywhere.camera;

/**
 * Failure kinds for opening and preparing the camera. log keeps its argument in message, for
 * example the retry hint of PREPARE_CAMERA_FAILED.
 */
public enum CameraFailure {
    OPEN_CAMERA_FAILED, PREPARE_CAMERA_FAILED;

    public String message;

    public void log(String s) {
        message = s;
    }
}
