/*
 * Drives two radio groups, resolution and frame rate, found inside a caller-supplied layout, and
 * reports the picked entry's text to a listener. The constructor finds both groups and attaches
 * change handlers. The populate methods later rebuild the buttons from string arrays. The handlers
 * read the listener field at event time, so setListener may be called before or after populating.
 * If it is set first, checking the default during populate reports that default straight away.
 */
package com.gardario.android.activity;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardario.android.anywhere.R;

public class QualitySelectorPanel {
    /**
     * Used to build the radio buttons and to load their drawables and colours.
     */
    private Context context;
    private View rootView;
    private QualitySelectionListener listener;
    private RadioGroup frameRateGroup;
    private RadioGroup resolutionGroup;

    public interface QualitySelectionListener {
        void onFrameRateSelected(String frameRate);

        void onResolutionSelected(String resolution);
    }

    public QualitySelectorPanel(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        // The layout must contain both group ids; the constructor dereferences them without null
        // checks.
        resolutionGroup = rootView.findViewById(R.id.resolutionSelector);
        resolutionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // -1 means the group has no selection, as after clearCheck(), so nothing is
                // reported.
                if (checkedId == -1) {
                    return;
                }
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                // The reported value is the button's label itself, so the strings passed to
                // populate are exactly what the listener receives.
                String checkedValue = (String) checkedRadioButton.getText();
                if (QualitySelectorPanel.this.listener != null) {
                    QualitySelectorPanel.this.listener.onResolutionSelected(checkedValue);
                }
            }
        });

        frameRateGroup = this.rootView.findViewById(R.id.frameRateSelector);
        frameRateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == -1) {
                    return;
                }
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                String checkedValue = (String) checkedRadioButton.getText();
                if (QualitySelectorPanel.this.listener != null) {
                    QualitySelectorPanel.this.listener.onFrameRateSelected(checkedValue);
                }
            }
        });
    }

    /**
     * Replaces every resolution button with one per non-empty entry, in array order, and checks
     * the entry equal to defaultValue.
     */
    public void populateResolutions(String[] resolutions, String defaultValue) {
        resolutionGroup.removeAllViews();
        for (String res : resolutions) {
            // Empty entries are skipped, so {"720p", "", "1080p"} yields two buttons.
            if ("".equals(res)) {
                continue;
            }

            RadioButton radioButton = new RadioButton(context);
            // Hides the standard radio circle; the holo drawable placed on the right edge shows
            // the checked state instead.
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setText(res);
            radioButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    context.getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
            radioButton.setTextColor(context.getResources().getColor(R.color.white));
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            radioButton.setPadding(60, 10, 15, 10);
            radioButton.setBackgroundResource(R.drawable.border2);

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            resolutionGroup.addView(radioButton, params);
            // Checking happens after addView so the group tracks the button and fires its change
            // handler. If no entry matches, for example when defaultValue is null, nothing is
            // checked.
            if (res.equals(defaultValue)) {
                radioButton.setChecked(true);
            }
        }
    }

    /**
     * Mirrors populateResolutions for the frame-rate group, with the same skipping, styling and
     * default selection.
     */
    public void populateFrameRates(String[] frameRates, String defaultValue) {
        frameRateGroup.removeAllViews();

        for (String fps : frameRates) {
            if ("".equals(fps)) {
                continue;
            }
            RadioButton radioButton = new RadioButton(context);
            radioButton.setButtonDrawable(android.R.color.transparent);
            radioButton.setText(fps);
            radioButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    context.getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
            radioButton.setTextColor(context.getResources().getColor(R.color.white));
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            radioButton.setPadding(60, 10, 15, 10);
            radioButton.setBackgroundResource(R.drawable.border2);

            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            frameRateGroup.addView(radioButton, params);

            if (fps.equals(defaultValue)) {
                radioButton.setChecked(true);
            }
        }
    }

    public void setListener(QualitySelectionListener listener) {
        this.listener = listener;
    }
}
