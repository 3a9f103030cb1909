package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Constraints;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.models.MemberBean;
import com.gardario.android.anywhere.agora.chat.models.QueryPrivateChatResult;
import com.gardario.android.anywhere.agora.chat.presenters.GetUnReadPresenter;
import com.gardario.android.anywhere.agora.chat.presenters.LoginPresenter;
import com.gardario.android.anywhere.agora.chat.presenters.SearchPresenter;
import com.gardario.android.anywhere.agora.chat.utils.RtmClientManager;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.chat.views.RtmChatDialog;
import com.gardario.android.anywhere.agora.flipvideo.QueryFlipVideoBean;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AGVideoViewContainer extends ConstraintLayout implements
        View.OnClickListener, View.OnTouchListener ,
        RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView,
        AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {

    private Context mContext;

    private OnLeaveChannelListener mOnLeaveChannelListener;

    /**
     * Insertion order is kept. Single calls are synchronized, but iterating over these maps
     * requires holding the map's lock.
     */
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<Integer, AGVideoViewItemBean>());
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<Integer, AGVideoViewItem>());
    /**
     * Maps an initiator uid to its private chat recipients. Lists hold no duplicates and are never
     * left empty. Unlike the two maps above, this map is not synchronized.
     */
    private final Map<Integer, List<Integer>> mPrivateChatMap = new HashMap<>();

    //record private channel, 记录私聊频道 rtilCode
    private int privateRtilCode = -1;
    //记录 crew 的 rtilCode
    private int crewRtilCode = -1;
    //speaker rtilCode
    private int speakerUid = -1;
    //questioner uid
    private int questionSpeakerUid = -1;
    private boolean isShowingPgm = false;
    //只有私聊 of ads 或者 rds 才显示 【 with the dispatcher 】
    private boolean hasShownPrivateChatMessage = false;
    //是否进入PIP模式
    private boolean isSwitchPipMode = false;
    //self 是否在私聊频道
    private boolean isSelfInPrivateConversation = false;

    private boolean lockPrivateTextChat;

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

    private boolean isInGalleryMode = false;

    private String externalOutputParty;

    private RtmEventHandler mRtmEventHandler;
    private RtmChatDialog rtmChatDialog;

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

    private AGVideoViewItem agVideoViewItem1;
    private List<AGVideoViewItem> mViewItemList = new ArrayList<>();

    private boolean isDeviceInPortraitMode;

    private AGVideoViewItem agPipVideoViewItem;

    private AGDirectionPrompt agDirectionPrompt;

    //slot 7 用于 pgm & epgm
    private AGVideoViewItem agVideoViewItem7;

    //登机模式下,isOpenIntercomPrivateChat相当于 common模式下的 crew
    private AGIntercomPrivateChatPrompt agIntercomPrivateChatPrompt;
    private AGVideoViewItem agQuestionerVideoViewItem;
    private AGVideoViewItem agSpeakerVideoViewItem;

    //UID FULLSCREEN
    private AGVideoViewItem agFullScreenVideoViewItem1;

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

    private boolean isHasGLMainWindow;

    public void showToast(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private int globalFullScreen;
    private boolean isOpenAudioMatrix;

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

    private boolean mFullScreenLock;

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
}
