package com.calmedor.android.app;

import android.compat.Compatibility;
import android.os.Build;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own WMApp on a host without Google Play services: Robolectric would otherwise connect
 * the advertising-id service with no binder at all, which no device does.
 */
public class TestApp extends WMApp {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The manifest's Play services version names a library resource that Robolectric's
        // manifest reader does not resolve; the merged manifest of a device build carries it.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.metaData
                .putInt("com.google.android.gms.version", getResources().getInteger(R.integer.google_play_services_version));
        // A device holds the app to its target SDK (28), before SharedPreferences told listeners
        // of clear() with a null key (change 119147584, from R on); Robolectric enables it for all.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != 119147584L || getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
            }
        });
        super.onCreate();
    }
}
