/*
 * A fixed-size dialog where the user types a join code and then joins or cancels. onAttach
 * requires the host to implement JoinPartyDialogListener. Each button dismisses the dialog and
 * then reports to that listener, and the join button also passes the typed text. onResume turns
 * the dp sizes into a window layout and makes the window ignore back presses and outside taps.
 */
package com.gardario.android.anywhere.agora;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gardario.android.anywhere.R;

import app.util.DensityUtils;

public class AGJoinPartyDialog extends DialogFragment {

    /**
     * Both sizes are in dp and go through DensityUtils.dpToPx in onResume.
     */
    private static final int DIALOG_WIDTH = 270;
    private static final int DIALOG_HEIGHT = 162;
    private JoinPartyDialogListener listener;

    public static AGJoinPartyDialog newInstance() {
        AGJoinPartyDialog dialog = new AGJoinPartyDialog();
        // Theme 0 leaves the theme choice to the default for STYLE_NO_TITLE.
        dialog.setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails at attach time, so a host without the listener crashes at once instead of
        // when a button is pressed.
        try {
            listener = (JoinPartyDialogListener) context;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the host activity, although the context argument is
            // what was cast.
            throw new ClassCastException(getActivity().toString()
                    + " must implement JoinPartyDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.agora_join_party_dialog_layout, container, false);
        EditText etInputCode = root.findViewById(R.id.et_input_join_code);

        root.findViewById(R.id.btn_cancel_join_partyline).setOnClickListener(v -> {
            dismiss();
            listener.onClickCancel();
        });
        root.findViewById(R.id.btn_join_partyline).setOnClickListener(v -> {
            dismiss();
            // String.valueOf turns the Editable into its text, and an empty field is passed on as
            // an empty string without any check.
            listener.onClickJoin(String.valueOf(etInputCode.getText()));
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        int width = DensityUtils.dpToPx(getActivity(), (float) DIALOG_WIDTH);
        int height = DensityUtils.dpToPx(getActivity(), (float) DIALOG_HEIGHT);
        // Because the dialog can't be cancelled and outside taps are ignored, it closes only
        // through its two buttons.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // The window layout is set here, once the dialog exists, rather than in onCreateView.
        getDialog().getWindow().setLayout(width, height);
        // A transparent window background shows only the inflated layout, without the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public interface JoinPartyDialogListener {
        void onClickCancel();

        void onClickJoin(String joinCode);
    }
}
