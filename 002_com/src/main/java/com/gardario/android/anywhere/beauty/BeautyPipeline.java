/*
 * Runs a camera beauty pipeline as one process-wide instance. drawFrame renders the input texture
 * through a FilterChain into an offscreen FrameBuffer at video size, then passes the result to the
 * CallbackList, whose FrameRenderer draws it to the screen and calls back onFrameRendered. That
 * callback hands the texture to an Nv21ReadbackFilter, which delivers frame bytes to onFrame.
 * onFrame copies them into a pooled buffer and queues it, and OutputThread sends a copy to the
 * registered Handler and recycles the buffer. Calls must go initialize, then updateScreenSize,
 * then drawFrame, while start and stop control the output thread on their own.
 */
package com.gardario.android.anywhere.beauty;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gardario.android.anywhere.callback.CallbackList;
import com.gardario.android.anywhere.filter.BeautyFilter;
import com.gardario.android.anywhere.filter.FrameBuffer;
import com.gardario.android.anywhere.filter.Nv21ReadbackFilter;
import com.gardario.android.anywhere.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class BeautyPipeline implements FrameRenderer.RenderListener, Nv21ReadbackFilter.FrameCallback {
    private String logTag = BeautyPipeline.class.getSimpleName();
    private BeautyFilter beautyFilter;
    private Nv21ReadbackFilter smoothFilter;
    private FilterChain filterChain;
    private FrameRenderer frameRenderer;
    private FrameBuffer offscreenRenderer;
    /**
     * Pool of reusable frame buffers, capped at three: onFrame takes from it and OutputThread
     * returns to it, and an offer to a full pool simply drops the buffer.
     */
    private BlockingQueue<byte[]> freeBuffers = new LinkedBlockingQueue<>(3);
    /**
     * Frames waiting for OutputThread, capped at three; when it is full, onFrame's offer fails and
     * that frame is discarded.
     */
    private BlockingQueue<byte[]> pendingBuffers = new LinkedBlockingQueue<>(3);
    private CallbackList<FrameData> frameDispatcher;
    private FrameData frameData;
    private Context context;
    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private int screenHeight;
    private Handler handler;
    private int messageWhat;

    /**
     * Volatile because OutputThread reads it in its loop while start and stop write it from
     * another thread.
     */
    private volatile boolean running = false;
    /**
     * Set by initialize and cleared by release; drawFrame and updateScreenSize do nothing while it
     * is false.
     */
    private boolean ready = false;
    /**
     * Stored already mapped to 0..6, so a level set before the BeautyFilter exists is applied when
     * updateScreenSize creates it.
     */
    private int beautyLevel = 0;

    /**
     * The instance is built on the first getInstance call, through the JVM's class initialization
     * of this holder.
     */
    private static class InstanceHolder {
        private static BeautyPipeline instance = new BeautyPipeline();
    }

    private BeautyPipeline() {

    }

    public static BeautyPipeline getInstance() {
        return InstanceHolder.instance;
    }

    // Maps a percentage (0..100) linearly onto [rangeMin, rangeMax].
    private int percentToRange(int percent, int rangeMin, int rangeMax) {
        // Integer arithmetic truncates: with range 0..6, percent 50 gives 50*6/100 = 3 and percent
        // 17 gives 102/100 = 1; inputs outside 0..100 are not clamped.
        return percent * (rangeMax - rangeMin) / 100 + rangeMin;
    }

    private Thread worker;
    private boolean enabled = true;

    private void startWorker() {
        // A new thread is started only when none is alive, so repeated start calls do not spawn a
        // second worker.
        if (worker == null || !worker.isAlive()) {
            worker = new OutputThread();
            worker.start();
            LogUtils.debug(logTag, "startBeautyThread: ");
        }
    }

    private void stopWorker() {
        if (worker != null) {
            try {
                // Waits for run to see running is false; its 20 ms poll timeout bounds how long
                // that takes once no frames arrive.
                worker.join();
            } catch (InterruptedException e) {
                LogUtils.error(logTag, "stopBeautyThread: " + e.getMessage());
                // Restores the interrupt flag; finally still clears worker, so the next start
                // creates a fresh thread.
                Thread.currentThread().interrupt();
            } finally {
                worker = null;
            }
            LogUtils.debug(logTag, "stopBeautyThread: ");
        }
    }

    public void initialize(Context context, int videoWidth, int videoHeight) {
        // Invalid arguments leave the pipeline unready, so later draws and resizes are ignored.
        if (context == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        this.context = context;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        frameDispatcher = new CallbackList<>();
        // A renderer that already exists is registered with the new dispatcher; otherwise
        // updateScreenSize creates and registers one.
        if (frameRenderer != null) {
            frameDispatcher.addListener(frameRenderer);
        }
        offscreenRenderer = new FrameBuffer();

        frameData = new FrameData();
        frameData.width = videoWidth;
        frameData.height = videoHeight;
        ready = true;
    }

    public void updateScreenSize(int screenWidth, int screenHeight) {
        if (!ready || screenWidth <= 0 || screenHeight <= 0) {
            return;
        }

        // The filters are created once, on the first call, using the context stored by initialize;
        // the chain is sized to the video, not the screen.
        if (beautyFilter == null) {
            beautyFilter = new BeautyFilter(context.getResources());
            beautyFilter.setLevel(beautyLevel);
        }

        if (filterChain == null) {
            filterChain = new FilterChain(context.getResources(), beautyFilter);
            filterChain.onInit();
            filterChain.onSizeChanged(this.videoWidth, this.videoHeight);
        }

        // Only a real size change rebuilds the renderer; release zeroes the stored sizes, so the
        // first call after reinitializing always rebuilds.
        if (this.screenWidth != screenWidth
                || this.screenHeight != screenHeight) {
            LogUtils.debug(logTag, "initFilter: screen(W*H) = "
                    + screenWidth + "*" + screenHeight
                    + ",video(W*H) = " + videoWidth + "*" + videoHeight);
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            if (frameRenderer != null) {
                frameRenderer.release();
            }
            frameRenderer = new FrameRenderer(context.getResources());
            frameRenderer.setRenderListener(this);
            frameRenderer.setViewSize(screenWidth, screenHeight);
            // Clearing first keeps the new renderer as the only listener, so the released one is
            // never notified again.
            frameDispatcher.clear();
            frameDispatcher.addListener(frameRenderer);
        }
    }

    /**
     * Needs updateScreenSize to have built filterChain; the offscreen buffer is bound at video
     * size, so the chain renders at full resolution before the renderer scales to the screen.
     */
    public void drawFrame(int textureId) {
        if (!ready) {
            return;
        }
        offscreenRenderer.prepare(videoWidth, videoHeight);
        GLES20.glViewport(0, 0, videoWidth, videoHeight);
        filterChain.onDraw(textureId);
        offscreenRenderer.unbindFrameBuffer();
        // The single FrameData instance is reused for every frame; only its texture id changes
        // here.
        frameData.textureId = offscreenRenderer.getTextureId();
        frameDispatcher.notifyListeners(frameData);
    }

    public void setHandler(Handler handler, int messageWhat) {
        this.handler = handler;
        this.messageWhat = messageWhat;
    }

    @Override
    public void onFrameRendered(FrameData frame) {
        // Created lazily on the first rendered frame, sized from that frame, and registered so its
        // output arrives at onFrame.
        if (smoothFilter == null) {
            smoothFilter = new Nv21ReadbackFilter(context.getResources());
            smoothFilter.onInit();
            smoothFilter.onSizeChanged(frame.width, frame.height);
            smoothFilter.setFrameCallback(this);
        }
        smoothFilter.drawToTexture(frame.textureId);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onFrame(byte[] data) {
        try {
            // Waits at most 2 ms for a recycled buffer, then allocates a new one, so a slow
            // consumer does not stall the caller for long.
            byte[] freeBuffer = freeBuffers.poll(2, TimeUnit.MILLISECONDS);
            if (freeBuffer == null) {
                // YUV 4:2:0 frame size
                freeBuffer = new byte[videoWidth * videoHeight * 3 / 2];
            }
            // data must be no longer than the buffer, or arraycopy throws and the catch below logs
            // and drops the frame.
            System.arraycopy(data, 0, freeBuffer, 0, data.length);
            pendingBuffers.offer(freeBuffer);
        } catch (Exception e) {
            LogUtils.error(logTag, "onReadBuffer exception: " + e.getMessage());
        }
    }

    public void start() {
        running = true;
        startWorker();
    }

    public void stop() {
        running = false;
        stopWorker();
    }

    public boolean isRunning() {
        return running;
    }

    public void setBeautyLevel(int level) {
        int percent = percentToRange(level, 0, 6);
        // Only a change in the mapped value reaches the filter, so levels that map to the same
        // step, e.g. 10 and 16 both giving 0, cause no update.
        if (beautyLevel != percent) {
            beautyLevel = percent;
            if (beautyFilter != null) {
                beautyFilter.setLevel(percent);
            }

        }
    }

    public void release() {
        // Clearing ready first makes drawFrame and updateScreenSize no-ops; the zeroed sizes force
        // updateScreenSize to rebuild the renderer after the next initialize.
        this.ready = false;
        this.screenHeight = 0;
        this.screenWidth = 0;
        this.videoHeight = 0;
        this.videoWidth = 0;

        if (this.freeBuffers != null) {
            this.freeBuffers.clear();
        }

        if (this.context != null) {
            this.context = null;
        }

        // GL resources are released through each object's onDestroy or release before its
        // reference is dropped.
        if (this.smoothFilter != null) {
            this.smoothFilter.onDestroy();
            this.smoothFilter = null;
        }

        if (this.beautyFilter != null) {
            this.beautyFilter.onDestroy();
            this.beautyFilter = null;
        }
        if (this.filterChain != null) {
            this.filterChain.onDestroy();
            this.filterChain = null;
        }
        if (this.frameRenderer != null) {
            this.frameRenderer.release();
            this.frameRenderer = null;
        }
        this.frameDispatcher = null;
        this.offscreenRenderer = null;
        this.frameData = null;
        LogUtils.debug(logTag, "destroy filter resources successfully!");
    }

    // Hands processed frames to the handler and returns their buffers to the pool.
    private class OutputThread extends Thread {
        private OutputThread() {
            super("Thread-OutPutBeautyFrameThread");
        }

        @Override
        public void run() {
            // Exits once stop clears running; the 20 ms poll timeout lets the loop recheck the
            // flag when no frames arrive.
            while (isRunning()) {
                try {
                    byte[] buffer = pendingBuffers.poll(20, TimeUnit.MILLISECONDS);
                    if (buffer == null) continue;
                    if (handler != null) {
                        Message message = Message.obtain();
                        // The handler receives a clone, so the pooled buffer can go straight back
                        // to freeBuffers without the receiver seeing it overwritten.
                        message.obj = buffer.clone();
                        message.what = messageWhat;
                        Bundle bundle = message.getData();
                        bundle.putLong("CAMERA_DATA_TIMESTAMP", System.currentTimeMillis() - 33L);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                    // The buffer is recycled even when no handler is set, so frames are then
                    // consumed and discarded.
                    freeBuffers.offer(buffer);
                } catch (Exception e) {
                    LogUtils.error(logTag, "OutPutBeautyFrameThread exception: " + e.getMessage());
                }
            }
        }
    }
}
