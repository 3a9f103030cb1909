/*
 * Shows a vertical list of radio buttons built from the comma-separated name list the native
 * engine returns, saves the picked name through RNameHelper and passes it to an optional listener.
 * populateRadioButtons rebuilds the group from scratch and checks the button whose text equals the
 * saved name; the checked-change listener handles saving and the callback. rotateViews resizes,
 * pivots and rotates the scroll container for an angle. onLayout reapplies the last angle when the
 * bounds change, because rotation needs a nonzero size.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardario.android.anywhere.R;
import com.gardario.android.engine.TVUEngine;

import app.util.LogUtil;
import app.util.RNameHelper;

public class SelectRView extends LinearLayout {
    private View rootView;
    private Context context;
    /**
     * Last requested angle in degrees, kept so that onLayout can apply it again after a size
     * change.
     */
    private int rotation = 0;

    private ReceiverSelectListener receiverSelectListener;

    public interface ReceiverSelectListener {
        void onReceiverSelect(String rValue);
    }

    public SelectRView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.select_r_panel, this, true);
        selectView = rootView.findViewById(R.id.select_view_id);
    }

    /**
     * A field initializer runs before the constructor body, so this listener already exists when
     * populateRadioButtons attaches it to each new group.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // This will get the radiobutton that is currently checked
            RadioButton checkedRadioButton = findViewById(group.getCheckedRadioButtonId());
            // The saved value is the button's label exactly as it came from the engine list, which
            // is what populateRadioButtons compares on the next rebuild.
            String rname = (String) checkedRadioButton.getText();
            RNameHelper.saveRName(rname);
            if (receiverSelectListener != null) {
                receiverSelectListener.onReceiverSelect(rname);
            }
        }
    };

    public void populateRadioButtons() {
        // Drops the previous group, so each call starts from an empty panel instead of stacking
        // groups.
        selectView.removeAllViewsInLayout();
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(LinearLayout.VERTICAL);
        radioGroup.setGravity(Gravity.CENTER_HORIZONTAL);
        radioGroup.clearCheck();
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);

        RadioGroup.LayoutParams mLayoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        selectView.addView(radioGroup, mLayoutParams);

        String result = TVUEngine.getInstance().native_get_R_list();
        // An empty or null list leaves the new empty group in place, so the panel shows no
        // choices.
        if (TextUtils.isEmpty(result)) return;

        String savedRName = RNameHelper.getRName();
        String[] rNameArray = result.split(",");
        int i = 0;

        for (String rName : rNameArray) {
            // Empty entries, such as those from a trailing comma or ",,", are skipped without
            // using an id, so button ids run 0, 1, 2 and so on without gaps.
            if (rName.equals("")) continue;
            RadioButton currRadioButton = new RadioButton(context);
            currRadioButton.setButtonDrawable(android.R.color.transparent);
            currRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
            currRadioButton.setId(i);
            currRadioButton.setBackgroundResource(R.drawable.border2);
            currRadioButton.setPadding(40,10,15,10);
            currRadioButton.setText(rName);
            currRadioButton.setTextColor(getResources().getColor(R.color.light_grey_2));
            currRadioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            radioGroup.addView(currRadioButton, mLayoutParams);
            // An empty saved name never matches. With duplicate names, each match is checked in
            // turn and the group keeps the later one. The button is already in the group at this
            // point, so the group's checked-change listener also fires and saves the same name
            // again.
            if ((savedRName.length()!=0)&&savedRName.equals(rName)) {
                currRadioButton.setChecked(true);
            }
            i++;
        }
    }

    public void setOnReceiverSelectListener(ReceiverSelectListener receiverSelectListener) {
        this.receiverSelectListener = receiverSelectListener;
    }

    public void rotateViews(int rotation) {
        LogUtil.logInfo("derek","rotateViews ");
        this.rotation = rotation;
        int width = this.getWidth(), height = this.getHeight();
        // Before the first layout the size is zero, and the method returns early. The angle is
        // still stored, so onLayout applies it once real bounds exist.
        if (width == 0 || height == 0) return;

        View scroll_select_view = rootView.findViewById(R.id.scroll_select_view);
        LayoutParams layoutParams = (LayoutParams) scroll_select_view.getLayoutParams();
        float translationX = 0.0f;
        // Adding 360 keeps negative angles in range: 0, 180 and -180 take this upright branch and
        // keep the view's own size, while 90, -90 and 270 give a remainder of 90 and take the
        // swapped branch.
        if ((rotation+360) % 180 == 0) {
            layoutParams.width = width;
            layoutParams.height = height;
            scroll_select_view.setPivotX(width >> 1);
            scroll_select_view.setPivotY(height >> 1);
        }
        else {
            // For quarter turns the container is laid out with width and height swapped and turned
            // about the centre of its top-left square. At -90 or 270 the turned box already starts
            // at the left edge. At 90 it ends up width - height too far left; for example, a 1080
            // by 600 view shifts it right by 480 px.
            layoutParams.width = height;
            layoutParams.height = width;
            if (rotation == 90) translationX = width - height;

            scroll_select_view.setPivotX(height >> 1);
            scroll_select_view.setPivotY(height >> 1);

        }
        scroll_select_view.setLayoutParams(layoutParams);
        scroll_select_view.setTranslationX(translationX);
        scroll_select_view.setRotation(rotation);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only real bound changes reapply the angle. This includes the first layout after a
        // rotation was requested while the size was still zero.
        if (changed) {
            rotateViews(rotation);
        }
    }

    private LinearLayout selectView;
}
