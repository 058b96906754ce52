package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.calmedor.android.app.network.WMApi;
import com.calmedor.stubserver.StubServer;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server, with the app's API setting pointed at it and
 * the app-wide singletons that outlive one Robolectric application cleared.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        WMApi.setApiBase(server.baseUrl());
        setStatic(WMApi.class, "sInstance", null);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Picasso outlives the test: its image loads still running would post their results
        // (or a transformation's crash) into the next test, so they are stopped and awaited.
        Picasso picasso = (Picasso) read(Picasso.class, null, "singleton");
        setStatic(Picasso.class, "singleton", null);
        if (picasso != null) {
            Object dispatcher = read(Picasso.class, picasso, "dispatcher");
            ExecutorService images = (ExecutorService) read(dispatcher.getClass(), dispatcher, "service");
            picasso.shutdown();
            images.awaitTermination(10, TimeUnit.SECONDS);
        }
        WMApi api = (WMApi) read(WMApi.class, null, "sInstance");
        if (api != null) {
            // Answers still on their way would reach the next test's main looper.
            api.getRequestQueue().cancelAll(request -> true);
            api.getRequestQueue().stop();
        }
        setStatic(WMApi.class, "sInstance", null);
    }

    /** A private field's value; owner null for a static one. */
    protected static Object read(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores a session as the sign-in screens leave it, so the next start resumes it. */
    protected static void saveSession(String type, String id, String token) {
        prefs().edit().putString(WMApp.PREF_USER_SOCIAL_TYPE, type)
                .putString(WMApp.PREF_USER_ID_SOCIAL, id)
                .putString(WMApp.PREF_USER_TOKEN_SOCIAL, token)
                .putBoolean(WMApp.PREF_IS_FIRST_LAUNCH, false).commit();
    }

    /** Runs the main looper until the condition holds: Volley answers on the main thread. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    protected static Intent nextStartedActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next service of this class the app started, skipping others (library services); null if none. */
    protected static Intent nextStartedService(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Draws the activity's window as the phone lays it out (decor view at its own size, no
     * re-measure) to target/screenshots/NAME.png. Tests that call it run with
     * {@code @Config(qualifiers = "w360dp-h640dp-xhdpi")} and {@code @GraphicsMode(NATIVE)}.
     */
    protected static Bitmap screenshot(Activity activity, String name) throws IOException {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return bitmap;
    }
}
