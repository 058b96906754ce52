package com.calmedor.android.app;

import android.content.Intent;

import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.android.app.ui.NearbyActivity;
import com.calmedor.android.app.ui.WalkthroughActivity;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartUpTest extends AppTestBase {

    @Test
    public void applicationSetUpAndFirstLaunchShowsWalkthrough() {
        assertNotNull(WMApp.getApp());
        assertNotNull(Fabric.getKit(Crashlytics.class));
        assertNotNull(Picasso.with(WMApp.getApp()));

        EnterActivityNew enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        Intent next = nextStartedActivity(enter);
        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedSessionGoesStraightToBrowseOrNearby() {
        saveSession("email", "clara@example.com", "clara123");
        EnterActivityNew enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        assertEquals(BrowseActivity.class.getName(), nextStartedActivity(enter).getComponent().getClassName());
        assertTrue(enter.isFinishing());

        prefs().edit().putInt(WMApp.PREF_SURF_REPRESENTATION, 0).commit();
        enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        assertEquals(NearbyActivity.class.getName(), nextStartedActivity(enter).getComponent().getClassName());
    }
}
