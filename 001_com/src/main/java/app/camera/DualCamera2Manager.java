/*
 * Runs two Camera2 devices at once, called A and B, and gives each one its own matching set of
 * fields: a one-permit semaphore, a state lock, a device, a session, a request builder,
 * characteristics and recycled byte-array pools. When a device opens, its state callback creates a
 * GL texture and requests a preview session. Once that session is configured, the fps range, the
 * 3A modes and any configured white balance are applied, and a repeating request starts. The image
 * listeners copy each YUV frame into a reused array, patch the chroma rows from the third plane
 * and post a clone to backgroundHandler. White balance applies to both cameras and digital zoom
 * only to B, and closeCameras tears down both halves before stopping the background threads.
 */
package app.camera;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import app.beauty.BeautyFilterController;
import app.system.EventBusHolder;
import com.gardario.android.anywhere.AppConfig;
import app.util.GlUtil;
import app.util.LogUtil;
import controlpanel.MessageType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * The annotation only tells lint that the class targets API 21. It adds no runtime check, so the
 * class must not be used on older releases.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class DualCamera2Manager {

    private static final String TAG = DualCamera2Manager.class.getSimpleName();
    /**
     * Created lazily by getInstance, and that one object serves both cameras.
     */
    private static DualCamera2Manager instance = null;

    // Camera states.
    private static final int STATE_CLOSED = 0;
    /**
     * stateA and stateB become OPENED in onOpened and become PREVIEWING only after
     * setRepeatingRequest succeeds in onConfigured. They return to CLOSED on disconnect, on error
     * and in closeCameras.
     */
    private static final int STATE_OPENED = 1;
    private static final int STATE_CAMERA_PREVIEWING = 2;

    /**
     * GL texture names are created in each onOpened and wrapped by textureA and textureB.
     * closeCameras sets them to -1 after releasing the SurfaceTexture, so -1 means no texture is
     * live.
     */
    public static int cameraTextureIdA;
    public static int cameraTextureIdB;

    // Semaphore for preventing chance of the application exiting before the camera is closed.
    private final Semaphore cameraLockA = new Semaphore(1);
    /**
     * Each state callback of a camera releases that camera's permit, and closeCameras blocks on
     * acquire until a permit is free. The finally block in closeCameras hands both permits back.
     */
    private final Semaphore cameraLockB = new Semaphore(1);

    // Objects for managing camera state.
    private final Object stateLockA = new Object();
    /**
     * The state callbacks, onConfigured and closeCameras each hold the matching lock while they
     * change the device, session and state fields. Because of this, a late onConfigured can see
     * that the device was already cleared.
     */
    private final Object stateLockB = new Object();

    // CameraCaptureSession for this application.
    private CameraCaptureSession sessionA;
    /**
     * Assigned in onConfigured even when starting the repeating request threw, and cleared in
     * closeCameras. setWhiteBalanceA, setWhiteBalanceB and applyZoom treat null as not ready.
     */
    private CameraCaptureSession sessionB;

    // CameraDevice for this application.
    private CameraDevice cameraDeviceA;
    /**
     * Set in onOpened and nulled on disconnect, on error and in closeCameras. onConfigured tests
     * it for null to detect a camera that closed while its session was being configured.
     */
    private CameraDevice cameraDeviceB;

    // CameraCharacteristics describe the properties of this camera.
    private CameraCharacteristics characteristicsA;
    /**
     * Read by selectFpsRange and the setup3AControls methods. applyZoom also refuses to work while
     * characteristicsB is null.
     */
    private CameraCharacteristics characteristicsB;

    // CaptureRequest.Builder for this session.
    private CaptureRequest.Builder requestBuilderA;

    /**
     * Created from TEMPLATE_PREVIEW in createPreviewSession and later changed by white balance and
     * zoom. Each change takes effect only when a new repeating request is built from the builder.
     */
    private CaptureRequest.Builder requestBuilderB;

    // Tracking state of this app's session.
    private int stateA = STATE_CLOSED;

    private int stateB = STATE_CLOSED;

    // Whether this camera lacks auto focus.
    private boolean noAfRunA = false;

    /**
     * Recomputed each time a session is configured. When it is true, setup3AControls leaves
     * CONTROL_AF_MODE at the template value.
     */
    private boolean noAfRunB = false;

    // Handler receiving preview frames and session callbacks.
    private Handler backgroundHandler;

    /**
     * Copied into Message.what of every frame that imageListenerA posts, so the handler can tell A
     * frames from B frames. arg1 also carries the numeric camera id.
     */
    private int previewWhatA;

    private int previewWhatB;

    // Image readers of the two cameras.
    private ImageReader readerA;

    private ImageReader readerB;

    /**
     * Sent to the handler as the frame width and height, and used as the SurfaceTexture default
     * buffer size. The byte array itself is sized from the image planes, not from this value.
     */
    private Size previewSizeA;

    private Size previewSizeB;

    // Flash support for this camera.
    private boolean flashEnabledA;

    /**
     * createPreviewSession sets FLASH_MODE only when this is true. It chooses torch when flashMode
     * is 2 and off for any other value.
     */
    private boolean flashEnabledB;

    // Max zoom available for this camera
    private float maxZoom;

    // Target FPS for this camera.
    private int targetFpsA;

    /**
     * Counts every listener call for camera A, including dropped frames and failed acquires. It
     * resets each time the per-second frame log fires.
     */
    private int frameCounter;

    /**
     * Sensor timestamp, in nanoseconds, of the last frame-rate log for camera A. It starts at 0,
     * so the first frame logs at once.
     */
    private long lastTimestamp;

    private int frameCounterB;

    private long lastTimestampB;

    /**
     * Shared by both cameras and read only when a preview session is created, so a change applies
     * from the next session on.
     */
    private int flashMode;

    // Recycled byte buffers for preview frames and V plane data.
    private BlockingQueue<byte[]> previewBufferA = new LinkedBlockingQueue<>(5);
    /**
     * Bounded pools of five arrays each. poll waits up to 20 ms for a free array and otherwise a
     * new one is allocated; offer silently drops an array when its pool is full.
     */
    private BlockingQueue<byte[]> dataBufferA = new LinkedBlockingQueue<>(5);
    private BlockingQueue<byte[]> previewBufferB = new LinkedBlockingQueue<>(5);
    private BlockingQueue<byte[]> dataBufferB = new LinkedBlockingQueue<>(5);
    private Integer previewIdA = -1;
    private Integer previewIdB = -1;

    /**
     * Parsed with Integer.parseInt into Message.arg1 of each posted frame, so the id must be a
     * decimal string.
     */
    protected String cameraIdA;
    protected String cameraIdB;
    private int unusedCounterA = 0;

    private Surface surfaceA;

    private Surface surfaceB;

    /**
     * Treated as the full field of view in applyZoom, which centres its crop using only this
     * rectangle's width and height.
     */
    private Rect activeRect;

    /**
     * Each call acquires at most one image and closes it in finally, so the image goes back to the
     * reader even when processing throws.
     */
    private final ImageReader.OnImageAvailableListener imageListenerA = imageReader -> {
        Image image = null;

        try {
            // Counted before the acquire, so the per-second log includes calls that produced no
            // image.
            frameCounter++;
            image = imageReader.acquireNextImage();
            if (image != null) {
                // While the beauty filter runs, the frame is acquired and closed without being
                // copied or posted.
                if (!BeautyFilterController.getInstance().isRunning()) {
                    ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                    ByteBuffer cBuffer = image.getPlanes()[1].getBuffer();
                    ByteBuffer lBuffer = image.getPlanes()[2].getBuffer();

                    // remaining() gives each plane's byte count, including any row padding. Plane
                    // 0 is luma, and planes 1 and 2 hold chroma.
                    int lySize = yBuffer.remaining();
                    int luSize = cBuffer.remaining();
                    int lvSize = lBuffer.remaining();
                    // Sized as luma plus half of luma, the 4:2:0 total. Example: a 640x480 frame
                    // without padding has lySize 307200, so size is 460800, and plane 1 must fit
                    // in the 153600 bytes after luma for the copy below to succeed.
                    int size = lySize + (lySize / 2);
                    int width = image.getCropRect().width();
                    // Half the crop height, the number of chroma rows: a 480-row crop gives 240.
                    int height = image.getCropRect().height() >> 1;
                    // A recycled array is reused only when its length matches plane 2 exactly.
                    // Otherwise it is dropped and a fresh array allocated.
                    byte[] dataTemp = dataBufferA.poll(20, TimeUnit.MILLISECONDS);
                    if (dataTemp == null || dataTemp.length != lvSize) {
                        dataTemp = new byte[lvSize];
                    }
                    // A pooled array of the wrong length is replaced and the size change is
                    // logged, so a resolution change costs one allocation per pooled array until
                    // the pool refills.
                    byte[] previewTemp = previewBufferA.poll(20, TimeUnit.MILLISECONDS);
                    if (previewTemp != null) {
                        if (previewTemp.length != size) {
                            LogUtil.logInfo(TAG, "onImageAvailable: preview size changed," + "old size = " + previewTemp.length + "--new size = " + size);
                            previewTemp = new byte[size];
                        }
                    } else {
                        previewTemp = new byte[size];
                    }
                    // Luma fills bytes 0 to lySize-1, and plane 1 is appended right after it with
                    // no gap.
                    yBuffer.get(previewTemp, 0, lySize);
                    cBuffer.get(previewTemp, lySize, luSize);
                    // Plane 2 goes into its own scratch array, and only single bytes of it are
                    // copied into the preview below.
                    lBuffer.get(dataTemp);
                    // For each chroma row k from 1 to height, this overwrites the last byte of
                    // that width-long row in the chroma area with the byte two before the end of
                    // row k in plane 2. Example with width 640 and lySize 307200: row 1 writes
                    // index 307839 from dataTemp[638], and row 2 writes index 308479 from
                    // dataTemp[1278].
                    int position = lySize + width - 1;
                    for (int lIndex = 1; lIndex <= height; lIndex++) {
                        previewTemp[position] = dataTemp[width * lIndex - 2];
                        position += width;
                    }
                    // Handed back to the pool right after the loop, since nothing else keeps a
                    // reference to it.
                    dataBufferA.offer(dataTemp);

                    // Image timestamps are in nanoseconds, so 1e9 is one second of sensor time.
                    // The log reports how many listener calls happened since the previous log.
                    if (image.getTimestamp() - lastTimestamp >= 1e9) {
                        LogUtil.logInfo(TAG, "onImageAvailableA: capture frames from camera2 is " + frameCounter);
                        lastTimestamp = image.getTimestamp();
                        frameCounter = 0;
                    }
                    // With no handler the frame is not posted, and previewTemp is not returned to
                    // the pool, so the next frame polls again or allocates.
                    if (backgroundHandler != null) {
                        Message message = Message.obtain();
                        // The message carries a clone, so the pooled array can be overwritten by
                        // the next frame while the receiver still reads its own copy.
                        message.obj = previewTemp.clone();
                        message.what = previewWhatA;
                        // A NumberFormatException from parseInt is not among the caught types and
                        // leaves the listener, though the finally block still closes the image.
                        message.arg1 = Integer.parseInt(cameraIdA);
                        Bundle bundle = message.getData();
                        // The timestamp is wall-clock milliseconds at posting minus a fixed 33,
                        // not the sensor timestamp of the image.
                        bundle.putLong("CAMERA_DATA_TIMESTAMP", System.currentTimeMillis() - 33);
                        bundle.putInt("CAMERA_PREVIEW_SIZE_WIDTH", previewSizeA.getWidth());
                        bundle.putInt("CAMERA_PREVIEW_SIZE_HEIGHT", previewSizeA.getHeight());
                        // The same constant colour-format code is sent for every frame, whatever
                        // the image format is.
                        bundle.putInt("CAMERA_DATA_COLOR_FORMAT", 3);
                        message.setData(bundle);
                        backgroundHandler.sendMessage(message);
                        previewBufferA.offer(previewTemp);
                    }
                }
            } else {
                // A null from acquireNextImage, meaning no image was queued, is turned into a
                // NullPointerException so it reaches the shared catch and is only logged.
                throw new NullPointerException("Image can not be null!");
            }
        } catch (IllegalStateException | NullPointerException | InterruptedException e) {
            // An interrupt while waiting on a pool, a reader in a bad state and a missing image
            // all end the same way: the frame is skipped and a debug line is logged.
            LogUtil.logDebugWithTag(TAG, "onImageAvailable: " + e.getMessage());
        } finally {
            if (image != null) {
                image.close();
            }
        }
    };

    private int unusedCounterB = 0;
    /**
     * Follows the same steps as imageListenerA, using camera B's pools, counters, what code, id
     * and preview size. Any change to the byte layout logic has to be made in both listeners.
     */
    private final ImageReader.OnImageAvailableListener imageListenerB = imageReader -> {
        Image image = null;

        try {
            frameCounterB++;
            image = imageReader.acquireNextImage();
            if (image != null) {
                if (!BeautyFilterController.getInstance().isRunning()) {
                    ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                    ByteBuffer cBuffer = image.getPlanes()[1].getBuffer();
                    ByteBuffer lBuffer = image.getPlanes()[2].getBuffer();

                    int lySize = yBuffer.remaining();
                    int luSize = cBuffer.remaining();
                    int lvSize = lBuffer.remaining();
                    int size = lySize + (lySize / 2);
                    int width = image.getCropRect().width();
                    int height = image.getCropRect().height() >> 1;
                    byte[] dataTemp = dataBufferB.poll(20, TimeUnit.MILLISECONDS);
                    if (dataTemp == null || dataTemp.length != lvSize) {
                        dataTemp = new byte[lvSize];
                    }
                    byte[] previewTemp = previewBufferB.poll(20, TimeUnit.MILLISECONDS);
                    if (previewTemp != null) {
                        if (previewTemp.length != size) {
                            LogUtil.logInfo(TAG, "onImageAvailable: preview size changed," + "old size = " + previewTemp.length + "--new size = " + size);
                            previewTemp = new byte[size];
                        }
                    } else {
                        previewTemp = new byte[size];
                    }
                    yBuffer.get(previewTemp, 0, lySize);
                    cBuffer.get(previewTemp, lySize, luSize);
                    lBuffer.get(dataTemp);
                    int position = lySize + width - 1;
                    for (int lIndex = 1; lIndex <= height; lIndex++) {
                        previewTemp[position] = dataTemp[width * lIndex - 2];
                        position += width;
                    }
                    dataBufferB.offer(dataTemp);

                    if (image.getTimestamp() - lastTimestampB >= 1e9) {
                        LogUtil.logInfo(TAG, "onImageAvailableB: capture frames from camera2 is " + frameCounterB);
                        lastTimestampB = image.getTimestamp();
                        frameCounterB = 0;
                    }
                    if (backgroundHandler != null) {
                        Message message = Message.obtain();
                        message.obj = previewTemp.clone();
                        message.what = previewWhatB;
                        message.arg1 = Integer.parseInt(cameraIdB);
                        Bundle bundle = message.getData();
                        bundle.putLong("CAMERA_DATA_TIMESTAMP", System.currentTimeMillis() - 33);
                        bundle.putInt("CAMERA_PREVIEW_SIZE_WIDTH", previewSizeB.getWidth());
                        bundle.putInt("CAMERA_PREVIEW_SIZE_HEIGHT", previewSizeB.getHeight());
                        bundle.putInt("CAMERA_DATA_COLOR_FORMAT", 3);
                        message.setData(bundle);
                        backgroundHandler.sendMessage(message);
                        previewBufferB.offer(previewTemp);
                    }
                }
            } else {
                throw new NullPointerException("Image can not be null!");
            }
        } catch (IllegalStateException | NullPointerException | InterruptedException e) {
            LogUtil.logDebugWithTag(TAG, "onImageAvailable: " + e.getMessage());
        } finally {
            if (image != null) {
                image.close();
            }
        }
    };

    // Called when camera A changes state.
    private final CameraDevice.StateCallback stateCallbackA = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Holds stateLockA so closeCameras cannot clear fields while the device, texture and
            // session request are being set up. The permit is released before the session is
            // built.
            synchronized (stateLockA) {
                stateA = STATE_OPENED;
                cameraLockA.release();
                cameraDeviceA = cameraDevice;
                // Every open makes a new GL texture and SurfaceTexture. closeCameras releases the
                // SurfaceTexture and marks the id -1.
                cameraTextureIdA = GlUtil.createTexture(true);
                textureA = new SurfaceTexture(cameraTextureIdA);
                // The session is requested while stateLockA is still held. Its onConfigured
                // arrives later on backgroundHandler and takes the same lock.
                createPreviewSessionA();
            }
            LogUtil.logInfo(TAG, "onOpened:A");
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            synchronized (stateLockA) {
                stateA = STATE_CLOSED;
                cameraLockA.release();
                // Closes the device and drops the reference, so onConfigured and closeCameras see
                // the camera as gone. The session and reader are left for closeCameras to release.
                cameraDevice.close();
                cameraDeviceA = null;
            }
            LogUtil.logInfo(TAG, "onDisconnected:A");
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // Handled exactly like a disconnect, and the error code is not inspected.
            synchronized (stateLockA) {
                stateA = STATE_CLOSED;
                cameraLockA.release();
                cameraDevice.close();
                cameraDeviceA = null;
            }
            LogUtil.logDebugWithTag(TAG, "onError:A");
        }
    };

    // Called when camera B changes state.
    private final CameraDevice.StateCallback stateCallbackB = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // Mirrors stateCallbackA for camera B, using stateLockB, cameraLockB and textureB.
            synchronized (stateLockB) {
                stateB = STATE_OPENED;
                cameraLockB.release();
                cameraDeviceB = cameraDevice;
                cameraTextureIdB = GlUtil.createTexture(true);
                textureB = new SurfaceTexture(cameraTextureIdB);
                createPreviewSessionB();
            }
            LogUtil.logInfo(TAG, "onOpened:B");
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            synchronized (stateLockB) {
                stateB = STATE_CLOSED;
                cameraLockB.release();
                cameraDevice.close();
                cameraDeviceB = null;
            }
            LogUtil.logInfo(TAG, "onDisconnected:B");
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            synchronized (stateLockB) {
                stateB = STATE_CLOSED;
                cameraLockB.release();
                cameraDevice.close();
                cameraDeviceB = null;
            }
            LogUtil.logDebugWithTag(TAG, "onError:B");
        }
    };

    private SurfaceTexture textureA = null;
    private SurfaceTexture textureB = null;

    // Background threads and their handlers.
    private HandlerThread threadA;
    private Handler handlerA;
    private HandlerThread threadB;
    private Handler handlerB;

    /**
     * Creates the instance on the first call without locking and returns that same object
     * afterwards, so the first call has to come from a single thread.
     */
    public static DualCamera2Manager getInstance() {
        if (instance == null) {
            instance = new DualCamera2Manager();
        }
        return instance;
    }

    /**
     * Creates a new CameraCaptureSession for camera preview.
     */
    private void createPreviewSessionA() {
        try {
            // previewSizeA must be set before the device opens, because this line reads it without
            // a check.
            textureA.setDefaultBufferSize(previewSizeA.getWidth(), previewSizeA.getHeight());
            Surface previewSurfaceA = new Surface(textureA);
            previewSurfaceA.release();

            // Create a CaptureRequest.Builder for our camera preview.
            requestBuilderA = cameraDeviceA.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            requestBuilderA.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);

            // Use surfaceA as the output target.
            requestBuilderA.addTarget(surfaceA);

            if (flashEnabledA) {
                if (flashMode == 2) {
                    requestBuilderA.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    requestBuilderA.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
            }

            // The session has surfaceA as its only output, matching the single target added to the
            // request. Its callbacks arrive on backgroundHandler.
            cameraDeviceA.createCaptureSession(Arrays.asList(surfaceA), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A null cameraDeviceA here means the camera was closed or disconnected after
                    // the session was requested, and the session is then not stored.
                    synchronized (stateLockA) {
                        // The camera is already closed.
                        if (cameraDeviceA == null) {
                            return;
                        }

                        try {
                            // Select appropriate preview fps range and Setup auto focus,exposure mode, auto white balance.
                            selectFpsRange(characteristicsA, requestBuilderA);
                            setup3AControlsA(requestBuilderA);

                            session.setRepeatingRequest(requestBuilderA.build(), null, backgroundHandler);
                            stateA = STATE_CAMERA_PREVIEWING;
                        } catch (CameraAccessException | IllegalStateException e) {
                            e.printStackTrace();
                        }

                        // Stored even when the request above failed. It is stored before the
                        // white-balance call because setWhiteBalanceA returns early while sessionA
                        // is null.
                        sessionA = session;
                        // A value of -1 keeps the AWB mode that setup3AControlsA chose. Any other
                        // value replaces it and restarts the repeating request.
                        if (AppConfig.awbMode != -1) {
                            setWhiteBalanceA(AppConfig.awbMode);
                        }
                        EventBus bus = EventBusHolder.getInstance().getBus();
                        if (bus != null) {
                            // Each camera's onConfigured posts this, so with both cameras running
                            // the message is posted twice.
                            bus.post(MessageType.MESSAGE_TYPE_SHOW_MENU);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // On failure, sessionA and stateA keep their previous values and only a log
                    // line is written.
                    LogUtil.logDebugWithTag(TAG, "onConfigureFailed: Failed to configure camera.");
                }
            }, backgroundHandler);
        } catch (CameraAccessException | UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the builder's current AWB mode and skips resending when it already equals mode.
     * Otherwise it sets the mode and replaces the repeating request, with no capture callback
     * attached.
     */
    private void setWhiteBalanceA(int mode) {
        if (sessionA == null) {
            LogUtil.logDebugWithTag(TAG, "setCamera2WBModeA: camera session is null!");
            return;
        }
        if ((int) requestBuilderA.get(CaptureRequest.CONTROL_AWB_MODE) == mode) {
            LogUtil.logDebugWithTag(TAG, "setCamera2WBModeA: mode has been set!" + mode);
            return;
        }
        LogUtil.logInfo(TAG, "setCamera2WBModeA: " + mode);
        requestBuilderA.set(CaptureRequest.CONTROL_AWB_MODE, mode);
        try {
            sessionA.setRepeatingRequest(requestBuilderA.build(), null, handlerA);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as setWhiteBalanceA, applied to camera B's session and builder.
     */
    private void setWhiteBalanceB(int mode) {
        if (sessionB == null) {
            LogUtil.logDebugWithTag(TAG, "setCamera2WBModeB: camera session is null!");
            return;
        }
        if ((int) requestBuilderB.get(CaptureRequest.CONTROL_AWB_MODE) == mode) {
            LogUtil.logDebugWithTag(TAG, "setCamera2WBModeB: mode has been set!" + mode);
            return;
        }
        LogUtil.logInfo(TAG, "setCamera2WBModeB: " + mode);
        requestBuilderB.set(CaptureRequest.CONTROL_AWB_MODE, mode);
        try {
            sessionB.setRepeatingRequest(requestBuilderB.build(), null, handlerB);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new CameraCaptureSession for camera preview.
     */
    private void createPreviewSessionB() {
        // Mirrors createPreviewSessionA step by step for camera B, including the flash choice, the
        // stored session, white balance and the show-menu post.
        try {
            textureB.setDefaultBufferSize(previewSizeB.getWidth(), previewSizeB.getHeight());
            Surface previewSurfaceB = new Surface(textureB);
            previewSurfaceB.release();

            // Create a CaptureRequest.Builder for our camera preview.
            requestBuilderB = cameraDeviceB.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            requestBuilderB.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);

            // Use surfaceB as the output target.
            requestBuilderB.addTarget(surfaceB);

            if (flashEnabledB) {
                if (flashMode == 2) {
                    requestBuilderB.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    requestBuilderB.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
            }

            cameraDeviceB.createCaptureSession(Arrays.asList(surfaceB), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    synchronized (stateLockB) {
                        // The camera is already closed.
                        if (cameraDeviceB == null) {
                            return;
                        }

                        try {
                            // Select appropriate preview fps range and Setup auto focus,exposure mode, auto white balance.
                            selectFpsRange(characteristicsB, requestBuilderB);
                            setup3AControlsB(requestBuilderB);

                            session.setRepeatingRequest(requestBuilderB.build(), null, backgroundHandler);
                            stateB = STATE_CAMERA_PREVIEWING;
                        } catch (CameraAccessException | IllegalStateException e) {
                            e.printStackTrace();
                        }

                        sessionB = session;
                        if (AppConfig.awbMode != -1) {
                            setWhiteBalanceB(AppConfig.awbMode);
                        }
                        EventBus bus = EventBusHolder.getInstance().getBus();
                        if (bus != null) {
                            bus.post(MessageType.MESSAGE_TYPE_SHOW_MENU);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    LogUtil.logDebugWithTag(TAG, "onConfigureFailed: Failed to configure camera.");
                }
            }, backgroundHandler);
        } catch (CameraAccessException | UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Configure the given {@link CaptureRequest.Builder requestBuilder} to set the related
     * 3A modes,sets state noAfRun value initially. This should be called when a request is
     * being configured.
     */
    private void setup3AControlsA(CaptureRequest.Builder requestBuilder) {
        // Enable auto-magical 3A run by camera device.
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        // A null or zero minimum focus distance sets noAfRunA, and the AF mode then keeps the
        // template value.
        Float minFocusDist = characteristicsA.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // If min focus distance is 0,no AF run.
        noAfRunA = (minFocusDist == null || minFocusDist == 0);

        LogUtil.logInfo(TAG, "setup3AControlsLocked: mNoAFRun flag is  " + noAfRunA);

        // Continuous-video AF is preferred when it is listed. Otherwise AUTO is set, even when the
        // list is missing, because containsMode returns false for null.
        if (!noAfRunA) {
            // If there is a "continuous video" mode available,use it,otherwise default to AUTO.
            if (containsMode(characteristicsA.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
        }
        // If the "on" auto exposure mode is available, use it.
        if (containsMode(characteristicsA.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), CaptureRequest.CONTROL_AE_MODE_ON)) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }

        // If there is an auto-magical white balance control mode available,use it.
        if (containsMode(characteristicsA.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES), CaptureRequest.CONTROL_AWB_MODE_AUTO)) {
            // setWhiteBalanceA later compares against this value and skips resending when the
            // requested mode matches it.
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * Configure the given {@link CaptureRequest.Builder requestBuilder} to set the related
     * 3A modes,sets state noAfRun value initially. This should be called when a request is
     * being configured.
     */
    private void setup3AControlsB(CaptureRequest.Builder requestBuilder) {
        // Enable auto-magical 3A run by camera device.
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        // Mirrors setup3AControlsA, using characteristicsB and noAfRunB.
        Float minFocusDist = characteristicsB.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // If min focus distance is 0,no AF run.
        noAfRunB = (minFocusDist == null || minFocusDist == 0);

        LogUtil.logInfo(TAG, "setup3AControlsLocked: mNoAFRun flag is  " + noAfRunB);

        if (!noAfRunB) {
            // If there is a "continuous video" mode available,use it,otherwise default to AUTO.
            if (containsMode(characteristicsB.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
        }
        // If the "on" auto exposure mode is available, use it.
        if (containsMode(characteristicsB.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), CaptureRequest.CONTROL_AE_MODE_ON)) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }

        // If there is an auto-magical white balance control mode available,use it.
        if (containsMode(characteristicsB.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES),
                CaptureRequest.CONTROL_AWB_MODE_AUTO)) {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * Return true if the given array contains the given integer.
     *
     * @param modes array to check.
     * @param mode  integer to get for.
     * @return true if the array contains the given integer,otherwise false.
     */
    private static boolean containsMode(int[] modes, int mode) {
        // Null, which CameraCharacteristics.get returns for an unsupported key, counts as no
        // match, and an empty array also gives false.
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries, in order: a fixed range equal to targetFpsA at both ends, then the first range that
     * contains it, then the last listed range. Example: target 24 with ranges [15,15], [15,30],
     * [30,30] skips the first loop and picks [15,30] in the second; target 60 with the same list
     * matches nothing and falls back to [30,30].
     */
    private void selectFpsRange(CameraCharacteristics characteristics, CaptureRequest.Builder requestBuilder) {
        // Missing characteristics or a missing range list leaves CONTROL_AE_TARGET_FPS_RANGE at
        // the template value.
        if (null == characteristics) {
            LogUtil.logDebugWithTag(TAG, "setCamera2Fps: mCharacteristics object not init");
            return;
        }
        Range[] previewFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range selectedFps = null;
        if (previewFpsRanges != null) {
            for (Range s : previewFpsRanges) {
                LogUtil.logInfo(TAG, "Get camera FPS [" + s.getLower() + "," + s.getUpper() + "]");
            }

            for (Range r : previewFpsRanges) {
                if (targetFpsA == (int) r.getLower() && targetFpsA == (int) r.getUpper()) {
                    LogUtil.logInfo(TAG, "Found fixed fps range, use it");
                    selectedFps = r;
                    break;
                }
            }
            if (selectedFps == null) {
                for (Range r : previewFpsRanges) {
                    if (targetFpsA >= (int) r.getLower() && targetFpsA <= (int) r.getUpper()) {
                        LogUtil.logInfo(TAG, "Found variable fps range, use it");
                        selectedFps = r;
                        break;
                    }
                }
            }
            if (selectedFps == null) {
                // The fallback builds a new Range from the last entry's bounds instead of reusing
                // that entry.
                selectedFps = new Range((int) previewFpsRanges[previewFpsRanges.length - 1].getLower(), (int) previewFpsRanges[previewFpsRanges.length - 1].getUpper());
            }
            LogUtil.logInfo(TAG, "Set camera FPS [" + selectedFps.getLower() + "," + selectedFps.getUpper() + "]");
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selectedFps);
        }

    }

    /**
     * Stops the background thread and its {@link Handler}.
     */
    public void stopBackgroundThreads() {
        // When threadA is null, the method returns before touching threadB as well.
        if (threadA == null) {
            return;
        }
        // quitSafely lets messages that are already due run before the looper ends, and join waits
        // for that. If join is interrupted, the thread and handler fields stay set.
        threadA.quitSafely();
        try {
            threadA.join();
            threadA = null;
            // The handler is cleared under stateLockA, the same lock the camera A callbacks hold.
            synchronized (stateLockA) {
                handlerA = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (imageListenerB == null) {
            return;
        }
        threadB.quitSafely();
        try {
            threadB.join();
            threadB = null;
            synchronized (stateLockB) {
                handlerB = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes camera A and then camera B, each while holding its permit and its state lock, and
     * stops the background threads last. Within each camera the order is session, then device,
     * then reader, then texture.
     */
    public void closeCameras() {
        try {
            // Blocks until camera A's permit is free; the state callbacks are what release it.
            cameraLockA.acquire();
            synchronized (stateLockA) {

                // Reset state.
                stateA = STATE_CLOSED;

                // The session is closed before its device. A later onConfigured for this camera
                // finds cameraDeviceA null and stores nothing.
                if (sessionA != null) {
                    sessionA.close();
                    sessionA = null;
                    LogUtil.logInfo(TAG, "close capture session succeed!");
                }
                if (cameraDeviceA != null) {
                    cameraDeviceA.close();
                    cameraDeviceA = null;
                    LogUtil.logInfo(TAG, "close camera device succeed!");
                }
                // Close the image reader.
                if (readerA != null) {
                    readerA.close();
                    readerA = null;
                    LogUtil.logInfo(TAG, "close image reader successd!");
                }
                // After the SurfaceTexture is released, cameraTextureIdA is set to -1 so readers
                // of the static field see that no texture is live.
                if (textureA != null) {
                    textureA.release();
                    textureA = null;
                    cameraTextureIdA = -1;
                    LogUtil.logInfo(TAG, "close surfaceTexture ");
                }

            }
            cameraLockB.acquire();
            synchronized (stateLockB) {
                // Reset state.
                stateB = STATE_CLOSED;

                if (sessionB != null) {
                    sessionB.close();
                    sessionB = null;
                    LogUtil.logInfo(TAG, "close capture session succeed!");
                }
                if (cameraDeviceB != null) {
                    cameraDeviceB.close();
                    cameraDeviceB = null;
                    LogUtil.logInfo(TAG, "close camera device succeed!");
                }
                // Close the image reader.
                if (readerB != null) {
                    readerB.close();
                    readerB = null;
                    LogUtil.logInfo(TAG, "close image reader successd!");
                }
                if (textureB != null) {
                    textureB.release();
                    textureB = null;
                    cameraTextureIdB = -1;
                    LogUtil.logInfo(TAG, "close surfaceTexture ");
                }

            }
            // Runs only after both cameras are closed and both state locks have been released.
            stopBackgroundThreads();

        } catch (
                InterruptedException e) {
            // An interrupt while waiting for a permit becomes an unchecked exception, and the
            // finally block still runs.
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            // Runs on success and on interrupt, returning one permit for each camera.
            cameraLockA.release();
            cameraLockB.release();
        }
    }


    /**
     * Applies the mode to A and then B. Each half is skipped on its own when that camera has no
     * session or already uses the mode.
     */
    public void setWhiteBalance(int mode) {
        setWhiteBalanceA(mode);
        setWhiteBalanceB(mode);
    }

    /**
     * Set digital zoom ratio.
     *
     * @param zoomMax range max value.
     * @param zoomMin range min value.
     * @param zoom    zoom ratio to apply.
     * @return get the zoom xpos.
     */
    public float applyZoom(float zoomMax, float zoomMin, float zoom) {
        // Acts on camera B only. It returns 0 when B is not ready, when the zoom limit applies, or
        // when zoom is outside (0, maxZoom]; in that last case the unchanged request is resent.
        float zoomXpos = 0;
        if (null == sessionB || null == characteristicsB) {
            LogUtil.logDebugWithTag(TAG, "setCamera2Zoom: camera2 object not init");
            return zoomXpos;
        }

        // The model-prefix check applies only when AppConfig's limitZoom is true, and in that case
        // no crop is set.
        if (AppConfig.getInstance().limitZoom && (Build.MODEL.startsWith("SM-S90"))) {
            return zoomXpos;
        }

        // An out-of-range zoom keeps the builder's previous crop region and just restarts the
        // repeating request with it.
        if (!(0 < zoom && zoom <= maxZoom)) {
            try {
                sessionB.setRepeatingRequest(requestBuilderB.build(), null, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            return zoomXpos;
        }

        // Builds a centred crop. Example: a 4000x3000 active array at zoom 2 gives cropW 2000,
        // left 1000, cropH 1500 and top 750, so the region is (1000,750) to (3000,2250); floor
        // keeps the crop no larger than the exact quotient.
        int cropW = (int) Math.floor(activeRect.width() / zoom);
        int left = (activeRect.width() - cropW) / 2;
        int cropH = (int) Math.floor(activeRect.height() / zoom);
        int top = (activeRect.height() - cropH) / 2;
        int right = left + cropW;
        int bottom = top + cropH;
        LogUtil.logInfo(TAG, String.format("crop region(left=%d, top=%d, right=%d, bottom=%d) zoom(%.2f)",
                left, top, right, bottom, zoom));
        Rect crop = new Rect(left, top, right, bottom);
        requestBuilderB.set(CaptureRequest.SCALER_CROP_REGION, crop);
        // Maps zoom linearly from [zoomMin, zoomMax] onto [100, 492]. Example: with zoomMin 1,
        // zoomMax 5 and zoom 2, the result is (1*392)/4 + 100 = 198. The value is only returned,
        // not used here.
        zoomXpos = ((zoom - zoomMin) * 392) / ((float) (zoomMax - zoomMin)) + 100;

        try {
            // The new crop takes effect only through this repeating request, which is rebuilt from
            // the updated builder.
            sessionB.setRepeatingRequest(requestBuilderB.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return zoomXpos;
    }
}
