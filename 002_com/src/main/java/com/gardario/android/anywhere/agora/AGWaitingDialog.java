/*
 * A non-cancelable waiting indicator built on the framework DialogFragment and shown under a fixed
 * tag. showWaitingDialog sets the style before show so it applies when the dialog is created, and
 * it casts the context to Activity, so a non-Activity context throws ClassCastException.
 */
package com.gardario.android.anywhere.agora;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.gardario.android.anywhere.R;

public class AGWaitingDialog extends DialogFragment {

    private static final String KEY_DIALOG = "AGWaitingDialog";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agora_waiting_layout, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void showWaitingDialog(Context context) {
        // The theme is given as a raw numeric resource id rather than a named constant.
        setStyle(STYLE_NO_TITLE, 16973933);
        this.show(((Activity)context).getFragmentManager(), KEY_DIALOG);
    }

    public void hideWaitingDialog() {
        this.dismiss();
    }
}
