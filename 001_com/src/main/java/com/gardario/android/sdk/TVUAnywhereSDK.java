/*
 * Provides a single shared entry point that an app uses to capture camera and microphone, encode,
 * and start or stop a live stream to a named receiver, along with voice calls, token pairing and
 * push-stream requests. The app has to call in order: tvuInitWhenAppStarted sets up the context,
 * the "CONFIGURATION" preferences and the native engine; tvuCreated binds the activity and preview
 * surface and starts a looper thread, a broadcast receiver, network, location and P2P components;
 * tvuResume, tvuPause and tvuDestroy then drive the capture pipeline. Encoder restarts and raw
 * camera frames arrive as messages on the private looper thread, whose handler runs stopEncoder
 * then startEncoder under AppConfig.cameraLock. Broadcasts from the engine update the stored
 * receiver status and name and reach the app through TVUSDKCallback. The environment setter writes
 * each endpoint to the preferences and passes most of them to TVUEngine.
 */
package com.gardario.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.system.LocationThread;
import app.system.NetworkConnManager;

import app.beauty.BeautyFilterController;
import app.camera.CameraController2;
import app.media.AudioPlayer;
import app.media.AudioRecorder;
import app.media.CameraDevice2;
import app.media.CameraFactory;
import app.media.VideoEncoder;
import render.FrameRenderManager;
import app.setup.AppHelper;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.AppHolder;
import app.util.FrameProcessor;
import app.util.LogUtil;
import app.util.RawFrame;
import app.util.UvcFrameHandler;
import app.webrtc.VoiceCallManager;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.P2pService;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.audio.LevelListener;
import com.gardario.android.anywhere.model.TVUCCTokenInfo;
import com.gardario.android.anywhere.stream.PushStreamClient;
import com.gardario.android.anywhere.stream.PushStreamService;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.sdk.model.TVUEnvironment;
import com.gardario.android.sdk.model.TVULiveState;
import com.gardario.android.sdk.model.TVULogLevel;
import com.gardario.android.service.ProcessIntentService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK对外类
 */

public class TVUAnywhereSDK {
    private static final String TAG = "TVUAnywhereSDK";
    /**
     * Preference key for the flag that blocks tvuSetTVUAnywhereSDKEnvironment once it has run;
     * tvuInitWhenAppStarted reloads it, so the block lasts across app restarts.
     */
    private static final String KEY_SET_SDK_ENVIRONMENT = "SET_SDK_ENVIRONMENT";
    /**
     * Message codes for LocalMessageHandler: 1 and 9 fall into the same stop-then-start branch,
     * and 2 carries a raw frame buffer in obj with the camera id in arg1. tvuResume gives code 2
     * to BeautyFilterController so that it posts frames here.
     */
    private static final int HANDLER_MSG_TYPE_RESTART_RECORDER = 1;
    private static final int HANDLER_MSG_TYPE_CAPTURE_RAW_DATA = 2;
    private static final int HANDLER_MSG_TYPE_RESTART_RECORDER_NEW = 9;
    /**
     * Created eagerly when the class loads, so getInstance never returns null. The constructor
     * only builds the two network helpers; nothing else is set up until tvuInitWhenAppStarted and
     * tvuCreated run.
     */
    private static TVUAnywhereSDK ourInstance = new TVUAnywhereSDK();

    /**
     * tvuGetFrameRateList returns this same array instance and not a copy, so a caller that writes
     * into it changes what later callers see.
     */
    private static final int[] frame_array = {25, 30};
    private static final String KEY_PEER_SERVICE_URL = "203.0.113.17";
    private static final int KEY_PEER_SERVICE_PORT = 3970;

    private static final String KEY_MSGPIPE_URL = "203.0.113.17";
    private static final int KEY_MSGPIPE_PORT = 54321;

    private static final String KEY_BLOB_URL = "203.0.113.17";

    private static final int KEY_BLOB_PORT = 54322;

    private static final String KEY_TPDS_URL = "http://203.0.113.17/tp/servlet/TPDSService";

    private static final String KEY_TPC_URL = "http://203.0.113.17/tp/tr/TransferServlet";

    private final UserTokenService userService;
    private final PushStreamClient pushStreamApi;
    /**
     * Shared by UserTokenService and PushStreamClient. If a finishing activity's release has shut
     * it down, tvuInitWhenAppStarted replaces it and hands the new pool to both services.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(4);
    private Context mContext;
    /**
     * Set in tvuCreated. The broadcast receiver checks it for null before each call, so broadcasts
     * that arrive without a callback only update the stored state.
     */
    private TVUSDKCallback sdkCallback;
    //用于处理消息
    private LocalLooperThread MyLocalThread = null;
    /**
     * Volatile because the looper thread assigns it while tvuCreated spins on it from the calling
     * thread. Without it the spin loop might not see the write.
     */
    private volatile LocalMessageHandler MyLocalHandler = null;
    //关键对象
    private CameraDevice2 mVideoRecorder;
    private AudioRecorder mTVUAudioRecorder;
    private AudioPlayer mTVUAudioPlayer;
    private Camera mCamera;
    private P2pService wifiP2PService = null;
    /**
     * Only created on Lollipop and above; tvuDestroy stops it behind the same version check.
     */
    private NetworkConnManager tvu_conn_manager = null;
    /**
     * Built in tvuCreated. Preview resizing, tvuTakePicture and tvuDestroy use it, so none of them
     * can run before tvuCreated.
     */
    private AppConfig tvuUtils;
    private LocationThread mTVUGPS = null;
    private ChatSettingView setting_view;
    private Activity activity;
    //外部进行设置control接口
    private int default_width = ChatSettingView.defaultWidth;
    private int default_height = ChatSettingView.defaultHeight;
    /**
     * Only chooses the frame rate reported to the engine: below 30 reports 25, anything else
     * reports 30. The camera config is opened at 30 regardless.
     */
    private int default_fps = ChatSettingView.defaultFrameRate;
    /**
     * 5 * 1024 * 1024 = 5,242,880; startEncoder places it in CameraConfig.bufferSize.
     */
    private int default_bitrate = 5 * 1024 * 1024;
    private int default_camera_index = 0;
    /**
     * Receiver status and name from the last TVU_R_STATUS broadcast. A status of 0 means live
     * stopped. tvuGetReceiverPeerID looks up rName, so it stays null until a status broadcast or a
     * setter supplies a name.
     */
    private int status = 0;
    private String rName;
    /**
     * When true, tvuReleaseWhenAppDestroyed for a non-finishing context does not start
     * ProcessIntentService.
     */
    private boolean supportBackgroundModel = false;
    /**
     * When true, reset_camera_preview_size resizes the GL surface on the UI thread to the preview
     * size.
     */
    private boolean keepAspectRatio = true;
    //用于监听音量变化
    private LevelListener mListener;

    //camera GLSurfaceview
    private GLSurfaceView glSurfaceView;
    /**
     * Stays null until tvuInitWhenAppStarted. The private endpoint setters, dumpServiceConfigInfo,
     * tvuModifyDeviceName and tvuSetAppLogLevel read it without a null check.
     */
    private SharedPreferences config_pref;
    /**
     * Guards tvuInitWhenAppStarted and tvuReleaseWhenAppDestroyed so that repeated calls of either
     * one do nothing until the other has run.
     */
    private boolean hasInitedSDK = false;
    //image preprocess
    private FrameProcessor mFramePreProcessUtil;
    //uvc Processing
    private UvcFrameHandler mFrameHandleUtil;
    /**
     * True only after startEncoder has taken the UVC path, and false after the built-in path. When
     * the processor is already running, neither path runs and the value stays as it was.
     */
    private boolean mUvcWorking;
    /**
     * Created once in tvuInitWhenAppStarted. It is cleared only when a finishing activity is
     * released, so the next init builds a fresh one.
     */
    private VoiceCallManager mVoiceCallManager;

    private boolean hasSetSDKEnvironmentManually = false;

    /**
     * 广播接收者，处理SDK内部消息
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Receiver status update: the status and name are stored both here and in
            // AppConfig.receiverStatus before the callback runs. For example, status 3 gives
            // onStartLive(SUCCESS), and status 0 gives onStopLive(SUCCESS).
            if ("android.intent.action.TVU_R_STATUS".equals(action)) {
                int recv_status = intent.getIntExtra("status", 0);
                String RName = intent.getStringExtra("RName");
                tvuSetLivingReceiverStatus(recv_status);
                tvuSetLivingReceiverName(RName);
                AppConfig.receiverStatus = recv_status;
                //recv_status = 0 表示直播停止，其他值表示直播开始
                if (sdkCallback != null) {
                    if (recv_status == 0) {
                        sdkCallback.onStopLive(TVULiveState.SUCCESS);
                    } else {
                        sdkCallback.onStartLive(TVULiveState.SUCCESS);
                    }
                }
                LogUtil.logInfo("TVUAnywhereSDK", "status:" + recv_status + ", rName:" + RName);
            } else if ("android.intent.action.BITRATE_UPDATE".equals(action)) {
                int bitrate = intent.getIntExtra("bitrate", 0);
                CameraDevice2 recorder = mVideoRecorder;
                if (recorder != null) {
                    recorder.setBitrate(bitrate);
                }
            } else if ("android.intent.action.TVU_FRESH_G_GALLARY".equals(action)) {
                String file_path = intent.getStringExtra("file_path");
                AppConfig.refreshGallery(file_path);
            } else if ("android.intent.action.TVU_T_WARNING".equals(action)) {
                String msg = intent.getStringExtra("warning");
                // A warning that starts with "Receiver:" is reported as a BUSY start. Any other
                // warning, including an empty one, overwrites the pairing flag with whether the
                // text starts with "add token system pair", so an unrelated warning resets it to
                // false.
                if (!TextUtils.isEmpty(msg) && msg.startsWith("Receiver:")) {
                    // alert receiver occupied exception
                    if (sdkCallback != null) {
                        sdkCallback.onStartLive(TVULiveState.BUSY);
                    }
                } else {
                    TVUCCTokenInfo.isPairTokenSuccess = !TextUtils.isEmpty(msg) && msg.startsWith("add token system pair");
                }
            } else if ("encoder_request_iframe".equals(action)) {
                CameraDevice2 recorder = mVideoRecorder;
                if (recorder != null) {
                    recorder.setIFrameRequest();
                }
            } else if ("r_send_message_action".equals(action)) {
                Bundle bundle = intent.getExtras();
                String msgStr = bundle.getString("r_send_message_content");
                int msgLen = bundle.getInt("r_send_message_length");
                int msgType = bundle.getInt("r_send_message_type");
                if (sdkCallback != null) {
                    sdkCallback.onMsgReceived(msgStr, msgLen, msgType);
                }
            }
            // Runs after every branch, so the P2P service sees each registered action, including
            // the Wi-Fi P2P and discovery actions that only it handles. wifiP2PService is first
            // assigned in tvuCreated after registerBroadcastReceiver.
            wifiP2PService.handleBroadcast(context, intent);
        }
    };
    /**
     * Read by tvuPause: when a call has joined and this is true, the keep-alive service starts in
     * place of an encoder stop. tvuDestroy resets it to false.
     */
    private boolean enableBackgroundRunning = false;

    /**
     * Private so that getInstance's single object is the only instance. Both helpers receive the
     * same executor, which tvuInitWhenAppStarted may later swap for both.
     */
    private TVUAnywhereSDK() {
        this.userService = new UserTokenService(executorService);
        this.pushStreamApi = new PushStreamClient(executorService);
    }

    public static TVUAnywhereSDK getInstance() {
        return ourInstance;
    }

    /**
     * Shared by the start and stop calls: flag 1 starts and 0 stops. It returns -1 for an empty
     * name, 1 when the engine reports an NTP offset of 0, and 0 once the request has been passed
     * to the engine. The result only means the request was sent; the outcome arrives later as a
     * TVU_R_STATUS broadcast.
     */
    private int tvuStartOrStopLive(String receiverName, int flag) {
        if (TextUtils.isEmpty(receiverName)) {
            LogUtil.logDebugWithTag(TAG, "Receiver name is empty");
            return -1;
        }
        long ntp_offset = TVUEngine.getInstance().native_post_ntp_offset();
        if (0 == ntp_offset) {
            LogUtil.logDebugWithTag(TAG, "NTP offset is wrong");
            return 1;
        }

        TVUEngine.getInstance().native_start_stop_R(receiverName, flag);
        return 0;
    }

    /**
     * Runs inside startEncoder under the camera lock. If the built-in camera lacks the requested
     * size, it rewrites both the shared defaults and the config, so that later frames and the
     * preview agree with what the camera delivers.
     */
    private void reset_camera_preview_size(CameraDevice2.CameraConfig config) {
        if (AppConfig.useBuiltinCamera
                && !CameraController2.getInstance().isPreviewSizeSupported(default_width,
                default_height)) {
            LogUtil.logInfo(TAG, "Not find user specified resolution:"
                    + default_width + "*" + default_height
                    + " using default 720p, because some device don't support 720 x 480 with camera2");
            default_width = ChatSettingView.defaultWidth;
            default_height = ChatSettingView.defaultHeight;
            config.captureWidth = default_width;
            config.previewWidth = default_width;
            config.captureHeight = default_height;
            config.previewHeight = default_height;
        }

        // Posted to the UI thread because the GL surface view can only be resized there. It reads
        // the config after any fallback above.
        if (activity != null && keepAspectRatio) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvuUtils.adjustSurfaceSize(glSurfaceView, config.previewWidth, config.previewHeight);
                }
            });
        }

        // Reports the preview size and a rate reduced to 25 or 30; for example, default_fps 24
        // reports 25 and 60 reports 30.
        TVUEngine.getInstance().native_send_formatInput(config.previewWidth, config.previewHeight,
                default_fps < 30 ? 25 : 30);
    }

    /**
     * Builds or reuses each stage of the pipeline under AppConfig.cameraLock, so focus changes and
     * stopEncoder cannot interleave with it. Objects that stopEncoder kept, such as the audio
     * stages after a partial stop or the video recorder after a flag-0 stop, are reused and not
     * recreated, while the camera driver and frame processor are reopened or reinitialised on each
     * call.
     */
    private void startEncoder(int cameraId, boolean changeCamera) {
        LogUtil.logInfo(TAG, "begin to start media record");
        synchronized (AppConfig.cameraLock) {

            CameraDevice2.CameraConfig config = new CameraDevice2.CameraConfig();
            config.captureWidth = default_width;
            config.previewWidth = default_width;
            config.captureHeight = default_height;
            config.previewHeight = default_height;

            // The camera is opened at 30 fps whatever default_fps holds; default_fps only affects
            // the rate reported in reset_camera_preview_size.
            config.frameRate = 30;
            config.bufferSize = default_bitrate;

            // Passes MyLocalHandler to the driver, so this must run after tvuCreated has built the
            // handler.
            if (AppConfig.useBuiltinCamera) {
                CameraController2.getInstance().openDriver(activity, MyLocalHandler, cameraId,
                        config.captureWidth, config.captureHeight, config.frameRate,
                        2, glSurfaceView);
            }

            // Must run before the video recorder and frame processor are built, because it may
            // change the config dimensions they are given.
            reset_camera_preview_size(config);
            // The audio recorder survives camera switches and plain restarts, because stopEncoder
            // returns before audio teardown in those cases. It is rebuilt only after a full stop.
            if (null == mTVUAudioRecorder) {
                LogUtil.logInfo(TAG, "start TVUAudioRecorder");
                mTVUAudioRecorder = new AudioRecorder(mContext, false);
                mTVUAudioRecorder.registerBluetoothReceiver();
                mTVUAudioRecorder.startCapture();
                AGApi.getInstance().setTVUAudioRecorder(mTVUAudioRecorder);
            }

            if (null == mTVUAudioPlayer) { // 第一次进入后都不需要重新构建了
                LogUtil.logInfo(TAG, "start mTVUAudioPlayer");
                mTVUAudioPlayer = new AudioPlayer(activity);
                mTVUAudioPlayer.start(changeCamera);
            }
            // Calls the recorder without a null check. This relies on the block above having just
            // ensured it exists.
            if (null != mListener) {
                mTVUAudioRecorder.setLevelListener(mListener);
            }

            // Created only when none exists, so a restart that did not tear down video keeps the
            // same recorder and its configuration.
            if (null == mVideoRecorder) {
                LogUtil.logInfo(TAG, "start mVideoRecorder");
                mVideoRecorder = CameraFactory.create(config);
                mVideoRecorder.start();
            }
            if (null == mFramePreProcessUtil) {
                LogUtil.logInfo(TAG, "mFramePreProcessUtil == null");
                mFramePreProcessUtil = FrameProcessor.getInstance();
            }

            //初始化处理数据回到
            mFramePreProcessUtil.init(activity, mVideoRecorder, config.captureWidth,
                    config.captureHeight);

            // Resizes the renderer only when its surface exists. Otherwise the size is left for
            // the renderer's own surface callback.
            if (FrameRenderManager.getInstance().isSurfaceReady()) {
                FrameRenderManager.getInstance().onSurfaceChanged(config.previewWidth, config.previewHeight);
            }
            LogUtil.logInfo(TAG, config.captureWidth + "," + config.captureHeight);
            // Only one capture path starts, and only when the processor is idle. The built-in path
            // was opened through the camera driver above. The UVC path needs mFrameHandleUtil to
            // have been set, and it reports the capture size and 30 fps to the engine itself.
            if (AppConfig.useBuiltinCamera && !mFramePreProcessUtil.isRunning()) {
                mFramePreProcessUtil.start();
                mUvcWorking = false;
            } else if (AppConfig.useUvcCamera && !mFramePreProcessUtil.isRunning()) {
                LogUtil.logInfo(TAG, "start uvc Recorder" + config.previewWidth + "*" + config.previewHeight);
                TVUUVCCameraManager.getInstance().setCameraPreviewSize(config.previewWidth, config.previewHeight);
                TVUUVCCameraManager.getInstance().startPreview();
                mFrameHandleUtil.setProcessor(mFramePreProcessUtil);
                mFramePreProcessUtil.start();
                mUvcWorking = true;
                TVUEngine.getInstance().native_send_formatInput(config.captureWidth,
                        config.captureHeight, config.frameRate);
            }
        }
        LogUtil.logInfo(TAG, "end to start media record");
    }

    /**
     * Tears the pipeline down according to flag bits and changeCamera. Examples: changeCamera true
     * with flag 0 closes only the camera driver (plus video if forceStopVideo is set) and keeps
     * audio; with 0x08 it also stops video but keeps audio; with 0x18 everything stops.
     * changeCamera false always reaches the audio teardown.
     */
    private void stopEncoder(boolean changeCamera, int flag) {
        LogUtil.logInfo(TAG, "begin to stop media record");
        // 0x08：停止视频流程；切换相机时未带0x10则保留音频流程
        boolean bStopAll = (flag & 8) == 8;
        // A camera switch keeps audio running unless 0x10 is set, so the stream's audio continues
        // while the video side restarts.
        boolean bStopPart = changeCamera
                && (flag & 0x10) != 0x10;
        synchronized (AppConfig.cameraLock) {

            // The camera driver is closed on every stop, even a partial one, so startEncoder
            // always reopens it.
            CameraController2.getInstance().closeDriver();

            // forceStopVideo lets tvuDestroy tear down video without passing bit 0x08. The flag is
            // cleared only inside the recorder branch, so if no recorder exists it stays set for
            // the next stop.
            if (bStopAll || AppConfig.forceStopVideo) {
                BeautyFilterController.getInstance().release();
                LogUtil.logInfo(TAG, "begin to stop VideoRecorder");
                if (null != mVideoRecorder) {
                    mVideoRecorder.stop(false);
                    mVideoRecorder = null;
                    AppConfig.forceStopVideo = false;
                }
                LogUtil.logInfo(TAG, "begin to stop FramePreProcessUtil");
                if (null != mFramePreProcessUtil) {
                    mFramePreProcessUtil.stop();
                    mFramePreProcessUtil = null;
                }
            }

            // Returning here keeps the audio recorder and player alive across camera restarts;
            // startEncoder then finds them non-null and reuses them.
            if (bStopPart) {
                return;
            }
            LogUtil.logInfo(TAG, "begin to stop AudioRecorder");
            // Detaches the recorder from AGApi before stopping it, so the engine stops referencing
            // it first.
            if (null != mTVUAudioRecorder) {
                AGApi.getInstance().setTVUAudioRecorder(null);
                mTVUAudioRecorder.unregisterBluetoothReceiver();
                mTVUAudioRecorder.stopCapture();
                mTVUAudioRecorder = null;
            }

            LogUtil.logInfo(TAG, "begin to stop AudioPlayer");
            if (null != mTVUAudioPlayer) {
                mTVUAudioPlayer.stop(false);
                mTVUAudioPlayer = null;
            }
        }
        LogUtil.logInfo(TAG, "end to stop media record");
    }

    /**
     * Opens the camera with the given id, or the default camera for a negative id, under the
     * shared camera lock. Any exception is swallowed and null is returned.
     */
    private Camera getCameraInstance(int nCameraId) {
        Camera c = null;
        synchronized (AppConfig.cameraLock) {
            try {
                if (nCameraId >= 0) {
                    c = Camera.open(nCameraId);
                } else {
                    c = Camera.open();
                }
            } catch (Exception e) {
            }
            return c;
        }
    }

    /**
     * Releases and clears mCamera. The method is synchronized on this object, not on
     * AppConfig.cameraLock.
     */
    private synchronized void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Returns null when no receiver name is known; otherwise it asks the engine for that
     * receiver's peer id and lowercases it. The push-stream calls pass this value on unchanged.
     */
    private String tvuGetReceiverPeerID() {
        String tmpReceiverPeerID = null;
        if (!TextUtils.isEmpty(rName)) {
            tmpReceiverPeerID = TVUEngine.getInstance().native_get_R_peerID(rName).toLowerCase();
        }
        return tmpReceiverPeerID;
    }

    /**
     * Like the other endpoint setters below, this replaces an empty host or a non-positive port
     * with built-in defaults, persists the result and hands it to the engine.
     * dumpServiceConfigInfo uses the same defaults when a key is missing.
     */
    private void tvuSetPSUrl(String peer_service_ip, int peer_service_port) {
        if (TextUtils.isEmpty(peer_service_ip) || peer_service_port <= 0) {
            peer_service_ip = "transport.example";
            peer_service_port = 3970;
        }

        //用pref保存用户配置过的值
        config_pref.edit()
                .putString("PEER_SERVICE_IP", peer_service_ip)
                .putInt("PEER_SERVICE_PORT", peer_service_port).apply();
        LogUtil.logInfo(TAG, "peer service ip:" + peer_service_ip + ", peer service port:" + peer_service_port);
        TVUEngine.getInstance().SetPsUrl(peer_service_ip, peer_service_port);
    }

    /**
     * An empty host or a port of 0 or less gives the default host on port 443.
     */
    private void tvuSetMsgPipeUrl(String msg_pipe_ip, int msg_pipe_port) {
        if (TextUtils.isEmpty(msg_pipe_ip) || msg_pipe_port <= 0) {
            msg_pipe_ip = "msgpipe.example";
            msg_pipe_port = 443;
        }
        //用pref保存用户配置过的值
        config_pref.edit()
                .putString("MSG_PIPE_IP", msg_pipe_ip)
                .putInt("MSG_PIPE_PORT", msg_pipe_port).apply();

        LogUtil.logInfo(TAG, "msg pipe ip:" + msg_pipe_ip + ", msg pipe port:" + msg_pipe_port);
        TVUEngine.getInstance().SetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);
    }

    /**
     * The same fallback pattern. The values go to the engine through native_set_blob_info.
     */
    private void tvuSetBlobUrl(String blob_ip, int blob_port) {
        if (TextUtils.isEmpty(blob_ip) || blob_port <= 0) {
            blob_ip = "blob.example";
            blob_port = 443;
        }
        //用pref保存用户配置过的值
        config_pref.edit()
                .putString("BLOB_IP", blob_ip)
                .putInt("BLOB_PORT", blob_port).apply();

        LogUtil.logInfo(TAG, "blob ip:" + blob_ip + ", blob port:" + blob_port);
        TVUEngine.getInstance().native_set_blob_info(blob_ip, blob_port);
    }

    /**
     * An empty URL is replaced by the default, then stored and passed to the engine.
     */
    private void tvuSetTpdsUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = "https://tpsvc.example/tp/tr/TransferServlet";
        }

        //用pref保存用户配置过的值
        config_pref.edit().putString("TPDS_URL", url).apply();
        LogUtil.logInfo(TAG, "tpds url:" + url);
        //设置给native接口
        TVUEngine.getInstance().SetTpdsUrl(url);
    }

    /**
     * Uses the same default URL as the TPDS setter.
     */
    private void tvuSetTpcUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = "https://tpsvc.example/tp/tr/TransferServlet";
        }

        //用pref保存用户配置过的值
        config_pref.edit().putString("TPC_URL", url).apply();
        LogUtil.logInfo(TAG, "tpc url:" + url);
        TVUEngine.getInstance().SetTpcUrl(url);
    }

    /**
     * Each URL falls back on its own when empty. Both are stored before the engine receives them
     * as a pair.
     */
    private void tvuSetUserServiceUrl(String userService, String tvume) {
        if (TextUtils.isEmpty(userService)) {
            userService = "http://userservice.example/userservice";
        }

        if (TextUtils.isEmpty(tvume)) {
            tvume = "http://chat.example/chatservice";
        }

        config_pref.edit()
                .putString("USER_SERVICE_URL", userService)
                .putString("TVUME_URL", tvume).apply();

        TVUEngine.getInstance().native_chat_set_url(userService, tvume);
    }

    /**
     * Only persisted; nothing in this code passes the token host to the engine.
     */
    private void tvuSetTokenUrl(String token_ip, int token_port) {
        if (TextUtils.isEmpty(token_ip) || token_port <= 0) {
            token_ip = "token.example";
            token_port = 80;
        }
        //用pref保存用户配置过的值
        config_pref.edit().putString("TOKEN_IP", token_ip)
                .putInt("TOKEN_PORT", token_port).apply();
    }

    /**
     * Only persisted, under ALERT_URL.
     */
    private void tvuSetAlertUrl(String alert_url) {
        if (TextUtils.isEmpty(alert_url)) {
            alert_url = "https://cc-ms.example/cc/newAlertPage.jsp";
        }

        //用pref保存用户配置过的值
        config_pref.edit().putString("ALERT_URL", alert_url).apply();
    }

    /**
     * An empty URL falls back to a string resource, so mContext must already be set by
     * tvuInitWhenAppStarted.
     */
    private void tvuSetTVUWebRTCURL(String voipURL) {
        if (TextUtils.isEmpty(voipURL)) {
            voipURL = mContext.getString(R.string.release_url_voip);
        }

        config_pref.edit().putString("VOIP_URL", voipURL).apply();
    }

    /**
     * Writes DEVICE_CONFIG_LABEL, which tvuCreated reads back for its log. An empty region falls
     * back to the global value resource.
     */
    private void tvuSetRegion(String region) {
        if (TextUtils.isEmpty(region)) {
            region = mContext.getString(R.string.str_region_global_value);
        }
        config_pref.edit().putString("DEVICE_CONFIG_LABEL", region).apply();
        LogUtil.logDebugWithTag(TAG, "tvuSetRegion: current sdk environment is " + region);
    }

    /**
     * Starts ProcessIntentService only when background mode is not supported. This is the
     * non-finishing branch of tvuReleaseWhenAppDestroyed.
     */
    private void checkProcessInBackgroundService(Context context) {
        if (!getSupportBackgroundModel()) {

            Intent intent = new Intent(context, ProcessIntentService.class);
            context.startService(intent);

            LogUtil.logDebugWithTag(TAG, "start service to check process status!");
        }
    }

    /**
     * Stops the looper, then joins the thread. The order matters: joining a thread whose
     * Looper.loop is still running would block forever. If the join is interrupted, the fields
     * stay non-null.
     */
    private void quitLocalThreadAndHandler() {
        if (MyLocalHandler != null) {
            // Below API 18 only quit exists, which drops pending messages; quitSafely lets
            // messages already due be handled before the loop exits.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                MyLocalHandler.getLooper().quit();
            } else {
                MyLocalHandler.getLooper().quitSafely();
            }
        }
        if (MyLocalThread != null) {
            try {
                MyLocalThread.join();
                MyLocalThread = null;
                MyLocalHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        LogUtil.logInfo(TAG, "wait MyLocalThread successfully");
    }

    /**
     * Registers on the activity, so tvuCreated must assign activity first; tvuDestroy unregisters
     * it from the same activity. The P2P actions and the two discovery and reset actions are
     * listed for the P2P service, which receives every intent at the end of onReceive.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.intent.action.TVU_R_STATUS");
        intentfilter.addAction("android.intent.action.BITRATE_UPDATE");
        intentfilter.addAction("android.intent.action.TVU_FRESH_G_GALLARY");
        intentfilter.addAction("android.intent.action.TVU_T_WARNING");
        intentfilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
        intentfilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
        intentfilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        intentfilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
        intentfilter.addAction("android.intent.action.TVU_DISCOV_PEERS");
        intentfilter.addAction("TVU_RESET_P2P_SERVICE");
        intentfilter.addAction("r_send_message_action");
        intentfilter.addAction("encoder_request_iframe");
        // API 33 and above require an explicit exported flag for runtime receivers;
        // RECEIVER_NOT_EXPORTED limits delivery to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(mBroadcastReceiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 a signature permission that only this app holds keeps other apps' broadcasts out.
            activity.registerReceiver(mBroadcastReceiver, intentfilter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Wraps a camera buffer for the frame processor and the renderer. The buffer is referenced,
     * not copied, so the sender must not reuse it while the frame is queued.
     */
    private RawFrame generateNativeData(byte[] data, int width, int height, int cameraId) {
        RawFrame rf = new RawFrame();
        rf.inputBuff = data;
        rf.colorFormat = CameraController2.getInstance().getColorFormat();
        rf.frameWidth = width;
        rf.frameHeight = height;
        // Millisecond clock scaled by 1,000,000; for example, 2 ms becomes 2,000,000. The
        // resolution therefore stays at whole milliseconds.
        rf.timestamp = System.currentTimeMillis() * 1000 * 1000;
        rf.type = 1;
        rf.inUseBuff = rf.inputBuff;
        rf.cameraId = cameraId;
        return rf;
    }

    /**
     * 注册应用的key和签名
     */
    public void registerTVUAnywhereSDKWithAppKey(String appKey, String appSecret, String streamAppKey, String streamSignature) {
        // Both helpers receive the same key set. It uses mContext, so tvuInitWhenAppStarted must
        // run first.
        userService.setAppKeyAndSecret(mContext, appKey, appSecret, streamAppKey, streamSignature);
        pushStreamApi.setCredentials(appKey, appSecret, streamAppKey, streamSignature);
    }

    /**
     * 设置sdk为纯party line模式
     */
    public void tvuSetPartylineOnlyMode(boolean isPartLineMode) {
        AGApi.getInstance().setPartylineOnlyMode(isPartLineMode);
    }

    /**
     * 获取当前是否为纯party line模式
     */
    public boolean tvuGetPartylineOnlyMode() {
        return AGApi.getInstance().getPartylineOnlyMode();
    }

    /**
     * 启动默认主页面Activity
     */
    public void startDefaultActivity(@NonNull Context context) {
        Intent intent = new Intent(context, TvuPreviewActivity.class);
        context.startActivity(intent);
    }

    /**
     * 配对令牌，返回成功/失败 回调
     */
    public void tvuAddTokenPairingWithPeerId(String[] tokenArray, TVUServiceCallback callback) {
        // The device's own lowercased peer id is sent with the tokens, and the result arrives on
        // the callback.
        userService.addPackToken(mContext, tvuGetMyPeerID(), tokenArray, callback);
    }

    /**
     * 删除令牌，返回成功/失败 回调
     */
    public void tvuRemoveTokenPairingWithPeerId(String[] tokenArray, TVUServiceCallback callback) {
        userService.removePackToken(mContext, tvuGetMyPeerID(), tokenArray, callback);
    }

    /**
     * 修改设备名
     */
    public void tvuModifyDeviceName(String newName, String packID, TVUServiceCallback callback) {
        String streamAppKey = config_pref.getString("STREAM_APP_KEY",
                mContext.getString(R.string.release_url_appkey));
        String streamSignature = config_pref.getString("STREAM_SIGNATURE",
                mContext.getString(R.string.release_url_appsecret));
        // Stream credentials come from the preferences with string-resource fallbacks. The peer id
        // is passed with its first two characters removed; for example, "xy0123" becomes "0123".
        userService.modifyPackName(mContext, streamAppKey, streamSignature, packID, newName, tvuGetMyPeerID().substring(2), callback);
    }

    /**
     * 启动推流
     */
    public void tvuStartPushStreamToRtmpURL(String url, PushStreamService.Callback callback) {
        // Start and stop share startPushStream and differ only in the boolean, true here. The
        // receiver peer id is null when no receiver name is known.
        pushStreamApi.startPushStream(mContext, url, tvuGetMyPeerID(), tvuGetReceiverPeerID(), true, callback);
    }

    /**
     * 停止推流
     */
    public void tvuStopPushStreamToRtmpURL(String url, PushStreamService.Callback callback) {
        // The false argument turns the shared call into a stop request.
        pushStreamApi.startPushStream(mContext, url, tvuGetMyPeerID(), tvuGetReceiverPeerID(), false, callback);
    }

    /**
     * 获得本设备正在直播的接收端状态
     */
    public int tvuGetLivingReceiverStatus() {
        return status;
    }

    /**
     * 设置本设备正在直播的接收端状态
     */
    public void tvuSetLivingReceiverStatus(int status) {
        this.status = status;
    }

    /**
     * 获得本设备正在直播的接收端名字
     */
    public String tvuGetLivingReceiverName() {
        return rName;
    }

    /**
     * 设置本设备正在直播的接收端名字
     */
    public void tvuSetLivingReceiverName(String rName) {
        this.rName = rName;
    }

    /**
     * Runs once per init/release cycle. The order matters: the preferences and log level load
     * before the engine is initialised, the server config is applied after it, and the peer id is
     * read from the engine only after initialize.
     */
    public void tvuInitWhenAppStarted(Context context) {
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

        // Keeps the application context, so this singleton does not hold the caller's activity; it
        // is also cast to Application for AppHolder below.
        mContext = context.getApplicationContext();

        AppConfig.initialize(mContext, 0x10);

        config_pref = mContext.getSharedPreferences("CONFIGURATION", Activity.MODE_PRIVATE);
        // Restores whether an environment was chosen in an earlier run, so
        // tvuSetTVUAnywhereSDKEnvironment stays blocked after a restart.
        hasSetSDKEnvironmentManually = config_pref.getBoolean(KEY_SET_SDK_ENVIRONMENT, false);
        // The default 3 is the value tvuSetAppLogLevel uses for LOG_LEVEL_ERROR.
        LogUtil.setLogLevel(config_pref.getInt("LOG_VALUE", 3));

        AppHelper.initStoragePaths(context);
        AppHelper.writeSerialFile(mContext);
        // create tvuengine
        TVUEngine.getInstance().initialize(mContext);
        // 加载配置信息
        AppHelper.applyServerConfig(mContext);

        AppHelper.reportTInfo(mContext);
        AppHelper.reportAppVersion(mContext);

        AppHolder.setApplication((Application) mContext);

        //保存设备的peerId
        config_pref.edit().putString("DEVICE_PEER_ID", TVUEngine.getInstance().native_get_peerID()).apply();

        // 初始化通话信息
        if (null == mVoiceCallManager) {
            // Created only when none exists; a non-finishing release keeps the old one, which is
            // then reused here.
            mVoiceCallManager = new VoiceCallManager(context);
            mVoiceCallManager.registerListeners();
        }
        AGApi.getInstance().createRtcEngine(context, context.getString(R.string.agora_app_id));
        LogUtil.logDebugWithTag(TAG, "Init anywhere sdk, version = " + tvuGetSDKVersion());
    }

    public Context getActivity() {
        return this.activity;
    }

    /**
     * Full teardown happens only for a finishing activity: the executor shuts down, the voice
     * manager is dropped, and the RTC engine and native engine finish. Any other context only
     * triggers the background-process check. hasInitedSDK is cleared in both cases, so the next
     * init runs again.
     */
    public void tvuReleaseWhenAppDestroyed(Context context) {
        if (!hasInitedSDK) {
            return;
        }

        hasInitedSDK = false;

        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            if (this.executorService != null) {
                this.executorService.shutdown();
            }

            if (mVoiceCallManager != null) {
                mVoiceCallManager.disconnectAll();
                mVoiceCallManager.stopSendAudio();
                mVoiceCallManager.unregisterListeners();
                mVoiceCallManager.stopDialProcess();
                // Its socket and dial thread are gone: a later init makes a new one.
                mVoiceCallManager = null;
            }

            AGApi.getInstance().destroyRtcEngine();
            TVUEngine.getInstance().native_audio_stop();
            TVUEngine.getInstance().native_finalize();

            LogUtil.logDebugWithTag(TAG, "Release anywhere sdk successfully!!!");
        } else {
            // Activity没有结束
            checkProcessInBackgroundService(context);
        }
    }

    /**
     * 绑定Activity和预览界面，初始化采集、网络、定位和P2P等组件
     */
    public void tvuCreated(Activity activity, GLSurfaceView glSurfaceView, boolean keepAspectRatio,
                           TVUSDKCallback callback) {
        // Must follow tvuInitWhenAppStarted, because it reads config_pref and mContext at the end.
        // It must also precede tvuResume and sendMessageToRestartEncoder, which post to the
        // handler that this method brings up.
        LogUtil.logDebugWithTag(TAG, "Enter initing status...");

        TVUEngine.getInstance().native_audio_start();

        this.activity = activity;
        this.glSurfaceView = glSurfaceView;
        this.keepAspectRatio = keepAspectRatio;
        this.sdkCallback = callback;

        // Both constructor arguments are the same activity. sdkMode is set only after prepare and
        // setup have run.
        tvuUtils = new AppConfig(this.activity, activity);
        tvuUtils.prepare();
        tvuUtils.setup();
        tvuUtils.sdkMode = true;

        //用于标示用的何种方式采集数据
        AppConfig.useBuiltinCamera = true;
        AppConfig.useUvcCamera = false;
        setting_view = new ChatSettingView(activity, null, activity);

        // The thread builds MyLocalHandler from inside its run method; the yield loop below blocks
        // until that volatile write is visible.
        MyLocalThread = new LocalLooperThread();
        MyLocalThread.start();
        // tvuResume sends to the handler at once: wait until the thread has made it.
        while (MyLocalHandler == null) Thread.yield();

        // Registered after the handler exists but before the P2P service, so an intent that
        // arrives first reaches onReceive while wifiP2PService may still be null.
        registerBroadcastReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvu_conn_manager = new NetworkConnManager(activity, activity);
            tvu_conn_manager.startMonitor();
        }

        // Only one location thread runs at a time; tvuDestroy stops it and clears the field so the
        // next tvuCreated starts a new one.
        if (null == mTVUGPS) { //开启GPS
            mTVUGPS = new LocationThread(activity);
            mTVUGPS.start();
        }

        wifiP2PService = new P2pService(activity);
        wifiP2PService.startService();
        wifiP2PService.startServiceDiscovery();

        // Attaches the renderer to the preview surface, which startEncoder later resizes through
        // onSurfaceChanged.
        FrameRenderManager.getInstance().attachSurface(this.glSurfaceView);

        VoiceCallManager.callState = VoiceCallManager.CallState.CALL_PREPARE;

        TVUEngine.getInstance().needMsgpipeWaitMobileInit(0);

        // The default is the global region resource, which matches what tvuSetRegion stores for an
        // empty input.
        String region = config_pref.getString("DEVICE_CONFIG_LABEL", mContext.getString(R.string.str_region_global_value));
        LogUtil.logDebugWithTag(TAG, "Current sdk environment is " + region);
    }

    /**
     * 进入前台：重启摄像头和编码流程
     */
    public void tvuResume(int cameraIndex) {
        // Records the camera index for the next start. The restart is posted to the looper thread
        // and not run here, so the caller's thread does not block on the camera lock.
        LogUtil.logDebugWithTag(TAG, "Entering resume status...");

        default_camera_index = cameraIndex;

        ChatSettingView.currentCameraIndex = cameraIndex;

        FrameRenderManager.getInstance().onResume();

        stopKeepAliveServiceWhenForeGround();

        // Restarts capture unless a call is joined and the camera is still open, which is the case
        // after a pause that kept running in the background. The restart message carries flag 0.
        if (!AGApi.getInstance().isJoinSuccess() || !CameraController2.getInstance().isCameraOpened()) {
            sendMessageToRestartEncoder();
            TVUEngine.getInstance().native_set_camera_status(1);
            // Lets the beauty filter post raw frames to the looper thread as code 2 messages;
            // tvuPause and tvuDestroy detach it with a null handler.
            BeautyFilterController.getInstance().setHandler(MyLocalHandler,
                    HANDLER_MSG_TYPE_CAPTURE_RAW_DATA);
        }

        if (null != mVoiceCallManager) {
            mVoiceCallManager.startSendAudio();
        }
    }

    /**
     * 进入后台逻辑
     */
    public void tvuPause() {
        // When a call is joined and background running is enabled, capture keeps going under the
        // keep-alive service. Otherwise stopEncoder(true, 0) closes the camera driver and leaves
        // audio running, because a flag of 0 without 0x10 returns before audio teardown.
        LogUtil.logDebugWithTag(TAG, "Entering pause status...");
        FrameRenderManager.getInstance().onPause();

        // 通话中且允许后台运行时开启keepalive服务，否则停止编码
        if (AGApi.getInstance().isJoinSuccess() && enableBackgroundRunning) {
            startKeepAliveServiceWhenInBackground();
        } else {
            stopEncoder(true, 0);
            BeautyFilterController.getInstance().setHandler(null, 0);
            TVUEngine.getInstance().native_set_camera_status(0);
        }
    }

    public void startKeepAliveServiceWhenInBackground() {
        if (null != mContext) {
            AppConfig.startKeepAliveService(mContext, true);
        }
    }

    public void stopKeepAliveServiceWhenForeGround() {
        if (null != mContext) {
            AppConfig.stopKeepAliveService(mContext, true);
        }
    }

    public boolean isEnableBackgroundRunning() {
        return this.enableBackgroundRunning;
    }

    public void enableBackgroundRunning(boolean enable) {
        this.enableBackgroundRunning = enable;
    }

    /**
     * 释放摄像头和直播流程相关资源
     */
    public void tvuDestroy() {
        LogUtil.logDebugWithTag(TAG, "Entering destroy status...");
        // forceStopVideo together with changeCamera false makes stopEncoder release the video
        // recorder, the frame processor, the audio recorder and the audio player.
        enableBackgroundRunning = false;
        AppConfig.forceStopVideo = true;
        stopEncoder(false, 0);
        BeautyFilterController.getInstance().setHandler(null, 0);
        TVUEngine.getInstance().native_set_camera_status(0);

        stopKeepAliveServiceWhenForeGround();

        //如果美颜开着，首先要释放
        if (BeautyFilterController.getInstance().isRunning()) {
            BeautyFilterController.getInstance().stop();
        }

        if (AppConfig.useUvcCamera) {
            TVUUVCCameraManager.getInstance().unregisterUsbDeviceListener();
        }

        if (null != mVoiceCallManager) {
            tvuHangupTVUVoice();
            mVoiceCallManager.setCallStateListener(null);
        }

        // Unregisters the receiver before the looper thread stops, so no broadcast can post work
        // to a handler that is shutting down.
        activity.unregisterReceiver(mBroadcastReceiver);
        // Blocks the caller until the looper thread ends; a restart message still being handled
        // finishes first.
        quitLocalThreadAndHandler();
        tvuUtils.release();
        // Uses the same version check as tvuCreated, where the manager is created only on Lollipop
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvu_conn_manager.stopMonitor(true);
        }

        if (null != mTVUGPS) {
            mTVUGPS.stopLocationThread();
            mTVUGPS = null;
        }

        wifiP2PService.stopService();

        TVUUVCCameraManager.getInstance().unregisterUsbDeviceListener();
    }

    /**
     * 开始直播
     */
    public int tvuStartLive(String receiverName) {
        return tvuStartOrStopLive(receiverName, 1);
    }

    /**
     * 停止直播
     */
    public int tvuStopLive(String receiverName) {
        return tvuStartOrStopLive(receiverName, 0);
    }

    /**
     * 直播
     */
    public int tvuStartLiveWithPeerId(String receiverPeerId) {
        // Resolves the peer id to a receiver name through the engine, then follows the same path
        // and return codes as tvuStartLive. If the lookup yields an empty name, the result is -1.
        if (TextUtils.isEmpty(receiverPeerId)) {
            LogUtil.logDebugWithTag(TAG, "Receiver peerId is empty");
            return -1;
        }

        String newRName = TVUEngine.getInstance().native_get_R_name(receiverPeerId);
        LogUtil.logInfo(TAG, "tvuStartLiveByPeerId: " + receiverPeerId + " ,rName=" + newRName);

        return tvuStartLive(newRName);
    }

    /**
     * 停止直播
     */
    public int tvuStopLiveWithPeerId(String receiverPeerId) {
        if (TextUtils.isEmpty(receiverPeerId)) {
            LogUtil.logDebugWithTag(TAG, "Receiver peerId is empty");
            return -1;
        }

        String newRName = TVUEngine.getInstance().native_get_R_name(receiverPeerId);
        LogUtil.logInfo(TAG, "tvuStopLiveByPeerId: " + receiverPeerId + " ,rName=" + newRName);

        return tvuStopLive(newRName);
    }

    /**
     * Uvc device is working
     */
    public boolean isUvcWorking() {
        return mUvcWorking;
    }

    /**
     * 设置UVC相机的帧处理工具
     */
    public void setFrameHandleUtil(UvcFrameHandler frameHandleUtil) {
        mFrameHandleUtil = frameHandleUtil;
    }

    /**
     * 返回本机PeerID（MobileEngine标示）;
     */
    public String tvuGetMyPeerID() {
        // Lowercased so that comparisons with tvuGetReceiverPeerID and the token calls use one
        // casing.
        return TVUEngine.getInstance().native_get_peerID().toLowerCase();
    }

    /**
     * 返回string格式的所有Receiver名称列表
     */
    public String tvuGetReceiverNameList() {
        return TVUEngine.getInstance().native_get_R_list();
    }

    /**
     * 获取当前SDK的版本号
     */
    public String tvuGetSDKVersion() {
        return "1.0.106";
    }

    /**
     * 在直播的时候获取视频码率
     */
    public int tvuGetLiveBitrate() {
        return VideoEncoder.bitrateKbps;
    }

    /**
     * 返回输出码率
     */
    public int[] tvuGetTranslateBitrate() {
        return TVUEngine.getInstance().getOutputSpeed(2);
    }

    /**
     * Returns null until tvuInitWhenAppStarted has set the preferences and context; after that, a
     * stored value wins over the resource default.
     */
    public String tvuGetUniformApi() {
        String uniformApiUrl = null;
        if (config_pref != null && mContext != null) {
            uniformApiUrl = config_pref.getString("UNIFORMAPI_URL",
                    mContext.getString(R.string.release_url_uniformapi));
        }

        return uniformApiUrl;
    }

    public String tvuGetNewUserServiceUrl() {
        String newUserServiceUrl = null;
        if (config_pref != null && mContext != null) {
            newUserServiceUrl = config_pref.getString("NEW_USER_SERVICE_URL",
                    mContext.getString(R.string.release_url_newuserservice));
        }

        return newUserServiceUrl;
    }

    public void tvuSetTVUAnywhereSDKEnvironment(TVUEnvironment environment) {
        // Only the first call ever applies: the flag is persisted, and init reloads it, so later
        // calls in this run and in later runs return at once.
        if (hasSetSDKEnvironmentManually) {
            return;
        }

        hasSetSDKEnvironmentManually = true;
        config_pref.edit().putBoolean(KEY_SET_SDK_ENVIRONMENT, hasSetSDKEnvironmentManually).apply();

        // Each case reads its endpoint set from string resources and applies it through the
        // private setters. Ports are parsed with Integer.valueOf, so a non-numeric port resource
        // throws NumberFormatException. The RD, QA, ALI and CCTV cases do not call tvuSetRegion,
        // so DEVICE_CONFIG_LABEL keeps its previous value.
        switch (environment) {
            case ENVIRONMENT_US: {
                String peer_service_ip = mContext.getString(R.string.release_peerservice_ip);
                String peer_service_port_string = mContext.getString(R.string.release_peerservice_port);
                int peer_service_port = Integer.valueOf(peer_service_port_string);

                String msg_pipe_ip = mContext.getString(R.string.release_msgpipe_ip);
                String msg_pipe_port_string = mContext.getString(R.string.release_msgpipe_port);
                int msg_pipe_port = Integer.valueOf(msg_pipe_port_string);

                String token_ip = mContext.getString(R.string.release_token_ip);
                String token_port_string = mContext.getString(R.string.release_token_port);
                int token_port = Integer.valueOf(token_port_string);

                String blob_ip = mContext.getString(R.string.release_blob_ip);
                String blob_port_string = mContext.getString(R.string.release_blob_port);
                int blob_port = Integer.valueOf(blob_port_string);

                String tpdsString = mContext.getString(R.string.release_url_tpds);
                String tpcString = mContext.getString(R.string.release_url_tpc);
                String alertString = mContext.getString(R.string.release_url_alert);
                String userServiceUrlString = mContext.getString(R.string.release_url_userservice);
                String tvumeUrlString = mContext.getString(R.string.release_url_tvume);
                String voipUrlString = mContext.getString(R.string.release_url_voip);
                String region = mContext.getString(R.string.str_region_global_value);

                // Same order in every case: the setters that reach the engine interleave with
                // those that only persist, and an empty resource value falls back to that setter's
                // built-in default.
                tvuSetPSUrl(peer_service_ip, peer_service_port);
                tvuSetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);
                tvuSetTokenUrl(token_ip, token_port);
                tvuSetBlobUrl(blob_ip, blob_port);
                tvuSetAlertUrl(alertString);
                tvuSetTpdsUrl(tpdsString);
                tvuSetTpcUrl(tpcString);
                tvuSetUserServiceUrl(userServiceUrlString, tvumeUrlString);
                tvuSetTVUWebRTCURL(voipUrlString);
                // The US case stores the global region label; only the CN case stores a different
                // one.
                tvuSetRegion(region);
                break;
            }
            case ENVIRONMENT_CN: {
                String peer_service_ip = mContext.getString(R.string.cn_peerservice_ip);
                String peer_service_port_string = mContext.getString(R.string.cn_peerservice_port);
                int peer_service_port = Integer.valueOf(peer_service_port_string);

                String msg_pipe_ip = mContext.getString(R.string.cn_msgpipe_ip);
                String msg_pipe_port_string = mContext.getString(R.string.cn_msgpipe_port);
                int msg_pipe_port = Integer.valueOf(msg_pipe_port_string);

                String token_ip = mContext.getString(R.string.cn_token_ip);
                String token_port_string = mContext.getString(R.string.cn_token_port);
                int token_port = Integer.valueOf(token_port_string);

                String blob_ip = mContext.getString(R.string.cn_blob_ip);
                String blob_port_string = mContext.getString(R.string.cn_blob_port);
                int blob_port = Integer.valueOf(blob_port_string);

                String tpdsString = mContext.getString(R.string.cn_url_tpds);
                String tpcString = mContext.getString(R.string.cn_url_tpc);
                String alertString = mContext.getString(R.string.cn_url_alert);
                String userServiceUrlString = mContext.getString(R.string.cn_url_userservice);
                String tvumeUrlString = mContext.getString(R.string.cn_url_tvume);
                String voipUrlString = mContext.getString(R.string.cn_url_voip);
                String region = mContext.getString(R.string.str_region_cn_value);

                tvuSetPSUrl(peer_service_ip, peer_service_port);
                tvuSetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);
                tvuSetTokenUrl(token_ip, token_port);
                tvuSetBlobUrl(blob_ip, blob_port);
                tvuSetAlertUrl(alertString);
                tvuSetTpdsUrl(tpdsString);
                tvuSetTpcUrl(tpcString);
                tvuSetUserServiceUrl(userServiceUrlString, tvumeUrlString);
                tvuSetTVUWebRTCURL(voipUrlString);
                tvuSetRegion(region);
                break;
            }
            case ENVIRONMENT_RD: {
                String peer_service_ip = mContext.getString(R.string.rd_peerservice_ip);
                String peer_service_port_string = mContext.getString(R.string.rd_peerservice_port);
                int peer_service_port = Integer.valueOf(peer_service_port_string);

                String msg_pipe_ip = mContext.getString(R.string.rd_msgpipe_ip);
                String msg_pipe_port_string = mContext.getString(R.string.rd_msgpipe_port);
                int msg_pipe_port = Integer.valueOf(msg_pipe_port_string);

                String token_ip = mContext.getString(R.string.rd_token_ip);
                String token_port_string = mContext.getString(R.string.rd_token_port);
                int token_port = Integer.valueOf(token_port_string);

                String blob_ip = mContext.getString(R.string.rd_blob_ip);
                String blob_port_string = mContext.getString(R.string.rd_blob_port);
                int blob_port = Integer.valueOf(blob_port_string);

                String tpdsString = mContext.getString(R.string.rd_url_tpds);
                String tpcString = mContext.getString(R.string.rd_url_tpc);
                String alertString = mContext.getString(R.string.rd_url_alert);
                String userServiceUrlString = mContext.getString(R.string.rd_url_userservice);
                String tvumeUrlString = mContext.getString(R.string.rd_url_tvume);
                String voipUrlString = mContext.getString(R.string.rd_url_voip);

                tvuSetPSUrl(peer_service_ip, peer_service_port);
                tvuSetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);
                tvuSetTokenUrl(token_ip, token_port);
                tvuSetBlobUrl(blob_ip, blob_port);
                tvuSetAlertUrl(alertString);
                tvuSetTpdsUrl(tpdsString);
                tvuSetTpcUrl(tpcString);
                tvuSetUserServiceUrl(userServiceUrlString, tvumeUrlString);
                tvuSetTVUWebRTCURL(voipUrlString);
                break;
            }
            case ENVIRONMENT_QA: {
                String peer_service_ip = mContext.getString(R.string.qa_peerservice_ip);
                String peer_service_port_string = mContext.getString(R.string.qa_peerservice_port);
                int peer_service_port = Integer.valueOf(peer_service_port_string);

                String msg_pipe_ip = mContext.getString(R.string.qa_msgpipe_ip);
                String msg_pipe_port_string = mContext.getString(R.string.qa_msgpipe_port);
                int msg_pipe_port = Integer.valueOf(msg_pipe_port_string);

                String token_ip = mContext.getString(R.string.qa_token_ip);
                String token_port_string = mContext.getString(R.string.qa_token_port);
                int token_port = Integer.valueOf(token_port_string);

                String blob_ip = mContext.getString(R.string.qa_blob_ip);
                String blob_port_string = mContext.getString(R.string.qa_blob_port);
                int blob_port = Integer.valueOf(blob_port_string);

                String tpdsString = mContext.getString(R.string.qa_url_tpds);
                String tpcString = mContext.getString(R.string.qa_url_tpc);
                String alertString = mContext.getString(R.string.qa_url_alert);
                String userServiceUrlString = mContext.getString(R.string.qa_url_userservice);
                String tvumeUrlString = mContext.getString(R.string.qa_url_tvume);
                String voipUrlString = mContext.getString(R.string.qa_url_voip);

                tvuSetPSUrl(peer_service_ip, peer_service_port);
                tvuSetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);
                tvuSetTokenUrl(token_ip, token_port);
                tvuSetBlobUrl(blob_ip, blob_port);
                tvuSetAlertUrl(alertString);
                tvuSetTpdsUrl(tpdsString);
                tvuSetTpcUrl(tpcString);
                tvuSetUserServiceUrl(userServiceUrlString, tvumeUrlString);
                tvuSetTVUWebRTCURL(voipUrlString);
                break;
            }
            case ENVIRONMENT_ALI: {
                String peer_service_ip = mContext.getString(R.string.ali_peerservice_ip);
                String peer_service_port_string = mContext.getString(R.string.ali_peerservice_port);
                int peer_service_port = Integer.valueOf(peer_service_port_string);

                String msg_pipe_ip = mContext.getString(R.string.ali_msgpipe_ip);
                String msg_pipe_port_string = mContext.getString(R.string.ali_msgpipe_port);
                int msg_pipe_port = Integer.valueOf(msg_pipe_port_string);

                String token_ip = mContext.getString(R.string.ali_token_ip);
                String token_port_string = mContext.getString(R.string.ali_token_port);
                int token_port = Integer.valueOf(token_port_string);

                String blob_ip = mContext.getString(R.string.ali_blob_ip);
                String blob_port_string = mContext.getString(R.string.ali_blob_port);
                int blob_port = Integer.valueOf(blob_port_string);

                String tpdsString = mContext.getString(R.string.ali_url_tpds);
                String tpcString = mContext.getString(R.string.ali_url_tpc);
                String alertString = mContext.getString(R.string.ali_url_alert);
                String userServiceUrlString = mContext.getString(R.string.ali_url_userservice);
                String tvumeUrlString = mContext.getString(R.string.ali_url_tvume);
                String voipUrlString = mContext.getString(R.string.ali_url_voip);

                tvuSetPSUrl(peer_service_ip, peer_service_port);
                tvuSetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);
                tvuSetTokenUrl(token_ip, token_port);
                tvuSetBlobUrl(blob_ip, blob_port);
                tvuSetAlertUrl(alertString);
                tvuSetTpdsUrl(tpdsString);
                tvuSetTpcUrl(tpcString);
                tvuSetUserServiceUrl(userServiceUrlString, tvumeUrlString);
                tvuSetTVUWebRTCURL(voipUrlString);
                break;
            }
            case ENVIRONMENT_CCTV: {
                String peer_service_ip = mContext.getString(R.string.cctv_peerservice_ip);
                String peer_service_port_string = mContext.getString(R.string.cctv_peerservice_port);
                int peer_service_port = Integer.valueOf(peer_service_port_string);

                String msg_pipe_ip = mContext.getString(R.string.cctv_msgpipe_ip);
                String msg_pipe_port_string = mContext.getString(R.string.cctv_msgpipe_port);
                int msg_pipe_port = Integer.valueOf(msg_pipe_port_string);

                String token_ip = mContext.getString(R.string.cctv_token_ip);
                String token_port_string = mContext.getString(R.string.cctv_token_port);
                int token_port = Integer.valueOf(token_port_string);

                String blob_ip = mContext.getString(R.string.cctv_blob_ip);
                String blob_port_string = mContext.getString(R.string.cctv_blob_port);
                int blob_port = Integer.valueOf(blob_port_string);

                String tpdsString = mContext.getString(R.string.cctv_url_tpds);
                String tpcString = mContext.getString(R.string.cctv_url_tpc);
                String alertString = mContext.getString(R.string.cctv_url_alert);
                String userServiceUrlString = mContext.getString(R.string.cctv_url_userservice);
                String tvumeUrlString = mContext.getString(R.string.cctv_url_tvume);
                String voipUrlString = mContext.getString(R.string.cctv_url_voip);

                tvuSetPSUrl(peer_service_ip, peer_service_port);
                tvuSetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);
                tvuSetTokenUrl(token_ip, token_port);
                tvuSetBlobUrl(blob_ip, blob_port);
                tvuSetAlertUrl(alertString);
                tvuSetTpdsUrl(tpdsString);
                tvuSetTpcUrl(tpcString);
                tvuSetUserServiceUrl(userServiceUrlString, tvumeUrlString);
                tvuSetTVUWebRTCURL(voipUrlString);
                break;
            }
        }
    }

    /**
     * 获取服务配置信息
     */
    public String dumpServiceConfigInfo() {
        // Reads every stored endpoint, using the same defaults as the setters, so before any
        // setter has run it reports the built-in values. It needs config_pref and mContext from
        // tvuInitWhenAppStarted.
        String peer_service_ip = config_pref.getString("PEER_SERVICE_IP", "transport.example");
        int peer_service_port = config_pref.getInt("PEER_SERVICE_PORT", 3970);

        String msg_pipe_ip = config_pref.getString("MSG_PIPE_IP", "msgpipe.example");
        int msg_pipe_port = config_pref.getInt("MSG_PIPE_PORT", 443);

        String blob_ip = config_pref.getString("BLOB_IP", "blob.example");
        int blob_port = config_pref.getInt("BLOB_PORT", 443);

        String tpds_url = config_pref.getString("TPDS_URL", "https://tpsvc.example/tp/tr/TransferServlet");
        String tpc_url = config_pref.getString("TPC_URL", "https://tpsvc.example/tp/tr/TransferServlet");

        String token_ip = config_pref.getString("TOKEN_IP", "token.example");
        int token_port = config_pref.getInt("TOKEN_PORT", 80);

        String alert_url = config_pref.getString("ALERT_URL", "https://cc-ms.example/cc/newAlertPage.jsp");

        String user_service = config_pref.getString("USER_SERVICE_URL", "http://userservice.example/userservice");

        String tvume_url = config_pref.getString("TVUME_URL", "http://chat.example/chatservice");

        String voip_url = config_pref.getString("VOIP_URL", "https://rtc.example:9091");

        String uniformApiUrl = config_pref.getString("UNIFORMAPI_URL",
                mContext.getString(R.string.release_url_uniformapi));
        String newUserServiceUrl = config_pref.getString("NEW_USER_SERVICE_URL",
                mContext.getString(R.string.release_url_newuserservice));
        String appKey = config_pref.getString("STREAM_APP_KEY", mContext.getString(R.string.release_url_appkey));
        String appSecret = config_pref.getString("STREAM_SIGNATURE",
                mContext.getString(R.string.release_url_appsecret));
        int logLevel = config_pref.getInt("LOG_VALUE", 3);

        return "psIp=" + peer_service_ip + ", psPort=" + peer_service_port
                + "; msgIp=" + msg_pipe_ip + ", msgPort=" + msg_pipe_port
                + "; blobIp=" + blob_ip + ", blobPort=" + blob_port
                + "; tokenIp=" + token_ip + ", tokenPort=" + token_port
                + "; tpdsUrl=" + tpds_url + "; tpcUrl=" + tpc_url
                + "; alertUrl=" + alert_url
                + "; userServiceUrl=" + user_service
                + "; tvumeUrl=" + tvume_url
                + "; voipUrl=" + voip_url
                + "; uniformApiUrl=" + uniformApiUrl
                + "; newUserServiceUrl=" + newUserServiceUrl
                + "; appKey=" + appKey
                + "; appSecret=" + appSecret
                + "; logLevel=" + logLevel;
    }

    /**
     * 相机切换
     */
    public boolean tvuSwitchCamera(int cameraIndex) {
        // Index 1 is refused when the device has no front camera; state stays unchanged and false
        // is returned. Otherwise the index is stored and a flag-0 restart is queued, so the switch
        // completes later on the looper thread.
        if (1 == cameraIndex && !CameraController2.getInstance().hasFrontCamera()) {
            LogUtil.logInfo(TAG, "current device do not support front camera!");
            return false;
        }

        default_camera_index = cameraIndex;
        ChatSettingView.currentCameraIndex = cameraIndex;

        sendMessageToRestartEncoder();
        return true;
    }

    /**
     * 操作闪光灯
     */
    public boolean tvuOperateFlash(boolean bOperation) {
        // true maps to 2 and false to 1 for the controller. The call reports success without
        // checking the controller's result.
        int nFlash = (bOperation ? 2 : 1);

        CameraController2.getInstance().setFlashMode(nFlash);

        return true;
    }

    /**
     * 获取本设备所支持的分辨率
     */
    public String[] tvuGetResolutionList() {
        // Splits the settings view's comma-separated list; for example, "1280x720,640x480" gives
        // two entries.
        return ChatSettingView.getResolution_list().split(",");
    }

    /**
     * 获取帧率列表
     */
    public int[] tvuGetFrameRateList() {
        return frame_array;
    }

    /**
     * 设置参数
     */
    public void tvuSetParameters(int n_width, int n_height, int n_fps) {
        // Ignored unless all three values are positive. The new size takes effect at the next
        // startEncoder and may still be reverted there if the camera does not support it.
        if (n_width > 0 && n_height > 0 && n_fps > 0) {
            default_width = n_width;
            default_height = n_height;
            default_fps = n_fps;
        }
    }

    /**
     * 拍照
     */
    public void tvuTakePicture() {
        // Sets the processor's snapshot request before asking tvuUtils to take the picture;
        // tvuUtils exists only after tvuCreated.
        FrameProcessor.requestSnapshot();
        tvuUtils.takePicture();
    }

    public void tvuSetAppLogLevel(TVULogLevel tvuLogLevel) {
        int logValue;
        // Each level's value sets one more low bit than the one below: 1, 3, 7, 15, 31. An
        // unmatched level gives 0. Both the enum value and the derived number are persisted, and
        // init reloads only LOG_VALUE.
        switch (tvuLogLevel) {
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
            default:
                logValue = 0;
                break;
        }

        LogUtil.logInfo(TAG, "current debug LogUtils level: " + logValue);
        config_pref.edit()
                .putInt("LOG_LEVEL", tvuLogLevel.getValue())
                .putInt("LOG_VALUE", logValue).apply();
        LogUtil.setLogLevel(logValue);
        TVUEngine.getInstance().SetLogLevel(logValue);
    }

    public boolean getSupportBackgroundModel() {
        return supportBackgroundModel;
    }

    public void setSupportBackgroundModel(boolean supportBackgroundModel) {
        this.supportBackgroundModel = supportBackgroundModel;
    }

    public void tvuAcceptTVUVoice() {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.acceptCall();
        }
    }

    public void tvuRejectTVUVoice() {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.declineCall();
        }
    }

    public void tvuHangupTVUVoice() {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.resetCall();
        }
    }

    /**
     * Refreshes the manager's state first when a manager exists, then reads the static flag, so
     * without a manager it reports the last value held.
     */
    public boolean tvuIsTVUVoicing() {
        if (null != mVoiceCallManager) {
            mVoiceCallManager.updateCallState();
        }
        return VoiceCallManager.callActive;
    }

    public String tvuQueryVoiceCallStatus() {
        return String.format("Is phone login: %s, Voice call state: %s", VoiceCallManager.loggedIn, VoiceCallManager.callState);
    }

    public void setTVUVoiceComingCallback(TVUServiceCallback callback) {
        if (null != mVoiceCallManager) {
            // Only CALL_COMING reaches the app, with the caller's number. No listener is set when
            // no voice manager exists, and tvuDestroy clears it.
            mVoiceCallManager.setCallStateListener(new VoiceCallManager.CallStateListener() {
                @Override
                public void onCallState(final String currentPhoneNumber,
                                        final VoiceCallManager.CallState callState) {
                    if (callState == VoiceCallManager.CallState.CALL_COMING) {
                        callback.onResult(currentPhoneNumber);
                    }
                }
            });
        }
    }

    /**
     * 发送消息让编码器重开视音频录制流程
     */
    public void sendMessageToRestartEncoder(Integer... flags) {
        // Merges the flags with OR: for example, (0x08, 0x10) gives 0x18, which stopEncoder treats
        // as a full stop, and no arguments give 0, a partial stop. The handler must exist, so this
        // must run after tvuCreated and before tvuDestroy.
        LogUtil.logInfoWithTrace(TAG, "sendMessageToRestartEncoder: ", true);

        Message msg = Message.obtain();
        int nFlag = 0;
        for (int f : flags) {
            nFlag |= f;
        }
        msg.what = HANDLER_MSG_TYPE_RESTART_RECORDER;
        msg.arg1 = nFlag;

        MyLocalHandler.sendMessage(msg);
    }

    //开启美颜
    public void openBeauty() {
        BeautyFilterController.getInstance().start();
    }

    //关闭美颜
    public void closeBeauty() {
        BeautyFilterController.getInstance().stop();
    }

    //判断是否美颜
    public boolean isBeauty() {
        return BeautyFilterController.getInstance().isRunning();
    }

    //设置美颜级别
    public void adjustBeautyLevel(int level) {
        BeautyFilterController.getInstance().setBeautyLevel(level);
    }

    public void setAudioRecorderVolumeChangeListener(LevelListener listener) {
        this.mListener = listener;
    }

    /**
     * 触屏聚焦
     */
    public boolean submitFocusArea(Rect point) {
        boolean bRet;
        synchronized (AppConfig.cameraLock) {
            // Holds the camera lock so that focus changes do not interleave with encoder start or
            // stop on the looper thread.
            bRet = CameraController2.getInstance().setFocusArea(point);
        }
        return bRet;
    }

    public boolean isRearCamera() {
        // True only for index 0; any other stored index counts as not rear.
        return default_camera_index == 0;
    }

    public boolean isRestartDone() {
        // True only when both the audio capture and the video encoder report running, which marks
        // a completed restart.
        return (AudioRecorder.running && VideoEncoder.encoding);
    }

    public void resetCameraExposureOnSingleTapUp() {
        CameraController2.getInstance().resetExposure();
    }

    public void setCameraExposure(float step) {
        CameraController2.getInstance().setExposureCompensation(step);
    }

    public AudioRecorder getTVUAudioRecorder() {
        return mTVUAudioRecorder;
    }

    /**
     * 线程
     */
    class LocalLooperThread extends Thread {
        /**
         * Named thread that hosts the SDK's message loop. tvuCreated starts it, and
         * quitLocalThreadAndHandler ends it.
         */
        public LocalLooperThread() {
            super("Thread-LocalThread");
        }

        @Override
        public void run() {
            Looper.prepare();
            // The handler is created on this thread's looper, so all restart and frame messages
            // run here, serialised one after another.
            if (null == MyLocalHandler) {
                MyLocalHandler = new LocalMessageHandler(Looper.myLooper());
            }
            // Blocks until the looper is quit by quitLocalThreadAndHandler, after which run
            // returns and join completes.
            Looper.loop();
        }
    }

    /**
     * Handler
     */
    class LocalMessageHandler extends Handler {
        LocalMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both restart codes and raw frames share this single thread, so a slow encoder
            // restart delays frame delivery.
            switch (msg.what) {
                case HANDLER_MSG_TYPE_RESTART_RECORDER_NEW:
                case HANDLER_MSG_TYPE_RESTART_RECORDER: {
                    LogUtil.logInfo(TAG, "receive restart encoder message!");
                    // changeCamera is true, so the arg1 flags decide how much is torn down, as
                    // described at stopEncoder.
                    stopEncoder(true, msg.arg1);
                    // 直播流处于状态1或5时不再重启编码
                    if (AppConfig.streamState == 1
                            || AppConfig.streamState == 5) {
                        return;
                    }
                    // Reopens capture with the camera index stored by tvuResume or
                    // tvuSwitchCamera. When stream state is 1 or 5, the return above leaves the
                    // pipeline stopped.
                    startEncoder(default_camera_index, true);

                    // Clears AGApi's camera-switching flag after the restart, but only when a call
                    // has joined.
                    if (AGApi.getInstance().isJoinSuccess()) {
                        AGApi.getInstance().setSwitchingNativeCamera(false);
                    }
                    break;
                }
                case HANDLER_MSG_TYPE_CAPTURE_RAW_DATA: {
                    //启动图像数据处理流程
                    if (mFramePreProcessUtil != null) {
                        // Frames are dropped while no frame processor exists, such as between a
                        // video teardown and the next start.
                        byte[] buffer = (byte[]) msg.obj;

                        // Stamped with the current default size and not the buffer's own size, so
                        // it relies on reset_camera_preview_size keeping those defaults in step
                        // with the camera.
                        RawFrame rawFrame = generateNativeData(buffer, default_width,
                                default_height, msg.arg1);
                        // Sent straight to the renderer only on the Camera2 path with beauty off;
                        // in every case the frame is then queued for processing.
                        if (CameraController2.getInstance().isCamera2()
                                && !BeautyFilterController.getInstance().isRunning()) {
                            FrameRenderManager.getInstance().sendDataToRender(rawFrame);
                        }
                        mFramePreProcessUtil.enqueueFrame(rawFrame);
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
