/*
 * Moves frames from a producer to a GLSurfaceView renderer through two bounded queues.
 * sendDataToRender copies each frame into a recycled RawFrame taken from freeQueue and puts it on
 * renderQueue. A background draw thread holds the head frame until its timestamp plus three render
 * delays has passed, then posts it to the GL thread and posts its return to freeQueue right after.
 * setSurface must run before onResume, onSurfaceChanged or queueRenderEvent, because they use the
 * view and renderer it sets up. onResume refills the pool and starts the thread; onPause stops it
 * and drops pending frames.
 */
package com.gardario.android.anywhere.render;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;

import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.pip.DeviceInfo;
import com.gardario.android.anywhere.stats.ParseSettings;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.RawFrame;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameRenderManager {

    private static final String TAG = "FrameRenderManager";
    /**
     * Eagerly created shared instance returned by getInstance.
     */
    private static FrameRenderManager instance = new FrameRenderManager();
    private GLSurfaceView glSurfaceView;
    // 帧数据队列
    private int queueCapacity = 15;
    private BlockingQueue<RawFrame> renderQueue = new LinkedBlockingQueue<>(queueCapacity);
    // 空帧空间队列
    private BlockingQueue<RawFrame> freeQueue = new LinkedBlockingQueue<>(queueCapacity);
    private RenderDrawThread drawThread;
    /**
     * Volatile because startDrawThread and stopDrawThread write it on the caller's thread while
     * the draw thread's loop reads it.
     */
    private volatile boolean rendering = false;
    private boolean renderEnabled = true;
    private FrameRenderer renderer;

    public static FrameRenderManager getInstance() {
        return instance;
    }

    /**
     * Replaces the thread only when none exists or the last one has ended, so repeated onResume
     * calls do not run two loops; the flag is set before start so the new loop does not exit at
     * once.
     */
    private void startDrawThread() {
        if (drawThread == null || !drawThread.isAlive()) {
            rendering = true;
            drawThread = new RenderDrawThread();
            drawThread.start();
        }
    }

    /**
     * Clearing the flag ends the loop after its current pass, at most one 5 ms sleep, and join
     * waits for that. If join is interrupted, drawThread stays set, and startDrawThread replaces
     * it only once it is no longer alive.
     */
    private void stopDrawThread() {
        try {
            rendering = false;
            if (drawThread != null) {
                drawThread.join();
                drawThread = null;
            }
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    private void fillFreeQueue() {
        // Frames already in the pool are discarded, so the pool restarts with new RawFrames whose
        // inputBuffer is null; doSendToRender sizes each one on first use.
        freeQueue.clear();
        for (int i = 0; i < queueCapacity; i++) {
            RawFrame frame = new RawFrame();
            freeQueue.offer(frame);
        }
        LogUtils.debug(TAG, "Free queue size:" + freeQueue.size());
    }

    public void setSurface(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        initRenderer();
    }

    public void onSurfaceChanged(int width, int height) {
        LogUtils.debug(TAG, "onSurfaceChanged width * height = " + width + " * " + height);
        fillFreeQueue();
        // renderer is set by initRenderer only on ES 2.0 or newer devices.
        renderer.setVideoSize(width, height);
    }

    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        glSurfaceView.onResume();
        fillFreeQueue();
        startDrawThread();
        renderEnabled = true;
    }

    public void onPause() {
        LogUtils.debug(TAG, "onPause");
        glSurfaceView.onPause();
        stopDrawThread();
        renderEnabled = false;
        if (renderQueue != null) {
            // Pending frames are dropped rather than returned to freeQueue; onResume rebuilds the
            // pool anyway.
            renderQueue.clear();
        }
    }

    public void sendDataToRender(RawFrame source) {
        // Global flags in TvuAnywhereUtils can drop a frame before any copy; renderEnabled is
        // false between onPause and onResume.
        if (!TvuAnywhereUtils.defaultTrueR) {
            return;
        }

        if (!renderEnabled) {
            LogUtils.error(TAG, "sendDataToRender: no need to render!");
            return;
        }

        if (TvuAnywhereUtils.skipRender) {
            return;
        }

        if (TvuAnywhereUtils.waitingForFrame) {
            TvuAnywhereUtils.waitingForFrame = false;
        }

        doSendToRender(source);
    }

    /**
     * Runs the update on the GL thread.
     */
    public void queueRenderEvent(final RawFrame frame) {
        if (!TvuAnywhereUtils.defaultTrueR) {
            return;
        }

        // Runs on the GL thread; the frame is applied when defaultTrue is off or its type matches
        // DeviceInfo.frameType.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (!TvuAnywhereUtils.defaultTrue || frame.type == DeviceInfo.frameType) {
                    renderer.updateFrame(frame);
                }
            }
        });
    }

    private void initRenderer() {
        // reqGlEsVersion holds the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x20000 is 2.0; for example 0x30002 gets an ES 3 context.
        int reqGlVersion = getGlEsVersion();
        LogUtils.debug(TAG, String.format("0x%04x", reqGlVersion));
        if (reqGlVersion >= 0x20000) {
            // 选择render
            renderer = new FrameRenderer(glSurfaceView);
            sSupportsES3 = reqGlVersion >= 0x30000;
            if (sSupportsES3) {
                glSurfaceView.setEGLContextClientVersion(3);
            } else {
                glSurfaceView.setEGLContextClientVersion(2);
            }
            // RENDERMODE_WHEN_DIRTY draws only on requestRender, which FrameRenderer.updateFrame
            // issues once per accepted frame.
            glSurfaceView.setPreserveEGLContextOnPause(true);
            glSurfaceView.setRenderer(renderer);
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            LogUtils.error(TAG, "your device does not support ES2.");
        }
    }

    private int getGlEsVersion() {
        //检查系统对OpenGL ES的支持
        ActivityManager am = (ActivityManager) glSurfaceView.getContext().getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion;
    }

    private static boolean sSupportsES3 = false;

    private class RenderDrawThread extends Thread {
        public RenderDrawThread() {
            super("Thread-RenderDraw");
        }

        @Override
        public void run() {
            while (rendering) {
                try {
                    RawFrame src = renderQueue.peek();
                    if (src != null) {
                        // Milliseconds times 10^6 puts the clock in nanoseconds, the same scaling
                        // used for renderDelay. With renderDelay 100, a frame leaves once current
                        // reaches timestamp plus 300,000,000, which is 300 ms later. Only the head
                        // is checked, so frames leave in arrival order.
                        long current = System.currentTimeMillis() * 1000 * 1000;
                        if (src.timestamp + 3 * ParseSettings.getInstance().newSettings().renderDelay * 1000 * 1000 <= current) {
                            // Can be null if onPause cleared the queue after the peek.
                            RawFrame frame = renderQueue.poll();
                            if (frame != null) {
                                queueRenderEvent(frame);
                                // Queued after the update, so the frame is reused only once the
                                // GL thread has read it.
                                glSurfaceView.queueEvent(() -> freeQueue.offer(frame));
                            }
                        } else {
                            Thread.sleep(5);
                        }
                    } else {
                        Thread.sleep(5);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void doSendToRender(final RawFrame source) {
        try {
            // Waits at most 10 ms for a free frame; if the GL thread has returned none, the frame
            // is dropped and logged as too slow.
            RawFrame dest = freeQueue.poll(10, TimeUnit.MILLISECONDS);
            if (dest != null) {
                if (dest.inputBuffer == null) {
                    LogUtils.warn(TAG, "doSendToRender: dest input buff is null,New one.");
                    dest.inputBuffer = new byte[source.inUseBuffer.length];
                }
                if (dest.inputBuffer.length != source.inUseBuffer.length) {
                    LogUtils.error(TAG, "doSendToRender: source buff has wrong size! queue: "
                            + dest.inputBuffer.length + ", data : " + source.inUseBuffer.length);
                    dest.inputBuffer = new byte[source.inUseBuffer.length];
                }

                // The bytes go into the pooled frame's own buffer, reallocated when it is missing
                // or the wrong size, so the caller may reuse source's buffer after this returns.
                System.arraycopy(source.inUseBuffer, 0, dest.inputBuffer, 0, source.inUseBuffer.length);
                dest.frameWidth = source.frameWidth;
                dest.frameHeight = source.frameHeight;
                dest.type = source.type;
                dest.colorFormat = source.colorFormat;
                dest.timestamp = source.timestamp;
                // inUseBuffer is pointed at the copy because FrameRenderer.updateFrame reads
                // inUseBuffer.
                dest.inUseBuffer = dest.inputBuffer;
                renderQueue.offer(dest);
            } else {
                LogUtils.error(TAG, "doSendToRender: too slow");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
