package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.createparty.CreatePartyLineRequest;
import com.gardario.android.anywhere.component.HorizontalSafetyGuideLine;
import com.gardario.android.anywhere.component.SafetyZoneView;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class AGVideoViewContainer.
 */
public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener,
    View.OnTouchListener, RtmEventHandler.RtmMessageListener , ILoginView, IUnReadView, ISearchView,
    AGDynamicLayout.OnDynamicLayoutListener , AGVideoViewItem.OnShowCenterNickName{

    private ImageView ivSwitchCamera;
    private ImageView ivTalkBack;
    private ImageView ivScreenShareControl;
    private ConstraintLayout endCallLayout;
    private ConstraintLayout muteLocalAudioLayout;
    private ConstraintLayout mixAudioLayout;
    private ConstraintLayout chatImageLayout;
    private ConstraintLayout talkBackLayout;
    private ConstraintLayout markLayout;
    private ConstraintLayout pushSteamLayout;
    private ConstraintLayout micControlLayout;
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
    private AGVideoViewItem agLocalVideoViewItem;
    private AGVideoViewItem agPipVideoViewItem;
    private AGVideoViewItem agQuestionerVideoViewItem;

    /** The view list. */
    private List<AGVideoViewItem> mViewItemList = new ArrayList<AGVideoViewItem>();

    /** The context. */
    private Context mContext;

    /** The video info list. */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections
            .synchronizedMap(new LinkedHashMap<Integer, AGVideoViewItemBean>());

    /**
     * Uids currently on screen mapped to the item showing them. The map is synchronized and keeps
     * insertion order.
     */
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections
            .synchronizedMap(new LinkedHashMap<Integer, AGVideoViewItem>());

    /**
     * Time of the last accepted tap, in milliseconds.
     */
    private long lastTouchViewTime = 0;

    private ConstraintLayout mAgoraContainer;
    private ConstraintLayout leftControlParentLayout;
    private ConstraintLayout rightControlParentLayout;

    private SafetyZoneView mSafetyZone;
    private HorizontalSafetyGuideLine mHorizontalGuideLine;

    private Runnable mSafetyRunnable;
    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    private View horizontal_line_1;

    /** current page **/
    private int currentPage = 1;

    /**
     * -1 means no code has been set.
     */
    private int privateRtilCode = -1;
    private int crewRtilCode = -1;
    /**
     * -1 means there is no question speaker; cancelQuestionSpeaker restores it.
     */
    private int questionSpeakerUid = -1;
    private boolean isShowingPgm = false;
    private boolean isShowingSafetyArea = false;
    private boolean isSwitchPipMode = false;
    private boolean isOnFling = false;
    private boolean isOnScaling = false;
    private boolean isOnScrolling = false;
    private boolean isSelfInPrivateConversation = false;
    private boolean isSwitchingParty = false;

    private boolean localVideoMuted = false;
    private boolean localAudioMuted = false;
    private boolean isSpeakerphoneOn = true;
    private boolean mEnableTalkBackFeature = false;
    private boolean mLocalTalkBackStatus = false;

    private String localNickName;

    private AGPublicTalkingStatus agPublicTalkingStatus = AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_INITIAL;
    private AGWaitingDialog agWaitingDialog;
    private String mStreamCount;
    private AGLazyAudioPrompt agLazyAudioPrompt;
    private boolean isInGlobalMute;
    private boolean isInGlobal;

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
}
