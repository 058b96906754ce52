/*
 * Broadcast receiver that handles user-update results from OperationIntentService; for updates not
 * marked as profile data, it clears the is_need_update flag in the private nearby preferences and
 * reloads the activity's data with the reported result.
 */
package com.calmedor.android.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.util.LogUtils;

class NearbyActivity$6 extends BroadcastReceiver {
    final NearbyActivity activity;

    NearbyActivity$6(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.dt("NearbyActivity", "BroadcastReceiver: action = " + action);
        if (OperationIntentService.ACTION_USER_UPDATE.equals(action)) {
            // A missing result extra counts as failure.
            boolean result = intent.getBooleanExtra(OperationIntentService.EXTRA_RESULT, false);
            // Profile-data updates fall through with no effect here.
            if (!intent.getBooleanExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA,false)) {
                // The mode value 0 is MODE_PRIVATE, and apply writes to disk in the background.
                this.activity.getSharedPreferences("nearby", 0).edit().putBoolean("is_need_update", false).apply();
                this.activity.reloadData(result);
            }
        }
    }
}
