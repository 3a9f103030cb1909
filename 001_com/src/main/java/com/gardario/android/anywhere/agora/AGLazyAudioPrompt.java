/*
 * A banner that shows a line of text and hides itself three seconds later. showPrompt sets the
 * text, shows the view and restarts the one shared CountDownTimer, so repeated calls keep the
 * banner up until three seconds after the last call.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardario.android.anywhere.R;

public class AGLazyAudioPrompt extends RelativeLayout {

    private static final int INTERVAL_MS = 1000;
    private final TextView tvPrompt;
    /**
     * Runs for 3 × 1000 = 3000 ms with 1000 ms ticks; onTick is empty, so only onFinish has an
     * effect.
     */
    private final CountDownTimer countDownTimer = new CountDownTimer(INTERVAL_MS * 3, INTERVAL_MS) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            setVisibility(INVISIBLE);
        }
    };

    public AGLazyAudioPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
        View root = LayoutInflater.from(context).inflate(R.layout.agora_lazy_audio_prompt, this);
        tvPrompt = root.findViewById(R.id.tv_agora_lazy_audio_prompt);
    }

    public void showPrompt(String prompt) {
        tvPrompt.setText(prompt);
        setVisibility(VISIBLE);
        // Cancelling before start drops the pending countdown, so an earlier run can't hide the
        // new text early and each call gets the full 3000 ms.
        countDownTimer.cancel();
        countDownTimer.start();
    }
}
