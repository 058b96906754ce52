/*
 * Each test opens the entry screen with the first-launch flag cleared, taps one provider, and then
 * acts as the screen that the tap started. It either builds that form activity, or it hands an
 * SDK-shaped result back through receiveResult or onActivityResult. Every path ends in
 * assertSignedIn. That helper waits for the entry screen to finish, checks the next screen, looks
 * up the server user by auth type and id, and compares the user's token and the saved preferences
 * with the credentials used. After each test the Facebook and VK SDKs are logged out, so a token
 * from one test cannot carry over into the next.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.EmailEnterActivity;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.android.app.ui.NearbyActivity;
import com.calmedor.android.app.ui.SmsEnterActivity;
import com.calmedor.android.app.util.Config;
import com.calmedor.stubserver.Store;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.util.Collection;

import ru.ok.android.sdk.Odnoklassniki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in from the entry screen: Facebook, VK, Odnoklassniki, e-mail and SMS. */
public class SignInTest extends AppTestBase {

    @After
    public void signOutOfSdks() {
        LoginManager.getInstance().logOut();
        VKSdk.logout();
    }

    @Test
    public void facebookSignInSavesTheUserAndOpensBrowse() throws Exception {
        EnterActivityNew enter = loginScreen();
        enter.findViewById(R.id.facebook).performClick();
        // The Facebook button starts the SDK's own activity for a result, and the test identifies
        // it by its class name string.
        IntentForResult login = shadowOf(enter).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());

        // receiveResult routes the built result to the entry screen's onActivityResult with the
        // request code of the intercepted start.
        shadowOf(enter).receiveResult(login.intent, Activity.RESULT_OK, facebookResult(login.intent, "fb_anna", "tok_anna2"));
        assertSignedIn(enter, "facebook", "fb_anna", "tok_anna2");
    }

    @Test
    public void vkSignInSavesTheUserAndOpensBrowse() throws Exception {
        EnterActivityNew enter = loginScreen();
        enter.findViewById(R.id.vk).performClick();
        IntentForResult login = shadowOf(enter).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), login.intent.getComponent().getClassName());

        // The VK auth page hands the token back to the SDK's service screen, which returns to the app.
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
        // The token extra is a query-style string of key=value pairs. The service screen parses it
        // and finishes, and its result code and intent are then forwarded to the entry screen
        // unchanged.
        service.onActivityResultPublic(login.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=tok_boris2&user_id=vk_boris&expires_in=0"));
        assertTrue(service.isFinishing());
        // The entry screen gets exactly the code and intent the service screen set.
        shadowOf(enter).receiveResult(login.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        assertSignedIn(enter, "vk", "vk_boris", "tok_boris2");
    }

    @Test
    public void odnoklassnikiSignInSavesTheUserAndOpensBrowse() throws Exception {
        EnterActivityNew enter = loginScreen();
        enter.findViewById(R.id.od).performClick();
        // No activity is intercepted for Odnoklassniki, and the result goes straight to the entry
        // screen under the SDK's request code.
        enter.onActivityResult(Odnoklassniki.OK_AUTH_REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra(Odnoklassniki.EXTRA_ACCESS_TOKEN, "tok_dmitry2")
                .putExtra(Odnoklassniki.EXTRA_SESSION_SECRET_KEY, "secret")
                .putExtra(Odnoklassniki.EXTRA_USER_ID, "ok_dmitry"));
        assertSignedIn(enter, "ok", "ok_dmitry", "tok_dmitry2");
    }

    @Test
    public void emailLogInAfterAWrongPassword() throws Exception {
        // sRequests is cleared so the wait at the end proves the config was fetched again after
        // this sign-in.
        Config.sRequests = null;
        EnterActivityNew enter = loginScreen();
        enter.findViewById(R.id.email).performClick();
        IntentForResult form = shadowOf(enter).getNextStartedActivityForResult();
        EmailEnterActivity email = Robolectric.buildActivity(EmailEnterActivity.class, form.intent).setup().get();

        submit(email, R.id.email, "clara@example.com", R.id.password, "wrong-pass");
        TextInputLayout passwordLayout = email.findViewById(R.id.password_input_layout);
        waitFor("604 shown", () -> passwordLayout.getError() != null);
        // The wrong password leaves the form open and puts the server's error on the password
        // field.
        assertEquals(email.getString(R.string.auth_error_incorrect_password), passwordLayout.getError().toString());
        assertFalse(email.isFinishing());

        submit(email, R.id.email, "clara@example.com", R.id.password, "clara123");
        waitFor("e-mail sign-in", email::isFinishing);
        shadowOf(enter).receiveResult(form.intent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        assertSignedIn(enter, "email", "clara@example.com", "clara123");
        // The config request must complete after sign-in.
        waitFor("the config for the signed-in user", () -> Config.sRequests != null);
    }

    @Test
    public void emailRegistrationChecksTheAddressAndExistingUsers() throws Exception {
        EnterActivityNew enter = loginScreen();
        enter.findViewById(R.id.email).performClick();
        IntentForResult form = shadowOf(enter).getNextStartedActivityForResult();
        EmailEnterActivity email = Robolectric.buildActivity(EmailEnterActivity.class, form.intent).setup().get();
        // The mode switch turns the form into registration.
        email.findViewById(R.id.switch_mode).performClick();
        TextInputLayout emailLayout = email.findViewById(R.id.email_input_layout);
        // The user count is recorded so the two rejected attempts can be shown to create no user.
        int users = server.state().users.size();

        submit(email, R.id.email, "gina@example", R.id.password, "gina-pass");
        // The check runs without a wait, so the malformed address is rejected during the click,
        // before any request.
        assertEquals(email.getString(R.string.auth_error_incorrect_email), emailLayout.getError().toString());

        submit(email, R.id.email, "fedor@example.com", R.id.password, "gina-pass");
        waitFor("605 shown", () -> emailLayout.getError() != null);
        // An address that already exists is rejected by the server, and the error is shown on the
        // e-mail field.
        assertEquals(email.getString(R.string.auth_error_user_exist), emailLayout.getError().toString());
        assertEquals(users, server.state().users.size());

        submit(email, R.id.email, "gina@example.com", R.id.password, "gina-pass");
        waitFor("registration", email::isFinishing);
        shadowOf(enter).receiveResult(form.intent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        Intent browse = assertSignedIn(enter, "email", "gina@example.com", "gina-pass");
        // A fresh registration opens Browse with the questionnaire flag set.
        assertTrue(browse.getBooleanExtra("extra_is_questionnaire_needed", false));
    }

    @Test
    public void smsLogInWithTheCodeAfterAWrongOne() throws Exception {
        EnterActivityNew enter = loginScreen();
        enter.findViewById(R.id.sms).performClick();
        IntentForResult form = shadowOf(enter).getNextStartedActivityForResult();
        SmsEnterActivity sms = Robolectric.buildActivity(SmsEnterActivity.class, form.intent).setup().get();

        ((TextView) sms.findViewById(R.id.phone)).setText("+1 555 000 0005");
        // The number is typed with spaces, but the server records the code under "+15550000005",
        // so the app sends the number without spaces.
        sms.findViewById(R.id.button_submit).performClick();
        waitFor("code sent", () -> sms.findViewById(R.id.code_input_layout).isShown());
        String code;
        synchronized (server.state()) {
            code = server.state().smsCodes.get("+15550000005");
        }
        assertNotNull(code);

        ((TextView) sms.findViewById(R.id.code)).setText("0000".equals(code) ? "1111" : "0000");
        // The wrong code typed just above is chosen so it can never equal the real one: if the
        // real code is "0000" the test types "1111", and otherwise it types "0000".
        sms.findViewById(R.id.button_submit).performClick();
        TextInputLayout codeLayout = sms.findViewById(R.id.code_input_layout);
        waitFor("wrong code shown", () -> codeLayout.getError() != null);
        assertEquals(sms.getString(R.string.auth_sms_error_code), codeLayout.getError().toString());

        ((TextView) sms.findViewById(R.id.code)).setText(code);
        // The real code typed just above must now sign the user in.
        sms.findViewById(R.id.button_submit).performClick();
        waitFor("SMS sign-in", sms::isFinishing);
        shadowOf(enter).receiveResult(form.intent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        // An SMS session is expected to go on to Nearby, not Browse.
        assertSignedIn(enter, "sms", "+15550000005", code, NearbyActivity.class);
    }

    /** The entry screen as it stands after the walkthrough was skipped. */
    private static EnterActivityNew loginScreen() {
        // Without this flag the entry screen opens the walkthrough, as on a first launch. commit
        // writes synchronously, before the activity is built.
        prefs().edit().putBoolean(WMApp.PREF_IS_FIRST_LAUNCH, false).commit();
        return Robolectric.buildActivity(EnterActivityNew.class).setup().get();
    }

    private static void submit(Activity form, int firstId, String first, int secondId, String second) {
        ((TextView) form.findViewById(firstId)).setText(first);
        ((TextView) form.findViewById(secondId)).setText(second);
        // The e-mail form and the SMS form share the same button id, and this click submits
        // whatever was typed.
        form.findViewById(R.id.button_submit).performClick();
    }

    /** Browse opened for the server's user of these credentials, whose session the app saved. */
    private Intent assertSignedIn(EnterActivityNew enter, String type, String id, String token) throws Exception {
        return assertSignedIn(enter, type, id, token, BrowseActivity.class);
    }

    /** The screen the server chose for the user opened, with the session saved. */
    private Intent assertSignedIn(EnterActivityNew enter, String type, String id, String token, Class<?> screen) throws Exception {
        // The entry screen finishes only after it starts the next screen, so the intent is ready
        // to read once the wait ends.
        waitFor(screen.getSimpleName(), enter::isFinishing);
        Intent next = nextStartedActivity(enter);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Store.User user;
        synchronized (server.state()) {
            // The user is found by auth type plus external id, and the server's stored token must
            // be the one the app sent.
            user = server.state().byAuth(type, id);
            assertNotNull(user);
            assertEquals(token, user.authToken);
        }
        // The default of 0 makes a missing id fail the compare against the server's id.
        assertEquals(user.id, prefs().getInt(WMApp.PREF_USER_ID, 0));
        assertEquals(type, prefs().getString(WMApp.PREF_USER_SOCIAL_TYPE, null));
        assertEquals(id, prefs().getString(WMApp.PREF_USER_ID_SOCIAL, null));
        assertEquals(token, prefs().getString(WMApp.PREF_USER_TOKEN_SOCIAL, null));
        // The default of true means a missing guest flag fails the assert.
        assertFalse(prefs().getBoolean(WMApp.PREF_USER_AS_GUEST, true));
        return next;
    }

    /** The result FacebookActivity returns after the user accepted the login dialog. */
    @SuppressWarnings("unchecked")
    private static Intent facebookResult(Intent login, String userId, String token) throws Exception {
        // The SDK's login request travels inside a bundle in the launch intent, and the test reads
        // it back from there.
        Bundle requestBundle = login.getBundleExtra("com.facebook.LoginFragment:Request");
        Object request = requestBundle.getParcelable("request");
        // getDeclaredMethod with setAccessible reaches the request's permission getter whatever
        // its access, so the token carries the permissions that were requested.
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                (Collection<String>) permissions.invoke(request), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // createTokenResult is a static factory, so it is invoked with a null receiver. Its
        // Parcelable result goes under the key the login fragment reads back.
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, accessToken));
    }
}
