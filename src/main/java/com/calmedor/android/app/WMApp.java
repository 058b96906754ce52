/*
 * Sets up process-wide state when the application starts, and holds the preference keys, broadcast
 * action names and limits used across the app. attachBaseContext installs MultiDex first. onCreate
 * then starts crash reporting, stores the instance and the touched-user and touched-photo caches
 * read through PrefUtils, builds plural resources, clears leftover stats, runs the analytics,
 * social, IABUtils and Config initializers, and installs the shared Picasso instance. The static
 * getters return null until onCreate has set them. The instance also tracks the foreground
 * activity, and the static methods keep a ten-minute staleness timer for user data.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.multidex.MultiDex;
import android.support.v4.util.LruCache;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.calmedor.android.app.network.CdnRequestTransformer;
import com.calmedor.android.app.network.OkHttp3Downloader;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.IABUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.plurals.PluralResources;

public class WMApp extends Application {

    public static final String KEY = "YOUR_API_KEY";
    public static final String STICKERS_FOLDER = "/stickers";
    /**
     * These are names of SharedPreferences files, not keys. onCreate opens
     * PREFERENCE_NAME_STICKERS this way, and PREF_IN_PROGRESS_STATS is a key inside that file.
     */
    public static final String PREFERENCE_NAME_BROWSE = "browse";
    public static final String PREFERENCE_NAME_TOP = "top";
    public static final String PREFERENCE_NAME_VISITORS = "visitors";
    public static final String PREFERENCE_NAME_REQUESTS = "requests";
    public static final String PREFERENCE_NAME_NEARBY = "nearby";
    public static final String PREFERENCE_NAME_VERSION = "version_info";
    public static final String PREFERENCE_NAME_PRICES = "prices";
    public static final String PREFERENCE_NAME_STICKERS = "stickers";
    public static final String PREF_IN_PROGRESS_STATS = "in_progress_stats";
    public static final String PREF_STICKERS_LAST_CHECK = "stickers_last_check";
    /**
     * This is the package name plus a dot, so PREF_USER_IS_PUSH is
     * "com.calmedor.android.app.is_push". Moving this class to another package changes every key
     * built from it and orphans values already stored under the old names.
     */
    public static final String PACKAGE = WMApp.class.getPackage().getName() + ".";
    /**
     * Aliases of PrefUtils keys hold the same strings, so either name reaches the same stored
     * value.
     */
    public static final String PREF_USER_AVATAR = PrefUtils.PREF_USER_AVATAR;
    public static final String PREF_USER_ID_SOCIAL = PrefUtils.PREF_USER_ID_SOCIAL;
    public static final String PREF_USER_SOCIAL_TYPE = PrefUtils.PREF_USER_SOCIAL_TYPE;
    public static final String PREF_USER_TOKEN_SOCIAL = PrefUtils.PREF_USER_TOKEN_SOCIAL;
    public static final String PREF_USER_ID = PrefUtils.PREF_USER_ID;
    public static final String PREF_USER_NAME = PrefUtils.PREF_USER_NAME;
    public static final String PREF_USER_AVATAR_MEDIUM = PrefUtils.PREF_USER_AVATAR_MEDIUM;
    public static final String PREF_USER_AVATAR_SMALL = PrefUtils.PREF_USER_AVATAR_SMALL;
    public static final String PREF_USER_LOCAL_AVATAR_MEDIUM = PrefUtils.PREF_USER_LOCAL_AVATAR_MEDIUM;
    /**
     * Keys from here on mix PACKAGE-prefixed names with PrefUtils aliases; only the prefixed ones
     * depend on this class's package.
     */
    public final static String PREF_USER_IS_PUSH = PACKAGE + "is_push";
    public final static String PREF_USER_IS_PUSH_WANNA_MEET = PACKAGE + "is_push_calmedor";
    public final static String PREF_USER_IS_PUSH_CHAT = PACKAGE + "is_push_chat";
    public final static String PREF_USER_IS_PUSH_NOTIFICATION = PACKAGE + "is_push_notification";
    public final static String PREF_USER_NEW_CHATS_COUNT = PACKAGE + "new_chats_count";
    public final static String PREF_USER_REQUESTS_COUNT = PACKAGE + "requests_count";
    public final static String PREF_USER_NEW_VISITORS_COUNT = PACKAGE + "new_visitors_count";
    public final static String PREF_USER_NEW_NOTIFICATIONS_COUNT = PACKAGE + "notifications_count";
    public static final String PREF_USER_BIRTHDAY = PrefUtils.PREF_USER_BIRTHDAY;
    public static final String PREF_USER_AGE = PrefUtils.PREF_USER_AGE;
    public static final String PREF_USER_GENDER = PrefUtils.PREF_USER_GENDER;
    public static final String PREF_USER_ABOUT = PrefUtils.PREF_USER_ABOUT;
    public static final String PREF_USER_DISTANCE_UNIT = PrefUtils.PREF_DISTANCE_UNIT;
    public static final String PREF_USER_COUNTRY = PrefUtils.PREF_USER_COUNTRY;
    public static final String PREF_USER_CITY = PrefUtils.PREF_USER_CITY;
    public static final String PREF_USER_LANGUAGES = PrefUtils.PREF_USER_LANGUAGES;
    public static final String PREF_USER_IS_FIRST_WANNA_MEET_SENT = PACKAGE + "is_first_calmedor_sent";
    public static final String PREF_USER_SHOW_RATE_POPUP = PACKAGE + "show_rate_popup";
    public static final String PREF_USER_CONFIRM_PROFILE = PACKAGE + "confirm_profile";
    public static final String PREF_USER_BAD_PHOTO = PACKAGE + "bad_photo";
    public static final String PREF_USER_SHOW_WINNER_DAY_PHOTO = PACKAGE + "show_winner_top_popup";
    public static final String PREF_USER_DAY_PHOTO_RESULTS = PACKAGE + "day_photo_results";
    public static final String PREF_USER_RATING = PrefUtils.PREF_USER_RATING;
    public static final String PREF_USER_BALANCE = PACKAGE + "balance";
    public static final String PREF_USER_PURPOSE = PrefUtils.PREF_USER_PURPOSE;
    public static final String PREF_USER_RELATIONSHIP = PrefUtils.PREF_USER_RELATIONSHIP;
    public static final String PREF_USER_LIVING = PrefUtils.PREF_USER_LIVING;
    public static final String PREF_USER_KIDS = PrefUtils.PREF_USER_KIDS;
    public static final String PREF_USER_SMOKING = PrefUtils.PREF_USER_SMOKING;
    public static final String PREF_USER_DRINKING = PrefUtils.PREF_USER_DRINKING;
    public static final String PREF_USER_EDUCATION = PrefUtils.PREF_USER_EDUCATION;
    public static final String PREF_USER_JOB = PrefUtils.PREF_USER_JOB;
    public static final String PREF_USER_COMPANY = PrefUtils.PREF_USER_COMPANY;
    public static final String PREF_USER_INTERESTS = PrefUtils.PREF_USER_INTERESTS;
    public static final String PREF_USER_SEXUALITY = PrefUtils.PREF_USER_SEXUALITY;
    public static final String PREF_USER_PRICES_VERSION = PACKAGE + "prices_version";
    public static final String PREF_USER_WP_TIME_LEFT = PrefUtils.PREF_WP_TIME_LEFT;
    public static final String PREF_IS_USER_NEED_CREATE = PACKAGE + "is_user_need_create";
    public static final String PREF_IS_USER_NEED_RE_LOGIN = PACKAGE + "is_user_need_re_login";
    public static final String PREF_IS_QUESTIONNAIRE_NEEDED = PACKAGE + "is_questionnaire_needed";
    public static final String PREF_IS_FIRST_LAUNCH = PACKAGE + "is_first_launch";
    public static final String PREF_USER_AS_GUEST = PACKAGE + "user_as_guest";
    public static final String PREF_IS_USER_NEED_UPDATE = PACKAGE + "is_user_need_update";
    public static final String PREF_IS_WAIT_UPDATE = PACKAGE + "is_wait_update";
    public static final String PREF_LAST_APP_VERSION = PACKAGE + "last_app_version";
    public static final String PREF_IS_AUTO_COUNTRY_LOCATION_ON = PACKAGE + "is_auto_country_location_on";
    public static final String PREF_USER_CODE = PACKAGE + "code";
    public static final String PREF_USER_IMAGE_URL = PACKAGE + "image_url";
    public static final String PREF_USER_WANNA = PACKAGE + "wama";
    public static final String PREF_USER_MAIN_IMG = PACKAGE + "main_img";
    public static final String PREF_USER_NIC = PACKAGE + "nic";
    public static final String PREF_USER_TEXT_ABOUT = PACKAGE + "text_about";
    public static final String PREF_USER_PIC = PACKAGE + "pic";
    public static final String PREF_USER_PASSED_MAIN_INFO = PACKAGE + "passed_main_info";
    public static final String PREF_USER_SURVEY_SHOWN_IN_LIST = PACKAGE + "survey_shown_in_list";
    public static final String PREF_USER_SURVEY_SHOWN_COUNT = PACKAGE + "survey_shown_count";
    public static final String PREF_USER_INSTAGRAM_ID = PACKAGE + "instagram_id";
    public static final String PREF_USER_LATITUDE = PACKAGE + "latitude";
    public static final String PREF_USER_LONGITUDE = PACKAGE + "longitude";
    public static final String PREF_USER_RANK = PACKAGE + "rank";
    public static final String PREF_USER_PRIVATE = PACKAGE + "private";
    public static final String PREF_USER_INVISIBLE = PACKAGE + "invisible";
    public static final String PREF_USER_VERIFIED = PACKAGE + "verified";
    public static final String PREF_USER_EDITOR = PACKAGE + "editor";
    public static final String PREF_USER_VIP = PACKAGE + "vip";
    public static final String PREF_USER_SEND_LOCATION = PACKAGE + "send_location";
    public static final String PREF_USER_IS_WANNA_LANGUAGES = PACKAGE + "is_wanna_langs";
    public static final String PREF_USER_FILTER_GENDER = PACKAGE + "filter_gender";
    public static final String PREF_USER_FILTER_MIN_AGE = PACKAGE + "filter_min_age";
    public static final String PREF_USER_FILTER_MAX_AGE = PACKAGE + "filter_max_age";
    public static final String PREF_USER_FILTER_MAX_DISTANCE = PACKAGE + "filter_max_distance";
    public static final String PREF_USER_PHOTOS = PrefUtils.PREF_USER_PHOTOS;
    public static final String PREF_USER_IS_IN_TOP = PrefUtils.PREF_USER_IS_FEATURED;
    public static final String PREF_USER_WANNA_MALE = PrefUtils.PREF_FILTER_MALE;
    public static final String PREF_USER_WANNA_FEMALE = PrefUtils.PREF_FILTER_FEMALE;
    public static final String PREF_USER_WANNA_DISTANCE = PrefUtils.PREF_FILTER_RADIUS;
    public static final String PREF_USER_WANNA_AGE_MIN = PrefUtils.PREF_FILTER_AGE_MIN;
    public static final String PREF_USER_WANNA_AGE_MAX = PrefUtils.PREF_FILTER_AGE_MAX;
    /**
     * Plain keys without the PACKAGE prefix stay the same if the class moves; the caller chooses
     * which file stores them.
     */
    public static final String PREF_SEEN_TOP_CLEAR_DATE = "seen_top_clear_date";
    public static final String PREF_SEEN_TOP_USER_IDS = "seen_top_user_ids";
    public static final String PREF_OPEN_VISITORS_TAPPED = "open_visitors_tapped";
    public static final String PREF_SHOW_VISITORS_COUNT = "show_visitors_count";
    public static final String PREF_TAP_COUNT = "tap_count";
    public static final String PREF_RATING = "pref_rating";
    public static final String PREF_FEATURED = "pref_featured";
    public static final String PREF_WANNAMEETS = "pref_wannameets";
    public static final String PREF_WANNACHAT = "pref_wannachat";
    public static final String PREF_NATIVE_AD_SHOWN_ = "pref_native_ad_shown_";
    public static final String PREF_SURF_REPRESENTATION = "surf_representation";
    public static final String PREF_REQUESTS = "pref_requests";
    public static final String PREF_WANNAPOWER = "pref_wannapower";
    public static final String PREF_LAST_SHOW_REMIND_CONFIRM_EMAIL = "last_show_remind_confirm_email";
    public static final String PREF_RECENTLY_RESEND_EMAIL = "recently_resend_email";
    public static final String PREF_VISITORS = "pref_visitors";
    public static final String PREF_SEEN_FEATURED_PROMO = "seen_featured_promo";
    public static final String PREF_LAST_CHECK = "last_check";
    public static final String PREF_NEXT_CHECK = "next_check";
    public static final String PREF_IS_NEED_UPDATE = "is_need_update";
    /**
     * Broadcast action and extra names use the PACKAGE prefix so they differ from other apps'
     * actions.
     */
    public static final String ACTION_USER_BLOCKED = PACKAGE + "user_blocked";
    public static final String ACTION_USER_UNBLOCKED = PACKAGE + "user_unblocked";
    public static final String ACTION_CANCEL_REQUEST = PACKAGE + "cancel_request";
    public static final String EXTRA_USER_ID = PACKAGE + "extra_user_id";
    public static final String ACTION_NATIVE_AD_LOADED = PACKAGE + "native_ad_loaded";
    public static final String ACTION_CONFIG_UPDATED = PACKAGE + "config_updated";
    public static final int MIN_SHOW_RATING = 1;
    public static final int MIN_POPULAR_RATING = 90;
    public static final int MAX_RATING = 100;
    public static final int AGE_LIMIT = 18;
    public static final int MAX_IMAGE_RESOLUTION = 1536;
    public static final int DEFAULT_PRICES_VERSION = 7;
    /**
     * Process-wide state filled in by onCreate; it is null or zero until then.
     */
    private static PluralResources sPluralResources;
    private static WMApp sInstance;
    /**
     * Both caches are loaded through PrefUtils with a null second argument; an LruCache evicts its
     * least recently used entries once full.
     */
    private static LruCache<Integer, Integer> sTouchedUsers;
    private static LruCache<Integer, Byte> sTouchedPhotos;
    /**
     * Holds SystemClock.elapsedRealtime() of the last user update, or 0 after start or reset;
     * elapsed time keeps wall-clock changes from shifting the check.
     */
    private static long sLastUserRequestTime;
    /**
     * Set to -1 in onCreate, before any chat id is stored here.
     */
    public int mLastOpenedChatId;
    /** Wall time of the last sign-in request (System.currentTimeMillis), 0 when none. */
    public long mLastSelfUserRequestTime;
    /**
     * The foreground activity set through setCurrentActivity is held strongly, so it stays
     * reachable until cleared.
     */
    private Activity mCurrentActivity;

    /**
     * Returns null until onCreate has run.
     */
    public static WMApp getApp() {
        return sInstance;
    }

    /**
     * Null until onCreate, and stays null if the PluralResources constructor threw.
     */
    public static PluralResources getPluralResources() {
        return sPluralResources;
    }

    public static LruCache<Integer,Integer> getTouchedUsers() {
        return sTouchedUsers;
    }

    public static LruCache<Integer,Byte> getTouchedPhotos() {
        return sTouchedPhotos;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes in secondary dex files can be loaded by everything
        // that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started first so that failures in the later setup steps are reported.
        Fabric.with(this, new Crashlytics());

        // Set before the initializers below, so any code they run that calls getApp sees this
        // instance.
        sInstance = this;
        sTouchedUsers = PrefUtils.getTouchedUsers(this, null);
        sTouchedPhotos = PrefUtils.getTouchedPhotos(this, null);
        // With 0, isUserNeedUpdate returns true once the device has been up for more than ten
        // minutes.
        sLastUserRequestTime = 0;
        mLastOpenedChatId = -1;

        // On older Android versions AsyncTask binds its internal handler to the looper of the
        // thread that first loads the class, which is why the load happens here; any failure is
        // ignored.
        try {
            // Load the AsyncTask class on the main thread
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        // If the constructor fails, the trace is printed and startup continues.
        try {
            sPluralResources = new PluralResources(getResources());
        } catch (SecurityException | NoSuchMethodException | NullPointerException e) {
            e.printStackTrace();
        }

        // drop leftover in-progress stats
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME_STICKERS, 0);
        // Mode 0 above is MODE_PRIVATE; apply() writes asynchronously, so onCreate does not wait
        // for the disk.
        preferences.edit().remove(PREF_IN_PROGRESS_STATS).apply();

        // These run in this fixed order, after the caches are loaded, and each receives the
        // application as its context.
        AnalyticsManager.initializeAnalyticsTracker(this);
        FlavorHelper.initializeSocial(this);
        IABUtils.init(this);
        Config.init(this);

        // Downloads go through OkHttp3Downloader, each request first passes through
        // CdnRequestTransformer, and bitmaps decode as RGB_565, which uses 2 bytes per pixel
        // instead of 4 and has no transparency.
        Picasso picasso = new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(this))
                .requestTransformer(new CdnRequestTransformer())
                .defaultBitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Turns off the colored debug markers that show where each image was loaded from.
        picasso.setIndicatorsEnabled(false);
        // Picasso throws if a singleton already exists, so this has to run once, before anything
        // obtains the default instance.
        Picasso.setSingletonInstance(picasso);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    /**
     * Clears only when the given activity is the stored one, so a late call from a replaced
     * activity leaves the newer one in place; null does nothing.
     */
    public void clearCurrentActivity(Activity activity) {
        if (activity != null && activity.equals(mCurrentActivity)) {
            setCurrentActivity(null);
        }
    }

    /**
     * After onUserUpdate at 1000000 ms, a call at 1500000 gives 500000 and returns false, while
     * 1700000 gives 700000 and returns true; exactly 600000 returns false.
     */
    public static boolean isUserNeedUpdate() {
        return SystemClock.elapsedRealtime() - sLastUserRequestTime > 1000 * 60 * 10; // 10 minutes
    }

    /**
     * Restarts the window, so isUserNeedUpdate returns false for the next 600000 ms.
     */
    public static void onUserUpdate() {
        sLastUserRequestTime = SystemClock.elapsedRealtime();
    }

    /**
     * After the reset, the check measures from device boot, as at startup.
     */
    public static void resetLastUserRequestTime() {
        sLastUserRequestTime = 0;
    }
}
