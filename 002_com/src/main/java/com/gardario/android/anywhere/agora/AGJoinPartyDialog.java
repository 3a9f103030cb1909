/*
 * Shows a fixed-size, title-less dialog that collects a Partyline join code and passes the user's
 * choice back to the host. The host Activity must implement JoinPartyDialogListener, because
 * onAttach casts the attached context to it. Each button first dismisses the dialog and then calls
 * the matching listener method. Size, background and non-cancelable behaviour are applied in
 * onResume, once the dialog window exists.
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
import com.gardario.android.anywhere.util.DensityUtil;

/**
 * Prompt dialog for entering join Partyline code
 */
public class AGJoinPartyDialog extends DialogFragment {
    /**
     * Sizes are in dp; onResume converts both to pixels with DensityUtil.dpToPx before sizing the
     * window.
     */
    private final static int DIALOG_WIDTH = 270; // dp
    private final static int DIALOG_HEIGHT = 162; // dp

    /**
     * Set in onAttach from the host context; both button handlers call it without a null check.
     */
    private JoinPartyDialogListener listener;

    public static AGJoinPartyDialog newInstance() {
        AGJoinPartyDialog frag = new AGJoinPartyDialog();
        // The theme argument 0 lets DialogFragment choose its default theme.
        frag.setStyle(STYLE_NO_TITLE, 0);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host that does not implement the listener fails here, and the rethrown exception
            // names the Activity.
            listener = (JoinPartyDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement JoinPartyDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.agora_join_party_dialog_layout, container, false);
        final EditText etInputJoinCode = view.findViewById(R.id.et_input_join_code);
        // cancel
        view.findViewById(R.id.btn_cancel_join_partyline).setOnClickListener(v -> {
            dismiss();
            listener.onClickCancel();
        });
        // join
        view.findViewById(R.id.btn_join_partyline).setOnClickListener(v -> {
            dismiss();
            // The typed text is passed on as it is, without trimming or validation, so the
            // listener has to check it.
            listener.onClickJoin(String.valueOf(etInputJoinCode.getText()));
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs in onResume rather than onCreateView because the dialog window can only be
        // sized once the dialog has been created.
        int dialogWidth = DensityUtil.dpToPx(getActivity(), DIALOG_WIDTH);
        int dialogHeight = DensityUtil.dpToPx(getActivity(), DIALOG_HEIGHT);
        // Back presses and outside touches cannot close the dialog, so a user closes it through
        // one of the two buttons.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Callback interface listener
     */
    public interface JoinPartyDialogListener {
        /**
         * Click cancel event
         */
        void onClickCancel();

        /**
         * Click join event
         * @param joinCode join code
         */
        void onClickJoin(String joinCode);
    }
}
