/*
 * Asks the user to confirm logout in an alert dialog and, on confirmation, calls onLogout on the
 * host activity before closing. The host is cast to LogoutDialogListener in onAttach and released
 * in onDetach, so the positive button checks for null first. Both buttons close through
 * safeDismiss.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.calmedor.android.app.R;

public class LogoutDialogFragment extends DialogFragment {

    private LogoutDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without LogoutDialogListener cannot attach; the failure names the missing
        // interface.
        try {
            mListener = (LogoutDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LogoutDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.main_menu_logout)
                .setMessage(R.string.dialog_logout_message)
                .setPositiveButton(R.string.main_menu_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is null once detached; the dialog still closes either way.
                        if (mListener != null) {
                            mListener.onLogout();
                        }
                        safeDismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        safeDismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Tries a normal dismiss and, if that throws IllegalStateException as it does after the host's
     * state is saved, dismisses while allowing state loss so the dialog still closes.
     */
    private void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

    public interface LogoutDialogListener {
        void onLogout();
    }
}
