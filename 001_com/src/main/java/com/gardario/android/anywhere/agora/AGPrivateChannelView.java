/*
 * A RelativeLayout strip showing the current chat name, a talking or queue icon and an optional
 * queue number, with a caller-given width and a fixed 20 dp height. changeChannelViewVisibility
 * shows or hides it, fills its content, stores the width through setChannelViewWidth and reports
 * name, color and width to the listener. rotateViews pins it to a corner for the given angle and
 * animates the turn. In portrait it is a quarter of the stored width and is shifted so its rotated
 * box stays in the corner, a shift setChannelViewWidth reapplies when the width changes.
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

import com.gardario.android.anywhere.R;

import app.util.DensityUtils;

public class AGPrivateChannelView extends RelativeLayout {
    private TextView tvChatName;
    private TextView tvPosition;
    private ImageView ivChat;
    private View verticalDivider;
    /**
     * -1 means no position; only values 0 to 2 are ever displayed.
     */
    private int queuePosition = -1;
    private int viewWidth;
    private int viewHeight;
    private boolean isPortraitMode;
    private OnChannelViewChangedListener onChannelViewChangedListener;

    public AGPrivateChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.agora_private_channel, this);
        tvChatName = view.findViewById(R.id.tv_private_channel);
        tvPosition = view.findViewById(R.id.tv_questioner_position);
        ivChat = view.findViewById(R.id.iv_agora_private_chat);
        verticalDivider = view.findViewById(R.id.divider_private_channel);
        setBackgroundResource(R.drawable.agora_show_nickname_bg);
        // Fixed height in pixels, used both as the layout height and in the corner shift.
        viewHeight = DensityUtils.dpToPx(context, 20.0f);
    }

    /**
     * Stores the width even when no layout params exist yet, so a later rotateViews can use it.
     * Example: width 400 px and height 60 px in portrait give a 100 px wide view and a shift of
     * (100 - 60) / 2 = 20 px, negated when bottom aligned.
     */
    private void setChannelViewWidth(int width) {
        viewWidth = width;
        RelativeLayout.LayoutParams layoutParams =
                (LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = isPortraitMode ? (viewWidth >> 2) : viewWidth;
            setLayoutParams(layoutParams);
            if (isPortraitMode) {
                // Keep the corner shift set by rotateViews in step with the new width.
                int shift = ((viewWidth >> 2) - viewHeight) >> 1;
                if (layoutParams.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) {
                    shift = -shift;
                }
                setTranslationX(shift);
                setTranslationY(shift);
            }
        }
    }

    public boolean isChannelViewVisible() {
        return getVisibility() == VISIBLE;
    }

    public void setChannelViewVisible(boolean show) {
        setVisibility(show ? VISIBLE : GONE);
    }


    public void changeChannelViewVisibility(boolean isChatting,
                                            String chatName,
                                            int channelWidth,
                                            AGPublicTalkingStatus publicTalkingStatus) {
        setVisibility(isChatting ? VISIBLE : GONE);
        if (isChatting) {
            // An empty or null name becomes N/A, and that substitute is also what the listener
            // receives.
            if (TextUtils.isEmpty(chatName)) {
                chatName = "N/A";
            }
            tvChatName.setText(chatName);
            setChannelViewWidth(channelWidth);
            int textColor;
            if (publicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING) {
                textColor = getResources().getColor(R.color.bottom_control_green);
                ivChat.setImageResource(R.drawable.ic_agora_public_talking_svg);
                tvPosition.setVisibility(View.INVISIBLE);
            } else if (publicTalkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE) {
                textColor = getResources().getColor(R.color.agora_edit_nickname_hint_color);
                ivChat.setImageResource(R.drawable.ic_agora_questioner_in_queue_svg);
                // Positions outside 0 to 2 leave the label with its previous text and visibility.
                if (queuePosition >= 0 && queuePosition < 3) {
                    tvPosition.setText(String.valueOf(queuePosition));
                    tvPosition.setVisibility(View.VISIBLE);
                }
            } else {
                // Any other status changes only the text color; the icon and position label keep
                // their previous state.
                textColor = getResources().getColor(R.color.bg_private_conversation);
            }

            tvChatName.setTextColor(textColor);
            // Fires only while chatting; hiding the view notifies no one.
            if (onChannelViewChangedListener != null) {
                onChannelViewChangedListener.onChannelViewChanged(chatName, textColor, channelWidth);
            }
        }
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public void setQueuePosition(int position) {
        queuePosition = position;
    }

    public void changeNickNameVisibility(boolean show) {
        tvChatName.setVisibility(show ? VISIBLE : GONE);
        verticalDivider.setVisibility(show ? VISIBLE : GONE);
    }

    public void rotateViews(int rotation){
        // Adding 360 keeps the remainder non-negative down to -360: 90 gives 450 % 180 = 90 and
        // -90 gives 270 % 180 = 90, both portrait, while 0 and 180 give 0.
        isPortraitMode = (rotation + 360) % 180 != 0;
        int translateX = 0;
        int translateY = 0;
        // New params each time, so rules from the previous angle do not carry over.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!isPortraitMode) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            // Rotated about its center, a w by h view occupies an h by w box, and shifting both
            // axes by (w - h) / 2 brings it flush with its corner. The shift is negative at bottom
            // start for 90 and positive at top end for other portrait angles.
            if (rotation == 90) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                translateX = translateY = -(((viewWidth >> 2) - viewHeight) >> 1);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                translateX = translateY = ((viewWidth >> 2) - viewHeight) >> 1;
            }
        }
        layoutParams.width = isPortraitMode ? (viewWidth >> 2) : viewWidth;
        layoutParams.height = isPortraitMode ? viewHeight : viewHeight;
        setLayoutParams(layoutParams);
        setTranslationX(translateX);
        setTranslationY(translateY);
        // Size and shift apply at once while only the rotation animates.
        animate().rotation(rotation).setDuration(300);
    }

    public void setOnChannelViewChangedListener(OnChannelViewChangedListener onChannelViewChangedListener) {
        this.onChannelViewChangedListener = onChannelViewChangedListener;
    }

    /**
     * Lets a holder mirror the strip: the shown name, its resolved text color and the width passed
     * in.
     */
    interface OnChannelViewChangedListener {
        void onChannelViewChanged(String nickname, int textColor, int channelWidth);
    }
}
