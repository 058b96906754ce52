/*
 * Robolectric tests of how the app gets and uses the device location. The static helpers set up
 * the shadow LocationManager and answer the system permission prompt. The tests drive screens
 * through the inherited helpers startApp, launch, answerLocation, waitFor and settle, then read
 * the stub server's state and the shared preferences. Order matters: deviceAt must run before the
 * app starts so a fix is already there. answerPermissions only answers a request that has already
 * been made, which here follows answerLocation with the OK button.
 */
package com.calmedor.android.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Checkable;
import android.widget.SeekBar;

import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.FilterActivity;
import com.calmedor.android.app.ui.LocationActivity;
import com.calmedor.android.app.ui.widget.SwipeStackView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends SurfTestBase {

    /**
     * Both permissions are answered together; answerPermissions pairs them with a two-entry result
     * array of the same outcome.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The device's network provider on, with a fix at the given place. */
    static void deviceAt(double lat, double lng) {
        // Goes through the application context, so the shadow changed here is the one any activity
        // of the test later reads.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        // Both switches are needed: location as a whole and the network provider itself.
        shadow.setLocationEnabled(true);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // An accuracy of 50 and the current time stamp make a complete fix rather than an empty
        // Location.
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** Answers the system's permission request as the user does. */
    static void answerPermissions(BrowseActivity activity, boolean grant) {
        // Checks that the request being answered asked for fine location first, so the reply below
        // goes to a real request.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The grant is recorded in the application shadow before the callback runs, so permission
        // checks made from the callback already see it; a denial grants nothing.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Reuses the request code of the last request so the activity can match the reply to the
        // request it made.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, PERMISSIONS,
                new int[]{result, result});
    }

    @Test
    public void allowedLocationIsSavedAndBrowsesFromThere() throws Exception {
        // Gala and Olga are extra users to browse; only Olga is moved below.
        addUser("Gala", "female", 25, 1);
        addUser("Olga", "female", 26, 1);
        // The stub server's state is locked while it is edited, as everywhere else in these tests.
        synchronized (server.state()) {
            server.state().users.values().stream().filter(u -> "Olga".equals(u.s("name"))).forEach(u -> {
                // Olga sits near the device fix (59.93, 30.33 against 59.94, 30.31) and Gala does
                // not, so Olga on top shows that browsing used the saved position.
                u.lat = 59.93;
                u.lng = 30.33;
            });
        }
        // Set before startApp so the fix exists when the app asks for it.
        deviceAt(59.94, 30.31);
        BrowseActivity activity = startApp(BrowseActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(activity, R.id.button_ok);
        answerPermissions(activity, true);
        SwipeStackView stack = activity.findViewById(R.id.stack_view);
        // 1003 is Clara, who signs in here; exact equality works because the uploaded value is the
        // same literal that deviceAt set.
        waitFor("location saved", () -> server.state().user(1003).lat == 59.94);
        assertEquals(30.31, server.state().user(1003).lng, 0);
        waitFor("cards", () -> stack.getAdapter().getCount() > 0);
        settle();
        assertEquals("Olga", BrowseTest.topName(stack));
    }

    @Test
    public void deniedLocationBrowsesWithoutItAndTheSwitchAsksForSources() throws Exception {
        // A controller is kept, not just the activity, because FilterTest.openFilter works from
        // it.
        ActivityController<BrowseActivity> browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123");
        answerLocation(browse.get(), R.id.button_ok);
        answerPermissions(browse.get(), false);
        SwipeStackView stack = browse.get().findViewById(R.id.stack_view);
        waitFor("cards", () -> stack.getAdapter().getCount() > 0);
        // No fix was set in this test and permission was refused, so Clara's latitude stays 55.73.
        assertEquals(55.73, server.state().user(1003).lat, 0);
        // A refusal leaves the geolocation preference off; the default false stands in for an
        // absent key.
        assertFalse(prefs().getBoolean(LocationActivity.PREF_GEOLOCATION_ENABLED, false));

        // Later allowed in the system settings, but with every location source off.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowLocationManager sources = shadowOf((LocationManager) browse.get().getSystemService(Context.LOCATION_SERVICE));
        // Permission is now granted, but with GPS and network both off the app has no source to
        // read from.
        sources.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        sources.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<FilterActivity> filter = FilterTest.openFilter(browse);
        SeekBar distance = filter.get().findViewById(R.id.seekbar_distance);
        // The distance bar is disabled while location is off.
        assertFalse(distance.isEnabled());
        filter.get().findViewById(R.id.switch_location).performClick();
        settle();
        // Turning the switch on with no source enabled opens a dialog fragment tagged
        // sourceLocation; its negative button declines to enable one.
        DialogFragment ask = (DialogFragment) filter.get().getSupportFragmentManager().findFragmentByTag("sourceLocation");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // After the refusal the switch falls back to unchecked, and the distance bar stays
        // disabled at progress 100.
        assertFalse(((Checkable) filter.get().findViewById(R.id.switch_location)).isChecked());
        assertFalse(distance.isEnabled());
        assertEquals(100, distance.getProgress());
    }
}
