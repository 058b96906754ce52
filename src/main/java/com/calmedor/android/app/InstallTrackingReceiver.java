/*
 * Forwards every non-null broadcast to the Metrica handler and then the Google Analytics campaign
 * receiver. When LogUtils logging is on, it first logs the intent, its data string and its extras.
 */
package com.calmedor.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.calmedor.android.app.util.LogUtils;
import com.yandex.metrica.MetricaEventHandler;

public class InstallTrackingReceiver extends BroadcastReceiver {
	private static final String TAG = LogUtils.makeLogTag("InstallTrackingReceiver");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (LogUtils.isEnabled()) {
				LogUtils.dt(TAG, "onReceive: " + intent);
				if (intent != null) {
					LogUtils.dt(TAG, "onReceive: data=" + intent.getDataString());
					Bundle extras = intent.getExtras();
					LogUtils.dt(TAG, "onReceive: extras=" + extras);
					if (extras != null) {
						String value = "";
						for (String key : extras.keySet()) {
							value += key + "=\"" + extras.get(key) + "\", ";
						}
						int len = value.length();
						if (len > 2) {
							// Drops the trailing separator, so 'a="1", b="2", ' becomes 'a="1",
							// b="2"'.
							value = value.substring(0, len - 2);
						}

						Log.v(TAG, "onReceive: extras[" + value + "]");
					}
				}
			}
			// New receiver objects are made for each broadcast, and both get the same context and
			// intent.
			new MetricaEventHandler().onReceive(context, intent);
			new CampaignTrackingReceiver().onReceive(context, intent);
		}
	}
}
