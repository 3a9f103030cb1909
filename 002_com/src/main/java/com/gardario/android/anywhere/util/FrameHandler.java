/*
 * Receives I420 frames from the UVC camera callback, drops those the engine flags as a special
 * screen, wraps each in a RawFrame and sends it to the frame processor and the renderer. The
 * direct path hands over the camera's own array. The queue path, unless Flags.enabled, copies the
 * data into one of a small pool of reusable frames taken from freeQueue; a frame's busyFlag byte
 * is set to 0 while it holds data, and it is skipped while it stays 0. setFrameProcessor builds
 * that pool, so it must run before pooled copies can be made.
 */
package com.gardario.android.anywhere.util;

import android.content.Context;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.AppFlags;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.pip.DeviceInfo;
import com.gardario.android.anywhere.pip.Flags;
import com.gardario.android.anywhere.render.FrameRenderManager;
import com.gardario.android.anywhere.stats.ParseSettings;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.engine.TVUEngine;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameHandler implements TVUUVCCameraManager.IYuvDataListener {
    /**
     * Bounds each queue and sets the pool size built by initQueues.
     */
    private int queueCapacity = 3;
    private BlockingQueue<RawFrame> filledQueue = new LinkedBlockingQueue<RawFrame>(queueCapacity);
    private BlockingQueue<RawFrame> freeQueue = new LinkedBlockingQueue<RawFrame>(queueCapacity);
    private BlockingQueue<RawFrame> spareQueue = new LinkedBlockingQueue<RawFrame>(queueCapacity);
    private FrameProcessor processor;
    private int frameCount = 0;
    private long lastFpsTimestamp;
    /**
     * When true, frames take the enqueueFrame path whatever the TvuAnywhereUtils settings are.
     */
    public static boolean bypassPipeline = false;

    public static boolean isBypassEnabled() {
        return false;
    }

    public FrameHandler(Context context, int width, int height) {
        // context must be a TvuPreviewActivity, or this cast throws ClassCastException.
        TvuPreviewActivity activity = (TvuPreviewActivity) context;

    }

    private boolean isSpecialScreen(byte[] frameDat, int width, int height) {

        // Null data is never treated as special; otherwise the decision is left to the engine.
        if (frameDat == null)
            return false;
        return TVUEngine.getInstance()
                .checkSpecialScreen(frameDat, width, height, (height >> 2), 2, (byte) 0x80);
    }

    private RawFrame createFrame(byte[] yuvData, long timestamp, int width, int height) {
        RawFrame rawFrame = new RawFrame();
        rawFrame.inputBuffer = yuvData;
        rawFrame.colorFormat = 1; // I420
        rawFrame.frameWidth = width;
        rawFrame.frameHeight = height;
        // The camera timestamp is scaled by 1000, so 33 becomes 33000.
        rawFrame.timestamp = (long) timestamp * 1000;
        rawFrame.type = DeviceInfo.frameType;
        // No copy is made: inUseBuffer is the caller's yuv array, which the direct path hands on
        // as is.
        rawFrame.inUseBuffer = rawFrame.inputBuffer;
        return rawFrame;
    }

    private void initQueues() {
        LogUtils.debug("FrameHandleUtil", "init Queue");
        freeQueue.clear();
        spareQueue.clear();
        for (int i = 0; i < queueCapacity; i++) {
            RawFrame rawFrame = new RawFrame();
            RawFrame spareFrame = new RawFrame();

            // Only pooled frames get busyFlag, starting at 1 so they can be filled; spare frames
            // have none.
            rawFrame.busyFlag = new byte[]{1};

            freeQueue.offer(rawFrame);
            spareQueue.offer(spareFrame);
            LogUtils.debug("FrameHandleUtil", "  " + freeQueue.size());

        }

    }

    private void runPreProcess(RawFrame rawFrame) {
        // One-shot: the flag is cleared before scheduling, so one thumbnail is requested each time
        // the flag is raised, and only once a processor is set.
        if (AppFlags.permissionDenied && processor != null) {

            AppFlags.permissionDenied = false;
            processor.scheduleThumbnail(rawFrame);
        }
    }

    private void enqueueFrame(RawFrame rawFrame) {
        try {
            if (!Flags.enabled) {
                // Waits at most 20 ms for a pooled frame; if none is free, the incoming frame is
                // dropped.
                RawFrame frame = freeQueue.poll(20, TimeUnit.MILLISECONDS);
                if (frame == null)
                    return;
                // A pooled frame whose busyFlag is nonzero is refilled; one still at 0 goes
                // straight back to freeQueue and the incoming frame is dropped.
                if (frame.busyFlag == null || frame.busyFlag[0] != 0) {
                    // The pooled array is reused when its length matches and replaced otherwise,
                    // so a size change costs one allocation per pooled frame.
                    if (frame.inputBuffer == null || frame.inputBuffer.length != rawFrame.inputBuffer.length) {
                        frame.inputBuffer = new byte[rawFrame.inputBuffer.length];
                    }
                    System.arraycopy(rawFrame.inputBuffer, 0, frame.inputBuffer, 0, rawFrame.inputBuffer.length);
                    frame.flags = rawFrame.flags;
                    frame.type = rawFrame.type;
                    frame.colorFormat = rawFrame.colorFormat;
                    frame.frameWidth = rawFrame.frameWidth;
                    frame.frameHeight = rawFrame.frameHeight;
                    frame.timestamp = rawFrame.timestamp;
                    frame.inUseBuffer = frame.inputBuffer;
                    // Marked 0 before it is handed out, so later polls skip it while it holds this
                    // data.
                    frame.busyFlag[0] = 0;
                    if (processor != null) {
                        processor.pushFrame(frame);
                    }
                    FrameRenderManager.getInstance().sendDataToRender(frame);
                    // Back in the free queue at once: busyFlag keeps it from being refilled until
                    // the encoder is done with it.
                    freeQueue.offer(frame);
                } else {
                    freeQueue.offer(frame);
                }
            } else {
                // With Flags.enabled, the frame bypasses the pool and is sent without a copy.
                if (rawFrame != null) {
                    if (processor != null) {
                        processor.pushFrame(rawFrame);
                    }
                    FrameRenderManager.getInstance().sendDataToRender(rawFrame);
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUVCCameraYuvDataReceived(byte[] yuv, long timestamp, int width, int height) {

        //排除特定帧
        if (isSpecialScreen(yuv, width, height)) {
            return;
        }
        // frameCount counts frames in a window that restarts once 1000 ms have passed since
        // lastFpsTimestamp; the first call always restarts it, because lastFpsTimestamp starts at
        // 0.
        frameCount++;
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastFpsTimestamp >= 1000) {
            lastFpsTimestamp = currentTime;
            frameCount = 0;
        }


        LogUtils.debug("FrameHandleUtil", "onUVCCameraYuvDataReceived->" + timestamp);

        RawFrame rawFrame = createFrame(yuv, timestamp, width, height);
        runPreProcess(rawFrame);
        // The direct path is taken only when bypassPipeline is off and either the frame queue is
        // off or the direct path is forced; everything else goes through enqueueFrame.
        if (!bypassPipeline && (!TvuAnywhereUtils.useFrameQueue || TvuAnywhereUtils.forceDirectPath)) {

            ParseSettings.getInstance().newSettings().timestamp = 0;
            if (processor != null) {
                processor.pushFrame(rawFrame);
            } else {
                LogUtils.error("FrameHandleUtil", "DJI Frame Error: mFramePreProcessUtil is null.");
            }
            FrameRenderManager.getInstance().sendDataToRender(rawFrame);
        } else {
            enqueueFrame(rawFrame);
        }

    }

    public void setFrameProcessor(FrameProcessor processor) {
        this.processor = processor;
        // Each call clears the free and spare queues and refills them with new frames, discarding
        // the pooled frames held in them.
        initQueues();
    }
}
