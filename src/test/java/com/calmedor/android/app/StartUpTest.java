/*
 * Checks the application's set-up and where the entry screen sends the user on start. With no
 * saved state it opens the walkthrough. A saved session goes to Browse or Nearby depending on the
 * stored view preference. For social sessions the SDK must also hold a token, and a Facebook token
 * close to expiry holds the screen open while it is refreshed. Each test builds a fresh
 * EnterActivityNew after changing the preferences or SDK state it depends on.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;

import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.android.app.ui.NearbyActivity;
import com.calmedor.android.app.ui.WalkthroughActivity;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import io.fabric.sdk.android.Fabric;
import ru.ok.android.sdk.Odnoklassniki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartUpTest extends AppTestBase {

    @Test
    public void applicationSetUpAndFirstLaunchShowsWalkthrough() {
        assertNotNull(WMApp.getApp());
        // The application has registered the Crashlytics kit with Fabric, and a Picasso instance
        // can be obtained for it.
        assertNotNull(Fabric.getKit(Crashlytics.class));
        assertNotNull(Picasso.with(WMApp.getApp()));

        EnterActivityNew enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        // With no preferences set this counts as a first launch, and the entry screen forwards to
        // the walkthrough.
        Intent next = nextStartedActivity(enter);
        assertEquals(WalkthroughActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedSessionGoesStraightToBrowseOrNearby() {
        saveSession("email", "clara@example.com", "clara123");
        EnterActivityNew enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        // With no view preference stored, a saved session opens Browse and the entry screen
        // finishes.
        assertEquals(BrowseActivity.class.getName(), nextStartedActivity(enter).getComponent().getClassName());
        assertTrue(enter.isFinishing());

        // A stored view preference of 0 switches the target from Browse to Nearby.
        prefs().edit().putInt(WMApp.PREF_SURF_REPRESENTATION, 0).commit();
        enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        assertEquals(NearbyActivity.class.getName(), nextStartedActivity(enter).getComponent().getClassName());
    }

    @Test
    public void savedSocialSessionsResumeWithTheSdkTokens() {
        // A successful auth result is fed to the Odnoklassniki SDK so it holds a token before the
        // session is saved. The empty callback ignores the JSON it receives.
        Odnoklassniki.getInstance().onAuthActivityResult(Odnoklassniki.OK_AUTH_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(Odnoklassniki.EXTRA_ACCESS_TOKEN, "tok_dmitry")
                        .putExtra(Odnoklassniki.EXTRA_USER_ID, "ok_dmitry"), json -> { });
        saveSession("ok", "ok_dmitry", "tok_dmitry");
        EnterActivityNew enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        assertEquals(BrowseActivity.class.getName(), nextStartedActivity(enter).getComponent().getClassName());

        saveSession("facebook", "fb_anna", "tok_anna");
        try {
            // A token that runs 30 days is well outside the refresh window, so Browse opens at
            // once.
            AccessToken.setCurrentAccessToken(facebookToken(30));
            enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
            assertEquals(BrowseActivity.class.getName(), nextStartedActivity(enter).getComponent().getClassName());
            assertTrue(enter.isFinishing());

            // A token that runs out within three days is refreshed first; nothing opens meanwhile.
            AccessToken.setCurrentAccessToken(facebookToken(2));
            enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
            // No screen is started and the entry screen stays open while the refresh is pending.
            assertNull(nextStartedActivity(enter));
            assertFalse(enter.isFinishing());
        } finally {
            // Logging out in finally keeps the current token from leaking into later tests.
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * The token expires the given number of days from now. For example, 2 falls within the
     * three-day refresh window and 30 falls outside it.
     */
    private static AccessToken facebookToken(int days) {
        return new AccessToken("tok_anna", FacebookSdk.getApplicationId(), "fb_anna", Collections.singleton("email"),
                null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)),
                null, null);
    }
}
