/*
 * Drives the settings screen under Robolectric and checks how it changes the signed-in user's
 * flags in the server state. A test saves a session, toggles push rows and pauses the activity,
 * because the screen sends its changes on pause. runStartedUpdate then finds the quiet-update
 * intent the pause started and runs it on the test thread, so flag can read the result straight
 * away. The other two tests check which sections a guest or a social session sees, and what the
 * screen's link rows open.
 */
package com.calmedor.android.app;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;

import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.FeedbackActivity;
import com.calmedor.android.app.ui.FilterActivity;
import com.calmedor.android.app.ui.SettingsActivity;
import com.calmedor.android.app.ui.dialog.RateAppDialogFragment;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the settings update the screen started, as the service's worker would; null if none. */
    private static Intent runStartedUpdate() {
        // Started-service intents are taken one at a time and any that are not a quiet user update
        // are dropped. An empty queue gives null, which is what the "nothing sent" asserts rely
        // on.
        Intent intent;
        while ((intent = nextStartedService(OperationIntentService.class)) != null) {
            // An intent without the operation extra is read as 0.
            if (intent.getIntExtra(OperationIntentService.EXTRA_OPERATION, 0)
                    == OperationIntentService.Operation.USER_UPDATE_QUIETLY) {
                // handleIntent runs the service's work synchronously, so the server state is
                // updated before this method returns.
                Robolectric.buildIntentService(OperationIntentService.class, intent).handleIntent();
                return intent;
            }
        }
        return null;
    }

    private int flag(String key) {
        // The read holds the state object's lock, the same lock every test here takes around
        // server state.
        synchronized (server.state()) {
            Store.User clara = server.state().user(1003);
            return clara.i(key, -1);
        }
    }

    @Test
    public void pushSwitchesAreSavedToServerWhenLeaving() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        PrefUtils.setUserNeedUpdate(app(), true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        SwitchCompat events = settings.findViewById(R.id.switch_events);
        // The events switch starts checked, so the click below turns it off.
        waitFor("switches show the server's flags", events::isChecked);

        // The test clicks the row, not the switch itself, and that toggles events.
        settings.findViewById(R.id.layout_events).performClick();
        controller.pause();
        // The pause must have started a quiet update, and running it writes the flags.
        assertTrue(runStartedUpdate() != null);
        // Only the tapped flag changes: notifications go to 0 while chat stays 1.
        assertEquals(0, flag("is_push_notification"));
        assertEquals(1, flag("is_push_chat"));

        controller.resume();
        // After resume the switch keeps the value that was just saved.
        assertFalse(events.isChecked());
        settings.findViewById(R.id.layout_alerts).performClick();
        // Tapping the alerts row turns off push as a whole, which disables the matches switch.
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_mathes)).isEnabled());
        controller.pause();
        runStartedUpdate();
        // With push off, all three flags read 0, including chat, which was 1 before.
        assertEquals(0, flag("is_push"));
        assertEquals(0, flag("is_push_calmedor"));
        assertEquals(0, flag("is_push_chat"));

        // A resume and pause with no toggles in between must start no update.
        controller.resume().pause();
        assertNull("nothing changed, nothing sent", runStartedUpdate());
    }

    @Test
    public void guestGetsNoPushSwitchesAndSendsNothing() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // With no saved session these sections are absent from the view tree (null), not merely
        // hidden.
        assertNull(settings.findViewById(R.id.push_section));
        assertNull(settings.findViewById(R.id.email_auth_section));
        controller.pause();
        assertNull(runStartedUpdate());
    }

    @Test
    public void linksOpenFilterFeedbackAndRating() {
        saveSession("vk", "vk_boris", "tok_boris");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With a VK session the e-mail auth section exists but is not shown.
        assertTrue(settings.findViewById(R.id.email_auth_section).getVisibility() != android.view.View.VISIBLE);

        settings.findViewById(R.id.layout_search_filter).performClick();
        Intent filter = nextStartedActivity(settings);
        assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
        // The filter screen is asked to open expanded.
        assertTrue(filter.getBooleanExtra("extra_show_expanded", false));

        settings.findViewById(R.id.feedback_action_view).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStartedActivity(settings).getComponent().getClassName());

        settings.findViewById(R.id.rate_action_view).performClick();
        // Idling the main looper lets the dialog's fragment transaction commit before the lookup
        // by tag.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("rateAppDialog") instanceof RateAppDialogFragment);
    }
}
