/*
 * Names the two camera setup failures: opening and preparing.
 */
package com.gardario.android.anywhere.camera;

public enum CameraFailure {
    OPEN_CAMERA_FAILED, PREPARE_CAMERA_FAILED;

    public void log(String s) {
    }
}
