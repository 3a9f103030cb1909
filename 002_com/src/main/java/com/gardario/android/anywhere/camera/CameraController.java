/*
 * Wraps one Camera1 device as a process-wide singleton: open creates a GL texture and
 * SurfaceTexture that receive preview output, prepareCamera applies size, format, fps, focus and
 * stabilization settings and queues five frame buffers, then startPreview and startPreviewCallback
 * begin delivering frames. The camera, the previewing flag, the GL view and the handler target are
 * shared with PreviewFrameCallback, which reads them on every frame, and most methods synchronize
 * on this object. The flash, zoom, exposure and white-balance setters each read the current
 * parameters, change one setting and write them back. White-balance modes use camera2 numbers so
 * callers can use one numbering for both camera APIs.
 */
package com.gardario.android.anywhere.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import com.gardario.android.anywhere.component.ChatSettingView;

import app.util.GlUtil;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class CameraController {
	/**
	 * Package-visible so PreviewFrameCallback logs under the same tag.
	 */
	static final String TAG = "b";

	 /**
	  * Set by prepareCamera to NV21 or YV12 and reported by getPreviewFormat and getColorFormat;
	  * it stays 0 until prepareCamera reaches the format step.
	  */
	 private int previewFormat;
	private static CameraController instance = null;
	private Camera camera;
	private SurfaceTexture surfaceTexture;
	GLSurfaceView glSurfaceView;
	/**
	 * True between startPreview and stopPreview or release; startPreviewCallback only attaches the
	 * callback while it is true, and PreviewFrameCallback only posts frames while it is true.
	 */
	boolean previewing = false; 
	/**
	 * GL texture name that receives preview frames; open creates it and release deletes it and
	 * sets it to -1.
	 */
	public static int textureId;
	/**
	 * Target of each posted frame together with previewWhat; startPreviewCallback sets both and
	 * stopPreview clears them.
	 */
	Handler previewHandler;
	int previewWhat;

	private SharedPreferences prefs;
	/**
	 * Flash command read from preferences in open, default 1, and applied by prepareCamera; only 2
	 * turns the torch on.
	 */
	private int uploadInfoSwitch;
	

	/**
	 * A single callback instance, attached again on each startPreviewCallback call.
	 */
	private final Camera.PreviewCallback previewCallback = new PreviewFrameCallback(this);

	private CameraController() {
		
	}

	/**
	 * Created on the first call; every later call returns that same instance.
	 */
	public static CameraController getInstance() {
		if (instance == null) {
			instance = new CameraController();
		}
		return instance;
	}

	private void setPreviewTarget(Handler previewHandler, int previewWhat) {
		this.previewHandler = previewHandler;
		this.previewWhat = previewWhat;
	}

	/**
	 * Runs from the autofocus callback in submitFocusArea so exposure and white balance keep
	 * adjusting after a focus request; a rejected parameter set is logged, not thrown.
	 */
	private void unlockAutoAdjust() {
		LogUtil.logDebugWithTag(TAG, "Enable auto wh and exp for vidoe quality");
		Camera.Parameters params = camera.getParameters();
		if (params.isAutoExposureLockSupported()) {
			params.setAutoExposureLock(false);
		}
		if (params.isAutoWhiteBalanceLockSupported()) {
			params.setAutoWhiteBalanceLock(false);
		}
		try {
			camera.setParameters(params);
		} catch (RuntimeException e) {
			LogUtil.logError(TAG, "prepare()->mCamera.setParameters excepton:" + params.flatten());
		}
		long currentTime = System.nanoTime() / 1000;
	}

	private void setVideoSize(Camera.Parameters params, int videoWidth, int videoHeight) {
		if (params == null) {
			return;
		}

		// Writes the raw "video-size" key on one device model only; on every other model the
		// parameters are left unchanged.
		if (Build.MODEL.compareTo("MI 2") == 0) {
			params.set("video-size", Integer.toString(videoWidth) + "x" + Integer.toString(videoHeight));
		}
	}

	private void setContinuousFocus(Camera.Parameters params) {
		if (params == null) {
			return;
		}
		List FocusModes = params.getSupportedFocusModes();

		if (FocusModes == null) {
			LogUtil.logDebugWithTag(TAG, "getSupportedFocusModes is NULL");
			return;
		}
		for (int i = 0; i < FocusModes.size(); i++) {
			LogUtil.logDebugWithTag(TAG, "Support focus mode:" + (String) FocusModes.get(i));
		}
		// Only continuous-video focus is applied; when it is not listed, the current focus mode
		// stays.
		if (FocusModes.contains("continuous-video")) {
			LogUtil.logDebugWithTag(TAG, "Support FOCUS_MODE_CONTINUOUS_VIDEO, set it");
			params.setFocusMode("continuous-video");
		} else {
			LogUtil.logDebugWithTag(TAG, "Do not support FOCUS_MODE_CONTINUOUS_VIDEO, ingore it");
		}
	}

	/**
	 * Works in Camera1 units of fps times 1000 and tries three passes: an exact fixed range, then
	 * the first range containing the rate, then the first listed range. Example: fps 30 gives
	 * 30000; with [15000,15000], [15000,30000], [30000,30000] the first pass stops at
	 * [30000,30000], and without that entry the second pass takes [15000,30000]. It reads the
	 * first entry up front, so it expects a non-empty list.
	 */
	private void setPreviewFpsRange(Camera.Parameters params, int fps) {
		List<int[]> fpsList = params.getSupportedPreviewFpsRange();
		int fps_list_size = fpsList.size();
		int[] result = fpsList.get(0);
		boolean set_range = false;
		int int_fps = fps * 1000;

		for (int i = 0; i < fps_list_size; i++) {
			result = fpsList.get(i);
			LogUtil.logDebugWithTag(TAG, "camera PFS[" + result[0] + " " + result[1] + "]");
			if ((int_fps == result[0]) && (int_fps == result[1])) {
				LogUtil.logDebugWithTag(TAG, "Found fixed fps range, use it");
				set_range = true;
				break;
			}
		}
		// Skipped entirely when the fixed-range pass succeeded, because set_range is already true.
		for (int i = 0; (i < fps_list_size) && (!set_range); i++) {
			result = fpsList.get(i);
			LogUtil.logDebugWithTag(TAG, "camera PFS[" + result[0] + " " + result[1] + "]");
			if ((int_fps >= result[0]) && (int_fps <= result[1])) {
				LogUtil.logDebugWithTag(TAG, "Found variable fps range, use it");
				set_range = true;
				break;
			}
		}
		if (!set_range) {
			LogUtil.logDebugWithTag(TAG, "Use first FPS range");
			result = fpsList.get(0);
		}
		LogUtil.logDebugWithTag(TAG, "Set camera PFS[" + result[0] + " " + result[1] + "]");
		params.setPreviewFpsRange(result[0], result[1]);
	}

	private void logPreviewFormats() {
		try {
			List<Integer> previewFormats = camera.getParameters().getSupportedPreviewFormats();
			if (previewFormats == null) {
				return;
			}
			for (Integer fmt : previewFormats) {
				LogUtil.logDebugWithTag(TAG, "Support preview format:" + fmt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logDebugWithTag(TAG, "Exception:" + e.getMessage());
		}
	}

	/**
	 * Camera.Size equality compares width and height, so contains matches any listed size with the
	 * same dimensions; the loop only logs.
	 */
	private boolean isPreviewSizeSupported(int previewWidth, int previewHeight) {
		if (camera == null) {
			return false;
		}
		Camera.Size previewSize = camera.new Size(previewWidth, previewHeight);
		List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();

		if (previewSizes == null) {
			LogUtil.logDebugWithTag(TAG, "getSupportedPreviewSizes is NULL");
			return false;
		}

		Iterator iterator = previewSizes.iterator();

		while (iterator.hasNext()) {
			Camera.Size s = (Camera.Size) iterator.next();

			LogUtil.logDebugWithTag(TAG, "Support preview size:" + s.width + "*" + s.height);
		}
		return previewSizes.contains(previewSize);
	}

	/**
	 * Has no null check of its own; submitFocusArea checks the camera before calling it.
	 */
	private synchronized boolean hasFocusAreas() {
		return camera.getParameters().getMaxNumFocusAreas() > 0;
	}

	public synchronized boolean hasFrontCamera() {
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return true;
		}
		return false;
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	/**
	 * A negative cameraId opens the default camera. If Camera.open succeeds but texture setup
	 * throws, the opened camera is still stored and returned. With no cameras it returns null and
	 * leaves the stored camera untouched.
	 */
	public synchronized Camera open(Context context, int cameraId, GLSurfaceView glSurfaceView) {
		prefs = context.getSharedPreferences("flashlight_control", Context.MODE_PRIVATE);
		uploadInfoSwitch = prefs.getInt("upload_info_switch", 1);
		this.glSurfaceView = glSurfaceView;
		Camera camera = null;
		if (Camera.getNumberOfCameras() == 0) {
			LogUtil.logWarn(TAG, "No cameras!");
			return null;
		}

		try {
			if (cameraId >= 0) {
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}
			this.camera = camera;
			textureId = GlUtil.createTexture(true);
			surfaceTexture = new SurfaceTexture(textureId);
			this.camera.setPreviewTexture(surfaceTexture);
		} catch (Exception e) {
			LogUtil.logError(TAG, "openCamera: " + e.getMessage());
		}

		return this.camera;
	}

	public synchronized boolean isOpened() {
		return camera != null;
	}

	/**
	 * Releases the camera first, then releases the texture and marks the texture id as none
	 * (-1).
	 */
	public synchronized void release() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		previewing = false;
		if (surfaceTexture != null) {
			surfaceTexture.release();
			// glDeleteTextures acts on the GL context current on the calling thread.
			GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
			surfaceTexture = null;
			textureId = -1;
		}
	}

	public synchronized void startPreview() {

		// A repeated call while already previewing does nothing.
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {

		if (camera != null && previewing) {
			// The frame callback is detached before the preview stops, so no further frames reach
			// PreviewFrameCallback.
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();

			// Drops frame messages still queued with previewWhat, so the old handler receives none
			// after the target is cleared.
			if (previewHandler != null) {
				previewHandler.removeMessages(previewWhat);
			}
			setPreviewTarget(null, 0);
			previewing = false;
		}
	}

	/**
	 * Attaches nothing unless open, prepareCamera and startPreview ran first. With
	 * setPreviewCallbackWithBuffer, frames arrive only in buffers handed over through
	 * addCallbackBuffer.
	 */
	public synchronized void startPreviewCallback(Handler previewHandler, int previewWhat) {
		if (camera != null && previewing) {
			setPreviewTarget(previewHandler, previewWhat);
			camera.setPreviewCallbackWithBuffer(previewCallback);
		}
	}

	public synchronized void addCallbackBuffer(byte[] buf) {
		if (camera != null) {
			camera.addCallbackBuffer(buf);
		}
	}

	/**
	 * Returns false before changing anything when no camera is open or the size is not listed.
	 * Returns true only when setParameters accepts the whole set, after the flash and the
	 * resolution list are updated, with whichCamera used as a camera2 id string.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public synchronized boolean prepareCamera(Context context, int width, int height, int fps, int whichCamera) {

		if (camera == null) {
			LogUtil.logWarn(TAG, "prepareCamera: camera is null, so return!");
			return false;
		}

		logPreviewFormats();

		if (!isPreviewSizeSupported(width, height)) {
			return false;
		}

		Camera.Parameters params = camera.getParameters();

		new Size(width, height);
		params.setPreviewSize(width, height);
		
		// One device-model prefix gets YV12 and all other models get NV21; previewFormat records
		// the choice for getColorFormat.
		if(Build.MODEL.startsWith("OPPO R")){
			params.setPreviewFormat(ImageFormat.YV12);
			previewFormat = ImageFormat.YV12;
		} else  {
			params.setPreviewFormat(ImageFormat.NV21);
			previewFormat = ImageFormat.NV21;
		}

		if (params.isAutoExposureLockSupported()) {
			params.setAutoExposureLock(false);
		}
		if (params.isAutoWhiteBalanceLockSupported()) {
			params.setAutoWhiteBalanceLock(false);
		}

		setVideoSize(params, width, height);
		setContinuousFocus(params);

		params.setRecordingHint(true);
		if (params.isVideoStabilizationSupported()) {
			LogUtil.logDebugWithTag(TAG, "Camera support video stabilization");
			params.setVideoStabilization(true);
		} else {
			LogUtil.logDebugWithTag(TAG, "Camera do not support video stabilization");
		}
		LogUtil.logDebugWithTag(TAG,
				"Set preview width:" + width + " height:" + height + " " + "ImageFormat.NV21, PixelFormat.JPEG");
		setPreviewFpsRange(params, fps);
		int bufnum = 5;

		for (int i = 0; i < bufnum; i++) {
			// Each buffer holds one 12-bit-per-pixel YUV 4:2:0 frame of width*height*3/2 bytes,
			// for example 460800 bytes at 640x480.
			byte[] buf = new byte[width * height * 3 / 2];
			addCallbackBuffer(buf);
		}
		try {
			camera.setParameters(params);
			// Runs after setParameters because it re-reads parameters; run before it, the params
			// written here would carry the old flash mode and undo the change.
			setFlashlight(uploadInfoSwitch);
			ChatSettingView.buildResolutionList(context, getCameraScore(context, whichCamera + ""));
			return true;
		} catch (RuntimeException e) {
			LogUtil.logError(TAG, "prepare()->mCamera.setParameters excepton:" + params.flatten());
			e.printStackTrace();
		}

		LogUtil.logDebugWithTag(TAG, "dump Camera parameters:" + params.flatten());

		return false;
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public synchronized int  getCameraScore(Context context,String tempCameraId) {
		return computeCameraScore(context, tempCameraId);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public int computeCameraScore(Context context,String tempCameraId) {
		int score = 0;
		CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (String cameraId : manager.getCameraIdList()) {
					if(cameraId .equals(tempCameraId)){
					CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
					StreamConfigurationMap map = characteristics.get(
							CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					score  =	app.camera.Camera2Controller.getPreviewSizeFlags(map);
					}

			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
			LogUtil.logError(TAG, "setUpCameraOutputs: CameraAccessException: " + e.getMessage());
		}
		return score;
	}

	public synchronized void setFlashlight(int command) {
		if (camera == null || !hasFlashlight()) {
			LogUtil.logError(TAG, "set_flashlight: Camera object not init. ingore the flashlight quest");
			return;
		}
		Camera.Parameters parm = camera.getParameters();

		// Only 2 selects torch mode; every other value turns the flash off.
		if (command == 2) {
			parm.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			parm.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		camera.setParameters(parm);
	}

	/**
	 * The same test as isPreviewSizeSupported, but done by comparing width and height directly and
	 * without logging every size.
	 */
	public synchronized boolean hasPreviewSize(int width, int height) {
		Camera.Size find_size = null;

		if (camera == null) {
			LogUtil.logDebugWithTag(TAG, "findDefinedPreviewSize: Camera object is NULL");
			return false;
		}

		List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

		if (sizes == null) {
			return false;
		}
		for (Camera.Size size : sizes) {
			if (size.width == width && size.height == height) {
				find_size = size;
				break;
			}
		}
		if (find_size != null) {
			LogUtil.logDebugWithTag(TAG, "find user specified resolution:" + width + "*" + height);
			return true;
		}
		return false;
	}

	public synchronized boolean submitFocusArea(Rect rect) {

		if (camera == null) {
			LogUtil.logError(TAG, "submitFocusAreaToCamera: Camera object is NULL");
			return false;
		}

		if (!hasFocusAreas()) {
			LogUtil.logError(TAG, "submitFocusAreaToCamera: not support metering area!");
			return false;
		}

		Camera.Parameters params = camera.getParameters();
		ArrayList<Camera.Area> mylist = new ArrayList<>();
		// One area at weight 1000, the highest Camera.Area weight; rect is in the driver's
		// -1000..1000 focus coordinates.
		mylist.add(new Camera.Area(rect, 1000));

		// A rejected area is logged and the method still returns true; false comes only from a
		// missing camera or no focus-area support.
		try {
			params.setFocusAreas(mylist);
			camera.setParameters(params);
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					unlockAutoAdjust();

					// Cancels the focus cycle once it reports, after auto exposure and white
					// balance are unlocked.
					CameraController.this.camera.cancelAutoFocus();
					LogUtil.logDebugWithTag(TAG, "onAutoFocus: " + success);
				}
			});
		} catch (RuntimeException e) {
			LogUtil.logError(TAG, "Excaption happen when set focus rect:" + params.flatten());
			e.printStackTrace();
		}
		return true;
	}

	public synchronized int getMaxExposure() {
		if (camera == null) {
			LogUtil.logError(TAG, "getMaxExp: Camera object not init. ingore the flashlight quest");
			return 0;
		}
		return camera.getParameters().getMaxExposureCompensation();
	}

	public synchronized int getMinExposure() {
		if (camera == null) {
			LogUtil.logError(TAG, "getMnExp: Camera object not init. ingore the flashlight quest");
			return 0;
		}
		return camera.getParameters().getMinExposureCompensation();
	}

	public synchronized float getExposureStep() {
		if (camera == null) {
			LogUtil.logError(TAG, "getExpStep: Camera object not init. ingore the flashlight quest");
			return 0f;
		}
		return camera.getParameters().getExposureCompensationStep();
	}

	public synchronized boolean hasFlashlight() {
		// True when a flash mode is reported and the supported list is neither empty nor just
		// "off": ["off"] gives false and ["off","torch"] gives true.
		if (camera != null && camera.getParameters() != null) {
			Camera.Parameters parameters = camera.getParameters();
			String flashMode = parameters.getFlashMode(); // Will be null
															// sometimes!

			return flashMode != null && parameters.getSupportedFlashModes() != null
					&& !parameters.getSupportedFlashModes().isEmpty()
					&& (parameters.getSupportedFlashModes().size() != 1
							|| !parameters.getSupportedFlashModes().get(0).equals(Camera.Parameters.FLASH_MODE_OFF));
		}
		return false;
	}

	public synchronized void setCameraDisplayOrientation(Activity activity, int cameraId) {
		if (camera == null) {
			LogUtil.logError(TAG, "setCameraDisplayOrientation: camere is null, so return!");
			return;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();

		android.hardware.Camera.getCameraInfo(cameraId, info);

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}

		int result;

		// Front example: orientation 270 at display 90 gives (270+90)%360=0, then mirrored
		// (360-0)%360=0. Back example: orientation 90 at display 0 gives (90-0+360)%360=90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		int DisplayOrientation = result;
		int displayOrientationQuarter = DisplayOrientation / 90;
		LogUtil.logDebugWithTag(TAG, "setCameraDisplayOrientation: degrees=" + degrees + ",display orientation=" + DisplayOrientation);
		camera.setDisplayOrientation(DisplayOrientation);
	}

	public int getPreviewFormat() {
		return previewFormat;
	}

	/**
	 * The RawFrame colour format of the preview frames: 2 for NV21, otherwise 0 (YV12).
	 */
	public int getColorFormat() {
		return previewFormat == ImageFormat.NV21 ? 2 : 0;
	}

	/**
	 * Picks the largest listed zoom ratio (in hundredths) not above zoom. Returns the slider offset
	 * the camera2 path returns: minZoom gives 100 and maxZoom 492.
	 */
	public synchronized float setZoom(float maxZoom, float minZoom, float zoom) {
		if (camera != null && camera.getParameters().isZoomSupported()) {
			Camera.Parameters params = camera.getParameters();
			List<Integer> ratios = params.getZoomRatios();
			int index = 0;
			// Example: ratios [100,150,200] with zoom 1.7, so 170; index stops at 1 because
			// 150<=170 and 200>170. The offset below is returned even when zoom is not supported.
			while (index + 1 < ratios.size() && ratios.get(index + 1) <= zoom * 100) {
				index++;
			}
			params.setZoom(index);
			camera.setParameters(params);
		}
		return (zoom - minZoom) * 392 / (maxZoom - minZoom) + 100;
	}

	/**
	 * The value is in compensation steps, between getMinExposure and getMaxExposure.
	 */
	public synchronized void setExposureCompensation(int index) {
		if (camera == null) {
			LogUtil.logError(TAG, "setExposureCompensation: Camera object is NULL");
			return;
		}
		Camera.Parameters params = camera.getParameters();
		params.setExposureCompensation(index);
		camera.setParameters(params);
	}

	/**
	 * Camera1 white-balance names at the index of the camera2 CONTROL_AWB_MODE value of the same
	 * mode, so both APIs use the same mode numbers. 0 (off) has no Camera1 name.
	 */
	private static final List<String> WB_MODES = Arrays.asList(null, Camera.Parameters.WHITE_BALANCE_AUTO,
			Camera.Parameters.WHITE_BALANCE_INCANDESCENT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT,
			Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT, Camera.Parameters.WHITE_BALANCE_DAYLIGHT,
			Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_TWILIGHT,
			Camera.Parameters.WHITE_BALANCE_SHADE);

	/**
	 * Null when no camera is open or its mode has no camera2 number.
	 */
	public synchronized Integer getWhiteBalanceMode() {
		// indexOf gives -1 for an unknown name and 0 only for a null name, so only known Camera1
		// names map to 1..8; "daylight" gives 5.
		int mode = camera == null ? -1 : WB_MODES.indexOf(camera.getParameters().getWhiteBalance());
		return mode > 0 ? mode : null;
	}

	/**
	 * Null, like the camera2 list, when no camera is open or the driver lists no modes.
	 */
	public synchronized List<Integer> getAvailableWhiteBalanceModes() {
		List<String> names = camera == null ? null : camera.getParameters().getSupportedWhiteBalance();
		if (names == null) {
			return null;
		}
		List<Integer> modes = new ArrayList<>();
		// Names without a camera2 number are dropped, so the result can be empty but is not null.
		for (String name : names) {
			if (WB_MODES.indexOf(name) > 0) {
				modes.add(WB_MODES.indexOf(name));
			}
		}
		return modes;
	}

	public synchronized void setWhiteBalanceMode(Integer mode) {
		// Only 1 to 8 (WB_MODES.size() - 1) are applied; null, 0 and out-of-range values are
		// logged and ignored.
		if (camera == null || mode == null || mode <= 0 || mode >= WB_MODES.size()) {
			LogUtil.logError(TAG, "setWhiteBalanceMode: no camera or unknown mode " + mode);
			return;
		}
		Camera.Parameters params = camera.getParameters();
		params.setWhiteBalance(WB_MODES.get(mode));
		camera.setParameters(params);
	}
}
