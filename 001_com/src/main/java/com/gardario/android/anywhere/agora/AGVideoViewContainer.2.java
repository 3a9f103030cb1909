package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.gardario.android.anywhere.agora.commentator.HttpRequestApi;
import com.gardario.android.anywhere.agora.commentator.PartylineTalkbackStatus;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频通话信息展示View
 *
 */
public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener,
        View.OnTouchListener, RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView,
        AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {

    private Context mContext;
    private GridLayout agoraVideoLayout;
    private TextView textView_streamCount;
    private TextView tvLiveStatus;
    private TextView tvVoipStatus;
    private TextView tvOnAirStatus;

    private TextView tvSpeakerName;
    private TextView tvSharingScreenName;
    private TextView tvOutputSource;
    private ImageView ivEndCall;
    private ImageView ivMuteLocalVideo;
    private ImageView ivMuteLocalAudio;
    private ImageView ivSwitchCamera;
    private ImageView ivMutePgmAudio;
    private ImageView ivRaiseHand;
    private ImageView ivControlSpeaker;
    private ImageView ivGoBack;
    private ImageView ivFullScreen;
    private ImageView ivFullScreenInPipMode;
    private ImageView ivMixAudio;
    private ImageView ivChat;
    private ImageView ivTalkBack;
    private ImageView ivMark;
    private ImageView ivPushSteam;
    private ImageView ivMicControl;
    private ImageView ivScreenShareControl;
    private ImageView ivTalkbackCoord;
    private ImageView ivTalkbackGroup;
    private ImageView ivEndCallLeft;
    private ImageView ivChatLeft;

    private ConstraintLayout endCallLayout;
    private ConstraintLayout muteLocalVideoLayout;
    private ConstraintLayout muteLocalAudioLayout;
    private ConstraintLayout switchCameraLayout;
    private ConstraintLayout raiseHandLayout;
    private ConstraintLayout controlSpeakerLayout;
    private ConstraintLayout goBackLayout;
    private ConstraintLayout sharingScreenNameLayout;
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

    private AGVideoViewItem agVideoViewItem1;
    private AGVideoViewItem agVideoViewItem2;
    private AGVideoViewItem agVideoViewItem3;
    private AGVideoViewItem agVideoViewItem4;
    private AGVideoViewItem agVideoViewItem5;
    private AGVideoViewItem agVideoViewItem6;
    private AGVideoViewItem agVideoViewItem7;
    private AGVideoViewItem agPipVideoViewItem;
    private AGVideoViewItem agQuestionerVideoViewItem;
    private AGVideoViewItem agSpeakerVideoViewItem;
    /**
     * This list holds the video items currently in use. After initView it is the same object as
     * mDefaultViewItemList.
     */
    private List<AGVideoViewItem> mViewItemList = new ArrayList<>();
    /**
     * This list holds the seven grid items in fixed order, from item 1 to item 7.
     */
    private final List<AGVideoViewItem> mDefaultViewItemList = new ArrayList<>();

    // 主时播首页的总内view
    private ConstraintLayout mAgoraContainer;
    // 主时播首页的主播放widow
    private ConstraintLayout mMainWindowLayout;
    // 左边控制栏的总内容view
    private ConstraintLayout leftControlParentLayout;
    // 右边控制栏的总内容view
    private ConstraintLayout rightControlParentLayout;
    // 视频控制view
    private ScrollView mAgoraLeftControlLayout;
    private ScrollView mAgoraRightControlLayout;
    private View leftControlLayoutCoverView;
    private View rightControlLayoutCoverView;
    // 调整pgm音量dialog和seekbar
    private ConstraintLayout mAdjustPgmVolumeLayout;
    private SeekBar adjustPgmVolumeSeekBar;
    // 当前页的pgm音量
    private int currentPgmVolume = 0;
    // 是否正在拖动pgm音量seekbar
    private boolean startTrackingTouch = false;
    private GestureDetector mDetector;
    private GestureDetector scrollDetector;
    private GestureDetector longPressDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * The width is in pixels, taken from the control layout width dimension.
     */
    private int agoraControlLayoutWidth;
    // 是否是长按
    private boolean isLongPressTriggered = false;
    // 当前的页数
    private int currentPage = 1;
    // 本地用户是被静音，默认未被静音
    private boolean localAudioMuted = false;
    // 水平线
    private View horizontal_line_1;
    private AGWaitingDialog agWaitingDialog;
    // 自定义长按事件，以此来判断长按的按键是那个
    private CustomLongPressListener customLongPressListener;
    // 用来判断当前长按的是哪个按钮，默认是对全体按钮
    private PartylineTalkbackStatus talkbackStatus = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_ALL;
    // 顺时针旋转180度动画
    private Animation clockWiseRotate;
    // 逆时针旋转180度动画
    private Animation antiClockWiseRotate;
    // 方向提示view
    private AGDirectionPrompt agDirectionPrompt;
    // 懒人提词view
    private AGLazyAudioPrompt agLazyAudioPrompt;
    // 专线聊天提示view
    private AGIntercomPrivateChatPrompt agIntercomPrivateChatPrompt;

    private AudioMatrixRequest audioMatrixRequest;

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

}
