// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.RtcEngine, written from the project's callers.
package io.agora.rtc2;

import android.content.Context;
import android.util.Log;

import io.agora.base.VideoFrame;
import io.agora.rtc2.audio.AudioTrackConfig;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A plain in-process engine: no network, no media devices. Engines of one process that join the
 * same channel see each other; the audio one pushes reaches the others' audio observers, and the
 * metadata it sends with its video frames their metadata observers. Each call's effect and every
 * callback run in call order on one engine thread.
 */
public abstract class RtcEngine {
    private static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rtc-engine");
        t.setDaemon(true);
        return t;
    });
    /** Connections of this process by channel; used on THREAD only. */
    private static final Map<String, List<Conn>> CHANNELS = new HashMap<>();
    private static final Map<String, Integer> ACCOUNT_UIDS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_UID = new AtomicInteger(1000);
    private static RtcEngine current;

    private final IRtcEngineEventHandler handler;
    /** This engine's connections by channel id. */
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private volatile String mainChannel;
    private final Set<Integer> audioTracks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextTrackId = new AtomicInteger();
    private volatile IAudioFrameObserver audioObserver;
    private volatile IMetadataObserver metadataObserver;
    private ScheduledFuture<?> volumeReports;
    private volatile int channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
    private VideoEncoderConfiguration encoderConfiguration;
    private VideoCanvas localCanvas;
    private final Map<String, VideoCanvas> remoteCanvases = new ConcurrentHashMap<>();
    private boolean videoEnabled, externalVideoSource, previewing, speakerphone;
    private int logFilter, playbackVolume = 100, playbackSampleRate, playbackChannels;
    /** Local mute settings of the main channel, kept across joins as the SDK does. */
    private boolean mutedAudio, mutedVideo, mutedAllRemoteVideo;
    private long videoFramesPushed, audioFramesPushed;

    RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /** Each call makes a new engine, so two engines of one test form a party. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return current = new RtcEngineEx(handler);
    }

    /** Drops the engine made last: its connections leave their channels without calling it back. */
    public static synchronized void destroy() {
        RtcEngine e = current;
        current = null;
        if (e != null) {
            e.enableAudioVolumeIndication(0, 0, false);
            e.audioObserver = null;
            e.metadataObserver = null;
            e.mainChannel = null;
            for (Conn c : e.conns.values()) {
                post(() -> exit(c, false));
            }
            e.conns.clear();
        }
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        encoderConfiguration = config;
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setLogFilter(int filter) {
        logFilter = filter;
        return 0;
    }

    public int setExternalVideoSource(boolean enable, boolean useTexture, Constants.ExternalVideoSourceType sourceType) {
        externalVideoSource = enable;
        return 0;
    }

    public int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        playbackSampleRate = sampleRate;
        playbackChannels = channel;
        return 0;
    }

    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        audioObserver = observer;
        return 0;
    }

    public int registerMediaMetadataObserver(IMetadataObserver observer, int type) {
        metadataObserver = observer;
        return 0;
    }

    /** Reports, every interval ms while in the main channel, the local (uid 0) and remote volumes. */
    public synchronized int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        if (volumeReports != null) {
            volumeReports.cancel(false);
        }
        volumeReports = interval <= 0 ? null
                : THREAD.scheduleAtFixedRate(() -> post(this::reportVolumes), interval, interval, TimeUnit.MILLISECONDS);
        return 0;
    }

    public int createCustomAudioTrack(Constants.AudioTrackType trackType, AudioTrackConfig config) {
        int id = nextTrackId.getAndIncrement();
        audioTracks.add(id);
        return id;
    }

    public int destroyCustomAudioTrack(int trackId) {
        return audioTracks.remove(trackId) ? 0 : -2;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        return join(channelId, uid != 0 ? uid : newUid(), null, handler, options, true);
    }

    /** The account gets a uid of its own, the same one each time it joins. */
    public int joinChannelWithUserAccount(String token, String channelId, String userAccount, ChannelMediaOptions options) {
        if (userAccount == null || userAccount.isEmpty()) {
            return -2;
        }
        int uid = ACCOUNT_UIDS.computeIfAbsent(userAccount, a -> newUid());
        return join(channelId, uid, userAccount, handler, options, true);
    }

    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        return onMain(c -> update(c, options));
    }

    public int leaveChannel() {
        String channel = mainChannel;
        return channel == null ? 0 : leave(channel);
    }

    public int startPreview(Constants.VideoSourceType sourceType) {
        previewing = true;
        return 0;
    }

    public int stopPreview(Constants.VideoSourceType sourceType) {
        previewing = false;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    /** Counts the frame and asks the metadata observer for metadata to send with it. */
    public boolean pushExternalVideoFrame(VideoFrame frame) {
        if (!externalVideoSource || frame == null) {
            return false;
        }
        videoFramesPushed++;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        long timeMs = frame.getTimestampNs() / 1000000;
        post(() -> {
            List<Conn> senders = new ArrayList<>();
            for (Conn c : conns.values()) {
                if (c.sendsVideo()) {
                    senders.add(c);
                }
            }
            IMetadataObserver observer = metadataObserver;
            byte[] metadata = senders.isEmpty() || observer == null ? null : observer.onReadyToSendMetadata(timeMs, 0);
            if (metadata != null && (metadata.length == 0 || metadata.length > observer.getMaxMetadataSize())) {
                metadata = null;
            }
            for (Conn c : senders) {
                for (Conn o : c.others()) {
                    if (!o.sees(c.uid)) {
                        continue;
                    }
                    if (o.decoded.add("v" + c.uid)) {
                        o.handler.onFirstRemoteVideoDecoded(c.uid, width, height, o.elapsed());
                        o.handler.onRemoteVideoStateChanged(c.uid, 2, 0, o.elapsed());
                    }
                    IMetadataObserver receiver = o.engine.metadataObserver;
                    if (metadata != null && receiver != null) {
                        receiver.onMetadataReceived(metadata, c.uid, timeMs);
                    }
                }
            }
        });
        return true;
    }

    /** Counts the frame and plays it to the audio observers of those in the channel who hear us. */
    public int pushExternalAudioFrame(byte[] data, long timestamp, int sampleRate, int channels, Constants.BytesPerSample bytesPerSample, int trackId) {
        if (!audioTracks.contains(trackId) || data == null) {
            return -2;
        }
        audioFramesPushed++;
        byte[] pcm = data.clone();
        int samplesPerChannel = pcm.length / (channels * bytesPerSample.value);
        post(() -> {
            for (Conn c : conns.values()) {
                if (!c.sendsAudio()) {
                    continue;
                }
                c.level = level(pcm);
                for (Conn o : c.others()) {
                    if (!o.hears(c.uid)) {
                        continue;
                    }
                    if (o.decoded.add("a" + c.uid)) {
                        o.handler.onFirstRemoteAudioDecoded(c.uid, o.elapsed());
                        o.handler.onRemoteAudioStateChanged(c.uid, 2, 0, o.elapsed());
                    }
                    IAudioFrameObserver observer = o.engine.audioObserver;
                    if (observer != null) {
                        observer.onPlaybackAudioFrame(o.channel, 0, samplesPerChannel, bytesPerSample.value, channels,
                                sampleRate, ByteBuffer.wrap(pcm), timestamp, 0);
                    }
                }
            }
        });
        return 0;
    }

    /** Playback audio goes to the audio observer; nothing is left to pull, so data gets silence. */
    public int pullPlaybackAudioFrame(byte[] data, int lengthInByte) {
        Arrays.fill(data, 0, Math.min(lengthInByte, data.length), (byte) 0);
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        mutedAudio = muted;
        return onMain(c -> muteLocal(c, true, muted));
    }

    public int muteLocalVideoStream(boolean muted) {
        mutedVideo = muted;
        return onMain(c -> muteLocal(c, false, muted));
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return onMain(c -> mute(c.mutedAudioOf, uid, muted));
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return onMain(c -> mute(c.mutedVideoOf, uid, muted));
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        mutedAllRemoteVideo = muted;
        return onMain(c -> c.mutedAllVideo = muted);
    }

    public int adjustUserPlaybackSignalVolume(int uid, int volume) {
        return onMain(c -> c.volumeOf.put(uid, volume));
    }

    public int adjustPlaybackSignalVolume(int volume) {
        playbackVolume = volume;
        return 0;
    }

    /** Routes playback to the speakerphone (route 3) or the earpiece (route 1) and says so. */
    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        post(() -> handler.onAudioRouteChanged(enabled ? 3 : 1));
        return 0;
    }

    static int newUid() {
        return NEXT_UID.getAndIncrement();
    }

    int join(String channel, int uid, String account, IRtcEngineEventHandler eventHandler, ChannelMediaOptions options, boolean main) {
        if (channel == null || channel.isEmpty()) {
            return -2;
        }
        if (main && mainChannel != null) {
            return -17;
        }
        Conn c = new Conn(this, channel, uid, account, eventHandler);
        if (conns.putIfAbsent(channel, c) != null) {
            return -17;
        }
        if (main) {
            mainChannel = channel;
            c.mutedAudio = mutedAudio;
            c.mutedVideo = mutedVideo;
            c.mutedAllVideo = mutedAllRemoteVideo;
        }
        post(() -> enter(c, options));
        return 0;
    }

    int leave(String channel) {
        if (channel.equals(mainChannel)) {
            mainChannel = null;
        }
        Conn c = conns.remove(channel);
        if (c != null) {
            post(() -> exit(c, true));
        }
        return 0;
    }

    /** Runs op on THREAD for the connection, or answers -2 when the engine has none for it. */
    int on(RtcConnection connection, Consumer<Conn> op) {
        Conn c = connection == null || connection.channelId == null ? null : conns.get(connection.channelId);
        if (c == null) {
            return -2;
        }
        post(() -> op.accept(c));
        return 0;
    }

    private int onMain(Consumer<Conn> op) {
        String channel = mainChannel;
        return channel == null ? 0 : on(new RtcConnection(channel, 0), op);
    }

    void setRemoteCanvas(RtcConnection connection, VideoCanvas canvas) {
        remoteCanvases.put(connection.channelId + "/" + canvas.uid, canvas);
    }

    private static void post(Runnable r) {
        THREAD.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                Log.e("RtcEngine", "callback failed", e);
            }
        });
    }

    private static void enter(Conn c, ChannelMediaOptions options) {
        c.apply(options);
        CHANNELS.computeIfAbsent(c.channel, k -> new ArrayList<>()).add(c);
        if (c.account != null) {
            c.handler.onLocalUserRegistered(c.uid, c.account);
        }
        c.handler.onJoinChannelSuccess(c.channel, c.uid, c.elapsed());
        for (Conn o : c.others()) {
            if (o.visible()) {
                appear(o, c);
            }
            if (c.visible()) {
                appear(c, o);
            }
        }
    }

    private static void exit(Conn c, boolean tell) {
        List<Conn> members = CHANNELS.get(c.channel);
        if (members == null || !members.remove(c)) {
            return;
        }
        if (members.isEmpty()) {
            CHANNELS.remove(c.channel);
        }
        if (c.visible()) {
            for (Conn o : new ArrayList<>(members)) {
                vanish(c, o, 0);
            }
        }
        if (tell) {
            c.handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        }
    }

    /** Applies new options; a role change is reported, and others see a new broadcaster come or an old one go. */
    static void update(Conn c, ChannelMediaOptions options) {
        boolean wasVisible = c.visible();
        int oldRole = c.role;
        c.apply(options);
        if (oldRole != c.role) {
            c.handler.onClientRoleChanged(oldRole, c.role, new ClientRoleOptions());
        }
        if (wasVisible != c.visible()) {
            for (Conn o : c.others()) {
                if (wasVisible) {
                    vanish(c, o, 2);
                } else {
                    appear(c, o);
                }
            }
        }
    }

    /** Tells the others in the channel that a stream this connection sends stopped (reason 5) or came back (6). */
    static void muteLocal(Conn c, boolean audio, boolean muted) {
        boolean sent = audio ? c.sendsAudio() : c.sendsVideo();
        if (audio) {
            c.mutedAudio = muted;
        } else {
            c.mutedVideo = muted;
        }
        if (sent == (audio ? c.sendsAudio() : c.sendsVideo())) {
            return;
        }
        for (Conn o : c.others()) {
            if (audio) {
                o.handler.onUserMuteAudio(c.uid, muted);
                o.handler.onRemoteAudioStateChanged(c.uid, muted ? 0 : 2, muted ? 5 : 6, o.elapsed());
            } else {
                o.handler.onUserMuteVideo(c.uid, muted);
                o.handler.onRemoteVideoStateChanged(c.uid, muted ? 0 : 2, muted ? 5 : 6, o.elapsed());
            }
        }
    }

    static void mute(Set<Integer> muted, int uid, boolean mute) {
        if (mute) {
            muted.add(uid);
        } else {
            muted.remove(uid);
        }
    }

    /** Tells dst that src is in the channel and which of its streams start. */
    private static void appear(Conn src, Conn dst) {
        dst.handler.onUserJoined(src.uid, dst.elapsed());
        if (src.account != null) {
            dst.handler.onUserInfoUpdated(src.uid, new UserInfo(src.uid, src.account));
        }
        if (src.sendsAudio()) {
            dst.handler.onRemoteAudioStateChanged(src.uid, 1, 0, dst.elapsed());
        }
        if (src.sendsVideo()) {
            dst.handler.onRemoteVideoStateChanged(src.uid, 1, 0, dst.elapsed());
        }
    }

    private static void vanish(Conn src, Conn dst, int reason) {
        dst.decoded.remove("a" + src.uid);
        dst.decoded.remove("v" + src.uid);
        dst.handler.onUserOffline(src.uid, reason);
    }

    private void reportVolumes() {
        String channel = mainChannel;
        Conn c = channel == null ? null : conns.get(channel);
        if (c == null) {
            return;
        }
        List<IRtcEngineEventHandler.AudioVolumeInfo> speakers = new ArrayList<>();
        speakers.add(volumeInfo(0, c.sendsAudio() ? c.level : 0));
        int total = 0;
        for (Conn o : c.others()) {
            if (o.sendsAudio() && c.hears(o.uid)) {
                int volume = Math.min(255, o.level * c.volumeOf.getOrDefault(o.uid, 100) / 100 * playbackVolume / 100);
                speakers.add(volumeInfo(o.uid, volume));
                total = Math.min(255, total + volume);
            }
        }
        c.handler.onAudioVolumeIndication(speakers.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), total);
    }

    private static IRtcEngineEventHandler.AudioVolumeInfo volumeInfo(int uid, int volume) {
        IRtcEngineEventHandler.AudioVolumeInfo info = new IRtcEngineEventHandler.AudioVolumeInfo();
        info.uid = uid;
        info.volume = volume;
        info.vad = volume > 0 ? 1 : 0;
        return info;
    }

    /** Peak of 16-bit little-endian samples on the 0-255 scale of volume reports. */
    private static int level(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak * 255 / 32768;
    }

    /** One channel an engine is in; its state is used on THREAD only. */
    static final class Conn {
        final RtcEngine engine;
        final String channel;
        final int uid;
        final String account;
        final IRtcEngineEventHandler handler;
        final long since = System.currentTimeMillis();
        int role = Constants.CLIENT_ROLE_AUDIENCE;
        boolean publishAudio, publishVideo, subscribeAudio = true, subscribeVideo = true;
        boolean mutedAudio, mutedVideo, mutedAllAudio, mutedAllVideo;
        /** Peak of the last audio frame sent, 0-255. */
        int level;
        final Set<Integer> mutedAudioOf = new HashSet<>(), mutedVideoOf = new HashSet<>();
        final Map<Integer, Integer> volumeOf = new HashMap<>();
        /** "a" or "v" and the uid of each remote stream already decoded. */
        final Set<String> decoded = new HashSet<>();

        Conn(RtcEngine engine, String channel, int uid, String account, IRtcEngineEventHandler handler) {
            this.engine = engine;
            this.channel = channel;
            this.uid = uid;
            this.account = account;
            this.handler = handler;
        }

        void apply(ChannelMediaOptions o) {
            if (o == null) {
                return;
            }
            role = o.clientRoleType != null ? o.clientRoleType : role;
            publishAudio = o.publishCustomAudioTrack != null ? o.publishCustomAudioTrack : publishAudio;
            publishVideo = o.publishCustomVideoTrack != null ? o.publishCustomVideoTrack : publishVideo;
            subscribeAudio = o.autoSubscribeAudio != null ? o.autoSubscribeAudio : subscribeAudio;
            subscribeVideo = o.autoSubscribeVideo != null ? o.autoSubscribeVideo : subscribeVideo;
        }

        /** In live broadcasting only broadcasters are seen by the others. */
        boolean visible() {
            return engine.channelProfile != Constants.CHANNEL_PROFILE_LIVE_BROADCASTING || role == Constants.CLIENT_ROLE_BROADCASTER;
        }

        boolean sendsAudio() {
            return visible() && publishAudio && !mutedAudio;
        }

        boolean sendsVideo() {
            return visible() && publishVideo && !mutedVideo;
        }

        boolean hears(int uid) {
            return subscribeAudio && !mutedAllAudio && !mutedAudioOf.contains(uid);
        }

        boolean sees(int uid) {
            return subscribeVideo && !mutedAllVideo && !mutedVideoOf.contains(uid);
        }

        int elapsed() {
            return (int) (System.currentTimeMillis() - since);
        }

        List<Conn> others() {
            List<Conn> others = new ArrayList<>(CHANNELS.getOrDefault(channel, List.of()));
            others.remove(this);
            return others;
        }
    }
}
