package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.commentator.HttpRequestApi;
import app.util.LogUtil;
import app.util.SpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener, RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {

    private AGDirectionPrompt agDirectionPrompt;

    /**
     * Keyed by uid and kept in insertion order. All entries are removed when the channel is left.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());

    private Context mContext;

    private OnLeaveChannelListener mOnLeaveChannelListener;

    private int agoraViewItemWidth;

    private int agoraViewItemHeight;

    /**
     * Paging is 1-based, and both counters are reset to 1 when the channel is left.
     */
    private int currentPage = 1;

    private int totalPages = 1;

    /**
     * For this and the uid fields below, -1 means none.
     */
    private int privateRtilCode = -1;

    private int crewRtilCode = -1;

    private int speakerUid = -1;

    private int questionSpeakerUid = -1;

    private int shareScreenUid = -1;

    private boolean hasShownToast = false;

    private boolean hasShownPrivateChatMessage = false;

    private boolean isSelfInPrivateConversation = false;

    private boolean isInGalleryMode = false;

    private boolean localAudioMuted = false;

    private boolean externalOutput = false;

    private String externalOutputParty;

    private String mOutputSourceType;

    private String galleryRoleParty;

    private String galleryRole;

    private String broadcasterNickName;

    private String publicSpeakerNickName;

    private String localNickName;

    private AGPublicTalkingStatus agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;

    private List<AGJoinPartyResult.PbpSource> outputSourceInfoList;

    private boolean isInGlobal;

    private boolean isOpenAudioMatrix;

    /**
     * -1 means no main window.
     */
    private Integer commonMainWinId = -1;
    private final List<AGVideoViewItemBean> mGlobalCacheMainWinList = new ArrayList<>();
    private final Map<Integer, Integer> shareScreenMap = new HashMap<>();
    private AGVideoViewItem agVideoViewItem1;
    private AGVideoViewItem agPipVideoViewItem;

    /**
     * 关闭私聊
     */
    public void closePrivateConversation(Integer cancelCrewRtilCode) {
        LogUtil.logInfo("partyline", "closePrivateConversation: ");
        if (isSelfInPrivateConversation) {
            // In gallery mode, a close request carrying a different crew code is dropped so that
            // only the matching crew can end the conversation. A null code always closes. Because
            // this returns early, the crew and private codes are not reset.
            if (isInGalleryMode() && cancelCrewRtilCode != null && cancelCrewRtilCode != crewRtilCode) {
                LogUtil.logDebugWithTag("partyline", "closePrivateConversation: ignore close private conversation, cancelCrewRtilCode = " + cancelCrewRtilCode);
                return;
            }
            hasShownPrivateChatMessage = false;
            isSelfInPrivateConversation = false;
            if (!isInCommonMode()) {
                showToast(mContext.getString(R.string.agora_close_private_chat_with_dispatcher));
                // In conference mode, a crew member who is also the current speaker stays audible
                // after the private chat ends. Any other crew member is muted again unless the
                // view is in gallery mode.
                if (isInConferenceMode() && crewRtilCode == speakerUid) {
                    AGApi.getInstance().setRemoteAudioMuted(crewRtilCode, false);
                } else {
                    AGApi.getInstance().setRemoteAudioMuted(crewRtilCode, !isInGalleryMode);
                }
                if (isInGalleryMode) {
                    denyRaiseHand();
                    AGSubChannel.getInstance().muteSubChannelRemoteAudioStreamWithUid(crewRtilCode, false);

                    List<Integer> pgmUids = getCurrentPgmUids();
                    for (Integer uid : pgmUids) {
                        AGSubChannel.getInstance().muteSubChannelRemoteAudioStreamExceptSpecialUid(uid, false);
                    }
                    muteExternalPartyRemoteUserStream();
                } else if (isInConferenceMode() && (AGApi.getInstance().getPartylineRole() == 2 || AGApi.getInstance().getPartylineRole() == 1)) {
                    AGApi.getInstance().setRole(2);
                    agPipVideoViewItem.removeVideoView();
                    setPipVideoViewItemVisibility(agPipVideoViewItem, false);
                }
            } else {
                showToast(mContext.getString(R.string.agora_close_private_chat_with_crew));
                adjustUserSetVolumeInPrivateConversation(false);
            }
            // The flags were cleared above, so the volume restore below receives false and returns
            // the program audio to its normal level.
            showPrivateChannelView(privateRtilCode, isInConferenceMode() && (AGApi.getInstance().getPartylineRole() == 3 || AGApi.getInstance().getPartylineRole() == 5));
            showPrivateChannelView(crewRtilCode, false);
            adjustCurrentPgmVolume(isSelfInPrivateConversation);
        } else {
            // With no private conversation of our own, only the mute state of any recorded codes
            // is restored. In conference mode this happens only when the crew code belongs to the
            // speaker or the question speaker.
            if (!isInConferenceMode()) {
                if (privateRtilCode != -1) {
                    changeMuteStatusInPrivateConversation(privateRtilCode, isInGalleryMode);
                }
                if (crewRtilCode != -1) {
                    changeMuteStatusInPrivateConversation(crewRtilCode, false);
                }
            } else {
                if ((speakerUid != -1 && crewRtilCode == speakerUid) || (questionSpeakerUid != -1 && crewRtilCode == questionSpeakerUid)) {
                    changeMuteStatusInPrivateConversation(crewRtilCode, false);
                }
            }
        }
        // A value of -1 means no code. Both codes are reset on every path except the gallery-mode
        // early return above.
        this.crewRtilCode = -1;
        this.privateRtilCode = -1;
        // When the audio matrix is open, the leave listener must be set, or this call throws.
        if (isOpenAudioMatrix) {
            mOnLeaveChannelListener.onRefreshAudioIcon();
        }
    }

    public void muteExternalAudioStreamInPrivateConversation(String partyId, int rtilCode, boolean mute) {
        if (isSelfInPrivateConversation) {
            AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(partyId, rtilCode, mute);
        }
    }

    public void muteLocalAudioFromRemoteMessage(boolean muted) {
        LogUtil.logInfo("partyline", "muteLocalAudioFromRemoteMessage: mute status = " + muted);
        // A request for the state the engine already has is ignored, so no dialog is shown twice.
        if (AGApi.getInstance().ismAudioMuted() == muted) return;
        controlLocalAudioStatus(muted);

        String content;
        // Reads the field after the call above, so the message and icon reflect the state that
        // call applied.
        if (localAudioMuted) {
            content = mContext.getString(R.string.agora_host_turn_off_mic);
        } else {
            content = mContext.getString(R.string.agora_host_turn_on_mic);
        }
        showControlMessageDialog(content, localAudioMuted ? R.drawable.ic_agora_disable_audio_svg : R.drawable.ic_agora_enable_audio_svg, 130);
    }

    public void muteLocalVideoFromRemoteMessage(boolean muted) {
        LogUtil.logInfo("partyline", "muteLocalVideoFromRemoteMessage: mute status = " + muted);
        if (AGApi.getInstance().ismVideoMuted() == muted) return;
        showHostControlCameraMessageDialog(muted);
    }

    public void muteExternalPartyBackupStream(Integer rtilCode) {
        List<Integer> backupRtilCodes = AGApi.getInstance().getBackupRtilCodes();
        if (backupRtilCodes == null || backupRtilCodes.size() == 0) return;
        // A code not in the backup list is left untouched.
        if (backupRtilCodes.contains(rtilCode)) {
            //set all backup video and audio streams to mute
            AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(externalOutputParty, rtilCode, true);
            AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(externalOutputParty, rtilCode, true);
            LogUtil.logInfo("partyline", "muteExternalPartyBackupStream when join party: rtilCode = " + rtilCode);
        }
    }

    public void muteExternalPartyBackupStream() {
        List<Integer> backupRtilCodes = AGApi.getInstance().getBackupRtilCodes();
        if (backupRtilCodes == null || backupRtilCodes.size() == 0) return;
        //set all backup video and audio streams to mute
        for (Integer rtilCode : backupRtilCodes) {
            AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(externalOutputParty, rtilCode, true);
            AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(externalOutputParty, rtilCode, true);
            LogUtil.logInfo("partyline", "muteExternalPartyBackupStream when set output: rtilCode = " + rtilCode);
        }
    }

    public void muteExternalPartyRemoteUserStream() {
        List<AGJoinPartyResult.OutputSourceBean> outputSourceList = AGApi.getInstance().getOutputSourceList();
        if (outputSourceList == null || outputSourceList.size() == 0) return;

        for (AGJoinPartyResult.OutputSourceBean outputSourceBean : outputSourceList) {
            String partyId = outputSourceBean.getPartyCode();
            String sourceType = outputSourceBean.getSourceType();
            Integer rtilCode = outputSourceBean.getRtilCode();
            // Entries missing a party, type or code are skipped, as are sources currently on
            // program output.
            if (!TextUtils.isEmpty(partyId) && !TextUtils.isEmpty(sourceType) && rtilCode != null && !getCurrentPgmUids().contains(rtilCode)) {
                switch (sourceType) {
                    // A public speaker loses only video and keeps its audio. Participants and
                    // gallery sources lose both. Any other source type is not muted here.
                    case "PublicSpeaker":
                        AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(partyId, rtilCode, true);
                        break;
                    case "Participant":
                    case "Gallery":
                        AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(partyId, rtilCode, true);
                        AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(partyId, rtilCode, true);
                        break;
                }
            }
        }
    }

    public String findSourceTypeByOutputUid(Integer rtilCode) {
        List<AGJoinPartyResult.OutputSourceBean> outputSourceList = AGApi.getInstance().getOutputSourceList();
        // Returns null for a null code or an empty list. If several entries share a code, the
        // first one wins.
        if (rtilCode == null || outputSourceList == null || outputSourceList.size() == 0) {
            return null;
        }

        for (AGJoinPartyResult.OutputSourceBean outputSourceBean : outputSourceList) {
            if (rtilCode.equals(outputSourceBean.getRtilCode())) {
                return outputSourceBean.getSourceType();
            }
        }
        return null;
    }

    public void deleteSourceFromOutputList(String sourceType) {
        List<AGJoinPartyResult.OutputSourceBean> outputSourceList = AGApi.getInstance().getOutputSourceList();
        if (outputSourceList != null && outputSourceList.size() != 0) {
            if (!TextUtils.isEmpty(sourceType)) {
                LogUtil.logInfo("partyline", "deleteSourceFromOutputList: sourceType = " + sourceType);
                // Removing through the iterator allows every entry of this type to be dropped
                // during iteration without a ConcurrentModificationException.
                for (Iterator<AGJoinPartyResult.OutputSourceBean> iterator = outputSourceList.iterator(); iterator.hasNext(); ) {
                    AGJoinPartyResult.OutputSourceBean outputSourceBean = iterator.next();
                    if (outputSourceBean.getSourceType().equals(sourceType)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void setRoleInGalleryMode(Integer roleRtilCode) {
        LogUtil.logInfo("partyline", "setRoleInGalleryMode: roleRtilCode = " + roleRtilCode);
        List<AGJoinPartyResult.OutputSourceBean> outputSourceList = AGApi.getInstance().getOutputSourceList();
        if (outputSourceList == null || outputSourceList.size() == 0) return;
        for (AGJoinPartyResult.OutputSourceBean outputSourceBean : outputSourceList) {
            String partyId = outputSourceBean.getPartyCode();
            String sourceType = outputSourceBean.getSourceType();
            String partyName = outputSourceBean.getNickName();
            Integer rtilCode = outputSourceBean.getRtilCode();
            if (!TextUtils.isEmpty(partyId) && !TextUtils.isEmpty(sourceType) && rtilCode != null) {
                setRoleInGalleryMode(sourceType, partyName, partyId, rtilCode);
            }
        }
    }

    public void setRoleInGalleryMode(String role, String roleName, String channelId, Integer rtilCode) {
        LogUtil.logInfo("partyline", "setRoleInGalleryMode: role= " + role + ",roleName=" + roleName + ",channelId=" + channelId + ",rtilCode=" + rtilCode);
        // This null check must come before the comparison below, because `==` unboxes the Integer.
        if (TextUtils.isEmpty(role) || TextUtils.isEmpty(channelId) || (rtilCode == null)) return;
        if (rtilCode == AGApi.getInstance().getLocalUid()) {
            // A repeated role for the local user returns before the nickname and label updates
            // below, so nothing is refreshed.
            if (role.equals(this.galleryRole)) {
                LogUtil.logDebugWithTag("partyline", "setRoleInGalleryMode: ignore repeated message!!!");
                return;
            }

            galleryRole = role;
            galleryRoleParty = channelId;
            AGApi.getInstance().updateChannelMediaOptions(2);
        }
        // Nicknames are stored for any user, but the label shown depends only on the local user's
        // own gallery role.
        if ("Participant".equals(role)) {
            broadcasterNickName = roleName;
        } else if ("PublicSpeaker".equals(role)) {
            publicSpeakerNickName = roleName;
        }

        if ("Participant".equals(galleryRole)) {
            setSharingScreenNameVisibility(true, mContext.getString(R.string.agora_broadcaster_message));
        } else if ("PublicSpeaker".equals(galleryRole)) {
            setSharingScreenNameVisibility(true, mContext.getString(R.string.agora_public_speaker_message));
        } else {
            if (!TextUtils.isEmpty(publicSpeakerNickName)) {
                setSharingScreenNameVisibility(true, String.format(mContext.getString(R.string.agora_participant_message), publicSpeakerNickName));
            }
        }
        muteParticipantInComferenceAndGalleryMode();
    }

    public void cancelSetRoleInGalleryMode(String cancelSourceType, Integer cancelRtilCode) {
        LogUtil.logInfo("partyline", "cancelSetRoleInGalleryMode: rtilCode=" + cancelRtilCode);
        deleteSourceFromOutputList(cancelSourceType);
        // Output entries of this source type are removed even when the code is null.
        if (cancelRtilCode == null) return;
        if ("Participant".equals(cancelSourceType)) {
            broadcasterNickName = null;
        } else if ("PublicSpeaker".equals(cancelSourceType)) {
            publicSpeakerNickName = null;
        }

        if (cancelRtilCode == AGApi.getInstance().getLocalUid()) {
            if (galleryRole == null) {
                LogUtil.logDebugWithTag("partyline", "cancelSetRoleInGalleryMode: ignore repeated message!!!");
                return;
            }

            // Unpublishing reads galleryRoleParty, so it must run before that field is cleared
            // below.
            unpublishStreamInExternalChannel();
            resizeVideoViewItem(agPipVideoViewItem, agoraViewItemWidth, agoraViewItemHeight);

            galleryRole = null;
            galleryRoleParty = null;
            setSharingScreenNameVisibility(false, null);
        } else {
            // For a remote cancel, the label is hidden only once no public speaker name remains.
            if (TextUtils.isEmpty(publicSpeakerNickName)) {
                setSharingScreenNameVisibility(false, null);
            }
        }
    }

    private boolean mEnableFreeTalk = false;

    public void setEnableFreeTalk(boolean enableFreeTalk) {
        mEnableFreeTalk = enableFreeTalk;
    }

    public void setFreeTalkInGalleyMode(boolean enableFreeTalk) {
        setEnableFreeTalk(enableFreeTalk);
        setSharingScreenNameVisibility(enableFreeTalk, enableFreeTalk ? mContext.getString(R.string.agora_public_speaker_message) : null);
        // Iterating the synchronized map's key set is not atomic. Only remote users are muted or
        // unmuted; the local uid is skipped.
        for (Integer uid : mUidsList.keySet()) {
            int rtcUid = uid;
            if (rtcUid == AGApi.getInstance().getLocalUid()) continue;
            AGApi.getInstance().setRemoteAudioMuted(rtcUid, !enableFreeTalk);
        }
    }

    public void publishStreamInExternalChannel() {
        LogUtil.logInfo("partyline", "publishStreamInExternalChannel: ");
        AGSubChannel.getInstance().updateSubChannelMediaOptions(galleryRoleParty, 1);
    }

    public void unpublishStreamInExternalChannel() {
        LogUtil.logInfo("partyline", "unpublishStreamInExternalChannel: ");
        AGSubChannel.getInstance().updateSubChannelMediaOptions(galleryRoleParty, 2);
    }


    /**
     * After the delay, each branch writes back the value it just read, so the current audio and
     * video mute states are applied again.
     */
    public void delayToRefreshAVStatus(long delayMillis) {
        postDelayed(() -> {
            if (!AGApi.getInstance().ismAudioMuted()) {
                AGApi.getInstance().setmAudioMuted(false);
            } else {
                AGApi.getInstance().setmAudioMuted(true);
            }

            if (!AGApi.getInstance().ismVideoMuted()) {
                AGApi.getInstance().setmVideoMuted(false);
            } else {
                AGApi.getInstance().setmVideoMuted(true);
            }
        }, delayMillis);
    }


    /**
     * Runs the teardown before the engine leaves the channel: state is cleared first, then the
     * private chat is closed, then status is reported.
     */
    public void onLeaveChannel() {
        clearIntercomPrivateChat();
        agDirectionPrompt.setViewVisibility(false);
        isInGlobal = false;
        mGlobalCacheMainWinList.clear();
        commonMainWinId = -1;
        externalOutput = false;
        externalOutputParty = null;
        mOutputSourceType = null;
        outputSourceInfoList = null;
        galleryRole = null;
        galleryRoleParty = null;
        questionSpeakerUid = -1;
        speakerUid = -1;
        shareScreenUid = -1;
        if (mEnableFreeTalk) {
            setEnableFreeTalk(false);
            setSharingScreenNameVisibility(false, null);
        }

        // The pending PiP runnable is removed before the maps are cleared, so it cannot run
        // against emptied state.
        agVideoViewItem1.removeCallbacks(enterPipRunnable);
        mUidsList.clear();
        mShowUidsMap.clear();
        shareScreenMap.clear();
        hasShownToast = false;
        totalPages = 1;
        currentPage = 1;
        resetMainView();
        // Passing the current crew code means the gallery-mode mismatch check never drops this
        // close.
        closePrivateConversation(crewRtilCode);
        reportLocalStatus(3);
        cancelRaiseHand();
        AGRenameDialogManager.getInstance().stopQueryPartylineNickName();
        AGApi.getInstance().leaveChannel();


        hideControlMessageDialog();
        hideHostControlCameraMessageDialog();
        destroyRtmChatDialog();
        HttpRequestApi.getInstance().setReceiveTalkbackTypeChangeMsg(false);
    }

    public void showNickName(AGVideoViewItemBean bean) {
        if (bean == null) return;
        int localUid = AGApi.getInstance().getLocalUid();
        int rtcUid = bean.getUid();
        String partyName = bean.getNickName();
        LogUtil.logInfo("partyline", "showNickName: name = " + partyName + ", rtilCode = " + rtcUid);
        if (TextUtils.isEmpty(partyName)) return;
        // The raw local name is saved to preferences, while the formatted string is used only for
        // display.
        if (rtcUid == localUid) {
            localNickName = partyName;
            partyName = String.format(mContext.getString(R.string.agora_local_name), partyName);
            SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putString2("PARTYLINE_NICKNAME", localNickName);
        }

        // The speaker's name goes on the speaker label while the speaker is on program output.
        // Otherwise it goes on the sharing label if a screen share is on output.
        if (rtcUid == speakerUid) {
            if (speakerUid != -1 && getCurrentPgmUids().contains(speakerUid)) {
                setSpeakerNameVisibility(true, partyName);
            } else if (shareScreenUid != -1 && getCurrentPgmUids().contains(shareScreenUid)) {
                setSharingScreenNameVisibility(true, partyName);
            }
        } else {
            showPrivateChannelView(rtcUid, rtcUid == privateRtilCode || rtcUid == crewRtilCode || checkUidInPrivateChatMap(rtcUid) || agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING || agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE);
        }
    }

    public void updateOrganization(String orgName) {
        SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putString2("PARTYLINE_COMPANY", orgName);
    }

    public void updateShareScreenNickName(int rtcUid) {
        // The second null check covers a key mapped to a null value.
        if (shareScreenMap.isEmpty() || !shareScreenMap.containsKey(rtcUid)) return;
        Integer shareUid = shareScreenMap.get(rtcUid);
        if (shareUid == null) return;
        updateShareScreenNickName(shareUid, rtcUid);
    }

    public void updateShareScreenNickName(int shareUid, int rtcUid) {
        // Maps speaker uid to share uid. The mapping is stored before the bean lookups, so a later
        // call with just the speaker uid can refresh the name once both beans exist.
        shareScreenMap.put(rtcUid, shareUid);
        LogUtil.logInfo("partyline", "updateShareScreenNickName: shareUid = " + shareUid + ", startShareUid = " + rtcUid);
        AGVideoViewItemBean shareBean = mUidsList.get(shareUid);
        AGVideoViewItemBean speakerBean = mUidsList.get(rtcUid);
        if (shareBean == null || speakerBean == null) return;
        // The share bean's nickname is overwritten with the formatted text built from the
        // speaker's current name.
        shareBean.setNickName(String.format(mContext.getString(R.string.agora_sharing_screen_name), speakerBean.getNickName()));
        showNickName(shareBean);
    }

    public void updateNickName(String partyName, int rtcUid) {
        LogUtil.logInfo("partyline", "updateNickName: name = " + partyName + ", rtilCode = " + rtcUid);
        AGVideoViewItemBean localBean = mUidsList.get(rtcUid);
        if (localBean == null) return;
        localBean.setNickName(partyName);
        showNickName(localBean);
    }

    public void updateQueriedNickName(Map<String, String> names) {
        for (Map.Entry<String, String> entry : names.entrySet()) {
            // Keys must be decimal uids. A non-numeric key throws NumberFormatException and stops
            // the remaining updates.
            updateNickName(entry.getValue(), Integer.parseInt(entry.getKey()));
        }
    }


}
