/*
 * Builds the video call screen: a grid of video tiles, a column of control buttons and overlay
 * tiles, all driven by uid events from the call engine held in `AGApi`. Joined users are kept in
 * `mUidsList` in join order with a state bean each. `mShowUidsMap` records which tile shows which
 * uid on the current page, and `doShowViewItem` and `refreshRenderView` rebuild it after joins,
 * leaves, swipes or mode changes. The first tile is kept for the pgm output user. Tapping a tile
 * enters pip mode, where one user fills the area and the local camera moves to a small overlay.
 * `channelMode` picks common, conference or gallery behaviour, and the RTM text chat is wired up
 * by `initRtmChatDialog` and torn down by `onLeaveChannel`.
 */
package com.gardario.android.anywhere.agora;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmGroupEventHandler;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmPeerEventHandler;
import com.gardario.android.anywhere.agora.chat.models.MemberBean;
import com.gardario.android.anywhere.agora.chat.presenters.GetUnReadPresenter;
import com.gardario.android.anywhere.agora.chat.presenters.LoginPresenter;
import com.gardario.android.anywhere.agora.chat.presenters.SearchPresenter;
import com.gardario.android.anywhere.agora.chat.utils.RtmClientManager;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.chat.views.RtmChatDialog;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.component.HorizontalSafetyGuideLine;
import com.gardario.android.anywhere.component.SafetyZoneView;
import com.gardario.android.anywhere.mixer.AudioMixer;
import com.gardario.android.anywhere.util.EventTracker;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.SharedPrefs;

import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.voiceengine.WebRtcAudioTrack;

/**
 * Serves as click and touch listener for its own buttons and tiles, as listener for RTM group and
 * peer events, as view for the login, unread and search presenters, and as callback target for the
 * dynamic layout and for tiles asking to show a centered nickname. All of these callbacks read and
 * write the same fields, so they are expected to run on the UI thread.
 */
public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener,
        RtmGroupEventHandler.RtmGroupListener, RtmPeerEventHandler.RtmPeerListener, ILoginView, IUnReadView, ISearchView,
        AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {

    /**
     * Single tag shared by every log line of this view, so one filter shows the whole call flow.
     */
    private static final String TAG = "partyline";
    /**
     * Debounce window in milliseconds used by the mute, camera, speaker, back, full-screen and
     * talk-back buttons, by tile taps and by flings. For example, a tap at t=0 is handled and a
     * second tap at t=600 is dropped; a tap at t=1000 is handled again.
     */
    private static final long MIN_CLICK_INTERVAL = 1000;
    /**
     * Delay used before showing the pgm volume bar and before starting the local rotation
     * animation, so both run after the tile has been bound.
     */
    private static final long DELAY_MILLIS = 500;
    /**
     * Horizontal pixels a fling must cover to count as a page swipe. A 100 px move qualifies; an
     * 80 px move is ignored and the gesture falls through as a plain tap.
     */
    private static final int FLING_MIN_DISTANCE = 100;
    /**
     * Page size of the fixed grid when the dynamic layout is not in use. It equals the five grid
     * tiles left after `showViewItem` skips the first tile, which is kept for pgm.
     */
    private static final int VIDEO_ITEMS_PER_PAGE = 5;

    private TextView tvLiveStatus, tvVoipStatus, tvSpeakerName, tvSharingScreenName, tvOutputSource;
    private ImageView ivEndCall, ivMuteLocalVideo, ivMuteLocalAudio, ivSwitchCamera, ivMutePgmAudio, ivRaiseHand, ivControlSpeaker,
            ivGoBack, ivFullScreen, ivFullScreenInPipMode, ivMixAudio, ivChat, ivTalkBack;
    private ConstraintLayout endCallLayout, muteLocalVideoLayout, muteLocalAudioLayout, switchCameraLayout, raiseHandLayout,
            controlSpeakerLayout, goBackLayout, sharingScreenNameLayout, mixAudioLayout, chatImageLayout, talkBackLayout;
    /**
     * Tiles 1 to 6 make up the fixed grid. `agLocalVideoViewItem` is not a separate view: it
     * points at whichever tile currently shows the local camera, and it becomes the pip overlay in
     * pip mode. The last three are overlay tiles for the local pip, the question speaker and the
     * speaker.
     */
    private AGVideoViewItem agVideoViewItem1, agVideoViewItem2, agVideoViewItem3,
            agVideoViewItem4, agVideoViewItem5, agVideoViewItem6, agLocalVideoViewItem,
            agPipVideoViewItem, agQuestionerVideoViewItem, agSpeakerVideoViewItem;

    private GridLayout agoraVideoLayout;
    private AGDynamicLayout agDynamicLayout;
    /**
     * Tiles available for the current layout: either the default six-tile list or the list
     * returned by the dynamic layout. It is reassigned in `showViewItem` each time a user is
     * placed.
     */
    private List<AGVideoViewItem> mViewItemList = new ArrayList<>();
    /**
     * The six grid tiles in on-screen order, with the pgm tile first. `updateShowUidsMap` relies
     * on this order when it offsets indexes by one.
     */
    private final List<AGVideoViewItem> mDefaultViewItemList = new ArrayList<>();

    private Context mContext;
    private OnLeaveChannelListener mOnLeaveChannelListener;
    /**
     * 按照uid为键值对添加，用来显示的时候获取顺序
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * 获取当前展示的用户
     */
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Width of the button column, read from a dimension resource. `resizeVideoLayout` subtracts it
     * from the screen width.
     */
    private int agoraControlLayoutWidth;
    /**
     * One third of the video area's width and height, set by `resizeVideoLayout`. They stay 0
     * until that runs, and `resizeVideoViewItem` ignores a 0 size.
     */
    private int agoraViewItemWidth;
    private int agoraViewItemHeight;
    private long lastClickMuteVideoTime = 0; //Click mute video button ...
    private long lastClickMuteAudioTime = 0; //Click mute audio button ...
    private long lastFlingTime = 0; //slide list view flinging ...
    private long lastTouchViewTime = 0; //touch operation ...
    private long lastSwitchCameraTime = 0; //camera
    private long lastControlSpeakerTime = 0;
    private long lastClickGoBackTime = 0; // exit party ...
    private long lastClickFullScreenTime = 0; // enter full screen ...
    /**
     * Together with the timestamps above it, this debounces its own button against
     * `MIN_CLICK_INTERVAL`. `lastShowToastTime` instead throttles the locked-name toast to once
     * every 4000 ms.
     */
    private long lastClickTalkBackTime;
    private long lastShowToastTime;

    private ConstraintLayout mAgoraContainer;
    private ScrollView mAgoraControlLayout;
    private ConstraintLayout mAdjustPgmVolumeLayout;
    private AGPrivateChannelView privateViewInNormalMode, privateViewInPipMode, privateQuestionerView; //私聊
    private SeekBar adjustPgmVolumeSeekBar;
    private SafetyZoneView mSafetyZone; //safety zone
    private HorizontalSafetyGuideLine mHorizontalGuideLine;
    private Runnable mSafetyRunnable;
    private GestureDetector mDetector, scrollDetector; //gesture

    /**
     * 1-based page index. Flings clamp it between 1 and `totalPages`, and `doShowViewItem` lowers
     * it when users leave.
     */
    private int currentPage = 1; //current page, start from 1 ...
    /**
     * Recomputed as (users - 1) / perPage + 1. For example, 11 users at 5 per page give 10 / 5 + 1
     * = 3 pages, and an empty list still gives 1.
     */
    private int totalPages = 1; //total page ...
    /**
     * Uid shown in the first tile as output; -1 means none. This field is separate from the pgm
     * uid held in `AGApi`, which `setOutput` and `cancelOutput` update.
     */
    private int currentPgmUid = -1; //current pgm user id ...
    /**
     * Remote uid that was enlarged when pip mode was entered. It is -1 outside pip mode, and
     * `removeRenderView` exits pip mode when this user leaves.
     */
    private int currentSwitchUid = -1; //current switch pip mode user id ...
    /**
     * The private and crew partner codes are set together by `setPrivateConversationRtilCode`, and
     * both are reset to -1 at the end of `closePrivateConversation`.
     */
    private int privateRtilCode = -1;
    private int crewRtilCode = -1;
    /**
     * Stored pgm volume in the range 0 to 100, mirrored by the seek bar. `setChannelMode` starts
     * it at 100 in conference mode and at 50 otherwise.
     */
    private int currentPgmVolume = 0;
    private int managerRtilCode = -1;
    private int speakerUid = -1;
    private int questionSpeakerUid = -1;
    private int shareScreenUid = -1; //共享屏幕时的uid，只在会议模式下有效。
    /**
     * Channel mode: 0, 12 and 13 count as common mode (12 commentator, 13 kiosk), 2 is conference
     * and 1 is gallery. It is set only through `setChannelMode`.
     */
    private int channelMode = 0;

    /**
     * True while the finger is on the seek bar. `CustomScrollListener` ignores scrolls then, so a
     * drag on the bar and a drag on the surrounding layout do not both change the volume.
     */
    private boolean startTrackingTouch = false;
    /**
     * True while the first tile shows the output user. `exitPipMode` reads it to decide whether to
     * redraw the main view.
     */
    private boolean isShowingPgm = false;
    private boolean isShowingSafetyArea = false;
    private boolean hasShownToast = false; //show slide message ...
    private boolean hasShownPrivateChatMessage = false; //私聊，只控制Toast显示。
    /**
     * While true, `setPipVideoViewItemVisibility` acts, flings toggle full screen instead of
     * paging, and `enterPipMode` returns early.
     */
    private boolean isSwitchPipMode = false; // 处于PipMode模式。
    /**
     * Set by `onFling` before `onTouch` sees the matching `ACTION_UP`, so a swipe is not also
     * treated as a tap. `onTouch` clears it again.
     */
    private boolean isOnFling = false;
    private boolean isManagerMuteAudio = false;
    /**
     * Recomputed from the private and crew codes by `startPrivateConversation`.
     */
    private boolean isSelfInPrivateConversation = false; //本地是否参与私聊。
    private boolean isInGalleryMode = false; //是否登录Gallery模式
    private boolean isSwitchingParty = false; //是否切换会议室。
    private boolean localVideoMuted = false;
    private boolean localAudioMuted = false;
    private boolean isSpeakerphoneOn = true;
    private boolean enterFullScreenMode = false; //是否进入全屏模式。
    private boolean externalOutput = false; //接入了外部频道的输出。
    private boolean mMixAudio = false;
    private boolean mEnableTalkBackFeature = false;
    private boolean mLocalTalkBackStatus = false;
    private boolean mEnableFreeTalk = false;
    private boolean lockPublicTextChat, lockPrivateTextChat; //锁定Public&Private Text Chat
    private String externalOutputParty, mOutputSourceType, galleryRoleParty, galleryRole, broadcasterNickName, publicSpeakerNickName, localNickName;

    /**
     * Drives the raise-hand icon. A tap moves it from INITIAL to RAISING and back, `setQuestioner`
     * sets IN_QUEUE, and `setQuestionSpeaker` or a gallery private conversation sets TALKING.
     */
    private AGPublicTalkingStatus agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
    private AlertDialog messageDialog; //message show on top ...
    private AGWaitingDialog agWaitingDialog; //waiting dialog ...
    private RtmPeerEventHandler mRtmPeerEventHandler;
    private RtmGroupEventHandler mRtmGroupEventHandler;
    private RtmChatDialog rtmChatDialog;
    /**
     * 180-degree rotations applied to the local surface view. `mCurRotated` records which of them
     * was applied last.
     */
    private Animation clockWiseRotate, antiClockWiseRotate;
    private boolean mCurRotated;
    /**
     * Guards `addDynamicLayout` so the dynamic layout view is not added to the container twice.
     */
    private boolean hasDynamicLayoutShown = false;

    /**
     * The only constructor. `channelMode` is still 0 here, so `initView` runs in common mode until
     * `setChannelMode` is called.
     */
    public AGVideoViewContainer(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 以第一个画面进入PipMode，并设置Gallery模式下的角色。
     */
    private Runnable enterPipRunnable = new Runnable() {
        @Override
        public void run() {
            enterPipMode(agVideoViewItem1);
            setRoleInGalleryMode(currentPgmUid);
        }
    };

    /**
     * Surfaces exist only after a video view has been bound to the tile. Before that the call logs
     * and does nothing.
     */
    private void startRotateAnimation(AGVideoViewItem item, Animation animation) {
        if (item == null || item.getSurfaceView() == null) {
            LogUtils.error(TAG, "startRotateAnimation: view is null, do nothing!");
            return;
        }
        item.getSurfaceView().startAnimation(animation);
        LogUtils.debug(TAG, "startRotateAnimation: ");
    }

    /**
     * Clears the mix flag and restores the talk icon before telling the manager, so the UI state
     * matches the next tap's toggle in `onClick`.
     */
    private void onRemoveMixAudio() {
        this.mMixAudio = false;
        ivMixAudio.setImageResource(R.drawable.ic_agora_talk_on_svg);
        AGRenameDialogManager.getInstance().removeMixAudio();
    }

    /**
     * When names are locked, the lock toast appears at most once per 4000 ms. Taps at 0, 1500 and
     * 4200 ms toast at 0 and 4200. Otherwise the rename dialog opens for the current channel.
     */
    private void showRenameDialog() {
        if (AGApi.getInstance().isLockName()) {
            long curTimestamp = System.currentTimeMillis();
            if (curTimestamp - lastShowToastTime >= 4000) {
                lastShowToastTime = curTimestamp;
                showToast(mContext.getString(R.string.agora_lock_nickname));
            }
        } else {
            AGRenameDialogManager.getInstance().showRenameDialog(mContext, AGApi.getInstance().getChannelId(), 1, null);
        }
    }

    /**
     * Inflates the call layout into this view, looks up every control, registers this object as
     * click and touch listener, and creates the gesture detectors, the waiting dialog and the
     * rotation animations.
     */
    private void initView(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.agora_video_call, this);
        // `view1` refers to the same inflated view as `view`, so both look up ids in the same
        // tree.
        View view1 = view;
        tvLiveStatus = view.findViewById(R.id.tv_agora_live_status);
        tvVoipStatus = view1.findViewById(R.id.tv_agora_voip_status);
        tvSpeakerName = view1.findViewById(R.id.tv_agora_speaker_name);
        tvSharingScreenName = view1.findViewById(R.id.tv_sharing_screen_name);
        tvOutputSource = view1.findViewById(R.id.tv_output_source);

        ivEndCall = view1.findViewById(R.id.agora_end_call);
        ivMuteLocalVideo = view1.findViewById(R.id.agora_control_local_video);
        ivMuteLocalAudio = view1.findViewById(R.id.agora_control_local_audio);
        ivSwitchCamera = view1.findViewById(R.id.agora_control_local_camera);

        ivMutePgmAudio = view1.findViewById(R.id.iv_mute_pgm_audio);
        ivRaiseHand = view1.findViewById(R.id.agora_raise_hand);
        ivControlSpeaker = view1.findViewById(R.id.agora_control_speaker);
        ivGoBack = view1.findViewById(R.id.agora_go_back);
        ivFullScreen = view1.findViewById(R.id.iv_full_screen);
        ivFullScreenInPipMode = view1.findViewById(R.id.iv_full_screen_pip_mode);
        ivMixAudio = view1.findViewById(R.id.agora_mix_audio);
        ivChat = view1.findViewById(R.id.iv_agora_chat);
        ivTalkBack = view1.findViewById(R.id.iv_agora_talk_back);

        endCallLayout = view1.findViewById(R.id.agora_end_call_layout);
        controlSpeakerLayout = view1.findViewById(R.id.agora_control_speaker_layout);
        muteLocalVideoLayout = view1.findViewById(R.id.agora_control_local_video_layout);
        muteLocalAudioLayout = view1.findViewById(R.id.agora_control_local_audio_layout);
        switchCameraLayout = view1.findViewById(R.id.agora_control_local_camera_layout);
        raiseHandLayout = view1.findViewById(R.id.agora_raise_hand_layout);
        goBackLayout = view1.findViewById(R.id.agora_go_back_layout);

        sharingScreenNameLayout = view1.findViewById(R.id.agora_sharing_screen_name_layout);
        mixAudioLayout = view1.findViewById(R.id.agora_mix_audio_layout);
        chatImageLayout = view1.findViewById(R.id.chat_image_layout);
        talkBackLayout = view1.findViewById(R.id.agora_talk_back_layout);

        // The raise-hand button starts disabled because `channelMode` is still 0 (common).
        // `setChannelMode` re-evaluates it.
        enableRaiseHand(!isInCommonMode());//一开始置灰，后面根据模式而定。

        agVideoViewItem1 = view1.findViewById(R.id.agora_video_view_1_layout);
        agVideoViewItem2 = view1.findViewById(R.id.agora_video_view_2_layout);
        agVideoViewItem3 = view1.findViewById(R.id.agora_video_view_3_layout);
        agVideoViewItem4 = view1.findViewById(R.id.agora_video_view_4_layout);
        agVideoViewItem5 = view1.findViewById(R.id.agora_video_view_5_layout);
        agVideoViewItem6 = view1.findViewById(R.id.agora_video_view_6_layout);
        agPipVideoViewItem = view1.findViewById(R.id.agora_video_view_pip_layout);
        agQuestionerVideoViewItem = view1.findViewById(R.id.agora_video_view_questionspeaker_layout);
        agSpeakerVideoViewItem = view1.findViewById(R.id.agora_video_view_speaker_layout);

        mAgoraControlLayout = view1.findViewById(R.id.agora_control_layout);
        agoraVideoLayout = view1.findViewById(R.id.agora_video_layout);
        mAgoraContainer = view1.findViewById(R.id.agora_video_container);
        adjustPgmVolumeSeekBar = view1.findViewById(R.id.adjust_pgm_volume_seekbar);
        mAdjustPgmVolumeLayout = view1.findViewById(R.id.adjust_pgm_volume_layout);
        privateViewInNormalMode = view1.findViewById(R.id.private_layout_normal_mode);
        privateViewInPipMode = view1.findViewById(R.id.private_layout_pip_mode);
        privateQuestionerView = view.findViewById(R.id.private_questionspeaker_pip_layout);

        agoraControlLayoutWidth = getResources().getDimensionPixelSize(R.dimen.agora_control_layout_width);

        // Only the grid tiles go into the default list. Overlay tiles are never paged.
        mDefaultViewItemList.add(agVideoViewItem1);
        mDefaultViewItemList.add(agVideoViewItem2);
        mDefaultViewItemList.add(agVideoViewItem3);
        mDefaultViewItemList.add(agVideoViewItem4);
        mDefaultViewItemList.add(agVideoViewItem5);
        mDefaultViewItemList.add(agVideoViewItem6);
        // Assigns the same list object, not a copy, so both fields name one list until
        // `showViewItem` switches to the dynamic layout's list.
        mViewItemList = mDefaultViewItemList;

        ivEndCall.setOnClickListener(this);
        ivMuteLocalVideo.setOnClickListener(this);
        ivMuteLocalAudio.setOnClickListener(this);
        ivSwitchCamera.setOnClickListener(this);
        ivMutePgmAudio.setOnClickListener(this);
        ivRaiseHand.setOnClickListener(this);
        ivControlSpeaker.setOnClickListener(this);
        ivGoBack.setOnClickListener(this);
        ivFullScreen.setOnClickListener(this);
        ivFullScreenInPipMode.setOnClickListener(this);
        ivMixAudio.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        ivTalkBack.setOnClickListener(this);
        // Renaming from the second tile works only on page 1, matching the check in
        // `onChangeNickName`. The pip overlay and its private view always allow renaming.
        agVideoViewItem2.setOnClickChangeNickName(() -> {
            if (currentPage == 1) { //只有在第一页才可能被点击修改名字
                showRenameDialog();
            }
        });
        agPipVideoViewItem.setOnClickChangeNickName(() -> showRenameDialog());
        privateViewInPipMode.setOnClickListener((v) -> showRenameDialog());

        // Every tile reports center-nickname requests back to `onShowCenterNickName`, which hides
        // the private channel view covering that user.
        agVideoViewItem1.setOnShowCenterNickNameListener(this);
        agVideoViewItem2.setOnShowCenterNickNameListener(this);
        agVideoViewItem3.setOnShowCenterNickNameListener(this);
        agVideoViewItem4.setOnShowCenterNickNameListener(this);
        agVideoViewItem5.setOnShowCenterNickNameListener(this);
        agVideoViewItem6.setOnShowCenterNickNameListener(this);
        agPipVideoViewItem.setOnShowCenterNickNameListener(this);
        agSpeakerVideoViewItem.setOnShowCenterNickNameListener(this);
        agQuestionerVideoViewItem.setOnShowCenterNickNameListener(this);

        // Grid tiles and the grid itself go through `onTouch`, so a fling over an empty area still
        // pages and a tap on a tile can switch to pip mode.
        agVideoViewItem1.setOnTouchListener(this);
        agVideoViewItem2.setOnTouchListener(this);
        agVideoViewItem3.setOnTouchListener(this);
        agVideoViewItem4.setOnTouchListener(this);
        agVideoViewItem5.setOnTouchListener(this);
        agVideoViewItem6.setOnTouchListener(this);
        agoraVideoLayout.setOnTouchListener(this);
        // The volume area consumes every touch and feeds it to `scrollDetector`, so vertical drags
        // change the volume and taps do not reach the tile below.
        mAdjustPgmVolumeLayout.setOnTouchListener((v, event) -> {
            scrollDetector.onTouchEvent(event);
            return true;
        });

        mDetector = new GestureDetector(mContext, new CustomGestureListener());
        scrollDetector = new GestureDetector(mContext, new CustomScrollListener());

        // Fires for user drags and for `setProgress` calls alike. Any progress change therefore
        // stores the volume, swaps the mute icon at 0 and applies the volume to the pgm uid.
        adjustPgmVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentPgmVolume = progress;
                changePgmAudioIconResource(progress == 0);
                adjustUserVolume(currentPgmUid, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startTrackingTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startTrackingTouch = false;
            }
        });

        // One waiting dialog instance is reused by `showWaitingLayout`.
        agWaitingDialog = new AGWaitingDialog();

        clockWiseRotate = AnimationUtils.loadAnimation(mContext, R.anim.anim_clockwise_rotate_180);
        antiClockWiseRotate = AnimationUtils.loadAnimation(mContext, R.anim.anim_anti_clockwise_rotate_180);
    }

    /**
     * 设置小画面的显示和隐藏
     *
     * @param videoViewItem 视图。
     * @param isVisible     是否显示。
     */
    private void setPipVideoViewItemVisibility(AGVideoViewItem videoViewItem, boolean isVisible) {
        LogUtils.debug(TAG, "setPipVideoViewItemVisibility: isVisible = " + isVisible);
        if (isSwitchPipMode) {
            if (isVisible) {
                videoViewItem.showSurfaceView();
            } else {
                videoViewItem.hideSurfaceView();
            }

            int newIsVisible = !isInCommonMode() && agPipVideoViewItem == videoViewItem ?
                    (enterFullScreenMode || AGApi.getInstance().getPartylineRole() == 2 ?
                            View.INVISIBLE : View.VISIBLE) : (isVisible ? View.VISIBLE : View.INVISIBLE);

            videoViewItem.setVisibility(newIsVisible);
        }
    }

    /**
     * 开关用户的本地视频状态。
     *
     * @param muted 是否关闭本地视频。
     */
    private void controlLocalVideoStatus(boolean muted) {
        localVideoMuted = muted;
        AGApi.getInstance().setmVideoMuted(muted);
        //控制关闭和启用视频图标。
        ivMuteLocalVideo.setImageResource(muted ? R.drawable.ic_agora_disable_video_svg : R.drawable.ic_agora_enable_video_svg);
        AGVideoViewItemBean viewItemBean = mUidsList.get(AGApi.getInstance().getLocalUid());
        if (viewItemBean != null) {
            viewItemBean.setVideoMuted(muted);
        }
        if (agLocalVideoViewItem != null) {
            //显示视频状态。
            agLocalVideoViewItem.showSmallVideoIcon(AGApi.getInstance().getLocalUid(), muted);
            agLocalVideoViewItem.setVideoViewBackgroundRes(muted ? R.drawable.agora_video_item_bg : R.drawable.agora_video_item_bg_default);
            showLocalView(!muted);
        }
        reportLocalStatus(2);
        SharedPrefs.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putBoolean2("PARTYLINE_VIDEO_STATUS", !muted);
        // The local pip overlay shows only when the camera is on, full screen is off and the role
        // is not 2.
        setPipVideoViewItemVisibility(agPipVideoViewItem, !muted && !enterFullScreenMode && AGApi.getInstance().getPartylineRole() != 2);
    }

    /**
     * Disabled views drop to 30% opacity as well as ignoring clicks.
     */
    private void enableImageView(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1F : 0.3F);
    }

    /**
     * Disabling also resets the icon to the white variant, whatever the talking status.
     */
    private void enableRaiseHand(boolean enabled) {
        ivRaiseHand.setEnabled(enabled);
        ivRaiseHand.setAlpha(enabled ? 1F : 0.35F);
        changeRaiseHandWhiteImageResource();
    }

    /**
     * Status to look: INITIAL is white and enabled; RAISING is green and left enabled, so a second
     * tap can cancel; IN_QUEUE is green and disabled; TALKING is white and disabled.
     */
    private void changeRaiseHandImageResource() {
        if (agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL) {
            changeRaiseHandWhiteImageResource();
            ivRaiseHand.setAlpha(1F);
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

    /**
     * Gallery mode reuses this button for private chat, so it swaps to the private-chat icons.
     */
    private void changeRaiseHandWhiteImageResource() {
        if (isInGalleryMode()) {
            ivRaiseHand.setImageResource(R.drawable.ic_agora_private_chat_default_svg);
        } else {
            ivRaiseHand.setImageResource(R.drawable.ic_agora_raise_hand_default_svg);
        }
    }

    private void changeRaiseHandGreenImageResource() {
        if (isInGalleryMode()) {
            ivRaiseHand.setImageResource(R.drawable.ic_agora_private_chat_svg);
        } else {
            ivRaiseHand.setImageResource(R.drawable.ic_agora_raise_hand_svg);
        }
    }

    /**
     * The status is set before the manager call and the icon refresh, so
     * `changeRaiseHandImageResource` shows green.
     */
    private void raiseHand() {
        //主动举手。
        LogUtils.debug(TAG, "raiseHand: ");
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_RAISING;
        AGRenameDialogManager.getInstance().raiseHand();
        changeRaiseHandImageResource();
    }

    private void cancelRaiseHand() {
        LogUtils.debug(TAG, "cancelRaiseHand: ");
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
        AGRenameDialogManager.getInstance().cancelRaiseHand();
        changeRaiseHandImageResource();
    }

    /**
     * Uses the pgm uid held in `AGApi`, not `currentPgmUid`. That is why `setOutput` sets the
     * `AGApi` value before redrawing and `cancelOutput` clears it before `switchDynamicLayout`.
     */
    private boolean isUseDynamicLayout() {
        return isInCommonMode() && AGApi.getInstance().getCurrentPgmUid() == -1;
    }

    /**
     * In dynamic mode the page size comes from the layout object, so `totalPages` and page ranges
     * change with the layout.
     */
    private int getVideoItemsPerPage() {
        return isUseDynamicLayout() ? agDynamicLayout.getVideoItemsPerPage() : VIDEO_ITEMS_PER_PAGE;
    }

    /**
     * Skipped before joining and outside common mode. After adding or removing the dynamic layout,
     * the view is redrawn exactly once, since `exitPipMode` already calls `refreshRenderView`.
     */
    private void switchDynamicLayout() {
        if (!AGApi.getInstance().isJoinSuccess() || !isInCommonMode()) {
            return;
        }

        LogUtils.debug(TAG, "switchDynamicLayout: ");

        if (isUseDynamicLayout()) {
            addDynamicLayout();
        } else {
            removeDynamicLayout();
        }

        if (isSwitchPipMode) {
            exitPipMode();
        } else {
            refreshRenderView();
        }
    }

    /**
     * Created lazily on the first call only. Sizes passed by later `resizeVideoLayout` calls do
     * not reach an existing instance.
     */
    private void initDynamicLayout(int width, int height) {
        if (agDynamicLayout == null) {
            agDynamicLayout = new AGDynamicLayout(mContext, width, height, this);
            agDynamicLayout.setOnDynamicLayoutListener(this);
            LogUtils.debug(TAG, "initDynamicLayout: ");
        }
    }

    /**
     * Inserted just above the grid (index + 1) with the grid's own layout params, so it covers the
     * same area. The flag stops a second add while it is attached.
     */
    private void addDynamicLayout() {
        if (!hasDynamicLayoutShown) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) agoraVideoLayout.getLayoutParams();
            initDynamicLayout(params.width, params.height);
            int index = mAgoraContainer.indexOfChild(agoraVideoLayout);
            mAgoraContainer.addView(agDynamicLayout, index + 1, params);
            this.hasDynamicLayoutShown = true;
            LogUtils.debug(TAG, "addDynamicLayout: index of video layout = " + index);
        }
    }

    /**
     * Detaches the view but keeps the instance for reuse. Only the end-call path drops it.
     */
    private void removeDynamicLayout() {
        if (agDynamicLayout != null) {
            this.hasDynamicLayoutShown = false;
            mAgoraContainer.removeView(agDynamicLayout);
            LogUtils.debug(TAG, "removeDynamicLayout: ");
        }
    }

    /**
     * 设置控制按钮的高度。
     */
    private void setControlButtonLayoutHeight(int height) {
        endCallLayout.getLayoutParams().height = height;
        mixAudioLayout.getLayoutParams().height = height;
        controlSpeakerLayout.getLayoutParams().height = height;
        muteLocalVideoLayout.getLayoutParams().height = height;
        muteLocalAudioLayout.getLayoutParams().height = height;
        switchCameraLayout.getLayoutParams().height = height;
        raiseHandLayout.getLayoutParams().height = height;
        goBackLayout.getLayoutParams().height = height;
        chatImageLayout.getLayoutParams().height = height;
        talkBackLayout.getLayoutParams().height = height;
    }

    /**
     * 显示远端用户是否开启视频。
     *
     * @param item  该用户展示的View。
     * @param uid   用户id。
     * @param muted 该用户是否关闭视频。
     */
    private void showRemoteVideoMutedStatus(AGVideoViewItem item, int uid, boolean muted) {
        if (item == null) {
            return;
        }
        item.showSmallVideoIcon(uid, muted);

        item.setVideoViewBackgroundRes(muted ? R.drawable.agora_video_item_bg : R.drawable.agora_video_item_bg_default);
        if (muted) {
            item.hideSurfaceView();
        } else {
            item.showSurfaceView();
            if (!AGApi.getInstance().ismVideoMuted() && agPipVideoViewItem.getVisibility() == View.VISIBLE) {
                agPipVideoViewItem.hideSurfaceView();
                agPipVideoViewItem.showSurfaceView();//刷新本地PipView画面。
            }
        }
    }

    /**
     * 显示远端用户是否开启视频。
     *
     * @param uid   用户id。
     * @param muted 该用户是否关闭视频。
     */
    private void showRemoteVideoMutedStatus(int uid, boolean muted) {
        AGVideoViewItem item = mShowUidsMap.get(uid);
        if (item != null) {
            item.showSmallVideoIcon(uid, muted);
            changeVideoViewItemBackground(uid, muted);
        }
    }

    /**
     * The pip refresh runs only when this uid is the one enlarged in pip mode and the local camera
     * is on.
     */
    private void changeVideoViewItemBackground(int uid, boolean muted) {
        AGVideoViewItem item = mShowUidsMap.get(uid);
        if (item != null) {
            item.setVideoViewBackgroundRes(muted ? R.drawable.agora_video_item_bg : R.drawable.agora_video_item_bg_default);
            if (muted) {
                item.hideSurfaceView();
            } else {
                item.showSurfaceView();
                if (isSwitchPipMode && currentSwitchUid == uid && !AGApi.getInstance().ismVideoMuted()) {
                    agPipVideoViewItem.hideSurfaceView();
                    agPipVideoViewItem.showSurfaceView();//刷新本地PipView画面。
                }
            }
        }
    }

    /**
     * 显示远端用户的声音图标。
     *
     * @param uid     用户id。
     * @param muted   该用户是否关闭音频。
     * @param speking 该用户是否正在说话。
     */
    private void showRemoteAudioMutedStatus(int uid, boolean muted, boolean speking) {
        if (speakerUid == uid && shareScreenUid != -1) {
            agSpeakerVideoViewItem.showSoundIcon(muted, speking);
        } else if (questionSpeakerUid == uid) {
            agQuestionerVideoViewItem.showSoundIcon(muted, speking);
        } else if (currentPgmUid == uid) {
            agVideoViewItem1.showSoundIcon(muted, speking);
        } else {
            AGVideoViewItem item = mShowUidsMap.get(uid);
            if (item != null) {
                item.showSoundIcon(muted, speking);
            }
        }
    }

    /**
     * 获取该用户是否关闭视频，true is muted；false is playing。
     *
     * @param uid 用户id。
     */
    private boolean getVideoMutedStatus(int uid) {
        AGVideoViewItemBean viewItemBean = mUidsList.get(uid);
        return viewItemBean != null && viewItemBean.isVideoMuted();
    }

    /**
     * 获取该用户是否关闭语音，true is muted；false is playing。
     *
     * @param uid 用户id。
     */
    private boolean getAudioMutedStatus(int uid) {
        AGVideoViewItemBean viewItemBean = mUidsList.get(uid);
        return viewItemBean != null && viewItemBean.isAudioMuted();
    }

    /**
     * 获取该用户是否关闭视频，true is muted；false is playing。
     *
     * @param mUid 用户数据。
     */
    private boolean getVideoMutedStatus(AGVideoViewItemBean mUid) {
        return mUid != null && mUid.isVideoMuted();
    }

    /**
     * 获取该用户是否关闭语音，true is muted；false is playing。
     *
     * @param mUid 用户数据。
     */
    private boolean getAudioMutedStatus(AGVideoViewItemBean mUid) {
        return mUid != null && mUid.isAudioMuted();
    }

    /**
     * Returns the existing bean untouched if the uid is already known. A new local bean copies the
     * local mute flags and nickname. A new remote bean starts muted only in kiosk mode and has no
     * name yet, and its engine subscriptions are set here by mode. The labelled break skips the
     * remaining audio rules once one applies.
     */
    private AGVideoViewItemBean createVideoViewItemBean(Integer mUid) {
        AGVideoViewItemBean viewItemBean = mUidsList.get(mUid);
        uidsList:
        if (viewItemBean == null) {
            if (mUid == AGApi.getInstance().getLocalUid()) {
                viewItemBean = new AGVideoViewItemBean(mUid, localVideoMuted, localAudioMuted, localNickName);
                // With free talk on, the local user's arrival also shows the public-speaker
                // banner.
                if (mEnableFreeTalk) {
                    setSharingScreenNameVisibility(true, mContext.getString(R.string.agora_public_speaker_message));
                }
            } else {
                viewItemBean = new AGVideoViewItemBean(mUid, isInKioskMode(), isInKioskMode(), null);
                // Video is pulled only in common mode while the page still has room. With 5 per
                // page and 5 already shown, the newcomer lands on a later page and stays
                // unsubscribed.
                AGApi.getInstance().setRemoteVideoMuted(mUid, !isInCommonMode() || mShowUidsMap.size() >= getVideoItemsPerPage());
                // In gallery mode, free talk, the manager and the crew member are always heard.
                if (isInGalleryMode && (mEnableFreeTalk || mUid == managerRtilCode || mUid == crewRtilCode)) { //自由对话、管理员和调取人员开启声音
                    AGApi.getInstance().setRemoteAudioMuted(mUid, false);
                    break uidsList;
                }
                if (!isInCommonMode()) {
                    // Outside common mode every other remote user's audio is muted; in this branch
                    // the argument is always true.
                    AGApi.getInstance().setRemoteAudioMuted(mUid, !isInCommonMode());
                    break uidsList;
                }
                // In common mode everyone is heard, except members of the talk-back list while the
                // talk-back feature is on.
                AGApi.getInstance().setRemoteAudioMuted(mUid, false);
                if (mEnableTalkBackFeature) {
                    List<Integer> talkBackList = AGApi.getInstance().getTalkBackList();
                    if (talkBackList != null && talkBackList.contains(mUid)) {
                        AGApi.getInstance().setRemoteAudioMuted(mUid, true);
                    }
                }
            }
        }
        return viewItemBean;
    }

    /**
     * Places one user in the first free grid tile, then stops. The first tile and tiles already in
     * `mShowUidsMap` are skipped. If no tile is free, the user stays in `mUidsList` without a
     * tile. Outside common mode it only schedules pip entry and returns.
     */
    private void showViewItem(Integer userId, AGVideoViewItemBean viewItemBean) {
        //需要显示在前端的用户添加到展示队列
        int localUid = AGApi.getInstance().getLocalUid();
        if (isUseDynamicLayout()) {
            // The dynamic layout sizes its tile list from the total number of joined users.
            mViewItemList = agDynamicLayout.getViewItemList(mUidsList.size());
        } else {
            mViewItemList = mDefaultViewItemList;
        }

        LogUtils.debug(TAG, "showViewItem: mViewItemList size = " + mViewItemList.size());

        if (!isInCommonMode()) {
            agVideoViewItem1.post(enterPipRunnable);
            return;
        }

        for (AGVideoViewItem item : mViewItemList) {
            if (agVideoViewItem1 == item || mShowUidsMap.containsValue(item)) {
                continue;
            }

            // The dynamic layout is attached before binding the local camera so the tile is on
            // screen. The tile is remembered as `agLocalVideoViewItem` for later local status
            // calls.
            if (localUid == userId) {
                if (isUseDynamicLayout()) {
                    addDynamicLayout();
                }
                if (isInKioskMode() && userId == currentPgmUid) {
                    item.showOutputMessage(true);
                }
                agLocalVideoViewItem = item;
                item.showVideoView(AGApi.getInstance().setupLocalVideo(mContext));
                // The stored rotation is reapplied 500 ms later, because `setVideoViewRotation`
                // may have run before this tile existed.
                if (mCurRotated && TvuAnywhereUtils.defaultTrue && ChatSettingView.currentCameraIndex == 1) {
                    postDelayed(() -> startRotateAnimation(item, clockWiseRotate), DELAY_MILLIS);
                }
                showOrHideSafetyZone();
            } else {
                // A remote user in a private conversation that the local user is not part of gets
                // a tinted nickname.
                boolean isPrivateChatMember = !isSelfInPrivateConversation && (userId == privateRtilCode || userId == crewRtilCode);
                // Undoes the video mute set in `createVideoViewItemBean`, because the user now has
                // a visible tile.
                AGApi.getInstance().setRemoteVideoMuted(userId, false);
                item.showVideoView(AGApi.getInstance().setupRemoteVideo(mContext, userId));
                changeNickNameColorInPrivateConversation(item, isPrivateChatMember);
            }

            item.showSmallVideoIcon(userId, getVideoMutedStatus(viewItemBean));
            item.showSoundIcon(getAudioMutedStatus(viewItemBean), getAudioMutedStatus(viewItemBean));

            LogUtils.debug(TAG, "showViewItem: show uid = " + userId);
            mShowUidsMap.put(userId, item);

            //show nick name ...
            showNickName(viewItemBean);
            // The dynamic layout rearranges for the new shown count on the current page. This is
            // skipped in pip mode and below Lollipop.
            if (isUseDynamicLayout() && !isSwitchPipMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                agDynamicLayout.refreshDynamicLayout(mShowUidsMap.size(), currentPage);
            }
            break;
        }
    }

    /**
     * A null or unchanged uid does nothing. A uid not yet present in the sub-channel is only
     * recorded as pgm, and it is drawn once it can be found there.
     */
    private void showExternalPgmRenderView(String externalChannelId, Integer muid) {
        if (muid == null || currentPgmUid == muid) {
            LogUtils.debug(TAG, "showExternalPgmRenderView: the new and old pgm uid same or invalid, muid = " + muid);
            return;
        }

        if (!AGSubChannel.getInstance().containUidInSubChannel(externalChannelId, muid)) {
            setCurrentPgmUid(muid);
            LogUtils.debug(TAG, "showExternalPgmRenderView: the new pgm uid not in the uid list, muid = " + muid);
            return;
        }

        showExternalMainView(externalChannelId, muid);
    }

    /**
     * Sizes of 0 or less are ignored, which covers calls made before `resizeVideoLayout` set the
     * item size.
     */
    private void resizeVideoViewItem(AGVideoViewItem videoViewItem, int width, int height) {
        LogUtils.debug(TAG, "resizeVideoViewItem: width = " + width + ", height = " + height);
        if (videoViewItem == null || width <= 0 || height <= 0) {
            return;
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) videoViewItem.getLayoutParams();
        params.width = width;
        params.height = height;
        videoViewItem.setLayoutParams(params);
    }

    /**
     * 为true时当前音量减半，否则加倍。
     */
    private void adjustCurrentPgmVolume(boolean increase) {
        LogUtils.debug(TAG, "adjustCurrentPgmVolume: ");
        if (adjustPgmVolumeSeekBar.getVisibility() != View.VISIBLE) {
            if (increase) {
                currentPgmVolume = currentPgmVolume >> 1;
            } else {
                currentPgmVolume = currentPgmVolume << 1;//左移，等同于*2
            }
        } else {
            int progress = adjustPgmVolumeSeekBar.getProgress();
            int volume = increase ? progress >> 1 : Math.min(progress << 1, 100);//左移，等同于*2
            adjustPgmVolumeSeekBar.setProgress(volume);
        }
    }

    /**
     * @param isVisible true is visible, false is invisible.
     */
    private void showOutputSourceTextView(boolean isVisible) {
        LogUtils.debug(TAG, "showOutputSourceTextView: isVisible = " + isVisible + ", sourceType = " + mOutputSourceType);
        if (!isVisible) {
            tvOutputSource.setVisibility(View.GONE);
            return;
        }

        if ("Gallery".equals(mOutputSourceType)) {
            tvOutputSource.setText("PGM");
            tvOutputSource.setVisibility(View.VISIBLE);
            tvOutputSource.setBackgroundColor(getResources().getColor(R.color.red));
            tvOutputSource.bringToFront();
        } else if ("Participant".equals(mOutputSourceType)) {
            if (!isInKioskMode()) { //kiosk模式下不显示该角标。
                tvOutputSource.setText("Broadcaster");
                tvOutputSource.setVisibility(View.VISIBLE);
                tvOutputSource.setBackgroundColor(getResources().getColor(R.color.agora_video_view_bg_color));
                tvOutputSource.bringToFront();
            }
        } else {
            tvOutputSource.setVisibility(View.GONE);
        }
    }

    /**
     * 在大画面显示该用户。
     *
     * @param uid 用户id。
     */
    private void showMainView(int uid) {
        LogUtils.debug(TAG, "showMainView: show uid = " + uid);
        isShowingPgm = true;

        setCurrentPgmUid(uid);
        resetViewItem(agVideoViewItem1);
        adjustUserVolume(currentPgmUid, currentPgmVolume);
        showAdjustPgmVolumeLayout(true);

        AGApi.getInstance().setRemoteVideoMuted(uid, false);
        AGApi.getInstance().setRemoteAudioMuted(uid, false);
        agVideoViewItem1.showVideoView(AGApi.getInstance().setupRemoteVideo(mContext, uid));

        showOutputSourceTextView(true);

        //会议模式下的处理。
        if (uid == speakerUid) {
            setSpeakerNameVisibility(true, getNickName(speakerUid));
            setSharingScreenNameVisibility(false, null);
            if (agSpeakerVideoViewItem.getVisibility() == View.VISIBLE) {
                setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
            }
        } else if (uid == shareScreenUid) {
            setSharingScreenNameVisibility(true, getNickName(speakerUid));
            setSpeakerNameVisibility(false, null);
            // `exitFullScreen` is called only when not in full screen. It restores the speaker,
            // questioner and local overlays next to the shared screen.
            if (!enterFullScreenMode) {
                exitFullScreen();
            }
            // Also overwrites `currentPgmVolume` with 100, since `adjustUserVolume` stores every
            // volume it applies.
            adjustUserVolume(speakerUid, 100);
        }

        //恢复其他pip画面和本地的pip画面。
        if (agSpeakerVideoViewItem.getVisibility() == View.VISIBLE) {
            agSpeakerVideoViewItem.showVideoView(AGApi.getInstance().setupRemoteVideo(mContext, speakerUid));
        }
        if (agQuestionerVideoViewItem.getVisibility() == View.VISIBLE) {
            agQuestionerVideoViewItem.showVideoView(AGApi.getInstance().setupRemoteVideo(mContext, questionSpeakerUid));
        }
        if (agPipVideoViewItem.getVisibility() == View.VISIBLE) {
            resizeVideoViewItem(agPipVideoViewItem, agoraViewItemWidth, agoraViewItemHeight);
            agPipVideoViewItem.showVideoView(AGApi.getInstance().setupLocalVideo(mContext));
        }
        // For uid 1000 the chat button is disabled and `AGApi`'s pgm uid is set, so
        // `switchDynamicLayout` sees a pgm and drops the dynamic layout.
        if (uid == 1000) {
            enableImageView(ivChat, false);
            AGApi.getInstance().setCurrentPgmUid(uid);
            switchDynamicLayout();
        }
    }

    /**
     * 重置本地画面和所有Item。
     */
    private void resetViewItems() {
        resetViewItem(agLocalVideoViewItem);

        if (agLocalVideoViewItem != null) {
            agLocalVideoViewItem.setVisibility(View.GONE);
            agLocalVideoViewItem = null;
        }

        for (AGVideoViewItem item : mViewItemList) {
            item.setVisibility(View.VISIBLE);
            if (agVideoViewItem1 == item) {
                continue;
            }
            resetViewItem(item);
        }
    }

    /**
     * 清除该Item上显示的画面和状态。
     */
    private void resetViewItem(AGVideoViewItem item) {
        if (item == null) {
            return;
        }

        if (agVideoViewItem1 == item) {
            showAdjustPgmVolumeLayout(false);
        }

        item.updateNetworkQualityStatus(0);
        item.showSoundIcon(false, false);
        item.showSmallVideoIcon(-1, false);
        item.showOutputMessage(false);

        item.removeVideoView();
        item.setVideoViewBackgroundRes(R.drawable.agora_video_item_bg_default);
        item.hideNickName();
        if (isUseDynamicLayout()) {
            agDynamicLayout.resetViewItemSize(item, isSwitchPipMode);
            agDynamicLayout.changePrivateChatViewVisibility(item, false, null, 0);
        }
    }

    /**
     * 在该Item上恢复显示该用户的画面和状态。
     */
    private void restoreViewItem(AGVideoViewItem item, int uid) {
        if (item == null) {
            return;
        }

        AGVideoViewItemBean viewItemBean = mUidsList.get(uid);
        if (viewItemBean != null) {
            boolean mAudioMuted = getAudioMutedStatus(viewItemBean);
            boolean mVideoMuted = getVideoMutedStatus(viewItemBean);

            //把声音信息也恢复
            showRemoteAudioMutedStatus(uid, mAudioMuted, mAudioMuted);
            showRemoteVideoMutedStatus(uid, mVideoMuted);

            AGApi.getInstance().setRemoteVideoMuted(uid, mVideoMuted);
            item.showVideoView(AGApi.getInstance().setupRemoteVideo(mContext, uid));
            showNickName(viewItemBean);
        }
    }

    /**
     * 按照给定的uid顺序重建mShowUidsMap。
     */
    private void updateShowUidsMap(List<Integer> uidsToSave) {
        if (uidsToSave == null || uidsToSave.size() == 0) {
            return;
        }

        mShowUidsMap.clear();

        for (int i = 0; i < uidsToSave.size(); i++) {
            Integer uid = uidsToSave.get(i);
            mShowUidsMap.put(uid, isUseDynamicLayout() ? mViewItemList.get(i) : mViewItemList.get(i + 1));
        }
    }

    /**
     * Shown once per call, only in common mode and only when users exceed one page, for example 6
     * users at 5 per page. `onLeaveChannel` resets the flag.
     */
    private void showSlideMessage(String showText) {
        if (isInCommonMode() && !hasShownToast && mUidsList.size() > getVideoItemsPerPage()) {
            showToast(showText);
            hasShownToast = true;
        }
    }

    /**
     * The safety overlay needs a local tile to measure, so it is hidden whenever the local user
     * has no tile.
     */
    private void showOrHideSafetyZone() {
        if (isShowingSafetyArea && agLocalVideoViewItem != null) {
            showSafetyZone();
        } else {
            hideSafetyZone();
        }
    }

    /**
     * Reverse lookup by scanning the map; -1 means the tile shows no one.
     */
    private int findUidByVideoViewItem(AGVideoViewItem viewItem) {
        if (viewItem == null) {
            return -1;
        }
        for (Map.Entry<Integer, AGVideoViewItem> entry : mShowUidsMap.entrySet()) {
            Integer keyUid = entry.getKey();
            AGVideoViewItem valueViewItem = entry.getValue();
            if (viewItem == valueViewItem) {
                return keyUid;
            }
        }
        return -1;
    }

    /**
     * Toggles pip mode. Entry is refused when the target's camera is off. A tile with no uid looks
     * up a null bean and counts as not muted. The pgm tile gets the volume bar; other tiles get
     * the pip full-screen button.
     */
    private void clickToSwitchMode(AGVideoViewItem viewItem) {
        if (isSwitchPipMode) {
            exitPipMode();
        } else {
            if (getVideoMutedStatus(mUidsList.get(findUidByVideoViewItem(viewItem)))) {
                LogUtils.error(TAG, "clickToSwitchMode: user has disabled camera, do not enter pip mode!");
                return;
            }
            enterPipMode(viewItem);
            if (viewItem == agVideoViewItem1) {
                showAdjustPgmVolumeLayout(true);
            } else {
                ivFullScreenInPipMode.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Overlays are hidden while `isSwitchPipMode` is still true, because
     * `setPipVideoViewItemVisibility` only acts then. The flags are cleared before
     * `refreshRenderView`, whose tile reset and dynamic sizing read them. The pgm view is redrawn
     * last, through the external path in commentator and kiosk modes.
     */
    private void exitPipMode() {
        if (!isSwitchPipMode) {
            return;
        }
        //更新按钮icon显示
        ivFullScreenInPipMode.setVisibility(View.GONE);

        //隐藏pip画面
        if (agPipVideoViewItem.getVisibility() == View.VISIBLE) {
            setPipVideoViewItemVisibility(agPipVideoViewItem, false);
            privateViewInPipMode.setVisibility(View.INVISIBLE);
        }
        if (agQuestionerVideoViewItem.getVisibility() == View.VISIBLE) {
            setPipVideoViewItemVisibility(agQuestionerVideoViewItem, false);
            privateQuestionerView.setVisibility(View.INVISIBLE);
        }
        if (agSpeakerVideoViewItem.getVisibility() == View.VISIBLE) {
            setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
        }
        //恢复参数
        isSwitchPipMode = false;
        currentSwitchUid = -1;
        hideSafetyZone();

        refreshRenderView();

        if (isShowingPgm) {
            if (isInCommentatorMode() || isInKioskMode()) {
                showExternalMainView(externalOutputParty, currentPgmUid);
            } else {
                showMainView(currentPgmUid);
            }
        }
        LogUtils.debug(TAG, "exitPipMode: ");
    }

    /**
     * Hides and clears every other tile, keeps remote video only for the chosen user and records
     * it as `currentSwitchUid`, then moves the local camera to the pip overlay. Outside common
     * mode, `enterPipRunnable` calls this with the first tile.
     */
    private void enterPipMode(AGVideoViewItem viewItem) {
        if (isSwitchPipMode){
            return;
        }
        isSwitchPipMode = true;
        hideSafetyZone();
        //设置其他item为不可见
        for (AGVideoViewItem item : mViewItemList) {
            if (viewItem == item) {
                if (isUseDynamicLayout()) {
                    agDynamicLayout.enlargeViewItem(item);
                }
                continue;
            }

            item.setVisibility(View.GONE);
            resetViewItem(item);
        }
        //停止拉取其他远端用户的视频。PGM同理。
        for (Map.Entry<Integer, AGVideoViewItem> entry : mShowUidsMap.entrySet()) {
            Integer uid = entry.getKey();
            AGVideoViewItem value = entry.getValue();

            if (uid == AGApi.getInstance().getLocalUid()) {
                continue;
            }

            if (viewItem == value) {
                currentSwitchUid = uid;
                // When the enlarged user is the crew member, the normal-mode private view is
                // hidden because that user fills the screen.
                if (uid == crewRtilCode) {
                    showPrivateViewInNormalMode(false, getNickName(uid));
                }
            } else {
                AGApi.getInstance().setRemoteVideoMuted(uid, true);
            }
        }

        // Choosing the pgm tile makes the pgm uid the enlarged one; otherwise pgm video is also
        // unsubscribed while pip mode lasts.
        if (isShowingPgm) {
            if (agVideoViewItem1 == viewItem) {
                currentSwitchUid = currentPgmUid;
            } else {
                AGApi.getInstance().setRemoteVideoMuted(currentPgmUid, true);
            }
        }

        //取消本地显示
        if (agLocalVideoViewItem != null) {
            showLocalView(false);

            ((RelativeLayout) agLocalVideoViewItem).setVisibility(View.GONE);
            agLocalVideoViewItem.hideNickName();
        }

        //显示pipView。
        agLocalVideoViewItem = agPipVideoViewItem;
        showPipVideoViewItem(agPipVideoViewItem, AGApi.getInstance().getLocalUid());

        showOrHideSafetyZone();
        LogUtils.debug(TAG, "enterPipMode: current switch uid = " + currentSwitchUid);
    }

    /**
     * 在小画面中显示该用户。
     *
     * @param videoViewItem 窗口展示容器。
     * @param uid           需要展示的用户id。
     */
    private void showPipVideoViewItem(AGVideoViewItem videoViewItem, int uid) {
        if (enterFullScreenMode) {//全屏时不更新
            return;
        }
        AGVideoViewItemBean videoViewItemBean = mUidsList.get(uid);
        boolean isAudioMuted = videoViewItemBean != null && videoViewItemBean.isAudioMuted();
        boolean isVideoMuted = videoViewItemBean != null && videoViewItemBean.isVideoMuted();

        int realWidth = agoraViewItemWidth;
        int realHeight = agoraViewItemWidth;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ((RelativeLayout) videoViewItem).getLayoutParams();
        params.width = realWidth;
        videoViewItem.setLayoutParams(params);

        if (uid == AGApi.getInstance().getLocalUid()) {
            // In conference mode with role 2, the local overlay is hidden and not bound.
            if (isInConferenceMode() && AGApi.getInstance().getPartylineRole() == 2) {
                setPipVideoViewItemVisibility(videoViewItem, false);
                return;
            }

            if (isInKioskMode() && uid == currentPgmUid) {
                videoViewItem.showOutputMessage(true);
            }

            // The local private channel view shows while in a private conversation or while queued
            // or talking as questioner.
            boolean showChannel = isSelfInPrivateConversation || agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING
                    || agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE;
            showPrivateChannelView(showChannel);
            videoViewItem.showVideoView(AGApi.getInstance().setupLocalVideo(mContext));
        } else {
            videoViewItem.showVideoView(AGApi.getInstance().setupRemoteVideo(mContext, uid));
            if (uid == questionSpeakerUid) {
                privateQuestionerView.changeChannelViewVisibility(true, getNickName(uid), realHeight * 3 / 5, AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING);
            } else {
                videoViewItem.showNickName(getNickName(uid), realHeight * 3 / 5);
            }
        }
        videoViewItem.showSoundIcon(isAudioMuted, isAudioMuted);
        videoViewItem.showSmallVideoIcon(uid, isVideoMuted);
        videoViewItem.setVideoViewBackgroundRes(isVideoMuted ? R.drawable.agora_video_item_bg : R.drawable.agora_video_item_bg_default);
        setPipVideoViewItemVisibility(videoViewItem, !isVideoMuted);
        LogUtils.debug(TAG, "showPipVideoViewItem: uid = " + uid + ", nickname = " + getNickName(uid));
    }

    private void changePgmAudioIconResource(boolean mute){
        ivMutePgmAudio.setImageResource(mute ? R.drawable.ic_vfb_sound_off : R.drawable.ic_vfb_sound_on);
    }

    /**
     * Sizes follow the item height h. In common mode outside pip the area is 8/5 h and the
     * full-screen button is hidden; otherwise it is 9/5 h and the button is shown. The bar is 6/5
     * h wide, so h=200 gives 320 or 360 and a 240 bar. `setProgress` goes through the listener and
     * reapplies the volume.
     */
    private final Runnable adjustPgmVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            int height = agoraViewItemHeight;

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mAdjustPgmVolumeLayout.getLayoutParams();
            if (isInCommonMode() && !isSwitchPipMode) {
                params.height = height * 8 / 5;
                ivFullScreen.setVisibility(View.GONE);
            } else {
                params.height = height * 9 / 5;
                ivFullScreen.setVisibility(View.VISIBLE);
            }
            mAdjustPgmVolumeLayout.setLayoutParams(params);

            ViewGroup.LayoutParams barParams = adjustPgmVolumeSeekBar.getLayoutParams();
            barParams.width = height * 6 / 5;
            adjustPgmVolumeSeekBar.setLayoutParams(barParams);
            adjustPgmVolumeSeekBar.setProgress(currentPgmVolume);
            mAdjustPgmVolumeLayout.setVisibility(View.VISIBLE);
            LogUtils.debug(TAG, "showAdjustPgmVolumeLayout: layout height = " + height);
        }
    };

    /**
     * 设置音量调节栏和全屏按钮的显示。
     *
     * @param isVisible 是否显示。
     */
    private void showAdjustPgmVolumeLayout(boolean isVisible) {
        if (isVisible) {
            //延迟进行显示。
            mAdjustPgmVolumeLayout.postDelayed(adjustPgmVolumeRunnable, DELAY_MILLIS);
        } else {
            mAdjustPgmVolumeLayout.removeCallbacks(adjustPgmVolumeRunnable);
            mAdjustPgmVolumeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 把该用户移到 slot2 的位置。
     */
    private void swapCurrentUidWithSlotTwo(int uidToSave) {
        if (!mUidsList.containsKey(uidToSave)) {
            return;
        }

        List<Integer> uidsList = new ArrayList<>(mUidsList.keySet());
        List<Integer> uidsToSave = new ArrayList<>(mShowUidsMap.keySet());

        Integer uidSlot2 = uidsList.get(1);
        AGVideoViewItem itemSlot2 = mShowUidsMap.get(uidSlot2);
        LogUtils.debug(TAG, "swapCurrentUidWithSlotTwo: currentUid = " + uidToSave + ", uidSlot2 = " + uidSlot2);

        int currentUidIndex;
        if (mShowUidsMap.containsKey(uidToSave)) {
            currentUidIndex = uidsToSave.indexOf(uidToSave);
            AGVideoViewItem itemCurrent = mShowUidsMap.get(uidToSave);
            // On page 1 both tiles are cleared, the map is rebuilt in swapped order, and each tile
            // is redrawn with the other user.
            if (currentPage == 1) {
                if (currentUidIndex != 1) { //不在slot2的位置才交换
                    Collections.swap(uidsToSave, 1, currentUidIndex);
                    //先重置两个窗口，再交换显示
                    resetViewItem(itemSlot2);
                    resetViewItem(itemCurrent);
                    updateShowUidsMap(uidsToSave);
                    restoreViewItem(itemSlot2, uidToSave);
                    restoreViewItem(itemCurrent, uidSlot2);
                }

                showPrivateChannelView(!getVideoMutedStatus(uidToSave));
            } else {
                //不在第一页，则该窗口改为显示原来slot2的用户
                uidsToSave.set(currentUidIndex, uidSlot2);
                resetViewItem(itemCurrent);
                updateShowUidsMap(uidsToSave);
                restoreViewItem(itemCurrent, uidSlot2);
            }
        } else {
            //当前用户不在展示页面
            if (currentPage == 1) {
                //直接设置用户到Slot2位置
                uidsToSave.set(1, uidToSave);
                resetViewItem(itemSlot2);
                updateShowUidsMap(uidsToSave);
                restoreViewItem(itemSlot2, uidToSave);
            }
        }

        //在mUidsList里也移到第二个位置
        if ((currentUidIndex = uidsList.indexOf(uidToSave)) != 1) {
            Collections.swap(uidsList, 1, currentUidIndex);
            // `LinkedHashMap` keeps insertion order, so the order is changed by clearing the map
            // and re-inserting every entry.
            Map<Integer, AGVideoViewItemBean> tmp = new LinkedHashMap<>();
            for (Integer uid : uidsList) {
                tmp.put(uid, mUidsList.get(uid));
            }
            mUidsList.clear();
            mUidsList.putAll(tmp);
        }
    }

    /**
     * Unknown uids read as "N/A". A known user whose name has not arrived yet returns the bean's
     * null name.
     */
    private String getNickName(int uid) {
        AGVideoViewItemBean viewItemBean = mUidsList.get(uid);
        if (viewItemBean == null) {
            return "N/A";
        }
        return viewItemBean.getNickName();
    }

    /**
     * When visible, the private view covers the local nickname; otherwise the name returns with "
     * (me)". The talking status is passed only when the local user is not in a private
     * conversation.
     */
    private void showPrivateViewInPipMode(boolean isVisible, String nickName) {
        LogUtils.debug(TAG, "showPrivateViewInPipMode: name = " + nickName + ", isVisible = " + isVisible);

        int realHeight = agoraViewItemWidth;
        privateViewInPipMode.changeChannelViewVisibility(isVisible, nickName, realHeight * 3 / 5, isSelfInPrivateConversation ? null : agPublicTalkingStatus);
        if (isVisible) {
            agPipVideoViewItem.hideNickName();
        } else if (!TextUtils.isEmpty(localNickName)) {
            agPipVideoViewItem.showNickName(localNickName + " (me)", realHeight * 3 / 5);
        }
    }

    /**
     * The private view itself shows only while the local user is in a private conversation. The
     * crew member's own tile swaps between nickname and private marker, and in dynamic mode the
     * layout's private overlay is updated too.
     */
    private void showPrivateViewInNormalMode(boolean isVisible, String nickName) {
        LogUtils.debug(TAG, "showPrivateViewInNormalMode: name = " + nickName + ", isVisible = " + isVisible);

        int realHeight = agoraViewItemWidth;
        privateViewInNormalMode.changeChannelViewVisibility(isVisible && isSelfInPrivateConversation, nickName, realHeight * 3 / 5, agPublicTalkingStatus); // 只有在自己正在私聊的时候才显示

        AGVideoViewItem itemSlot2 = mShowUidsMap.get(crewRtilCode);
        if (itemSlot2 != null) {
            if (isUseDynamicLayout()) {
                itemSlot2.showNickName(nickName, realHeight * 3 / 5);
                agDynamicLayout.changePrivateChatViewVisibility(itemSlot2, isVisible, nickName, realHeight * 3 / 5);
            }

            if (isVisible) {
                itemSlot2.hideNickName();
            } else {
                itemSlot2.showNickName(nickName, realHeight * 3 / 5);
            }
        }
    }

    /**
     * 显示和隐藏私聊View。
     */
    private void showPrivateChannelView(boolean isVisible) {
        String nickName = getNickName(crewRtilCode);
        LogUtils.debug(TAG, "showPrivateChannelView: name = " + nickName + ", rtilCode = " + crewRtilCode);

        if (isSwitchPipMode) {
            showPrivateViewInPipMode(isVisible, localNickName);
        } else {
            showPrivateViewInNormalMode(isVisible, nickName);
        }
    }

    /**
     * Everyone except the local user and the two conversation partners plays at 50 during a
     * private conversation and at 100 otherwise.
     */
    private void adjustUserVolumeInPrivateConversation(final int uid, boolean isPrivate) {
        if (uid != AGApi.getInstance().getLocalUid() && uid != privateRtilCode && uid != crewRtilCode) {
            AGApi.getInstance().adjustUserVolume(uid, isPrivate ? 50 : 100);
        }
    }

    private void adjustUserSetVolumeInPrivateConversation(boolean isPrivate) {
        for (Integer uid : mUidsList.keySet()) {
            adjustUserVolumeInPrivateConversation(uid, isPrivate);
        }
    }

    private void changeNickNameColorInPrivateConversation(AGVideoViewItem videoViewItem, boolean isPrivate) {
        if (videoViewItem != null) {
            videoViewItem.changeNickNameColor(isPrivate ? mContext.getResources().getColor(R.color.bg_private_conversation) : mContext.getResources().getColor(R.color.agora_edit_nickname_hint_color));
        }
    }

    /**
     * 设置该用户是否静音。
     *
     * @param uid   用户id。
     * @param muted 是否进行静音。
     */
    private void changeMuteStatusInPrivateConversation(int uid, boolean muted) {
        AGApi.getInstance().setRemoteAudioMuted(uid, muted);
        AGVideoViewItem item = mShowUidsMap.get(uid);
        if (item != null) {
            changeNickNameColorInPrivateConversation(item, muted);
        }
    }

    private void changePrivateChannelStatus(int uid, boolean visible) {
        AGVideoViewItem item = mShowUidsMap.get(uid);
        if (item != null) {
            item.changePrivateChannelVisibility(visible);
        }
    }

    /**
     * 设置speaker名称和可见性。
     */
    private void setSpeakerNameVisibility(boolean isVisible, String speakerName) {
        LogUtils.debug(TAG, "setSpeakerNameVisibility: isVisible = " + isVisible + ", speakerName = " + speakerName);

        if (isVisible) {
            tvSpeakerName.setMaxWidth(agoraViewItemWidth);
        }
        tvSpeakerName.setText(String.format(mContext.getString(R.string.agora_speaker_name), speakerName));
        tvSpeakerName.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置共享屏幕名称和可见性。
     */
    private void setSharingScreenNameVisibility(boolean isVisible, String speakerName) {
        LogUtils.debug(TAG, "setSharingScreenNameVisibility: isVisible = " + isVisible + ", speakerName = " + speakerName);

        if (isVisible) {
            tvSharingScreenName.setMaxWidth(isInGalleryMode() ? agoraViewItemWidth * 2 : agoraViewItemWidth);
            if (agSpeakerVideoViewItem.getVisibility() == View.VISIBLE) {
                agSpeakerVideoViewItem.showNickName(speakerName, agoraViewItemWidth * 3 / 5);
            }
        }

        if (isInGalleryMode()) {
            tvSharingScreenName.setText(speakerName);
        } else {
            tvSharingScreenName.setText(String.format(mContext.getString(R.string.agora_sharing_screen_name), speakerName));
        }

        sharingScreenNameLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * 根据mAudioMuted开启和禁用本地语音icon。
     */
    private void enableMuteLocalAudioView() {
        ivMuteLocalAudio.setImageResource(AGApi.getInstance().ismAudioMuted() ? R.drawable.ic_agora_disable_audio_svg : R.drawable.ic_agora_enable_audio_svg);
    }

    /**
     * The same offset is passed as both offset arguments to the message manager.
     */
    private void showControlMessageDialog(String message, int resource, int offsetY) {
        AGMessageDialog.getInstance().showMessageToast(mContext, message, resource, offsetY, offsetY);
    }

    private void hideControlMessageDialog() {
        AGMessageDialog.getInstance().hideMessageToast();
    }

    /**
     * A host "off" request is applied at once with a notice. An "on" request asks the user first,
     * and only one such dialog shows at a time. Deny reports back to the host; admit closes the
     * dialog and turns the camera on.
     */
    private void showHostControlCameraMessageDialog(final boolean forbid) {
        if (forbid) {
            controlLocalVideoStatus(true);
            showControlMessageDialog("Host has your camera off", R.drawable.ic_agora_disable_video_svg, 130);
            return;
        }

        if (messageDialog != null && messageDialog.isShowing()) {
            return;
        }

        messageDialog = AGMessageDialog.getInstance().showMessageDialog(mContext, "Operation permission", "The host wants to turn on your camera", 362, 190,
                new AGMessageDialog.OnClickMessageDialogListener() {
                    @Override
                    public void onDeny() {
                        AGRenameDialogManager.getInstance().denyOpenCamera();
                        hideHostControlCameraMessageDialog();
                    }

                    @Override
                    public void onAdmit() {
                        hideHostControlCameraMessageDialog();
                        controlLocalVideoStatus(false);
                        showControlMessageDialog("Host has your camera on", R.drawable.ic_agora_enable_video_svg, 130);
                    }
                });
    }

    private void hideHostControlCameraMessageDialog() {
        // hide old dialog
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }
    /**
     * @param rotated 是否翻转视频画面。
     */
    public void setVideoViewRotation(boolean rotated) {
        if (mCurRotated == rotated) {
            return;
        }
        mCurRotated = rotated;
        if (!AGApi.getInstance().isJoinSuccess()) {
            LogUtils.error(TAG, "setVideoViewRotation: not join partyline yet!");
            return;
        }

        LogUtils.debug(TAG, "setVideoViewRotation: isRotated = " + rotated);
        // The clockwise turn is used only when rotating with camera index 1; every other case,
        // including un-rotating, uses the anticlockwise turn.
        if (rotated && TvuAnywhereUtils.defaultTrue && ChatSettingView.currentCameraIndex == 1) {
            startRotateAnimation(mShowUidsMap.get(AGApi.getInstance().getLocalUid()), clockWiseRotate);
        } else {
            startRotateAnimation(mShowUidsMap.get(AGApi.getInstance().getLocalUid()), antiClockWiseRotate);
        }
    }

    public void setLockName(boolean lockName) {
        AGApi.getInstance().setLockName(lockName);
        if (lockName) {
            showToast(mContext.getString(R.string.agora_lock_nickname));
        } else {
            showToast(mContext.getString(R.string.agora_unlock_nickname));
        }
    }

    public int getCurrentPgmUid() {
        return currentPgmUid;
    }

    /**
     * @param uid The currently outputting uid. If there is no output, the current uid is set to -1.
     */
    public void setCurrentPgmUid(int uid) {
        currentPgmUid = uid;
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

    /**
     * Modes 0, 12 and 13 share common-mode behaviour, so commentator and kiosk also page through
     * the grid.
     */
    public boolean isInCommonMode() {
        return channelMode == 0 ||
                channelMode == 12 ||
                channelMode == 13;
    }

    public boolean isInCommentatorMode() {
        return channelMode == 12;
    }

    public boolean isInKioskMode() {
        return channelMode == 13;
    }

    /**
     * @param channelMode 频道模式。
     */
    public void setChannelMode(int channelMode) {
        LogUtils.debug(TAG, "setChannelMode: mode = " + channelMode);
        this.channelMode = channelMode;
        this.isInGalleryMode = channelMode == 1;
        enableRaiseHand(!isInCommonMode());
        currentPgmVolume = isInConferenceMode() ? 100 : 50;
        AGApi.getInstance().setChannelMode(channelMode);
    }

    /**
     * 设置共享屏幕uid。
     */
    public void setShareScreen(int uid) {
        if (!isInConferenceMode()) {
            return;
        }
        LogUtils.debug(TAG, "setShareScreen: shareScreenUid = " + uid);
        shareScreenUid = uid;
        if (!mUidsList.containsKey(uid)) {
            setCurrentPgmUid(uid);
            LogUtils.debug(TAG, "setShareScreen: share screen uid not in the uid list, uid = " + uid);
            return;
        }
        showMainView(uid);
    }

    /**
     * Clears the main view only if the shared screen was on it, then puts the speaker back in the
     * main view if one is set.
     */
    public void cancelShareScreen() {
        if (!isInConferenceMode()) {
            return;
        }
        LogUtils.debug(TAG, "cancelShareScreen: shareScreenUid = " + shareScreenUid);
        int oldShareScreenUid = shareScreenUid;
        shareScreenUid = -1;
        if (currentPgmUid == oldShareScreenUid) {
            setCurrentPgmUid(-1);
            resetMainView(); //移除之前的共享屏幕大画面。
        }
        if (speakerUid != -1) {
            showMainView(speakerUid);
        }
    }

    /**
     * Unsubscribes video for the visible speaker and questioner overlays and hides all three
     * overlays. The hiding only takes effect in pip mode, where `setPipVideoViewItemVisibility`
     * acts.
     */
    public void enterFullScreen() {
        LogUtils.debug(TAG, "enterFullScreen: ");
        enterFullScreenMode = true;
        ivFullScreen.setImageResource(R.drawable.ic_agora_exit_full_screen_svg);
        ivFullScreenInPipMode.setImageResource(R.drawable.ic_agora_exit_full_screen_svg);

        //隐藏所有可见的小画面。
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

    /**
     * The flag is cleared first, because `showPipVideoViewItem` skips while in full screen. The
     * speaker overlay returns unless the speaker is in the main view, the questioner overlay
     * returns unless the questioner is local, and the local overlay returns unless the role is 2.
     */
    public void exitFullScreen() {
        LogUtils.debug(TAG, "exitFullScreen: ");
        enterFullScreenMode = false;
        ivFullScreen.setImageResource(R.drawable.ic_agora_enter_full_screen_svg);
        ivFullScreenInPipMode.setImageResource(R.drawable.ic_agora_enter_full_screen_svg);

        if (speakerUid != -1 && currentPgmUid != speakerUid && agSpeakerVideoViewItem.getVisibility() != View.VISIBLE) {
            AGApi.getInstance().setRemoteVideoMuted(speakerUid, false);
            showPipVideoViewItem(agSpeakerVideoViewItem, speakerUid);
        }
        if (questionSpeakerUid != -1 && questionSpeakerUid != AGApi.getInstance().getLocalUid() && agQuestionerVideoViewItem.getVisibility() != View.VISIBLE) {
            AGApi.getInstance().setRemoteVideoMuted(questionSpeakerUid, false);
            showPipVideoViewItem(agQuestionerVideoViewItem, questionSpeakerUid);
        }
        if (AGApi.getInstance().getPartylineRole() != 2 && agPipVideoViewItem.getVisibility() != View.VISIBLE) {
            showPipVideoViewItem(agPipVideoViewItem, AGApi.getInstance().getLocalUid());
        }
    }

    /**
     * While a shared screen is in the main view, the speaker goes to the speaker overlay with
     * audio and video on. Otherwise the speaker takes the main view, or is recorded as pgm until
     * joining.
     */
    public void setSpeaker(int uid) {
        if (!isInConferenceMode()) {
            return;
        }
        LogUtils.debug(TAG, "setSpeaker: speakerUid = " + uid);
        AGRenameDialogManager.getInstance().startQueryPartylineNickName(mUidsList, new Integer[]{uid});
        speakerUid = uid;
        if (shareScreenUid != -1 && currentPgmUid == shareScreenUid) {
            AGApi.getInstance().setRemoteAudioMuted(uid, false);
            AGApi.getInstance().setRemoteVideoMuted(uid, false);
            showPipVideoViewItem(agSpeakerVideoViewItem, uid);
        } else {
            if (!mUidsList.containsKey(uid)) {
                setCurrentPgmUid(uid);
                LogUtils.debug(TAG, "setSpeaker: speaker uid not in the uid list, uid = " + uid);
                return;
            }
            showMainView(uid);
        }
    }

    /**
     * The old speaker is unsubscribed in every case, whether they were in the main view or the
     * overlay.
     */
    public void cancelSpeaker() {
        if (!isInConferenceMode()) {
            return;
        }
        LogUtils.debug(TAG, "cancelSpeaker: speakerUid = " + speakerUid);
        int oldSpeakerUid = speakerUid;
        speakerUid = -1;
        if (currentPgmUid == oldSpeakerUid) {
            setCurrentPgmUid(-1);
            resetMainView();
        } else if (agSpeakerVideoViewItem.getVisibility() == View.VISIBLE) {
            setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
        }
        AGApi.getInstance().setRemoteAudioMuted(oldSpeakerUid, true);
        AGApi.getInstance().setRemoteVideoMuted(oldSpeakerUid, true);
    }

    /**
     * The uid is stored even before the user joins, and `showRenderView` calls this again on
     * arrival. A local question speaker switches to TALKING and role 5 and fills the pip overlay;
     * a remote one is subscribed and shown in the questioner overlay.
     */
    public void setQuestionSpeaker(int questionSpeakerUid) {
        if (!isInConferenceMode()) {
            return;
        }
        LogUtils.debug(TAG, "setQuestionSpeaker: questionSpeakerUid = " + questionSpeakerUid);
        AGRenameDialogManager.getInstance().startQueryPartylineNickName(mUidsList, new Integer[]{questionSpeakerUid});
        this.questionSpeakerUid = questionSpeakerUid;
        if (!mUidsList.containsKey(questionSpeakerUid)) {
            return;
        }
        if (questionSpeakerUid == AGApi.getInstance().getLocalUid()) {
            agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING;
            AGApi.getInstance().setRole(5);
            changeRaiseHandImageResource();
            showPipVideoViewItem(agPipVideoViewItem, questionSpeakerUid);
        } else {
            AGApi.getInstance().setRemoteAudioMuted(questionSpeakerUid, false);
            AGApi.getInstance().setRemoteVideoMuted(questionSpeakerUid, false);
            showPipVideoViewItem(agQuestionerVideoViewItem, questionSpeakerUid);
        }
    }

    /**
     * A local questioner returns to role 2. If still in a private conversation, client role 1
     * keeps the local pip and private view; otherwise the pip is hidden.
     */
    public void cancelQuestionSpeaker() {
        if (!isInConferenceMode()) {
            return;
        }
        LogUtils.debug(TAG, "cancelQuestionSpeaker: questionSpeakerUid = " + questionSpeakerUid);
        int oldQuestionSpeakerUid = questionSpeakerUid;
        questionSpeakerUid = -1;
        if (oldQuestionSpeakerUid == AGApi.getInstance().getLocalUid()) {
            agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
            changeRaiseHandImageResource();
            AGApi.getInstance().setRole(2);
            if (isSelfInPrivateConversation) {
                AGApi.getInstance().setClientRole(1);
                showPrivateChannelView(true);
            } else {
                setPipVideoViewItemVisibility(agPipVideoViewItem, false);//Pip画面取消展示
            }
        } else {
            AGApi.getInstance().setRemoteAudioMuted(oldQuestionSpeakerUid, true);
            AGApi.getInstance().setRemoteVideoMuted(oldQuestionSpeakerUid, true);
            setPipVideoViewItemVisibility(agQuestionerVideoViewItem, false);//Pip画面取消展示
        }
    }

    public boolean isSwitchingParty() {
        return isSwitchingParty;
    }

    public void setSwitchingParty(boolean isSwitchingParty) {
        this.isSwitchingParty = isSwitchingParty;
    }

    /**
     * 设置私聊参数。
     *
     * @param rtilCode     私聊人员。
     * @param crewRtilCode 调取人员。
     */
    public void setPrivateConversationRtilCode(int rtilCode, int crewRtilCode) {
        int localUid = AGApi.getInstance().getLocalUid();
        if (isInGalleryMode() && localUid != -1 && rtilCode != localUid && crewRtilCode != localUid) {
            LogUtils.error(TAG, "setPrivateConversationRtilCode: ignore set private conversation rtilcode, rtilCode=" +
                    rtilCode + ",crew=" + crewRtilCode);
            return;
        }
        this.privateRtilCode = rtilCode;
        this.crewRtilCode = crewRtilCode;
        LogUtils.debug(TAG, "setPrivateConversationRtilCode: rtilCode = " + rtilCode + ", crewRtilCode = " + crewRtilCode);
    }

    /**
     * 设置nickname和本地初始状态。
     */
    public void setPartylineLocalParams(String nickName, boolean videoEnabled, boolean audioEnabled, boolean sSpeakerOn) {
        LogUtils.debug(TAG, "setPartylineLocalParams: nickName = " + nickName + ", videoEnabled = " +
                videoEnabled + ", audioEnabled = " + audioEnabled + ", sSpeakerOn = " + sSpeakerOn);
        localNickName = nickName;
        localVideoMuted = !videoEnabled;
        localAudioMuted = !audioEnabled;
        isSpeakerphoneOn = sSpeakerOn;

        updateNickName(nickName, AGApi.getInstance().getLocalUid());
        controlLocalVideoStatus(localVideoMuted);
        controlLocalAudioStatus(localAudioMuted);
        controlSpeakerStatus(isSpeakerphoneOn);
        AudioMixer.getInstance().setVolume(localAudioMuted ? 0.0f : 1.0f);
    }

    public void setShowingSafetyArea(boolean isShowingSafetyArea) {
        this.isShowingSafetyArea = isShowingSafetyArea;
    }

    /**
     * Measures the local tile (the overlay in pip mode) after layout by posting to it, and
     * replaces any pending post. Views are created once and reused until `hideSafetyZone` drops
     * them. For a 640x360 tile at x=100, width is 360*9>>4 = 202 and left is 100 + ((640 - 202) >>
     * 1) = 319; subtraction binds before the shift.
     */
    public void showSafetyZone() {
        AGVideoViewItem viewItem = isSwitchPipMode ? agPipVideoViewItem : agLocalVideoViewItem;
        if (viewItem == null) {
            return;
        }

        viewItem.removeCallbacks(mSafetyRunnable);
        mSafetyRunnable = () -> {
            if (mSafetyZone == null || mHorizontalGuideLine == null) {
                mSafetyZone = new SafetyZoneView(getContext());
                mHorizontalGuideLine = new HorizontalSafetyGuideLine(getContext());

                Rect rect = new Rect();
                viewItem.getGlobalVisibleRect(rect); //获取view在屏幕上的绝对位置

                int width, height;
                width = viewItem.getMeasuredWidth();
                height = viewItem.getMeasuredHeight();

                int w = height * 9 >> 4; //高度的9/16作为宽
                int left = rect.left + (width - w >> 1); //水平居中的左位置
                //以下都是减去父container的padding
                Rect previewRect = new Rect();
                previewRect.top = rect.top - mAgoraContainer.getPaddingTop();
                previewRect.left = left;
                previewRect.right = left + w;
                previewRect.bottom = rect.bottom - mAgoraContainer.getPaddingTop();
                mSafetyZone.setPreviewRect(previewRect);

                // The guide line covers the middle third of the tile: with height 360 it spans
                // top+120 to top+240, less the container's top padding.
                int rowHeight = height / 3;
                Rect guidePreviewRect = new Rect();
                guidePreviewRect.top = rect.top + rowHeight - mAgoraContainer.getPaddingTop();
                guidePreviewRect.left = rect.left;
                guidePreviewRect.right = rect.right;
                guidePreviewRect.bottom = guidePreviewRect.top + rowHeight;
                mHorizontalGuideLine.setPreviewRect(guidePreviewRect);

                mAgoraContainer.addView(mSafetyZone);
                mAgoraContainer.addView(mHorizontalGuideLine);
            }
            mSafetyZone.setVisibility(View.VISIBLE);
            mHorizontalGuideLine.setVisibility(View.VISIBLE);
        };
        viewItem.post(mSafetyRunnable);
    }

    /**
     * Dropping both views makes the next `showSafetyZone` rebuild them with fresh positions after
     * a layout change.
     */
    public void hideSafetyZone() {
        if (mSafetyZone != null && mHorizontalGuideLine != null) {
            mSafetyZone.setVisibility(View.GONE);
            mHorizontalGuideLine.setVisibility(View.GONE);
            mAgoraContainer.removeView(mSafetyZone);
            mAgoraContainer.removeView(mHorizontalGuideLine);
            mSafetyZone = null;
            mHorizontalGuideLine = null;
        }
    }

    /**
     * Counterpart of `onRemoveMixAudio`; the icon shows the action the next tap will take.
     */
    public void onAddMixAudio() {
        this.mMixAudio = true;
        ivMixAudio.setImageResource(R.drawable.ic_agora_talk_off_svg);
        AGRenameDialogManager.getInstance().addMixAudio();
    }

    /**
     * Only commentator mode shows the button, and it turns mixing on at once.
     */
    public void setMixAudioVisibility() {
        mixAudioLayout.setVisibility(isInCommentatorMode() ? View.VISIBLE : View.GONE);
        if (isInCommentatorMode()) {
            onAddMixAudio();
        }
    }

    public ImageView getIvSwitchCamera() {
        return ivSwitchCamera;
    }

    /**
     * Turning the feature on mutes every remote talk-back member, and turning it off unmutes them;
     * the local user is skipped.
     */
    public void onEnableTalkBackFeature(boolean enabled) {
        LogUtils.debug(TAG, "onEnableTalkBackFeature: isEnabled = " + enabled);
        mEnableTalkBackFeature = enabled;
        talkBackLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        List<Integer> talkBackList = AGApi.getInstance().getTalkBackList();
        if (talkBackList != null && talkBackList.size() > 0) {
            for (Integer uid : talkBackList) {
                if (uid == AGApi.getInstance().getLocalUid()) {
                    continue;
                }
                AGApi.getInstance().setRemoteAudioMuted(uid, enabled);
            }
        }
    }

    public void onControlLocalTalkBackStatus(boolean turnOn) {
        LogUtils.debug(TAG, "onControlLocalTalkBackStatus: turnOn = " + turnOn);
        mLocalTalkBackStatus = turnOn;
        ivTalkBack.setImageResource(turnOn ? R.drawable.ic_agora_talk_back_on_svg : R.drawable.ic_agora_talk_back_off_svg);
    }

    /**
     * A remote participant is muted while talk-back is on for them. The list update keeps
     * `createVideoViewItemBean` consistent for users who join later.
     */
    public void onControlParticipantTalkBack(Integer rtilCode, boolean turnOn) {
        LogUtils.debug(TAG, "onControlParticipantTalkBack: rtilCode = " + rtilCode + ", turnOn = " + turnOn);
        if (rtilCode == AGApi.getInstance().getLocalUid()) {
            onControlLocalTalkBackStatus(turnOn);
        } else {
            AGApi.getInstance().setRemoteAudioMuted(rtilCode, turnOn);
        }
        if (turnOn) {
            AGApi.getInstance().addParticipantInTalkBackList(rtilCode);
        } else {
            AGApi.getInstance().removeParticipantFromTalkBackList(rtilCode);
        }
    }

    /**
     * Records the move state in `AGApi` before showing or hiding the dialog.
     */
    public void showWaitingLayout(boolean showWaiting) {
        AGApi.getInstance().setMoveParty(showWaiting);
        if (showWaiting) {
            agWaitingDialog.showWaitingDialog(mContext);
        } else {
            agWaitingDialog.hideWaitingDialog();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            long curClickTime = System.currentTimeMillis();
            if (isOnFling || (curClickTime - lastTouchViewTime < MIN_CLICK_INTERVAL)) {
                isOnFling = false;
                return false;
            } else {
                lastTouchViewTime = curClickTime;
            }

            int viewId = v.getId();
            if (isUseDynamicLayout()) {
                // In dynamic mode the view id minus one indexes the tile list. Index 0 on page 1
                // is ignored, as are tiles without a user.
                int index = viewId - 1;

                if (index < 0 || index == 0 && currentPage == 1) {
                    return false;
                }
                if (!mShowUidsMap.containsValue(mViewItemList.get(index))) {
                    return false;
                }

                clickToSwitchMode(mViewItemList.get(index));
            } else {
                if (viewId == R.id.agora_video_view_1_layout) {
                    LogUtils.debug(TAG, "click agora_video_view_1_layout");
                    if (!isInCommonMode() || !isShowingPgm) {
                        return false;
                    }
                    clickToSwitchMode(agVideoViewItem1);
                } else if (viewId == R.id.agora_video_view_2_layout) {
                    LogUtils.debug(TAG, "click agora_video_view_2_layout");
                    // The second tile ignores taps whenever the local user is shown anywhere on
                    // the current page.
                    if (mShowUidsMap.containsKey(AGApi.getInstance().getLocalUid())) {
                        return false;
                    }
                    clickToSwitchMode(agVideoViewItem2);
                } else if (viewId == R.id.agora_video_view_3_layout) {
                    LogUtils.debug(TAG, "click agora_video_view_3_layout");
                    if (!mShowUidsMap.containsValue(agVideoViewItem3)) {
                        return false;
                    }
                    clickToSwitchMode(agVideoViewItem3);
                } else if (viewId == R.id.agora_video_view_4_layout) {
                    LogUtils.debug(TAG, "click agora_video_view_4_layout");
                    if (!mShowUidsMap.containsValue(agVideoViewItem4)) {
                        return false;
                    }
                    clickToSwitchMode(agVideoViewItem4);
                } else if (viewId == R.id.agora_video_view_5_layout) {
                    LogUtils.debug(TAG, "click agora_video_view_5_layout");
                    if (!mShowUidsMap.containsValue(agVideoViewItem5)) {
                        return false;
                    }
                    clickToSwitchMode(agVideoViewItem5);
                } else if (viewId == R.id.agora_video_view_6_layout) {
                    LogUtils.debug(TAG, "click agora_video_view_6_layout");
                    if (!mShowUidsMap.containsValue(agVideoViewItem6)) {
                        return false;
                    }
                    clickToSwitchMode(agVideoViewItem6);
                }
            }
        }
        return true;
    }

    /**
     * Renaming from a tile is allowed only on page 1, like the second tile's own handler.
     */
    @Override
    public void onChangeNickName() {
        LogUtils.debug(TAG, "onChangeNickName: ");
        if (currentPage == 1) {
            showRenameDialog();
        }
    }

    /**
     * A visible center name hides the private view that would overlap it: in dynamic mode only for
     * the crew member, otherwise for local, questioner or normal-mode views. When the center name
     * goes away, `showNickName` restores the normal label.
     */
    @Override
    public void onShowCenterNickName(int uid, boolean isVisible) {
        LogUtils.debug(TAG, "onShowCenterNickName: uid = " + uid + ", isVisible = " + isVisible);
        if (isVisible) {
            if (isUseDynamicLayout()) {
                if (uid == crewRtilCode && agDynamicLayout.getAgPrivateChannelView().isChannelViewVisible()) {
                    agDynamicLayout.getAgPrivateChannelView().setChannelViewVisible(false);
                }
                return;
            }

            if (uid == AGApi.getInstance().getLocalUid()) {
                if (privateViewInPipMode.isChannelViewVisible()) {
                    privateViewInPipMode.setChannelViewVisible(false);
                }
                if (isSwitchPipMode) {
                    agPipVideoViewItem.showNickName(localNickName + " (me)", agoraViewItemWidth * 3 / 5);
                }
            } else if (uid == questionSpeakerUid) {
                if (privateQuestionerView.isChannelViewVisible()) {
                    privateQuestionerView.setChannelViewVisible(false);
                }
            } else {
                if (privateViewInNormalMode.isChannelViewVisible()) {
                    privateViewInNormalMode.setChannelViewVisible(false);
                }
            }
        } else {
            showNickName(mUidsList.get(uid));
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // End call: clear flags, leave the channel (which empties the user maps), leave pip mode,
        // clear tiles, notify the listener, drop the dynamic layout and reset status indicators
        // and the speaker mute.
        if (viewId == R.id.agora_end_call) {
            mCurRotated = false;
            enterFullScreenMode = false;
            isSwitchingParty = false;
            isManagerMuteAudio = false;
            currentPgmVolume = 0;
            onLeaveChannel();
            exitPipMode();
            resetViewItems();
            if (mOnLeaveChannelListener != null) {
                mOnLeaveChannelListener.onLeave();
            }
            if (isUseDynamicLayout()) {
                removeDynamicLayout();
                agDynamicLayout = null;
            }
            enableImageView(ivChat, true);
            showLiveStatus(0, R.string.live_status_live, false);
            showVoipStatus(false);
            WebRtcAudioTrack.setSpeakerMute(false);
            EventTracker.getInstance().trackEvent("partyHangup");
            return;
        }

        if (viewId == R.id.agora_mix_audio) {
            if (mMixAudio) {
                onRemoveMixAudio();
                showToast(mContext.getString(R.string.agora_remove_mix_message));
            } else {
                onAddMixAudio();
                showToast(mContext.getString(R.string.agora_add_mix_message));
            }
            return;
        }

        // Only the two mute branches assign this; every other branch returns before the tracking
        // call.
        String analyticStatus;
        if (viewId == R.id.agora_control_local_video) {
            long curClickTime = System.currentTimeMillis();
            if (curClickTime - lastClickMuteVideoTime < MIN_CLICK_INTERVAL) {
                return;
            }
            lastClickMuteVideoTime = curClickTime;

            // Reads the current state from `AGApi` and toggles it; "Camera OFF" shows when it was
            // on before the tap.
            boolean ismVideoMuted = AGApi.getInstance().ismVideoMuted();
            controlLocalVideoStatus(!ismVideoMuted);
            showControlMessageDialog(!ismVideoMuted ? "Camera OFF" : "Camera ON", !ismVideoMuted ? R.drawable.ic_agora_disable_video_svg : R.drawable.ic_agora_enable_video_svg, 120);
            analyticStatus = ismVideoMuted ? "partyUMuteVideo" : "partyMuteVideo";
        } else if (viewId == R.id.agora_control_local_audio) {
            long curClickTime = System.currentTimeMillis();
            if (curClickTime - lastClickMuteAudioTime < MIN_CLICK_INTERVAL) {
                return;
            }
            lastClickMuteAudioTime = curClickTime;

            boolean ismAudioMuted = AGApi.getInstance().ismAudioMuted();
            controlLocalAudioStatus(!ismAudioMuted);
            // The mixer follows the new microphone state: 0 when muting and 1 when unmuting.
            AudioMixer.getInstance().setVolume(ismAudioMuted ? 1.0f : 0.0f);
            showControlMessageDialog(!ismAudioMuted ? "Mic OFF" : "Mic ON", !ismAudioMuted ? R.drawable.ic_agora_disable_audio_svg : R.drawable.ic_agora_enable_audio_svg, 120);
            analyticStatus = ismAudioMuted ? "partyUMuteAudio" : "partyMuteAudio";
        } else if (viewId == R.id.agora_control_local_camera) {
            long curClickTime = System.currentTimeMillis();
            if (curClickTime - lastSwitchCameraTime < MIN_CLICK_INTERVAL) {
                return;
            }
            lastSwitchCameraTime = curClickTime;

            switchCamera();
            // After a camera switch while rotated, the turn direction is the opposite of the one
            // `setVideoViewRotation` picks for the same camera index.
            if (mCurRotated) {
                if (TvuAnywhereUtils.defaultTrue && ChatSettingView.currentCameraIndex == 1) {
                    startRotateAnimation(mShowUidsMap.get(AGApi.getInstance().getLocalUid()), antiClockWiseRotate);
                } else {
                    startRotateAnimation(mShowUidsMap.get(AGApi.getInstance().getLocalUid()), clockWiseRotate);
                }
            }
            EventTracker.getInstance().trackEvent("partySwitchCamera");
            return;
        } else if (viewId == R.id.iv_mute_pgm_audio){
            // Toggles between 0 and 100; `setProgress` applies it through the seek bar listener. A
            // previous level is not restored, so 40 becomes 0 and then 100.
            currentPgmVolume = currentPgmVolume == 0 ? 100 : 0;
            adjustPgmVolumeSeekBar.setProgress(currentPgmVolume);
            changePgmAudioIconResource(currentPgmVolume == 0);
            return;
        } else if (viewId == R.id.agora_raise_hand) {
            // Only INITIAL and RAISING react; a queued or talking user's tap is ignored, and the
            // button is disabled then anyway.
            switch (agPublicTalkingStatus) {
                case PUBLIC_TALKING_STATUS_INITIAL:
                    raiseHand();
                    break;
                case PUBLIC_TALKING_STATUS_RAISING:
                    cancelRaiseHand();
                    break;
                default:
                    break;
            }
            return;
        } else if (viewId == R.id.agora_control_speaker) {
            long curClickTime = System.currentTimeMillis();
            if (curClickTime - lastControlSpeakerTime < MIN_CLICK_INTERVAL) {
                return;
            }
            lastControlSpeakerTime = curClickTime;

            // The state is derived from playback volume: at 100 the tap turns the speaker off,
            // otherwise on. The new state is persisted.
            isSpeakerphoneOn = !(AGApi.getInstance().getmPlaybackVolume() == 100);
            controlSpeakerStatus(isSpeakerphoneOn);
            SharedPrefs.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putBoolean2("PARTYLINE_SPEAKER_STATUS", isSpeakerphoneOn);
            return;
        } else if (viewId == R.id.agora_go_back) {
            long curClickTime = System.currentTimeMillis();
            if (curClickTime - lastClickGoBackTime < MIN_CLICK_INTERVAL) {
                return;
            }
            lastClickGoBackTime = curClickTime;

            if (mOnLeaveChannelListener != null) {
                mOnLeaveChannelListener.onSwitchToMainWindow();
            }
            return;
        } else if (viewId == R.id.iv_full_screen || viewId == R.id.iv_full_screen_pip_mode) {
            long curClickTime = System.currentTimeMillis();
            if (curClickTime - lastClickFullScreenTime < MIN_CLICK_INTERVAL) {
                return;
            }
            lastClickFullScreenTime = curClickTime;

            if (enterFullScreenMode) {
                exitFullScreen();
            } else {
                enterFullScreen();
            }
            return;
        } else if (viewId == R.id.iv_agora_chat) {
            rtmChatDialog.showRtmChatDialog(mContext, lockPublicTextChat, lockPrivateTextChat);
            return;
        } else if (viewId == R.id.iv_agora_talk_back) {
            long curClickTime = System.currentTimeMillis();
            if (curClickTime - lastClickTalkBackTime < MIN_CLICK_INTERVAL) {
                return;
            }
            lastClickTalkBackTime = curClickTime;

            if (mLocalTalkBackStatus) {
                AGRenameDialogManager.getInstance().turnOffLocalTalkBack();
            } else {
                AGRenameDialogManager.getInstance().turnOnLocalTalkBack();
            }
            onControlLocalTalkBackStatus(!mLocalTalkBackStatus);
            return;
        } else {
            return;
        }
        EventTracker.getInstance().trackEvent(analyticStatus);
    }

    /**
     * The switching flag is set before posting the switch message so `AGApi` knows a switch is
     * pending when the message runs.
     */
    public void switchCamera() {
        AGApi.getInstance().setSwitchingNativeCamera(true);
        AGApi.getInstance().postMessageSwitchNativeCamera();
    }

    /**
     * 开关用户的本地语音状态。
     */
    public void controlLocalAudioStatus(boolean muted) {
        localAudioMuted = muted;
        AGApi.getInstance().setmAudioMuted(muted);
        //控制关闭和启用语音图标。
        enableMuteLocalAudioView();
        showLocalAudioStatus(muted);

        AGVideoViewItemBean viewItemBean = mUidsList.get(AGApi.getInstance().getLocalUid());
        if (viewItemBean != null) {
            viewItemBean.setAudioMuted(muted);
        }
        reportLocalStatus(2);

        //存储配置
        SharedPrefs.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putBoolean2("PARTYLINE_AUDIO_STATUS", !muted);
    }

    /**
     * WebRTC track mute and playback volume change together. The speaker button reads playback
     * volume to decide its next state.
     */
    public void controlSpeakerStatus(boolean isOn) {
        //控制扬声器的开关状态。
        WebRtcAudioTrack.setSpeakerMute(!isOn);
        AGApi.getInstance().adjustPlaybackVolume(isOn ? 100 : 0);
        ivControlSpeaker.setImageResource(isOn ? R.drawable.ic_agora_turn_speaker_on_svg : R.drawable.ic_agora_turn_speaker_off_svg);
    }

    /**
     * Returns the hand to INITIAL without telling the manager, since the request was refused
     * elsewhere.
     */
    public void denyRaiseHand() {
        LogUtils.debug(TAG, "denyRaiseHand: ");
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
        changeRaiseHandImageResource();
    }

    /**
     * A toast appears only when the position changes and is below 3: 5 to 2 toasts, 2 to 2 does
     * not, 4 does not. The user is then IN_QUEUE with role 3 and the local pip is shown.
     */
    public void setQuestioner(int queuePosition) {
        LogUtils.debug(TAG, "setQuestioner: position = " + queuePosition);
        if (queuePosition != privateViewInPipMode.getQueuePosition() && queuePosition < 3) {
            showToast(queuePosition + " participants ahead of you in Questioner queue");
        }
        privateViewInPipMode.setQueuePosition(queuePosition);
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE;
        AGApi.getInstance().setRole(3);
        showPipVideoViewItem(agPipVideoViewItem, AGApi.getInstance().getLocalUid());
        changeRaiseHandImageResource();
    }

    /**
     * Mirrors `cancelQuestionSpeaker` for a local questioner still in the queue.
     */
    public void cancelQuestioner() {
        LogUtils.debug(TAG, "cancelQuestioner: ");
        privateViewInPipMode.setQueuePosition(-1);
        agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
        changeRaiseHandImageResource();
        AGApi.getInstance().setRole(2);
        if (isSelfInPrivateConversation) {
            AGApi.getInstance().setClientRole(1);
            showPrivateChannelView(true);
        } else {
            setPipVideoViewItemVisibility(agPipVideoViewItem, false);//Pip画面取消展示
        }
    }

    /**
     * Sends enabled flags, the inverse of the mute fields, with an operation code: 2 from the
     * toggles and 3 on leave.
     */
    public void reportLocalStatus(int operation) {
        //上报本地视频和音频状态。
        AGRenameDialogManager.getInstance().sendMsgPipeToReportStatus(!localVideoMuted, !localAudioMuted, operation);
    }

    /**
     * 按16:9的比例设置视频区域和控制条的大小。
     */
    public void resizeVideoLayout(int width, int height) {
        int oneHeight = height / 9;
        int preferWidth = oneHeight * 16;
        if (preferWidth > width - agoraControlLayoutWidth) {
            preferWidth = width - agoraControlLayoutWidth;
            height = preferWidth / 16 * 9;
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) agoraVideoLayout.getLayoutParams();
            params.width = preferWidth;
            params.height = height;
            agoraVideoLayout.setLayoutParams(params);

            if (isUseDynamicLayout()) {
                initDynamicLayout(preferWidth, height);
            }

            //控制条的高和宽。
            ViewGroup.LayoutParams layoutParams = mAgoraControlLayout.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width - preferWidth;
            mAgoraControlLayout.setLayoutParams(layoutParams);

            agoraViewItemWidth = preferWidth / 3;
            agoraViewItemHeight = height / 3;
            setControlButtonLayoutHeight(height / 9 * 2);
        } else {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) agoraVideoLayout.getLayoutParams();
            params.width = preferWidth;
            params.height = height;
            agoraVideoLayout.setLayoutParams(params);

            if (isUseDynamicLayout()) {
                initDynamicLayout(preferWidth, height);
            }

            //控制条的高和宽。
            ViewGroup.LayoutParams layoutParams = mAgoraControlLayout.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = width - preferWidth;
            mAgoraControlLayout.setLayoutParams(layoutParams);

            agoraViewItemWidth = preferWidth / 3;
            agoraViewItemHeight = height / 3;
            setControlButtonLayoutHeight(oneHeight * 2);
        }
    }

    /**
     * Goes through `onClick`, so programmatic hang-up runs the same teardown as a tap.
     */
    public void performClickEndCall() {
        ivEndCall.performClick();
    }

    public void showLiveStatus(int resId, int content, boolean visible) {
        tvLiveStatus.setBackgroundResource(resId);
        tvLiveStatus.setText(content);
        tvLiveStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showVoipStatus(boolean visible) {
        tvVoipStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 切换PGM画面。
     * 若新的Pgm Uid不在用户列表中，则只保存为CurrentPgmUid，不去显示。
     */
    public void showPgmRenderView(Integer muid) {
        if (muid == null || currentPgmUid == muid) {
            LogUtils.debug(TAG, "showPGMRenderView: the new and old pgm uid same or invalid, muid = " + muid);
            return;
        }

        if (!(mUidsList.containsKey(muid) || AGApi.getInstance().getTotalUidsList().contains(muid))) {
            setCurrentPgmUid(muid);
            LogUtils.debug(TAG, "showPGMRenderView: the new pgm uid not in the uid list, muid = " + muid);
            return;
        }
        LogUtils.debug(TAG, "showPGMRenderView: current pgm uid = " + currentPgmUid + ", new pgm uid = " + muid);

        int oldPgmUid = currentPgmUid;
        removeRenderView(muid);
        showMainView(muid);
        if (oldPgmUid != -1) {
            showRenderView(oldPgmUid);
        }
    }

    /**
     * 显示新加入会议室用户的画面。
     */
    public void showRenderView(Integer muid) {
        if (currentPgmUid == muid || 1000 == muid) {
            if ((isInCommonMode() || (isInConferenceMode() && !TextUtils.isEmpty(mOutputSourceType)) ||
                    (isInGalleryMode() && !"Participant".equals(mOutputSourceType) &&
                            !"PublicSpeaker".equals(mOutputSourceType))) &&
                    !(isInKioskMode() && currentPgmUid == AGApi.getInstance().getLocalUid())) {
                showMainView(muid);
                return;
            }
        }

        if (mUidsList.containsKey(muid)) {
            LogUtils.error(TAG, "showRenderView: has joined, uid = " + muid);
            return;
        }

        AGVideoViewItemBean viewItemBean = createVideoViewItemBean(muid);
        mUidsList.put(muid, viewItemBean);
        // For example, the 11th user at 5 per page gives 10/5 + 1 = 3 pages.
        totalPages = (mUidsList.size() - 1) / getVideoItemsPerPage() + 1;

        showViewItem(muid, viewItemBean);

        //消息滑动提醒
        showSlideMessage(mContext.getString(R.string.agora_slide_left));

        // Run on each join so a conversation partner arriving late is placed and muted correctly;
        // `hasShownPrivateChatMessage` stops the toast from repeating.
        startPrivateConversation();

        //会议模式的角色
        if (shareScreenUid == muid) {
            setShareScreen(muid);
        } else if (questionSpeakerUid == muid) {
            setQuestionSpeaker(muid);
        } else if (speakerUid == muid) {
            setSpeaker(muid);
        }

        //设置角色
        if (muid == AGApi.getInstance().getLocalUid() && AGApi.getInstance().getPartylineRole() == 3) {
            setQuestioner(privateViewInPipMode.getQueuePosition());
        }

        // Common mode queries names for every joined user; conference mode queries only the
        // speaker and the question speaker.
        if (isInCommonMode()) {
            adjustUserVolumeInPrivateConversation(muid, isSelfInPrivateConversation);
            AGRenameDialogManager.getInstance().startQueryPartylineNickName(mUidsList, mUidsList.keySet().toArray(new Integer[0]));
        } else if (isInConferenceMode()) {
            AGRenameDialogManager.getInstance().startQueryPartylineNickName(mUidsList, new Integer[]{speakerUid, questionSpeakerUid});
        }
        LogUtils.debug(TAG, "showRenderView: total uids size = " + mUidsList.size() + ", new join uid = " + muid);
    }

    /**
     * 移除离开用户的画面。
     */
    public void removeRenderView(Integer muid) {
        LogUtils.debug(TAG, "removeRenderView: remove uid = " + muid);
        mUidsList.remove(muid);
        totalPages = (mUidsList.size() - 1) / getVideoItemsPerPage() + 1;

        if (muid == speakerUid) {
            setPipVideoViewItemVisibility(agSpeakerVideoViewItem, false);
        } else if (muid == questionSpeakerUid) {
            setPipVideoViewItemVisibility(agQuestionerVideoViewItem, false);
        }

        if (currentPgmUid == muid) {
            resetMainView();
            if (isInCommonMode() && currentSwitchUid == muid) {
                exitPipMode();
            }
            return;
        }

        //通用模式并且在PipMode模式下。
        if (isInCommonMode() && isSwitchPipMode) {
            if (currentSwitchUid == muid) {
                exitPipMode();
            }
            return;
        }

        if (mShowUidsMap.containsKey(muid)) {
            List<Integer> uidsToSave = new ArrayList<>(mShowUidsMap.keySet());
            LogUtils.debug(TAG, "removeRenderView: shown uids = " + Arrays.toString(uidsToSave.toArray()));

            int retainLength = uidsToSave.indexOf(muid);

            //从该用户开始清除后面所有显示的画面
            for (int i = retainLength; i < uidsToSave.size(); i++) {
                AGVideoViewItem item = mShowUidsMap.remove(uidsToSave.get(i));
                resetViewItem(item);
            }

            //重新刷新显示。
            doShowViewItem(retainLength);
        }
    }

    /**
     * 设置输出。
     */
    public void setOutput(String sourceType, String channelId, Integer uid, boolean external) {
        LogUtils.debug(TAG, "setOutput: source = " + sourceType + ",channelId = " + channelId + ", uid = " + uid + ", external = " + external);
        if (isInGalleryMode()) {
            sourceType = findSourceTypeByOutputUid(uid);
        }
        mOutputSourceType = sourceType;
        externalOutput = external;
        externalOutputParty = channelId;
        AGApi.getInstance().setCurrentPgmUid(uid);
        if (external && !TextUtils.isEmpty(channelId)) {
            showExternalPgmRenderView(channelId, uid);
            muteExternalPartyRemoteUserStream();//外部频道时，取消其它用户的订阅。
        } else {
            showPgmRenderView(uid);
        }
        switchDynamicLayout();
    }

    /**
     * 关闭输出设置。
     */
    public void cancelOutput() {
        LogUtils.debug(TAG, "cancelOutput: currentPgmUid = " + currentPgmUid);
        if (currentPgmUid == -1) {
            LogUtils.error(TAG, "cancelOutput: currentPgmUid = -1, so ignore!");
            return;
        }
        if (currentPgmUid == AGApi.getInstance().getLocalUid()) {
            if (channelMode == 13) {
                if (isSwitchPipMode) {
                    exitPipMode();
                }
                agVideoViewItem2.showOutputMessage(false);
                unpublishStreamInExternalChannel();//取消子频道推流。
            } else {
                resizeVideoViewItem(agPipVideoViewItem, agoraViewItemWidth, agoraViewItemHeight);
            }
        }
        resetMainView();
        setCurrentPgmUid(-1);
        AGApi.getInstance().setDelayTimeMs(0L);
        AGApi.getInstance().setCurrentPgmUid(-1);
        switchDynamicLayout();
        externalOutput = false;
        externalOutputParty = null;
        mOutputSourceType = null;
    }

    /**
     * 从当前页的指定位置开始刷新显示。
     *
     * @param firstIndex 第一个改变的索引。
     */
    public void doShowViewItem(int firstIndex) {
        totalPages = (mUidsList.size() - 1) / getVideoItemsPerPage() + 1;
        currentPage = Math.min(currentPage, totalPages);

        int startIndex = (currentPage - 1) * getVideoItemsPerPage() + firstIndex;
        int refreshLength = Math.min(currentPage * getVideoItemsPerPage(), mUidsList.size());

        if (isUseDynamicLayout() && startIndex >= refreshLength) {
            mShowUidsMap.clear();
            startIndex = (currentPage - 1) * getVideoItemsPerPage();
        }
        List<Integer> uidsList = new ArrayList<>(mUidsList.keySet());
        for (int index = startIndex; index < refreshLength; index++) {
            showViewItem(uidsList.get(index), mUidsList.get(uidsList.get(index)));
        }

        LogUtils.debug(TAG, "doShowViewItem: firstItemIndex = " + startIndex +
                ",lastRefreshItemIndex = " + refreshLength + ",curPage = " + currentPage + ",totalPage = " +
                totalPages + ",mUids = " + Arrays.toString(uidsList.toArray()));
    }

    /**
     * 根据本地记录重新显示当前页。
     */
    public void refreshRenderView() {
        if (mUidsList.size() == 0) {
            return;
        }

        List<Integer> uidsToSave = new ArrayList<>(mShowUidsMap.keySet());
        //停止拉取所有已显示用户的视频。
        for (Integer uid : uidsToSave) {
            if (mUidsList.containsKey(uid)) {
                AGApi.getInstance().setRemoteVideoMuted(uid, true);
            }
        }
        mShowUidsMap.clear();
        resetViewItems();

        doShowViewItem(0);
        showOrHideSafetyZone();

        boolean visible = isSelfInPrivateConversation && mShowUidsMap.containsKey(crewRtilCode);
        showPrivateChannelView(visible);
    }

    /**
     * A report for uid 0 or the local uid also updates the local tile while it is visible.
     */
    public void changeNetworkQualityStatus(int uid, int status) {
        AGVideoViewItem item = mShowUidsMap.get(uid);
        if (item != null) {
            item.updateNetworkQualityStatus(status);
        }

        if ((uid == 0 || uid == AGApi.getInstance().getLocalUid()) && agLocalVideoViewItem != null
                && agLocalVideoViewItem.getVisibility() == View.VISIBLE) {
            agLocalVideoViewItem.updateNetworkQualityStatus(status);
        }
    }

    /**
     * The bean is updated before routing, so later redraws keep the state. The routing order
     * matches `showRemoteAudioMutedStatus`.
     */
    public void changeRemoteVideoMutedStatus(int uid, boolean muted) {
        AGVideoViewItemBean viewItemBean = mUidsList.get(uid);
        if (viewItemBean != null) {
            viewItemBean.setVideoMuted(muted);
        }

        if (uid == questionSpeakerUid) {
            showRemoteVideoMutedStatus(agQuestionerVideoViewItem, uid, muted);
        } else if (uid == speakerUid && shareScreenUid != -1) {
            showRemoteVideoMutedStatus(agSpeakerVideoViewItem, uid, muted);
        } else if (uid == currentPgmUid) {
            showRemoteVideoMutedStatus(agVideoViewItem1, uid, muted);
        } else {
            showRemoteVideoMutedStatus(uid, muted);
        }
    }

    /**
     * Requires a local tile; callers check `agLocalVideoViewItem` first.
     */
    public void showLocalView(boolean isVisible) {
        if (isVisible) {
            agLocalVideoViewItem.showSurfaceView();
        } else {
            agLocalVideoViewItem.hideSurfaceView();
        }
    }

    public void showLocalAudioStatus(boolean talking) {
        if (agLocalVideoViewItem != null) {
            agLocalVideoViewItem.showSoundIcon(AGApi.getInstance().ismAudioMuted(), talking);
        }
    }

    /**
     * A volume above 0 means speaking. Each reported uid is also marked unmuted in its bean.
     */
    public void changeRemoteAudioStatus(HashMap<Integer, Integer> volumes) {
        for (Map.Entry<Integer, Integer> entry : volumes.entrySet()) {
            Integer mUid = entry.getKey();
            Integer volume = entry.getValue();
            showRemoteAudioStatus(mUid, false, volume > 0);
        }
    }

    public void showRemoteAudioStatus(int uid, boolean muted, boolean speking) {
        AGVideoViewItemBean viewItemBean = mUidsList.get(uid);
        if (viewItemBean != null) {
            viewItemBean.setAudioMuted(muted);
        }
        showRemoteAudioMutedStatus(uid, muted, speking);
    }

    /**
     * The arguments must stay in the order and count the debug format string expects.
     */
    public String showDebugInfo() {
        List<Integer> uidsToSave = new ArrayList<>(mShowUidsMap.keySet());
        List<Integer> totalUids = AGApi.getInstance().getTotalUidsList();
        return String.format(mContext.getString(R.string.agora_debug_info), mUidsList.size(), currentPgmUid,
                totalPages, currentPage, Arrays.toString(uidsToSave.toArray()), AGApi.getInstance().getChannelId(),
                Arrays.toString(new int[]{privateRtilCode, crewRtilCode}), AGApi.getInstance().getPartylineRole(),
                questionSpeakerUid, AGSubChannel.getInstance().getAllSubChannelIds(),
                Arrays.toString(totalUids.toArray()), Arrays.toString(AGApi.getInstance().getTalkBackList().toArray()),
                SharedPrefs.getInstance("CONFIGURATION", Context.MODE_PRIVATE).getString("AGORA_PARTY_ENV", null),
                AGApi.getInstance().getDelayTimeMs(), AGApi.getInstance().getCurVFramePts());
    }

    /**
     * In kiosk mode a local pgm only gets the output badge and client role 2. A remote one is
     * dropped from the local lists and the grid is redrawn so they do not show twice. A local pgm
     * fills the whole video area through the pip overlay without a volume bar; a remote one is
     * subscribed in the external channel and shown in the first tile with the broadcaster name.
     */
    public void showExternalMainView(String externalChannelId, int uid) {
        LogUtils.debug(TAG, "showExternalMainView: show channelId = " + externalChannelId + ", uid = " + uid);

        if (isInKioskMode()) {
            if (uid == AGApi.getInstance().getLocalUid()) {
                setCurrentPgmUid(uid);
                agVideoViewItem2.showOutputMessage(true);
                AGApi.getInstance().setClientRole(2);
                return;
            }

            //手动移除该用户，重新渲染画面。
            mUidsList.remove(uid);
            mShowUidsMap.remove(uid);
            AGApi.getInstance().getTotalUidsList().remove(Integer.valueOf(uid));
            refreshRenderView();
        }

        isShowingPgm = true;

        setCurrentPgmUid(uid);
        resetViewItem(agVideoViewItem1);
        showOutputSourceTextView(true);

        if (uid == AGApi.getInstance().getLocalUid()) {
            if (enterFullScreenMode) {
                exitFullScreen();
            }
            resizeVideoViewItem(agPipVideoViewItem, agoraVideoLayout.getWidth(), agoraVideoLayout.getHeight());
            showAdjustPgmVolumeLayout(false);
        } else {
            resizeVideoViewItem(agPipVideoViewItem, agoraViewItemWidth, agoraViewItemHeight);
            adjustOutputUserVolume();
            showAdjustPgmVolumeLayout(true);
            AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(externalChannelId, uid, false);
            AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(externalChannelId, uid, false);
            agVideoViewItem1.showVideoView(AGApi.getInstance().setupRemoteVideo(mContext, externalChannelId, uid));
            agVideoViewItem1.showNickName(broadcasterNickName, agoraViewItemWidth * 3 / 5);
        }

        if (agPipVideoViewItem.getVisibility() == View.VISIBLE) {
            agPipVideoViewItem.showVideoView(AGApi.getInstance().setupLocalVideo(mContext));
        }
    }

    /**
     * 调节输出用户的音量。
     */
    public void adjustOutputUserVolume() {
        if ("Participant".equals(mOutputSourceType)) {
        } else if ("Gallery".equals(mOutputSourceType)) {
        }
        adjustUserVolume(currentPgmUid, currentPgmVolume);
    }

    /**
     * Every call also becomes the stored pgm volume, even for a non-pgm uid. External outputs
     * adjust the user inside the sub-channel.
     */
    public void adjustUserVolume(int uid, int volume) {
        LogUtils.debug(TAG, "adjustUserVolume: uid = " + uid + ", volume = " + volume);
        currentPgmVolume = volume;
        if (externalOutput) {
            AGSubChannel.getInstance().adjustSubChannelUserVolume(externalOutputParty, uid, volume);
        } else {
            AGApi.getInstance().adjustUserVolume(uid, volume);
        }
    }

    /**
     * In gallery mode the banner stays while a public speaker is named or free talk is on.
     */
    public void resetMainView() {
        isShowingPgm = false;
        resetViewItem(agVideoViewItem1);
        setSpeakerNameVisibility(false, null);
        if (!isInGalleryMode() || (TextUtils.isEmpty(publicSpeakerNickName) && !mEnableFreeTalk)) {
            setSharingScreenNameVisibility(false, null);
        }
        showOutputSourceTextView(false);
    }

    public void setOnClickLeaveChannelListener(OnLeaveChannelListener listener) {
        mOnLeaveChannelListener = listener;
    }

    /**
     * Posts the change to the UI thread so RTM callbacks can call it. Unread messages also scroll
     * the button column to its end so the chat button shows.
     */
    public void changeRtmChatImage(boolean hasUnRead) {
        post(new Runnable() {
            @Override
            public void run() {
                if (hasUnRead) {
                    mAgoraControlLayout.fullScroll(ScrollView.FOCUS_DOWN);
                }
                ivChat.setImageResource(hasUnRead ? R.drawable.ic_agora_chat_unread_svg : R.drawable.ic_agora_chat_svg);
            }
        });
    }

    /**
     * Kept in a field so a dialog created later, or opened later through `onClick`, gets the same
     * lock.
     */
    public void setLockPublicTextChat(boolean lockPublic) {
        LogUtils.debug(TAG, "setLockPublicTextChat: lockPublicChat = " + lockPublic);
        lockPublicTextChat = lockPublic;
        if (rtmChatDialog != null) {
            rtmChatDialog.setLockPublicChat(lockPublic);
        }
    }

    public void setLockPrivateTextChat(boolean lockPrivate) {
        LogUtils.debug(TAG, "setLockPrivateTextChat: lockPrivateChat = " + lockPrivate);
        lockPrivateTextChat = lockPrivate;
        if (rtmChatDialog != null) {
            rtmChatDialog.setLockPrivateChat(lockPrivate);
        }
    }

    /**
     * Gallery mode chats in the external output channel. Order: dialog, peer handler, client init
     * with it, login and unread query. Login success continues in `onLoginSuccess`, which joins
     * the channel.
     */
    public void initRtmChatDialog() {
        LogUtils.debug(TAG, "initRtmChatDialog: ");
        String channelId = isInGalleryMode() ? externalOutputParty : AGApi.getInstance().getChannelId();
        rtmChatDialog = RtmChatDialog.newInstance(channelId);
        rtmChatDialog.setOnRtmChatDialogDismissListener(new RtmChatDialog.OnRtmChatDialogDismissListener() {
            @Override
            public void onRtmChatDialogDismiss(boolean hasUnRead) {
                changeRtmChatImage(hasUnRead);
            }
        });
        mRtmPeerEventHandler = new RtmPeerEventHandler();
        mRtmPeerEventHandler.addRtmPeerListener(this);
        RtmClientManager.getInstance().init(mContext, AGApi.getInstance().getAppId(), mRtmPeerEventHandler);
        new LoginPresenter(this).loginRtmClient(channelId);
        new GetUnReadPresenter(this).getUnReadResult();
    }

    /**
     * Listeners are detached before the client is destroyed, so no callback reaches a dropped
     * dialog.
     */
    public void destroyRtmChatDialog() {
        LogUtils.debug(TAG, "destroyRtmChatDialog: ");
        if (mRtmPeerEventHandler != null) {
            mRtmPeerEventHandler.removeRtmPeerListener();
            mRtmPeerEventHandler = null;
        }
        if (mRtmGroupEventHandler != null) {
            mRtmGroupEventHandler.removeRtmGroupListener();
            mRtmGroupEventHandler = null;
        }
        if (rtmChatDialog != null) {
            rtmChatDialog.destroy();
            rtmChatDialog = null;
        }
        RtmClientManager.getInstance().destroy();
    }

    /**
     * Joins the same channel id that `initRtmChatDialog` chose and routes group events to this
     * view.
     */
    @Override
    public void onLoginSuccess() {
        LogUtils.debug(TAG, "onLoginSuccess: ");
        rtmChatDialog.setLoginRtmStatus(true);
        mRtmGroupEventHandler = new RtmGroupEventHandler();
        mRtmGroupEventHandler.addRtmGroupListener(this);
        RtmClientManager.getInstance().joinRtmChannel(isInGalleryMode() ? externalOutputParty : AGApi.getInstance().getChannelId(), mRtmGroupEventHandler);
    }

    @Override
    public void onLoginFailed(String failureMsg) {
        rtmChatDialog.setLoginRtmStatus(false);
        LogUtils.error(TAG, "onLoginFailed: " + failureMsg);
    }

    @Override
    public void onJoinRtmChannelSuccess() {
        LogUtils.debug(TAG, "onJoinRtmChannelSuccess: ");
        rtmChatDialog.setJoinRtmChannelStatus(true);
    }

    @Override
    public void onJoinRtmChannelFailure(int errorCode, String failureMsg) {
        rtmChatDialog.setJoinRtmChannelStatus(false);
        LogUtils.error(TAG, "onJoinRtmChannelFailure: " + failureMsg);
    }

    /**
     * An open dialog gets the message; otherwise only the unread icon changes. Requires the dialog
     * to exist.
     */
    @Override
    public void onGroupMessageReceived(RtmMessage rtmMessage, RtmChannelMember member) {
        String message = rtmMessage.getText();
        String sender = member.getUserId();
        LogUtils.debug(TAG, "onGroupMessageReceived: received " + message + " from " + sender);

        if (rtmChatDialog.isRtmChatDialogShowing()) {
            rtmChatDialog.receiveGroupMessage(message, sender);
        } else {
            changeRtmChatImage(true);
        }
    }

    /**
     * A member count change triggers a full online-member query, which answers in
     * `onSearchSuccess`.
     */
    @Override
    public void onGroupMembersChanged(int member) {
        LogUtils.debug(TAG, "onGroupMembersChanged: count = " + member);
        new SearchPresenter(this).getOnlineMembers();
    }

    @Override
    public void onPeerMessageReceived(RtmMessage msg, String peerId) {
        String message = msg.getText();
        LogUtils.debug(TAG, "onPeerMessageReceived: received " + message + " from " + peerId);
        if (rtmChatDialog.isRtmChatDialogShowing()) {
            rtmChatDialog.receivePeerMessage(message, peerId);
        } else {
            changeRtmChatImage(true);
        }
    }

    @Override
    public void onGetUnReadSuccess(boolean hasUnRead) {
        LogUtils.debug(TAG, "onGetUnReadSuccess: hasUnRead = " + hasUnRead);
        changeRtmChatImage(hasUnRead);
    }

    @Override
    public void onGetUnReadFailed(String failureMsg) {
        LogUtils.error(TAG, "onGetUnReadFailed: " + failureMsg);
    }

    @Override
    public void onSearchSuccess(List<MemberBean> list) {
        LogUtils.error(TAG, "onSearchSuccess: size = " + list.size());
        if (rtmChatDialog != null) {
            rtmChatDialog.setOnlineMembersList(list);
        }
    }

    @Override
    public void onSearchFailure(String failureMsg) {
        LogUtils.error(TAG, "onSearchFailure: " + failureMsg);
    }

    /**
     * Long, centered toast used for all notices here.
     */
    public void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Recomputes membership from the codes. A member sees the setup once per conversation: outside
     * common mode the private view, crew audio and mode-specific role changes; in common mode the
     * crew moves to slot 2 and others drop to 50. Pgm volume is then halved. A non-member outside
     * conference mode mutes and tints both partners.
     */
    public void startPrivateConversation() {
        int localUid = AGApi.getInstance().getLocalUid();
        isSelfInPrivateConversation = privateRtilCode == localUid || crewRtilCode == localUid;
        LogUtils.debug(TAG, "startPrivateConversation: self in private conversation = " + isSelfInPrivateConversation);
        if (isSelfInPrivateConversation) {
            if (hasShownPrivateChatMessage) {//为true说明已经开启过私聊了。
                return;
            }
            if (!isInCommonMode()) {
                showPrivateChannelView(!getVideoMutedStatus(localUid));
                showToast(mContext.getString(R.string.agora_private_chat_with_dispatcher));
                AGApi.getInstance().setRemoteAudioMuted(crewRtilCode, false);
                if (isInGalleryMode) {
                    agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING;
                    changeRaiseHandImageResource();
                    // Mutes all sub-channel audio except the pgm user while talking privately in
                    // gallery mode.
                    AGSubChannel.getInstance().muteSubChannelRemoteAudioStreamExceptSpecialUid(currentPgmUid, true);
                } else if (isInConferenceMode() && AGApi.getInstance().getPartylineRole() == 2) {
                    AGApi.getInstance().setClientRole(1);
                    setPipVideoViewItemVisibility(agPipVideoViewItem, true);
                    agPipVideoViewItem.showVideoView(AGApi.getInstance().setupLocalVideo(mContext));
                }
            } else {
                swapCurrentUidWithSlotTwo(crewRtilCode);
                showToast(mContext.getString(R.string.agora_private_chat_with_crew));
                adjustUserSetVolumeInPrivateConversation(true);
            }

            adjustCurrentPgmVolume(isSelfInPrivateConversation);
            hasShownPrivateChatMessage = true;
        } else if (!isInConferenceMode()) {
            if (mUidsList.containsKey(privateRtilCode)) {
                changeMuteStatusInPrivateConversation(privateRtilCode, true);
            }
            if (mUidsList.containsKey(crewRtilCode)) {
                changeMuteStatusInPrivateConversation(crewRtilCode, true);
            }
        }
    }

    /**
     * Gallery mode ignores a close for a different crew code, but a null code still closes. Audio,
     * roles and volumes are undone by mode, pgm volume is doubled, and both codes are always reset
     * to -1, even when the local user was not a member.
     */
    public void closePrivateConversation(Integer cancelCrewRtil) {
        LogUtils.debug(TAG, "closePrivateConversation: ");
        if (isSelfInPrivateConversation) {
            if (isInGalleryMode() && cancelCrewRtil != null && cancelCrewRtil.intValue() != crewRtilCode) {
                LogUtils.error(TAG, "closePrivateConversation: ignore close private conversation, cancelCrewRtilCode = " + cancelCrewRtil);
                return;
            }
            hasShownPrivateChatMessage = false;
            isSelfInPrivateConversation = false;
            if (!isInCommonMode()) {
                showToast(mContext.getString(R.string.agora_close_private_chat_with_dispatcher));
                // Gallery mode keeps the crew member audible after closing; other modes mute them
                // again.
                AGApi.getInstance().setRemoteAudioMuted(crewRtilCode, !isInGalleryMode);
                if (isInGalleryMode) {
                    denyRaiseHand();
                    AGSubChannel.getInstance().muteSubChannelRemoteAudioStreamExceptSpecialUid(currentPgmUid, false);
                    // Restoring sub-channel audio unmutes every source, so the other output
                    // sources are muted again right after.
                    muteExternalPartyRemoteUserStream();
                } else if (isInConferenceMode() && AGApi.getInstance().getPartylineRole() == 2) {
                    AGApi.getInstance().setClientRole(2);
                    agPipVideoViewItem.removeVideoView();
                    setPipVideoViewItemVisibility(agPipVideoViewItem, false);
                }
            } else {
                showToast(mContext.getString(R.string.agora_close_private_chat_with_crew));
                adjustUserSetVolumeInPrivateConversation(false);
            }
            //会议模式下提问者关闭私聊后，仍然显示私聊View
            boolean showChannel = isInConferenceMode() && AGApi.getInstance().getPartylineRole() == 3 &&
                    !getVideoMutedStatus(AGApi.getInstance().getLocalUid());
            showPrivateChannelView(showChannel);

            adjustCurrentPgmVolume(isSelfInPrivateConversation);
        } else if (!isInConferenceMode()) {
            if (mUidsList.containsKey(privateRtilCode)) {
                changeMuteStatusInPrivateConversation(privateRtilCode, isInGalleryMode);
            }
            if (mUidsList.containsKey(crewRtilCode)) {
                changeMuteStatusInPrivateConversation(crewRtilCode, false);
            }
        }
        crewRtilCode = -1;
        privateRtilCode = -1;
    }

    /**
     * Only applies while the local user is in a private conversation.
     */
    public void muteExternalAudioStreamInPrivateConversation(String eChannel, int eUid, boolean isMuted) {
        //只有处于私聊的时候才处理。
        if (isSelfInPrivateConversation) {
            AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(eChannel, eUid, isMuted);
        }
    }

    /**
     * No change when already in the requested state. The notice reads the updated mute field, so
     * it matches the applied state.
     */
    public void muteLocalAudioFromRemoteMessage(boolean mute) {
        LogUtils.debug(TAG, "muteLocalAudioFromRemoteMessage: mute status = " + mute);
        if (AGApi.getInstance().ismAudioMuted() == mute) {
            return;
        }

        controlLocalAudioStatus(mute);
        AudioMixer.getInstance().setVolume(mute ? 0.0f : 1.0f);
        showControlMessageDialog(localAudioMuted ? "Host has your microphone off" : "Host has your microphone on", localAudioMuted ? R.drawable.ic_agora_disable_audio_svg : R.drawable.ic_agora_enable_audio_svg, 130);
    }

    /**
     * Only a real change reaches the host camera flow; the "on" case waits for the user's answer.
     */
    public void muteLocalVideoFromRemoteMessage(boolean mute) {
        LogUtils.debug(TAG, "muteLocalVideoFromRemoteMessage: mute status = " + mute);
        if (AGApi.getInstance().ismVideoMuted() == mute) {
            return;
        }

        showHostControlCameraMessageDialog(mute);
    }

    /**
     * Every output source except the current pgm is unsubscribed: Participant and Gallery lose
     * audio and video, PublicSpeaker only video, so the public speaker stays audible. Entries with
     * missing fields or other types are skipped.
     */
    public void muteExternalPartyRemoteUserStream() {
        List<AGJoinPartyResult.OutputSourceBean> outputSourceList = AGApi.getInstance().getOutputSourceList();
        if (outputSourceList == null || outputSourceList.size() == 0) {
            return;
        }

        //取消订阅其他输出源用户的流。
        for (AGJoinPartyResult.OutputSourceBean outputSourceBean : outputSourceList) {
            String externalChannelId = outputSourceBean.getPartyCode();
            String sourceType = outputSourceBean.getSourceType();
            Integer externalUid = outputSourceBean.getRtilCode();

            if (TextUtils.isEmpty(externalChannelId) || TextUtils.isEmpty(sourceType) ||
                    externalUid == null || externalUid == currentPgmUid) {
                continue;
            }

            switch (sourceType) {
                case "Participant":
                case "Gallery":
                    AGSubChannel.getInstance().muteSubChannelRemoteAudioStream(externalChannelId, externalUid, true);
                    AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(externalChannelId, externalUid, true);
                    break;
                case "PublicSpeaker":
                    AGSubChannel.getInstance().muteSubChannelRemoteVideoStream(externalChannelId, externalUid, true);
                    break;
            }
        }
    }

    /**
     * The first entry whose code equals the uid wins; null if none or the list is empty.
     */
    public String findSourceTypeByOutputUid(Integer sourceUid) {
        List<AGJoinPartyResult.OutputSourceBean> outputSourceList = AGApi.getInstance().getOutputSourceList();
        if (sourceUid == null || outputSourceList == null || outputSourceList.size() == 0) {
            return null;
        }

        for (AGJoinPartyResult.OutputSourceBean bean : outputSourceList) {
            if (sourceUid.equals(bean.getRtilCode())) {
                return bean.getSourceType();
            }
        }
        return null;
    }

    /**
     * Removes every entry of that type through the iterator, which avoids a
     * ConcurrentModificationException while looping.
     */
    public void deleteSourceFromOutputList(String sourceType) {
        List<AGJoinPartyResult.OutputSourceBean> outputSourceList = AGApi.getInstance().getOutputSourceList();
        if (outputSourceList == null || outputSourceList.size() == 0 || TextUtils.isEmpty(sourceType)) {
            return;
        }
        LogUtils.debug(TAG, "deleteSourceFromOutputList: sourceType = " + sourceType);
        Iterator<AGJoinPartyResult.OutputSourceBean> iterator = outputSourceList.iterator();
        while (iterator.hasNext()) {
            AGJoinPartyResult.OutputSourceBean sourceBean = iterator.next();
            if (sourceBean.getSourceType().equals(sourceType)) {
                iterator.remove();
            }
        }
    }

    /**
     * The argument is only logged; each complete entry in the output list is applied.
     */
    public void setRoleInGalleryMode(Integer rtilCode) {
        LogUtils.debug(TAG, "setRoleInGalleryMode: roleRtilCode = " + rtilCode);

        List<AGJoinPartyResult.OutputSourceBean> outputSourceList = AGApi.getInstance().getOutputSourceList();
        if (outputSourceList == null || outputSourceList.size() == 0) {
            return;
        }

        for (AGJoinPartyResult.OutputSourceBean outputSourceBean : outputSourceList) {
            String eChannel = outputSourceBean.getPartyCode();
            String role = outputSourceBean.getSourceType();
            String roleName = outputSourceBean.getNickName();
            Integer eUid = outputSourceBean.getRtilCode();

            if (TextUtils.isEmpty(eChannel) || TextUtils.isEmpty(role) || eUid == null) {
                continue;
            }

            setRoleInGalleryMode(role, roleName, eChannel, eUid);
        }
    }

    /**
     * @param role            当前角色。
     * @param broadcasterName 角色的名称。
     * @param eChannel        频道id。
     * @param eUid            用户id。
     */
    public void setRoleInGalleryMode(String role, String broadcasterName, String eChannel, Integer eUid) {
        LogUtils.debug(TAG, "setRoleInGalleryMode: role= " + role + ",roleName=" + broadcasterName + ",channelId=" + eChannel + ",rtilCode=" + eUid);
        if (TextUtils.isEmpty(role) || TextUtils.isEmpty(eChannel) || eUid == null) {
            return;
        }

        if (eUid.intValue() == AGApi.getInstance().getLocalUid()) {
            if (role.equals(galleryRole)) {
                LogUtils.error(TAG, "setRoleInGalleryMode: ignore repeated message!!!");
                return;
            }
            galleryRole = role;
            galleryRoleParty = eChannel;
            AGApi.getInstance().leaveChannelWithoutReset();
        }

        if ("Participant".equals(role)) {
            broadcasterNickName = broadcasterName;
        } else if ("PublicSpeaker".equals(role)) {
            publicSpeakerNickName = broadcasterName;
        }

        if ("Participant".equals(galleryRole)) {
            setSharingScreenNameVisibility(true, mContext.getString(R.string.agora_broadcaster_message));
        } else if ("PublicSpeaker".equals(galleryRole)) {
            setSharingScreenNameVisibility(true, mContext.getString(R.string.agora_public_speaker_message));
        } else if (!TextUtils.isEmpty(publicSpeakerNickName)) {
            setSharingScreenNameVisibility(true, String.format(mContext.getString(R.string.agora_participant_message), publicSpeakerNickName));
        }
    }

    /**
     * The source is removed from the list even when the code is null. For the local user the
     * channel is unpublished before `galleryRoleParty` is cleared, because
     * `unpublishStreamInExternalChannel` reads it. The pip returns to item size.
     */
    public void cancelSetRoleInGalleryMode(String sourceType, Integer rtilCode) {
        LogUtils.debug(TAG, "cancelSetRoleInGalleryMode: rtilCode=" + rtilCode);

        deleteSourceFromOutputList(sourceType);
        if (rtilCode == null) {
            return;
        }

        if ("Participant".equals(sourceType)) {
            broadcasterNickName = null;
        } else if ("PublicSpeaker".equals(sourceType)) {
            publicSpeakerNickName = null;
        }

        if (rtilCode.intValue() == AGApi.getInstance().getLocalUid()) {
            if (galleryRole == null) {
                LogUtils.error(TAG, "cancelSetRoleInGalleryMode: ignore repeated message!!!");
                return;
            }
            unpublishStreamInExternalChannel();
            resizeVideoViewItem(agPipVideoViewItem, agoraViewItemWidth, agoraViewItemHeight);
            galleryRole = null;
            galleryRoleParty = null;
            setSharingScreenNameVisibility(false, null);
        } else if (TextUtils.isEmpty(publicSpeakerNickName)) {
            setSharingScreenNameVisibility(false, null);
        }
    }

    public void setEnableFreeTalk(boolean enable) {
        mEnableFreeTalk = enable;
    }

    /**
     * Enabling free talk unmutes every remote user and shows the banner; disabling mutes them and
     * hides it.
     */
    public void setFreeTalkInGalleyMode(boolean enable) {
        setEnableFreeTalk(enable);
        setSharingScreenNameVisibility(enable, enable ? mContext.getString(R.string.agora_public_speaker_message) : null);
        for (Integer uid : mUidsList.keySet()) {
            if (uid == AGApi.getInstance().getLocalUid()) {
                continue;
            }
            AGApi.getInstance().setRemoteAudioMuted(uid, !enable);
        }
    }

    /**
     * 在外部频道中推流。
     */
    public void publishStreamInExternalChannel() {
        LogUtils.debug(TAG, "publishStreamInExternalChannel: ");
        AGSubChannel.getInstance().setSubChannelClientRole(channelMode == 13 ? externalOutputParty : galleryRoleParty, 1);
    }

    /**
     * 停止在外部频道中推流。
     */
    public void unpublishStreamInExternalChannel() {
        LogUtils.debug(TAG, "unpublishStreamInExternalChannel: ");
        AGSubChannel.getInstance().setSubChannelClientRole(channelMode == 13 ? externalOutputParty : galleryRoleParty, 2);
    }

    /**
     * 延迟重新设置本地音视频状态。
     */
    public void delayToRefreshAVStatus(long delayMillis) {
        postDelayed(() -> {
            if (!AGApi.getInstance().ismAudioMuted()) {
                AGApi.getInstance().setmAudioMuted(true);
                AGApi.getInstance().setmAudioMuted(false);
            } else {
                AGApi.getInstance().setmAudioMuted(true);
            }
            if (!AGApi.getInstance().ismVideoMuted()) {
                AGApi.getInstance().setmVideoMuted(true);
                AGApi.getInstance().setmVideoMuted(false);
            } else {
                AGApi.getInstance().setmVideoMuted(true);
            }
        }, delayMillis);
    }

    /**
     * Local call state is cleared first, and the private conversation is closed with the current
     * crew code so the gallery check passes. The leave is reported with code 3, name queries stop
     * before the channel is left, and chat is torn down last.
     */
    public void onLeaveChannel() {
        externalOutput = false;
        externalOutputParty = null;
        mOutputSourceType = null;
        galleryRoleParty = null;
        galleryRole = null;
        questionSpeakerUid = -1;
        speakerUid = -1;
        shareScreenUid = -1;
        if (mMixAudio) {
            onRemoveMixAudio();
        }
        if (mEnableFreeTalk) {
            setEnableFreeTalk(false);
            setSharingScreenNameVisibility(false, null);
        }
        agVideoViewItem1.removeCallbacks(enterPipRunnable);
        mUidsList.clear();
        mShowUidsMap.clear();

        hasShownToast = false;
        totalPages = 1;
        currentPage = 1;

        resetMainView();
        setCurrentPgmUid(-1);
        // The user maps are already empty here, so only the membership branch of the close has
        // effect.
        closePrivateConversation(crewRtilCode);
        reportLocalStatus(3);
        cancelRaiseHand();

        AGRenameDialogManager.getInstance().stopQueryPartylineNickName();
        AGApi.getInstance().leaveChannel();
        hideControlMessageDialog();
        hideHostControlCameraMessageDialog();
        destroyRtmChatDialog();
    }

    /**
     * Does nothing until a name is known. The local name is persisted and gets " (me)". With video
     * off the name goes on the user's tile or pip overlay. With video on, the role decides:
     * speaker label, questioner overlays, a grid tile for non-crew users in common mode, or
     * otherwise the private channel view.
     */
    public void showNickName(AGVideoViewItemBean viewItemBean) {
        if (viewItemBean == null) {
            return;
        }
        int uid = viewItemBean.getUid();
        String nickName = viewItemBean.getNickName();
        LogUtils.debug(TAG, "showNickName: name = " + nickName + ", rtilCode = " + uid);

        AGVideoViewItem item = mShowUidsMap.get(uid);
        if (!TextUtils.isEmpty(nickName)) {
            if (uid == AGApi.getInstance().getLocalUid()) {//保存本地Nickname。
                localNickName = nickName;
                nickName = nickName + " (me)";
                SharedPrefs.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putString2("PARTYLINE_NICKNAME", localNickName);
            }
            if (viewItemBean.isVideoMuted()) {
                if (isSwitchPipMode) {//小画面的显示。
                    if (uid == AGApi.getInstance().getLocalUid()) {
                        agPipVideoViewItem.showNickName(nickName, agoraViewItemWidth * 3 / 5);
                    } else if (uid == questionSpeakerUid) {//提问主持人
                        agQuestionerVideoViewItem.showNickName(nickName, agoraViewItemWidth * 3 / 5);
                    } else if (item != null) {
                        item.showNickName(nickName, agoraViewItemWidth * 3 / 5);
                    }
                } else if (item != null) {
                    item.showNickName(nickName, agoraViewItemWidth * 3 / 5);
                }
            } else {
                if (uid == speakerUid) {
                    if (currentPgmUid == speakerUid && speakerUid != -1) {
                        setSpeakerNameVisibility(true, nickName);
                    } else if (currentPgmUid == shareScreenUid && shareScreenUid != -1) {
                        setSharingScreenNameVisibility(true, nickName);
                    }
                } else if (uid == questionSpeakerUid) {//提问主持人
                    if (questionSpeakerUid == AGApi.getInstance().getLocalUid()) {
                        agPipVideoViewItem.showNickName(nickName, agoraViewItemWidth * 3 / 5);
                        privateViewInPipMode.changeChannelViewVisibility(true, nickName, agoraViewItemWidth * 3 / 5, AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING);
                    } else {
                        agQuestionerVideoViewItem.showNickName(nickName, agoraViewItemWidth * 3 / 5);
                        privateQuestionerView.changeChannelViewVisibility(true, nickName, agoraViewItemWidth * 3 / 5, AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING);
                    }
                } else if (uid != crewRtilCode && isInCommonMode()) {
                    if (isSwitchPipMode && uid == AGApi.getInstance().getLocalUid()) {
                        showPrivateChannelView(isSelfInPrivateConversation);
                    } else if (item != null) {
                        item.showNickName(nickName, agoraViewItemWidth * 3 / 5);
                    }
                } else {
                    boolean showChannel = isSelfInPrivateConversation || agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING || agPublicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE;
                    showPrivateChannelView(showChannel);
                }
            }
        }
    }

    public void updateOrganization(String organization) {
        SharedPrefs.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putString2("PARTYLINE_COMPANY", organization);
    }

    /**
     * Names for uids that have not joined are dropped; `showRenderView` queries them again later.
     */
    public void updateNickName(String nickName, int uid) {
        LogUtils.debug(TAG, "updateNickName: name = " + nickName + ", rtilCode = " + uid);
        AGVideoViewItemBean viewItemBean = mUidsList.get(uid);
        if (viewItemBean == null) {
            return;
        }
        viewItemBean.setNickName(nickName);

        //直接显示最新结果。
        showNickName(viewItemBean);
    }

    /**
     * Keys must be numeric uids; `Integer.parseInt` throws on any other key.
     */
    public void updateQueriedNickName(Map<String, String> nickNameMap) {
        for (Map.Entry<String, String> entry : nickNameMap.entrySet()) {
            String nickName = entry.getValue();
            int uid = Integer.parseInt(entry.getKey());
            updateNickName(nickName, uid);
        }
    }

    /**
     * Implemented by the host to react to hang-up and to the back button.
     */
    public interface OnLeaveChannelListener {
        void onLeave();

        void onSwitchToMainWindow();
    }

    /**
     * Sets `isOnFling` first so `onTouch` skips the tap. Flings within 1000 ms are dropped. Right
     * swipes go back a page and left swipes go forward, with no redraw at the ends: at page 3 of 3
     * a left swipe stays on 3. In pip mode right enters and left exits full screen.
     */
    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            isOnFling = true;
            long curFlingTime = System.currentTimeMillis();
            if (curFlingTime - lastFlingTime < MIN_CLICK_INTERVAL) {
                return false;
            } else {
                lastFlingTime = curFlingTime;
            }

            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            if (distanceX >= FLING_MIN_DISTANCE) {
                if (!isSwitchPipMode) {
                    currentPage--;
                    if (currentPage < 1) {
                        currentPage = 1;
                        return false;
                    }
                    refreshRenderView();
                } else {
                    enterFullScreen();
                }
                LogUtils.debug(TAG, "onFling: swipe from left to right");
            } else if (distanceX <= -FLING_MIN_DISTANCE) {
                if (!isSwitchPipMode) {
                    currentPage++;
                    if (currentPage > totalPages) {
                        currentPage = totalPages;
                        return false;
                    }
                    refreshRenderView();
                } else {
                    exitFullScreen();
                }
                LogUtils.debug(TAG, "onFling: swipe from right to left");
            }

            return true;
        }
    }

    /**
     * `GestureDetector` gives the distance as previous minus current, so dragging up raises the
     * volume by 0.1 per pixel: 50 plus 40 px gives 54. The result is clamped to 0 to 100 and
     * truncated, so a move under 10 px in one event is dropped.
     */
    private class CustomScrollListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            LogUtils.debug(TAG, "onScroll: ");
            if (startTrackingTouch) { //正在拖动SeekBar时不处理
                return false;
            }

            float volume = (float) (adjustPgmVolumeSeekBar.getProgress() + (distanceY * 0.10));
            if (volume >= 100f) {
                volume = 100f;
            } else if (volume <= 0f) {
                volume = 0f;
            }

            adjustPgmVolumeSeekBar.setProgress((int) volume);
            return true;
        }
    }

}
