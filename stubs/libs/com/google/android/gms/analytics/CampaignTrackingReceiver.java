// Stand-in for Google Analytics' CampaignTrackingReceiver (only a shell is served at 17.0.0): keeps the install referrer it is handed.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static volatile String sReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            sReferrer = referrer;
        }
    }

    public static String getReferrer() {
        return sReferrer;
    }
}
