/*
 * Takes each YUV frame from the UVC camera, drops frames the engine reports as special, and
 * updates a once-per-second frame rate. It wraps the data in a RawFrame and sends it to the
 * processor and the renderer, either as is or as a copy in a pooled frame from idleQueue.
 * setProcessor builds the pool, so frames taking the copying path are dropped until it has run.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import app.flags.FlagHolder;
import com.gardario.android.anywhere.stats.ParseSettings;
import app.system.PermissionState;
import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.engine.TVUEngine;
import render.FrameRenderManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receives YUV frames from the UVC camera. Each frame is either handed straight to the processor
 * and renderer, or copied into a pooled frame that is handed on in its place.
 */
public class UvcFrameHandler implements TVUUVCCameraManager.IYuvDataListener {

    private Context context;
    private Activity activity;
    private int frameWidth;
    private int frameHeight;
    private boolean hasFrame             = false;
    private FrameProcessor processor;
    private int queueSize                = 3;
    private BlockingQueue<RawFrame> readyQueue;
    private BlockingQueue<RawFrame> pendingQueue = new LinkedBlockingQueue<>(queueSize);
    private BlockingQueue<RawFrame> idleQueue    = new LinkedBlockingQueue<>(queueSize);
    private BlockingQueue<RawFrame> spareQueue   = new LinkedBlockingQueue<>(queueSize);
    private long                         lastFpsTime;
    /**
     * This field is static, so all handler instances share it. It holds the frames counted in the
     * last window of at least one second.
     */
    public  static int                   fps;
    private int frameCount = 0;
    public  static boolean               disabled        = false;

    public static boolean isBypassEnabled() {
        return false;
    }

    private static final String TAG = "FrameHandleUtil";

    public UvcFrameHandler(Context context, int width, int height) {
        this.context = context;
        this.frameWidth = width;
        this.frameHeight = height;
        // The context must be a TvuPreviewActivity; any other type makes this cast throw
        // ClassCastException.
        this.activity = (TvuPreviewActivity) context;
        this.readyQueue = new LinkedBlockingQueue<>(queueSize);
    }

    /**
     * 检测是否为特殊画面
     * @param data YUV数据
     * @param width 宽度
     * @param height 高度
     * @return 是否是特殊画面
     */
    private boolean isSpecialScreen(byte[] data, int width, int height) {
        if (data == null) {
            return false;
        }

        int format = 2;
        // The offset is a quarter of the height, for example 270 for a 1080-line frame.
        int offset = height >> 2;
        return TVUEngine.getInstance().checkSpecialScreen(data, width, height, offset, format, (byte) 0x80);
    }

    @Override
    public void onUVCCameraYuvDataReceived(byte[] yuvData, long timestamp, int width, int height) {
        // 检测是否是特殊画面
        if (isSpecialScreen(yuvData, width, height)) {
            return; // 跳过这一帧
        }

        hasFrame = true;

        // FPS计算
        frameCount++;
        long currentTime = System.currentTimeMillis();
        // lastFpsTime starts at 0, so the first frame publishes fps = 1. After that, fps is the
        // count seen in each window of at least 1000 ms; 30 frames in one second gives 30.
        if (currentTime - lastFpsTime >= 1000) {
            lastFpsTime = currentTime;
            fps = frameCount;
            frameCount = 0;
        }

        LogUtil.logDebugWithTag(TAG, "onUVCCameraYuvDataReceived->" + timestamp);

        // The frame wraps yuvData without copying, so on the direct path downstream code reads the
        // camera's own array.
        RawFrame frame = buildFrame(yuvData, timestamp, width, height);
        dispatchFrame(frame);

        // The direct path is taken unless disabled is set, or pairing is on while offline mode is
        // off. Those cases copy through the pool instead.
        if (!disabled && (!AppConfig.pairingEnabled || AppConfig.offlineMode)) {
            ParseSettings.getInstance().newSettings().timestamp = 0;
            if (processor != null) {
                processor.enqueueFrame(frame);
            } else {
                LogUtil.logError(TAG, "DJI Frame Error: mFramePreProcessUtil is null.");
            }
            FrameRenderManager.getInstance().sendDataToRender(frame);
        } else {
            copyToQueue(frame);
        }
    }

    private RawFrame buildFrame(byte[] data, long timestamp, int width, int height) {
        RawFrame frame = new RawFrame();
        frame.inputBuff = data;
        // 1 is RawFrame.FMT_I420.
        frame.colorFormat = 1;
        frame.frameWidth = width;
        frame.frameHeight = height;
        // The incoming timestamp is scaled by 1000, so 33 becomes 33000.
        frame.timestamp = timestamp * 1000;
        frame.type = 3;
        frame.inUseBuff = frame.inputBuff;
        return frame;
    }

    private void initQueues() {
        LogUtil.logDebugWithTag(TAG, "init Queue");
        idleQueue.clear();
        spareQueue.clear();

        for (int i = 0; i < queueSize; i++) {
            RawFrame inUse = new RawFrame();
            RawFrame idle = new RawFrame();
            // Only idle-queue frames get a busyFlag, starting at 1 so the first fill is allowed.
            // spareQueue frames have none.
            inUse.busyFlag = new byte[]{1};
            idleQueue.offer(inUse);
            spareQueue.offer(idle);
            LogUtil.logDebugWithTag(TAG, "  " + idleQueue.size());
        }
    }

    private void dispatchFrame (RawFrame frame) {
        // Runs once each time the flag is set, because the flag is cleared here. It stays set
        // while no processor exists.
        if (PermissionState.permissionPending && processor != null) {
            PermissionState.permissionPending = false;
            processor.scheduleThumbnail(frame);
        }
    }

    private void copyToQueue(RawFrame frame) {
        try {
            // With this flag, the original frame goes out uncopied, as on the direct path but
            // without the ParseSettings reset.
            if (FlagHolder.enabled) {
                if (frame != null) {
                    if (processor != null) {
                        processor.enqueueFrame(frame);
                    }
                    FrameRenderManager.getInstance().sendDataToRender(frame);
                }
                return;
            }

            // Waits at most 20 ms for a pooled frame. If none is free, including before
            // setProcessor has built the pool, this camera frame is dropped.
            RawFrame target = idleQueue.poll(20, TimeUnit.MILLISECONDS);
            if (target == null) {
                return;
            }

            // A flag of 0 means the frame is still held downstream. It goes back to the tail of
            // the queue, and this camera frame is dropped rather than overwriting it.
            if (target.busyFlag != null && target.busyFlag[0] == 0) {
                idleQueue.offer(target);
                return;
            }

            // The buffer is allocated once and reused while sizes match; a 1920x1080 I420 frame,
            // for example, needs 3110400 bytes each time.
            if (target.inputBuff == null || target.inputBuff.length != frame.inputBuff.length) {
                target.inputBuff = new byte[frame.inputBuff.length];
            }
            System.arraycopy(frame.inputBuff, 0, target.inputBuff, 0, frame.inputBuff.length);

            target.localFileType = frame.localFileType;
            target.type = frame.type;
            target.colorFormat = frame.colorFormat;
            target.frameWidth = frame.frameWidth;
            target.frameHeight = frame.frameHeight;
            target.timestamp = frame.timestamp;
            target.inUseBuff = target.inputBuff;
            target.busyFlag[0] = 0;

            if (processor != null) {
                processor.enqueueFrame(target);
            }
            FrameRenderManager.getInstance().sendDataToRender(target);
            // Back in the pool at once: busyFlag keeps it from being refilled until the encoder is
            // done with it.
            idleQueue.offer(target);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setProcessor(FrameProcessor processor) {
        // Each call clears the idle and spare queues and refills each with queueSize new frames.
        this.processor = processor;
        initQueues();
    }
}
