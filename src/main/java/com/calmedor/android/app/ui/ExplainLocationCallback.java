package com.calmedor.android.app.ui;

/**
 * Receives the user's choice from the explain location dialog: open settings, allow geolocation,
 * or decline.
 */
public interface ExplainLocationCallback {

    /**
     * Call when user chooses to open settings from the explain location dialog.
     * You should open specific settings for work with location and app details.
     */
    void onAppDetailsSettings();

    /**
     * Call when user chooses to allow geolocation from the explain location dialog.
     * This callback is your opportunity to ask for location permission.
     */
    void onAllowGeolocation();

    /**
     * Call when user chooses not to enable geolocation from the explain location dialog.
     */
    void onDisableGeolocation();
}
