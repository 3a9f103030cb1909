/*
 * Holds one process-wide pipeline that runs a beauty filter over camera textures on the GPU and
 * turns the result into byte frames posted to a Handler. setup stores the video size and fills a
 * pool of byte buffers. onSizeChanged then builds the filter chain and a FilterRenderer for the
 * screen size, and must run before drawFrame, since drawFrame uses the chain it creates. The
 * renderer's callback passes each drawn texture to a SocketManager, which hands bytes back through
 * enqueueFrame into filledBuffers. While started, OutputThread drains filledBuffers, posts copies
 * to the handler and returns each array to emptyBuffers.
 */
package app.beauty;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.effect.BeautyFilter;
import app.effect.OffscreenBuffer;
import app.effect.SocketManager;
import app.listener.ListenerList;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(17)
public class BeautyFilterController implements FilterRenderer.FrameListener, SocketManager.FrameSink {
    private String logTag = BeautyFilterController.class.getSimpleName();
    private Context context;
    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private int screenHeight;

    private BeautyFilter beautyFilter;
    private WrappedFilter filterChain;
    private SocketManager effectFilter;
    private FilterRenderer renderer;
    /**
     * Delivers each drawn frame to its listeners; onSizeChanged leaves only the current renderer
     * in it.
     */
    private ListenerList<FrameInfo> frameSink;
    private Handler handler;
    /**
     * The what code for frame messages, set by setHandler; state-change messages use their own
     * fixed code instead.
     */
    private int messageWhat;
    /**
     * Volatile because OutputThread reads it through isRunning on its own thread to decide when to
     * leave its loop.
     */
    private volatile boolean running = false;
    private int beautyLevel = 0;
    private boolean beautyEnabled = true;
    private OffscreenBuffer offscreenBuffer;
    /**
     * Reused for every drawFrame call; only its texture id changes per frame, while its size is
     * fixed in setup.
     */
    private FrameInfo outputFrame;
    private boolean prepared = false;
    private boolean outputEnabled = true;
    /**
     * Pool of spare frame arrays with capacity 3, so offer drops any array beyond three, including
     * extra arrays allocated in enqueueFrame.
     */
    private BlockingQueue<byte[]> emptyBuffers = new LinkedBlockingQueue<>(3);
    /**
     * Frames waiting for OutputThread; when three are already queued, offer fails and the newest
     * frame is dropped.
     */
    private BlockingQueue<byte[]> filledBuffers = new LinkedBlockingQueue<>(3);
    private Thread beautyThread;

    private BeautyFilterController() {
    }

    /**
     * Initialization-on-demand holder: the instance is created when getInstance first touches this
     * class, and class loading makes that creation happen once.
     */
    private static class SingletonHolder {
        private static BeautyFilterController instance = new BeautyFilterController();
    }

    public static BeautyFilterController getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Each buffer holds one and a half bytes per pixel; for 640x480 that is 640*480*3/2 = 460800
     * bytes. It uses the sizes stored by setup, so it must run after they are set.
     */
    private void initBufferPool() {
        for (int i = 0; i < 3; i++) {
            emptyBuffers.offer(new byte[videoWidth * videoHeight * 3 / 2]);
        }
    }

    /**
     * Posts a fixed what/arg1 pair, unlike frame messages, which use messageWhat; does nothing
     * before setHandler has supplied a handler.
     */
    private void notifyStateChanged() {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = 9;
            msg.arg1 = 8;
            handler.sendMessage(msg);
        }
    }

    /**
     * Linear integer mapping of a 0..100 level into min..max, truncated: level 50 with 0..6 gives
     * 0 + 6*50/100 = 3, level 99 gives 594/100 = 5, and only 100 reaches 6.
     */
    private int interpolate(int level, int min, int max) {
        return min + (max - min) * level / 100;
    }

    /**
     * Invalid arguments leave the controller unprepared, so later draw and resize calls do
     * nothing. A renderer kept from an earlier call is registered right away, and the pool is
     * filled with arrays of the new size.
     */
    public void setup(Context context, int width, int height) {
        if (context == null || width <= 0 || height <= 0) {
            return;
        }
        this.context = context;
        this.videoWidth = width;
        this.videoHeight = height;
        this.frameSink = new ListenerList<>();
        if (renderer != null) {
            frameSink.addListener(renderer);
        }
        this.offscreenBuffer = new OffscreenBuffer();
        outputFrame = new FrameInfo();
        outputFrame.width = width;
        outputFrame.height = height;
        initBufferPool();
        this.prepared = true;
    }

    public void setBeautyEnabled(boolean enabled) {
        beautyEnabled = enabled;
    }

    public boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    /**
     * Filters are created once and sized to the video, not the screen. The renderer is rebuilt
     * only when the screen size differs from the last one seen; after release both stored sizes
     * are zero, so the next call rebuilds it.
     */
    public void onSizeChanged(int width, int height) {
        if (!prepared || width <= 0 || height <= 0) {
            return;
        }
        // A level set earlier is applied here, because setBeautyLevel stores it even while no
        // filter exists.
        if (beautyFilter == null) {
            beautyFilter = new BeautyFilter(context.getResources());
            beautyFilter.setBeautyLevel(beautyLevel);
        }
        if (filterChain == null) {
            filterChain = new WrappedFilter(context.getResources(), beautyFilter);
            filterChain.onStart();
            filterChain.onSizeChanged(videoWidth, videoHeight);
        }
        if (screenWidth != width || screenHeight != height) {
            LogUtil.logInfo(logTag, "initFilter: screen(W*H) = " + width + "*" + height + ",video(W*H) = " + videoWidth + "*" + videoHeight);
            screenWidth = width;
            screenHeight = height;
            if (renderer != null) {
                renderer.release();
            }
            renderer = new FilterRenderer(context.getResources());
            renderer.setListener(this);
            renderer.setViewSize(width, height);
            // Removes the old renderer so that frames reach only the new one.
            frameSink.clearListeners();
            frameSink.addListener(renderer);
        }
    }

    /**
     * Renders textureId through the chain at video size, then hands the offscreen texture to the
     * renderer via frameSink. Does nothing until setup succeeds, and relies on onSizeChanged
     * having built filterChain.
     */
    public void drawFrame(int textureId) {
        if (!prepared) {
            return;
        }
        // The viewport matches the video size because onSizeChanged sized the chain to the video.
        offscreenBuffer.setSize(videoWidth, videoHeight);
        GLES20.glViewport(0, 0, videoWidth, videoHeight);
        filterChain.onError(textureId);
        offscreenBuffer.bind();
        outputFrame.textureId = offscreenBuffer.getTextureId();
        frameSink.notifyListeners(outputFrame);
    }

    public void setHandler(Handler handler, int what) {
        this.handler = handler;
        this.messageWhat = what;
    }

    /**
     * Called by the renderer after each on-screen draw. The SocketManager is created once and
     * sized to the first frame it sees; later size changes do not resize it.
     */
    @Override
    public void onFrameProcessed(FrameInfo frame) {
        if (effectFilter == null) {
            effectFilter = new SocketManager(context.getResources());
            effectFilter.init();
            effectFilter.setSize(frame.width, frame.height);
            effectFilter.setFrameSink(this);
        }
        effectFilter.process(frame.textureId);
    }

    /**
     * Called by SocketManager with a frame's bytes. It waits at most 2 ms for a pooled array and
     * otherwise allocates one. A source longer than the target makes arraycopy throw; the
     * exception is caught and logged, and that frame is lost.
     */
    @Override
    public void enqueueFrame(byte[] source) {
        try {
            byte[] target = emptyBuffers.poll(2, TimeUnit.MILLISECONDS);
            if (target == null) {
                target = new byte[videoWidth * videoHeight * 3 / 2];
            }
            System.arraycopy(source, 0, target, 0, source.length);
            filledBuffers.offer(target);
        } catch (Exception e) {
            LogUtil.logDebugWithTag(logTag, "onReadBuffer exception: " + e.getMessage());
        }
    }

    /**
     * Repeated calls while already running do nothing; the output thread starts before observers
     * are told of the change.
     */
    public void start() {
        if (!running) {
            running = true;
            outputEnabled = true;
            startBeautyThread();
            notifyStateChanged();
        }
    }

    /**
     * Clears running first so OutputThread leaves its loop, then blocks in join until it has; this
     * takes up to one 20 ms poll plus any message in progress.
     */
    public void stop() {
        if (running) {
            running = false;
            outputEnabled = false;
            stopBeautyThread();
            notifyStateChanged();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The level arrives on a 0..100 scale and is stored as 0..6; for example, 75 becomes 6*75/100
     * = 4. A level that maps to the current value is ignored.
     */
    public void setBeautyLevel(int level) {
        level = interpolate(level, 0, 6);
        if (beautyLevel != level) {
            beautyLevel = level;
            if (beautyFilter != null) {
                beautyFilter.setBeautyLevel(level);
            }
        }
    }

    /**
     * Drains filledBuffers and posts a copy of each frame to the handler. The array goes back to
     * emptyBuffers right after sending, so a later enqueueFrame can refill it.
     */
    private class OutputThread extends Thread {
        private OutputThread() {
            super("Thread-OutPutBeautyFrameThread");
        }

        @Override
        public void run() {
            // Checked on every pass; the 20 ms poll timeout bounds how long stop waits after
            // running is cleared.
            while (isRunning()) {
                try {
                    byte[] bytes = filledBuffers.poll(20, TimeUnit.MILLISECONDS);
                    if (bytes == null) continue;
                    if (handler != null && outputEnabled) {
                        Message msg = Message.obtain();
                        // Cloned because the array goes back to emptyBuffers below, where
                        // enqueueFrame may overwrite it while the handler still uses the message.
                        msg.obj = bytes.clone();
                        msg.what = messageWhat;
                        // The camera index is read at send time, not when the frame was captured.
                        msg.arg1 = ChatSettingView.currentCameraIndex;
                        Bundle bundle = msg.getData();
                        bundle.putLong("CAMERA_DATA_TIMESTAMP", System.currentTimeMillis() - 33L);
                        bundle.putInt("CAMERA_DATA_COLOR_FORMAT", 2);
                        bundle.putInt("CAMERA_PREVIEW_SIZE_WIDTH", videoWidth);
                        bundle.putInt("CAMERA_PREVIEW_SIZE_HEIGHT", videoHeight);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    // Returned even when nothing is sent, so frames are discarded rather than held
                    // while output is off or no handler is set.
                    emptyBuffers.offer(bytes);
                } catch (Exception e) {
                    LogUtil.logDebugWithTag(logTag, "OutPutBeautyFrameThread exception: " + e.getMessage());
                }
            }
        }
    }

    private void startBeautyThread() {
        // A new thread is made only if none exists or the last one has ended; a live thread is
        // left as it is.
        if (beautyThread == null || !beautyThread.isAlive()) {
            beautyThread = new OutputThread();
            beautyThread.start();
            LogUtil.logInfo(logTag, "startBeautyThread: ");
        }
    }

    private void stopBeautyThread() {
        if (beautyThread != null) {
            try {
                // join returns only once running is already false, which stop ensures before
                // calling this.
                beautyThread.join();
            } catch (InterruptedException e) {
                LogUtil.logDebugWithTag(logTag, "stopBeautyThread: " + e.getMessage());
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            } finally {
                beautyThread = null;
            }
            LogUtil.logInfo(logTag, "stopBeautyThread: ");
        }
    }

    /**
     * Zeroing the sizes and clearing prepared turn drawFrame and onSizeChanged into no-ops until
     * setup runs again. The singleton itself remains; only its filters, renderer and frame objects
     * are dropped.
     */
    public void release() {
        prepared = false;
        screenHeight = screenWidth = videoHeight = videoWidth = 0;
        if (emptyBuffers != null) {
            emptyBuffers.clear();
        }
        if (context != null) {
            context = null;
        }
        if (effectFilter != null) {
            effectFilter.destroy();
            effectFilter = null;
        }
        if (beautyFilter != null) {
            beautyFilter.destroy();
            beautyFilter = null;
        }
        if (filterChain != null) {
            filterChain.destroy();
            filterChain = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        frameSink = null;
        offscreenBuffer = null;
        outputFrame = null;
        LogUtil.logInfo(logTag, "destroy filter resources successfully!");
    }
}
