/*
 * Shows a message dialog whose title, message, button labels and caller-chosen id travel in the
 * fragment's argument bundle. getInstance fills the bundle, and onCreateDialog reads it back to
 * build an AlertDialog. onAttach keeps the host as the callback target only when it implements
 * Callbacks, and onDetach clears it. Button clicks and cancellation report the stored id to that
 * target, if there is one.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * Message dialog with up to three buttons. A button with a null label is not shown. The id given
 * at creation comes back in every callback of the host activity, when it implements Callbacks.
 */
public class SimpleDFragment extends DialogFragment {

    /**
     * Every method gets the id passed to getInstance, so one host can tell several dialogs apart.
     */
    public interface Callbacks {
        void onPositiveClicked(int id);

        void onNegativeClicked(int id);

        void onNeutralClicked(int id);

        void onDialogCancel(int id);
    }

    /**
     * Values go into the arguments rather than fields, so the framework restores them when it
     * recreates the fragment. A null label is stored as null and later hides that button.
     */
    public static SimpleDFragment getInstance(int id, String title, String message,
                                              String positive, String negative, String neutral) {
        SimpleDFragment fragment = new SimpleDFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putString("neutral", neutral);
        fragment.setArguments(args);
        return fragment;
    }

    private Callbacks mCallbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Callbacks leaves this null, and every click and cancel is
        // then silently ignored.
        mCallbacks = context instanceof Callbacks ? (Callbacks) context : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that events arriving after detach do not reach an activity that is no longer
        // attached.
        mCallbacks = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty bundle makes every read below return its default, so the id becomes -1 and no
        // buttons are added.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final int id = args.getInt("id", -1);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // isEmpty rejects both null and "", so either one leaves the dialog without a title.
        if (!TextUtils.isEmpty(args.getString("title"))) {
            builder.setTitle(args.getString("title"));
        }
        builder.setMessage(args.getString("message"));
        // Only null hides a button; an empty label passes this check and still adds one.
        if (args.getString("positive") != null) {
            builder.setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // id is the final local read above, so the listener does not read the
                    // arguments again at click time.
                    if (mCallbacks != null) mCallbacks.onPositiveClicked(id);
                }
            });
        }
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mCallbacks != null) mCallbacks.onNegativeClicked(id);
                }
            });
        }
        if (args.getString("neutral") != null) {
            builder.setNeutralButton(args.getString("neutral"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mCallbacks != null) mCallbacks.onNeutralClicked(id);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallbacks != null) {
            // Reached on back press or outside touch, not on button clicks; without arguments the
            // id reported is -1, matching onCreateDialog.
            mCallbacks.onDialogCancel(getArguments() != null ? getArguments().getInt("id", -1) : -1);
        }
    }
}
