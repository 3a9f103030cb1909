/*
 * Shows a confirmation dialog built from title and message resource IDs, with OK and Cancel
 * buttons. Either button reports the request code and permission list to a listener, with true for
 * OK and false for Cancel. All values travel in the fragment's argument Bundle. `onAttach` picks
 * the listener from the hosting activity, the target fragment or the parent fragment, in that
 * order. If none of them implements the listener interface, attaching throws.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import app.ui.permission.PermissionHelper;

public class MessageDialogFragment extends DialogFragment {
    private static final String TAG = MessageDialogFragment.class.getSimpleName();

    /**
     * `result` is true for the OK button and false for Cancel.
     */
    public interface MessageDialogListener {
        void onMessageDialogResult(MessageDialogFragment fragment, final int requestCode, final String[] permissions, final boolean result);
    }

    private MessageDialogListener listener;

    public static MessageDialogFragment showInActivity(final Activity activity, final int requestCode, final int title, final int message, final String[] permissions) {
        final MessageDialogFragment result = newInstance(requestCode, title, message, permissions);
        result.show(activity.getFragmentManager(), TAG);
        return result;
    }

    public static MessageDialogFragment showInFragment(final Fragment fragment, final int requestCode, final int title, final int message, final String[] permissions) {
        final MessageDialogFragment result = newInstance(requestCode, title, message, permissions);
        // The target fragment lets `onAttach` find it as the listener; its ID is passed as the
        // target request code.
        result.setTargetFragment(fragment, fragment.getId());
        result.show(fragment.getFragmentManager(), TAG);
        return result;
    }

    public static MessageDialogFragment newInstance(final int requestCode, final int title, final int message, final String[] permissions) {
        final MessageDialogFragment result = new MessageDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putInt("title", title);
        args.putInt("message", message);
        // A null permission list is stored as an empty array, so listeners always receive a
        // non-null array.
        args.putStringArray("permissions", permissions == null ? new String[0] : permissions);
        result.setArguments(args);
        return result;
    }

    @Override
    @SuppressLint("NewApi")
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MessageDialogListener) {
            listener = (MessageDialogListener) activity;
        }

        if ((listener == null) && (getTargetFragment() instanceof MessageDialogListener)) {
            listener = (MessageDialogListener) getTargetFragment();
        }

        if ((listener == null) && PermissionHelper.isRuntimePermissionSupported() && (getParentFragment() instanceof MessageDialogListener)) {
            listener = (MessageDialogListener) getParentFragment();
        }

        if (listener == null) {
            // Fails attachment outright, so a dialog is never shown without someone to receive its
            // result.
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Permissions come from the saved state only when it holds a "permissions" entry. Request
        // code, title and message always come from the arguments.
        final Bundle arguments = savedInstanceState == null || !savedInstanceState.containsKey("permissions") ? getArguments() : savedInstanceState;
        final int requestCode = getArguments().getInt("requestCode");
        final int title = getArguments().getInt("title");
        final int message = getArguments().getInt("message");
        final String[] permissions = arguments.getStringArray("permissions");
        return new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Exceptions thrown by the listener are logged as warnings instead of
                        // propagating out of the click handler.
                        try {
                            listener.onMessageDialogResult(MessageDialogFragment.this, requestCode, permissions, true);
                        } catch (final Exception ex) {
                            Log.w(TAG, ex);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            listener.onMessageDialogResult(MessageDialogFragment.this, requestCode, permissions, false);
                        } catch (final Exception ex) {
                            Log.w(TAG, ex);
                        }
                    }
                })
                .create();
    }
}
