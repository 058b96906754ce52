/*
 * Holds one version string for Android and one for iOS.
 */
package com.calmedor.android.app.model;

public class AppVersion {
    public String android;
    public String ios;
}
