/*
 * Shows a custom toast, a general confirm dialog and a rejoin prompt, each inflated from a layout
 * and sized in dp converted to pixels. One shared instance holds the state: the current toast with
 * an isShowing flag, and the rejoin dialog, so a new toast or rejoin prompt first removes the
 * previous one. Buttons report through OnClickMessageDialogListener, where close and cancel map to
 * onDeny and the accept button to onAdmit. The general dialog is returned to the caller and not
 * tracked, while the rejoin dialog closes itself after either button.
 */
package com.gardario.android.anywhere.agora;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.DensityUtil;

/**
 * AG提示信息对话框工具类
 */
public class AGMessageDialog {
    /**
     * Last rejoin dialog shown; set by showRejoinDialog and cleared by hideRejoinDialog, so at
     * most one is tracked at a time.
     */
    private AlertDialog rejoinDialog;
    /**
     * Fixed rejoin window size in dp, converted to pixels when the window is laid out.
     */
    private static final int PL_REJOIN_DIALOG_WIDTH_DP = 270;
    private static final int PL_REJOIN_DIALOG_HEIGHT_DP = 162;
    private Toast mToast;
    /**
     * Set when a toast is shown and cleared only by hideMessageToast, so it stays true after the
     * toast times out by itself; a later hide then cancels that old toast.
     */
    private boolean isShowing;

    /**
     * Private so getInstance is the only way to reach the shared object.
     */
    private AGMessageDialog() {
    }

    /**
     * Holder class: the JVM initialises INSTANCE once, on the first getInstance call, so creation
     * is lazy and needs no locking.
     */
    private static class INNER {
        private static final AGMessageDialog INSTANCE = new AGMessageDialog();
    }

    public static AGMessageDialog getInstance() {
        return INNER.INSTANCE;
    }

    /**
     * 显示Toast提示
     *
     * @param context        上下文对象
     * @param message        toast消息
     * @param iconId         icon
     * @param toastWidthDp   宽度
     * @param toastHeightDp  高度
     */
    public void showMessageToast(Context context, String message, int iconId, int toastWidthDp, int toastHeightDp) {
        // Cancels any toast still marked as showing, so a new message replaces the old one instead
        // of waiting behind it.
        hideMessageToast();

        final View toastView = LayoutInflater.from(context).inflate(R.layout.agora_control_message_layout, null);
        ((TextView) toastView.findViewById(R.id.tv_control_message)).setText(message);
        ((ImageView) toastView.findViewById(R.id.iv_control_icon)).setImageResource(iconId);
        LinearLayout linearLayout = toastView.findViewById(R.id.message_dialog_linear_layout);
        // Width and height arrive in dp and are turned into pixels through DensityUtil before
        // being set on the message container.
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(DensityUtil.dpToPx(context, toastWidthDp), DensityUtil.dpToPx(context, toastHeightDp));
        linearLayout.setLayoutParams(layoutParams);
        Toast newToast = new Toast(context);
        // mToast is replaced before show, so hideMessageToast cancels the newest toast.
        mToast = newToast;
        mToast.setView(toastView);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
        isShowing = true;
    }

    public void hideMessageToast() {
        if (isShowing) {
            mToast.cancel();
            isShowing = false;
        }
    }

    /**
     * 显示一个提示框
     *
     * @param context             上下文对象
     * @param title               提示框标题
     * @param message             提示框内容
     * @param width               提示框宽度
     * @param height              提示框高度
     * @param messageDialogClick  对话框中按钮的回调
     * @return                    提示框对象
     */
    public AlertDialog showMessageDialog(Context context, String title, String message, int width, int height, OnClickMessageDialogListener messageDialogClick) {
        View dialogTitleView = LayoutInflater.from(context).inflate(R.layout.agora_message_dialog_title, null);
        View dialogContentView = LayoutInflater.from(context).inflate(R.layout.agora_message_dialog_content, null);
        TextView dialogTitle = dialogTitleView.findViewById(R.id.tv_message_dialog_title);
        ImageView cancelMessageDialog = dialogTitleView.findViewById(R.id.iv_cancel_message_dialog);
        TextView dialogContent = dialogContentView.findViewById(R.id.tv_message_dialog_content);
        Button dialogCancel = dialogContentView.findViewById(R.id.btn_message_dialog_cancel);
        Button dialogAdmit = dialogContentView.findViewById(R.id.btn_message_dialog_agree);

        dialogTitle.setText(title);
        dialogContent.setText(message);

        // The close icon and the cancel button both report onDeny; none of the three buttons
        // dismisses the dialog, so the caller must dismiss the returned AlertDialog, and with a
        // null listener the clicks do nothing.
        cancelMessageDialog.setOnClickListener(v -> {
            if (messageDialogClick != null) {
                messageDialogClick.onDeny();
            }
        });
        dialogCancel.setOnClickListener(v -> {
            if (messageDialogClick != null) {
                messageDialogClick.onDeny();
            }
        });
        dialogAdmit.setOnClickListener(v -> {
            if (messageDialogClick != null) {
                messageDialogClick.onAdmit();
            }
        });

        AlertDialog.Builder dialog = new AlertDialog.Builder(context, 16974393);
        AlertDialog alertDialog = dialog.setCustomTitle(dialogTitleView).setView(dialogContentView).create();
        // Back presses and outside touches are ignored, so closing depends on the caller reacting
        // to the button callbacks.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        Window window = alertDialog.getWindow();
        // Sized after show(), using the same dp-to-pixel conversion as the toast.
        window.setLayout(DensityUtil.dpToPx(context, width), DensityUtil.dpToPx(context, height));
        return alertDialog;
    }

    /**
     * 提示重新加入时的对话框
     *
     * @param context             上下文对象
     * @param partyName           重新加入的名称
     * @param messageDialogClick  对话框中按钮的回调
     */
    public void showRejoinDialog(Context context, String partyName, OnClickMessageDialogListener messageDialogClick) {
        View dialogContentView = LayoutInflater.from(context).inflate(R.layout.agora_rejoin_party_layout, null);
        TextView dialogTitle = dialogContentView.findViewById(R.id.tv_rejoin_title);
        TextView dialogContent = dialogContentView.findViewById(R.id.tv_rejoin_content);
        Button cancelJoin = dialogContentView.findViewById(R.id.btn_cancel_rejoin);
        Button reJoin = dialogContentView.findViewById(R.id.btn_rejoin);

        dialogTitle.setText(context.getString(R.string.agora_rejoin_dialog_title));
        // partyName is substituted into the rejoin message string with String.format and the
        // result is parsed as HTML, so markup in that string resource is rendered.
        dialogContent.setText(Html.fromHtml(String.format(context.getString(R.string.agora_rejoin_dialog_message), partyName)));

        // Each button reports to the listener first, then closes the dialog through
        // hideRejoinDialog.
        cancelJoin.setOnClickListener(v -> {
            if (messageDialogClick != null) {
                messageDialogClick.onDeny();
            }
            hideRejoinDialog();
        });
        reJoin.setOnClickListener(v -> {
            if (messageDialogClick != null) {
                messageDialogClick.onAdmit();
            }
            hideRejoinDialog();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 16974393);
        // Dismisses any previous rejoin dialog before the field is overwritten, keeping a single
        // one on screen.
        hideRejoinDialog();
        // The builder gets no view; the inflated layout is placed straight into the window after
        // show().
        rejoinDialog = builder.create();
        rejoinDialog.setCancelable(false);
        rejoinDialog.setCanceledOnTouchOutside(false);
        rejoinDialog.show();
        Window win = rejoinDialog.getWindow();
        // A transparent background leaves only the inflated layout's own drawing visible; the
        // window then gets the fixed 270 by 162 dp size.
        win.setBackgroundDrawable(new ColorDrawable(0));
        win.setContentView(dialogContentView);
        win.setLayout(DensityUtil.dpToPx(context, PL_REJOIN_DIALOG_WIDTH_DP), DensityUtil.dpToPx(context, PL_REJOIN_DIALOG_HEIGHT_DP));
    }

    /**
     * 隐藏重新加入对话框
     */
    public void hideRejoinDialog() {
        // Dismisses only a dialog that is on screen and clears the reference there, so calling
        // this twice or with none shown does nothing.
        if (rejoinDialog != null && rejoinDialog.isShowing()) {
            rejoinDialog.dismiss();
            rejoinDialog = null;
        }
    }

    /**
     * Button callback: onDeny for close or cancel, onAdmit for the accept or rejoin button.
     */
    public interface OnClickMessageDialogListener {
        void onDeny();
        void onAdmit();
    }
}
