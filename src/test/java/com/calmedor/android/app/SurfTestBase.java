package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.RequestQueue;
import com.calmedor.android.app.network.SeenRequestQueue;
import com.calmedor.android.app.ui.EnterActivityNew;
import com.calmedor.stubserver.Store;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browse, nearby, filter, location and top line tests: the surf screens as the app's start opens
 * them, and users added around the seed users in Moscow.
 */
abstract class SurfTestBase extends AppTestBase {

    @After
    public void stopSeenQueue() throws Exception {
        SeenRequestQueue queue = (SeenRequestQueue) read(SeenRequestQueue.class, null, "mInstance");
        if (queue != null) {
            ((RequestQueue) read(SeenRequestQueue.class, queue, "mRequestQueue")).stop();
            setStatic(SeenRequestQueue.class, "mInstance", null);
        }
    }

    /** Signs in with a seed user, runs the app's start and builds the surf screen it opens. */
    static <T extends Activity> T startApp(Class<T> screen, String type, String id, String token) {
        return launch(screen, type, id, token).get();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen, String type, String id, String token) {
        saveSession(type, id, token);
        Intent next = nextStartedActivity(Robolectric.buildActivity(EnterActivityNew.class).setup().get());
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Taps a button (R.id.button_ok or R.id.button_later) of the location explanation dialog. */
    static void answerLocation(FragmentActivity activity, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("explainLocation");
        dialog.getDialog().findViewById(button).performClick();
    }

    /** Lets animations and delayed posts run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Adds a user the given km north of Clara (seed user 1003) and returns the id. */
    int addUser(String name, String gender, int age, double km) {
        synchronized (server.state()) {
            Store.User u = server.state().newUser("email", name.toLowerCase() + "@example.com", "secret");
            u.f.put("name", name);
            u.f.put("gender", gender);
            u.f.put("birthday", LocalDate.now(ZoneOffset.UTC).minusYears(age).minusDays(1).toString());
            u.lat = server.state().user(1003).lat + km / 111;
            u.lng = server.state().user(1003).lng;
            return u.id;
        }
    }
}
