/*
 * Callback pair reporting whether location source settings were chosen or canceled.
 */
package com.calmedor.android.app.ui;

public interface LocationSourceSettingsCallback {

    void onLocationSourceSettings();

    void onLocationSourceCanceled();

}
