package com.calmedor.android.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Facts about this app's package and the apps installed next to it.
 */
public class PackageUtils {
    private static final String TAG = "PackageUtils";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    private PackageUtils() {
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.et(TAG, "Own package not found", e);
            return null;
        }
    }

    /**
     * The version code, or 0 when unknown.
     */
    public static int getAppVersion(Context context) {
        return (int) getAppVersionCode(context);
    }

    @SuppressWarnings("deprecation")
    public static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return 0;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * The version name, or "" when unknown.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static boolean hasSystemFeature(Context context, String feature) {
        return context != null && context.getPackageManager().hasSystemFeature(feature);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return context != null && intent != null
                && !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Whether this app was installed by the given installer package (a store).
     */
    public static boolean isPackageInstaller(Context context, String installer) {
        String actual = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && installer.equals(actual);
    }

    /**
     * Opens the profile in the Instagram app when it is installed, else on the web.
     */
    public static Intent newInstagramProfileIntent(PackageManager pm, String username) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            pm.getPackageInfo(INSTAGRAM_PACKAGE, 0);
            intent.setData(Uri.parse("http://instagram.com/_u/" + username));
            intent.setPackage(INSTAGRAM_PACKAGE);
        } catch (PackageManager.NameNotFoundException e) {
            intent.setData(Uri.parse("http://instagram.com/" + username));
        }
        return intent;
    }

    /**
     * Starts the intent when some app handles it; returns whether it was started.
     */
    public static boolean openApp(Context context, Intent intent) {
        if (!isIntentAvailable(context, intent)) {
            return false;
        }
        try {
            start(context, intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app's store page: the market app when there is one, else the web page.
     */
    public static void openAppPageInStore(String packageName, Context context) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!openApp(context, market)) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            try {
                start(context, web);
            } catch (ActivityNotFoundException e) {
                LogUtils.et(TAG, "No app can open the store page", e);
            }
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
