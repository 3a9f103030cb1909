package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.commentator.PartylineTalkbackStatus;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import app.ui.SettingPanelView;

public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener,
        RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener,
        AGVideoViewItem.OnShowCenterNickName {
    /**
     * 声明视图元素
     */
    private AGVideoViewItem agVideoViewItem1, agVideoViewItem7, agLocalVideoViewItem,
            agSpeakerVideoViewItem, agQuestionerVideoViewItem, agPipVideoViewItem;
    private List<AGVideoViewItem> mViewItemList = new ArrayList<>();
    private final List<AGVideoViewItem> mDefaultViewItemList = new ArrayList<>();
    private AGDynamicLayout agDynamicLayout;
    private ImageView ivFullScreenInPipMode;
    private SeekBar adjustPgmVolumeSeekBar;
    private TextView tvOutputSource;
    /**
     * 声明工具
     */
    private AGDirectionPrompt agDirectionPrompt;
    /**
     * 声明变量
     */
    private Animation clockWiseRotate;
    private Context mContext;
    //Key-->uid   Value-->AGVideoViewItemBean
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());
    //Key-->uid   Value-->AGVideoViewItem  顺序展示
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private OnLeaveChannelListener mOnLeaveChannelListener;
    private int currentPage = 1, currentSwitchUid1 = -1, currentSwitchUid2 = -1, currentPgmVolume = 0;
    private int crewRtilCode = -1;
    private int managerRtilCode = -1;
    private int speakerUid = -1; //演讲者uid
    private int questionSpeakerUid = -1;
    private int shareScreenUid = -1;
    private boolean hasShownToast, isShowingSafetyArea, isSwitchPipMode, isInGalleryMode, localVideoMuted, localAudioMuted,
            enterFullScreenMode, mEnableTalkBackFeature, mEnableFreeTalk;
    private String mOutputSourceType, localNickName;
    private boolean mCurRotated, isDeviceInPortraitMode;
    private boolean isShowingPgm = false, isHasGLMainWindow;
    private boolean isInGlobal, isOpenAudioMatrix;
    private int globalFullScreen;
    private boolean mFullScreenLock;
    private List<AGJoinPartyResult.PbpSource> outputSourceInfoList;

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
            if (!AGApi.getInstance().ismVideoMuted() && ((View) (agPipVideoViewItem)).getVisibility() == View.VISIBLE) {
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
                boolean needMuted0 = !isInCommonMode() || mShowUidsMap.size() >= getVideoItemsPerPage();
                ((View) (AGVideoViewContainer.this)).postDelayed(() -> AGApi.getInstance().setRemoteVideoMuted(uid, needMuted0), 500L);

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
            ((View) agVideoViewItem1).post(enterPipRunnable);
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
                    if (AppConfig.enableRotation && SettingPanelView.currentCameraIndex == 1) {
                        ((View) (AGVideoViewContainer.this)).postDelayed(() -> startRotateAnimation(item, clockWiseRotate), 500L);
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

}
