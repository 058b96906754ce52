/*
 * Receives broadcasts from the operation service on behalf of the visitors screen. Only
 * user-update results that are not profile data are acted on: they clear the stored need-update
 * flag and reload the list.
 */
package com.calmedor.android.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.util.LogUtils;

class VisitorsReceiver extends BroadcastReceiver {
    final VisitorsActivity activity;

    VisitorsReceiver(VisitorsActivity act) {
        activity = act;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        LogUtils.dt(VisitorsActivity.TAG, "BroadcastReceiver: action = " + action);

        if (OperationIntentService.ACTION_USER_UPDATE.equals(action)) {
            // A missing extra defaults to false, so a broadcast without a result is treated as a
            // failed refresh.
            final boolean refreshIsOk =
                    intent.getBooleanExtra(OperationIntentService.EXTRA_RESULT, false);
            final boolean isProfileData =
                    intent.getBooleanExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA, false);

            // Profile-data updates are ignored here, and so are updates whose profile flag is
            // missing.
            if (!isProfileData) {
                final SharedPreferences sp =
                        activity.getSharedPreferences("visitors", Context.MODE_PRIVATE);
                // The flag is cleared before the reload, so the pending update counts as handled
                // whether or not the refresh succeeded.
                sp.edit()
                        .putBoolean("is_need_update", false)
                        .apply();
                activity.reloadData(refreshIsOk);
            }
        }
    }
}
