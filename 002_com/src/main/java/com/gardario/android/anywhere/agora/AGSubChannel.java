/*
 * Keeps a process-wide set of secondary RTC channels keyed by channel id, each with its local uid,
 * token, channel object and the remote uids seen in it. Callers reach the single instance through
 * getInstance, then create or join channels and later mute, set volume, change role or leave by
 * channel id. The same instance is registered as each channel's event handler and metadata
 * observer, so engine callbacks update the shared map and post AGMessageBean events to the bus
 * from EventBusHelper. createSubChannel only registers a channel; the id-less joinSubChannel later
 * joins every registered entry, while the four-argument overload creates and joins at once.
 * Metadata sending and receiving are handed to AGApi.
 */
package com.gardario.android.anywhere.agora;

import android.text.TextUtils;

import com.gardario.android.anywhere.EventBusHelper;
import com.gardario.android.anywhere.util.LogUtils;

import io.agora.rtc.IMetadataObserver;
import io.agora.rtc.IRtcChannelEventHandler;
import io.agora.rtc.RtcChannel;
import io.agora.rtc.models.ChannelMediaOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Being both the channel event handler and the metadata observer lets one object be passed to both
 * registration calls for every channel.
 */
public class AGSubChannel extends IRtcChannelEventHandler implements IMetadataObserver {

    /**
     * A key is present from creation until leaveSubChannelByChannelId or leaveAllSubChannels,
     * whether or not the join succeeded, and callbacks find no entry once it is gone.
     */
    private final Map<String, AGSubChannelInfo> subChannelInfoMap;

    private AGSubChannel(){
        subChannelInfoMap = new HashMap<String, AGSubChannelInfo>();
    }

    /**
     * Holder idiom: INSTANCE is built when INNER is first loaded, on the first getInstance call,
     * and JVM class initialisation makes it a single object.
     */
    private static class INNER{
        private static final AGSubChannel INSTANCE = new AGSubChannel();
    }

    public static AGSubChannel getInstance(){
        return AGSubChannel.INNER.INSTANCE;
    }

    /**
     * Adds the uid once, so a repeated join callback for the same uid leaves one copy; the event
     * is posted with the channel id even when the channel has no entry.
     */
    private void notifySubChannelUserJoined(RtcChannel rtcChannel, Integer uid){
        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(rtcChannel.channelId());
        if (agSubChannelInfo != null) {
            List<Integer> uidsList = agSubChannelInfo.getUidsList();
            if (!uidsList.contains(uid)) {
                uidsList.add(uid);
            }
        }

        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if(eventBus != null){
            eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_USER_JOINED, rtcChannel.channelId()));
        }
    }

    /**
     * Resets the uid's audio and video mute to false on this channel before dropping it from the
     * list.
     */
    private void notifySubChannelUserOffline(RtcChannel rtcChannel, Integer uid){
        rtcChannel.muteRemoteAudioStream(uid, false);
        rtcChannel.muteRemoteVideoStream(uid, false);

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(rtcChannel.channelId());
        if (agSubChannelInfo != null) {
            List<Integer> uidsList = agSubChannelInfo.getUidsList();
            // uid is an Integer, so List.remove(Object) removes by value; with an int this would
            // call remove(int) and delete by index instead.
            uidsList.remove(uid);
        }

        EventBus eventBus = EventBusHelper.getInstance().getEventBus();
        if(eventBus != null){
            // Unlike the joined event, the left event carries null in place of the channel id.
            eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_USER_LEFT, null));
        }
    }

    /**
     * Registers a channel without joining it; a duplicate id or an uninitialised engine is logged
     * and ignored, and joining happens later through joinSubChannel(int).
     */
    public void createSubChannel(String channelId, String token, int localBroadcastUid) {
        if (subChannelInfoMap.containsKey(channelId)) {
            LogUtils.error("partyline", "joinSubChannel: has joined, channelId = " + channelId);
            return;
        }

        if (AGApi.getInstance().getmRtcEngine() == null) {
            LogUtils.error("partyline", "joinSubChannel: RtcEngine has not initialized yet, so return!");
            return;
        }

        RtcChannel rtcChannel = AGApi.getInstance().getmRtcEngine().createRtcChannel(channelId);
        if (rtcChannel == null) {
            LogUtils.error("partyline", "joinSubChannel: create RtcChannel failed, so return!");
            return;
        }

        // Handler and observer are attached before the entry is stored or any join is made, so
        // callbacks from the first join reach this instance.
        rtcChannel.setRtcChannelEventHandler(this);
        rtcChannel.registerMediaMetadataObserver(this, IMetadataObserver.VIDEO_METADATA);

        subChannelInfoMap.put(channelId, new AGSubChannelInfo(localBroadcastUid, token, rtcChannel));

        LogUtils.debug("partyline", "createSubChannel: channelId = " + channelId);
    }

    @SuppressWarnings("WeakerAccess")
    public void joinSubChannel(int subscribeType) {
        if (subChannelInfoMap.size() == 0) {
            return;
        }

        ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();

        // 1: audio only, 2: video only, 3: nothing, anything else: audio and video
        switch (subscribeType) {
            // case 0 shares its branch with default, so any value outside 1 to 3 subscribes to
            // both audio and video, e.g. subscribeType 7 sets both flags true.
            case 0:
            default:
                channelMediaOptions.autoSubscribeAudio = true;
                channelMediaOptions.autoSubscribeVideo = true;
                break;
            case 1:
                channelMediaOptions.autoSubscribeAudio = true;
                channelMediaOptions.autoSubscribeVideo = false;
                break;
            case 2:
                channelMediaOptions.autoSubscribeAudio = false;
                channelMediaOptions.autoSubscribeVideo = true;
                break;
            case 3:
                channelMediaOptions.autoSubscribeAudio = false;
                channelMediaOptions.autoSubscribeVideo = false;
                break;
        }

        for (AGSubChannelInfo agSubChannelInfo : subChannelInfoMap.values()) {
            RtcChannel rtcChannel = agSubChannelInfo.getRtcChannel();
            String mToken = agSubChannelInfo.getmToken();
            int mLocalUid = agSubChannelInfo.getmLocalUid();
            // Each channel joins with its own stored token and uid, with null for the optional
            // info argument.
            int ret = rtcChannel.joinChannel(mToken, null, mLocalUid, channelMediaOptions);
            LogUtils.debug("partyline", "joinSubChannel: channel=" + rtcChannel.channelId() + ",id=" + mLocalUid + ",ret=" + ret);
        }
    }

    /**
     * Creates and joins in one step and returns true only when joinChannel returns 0. The entry is
     * stored even on a non-zero result, so a retry with the same id returns false until the
     * channel is left.
     */
    public boolean joinSubChannel(String channelId, String token, int localBroadcastUid, int subscribeType) {
        if (subChannelInfoMap.containsKey(channelId)) {
            LogUtils.error("partyline", "joinSubChannel: has joined, channelId = " + channelId);
            return false;
        }

        if (AGApi.getInstance().getmRtcEngine() == null) {
            LogUtils.error("partyline", "joinSubChannel: RtcEngine has not initialized yet, so return!");
            return false;
        }

        RtcChannel rtcChannel = AGApi.getInstance().getmRtcEngine().createRtcChannel(channelId);
        if (rtcChannel == null) {
            LogUtils.error("partyline", "joinSubChannel: create RtcChannel failed, so return!");
            return false;
        }

        rtcChannel.setRtcChannelEventHandler(this);
        rtcChannel.registerMediaMetadataObserver(this, IMetadataObserver.VIDEO_METADATA);

        ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();

        // Unlike the id-less overload, the default case here leaves both flags as new
        // ChannelMediaOptions() set them rather than forcing audio and video on.
        switch (subscribeType){
            case 0:
                channelMediaOptions.autoSubscribeAudio = true;
                channelMediaOptions.autoSubscribeVideo = true;
                break;
            case 1:
                channelMediaOptions.autoSubscribeAudio = true;
                channelMediaOptions.autoSubscribeVideo = false;
                break;
            case 2:
                channelMediaOptions.autoSubscribeAudio = false;
                channelMediaOptions.autoSubscribeVideo = true;
                break;
            case 3:
                channelMediaOptions.autoSubscribeAudio = false;
                channelMediaOptions.autoSubscribeVideo = false;
                break;
            default:
                break;
        }

        int ret = rtcChannel.joinChannel(token, null, localBroadcastUid, channelMediaOptions);
        LogUtils.debug("partyline", "joinSubChannel: channel=" + channelId + ",id=" + localBroadcastUid + ",option=" + subscribeType + ",ret=" + ret);

        subChannelInfoMap.put(channelId, new AGSubChannelInfo(localBroadcastUid, token, rtcChannel));

        return ret == 0;
    }

    /**
     * uid and volume go straight to adjustUserPlaybackSignalVolume with no range check; unknown or
     * empty ids do nothing.
     */
    public void adjustSubChannelUserVolume(String channelId, int uid, int volume) {

        if (TextUtils.isEmpty(channelId)){
            return;
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            if(agSubChannelInfo.getRtcChannel()!=null) {
                agSubChannelInfo.getRtcChannel().adjustUserPlaybackSignalVolume(uid, volume);
            }
        }
    }

    /**
     * Null or empty ids give false; otherwise true only while the channel has an entry.
     */
    public boolean containChannelIdInSubChannels(String channelId){
        if (TextUtils.isEmpty(channelId) || !subChannelInfoMap.containsKey(channelId))
            return false;
        return true;
    }

    /**
     * True only for a uid added by a join callback and not yet removed by an offline callback.
     */
    public boolean containUidInSubChannel(String channelId, Integer uid){
        if (TextUtils.isEmpty(channelId) || uid == null)
            return false;

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo !=null && agSubChannelInfo.getUidsList() != null) {
            return agSubChannelInfo.getUidsList().contains(uid);
        }

        return false;
    }

    public void leaveSubChannelByChannelId(String channelId){
        if (TextUtils.isEmpty(channelId))
            return;

        LogUtils.debug("partyline", "leaveSubChannelById: channelId = " + channelId);

        // The entry is removed before leaving, so callbacks for this channel after this point find
        // no entry. This leaves the channel and then calls destroy(), as
        // leaveAllSubChannels does.
        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.remove(channelId);
        if (agSubChannelInfo != null) {
            agSubChannelInfo.getRtcChannel().leaveChannel();
            agSubChannelInfo.getRtcChannel().destroy();
        }
    }

    /**
     * Leaves and destroys every channel before clearing the map; on an empty map nothing is
     * logged.
     */
    public void leaveAllSubChannels(){
        if (subChannelInfoMap.size() > 0) {
            for(AGSubChannelInfo agSubChannelInfo : subChannelInfoMap.values()){
                agSubChannelInfo.getRtcChannel().leaveChannel();
                agSubChannelInfo.getRtcChannel().destroy();
            }
            subChannelInfoMap.clear();
            LogUtils.debug("partyline", "leaveAllSubChannels: ");
        }
    }

    /**
     * Each entry becomes "id: [uids]" plus a newline, e.g. "room1: [12, 34]\n"; order follows
     * HashMap iteration, and an empty map gives "[]".
     */
    public String getAllSubChannelIds(){
        StringBuilder stringBuilder = new StringBuilder();

        if(subChannelInfoMap.size() == 0){
            return "[]";
        }

        for (Map.Entry<String, AGSubChannelInfo> entry : subChannelInfoMap.entrySet()) {
            stringBuilder.append(entry.getKey()).append(": ").append(entry.getValue().getUidsList()).append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Only sets the role; publishing or unpublishing follows in onClientRoleChanged when the
     * engine reports the change.
     */
    public void setSubChannelClientRole(String channelId, int role){
        if (TextUtils.isEmpty(channelId)){
            return;
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            agSubChannelInfo.getRtcChannel().setClientRole(role);
        }
    }

    // ------------------------ sub channel user operations -----------------
    public void muteSubChannelRemoteAudioStream(String channelId, Integer uid, boolean isMuted){
        LogUtils.debug("partyline", "muteSubChannelRemoteAudioStream: channelId=" + channelId + ",uid=" + uid + ",isMuted=" +isMuted);

        if (TextUtils.isEmpty(channelId) || uid == null){
            return;
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            // A uid not yet in the list, for example before its join callback, is ignored without
            // a log.
            if (agSubChannelInfo.getUidsList().contains(uid)) {
                agSubChannelInfo.getRtcChannel().muteRemoteAudioStream(uid, isMuted);
            }
        }
    }

    public void muteSubChannelRemoteVideoStream(String channelId, Integer uid, boolean isMuted){
        LogUtils.debug("partyline", "muteSubChannelRemoteVideoStream: channelId=" + channelId + ",uid=" + uid + ",isMuted=" +isMuted);

        if (TextUtils.isEmpty(channelId) || uid == null){
            return;
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            // As with audio, only uids already recorded for this channel are muted or unmuted.
            if (agSubChannelInfo.getUidsList().contains(uid)) {
                agSubChannelInfo.getRtcChannel().muteRemoteVideoStream(uid, isMuted);
            }
        }
    }

    public void muteSubChannelAllRemoteAudioStream(String channelId, boolean isMuted){
        LogUtils.debug("partyline", "muteSubChannelAllRemoteAudioStream: channelId=" + channelId + ",isMuted=" + isMuted);

        if (TextUtils.isEmpty(channelId)){
            return;
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            // Applies to every remote stream in the channel, whether or not the uid is in
            // uidsList.
            agSubChannelInfo.getRtcChannel().muteAllRemoteAudioStreams(isMuted);
        }
    }

    /**
     * Walks every sub channel and applies isOtherUidMuted to each recorded uid except specialUid,
     * e.g. specialUid 5 with lists [5, 7] and [8] mutes or unmutes 7 and 8 and leaves 5 as it was.
     */
    public void muteSubChannelRemoteAudioStreamExceptSpecialUid(int specialUid, boolean isOtherUidMuted){
        LogUtils.debug("partyline", "muteSubChannelRemoteAudioStreamExceptSpecialUid: specialUid="+ specialUid + ",isOtherUidMuted=" +isOtherUidMuted);

        if (subChannelInfoMap.size() == 0) {
            return;
        }

        for(AGSubChannelInfo agSubChannelInfo : subChannelInfoMap.values()){
            List<Integer> uidsList = agSubChannelInfo.getUidsList();
            for (Integer currentUid : uidsList) {
                if (currentUid.intValue() == specialUid) {
                    continue;
                }
                agSubChannelInfo.getRtcChannel().muteRemoteAudioStream(currentUid, isOtherUidMuted);
            }
        }
    }

    public void muteSubChannelAllRemoteVideoStream(String channelId, boolean isMuted){
        LogUtils.debug("partyline", "muteSubChannelAllRemoteVideoStream: channelId=" + channelId + ",isMuted=" + isMuted);

        if (TextUtils.isEmpty(channelId)){
            return;
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            // Covers all remote video in the channel regardless of uidsList.
            agSubChannelInfo.getRtcChannel().muteAllRemoteVideoStreams(isMuted);
        }
    }

    @Override
    public void onChannelError(RtcChannel rtcChannel, int error) {
        // Errors are only logged; the entry stays in the map.
        LogUtils.error("partyline", "onSubChannelError: channelId=" + rtcChannel.channelId() + ",err=" + error);
    }

    @Override
    public void onJoinChannelSuccess(RtcChannel rtcChannel, int uid, int elapsed) {
        LogUtils.debug("partyline", "onJoinSubChannelSuccess: channelId=" + rtcChannel.channelId() + ",uid=" + uid);
        // Stores this sub channel's local uid on AGApi and adds it to the channel's own uidsList,
        // so it is among the uids that muteSubChannelRemoteAudioStreamExceptSpecialUid walks.
        AGApi.getInstance().setLocalUid(uid);
        notifySubChannelUserJoined(rtcChannel, uid);
    }

    @Override
    public void onUserJoined(RtcChannel rtcChannel, int uid, int elapsed) {
        LogUtils.debug("partyline", "onSubChannelUserJoined: channelId=" + rtcChannel.channelId() + ",uid=" + uid);
        notifySubChannelUserJoined(rtcChannel, uid);
    }

    @Override
    public void onRemoteAudioStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {
        LogUtils.debug("partyline", "onSubChannelRemoteAudioStateChanged: uid=" + uid + ",state=" + state + ",reason=" + reason);
        // State 0 with reason 5 posts muted=true only for the current program uid, state 1 with
        // reason 0 posts a starting event with the channel id, state 2 posts muted=false for any
        // uid, and other states post nothing.
        switch (state) {
            case 0: // stopped
                if (reason == 5) { // remote muted
                    EventBus eventBus = EventBusHelper.getInstance().getEventBus();
                    if(eventBus !=null){
                        if (uid == AGApi.getInstance().getCurrentPgmUid())
                            eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_AUDIO_MUTED_STATE, true));
                    }
                }
                break;

            case 1: // starting
                if (reason == 0) {
                    EventBus eventBus = EventBusHelper.getInstance().getEventBus();
                    if(eventBus !=null){
                        eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_AUDIO_STARTING, rtcChannel.channelId()));
                    }
                }
                break;

            case 2: // decoding
                EventBus eventBus = EventBusHelper.getInstance().getEventBus();
                if(eventBus !=null){
                    eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_AUDIO_MUTED_STATE, false));
                }
                break;
        }
    }

    @Override
    public void onRemoteVideoStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {
        LogUtils.debug("partyline", "onSubChannelRemoteVideoStateChanged: uid=" + uid + ",state=" + state + ",reason=" + reason);

        // States 1 and 2 post muted=false for any uid; state 0 with reason 5 posts muted=true only
        // for the current program uid; other combinations post nothing.
        switch (state) {
            case 1: // starting
            case 2: // decoding
                EventBus eventBus = EventBusHelper.getInstance().getEventBus();
                if(eventBus !=null){
                    eventBus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_VIDEO_MUTED_STATE, false));
                }
                break;
            case 0: // stopped
                if (reason == 5) { // remote muted
                    EventBus eventBus2 = EventBusHelper.getInstance().getEventBus();
                    if(eventBus2 !=null){
                        if (uid == AGApi.getInstance().getCurrentPgmUid())
                            eventBus2.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_VIDEO_MUTED_STATE, true));
                    }
                }
                break;
        }
    }

    @Override
    public void onUserOffline(RtcChannel rtcChannel, int uid, int reason) {
        LogUtils.debug("partyline", "onSubChannelUserOffline: channelId=" + rtcChannel.channelId() + ",uid=" + uid);
        // The offline reason is not used; every offline report removes the uid the same way.
        notifySubChannelUserOffline(rtcChannel, uid);
    }

    @Override
    public void onClientRoleChanged(RtcChannel rtcChannel, int oldRole, int newRole) {
        LogUtils.debug("partyline", "onSubChannelClientRoleChanged: channelId=" + rtcChannel.channelId() + ",old=" + oldRole + ",new=" + newRole);

        // Nothing happens once the entry is removed, e.g. after leaveSubChannelByChannelId.
        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(rtcChannel.channelId());
        if (agSubChannelInfo != null) {
            // Role 1 publishes and any other value unpublishes; both results are logged at error
            // level regardless of outcome.
            if (newRole == 1/*CLIENT_ROLE_BROADCASTER*/) {
                int result = agSubChannelInfo.getRtcChannel().publish();
                LogUtils.error("partyline", "onSubChannelClientRoleChanged: publish result = " + result);
            } else {
                int result = agSubChannelInfo.getRtcChannel().unpublish();
                LogUtils.error("partyline", "onSubChannelClientRoleChanged: unpublish result = " + result);
            }

            EventBus eventBus2 = EventBusHelper.getInstance().getEventBus();
            if(eventBus2 !=null){
                // The event carries the entry's stored local uid and the new role as its payload.
                eventBus2.post(new AGMessageBean(agSubChannelInfo.getmLocalUid(), AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_CLIENT_ROLE_CHANGED, newRole));
            }
        }
    }

    // ------------------------ sub channel metadata observer impl -----------------

    @Override
    public int getMaxMetadataSize() {
        // Caps each metadata packet at 1024 bytes.
        return 1024;
    }

    @Override
    public byte[] onReadyToSendMetadata(long timeStampMs) {
        // No channel id is passed, so every sub channel sends whatever AGApi returns at that
        // moment.
        return AGApi.getInstance().sendMetadata();
    }

    @Override
    public void onMetadataReceived(byte[] buffer, int uid, long timeStampMs) {
        // Received metadata goes to AGApi with the sender uid but without the channel it came on.
        AGApi.getInstance().receiveMetadata(buffer, uid);
    }
}
