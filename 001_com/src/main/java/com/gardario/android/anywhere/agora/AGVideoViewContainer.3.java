package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.presenters.PgmPreviewPresenter;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.createparty.CreatePartyLineRequest;

import app.util.SingletonHelper;
import app.util.LogUtil;
import app.util.SpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.voiceengine.WebRtcAudioTrack;

public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener,
        RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {

    private Context mContext;

    /**
     * Insertion order of this map is the paging order of the video items.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Holds only the views on the current page. Its size is compared with the items per page to
     * decide whether the page is full.
     */
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());

    private ConstraintLayout mAgoraContainer;
    private GridLayout agoraVideoLayout;
    private AGDynamicLayout agDynamicLayout;
    private int currentPage = 1;
    private int currentSwitchUid1 = -1;
    private int currentSwitchUid2 = -1;

    private ConstraintLayout endCallLayout;
    private ConstraintLayout muteLocalVideoLayout;
    private ConstraintLayout muteLocalAudioLayout;
    private ConstraintLayout switchCameraLayout;
    private ConstraintLayout raiseHandLayout;
    private ConstraintLayout controlSpeakerLayout;
    private ConstraintLayout goBackLayout;
    private ConstraintLayout mixAudioLayout;
    private ConstraintLayout chatImageLayout;
    private ConstraintLayout talkBackLayout;
    private ConstraintLayout markLayout;
    private ConstraintLayout pushSteamLayout;
    private ConstraintLayout micControlLayout;
    private ConstraintLayout screenShareControlLayout;
    private ConstraintLayout talkbackCoordLayout;
    private ConstraintLayout talkbackGroupLayout;
    private ConstraintLayout endCallLeftLayout;
    private ConstraintLayout chatImageLeftLayout;

    private ImageView ivMuteLocalVideo;
    private ImageView ivRaiseHand;
    private ImageView ivChat;

    private AGVideoViewItem agLocalVideoViewItem;
    private AGVideoViewItem agPipVideoViewItem;

    private int crewRtilCode = -1;

    private int currentPgmVolume = 0;                       // 当前主节目音量值
    private int speakerUid = -1;                            // 当前主讲人
    private int questionSpeakerUid = -1;                    // 当前提问者
    private boolean isSwitchPipMode = false;
    private boolean isManagerMuteAudio = false;
    private boolean isSelfInPrivateConversation = false;    // 本人是否在和Crew进行私聊
    private boolean isSwitchingParty = false;

    // 本地用户状态相关
    private boolean localVideoMuted = false;
    private boolean enterFullScreenMode = false;

    // 举手发言状态相关
    private AGPublicTalkingStatus agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;

    private OnLeaveChannelListener mOnLeaveChannelListener;

    public interface OnLeaveChannelListener {
        void onLeave(int createPartyType);

        void onMarkClick();

        void onPushStreamClick();

        void onHostDelete();

        void onHostEndParty(String parentCode, boolean isLocalEvent);

        void onControlScreenShare();

        void onSwitchToMainWindow();

        void onRefreshAudioIcon();
    }

    /**
     * Resets call state, notifies listeners and restores the UI. Integer.parseInt throws
     * NumberFormatException if the create-party type is not numeric.
     */
    private void endCall(boolean locally) {
        isHasGLMainWindow = false;
        isInGlobal = false;
        isInGlobalMute = false;
        mCurRotated = false;
        enterFullScreenMode = false;
        isSwitchingParty = false;
        isManagerMuteAudio = false;
        currentPgmVolume = 0;
        PgmPreviewPresenter.startOrStopPushStream(null, false);

        // 如果是房主，通知结束会话
        int creatPartyType = Integer.parseInt(AGApi.getInstance().getCreatePartyType());
        String parentNumber = AGApi.getInstance().getParentCode();

        if (CreatePartyLineRequest.isHost) {
            // Only a host of party type 16 reports the end of the party, passing on whether it
            // ended locally.
            if (creatPartyType == 16 && mOnLeaveChannelListener != null) {
                mOnLeaveChannelListener.onHostEndParty(parentNumber, locally);
            }
        }

        onLeaveChannel();

        // 退出画中画模式
        exitPipMode();

        // 重置AGVideoViewContainer
        resetViewItems();

        if (mOnLeaveChannelListener != null) {
            mOnLeaveChannelListener.onLeave(creatPartyType);
        }

        // The dynamic layout is nulled so the next party creates a new one with fresh dimensions;
        // initDynamicLayout only builds when it is null.
        if (isUseDynamicLayout()) {
            removeDynamicLayout();
            agDynamicLayout = null;
        }

        enableImageView(ivChat, true);
        showLiveStatus(0, R.string.live_status_ntp_syncing, false);
        showVoipStatus(false);
        WebRtcAudioTrack.setSpeakerMute(false);
        // A party ended by a remote command keeps the end type already set.
        if (!endPartyByRemoteCmd) {
            AGApi.getInstance().setEndPartyType("localClick");
        }
        SingletonHelper.getInstance().handle("partyHangup");
    }

    private boolean isHasGLMainWindow = false;
    private boolean isInGlobal = false;
    private boolean isInGlobalMute = false;
    private boolean mCurRotated;

    private void setPipVideoViewItemVisibility(AGVideoViewItem view, boolean isVisible) {
        LogUtil.logInfo("partyline", "setPipVideoViewItemVisibility: isVisible = " + isVisible);

        // Acts only in PiP switch mode. It does nothing while the local uid is one of the two
        // swapped uids.
        if (isSwitchPipMode) {
            int localUid = AGApi.getInstance().getLocalUid();
            if (localUid != -1 && (currentSwitchUid1 == localUid || currentSwitchUid2 == localUid)) {
                LogUtil.logDebugWithTag("partyline", "setPipVideoViewItemVisibility: current switch uid is local uid, do nothing!");
                return;
            }

            if (isVisible)
                view.showSurfaceView();
            else
                view.hideSurfaceView();

            boolean showPipVideoItem = isVisible;
            if (!isInCommonMode() && agPipVideoViewItem == view) {
                // 非Common模式下的小窗口：全屏模式或Crew角色时不显示
                showPipVideoItem = !enterFullScreenMode && AGApi.getInstance().getPartylineRole() != 2;
            }

            // INVISIBLE keeps the view's place in the layout, where GONE would not.
            view.setVisibility(showPipVideoItem ? VISIBLE : INVISIBLE);
        }
    }

    private void controlLocalVideoStatus(boolean isMuted) {
        localVideoMuted = isMuted;

        // 保存本地视频状态
        AGApi.getInstance().setmVideoMuted(isMuted);

        ivMuteLocalVideo.setImageResource(isMuted ? R.drawable.ic_agora_disable_video_svg : R.drawable.ic_agora_enable_video_svg);

        AGVideoViewItemBean bean = mUidsList.get(AGApi.getInstance().getLocalUid());
        if (bean != null) {
            bean.setVideoMuted(isMuted);
        }

        if (agLocalVideoViewItem != null) {
            agLocalVideoViewItem.showSmallVideoIcon(AGApi.getInstance().getLocalUid(), isMuted);
            agLocalVideoViewItem.setVideoViewBackgroundRes(isMuted ? R.drawable.agora_video_item_bg : R.drawable.agora_video_item_bg_default);
            showLocalView(!isMuted);
        }

        reportLocalStatus(2);

        // Stored as "video enabled", the inverse of the muted flag.
        SpUtil.getInstance("PARTYLINE_PREF", 0).putBoolean2("PARTYLINE_VIDEO_STATUS", !isMuted);

        // The PiP item is shown only with video on, outside full screen, and when the role is not
        // 2.
        setPipVideoViewItemVisibility(agPipVideoViewItem, !isMuted && !enterFullScreenMode && AGApi.getInstance().getPartylineRole() != 2);
    }

    private void enableImageView(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.30f);
    }

    private void enableRaiseHand(boolean enabled) {
        // GONE takes the button out of the layout instead of only hiding it.
        raiseHandLayout.setVisibility(enabled ? VISIBLE : GONE);
        ivRaiseHand.setEnabled(enabled);
        ivRaiseHand.setAlpha(enabled ? 1f : 0.35f);
        changeRaiseHandWhiteImageResource();
    }

    /**
     * Initial and raising states leave the button enabled. In-queue and talking states disable it
     * and dim it.
     */
    private void changeRaiseHandImageResource() {
        if (agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL) {
            changeRaiseHandWhiteImageResource();
            ivRaiseHand.setAlpha(1f);
            ivRaiseHand.setEnabled(true);
        } else if (agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_RAISING) {
            changeRaiseHandGreenImageResource();
        } else if (agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE) {
            changeRaiseHandGreenImageResource();
            ivRaiseHand.setAlpha(0.35f);
            ivRaiseHand.setEnabled(false);
        } else if (agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING) {
            changeRaiseHandWhiteImageResource();
            ivRaiseHand.setAlpha(0.35f);
            ivRaiseHand.setEnabled(false);
        }
    }

    private void changeRaiseHandWhiteImageResource() {
        ivRaiseHand.setImageResource(R.drawable.ic_agora_raise_hand_default_svg);
    }

    private void changeRaiseHandGreenImageResource() {
        ivRaiseHand.setImageResource(R.drawable.ic_agora_raise_hand_svg);
    }

    private void raiseHand() {
        LogUtil.logInfo("partyline", "raiseHand: ");
        // The status is set first because changeRaiseHandImageResource reads it.
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_RAISING;
        AGRenameDialogManager.getInstance().raiseHand();
        changeRaiseHandImageResource();
    }

    private void cancelRaiseHand() {
        LogUtil.logInfo("partyline", "cancelRaiseHand: ");
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
        AGRenameDialogManager.getInstance().cancelRaiseHand();
        changeRaiseHandImageResource();
    }

    /**
     * Applies the stored per-uid remote audio mute state to each uid in the map.
     */
    private void muteParticipantInComferenceAndGalleryMode() {
        Map<Integer, Boolean> mutedRtils = AGApi.getInstance().getRemoteAudioMuteStatusMap();
        if (!mutedRtils.isEmpty()) {
            for (Map.Entry<Integer, Boolean> entry : mutedRtils.entrySet()) {
                Integer key = entry.getKey();
                Boolean value = entry.getValue();

                AGApi.getInstance().setRemoteAudioMuted(key, value);
            }
        }
    }

    /**
     * Mutes every manager except the speaker, the questioner, and the crew uid during a private
     * conversation.
     */
    private void muteHostInConferenceMode() {
        List<Integer> managerRitls = AGApi.getInstance().getManagerRtils();
        if (managerRitls != null && !managerRitls.isEmpty()) {
            for (Integer uid : managerRitls) {
                if (uid != speakerUid && uid != questionSpeakerUid) {
                    if (isSelfInPrivateConversation && uid == crewRtilCode) {
                        continue;
                    }

                    AGApi.getInstance().setRemoteAudioMuted(uid, true);
                }
            }
        }
    }

    private boolean endPartyByRemoteCmd = false;

    private int getVideoItemsPerPage() {
        if (isUseDynamicLayout()) {
            return agDynamicLayout.getVideoItemsPerPage();
        }

        // Paged mode always shows 5 items per page.
        return 5;
    }

    private boolean hasDynamicLayoutShown = false;

    /**
     * Dynamic layout applies only in common mode with no program uids. For parties created from
     * Anywhere, it also applies while the program preview has not started.
     */
    private boolean isUseDynamicLayout() {
        if (AGApi.getInstance().isCreatePartyFromAnywhere()) {
            return isInCommonMode() && (AGApi.getInstance().getCurrentPgmUids().isEmpty() || !AGApi.getInstance().isPgmPreviewStarted());
        }

        return isInCommonMode() && AGApi.getInstance().getCurrentPgmUids().isEmpty();
    }

    // 根据节目数量切换用户界面，有节目的使用分页模式，无节目的使用动态模式
    private void switchDynamicLayout() {
        if (!AGApi.getInstance().isJoinSuccess()) {
            return;
        }

        // 只支持Common模式下切换动态布局
        if (!isInCommonMode()) {
            return;
        }

        LogUtil.logInfo("partyline", "switchDynamicLayout: isUseDynamicLayout = " + isUseDynamicLayout());
        if (isUseDynamicLayout()) {
            addDynamicLayout();
        } else {
            removeDynamicLayout();
        }

        // Leaving PiP mode is handled by exitPipMode; otherwise the render view is refreshed
        // directly.
        if (isSwitchPipMode) {
            exitPipMode();
        } else {
            refreshRenderView();
        }
    }

    private void initDynamicLayout(int width, int height) {
        // Built only once, so the first width and height stay until agDynamicLayout is nulled.
        if (agDynamicLayout == null) {
            agDynamicLayout = new AGDynamicLayout(mContext, width, height, this);
            agDynamicLayout.setOnDynamicLayoutListener(this);
            LogUtil.logInfo("partyline", "initDynamicLayout: ");
        }
    }

    private void addDynamicLayout() {
        // Guards against adding the same view twice; Android's addView throws
        // IllegalStateException for a view that already has a parent.
        if (!hasDynamicLayoutShown) {
            ConstraintLayout.LayoutParams originalParams = (ConstraintLayout.LayoutParams) agoraVideoLayout.getLayoutParams();
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) originalParams;

            initDynamicLayout(params.width, params.height);

            int index = mAgoraContainer.indexOfChild(agoraVideoLayout);
            // Inserted just after the grid, so it draws above it and uses the grid's layout
            // params.
            mAgoraContainer.addView(agDynamicLayout, index + 1, params);
            hasDynamicLayoutShown = true;
            LogUtil.logInfo("partyline", "addDynamicLayout: index of video layout = " + index);
        }
    }

    private void removeDynamicLayout() {
        if (agDynamicLayout != null) {
            // Clearing the flag lets addDynamicLayout add the view again. The instance is kept for
            // reuse.
            hasDynamicLayoutShown = false;
            mAgoraContainer.removeView(agDynamicLayout);
            LogUtil.logInfo("partyline", "removeDynamicLayout: ");
        }
    }

    /**
     * Mutates the existing layout params of every control button so they all share one height.
     */
    private void setControlButtonLayoutHeight(int height) {
        micControlLayout.getLayoutParams().height = height;
        mixAudioLayout.getLayoutParams().height = height;
        talkbackCoordLayout.getLayoutParams().height = height;
        talkbackGroupLayout.getLayoutParams().height = height;
        endCallLeftLayout.getLayoutParams().height = height;
        chatImageLeftLayout.getLayoutParams().height = height;
        endCallLayout.getLayoutParams().height = height;
        controlSpeakerLayout.getLayoutParams().height = height;
        muteLocalVideoLayout.getLayoutParams().height = height;
        muteLocalAudioLayout.getLayoutParams().height = height;
        switchCameraLayout.getLayoutParams().height = height;
        raiseHandLayout.getLayoutParams().height = height;
        goBackLayout.getLayoutParams().height = height;
        chatImageLayout.getLayoutParams().height = height;
        talkBackLayout.getLayoutParams().height = height;
        markLayout.getLayoutParams().height = height;
        pushSteamLayout.getLayoutParams().height = height;
        screenShareControlLayout.getLayoutParams().height = height;
    }

    private int getTotalPages() {
        int mainViewItems = 0;
        for (AGVideoViewItemBean item : mUidsList.values()) {
            if (item.isMainViewItem()) {
                ++mainViewItems;
            }
        }

        // Counts pages of non-main items by rounding up with integer division. With 11 uids, 1
        // main item and 5 per page, (11 - 1 - 1) / 5 + 1 = 2. With no non-main items, -1 / 5
        // truncates to 0, so the result is still 1 page.
        return (mUidsList.size() - mainViewItems - 1) / getVideoItemsPerPage() + 1;
    }

    private boolean findNeedSwapUid(List<Integer> originList, Integer uid, boolean isVideoMuted, int startIndex, int endIndex) {
        // An empty or inverted range means nothing to search, so no swap happens.
        if (originList.contains(uid) && startIndex < endIndex) {
            int swapUid = -1;
            int uidIndex = originList.indexOf(uid);

            for (int index = startIndex; index < endIndex; ++index) {
                int candidate = originList.get(index);
                // The local uid never takes part in a swap.
                if (candidate == AGApi.getInstance().getLocalUid()) {
                    LogUtil.logDebugWithTag("partyline", "findNeedSwapUid: find local uid, so ignore!");
                    continue;
                }

                // During a private conversation the crew uid stays where it is, whether it is the
                // moving uid or a candidate. The Integer uid is unboxed, so this compares by
                // value.
                if (isSelfInPrivateConversation && (uid == crewRtilCode || candidate == crewRtilCode)) {
                    LogUtil.logDebugWithTag("partyline", "findNeedSwapUid: find crew uid, so ignore!");
                    continue;
                }

                AGVideoViewItemBean item = mUidsList.get(candidate);

                // The candidate must have the opposite mute state. A muted uid looks for a live
                // video to pull forward, and an unmuted uid looks for a muted one to push back.
                boolean found = isVideoMuted ? (item != null && !item.isVideoMuted()) : (item != null && item.isVideoMuted());
                if (found) {
                    swapUid = candidate;
                    break;
                }
            }

            int swapUidIndex = originList.indexOf(swapUid);
            LogUtil.logInfo("partyline", "findNeedSwapUid: uid = " + uid + ", uidIndex = " + uidIndex + ", swapUid = " + swapUid + ", swapUidIndex = " + swapUidIndex);
            // When no candidate is found, swapUid stays -1. That case is rejected here, together
            // with any index lookup that failed.
            if (swapUid != -1 && uidIndex != -1 && swapUidIndex != -1) {
                Collections.swap(originList, uidIndex, swapUidIndex);
                // Picks the bean that lands on the current page. When muting, that is the
                // swapped-in candidate; when unmuting, it is the uid itself.
                AGVideoViewItemBean swapUidItem = isVideoMuted ? mUidsList.get(swapUid) : mUidsList.get(uid);
                if (swapUidItem != null) {
                    // Remove the old image view item
                    AGVideoViewItem oldItemView = mShowUidsMap.remove(isVideoMuted ? uid : swapUid);
                    resetViewItem(oldItemView);

                    // Update the new swapped uid item and view
                    showViewItem(swapUidItem.getChannelId(), swapUidItem.getUid(), swapUidItem);
                }

                return true;
            }
        }

        return false;
    }

    private void swapCurrentUidWhenRemoteVideoMuteStatusChanged(Integer uid, boolean isVideoMuted) {
        LogUtil.logInfo("partyline", "swapCurrentUidWhenMuteStatusChanged: uid = " + uid + ", muted = " + isVideoMuted);

        if (!mUidsList.containsKey(uid))
            return;

        // ※notice: As the UidsList will be changed, we need to use the follow way to get a new uid list
        List<Integer> uidList = new ArrayList<>();
        for (Map.Entry<Integer, AGVideoViewItemBean> entry : mUidsList.entrySet()) {
            Integer videoItemUid = entry.getKey();
            boolean isMainViewItem = entry.getValue().isMainViewItem();
            if (!isMainViewItem) {
                uidList.add(videoItemUid);
            }
        }

        boolean hasSwap = false;
        int uidIndex = uidList.indexOf(uid);
        int videoItemsPerPage = getVideoItemsPerPage();
        // Page numbers are 1-based. With uidIndex 7 and 5 per page, the uid is on page 2. A
        // main-view uid is not in uidList, so its index is -1, which also gives page 1.
        // findNeedSwapUid then returns false because the list does not contain it.
        boolean isInCurrentPage = uidIndex / videoItemsPerPage + 1 == currentPage;
        boolean isBehindCurrentPage = uidIndex / videoItemsPerPage + 1 > currentPage;

        boolean isFullInCurrentPage = mShowUidsMap.size() >= videoItemsPerPage;
        LogUtil.logInfo("partyline", "swapCurrentUidWhenMuteStatusChanged: uidIndex = " + uidIndex + ", videoItemsPerPage = " + videoItemsPerPage + ", isInCurrentPage = " + isInCurrentPage + ", isBehindCurrentPage = " + isBehindCurrentPage + ", isFullInCurrentPage = " + isFullInCurrentPage);
        if (isVideoMuted) {
            if (isInCurrentPage && isFullInCurrentPage) {
                // A uid on the current, full page that just muted its video is swapped with the
                // first unmuted uid on any later page. With page 1 and 5 per page, the search
                // range is [5, size).
                hasSwap = findNeedSwapUid(uidList, uid, isVideoMuted, currentPage * videoItemsPerPage, uidList.size());
            }
        } else {
            if (isBehindCurrentPage && isFullInCurrentPage) {
                // Notice: The last page may be partially filled, so computing the end index by the total number
                hasSwap = findNeedSwapUid(uidList, uid, isVideoMuted, (currentPage - 1) * videoItemsPerPage, Math.min(currentPage * videoItemsPerPage, uidList.size()));
            }
        }

        LogUtil.logInfo("partyline", "swapCurrentUidWhenMuteStatusChanged: hasSwap = " + hasSwap);
        if (hasSwap) {
            // Update uid list in the videoLayout
            rearrangeUidsList(uidList);
        }
    }

    /**
     * Reorders mUidsList to match uidList. Keys missing from uidList, such as main-view items, are
     * appended at the end. The argument list is modified in place.
     */
    private void rearrangeUidsList(List<Integer> uidList) {
        if (uidList == null) {
            return;
        }

        List<Integer> originUpdateList = new ArrayList<>(mUidsList.keySet());
        Iterator<Integer> originIterator = originUpdateList.iterator();
        while (originIterator.hasNext()) {
            Integer originUid = originIterator.next();
            if (!uidList.contains(originUid)) {
                uidList.add(originUid);
            }
        }

        Map<Integer, AGVideoViewItemBean> map = new LinkedHashMap<>();
        for (Integer uid : uidList) {
            map.put(uid, mUidsList.get(uid));
        }

        // The map keeps insertion order, so it has to be cleared and refilled to take on the new
        // order.
        mUidsList.clear();
        mUidsList.putAll(map);
    }
}
