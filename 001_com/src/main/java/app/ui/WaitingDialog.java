/*
 * A non-cancelable dialog with a progress layout and optional prompt, centered in a 200 dp square
 * window. show keeps the window non-focusable until the system UI has been hidden. The public show
 * and dismiss helpers post to the Activity's UI thread, so the context must be an Activity or the
 * cast throws.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;

import app.util.DensityUtils;

/**
 * pop right in the center of the screen
 *
 */
public class WaitingDialog extends AlertDialog {

    private final TextView promptView;
    private final Context context;
    private final View contentView;

    public WaitingDialog(Context context) {
        super(context, R.style.streamDialog);

        this.context = context;
        // The view is inflated once here and installed in onCreate, so promptView can be set
        // before or after the first show.
        contentView = LayoutInflater.from(context).inflate(R.layout.waiting_progressbar,null);
        promptView = contentView.findViewById(R.id.prompt);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void applyWindowLayout() {
        setContentView(contentView);

        Window dialogWindow = getWindow();
        assert dialogWindow != null;
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = DensityUtils.dpToPx(context, 200F);
        lp.width = DensityUtils.dpToPx(context, 200F);
        dialogWindow.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyWindowLayout();
    }

    @Override
    public void show() {
        // The window is shown non-focusable, the system UI is hidden, and only then is focus
        // allowed; this keeps the window from taking focus before hideSystemUi has run.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        super.show();

        AppConfig.hideSystemUi(getWindow());

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void showWaiting() {
        String prompt = context.getString(R.string.msg_waiting);
        showWithMessage(prompt);
    }

    public void showWithMessage(String message) {
        ((Activity)context).runOnUiThread(() -> {
            // If the dialog is already showing, the new message is ignored and the prompt keeps
            // its old text.
            if (!isShowing()) {
                show();
                // TextUtils.isEmpty is true for null as well as "", so either hides the prompt.
                if (TextUtils.isEmpty(message)) {
                    promptView.setVisibility(View.GONE);
                } else {
                    promptView.setVisibility(View.VISIBLE);
                    promptView.setText(message);
                }
            }
        });
    }

    public void dismissSafely() {
        ((Activity)context).runOnUiThread(() -> {
            // Checking isShowing on the UI thread makes repeated or early calls harmless.
            if (isShowing()) {
                dismiss();
            }
        });
    }
}
