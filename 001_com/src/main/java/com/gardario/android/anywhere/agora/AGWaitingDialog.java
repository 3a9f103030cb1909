/*
 * Shows a full-screen black waiting overlay as a framework DialogFragment that the user cannot
 * cancel. showWaitingDialog sets the style and attaches the fragment under a fixed tag. Each
 * onResume then blocks cancelling, stretches the window and applies the shared rotation.
 * rotateViews can be called later to turn the content.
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
        return inflater.inflate(R.layout.agora_waiting_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back presses and taps outside cannot close it, so hideWaitingDialog is the only path in
        // this class that removes it.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        rotateViews(AGConstants.mRotation);
    }

    public void showWaitingDialog(Context context) {
        // setStyle has to run before show(), because a style set after the Dialog exists has no
        // effect.
        setStyle(STYLE_NO_TITLE, 16973933);
        // context must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        this.show(((Activity) context).getFragmentManager(), KEY_DIALOG);
    }

    public void hideWaitingDialog() {
        this.dismiss();
    }

    public void rotateViews(int rotation) {
        // Before onCreateView there is no view, so an early call is ignored; onResume applies
        // AGConstants.mRotation again later.
        if (getView() == null) {
            return;
        }

        // While the dialog is visible the turn animates over 300 ms; otherwise the rotation is set
        // at once, so the view is already placed when it appears.
        if (getDialog() != null && getDialog().isShowing()) {
            getView().animate().rotation(rotation).setDuration(300);
        } else {
            getView().setRotation(rotation);
        }
    }
}
