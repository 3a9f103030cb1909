/*
 * Gets a code for the calling activity in one of three ways: scanning barcodes from the live
 * camera, scanning a picked gallery image, or typing the code in. Live frames go from
 * cameraSource's listener into imageProcessor, and barcodeCallback routes each result by its
 * detectType tag to handleStillImageResult (0) or handleLiveSourceResult (1). An accepted value
 * then goes one of three ways: it is handed to QrCodeParser.parseAndConnect, returned to the
 * caller through returnScanResult, or, in partyline-only mode, passed to AGJoinParty.joinMeeting.
 * Pausing and resuming the camera source goes through setScanningPaused, and runnables posted on
 * the main-looper handler resume scanning or retry the camera start. Until initScanner has created
 * cameraSource, startCameraSource only counts an attempt; checkPermissions in onResume calls both,
 * in that order, once permissions are granted.
 */
package com.gardario.android.anywhere.tvuscan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.mlkit.vision.barcode.Barcode;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.AGJoinParty;
import com.gardario.android.anywhere.agora.AGJoinPartyCallback;
import com.gardario.android.anywhere.agora.AGMessageDialog;
import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;
import com.gardario.android.anywhere.tvuscan.mlkit.CameraSourcePreview;

import app.barcode.BarcodeAnalyzer;
import camera.CameraSource;
import app.util.LogUtil;
import app.wifi.pack.BitmapUtils;
import app.wifi.pack.PackWifiConnector;
import app.wifi.pack.QrCodeParser;
import app.wifi.pack.ScanBeeper;
import app.wifi.pack.TargetViewGraphic;
import app.preview.CameraPreview;
import preview.FrameListener;
import app.ui.WaitingDialog;
import vision.DetectionCallback;
import vision.Detector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The caller receives RESULT_OK with "SCAN_RESULT" and "SCAN_RESULT_FORMAT" extras, RESULT_OK with
 * no data after a party join, or RESULT_CANCELED from onCancel.
 */
public class TVUCaptureActivity extends AppCompatActivity {
    private static final String TAG = "TVUCaptureActivityTag";
    private final boolean scanEnabled = false;
    /**
     * One callback serves both sources. The detectType value is set by whoever started detection:
     * 1 by the frame listener in initScanner and 0 by loadImageFromUri.
     */
    private final DetectionCallback<List<Barcode>> barcodeCallback =
            new DetectionCallback<List<Barcode>>() {
                @Override
                public void onSuccess(
                        @NonNull List<Barcode> barcodes,
                        @NonNull GraphicOverlay graphicOverlay, int detectType) {
                    // No result is handled while QrCodeParser reports a connection or
                    // PackWifiConnector is enabling Wi-Fi. onWindowFocusChanged clears the Wi-Fi
                    // flag 3 s after focus returns.
                    if (QrCodeParser.connected || PackWifiConnector.wifiEnabling) {
                        return;
                    }
                    // detectType: 0 = still image, 1 = live camera frame
                    if (TVUCaptureActivity.this.graphicOverlay.getVisibility() == View.VISIBLE
                            || detectType != 1) {
                        // Reaching here, either the result is not a live frame, or the overlay is
                        // visible, meaning the scan layout is shown. Live frames that arrive while
                        // showInputLayout has hidden the overlay are dropped. A detectType other
                        // than 0 or 1 passes the check above but reaches neither handler.
                        if (detectType == 0) {
                            handleStillImageResult(barcodes, graphicOverlay);
                        } else if (detectType == 1) {
                            handleLiveSourceResult(barcodes, graphicOverlay);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Exception e) {
                    // A failure is only logged; the paused state and any pending image are left as
                    // they were.
                    LogUtil.logDebugWithTag(TAG, "Barcode detection failed: " + e);
                }
            };
    /**
     * Posted by restartPreviewAfterDelay. It resumes scanning and re-enables the back button that
     * the party-join path disables.
     */
    private final Runnable restartPreviewRunnable = () -> {
        setScanningPaused(false);
        setViewEnabled(this.backImageView, true);
    };
    /**
     * Bound to the main looper, so posted runnables and toasts run on the UI thread whichever
     * thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the end of onResume until onPause.
     */
    public boolean isResumed;
    /**
     * Attempts made since the camera last started running. startCameraSource stops retrying at 10
     * and resets the count to 0 on success.
     */
    private int cameraRetryCount = 0;
    /**
     * Permissions are checked again before each retry, so a retry queued after a permission is
     * lost does not try to open the camera.
     */
    private final Runnable restartCameraRunnable = () -> {
        if (hasAllPermissions()) {
            startCameraSource();
        }
    };
    private ImageView backImageView;
    private ImageView cancelImageView;
    private ImageView galleryImageView;
    private View pairLayout;
    private EditText codeEditText, phoneEditText, extraEditText;
    private View extraInfoLayout, scanBottomLayout, scanBottomChildLayout;
    private SharedPreferences configPrefs;
    /**
     * Created once by initScanner and kept across pause and resume. It is set back to null only
     * after an IOException in startCameraSource; while null, setScanningPaused and
     * getFramingRectInPreview do nothing, and the next initScanner creates a new one.
     */
    private CameraPreview<ByteBuffer> cameraSource = null;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    /**
     * Replaced on every initScanner call. The frame listener reads this field at call time, so
     * frames always go to the current analyzer.
     */
    private Detector<List<Barcode>> imageProcessor = null;
    private TextView barcodeTipView;
    private Button applyPairButton, nextStepButton, scanQrButton, inputLicenseButton;
    private TargetViewGraphic framingHelper;
    private WaitingDialog progressHelper;
    /**
     * The gallery image waiting for a still-image result. While it is non-null, live results are
     * ignored and each onResume detects it again.
     */
    private Uri imageUri;
    /**
     * Taken from the "SCAN_CODE_FORMAT" extra, default 0. Zero is QR mode; any other value selects
     * the mode that checks codes with isValidPid.
     */
    private int scanCodeFormat = 0;
    private String requestUrl, requestParams;
    private Intent launchIntent;
    private ScanBeeper beepPlayer;
    /**
     * Time of the last scan accepted by the one-second throttle in partyline-only mode. Throttled
     * scans do not update it.
     */
    private long lastScanTime = 0;
    /**
     * Built on the first mismatch and reused. Its message is formatted only at build time, so it
     * keeps the barcode value from that first mismatch.
     */
    private AlertDialog errorDialog;
    private PermissionsDialogFragment permissionDialog;
    private List<PermissionsDialogFragment.PermissionItem> permissionStates;
    /**
     * scanRegionCache is filled once by getFramingRectInPreview and never reset here; scanRegion
     * holds the value used by the latest region check.
     */
    private RectF scanRegion, scanRegionCache;
    private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    /**
     * Partyline-only mode also needs microphone access; getRequiredPermissions picks between the
     * two arrays.
     */
    private static final String[] CAMERA_AUDIO_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Hiding the overlay does more than change the view: barcodeCallback then drops live frames
     * and translateBoundingBox returns null, so no live code can be accepted in this layout.
     */
    private void showInputLayout() {
        TvuScanUtils.hideKeyboard(this);
        graphicOverlay.setVisibility(View.INVISIBLE);
        pairLayout.setVisibility(View.VISIBLE);
        setScanningPaused(true);

        scanQrButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_white, 0, 0);
        scanQrButton.setTextColor(getResources().getColor(android.R.color.white));
        inputLicenseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_input_light, 0, 0);
        inputLicenseButton.setTextColor(getResources().getColor(R.color.button_below_text));

        // Only the input type and hint follow the mode here. The length limit on codeEditText is
        // fixed once in onCreate.
        updateCodeInputHint();
        updateTipText();
    }

    /**
     * Undoes showInputLayout. Showing the overlay again lets live frames through barcodeCallback;
     * scanning also resumes, provided cameraSource exists.
     */
    private void showScanLayout() {
        TvuScanUtils.hideKeyboard(this);
        extraInfoLayout.setVisibility(View.INVISIBLE);
        graphicOverlay.setVisibility(View.VISIBLE);
        scanBottomLayout.setVisibility(View.VISIBLE);
        pairLayout.setVisibility(View.GONE);

        setScanningPaused(false);
        scanQrButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_light, 0, 0);
        scanQrButton.setTextColor(getResources().getColor(R.color.button_below_text));
        inputLicenseButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tvu_scan_ic_input_white, 0, 0);
        inputLicenseButton.setTextColor(getResources().getColor(android.R.color.white));

        updateTipText();
    }

    private boolean isScanQrMode() {
        return scanCodeFormat == 0;
    }

    /**
     * The tip appears only outside QR mode. Its text depends on the static
     * AppConfig.scanModeSelected flag, which the mode buttons set before they call the layout
     * methods.
     */
    private void updateTipText() {
        if (isScanQrMode()) {
            barcodeTipView.setVisibility(View.GONE);
        } else {
            barcodeTipView.setText(AppConfig.scanModeSelected ? R.string.str_ppstream_scan_pid_to_bind_device : R.string.str_ppstream_input_pid_to_bind_device);
            barcodeTipView.setVisibility(View.VISIBLE);
        }
    }

    private void updateCodeInputHint() {
        codeEditText.setInputType(isScanQrMode() ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        codeEditText.setHint(isScanQrMode() ? R.string.str_enter_code_hint : R.string.str_enter_pid_hint);
    }

    /**
     * A disabled view is shown at 30% opacity rather than hidden, so the layout does not shift.
     */
    private void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.3f);
    }

    /**
     * Runs from onCreate and from every checkPermissions call that finds permissions granted, so
     * it runs on each resume. The camera source and its frame listener are created only once. Each
     * frame is passed on with the current preview size and rotation and with detectType 1.
     */
    private void initScanner() {
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay, scanCodeFormat);
            cameraSource.setListener((FrameListener<ByteBuffer>) imageBuffer -> {
                Size imageSize = cameraSource.getPreviewSize();
                imageProcessor.detectBuffer(imageBuffer, imageSize.getWidth(), imageSize.getHeight(), cameraSource.getRotation(), graphicOverlay, 1);
            });
            graphicOverlay.setTargetViewGraphic(framingHelper);
        }

        // onPause has already released the analyzer, so each resume builds a new BarcodeAnalyzer;
        // releasing here also covers the direct call from onCreate followed by onResume.
        if (imageProcessor != null) {
            imageProcessor.release();
        }

        imageProcessor = new BarcodeAnalyzer(scanCodeFormat);
        imageProcessor.setListener(barcodeCallback);
    }

    /**
     * Clearing imageUri first lets live results through again and stops onResume from detecting
     * the same image again. An image with no barcode ends the activity with RESULT_OK, an empty
     * "SCAN_RESULT" and "wrong_format" set to false.
     */
    private void handleStillImageResult(List<Barcode> barcodes, GraphicOverlay graphicOverlay) {
        imageUri = null;
        if (barcodes.isEmpty()) {
            Intent intent = new Intent(getIntent().getAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra("wrong_format", false);
            intent.putExtra("SCAN_RESULT", "");
            intent.putExtra("SCAN_RESULT_FORMAT", scanCodeFormat);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }

        // Only the first barcode found in a still image is used; unlike the live path, no PID
        // match or region check is applied.
        String rawValue = barcodes.get(0).getRawValue();
        if (rawValue == null) {
            LogUtil.logWarn(TAG, "onSuccess: the barcode contains nothing.");
            return;
        }

        // The camera source is paused before feedback and parsing, so the live path does not also
        // handle a code while this one is being processed.
        setScanningPaused(true);

        if (beepPlayer != null) {
            beepPlayer.beepAndVibrate();
        }

        // When the parser returns false, the raw value goes back to the caller unchanged. When it
        // returns true, the activity stays open.
        if (!QrCodeParser.parseAndConnect(rawValue)) {
            returnScanResult(rawValue);
        }
    }

    /**
     * The result intent reuses the launching intent's action. The phone and extra fields are
     * included even after a camera scan, so they may be empty strings.
     */
    private void returnScanResult(String rawCode) {
        Intent intent = new Intent(getIntent().getAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra("SCAN_RESULT", rawCode);
        intent.putExtra("EXTRA_PHONE_NUMBER", phoneEditText.getText().toString());
        intent.putExtra("EXTRA_INTRODUCE_INFO", extraEditText.getText().toString());
        intent.putExtra("SCAN_RESULT_FORMAT", scanCodeFormat);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Requires a non-null, non-empty string of ASCII letters and digits with at least 16
     * characters. "ABC123" fails on length, "A1B2C3D4E5F6G7H8" passes, and a 20-character
     * alphanumeric value also passes. Typed input, by contrast, must be exactly 16 characters. A
     * null value fails at TextUtils.isEmpty and is never matched against the pattern.
     */
    private boolean isValidPid(String codeStuff) {
        return !TextUtils.isEmpty(codeStuff) && codeStuff.matches("^[a-zA-Z0-9]+$") && codeStuff.length() >= 16;
    }

    /**
     * Steps run in this order: drop empty or gallery-blocked results; pick a barcode; on a
     * mismatch show the error dialog; check the region; pause and beep; then either join a party
     * or parse and return the value.
     */
    private void handleLiveSourceResult(List<Barcode> barcodes, GraphicOverlay graphicOverlay) {
        if (barcodes.isEmpty()) {
            return;
        }

        // While a gallery image is being scanned, live results are ignored. imageUri is cleared
        // when its result arrives or when loading the image throws IOException.
        if (imageUri != null) {
            return;
        }

        LogUtil.logWarn(TAG, "handleLiveSourceResult: barcodes size = " + barcodes.size());

        // The first barcode is the default candidate. In QR mode it is accepted whatever its
        // content.
        Barcode barcode = barcodes.get(0);
        String barcodeValue = barcode.getRawValue();
        LogUtil.logWarn(TAG, "handleLiveSourceResult: isScanQRCode = " + isScanQrMode() + ", checkPidValid = " + isValidPid(barcodeValue) + ", value = " + barcodeValue);

        boolean matched = isScanQrMode() || isValidPid(barcodeValue);
        // Outside QR mode, when the first barcode fails isValidPid, the first later barcode that
        // passes is used. For example, with [QR "hello", a Code 128 of 16 letters and digits], the
        // second is chosen.
        if (!matched) {
            matched = false;
            for (Barcode bcode : barcodes) {
                int valueType = bcode.getValueType();
                int format = bcode.getFormat();
                String rawValue = bcode.getRawValue();
                LogUtil.logWarn(TAG, "handleLiveSourceResult: format = " + format + ", type = " + valueType + ", value = " + rawValue);
                if (isValidPid(rawValue)) {
                    matched = true;
                    barcode = bcode;
                    barcodeValue = rawValue;
                    break;
                }
            }
        }

        // With no match, scanning pauses and a modal dialog opens; only its OK button, through
        // buildErrorDialog, resumes scanning. While the dialog is showing, further mismatches
        // return early.
        if (!matched) {
            setScanningPaused(true);
            if (errorDialog != null && errorDialog.isShowing()) {
                return;
            }

            if (errorDialog == null) {
                errorDialog = buildErrorDialog(getString(R.string.str_ppstream_err_alert_title),
                        String.format(getString(R.string.str_ppstream_err_source_cover_barcode), barcodeValue));
                errorDialog.setCancelable(false);
                errorDialog.setCanceledOnTouchOutside(false);
            }
            errorDialog.show();
            return;
        }

        // A null value can reach this point only in QR mode, because isValidPid rejects null.
        if (barcodeValue == null) {
            LogUtil.logWarn(TAG, "onSuccess: the barcode contains nothing.");
            return;
        }

        // handle the barcode value had been accept.
        this.scanRegion = getFramingRectInPreview();
        RectF bounds = translateBoundingBox(barcode);
        // The translated box must lie fully inside the framing rect. A null box (overlay hidden or
        // no framingHelper) rejects the code. A null region accepts any box. A rejected code does
        // not pause scanning, so the next frame is tried.
        boolean accept = bounds != null && (scanRegion == null || scanRegion.contains(bounds));
        if (!accept) {
            LogUtil.logWarn(TAG, "onSuccess: not in region. Target region = " + scanRegion + ", bound = " + bounds);
            return;
        }

        setScanningPaused(true);

        if (beepPlayer != null) {
            beepPlayer.beepAndVibrate();
        }

        // Partyline-only mode accepts at most one code per second. For example, after an accepted
        // scan at t=5000 ms, a scan at t=5800 is dropped (800 <= 1000) and one at t=6100 is taken
        // (1100 > 1000).
        if (AGApi.getInstance().getPartylineOnlyMode()) {
            long curTime = System.currentTimeMillis();
            if (curTime - lastScanTime <= 1000) {
                LogUtil.logDebugWithTag(TAG, "handleLiveSourceResult: only support scan one code within one second!");
                return;
            }
            lastScanTime = curTime;

            String jumpUrl = AppConfig.parsePartyLink(barcodeValue);
            // The value must turn into a link that contains "join_id". Its join_id query parameter
            // is passed as the join id, and the back button stays disabled until
            // restartPreviewRunnable re-enables it.
            if (!TextUtils.isEmpty(jumpUrl) && jumpUrl.contains("join_id")) {
                String joinParam = Uri.parse(jumpUrl).getQueryParameter("join_id");
                setViewEnabled(backImageView, false);
                AGJoinParty.joinMeeting(this, jumpUrl, joinParam, "", configPrefs, new AGJoinPartyCallback() {
                    @Override
                    public void onShowProgress(String content) {
                        progressHelper.showWithMessage(content);
                    }

                    @Override
                    public void onHideProgress() {
                        progressHelper.dismissSafely();
                    }

                    @Override
                    public void onShowDebugInfo(String msg) {
                        LogUtil.logDebugWithTag(TAG, "onShowDebugInfo: content = " + msg);
                    }

                    @Override
                    public void onPopResultInfo(String msg) {
                        // Toasts are posted to the main-looper handler, so the callback can arrive
                        // on any thread.
                        handler.post(() -> AGMessageDialog.getInstance().showMessageToast(TVUCaptureActivity.this, msg));
                    }

                    @Override
                    public void onPostSuccess() {
                        // On a successful join the activity returns RESULT_OK with no data and
                        // finishes after 800 ms, with scanning kept paused in the meantime.
                        setScanningPaused(true);
                        setResult(Activity.RESULT_OK, null);
                        handler.postDelayed(() -> finish(), 800);
                    }
                });
            } else {
                // An unusable link resumes scanning after 2 s and shows a toast.
                restartPreviewAfterDelay(2000);
                Toast.makeText(this, getString(R.string.str_invalid_party_link_code), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Outside partyline-only mode a live value is handled the same way as a still-image
            // value.
            if (!QrCodeParser.parseAndConnect(barcodeValue)) {
                returnScanResult(barcodeValue);
            }
        }
    }

    /**
     * Maps the barcode's bounding box from image coordinates into overlay coordinates with the
     * framing helper, so it can be compared with the framing rect.
     */
    private RectF translateBoundingBox(Barcode barcode) {
        if (framingHelper == null || graphicOverlay.getVisibility() != View.VISIBLE) {
            return null;
        }
        RectF boundingBox = new RectF(barcode.getBoundingBox());
        float left = framingHelper.translateX(boundingBox.left);
        float right = framingHelper.translateX(boundingBox.right);
        // The two translated x values are put in order with min and max, so left <= right
        // whichever direction translateX maps. The y values are used as translated, without
        // reordering.
        boundingBox.left = Math.min(left, right);
        boundingBox.right = Math.max(left, right);
        boundingBox.top = framingHelper.translateY(boundingBox.top);
        boundingBox.bottom = framingHelper.translateY(boundingBox.bottom);
        return boundingBox;
    }

    private AlertDialog buildErrorDialog(String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 16974393);
        builder.setTitle(title);
        builder.setMessage(content);
        // The OK button is the only way to resume scanning after a mismatch, because onCreate
        // makes the dialog non-cancelable.
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> setScanningPaused(false));
        return builder.create();
    }

    private void startCameraSource() {
        // The retry budget is 10 attempts since the camera last started. Attempts are counted even
        // when cameraSource is null. Once the budget is used up, the dialog shown here finishes the
        // activity on OK or cancel.
        if (cameraRetryCount >= 10) {
            showCameraErrorDialog();
            return;
        }
        // Example: if the camera fails every time, calls 1 to 10 each add one and schedule a retry
        // 500 ms later; call 11 shows the error dialog.
        cameraRetryCount++;
        if (this.cameraSource != null) {
            // An already running source returns at once. The attempt is still counted, and the
            // count is not reset.
            if (cameraSource.isRunning()) {
                return;
            }
            LogUtil.logDebugWithTag(TAG, "startCameraSource: " + cameraRetryCount);

            try {
                if (cameraPreview == null) {
                    LogUtil.logDebugWithTag(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    LogUtil.logDebugWithTag(TAG, "resume: graphOverlay is null");
                }
                // The source starts paused unless the overlay is visible, so opening the camera in
                // the input layout does not run detection.
                setScanningPaused(graphicOverlay == null || graphicOverlay.getVisibility() != View.VISIBLE);
                cameraPreview.start(cameraSource, graphicOverlay);
                if (!cameraSource.isRunning()) {
                    // A start that returns without the source running is retried through the
                    // handler instead of in a loop, and the count is reset only once the source is
                    // running.
                    scheduleCameraRestart();
                } else {
                    cameraRetryCount = 0;
                }
            } catch (IOException e) {
                // After an IOException no retry is scheduled. The source is dropped, and the next
                // checkPermissions (on resume) creates a new one through initScanner.
                LogUtil.logErrorWithThrowable(TAG, "Unable to start camera source.", e);
                cameraSource.releaseCamera();
                cameraSource = null;
            } catch (RuntimeException e) {
                LogUtil.logDebugWithTag(TAG, "Unexpected error initializing camera " + e.getMessage());
                // Runtime errors are retried only when the source did not end up running.
                if (!cameraSource.isRunning()) {
                    scheduleCameraRestart();
                }
            }
        }
    }

    /**
     * OK and cancel both finish the activity without setting a result, so the caller gets the
     * platform default, RESULT_CANCELED.
     */
    private void showCameraErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> finish());
        builder.setOnCancelListener(dialog -> finish());
        builder.show();
    }

    private void scheduleCameraRestart() {
        LogUtil.logInfo(TAG, "reStartCaptureWhenFailed ");
        // Removing the pending runnable first keeps at most one retry queued, and it runs 500 ms
        // after the latest request.
        handler.removeCallbacks(restartCameraRunnable);
        handler.postDelayed(restartCameraRunnable, 500);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        // Views, intent extras, input filters and listeners are set up first. After that come
        // scanner setup (outside partyline-only mode), the layout restored from the static
        // AppConfig flags, partyline-only changes to the UI, and the IGNORE_SHOW preference. Later
        // calls rely on views found earlier.
        super.onCreate(bundle);
        LogUtil.logWarn(TAG, "onCreate ");
        setContentView(R.layout.tvu_scan_capture);
        AppConfig.hideSystemUi(getWindow());
        cameraPreview = findViewById(R.id.preview_view);
        graphicOverlay = findViewById(R.id.graphic_overlay);
        framingHelper = new TargetViewGraphic(graphicOverlay, this);
        pairLayout = findViewById(R.id.pair_layout);
        codeEditText = findViewById(R.id.et_enter_code);
        phoneEditText = findViewById(R.id.et_enter_phone);
        extraEditText = findViewById(R.id.et_enter_extra);
        extraInfoLayout = findViewById(R.id.extra_info_layout);
        applyPairButton = findViewById(R.id.btn_apply_pair);
        nextStepButton = findViewById(R.id.btn_next_step);
        scanBottomLayout = findViewById(R.id.scan_bottom_layout);
        scanBottomChildLayout = findViewById(R.id.scan_bottom_child_layout);
        scanQrButton = findViewById(R.id.btn_scan_qr);
        inputLicenseButton = findViewById(R.id.btn_input_license);
        barcodeTipView = findViewById(R.id.tv_scan_barcode_tip);
        progressHelper = new WaitingDialog(this);
        configPrefs = getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);

        launchIntent = getIntent();
        if (launchIntent != null) {
            scanCodeFormat = launchIntent.getIntExtra("SCAN_CODE_FORMAT", 0);
            LogUtil.logInfo(TAG, "onCreate: curScanCodeFormat = " + scanCodeFormat);
        }

        beepPlayer = new ScanBeeper(this);

        // reject surrogate characters and other symbols such as emoji
        InputFilter inputFilter = new InputFilter() {

            @Nullable
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // One bad character rejects the whole inserted chunk. In Java an emoji such as
                // U+1F642 arrives as two surrogate chars, so pasting "hi" followed by it inserts
                // nothing. Returning null accepts the input unchanged.
                for (int i = start; i < end; i++) {
                    int type = Character.getType(source.charAt(i));
                    if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                        return "";
                    }
                }
                return null;
            }
        };
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty fields shrink to 12 so the hint fits, and typed text grows to 24. The
                // other two fields use the same rule.
                if (TextUtils.isEmpty(charSequence)) {
                    codeEditText.setTextSize(12);
                } else {
                    codeEditText.setTextSize(24);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(charSequence)) {
                    phoneEditText.setTextSize(12);
                } else {
                    phoneEditText.setTextSize(24);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The extra field caps input at 128 characters after the symbol filter.
        extraEditText.setFilters(new InputFilter[]{inputFilter, new InputFilter.LengthFilter(128)});
        extraEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (TextUtils.isEmpty(charSequence)) {
                    extraEditText.setTextSize(12);
                } else {
                    extraEditText.setTextSize(24);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        codeEditText.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions arrive as an empty source and must pass, or backspace would be
                // blocked.
                if (source.equals("")) {// for backspace
                    return source;
                }
                // A chunk is accepted only if every character is an ASCII letter or digit, so
                // "ab-1" is dropped whole.
                if (source.toString().matches("[a-zA-Z0-9]+")) {
                    return source;
                }
                return "";
            }
        }, new InputFilter.LengthFilter(isScanQrMode() ? 8 : 16)});
        applyPairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TvuScanUtils.hideKeyboard(TVUCaptureActivity.this);
                // QR mode needs exactly 8 characters and sends the pair request with the URL and
                // params read in onResume. The other mode needs exactly 16 and returns the code
                // directly; the code filter has already limited it to letters and digits.
                CharSequence token = codeEditText.getText().toString().trim();
                String phone = phoneEditText.getText().toString().trim();
                String extra = extraEditText.getText().toString().trim();
                if (isScanQrMode()) {
                    if (TextUtils.isEmpty(token) || token.length() != 8) {
                        Toast.makeText(TVUCaptureActivity.this, R.string.str_input_valid_text, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new TvuScanUtils.PairTokenTask(TVUCaptureActivity.this, null)
                            .execute(new CharSequence[]{requestUrl, requestParams, token, phone, extra});
                } else {
                    if (TextUtils.isEmpty(token) || token.length() != 16) {
                        Toast.makeText(TVUCaptureActivity.this, R.string.str_enter_valid_pid_tip, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    returnScanResult(token.toString());
                }
            }
        });
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These static flags are what onCreate reads to restore the chosen layout.
                AppConfig.scanModeSelected = true;
                AppConfig.inputModeSelected = false;
                showScanLayout();
            }
        });
        inputLicenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.scanModeSelected = false;
                AppConfig.inputModeSelected = true;
                showInputLayout();
            }
        });
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.scanModeSelected = true;
                AppConfig.inputModeSelected = false;
                showScanLayout();
            }
        });
        // Gallery picks return through onActivityResult with request code 1.
        galleryImageView = findViewById(R.id.image_pick_gallery);
        galleryImageView.setVisibility(View.VISIBLE);
        galleryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });
        // Both layouts start hidden until a mode is chosen, restored or forced below.
        pairLayout.setVisibility(View.INVISIBLE);
        scanBottomLayout.setVisibility(View.INVISIBLE);
        PackWifiConnector.getInstance().initialize(this);
        PackWifiConnector.getInstance().prepareDialogs();
        // In partyline-only mode nothing is set up here; checkPermissions in onResume creates the
        // scanner or shows the permission dialog.
        if (!AGApi.getInstance().getPartylineOnlyMode()) {
            if (hasAllPermissions()) {
                initScanner();
            } else {
                requestMissingPermissions();
            }
        }
        if (AppConfig.scanModeSelected || AppConfig.inputModeSelected) {
            if (AppConfig.scanModeSelected) {
                showScanLayout();
            }
            // Input mode calls showScanLayout first because it is the only call that makes
            // scanBottomLayout visible; showInputLayout then switches the rest.
            if (AppConfig.inputModeSelected) {
                showScanLayout();
                showInputLayout();
            }
        }

        backImageView = findViewById(R.id.back_imageview);
        cancelImageView = findViewById(R.id.cancel_imageview);
        if (AGApi.getInstance().getPartylineOnlyMode()) {
            // Clicking next step switches to the scan layout and sets the scan flag. The remaining
            // lines cut the UI down to the back button and the party-link tip.
            nextStepButton.performClick();
            backImageView.setVisibility(View.VISIBLE);
            backImageView.setImageResource(R.drawable.ic_arrow_back);
            cancelImageView.setVisibility(View.GONE);
            galleryImageView.setVisibility(View.GONE);
            scanBottomChildLayout.setVisibility(View.GONE);
            barcodeTipView.setVisibility(View.VISIBLE);
            barcodeTipView.setTextSize(16);
            barcodeTipView.setText(getString(R.string.str_scan_party_link_code));
        }

        CheckBox checkBoxHint = findViewById(R.id.cb_ignore_show_again);
        boolean isIgnore = configPrefs.getBoolean("IGNORE_SHOW", false);
        // Users who chose not to see the intro again go straight to the scan layout.
        if (isIgnore) {
            nextStepButton.performClick();
        }
        // The checkbox is set before its listener is attached, so restoring the saved value does
        // not write the preference again.
        checkBoxHint.setChecked(isIgnore);
        checkBoxHint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                configPrefs.edit().putBoolean("IGNORE_SHOW", isChecked).apply();
            }
        });

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            LogUtil.logInfo(TAG, "onSystemUiVisibilityChange: " + visibility);
            // System UI is hidden again whenever the fullscreen flag is cleared, for example after
            // the user swipes the bars into view.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                AppConfig.hideSystemUi(getWindow());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logWarn(TAG, "onResume ");
        AppConfig.hideSystemUi(getWindow());
        // Starts or retries the camera once permissions are granted. In partyline-only mode it
        // shows the permission dialog instead.
        checkPermissions();
        // A picked gallery image is detected again on resume until its result arrives.
        loadImageFromUri();
        isResumed = true;
        if (launchIntent != null) {
            requestUrl = launchIntent.getStringExtra("REQUEST_URL");
            requestParams = launchIntent.getStringExtra("REQUEST_PARAMS");
            // Framing is overridden only when both extras are present and positive; otherwise
            // framingHelper keeps its own framing.
            if (launchIntent.hasExtra("SCAN_WIDTH")
                    && launchIntent.hasExtra("SCAN_HEIGHT")) {
                int scanLen = launchIntent.getIntExtra("SCAN_WIDTH", 0);
                int scanLineLen = launchIntent.getIntExtra("SCAN_HEIGHT", 0);
                if (scanLen > 0 && scanLineLen > 0) {
                    framingHelper.setManualFraming(scanLen, scanLineLen);
                }
            }
        }

        // Outside QR mode every resume forces the scan layout.
        if (!isScanQrMode()) {
            nextStepButton.performClick();
        }
        beepPlayer.updateSound();

        PackWifiConnector.getInstance().getConnectedConfig();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.logWarn(TAG, "onPause ");
        // The camera stops and the analyzer is released on each pause; onResume rebuilds both
        // through checkPermissions.
        cameraPreview.stop();
        isResumed = false;
        if (imageProcessor != null) {
            imageProcessor.release();
        }
        // Pending resume and camera-retry runnables are removed so neither fires while the
        // activity is in the background.
        handler.removeCallbacks(restartPreviewRunnable);
        handler.removeCallbacks(restartCameraRunnable);
        beepPlayer.close();
        PackWifiConnector.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.logWarn(TAG, "onStop ");
        // A dialog hidden here is shown again by the next onResume if permissions are still
        // missing.
        hidePermissionDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logWarn(TAG, "onDestroy ");
        if (cameraPreview != null) {
            cameraPreview.release();
        }
        PackWifiConnector.getInstance().release();
    }

    /**
     * A new call replaces any pending one. Called at t=0 and again at t=1500 with 2000, the
     * runnable runs once, at t=3500.
     */
    public void restartPreviewAfterDelay(long delay) {
        LogUtil.logInfo(TAG, "restartPreviewAfterDelay: " + delay);
        handler.removeCallbacks(restartPreviewRunnable);
        handler.postDelayed(restartPreviewRunnable, delay);
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 is also the permission request code; the two arrive through different
        // callbacks.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK is handled here. Any other result code goes to the superclass.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (data == null) {
                    return;
                }
                imageUri = data.getData();
                loadImageFromUri();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Partyline-only mode needs camera and microphone; other modes need only the camera.
     */
    private String[] getRequiredPermissions() {
        return !AGApi.getInstance().getPartylineOnlyMode() ? CAMERA_PERMISSIONS : CAMERA_AUDIO_PERMISSIONS;
    }

    /**
     * With all permissions granted it sets up the scanner, starts the camera and hides the dialog.
     * Outside partyline-only mode, missing permissions are left to the request made in onCreate.
     * In partyline-only mode the dialog lists each required permission with its state, and tapping
     * a missing one requests only that permission.
     */
    private void checkPermissions() {
        boolean isPermissionsGranted = hasAllPermissions();
        LogUtil.logInfo(TAG, "checkPermissions: isPermissionsGranted = " + isPermissionsGranted);
        if (isPermissionsGranted) {
            initScanner();
            startCameraSource();
            hidePermissionDialog();
        } else {
            if (!AGApi.getInstance().getPartylineOnlyMode()) {
                return;
            }

            showPermissionDialog();
            if (permissionStates == null) {
                permissionStates = new ArrayList<>();
            }
            permissionStates.clear();
            for (String permission : getRequiredPermissions()) {
                boolean granted = isPermissionGranted(this, permission);
                PermissionsDialogFragment.PermissionItem item = new PermissionsDialogFragment.PermissionItem();
                item.setPermission(permission);
                item.setGranted(granted);
                permissionStates.add(item);
            }

            permissionDialog.setPermissionList(permissionStates);
            permissionDialog.setPermissionClickListener(item -> {
                if (item.isGranted()) {
                    return;
                }
                ActivityCompat.requestPermissions(TVUCaptureActivity.this, new String[]{item.getPermission()}, 1);
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.logInfo(TAG, "onRequestPermissionsResult: permissions = " + Arrays.toString(permissions) + ", grantResults = " + Arrays.toString(grantResults));
        // Outside partyline-only mode results are ignored here; the camera starts from the next
        // onResume's checkPermissions.
        if (1 == requestCode) {
            if (!AGApi.getInstance().getPartylineOnlyMode()) {
                return;
            }

            // match results by permission name, a request may hold a single permission
            for (int i = 0; i < permissions.length; i++) {
                for (PermissionsDialogFragment.PermissionItem item : permissionStates) {
                    if (item != null && permissions[i].equals(item.getPermission())) {
                        item.setGranted(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    }
                }
            }
            // The dialog is refreshed with the updated states before deciding what to do next.
            permissionDialog.setPermissionList(permissionStates);

            boolean granted = true;
            // Stops at the first denial. An empty grantResults, as for a cancelled request, leaves
            // granted true and opens nothing.
            for (int grantResult : grantResults) {
                granted = grantResult == PackageManager.PERMISSION_GRANTED;
                if (!granted) break;
            }
            if (granted) {
                return;
            }
            // After a denial the app's system settings page opens so the permission can be granted
            // there.
            openAppSettings();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI selects this app's details page.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    private void showPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = PermissionsDialogFragment.newInstance();
        }
        // The dialog is shown only if not already showing, so the repeated calls from onResume do
        // not stack copies.
        if (!permissionDialog.isDialogShowing()) {
            permissionDialog.show(getSupportFragmentManager(), "CheckPermissionDialog");
            LogUtil.logInfo(TAG, "showPermissionDialog: ");
        }
    }

    private void hidePermissionDialog() {
        if (permissionDialog != null && permissionDialog.isDialogShowing()) {
            permissionDialog.dismiss();
            LogUtil.logInfo(TAG, "hidePermissionDialog: ");
        }
    }

    /**
     * Stops at the first missing permission; an empty list would count as all granted.
     */
    private boolean hasAllPermissions() {
        boolean granted = true;
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    private void requestMissingPermissions() {
        List<String> permissionLis = new ArrayList<>();
        // Only the missing permissions are requested, and none when all are already granted.
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                permissionLis.add(permission);
            }
        }
        if (permissionLis.isEmpty()) {
            return;
        }
        ActivityCompat.requestPermissions(this, permissionLis.toArray(new String[0]), 1);
    }


    /**
     * Every check is logged with its outcome.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            LogUtil.logWarn(TAG, "Permission granted: " + permission);
            return true;
        }
        LogUtil.logWarn(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * Called after a gallery pick and on every resume. Each call decodes the picked image again
     * and runs detection with detectType 0; imageUri stays set until the still-image handler or an
     * IOException clears it.
     */
    private void loadImageFromUri() {
        LogUtil.logInfo(TAG, "Try reload and detect image");
        try {
            if (imageUri == null) {
                return;
            }

            Bitmap imageBitmap = BitmapUtils.loadCorrectedBitmap(getContentResolver(), imageUri);
            if (imageBitmap == null) {
                return;
            }

            if (imageProcessor != null) {
                // The camera source is paused first, so live frames do not compete with the
                // still-image result.
                setScanningPaused(true);
                imageProcessor.detectBitmap(imageBitmap, graphicOverlay, 0);
            } else {
                LogUtil.logDebugWithTag(TAG, "Null imageProcessor, please check adb logs for imageProcessor creation error");
            }
        } catch (IOException e) {
            LogUtil.logDebugWithTag(TAG, "Error retrieving saved image");
            imageUri = null;
        }
    }

    /**
     * The view argument is not read, so onBackPressed can pass null.
     */
    public void onCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onCancel(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil.logInfo(TAG, "onWindowFocusChanged: hasFocus = " + hasFocus);
        // When focus returns, scanning resumes after 2 s. After 3 s the Wi-Fi-enabling flag is
        // cleared, which lets barcodeCallback handle results again.
        if (hasFocus) {
            AppConfig.hideSystemUi(getWindow());
            restartPreviewAfterDelay(2000);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PackWifiConnector.wifiEnabling) {
                        LogUtil.logInfo("TVUPackWifiConn", "reset enable_wifi flag");
                        PackWifiConnector.wifiEnabling = false;
                    }
                }
            }, 3000);
        } else {
            // When focus is lost, any pending resume is cancelled so scanning does not restart
            // behind a dialog or another window.
            handler.removeCallbacks(restartPreviewRunnable);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public synchronized RectF getFramingRectInPreview() {
        // Requires both framingHelper and cameraSource. The first non-null framing rect is cached
        // and returned from then on; a null rect is not cached, so it is fetched again on the next
        // call.
        if (this.framingHelper != null && cameraSource != null) {
            if (scanRegionCache == null) {
                Rect rect = this.framingHelper.getFramingRect();
                if (rect == null) {
                    return null;
                }
                RectF _scanRegion = new RectF(rect); // the rect in the preview
                this.scanRegionCache = _scanRegion;
            }
            return this.scanRegionCache;
        } else {
            LogUtil.logError(TAG, "getFramingRectInPreview: cal the rect too early.");
            return null;
        }
    }

    /**
     * Passes the flag straight to cameraSource.setPaused. Before the camera source exists it does
     * nothing.
     */
    public synchronized void setScanningPaused(boolean restart) {
        // Callers pass true after taking a result or showing the input layout. They pass false
        // from restartPreviewRunnable, from the error dialog's OK button and from showScanLayout.
        if (null != this.cameraSource) {
            this.cameraSource.setPaused(restart);
        }
    }
}
