/*
 * Dismissible banner that shows a rotation hint. Each time it is shown, it picks a portrait or
 * landscape icon and message from AGApi's current mode, and its cancel icon hides it again.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardario.android.anywhere.R;

public class AGDirectionPrompt extends RelativeLayout {
    private final ImageView ivDirection;
    private final TextView tvPrompt;
    private final ImageView ivCancelPrompt;

    public AGDirectionPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.agora_direction_prompt, this);
        ivDirection = view.findViewById(R.id.iv_agora_direction_prompt);
        tvPrompt = view.findViewById(R.id.tv_agora_direction_prompt);
        ivCancelPrompt = view.findViewById(R.id.iv_agora_direction_prompt_cancel);
        // The close icon hides the banner through setViewVisibility, the same path outside callers
        // use.
        ivCancelPrompt.setOnClickListener(v -> setViewVisibility(false));
    }

    public void setViewVisibility(boolean isShow) {
        // INVISIBLE rather than GONE keeps the banner's space in the parent layout. Icon and text
        // are refreshed only when showing, so a hidden banner keeps the last ones.
        this.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        if (isShow) {
            if (AGApi.getInstance().isPpInVerticalMode()) {
                ivDirection.setImageResource(R.drawable.ic_agora_direction_portrait_svg);
                tvPrompt.setText(R.string.agora_portrait_direction_prompt);
            } else {
                ivDirection.setImageResource(R.drawable.ic_agora_direction_landscape_svg);
                tvPrompt.setText(R.string.agora_landscape_direction_prompt);
            }
        }
    }
}
