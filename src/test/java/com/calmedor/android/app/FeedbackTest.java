/*
 * Exercises feedback sending and the app-rating flow against the stub server. Feedback tests open
 * FeedbackActivity with a type and optional purchase info, type into the form, press its action,
 * and read the server's stored lines of the form "user type text". Rating tests go through the
 * settings rate row or AppRateUtil's launch, install-time and match counters. They check which
 * dialog fragment is shown, what the server and prefs record, and that a decline resets the launch
 * count. The birthday test moves the default time zone far from UTC and restores it in finally.
 */
package com.calmedor.android.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calmedor.android.app.ui.FeedbackActivity;
import com.calmedor.android.app.ui.SettingsActivity;
import com.calmedor.android.app.util.AppRateUtil;
import com.calmedor.android.app.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private List<String> feedback() {
        synchronized (server.state()) {
            // Copied under the server lock, so the test reads a snapshot while the server may keep
            // appending.
            return new ArrayList<>(server.state().feedback);
        }
    }

    private static FeedbackActivity openFeedback(int type, String purchaseInfo) {
        Intent intent = new Intent(app(), FeedbackActivity.class)
                .putExtra(FeedbackActivity.EXTRA_FEEDBACK_TYPE, type)
                .putExtra(FeedbackActivity.EXTRA_PURCHASE_INFO, purchaseInfo);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        // Idling the main looper runs the work posted during setup before the test touches the
        // form.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void send(FeedbackActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.input_edit_text)).setText(text);
        activity.findViewById(R.id.btn_action).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void feedbackIsSentAndFormCloses() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        FeedbackActivity activity = openFeedback(FeedbackActivity.FeedbackType.OTHER, null);
        // Leading and trailing spaces are trimmed; type OTHER is stored as 9.
        send(activity, "  Please add video chat ");
        waitFor("feedback stored", () -> feedback().contains("1003 9 Please add video chat"));
        // Each poll advances the clock by 100ms, so the delay after the done mark elapses until
        // the activity finishes.
        waitFor("the form closes after the done mark", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.isFinishing();
        });
    }

    @Test
    public void feedbackChecksItsInputPerSubject() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        FeedbackActivity other = openFeedback(FeedbackActivity.FeedbackType.OTHER, null);
        // A blank-only text counts as empty and gets the required-field error.
        send(other, "   ");
        assertEquals(app().getString(R.string.auth_error_field_required),
                String.valueOf(((TextInputLayout) other.findViewById(R.id.input_layout)).getError()));

        FeedbackActivity gender = openFeedback(FeedbackActivity.FeedbackType.GENDER, null);
        // A gender form without a chosen gender puts an error on text_gender and stays open,
        // whatever the text says.
        send(gender, "ignored");
        assertNotNull(((TextView) gender.findViewById(R.id.text_gender)).getError());
        assertFalse(gender.isFinishing());

        FeedbackActivity payment = openFeedback(FeedbackActivity.FeedbackType.PAYMENT, "inapp.coins_550");
        send(payment, "Charged twice");
        // Waiting for exactly one line also shows that the two invalid forms above sent nothing.
        waitFor("payment feedback stored", () -> feedback().size() == 1);
        // Payment is type 1, and the purchase info is put before the text as "Purchases info:
        // <info>. ".
        assertEquals("1003 1 Purchases info: inapp.coins_550. Charged twice", feedback().get(0));
    }

    // ---------------------------------------------------------------- rating

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idling first applies pending fragment transactions. A tag with no fragment returns null,
        // which tests use to check a dialog is absent.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static SettingsActivity rateFromSettings(float stars) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rate_action_view).performClick();
        RatingBar bar = dialog(settings, "rateAppDialog").getView().findViewById(R.id.rating_bar);
        bar.setRating(stars);
        // The 600ms idle lets the delayed reaction to the chosen rating run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return settings;
    }

    private int appRate() {
        synchronized (server.state()) {
            return server.state().user(1003).appRate;
        }
    }

    @Test
    public void highRatingIsSentAndOpensTheStorePage() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        SettingsActivity settings = rateFromSettings(5);
        // Five stars close the rate dialog and show the gratitude dialog. After a further second,
        // a store page intent ending in the app's package id is started.
        waitFor("rating stored", () -> appRate() == 5);
        assertNull(dialog(settings, "rateAppDialog"));
        assertNotNull(dialog(settings, "rate_gratitude_dialog"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent store = nextStartedActivity(settings);
        assertTrue(store.getDataString().endsWith("details?id=" + app().getPackageName()));
        assertEquals(5, PrefUtils.getAppRating(app()));
        assertTrue("a rated app is not prompted again", AppRateUtil.isDone(app()));
    }

    @Test
    public void lowRatingLeadsToFeedbackAndCancelStopsThePopup() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        SettingsActivity settings = rateFromSettings(2);
        waitFor("rating stored", () -> appRate() == 2);
        // Two stars lead to the feedback dialog instead; its thanks text opens FeedbackActivity.
        dialog(settings, "rate_feedback_dialog").getView().findViewById(R.id.text_thanks).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStartedActivity(settings).getComponent().getClassName());

        synchronized (server.state()) {
            server.state().user(1003).showRatePopup = true;
        }
        // Launches are set to the prompt threshold and the server flag is switched on, to check
        // that declining clears both.
        app().getSharedPreferences("rate", 0).edit().putInt("launch_times", AppRateUtil.LAUNCHES_UNTIL_PROMPT).commit();
        settings.findViewById(R.id.rate_action_view).performClick();
        // A click on the rate dialog's root view declines it. The launch_times key is removed and
        // the server's showRatePopup is switched off, while the rating of 2 stays on the server.
        dialog(settings, "rateAppDialog").getView().performClick();
        assertFalse("declining starts the count anew", app().getSharedPreferences("rate", 0).contains("launch_times"));
        waitFor("popup switched off on the server", () -> {
            synchronized (server.state()) {
                return !server.state().user(1003).showRatePopup;
            }
        });
        assertEquals(0, PrefUtils.getAppRating(app()));
        assertEquals(2, appRate());
    }

    @Test
    public void ratePromptNeedsLaunchesDaysAndMatches() {
        saveSession("email", "clara@example.com", "clara123");
        // With the launch count met and the install time set 8 days back, two matches still show
        // no prompt, and the third brings it.
        for (int i = 0; i < AppRateUtil.LAUNCHES_UNTIL_PROMPT; i++) {
            AppRateUtil.onAppStart(app());
        }
        app().getSharedPreferences("rate", 0).edit()
                .putLong("install_time", System.currentTimeMillis() - 8 * 86400000L).commit();
        AppRateUtil.increaseMatches(app());
        AppRateUtil.increaseMatches(app());
        AppRateUtil.onAppStart(app());
        // Each check builds a fresh activity, since the prompt is looked for when an activity is
        // set up.
        assertNull(dialog(Robolectric.buildActivity(FeedbackActivity.class).setup().get(), "rateAppDialog"));

        AppRateUtil.increaseMatches(app());
        assertNotNull(dialog(Robolectric.buildActivity(FeedbackActivity.class).setup().get(), "rateAppDialog"));

        AppRateUtil.markDone(app());
        assertNull(dialog(Robolectric.buildActivity(FeedbackActivity.class).setup().get(), "rateAppDialog"));
        // The server-driven pref brings the prompt back even after markDone.
        prefs().edit().putBoolean(WMApp.PREF_USER_SHOW_RATE_POPUP, true).commit();
        assertNotNull("the server can ask again",
                dialog(Robolectric.buildActivity(FeedbackActivity.class).setup().get(), "rateAppDialog"));
    }

    @Test
    public void pickedBirthdayIsSentAsPickedFarFromUtc() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        TimeZone zone = TimeZone.getDefault();
        // UTC+12 before noon UTC, UTC-12 after: the local time of day then lies on another date in UTC.
        boolean morningUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12;
        TimeZone.setDefault(TimeZone.getTimeZone(morningUtc ? "Etc/GMT-12" : "Etc/GMT+12"));
        try {
            FeedbackActivity activity = openFeedback(FeedbackActivity.FeedbackType.BIRTHDAY, null);
            // Calendar months count from 0, so month 7 is August and the stored date is
            // 1990-08-01, the day as picked.
            activity.onDateSet(null, 1990, 7, 1);
            send(activity, "ignored");
            waitFor("birthday feedback stored", () -> feedback().size() == 1);
            assertEquals("1003 4 1990-08-01", feedback().get(0));
        } finally {
            // The default zone is JVM-wide and is restored even on failure, so later tests see the
            // original.
            TimeZone.setDefault(zone);
        }
    }
}
