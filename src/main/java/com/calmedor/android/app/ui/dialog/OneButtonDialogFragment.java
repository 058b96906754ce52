/*
 * Shows a one-button alert dialog whose title, message, button label and integer type are stored
 * in the fragment arguments by getInstance and read back through getters with defaults. The host
 * activity must implement Callbacks: onAttach binds it and onDetach clears it. Pressing the button
 * reports the type through onButtonClicked and then dismisses. Cancelling reports it through
 * onDialogCancel.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class OneButtonDialogFragment extends DialogFragment {

    /**
     * Passes a null title, so onCreateDialog skips setTitle and the dialog has no title.
     */
    public static OneButtonDialogFragment getInstance(int type, String message, String btnLabel) {
        return getInstance(type, null, message, btnLabel);
    }

    public static OneButtonDialogFragment getInstance(int type, String title,
                                                      String message, String btnLabel) {
        OneButtonDialogFragment f = new OneButtonDialogFragment();
        // Values live in the arguments bundle so they are still there when the fragment is
        // recreated.
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button", btnLabel);
        f.setArguments(args);
        return f;
    }

    /**
     * Null whenever the fragment is detached, so the click and cancel handlers check it before
     * use.
     */
    Callbacks mCallbacks;

    //region Lifecycle

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clearer message than a failure at the first click would
            // give.
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    //endregion

    //region Dialog

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(getTitle())) {
            builder.setTitle(getTitle());
        }
        builder.setMessage(getMessage())
                .setPositiveButton(getButton(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // When detached at click time, both the callback and safeDismiss
                                // are skipped.
                                if (mCallbacks != null) {
                                    mCallbacks.onButtonClicked(getType());
                                    safeDismiss();
                                }
                            }
                        });

        return builder.create();
    }

    //endregion

    //region Dismiss

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallbacks != null) {
            mCallbacks.onDialogCancel(getType());
        }
    }

    private String getMessage() {
        // Falls back to an empty string when the arguments or the message entry are missing, so
        // setMessage never receives null.
        return getArguments() != null ?
                (getArguments().getString("message") == null) ? ""
                        : getArguments().getString("message")
                : "";
    }

    private String getTitle() {
        return getArguments() != null ?
                getArguments().getString("title")
                : null;

    }

    /**
     * Returns Type.UNKNOWN (-1) when there are no arguments or no stored "type" key.
     */
    final int getType() {
        return getArguments() != null ?
                getArguments().getInt("type", Type.UNKNOWN)
                : Type.UNKNOWN;
    }

    private String getButton() {
        // A missing label falls back to the localized OK string: getInstance(Type.EMAIL_CONFIRM,
        // "Sent", null) shows an OK button.
        return getArguments() != null ?
                (getArguments().getString("button") == null) ? getString(R.string.action_ok)
                        : getArguments().getString("button")
                : getString(R.string.action_ok);
    }

    final void safeDismiss() {
        // dismiss throws IllegalStateException once the host's state has been saved; the fallback
        // still closes the dialog, but the dismissal may be lost if that saved state is restored.
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    //endregion

    //region Interfaces

    public interface Type {
        /**
         * Default returned by getType when no type was stored.
         */
        int UNKNOWN = -1;
        int EMAIL_CONFIRM = 0;
        int INSTAGRAM_ERROR = 1;
        int INSTAGRAM_PRIVATE = 2;
        int EXTERNAL_STORAGE = 3;
    }

    public interface Callbacks {
        void onButtonClicked(int type);
        void onDialogCancel(int type);
    }

    //endregion
}
