/*
 * Bottom dialog that collects a party-line join link and hands it to an
 * onPLJoinBottomClickListener. The input field cannot take focus, so tapping it opens
 * PartLineJoinFullScreenActivity through an activity-result launcher, and parseResult turns the
 * returned event code into a join, a history request, a close or a text update. Every join, from
 * the button or from the full-screen result, goes through onJoin, which may reformat the link,
 * removes spaces, notifies the listener, dismisses the dialog and resets mInitString. The pending
 * text in mInitString is put into the field by initView, by show and by event 3.
 */
package com.gardario.android.anywhere.agora.createparty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.base.BasePartyLineDialog;
import com.gardario.android.anywhere.agora.history.HistoryEditText;

import app.util.DensityUtils;
import app.util.LogUtil;

public class PartyLineJoinBottomDialog extends BasePartyLineDialog implements View.OnClickListener {



    private static final String TAG = "PartyLineJoinBottomDialog";

    private HistoryEditText mJoinUrlEdit;
    /**
     * Pending link text, set by setInitString and by full-screen results, and reset to empty after
     * every join.
     */
    private String mInitString;
    private onPLJoinBottomClickListener mOnPLJoinBottomClickListener;
    /**
     * Final and created in the constructor because activity-result registration has to happen
     * before the host activity is started.
     */
    private final ActivityResultLauncher<Intent> mIntentActivityResultLauncher;

    /**
     * The context must be an AppCompatActivity or the cast throws ClassCastException, and the
     * dialog must be built before that activity is started, because registering later throws
     * IllegalStateException.
     */
    public PartyLineJoinBottomDialog(@NonNull Context context) {
        super(context, R.style.party_line_bottom_dialog);
        mIntentActivityResultLauncher = ((AppCompatActivity)context).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            onActivityResult(result);
        });
    }

    /**
     * The code in the party_line_join_event extra picks the action: 0 joins with the returned
     * party_line_join_content, 1 forwards a history request, 2 closes, and 3 only copies the
     * returned text into the field. A missing event (-1), any other event code and any result code
     * other than OK or CANCELED do nothing, while a cancelled result closes the dialog.
     */
    private void parseResult(int resultCode,Intent data) {
        LogUtil.logInfo(TAG, "parseResult: " + resultCode);
        switch (resultCode) {
            case Activity.RESULT_OK:
                int event = data.getIntExtra("party_line_join_event", -1);
                switch (event) {
                    case 0:
                        onJoin(data.getStringExtra("party_line_join_content"));
                        break;
                    case 1:
                        onClickHistory();
                        break;
                    case 2:
                        onClose();
                        break;
                    case 3:
                        mInitString = data.getStringExtra("party_line_join_content");
                        mJoinUrlEdit.setText(mInitString);
                        break;
                    default:

                        break;
                }

                break;
            case Activity.RESULT_CANCELED:
                onClose();
                break;
            default:

                break;
        }
    }

    private void onClickHistory() {
        if (mOnPLJoinBottomClickListener != null) {
            mOnPLJoinBottomClickListener.onClickHistory();
        }
    }

    /**
     * Clears the stored party-line state through AppConfig before dismissing, so the close button,
     * a cancelled result and event 2 all end in the same state.
     */
    private void onClose() {
        if (getContext() != null)AppConfig.clearPartyLineState(getContext());
        dismiss();
    }

    /**
     * Null or empty input goes to onLinkError. Otherwise a link containing either host substring
     * is first rewritten by AppConfig.formatJoinUrl, then the listener gets the text with every
     * space removed, e.g. "ab c d" becomes "abcd". Both paths expect a listener to have been set.
     */
    private void onJoin(String inputString) {
        mInitString = inputString;
        if (!TextUtils.isEmpty(mInitString)) {
            if (mInitString.contains("commentator.example") || mInitString.contains("partyline.example")) {
                mInitString = AppConfig.formatJoinUrl(mInitString);
                mJoinUrlEdit.setText(mInitString);
            }
            mOnPLJoinBottomClickListener.onJoinClick(mInitString.replace(" ", ""));
        } else {
            mOnPLJoinBottomClickListener.onLinkError();
        }
        // The dismissal and reset run on both paths, so the next showing starts empty unless
        // setInitString is called again.
        dismiss();
        mJoinUrlEdit.setText("");
        mInitString = "";
    }

    private void onActivityResult(ActivityResult result) {
        parseResult(result.getResultCode(), result.getData());
    }

    public void setOnPLJoinBottomClickListener(onPLJoinBottomClickListener onPLJoinBottomClickListener) {
        mOnPLJoinBottomClickListener = onPLJoinBottomClickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initView() {
        super.initView();
        mJoinUrlEdit = findViewById(R.id.edit_join_url);
        findViewById(R.id.im_join_close).setOnClickListener(this);
        findViewById(R.id.btn_party_line_join).setOnClickListener(this);
        if (!TextUtils.isEmpty(mInitString)) mJoinUrlEdit.setText(mInitString);
        // Because the field cannot take focus, a tap opens the full-screen activity with the
        // current mInitString instead of a keyboard, and its result comes back through the
        // launcher to parseResult.
        mJoinUrlEdit.setFocusable(false);
        mJoinUrlEdit.setOnClickListener((View.OnClickListener) view -> {
               Intent intent = new Intent(getContext(), PartLineJoinFullScreenActivity.class);
               intent.putExtra("party_line_join_content",mInitString);
               if (mIntentActivityResultLauncher != null)mIntentActivityResultLauncher.launch(intent);
        });
        mJoinUrlEdit.setOnTouchHistoryListener(() -> {
            onClickHistory();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.party_line_bottom_join_dialog_layout;
    }

    @Override
    protected int getDesiredDialogHeight() {
        // getDimension returns pixels as a float, and the cast truncates, e.g. 312.75 becomes 312.
        return (int) getContext().getResources().getDimension(R.dimen.party_line_bottom_dialog_height);
    }

    /**
     * Only stores the text, which reaches the field in initView or on the next show.
     */
    public void setInitString(String initString) {
        mInitString = initString;

    }

    @Override
    public void rotateViews(int rotation) {
        super.rotateViews(rotation);
        if (this.mView == null || getContext() == null) return;
        Context context = getContext();
        ViewGroup.LayoutParams params = mJoinUrlEdit.getLayoutParams();
        // Adding 360 keeps rotations down to -360 non-negative before the modulo. 0, 180 and -180
        // give 0 and the wider 480dp field, while 90 or -90 (270 % 180 = 90) give 200dp.
        if ((rotation + 360) % 180 == 0) {
            params.width = DensityUtils.dpToPx(context,480.0F);
        } else {
            params.width = DensityUtils.dpToPx(context,200.0F);
        }
        mJoinUrlEdit.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.im_join_close) {
            onClose();
        } else if (id == R.id.btn_party_line_join) {
            // Trimmed, so input that is only whitespace counts as empty and leads to onLinkError.
            String inputString = mJoinUrlEdit.getText().toString().trim();
            onJoin(inputString);
        }
    }

    @Override
    public void show() {
        // The null check covers a show before initView has found the field, and an empty
        // mInitString leaves the current text unchanged.
        if (!TextUtils.isEmpty(mInitString) && mJoinUrlEdit != null) {
            mJoinUrlEdit.setText(mInitString);
        }
        super.show();
    }

    /**
     * onJoinClick receives the cleaned link, onLinkError fires on empty input, and onClickHistory
     * fires on history touches and on event 3's neighbour, event 1.
     */
    public interface onPLJoinBottomClickListener {

        void onJoinClick(String uri);

        void onLinkError();

        void onClickHistory();
    }
}
