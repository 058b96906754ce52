/*
 * Tracks one location fix at a time for LocationActivity. On each fix it unregisters itself, hands
 * the location to the activity, and schedules the activity's update runnable. If the provider is
 * disabled, it unregisters and schedules a retry instead. A SecurityException from unregistering
 * is ignored.
 */
package com.calmedor.android.app.ui;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class LocationActivity$3 implements LocationListener {
        final LocationActivity activity;

        LocationActivity$3(LocationActivity activity) {
            this.activity = activity;
        }

        public void onLocationChanged(Location location) {
            LocationManager locationManager = (LocationManager) this.activity.getSystemService("location");
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
            }
            this.activity.onLocationChanged(location);
            // The next request is delayed by half the update interval, so an interval of 60000 ms
            // gives a 30000 ms wait.
            this.activity.mHandler.postDelayed(this.activity.mLocationUpdateRunnable, this.activity.getIntervalLocationUpdate() / 2);
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        public void onProviderEnabled(String s) {
        }

        public void onProviderDisabled(String s) {
            LocationManager locationManager = (LocationManager) this.activity.getSystemService("location");
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
            }
            // A disabled provider gives no fix, so the retry uses the fastest interval rather than
            // half the normal one.
            this.activity.mHandler.postDelayed(this.activity.mLocationUpdateRunnable, this.activity.getFastestIntervalLocationUpdate());
        }
    }
