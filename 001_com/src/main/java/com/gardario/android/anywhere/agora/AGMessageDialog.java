/*
 * Shows the app's toast messages, a confirm/deny message dialog and a rejoin dialog, all through
 * the one instance returned by getInstance. Each show method inflates its own layout and registers
 * it with releaseOnDetach. It then shows the layout and, for the custom toast and the message
 * dialog, calls rotateViews with AGConstants.mRotation so the new view starts at the current
 * screen angle. Fields hold the last rejoin dialog, the last message and rejoin views and the last
 * custom toast. rotateViews animates the ones still held and visible, and the detach listener
 * drops each reference once its view leaves the window.
 */
package com.gardario.android.anywhere.agora;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.android.anywhere.R;

import app.util.DensityUtils;

public class AGMessageDialog {
    // 重加入弹框大小
    private static final int PL_REJOIN_DIALOG_WIDTH_DP = 270;
    private static final int PL_REJOIN_DIALOG_HEIGHT_DP = 162;


    /**
     * Holds only the toast from the five-argument showMessageToast; the plain text toast is never
     * stored, so hideMessageToast and rotateViews do not reach it.
     */
    private Toast mToast;
    private AlertDialog rejoinDialog;
    private View messageView, rejoinView;

    private boolean isShowing;

    /**
     * The JVM initializes this holder only when getInstance first touches INNER, so the single
     * instance is built lazily and exactly once without explicit locking.
     */
    private static class INNER {
        private static final AGMessageDialog INSTANCE = new AGMessageDialog();
    }

    public static AGMessageDialog getInstance() {
        return INNER.INSTANCE;
    }

    private AGMessageDialog() {

    }

    /**
     * @param message toast 内容
     * @Description : toast提示语句
     */
    public void showMessageToast(Context context, String message) {
        // Each call builds a new centered text toast with the default padding on every side;
        // nothing here cancels an earlier one.
        int padding = (int) context.getResources().getDimension(R.dimen.default_padding);
        TextView toastView = new TextView(context);
        toastView.setText(message);
        toastView.setGravity(Gravity.CENTER);
        toastView.setPadding(padding, padding, padding, padding);
        toastView.setTextColor(context.getResources().getColor(android.R.color.white));
        toastView.setBackgroundResource(R.drawable.semi_transparent_round_corner_shape);
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showMessageToast(Context context, String message, int resourceId, int widthDP, int heightDP) {
        // Cancels the stored toast first, when it is still marked showing, so only one control
        // message stays on screen.
        hideMessageToast();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's size attributes are not applied; the requested
        // dp size is converted to pixels and set on the inner LinearLayout instead.
        View toastView = layoutInflater.inflate(R.layout.agora_control_message_layout, null);
        releaseOnDetach(toastView);
        TextView tvControlMessage = toastView.findViewById(R.id.tv_control_message);
        tvControlMessage.setText(message);
        ImageView imageView = toastView.findViewById(R.id.iv_control_icon);
        imageView.setImageResource(resourceId);
        LinearLayout linearLayout = toastView.findViewById(R.id.message_dialog_linear_layout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, widthDP),
                DensityUtils.dpToPx(context, heightDP));
        linearLayout.setLayoutParams(layoutParams);
        mToast = new Toast(context);
        mToast.setView(toastView);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        // 显示messsage窗口
        mToast.show();
        // This flag follows show and hide calls, and is cleared when the toast view leaves the
        // screen.
        isShowing = true;
        rotateViews(AGConstants.mRotation);
    }

    public void hideMessageToast() {
        // Does nothing when no stored toast was shown, or when its view has already detached and
        // the listener cleared the flag.
        if (isShowing) {
            mToast.cancel();
            isShowing = false;
        }
    }

    public AlertDialog showMessageDialog(
            Context context,
            String title,
            String content,
            int cancelId,
            int confirmId,
            OnClickMessageDialogListener onClickMessageDialogListener) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Overwritten on each call, so rotateViews follows only the newest message dialog; the
        // dialog itself is not kept and the caller closes it through the returned AlertDialog.
        messageView = layoutInflater.inflate(R.layout.agora_permisson_message_dialog, null);
        releaseOnDetach(messageView);
        TextView tvMessageTitle = messageView.findViewById(R.id.tv_message_dialog_title);
        ImageView ivCancel = messageView.findViewById(R.id.iv_cancel_message_dialog);
        TextView tvMessageContent = messageView.findViewById(R.id.tv_message_dialog_content);
        Button btnDeny = messageView.findViewById(R.id.btn_message_dialog_cancel);
        Button btnAdmit = messageView.findViewById(R.id.btn_message_dialog_agree);
        tvMessageTitle.setText(title);
        tvMessageContent.setText(content);

        // The close icon and the deny button both report onDeny, and none of the three handlers
        // dismisses the dialog, so the listener has to.
        ivCancel.setOnClickListener(v -> {
            if (onClickMessageDialogListener != null) {
                onClickMessageDialogListener.onDeny();
            }
        });
        btnDeny.setOnClickListener(v -> {
            if (onClickMessageDialogListener != null) {
                onClickMessageDialogListener.onDeny();
            }
        });
        btnAdmit.setOnClickListener(v -> {
            if (onClickMessageDialogListener != null) {
                onClickMessageDialogListener.onAdmit();
            }
        });
        AlertDialog alertDialog = new AlertDialog.Builder(context, 16974393).create();
        // Neither the back key nor an outside touch closes it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // show runs first because AlertDialog installs its own content when first shown; setting
        // the content view afterwards replaces it, with a transparent background and a full-screen
        // layout.
        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.getWindow().setContentView(messageView);
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rotateViews(AGConstants.mRotation);
        return alertDialog;
    }

    public void showRejoinDialog(Context context, String channelName, OnClickMessageDialogListener onClickMessageDialogListener) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        rejoinView = layoutInflater.inflate(R.layout.agora_rejoin_party_layout, null);
        releaseOnDetach(rejoinView);
        TextView tvMessageTitle = rejoinView.findViewById(R.id.tv_rejoin_title);
        TextView tvMessageContent = rejoinView.findViewById(R.id.tv_rejoin_content);
        Button btnDeny = rejoinView.findViewById(R.id.btn_cancel_rejoin);
        Button btnAdmit = rejoinView.findViewById(R.id.btn_rejoin);
        tvMessageTitle.setText(context.getString(R.string.agora_rejoin_dialog_title));
        // channelName is formatted into the string resource, and the result is parsed as HTML so
        // markup in the resource is rendered.
        tvMessageContent.setText(Html.fromHtml(String.format(context.getString(R.string.agora_rejoin_dialog_message), channelName)));

        btnDeny.setOnClickListener(v -> {
            if (onClickMessageDialogListener != null) {
                onClickMessageDialogListener.onDeny();
            }
            // Each button reports to the listener first, then closes the dialog.
            hideRejoinDialog();
        });
        btnAdmit.setOnClickListener(v -> {
            if (onClickMessageDialogListener != null) {
                onClickMessageDialogListener.onAdmit();
            }
            hideRejoinDialog();
        });
        // An earlier rejoin dialog is closed first, since only the newest one stays reachable.
        hideRejoinDialog();
        // rejoinView already points at the new view when the old dialog is dismissed above, so the
        // old view's detach callback does not match it and leaves the new references intact.
        rejoinDialog = new AlertDialog.Builder(context, 16974393).create();
        rejoinDialog.setCancelable(false);
        rejoinDialog.setCanceledOnTouchOutside(false);
        rejoinDialog.show();
        rejoinDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        rejoinDialog.getWindow().setContentView(rejoinView);
        rejoinDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void hideRejoinDialog() {
        // The field is cleared only while the dialog is showing; a held dialog that is not showing
        // stays referenced.
        if (rejoinDialog != null && rejoinDialog.isShowing()) {
            rejoinDialog.dismiss();
            rejoinDialog = null;
        }
    }

    /**
     * Animates each held, visible view to the absolute angle over 300 ms; views already cleared by
     * the detach listener are skipped.
     */
    public void rotateViews(int rotation) {
        if (rejoinView != null && rejoinView.getVisibility() == View.VISIBLE) {
            rejoinView.animate().rotation(rotation).setDuration(300);
        }
        if (messageView != null && messageView.getVisibility() == View.VISIBLE) {
            messageView.animate().rotation(rotation).setDuration(300);
        }
        if (mToast != null && mToast.getView().getVisibility() == View.VISIBLE) {
            mToast.getView().animate().rotation(rotation).setDuration(300);
        }
    }


    /**
     * Registers a one-shot detach callback that clears whichever field still points at this exact
     * view, matched by identity so a newer view's fields survive; for the toast it also resets
     * isShowing so hideMessageToast skips a stale toast.
     */
    private void releaseOnDetach(View view) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removed first so the callback runs at most once per view.
                v.removeOnAttachStateChangeListener(this);
                if (v == rejoinView) {
                    rejoinView = null;
                    rejoinDialog = null;
                }
                if (v == messageView) {
                    messageView = null;
                }
                if (mToast != null && v == mToast.getView()) {
                    mToast = null;
                    isShowing = false;
                }
            }
        });
    }

    /**
     * Receives the two choices; in the message dialog onDeny covers both the close icon and the
     * deny button.
     */
    public interface OnClickMessageDialogListener {
        void onDeny();

        void onAdmit();
    }

}
