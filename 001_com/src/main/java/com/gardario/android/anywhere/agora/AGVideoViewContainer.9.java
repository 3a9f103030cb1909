package com.gardario.android.anywhere.agora;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener, RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {
    private AGVideoViewItem agVideoViewItem1;
    private AGVideoViewItem agVideoViewItem7;
    private Context mContext;
    private final Map<Integer, AGVideoViewItemBean> mUidsList = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private int agoraViewItemWidth;
    private int agoraViewItemHeight;
    private int currentPage = 1;
    private int totalPages = 1;
    private int currentSwitchUid1 = -1;
    private int crewRtilCode = -1;//私密对话对方视频
    private int speakerUid = -1;//当前说话人uid
    private int questionSpeakerUid = -1;//当前提问者uid
    private int shareScreenUid = -1;//当前共享屏幕的uid
    private boolean isShowingPgm = false;
    private boolean isSwitchPipMode = false;
    private boolean isSelfInPrivateConversation = false;
    private boolean isInGalleryMode = false;
    private boolean localAudioMuted = false;
    private boolean externalOutput = false;

    private AGVideoViewItem agLocalVideoViewItem;

    private AGVideoViewItem agPipVideoViewItem;
    private AGVideoViewItem agSpeakerVideoViewItem;
    private AGVideoViewItem agQuestionerVideoViewItem;

    private String externalOutputParty;
    private String mOutputSourceType;
    private List<AGJoinPartyResult.PbpSource> outputSourceInfoList;
    private boolean isInGlobalMute;
    private boolean isInGlobal;
    private String cancelOutputSource;
    private int cancelRtilCode;
    private boolean isHasGLMainWindow;
    private Integer commonMainWinId = -1;
    private final List<AGVideoViewItemBean> mGlobalCacheMainWinList = new ArrayList<>();//主窗口缓存列表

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
        if (((View) agSpeakerVideoViewItem).getVisibility() == View.VISIBLE) {
            agSpeakerVideoViewItem.changeAudioOnlyPreviewVisibility(start);
        }

        if (((View) agQuestionerVideoViewItem).getVisibility() == View.VISIBLE) {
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
            ((View) agVideoViewItem1).setVisibility(View.VISIBLE);
            ((View) agVideoViewItem7).setVisibility(View.VISIBLE);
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
            ((View) agVideoViewItem1).setVisibility(View.VISIBLE);
            ((View) agVideoViewItem7).setVisibility(View.GONE);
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
            if (((View) agVideoViewItem7).getVisibility() == View.GONE) {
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
        if (((View) agPipVideoViewItem).getVisibility() == View.VISIBLE) {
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
        if (agLocalVideoViewItem != null && agLocalVideoViewItem.getVisibility() == View.VISIBLE) {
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
}
