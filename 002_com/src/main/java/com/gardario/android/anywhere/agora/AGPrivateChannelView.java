/*
 * Shows a private channel's name with an icon, a background and an optional queue number chosen
 * from the talking state. The constructor inflates the layout into this view and keeps its text
 * and image children; changeChannelViewVisibility then shows or hides the view and, when shown,
 * refreshes name, width and style. The queue number is stored separately through setQueuePosition
 * and is read only during that refresh, so it must be set before the call.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardario.android.anywhere.R;

public class AGPrivateChannelView extends RelativeLayout {
    private TextView tvChatName;
    private TextView tvPosition;
    private ImageView ivChat;
    /**
     * -1 means no position; only values 0 to 2 are ever displayed.
     */
    private int queuePosition = -1;

    public AGPrivateChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View channelView = LayoutInflater.from(context).inflate(R.layout.agora_private_channel, this);
        tvChatName = channelView.findViewById(R.id.tv_private_channel);
        tvPosition = channelView.findViewById(R.id.tv_questioner_position);
        ivChat = channelView.findViewById(R.id.iv_agora_private_chat);
    }

    /**
     * 设置私聊频道view的宽度
     *
     * @param channelViewWidth 私聊频道view的宽度
     */
    private void setChannelViewWidth(int channelViewWidth) {
        // Assumes the parent uses RelativeLayout params; before the view has params nothing
        // changes.
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) getLayoutParams();
        if (rl != null) {
            rl.width = channelViewWidth;
            setLayoutParams(rl);
        }
    }

    /**
     * 当前私聊频道view是否显示
     */
    public boolean isChannelViewVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * 设置private channel view是显示还是隐藏
     *
     * @param isVisible 是否显示
     */
    public void setChannelViewVisible(boolean isVisible) {
        setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * 改变私聊频道view的显示状态
     *
     * @param isVisible          是否显示
     * @param privateChannelName 私聊频道名称
     * @param channelViewWidth   频道的宽度
     * @param talkingStatus      当前的对话状态
     */
    public void changeChannelViewVisibility(boolean isVisible, String privateChannelName, int channelViewWidth, AGPublicTalkingStatus talkingStatus) {
        // When hidden, the name, width and style are left as they were.
        setVisibility(isVisible ? VISIBLE : GONE);
        if (isVisible) {
            if (TextUtils.isEmpty(privateChannelName)) {
                // A null or empty name shows N/A.
                tvChatName.setText("N/A");
            } else {
                tvChatName.setText(privateChannelName);
            }
            // The position badge is cleared and hidden on every refresh and shown again only for
            // the queued state.
            tvPosition.setText("");
            tvPosition.setVisibility(View.INVISIBLE);
            setChannelViewWidth(channelViewWidth);
            if (talkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_TALKING) {
                setBackgroundResource(R.drawable.agora_public_talking_bg);
                ivChat.setImageResource(R.drawable.ic_agora_call_svg);
            } else if (talkingStatus == AGPublicTalkingStatus.PUBLIC_TALKING_STATUS_IN_QUEUE) {
                setBackgroundResource(R.drawable.agora_show_nickname_bg);
                ivChat.setImageResource(R.drawable.ic_agora_questioner_in_queue_svg);
                // For example, position 1 shows "1", while -1 or 3 keeps the badge hidden.
                if (queuePosition >= 0 && queuePosition < 3) {
                    tvPosition.setText(String.valueOf(queuePosition));
                    tvPosition.setVisibility(View.VISIBLE);
                }
            } else {
                setBackgroundResource(R.drawable.agora_private_channel_bg);
                ivChat.setImageResource(R.drawable.ic_agora_private_channel_chat_svg);
            }
        }
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }
}
