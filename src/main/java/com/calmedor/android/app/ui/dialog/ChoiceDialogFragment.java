/*
 * Stores the type, title and item list in the arguments in getInstance and rebuilds the list
 * dialog from them in onCreateDialog, so a recreated dialog shows the same items. The listener is
 * chosen at attach time, the target fragment first and the context second, and is dropped on
 * detach. Taps before attach or with neither implementing ChoiceListener report nothing.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * List dialog: a tap reports the type given at creation, the item text and its index to the
 * target fragment or, failing that, the host activity, when either implements ChoiceListener.
 */
public class ChoiceDialogFragment extends DialogFragment {

    public interface ChoiceListener {
        void onChoice(int type, String value, int which);
    }

    /**
     * The list order is the index order later reported as which.
     */
    public static ChoiceDialogFragment getInstance(int type, String title, ArrayList<String> items) {
        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putStringArrayList("items", items);
        fragment.setArguments(args);
        return fragment;
    }

    private ChoiceListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A target fragment that implements ChoiceListener wins even when the activity implements
        // it too.
        Fragment target = getTargetFragment();
        if (target instanceof ChoiceListener) {
            mListener = (ChoiceListener) target;
        } else if (context instanceof ChoiceListener) {
            mListener = (ChoiceListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments or items give an empty, untitled list rather than a crash.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final ArrayList<String> items = args.getStringArrayList("items") != null
                ? args.getStringArrayList("items") : new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null or empty title leaves the dialog without a title.
        if (!TextUtils.isEmpty(args.getString("title"))) {
            builder.setTitle(args.getString("title"));
        }
        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // The type falls back to -1 when absent; tapping the second row reports which
                    // 1 with items.get(1).
                    mListener.onChoice(args.getInt("type", -1), items.get(which), which);
                }
            }
        });
        return builder.create();
    }
}
