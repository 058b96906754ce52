/*
 * Serves as a build-variant helper. The feature flags return fixed false, and the request and
 * theme hooks do nothing. Social login SDKs are started here, and their token trackers copy login
 * and logout changes into shared preferences through updateSocialToken. Native ads are cached per
 * ad source in a static SparseArray by getNativeAd. The listener built in createAdListener writes
 * load and error times to persistent preferences, and getNativeAd reads those times on later calls
 * to decide whether to reuse, reload or withhold an ad.
 */
package com.calmedor.android.app.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.android.volley.NetworkResponse;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.ads.NativeAd;
import com.facebook.FacebookSdk;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.NativeAdActivity;
import com.calmedor.android.app.ui.dialog.NativeAdDialogFragment;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class FlavorHelper {

    private static final boolean DEBUG = false;

    /**
     * Maps ad sources 1 to 4 to the NativeAd whose load was started for them; lives for the whole
     * process. An entry is destroyed and removed once it is older than an hour or its load failed
     * within the last minute.
     */
    private static SparseArray<NativeAd> sNativeAds = new SparseArray<>();

    /**
     * These variant flags are constants, so callers never take the premium path.
     */
    public static boolean isPremium() {
        return false;
    }

    public static boolean isX() {
        return false;
    }

    public static boolean isNeedWelcomeWannaPower(@NonNull Context context) {
        return false;
    }

    /**
     * Leaves the headers unchanged in this variant; addRequestProperty likewise leaves the
     * connection untouched.
     */
    public static void addRequestHeader(@NonNull Map<String, String> headers) {
    }

    public static void addRequestProperty(@NonNull URLConnection urlConnection) {
    }

    public static void applyTheme(@NonNull Context context) {
        // nothing
    }

    /**
     * Both trackers send a non-null token as user id plus token and a null token as logout, with
     * null id and token. The Facebook tracker is created only after sdkInitialize has run.
     */
    public static void initializeSocial(Application application) {
        new VKAccessTokenTracker() {
            @Override
            public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
                if (newToken != null) {
                    updateSocialToken("vk", newToken.userId, newToken.accessToken);
                } else {
                    updateSocialToken("vk", null, null);
                }
            }
        }.startTracking();
        com.vk.sdk.VKSdk.initialize(application);

        FacebookSdk.sdkInitialize(application);
        com.facebook.appevents.AppEventsLogger.activateApp(application);
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken currentAccessToken, AccessToken nextAccessToken) {
                if (nextAccessToken != null) {
                    updateSocialToken("facebook", nextAccessToken.getUserId(), nextAccessToken.getToken());
                } else {
                    updateSocialToken("facebook", null, null);
                }
            }
        }.startTracking();

        // Odnoklassniki gets no token tracker, so its token changes never reach updateSocialToken.
        ru.ok.android.sdk.Odnoklassniki.createInstance(application, application.getString(R.string.ok_app_id),
                                            application.getString(R.string.ok_app_public_key));
    }

    /**
     * Matches the provider name case-insensitively and only asks for a refresh when the token is
     * missing or expired. Any new token comes back asynchronously through the trackers set up in
     * initializeSocial; unknown types and "ok" do nothing.
     */
    public static void validateSocialToken(String authType) {
        if ("facebook".equalsIgnoreCase(authType)) {
            AccessToken currentToken = AccessToken.getCurrentAccessToken();
            if (currentToken == null || currentToken.isExpired()) {
                LogUtils.dt("SocialHelper", "validateToken: Facebook AccessToken should refreshed");
                AccessToken.refreshCurrentAccessTokenAsync();
            }
        } else if ("vk".equalsIgnoreCase(authType)) {
            VKAccessToken currentToken = VKAccessToken.currentToken();
            if (currentToken == null || currentToken.isExpired()) {
                LogUtils.dt("SocialHelper", "validateToken: VK AccessToken should refreshed");
                VKSdk.wakeUpSession(WMApp.getApp());
            }
        } else if ("ok".equalsIgnoreCase(authType)) {
            // OK tokens are not validated here
        }
    }

    /**
     * Unknown provider names are ignored. For Facebook, clearing the current token is reported by
     * its tracker as a null token.
     */
    public static void logoutSocial(String authType) {
        if ("facebook".equalsIgnoreCase(authType)) {
            com.facebook.login.LoginManager.getInstance().logOut();
        } else if ("vk".equalsIgnoreCase(authType)) {
            VKSdk.logout();
        } else if ("ok".equalsIgnoreCase(authType)) {
            ru.ok.android.sdk.Odnoklassniki.getInstance().clearTokens();
        }
    }

    /**
     * With no WMApp instance the change is dropped. A null token counts only if it belongs to the
     * provider currently stored, so a logout from a provider the user is not signed in with leaves
     * preferences alone.
     */
    private static void updateSocialToken(String authType, String userId, String userToken) {
        WMApp app = WMApp.getApp();
        if (app == null) {
            return;
        }
        SharedPreferences preferences = PrefUtils.getSharedPreferences(app);
        if (userToken == null) {
            // The "" default never equals a provider name, so a fresh install with no stored type
            // skips this branch.
            if (authType.equalsIgnoreCase(preferences.getString(PrefUtils.PREF_USER_SOCIAL_TYPE, ""))) {
                // A foreground BaseActivity is handed a synthetic 401 AuthFailureError so its own
                // error handling runs. Otherwise the user is reset to guest with id and token "0"
                // and flagged to log in again.
                if (app.getCurrentActivity() instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) app.getCurrentActivity();
                    activity.handle401ErrorResponse(new com.android.volley.AuthFailureError(new NetworkResponse(401, null, null, true)));
                } else {
                    preferences.edit()
                            .putString(PrefUtils.PREF_USER_SOCIAL_TYPE, "guest")
                            .putString(PrefUtils.PREF_USER_ID_SOCIAL, "0")
                            .putString(PrefUtils.PREF_USER_TOKEN_SOCIAL, "0")
                            .putBoolean(WMApp.PREF_IS_USER_NEED_RE_LOGIN, true)
                            .apply();
                }
            }
        } else {
            // A valid token replaces the stored type, id and token and clears the re-login flag.
            // For example, a Facebook login stores "facebook" and its user id.
            preferences.edit()
                    .putString(PrefUtils.PREF_USER_SOCIAL_TYPE, authType)
                    .putString(PrefUtils.PREF_USER_ID_SOCIAL, userId)
                    .putString(PrefUtils.PREF_USER_TOKEN_SOCIAL, userToken)
                    .remove(WMApp.PREF_IS_USER_NEED_RE_LOGIN)
                    .apply();
        }
    }

    /**
     * Builds a new one-entry map on each call, keyed by the store name.
     */
    public static Map<String, String> getStoreKeys() {
        Map<String, String> keys = new HashMap<>();
        keys.put("com.google.play", "YOUR_GOOGLE_PLAY_LICENSE_KEY");
        return keys;
    }

    /**
     * Source 0 counts as available without loading anything. Any other source goes through
     * getNativeAd, which may start a load as a side effect; a non-null result means an ad object
     * exists, not that it has filled.
     */
    public static boolean isAdAvailable(@NonNull Context context, int adSource) {
        return adSource == 0 || getNativeAd(context, adSource) != null;
    }

    @Nullable
    public static Intent getShowAdIntent(@NonNull Context context, int adSource) {
        // Only passes the source along in "extra_placement"; it does not check that an ad is
        // ready.
        Intent intent = new Intent(context, NativeAdActivity.class);
        intent.putExtra("extra_placement", adSource);
        return intent;
    }

    @Nullable
    public static DialogFragment getAdDialogFragment(int adSource) {
        return NativeAdDialogFragment.getInstance(adSource);
    }

    @Nullable
    public static NativeAd getNativeAd(@NonNull Context context, int adSource) {
        String key;
        String placementId;
        switch (adSource) {
            case 3: {
                key = "notifications";
                placementId = context.getString(R.string.fan_notifications_placement_id);
                break;
            }
            case 2: {
                key = "chats";
                placementId = context.getString(R.string.fan_chat_list_placement_id);
                break;
            }
            case 1: {
                key = "menu";
                placementId = context.getString(R.string.fan_menu_placement_id);
                break;
            }
            case 4: {
                key = "profile";
                placementId = context.getString(R.string.fan_profile_placement_id);
                break;
            }
            default: return null;
        }
        SharedPreferences preferences = PrefUtils.getPersistentPreferences(context);
        // elapsedRealtime counts from boot, so times stored before a reboot can exceed now.
        long now = SystemClock.elapsedRealtime();
        long lastLoadTime = preferences.getLong("pref_native_ad_load_time_" + key, 0);
        long lastErrorTime = preferences.getLong("pref_native_ad_error_time_" + key, 0);
        // A load time of 0 means never loaded or load still pending, which is never outdated. For
        // example, loaded at 1,000,000 and now 4,700,000 gives 3,700,000 ≥ 3,600,000, so the ad is
        // outdated; a stored time above now (from before a reboot) is outdated too.
        boolean isOutdated = lastLoadTime != 0 && (now < lastLoadTime || now - lastLoadTime >= 60 * 60 * 1000);
        // Error at 10,000 and now 50,000 gives 40,000 < 60,000, so the source is blocked. A stored
        // error time above now fails the first test and is ignored.
        boolean wasError = lastErrorTime < now && now - lastErrorTime < 60 * 1000;
        LOGD("AdListener(" + key + "): elapsed time from load = " + (now - lastLoadTime) + ", elapsed time from error = " + (now - lastErrorTime) + (isOutdated ? ", outdated" : "") + (wasError ? ", failed" : ""));
        // Both cases destroy and drop the cached ad. Outdated falls through to a fresh load below,
        // while a recent error returns null with nothing cached, so each call during that minute
        // returns null.
        if (isOutdated || wasError) {
            NativeAd ad = sNativeAds.get(adSource);
            if (ad != null) {
                ad.destroy();
                sNativeAds.delete(adSource);
            }
            if (wasError) {
                return null;
            }
        }

        NativeAd ad = sNativeAds.get(adSource);
        if (ad == null) {
            com.facebook.ads.AdListener listener = createAdListener(context.getApplicationContext(), key);
            // Clearing the load time keeps the pending ad from being judged outdated until
            // onAdLoaded writes a new time.
            preferences.edit().remove("pref_native_ad_load_time_" + key).apply();
            ad = createNativeAd(context, placementId, listener);
            sNativeAds.put(adSource, ad);
        }
        return ad;
    }

    @NonNull
    private static NativeAd createNativeAd(@NonNull Context context, @NonNull String placementId, com.facebook.ads.AdListener listener) {
        // loadAd starts an asynchronous load, so the caller gets the ad object before it has
        // filled.
        NativeAd ad = new NativeAd(context, placementId);
        if (listener != null) ad.setAdListener(listener);
        ad.loadAd();
        return ad;
    }

    @NonNull
    private static com.facebook.ads.AdListener createAdListener(@NonNull Context context, @NonNull final String prefKeySuffix) {
        final Context appContext = context.getApplicationContext();
        return new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                LOGD("AdListener(" + prefKeySuffix + "): ad load failed" + (adError == null ? "" : ", code=" + adError.getErrorCode() + ", msg=" + adError.getErrorMessage()));
                SharedPreferences prefs = PrefUtils.getSharedPreferences(appContext);
                HashMap<String, Object> params = new HashMap<>();
                params.put("authType", prefs.getString(WMApp.PREF_USER_SOCIAL_TYPE, ""));
                params.put("ad", prefKeySuffix);
                // A missing AdError is reported as code 0.
                params.put("error", adError == null ? 0 : adError.getErrorCode());
                AnalyticsManager.sendEvent("Event::FBNativeAd::NoFill", params);
                // The error time is set and the load time removed, so the next getNativeAd call
                // sees wasError and returns null for a minute.
                PrefUtils.getPersistentPreferences(appContext).edit()
                        .putLong("pref_native_ad_error_time_" + prefKeySuffix, SystemClock.elapsedRealtime())
                        .remove("pref_native_ad_load_time_" + prefKeySuffix)
                        .remove("pref_native_ad_shown_" + prefKeySuffix)
                        .apply();
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(WMApp.ACTION_NATIVE_AD_LOADED));
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                LOGD("AdListener(" + prefKeySuffix + "): ad loaded");
                SharedPreferences prefs = PrefUtils.getSharedPreferences(appContext);
                HashMap<String, Object> params = new HashMap<>();
                params.put("authType", prefs.getString(WMApp.PREF_USER_SOCIAL_TYPE, ""));
                params.put("ad", prefKeySuffix);
                AnalyticsManager.sendEvent("Event::FBNativeAd::Fill", params);
                // The load time is set and the error time removed, which starts the one-hour
                // window checked in getNativeAd.
                PrefUtils.getPersistentPreferences(appContext).edit()
                        .putLong("pref_native_ad_load_time_" + prefKeySuffix, SystemClock.elapsedRealtime())
                        .remove("pref_native_ad_error_time_" + prefKeySuffix)
                        .remove("pref_native_ad_shown_" + prefKeySuffix)
                        .apply();
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(WMApp.ACTION_NATIVE_AD_LOADED));
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                // nothing
            }

            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                // nothing
            }
        };
    }

    /**
     * Does nothing in this variant.
     */
    public static void showInternalAppAd(@NonNull Context context, FragmentManager fragmentManager) {}

    /**
     * The body is empty, so the log text built in getNativeAd and the listener is discarded.
     */
    private static void LOGD(String msg) {
    }
}
