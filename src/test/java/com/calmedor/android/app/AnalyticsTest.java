/*
 * Checks that one analytics event reaches every reporting channel: the Google Analytics tracker's
 * sent hits, Crashlytics' logged lines, a Metrica service stub, and the Facebook SDK's persisted
 * events file. MetricaService records each report it is handed as an "event value" string, and
 * bindMetrica makes Robolectric answer the library's bind with that single shared stub. googleHits
 * and hasHit scan the tracker's hits by their measurement-protocol keys. The tests trigger events
 * three ways: through a real coin purchase, through direct sendEvent calls, and through an
 * install-referrer broadcast. Delivery is asynchronous, so each check polls with waitFor.
 */
package com.calmedor.android.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.calmedor.android.app.ui.FeedbackActivity;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.UIUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.yandex.metrica.IMetricaService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnalyticsTest extends AppTestBase {

    /** Stands in for the Metrica service process: the library binds to it and hands it each report. */
    static class MetricaService extends IMetricaService.Stub {
        /**
         * Guarded by the object's lock in reportData and has. It is never cleared, so reports from
         * earlier tests stay in it, and checks must match on content rather than on count.
         */
        final List<String> reports = new ArrayList<>();

        /**
         * Left empty, so only reports arriving through reportData are recorded.
         */
        @Override
        public void reportEvent(String name, int type, String value, Bundle extras) {
        }

        @Override
        public synchronized void reportData(Bundle data) {
            // Bundles without the nested report are skipped. Event E with value V is stored as "E
            // V", and a missing string becomes "null" through concatenation.
            Bundle report = data.getBundle("CounterReport.Object");
            if (report != null) {
                reports.add(report.getString("CounterReport.Event") + " " + report.getString("CounterReport.Value"));
            }
        }

        /**
         * The space after the event name stops "A" from matching a report for "AB". An empty
         * valuePart matches any report for that event.
         */
        synchronized boolean has(String event, String valuePart) {
            for (String report : reports) {
                if (report.startsWith(event + " ") && report.contains(valuePart)) return true;
            }
            return false;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** One stand-in for the whole run: the library keeps its binding from test to test. */
    private static final MetricaService METRICA = new MetricaService();

    /** Routes the library's binding to its service to the stand-in. */
    private static MetricaService bindMetrica() {
        String pkg = app().getPackageName();
        // Intent with the interface name as action, the app's package as both data host and target
        // package, and a metrica: scheme; Robolectric hands METRICA only to a bindService whose
        // intent equals this one.
        Intent binding = new Intent(IMetricaService.class.getName()).setData(Uri.parse("metrica://" + pkg)).setPackage(pkg);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(binding,
                new ComponentName(pkg, "com.yandex.metrica.MetricaService"), METRICA);
        return METRICA;
    }

    private static List<Map<String, String>> googleHits() {
        // Reads the sent hits through a new AnalyticsManager on every call, so each poll sees the
        // current list.
        return new AnalyticsManager().getTracker().getSentHits();
    }

    private static boolean hasHit(String category, String action, String label) {
        for (Map<String, String> hit : googleHits()) {
            // &t is the hit type, &ec the category, &ea the action and &el the label; only event
            // hits count, and all three must match exactly.
            if ("event".equals(hit.get("&t")) && category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))
                    && label.equals(hit.get("&el"))) return true;
        }
        return false;
    }

    @Test
    public void coinPurchaseReachesEveryAnalyticsChannel() throws Exception {
        // An e-mail session, which the Metrica check further down expects as "authType":"email" in
        // the event value.
        saveSession("email", "clara@example.com", "clara123");
        MetricaService metrica = bindMetrica();
        // Facebook can't be reached from this host: its events stay queued until persisted.
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        FeedbackActivity host = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        UIUtils.showGetMoreDialog(host, false);
        // The looper is paused, so the dialog's fragment transaction runs only here; without this
        // the tag lookup below returns null.
        ShadowLooper.idleMainLooper();
        DialogFragment rating = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("get_more_dialog");
        // The second offer, priced 20 coins in CoinsTest; the balance below is 200 − 20 = 180.
        rating.getDialog().findViewById(R.id.action_container2).performClick();
        waitFor("rating bought", () -> hasHit("Billing", "ForCoins", "Rating[10]"));
        // The stub server's threads change this state, so it is read under its lock.
        synchronized (server.state()) {
            assertEquals(180, server.state().user(1003).balance);
        }
        assertTrue(Crashlytics.getLoggedLines().contains("Billing::ForCoins::Rating[10]"));
        waitFor("Metrica got the event", () -> metrica.has("Billing::ForCoins::Rating[10]", "\"authType\":\"email\""));
        rating.dismissAllowingStateLoss();
        // The SDK keeps the application it was first set up with, in this run maybe an earlier test's.
        File persisted = new File(FacebookSdk.getApplicationContext().getFilesDir(), "AppEventsLogger.persistedevents");
        // Writes the logger's queued events to the persisted file; the check polls instead of
        // reading once.
        AppEventsLogger.onContextStop();
        waitFor("Facebook app events kept", () -> persisted.exists() && read(persisted).contains("Purchase_ForCoins_Rating"));
    }

    private static String read(File file) {
        try {
            // ISO-8859-1 maps every byte to a char, so the file's binary contents can never fail
            // to decode; on any error an empty string keeps waitFor polling instead of failing.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void eventNamesSplitIntoCategoryActionLabelAndValue() {
        // Four parts: category Tap, action Profile, label Photo, and the numeric 3 as &ev.
        AnalyticsManager.sendEvent("Tap::Profile::Photo::3");
        // A non-numeric fourth part stays in the label, giving "Gift::many" with no value.
        AnalyticsManager.sendEvent("Tap::Profile::Gift::many");
        // A name without "::", which Crashlytics logs but no Google category receives.
        AnalyticsManager.sendEvent("Single");
        Map<String, String> last = null;
        List<Map<String, String>> hits = googleHits();
        for (Map<String, String> hit : hits) {
            // Hits can accumulate across tests, so the last matching hit is kept.
            if ("Photo".equals(hit.get("&el"))) last = hit;
        }
        assertEquals("3", last.get("&ev"));
        assertTrue(hasHit("Tap", "Profile", "Gift::many"));
        for (Map<String, String> hit : googleHits()) {
            assertFalse("a name without :: goes to no Google category", "Single".equals(hit.get("&ec")));
        }
        assertTrue(Crashlytics.getLoggedLines().contains("Single"));
    }

    @Test
    public void installReferrerReachesCampaignTrackingAndMetrica() throws Exception {
        MetricaService metrica = bindMetrica();
        // Called directly with a null intent before the real broadcast below.
        new InstallTrackingReceiver().onReceive(app(), null);
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=spring_promo&utm_medium=banner");
        // The package set on the intent limits delivery to this app's receivers; the paused looper
        // runs them at the idle call that follows.
        app().sendBroadcast(install);
        ShadowLooper.idleMainLooper();
        assertEquals("utm_source=spring_promo&utm_medium=banner", CampaignTrackingReceiver.getReferrer());
        // An empty value part, so any report whose event name is the referrer string itself
        // passes.
        waitFor("Metrica got the referrer", () -> metrica.has("utm_source=spring_promo&utm_medium=banner", ""));
    }
}
