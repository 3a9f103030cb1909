/*
 * Carries each captured frame from its producer to the video encoder. enqueueFrame copies a
 * frame's fields into a holder taken from freeQueue and queues it on readyQueue. PreProcessThread
 * drains readyQueue, fits local-file frames to the output size, converts to the encoder's color
 * format, hands the frame to the recorder and returns the holder to freeQueue. When no frame
 * arrives within one frame period, the thread can re-encode a copy of the previous frame to keep
 * output flowing. A second looper thread owns thumbnailHandler and writes thumbnails and snapshots
 * as JPEG. init supplies the recorder and output size that the rest relies on, and stop joins both
 * threads before clearing buffers.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodecInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Size;

import app.beauty.BeautyFilterController;
import app.camera.CameraController2;
import app.settings.ConfigManager;
import app.flags.NamedFeature;
import app.flags.PlaneCopier;
import app.media.CameraDevice2;
import app.media.FilterType;
import app.media.Rotation;
import app.stub.DisabledFeature;
import app.system.EventBusHolder;
import app.system.ExternalStorage;
import app.ui.OrientationHelper;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.stats.ParseEvent;
import com.gardario.android.engine.TVUEngine;
import flags.FeatureFlags;
import render.FrameRenderManager;
import render.FrameRenderer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameProcessor {

    private static final String TAG = "h";

    /**
     * Set by requestSnapshot and cleared by createSnapshot once it has converted a frame; it stays
     * set while conversion yields no data, so the next frame retries.
     */
    public static boolean snapshotRequested = false;
    /**
     * While true, sendThumbnailIfDue sends no periodic thumbnail.
     */
    public static boolean thumbnailPaused = false;

    /**
     * Overwritten on every saveThumbnail call: 720x480 when logging is enabled, 320x180 otherwise.
     */
    private int thumbWidth = 320;
    private int thumbHeight = 180;

    /**
     * Frame timestamp in nanoseconds of the last on-air status push; setCameraOnAir compares frame
     * time against it, not wall-clock time.
     */
    private long lastCameraStatusTime = 0;

    /**
     * Frame timestamp of the last periodic thumbnail; sendThumbnailIfDue sends a new one only
     * after ten seconds of frame time.
     */
    private long lastThumbnailTime = 0;
    private int videoWidth;
    private int videoHeight;

    /**
     * Encoder input format taken from the recorder in init and compared with MediaCodecInfo
     * constants; it stays -1 without a recorder, which makes dispatchEncode leave frames as they
     * are and renderFrame target I420.
     */
    private int encoderColorFormat = -1;

    /**
     * Volatile because stop clears it on the caller's thread while PreProcessThread polls it in
     * its loop and ThumbnailThread reads it under the instance lock.
     */
    private volatile boolean running = false;
    /**
     * Capacity of both queues and the number of holders fillFreeQueue creates per fill.
     */
    private int queueCapacity = 5;

    private CameraDevice2 videoRecorder;
    private PreProcessThread preProcessThread;
    private ThumbnailHandler thumbnailHandler = null;
    private ThumbnailThread thumbnailThread;

    private Context context;
    /**
     * Per-second counters kept by enqueueFrame; at each one-second boundary they are copied to
     * lastFrameCount and droppedFramesLastSecond and reset.
     */
    private long lastFpsTime = 0;
    private long lastSlowWarningTime = 0;
    private long frameCountInSecond = 0;
    private long droppedInSecond = 0;

    /**
     * Four-slot ring of recent frame intervals in nanoseconds, averaged by stampTimestamp to
     * smooth output timestamps.
     */
    private int[] frameIntervals = new int[4];
    private long lastTimestamp = 0;
    private int frameIndex = 0;
    /**
     * Smoothed output timestamp: the previous smoothed value plus the current window average.
     */
    private long masterTimestamp = 0;
    private long lastMasterTimestamp = 0;

    private FrameConverter frameEncoder;

    /**
     * freeQueue holds empty holders and readyQueue holds filled frames waiting for
     * PreProcessThread; the constructor recreates both at the same capacity.
     */
    private BlockingQueue<RawFrame> freeQueue = new LinkedBlockingQueue<>(queueCapacity);
    private BlockingQueue<RawFrame> readyQueue = new LinkedBlockingQueue<>(queueCapacity);

    /**
     * Replaced in init by the recorder's rate; PreProcessThread derives its poll timeout from it,
     * e.g. 30 fps gives 1000 / 30 = 33 ms.
     */
    private int targetFps = 30;

    /**
     * Pixel copy of the latest frame that is not of type 3, written by copyFrameForEncode so
     * encodeLastFrame can repeat it; stop nulls it and start or init recreates it.
     */
    private RawFrame lastFrame;
    /**
     * Static copy of the latest type 3 frame; copyFrameForEncode sets its type to -1 when any
     * other type arrives, which makes encodeLastFrame skip it.
     */
    private static final RawFrame cachedFrame = new RawFrame();

    /**
     * Consulted by renderFrame only when camera id 1 is active.
     */
    private static boolean mirrored = false;

    /**
     * Milliseconds spent in encodeLastFrame that PreProcessThread has not yet made up with extra
     * repeats; a real frame resets it.
     */
    public static long encodeTimeAccum = 0;

    private String brand = "HUAWEI";

    /**
     * Zoom factor read by processFrame; above 1 it makes computePreviewSize crop a centred region
     * before scaling.
     */
    private static float zoomScale = 1.0f;

    /**
     * File path whose blurred background is cached in localFileData; padFrame empties it so the
     * next qualifying frame rebuilds the background.
     */
    private String lastFilePath = "";
    private byte[] localFileData = null;

    /**
     * Reuse cache for processFrame: the last scaled output together with the zoom and file key it
     * was built for.
     */
    private byte[] lastScaledData = null;
    private float lastScale = 1.0f;
    private String lastFileKey = "";

    /**
     * Reusable output of convertToNv21, reallocated only when the input length changes; since
     * callers receive this same array, createSnapshot and sendThumbnailMessage clone it before
     * posting.
     */
    private byte[] nv21Data;

    private static final long FIVE_SECONDS_NS = 5_000_000_000L;
    private static final long TEN_SECONDS_NS = 10_000_000_000L;

    private long lastLowFpsCheck = 0;

    /**
     * Published once per second by enqueueFrame; checkLowFps samples lastFrameCount.
     */
    public static long lastFrameCount = 0;
    public static long droppedFramesLastSecond = 0;

    private int rotation = 90;

    /**
     * Count of one-second samples below 27 fps inside the current five-second window of
     * checkLowFps.
     */
    public static int lowFpsCount = 0;
    private long lowFpsCheckStart = 0;

    /**
     * While true, checkLowFps returns without sampling.
     */
    public static boolean resolutionCheckPaused = false;

    /**
     * Private so that only InstanceHolder builds the single instance.
     */
    private FrameProcessor() {
        freeQueue = new LinkedBlockingQueue<>(queueCapacity);
        readyQueue = new LinkedBlockingQueue<>(queueCapacity);
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization runs
     * once, so concurrent first calls still share one instance.
     */
    private static class InstanceHolder {
        private static final FrameProcessor instance = new FrameProcessor();
    }

    public static FrameProcessor getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Only raises the flag; the next frame that reaches createSnapshot, from the processing loop
     * or from encodeLastFrame, is captured.
     */
    public static void requestSnapshot() {
        snapshotRequested = true;
    }

    public static void setMirrored(boolean mirrored) {
        FrameProcessor.mirrored = mirrored;
    }

    public static boolean isMirrored() {
        return mirrored;
    }

    public SharedPreferences prefs;

    /**
     * Call before start: it stores the context, recorder and output size, takes frame rate and
     * color format from the recorder when one is given, and sizes the pooled convertBuff arrays
     * from videoWidth and videoHeight.
     */
    public void init(Context context, CameraDevice2 videoRecorder, int videoWidth, int videoHeight) {
        this.context = context;
        this.videoRecorder = videoRecorder;
        if (videoRecorder != null) {
            targetFps = videoRecorder.getFrameRate();
        }
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        frameEncoder = FrameConverter.getInstance();
        if (videoRecorder != null) {
            encoderColorFormat = videoRecorder.getColorFormat();
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0, frameIntervalsLength = frameIntervals.length; i < frameIntervalsLength; i++) {
            //calculate init frame interval depend on current frame rate
            frameIntervals[i] = (1 / targetFps) * 1000000000;
        }

        // The pool is filled here, and again by start() after stop() has cleared it. Together with
        // a readyQueue of the same capacity, it bounds
        // the frames in flight to queueCapacity.
        fillFreeQueue();
        lastFrame = new RawFrame();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Refills the pool that stop emptied, recreates lastFrame and starts both workers. A Java
     * Thread starts only once, so start relies on stop having nulled the previous threads before
     * it runs again.
     */
    public void start() {
        if (freeQueue.isEmpty()) {
            fillFreeQueue();
        }
        if (lastFrame == null) {
            lastFrame = new RawFrame();
        }
        // Set before the threads start: PreProcessThread loops only while it holds, and
        // ThumbnailThread returns without creating a handler if it is false.
        running = true;
        if (preProcessThread == null) {
            preProcessThread = new PreProcessThread();
        }
        preProcessThread.start();

        if (thumbnailThread == null) {
            thumbnailThread = new ThumbnailThread();
        }
        thumbnailThread.start();
    }

    /**
     * Clears running first so PreProcessThread leaves its loop, then removes the handler under the
     * lock ThumbnailThread uses to create it, and joins both threads; buffers and caches are
     * cleared only after the joins.
     */
    public void stop() {
        running = false;

        try {
            synchronized (this) {
                if (thumbnailHandler != null) {
                    // Pending thumbnail and snapshot messages are dropped, and quitSafely makes
                    // Looper.loop return in ThumbnailThread so its join can finish.
                    thumbnailHandler.removeCallbacksAndMessages(null);
                    thumbnailHandler.getLooper().quitSafely();
                    thumbnailHandler = null;
                }
            }

            if (preProcessThread != null) {
                preProcessThread.join();
                preProcessThread = null;
            }

            if (thumbnailThread != null) {
                thumbnailThread.join();
                thumbnailThread = null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        lastFrame = null;

        if (freeQueue != null) {
            freeQueue.clear();
        }

        if (readyQueue != null) {
            readyQueue.clear();
        }

        localFileData = null;
        lastScale = 1.0f;
        lastScaledData = null;
        lastFileKey = "";
    }


    /**
     * Producer side: copies the frame's fields, including buffer references, into a pooled holder,
     * so the caller's RawFrame object can be reused while the byte arrays are shared. If no holder
     * frees up within 20 ms the frame is dropped and counted.
     */
    public void enqueueFrame(RawFrame frame) {
        long now;
        // With FeatureFlags enabled only type 6 frames go on; type 1 frames are dropped after
        // returning their camera buffer when blur is not allowed, and other types are dropped
        // silently.
        if (FeatureFlags.isEnabled()) {
            if (frame.type == 1) {
                if (!NamedFeature.getInstance().isAllowed("blur")) {
                    CameraController2.getInstance().addCallbackBuffer(frame.inUseBuff);
                }
                return;
            } else if (frame.type != 6) {
                return;
            }
        }

        now = System.currentTimeMillis();
        // One-second window: the call that closes a window is not counted. A shortfall of 3 or
        // more below the recorder's rate is logged, e.g. 30 configured and 26 counted.
        if (now - lastFpsTime >= 1000) {
            if (videoRecorder.getFrameRate() - frameCountInSecond >= 3) {
                LogUtil.logDebugWithTag(TAG, "Video FPS:" + frameCountInSecond + ":" + droppedInSecond);
            }
            // More than 25 drops in one second dumps PreProcessThread's stack traces to the log.
            if (droppedInSecond > 25) {
                LogUtil.logInfo(TAG, "StackTraces:" + AppConfig.dumpStackTraces(preProcessThread));
            }

            lastFpsTime = now;
            lastFrameCount = frameCountInSecond;
            droppedFramesLastSecond = droppedInSecond;
            frameCountInSecond = droppedInSecond = 0;
        } else {
            frameCountInSecond++;
        }

        RawFrame dstFrame;
        try {
            // A null result after 20 ms means PreProcessThread still holds every holder, and this
            // frame is dropped below.
            dstFrame = freeQueue.poll(20, TimeUnit.MILLISECONDS);
            // The camera callback buffer of a type 1 frame is handed back here, after the poll and
            // whether or not the frame is then dropped, unless the beauty filter is running or
            // blur is allowed.
            if (frame.type == 1) {
                if (!BeautyFilterController.getInstance().isRunning()) {
                    if (!NamedFeature.getInstance().isAllowed("blur")) {
                        CameraController2.getInstance().addCallbackBuffer(frame.inUseBuff);
                    }
                }
            }
            if (dstFrame == null) {
                LogUtil.logInfo(TAG, "pre process too slow, drop frame");
                droppedInSecond++;
                return;
            }
        } catch (Exception e) {
            LogUtil.logDebugWithTag(TAG, "Got interrupts during free queue polling");
            e.printStackTrace();
            return;
        }

        dstFrame.inputBuff = frame.inputBuff;
        dstFrame.type = frame.type;
        dstFrame.colorFormat = frame.colorFormat;
        dstFrame.frameWidth = frame.frameWidth;
        dstFrame.frameHeight = frame.frameHeight;
        dstFrame.timestamp = frame.timestamp;
        dstFrame.inUseBuff = frame.inUseBuff;
        dstFrame.busyFlag = frame.busyFlag;
        dstFrame.rotation = frame.rotation;
        dstFrame.filepath = frame.filepath;
        dstFrame.localFileType = frame.localFileType;
        // The producer timestamp is replaced with the smoothed one before queuing.
        dstFrame = stampTimestamp(dstFrame);

        readyQueue.offer(dstFrame);
        // Two or more waiting frames means PreProcessThread is falling behind; the broadcast is
        // throttled to one per second.
        if (readyQueue.size() >= 2) {
            sendSlowEncoderWarning(now);
        }
    }

    /**
     * Acts on type 4 or 7 frames only. For a non-empty localFileType 1 path with
     * blurLocalFileBackground on and a type other than 7, it builds a blurred full-size background
     * once per path and passes a copy to processFrame as the padding canvas; otherwise the cache
     * is dropped and padFrame uses black.
     */
    public void preprocessLocalFile(RawFrame frame) {
        if (frame.type != 4 && frame.type != 7) {
            return;
        }

        if (!TextUtils.isEmpty(frame.filepath) && frame.localFileType == 1 && ChatSettingView.blurLocalFileBackground && frame.type != 7) {
            if (!lastFilePath.equals(frame.filepath)) {
                lastFilePath = frame.filepath;
                // I420 size is a full Y plane plus two quarter-size chroma planes, e.g. 1280x720
                // gives 1,382,400 bytes.
                localFileData = new byte[(videoWidth * videoHeight * 3) >> 1];

                // Works on a separate header so the rotation and scaling below change tmpFrame's
                // fields, not those of the frame passed in.
                RawFrame tmpFrame = new RawFrame();
                tmpFrame.inUseBuff = frame.inUseBuff;
                tmpFrame.frameHeight = frame.frameHeight;
                tmpFrame.frameWidth = frame.frameWidth;
                tmpFrame.rotation = frame.rotation;
                tmpFrame.colorFormat = frame.colorFormat;

                applyPendingEffect(tmpFrame);

                int previewWidth, frameHeight;

                // previewWidth is the width after scaling to the output height, frameHeight the
                // height after scaling to the output width. E.g. a 1000x1000 image into 1280x720:
                // previewWidth 720 is below 1280, so it scales to 1280x1280 and converts with a
                // vertical offset of ((1280 - 720) >> 1) + 1 = 281, made even as 280.
                previewWidth = (int) ((1.0f * videoHeight / tmpFrame.frameHeight) * tmpFrame.frameWidth);
                frameHeight = (int) ((1.0f * videoWidth / tmpFrame.frameWidth) * tmpFrame.frameHeight);

                LogUtil.logInfo(TAG, "checkLocalFileData:" + previewWidth + "x" + frameHeight);
                if (previewWidth < videoWidth) {
                    //need crop height.
                    //first scale to full screen width
                    frameHeight = (frameHeight + 1) & ~1;

                    scaleFrame(tmpFrame, videoWidth, frameHeight);

                    int marginFillPadding = ((frameHeight - videoHeight) >> 1) + 1;
                    marginFillPadding = marginFillPadding & ~1;
                    TVUEngine.getInstance().ConvertToI420(tmpFrame.inUseBuff, localFileData, 0, marginFillPadding, videoWidth, frameHeight, videoWidth, videoHeight, 0, tmpFrame.colorFormat);
                } else {
                    //need crop width
                    //first scale to full screen height
                    previewWidth = (previewWidth + 1) & ~1;
                    scaleFrame(tmpFrame, previewWidth, videoHeight);

                    int marginFillPadding = ((previewWidth - videoWidth) >> 1) + 1;
                    marginFillPadding = marginFillPadding & ~1;
                    TVUEngine.getInstance().ConvertToI420(tmpFrame.inUseBuff, localFileData, marginFillPadding, 0, previewWidth, videoHeight, videoWidth, videoHeight, 0, tmpFrame.colorFormat);
                }

                // blurNv21 returns a new array, which becomes the cached background for this path.
                localFileData = blurNv21(localFileData);
            }
        } else {
            localFileData = null;
        }

        // padFrame can adopt this array as the frame buffer and write into it, so a fresh copy is
        // passed and the cached background stays as built.
        byte[] frameData = null;
        if (localFileData != null) {
            frameData = new byte[(videoWidth * videoHeight * 3) >> 1];
            System.arraycopy(localFileData, 0, frameData, 0, localFileData.length);
        }

        processFrame(frame, frameData, true);
    }

    /**
     * Fits a type 4 or 7 frame to videoWidth x videoHeight: applies the pending rotation, rotates
     * upright when zoomed or sized differently, crops for the zoom, scales to fit and centres the
     * result on frameData or a black canvas. Results for localFileType 0 are cached and reused
     * while the file key and zoom stay the same.
     */
    public void processFrame(RawFrame frame, byte[] frameData, boolean useFrameRenderManager) {
        if (frame.type != 4 && frame.type != 7) {
            return;
        }

        float newScale = getZoomScale();

        boolean shouldScale;
        // Reuse needs all four conditions: a localFileType other than 1, the same zoom, a filled
        // cache and the same file key; any difference rebuilds. Key and zoom are recorded before
        // rebuilding so the next call compares against this one.
        shouldScale = frame.localFileType != 1
                && Float.compare(lastScale, newScale) == 0
                && lastScaledData != null
                && lastFileKey.equals(frame.filepath) ? false : true;

        lastFileKey = frame.filepath;
        lastScale = newScale;

        if (shouldScale) {
            long t = System.currentTimeMillis();
            applyPendingEffect(frame);

            //need to scale frame
            if (newScale > 1.0f || frame.frameWidth != videoWidth || frame.frameHeight != videoHeight) {
                FrameConverter.getInstance().rotateToUpright(frame);
            }

            Size cropSize = computePreviewSize(frame, newScale);
            if (cropSize != null) {
                cropFrame(frame, cropSize);
            }

            scaleFrame(frame, videoWidth, videoHeight);
            padFrame(frame, frameData);

            // Only localFileType 0 results are cached; the cache array is kept while its length
            // matches.
            if (frame.localFileType == 0) {
                if (lastScaledData == null || lastScaledData.length != frame.inUseBuff.length) {
                    lastScaledData = new byte[frame.inUseBuff.length];
                }
                System.arraycopy(frame.inUseBuff, 0, lastScaledData, 0, frame.inUseBuff.length);
            }

            LogUtil.logInfo(TAG, "checkLocalFileData: total cost: " + (System.currentTimeMillis() - t) + ",scale = " + newScale);
        } else {
            //just use the last one to display
            if (frame.inUseBuff == null || lastScaledData.length != frame.inUseBuff.length) {
                frame.inUseBuff = new byte[lastScaledData.length];
            }
            System.arraycopy(lastScaledData, 0, frame.inUseBuff, 0, lastScaledData.length);
            LogUtil.logInfo(TAG, "checkLocalFileData: just use the last zoom data. scale = " + newScale);
        }

        // With the flag false the frame is only prepared in place and nothing is sent to the
        // renderer.
        if (useFrameRenderManager) {
            FrameRenderManager.getInstance().sendDataToRender(frame);
        }
    }

    /**
     * Synchronized because the processing thread and runnables on the thumbnail thread share
     * nv21Data. NV12 is copied and then swapped in place, I420 is converted, NV21 is returned as
     * the frame's own buffer with no copy, and any other format gives null.
     */
    public synchronized byte[] convertToNv21(RawFrame frame) {
        if (frame == null) {
            return null;
        }

        byte[] buff = frame.inUseBuff;
        int width = frame.frameWidth;
        int height = frame.frameHeight;

        if (buff == null) {
            return null;
        }

        if (nv21Data == null || nv21Data.length != buff.length) {
            LogUtil.logInfo(TAG, "convertToNV21: new nv21Data");
            nv21Data = new byte[buff.length];
        }

        if (frame.colorFormat == RawFrame.FMT_NV12) {
            System.arraycopy(buff, 0, nv21Data, 0, buff.length);
            frameEncoder.nv12ToNv21(nv21Data, width, height);
            return nv21Data;
        } else if (frame.colorFormat == RawFrame.FMT_I420) {
            TVUEngine.getInstance().ConvertFromI420(buff, nv21Data, width, height, ImageFormat.NV21);
            return nv21Data;
        } else if (frame.colorFormat == RawFrame.FMT_NV21) {
            return buff;
        } else {
            return null;
        }
    }

    /**
     * Expects NV21 at the output size from getFrameSize; a null or mismatched buffer makes the
     * YuvImage constructor throw and the method returns without writing. The image goes through
     * JPEG at quality 50 so BitmapFactory can decode it, is rescaled to the thumbnail size and
     * written again as JPEG at quality 50, replacing the file's contents.
     */
    public void saveThumbnail(byte[] buff, String filepath) {
        LogUtil.logInfo(TAG, "Create thumbnail");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int[] frameSize = getFrameSize();
        int width = frameSize[0];
        int height = frameSize[1];
        YuvImage image;
        try {
            image = new YuvImage(buff, ImageFormat.NV21, width, height, null);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }

        if (ChatSettingView.enableLogging) {
            thumbWidth = 720;
            thumbHeight = 480;
        } else {
            thumbWidth = 320;
            thumbHeight = 180;
        }

        image.compressToJpeg(new Rect(0, 0, width, height), 50, byteArrayOutputStream);
        byte[] jdata = byteArrayOutputStream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
        bitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);

        java.io.File f = new java.io.File(filepath);
        // A failed createNewFile is only logged; FileOutputStream below still tries to open the
        // path.
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs one second later on the thumbnail thread and converts the frame then, so it captures
     * the buffer contents at that moment; with no handler nothing is scheduled.
     */
    public void scheduleThumbnail(final RawFrame frame) {
        if (thumbnailHandler != null) {
            thumbnailHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] buff = convertToNv21(frame);
                    saveThumbnail(buff, AppConfig.externalThumbnailPath);
                    if (EventBusHolder.getInstance().getBus() != null) {
                        EventBusHolder.getInstance().getBus().post(ParseEvent.EXTERNAl_THUMBNAIL_CREATED);
                    }
                }
            }, 1000);
        }
    }

    /**
     * convertBuff is preallocated at I420 output size except when local-file mode is on and
     * logging is off.
     */
    private void fillFreeQueue() {
        for (int i = 0; i < queueCapacity; i++) {
            RawFrame frameBuf = new RawFrame();
            if (ChatSettingView.enableLogging || !AppConfig.localFileMode) {
                frameBuf.convertBuff = new byte[videoWidth * videoHeight * 3 / 2];
            }
            freeQueue.offer(frameBuf);
        }
        LogUtil.logInfo(TAG, "Free queue size:" + freeQueue.size());
    }

    /**
     * At most one broadcast per second, delivered only within this app's package.
     */
    private void sendSlowEncoderWarning(long now) {
        if (now - lastSlowWarningTime >= 1000) {
            lastSlowWarningTime = now;
            Intent intent = new Intent("WARNING_ENCODER_SLOW");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Copies pixels rather than references because the source holder returns to freeQueue right
     * after processing. Type 3 frames go to cachedFrame; any other type goes to lastFrame and
     * marks cachedFrame stale with type -1.
     */
    private void copyFrameForEncode(RawFrame frame) {
        RawFrame dstFrame;
        if (frame.type == 3) {
            dstFrame = cachedFrame;
        } else {
            dstFrame = lastFrame;
            cachedFrame.type = -1;
        }

        if (dstFrame != null) {
            // The copy target is reallocated only when the buffer length changes.
            if (dstFrame.inUseBuff == null || dstFrame.inUseBuff.length != frame.inUseBuff.length) {
                dstFrame.inUseBuff = new byte[frame.inUseBuff.length];
            }
            System.arraycopy(frame.inUseBuff, 0, dstFrame.inUseBuff, 0, frame.inUseBuff.length);
            dstFrame.frameWidth = frame.frameWidth;
            dstFrame.frameHeight = frame.frameHeight;
            dstFrame.timestamp = frame.timestamp;
            dstFrame.type = frame.type;
            dstFrame.colorFormat = frame.colorFormat;
        }
    }

    /**
     * Acts only on type 1 frames, and only when blur is not allowed. Display rotation 3 flips the
     * image. A semi-planar encoder gets NV12 frames, any other I420.
     */
    private void renderFrame(RawFrame frame) {
        if (frame.type != 1 || NamedFeature.getInstance().isAllowed("blur")) {
            return;
        }

        boolean inverted = false;
        if (OrientationHelper.displayRotation == 3) {
            inverted = true;
        }

        int deviceRotation = OrientationHelper.deviceRotation;

        int targetFormat = RawFrame.FMT_I420;
        if (this.encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            targetFormat = RawFrame.FMT_NV12;
        }

        // Camera id 1 starts from a 180-degree rotation. When isJoinPpPartyline and
        // isPpInVerticalMode both hold, flip and rotation follow mirroring and device rotation:
        // unmirrored at 90 gives inverted with 180, at 270 not inverted with 0; mirrored flips at
        // 90 or 180 and keeps 180.
        if (CameraController2.getInstance().getCameraId() == 1) {
            int rotateDegree = Rotation.Rotate180.getDegrees();
            if (AGApi.getInstance().isJoinPpPartyline() && AGApi.getInstance().isPpInVerticalMode()) {
                if (FrameProcessor.isMirrored()) {
                    inverted = deviceRotation == 90 || deviceRotation == 180;
                } else {
                    inverted = deviceRotation != 270;
                    if (deviceRotation == 0 || deviceRotation == 90) {
                        rotateDegree = Rotation.Rotate180.getDegrees();
                    } else {
                        rotateDegree = Rotation.Rotate0.getDegrees();
                    }
                }
            }
            FrameConverter.getInstance().processFrameWithRotation(frame, mirrored, inverted, targetFormat, rotateDegree);
        } else {
            // Other camera ids pass mirroring as false and no rotation degree.
            FrameConverter.getInstance().processFrame(frame, false, inverted, targetFormat);
        }
    }

    /**
     * Samples lastFrameCount once more than a second has passed since the last sample, for five
     * seconds; each nonzero sample below 27 counts. At the window's end fewer than 3 low samples
     * resets the count and opens a new window, while 3 or more logs a resolution-change request
     * and clears both, e.g. samples 25, 26, 30 and 24 give a count of 3.
     */
    private void checkLowFps() {
        if (!AppConfig.lowFpsCheckEnabled || ConfigManager.getInstance().isDisabled()) {
            return;
        }

        // An enabled DisabledFeature clears the count and skips sampling.
        if (DisabledFeature.getInstance().isEnabled()) {
            lowFpsCount = 0;
            return;
        }

        if (resolutionCheckPaused) {
            return;
        }

        if (lowFpsCheckStart == 0) {
            lowFpsCheckStart = System.currentTimeMillis();
        }

        long now = System.currentTimeMillis();
        if (now - lowFpsCheckStart < 5000) {
            if (now - lastLowFpsCheck <= 1000) {
                return;
            }

            lastLowFpsCheck = now;
            if (FrameProcessor.lastFrameCount < 27 && FrameProcessor.lastFrameCount != 0) {
                LogUtil.logInfo("low_fps_count", "current fps = " + FrameProcessor.lastFrameCount);
                lowFpsCount++;
            }
            return;
        }

        lowFpsCheckStart = now;
        if (lowFpsCount < 3) {
            lowFpsCount = 0;
            return;
        }

        lowFpsCheckStart = 0;
        LogUtil.logInfo(TAG, "low_fps_count = " + lowFpsCount + ". Need to change resolution");
        lowFpsCount = 0;
    }

    /**
     * Repeats the cached frame when none arrived: cachedFrame in video-grab mode without
     * FeatureFlags, lastFrame otherwise. Types 4 and -1 and frames not at output size are skipped.
     * The repeat shares the cached buffer, gets type 5 and a wall-clock timestamp that
     * stampTimestamp then smooths.
     */
    private void encodeLastFrame() {
        final RawFrame frame = (AppConfig.videoGrabMode && !FeatureFlags.isEnabled()) ? cachedFrame : lastFrame;
        if (frame == null || frame.type == 4 || frame.type == -1) {
            return;
        }

        if (frame.frameHeight != videoHeight || frame.frameWidth != videoWidth) {
            return;
        }

        long startTime = System.currentTimeMillis();

        RawFrame dstFrame = new RawFrame();
        dstFrame.inUseBuff = frame.inUseBuff;
        dstFrame.frameWidth = frame.frameWidth;
        dstFrame.frameHeight = frame.frameHeight;
        dstFrame.type = 5;
        dstFrame.colorFormat = frame.colorFormat;
        // Milliseconds times 1,000,000 gives nanoseconds, the unit the other frame timestamps use.
        dstFrame.timestamp = System.currentTimeMillis() * 1000 * 1000;

        // Guards darkenFrame, which reads width * height bytes from the buffer.
        if (dstFrame.frameWidth * dstFrame.frameHeight > dstFrame.inUseBuff.length) {
            LogUtil.logDebugWithTag(TAG, "encodeLastFrame: frame width * height is larger than frame buffer size, so return!");
            return;
        }

        dstFrame = stampTimestamp(dstFrame);

        // Except for types 6 and 3, each repeat dims the luma of the shared cached buffer, so
        // repeats of one frame grow darker, e.g. 200, then 196, then 192.
        if (frame.type != 6 && frame.type != 3) {
            darkenFrame(dstFrame);
        }
        createSnapshot(dstFrame);

        // Sent to the render manager unless the source frame is type 6 or type 1.
        if (FrameRenderManager.getInstance() != null
                && frame.type != 6
                && frame.type != 1 && dstFrame.inUseBuff != null) {
            FrameRenderManager.getInstance().queueFrameUpdate(dstFrame);
        }

        if (videoRecorder != null) {
            videoRecorder.onReceivedFrame(dstFrame);
        } else {
            LogUtil.logDebugWithTag(TAG, "PreProcess: mVideoRecorder is null;");
        }

        long cost = System.currentTimeMillis() - startTime;
        // Added to the running total so PreProcessThread can issue extra repeats to cover time
        // spent here.
        encodeTimeAccum += cost;
    }

    /**
     * Scales only the Y plane, the first width * height bytes, by 0.98 with truncation, e.g. 100
     * becomes 98 and 255 becomes 249; the chroma planes are left alone.
     */
    private void darkenFrame(RawFrame frame) {
        int size = frame.frameWidth * frame.frameHeight;
        for (int i = 0; i < size; i++) {
            int value = frame.inUseBuff[i] & 0xff;
            frame.inUseBuff[i] = (byte) (value * 0.98);
        }
    }

    public static float getZoomScale() {
        return zoomScale;
    }

    public static void setZoomScale(float scale) {
        zoomScale = scale;
    }

    public static void resetZoomScale() {
        zoomScale = 1.0f;
    }

    /**
     * Round trip through a Bitmap at output size: ConvertFromI420 into a scratch array, a Bitmap
     * built from it, a blur with radius 25, the pixels copied out at four bytes each, and
     * rgbToI420 back into the same scratch array, which is returned.
     */
    private byte[] blurNv21(byte[] nv21Bytes) {
        int width = videoWidth;
        int height = videoHeight;

        byte[] yv12Bytes = new byte[nv21Bytes.length];
        TVUEngine.getInstance().ConvertFromI420(nv21Bytes, yv12Bytes, width, height, 2);

        Bitmap bitmap = BitmapEffects.yuvToBitmap(yv12Bytes, width, height);

        Bitmap blurBitmap = BitmapEffects.blurBitmap(bitmap, 25.0f);

        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        blurBitmap.copyPixelsToBuffer(buffer);

        TVUEngine.getInstance().rgbToI420(buffer.array(), width, height, yv12Bytes);

        return yv12Bytes;
    }

    /**
     * Centres a frame that differs from the output size on cache, or on a fresh black canvas when
     * cache is missing or the wrong size, and makes that canvas the frame's buffer. Offsets are
     * rounded up to even for 4:2:0 chroma, e.g. a 1280x574 frame in 1280x720 gives shiftY 73,
     * rounded to 74.
     */
    private void padFrame(RawFrame frame, byte[] cache) {
        if (frame == null) {
            return;
        }

        if (frame.frameWidth != videoWidth || frame.frameHeight != videoHeight) {

            if (cache == null || cache.length != (videoWidth * videoHeight * 3) >> 1) {
                // Emptying lastFilePath makes preprocessLocalFile rebuild the background on its
                // next frame that has a non-empty path.
                lastFilePath = "";
                cache = createBlackFrame();
            }

            int shiftX = ((videoWidth - frame.frameWidth) >> 1);
            int shiftY = ((videoHeight - frame.frameHeight) >> 1);
            shiftX = shiftX + 1 & ~1;
            shiftY = shiftY + 1 & ~1;
            PlaneCopier.copyYuv420(frame.inUseBuff, cache, shiftX, shiftY, videoWidth, videoHeight, frame.frameWidth, frame.frameHeight);

            frame.frameWidth = videoWidth;
            frame.frameHeight = videoHeight;
            frame.inUseBuff = cache;
        }
    }

    /**
     * Y of 0 and both chroma planes at 0x80, written as the signed byte -128, which is the neutral
     * chroma value, so the canvas has no color tint.
     */
    private byte[] createBlackFrame() {
        byte[] blackImg = new byte[(videoWidth * videoHeight * 3) / 2];
        //Y
        Arrays.fill(blackImg, 0, videoWidth * videoHeight, (byte) 0);
        //UV
        Arrays.fill(blackImg, videoWidth * videoHeight, (videoWidth * videoHeight * 3) >> 1, (byte) -128);

        return blackImg;
    }

    /**
     * Applies the frame's pending rotation into I420 and clears it, so later steps see an upright
     * frame; frames 3840 wide or more, or 2160 high or more, are not rotated and keep their
     * rotation value.
     */
    private void applyPendingEffect(RawFrame frame) {
        if (frame == null) {
            return;
        }

        if (frame.rotation != 0 && frame.frameWidth < 3840 && frame.frameHeight < 2160) {
            FrameConverter.getInstance().rotateFrame(frame, frame.rotation, RawFrame.FMT_I420);
            frame.rotation = 0;
        }
    }

    /**
     * The parameters shadow the fields of the same name, so the target comes from the caller. The
     * frame is fitted within the target keeping its aspect ratio, with each side rounded up to
     * even, e.g. 1920x1080 into 1280x720 gives 1280x720 and 1000x1000 gives 720x720; a frame
     * already at the target size is left unchanged.
     */
    private void scaleFrame(RawFrame frame, int videoWidth, int videoHeight) {
        if (frame == null) {
            return;
        }

        if (frame.frameWidth == videoWidth && frame.frameHeight == videoHeight) {
            return;
        }

        float scaleFactor = Math.min(1.0f * videoWidth / frame.frameWidth, 1.0f * videoHeight / frame.frameHeight);

        int scaledW = (int) (frame.frameWidth * scaleFactor);
        int scaledH = (int) (frame.frameHeight * scaleFactor);

        scaledW = (scaledW + 1) & ~1;
        scaledH = (scaledH + 1) & ~1;

        byte[] scaledFrame = new byte[(scaledW * scaledH * 3) >> 1];

        TVUEngine.getInstance().ScaleI420(frame.inUseBuff, scaledFrame, frame.frameWidth, frame.frameHeight, scaledW, scaledH, FilterType.Filter3.getValue());

        frame.frameWidth = scaledW;
        frame.frameHeight = scaledH;
        frame.inUseBuff = scaledFrame;
    }

    /**
     * Finds the centred source region that, once scaled, covers the output at the given zoom. It
     * returns null for a zoom below 1, or when the fitted frame covers the output in neither
     * dimension.
     */
    private Size computePreviewSize(RawFrame frame, float scale) {
        if (frame == null) {
            return null;
        }

        if (scale < 1.0f) {
            return null;
        }

        int frameW = frame.frameWidth;
        int frameH = frame.frameHeight;
        int outW = videoWidth;
        int outH = videoHeight;

        if (scale > 1.0f) {
            outW = (int) (videoWidth * 1.0f * scale);
            outH = (int) (videoHeight * 1.0f * scale);
        }

        outW = (outW + 1) & ~1;
        outH = (outH + 1) & ~1;

        if (frameW != outW || frameH != outH) {
            float scaleFactor = Math.min(1.0f * outW / frameW, 1.0f * outH / frameH);

            int scaledW = (int) (frame.frameWidth * scaleFactor);
            int scaledH = (int) (frame.frameHeight * scaleFactor) + 1;
            scaledH = scaledH & ~1;

            int tmpW = (scaledW + 1) & ~1;
            // If the scaled frame covers the output both ways, the crop is the output size; if
            // only its height covers, height is pinned to the output and the scaled width kept; if
            // only its width covers, width is pinned to the output.
            if (tmpW >= videoWidth && scaledH >= videoHeight) {
                tmpW = videoWidth;
                scaledH = videoHeight;
            } else if (tmpW < videoWidth) {
                if (scaledH < videoHeight) {
                    return null;
                }
                scaledH = videoHeight;
            } else {
                tmpW = videoWidth;
            }

            // Dividing by the factor maps the crop back to source pixels. E.g. 1920x1080 at zoom 2
            // for 1280x720: the target is 2560x1440, the factor is 1.333, the crop is 1280x720 in
            // scaled space and 960x540 in the source.
            frameW = (int) (tmpW / scaleFactor);
            frameH = (int) (scaledH / scaleFactor);
        }

        frameW = (frameW + 1) & ~1;
        frameH = (frameH + 1) & ~1;

        // Clamped so the region never exceeds the frame.
        int alignedW = Math.min(frameW, frame.frameWidth);
        int alignedH = Math.min(frameH, frame.frameHeight);

        return new Size(alignedW, alignedH);
    }

    /**
     * Crops the centred region through convertToI420 only when the frame is larger in either
     * dimension; offsets are rounded up to even, e.g. cropping 1920x1080 to 960x540 starts at 480,
     * 270.
     */
    private void cropFrame(RawFrame frame, Size previewSize) {
        if (frame == null || previewSize == null) {
            return;
        }

        int previewWidth = previewSize.getWidth();
        int previewHeight = previewSize.getHeight();

        if (frame.frameWidth > previewWidth || frame.frameHeight > previewHeight) {
            int x = (frame.frameWidth - previewWidth) >> 1;
            int y = (frame.frameHeight - previewHeight) >> 1;
            FrameConverter.getInstance().convertToI420(frame, (x + 1) & ~1, (y + 1) & ~1, previewWidth, previewHeight, Rotation.Rotate0.getDegrees(), 1);
        }
    }

    /**
     * Sets camera status 1 at most once per five seconds of frame time.
     */
    private void setCameraOnAir(RawFrame frame) {
        if (frame.timestamp - lastCameraStatusTime > FIVE_SECONDS_NS) {
            lastCameraStatusTime = frame.timestamp;
            TVUEngine.getInstance().native_set_camera_status(1);
            LogUtil.logInfo(TAG, "set Camera to OnAir");
        }
    }

    /**
     * A planar encoder gets planar I420 and a semi-planar one NV12; other values leave the frame unchanged.
     */
    private void dispatchEncode(RawFrame frame) {
        switch (encoderColorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: {
                if (frame.colorFormat == RawFrame.FMT_YV12) {
                    frameEncoder.yv12ToYuv420Planar(frame);
                } else if (frame.colorFormat == RawFrame.FMT_NV21) {
                    // NV21 frames of type 2 use nv21ToYuv420Planar, other NV21 frames use
                    // convertNv21ToI420.
                    if (frame.type == 2) {
                        frameEncoder.nv21ToYuv420Planar(frame);
                    } else {
                        frameEncoder.convertNv21ToI420(frame);
                    }
                } else if (frame.colorFormat == RawFrame.FMT_NV12) {
                    frameEncoder.convertToI420(frame, 0, 0, frame.frameWidth, frame.frameHeight, Rotation.Rotate0.getDegrees(), 35);
                }
                break;
            }
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: {
                if (frame.colorFormat == RawFrame.FMT_NV21) {
                    frameEncoder.convertNv21ToNv12(frame);
                } else if (frame.colorFormat == RawFrame.FMT_I420) {
                    frameEncoder.convertI420ToNv12(frame);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The NV21 data is cloned because convertToNv21 returns either its shared scratch array or the
     * frame's own buffer, and both are reused by later frames. The flag is cleared once a message
     * is built, whether or not a handler exists to receive it.
     */
    private void createSnapshot(RawFrame frame) {
        if (!snapshotRequested) {
            return;
        }

        byte[] buff = convertToNv21(frame);
        if (buff == null || buff.length == 0) {
            LogUtil.logInfo(TAG, "createSnapShot: NV21 data not prepared well, so return!");
            return;
        }

        Message message = Message.obtain();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putByteArray("buffer_data", buff.clone());
        bundle.putLong("snapshot_timestamp", (frame.timestamp + TVUEngine.getInstance().native_post_ntp_offset()) / 1000);
        message.setData(bundle);
        if (thumbnailHandler != null) {
            thumbnailHandler.sendMessage(message);
        }

        snapshotRequested = false;
    }

    /**
     * Runs on the thumbnail thread. Names the file from the capture timestamp or from the current
     * time according to useTimestampFileName, writes to external storage when it is ready and to
     * the fallback directory otherwise, compresses at JPEG quality 100, then refreshes the gallery
     * and broadcasts the path.
     */
    private void saveSnapshot(byte[] buff, long timestamp) {
        String saveTime;
        if (AppConfig.useTimestampFileName) {
            saveTime = AppConfig.formatTimestamp(timestamp);
        } else {
            saveTime = AppConfig.currentTimeString();
        }

        String filepath;
        if (ExternalStorage.externalReady) {
            filepath = ExternalStorage.findExternalDir() + "/" + AppConfig.snapshotPrefix + saveTime + ".jpg";
        } else {
            filepath = AppConfig.tvuDcimDir + "/" + AppConfig.snapshotPrefix + saveTime + ".jpg";
        }

        LogUtil.logInfo(TAG, "Create snapshot:" + filepath);
        java.io.File f = new java.io.File(filepath);
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream fos = null;
        final int[] frameSize = getFrameSize();
        final int width = frameSize[0];
        final int height = frameSize[1];

        try {
            fos = new FileOutputStream(f);
            YuvImage image = new YuvImage(buff, ImageFormat.NV21, width, height, null);
            image.compressToJpeg(new Rect(0, 0, width, height), 100, fos);

            AppConfig.refreshGallery(filepath);
            broadcastThumbnail(filepath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Delivered only within this app's package, carrying the saved path as THUMBNAIL_PATH.
     */
    private void broadcastThumbnail(String thumbnailPath) {
        Intent intent = new Intent("SHOW_THUMBNAIL_ACTION");
        intent.putExtra("THUMBNAIL_PATH", thumbnailPath);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Always the output size as width then height, so thumbnails and snapshots are compressed at
     * this size whatever the frame's own dimensions.
     */
    private int[] getFrameSize() {
        int width, height;
        width = videoWidth;
        height = videoHeight;

        return new int[]{width, height};
    }

    /**
     * Nothing is sent while thumbnails are paused, while a snapshot is pending, or while the
     * join-success and video-muted checks both hold; otherwise at most one thumbnail goes out per
     * ten seconds of frame time.
     */
    private void sendThumbnailIfDue(RawFrame frame) {
        if (thumbnailPaused) {
            return;
        }

        if (snapshotRequested) {
            return;
        }

        if (AGApi.getInstance().isJoinSuccess() && AGApi.getInstance().ismVideoMuted()) {
            return;
        }

        if (frame.timestamp - lastThumbnailTime > TEN_SECONDS_NS) {
            lastThumbnailTime = frame.timestamp;
            sendThumbnailMessage(frame);
        }
    }

    /**
     * Uses message code 0, which the handler writes to the live image file; the payload is cloned
     * for the same reason as in createSnapshot.
     */
    private void sendThumbnailMessage(RawFrame frame) {
        byte[] buff = convertToNv21(frame);
        if (buff == null || buff.length == 0) {
            LogUtil.logInfo(TAG, "sendMessageToThumbnail: NV21 data not prepared well, so return!");
            return;
        }

        Message message = Message.obtain();
        message.what = 0;
        Bundle bundle = new Bundle();
        bundle.putByteArray("buffer_data", buff.clone());
        message.setData(bundle);

        if (thumbnailHandler != null) {
            thumbnailHandler.sendMessage(message);
        }
    }

    /**
     * Puts the newest interval into the ring, averages the four slots, advances the master
     * timestamp by that average, then writes the average back into the slot so a single jitter
     * spike is damped. A gap over 250 ms refills the ring with 33 ms and moves the previous master
     * time 33 ms back; the new slot is then 0, so the average is (3 × 33 + 0) / 4 = 24.75 ms and
     * the output starts 8.25 ms before the input time.
     */
    private RawFrame stampTimestamp(RawFrame frame) {
        final long currentTimestamp = frame.timestamp;
        final int intervalArrayLength = frameIntervals.length;
        frameIndex++;

        if (currentTimestamp - lastTimestamp > 250000000) {
            LogUtil.logDebugWithTag(TAG, "reset timestamp when frame interval exceed 250ms");
            lastTimestamp = currentTimestamp;
            lastMasterTimestamp = currentTimestamp - 33000000;
            for (int i = 0; i < intervalArrayLength; i++) {
                frameIntervals[i] = 33000000;
            }
        }

        // Incrementing and then taking the modulo moves to the next slot and keeps frameIndex
        // within 0 to 3.
        frameIndex = frameIndex % intervalArrayLength;
        frameIntervals[frameIndex] = Long.valueOf(currentTimestamp - lastTimestamp).intValue();

        int intervalSum = 0;
        for (int interval : frameIntervals) {
            intervalSum += interval;
        }

        int interval = intervalSum / intervalArrayLength;

        masterTimestamp = lastMasterTimestamp + Integer.valueOf(interval).longValue();

        // Averages outside 18 to 48 ms, roughly 55 to 21 fps, are logged with the raw and smoothed
        // values.
        if (interval > 48000000 || interval < 18000000) {
            LogUtil.logInfo(TAG, "curT: " + currentTimestamp + " laT:" + lastTimestamp + " diff:" + (currentTimestamp - lastTimestamp) / 1000000
                    + " MT:" + masterTimestamp + " ltMT:" + lastMasterTimestamp + " interval:" + (masterTimestamp - lastMasterTimestamp) / 1000000 + " offset:" + (masterTimestamp - currentTimestamp) / 1000000);
        }

        lastTimestamp = currentTimestamp;
        lastMasterTimestamp = masterTimestamp;
        frameIntervals[frameIndex] = interval;

        frame.timestamp = masterTimestamp;
        return frame;
    }

    /**
     * Consumer loop. It runs until running is cleared, waiting up to one frame period for each
     * frame and filling timeouts with repeats of the previous frame.
     */
    private class PreProcessThread extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("Frame-PreProcess");
            // Frame period in milliseconds, 33 at 30 fps; it serves as both the poll timeout and
            // the unit of encode-time catch-up.
            int delay = 1000 / targetFps;
            int fallbackCount = 0;
            RawFrame srcFrame;
            boolean shouldFallback;
            try {
                while (running) {
                    srcFrame = readyQueue.poll(delay, TimeUnit.MILLISECONDS);
                    // A timeout means no new frame arrived for one period.
                    if (srcFrame == null) {
                        fallbackCount++;
                        if (lastFrame == null) {
                            continue;
                        }
                        // A repeat needs two or more consecutive timeouts and one of three cases:
                        // local-file mode on camera index 0 with fpsMode below 5 and not 1 and a
                        // last-frame timestamp below the wall clock in nanoseconds, a last frame
                        // of type 6, or video-grab mode with deviceIdPrefix "0".
                        boolean needLowfps = (AppConfig.fpsMode < 5 && AppConfig.fpsMode != 1);
                        boolean dataolder = lastFrame.timestamp < System.currentTimeMillis() * 1000 * 1000;
                        boolean localfile = (AppConfig.localFileMode && (ChatSettingView.currentCameraIndex == 0));

                        boolean videoGrab = (AppConfig.videoGrabMode && "0".equals(ChatSettingView.deviceIdPrefix));
                        shouldFallback = fallbackCount > 1
                                && (needLowfps && dataolder && localfile
                                || (lastFrame.type == 6 || videoGrab));

                        // Nothing is repeated while FrameRenderer uses a surface texture, or while
                        // the join-success and video-muted checks both hold.
                        if (!shouldFallback || FrameRenderer.useSurfaceTexture) {
                            continue;
                        }
                        if (AGApi.getInstance().isJoinSuccess() && AGApi.getInstance().ismVideoMuted()) {
                            continue;
                        }

                        // The first qualifying timeout, the second in a row, adds one more repeat.
                        // Each full delay in the accumulator then buys one repeat, e.g. 80 ms at a
                        // 33 ms delay gives two repeats and leaves 14 ms, before the regular one.
                        if (fallbackCount == 2) {
                            encodeLastFrame();
                        }
                        // re-encode the last frame to make up for time spent encoding, at most 9 extra times
                        int extraEncodes = 10;
                        while (encodeTimeAccum >= delay && --extraEncodes > 0) {
                            encodeTimeAccum -= delay;
                            encodeLastFrame();
                        }
                        encodeLastFrame();

                        // The leftover time carries into the next timeout only when
                        // carryEncodeTime is set and the beauty filter is stopped; otherwise it is
                        // dropped.
                        if (!BeautyFilterController.getInstance().isRunning()) {
                            if (!AppConfig.carryEncodeTime) {
                                encodeTimeAccum = 0;
                            }
                        } else {
                            encodeTimeAccum = 0;
                        }
                        continue;
                    }
                    // A real frame clears the catch-up time and the timeout streak.
                    encodeTimeAccum = 0;
                    fallbackCount = 0;
                    preprocessLocalFile(srcFrame);
                    setCameraOnAir(srcFrame);
                    renderFrame(srcFrame);
                    dispatchEncode(srcFrame);
                    // Runs after dispatchEncode, so the repeat copy holds pixels already in the
                    // encoder's format.
                    copyFrameForEncode(srcFrame);

                    checkLowFps();


                    createSnapshot(srcFrame);
                    sendThumbnailIfDue(srcFrame);

                    if (videoRecorder != null) {
                        videoRecorder.onReceivedFrame(srcFrame);
                    } else {
                        LogUtil.logDebugWithTag(TAG, "PreProcess: mVideoRecorder is null;");
                    }
                    // The holder goes back to the pool for enqueueFrame, which overwrites its
                    // fields on next use.
                    freeQueue.offer(srcFrame);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } finally {
                LogUtil.logInfo(TAG, "exit Frame-PreProcess thread");
            }
        }
    }

    /**
     * Creates the looper and thumbnailHandler under the instance lock that stop also takes. A stop
     * that races with startup either finds the handler and quits it, or leaves running false so
     * this thread returns before looping.
     */
    private class ThumbnailThread extends Thread {
        private ThumbnailThread() {
        }

        @Override
        public void run() {
            // Priority 10 is Android's background level, so JPEG work here yields to the frame
            // thread.
            android.os.Process.setThreadPriority(10);
            Looper.prepare();
            if (TextUtils.isEmpty(Thread.currentThread().getName())) {
                Thread.currentThread().setName("Thread-ThumbnailThread");
            }
            synchronized (FrameProcessor.this) {
                if (!running) {
                    return;
                }
                if (thumbnailHandler == null) {
                    thumbnailHandler = new ThumbnailHandler(Looper.myLooper());
                }
            }
            Looper.loop();
        }
    }

    /**
     * Message code 0 writes the live image thumbnail and code 1 the snapshot with its timestamp;
     * both payloads are NV21 clones at output size.
     */
    private class ThumbnailHandler extends Handler {
        ThumbnailHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    byte[] buff = data.getByteArray("buffer_data");
                    saveThumbnail(buff, AppConfig.tvuFullDir + "/live_image_link");
                    break;
                case 1:
                    Bundle bundle = msg.getData();
                    byte[] nv21Frame = bundle.getByteArray("buffer_data");
                    long timestamp = bundle.getLong("snapshot_timestamp");
                    saveSnapshot(nv21Frame, timestamp);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
