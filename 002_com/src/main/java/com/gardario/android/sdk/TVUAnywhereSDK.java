/*
 * Provides one shared facade that runs a live-streaming engine from an app. It sets up the native
 * engine and the voice-call stack once per process. It connects an activity's GL surface to camera
 * capture, audio recording and playback, frame processing and rendering, and it forwards engine
 * broadcasts to the caller's TVUSDKCallback. The expected call order is tvuInitWhenAppStarted,
 * then tvuCreated, then pairs of tvuResume and tvuPause, then tvuDestroy, and last
 * tvuReleaseWhenAppDestroyed. Capture is started and stopped by startEncoder and stopEncoder under
 * a lock that focus requests also take. Restarts and raw beauty frames are handled on a private
 * looper thread, while endpoint settings are saved in the CONFIGURATION preferences and token and
 * push requests run on a shared four-thread pool.
 */
package com.gardario.android.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.wifi.p2p.WifiP2pManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.engine.EngineSetup;
import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.GpsTracker;
import com.gardario.android.anywhere.MultiLinkManager;
import com.gardario.android.anywhere.P2pService;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.audio.AudioPlayer;
import com.gardario.android.anywhere.audio.AudioRecorder;
import com.gardario.android.anywhere.audio.CameraController;
import com.gardario.android.anywhere.audio.CaptureFactory;
import com.gardario.android.anywhere.audio.LevelListener;
import com.gardario.android.anywhere.audio.VideoEncoder;
import com.gardario.android.anywhere.beauty.BeautyHolder;
import com.gardario.android.anywhere.camera.CameraController2;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.model.TVUCCTokenInfo;
import com.gardario.android.anywhere.pip.DeviceInfo;
import com.gardario.android.anywhere.render.FrameRenderManager;
import com.gardario.android.anywhere.stream.PushSession;
import com.gardario.android.anywhere.stream.PushStreamService;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.anywhere.util.FrameHandler;
import com.gardario.android.anywhere.util.FrameProcessor;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.RawFrame;
import com.gardario.android.anywhere.voip.WebRtcVoiceCall;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.sdk.model.TVUEnvironment;
import com.gardario.android.sdk.model.TVULiveState;
import com.gardario.android.sdk.model.TVULogLevel;
import com.gardario.android.service.ProcessIntentService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Eagerly created singleton that keeps all its state in instance fields, so every caller shares
 * one capture pipeline, one broadcast receiver and one pair of services.
 */
public class TVUAnywhereSDK {

    private final PushSession pushStreamApi;
    private final UserTokenService userService;
    /**
     * Shared by userService and pushStreamApi, which receive it in the constructor. When a release
     * with a finishing activity has shut it down, init replaces it and hands the new pool to both
     * services.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);

    private static final String TAG = "TVUAnywhereSDK";

    private static TVUAnywhereSDK ourInstance = new TVUAnywhereSDK();

    private Context mContext;

    /**
     * Guards the process-wide setup: tvuInitWhenAppStarted does its work only while this is false,
     * and tvuReleaseWhenAppDestroyed only while it is true.
     */
    private boolean hasInitedSDK = false;

    private Activity activity;

    private GLSurfaceView glSurfaceView;

    /**
     * Created by LocalThread on its own looper. It is volatile because tvuCreated spins on it from
     * the calling thread until the new thread has published it.
     */
    private volatile MessageHandler MyLocalHandler = null;

    private LocalThread MyLocalThread = null;


    private TvuAnywhereUtils tvuUtils;

    private P2pService wifiP2PService = null;

    private MultiLinkManager tvu_conn_manager = null;

    private GpsTracker mTVUGPS = null;

    private AudioRecorder mTVUAudioRecorder;

    private AudioPlayer mTVUAudioPlayer;

    private CameraController mVideoRecorder;

    private FrameProcessor mFramePreProcessUtil;

    private FrameHandler mFrameHandleUtil;

    private ChatSettingView setting_view;

    private final static int HANDLER_MSG_TYPE_RESTART_RECORDER = 1;

    private final static int HANDLER_MSG_TYPE_CAPTURE_RAW_DATA = 2;

    private SharedPreferences config_pref;

    /**
     * Requested capture size and rate. tvuSetParameters overwrites them, and
     * reset_camera_preview_size may set width and height back to the ChatSettingView defaults when
     * the camera rejects them.
     */
    private int default_width = ChatSettingView.defaultWidth;//default use camera preview width

    private int default_height = ChatSettingView.defaultHeight;//default use camera preview height

    private int default_fps = ChatSettingView.defaultFrameRate;

    /**
     * Returned as is by tvuGetFrameRateList, so a caller that writes into the array changes what
     * later callers get.
     */
    private final static int[] frame_array = new int[]{25, 30};

    /**
     * 5 * 1024 * 1024 = 5,242,880. startEncoder hands this to the capture state as its quality
     * value.
     */
    private int default_bitrate = 5 * 1024 * 1024;//default use 5Mbps

    private int default_camera_index = 0; //default use rear camera, other is 1: which state front camera

    /**
     * Updated from TVU_R_STATUS broadcasts, where any nonzero value is reported to the callback as
     * a started live.
     */
    private int status = 0;//live status of the Receiver, 0 means stopped

    /**
     * Also set from the RName extra of TVU_R_STATUS. tvuGetReceiverPeerID turns it into a peer ID
     * for stream pushing and returns null while it is empty.
     */
    private String rName;//indicate which Receiver to start

    private boolean supportBackgroundModel = false;//whether support smart background model

    private boolean keepAspectRatio = true;//whether keep aspect ratio when start preview

    //listener use to calculate audio capture volume when recording
    private LevelListener mListener;

    private Camera mCamera;

    /**
     * Set by tvuCreated. The broadcast receiver checks it for null before each callback.
     */
    private TVUSDKCallback sdkCallback;

    private WebRtcVoiceCall mVoiceCallManager;

    /**
     * Set to true only after the UVC branch of startEncoder starts the frame processor; the
     * built-in camera branch sets it back to false.
     */
    private boolean mUvcWorking;

    private static final int KEY_PEER_SERVICE_PORT = 3970;
    private static final String KEY_PEER_SERVICE_URL = "203.0.113.17";

    private static final int KEY_MSGPIPE_PORT = 54321;
    private static final String KEY_MSGPIPE_URL = "203.0.113.17";

    private static final int KEY_BLOB_PORT = 54322;
    private static final String KEY_BLOB_URL = "203.0.113.17";

    private static final String KEY_TPDS_URL = "http://203.0.113.17/tp/servlet/TPDSService";
    private static final String KEY_TPC_URL = "http://203.0.113.17/tp/tr/TransferServlet";

    /**
     * Handles the actions registered in registerBroadcastReceiver. After the matching branch,
     * every intent is also passed to wifiP2PService, including the Wi-Fi P2P actions and the other
     * registered actions that no branch here handles.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.TVU_R_STATUS".equals(intent.getAction())) {
                // A status of 0 reports onStopLive and any other value reports onStartLive, both
                // with SUCCESS. The same value is also copied into TvuAnywhereUtils.stateX.
                int status = intent.getIntExtra("status", 0);
                String rName = intent.getStringExtra("RName");
                tvuSetLivingReceiverStatus(status);
                tvuSetLivingReceiverName(rName);
                TvuAnywhereUtils.stateX = status;

                if (null != sdkCallback) {
                    if (status == 0) {
                        sdkCallback.onStopLive(TVULiveState.SUCCESS);
                    } else {
                        sdkCallback.onStartLive(TVULiveState.SUCCESS);
                    }
                }

                LogUtils.debug(TAG, "status:" + status + ", rName:" + rName);
            } else if ("android.intent.action.BITRATE_UPDATE".equals(intent.getAction())) {
                //pass the updated bitrate to the video recorder
                int bitrate = intent.getIntExtra("bitrate", 0);
                CameraController recorder = mVideoRecorder;
                if (null != recorder) {
                    recorder.setCameraId(bitrate);
                }
            } else if ("android.intent.action.TVU_FRESH_G_GALLARY".equals(intent.getAction())) {
                //ask the media scanner to scan the media file
                String file_path = intent.getStringExtra("file_path");
                tvuUtils.scanMediaFile(file_path);
            } else if ("android.intent.action.TVU_T_WARNING".equals(intent.getAction())) {
                String warning = intent.getStringExtra("warning");
                // A warning that starts with "Receiver:" is reported as a busy receiver. Any other
                // warning, null or empty included, resets the pairing flag, which ends up true
                // only for text that starts with "add token system pair".
                if (!TextUtils.isEmpty(warning) && warning.startsWith("Receiver:")) {
                    if (null != sdkCallback) {
                        sdkCallback.onStartLive(TVULiveState.BUSY);
                    }
                } else {
                    TVUCCTokenInfo.isPairTokenSuccess = !TextUtils.isEmpty(warning) && warning.startsWith("add token system pair");
                }
            } else if ("encoder_request_iframe".equals(intent.getAction())) {
                CameraController recorder = mVideoRecorder;
                if (null != recorder) {
                    recorder.stopPreview();
                }
            } else if ("r_send_message_action".equals(intent.getAction())) {
                // The three extras are read from the bundle and passed unchanged to onMsgReceived.
                Bundle mType = intent.getExtras();
                String messages = mType.getString("r_send_message_content");
                int length = mType.getInt("r_send_message_length");
                int msgType = mType.getInt("r_send_message_type");
                if (null != sdkCallback) {
                    sdkCallback.onMsgReceived(messages, length, msgType);
                }
            }

            // Reached for every received action, after whichever branch above has run.
            wifiP2PService.handleBroadcast(context, intent);
        }
    };

    /**
     * Both services get the same pool. Field initialisers run before this body, so the pool
     * already exists here.
     */
    private TVUAnywhereSDK() {
        userService = new UserTokenService(executorService);
        pushStreamApi = new PushSession(executorService);
    }

    /**
     * @return the single SDK instance
     */
    public static TVUAnywhereSDK getInstance() {
        return ourInstance;
    }

    /**
     * initializes the engine and the voice call manager once per process
     *
     * @param context
     */
    public void tvuInitWhenAppStarted(Context context) {
        // A second call before a release returns at once, so the engine and the voice call manager
        // are set up only once.
        if (hasInitedSDK) {
            return;
        }
        hasInitedSDK = true;
        // A release with a finishing activity shut the pool down: a new one serves the services again.
        if (executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(4);
            userService.setExecutor(executorService);
            pushStreamApi.setExecutor(executorService);
        }
        // Keeping the application context, not the passed one, means later preference and resource
        // lookups do not depend on the caller's activity staying alive.
        mContext = context.getApplicationContext();
        config_pref = mContext.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        // LOG_VALUE defaults to 3, the same value tvuSetAppLogLevel writes for LOG_LEVEL_ERROR.
        LogUtils.setLogLevel(config_pref.getInt("LOG_VALUE", 3));

        EngineSetup.initPaths(context);
        EngineSetup.saveDeviceSerial(mContext);
        TVUEngine.getInstance().initialize(mContext);
        EngineSetup.applyEngineConfig(mContext);
        EngineSetup.reportTInfo(mContext);
        EngineSetup.reportVersionName(mContext);
        // The peer ID is read after initialize and saved unchanged under DEVICE_PEER_ID.
        // tvuGetMyPeerID returns a lowercased copy of the same native value.
        String mDeviceInstance = TVUEngine.getInstance().native_get_peerID();
        config_pref.edit().putString("DEVICE_PEER_ID", mDeviceInstance).apply();
        // The voice call manager is kept across init calls. It is rebuilt only after a release
        // with a finishing activity has set it to null.
        if (null == mVoiceCallManager) {
            mVoiceCallManager = new WebRtcVoiceCall(context);
            mVoiceCallManager.registerListeners();
        }
        AGApi.getInstance().createRtcEngine(context, context.getString(R.string.agora_app_id));
        LogUtils.error(TAG, "Init anywhere sdk, version = " + tvuGetSDKVersion());
    }

    /**
     * releases the engine when the given activity is finishing, otherwise starts the background check service
     *
     * @param context
     */
    public void tvuReleaseWhenAppDestroyed(Context context) {
        if (!hasInitedSDK) {
            return;
        }
        // Cleared in both branches, so after a release with a non-finishing context the next
        // tvuInitWhenAppStarted repeats the whole engine setup.
        hasInitedSDK = false;
        // Full teardown happens only when the context is an activity that is finishing. An
        // application context, or an activity destroyed without finishing, takes the else branch.
        if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
            if (null != executorService) {
                // shutdown lets already queued token and push tasks finish but accepts no new
                // ones. The next tvuInitWhenAppStarted makes a new executor.
                executorService.shutdown();
            }
            // Calls are ended and audio sending stopped before the listeners are removed and
            // dialing stops.
            if (null != mVoiceCallManager){
                mVoiceCallManager.hangUpAll();
                mVoiceCallManager.stopSendAudio();
                mVoiceCallManager.unregisterListeners();
                mVoiceCallManager.stopDialing();
                // Its socket and dial thread are gone: a later init makes a new one.
                mVoiceCallManager = null;
            }
            // The RTC engine is destroyed before native audio stops and the engine is finalized.
            AGApi.getInstance().destroyRtcEngine();
            TVUEngine.getInstance().native_audio_stop();
            TVUEngine.getInstance().native_finalize();
            LogUtils.error(TAG, "Release anywhere sdk successfully!!!");
        } else {
            // Starts ProcessIntentService unless the background model flag has been set to true.
            checkProcessInBackgroundService(context);
        }
    }

    /**
     * Gives the same four credentials to both services.
     */
    public void registerTVUAnywhereSDKWithAppKey(String appKey, String appSecret, String identify, String group) {
        userService.setCredentials(appKey, appSecret, identify, group);
        pushStreamApi.setCredentials(appKey, appSecret, identify, group);
    }

    public void startDefaultActivity(@NonNull Context context) {
        Intent intent = new Intent(context, TvuPreviewActivity.class);
        context.startActivity(intent);
    }

    /**
     * @param activity
     * @param surfaceView
     * @param keepAspect
     * @param sdkCallback
     */
    public void tvuCreated(Activity activity, GLSurfaceView surfaceView, boolean keepAspect, TVUSDKCallback sdkCallback) {
        LogUtils.error(TAG, "Enter initing status...");
        // Native audio starts first, before any capture object exists.
        TVUEngine.getInstance().native_audio_start();
        this.activity = activity;
        this.glSurfaceView = surfaceView;
        this.keepAspectRatio = keepAspect;
        this.sdkCallback = sdkCallback;

        this.tvuUtils = new TvuAnywhereUtils(activity, activity);
        tvuUtils.enableCrashHook();
        tvuUtils.updateScreenSize();
        tvuUtils.keepAspect = true;

        this.setting_view = new ChatSettingView(activity, null, activity);

        // MyLocalHandler is created inside the new thread; tvuResume passes it to BeautyPipeline and
        // openCamera at once, and sendMessageToRestartEncoder needs it: wait until the thread has made it.
        MyLocalThread = new LocalThread();
        MyLocalThread.start();
        while (MyLocalHandler == null) Thread.yield();

        // Registered on the activity, so tvuDestroy unregisters it from that same activity.
        registerBroadcastReceiver();

        // The link manager exists only on API 21 and above, and tvuDestroy stops it under the same
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvu_conn_manager = new MultiLinkManager(this.activity, activity);
            tvu_conn_manager.startMonitorThread();
        }
        // An existing GPS tracker is reused. tvuDestroy stops it and clears the field, so the next
        // tvuCreated starts a new one.
        if (null == mTVUGPS) {
            mTVUGPS = new GpsTracker(activity);
            mTVUGPS.start();
        }

        // A new P2P service is created on every call and started before service discovery.
        wifiP2PService = new P2pService(activity);
        wifiP2PService.startService();
        wifiP2PService.startServiceDiscovery();
        FrameRenderManager.getInstance().setSurface(glSurfaceView);
        //set RTC_CALL_STATE off to initial status
        WebRtcVoiceCall.callState = WebRtcVoiceCall.CallState.CALL_PREPARE;
        TVUEngine.getInstance().needMsgpipeWaitMobileInit(0);
    }

    /**
     * @param cameraId
     */
    public void tvuResume(int cameraId) {
        LogUtils.error(TAG, "Entering resume status...");
        // The index is kept both here and in ChatSettingView.currentCameraIndex. Index 0 is the
        // rear camera, which is what isRearCamera checks.
        default_camera_index = cameraId;
        ChatSettingView.currentCameraIndex = cameraId;
        // Rendering resumes before startEncoder, which then calls onSurfaceChanged with the final
        // preview size.
        FrameRenderManager.getInstance().onResume();
        // Rebuilds the capture objects that tvuPause released; the true flag goes to audio capture
        // and playback start.
        startEncoder(default_camera_index, true);
        TVUEngine.getInstance().native_set_camera_status(1);
        //add for beauty preprocess, to handle screen shutdown then open again
        BeautyHolder.BeautyPipeline.getInstance().setHandler(MyLocalHandler, HANDLER_MSG_TYPE_CAPTURE_RAW_DATA);
        if (mVoiceCallManager != null) {
            mVoiceCallManager.startSendAudio();
        }
    }

    /**
     * Reverses tvuResume: rendering pauses, capture is released, camera status becomes 0 and the
     * beauty handler is detached, so no frames are posted to the local thread while paused.
     */
    public void tvuPause() {
        LogUtils.error(TAG, "Entering pause status...");
        FrameRenderManager.getInstance().onPause();
        // Closes the camera and nulls every capture object, so the next tvuResume builds them
        // again.
        stopEncoder(true);
        TVUEngine.getInstance().native_set_camera_status(0);
        //remove from beauty preprocess, to handle screen shutdown then open again
        BeautyHolder.BeautyPipeline.getInstance().setHandler(null, 0);
    }

    /**
     * Undoes tvuCreated. It uses activity, tvuUtils and wifiP2PService, so it needs a prior
     * tvuCreated.
     */
    public void tvuDestroy() {
        LogUtils.error(TAG, "Entering destroy status...");
        if (BeautyHolder.BeautyPipeline.getInstance().isRunning()) {
            BeautyHolder.BeautyPipeline.getInstance().stop();
        }
        if (TvuAnywhereUtils.useUvcCamera) {
            TVUUVCCameraManager.getInstance().unregisterUsbDeviceListener();
        }
        if (mVoiceCallManager != null) {
            tvuHangupTVUVoice();
            mVoiceCallManager.setCallListener(null);
        }
        // Pairs with the registration in tvuCreated. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        activity.unregisterReceiver(mBroadcastReceiver);
        // Quits and joins the looper thread. After that, sendMessageToRestartEncoder has no
        // handler to post to.
        quitLocalThreadAndHandler();
        tvuUtils.releaseShutter();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvu_conn_manager.stopMonitorThread(true);
        }
        if (null != mTVUGPS) {
            // Waits for the tracker to stop, then clears the field so the next tvuCreated starts a
            // new tracker.
            mTVUGPS.stopAndJoin();
            mTVUGPS = null;
        }
        wifiP2PService.stopService();
        TVUUVCCameraManager.getInstance().unregisterUsbDeviceListener();
    }

    /**
     * native_start_stop_R with 1 to start living
     *
     * @param rName
     * @return 0 on success, -1 for an empty name, 1 for a wrong NTP offset
     */
    public int tvuStartLive(String rName) {
        return tvuStartOrStopLive(rName, 1);
    }

    /**
     * native_start_stop_R with 0 to stop living
     *
     * @param rName
     * @return 0 on success, -1 for an empty name, 1 for a wrong NTP offset
     */
    public int tvuStopLive(String rName) {
        return tvuStartOrStopLive(rName, 0);
    }

    /**
     * Gets the receiver name for the peer ID from the engine and then calls tvuStartLive, so the
     * same return codes apply. An empty peer ID returns -1 before any lookup.
     */
    public int tvuStartLiveWithPeerId(String rPeerId) {
        if (TextUtils.isEmpty(rPeerId)) {
            LogUtils.error(TAG, "Receiver peerId is empty");
            return -1;
        }

        String rName = TVUEngine.getInstance().native_get_R_name(rPeerId);
        LogUtils.debug(TAG, "tvuStartLiveByPeerId: " + rPeerId + " ,rName=" + rName);
        return tvuStartLive(rName);
    }

    /**
     * Works like tvuStartLiveWithPeerId but sends the stop action.
     */
    public int tvuStopLiveWithPeerId(String rPeerId) {
        if (TextUtils.isEmpty(rPeerId)) {
            LogUtils.error(TAG, "Receiver peerId is empty");
            return -1;
        }

        String rName = TVUEngine.getInstance().native_get_R_name(rPeerId);
        LogUtils.debug(TAG, "tvuStopLiveByPeerId: " + rPeerId + " ,rName=" + rName);
        return tvuStopLive(rName);
    }

    /**
     * add TVUToken pairing for this device
     *
     * @param token
     * @param serviceCallback
     */
    public void tvuAddTokenPairingWithPeerId(String[] token, TVUServiceCallback serviceCallback) {
        // The lowercased local peer ID identifies this device in the pairing request, which goes
        // through userService.
        String myPeerId = tvuGetMyPeerID();
        userService.addPackToken(mContext, myPeerId, token, serviceCallback);
    }

    /**
     * remove TVUToken pairing for this device
     *
     * @param token
     * @param serviceCallback
     */
    public void tvuRemoveTokenPairingWithPeerId(String[] token, TVUServiceCallback serviceCallback) {
        String myPeerId = tvuGetMyPeerID();
        userService.removePackToken(mContext, myPeerId, token, serviceCallback);
    }

    /**
     * modify Device instance to a special value
     *
     * @param deviceName
     * @param token
     * @param serviceCallback
     */
    public void tvuModifyDeviceName(String deviceName, String token, TVUServiceCallback serviceCallback) {
        String deviceInstance;
        String delete_token;
        String myPeerId;
        // The app key and secret come from preferences and fall back to the release resource
        // strings when unset.
        String appKey = config_pref.getString("STREAM_APP_KEY", mContext.getString(R.string.release_url_appkey));
        String appSecret = config_pref.getString("STREAM_SIGNATURE", mContext.getString(R.string.release_url_appsecret));
        deviceInstance = deviceName;
        delete_token = token;
        // Drops the first two characters of the lowercased peer ID. For example, an 18-character
        // ID sends its last 16 characters. An ID shorter than two characters throws
        // StringIndexOutOfBoundsException.
        myPeerId = tvuGetMyPeerID().substring(2);
        userService.modifyPackName(mContext, appKey, appSecret, delete_token, deviceInstance, myPeerId, serviceCallback);
    }

    /**
     * Passes true to start pushing. The receiver peer ID is null while no living receiver name is
     * set.
     */
    public void tvuStartPushStreamToRtmpURL(String rtmpURL, PushStreamService.Callback callback) {
        pushStreamApi.start(mContext, rtmpURL, tvuGetMyPeerID(), tvuGetReceiverPeerID(), true, callback);
    }

    public void tvuStopPushStreamToRtmpURL(String rtmpURL, PushStreamService.Callback callback) {
        // Makes the same call with false, which asks the push session to stop for this RTMP URL.
        pushStreamApi.start(mContext, rtmpURL, tvuGetMyPeerID(), tvuGetReceiverPeerID(), false, callback);
    }

    public int tvuGetLivingReceiverStatus() {
        return status;
    }

    public void tvuSetLivingReceiverStatus(int status) {
        this.status = status;
    }

    public String tvuGetLivingReceiverName() {
        return rName;
    }

    public void tvuSetLivingReceiverName(String rName) {
        this.rName = rName;
    }

    /**
     * @return supported resolutions
     */
    public String[] tvuGetResolutionList() {
        // Splits the comma-separated list from ChatSettingView. For example, "a,b" gives two
        // entries, and an empty string gives one empty entry.
        String resolution_list = ChatSettingView.getResolution_list();
        return resolution_list.split(",");
    }

    /**
     * support camera with 25fps or 30fps
     *
     * @return int[]
     */
    public int[] tvuGetFrameRateList() {
        return frame_array;
    }

    public String tvuGetMyPeerID() {
        // Lowercased on each call. The copy saved at init under DEVICE_PEER_ID is not lowercased.
        return TVUEngine.getInstance().native_get_peerID().toLowerCase();
    }

    public int tvuGetLiveBitrate() {
        return VideoEncoder.bitrateKbps;
    }

    public String tvuGetReceiverNameList() {
        return TVUEngine.getInstance().native_get_R_list();
    }

    public int[] tvuGetTranslateBitrate() {
        return TVUEngine.getInstance().getOutputSpeed(2);
    }

    public String tvuGetSDKVersion() {
        return "1.0.65";
    }

    public String tvuGetUniformApi() {
        // Returns null before tvuInitWhenAppStarted has set the preferences and context. After
        // that, an unset key falls back to the release resource.
        if (config_pref != null && mContext != null) {
            return config_pref.getString("UNIFORMAPI_URL", mContext.getString(R.string.release_url_uniformapi));
        }
        return null;
    }

    public String tvuGetNewUserServiceUrl() {
        if (config_pref != null && mContext != null) {
            return config_pref.getString("NEW_USER_SERVICE_URL", mContext.getString(R.string.release_url_newuserservice));
        }
        return null;
    }

    /**
     * switch between SDK online environment
     */
    public void tvuSetTVUAnywhereSDKEnvironment(TVUEnvironment environment) {
        // Each case writes the same nine endpoint settings from resource strings named by an
        // environment prefix. It reads mContext and config_pref, so init must come first. Ports
        // are parsed with Integer.valueOf, so a port resource that is not a number throws
        // NumberFormatException.
        switch (environment) {
            case ENVIRONMENT_US:
                // Each setter replaces an empty host, or a port of zero or less, with its built-in
                // default before saving.
                tvuSetPSUrl(mContext.getString(R.string.release_peerservice_ip),
                        Integer.valueOf(mContext.getString(R.string.release_peerservice_port)));
                tvuSetMsgPipeUrl(mContext.getString(R.string.release_msgpipe_ip),
                        Integer.valueOf(mContext.getString(R.string.release_msgpipe_port)));
                // The token, alert and VoIP settings are only saved to preferences. The other
                // setters also pass their values to the engine.
                tvuSetTokenUrl(mContext.getString(R.string.release_token_ip),
                        Integer.valueOf(mContext.getString(R.string.release_token_port)));
                tvuSetBlobUrl(mContext.getString(R.string.release_blob_ip),
                        Integer.valueOf(mContext.getString(R.string.release_blob_port)));
                tvuSetAlertUrl(mContext.getString(R.string.release_url_alert));
                tvuSetTpdsUrl(mContext.getString(R.string.release_url_tpds));
                tvuSetTpcUrl(mContext.getString(R.string.release_url_tpc));
                tvuSetUserServiceUrl(mContext.getString(R.string.release_url_userservice), mContext.getString(R.string.release_url_tvume));
                tvuSetTVUWebRTCURL(mContext.getString(R.string.release_url_voip));
                break;
            case ENVIRONMENT_CN:
                tvuSetPSUrl(mContext.getString(R.string.cn_peerservice_ip),
                        Integer.valueOf(mContext.getString(R.string.cn_peerservice_port)));
                tvuSetMsgPipeUrl(mContext.getString(R.string.cn_msgpipe_ip),
                        Integer.valueOf(mContext.getString(R.string.cn_msgpipe_port)));
                tvuSetTokenUrl(mContext.getString(R.string.cn_token_ip),
                        Integer.valueOf(mContext.getString(R.string.cn_token_port)));
                tvuSetBlobUrl(mContext.getString(R.string.cn_blob_ip),
                        Integer.valueOf(mContext.getString(R.string.cn_blob_port)));
                tvuSetAlertUrl(mContext.getString(R.string.cn_url_alert));
                tvuSetTpdsUrl(mContext.getString(R.string.cn_url_tpds));
                tvuSetTpcUrl(mContext.getString(R.string.cn_url_tpc));
                tvuSetUserServiceUrl(mContext.getString(R.string.cn_url_userservice), mContext.getString(R.string.cn_url_tvume));
                tvuSetTVUWebRTCURL(mContext.getString(R.string.cn_url_voip));
                break;
            case ENVIRONMENT_RD:
                tvuSetPSUrl(mContext.getString(R.string.rd_peerservice_ip),
                        Integer.valueOf(mContext.getString(R.string.rd_peerservice_port)));
                tvuSetMsgPipeUrl(mContext.getString(R.string.rd_msgpipe_ip),
                        Integer.valueOf(mContext.getString(R.string.rd_msgpipe_port)));
                tvuSetTokenUrl(mContext.getString(R.string.rd_token_ip),
                        Integer.valueOf(mContext.getString(R.string.rd_token_port)));
                tvuSetBlobUrl(mContext.getString(R.string.rd_blob_ip),
                        Integer.valueOf(mContext.getString(R.string.rd_blob_port)));
                tvuSetAlertUrl(mContext.getString(R.string.rd_url_alert));
                tvuSetTpdsUrl(mContext.getString(R.string.rd_url_tpds));
                tvuSetTpcUrl(mContext.getString(R.string.rd_url_tpc));
                tvuSetUserServiceUrl(mContext.getString(R.string.rd_url_userservice), mContext.getString(R.string.rd_url_tvume));
                tvuSetTVUWebRTCURL(mContext.getString(R.string.rd_url_voip));
                break;
            case ENVIRONMENT_QA:
                tvuSetPSUrl(mContext.getString(R.string.qa_peerservice_ip),
                        Integer.valueOf(mContext.getString(R.string.qa_peerservice_port)));
                tvuSetMsgPipeUrl(mContext.getString(R.string.qa_msgpipe_ip),
                        Integer.valueOf(mContext.getString(R.string.qa_msgpipe_port)));
                tvuSetTokenUrl(mContext.getString(R.string.qa_token_ip),
                        Integer.valueOf(mContext.getString(R.string.qa_token_port)));
                tvuSetBlobUrl(mContext.getString(R.string.qa_blob_ip),
                        Integer.valueOf(mContext.getString(R.string.qa_blob_port)));
                tvuSetAlertUrl(mContext.getString(R.string.qa_url_alert));
                tvuSetTpdsUrl(mContext.getString(R.string.qa_url_tpds));
                tvuSetTpcUrl(mContext.getString(R.string.qa_url_tpc));
                tvuSetUserServiceUrl(mContext.getString(R.string.qa_url_userservice), mContext.getString(R.string.qa_url_tvume));
                tvuSetTVUWebRTCURL(mContext.getString(R.string.qa_url_voip));
                break;
            case ENVIRONMENT_ALI:
                tvuSetPSUrl(mContext.getString(R.string.ali_peerservice_ip),
                        Integer.valueOf(mContext.getString(R.string.ali_peerservice_port)));
                tvuSetMsgPipeUrl(mContext.getString(R.string.ali_msgpipe_ip),
                        Integer.valueOf(mContext.getString(R.string.ali_msgpipe_port)));
                tvuSetTokenUrl(mContext.getString(R.string.ali_token_ip),
                        Integer.valueOf(mContext.getString(R.string.ali_token_port)));
                tvuSetBlobUrl(mContext.getString(R.string.ali_blob_ip),
                        Integer.valueOf(mContext.getString(R.string.ali_blob_port)));
                tvuSetAlertUrl(mContext.getString(R.string.ali_url_alert));
                tvuSetTpdsUrl(mContext.getString(R.string.ali_url_tpds));
                tvuSetTpcUrl(mContext.getString(R.string.ali_url_tpc));
                tvuSetUserServiceUrl(mContext.getString(R.string.ali_url_userservice), mContext.getString(R.string.ali_url_tvume));
                tvuSetTVUWebRTCURL(mContext.getString(R.string.ali_url_voip));
                break;
            case ENVIRONMENT_CCTV:
                tvuSetPSUrl(mContext.getString(R.string.cctv_peerservice_ip),
                        Integer.valueOf(mContext.getString(R.string.cctv_peerservice_port)));
                tvuSetMsgPipeUrl(mContext.getString(R.string.cctv_msgpipe_ip),
                        Integer.valueOf(mContext.getString(R.string.cctv_msgpipe_port)));
                tvuSetTokenUrl(mContext.getString(R.string.cctv_token_ip),
                        Integer.valueOf(mContext.getString(R.string.cctv_token_port)));
                tvuSetBlobUrl(mContext.getString(R.string.cctv_blob_ip),
                        Integer.valueOf(mContext.getString(R.string.cctv_blob_port)));
                tvuSetAlertUrl(mContext.getString(R.string.cctv_url_alert));
                tvuSetTpdsUrl(mContext.getString(R.string.cctv_url_tpds));
                tvuSetTpcUrl(mContext.getString(R.string.cctv_url_tpc));
                tvuSetUserServiceUrl(mContext.getString(R.string.cctv_url_userservice), mContext.getString(R.string.cctv_url_tvume));
                tvuSetTVUWebRTCURL(mContext.getString(R.string.cctv_url_voip));
                break;
        }
    }

    /**
     * Reads back the keys written by the environment setters, with the same defaults those setters
     * fall back to. The one exception is VOIP_URL, whose default here is a fixed string, not the
     * release resource. It reads mContext, so it only works after init.
     */
    public String dumpServiceConfigInfo() {
        String psServiceIP = config_pref.getString("PEER_SERVICE_IP", "transport.service.example");
        int psServicePort = config_pref.getInt("PEER_SERVICE_PORT", 3970);
        String msgPipeIP = config_pref.getString("MSG_PIPE_IP", "msgpipe.service.example");
        int msgPipePort = config_pref.getInt("MSG_PIPE_PORT", 443);
        String blobIP = config_pref.getString("BLOB_IP", "blob.service.example");
        int blobPort = config_pref.getInt("BLOB_PORT", 80);
        String tpdsURL = config_pref.getString("TPDS_URL", "http://tpsvc.service.example/tp/tr/TransferServlet");
        String tpcURL = config_pref.getString("TPC_URL", "http://tpsvc.service.example/tp/tr/TransferServlet");
        String tokenIP = config_pref.getString("TOKEN_IP", "token.service.example");
        int tokenPort = config_pref.getInt("TOKEN_PORT", 80);
        String alertURL = config_pref.getString("ALERT_URL", "https://cc-ms.service.example/cc/newAlertPage.jsp");
        String userService = config_pref.getString("USER_SERVICE_URL", "http://userservice.service.example/userservice");
        String tvume = config_pref.getString("TVUME_URL", "http://www.media.example/mediaservice");
        String defaultTVUWebRTCUrl = "http://rtc.service.example:9001";
        String tvuWebRTCUrl = config_pref.getString("VOIP_URL", defaultTVUWebRTCUrl);
        String uniformApiUrl = config_pref.getString("UNIFORMAPI_URL", mContext.getString(R.string.release_url_uniformapi));
        String newUserService = config_pref.getString("NEW_USER_SERVICE_URL", mContext.getString(R.string.release_url_newuserservice));
        String appKey = config_pref.getString("STREAM_APP_KEY", mContext.getString(R.string.release_url_appkey));
        String appSecret = config_pref.getString("STREAM_SIGNATURE", mContext.getString(R.string.release_url_appsecret));
        int logValue = config_pref.getInt("LOG_VALUE", 3);
        // Builds one line of key=value groups separated by semicolons, with each host and port
        // pair joined by a comma.
        return "psIp=" + psServiceIP + ", psPort=" + psServicePort + ";" +
                " msgIp=" + msgPipeIP + ", msgPort=" + msgPipePort + ";" +
                " blobIp=" + blobIP + ", blobPort=" + blobPort + ";" +
                " tokenIp=" + tokenIP + ", tokenPort=" + tokenPort + ";" +
                " tpdsUrl=" + tpdsURL + "; tpcUrl=" + tpcURL + "; alertUrl=" + alertURL + "; userServiceUrl=" + userService + "; tvumeUrl=" + tvume +
                "; voipUrl=" + tvuWebRTCUrl + "; uniformApiUrl=" + uniformApiUrl + "; newUserServiceUrl=" + newUserService +
                "; appKey=" + appKey + "; appSecret=" + appSecret + "; logLevel=" + logValue;
    }

    /**
     * switch to the given camera index and restart the encoder
     *
     * @return false if the front camera is requested but not supported
     */
    public boolean tvuSwitchCamera(int index) {
        if (index == 1 && !CameraController2.getInstance().isFlashOn()) {
            LogUtils.debug(TAG, "current device do not support front camera!");
            return false;
        }
        // The new index takes effect only when the local thread handles the restart message, which
        // stops capture and starts it again.
        this.default_camera_index = index;
        ChatSettingView.currentCameraIndex = index;
        sendMessageToRestartEncoder();
        return true;
    }

    public boolean tvuOperateFlash(boolean open) {
        int level;
        if (open) {
            level = 1;
        } else {
            level = 2;
        }
        CameraController2.getInstance().setExposureIndex(level);
        return true;
    }

    /**
     * set capture parameters, ignored unless all of them are positive
     * <p/>
     * 1.first choose resolution use -> tvuGetResolutionList
     * 2.second choose frame rate use -> tvuGetFrameRateList
     *
     * @param width
     * @param height
     * @param fps
     */
    public void tvuSetParameters(int width, int height, int fps) {
        // Ignored if any value is zero or negative. The new values take effect at the next
        // startEncoder, on resume or a camera restart, and width and height may still be reset
        // there if the camera rejects them.
        if (width <= 0 || height <= 0 || fps <= 0) {
            return;
        }
        default_width = width;
        default_height = height;
        default_fps = fps;
    }
    /**
     * request a snapshot and play the shutter sound
     */
    public void tvuTakePicture() {
        // The snapshot request goes through the static FrameProcessor method. The shutter sound
        // needs the tvuUtils that tvuCreated sets.
        FrameProcessor.requestSnapshot();
        tvuUtils.playShutterSound();
    }

    /**
     * set debug LogUtils level and map the Log level from TVU log value to Android debug value
     */
    public void tvuSetAppLogLevel(TVULogLevel logLevel) {
        int logValue = 0;
        // Any level not listed leaves logValue at 0. Each listed value is one more than twice the
        // one before: 1, 3, 7, 15, 31.
        switch (logLevel) {
            case LOG_LEVEL_FATAL:
                logValue = 1;
                break;
            case LOG_LEVEL_ERROR:
                logValue = 3;
                break;
            case LOG_LEVEL_WARN:
                logValue = 7;
                break;
            case LOG_LEVEL_INFO:
                logValue = 15;
                break;
            case LOG_LEVEL_DEBUG:
                logValue = 31;
                break;
        }

        LogUtils.debug(TAG, "current debug LogUtils level: " + logValue);
        // Both the enum value and the mapped number are saved, but init reads back only LOG_VALUE.
        config_pref.edit().putInt("LOG_LEVEL", logLevel.getValue()).putInt("LOG_VALUE", logValue).apply();
        LogUtils.setLogLevel(logValue);
        // The same number is given to the app logger and to the engine.
        TVUEngine.getInstance().SetLogLevel(logValue);
    }

    public boolean getSupportBackgroundModel() {
        return supportBackgroundModel;
    }

    /**
     * Read by checkProcessInBackgroundService: when true, a release with a non-finishing context
     * starts no service.
     */
    public void setSupportBackgroundModel(boolean bsupport) {
        supportBackgroundModel = bsupport;
    }

    public void tvuAcceptTVUVoice() {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.acceptCall();
        }
    }

    public void tvuRejectTVUVoice() {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.rejectCall();
        }
    }

    public void tvuHangupTVUVoice() {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.endAllCalls();
        }
    }

    /**
     * With no manager, the static connected flag is returned without a refresh.
     */
    public boolean tvuIsTVUVoicing() {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.refreshCallState();
        }
        return WebRtcVoiceCall.callConnected;
    }

    /**
     * query webRTC user login status and voice call connection status
     *
     * @return String
     */
    public String tvuQueryVoiceCallStatus() {
        return String.format("Is phone login: %s, Voice call state: %s", WebRtcVoiceCall.loggedIn, WebRtcVoiceCall.callState);
    }

    /**
     * Only CALL_COMING reaches the callback, together with the remote party; other states are
     * ignored. The call does nothing while there is no manager, and tvuDestroy clears the listener
     * again.
     */
    public void setTVUVoiceComingCallback(final TVUServiceCallback callback) {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.setCallListener(new WebRtcVoiceCall.CallListener() {
                @Override
                public void onCallStateChanged(String remoteWho, WebRtcVoiceCall.CallState state) {
                    switch (state) {
                        case CALL_COMING:
                            callback.onResult(remoteWho);
                            break;
                    }
                }
            });
        }
    }

    public boolean isUvcWorking() {
        return mUvcWorking;
    }

    /**
     * Needed before a UVC-camera start, because startEncoder hands the frame processor to this
     * handler.
     */
    public void setFrameHandleUtil(FrameHandler frameHandleUtil) {
        this.mFrameHandleUtil = frameHandleUtil;
    }

    public void openBeauty() {
        BeautyHolder.BeautyPipeline.getInstance().start2();
    }

    public void closeBeauty() {
        BeautyHolder.BeautyPipeline.getInstance().stop();
    }

    public boolean isBeauty() {
        return BeautyHolder.BeautyPipeline.getInstance().isRunning();
    }

    public void adjustBeautyLevel(int level) {
        BeautyHolder.BeautyPipeline.getInstance().setBeautyLevel(level);
    }

    public void setAudioRecorderVolumeChangeListener(LevelListener levelListener) {
        mListener = levelListener;
    }

    /**
     * Takes the same lock as startEncoder and stopEncoder, so a focus request never runs while the
     * camera is being opened or closed.
     */
    public boolean submitFocusArea(Rect rect) {
        boolean result = false;
        synchronized (TvuAnywhereUtils.emptyBytes) {
            result = CameraController2.getInstance().setMeteringArea(rect, tvuUtils);
        }
        return result;
    }

    public boolean isRearCamera() {
        return default_camera_index == 0;
    }

    public boolean isRestartDone() {
        // True only when both the audio capture flag and the encoder on-air flag are set.
        return AudioRecorder.capturing && VideoEncoder.onAir;
    }

    public void resetCameraExposureOnSingleTapUp() {
        CameraController2.getInstance().resetExposureRounding();
    }

    public void setCameraExposure(float level) {
        CameraController2.getInstance().setExposureCompensation(level);
    }

    /**
     * Returns -1 for an empty name and 1 when the engine reports an NTP offset of exactly 0, in
     * both cases without sending anything. Otherwise it sends the action (1 to start, 0 to stop)
     * and returns 0 at once.
     */
    private int tvuStartOrStopLive(String rName, int action) {
        if (TextUtils.isEmpty(rName)) {
            LogUtils.error(TAG, "Receiver name is empty");
            return -1;
        }

        long ntp_offset = TVUEngine.getInstance().native_post_ntp_offset();
        if (0L == ntp_offset) {
            LogUtils.error(TAG, "NTP offset is wrong");
            return 1;
        }

        TVUEngine.getInstance().native_start_stop_R(rName, action);
        return 0;
    }

    /**
     * Returns null while no receiver name is known. Otherwise the engine maps the name to a peer
     * ID, which is lowercased.
     */
    private String tvuGetReceiverPeerID() {
        if (TextUtils.isEmpty(rName)) {
            return null;
        }
        String rPeerId = TVUEngine.getInstance().native_get_R_peerID(rName);
        return rPeerId.toLowerCase();
    }

    /**
     * An empty host or a port of zero or less falls back to the default pair, so both ("", 3970)
     * and (host, 0) save the default host with 3970. The value is saved before the engine gets it.
     */
    private void tvuSetPSUrl(String PSUrl, int PSPort) {
        if (TextUtils.isEmpty(PSUrl) || PSPort <= 0) {
            PSUrl = "transport.service.example";
            PSPort = 3970;
        }
        config_pref.edit().putString("PEER_SERVICE_IP", PSUrl).putInt("PEER_SERVICE_PORT", PSPort).apply();
        LogUtils.debug(TAG, "peer service ip:" + PSUrl + ", peer service port:" + PSPort);
        TVUEngine.getInstance().SetPsUrl(PSUrl, PSPort);
    }

    private void tvuSetMsgPipeUrl(String Url, int Port) {
        if (TextUtils.isEmpty(Url) || Port <= 0) {
            Url = "msgpipe.service.example";
            Port = 443;
        }
        config_pref.edit().putString("MSG_PIPE_IP", Url).putInt("MSG_PIPE_PORT", Port).apply();
        LogUtils.debug(TAG, "msg pipe ip:" + Url + ", msg pipe port:" + Port);
        TVUEngine.getInstance().SetMsgPipeUrl(Url, Port);
    }

    private void tvuSetBlobUrl(String Url, int Port) {
        if (TextUtils.isEmpty(Url) || Port <= 0) {
            Url = "blob.service.example";
            Port = 80;
        }
        config_pref.edit().putString("BLOB_IP", Url).putInt("BLOB_PORT", Port).apply();
        LogUtils.debug(TAG, "blob ip:" + Url + ", blob port:" + Port);
        TVUEngine.getInstance().native_set_blob_info(Url, Port);
    }


    /**
     * An empty URL falls back to the built-in servlet URL, the same default that
     * dumpServiceConfigInfo shows.
     */
    private void tvuSetTpdsUrl(String tpdsUrl) {
        if (TextUtils.isEmpty(tpdsUrl)) {
            tpdsUrl = "http://tpsvc.service.example/tp/tr/TransferServlet";
        }
        config_pref.edit().putString("TPDS_URL", tpdsUrl).apply();
        LogUtils.debug(TAG, "tpds url:" + tpdsUrl);
        TVUEngine.getInstance().SetTpdsUrl(tpdsUrl);
    }

    private void tvuSetTpcUrl(String tpcUrl) {
        if (TextUtils.isEmpty(tpcUrl)) {
            tpcUrl = "http://tpsvc.service.example/tp/tr/TransferServlet";
        }
        config_pref.edit().putString("TPC_URL", tpcUrl).apply();
        LogUtils.debug(TAG, "tpc url:" + tpcUrl);
        TVUEngine.getInstance().SetTpcUrl(tpcUrl);
    }

    /**
     * Each URL falls back on its own, so an empty user service URL leaves the tvume value as
     * passed.
     */
    private void tvuSetUserServiceUrl(String userService, String tvume) {
        if (TextUtils.isEmpty(userService)) {
            userService = "http://userservice.service.example/userservice";
        }
        if (TextUtils.isEmpty(tvume)) {
            tvume = "http://www.media.example/mediaservice";
        }
        config_pref.edit().putString("USER_SERVICE_URL", userService).putString("TVUME_URL", tvume).apply();
        TVUEngine.getInstance().native_chat_set_url(userService, tvume);
    }

    /**
     * Only saved; nothing is passed to the engine here.
     */
    private void tvuSetTokenUrl(String tokenUrl, int tokenPort) {
        if (TextUtils.isEmpty(tokenUrl) || tokenPort <= 0) {
            tokenUrl = "token.service.example";
            tokenPort = 80;
        }
        config_pref.edit().putString("TOKEN_IP", tokenUrl).putInt("TOKEN_PORT", tokenPort).apply();
    }

    private void tvuSetAlertUrl(String alertUrl) {
        if (TextUtils.isEmpty(alertUrl)) {
            alertUrl = "https://cc-ms.service.example/cc/newAlertPage.jsp";
        }
        config_pref.edit().putString("ALERT_URL", alertUrl).apply();
    }

    /**
     * Falls back to the release VoIP resource string, not the fixed default that
     * dumpServiceConfigInfo uses.
     */
    private void tvuSetTVUWebRTCURL(String webRTCUrl) {
        if (TextUtils.isEmpty(webRTCUrl)) {
            webRTCUrl = mContext.getString(R.string.release_url_voip);
        }
        config_pref.edit().putString("VOIP_URL", webRTCUrl).apply();
    }

    private void checkProcessInBackgroundService(Context context) {
        if (!getSupportBackgroundModel()) {
            context.startService(new Intent(context, ProcessIntentService.class));
            LogUtils.error(TAG, "start service to check process status!");
        }
    }

    /**
     * quit drops pending messages, while quitSafely, available from API 18, still delivers those
     * already due. Either way the loop ends, and join waits for run to return.
     */
    private void quitLocalThreadAndHandler() {
        if (null != MyLocalHandler) {
            if (android.os.Build.VERSION.SDK_INT < 18) {
                MyLocalHandler.getLooper().quit();
            } else {
                MyLocalHandler.getLooper().quitSafely();
            }
        }
        // The fields are cleared only after a completed join. If the join is interrupted, both
        // keep their old values.
        if (null != MyLocalThread) {
            try {
                MyLocalThread.join();
                MyLocalThread = null;
                MyLocalHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LogUtils.debug(TAG, "wait MyLocalThread successfully");
    }

    /**
     * Lists the actions that mBroadcastReceiver handles itself, plus the Wi-Fi P2P and discovery
     * actions that only wifiP2PService handles.
     */
    private void registerBroadcastReceiver() {
        IntentFilter lFilter = new IntentFilter();
        lFilter.addAction("android.intent.action.TVU_R_STATUS");
        lFilter.addAction("android.intent.action.BITRATE_UPDATE");
        lFilter.addAction("android.intent.action.TVU_FRESH_G_GALLARY");
        lFilter.addAction("android.intent.action.TVU_T_WARNING");
        lFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        lFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        lFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        lFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        lFilter.addAction("android.intent.action.TVU_DISCOV_PEERS");
        lFilter.addAction("TVU_RESET_P2P_SERVICE");
        lFilter.addAction("r_send_message_action");
        lFilter.addAction("encoder_request_iframe");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and above take the not-exported flag directly.
            activity.registerReceiver(mBroadcastReceiver, lFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 a signature permission that only this app holds keeps other apps' broadcasts out.
            activity.registerReceiver(mBroadcastReceiver, lFilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Builds capture in this order: camera open, preview size check, audio recorder, audio player,
     * video recorder, then the frame processor that wraps the video recorder. Each object is
     * created only while its field is null, so a second call without stopEncoder keeps the
     * existing objects. Runs under the TvuAnywhereUtils.emptyBytes lock, from the caller in
     * tvuResume or from the local thread on a restart.
     */
    private void startEncoder(int id, boolean enable) {
        synchronized (TvuAnywhereUtils.emptyBytes) {
            // Width goes into both orientation and previewWidth, and height into format and
            // previewHeight. reset_camera_preview_size may replace all four with the defaults.
            CameraController.CameraState state = new CameraController.CameraState();
            state.orientation = default_width;
            state.previewWidth = state.orientation;
            state.format = default_height;
            state.previewHeight = state.format;
            state.bufferCount = 30;
            state.quality = default_bitrate; //add for bitrate control
            state.config = tvuUtils;
            if (TvuAnywhereUtils.defaultTrue) {
                // The local handler is passed to the camera; it is null if tvuCreated has not run.
                CameraController2.getInstance().openCamera(activity, MyLocalHandler, id, state.orientation, state.format, state.bufferCount, 2, glSurfaceView);
            }
            reset_camera_preview_size(state);
            if (null == mTVUAudioRecorder) {
                LogUtils.debug(TAG, "start TVUAudioRecorder");
                mTVUAudioRecorder = new AudioRecorder(mContext, false);
                mTVUAudioRecorder.registerBluetoothReceivers();
                mTVUAudioRecorder.startCapture(enable);
                AGApi.getInstance().setTVUAudioRecorder(mTVUAudioRecorder);
            }
            if (null == mTVUAudioPlayer) {
                LogUtils.debug(TAG, "start mTVUAudioPlayer");
                mTVUAudioPlayer = new AudioPlayer(activity);
                mTVUAudioPlayer.startPlayback(enable);
            }
            // The level listener is set again on every start, because a new recorder is created
            // after each stopEncoder.
            if (null != mListener) {
                mTVUAudioRecorder.setLevelListener(mListener);
            }
            if (null == mVideoRecorder) {
                LogUtils.debug(TAG, "start mVideoRecorder");
                mVideoRecorder = CaptureFactory.create(state);
                mVideoRecorder.startPreview();
            }
            if (null == mFramePreProcessUtil) {
                LogUtils.debug(TAG, "mFramePreProcessUtil == null");
                // Built after mVideoRecorder, which it takes as input.
                mFramePreProcessUtil = new FrameProcessor(activity, mVideoRecorder, state.orientation, state.format, state.previewWidth,
                        state.previewHeight, tvuUtils, TvuAnywhereUtils.isRotated);
            }
            // The renderer gets the final preview size, after any fallback.
            FrameRenderManager.getInstance().onSurfaceChanged(state.previewWidth, state.previewHeight);
            LogUtils.debug(TAG, state.orientation + "," + state.format);
            if (TvuAnywhereUtils.defaultTrue) {
                mFramePreProcessUtil.start();
                mUvcWorking = false;
            } else if (TvuAnywhereUtils.useUvcCamera) {
                if (!mFramePreProcessUtil.isRunning()) {
                    LogUtils.debug(TAG, "start uvc Recorder" + state.previewWidth + "*" + state.previewHeight);
                    TVUUVCCameraManager.getInstance().setCameraPreviewSize(state.previewWidth, state.previewHeight);
                    TVUUVCCameraManager.getInstance().startPreview();

                    mFrameHandleUtil.setFrameProcessor(mFramePreProcessUtil);
                    mFramePreProcessUtil.start();
                    mUvcWorking = true;
                    TVUEngine.getInstance().native_send_formatInput(state.orientation, state.format, state.bufferCount);
                }
            }
        }
    }

    /**
     * Closes the camera first, then ends playback, drops the video recorder and stops audio
     * capture and the frame processor. Each field is nulled so that startEncoder rebuilds it.
     */
    private void stopEncoder(boolean enable) {
        LogUtils.debug(TAG, "begin to stop media record");
        synchronized (TvuAnywhereUtils.emptyBytes) {
            CameraController2.getInstance().closeCamera();
            LogUtils.debug(TAG, "begin to stop AudioPlayer");
            if (null != mTVUAudioPlayer) {
                mTVUAudioPlayer.stopPlayback(enable);
                mTVUAudioPlayer = null;
            }
            LogUtils.debug(TAG, "begin to stop VideoRecorder");
            if (null != mVideoRecorder) {
                mVideoRecorder.setFlashEnabled(enable);
                mVideoRecorder = null;
            }
            LogUtils.debug(TAG, "begin to stop AudioRecorder");
            if (null != mTVUAudioRecorder) {
                // The RTC side loses its recorder before capture stops.
                AGApi.getInstance().setTVUAudioRecorder(null);
                mTVUAudioRecorder.unregisterBluetoothReceivers();
                mTVUAudioRecorder.stopCapture(enable);
                mTVUAudioRecorder = null;
            }
            LogUtils.debug(TAG, "begin to stop FramePreProcessUtil");
            if (null != mFramePreProcessUtil) {
                mFramePreProcessUtil.stop();
                mFramePreProcessUtil = null;
            }
            // Releases the beauty pipeline on every stop, including the stop step of a restart.
            BeautyHolder.BeautyPipeline.getInstance().release();
        }
        LogUtils.debug(TAG, "end to stop media record");
    }

    private Camera getCameraInstance(int id) {
        Camera camera = null;
        synchronized (TvuAnywhereUtils.emptyBytes) {
            try {
                if (id >= 0) {
                    camera = Camera.open(id);
                } else {
                    camera = Camera.open();
                }
            } catch (Exception e) {
            }
            return camera;
        }
    }

    private synchronized void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private void reset_camera_preview_size(CameraController.CameraState state) {
        //fall back to the default resolution when the requested one is not supported
        if (TvuAnywhereUtils.defaultTrue) {
            // setFocusAt decides whether the requested size is supported. When it returns false,
            // the fields and all four state sizes switch to the ChatSettingView defaults, which
            // also changes what later starts request.
            boolean isOK = CameraController2.getInstance().setFocusAt(this.default_width, this.default_height);
            if (!isOK) {
                LogUtils.debug(TAG, "Not find user specified resolution:" + this.default_width + "*" + this.default_height +
                        " using default 720p, because some device don't support 720 x 480 with camera2");
                this.default_width = ChatSettingView.defaultWidth;
                this.default_height = ChatSettingView.defaultHeight;
                state.orientation = ChatSettingView.defaultWidth;
                state.format = ChatSettingView.defaultHeight;
                state.previewWidth = ChatSettingView.defaultWidth;
                state.previewHeight = ChatSettingView.defaultHeight;
            }
        }
        if (null != activity) {
            if (keepAspectRatio) {
                // The view is resized on the UI thread, because this method can run on the local
                // thread during a restart.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvuUtils.adjustViewSize(glSurfaceView, state.previewWidth, state.previewHeight);
                    }
                });
            }
        }
        // Frame rates below 30 are sent as 25 and all others as 30. For example, 24 gives 25 and
        // 60 gives 30.
        TVUEngine.getInstance().native_send_formatInput(state.previewWidth, state.previewHeight,
                this.default_fps < 30 ? 25 : 30);
    }

    /**
     * Wraps the raw buffer without copying it; the input buffer and the in-use buffer are the same
     * array.
     */
    private RawFrame generateNativeData(byte[] data, int width, int height) {
        RawFrame frame = new RawFrame();
        frame.inputBuffer = data;
        frame.colorFormat = CameraController2.getInstance().getDisplayOrientation();
        frame.frameWidth = width;
        frame.frameHeight = height;
        // Milliseconds times 1000 * 1000 gives nanoseconds. For example, 1,700 ms becomes
        // 1,700,000,000.
        frame.timestamp = System.currentTimeMillis() * 1000l * 1000l;
        frame.type = DeviceInfo.type;
        frame.inUseBuffer = frame.inputBuffer;
        return frame;
    }

    /**
     * Needs MyLocalHandler, which exists only between tvuCreated and tvuDestroy. The message runs
     * later on the local thread.
     */
    public void sendMessageToRestartEncoder() {
        Message msg = Message.obtain(MyLocalHandler);
        msg.what = HANDLER_MSG_TYPE_RESTART_RECORDER;
        msg.sendToTarget();
    }

    /**
     * Runs on LocalThread's looper, so a restart and the handling of a frame never run at the same
     * time.
     */
    class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_TYPE_RESTART_RECORDER:
                    LogUtils.debug(TAG, "receive restart encoder message!");
                    // The local thread is blocked for the 500 ms pause and the restart, so
                    // raw-frame messages queue up behind it. If the sleep is interrupted,
                    // startEncoder is skipped and capture stays stopped.
                    stopEncoder(true);
                    try {
                        Thread.sleep(500);
                        startEncoder(default_camera_index, true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The camera-switching flag is cleared only when the RTC join has succeeded.
                    if (AGApi.getInstance().isJoinSuccess()) {
                        AGApi.getInstance().setSwitchingNativeCamera(false);
                    }
                    break;
                case HANDLER_MSG_TYPE_CAPTURE_RAW_DATA:
                    // Frames are dropped while no frame processor exists, for example after
                    // tvuPause.
                    if (mFramePreProcessUtil != null) {
                        byte[] rawData = (byte[]) msg.obj;
                        // Uses the current default size, not a size taken from the incoming
                        // buffer.
                        RawFrame frame = generateNativeData(rawData, default_width, default_height);
                        mFramePreProcessUtil.pushFrame(frame);
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Gives MessageHandler its own looper. run returns when quitLocalThreadAndHandler quits that
     * looper.
     */
    class LocalThread extends Thread {

        LocalThread() {
            super("Thread-LocalThread");
        }

        public void run() {
            Looper.prepare();
            // The handler is created on this thread's looper before the loop starts, and its
            // assignment is what ends the wait in tvuCreated.
            if (null == MyLocalHandler) {
                MyLocalHandler = new MessageHandler(Looper.myLooper());
            }
            Looper.loop();
        }
    }
}
