/*
 * A partyline tile that hosts one participant's video TextureView and overlays status icons, a
 * corner nickname, a centered nickname and a private-channel panel. Callers attach a video with
 * showVideoView, give the size with setViewSize, and feed pinch and drag gestures into onScale and
 * onScroll. Those gestures update the shared zoom and pan state, which is clamped and applied to
 * the TextureView as a matrix. rotateViews repositions and spins every overlay for the device
 * rotation, sets the video's rotation, and records the orientation that rotateNickName and the
 * channel-view nickname logic read later.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.commentator.PartylineTalkbackStatus;

import app.util.DensityUtils;
import app.util.FrameProcessor;
import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Layout state is shared between the rotation, nickname and zoom paths. rotateViews must run
 * before the nickname helpers can see the current orientation, and setViewSize must run before
 * zoom clamping is meaningful.
 */
public class AGVideoViewItem extends RelativeLayout {
    private static final String TAG = "AGVideoViewItem";

    private ViewGroup viewGroup;
    private ImageView ivSound;
    private ImageView ivVideo;
    private ImageView ivNetwork;
    private TextureView surfaceView;
    private TextView tvNickName;
    private TextView tvCenterNickName;
    private TextView tvAudioOnlyPreview;
    private ImageView muteIcon;
    private ImageView ivGroupTalk;
    private ImageView ivTalkbackStatus;
    private AGPrivateChannelView privateChannelView;

    private OnClickChangeNickName onClickChangeNickName;
    private OnShowCenterNickName onShowCenterNickName;
    /**
     * Stays 0 until showVideoView assigns it, and rotateNickName does nothing while it is 0.
     */
    private int uid;
    /**
     * Current scale, kept between MIN_SCALE_FACTOR and MAX_SCALE_FACTOR by onScale, and reset to 1
     * when no surface is attached.
     */
    private float zoom = 1f;
    /**
     * Translation in pixels applied after scaling about the view center. checkPan clamps it so
     * scaled content never exposes an edge.
     */
    private PointF pan = new PointF(0, 0);
    /**
     * View midpoint, set by setViewSize. onScale uses it to turn a gesture focus into coordinates
     * relative to the center.
     */
    private PointF center = new PointF(0, 0);
    private int viewWidth;
    private int viewHeight;

    private static final float MIN_SCALE_FACTOR = 1f;
    private static final float MAX_SCALE_FACTOR = 2f;
    /**
     * Delay before rotateNickName runs after the nickname text changes, so the TextView has time
     * to be measured with its new text.
     */
    private static final int DELAY_MILLIS = 100;

    private List<Integer> mICanNotHearOther = new ArrayList<>();
    private List<Integer> mOtherCanNotHearMe = new ArrayList<>();
    private List<Integer> mCanNotHearEachOther = new ArrayList<>();

    /**
     * Pixel sizes converted once in the constructor and reused by rotateViews for icon sizes and
     * margins.
     */
    private final int margin_2_dp;
    private final int margin_4_dp;
    private final int margin_8_dp;
    private final int margin_14_dp;
    private final int margin_16_dp;
    private final int margin_20_dp;
    /**
     * True when the last rotation passed to rotateViews was an odd multiple of 90. Until that call
     * it is false, so the layout is treated as landscape.
     */
    private boolean isPortraitMode;
    /**
     * 当前视频流的旋转角度
     */
    private int curVideoRotation;
    /**
     * Last device rotation in degrees given to rotateViews, such as 0, 90 or -90.
     */
    private int mRotation;

    public AGVideoViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the layout directly to the tile, so the view
        // lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.agora_video_view_item, this);
        viewGroup = view.findViewById(R.id.agora_video_item_layout);
        ivSound = view.findViewById(R.id.iv_agora_sound);
        ivVideo = view.findViewById(R.id.iv_agora_video);
        ivNetwork = view.findViewById(R.id.iv_agora_network);
        tvNickName = view.findViewById(R.id.tv_partyline_nickname);
        tvCenterNickName = view.findViewById(R.id.tv_partyline_center_nickname);
        tvAudioOnlyPreview = view.findViewById(R.id.tv_partyline_audio_only_preview);
        privateChannelView = view.findViewById(R.id.private_channel_view_layout);
        muteIcon = view.findViewById(R.id.iv_mute_icon);
        ivGroupTalk = view.findViewById(R.id.iv_group_talk_mark);
        ivTalkbackStatus = view.findViewById(R.id.iv_agora_talkback_status);

        // Tapping either the corner nickname or the channel panel sends the same change-nickname
        // callback, and does nothing if no listener is set.
        tvNickName.setOnClickListener((v -> {
            if (onClickChangeNickName != null) {
                onClickChangeNickName.onChangeNickName();
            }
        }));
        privateChannelView.setOnClickListener((v -> {
            if (onClickChangeNickName != null) {
                onClickChangeNickName.onChangeNickName();
            }
        }));

        // When the channel panel reports a new name, color and width, both nickname views copy
        // them. The corner one is re-rotated after a delay because its size changes with the text.
        privateChannelView.setOnChannelViewChangedListener((name, textColor, nickNameMaxWidth) -> {
            LogUtil.logInfo(TAG, "onChannelViewChanged: name = " + name + ", width = " + nickNameMaxWidth);
            // 实时更新昵称
            tvNickName.setText(name);
            tvNickName.setTextColor(textColor);
            tvNickName.setMaxWidth(nickNameMaxWidth);
            postDelayed(() -> {
                rotateNickName();
            }, DELAY_MILLIS);
            tvCenterNickName.setText(name);
            tvCenterNickName.setTextColor(textColor);
            tvCenterNickName.setMaxWidth(nickNameMaxWidth);
            controlNicknameVisibilityWhenShowChannelView();
        });

        // DensityUtils converts dp to pixels for the current display, so the margins scale with
        // screen density.
        margin_2_dp = DensityUtils.dpToPx(context, 2f);
        margin_4_dp = DensityUtils.dpToPx(context, 4f);
        margin_8_dp = DensityUtils.dpToPx(context, 8f);
        margin_14_dp = DensityUtils.dpToPx(context, 14f);
        margin_16_dp = DensityUtils.dpToPx(context, 16f);
        margin_20_dp = DensityUtils.dpToPx(context, 20f);
    }

    /**
     * 根据 网络质量状态 选择显示的图标
     *
     * @param quality 网络质量状态
     */
    public void updateNetworkQualityStatus(int quality) {
        // A quality of 3 shows the poor icon, 4 the bad icon, and 5 or 6 the down icon. Any other
        // value hides the icon.
        switch (quality) {
            case 3:
                showNetworkIcon(R.drawable.ic_agora_network_quality_poor_svg, true);
                break;
            case 4:
                showNetworkIcon(R.drawable.ic_agora_network_quality_bad_svg, true);
                break;
            case 5:
            case 6:
                showNetworkIcon(R.drawable.ic_agora_network_quality_down_svg, true);
                break;
            default:
                showNetworkIcon(0, false);
                break;
        }
    }

    /**
     * 显示网络状态图标
     */
    private void showNetworkIcon(int quality, boolean visible) {
        // When the icon is hidden, resource id 0 is passed, which leaves the ImageView with no
        // drawable.
        ivNetwork.setImageResource(quality);
        ivNetwork.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * 显示声音状态图标
     */
    public void showSoundIcon(boolean isMuted, boolean visible) {
        ivSound.setImageResource(isMuted ? R.drawable.ic_agora_disable_audio_svg : R.drawable.ic_agora_sound_svg);
        ivSound.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * 显示/隐藏小窗的视频图标和中间的昵称
     */
    public void showSmallVideoIcon(int uid, boolean visible) {

        // Showing the video-off state shows the centered nickname. Hiding it hides the centered
        // nickname as well.
        ivVideo.setVisibility(visible ? VISIBLE : INVISIBLE);
        // 中间显示用户名称
        tvCenterNickName.setVisibility(visible ? VISIBLE : INVISIBLE);

        // Audio-only mode covers only remote users. The local user's tile still follows the normal
        // video rules.
        boolean isShowOnlyVoice = AGApi.getInstance().isAudioOnlyStarted()
                && uid != AGApi.getInstance().getLocalUid();

        // The corner nickname appears when the centered one is hidden or this is a remote
        // audio-only tile, and only if it has text. For example, with visible false and text "A",
        // it becomes VISIBLE.
        tvNickName.setVisibility(
                (!visible || isShowOnlyVoice) && !TextUtils.isEmpty(tvNickName.getText()) ?
                        VISIBLE : INVISIBLE);

        // A uid of -1 skips the listener, so callers can update the icons without reporting a
        // center-nickname change.
        if (uid != -1 && onShowCenterNickName != null) {
            onShowCenterNickName.onShowCenterNickName(uid, visible);
        }
        controlNicknameVisibilityWhenShowChannelView();
    }

    /**
     * 旋转 nickname
     */
    private void rotateNickName() {
        // Returns before layout when no uid has been assigned yet.
        if (uid == 0) {
            return;
        }

        int width = tvNickName.getWidth();
        int height = tvNickName.getHeight();
        LogUtil.logInfo(TAG, "rotateNickName:  uid = " + uid + ", name = " + tvNickName.getText() + ", width = " + width + ", height = " + height);

        // A zero size means the TextView has not been laid out yet. Rotating now would compute the
        // wrong offset, so the method waits for the delayed call.
        if (width == 0 || height == 0) {
            return;
        }

        // Fresh params drop any alignment rules from the previous orientation, so landscape and
        // portrait rules never stack.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (!isPortraitMode) { // 横屏
            // 重新设置文本的位置   右下角
            params.addRule(ALIGN_PARENT_END);
            params.addRule(ALIGN_PARENT_BOTTOM);
            tvNickName.setBackgroundResource(R.drawable.agora_show_nickname_bg);
            // Clears any sideways shift left over from a portrait layout.
            tvNickName.setTranslationX(0);
        } else {
            if (mRotation == 90) {
                // 重新设置文本的位置   右中
                params.addRule(ALIGN_PARENT_END);
                params.addRule(CENTER_VERTICAL);
                // Rotating a width-by-height box 90 degrees about its center leaves it visually
                // height wide. Shifting it by half the difference brings its visible edge back
                // flush with the parent. For example, width 120 and height 40 gives a shift of 40
                // px toward the end edge.
                tvNickName.setTranslationX((width - height) >> 1);
            } else {
                // 重新设置文本的位置   左中
                params.addRule(ALIGN_PARENT_START);
                params.addRule(CENTER_VERTICAL);
                // The same half-difference shift, mirrored toward the start edge for the other
                // portrait rotation.
                tvNickName.setTranslationX(-((width - height) >> 1));
            }
            tvNickName.setBackgroundResource(R.drawable.agora_show_nickname_portrait_bg);
        }
        tvNickName.setLayoutParams(params);

        // 设置动画
        tvNickName.animate().rotation(mRotation).setDuration(300);
    }

    private void setZoomPan(float zoom, float panX, float panY) {
        this.zoom = zoom;
        // Zoom must be stored before setPan, because checkPan computes its limits from the new
        // zoom.
        setPan(panX, panY);
    }

    private void setPan(float panX, float panY) {
        // A new PointF is created because checkPan then clamps this field in place.
        pan = new PointF(panX, panY);
        checkPan();
        setTransform();
    }

    private void checkPan() {
        // The largest pan on each axis is half the overflow of the scaled content. For example,
        // viewWidth 1000 at zoom 1.5 gives (1500-1000)/2 = 250, so pan.x is clamped to [-250,
        // 250]. At zoom 1 the limit is 0 and the pan is forced to 0.
        PointF maxPan = new PointF(Math.max(Math.round((viewWidth * zoom - viewWidth) / 2), 0), Math.max(
                Math.round((viewHeight * zoom - viewHeight) / 2), 0));
        if (maxPan.x == 0) {
            pan.x = 0;
        } else if (pan.x < -maxPan.x) {
            pan.x = -maxPan.x;
        } else if (pan.x > maxPan.x) {
            pan.x = maxPan.x;
        }
        if (maxPan.y == 0) {
            pan.y = 0;
        } else if (pan.y < -maxPan.y) {
            pan.y = -maxPan.y;
        } else if (pan.y > maxPan.y) {
            pan.y = maxPan.y;
        }
    }

    private void setTransform() {
        Matrix matrix = new Matrix();
        // Scales about the view center and then translates by pan. onScale's focus math assumes
        // this exact order.
        matrix.postScale(zoom, zoom, viewWidth >> 1, viewHeight >> 1);
        if (pan.x != 0 || pan.y != 0) {
            matrix.postTranslate(pan.x, pan.y);
        }
        // With no surface attached, the state resets to identity, so a later surface starts
        // unzoomed.
        if (getSurfaceView() == null) {
            zoom = 1.0f;
            pan = new PointF(0, 0);
        } else {
            getSurfaceView().setTransform(matrix);
            invalidate();
        }
    }

    public int getCurVideoRotation() {
        return curVideoRotation;
    }

    public void setCurVideoRotation(int curVideoRotation) {
        this.curVideoRotation = curVideoRotation;
    }

    /**
     * Applies padding to the tile itself, so the video and overlays sit inside it.
     */
    public void setViewPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public void rotateViews(int rotation) {
        mRotation = rotation;
        // Adding 360 keeps the operand non-negative for rotations down to -360 before the modulo.
        // For example, -90 gives 270 % 180 = 90, which is portrait, and 180 gives 0, which is
        // landscape.
        isPortraitMode = (rotation + 360) % 180 != 0;
        LogUtil.logInfo(TAG, "rotateViews: rotation = " + rotation + ", isPortraitMode = " + isPortraitMode);

        // Each icon gets new params sized from the cached pixel values. The icons anchor to one
        // another by id (RIGHT_OF, BELOW, ABOVE), so they form a chain along the bottom edge in
        // landscape and along a side edge in portrait.
        RelativeLayout.LayoutParams ivSoundParams = new RelativeLayout.LayoutParams(margin_14_dp, margin_14_dp);
        RelativeLayout.LayoutParams ivVideoParams = new RelativeLayout.LayoutParams(margin_14_dp, margin_14_dp);
        RelativeLayout.LayoutParams ivNetworkParams = new RelativeLayout.LayoutParams(margin_16_dp, margin_16_dp);
        RelativeLayout.LayoutParams muteIconParams = new RelativeLayout.LayoutParams(margin_20_dp, margin_20_dp);
        RelativeLayout.LayoutParams ivGroupTalkParams = new RelativeLayout.LayoutParams(margin_14_dp, margin_14_dp);
        RelativeLayout.LayoutParams ivTalkbackStatusParams = new RelativeLayout.LayoutParams(margin_20_dp, margin_20_dp);
        if (!isPortraitMode) { // 横屏
            ivSoundParams.leftMargin = margin_8_dp;
            ivSoundParams.bottomMargin = margin_4_dp;
            ivSoundParams.addRule(ALIGN_PARENT_START);
            ivSoundParams.addRule(ALIGN_PARENT_BOTTOM);

            ivVideoParams.leftMargin = margin_8_dp;
            ivVideoParams.bottomMargin = margin_4_dp;
            ivVideoParams.addRule(ALIGN_PARENT_BOTTOM);
            ivVideoParams.addRule(RIGHT_OF, R.id.iv_agora_sound);

            ivGroupTalkParams.leftMargin = margin_8_dp;
            ivGroupTalkParams.bottomMargin = margin_2_dp;
            ivGroupTalkParams.addRule(ALIGN_PARENT_BOTTOM);
            ivGroupTalkParams.addRule(RIGHT_OF, R.id.iv_agora_video);

            ivTalkbackStatusParams.leftMargin = margin_8_dp;
            ivTalkbackStatusParams.addRule(ALIGN_PARENT_BOTTOM);
            ivTalkbackStatusParams.addRule(RIGHT_OF, R.id.iv_group_talk_mark);

            ivNetworkParams.leftMargin = margin_8_dp;
            ivNetworkParams.topMargin = margin_4_dp;
            ivNetworkParams.addRule(ALIGN_PARENT_START);
            ivNetworkParams.addRule(ALIGN_PARENT_TOP);

            muteIconParams.rightMargin = margin_8_dp;
            muteIconParams.topMargin = margin_4_dp;
            muteIconParams.addRule(ALIGN_PARENT_END);
            muteIconParams.addRule(ALIGN_PARENT_TOP);
        } else {
            // At 90 the chain runs top-down along the start edge, and the network and mute icons
            // take the end side. The other portrait rotation mirrors this, building upward from
            // the bottom end corner.
            if (rotation == 90) {
                ivSoundParams.topMargin = margin_4_dp;
                ivSoundParams.leftMargin = margin_4_dp;
                ivSoundParams.addRule(ALIGN_PARENT_START);
                ivSoundParams.addRule(ALIGN_PARENT_TOP);

                ivVideoParams.topMargin = margin_4_dp;
                ivVideoParams.leftMargin = margin_4_dp;
                ivVideoParams.addRule(ALIGN_PARENT_START);
                ivVideoParams.addRule(BELOW, R.id.iv_agora_sound);

                ivGroupTalkParams.topMargin = margin_4_dp;
                ivGroupTalkParams.leftMargin = margin_2_dp;
                ivGroupTalkParams.addRule(ALIGN_PARENT_START);
                ivGroupTalkParams.addRule(BELOW, R.id.iv_agora_video);

                ivTalkbackStatusParams.topMargin = margin_4_dp;
                ivTalkbackStatusParams.addRule(ALIGN_PARENT_START);
                ivTalkbackStatusParams.addRule(BELOW, R.id.iv_group_talk_mark);

                ivNetworkParams.rightMargin = margin_4_dp;
                ivNetworkParams.topMargin = margin_4_dp;
                ivNetworkParams.addRule(ALIGN_PARENT_END);
                ivNetworkParams.addRule(ALIGN_PARENT_TOP);

                muteIconParams.rightMargin = margin_4_dp;
                muteIconParams.bottomMargin = margin_4_dp;
                muteIconParams.addRule(ALIGN_PARENT_END);
                muteIconParams.addRule(ALIGN_PARENT_BOTTOM);
            } else {
                ivSoundParams.bottomMargin = margin_4_dp;
                ivSoundParams.rightMargin = margin_4_dp;
                ivSoundParams.addRule(ALIGN_PARENT_END);
                ivSoundParams.addRule(ALIGN_PARENT_BOTTOM);

                ivVideoParams.bottomMargin = margin_4_dp;
                ivVideoParams.rightMargin = margin_4_dp;
                ivVideoParams.addRule(ALIGN_PARENT_END);
                ivVideoParams.addRule(ABOVE, R.id.iv_agora_sound);

                ivGroupTalkParams.bottomMargin = margin_4_dp;
                ivGroupTalkParams.rightMargin = margin_2_dp;
                ivGroupTalkParams.addRule(ALIGN_PARENT_END);
                ivGroupTalkParams.addRule(ABOVE, R.id.iv_agora_video);

                ivTalkbackStatusParams.bottomMargin = margin_4_dp;
                ivTalkbackStatusParams.addRule(ALIGN_PARENT_END);
                ivTalkbackStatusParams.addRule(ABOVE, R.id.iv_group_talk_mark);

                ivNetworkParams.leftMargin = margin_4_dp;
                ivNetworkParams.bottomMargin = margin_4_dp;
                ivNetworkParams.addRule(ALIGN_PARENT_START);
                ivNetworkParams.addRule(ALIGN_PARENT_BOTTOM);

                muteIconParams.leftMargin = margin_4_dp;
                muteIconParams.topMargin = margin_4_dp;
                muteIconParams.addRule(ALIGN_PARENT_START);
                muteIconParams.addRule(ALIGN_PARENT_TOP);
            }
        }
        // Each icon gets its new position and then animates to the absolute rotation angle.
        ivSound.setLayoutParams(ivSoundParams);
        ivSound.animate().rotation(rotation).setDuration(300);
        ivVideo.setLayoutParams(ivVideoParams);
        ivVideo.animate().rotation(rotation).setDuration(300);
        ivGroupTalk.setLayoutParams(ivGroupTalkParams);
        ivGroupTalk.animate().rotation(rotation).setDuration(300);
        ivTalkbackStatus.setLayoutParams(ivTalkbackStatusParams);
        ivTalkbackStatus.animate().rotation(rotation).setDuration(300);
        ivNetwork.setLayoutParams(ivNetworkParams);
        ivNetwork.animate().rotation(rotation).setDuration(300);
        muteIcon.setLayoutParams(muteIconParams);
        muteIcon.animate().rotation(rotation).setDuration(300);

        // The centered nickname keeps its layout position and only turns.
        tvCenterNickName.animate().rotation(rotation).setDuration(300);

        // Runs immediately, because the text is unchanged and the corner nickname is normally
        // already measured.
        rotateNickName();
        if (surfaceView != null) {
            // In this mode the video rotation is chosen from fixed cases by uid, orientation and
            // rotation, rather than from the stream rotation.
            if (AGApi.getInstance().isJoinPpPartyline() && AGApi.getInstance().isPpInVerticalMode()) {
                if (uid != AGApi.getInstance().getLocalUid()) {
                    if (uid == 1000) {
                        if (isPortraitMode) {
                            if (rotation == 90) {
                                surfaceView.setRotation(180);
                            } else {
                                surfaceView.setRotation(0);
                            }
                        } else {
                            surfaceView.setRotation(90);
                        }
                    } else {
                        if (isPortraitMode) {
                            if (rotation == -90) {
                                surfaceView.setRotation(0);
                            } else {
                                surfaceView.setRotation(180);
                            }
                        } else {
                            surfaceView.setRotation(90);
                        }
                    }

                } else {
                    // For the local preview, the mirrored state decides which rotation flips the
                    // video 180 degrees. Mirrored flips at 90, unmirrored at -90, and every other
                    // rotation uses 0.
                    if (FrameProcessor.isMirrored() ? rotation == 90 : rotation == -90) {
                        surfaceView.setRotation(180);
                    } else {
                        surfaceView.setRotation(0);
                    }
                }
            } else {
                if (uid != AGApi.getInstance().getLocalUid()) {
                    // Remote video turns by the device rotation plus the stream rotation stored
                    // via setCurVideoRotation. For example, 90 + 90 gives 180. The local video
                    // keeps its current rotation here.
                    surfaceView.setRotation(rotation + getCurVideoRotation());
                }
            }
        }

        // The channel panel is only rotated while visible, and the nickname visibility is then
        // reconciled with it.
        if (privateChannelView.isChannelViewVisible()) {
            privateChannelView.rotateViews(rotation);
            controlNicknameVisibilityWhenShowChannelView();
        }
    }

    public void setVideoViewBackgroundRes(int resId) {
        viewGroup.setBackgroundResource(resId);
    }

    /**
     * 显示视频视图(只更改界面)
     */
    public void showVideoView(int uid, TextureView surfaceView) {
        this.uid = uid;
        // Only one surface is hosted at a time, so any previous view is removed before the new one
        // is added.
        if (viewGroup.getChildCount() > 0) {
            viewGroup.removeAllViews();
        }
        this.surfaceView = surfaceView;
        viewGroup.addView(surfaceView);
        requestLayout();

        boolean isShowOnlyVoice = AGApi.getInstance().isAudioOnlyStarted()
                && uid != AGApi.getInstance().getLocalUid();
        // Only turns the audio-only preview on. Hiding it is left to removeVideoView.
        if (isShowOnlyVoice) {
            changeAudioOnlyPreviewVisibility(true);
        }
    }

    public void removeVideoView() {
        viewGroup.removeAllViews();
        // Clearing the reference turns the show/hide alpha calls into no-ops and makes
        // setTransform reset the zoom.
        surfaceView = null;
        changeAudioOnlyPreviewVisibility(false);
    }

    public TextureView getSurfaceView() {
        return surfaceView;
    }

    public AGPrivateChannelView getPrivateChannelView() {
        return privateChannelView;
    }

    /**
     * Uses alpha rather than visibility, so the TextureView stays in the hierarchy and keeps its
     * surface.
     */
    public void showSurfaceView() {
        if (surfaceView != null) {
            surfaceView.setAlpha(1);
        }
    }

    public void hideSurfaceView() {
        if (surfaceView != null) {
            surfaceView.setAlpha(0);
        }
    }

    public void showNickName(String nickName, int nickNameMaxWidth) {
        // An empty or null name leaves both nickname views and their visibility unchanged.
        if (!TextUtils.isEmpty(nickName)) {
            tvNickName.setText(nickName);

            boolean isShowOnlyVoice = AGApi.getInstance().isAudioOnlyStarted()
                    && uid != AGApi.getInstance().getLocalUid();
            if (isShowOnlyVoice) {
                tvNickName.setVisibility(VISIBLE);
            } else {
                // The corner and centered nicknames are shown as alternatives, never both.
                // Audio-only remote tiles are the exception and always show the corner one.
                tvNickName.setVisibility(tvCenterNickName.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
            }

            tvNickName.setMaxWidth(nickNameMaxWidth);
            postDelayed(() -> {
                rotateNickName();
            }, DELAY_MILLIS);

            tvCenterNickName.setText(nickName);
            tvCenterNickName.setMaxWidth(nickNameMaxWidth);
        }
    }

    public void hideNickName() {
        LogUtil.logInfo(TAG, "hideNickName: ");
        tvNickName.setVisibility(GONE);
    }

    public void changeNickNameColor(@ColorInt int color) {
        // Colors whichever nickname is currently on show. The hidden one keeps its old color.
        if (tvCenterNickName.getVisibility() == VISIBLE) {
            tvCenterNickName.setTextColor(color);
        } else {
            tvNickName.setTextColor(color);
        }
    }

    public void changeAudioOnlyPreviewVisibility(boolean visible) {
        tvAudioOnlyPreview.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * 设置改变昵称的点击监听事件
     */
    public void setOnClickChangeNickName(OnClickChangeNickName listener) {
        this.onClickChangeNickName = listener;
    }

    /**
     * 设置显示中间昵称的监听
     */
    public void setOnShowCenterNickNameListener(OnShowCenterNickName listener) {
        onShowCenterNickName = listener;
    }

    public float getZoom() {
        try {
            // Rounds to one decimal, for example 1.46 becomes "1.5" and then 1.5. Locale.US forces
            // a dot separator so parseFloat can read it. If parsing fails, 1 is returned.
            return Float.parseFloat(String.format(Locale.US, "%.1f", zoom));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 1f;
    }

    /**
     * Must be called with the real size before zooming. Otherwise the pan limits and the center
     * are 0, and every pan is clamped to 0.
     */
    public void setViewSize(int width, int height) {
        LogUtil.logInfo(TAG, "setViewSize: width = " + width + ", height = " + height);
        viewWidth = width;
        viewHeight = height;
        center.x = viewWidth >> 1;
        center.y = viewHeight >> 1;
    }

    public void onScroll(float x, float y) {
        // Panning only applies while zoomed in. Subtracting the scroll delta moves the content
        // with the finger.
        if (zoom > 1) {
            setPan(pan.x - x, pan.y - y);
        }
    }

    public void onScale(float factor, float focusX, float focusY) {
        // 控制最大的放大倍数
        float newZoom = Math.max(MIN_SCALE_FACTOR, Math.min(zoom * factor, MAX_SCALE_FACTOR));

        LogUtil.logInfo(TAG, "onScale: newZoom = " + newZoom + ", zoom = " + zoom);
        // An unchanged zoom, such as a pinch at the limit, skips the update and keeps the pan as
        // it is.
        if (newZoom != zoom) {
            // Keeps the content point under the fingers fixed. With center (500,300), focus
            // (700,300), zoom 1, pan 0 and factor 1.5, the content point is (200,0) and the new
            // pan is 200 - 300 = -100. The matrix then maps 700 to 500 + 300 - 100 = 700.
            PointF focusPoint = new PointF(focusX - center.x, focusY - center.y);
            PointF contentPoint = new PointF((focusPoint.x - pan.x) / zoom, (focusPoint.y - pan.y) / zoom);
            setZoomPan(newZoom, focusPoint.x - contentPoint.x * newZoom, focusPoint.y - contentPoint.y * newZoom);
        }
    }

    /**
     * 设置默认的缩放和偏移量
     */
    public void setDefaultZoomPan() {
        setZoomPan(1, 0, 0);
    }

    public void setIconView(MUTE_STATUS status) {
        // NULL hides the icon but keeps its current drawable. The other values show it with a
        // matching image.
        if (status == MUTE_STATUS.NULL) {
            muteIcon.setVisibility(View.INVISIBLE);
        } else {
            switch (status) {
                case I_CAN_NOT_HEAR_OTHER:
                    muteIcon.setVisibility(View.VISIBLE);
                    muteIcon.setImageResource(R.drawable.ic_partyline_audio_matrix_other_can_not_hear_me);
                    break;
                case OTHER_CAN_NOT_HEAR_ME:
                    muteIcon.setVisibility(View.VISIBLE);
                    muteIcon.setImageResource(R.drawable.ic_partyline_audio_matrix_i_can_not_hear_other);
                    break;
                case CAN_NOT_HEAR_EACH_OTHER:
                    muteIcon.setVisibility(View.VISIBLE);
                    muteIcon.setImageResource(R.drawable.ic_partyline_audio_matrix_can_not_hear_each_other);
                    break;
            }
        }
    }

    public void showTalkbackStatusIcon(PartylineTalkbackStatus talkbackStatus) {
        // The NONE status only hides the icon. The switch then leaves the previous drawable in
        // place.
        ivTalkbackStatus.setVisibility(talkbackStatus == PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_NONE ? INVISIBLE : VISIBLE);
        switch (talkbackStatus) {
            case PARTYLINE_TALKBACK_STATUS_COORD:
                ivTalkbackStatus.setImageResource(R.drawable.ic_agora_talkback_coord_on_svg);
                break;
            case PARTYLINE_TALKBACK_STATUS_GROUP:
                ivTalkbackStatus.setImageResource(R.drawable.ic_agora_talkback_group_on_svg);
                break;
            case PARTYLINE_TALKBACK_STATUS_ALL:
                ivTalkbackStatus.setImageResource(R.drawable.ic_agora_talk_on_svg);
                break;
        }
    }

    /**
     * Hidden with INVISIBLE rather than GONE, because other icons are positioned relative to this
     * one by id.
     */
    public void showGroupTalkMarkIcon(boolean show) {
        ivGroupTalk.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    /**
     * 如果当前正在显示通道View需要对用户名字做处理
     */
    private void controlNicknameVisibilityWhenShowChannelView() {
        // Does nothing unless the channel panel is showing, and only then chooses between the
        // panel's nickname and the corner one.
        if (!privateChannelView.isChannelViewVisible()) {
            return;
        }

        // In landscape the panel shows the name itself unless the centered nickname is up, and the
        // corner nickname is always hidden. In portrait the panel hides its name, and the corner
        // nickname is shown if the centered one is not.
        if (!isPortraitMode) {
            privateChannelView.changeNickNameVisibility(tvCenterNickName.getVisibility() != VISIBLE);
            tvNickName.setVisibility(View.INVISIBLE);
        } else {
            privateChannelView.changeNickNameVisibility(false);
            if (tvCenterNickName.getVisibility() != VISIBLE) {
                tvNickName.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 点击修改昵称的回调
     */
    interface OnClickChangeNickName {
        void onChangeNickName();
    }

    /**
     * isVideoOpen receives the visible flag from showSmallVideoIcon, that is, whether the
     * video-off state with the centered name is shown.
     */
    interface OnShowCenterNickName {
        void onShowCenterNickName(int uid, boolean isVideoOpen);
    }

    /**
     * 静音状态
     */
    public enum MUTE_STATUS {
        /**
         * 我收不到你的讯息
         */
        I_CAN_NOT_HEAR_OTHER,
        /**
         * 你收不到我的讯息
         */
        OTHER_CAN_NOT_HEAR_ME,
        /**
         * 我们相互收不到讯息
         */
        CAN_NOT_HEAR_EACH_OTHER,
        /**
         * 都能收到讯息
         */
        NULL
    }
}
