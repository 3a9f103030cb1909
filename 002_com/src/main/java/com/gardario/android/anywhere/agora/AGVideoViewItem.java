/*
 * A tile for one call participant: it inflates its layout into itself, holds at most one video
 * view in an inner container, and overlays mute, camera and network icons plus two nickname
 * labels, one in the corner and one centered. Callers drive it through show and hide methods.
 * Clicks on the corner name and video-mute changes go out through two listeners set after
 * construction. showSmallVideoIcon and showNickName each read the other label's visibility, so the
 * centered name shows while video is muted and the corner name shows otherwise.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.gardario.android.anywhere.R;

public class AGVideoViewItem extends RelativeLayout {
    private ImageView ivSound;
    private ImageView ivVideo;
    private ImageView ivNetwork;
    private TextView tvNickName;
    private TextView tvCenterNickName;
    private TextView tvPrivateChannel;
    private TextView tvOutputMessage;
    private ViewGroup viewGroup;

    private View surfaceView;

    private OnClickChangeNickName onClickChangeNickName;
    private OnShowCenterNickName onShowCenterNickName;

    public AGVideoViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the layout to this view, so the returned view is this
        // and the lookups below find its children.
        View view = LayoutInflater.from(context).inflate(R.layout.agora_video_view_item, this);
        viewGroup = view.findViewById(R.id.agora_video_item_layout);
        ivSound = view.findViewById(R.id.iv_agora_sound);
        ivVideo = view.findViewById(R.id.iv_agora_video);
        ivNetwork = view.findViewById(R.id.iv_agora_network);
        tvNickName = view.findViewById(R.id.tv_partyline_nickname);
        tvCenterNickName = view.findViewById(R.id.tv_partyline_center_nickname);
        tvPrivateChannel = view.findViewById(R.id.tv_partyline_private_channel);
        tvOutputMessage = view.findViewById(R.id.tv_partyline_output_message);
        // The listener field is read at click time, so a listener set after construction still
        // receives the click.
        tvNickName.setOnClickListener(v->{
            if(onClickChangeNickName != null)
                onClickChangeNickName.onChangeNickName();
        });
    }

    public void updateNetworkQualityStatus(int quality) {
        // 3 = poor, 4 = bad, 5/6 = very bad / down; anything else hides the icon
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
     * INVISIBLE keeps the icon's layout space, so hiding it does not shift the other overlays.
     */
    private void showNetworkIcon(int srcId, boolean isShow) {
        ivNetwork.setImageResource(srcId);
        ivNetwork.setVisibility(isShow ? VISIBLE : INVISIBLE);
    }

    public void showSoundIcon(boolean isMuted, boolean isShow) {
        ivSound.setImageResource(isMuted ? R.drawable.ic_agora_disable_audio_svg : R.drawable.ic_agora_sound_svg);
        ivSound.setVisibility(isShow ? VISIBLE : INVISIBLE);
    }

    /**
     * Muted video shows the camera icon and centered name and hides the corner name. Unmuted video
     * shows the corner name only if it has text: with empty text it stays INVISIBLE. A uid of -1
     * updates the views without notifying the listener.
     */
    public void showSmallVideoIcon(int uid, boolean isMuted) {
        ivVideo.setVisibility(isMuted ? VISIBLE : INVISIBLE);
        tvCenterNickName.setVisibility(isMuted ? VISIBLE : INVISIBLE);
        tvNickName.setVisibility(isMuted ? INVISIBLE : TextUtils.isEmpty(tvNickName.getText()) ? INVISIBLE : VISIBLE);
        if(uid == -1)
            return;
        if(onShowCenterNickName != null) {
            onShowCenterNickName.onShowCenterNickName(uid, isMuted);
        }
    }

    interface OnShowCenterNickName{
        void onShowCenterNickName(int uid, boolean isVideoMuted);
    }

    public void setVideoViewBackgroundRes(int res) {
        viewGroup.setBackgroundResource(res);
    }

    /**
     * Any earlier child is removed first, so the container holds only the view passed here, and
     * the field keeps it for the alpha methods.
     */
    public void showVideoView(View view) {
        if(viewGroup.getChildCount() > 0) {
            viewGroup.removeAllViews();
        }
        surfaceView = view;
        viewGroup.addView(surfaceView);
        requestLayout();
    }

    public void removeVideoView() {
        viewGroup.removeAllViews();
        surfaceView = null;
    }

    public View getSurfaceView() {
        return surfaceView;
    }

    /**
     * Alpha is changed instead of visibility, so the video view stays attached and laid out while
     * hidden.
     */
    public void showSurfaceView() {
        if(surfaceView != null)
            surfaceView.setAlpha(1);
    }

    public void hideSurfaceView() {
        if(surfaceView != null)
            surfaceView.setAlpha(0);
    }

    /**
     * A null or empty name changes nothing. Both labels get the same text and width cap in pixels.
     * The corner label is shown only when the centered one is not, so the two are never visible
     * together.
     */
    public void showNickName(String nickName, int maxWidth) {
        if(!TextUtils.isEmpty(nickName)) {
            tvNickName.setText(nickName);
            tvNickName.setVisibility(tvCenterNickName.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
            tvNickName.setMaxWidth(maxWidth);
            tvCenterNickName.setText(nickName);
            tvCenterNickName.setMaxWidth(maxWidth);
        }
    }

    /**
     * GONE removes the label from layout; a later showNickName or showSmallVideoIcon call can make
     * it visible again.
     */
    public void hideNickName() {
        tvNickName.setVisibility(GONE);
    }

    public void showOutputMessage(boolean isShow) {
        tvOutputMessage.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void changeNickNameColor(@ColorInt int color) {
        tvNickName.setTextColor(color);
    }

    /**
     * GONE frees the label's space when it is not shown.
     */
    public void changePrivateChannelVisibility(boolean isMine) {
        tvPrivateChannel.setVisibility(isMine ? VISIBLE : GONE);
    }

    public void setOnClickChangeNickName(OnClickChangeNickName onClickChangeNickName) {
        this.onClickChangeNickName = onClickChangeNickName;
    }

    interface OnClickChangeNickName{
        void onChangeNickName();
    }

    public void setOnShowCenterNickNameListener(OnShowCenterNickName onShowCenterNickName) {
        this.onShowCenterNickName = onShowCenterNickName;
    }
}
