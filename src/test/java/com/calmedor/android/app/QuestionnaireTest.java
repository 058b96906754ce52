/*
 * Robolectric tests of the questionnaire shown to a new user, driven through its pager pages,
 * dialogs and menu items against the stub server. registerAndOpen creates a fresh e-mail user on
 * the server, signs it in and opens the screen. The tests fill fields through the shared
 * ProfileTest dialog helpers, move on with the next and done menu items, and then check what the
 * server stored. Saving goes through a queued OperationIntentService, which the test runs itself
 * before waiting for the stored fields.
 */
package com.calmedor.android.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.model.Sexuality;
import com.calmedor.android.app.screen.photosupload.PhotosUploadActivity;
import com.calmedor.android.app.screen.questionnaire.QuestionnaireActivity;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static com.calmedor.android.app.EditProfileTest.runStartedService;
import static com.calmedor.android.app.ProfileTest.choose;
import static com.calmedor.android.app.ProfileTest.dialog;
import static com.calmedor.android.app.ProfileTest.input;
import static com.calmedor.android.app.ProfileTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionnaireTest extends AppTestBase {

    /** A user just registered by e-mail, signed in, and the questionnaire the app starts for them. */
    private QuestionnaireActivity registerAndOpen() {
        int id;
        // The user is created while holding the server state's monitor, and its id is then used
        // for the local session.
        synchronized (server.state()) {
            id = server.state().newUser("email", "nina@example.com", "nina1234").id;
        }
        signIn("email", "nina@example.com", "nina1234", id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionnaireActivity.class)
                .putExtra(BaseActivity.EXTRA_IS_MAIN_INFO_NEEDED, true);
        return Robolectric.buildActivity(QuestionnaireActivity.class, intent).setup().get();
    }

    @Test
    public void theSexualityFieldOffersAndKeepsSexualityAnswers() throws Exception {
        // This test drives the questionnaire class in the ui package, named in full because a
        // different QuestionnaireActivity is imported.
        ProfileTest.signIn("email", "clara@example.com", "clara123", 1003);
        PhotoScreensTest.open(ProfileActivity.class, ProfileTest.ownProfile());
        // Opening the own profile and waiting for the stored user's name makes sure the stored
        // user is filled in from the server before the questionnaire is built.
        waitFor("own profile", () -> "Clara".equals(PrefUtils.getUser(RuntimeEnvironment.getApplication(), null).name));
        com.calmedor.android.app.ui.QuestionnaireActivity q = Robolectric.buildActivity(
                com.calmedor.android.app.ui.QuestionnaireActivity.class).setup().get();
        ((ViewPager) q.findViewById(R.id.pager_questionnaire)).setCurrentItem(2, false);
        // The pager jumps straight to the third page without animation, and idling lets that
        // page's views attach.
        shadowOf(Looper.getMainLooper()).idle();
        q.findViewById(R.id.layoutSexuality).performClick();
        choose(q, "sexualityChoice", 3);
        // The shown label is mapped back to a Sexuality value, so the check holds whatever the
        // wording of row 3 is.
        assertEquals(Sexuality.STRAIGHT, Sexuality.getValue(q,
                ((TextView) q.findViewById(R.id.textViewSexuality)).getText().toString()));
    }

    private static int page(QuestionnaireActivity q) {
        return ((ViewPager) q.findViewById(R.id.pager_questionnaire)).getCurrentItem();
    }

    private static void pickBirthday(QuestionnaireActivity q, int year, int month, int day) {
        q.findViewById(R.id.container_birthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is found by its fragment tag once idling has let the show commit.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) q.getSupportFragmentManager()
                .findFragmentByTag("date_picker")).getDialog();
        // Months are zero-based, so Calendar.MARCH (2) with day 14 in 1996 is what the save test
        // below expects back as 1996-03-14.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fillMainInfo(QuestionnaireActivity q, String name, int birthYear) {
        ((EditText) q.findViewById(R.id.name)).setText(name);
        q.findViewById(R.id.container_gender).performClick();
        // The row index is looked up in the parameter's value list, which the dialog rows are
        // expected to follow.
        choose(q, "gender_choice_dialog", Parameter.getInstance("gender").getValues().indexOf("female"));
        pickBirthday(q, birthYear, Calendar.MARCH, 14);
    }

    private Store.User user(String email) {
        synchronized (server.state()) {
            return server.state().byAuth("email", email);
        }
    }

    @Test
    public void theThreePagesAreSavedToTheProfile() throws Exception {
        QuestionnaireActivity q = registerAndOpen();
        fillMainInfo(q, "Nina", 1996);
        shadowOf(q).clickMenuItem(R.id.menu_next);
        // A valid first page moves the pager on to page 1.
        assertEquals(1, page(q));

        q.findViewById(R.id.container_purpose).performClick();
        choose(q, "purpose_choice_dialog", Parameter.getInstance("purpose").getValues().indexOf("date"));
        q.findViewById(R.id.container_job).performClick();
        input(q, "input_job_dialog", "Nurse");
        shadowOf(q).clickMenuItem(R.id.menu_next);
        assertEquals(2, page(q));
        RecyclerView photos = q.findViewById(R.id.recycler);
        waitFor("the photo slots", () -> photos.getChildCount() > 0);
        photos.getChildAt(0).performClick();
        // The first photo slot only asks to start PhotosUploadActivity; the test checks that
        // intent and does not run it.
        assertEquals(PhotosUploadActivity.class.getName(), nextStartedActivity(q).getComponent().getClassName());


        shadowOf(q).clickMenuItem(R.id.menu_done);
        assertTrue(q.isFinishing());
        // Done finishes the screen and queues the save; the service is run here, and the wait then
        // polls the server until the name arrives.
        runStartedService(OperationIntentService.class);
        waitFor("the questionnaire saved", () -> "Nina".equals(user("nina@example.com").s("name")));
        Store.User nina = user("nina@example.com");
        assertEquals("female", nina.s("gender"));
        // The birthday picked as 14 March 1996 reaches the server as 1996-03-14.
        assertEquals("1996-03-14", nina.s("birthday"));
        assertEquals("date", nina.s("purpose"));
        assertEquals("Nurse", nina.s("job"));
    }

    @Test
    public void noNameOrAnUnderageBirthdayKeepsTheFirstPageAndBackDiscards() throws Exception {
        QuestionnaireActivity q = registerAndOpen();
        // With no name entered, next stays on page 0 and sets an error on the name field.
        shadowOf(q).clickMenuItem(R.id.menu_next);
        assertEquals(0, page(q));
        assertNotNull(((TextInputLayout) q.findViewById(R.id.name_input_layout)).getError());

        // A birth year ten years back keeps the pager on page 0 and shows the confirm_birthday
        // dialog, while the name error clears now that a name is given.
        fillMainInfo(q, "Nina", Calendar.getInstance().get(Calendar.YEAR) - 10);
        shadowOf(q).clickMenuItem(R.id.menu_next);
        assertEquals(0, page(q));
        assertNull(((TextInputLayout) q.findViewById(R.id.name_input_layout)).getError());
        // "ignore" keeps the date; the next try passes
        dialog(q, "confirm_birthday").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(q).clickMenuItem(R.id.menu_next);
        assertEquals(1, page(q));

        q.onBackPressed();
        // Back asks for confirmation; accepting it finishes the screen without saving, so the
        // server never gets a name for this user.
        dialog(q, "confirmDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(q.isFinishing());
        assertNull(user("nina@example.com").s("name"));
    }
}
