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
        super.onCreate();
    }
}
