package com.gardario.android.anywhere.agora;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import app.util.LogUtil;
import app.util.SpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import app.ui.SettingPanelView;

public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener,
        RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView,
        AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {

    private Context mContext;

    /**
     * Both maps are keyed by uid and keep insertion order. mShowUidsMap maps a uid to its view
     * item.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());

    private int agoraViewItemWidth;
    private final List<Integer> currentPgmUids = new ArrayList<>();
    private int currentSwitchUid1 = -1;
    private int currentSwitchUid2 = -1;
    private int privateRtilCode = -1;
    private int crewRtilCode = -1;
    private int currentPgmVolume = 0;
    private int managerRtilCode = -1;
    private int speakerUid = -1;
    private int questionSpeakerUid = -1;
    private int shareScreenUid = -1;

    private int channelMode = 0;
    private boolean isShowingPgm = false;
    private boolean isSelfInPrivateConversation = false;


    private boolean isInGalleryMode = false;
    private boolean localAudioMuted = false;
    private boolean enterFullScreenMode = false;
    private AGPublicTalkingStatus agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
    private AlertDialog messageDialog;

    private ConstraintLayout sharingScreenNameLayout;

    private TextView tvSpeakerName;
    private TextView tvSharingScreenName;
    private ImageView ivMuteLocalAudio;
    private ImageView ivFullScreen;
    private ImageView ivFullScreenInPipMode;

    private AGVideoViewItem agSpeakerVideoViewItem;
    private AGVideoViewItem agQuestionerVideoViewItem;
    private AGVideoViewItem agPipVideoViewItem;
    private Animation clockWiseRotate;
    private Animation antiClockWiseRotate;
    private boolean mCurRotated;
    private String mStreamCount;
    private ConstraintLayout pushSteamLayout;
    private ImageView ivPushSteam;
    private TextView textView_streamCount;
    private boolean isInGlobalMute;
    private boolean isInGlobal;
    private boolean isHasGLMainWindow;
    private Integer commonMainWinId = -1;
    private boolean endPartyByRemoteCmd = false;

    private void adjustUserVolumeInPrivateConversation(int uid, boolean isInPrivateConversation) {
        // The local user, the private uid and the crew uid keep their volume. Everyone else is set
        // to 50 during a private conversation and to 100 otherwise.
        if (uid != AGApi.getInstance().getLocalUid()
                && uid != privateRtilCode
                && uid != crewRtilCode)
            AGApi.getInstance().adjustUserVolume(uid, isInPrivateConversation ? 50 : 100);
    }

    private void adjustUserSetVolumeInPrivateConversation(boolean isInPrivateConversation) {
        for (Integer uid : mUidsList.keySet()) {
            adjustUserVolumeInPrivateConversation(uid, isInPrivateConversation);
        }
    }

    private void changeNickNameColorInPrivateConversation(AGVideoViewItem agVideoViewItem, boolean isInPrivateConversation) {
        if (agVideoViewItem != null)
            agVideoViewItem.changeNickNameColor(isInPrivateConversation ? mContext.getResources().getColor(R.color.bg_private_conversation) : mContext.getResources().getColor(R.color.agora_edit_nickname_hint_color));
    }

    private void changeMuteStatusInPrivateConversation(int uid, boolean isMuted) {
        AGApi.getInstance().setRemoteAudioMuted(uid, isMuted);
        showPrivateChannelView(uid, isMuted);
        // In gallery mode the sub-channel stream of the uid is muted as well.
        if (isInGalleryMode())
            AGSubChannel.getInstance().muteSubChannelRemoteAudioStreamWithUid(uid, isMuted);
    }

    private void setSpeakerNameVisibility(boolean isVisible, String speakerName) {
        LogUtil.logInfo("partyline", "setSpeakerNameVisibility: isVisible = " + isVisible + ", speakerName = " + speakerName);
        // Max width is set only when showing, but the text is always set, even when hiding.
        if (isVisible) tvSpeakerName.setMaxWidth(agoraViewItemWidth);
        speakerName = String.format(mContext.getString(R.string.agora_speaker_name), speakerName);
        tvSpeakerName.setText(speakerName);
        tvSpeakerName.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setSharingScreenNameVisibility(boolean isVisible, String speakerName) {
        LogUtil.logInfo("partyline", "setSharingScreenNameVisibility: isVisible = " + isVisible + ", speakerName = " + speakerName);

        // The tile name is capped at 3/5 of the item width. The multiply happens first, so a width
        // of 300 gives 180.
        if (isVisible && agSpeakerVideoViewItem.getVisibility() == View.VISIBLE)
            agSpeakerVideoViewItem.showNickName(speakerName, 3 * agoraViewItemWidth / 5);

        // Gallery mode doubles the width and shows the bare name. For example, an item width of
        // 300 gives 600. Other modes keep 300 and wrap the name in the string resource.
        int maxTopMessageViewWidth = isInGalleryMode() ? agoraViewItemWidth << 1 : agoraViewItemWidth;
        speakerName = isInGalleryMode() ? speakerName : String.format(mContext.getString(R.string.agora_sharing_screen_name), speakerName);

        setTopMessageViewVisibility(speakerName, maxTopMessageViewWidth, isVisible);
    }

    private void setTopMessageViewVisibility(final String text, final int maxWidth, final boolean isVisible) {
        // Hiding keeps the old text and width, so setChannelMode can pass null and 0.
        if (isVisible) {
            tvSharingScreenName.setMaxWidth(maxWidth);
            tvSharingScreenName.setText(text);
        }
        sharingScreenNameLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void enableMuteLocalAudioView() {
        // In commentator mode the icon update is replaced by onControlMic.
        if (isInCommentatorMode()) {
            onControlMic();
        } else {
            LogUtil.logInfo("partyline", "enableMuteLocalAudioView : " + AGApi.getInstance().ismAudioMuted() + " localAudioMuted " + localAudioMuted);
            ivMuteLocalAudio.setImageResource(localAudioMuted
                    ? R.drawable.ic_agora_disable_audio_svg
                    : R.drawable.ic_agora_enable_audio_svg
            );
        }
    }

    private void showControlMessageDialog(String message, int drawableResId, int textSize) {
        AGMessageDialog.getInstance().showMessageToast(mContext, message, drawableResId, textSize, textSize);
    }

    private void hideControlMessageDialog() {
        AGMessageDialog.getInstance().hideMessageToast();
    }

    private void showHostControlCameraMessageDialog(boolean isMuteLocalVideo) {
        // Turning the camera off happens at once. Turning it on waits for the user to admit in the
        // dialog.
        if (isMuteLocalVideo) {
            controlLocalVideoStatus(true);
            showControlMessageDialog(mContext.getString(R.string.agora_host_turn_off_camera), R.drawable.ic_agora_disable_video_svg, 130);
        } else {
            // Only one permission dialog is shown at a time, and requests made while it is showing
            // are dropped.
            if (messageDialog != null && messageDialog.isShowing())
                return;

            messageDialog = AGMessageDialog.getInstance().showMessageDialog(
                    mContext,
                    mContext.getString(R.string.agora_host_open_camera_permission_title),
                    mContext.getString(R.string.agora_host_open_camera_permission_message),
                    362, 190, new AGMessageDialog.OnClickMessageDialogListener() {
                        @Override
                        public void onDeny() {
                            AGRenameDialogManager.getInstance().denyOpenCamera();
                            hideHostControlCameraMessageDialog();
                        }

                        @Override
                        public void onAdmit() {
                            hideHostControlCameraMessageDialog();
                            controlLocalVideoStatus(false);
                            showControlMessageDialog(mContext.getString(R.string.agora_host_turn_on_camera), R.drawable.ic_agora_enable_video_svg, 130);
                        }
                    }
            );
        }
    }

    private void hideHostControlCameraMessageDialog() {
        // A dialog that is not showing keeps its reference.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    public void setCommonMainWinId(Integer commonMainWinId) {
        this.commonMainWinId = commonMainWinId;
    }

    public Integer getCommonMainWinId() {
        return this.commonMainWinId;
    }

    public boolean isInGlobal() {
        return isInGlobal;
    }

    public void setInGlobal(boolean inGlobal) {
        isInGlobal = inGlobal;
        // The global mute flag changes only after joining. Entering global with local audio muted
        // sets it, leaving global clears it, and entering unmuted keeps its previous value.
        if (AGApi.getInstance().isJoinSuccess()) {
            if (inGlobal) {
                if (localAudioMuted) {
                    isInGlobalMute = true;
                }
            } else {
                isInGlobalMute = false;
            }
        }
        LogUtil.logInfo("partyline", "setInGlobal:" + isInGlobalMute);
    }

    public void setHasGLMainWindow(boolean hasMainWindow) {
        this.isHasGLMainWindow = hasMainWindow;
        LogUtil.logInfo("partyline", "setHasGLMainWindow:" + this.isHasGLMainWindow);
    }

    public boolean isHasGLMainWindow() {
        return this.isHasGLMainWindow;
    }

    public boolean isInGlobalCtlMute() {
        return this.isInGlobalMute;
    }

    public void setInGlobalCtlMute(boolean inGlobalMute) {
        this.isInGlobalMute = inGlobalMute;
    }

    public void updatePpStreamCount(String streamCount) {
        mStreamCount = streamCount;
        // The count is always stored, but the icon is refreshed only while the push stream layout
        // is visible.
        if (pushSteamLayout.getVisibility() == View.VISIBLE) {
            updatePpStreamIcon(mStreamCount);
        }
    }

    public void updatePpStreamIcon(String streamCount) {
        // A null or empty count shows the plain icon and hides the count text while keeping its
        // space.
        if (TextUtils.isEmpty(streamCount)) {
            ivPushSteam.setImageResource(R.drawable.icon_stream);
            textView_streamCount.setVisibility(INVISIBLE);
        } else {
            ivPushSteam.setImageResource(R.drawable.icon_stream_red);
            textView_streamCount.setText(streamCount);
            textView_streamCount.setVisibility(VISIBLE);
        }
    }

    public void setEndPartyByRemoteCmd(boolean endPartyByRemoteCmd) {
        this.endPartyByRemoteCmd = endPartyByRemoteCmd;
    }

    public void setVideoViewRotation(boolean isRotated) {
        // Repeated calls with the same value return at once. mCurRotated is updated before the
        // join check, so a rotation requested before joining is recorded but never animated, even
        // by a later call with the same value.
        if (mCurRotated == isRotated)
            return;
        mCurRotated = isRotated;
        if (!AGApi.getInstance().isJoinSuccess()) {
            LogUtil.logDebugWithTag("partyline", "setVideoViewRotation: not join partyline yet!");
            return;
        }
        LogUtil.logInfo("partyline", "setVideoViewRotation: isRotated = " + isRotated);
        // Clockwise is used only when rotating with the flag on and camera index 1. Every other
        // case, including un-rotating, uses the anticlockwise animation. The local item may be
        // absent from mShowUidsMap.
        if (isRotated && AppConfig.isClockwiseRotateEnabled && SettingPanelView.currentCameraIndex == 1) {
            startRotateAnimation(mShowUidsMap.get(AGApi.getInstance().getLocalUid()), clockWiseRotate);
        } else {
            startRotateAnimation(mShowUidsMap.get(AGApi.getInstance().getLocalUid()), antiClockWiseRotate);
        }
    }

    public void setLockName(boolean isLockName) {
        AGApi.getInstance().setLockName(isLockName);
        if (isLockName) {
            showToast(mContext.getString(R.string.agora_lock_nickname));
        }else {
            showToast(mContext.getString(R.string.agora_unlock_nickname));
        }
    }

    public List<Integer> getCurrentPgmUids() {
        return currentPgmUids;
    }

    public void setCurrentPgmUids(int uid) {
        LogUtil.logInfo("partyline", "setCurrentPgmUids: currentPgmUid = " + uid);
        // -1 is never stored. It clears every pgm uid and isShowingPgm. Any other uid is added
        // only once, so the list holds no duplicates.
        if (uid == -1) {
            isShowingPgm = false;
            getCurrentPgmUids().clear();
        } else if (!getCurrentPgmUids().contains(uid)) {
            getCurrentPgmUids().add(uid);
        }
    }

    public int getManagerRtilCode() {
        return managerRtilCode;
    }

    public void setManagerRtilCode(int managerRtilCode) {
        this.managerRtilCode = managerRtilCode;
    }

    public boolean isInGalleryMode() {
        return isInGalleryMode;
    }

    public boolean isInConferenceMode() {
        return channelMode == 2;
    }

    public boolean isInCommonMode() {
        return channelMode == 0
                || channelMode == 12
                || channelMode == 13;
    }

    public boolean isInCommentatorMode() {
        return channelMode == 12;
    }

    public boolean isInKioskMode() {
        return channelMode == 13;
    }

    public void setChannelMode(int mode) {
        LogUtil.logInfo("partyline", "setChannelMode: mode = " + mode);
        channelMode = mode;
        // Gallery is mode 1. Raise hand is enabled in gallery or conference mode. Pgm volume is
        // 100 in conference mode and 50 otherwise.
        isInGalleryMode = (mode == 1);
        enableRaiseHand(isInGalleryMode() || isInConferenceMode());
        currentPgmVolume = isInConferenceMode() ? 100 : 50;

        AGApi.getInstance().setChannelMode(mode);

        // Commentator mode stores the audio status as true. Every other mode hides the top message
        // view.
        if (isInCommentatorMode()) {
            SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE)
                    .putBoolean2("PARTYLINE_AUDIO_STATUS", true);
        } else {
            setTopMessageViewVisibility(null, 0, false);
        }
    }

    public void setShareScreen(int uid) {
        // Share screen, speaker and questioner calls are ignored outside conference mode.
        if (!isInConferenceMode())
            return;
        LogUtil.logInfo("partyline", "setShareScreen: shareScreenUid = " + uid);

        shareScreenUid = uid;

        // A uid that is not yet in mUidsList cannot be shown, so it is only recorded as a pgm uid
        // and the main view is left alone.
        if (!mUidsList.containsKey(uid)) {
            setCurrentPgmUids(uid);
            LogUtil.logInfo("partyline", "setShareScreen: share screen uid not in the uid list, uid = " + uid);
        } else {
            showMainView(uid);
        }
    }

    public void cancelShareScreen() {
        if (!isInConferenceMode())
            return;
        LogUtil.logInfo("partyline", "cancelShareScreen: shareScreenUid = " + shareScreenUid);
        // The old uid is kept so the pgm check and the reset can still use it after the field
        // drops to -1. Afterwards a current speaker takes the main view back.
        int oldShareScreenUid = shareScreenUid;
        shareScreenUid = -1;
        if (getCurrentPgmUids().contains(oldShareScreenUid)) {
            setCurrentPgmUids(-1);
            resetMainView(oldShareScreenUid);
        }
        if (speakerUid != -1) {
            showMainView(speakerUid);
        }
    }

    public void enterFullScreen() {
        LogUtil.logInfo("partyline", "enterFullScreen: ");
        // When the local user is one of the two switch uids, the mode flag, icons and tiles are
        // all left unchanged.
        if (currentSwitchUid1 == AGApi.getInstance().getLocalUid()
                || currentSwitchUid2 == AGApi.getInstance().getLocalUid()) {
            LogUtil.logDebugWithTag("partyline", "enterFullScreen: current switch uid is local uid, do nothing!");
            return;
        }

        enterFullScreenMode = true;
        ivFullScreen.setImageResource(R.drawable.ic_agora_exit_full_screen_svg);
        ivFullScreenInPipMode.setImageResource(R.drawable.ic_agora_exit_full_screen_svg);

        // Hiding the speaker and questioner tiles also mutes their remote video. exitFullScreen
        // unmutes it when the tiles come back.
        if (speakerUid != -1 && agSpeakerVideoViewItem.getVisibility() == View.VISIBLE) {
            AGApi.getInstance().setRemoteVideoMuted(speakerUid, true);
            setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
        }

        if (questionSpeakerUid != -1 && agQuestionerVideoViewItem.getVisibility() == View.VISIBLE) {
            AGApi.getInstance().setRemoteVideoMuted(questionSpeakerUid, true);
            setPipVideoViewItemVisibility(agQuestionerVideoViewItem, false);
        }

        if (agPipVideoViewItem.getVisibility() == View.VISIBLE) {
            setPipVideoViewItemVisibility(agPipVideoViewItem, false);
        }
    }

    public void exitFullScreen() {
        LogUtil.logInfo("partyline", "exitFullScreen: ");

        if (currentSwitchUid1 == AGApi.getInstance().getLocalUid()
                || currentSwitchUid2 == AGApi.getInstance().getLocalUid()) {
            LogUtil.logDebugWithTag("partyline", "exitFullScreen: current switch uid is local uid, do nothing!");
            return;
        }

        enterFullScreenMode = false;
        ivFullScreen.setImageResource(R.drawable.ic_agora_enter_full_screen_svg);
        ivFullScreenInPipMode.setImageResource(R.drawable.ic_agora_enter_full_screen_svg);

        // The speaker tile returns only if the speaker is not on the main view. A local questioner
        // is skipped because that user is shown in agPipVideoViewItem. The local tile returns
        // unless the partyline role is 2.
        if (speakerUid != -1 && !getCurrentPgmUids().contains(speakerUid) && agSpeakerVideoViewItem.getVisibility() != View.VISIBLE) {
            AGApi.getInstance().setRemoteVideoMuted(speakerUid, false);
            showPipVideoViewItem(agSpeakerVideoViewItem, speakerUid);
        }

        if (questionSpeakerUid != -1 && questionSpeakerUid != AGApi.getInstance().getLocalUid() && agQuestionerVideoViewItem.getVisibility() != View.VISIBLE) {
            AGApi.getInstance().setRemoteVideoMuted(questionSpeakerUid, false);
            showPipVideoViewItem(agQuestionerVideoViewItem, questionSpeakerUid);
        }

        if (AGApi.getInstance().getPartylineRole() != 2
                && agPipVideoViewItem.getVisibility() != View.VISIBLE) {
            showPipVideoViewItem(agPipVideoViewItem, AGApi.getInstance().getLocalUid());
        }
    }

    public void setSpeaker(int uid) {
        if (!isInConferenceMode())
            return;
        LogUtil.logInfo("partyline", "setSpeaker: speakerUid = " + uid);
        // The nickname query runs for the uid even when it is not in mUidsList.
        AGRenameDialogManager.getInstance().startQueryPartylineNickName(mUidsList, new Integer[]{uid});

        speakerUid = uid;

        // While a shared screen is on the main view, the speaker gets the speaker tile with audio
        // and video unmuted instead of taking the main view.
        if (shareScreenUid != -1 && getCurrentPgmUids().contains(shareScreenUid)) {
            AGApi.getInstance().setRemoteAudioMuted(speakerUid, false);
            AGApi.getInstance().setRemoteVideoMuted(speakerUid, false);
            showPipVideoViewItem(agSpeakerVideoViewItem, speakerUid);
        } else {
            if (!mUidsList.containsKey(uid)) {
                setCurrentPgmUids(uid);
                LogUtil.logInfo("partyline", "setSpeaker: speaker uid not in the uid list, uid = " + uid);
            } else {
                showMainView(uid);
            }
        }
    }

    public void cancelSpeaker() {
        if (!isInConferenceMode())
            return;
        LogUtil.logInfo("partyline", "cancelSpeaker: speakerUid = " + speakerUid);
        int oldSpeakerUid = speakerUid;
        speakerUid = -1;

        // A speaker on the main view clears the whole pgm list and resets the main view. Otherwise
        // only the speaker tile is hidden, if it is showing.
        if (getCurrentPgmUids().contains(oldSpeakerUid)) {
            setCurrentPgmUids(-1);
            resetMainView(oldSpeakerUid);
        } else if (agSpeakerVideoViewItem.getVisibility() == View.VISIBLE) {
            setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
        }

        // The old speaker's audio stays on only when the local user is in a private conversation
        // and the old speaker is the crew uid. Every other old speaker is muted again, and the old
        // speaker's video is always muted.
        AGApi.getInstance().setRemoteAudioMuted(oldSpeakerUid, !(isSelfInPrivateConversation && oldSpeakerUid == crewRtilCode));
        AGApi.getInstance().setRemoteVideoMuted(oldSpeakerUid, true);
    }

    public void setQuestionSpeaker(int uid) {
        if (!isInConferenceMode())
            return;
        LogUtil.logInfo("partyline", "setQuestionSpeaker: questionSpeakerUid = " + uid);
        AGRenameDialogManager.getInstance().startQueryPartylineNickName(mUidsList, new Integer[]{uid});

        questionSpeakerUid = uid;

        // An unknown uid is still recorded as question speaker, but nothing is shown for it.
        if (!mUidsList.containsKey(uid))
            return;

        // A local questioner switches to talking status and role 5 and uses the local tile. A
        // remote questioner is unmuted and uses the questioner tile.
        if (uid == AGApi.getInstance().getLocalUid()) {
            agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING;
            AGApi.getInstance().setRole(5);
            changeRaiseHandImageResource();
            showPipVideoViewItem(agPipVideoViewItem, uid);
        } else {
            AGApi.getInstance().setRemoteAudioMuted(uid, false);
            AGApi.getInstance().setRemoteVideoMuted(uid, false);
            showPipVideoViewItem(agQuestionerVideoViewItem, uid);
        }

        muteParticipantInComferenceAndGalleryMode();
    }
}
