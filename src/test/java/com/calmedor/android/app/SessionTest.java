/*
 * Robolectric tests of the signed-in session: logging out, deleting the account, changing e-mail
 * and password, resending the verification mail, confirming the profile and being sent back to
 * sign-in when credentials stop working. Screens are built directly with Robolectric, and dialogs
 * are driven through their buttons with the main looper idled after each press. Work queued for
 * OperationIntentService is not run by itself: runService picks out the matching started service
 * intent and runs it in the test, after which the stub server's state is checked under a lock on
 * server.state(). startedActivity likewise drains started activities until the expected class
 * appears.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.widget.TextView;

import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.ConfirmInfoActivity;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.android.app.ui.NearbyActivity;
import com.calmedor.android.app.ui.SettingsActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in session: account settings, the verification mail, confirming the profile and its end. */
public class SessionTest extends AppTestBase {

    @Test
    public void logOutAndDeleteFromSettingsEndTheSessionOnTheServer() throws Exception {
        // Boris's server record gets a push token, so the logout can be seen clearing it.
        saveSession("vk", "vk_boris", "tok_boris");
        synchronized (server.state()) {
            server.state().byAuth("vk", "vk_boris").f.put("push_token", "push_boris");
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_logout).performClick();
        // Confirming the logout ends the session locally at once: sign-in starts, settings
        // finishes and the stored social type is gone.
        press(dialog(settings, "logoutDialog"), DialogInterface.BUTTON_POSITIVE);
        Intent signIn = startedActivity(EnterActivityNew.class);
        assertTrue(settings.isFinishing());
        assertNull(prefs().getString(WMApp.PREF_USER_SOCIAL_TYPE, null));
        // The server side of the logout happens only when the queued USER_LOGOUT runs. It clears
        // the push token but keeps the account.
        runService(OperationIntentService.Operation.USER_LOGOUT);
        synchronized (server.state()) {
            Store.User boris = server.state().byAuth("vk", "vk_boris");
            assertNull(boris.s("push_token"));
            assertFalse(boris.deleted);
        }
        // With no session stored, the sign-in screen starts nothing further.
        EnterActivityNew enter = Robolectric.buildActivity(EnterActivityNew.class, signIn).setup().get();
        assertNull(nextStartedActivity(enter));

        saveSession("email", "clara@example.com", "clara123");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_delete_account).performClick();
        press(dialog(settings, "deleteDialog"), DialogInterface.BUTTON_POSITIVE);
        startedActivity(EnterActivityNew.class);
        // Running USER_DELETE marks Clara (1003) deleted, and her address no longer resolves to a
        // user.
        runService(OperationIntentService.Operation.USER_DELETE);
        synchronized (server.state()) {
            assertTrue(server.state().users.get(1003).deleted);
            assertNull(server.state().byEmail("clara@example.com"));
        }
    }

    @Test
    public void changeEmailChecksThePasswordAndTakenAddresses() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("clara@example.com", ((TextView) settings.findViewById(R.id.text_email)).getText().toString());
        settings.findViewById(R.id.container_email).performClick();
        AlertDialog change = dialog(settings, "changeEmailDialog");
        TextInputLayout emailLayout = change.findViewById(R.id.input_txt_email);
        TextInputLayout passwordLayout = change.findViewById(R.id.input_txt_password);

        // A wrong password makes the incorrect-password error appear under the password field.
        fill(change, R.id.input_etxt_email, "clara.new@example.com", R.id.input_etxt_password, "wrong-pass");
        waitFor("604 shown", () -> passwordLayout.getError() != null);
        assertEquals(settings.getString(R.string.auth_error_incorrect_password), passwordLayout.getError().toString());

        // Fedor's address is already taken, so the user-exists error appears under the address
        // field.
        fill(change, R.id.input_etxt_email, "fedor@example.com", R.id.input_etxt_password, "clara123");
        waitFor("605 shown", () -> emailLayout.getError() != null);
        assertEquals(settings.getString(R.string.auth_error_user_exist), emailLayout.getError().toString());

        fill(change, R.id.input_etxt_email, "clara.new@example.com", R.id.input_etxt_password, "clara123");
        // On success the new address becomes the stored social id while the password stays the
        // token. The server account now answers to the new address and is marked unverified again.
        waitFor("new address saved", () -> "clara.new@example.com".equals(prefs().getString(WMApp.PREF_USER_ID_SOCIAL, null)));
        assertEquals("clara123", prefs().getString(WMApp.PREF_USER_TOKEN_SOCIAL, null));
        synchronized (server.state()) {
            Store.User clara = server.state().user(1003);
            assertEquals("clara.new@example.com", clara.email);
            assertEquals(clara, server.state().byAuth("email", "clara.new@example.com"));
            assertFalse(clara.emailVerified);
        }
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheConfirmation() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.container_password).performClick();
        AlertDialog change = dialog(settings, "changePasswordDialog");
        TextInputLayout oldLayout = change.findViewById(R.id.input_txt_password);
        TextInputLayout confirmLayout = change.findViewById(R.id.input_txt_password_confirm);

        // fill takes pairs of view id and text, so three fields need six arguments.
        fill(change, R.id.input_etxt_password, "wrong-pass", R.id.input_etxt_new_password, "clara-456",
                R.id.input_etxt_password_confirm, "clara-456");
        waitFor("604 shown", () -> oldLayout.getError() != null);
        assertEquals(settings.getString(R.string.auth_error_incorrect_password), oldLayout.getError().toString());

        fill(change, R.id.input_etxt_password, "clara123", R.id.input_etxt_new_password, "clara-456",
                R.id.input_etxt_password_confirm, "clara-789");
        // A mismatched confirmation is asserted without waiting, because the error is already set
        // when the press returns.
        assertEquals(settings.getString(R.string.auth_error_password_confirm), confirmLayout.getError().toString());

        fill(change, R.id.input_etxt_password, "clara123", R.id.input_etxt_new_password, "clara-456",
                R.id.input_etxt_password_confirm, "clara-456");
        // The new password becomes the stored token, and on the server it becomes both the
        // password and the auth token of the e-mail login.
        waitFor("new password saved", () -> "clara-456".equals(prefs().getString(WMApp.PREF_USER_TOKEN_SOCIAL, null)));
        synchronized (server.state()) {
            assertEquals("clara-456", server.state().user(1003).password);
            assertEquals("clara-456", server.state().byAuth("email", "clara@example.com").authToken);
        }
    }

    @Test
    public void unverifiedAddressGetsTheVerificationMailAgain() throws Exception {
        saveSession("email", "fedor@example.com", "fedor123");
        // The reminder keeps quiet for ten minutes after the device started.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        // surfIntent(0) goes through the entry screen, which for this saved session opens
        // NearbyActivity.
        NearbyActivity nearby = Robolectric.buildActivity(NearbyActivity.class, surfIntent(0)).setup().get();
        waitFor("the confirm-email bar", () -> {
            // Each poll idles the looper for 100 ms, so delayed posts that show the bar get to
            // run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return nearby.findViewById(R.id.butter_bar).isShown();
        });
        nearby.findViewById(R.id.butter_bar_button).performClick();
        // The bar's button queues RESEND_EMAIL. Running it makes the server record exactly one
        // mail, to Fedor's address, and the app stores when it resent.
        runService(OperationIntentService.Operation.RESEND_EMAIL);
        synchronized (server.state()) {
            assertEquals(Collections.singletonList("fedor@example.com"), server.state().mails);
        }
        assertTrue(prefs().getLong(WMApp.PREF_RECENTLY_RESEND_EMAIL, 0) > 0);
    }

    @Test
    public void serverAskingToConfirmTheProfileGetsGenderAndBirthday() throws Exception {
        saveSession("vk", "vk_boris", "tok_boris");
        synchronized (server.state()) {
            Store.User boris = server.state().user(1002);
            // The server asks for confirmation, and removing gender and birthday leaves both for
            // the confirm screen to fill.
            boris.confirmProfile = true;
            boris.f.remove("gender");
            boris.f.remove("birthday");
        }
        // With the update flag set, loading settings leads to PREF_USER_CONFIRM_PROFILE becoming
        // true, which the wait below checks.
        PrefUtils.setUserNeedUpdate(app(), true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app(), SettingsActivity.class).putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true)).setup();
        waitFor("own profile", () -> prefs().getBoolean(WMApp.PREF_USER_CONFIRM_PROFILE, false));
        // Pausing and resuming, once the flag is stored, is what makes the screen start
        // ConfirmInfoActivity.
        controller.pause().resume();
        Intent ask = startedActivity(ConfirmInfoActivity.class);

        ConfirmInfoActivity confirm = Robolectric.buildActivity(ConfirmInfoActivity.class, ask).setup().get();
        // Submitting with both fields empty sets an error on each and keeps the screen open.
        confirm.findViewById(R.id.btn_action).performClick();
        assertNotNull(((TextView) confirm.findViewById(R.id.gender)).getError());
        assertNotNull(((TextView) confirm.findViewById(R.id.birthday)).getError());
        assertFalse(confirm.isFinishing());

        confirm.findViewById(R.id.gender).performClick();
        PopupMenu genders = new PopupMenu(confirm, confirm.findViewById(R.id.gender));
        genders.inflate(R.menu.gender_popup);
        // A popup menu is inflated here to get a real male menu item, which is passed straight to
        // the activity's listener instead of being picked from the popup the click opened.
        confirm.onMenuItemClick(genders.getMenu().findItem(R.id.action_pick_male));
        confirm.findViewById(R.id.birthday).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) confirm.getSupportFragmentManager()
                .findFragmentByTag("date_picker")).getDialog();
        // DatePicker months count from zero, so month 7 is August and the server stores
        // 1990-08-01.
        picker.updateDate(1990, 7, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        confirm.findViewById(R.id.btn_action).performClick();

        // With both fields set, submitting finishes with RESULT_OK and clears the local flag. The
        // server flag clears asynchronously, hence the wait.
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertFalse(prefs().getBoolean(WMApp.PREF_USER_CONFIRM_PROFILE, true));
        waitFor("profile confirmed", () -> {
            synchronized (server.state()) {
                return !server.state().user(1002).confirmProfile;
            }
        });
        synchronized (server.state()) {
            assertEquals("male", server.state().user(1002).s("gender"));
            assertEquals("1990-08-01", server.state().user(1002).s("birthday"));
        }
    }

    @Test
    public void unauthorizedAnswerSendsBackToSignIn() throws Exception {
        // A stale password makes the browse screen's server call fail as unauthorized.
        saveSession("email", "clara@example.com", "old-password");
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, surfIntent(1)).setup().get();
        waitFor("back to sign-in", browse::isFinishing);
        Intent signIn = startedActivity(EnterActivityNew.class);
        assertTrue(signIn.getBooleanExtra(EnterActivityNew.EXTRA_IS_AUTH_REQUIRED, false));
        assertEquals(app().getString(R.string.error_invalid_token_re_login), ShadowToast.getTextOfLatestToast());
        // The session falls back to guest, and the sign-in intent says authentication is required.
        assertEquals("guest", prefs().getString(WMApp.PREF_USER_SOCIAL_TYPE, null));
    }

    @Test
    public void lostFacebookTokenSendsBackToSignIn() throws Exception {
        // Making Anna's Facebook token current signs her in locally, as the assert on the stored
        // social id shows.
        AccessToken anna = new AccessToken("tok_anna", FacebookSdk.getApplicationId(), "fb_anna",
                Collections.singleton("email"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        AccessToken.setCurrentAccessToken(anna);
        ShadowLooper.idleMainLooper();
        assertEquals("fb_anna", prefs().getString(WMApp.PREF_USER_ID_SOCIAL, null));

        // Lost while a screen is shown: back to sign-in at once.
        ActivityController<SettingsActivity> shown = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Clearing the token while settings is resumed finishes that screen at once.
        AccessToken.setCurrentAccessToken(null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown.get().isFinishing());
        // The screen is torn down so that no screen is left shown for the next case.
        shown.pause().stop().destroy();
        assertTrue(startedActivity(EnterActivityNew.class).getBooleanExtra(EnterActivityNew.EXTRA_IS_AUTH_REQUIRED, false));
        assertEquals("guest", prefs().getString(WMApp.PREF_USER_SOCIAL_TYPE, null));

        // Lost while no screen is shown: the next screen sends back to sign-in.
        AccessToken.setCurrentAccessToken(anna);
        ShadowLooper.idleMainLooper();
        AccessToken.setCurrentAccessToken(null);
        ShadowLooper.idleMainLooper();
        // With no screen shown, losing the token only sets the re-login flag. The next screen
        // finishes, starts sign-in and clears the flag.
        assertTrue(prefs().getBoolean(WMApp.PREF_IS_USER_NEED_RE_LOGIN, false));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.isFinishing());
        startedActivity(EnterActivityNew.class);
        assertFalse(prefs().getBoolean(WMApp.PREF_IS_USER_NEED_RE_LOGIN, false));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The screen the entry screen opens for the saved session, the use of location explained before. */
    private static Intent surfIntent(int representation) {
        // Marking location as already explained lets the entry screen go straight to the surf
        // screen. The representation picks which one: the tests use 0 for NearbyActivity and 1 for
        // BrowseActivity.
        app().getSharedPreferences("location", 0).edit().putBoolean("is_location_explained", true).commit();
        prefs().edit().putInt(WMApp.PREF_SURF_REPRESENTATION, representation).commit();
        return nextStartedActivity(Robolectric.buildActivity(EnterActivityNew.class).setup().get());
    }

    /**
     * Unlike RequestsTest.dialog, this idles the looper first, fails when the tag is missing and
     * returns the AlertDialog held by the fragment.
     */
    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** Types the values into the dialog's fields and presses OK. */
    private static void fill(AlertDialog dialog, Object... idsAndValues) {
        // Values are read as id and text pairs. An odd count fails on the missing text.
        for (int i = 0; i < idsAndValues.length; i += 2) {
            ((TextView) dialog.findViewById((Integer) idsAndValues[i])).setText((String) idsAndValues[i + 1]);
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        // The click is handed on only when the looper runs, so the looper is idled right after.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next started activity of the class, skipping others started on the way. */
    private static Intent startedActivity(Class<? extends Activity> type) {
        Intent intent;
        // Intents of other classes are consumed and lost on the way; the test fails if the class
        // never appears.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        fail(type.getSimpleName() + " not started");
        return null;
    }

    /** Runs the operation the app handed to OperationIntentService, as the service's worker would. */
    private static void runService(int operation) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getIntExtra(OperationIntentService.EXTRA_OPERATION, -1) == operation) {
                // handleIntent runs the service's work on the test thread. Service intents for
                // other operations seen before it are consumed.
                Robolectric.buildIntentService(OperationIntentService.class, intent).handleIntent();
                return;
            }
        }
        // Reached only when the queue runs dry without the operation.
        fail("operation " + operation + " not started");
    }
}
