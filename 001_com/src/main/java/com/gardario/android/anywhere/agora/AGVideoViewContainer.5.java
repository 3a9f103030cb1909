package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.gardario.android.anywhere.agora.AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
import static com.gardario.android.anywhere.agora.AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE;
import static com.gardario.android.anywhere.agora.AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING;

public class AGVideoViewContainer extends ConstraintLayout
        implements View.OnClickListener, View.OnTouchListener, RtmEventHandler.RtmMessageListener, ILoginView,
        IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener,
        AGVideoViewItem.OnShowCenterNickName {

    /**
     * Insertion order is the slot order: index 1 is treated as slot two by
     * swapCurrentUidWithSlotTwo, so reordering must rebuild the map rather than re-put keys.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList =
            Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Maps each displayed uid to the view item showing it; iteration order follows the display
     * order and is rewritten as a whole by updateShowUidsMap.
     */
    private final Map<Integer, AGVideoViewItem> mShowUidsMap =
            Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, List<Integer>> mPrivateChatMap = new HashMap<>();
    private List<AGVideoViewItem> mViewItemList = new ArrayList<>();
    private Context mContext;

    private ConstraintLayout mMainWindowLayout;
    private ConstraintLayout mAdjustPgmVolumeLayout;
    private AGVideoViewItem agLocalVideoViewItem, agPipVideoViewItem, agSpeakerVideoViewItem;
    private AGVideoViewItem agVideoViewItem1, agVideoViewItem7;
    private AGVideoViewItem agQuestionerVideoViewItem;
    private AGVideoViewItem agFullScreenVideoViewItem1, agFullScreenVideoViewItem2;  // full screen 1&2

    private ImageView ivFullScreenInPipMode;
    private ImageView ivMutePgmAudio;
    private GridLayout agoraVideoLayout;
    private AGDynamicLayout agDynamicLayout;

    private int currentPage = 1, currentSwitchUid1 = -1, currentSwitchUid2 = -1;
    private int privateRtilCode = -1, crewRtilCode = -1;
    private int speakerUid = -1;
    private int questionSpeakerUid = -1;
    private int channelMode = 0;
    private int agoraViewItemWidth;
    private boolean isShowingPgm = false, isSwitchPipMode = false;
    private boolean isSelfInPrivateConversation = false;
    private boolean enterFullScreenMode = false;
    private String externalOutputParty, mOutputSourceType;
    private AGPublicTalkingStatus agPublicTalkingStatus = PUBLIC_TALKING_STATUS_INITIAL;
    private boolean isOpenAudioMatrix, mFullScreenLock;

    /**
     * Toggles the two-item full-screen mode. mFullScreenLock is set while the pair is shown and
     * cleared on exit, and exitPipMode also clears the stored full-screen items.
     */
    private void toSwitchPbpMode(AGVideoViewItem agFullScreenVideoViewItem1, AGVideoViewItem agFullScreenVideoViewItem2) {
        if (isSwitchPipMode) {
            mFullScreenLock = false;
            exitPipMode();
        } else {
            mFullScreenLock = true;
            enterPbpMode(agFullScreenVideoViewItem1, agFullScreenVideoViewItem2);

            // && binds tighter than ||, so this branch runs when the pair is not exactly
            // main-window items 1 and 7, or whenever the output source is "Pbp".
            if (agFullScreenVideoViewItem1 != agVideoViewItem1 && agFullScreenVideoViewItem2 != agVideoViewItem7
                    || "Pbp".equals(mOutputSourceType)) {
                // If the local uid occupies either full-screen slot, the button offers exiting
                // this mode instead of toggling full screen.
                if (currentSwitchUid1 == AGApi.getInstance().getLocalUid() || currentSwitchUid2 == AGApi.getInstance().getLocalUid()) {
                    ivFullScreenInPipMode.setImageResource(R.drawable.ic_agora_exit_pip_mode_svg);
                } else {
                    ivFullScreenInPipMode.setImageResource(enterFullScreenMode ? R.drawable.ic_agora_exit_full_screen_svg : R.drawable.ic_agora_enter_full_screen_svg);
                }
                ivFullScreenInPipMode.setVisibility(VISIBLE);
            } else {
                if (currentSwitchUid1 == AGApi.getInstance().getLocalUid() || currentSwitchUid2 == AGApi.getInstance().getLocalUid()) {
                    ivFullScreenInPipMode.setImageResource(R.drawable.ic_agora_exit_pip_mode_svg);
                    ivFullScreenInPipMode.setVisibility(VISIBLE);
                } else {
                    showAdjustPgmVolumeLayout(true);
                }
            }
        }
    }

    /**
     * No-op unless a pip or pbp switch is active. It hides the floating items, resets both switch
     * uids to -1 and re-shows the program views.
     */
    private void exitPipMode() {
        if (!isSwitchPipMode) {
            return;
        }

        ivFullScreenInPipMode.setVisibility(GONE);

        if (agPipVideoViewItem.getVisibility() == VISIBLE) {
            setPipVideoViewItemVisibility(agPipVideoViewItem, false);
            agPipVideoViewItem.getPrivateChannelView().setChannelViewVisible(false);
        }

        if (agQuestionerVideoViewItem.getVisibility() == VISIBLE) {
            setPipVideoViewItemVisibility(agQuestionerVideoViewItem, false);
            agQuestionerVideoViewItem.getPrivateChannelView().setChannelViewVisible(false);
        }

        if (agSpeakerVideoViewItem.getVisibility() == VISIBLE) {
            setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
        }

        isSwitchPipMode = false;
        currentSwitchUid1 = -1;
        currentSwitchUid2 = -1;
        // These are the fields, not parameters; later null checks rely on them being cleared here.
        agFullScreenVideoViewItem1 = null;
        agFullScreenVideoViewItem2 = null;
        hideSafetyZone();
        refreshRenderView();

        if (isShowingPgm) {
            if ("Pbp".equals(mOutputSourceType)) {
                agVideoViewItem1.setVisibility(VISIBLE);
                agVideoViewItem7.setVisibility(VISIBLE);
            }
            for (Integer uid : getCurrentPgmUids()) {
                if (isInCommentatorMode()) {
                    showExternalMainView(externalOutputParty, uid);
                } else {
                    showMainView(uid);
                }
            }
        }
        LogUtil.logInfo("partyline", "exitPipMode: ");
    }

    /**
     * Shows one item full size. Every other item is hidden and reset, and other uids' remote video
     * is muted unless already muted, so only the full-screen stream stays subscribed.
     */
    private void enterPipMode(AGVideoViewItem agFullScreenVideoViewItem) {
        if (isSwitchPipMode) {
            return;
        }

        isSwitchPipMode = true;
        agFullScreenVideoViewItem1 = agFullScreenVideoViewItem;
        agFullScreenVideoViewItem.setViewSize(agoraVideoLayout.getWidth(), agoraVideoLayout.getHeight());
        hideSafetyZone();

        for (AGVideoViewItem item : mViewItemList) {
            if (agFullScreenVideoViewItem == item) {
                if (isUseDynamicLayout()) {
                    agDynamicLayout.enlargeViewItem(item);
                }
            } else {
                item.setVisibility(GONE);
                resetViewItem(item);
            }
        }

        for (Map.Entry<Integer, AGVideoViewItem> entry : mShowUidsMap.entrySet()) {
            Integer uid = entry.getKey();
            AGVideoViewItem item = entry.getValue();

            if (agFullScreenVideoViewItem == item) {
                currentSwitchUid1 = uid;
            } else {
                // cancel subscribe remote video streaming
                if (!getVideoMutedStatus(uid)) {
                    AGApi.getInstance().setRemoteVideoMuted(uid, true);
                }
            }
        }

        // Program views are matched as well; if the full-screen item shows a program uid, that uid
        // overwrites currentSwitchUid1.
        if (isShowingPgm) {
            // cancel subscribe remote video streaming
            for (Integer uid : getCurrentPgmUids()) {
                AGVideoViewItem item = getMainViewItemByUid(uid);
                if (item == agFullScreenVideoViewItem) {
                    currentSwitchUid1 = uid;
                } else {
                    AGApi.getInstance().setRemoteVideoMuted(uid, true);
                }
            }
        }

        // The main window is hidden only when both program slots, items 1 and 7, are hidden.
        if (agVideoViewItem1.getVisibility() != VISIBLE && agVideoViewItem7.getVisibility() != VISIBLE) {
            mMainWindowLayout.setVisibility(GONE);
        }

        // When the full-screen uid is not the local user, the local preview moves into the pip
        // item. The previous local item is released first so the local video is not shown twice.
        if (currentSwitchUid1 != AGApi.getInstance().getLocalUid()) {
            if (agLocalVideoViewItem != null) {
                showLocalView(false);
                agLocalVideoViewItem.setVisibility(GONE);
                agLocalVideoViewItem.hideNickName();
            }

            agLocalVideoViewItem = agPipVideoViewItem;
            showPipVideoViewItem(agPipVideoViewItem, AGApi.getInstance().getLocalUid());
        }
        showOrHideSafetyZone();

        LogUtil.logInfo("partyline", "enterPipMode: current switch uid = " + currentSwitchUid1);
    }

    /**
     * Same flow as enterPipMode but with two items side by side. Each gets half the container
     * width, e.g. 1920 px wide gives 960 px each. Other uids here are muted without checking their
     * current mute state.
     */
    private void enterPbpMode(AGVideoViewItem agFullScreenVideoViewItem1, AGVideoViewItem agFullScreenVideoViewItem2) {
        if (isSwitchPipMode) {
            return;
        }

        isSwitchPipMode = true;
        this.agFullScreenVideoViewItem1 = agFullScreenVideoViewItem1;
        agFullScreenVideoViewItem1.setViewSize(agoraVideoLayout.getWidth() / 2, agoraVideoLayout.getHeight());
        this.agFullScreenVideoViewItem2 = agFullScreenVideoViewItem2;
        agFullScreenVideoViewItem2.setViewSize(agoraVideoLayout.getWidth() / 2, agoraVideoLayout.getHeight());
        hideSafetyZone();

        for (AGVideoViewItem item : mViewItemList) {
            if (agFullScreenVideoViewItem1 == item || agFullScreenVideoViewItem2 == item) {
                if (isUseDynamicLayout()) {
                    agDynamicLayout.enlargeViewItem(item);
                }
            } else {
                item.setVisibility(GONE);
                resetViewItem(item);
            }
        }

        for (Map.Entry<Integer, AGVideoViewItem> entry : mShowUidsMap.entrySet()) {
            Integer uid = entry.getKey();
            AGVideoViewItem item = entry.getValue();

            if (agFullScreenVideoViewItem1 == item || agFullScreenVideoViewItem2 == item) {
                if (agFullScreenVideoViewItem1 == item) {
                    currentSwitchUid1 = uid;
                } else {
                    currentSwitchUid2 = uid;
                }
            } else {
                // cancel subscribe remote video streaming
                AGApi.getInstance().setRemoteVideoMuted(uid, true);
            }
        }

        if (isShowingPgm) {
            // cancel subscribe remote video streaming
            for (Integer uid : getCurrentPgmUids()) {
                AGVideoViewItem item = getMainViewItemByUid(uid);
                if (item == agFullScreenVideoViewItem1) {
                    currentSwitchUid1 = uid;
                } else if (item == agFullScreenVideoViewItem2) {
                    currentSwitchUid2 = uid;
                } else {
                    AGApi.getInstance().setRemoteVideoMuted(uid, true);
                }
            }
        }

        // The main window is hidden only when neither full-screen item is visible.
        if (agFullScreenVideoViewItem1.getVisibility() != VISIBLE && agFullScreenVideoViewItem2.getVisibility() != VISIBLE) {
            mMainWindowLayout.setVisibility(GONE);
        }

        // neither full-screen slot shows the local uid, so show it in the pip view
        if (currentSwitchUid1 != AGApi.getInstance().getLocalUid()
                && currentSwitchUid2 != AGApi.getInstance().getLocalUid()) {

            if (agLocalVideoViewItem != null) {
                showLocalView(false);
                agLocalVideoViewItem.setVisibility(GONE);
                agLocalVideoViewItem.hideNickName();
            }

            agLocalVideoViewItem = agPipVideoViewItem;
            showPipVideoViewItem(agPipVideoViewItem, AGApi.getInstance().getLocalUid());
        }
        showOrHideSafetyZone();

        LogUtil.logInfo("partyline", "enterPbpMode: current switch uid = " + currentSwitchUid1
                + " " + currentSwitchUid2);
    }

    /**
     * Does nothing while full-screen mode is on. Unknown uids are treated as neither audio- nor
     * video-muted.
     */
    private void showPipVideoViewItem(AGVideoViewItem agVideoViewItem, int uid) {
        if (enterFullScreenMode) {
            return;
        }

        boolean isAudioMute = false, isVideoMute = false;
        AGVideoViewItemBean item = mUidsList.get(uid);
        if (item != null && item.isAudioMuted()) {
            isAudioMute = true;
        }

        if (item != null && item.isVideoMuted()) {
            isVideoMute = true;
        }

        int width = agoraViewItemWidth;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) agVideoViewItem.getLayoutParams();
        params.width = width;
        agVideoViewItem.setLayoutParams(params);

        // In conference mode with partyline role 2, the local user gets no pip view at all.
        if (uid == AGApi.getInstance().getLocalUid()) {
            if (isInConferenceMode() && AGApi.getInstance().getPartylineRole() == 2) {
                setPipVideoViewItemVisibility(agVideoViewItem, false);
                return;
            }
            boolean isPublicTalking = isSelfInPrivateConversation
                    || agPublicTalkingStatus == PUBLIC_TALKING_STATUS_TALKING
                    || agPublicTalkingStatus == PUBLIC_TALKING_STATUS_IN_QUEUE;
            showPrivateChannelView(agVideoViewItem, uid, isPublicTalking, agPublicTalkingStatus);

            agVideoViewItem.showVideoView(uid, AGApi.getInstance().setupLocalVideo(mContext));
        } else {
            agVideoViewItem.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, uid));
            if (uid == questionSpeakerUid) {
                // The questioner shows in a talking-status channel view instead of a plain
                // nickname. Labels use 3/5 of the item width, e.g. 500 px gives 300 px.
                agVideoViewItem.getPrivateChannelView().changeChannelViewVisibility(true,
                        getNickName(uid), width * 3 / 5, PUBLIC_TALKING_STATUS_TALKING);
            } else {
                agVideoViewItem.showNickName(getNickName(uid), width * 3 / 5);
            }
        }

        rotateVideoView(agVideoViewItem, item);
        agVideoViewItem.showSoundIcon(isAudioMute, isAudioMute);
        agVideoViewItem.showSmallVideoIcon(uid, isVideoMute);
        agVideoViewItem.setVideoViewBackgroundRes(isVideoMute
                ? R.drawable.agora_video_item_bg
                : R.drawable.agora_video_item_bg_default);
        // The pip item is visible only while its video is not muted.
        setPipVideoViewItemVisibility(agVideoViewItem, !isVideoMute);

        LogUtil.logInfo("partyline", "showPipVideoViewItem: uid = " + uid + ", nickname = " + getNickName(uid));
    }

    private void changePgmAudioIconResource(boolean isMute) {
        ivMutePgmAudio.setImageResource(isMute ? R.drawable.ic_vfb_sound_off : R.drawable.ic_vfb_sound_on);
    }

    /**
     * Showing is deferred 500 ms through the runnable. Hiding cancels any pending show first, so a
     * queued show cannot reappear after a hide.
     */
    private void showAdjustPgmVolumeLayout(boolean isVisible) {
        if (isVisible) {
            mAdjustPgmVolumeLayout.postDelayed(adjustPgmVolumeRunnable, 500);
        } else {
            mAdjustPgmVolumeLayout.removeCallbacks(adjustPgmVolumeRunnable);
            mAdjustPgmVolumeLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Moves currentUid into slot two of mUidsList and updates the visible items to match. Ignores
     * uids that are not listed. mUidsList must hold at least two entries, since get(1) throws
     * otherwise.
     */
    private void swapCurrentUidWithSlotTwo(int currentUid) {
        if (!mUidsList.containsKey(currentUid)) {
            return;
        }

        List<Integer> allUids = new ArrayList<>(mUidsList.keySet());
        List<Integer> showUids = new ArrayList<>(mShowUidsMap.keySet());

        Integer uidSlot2 = allUids.get(1);
        AGVideoViewItem item2 = mShowUidsMap.get(uidSlot2);
        int index1 = allUids.indexOf(currentUid);
        LogUtil.logInfo("partyline", "swapCurrentUidWithSlotTwo: currentUid = " + currentUid + ", uidSlot2 = " + uidSlot2);

        if (mShowUidsMap.containsKey(currentUid)) {
            int index2 = showUids.indexOf(currentUid);
            AGVideoViewItem item3 = mShowUidsMap.get(currentUid);

            // On page 1 the two uids trade display positions. Both items are reset before the map
            // update and rebound afterwards, each with the other's uid.
            if (currentPage == 1) {
                if (index2 != 1) {
                    Collections.swap(showUids, 1, index2);
                    resetViewItem(item2);
                    resetViewItem(item3);
                    updateShowUidsMap(showUids);
                    restoreViewItem(item2, currentUid);
                    restoreViewItem(item3, uidSlot2);
                }
                showPrivateChannelView(currentUid, true);
            } else { // currentPage > 1
                showUids.set(index2, uidSlot2);
                resetViewItem(item3);
                updateShowUidsMap(showUids);
                restoreViewItem(item3, uidSlot2);
            }
        } else {
            // If currentUid is not shown, only page 1 changes: slot two now shows it, and the
            // former slot-two uid drops out of view.
            if (currentPage == 1) {
                showUids.set(1, currentUid);
                resetViewItem(item2);
                updateShowUidsMap(showUids);
                restoreViewItem(item2, currentUid);
            }
        }

        // Example: order [A, B, C, D] with currentUid D becomes [A, D, C, B]. The copy is built
        // first because a LinkedHashMap cannot be reordered in place.
        if (index1 != 1) {
            Collections.swap(allUids, 1, index1);
            Map<Integer, AGVideoViewItemBean> map =
                    new LinkedHashMap<>();
            for (Integer uid : allUids) {
                map.put(uid, mUidsList.get(uid));
            }
            mUidsList.clear();
            mUidsList.putAll(map);
        }
    }


    private boolean isOpenIntercomPrivateChat() {
        return mPrivateChatMap != null && !mPrivateChatMap.isEmpty();
    }

    /**
     * Private chat is available only in channel mode 0 with the audio matrix closed.
     */
    private boolean checkSupportPrivateChat() {
        return channelMode == 0
                && !isOpenAudioMatrix();
    }

    /**
     * True only when private chat is supported, the map is non-empty, and containId is in
     * ownerId's list.
     */
    private boolean containUidInPrivateChatMap(Integer ownerId, Integer containId) {
        if (!checkSupportPrivateChat() || !isOpenIntercomPrivateChat()) {
            return false;
        }
        if (mPrivateChatMap.containsKey(ownerId)) {
            List<Integer> uidList = mPrivateChatMap.get(ownerId);
            return uidList != null && uidList.contains(containId);
        }
        return false;
    }

    /**
     * Unknown uids read "N/A". The local uid is wrapped in the agora_local_name format.
     */
    private String getNickName(int uid) {
        AGVideoViewItemBean item = mUidsList.get(uid);
        if (item == null) return "N/A";
        String nickName = item.getNickName();
        return uid == AGApi.getInstance().getLocalUid()
                ? String.format(mContext.getString(R.string.agora_local_name), nickName)
                : nickName;
    }

    /**
     * In pip mode the call is redirected: the local uid goes to the pip item, and a visible
     * questioner or speaker is forced into a talking channel view. The status is passed as null
     * while the local user is in a private conversation.
     */
    private void showPrivateChannelView(int uid, boolean isPrivateChat) {
        LogUtil.logInfo("partyline", "showPrivateChannelView: uid = " + uid + ", isVisible = " + isPrivateChat);
        AGVideoViewItem item = mShowUidsMap.get(uid);
        AGPublicTalkingStatus status = agPublicTalkingStatus;
        if (isSwitchPipMode) {
            if (uid == AGApi.getInstance().getLocalUid()) {
                item = agPipVideoViewItem;
            } else if (uid == questionSpeakerUid && agQuestionerVideoViewItem.getVisibility() == VISIBLE) {
                isPrivateChat = true;
                status = PUBLIC_TALKING_STATUS_TALKING;
                item = agQuestionerVideoViewItem;
            } else if (uid == speakerUid && agSpeakerVideoViewItem.getVisibility() == VISIBLE) {
                isPrivateChat = true;
                status = PUBLIC_TALKING_STATUS_TALKING;
                item = agSpeakerVideoViewItem;
            }
        }
        showPrivateChannelView(item, uid, isPrivateChat, (!isSelfInPrivateConversation ? status : null));
    }

    private void showPrivateChannelView(AGVideoViewItem item, int uid, boolean isVisible,
                                        AGPublicTalkingStatus status) {
        String name = getNickName(uid);
        LogUtil.logInfo("partyline", "showPrivateChannelView: name = " + name + ", isVisible = " + isVisible
                + ", uid = " + uid + ", publicTalkingStatus = " + (status == null ? "" : status.getStatus()));
        // An empty nickname leaves the item unchanged.
        if (item == null || TextUtils.isEmpty(name)) {
            return;
        }
        int width = agoraViewItemWidth;
        // Only affects the nickname color; whether the channel view shows is decided below.
        boolean isInPrivateChat = isVisible && (uid == privateRtilCode || uid == crewRtilCode || checkUidInPrivateChatMap(uid));
        changeNickNameColorInPrivateConversation(item, isInPrivateChat);

        // With video muted and a talking or queued status, the view is forced on regardless of the
        // request. The line after it still turns it off for any other status, so the audio-only
        // branch cannot make it visible.
        if (getVideoMutedStatus(uid)) {
            if (agPublicTalkingStatus == PUBLIC_TALKING_STATUS_TALKING
                    || agPublicTalkingStatus == PUBLIC_TALKING_STATUS_IN_QUEUE) {
                isVisible = true;
            } else if (!AGApi.getInstance().isAudioOnlyStarted() || uid == AGApi.getInstance().getLocalUid()) {
                isVisible = false;
            }
        }
        isVisible = isVisible
                && (agPublicTalkingStatus == PUBLIC_TALKING_STATUS_TALKING || agPublicTalkingStatus == PUBLIC_TALKING_STATUS_IN_QUEUE);

        // The channel view and the plain nickname are mutually exclusive.
        if (isVisible) {
            item.hideNickName();
        } else {
            item.showNickName(name, width * 3 / 5);
        }

        // The dynamic layout draws its own private chat view, but in pip mode the floating items
        // are updated directly.
        if (isUseDynamicLayout() && !isSwitchPipMode) {
            agDynamicLayout.changePrivateChatViewVisibility(item, isVisible, name, width * 3 / 5);
        } else {
            item.getPrivateChannelView().changeChannelViewVisibility(isVisible, name, width * 3 / 5, status);
        }
    }
}
