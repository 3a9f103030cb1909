/*
 * Wraps two native libraries behind one Java object: loading the class loads the libraries and
 * runs native initialization, and getInstance lazily builds the single TVUEngine, which hands a
 * weak reference to itself to the native side. Most public native_* methods forward unchanged to
 * private native methods, while many public natives are called directly. The private static
 * methods that no Java code here calls act as callbacks for the native code: some turn events into
 * broadcast Intents through the static Context, others forward data to listeners kept in static
 * fields. initialize must run before any broadcasting callback fires, and every listener setter
 * replaces the single shared listener for its kind.
 */
package com.gardario.android.engine;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.gardario.android.anywhere.MultiLinkManager;
import com.gardario.android.anywhere.audio.FrameListener;
import com.gardario.android.anywhere.channel.MediaDataCallback;
import com.gardario.android.anywhere.engine.StateCallback;
import com.gardario.android.anywhere.stats.DeviceProfile;
import com.gardario.android.anywhere.stats.ParseCallback;
import com.gardario.android.anywhere.util.LogUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class TVUEngine {
	/**
	 * Set only by initialize and dereferenced by every broadcasting callback, so a callback
	 * arriving while it is still null throws NullPointerException.
	 */
	private static Context mContext;
	/**
	 * Created on the first getInstance call and never cleared, so the whole process shares one
	 * engine.
	 */
	private static TVUEngine mInstance;
	private static final String TAG = "TVUEngine";
	/**
	 * Broadcast actions paired with their extras: R_STATUS_ACTION carries STATUS_FIELD and
	 * RNAME_FIELD, BITRATE_UPDATE_ACTION carries BITRATE_FIELD, and FRESH_G_GALLARY_ACTION carries
	 * G_PATH_FIELD; receivers must match these exact strings.
	 */
	public static final String R_STATUS_ACTION = "android.intent.action.TVU_R_STATUS";
	public static final String BITRATE_UPDATE_ACTION = "android.intent.action.BITRATE_UPDATE";
	public static final String STATUS_FIELD = "status";
	public static final String RNAME_FIELD = "RName";
	public static final String BITRATE_FIELD = "bitrate";
	public static final String FRESH_G_GALLARY_ACTION = "android.intent.action.TVU_FRESH_G_GALLARY";
	public static final String G_PATH_FIELD = "file_path";
	
	/**
	 * T_WARNING_ACTION carries WARNING_FIELD and T_NAME_ACTION carries T_NAME_FIELD; the three P2P
	 * strings below are not used anywhere in this class.
	 */
	public static final String T_WARNING_ACTION = "android.intent.action.TVU_T_WARNING";
	public static final String WARNING_FIELD = "warning";
	public static final String T_NAME_ACTION = "android.intent.action.TVU_T_NAME";
	public static final String T_NAME_FIELD = "t_name";
	public static final String DISCOVERY_P2P_PEERS = "android.intent.action.TVU_DISCOV_PEERS";
	public static final String RESET_P2P_SERVICE = "TVU_RESET_P2P_SERVICE";
	public static final String STOP_P2P_SERVICE = "TVU_P2P_STOP_SERVICE";
	
	static {
		// Both loads must finish before native_init, because initEngine resolves from these
		// libraries; a missing library throws UnsatisfiedLinkError and the class cannot be
		// initialized.
		System.loadLibrary("jingle_peerconnection_so");
		System.loadLibrary("tvuengine_jni");
		native_init();
	}

	/**
	 * Private, so instances come only from getInstance; the native side receives a WeakReference
	 * wrapper, not the object itself.
	 */
	private TVUEngine() {
		native_setup(new WeakReference<TVUEngine>(this));

	}

	/**
	 * The first call constructs the engine and runs setupEngine; later calls return the same
	 * object. It does not set the Context, so initialize is a separate required step.
	 */
	public static TVUEngine getInstance() {
		if (mInstance == null) {
			mInstance = new TVUEngine();
		}
		return mInstance;
	}

	/**
	 * Intent action and Bundle keys used by OnMsgInCallBack.
	 */
	public static final String R_SEND_MESSAGE_ACTION = "r_send_message_action";
	public static final String R_SEND_MESSAGE_CONTENT = "r_send_message_content";
	public static final String R_SEND_MESSAGE_LENGTH = "r_send_message_length";
	public static final String R_SEND_MESSAGE_TYPE = "r_send_message_type";


	/**
	 * Sends the integer status and the RName string as extras of one R_STATUS_ACTION broadcast.
	 */
	private static final void postLiveStatus(int status, String RName) {
		Intent intent = new Intent(R_STATUS_ACTION);
		intent.putExtra(STATUS_FIELD, status);
		intent.putExtra(RNAME_FIELD, RName);
		mContext.sendBroadcast(intent);
	}
	
	private static final void postWarningInfo(String warning) {
		LogUtils.debug(TAG, "postWarningInfo ==> receive Warning:" + warning);
		Intent intent = new Intent(T_WARNING_ACTION);
		intent.putExtra(WARNING_FIELD, warning);
		mContext.sendBroadcast(intent);
	}
	private static final void postDeviceName(String DeviceName) {
		LogUtils.debug(TAG, "postDeviceName ==> receive device name:" + DeviceName);
		Intent intent = new Intent(T_NAME_ACTION);
		intent.putExtra(T_NAME_FIELD, DeviceName);
		mContext.sendBroadcast(intent);
	}
	/**
	 * Only arg1 is used, as the bitrate extra; tvuengineRef, what, arg2 and obj are ignored, so
	 * every event reaching this method is broadcast as a BITRATE_UPDATE_ACTION.
	 */
	private static void postEventFromNative(Object tvuengineRef, int what,
			int arg1, int arg2, Object obj) {
		Intent intent = new Intent(BITRATE_UPDATE_ACTION);
		intent.putExtra(BITRATE_FIELD, arg1);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Public, unlike the other broadcasters, but it still needs initialize first because it sends
	 * through the static Context.
	 */
	public static void refresh_google_gallary(String pictureFile) {
		LogUtils.debug(TAG, "refresh google gallary for file:" + pictureFile);
		Intent intent = new Intent(FRESH_G_GALLARY_ACTION);
		intent.putExtra(G_PATH_FIELD, pictureFile);
		mContext.sendBroadcast(intent);
	}
	/**
	 * Sets the static flag on MultiLinkManager and broadcasts nothing, so unlike the other
	 * callbacks it works without a Context.
	 */
	private static final void restartWifiConnection() {
		LogUtils.debug(TAG, "recv restart wifi connection cmd from transporter");
		MultiLinkManager.multiLinkRunning = true;
	}
	/**
	 * Puts content, length and type into a Bundle attached as extras, so receivers read all three
	 * from one Intent; the result is 0 on every path that returns normally.
	 */
	private static final int OnMsgInCallBack(String content, int length,
			int type) {
		Intent intent = new Intent(R_SEND_MESSAGE_ACTION);
		Bundle bundle = new Bundle();
		bundle.putString(R_SEND_MESSAGE_CONTENT, content);
		bundle.putInt(R_SEND_MESSAGE_LENGTH, length);
		bundle.putInt(R_SEND_MESSAGE_TYPE, type);
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
		return 0;
	}
	
	/**
	 * Action and extra key for postMessageFromNative, which sends the message string as a single
	 * extra.
	 */
	public static final String R_SEND_MESSAGE_CONTENT_FROM_NATIVE = "r_send_message_content_from_native";
	public static final String R_SEND_MESSAGE_FROM_NATIVE = "r_send_message_from_native";
	private static final void postMessageFromNative(String msg)
	{
		Intent intent = new Intent(R_SEND_MESSAGE_FROM_NATIVE);
		intent.putExtra(R_SEND_MESSAGE_CONTENT_FROM_NATIVE, msg);
		mContext.sendBroadcast(intent);
	}

	public final static String ENCODER_REQUEST_IFRAME = "encoder_request_iframe";
	/**
	 * Broadcasts an Intent with no extras; onRequestIframe below is a second, listener-based route
	 * for an I-frame request.
	 */
	private static final void encoderRequestIframe() {
		LogUtils.debug(TAG, "recv request for I frame");
		Intent intent = new Intent(ENCODER_REQUEST_IFRAME);
		mContext.sendBroadcast(intent);
		
	}
	
	/**
	 * An instance method that sets a static field, so the Context it stores serves every callback
	 * and is held for as long as the class is loaded.
	 */
	public void initialize(Context context)
	{
		TVUEngine.mContext = context;
	}
	/**
	 * initEngine and setupEngine are reached only through these private wrappers, from the static
	 * initializer and the constructor.
	 */
	private native static void initEngine();
	private static void native_init() {
		initEngine();
	}
	private native void setupEngine(Object TVUEngine_this);
	private void native_setup(Object tvuEngineRef) {
		setupEngine(tvuEngineRef);
	}
	/**
	 * Each private native in this block is reached through a public native_* wrapper below that
	 * passes its arguments unchanged and returns the native result as is.
	 */
	private native void finalizeEngine();
	private native void startAudio();
	private native void stopAudio();
	private native void startRecording();
	private native void stopRecording();
	public native void enableAutoSplitRecording(boolean flag);
	private native void splitRecording();
	private native void sendFormatInput(int i, int j, int k);
	private native void sendAutosyncInfo(String jsonString, String str, int k);
	private native int getAutosyncInfo();
	private native String getPeerID();
	private native String getRList();
	public native void setTVUPath(String path, String deviceID);
	private native String getRPeerID(String newRname);
	private native String getRName(String newR);
	private native long postNTPOffset();
	private native long postNTPOffsetNow();
	public native long getVFramePts();
	public native int getLivingDelayTime();
	public native int getLivingBitrate();
	private native void startOrStopR(String peer, int start);
	private native void setCameraStatus(int step);
	private native void setGpsInfo(double lac, double longi, float speed);
	private native void setTInfo(String peerID, String peerIP, String transporterName, String version, String modeType, int isCIPSServer);

	/**
	 * The wrappers add no checks of their own, so nulls and out-of-range values go straight to
	 * native code.
	 */
	public void native_finalize() {
		finalizeEngine();
	}

	public void native_audio_start() {
		startAudio();
	}

	public void native_audio_stop() {
		stopAudio();
	}

	public void native_recording_start() {
		startRecording();
	}

	public void native_recording_stop() {
		stopRecording();
	}

	public void native_recording_split() {
		splitRecording();
	}

	public void native_send_formatInput(int i, int j, int k) {
		sendFormatInput(i, j, k);
	}

	public void native_send_autosync_info(String jsonString, String str, int k) {
		sendAutosyncInfo(jsonString, str, k);
	}

	public int native_get_autosync_info() {
		return getAutosyncInfo();
	}

	public String native_get_peerID() {
		return getPeerID();
	}

	public String native_get_R_list() {
		return getRList();
	}

	public String native_get_R_peerID(String newRname) {
		return getRPeerID(newRname);
	}

	public String native_get_R_name(String newR) {
		return getRName(newR);
	}

	public long native_post_ntp_offset() {
		return postNTPOffset();
	}

	public long native_post_ntp_offset_now() {
		return postNTPOffsetNow();
	}

	public void native_start_stop_R(String peer, int start) {
		startOrStopR(peer, start);
	}

	public void native_set_camera_status(int step) {
		setCameraStatus(step);
	}

	public void native_setGpsInfo(double lac, double longi, float speed) {
		setGpsInfo(lac, longi, speed);
	}

	public void native_set_t_info(String peerID, String peerIP, String transporterName, String version, String modeType, int isCIPSServer) {
		setTInfo(peerID, peerIP, transporterName, version, modeType, isCIPSServer);
	}

	/**
	 * These public natives have no Java wrapper and are called directly by users of the engine.
	 */
	public final native void startWiFiP2pServer();
	public final native void stopWiFiP2pServer();
	public final native void startWiFiP2pForwarder();
	public final native void stopWiFiP2pForwarder();
	public final native void startWiFiP2pClient(int threadCount);
	public final native void stopWiFiP2pClient();
	public final native int haveActiveP2pClient();
	public final native void UploadDeviceInfo(String devicename, String macAddr, String ipaddr);
	public native void handleYUV(String filepath,byte[] YUV, byte[] waterMark, int height, int width, int alpha, int videoWidth , int videoHeight ,boolean isHighQuality,int rotation);
	public native void freeHandleRes(); 
	public final native void setBatteryInfo(String batteryId);
	public final native void setDebugInfoToTpds(String debugJson);

	/**
	 * The chat wrappers return the native long unchanged; the byte arrays go to native code as
	 * they are.
	 */
	public long native_chat_login(String user_name, String passwd,
			byte[] token, byte[] access_key, byte[] nickName) {
		return login(user_name, passwd, token, access_key, nickName);
	}

	public long native_chat_register(String user_name, String passwd,
			byte[] token) {
		return register(user_name, passwd, token);
	}

	/**
	 * passwd is passed into the parameter that activate names code.
	 */
	public long native_chat_active_by_email(String user_name, String passwd,
			byte[] token) {
		return activate(user_name, passwd, token);
	}

	public long native_chat_resend_active_email(String user_name, byte[] token) {
		return reactivate(user_name, token);
	}

	public long native_chat_get_info(String user_name, byte[] token,
			byte[] access_key, byte[] nickName) {
		return getUserId(user_name, token, access_key, nickName);
	}

	public long native_chat_bind_device(String user_name, String device_name,
			byte[] token) {
		return bindDevice(user_name, device_name, token);
	}
	
	public long native_chat_start_live(String user_name, String device_name,
			byte[] token) {
		return startLive(user_name, device_name, token);
	}
	
	public long native_chat_stop_live(String user_name, String device_name,
			byte[] token) {
		return stopLive(user_name, device_name, token);
	}
	
	public long native_chat_forget_password(String user_name, byte[] token) {
		return forgetPassword(user_name, token);
	}
    
	private native long login(String user_name, String passwd, byte[] token,
			byte[] access_key, byte[] nickName);

	private native long register(String user_name, String passwd, byte[] token);
	
	private native long activate(String user_name, String code, byte[] token);
	
	private native long reactivate(String user_name, byte[] token);
	
	private native long getUserId(String user_name, byte[] token,
			byte[] access_key, byte[] nickName);
	
	private native long bindDevice(String user_name, String device_name,
			byte[] token);
	
	private native long startLive(String user_name, String device_name,
			byte[] token);
	
	private native long stopLive(String user_name, String device_name,
			byte[] token);
	
	private native long forgetPassword(String user_name, byte[] token);
	
	private native void setUserServiceUrl(String user_url, String id);

	/**
	 * Forwards the URL and id to setUserServiceUrl with no checks.
	 */
	public void native_chat_set_url(String user_url, String id) {
		setUserServiceUrl(user_url, id);
	}
	/**
	 * Takes frame data as a ByteBuffer, unlike the byte-array conversion methods.
	 */
	public native void sendFrame(ByteBuffer bb, int width, int height, long timestamp,
	        int videoWriterFrameFormat, int isYV12);
	public native void setEnableStereoEncode(boolean enable);

	/**
	 * These encoder and compression natives have no Java wrapper and are called directly.
	 */
	public final native String native_encoderStart(String filename, int width, int height);
	public final native String native_encoderFrame(byte[] frame, Camera camera);
	public final native String native_encoderFinish();
	public native long CompressBegin(int cropWidth, int cropHeight);
	public native int CompressBuffer(long num, int format, byte[] flag,
			int length, byte[] input);

	public native int CompressEnd(long end);

	/**
	 * Native configuration entry points called directly; the int results are returned to callers
	 * without interpretation here.
	 */
	public final native int getHttpListenPort(); 
	public final native int SetTpdsUrl(String url); 
	public final native int SetTpcUrl(String url); 
	public final native int SetPsUrl(String ip, int port); 
	public final native int SetMsgPipeUrl(String ip, int port);
	public final native void SetWssCertificatePath(String path);
	public final native void SetLogLevel(int level);
	public final native void SetModeType(int type);
	public final native void SetMobileConnectType(String connType);
	public final native int SetTokenStatus(String isToken);
	public final native int GetTokenInfo(String tokenInfo, byte[] tokenResult);

	public final native String getRecordTime();
	public final native int getRecordTimeDuration();
	public final native void getAndroidVersionName(String version);
	public final native void changePassword(String onlyForResetPassword);
	
	
	/**
	 * These three wrappers return the native int result unchanged.
	 */
	public int native_set_tvume_info(String str, String str2) 
	{
		return setTVUMeInfo(str, str2);
	}
	public int native_set_blob_info(String jsonInfo, int enable) 
	{
		return setBlobInfo(jsonInfo,enable);
	}
	public int native_set_token_name(String str) 
	{
		return setTokenName(str);
	}
	/**
	 * The parameter names here differ from the wrappers' str and str2; the arguments keep their
	 * order.
	 */
	private native int setTVUMeInfo(String userName, String tvuMeToken);
	private native int setBlobInfo(String jsonInfo, int enable);
	private native int setTokenName(String deviceid);
	public native void setSerial(String serial);
	public native void needMsgpipeWaitMobileInit(int needWait);
	public native void parseFile(String filePath, boolean is360);
	public native String getFileInfo(String path);
	public native String decodeMsgPipeData(String msgPipeStr);
	public native String encodeMsgPipeData(String msgPipeStr);
	public native boolean IsMsgPipeConnectSuccess();
	
	public native String getLiveAddressByRName(String rname);
	
	public native int getMuxRate();
	
	private native void stopTransfer();
	/**
	 * Public entry to the private stopTransfer native.
	 */
	public void native_stop_transfer()
	{
		stopTransfer();
	}
	
	/**
	 * A single static slot: setDataListener overwrites any earlier listener, and setting null
	 * stops delivery in onFrameDataRecv.
	 */
	private static DataListener dataListener;
	public void setDataListener(DataListener listener) {
		TVUEngine.dataListener = listener;
	}

	/**
	 * Public and mutable, starting as an empty string; nothing in this class reads or writes it
	 * afterwards.
	 */
	public String strIMEI="";
	private native boolean initCodec();
	private native boolean parseFrame(byte[] buffer, int length);
	private native boolean releaseCodec();
	/**
	 * The codec wrappers return the native boolean unchanged.
	 */
	public boolean native_init_codec() {
		return initCodec();
	}
	public boolean native_parse_frame(byte[] buffer, int length) {
		return parseFrame(buffer, length);
	}
	public boolean native_release_codec() {
		return releaseCodec();
	}

	private native int resampleConfig(int sampleRateInHz, int bitsPerSample, int channelConfig, int inputCount, int inputChannelConfig, int inputBitrate);
	private native int resampleConvert(byte[] input, int bufferLem);
	private native int resampleGetConvertSize();
	private native int resampleReceiveConvertData(byte[] convertData);
	private native int packData(byte[] packBuffer,byte[] audioData);
	private native void resampleClose(int handler);
	/**
	 * Forwards all six audio parameters in order; the int result is returned unchanged.
	 */
	public int native_resample_config(int sampleRateInHz, int bitsPerSample, int channelConfig, int inputCount, int inputChannelConfig, int inputBitrate) {
		return resampleConfig(sampleRateInHz, bitsPerSample, channelConfig, inputCount, inputChannelConfig, inputBitrate);
	}
	public int native_resample_convert(byte[] input, int bufferLem) {
		return resampleConvert(input, bufferLem);
	}

	public int native_resample_get_convert_size() {
		return resampleGetConvertSize();
	}

	/**
	 * The caller supplies the output array, which goes to native code as is.
	 */
	public int native_resample_receive_convert_data(byte[] convertData) {
		return resampleReceiveConvertData(convertData);
	}

	public int native_pack_data(byte[] packBuffer,byte[] audioData) {
		return packData(packBuffer, audioData);
	}
	/**
	 * Takes the int handler from the caller and returns nothing.
	 */
	public void native_resample_close(int handler) {
		resampleClose(handler);
	}

	/**
	 * Forwards to dataListener, and when none is set the frame is dropped without error.
	 */
	private static final void onFrameDataRecv(byte[] data, int bytes, int pts, boolean isVideo, int width, int height) {
		if (dataListener != null) {
			dataListener.onFrameData(data, bytes, pts, isVideo, width, height);
		}
	}

	private native void convertI420ToRGB565(byte[] yData, byte[] uData, byte[] vData, byte[] output, int width, int height);
	private native void convertI420TOARGB(byte[] yData, byte[] uData, byte[] vData, byte[] output, int width, int height);

	private native long getCpuFeatures();

	/**
	 * Pass-through wrappers for the private conversion natives and getCpuFeatures.
	 */
	public void native_convertI420ToRGB565(byte[] yData, byte[] uData, byte[] vData, byte[] output, int width, int height)
	{
		convertI420ToRGB565(yData, uData, vData, output, width, height);
	}

	public void native_convertI420TOARGB(byte[] yData, byte[] uData, byte[] vData, byte[] output, int width, int height)
	{
		convertI420TOARGB(yData, uData, vData, output, width, height);
	}

	public long native_getCpuFeatures()
	{
		return getCpuFeatures();
	}

	/**
	 * Public pixel-format and mirroring natives, called directly with caller-owned source and
	 * destination arrays.
	 */
	public native void YUV420SpToRBG(int[] argb, byte[] yuv420sp, int width, int height);
	public native void NV21ToARGB(byte[] yuv420sp, byte[] argb, int width, int height);
	public native void NV12ToRGB565(byte[] nv12Frame,int videoWidth,int videoHeight);
	public native void ConvertNV21ToI420(byte[] nv21Frame,byte[] i420Frame,int videoWidth,int videoHeight);
	public native void ConvertYV12ToI420(byte[] yv12Frame,byte[] i420Frame,int videoWidth,int videoHeight,int strideWidth);
	public native void ConvertI420ToNV12(byte[] i420Frame,byte[] nv12Frame,int videoWidth,int videoHeight);
	public native void ConvertToI420(byte[] srcFrame, byte[] i420Frame, int yWidth, int yHeight, int yStride, int uvWidth, int uvHeight, int uvStride, int frameSize, int format);
	public native void ConvertFromI420(byte[] i420Data, byte[] bufferScaleI420, int renderWidth,int renderHeight, int format);
	
	/**
	 * Public entry to the private resetCodec native.
	 */
	private native void resetCodec();

	public void native_reset_codec() {
		resetCodec();
	}

	private native void controlH265Record(boolean isOpen);

	/**
	 * Passes isOpen to controlH265Record unchanged.
	 */
	public void native_control_h265_record(boolean isOpen) {
		controlH265Record(isOpen);
	}

	private native void writeMsgPipe(String jsonObject, int i,String msgData);

	/**
	 * Passes the JSON string, the int and the message data to writeMsgPipe in the same order.
	 */
	public void native_write_msg_pipe(String jsonObject, int i,String msgData) {
		writeMsgPipe(jsonObject, i, msgData);
	}
	
	/**
	 * Public scaling, mirroring, rotation and speed natives, called directly with caller-owned
	 * arrays.
	 */
	public native void ScaleI420(byte[] src, byte[] dest, int srcStride, int srcHeight, int cropX, int cropY, int dstWidth);
	public native boolean checkSpecialScreen(byte[] yuv_data, int alpha_width, int alpha_height, int width, int height, int rotate); 
	public native int I420Mirror(byte[] src, byte[] dest, int width, int height, boolean isFlip);
	public native void yuv420Invert(byte[] data, byte[] out, int width, int height, boolean isOutputNv21);
	public native void yuv420InvertToNV12(byte[] data, byte[] out, int width, int height, boolean isOutputNv21);
	public native int yuv420spMirror(byte[] src, byte[] des, int width, int height, boolean isNv2i1);
	public native int yuv420spToI420Mirror(byte[] src, byte[] des, int width, int height, int isNv21);
	public native void yuvRotateToNV12(byte[] src, byte[] dest, int src_width,int src_height, int direction, int isnv21);
	public native void yuv420spInvert(byte[] data, byte[] out, int width, int height, boolean isOutputNv2i1);
	public native void yuv420spInvertToI420(byte[] data, byte[] out, int width, int height, boolean isOutputNv2i1);
	public native int[] getOutputSpeed(int interval);
	
	/**
	 * Scratch BGR buffer reused by every rgbToNV21 call; it is reallocated only when too small. If
	 * rgb.length is 921600 and mBgr holds 614400 bytes, a new 921600-byte array replaces it, and
	 * later shorter inputs reuse it.
	 */
	private byte[] mBgr;
	public void rgbToNV21(byte[] rgb, int width, int height, byte[] out) {
		if (mBgr == null || mBgr.length < rgb.length) {
			mBgr = new byte[rgb.length];
		}
		rgbToBgr(rgb, width, height, mBgr);
		// height is passed negated here but unchanged in rgbToI420, so the only difference between
		// the two paths at this step is the sign the native conversion receives.
		bgrToNV21(mBgr, width, -height, out);
	}
	/**
	 * Uses its own scratch buffer, mPictureBgr, so the NV21 and I420 paths never overwrite each
	 * other's intermediate BGR data.
	 */
	public void rgbToI420(byte[] rgb, int width, int height, byte[] out) {
		if (mPictureBgr == null || mPictureBgr.length < rgb.length) {
			mPictureBgr = new byte[rgb.length];
		}
		rgbToBgr(rgb, width, height, mPictureBgr);
		bgrToI420(mPictureBgr, width, height, out);
	}
	private native void rgbToBgr(byte[] rgb, int width, int height, byte[] bgr);
	private native void bgrToNV21(byte[] bgr, int width, int height, byte[] out);
	private native void bgrToI420(byte[] bgr, int width, int height, byte[]out);
	/**
	 * Public natives without wrappers; their long results are returned to callers as is.
	 */
	public native void alphaBlend(long frame1, long frame2, long width, long height);
	public native long getTimestampForMediaMindUUID();
	/**
	 * Scratch buffer for rgbToI420, grown by the same length check as mBgr.
	 */
	private byte[] mPictureBgr;
	
	/**
	 * Parse callbacks share one ParseCallback: video frames go to onFrameData and audio to
	 * onRawData, and each is skipped when no listener is set.
	 */
	private static void setVideo(byte[] data, int type, int pts, boolean isHardFrame)
	{
		if (mNativeParseReceiveListener != null) {
			mNativeParseReceiveListener.onFrameData(data,type,pts,isHardFrame);
		}
	}

	private static void setAudio(byte[] data, int type, int pts)
	{
		if (mNativeParseReceiveListener != null) {
			mNativeParseReceiveListener.onRawData(data,type,pts);
		}
	}

	/**
	 * Logs every media parameter except sps, then forwards all ten values, sps included, to
	 * onStatus.
	 */
	private static void setMediaInfo(int duration,int w,int h,double fps,String vCodec, String aCodec, int sampleRate,int channelCount, byte[] sps, int vr)
	{
		LogUtils.debug("LocalParse", String.format("duration:%d, setMediaInfo: %d * %d, fps : %f, video codec : %s, audio codec: %s, sampleRate: %d, channelCount: %d, rotation: %d ", duration,w,h,fps,vCodec, aCodec, sampleRate, channelCount, vr));
		if (mNativeParseReceiveListener != null) {
			mNativeParseReceiveListener.onStatus(duration,w,h,fps,vCodec,aCodec,sampleRate,channelCount,sps,vr);
		}
	}
	
	/**
	 * Ends a parse by calling onFinished, while onParseError reports the error text through
	 * onMessage.
	 */
	private static void onParseEnd() {
		if (mNativeParseReceiveListener != null) {
			mNativeParseReceiveListener.onFinished();
		}
	}
	
	private static void onParseError(String err) {
		if (mNativeParseReceiveListener != null) {
			mNativeParseReceiveListener.onMessage(err);
		}
	}
	
	/**
	 * Uses the separate StateCallback slot, so an I-frame request reaches this listener only when
	 * setNativeRequestIframeInterface has been called.
	 */
	private static void onRequestIframe() {
		if (mNativeRequestIframeInterface != null) {
			mNativeRequestIframeInterface.onFinished();
		}
	}
	
	/**
	 * One static listener shared by all parse callbacks; each setter call replaces it.
	 */
	private static ParseCallback mNativeParseReceiveListener;
	public void setNativeParseReceiveListener(ParseCallback parseReceiveCallback) {
		TVUEngine.mNativeParseReceiveListener = parseReceiveCallback;
	}

	/**
	 * Public native that stops parsing; called directly, with no wrapper.
	 */
	public native void stopParse();

	private static StateCallback mNativeRequestIframeInterface;
	public void setNativeRequestIframeInterface(StateCallback requestIframeInterface) {
		TVUEngine.mNativeRequestIframeInterface = requestIframeInterface;
	}

	/**
	 * Public natives that set the live flag and the UUID timestamp.
	 */
	public native void setIsLive(boolean isLive);

	public native void setUUIDTimestamp(long timestamp);

	/**
	 * Returns DeviceProfile's decision for the given count unchanged, letting the native parser
	 * ask Java whether to stop.
	 */
	private static int needStopParse(int count) {
		return DeviceProfile.getInstance().needStopParse(count);
	}

	public native String parseFileWithGetInfo(String path);
	
	/**
	 * RVF audio and video callbacks pass the data with its system time and pts, both doubles, to
	 * the MediaDataCallback when one is set.
	 */
	private static void onRVFAudioReceive(byte[] audioData, double rvfAudioSysTime,double rvfAudioPts)
	{
		if (mNativeRVFReceiveListener != null) {
			mNativeRVFReceiveListener.onAudioData(audioData,rvfAudioSysTime,rvfAudioPts);
		}
	}
	
	private static void onRVFVideoReceive(byte[] videoData, double rvfVideoSysTime,double rvfVideoPts)
	{
		if (mNativeRVFReceiveListener != null) {
			mNativeRVFReceiveListener.onVideoData(videoData,rvfVideoSysTime,rvfVideoPts);
		}
	}
	
	/**
	 * Reports a change of frame size, rotation or fps to onFrameSizeChanged.
	 */
	private static void onRVFHeadReceive(int videoWidth, int videoHeight, int videoRotationDegree, int videoFps)
	{
		if (mNativeRVFReceiveListener != null) {
			mNativeRVFReceiveListener.onFrameSizeChanged(videoWidth,videoHeight,videoRotationDegree,videoFps);
		}
	}

	/**
	 * Static slot for the RVF listener, replaced by each setter call.
	 */
	private static MediaDataCallback mNativeRVFReceiveListener;
	public void setNativeRVFReceiveListener(MediaDataCallback nativeRvfReceiveListener) {
		TVUEngine.mNativeRVFReceiveListener = nativeRvfReceiveListener;
	}

	
	public native int onRVFStart(); 

	/**
	 * Both this public native and the wrapper below can be called, and they give the same result.
	 */
	public native boolean judgeReceiveVersionSupport(String receiveVersion); 
	public boolean isReceiveVersionSupport(String receiveVersion)
	{
		return judgeReceiveVersionSupport(receiveVersion);
	}

	/**
	 * Static slot for IFB frame delivery; onIFBDataRecv drops data while it is null.
	 */
	private static FrameListener ifbDataListener;
	public void setIfbDataListener(FrameListener nativeIfbDataListener)
	{
		TVUEngine.ifbDataListener = nativeIfbDataListener;
	}
	
	/**
	 * Forwards the buffer, its length and the frame size to onFrame unchanged.
	 */
	private static final void onIFBDataRecv(byte[] data, int len, int frame_Size) 
	{
		if (ifbDataListener != null) {
			ifbDataListener.onFrame(data, len, frame_Size);
		}
	}
	/**
	 * Public native setters and statistics getters, called directly.
	 */
	public native void setDebugViewShowing(boolean isShow);

	public native long getStatisticsVideoSysTime();

	public native long getStatisticsVideoPts();

	public native long getStatisticsAudioSysTime();

	public native long getStatisticsAudioPts();

	/**
	 * Receives frames from onFrameDataRecv; isVideo tells video frames from other frames, and
	 * width and height come with each frame.
	 */
	public static interface DataListener {
		void onFrameData(byte[] data, int bytes, int pts, boolean isVideo, int width, int height);
	}
	
	
}
