/*
 * Collects static helpers that the app's screens and services call directly: they hand photos to
 * an upload service and the media scanner, open share, mail and feedback screens, and read device
 * state such as connectivity, country and heap size. Much of the code converts between collections
 * and compact strings, such as comma-joined integer lists and "id_value" stat pairs, whose build
 * and parse methods work as matching pairs. Display text for languages, countries, locations,
 * distances and last-seen times is built from Locale data, preferences and string resources. The
 * only state held in the class is a lazily filled country-name map; the sticker stats are kept in
 * a private preferences file.
 */
package com.calmedor.android.app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseUser;
import com.calmedor.android.app.model.DistanceUnit;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.service.UploadIntentService;
import com.calmedor.android.app.ui.FeedbackActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class HelpUtils {

    private static final String TAG = "HelpUtils";

    /**
     * Start image uploading in the upload Intent service.
     *
     * @param filePath A file path.
     * @param photo    A related photo object.
     */
    public static void uploadPhoto(Context context, String filePath, Photo photo) {
        LogUtils.dt("DEBUG", "Upload Photo: path = " + filePath + ", photo = " + photo);
        // Call the IntentService, passing the file path of the photo
        Intent uploadIntent = new Intent(context.getApplicationContext(), UploadIntentService.class);
        uploadIntent.putExtra("com.calmedor.android.filepath_to_upload", filePath);
        uploadIntent.putExtra("com.calmedor.android.photo_to_upload", photo);
        context.startService(uploadIntent);
    }

    public static void galleryAddPic(Context context, String photoPath) {
        LogUtils.dt("DEBUG", "galleryAddPic: path = " + photoPath);
        // Add the current photo to a media gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        LogUtils.dt("DEBUG", "galleryAddPic: contentUri = " + contentUri);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static boolean shareText(Context context, String searchPattern, String text) {
        // Shares with no chooser title and no subject; returns whatever the full overload returns.
        return shareText(context, searchPattern, null, null, text);
    }

    /**
     * Opens the feedback screen.
     */
    public static void sendFeedback(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, FeedbackActivity.class));
        }
    }

    /**
     * Builds one ACTION_SEND text intent per installed app whose package or activity name,
     * lowercased, contains searchPattern. The pattern itself is not lowercased, so it only matches
     * when given in lower case. Returns true only when at least one app matched and the chooser
     * was started; no match, no share targets or any exception gives false.
     */
    public static boolean shareText(Context context, String searchPattern, String title, String subject, String text) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShare.setType("text/plain");
                    // An app matches on either its package name or its activity class name, so a
                    // pattern such as "mail" matches any app with "mail" in either one.
                    if (info.activityInfo.packageName.toLowerCase().contains(searchPattern)
                            || info.activityInfo.name.toLowerCase().contains(searchPattern)) {
                        // Subject and text are added only when non-empty, so an empty argument
                        // leaves that extra out instead of sending an empty value.
                        if (!TextUtils.isEmpty(subject)) {
                            targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);
                        }
                        if (!TextUtils.isEmpty(text)) {
                            targetedShare.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        // Pinning the package makes each intent open only that app instead of
                        // offering every share target again.
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }
                if (targetedShareIntents.size() > 0) {
                    // The first matched intent becomes the chooser's base and is removed from the
                    // list, so it is not offered twice through the initial-intents extra. With
                    // three matches, one is the base and two go into EXTRA_INITIAL_INTENTS.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    context.startActivity(chooserIntent);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtils.et(TAG, "Exception while sharing on" + searchPattern + " " + e.getMessage());
            return false;
        }
    }

    public static void openMailApp(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        // Opens a mail app through PackageUtils; when that reports failure the user only sees a
        // short "app not found" toast.
        emailIntent.setType("message/rfc822");
        if (!PackageUtils.openApp(context, emailIntent)) {
            Toast.makeText(context, R.string.error_app_not_found,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins the integers with commas, e.g. [4, 7, 9] gives "4,7,9". Returns null, not "", for a
     * null or empty collection, and the collection must not contain null elements because each one
     * is unboxed.
     */
    public static String buildIds(Collection<Integer> participations) {
        String ids = null;
        if (participations != null && participations.size() > 0) {
            StringBuilder builder = new StringBuilder("");

            for (Integer participation : participations) {
                builder.append(String.valueOf(participation.intValue())).append(",");
            }

            // Drops the trailing comma left by the loop.
            ids = builder.substring(0, builder.length() - 1);
        }
        return ids;
    }

    /**
     * Reverses buildIds by appending to outParticipations, or to a new list when it is null, and
     * returns that collection. Null or empty input returns the collection unchanged.
     */
    public static Collection<Integer> parseIds(String ids, Collection<Integer> outParticipations) {
        if (outParticipations == null) {
            outParticipations = new ArrayList<Integer>();
        }
        if (TextUtils.isEmpty(ids)) {
            return outParticipations;
        }
        // StringTokenizer skips empty tokens, so "1,,2" yields 1 and 2; tokens that are not valid
        // integers, such as "x" or " 3", are dropped silently.
        StringTokenizer st = new StringTokenizer(ids, ",");
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            try {
                outParticipations.add(Integer.valueOf(nextToken));
            } catch (Exception e) {
                continue;
            }
        }
        return outParticipations;
    }

    /**
     * Same comma-joined format as buildIds, with null returned for null or empty input, so its
     * output can be read back by parseIntegers.
     */
    public static String integersToString(Collection<Integer> participations) {
        String ids = null;
        if (participations != null && participations.size() > 0) {
            StringBuilder builder = new StringBuilder("");

            for (Integer participation : participations) {
                builder.append(String.valueOf(participation.intValue())).append(",");
            }

            ids = builder.substring(0, builder.length() - 1);
        }
        return ids;
    }

    /**
     * Appends each comma-separated integer to outNumbers, creating a list when it is null; invalid
     * tokens are skipped and duplicates are kept.
     */
    public static Collection<Integer> parseIntegers(String integers, Collection<Integer> outNumbers) {
        if (outNumbers == null) {
            outNumbers = new ArrayList<Integer>();
        }
        if (TextUtils.isEmpty(integers)) {
            return outNumbers;
        }
        StringTokenizer st = new StringTokenizer(integers, ",");
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            try {
                outNumbers.add(Integer.valueOf(nextToken));
            } catch (Exception e) {
                continue;
            }
        }
        return outNumbers;
    }

    /**
     * Writes each byte as its signed decimal value, from -128 to 127, e.g. "-5,0,12"; null or
     * empty input gives null.
     */
    public static String bytesToString(Collection<Byte> participations) {
        String ids = null;
        if (participations != null && participations.size() > 0) {
            StringBuilder builder = new StringBuilder("");

            for (Byte participation : participations) {
                builder.append(String.valueOf(participation.byteValue())).append(",");
            }

            ids = builder.substring(0, builder.length() - 1);
        }
        return ids;
    }

    /**
     * Byte.valueOf throws for tokens outside -128..127, so "12,300" yields only 12.
     */
    public static Collection<Byte> parseBytes(String integers, Collection<Byte> outNumbers) {
        if (outNumbers == null) {
            outNumbers = new ArrayList<Byte>();
        }
        if (TextUtils.isEmpty(integers)) {
            return outNumbers;
        }
        StringTokenizer st = new StringTokenizer(integers, ",");
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            try {
                outNumbers.add(Byte.valueOf(nextToken));
            } catch (Exception e) {
                continue;
            }
        }
        return outNumbers;
    }

    /**
     * Reads "key_value" pairs separated by commas into outStats, e.g. "5_2,8_-1" maps 5 to 2 and 8
     * to -1. A repeated key keeps its last value, because put replaces the earlier one.
     */
    public static Map<Integer, Integer> parseIdStats(String serializedStats, Map<Integer, Integer> outStats) {
        if (outStats == null) {
            outStats = new HashMap<Integer, Integer>();
        }
        if (TextUtils.isEmpty(serializedStats)) {
            return outStats;
        }
        StringTokenizer st = new StringTokenizer(serializedStats, ",");
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            try {
                // A token with no underscore gives -1 here, so substring throws and the token is
                // logged and skipped along with any non-numeric part.
                int separator = nextToken.indexOf('_');
                outStats.put(Integer.valueOf(nextToken.substring(0, separator)),
                        Integer.valueOf(nextToken.substring(separator + 1, nextToken.length())));
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
        }
        return outStats;
    }

    /**
     * Serializes the map in the format parseIdStats reads; entry order follows the map's own
     * iteration order. Unlike buildIds, a null or empty map gives "" instead of null.
     */
    public static String buildIdStats(Map<Integer, Integer> stats) {
        String statString = "";
        if (stats != null && stats.size() > 0) {
            StringBuilder builder = new StringBuilder("");

            for (Map.Entry<Integer, Integer> stat : stats.entrySet()) {
                builder.append(stat.getKey()).append("_").append(stat.getValue()).append(",");
            }
            statString = builder.substring(0, builder.length() - 1);
        }
        return statString;
    }

    public static String buildDisplayLangsString(Set<String> displayLangs) {
        return buildDisplayLangsString(displayLangs, null);
    }

    /**
     * Turns language codes into display names in the default locale, joined by divider, which
     * defaults to ", " when null or empty. Three forms are accepted: "lang_COUNTRY", a
     * dash-separated tag, or a bare language code. For example {"fr", "de_AT"} can give "French,
     * German", with the order following the set's iteration order.
     */
    public static String buildDisplayLangsString(Set<String> displayLangs, String divider) {
        if (TextUtils.isEmpty(divider)) {
            divider = ", ";
        }
        String displayLangsString = "";
        if (displayLangs != null && displayLangs.size() > 0) {
            for (String displayLang : displayLangs) {
                Locale locale;
                if (displayLang.contains("_")) {
                    int separator = displayLang.indexOf("_");
                    String lang = displayLang.substring(0, separator);
                    String country = displayLang.substring(separator + 1, displayLang.length());
                    // After an underscore, "hans" or "hant" in any case selects the predefined
                    // simplified or traditional Chinese locale rather than being used as a
                    // country.
                    if (country.equalsIgnoreCase("hans")) {
                        locale = Locale.SIMPLIFIED_CHINESE;
                    } else if (country.equalsIgnoreCase("hant")) {
                        locale = Locale.TRADITIONAL_CHINESE;
                    } else {
                        locale = new Locale(lang, country);
                    }
                } else if (displayLang.contains("-")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // Manual parsing of language tags where Locale.forLanguageTag is unavailable
                        StringTokenizer st = new StringTokenizer(displayLang, "-");
                        String lang = "";
                        String country = "";
                        String script = "";
                        int tokenNum = 0;
                        while (st.hasMoreTokens()) {
                            switch (tokenNum) {
                                case 0:
                                    lang = st.nextToken();
                                    break;
                                case 1:
                                    country = st.nextToken();
                                    break;
                                case 2:
                                    script = country;
                                    country = st.nextToken();
                                    break;
                            }
                            tokenNum++;
                        }
                        // Script is passed as the third Locale constructor argument, which Locale
                        // stores as the variant; only the display language is read below.
                        locale = new Locale(lang, country, script);
                    } else {
                        locale = Locale.forLanguageTag(displayLang);
                    }
                } else {
                    locale = new Locale(displayLang);
                }
                // Only the language name is appended, so "en_US" and "en_GB" both contribute
                // "English".
                displayLangsString += locale.getDisplayLanguage() + divider;
            }
            // Cuts off the final divider by its length, so a multi-character divider is fully
            // removed.
            displayLangsString = displayLangsString.substring(0, displayLangsString.length() - divider.length());
        }
        return displayLangsString;
    }

    /**
     * Uses the code as both language and country and takes the display country name. When Locale
     * has no name for it, the name equals the code, so "" is returned. A full name such as
     * "Germany" also yields "", which lets callers fall back to getCountryByName.
     */
    public static String buildDisplayCountryString(String countryCode) {
        String country = "";
        if (!TextUtils.isEmpty(countryCode)) {
            country = new Locale(countryCode, countryCode).getDisplayCountry();
            if (countryCode.equalsIgnoreCase(country)) {
                country = "";
            }
        }
        return country;
    }

    /**
     * Joins the strings with divider after each one, then removes the last divider; null or empty
     * input gives "".
     */
    public static String buildCollectionString(Collection<String> collection, @NonNull String divider) {
        String collectionString = "";
        if (collection != null && collection.size() > 0) {
            for (String displayLang : collection) {
                collectionString += displayLang + divider;
            }
            collectionString = collectionString.substring(0, collectionString.length() - divider.length());
        }
        return collectionString;
    }

    /**
     * Splits collectionString and trims each piece before appending it to outCollection.
     * StringTokenizer treats every character of divider as a separate delimiter, so with ", " the
     * text "New York, Paris" yields "New", "York" and "Paris". Only null input returns early; ""
     * simply adds nothing.
     */
    public static Collection<String> parseCollectionString(String collectionString, @NonNull String divider, Collection<String> outCollection) {
        if (outCollection == null) {
            outCollection = new ArrayList<String>();
        }
        if (collectionString == null) {
            return outCollection;
        }
        StringTokenizer st = new StringTokenizer(collectionString, divider);
        while (st.hasMoreTokens()) {
            String nextToken = st.nextToken();
            outCollection.add(nextToken.trim());
        }
        return outCollection;
    }

    /**
     * Joins the users' ids with commas, e.g. "3,15,42"; null or empty input gives "".
     */
    public static String buildShownUsersString(List<? extends BaseUser> shownUsers) {
        String shownUsersString = "";
        if (shownUsers != null && shownUsers.size() > 0) {
            for (BaseUser shownUser : shownUsers) {
                shownUsersString += shownUser.id + ",";
            }
            shownUsersString = shownUsersString.substring(0, shownUsersString.length() - 1);
        }
        return shownUsersString;
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as UTC, so the returned Date is the same instant on every
     * device. A new formatter is made per call, as SimpleDateFormat keeps mutable state. Empty
     * input or a parse failure returns null.
     */
    public static Date parseDate(String dateString) {
        if (!TextUtils.isEmpty(dateString)) {
            SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return dateFormatUTC.parse(dateString);
            } catch (ParseException e) {
                LogUtils.et(TAG, "Can't parse date: " + dateString, e);
            }
        }

        return null;
    }

    /**
     * Picks one label in order: online, today, yesterday, or within three days with the month
     * shown; the first matching branch wins. A null or non-positive date, or one older than three
     * days that is not yesterday, returns null. Gendered strings use the female form only for
     * exactly "female"; any other value, including null, gets the male form.
     */
    public static String buildLastSeenString(Context context, Date lastSeenDate, String userGender, boolean isOnline) {
        String result = null;
        if (lastSeenDate != null && lastSeenDate.getTime() > 0) {
            long lastSeenMills = lastSeenDate.getTime();
            // The time of day is formatted with the device's 12 or 24 hour setting and reused by
            // every branch that shows a time.
            final String dateString = DateFormat.getTimeFormat(context).format(lastSeenDate);
            long now = System.currentTimeMillis();
            // Seen within the last five minutes counts as online
            if (isOnline || Math.abs(now - lastSeenMills) <= 300000L) {
                result = context.getString(R.string.surf_last_seen_online);
            } else if (UIUtils.isSameDayDisplay(lastSeenMills, now)) {
                result = "female".equals(userGender) ? context.getString(R.string.surf_last_seen_today_female, dateString) : context.getString(R.string.surf_last_seen_today_male, dateString);
            } else if (UIUtils.isDeltaDayDisplay(lastSeenMills, 1)) {
                result = "female".equals(userGender) ? context.getString(R.string.surf_last_seen_yesterday_female, dateString) : context.getString(R.string.surf_last_seen_yesterday_male, dateString);
            } else if (Math.abs(now - lastSeenMills) <= 259200000L) { // three days
                final String dateStringWithMonth = DateUtils.formatDateTime(context, lastSeenMills, DateUtils.FORMAT_SHOW_DATE);
                result = "female".equals(userGender) ? context.getString(R.string.surf_last_seen_date_female, dateStringWithMonth, dateString) : context.getString(R.string.surf_last_seen_date_male, dateStringWithMonth, dateString);
            }
        }

        return result;
    }

    /**
     * Builds "state, country", or just one of them. For another user, when the viewer's own
     * country resolves to the same display name as the shown country, the country is dropped: with
     * state "Bavaria", country "DE" and own country code "de", the result is "Bavaria". For the
     * viewer's own profile myCountry stays null, so the country is always kept.
     */
    public static String buildLocationString(Context context, String country, String state, int userId) {
        final SharedPreferences preferences = PrefUtils.getSharedPreferences(context);
        final String myCountryCode = preferences.getString(PrefUtils.PREF_USER_COUNTRY, "");
        final int myUserId = preferences.getInt(PrefUtils.PREF_USER_ID, 0);
        String myCountry = null;

        if (userId != myUserId) {
            // The stored own country may be a code or a full English name, so the code lookup is
            // tried first, then a name-to-code lookup, then the raw value.
            myCountry = buildDisplayCountryString(myCountryCode);

            if (TextUtils.isEmpty(myCountry)) {
                myCountry = buildDisplayCountryString(getCountryByName(myCountryCode));
            }

            if (TextUtils.isEmpty(myCountry)) {
                myCountry = country;
            }
        }

        // The shown country is resolved the same way; if neither lookup gives a name, the raw
        // value is displayed as given.
        String displayCountry = buildDisplayCountryString(country);

        if (TextUtils.isEmpty(displayCountry)) {
            displayCountry = buildDisplayCountryString(getCountryByName(country));
        }

        if (!TextUtils.isEmpty(displayCountry)) {
            country = displayCountry;
        }

        // Null state becomes "", so the result never contains the text "null".
        if (state == null) state = "";
        if (!TextUtils.isEmpty(state) && country != null && country.equalsIgnoreCase(myCountry)) {
            country = "";
        }

        return TextUtils.isEmpty(country) ? state : state + (!TextUtils.isEmpty(state) ? ", " : "") + country;
    }

    /**
     * Reads the distance unit from default preferences, "kilometer" when unset. Distances above
     * 100 are capped at 100 and marked with "+"; the kilometer unit then scales by 1.5 with
     * rounding. For example, 120 gives 150 plus "+ " and the unit text, while 40 gives 60. Zero or
     * negative distances return "".
     */
    public static String buildDistanceString(Context context, int distance) {
        String result = "";
        String distanceUnit = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(WMApp.PREF_USER_DISTANCE_UNIT, "kilometer");
        boolean isMoreThan = false;
        if (distance > 100) {
            distance = 100;
            isMoreThan = true;
        }
        if ("kilometer".equalsIgnoreCase(distanceUnit)) {
            // The cap applies before scaling, so the largest kilometer value shown is 150.
            distance = Math.round(distance * 1.5f);
        }
        if (distance > 0) {
            // The unit text comes from DistanceUnit, which receives the final number so it can
            // pick a singular or plural form.
            result = new StringBuilder().append(distance).append(isMoreThan ? "+ " : " ").append(DistanceUnit.getQuantityString(distanceUnit, distance)).toString();
        }
        return result;
    }

    public static void copyToClipboard(Context context, String text) {
        // Before Honeycomb only the older text clipboard exists; later versions store a plain-text
        // ClipData with a fixed label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * A null context returns false instead of failing; otherwise true only when an active network
     * exists and reports itself connected.
     */
    public static boolean isOnline(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Tries the network country first (not on CDMA phones), then the SIM country, then the default
     * locale's country. Each telephony value is accepted only when it is exactly two characters
     * long. Any exception, such as a missing telephony service, also falls back to the locale's
     * country, which may be "".
     */
    public static String getUserCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The network country code is not checked on CDMA devices
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                final String networkCountryCode = tm.getNetworkCountryIso();
                if (networkCountryCode != null && networkCountryCode.length() == 2) { // network country code available
                    LogUtils.dt(TAG, "Network country code: " + networkCountryCode);
                    return networkCountryCode;
                }
            }
            // network country code not available, get sim country code
            final String simCountryCode = tm.getSimCountryIso();
            if (simCountryCode != null && simCountryCode.length() == 2) { // sim country code available
                LogUtils.dt(TAG, "SIM country code: " + simCountryCode);
                return simCountryCode;
            } else { // sim country code not available, get locale
                LogUtils.dt(TAG, "Country code from locale: " + Locale.getDefault().getCountry());
                return Locale.getDefault().getCountry();
            }
        } catch (Exception e) {
            LogUtils.et(TAG, "Can't get user country code.", e);
            return Locale.getDefault().getCountry();
        }
    }

    public static String getDeviceId(Context context) {
        // Returns the device's ANDROID_ID setting as stored by the system and writes it to the
        // debug log.
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        LogUtils.dt(TAG, "Android ID: " + deviceId);
        return deviceId;
    }

    /**
     * Read-modify-write of the "in_progress_stats" pairs in the private "stickers" preferences. A
     * stat below -1 removes the sticker's entry; -1 or higher stores or replaces it. For example,
     * with "3_1" stored, calling for sticker 3 with stat -2 leaves "".
     */
    public static void updateStickersDownloadStats(Context context, int stickerId, int stat) {
        final SharedPreferences preferences = context.getSharedPreferences("stickers", Context.MODE_PRIVATE);
        Map<Integer, Integer> statsMap = parseIdStats(preferences.getString("in_progress_stats", ""), null);
        if (stat < -1) {
            statsMap.remove(stickerId);
        } else {
            statsMap.put(stickerId, stat);
        }
        String newStatsSerialize = buildIdStats(statsMap);
        // apply writes in the background, so concurrent calls may each read the same old value and
        // one update can replace the other.
        preferences.edit().putString("in_progress_stats", newStatsSerialize).apply();
    }

    /**
     * True only for a parseable "yyyy-MM-dd" birthday at least 18 full years before today; empty
     * or unparseable input keeps years at -1 and returns false.
     */
    public static boolean isBirthdayValid(String birthday) {
        int years = -1;
        if (!TextUtils.isEmpty(birthday)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = null;
            try {
                date = format.parse(birthday);
            } catch (ParseException e) {
                LogUtils.et(TAG, "Can't parse date: " + birthday, e);
            }
            if (date != null) {
                Calendar birthdayDate = Calendar.getInstance();
                birthdayDate.setTimeInMillis(date.getTime());
                Calendar now = Calendar.getInstance();
                // The year difference counts one year too many until this year's birthday is
                // reached. A birthday one day after today's month and day, 18 calendar years back,
                // first gives 18, then 17 here, so the check fails.
                years = now.get(Calendar.YEAR) - birthdayDate.get(Calendar.YEAR);
                if (now.get(Calendar.MONTH) < birthdayDate.get(Calendar.MONTH)
                        || (now.get(Calendar.MONTH) == birthdayDate.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) < birthdayDate.get(Calendar.DAY_OF_MONTH))) {
                    --years;
                }
            }
        }
        return years >= 18;
    }

    /**
     * Maps lowercased US-English country names to ISO country codes; filled on first use by
     * getCountryByName and kept for the life of the process.
     */
    private static final Map<String, String> COUNTRY_CODE_MAP = new HashMap<String, String>();

    /**
     * Returns the ISO code for an English country name in any case, e.g. "germany" gives "DE";
     * empty input or an unknown name gives null.
     */
    public static String getCountryByName(String name) {
        if (TextUtils.isEmpty(name)) return null;
        if (COUNTRY_CODE_MAP.isEmpty()) {
            for (String code : Locale.getISOCountries()) {
                Locale locale = new Locale("", code);
                COUNTRY_CODE_MAP.put(locale.getDisplayCountry(Locale.US).toLowerCase(Locale.US), code);
            }
        }
        return COUNTRY_CODE_MAP.get(name.toLowerCase(Locale.US));
    }

    public static boolean isLowHeapDevice() {
        // The threshold is 23 MiB, 24,117,248 bytes, of maximum heap available to the app.
        return Runtime.getRuntime().maxMemory() < 23 * 1024 * 1024;
    }

}
