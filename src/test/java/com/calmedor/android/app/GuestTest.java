/*
 * Covers the guest path. On first launch the entry screen starts the walkthrough for a result, and
 * the result from its Next button makes the entry screen store guest credentials and move on to
 * browsing; a later entry screen then starts nothing. On another user's profile, a guest who taps
 * gift or report gets a sign-in prompt: declining stays on the profile, accepting opens the entry
 * screen with the auth-required extra, and neither adds anything to the store.
 */
package com.calmedor.android.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.WalkthroughActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entering without an account from the walkthrough, and what a guest is asked to sign in for. */
public class GuestTest extends AppTestBase {

    @Test
    public void walkthroughNextEntersAsGuest() {
        EnterActivityNew enter = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        // The walkthrough is started for a result, so its intent is taken from the for-result
        // queue and later matched with that result.
        IntentForResult walk = shadowOf(enter).getNextStartedActivityForResult();
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, walk.intent).setup().get();
        walkthrough.findViewById(R.id.btn_next).performClick();
        // Robolectric does not pass results between activities by itself, so the walkthrough's
        // code and data are handed back to the entry screen here.
        shadowOf(enter).receiveResult(walk.intent, shadowOf(walkthrough).getResultCode(), shadowOf(walkthrough).getResultIntent());

        assertEquals(BrowseActivity.class.getName(), nextStartedActivity(enter).getComponent().getClassName());
        assertTrue(enter.isFinishing());
        assertEquals("guest", prefs().getString(WMApp.PREF_USER_SOCIAL_TYPE, null));
        // A guest session is stored with the social id "0" and the guest flag set.
        assertEquals("0", prefs().getString(WMApp.PREF_USER_ID_SOCIAL, null));
        assertTrue(prefs().getBoolean(WMApp.PREF_USER_AS_GUEST, false));

        // The walkthrough is shown once: the next start has the sign-in buttons.
        while (nextStartedActivity(enter) != null) ;
        // The queue was drained just before, so the check below sees only what the new screen
        // starts.
        EnterActivityNew again = Robolectric.buildActivity(EnterActivityNew.class).setup().get();
        assertNull(nextStartedActivity(again));
        assertFalse(again.isFinishing());
    }

    @Test
    public void guestIsAskedToSignInForGiftsAndReports() throws Exception {
        // A guest session is written up front, with the first-launch flag false so the walkthrough
        // plays no part.
        prefs().edit().putString(WMApp.PREF_USER_SOCIAL_TYPE, "guest").putString(WMApp.PREF_USER_ID_SOCIAL, "0")
                .putString(WMApp.PREF_USER_TOKEN_SOCIAL, "0").putBoolean(WMApp.PREF_USER_AS_GUEST, true)
                .putBoolean(WMApp.PREF_IS_FIRST_LAUNCH, false).commit();
        SurfUser anna = new SurfUser();
        anna.id = 1001;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra(BaseActivity.EXTRA_USER, anna))
                .setup().get();
        waitFor("Anna's profile", () -> ((TextView) profile.findViewById(R.id.text_name)).getText().toString().startsWith("Anna"));
        // The gift count is taken before any tap, so the final check shows that none were added.
        int gifts = server.state().gifts.size();

        profile.findViewById(R.id.fab_gift).performClick();
        AlertDialog ask = confirmAuthDialog(profile);
        // The prompt appears in place of the catalogue, and no activity starts.
        assertNull(nextStartedActivity(profile));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        shadowOf(profile).clickMenuItem(R.id.action_report);
        ask = confirmAuthDialog(profile);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the prompt opens the entry screen, marked as a sign-in request.
        Intent signIn = nextStartedActivity(profile);
        assertEquals(EnterActivityNew.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra(EnterActivityNew.EXTRA_IS_AUTH_REQUIRED, false));
        synchronized (server.state()) {
            assertEquals(gifts, server.state().gifts.size());
            assertTrue(server.state().reports.isEmpty());
        }

        // Asked for sign-in, the entry screen shows its buttons rather than the walkthrough.
        prefs().edit().remove(WMApp.PREF_IS_FIRST_LAUNCH).commit();
        // Built from the same intent that the profile sent.
        EnterActivityNew enter = Robolectric.buildActivity(EnterActivityNew.class, signIn).setup().get();
        assertNull(nextStartedActivity(enter));
    }

    private static AlertDialog confirmAuthDialog(ProfileActivity activity) {
        // Idling lets the dialog fragment's transaction run, so the tag lookup finds it.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmAuthDialog");
        assertNotNull(dialog);
        // The AlertDialog is returned so the test can press its buttons.
        return (AlertDialog) dialog.getDialog();
    }
}
