package com.gardario.android.anywhere.agora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.audiomatrix.AudioMatrixRequest;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.chat.views.RtmChatDialog;
import com.gardario.android.anywhere.agora.commentator.HttpRequestApi;
import com.gardario.android.anywhere.agora.commentator.PartylineTalkbackStatus;
import com.gardario.android.anywhere.component.HorizontalSafetyGuideLine;
import com.gardario.android.anywhere.component.SafetyZoneView;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.WaitingDialog;

public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener, RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {

    public interface OnLeaveChannelListener {
        void onLeave(int reason);

        void onSwitchToMainWindow();

        void onHostDelete();

        void onMarkClick();

        void onPushStreamClick();

        void onHostEndParty(String message, boolean ended);

        void onControlScreenShare();

        void onRefreshAudioIcon();
    }

    private static final String TAG = "partyline";
    private TextView tvLiveStatus, tvVoipStatus;
    private TextView tvSpeakerName, tvSharingScreenName, tvOutputSource, textView_streamCount, tvOnAirStatus;
    // control icons
    private ImageView
            ivEndCall,
            ivMuteLocalVideo, ivMuteLocalAudio, ivSwitchCamera, ivMutePgmAudio,
            ivRaiseHand, ivControlSpeaker,
            ivGoBack,
            ivFullScreen, ivFullScreenInPipMode, ivMixAudio, ivChat,
            ivTalkBack;
    private ImageView ivMark, ivPushSteam;
    // in commentator mode
    private ImageView ivMicControl, ivScreenShareControl;

    // in talkback mode
    private ImageView ivTalkbackCoord, ivTalkbackGroup;

    private ImageView ivEndCallLeft, ivChatLeft;

    // control layouts
    private ConstraintLayout endCallLayout,
            muteLocalVideoLayout, muteLocalAudioLayout, switchCameraLayout, raiseHandLayout, controlSpeakerLayout, goBackLayout,
            sharingScreenNameLayout,
            mixAudioLayout, chatImageLayout, talkBackLayout;
    private ConstraintLayout markLayout, pushSteamLayout;

    private ConstraintLayout micControlLayout, screenShareControlLayout;

    // in talkback mode
    private ConstraintLayout talkbackCoordLayout, talkbackGroupLayout;

    private ConstraintLayout endCallLeftLayout, chatImageLeftLayout;

    /**
     * The fixed grid items; which items are used depends on the current layout mode.
     */
    private AGVideoViewItem agVideoViewItem1, agVideoViewItem2, agVideoViewItem3, agVideoViewItem4, agVideoViewItem5;
    private AGVideoViewItem agVideoViewItem6, agVideoViewItem7;
    private AGVideoViewItem agLocalVideoViewItem;
    private AGVideoViewItem agPipVideoViewItem;
    private AGVideoViewItem agQuestionerVideoViewItem;
    private AGVideoViewItem agSpeakerVideoViewItem;
    private AGVideoViewItem agFullScreenVideoViewItem1;
    private AGVideoViewItem agFullScreenVideoViewItem2;
    private GridLayout agoraVideoLayout;
    private AGDynamicLayout agDynamicLayout;

    private List<AGVideoViewItem> mViewItemList = new ArrayList<>();
    private final List<AGVideoViewItem> mDefaultViewItemList = new ArrayList<>();

    private Context mContext;
    private OnLeaveChannelListener mOnLeaveChannelListener;
    /**
     * LinkedHashMap keeps uids in insertion order. The synchronized wrapper guards single calls
     * only; iterating still needs a synchronized block on the map itself.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, List<Integer>> mPrivateChatMap = new HashMap<>();

    private int agoraControlLayoutWidth;
    private int agoraViewItemWidth;
    private int agoraViewItemHeight;
    private int agoraControlViewItemHeight;

    /**
     * Minimum gap between accepted clicks on the same control.
     */
    private static final long MIN_CLICK_INTERVAL = 1000; // 1000 millis
    private static final long DELAY_MILLIS = 500;
    private static final int FLING_MIN_DISTANCE = 100;
    private static final int VIDEO_ITEMS_PER_PAGE = 5;
    private static final int VIDEO_ITEMS_3 = 3;
    /**
     * At this many visible icons or more, the control column stops growing and scrolls.
     */
    private static final int ICON_ITEMS_IN_CONTROL_LAYOUT = 6;
    /**
     * A fractional count leaves the next icon cut off at the edge of the column.
     */
    private static final float MAX_VISIBLE_ICON_ITEMS = 5.65f;

    /**
     * Starting these at 0 lets the first click or fling always pass its interval check.
     */
    private long lastClickMuteVideoTime = 0, lastClickMuteAudioTime = 0;
    private long lastFlingTime = 0, lastTouchViewTime = 0;
    private long lastSwitchCameraTime = 0, lastControlSpeakerTime = 0, lastClickGoBackTime = 0;
    private long lastClickFullScreenTime = 0, lastClickTalkBackTime = 0;
    private long lastShowToastTime = 0;

    private ConstraintLayout mAgoraContainer;
    private ConstraintLayout mMainWindowLayout;

    private ConstraintLayout leftControlParentLayout, rightControlParentLayout;

    private ScrollView mAgoraLeftControlLayout, mAgoraRightControlLayout;
    private ConstraintLayout mAdjustPgmVolumeLayout;
    private SeekBar adjustPgmVolumeSeekBar;
    private SafetyZoneView mSafetyZone;
    private HorizontalSafetyGuideLine mHorizontalGuideLine;
    private Runnable mSafetyRunnable;
    private GestureDetector mDetector;
    private GestureDetector scrollDetector;
    private GestureDetector longPressDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private View horizontal_line_1;
    private View leftControlLayoutCoverView, rightControlLayoutCoverView;

    private boolean isLongPressTriggered = false;
    private int currentPage = 1;
    private int totalPages = 1;
    private final List<Integer> currentPgmUids = new ArrayList<>();

    private int currentSwitchUid1 = -1;
    private int currentSwitchUid2 = -1;
    private int privateRtilCode = -1;
    private int crewRtilCode = -1;
    private int currentPgmVolume = 0;
    private int managerRtilCode = -1;
    private int speakerUid = -1;
    private int questionSpeakerUid = -1;
    private int shareScreenUid = -1; // share screen uid
    private int channelMode = 0;

    private boolean startTrackingTouch = false;
    private boolean isShowingPgm = false;
    private boolean isShowingSafetyArea = false;
    private boolean hasShownToast = false;
    private boolean hasShownPrivateChatMessage = false;
    private boolean isSwitchPipMode = false;
    private boolean isOnFling = false;
    private boolean isOnScaling = false;
    private boolean isOnScrolling = false;
    private boolean isManagerMuteAudio = false;
    private boolean isSelfInPrivateConversation = false;
    private boolean isInGalleryMode = false;
    private boolean isSwitchingParty = false;

    private boolean localVideoMuted = false;
    private boolean localAudioMuted = false;
    private boolean isSpeakerphoneOn = true;
    private boolean enterFullScreenMode = false;
    private boolean externalOutput = false;
    private boolean mMixAudio = true; // true for default value, false for talkback
    private boolean mEnableTalkBackFeature = false;
    private boolean mLocalTalkBackStatus = false;
    private boolean mEnableFreeTalk = false;

    private boolean lockPublicTextChat;
    private boolean lockPrivateTextChat;

    private String externalOutputParty;
    private String mOutputSourceType;
    private String galleryRoleParty;
    private String galleryRole;
    private String broadcasterNickName, publicSpeakerNickName, localNickName;

    private AGPublicTalkingStatus agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
    private AlertDialog messageDialog;
    private AGWaitingDialog agWaitingDialog;
    private PartyLineEndDialog partyLineEndDialog;
    private CustomLongPressListener customLongPressListener;
    private PartylineTalkbackStatus talkbackStatus = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_ALL;
    // rtm
    private RtmEventHandler mRtmEventHandler;
    private RtmChatDialog rtmChatDialog;

    private Animation clockWiseRotate, antiClockWiseRotate;

    private boolean mCurRotated;
    private String mStreamCount;

    private List<AGJoinPartyResult.PbpSource> outputSourceInfoList;
    private AGDirectionPrompt agDirectionPrompt;
    private AGLazyAudioPrompt agLazyAudioPrompt;
    private AGIntercomPrivateChatPrompt agIntercomPrivateChatPrompt;
    private boolean isInGlobalMute, isInGlobal;
    private String cancelOutputSource;
    private int cancelRtilCode;
    private boolean isHasGLMainWindow, isOpenAudioMatrix, isOpenCustomizeAudioMatrix;
    private int globalFullScreen;
    private boolean mFullScreenLock;

    private AudioMatrixRequest audioMatrixRequest;

    private Activity mActivity;
    private Integer commonMainWinId = -1;
    private final List<AGVideoViewItemBean> mGlobalCacheMainWinList = new ArrayList<>();

    private boolean endPartyByRemoteCmd = false;

    private final WaitingDialog myProgressDialog;

    /**
     * initView runs before mActivity is assigned, so it must work from the activity argument and
     * not read mActivity; myProgressDialog is final and is only created after the view tree
     * exists.
     */
    public AGVideoViewContainer(Activity activity) {
        super(activity);
        initView(activity);
        mActivity = activity;
        myProgressDialog = new WaitingDialog(activity);
    }

    /**
     * Start rotate animation
     *
     * @param item agVideoViewItem
     * @param animation rotate animation
     */
    private void startRotateAnimation(AGVideoViewItem item, Animation animation) {
        // A missing item or surface view is a no-op, logged at debug level.
        if (item == null || item.getSurfaceView() == null) {
            LogUtil.logDebugWithTag(TAG, "startRotateAnimation: view is null, do nothing!");
            return;
        }
        item.getSurfaceView().startAnimation(animation);
        LogUtil.logInfo(TAG, "startRotateAnimation: ");
    }

    /**
     * The mic icon is enabled only while audio is mixed, and it is selected when local audio is
     * not muted. With mixing off the icon is disabled and the mute flag is forced to false.
     */
    private void onControlMic() {
        if (mMixAudio) {
            ivMicControl.setEnabled(true);
            ivMicControl.setSelected(!localAudioMuted);
            AGApi.getInstance().setmAudioMuted(localAudioMuted);
            if (localAudioMuted) {
                setTopMessageViewVisibility(null, 0 ,false);
            } else {
                // The message width is twice the item width, e.g. 300 px gives 600 px.
                setTopMessageViewVisibility(mContext.getString(R.string.str_party_start_audio_mix), agoraViewItemWidth << 1,true);
            }
        } else {
            ivMicControl.setEnabled(false);
            AGApi.getInstance().setmAudioMuted(false);
        }
    }

    /**
     * Only the icon that belongs to the current talkback status is updated; an unselected icon
     * means mixing is on.
     */
    private void onAddMixAudio() {
        mMixAudio = true;
        switch (talkbackStatus) {
            case PARTYLINE_TALKBACK_STATUS_ALL:
                ivMixAudio.setEnabled(true);
                ivMixAudio.setSelected(false);
                break;
            case PARTYLINE_TALKBACK_STATUS_TP_ONLY:
                ivTalkbackCoord.setEnabled(true);
                ivTalkbackCoord.setSelected(false);
                break;
            case PARTYLINE_TALKBACK_STATUS_CREW_ONLY:
                ivTalkbackGroup.setEnabled(true);
                ivTalkbackGroup.setSelected(false);
                break;
        }
    }

    /**
     * msg stays null if the status matches none of the three cases. The mute-mix request is sent
     * on every call, whatever the status.
     */
    private void onRemoveMixAudio() {
        mMixAudio = false;
        String msg = null;
        switch (talkbackStatus) {
            case PARTYLINE_TALKBACK_STATUS_ALL:
                ivMixAudio.setEnabled(true);
                ivMixAudio.setSelected(true);
                msg = mContext.getString(R.string.str_party_no_audio_mix);
                break;
            case PARTYLINE_TALKBACK_STATUS_TP_ONLY:
                ivTalkbackCoord.setEnabled(true);
                ivTalkbackCoord.setSelected(true);
                msg = mContext.getString(R.string.str_party_talkback_coord);
                break;
            case PARTYLINE_TALKBACK_STATUS_CREW_ONLY:
                ivTalkbackGroup.setEnabled(true);
                ivTalkbackGroup.setSelected(true);
                msg = mContext.getString(R.string.str_party_talkback_group);
                break;
        }

        setTopMessageViewVisibility(msg, agoraViewItemWidth << 1,true);
        HttpRequestApi.getInstance().sendMuteMixAudio();
    }

    /**
     * show rename dialog; while the name is locked, show a toast at most every 4 seconds instead
     */
    private void showRenameDialog() {
        if (AGApi.getInstance().isLockName()) {
            long currentTimeMillis = System.currentTimeMillis();
            // The timestamp only moves when a toast is shown, so repeated taps do not extend the
            // quiet window: a toast at 0 s blocks a tap at 3 s, and a tap at 4.1 s shows it again.
            if (currentTimeMillis - lastShowToastTime < 4000) return;
            lastShowToastTime = currentTimeMillis;
            showToast(mContext.getString(R.string.agora_lock_nickname));
        } else {
            AGRenameDialogManager.getInstance().showRenameDialog(mContext, AGApi.getInstance().getLinkPartyCode(), 1, null);
        }
    }

    //Dynamic get control layout's visible child view number
    private int getVisibleViewCountInControlLayout(ViewGroup controlLayout) {
        int count = 0;
        for (int i = 0, childCount = controlLayout.getChildCount(); i < childCount; i++) {
            View child = controlLayout.getChildAt(i);
            // Only direct ConstraintLayout children that are VISIBLE count; INVISIBLE and GONE
            // children and other view types are skipped.
            if ((child instanceof ConstraintLayout) && child.getVisibility() == View.VISIBLE) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Last visible-icon counts seen by the layout listeners, used to skip passes where nothing
     * changed.
     */
    private int leftControlViews;
    private int rightControlViews;

    private final ViewTreeObserver.OnGlobalLayoutListener leftControlLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int newLeftControlViews = getVisibleViewCountInControlLayout(leftControlParentLayout);
            // Runs on every global layout pass; the change check matters because setLayoutParams
            // requests another layout, which fires this listener again and would resize forever
            // without it. The count starts at 0, so a first pass that finds no visible icons
            // leaves the sizes alone.
            if (leftControlViews != newLeftControlViews) {
                LogUtil.logInfo(TAG, "onGlobalLayout: last left control views = " + leftControlViews + ", now left control views = " + newLeftControlViews);
                leftControlViews = newLeftControlViews;
                ConstraintLayout.LayoutParams leftControlLayoutParams = (ConstraintLayout.LayoutParams) mAgoraLeftControlLayout.getLayoutParams();
                // Below six icons the scroll area fits them exactly, e.g. 4 × 120 px = 480 px. At
                // six or more it is capped at 5.65 items, 5.65 × 120 = 678 px, so the sixth icon
                // shows only partly and the rest is reached by scrolling.
                if (leftControlViews < ICON_ITEMS_IN_CONTROL_LAYOUT) {
                    leftControlLayoutParams.height = leftControlViews * agoraControlViewItemHeight;
                } else {
                    leftControlLayoutParams.height = (int) (MAX_VISIBLE_ICON_ITEMS * agoraControlViewItemHeight);
                }
                mAgoraLeftControlLayout.setLayoutParams(leftControlLayoutParams);

                // Cover height depends on which icon comes first in the column: the mic icon in
                // commentator mode, the end-call icon otherwise.
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) leftControlLayoutCoverView.getLayoutParams();
                // cover height from the control item height and the first icon's height
                if (isInCommentatorMode()) {
                    // Cover height is half of 35% of an item plus half the gap between item and
                    // icon height, e.g. item 120, icon 80: 21 + 20 = 41 px. The second half uses
                    // integer division, and getHeight() is 0 until the icon has been laid out.
                    layoutParams.height = (int) (agoraControlViewItemHeight * 0.3499999f / 2 +
                            (agoraControlViewItemHeight - ivMicControl.getHeight()) / 2);
                } else {
                    layoutParams.height = (int) (agoraControlViewItemHeight * 0.3499999f / 2 +
                            (agoraControlViewItemHeight - ivEndCall.getHeight()) / 2);
                }
                leftControlLayoutCoverView.setLayoutParams(layoutParams);
            }
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener rightControlLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int newRightControlViews = getVisibleViewCountInControlLayout(rightControlParentLayout);
            // Same sizing rules as the left listener, applied to the right control column.
            if (rightControlViews != newRightControlViews) {
                LogUtil.logInfo(TAG, "onGlobalLayout: last right control views = " + rightControlViews + ", now right control views = " +newRightControlViews);
                rightControlViews = newRightControlViews;
                ConstraintLayout.LayoutParams rightControlLayoutParams = (ConstraintLayout.LayoutParams) mAgoraRightControlLayout.getLayoutParams();
                if (rightControlViews < ICON_ITEMS_IN_CONTROL_LAYOUT) {
                    rightControlLayoutParams.height = rightControlViews * agoraControlViewItemHeight;
                } else {
                    rightControlLayoutParams.height = (int) (MAX_VISIBLE_ICON_ITEMS * agoraControlViewItemHeight);
                }
                mAgoraRightControlLayout.setLayoutParams(rightControlLayoutParams);

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rightControlLayoutCoverView.getLayoutParams();
                // cover height from the control item height and the first icon's height
                if (isInCommentatorMode()) {
                    layoutParams.height = (int) (agoraControlViewItemHeight * 0.3499999f / 2 +
                            (agoraControlViewItemHeight - ivMicControl.getHeight()) / 2);
                } else {
                    layoutParams.height = (int) (agoraControlViewItemHeight * 0.3499999f / 2 +
                            (agoraControlViewItemHeight - ivEndCall.getHeight()) / 2);
                }
                rightControlLayoutCoverView.setLayoutParams(layoutParams);
            }
        }
    };

    // Indicating whether this dynamic layout ever came on screen
    private boolean hasDynamicLayoutShown = false;

    /**
     * Moves agVideoViewItem1 into PIP first, then sets the gallery role for every uid currently on
     * program.
     */
    private Runnable enterPipRunnable = new Runnable() {
        @Override
        public void run() {
            enterPipMode(agVideoViewItem1);
            for (Integer uid : getCurrentPgmUids()) {
                setRoleInGalleryMode(uid);
            }
        }
    };

    private boolean isDeviceInPortraitMode;

    private final Runnable adjustPgmVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            // Sizes come from the current video item height, so this must run after that height is
            // known.
            ConstraintLayout.LayoutParams layoutParams;
            int itemHeight = agoraViewItemHeight;

            layoutParams = (ConstraintLayout.LayoutParams) mAdjustPgmVolumeLayout.getLayoutParams();
            // In common mode outside PIP the panel is 8/5 of an item's height and the full-screen
            // icon is hidden; otherwise it is 9/5 with the icon shown. With a 100 px item that
            // gives 160 or 180 px, and the seek bar width becomes 120 px. Multiplying before
            // dividing keeps integer rounding small.
            if (isInCommonMode() && !isSwitchPipMode) {
                layoutParams.height = itemHeight * 8 / 5;
                ivFullScreen.setVisibility(GONE);
            } else {
                layoutParams.height = itemHeight * 9 / 5;
                ivFullScreen.setVisibility(VISIBLE);
            }
            mAdjustPgmVolumeLayout.setLayoutParams(layoutParams);
            ViewGroup.LayoutParams seekBarLayoutParams = adjustPgmVolumeSeekBar.getLayoutParams();
            seekBarLayoutParams.width = itemHeight * 6 / 5;
            adjustPgmVolumeSeekBar.setLayoutParams(seekBarLayoutParams);
            // Restores the last stored program volume each time the panel is shown.
            adjustPgmVolumeSeekBar.setProgress(currentPgmVolume);
            mAdjustPgmVolumeLayout.setVisibility(VISIBLE);
            LogUtil.logInfo(TAG, "showAdjustPgmVolumeLayout: layout height = " + itemHeight);

        }
    };

    private final Map<Integer, Integer> shareScreenMap = new HashMap<>();
}
