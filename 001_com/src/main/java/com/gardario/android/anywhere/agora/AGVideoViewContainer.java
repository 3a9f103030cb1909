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
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.Constraints;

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
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.audiomatrix.responsebean.MuteInfoBean;
import com.gardario.android.anywhere.agora.chat.models.MemberBean;
import com.gardario.android.anywhere.agora.chat.models.QueryPrivateChatResult;
import com.gardario.android.anywhere.agora.chat.presenters.GetUnReadPresenter;
import com.gardario.android.anywhere.agora.chat.presenters.LoginPresenter;
import com.gardario.android.anywhere.agora.chat.presenters.PgmPreviewPresenter;
import com.gardario.android.anywhere.agora.chat.presenters.SearchPresenter;
import com.gardario.android.anywhere.agora.chat.utils.RtmClientManager;
import com.gardario.android.anywhere.agora.commentator.QueryGroupTalkMarkResult;
import com.gardario.android.anywhere.agora.commentator.TalkbackTypeBean;
import com.gardario.android.anywhere.agora.createparty.CreatePartyLineRequest;
import com.gardario.android.anywhere.agora.flipvideo.QueryFlipVideoBean;
import com.gardario.android.anywhere.model.BehaviorBean;
import app.camera.CameraController2;
import app.system.EventBusHolder;
import app.util.SingletonHelper;
import app.util.SpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import app.ui.WaitingDialog;
import app.ui.NamedValue;
import com.gardario.android.anywhere.component.ChatSettingView;

import org.webrtc.voiceengine.WebRtcAudioTrack;

import static com.gardario.android.anywhere.agora.AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
import static com.gardario.android.anywhere.agora.AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE;
import static com.gardario.android.anywhere.agora.AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING;

/**
 * 视频通话信息展示View
 *
 * The Class AGVideoViewContainer.
 *
 * Party-line screen that owns the video tiles and control buttons, routes their clicks and keeps
 * the local mute, speaker, talkback and raise-hand state in step with AGApi.
 *
 * A layout holding the party video items and controls. Per-uid state lives in mUidsList and is
 * drawn into the items in mShowUidsMap.
 */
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
     *
     * 声明视图元素
     */
    private AGVideoViewItem agVideoViewItem1, agVideoViewItem2, agVideoViewItem3, agVideoViewItem4, agVideoViewItem5;
    //slot 7 用于 pgm & epgm
    private AGVideoViewItem agVideoViewItem6, agVideoViewItem7;
    private AGVideoViewItem agLocalVideoViewItem;
    private AGVideoViewItem agPipVideoViewItem;
    private AGVideoViewItem agQuestionerVideoViewItem;
    private AGVideoViewItem agSpeakerVideoViewItem;
    // full screen 1&2
    //UID FULLSCREEN
    private AGVideoViewItem agFullScreenVideoViewItem1;
    private AGVideoViewItem agFullScreenVideoViewItem2;
    private GridLayout agoraVideoLayout;
    private AGDynamicLayout agDynamicLayout;

    /**
     * The view list.
     *
     * This list holds the video items currently in use. After initView it is the same object as
     * mDefaultViewItemList.
     */
    private List<AGVideoViewItem> mViewItemList = new ArrayList<>();
    /**
     * This list holds the seven grid items in fixed order, from item 1 to item 7.
     */
    private final List<AGVideoViewItem> mDefaultViewItemList = new ArrayList<>();

    // UI
    /** The context. */
    private Context mContext;
    private OnLeaveChannelListener mOnLeaveChannelListener;
    //Key-->uid   Value-->AGVideoViewItemBean
    /**
     * LinkedHashMap keeps uids in insertion order. The synchronized wrapper guards single calls
     * only; iterating still needs a synchronized block on the map itself.
     *
     * The video info list.
     *
     * Insertion order of this map is the paging order of the video items.
     *
     * Insertion order is the slot order: index 1 is treated as slot two by
     * swapCurrentUidWithSlotTwo, so reordering must rebuild the map rather than re-put keys.
     *
     * Keyed by uid; LinkedHashMap keeps join order, and iterating a synchronizedMap still needs a
     * manual synchronized block on the map.
     *
     * Keyed by uid and kept in insertion order. All entries are removed when the channel is left.
     *
     * Both maps are keyed by uid and keep insertion order. mShowUidsMap maps a uid to its view
     * item.
     *
     * mUidsList holds the per-uid state, and mShowUidsMap holds the item each uid is drawn in.
     * Insertion order is kept in both.
     *
     * Insertion order is kept. Single calls are synchronized, but iterating over these maps
     * requires holding the map's lock.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());
    //Key-->uid   Value-->AGVideoViewItem  顺序展示
    /**
     * Holds only the views on the current page. Its size is compared with the items per page to
     * decide whether the page is full.
     *
     * Maps each displayed uid to the view item showing it; iteration order follows the display
     * order and is rewritten as a whole by updateShowUidsMap.
     *
     * Uids currently on screen mapped to the item showing them. The map is synchronized and keeps
     * insertion order.
     */
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Maps an initiator uid to its private chat recipients. Lists hold no duplicates and are never
     * left empty. Unlike the two maps above, this map is not synchronized.
     */
    private final Map<Integer, List<Integer>> mPrivateChatMap = new HashMap<>();

    /**
     * The width is in pixels, taken from the control layout width dimension.
     */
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
     *
     * Each control keeps its own last-accepted click time, so a fast tap on one button never
     * blocks another.
     */
    private long lastClickMuteVideoTime = 0, lastClickMuteAudioTime = 0;
    /**
     * Time of the last accepted tap, in milliseconds.
     */
    private long lastFlingTime = 0, lastTouchViewTime = 0;
    private long lastSwitchCameraTime = 0, lastControlSpeakerTime = 0, lastClickGoBackTime = 0;
    private long lastClickFullScreenTime = 0, lastClickTalkBackTime = 0;
    private long lastShowToastTime = 0;

    // 主时播首页的总内view
    private ConstraintLayout mAgoraContainer;
    // 主时播首页的主播放widow
    private ConstraintLayout mMainWindowLayout;

    // 左边控制栏的总内容view
    // 右边控制栏的总内容view
    private ConstraintLayout leftControlParentLayout, rightControlParentLayout;

    // 视频控制view
    private ScrollView mAgoraLeftControlLayout, mAgoraRightControlLayout;
    // 调整pgm音量dialog和seekbar
    private ConstraintLayout mAdjustPgmVolumeLayout;
    private SeekBar adjustPgmVolumeSeekBar;
    private SafetyZoneView mSafetyZone;
    private HorizontalSafetyGuideLine mHorizontalGuideLine;
    private Runnable mSafetyRunnable;
    private GestureDetector mDetector;
    private GestureDetector scrollDetector;
    private GestureDetector longPressDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    // 水平线
    private View horizontal_line_1;
    private View leftControlLayoutCoverView, rightControlLayoutCoverView;

    // 是否是长按
    private boolean isLongPressTriggered = false;
    // 当前的页数
    // start from 1
    /**
     * current page
     *
     * Paging is 1-based, and both counters are reset to 1 when the channel is left.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    private final List<Integer> currentPgmUids = new ArrayList<>();

    /**
     * -1 means no uid is in that slot.
     */
    private int currentSwitchUid1 = -1;
    private int currentSwitchUid2 = -1;
    //record private channel, 记录私聊频道 rtilCode
    /**
     * -1 means no code has been set.
     *
     * For this and the uid fields below, -1 means none.
     */
    private int privateRtilCode = -1;
    //私密对话对方视频
    //记录 crew 的 rtilCode
    private int crewRtilCode = -1;
    // 当前页的pgm音量
    // 当前主节目音量值
    private int currentPgmVolume = 0;
    private int managerRtilCode = -1;
    // 当前主讲人
    //演讲者uid
    //当前说话人uid
    //speaker rtilCode
    private int speakerUid = -1;
    // 当前提问者
    //当前提问者uid
    //questioner uid
    /**
     * -1 means there is no question speaker; cancelQuestionSpeaker restores it.
     */
    private int questionSpeakerUid = -1;
    //当前共享屏幕的uid
    private int shareScreenUid = -1; // share screen uid
    private int channelMode = 0;

    // 是否正在拖动pgm音量seekbar
    private boolean startTrackingTouch = false;
    private boolean isShowingPgm = false;
    private boolean isShowingSafetyArea = false;
    private boolean hasShownToast = false;
    //只有私聊 of ads 或者 rds 才显示 【 with the dispatcher 】
    private boolean hasShownPrivateChatMessage = false;
    //是否进入PIP模式
    private boolean isSwitchPipMode = false;
    private boolean isOnFling = false;
    private boolean isOnScaling = false;
    private boolean isOnScrolling = false;
    private boolean isManagerMuteAudio = false;
    // 本人是否在和Crew进行私聊
    //self 是否在私聊频道
    private boolean isSelfInPrivateConversation = false;
    private boolean isInGalleryMode = false;
    private boolean isSwitchingParty = false;

    // 本地用户状态相关
    private boolean localVideoMuted = false;
    // 本地用户是被静音，默认未被静音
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

    // 举手发言状态相关
    private AGPublicTalkingStatus agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
    private AlertDialog messageDialog;
    private AGWaitingDialog agWaitingDialog;
    private PartyLineEndDialog partyLineEndDialog;
    // 自定义长按事件，以此来判断长按的按键是那个
    private CustomLongPressListener customLongPressListener;
    // 用来判断当前长按的是哪个按钮，默认是对全体按钮
    private PartylineTalkbackStatus talkbackStatus = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_ALL;
    // rtm
    private RtmEventHandler mRtmEventHandler;
    private RtmChatDialog rtmChatDialog;

    // 顺时针旋转180度动画
    // 逆时针旋转180度动画
    /**
     * 声明变量
     */
    private Animation clockWiseRotate, antiClockWiseRotate;

    private boolean mCurRotated;
    private String mStreamCount;

    private List<AGJoinPartyResult.PbpSource> outputSourceInfoList;
    // 方向提示view
    /**
     * 声明工具
     */
    private AGDirectionPrompt agDirectionPrompt;
    // 懒人提词view
    private AGLazyAudioPrompt agLazyAudioPrompt;
    // 专线聊天提示view
    //登机模式下,isOpenIntercomPrivateChat相当于 common模式下的 crew
    private AGIntercomPrivateChatPrompt agIntercomPrivateChatPrompt;
    private boolean isInGlobalMute, isInGlobal;
    private String cancelOutputSource;
    private int cancelRtilCode;
    private boolean isHasGLMainWindow, isOpenAudioMatrix, isOpenCustomizeAudioMatrix;
    private int globalFullScreen;
    private boolean mFullScreenLock;

    private AudioMatrixRequest audioMatrixRequest;

    private Activity mActivity;
    /**
     * -1 means no main window.
     */
    private Integer commonMainWinId = -1;
    //主窗口缓存列表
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
            case PARTYLINE_TALKBACK_STATUS_COORD:
                ivTalkbackCoord.setEnabled(true);
                ivTalkbackCoord.setSelected(false);
                break;
            case PARTYLINE_TALKBACK_STATUS_CREW_ONLY:
            case PARTYLINE_TALKBACK_STATUS_GROUP:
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
            case PARTYLINE_TALKBACK_STATUS_COORD:
                ivTalkbackCoord.setEnabled(true);
                ivTalkbackCoord.setSelected(true);
                msg = mContext.getString(R.string.str_party_talkback_coord);
                break;
            case PARTYLINE_TALKBACK_STATUS_CREW_ONLY:
            case PARTYLINE_TALKBACK_STATUS_GROUP:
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

    /**
     * Builds the whole call screen. It inflates the layout, looks up every control, registers this
     * container as the click and touch listener, and creates the gesture detectors and animations.
     * Fields used by touch callbacks must be assigned before the first touch is delivered.
     */
    private void initView(Context context) {
        // A new audio matrix request object is created on every call to initView.
        audioMatrixRequest = new AudioMatrixRequest();
        mContext = context;
        // Inflating with this view as the root attaches agora_video_call to the container. Every
        // findViewById below searches that inflated tree.
        View view = LayoutInflater.from(context).inflate(R.layout.agora_video_call, this);
        textView_streamCount = view.findViewById(R.id.tvStreamCount);
        tvLiveStatus = view.findViewById(R.id.tv_agora_live_status);
        tvVoipStatus = view.findViewById(R.id.tv_agora_voip_status);
        tvSpeakerName = view.findViewById(R.id.tv_agora_speaker_name);
        tvSharingScreenName = view.findViewById(R.id.tv_sharing_screen_name);
        tvOutputSource = view.findViewById(R.id.tv_output_source);
        tvOnAirStatus = view.findViewById(R.id.tv_agora_onair_status);

        ivEndCall = view.findViewById(R.id.agora_end_call);
        ivMark = view.findViewById(R.id.agora_mark);
        ivMuteLocalVideo = view.findViewById(R.id.agora_control_local_video);
        ivMuteLocalAudio = view.findViewById(R.id.agora_control_local_audio);
        ivSwitchCamera = view.findViewById(R.id.agora_control_local_camera);
        ivMutePgmAudio = view.findViewById(R.id.iv_mute_pgm_audio);
        ivRaiseHand = view.findViewById(R.id.agora_raise_hand);
        ivControlSpeaker = view.findViewById(R.id.agora_control_speaker);
        ivGoBack = view.findViewById(R.id.agora_go_back);
        ivFullScreen = view.findViewById(R.id.iv_full_screen);
        ivFullScreenInPipMode = view.findViewById(R.id.iv_full_screen_pip_mode);
        ivMixAudio = view.findViewById(R.id.agora_mix_audio);
        ivChat = view.findViewById(R.id.iv_agora_chat);
        ivTalkBack = view.findViewById(R.id.iv_agora_talk_back);
        ivPushSteam = view.findViewById(R.id.agora_push_steam);
        ivMicControl = view.findViewById(R.id.agora_mic_control);
        ivEndCallLeft = view.findViewById(R.id.agora_end_call_left);
        ivChatLeft = view.findViewById(R.id.iv_agora_chat_left);
        ivTalkbackCoord = view.findViewById(R.id.agora_talkback_coord);
        ivTalkbackGroup = view.findViewById(R.id.agora_talkback_group);
        ivScreenShareControl = view.findViewById(R.id.agora_control_screen_share);
        horizontal_line_1 = view.findViewById(R.id.video_view_horizontal_line_1);
        leftControlParentLayout = view.findViewById(R.id.cl_agora_control_layout_left);
        rightControlParentLayout = view.findViewById(R.id.cl_agora_control_layout_right);
        leftControlLayoutCoverView = view.findViewById(R.id.agora_control_layout_left_cover);
        rightControlLayoutCoverView = view.findViewById(R.id.agora_control_layout_right_cover);

        endCallLayout = view.findViewById(R.id.agora_end_call_layout);
        controlSpeakerLayout = view.findViewById(R.id.agora_control_speaker_layout);
        muteLocalVideoLayout = view.findViewById(R.id.agora_control_local_video_layout);
        muteLocalAudioLayout = view.findViewById(R.id.agora_control_local_audio_layout);
        switchCameraLayout = view.findViewById(R.id.agora_control_local_camera_layout);
        raiseHandLayout = view.findViewById(R.id.agora_raise_hand_layout);
        goBackLayout = view.findViewById(R.id.agora_go_back_layout);
        sharingScreenNameLayout = view.findViewById(R.id.agora_sharing_screen_name_layout);
        mixAudioLayout = view.findViewById(R.id.agora_mix_audio_layout);
        chatImageLayout = view.findViewById(R.id.chat_image_layout);
        talkBackLayout = view.findViewById(R.id.agora_talk_back_layout);
        markLayout = view.findViewById(R.id.agora_mark_layout);
        pushSteamLayout = view.findViewById(R.id.agora_push_steam_layout);
        micControlLayout = view.findViewById(R.id.agora_mic_control_layout);
        endCallLeftLayout = view.findViewById(R.id.agora_end_call_layout_left);
        chatImageLeftLayout = view.findViewById(R.id.chat_image_layout_left);
        talkbackCoordLayout = view.findViewById(R.id.agora_talkback_coord_layout);
        talkbackGroupLayout = view.findViewById(R.id.agora_talkback_group_layout);

        screenShareControlLayout = view.findViewById(R.id.agora_control_screen_share_layout);
        // Screen share control starts hidden whatever the layout file declares.
        screenShareControlLayout.setVisibility(View.GONE);

        // In partyline-only mode the go back button is hidden.
        if (AGApi.getInstance().getPartylineOnlyMode()) {
            goBackLayout.setVisibility(View.GONE);
        }

        agVideoViewItem1 = view.findViewById(R.id.agora_video_view_1_layout);
        agVideoViewItem2 = view.findViewById(R.id.agora_video_view_2_layout);
        agVideoViewItem3 = view.findViewById(R.id.agora_video_view_3_layout);
        agVideoViewItem4 = view.findViewById(R.id.agora_video_view_4_layout);
        agVideoViewItem5 = view.findViewById(R.id.agora_video_view_5_layout);
        agVideoViewItem6 = view.findViewById(R.id.agora_video_view_6_layout);
        agVideoViewItem7 = view.findViewById(R.id.agora_video_view_7_layout);
        agPipVideoViewItem = view.findViewById(R.id.agora_video_view_pip_layout);
        agQuestionerVideoViewItem = view.findViewById(R.id.agora_video_view_questionspeaker_layout);
        agSpeakerVideoViewItem = view.findViewById(R.id.agora_video_view_speaker_layout);

        mAgoraLeftControlLayout = view.findViewById(R.id.sv_agora_control_layout_left);
        mAgoraRightControlLayout = view.findViewById(R.id.sv_agora_control_layout_right);
        agoraVideoLayout = view.findViewById(R.id.agora_video_layout);
        mAgoraContainer = view.findViewById(R.id.agora_video_container);
        mMainWindowLayout = view.findViewById(R.id.agora_main_window_layout);

        adjustPgmVolumeSeekBar = view.findViewById(R.id.adjust_pgm_volume_seekbar);
        mAdjustPgmVolumeLayout = view.findViewById(R.id.adjust_pgm_volume_layout);
        agDirectionPrompt = view.findViewById(R.id.agora_direction_prompt_view);
        agLazyAudioPrompt = view.findViewById(R.id.agora_lazy_audio_prompt_view);
        agIntercomPrivateChatPrompt = view.findViewById(R.id.agora_intercom_private_prompt_view);
        // The width is read once, in pixels, from the dimension resource.
        agoraControlLayoutWidth = getResources().
                getDimensionPixelSize(R.dimen.agora_control_layout_width);

        // The default items are added in the order 1 to 7, so list index 0 is item 1 and index 6
        // is item 7.
        mDefaultViewItemList.add(agVideoViewItem1);
        mDefaultViewItemList.add(agVideoViewItem2);
        mDefaultViewItemList.add(agVideoViewItem3);
        mDefaultViewItemList.add(agVideoViewItem4);
        mDefaultViewItemList.add(agVideoViewItem5);
        mDefaultViewItemList.add(agVideoViewItem6);
        mDefaultViewItemList.add(agVideoViewItem7);

        // Both fields now point at the same list object, so adding or removing items through
        // mViewItemList also changes mDefaultViewItemList. To use a different set of items, assign
        // a new list rather than changing this one in place.
        mViewItemList = mDefaultViewItemList;

        ivEndCall.setOnClickListener(AGVideoViewContainer.this);
        ivEndCallLeft.setOnClickListener(AGVideoViewContainer.this);
        ivChatLeft.setOnClickListener(AGVideoViewContainer.this);
        ivMark.setOnClickListener(AGVideoViewContainer.this);
        ivMuteLocalVideo.setOnClickListener(AGVideoViewContainer.this);
        ivMuteLocalAudio.setOnClickListener(AGVideoViewContainer.this);
        ivSwitchCamera.setOnClickListener(AGVideoViewContainer.this);
        ivMutePgmAudio.setOnClickListener(AGVideoViewContainer.this);
        ivRaiseHand.setOnClickListener(AGVideoViewContainer.this);
        ivControlSpeaker.setOnClickListener(AGVideoViewContainer.this);
        ivGoBack.setOnClickListener(AGVideoViewContainer.this);
        ivFullScreen.setOnClickListener(AGVideoViewContainer.this);
        ivFullScreenInPipMode.setOnClickListener(AGVideoViewContainer.this);
        ivChat.setOnClickListener(AGVideoViewContainer.this);
        ivTalkBack.setOnClickListener(AGVideoViewContainer.this);
        ivPushSteam.setOnClickListener(AGVideoViewContainer.this);
        ivMicControl.setOnClickListener(AGVideoViewContainer.this);
        ivScreenShareControl.setOnClickListener(AGVideoViewContainer.this);

        // From the second video item, renaming is offered only on the first page. The PIP item
        // below offers it on any page.
        agVideoViewItem2.setOnClickChangeNickName(() -> {
            if (currentPage == 1){
                showRenameDialog();
            }
        });
        agPipVideoViewItem.setOnClickChangeNickName(this::showRenameDialog);

        agVideoViewItem1.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agVideoViewItem2.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agVideoViewItem3.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agVideoViewItem4.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agVideoViewItem5.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agVideoViewItem6.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agVideoViewItem7.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agPipVideoViewItem.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agSpeakerVideoViewItem.setOnShowCenterNickNameListener(AGVideoViewContainer.this);
        agQuestionerVideoViewItem.setOnShowCenterNickNameListener(AGVideoViewContainer.this);

        // Only the seven grid items and the grid itself send touches to this container. The PIP,
        // speaker and questioner items do not.
        agVideoViewItem1.setOnTouchListener(this);
        agVideoViewItem2.setOnTouchListener(this);
        agVideoViewItem3.setOnTouchListener(this);
        agVideoViewItem4.setOnTouchListener(this);
        agVideoViewItem5.setOnTouchListener(this);
        agVideoViewItem6.setOnTouchListener(this);
        agVideoViewItem7.setOnTouchListener(this);
        agoraVideoLayout.setOnTouchListener(this);

        // This listener is created before scrollDetector is assigned further down. It works
        // because the lambda reads the field when a touch arrives, not when it is created. The
        // listener returns true so every touch on the volume panel is handled here and never
        // reaches the views underneath.
        mAdjustPgmVolumeLayout.setOnTouchListener((v, event) -> {
            scrollDetector.onTouchEvent(event);
            return true;
        });

        customLongPressListener = new CustomLongPressListener();
        // There are four detectors. mDetector handles general gestures on the video area,
        // scrollDetector handles drags on the volume panel, longPressDetector is shared by the
        // three talkback buttons, and mScaleGestureDetector handles pinch scaling.
        mDetector = new GestureDetector(context, new CustomGestureListener());
        scrollDetector = new GestureDetector(context, new CustomScrollListener());
        // One long-press listener instance is shared by all three talkback buttons. Its status is
        // overwritten on every touch event, so the last button touched decides the status.
        longPressDetector = new GestureDetector(context, customLongPressListener);
        mScaleGestureDetector = new ScaleGestureDetector(context, new CustomScaleGestureListener());

        ivMixAudio.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int event1 = event.getAction();
                LogUtil.logInfo("partyline", "setOnTouchListener event = " + event1);
                // The status must be set before the event goes to longPressDetector, so that a
                // long press from this button is tagged as the all-members talkback.
                customLongPressListener.setStatus(PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_ALL);
                longPressDetector.onTouchEvent(event);
                // 抬手或触摸取消
                if ((event1 == MotionEvent.ACTION_UP || event1 == MotionEvent.ACTION_CANCEL)
                        && isLongPressTriggered) {
                    onAddMixAudio();
                    onControlMic();
                    HttpRequestApi.getInstance().sendUnMuteMixAudio();
                    HttpRequestApi.getInstance().setList(talkbackStatus, false, localAudioMuted, null);
                    // The flag is cleared only here, on release. This stops the next release from
                    // repeating the unmute and list update.
                    isLongPressTriggered = false;
                }
                // The listener always consumes the event, including ACTION_DOWN. Without that the
                // button would not receive the matching UP or CANCEL that ends the talkback.
                return true;
            }
        });

        ivTalkbackCoord.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int event1 = event.getAction();
                LogUtil.logInfo("partyline", "setOnTouchListener event = " + event1);
                // This tags the long press as coordinator talkback before the detector sees the
                // event. Otherwise the press would keep whatever status the previous button set.
                customLongPressListener.setStatus(PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_COORD);
                longPressDetector.onTouchEvent(event);
                // 抬手或触摸取消
                if ((event1 == MotionEvent.ACTION_UP || event1 == MotionEvent.ACTION_CANCEL)
                        && isLongPressTriggered) {
                    onAddMixAudio();
                    onControlMic();
                    HttpRequestApi.getInstance().sendUnMuteMixAudio();
                    HttpRequestApi.getInstance().setList(talkbackStatus, false, localAudioMuted, null);
                    // The flag is cleared only here, on release.
                    isLongPressTriggered = false;
                }
                return true;
            }
        });

        ivTalkbackGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int event1 = event.getAction();
                LogUtil.logInfo("partyline", "setOnTouchListener event = " + event1);
                // This tags the long press as group talkback before the detector sees the event.
                customLongPressListener.setStatus(PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_GROUP);
                longPressDetector.onTouchEvent(event);
                // 抬手或触摸取消
                if ((event1 == MotionEvent.ACTION_UP || event1 == MotionEvent.ACTION_CANCEL)
                        && isLongPressTriggered) {
                    onAddMixAudio();
                    onControlMic();
                    HttpRequestApi.getInstance().sendUnMuteMixAudio();
                    HttpRequestApi.getInstance().setList(talkbackStatus, false, localAudioMuted, null);
                    // The flag is cleared only here, on release.
                    isLongPressTriggered = false;
                }
                return true;
            }
        });

        adjustPgmVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentPgmVolume = progress;
                // A progress of 0 shows the muted PGM icon, and any other value shows the unmuted
                // one.
                changePgmAudioIconResource((progress == 0));
                // This runs on every progress step, including steps that do not come from the
                // user. Each step sets the volume of every current PGM user, so one drag sends
                // many volume calls.
                for (Integer userId : getCurrentPgmUids()) {
                    adjustUserVolume(userId, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The flag is true only between the start and the end of a user drag on the PGM
                // volume seekbar.
                startTrackingTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startTrackingTouch = false;
            }
        });

        agWaitingDialog = new AGWaitingDialog();

        // The rotation animations are loaded once here and reused.
        clockWiseRotate = AnimationUtils.loadAnimation(mContext, R.anim.anim_clockwise_rotate_180);
        antiClockWiseRotate = AnimationUtils.loadAnimation(mContext, R.anim.anim_anti_clockwise_rotate_180);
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
        SpUtil.getInstance("PARTYLINE_PREF", 0).putBoolean("PARTYLINE_VIDEO_STATUS", !isMuted);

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

    private int getVideoItemsPerPage() {
        if (isUseDynamicLayout()) {
            return agDynamicLayout.getVideoItemsPerPage();
        }

        // Paged mode always shows 5 items per page.
        return 5;
    }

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

    private void showRemoteVideoMutedStatus(AGVideoViewItem agVideoViewItem, int uid, boolean muted) {
        if (agVideoViewItem == null) {
            return;
        }

        agVideoViewItem.showSmallVideoIcon(uid, muted);

        int resource = muted ? R.drawable.agora_video_item_bg : R.drawable.agora_video_item_bg_default; //绘制
        agVideoViewItem.setVideoViewBackgroundRes(resource);

        if (muted) {
            agVideoViewItem.hideSurfaceView();
        } else {
            agVideoViewItem.showSurfaceView();
            //此时还需要check是否摄像头对应的大窗口正在切换大小窗口
            if (!AGApi.getInstance().ismVideoMuted() && agPipVideoViewItem.getVisibility() == View.VISIBLE) {
                agPipVideoViewItem.hideSurfaceView();
                agPipVideoViewItem.showSurfaceView();
            }
        }
    }

    //uid为远端摄像头uid
    private void showRemoteVideoMutedStatus(int uid, boolean muted) {
        AGVideoViewItem agVideoViewItem = mShowUidsMap.get(uid);
        if (agVideoViewItem != null) {
            agVideoViewItem.showSmallVideoIcon(uid, muted);
            changeVideoViewItemBackground(uid, muted);
        }
    }

    /**
     * 视频View背景色绘制
     */
    private void changeVideoViewItemBackground(int uid, boolean muted) {
        AGVideoViewItem agVideoViewItem = mShowUidsMap.get(uid);
        if (agVideoViewItem != null) {
            int resource = muted ? R.drawable.agora_video_item_bg : R.drawable.agora_video_item_bg_default; //绘制
            agVideoViewItem.setVideoViewBackgroundRes(resource);

            if (muted) {
                agVideoViewItem.hideSurfaceView();
            } else {
                agVideoViewItem.showSurfaceView();

                //此时还需要check是否摄像头对应的大窗口正在切换大小窗口
                if (isSwitchPipMode && currentSwitchUid1 == uid && !AGApi.getInstance().ismVideoMuted()) {
                    agPipVideoViewItem.hideSurfaceView();
                    agPipVideoViewItem.showSurfaceView();
                }
            }
        }
    }

    /**
     * 展示声音播放icon
     */
    private void showRemoteAudioMutedStatus(int uid, boolean muted, boolean speaking) {
        // Check order matters: the speaker window is used only during screen sharing, and the
        // questioner window comes before the program windows.
        if (speakerUid == uid && shareScreenUid != -1) {//表示正在分享屏幕
            agSpeakerVideoViewItem.showSoundIcon(muted, speaking);
        } else if (questionSpeakerUid == uid) {
            agQuestionerVideoViewItem.showSoundIcon(muted, speaking);
        } else if (getCurrentPgmUids().contains(uid)) {//表示是播出源
            // Program uids draw their sound icon on the main window chosen by their output
            // position, not on a grid item.
            getMainViewItemByUid(uid).showSoundIcon(muted, speaking);
        } else {
            AGVideoViewItem agVideoViewItem = mShowUidsMap.get(uid);
            if (agVideoViewItem != null) {
                agVideoViewItem.showSoundIcon(muted, speaking);
            }
        }
    }

    /**
     * 远端静音
     */
    private boolean getVideoMutedStatus(int uid) {
        AGVideoViewItemBean mediaStatus = mUidsList.get(uid);
        // An unknown uid reports not muted.
        return mediaStatus != null && mediaStatus.isVideoMuted();
    }

    private boolean getAudioMutedStatus(int uid) {
        AGVideoViewItemBean mediaStatus = mUidsList.get(uid);
        return mediaStatus != null && mediaStatus.isAudioMuted();
    }

    private boolean getVideoMutedStatus(AGVideoViewItemBean agVideoViewItemBean) {
        return agVideoViewItemBean != null && agVideoViewItemBean.isVideoMuted();
    }

    private boolean getAudioMutedStatus(AGVideoViewItemBean agVideoViewItemBean) {
        return agVideoViewItemBean != null && agVideoViewItemBean.isAudioMuted();
    }

    private AGVideoViewItemBean createVideoViewItemBean(String channelId, Integer uid) {
        // An existing bean is reused as is. A new bean is returned but not stored in mUidsList
        // here.
        AGVideoViewItemBean agVideoViewItem = mUidsList.get(uid);
        if (agVideoViewItem == null) {
            if (uid == AGApi.getInstance().getLocalUid()) {
                agVideoViewItem = new AGVideoViewItemBean(uid, localVideoMuted, localAudioMuted, localNickName, channelId);
                if (mEnableFreeTalk) {
                    setSharingScreenNameVisibility(true, mContext.getString(R.string.agora_public_speaker_message));
                }
            } else {
                // Remote users start with video and audio marked muted and no nickname until
                // status updates arrive.
                agVideoViewItem = new AGVideoViewItemBean(uid, true, true, null, channelId);

                //视频流与音频流订阅开关 - 延迟0.5s订阅
                boolean needMuted = !isInCommonMode() || mShowUidsMap.size() >= getVideoItemsPerPage();
                AGVideoViewContainer.this.postDelayed(() -> AGApi.getInstance().setRemoteVideoMuted(uid, needMuted), 500L);

                if (isInGalleryMode && //正常画廊模式
                        (mEnableFreeTalk || //正常画廊模式 自由通话
                                uid == managerRtilCode || uid == crewRtilCode)) { //画廊模式，显示的为管理者以及导播时，需要听取管理者以及导播的声音
                    AGApi.getInstance().setRemoteAudioMuted(uid, false);
                } else if (isInCommonMode()) {
                    AGApi.getInstance().setRemoteAudioMuted(uid, false); //常规模式，默认开启音频监听
                    //如果该用户禁言，则禁止其音频输出
                    if (mEnableTalkBackFeature) {
                        List<Integer> talkbackUids = AGApi.getInstance().getTalkBackList();
                        if (talkbackUids != null && talkbackUids.contains(uid)) {
                            AGApi.getInstance().setRemoteAudioMuted(uid, true);
                        }
                    }
                } else {
                    // Only reached outside common mode, so this always mutes the uid's audio.
                    AGApi.getInstance().setRemoteAudioMuted(uid, !isInCommonMode());
                }
            }
        }
        // This also runs for a bean that already existed. Program uids and uid 1000 are flagged as
        // main items only in common mode.
        if (getCurrentPgmUids().contains(uid) || 1000 == uid) {
            if (isInCommonMode()) {
                agVideoViewItem.setMainViewItem(true);
            }
        }
        return agVideoViewItem;
    }

    private void showViewItem(String channelId, Integer uid, AGVideoViewItemBean agVideoViewItem) {
        int localUid = AGApi.getInstance().getLocalUid();
        if (isUseDynamicLayout()) {
            // The dynamic layout hands out a list sized for the current number of known uids, so
            // it changes as users join.
            mViewItemList = agDynamicLayout.getViewItemList(mUidsList.size());

        } else {
            mViewItemList = mDefaultViewItemList;
        }
        LogUtil.logInfo("partyline", "showViewItem: mViewItemList size = " + mViewItemList.size());
        // Outside common mode, or in locked global full screen with a GL main window, the uid is
        // not placed. Only the pip runnable is posted, so mShowUidsMap stays unchanged.
        if (!isInCommonMode()
                || isInGlobal && globalFullScreen == 1 && isHasGLMainWindow && mFullScreenLock) {
            agVideoViewItem1.post(enterPipRunnable);
            LogUtil.logInfo("partyline", "showViewItem: enter pip isHasGLMainWindow is" + isHasGLMainWindow);
            // 进入单项播出状态
            return;
        }

        // Takes the first free item, skipping both main windows and items already bound to a uid.
        // Exactly one item is used (break below); if none is free the uid is not shown.
        for (AGVideoViewItem item : mViewItemList) {
            if (agVideoViewItem1 == item) {
                continue;
            }

            if (agVideoViewItem7 == item) {
                continue;
            }
            if (mShowUidsMap.containsValue(item)) {
                continue;
            }
            if (uid == localUid) {
                if (isUseDynamicLayout()) {
                    addDynamicLayout();
                }
                agLocalVideoViewItem = item;
                item.showVideoView(localUid, AGApi.getInstance().setupLocalVideo(mContext));
                //绘制时，就需要开启旋转
                if (mCurRotated) {
                    if (AppConfig.enableRotation && ChatSettingView.currentCameraIndex == 1) {
                        AGVideoViewContainer.this.postDelayed(() -> startRotateAnimation(item, clockWiseRotate), 500L);
                    }
                }
                showOrHideSafetyZone();

                agDirectionPrompt.setViewVisibility(AGApi.getInstance().isJoinPpPartyline() &&
                        isDeviceInPortraitMode != AGApi.getInstance().isPpInVerticalMode());
            } else {
                // Streams in the main channel are unmuted through AGApi. Sub-channel streams are
                // not subscribed automatically and need an explicit unmute.
                if (AGApi.getInstance().getChannelId().equals(channelId)) {
                    AGApi.getInstance().setRemoteVideoMuted(uid, false);
                } else {
                    //订阅子频道的视频，不会自动订阅
                    AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(channelId, uid, false);
                }

                item.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, channelId, uid));
            }

            item.showSmallVideoIcon(uid, getVideoMutedStatus(agVideoViewItem)); //需要先绘制视频icon，然后设置视频背景色 ——》 因为静音影响的是uid，而非对象
            item.showSoundIcon(getAudioMutedStatus(agVideoViewItem), getAudioMutedStatus(agVideoViewItem));
            //绘制 group talk icon
            item.showGroupTalkMarkIcon(agVideoViewItem.isShowGroupTalkMark());
            //绘制 talk back icon
            item.showTalkbackStatusIcon(agVideoViewItem.getStatus());

            LogUtil.logInfo("partyline", "showViewItem: show uid = " + uid + ", channelId = " + agVideoViewItem.getChannelId());
            // Must be stored before changeVideoViewItemBackground and the layout refresh: both
            // read mShowUidsMap, and the refresh count must include this uid.
            mShowUidsMap.put(uid, item);
            changeVideoViewItemBackground(uid, getVideoMutedStatus(agVideoViewItem));
            //显示昵称
            showNickName(agVideoViewItem);
            rotateVideoView(item, agVideoViewItem);

            if (isUseDynamicLayout() && !isSwitchPipMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                agDynamicLayout.refreshDynamicLayout(mShowUidsMap.size(), currentPage);
            }
            break;
        }
        if (isOpenAudioMatrix) {
            mOnLeaveChannelListener.onRefreshAudioIcon();
        }
        // With a single visible window there is nothing to switch to, so the full-screen button is
        // hidden.
        if (mShowUidsMap.size() == 1) {
            ivFullScreenInPipMode.setVisibility(GONE);
        }
    }

    private void showExternalPgmRenderView(String channelId, Integer muid) {
        // A null uid or the current program uid is a no-op.
        if (muid == null || getCurrentPgmUids().contains(muid)) {
            LogUtil.logInfo("partyline", "showExternalPgmRenderView: the new and old pgm uid same or invalid, muid = " + muid);
            return;
        }
        // A uid not yet in the sub channel is recorded as the program uid but not rendered.
        if (!AGSubChannel.getInstance().containUidInSubChannel(channelId, muid)) {
            setCurrentPgmUids(muid);
            LogUtil.logInfo("partyline", "showExternalPgmRenderView: the new pgm uid not in the uid list, muid = " + muid);
            return;
        }
        LogUtil.logInfo("partyline", "showExternalPgmRenderView: new pgm uid = " + muid);
        showExternalMainView(channelId, muid);
    }

    /**
     * 调整item宽高
     */
    private void resizeVideoViewItem(AGVideoViewItem item, int width, int height) {
        LogUtil.logInfo("partyline", "resizeVideoViewItem: width = " + width + ", height = " + height);
        // Sizes of zero or less are ignored. The cast assumes the item sits directly in a
        // ConstraintLayout.
        if (item == null || width <= 0 || height <= 0) {
            return;
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) item.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        item.setLayoutParams(layoutParams);
    }

    /**
     * 调整播出源音量，lower为true时减半，否则加倍
     */
    private void adjustCurrentPgmVolume(boolean lower) {
        LogUtil.logInfo("partyline", "adjustCurrentPgmVolume: ");
        if (adjustPgmVolumeSeekBar.getVisibility() != VISIBLE) {
            if (lower) {
                // With the seekbar hidden only the stored value shifts, and no cap applies here:
                // 60 becomes 30 or 120, and 0 stays 0.
                currentPgmVolume >>= 1;
            } else {
                currentPgmVolume <<= 1;
            }
        } else {
            int progress = adjustPgmVolumeSeekBar.getProgress();
            // Seekbar path: halving rounds down and doubling is capped at 100, e.g. progress 70
            // gives 35 when lowering and 100 (not 140) when raising; progress 0 stays 0 either
            // way.
            int volume = lower ? progress >> 1 : Math.min(progress << 1, 100);
            adjustPgmVolumeSeekBar.setProgress(volume);
        }
    }

    /**
     * 显示或隐藏输出源标签
     */
    private void showOutputSourceTextView(boolean isVisible) {
        LogUtil.logInfo("partyline", "showOutputSourceTextView: isVisible = " + isVisible + ", sourceType = " + mOutputSourceType);
        if (isVisible) {
            // "Gallery" always shows a red PGM label. "Participant" shows the broadcaster label
            // only in gallery mode and otherwise returns without hiding it. Any other type, or
            // isVisible false, hides the label.
            if ("Gallery".equals(mOutputSourceType)) {
                tvOutputSource.setText("PGM");
                tvOutputSource.setVisibility(VISIBLE);
                tvOutputSource.setBackgroundColor(getResources().getColor(R.color.red));
                tvOutputSource.bringToFront();
                return;
            }
            if ("Participant".equals(mOutputSourceType)) {
                if (isInGalleryMode()) {
                    tvOutputSource.setText(mContext.getString(R.string.agora_broadcaster_name));
                    tvOutputSource.setVisibility(VISIBLE);
                    tvOutputSource.setBackgroundColor(getResources().getColor(R.color.agora_video_view_bg_color));
                    tvOutputSource.bringToFront();
                }
                return;
            }
        }
        tvOutputSource.setVisibility(GONE);
    }

    /**
     * 根据uid找到对应位置的主窗口，位置不为1时为第二个主窗口
     */
    private AGVideoViewItem getMainViewItemByUid(int uid) {
        int position = 1;
        if (outputSourceInfoList != null && !outputSourceInfoList.isEmpty()) {
            for (AGJoinPartyResult.PbpSource source : outputSourceInfoList) {
                if (source.getRtilCode() == null || source.getRtilCode().intValue() != uid) {
                    continue;
                }
                position = source.getPosition();
            }
        }
        LogUtil.logInfo("partyline", "getMainViewItemByUid: uid = " + uid + ", position = " + position);
        // The default position is 1. Any position other than 1, including 0, selects the second
        // main window.
        return position == 1 ? agVideoViewItem1 : agVideoViewItem7;
    }

    /**
     * 重置items
     */
    private void resetViewItems() {
        // The local item is kept only while the program is shown and the local video sits in one
        // of the two main windows. Otherwise it is cleared, hidden and forgotten.
        if (!isShowingPgm || agLocalVideoViewItem != agVideoViewItem1 && agLocalVideoViewItem != agVideoViewItem7) {
            resetViewItem(agLocalVideoViewItem);
            if (agLocalVideoViewItem != null) {
                agLocalVideoViewItem.setVisibility(GONE);
                agLocalVideoViewItem = null;
            }
        }

        // Main windows keep their content. Every other item is made visible again and emptied.
        for (AGVideoViewItem item : mViewItemList) {
            if (item == agVideoViewItem1 || item == agVideoViewItem7) {
                continue;
            }
            item.setVisibility(VISIBLE);
            resetViewItem(item);
        }
    }

    /**
     * 重置item的状态以及视频流
     */
    private void resetViewItem(AGVideoViewItem item) {
        LogUtil.logInfo("partyline", "resetViewItem: ");
        if (item == null) {
            return;
        }

        // Clearing the first main window also hides its program-volume controls.
        if (agVideoViewItem1 == item) {
            showAdjustPgmVolumeLayout(false);
        }

        item.setCurVideoRotation(0);
        item.setDefaultZoomPan();
        item.updateNetworkQualityStatus(0); //先重置网络
        item.showSoundIcon(false, false);
        item.showSmallVideoIcon(-1, false);
        item.removeVideoView();
        //group talk
        item.showGroupTalkMarkIcon(false);
        //talk back
        item.showTalkbackStatusIcon(PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_NONE);
        //设置默认背景
        item.setVideoViewBackgroundRes(R.drawable.agora_video_item_bg_with_logo);
        item.hideNickName();
        // 隐藏私聊信息
        item.getPrivateChannelView().changeChannelViewVisibility(false, null, 0, null);
        changeNickNameColorInPrivateConversation(item, false);
        if (isUseDynamicLayout() && agDynamicLayout != null) {
            agDynamicLayout.resetViewItemSize(item, isSwitchPipMode);
            // 解除窗口的私聊操作限制
            agDynamicLayout.changePrivateChatViewVisibility(item, false, null, 0);
        }
    }

    /**
     * @param item 重新绘制
     * @param uid  传入uid是为了显示当前的静音等参数
     */
    private void restoreViewItem(AGVideoViewItem item, int uid) {
        if (item == null) {
            return;
        }

        /**
         * 1. audio status
         * 2. video status
         * 3. video view and nickname
         * 4. set rotation
         */

        AGVideoViewItemBean agVideoViewItem = mUidsList.get(uid);
        if (agVideoViewItem != null) {

            boolean muted = getAudioMutedStatus(agVideoViewItem); //音频静音
            boolean muted1 = getVideoMutedStatus(agVideoViewItem);//视频静音

            showRemoteAudioMutedStatus(uid, muted, muted);

            showRemoteVideoMutedStatus(uid, muted1);

            // Video is subscribed and attached only when not muted. This uses the main-channel
            // setupRemoteVideo.
            if (!muted1) {
                AGApi.getInstance().setRemoteVideoMuted(uid, false); //需要接收到其视频
                item.showVideoView(uid, AGApi.getInstance().setupRemoteVideo(mContext, uid));
            }
            showNickName(agVideoViewItem);//显示昵称
            rotateVideoView(item, agVideoViewItem);//旋转绘制
        }
    }

    /**
     * 更新展示的uids
     *
     * @param uidList
     */
    private void updateShowUidsMap(List<Integer> uidList) {
        // A null or empty list leaves the previous mapping untouched rather than clearing it.
        if (uidList == null || uidList.size() == 0) {
            return;
        }
        mShowUidsMap.clear();
        for (int i = 0; i < uidList.size(); i++) {
            Integer uid = uidList.get(i);
            // Position i in uidList is bound to item i, so uidList must not be longer than
            // mViewItemList. Insertion order keeps the display order.
            mShowUidsMap.put(uid, mViewItemList.get(i));
        }
    }

    private void rotateVideoView(AGVideoViewItem item, AGVideoViewItemBean agVideoViewItem) {
        if (item != null) {
            if (agVideoViewItem != null) {
                item.setCurVideoRotation(agVideoViewItem.getDegree());
            }
            item.rotateViews(AGConstants.mRotation);
        }
    }

    /**
     * 第一次显示新的窗口的时候显示提示信息
     */
    private void showSlideMessage(String message) {
        //如果显示超过了每页的窗口数，表示可以左右滑动来查看
        if (isInCommonMode() && !hasShownToast && mUidsList.size() > getVideoItemsPerPage()) {
            showToast(message);
            hasShownToast = true;
        }
    }

    private void showOrHideSafetyZone() {
        if (isShowingSafetyArea && agLocalVideoViewItem != null) {
            showSafetyZone();
        } else {
            hideSafetyZone();
        }
    }

    private int findUidByVideoViewItem(AGVideoViewItem agVideoViewItem) {
        if (agVideoViewItem == null) {
            return -1;
        }

        for (Map.Entry<Integer, AGVideoViewItem> entry : mShowUidsMap.entrySet()) {
            Integer key = entry.getKey();
            AGVideoViewItem vItem = entry.getValue();
            // Matching is by identity, so the same item instance must be the value stored in
            // mShowUidsMap.
            if (agVideoViewItem == vItem) {
                return key;
            }
        }
        return -1;
    }

    private void toSwitchMode(AGVideoViewItem agSwitchVideoViewItem) {
        // Toggles pip. The full-screen lock follows the mode: set on entering, cleared on exiting.
        if (isSwitchPipMode) {
            mFullScreenLock = false;
            exitPipMode();
        } else {
            mFullScreenLock = true;
            enterPipMode(agSwitchVideoViewItem);

            // When a non-primary window or a Pbp source is switched, the button shows exit pip if
            // the local user is involved, else enter or exit full screen. For the first main
            // window with other sources, the volume controls show instead, unless the local user
            // is involved.
            if (agSwitchVideoViewItem != agVideoViewItem1 || "Pbp".equals(mOutputSourceType)) {
                if (currentSwitchUid1 != AGApi.getInstance().getLocalUid() && currentSwitchUid2 != AGApi.getInstance().getLocalUid()) {
                    ivFullScreenInPipMode.setImageResource(enterFullScreenMode ? R.drawable.ic_agora_exit_full_screen_svg : R.drawable.ic_agora_enter_full_screen_svg);
                } else {
                    ivFullScreenInPipMode.setImageResource(R.drawable.ic_agora_exit_pip_mode_svg);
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
        if (isRotated && AppConfig.isClockwiseRotateEnabled && ChatSettingView.currentCameraIndex == 1) {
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
                    .putBoolean("PARTYLINE_AUDIO_STATUS", true);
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

    public void cancelQuestionSpeaker() {
        // Has no effect outside conference mode.
        if (!isInConferenceMode()) return;
        LogUtil.logInfo("partyline", "cancelQuestionSpeaker: questionSpeakerUid = " + questionSpeakerUid);
        // The uid is copied before the field is reset, so the rest of the method acts on the
        // speaker being cancelled.
        int uid = questionSpeakerUid;
        questionSpeakerUid = -1;
        if (uid == AGApi.getInstance().getLocalUid()) {
            agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
            changeRaiseHandImageResource();
            // The local user returns to the private channel view if a private conversation is
            // active; otherwise the PiP preview is hidden.
            if (isSelfInPrivateConversation) {
                AGApi.getInstance().setRole(1);
                showPrivateChannelView(AGApi.getInstance().getLocalUid(), true);
            } else {
                AGApi.getInstance().setRole(2);
                setPipVideoViewItemVisibility(agPipVideoViewItem, false);
            }
        } else {
            // The former questioner stays audible only if they are the crew code of the private
            // conversation this user is in; otherwise their audio is muted. Their video is always
            // muted.
            AGApi.getInstance().setRemoteAudioMuted(uid, !(isSelfInPrivateConversation && uid == crewRtilCode));
            AGApi.getInstance().setRemoteVideoMuted(uid, true);
            setPipVideoViewItemVisibility(agQuestionerVideoViewItem, false);
        }
        muteParticipantInComferenceAndGalleryMode();
    }

    public boolean isSwitchingParty() {
        return isSwitchingParty;
    }

    public void setSwitchingParty(boolean switchingParty) {
        isSwitchingParty = switchingParty;
    }

    public void setPrivateConversationRtilCode(int privateRtilCode, int crewRtilCode) {
        this.privateRtilCode = privateRtilCode;
        this.crewRtilCode = crewRtilCode;
        LogUtil.logInfo("partyline", "setPrivateConversationRtilCode: rtilCode = " + privateRtilCode
                + ", crewRtilCode = " + crewRtilCode);
    }

    public void setPartylineLocalParams(String nickName, boolean videoEnable, boolean audioEnable,
                                        boolean sSpeakerOn) {
        LogUtil.logInfo("partyline", "setPartylineLocalParams: nickName = " + nickName
                + ", videoEnabled = " + videoEnable + ", audioEnabled = " + audioEnable + ", sSpeakerOn = " + sSpeakerOn);
        localNickName = nickName;
        localVideoMuted = !videoEnable;
        // While in global, the audioEnable argument does not change the local mute state or the
        // audio control.
        if (!isInGlobal) {
            localAudioMuted = !audioEnable;
        }
        isSpeakerphoneOn = sSpeakerOn;
        updateNickName(nickName, AGApi.getInstance().getLocalUid());
        controlLocalVideoStatus(localVideoMuted);
        if (!isInGlobal){
            controlLocalAudioStatus(localAudioMuted);
        }
        controlSpeakerStatus(isSpeakerphoneOn);
        // Records that the user was already muted when the global state applied.
        if (localAudioMuted && isInGlobal) {
            isInGlobalMute = true;
        }
    }

    public void setShowingSafetyArea(boolean showingSafetyArea) {
        isShowingSafetyArea = showingSafetyArea;
    }

    public void showSafetyZone() {
        AGVideoViewItem showVideoPreviewItem;
        if (isSwitchPipMode) {
            showVideoPreviewItem = agPipVideoViewItem;
        } else {
            showVideoPreviewItem = agLocalVideoViewItem;
        }
        // Nothing to anchor the zone to, so nothing is posted.
        if (showVideoPreviewItem == null) return;
        // Drops any runnable still pending from an earlier call before replacing it, so only the
        // latest request draws the zone.
        showVideoPreviewItem.removeCallbacks(mSafetyRunnable);
        mSafetyRunnable = () -> {
            // The views are built and added only once. Later calls just make them visible again
            // until hideSafetyZone clears both fields.
            if (mSafetyZone == null || mHorizontalGuideLine == null) {
                final AGVideoViewItem agVideoViewItem = showVideoPreviewItem;
                // Create a safety zone view
                mSafetyZone = new SafetyZoneView(getContext());
                mHorizontalGuideLine = new HorizontalSafetyGuideLine(getContext());

                Rect rect = new Rect();
                agVideoViewItem.getGlobalVisibleRect(rect);
                int containerWidth = agVideoViewItem.getMeasuredWidth();
                int containerHeigt = agVideoViewItem.getMeasuredHeight();
                int previewHeight = containerHeigt;
                // Width is 9/16 of the height, a portrait 9:16 frame; * binds tighter than >>, so
                // this is (h * 9) >> 4. For a height of 640, 640 * 9 = 5760 and 5760 >> 4 = 360.
                int previewWidth = previewHeight * 9 >> 4;
                Rect previewRect = new Rect();
                // The global rect's top is shifted up by the container's top padding before the
                // rect is handed to the zone view, which is added into mAgoraContainer.
                previewRect.top = rect.top - mAgoraContainer.getPaddingTop();
                // Centres the 9:16 frame horizontally in the item. For a width of 1280 and a
                // preview width of 360, the left edge is rect.left + 460.
                previewRect.left = rect.left + ((containerWidth - previewWidth) >> 1);
                previewRect.right = previewRect.left + previewWidth;
                previewRect.bottom = rect.bottom - mAgoraContainer.getPaddingTop();
                mSafetyZone.setPreviewRect(previewRect);

                Rect previewRect2 = new Rect();
                // The guide band covers the middle third of the item's height. For a height of
                // 720, it starts 240 px below the top and is 240 px tall.
                previewRect2.top = rect.top + (containerHeigt / 3) - mAgoraContainer.getPaddingTop();
                previewRect2.left = rect.left;
                previewRect2.right = rect.right;
                previewRect2.bottom = previewRect2.top + (containerHeigt / 3) ;
                mHorizontalGuideLine.setPreviewRect(previewRect2);
                mAgoraContainer.addView(mSafetyZone);
                mAgoraContainer.addView(mHorizontalGuideLine);
            }
            mSafetyZone.setVisibility(View.VISIBLE);
            mHorizontalGuideLine.setVisibility(View.VISIBLE);
        };

        // Runs later on the item's UI queue rather than inline, so the measured size and visible
        // rect are read on that later pass.
        showVideoPreviewItem.post(mSafetyRunnable);
    }

    public void hideSafetyZone() {
        if (mSafetyZone != null && mHorizontalGuideLine != null) {
            mSafetyZone.setVisibility(GONE);
            mHorizontalGuideLine.setVisibility(GONE);
            mAgoraContainer.removeView(mSafetyZone);
            mAgoraContainer.removeView(mHorizontalGuideLine);
            // Clearing both references makes the next showSafetyZone build and add a fresh pair.
            mSafetyZone = null;
            mHorizontalGuideLine = null;
        }
    }

    public void setMixAudioVisibility(){
        // Commentator mode moves end-call and chat to the left-side controls and shows the
        // mix-audio, mic and talk-back groups. Other modes show the right-side set and the local
        // mute control.
        endCallLayout.setVisibility(isInCommentatorMode() ? GONE : VISIBLE);
        chatImageLayout.setVisibility(isInCommentatorMode() ? GONE : VISIBLE);
        endCallLeftLayout.setVisibility(isInCommentatorMode() ? VISIBLE : GONE);
        chatImageLeftLayout.setVisibility(isInCommentatorMode() ? VISIBLE : GONE);
        mixAudioLayout.setVisibility(isInCommentatorMode() ? VISIBLE : GONE);
        micControlLayout.setVisibility(isInCommentatorMode() ? VISIBLE : GONE);
        talkbackCoordLayout.setVisibility(isInCommentatorMode() ? VISIBLE : GONE);
        talkbackGroupLayout.setVisibility(isInCommentatorMode() ? VISIBLE : GONE);
        muteLocalAudioLayout.setVisibility(isInCommentatorMode() ? GONE : VISIBLE);
        // This line is hidden in every mode.
        horizontal_line_1.setVisibility(GONE);
        if (isInCommentatorMode())
            onAddMixAudio();
    }

    public ImageView getIvSwitchCamera() {
        return ivSwitchCamera;
    }

    public ImageView getIvScreenShareControl() {
        return ivScreenShareControl;
    }

    public void onEnableTalkBackFeature(boolean isEnabled) {
        LogUtil.logInfo("partyline", "onEnableTalkBackFeature: isEnabled = " + isEnabled);
        mEnableTalkBackFeature = isEnabled;
        talkBackLayout.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        List<Integer> rtils = AGApi.getInstance().getTalkBackList();
        if (rtils != null && rtils.size() > 0) {
            for (Integer rtil : rtils) {
                // The local uid is skipped so only remote talk-back participants are muted or
                // unmuted with the feature.
                if (rtil == AGApi.getInstance().getLocalUid()) continue;
                AGApi.getInstance().setRemoteAudioMuted(rtil, isEnabled);
            }
        }
    }

    public void onControlLocalTalkBackStatus(boolean turnOn) {
        LogUtil.logInfo("partyline", "onControlLocalTalkBackStatus: turnOn = " + turnOn);
        mLocalTalkBackStatus = turnOn;
        ivTalkBack.setImageResource(turnOn ? R.drawable.ic_agora_lazy_audio_on_svg : R.drawable.ic_agora_lazy_audio_off_svg);
    }

    public void onControlParticipantTalkBack(Integer rtilCode, boolean turnOn) {
        LogUtil.logInfo("partyline", "onControlParticipantTalkBack: rtilCode = " + rtilCode + ", turnOn = " + turnOn);
        if (rtilCode == AGApi.getInstance().getLocalUid()) {
            // control local talk back
            onControlLocalTalkBackStatus(turnOn);
            onShowLazyAudioMessage(turnOn ? mContext.getString(R.string.agora_lazy_audio_on_prompt) : mContext.getString(R.string.agora_lazy_audio_off_prompt));
        } else {
            // For a remote participant, turning talk-back on mutes their audio here.
            AGApi.getInstance().setRemoteAudioMuted(rtilCode, turnOn);
        }
        // The talk-back list is updated for both the local and remote cases.
        if (turnOn) {
            AGApi.getInstance().addParticipantInTalkBackList(rtilCode);
        } else {
            AGApi.getInstance().removeParticipantFromTalkBackList(rtilCode);
        }
    }

    public void onShowLazyAudioMessage(String msg) {
        agLazyAudioPrompt.showPrompt(msg);
    }

    public void showWaitingLayout(boolean visible) {
        // The move-party flag is set before the dialog is shown or hidden.
        AGApi.getInstance().setMoveParty(visible);
        if (visible) {
            agWaitingDialog.showWaitingDialog(mContext);
        } else {
            agWaitingDialog.hideWaitingDialog();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        LogUtil.logInfo("partyline", "onVisibilityChanged visibility = " + (visibility == View.VISIBLE));
        // The push-stream control appears only for the host. The mark control is shown on every
        // visibility change.
        if (!CreatePartyLineRequest.isHost) {
            pushSteamLayout.setVisibility(GONE);
        } else {
            pushSteamLayout.setVisibility(VISIBLE);
            updatePpStreamIcon(mStreamCount);
        }
        markLayout.setVisibility(VISIBLE);
        // Layout listeners are attached only while visible and removed on any other visibility.
        if (visibility == View.VISIBLE) {
            leftControlParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(leftControlLayoutListener);
            rightControlParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(rightControlLayoutListener);
        } else {
            leftControlParentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(leftControlLayoutListener);
            rightControlParentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(rightControlLayoutListener);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        mDetector.onTouchEvent(motionEvent);
        mScaleGestureDetector.onTouchEvent(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            long now = System.currentTimeMillis();
            // A lift that ends a scroll, scale or fling, or that comes within 1000 ms of the last
            // accepted tap, is not a tap. The gesture flags are reset here so the next touch
            // starts clean.
            if (isOnScrolling || isOnScaling || isOnFling || now - lastTouchViewTime < 1000) {
                isOnScrolling = false;
                isOnScaling = false;
                isOnFling = false;
                return false;
            }
            // Only accepted taps move the timestamp, so rejected lifts do not extend the 1000 ms
            // window.
            lastTouchViewTime = now;
            int id = view.getId();
            if (isUseDynamicLayout()) {
                // In the dynamic layout, view ids are 1-based positions in mViewItemList, so id 1
                // maps to index 0. Out-of-range ids are ignored.
                int index = id - 1;
                if (index >= 0 && index < mViewItemList.size()) {
                    // Switching needs the item to be currently shown and at least two items on
                    // screen. With a single item there is nothing to switch to.
                    if (mShowUidsMap.containsValue(mViewItemList.get(index)) && mShowUidsMap.size() != 1) {
                        toSwitchMode(mViewItemList.get(index));
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                if (id == R.id.agora_video_view_1_layout) {
                    LogUtil.logInfo("partyline", "click agora_video_view_1_layout");
                    if (isInCommonMode() && isShowingPgm) {
                        if (agVideoViewItem7.getVisibility() == VISIBLE) {
                            // pbp mode
                            toSwitchPbpMode(agVideoViewItem1, agVideoViewItem7);
                            return true;
                        }
                    } else {
                        return false;
                    }
                } else if (id == R.id.agora_video_view_2_layout) {
                    LogUtil.logInfo("partyline", "click agora_video_view_2_layout");
                    if (mShowUidsMap.containsValue(agVideoViewItem2)) {
                        toSwitchMode(agVideoViewItem2);
                        return true;
                    } else {
                        return false;
                    }
                } else if (id == R.id.agora_video_view_3_layout) {
                    LogUtil.logInfo("partyline", "click agora_video_view_3_layout");
                    if (mShowUidsMap.containsValue(agVideoViewItem3)) {
                        toSwitchMode(agVideoViewItem3);
                        return true;
                    } else {
                        return false;
                    }
                } else if (id == R.id.agora_video_view_4_layout) {
                    LogUtil.logInfo("partyline", "click agora_video_view_4_layout");
                    if (mShowUidsMap.containsValue(agVideoViewItem4)) {
                        toSwitchMode(agVideoViewItem4);
                        return true;
                    } else {
                        return false;
                    }
                } else if (id == R.id.agora_video_view_5_layout) {
                    LogUtil.logInfo("partyline", "click agora_video_view_5_layout");
                    if (mShowUidsMap.containsValue(agVideoViewItem5)) {
                        toSwitchMode(agVideoViewItem5);
                        return true;
                    } else {
                        return false;
                    }
                } else if (id == R.id.agora_video_view_6_layout) {
                    LogUtil.logInfo("partyline", "click agora_video_view_6_layout");
                    if (mShowUidsMap.containsValue(agVideoViewItem6)) {
                        toSwitchMode(agVideoViewItem6);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Any id other than views 1 to 7 is consumed without action.
                    if (id != R.id.agora_video_view_7_layout) return true;
                    LogUtil.logInfo("partyline", "click agora_video_view_7_layout");
                    if (isInCommonMode() && isShowingPgm) {
                        if (agVideoViewItem7.getVisibility() == VISIBLE) {
                            // pbp mode
                            toSwitchPbpMode(agVideoViewItem1, agVideoViewItem7);
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
                // Reached for view 1 or 7 in common mode with PGM showing when item 7 is hidden;
                // view 1 then takes the switch.
                toSwitchMode(agVideoViewItem1);
            }
        }
        return true;
    }

    @Override
    public void onChangeNickName() {
        LogUtil.logInfo("partyline", "onChangeNickName: ");
        // Renaming is offered only on the first page.
        if (currentPage == 1) {
            showRenameDialog();
        }
    }

    @Override
    public void onShowCenterNickName(int owner_uid, boolean visible) {
        LogUtil.logInfo("partyline", "onShowCenterNickName: uid = " + owner_uid + ", isVisible = " + visible);
        // Passes null when the uid has no entry in mUidsList.
        showNickName(mUidsList.get(owner_uid));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.agora_end_call || id == R.id.agora_end_call_left) {
            boolean isHost = CreatePartyLineRequest.isHost;
            String createPartyType = AGApi.getInstance().getCreatePartyType();
            // Throws NumberFormatException if the party type is null or not numeric.
            int partyType = Integer.parseInt(createPartyType);
            // a host pushing a stream in a party of type 16 is asked first
            if (!isHost || partyType != 16 || !AGApi.getInstance().isPushStreaming()) {
                boolean moveParty = AGApi.getInstance().isMoveParty();
                boolean partylineOnlyMode = AGApi.getInstance().getPartylineOnlyMode();
                if (partylineOnlyMode && !moveParty) {
                    if (null != EventBusHolder.getInstance().getBus()) {
                        AGMessageBean agMessageBean = new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_START_SCAN_CODE, null);
                        EventBusHolder.getInstance().getBus().post(agMessageBean);
                    }
                    // The scan-code event is posted first; ending the call 500 ms later gives its
                    // receivers time to act before the party is torn down.
                    postDelayed(() -> endCall(true), 500);
                } else {
                    endCall(true);
                }
            } else {
                // Built once and reused, so the end listener is attached only once.
                if (partyLineEndDialog == null) {
                    partyLineEndDialog = new PartyLineEndDialog(mContext);
                    partyLineEndDialog.setOnTouchCreateDialogListener(this::endCall);
                }
                partyLineEndDialog.show();
            }
        } else if (id == R.id.agora_mark) {
            mOnLeaveChannelListener.onMarkClick();
        } else if (id == R.id.agora_control_local_video) {
            long nowTime = System.currentTimeMillis();
            // Clicks within 1000 ms of the last accepted one are dropped, and only an accepted
            // click moves the timestamp; a tap 900 ms after one at t=0 is ignored, the window
            // still ends at 1000.
            if (nowTime - lastClickMuteVideoTime < 1000L) {
                return;
            }
            lastClickMuteVideoTime = nowTime;
            // Read before toggling, so title, icon and event name describe the new state: a muted
            // camera gives "turn on".
            boolean videoMuted = AGApi.getInstance().ismVideoMuted();
            controlLocalVideoStatus(!videoMuted);
            String messageTitle = videoMuted ? mContext.getString(R.string.agora_turn_on_camera) : mContext.getString(R.string.agora_turn_off_camera);
            int messageIcon = videoMuted ? R.drawable.ic_agora_enable_video_svg : R.drawable.ic_agora_disable_video_svg;
            showControlMessageDialog(messageTitle, messageIcon, 120);
            SingletonHelper.getInstance().handle(videoMuted ? "partyUMuteVideo" : "partyMuteVideo");
        } else if (id == R.id.agora_control_local_audio || id == R.id.agora_mic_control) {
            // While global mute is set the local mic cannot be toggled from here.
            if (!isInGlobalMute) {
                controlMic();
            }else {
                Toast.makeText(mContext,mContext.getString(R.string.str_party_global_ctl),Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.agora_control_local_camera) {
            // Checked before the debounce, so an ignored tap does not restart the 1000 ms window.
            if (CameraController2.getInstance().twoCameras) return;
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastSwitchCameraTime < 1000L) {
                return;
            }
            lastSwitchCameraTime = nowTime;
            switchCamera();
            // The local tile is animated only when it is currently shown rotated; the direction
            // flips for camera index 1 when reverse rotation is configured.
            if (mCurRotated) {
                AGVideoViewItem agVideoViewItem = mShowUidsMap.get(AGApi.getInstance().getLocalUid());
                if (AppConfig.reverseCameraRotation && ChatSettingView.currentCameraIndex == 1) {
                    startRotateAnimation(agVideoViewItem, antiClockWiseRotate);
                } else {
                    startRotateAnimation(agVideoViewItem, clockWiseRotate);
                }
            }
            SingletonHelper.getInstance().handle("partySwitchCamera");
        } else if (id == R.id.agora_go_back) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastClickGoBackTime < 1000L) {
                return;
            }
            lastClickGoBackTime = nowTime;
            if (null != mOnLeaveChannelListener) {
                mOnLeaveChannelListener.onSwitchToMainWindow();
            }
        } else if (id == R.id.iv_full_screen || id == R.id.iv_full_screen_pip_mode) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastClickFullScreenTime < 1000L) {
                return;
            }
            lastClickFullScreenTime = nowTime;
            // If the local uid sits in either switched slot, this button belongs to the small
            // window and leaves PIP instead of toggling full screen.
            if (currentSwitchUid1 == AGApi.getInstance().getLocalUid() || currentSwitchUid2 == AGApi.getInstance().getLocalUid()) {
                // 当前的控制按钮是小窗口对应的
                mFullScreenLock = false;
                exitPipMode();
            } else {
                if (enterFullScreenMode) exitFullScreen();
                else enterFullScreen();
            }
        } else if (id == R.id.iv_mute_pgm_audio) {
            // Toggles only between 0 and 100; unmuting always restores 100, not the last seekbar
            // level.
            currentPgmVolume = currentPgmVolume == 0 ? 100 : 0;
            adjustPgmVolumeSeekBar.setProgress(currentPgmVolume);
            changePgmAudioIconResource(currentPgmVolume == 0);
        } else if (id == R.id.agora_control_screen_share) {
            if (null != mOnLeaveChannelListener) {
                mOnLeaveChannelListener.onControlScreenShare();
            }
        } else if (id == R.id.iv_agora_chat || id == R.id.iv_agora_chat_left) {
            rtmChatDialog.showRtmChatDialog(mContext, lockPublicTextChat, lockPrivateTextChat);
        } else if (id == R.id.agora_raise_hand) {
            // Only the initial, raising and in-queue states react; a tap in any other state does
            // nothing.
            switch (agPublicTalkingStatus) {
                case PUBLIC_TALKING_STATUS_INITIAL:
                    raiseHand();
                    break;
                case PUBLIC_TALKING_STATUS_RAISING:
                case PUBLIC_TALKING_STATUS_IN_QUEUE:
                    cancelRaiseHand();
                    break;
                default:
                    break;
            }
        } else if (id == R.id.agora_control_speaker) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastControlSpeakerTime < 1000L) {
                return;
            }
            lastControlSpeakerTime = nowTime;
            // Playback volume 100 turns the speaker off; any other value turns it on. The result
            // is stored so it can be restored later.
            isSpeakerphoneOn = !(AGApi.getInstance().getmPlaybackVolume() == 100);
            controlSpeakerStatus(isSpeakerphoneOn);
            SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putBoolean("PARTYLINE_SPEAKER_STATUS", isSpeakerphoneOn);
        } else if (id == R.id.agora_push_steam) {
            if (null != mOnLeaveChannelListener) {
                mOnLeaveChannelListener.onPushStreamClick();
            }
        } else if (id == R.id.iv_agora_talk_back) {
            long nowTime = System.currentTimeMillis();
            if (nowTime - lastClickTalkBackTime < 1000L) {
                return;
            }
            lastClickTalkBackTime = nowTime;
            // The prompt reflects the state being entered, and the flag is inverted only after the
            // talkback call.
            if (mLocalTalkBackStatus) {
                onShowLazyAudioMessage(mContext.getString(R.string.agora_lazy_audio_off_prompt));
                AGRenameDialogManager.getInstance().turnOffLocalTalkBack();
            } else {
                onShowLazyAudioMessage(mContext.getString(R.string.agora_lazy_audio_on_prompt));
                AGRenameDialogManager.getInstance().turnOnLocalTalkBack();
            }
            onControlLocalTalkBackStatus(!mLocalTalkBackStatus);
        }
    }

    /**
     * Same 1000 ms debounce as the other controls; the muted state is read before toggling, so the
     * message shows the new state.
     */
    public void controlMic() {
        long nowTime = System.currentTimeMillis();
        if (nowTime - lastClickMuteAudioTime < 1000L) {
            return;
        }
        boolean audioMuted = AGApi.getInstance().ismAudioMuted();
        lastClickMuteAudioTime = nowTime;
        controlLocalAudioStatus(!audioMuted);
        String messageTitle = audioMuted ? mContext.getString(R.string.agora_turn_on_mic) : mContext.getString(R.string.agora_turn_off_mic);
        int messageIcon = audioMuted ? R.drawable.ic_agora_enable_audio_svg : R.drawable.ic_agora_disable_audio_svg;
        showControlMessageDialog(messageTitle, messageIcon, 120);
        SingletonHelper.getInstance().handle(audioMuted ? "partyUMuteAudio" : "partyMuteAudio");
    }

    /**
     * Applies a host-driven mute without debounce and without saving PARTYLINE_AUDIO_STATUS,
     * unlike controlLocalAudioStatus.
     */
    public void gLControlMic(boolean mute){
        localAudioMuted = mute;
        AGApi.getInstance().setmAudioMuted(localAudioMuted);
        enableMuteLocalAudioView();
        showLocalAudioStatus(localAudioMuted);
        AGVideoViewItemBean localUser = mUidsList.get(AGApi.getInstance().getLocalUid());
        if (null != localUser) {
            localUser.setAudioMuted(localAudioMuted);
        }
        reportLocalStatus(2);
        String messageTitle = mute ? mContext.getString(R.string.agora_host_turn_off_mic) : mContext.getString(R.string.agora_host_turn_on_mic);
        int messageIcon = mute ? R.drawable.ic_agora_disable_audio_svg : R.drawable.ic_agora_enable_audio_svg;
        showControlMessageDialog(messageTitle, messageIcon, 130);
    }

    public boolean isMicMute(){
        return AGApi.getInstance().ismAudioMuted();
    }

    public void switchCamera() {
        // The switching flag is set before the message is posted, so the handler already sees a
        // switch in progress.
        AGApi.getInstance().setSwitchingNativeCamera(true);
        AGApi.getInstance().postMessageSwitchNativeCamera();
    }

    /**
     * Stored preference is the inverse of mute: true means the mic is on.
     */
    public void controlLocalAudioStatus(boolean mute) {
        // mute local audio
        LogUtil.logInfo("partyline", "controlLocalAudioStatus: "+mute);
        localAudioMuted = mute;
        AGApi.getInstance().setmAudioMuted(localAudioMuted);
        enableMuteLocalAudioView();
        showLocalAudioStatus(localAudioMuted);
        AGVideoViewItemBean localUser = mUidsList.get(AGApi.getInstance().getLocalUid());
        if (null != localUser) {
            localUser.setAudioMuted(localAudioMuted);
        }
        reportLocalStatus(2);
        SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putBoolean("PARTYLINE_AUDIO_STATUS", !localAudioMuted);
    }

    public void controlSpeakerStatus(boolean isSpeakerOn) {
        // Mutes the WebRTC track and also sets playback volume to 0 or 100, so the 100 check in
        // onClick reads this state back.
        WebRtcAudioTrack.setSpeakerMute(!isSpeakerOn);
        AGApi.getInstance().adjustPlaybackVolume(isSpeakerOn ? 100 : 0);
        ivControlSpeaker.setImageResource(isSpeakerOn ? R.drawable.ic_agora_turn_speaker_on_svg : R.drawable.ic_agora_turn_speaker_off_svg);

    }

    public void denyRaiseHand() {
        LogUtil.logInfo("partyline", "denyRaiseHand: ");
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
        changeRaiseHandImageResource();
    }

    public void setQuestioner(int viewQueuePosition) {
        LogUtil.logInfo("partyline", "setQuestioner: position = " + viewQueuePosition);
        // Toasts only when the position changed and is below 3; the position is stored in every
        // case.
        if (viewQueuePosition != agPipVideoViewItem.getPrivateChannelView().getQueuePosition() && viewQueuePosition < 3) {
            showToast(String.format(mContext.getString(R.string.agora_questioner_queue_message), viewQueuePosition));
        }
        agPipVideoViewItem.getPrivateChannelView().setQueuePosition(viewQueuePosition);
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE;
        AGApi.getInstance().setRole(3);
        showPipVideoViewItem(agPipVideoViewItem, AGApi.getInstance().getLocalUid());
        changeRaiseHandImageResource();
        muteHostInConferenceMode();
        muteParticipantInComferenceAndGalleryMode();
    }

    public void cancelQuestioner() {
        LogUtil.logInfo("partyline", "cancelQuestioner: ");
        // -1 clears the queue position shown in the private channel view.
        agPipVideoViewItem.getPrivateChannelView().setQueuePosition(-1);
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
        changeRaiseHandImageResource();
        // Leaving the queue returns to the private conversation view if one is active, otherwise
        // hides the PIP tile.
        if (isSelfInPrivateConversation) {
            AGApi.getInstance().setRole(1);
            showPrivateChannelView(AGApi.getInstance().getLocalUid(), true);
        } else {
            AGApi.getInstance().setRole(2);
            setPipVideoViewItemVisibility(agPipVideoViewItem, false);
        }
        muteHostInConferenceMode();
        muteParticipantInComferenceAndGalleryMode();
    }

    public void reportLocalStatus(int type) {
        // Sends enabled flags, so each is the inverse of its muted field.
        AGRenameDialogManager.getInstance().sendMsgPipeToReportStatus(!localVideoMuted, !localAudioMuted, type);
    }

    /**
     * Fits a 16:9 box into the given size, leaving room for a control column on each side. With
     * 1920x1080 and a 200 control width: 1080/9*16 = 1920 exceeds 1920-400 = 1520, so width 1520
     * and height 1520/16*9 = 855.
     */
    public void resizeVideoLayout(int videoItemLayoutWidth, int videoItemLayoutHeight) {
        int layoutWidth = videoItemLayoutWidth;
        int layoutHeight = videoItemLayoutHeight;
        // Dividing before multiplying truncates: height 1000 gives 111*16 = 1776.
        int temp_layoutWidth = layoutHeight / 9 * 16;
        int temp_layoutHeight = layoutHeight;
        if (temp_layoutWidth > layoutWidth - 2 * agoraControlLayoutWidth) {
            temp_layoutWidth = layoutWidth - 2 * agoraControlLayoutWidth;
            temp_layoutHeight = temp_layoutWidth / 16 * 9;
        }

        layoutWidth = temp_layoutWidth;
        layoutHeight = temp_layoutHeight;

        LogUtil.logInfo("partyline", "resizeVideoLayout: surface_width = " + videoItemLayoutWidth + ", surface_height = " + videoItemLayoutHeight + ", newWidth = " + layoutWidth + ", newHeight = " + layoutHeight + ", agoraControlLayoutWidth = " + agoraControlLayoutWidth);

        // The cast assumes the grid's parent is a ConstraintLayout; any other parent throws
        // ClassCastException.
        LayoutParams layoutParams = (LayoutParams) agoraVideoLayout.getLayoutParams();
        layoutParams.width = layoutWidth;
        layoutParams.height = layoutHeight;
        agoraVideoLayout.setLayoutParams(layoutParams);

        if (isUseDynamicLayout()) {
            initDynamicLayout(layoutWidth, layoutHeight);
        }

        // Tiles are a third of the box and control rows a sixth: 1520x855 gives 506x285 tiles and
        // 142 high controls.
        agoraViewItemWidth = layoutWidth / 3;
        agoraViewItemHeight = layoutHeight / 3;
        agoraControlViewItemHeight = layoutHeight / 6;

        setControlButtonLayoutHeight(agoraControlViewItemHeight);
    }

    public void performClickEndCall() {
        // Set before the click so the end-call path can tell a remote command; if neither button
        // is visible nothing is clicked but the flag stays set.
        endPartyByRemoteCmd = true;
        if (ivEndCall.getVisibility() == VISIBLE) {
            ivEndCall.performClick();
        } else if (ivEndCallLeft.getVisibility() == VISIBLE) {
            ivEndCallLeft.performClick();
        }
    }

    public void showLiveStatus(int backgroundResId, int textResId, boolean show) {
        tvLiveStatus.setBackgroundResource(backgroundResId);
        tvLiveStatus.setText(textResId);
        // GONE also frees the label's space in the layout.
        tvLiveStatus.setVisibility(show ? VISIBLE : GONE);
    }

    public void showVoipStatus(boolean show) {
        tvVoipStatus.setVisibility(show ? VISIBLE : GONE);
    }

    public void showOnAirStatus(boolean show) {
        tvOnAirStatus.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * A null uid or one already in pgm is ignored. A uid that is not joined is only recorded as
     * pgm. Otherwise the uid moves from the small tiles to the main view, and earlier pgm uids are
     * demoted.
     */
    public void showPgmRenderView(Integer muid) {
        //已经显示了的uid，不再显示
        if (muid == null || getCurrentPgmUids().contains(muid)) {
            LogUtil.logInfo("partyline", "showPGMRenderView: the new and old pgm uid same or invalid, muid = " + muid);
            return;
        }

        //不在uid列表中，只记录为pgm uid
        if (!mUidsList.containsKey(muid) && !AGApi.getInstance().getTotalUidsList().contains(muid)) {
            setCurrentPgmUids(muid);
            LogUtil.logInfo("partyline", "showPGMRenderView: the new pgm uid not in the uid list, muid = " + muid);
            return;
        }
        // Snapshot of the previous pgm uids, taken before the new one is shown; the loop below
        // demotes these.
        Integer[] lastPgmUids = getCurrentPgmUids().toArray(new Integer[0]);
        //将新pgm uid从小窗口移除
        LogUtil.logInfo("partyline", "showPGMRenderView: new pgm uid = " + muid + ", lastPgmUids = " + Arrays.toString(lastPgmUids));
        removeRenderView(muid, false);

        showMainView(muid);
        //旧的pgm uid若不在输出列表中，恢复为普通窗口显示
        for (Integer uid : lastPgmUids) {
            boolean find = false;
            if (outputSourceInfoList != null && !outputSourceInfoList.isEmpty()) {
                for (AGJoinPartyResult.PbpSource pip : outputSourceInfoList) {
                    if (Objects.equals(pip.getRtilCode(), uid)) {
                        find = true;
                        break;
                    }
                }
            }
            if (!find) {
                AGVideoViewItemBean bean = mUidsList.get(uid);
                if (bean != null) {
                    bean.setMainViewItem(false);
                    showRenderView(bean.getChannelId(), uid);
                }
            }
        }
    }

    public void showRenderView(String channelId, Integer uid) {
        LogUtil.logDebugWithTag("partyline", "showRenderView: running");

        // In global mode only one main window is allowed. The common main-window uid is not added
        // again unless it is pgm.
        if (commonMainWinId.equals(uid) && !getCurrentPgmUids().contains(uid) && isInGlobal) {
            LogUtil.logDebugWithTag("partyline", "showRenderView: only show one main window");
            return;
        }
        // A pgm uid goes to the main window in conference mode whenever an output type is set. In
        // gallery mode it does so for every type except Participant and PublicSpeaker.
        if (getCurrentPgmUids().contains(uid) && ((isInConferenceMode() && !TextUtils.isEmpty(mOutputSourceType)) ||
                (isInGalleryMode() && !"Participant".equals(mOutputSourceType) && !"PublicSpeaker".equals(mOutputSourceType)))) {
            //pgm uid显示在主窗口
            if (externalOutput && !TextUtils.isEmpty(externalOutputParty)) {
                showExternalMainView(externalOutputParty, uid);
            } else {
                showMainView(uid);
            }
            return;
        }
        // Repeated joins are ignored, so each uid gets one bean.
        if (mUidsList.containsKey(uid)) {
            LogUtil.logDebugWithTag("partyline", "showRenderView: has joined, uid = " + uid);
            return;
        }
        AGVideoViewItemBean bean = createVideoViewItemBean(channelId, uid);
        mUidsList.put(uid, bean);
        totalPages = getTotalPages();
        //普通模式下主窗口uid直接显示到主窗口
        if (bean.isMainViewItem() && isInCommonMode()) {
            showMainView(uid);
            return;
        }
        showViewItem(channelId, uid, bean);
        //toast提示
        showSlideMessage(mContext.getString(R.string.agora_slide_left));
        startPrivateConversation();
        if (shareScreenUid == uid) {
            setShareScreen(uid);
        } else if (questionSpeakerUid == uid) {
            setQuestionSpeaker(uid);
        } else if (speakerUid == uid) {
            setSpeaker(uid);
        }
        // For role 3 the questioner position is taken from the PIP's private channel view.
        if (uid == AGApi.getInstance().getLocalUid() && AGApi.getInstance().getPartylineRole() == 3) {
            setQuestioner(agPipVideoViewItem.getPrivateChannelView().getQueuePosition());
        }
        if (isInCommonMode()) {
            adjustUserVolumeInPrivateConversation(uid, isSelfInPrivateConversation);
            AGRenameDialogManager.getInstance().startQueryPartylineNickName(mUidsList, mUidsList.keySet().toArray(new Integer[0]));
        } else if (isInConferenceMode()) {
            AGRenameDialogManager.getInstance().startQueryPartylineNickName(mUidsList, new Integer[] {speakerUid, questionSpeakerUid});
        }
        LogUtil.logInfo("partyline", "showRenderView: total uids size = " + mUidsList.size() + ", new join uid = " + uid);
    }

    /**
     * If needRemove is true, the uid leaves mUidsList; in global mode its bean is also cached as a
     * main window. If it is false, the bean stays but is marked as a main-view item, so
     * doShowViewItem leaves it out of the small-tile pages.
     */
    public void removeRenderView(Integer uid, boolean needRemove) {
        LogUtil.logInfo("partyline", "removeRenderView: remove uid = " + uid + ", isOffline = " + needRemove);
        AGVideoViewItemBean bean = mUidsList.get(uid);
        if (needRemove) {
            if (isInGlobal) {
                if (bean != null) {
                    bean.setMainViewItem(true);
                }
                mGlobalCacheMainWinList.add(bean);
            }
            mUidsList.remove(uid);
        } else {
            if (bean != null) {
                bean.setMainViewItem(true);
            }
        }
        totalPages = getTotalPages();
        if (uid == speakerUid) {
            setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
        } else if (uid == questionSpeakerUid) {
            setPipVideoViewItemVisibility(agQuestionerVideoViewItem, false);
        }
        if (getCurrentPgmUids().contains(uid)) {
            resetMainView(uid);
            // exitPipMode ends the method here, so the small tiles are not re-laid out.
            if (isInCommonMode() && currentSwitchUid1 == uid) {
                exitPipMode();
                return;
            }
        }
        if (isInCommonMode() && isSwitchPipMode && currentSwitchUid1 == uid) {
            exitPipMode();
            return;
        }
        //离线的uid已经显示在小窗口
        if (mShowUidsMap.containsKey(uid)) {
            List<Integer> intUids = new ArrayList<>(mShowUidsMap.keySet());
            LogUtil.logInfo("partyline", "removeRenderView: shown uids = " + Arrays.toString(intUids.toArray()));
            int itemIndex = intUids.indexOf(uid);
            for (int i = itemIndex; i < intUids.size(); i++) {
                Integer offlineUid = intUids.get(i);
                AGVideoViewItem item = mShowUidsMap.get(offlineUid);
                if (!mUidsList.containsKey(offlineUid) || (item != agVideoViewItem1 && item != agVideoViewItem7)) {
                    AGVideoViewItem viewItem = mShowUidsMap.remove(offlineUid);
                    resetViewItem(viewItem);
                }
            }
            doShowViewItem(itemIndex);
        }
    }

    /**
     * The local uid is skipped. Pgm main views with no small tile are updated separately, and
     * finally all remote video streams are muted or unmuted together.
     */
    public void startAudioOnly(boolean start) {
        LogUtil.logInfo("partyline", "startAudioOnly: isStarted = " + start);
        for (Map.Entry<Integer, AGVideoViewItem> entry : mShowUidsMap.entrySet()) {
            Integer uid = entry.getKey();
            AGVideoViewItem item = entry.getValue();
            if (uid == AGApi.getInstance().getLocalUid()) {
                continue;
            }
            item.changeAudioOnlyPreviewVisibility(start);
            // Muted-video uids show their nickname in place of the picture.
            if (getVideoMutedStatus(uid.intValue())) {
                showNickName(mUidsList.get(uid));
            }
        }
        if (isShowingPgm) {
            for (Integer uid : getCurrentPgmUids()) {
                if (!mShowUidsMap.containsKey(uid)) {
                    AGVideoViewItem item = getMainViewItemByUid(uid);
                    item.changeAudioOnlyPreviewVisibility(start);
                }
            }
        }
        if (agSpeakerVideoViewItem.getVisibility() == View.VISIBLE) {
            agSpeakerVideoViewItem.changeAudioOnlyPreviewVisibility(start);
        }

        if (agQuestionerVideoViewItem.getVisibility() == View.VISIBLE) {
            agQuestionerVideoViewItem.changeAudioOnlyPreviewVisibility(start);
        }
        AGApi.getInstance().setAllRemoteVideoStreamsMuted(start);
    }

    /**
     * Hiding mutes the pgm uid's remote audio and video; the show branch makes no unmute call
     * here.
     */
    public void showPgmPreview(boolean showPgm) {
        List<Integer> pgmList = AGApi.getInstance().getCurrentPgmUids();
        if (pgmList.isEmpty()) {
            LogUtil.logDebugWithTag("partyline", "showPgmPreview: no pgm, so return!");
            return;
        }
        for (Integer pgmUid : pgmList) {
            LogUtil.logInfo("partyline", "showPgmPreview: isVisible = " + showPgm + ", pgmUid = " + pgmUid);
            if (showPgm) {
                showMainView(pgmUid);
            } else {
                resetMainView(pgmUid);
                AGApi.getInstance().setRemoteVideoMuted(pgmUid, true);
                AGApi.getInstance().setRemoteAudioMuted(pgmUid, true);
            }
        }
        switchDynamicLayout();
    }

    /**
     * A non-Pbp output is turned into a one-entry source list at position 1, so later code treats
     * both kinds of output alike. A null or -1 rtilCode returns before any state changes.
     */
    public void setOutput(String outputSource, final String channelId, final Integer rtilCode, final boolean external, final List<AGJoinPartyResult.PbpSource> outputSourceInfoList) {
        LogUtil.logDebugWithTag("partyline", "setOutput: outputSource = " + outputSource);
        if ("Pbp".equals(outputSource)) {
            this.outputSourceInfoList = outputSourceInfoList;
            //显示主副流画布
            agVideoViewItem1.setVisibility(View.VISIBLE);
            agVideoViewItem7.setVisibility(View.VISIBLE);
        } else {
            if (rtilCode == null || rtilCode == -1) {
                LogUtil.logDebugWithTag("partyline", "setOutput: invalid rtilcode, so ignore!");
                return;
            }
            //模拟创建outputSourceInfoList对象，方便后续统一处理
            this.outputSourceInfoList = new ArrayList<>();
            AGJoinPartyResult.PbpSource obj = new AGJoinPartyResult.PbpSource();
            AGJoinPartyResult.PbpSource source = obj;
            source.setRtilCode(rtilCode);
            source.setPosition(1);
            this.outputSourceInfoList.add(source);
            //隐藏副流画布
            agVideoViewItem1.setVisibility(View.VISIBLE);
            agVideoViewItem7.setVisibility(View.GONE);
        }
        //画廊模式下，输出源类型按输出uid查找
        mOutputSourceType = isInGalleryMode() ? findSourceTypeByOutputUid(rtilCode) : outputSource;
        // External output is never used in kiosk mode.
        externalOutput = external && !isInKioskMode();
        externalOutputParty = channelId;
        if (this.outputSourceInfoList != null && !this.outputSourceInfoList.isEmpty()) {
            for (AGJoinPartyResult.PbpSource pip : this.outputSourceInfoList) {
                Integer uid = pip.getRtilCode();
                if (uid == null) {
                    continue;
                }
                AGApi.getInstance().setCurrentPgmUids(uid);
                LogUtil.logInfo("partyline", "setOutput: source = " + mOutputSourceType + ",channelId = " + externalOutputParty + ", uid = " + uid + ", external = " + externalOutput);
                if (externalOutput && !TextUtils.isEmpty(externalOutputParty)) {
                    showExternalPgmRenderView(externalOutputParty, uid);
                    //外部channel主流静音
                    muteExternalPartyRemoteUserStream();
                    //外部channel副流静音
                    muteExternalPartyBackupStream();
                } else {
                    showPgmRenderView(uid);
                }
            }
        }
        switchDynamicLayout();
        // The global mute flag is only set here, never cleared.
        if (localAudioMuted && isInGlobal) {
            isInGlobalMute = true;
        }
        // These are remembered for cancelOutputWithCondition. A null or -1 rtilCode keeps the
        // previous cancelRtilCode.
        cancelOutputSource = outputSource;
        if (rtilCode != null && rtilCode != -1) {
            cancelRtilCode = rtilCode;
        }
    }

    /**
     * Runs only when there is a pgm uid and an external party, and passes the first pgm uid.
     */
    public void cancelOutput() {
        if (AGApi.getInstance().getCurrentPgmUids().size() > 0 && !TextUtils.isEmpty(externalOutputParty)) {
            LogUtil.logInfo("partyline", "cancelOutput:pgm count = " + AGApi.getInstance().getCurrentPgmUids().size() + ", sourceType = " + mOutputSourceType);
            cancelOutput(mOutputSourceType, externalOutputParty, AGApi.getInstance().getCurrentPgmUids().get(0));
        }
    }

    /**
     * An empty input type falls back to the remembered source. A Pbp cancel is skipped when the
     * secondary canvas is GONE. Any other cancel must match the remembered uid and type, and is
     * skipped when nothing is remembered.
     */
    public void cancelOutputWithCondition(String inputSourceType, String channelId, Integer rtilCode) {
        String outputSource = TextUtils.isEmpty(inputSourceType) ? cancelOutputSource : inputSourceType;
        if ("Pbp".equals(outputSource)) {
            if (agVideoViewItem7.getVisibility() == View.GONE) {
                return;
            }
        } else {
            if ((rtilCode != null && rtilCode != cancelRtilCode)
                || (!TextUtils.isEmpty(outputSource) && !outputSource.equals(cancelOutputSource))
                || (cancelRtilCode == -1 && cancelOutputSource == null)) {
                return;
            }
        }
        cancelOutput(outputSource, channelId, rtilCode);
    }

    /**
     * For Receiver or empty types, output uids are removed as if offline. For Pbp and all other
     * types, they are only returned to the small tiles. Uids that are not joined are skipped. All
     * output state is then cleared.
     */
    public void cancelOutput(String outputSource, final String channelId, final Integer rtilCode) {
        LogUtil.logInfo("partyline", "cancelOutput: source=" + outputSource
                + ",channelId=" + channelId + ",rtilCode=" + rtilCode);
        if ("Pbp".equals(outputSource)) {
            if (outputSourceInfoList == null || outputSourceInfoList.isEmpty()) {
                LogUtil.logDebugWithTag("partyline", "cancelOutput: source info list is empty, so ignore!");
                return;
            }
        } else {
            if (rtilCode == null || rtilCode == -1 || getCurrentPgmUids().isEmpty()) {
                LogUtil.logDebugWithTag("partyline", "cancelOutput: invalid rtilcode, so ignore!");
                return;
            }
        }
        //如果PIP未移除，先将小窗口恢复
        if (agPipVideoViewItem.getVisibility() == View.VISIBLE) {
            resizeVideoViewItem(agPipVideoViewItem, agoraViewItemWidth, agoraViewItemHeight);
        }

        if (outputSourceInfoList != null && !outputSourceInfoList.isEmpty()) {
            for (AGJoinPartyResult.PbpSource pip : outputSourceInfoList) {
                Integer uid = pip.getRtilCode();
                if (uid == null || !mUidsList.containsKey(uid)) {
                    continue;
                }
                LogUtil.logInfo("partyline", "cancelOutput: source= " + outputSource);
                if ("Receiver".equals(outputSource) || "Pbp".equals(outputSource) || TextUtils.isEmpty(outputSource)) {
                    if ("Pbp".equals(outputSource)) {
                        AGVideoViewItemBean bean = mUidsList.get(uid);
                        if (bean != null) {
                            bean.setMainViewItem(false);
                        }
                    } else {
                        removeRenderView(uid, true);
                    }
                } else {
                    AGVideoViewItemBean bean = mUidsList.get(uid);
                    if (bean != null) {
                        bean.setMainViewItem(false);
                    }
                }
            }
        }
        resetMainView();
        AGApi.getInstance().setDelayTimeMs(0L);
        switchDynamicLayout();

        externalOutput = false;
        externalOutputParty = null;
        mOutputSourceType = null;
        outputSourceInfoList = null;
        cancelRtilCode = -1;
        cancelOutputSource = null;
        isHasGLMainWindow = false;
    }

    /**
     * Rebuilds the small tiles of the current page from offset pos, skipping main-view items. For
     * example, with 4 tiles per page, page 2, pos 1 and 6 tiles, the range is index 5 to 6. With
     * pos 3 the start would be 7, which is at or past the end (6), so the shown map is cleared and
     * drawing restarts at index 4.
     */
    public void doShowViewItem(int pos) {
        totalPages = getTotalPages();
        // Clamps the page when removals have reduced the page count.
        currentPage = Math.min(currentPage, totalPages);
        Map<Integer, AGVideoViewItemBean> tmpMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, AGVideoViewItemBean> entry : mUidsList.entrySet()) {
            Integer uid = entry.getKey();
            AGVideoViewItemBean bean = entry.getValue();
            if (!bean.isMainViewItem()) {
                tmpMap.put(uid, bean);
            }
        }

        int firstItemIndex = (currentPage - 1) * getVideoItemsPerPage() + pos;
        int lastRefreshItemIndex = Math.min(currentPage * getVideoItemsPerPage(), tmpMap.size());
        //起始位置超出当前页范围时，清空已显示的窗口，从当前页第一个item重新显示
        if (firstItemIndex > 0 && firstItemIndex >= lastRefreshItemIndex) {
            mShowUidsMap.clear();
            firstItemIndex = (currentPage - 1) * getVideoItemsPerPage();
        }
        List<Integer> mUids = new ArrayList<>(tmpMap.keySet());
        //本地uid、私密对话对方、起始位置之前及未关闭视频的uid排在前面，其余按原顺序排在后面
        List<Integer> mSortedUids = new ArrayList<>();
        for (int i = 0; i < mUids.size(); i++) {
            Integer uid = mUids.get(i);
            AGVideoViewItemBean bean = tmpMap.get(uid);
            boolean valid = (uid == AGApi.getInstance().getLocalUid()) || (isSelfInPrivateConversation && uid == crewRtilCode) || i < firstItemIndex || (bean != null && !bean.isVideoMuted());
            if (valid) {
                mSortedUids.add(uid);
            }
        }
        for (Integer uid : mUids) {
            if (!mSortedUids.contains(uid)) {
                mSortedUids.add(uid);
            }
        }

        // lastRefreshItemIndex never exceeds tmpMap's size, which equals mSortedUids' size, so
        // get(i) stays in range.
        for (int i = firstItemIndex; i < lastRefreshItemIndex; i++) {
            Integer uid = mSortedUids.get(i);
            AGVideoViewItemBean bean = tmpMap.get(uid);
            if (bean != null) {
                showViewItem(bean.getChannelId(), uid, bean);
            }
        }
        boolean isListEqual = mUids.equals(mSortedUids);
        // mUidsList is reordered only when the sort changed something, so the next page is built
        // from the same order.
        if (!isListEqual) {
            rearrangeUidsList(mSortedUids);
        }
        LogUtil.logInfo("partyline", "doShowViewItem: firstItemIndex = " + firstItemIndex
                + ",lastRefreshItemIndex = " + lastRefreshItemIndex + ",curPage = " + currentPage
                + ",totalPage = " + totalPages + ",mUids = " + Arrays.toString(mUids.toArray())
                + ",mSortedUids = " + Arrays.toString(mSortedUids.toArray()) + ",isListEqual = " + isListEqual);
    }

    /**
     * Drops every shown tile except main-view items, muting remote video for joined uids that are
     * still unmuted, then redraws from the start of the page. Uids that are no longer joined are
     * simply dropped.
     */
    public void refreshRenderView() {
        if (mUidsList.size() == 0) {
            return;
        }
        List<Integer> tmpUidsList = new ArrayList<>(mShowUidsMap.keySet());
        for (Integer uid : tmpUidsList) {
            if (mUidsList.containsKey(uid)) {
                boolean validItem = mUidsList.get(uid).isMainViewItem();
                //主窗口item不移除
                if (validItem) {
                    continue;
                }
                if (!getVideoMutedStatus(uid.intValue())) {
                    AGApi.getInstance().setRemoteVideoMuted(uid, true);
                }
            }
            mShowUidsMap.remove(uid);
        }

        resetViewItems();
        doShowViewItem(0);
        showOrHideSafetyZone();
    }

    public void changeNetworkQualityStatus(int uid, int quality) {
        AGVideoViewItem agVideoViewItem = mShowUidsMap.get(uid);
        if (agVideoViewItem != null) {
            agVideoViewItem.updateNetworkQualityStatus(quality);
        }
        if (uid == AGApi.getInstance().getLocalUid() && agLocalVideoViewItem != null
                && agLocalVideoViewItem.getVisibility() == View.VISIBLE) {
            agLocalVideoViewItem.updateNetworkQualityStatus(quality);
        }
    }

    public void changeRemoteVideoMutedStatus(int uid, boolean isMuted) {
        AGVideoViewItemBean bean = mUidsList.get(uid);
        if (bean != null) {
            LogUtil.logInfo("partyline", "changeRemoteVideoMutedStatus: isVideoMuted = " + bean.isVideoMuted() + ", muted = " + isMuted);
            // The swap runs only when the muted state really changes, so repeated callbacks don't
            // reorder tiles.
            if (bean.isVideoMuted() != isMuted) {
                bean.setVideoMuted(isMuted);
                swapCurrentUidWhenRemoteVideoMuteStatusChanged(uid, isMuted);
            }
        }
        // Precedence: the questioner first, then the speaker but only while a screen share is
        // active, then the pgm main view, and finally the small tile.
        if (uid == questionSpeakerUid) {
            showRemoteVideoMutedStatus(agQuestionerVideoViewItem, uid, isMuted);
        } else if (uid == speakerUid && shareScreenUid != -1) {
            showRemoteVideoMutedStatus(agSpeakerVideoViewItem, uid, isMuted);
        } else if (getCurrentPgmUids().contains(uid)) {
            showRemoteVideoMutedStatus(getMainViewItemByUid(uid), uid, isMuted);
        } else {
            showRemoteVideoMutedStatus(uid, isMuted);
        }
    }

    public void showLocalView(boolean show) {
        if (show) {
            agLocalVideoViewItem.showSurfaceView();
        } else {
            agLocalVideoViewItem.hideSurfaceView();
        }
    }

    public void showLocalAudioStatus(boolean show) {
        if (agLocalVideoViewItem != null) {
            agLocalVideoViewItem.showSoundIcon(AGApi.getInstance().ismAudioMuted(), show);
        }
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

    /**
     * The dialog gets the new lock at once if it exists.
     */
    public void setLockPrivateTextChat(boolean isLock){
        LogUtil.logInfo("partyline", "setLockPrivateTextChat: lockPrivateChat = " + isLock);
        lockPrivateTextChat = isLock;
        if (rtmChatDialog != null) {
            rtmChatDialog.setLockPrivateChat(lockPrivateTextChat);
        }
    }

    public void initRtmChatDialog() {
        LogUtil.logInfo("partyline", "initRtmChatDialog: ");
        String myChannelId;
        // In gallery mode the chat joins externalOutputParty rather than the Agora channel.
        if (isInGalleryMode()) {
            myChannelId = externalOutputParty;
        } else {
            myChannelId = AGApi.getInstance().getChannelId();
        }
        // The dialog is created before login starts because the login and subscribe callbacks use
        // rtmChatDialog without a null check.
        rtmChatDialog = RtmChatDialog.newInstance(myChannelId);
        rtmChatDialog.setOnRtmChatDialogDismissListener(new RtmChatDialog.OnRtmChatDialogDismissListener() {
            @Override
            public void onRtmChatDialogDismiss(boolean unreadNum) {
                changeRtmChatImage(unreadNum);
            }
        });
        RtmEventHandler rtmEventHandler = new RtmEventHandler();
        mRtmEventHandler = rtmEventHandler;
        rtmEventHandler.addRtmMessageListener(this);
        //init rtm client
        RtmClientManager.getInstance().init(AGApi.getInstance().getAppId(), myChannelId, String.valueOf(AGApi.getInstance().getLocalUid()), mRtmEventHandler);
        //login rtm server
        new LoginPresenter(this).loginRtmClient(myChannelId);
        new GetUnReadPresenter(this).getUnReadResult();
    }

    public void destroyRtmChatDialog() {
        LogUtil.logInfo("partyline", "destroyRtmChatDialog: ");
        // The listener is detached before the dialog is nulled, so later RTM callbacks do not
        // reach a null dialog.
        if (mRtmEventHandler != null) {
            mRtmEventHandler.removeRtmMessageListener();
            mRtmEventHandler = null;
        }
        if (rtmChatDialog != null) {
            rtmChatDialog.destroy();
            rtmChatDialog = null;
        }
        RtmClientManager.getInstance().destroy();
    }

    @Override
    public void onLoginSuccess() {
        LogUtil.logInfo("partyline", "onLoginSuccess: ");
        rtmChatDialog.setLoginRtmStatus(true);
        RtmClientManager.getInstance().subscribeRtmChannel();
    }

    @Override
    public void onLoginFailed(String errorMsg) {
        rtmChatDialog.setLoginRtmStatus(false);
        LogUtil.logDebugWithTag("partyline", "onLoginFailed: " + errorMsg);
    }

    @Override
    public void onRtmMessageReceived(String peerId, String message, boolean isPeer) {
        // While the dialog is hidden, the message is not passed to it; only the unread image is
        // switched on.
        if (rtmChatDialog.isRtmChatDialogShowing()){
            if (isPeer) {
                rtmChatDialog.receivePeerMessage(peerId, message);
            } else {
                rtmChatDialog.receiveGroupMessage(peerId, message);
            }
        } else {
            changeRtmChatImage(true);
        }
    }

    @Override
    public void onSubscribeRtmChannelSuccess() {
        LogUtil.logInfo("partyline", "onSubscribeRtmChannelSuccess: ");
        rtmChatDialog.setJoinRtmChannelStatus(true);
        //调用 onSearchSuccess 回调方法, 之后调用 rtmChatDialog.setOnlineMembersList
        new SearchPresenter(this).getOnlineMembers();
    }

    @Override
    public void onSubscribeChannelFailure(int errorCode, String errorMsg) {
        rtmChatDialog.setJoinRtmChannelStatus(false);
        LogUtil.logDebugWithTag("partyline", "onJoinRtmChannelFailure: " + errorMsg);
    }

    @Override
    public void onGetUnReadSuccess(boolean isNotRead) {
        //show red dot
        LogUtil.logInfo("partyline", "onGetUnReadSuccess: hasUnRead = " + isNotRead);
        changeRtmChatImage(isNotRead);
    }

    @Override
    public void onGetUnReadFailed(String errorMsg) {
        LogUtil.logDebugWithTag("partyline", "onGetUnReadFailed: " + errorMsg);
    }

    @Override
    public void onSearchSuccess(List<MemberBean> channelAllUsers) {
        LogUtil.logDebugWithTag("partyline", "onSearchSuccess: size = " + channelAllUsers.size());
        if (rtmChatDialog != null) {
            rtmChatDialog.setOnlineMembersList(channelAllUsers);
        }
    }

    @Override
    public void onSearchFailure(String errorMsg) {
        LogUtil.logDebugWithTag("partyline", "onSearchFailure: " + errorMsg);
    }

    public void rotateViews(int deviceRealDegree) {
        boolean isPortrait = true;
        // Adding 360 keeps inputs down to -360 non-negative before the modulo. 90 and 270 give 90,
        // so portrait; 0 and 180 give 0, so landscape.
        if ((deviceRealDegree + 360) % 180 != 0){
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        isDeviceInPortraitMode = isPortrait;

        LogUtil.logInfo("partyline", "rotateViews: " + deviceRealDegree + ", isPortrait = " + isDeviceInPortraitMode);

        ConstraintLayout.LayoutParams constraintParams;
        constraintParams = new Constraints.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        if (!isDeviceInPortraitMode) {
            ConstraintLayout.LayoutParams lp = constraintParams;
            lp.startToStart = LayoutParams.PARENT_ID;
            lp.endToEnd = LayoutParams.PARENT_ID;
            lp.topToTop = LayoutParams.PARENT_ID;
        } else {
            // portrait mode
            ConstraintLayout.LayoutParams lp = constraintParams;
            // At 90 degrees the prompt is pinned to the end edge; any other portrait angle, such
            // as 270, pins it to the start edge.
            if (deviceRealDegree == 90){
                lp.endToEnd = LayoutParams.PARENT_ID;
                lp.topToTop = LayoutParams.PARENT_ID;
                lp.bottomToBottom = LayoutParams.PARENT_ID;
            } else {
                lp.startToStart = LayoutParams.PARENT_ID;
                lp.topToTop = LayoutParams.PARENT_ID;
                lp.bottomToBottom = LayoutParams.PARENT_ID;
            }
        }

        agDirectionPrompt.setLayoutParams(constraintParams);
        // The prompt shows only in a pp partyline when the device orientation differs from the pp
        // vertical mode.
        agDirectionPrompt.setViewVisibility(AGApi.getInstance().isJoinPpPartyline() && isDeviceInPortraitMode != AGApi.getInstance().isPpInVerticalMode());
        agDirectionPrompt.animate().rotation(deviceRealDegree);

        for (AGVideoViewItem item : mViewItemList) {
            item.rotateViews(deviceRealDegree);
        }

        if (agPipVideoViewItem != null)
            agPipVideoViewItem.rotateViews(deviceRealDegree);

        if (agQuestionerVideoViewItem != null)
            agQuestionerVideoViewItem.rotateViews(deviceRealDegree);

        if (agSpeakerVideoViewItem != null)
            agSpeakerVideoViewItem.rotateViews(deviceRealDegree);
    }

    public void rotateQueriedVideoView(Map<Integer, QueryFlipVideoBean> mMap) {
        for (Map.Entry<Integer, QueryFlipVideoBean> entry : mMap.entrySet()) {
            Integer uid = entry.getKey();
            QueryFlipVideoBean bean = entry.getValue();
            // Entries with a null bean or a null flip value are skipped.
            if (bean != null && bean.getFlipVideo() != null) {
                rotateVideoView(uid, bean.getFlipVideo());
            }
        }
    }

    public void rotateVideoView(Integer uid, Integer degree) {
        if (uid == null || degree == null) {
            LogUtil.logDebugWithTag("partyline", "rotateVideoView: rtilCode is null or degree is null!");
            return;
        }
        if (uid == AGApi.getInstance().getLocalUid()) {
            LogUtil.logDebugWithTag("partyline", "rotateVideoView: no need rotate for local uid!");
            return;
        }
        // Folds degrees into one turn, e.g. 450 -> 90 and 360 -> 0. Negative values pass through
        // unchanged.
        int curDegree = degree < 360 ? degree : degree % 360;
        int lastDegree = -1;

        //get current AGVideoViewItemBean
        AGVideoViewItemBean bean = mUidsList.get(uid);
        if (bean != null) {
            //get the last degree of the bean
            lastDegree = bean.getDegree();
            LogUtil.logInfo("partyline", "rotateVideoView: rtilCode = " + uid + ", curDegree = " + curDegree +
                    ", lastDegree = " + lastDegree);
            //set current degree for bean
            bean.setDegree(curDegree);
        }

        //get current viewGroup
        AGVideoViewItem mVideoViewItem = null;
        // Lookup order is shown items first, then the pgm slot, questioner and speaker. Both the
        // item and the bean may be null when passed on.
        if (mShowUidsMap.containsKey(uid)) {
            mVideoViewItem = mShowUidsMap.get(uid);
        } else {
            if (getCurrentPgmUids().contains(uid)) {
                mVideoViewItem = getMainViewItemByUid(uid);
            } else if (uid == questionSpeakerUid) {
                mVideoViewItem = agQuestionerVideoViewItem;
            } else if (uid == speakerUid) {
                mVideoViewItem = agSpeakerVideoViewItem;
            }
        }

        rotateVideoView(mVideoViewItem, bean);
    }

    public void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void toSwitchMode(int mode) {
        // Without a GL main window, mode 1 is ignored; every other mode still reaches switchMode.
        if (!isHasGLMainWindow) {
            if (mode == 1) {
                return;
            }
        }
        switchMode(mode);
    }

    public void toSwitchModeWithMessage(int mode) {
        // The requested mode is stored even when no switch happens below.
        globalFullScreen = mode;
        if (!(isHasGLMainWindow || isShowingPgm)) {
            LogUtil.logDebugWithTag("partyline", "toSwitchModeWithMessage: has no main window, so return!");
            return;
        }

        // A mode 0 message is ignored in PIP mode when the full screen item is not slot 1.
        if (mode == 0 && isSwitchPipMode && agFullScreenVideoViewItem1 != agVideoViewItem1)
            return;

        switchMode(mode);
        LogUtil.logInfo("partyline", "toSwitchModeWithMessage:" + mode);
    }

    public void setFullScreenLock(boolean lock) {
        mFullScreenLock = lock;
    }

    public void switchMode(int mode) {
        // Mode 1 enters picture-by-picture with slot 7 if it is visible, otherwise full screen on
        // slot 1, but only when not already in PIP. Mode 0 exits PIP. Other values do nothing.
        if (mode == 1) {
            if (!isSwitchPipMode) {
                //pbp mode
                if (agVideoViewItem7.getVisibility() == VISIBLE)
                    toSwitchPbpMode(agVideoViewItem1, agVideoViewItem7);
                else
                    toSwitchMode(agVideoViewItem1);
            }
        } else {
            if (mode == 0) {
                if (isSwitchPipMode) {
                    exitPipMode();
                }
            }
        }
    }

    public void globalFullScreenStatus(int globalFullScreen) {
        this.globalFullScreen = globalFullScreen;
    }

    public int getGlobalFullScreen() {
        return globalFullScreen;
    }

    public void controlIntercomPrivateChatList(List<QueryPrivateChatResult> resultList) {
        if (!checkSupportPrivateChat() || resultList == null || resultList.isEmpty()) {
            LogUtil.logDebugWithTag("partyline", "controlIntercomPrivateChatList: not support private chat");
            return;
        }
        for (QueryPrivateChatResult rst : resultList) {
            // Entries are parsed in order. A non-numeric mark or subKey throws
            // NumberFormatException and skips the rest. Any value other than "true" (any case)
            // counts as disable.
            controlIntercomPrivateChat(Integer.parseInt(rst.getMark()), Integer.parseInt(rst.getSubKey()), Boolean.parseBoolean(rst.getValue()));
        }
    }

    //set @Mark's private chat status
    public void controlIntercomPrivateChat(Integer rtilCode, Integer target, Boolean enable) {
        if (!checkSupportPrivateChat()) {
            LogUtil.logDebugWithTag("partyline", "controlIntercomPrivateChat: not support private chat");
            return;
        }

        LogUtil.logInfo("partyline", "controlIntercomPrivateChat: initiator = " + rtilCode + ", recipient = " + target + ", startChat = " + enable);
        int selfRtilCode = AGApi.getInstance().getLocalUid();
        List<Integer> targetList;
        if (enable) {
            //开启私聊频道
            if (mPrivateChatMap.containsKey(rtilCode)) {
                targetList = mPrivateChatMap.get(rtilCode);
                //向targetList中添加 target
                if (targetList != null && !targetList.contains(target)) {
                    targetList.add(target);
                }
            } else {
                targetList = new ArrayList<>();
                targetList.add(target);
                mPrivateChatMap.put(rtilCode, targetList);
            }
            // Comparing the boxed codes with the int self code unboxes them, so this is a numeric
            // test. A null rtilCode, target or enable throws NullPointerException.
            if (rtilCode != selfRtilCode) {
                boolean selfRTCodeInTargetList = containUidInPrivateChatMap(rtilCode, selfRtilCode);
                boolean selfRtilCodeInPrivateChatMap = containUidInPrivateChatMap(selfRtilCode, rtilCode);
                // Another initiator is heard only if self is among its recipients or self has it
                // as a recipient. Otherwise it is muted.
                if (selfRTCodeInTargetList || selfRtilCodeInPrivateChatMap) {
                    AGApi.getInstance().setRemoteAudioMuted(rtilCode, false);
                } else {
                    AGApi.getInstance().setRemoteAudioMuted(rtilCode, true);
                }
            } else {
                AGApi.getInstance().setRemoteAudioMuted(target, false);
            }
        } else {
            //关闭私聊频道
            if ((targetList = mPrivateChatMap.get(rtilCode)) == null || targetList.isEmpty()){
                LogUtil.logDebugWithTag("partyline", "controlIntercomPrivateChat: recipient list was empty");
                return;
            }

            // The argument is an Integer, so this calls remove(Object) and drops the matching uid;
            // passing an int would call remove(int) and drop by index instead.
            targetList.remove(target);

            // An initiator with no recipients is removed, so containsKey below means "this
            // initiator still has at least one private recipient".
            if (targetList.isEmpty()) {
                mPrivateChatMap.remove(rtilCode);
            }

            if (rtilCode != selfRtilCode) {
                // If self was the removed recipient, the initiator stays muted while it still
                // talks privately with others, and is unmuted once its list is gone.
                if (target == selfRtilCode) {
                    if (mPrivateChatMap.containsKey(rtilCode)) {
                        AGApi.getInstance().setRemoteAudioMuted(rtilCode, true);
                    } else {
                        AGApi.getInstance().setRemoteAudioMuted(rtilCode, false);
                    }
                } else {
                    // If the initiator still has self as a recipient, its audio is left unchanged.
                    if (!containUidInPrivateChatMap(rtilCode, selfRtilCode)) {
                        if (mPrivateChatMap.containsKey(rtilCode)) {
                            AGApi.getInstance().setRemoteAudioMuted(rtilCode, true);
                        } else {
                            AGApi.getInstance().setRemoteAudioMuted(rtilCode, false);
                        }
                    }
                }
            } else {
                // When self removes a recipient, that recipient stays muted while it runs its own
                // private chat.
                if (mPrivateChatMap.containsKey(target)) {
                    AGApi.getInstance().setRemoteAudioMuted(target, true);
                } else {
                    AGApi.getInstance().setRemoteAudioMuted(target, false);
                }
            }
        }

        //给rds显示提示
        if (target == selfRtilCode) {
            final String initiatorNickName = getNickName(rtilCode);
            if (enable) {
                agIntercomPrivateChatPrompt.showTipMessage(initiatorNickName, true);
            } else {
                if (!containUidInPrivateChatMap(target, rtilCode)) {
                    agIntercomPrivateChatPrompt.showTipMessage(initiatorNickName, false);
                }
            }
        }

        //设置昵称颜色
        refreshIntercomPrivateStatusByUid(rtilCode, checkUidInPrivateChatMap(rtilCode));
        refreshIntercomPrivateStatusByUid(target, checkUidInPrivateChatMap(target));
    }

    public void clearIntercomPrivateChat() {
        //支持对讲
        if (!checkSupportPrivateChat() || !isOpenIntercomPrivateChat()) {
            agIntercomPrivateChatPrompt.setVisibility(INVISIBLE);
            return;
        }

        LogUtil.logInfo("partyline", "clearIntercomPrivateStatus: ");
        Set<Integer> mSet = mPrivateChatMap.keySet();

        // Only initiators are unmuted here, never self. Recipients' mute state is not touched.
        for (Integer key : mSet) {
            if (key == AGApi.getInstance().getLocalUid())
                continue;
            AGApi.getInstance().setRemoteAudioMuted(key, false);
        }

        // Colours must be reset while the map still lists the participants; clearing first would
        // leave nothing to reset.
        refreshAllIntercomPrivateStatus(false);

        //隐藏private prompt
        agIntercomPrivateChatPrompt.setVisibility(INVISIBLE);

        mPrivateChatMap.clear();
    }

    /**
     *
     * @param rtilCode initiator / recipient
     * @param hasPrivateChannel true 有对讲频道
     */
    public void refreshIntercomPrivateStatusByUid(Integer rtilCode, boolean hasPrivateChannel) {
        if (!checkSupportPrivateChat())
            return;

        LogUtil.logInfo("partyline", "refreshIntercomPrivateStatusByUid: uid = " + rtilCode + ", privateStatus = " + hasPrivateChannel);
        AGVideoViewItem viewItem = mShowUidsMap.get(rtilCode);
        if (viewItem != null) {
            changeNickNameColorInPrivateConversation(viewItem, hasPrivateChannel);
        }
    }

    /**
     *
     * @param hasPrivateChannel true 有对讲频道
     */
    public void refreshAllIntercomPrivateStatus(boolean hasPrivateChannel) {
        if (!checkSupportPrivateChat() || !isOpenIntercomPrivateChat())
            return;
        Set<Map.Entry<Integer, List<Integer>>> mSet = mPrivateChatMap.entrySet();
        // The initiator and every recipient get the same status.
        for (Map.Entry<Integer, List<Integer>> entry : mSet) {
            Integer initiator = entry.getKey();
            List<Integer> recipientList = entry.getValue();
            refreshIntercomPrivateStatusByUid(initiator, hasPrivateChannel);
            if (recipientList == null || recipientList.isEmpty())
                continue;
            for (Integer recipient : recipientList) {
                refreshIntercomPrivateStatusByUid(recipient, hasPrivateChannel);
            }
        }
    }

    public boolean checkUidInPrivateChatMap(Integer uid) {
        // Returns false whenever private chat is unsupported or intercom is closed, whatever the
        // map holds.
        if (!checkSupportPrivateChat() || !isOpenIntercomPrivateChat()) {
            return false;
        }

        boolean isContainInitiator = mPrivateChatMap.containsKey(uid);
        if (isContainInitiator) {
            return true;
        }

        Collection<List<Integer>> mRecipientSet = mPrivateChatMap.values();
        for (List<Integer> recipientList : mRecipientSet) {
            if (recipientList.contains(uid)) {
                return true;
            }
        }

        return false;
    }

    public void startPrivateConversation() {
        int selfUid = AGApi.getInstance().getLocalUid();
        //switch private channel
        isSelfInPrivateConversation = privateRtilCode == selfUid || crewRtilCode == selfUid;
        LogUtil.logInfo("partyline", "startPrivateConversation: self in private conversation = " + isSelfInPrivateConversation);
        if (isSelfInPrivateConversation) {
            // The setup below runs once. Later calls return early and also skip the audio icon
            // refresh at the end.
            if (hasShownPrivateChatMessage)
                return;
            showPrivateChannelView(selfUid, true);

            AGApi.getInstance().setRemoteAudioMuted(crewRtilCode, false);

            if (!isInCommonMode()) {
                showToast(mContext.getString(R.string.agora_private_chat_with_dispatcher));
                if (isInGalleryMode) {
                    changeRaiseHandImageResource();
                    AGSubChannel.getInstance().muteSubChannelRemoteAudioStreamWithUid(crewRtilCode, false);
                    //other mute
                    for (Integer uid : getCurrentPgmUids()) {
                        AGSubChannel.getInstance().muteSubChannelRemoteAudioStreamExceptSpecialUid(uid, true);
                    }
                } else if (isInConferenceMode()) {
                    // Role 2 is switched to role 1, and the local video is shown in the PIP slot.
                    if (AGApi.getInstance().getPartylineRole() == 2){
                        AGApi.getInstance().setRole(1);
                        setPipVideoViewItemVisibility(agPipVideoViewItem, true);
                        agPipVideoViewItem.showVideoView(selfUid, AGApi.getInstance().setupLocalVideo(mContext));
                    }
                    showPrivateChannelView(crewRtilCode, true);
                }
            } else {
                //common模式
                //交换current pgm uid 和 slot2
                swapCurrentUidWithSlotTwo(crewRtilCode);
                showToast(mContext.getString(R.string.agora_private_chat_with_crew));
                //在私聊频道中, 不可设置用户volume
                adjustUserSetVolumeInPrivateConversation(true);
            }

            adjustCurrentPgmVolume(isSelfInPrivateConversation);

            hasShownPrivateChatMessage = true;
        } else {
            //不在私有频道 mute private user and crew
            if (privateRtilCode != -1) {
                changeMuteStatusInPrivateConversation(privateRtilCode, true);
            }
            if (crewRtilCode != -1) {
                changeMuteStatusInPrivateConversation(crewRtilCode, true);
            }
        }

        if (isOpenAudioMatrix) {
            mOnLeaveChannelListener.onRefreshAudioIcon();
        }
    }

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
            SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putString("PARTYLINE_NICKNAME", localNickName);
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
        SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putString("PARTYLINE_COMPANY", orgName);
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

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void refreshAudioIcon(MuteInfoBean muteInfoBean) {
        muteInfoBean.getAllInfo(AGApi.getInstance().getLocalUid());

        List<Integer> mICanNotHearOther = muteInfoBean.getmICanNotHearOther();
        List<Integer> mOtherCanNotHearMe = muteInfoBean.getmOtherCanNotHearMe();
        List<Integer> mCanNotHearEachOther = muteInfoBean.getmCanNotHearEachOther();

        for (Map.Entry<Integer, AGVideoViewItem> entry : mShowUidsMap.entrySet()) {
            Integer uid = entry.getKey();
            AGVideoViewItem item = entry.getValue();

            boolean privateConversation = false;
            if (isOpenAudioMatrix && isSelfInPrivateConversation && (uid == privateRtilCode || uid == crewRtilCode)) {
                privateConversation = true;
            }
            if (isOpenAudioMatrix && !privateConversation) {
                if (mCanNotHearEachOther.contains(uid)) {
                    item.setIconView(AGVideoViewItem.MUTE_STATUS.CAN_NOT_HEAR_EACH_OTHER);
                } else if (mOtherCanNotHearMe.contains(uid)) {
                    item.setIconView(AGVideoViewItem.MUTE_STATUS.OTHER_CAN_NOT_HEAR_ME);
                } else if (mICanNotHearOther.contains(uid)) {
                    item.setIconView(AGVideoViewItem.MUTE_STATUS.I_CAN_NOT_HEAR_OTHER);
                } else {
                    item.setIconView(AGVideoViewItem.MUTE_STATUS.NULL);
                }
            } else {
                item.setIconView(AGVideoViewItem.MUTE_STATUS.NULL);
            }
        }

        for (Integer uid : mICanNotHearOther) {
            if (uid == privateRtilCode || uid == crewRtilCode) {
                // do nothing
            } else {
                AGApi.getInstance().setRemoteAudioMuted(uid, isOpenAudioMatrix);
            }
        }

        List<Integer> totalUids = AGApi.getInstance().getTotalUidsList();
        LogUtil.logInfo("partyline", "refreshAudioIcon mICanNotHearOther = " + Arrays.toString(mICanNotHearOther.toArray()) + " mOtherCanNotHearMe = " + Arrays.toString(mOtherCanNotHearMe.toArray()) + ", mCanNotHearEachOther = " + Arrays.toString(mCanNotHearEachOther.toArray()) + ", totalUids = " + Arrays.toString(totalUids.toArray()));

        for (Integer uid : totalUids) {
            if (mICanNotHearOther.contains(uid) || uid == privateRtilCode || uid == crewRtilCode) {
                // do nothing
            } else {
                AGApi.getInstance().setRemoteAudioMuted(uid, false);
            }
        }
    }

    public boolean isOpenAudioMatrix() {
        return isOpenAudioMatrix;
    }

    public void setOpenAudioMatrix() {
        // if we are in a private conversation, we should cancel it first
        if (isOpenIntercomPrivateChat()) {
            clearIntercomPrivateChat();
        }

        isOpenAudioMatrix = !isOpenAudioMatrix;
        mOnLeaveChannelListener.onRefreshAudioIcon();
    }

    public void setOpenAudioMatrix(boolean isOpenAudioMatrix) {
        this.isOpenAudioMatrix = isOpenAudioMatrix;
    }

    public boolean isOpenCustomizeAudioMatrix() {
        return isOpenCustomizeAudioMatrix;
    }

    public void setOpenCustomizeAudioMatrix() {
        isOpenCustomizeAudioMatrix = !isOpenCustomizeAudioMatrix;
    }

    public void setOpenCustomizeAudioMatrix(boolean isOpenCustomizeAudioMatrix) {
        this.isOpenCustomizeAudioMatrix = isOpenCustomizeAudioMatrix;
    }

    // This is the API for the audio matrix plan. get Mute information from all users.
    public void doPLMuteOperate() {

        audioMatrixRequest.setOnGetMuteInfoListener(new AudioMatrixRequest.onGetMuteInfoListener() {
            @Override
            public void onSuccess(MuteInfoBean muteInfoBean) {
                mActivity.runOnUiThread(new Runnable() {
                    @RequiresApi(api = Build.VERSION_CODES.N)
                    @Override
                    public void run() {
                        refreshAudioIcon(muteInfoBean);
                    }
                });

            }

            @Override
            public void onError(String err) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (EventBusHolder.getInstance().getBus() != null) {
                            NamedValue value = new NamedValue();
                            value.setValue(err);
                            EventBusHolder.getInstance().getBus().post(value);
                        }
                    }
                });
            }
        });

        audioMatrixRequest.getMuteInfo(AGApi.getInstance().getLinkPartyCode());
    }

    public void handleControlBehaviorCommand(BehaviorBean bean) {
        if (bean == null) {
            return;
        }
        String key = bean.getKey();
        String value = bean.getValue();
        int rtilCode = Integer.parseInt(bean.getMark());

        LogUtil.logInfo("partyline", "handleControlBehaviorCommand : key = " + key + ", value = " + value + ", rtilCode = " + rtilCode);

        if ("mic".equals(key)) {
            muteLocalAudioFromRemoteMessage(!Boolean.parseBoolean(value));
        } else if ("camera".equals(key)) {
            muteLocalVideoFromRemoteMessage(!Boolean.parseBoolean(value));
        } else if ("nickName".equals(key)) {
            updateNickName(value, rtilCode);
            updateShareScreenNickName(rtilCode);
        }

    }

    private class CustomScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            LogUtil.logInfo("partyline", "onScroll: ");
            if (startTrackingTouch) {
                return false;
            }
            float newProgress = (float) (adjustPgmVolumeSeekBar.getProgress() + distanceY * 0.1);
            if (newProgress >= 100) {
                newProgress = 100;
            } else if (newProgress <= 0) {
                newProgress = 0;
            }
            adjustPgmVolumeSeekBar.setProgress((int) newProgress);
            return true;
        }
    }

    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            isOnFling = true;
            long curTime = System.currentTimeMillis();
            if (curTime - lastFlingTime < 1000) {
                return false;
            }
            lastFlingTime = curTime;
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();

            if (distanceX >= 100) {
                if (!isSwitchPipMode) {
                    currentPage--;
                    if (currentPage < 1) {
                        currentPage = 1;
                        return false;
                    } else {
                        refreshRenderView();
                    }
                } else {
                    enterFullScreen();
                }
                LogUtil.logInfo("partyline", "onFling: swipe from left to right");
            } else if (distanceX <= -100) {
                if (!isSwitchPipMode) {
                    currentPage++;
                    if (currentPage > totalPages) {
                        currentPage = totalPages;
                        return false;
                    } else {
                        refreshRenderView();
                    }
                } else {
                    exitFullScreen();
                }
                LogUtil.logInfo("partyline", "onFling: swipe from right to left");
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (!isSwitchPipMode) {
                return false;
            }

            isOnScrolling = true;

            if (agFullScreenVideoViewItem1 != null) {
                agFullScreenVideoViewItem1.onScroll(distanceX, distanceY);
            }

            return true;
        }
    }

    private class CustomLongPressListener extends GestureDetector.SimpleOnGestureListener {
        private PartylineTalkbackStatus status;

        public void setStatus(PartylineTalkbackStatus status) {
            LogUtil.logInfo("partyline", "setStatus: status = " + status);
            this.status = status;
            talkbackStatus = status;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            LogUtil.logInfo("partyline", "setOnTouchListener onLongPress, status = " + status);
            isLongPressTriggered = true;
            onRemoveMixAudio();
            onControlMic();

            HttpRequestApi.getInstance().setList(status, true, localAudioMuted, new HttpRequestApi.OnHttpRequestListener() {
                @Override
                public void onShowLoadingView() {
                    myProgressDialog.showWaiting();
                }

                @Override
                public void onHideLoadingView() {
                    myProgressDialog.dismissSafely();
                }
            });
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            LogUtil.logInfo("partyline", "setOnTouchListener onSingleTapUp");
            isLongPressTriggered = false;
            showToast("Please click and hold to start internal talk.");
            return true;
        }
    }

    private class CustomScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private Toast toast;
        private float zoom;
        private String zoomHint;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (isSwitchPipMode && agFullScreenVideoViewItem1 != null) {
                isOnScaling = true;
                agFullScreenVideoViewItem1.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                if (agFullScreenVideoViewItem2 != null) {
                    agFullScreenVideoViewItem2.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            if (agFullScreenVideoViewItem1 == null) {
                return false;
            }

            if (toast != null) {
                toast.cancel();
            }

            zoom = agFullScreenVideoViewItem1.getZoom();
            LogUtil.logInfo("partyline", "onScaleBegin: zoom = " + zoom);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (agFullScreenVideoViewItem1 == null) {
                return;
            }
            float newZoom = agFullScreenVideoViewItem1.getZoom();
            LogUtil.logInfo("partyline", "onScaleEnd: newZoom = " + newZoom);
            if (newZoom > zoom) {
                zoomHint = String.format("%.1fx Zoom in", newZoom);
            } else if (newZoom < zoom) {
                zoomHint = String.format("%.1fx Zoom out", newZoom);
            } else if (newZoom == 1) {
                zoomHint = String.format("%.1fx Zoom out", newZoom);
            }

            if (!TextUtils.isEmpty(zoomHint)) {
                toast = Toast.makeText(mContext, zoomHint, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
