/*
 * Runs the app's background operations in Robolectric against the stub server and checks what they
 * leave behind. Screens and preference writes start OperationIntentService or UploadIntentService
 * intents. The test drains those intents from the started-service queue and runs the ones it picks
 * on the test thread. Assertions then read the app's shared preferences and the stub server's
 * state, always under the server.state() lock. A drain removes intents of every code, not just the
 * code asked for, so each check only sees services started after the previous drain, and the order
 * of actions and drains decides what a test can see.
 */
package com.calmedor.android.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;

import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.service.UploadIntentService;
import com.calmedor.android.app.ui.FeedbackActivity;
import com.calmedor.android.app.ui.SettingsActivity;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OperationsTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The operations with this code the app started since the last call. */
    private static List<Intent> startedOperations(int operation) {
        // Loops until the queue is empty, so intents with other codes are dropped rather than left
        // for later calls. An intent with no EXTRA_OPERATION reads as -1 and only matches if -1 is
        // asked for.
        List<Intent> found = new ArrayList<>();
        Intent intent;
        while ((intent = nextStartedService(OperationIntentService.class)) != null) {
            if (intent.getIntExtra(OperationIntentService.EXTRA_OPERATION, -1) == operation) found.add(intent);
        }
        return found;
    }

    private static void run(Intent operation) {
        // Creates the service and hands it the intent on the calling thread; it returns only after
        // the handler finishes, so the next assertion already sees its effects.
        Robolectric.buildIntentService(OperationIntentService.class, operation).handleIntent();
    }

    /**
     * Prices live in their own preference file named "prices", apart from prefs(). Tests read its
     * raw keys, and getAll() shows whether a sync wrote anything.
     */
    private static SharedPreferences prices() {
        return app().getSharedPreferences("prices", Context.MODE_PRIVATE);
    }

    @Test
    public void ownProfileRefreshSyncsPricesAndCachesAvatar() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        // Marking the stored user as needing an update makes opening the settings screen fetch the
        // own profile of seed user 1003.
        PrefUtils.setUserNeedUpdate(app(), true);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // The intents are collected only after id 1003 is in the preferences, so those started
        // while the profile is stored are already queued.
        waitFor("own profile stored", () -> prefs().getInt(PrefUtils.PREF_USER_ID, 0) == 1003);
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = nextStartedService(OperationIntentService.class)) != null) started.add(intent);
        // All code-18 intents run before any code-5 intent; if a code was started twice, each copy
        // runs.
        for (int operation : new int[]{18, 5}) {
            for (Intent each : started) {
                if (each.getIntExtra(OperationIntentService.EXTRA_OPERATION, -1) == operation) run(each);
            }
        }
        // The stored prices version must equal the stub's PRICES_VERSION, and the prices file must
        // hold the server values, for example 20 under pref_wannachat.
        assertEquals(Store.PRICES_VERSION, prefs().getInt(WMApp.PREF_USER_PRICES_VERSION, 0));
        assertEquals(20, prices().getInt("pref_wannachat", 0));
        assertEquals(50, prices().getInt("pref_featured", 0));
        assertTrue(prices().getString("pref_wannameets", "").contains("10"));

        // If no local avatar path is stored, the default "-" gives a File named "-", which fails
        // the prefix and length checks below.
        File avatar = new File(prefs().getString(PrefUtils.PREF_USER_LOCAL_AVATAR_MEDIUM, "-"));
        assertTrue(avatar.getName().startsWith("seed_clara_1_"));
        assertTrue(avatar.length() > 0);
    }

    @Test
    public void priceAndAvatarRulesAndFailures() {
        saveSession("email", "clara@example.com", "clara123");
        MyUser user = new MyUser();
        user.id = 1003;
        user.pricesVersion = 7;
        user.avatarMedium = server.baseUrl() + "/img/userpict_female.png";
        // The first putUser starts no code-18 intent with prices version 7. That drain also
        // empties the queue, so the second putUser is checked for code-5 intents on its own.
        PrefUtils.putUser(app(), user);
        assertTrue(startedOperations(18).isEmpty());
        PrefUtils.putUser(app(), user);
        assertTrue(startedOperations(5).isEmpty());

        // Version 9 and an avatar URL at an unknown path make putUser start new intents; get(0)
        // throws if no code-5 intent was queued.
        user.pricesVersion = 9;
        user.avatarMedium = server.baseUrl() + "/v6/no/such/picture.png";
        PrefUtils.putUser(app(), user);
        // Draining for code 5 also throws away the code-18 intent, so putUser is called again
        // before a price-sync intent is fetched.
        Intent avatar = startedOperations(5).get(0);
        run(avatar);
        // A failed download stores no local avatar path.
        assertNull(prefs().getString(PrefUtils.PREF_USER_LOCAL_AVATAR_MEDIUM, null));

        PrefUtils.putUser(app(), user);
        Intent priceSync = startedOperations(18).get(0);
        // Points the API at a local port with no server listening, so the sync request cannot
        // reach the stub.
        WMApi.setApiBase("http://127.0.0.1:1");
        run(priceSync);
        assertEquals(0, prices().getAll().size());
        // The failed sync leaves the prices file empty, and the version stays at 7. Because the
        // default is also 7, an unset version passes too.
        assertEquals(7, prefs().getInt(WMApp.PREF_USER_PRICES_VERSION, 7));
    }

    @Test
    public void newerServerVersionShowsForcedUpdateDialogOncePerDay() {
        saveSession("email", "clara@example.com", "clara123");
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        // Opening the feedback screen starts one code-10 intent; it is kept so it can run again
        // later.
        Intent check = startedOperations(10).get(0);
        run(check);
        ShadowLooper.idleMainLooper();
        // While the stub reports the app's current version, the check shows no update dialog.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("updateAppVersionDialog"));

        // A full pause-to-resume cycle on the same day starts no second check.
        controller.pause().stop().start().resume();
        assertTrue("checked at most once a day", startedOperations(10).isEmpty());

        // The stub's version is changed under the lock because the stub server reads its state
        // from its own threads.
        synchronized (server.state()) {
            server.state().appVersion = "1.1.0";
        }
        // The screen started no new check, so the intent captured earlier runs a second time.
        run(check);
        // The result reaches the screen through the main looper; idling it lets the dialog
        // fragment be added before it is looked up.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("updateAppVersionDialog");
        dialog.getView().findViewById(R.id.btn_action).performClick();
        // The dialog's action opens the store details page for this app's own package name.
        Intent store = nextStartedActivity(controller.get());
        assertTrue(store.getDataString().endsWith("details?id=" + app().getPackageName()));
    }

    @Test
    public void advertisingIdCheckStartsWithTheScreensAtMostOnceADay() {
        saveSession("email", "clara@example.com", "clara123");
        PrefUtils.getPersistentPreferences(app()).edit()
                .putLong(PrefUtils.PREF_TIME_LAST_CHECK_ADS_ID, System.currentTimeMillis() - 3600000L).commit();
        Robolectric.buildActivity(FeedbackActivity.class).setup();
        assertTrue(startedOperations(OperationIntentService.Operation.ADS_ID_CHECK).isEmpty());

        PrefUtils.getPersistentPreferences(app()).edit()
                .putLong(PrefUtils.PREF_TIME_LAST_CHECK_ADS_ID, System.currentTimeMillis() - 25 * 3600000L).commit();
        Robolectric.buildActivity(FeedbackActivity.class).setup();
        assertEquals(1, startedOperations(OperationIntentService.Operation.ADS_ID_CHECK).size());
    }

    @Test
    public void advertisingIdIsNotSentWithoutPlayServices() throws Exception {
        // A one-element array lets the thread's lambda hand its exception back to the test.
        Throwable[] failure = new Throwable[1];
        saveSession("email", "clara@example.com", "clara123");
        Robolectric.buildActivity(FeedbackActivity.class).setup();
        Intent check = startedOperations(OperationIntentService.Operation.ADS_ID_CHECK).get(0);
        // The service is only created here. Its handler is called on a separate thread because the
        // id lookup may not run on the main thread.
        OperationIntentService service = Robolectric.buildIntentService(OperationIntentService.class, check).create().get();
        // The advertising id may only be asked for off the main thread, as the service's worker does.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, check)));
        // Without this handler an exception on the worker would be lost and the test could still
        // pass.
        worker.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        worker.start();
        worker.join();
        assertNull(failure[0]);
        synchronized (server.state()) {
            // Without Play services no ads_id reaches the server, and no last-check time is saved,
            // so the check will run again on the next day-gated start.
            assertNull(server.state().user(1003).s("ads_id"));
        }
        assertFalse(PrefUtils.getPersistentPreferences(app()).contains(PrefUtils.PREF_TIME_LAST_CHECK_ADS_ID));
    }

    @Test
    public void photoUploadStoresServerPhoto() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        // A small cache file gives the upload a real path to read.
        File file = new File(app().getCacheDir(), "crop.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        }
        // One upload names a file that does not exist and one names a real file; each queues an
        // upload intent, and the loop runs both.
        HelpUtils.uploadPhoto(app(), new File(app().getCacheDir(), "missing.jpg").getPath(), null);
        HelpUtils.uploadPhoto(app(), file.getPath(), null);
        for (int i = 0; i < 2; i++) {
            Robolectric.buildIntentService(UploadIntentService.class, nextStartedService(UploadIntentService.class))
                    .handleIntent();
        }
        synchronized (server.state()) {
            // The stub then holds two photos for user 1003, and the photo list in the preferences
            // parses to one entry whose URL has the server's /img/photo_ path.
            assertEquals(2, server.state().user(1003).photos.size());
        }
        List<Photo> photos = new ArrayList<>();
        Photo.JSONNER.fromJson(photos, prefs().getString(PrefUtils.PREF_USER_PHOTOS, ""));
        assertEquals(1, photos.size());
        assertTrue(photos.get(0).url.contains("/img/photo_"));

        // Re-saving the session with a wrong token makes the next upload fail, so the stub's photo
        // count stays at 2.
        saveSession("email", "clara@example.com", "wrong");
        HelpUtils.uploadPhoto(app(), file.getPath(), null);
        Robolectric.buildIntentService(UploadIntentService.class, nextStartedService(UploadIntentService.class))
                .handleIntent();
        synchronized (server.state()) {
            assertEquals(2, server.state().user(1003).photos.size());
        }
    }
}
