/*
 * A bottom confirmation sheet for ending a party line. Releasing End reports onEnd(true), the
 * Cancel text reports onEnd(false), and the close icon dismisses the sheet without reporting
 * anything. The End and Cancel paths only report and dismiss when a listener has been set.
 */
package com.gardario.android.anywhere.agora;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.base.BasePartyLineDialog;

public class PartyLineEndDialog extends BasePartyLineDialog implements View.OnClickListener {
    private onTouchEndDialogListener mOnTouchCreateDialogListener;

    public interface onTouchEndDialogListener {
        void onEnd(boolean isConfirm);
    }

    public PartyLineEndDialog(@NonNull Context context) {
        super(context, R.style.party_line_bottom_dialog);
    }

    public void setOnTouchCreateDialogListener(onTouchEndDialogListener onTouchCreateDialogListener) {
        this.mOnTouchCreateDialogListener = onTouchCreateDialogListener;
    }

    @Override
    protected void initView() {
        super.initView();
        final TextView mCancelView = mView.findViewById(R.id.tv_end_cancel);
        final TextView mEndView = mView.findViewById(R.id.tv_end);
        ImageView mCancelIcon = mView.findViewById(R.id.iv_cancel_partyline_dialog);
        mCancelIcon.setOnClickListener(this);
        mCancelView.setOnClickListener(this);
        // A raw touch listener is used instead of a click listener. ACTION_DOWN changes the text
        // colour as press feedback, ACTION_UP confirms, and returning true consumes every event,
        // so no click is ever raised for this view.
        mEndView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mEndView.setTextColor(Color.parseColor("#D7DAD9"));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // With no listener set, the release neither reports nor closes the sheet.
                    if (mOnTouchCreateDialogListener != null) {
                        mOnTouchCreateDialogListener.onEnd(true);
                        dismiss();
                    }
                    break;
                }
            }
            return true;
        });
        rotateViews(AGConstants.mRotation);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.party_line_end_dialog_layout;
    }

    @Override
    protected int getDesiredDialogHeight() {
        // The height is a fixed dimension resource, whatever the rotation.
        return (int) getContext().getResources().getDimension(R.dimen.party_line_bottom_dialog_height);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The close icon dismisses the sheet without calling onEnd, so the listener hears nothing
        // on this path.
        if (id == R.id.iv_cancel_partyline_dialog) {
            dismiss();
        } else if (id == R.id.tv_end_cancel) {
            if (mOnTouchCreateDialogListener != null) {
                mOnTouchCreateDialogListener.onEnd(false);
                dismiss();
            }

        }
    }
}
