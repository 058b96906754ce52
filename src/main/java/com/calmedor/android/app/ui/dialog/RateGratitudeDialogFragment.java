/*
 * Thank-you dialog shown after a high app rating. It sends the user to the app's store page either
 * automatically after one second or as soon as the user taps or cancels. onCreateView posts the
 * delayed runnable on the root view, and the runnable dismisses the dialog and opens the store.
 * onCancel and onDismiss both remove that pending runnable, so the timed path and the cancel path
 * do not both open the store.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PackageUtils;

public class RateGratitudeDialogFragment extends DialogFragment {

    private final static String TAG = LogUtils.makeLogTag("RateGratitudeDialogFragment");
    /**
     * Kept so that onCancel and onDismiss can remove the callback posted on this view.
     */
    private View mRootView;
    // Closes the dialog and opens the store page after a short delay
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            final Context context = getActivity();
            // Skips everything if the fragment is leaving or has no activity, so no store page
            // opens from a dismissed dialog.
            if (isDetached() || isRemoving() || context == null) {
                return;
            }
            try {
                dismiss();
            } catch (final IllegalStateException e) {
                dismissAllowingStateLoss();
            }
            // The activity was captured before dismissing, so it is still available to launch the
            // store page afterwards.
            PackageUtils.openAppPageInStore(context.getPackageName(), context);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialog_rate_gratitude, container, false);

        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through cancel rather than dismiss so that onCancel runs and opens the
                // store immediately.
                getDialog().cancel();
            }
        });

        // Auto-advance: if the user does nothing, the store page opens after 1000 ms.
        mRootView.postDelayed(mRunnable, 1000L);

        return mRootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity(), getTheme());

        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.getWindow().setDimAmount(0.7f);
        }

        return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (mRootView != null) {
            // Removed first, so the timer cannot fire later and open the store a second time.
            mRootView.removeCallbacks(mRunnable);
        }
        // The activity is read before super.onCancel, so the store page can still be opened as the
        // dialog goes away.
        final Context context = getActivity();
        super.onCancel(dialog);
        if (null == context) {
            return;
        }
        PackageUtils.openAppPageInStore(context.getPackageName(), context);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (mRootView != null) {
            // Covers dismissals that do not pass through onCancel, including the runnable's own
            // dismiss.
            mRootView.removeCallbacks(mRunnable);
        }
        super.onDismiss(dialog);
    }
}
