/*
 * Wraps one process-wide Agora RtcEngine for party-line calls. It creates and configures the
 * engine, then joins either the engine's own channel or, in channel mode 13, a separately created
 * RtcChannel, and tears both down on leave. The object is the engine's custom video source and
 * feeds its external audio source, so consumeVideoFrame and sendAudioFrame push local frames and
 * PCM only after a join has succeeded, with timestamps shifted by an offset taken from TVUEngine.
 * Engine callbacks become AGMessageBean posts on the shared EventBus, while fields such as join
 * status, local uid, known uids and network quality track the session. Playback audio goes to an
 * optional AudioRecorder, and received video metadata is relayed with a refreshed frame PTS.
 * createRtcEngine must run before any setter that uses mRtcEngine, then joinChannel, then
 * leaveChannel or destroyRtcEngine.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.text.TextUtils;
import android.view.TextureView;

import com.gardario.android.anywhere.EventBusHelper;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.pip.DeviceInfo;
import com.gardario.android.anywhere.audio.AudioRecorder;
import com.gardario.android.anywhere.util.EventTracker;
import com.gardario.android.anywhere.util.FrameProcessor;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.RawFrame;
import com.gardario.android.engine.TVUEngine;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.IMetadataObserver;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcChannel;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.mediaio.MediaIO;
import io.agora.rtc.models.ChannelMediaOptions;
import io.agora.rtc.models.UserInfo;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class calls standard Agora Video SDK APIs to complete related functions.
 */
public class AGApi implements AGEventHandler, IVideoSource, IAudioFrameObserver, IMetadataObserver {

    /**
     * Live engine, null before createRtcEngine and after destroyRtcEngine. setChannelProfile and
     * both setEncoderConfiguration overloads use it without a null check, so they may only run
     * while it exists.
     */
    private RtcEngine mRtcEngine;

    /**
     * Id the engine was built with. recreateRtcEngine compares against it to decide whether to
     * rebuild, and destroyRtcEngine clears it, so the next recreate with any non-empty id builds a
     * new engine.
     */
    private String appId;

    /**
     * Saved by joinChannel together with mToken so that reJoinChannel can join again with the same
     * values; both are cleared in leaveMainChannel.
     */
    private String channelId;

    private String parentCode;

    private String linkPartyCode;

    private String mToken;

    /**
     * Flipped by the SDK through onStart and onStop of the video source; consumeVideoFrame drops
     * every frame while it is false.
     */
    private boolean mCapturerHasStarted = false;

    /**
     * Consumer handed over in onInitialize. Frames reach it only when it is non-null and capture
     * has started.
     */
    private IVideoFrameConsumer mConsumer;

    /**
     * Read on every frame by consumeVideoFrame, so muting stops frames being pushed as well as
     * muting the engine's local stream.
     */
    private volatile boolean mVideoMuted = false;

    /**
     * While true, sendAudioFrame returns before pushing any PCM.
     */
    private volatile boolean mAudioMuted = false;

    /**
     * Last value passed to setmSpeakerOn.
     */
    private volatile boolean mSpeakerOn = true;

    /**
     * Last volume passed to adjustPlaybackVolume. ismSpeakerOn reports true only while this equals
     * exactly 100.
     */
    private volatile int mPlaybackVolume = 100;

    /**
     * Join state: joinChannel moves INITIAL to JOINING, onJoinChannelSuccess moves it to SUCCESS,
     * onError can move JOINING back to INITIAL, and leaveMainChannel resets it to INITIAL.
     * joinChannel proceeds only from INITIAL, which blocks a second join while one is pending or
     * active.
     */
    private volatile AGJoinStatus joinStatus = AGJoinStatus.JOIN_STATUS_INITIAL;

    /**
     * -1 means no join has been confirmed. onJoinChannelSuccess sets it. It keeps the remote-mute
     * calls away from the local stream and replaces uid 0 in network-quality reports.
     */
    private int localUid = -1;

    /**
     * Reset to -1 in leaveMainChannel and returned by getLocalSlot.
     */
    private int localSlot = -1;

    /**
     * In mode 13, callbacks for this uid are filtered out so the program feed is never announced
     * as a participant. It is also one of the two senders whose metadata receiveMetadata keeps.
     */
    private int currentPgmUid = -1;  //当前PGM的rtilCode，用于区分当前收流的uid是PGM的视频还是多边会

    private MyEngineEventHandler mEventHandler;

    /**
     * Created anew for each mode-13 join and dropped in destroyRtcEngine; it stays null for joins
     * in other modes.
     */
    private MyChannelEventHandler mChannelEventHandler;

    /**
     * Reused copy buffer sized for one 4:2:0 frame of width*height*3/2 bytes, reallocated only
     * when that size changes; for example, 640x360 needs 345600 bytes.
     */
    private byte[] frameData;

    /**
     * Last metadata payload kept by receiveMetadata. A successful sendMetadata consumes it and
     * sets it to null, so each payload is relayed with a new PTS once.
     */
    private byte[] metadata;

    /**
     * Applied by createRtcEngine; any value other than "720p" or "1080p" results in 640x360.
     */
    private String currentResolution = "360p";

    /**
     * Added to outgoing video and audio timestamps. 0 means not known yet; consumeVideoFrame keeps
     * fetching it until it is non-zero, and leaveMainChannel sets it back to 0.
     */
    private long ntpOffset = 0;

    /**
     * Also written by sendMetadata as the current PTS minus the received timestamp, or 0 when no
     * usable metadata is present.
     */
    private long delayTimeMs = 0;  //计算的视频时间戳延时值

    private int metadataRecvCount = 0;  //总的metadata接收数量

    private int metadataValidRecvCount = 0;  //有效的metadata接收数量，用于计算延时

    /**
     * These three counters are zeroed together by resetSyncDelayParams, which restarts the
     * averaging window.
     */
    private int metadataTotalValidDelayInSecond = 0;  //接收到的有效metadata的延时间隔和，单位毫秒

    /**
     * PTS read from TVUEngine by the most recent sendMetadata call.
     */
    private long curVFramePts = 0;  //当前视频时间戳

    /**
     * While true, consumeVideoFrame drops frames.
     */
    private boolean isSwitchingNativeCamera = false;

    /**
     * Camera index seen on the last pushed frame. When it differs from
     * ChatSettingView.currentCameraIndex, the local render mode is re-applied.
     */
    private int currentCameraIndex = 1;

    /**
     * Re-applied by createRtcEngine. setClientRole changes roles only while this is 1.
     */
    private int channelProfile = 1;

    /**
     * Selects whether join, role, remote mute and per-user volume go to mMainChannel or to the
     * engine. leaveMainChannel resets it to 0, so it must be set before each joinChannel.
     */
    private int channelMode = 0;  //13为多边会模式

    /**
     * rawFrame.type of the last pushed frame; a change triggers setRenderMode.
     */
    private int frameSourceType = 0;

    /**
     * Role requested through setRole. The SDK receives 2 when this is 2 and 1 for any other value,
     * including the initial 0.
     */
    private int partylineRole = 0;

    /**
     * Length of the current run of poor downlink reports, used to throttle warnings to every fifth
     * report.
     */
    private int downlinkNetworkPoorCount = 0;  //收流网络连续不好的个数

    /**
     * Non-null only between a mode-13 joinChannel and leaveMainChannel.
     */
    private RtcChannel mMainChannel;  //多边会频道

    private AGJoinPartyResult.ExternalJoinInfo externalJoinInfo;  //保存主频道被创建外部频道的信息

    private List<AGJoinPartyResult.OutputSourceBean> outputSourceList;  //保存主频道推流到外部频道同行端的信息

    /**
     * Null until setTalkBackList runs; after that it is always a list, possibly empty.
     */
    private List<Integer> mTalkBackList;

    private boolean lockName;  //是否名称锁定，默认false

    private boolean moveParty;  //是否移到多边会，默认false

    /**
     * Uids known in the current session, including the local one. It stops duplicate USER_JOINED
     * posts and is cleared on leave.
     */
    private final List<Integer> totalUidsList;

    /**
     * Last uplink quality posted for each uid, so that only changes are posted.
     */
    private final Map<Integer, Integer> networkQualityMap;

    // 自定义加的元数据的内容
    private byte[] buildCustomMetadata(long vFramePts) {
        // Fallback payload of the form {"timeCode":0,"timestamp":P,"rtil":U,"vframe_pts":P}, with
        // P used for both time fields; for example, P=5000 and localUid=42 give timestamp 5000,
        // rtil 42 and vframe_pts 5000.
        String metadataContent = "{\"timeCode\":0,\"timestamp\":" + vFramePts + ",\"rtil\":"
                + localUid + ",\"vframe_pts\":" + vFramePts + "}";
        LogUtils.debug("buildCustomMetadata", "build custom metadata content = " + metadataContent);
        return metadataContent.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * 获取对端发来的metadata内容，并算出延时值
     *
     * @param contextString metadata内容
     */
    private void getMetadataDelayTime(String contextString) {
        // Runs only once ntpOffset is known, comparing the local clock plus the offset with the
        // sender's timestamp. Reports 1 to 30 are skipped, reports 31 to 60 count if their delay
        // falls within 200 to 800 ms, and from report 61 on the average is fixed. For example, 20
        // valid samples summing 9000 give delayTimeMs 450; with no valid samples, 400 is used.
        long currentTs = System.currentTimeMillis();
        if (ntpOffset != 0) {
            metadataRecvCount++;
            //前30个数据忽略
            if (metadataRecvCount <= 30) {
                LogUtils.errorDefaultTag("onMetadataReceived: ignore the first 30 metadata!");
                return;
            }
            //第31到60个数据用于计算延时
            if (metadataRecvCount > 60) {
                if (metadataValidRecvCount == 0) {
                    delayTimeMs = 400;
                    LogUtils.debug("onMetadataReceived", "use default delayTimeMs=" + delayTimeMs);
                } else if (delayTimeMs == 0) {
                    delayTimeMs = metadataTotalValidDelayInSecond / metadataValidRecvCount;
                    LogUtils.debug("onMetadataReceived", "metadataTotalDelay=" + metadataTotalValidDelayInSecond
                            + " ,metadataValidRecvCount=" + metadataValidRecvCount + " ,delayTimeMs="
                            + delayTimeMs);
                }
                return;
            }
            JSONObject metaObj;
            try {
                metaObj = new JSONObject(contextString);
            } catch (JSONException e) {
                LogUtils.errorDefault("onMetadataReceived: exception occur = " + e.getMessage());
                return;
            }
            // A missing "timestamp" key reads as "0", which makes the delay equal to the full
            // offset-adjusted clock, far above 800, so that sample is discarded.
            long metadataRecvTs = Long.parseLong(metaObj.optString("timestamp", "0"));
            // Example: currentTs 1000000, ntpOffset 500 and a sender timestamp of 1000100 give a
            // delay of 400, which is counted as valid.
            long metadataDelay = currentTs + ntpOffset - metadataRecvTs;
            LogUtils.debug("onMetadataReceived", "currentTs=" + currentTs + " ,ntpOffset=" +
                    ntpOffset + " ,metadataRecvTs=" + metadataRecvTs + " ,metadataDelay=" + metadataDelay);
            if (metadataDelay >= 200 && metadataDelay <= 800) {
                metadataValidRecvCount++;
                metadataTotalValidDelayInSecond += metadataDelay;
            }
        }
    }

    private void postMessageOnUserJoined(int uid) {
        // totalUidsList makes this post at most once per uid per session, whichever callback sees
        // the user first; the list is cleared in leaveMainChannel.
        if (totalUidsList.contains(uid)) {
            return;
        }
        totalUidsList.add(uid);
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_USER_JOINED, null));
        }
    }

    private long getValidNtpOffset() {
        long ntpOffset = TVUEngine.getInstance().native_post_ntp_offset();
        LogUtils.debug("getValidNtpOffset", "getValidNtpOffset: ntp_offset = " + ntpOffset);
        // Raw values 0 and 1 are both treated as unavailable and return 0. Any other value is
        // divided by 1000 with integer division, so 1234567 becomes 1234.
        return (ntpOffset != 0 && ntpOffset != 1) ? (ntpOffset / 1000) : 0;
    }

    /**
     * Optional, set through setTVUAudioRecorder. It receives playback audio and has its queue
     * cleared and communication mode switched on join and leave.
     */
    private AudioRecorder mTVUAudioRecorder;

    /**
     * Agora engine callbacks are handled here.
     */
    private AGApi() {
        // The engine handler is created here and passed to every createRtcEngine call;
        // createRtcEngine makes a new one after destroyRtcEngine has dropped it.
        mEventHandler = new MyEngineEventHandler();
        mEventHandler.setEventHandler(this);
        // Both collections are final, so they are created once here and afterwards only cleared.
        totalUidsList = new ArrayList<>();
        networkQualityMap = new HashMap<>();
    }

    /**
     * Holder-class singleton: INSTANCE is built on the first getInstance call, and class
     * initialization runs once, so only one AGApi ever exists.
     */
    private static class INNER {
        private final static AGApi INSTANCE = new AGApi();
    }

    public static AGApi getInstance() {
        return INNER.INSTANCE;
    }

    /**
     * Recreates Agora Video SDK engine when the appId changes.
     *
     * @param context android context
     * @param appId   app id for video SDK
     */
    public void recreateRtcEngine(Context context, String appId) {
        // Rebuilds only for a non-empty id that differs from the current one; the same id or an
        // empty one leaves the engine untouched. Join state is not changed here.
        if (!TextUtils.isEmpty(appId) && !appId.equals(this.appId)) {
            RtcEngine.destroy();
            createRtcEngine(context, appId);
            LogUtils.debug("partyline", "recreateRtcEngine: new appId = " + appId);
        }
    }

    /**
     * Creates Agora Video SDK engine with appId.
     *
     * @param context android context
     * @param appId   app id for video SDK
     */
    public void createRtcEngine(Context context, String appId) {
        this.appId = appId;
        if (mEventHandler == null) {
            mEventHandler = new MyEngineEventHandler();
            mEventHandler.setEventHandler(this);
        }
        try {
            // Any SDK exception is rethrown as a RuntimeException carrying only its message.
            mRtcEngine = RtcEngine.create(context.getApplicationContext(), appId, mEventHandler);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create rtc engine: " + e.getMessage());
        }
        //设置频道场景
        setChannelProfile(channelProfile);
        //设置默认的分辨率
        setEncoderConfiguration(currentResolution);
        //开启视频模块
        mRtcEngine.enableVideo();
        //配置日志等级
        setLogLevel(LogUtils.getLogLevel());
    }

    /**
     * 销毁声网引擎
     */
    public void destroyRtcEngine() {
        // Leaving first resets the session state and sub channels while the engine still exists.
        // The handlers are then dropped so that createRtcEngine builds fresh ones.
        leaveChannel();
        RtcEngine.destroy();
        mRtcEngine = null;
        this.appId = null;
        if (mEventHandler != null) {
            mEventHandler.removeEventHandler();
            mEventHandler = null;
        }
        if (mChannelEventHandler != null) {
            mChannelEventHandler.removeEventHandler();
            mChannelEventHandler = null;
        }
    }

    public void setChannelProfile(int profile) {
        LogUtils.debug("partyline", "setChannelProfile: profile = " + profile);
        channelProfile = profile;
        // Needs an existing engine. The value is also stored, so createRtcEngine re-applies it
        // after a rebuild.
        mRtcEngine.setChannelProfile(profile);
    }

    public void setRole(int role) {
        LogUtils.debug("partyline", "setClientRole: role = " + role);
        partylineRole = role;
        // Only 2 is forwarded as-is; every other role is sent as 1.
        if (partylineRole == 2) {
            setClientRole(2);
        } else {
            setClientRole(1);
        }
    }

    public void setClientRole(int role) {
        // Acts only when the profile is 1. In mode 13 the role goes to mMainChannel, and the call
        // is ignored if that channel is not yet created; joinChannel therefore calls setRole after
        // creating it. Otherwise the role goes to the engine.
        if (channelProfile == 1) {
            if (channelMode == 13) {
                if (mMainChannel != null) {
                    mMainChannel.setClientRole(role);
                }
            } else {
                if (mRtcEngine != null) {
                    mRtcEngine.setClientRole(role);
                }
            }
        }
    }

    public int getPartylineRole() {
        return partylineRole;
    }

    public RtcEngine getmRtcEngine() {
        return mRtcEngine;
    }

    public AGJoinPartyResult.ExternalJoinInfo getExternalJoinInfo() {
        return externalJoinInfo;
    }

    public void setExternalJoinInfo(AGJoinPartyResult.ExternalJoinInfo externalJoinInfo) {
        this.externalJoinInfo = externalJoinInfo;
    }

    public List<AGJoinPartyResult.OutputSourceBean> getOutputSourceList() {
        return outputSourceList;
    }

    public void setOutputSourceList(List<AGJoinPartyResult.OutputSourceBean> outputSourceList) {
        this.outputSourceList = outputSourceList;
    }

    public List<Integer> getTalkBackList() {
        // Never returns null. When no list is set, it returns a fresh empty list, so additions to
        // that list are not kept.
        return mTalkBackList == null ? new ArrayList<>() : mTalkBackList;
    }

    public void setTalkBackList(List<AGJoinPartyResult.TalkBackBean> talkBackList) {
        // Always replaced by a new list, so passing null, as leaveMainChannel does, leaves an
        // empty non-null list. Beans with a null rtilCode are skipped and duplicates are kept.
        mTalkBackList = new ArrayList<>();
        if (talkBackList != null && talkBackList.size() > 0) {
            for (AGJoinPartyResult.TalkBackBean talkBackBean : talkBackList) {
                Integer rtilCode = talkBackBean.getRtilCode();
                if (rtilCode != null) {
                    mTalkBackList.add(rtilCode);
                }
            }
        }
    }

    public void addParticipantInTalkBackList(Integer rtilCode) {
        // Ignored until setTalkBackList has run once, and the same code is not added twice.
        if (mTalkBackList != null && !mTalkBackList.contains(rtilCode)) {
            mTalkBackList.add(rtilCode);
        }
    }

    public void removeParticipantFromTalkBackList(Integer rtilCode) {
        if (mTalkBackList != null && mTalkBackList.contains(rtilCode)) {
            // rtilCode is an Integer, so remove(Object) removes by value rather than by index.
            mTalkBackList.remove(rtilCode);
        }
    }

    /**
     * Configures the video encoder.
     */
    public void setEncoderConfiguration(String resolution) {
        LogUtils.debug("partyline", "setEncoderConfiguration: resolution = " + resolution);
        currentResolution = resolution;
        VideoEncoderConfiguration config = new VideoEncoderConfiguration();
        // "720p" and "1080p" both map to 1280x720; any other string, including "360p", gives
        // 640x360. A null resolution throws NullPointerException at the switch.
        switch (resolution) {
            case "720p":
            case "1080p":
                config.dimensions = VideoEncoderConfiguration.VD_1280x720;
                break;
            default:
                config.dimensions = VideoEncoderConfiguration.VD_640x360;
                break;
        }
        config.degradationPrefer = VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE;
        mRtcEngine.setVideoEncoderConfiguration(config);
    }

    /**
     * Configures the customize video encoder.
     */
    public void setEncoderConfiguration(int width, int height, int kbps, int fps) {
        // Unlike the string overload, this does not update currentResolution, so a later
        // createRtcEngine falls back to the stored preset.
        LogUtils.debug("partyline", "setEncoderConfiguration: width = " + width + ", height = " + height + ", fps = " + fps + ", bitrate = " + kbps);
        VideoEncoderConfiguration config = new VideoEncoderConfiguration();
        config.dimensions = new VideoEncoderConfiguration.VideoDimensions(width, height);
        config.bitrate = kbps;
        config.frameRate = fps;
        config.degradationPrefer = VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE;
        mRtcEngine.setVideoEncoderConfiguration(config);
    }

    public void joinChannel(String channel, String token, Object uid) {
        // Returns silently unless an engine exists and the state is INITIAL.
        if (mRtcEngine == null || joinStatus != AGJoinStatus.JOIN_STATUS_INITIAL) {
            return;
        }

        channelId = channel;
        mToken = token;
        //设置为正在加入频道的状态，保证joinChannel不会被调两次
        joinStatus = AGJoinStatus.JOIN_STATUS_JOINING;
        //设置自定义源(视频)
        mRtcEngine.setVideoSource(this);
        //设置自定义源(音频)
        mRtcEngine.setExternalAudioSource(true, 48000, 2);
        //设置说话音量检测间隔,每隔2秒检测一次，平滑系数3
        mRtcEngine.enableAudioVolumeIndication(2000, 3, true);
        //监听原始音频数据(播放)
        mRtcEngine.setPlaybackAudioFrameParameters(48000, 2, 0, 1920);
        mRtcEngine.registerAudioFrameObserver(this);
        // Mirrored in leaveMainChannel, which clears the queue again and switches communication
        // mode off.
        if (mTVUAudioRecorder != null) {
            mTVUAudioRecorder.clearEncodeQueue();
            mTVUAudioRecorder.setCommunicationMode(true);
        }

        // Every external party entry that has join info gets a sub channel with the same uid. The
        // uid is cast to Integer here, so when external info exists the uid must be an Integer.
        if (getExternalJoinInfo() != null
                && getExternalJoinInfo().getExternalPartyInfo() != null
                && getExternalJoinInfo().getExternalPartyInfo().size() > 0) {
            List<AGJoinPartyResult.ExternalPartyInfo> externalPartyInfo = getExternalJoinInfo().getExternalPartyInfo();
            for (AGJoinPartyResult.ExternalPartyInfo info : externalPartyInfo) {
                if (info.getJoinInfo() != null) {
                    AGSubChannel.getInstance().createSubChannel(info.getJoinInfo().getRealPartyCode(),
                            info.getJoinInfo().getTokenCode(), (Integer) uid);
                }
            }
        }

        int joinRtcChannelResult = -1;
        // Mode-13 path: a new channel handler, an RtcChannel for channelId with the metadata
        // observer on it, then the role, then sub channel 0, then the join with auto-subscribe,
        // and finally an explicit publish.
        if (channelMode == 13) {
            mChannelEventHandler = new MyChannelEventHandler();
            mChannelEventHandler.setEventHandler(this);
            mMainChannel = mRtcEngine.createRtcChannel(channelId);
            mMainChannel.setRtcChannelEventHandler(mChannelEventHandler);
            mMainChannel.registerMediaMetadataObserver(this, 0);
            //设置角色
            setRole(partylineRole);
            AGSubChannel.getInstance().joinSubChannel(0);
            ChannelMediaOptions mediaOptions = new ChannelMediaOptions();
            mediaOptions.autoSubscribeAudio = true;
            mediaOptions.autoSubscribeVideo = true;
            // The uid's type selects an account join or a numeric join. Any other type skips the
            // join, and the logged result stays -1.
            if (uid instanceof String) {
                //加入频道
                joinRtcChannelResult = mMainChannel.joinChannelWithUserAccount(mToken, (String) uid, mediaOptions);
            } else if (uid instanceof Integer) {
                //加入频道
                joinRtcChannelResult = mMainChannel.joinChannel(mToken, null, (Integer) uid, mediaOptions);
            }
            //真正推流
            int publishResult = mMainChannel.publish();
            LogUtils.debug("partyline", "joinRtcChannel: channel=" + channelId
                    + ",id=" + uid + ",joinResult=" + joinRtcChannelResult + ",publishResult=" + publishResult);
        } else {
            //注册音视频 Auxiliary 数据接收事件的回调。
            mRtcEngine.registerMediaMetadataObserver(this, 0);
            //设置角色
            setRole(partylineRole);
            AGSubChannel.getInstance().joinSubChannel(0);
            if (uid instanceof String) {
                //加入频道
                joinRtcChannelResult = mRtcEngine.joinChannelWithUserAccount(mToken, channelId, (String) uid);
            } else if (uid instanceof Integer) {
                //加入频道
                joinRtcChannelResult = mRtcEngine.joinChannel(mToken, channelId, null, (Integer) uid);
            }
            LogUtils.debug("partyline", "joinRtcEngineChannel: channel=" + channelId
                    + ",id=" + uid + ",joinResult=" + joinRtcChannelResult);
        }
        // Tracked whatever the join result.
        EventTracker.getInstance().track("partyJoin");
    }

    public void leaveMainChannel() {
        // All session state is reset only when an engine exists. moveParty, linkPartyCode,
        // currentPgmUid and the mute flags are kept across a leave.
        if (mRtcEngine != null) {
            mRtcEngine.registerAudioFrameObserver(null);
            if (mTVUAudioRecorder != null) {
                mTVUAudioRecorder.clearEncodeQueue();
                mTVUAudioRecorder.setCommunicationMode(false);
            }
            joinStatus = AGJoinStatus.JOIN_STATUS_INITIAL;
            totalUidsList.clear();
            networkQualityMap.clear();
            localUid = -1;
            localSlot = -1;
            partylineRole = 0;
            frameSourceType = 0;
            downlinkNetworkPoorCount = 0;  //切换频道需清空
            ntpOffset = 0;
            channelMode = 0;
            channelId = null;
            mToken = null;
            parentCode = null;
            lockName = false;
            setExternalJoinInfo(null);
            setOutputSourceList(null);
            setTalkBackList(null);
            // Drops any pending metadata so that nothing from this channel is relayed in the next
            // one.
            resetSyncDelayParams();
            mRtcEngine.leaveChannel();
        }
        // The RtcChannel is left and destroyed even when the engine is already null.
        if (mMainChannel != null) {
            mMainChannel.leaveChannel();
            mMainChannel.destroy();
            mMainChannel = null;
        }
    }

    //用于重用参数加入引擎频道时调用的方法
    public void reJoinChannel() {
        if (mRtcEngine != null) {
            // Reuses the saved token, channel and localUid without changing joinStatus, so
            // onJoinChannelSuccess sees SUCCESS and only logs a rejoin.
            mRtcEngine.joinChannel(mToken, channelId, null, localUid);
        }
    }

    //离开引擎频道时不用清除一些参数
    public void leaveChannelWithoutReset() {
        if (mRtcEngine != null) {
            // Keeps joinStatus, token, channel and uid, so reJoinChannel can join again with the
            // same values.
            mRtcEngine.leaveChannel();
        }
    }

    /**
     * Leaves the main channel and all sub channels.
     */
    public void leaveChannel() {
        leaveMainChannel();
        //leave all sub channels
        AGSubChannel.getInstance().leaveAllSubChannels();
    }

    public TextureView setupRemoteVideo(Context ctx, int rtilCode) {
        // Uses the main channel id recorded by joinChannel.
        return setupRemoteVideo(ctx, channelId, rtilCode);
    }

    //设置要显示哪路流(主频道或者子频道的流)
    public TextureView setupRemoteVideo(Context ctx, String channel, int rtilCode) {
        if (mRtcEngine != null) {
            // Creates a new view on each call and returns null when there is no engine.
            TextureView mainStreamSurfaceView = RtcEngine.CreateTextureView(ctx);
            VideoCanvas videoCanvas = new VideoCanvas(mainStreamSurfaceView, 1, channel, rtilCode);
            mRtcEngine.setupRemoteVideo(videoCanvas);
            return mainStreamSurfaceView;
        }
        return null;
    }

    public TextureView setupLocalVideo(Context ctx) {
        if (mRtcEngine != null) {
            TextureView childSurfaceView = RtcEngine.CreateTextureView(ctx);
            mRtcEngine.setupLocalVideo(new VideoCanvas(childSurfaceView));
            // Render mode is applied right after the local canvas is bound.
            setRenderMode();
            return childSurfaceView;
        }
        return null;
    }

    public void setRenderMode() {
        if (mRtcEngine != null) {
            // Mode 1 is chosen only when defaultTrue is set, the camera index is 1 and rotation is
            // disabled; otherwise mode 2.
            mRtcEngine.setLocalRenderMode(1, TvuAnywhereUtils.defaultTrue &&
                    ChatSettingView.currentCameraIndex == 1 && !FrameProcessor.isRotateEnabled()
                    ? 1
                    : 2);
        }
    }

    /**
     * Copies the frame data and hands it to the Agora video consumer.
     *
     * @param rawFrame represents the video frame buffer for transcoding.
     */
    public void consumeVideoFrame(RawFrame rawFrame) {
        //此类型的帧不发送
        if (rawFrame.type == DeviceInfo.SOURCE_TYPE_PIP) {
            return;
        }
        // Frames are dropped unless joined with SUCCESS, video is unmuted, capture has started and
        // no camera switch is in progress.
        if (joinStatus != AGJoinStatus.JOIN_STATUS_SUCCESS || mVideoMuted || !mCapturerHasStarted || isSwitchingNativeCamera()) {
            return;
        }
        final int width = rawFrame.frameWidth;
        final int height = rawFrame.frameHeight;
        // The frame timestamp is divided by 1000 before ntpOffset is added.
        final long timestamp = rawFrame.timestamp / 1000;
        final int format = rawFrame.colorFormat;

        // Render mode is re-evaluated only when the source type or the camera index changes, not
        // on every frame.
        if (frameSourceType != rawFrame.type || currentCameraIndex != ChatSettingView.currentCameraIndex) {
            setRenderMode();
            frameSourceType = rawFrame.type;
            currentCameraIndex = ChatSettingView.currentCameraIndex;
        }
        LogUtils.debug("consumeFrame", "consumeFrame: format=" + format + ",width=" + width + ",height=" + height + ",ts=" + timestamp);

        // colorFormat 3 maps to pixel format 8; any other format maps to 1.
        int pixelFormat = (format == 3 ? 8 : 1);

        // Fetched on each frame until non-zero, then kept until leaveMainChannel resets it.
        if (ntpOffset == 0) {
            ntpOffset = getValidNtpOffset();
        }

        // Example: 1280x720 gives 1382400 bytes. inUseBuffer must hold at least this many bytes,
        // or arraycopy throws IndexOutOfBoundsException.
        int dataLen = width * height * 3 / 2;
        if (frameData == null || frameData.length != dataLen) {
            frameData = new byte[dataLen];
        }
        System.arraycopy(rawFrame.inUseBuffer, 0, frameData, 0, dataLen);

        // Checked again because mConsumer stays null until the SDK has called onInitialize.
        if (mCapturerHasStarted && mConsumer != null) {
            mConsumer.consumeByteArrayFrame(frameData, pixelFormat, width, height, 0, timestamp + ntpOffset);
        }
    }

    public void sendAudioFrame(byte[] data, long timestamp) {
        // PCM is pushed only after a successful join while unmuted. ntpOffset is still 0 until
        // consumeVideoFrame has fetched it.
        if (joinStatus != AGJoinStatus.JOIN_STATUS_SUCCESS || mAudioMuted || mRtcEngine == null) {
            return;
        }
        LogUtils.debug("sendAudioFrame", "sendAudioFrame: len=" + data.length + ",ts=" + timestamp);
        mRtcEngine.pushExternalAudioFrame(data, timestamp + ntpOffset);
    }

    //从声网拉取播放的音频数据
    public void receiveAudioFrame(byte[] data, int lengthInByte) {
        LogUtils.errorDefaultTag("receiveAudioFrame", "receiveAudioFrame: len=" + data.length + ",lengthInByte=" + lengthInByte);
        if (mRtcEngine != null) {
            // Fills the caller's buffer; there is no join-state check.
            mRtcEngine.pullPlaybackAudioFrame(data, lengthInByte);
        }
    }

    public void setRemoteVideoMuted(int rtilCode, boolean muted) {
        // The local uid is skipped. In mode 13 mMainChannel must exist, which holds only between
        // joinChannel and leaveMainChannel.
        if (mRtcEngine != null && rtilCode != localUid) {
            if (channelMode == 13) {
                mMainChannel.muteRemoteVideoStream(rtilCode, muted);
            } else {
                mRtcEngine.muteRemoteVideoStream(rtilCode, muted);
            }
            // The uid is masked to an unsigned long for logging, since Agora uids are unsigned
            // 32-bit values.
            LogUtils.debug("partyline", "setRemoteVideoMuted: uid = " + (rtilCode & 0xFFFFFFFFL)
                    + ",muted = " + muted);
        }
    }

    public void setRemoteAudioMuted(int rtilCode, boolean muted) {
        if (mRtcEngine != null && rtilCode != localUid) {
            if (channelMode == 13) {
                mMainChannel.muteRemoteAudioStream(rtilCode, muted);
            } else {
                mRtcEngine.muteRemoteAudioStream(rtilCode, muted);
            }
            LogUtils.debug("partyline", "setRemoteAudioMuted: uid = " + (rtilCode & 0xFFFFFFFFL)
                    + ",muted = " + muted);
        }
    }

    public void adjustUserVolume(int rtilCode, int volume) {
        if (mRtcEngine != null) {
            // Routed like the mute calls: to the RtcChannel in mode 13, otherwise to the engine.
            if (channelMode == 13) {
                mMainChannel.adjustUserPlaybackSignalVolume(rtilCode, volume);
            } else {
                mRtcEngine.adjustUserPlaybackSignalVolume(rtilCode, volume);
            }
            LogUtils.debug("partyline", "adjustUserVolume: uid = " + (rtilCode & 0xFFFFFFFFL)
                    + ",volume = " + volume);
        }
    }

    public boolean isSwitchingNativeCamera() {
        return isSwitchingNativeCamera;
    }

    public void setSwitchingNativeCamera(boolean switchingNativeCamera) {
        isSwitchingNativeCamera = switchingNativeCamera;
    }

    public boolean ismVideoMuted() {
        return mVideoMuted;
    }

    public void setmVideoMuted(boolean videoMuted) {
        LogUtils.debug("partyline", "setmVideoMuted: muted = " + videoMuted);
        // The flag is stored even without an engine, so consumeVideoFrame already drops frames
        // before the engine exists.
        mVideoMuted = videoMuted;

        if (mRtcEngine != null) {
            mRtcEngine.muteLocalVideoStream(videoMuted);
        }
    }

    public boolean ismAudioMuted() {
        return mAudioMuted;
    }

    public boolean ismSpeakerOn() {
        // Reads the playback volume rather than mSpeakerOn; after adjustPlaybackVolume(50) this
        // returns false.
        return mPlaybackVolume == 100;
    }

    public void setmSpeakerOn(boolean speakerOn) {
        LogUtils.debug("partyline", "setmSpeakerOn: mSpeakerOn = " + speakerOn);
        mSpeakerOn = speakerOn;

        // Speakerphone is switched only once joined; earlier calls only store the flag.
        if (mRtcEngine != null && isJoinSuccess()) {
            mRtcEngine.setEnableSpeakerphone(speakerOn);
        }
    }

    public int getmPlaybackVolume() {
        return mPlaybackVolume;
    }

    public void adjustPlaybackVolume(int volume) {
        LogUtils.debug("partyline", "adjustPlaybackVolume: volume = " + volume);
        mPlaybackVolume = volume;

        if (mRtcEngine != null) {
            mRtcEngine.adjustPlaybackSignalVolume(volume);
        }
    }

    public boolean isJoinSuccess() {
        return getJoinStatus() == AGJoinStatus.JOIN_STATUS_SUCCESS;
    }

    public boolean isInitialStatus() {
        return getJoinStatus() == AGJoinStatus.JOIN_STATUS_INITIAL;
    }

    public void setmAudioMuted(boolean muted) {
        LogUtils.debug("partyline", "setmAudioMuted: muted = " + muted);
        // Stored even without an engine, so sendAudioFrame already drops PCM before the engine
        // exists.
        mAudioMuted = muted;

        if (mRtcEngine != null) {
            mRtcEngine.muteLocalAudioStream(muted);
        }
    }

    public List<Integer> getTotalUidsList() {
        return totalUidsList;
    }

    public AGJoinStatus getJoinStatus() {
        return joinStatus;
    }

    public void setLocalUid(int uid) {
        localUid = uid;
    }

    public int getLocalUid() {
        return localUid;
    }

    public int getLocalSlot() {
        return localSlot;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getAppId() {
        return appId;
    }

    public long getNtpOffset() {
        return ntpOffset;
    }

    public int getCurrentPgmUid() {
        return currentPgmUid;
    }

    public void setCurrentPgmUid(int currentPgmUid) {
        this.currentPgmUid = currentPgmUid;
    }

    public boolean isLockName() {
        return lockName;
    }

    public void setLockName(boolean lockName) {
        this.lockName = lockName;
    }

    public boolean isMoveParty() {
        return moveParty;
    }

    public void setMoveParty(boolean moveParty) {
        this.moveParty = moveParty;
    }

    public String getLinkPartyCode() {
        return linkPartyCode;
    }

    public void setLinkPartyCode(String linkPartyCode) {
        this.linkPartyCode = linkPartyCode;
    }

    public long getDelayTimeMs() {
        return delayTimeMs;
    }

    public void setDelayTimeMs(long delayTimeMs) {
        this.delayTimeMs = delayTimeMs;
    }

    public int getChannelMode() {
        return channelMode;
    }

    public void setChannelMode(int channelMode) {
        this.channelMode = channelMode;
    }

    public long getCurVFramePts() {
        return curVFramePts;
    }

    public void resetSyncDelayParams() {
        // Zeroing the counters restarts the delay measurement from sample 1.
        metadata = null;  //为了防止发送的metadata是上一个频道的，所以清空
        delayTimeMs = 0;
        metadataTotalValidDelayInSecond = 0;
        metadataValidRecvCount = 0;
        metadataRecvCount = 0;
    }

    /**
     * 在两路常规流切换时发送一个消息，用于界面在切流时给个loading
     */
    public void postMessageSwitchNativeCamera() {
        // A uid of -1 marks a message not tied to any user.
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_SWITCHING_NATIVE_CAMERA, null));
        }
    }

    public void postMessageHideMovePartyTip() {
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_HIDE_MOVE_PARTY_TIP, null));
        }
    }

    public void postMessagePartyIsOngoing(String msg) {
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_PARTY_IS_ONGOING, msg));
        }
    }

    public boolean findChannelIdInAllChannels(String channelId) {
        // True if the main channel id matches or any sub channel has this id.
        return (compareChannelWithLocal(channelId) || AGSubChannel.getInstance().containChannelIdInSubChannels(channelId));
    }

    public void setLogLevel(int logLevel) {
        // The highest set bit among 0x10, 8, 4, 2 and 1 decides the filter; with none set the
        // default equals the bit-2 case. For example, level 6 (4|2) gives 14.
        int logFilter = 12;
        if ((logLevel & 0x10) == 0x10) {
            logFilter = 2063;
        } else if ((logLevel & 8) == 8) {
            logFilter = 15;
        } else if ((logLevel & 4) == 4) {
            logFilter = 14;
        } else if ((logLevel & 2) == 2) {
            logFilter = 12;
        } else if ((logLevel & 1) == 1) {
            logFilter = 8;
        }
        LogUtils.debug("partyline", "setLogLevel: level = " + logLevel + ", filter = " + logFilter);
        if (mRtcEngine != null) {
            mRtcEngine.setLogFilter(logFilter);
        }
    }

    /*-----------------------------AGEventHandler部分-----------------------------*/

    public boolean compareChannelWithLocal(String channelId) {
        // A null or empty id never matches, even when the local id is also null.
        return (!TextUtils.isEmpty(channelId)) && channelId.equals(this.channelId);
    }

    public boolean compareRtilCodeWithLocal(int rtilCode) {
        return localUid == rtilCode;
    }

    @Override
    public void onUserJoined(int uid) {
        LogUtils.debug("partyline", "onUserJoined: uid = " + (uid & 0xFFFFFFFFL));
        // Only mode 13 announces users here, and never the program uid; in other modes, decode,
        // state and mute callbacks announce users.
        if (channelMode == 13 && uid != currentPgmUid) {
            postMessageOnUserJoined(uid);
        }
    }

    @Override
    public void onFirstRemoteAudioDecoded(int uid, int elapsed) {
        LogUtils.debug("partyline", "onFirstRemoteAudioDecoded: uid = " + (uid & 0xFFFFFFFFL) + ", elapsed = " + elapsed);
        // Decode callbacks announce the user in every mode, except the program uid in mode 13.
        if (channelMode == 13 && uid == currentPgmUid) {
            return;
        }
        postMessageOnUserJoined(uid);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        LogUtils.debug("partyline", "onFirstRemoteVideoDecoded: uid = " + (uid & 0xFFFFFFFFL)
                + ", width = " + width + ", height = " + height + ", elapsed = " + elapsed);
        if (channelMode == 13 && uid == currentPgmUid) {
            return;
        }
        postMessageOnUserJoined(uid);
    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        LogUtils.debug("partyline", "onRemoteVideoStateChanged: uid = " + (uid & 0xFFFFFFFFL)
                + ", state = " + state + ", reason = " + reason + ", elapsed = " + elapsed);
        EventBus eventBus;
        // In mode 13, state 0 with reason 5 posts video muted, and states 1 and 2 announce the
        // user and post unmuted; other states are only logged.
        switch (state) {
            case 0:
                //对端关闭了视频
                if (reason == 5
                        && channelMode == 13
                        && uid != currentPgmUid
                        && (eventBus = EventBusHelper.getInstance().getEventBus()) != null) {
                    eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_VIDEO_MUTED, true));
                }
                break;
            case 1:
            case 2:
                if (channelMode == 13 && uid != currentPgmUid) {
                    postMessageOnUserJoined(uid);
                    if ((eventBus = EventBusHelper.getInstance().getEventBus()) != null) {
                        eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_VIDEO_UNMUTED, null));
                    }
                }
                break;
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        LogUtils.debug("partyline", "onRemoteAudioStateChanged: uid = " + (uid & 0xFFFFFFFFL)
                + ", state = " + state + ", reason = " + reason + ", elapsed = " + elapsed);
        EventBus eventBus;
        switch (state) {
            case 0:
                //对端关闭了音频
                if (reason == 5
                        && channelMode == 13
                        && uid != currentPgmUid
                        && (eventBus = EventBusHelper.getInstance().getEventBus()) != null) {
                    eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_MUTED, true));
                }
                break;
            case 1:
            case 2:
                if (channelMode == 13 && uid != currentPgmUid) {
                    postMessageOnUserJoined(uid);
                    if ((eventBus = EventBusHelper.getInstance().getEventBus()) != null) {
                        // The unmuted audio post carries false, whereas the video one carries
                        // null.
                        eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_UNMUTED, false));
                    }
                }
                break;
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int rtilCode, int elapsed) {
        // A second success, such as after reJoinChannel, is only logged. The first success sets
        // localUid and SUCCESS and adds the local uid to the list.
        if (isJoinSuccess()) {
            LogUtils.errorDefaultTag("partyline", "onJoinChannelSuccess: reJoin Channel Success, channel = "
                    + channel + ", uid = " + (rtilCode & 0xFFFFFFFFL));
            return;
        }
        localUid = rtilCode;
        joinStatus = AGJoinStatus.JOIN_STATUS_SUCCESS;
        if (!totalUidsList.contains(rtilCode)) {
            totalUidsList.add(rtilCode);
        }

        LogUtils.debug("partyline", "onJoinChannelSuccess: channel = " + channel + ", uid = "
                + (rtilCode & 0xFFFFFFFFL) + "(" + rtilCode + "), elapsed=" + elapsed);
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(rtilCode, AGEventBusMsgType.AG_MSG_TYPE_JOIN_SUCCESS, null));
        }
    }

    @Override
    public void onLeaveChannel() {
        // Posts only while joined, then removes the local uid; joinStatus itself is left unchanged
        // here.
        if (!isJoinSuccess()) {
            LogUtils.errorDefaultTag("partyline", "onLeaveChannel: has left channel, so do nothing!");
            return;
        }

        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(localUid, AGEventBusMsgType.AG_MSG_TYPE_LEAVE_CHANNEL, null));
        }
        // The cast makes this call remove(Object) by value rather than remove(int) by index.
        totalUidsList.remove((Integer) localUid);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        LogUtils.debug("partyline", "onUserOffline: uid = " + (uid & 0xFFFFFFFFL) + ", reason = " + reason);
        //退出的时候还原一下muted状态
        setRemoteVideoMuted(uid, false);
        totalUidsList.remove((Integer) uid);
        if (channelMode == 13 && uid == currentPgmUid) {
            return;
        }
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_USER_LEFT, null));
        }
    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int
            totalVolume) {
        // uid 0 marks the local speaker, which is posted only when its volume is above 0. Remote
        // volumes are gathered into one map and posted once per callback, and only if the map is
        // non-empty.
        Map<Integer, Integer> remoteAudioMap = new HashMap<>();
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        for (IRtcEngineEventHandler.AudioVolumeInfo audioVolumeInfo : speakers) {
            LogUtils.debug("onAudioVolumeIndication", "onAudioVolumeIndication: channelId="
                    + audioVolumeInfo.channelId + ",uid=" + audioVolumeInfo.uid + ",vad="
                    + audioVolumeInfo.vad + ",volume=" + audioVolumeInfo.volume
                    + ",totalVolume = " + totalVolume);
            if (audioVolumeInfo.uid == 0) {
                if (audioVolumeInfo.volume > 0) {
                    if (eventBus != null) {
                        eventBus.post(new AGMessageBean(0, AGEventBusMsgType.AG_MSG_TYPE_LOCAL_AUDIO_CHANGED, audioVolumeInfo.volume));
                    }
                }
            } else {
                remoteAudioMap.put(audioVolumeInfo.uid, audioVolumeInfo.volume);
            }
        }
        if (eventBus != null && remoteAudioMap.size() > 0) {
            eventBus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_CHANGED, remoteAudioMap));
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        LogUtils.debug("partyline", "onUserMuteVideo: uid = " + (uid & 0xFFFFFFFFL)
                + ", muted = " + muted);
        // The user is announced before the mute state, so listeners know the uid when the mute
        // message arrives.
        if (channelMode == 13 && uid == currentPgmUid) {
            return;
        }
        postMessageOnUserJoined(uid);
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_VIDEO_MUTED, muted));
        }
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        LogUtils.debug("partyline", "onUserMuteAudio: uid = " + (uid & 0xFFFFFFFFL)
                + ", muted = " + muted);
        if (channelMode == 13 && uid == currentPgmUid) {
            return;
        }
        postMessageOnUserJoined(uid);
        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_MUTED, muted));
        }
    }

    @Override
    public void onLocalUserRegistered(int uid, String userAccount) {
        LogUtils.debug("partyline", "onLocalUserRegistered: uid = " + (uid & 0xFFFFFFFFL)
                + "(" + uid + "), userAccount=" + userAccount);
    }

    @Override
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        LogUtils.debug("partyline", "onUserInfoUpdated: uid = " + (uid & 0xFFFFFFFFL)
                + "(" + uid + "), userInfo(uid=" + userInfo.uid + ", userAccount="
                + userInfo.userAccount + ")");
    }

    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {
        LogUtils.debug("partyline", "onClientRoleChanged: oldRole = " + oldRole + ", newRole = " + newRole);
        //首次加入频道前也会收到此回调，只在加入成功后处理角色切换
        if (isJoinSuccess()) {
            // In mode 13, role 1 publishes and any other role unpublishes on the main channel;
            // outside mode 13 only the message is posted.
            if (mMainChannel != null) {
                if (newRole == 1) {
                    int ret = mMainChannel.publish();
                    LogUtils.errorDefaultTag("partyline", "onClientRoleChanged: publish result = " + ret);
                } else {
                    int ret = mMainChannel.unpublish();
                    LogUtils.errorDefaultTag("partyline", "onClientRoleChanged: unpublish result = " + ret);
                }
            }
            EventBus eventBus = EventBusHelper.getInstance().getEventBus();
            if (eventBus != null) {
                eventBus.post(new AGMessageBean(localUid, AGEventBusMsgType.AG_MSG_TYPE_CLIENT_ROLE_CHANGED, newRole));
            }
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        LogUtils.debug("partyline", "onNetworkQuality: uid = " + uid + ", txQuality = " + txQuality
                + ", rxQuality = " + rxQuality + ", poorCount = " + downlinkNetworkPoorCount);
        // Ignored until joined. uid 0 stands for the local user and is replaced by localUid.
        if (!isJoinSuccess()) {
            return;
        }
        if (uid == 0) {
            uid = localUid;
        }
        if (txQuality >= 0
                && txQuality <= 6) {
            // A missing entry counts as 0, so a first report of 0 is not posted.
            int lastTxQuality = networkQualityMap.get(uid) == null ? 0 : networkQualityMap.get(uid);
            if (lastTxQuality != txQuality) {
                networkQualityMap.put(uid, txQuality);
                EventBus eventBus = EventBusHelper.getInstance().getEventBus();
                if (eventBus != null) {
                    eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_UPLINK_NETWORK_QUALITY_CHANGED, txQuality));
                }
            }
        }
        // Only the local user's downlink is tracked. Reports of 4 or more count as poor, with a
        // warning on the 1st, 6th, 11th and so on; reports 4, 5, 4, 4, 4, 4 warn on the first and
        // sixth. The first better report after a poor run resets the count and posts recovery
        // once.
        if (uid == localUid
                && rxQuality >= 0
                && rxQuality <= 6) {
            EventBus eventBus;
            if (rxQuality >= 4) {
                if (downlinkNetworkPoorCount % 5 == 0) {
                    if ((eventBus = EventBusHelper.getInstance().getEventBus()) != null) {
                        //每累计5次提醒一次
                        eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_DOWNLINK_NETWORK_QUALITY_CHANGED, false));
                    }
                }
                downlinkNetworkPoorCount++;
            } else if (downlinkNetworkPoorCount > 0) {  //网络恢复
                downlinkNetworkPoorCount = 0;
                if ((eventBus = EventBusHelper.getInstance().getEventBus()) != null) {
                    eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_DOWNLINK_NETWORK_QUALITY_CHANGED, true));
                }
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        LogUtils.debug("partyline", "onError errorCode = " + errorCode);
        // Only while JOINING, codes 109, 110 and 17 return the state to INITIAL, so joinChannel
        // can be called again, and post the code; all other errors are only logged.
        if (joinStatus == AGJoinStatus.JOIN_STATUS_JOINING && (errorCode == 109
                || errorCode == 110 || errorCode == 17)) {
            joinStatus = AGJoinStatus.JOIN_STATUS_INITIAL;

            EventBus eventBus = EventBusHelper.getInstance().getEventBus();
            if (eventBus != null) {
                eventBus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_JOIN_ERROR, errorCode));
            }
        }
    }

    /*-----------------------------IVideoSource部分-----------------------------*/

    @Override
    public boolean onInitialize(IVideoFrameConsumer iVideoFrameConsumer) {
        LogUtils.debug("partyline", "onInitialize: ");
        // Storing the consumer and returning true accepts the source.
        mConsumer = iVideoFrameConsumer;
        return true;
    }

    @Override
    public boolean onStart() {
        mCapturerHasStarted = true;
        LogUtils.debug("partyline", "onStart: ");
        return true;
    }

    @Override
    public void onStop() {
        mCapturerHasStarted = false;
        LogUtils.debug("partyline", "onStop: ");
    }

    @Override
    public void onDispose() {
        LogUtils.debug("partyline", "onDispose: ");
    }

    @Override
    public int getBufferType() {
        // A byte-array buffer matches the consumeByteArrayFrame calls in consumeVideoFrame.
        return MediaIO.BufferType.BYTE_ARRAY.intValue();
    }

    @Override
    public int getCaptureType() {
        return MediaIO.CaptureType.CAMERA.intValue();
    }

    @Override
    public int getContentHint() {
        return MediaIO.ContentHint.NONE.intValue();
    }

    @Override
    public int getMaxMetadataSize() {
        // The same 1024-byte limit is enforced in sendMetadata.
        return 1024;
    }

    @Override
    public byte[] onReadyToSendMetadata(long timeStampMs) {
        return sendMetadata();
    }

    @Override
    public void onMetadataReceived(byte[] buffer, int uid, long timeStampMs) {
        receiveMetadata(buffer, uid);
    }

    public void receiveMetadata(byte[] buffer, int uid) {
        String contextString = new String(buffer, Charset.forName("UTF-8"));
        LogUtils.debug("onMetadataReceived", "uid = " + uid + ", recv data = " + contextString);
        // Only payloads from the current program uid or uid 1000 are kept, the newest replacing
        // the older; all others are only logged.
        if (currentPgmUid == uid || uid == 1000) {
            metadata = buffer;
        }
    }

    public byte[] sendMetadata() {
        // The PTS is read and cached on every call, including the fallback paths.
        long vFramePts = curVFramePts = TVUEngine.getInstance().getVFramePts();
        // With nothing received, a self-built payload is sent and the delay is set to 0.
        if (metadata == null) {
            LogUtils.errorDefaultTag("onReadyToSendMetadata", "Metadata is null!");
            setDelayTimeMs(0);
            return buildCustomMetadata(vFramePts);
        }
        //处理pts参数
        String metadataString = new String(metadata, Charset.forName("UTF-8"));
        JSONObject metaObj;
        try {
            metaObj = new JSONObject(metadataString);
            metaObj.put("vframe_pts", vFramePts);
            //延时为当前视频时间戳与metadata中时间戳的差值
            long delayTime = vFramePts - metaObj.optLong("timestamp", 0);
            setDelayTimeMs(delayTime);
        } catch (JSONException e) {
            LogUtils.errorDefault("onReadyToSendMetadata: exception occur = " + e.getMessage());
            setDelayTimeMs(0);
            return metadata;
        }
        String newMetadataString = metaObj.toString();
        LogUtils.debug("onReadyToSendMetadata", "send metadata content = " + newMetadataString);
        byte[] context = newMetadataString.getBytes(Charset.forName("UTF-8"));
        // Cleared after a successful rewrite, so later calls use the fallback payload until new
        // metadata arrives.
        metadata = null;
        // An oversized result is replaced by the self-built payload, using the same 1024-byte
        // limit as getMaxMetadataSize.
        if (context.length > 1024) {
            LogUtils.errorDefaultTag("onReadyToSendMetadata", "Metadata exceeding max length!");
            setDelayTimeMs(0);
            return buildCustomMetadata(vFramePts);
        }
        return context;
    }

    /*-----------------------------IAudioFrameObserver部分-----------------------------*/

    @Override
    public boolean onRecordFrame(byte[] audioFrame, int sampleRate, int channels, int bytesPerSample, int samples) {
        // Recorded frames are not touched.
        return true;
    }

    /**
     * 把播放的音频数据交给录音器
     */
    @Override
    public boolean onPlaybackFrame(byte[] audioFrame, int sampleRate, int channels, int bytesPerSample, int samples) {
        // Playback frames reach the recorder only when one is set at that moment.
        if (mTVUAudioRecorder != null) {
            mTVUAudioRecorder.onAgoraAudioData(audioFrame, sampleRate, channels, bytesPerSample, samples);
        }
        return true;
    }

    @Override
    public boolean onPlaybackFrameBeforeMixing(byte[] audioFrame, int sampleRate, int channels, int bytesPerSample, int samples, int uid) {
        // The remaining observer hooks return false and do no work.
        return false;
    }

    @Override
    public boolean onMixedFrame(byte[] audioFrame, int sampleRate, int channels, int bytesPerSample, int samples) {
        return false;
    }

    @Override
    public boolean isMultipleChannelFrameWanted() {
        return false;
    }

    @Override
    public boolean onPlaybackFrameBeforeMixingEx(byte[] audioFrame, int sampleRate, int channels, int bytesPerSample, int samples, int uid, String channel) {
        return false;
    }

    public void setTVUAudioRecorder(AudioRecorder mTVUAudioRecorder) {
        // Can be set at any time; joinChannel and leaveMainChannel only adjust a recorder that is
        // set when they run.
        this.mTVUAudioRecorder = mTVUAudioRecorder;
    }
}
