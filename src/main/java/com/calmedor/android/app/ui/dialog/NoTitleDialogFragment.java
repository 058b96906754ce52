/*
 * Base for the custom dialogs here: builds an AppCompat dialog with no title bar, a transparent
 * window background so the layout draws its own shape, and a 0.7 dim behind it on API 14 and up.
 * The subclasses shown supply content through onCreateView and close through safeDismiss.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;

abstract class NoTitleDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());
        // The no-title feature has to be requested before content is set, which happens later when
        // the fragment attaches its view.
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(colorDrawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                window.setDimAmount(0.7f);
            }
        }
        return dialog;
    }

    /**
     * Falls back to a state-loss dismiss on IllegalStateException; a NullPointerException is
     * ignored and the dialog is left as it is.
     */
    protected void safeDismiss() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            dismissAllowingStateLoss();
        } catch (NullPointerException e) {
            // Do nothing.
        }
    }
}
