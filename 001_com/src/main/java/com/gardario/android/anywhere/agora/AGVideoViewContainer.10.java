package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.chat.views.RtmChatDialog;
import com.gardario.android.anywhere.agora.commentator.PartylineTalkbackStatus;
import com.gardario.android.anywhere.agora.commentator.QueryGroupTalkMarkResult;
import com.gardario.android.anywhere.agora.commentator.TalkbackTypeBean;
import app.util.LogUtil;
import app.util.SpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A layout holding the party video items and controls. Per-uid state lives in mUidsList and is
 * drawn into the items in mShowUidsMap.
 */
public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener,
        RtmEventHandler.RtmMessageListener,
        ILoginView, IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener,
        AGVideoViewItem.OnShowCenterNickName {

    // UI
    private Context mContext;
    private AGVideoViewItem agLocalVideoViewItem;
    private int agoraViewItemWidth;
    private int agoraViewItemHeight;
    private ConstraintLayout mMainWindowLayout;
    private AGVideoViewItem agPipVideoViewItem;
    private ImageView ivChat;
    private AGVideoViewItem agVideoViewItem7;
    private AGVideoViewItem agQuestionerVideoViewItem;
    private AGVideoViewItem agSpeakerVideoViewItem;
    private GridLayout agoraVideoLayout;
    private ScrollView mAgoraRightControlLayout;
    private RtmChatDialog rtmChatDialog;

    /**
     * mUidsList holds the per-uid state, and mShowUidsMap holds the item each uid is drawn in.
     * Insertion order is kept in both.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());

    private int currentPage = 1;
    private int totalPages = 1;
    private int privateRtilCode = -1;
    private int crewRtilCode = -1;
    private int currentPgmVolume = 0;
    private int speakerUid = -1;
    private int questionSpeakerUid = -1;
    private int shareScreenUid = -1;

    private boolean isShowingPgm = false;
    private boolean isSelfInPrivateConversation = false;
    private boolean isInGalleryMode = false;
    private boolean enterFullScreenMode = false;

    private boolean externalOutput = false;
    private boolean mEnableFreeTalk = false;
    private String externalOutputParty;
    private String mOutputSourceType;
    private String broadcasterNickName;
    private String publicSpeakerNickName;

    private OnLeaveChannelListener mOnLeaveChannelListener;
    private boolean lockPublicTextChat;

    public interface OnLeaveChannelListener {

        void onLeave(int uid);

        void onSwitchToMainWindow();

        void onControlScreenShare();

        void onRefreshAudioIcon();

        void onHostDelete();

        void onHostEndParty(String operatorName, boolean quit);

        void onMarkClick();

        void onPushStreamClick();
    }

    /**
     * Every uid is reported unmuted. A value above zero sets the empty flag.
     */
    public void changeRemoteAudioStatus(HashMap<Integer, Integer> uidList) {
        for (Map.Entry<Integer, Integer> entry : uidList.entrySet()) {
            showRemoteAudioStatus(entry.getKey(), false, entry.getValue() > 0);
        }
    }

    /**
     * The bean is updated only if the uid is known, but the icon update always runs.
     */
    public void showRemoteAudioStatus(int uid, boolean muted, boolean empty) {
        AGVideoViewItemBean videoViewItemBean = mUidsList.get(uid);
        if (videoViewItemBean != null) {
            videoViewItemBean.setAudioMuted(muted);
        }
        showRemoteAudioMutedStatus(uid, muted, empty);
    }

    public void showGroupTalkStatus(boolean show) {
        if (mUidsList != null && !mUidsList.isEmpty()) {
            for (Integer uid : mUidsList.keySet()) {
                showGroupTalkStatus(uid, show);
            }
        }
    }

    public void showQueriedGroupTalkStatus(List<QueryGroupTalkMarkResult.GroupSettingsBean.GroupMemberSettingsBean> groupMemberSettingsBeanList) {
        if (groupMemberSettingsBeanList != null && !groupMemberSettingsBeanList.isEmpty()) {
            for (QueryGroupTalkMarkResult.GroupSettingsBean.GroupMemberSettingsBean groupMemberSettingsBean : groupMemberSettingsBeanList) {
                if (groupMemberSettingsBean != null && groupMemberSettingsBean.getRtilCode() != null
                        && groupMemberSettingsBean.getTalk() != null) {
                    showGroupTalkStatus(groupMemberSettingsBean.getRtilCode(),
                            groupMemberSettingsBean.getTalk() == 1);
                    // For the local user's row, talk == 0 mutes every manager and any other value
                    // unmutes them. Only talk == 1 shows the mark. For example, talk 1 shows the
                    // mark and unmutes managers, while talk 0 hides it and mutes them.
                    if (AGApi.getInstance().getLocalUid() == groupMemberSettingsBean.getRtilCode()) {
                        List<Integer> managerRtils = AGApi.getInstance().getManagerRtils();
                        if (managerRtils != null && !managerRtils.isEmpty()) {
                            for (Integer uid : managerRtils) {
                                AGApi.getInstance().setRemoteAudioMuted(uid,
                                        groupMemberSettingsBean.getTalk() == 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The bean keeps the state for items bound later, and the shown item is updated only if the
     * uid is on screen.
     */
    public void showGroupTalkStatus(int uid, boolean show) {
        AGVideoViewItemBean videoViewItemBean = mUidsList.get(uid);
        if (videoViewItemBean != null) {
            videoViewItemBean.setShowGroupTalkMark(show);
        }
        AGVideoViewItem agVideoViewItem = mShowUidsMap.get(uid);
        if (null != agVideoViewItem) {
            agVideoViewItem.showGroupTalkMarkIcon(show);
        }
    }

    public void showRemoteTalkbackStatus(int uid, PartylineTalkbackStatus talkbackStatus, boolean show) {
        LogUtil.logInfo("partyline", "showRemoteTalkbackStatus: uid = " + uid + ", status = " + talkbackStatus
                + ", isVisible = " + show);

        // A hidden status is always stored as NONE, so neither the bean nor the icon keeps a stale
        // value.
        if (!show) {
            talkbackStatus = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_NONE;
        }
        AGVideoViewItemBean videoViewItemBean = mUidsList.get(uid);
        if (videoViewItemBean != null) {
            videoViewItemBean.setStatus(talkbackStatus);
        }
        AGVideoViewItem agVideoViewItem = mShowUidsMap.get(uid);
        if (null != agVideoViewItem) {
            agVideoViewItem.showTalkbackStatusIcon(talkbackStatus);
        }
    }

    public void showQueriedTalkbackStatus(Map<Integer, TalkbackTypeBean> beanMap) {
        LogUtil.logInfo("partyline", "showQueriedTalkbackStatus: map = " + beanMap);
        // beanMap and each of its values must be non-null. Each entry is forwarded as exactly one
        // showRemoteTalkbackStatus call.
        for (Map.Entry<Integer, TalkbackTypeBean> entry : beanMap.entrySet()) {
            PartylineTalkbackStatus status;
            boolean show;
            Integer uid = entry.getKey();
            TalkbackTypeBean bean = entry.getValue();

            // Precedence is callAll, then callHost, then callPip. Objects.equals treats a null
            // flag as not set instead of throwing on unboxing.
            if (Objects.equals(bean.getCallAll(), true)) {
                status = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_ALL;
                show = true;
            } else if (Objects.equals(bean.getCallHost(), true)) {
                status = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_COORD;
                show = true;
                // A host call locally mutes that remote uid and every manager, unless the row is
                // the local user.
                if (AGApi.getInstance().getLocalUid() != uid) {
                    AGApi.getInstance().setRemoteAudioMuted(uid, true);
                    List<Integer> managerRtils = AGApi.getInstance().getManagerRtils();
                    if (managerRtils != null && !managerRtils.isEmpty()) {
                        for (Integer rtil : managerRtils) {
                            AGApi.getInstance().setRemoteAudioMuted(rtil, true);
                        }
                    }
                }
            } else if (Objects.equals(bean.getCallPip(), true)) {
                status = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_GROUP;
                show = true;
            } else {
                status = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_NONE;
                show = false;
            }

            showRemoteTalkbackStatus(uid, status, show);
        }
    }

    public int getParticipantsCount() {
        return mUidsList.size();
    }

    public String showDebugInfo() {
        // A snapshot copy of the keys is used, so the format call never iterates the live
        // synchronized view.
        List<Integer> showUidsList = new ArrayList<>(mShowUidsMap.keySet());
        List<Integer> agoraUidsList = AGApi.getInstance().getTotalUidsList();
        // The argument order must match the placeholders in agora_debug_info, which take 16
        // values.
        String debugInfo = String.format(mContext.getString(R.string.agora_debug_info),
                mUidsList.size(),
                Arrays.toString(getCurrentPgmUids().toArray()),
                totalPages,
                currentPage,
                Arrays.toString(showUidsList.toArray()),
                AGApi.getInstance().getChannelId(),
                Arrays.toString(new int[]{privateRtilCode, crewRtilCode}),
                AGApi.getInstance().getPartylineRole(),
                questionSpeakerUid,
                AGSubChannel.getInstance().getAllSubChannelIds(),
                Arrays.toString(agoraUidsList.toArray()),
                Arrays.toString(AGApi.getInstance().getTalkBackList().toArray()),
                SpUtil.getInstance("CONFIGURATION", 0).getString("AGORA_PARTY_ENV", null),
                AGApi.getInstance().getDelayTimeMs(),
                AGApi.getInstance().getCurVFramePts(),
                Arrays.toString(AGApi.getInstance().getBackupRtilCodes().toArray()));
        return debugInfo;
    }

    /**
     * This shows a uid from another channel on the main view and registers a bean for it if none
     * exists.
     */
    public void showExternalMainView(String channelName, int uid) {
        // The call is skipped only when both hold: the pgm preview is off and the party was
        // created from Anywhere.
        if (!AGApi.getInstance().isPgmPreviewStarted() && AGApi.getInstance().isCreatePartyFromAnywhere()) {
            LogUtil.logDebugWithTag("partyline", "showExternalMainView: the pgm preview switch is off, so return!");
            return;
        }
        LogUtil.logInfo("partyline", "showExternalMainView: show channelId = " + channelName + ", uid = " + uid);
        isShowingPgm = true;
        setCurrentPgmUids(uid);

        mMainWindowLayout.setVisibility(VISIBLE);
        mMainWindowLayout.requestLayout();

        AGVideoViewItemBean videoViewItemBean = mUidsList.get(uid);
        // A bean is created only when the uid is unknown, flagged as main view and tagged with
        // channelName. An existing bean is kept unchanged.
        if (videoViewItemBean == null) {
            videoViewItemBean = new AGVideoViewItemBean(uid,
                    false,
                    false,
                    null,
                    channelName);
            videoViewItemBean.setMainViewItem(true);
            mUidsList.put(uid, videoViewItemBean);
        }

        AGVideoViewItem mainViewItem = getMainViewItemByUid(uid);
        mainViewItem.setVisibility(VISIBLE);

        resetViewItem(mainViewItem);
        showOutputSourceTextView(true);
        // When the local uid is on the main view, the pip fills the whole grid and the volume
        // control is hidden. Otherwise the pip shrinks to one item.
        if (uid == AGApi.getInstance().getLocalUid()) {
            if (enterFullScreenMode) {
                exitFullScreen();
            }
            resizeVideoViewItem(agPipVideoViewItem,
                    agoraVideoLayout.getWidth(),
                    agoraVideoLayout.getHeight());
            showAdjustPgmVolumeLayout(false);
        } else {
            resizeVideoViewItem(agPipVideoViewItem,
                    agoraViewItemWidth,
                    agoraViewItemHeight);
            adjustOutputUserVolume(uid);
            showAdjustPgmVolumeLayout(true);
            // Both sub-channel streams are unmuted before the remote view is bound.
            AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(channelName, uid, false);
            AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(channelName, uid, false);
            mainViewItem.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, channelName, uid));
            // The nickname gets three fifths of an item's width, so a 500-pixel item gives 300.
            mainViewItem.showNickName(broadcasterNickName, agoraViewItemWidth * 3 / 5);
        }

        // Local video is rebound to the pip only while the pip is visible.
        if (agPipVideoViewItem.getVisibility() == VISIBLE) {
            agPipVideoViewItem.showVideoView(AGApi.getInstance().getLocalUid(), AGApi.getInstance().setupLocalVideo(mContext));
            rotateVideoView(agPipVideoViewItem, videoViewItemBean);
        }

        rotateVideoView(mainViewItem, videoViewItemBean);
    }

    public void adjustOutputUserVolume(int uid) {
        adjustUserVolume(uid, currentPgmVolume);
    }

    public void adjustUserVolume(int uid, int volume) {
        LogUtil.logInfo("partyline", "adjustUserVolume: uid = " + uid + ", volume = " + volume);
        // The volume is stored before any early return, so adjustOutputUserVolume reuses it even
        // when this call applies nothing.
        currentPgmVolume = volume;
        // In kiosk mode, a uid with no bean gets no volume change. A bean from another channel is
        // routed to its sub-channel, and the local uid is skipped. Outside kiosk mode,
        // externalOutput routes every uid to externalOutputParty.
        if (isInKioskMode()) {
            AGVideoViewItemBean videoViewItemBean = mUidsList.get(uid);
            if (videoViewItemBean == null) {
                return;
            }
            String channelId = videoViewItemBean.getChannelId();
            if (!AGApi.getInstance().getChannelId().equals(channelId)) {
                AGSubChannel.getInstance().adjustSubChannelUserVolume(channelId, uid, volume);
                return;
            }
            if (AGApi.getInstance().getLocalUid() == uid) {
                return;
            }
        } else {
            if (externalOutput) {
                AGSubChannel.getInstance().adjustSubChannelUserVolume(externalOutputParty, uid, volume);
                return;
            }
            if (AGApi.getInstance().isCreatePartyFromAnywhere()) {
                currentPgmVolume = 0;
            }
        }
        AGApi.getInstance().adjustUserVolume(uid, volume);
    }

    private boolean isInGlobal;
    private final List<AGVideoViewItemBean> mGlobalCacheMainWinList = new ArrayList<>();

    /**
     * This binds uid to its main-view item, choosing local, main-channel or sub-channel video and
     * applying the stored pgm volume to remote uids.
     */
    public void showMainView(int uid) {
        LogUtil.logInfo("partyline", "showMainView: running ");
        if (!AGApi.getInstance().isPgmPreviewStarted() && AGApi.getInstance().isCreatePartyFromAnywhere()) {
            LogUtil.logDebugWithTag("partyline", "showMainView: the pgm preview switch is off, so return!");
            return;
        }
        LogUtil.logInfo("partyline", "showMainView: show uid = " + uid);
        isShowingPgm = true;
        setCurrentPgmUids(uid);
        mMainWindowLayout.setVisibility(VISIBLE);
        mMainWindowLayout.requestLayout();

        AGVideoViewItemBean videoViewItemBean = mUidsList.get(uid);
        AGVideoViewItem mainViewItem = getMainViewItemByUid(uid);
        mainViewItem.setVisibility(VISIBLE);
        resetViewItem(mainViewItem);

        if (isInKioskMode()) {
            // A cached global bean is moved into mUidsList at most once. The break right after the
            // remove keeps the index loop from skipping an element.
            if (videoViewItemBean == null && isInGlobal && 0 != mGlobalCacheMainWinList.size()) {
                for (int i = 0; i < mGlobalCacheMainWinList.size(); i++) {
                    if (mGlobalCacheMainWinList.get(i).getUid() == uid) {
                        videoViewItemBean = mGlobalCacheMainWinList.get(i);
                        mUidsList.put(uid, videoViewItemBean);
                        mGlobalCacheMainWinList.remove(i);
                        break;
                    }
                }
            }
            if (videoViewItemBean != null) {
                String channelId = videoViewItemBean.getChannelId();
                LogUtil.logInfo("partyline", "showMainView: show uid = " + uid + ", channelId = " + channelId);
                // Streams in the main channel go through AGApi directly. Any other channel is
                // unmuted in its sub-channel before its video is bound.
                if (AGApi.getInstance().getChannelId().equals(channelId)) {
                    if (uid == AGApi.getInstance().getLocalUid()) {
                        agLocalVideoViewItem = mainViewItem;
                        mainViewItem.showVideoView(uid, AGApi.getInstance().setupLocalVideo(mContext));
                    } else {
                        AGApi.getInstance().setRemoteVideoMuted(uid, false);
                        AGApi.getInstance().setRemoteAudioMuted(uid, false);
                        // The constant is compared first so that a null mOutputSourceType reads as
                        // not "Pbp". "Pbp" uses the setupRemoteVideo overload taking 1.
                        if (!"Pbp".equals(mOutputSourceType)) {
                            mainViewItem.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, channelId, uid));
                        } else {
                            mainViewItem.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, channelId, uid, 1));
                        }
                    }
                } else {
                    AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(channelId, uid, false);
                    AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(channelId, uid, false);
                    if (!"Pbp".equals(mOutputSourceType)) {
                        mainViewItem.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, channelId, uid));
                    } else {
                        mainViewItem.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, channelId, uid, 1));
                    }
                }
                mainViewItem.showSmallVideoIcon(uid, getVideoMutedStatus(videoViewItemBean));
                mainViewItem.showSoundIcon(getAudioMutedStatus(videoViewItemBean), getAudioMutedStatus(videoViewItemBean));
                mShowUidsMap.put(uid, mainViewItem);
                showNickName(videoViewItemBean);
                rotateVideoView(mainViewItem, videoViewItemBean);
            }
            // The volume is applied to remote uids even when no bean was found. In that case
            // adjustUserVolume only records currentPgmVolume.
            if (!"Pbp".equals(mOutputSourceType) && uid != AGApi.getInstance().getLocalUid()) {
                adjustUserVolume(uid, currentPgmVolume);
                showAdjustPgmVolumeLayout(true);
            }
        } else {
            if (uid == AGApi.getInstance().getLocalUid()) {
                agLocalVideoViewItem = mainViewItem;
                mainViewItem.showVideoView(uid, AGApi.getInstance().setupLocalVideo(mContext));
            } else {
                adjustUserVolume(uid, currentPgmVolume);
                showAdjustPgmVolumeLayout(true);
                AGApi.getInstance().setRemoteVideoMuted(uid, false);
                // Audio stays muted only for crewRtilCode while the local user is not in a private
                // conversation. For example, crewRtilCode with isSelfInPrivateConversation false
                // gives muted.
                AGApi.getInstance().setRemoteAudioMuted(uid, !isSelfInPrivateConversation && uid == crewRtilCode);
                mainViewItem.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, uid));
                showOutputSourceTextView(true);
            }
            rotateVideoView(mainViewItem, videoViewItemBean);

            if (uid == speakerUid) {
                setSpeakerNameVisibility(true, getNickName(speakerUid));
                setSharingScreenNameVisibility(false, null);
                if (agSpeakerVideoViewItem.getVisibility() == VISIBLE) {
                    setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
                }
            } else if (uid == shareScreenUid) {
                setSharingScreenNameVisibility(true, getNickName(speakerUid));
                setSpeakerNameVisibility(false, null);
                if (!enterFullScreenMode) {
                    exitFullScreen();
                }
                // Besides the speaker's volume, this also overwrites currentPgmVolume with 100,
                // and later adjustOutputUserVolume calls reuse that value.
                adjustUserVolume(speakerUid, 100);
            }

            if (agSpeakerVideoViewItem.getVisibility() == VISIBLE) {
                agSpeakerVideoViewItem.showVideoView(speakerUid, AGApi.getInstance().setupRemoteVideo(mContext, speakerUid));
                rotateVideoView(agSpeakerVideoViewItem, videoViewItemBean);
            }

            if (agQuestionerVideoViewItem.getVisibility() == VISIBLE) {
                agQuestionerVideoViewItem.showVideoView(questionSpeakerUid, AGApi.getInstance().setupRemoteVideo(mContext, questionSpeakerUid));
                rotateVideoView(agQuestionerVideoViewItem, videoViewItemBean);
            }

            if (agPipVideoViewItem.getVisibility() == VISIBLE) {
                resizeVideoViewItem(agPipVideoViewItem,
                        agoraViewItemWidth,
                        agoraViewItemHeight);
                agPipVideoViewItem.showVideoView(AGApi.getInstance().getLocalUid(), AGApi.getInstance().setupLocalVideo(mContext));
                rotateVideoView(agPipVideoViewItem, videoViewItemBean);
            }

            if (uid == 1000) {
                agVideoViewItem7.setVisibility(GONE);
                enableImageView(ivChat, false);
                AGApi.getInstance().setCurrentPgmUids(uid);
                switchDynamicLayout();
            }
        }
    }

    public void resetMainView(Integer uid) {
        LogUtil.logInfo("partyline", "resetMainView: uid = " + uid);
        // isShowingPgm stays true while other pgm uids remain.
        isShowingPgm = !getCurrentPgmUids().isEmpty();
        resetViewItem(getMainViewItemByUid(uid));
        setSpeakerNameVisibility(false, null);
        // The screen-share name is kept only in gallery mode when a public speaker name is set or
        // free talk is on.
        if (!isInGalleryMode()
                || ((TextUtils.isEmpty(publicSpeakerNickName))
                && !mEnableFreeTalk)) {
            setSharingScreenNameVisibility(false, null);
        }
        showOutputSourceTextView(false);
    }

    public void resetMainView() {
        List<Integer> showingUids = getCurrentPgmUids();
        for (Integer uid : showingUids) {
            resetMainView(uid);
        }
        // The pgm uids are cleared only after each one has been reset, because clearing first
        // would leave nothing to iterate.
        setCurrentPgmUids(-1);
        AGApi.getInstance().setCurrentPgmUids(-1);
    }

    public void setOnClickLeaveChannelListener(OnLeaveChannelListener onLeaveChannelListener) {
        mOnLeaveChannelListener = onLeaveChannelListener;
    }

    // Scrolls the right control bar to the bottom when there are unread messages and swaps the chat icon.
    public void changeRtmChatImage(final boolean isUnReadMessage) {
        // View.post runs the update on the UI thread, so this can be called from any thread.
        post(new Runnable() {
            @Override
            public void run() {
                if (isUnReadMessage) {
                    mAgoraRightControlLayout.fullScroll(ScrollView.FOCUS_DOWN);
                }
                ivChat.setImageResource(isUnReadMessage ? R.drawable.ic_agora_chat_unread_svg : R.drawable.ic_agora_chat_svg);
            }
        });
    }

    public void setLockPublicTextChat(boolean lockPublicChat) {
        LogUtil.logInfo("partyline", "setLockPublicTextChat: lockPublicChat = " + lockPublicChat);

        // The flag is stored even without a dialog. An existing dialog is updated at once.
        lockPublicTextChat = lockPublicChat;

        if (rtmChatDialog != null) {
            rtmChatDialog.setLockPublicChat(lockPublicChat);
        }
    }
}
