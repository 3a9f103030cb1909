/*
 * Full-screen prompt for joining a party line. It hands its outcome back to the caller through
 * setResult and then finishes. The result Intent always carries an event code under
 * PARTY_LINE_JOIN_EVENT. Join and touch-outside also carry the trimmed text under
 * PARTY_LINE_JOIN_CONTENT. History and close carry no text. The same content key is read from the
 * launching Intent to prefill the field. The field's width follows the orientation.
 */
package com.gardario.android.anywhere.agora.createparty;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.base.BasePartyLineFullScreenActivity;
import com.gardario.android.anywhere.agora.history.HistoryEditText;

import app.util.DensityUtils;

public class PartLineJoinFullScreenActivity extends BasePartyLineFullScreenActivity implements View.OnClickListener {

    /**
     * The content key is used both for the text passed in and for the text returned.
     */
    public static final String PARTY_LINE_JOIN_EVENT = "party_line_join_event";
    public static final String PARTY_LINE_JOIN_CONTENT = "party_line_join_content";
    public static final int PARTY_LINE_EVENT_JOIN = 0;
    public static final int PARTY_LINE_EVENT_JOIN_HISTORY = 1;
    public static final int PARTY_LINE_EVENT_JOIN_CLOSE = 2;
    public static final int PARTY_LINE_EVENT_JOIN_COMMON = 3;
    private HistoryEditText mJoinUrlEdit;
    private String mInitString;
    private ImageView mCloseJoin;
    private TextView mJoinParty;

    /**
     * A touch outside returns event 3 with the typed text, while onClose returns event 2 and no
     * text.
     */
    private void onCancel(String param) {
        setResult(RESULT_OK, new Intent().putExtra(PARTY_LINE_JOIN_EVENT, PARTY_LINE_EVENT_JOIN_COMMON).putExtra(PARTY_LINE_JOIN_CONTENT, param));
        finish();
    }

    private void onClose() {
        setResult(RESULT_OK, new Intent().putExtra(PARTY_LINE_JOIN_EVENT, PARTY_LINE_EVENT_JOIN_CLOSE));
        finish();
    }

    private void onClickHistory() {
        setResult(RESULT_OK, new Intent().putExtra(PARTY_LINE_JOIN_EVENT, PARTY_LINE_EVENT_JOIN_HISTORY));
        finish();
    }

    private void onClickJoin(String param) {
        setResult(RESULT_OK, new Intent().putExtra(PARTY_LINE_JOIN_EVENT, PARTY_LINE_EVENT_JOIN).putExtra(PARTY_LINE_JOIN_CONTENT, param));
        finish();
    }

    @Override
    protected void initData() {
        super.initData();

        if (getIntent() != null) {
            mInitString = getIntent().getStringExtra(PARTY_LINE_JOIN_CONTENT);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        mJoinUrlEdit = mView.findViewById(R.id.edit_join_url);
        mCloseJoin = mView.findViewById(R.id.im_join_close);
        mJoinParty = mView.findViewById(R.id.btn_party_line_join);
        mCloseJoin.setOnClickListener(this);
        mJoinParty.setOnClickListener(this);

        if (!TextUtils.isEmpty(mInitString)) {
            mJoinUrlEdit.setText(mInitString);
            // Puts the cursor after the prefilled text.
            mJoinUrlEdit.setSelection(mInitString.length());
        }
        // Touching the field's history area returns event 1 and finishes without sending any text.
        mJoinUrlEdit.setOnTouchHistoryListener(() -> onClickHistory());
        mJoinUrlEdit.setTextIsSelectable(true);
        mJoinUrlEdit.requestFocus();

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        resizeEditView(isLandscape);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.party_line_bottom_join_dialog_layout;
    }

    @Override
    protected void onOrientationChanged(boolean isLandscape) {
        super.onOrientationChanged(isLandscape);
        resizeEditView(isLandscape);
    }

    @Override
    protected void onTouchOutSideView() {
        super.onTouchOutSideView();
        onCancel(mJoinUrlEdit.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_join_close:
                onClose();
                break;
            case R.id.btn_party_line_join:
                // The trimmed text is kept in mInitString, and the field is cleared before the
                // result is returned.
                mInitString = mJoinUrlEdit.getText().toString().trim();
                mJoinUrlEdit.setText("");
                onClickJoin(mInitString);
                break;
        }
    }

    /**
     * Sets the field to 200 dp in portrait or 480 dp in landscape, converted to pixels for this
     * screen.
     */
    private void resizeEditView(boolean isLandscape) {
        float width = 200f;
        if (isLandscape) {
            width = 480f;
        }
        ViewGroup.LayoutParams layoutParams = mJoinUrlEdit.getLayoutParams();
        layoutParams.width = DensityUtils.dpToPx(this, width);
        mJoinUrlEdit.setLayoutParams(layoutParams);
    }
}
