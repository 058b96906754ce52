/*
 * Shows a two-button dialog with a heart-beat progress view and reports the user's choice to the
 * host: the ok button calls onAllowPush, while the later button and a cancel both call
 * onCancelPush. Both buttons then close the dialog with safeDismiss. The listener is taken from
 * the context in onAttach and cleared in onDetach, so every callback checks it for null first.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.UIUtils;

/**
 * Dialog that asks whether to allow push notifications; the hosting context must implement
 * FirstCalmeDorDialogListener or attaching fails.
 */
public class FirstCalmeDorDialogFragment extends NoTitleDialogFragment {

    public interface FirstCalmeDorDialogListener {

        void onAllowPush();

        void onCancelPush();
    }

    private FirstCalmeDorDialogListener mListener;

    public FirstCalmeDorDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with the host's name, so a wrongly hosted dialog fails as
            // soon as it attaches rather than on its first click.
            mListener = (FirstCalmeDorDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FirstCalmeDorDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached host from being held; any later click or
        // cancel then reports nothing.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_first_wanna_meet, container, false);

        // Converts 80dp to pixels for the current screen density; for example, at density 2.0 the
        // size passed is 160.
        UIUtils.setupHeartBeatProgress(view.findViewById(R.id.progress_container), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));

        Button btn = (Button) view.findViewById(R.id.button_later);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onCancelPush();
                    }
                    safeDismiss();
                }
            });
            // On pre-ICS devices, removing the transformation method shows the label exactly as
            // the string resource spells it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                btn.setTransformationMethod(null);
            }
        }
        btn = (Button) view.findViewById(R.id.button_ok);
        if (btn != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                btn.setTransformationMethod(null);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onAllowPush();
                    }
                    safeDismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel (such as back or an outside touch) is reported the same way as the later
        // button.
        super.onCancel(dialog);

        if (mListener != null) {
            mListener.onCancelPush();
        }
    }
}
