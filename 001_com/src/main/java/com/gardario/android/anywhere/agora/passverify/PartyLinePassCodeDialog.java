package com.gardario.android.anywhere.agora.passverify;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks for the invite pass code of a party. OK hands the typed code to the listener; Cancel, back
 * and a touch outside report onInputCancel.
 */
public class PartyLinePassCodeDialog extends DialogFragment {

    public interface onInputPassWordClickListener {
        void onInputPassWord(String passCode);

        void onInputCancel();
    }

    private onInputPassWordClickListener mListener;

    public void setOnInputPassWordClickListener(onInputPassWordClickListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText passCodeEdit = new EditText(getActivity());
        passCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return new AlertDialog.Builder(getActivity(), getTheme())
                .setView(passCodeEdit)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onInputPassWord(passCodeEdit.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onInputCancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onInputCancel();
        }
    }
}
