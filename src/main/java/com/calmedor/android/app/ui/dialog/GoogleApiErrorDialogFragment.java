/*
 * Hosts the Google Play services error dialog for a given error code and request code inside a
 * DialogFragment, so the fragment manager handles it across recreation. The host activity must
 * implement CloseCallback; onAttach enforces this with a ClassCastException, and onDetach drops
 * the reference. Both onCancel and onDismiss call onDialogDismissed, but only while the fragment
 * is attached.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApiErrorDialogFragment extends DialogFragment {

    private static final String ARG_ERROR_CODE = "error_code";
    private static final String ARG_REQUEST_CODE = "request_code";

    private CloseCallback mListener;

    /**
     * Both codes travel in the arguments and are read again in onCreateDialog, so they survive
     * recreation.
     */
    public static GoogleApiErrorDialogFragment getInstance(int errorCode, int requestCode) {
        GoogleApiErrorDialogFragment dialog = new GoogleApiErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_CODE, errorCode);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    public GoogleApiErrorDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (CloseCallback) activity;

        } catch (ClassCastException ex) {
            // Rethrows with a message that names the host activity, which fails fast at attach
            // time rather than when the dialog closes.
            throw new ClassCastException(activity.toString() + " must implement CloseCallback");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return GoogleApiAvailability.getInstance().getErrorDialog(
                getActivity(),
                getArguments().getInt(ARG_ERROR_CODE),
                getArguments().getInt(ARG_REQUEST_CODE));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that close events after detach do not reach an activity that is gone.
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }

    public interface CloseCallback {
        void onDialogDismissed();
    }
}
