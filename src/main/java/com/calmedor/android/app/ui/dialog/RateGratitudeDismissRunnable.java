/*
 * Closes the gratitude dialog and then opens the app's store page. Both steps are skipped when the
 * fragment is detached, being removed, or has no activity.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;

import com.calmedor.android.app.util.PackageUtils;

class RateGratitudeDismissRunnable implements Runnable
{
    final RateGratitudeDialogFragment fragment;

    RateGratitudeDismissRunnable(RateGratitudeDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Context context = fragment.getActivity();
        if (!fragment.isDetached() && !fragment.isRemoving() && context != null) {
            try {
                fragment.dismiss();
            } catch (IllegalStateException ex) {
                fragment.dismissAllowingStateLoss();
            }
            // open store
            PackageUtils.openAppPageInStore(context.getPackageName(), context);
        }
    }
}
