/*
 * Moves video frames from a capture callback through a fixed pool of five buffers to the recorder,
 * fixing color layout, rotation, crop and timestamps on the way. pushFrame runs on the caller's
 * thread: it takes a pooled RawFrame from freeQueue, copies the incoming frame into it, smooths
 * its timestamp and offers it to encodeQueue. PreProcessThread drains encodeQueue, scales, crops
 * or rotates and converts each frame for the encoder type, keeps a copy in lastFrame, queues
 * snapshot or thumbnail work, hands the frame to videoRecorder and returns it to freeQueue; when
 * input stalls it replays a dimmed lastFrame instead. ThumbnailThread owns a Looper whose handler
 * writes JPEG files off the frame path. start() must precede pushFrame, and stop() ends both
 * threads and empties the pool.
 */
package com.gardario.android.anywhere.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Surface;

import com.gardario.android.anywhere.EventBusHelper;
import com.gardario.android.anywhere.StorageHelper;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.audio.CameraController;
import com.gardario.android.anywhere.audio.FilterType;
import com.gardario.android.anywhere.audio.Rotation;
import com.gardario.android.anywhere.beauty.BeautyPipeline;
import com.gardario.android.anywhere.camera.CameraController2;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.component.OrientationHelper;
import com.gardario.android.anywhere.pip.DeviceInfo;
import com.gardario.android.anywhere.power.PowerMonitor;
import com.gardario.android.anywhere.render.FrameRenderManager;
import com.gardario.android.anywhere.stats.DeviceProfile;
import com.gardario.android.anywhere.stats.ParseEvent;
import com.gardario.android.engine.TVUEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameProcessor {
	private static final String TAG = "f";
	/**
	 * Static flags and counters are shared by every instance; snapshotRequested is raised by
	 * requestSnapshot and cleared by createSnapshot once a snapshot message has been built.
	 */
	public static boolean snapshotRequested = false;
	public static boolean thumbnailPaused = false;
	/**
	 * lastFps and lastDroppedFrames hold the counts of the last completed one-second window in
	 * pushFrame; checkLowFps reads lastFps.
	 */
	public static long lastFps = 0;
	public static long lastDroppedFrames = 0;
	public static boolean resolutionChangeLocked = false;
	private static boolean rotateEnabled = false;
	/**
	 * Milliseconds spent in encodeLastFrame, added up so the stall path can emit catch-up frames;
	 * zeroed whenever a real frame arrives.
	 */
	public static long preProcessTime = 0;
	public static  int lowFpsCount = 0;
	private Context context;
	private int width, height;
	private int cropWidth, cropHeight;
	private int thumbWidth = 320, thumbHeight = 180;
	private long lastOnAirTime = 0; // µs

	private int encoderType = -1;
	private TvuAnywhereUtils tvuUtils;

	/**
	 * Both queues use this capacity, and only frames taken from freeQueue ever enter encodeQueue,
	 * so at most five frames circulate and offers to encodeQueue have room.
	 */
	private int queueCapacity = 5;
	private long lastStatsTime = 0;
	private long frameCount = 0;
	private long droppedCount = 0;
	/**
	 * Four-slot ring of frame gaps in nanoseconds for computeTimestamp; intervalIndex is its
	 * cursor, lastFrameTimestamp the raw time of the previous frame, baseTimestamp the previous
	 * smoothed time.
	 */
	private int[] frameIntervals = new int[4];
	private long lastFrameTimestamp = 0;
	private int intervalIndex = 0;
	private long smoothedTimestamp = 0;
	private long baseTimestamp = 0;
	private BlockingQueue<RawFrame> freeQueue = new LinkedBlockingQueue<RawFrame>(queueCapacity);
	private BlockingQueue<RawFrame> encodeQueue = new LinkedBlockingQueue<RawFrame>(queueCapacity);
	private boolean cropped = false;
	private CameraController videoRecorder;
	/**
	 * Created on ThumbnailThread and read from the other threads; while it is null, before the
	 * looper starts or after stop(), snapshot and thumbnail messages are not sent.
	 */
	private volatile ThumbnailHandler thumbnailHandler = null;
	private PreProcessThread preProcessThread = new PreProcessThread();
	private ThumbnailThread thumbnailThread = new ThumbnailThread();
	private volatile boolean running = false;
	private long lastThumbnailTime = 0; // µs
	private int thumbnailIntervalSec = 10;
	private int targetFps = 30;
	/**
	 * Private copy of the latest processed frame used for stall recovery; stop() sets it to null,
	 * which turns recovery off.
	 */
	private RawFrame lastFrame;
	private FrameConverter encoderBridge;
	/**
	 * Wall-clock milliseconds for the throttles in checkLowFps and sendSlowEncoderWarning.
	 */
	private long lowFpsWindowStart = 0;
	private long lastFpsCheck = 0;
	private long lastWarningTime = 0;

	/**
	 * recorder must be non-null, since it is dereferenced for the encoder type and the initial
	 * intervals. width and height are the crop size, videoWidth and videoHeight the full frame
	 * size; the pool is filled before the constructor returns.
	 */
	public FrameProcessor(Context context, CameraController recorder,
                          int videoWidth, int videoHeight,
                          int width, int height, TvuAnywhereUtils tvuUtils, boolean cropped) {
		this.context = context;
		this.videoRecorder = recorder;
		// PreProcessThread divides 1000 by targetFps to get its poll timeout.
		targetFps = recorder != null ? recorder.getCameraId() : targetFps;

		this.width = videoWidth;
		this.height = videoHeight;
		this.cropWidth = width;
		this.cropHeight = height;
		this.tvuUtils = tvuUtils;
		this.encoderBridge = FrameConverter.getInstance();
		this.encoderBridge.setSize(videoWidth, videoHeight, cropWidth, cropHeight);
		this.cropped = cropped;
		// Only the values 19 and 21 have branches in the conversion switches below; any other
		// value skips them.
		encoderType = recorder.getPreviewWidth();
		PreferenceManager.getDefaultSharedPreferences(context);
		for (int i = 0; i < frameIntervals.length; i++) {
			frameIntervals[i] = (int) ((1 / videoRecorder.getCameraId()) * 1000000000);
		}

		fillFreeQueue();

		lastFrame = new RawFrame();

	}

	/**
	 * Only raises a flag; the next frame PreProcessThread handles becomes the snapshot, and the
	 * request stays pending while NV21 conversion of frames returns nothing.
	 */
	public static void requestSnapshot() {
		snapshotRequested = true;
	}

	public static boolean isRotateEnabled() {
		return rotateEnabled;
	}

	/**
	 * Each convertBuffer takes 3/2 bytes per pixel (1280*720*3/2 = 1,382,400): crop-sized in
	 * cropped mode when logging is off and defaultTrue holds, full-size when logging is on or
	 * defaultTrue is false, and left unset otherwise.
	 */
	private void fillFreeQueue() {
		for (int i = 0; i < queueCapacity; i++) {
			RawFrame frame = new RawFrame();
			if (!ChatSettingView.enableLogging && TvuAnywhereUtils.defaultTrue) {
				if (cropped) {
					frame.convertBuffer = new byte[cropWidth * cropHeight * 3 / 2];
				}
			} else {
				frame.convertBuffer = new byte[width * height * 3 / 2];
			}
			freeQueue.offer(frame);
		}
		LogUtils.debug(TAG, "Free queue size:" + freeQueue.size());
	}

	/**
	 * Broadcasts at most once per second of wall-clock time however often the encode queue backs
	 * up.
	 */
	private void sendSlowEncoderWarning(long now) {
		if (now - lastWarningTime >= 1000) {
			lastWarningTime = now;
			Intent intent = new Intent("WARNING_ENCODER_SLOW");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Acts on camera frames only. For camera id 1, a 270-degree display with rotateEnabled
	 * inverts, display alone rotates 180, flag alone mirrors, neither does nothing; other cameras
	 * rotate 180 only on a 270-degree display. sendToEncoder runs afterwards on the same frame.
	 */
	private void applyRotation(RawFrame raw) {
		if (raw.type != DeviceInfo.TYPE_CAMERA) {
			return;
		}

		// display rotation
		boolean rotated = OrientationHelper.displayRotation == Surface.ROTATION_270;
		// device rotation
		int deviceRotation = OrientationHelper.deviceRotation;

		if (CameraController2.getInstance().getCameraId() == 1) {
			if (rotated && rotateEnabled) {
				encodeFrame(raw);
			} else if (rotated && !rotateEnabled) {
				encodeRotated(raw, Rotation.Rotate180);
			} else if (!rotated && rotateEnabled) {
				dispatchFrame(raw);
			}
		} else {
			if (rotated) {
				encodeRotated(raw, Rotation.Rotate180);
			}
		}
	}


	/**
	 * For encoder type 19, colorFormat picks the source ImageFormat handed to convertToI420 (0
	 * YV12, 2 NV21, 3 YUV_420_888, anything else keeps the initial 1). For type 21 only a
	 * 180-degree angle is applied.
	 */
	private void encodeRotated(RawFrame raw, Rotation rotation) {
		switch (encoderType) {
			case 19:
				int format = 1;
				switch (raw.colorFormat) {
					case 0:
						format = ImageFormat.YV12;
						break;
					case 2:
						format = ImageFormat.NV21;
						break;
					case 3:
						format = ImageFormat.YUV_420_888;
						break;
				}
				FrameConverter.getInstance().convertToI420(raw, 0, 0, raw.frameWidth, raw.frameHeight, rotation.getDegrees(), format);
				break;
			case 21:
				if (rotation.getDegrees() == 180) {
					FrameConverter.getInstance().yuvRotateToNv12(raw, rotation.getDegrees());
				}
				break;
		}
	}

	/**
	 * Under type 19, colorFormats 0 and 1 take the yuv420 inversion and 2 and 3 the yuv420sp one;
	 * type 21 uses a single NV12 inversion for every format.
	 */
	private void encodeFrame(RawFrame raw) {
		switch (encoderType) {
			case 19:
				switch (raw.colorFormat) {
					case 0:
					case 1:
						FrameConverter.getInstance().yuv420InvertToI420(raw);
						break;
					case 2:
					case 3:
						FrameConverter.getInstance().yuv420spInvertToI420(raw);
						break;
				}
				break;
			case 21:
				FrameConverter.getInstance().yuvInvertToNv12(raw);
				break;
		}
	}

	/**
	 * Under type 19, formats 0 and 1 go to i420Mirror and all others to yuv420spToI420Mirror2;
	 * under type 21, formats 2 and 3 go to yuv420spToNv12Mirror and all others to i420Mirror.
	 */
	private void dispatchFrame(RawFrame raw) {
		switch (encoderType) {
			case 19:
				if (raw.colorFormat == 1 || raw.colorFormat == 0) {
					FrameConverter.getInstance().i420Mirror(raw);
				} else {
					FrameConverter.getInstance().yuv420spToI420Mirror2(raw);
				}
				break;
			case 21:
				if (raw.colorFormat == 3 || raw.colorFormat == 2) {
					FrameConverter.getInstance().yuv420spToNv12Mirror(raw);
				} else {
					FrameConverter.getInstance().i420Mirror(raw);
				}
				break;
		}
	}

	/**
	 * Last frame recovery
	 */
	private void encodeLastFrame() {
		//raw frame check
		if (lastFrame == null)
			return;
		//Picture resolution check
		if ((lastFrame.frameHeight != this.height)
				|| (lastFrame.frameWidth != this.width)) {
			return;
		}

		// The run time is added to preProcessTime at the end, so the stall loop in
		// PreProcessThread emits further catch-up frames for time spent here too.
		long startCurTime = System.currentTimeMillis();

		// The replay shares lastFrame's buffer rather than copying it, so dimFrame darkens
		// lastFrame itself and each replay is 2% darker than the previous one: after ten replays
		// luma is about 0.98^10, roughly 82% of the original.
		RawFrame new_frame = new RawFrame();
		new_frame.inUseBuffer = lastFrame.inUseBuffer;
		new_frame.frameWidth = lastFrame.frameWidth;
		new_frame.frameHeight = lastFrame.frameHeight;
		new_frame.type = DeviceInfo.TYPE_LAST_FRAME;
		new_frame.colorFormat = lastFrame.colorFormat;
		// Wall-clock time in nanoseconds, the unit computeTimestamp expects; it comes back in
		// microseconds.
		new_frame.timestamp = System.currentTimeMillis() * 1000 * 1000;
		// Guards dimFrame, which walks the first width*height bytes of the buffer.
		if ((new_frame.frameWidth * new_frame.frameHeight) > new_frame.inUseBuffer.length) {
			LogUtils.error(TAG, "encodeLastFrame: frame width * height is larger than frame buffer size, so return!");
			return;
		}

		// Smoothing advances the same interval ring as real frames, so replays continue one
		// timeline.
		new_frame = this.computeTimestamp(new_frame);

		this.dimFrame(new_frame);

		//push to mVideoRecorder
		if (videoRecorder != null)
			videoRecorder.setFrameCallback(new_frame);
		else {
			LogUtils.error(TAG, "PreProcess: mVideoRecorder is null;");
		}

		if (FrameRenderManager.getInstance() != null) {
			FrameRenderManager.getInstance().queueRenderEvent(new_frame);
		}
		long endCurTime = System.currentTimeMillis();
		preProcessTime += (endCurTime - startCurTime);
	}

	/**
	 * Scales each of the first width*height bytes by 0.98 in place, truncating toward zero: 200
	 * becomes 196, 255 becomes 249, 0 stays 0.
	 */
	private void dimFrame(RawFrame raw) {
		int sizeNV = (raw.frameWidth * raw.frameHeight);
		for (int i = 0; i < sizeNV; i++) {
			byte[] byteY = raw.inUseBuffer;
			int unSignedByte = byteY[i] & 0xff;
			unSignedByte *= 0.98;
			byteY[i] = (byte) unSignedByte;
		}
	}

	/**
	 * Re-announces the on-air status to the engine once more than five seconds of frame time have
	 * passed; raw.timestamp is already microseconds because pushFrame ran computeTimestamp on it.
	 */
	private void updateCameraStatus(RawFrame raw) {
		final long onAirTimer = 5000000L; // in µs
		long timestamp = raw.timestamp; // now in µs
		if (timestamp - lastOnAirTime > onAirTimer) {
			lastOnAirTime = timestamp;
			TVUEngine.getInstance().native_set_camera_status(1);
			LogUtils.debug(TAG, "set Camera to OnAir");
		}
	}

	/**
	 * Under type 19, colorFormat 1 is left as is and 0, 3 and 2 are converted, with 2 handled
	 * differently for camera and file frames and untouched for other types; under type 21 only
	 * formats 2 and 1 are converted.
	 */
	private void sendToEncoder(RawFrame raw) {
		switch (encoderType) {
			case 19:
				switch (raw.colorFormat) {
					case 0:
						encoderBridge.yv12ToYuv420Planar(raw);
						break;
					case 1:
						break;
					case 3:
						encoderBridge.convertToI420(raw, 0, 0, raw.frameWidth, raw.frameHeight, Rotation.Rotate0.getDegrees(), ImageFormat.YUV_420_888);
						break;
					case 2:
						if (raw.type == DeviceInfo.TYPE_CAMERA) {
							encoderBridge.convertNv21ToI420(raw);
						} else if (raw.type == DeviceInfo.TYPE_FILE) {
							encoderBridge.nv21ToYuv420Planar(raw);
						}
						break;
				}
				break;
			case 21:
				if (raw.colorFormat == 2) {
					encoderBridge.convertNv21ToNv12(raw);
				} else if (raw.colorFormat == 1) {
					encoderBridge.convertI420ToNv12(raw);
				}
				break;
		}
	}

	private void createSnapshot(RawFrame raw) {
		// if not requested
		if (!snapshotRequested) return;
		// if not converted
		byte[] nv21Data = convertToNv21(raw);
		// A null result leaves snapshotRequested set, so the next frame retries.
		if (nv21Data == null || nv21Data.length == 0) {
			LogUtils.debug(TAG, "createSnapShot: NV21 data not prepared well, so return!");
			return;
		}
		// send message to handler
		Message msg = Message.obtain();
		msg.what = 1;
		Bundle data = new Bundle();
		// Cloned so the handler thread owns its bytes while this frame goes on to lastFrame, the
		// recorder and the pool; for colorFormat 2 convertToNv21 returns the frame's own buffer.
		data.putByteArray("buffer_data", nv21Data.clone());
		// Frame time in microseconds plus the engine's offset, divided by 1000; saveSnapshot uses
		// it only when useFrameTimestamp is set.
		data.putLong("snapshot_timestamp", (raw.timestamp + (TVUEngine.getInstance().native_post_ntp_offset())) / 1000);
		msg.setData(data);
		if (null != thumbnailHandler) {
			thumbnailHandler.sendMessage(msg);
		}
		// Cleared even when no handler exists, so a request made before the thumbnail looper is
		// ready is dropped.
		snapshotRequested = false;
	}

	/**
	 * Runs on the thumbnail thread. Writes a quality-100 JPEG to external storage when it is
	 * ready, otherwise to the DCIM directory, then requests a media scan and broadcasts the path;
	 * a failed createNewFile is only printed and the stream open decides the outcome.
	 */
	private void saveSnapshot(byte[] nv21Data, long ts) {
		String timeStamp;
		if (TvuAnywhereUtils.useFrameTimestamp) {
			timeStamp = TvuAnywhereUtils.formatTimeMillis(ts);
		} else {
			timeStamp = TvuAnywhereUtils.getTimeStamp();
		}
		String targetPath;
		if (StorageHelper.storageReady) {
			targetPath = StorageHelper.getExternalSdPath() + "/"
					+ TvuAnywhereUtils.filePrefix + timeStamp + ".jpg";
		} else {
			targetPath = TvuAnywhereUtils.tvuDcimDir + "/"
					+ TvuAnywhereUtils.filePrefix + timeStamp + ".jpg";
		}

		LogUtils.debug(TAG, "Create snapshot:" + targetPath);
		File snapFile = new File(targetPath);
		try {
			snapFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOutputStream fos = null;
		int[] frameSize = getFrameSize();
		int snapWidth = frameSize[0];
		int snapHeight = frameSize[1];
		try {
			fos = new FileOutputStream(snapFile);
			YuvImage yuvImgae = new YuvImage(nv21Data, ImageFormat.NV21,
					snapWidth, snapHeight, null);
			yuvImgae.compressToJpeg(new Rect(0, 0, snapWidth, snapHeight),
					100, fos);
			if (tvuUtils != null) {
				tvuUtils.scanMediaFile(targetPath);
			} else {
				LogUtils.debug(TAG, "Oject mTVUUtils is null, coding error");
			}
			broadcastThumbnail(targetPath);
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

	private void broadcastThumbnail(String targetPath) {
		Intent intent = new Intent("SHOW_THUMBNAIL_ACTION");
		intent.putExtra("THUMBNAIL_PATH", targetPath);
		context.sendBroadcast(intent);
	}

	/**
	 * Crop size in cropped mode, full video size otherwise; YuvImage reads the NV21 bytes with
	 * these dimensions.
	 */
	private int[] getFrameSize() {
		int snapWidth = 0, snapHeight = 0;
		if (cropped) {
			snapWidth = cropWidth;
			snapHeight = cropHeight;
		} else {
			snapWidth = width;
			snapHeight = height;
		}
		return new int[]{snapWidth, snapHeight};
	}

	/**
	 * Skipped while thumbnails are paused or a snapshot is pending; with thumbnailIntervalSec 10
	 * the frame-time gap must exceed 10 * 1,000,000 µs.
	 */
	private void maybeSendThumbnail(RawFrame raw) {
		if (thumbnailPaused) return;
		if (snapshotRequested) return;
		long timestamp = raw.timestamp; // now in µs
		if (timestamp - lastThumbnailTime > thumbnailIntervalSec * 1000000) {
			lastThumbnailTime = timestamp;
			sendThumbnailMessage(raw);
		}
	}

	/**
	 * what 0 makes ThumbnailHandler write the live image file under workDir; the data is cloned as
	 * in createSnapshot.
	 */
	private void sendThumbnailMessage(RawFrame raw) {
		byte[] nv21Data = convertToNv21(raw);
		if (nv21Data == null || nv21Data.length == 0) {
			LogUtils.debug(TAG, "sendMessageToThumbnail: NV21 data not prepared well, so return!");
			return;
		}
		Message msg = Message.obtain();
		msg.what = 0;
		Bundle bundle = new Bundle();
		bundle.putByteArray("buffer_data", nv21Data.clone());
		msg.setData(bundle);
		if (thumbnailHandler != null) {
			thumbnailHandler.sendMessage(msg);
		}
	}

	/**
	 * Turns a nanosecond capture time into a smoothed microsecond time: the gap to the previous
	 * frame goes into the ring, the ring's average is added to the previous smoothed time, and the
	 * slot then keeps that average. With all slots at 33 ms and a 41 ms gap, (3*33+41)/4 = 35 ms
	 * after the last smoothed time.
	 */
	private RawFrame computeTimestamp(RawFrame raw) {
		long timestamp = raw.timestamp; // now in nanoseconds
		int dropLimit = frameIntervals.length;
		intervalIndex = ++intervalIndex % dropLimit;
		// reset timestamp when timeout exceeded
		if (timestamp - lastFrameTimestamp > 250000000L) {
			LogUtils.error(TAG, "reset timestamp when frame interval exceed 250ms");
			lastFrameTimestamp = timestamp;
			baseTimestamp = timestamp - 33000000L;
			for (int i = 0; i < dropLimit; i++) {
				frameIntervals[i] = 33000000;
			}
		}
		// put in cache
		intervalIndex = intervalIndex % dropLimit;
		int diff = Long.valueOf(timestamp - lastFrameTimestamp).intValue();
		frameIntervals[intervalIndex] = diff; // ns
		// get sum
		int avgDrop = 0;
		for (int i = 0; i < dropLimit; i++) {
			avgDrop += frameIntervals[i];
		}
		avgDrop /= dropLimit;
		// set values
		smoothedTimestamp = baseTimestamp + (long) avgDrop;
		// Average gaps outside 18 to 48 ms are only logged; the smoothed time is used either way.
		if (avgDrop > 48000000 || avgDrop < 18000000) {
			LogUtils.debug(TAG, "curT: " + timestamp
					+ " laT:" + lastFrameTimestamp
					+ " diff:" + (timestamp - lastFrameTimestamp) / 1000000L
					+ " MT:" + smoothedTimestamp
					+ " ltMT:" + baseTimestamp
					+ " interval:" + (smoothedTimestamp - baseTimestamp) / 1000000L
					+ " offset:" + (smoothedTimestamp - timestamp) / 1000000L);
		}
		lastFrameTimestamp = timestamp;
		baseTimestamp = smoothedTimestamp;
		// Keeping the average instead of the raw gap makes one 66 ms hiccup among 33 ms slots
		// count as 41.25 ms, fading over the next frames.
		frameIntervals[intervalIndex] = avgDrop;
		raw.timestamp = smoothedTimestamp / 1000; // ns to microseconds
		return raw;
	}

	/**
	 * Counts one-second samples with lastFps from 1 to 26 in a five-second window; if the window
	 * ends with three or more it logs that resolution should change, otherwise the count is
	 * discarded. It returns early while disabled, suspended or locked, and clears the count while
	 * the power monitor is active.
	 */
	private void checkLowFps() {
		if (!TvuAnywhereUtils.lowFpsCheckEnabled) return;
		if (DeviceProfile.getInstance().isSuspended()) return;
		if (PowerMonitor.getInstance().isActive()) {
			lowFpsCount = 0;
			return;
		}
		if (resolutionChangeLocked) return;

		if (lowFpsWindowStart == 0) lowFpsWindowStart = System.currentTimeMillis();
		long now = System.currentTimeMillis();

		if (now - lowFpsWindowStart < 5000) {
			// At most one sample per second; a check exactly 1000 ms after the last one is still
			// skipped.
			if (now - lastFpsCheck <= 1000) return;
			lastFpsCheck = now;
			if (lastFps < 27 && lastFps != 0) {
				LogUtils.debug("low_fps_count", "current fps = " + lastFps);
				lowFpsCount++;
			}
		} else {
			lowFpsWindowStart = now;
			if (lowFpsCount < 3) {
				lowFpsCount = 0;
				return;
			}
			// Zeroing the start lets the next call open a fresh window at its own time.
			lowFpsWindowStart = 0;
			LogUtils.debug(TAG, "low_fps_count = " + lowFpsCount + ". Need to change resolution");
			lowFpsCount = 0;
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * A Thread can be started only once, so an instance cannot run again after stop(); running is
	 * set before the threads start so both see it.
	 */
	public void start() {
		running = true;
		preProcessThread.start();
		thumbnailThread.start();
	}

	/**
	 * Clearing running lets PreProcessThread leave within one poll timeout. Pending messages,
	 * including delayed thumbnails, are dropped before the looper quits. Once the pool is emptied,
	 * later pushFrame calls wait 20 ms and drop every frame.
	 */
	public void stop() {
		running = false;
		// quit Handler
		try {
			if (thumbnailHandler != null) {
				thumbnailHandler.removeCallbacksAndMessages(null);
				thumbnailHandler.getLooper().quitSafely();
				thumbnailHandler = null;
			}

			preProcessThread.join();
			thumbnailThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		//last frame
		lastFrame = null;
		// free the objects
		if (null != freeQueue)
			freeQueue.clear();
		if (null != encodeQueue)
			encodeQueue.clear();
	}

	/**
	 * The caller's RawFrame is not queued: its fields and buffer references are copied into a
	 * pooled frame whose preallocated convertBuffer stays in place.
	 */
	public void pushFrame(RawFrame rawFrame) {
		// per-second statistics
		long currentTime = System.currentTimeMillis();
		// Once a second the counts are published and reset, and the frame arriving on that tick is
		// not counted; a shortfall of three or more below getCameraId(), also used as targetFps,
		// is logged.
		if (currentTime - lastStatsTime >= 1000) {
			if ((videoRecorder.getCameraId() - frameCount) >= 3) {
				LogUtils.error(TAG, "Video FPS:" + frameCount + ":" + droppedCount);
			}
			// for dropped frame check
			if (droppedCount > 25) {
				LogUtils.debug(TAG, "StackTraces:" + TvuAnywhereUtils.getStackTraceString(preProcessThread));
			}
			lastStatsTime = currentTime;
			lastFps = frameCount;
			lastDroppedFrames = droppedCount;
			frameCount = 0;
			droppedCount = 0;
		} else {
			frameCount++;
		}

		// dequeue rawFrame from free queue convert buffer already allocate
		RawFrame frame = null;
		try {
			// An empty pool after 20 ms means all five frames are still queued or being processed,
			// so this frame is dropped.
			frame = freeQueue.poll(20, TimeUnit.MILLISECONDS);
			// Camera preview data is passed on before the drop check, so the preview also gets
			// frames the pipeline drops.
			if (rawFrame.type == DeviceInfo.TYPE_CAMERA && !BeautyPipeline.getInstance().isRunning()) {
				CameraController2.getInstance().pushPreviewData(rawFrame.inUseBuffer);
			}
			if (frame == null) {
				LogUtils.debug(TAG, "pre process too slow, drop frame");
				++droppedCount;
				return;
			}
		} catch (Exception e) {
			LogUtils.error(TAG, "Got interrupts during free queue polling");
			e.printStackTrace();
			return;
		}
		// set up rawFrame
		frame.inputBuffer = rawFrame.inputBuffer;
		frame.type = rawFrame.type;
		frame.colorFormat = rawFrame.colorFormat;
		frame.frameWidth = rawFrame.frameWidth;
		frame.frameHeight = rawFrame.frameHeight;
		frame.timestamp = rawFrame.timestamp;
		frame.inUseBuffer = rawFrame.inUseBuffer;
		frame.busyFlag = rawFrame.busyFlag;

		// smooth the timestamp
		RawFrame result = computeTimestamp(frame);
		// add to  EncodeQueue
		encodeQueue.offer(result);
		// on warning
		if (encodeQueue.size() >= 2) {
			// Two or more waiting frames mean preprocessing is falling behind; the broadcast is
			// throttled to once per second.
			sendSlowEncoderWarning(currentTime);
		}
	}

	/**
	 * Only scaled-type frames of a different size are resized. Formats 3 and 2 are first converted
	 * by FrameConverter, then ScaleI420 fills a new width*height*3/2 buffer that replaces both
	 * buffer references and the dimensions.
	 */
	public void scaleFrame(RawFrame frame) {
		if (frame.type != DeviceInfo.TYPE_SCALED) return;
		if (frame.frameWidth == width && frame.frameHeight == height) return;
		switch (frame.colorFormat) {
			case 3:
				FrameConverter.getInstance().convertToI420(frame, 0, 0, frame.frameWidth, frame.frameHeight, Rotation.Rotate0.getDegrees(), ImageFormat.YUV_420_888);
				break;
			case 2:
				FrameConverter.getInstance().convertNv21ToI420(frame);
				break;
		}
		byte[] scaledBuffer = new byte[this.height * this.width * 3 / 2];
		TVUEngine.getInstance().ScaleI420(frame.inUseBuffer,
				scaledBuffer, frame.frameWidth, frame.frameHeight,
				this.width, this.height, FilterType.Filter0.getValue());
		frame.frameWidth = this.width;
		frame.frameHeight = this.height;
		frame.inputBuffer = scaledBuffer;
		frame.inUseBuffer = scaledBuffer;
	}

	/**
	 * Returns a new NV21 buffer for colorFormats 1 and 3, the frame's own buffer for 2, and null
	 * for any other format, which callers treat as not ready.
	 */
	public byte[] convertToNv21(RawFrame raw) {
		if (raw == null) return null;
		byte[] inUseBuffer = raw.inUseBuffer;
		int fW = raw.frameWidth;
		int fH = raw.frameHeight;
		byte[] scaledBuffer = new byte[inUseBuffer.length];
		switch (raw.colorFormat) {
			case 1:
				TVUEngine.getInstance().ConvertFromI420(inUseBuffer, scaledBuffer, fW, fH, ImageFormat.NV21);
				return scaledBuffer;
			case 2:
				return inUseBuffer;
			case 3:
				System.arraycopy(inUseBuffer, 0,
						scaledBuffer, 0, inUseBuffer.length);
				encoderBridge.nv12ToNv21(scaledBuffer, fW, fH);
				return scaledBuffer;
		}
		return null;
	}

	/**
	 * Compresses the full frame to an in-memory quality-50 JPEG, decodes it, scales it to 720x480
	 * when logging is on or 320x180 otherwise, and writes that as a quality-50 JPEG; data YuvImage
	 * rejects ends the call early.
	 */
	public void saveThumbnail(byte[] nv21Data, String path) {
		LogUtils.debug(TAG, "Create thumbnail");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		YuvImage yuv;
		int[] frameSize = getFrameSize();
		int fW = frameSize[0];
		int fH = frameSize[1];
		try {
			yuv = new YuvImage(nv21Data, ImageFormat.NV21, fW, fH, null);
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
		yuv.compressToJpeg(new Rect(0, 0, fW, fH), 50, out);
		byte[] bytes = out.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		Bitmap bitmapW = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true);

		File thumbFile = new File(path);
		try {
			thumbFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(thumbFile);
			bitmapW.compress(Bitmap.CompressFormat.JPEG, 50, fos);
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
	 * The conversion runs a second later on the thumbnail thread, reading the frame as it is then;
	 * after writing cachedPath it posts an event if a bus exists. Without a handler nothing
	 * happens.
	 */
	public void scheduleThumbnail(final RawFrame frame) {

		if (null != thumbnailHandler) {
			thumbnailHandler.postDelayed(new Runnable() {
				public void run() {
					final byte[] nv21Data = convertToNv21(frame);
					saveThumbnail(nv21Data, TvuAnywhereUtils.cachedPath);

					if ((EventBusHelper.getInstance().getEventBus() != null)) {
						EventBusHelper.getInstance().getEventBus().post(ParseEvent.EXTERNAl_THUMBNAIL_CREATED);
					}
				}
			}, 1000L);
		}
	}


	private class PreProcessThread extends Thread {
		@Override
		public void run() {
			int emptyCount = 0;
			// One frame period per poll: 1000 / 30 = 33 ms at 30 fps.
			int waitTimeMs = 1000 / targetFps;
			Thread.currentThread().setName("Frame-PreProcess");
			try {
				while (running) {
					RawFrame raw = encodeQueue.poll(waitTimeMs, TimeUnit.MILLISECONDS);
					// Recovery starts on the second consecutive empty poll and needs currentState
					// below 5 and not 1, camera index 0 and a lastFrame stamped before now; that
					// second poll emits one extra frame.
					if (raw == null) {
						++emptyCount;

						int currentState = TvuAnywhereUtils.currentState;
						boolean preCondition = (currentState < 5) && (currentState != 1);
						boolean condition = (lastFrame != null && lastFrame.timestamp < (System.currentTimeMillis() * 1000));

						if ((emptyCount > 1 && preCondition) && TvuAnywhereUtils.defaultTrue) {
							if ((ChatSettingView.currentCameraIndex == 0 && condition)) {
								if (emptyCount == 2) {
									encodeLastFrame();
								}
								// Works off preProcessTime one period at a time, at most nine
								// times: with 100 ms and 33 ms periods it emits three frames (100,
								// 67, 34 each at least 33), then one more below.
								int temTimerCount = 10;
								while (preProcessTime >= waitTimeMs && (--temTimerCount > 0)) {
									preProcessTime -= waitTimeMs;
									encodeLastFrame();
								}

								encodeLastFrame();

								// Leftover time is kept for the next stall only when the beauty
								// pipeline is off and keepPreProcessTime is set.
								if (BeautyPipeline.getInstance().isRunning()) {
									preProcessTime = 0;
								} else if (!TvuAnywhereUtils.keepPreProcessTime) {
									preProcessTime = 0;
								}
							}
						}
						continue;
					}

					// A real frame ends the stall and discards leftover catch-up time.
					emptyCount = 0;
					preProcessTime = 0;
					scaleFrame(raw);
					updateCameraStatus(raw);

					// crop the centre region and rotate it
					if (cropped) {
						// The region is cropHeight wide and cropWidth high, centred, so the 90 or
						// 270 degree rotation yields cropWidth x cropHeight; for 1280x720 with a
						// 405x720 crop the offsets are 280 and 157. This path bypasses
						// applyRotation and sendToEncoder.
						CameraController2 controller = CameraController2.getInstance();
						Rotation rotation = Rotation.Rotate270;
						if (controller.getCameraId() != 1) {
							rotation = Rotation.Rotate90;
						}
						encoderBridge.convertToI420(raw, (width - cropHeight) / 2, (height - cropWidth) / 2, cropHeight, cropWidth, rotation.getDegrees(), CameraController2.getInstance().getExposureValue());
						if (encoderType == 21) {
							encoderBridge.convertI420ToNv12(raw);
						}
					} else {
						// if we need rotate frames
						applyRotation(raw);
						sendToEncoder(raw);
					}

					// keep a copy for last frame recovery
					if (lastFrame != null) {
						// Copied rather than referenced because the frame returns to the pool
						// below; the buffer is reallocated only when its length changes.
						if (lastFrame.inUseBuffer == null || lastFrame.inUseBuffer.length != raw.inUseBuffer.length) {
							lastFrame.inUseBuffer = new byte[raw.inUseBuffer.length];
						}
						System.arraycopy(raw.inUseBuffer, 0, lastFrame.inUseBuffer, 0, raw.inUseBuffer.length);
						lastFrame.frameWidth = raw.frameWidth;
						lastFrame.frameHeight = raw.frameHeight;
						lastFrame.timestamp = raw.timestamp;
						lastFrame.type = raw.type;
						lastFrame.colorFormat = raw.colorFormat;
					}

					checkLowFps();
					createSnapshot(raw);
					maybeSendThumbnail(raw);
					// push to videoRecorder;
					if (videoRecorder != null)
						videoRecorder.setFrameCallback(raw);
					else {
						LogUtils.error(TAG, "PreProcess: mVideoRecorder is null;");
					}

					// a success one frame add it to free-queue
					freeQueue.offer(raw);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			} finally {
				LogUtils.debug(TAG, "exit Frame-PreProcess thread");
			}
		}
	}

	private class ThumbnailThread extends Thread {
		@Override
		public void run() {
			// Builds a background-priority Looper and publishes its handler through the volatile
			// field; the loop runs only if running is still true.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			Looper.prepare();
			if (TextUtils.isEmpty(Thread.currentThread().getName())) {
				Thread.currentThread().setName("Thread-ThumbnailThread");
			}
			if (thumbnailHandler == null) {
				thumbnailHandler = new ThumbnailHandler(Looper.myLooper());
			}
			if (running) {
				Looper.loop();
			}
		}
	}

	private class ThumbnailHandler extends Handler {
		ThumbnailHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// what 0 writes the periodic thumbnail to live_image_link under workDir, what 1 writes
			// a snapshot with the timestamp from createSnapshot, and other codes fall through to
			// Handler.
			switch (msg.what) {
				case 0:
					Bundle data = msg.getData();
					byte[] nv21Data = data.getByteArray("buffer_data");
					saveThumbnail(nv21Data, TvuAnywhereUtils.workDir + "/" + "live_image_link");
					break;
				case 1:
					//save picture
					Bundle data2 = msg.getData();
					byte[] nv21Data2 = data2.getByteArray("buffer_data");
					long snapStamp = data2.getLong("snapshot_timestamp");
					saveSnapshot(nv21Data2, snapStamp);
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}
}
