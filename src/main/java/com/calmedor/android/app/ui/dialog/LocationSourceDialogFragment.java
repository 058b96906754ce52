/*
 * Asks the user to turn on location services and reports the choice to the host, which must
 * implement LocationSourceSettingsCallback, as onAttach enforces. The positive button leads to
 * onLocationSourceSettings. The negative button, Back and an outside touch lead to
 * onLocationSourceCanceled. The callback is dropped in onDetach, so choices made after detach are
 * not reported.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.LocationSourceSettingsCallback;

public class LocationSourceDialogFragment extends DialogFragment {

    private static final String TAG = "LocationSourceDialogFragment";

    private LocationSourceSettingsCallback mCallback;

    public LocationSourceDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (LocationSourceSettingsCallback) activity;

        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement LocationSourceSettingsCallback");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_location_service_title)
                .setMessage(R.string.dialog_location_service_message)
                .setPositiveButton(R.string.dialog_location_service_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the callback, so the host acts once the
                        // dialog is already closing.
                        dismiss();
                        if (mCallback != null) {
                            mCallback.onLocationSourceSettings();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss does not trigger onCancel, so this button reports the
                        // cancellation exactly once.
                        dismiss();
                        if (mCallback != null) {
                            mCallback.onLocationSourceCanceled();
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Reached by Back or an outside touch rather than the negative button, and it reports the same
     * cancellation as that button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onLocationSourceCanceled();
        }
    }
}
