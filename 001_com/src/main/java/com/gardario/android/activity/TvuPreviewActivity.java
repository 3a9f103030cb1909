package com.gardario.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.AGJoinParty;
import com.gardario.android.anywhere.agora.AGJoinPartyCallback;
import com.gardario.android.anywhere.agora.AGJoinPartyMessageBean;
import com.gardario.android.anywhere.agora.AGMessageBean;
import com.gardario.android.anywhere.agora.AGVideoViewContainer;
import com.gardario.android.anywhere.agora.PartyLineCreateBottomDialog;
import com.gardario.android.anywhere.agora.createparty.CreatePartyLineRequest;
import com.gardario.android.anywhere.agora.createparty.PartyLineBottomDialog;
import com.gardario.android.anywhere.agora.createparty.PartyLineJoinBottomDialog;
import com.gardario.android.anywhere.agora.flipvideo.PartyLineFlipVideoRequest;
import com.gardario.android.anywhere.agora.globalcontrol.GlobalControlJoinPartyLine;
import com.gardario.android.anywhere.audio.LevelListener;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.component.SelectRView;
import com.gardario.android.anywhere.model.TVUCCRemoteInfo;
import com.gardario.android.anywhere.model.TVUCCTokenInfo;
import com.gardario.android.anywhere.model.TVUPairCallback;
import com.gardario.android.anywhere.tvuscan.TvuScanUtils;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.sdk.TVUAnywhereSDK;
import com.gardario.android.sdk.TVUSDKCallback;
import com.gardario.android.sdk.model.TVULiveState;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.camera.CameraController2;
import app.system.EventBusHolder;
import app.system.PermissionState;
import app.ui.FocusRectView;
import app.ui.OrientationHelper;
import app.ui.WaitingDialog;
import app.util.LogUtil;
import app.util.RNameHelper;
import app.util.TemperatureUtil;
import app.util.UvcFrameHandler;
import controlpanel.MainViewControlPanel;
import controlpanel.MessageType;
import controlpanel.PanelSetting;

/**
 * The SDK's live-preview screen: the camera preview with its top live-info bar, side controls,
 * camera control picker, settings and resolution panels, and the party-line container. Its
 * helpers in this package reach back into the fields below; the periodic StatusTask runs once a
 * second on uiHandler.
 */
public class TvuPreviewActivity extends AppCompatActivity implements View.OnClickListener, TVUSDKCallback,
        LevelListener, SelectRView.ReceiverSelectListener, ResolutionFrameRatePanel.Listener, AGJoinPartyCallback,
        PartyLineBottomDialog.onPLBottomClickListener, PartyLineJoinBottomDialog.onPLJoinBottomClickListener,
        CreatePartyLineRequest.onCreateListener, TVUPairCallback {

    /** Request code of the scanner, the one LiveInfoPanel.startScanner starts it with. */
    static final int REQUEST_SCAN = 291;

    SharedPreferences appPrefs;
    FrameLayout mainLayout;
    GLSurfaceView surfaceView;
    ViewGroup sidePanel;
    View switchToPartylineView;
    ImageButton cameraButton;
    private View flashButton;
    private SelectRView selectRView;
    PopMessageView popMessageView;
    LiveInfoPanel topPanel;
    MainViewControlPanel rightPanel;
    private ResolutionFrameRatePanel qualityPanel;
    AGVideoViewContainer partylineContainer;
    PartyLineCreateBottomDialog createPartylineDialog;
    private PartyLineBottomDialog partylineDialog;
    private PartyLineJoinBottomDialog joinDialog;
    private GlobalControlJoinPartyLine globalControl;
    PartyLineFlipVideoRequest flipVideoRequest;
    private FocusRectView focusRectView;
    private WaitingDialog waitingDialog;
    TemperatureUtil cpuTemperatureMonitor;
    private OrientationHelper orientationHelper;
    private UvcFrameHandler uvcFrameHandler;
    Dialog ntpTimeoutDialog;

    int cameraFacing = 0;
    private boolean flashOn;
    private int videoHeight = ChatSettingView.defaultHeight;
    private int frameRate = ChatSettingView.defaultFrameRate;
    private String receiverNames;
    boolean liveActive, liveStarting, partylineJoined, voicing, connected, ntpDialogShown;
    int liveTicks, connectFailCount, debugInfoTicks, batteryLevel;

    private final StatusTask statusTask = new StatusTask(this);

    /** Message 0 runs the status poll and schedules the next one; 11 means the UVC camera stopped delivering. */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 11) {
                // The manager drops its listener when the device goes; waiting for it again re-attaches the handler.
                TVUUVCCameraManager.getInstance().setYuvDataListener(uvcFrameHandler);
                TVUUVCCameraManager.getInstance().init(TvuPreviewActivity.this, surfaceView.getWidth(), surfaceView.getHeight());
                return;
            }
            batteryLevel = ((BatteryManager) getSystemService(BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            statusTask.run();
            sendEmptyMessageDelayed(0, 1000);
        }
    };

    /** The USB camera's connect or disconnect: capture switches to it or back to the built-in camera, video path included. */
    private final BroadcastReceiver uvcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean uvc = TVUUVCCameraManager.getInstance().IsUSBDeviceConnected();
            AppConfig.useBuiltinCamera = !uvc;
            AppConfig.useUvcCamera = AppConfig.uvcCameraEnabled = uvc;
            TVUAnywhereSDK.getInstance().sendMessageToRestartEncoder(0x08);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvu_preview);
        TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();
        appPrefs = getSharedPreferences("CONFIGURATION", MODE_PRIVATE);
        mainLayout = findViewById(R.id.main_layout);
        surfaceView = findViewById(R.id.surface_view);
        sidePanel = findViewById(R.id.side_panel);
        switchToPartylineView = findViewById(R.id.switch_to_partyline);
        cameraButton = findViewById(R.id.button_camera);
        flashButton = findViewById(R.id.button_flash);
        selectRView = findViewById(R.id.select_r_view);
        popMessageView = findViewById(R.id.pop_message_view);
        for (int id : new int[]{R.id.button_live, R.id.button_camera, R.id.button_flash, R.id.button_resolution,
                R.id.button_settings, R.id.button_partyline, R.id.switch_to_partyline}) {
            findViewById(id).setOnClickListener(this);
        }

        topPanel = new LiveInfoPanel(this, mainLayout, appPrefs);
        topPanel.getSelectRView().setOnClickListener(this);
        topPanel.showScanButton();
        selectRView.setOnReceiverSelectListener(this);
        qualityPanel = new ResolutionFrameRatePanel(this, mainLayout);
        rightPanel = new MainViewControlPanel(this, findViewById(R.id.right_panel), getResources().getDisplayMetrics().heightPixels);
        ChatSettingView settingPanel = new ChatSettingView(this, null, this);
        // Stream and MediaMind are handed to the host app, which is not here: the screen notes the tap
        settingPanel.setOnSettingButtonListener(view -> LogUtil.logInfo("TvuPreviewActivity",
                "setting button: " + getResources().getResourceEntryName(view.getId())));
        ((ViewGroup) findViewById(R.id.settings_panel_container)).addView(settingPanel);

        partylineContainer = new AGVideoViewContainer(this);
        partylineContainer.setOnClickLeaveChannelListener(new LeaveChannelListener(this));
        partylineDialog = new PartyLineBottomDialog(this);
        partylineDialog.setOnPLBottomClickListener(this);
        joinDialog = new PartyLineJoinBottomDialog(this);
        joinDialog.setOnPLJoinBottomClickListener(this);
        globalControl = new GlobalControlJoinPartyLine(this);
        globalControl.setOnGetTokenListener(new TokenErrorListener(this));

        focusRectView = new FocusRectView(this);
        focusRectView.setAlpha(0f);
        mainLayout.addView(focusRectView, 1);
        GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The camera takes the tapped cell of the focus grid.
                focusRectView.moveTo((int) e.getX(), (int) e.getY());
                sdk.resetCameraExposureOnSingleTapUp();
                int column = (int) (e.getX() * AppConfig.FOCUS_GRID_COLUMNS / surfaceView.getWidth());
                int row = (int) (e.getY() * AppConfig.FOCUS_GRID_ROWS / surfaceView.getHeight());
                return sdk.submitFocusArea(new Rect(column, row, column + 1, row + 1));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return focusRectView.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        surfaceView.setOnTouchListener((v, event) -> {
            gestures.onTouchEvent(event);
            return true;
        });

        waitingDialog = new WaitingDialog(this);
        cpuTemperatureMonitor = new TemperatureUtil(this);
        cpuTemperatureMonitor.startTemperatureSensor();
        orientationHelper = new OrientationHelper(this);
        // In a party the others turn this device's video by the rotation it reports.
        orientationHelper.setCallback((deviceRotation, displayRotation) -> {
            if (AGApi.getInstance().isJoinSuccess() && flipVideoRequest != null) {
                flipVideoRequest.sendFlipVideo(AGApi.getInstance().getLinkPartyCode(), AGApi.getInstance().getLocalUid(),
                        deviceRotation, displayRotation, false);
            }
        });
        orientationHelper.startListening();
        uvcFrameHandler = new UvcFrameHandler(this, ChatSettingView.defaultWidth, ChatSettingView.defaultHeight);
        TVUUVCCameraManager.getInstance().setYuvDataListener(uvcFrameHandler);
        IntentFilter uvcFilter = new IntentFilter(TVUUVCCameraManager.KEY_FLAG_UVCCAMERA_CONN_CHANGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uvcReceiver, uvcFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 a signature permission that only this app holds keeps other apps' broadcasts out.
            registerReceiver(uvcReceiver, uvcFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        TVUUVCCameraManager.getInstance().init(this, surfaceView.getWidth(), surfaceView.getHeight());
        sdk.setFrameHandleUtil(uvcFrameHandler);
        sdk.setAudioRecorderVolumeChangeListener(this);

        EventBusHolder.getInstance().getBus().register(this);
        sdk.tvuCreated(this, surfaceView, true, this);
        updateFlashButton();
        uiHandler.sendEmptyMessage(0);
        // The pairing or party link kept over a restart (settings or region changed) carries on once, here.
        String restartLink = appPrefs.getString("extra_restart_app", null);
        if (restartLink != null) {
            AppConfig.clearPartyLineState(this);
            openLink(restartLink);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TVUAnywhereSDK.getInstance().tvuResume(cameraFacing);
    }

    @Override
    protected void onPause() {
        TVUAnywhereSDK.getInstance().tvuPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        TVUUVCCameraManager.getInstance().setYuvDataListener(null);
        unregisterReceiver(uvcReceiver);
        EventBusHolder.getInstance().getBus().unregister(this);
        cpuTemperatureMonitor.release();
        orientationHelper.stopListening();
        TVUAnywhereSDK.getInstance().tvuDestroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();
        switch (v.getId()) {
            case R.id.button_live:
                if (liveActive) {
                    sdk.tvuStopLive(RNameHelper.getRName());
                } else {
                    liveStarting = sdk.tvuStartLive(RNameHelper.getRName()) == 0;
                }
                break;
            case R.id.button_camera:
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_clockwise_rotate_180);
                animation.setAnimationListener(new SwitchCameraListener(this));
                cameraButton.startAnimation(animation);
                break;
            case R.id.button_flash:
                flashOn = !flashOn;
                sdk.tvuOperateFlash(flashOn);
                v.setSelected(flashOn);
                break;
            case R.id.button_resolution:
                // The list is rebuilt each time without a listener, so re-checking the current entry
                // does not restart the encoder.
                qualityPanel.setListener(null);
                qualityPanel.populateResolutions(sdk.tvuGetResolutionList(), videoHeight + "P");
                qualityPanel.populateFrameRates(Arrays.stream(sdk.tvuGetFrameRateList()).mapToObj(String::valueOf)
                        .toArray(String[]::new), String.valueOf(frameRate));
                qualityPanel.setListener(this);
                toggle(findViewById(R.id.resolution_panel));
                break;
            case R.id.button_settings:
                toggle(findViewById(R.id.settings_panel_container));
                break;
            case R.id.button_partyline:
                partylineDialog.show();
                break;
            case R.id.switch_to_partyline:
                showPartyline();
                break;
            case R.id.tv_select_r:
                if (selectRView.getVisibility() != View.VISIBLE) selectRView.populateRadioButtons();
                toggle(selectRView);
                break;
        }
    }

    private void toggle(View view) {
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Dims the panel and enables or disables each of its controls. */
    void setPanelState(ViewGroup panel, boolean enabled) {
        panel.setAlpha(enabled ? 1.0f : 0.3f);
        for (int i = 0; i < panel.getChildCount(); i++) {
            panel.getChildAt(i).setEnabled(enabled);
        }
    }

    /** Brings the party-line container over the preview and locks the controls while it is up. */
    private void showPartyline() {
        if (partylineContainer.getParent() == null) {
            mainLayout.addView(partylineContainer);
            popMessageView.bringToFront();
        }
        partylineContainer.resizeVideoLayout(surfaceView.getWidth(), surfaceView.getHeight());
        partylineContainer.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.INVISIBLE);
        switchToPartylineView.setVisibility(View.GONE);
        topPanel.setScanEnabled(false);
        setPanelState(sidePanel, false);
    }

    private void joinParty(String link) {
        String code = Uri.parse(link).getQueryParameter("join_id");
        AGJoinParty.joinMeeting(this, link, code != null ? code : link, "", appPrefs, this);
    }

    /** Refills the receiver list when the engine reports another set of receivers. */
    void refreshReceiverNames() {
        String names = TVUAnywhereSDK.getInstance().tvuGetReceiverNameList();
        if (!TextUtils.equals(names, receiverNames)) {
            receiverNames = names;
            selectRView.populateRadioButtons();
        }
    }

    /** Shows the live time of the given second count, the rates and the resolution in the top panel. */
    void showLiveTime(int seconds) {
        int[] rates = TVUAnywhereSDK.getInstance().tvuGetTranslateBitrate();
        topPanel.updateLiveInfo(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60),
                TVUAnywhereSDK.getInstance().tvuGetLiveBitrate(), rates[0], rates[1], videoHeight * 16 / 9, videoHeight,
                R.drawable.icon_stream);
    }

    void onLiveRequestTimeout() {
        liveStarting = false;
    }

    void updatePartyLineState(boolean voicing) {
        partylineContainer.showVoipStatus(voicing);
    }

    /** The flash exists on the rear camera only. */
    void updateFlashButton() {
        flashButton.setVisibility(TVUAnywhereSDK.getInstance().isRearCamera() ? View.VISIBLE : View.INVISIBLE);
    }

    void showPopMessage(String message) {
        popMessageView.showMessage(message);
    }

    void showLoadingBriefly() {
        waitingDialog.showWaiting();
        uiHandler.postDelayed(waitingDialog::dismissSafely, 1000);
    }

    Dialog createNtpTimeoutDialog() {
        return new AlertDialog.Builder(this).setMessage(R.string.str_ntp_timeout).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result = data == null ? null : data.getStringExtra("SCAN_RESULT");
        if (requestCode == REQUEST_SCAN && result != null && result.length() == 8) {
            // A pair code, paired as the scanner pairs a typed one.
            new TvuScanUtils.PairTokenTask(this, null).execute(ChatSettingView.getCcBaseUrl(appPrefs),
                    ChatSettingView.buildDeviceInfoJson(this), result, data.getStringExtra("EXTRA_PHONE_NUMBER"),
                    data.getStringExtra("EXTRA_INTRODUCE_INFO"));
        } else if (requestCode == REQUEST_SCAN && result != null) {
            openLink(result);
        }
    }

    /** A party link joins the party; a pairing link fetches its server's settings, then pairs its code. */
    private void openLink(String link) {
        if (link.contains("join_id")) {
            joinParty(AppConfig.parsePartyLink(link));
        } else if (link.contains(TVUCCTokenInfo.KEY_QUERY_PARAMETER_CODE)) {
            Uri uri = Uri.parse(link);
            TVUCCTokenInfo.doRequestConfigInfoTask(this, appPrefs,
                    uri.getQueryParameter(TVUCCTokenInfo.KEY_QUERY_PARAMETER_CODE), uri.getEncodedAuthority(), this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            TVUAnywhereSDK.getInstance().sendMessageToRestartEncoder();
        }
    }

    // TVUSDKCallback
    @Override
    public void onMsgReceived(String jsonString, int mode, int pipeID) {
        LogUtil.logInfo("TvuPreviewActivity", "onMsgReceived: " + jsonString);
        // A Command Center action: its label pops up; behaviours go to the party line, reset and pan modes are answered.
        TVUCCRemoteInfo<TVUCCRemoteInfo.Content> info = TVUCCRemoteInfo.fromJson(jsonString,
                new TypeToken<TVUCCRemoteInfo<TVUCCRemoteInfo.Content>>() {}.getType());
        int type = info.getDataType();
        String label = TVUCCRemoteInfo.getTvuccRemoteActionByType(this, type);
        if (!label.isEmpty()) {
            showPopMessage(label);
        }
        if (type == 157) {
            partylineContainer.handleControlBehaviorCommand(info.getContent().getBehaviorBean());
        } else if (type == 125) {
            TVUCCRemoteInfo.sendResetToMsgPipe();
        } else if (type == 124 || type == 128) {
            // Nothing is cropped here: the picture sent is the whole frame.
            int width = videoHeight * 16 / 9;
            TVUCCRemoteInfo.sendResolutionToMsgPipe(width, videoHeight, width, videoHeight, type == 128);
        }
    }

    @Override
    public void onStartLive(TVULiveState liveState) {
        liveStarting = false;
        if (SwitchMaps.liveState[liveState.ordinal()] == 1) {
            liveActive = true;
            topPanel.showLiveInfo();
            setPanelState(sidePanel, false);
        }
    }

    @Override
    public void onStopLive(TVULiveState liveState) {
        liveActive = false;
        topPanel.showScanButton();
        if (!partylineJoined) {
            setPanelState(sidePanel, true);
        }
    }

    @Override
    public void onLevelChanged(int level) {
        topPanel.getLeftAudioBar().animateProgressTo(level);
        topPanel.getRightAudioBar().animateProgressTo(level);
    }

    @Override
    public void onReceiverSelect(String rValue) {
        topPanel.setSelectRText(rValue);
        selectRView.setVisibility(View.GONE);
    }

    @Override
    public void onResolutionSelected(String resolution) {
        videoHeight = Integer.parseInt(resolution.replace("P", ""));
        onFrameRateSelected(String.valueOf(frameRate));
    }

    @Override
    public void onFrameRateSelected(String fps) {
        frameRate = Integer.parseInt(fps);
        TVUAnywhereSDK.getInstance().tvuSetParameters(videoHeight * 16 / 9, videoHeight, frameRate);
        TVUAnywhereSDK.getInstance().sendMessageToRestartEncoder();
    }

    // Party-line sheets and the join of AGJoinParty
    @Override
    public void onJoinClick() {
        joinDialog.show();
    }

    @Override
    public void onCreateClick() {
        new CreatePartyLineRequest(this).sendPageRequest(this);
    }

    @Override
    public void onJoinClick(String uri) {
        joinParty(uri);
    }

    @Override
    public void onLinkError() {
        popMessageView.showMessageRes(R.string.str_invalid_party_link_code);
    }

    @Override
    public void onClickHistory() {
    }

    @Override
    public void onSuccess(String partyLineCode) {
        runOnUiThread(() -> {
            partylineDialog.dismiss();
            AGJoinParty.joinMeeting(this, "", partyLineCode, "", appPrefs, this);
        });
    }

    @Override
    public void onFail(String msg) {
        popMessageView.showMessageOnUiThread(msg);
    }

    @Override
    public void showDialog(boolean show) {
        if (show) {
            waitingDialog.showWaiting();
        } else {
            waitingDialog.dismissSafely();
        }
    }

    @Override
    public void onShowProgress(String text) {
        waitingDialog.showWithMessage(text);
    }

    @Override
    public void onHideProgress() {
        waitingDialog.dismissSafely();
    }

    @Override
    public void onShowDebugInfo(String debugInfo) {
        LogUtil.logInfo("TvuPreviewActivity", "onShowDebugInfo: " + debugInfo);
    }

    @Override
    public void onPopResultInfo(String resultInfo) {
        popMessageView.showMessageOnUiThread(resultInfo);
    }

    @Override
    public void onPostSuccess() {
    }

    // TVUPairCallback: its progress and result calls are those above
    @Override
    public void onConfigureChanged(String restart) {
        popMessageView.showMessageOnUiThread(restart);
    }

    // EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMenuMessage(MessageType type) {
        onPanelSetting(new PanelSetting(type, 0));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPanelSetting(PanelSetting setting) {
        switch (SwitchMaps.menuMessageType[setting.getType().ordinal()]) {
            case 1:
                rightPanel.show();
                break;
            case 2:
                rightPanel.hide();
                break;
            case 3:
                rightPanel.loadSetting(setting);
                break;
            case 4:
                CameraController2.getInstance().setExposureIndex((int) setting.getValue());
                break;
            case 5:
                rightPanel.setMicEnabled(setting.getValue() != 0);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionMessage(PermissionState.PermissionMsgType type) {
        requestPermissions(new String[]{SwitchMaps.permissionMsgType[type.ordinal()] == 1
                ? android.Manifest.permission.CAMERA : android.Manifest.permission.RECORD_AUDIO}, type.ordinal());
    }

    /** A party found or created by AGJoinParty: the container comes up and the channel is joined. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinPartyMessage(AGJoinPartyMessageBean bean) {
        if (!"joinMeeting".equals(bean.getMessageType())) {
            return;
        }
        showPartyline();
        partylineContainer.setChannelMode(Integer.parseInt(bean.getChannelMode()));
        partylineContainer.setOutput(bean.getOutputSource(), bean.getExternalOutputParty(),
                TextUtils.isEmpty(bean.getOutputRtilCode()) ? null : Integer.valueOf(bean.getOutputRtilCode()),
                Boolean.parseBoolean(bean.getExternalOutput()), bean.getPbpSourceList());
        if (TextUtils.isEmpty(bean.getTokenCode())) {
            GlobalControlJoinPartyLine tokenRequest = new GlobalControlJoinPartyLine(this);
            tokenRequest.setOnGetTokenListener(new JoinTokenErrorListener(this));
            tokenRequest.globalJoinChannel(bean.getRealPartyCode(), bean.getTokenCode(), bean.getRtilCode());
        } else {
            AGApi.getInstance().joinChannel(bean.getRealPartyCode(), bean.getTokenCode(), (int) Long.parseLong(bean.getRtilCode()));
        }
        globalControl.globalJoinChannel(bean.getGlobalInfo(), bean.getRtilCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unchecked")
    public void onAgMessage(AGMessageBean message) {
        int uid = message.getUid();
        Object content = message.getContent();
        switch (SwitchMaps.agEventBusMsgType[message.getMsgType().ordinal()]) {
            case 1:
                partylineContainer.showRenderView((String) content, uid);
                if (flipVideoRequest != null) {
                    flipVideoRequest.queryFlipVideo(uid);
                }
                break;
            case 2:
            case 20:
                partylineContainer.removeRenderView(uid, true);
                break;
            case 3:
                partylineContainer.showRenderView((String) content, uid);
                partylineJoined = true;
                flipVideoRequest = new PartyLineFlipVideoRequest();
                partylineContainer.initRtmChatDialog();
                break;
            case 4:
                popMessageView.showMessage(String.valueOf(content));
                break;
            case 5:
                partylineContainer.showWaitingLayout(false);
                break;
            case 6:
            case 24:
                partylineContainer.changeRemoteVideoMutedStatus(uid, (Boolean) content);
                break;
            case 8:
                partylineContainer.showRemoteAudioStatus(uid, content != null, false);
                break;
            case 10:
                partylineContainer.showLocalAudioStatus(true);
                break;
            case 11:
                partylineContainer.changeRemoteAudioStatus((HashMap<Integer, Integer>) content);
                break;
            case 12:
                Map<String, Object> params = (Map<String, Object>) content;
                partylineContainer.setPartylineLocalParams((String) params.get("PARTYLINE_NICKNAME"),
                        (Boolean) params.get("PARTYLINE_VIDEO_STATUS"), (Boolean) params.get("PARTYLINE_AUDIO_STATUS"),
                        (Boolean) params.get("PARTYLINE_SPEAKER_STATUS"));
                break;
            case 13:
                partylineContainer.updateQueriedNickName((Map<String, String>) content);
                break;
            case 14:
                partylineContainer.updateShareScreenNickName(uid);
                break;
            case 15:
                partylineContainer.rotateQueriedVideoView((Map) content);
                break;
            case 16:
                popMessageView.showMessage((String) content);
                break;
            case 17:
            case 22:
                // The engine takes the local mutes only from a broadcaster: they are applied again in the new role.
                partylineContainer.delayToRefreshAVStatus(500);
                break;
            case 18:
                partylineJoined = false;
                break;
            case 19:
                partylineContainer.showRenderView((String) content, uid);
                break;
            case 21:
                partylineContainer.muteExternalAudioStreamInPrivateConversation((String) content, uid, true);
                break;
            case 23:
                partylineContainer.showRemoteAudioStatus(uid, (Boolean) content, false);
                break;
            case 25:
                partylineContainer.changeNetworkQualityStatus(uid, (Integer) content);
                break;
            case 26:
                // false: the downlink is poor (quality 4 or worse); true: it has recovered.
                partylineContainer.changeNetworkQualityStatus(uid, (Boolean) content ? 0 : 4);
                break;
            case 27:
                showLoadingBriefly();
                break;
            case 28:
                partylineContainer.showQueriedTalkbackStatus((Map) content);
                break;
            case 29:
                partylineContainer.showQueriedGroupTalkStatus((List) content);
                break;
            case 30:
                partylineContainer.showOnAirStatus((Boolean) content);
                break;
            case 31:
                partylineContainer.controlIntercomPrivateChatList((List) content);
                break;
            case 32:
                LiveInfoPanel.startScanner(this, ChatSettingView.getCcBaseUrl(appPrefs), ChatSettingView.buildDeviceInfoJson(this));
                break;
        }
    }
}
