/*
 * Keeps the signed-in user's profile, search filter, counters, location and assorted flags in the
 * app's default SharedPreferences. A second private file named "persistent" holds a few values
 * such as the app rating and the enabled auth types. putUser and putUserToPreferences flatten a
 * user model into prefixed keys and may start OperationIntentService for follow-up work, while
 * getUser rebuilds a MyUser from the same keys. Profile edits go through checkValuesForChange,
 * which diffs a ContentValues against what is stored, then through saveChangesToServer, which
 * stores the values and hands them to the service. Every write ends in apply(), so it reaches
 * memory at once and disk asynchronously.
 */
package com.calmedor.android.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Achievement;
import com.calmedor.android.app.model.BaseUser;
import com.calmedor.android.app.model.GiftInfo;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.UserState;
import com.calmedor.android.app.service.OperationIntentService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds static helpers only; each method takes a Context to reach the preference files, and no
 * state is kept in the class itself.
 */
public class PrefUtils {
	
    /**
     * Prepended to most keys. performSave and performCheck prepend WMApp.PACKAGE, the same value,
     * to ContentValues keys, so a ContentValues key "name" lands on the same entry as
     * PREF_USER_NAME.
     */
    private static final String PREFIX = WMApp.PACKAGE;
    /**
     * Name of the separate private file opened by getPersistentPreferences; values there sit apart
     * from the default file.
     */
    private static final String PREFERENCE_PERSISTENT = "persistent";
    
    /**
     * Unlike most keys in this class, this one carries no package prefix.
     */
    public static final String PREFERENCE_AUTO_COUNTRY = "auto_country";

    // User auth data
    public static final String PREF_USER_ID_SOCIAL     = PREFIX + "auth_id";
    public static final String PREF_USER_SOCIAL_TYPE   = PREFIX + "auth_type";
    public static final String PREF_USER_TOKEN_SOCIAL  = PREFIX + "auth_token";
    public static final String PREF_USER_TOKEN_PUSH    = PREFIX + "push_token";
    public static final String PREF_USER_ADS_ID        = PREFIX + "ads_id";

    // User profile data
    public static final String PREF_USER_ID                  = PREFIX + "user_id";
    public static final String PREF_USER_NAME                = PREFIX + "name";
    public static final String PREF_USER_AVATAR              = PREFIX + "avatar";
    public static final String PREF_USER_AVATAR_MEDIUM       = PREFIX + "avatar_medium";
    public static final String PREF_USER_AVATAR_SMALL        = PREFIX + "avatar_small";
    public static final String PREF_USER_LOCAL_AVATAR_MEDIUM = PREFIX + "local_avatar_medium";
    public static final String PREF_USER_AGE                 = PREFIX + "age";
    public static final String PREF_USER_BIRTHDAY            = PREFIX + "birthday";
    public static final String PREF_USER_GENDER              = PREFIX + "gender";
    public static final String PREF_USER_ABOUT               = PREFIX + "about";
    public static final String PREF_USER_COUNTRY             = PREFIX + "country";
    public static final String PREF_USER_CITY                = PREFIX + "city";
    public static final String PREF_USER_LANGUAGES           = PREFIX + "langs";
    public static final String PREF_USER_RATING              = PREFIX + "rating";
    public static final String PREF_USER_PHOTOS              = PREFIX + "photos";
    public static final String PREF_USER_ACHIEVEMENTS        = PREFIX + "achievements";
    public static final String PREF_USER_LAST_GIFTS          = PREFIX + "last_gifts";
    public static final String PREF_USER_GIFTS_COUNT         = PREFIX + "gifts_count";
    public static final String PREF_USER_PURPOSE             = PREFIX + "purpose";
    public static final String PREF_USER_RELATIONSHIP        = PREFIX + "relationship";
    public static final String PREF_USER_LIVING              = PREFIX + "living";
    public static final String PREF_USER_KIDS                = PREFIX + "kids";
    public static final String PREF_USER_SMOKING             = PREFIX + "smoking";
    public static final String PREF_USER_DRINKING            = PREFIX + "drinking";
    public static final String PREF_USER_EDUCATION           = PREFIX + "education";
    public static final String PREF_USER_JOB                 = PREFIX + "job";
    public static final String PREF_USER_COMPANY             = PREFIX + "company";
    public static final String PREF_USER_INTERESTS           = PREFIX + "interests";

    public static final String PREF_USER_SEXUALITY = PREFIX + "sexuality";

    // User wanna data
    public static final String PREF_FILTER_MALE         = PREFIX + "wanna_male";
    public static final String PREF_FILTER_FEMALE       = PREFIX + "wanna_female";     
    public static final String PREF_FILTER_RADIUS       = PREFIX + "wanna_distance";
    public static final String PREF_FILTER_AGE_MIN      = PREFIX + "wanna_age_min";
    public static final String PREF_FILTER_AGE_MAX      = PREFIX + "wanna_age_max";
    public static final String PREF_FILTER_SEXUALITY    = PREFIX + "filter_sexuality";
    public static final String PREF_FILTER_PURPOSE      = PREFIX + "filter_purpose";
    public static final String PREF_FILTER_RELATIONSHIP = PREFIX + "filter_relationship";
    public static final String PREF_FILTER_LIVING       = PREFIX + "filter_living";
    public static final String PREF_FILTER_KIDS         = PREFIX + "filter_kids";
    public static final String PREF_FILTER_DRINKING     = PREFIX + "filter_drinking";
    public static final String PREF_FILTER_SMOKING      = PREFIX + "filter_smoking";
    public static final String PREF_FILTER_EDUCATION    = PREFIX + "filter_education";
    
    // User state
    public static final String PREF_USER_IS_FEATURED    = PREFIX + "is_in_top";
    public static final String PREF_USER_FEATURED_VIEWS = PREFIX + "top_views";
    /**
     * Private, so within this class only putUserState writes it and only isUserNovice reads it.
     */
    private static final String PREF_USER_IS_NOVICE     = PREFIX + "is_novice";

    // Incognito mode
    public static final String PREF_INCOGNITO_ON = PREFIX + "is_incognito_on";

    // WMX
    private static final String PREF_IS_WMX_AVAILABLE = PREFIX + "is_wmx_available";

    // Other preferences
    public static final String PREF_USER_SEEN_BAD_PHOTO_DIALOG       = PREFIX + "user_seen_bad_photo_dialog";
    public static final String PREF_TIME_SHOW_SALE_DIALOG            = PREFIX + "time_show_sale";
    public static final String PREF_SHOW_NEW_GIFT_DIALOG             = PREFIX + "show_new_gift";
    public static final String PREF_TIME_LAST_SHOW_ADD_PHOTO_SUGGEST = PREFIX + "time_last_show_add_photo_suggest";
    public static final String PREF_TIME_LAST_SHOW_PROFILE_ADS       = PREFIX + "time_last_show_profile_ads";
    public static final String PREF_TIME_LAST_CHECK_ADS_ID           = PREFIX + "time_last_check_ads_id";
    public static final String PREF_FIRST_MESSAGE_SENT               = PREFIX + "first_message_sent";

    // Persistent preferences
    private static final String PREF_AUTH_TYPES = PREFIX + "auth_types";

    // Other
    public static final String PREF_DISTANCE_UNIT = PREFIX + "distance_unit"; // "kilometer" or "mile"
    /**
     * Holds either the literal "0" for no time left or the Crypto.encrypt output of the positive
     * value. isWannaPowered relies on the "0" marker to skip decryption.
     */
    public static final String PREF_WP_TIME_LEFT = PREFIX + "wp_time_left";
    public static final String PREF_REQUESTS_TIME_LEFT = PREFIX + "requests_time_left";
    /**
     * Coordinates are written as strings. getUserLocation also reads float entries stored under
     * these same keys.
     */
    private static final String PREF_USER_LOCATION_LATITUDE = PREFIX + "lat";
    private static final String PREF_USER_LOCATION_LONGITUDE = PREFIX + "lng";
    /**
     * Set to false by both putUser and putUserToPreferences, so a successful save clears any
     * pending update request.
     */
    private static final String PREF_USER_NEED_UPDATE = PREFIX + "is_user_need_update";
    private static final String PREF_WAIT_FOR_UPDATE = PREFIX + "wait_for_update";

    /**
     * Keys for the touched items are unprefixed. Ids and states are stored as two parallel lists
     * that must keep the same length and the same order.
     */
    private static final String PREF_TOUCHED_USER_IDS = "touched_user_ids";
    private static final String PREF_TOUCHED_USER_STATES = "touched_user_states";
    private static final String PREF_TOUCHED_PHOTO_IDS = "touched_photo_ids";
    private static final String PREF_TOUCHED_PHOTO_STATES = "touched_photo_states";

    /**
     * Get main shared preferences
     *
     * @param context
     * @return shared preferences
     */
    public static SharedPreferences getSharedPreferences(@NonNull Context context) {
        // This is the default file for the app, and most keys in this class live here.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * Get persistent preferences
     *
     * @param context
     * @return shared preferences
     */
    public static SharedPreferences getPersistentPreferences(@NonNull Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFERENCE_PERSISTENT, Context.MODE_PRIVATE);
    }

    /**
     * Get user from shared preferences
     *
     * @param context
     * @param user to retrieve data to, if user is null, user will be created and returned
     */
    public static MyUser getUser(@NonNull Context context, @Nullable MyUser user) {
        // A user passed in is reused. Every scalar field below is overwritten, and its three lists
        // are replaced with new ones.
        SharedPreferences prefs = getSharedPreferences(context);
        if( user == null ) {
            user = new MyUser();
        }
        // Numeric fields default to 0 and free-text fields to the empty string when their key is
        // absent.
        user.id = prefs.getInt(PREF_USER_ID, 0);
        user.name = prefs.getString(PREF_USER_NAME, "");
        user.avatar = prefs.getString(PREF_USER_AVATAR, "");
        user.avatarSmall = prefs.getString(PREF_USER_AVATAR_SMALL, "");
        user.age = prefs.getInt(PREF_USER_AGE, 0);
        user.langs = prefs.getString(PREF_USER_LANGUAGES, "");
        user.country = prefs.getString(PREF_USER_COUNTRY, "");
        user.city = prefs.getString(PREF_USER_CITY, "");
        user.about = prefs.getString(PREF_USER_ABOUT, "");
        user.gender = prefs.getString(PREF_USER_GENDER, "");
        user.rating = prefs.getInt(PREF_USER_RATING, 0);
        // Multi-choice profile fields default to "none" rather than the empty string.
        user.purpose = prefs.getString(PREF_USER_PURPOSE, "none");
        user.relationship = prefs.getString(PREF_USER_RELATIONSHIP, "none");
        user.sexuality = prefs.getString(PREF_USER_SEXUALITY, "none");
        user.living = prefs.getString(PREF_USER_LIVING, "none");
        user.kids = prefs.getString(PREF_USER_KIDS, "none");
        user.smoking = prefs.getString(PREF_USER_SMOKING, "none");
        user.drinking = prefs.getString(PREF_USER_DRINKING, "none");
        user.education = prefs.getString(PREF_USER_EDUCATION, "none");
        user.job = prefs.getString(PREF_USER_JOB, "");
        user.company = prefs.getString(PREF_USER_COMPANY, "");
        user.interests = prefs.getString(PREF_USER_INTERESTS, "");
        user.giftsCount = prefs.getInt(PREF_USER_GIFTS_COUNT, 0);
        
        // Lists are replaced before parsing, so fromJson fills fresh collections and never touches
        // the ones the passed user already held.
        user.photos = new ArrayList<>();
        user.achievements = new ArrayList<>();
        user.lastGifts = new ArrayList<>();
        
        // An absent entry is handed to fromJson as the empty string.
        Photo.JSONNER.fromJson(user.photos, prefs.getString(PREF_USER_PHOTOS, ""));
        Achievement.JSONNER.fromJson(user.achievements, prefs.getString(PREF_USER_ACHIEVEMENTS, ""));
        GiftInfo.JSONNER.fromJson(user.lastGifts, prefs.getString(PREF_USER_LAST_GIFTS, ""));

        return user;
    }

    /**
     * Save user to shared preferences
     *
     * @param context
     * @param user to save to shared preferences
     */
    public static void putUser(Context context, MyUser user) {
    	// Called before anything is read or written.
    	WMApp.onUserUpdate();
        SharedPreferences prefs = getSharedPreferences(context);
        // The stored medium avatar is read before the editor below overwrites it; that order is
        // what makes the change check possible.
        String avatarMedium = prefs.getString(WMApp.PREF_USER_AVATAR_MEDIUM, "");
        // The service starts only when the new medium avatar is non-empty, differs from the stored
        // one (or none was stored), and does not contain "/userpict_". For example, with "a.jpg"
        // stored, saving "b.jpg" starts it, while saving "a.jpg" again does not.
        if( !TextUtils.isEmpty(user.avatarMedium)
                && (TextUtils.isEmpty(avatarMedium)
                        || !avatarMedium.equals(user.avatarMedium))
                && !user.avatarMedium.contains("/userpict_")) {
            // Medium avatar changed: hand the new one to the service (operation 5)
            Intent photoService = new Intent(context, OperationIntentService.class);
            photoService.putExtra(OperationIntentService.EXTRA_URI, user.avatarMedium);
            photoService.putExtra(OperationIntentService.EXTRA_OPERATION, 5);
            context.startService(photoService);
        }
        
        // The unit is derived from the country code, ignoring case. "us", "gb", "lr" and "mm" give
        // "mile", and anything else, including an empty or null country, gives "kilometer".
        String distanceUnit = "kilometer";
        if (!TextUtils.isEmpty(user.country) && (
                user.country.equalsIgnoreCase("us")
                || user.country.equalsIgnoreCase("gb")
                || user.country.equalsIgnoreCase("lr")
                || user.country.equalsIgnoreCase("mm")
        )) {
            distanceUnit = "mile";
        }

        // These day-photo keys go through their own apply, separate from the main editor below.
        if (user.showWinnerTopPopup) {
            String day_photo_results = prefs.getString(WMApp.PREF_USER_DAY_PHOTO_RESULTS, null);
            // The flag and results are written only when the stored results are not already
            // "success" and the user has a dayPhoto. Otherwise the stored values stay as they are.
            if (!"success".equals(day_photo_results) && user.dayPhoto != null) {
                prefs.edit()
                    .putBoolean(WMApp.PREF_USER_SHOW_WINNER_DAY_PHOTO, true)
                    .putString(WMApp.PREF_USER_DAY_PHOTO_RESULTS, user.dayPhoto.getResults())
                    .apply();
            }
        } else {
            // Without the popup request, both keys are cleared.
            prefs.edit()
                .remove(WMApp.PREF_USER_SHOW_WINNER_DAY_PHOTO)
                .remove(WMApp.PREF_USER_DAY_PHOTO_RESULTS)
                .apply();
        }

        // 7 is the assumed version when none is stored. On a fresh install, a user with
        // pricesVersion 7 starts no service, while 8 starts operation 18.
        int initPricesVersion = 7;
        int oldPricesVersion = prefs.getInt(WMApp.PREF_USER_PRICES_VERSION, initPricesVersion);
        // Only the comparison happens here; nothing in this method writes
        // PREF_USER_PRICES_VERSION.
        if (oldPricesVersion != user.pricesVersion) {
            // Prices version changed: let the service handle the new version (operation 18)
            Intent prices = new Intent(context, OperationIntentService.class);
            prices.putExtra(OperationIntentService.EXTRA_ID, user.pricesVersion);
            prices.putExtra(OperationIntentService.EXTRA_OPERATION, 18);
            context.startService(prices);
        }

        // A zero or negative wpTimeLeft is stored as the literal "0" without encryption. This
        // matches what setWannaPowerTimeLeft writes and what isWannaPowered checks for.
        byte[] pinCode = Crypto.getPin();
        String encWpTimeLeft =
                user.wpTimeLeft <= 0 ? "0"
                        : Crypto.encrypt(String.valueOf(user.wpTimeLeft), Crypto.deriveKeyPad(pinCode), null);
        SharedPreferences.Editor editor = prefs.edit();
        // Hyphens in language codes become underscores, so "en-US" is stored as "en_US", and a
        // null langs becomes the empty string. Coordinates are stored as strings via
        // String.valueOf.
        editor.putInt(PREF_USER_ID, user.id)
            .putString(PREF_USER_NAME, user.name)
            .putString(PREF_USER_AVATAR, user.avatar)
            .putString(PREF_USER_AVATAR_MEDIUM, user.avatarMedium)
            .putString(PREF_USER_AVATAR_SMALL, user.avatarSmall)
            .putString(PREF_USER_ABOUT, user.about)
            .putString(PREF_USER_LANGUAGES, user.langs != null ? user.langs.replace("-", "_") : "")
            .putString(PREF_USER_COUNTRY, user.country)
            .putString(PREF_USER_CITY, user.city)
            .putString(PREF_DISTANCE_UNIT, distanceUnit)
            .putString(PREF_USER_LOCATION_LATITUDE, String.valueOf(user.lat))
            .putString(PREF_USER_LOCATION_LONGITUDE, String.valueOf(user.lng))
            .putInt(PREF_INCOGNITO_ON, user.incognito)
            .putInt(WMApp.PREF_USER_IS_PUSH, user.isPush)
            .putInt(WMApp.PREF_USER_IS_PUSH_WANNA_MEET, user.isPushCalmeDor)
            .putInt(WMApp.PREF_USER_IS_PUSH_CHAT, user.isPushChat)
            .putInt(WMApp.PREF_USER_IS_PUSH_NOTIFICATION, user.isPushNotification)
            .putInt(PREF_USER_AGE, user.age)
            .putString(PREF_USER_BIRTHDAY, user.birthday)
            .putString(PREF_USER_GENDER, user.gender)
            .putString(PREF_USER_TOKEN_PUSH, user.pushToken)
            .putInt(WMApp.PREF_USER_IS_FIRST_WANNA_MEET_SENT, user.isFirstCalmeDorSent)
            .putBoolean(PREF_USER_NEED_UPDATE, false)
            .putString(PREF_USER_PURPOSE, user.purpose)
            .putString(PREF_USER_RELATIONSHIP, user.relationship)
            .putString(PREF_USER_SEXUALITY, user.sexuality)
            .putString(PREF_USER_LIVING, user.living)
            .putString(PREF_USER_KIDS, user.kids)
            .putString(PREF_USER_SMOKING, user.smoking)
            .putString(PREF_USER_DRINKING, user.drinking)
            .putString(PREF_USER_EDUCATION, user.education)
            .putString(PREF_USER_JOB, user.job)
            .putString(PREF_USER_COMPANY, user.company)
            .putString(PREF_USER_INTERESTS, user.interests)
            .putString(PREF_WP_TIME_LEFT, encWpTimeLeft)
            .putLong(PREF_REQUESTS_TIME_LEFT, user.requestsTimeLeft)
            .putInt(PREF_USER_GIFTS_COUNT, user.giftsCount)
            .putBoolean(WMApp.PREF_USER_CONFIRM_PROFILE, user.confirmProfile)
            .putBoolean(WMApp.PREF_USER_BAD_PHOTO, user.badPhoto)
            .putBoolean(PREF_IS_WMX_AVAILABLE, user.isWMXAvailable)
            .putString(PREF_USER_PHOTOS, Photo.JSONNER.toJson(user.photos))
            .putString(PREF_USER_ACHIEVEMENTS, Achievement.JSONNER.toJson(user.achievements))
            .putString(PREF_USER_LAST_GIFTS, GiftInfo.JSONNER.toJson(user.lastGifts));
        // A bad-photo flag from the server clears the seen marker, so the dialog can come up
        // again.
        if (user.badPhoto) {
            editor.remove(PREF_USER_SEEN_BAD_PHOTO_DIALOG);
        }

        // The new-gift flag is either set or removed, so it never stays true from an earlier save.
        if (user.hasNewGifts) {
            editor.putBoolean(PREF_SHOW_NEW_GIFT_DIALOG, true);
        } else {
            editor.remove(PREF_SHOW_NEW_GIFT_DIALOG);
        }

        // A non-null searchFilter wins over the legacy wanna fields. A null age range falls back
        // to 18 through 30, and a null gender yields 0 for both gender flags. Multi-choice filters
        // are joined with commas.
        if (user.searchFilter != null) {
            editor.putInt(PREF_FILTER_MALE, (user.searchFilter.gender != null && user.searchFilter.gender.contains("male")) ? 1 : 0)
            .putInt(PREF_FILTER_FEMALE, (user.searchFilter.gender != null && user.searchFilter.gender.contains("female")) ? 1 : 0)
            .putInt(PREF_FILTER_AGE_MIN, user.searchFilter.age != null ? user.searchFilter.age.from : 18)
            .putInt(PREF_FILTER_AGE_MAX, user.searchFilter.age != null ? user.searchFilter.age.to : 30)
            .putInt(PREF_FILTER_RADIUS, user.searchFilter.radius)
            .putString(PREF_FILTER_SEXUALITY, HelpUtils.buildCollectionString(user.searchFilter.sexuality, ","))
            .putString(PREF_FILTER_PURPOSE, HelpUtils.buildCollectionString(user.searchFilter.purpose, ","))
            .putString(PREF_FILTER_RELATIONSHIP, HelpUtils.buildCollectionString(user.searchFilter.relationship, ","))
            .putString(PREF_FILTER_LIVING, HelpUtils.buildCollectionString(user.searchFilter.living, ","))
            .putString(PREF_FILTER_KIDS, HelpUtils.buildCollectionString(user.searchFilter.kids, ","))
            .putString(PREF_FILTER_DRINKING, HelpUtils.buildCollectionString(user.searchFilter.drinking, ","))
            .putString(PREF_FILTER_SMOKING, HelpUtils.buildCollectionString(user.searchFilter.smoking, ","))
            .putString(PREF_FILTER_EDUCATION, HelpUtils.buildCollectionString(user.searchFilter.education, ","));
        } else {
            // In the legacy path, flags and ranges are copied as they are from the user's fields.
            editor.putInt(PREF_FILTER_MALE, user.wannaMale)
                .putInt(PREF_FILTER_FEMALE, user.wannaFemale)
                .putInt(PREF_FILTER_AGE_MIN, user.wannaAgeMin)
                .putInt(PREF_FILTER_AGE_MAX, user.wannaAgeMax)
                .putInt(PREF_FILTER_RADIUS, user.wannaDistance);
        }
        // One apply commits the whole batch, including the conditional removals and filter values
        // above.
        editor.apply();

        // The rank is set on every save, so a later save with isDeveloper false sets it to the
        // empty string.
        DebugUtils.setRank(context, user.isDeveloper ? "dEvElopEr" : "");
    }

    /**
     * Saves the own user of the older API (account, push and search settings) to the shared
     * preferences.
     */
    public static void putUserToPreferences(Context context, SelfUser user) {
        // A null user writes nothing and skips onUserUpdate.
        if (user == null) {
            return;
        }
        WMApp.onUserUpdate();
        // Compared with putUser, this writes no profile text fields, no distance unit and no
        // service requests. It does store rating and isWannaLangs, which putUser does not.
        getSharedPreferences(context).edit()
            .putInt(PREF_USER_ID, user.id)
            .putString(PREF_USER_NAME, user.name)
            .putString(PREF_USER_AVATAR, user.avatar)
            .putString(PREF_USER_AVATAR_SMALL, user.avatarSmall)
            .putInt(PREF_USER_AGE, user.age)
            .putString(PREF_USER_GENDER, user.gender)
            .putInt(PREF_USER_RATING, user.rating)
            .putString(PREF_USER_TOKEN_PUSH, user.pushToken)
            .putInt(WMApp.PREF_USER_IS_PUSH, user.isPush)
            .putInt(WMApp.PREF_USER_IS_PUSH_WANNA_MEET, user.isPushCalmeDor)
            .putInt(WMApp.PREF_USER_IS_PUSH_CHAT, user.isPushChat)
            .putInt(WMApp.PREF_USER_IS_PUSH_NOTIFICATION, user.isPushNotification)
            .putInt(WMApp.PREF_USER_IS_FIRST_WANNA_MEET_SENT, user.isFirstCalmeDorSent)
            .putInt(WMApp.PREF_USER_IS_WANNA_LANGUAGES, user.isWannaLangs)
            .putString(PREF_USER_LOCATION_LATITUDE, String.valueOf(user.lat))
            .putString(PREF_USER_LOCATION_LONGITUDE, String.valueOf(user.lng))
            .putInt(PREF_FILTER_MALE, user.wannaMale)
            .putInt(PREF_FILTER_FEMALE, user.wannaFemale)
            .putInt(PREF_FILTER_AGE_MIN, user.wannaAgeMin)
            .putInt(PREF_FILTER_AGE_MAX, user.wannaAgeMax)
            .putInt(PREF_FILTER_RADIUS, user.wannaDistance)
            .putBoolean(PREF_USER_NEED_UPDATE, false)
            .apply();
        // Time left goes through setWannaPowerTimeLeft as a second apply, so it uses the same
        // "0"-or-encrypted format as putUser.
        setWannaPowerTimeLeft(context, user.wpTimeLeft);
    }

    public static void putUserState(@NonNull Context context, UserState userState) {
        // A null state leaves every stored counter as it was.
        if(userState == null) {
            return;
        }

        // Counters overwrite the stored values. The rating written here shares its key with the
        // profile rating that getUser reads.
        SharedPreferences.Editor editor = getSharedPreferences(context).edit()
                .putInt(WMApp.PREF_USER_NEW_CHATS_COUNT, userState.message)
                .putInt(WMApp.PREF_USER_REQUESTS_COUNT, userState.request)
                .putInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, userState.notification)
                .putInt(WMApp.PREF_USER_NEW_VISITORS_COUNT, userState.visitor)
                .putInt(WMApp.PREF_USER_BALANCE, userState.balance)
                .putInt(PREF_USER_RATING, userState.rating)
                .putInt(PREF_USER_IS_FEATURED, userState.isInTop)
                .putInt(PREF_USER_FEATURED_VIEWS, userState.topViews)
                .putBoolean(PREF_USER_IS_NOVICE, userState.isNovice)
                .putBoolean(WMApp.PREF_USER_SHOW_RATE_POPUP, userState.showRatePopup);
        editor.apply();
    }

    public static void setUserLocation(@NonNull Context context, @NonNull Location location) {
        // Coordinates are stored as strings, the format that getUserLocation tries first.
        getSharedPreferences(context).edit()
                .putString(PREF_USER_LOCATION_LATITUDE, String.valueOf(location.getLatitude()))
                .putString(PREF_USER_LOCATION_LONGITUDE, String.valueOf(location.getLongitude()))
                .apply();
    }

    public static Location getUserLocation(Context context) {
        // The method returns null unless both coordinates are present and parse as doubles.
        Location location = null;
        SharedPreferences prefs = getSharedPreferences(context);
        String latS = null;
        String lngS = null;
        // getString throws ClassCastException when the entry holds a float, so the catch reads
        // floats instead.
        try {
            latS = prefs.getString(PREF_USER_LOCATION_LATITUDE, null);
            lngS = prefs.getString(PREF_USER_LOCATION_LONGITUDE, null);
        } catch (ClassCastException ignore){
            // Coordinates may still be stored as floats
            float lat = prefs.getFloat(PREF_USER_LOCATION_LATITUDE, Float.MAX_VALUE);
            float lng = prefs.getFloat(PREF_USER_LOCATION_LONGITUDE, Float.MAX_VALUE);
            // Float.MAX_VALUE marks a missing value. Only when both floats are present do they
            // become strings for the parsing step below.
            if (lat != Float.MAX_VALUE && lng != Float.MAX_VALUE) {
                latS = String.valueOf(lat);
                lngS = String.valueOf(lng);
            }
        }

        // A missing or empty coordinate skips parsing, and a NumberFormatException is swallowed;
        // either way null is returned.
        if (!TextUtils.isEmpty(latS) && !TextUtils.isEmpty(lngS)) {
            double lat, lng;
            try {
                lat = Double.parseDouble(latS);
                lng = Double.parseDouble(lngS);
                // The provider name shows the fix came from stored preferences, and accuracy is
                // set to 1000 metres.
                location = new Location("SharedPreferences");
                location.setLatitude(lat);
                location.setLongitude(lng);
                location.setAccuracy(1000f);
            } catch (NumberFormatException ignore) {}
        }
        return location;
    }
    
    /**
     * Compare user and user from shared preferences
     *
     * @param context
     * @param user to compare
     */
    public static boolean isMyUser(@NonNull Context context, @NonNull BaseUser user) {
        SharedPreferences prefs = getSharedPreferences(context);
        // With no stored id, the default Integer.MIN_VALUE makes this false, unless user.id itself
        // is Integer.MIN_VALUE.
        return (user.id == prefs.getInt(PREF_USER_ID, Integer.MIN_VALUE));
    }

    /**
     * Check current user in shared preferences
     *
     * @param context
     * @return true if user is guest, false otherwise
     */
    public static boolean isAsGuest(@NonNull Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // A missing social type defaults to "guest", and an empty one also counts as guest.
        String authWith = prefs.getString(PrefUtils.PREF_USER_SOCIAL_TYPE, "guest");
        return TextUtils.isEmpty(authWith) || "guest".equals(authWith);
    }

    public static boolean isUserNovice(@NonNull Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Defaults to true, so the user counts as novice until putUserState stores false.
        return prefs.getBoolean(PREF_USER_IS_NOVICE, true);
    }
    
    /**
     * Whether the user profile needs to be updated.
     */
    public static boolean isUserNeedUpdate(@NonNull Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Defaults to false when never set. putUser and putUserToPreferences reset it to false.
        return prefs.getBoolean(PREF_USER_NEED_UPDATE, false);
    }
    
    public static void setUserNeedUpdate(@NonNull Context context, boolean userNeedUpdate) {
        getSharedPreferences(context).edit()
            .putBoolean(PREF_USER_NEED_UPDATE, userNeedUpdate)
            .apply();
    }

    public static boolean isWaitForUpdate(@NonNull Context context) {
        // Defaults to false when never set.
        return getSharedPreferences(context).getBoolean(PREF_WAIT_FOR_UPDATE, false);
    }

    public static void setWaitForUpdate(@NonNull Context context, boolean waitForUpdate) {
        getSharedPreferences(context).edit().putBoolean(PREF_WAIT_FOR_UPDATE, waitForUpdate).apply();
    }

    public static boolean isGeolocationEnabled(@NonNull Context context) {
        // This unprefixed key is read from the persistent file and is false when never set.
        return getPersistentPreferences(context).getBoolean("pref_geolocation_enabled", false);
    }

    public static int getAppRating(@NonNull Context context) {
        // -1 means no rating has been stored.
        return getPersistentPreferences(context).getInt("app_rating", -1);
    }

    public static void setAppRating(@NonNull Context context, int rating) {
        getPersistentPreferences(context).edit().putInt("app_rating", rating).apply();
    }

    public static boolean isWannaPowered(@NonNull Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Both a missing entry and the "0" marker mean no time left and skip decryption.
        String encWpTimeLeft = prefs.getString(PREF_WP_TIME_LEFT, "0");
        long time_left = 0;
        if (!"0".equals(encWpTimeLeft)) {
            byte[] pinCode = Crypto.getPin();
            try {
                // Any other value is decrypted with the key pad derived from the PIN and then
                // parsed as a long. An IllegalArgumentException from decryption or from parsing
                // (NumberFormatException is a subclass) leaves time_left at 0, so the result is
                // false.
                time_left = Long.parseLong(Crypto.decryptNoSalt(encWpTimeLeft, Crypto.deriveKeyPad(pinCode)));
            } catch (IllegalArgumentException ignore) {}
        }
        return time_left > 0;
    }

    public static void setWannaPowerTimeLeft(@NonNull Context context, long wpTimeLeft) {
        // Zero or negative is stored as "0". For example, 3600 is stored as the encrypted text of
        // "3600".
        String encWpTimeLeft =
                wpTimeLeft <= 0 ? "0"
                        : Crypto.encrypt(String.valueOf(wpTimeLeft), Crypto.deriveKeyPad(Crypto.getPin()), null);
        getSharedPreferences(context).edit().putString(PrefUtils.PREF_WP_TIME_LEFT, encWpTimeLeft).apply();
    }

    public static String getUserDistanceUnit(@NonNull Context context) {
        // Falls back to "kilometer" until putUser stores a unit.
        return getSharedPreferences(context).getString(PREF_DISTANCE_UNIT, "kilometer");
    }

    public static LruCache<Integer,Integer> getTouchedUsers(@NonNull Context context, @Nullable LruCache<Integer, Integer> tmp) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Ids and states come from two parallel strings, and an absent entry is passed to the
        // parser as null.
        Collection<Integer> userIds = HelpUtils.parseIds(prefs.getString(PREF_TOUCHED_USER_IDS, null), null);
        Collection<Integer> userStates = HelpUtils.parseIds(prefs.getString(PREF_TOUCHED_USER_STATES, null), null);
        if(tmp == null) {
            // A capacity of 512 applies only when no cache is passed in; a given cache keeps its
            // own size.
            tmp = new LruCache<>(512);
        }
        // Only lists of the same length are paired by position. Otherwise nothing is loaded and
        // tmp is returned as it came. Entries go in stored order, so the last one ends up most
        // recently used.
        if(userIds.size() == userStates.size()) {
            Iterator<Integer> idIter = userIds.iterator();
            Iterator<Integer> stateIter = userStates.iterator();
            while (idIter.hasNext() && stateIter.hasNext()) {
                tmp.put(idIter.next(), stateIter.next());
            }
        }
        return tmp;
    }

    public static void putTouchedUsers(@NonNull Context context, @NonNull LruCache<Integer, Integer> touchedUsers) {
        // snapshot() copies the cache ordered from least to most recently accessed. keySet and
        // values of that one map iterate in the same order, so the two strings stay aligned and
        // getTouchedUsers restores the same recency order.
        Map<Integer, Integer> usersMap = touchedUsers.snapshot();
        String userIds = HelpUtils.buildIds(usersMap.keySet());
        String userStates = HelpUtils.buildIds(usersMap.values());
        getSharedPreferences(context).edit()
                .putString(PREF_TOUCHED_USER_IDS, userIds)
                .putString(PREF_TOUCHED_USER_STATES, userStates)
                .apply();
    }

    public static void setAuthTypes(@NonNull Context context, List<String> authTypes) {
        // A null list, or one whose joined string is empty, is stored as an empty string without
        // encryption. The value goes to the persistent file, not the default one.
        String authTypesStr = "";
        if (authTypes != null) {
            authTypesStr = HelpUtils.buildCollectionString(authTypes, ",");
        }
        String encAuthTypes =
                TextUtils.isEmpty(authTypesStr) ?
                        "" : Crypto.encrypt(authTypesStr, Crypto.deriveKeyPad(Crypto.getPin()), null);
        getPersistentPreferences(context).edit()
                .putString(PREF_AUTH_TYPES, encAuthTypes)
                .apply();
    }

    public static List<String> getAuthTypes(@NonNull Context context) throws ParseException {
        String authTypesStr;
        // An absent entry is read as the empty string and still passed to decryption.
        String encAuthTypes = getPersistentPreferences(context).getString(PREF_AUTH_TYPES, "");
        try {
            authTypesStr = Crypto.decryptNoSalt(encAuthTypes, Crypto.deriveKeyPad(Crypto.getPin()));
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from decryption becomes a ParseException with error
            // offset -1, so callers must handle a checked exception.
            throw new ParseException("Can't encrypt enabled auth types.", -1);
        }
        ArrayList<String> authTypes = new ArrayList<>();
        // The decrypted text is split on commas into a new list.
        HelpUtils.parseCollectionString(authTypesStr, ",", authTypes);
        return authTypes;
    }

    public static LruCache<Integer,Byte> getTouchedPhotos(@NonNull Context context, @Nullable LruCache<Integer, Byte> tmp) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Photo ids are parsed as integers and states as bytes, so the two lists use different
        // parsers from the user variant.
        Collection<Integer> photoIds = HelpUtils.parseIntegers(prefs.getString(PREF_TOUCHED_PHOTO_IDS, null), null);
        Collection<Byte> photoStates = HelpUtils.parseBytes(prefs.getString(PREF_TOUCHED_PHOTO_STATES, null), null);
        if(tmp == null) {
            // A capacity of 256 applies only when no cache is passed in.
            tmp = new LruCache<>(256);
        }
        // Pairing works as for users: the lists must match in length, and entries are put in
        // stored order.
        if(photoIds.size() == photoStates.size()) {
            Iterator<Integer> idIter = photoIds.iterator();
            Iterator<Byte> stateIter = photoStates.iterator();
            while (idIter.hasNext() && stateIter.hasNext()) {
                tmp.put(idIter.next(), stateIter.next());
            }
        }
        return tmp;
    }

    public static void putTouchedPhotos(@NonNull Context context, @NonNull LruCache<Integer, Byte> touchedPhotos) {
        // Snapshot order keeps ids and states aligned and preserves recency, as in
        // putTouchedUsers.
        Map<Integer, Byte> usersMap = touchedPhotos.snapshot();
        String photoIds = HelpUtils.integersToString(usersMap.keySet());
        String photoStates = HelpUtils.bytesToString(usersMap.values());
        getSharedPreferences(context).edit()
                .putString(PREF_TOUCHED_PHOTO_IDS, photoIds)
                .putString(PREF_TOUCHED_PHOTO_STATES, photoStates)
                .apply();
    }

    public static void saveChangesToServer(Context context, ContentValues values, ContentValues old_values) {
        // Values are written locally first, so the preferences reflect the edit before the service
        // runs.
        saveValuesToPreferences(context, values);
        Intent service = new Intent(context, OperationIntentService.class);
        service.putExtra(OperationIntentService.EXTRA_VALUES, values);
        // Old values are attached only when supplied.
        if (old_values != null)
        	service.putExtra(OperationIntentService.EXTRA_OLD_VALUES, old_values);
        // Operation 1, flagged as profile data, carries the new values to the service.
        service.putExtra(OperationIntentService.EXTRA_OPERATION, 1);
        service.putExtra(OperationIntentService.EXTRA_IS_PROFILE_DATA, true);
        context.startService(service);
    }

    public static void saveValuesToPreferences(Context context, ContentValues values) {
        // A null ContentValues writes nothing.
        if(values != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // ContentValues.keySet exists only from API 11 (HONEYCOMB), so older releases iterate
            // valueSet instead. Both routes pass each key and value to performSave.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                for(String key : values.keySet()) {
                    Object val = values.get(key);
                    performSave(key, val, editor);
                }
            } else {
                for(Map.Entry<String,Object> entry : values.valueSet()) {
                    Object val = entry.getValue();
                    performSave(entry.getKey(), val, editor);
                }
            }
            // A single apply commits all the keys together.
            editor.apply();
        }
    }

    public static ContentValues checkValuesForChange(Context context, ContentValues values, ContentValues old_values) {
        // A null input gives an empty ContentValues, not null.
        if(values == null) {
            return new ContentValues();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // result collects only the entries whose value differs from the stored one. When
        // old_values is non-null, it receives the stored value for each such key.
        ContentValues result = new ContentValues();
        // The version split mirrors saveValuesToPreferences, and both routes call performCheck.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            for(String key : values.keySet()) {
                Object val = values.get(key);
                performCheck(key, val, prefs, result, old_values);
            }
        } else {
            for(Map.Entry<String,Object> entry : values.valueSet()) {
                Object val = entry.getValue();
                performCheck(entry.getKey(), val, prefs, result, old_values);
            }
        }
        return result;
    }

    public static boolean shouldShowConfirmEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // elapsedRealtime counts from boot, so a stored time above the current one means the
        // device restarted after the time was recorded.
        long currTime = SystemClock.elapsedRealtime();
        long lastTime = prefs.getLong("last_show_remind_confirm_email", 0);
        // The reminder shows after such a restart, with the stale entry removed, or once more than
        // 10 * 60 * 1000 = 600000 ms (ten minutes) have passed. With nothing stored, lastTime is
        // 0, so it shows once the device has been up over ten minutes.
        boolean show = false;
        if (currTime < lastTime) {
            prefs.edit().remove("last_show_remind_confirm_email").apply();
            show = true;
        } else if ((currTime - lastTime) > (10 * 60 * 1000)) {
            show = true;
        }
        return show;
    }

    public static boolean shouldShowResendEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This follows the same reboot and ten-minute rules as shouldShowConfirmEmail, but under
        // the unprefixed key "recently_resend_email".
        long currTime = SystemClock.elapsedRealtime();
        long lastTime = prefs.getLong("recently_resend_email", 0);
        boolean show = false;
        if (currTime < lastTime) {
            prefs.edit().remove("recently_resend_email").apply();
            show = true;
        } else if ((currTime - lastTime) > (10 * 60 * 1000)) {
            show = true;
        }
        return show;
    }

    private static void performSave(String key, Object value, SharedPreferences.Editor editor) {
        // Each value is stored under WMApp.PACKAGE plus its key, using the matching typed put.
        // Null values and types other than Boolean, Integer, String, Long and Float are skipped.
        if (value instanceof Boolean) {
            editor.putBoolean(WMApp.PACKAGE + key, ((Boolean) value).booleanValue());
        } else if (value instanceof Integer) {
            editor.putInt(WMApp.PACKAGE + key, ((Integer) value).intValue());
        } else if (value instanceof String) {
            editor.putString(WMApp.PACKAGE + key, ((String) value));
        } else if (value instanceof Long) {
            editor.putLong(WMApp.PACKAGE + key, ((Long) value).longValue());
        } else if (value instanceof Float) {
            editor.putFloat(WMApp.PACKAGE + key, ((Float)value).floatValue());
        }
    }

    private static void performCheck(String key, Object value, SharedPreferences prefs, ContentValues changed, ContentValues old) {
        // Stored values are read with defaults false, 0, "", 0L and 0.0f, so a missing key whose
        // new value equals its default counts as unchanged. For example, "Ann" for key "name" with
        // nothing stored adds name=Ann to changed and name="" to old, while 0 for an absent
        // integer key adds nothing. Unsupported types are ignored.
        if (value instanceof Boolean) {
            boolean current = prefs.getBoolean(WMApp.PACKAGE + key, false);
            if (((Boolean) value).booleanValue() != current) {
                changed.put(key, ((Boolean) value).booleanValue());
                if(old != null) {
                    old.put(key, current);
                }
            }
        } else if (value instanceof Integer) {
            int current = prefs.getInt(WMApp.PACKAGE + key, 0);
            if (((Integer) value).intValue() != current) {
                changed.put(key, ((Integer) value).intValue());
                if(old != null) {
                    old.put(key, current);
                }
            }
        } else if (value instanceof String) {
            String current = prefs.getString(WMApp.PACKAGE + key, "");
            // The stored string is never null here because of the "" default, so equals can be
            // called on it.
            if (!current.equals(value)) {
                changed.put(key, ((String) value));
                if(old != null) {
                    old.put(key, current);
                }
            }
        } else if (value instanceof Long) {
            long current = prefs.getLong(WMApp.PACKAGE + key, 0L);
            if (((Long) value).longValue() != current) {
                changed.put(key, ((Long) value).longValue());
                if(old != null) {
                    old.put(key, current);
                }
            }
        } else if (value instanceof Float) {
            float current = prefs.getFloat(WMApp.PACKAGE + key, 0.0f);
            // Floats are compared with !=, so 0.0f and -0.0f count as equal and NaN always counts
            // as changed.
            if (((Float)value).floatValue() != current) {
                changed.put(key, ((Float) value).floatValue());
                if(old != null) {
                    old.put(key, current);
                }
            }
        }
    }

    public static boolean isWMXAvailable(@NonNull Context context) {
    	return false;
    }
}
