/*
 * Shows a list of strings as a single-choice dialog and reports the confirmed row to the host
 * activity. The title and items travel in the fragment's arguments, so they are read again
 * whenever the dialog is rebuilt. The host must implement SingleChoiceListener: onAttach stores it
 * and onDetach clears it. Pressing OK sends the checked row's text, the title and its index to the
 * host. Both buttons then dismiss.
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

import java.util.ArrayList;

public class SingleChoiceDialog extends DialogFragment {
    /**
     * Set in onAttach and null after onDetach, so callbacks must check it.
     */
    SingleChoiceListener mListener;
    String[] mItems;

    public interface SingleChoiceListener {
        void onSingleChoice(String item, String title, int position);
    }

    /**
     * A null or empty list is allowed and yields a dialog with no rows.
     */
    public static SingleChoiceDialog getInstance(String title, ArrayList<String> items) {
        SingleChoiceDialog instance = new SingleChoiceDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArrayList("items", items);
        instance.setArguments(args);
        return instance;
    }

    final String getTitle() {
        return getArguments() != null ? getArguments().getString("title") : null;
    }

    private ArrayList<String> getItems() {
        return getArguments() != null ? getArguments().getStringArrayList("items") : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as the listener so we can send events to it
            mListener = (SingleChoiceListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement SingleChoiceListener");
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayList<String> dataList = getItems();
        // Starts as an empty array so mItems is never null, even without items.
        mItems = new String[0];
        if (dataList != null && dataList.size() > 0) mItems = dataList.toArray(mItems);
        if (!TextUtils.isEmpty(getTitle()))
            builder.setTitle(getTitle());
        // Row 0 starts checked, and the null row listener means tapping a row only moves the check
        // without closing the dialog.
        builder.setSingleChoiceItems(mItems, 0, null)
                .setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "which" is the button id here, so read the checked row from the list
                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // Position is -1 when nothing is checked, for example with an empty list,
                        // so the range check skips the callback.
                        if (mListener != null && position >= 0 && position < mItems.length)
                            mListener.onSingleChoice(mItems[position], getTitle(), position);
                        safeDismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        safeDismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * dismiss() throws IllegalStateException after the host's state is saved, so the fallback
     * still closes the dialog.
     */
    final void safeDismiss() {
        // water-fall dismiss
        try {
            dismiss();
        } catch (IllegalStateException isex) {
            dismissAllowingStateLoss();
        }
    }
}
