/*
 * Shows a plain alert telling the user there is no connection, with one OK button that closes it
 * through safeDismiss.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.calmedor.android.app.R;

public class NoConnectionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dialog_no_connection_message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        safeDismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Falls back to dismissAllowingStateLoss when a normal dismiss throws IllegalStateException,
     * as after the host's state is saved.
     */
    private void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

}
