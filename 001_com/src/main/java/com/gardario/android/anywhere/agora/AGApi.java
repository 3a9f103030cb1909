/*
 * Wraps one RtcEngineEx in a process-wide singleton that runs a party-line session: it creates the
 * engine, joins the main channel and, through AGSubChannel, any external sub channels, then
 * publishes locally supplied video and audio frames as custom tracks. The engine's callbacks land
 * on this same object, which updates shared uid lists, quality and mute maps and posts
 * AGMessageBean events on the EventBus. createRtcEngine must run before joinChannel, and
 * joinStatus moves from INITIAL to JOINING to SUCCESS, which gates every push path. Per-frame JSON
 * metadata is either built locally or forwarded from a selected peer, and leaveMainChannel resets
 * the session fields so the next join starts clean.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.text.TextUtils;
import android.view.TextureView;

import app.system.EventBusHolder;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.commentator.HttpRequestApi;
import com.gardario.android.engine.TVUEngine;

import app.util.SingletonHelper;
import app.util.FrameProcessor;
import app.util.RawFrame;
import app.util.LogUtil;
import app.util.SpUtil;

import io.agora.base.JavaI420Buffer;
import io.agora.base.NV12Buffer;
import io.agora.base.VideoFrame;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IAudioFrameObserver;
import io.agora.rtc2.IMetadataObserver;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.UserInfo;
import io.agora.rtc2.audio.AudioParams;
import io.agora.rtc2.audio.AudioTrackConfig;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.gardario.android.anywhere.component.ChatSettingView;

import audio.AudioMixer;

import app.flags.NamedFeature;

import flags.FeatureFlags;

import app.media.AudioRecorder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one instance serves as event handler, audio frame observer and metadata observer at once, so
 * every engine callback reads and writes the same fields that the public setters change.
 */
public class AGApi implements AGEventHandler, IAudioFrameObserver, IMetadataObserver {
    private static final String TAG = "AGApi";
    /**
     * joinChannel requests playback audio with this rate, channel count and samples per call, and
     * sendAudioFrame declares pushed audio with the same rate and channel count at two bytes per
     * sample.
     */
    private static final int AUDIO_SAMPLE_RATE = 48000;
    private static final int AUDIO_CHANNEL_COUNT = 2;
    private static final int SAMPLES_PER_CALL = 1920;
    /**
     * mVideoMuted makes consumeVideoFrame drop every frame, and mAudioMuted makes sendAudioFrame
     * push nothing; the engine-side mute is applied separately by the setters.
     */
    private volatile boolean mVideoMuted = false;
    private volatile boolean mAudioMuted = false;
    private volatile boolean mSpeakerOn = true;
    /**
     * ismSpeakerOn returns true only while this is exactly 100, so a volume of 99 reads as off.
     */
    private volatile int mPlaybackVolume = 100;
    private RtcEngineEx mRtcEngine;
    private MyEngineEventHandler mEventHandler;
    private VideoEncoderConfiguration videoEncoderConfiguration;
    /**
     * Set to JOINING by joinChannel and to SUCCESS by onJoinChannelSuccess. It returns to INITIAL
     * when the join call fails at once, when onError sees a join error code during JOINING, or in
     * leaveMainChannel. joinChannel only proceeds from INITIAL.
     */
    private volatile AGJoinStatus joinStatus = AGJoinStatus.JOIN_STATUS_INITIAL;
    /**
     * Holds -1 until onJoinChannelSuccess stores the uid the engine assigned, and is reset to -1
     * on leave; setRemoteVideoMuted and setRemoteAudioMuted compare against it so the local user
     * is never muted as a remote.
     */
    private int localUid = -1;
    private int localSlot = -1;
    private String channelId;
    private String appId;
    private String mToken;
    private String parentCode;
    private String linkPartyCode;
    /**
     * Zero means not yet fetched; consumeVideoFrame keeps asking getValidNtpOffset until it gets a
     * non-zero value. The value is added to every pushed video and audio timestamp.
     */
    private long ntpOffset = 0;
    /**
     * Written by sendMetadata as the current pts minus the forwarded timestamp, and forced to 0
     * whenever metadata is built locally or forwarding fails.
     */
    private long delayTimeMs = 0;
    private long curVFramePts = 0;
    private boolean isSwitchingNativeCamera = false;
    /**
     * Compared in consumeVideoFrame with ChatSettingView.currentCameraIndex so a camera switch
     * triggers setRenderMode once.
     */
    private int currentCameraIndex = 1;
    private int channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
    private int channelMode = 0;
    /**
     * Last rawFrame.type seen; a change in type also re-applies the mirror mode.
     */
    private int frameSourceType = 0;
    private int partylineRole = 0;
    private int agClientRole = 1;
    /**
     * Counts consecutive poor downlink reports for the local user only; a good report or leaving
     * the channel sets it back to 0.
     */
    private int downlinkNetworkPoorCount = 0;
    private AGJoinPartyResult.ExternalJoinInfo externalJoinInfo;
    private List<AGJoinPartyResult.OutputSourceBean> outputSourceList;
    private List<Integer> mTalkBackList;
    private List<Integer> backupRtilCodes;
    private List<Integer> managerRtils;
    /**
     * Reused copy of each frame's inUseBuff, reallocated only when the incoming length changes, so
     * same-sized frames add no garbage.
     */
    private byte[] frameData;
    /**
     * Last packet accepted by receiveMetadata; sendMetadata consumes it and sets it back to null
     * after a successful forward.
     */
    private byte[] metadata;
    private boolean forwardMetadata = false;
    private String currentResolution = "360p";
    private boolean lockName;
    private boolean moveParty;
    private long endPartyTs = 0;
    private String endPartyType = "";
    private String createPartyType;
    private String metadataInfo = "";
    private boolean mIsJoinPpPartyline;
    private boolean mIsPpInVerticalMode;
    private boolean mPartylineOnlyMode;
    private boolean mIsPushStreaming;
    private boolean autoStartAudioOnly;
    private boolean mIsAudioOnlyStarted;
    private boolean mIsPgmPreviewStarted;
    /**
     * Assigned in joinChannel; setAudioOnly and setPgmPreview write through it, so they rely on a
     * join having run first.
     */
    private SpUtil partySPUtil;
    /**
     * -1 means no custom audio track exists; sendAudioFrame pushes nothing while it is -1, and
     * createChannelMediaOptions and leaveMainChannel destroy the old track before resetting it.
     */
    private int audioTrackId = -1;
    /**
     * Created at join time; setClientRole edits its role and re-sends it. After leave it is null,
     * so a role change then is only stored and takes effect at the next join.
     */
    private ChannelMediaOptions channelMediaOptions;
    /**
     * 由join channel创建的connection
     */
    private final RtcConnection rtcConnection = new RtcConnection();
    /**
     * Uids seen in the main channel, local included, with no duplicates; postMessageOnUserJoined
     * uses it to post each join once, and leave clears it.
     */
    private final List<Integer> totalUidsList;
    /**
     * Filled by setMuteCommentatorUidsList and applied by muteUidsListInCommentator once the join
     * succeeds.
     */
    private final List<Integer> muteCommentatorUidsList;
    /**
     * Uids whose metadata receiveMetadata accepts; setCurrentPgmUids(-1) empties it.
     */
    private final List<Integer> currentPgmUids = new ArrayList<>();
    /**
     * Last uplink quality per uid, so onNetworkQuality posts only when a uid's value changes.
     */
    private final Map<Integer, Integer> networkQualityMap;
    /**
     * Records every mute state passed through setRemoteAudioMuted; callers read it through the
     * getter, and leave clears it.
     */
    private final Map<Integer, Boolean> remoteAudioMuteStatusMap;
    /**
     * Kept from setupLocalVideo so setRenderMode can change the mirror mode of the same canvas
     * later.
     */
    private VideoCanvas videoCanvas;
    /**
     * Reused for I420 frames of the same size and released before a different size is allocated.
     */
    private JavaI420Buffer i420Buffer;
    /**
     * Per-second counters for built and forwarded metadata, logged and reset once at least 1000 ms
     * have passed since the last log.
     */
    private int buildMetadataCountPerSecond = 0;
    private int forwardMetadataCountPerSecond = 0;
    private long preBuildMetadataTimeMs = 0;
    private long preForwardMetadataTimeMs = 0;
    private int metadataRecvCount = 0;
    private int metadataValidRecvCount = 0;
    private int metadataTotalValidDelayInSecond = 0;
    private AudioRecorder mTVUAudioRecorder;

    /**
     * Creates the lists and maps once, since they are final and must survive leaves, and wires the
     * handler to this object. The engine is not created here; setChannelProfile,
     * setEncoderConfiguration and the mute setters use mRtcEngine without a null check, so
     * createRtcEngine must come first.
     */
    private AGApi() {
        mEventHandler = new MyEngineEventHandler();
        mEventHandler.setEventHandler(this);
        totalUidsList = new ArrayList<>();
        muteCommentatorUidsList = new ArrayList<>();
        networkQualityMap = new HashMap<>();
        remoteAudioMuteStatusMap = new HashMap<>();
    }

    public static AGApi getInstance() {
        return INNER.INSTANCE;
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so the instance is
     * built lazily and exactly once under the language's class-initialization rules.
     */
    private static class INNER {
        private static final AGApi INSTANCE = new AGApi();
    }

    /**
     * Builds the metadata sent when not forwarding. For localUid 42 and pts 9000 the result is
     * {"rtil":42,"vframe_pts":9000}. Delay is set to 0 because nothing is forwarded, and
     * metadataInfo records the same values with timeCode 0 and the pts doubling as the timestamp.
     */
    private byte[] buildCustomMetadata(long curVFramePts) {
        setDelayTimeMs(0);
        String metadataContent = "{\"rtil\":" + localUid + "," +
                "\"vframe_pts\":" + curVFramePts + "}";
        LogUtil.logInfo("buildCustomMetadata", "build custom metadata content = " + metadataContent);

        long curTimeMs = System.currentTimeMillis();
        setMetadataInfo(String.format("timeCode:%d timestamp:%d rtil:%d vframe_pts:%d", 0, curVFramePts, localUid, curVFramePts));

        // The first call always logs, because preBuildMetadataTimeMs starts at 0.
        buildMetadataCountPerSecond++;
        if (curTimeMs - preBuildMetadataTimeMs >= 1000) {
            LogUtil.logInfo("buildCustomMetadata", "build custom metadata count per second = " + buildMetadataCountPerSecond);
            preBuildMetadataTimeMs = curTimeMs;
            buildMetadataCountPerSecond = 0;
        }

        return metadataContent.getBytes(Charset.forName("UTF-8"));
    }

    private void getMetadataDelayTime(String recvData) {
        long curTimeMs = System.currentTimeMillis();
        if (ntpOffset != 0) {
            metadataRecvCount++;
            if (metadataRecvCount <= 30) {
                LogUtil.logDebug("onMetadataReceived: ignore the first 30 metadata!");
            } else if (metadataRecvCount <= 60) {
                JSONObject object;
                try {
                    object = new JSONObject(recvData);
                } catch (JSONException e) {
                    LogUtil.logWarnDefault("onMetadataReceived: exception occur = " + e.getMessage());
                    return;
                }
                String timeStamp = object.optString("timestamp", "0");
                long timestamp = Long.parseLong(timeStamp);
                long delay = curTimeMs + ntpOffset - timestamp;
                LogUtil.logInfo("onMetadataReceived", "currentTs=" + curTimeMs + " ,ntpOffset=" + ntpOffset + " ,metadataRecvTs=" + timestamp + " ,metadataDelay=" + delay);
                // only delays between 200 and 800 ms are counted as valid
                if (delay < 200 || delay > 800) {
                    return;
                }

                ++metadataValidRecvCount;
                metadataTotalValidDelayInSecond += delay;
            } else {
                if (metadataValidRecvCount == 0) {
                    delayTimeMs = 400;
                    LogUtil.logInfo("onMetadataReceived", "use default delayTimeMs=" + delayTimeMs);
                } else if (delayTimeMs == 0) {
                    delayTimeMs = metadataTotalValidDelayInSecond / metadataValidRecvCount;
                    LogUtil.logInfo("onMetadataReceived", "metadataTotalDelay=" + metadataTotalValidDelayInSecond + " ,metadataValidRecvCount=" + metadataValidRecvCount
                            + " ,delayTimeMs=" + delayTimeMs);
                }
            }
        }
    }

    /**
     * Filters manager uids in channel modes 12 and 13, skips uids already in totalUidsList, and
     * posts USER_JOINED once per uid. Several callbacks call it, such as the first decoded audio
     * or video and mute events, and the duplicate check makes those repeated calls harmless.
     */
    private void postMessageOnUserJoined(int peerUid) {
        if (isManagerRtilInCommentatorMode(peerUid) || isManagerRtilInKioskMode(peerUid)) {
            LogUtil.logDebugWithTag("partyline", "postMessageOnUserJoined: filter host in commentator and kiosk mode!");
            return;
        }

        if (totalUidsList.contains(peerUid)) {
            return;
        }

        totalUidsList.add(peerUid);
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(peerUid, AGEventBusMsgType.AG_MSG_TYPE_USER_JOINED, channelId));
        }
    }

    private boolean isManagerRtil(int uid) {
        return getManagerRtils() != null && getManagerRtils().contains(uid);
    }

    private boolean isManagerRtilInCommentatorMode(int uid) {
        return channelMode == 12 && isManagerRtil(uid);
    }

    private boolean isManagerRtilInKioskMode(int uid) {
        return channelMode == 13 && isManagerRtil(uid);
    }

    /**
     * The native value 0 or 1 is treated as no offset and becomes 0; any other value is divided by
     * 1000, so 2,500,000 gives 2500.
     */
    private long getValidNtpOffset() {
        long ntpOffset = TVUEngine.getInstance().native_post_ntp_offset();
        LogUtil.logInfo("getValidNtpOffset", "getValidNtpOffset: ntp_offset = " + ntpOffset);
        return ntpOffset == 0 || ntpOffset == 1 ? 0 : ntpOffset / 1000;
    }

    /**
     * Skips an empty id and the id already in use, so calling it twice with the same id keeps the
     * running engine. Otherwise the old engine is destroyed before a new one is created with the
     * new id.
     */
    public void recreateRtcEngine(Context context, String appId) {
        if (TextUtils.isEmpty(appId) || appId.equals(this.appId)) {
            return;
        }

        RtcEngine.destroy();
        createRtcEngine(context, appId);
        LogUtil.logInfo("partyline", "recreateRtcEngine: new appId = " + appId);
    }

    /**
     * Recreates the event handler if destroyRtcEngine cleared it, and turns any creation exception
     * into a RuntimeException so callers fail fast instead of holding a null engine.
     */
    public void createRtcEngine(Context context, String appId) {
        this.appId = appId;
        if (mEventHandler == null) {
            mEventHandler = new MyEngineEventHandler();
            mEventHandler.setEventHandler(this);
        }
        try {
            mRtcEngine = (RtcEngineEx) RtcEngineEx.create(context.getApplicationContext(),
                    appId, mEventHandler);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create rtc engine: " + e.getMessage());
        }

        // Re-applies the stored profile and resolution, so settings chosen before a recreate carry
        // over to the new engine.
        setChannelProfile(this.channelProfile);
        setEncoderConfiguration(currentResolution);
        mRtcEngine.enableVideo();
        setLogLevel(LogUtil.getLogLevel());
    }

    /**
     * Leaves every channel while the engine still exists, then destroys it. appId is cleared so a
     * later recreateRtcEngine with the same id is not skipped.
     */
    public void destroyRtcEngine() {
        leaveChannel();
        RtcEngine.destroy();
        mRtcEngine = null;
        this.appId = null;
        if (mEventHandler != null) {
            mEventHandler.removeEventHandler();
            mEventHandler = null;
        }
    }

    /**
     * Stores the profile before applying it, because createRtcEngine re-applies the stored value
     * and setClientRole checks it.
     */
    public void setChannelProfile(int channelProfile) {
        LogUtil.logInfo("partyline", "setChannelProfile: profile = " + channelProfile);
        this.channelProfile = channelProfile;
        mRtcEngine.setChannelProfile(channelProfile);
    }

    /**
     * Keeps the requested role as the party-line role; 2 passes through to setClientRole
     * unchanged, and any other value becomes 1.
     */
    public void setRole(int role) {
        LogUtil.logInfo("partyline", "setClientRole: role = " + role);
        this.partylineRole = role;
        if (role == 2) {
            setClientRole(2);
        } else {
            setClientRole(1);
        }
    }

    /**
     * Does nothing outside the live-broadcasting profile. Before a join the role is only stored,
     * and joinChannel later builds its options from it; while joined, the stored options are
     * edited and re-sent.
     */
    public void setClientRole(int clientRole) {
        if (channelProfile == Constants.CHANNEL_PROFILE_LIVE_BROADCASTING) {
            setAgClientRole(clientRole);
            if (channelMediaOptions != null) {
                channelMediaOptions.clientRoleType = clientRole;
                mRtcEngine.updateChannelMediaOptions(channelMediaOptions);
            }
        }
    }

    public int getPartylineRole() {
        return partylineRole;
    }

    public int getAgClientRole() {
        return agClientRole;
    }

    public void setAgClientRole(int agClientRole) {
        LogUtil.logInfo("partyline", "setAgClientRole: role = " + agClientRole);
        this.agClientRole = agClientRole;
    }

    public RtcEngineEx getmRtcEngine() {
        return mRtcEngine;
    }

    public boolean getPartylineOnlyMode() {
        return mPartylineOnlyMode;
    }

    public void setPartylineOnlyMode(boolean isPartylineOnlyMode) {
        this.mPartylineOnlyMode = isPartylineOnlyMode;
    }

    public boolean isPushStreaming() {
        return mIsPushStreaming;
    }

    public void setIsPushStreaming(boolean push) {
        this.mIsPushStreaming = push;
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

    /**
     * When no list has been set, a new empty list is returned, so additions to that list are not
     * kept.
     */
    public List<Integer> getTalkBackList() {
        return mTalkBackList == null ? new ArrayList<>() : mTalkBackList;
    }

    /**
     * Always replaces the list, even with empty or null input, so addParticipantInTalkBackList
     * works afterwards; beans with a null rtil code are skipped.
     */
    public void setTalkBackList(List<AGJoinPartyResult.TalkBackBean> talkBackList) {
        mTalkBackList = new ArrayList<>();
        if (talkBackList == null || talkBackList.size() <= 0) {
            return;
        }

        for (AGJoinPartyResult.TalkBackBean bean : talkBackList) {
            Integer rtilCode = bean.getRtilCode();
            if (rtilCode != null) {
                mTalkBackList.add(rtilCode);
            }
        }
    }

    public List<Integer> getBackupRtilCodes() {
        return backupRtilCodes == null ? new ArrayList<>() : backupRtilCodes;
    }

    public void setBackupRtilCodes(List<Integer> backupRtilCodes) {
        this.backupRtilCodes = backupRtilCodes;
    }

    /**
     * Clears the list first, so every call replaces it. "12, 34" becomes [12, 34]; "," splits into
     * an empty array and leaves the list empty.
     */
    public void setMuteCommentatorUidsList(String commentatorUids) {
        muteCommentatorUidsList.clear();
        if (TextUtils.isEmpty(commentatorUids)) {
            return;
        }

        String[] commentatorUidsArray = commentatorUids.split(",");
        if (commentatorUidsArray.length <= 0) {
            return;
        }

        for (String commentatorUid : commentatorUidsArray) {
            // A part that is not an integer, such as "a", makes Integer.valueOf throw
            // NumberFormatException and stops the parse part way.
            muteCommentatorUidsList.add(Integer.valueOf(commentatorUid.trim()));
        }
    }

    /**
     * Mutes each listed uid on the main channel and then on the sub channels; an empty list
     * returns at once.
     */
    public void muteUidsListInCommentator() {
        if (muteCommentatorUidsList.isEmpty()) {
            return;
        }

        for (Integer uid : muteCommentatorUidsList) {
            setRemoteAudioMuted(uid, true);
        }

        AGSubChannel.getInstance().muteSubChannelUidsListInCommentator(muteCommentatorUidsList);
    }

    /**
     * Ignored until setTalkBackList has created the list, and a duplicate participant is not
     * added.
     */
    public void addParticipantInTalkBackList(Integer participant) {
        if (mTalkBackList != null && !mTalkBackList.contains(participant)) {
            mTalkBackList.add(participant);
        }
    }

    /**
     * Because participant is an Integer, remove matches by value, not by index.
     */
    public void removeParticipantFromTalkBackList(Integer participant) {
        if (mTalkBackList != null && mTalkBackList.contains(participant)) {
            mTalkBackList.remove(participant);
        }
    }

    /**
     * "720p" and "1080p" both map to 1280x720; "360p" and any other string map to 640x360. The
     * configuration is kept so restoreEncoderConfiguration can re-apply it.
     */
    public void setEncoderConfiguration(String resolution) {
        LogUtil.logInfo("partyline", "setEncoderConfiguration: resolution = " + resolution);
        currentResolution = resolution;
        videoEncoderConfiguration = new VideoEncoderConfiguration();
        switch (resolution) {
            case "720p":
            case "1080p":
                videoEncoderConfiguration.dimensions = VideoEncoderConfiguration.VD_1280x720;
                break;
            case "360p":
            default:
                videoEncoderConfiguration.dimensions = VideoEncoderConfiguration.VD_640x360;
                break;
        }
        videoEncoderConfiguration.degradationPrefer = VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE;
        mRtcEngine.setVideoEncoderConfiguration(videoEncoderConfiguration);
    }

    /**
     * Also replaces the stored configuration, so a later restore goes back to these explicit
     * values.
     */
    public void setEncoderConfiguration(int width, int height, int bitrate, int fps) {
        LogUtil.logInfo("partyline", "setEncoderConfiguration: width = " + width + ", height = " + height + ", fps = " + fps + ", bitrate = " + bitrate);
        VideoEncoderConfiguration encoderConfiguration = videoEncoderConfiguration = new VideoEncoderConfiguration();
        encoderConfiguration.dimensions = new VideoEncoderConfiguration.VideoDimensions(width, height);
        encoderConfiguration.bitrate = bitrate;
        encoderConfiguration.frameRate = fps;
        encoderConfiguration.degradationPrefer = VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE;
        mRtcEngine.setVideoEncoderConfiguration(encoderConfiguration);
    }

    /**
     * Applies 720p without touching the stored configuration, so restoreEncoderConfiguration
     * afterwards returns to the previous setting.
     */
    public void setEncoderConfiguration() {
        LogUtil.logInfo("partyline", "setEncoderConfiguration: 720P");
        VideoEncoderConfiguration encoderConfiguration = new VideoEncoderConfiguration();
        encoderConfiguration.dimensions = VideoEncoderConfiguration.VD_1280x720;
        mRtcEngine.setVideoEncoderConfiguration(encoderConfiguration);
    }

    /**
     * Does nothing if no configuration has been stored yet.
     */
    public void restoreEncoderConfiguration() {
        if (videoEncoderConfiguration != null) {
            LogUtil.logInfo("partyline", "restoreEncoderConfiguration: width = " + videoEncoderConfiguration.dimensions.width + ", height = " + videoEncoderConfiguration.dimensions.height
                    + ", fps = " + videoEncoderConfiguration.frameRate + ", bitrate = " + videoEncoderConfiguration.bitrate);
            mRtcEngine.setVideoEncoderConfiguration(videoEncoderConfiguration);
        }
    }

    /**
     * Returns without effect unless the engine exists and the status is INITIAL, so a second call
     * while joining or joined is ignored.
     */
    public void joinChannel(String channelId, String token, Object passUid) {
        if (mRtcEngine == null || this.joinStatus != AGJoinStatus.JOIN_STATUS_INITIAL)
            return;
        this.channelId = channelId;
        this.mToken = token;
        this.joinStatus = AGJoinStatus.JOIN_STATUS_JOINING;

        // Video comes only from consumeVideoFrame, so the external source is enabled before
        // joining; volume reports arrive every 2000 ms with smoothing 3 and voice detection on.
        mRtcEngine.setExternalVideoSource(true, false, Constants.ExternalVideoSourceType.VIDEO_FRAME);
        mRtcEngine.enableAudioVolumeIndication(2000, 3, true);
        mRtcEngine.setPlaybackAudioFrameParameters(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT, 0, SAMPLES_PER_CALL);
        mRtcEngine.registerAudioFrameObserver(this);
        // Clears queued mix audio so playback left over from an earlier session is not mixed into
        // the new one.
        if (mTVUAudioRecorder != null) {
            mTVUAudioRecorder.clearMixQueue();
        }
        // join the sub channel of every external party
        if (getExternalJoinInfo() != null) {
            List<AGJoinPartyResult.ExternalPartyInfo> externalPartyInfo = getExternalJoinInfo().getExternalPartyInfo();
            if (externalPartyInfo != null && externalPartyInfo.size() > 0) {
                for (AGJoinPartyResult.ExternalPartyInfo info : externalPartyInfo) {
                    if (info.getJoinInfo() != null) {
                        AGSubChannel.getInstance().joinSubChannel(info.getJoinInfo().getRealPartyCode(), info.getJoinInfo().getTokenCode(), (Integer) passUid, 0);
                    }
                }
            }
        }
        // The metadata observer is registered before the join so onReadyToSendMetadata can be
        // called as soon as the channel is up.
        mRtcEngine.registerMediaMetadataObserver(this, 0);
        // The role is applied before the options are built, because createChannelMediaOptions
        // takes the role from getAgClientRole.
        setRole(partylineRole);
        rtcConnection.channelId = this.channelId;
        rtcConnection.localUid = localUid;
        channelMediaOptions = createChannelMediaOptions(getAgClientRole());
        int joinResult = -1;
        // A String uid joins by user account and an Integer uid by number; any other type leaves
        // joinResult at -1, and the status goes back to INITIAL.
        if (passUid instanceof String) {
            joinResult = mRtcEngine.joinChannelWithUserAccount(token, channelId, (String) passUid, channelMediaOptions);
        } else if (passUid instanceof Integer) {
            joinResult = mRtcEngine.joinChannel(token, channelId, (int) passUid, channelMediaOptions);
        }
        LogUtil.logInfo("partyline", "joinRtcEngineChannel: channel=" + channelId + ",id=" + passUid + ",joinResult=" + joinResult);
        // A negative result means the call failed at once, so the status is reset to allow another
        // join; errors reported later come through onError instead.
        if (joinResult < 0) {
            this.joinStatus = AGJoinStatus.JOIN_STATUS_INITIAL;
        }

        // Restores the saved audio-only flag, default false, and preview flag, default true;
        // audio-only mode is applied right away by muting all remote video.
        partySPUtil = SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE);
        mIsAudioOnlyStarted = partySPUtil.getBoolean("PARTYLINE_AUDIO_ONLY_STATUS", false);
        mIsPgmPreviewStarted = partySPUtil.getBoolean("PARTYLINE_PGM_PREVIEW_STATUS", true);
        if (mIsAudioOnlyStarted) {
            setAllRemoteVideoStreamsMuted(true);
        }
        SingletonHelper.getInstance().handle("partyJoin");
    }

    /**
     * Unregisters the audio observer first so no more playback frames reach the recorder while it
     * is cleared, then resets every session field. Because joinStatus is INITIAL before
     * leaveChannel is called, the later onLeaveChannel callback returns without posting.
     */
    public void leaveMainChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.registerAudioFrameObserver(null);
            if (mTVUAudioRecorder != null) {
                mTVUAudioRecorder.clearMixQueue();
                mTVUAudioRecorder.reapplyChannel(false);
            }
            this.joinStatus = AGJoinStatus.JOIN_STATUS_INITIAL;
            totalUidsList.clear();
            networkQualityMap.clear();
            localUid = -1;
            localSlot = -1;
            partylineRole = 0;
            frameSourceType = 0;
            downlinkNetworkPoorCount = 0;
            ntpOffset = 0;
            channelMode = 0;
            channelId = null;
            mToken = null;
            parentCode = null;
            lockName = false;
            createPartyType = null;
            setManagerRtils(null);
            setExternalJoinInfo(null);
            setOutputSourceList(null);
            setTalkBackList(null);
            setBackupRtilCodes(null);
            setMetadataInfo("");
            setForwardMetadata(false);
            resetSyncDelayParams();
            channelMediaOptions = null;
            // The custom audio track is destroyed so the next join creates a fresh one.
            if (audioTrackId != -1) {
                mRtcEngine.destroyCustomAudioTrack(audioTrackId);
                audioTrackId = -1;
            }
            mRtcEngine.stopPreview(Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM);
            mRtcEngine.leaveChannel();
        }
        // These resets run even when no engine exists.
        muteCommentatorUidsList.clear();
        remoteAudioMuteStatusMap.clear();
        setAgClientRole(Constants.CLIENT_ROLE_AUDIENCE);
        // An audio-only mode that was started automatically is turned off and saved as off on
        // leave.
        if (isAutoStartAudioOnly()) {
            setAutoStartAudioOnly(false);
            setAudioOnly(false);
        }
        setJoinPpPartyline(false);
        setPpInVerticalMode(false);
        HttpRequestApi.getInstance().setSendSimplifiedMetadata(false);
    }

    /**
     * Publishes only the custom video and audio tracks, never camera or microphone. Any earlier
     * custom audio track is destroyed first, so only the newest track id is kept in audioTrackId
     * for sendAudioFrame.
     */
    public ChannelMediaOptions createChannelMediaOptions(int clientRole) {
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = clientRole;
        options.autoSubscribeAudio = true;
        options.autoSubscribeVideo = true;
        options.publishCustomAudioTrack = true;
        options.publishCustomVideoTrack = true;
        options.publishCameraTrack = false;
        options.publishMicrophoneTrack = false;
        if (audioTrackId != -1) {
            mRtcEngine.destroyCustomAudioTrack(audioTrackId);
            audioTrackId = -1;
        }

        AudioTrackConfig audioTrackConfig = new AudioTrackConfig();
        // A failed track creation leaves the returned id in audioTrackId as-is.
        audioTrackConfig.enableLocalPlayback = false;// 禁止本地播放采集到的自定义音频
        audioTrackId = mRtcEngine.createCustomAudioTrack(Constants.AudioTrackType.AUDIO_TRACK_DIRECT, audioTrackConfig);
        LogUtil.logInfo("partyline", "createChannelMediaOptions: audioTrackId=" + audioTrackId);
        options.publishCustomAudioTrackId = audioTrackId;
        return options;
    }

    /**
     * Only the broadcaster role rebuilds this class's options, creating a new audio track; any
     * other role takes AGSubChannel's audience options.
     */
    public void updateChannelMediaOptions(int agClientRole) {
        ChannelMediaOptions options;
        if (agClientRole == Constants.CLIENT_ROLE_BROADCASTER) {
            options = createChannelMediaOptions(Constants.CLIENT_ROLE_BROADCASTER);
        } else {
            options = AGSubChannel.getInstance().createChannelMediaOptions(Constants.CLIENT_ROLE_AUDIENCE);
        }
        mRtcEngine.updateChannelMediaOptions(options);
        LogUtil.logInfo("partyline", "updateChannelMediaOptions: role = " + agClientRole + ", options = " + options);
    }

    /**
     * Leaves the main channel first, then every sub channel.
     */
    public void leaveChannel() {
        leaveMainChannel();
        AGSubChannel.getInstance().leaveAllSubChannels();
    }

    /**
     * Uses the main channel id.
     */
    public TextureView setupRemoteVideo(Context context, int uid) {
        return setupRemoteVideo(context, this.channelId, uid);
    }

    /**
     * Uses render mode 2 by default.
     */
    public TextureView setupRemoteVideo(Context context, String remoteChannelId, int uid) {
        return setupRemoteVideo(context, remoteChannelId, uid, 2);
    }

    /**
     * Builds a new TextureView each time and binds it through a connection for the given channel
     * and the local uid, so it also serves sub channels; returns null without an engine.
     */
    public TextureView setupRemoteVideo(Context context, String remoteChannelId, int uid, int renderMode) {
        if (mRtcEngine != null) {
            TextureView view = new TextureView(context);
            VideoCanvas canvas = new VideoCanvas(view, renderMode, uid);
            mRtcEngine.setupRemoteVideoEx(canvas, new RtcConnection(remoteChannelId, localUid));
            return view;
        }
        return null;
    }

    /**
     * The canvas uses the local uid and source type 4 and is kept for setRenderMode; returns null
     * without an engine.
     */
    public TextureView setupLocalVideo(Context context) {
        if (mRtcEngine != null) {
            final TextureView view = new TextureView(context);
            videoCanvas = new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, localUid);
            videoCanvas.sourceType = 4;
            setRenderMode();
            mRtcEngine.startPreview(Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM);
            return view;
        }

        return null;
    }

    /**
     * 当主动切换摄像头或者推送流发生变化的时候，需要调整镜像状态
     */
    public void setRenderMode() {
        if (mRtcEngine != null && videoCanvas != null) {
            // Mirroring needs every condition: mirroring enabled in AppConfig, camera index 1, a
            // frame not already mirrored by FrameProcessor, and both feature checks off. Mirror
            // maps to mode 1 and anything else to mode 2.
            boolean mirror = AppConfig.mirrorEnabled && ChatSettingView.currentCameraIndex == 1 && !FrameProcessor.isMirrored() && !NamedFeature.getInstance().isEnabled()
                    && !FeatureFlags.isEnabled();
            LogUtil.logInfo("partyline", "setRenderMode: mirror = " + mirror);
            videoCanvas.mirrorMode = mirror ? 1 : 2;
            mRtcEngine.setupLocalVideo(videoCanvas);
        }
    }

    /**
     * Turns a RawFrame into an engine VideoFrame and pushes it. Type 5 frames are dropped unless
     * FeatureFlags is enabled, and every frame is dropped until the join succeeds, while video is
     * muted or while the native camera is switching.
     */
    public void consumeVideoFrame(RawFrame rawFrame) {
        if (!FeatureFlags.isEnabled() && rawFrame.type == 5) {
            return;
        }

        if (!isJoinSuccess() || mVideoMuted || isSwitchingNativeCamera()) {
            return;
        }

        int width = rawFrame.frameWidth;
        int height = rawFrame.frameHeight;
        // The frame timestamp is divided by one million; 5,000,000,000 becomes 5000.
        long timestamp = rawFrame.timestamp / 1000 / 1000;
        int format = rawFrame.colorFormat;
        // The mirror mode is re-applied only when the source type or camera index changes, not on
        // every frame.
        if (frameSourceType != rawFrame.type || currentCameraIndex != ChatSettingView.currentCameraIndex) {
            setRenderMode();
            frameSourceType = rawFrame.type;
            currentCameraIndex = ChatSettingView.currentCameraIndex;
        }

        LogUtil.logInfo("consumeFrame", "consumeFrame: format=" + format + ",width=" + width + ",height=" + height + ",ts=" + timestamp);
        //获取最新的ntp offset值，用于后续纠正时间戳
        if (ntpOffset == 0) {
            ntpOffset = getValidNtpOffset();
        }

        byte[] data = rawFrame.inUseBuff;
        int len = rawFrame.inUseBuff.length;
        // The frame is copied so later changes to the caller's buffer cannot affect what is
        // pushed.
        if (frameData == null || frameData.length != len) {
            frameData = new byte[len];
        }
        System.arraycopy(data, 0, frameData, 0, len);
        VideoFrame.Buffer frameBuffer;
        // Format 3 is wrapped as NV12 in a fresh direct buffer with stride width and slice height
        // height; every other format is treated as I420.
        if (format == 3) {
            frameBuffer = new NV12Buffer(width, height, width, height, ByteBuffer.allocateDirect(len).put(frameData), null);
        } else {
            if (i420Buffer == null || i420Buffer.getHeight() != height || i420Buffer.getWidth() != width) {
                if (i420Buffer != null) {
                    LogUtil.logInfo("AGApi", "consumeFrame: release i420 buffer first !");
                    i420Buffer.release();
                }
                LogUtil.logInfo("AGApi", "consumeFrame: allocate i420 buffer!");
                i420Buffer = JavaI420Buffer.allocate(width, height);
            }

            // The planes are read one after another from the copy, each for its limit. For
            // 640x360, Y takes 230,400 bytes, then U and V take 57,600 each starting at offsets
            // 230,400 and 288,000.
            i420Buffer.getDataY().put(frameData, 0, i420Buffer.getDataY().limit());
            i420Buffer.getDataU().put(frameData, i420Buffer.getDataY().limit(), i420Buffer.getDataU().limit());
            i420Buffer.getDataV().put(frameData, i420Buffer.getDataY().limit() + i420Buffer.getDataU().limit(), i420Buffer.getDataV().limit());
            frameBuffer = i420Buffer;
        }

        // The offset is added and the sum turned back to nanoseconds: timestamp 5000 and offset 20
        // give 5,020,000,000.
        VideoFrame videoFrame = new VideoFrame(frameBuffer, 0, (timestamp + ntpOffset) * 1000000);
        boolean pushRet = mRtcEngine.pushExternalVideoFrame(videoFrame);
        LogUtil.logInfo("consumeFrame", "consumeFrame: pushRet =" + pushRet);
    }

    /**
     * Pushes only when joined, not muted and a custom track exists; the offset is added to the
     * caller's timestamp as-is, without any unit conversion.
     */
    public void sendAudioFrame(byte[] data, long timestamp) {
        if (isJoinSuccess() && !mAudioMuted && mRtcEngine != null && audioTrackId != -1) {
            LogUtil.logInfo("sendAudioFrame", "sendAudioFrame: len=" + data.length + ",ts=" + timestamp);
            mRtcEngine.pushExternalAudioFrame(data, timestamp + ntpOffset, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT, Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE, audioTrackId);
        }
    }

    /**
     * Fills the caller's array with mixed playback audio pulled from the engine; it does nothing
     * without an engine.
     */
    public void receiveAudioFrame(byte[] data, int lengthInByte) {
        LogUtil.logDebugWithTag("receiveAudioFrame", "receiveAudioFrame: len=" + data.length + ",lengthInByte=" + lengthInByte);
        if (mRtcEngine != null) {
            mRtcEngine.pullPlaybackAudioFrame(data, lengthInByte);
        }
    }

    /**
     * Applies the same video mute to the main channel and to every sub channel.
     */
    public void setAllRemoteVideoStreamsMuted(boolean muted) {
        LogUtil.logInfo("partyline", "setAllRemoteVideoMuted: muted = " + muted);
        mRtcEngine.muteAllRemoteVideoStreams(muted);
        AGSubChannel.getInstance().muteSubChannelAllRemoteVideoStream(muted);
    }

    public void setRemoteVideoMuted(int uid, boolean muted) {
        if (mRtcEngine != null && uid != localUid) {
            mRtcEngine.muteRemoteVideoStream(uid, muted);
            // Masking the uid with 0xffffffffL logs it as unsigned, so -1 prints as 4294967295.
            LogUtil.logInfo("partyline", "setRemoteVideoMuted: uid = " + (uid & 0xffffffffL) + ",muted = " + muted);
        }
    }

    /**
     * The state is recorded before the engine call, and the local uid is skipped.
     */
    public void setRemoteAudioMuted(int uid, boolean muted) {
        if (mRtcEngine != null && uid != localUid) {
            remoteAudioMuteStatusMap.put(uid, muted);
            mRtcEngine.muteRemoteAudioStream(uid, muted);
            LogUtil.logInfo("partyline", "setRemoteAudioMuted: uid = " + (uid & 0xffffffffL) + ",muted = " + muted);
        }
    }

    public void adjustUserVolume(int uid, int volume) {
        if (mRtcEngine != null) {
            mRtcEngine.adjustUserPlaybackSignalVolume(uid, volume);
            LogUtil.logInfo("partyline", "adjustUserVolume: uid = " + (uid & 0xffffffffL) + ",volume = " + volume);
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

    /**
     * Stores the flag that makes consumeVideoFrame drop frames, then mutes the engine stream.
     */
    public void setmVideoMuted(boolean mMuted) {
        LogUtil.logInfo("partyline", "setmVideoMuted: muted = " + mMuted + ", role = " + getAgClientRole());
        this.mVideoMuted = mMuted;
        setLocalVideoMuted(mMuted);
    }

    /**
     * The main channel is muted only as broadcaster; sub channels are always muted.
     */
    public void setLocalVideoMuted(boolean muted) {
        LogUtil.logInfo("partyline", "setLocalVideoMuted: muted = " + muted + ", role = " + getAgClientRole());
        if (getAgClientRole() == Constants.CLIENT_ROLE_BROADCASTER) {
            mRtcEngine.muteLocalVideoStream(muted);
        }
        AGSubChannel.getInstance().muteSubChannelLocalVideoStream(muted);
    }

    public boolean ismAudioMuted() {
        return mAudioMuted;
    }

    public boolean ismSpeakerOn() {
        return mPlaybackVolume == 100;
    }

    /**
     * The engine call is made only while joined; otherwise only the flag is stored.
     */
    public void setmSpeakerOn(boolean speakerOn) {
        LogUtil.logInfo("partyline", "setmSpeakerOn: mSpeakerOn = " + speakerOn);
        this.mSpeakerOn = speakerOn;
        if (mRtcEngine != null && isJoinSuccess()) {
            mRtcEngine.setEnableSpeakerphone(speakerOn);
        }
    }

    public int getmPlaybackVolume() {
        return mPlaybackVolume;
    }

    /**
     * Stores the volume whether or not an engine exists, so ismSpeakerOn reflects it either way.
     */
    public void adjustPlaybackVolume(int volume) {
        LogUtil.logInfo("partyline", "adjustPlaybackVolume: volume = " + volume);
        this.mPlaybackVolume = volume;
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

    /**
     * Mixer gain becomes 0 or 1 so muted audio is silenced locally as well; the main channel is
     * muted only as broadcaster, sub channels always.
     */
    public void setmAudioMuted(boolean mMuted) {
        LogUtil.logInfo("partyline", "setmAudioMuted: muted = " + mMuted);
        this.mAudioMuted = mMuted;
        AudioMixer.getInstance().setGain(mMuted ? 0.f : 1.f);
        if (getAgClientRole() == Constants.CLIENT_ROLE_BROADCASTER) {
            mRtcEngine.muteLocalAudioStream(mMuted);
        }
        AGSubChannel.getInstance().muteSubChannelLocalAudioStream(mMuted);
    }

    public List<Integer> getTotalUidsList() {
        return totalUidsList;
    }

    public Map<Integer, Boolean> getRemoteAudioMuteStatusMap() {
        return remoteAudioMuteStatusMap;
    }

    public AGJoinStatus getJoinStatus() {
        return joinStatus;
    }

    public void setLocalUid(int localUid) {
        this.localUid = localUid;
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
        return this.parentCode;
    }

    public String getAppId() {
        return appId;
    }

    public long getNtpOffset() {
        return ntpOffset;
    }

    public List<Integer> getCurrentPgmUids() {
        return currentPgmUids;
    }

    /**
     * -1 clears all uids; any other uid is added once.
     */
    public void setCurrentPgmUids(int pgmUid) {
        if (pgmUid == -1) {
            currentPgmUids.clear();
        } else if (!currentPgmUids.contains(pgmUid)) {
            currentPgmUids.add(pgmUid);
        }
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

    public long getEndPartyTs() {
        return endPartyTs;
    }

    public void setEndPartyTs(long endPartyTs) {
        this.endPartyTs = endPartyTs;
    }

    public String getEndPartyType() {
        return endPartyType;
    }

    public void setEndPartyType(String endPartyType) {
        this.endPartyType = endPartyType;
        setEndPartyTs(System.currentTimeMillis());
    }

    public String getCreatePartyType() {
        return TextUtils.isEmpty(createPartyType) ? "0" : createPartyType;
    }

    public String getMetadataInfo() {
        return metadataInfo;
    }

    public void setMetadataInfo(String metadataInfo) {
        this.metadataInfo = metadataInfo;
    }

    public boolean isAutoStartAudioOnly() {
        return autoStartAudioOnly;
    }

    public void setAutoStartAudioOnly(boolean autoStartAudioOnly) {
        this.autoStartAudioOnly = autoStartAudioOnly;
    }

    public boolean isAudioOnlyStarted() {
        return mIsAudioOnlyStarted;
    }

    /**
     * Persists the flag so the next joinChannel restores it.
     */
    public void setAudioOnly(boolean enable) {
        LogUtil.logInfo("partyline", "setAudioOnly: audioOnly = " + enable);
        this.mIsAudioOnlyStarted = enable;
        partySPUtil.putBoolean("PARTYLINE_AUDIO_ONLY_STATUS", enable);
    }

    public boolean isJoinPpPartyline() {
        return mIsJoinPpPartyline;
    }

    public void setJoinPpPartyline(boolean joinPpPartyline) {
        this.mIsJoinPpPartyline = joinPpPartyline;
    }

    public boolean isPpInVerticalMode() {
        return mIsPpInVerticalMode;
    }

    public void setPpInVerticalMode(boolean ppInVerticalMode) {
        this.mIsPpInVerticalMode = ppInVerticalMode;
    }

    public boolean isPgmPreviewStarted() {
        return mIsPgmPreviewStarted;
    }

    /**
     * Persisted the same way as the audio-only flag; a join defaults it to true.
     */
    public void setPgmPreview(boolean enable) {
        LogUtil.logInfo("partyline", "setPgmPreview: pgmPreview = " + enable);
        this.mIsPgmPreviewStarted = enable;
        partySPUtil.putBoolean("PARTYLINE_PGM_PREVIEW_STATUS", enable);
    }

    public boolean isForwardMetadata() {
        return forwardMetadata;
    }

    public void setForwardMetadata(boolean forwardMetadata) {
        LogUtil.logInfo("partyline", "setForwardMetadata: forwardMetadata = " + forwardMetadata);
        this.forwardMetadata = forwardMetadata;
    }

    public void setCreatePartyType(String createPartyType) {
        this.createPartyType = createPartyType;
    }

    public boolean isCreatePartyFromAnywhere() {
        return String.valueOf(16).equals(createPartyType);
    }

    public List<Integer> getManagerRtils() {
        return managerRtils;
    }

    public void setManagerRtils(List<Integer> managerRtils) {
        this.managerRtils = managerRtils;
    }

    public void addManagerRtil(Integer managerRtil) {
        if (managerRtils == null) {
            managerRtils = new ArrayList<>();
        }

        if (managerRtil != null && !managerRtils.contains(managerRtil)) {
            managerRtils.add(managerRtil);
        }
    }

    public void removeManagerRtil(Integer managerRtil) {
        if (managerRtils != null && managerRtil != null) {
            managerRtils.remove(managerRtil);
        }
    }

    /**
     * Clears the pending forwarded packet and all delay figures; leaveMainChannel calls it so a
     * new session starts with delay 0.
     */
    public void resetSyncDelayParams() {
        metadata = null;
        delayTimeMs = 0;
        metadataTotalValidDelayInSecond = 0;
        metadataValidRecvCount = 0;
        metadataRecvCount = 0;
    }

    public void postMessageSwitchNativeCamera() {
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_SWITCHING_NATIVE_CAMERA, null));
        }
    }

    public void postMessageHideMovePartyTip() {
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_HIDE_MOVE_PARTY_TIP, null));
        }
    }

    public void postMessagePartyIsOngoing(String message) {
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_PARTY_IS_ONGOING, message));
        }
    }

    /**
     * True when the id is the main channel or any sub channel.
     */
    public boolean findChannelIdInAllChannels(String channelId) {
        return compareChannelWithLocal(channelId) || AGSubChannel.getInstance().containChannelIdInSubChannels(channelId);
    }

    public void setLogLevel(int logLevel) {
        // maps the app's log level bits to an rtc engine log filter
        int level = 12;
        // The highest set bit among the five checked wins: 0x18 gives filter 2063, 0x06 gives 14,
        // and 0 keeps 12.
        if ((logLevel & 0x10) == 16) {
            level = 2063;
        } else if ((logLevel & 8) == 8) {
            level = 15;
        } else if ((logLevel & 4) == 4) {
            level = 14;
        } else if ((logLevel & 2) == 2) {
            level = 12;
        } else if ((logLevel & 1) == 1) {
            level = 8;
        }

        LogUtil.logInfo("partyline", "setLogLevel: level = " + logLevel + ", filter = " + level);
        if (mRtcEngine != null) {
            mRtcEngine.setLogFilter(level);
        }
    }

    /**
     * 判断当前channelId是否与parent的channelId相同
     */
    public boolean compareChannelWithLocal(String channelId) {
        // A null or empty argument returns false even while no channel is set.
        return !TextUtils.isEmpty(channelId) && channelId.equals(this.channelId);
    }

    public boolean compareRtilCodeWithLocal(int rtilCode) {
        return localUid == rtilCode;
    }

    // -------------------------------------------------------------
    // ======================AGEventHandler=========================
    // -------------------------------------------------------------

    @Override
    public void onFirstRemoteAudioDecoded(int uid, int elapsed) {
        // First decoded audio counts as a join, so a user who only sends audio is still listed.
        LogUtil.logInfo("partyline", "onFirstRemoteAudioDecoded: uid = " + (uid & 0xffffffffL) + ", elapsed = " + elapsed);
        postMessageOnUserJoined(uid);
    }

    /**
     * 开始远端视频解码回调
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        LogUtil.logInfo("partyline", "onFirstRemoteVideoDecoded: uid = " + (uid & 0xffffffffL) + ", width = " + width + ", height = " + height + ", elapsed = " + elapsed);
        postMessageOnUserJoined(uid);
    }

    /**
     * 远端视频状态改变回调
     */
    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        LogUtil.logInfo("partyline", "onRemoteVideoStateChanged: uid = " + (uid & 0xffffffffL) + ", state = " + state + ", reason = " + reason + ", elapsed = " + elapsed);
        // States 1 and 2 with reason 6 or 0 post unmuted unless the uid is a manager in mode 13;
        // state 0 with reason 5 posts muted only in mode 13 for non-managers. Other combinations
        // post nothing.
        switch (state) {
            case 1:
            case 2:
                if ((reason == 6 || reason == 0)
                        && (channelMode != 13 || !isManagerRtil(uid))) {
                    EventBus bus = EventBusHolder.getInstance().getBus();
                    if (bus != null) {
                        bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_VIDEO_MUTED, false));
                    }
                }
                break;
            case 0:
                if (reason == 5 && channelMode == 13
                        && !isManagerRtil(uid)) {
                    EventBus bus = EventBusHolder.getInstance().getBus();
                    if (bus != null) {
                        bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_VIDEO_MUTED, true));
                    }
                }
                break;
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        LogUtil.logInfo("partyline", "onRemoteAudioStateChanged: uid = " + (uid & 0xffffffffL) + ", state = " + state + ", reason = " + reason + ", elapsed = " + elapsed);
        // In mode 13, states 1 and 2 post a null payload and state 0 with reason 5 posts true;
        // managers are skipped in both cases.
        switch (state) {
            case 1:
            case 2:
                if (channelMode == 13 && !isManagerRtil(uid)) {
                    EventBus bus = EventBusHolder.getInstance().getBus();
                    if (bus != null) {
                        bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_MUTED, null));
                    }
                }
                break;
            case 0:
                if (reason == 5 && channelMode == 13
                        && !isManagerRtil(uid)) {
                    EventBus bus = EventBusHolder.getInstance().getBus();
                    if (bus != null) {
                        bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_MUTED, true));
                    }
                }
                break;
        }
    }

    @Override
    public void onUserJoined(int uid) {
        LogUtil.logInfo("partyline", "onUserJoined: uid = " + (uid & 0xffffffffL));
        // Only mode 13 lists a user on join; in other modes users are added by the decode and mute
        // callbacks.
        if (channelMode == 13 && !isManagerRtil(uid)) {
            postMessageOnUserJoined(uid);
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // A repeated success while already joined is logged and ignored, so state and events are
        // not duplicated.
        if (isJoinSuccess()) {
            LogUtil.logDebugWithTag("partyline", "onJoinChannelSuccess: reJoin Channel Success, channel = " + channel + ", uid = " + (uid & 0xffffffffL));
            return;
        }
        // localUid must be set before muteUidsListInCommentator runs, because setRemoteAudioMuted
        // skips the local uid.
        this.localUid = uid;
        this.joinStatus = AGJoinStatus.JOIN_STATUS_SUCCESS;
        if (!totalUidsList.contains(uid)) {
            totalUidsList.add(uid);
        }
        muteUidsListInCommentator();
        LogUtil.logInfo("partyline", "onJoinChannelSuccess: channel = " + channel + ", uid = " + (uid & 0xffffffffL) + "(" + uid + "), elapsed=" + elapsed);
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_JOIN_SUCCESS, channel));
        }
    }

    @Override
    public void onLeaveChannel() {
        // Only posts if still joined; a leave started by leaveMainChannel has already reset the
        // status.
        if (!isJoinSuccess()) {
            LogUtil.logDebugWithTag("partyline", "onLeaveChannel: has left channel, so do nothing!");
            return;
        }
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(localUid, AGEventBusMsgType.AG_MSG_TYPE_LEAVE_CHANNEL, null));
        }
        totalUidsList.remove((Integer) localUid);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        LogUtil.logInfo("partyline", "onUserOffline: uid = " + (uid & 0xffffffffL) + ", reason = " + reason);
        // Video mute for the departed uid is set back to false, and the uid is removed so a return
        // posts USER_JOINED again.
        setRemoteVideoMuted(uid, false);
        totalUidsList.remove((Integer) uid);
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_USER_LEFT, null));
        }
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        LogUtil.logInfo("partyline", "onAudioRouteChanged: routing = " + routing);
        // Re-applies the recorder's channel setup after each audio route change.
        if (mTVUAudioRecorder != null) {
            mTVUAudioRecorder.reapplyChannel(true);
        }
    }

    @Override
    public void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume) {
        //uid 0 is the local user
        Map<Integer, Integer> volumeMap = new HashMap<>();
        EventBus bus = EventBusHolder.getInstance().getBus();
        for (IRtcEngineEventHandler.AudioVolumeInfo info : speakers) {
            LogUtil.logInfo("onAudioVolumeIndication", "onAudioVolumeIndication: uid=" + info.uid + ",vad=" + info.vad + ",volume=" + info.volume + ",totalVolume = " + totalVolume);
            // The local level is posted only when above zero, while remote levels are gathered
            // into one map per callback.
            if (info.uid == 0) {
                if (info.volume > 0 && bus != null) {
                    bus.post(new AGMessageBean(0, AGEventBusMsgType.AG_MSG_TYPE_LOCAL_AUDIO_CHANGED, info.volume));
                }
            } else {
                volumeMap.put(info.uid, info.volume);
            }
        }
        // One event per callback carries every remote volume, and nothing is posted when only the
        // local user was reported.
        if (bus != null && volumeMap.size() > 0) {
            bus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_CHANGED, volumeMap));
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        LogUtil.logInfo("partyline", "onUserMuteVideo: uid = " + (uid & 0xffffffffL) + ", muted = " + muted);
        postMessageOnUserJoined(uid);
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_VIDEO_MUTED, muted));
        }
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        LogUtil.logInfo("partyline", "onUserMuteAudio: uid = " + (uid & 0xffffffffL) + ", muted = " + muted);
        postMessageOnUserJoined(uid);
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_REMOTE_AUDIO_MUTED, muted));
        }
    }

    @Override
    public void onLocalUserRegistered(int uid, String userAccount) {
        LogUtil.logInfo("partyline", "onLocalUserRegistered: uid = " + (uid & 0xffffffffL) + "(" + uid + "), userAccount=" + userAccount);
    }

    @Override
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        LogUtil.logInfo("partyline", "onUserInfoUpdated: uid = " + (uid & 0xffffffffL) + "(" + uid + "), userInfo(uid=" + userInfo.uid + ", userAccount=" + userInfo.userAccount + ")");
    }

    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {
        setAgClientRole(newRole);
        LogUtil.logInfo("partyline", "onClientRoleChanged: oldRole = " + oldRole + ", newRole = " + newRole);
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (isJoinSuccess() && bus != null) {
            bus.post(new AGMessageBean(localUid, AGEventBusMsgType.AG_MSG_TYPE_CLIENT_ROLE_CHANGED, newRole));
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        LogUtil.logInfo("partyline", "onNetworkQuality: uid = " + uid + ", txQuality = " + txQuality + ", rxQuality = " + rxQuality + ", poorCount = " + downlinkNetworkPoorCount);
        if (!isJoinSuccess()) {
            return;
        }

        // The engine reports the local user as uid 0, so it is mapped to localUid before the map
        // lookup.
        uid = uid == 0 ? localUid : uid;
        if (txQuality >= 0 && txQuality <= 6) {
            // A uid with no entry counts as 0, so its first report of quality 0 posts nothing.
            int valueInMap = networkQualityMap.get(uid) == null ? 0 : networkQualityMap.get(uid);
            if (valueInMap != txQuality) {
                networkQualityMap.put(uid, txQuality);
                //通知上行网络图标UI更新
                EventBus bus = EventBusHolder.getInstance().getBus();
                if (bus != null) {
                    bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_UPLINK_NETWORK_QUALITY_CHANGED, txQuality));
                }
            }
        }

        if (uid != localUid) {
            return;
        }
        if (rxQuality >= 0 && rxQuality <= 6) {
            // Quality 4 and up counts as poor. A "bad" event goes out on the 1st, 6th, 11th poor
            // report and so on; for 7 poor reports in a row that is 2 events. The first good
            // report after any poor ones posts "good" once and resets the count.
            if (rxQuality >= 4) {
                EventBus bus;
                if (downlinkNetworkPoorCount % 5 == 0 && (bus = EventBusHolder.getInstance().getBus()) != null) {
                    bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_DOWNLINK_NETWORK_QUALITY_CHANGED, false));
                }
                downlinkNetworkPoorCount++;
            } else {
                if (downlinkNetworkPoorCount > 0) {
                    downlinkNetworkPoorCount = 0;
                    //通知下行网络图标UI更新
                    EventBus bus = EventBusHolder.getInstance().getBus();
                    if (bus != null) {
                        bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_DOWNLINK_NETWORK_QUALITY_CHANGED, true));
                    }
                }
            }
        }
    }

    @Override
    public void onError(int err) {
        LogUtil.logInfo("partyline", "onError errorCode = " + err);
        // Only errors 109, 110 and 17 during JOINING end the join; the status goes back to INITIAL
        // so joinChannel can be tried again.
        if (joinStatus != AGJoinStatus.JOIN_STATUS_JOINING || (err != 109 && err != 110 && err != 17)) {
            return;
        }
        this.joinStatus = AGJoinStatus.JOIN_STATUS_INITIAL;
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_JOIN_ERROR, err));
        }
    }

    // -------------------------------------------------------------
    // ======================IMetaDataObserver======================
    // -------------------------------------------------------------

    @Override
    public int getMaxMetadataSize() {
        // Matches the 1024-byte limit that sendMetadata enforces on forwarded content.
        return 1024;
    }

    @Override
    public byte[] onReadyToSendMetadata(long timeStampMs, int sourceType) {
        // The engine asks for a packet each time it can send one; returning null sends nothing.
        return sendMetadata();
    }

    @Override
    public void onMetadataReceived(byte[] buffer, int uid, long timeStampMs) {
        receiveMetadata(buffer, uid);
    }

    public void receiveMetadata(final byte[] buffer, int peerUid) {
        final String recvData = new String(buffer, Charset.forName("UTF-8"));
        LogUtil.logInfo("onMetadataReceived", "uid = " + peerUid + ", recv data = " + recvData);
        //we receive the metadata from all peers in the partyline, but only handle the pgm sync's
        if (!getCurrentPgmUids().contains(peerUid) && peerUid != 1000) return;

        // Only the newest accepted packet is kept, so packets that arrive between two sends
        // overwrite each other.
        metadata = buffer;
    }

    public byte[] sendMetadata() {
        curVFramePts = TVUEngine.getInstance().getVFramePts();
        // Mode 12 with simplified sending builds local metadata even when forwarding is on.
        boolean mUseNewSendMetadataWay = getChannelMode() == 12 && HttpRequestApi.getInstance().isSendSimplifiedMetadata();
        if (!isForwardMetadata() || mUseNewSendMetadataWay) {
            return buildCustomMetadata(curVFramePts);
        }

        // Forwarding with no packet received since the last send sends nothing.
        if (metadata == null) {
            LogUtil.logDebugWithTag("onReadyToSendMetadata", "Metadata is null!");
            setDelayTimeMs(0);
            return null;
        }

        final String recvData = new String(metadata, Charset.forName("UTF-8"));
        JSONObject object;
        long timecode = 0;
        long timestamp = 0;
        long forwardDelayInMs = 0;
        int rtil = 0;
        try {
            object = new JSONObject(recvData);
            timecode = object.optLong("timeCode", 0);
            timestamp = object.optLong("timestamp", 0);
            rtil = object.optInt("rtil", 0);
            object.put("vframe_pts", curVFramePts);
            object.put("rtil", localUid);
            // The delay is the current pts minus the source timestamp: pts 10,500 and timestamp
            // 10,100 give 400.
            forwardDelayInMs = curVFramePts - timestamp;
            setDelayTimeMs(forwardDelayInMs);
        } catch (JSONException e) {
            LogUtil.logWarnDefault("onReadyToSendMetadata: exception occur = " + e.getMessage());
            setDelayTimeMs(0);
            return metadata;
        }

        setMetadataInfo(String.format("timeCode:%d timestamp:%d rtil:%d vframe_pts:%d", timecode, timestamp, rtil, curVFramePts));

        String metadataToSend = object.toString();
        LogUtil.logInfo("onReadyToSendMetadata", "send metadata content = " + metadataToSend);
        byte[] encodedContent = metadataToSend.getBytes(Charset.forName("UTF-8"));
        // The packet is consumed, so each received packet is forwarded at most once, even when it
        // turns out to be too long.
        metadata = null;
        if (encodedContent.length > 1024) {
            LogUtil.logDebugWithTag("onReadyToSendMetadata", "Metadata exceeding max length!");
            setDelayTimeMs(0);
            return null;
        }

        forwardMetadataCountPerSecond++;
        long curTimeMs = System.currentTimeMillis();
        if (curTimeMs - preForwardMetadataTimeMs >= 1000) {
            LogUtil.logInfo("onReadyToSendMetadata", "forward metadata count per second = " + forwardMetadataCountPerSecond);
            preForwardMetadataTimeMs = curTimeMs;
            forwardMetadataCountPerSecond = 0;
        }

        return encodedContent;
    }

    // -------------------------------------------------------------
    // ========================IAudioFrameObserver==================
    // -------------------------------------------------------------

    @Override
    public boolean onRecordAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer byteBuffer, long renderTimeMs, int avsyncType) {
        return true;
    }

    @Override
    public boolean onPlaybackAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer byteBuffer, long renderTimeMs, int avsyncType) {
        // Only heap buffers with a backing array are handed to the recorder; other buffers are
        // skipped, and the frame is always returned unchanged.
        if (mTVUAudioRecorder != null && byteBuffer != null && byteBuffer.hasArray()) {
            mTVUAudioRecorder.enqueueAgoraAudio(byteBuffer.array(), samplesPerChannel, bytesPerSample, channels, samplesPerSec);
        }
        return true;
    }

    @Override
    public boolean onMixedAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer byteBuffer, long renderTimeMs, int avsyncType) {
        // Only playback frames are used; the remaining callbacks return false and every parameter
        // getter returns null.
        return false;
    }

    @Override
    public boolean onEarMonitoringAudioFrame(int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer byteBuffer, long renderTimeMs, int avsyncType) {
        return false;
    }

    @Override
    public boolean onPlaybackAudioFrameBeforeMixing(String channelId, int uid, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer byteBuffer, long renderTimeMs, int avsyncType) {
        return false;
    }

    @Override
    public int getObservedAudioFramePosition() {
        return 0;
    }

    @Override
    public AudioParams getRecordAudioParams() {
        return null;
    }

    @Override
    public AudioParams getPlaybackAudioParams() {
        return null;
    }

    @Override
    public AudioParams getMixedAudioParams() {
        return null;
    }

    @Override
    public AudioParams getEarMonitoringAudioParams() {
        return null;
    }

    /**
     * Set to null to stop feeding playback audio; every recorder call checks for null.
     */
    public void setTVUAudioRecorder(AudioRecorder recorder) {
        this.mTVUAudioRecorder = recorder;
    }
}
