/*
 * Decides which push service the app can use and exposes its token: FCM when Google Play services
 * report success, none when services are missing and the app was not installed from the store, and
 * no change otherwise. The choice is made when the singleton is built and again on each onStart,
 * which also reports registration or a user-resolvable Play services error to the callback. The
 * chosen service name is kept in persistent preferences.
 */
package com.calmedor.android.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

public class PushHelper {

    private static final String TAG = "PushHelper";
    private static final boolean DEBUG = false; // WARNING: don't release with debug enabled

    private static final String ANDROID_INSTALLER = "com.android.vending";
    private static final String GOOGLE_INSTALLER = "com.google.vending";

    private static final String PREFIX = "pushHelper_";
    private static final String PREF_SERVICE = PREFIX + "service";

    /**
     * Volatile with double-checked locking in getInstance, so concurrent first calls still build
     * one instance; the context is used only to run detection.
     */
    private static volatile PushHelper sInstance;

    private String mSupportedService;

    public static PushHelper getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null!");
        }
        if (sInstance == null) {
            synchronized (PushHelper.class) {
                if (sInstance == null) {
                    sInstance = new PushHelper(context);
                }
            }
        }
        return sInstance;
    }

    private PushHelper(Context context) {
        onStartInternal(context, null);
    }

    /**
     * Stores the push token once the server has it, so it is not sent again.
     */
    public static void storeRegistrationId(Context context, String registrationId) {
        PrefUtils.getSharedPreferences(context).edit()
                .putString(PrefUtils.PREF_USER_TOKEN_PUSH, registrationId).apply();
    }

    /**
     * Returns the current FCM token when FCM was chosen, and null otherwise or while no token
     * exists yet.
     */
    public String getRegistrationId(Context context) {
        String resultId = null;

        if (SupportedPushService.FCM.equals(mSupportedService)) {
            resultId = FirebaseInstanceId.getInstance().getToken();
            TextUtils.isEmpty(resultId);
        }
        return resultId;
    }

    /**
     * Reruns detection with the callback, then reports registration only when FCM was chosen; the
     * callback must not be null.
     */
    public void onStart(Context context, @NonNull PushHelperCallback callback) {
        onStartInternal(context, callback);

        if (SupportedPushService.FCM.equals(mSupportedService)) {
            callback.onPushRegister(SupportedPushService.FCM);
        }
    }

    /**
     * Writes the service name only when it differs from the stored one, avoiding a redundant
     * write.
     */
    private void checkPreviousPushService(Context context) {
        SharedPreferences sp = PrefUtils.getPersistentPreferences(context);
        if (!sp.getString(PREF_SERVICE, "").equals(mSupportedService)) {
            sp.edit().putString(PREF_SERVICE, mSupportedService).apply();
        }
    }

    /**
     * True when the installer package equals the accepted name, or when both are null.
     */
    private static boolean isPackageInstaller(Context context, String acceptedInstaller) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        return (installer != null && installer.equals(acceptedInstaller))
                || (installer == null && acceptedInstaller == null);
    }

    private void onStartInternal(Context context, PushHelperCallback callback) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int gmsResultCode = apiAvailability.isGooglePlayServicesAvailable(context);

        if (gmsResultCode == ConnectionResult.SUCCESS) {
            mSupportedService = SupportedPushService.FCM;
            checkPreviousPushService(context);
        } else if (isPackageInstaller(context, ANDROID_INSTALLER)
                || isPackageInstaller(context, GOOGLE_INSTALLER)) {
            if (apiAvailability.isUserResolvableError(gmsResultCode)) {
                if (callback != null) {
                    callback.onPushResolvableError(SupportedPushService.FCM, gmsResultCode);
                }
            }
        } else {
            mSupportedService = SupportedPushService.NONE;
            checkPreviousPushService(context);
            if (apiAvailability.isUserResolvableError(gmsResultCode)) {
                if (callback != null) {
                    callback.onPushResolvableError(SupportedPushService.FCM, gmsResultCode);
                }
            }
        }
    }

    /**
     * Callbacks from onStart; onPushResolvableError carries the Play services status code so the
     * caller can offer the user a fix.
     */
    public interface PushHelperCallback {
        void onPushResolvableError(String service, int statusCode);

        void onPushRegister(String service);

        void onPushUnregister(String service);
    }

    public interface SupportedPushService {
        String FCM = "FCM";
        String NONE = "none";
    }

}
