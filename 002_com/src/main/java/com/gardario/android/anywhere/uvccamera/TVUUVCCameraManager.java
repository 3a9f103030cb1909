/*
 * Manages one USB video camera from plug-in to frame delivery. A USBMonitor reports attach,
 * connect and disconnect: attach asks permission for the first matching device, connect opens the
 * camera, and disconnect tears everything down. Callers then pick a size with
 * setCameraPreviewSize, which also builds the frame pool, and call startPreview. Each frame is
 * copied into a pooled buffer, stamped, and at 640x480 may be checked for a black-bordered picture
 * and cropped before it goes to the listener. A caller can poll checkoutUVCStatus to spot a
 * stalled stream.
 */
package com.gardario.android.anywhere.uvccamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.audio.FilterType;
import com.gardario.android.anywhere.audio.ViewCrop;
import com.gardario.android.anywhere.uvccamera.uvcentity.usb.DeviceFilter;
import com.gardario.android.anywhere.uvccamera.uvcentity.usb.IFrameCallback;
import com.gardario.android.anywhere.uvccamera.uvcentity.usb.USBMonitor;
import com.gardario.android.anywhere.uvccamera.uvcentity.usb.UVCCamera;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.RawFrame;
import com.gardario.android.engine.TVUEngine;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TVUUVCCameraManager {

	/**
	 * Action of the broadcast sent when a camera opens and when a connected device disconnects.
	 */
	public static final String KEY_FLAG_UVCCAMERA_CONN_CHANGE = "KEY_UVCCAMERA_CONNECT_CHANGE";

	private static final String TAG = "TVUUVCCameraManager";

	/**
	 * The data array is a pooled buffer that returns to the pool once this call ends, so a
	 * listener that keeps it must copy it. The timestamp is in microseconds, and the size given is
	 * the configured preview size.
	 */
	public interface IYuvDataListener {
		void onUVCCameraYuvDataReceived(final byte[] data, final long timestamp, final int width, final int height);
	}

	// Global instance
	private static TVUUVCCameraManager instance = new TVUUVCCameraManager();

	// USB 连接
	private boolean is_usb_connected = false;
	private boolean is_usb_attched = false;

	/**
	 * Held for the whole frame callback, because rawData is a field shared between frames.
	 */
	private final Object mSync = new Object();

	private UVCCamera mUVCCamera;

	private USBMonitor mUSBMonitor;

	private int mWidth;
	private int mHeight;

	private UsbDevice mUsbDevice;

	private final int MAIN_QUEUE_SIZE = 5;
	/**
	 * Pool of reusable frame buffers. Its capacity equals the number of buffers made, so returning
	 * a buffer with offer never overflows.
	 */
	private BlockingQueue<RawFrame> mFreeQueue = new LinkedBlockingQueue<>(MAIN_QUEUE_SIZE);

	private Context mContext;

	private ViewCrop mYuvCroper;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mCropWidth;
	private int mCropHeight;
	/**
	 * Sized for the crop by initYuvCroper, then replaced by each crop result.
	 */
	private byte[] cropBuffer;

	private long mTimeStamp = 0;
	private long mPreTimeStamp = 0;
	private String mode;
	/**
	 * Pause length for callers: 100 ms while no device is connected, 2 ms while one is.
	 */
	private long sleepTimeMS = 100l;

	private long mLastSecFrameCaptureTime = 0;
	private long mFpsPerSecond = 0;

	private long mFirst_time = 0;
	private long diff = 0;

	private RawFrame rawData;
	/**
	 * Runs once per camera frame, as registered in startPreview.
	 */
	private final IFrameCallback mFrameCallback = new IFrameCallback() {
		@Override
		public void onFrame(ByteBuffer buffer, int width, int height) {
			synchronized (mSync) {

				try {
					// Waits at most 10 ms for a free buffer. If all five are still busy, this
					// frame is dropped.
					rawData = mFreeQueue.poll(10, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (rawData == null) {
					LogUtils.debug(TAG, "capture too slow");
					return;
				}

				if(!TvuAnywhereUtils.defaultTrue || TvuAnywhereUtils.flagU)
				{
					if (yuvDataListener != null) {
						// clear() sets the position to 0 and the limit to capacity, so the whole
						// buffer is copied. The pooled array must be at least that long, which
						// holds when the pool was built for the current preview size.
						buffer.clear();
						buffer.get(rawData.inputBuffer, 0, buffer.remaining());
						// Milliseconds times one million: 5 ms becomes 5,000,000, and the listener
						// later receives 5,000,000 / 1000 = 5,000.
						rawData.timestamp = System.currentTimeMillis() * 1000 * 1000;
						showTimeStampInfo(rawData.timestamp);

						// The black-border check and crop apply only to 640x480 frames, and only
						// when flagO is set.
						if(TvuAnywhereUtils.flagO && width == 640 && height == 480)
						{
							checkBlackScreen(rawData.inputBuffer, mWidth, mHeight);
							if (mYuvCroper != null && cropBuffer != null)
							{
								cropBuffer = mYuvCroper.crop(rawData.inputBuffer);
								// Hands the cropped picture and the frame buffer, with both sizes,
								// to the engine's I420 scaler. The listener still receives the
								// full preview size.
								ScaeI420(cropBuffer, rawData.inputBuffer, mCropWidth, mCropHeight, width, height, FilterType.Filter3.getValue());
							}
						}

						mTimeStamp = rawData.timestamp;
						yuvDataListener.onUVCCameraYuvDataReceived(rawData.inputBuffer, (mTimeStamp / 1000), mWidth, mHeight);

					}
				}

				// The buffer returns to the pool even when no listener took the frame.
				mFreeQueue.offer(rawData);
			}
		}
	};

	public static TVUUVCCameraManager getInstance() {
		return instance;
	}

	public TVUUVCCameraManager() {
	}

	/**
	 * Builds the cropper from mCropWidth/mCropHeight and the frame size. The start point comes
	 * from the surface centre and size. A failure is only logged.
	 */
	private void initYuvCroper() {
		try {
			LogUtils.debug(TAG, "init YuvCroper in init: " + mCropWidth + " x " + mCropHeight);
			// An I420 frame holds width*height luma bytes plus half that again for chroma, so
			// 480x360 needs 259,200 bytes.
			cropBuffer = new byte[mCropWidth * mCropHeight * 3 / 2];
			mYuvCroper = new ViewCrop(ViewCrop.TYPE_SECOND, mWidth, mHeight, 0, 0, mCropWidth, mCropHeight);
			Point croperPoint = ViewCrop.getCropStartPoint(mSurfaceWidth / 2, mSurfaceHeight / 2, mCropWidth, mCropHeight, mWidth, mHeight,
					mSurfaceWidth, mSurfaceHeight);
			mYuvCroper.setCropX(croperPoint.x);
			mYuvCroper.setCropY(croperPoint.y);
		} catch (Exception ex) {
			LogUtils.error(TAG, "init YuvCroper in init: " + ex.getMessage());
		}
	}

	/**
	 * Replaces the pool with five buffers of the current frame size. At 640x480 each buffer is
	 * 460,800 bytes.
	 */
	private void initFreeQueue() {

		mFreeQueue.clear();

		for (int i = 0; i < MAIN_QUEUE_SIZE; i++) {
			RawFrame rawFrame = new RawFrame();
			rawFrame.inputBuffer = new byte[mWidth * mHeight * 3 / 2];
			mFreeQueue.offer(rawFrame);
		}

		LogUtils.debug(TAG, "Free queue size:" + mFreeQueue.size());
	}

	/**
	 * Uses only the first filter from the device_filter XML and returns the first matching device,
	 * or null if none matches.
	 */
	private UsbDevice getUsbDevice() {
		final List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(mContext, R.xml.device_filter);
		final List<UsbDevice> deviceList = mUSBMonitor.getDeviceList(filters.get(0));
		if (deviceList.size() == 0) {
			return null;
		} else {
			return deviceList.get(0);
		}
	}

	private void requestAccessUsbDevice(UsbDevice device) {
		LogUtils.debug(TAG, "requestAccessUsbDevice");
		if (device == null) {
			return;
		}
		if (mUSBMonitor != null) {
			boolean result = mUSBMonitor.requestPermission(device);
			LogUtils.debug(TAG, "requestAccessUsbDevice = " + result);
		}
	}

	/**
	 * Counts frames whose timestamp differs from the previous one. Once at least 1000 ms have
	 * passed since the last log, it logs the count and the gap between the last two stamps, then
	 * resets the count.
	 */
	private void showTimeStampInfo(long timestamp) {
		long now = System.currentTimeMillis();
		if (mFirst_time != timestamp) {
			diff = timestamp - mFirst_time;
			mFirst_time = timestamp;

			if ((now - mLastSecFrameCaptureTime) >= 1000) {
				mLastSecFrameCaptureTime = now;
				LogUtils.debug(TAG, "mode:" + mode + ",fps:" + mFpsPerSecond + ",reso:" + mWidth + "x" + mHeight + ", diff = " + diff);
				mFpsPerSecond = 0;
			} else {
				mFpsPerSecond++;
			}
		}
	}

	private long mInitTime = 0;

	/**
	 * Rate-limited to one check per second. When the engine reports that a crop is needed and no
	 * cropper exists yet, it sizes and builds one. When no crop is needed, it drops any existing
	 * cropper.
	 */
	private void checkBlackScreen(final byte[] data, final int width, final int height) {

		long nowMs = System.currentTimeMillis();
		if (nowMs - mInitTime < 1000) { // 1s检测一次
			return;
		}
		mInitTime = nowMs;

		TvuAnywhereUtils.flagP = false;
		boolean needCrop = TVUEngine.getInstance().checkSpecialScreen(data, width, height, 0, 2, 0x80);

		LogUtils.debug(TAG, " needCrop = " + needCrop);
		if (!needCrop) {
			if (mYuvCroper != null) {
				mYuvCroper = null;
				LogUtils.debug(TAG, "stop crop if no black block");
			}
			return;
		}

		if (mYuvCroper != null) {
			LogUtils.debug(TAG, "the croper has been set");
			return;
		}

		// For a 640x480 frame: repeat_amount = 640/2/4 = 80, factor = 640/80/2 = 4, top = 160 and
		// bottom = 120, giving a 480x360 crop.
		int repeat_amount = width / 2 / 4;
		int factor = mWidth / repeat_amount / 2;
		int top = mWidth / factor;
		int bottom = mHeight / factor;
		mCropWidth = mWidth - top;
		mCropHeight = mHeight - bottom;

		initYuvCroper();

		TvuAnywhereUtils.flagP = true;
		LogUtils.debug(TAG, "u component repeat several times. repeat_amount " + repeat_amount + ". need to set YuvCroper. factor = " + factor);

	}

	/**
	 * Forwards its arguments unchanged, in the same order, to the engine's ScaleI420.
	 */
	private void ScaeI420(final byte[] dstBuffer, final byte[] srcBuffer, final int dstWidth, final int dstHeight, final int srcWidth, final int srcHeight,
			final int filterType) {
		TVUEngine.getInstance().ScaleI420(dstBuffer, srcBuffer, dstWidth, dstHeight, srcWidth, srcHeight, filterType);
	}

	private void sendDeviceConnectBroadcast() {
		final Intent intent = new Intent(KEY_FLAG_UVCCAMERA_CONN_CHANGE);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Surface sizes are read only when a cropper is built, so they must be set before frames that
	 * need cropping arrive.
	 */
	public void init(Context context, int surfaceWidth, int surfaceHeight) {
		mContext = context;
		registerUsbDeviceListener();
		mSurfaceWidth = surfaceWidth;
		mSurfaceHeight = surfaceHeight;
	}

	/**
	 * Returns -1 when no camera is open or it has no device.
	 */
	public int getVendorId() {
		int result = -1;
		if (mUVCCamera != null) {
			final UsbDevice dev = mUVCCamera.getDevice();
			if (dev != null)
				result = dev.getVendorId();
		}
		return result;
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

	/**
	 * Zeroing the size means the next setCameraPreviewSize, at any nonzero size, rebuilds the
	 * pool.
	 */
	public void release() {
		if (mUVCCamera != null) {
			mUVCCamera.destroy();
			mUVCCamera = null;
		}
		mWidth = 0;
		mHeight = 0;
	}

	public boolean IsUSBDeviceConnected() {
		return is_usb_connected;
	}

	public String getCameraResolutionList() {
		if (mUVCCamera != null) {
			String resolution = mUVCCamera.getSupportedSizeStr();
			return resolution;
		}
		return null;
	}

	/**
	 * Format 1 (logged as mjpeg) is tried first, then format 0 (logged as yuv). If both are
	 * rejected, the camera is destroyed. A size missing from the camera's list leaves the camera
	 * untouched.
	 */
	public void setCameraPreviewSize(int width, int height) {

		// The pool is rebuilt only when the size changes and the camera can use it, so buffers always match the frame size.
		if((mWidth != width || mHeight != height) && (mUVCCamera == null || getCameraResolutionList().contains(String.valueOf(width) + "x" + String.valueOf(height)))){
			mWidth = width;
			mHeight = height;
			initFreeQueue();
			LogUtils.debug(TAG, "setCameraPreviewSize: " + width + " * " + height);
		}

		if (mUVCCamera != null)
		{
			final String resolution = String.valueOf(width) + "x" + String.valueOf(height);
			final String resolutionList = getCameraResolutionList();
			if (resolutionList.contains(resolution)) {
				try {
					mode = "mjpeg mode";
					mUVCCamera.setPreviewSize(width, height, 1);

				} catch (final IllegalArgumentException e) {
					mode = "yuv mode";
					try {
						mUVCCamera.setPreviewSize(width, height, 0);
					} catch (final IllegalArgumentException e1) {
						LogUtils.error(TAG, "setPreviewSize exception");
						mUVCCamera.destroy();
						mUVCCamera = null;
						return;
					}
				}
			}
		}
	}

	public void startPreview() {
		if (mUVCCamera == null) {
			LogUtils.error(TAG, "startPreview: camera is null!");
			return;
		}

		try {
			mUVCCamera.startPreview();
			// The frame callback is attached only after preview has started. Any exception is
			// logged and swallowed.
			mUVCCamera.setFrameCallback(mFrameCallback, 5);
		} catch (final Exception e) {
			LogUtils.error(TAG, "The device has been disconnected manually before startPreview work is done");
			e.printStackTrace();

		}
	}

	/**
	 * Resets the stall counters so checkoutUVCStatus starts fresh. It also drops the cropper so
	 * the next session checks the borders again.
	 */
	public void stopPreview() {
		mTimeStamp = 0;
		mPreTimeStamp = 0;
		mUVCErrorCount = 0;

		if (mUVCCamera != null) {
			mUVCCamera.stopPreview();
			LogUtils.debug(TAG, "stopPreview: ");
		}
		if (mYuvCroper != null) {
			mYuvCroper = null;
		}
	}

	/**
	 * Does nothing if a camera is already open. If open fails with UnsupportedOperationException,
	 * the camera is cleared and no broadcast is sent.
	 */
	public void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
		// UVCCamera 打开相机
		try {
			if (mUVCCamera == null) {
				mUVCCamera = new UVCCamera();

				mUVCCamera.open(ctrlBlock);

				setCameraFocus(true);
				sendDeviceConnectBroadcast();
				LogUtils.debug(TAG, "open UVCCamera");
			}
		} catch (final UnsupportedOperationException e) {
			mUVCCamera = null;
			String errorMsg = e.getMessage();
		}
	}

	public void closeCamera() {
		if (mUVCCamera != null) {
			mUVCCamera.destroy();
			mUVCCamera = null;
			LogUtils.debug(TAG, "destroy UVCCamera");
		}
	}

	public void setCameraFocus(boolean isOn) {
		if (mUVCCamera != null) {
			mUVCCamera.setAutoFocus(isOn);
		}
	}

	public void requestUSBDevicePermission(UsbDevice device) {
		requestAccessUsbDevice(device);
	}

	/**
	 * Repeated calls neither create a second monitor nor register it twice.
	 */
	public void registerUsbDeviceListener() {
		if (mUSBMonitor == null) {
			mUSBMonitor = new USBMonitor(mContext, mOnDeviceConnectListener);
		}
		if (!mUSBMonitor.isRegistered()) {
			LogUtils.debug(TAG, "registerUsbDeviceListener");
			mUSBMonitor.register();
		}
	}

	/**
	 * Destroys and clears the monitor, so the next register call creates a new one.
	 */
	public void unregisterUsbDeviceListener() {
		if (mUSBMonitor != null) {
			LogUtils.debug(TAG, "unregisterUsbDeviceListener");
			if (mUSBMonitor.isRegistered()) {
				mUSBMonitor.unregister();
			}
			mUSBMonitor.destroy();
			mUSBMonitor = null;
		}
	}

	public long getSleepTimeMS() {
		return sleepTimeMS;
	}

	private int mUVCErrorCount = 0;

	/**
	 * Called periodically. The check fails only after five calls in a row see the same last frame
	 * timestamp. For example, calls 1–4 on a stalled stream return true, call 5 returns false, and
	 * counting restarts.
	 */
	public boolean checkoutUVCStatus() {
		boolean uvcOK = true;

		if (mPreTimeStamp == mTimeStamp) {
			mUVCErrorCount++;
			if (mUVCErrorCount >= 5) {
				uvcOK = false;
				mUVCErrorCount = 0;
			}
		} else {
			mUVCErrorCount = 0;
			mPreTimeStamp = mTimeStamp;
		}
		return uvcOK;
	}

	private IYuvDataListener yuvDataListener;

	public void setYuvDataListener(IYuvDataListener yuvDataListener) {
		this.yuvDataListener = yuvDataListener;
	}

	public IYuvDataListener getYuvDataListener() {
		return yuvDataListener;
	}

	/**
	 * The is_usb_connected flag makes connect and disconnect act only once each, however many
	 * events arrive.
	 */
	private USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
		@Override
		public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
			if (is_usb_connected) // 防止多次连接
			{
				return;
			}
			LogUtils.debug(TAG, "usb onConnect");
			is_usb_connected = true;
			openCamera(ctrlBlock);
			sleepTimeMS = 2;
		}

		@Override
		public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
			if (!is_usb_connected) {
				return;
			}
			LogUtils.debug(TAG, "usb onDisconnect");
			is_usb_connected = false;
			// The broadcast is sent before teardown, while mContext is still set.
			sendDeviceConnectBroadcast();
			sleepTimeMS = 100;
			stopPreview();
			// release destroys the camera, so the closeCamera call after it finds no camera.
			// Clearing the listener stops frame delivery.
			release();
			closeCamera();
			setYuvDataListener(null);

		}

		@Override
		public void onAttach(final UsbDevice device) {
			LogUtils.debug(TAG, "usb onAttach");
			is_usb_attched = true;

			// Asks permission for the first device matching the filter, not necessarily the one
			// just attached.
			requestAccessUsbDevice(getUsbDevice());
		}

		@Override
		public void onDettach(final UsbDevice device) {
			is_usb_attched = false;
			LogUtils.debug(TAG, "usb onDettach");
		}

		@Override
		public void onCancel(final UsbDevice device) {
			LogUtils.info(TAG, "when canceled or could not get permission from user");
			LogUtils.debug(TAG, "usb premission oncancel");
		}
	};

}
