package com.calmedor.android.app;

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
        super.onCreate();
    }
}
