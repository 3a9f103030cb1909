/*
 * Drives one USB video camera through a USBMonitor: an attach asks permission for the first device
 * matching the XML filter, a connect opens the camera and broadcasts a connection-change intent,
 * and a disconnect stops preview and releases everything. After setCameraPreviewSize fills a
 * five-slot pool of frame buffers and startPreview registers the frame callback, each frame is
 * copied into a pooled buffer. Under some conditions a 640x480 frame is then cropped and rescaled,
 * and the buffer is handed to the YUV listener before going back to the pool. Frames are dropped
 * until the pool is filled. checkoutUVCStatus lets a poller detect stalls through the timestamps
 * the callback records.
 */
package com.gardario.android.anywhere.uvccamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.AppConfig;
import app.media.FilterType;
import app.media.ViewCropper;
import app.util.LogUtil;
import app.util.RawFrame;
import com.gardario.android.anywhere.uvccamera.uvcentity.usb.DeviceFilter;
import com.gardario.android.anywhere.uvccamera.uvcentity.usb.IFrameCallback;
import com.gardario.android.anywhere.uvccamera.uvcentity.usb.USBMonitor;
import com.gardario.android.anywhere.uvccamera.uvcentity.usb.UVCCamera;
import com.gardario.android.engine.TVUEngine;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @ClassName: TVUUVCCameraManager
 * @Description: UVC
 */
public class TVUUVCCameraManager {

    private static final String TAG = "TVUUVCCameraManager";

    /**
     * Single shared instance, built eagerly by the static initializer below and returned by
     * getInstance.
     */
    private static TVUUVCCameraManager instance;


    /**
     * Intent action broadcast both when a camera opens and when a connected device disconnects.
     */
    public static final String KEY_FLAG_UVCCAMERA_CONN_CHANGE = "KEY_UVCCAMERA_CONNECT_CHANGE";
    private USBMonitor mUSBMonitor;
    private UVCCamera mUVCCamera;
    private Context mContext;
    private int mWidth;
    private int mHeight;
    /**
     * Guards onConnect and onDisconnect so repeated events of the same kind are ignored.
     */
    private boolean is_usb_connected = false;
    private boolean is_usb_attched = false;
    /**
     * Lock held for the whole frame callback, so one frame at a time uses rawData, the cropper and
     * the pool.
     */
    private final Object mSync = new Object();
    private UsbDevice mUsbDevice;

    static {
        instance = new TVUUVCCameraManager();
    }

    public static TVUUVCCameraManager getInstance() {
        return instance;
    }

    private final int MAIN_QUEUE_SIZE = 5;
    /**
     * Pool of reusable frame buffers, empty until initFreeQueue runs; each frame takes one and
     * offers it back.
     */
    private BlockingQueue<RawFrame> mFreeQueue = new LinkedBlockingQueue<RawFrame>(
            MAIN_QUEUE_SIZE);

    /**
     * A non-null cropper means cropping is active; checkBlackScreen creates or drops it and
     * stopPreview drops it.
     */
    private ViewCropper mYuvCroper;

    // the surface size, set in init
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Crop size computed by checkBlackScreen from the frame size, then used by initYuvCroper and
     * the rescale step.
     */
    private int mCropWidth;
    private int mCropHeight;

    private byte[] cropBuffer;

    /**
     * Set from each delivered frame's timestamp; checkoutUVCStatus compares it with mPreTimeStamp
     * to spot stalls.
     */
    private long mTimeStamp = 0;
    private long mPreTimeStamp = 0;

    private String mode;

    /**
     * Exposed through getSleepTimeMS: 2 while a device is connected, 100 otherwise.
     */
    private long sleepTimeMS = 100;

    private long mLastSecFrameCaptureTime = 0;

    private long mFpsPerSecond = 0;

    /**
     * Sets up the YUV cropper and its start point for the current crop size.
     */
    private void initYuvCroper() {
        try {
            LogUtil.logInfo(TAG, "init YuvCroper in init: " + mCropWidth + " x "
                    + mCropHeight);
            // NV21 uses 12 bits per pixel, so a 480x360 crop needs 480*360*3/2 = 259200 bytes.
            cropBuffer = new byte[mCropWidth * mCropHeight * 3 / 2];
            mYuvCroper = new ViewCropper(ViewCropper.TYPE_NV21, mWidth, mHeight, 0, 0,
                    mCropWidth, mCropHeight);

            // The start point is derived from the surface centre, the crop size, the frame size
            // and the surface size, so init must have stored the surface size first.
            Point point = ViewCropper.getCropStartPoint(mSurfaceWidth / 2, mSurfaceHeight / 2, mCropWidth, mCropHeight, mWidth, mHeight, mSurfaceWidth, mSurfaceHeight);
            mYuvCroper.setCropX(point.x);
            mYuvCroper.setCropY(point.y);
        } catch (Exception e) {
            LogUtil.logDebugWithTag(TAG, "init YuvCroper in init: "
                    + e.getMessage());

        }
    }

    private void initFreeQueue() {
        // Clearing first lets a size change replace every old buffer with one of the new size.
        mFreeQueue.clear();
        for (int i = 0; i < MAIN_QUEUE_SIZE; i++) {
            RawFrame node = new RawFrame();
            // Each buffer holds one 12-bit-per-pixel frame, e.g. 640*480*3/2 = 460800 bytes.
            node.inputBuff = new byte[mWidth * mHeight * 3 / 2];

            mFreeQueue.offer(node);
        }
        LogUtil.logInfo(TAG, "Free queue size:" + mFreeQueue.size());
    }

    private UsbDevice getUsbDevice() {
        // Only the first filter from the resource is used.
        final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(mContext, R.xml.device_filter);
        List<UsbDevice> devList = null;
        try {
            devList = mUSBMonitor.getDeviceList(filter.get(0));
        } catch (IllegalStateException exception) {
            // On IllegalStateException devList stays null, so the method returns null.
            LogUtil.logDebugWithTag(TAG, "getUsbDevice: exception = " + exception.getMessage());
        }

        // With several matches only the first device is used, whichever device raised the event.
        if (devList == null || devList.size() == 0) return null;

        return devList.get(0);
    }

    /**
     * request USB Devices permission
     */
    private void requestAccessUsbDevice(UsbDevice usbDevice) {
        LogUtil.logInfo(TAG, "requestAccessUsbDevice");
        // A null device or a missing monitor makes this a no-op; the request result is only
        // logged.
        if (usbDevice == null) return;

        if (mUSBMonitor != null) {
            final boolean success = mUSBMonitor.requestPermission(usbDevice);
            LogUtil.logInfo(TAG, "requestAccessUsbDevice = " + success);
        }
    }

    private long mFirst_time = 0;
    private long diff = 0;

    /**
     * Counts frames and logs mode, fps and resolution about once per second.
     */
    private void showTimeStampInfo(long nowDate) {

        long now = System.currentTimeMillis();
        // Only a timestamp differing from the previous one counts; diff records the gap between
        // consecutive frame timestamps in the caller's units.
        if (mFirst_time != nowDate) {
            diff = nowDate - mFirst_time;
            mFirst_time = nowDate;

            // Frames are counted within a 1000 ms window; when it runs out, the count is logged
            // and restarted from zero.
            if (now - mLastSecFrameCaptureTime < 1000) {
                mFpsPerSecond++;
            } else {
                mLastSecFrameCaptureTime = now;
                LogUtil.logInfo(
                        TAG,
                        "mode:" + mode + ",fps:" + mFpsPerSecond + ",reso:"
                                + mWidth + "x" + mHeight + ", diff = " + diff);
                mFpsPerSecond = 0;
            }
        }
    }

    private long mInitTime = 0;

    // At most once per second, checks the frame for repeated black blocks and sets up or drops the cropper
    private void checkBlackScreen(byte[] data, int width, int height) {
        long now = System.currentTimeMillis();
        // Throttle: at most one black-block check per second; later frames reuse the earlier
        // decision.
        if (now - mInitTime < 1000) {
            return;
        }

        mInitTime = now;

        int uOffset = 0;
        int uStride = 2;
        // The flag is cleared on every check and set again below whenever a cropper is in use.
        AppConfig.cropEnabled = false;
        // The engine scans the buffer from offset 0 with stride 2; its result alone decides
        // whether a cropper is needed.
        boolean needCrop = TVUEngine.getInstance().checkSpecialScreen(data, width,
                height, uOffset, uStride, 128);
        LogUtil.logInfo(TAG, " needCrop = " + needCrop);
        if (!needCrop) { // no problem
            if (mYuvCroper != null) {
                mYuvCroper = null;
                LogUtil.logInfo(TAG, "stop crop if no black block");
            }
            return;
        }

        // An existing cropper is kept as is, so the crop size is computed only once until the
        // cropper is dropped.
        if (mYuvCroper != null) {
            LogUtil.logInfo(TAG, "the croper has been set");
            AppConfig.cropEnabled = true;
        } else {
            // Worked case for 640x480: noise width 320, repeat_amount 80, stretch_rate 640/80/2 =
            // 4, crop 640-160 = 480 by 480-120 = 360.
            int noise_potion_width = width / 2;

            int repeat_amount = noise_potion_width / 4;
            int stretch_rate = mWidth / repeat_amount / 2;
            mCropWidth = mWidth - mWidth / stretch_rate;
            mCropHeight = mHeight - mHeight / stretch_rate;
            initYuvCroper();
            AppConfig.cropEnabled = true;
            LogUtil.logInfo(TAG, "u component repeat several times. repeat_amount "
                    + repeat_amount + ". need to set YuvCroper. factor = " + stretch_rate);
        }

    }

    /**
     * Passes straight to the engine, which scales the src_w x src_h I420 image in src into dst at
     * dst_w x dst_h with the given filter.
     */
    private void ScaeI420(byte[] src, byte[] dst, int src_w, int src_h,
                          int dst_w, int dst_h, int filterMode) {

        TVUEngine.getInstance().ScaleI420(src, dst, src_w, src_h, dst_w, dst_h,
                filterMode);

    }

    /**
     * Buffer taken from the pool for the frame being handled; used only while mSync is held.
     */
    private RawFrame rawData;

    private final IFrameCallback mFrameCallback = new IFrameCallback() {
        @Override
        public void onFrame(ByteBuffer frame, int width, int height) {

            synchronized (mSync) {

                try {
                    // Waits up to 10 ms for a free buffer; if none comes back, the frame is
                    // dropped.
                    rawData = mFreeQueue.poll(10, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                if (rawData == null) {
                    LogUtil.logInfo(TAG, "capture too slow");
                    return;
                }

                // Frames are delivered only when not paused, unless YUV output is forced; the
                // buffer goes back to the pool either way.
                if (!AppConfig.isPaused || AppConfig.forceYuvOutput) {
                    if (yuvDataListener != null) {

                        // clear resets position and limit, so the whole capacity is copied;
                        // inputBuff must be at least that long, which holds when the pool was
                        // sized for the same frame size.
                        frame.clear();
                        frame.get(rawData.inputBuff, 0, frame.remaining());

                        // Milliseconds times 1,000,000: 1,000 ms is stored as 1,000,000,000, and
                        // the listener gets that divided by 1000, i.e. 1,000,000.
                        rawData.timestamp = System.currentTimeMillis() * 1000 * 1000;

                        showTimeStampInfo(rawData.timestamp);

                        // The check uses the camera's configured size rather than the callback's
                        // width and height, and runs only for 640x480 frames.
                        if (AppConfig.enableBlackScreenCheck && 640 == width && 480 == height) {
                            checkBlackScreen(rawData.inputBuff, mWidth, mHeight);

                            if (mYuvCroper != null && cropBuffer != null) {
                                // cropBuffer is replaced by the cropper's output, so its null test
                                // afterwards depends on what crop returns.
                                cropBuffer = mYuvCroper.crop(rawData.inputBuff);

                                // Scales the crop back up to the frame size in place, e.g. 480x360
                                // back to 640x480, so listeners see the original dimensions.
                                ScaeI420(cropBuffer, rawData.inputBuff, mCropWidth,
                                        mCropHeight, width, height, FilterType.Filter3
                                                .getValue());

                            }

                        }

                        mTimeStamp = rawData.timestamp;
                        // The buffer returns to the pool right after this call and is refilled by
                        // later frames, so a listener must copy any data it keeps.
                        yuvDataListener.onUVCCameraYuvDataReceived(rawData.inputBuff, (mTimeStamp / 1000), mWidth, mHeight);
                    }
                }

                mFreeQueue.offer(rawData);
            }

        }
    };

    /**
     * The monitor is created from the context stored here; the surface size is only read later by
     * initYuvCroper.
     */
    public void init(Context context, int mSurfaceWidth, int mSurfaceHeight) {
        mContext = context;
        registerUsbDeviceListener();
        this.mSurfaceWidth = mSurfaceWidth;
        this.mSurfaceHeight = mSurfaceHeight;
    }

    public int getVendorId() {
        if (mUVCCamera != null) {
            final UsbDevice device = mUVCCamera.getDevice();
            if (device != null) return device.getVendorId();
        }

        // -1 means no camera is open or it reports no device.
        return -1;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public UVCCamera getUVCCamera() {
        return mUVCCamera;
    }

    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    public void release() {
        if (mUVCCamera != null) {
            mUVCCamera.destroy();
            mUVCCamera = null;
        }
        // Zeroing the size makes the next setCameraPreviewSize with any real size rebuild the
        // pool.
        mWidth = mHeight = 0;
    }

    public boolean IsUSBDeviceConnected() {
        return is_usb_connected;
    }


    public String getCameraResolutionList() {
        if (mUVCCamera != null)
            return mUVCCamera.getSupportedSizeStr();
        else
            return null;
    }

    public void setCameraPreviewSize(int width, int height) {

        // The pool is rebuilt only when the size changes, and even when no camera is open yet.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            initFreeQueue();

            LogUtil.logInfo(TAG, "setCameraPreviewSize: " + width + " * "
                    + height);
        }

        if (mUVCCamera == null) {
            return;
        }

        String sizeItem = String.valueOf(width) + "x" + String.valueOf(height);
        String sizeList = getCameraResolutionList();

        // Plain substring match of "WxH" in the camera's size string; an absent size leaves the
        // camera unchanged.
        if (sizeList.contains(sizeItem)) {
            try {
                mode = "mjpeg mode";
                // frame format 1: MJPEG
                mUVCCamera.setPreviewSize(width, height, 1);
            } catch (IllegalArgumentException e_mjpeg) {
                try {
                    mode = "yuv mode";
                    // frame format 0: uncompressed YUV
                    mUVCCamera.setPreviewSize(width, height, 0);
                } catch (IllegalArgumentException e_yuv) {
                    // If neither format is accepted the camera is destroyed, so later startPreview
                    // calls only log and return.
                    LogUtil.logDebugWithTag(TAG, "setPreviewSize exception");
                    mUVCCamera.destroy();
                    mUVCCamera = null;
                }
            }
        }

    }

    public void startPreview() {

        if (mUVCCamera == null) {
            LogUtil.logDebugWithTag(TAG, "startPreview: camera is null!");
            return;
        }

        try {
            mUVCCamera.startPreview();
            // The callback is registered after preview starts; any exception, e.g. a device pulled
            // out mid-start, is only logged.
            mUVCCamera.setFrameCallback(mFrameCallback, 5);
        } catch (Exception e) {
            LogUtil.logDebugWithTag(TAG, "The device has been disconnected manually before startPreview work is done");
            e.printStackTrace();
        }

    }

    public void stopPreview() {
        // Zeroing both timestamps and the counter makes the next checkoutUVCStatus round start
        // fresh.
        mPreTimeStamp = 0;
        mTimeStamp = 0;

        //reset the uvc exception counter
        mUVCErrorCount = 0;

        if (mUVCCamera != null) {
            mUVCCamera.stopPreview();
            LogUtil.logInfo(TAG, "stopPreview: ");
        }
        if (mYuvCroper != null) {
            // Dropping the cropper makes the next black-block check decide again from scratch.
            mYuvCroper = null;
        }
    }

    public void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        try {
            // Does nothing while a camera is already open; on success it enables autofocus and
            // then broadcasts the change.
            if (mUVCCamera == null) {
                mUVCCamera = new UVCCamera();
                mUVCCamera.open(ctrlBlock);
                setCameraFocus(true);
                sendDeviceConnectBroadcast();
                LogUtil.logInfo(TAG, "open UVCCamera");
            }
        } catch (final UnsupportedOperationException e) {
            // On UnsupportedOperationException the half-built camera is discarded.
            mUVCCamera = null;
            e.getMessage();
        }
    }

    public void closeCamera() {
        if (mUVCCamera != null) {
            mUVCCamera.destroy();
            mUVCCamera = null;
            LogUtil.logInfo(TAG, "destroy UVCCamera");
        }
    }

    public void setCameraFocus(final boolean bool) {
        if (mUVCCamera != null) {
            mUVCCamera.setAutoFocus(bool);
        }
    }

    public void requestUSBDevicePermission(UsbDevice usbDevice) {
        requestAccessUsbDevice(usbDevice);
    }

    public void registerUsbDeviceListener() {

        // The monitor is created lazily and registered only when not yet registered, so repeated
        // calls don't register twice.
        if (mUSBMonitor == null) {
            mUSBMonitor = new USBMonitor(mContext, mOnDeviceConnectListener);
        }

        if (!mUSBMonitor.isRegistered()) {
            LogUtil.logInfo(TAG, "registerUsbDeviceListener");
            mUSBMonitor.register();
        }

    }

    public void unregisterUsbDeviceListener() {
        if (mUSBMonitor != null) {
            LogUtil.logInfo(TAG, "unregisterUsbDeviceListener");
            if (mUSBMonitor.isRegistered()) {
                mUSBMonitor.unregister();
            }
            // The monitor is destroyed and dropped, so a later register call builds a new one.
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
    }

    public long getSleepTimeMS() {
        return sleepTimeMS;
    }

    private int mUVCErrorCount = 0;

    public boolean checkoutUVCStatus() {
        // Returns false on every fifth consecutive call with an unchanged frame timestamp, then
        // restarts the count; a new timestamp resets it.
        if (mPreTimeStamp == mTimeStamp) {
            mUVCErrorCount++;
            if (mUVCErrorCount >= 5) {
                mUVCErrorCount = 0;
                return false;
            }
        } else {
            mUVCErrorCount = 0;
            mPreTimeStamp = mTimeStamp;
        }
        return true;
    }

    /**
     * Receives each delivered frame; the array is a pooled buffer owned by the manager.
     */
    public interface IYuvDataListener {
        void onUVCCameraYuvDataReceived(byte[] yuvData, long timeStamp, int width, int height);
    }

    private IYuvDataListener yuvDataListener = null;


    public void setYuvDataListener(IYuvDataListener dataListener) {
        yuvDataListener = dataListener;
    }

    public IYuvDataListener getYuvDataListener() {
        return yuvDataListener;
    }


    /**
     * Receivers can't tell connect from disconnect from the intent; both paths update
     * is_usb_connected before sending it.
     */
    private void sendDeviceConnectBroadcast() {
        final Intent intent = new Intent(KEY_FLAG_UVCCAMERA_CONN_CHANGE);
        mContext.sendBroadcast(intent);
    }

    private USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onCancel(final UsbDevice device) {
            LogUtil.logWarn(TAG, "when canceled or could not get permission from user");
            LogUtil.logInfo(TAG, "usb premission oncancel");

        }

        @Override
        public void onAttach(final UsbDevice device) {


            LogUtil.logInfo(TAG, "usb onAttach");
            is_usb_attched = true;
            // Permission is requested for the first filtered device from the monitor's list, not
            // for the device passed in.
            requestAccessUsbDevice(getUsbDevice());

        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {

            // Later connects are ignored until a disconnect clears the flag.
            if (is_usb_connected) return;

            LogUtil.logInfo(TAG, "usb onConnect");
            is_usb_connected = true;

            openCamera(ctrlBlock);
            sleepTimeMS = 2;

        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {

            if (!is_usb_connected) return;

            LogUtil.logInfo(TAG, "usb onDisconnect");

            is_usb_connected = false;
            sendDeviceConnectBroadcast();

            sleepTimeMS = 100;

            // Stops preview, destroys the camera and clears the listener so no frames are handed
            // to it after the device is gone.
            stopPreview();
            release();
            closeCamera();
            setYuvDataListener(null);

        }

        @Override
        public void onDettach(final UsbDevice device) {
            // Only the attach flag changes; camera teardown is left to onDisconnect.
            is_usb_attched = false;
            LogUtil.logInfo(TAG, "usb onDettach");


        }
    };
}
