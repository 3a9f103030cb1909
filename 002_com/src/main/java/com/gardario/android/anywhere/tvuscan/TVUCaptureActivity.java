/*
 * Runs a barcode scan screen that reads codes from live camera frames through ML Kit or from a
 * picked gallery image, and also offers a form for typing an 8-character code plus a phone number
 * and extra text to request pairing. Camera frames are processed in mode 1, where a code counts
 * only if its box lies inside the framing rectangle; gallery bitmaps use mode 0, which takes the
 * whole image. Both paths end in barcodeResultListener, which dispatches by mode; found text goes
 * first to QrCodeParser.parseAndConnect, and only if that returns false is it sent back to the
 * caller through setResult before finish. Camera start is retried every 500 ms up to a limit, and
 * the lifecycle methods create, pause and stop the processor, camera, beeper and WifiStateManager
 * in step.
 */
package com.gardario.android.anywhere.tvuscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.barcode.Barcode;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;
import com.gardario.android.anywhere.tvuscan.base.camera.CameraSource;
import com.gardario.android.anywhere.tvuscan.base.processor.BarcodeProcessor;
import com.gardario.android.anywhere.tvuscan.base.processor.BarcodeResultListener;
import com.gardario.android.anywhere.tvuscan.mlkit.CameraSourcePreview;
import com.gardario.android.anywhere.tvuscan.mlkit.MlKitCameraSource;
import com.gardario.android.anywhere.tvuscan.mlkit.barcode.MlKitBarcodeProcessor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描主页面
 */
public class TVUCaptureActivity extends AppCompatActivity {
    private static final String TAG = "TVUCaptureActivity";
    private static final int RC_HANDLE_CAMERA_PERM = 1;
    private static final int REQUEST_CODE_GALLERY = 1;

    /**
     * hasAllPermissions and requestMissingPermissions both iterate this array, so adding an entry
     * here makes it required before the camera starts.
     */
    private static final String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};

    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    /*扫描框*/
    private ViewfinderGraphic framingRectHelper;

    /**
     * Created once in startBarcodeDetection and set back to null when starting it throws
     * IOException; the next startBarcodeDetection call then builds a new one.
     */
    private CameraSource<ByteBuffer> cameraSource = null;
    /**
     * Replaced by a new instance on every startBarcodeDetection call, with the old one stopped
     * first; the frame listener reads this field on each frame, so frames always reach the current
     * instance.
     */
    private BarcodeProcessor<List<Barcode>> barcodeProcessor = null;

    /**
     * 标识当前页面是否处于resume状态
     */
    public boolean resumed = false;

    /**
     * Set from the gallery result; while it is non-null, camera-region results are ignored, and
     * onResume processes it again.
     */
    private Uri imageUri;

    /**
     * Captured in onCreate; onResume reads its REQUEST_URL, REQUEST_PARAMS and
     * SCAN_WIDTH/SCAN_HEIGHT extras.
     */
    private Intent launchIntent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.info(TAG, "onCreate ");
        setContentView(R.layout.tvu_scan_capture);
        cameraPreview = findViewById(R.id.preview_view);
        graphicOverlay = findViewById(R.id.graphic_overlay);
        framingRectHelper = new ViewfinderGraphic(graphicOverlay);

        pairLayout = findViewById(R.id.pair_layout);
        codeEditText = findViewById(R.id.et_enter_code);
        phoneEditText = findViewById(R.id.et_enter_phone);
        extraEditText = findViewById(R.id.et_enter_extra);
        extraInfoLayout = findViewById(R.id.extra_info_layout);
        applyPairButton = findViewById(R.id.btn_apply_pair);
        nextStepButton = findViewById(R.id.btn_next_step);

        scanBottomLayout = findViewById(R.id.scan_bottom_layout);
        scanQrButton = findViewById(R.id.btn_scan_qr);
        inputLicenseButton = findViewById(R.id.btn_input_license);

        launchIntent = getIntent();

        // Prepared in onResume, closed in onPause, and used to beep and vibrate when a code is
        // accepted.
        scanSession = new BeepVibrator(this);

        // Rejects the whole inserted chunk if any character in it is a surrogate (for example half
        // of an emoji pair) or an OTHER_SYMBOL: returning "" drops the insertion and returning
        // null keeps it unchanged. Pasting "ab😀" therefore inserts nothing, not even "ab".
        InputFilter blockTextFilter = new InputFilter() {
            // 不支持特殊字符&表情等
            @Nullable
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int index = start; index < end; index++) {
                    int type = Character.getType(source.charAt(index));
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }
                return null;
            }
        };
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty fields use the small size, likely so the hint fits, and typed text uses
                // 24; the phone and extra fields repeat this rule.
                if (TextUtils.isEmpty(s)) {
                    codeEditText.setTextSize(12);
                } else {
                    codeEditText.setTextSize(24);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    phoneEditText.setTextSize(12);
                } else {
                    phoneEditText.setTextSize(24);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The symbol filter runs before the 128-character cap, so rejected chunks never count
        // toward the length.
        extraEditText.setFilters(new InputFilter[]{blockTextFilter, new InputFilter.LengthFilter(128)});
        extraEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    extraEditText.setTextSize(12);
                } else {
                    extraEditText.setTextSize(24);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Accepts an empty source, which is what deletions send, or a chunk made only of ASCII
        // letters and digits; any other chunk is dropped whole, so pasting "ab-1" adds nothing.
        // The LengthFilter then caps the field at 8.
        codeEditText.setFilters(new InputFilter[]{new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) {
                    return source;
                }
                if (source.toString().matches("[a-zA-Z0-9]+")) {
                    return source;
                }
                return "";
            }
        }, new InputFilter.LengthFilter(8)});

        applyPairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairingClient.hideKeyboard(TVUCaptureActivity.this);
                // 提交绑定数据, 包含请求地址, 码和手机号码
                String code = codeEditText.getText().toString().trim();
                String phone = phoneEditText.getText().toString().trim();
                String extraInfo = extraEditText.getText().toString().trim();
                // Because the filter caps input at 8, this check in effect requires all 8
                // characters. The request URL and params come from the launch intent in onResume
                // and are null if those extras were missing.
                if (TextUtils.isEmpty(code) || code.length() != 8) {
                    Toast.makeText(TVUCaptureActivity.this, R.string.str_input_valid_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                new PairingClient.PairTask(TVUCaptureActivity.this, null).execute(requestUrl, requestParams, code, phone, extraInfo);
            }
        });
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairingClient.hideKeyboard(TVUCaptureActivity.this);
                // Makes the scan tab active: it shows the overlay, hides the pairing form,
                // unpauses the camera, and swaps the two buttons' icons and colours.
                graphicOverlay.setVisibility(View.VISIBLE);
                pairLayout.setVisibility(View.GONE);
                setCameraPaused(false);
                scanQrButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_light, 0, 0);
                scanQrButton.setTextColor(getResources().getColor(R.color.button_below_text));
                inputLicenseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_input_white, 0, 0);
                inputLicenseButton.setTextColor(getResources().getColor(android.R.color.white));
            }
        });
        inputLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairingClient.hideKeyboard(TVUCaptureActivity.this);
                // Making the overlay invisible also stops camera-region results, because the
                // listener and getBarcodeRectInPreview both check its visibility. The camera is
                // paused as well.
                graphicOverlay.setVisibility(View.INVISIBLE);
                pairLayout.setVisibility(View.VISIBLE);
                setCameraPaused(true);
                scanQrButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_white, 0, 0);
                scanQrButton.setTextColor(getResources().getColor(android.R.color.white));
                inputLicenseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_input_light, 0, 0);
                inputLicenseButton.setTextColor(getResources().getColor(R.color.button_below_text));
            }
        });

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PairingClient.hideKeyboard(TVUCaptureActivity.this);
                // This is the only shown place that makes scanBottomLayout visible; afterward the
                // screen looks the same as after pressing the scan button.
                extraInfoLayout.setVisibility(View.INVISIBLE);
                graphicOverlay.setVisibility(View.VISIBLE);
                scanBottomLayout.setVisibility(View.VISIBLE);
                pairLayout.setVisibility(View.GONE);
                setCameraPaused(false);

                scanQrButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_light, 0, 0);
                scanQrButton.setTextColor(getResources().getColor(R.color.button_below_text));
                inputLicenseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_input_white, 0, 0);
                inputLicenseButton.setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        galleryImageView = findViewById(R.id.image_pick_gallery);
        galleryImageView.setVisibility(View.VISIBLE);
        galleryImageView.setOnClickListener(view -> openImagePicker());

        pairLayout.setVisibility(View.INVISIBLE);  // 默认显示扫码页,隐藏激活码输入框 和 附加信息输入框
        scanBottomLayout.setVisibility(View.INVISIBLE);
        // The same singleton receives onActivityResume, onActivityPause and onActivityDestroy from
        // this activity's lifecycle methods.
        WifiStateManager.getInstance().init(this);
        WifiStateManager.getInstance().prepareDialogs();
        // This only builds the camera source and processor; the camera itself is started by
        // startCameraSource, which onResume calls.
        if (hasAllPermissions()) {
            startBarcodeDetection();
        } else {
            requestMissingPermissions();
        }
    }

    /**
     * Does not check permission itself, so onResume can build the source even before the camera
     * permission is granted.
     */
    private void startBarcodeDetection() {
        if (cameraSource == null) {
            cameraSource = new MlKitCameraSource(this, graphicOverlay);
            // 相机帧只在扫码框区域内识别 (模式 1)
            cameraSource.setFrameListener(buffer -> {
                Size frameSize = cameraSource.getPreviewSize();
                barcodeProcessor.processByteBuffer(buffer, frameSize.getWidth(), frameSize.getHeight(),
                        cameraSource.getRotation(), graphicOverlay, 1);
            });
            // Gives the overlay the framing graphic; that graphic's coordinate translation and
            // framing rect are later used for the region test.
            graphicOverlay.setTargetViewGraphic(framingRectHelper);
        }

        if (barcodeProcessor != null) {
            barcodeProcessor.stop();
        }
        barcodeProcessor = new MlKitBarcodeProcessor();
        barcodeProcessor.setResultListener(barcodeResultListener);
    }

    /**
     * Handles mode 0 (gallery image) results. Clearing imageUri first lets camera-region results
     * count again.
     */
    private void onBarcodesDetected(List<Barcode> results, GraphicOverlay graphicOverlay) {
        imageUri = null;
        // A gallery image with no code ends the scan: it returns RESULT_OK with the failure text
        // as SCAN_RESULT and wrong_format false.
        if (results.isEmpty()) {
            Intent intent = new Intent(getIntent().getAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra("wrong_format", false);
            intent.putExtra("SCAN_RESULT", "decode qrcode failure");
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }
        // Only the first detected code is used. A null raw value returns early, and the camera
        // stays paused from detectBarcodeFromImageUri.
        Barcode barcode = results.get(0);
        String content = barcode.getRawValue();
        if (content == null) {
            LogUtils.info(TAG, "onSuccess: the barcode contains nothing.");
            return;
        }
        setCameraPaused(true);
        if (scanSession != null) {
            scanSession.playBeepSoundAndVibrate();
        }
        // When the parser returns true it has consumed the content itself, so the activity stays
        // open and returns no result.
        if (QrCodeParser.parseAndConnect(content)) {
            return;
        }
        returnScanResult(content);
    }

    private void returnScanResult(String content) {
        // The reply reuses the launching intent's action. Phone and extra text are sent untrimmed,
        // unlike the trimmed values the pair button submits.
        Intent returnIntent = new Intent(getIntent().getAction());
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        returnIntent.putExtra("SCAN_RESULT", content);
        returnIntent.putExtra("EXTRA_PHONE_NUMBER", phoneEditText.getText().toString());
        returnIntent.putExtra("EXTRA_INTRODUCE_INFO", extraEditText.getText().toString());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Handles mode 1 (camera frame) results. It accepts the first code only when its box is fully
     * inside the framing rectangle; otherwise it returns and scanning continues on later frames.
     */
    private void onRegionBarcodesDetected(List<Barcode> results, GraphicOverlay graphicOverlay) {
        if (results.isEmpty()) {
            return;
        }
        // While a gallery image URI is set, camera frame results are skipped so they can't
        // override the image result. The URI is cleared once the image result arrives or when
        // loading the image fails.
        if (imageUri != null) {
            // 正在识别相册图片时忽略相机帧
            return;
        }
        Barcode barcode = results.get(0);
        String content = barcode.getRawValue();
        if (content == null) {
            LogUtils.info(TAG, "onSuccess: the barcode contains nothing.");
            return;
        }
        targetRegion = getFramingRectInPreview();
        RectF barcodeRect = getBarcodeRectInPreview(barcode);
        // A null barcode rect, which happens when the overlay is hidden, rejects the code; a null
        // target region, which happens before the frame is ready, accepts it. For example, target
        // (100,200,500,600) contains box (120,250,480,560), but box (80,250,480,560) crosses the
        // left edge and is skipped.
        boolean inRegion = barcodeRect != null && (targetRegion == null || targetRegion.contains(barcodeRect));
        if (!inRegion) {
            LogUtils.info(TAG, "onSuccess: not in region. Target region = " + targetRegion + ", bound = " + barcodeRect);
            return;
        }

        setCameraPaused(true);
        if (scanSession != null) {
            scanSession.playBeepSoundAndVibrate();
        }
        if (QrCodeParser.parseAndConnect(content)) {
            return;
        }
        returnScanResult(content);
    }

    /**
     * Maps the barcode's image-space bounding box into the overlay's coordinates through the
     * framing graphic, so it can be compared with the framing rectangle.
     */
    private RectF getBarcodeRectInPreview(Barcode barcode) {
        if (framingRectHelper == null || graphicOverlay.getVisibility() != View.VISIBLE) {
            return null;
        }
        RectF boundingBox = new RectF(barcode.getBoundingBox());
        float left = framingRectHelper.translateX(boundingBox.left);
        float right = framingRectHelper.translateX(boundingBox.right);
        // min/max keep left <= right even if translateX reverses horizontal order; for example,
        // translated values 290 and 250 give left 250 and right 290.
        boundingBox.left = Math.min(left, right);
        boundingBox.right = Math.max(left, right);
        boundingBox.top = framingRectHelper.translateY(boundingBox.top);
        boundingBox.bottom = framingRectHelper.translateY(boundingBox.bottom);
        return boundingBox;
    }

    /**
     * Counts start attempts since the camera last started; reset to 0 only when the camera is
     * confirmed running.
     */
    private int retryCount = 0;

    private void startCameraSource() {
        // Every call counts as an attempt, including calls from onResume and from scheduled
        // retries every 500 ms. The 11th call since the camera last started shows the dialog
        // instead of trying again.
        if (retryCount >= 10) {
            // 重试次数用尽, 弹窗提示
            showCameraErrorDialog();
            return;
        }
        retryCount++;
        if (cameraSource != null) {
            // A running camera needs no start, but the call has already been counted above.
            if (cameraSource.isRunning()) {
                return;
            }
            LogUtils.error(TAG, "startCameraSource: " + retryCount);
            try {
                if (cameraPreview == null) {
                    LogUtils.error(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    LogUtils.error(TAG, "resume: graphOverlay is null");
                }
                // Matches the pause state to the overlay, so a camera started while the pairing
                // form is shown stays paused.
                boolean paused = graphicOverlay == null || graphicOverlay.getVisibility() != View.VISIBLE;
                setCameraPaused(paused);
                cameraPreview.start(cameraSource, graphicOverlay);
                if (!cameraSource.isRunning()) {
                    scheduleCameraRetry();
                } else {
                    retryCount = 0;
                }
            } catch (IOException e) {
                // After an IOException the source is released and dropped with no retry; scheduled
                // retries do nothing until startBarcodeDetection rebuilds it.
                LogUtils.errorWithThrowable(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            } catch (RuntimeException e) {
                LogUtils.error(TAG, "Unexpected error initializing camera " + e.getMessage());
                if (!cameraSource.isRunning()) {
                    scheduleCameraRetry();
                }
            }
        }
    }

    /**
     * Both the OK button and cancelling the dialog close the activity.
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> finish());
        builder.setOnCancelListener(dialog -> finish());
        builder.show();
    }

    private void scheduleCameraRetry() {
        // Removing the pending retry first keeps at most one queued at a time.
        mainHandler.removeCallbacks(startCameraRunnable);
        mainHandler.postDelayed(startCameraRunnable, 500);
    }

    /**
     * Unpauses the camera; posted by restartPreviewAfterDelay and removed in onPause.
     */
    private final Runnable restartPreviewRunnable = () -> setCameraPaused(false);

    /**
     * 自己创建的hanlder
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result comes back in onActivityResult under REQUEST_CODE_GALLERY.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_GALLERY);
    }

    /**
     * Runs from onActivityResult and again from onResume. Android calls onActivityResult before
     * onResume, so the image is processed again by the processor that onResume creates.
     */
    private void detectBarcodeFromImageUri() {
        LogUtils.debug(TAG, "Try reload and detect image");
        try {
            if (imageUri == null) {
                return;
            }
            // Loads the picked image as a bitmap with its orientation applied; a null result
            // returns silently.
            Bitmap imageBitmap = ExifBitmapLoader.loadOriented(getContentResolver(), imageUri);
            if (imageBitmap == null) {
                return;
            }
            if (barcodeProcessor != null) {
                // Pausing the camera stops new frames while the image is processed; the result
                // comes back through the listener in mode 0.
                setCameraPaused(true);
                // 相册图片识别全图 (模式 0)
                barcodeProcessor.processBitmap(imageBitmap, graphicOverlay, 0);
            } else {
                LogUtils.error(TAG, "Null imageProcessor, please check adb logs for imageProcessor creation error");
            }
        } catch (IOException e) {
            LogUtils.error(TAG, "Error retrieving saved image");
            // Clearing the URI on a load failure lets camera-region results be accepted again.
            imageUri = null;
        }
    }


    /**
     * 扫码相关变量以及函数定义
     */
    private EditText codeEditText;
    private EditText phoneEditText;
    private View pairLayout;  // 配对页布局
    private Button applyPairButton;  // 点击发起配对请求
    private Button nextStepButton;  // 点击后隐藏附加信息, 回到扫码页面
    private View scanBottomLayout;  // 扫码页面显示扫码二维码 下面一排按钮
    private Button scanQrButton;  // 扫码二维码按钮
    private Button inputLicenseButton;  // 输入激活码按钮
    private EditText extraEditText;  // 输入额外信息
    private View extraInfoLayout;  // 附加信息布局
    private ImageView galleryImageView;  // 相册图标
    private BeepVibrator scanSession;
    /**
     * Recomputed on every camera-region result from getFramingRectInPreview.
     */
    private RectF targetRegion;  // 扫码框范围
    /**
     * Both come from launch-intent extras in onResume and are passed unchanged to PairTask.
     */
    private String requestUrl;
    private String requestParams;
    /**
     * Cache for getFramingRectInPreview: filled on the first successful lookup and then reused;
     * nothing shown resets it.
     */
    private RectF framingRect;


    private final BarcodeResultListener<List<Barcode>> barcodeResultListener =
            new BarcodeResultListener<List<Barcode>>() {
                @Override
                public void onSuccess(@NonNull List<Barcode> results,
                                      @NonNull GraphicOverlay graphicOverlay,
                                      int detectMode) {
                    // Both static flags suppress all results, in either mode, while pairing
                    // handling or Wi-Fi enabling is underway.
                    if (QrCodeParser.handled || WifiStateManager.wifiEnabling) {
                        return;
                    }
                    // 模式 0: 识别全图, 模式 1: 只识别扫码框区域
                    if (TVUCaptureActivity.this.graphicOverlay.getVisibility() != View.VISIBLE
                            && detectMode == 1) {
                        return;
                    }
                    if (detectMode == 0) {
                        onBarcodesDetected(results, graphicOverlay);
                    } else if (detectMode == 1) {
                        onRegionBarcodesDetected(results, graphicOverlay);
                    }
                }

                @Override
                public void onFailure(@NonNull Exception e) {
                    // Failures are only logged; scanning continues on later frames.
                    LogUtils.error(TAG, "Barcode detection failed: " + e);
                }
            };

    /**
     * Checks permission again because the retry may run after the permission state changed.
     */
    private final Runnable startCameraRunnable = () -> {
        if (hasAllPermissions()) {
            startCameraSource();
        }
    };

    private String[] getRequiredPermissions() {
        return requiredPermissions;
    }

    /**
     * Returns false at the first missing permission.
     */
    private boolean hasAllPermissions() {
        for (String permission : getRequiredPermissions()) {
            if (!hasPermission(this, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only permissions not yet granted; when none are missing, no request is made.
     */
    private void requestMissingPermissions() {
        List<String> mPermissionList = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!hasPermission(this, permission)) {
                mPermissionList.add(permission);
            }
        }
        if (!mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
            //请求权限方法
            String[] permissions = mPermissionList.toArray(new String[0]);//将List转为数组
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
        }
    }

    /**
     * Logs the result of every check, whether granted or not.
     */
    private static boolean hasPermission(Context context, String permission) {
        int permissionState = ContextCompat.checkSelfPermission(context, permission);
        boolean hasPermission = (permissionState == PackageManager.PERMISSION_GRANTED);
        if (hasPermission) {
            LogUtils.info(TAG, "Permission granted: " + permission);
            return true;
        }
        LogUtils.info(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * Order matters: a new processor is created before the camera starts so frames have a target,
     * and the pending gallery image is processed again after that. Scan-size extras apply only if
     * both exist and are positive, so SCAN_WIDTH 600 with SCAN_HEIGHT 0 leaves the default size.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.info(TAG, "onResume ");
        startBarcodeDetection();
        if (hasAllPermissions()) {
            startCameraSource();
        }
        detectBarcodeFromImageUri();
        resumed = true;
        if (launchIntent != null) {
            requestUrl = launchIntent.getStringExtra("REQUEST_URL");
            requestParams = launchIntent.getStringExtra("REQUEST_PARAMS");
            if (launchIntent.hasExtra("SCAN_WIDTH") && launchIntent.hasExtra("SCAN_HEIGHT")) {
                int scanWidth = launchIntent.getIntExtra("SCAN_WIDTH", 0);
                int scanHeight = launchIntent.getIntExtra("SCAN_HEIGHT", 0);
                if (scanWidth > 0 && scanHeight > 0) {
                    framingRectHelper.setScanSize(scanWidth, scanHeight);
                }
            }
        }
        scanSession.prepare();
        WifiStateManager.getInstance().onActivityResume();
    }

    /**
     * Stops the preview and processor and removes both pending runnables, so no restart or retry
     * runs while the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cameraPreview.stop();
        resumed = false;
        if (barcodeProcessor != null) {
            barcodeProcessor.stop();
        }
        mainHandler.removeCallbacks(restartPreviewRunnable);
        mainHandler.removeCallbacks(startCameraRunnable);
        scanSession.close();
        WifiStateManager.getInstance().onActivityPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate assigns this field, so it is normally non-null here.
        if (cameraPreview != null) {
            cameraPreview.release();
        }
        WifiStateManager.getInstance().onActivityDestroy();
    }

    /**
     * A new call replaces any pending restart; for example, 2000 unpauses the camera two seconds
     * after the last call.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        LogUtils.debug(TAG, "restartPreviewAfterDelay: " + delayMS);
        mainHandler.removeCallbacks(restartPreviewRunnable);
        mainHandler.postDelayed(restartPreviewRunnable, delayMS);
    }


    /**
     * Non-OK results go to super; OK results with another request code or no data are dropped
     * without calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode != REQUEST_CODE_GALLERY) {
            return;
        }
        if (data == null) {
            return;
        }
        imageUri = data.getData();
        detectBarcodeFromImageUri();
    }

    /// 监听用户点击"取消"按钮
    public void onCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * 获取焦点3秒后重置wifi连接标志
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            // A new Handler() uses the calling thread's looper, which is the UI thread here. Each
            // focus gain posts another runnable, and none are removed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (WifiStateManager.wifiEnabling) {
                        LogUtils.debug("TVUPackWifiConn", "reset enable_wifi flag");
                        WifiStateManager.wifiEnabling = false;
                    }
                }
            }, 3000);
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /*
     * 这里是获取预览截图当中的扫描区域的矩形。
     */
    public synchronized RectF getFramingRectInPreview() {
        ViewfinderGraphic helper = framingRectHelper;
        if (helper == null || cameraSource == null) {
            LogUtils.warn(TAG, "getFramingRectInPreview: cal the rect too early.");
            return null;
        }
        if (framingRect == null) {
            Rect rect = helper.getFramingRect();
            if (rect == null) {
                return null;
            }
            framingRect = new RectF(rect);
        }
        return framingRect;
    }



    /**
     * 请求打开/关闭相机预览
     */
    public synchronized void setCameraPaused(boolean paused) {
        if (cameraSource != null) {
            cameraSource.setPaused(paused);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //判断是否已授予相机权限
        LogUtils.info(TAG, "Permission granted!");
        if (hasAllPermissions()) {
            startBarcodeDetection();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
