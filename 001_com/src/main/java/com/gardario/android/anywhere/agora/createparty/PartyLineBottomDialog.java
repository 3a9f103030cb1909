/*
 * Bottom dialog with create, join and cancel controls. onClick forwards create and join taps to
 * the onPLBottomClickListener. Join and cancel dismiss the dialog, while create leaves it open.
 * setOnPLBottomClickListener must be called before create or join is tapped, because onClick uses
 * the listener without a null check. rotateViews widens or narrows both buttons according to the
 * rotation angle.
 */
package com.gardario.android.anywhere.agora.createparty;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.base.BasePartyLineDialog;

import app.util.DensityUtils;

public class PartyLineBottomDialog extends BasePartyLineDialog implements View.OnClickListener {

    private final Context mContext;
    private Button mCreateButton;
    private Button mJoinButton;
    private ImageView mCancelIcon;

    private onPLBottomClickListener mOnPLBottomClickListener;

    public PartyLineBottomDialog(@NonNull Context context) {
        super(context, R.style.party_line_bottom_dialog);
        mContext =  context;
    }

    @Override
    protected void initView() {
        super.initView();

        mCreateButton = mView.findViewById(R.id.btn_create_party_line);
        mJoinButton = mView.findViewById(R.id.btn_join_party_line);
        mCancelIcon = mView.findViewById(R.id.iv_cancel_partyline_dialog);

        mCreateButton.setOnClickListener(this);
        mJoinButton.setOnClickListener(this);
        mCancelIcon.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.party_line_bottom_dialog_layout;
    }

    @Override
    protected int getDesiredDialogHeight() {
        // getDimension returns pixels as a float, and the cast drops the fractional part.
        return (int) getContext().getResources().getDimension(R.dimen.party_line_bottom_dialog_height);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_party_line:
                mOnPLBottomClickListener.onCreateClick();
                break;
            case R.id.btn_join_party_line:
                mOnPLBottomClickListener.onJoinClick();
                dismiss();
                break;
            case R.id.iv_cancel_partyline_dialog:
                dismiss();
                break;
        }
    }

    public void setOnPLBottomClickListener(onPLBottomClickListener onPLBottomClickListener) {
        mOnPLBottomClickListener = onPLBottomClickListener;
    }

    @Override
    public void rotateViews(int rotation) {
        super.rotateViews(rotation);

        ViewGroup.LayoutParams mCreateButtonLayoutParams = mCreateButton.getLayoutParams();
        ViewGroup.LayoutParams mJoinButtonLayoutParams = mJoinButton.getLayoutParams();

        // Adding 360 keeps negative angles non-negative before the modulo. Rotations 0, 180 and
        // -180 give 0 and set 200 dp buttons, while 90 and -90 (becoming 270) give 90 and set 100
        // dp buttons.
        if ((rotation + 360) % 180 == 0) {
            mCreateButtonLayoutParams.width = DensityUtils.dpToPx(mContext,200f);
            mJoinButtonLayoutParams.width = DensityUtils.dpToPx(mContext,200f);
        } else {
            mCreateButtonLayoutParams.width = DensityUtils.dpToPx(mContext,100f);
            mJoinButtonLayoutParams.width = DensityUtils.dpToPx(mContext,100f);
        }

        mJoinButton.setLayoutParams(mJoinButtonLayoutParams);
        mCreateButton.setLayoutParams(mCreateButtonLayoutParams);
    }

    public interface onPLBottomClickListener {
        void onJoinClick();

        void onCreateClick();
    }
}
