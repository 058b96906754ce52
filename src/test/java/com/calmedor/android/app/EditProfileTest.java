/*
 * Drives the profile editor end to end against the stub server. Each test signs in a seeded user,
 * opens the editor from the own profile's edit menu, and changes fields through dialogs or the
 * language picker. It then confirms, discards or backs out. Where an update is sent,
 * runStartedService runs the queued OperationIntentService by hand. The test then checks server
 * state, shared prefs, toasts and the profile screen. Services and started activities are read
 * from Robolectric's shadow queues, so reading them consumes them.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.EditProfileActivity;
import com.calmedor.android.app.ui.FeedbackActivity;
import com.calmedor.android.app.ui.ListChoiceActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.calmedor.android.app.ProfileTest.choose;
import static com.calmedor.android.app.ProfileTest.dialog;
import static com.calmedor.android.app.ProfileTest.input;
import static com.calmedor.android.app.ProfileTest.open;
import static com.calmedor.android.app.ProfileTest.ownProfile;
import static com.calmedor.android.app.ProfileTest.signIn;
import static com.calmedor.android.app.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileTest extends AppTestBase {

    /** Runs the service of that type the app started last, as the system would. */
    static void runStartedService(Class<? extends IntentService> type) {
        Intent last = null;
        // Drains the whole queue of started services and keeps the last one whose component is the
        // given class. Queued services of other types are dropped too, so a later call sees only
        // newer starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) last = i;
        }
        assertNotNull("not started: " + type.getSimpleName(), last);
        // Robolectric does not run services on its own, so the kept intent is given to a freshly
        // built instance as its first start command.
        Robolectric.buildIntentService(type, last).create().startCommand(0, 1);
    }

    /** Opens the editor from the own profile's edit action, with the profile loaded. */
    static EditProfileActivity openEditor() throws Exception {
        ProfileActivity profile = open(ownProfile());
        // The edit menu is clicked only once the stored user has a non-empty name, meaning the
        // profile has loaded.
        waitFor("own profile", () -> PrefUtils.getUser(profile, null).name.length() > 0);
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        // The editor is built from the intent the edit action started, so it gets the same extras
        // the app passed.
        return Robolectric.buildActivity(EditProfileActivity.class, nextStartedActivity(profile)).setup().get();
    }

    private Store.User user(int id) {
        // Server state is read under its lock, the same lock the other tests hold when they change
        // it.
        synchronized (server.state()) {
            return server.state().user(id);
        }
    }

    @Test
    public void editedProfileIsSavedAndShownOnTheProfile() throws Exception {
        signIn("facebook", "fb_anna", "tok_anna", 1001);
        EditProfileActivity edit = openEditor();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Annie ");
        edit.findViewById(R.id.container_about).performClick();
        input(edit, "input_about_dialog", "Painter from Moscow");
        edit.findViewById(R.id.container_job).performClick();
        input(edit, "input_job_dialog", "Illustrator");
        edit.findViewById(R.id.container_purpose).performClick();
        // The dialog takes a position, so each choice is found by its index in the parameter's
        // value list.
        choose(edit, "purpose_choice_dialog", Parameter.getInstance("purpose").getValues().indexOf("friends"));
        edit.findViewById(R.id.container_kids).performClick();
        choose(edit, "kids_choice_dialog", Parameter.getInstance("kids").getValues().indexOf("someday"));

        edit.findViewById(R.id.container_languages).performClick();
        Intent pick = nextStartedActivity(edit);
        ListChoiceActivity languages = Robolectric.buildActivity(ListChoiceActivity.class, pick).setup().get();
        ListView list = languages.findViewById(R.id.list_choice);
        for (int i = 0; i < list.getCount(); i++) {
            // The list shows language names; clicking "Deutsch" stores the code "de", shown in the
            // editor as "German".
            if ("Deutsch".equals(list.getItemAtPosition(i))) list.performItemClick(list, i, i);
        }
        languages.onBackPressed();
        // The picker's result is handed back to the editor by hand, as Robolectric does not route
        // it between the two built activities.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(languages).getResultIntent());
        assertTrue(text(edit, R.id.text_languages).contains("German"));

        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertTrue(edit.isFinishing());
        runStartedService(OperationIntentService.class);
        waitFor("the update", () -> "Annie".equals(user(1001).s("name")));
        Store.User anna = user(1001);
        assertEquals("Painter from Moscow", anna.s("about"));
        assertEquals("Illustrator", anna.s("job"));
        assertEquals("friends", anna.s("purpose"));
        assertEquals("someday", anna.s("kids"));
        // "ru" must stay beside the new "de", so adding a language keeps the ones already held.
        assertTrue(anna.s("langs").contains("de") && anna.s("langs").contains("ru"));
        assertEquals("Annie", prefs().getString(PrefUtils.PREF_USER_NAME, null));

        ProfileActivity profile = open(ownProfile());
        assertTrue(text(profile, R.id.text_name).startsWith("Annie, "));
        assertEquals("Painter from Moscow", text(profile, R.id.text_about));
        assertEquals("Illustrator", text(profile, R.id.text_about_me_job));
    }

    @Test
    public void birthdayGoesToSupportNothingChangedSendsNothingAndBackAsksFirst() throws Exception {
        signIn("vk", "vk_boris", "tok_boris", 1002);
        EditProfileActivity edit = openEditor();
        // the birthday is changed through support only
        edit.findViewById(R.id.container_birthday).performClick();
        Intent feedback = nextStartedActivity(edit);
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // Type 4 is the type FeedbackTest's birthday case stores, "1003 4 ...".
        assertEquals(4, feedback.getIntExtra("extra_feedback_type", 0));
        // Nothing has changed when done is pressed, so the editor just closes.
        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertTrue(edit.isFinishing());

        edit = openEditor();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Bob");
        edit.onBackPressed();
        // Back with an unsaved name change does not close the editor; it shows confirm_dialog, and
        // only its positive button, once the looper has run, finishes it.
        assertFalse(edit.isFinishing());
        dialog(edit, "confirm_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        // No service was drained since sign-in, so this covers the done with no changes as well as
        // the discarded edit.
        assertNoUpdateStarted();
        assertEquals("Boris", prefs().getString(PrefUtils.PREF_USER_NAME, null));
    }

    private static void assertNoUpdateStarted() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Intents without the extra read as 0.
            assertNotEquals(OperationIntentService.Operation.USER_UPDATE, i.getIntExtra(OperationIntentService.EXTRA_OPERATION, 0));
        }
    }

    @Test
    public void aRejectedUpdatePutsTheStoredValuesBackAndSaysSo() throws Exception {
        signIn("sms", "+15550000005", "5555", 1005);
        EditProfileActivity edit = openEditor();
        edit.findViewById(R.id.container_smoking).performClick();
        choose(edit, "smoking_choice_dialog", Parameter.getInstance("smoking").getValues().indexOf("no"));
        shadowOf(edit).clickMenuItem(R.id.action_done);
        // The new value reaches prefs as soon as done is pressed, before any reply from the
        // server.
        assertEquals("no", prefs().getString(PrefUtils.PREF_USER_SMOKING, null));

        synchronized (server.state()) {
            // Once the server holds another token for 1005, the queued update no longer matches
            // and is rejected.
            server.state().user(1005).authToken = "changed elsewhere";
        }
        runStartedService(OperationIntentService.class);
        // After the rejection the pref goes back to its stored value and a failure toast shows,
        // while the server keeps smoking unset.
        waitFor("the old value back", () -> !"no".equals(prefs().getString(PrefUtils.PREF_USER_SMOKING, null)));
        waitFor("the failure toast", () -> edit.getString(R.string.user_update_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user(1005).s("smoking"));
    }
}
