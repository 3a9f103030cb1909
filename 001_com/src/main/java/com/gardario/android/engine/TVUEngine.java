/*
 * Connects Java to a native engine that is loaded from two shared libraries. The single instance
 * is created on the first getInstance call and hands a weak reference of itself to native setup.
 * Most public methods pass their arguments straight to private or public native methods and return
 * the result unchanged. In the other direction, private static callback methods either turn engine
 * events into package-scoped broadcasts through the Context stored by initialize, or pass media
 * data to listener fields. The Context and every listener field are static, so each setter
 * replaces one process-wide slot, and initialize must run before any broadcast helper is reached.
 */
package com.gardario.android.engine;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import app.media.DataListener;
import media.engine.MediaCallback;
import app.system.NetworkConnManager;
import app.settings.ConfigManager;
import com.gardario.android.anywhere.channel.MediaDataCallback;
import com.gardario.android.anywhere.engine.StateCallback;
import com.gardario.android.anywhere.stats.ParseCallback;
import app.util.LogUtil;
import app.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class TVUEngine {
    private static final String TAG = "TVUEngine";
    /**
     * Scratch BGR buffer used only by rgbToNV21. It is grown to the input length when too small
     * and kept between calls, so repeated conversions of the same size allocate nothing.
     */
    private byte[] mBgr;
    /**
     * Separate scratch buffer used only by rgbToI420, so the NV21 and I420 paths never overwrite
     * each other's BGR intermediate.
     */
    private byte[] mPictureBgr;
    /**
     * Set on the first getInstance call while it is null, then returned by every later call.
     */
    private static com.gardario.android.engine.TVUEngine mInstance = null;
    /**
     * Static and shared by every broadcast helper and by getNetworkHandle. It is null until
     * initialize runs.
     */
    private static Context mContext = null;

    /**
     * Holds the last fps passed to native_send_formatInput. It is -1 from class initialization
     * until the first such call.
     */
    public static int fpsForReceiver;
    /**
     * load jingle and TvuEngine jni_so
     */
    static {
        // Both libraries must be loaded before native_init runs, because initEngine is a native
        // method and calling it with no bound implementation throws UnsatisfiedLinkError.
        System.loadLibrary("jingle_peerconnection_so");
        System.loadLibrary("tvuengine_jni");
        // Runs once during class initialization, before any instance exists, so engine-wide init
        // always precedes the per-instance setupEngine call in the constructor.
        native_init();

        fpsForReceiver = -1;
    }

    public String strIMEI = "";

    /**
     * private constructor
     */
    private TVUEngine() {
        // A WeakReference is handed over instead of the object, so the reference given to native
        // code does not by itself keep this instance reachable.
        native_setup(new WeakReference<com.gardario.android.engine.TVUEngine>(this));
    }

    /**
     * Lazy creation: the constructor, and with it setupEngine, runs only while mInstance is null,
     * so native setup happens once per loaded class in the normal path.
     */
    public static com.gardario.android.engine.TVUEngine getInstance() {
        if (mInstance == null) {
            mInstance = new com.gardario.android.engine.TVUEngine();
        }
        return mInstance;
    }

    /**
     * Stores the Context process-wide and replaces any earlier one. Every broadcast helper and
     * getNetworkHandle dereference it, so with no initialize call they throw NullPointerException.
     */
    public void initialize(Context context) {
        mContext = context;
    }

    /**
     * Broadcasts a live status together with the name it belongs to, under STATUS_FIELD and
     * RNAME_FIELD, on R_STATUS_ACTION.
     */
    private static final void postLiveStatus(int status, String rName) {
        Intent intent = new Intent(R_STATUS_ACTION).putExtra(STATUS_FIELD, status)
                .putExtra(RNAME_FIELD, rName);
        // setPackage limits delivery to receivers inside this app's own package; every broadcast
        // helper in this class does the same before sending.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Logs the outcome, then broadcasts the boolean result and the int type unchanged under the
     * two hostname-verification extras.
     */
    private static final void postVerifyHostResult(boolean result, int type) {
        LogUtil.logInfo(TAG, "postVerifyHostResult ==> result: " + result + ", type = " + type);
        Intent intent = new Intent(TVUEngine.VERIFY_HOSTNAME_ACTION)
                .putExtra(TVUEngine.EXTRA_VERIFY_HOSTNAME_RESULT, result)
                .putExtra(TVUEngine.EXTRA_VERIFY_HOSTNAME_TYPE, type);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Logs the warning text, then broadcasts it under WARNING_FIELD on T_WARNING_ACTION.
     */
    private static final void postWarningInfo(String warning) {
        LogUtil.logInfo(TAG, "postWarningInfo ==> receive Warning:" + warning);

        Intent intent = new Intent(T_WARNING_ACTION).putExtra(WARNING_FIELD, warning);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Logs the received name, then broadcasts it under T_NAME_FIELD on T_NAME_ACTION.
     */
    private static final void postDeviceName(String t_name) {
        LogUtil.logInfo(TAG, "postDeviceName ==> receive device name:" + t_name);

        Intent intent = new Intent(T_NAME_ACTION).putExtra(T_NAME_FIELD, t_name);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Action strings and extra keys shared by the intent-building helpers and the receivers that
     * read them. Changing a value here changes what those receivers must match.
     */
    public static final String R_STATUS_ACTION = "android.intent.action.TVU_R_STATUS";

    public static final String BITRATE_UPDATE_ACTION = "android.intent.action.BITRATE_UPDATE";
    public static final String STATUS_FIELD = "status";
    public static final String RNAME_FIELD = "RName";
    public static final String BITRATE_FIELD = "bitrate";

    public static final String FRESH_G_GALLARY_ACTION = "android.intent.action.TVU_FRESH_G_GALLARY";
    public static final String G_PATH_FIELD = "file_path";

    public static final String T_WARNING_ACTION = "android.intent.action.TVU_T_WARNING";
    public static final String WARNING_FIELD = "warning";

    public static final String T_NAME_ACTION = "android.intent.action.TVU_T_NAME";
    public static final String T_NAME_FIELD = "t_name";

    public static final String DISCOVERY_P2P_PEERS = "android.intent.action.TVU_DISCOV_PEERS";
    public static final String RESET_P2P_SERVICE = "TVU_RESET_P2P_SERVICE";
    public static final String STOP_P2P_SERVICE = "TVU_P2P_STOP_SERVICE";

    public static final String R_SEND_MESSAGE_ACTION = "r_send_message_action";
    public static final String R_SEND_MESSAGE_CONTENT = "r_send_message_content";
    public static final String R_SEND_MESSAGE_LENGTH = "r_send_message_length";
    public static final String R_SEND_MESSAGE_TYPE = "r_send_message_type";

    public static final String R_SEND_MESSAGE_FROM_NATIVE = "r_send_message_from_native";
    public static final String R_SEND_MESSAGE_CONTENT_FROM_NATIVE = "r_send_message_content_from_native";

    public static final String ENCODER_REQUEST_IFRAME = "encoder_request_iframe";

    public static final String VERIFY_HOSTNAME_ACTION = "verify_hostname_action";
    public static final String EXTRA_VERIFY_HOSTNAME_RESULT = "verify_hostname_result";
    public static final String EXTRA_VERIFY_HOSTNAME_TYPE = "verify_hostname_type";

    public static final int KEY_MSGPIPE_HOSTNAME_TYPE = 1;
    public static final int KEY_BLOB_HOSTNAME_TYPE = 2;

    /**
     * Only arg1 is used, as the BITRATE_FIELD extra. engine_ref, what, arg2 and obj are ignored,
     * so every event reaching here becomes a bitrate update. For example, arg1 = 800 broadcasts
     * BITRATE_UPDATE_ACTION carrying bitrate 800.
     */
    private static void postEventFromNative(Object engine_ref,
            int what, int arg1, int arg2, Object obj) {
        Intent intent = new Intent(BITRATE_UPDATE_ACTION);
        intent.putExtra(BITRATE_FIELD, arg1);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Only broadcasts the path under G_PATH_FIELD. Nothing is scanned or refreshed in this method,
     * so the effect depends on whichever receiver handles FRESH_G_GALLARY_ACTION.
     */
    public static void refresh_google_gallary(String file_path) {
        LogUtil.logInfo(TAG, "refresh google gallary for file:" + file_path);

        Intent intent = new Intent(FRESH_G_GALLARY_ACTION).putExtra(G_PATH_FIELD, file_path);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Its only effect is to set the static NetworkConnManager.networkReady flag to true; it
     * performs no network operation itself.
     */
    private static final void restartWifiConnection() {
        LogUtil.logInfo(TAG, "recv restart wifi connection cmd from transporter");
        NetworkConnManager.networkReady = true;
    }

    /**
     * Packs the three values into a Bundle: tmsg as content, isMI under the length key and tcmd
     * under the type key. It then broadcasts the bundle and returns 0 in every case.
     */
    private static final int OnMsgInCallBack(String tmsg, int isMI, int tcmd) {
        Intent intent = new Intent(R_SEND_MESSAGE_ACTION);

        Bundle bundle = new Bundle();
        bundle.putString(R_SEND_MESSAGE_CONTENT, tmsg);
        bundle.putInt(R_SEND_MESSAGE_LENGTH, isMI);
        bundle.putInt(R_SEND_MESSAGE_TYPE, tcmd);
        intent.putExtras(bundle);

        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);

        return 0;
    }

    /**
     * Forwards a message string under its own action and extra key, separate from the Bundle-based
     * message broadcast above.
     */
    private static final void postMessageFromNative(String tmsg) {
        Intent intent = new Intent(R_SEND_MESSAGE_FROM_NATIVE)
                .putExtra(R_SEND_MESSAGE_CONTENT_FROM_NATIVE, tmsg);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * The broadcast carries no extras; the action alone signals the I-frame request.
     * onRequestIframe offers a second, listener-based path for the same kind of request.
     */
    private static final void encoderRequestIframe() {
        LogUtil.logInfo(TAG, "recv request for I frame");

        Intent intent = new Intent(ENCODER_REQUEST_IFRAME);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private static native final void initEngine();

    /**
     * Static entry used by the static initializer; its only action is to call initEngine.
     */
    private static void native_init() {
        com.gardario.android.engine.TVUEngine.initEngine();
    }

    private native void setupEngine(Object engine_this);

    /**
     * Called only from the constructor, with the WeakReference built there.
     */
    private void native_setup(Object engine_this) {
        setupEngine(engine_this);
    }

    private native void finalizeEngine();

    /**
     * Forwards to finalizeEngine. Nothing here clears mInstance, so getInstance keeps returning
     * this same object afterwards.
     */
    public void native_finalize() {
        finalizeEngine();
    }

    private native void startAudio();

    public void native_audio_start() {
        startAudio();
    }

    private native void stopAudio();

    public void native_audio_stop() {
        stopAudio();
    }

    private native void startRecording();

    public void native_recording_start() {
        startRecording();
    }

    private native void stopRecording();

    public void native_recording_stop() {
        stopRecording();
    }

    private native void splitRecording();

    public void native_recording_split() {
        splitRecording();
    }

    public native void enableAutoSplitRecording(boolean enable);

    private native void sendFormatInput(int width, int height, int fps, boolean isScreen);

    /**
     * Records fps in the static fpsForReceiver before the native call, so the field is updated
     * even if sendFormatInput throws. For example, a call with 30 sets fpsForReceiver to 30 first.
     */
    public void native_send_formatInput(int width, int height, int fps, boolean isScreen) {

        com.gardario.android.engine.TVUEngine.fpsForReceiver = fps;

        sendFormatInput(width, height, fps, isScreen);
    }

    /**
     * Overload for non-screen input: forwards with isScreen set to false, which also updates
     * fpsForReceiver.
     */
    public void native_send_formatInput(int width, int height, int fps) {
        native_send_formatInput(width, height, fps, false);
    }

    private native void sendAutosyncInfo(String autosyncr, String strSplitR, int state);

    public void native_send_autosync_info(String autosyncr, String strSplitR, int state) {
        sendAutosyncInfo(autosyncr, strSplitR, state);
    }

    private native int getAutosyncInfo();

    public int native_get_autosync_info() {
        return getAutosyncInfo();
    }

    private native String getPeerID();

    public String native_get_peerID() {
        return getPeerID();
    }

    private native String getRList();

    public String native_get_R_list() {
        return getRList();
    }

    public native void setTVUPath(String path, String sdcardPath);

    private native String getRPeerID(String rname);

    public String native_get_R_peerID(String rname) {
        return getRPeerID(rname);
    }

    private native String getRName(String peerid);

    public String native_get_R_name(String peerid) {
        return getRName(peerid);
    }

    private native long postNTPOffset();

    public long native_post_ntp_offset() {
        return postNTPOffset();
    }

    private native long postNTPOffsetNow();

    public long native_post_ntp_offset_now() {
        return postNTPOffsetNow();
    }

    /**
     * These getters call native code directly, with no Java wrapper or cached value, so each call
     * reads the current native result.
     */
    public native int getWsErrorCode();

    public native int getWsCallbackErrorCode();

    public native int getWsIpSize();

    public native long getVFramePts();

    public native int getLivingDelayTime();

    public native int getLivingBitrate();

    /**
     * The power argument is passed to native code as given; no range check is made in Java.
     */
    private native void startOrStopR(String rName, int power);

    public void native_start_stop_R(String rName, int power) {
        startOrStopR(rName, power);
    }

    private native void setCameraStatus(int status);

    public void native_set_camera_status(int status) {
        setCameraStatus(status);
    }

    /**
     * Longitude, latitude and accuracy are passed through unchanged, with no validation in Java.
     */
    private native void setGpsInfo(double longitude, double latitude, float accuracy);

    public void native_setGpsInfo(double longitude, double latitude, float accuracy) {
        setGpsInfo(longitude, latitude, accuracy);
    }

    public final native void startWiFiP2pServer();

    public final native void stopWiFiP2pServer();

    public final native void startWiFiP2pForwarder();

    public final native void stopWiFiP2pForwarder();

    public final native void startWiFiP2pClient(int priority);

    public final native void stopWiFiP2pClient();

    public final native int haveActiveP2pClient();

    public final native void UploadDeviceInfo(String sdkId, String deviceName, String deviceModel);

    private native void setTInfo(String strRM, String strVN, String strDM, String strDN,
            String strEC, int audioInfo);

    public void native_set_t_info(String strRM, String strVN, String strDM, String strDN,
            String strEC, int audioInfo) {
        setTInfo(strRM, strVN, strDM, strDN, strEC, audioInfo);
    }

    public final native void setBatteryInfo(String batteryInfo);

    public final native void setDebugInfoToTpds(String debugInfoToTpds);

    private native long login(String tvuId, String password, byte[] token, byte[] extra,
            byte[] auxToken);

    /**
     * Returns the native long result unchanged; the three byte arrays are handed to native code as
     * the caller supplied them.
     */
    public long native_chat_login(String tvuId, String password, byte[] token, byte[] extra,
            byte[] auxToken) {
        return login(tvuId, password, token, extra, auxToken);
    }

    private native long register(String email, String password, byte[] params);

    public long native_chat_register(String email, String password, byte[] params) {
        return register(email, password, params);
    }

    private native long activate(String email, String verification, byte[] ext);

    public long native_chat_active_by_email(String email, String verification, byte[] ext) {
        return activate(email, verification, ext);
    }

    private native long reactivate(String email, byte[] ext);

    public long native_chat_resend_active_email(String email, byte[] ext) {
        return reactivate(email, ext);
    }

    private native long getUserId(String tvuId, byte[] token, byte[] extra, byte[] auxToken);

    public long native_chat_get_info(String tvuId, byte[] token, byte[] extra, byte[] auxToken) {
        return getUserId(tvuId, token, extra, auxToken);
    }

    private native long bindDevice(String tvuId, String deviceId, byte[] ext);

    public long native_chat_bind_device(String tvuId, String deviceId, byte[] ext) {
        return bindDevice(tvuId, deviceId, ext);
    }

    private native long startLive(String tvuId, String DeviceId, byte[] token);

    public long native_chat_start_live(String tvuId, String DeviceId, byte[] token) {
        return startLive(tvuId, DeviceId, token);
    }

    private native long stopLive(String tvuId, String DeviceId, byte[] token);

    public long native_chat_stop_live(String tvuId, String DeviceId, byte[] token) {
        return stopLive(tvuId, DeviceId, token);
    }

    /**
     * Public native method with no wrapper, unlike most engine controls here, which go through a
     * native_* method.
     */
    public native void sendFrame(ByteBuffer byteBuffer, int len, int len_1, long len_3, int len_4,
            int len_5);

    private native long forgetPassword(String email, byte[] ext);

    public long native_chat_forget_password(String email, byte[] ext) {
        return forgetPassword(email, ext);
    }

    private native void setUserServiceUrl(String url, String host);

    public void native_chat_set_url(String url, String host) {
        setUserServiceUrl(url, host);
    }

    public native void setEnableStereoEncode(boolean isEnable);

    public final native String native_encoderStart(String path, int name, int pwd);

    public final native String native_encoderFrame(byte[] token_1, Camera camera);

    public final native String native_encoderFinish();

    public native long CompressBegin(int tvu_id, int device_id);

    public native int CompressBuffer(long user_id, int token,
            byte[] ext, int auxToken_1, byte[] camera);

    public native int CompressEnd(long compressEnd);

    private native int setTVUMeInfo(String tvumeinfo, String deviceId);

    public int native_set_tvume_info(String tvumeinfo, String deviceId) {
        return setTVUMeInfo(tvumeinfo, deviceId);
    }

    private native int setBlobInfo(String tpdsUrl, int hasNewStreamKey);

    public int native_set_blob_info(String tpdsUrl, int hasNewStreamKey) {
        return setBlobInfo(tpdsUrl, hasNewStreamKey);
    }

    private native int setTokenName(String currentTokenName);

    public int native_set_token_name(String currentTokenName) {
        return setTokenName(currentTokenName);
    }

    public final native int getHttpListenPort();

    public final native int SetTpdsUrl(String url);

    public final native int SetTpcUrl(String url);

    public final native int SetPsUrl(String currentServerName, int isSSl);

    public final native int SetMsgPipeUrl(String pipeHostName, int isRelease);

    public final native void SetWssCertificatePath(String path, boolean auth);

    public final native void SetLogLevel(int level);

    public final native void SetModeType(int type);

    public final native void SetMobileConnectType(String connectType);

    public final native int SetTokenStatus(String tokenStatus);

    public final native int GetTokenInfo(String tokenName, byte[] tokenInfo);

    public final native String getRecordTime();

    public final native int getRecordTimeDuration();

    public final native void getAndroidVersionName(String versionName);

    public final native void changePassword(String password);

    private native void stopTransfer();

    public void native_stop_transfer() {
        stopTransfer();
    }

    /**
     * The codec, resampler and packer natives are private; the public native_* wrappers starting
     * at native_init_codec are their only Java entry points.
     */
    private native boolean initCodec();

    private native boolean parseFrame(byte[] frame, int len);

    private native boolean releaseCodec();

    private native int resampleConfig(int inRate, int inChannel, int inBits, int outRate,
            int outChannel, int outBits);

    private native int resampleConvert(byte[] buf, int len);

    private native int resampleGetConvertSize();

    private native int resampleReceiveConvertData(byte[] buf, int len);

    private native int packData(byte[] inData, byte[] outData, boolean inDataEnd,
            int channelCount, int channelConfig, int bitsPerSample);

    private native void releaseAudioPackSource(int audioEncoderId);

    private native void resampleClose(int audioEncoderId);

    /**
     * A single static slot, even though it is set through an instance method. Each setDataListener
     * call replaces the listener for all callers, and setting null stops frame delivery.
     */
    private static FrameDataListener dataListener;

    public interface FrameDataListener {
        void onFrameData(byte[] data, int offset, int size, boolean resolutionChanged, int realW,
                int realH);
    }

    /**
     * Forwards each frame, with its offset, size, resolution-change flag and real dimensions, to
     * the current listener. When no listener is set the frame is dropped.
     */
    private static final void onFrameDataRecv(byte[] data, int offset, int size,
            boolean resolutionChanged, int realW, int realH) {
        if (dataListener != null) {
            dataListener.onFrameData(data, offset, size, resolutionChanged, realW, realH);
        }
    }

    /**
     * Assigns the static field through this, which behaves the same as a static assignment.
     */
    public void setDataListener(FrameDataListener dataListener) {
        this.dataListener = dataListener;
    }

    private native void convertI420ToRGB565(byte[] y, byte[] u, byte[] v, byte[] rgb, int width,
            int height);

    private native long getCpuFeatures();

    private native void resetCodec();

    private native void writeMsgPipe(String datas, int currentStatus, String accout);

    private native void bgrToI420(byte[] pixelsI, int pixelsSize, int param, byte[] pixelsO);

    public boolean native_init_codec() {
        return initCodec();
    }

    public boolean native_parse_frame(byte[] frame, int len) {
        return parseFrame(frame, len);
    }

    public boolean native_release_codec() {
        return releaseCodec();
    }

    public int native_resample_config(int inRate, int inChannel, int inBits, int outRate,
            int outChannel, int outBits) {
        return resampleConfig(inRate, inChannel, inBits, outRate, outChannel, outBits);
    }

    public int native_resample_convert(byte[] buf, int len) {
        return resampleConvert(buf, len);
    }

    public int native_resample_get_convert_size() {
        return resampleGetConvertSize();
    }

    public int native_resample_receive_convert_data(byte[] buf, int len) {
        return resampleReceiveConvertData(buf, len);
    }

    public int native_pack_data(byte[] inData, byte[] outData, boolean inDataEnd, int channelCount,
            int channelConfig, int bitsPerSample) {
        return packData(inData, outData, inDataEnd, channelCount, channelConfig, bitsPerSample);
    }

    /**
     * Passes the encoder id to releaseAudioPackSource; any id checking happens outside Java.
     */
    public void native_release_audio_pack_soure(int audioEncoderId) {
        releaseAudioPackSource(audioEncoderId);
    }

    public void native_resample_close(int audioEncoderId) {
        resampleClose(audioEncoderId);
    }

    public void native_convertI420ToRGB565(byte[] y, byte[] u,
            byte[] v, byte[] rgb, int width, int height) {
        convertI420ToRGB565(y, u, v, rgb, width, height);

    }

    // convert I420 to ARGB
    public native void convertI420TOARGB(byte[] i420, byte[] argb, int width, int height);

    public long native_getCpuFeatures() {
        return getCpuFeatures();
    }

    public native void YUV420SpToRBG(int[] rgb, byte[] yuv420sp, int width, int height);

    public native void NV21ToARGB(byte[] argb, byte[] nv21, int width, int height);

    public native void Blur(byte[] blur, byte[] ret, byte[] bitmap, int width, int height,
            int radius);

    public native void NV12ToRGB565(byte[] yuv, int width, int height);

    public native void ConvertNV21ToI420(byte[] i420, byte[] nv21, int width, int height);

    public native void ConvertYV12ToI420(byte[] i420, byte[] yv12, int width, int height,
            int strides);

    public native void ConvertI420ToNV12(byte[] i420, byte[] nv12, int width, int height);

    public native void ConvertYV12ToNV12(byte[] i420, byte[] nv21, int width, int height);

    public native void ConvertYV12ToNV21(byte[] i420, byte[] nv21, int width, int height);

    public native void ConvertToI420(byte[] src, byte[] dst,
            int sizeY, int sizeUV,
            int cropX, int cropY,
            int cropW, int cropH,
            int flipV, int flipH);

    public native void ConvertFromI420(byte[] src, byte[] dst,
            int width, int height,
            int format);

    public void native_reset_codec() {
        resetCodec();
    }

    public void native_write_msg_pipe(String laytime, int type, String url) {
        writeMsgPipe(laytime, type, url);
    }

    public native void ScaleI420(byte[] original, byte[] dst, int srcWidth,
            int srcHeight, int dstWidth, int dstHeight, int scale);

    public native boolean checkSpecialScreen(byte[] nv12Data, int stride, int sliceHeight, int width, int height, int randomSeed);

    public native int I420Mirror(byte[] src, byte[] dst, int width, int height, boolean isKgs);

    public native void yuv420Invert(byte[] src, byte[] dst, int width, int height, boolean isKgs);

    public native void yuv420InvertToNV12(byte[] src, byte[] dst, int width, int height, boolean isKgs);

    public native int yuv420spMirror(byte[] src, byte[] dst, int width, int height, boolean isScaled);

    public native int yuv420spToI420Mirror(byte[] src, byte[] dst, int width, int height, int stride);

    public native void yuvRotateToNV12(byte[] src, byte[] dst, int width, int height, int inputColor, int degree);

    public native void yuv420spInvert(byte[] src, byte[] dst, int width, int height, boolean isScaled);

    public native void yuv420spInvertToI420(byte[] src, byte[] dst, int width, int height, boolean isScaled);

    public native int[] getOutputSpeed(int mLastTC);

    /**
     * Converts in two steps: rgbToBgr fills mBgr, then bgrToNV21 reads it into nv21. mBgr is
     * reallocated only when null or shorter than rgb, so an rgb array of 2764800 bytes allocates
     * once, and later inputs of that size or smaller reuse the buffer.
     */
    public void rgbToNV21(byte[] rgb, int width, int height,
            byte[] nv21) {
        if (mBgr == null || mBgr.length < rgb.length) {
            mBgr = new byte[rgb.length];
        }
        rgbToBgr(rgb, width, height, mBgr);
        // Height is passed here as a negative value, while rgbToI420 passes it unchanged. What the
        // sign means is decided by the native bgrToNV21.
        bgrToNV21(mBgr, width, -height, nv21);
    }

    /**
     * Same two-step flow as rgbToNV21, but through mPictureBgr and ending with the private native
     * bgrToI420.
     */
    public void rgbToI420(byte[] rgb, int width, int height, byte[] i420) {
        if (mPictureBgr == null || mPictureBgr.length < rgb.length) {
            mPictureBgr = new byte[rgb.length];
        }
        rgbToBgr(rgb, width, height, mPictureBgr);

        bgrToI420(mPictureBgr, width, height, i420);
    }

    public native void rgbToBgr(byte[] rgb, int width, int height, byte[] bgr);

    public native void bgrToNV21(byte[] bgr, int width, int height, byte[] out);

    public native void alphaBlend(long src, long mask, long alpha, long srclen);

    public native long getTimestampForMediaMindUUID();

    public native void parseFile(String musicPath, boolean printLog);

    public native void parseIpStream(String musicPath, boolean printLog);

    public native String getFileInfo(String path);

    /**
     * Two separate slots. File parsing (parseFile) reports through ParseCallback, and IP
     * stream parsing reports through MediaCallback. Each callback below reaches only its own slot,
     * so setting one listener does not receive the other kind of data.
     */
    private static ParseCallback mNativeParseReceiveListener;
    private static MediaCallback mNativeIpParseReceiveInterface;

    /**
     * Jni set_video
     * 
     * @param buffer
     * @param len
     * @param type
     */
    private static void setVideo(byte[] buffer, int len, int type, boolean sei, String seiMsg) {
        // seiMsg is not forwarded: ParseCallback.onFrameData receives only the buffer, length,
        // type and sei flag, whereas the IP-stream path also passes the message.
        if (mNativeParseReceiveListener != null) {
            mNativeParseReceiveListener.onFrameData(buffer, len, type, sei);
        }
    }

    /**
     * Jni setAudio
     * 
     * @param buffer
     * @param len
     * @param type
     */
    private static void setAudio(byte[] buffer, int len, int type) {
        // Audio from file parsing goes to ParseCallback.onRawData; with no listener set the data
        // is dropped.
        if (mNativeParseReceiveListener != null) {
            mNativeParseReceiveListener.onRawData(buffer, len, type);
        }
    }

    /**
     * Jni setMediaInfo
     * 
     * @param duration
     * @param width
     * @param height
     * @param frameRate
     * @param videoCodec
     * @param audioCodec
     * @param audioSampleRate
     * @param audioChannelCount
     */
    private static void setMediaInfo(int duration, int width, int height, double frameRate,
            String videoCodec, String audioCodec, int audioSampleRate, int audioChannelCount,
            byte[] extra, int videoCodecType) {
        // The log line is written whether or not a listener is set, so media info is logged even
        // when nothing consumes it.
        LogUtil.logInfo("LocalParse",
                String.format("duration:%d, setMediaInfo: %d * %d, fps : %f, video codec : %s, audio codec: %s, sampleRate: %d, channelCount: %d, rotation: %d ",
                        duration, width, height, frameRate, videoCodec, audioCodec, audioSampleRate,
                        audioChannelCount, videoCodecType));

        if (mNativeParseReceiveListener != null) {
            mNativeParseReceiveListener.onStatus(duration, width, height, frameRate, videoCodec,
                    audioCodec, audioSampleRate, audioChannelCount, extra, videoCodecType);
        }
    }

    /**
     * IP-stream counterpart of setMediaInfo: it takes the same parameters and delivers them to
     * MediaCallback.onStreamInfo, without logging.
     */
    private static void setIpStreamMediaInfo(int duration, int width, int height, double frameRate,
            String videoCodec, String audioCodec, int audioSampleRate, int audioChannelCount,
            byte[] extra, int videoCodecType) {
        if (mNativeIpParseReceiveInterface != null) {
            mNativeIpParseReceiveInterface.onStreamInfo(duration, width, height, frameRate, videoCodec,
                    audioCodec, audioSampleRate, audioChannelCount, extra, videoCodecType);
        }
    }

    private static void setIpStreamVideo(byte[] buffer, int len, int type, boolean sei,
            String seiMsg) {
        if (mNativeIpParseReceiveInterface != null) {
            // Unlike setVideo, this passes seiMsg on to the listener.
            mNativeIpParseReceiveInterface.onEncodedFrame(buffer, len, type, sei, seiMsg);
        }
    }

    private static void setIpStreamAudio(byte[] buffer, int len, int type) {
        if (mNativeIpParseReceiveInterface != null) {
            mNativeIpParseReceiveInterface.onRawFrame(buffer, len, type);
        }
    }

    /**
     * Static setter, whereas setNativeParseReceiveListener is an instance method over the same
     * kind of static slot. Either way the value is shared process-wide.
     */
    public static void setmNativeIpParseReceiveInterface(
            MediaCallback mNativeIpParseReceiveInterface) {
        TVUEngine.mNativeIpParseReceiveInterface = mNativeIpParseReceiveInterface;
    }

    /**
     * Jni parseEnd
     */
    private static void onParseEnd() {
        // End of file parsing is reported through ParseCallback.onFinished.
        if (mNativeParseReceiveListener != null) {
            mNativeParseReceiveListener.onFinished();
        }
    }

    /**
     * Jni parseError
     *
     * @param error
     */
    private static void onParseError(String error) {
        // File-parse errors arrive at ParseCallback.onMessage; this slot has no separate error
        // method.
        if (mNativeParseReceiveListener != null) {
            mNativeParseReceiveListener.onMessage(error);
        }
    }

    /**
     * End of IP-stream parsing is reported through MediaCallback.onStopped.
     */
    private static void onIpParseEnd() {
        if (mNativeIpParseReceiveInterface != null) {
            mNativeIpParseReceiveInterface.onStopped();
        }
    }

    /**
     * IP-stream errors go to MediaCallback.onError, unlike file-parse errors, which use onMessage.
     */
    private static void onIpParseError(String error) {
        if (mNativeIpParseReceiveInterface != null) {
            mNativeIpParseReceiveInterface.onError(error);
        }
    }

    public static long getNetworkHandle(String strIp) {
        // Resolves the address through NetworkUtil with the stored Context, so initialize must
        // have run first.
        return NetworkUtil.getNetworkHandleByAddress(mContext, strIp);
    }

    public native String parseFileWithGetInfo(String path);

    public void setNativeParseReceiveListener(ParseCallback parseQueueReceiveInterface) {
        // Replaces the file-parse listener process-wide; passing null stops delivery of file-parse
        // callbacks.
        mNativeParseReceiveListener = parseQueueReceiveInterface;
    }

    public native void stopParse();

    /**
     * Static slot for the I-frame request callback, set through the instance setter below; a new
     * value replaces the old one for all callers.
     */
    private static StateCallback mNativeRequestIframeInterface;

    public void setNativeRequestIframeInterface(StateCallback mNativeRequestIframeInterface) {
        this.mNativeRequestIframeInterface = mNativeRequestIframeInterface;
    }

    /**
     * Reports an I-frame request through StateCallback.onFinished. This is separate from
     * encoderRequestIframe, which broadcasts ENCODER_REQUEST_IFRAME, so a consumer of one path
     * does not see events sent through the other.
     */
    private static void onRequestIframe() {
        if (mNativeRequestIframeInterface != null) {
            mNativeRequestIframeInterface.onFinished();
        }
    }

    private static int needStopParse(int flag) {
        // Delegates to the ConfigManager singleton with the flag unchanged and returns its int as
        // is.
        return ConfigManager.getInstance().needStopParse(flag);
    }

    public native void setIsLive(boolean isLive);

    public native void setUUIDTimestamp(long timestamp);

    public native boolean IsMsgPipeConnectSuccess();

    public native String decodeMsgPipeData(String dataString);

    public native String encodeMsgPipeData(String dataString);

    public native String getLiveAddressByRName(String RName);

    public native int getMuxRate();

    public native void setSerial(String serial);

    public native void needMsgpipeWaitMobileInit(int needWait);

    /**
     * Static slot for received audio, video and header data; each setter call replaces it for all
     * callers.
     */
    private static MediaDataCallback mNativeRVFReceiveListener;

    public void setNativeRVFReceiveListener(MediaDataCallback receiveListener) {
        this.mNativeRVFReceiveListener = receiveListener;
    }

    public native int onRVFStart();

    private static void onRVFAudioReceive(byte[] buffer, double pts, double dts) {
        // Audio data is passed on with its pts and dts as received; nothing is converted here.
        if (mNativeRVFReceiveListener != null) {
            mNativeRVFReceiveListener.onAudioData(buffer, pts, dts);
        }
    }

    private static void onRVFVideoReceive(byte[] buffer, double pts, double dts) {
        // Video data follows the same pattern as audio, going to onVideoData instead.
        if (mNativeRVFReceiveListener != null) {
            mNativeRVFReceiveListener.onVideoData(buffer, pts, dts);
        }
    }

    private static void onRVFHeadReceive(int VideoID, int AudioID, int width, int height) {
        // Header data reaches the listener as onFrameSizeChanged, with both stream ids and the
        // frame size.
        if (mNativeRVFReceiveListener != null) {
            mNativeRVFReceiveListener.onFrameSizeChanged(VideoID, AudioID, width, height);
        }
    }

    public native boolean judgeReceiveVersionSupport(String minSupportVersion);

    /**
     * Boolean wrapper over judgeReceiveVersionSupport that adds no logic of its own.
     */
    public boolean isReceiveVersionSupport(String minSupportVersion) {
        return judgeReceiveVersionSupport(minSupportVersion);
    }

    /**
     * Static slot, set through the instance setter below; with it null, onIFBDataRecv drops the
     * data.
     */
    private static DataListener ifbDataListener;

    public void setIfbDataListener(DataListener ifbDataListener) {
        this.ifbDataListener = ifbDataListener;
    }

    private static final void onIFBDataRecv(byte[] data, int size, int type) {
        // Passes data, size and type on unchanged to DataListener.onData.
        if (ifbDataListener != null) {
            ifbDataListener.onData(data, size, type);
        }
    }

    public native void setDebugViewShowing(boolean isShow);

    public native long getStatisticsVideoSysTime();

    public native long getStatisticsVideoPts();

    public native long getStatisticsAudioSysTime();

    public native long getStatisticsAudioPts();

    public native void handleYUV(String serial, byte[] y, byte[] uv, int width, int height,
            int plane_1_line_size, int plane_2_line_size, int plane_3_line_size, boolean handle_y, int pt);

    public native void freeHandleRes();

}
