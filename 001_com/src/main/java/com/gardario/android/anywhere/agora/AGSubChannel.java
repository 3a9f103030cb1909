/*
 * Tracks the Agora RTC sub-channels joined through extra connections, keyed by channel id, and
 * turns engine callbacks for those connections into EventBus messages. joinSubChannel joins as
 * audience through joinChannelEx and attaches a handler that only serves that connection. The
 * handler passes its callbacks to the private notify methods, which update the shared map's uid
 * lists and post AGMessageBean events. Public methods look up the stored AGSubChannelInfo, build
 * an RtcConnection from the channel id and local uid, and issue the matching Ex call for volume,
 * muting, media options or leaving. Entries are added only on a successful join and removed on
 * leave, so most operations do nothing for a channel that is not in the map. The HashMap is shared
 * by callers and engine callbacks with no locking.
 */
package com.gardario.android.anywhere.agora;

import android.text.TextUtils;

import app.system.EventBusHolder;

import app.util.LogUtil;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AGSubChannel {
    /**
     * Maps sub-channel id to its state: local uid, client role and the uids recorded as joined.
     * Remote uids enter the list only through notifySubChannelUserJoined and leave only through
     * notifySubChannelUserOffline.
     */
    private final Map<String, AGSubChannelInfo> subChannelInfoMap;

    private AGSubChannel() {
        subChannelInfoMap = new HashMap<>();
    }

    /**
     * Holder idiom: INSTANCE is built when INNER is first loaded, which happens on the first
     * getInstance call, and JVM class initialisation runs only once.
     */
    private static class INNER {
        private static final AGSubChannel INSTANCE = new AGSubChannel();
    }

    public static AGSubChannel getInstance() {
        return AGSubChannel.INNER.INSTANCE;
    }

    /*
    **************************** 子频道内部处理 ****************************
     */
    private void notifySubChannelRemoteAudioStateChanged(String mChannelId, int uid, int state, int reason) {
        // Three states post events: state 1 with reason 0 posts AUDIO_STARTING with the channel
        // id, state 2 posts muted=false, and state 0 with reason 5 posts muted=true. Any other
        // state or reason posts nothing. Each post also needs the uid in the channel's list, so
        // audio events for a user not yet recorded as joined are dropped.
        switch (state) {
            case 1:
                // 远端音频流开始接收
                if (0 == reason) {
                    EventBus bus = EventBusHolder.getInstance().getBus();
                    if (null != bus) {
                        if (containUidInSubChannel(mChannelId, uid)) {
                            bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_AUDIO_STARTING, mChannelId));
                        }
                    }
                }
                break;

            case 2:
                // 远端音频流正在解码播放
                EventBus busUnmuted = EventBusHolder.getInstance().getBus();
                if (null != busUnmuted) {
                    if (containUidInSubChannel(mChannelId, uid)) {
                        busUnmuted.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_AUDIO_MUTED_STATE, false));
                    }
                }
                break;

            case 0:
                // 远端音频流已停止接收
                if (5 == reason) {
                    // 远端用户挂在当前频道并停止发送语音流
                    EventBus bus = EventBusHolder.getInstance().getBus();
                    if (null != bus) {
                        if (containUidInSubChannel(mChannelId, uid)) {
                            bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_AUDIO_MUTED_STATE, true));
                        }
                    }
                }
                break;
        }
    }


    private void notifySubChannelRemoteVideoStateChanged(String mChannelId, int uid, int state, int reason) {
        // State 1 falls through into state 2 on purpose. Example in channel mode 13: uid 42
        // reports state 1, so 42 is added to the list and USER_JOINED is posted, then the same uid
        // passes the list check and VIDEO_MUTED_STATE false is posted.
        switch (state) {
            case 1:
                //远端视频流接收解码正常，连接成功
                if (13 == AGApi.getInstance().getChannelMode()) {
                    notifySubChannelUserJoined(mChannelId, uid);
                }
                // fall through

            case 2:
                // 远端视频流正在解码播放
                EventBus bus = EventBusHolder.getInstance().getBus();
                if (null != bus) {
                    if (containUidInSubChannel(mChannelId, uid)) {
                        bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_VIDEO_MUTED_STATE, false));
                    }
                }
                break;

            case 0:
                // 远端视频流已停止接收
                if (5 == reason) {
                    // 远端用户挂在当前频道并停止发送视频流
                    EventBus busMuted = EventBusHolder.getInstance().getBus();
                    if (null != busMuted) {
                        if (containUidInSubChannel(mChannelId, uid)) {
                            busMuted.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_REMOTE_VIDEO_MUTED_STATE, true));
                        }
                    }
                }
                break;

        }

    }


    /**
     * Integer parameter, so contains and add use boxed equality. A uid already in the list returns
     * before posting, so USER_JOINED is sent at most once per stay. An example is a uid reported
     * by both onUserJoined and a video state 1 callback. For a channel not in the map the list is
     * not touched but the event is still posted.
     */
    private void notifySubChannelUserJoined(String currentChannelId, Integer uid) {
        // 更新uidsList
        AGSubChannelInfo subChannelInfo = subChannelInfoMap.get(currentChannelId);
        if (subChannelInfo != null) {
            if (!subChannelInfo.getUidsList().contains(uid)) {
                subChannelInfo.getUidsList().add(uid);
            } else {
                return;
            }
        }

        EventBus bus = EventBusHolder.getInstance().getBus();
        if (null != bus) {
            bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_USER_JOINED, currentChannelId));
        }
    }


    /**
     * The uid is boxed as Integer so remove drops the matching element through
     * List.remove(Object); an int argument would instead remove by index. Remote audio and video
     * mutes for the uid are then cleared on this connection. USER_LEFT is posted with a null
     * payload even when the channel is unknown.
     */
    private void notifySubChannelUserOffline(String currentChannelId, Integer uid) {
        // 更新uidsList
        AGSubChannelInfo subChannelInfo = subChannelInfoMap.get(currentChannelId);
        if (subChannelInfo != null) {
            subChannelInfo.getUidsList().remove(uid);
            // 取消对该用户音视频流的静音
            RtcConnection rtcConnection = new RtcConnection(currentChannelId, subChannelInfo.getmLocalUid());
            AGApi.getInstance().getmRtcEngine().muteRemoteAudioStreamEx(uid, false, rtcConnection);
            AGApi.getInstance().getmRtcEngine().muteRemoteVideoStreamEx(uid, false, rtcConnection);

        }

        EventBus bus = EventBusHolder.getInstance().getBus();
        if (null != bus) {
            bus.post(new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_USER_LEFT, null));
        }
    }


    /**
     * Storing the new role matters because the local mute methods act only on entries whose role
     * is 1. Role 1 is logged as broadcaster and any other value as audience. The event carries the
     * channel's local uid and the new role; an unknown channel id produces no log and no event.
     */
    private void notifySubChannelClientRoleChanged(String channelId, int oldClientRole, int newClientRole) {
        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            agSubChannelInfo.setRole(newClientRole);

            if (newClientRole == 1) {
                LogUtil.logInfo("partyline", "onSubChannelClientRoleChanged: BROADCASTER");
            } else {
                LogUtil.logInfo("partyline", "onSubChannelClientRoleChanged: AUDIENCE");
            }

            EventBus bus = EventBusHolder.getInstance().getBus();
            if (null != bus) {
                bus.post(new AGMessageBean(agSubChannelInfo.getmLocalUid(), AGEventBusMsgType.AG_MSG_TYPE_SUB_CHANNEL_CLIENT_ROLE_CHANGED, newClientRole));
            }


        }


    }


    /*
    **************************** 子频道操作 joinSubChannel/leaveSubChannel ****************************
     */

    // 进入子频道
    public boolean joinSubChannel(String subChannelId, String subChannelToken, int subChannelLocalId, int subscribeType) {
        // Duplicate ids are rejected. The entry is stored below only when joinChannelEx returns 0,
        // so a failed join can be retried for the same id.
        if (subChannelInfoMap.containsKey(subChannelId)) {
            LogUtil.logDebugWithTag("partyline", "joinSubChannel: has joined, channelId = " + subChannelId);
            return false;
        }

        // 先判断RtcEngine还在不在
        if (AGApi.getInstance().getmRtcEngine() == null) {
            LogUtil.logDebugWithTag("partyline", "joinSubChannel: RtcEngine has not initialized yet, so return!");
            return false;
        }

        // 以观众角色(2)加入
        ChannelMediaOptions channelMediaOptions = createChannelMediaOptions(2, subscribeType);
        // The handler object is bound to this one RtcConnection. Its callbacks therefore always
        // refer to this sub-channel, though it learns the channel id only in onJoinChannelSuccess.
        // The Agora SDK returns 0 when the join request is accepted and a negative error code
        // otherwise.
        int ret = AGApi.getInstance().getmRtcEngine().joinChannelEx(subChannelToken, new RtcConnection(subChannelId, subChannelLocalId), channelMediaOptions, new IRtcEngineEventHandler() {


            // Both stay at their defaults, null and 0, until onJoinChannelSuccess sets them. Any
            // callback that arrives earlier passes a null channel id, which the notify methods
            // treat as an unknown channel.
            private String channelId;
            private int localUid;

            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                LogUtil.logInfo("partyline", "onSubChannelJoinSuccess: channelId=" + channel + ",uid=" + uid);
                localUid = uid;
                channelId = channel;
                // Overwrites the local uid kept by AGApi with the uid of this sub-channel
                // connection.
                AGApi.getInstance().setLocalUid(uid);
                // Records the local uid in the channel's own uid list. The lists therefore include
                // this client as well as remote users, which is why
                // muteSubChannelRemoteAudioStreamWithUid skips the entry's local uid.
                notifySubChannelUserJoined(channel, uid);


            }

            @Override
            public void onClientRoleChanged(int oldRole, int newRole, ClientRoleOptions newRoleOptions) {
                LogUtil.logInfo("partyline", "onSubChannelClientRoleChanged: channelId=" + channelId + ",old=" + oldRole + ",new=" + newRole);
                notifySubChannelClientRoleChanged(channelId, oldRole, newRole);
            }

            @Override
            public void onUserJoined(int uid, int elapsed) {
                LogUtil.logInfo("partyline", "onSubChannelUserJoined: channelId=" + channelId + ",uid=" + uid);
                // Mode 13 is left to the video state 1 path so that each user is recorded from one
                // place.
                if (13 != AGApi.getInstance().getChannelMode()) {
                    notifySubChannelUserJoined(channelId, uid);
                }
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                LogUtil.logInfo("partyline", "onSubChannelUserOffline: channelId=" + channelId + ",uid=" + uid);
                notifySubChannelUserOffline(channelId, uid);
            }


            @Override
            public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
                LogUtil.logInfo("partyline", "onSubChannelRemoteAudioStateChanged: uid=" + uid + ",state=" + state + ",reason=" + reason);
                notifySubChannelRemoteAudioStateChanged(channelId, uid, state, reason);
            }


            @Override
            public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
                LogUtil.logInfo("partyline", "onSubChannelRemoteVideoStateChanged: uid=" + uid + ",state=" + state + ",reason=" + reason);
                notifySubChannelRemoteVideoStateChanged(channelId, uid, state, reason);
            }


        });
        LogUtil.logInfo("partyline", "joinSubChannel: channel=" + subChannelId + ",id=" + subChannelLocalId + ",ret=" + ret);

        // Built even when the join fails, but only stored when ret is 0.
        AGSubChannelInfo subChannelInfo = new AGSubChannelInfo(subChannelToken, subChannelId, subChannelLocalId);
        if (ret == 0) {
            subChannelInfoMap.put(subChannelId, subChannelInfo);
        }
        return ret == 0;
    }

    /*
    **************************** 子频道操作 ****************************
     */

    // 调节子频道用户音量
    public void adjustSubChannelUserVolume(String channelId, int uid, int volume) {

        // Empty ids and channels not in the map are ignored with no error.
        if (TextUtils.isEmpty(channelId)) {
            return;
        }


        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            RtcConnection rtcConnection = new RtcConnection(channelId, agSubChannelInfo.getmLocalUid());
            AGApi.getInstance().getmRtcEngine().adjustUserPlaybackSignalVolumeEx(uid, volume, rtcConnection);
        }
    }


    // 当前是否在子频道内 Boolean
    public boolean containChannelIdInSubChannels(String channelId) {
        // Null or empty ids return false before the map is touched.
        if (TextUtils.isEmpty(channelId)) {
            return false;
        }

        return subChannelInfoMap.containsKey(channelId);
    }

    // 当前在子频道内并包含 partyLineJoinedUser，不在就返回false
    public boolean containUidInSubChannel(String mSubChannelId, Integer partyLineJoinedUser) {
        // Returns false for an empty id, a null uid or an unknown channel, so the notify methods
        // use it as a guard against events for unrecorded users.
        if (TextUtils.isEmpty(mSubChannelId) || partyLineJoinedUser == null) {
            return false;
        }

        AGSubChannelInfo subChannelInfo = subChannelInfoMap.get(mSubChannelId);
        if (subChannelInfo == null || subChannelInfo.getUidsList() == null) {
            return false;
        }
        return subChannelInfo.getUidsList().contains(partyLineJoinedUser);
    }


    // 离开某个子频道 leave current subChannel
    public void leaveSubChannelByChannelId(String currentSubChannelId) {
        if (TextUtils.isEmpty(currentSubChannelId)) {
            return;
        }


        // The entry is removed before leaveChannelEx is called, so any callback fired by the leave
        // no longer finds the channel. The role reset on the detached object has no effect on
        // later lookups.
        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.remove(currentSubChannelId);
        if (agSubChannelInfo != null) {
            agSubChannelInfo.setRole(2);
            RtcConnection rtcConnection = new RtcConnection(currentSubChannelId, agSubChannelInfo.getmLocalUid());
            LogUtil.logInfo("partyline", "leaveSubChannelById: channelId = " + currentSubChannelId);

            AGApi.getInstance().getmRtcEngine().leaveChannelEx(rtcConnection);
        }
    }

    // 离开所有子频道 leave all subChannel
    public void leaveAllSubChannels() {
        //离开子频道，改变用户角色
        if (subChannelInfoMap.size() > 0) {
            // The map is cleared only after the loop ends; removing entries inside a for-each over
            // values() would throw ConcurrentModificationException.
            for (AGSubChannelInfo subChannelInfo : subChannelInfoMap.values()) {
                subChannelInfo.setRole(2);
                RtcConnection rtcConnection = new RtcConnection(subChannelInfo.getmChannelId(), subChannelInfo.getmLocalUid());
                AGApi.getInstance().getmRtcEngine().leaveChannelEx(rtcConnection);

            }
            subChannelInfoMap.clear();

            LogUtil.logInfo("partyline", "leaveAllSubChannels: ");
        }
    }

    // 获得所有子频道 channelId:List 集合
    public String getAllSubChannelIds() {
        StringBuilder sbSubChannel = new StringBuilder();
        // An empty map gives "[]". Otherwise the result has one "id: [uids]" line per channel,
        // such as "room1: [42, 7]\n", in HashMap order, which is not stable.
        if (subChannelInfoMap.size() == 0) {
            return "[]";
        }

        for (Map.Entry<String, AGSubChannelInfo> entry : subChannelInfoMap.entrySet()) {
            sbSubChannel.append(entry.getKey()).append(": ").append(entry.getValue().getUidsList()).append("\n");

        }
        return sbSubChannel.toString();
    }

    // 创建channelMediaOptions
    public ChannelMediaOptions createChannelMediaOptions(int role, int subscribeType) {
        ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
        channelMediaOptions.clientRoleType = role;
        channelMediaOptions.publishCustomVideoTrack = false;
        channelMediaOptions.publishCustomAudioTrack = false;
        // subscribeType 0 subscribes to both audio and video, 1 to audio only, 2 to video only and
        // 3 to neither. Any other value leaves both flags at the SDK defaults.
        switch (subscribeType) {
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

        return channelMediaOptions;
    }

    /**
     * 传入角色，创建对应角色的ChannelMediaOptions
     *
     * @param role 角色
     */
    public ChannelMediaOptions createChannelMediaOptions(int role) {

        // Passes subscribeType 0, so both audio and video are auto-subscribed.
        return createChannelMediaOptions(role, 0);
    }

    /**
     * 更新子频道的MediaOptions
     */
    public void updateSubChannelMediaOptions(String channelId, int role) {

        if (TextUtils.isEmpty(channelId)) {
            return;
        }
        // MediaOptions
        ChannelMediaOptions channelMediaOptions;

        // Role 1 takes AGApi's option builder. Any other role becomes audience (2) with both
        // streams subscribed. The stored role is not changed here; it is updated only when
        // onClientRoleChanged arrives.
        if (role == 1) {
            channelMediaOptions = AGApi.getInstance().createChannelMediaOptions(1);
        } else {
            channelMediaOptions = createChannelMediaOptions(2);
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(channelId);
        if (agSubChannelInfo != null) {
            RtcConnection rtcConnection = new RtcConnection(channelId, agSubChannelInfo.getmLocalUid());
            AGApi.getInstance().getmRtcEngine().updateChannelMediaOptionsEx(channelMediaOptions, rtcConnection);
        }

        // Logs even when the channel is unknown and no update was sent.
        LogUtil.logDebugWithTag("partyline", "updateSubChannelMediaOptions: channelId = " + channelId + ", role = " + role + ", " + "options = " + channelMediaOptions);
    }


    /**
     * 设置所有子频道本地音频流静音
     */
    public void muteSubChannelLocalAudioStream(boolean isMuted) {
        if (subChannelInfoMap.size() > 0) {
            for (AGSubChannelInfo agSubChannelInfo : subChannelInfoMap.values()) {
                // Only broadcaster entries (role 1) get the call, because only they publish local
                // streams; audience entries are skipped.
                if (agSubChannelInfo.getRole() == 1) {
                    RtcConnection rtcConnection = new RtcConnection(agSubChannelInfo.getmChannelId(), agSubChannelInfo.getmLocalUid());
                    LogUtil.logInfo("partyline", "muteSubChannelLocalAudioStream: isMuted=" + isMuted + ", rtcConnection = " + rtcConnection);
                    AGApi.getInstance().getmRtcEngine().muteLocalAudioStreamEx(isMuted, rtcConnection);
                }
            }
        }
    }

    /**
     * 设置所有子频道本地视频流静音
     */
    public void muteSubChannelLocalVideoStream(boolean isMuted) {
        if (subChannelInfoMap.size() > 0) {
            for (AGSubChannelInfo agSubChannelInfo : subChannelInfoMap.values()) {
                if (agSubChannelInfo.getRole() == 1) {
                    RtcConnection rtcConnection = new RtcConnection(agSubChannelInfo.getmChannelId(), agSubChannelInfo.getmLocalUid());
                    LogUtil.logInfo("partyline", "muteSubChannelLocalVideoStream: isMuted=" + isMuted + ", rtcConnection = " + rtcConnection);
                    AGApi.getInstance().getmRtcEngine().muteLocalVideoStreamEx(isMuted, rtcConnection);
                }
            }
        }
    }

    /**
     * 在所有子频道中静音列表内用户的音频
     */
    public void muteSubChannelUidsListInCommentator(List<Integer> uidsList) {
        // Every uid is muted on every sub-channel, whether or not that channel lists it. Example:
        // 2 uids and 3 channels give 6 muteRemoteAudioStreamEx calls.
        if (uidsList.isEmpty() || subChannelInfoMap.isEmpty()) {
            return;
        }
        for (Integer uid : uidsList) {
            for (Map.Entry<String, AGSubChannelInfo> entry : subChannelInfoMap.entrySet()) {
                String channel = entry.getKey();
                AGSubChannelInfo agSubChannelInfo = entry.getValue();
                if (agSubChannelInfo != null) {
                    RtcConnection rtcConnection = new RtcConnection(channel, agSubChannelInfo.getmLocalUid());
                    LogUtil.logInfo("partyline", "muteSubChannelUidsListInCommentator: uid=" + uid + ", rtcConnection = " + rtcConnection);
                    AGApi.getInstance().getmRtcEngine().muteRemoteAudioStreamEx(uid, true, rtcConnection);
                }
            }
        }
    }


    /**
     * 设置 subChannel 中 某人静音/取消静音
     */
    public void muteSubChannelRemoteAudioStream(String mChannelId, Integer peerLineUid, boolean isMuted) {
        if (TextUtils.isEmpty(mChannelId) || peerLineUid == null) {
            return;
        }


        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(mChannelId);
        // Only uids already recorded for this channel are muted or unmuted; others are ignored
        // with no log.
        if (agSubChannelInfo != null && agSubChannelInfo.getUidsList().contains(peerLineUid)) {
            RtcConnection rtcConnection = new RtcConnection(mChannelId, agSubChannelInfo.getmLocalUid());
            LogUtil.logInfo("partyline", "muteSubChannelRemoteAudioStream: channelId=" + mChannelId + ",uid=" + peerLineUid + ",isMuted=" + isMuted + ", rtcConnection = " + rtcConnection);
            AGApi.getInstance().getmRtcEngine().muteRemoteAudioStreamEx(peerLineUid, isMuted, rtcConnection);
        }

    }

    /**
     * 设置 subChannel 中 某人静画/取消静画
     */
    public void muteSubChannelRemoteVideoStream(String mChannelId, Integer peerLineUid, boolean isMuted) {
        if (TextUtils.isEmpty(mChannelId) || peerLineUid == null) {
            return;
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(mChannelId);
        // Same guard as the audio version: the channel must exist and list the uid.
        if (agSubChannelInfo != null && agSubChannelInfo.getUidsList().contains(peerLineUid)) {
            RtcConnection rtcConnection = new RtcConnection(mChannelId, agSubChannelInfo.getmLocalUid());
            LogUtil.logInfo("partyline", "muteSubChannelRemoteVideoStream: channelId=" + mChannelId + ",uid=" + peerLineUid + ",isMuted=" + isMuted + ", rtcConnection = " + rtcConnection);
            AGApi.getInstance().getmRtcEngine().muteRemoteVideoStreamEx(peerLineUid, isMuted, rtcConnection);
        }
    }

    /**
     * 设置指定子频道所有远端音频流静音
     */
    public void muteSubChannelAllRemoteAudioStream(String mChannelId, boolean isMuted) {
        if (TextUtils.isEmpty(mChannelId)) {
            return;
        }


        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(mChannelId);
        if (agSubChannelInfo != null) {
            RtcConnection rtcConnection = new RtcConnection(mChannelId, agSubChannelInfo.getmLocalUid());
            LogUtil.logInfo("partyline", "muteSubChannelAllRemoteAudioStream: channelId=" + mChannelId + ",isMuted=" + isMuted + ", rtcConnection = " + rtcConnection);
            // Applies to every remote audio stream on the connection, not just the uids in the
            // list.
            AGApi.getInstance().getmRtcEngine().muteAllRemoteAudioStreamsEx(isMuted, rtcConnection);
        }
    }

    /**
     * 设置所有子频道中除指定uid以外的远端音频流静音状态
     */
    public void muteSubChannelRemoteAudioStreamExceptSpecialUid(int localUid, boolean isOtherUidMuted) {
        if (subChannelInfoMap.size() == 0) {
            return;
        }

        for (AGSubChannelInfo agSubChannelInfo : subChannelInfoMap.values()) {
            for (Integer uid : agSubChannelInfo.getUidsList()) {
                // uid is an Integer compared with an int, so it is unboxed and compared by value.
                // The channel's own local uid is in the list too, so it also gets the call unless
                // it equals localUid.
                if (uid != localUid) {
                    RtcConnection rtcConnection = new RtcConnection(agSubChannelInfo.getmChannelId(), agSubChannelInfo.getmLocalUid());
                    LogUtil.logInfo("partyline", "muteSubChannelRemoteAudioStreamExceptSpecialUid: specialUid=" + localUid + ",isOtherUidMuted=" + isOtherUidMuted + ", rtcConnection = " + rtcConnection);
                    AGApi.getInstance().getmRtcEngine().muteRemoteAudioStreamEx(uid, isOtherUidMuted, rtcConnection);
                }
            }
        }
    }

    /**
     * 只设置指定uid的远端音频流静音状态
     */
    public void muteSubChannelRemoteAudioStreamWithUid(int localUid, boolean isOtherUidMuted) {
        if (subChannelInfoMap.size() == 0) {
            return;
        }

        for (AGSubChannelInfo agSubChannelInfo : subChannelInfoMap.values()) {
            for (Integer uid : agSubChannelInfo.getUidsList()) {
                // 跳过本频道的本地uid，只处理指定uid
                if (uid != agSubChannelInfo.getmLocalUid() && uid == localUid) {
                    RtcConnection rtcConnection = new RtcConnection(agSubChannelInfo.getmChannelId(), agSubChannelInfo.getmLocalUid());
                    LogUtil.logInfo("partyline", "muteSubChannelRemoteAudioStreamWithUid: specialUid=" + localUid + ",isOtherUidMuted=" + isOtherUidMuted + ", rtcConnection = " + rtcConnection);
                    AGApi.getInstance().getmRtcEngine().muteRemoteAudioStreamEx(uid, isOtherUidMuted, rtcConnection);
                }
            }
        }
    }

    /**
     * 设置所有子频道远端视频流静画
     */
    public void muteSubChannelAllRemoteVideoStream(boolean isAllRemoteVideoMuted) {
        // Logged before the empty check, so the call is logged even when there are no
        // sub-channels.
        LogUtil.logInfo("partyline", "muteSubChannelAllRemoteVideoStream: isMuted=" + isAllRemoteVideoMuted);
        if (subChannelInfoMap.size() == 0) {
            return;
        }

        for (String mChannel : subChannelInfoMap.keySet()) {
            // Delegates per key. The overload's map lookup always finds the entry because the key
            // comes from the same map.
            muteSubChannelAllRemoteVideoStream(mChannel, isAllRemoteVideoMuted);
        }
    }


    public void muteSubChannelAllRemoteVideoStream(String mChannelId, boolean isMuted) {


        if (TextUtils.isEmpty(mChannelId)) {
            return;
        }

        AGSubChannelInfo agSubChannelInfo = subChannelInfoMap.get(mChannelId);
        if (agSubChannelInfo != null) {
            RtcConnection rtcConnection = new RtcConnection(mChannelId, agSubChannelInfo.getmLocalUid());
            LogUtil.logInfo("partyline", "muteSubChannelAllRemoteVideoStream: channelId=" + mChannelId + ",isMuted=" + isMuted + ", rtcConnection = " + rtcConnection);
            AGApi.getInstance().getmRtcEngine().muteAllRemoteVideoStreamsEx(isMuted, rtcConnection);
        }
    }


}
