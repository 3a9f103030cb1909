/*
 * A banner that tells the user a private intercom chat has started or ended. The constructor
 * inflates the layout into this view and wires the hide button. showTipMessage picks one of four
 * strings and makes the banner visible. Within this class, only the hide button makes it invisible
 * again.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.R;

public class AGIntercomPrivateChatPrompt extends ConstraintLayout {

    private final TextView tvPrompt;
    private final Button btnHide;

    public AGIntercomPrivateChatPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the parent attaches the layout, so findViewById on the returned root
        // finds the children inside the banner.
        View root = LayoutInflater.from(context).inflate(R.layout.agora_intercom_private_chat_prompt, this);
        tvPrompt = root.findViewById(R.id.tv_agora_private_chat_tip);
        btnHide = root.findViewById(R.id.btn_agora_private_chat_tip_hide);

        btnHide.setOnClickListener(v -> {
            // INVISIBLE rather than GONE keeps the banner's space reserved in the parent layout.
            setVisibility(INVISIBLE);
        });
    }

    /*
     * Show prompt
     */
    public void showTipMessage(String otherSideName, boolean isPrivateChatStart) {
        // A null or empty name selects the nameless strings; for example, an empty name with
        // isPrivateChatStart true shows agora_intercom_call_tip_message_other.
        if (TextUtils.isEmpty(otherSideName)) {
            tvPrompt.setText(
                    isPrivateChatStart
                            ? R.string.agora_intercom_call_tip_message_other
                            : R.string.agora_intercom_call_over_message_other);
        } else {
            // With a name, String.format puts it into the start or over template.
            tvPrompt.setText(isPrivateChatStart
                    ? String.format(getContext().getString(R.string.agora_intercom_call_tip_message), otherSideName)
                    : String.format(getContext().getString(R.string.agora_intercom_call_over_message), otherSideName));
        }
        setVisibility(VISIBLE);
    }
}
