package com.gardario.android.anywhere.agora;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.system.EventBusHolder;
import com.gardario.android.anywhere.agora.audiomatrix.AudioMatrixRequest;
import com.gardario.android.anywhere.agora.audiomatrix.responsebean.MuteInfoBean;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;
import com.gardario.android.anywhere.agora.chat.views.ISearchView;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;
import com.gardario.android.anywhere.agora.commentator.HttpRequestApi;
import com.gardario.android.anywhere.agora.commentator.PartylineTalkbackStatus;
import com.gardario.android.anywhere.model.BehaviorBean;

import app.util.LogUtil;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.NamedValue;
import app.ui.WaitingDialog;

public class AGVideoViewContainer extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener, RtmEventHandler.RtmMessageListener, ILoginView, IUnReadView, ISearchView, AGDynamicLayout.OnDynamicLayoutListener, AGVideoViewItem.OnShowCenterNickName {
    private AGVideoViewItem agFullScreenVideoViewItem1;
    private AGVideoViewItem agFullScreenVideoViewItem2;

    private Context mContext;

    private final Map<Integer, AGVideoViewItem> mShowUidsMap = Collections.synchronizedMap(new LinkedHashMap<>());
    private final WaitingDialog myProgressDialog;

    private boolean isOpenAudioMatrix;
    private boolean isOpenCustomizeAudioMatrix;
    private AudioMatrixRequest audioMatrixRequest;

    private OnLeaveChannelListener mOnLeaveChannelListener;

    private long lastFlingTime = 0;
    private SeekBar adjustPgmVolumeSeekBar;
    private boolean isLongPressTriggered = false;

    private int currentPage = 1; // start from 1
    private int totalPages = 1;

    private int privateRtilCode = -1;
    private int crewRtilCode = -1;
    private boolean startTrackingTouch = false;

    private boolean isSwitchPipMode = false;
    private boolean isOnFling = false;
    private boolean isOnScaling = false;
    private boolean isOnScrolling = false;
    private boolean isSelfInPrivateConversation = false;
    private boolean localAudioMuted = false;

    private PartylineTalkbackStatus talkbackStatus = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_ALL;

    private Activity mActivity;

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

    public interface OnLeaveChannelListener {
        void onLeave(int rtilCode);

        void onPushStreamClick();

        void onMarkClick();

        void onControlScreenShare();

        void onRefreshAudioIcon();

        void onHostEndParty(String type, boolean fromHost);

        void onHostDelete();

        void onSwitchToMainWindow();
    }
}
