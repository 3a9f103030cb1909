/*
 * Shows an alert dialog asking the user to confirm a permission request and reports the OK or
 * Cancel choice to a listener, together with the request code and permissions. newInstance stores
 * all inputs in the fragment arguments, so they survive when the system recreates the fragment.
 * onAttach looks for the listener in the host activity, then the target fragment, then the parent
 * fragment, and attaching fails when none of them implements PermissionResultListener. Both
 * buttons call the same listener method and differ only in the confirm flag.
 */
package app.permission;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import app.common.SdkVersion;

/**
 * Generic message dialog for use with fragments.
 */
public class PermissionDialogFragment extends DialogFragment {

    private static final String logTag = PermissionDialogFragment.class.getSimpleName();

    public interface PermissionResultListener {
        /**
         * confirm is true for the positive button and false for the negative one.
         */
        void onMessageDialogResult(PermissionDialogFragment fragment, int requestCode,
                                   String[] permissions, boolean confirm);
    }

    /**
     * Set only in onAttach, where the first matching candidate wins.
     */
    private PermissionResultListener listener;

    /**
     * No target fragment is set on this path, so the activity must implement
     * PermissionResultListener or onAttach throws.
     */
    public static PermissionDialogFragment showDialog(Activity activity,
                                                      int requestCode,
                                                      int titleResId,
                                                      int messageResId,
                                                      String[] permissions) {
        PermissionDialogFragment fragment =
                newInstance(requestCode, titleResId, messageResId, permissions);
        fragment.show(activity.getFragmentManager(), logTag);
        return fragment;
    }

    /**
     * The calling fragment becomes the target, so onAttach can use it when the activity is not a
     * listener. Its id is passed as the target request code, while the dialog's own requestCode
     * stays in the arguments.
     */
    public static PermissionDialogFragment showDialogForFragment(Fragment fragment,
                                                                 int requestCode,
                                                                 int titleResId,
                                                                 int messageResId,
                                                                 String[] permissions) {
        PermissionDialogFragment result =
                newInstance(requestCode, titleResId, messageResId, permissions);
        result.setTargetFragment(fragment, fragment.getId());
        result.show(fragment.getFragmentManager(), logTag);
        return result;
    }

    public static PermissionDialogFragment newInstance(int requestCode,
                                                       int titleResId,
                                                       int messageResId,
                                                       String[] permissions) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();

        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putInt("title", titleResId);
        args.putInt("message", messageResId);
        // A null permissions array is stored as an empty one, so this path never hands null to the
        // listener.
        args.putStringArray("permissions", permissions != null ? permissions : new String[0]);

        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint( "NewApi" )
    @Override
    public void onAttach( final Activity activity ) {
        super.onAttach( activity );

        if ( activity instanceof PermissionResultListener )
            listener = (PermissionResultListener) activity;

        if ( listener == null && getTargetFragment() instanceof PermissionResultListener )
            listener = (PermissionResultListener) getTargetFragment();

        // getParentFragment needs API 17, hence the version check; on older devices nested hosts
        // are not searched.
        if ( listener == null && SdkVersion.isJellyBeanMr1OrLater()
                && getParentFragment() instanceof PermissionResultListener )
            listener = (PermissionResultListener) getParentFragment();

        // The exception message names only the activity, even when a fragment was the expected
        // listener.
        if ( listener == null )
            throw new ClassCastException( activity.toString() );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {

        // permissions, requestCode, title and message always come from the arguments.

        final int requestCode = getArguments().getInt( "requestCode" );
        final int title = getArguments().getInt( "title" );
        final int message = getArguments().getInt( "message" );
        final String[] permissions = getArguments().getStringArray( "permissions" );

        // Values are read from the arguments here rather than kept in fields, so a recreated
        // dialog shows the same content.
        return new AlertDialog.Builder( getActivity() )
                .setIcon( android.R.drawable.ic_dialog_alert )
                .setTitle( title )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        // A listener exception is logged, not rethrown, so it does not propagate
                        // out of the click handler.
                        try {
                            listener.onMessageDialogResult( PermissionDialogFragment.this,
                                    requestCode, permissions, true );
                        } catch ( Exception e ) {
                            Log.w( logTag, e );
                        }
                    }
                } )
                .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        try {
                            listener.onMessageDialogResult( PermissionDialogFragment.this,
                                    requestCode, permissions, false );
                        } catch ( Exception e ) {
                            Log.w( logTag, e );
                        }
                    }
                } )
                .create();
    }
}
