package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.system.EventBusHolder;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.chat.views.RtmChatDialog;
import com.gardario.android.anywhere.agora.createparty.CreatePartyLineRequest;

import app.util.SingletonHelper;
import app.util.LogUtil;
import app.util.SpUtil;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import app.ui.SettingPanelView;

import org.webrtc.voiceengine.WebRtcAudioTrack;

import app.camera.CameraController2;

/**
 * Party-line screen that owns the video tiles and control buttons, routes their clicks and keeps
 * the local mute, speaker, talkback and raise-hand state in step with AGApi.
 */
public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener, RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {
    private Context mContext;
    private AGVideoViewItem agPipVideoViewItem;
    private GridLayout agoraVideoLayout;
    private int agoraControlLayoutWidth;
    private int agoraViewItemWidth;
    private int agoraViewItemHeight;
    private int agoraControlViewItemHeight;
    /**
     * Keyed by uid; LinkedHashMap keeps join order, and iterating a synchronizedMap still needs a
     * manual synchronized block on the map.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections
            .synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections
            .synchronizedMap(new LinkedHashMap<>());
    /**
     * Each control keeps its own last-accepted click time, so a fast tap on one button never
     * blocks another.
     */
    private long lastClickMuteVideoTime = 0;
    private long lastClickMuteAudioTime = 0;
    private long lastSwitchCameraTime = 0;
    private long lastControlSpeakerTime = 0;
    private long lastClickGoBackTime = 0;
    private long lastClickFullScreenTime = 0;
    private long lastClickTalkBackTime = 0;
    private OnLeaveChannelListener mOnLeaveChannelListener;
    private SeekBar adjustPgmVolumeSeekBar;

    /**
     * -1 means no uid is in that slot.
     */
    private int currentSwitchUid1 = -1;
    private int currentSwitchUid2 = -1;
    private int currentPgmVolume = 0;
    private boolean isSelfInPrivateConversation = false;
    private boolean localVideoMuted = false;
    private boolean localAudioMuted = false;
    private boolean isSpeakerphoneOn = true;
    private boolean enterFullScreenMode = false;

    private boolean mLocalTalkBackStatus = false;
    private boolean lockPublicTextChat;
    private boolean lockPrivateTextChat;
    private AGPublicTalkingStatus agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
    private TextView tvLiveStatus, tvVoipStatus, tvOnAirStatus;
    private ImageView ivEndCall, ivControlSpeaker, ivEndCallLeft;
    private PartyLineEndDialog partyLineEndDialog;
    private RtmChatDialog rtmChatDialog;
    private Animation clockWiseRotate, antiClockWiseRotate;
    private boolean mCurRotated;
    private boolean isInGlobalMute;
    private boolean mFullScreenLock;
    private boolean endPartyByRemoteCmd = false;

    public interface OnLeaveChannelListener {
        void onLeave(int code);

        void onSwitchToMainWindow();

        void onHostDelete();

        void onMarkClick();

        void onPushStreamClick();

        void onHostEndParty(String message, boolean notify);

        void onControlScreenShare();

        void onRefreshAudioIcon();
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
                if (AppConfig.reverseCameraRotation && SettingPanelView.currentCameraIndex == 1) {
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
            // Only the initial and in-queue states react; a tap in any other state does nothing.
            switch (agPublicTalkingStatus) {
                case PUBLIC_TALKING_STATUS_INITIAL:
                    raiseHand();
                    break;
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
            SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putBoolean2("PARTYLINE_SPEAKER_STATUS", isSpeakerphoneOn);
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
        SpUtil.getInstance("PARTYLINE_PREF", Context.MODE_PRIVATE).putBoolean2("PARTYLINE_AUDIO_STATUS", !localAudioMuted);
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
}
