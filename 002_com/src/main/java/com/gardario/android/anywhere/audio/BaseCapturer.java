/*
 * Abstract CameraController base that copies sizes and settings from a CameraState into protected
 * fields for subclasses. The constructor overwrites every default below except offsetX and
 * offsetY.
 */
package com.gardario.android.anywhere.audio;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.gardario.android.anywhere.TvuAnywhereUtils;

public abstract class BaseCapturer implements CameraController {

    protected int width = 640;
    protected int height = 480;
    protected int maxWidth = 1920;
    protected int maxHeight = 1080;
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected int bitrate = 1024 * 1024;
    protected int frameRate = 30;
    protected boolean useHardware = false;


    /**
     * Fields are filled as written: maxWidth from orientation, maxHeight from format, bitrate from
     * quality, frameRate from bufferCount and useHardware from running. The camera, holder and
     * config values are read but not kept.
     */
    public BaseCapturer(CameraState state) {
        Camera camera = state.camera;
        SurfaceHolder holder = state.holder;
        this.width = state.previewWidth;
        this.height = state.previewHeight;
        this.maxWidth = state.orientation;
        this.maxHeight = state.format;
        this.bitrate = state.quality;
        this.frameRate = state.bufferCount;

        TvuAnywhereUtils config = state.config;
        this.useHardware = state.running;
    }
}
