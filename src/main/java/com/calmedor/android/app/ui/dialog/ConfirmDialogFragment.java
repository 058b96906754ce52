/*
 * Shows a yes/no alert whose title, message, button labels and request type come from an arguments
 * bundle built by the static factories, and reports the user's choice to the hosting activity. The
 * activity must implement ConfirmDialogListener: it is captured in onAttach and cleared in
 * onDetach. The positive button, the negative button and a back-press cancel each pass the stored
 * type to the listener, so one activity can tell several confirmations apart. A missing message
 * becomes an empty string, and missing button labels fall back to the yes/no string resources.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.calmedor.android.app.R;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Request type codes that are handed back unchanged to onConfirm and onCancel; the shorter
     * factory overloads use CONFIRM_UNKNOWN.
     */
    public static final int CONFIRM_EMAIL = 0;

    public static final int CONFIRM_BIRTHDAY_SETUP = 1;

    public static final int CONFIRM_DISCARD_CHANGES = 2;

    public static final int CONFIRM_CHAT_CLEAR = 3;

    public static final int CONFIRM_BUY_STICKERS = 4;

    public static final int CONFIRM_BUY_STICKERS_DETAILS = 5;

    public static final int CONFIRM_AUTHORIZATION = 6;

    public static final int CONFIRM_UNKNOWN = -1;

    public interface ConfirmDialogListener {

        void onConfirm(int requestCode);

        void onCancel(int requestCode);
    }

    /**
     * Each shorter overload delegates to the five-argument factory with CONFIRM_UNKNOWN and null
     * for the values it omits.
     */
    public static ConfirmDialogFragment getInstance(String message) {
        return getInstance(CONFIRM_UNKNOWN, null, message, null, null);
    }

    public static ConfirmDialogFragment getInstance(String title, String message) {
        return getInstance(CONFIRM_UNKNOWN, title, message, null, null);
    }

    public static ConfirmDialogFragment getInstance(int type, String title, String message) {
        return getInstance(type, title, message, null, null);
    }

    /**
     * Values go into the arguments bundle rather than fields so they survive the framework
     * re-creating the fragment; null title and labels are allowed and resolved when the dialog is
     * built.
     */
    public static ConfirmDialogFragment getInstance(int type, String title, String message,
                                                    String positive, String negative) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("posBtn", positive);
        args.putString("negBtn", negative);
        fragment.setArguments(args);
        return fragment;
    }

    private ConfirmDialogListener mListener;

    /**
     * Yields "" both when there are no arguments and when no message was stored, so setMessage
     * never receives null.
     */
    private String getMessage() {
        return getArguments() != null ? getArguments().getString("message") != null ?
               getArguments().getString("message") : "" : "";
    }

    private String getTitle() {
        return getArguments() != null ? getArguments().getString("title") : null;
    }

    private int getType() {
        return getArguments() != null ? getArguments().getInt("type", CONFIRM_UNKNOWN) : CONFIRM_UNKNOWN;
    }

    /**
     * A null label falls back to R.string.button_yes; getString needs the fragment to be attached,
     * which holds while onCreateDialog runs.
     */
    private String getPositive() {
        return getArguments() != null
                ? getArguments().getString("posBtn") == null ? getString(R.string.button_yes) : getArguments().getString("posBtn")
                : getString(R.string.button_yes);
    }

    private String getNegative() {
        return getArguments() != null
                ? getArguments().getString("negBtn") == null ? getString(R.string.button_no) : getArguments().getString("negBtn")
                : getString(R.string.button_no);
    }

    public ConfirmDialogFragment() {}

    /**
     * The listener comes only from the host activity, not from a parent or target fragment; a host
     * that does not implement it fails here with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ConfirmDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmDialogListener");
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

        // The title is set only when one was given, so the message-only factory yields a dialog
        // without a title area.
        if (getTitle() != null) {
            builder.setTitle(getTitle());
        }

        builder.setMessage(getMessage())
                .setPositiveButton(getPositive(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback and the explicit dismiss run only while a listener is
                        // attached, i.e. between onAttach and onDetach.
                        if (mListener != null) {
                            mListener.onConfirm(getType());
                            safeDismiss();
                        }
                    }
                })
                .setNegativeButton(getNegative(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onCancel(getType());
                            safeDismiss();
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Back press or touch-outside cancellation is reported through the same onCancel as the
     * negative button, with the same type, so the listener cannot tell them apart.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onCancel(getType());
        }
    }

    /**
     * dismiss() throws IllegalStateException once the host's state has been saved; the fallback
     * dismisses while allowing state loss, so the dialog still closes.
     */
    private void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        }
    }

}
