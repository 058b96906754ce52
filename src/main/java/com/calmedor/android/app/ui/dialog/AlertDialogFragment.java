/*
 * An alert dialog with an optional title, a message, an OK button and, when a type is given, a
 * Retry button that reports that type to the host activity. getInstance stores only a non-empty
 * title and message and a non-negative type in the arguments, and the getters read them back with
 * defaults. The host must implement Callbacks, which is checked on attach.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity; when Retry is pressed it receives the type the dialog was
     * created with.
     */
    public interface Callbacks {
        void onRetryClicked(int type);
    }

    private Callbacks mCallbacks;

    public static AlertDialogFragment getInstance(String message) {
        return getInstance(null, message, -1);
    }

    public static AlertDialogFragment getInstance(String title, String message) {
        return getInstance(title, message, -1);
    }

    /**
     * For example, ("Error", "Timeout", 2) stores all three and shows a Retry button that reports
     * 2. A negative type is not stored, so no Retry button appears.
     */
    public static AlertDialogFragment getInstance(String title, String message, int type) {

        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        if (!TextUtils.isEmpty(message)) {
            args.putString("message", message);
        }
        if (type >= 0) {
            args.putInt("type", type);
        }
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement dialog fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getTitle();
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(getMessage())
                .setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        safeDismiss();
                    }
                });
        if (isRetry()) {
            builder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses before reporting, and reports only while a host is attached.
                    safeDismiss();
                    if (mCallbacks != null) {
                        mCallbacks.onRetryClicked(getType());
                    }
                }
            });
        }

        return builder.create();
    }

    private boolean isRetry() {
        // A missing type reads as -1, so only types stored by getInstance (0 or more) turn on
        // Retry.
        return getType() != -1;
    }

    private String getTitle() {
        if (getArguments() != null) {
            return getArguments().getString("title");
        }
        return null;
    }

    private String getMessage() {
        if (getArguments() != null) {
            // A missing message becomes an empty string.
            return getArguments().getString("message") != null ? getArguments().getString("message") : "";
        }
        return "";
    }

    private int getType() {
        if (getArguments() != null) {
            return getArguments().getInt("type", -1);
        }
        return -1;
    }

    /**
     * Falls back to dismissAllowingStateLoss when dismiss throws because state was already saved.
     */
    private void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }
}
