/*
 * Shows a list of strings as a dialog and reports the tapped index together with a position fixed
 * at creation, so a caller can tell which row of its own list the menu was opened for. Unlike the
 * other dialogs here, the listener is set explicitly through setListener rather than taken from
 * the activity. It is a plain field and not in the arguments, so a re-created instance has no
 * listener and reports no clicks until setListener is called again.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

public class ContextDialogFragment extends DialogFragment {

    public interface ContextDialogListener {
        void onContextClick(int position, int which);
    }

    private ContextDialogListener mListener;

    /**
     * Takes Object and casts it; an object that does not implement ContextDialogListener throws
     * ClassCastException, while null passes the cast and simply clears the listener.
     */
    public void setListener(Object listener) {
        try {
            this.mListener = (ContextDialogListener) listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString()
                    + " must implement ContextDialogListener");
        }
    }

    public static ContextDialogFragment getInstance(int position, String title, String[] items) {
        ContextDialogFragment fragment = new ContextDialogFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("title", title);
        args.putStringArray("items", items);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A missing position reads as 0, which is indistinguishable from a real first row.
     */
    private int getPosition() {
        return getArguments() != null ? getArguments().getInt("position", 0) : 0;
    }

    private String getTitle() {
        return getArguments() != null ? getArguments().getString("title") : null;
    }

    private String[] getItems() {
        return getArguments() != null ? getArguments().getStringArray("items") : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] items = getItems();
        // A null item array is replaced with an empty one, so the dialog shows no rows instead of
        // receiving null.
        if (items == null) {
            items = new String[0];
        }
        // TextUtils.isEmpty also skips an empty-string title, which ConfirmDialogFragment would
        // still set.
        if (!TextUtils.isEmpty(getTitle())) {
            builder.setTitle(getTitle());
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // which is the index into the items array; tapping the second item of a menu
                    // created for position 7 calls onContextClick(7, 1).
                    mListener.onContextClick(getPosition(), which);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
