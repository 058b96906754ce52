/*
 * Asks the user to confirm account deletion using fixed string resources and calls the host
 * activity's onDelete when the positive button is pressed. The host must implement
 * DeleteDialogListener or onAttach throws. The negative button only closes the dialog, and the
 * listener is cleared in onDetach.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.calmedor.android.app.R;

public class DeleteDialogFragment extends DialogFragment {

    public interface DeleteDialogListener {
        void onDelete();
    }

    private DeleteDialogListener mListener;

    public DeleteDialogFragment() {}

    /**
     * The listener is taken from the host activity; a host without DeleteDialogListener fails with
     * a ClassCastException naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mListener = (DeleteDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DeleteDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.settings_delete_account_button)
                .setMessage(getString(R.string.settings_dialog_delete_account))
                .setPositiveButton(R.string.chat_delete_context_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Unlike ConfirmDialogFragment, the dismiss here runs even without a
                        // listener, so the dialog closes either way; cancelling with back press
                        // reports nothing.
                        if (mListener != null) {
                            mListener.onDelete();
                        }
                        safeDismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        safeDismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return alertDialog.create();
    }

    /**
     * dismiss() throws IllegalStateException after the host has saved its state, and the fallback
     * dismisses while allowing state loss so the dialog still goes away.
     */
    private void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }
}
