/*
 * Sends screen views, exceptions and events to Google Analytics, AppMetrica and Crashlytics
 * through static methods that share one static context, tracker and AppMetrica flag.
 * initializeAnalyticsTracker has to run first: until it stores the Application, creates the
 * tracker and activates AppMetrica, canSendGoogle and canSendYandex return false and those sends
 * are dropped without any error. sendEvent takes one "::"-separated name. It forwards the whole
 * name to AppMetrica with user attributes, splits it into category, action, label and value for
 * Google Analytics, and logs it to Crashlytics.
 */
package com.calmedor.android.app.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {
	private static Application sAppContext = null;
	private static Tracker sTracker = null;
	private static boolean sIsAppMetricaInitialized = false;

	private static final boolean DEBUG = false;
	
	private static void LOGD(String msg) {
	}
	
	/**
	 * Replaces the tracker that later sends use; Google sends still stay off until
	 * initializeAnalyticsTracker has stored the Application context.
	 */
	public static synchronized void setTracker(Tracker tracker) {
		sTracker = tracker;
	}
	
	private static boolean canSendGoogle() {
		return (sAppContext != null) && (sTracker != null);
	}

	private static boolean canSendYandex() {
		return (sAppContext != null) && sIsAppMetricaInitialized;
	}
	
	public static void sendScreenNameGoogle(String screenName) {
		if (canSendGoogle()) {
			sTracker.setScreenName(screenName);
			sTracker.send(new HitBuilders.ScreenViewBuilder().build());
			LOGD("Screen Name recorded: " + screenName);

		} else {
			LOGD("Screen Name NOT recorded (GA disabled or not ready).");
		}
	}

	public static void sendExceptionGoogle(Throwable ex, boolean fatal) {
		if (canSendGoogle()) {
			// The parser builds the description from the current thread name and the throwable, so
			// the hit carries a readable summary instead of the raw exception.
			StandardExceptionParser handler = new StandardExceptionParser(sAppContext, null);
			String desc = handler.getDescription(Thread.currentThread().getName(), ex);
			sTracker.send(new HitBuilders.ExceptionBuilder().setDescription(desc).setFatal(fatal).build());
			LOGD("Exception recorded:");
			LOGD("\tDescription: "+desc);
			LOGD("\tFatal: "+fatal);
		} else {
			LOGD("Analytics exception ignored (GA disabled or not ready).");
		}
	}

	public static void sendExceptionYandex(Throwable ex) {
		if (canSendYandex()) {
			YandexMetrica.reportUnhandledException(ex);
		} else {
			LOGD("Analytics exception ignored (AppMetrica disabled or not ready).");
		}
	}

	public static void sendEvent(String complex_name) {
		sendEvent(complex_name, -1, null);
	}

	public static void sendEvent(String complex_name, Map<String, Object> attributes) {
		sendEvent(complex_name, -1, attributes);
	}

	/**
	 * Both public overloads pass -1, so from them the "value" attribute is never added here; a
	 * value can come only from a numeric last label segment. The caller's attributes map is
	 * changed in place, here and in sendEventYandex.
	 */
	private static void sendEvent(String complex_name, long id, Map<String, Object> attributes) {
		LOGD("sendEvent: complexName: "+complex_name+", id: "+id+", attributes: "+attributes);

		if (id > 0) {
			if (attributes == null) {
				attributes = new HashMap<>();
			}
			attributes.put("value", id);
		}
		sendEventYandex(complex_name, attributes);

		// A limit of 3 keeps any further "::" inside the label. For example, "a::b::c::42" splits
		// into "a", "b" and "c::42".
		String[] values = complex_name.split("::", 3);
		// A name with no "::" yields one part, so no Google event is sent, but AppMetrica and
		// Crashlytics still get it.
		if (values.length >= 2) {
			String category = values[0];
			String action = values[1];
			String label = null;
			if (values.length > 2) {
				label = values[2];
				// Tracing "c::42": the text after the last "::" parses to 42, which becomes the
				// value, and the label becomes "c". For "c::x", parsing fails, so the label stays
				// "c::x" and the id stays -1.
				if (id < 0) { // try parse value from label
					int lastIndex = label.lastIndexOf("::");
					if (lastIndex >= 0) {
						try {
							id = Long.parseLong(label.substring(lastIndex + 2, label.length()));
							label = label.substring(0, lastIndex);
						} catch (NumberFormatException e) {
						}
					}
				}
			}

			sendEventGoogle(category, action, label, id);
		}
		// Crashlytics gets every event, even when neither analytics backend is ready.
		sendEventCrashlytics(complex_name);
	}

	public static void sendEventGoogle(String category, String action, String label) {
		sendEventGoogle(category, action, label, -1);
	}

	/**
	 * A null category or action sends nothing. An empty label is left off, and a negative id means
	 * no value, while 0 is sent.
	 */
	public static void sendEventGoogle(String category, String action, String label, long id) {
		if (canSendGoogle()) {
			if ((category != null) && (action != null)) {
				HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);

				if (!TextUtils.isEmpty(label)) {
					builder.setLabel(label);
				}
				if (id >= 0) {
					builder.setValue(id);
				}

				sTracker.send(builder.build());
			}
			LOGD("sendEventGoogle: category: "+category+", action: "+action+", label: "+label+", value: "+id);
		} else {
			LOGD("Analytics event ignored (GA disabled or not ready).");
		}
	}

	public static void sendEventYandex(String complex_name) {
		sendEventYandex(complex_name, null);
	}

	public static void sendEventYandex(String complex_name, Map<String, Object> attributes) {
		if (canSendYandex()) {
			if (attributes == null) {
				attributes = new HashMap<>();
			}
			// Auth type and gender from the default preferences go on every AppMetrica event. They
			// overwrite any keys of the same names that the caller supplied.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sAppContext);
			attributes.put("authType", prefs.getString(WMApp.PREF_USER_SOCIAL_TYPE, ""));
			attributes.put("gender", prefs.getString(WMApp.PREF_USER_GENDER, "guest"));

			YandexMetrica.reportEvent(complex_name, attributes);
		} else {
			LOGD("Analytics event ignored (AppMetrica disabled or not ready).");
		}
	}

	private static void sendEventCrashlytics(String complex_name) {
		Crashlytics.log(complex_name);
	}
	
	public Tracker getTracker() {
		return sTracker;
	}

    /** Obtains the default Tracker instance and activates AppMetrica. */
    public static synchronized void initializeAnalyticsTracker(Application appContext) {
        sAppContext = appContext;

        // The tracker is created only once; later calls just replace the stored context.
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(sAppContext).newTracker(R.xml.analytics);
            sTracker.enableAdvertisingIdCollection(true);
        }

		if (!sIsAppMetricaInitialized) {
			try {
				Resources res = sAppContext.getResources();
				String apiKey = res.getString(R.string.yandex_api_key);
				LOGD("initializeAnalyticsTracker. AppMetrica API key: "+apiKey);

				YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder(apiKey)
						.setCollectInstalledApps(false)
						.setReportCrashesEnabled(false)
						.setReportNativeCrashesEnabled(false)
						.setSessionTimeout(res.getInteger(R.integer.yandex_metrika_session_timeout));

				YandexMetrica.activate(sAppContext, builder.build());
				YandexMetrica.enableActivityAutoTracking(appContext);

				sIsAppMetricaInitialized = true;
			} catch (Exception e) {
				// Any failure, such as a missing resource or an activation error, leaves the flag
				// false, so the next call tries activation again.
				sIsAppMetricaInitialized = false;
			}
		}
    }
}
