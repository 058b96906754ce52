/*
 * Click handler that, when online, asks OperationIntentService to run operation 4, marks the email
 * as verified and re-checks the butter bar; when offline, it only shows a short toast.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.util.HelpUtils;

class NearbyActivity$8 implements View.OnClickListener {
    final NearbyActivity activity;

    NearbyActivity$8(NearbyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (HelpUtils.isOnline(this.activity)) {
            Intent intentService = new Intent(this.activity, OperationIntentService.class);
            intentService.putExtra(OperationIntentService.EXTRA_OPERATION, 4);
            this.activity.startService(intentService);
            // Stores a last-shown time 600000 ms, or ten minutes, before now; for example,
            // elapsedRealtime 700000 stores 100000.
            long oldTime = SystemClock.elapsedRealtime() - 600000;
            PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit().putLong("recently_show_butter_bar", oldTime).apply();
            this.activity.mIsEmailVerified = true;
            this.activity.checkShowButterBar();
            // Returning here keeps the offline toast from also showing after a successful start.
            return;
        }
        Toast.makeText(this.activity, 2131230946, Toast.LENGTH_SHORT).show();
    }
}
