package app.camera;

import static com.gardario.android.sdk.SdkLifecycleTest.await;
import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.PartyLineTest;
import com.gardario.android.anywhere.component.AdjustCameraView;
import com.gardario.android.anywhere.component.WhiteBalanceView;
import com.gardario.android.sdk.SdkLifecycleTest;
import com.gardario.android.sdk.TVUAnywhereSDK;
import com.gardario.android.stubs.engine.ShadowTVUEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.FrameProcessor;
import app.util.RawFrame;
import render.FrameRenderer;

/** Camera jobs on the preview screen of a phone with a rear and a front Camera2 camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.RecordingSession.class)
public class CameraTest {

    /** The capture session of Robolectric, keeping the last request the program handed to the camera. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class RecordingSession extends ShadowCameraCaptureSessionImpl {
        static volatile CaptureRequest last;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback cb, Handler h) {
            last = request;
            return 1;
        }
    }

    private ActivityController<TvuPreviewActivity> screen;

    static CameraCharacteristics camera(int facing, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(LENS_FACING, facing);
        s.set(REQUEST_AVAILABLE_CAPABILITIES, new int[0]);
        s.set(SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        s.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4f});
        s.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 4f));
        s.set(FLASH_INFO_AVAILABLE, flash);
        s.set(CONTROL_MAX_REGIONS_AF, 1);
        s.set(CONTROL_MAX_REGIONS_AE, 1);
        s.set(CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        s.set(CONTROL_AWB_AVAILABLE_MODES, new int[]{0, 1, 2, 3, 5, 6});
        StreamConfiguration[] sizes = {
                new StreamConfiguration(ImageFormat.YUV_420_888, 1920, 1080, false),
                new StreamConfiguration(ImageFormat.YUV_420_888, 1280, 720, false),
                new StreamConfiguration(ImageFormat.PRIVATE, 1920, 1080, false)};
        StreamConfigurationDuration[] none = {};
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes, none, none, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, false));
        return c;
    }

    @Before
    public void open() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).addCamera("0", camera(LENS_FACING_BACK, true));
        shadowOf(manager).addCamera("1", camera(LENS_FACING_FRONT, false));
        RecordingSession.last = null;
        next(() -> screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup());
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    private final TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();

    /** The repeating request the next camera session starts with, after the action and the screen's answer to it. */
    static CaptureRequest next(Runnable action) throws InterruptedException {
        Object old = Camera2Preview.getInstance().captureSession;
        RecordingSession.last = null;
        action.run();
        await(() -> RecordingSession.last != null && Camera2Preview.getInstance().captureSession != null
                && Camera2Preview.getInstance().captureSession != old);
        CaptureRequest first = RecordingSession.last;
        shadowOf(Looper.getMainLooper()).idle();
        return first;
    }

    /** The rear camera is open; a switch reopens the front one; without a front camera it is refused. */
    @Test
    public void switchCamera() throws Exception {
        assertEquals("0", RecordingSession.last.getLogicalCameraId());
        assertEquals("1", next(() -> assertTrue(sdk.tvuSwitchCamera(1))).getLogicalCameraId());
        assertEquals("0", next(() -> assertTrue(sdk.tvuSwitchCamera(0))).getLogicalCameraId());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");
        assertFalse(sdk.tvuSwitchCamera(1));
    }

    /** True turns the torch on, false off. */
    @Test
    public void torch() throws Exception {
        assertTrue(sdk.tvuOperateFlash(true));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) RecordingSession.last.get(CaptureRequest.FLASH_MODE));
        sdk.tvuOperateFlash(false);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) RecordingSession.last.get(CaptureRequest.FLASH_MODE));
    }

    /** A cell of the 10 x 10 focus grid becomes the AF and AE region on the 4000 x 3000 sensor. */
    @Test
    public void focus() {
        assertTrue(sdk.submitFocusArea(new Rect(2, 3, 3, 4)));
        CaptureRequest r = RecordingSession.last;
        assertEquals(new Rect(800, 900, 1200, 1200), r.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
        assertEquals(new Rect(800, 900, 1200, 1200), r.get(CaptureRequest.CONTROL_AE_REGIONS)[0].getRect());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) r.get(CaptureRequest.CONTROL_AF_MODE));
    }

    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Dragging the focus mark up to its end gives the camera its highest exposure; the SDK's exposure step is
     * rounded to whole compensation steps and clamped to the camera's range.
     */
    @Test
    public void exposure() {
        View surface = screen.get().findViewById(R.id.surface_view);
        touch(surface, MotionEvent.ACTION_DOWN, 100, 400);
        for (int y = 385; y > -200; y -= 15) {
            touch(surface, MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(surface, MotionEvent.ACTION_UP, 100, -200);
        assertEquals(6, (int) RecordingSession.last.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        sdk.setCameraExposure(150); // in 0.01 EV: 1.5 EV is 4.5 steps of 1/3 EV, rounded down
        assertEquals(4, (int) RecordingSession.last.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        sdk.setCameraExposure(-1000);
        assertEquals(-6, (int) RecordingSession.last.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    /** The control panel's exposure slider at its top gives the camera its highest exposure. */
    @Test
    public void exposureSlider() {
        AdjustCameraView slider = new AdjustCameraView(screen.get(), null);
        slider.setSelectType("EXPOSURE");
        slider.setVerticalSeekBarProgress(100);
        assertEquals(6, (int) RecordingSession.last.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    }

    /** The zoom slider zooms the camera and the sent picture; the light slider at its top lights the screen fully. */
    @Test
    public void zoomAndBrightness() {
        AdjustCameraView slider = new AdjustCameraView(screen.get(), null);
        slider.setSelectType("ZOOM");
        slider.setVerticalSeekBarProgress(70); // 1x + 70% of the way to the sensor's 4x
        assertEquals(3.1f, RecordingSession.last.get(CaptureRequest.CONTROL_ZOOM_RATIO), 0.001f);
        assertEquals(3.1f, FrameProcessor.getZoomScale(), 0.001f);
        slider.setSelectType("LIGHT");
        slider.setVerticalSeekBarProgress(100);
        assertEquals(1f, screen.get().getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** The camera's white balance modes are listed; picking daylight sets it and keeps it. */
    @Test
    public void whiteBalance() {
        WhiteBalanceView list = new WhiteBalanceView(screen.get(), null);
        screen.get().addContentView(list, new ViewGroup.LayoutParams(200, 800));
        list.refreshSupportedModes();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = list.findViewById(R.id.recycler_wb);
        assertEquals(5, items.getAdapter().getItemCount()); // auto, incandescent, fluorescent, daylight, cloudy
        items.getChildAt(3).findViewById(R.id.img_wb_icon).performClick();
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, (int) RecordingSession.last.get(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, screen.get()
                .getSharedPreferences("av_config_pre", Context.MODE_PRIVATE).getInt("WB", 0));
    }

    /**
     * The resolution panel offers what the camera has; a choice restarts capture at that size and frame rate
     * (25 below 30); a size the camera lacks falls back to 720p.
     */
    @Test
    public void resolutionAndFrameRate() throws Exception {
        screen.get().findViewById(R.id.button_resolution).performClick();
        RadioGroup sizes = screen.get().findViewById(R.id.resolutionSelector);
        assertEquals(2, sizes.getChildCount());
        assertEquals("1080P", ((RadioButton) sizes.getChildAt(0)).getText());
        next(() -> ((RadioButton) sizes.getChildAt(0)).setChecked(true));
        await(() -> Arrays.equals(new Object[]{1920, 1080, 30, false}, ShadowTVUEngine.config("sendFormatInput")));
        assertEquals(1920, Camera2Preview.getInstance().imageReader.getWidth());
        RadioGroup rates = screen.get().findViewById(R.id.frameRateSelector);
        ((RadioButton) rates.getChildAt(0)).setChecked(true); // 25
        await(() -> Arrays.equals(new Object[]{1920, 1080, 25, false}, ShadowTVUEngine.config("sendFormatInput")));
        sdk.tvuSetParameters(3840, 2160, 30);
        sdk.sendMessageToRestartEncoder();
        await(() -> Arrays.equals(new Object[]{1280, 720, 30, false}, ShadowTVUEngine.config("sendFormatInput")));
    }

    /** The settings panel's transport mode TCP reaches the engine at the SDK's next start. */
    @Test
    public void transportMode() {
        View mode = screen.get().findViewById(R.id.mode_LinearLayout);
        touch(mode, MotionEvent.ACTION_DOWN, 1, 1);
        touch(mode, MotionEvent.ACTION_UP, 1, 1);
        RadioGroup choices = (RadioGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.mode_id)).getChildAt(0);
        ((RadioButton) choices.getChildAt(0)).setChecked(true); // Off (TCP)
        SdkLifecycleTest.restart(RuntimeEnvironment.getApplication());
        assertEquals(0, ShadowTVUEngine.config("SetModeType")[0]);
    }

    /**
     * A camera frame as Camera2Preview's image listener hands it to the SDK (message 2 on the handler it was set up
     * with): Robolectric's ImageReader gives images without planes, so the frame enters here.
     */
    private static void cameraFrame() {
        Camera2Preview camera = Camera2Preview.getInstance();
        byte[] nv12 = new byte[1280 * 720 * 3 / 2];
        Arrays.fill(nv12, 0, 1280 * 720, (byte) 200);
        Arrays.fill(nv12, 1280 * 720, nv12.length, (byte) 128);
        camera.handler.obtainMessage(2, Integer.parseInt(camera.cameraId), 0, nv12).sendToTarget();
    }

    /**
     * The next frame after the request is saved as DCIM/Anywhere/IMG_<time>.jpg and announced to the screen.
     * (The JPEG encoder is native code that Robolectric does not run, so the file stays empty here.)
     */
    @Test
    public void snapshot() throws Exception {
        List<String> shots = new CopyOnWriteArrayList<>();
        screen.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shots.add(intent.getStringExtra("THUMBNAIL_PATH"));
            }
        }, new IntentFilter("SHOW_THUMBNAIL_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        sdk.tvuTakePicture();
        cameraFrame();
        await(() -> !shots.isEmpty());
        File jpeg = new File(shots.get(0));
        assertTrue(jpeg.exists());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Anywhere"),
                jpeg.getParentFile().getCanonicalFile());
        assertTrue(jpeg.getName(), jpeg.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
    }

    /**
     * With beauty on, capture restarts with the camera drawing into the filter's GL texture instead of the
     * frame reader; off, it goes back. (The GL filter itself does not run under Robolectric.)
     */
    @Test
    public void beauty() throws Exception {
        assertTrue(RecordingSession.last.containsTarget(Camera2Preview.getInstance().previewSurface));
        CaptureRequest on = next(sdk::openBeauty);
        assertTrue(sdk.isBeauty());
        assertFalse(on.containsTarget(Camera2Preview.getInstance().previewSurface));
        CaptureRequest off = next(sdk::closeBeauty);
        assertFalse(sdk.isBeauty());
        assertTrue(off.containsTarget(Camera2Preview.getInstance().previewSurface));
    }

    /** A frame shorter than its stated size (the camera still sends the old size) is skipped, not drawn from empty planes. */
    @Test
    public void shortFrame() {
        FrameRenderer renderer = new FrameRenderer(new GLSurfaceView(screen.get()));
        RawFrame frame = new RawFrame();
        frame.frameWidth = 1280;
        frame.frameHeight = 720;
        frame.colorFormat = RawFrame.FMT_I420;
        frame.inUseBuff = new byte[640 * 480 * 3 / 2];
        try {
            renderer.updateFrame(frame);
            renderer.onDrawFrame(null);
        } finally {
            FrameRenderer.useSurfaceTexture = true;
        }
    }

    /**
     * A USB video camera plugged in while the screen is open is opened by the screen's USB camera manager; capture
     * switches to it and its frames reach the engine. Unplugged, capture goes back to the built-in camera;
     * plugged in again, its frames flow once the UVC watchdog has re-attached the frame handler.
     */
    @Test
    public void uvcCamera() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbDevice webcam = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 14, 1, 0,
                "Webcam maker", "Webcam", "1.0", new UsbConfiguration[0], "1", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // the phone's H.264 encoder (StartedApp's phone has an AAC one only): what reaches the engine is sent video
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 1280 * 720 * 3 / 2,
                (in, out) -> out.put(in)));
        shadowOf(usb).addOrUpdateUsbDevice(webcam, true);
        screen.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, webcam));
        await(sdk::isUvcWorking);
        await(() -> ShadowTVUEngine.framesSent(1) > 3);
        shadowOf(usb).removeUsbDevice(webcam);
        assertEquals("0", next(() -> screen.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, webcam))).getLogicalCameraId());
        await(() -> !sdk.isUvcWorking());
        // plugged in again: the screen's watchdog hands the manager the frame handler that the unplugging dropped
        long sent = ShadowTVUEngine.framesSent(1);
        shadowOf(usb).addOrUpdateUsbDevice(webcam, true);
        screen.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, webcam));
        PartyLineTest.waitFor(() -> ShadowTVUEngine.framesSent(1) > sent + 3);
    }

    /**
     * Nothing in the program opens two cameras. With the two-camera flag up (as an opener would leave it), white
     * balance and zoom go to the pair, not to the single camera; the next restart closes the pair and the single
     * camera takes the white balance chosen meanwhile.
     */
    @Test
    public void dualCamera() throws Exception {
        CameraController2 cameras = CameraController2.getInstance();
        CaptureRequest single = RecordingSession.last;
        cameras.twoCameras = true;
        cameras.setWhiteBalanceMode(CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
        assertEquals(0f, cameras.computeZoom(4f, 1f, 2f), 0f); // camera B of the pair is not open
        assertSame(single, RecordingSession.last);
        CaptureRequest reopened = next(() -> sdk.tvuSwitchCamera(0));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, (int) reopened.get(CaptureRequest.CONTROL_AWB_MODE));
        assertFalse(cameras.twoCameras);
    }
}
