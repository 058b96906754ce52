package com.calmedor.android.app.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.AppVersion;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.TimeLeftResponse;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.IABUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PackageUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;
import com.google.gson.reflect.TypeToken;

import org.onepf.oms.appstore.googleUtils.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's one way to the server: the request queue and image loader, the parameters every
 * request carries, and the calls that run synchronously on a worker thread (they return null on
 * success, otherwise the error code or text).
 */
public class WMApi {

    private static final String TAG = "DatingAPI";

    private static final String CACHE_DIR = "volley";
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;
    private static final int NETWORK_THREAD_POOL_SIZE = 4;

    private static final String URL_USER = "https://api.service.example/v6/user";
    private static final String URL_USER_UPDATE = "https://api.service.example/v6/user/update";
    private static final String URL_USER_LOGOUT = "https://api.service.example/v6/user/logout";
    private static final String URL_USER_DELETE = "https://api.service.example/v6/user/delete";
    private static final String URL_RESEND_EMAIL = "https://api.service.example/v6/user/resendEmail";
    private static final String URL_GET_USER = "https://api.service.example/v6/user/getUser";
    private static final String URL_SELF_USER = "https://api2.app.example/v4/user";
    private static final String URL_APP_VERSION = "https://api.service.example/v6/app/version";
    private static final String URL_SEEN_TOP = "https://api.service.example/v6/surf/seenTop";
    private static final String URL_CLEAR_CHAT = "https://api.service.example/v6/messenger/clearChat";
    private static final String URL_GIFT_DELETE = "https://api.service.example/v6/gift/delete";
    private static final String URL_VERIFY_PURCHASE = "https://api.service.example/v6/billing/verifyPurchase";
    private static final String URL_VERIFY_SUBSCRIPTION = "https://api.service.example/v6/billing/verifySubscription";
    private static final String URL_BUY_POPULAR = "https://api.service.example/v6/billing/buyPopular";

    /**
     * The answer of the login call (v4/user).
     */
    public static class Self {
        public int userId;
        public String picture;
        public int wama;
        public int surf_representation;
        public String code;
    }

    private static volatile WMApi sInstance;
    private static volatile String sApiBase;

    /** Read by BitmapImageCache, the ImageLoader's view of this cache. */
    final LruCache<String, Bitmap> mImageCache;
    private final RequestQueue mRequestQueue;
    private final ProgressImageLoader mImageLoader;

    private WMApi(Context context) {
        // An eighth of the heap, in kilobytes as BitmapLruCache measures entries.
        mImageCache = new BitmapLruCache(this, (int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        mRequestQueue = newRequestQueue(context, new ProgressImageLoader.ProgressStack(), CACHE_DIR,
                DISK_CACHE_SIZE, NETWORK_THREAD_POOL_SIZE);
        mImageLoader = new ProgressImageLoader(mRequestQueue, new BitmapImageCache(this));
    }

    public static WMApi getInstance() {
        if (sInstance == null) {
            synchronized (WMApi.class) {
                if (sInstance == null) {
                    sInstance = new WMApi(WMApp.getApp());
                }
            }
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ProgressImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void putBitmapInCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mImageCache.put(key, bitmap);
        }
    }

    public Bitmap getCachedBitmap(String key) {
        return key != null ? mImageCache.get(key) : null;
    }

    /**
     * A started queue with its own disk cache (in the app cache dir) and network threads.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack, String cacheDir,
                                               int diskCacheSize, int threadPoolSize) {
        File dir = new File(context.getCacheDir(), cacheDir);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(dir, diskCacheSize),
                new BasicNetwork(stack != null ? stack : new HurlStack()), threadPoolSize);
        queue.start();
        return queue;
    }

    // ---- The API host setting

    /**
     * Points every API URL (path under /v4/ or /v6/) at base, e.g. "http://127.0.0.1:8080"; null
     * goes back to the system property calmedor.api.base.
     */
    public static void setApiBase(String base) {
        sApiBase = base;
    }

    /**
     * The URL with its scheme, host and port replaced by the API base when one is set and the path
     * starts with /v4/ or /v6/; path and query are kept. Otherwise the URL as it is.
     */
    public static String resolveUrl(String url) {
        String base = sApiBase != null ? sApiBase : System.getProperty("calmedor.api.base");
        if (url == null || TextUtils.isEmpty(base)) {
            return url;
        }
        int hostStart = url.indexOf("://");
        int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
        if (pathStart < 0 || !(url.startsWith("/v4/", pathStart) || url.startsWith("/v6/", pathStart))) {
            return url;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + url.substring(pathStart);
    }

    // ---- Parameters

    /**
     * The auth of the signed-in user (a guest is auth_type "guest", id and token "0") and the
     * server key.
     */
    public static Map<String, String> getDefaultParams(Context context) {
        SharedPreferences prefs = PrefUtils.getSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("auth_type", prefs.getString(PrefUtils.PREF_USER_SOCIAL_TYPE, "guest"));
        params.put("auth_id", prefs.getString(PrefUtils.PREF_USER_ID_SOCIAL, "0"));
        params.put("auth_token", prefs.getString(PrefUtils.PREF_USER_TOKEN_SOCIAL, "0"));
        params.put("sk", getServerKey(context));
        return params;
    }

    public static void addDefaultParams(Context context, BaseRequest<?> request) {
        request.addParam(getDefaultParams(context));
    }

    public static void addDefaultParams(Context context, Map<String, String> params) {
        params.putAll(getDefaultParams(context));
    }

    /**
     * The server key is the code the server gave at login. A request built before the key changed
     * (a re-login while it waited) gets the current one when it is sent.
     */
    public static void replaceServerKeyIfNeeded(Map<String, String> params) {
        WMApp app = WMApp.getApp();
        if (params == null || app == null || !params.containsKey("sk")) {
            return;
        }
        String key = getServerKey(app);
        if (!key.isEmpty() && !key.equals(params.get("sk"))) {
            params.put("sk", key);
        }
    }

    private static String getServerKey(Context context) {
        String key = PrefUtils.getSharedPreferences(context).getString(WMApp.PREF_USER_CODE, "");
        return key != null ? key : "";
    }

    /**
     * The basic search filter: wanted genders, age range and distance.
     */
    public static void addFilterParams(Context context, BaseRequest<?> request) {
        SharedPreferences prefs = PrefUtils.getSharedPreferences(context);
        request.addParam("wanna_male", prefs.getInt(PrefUtils.PREF_FILTER_MALE, 1));
        request.addParam("wanna_female", prefs.getInt(PrefUtils.PREF_FILTER_FEMALE, 1));
        request.addParam("wanna_age_min", prefs.getInt(PrefUtils.PREF_FILTER_AGE_MIN, 18));
        request.addParam("wanna_age_max", prefs.getInt(PrefUtils.PREF_FILTER_AGE_MAX, 30));
        request.addParam("wanna_distance", prefs.getInt(PrefUtils.PREF_FILTER_RADIUS, 150));
    }

    /**
     * The extended filter: comma-separated wire values, only those that are set.
     */
    public static void addExFilterParams(Context context, BaseRequest<?> request) {
        SharedPreferences prefs = PrefUtils.getSharedPreferences(context);
        String[][] filters = {
                {"filter_purpose", PrefUtils.PREF_FILTER_PURPOSE},
                {"filter_relationship", PrefUtils.PREF_FILTER_RELATIONSHIP},
                {"filter_sexuality", PrefUtils.PREF_FILTER_SEXUALITY},
                {"filter_living", PrefUtils.PREF_FILTER_LIVING},
                {"filter_kids", PrefUtils.PREF_FILTER_KIDS},
                {"filter_smoking", PrefUtils.PREF_FILTER_SMOKING},
                {"filter_drinking", PrefUtils.PREF_FILTER_DRINKING},
                {"filter_education", PrefUtils.PREF_FILTER_EDUCATION}};
        for (String[] filter : filters) {
            String value = prefs.getString(filter[1], "");
            if (!TextUtils.isEmpty(value)) {
                request.addParam(filter[0], value);
            }
        }
    }

    /**
     * The given location, else the last one saved; nothing when neither is known.
     */
    public static void addLocationParams(Context context, BaseRequest<?> request, Location location) {
        if (location == null) {
            location = PrefUtils.getUserLocation(context);
        }
        if (location != null) {
            request.addParam("lat", location.getLatitude());
            request.addParam("lng", location.getLongitude());
        }
    }

    public static void addLimitOffsetParams(BaseRequest<?> request, int limit, int offset) {
        request.addParam("limit", limit);
        request.addParam("offset", offset);
    }

    /**
     * Ids of users already shown, comma-separated, for the server to leave out.
     */
    public static void addNotInParam(BaseRequest<?> request, String notIn) {
        if (!TextUtils.isEmpty(notIn)) {
            request.addParam("not_in", notIn);
        }
    }

    /**
     * Everything a surf list (browse, nearby, top line, requests) sends.
     */
    public static void addSurfParams(Context context, BaseRequest<?> request, int limit, int offset,
                                     String notIn, Location location) {
        addDefaultParams(context, request);
        addFilterParams(context, request);
        addLocationParams(context, request, location);
        addLimitOffsetParams(request, limit, offset);
        addNotInParam(request, notIn);
    }

    public static void addMeetParams(Context context, BaseRequest<?> request, int userId) {
        addDefaultParams(context, request);
        request.addParam("user_id", userId);
    }

    public static void addSendMessageParams(Context context, BaseRequest<?> request, int chatId, long checkId,
                                            String text) {
        addDefaultParams(context, request);
        request.addParam("chat_id", chatId);
        request.addParam("check_id", checkId);
        request.addParam("message", text);
    }

    public static void addReportParams(BaseRequest<?> request, String reportType, int friendId, int chatId) {
        request.addParam("report_type", reportType);
        request.addParam("friend_id", friendId);
        request.addParam("chat_id", chatId);
    }

    public static void addBlockUserParams(Context context, BaseRequest<?> request, int chatId) {
        addDefaultParams(context, request);
        request.addParam("chat_id", chatId);
    }

    /**
     * A page of a chat: limit messages from position, newer than version.
     */
    public static Map<String, String> getChatParams(Context context, int chatId, int limit, int position,
                                                    long version) {
        Map<String, String> params = getDefaultParams(context);
        params.put("chat_id", String.valueOf(chatId));
        params.put("limit", String.valueOf(limit));
        params.put("position", String.valueOf(position));
        params.put("version", String.valueOf(version));
        return params;
    }

    public static Map<String, String> getMessengerParams(Context context, int limit, int offset, long version) {
        Map<String, String> params = getDefaultParams(context);
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));
        params.put("version", String.valueOf(version));
        return params;
    }

    /**
     * The screen size, for the server to pick image sizes.
     */
    public static Map<String, String> getScreenParams(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, String> params = new HashMap<>();
        params.put("screen_width", String.valueOf(metrics.widthPixels));
        params.put("screen_height", String.valueOf(metrics.heightPixels));
        params.put("screen_density", String.valueOf(metrics.density));
        return params;
    }

    /**
     * The auth of the own user for v4/user. Signing in (isLogin) also hands over this device's
     * push token and advertising id, when known, for the new session.
     */
    public static Map<String, String> getSelfUserParams(Context context, boolean isLogin) {
        Map<String, String> params = getDefaultParams(context);
        if (isLogin) {
            SharedPreferences prefs = PrefUtils.getSharedPreferences(context);
            String pushToken = prefs.getString(PrefUtils.PREF_USER_TOKEN_PUSH, "");
            String adsId = prefs.getString(PrefUtils.PREF_USER_ADS_ID, "");
            if (!TextUtils.isEmpty(pushToken)) {
                params.put("push_token", pushToken);
            }
            if (!TextUtils.isEmpty(adsId)) {
                params.put("ads_id", adsId);
            }
        }
        return params;
    }

    /**
     * ContentValues as request parameters (booleans as 1/0). A changed password goes with the old
     * one.
     */
    public static Map<String, String> parseValues(ContentValues values, ContentValues oldValues) {
        Map<String, String> params = new HashMap<>();
        if (values != null) {
            for (String key : values.keySet()) {
                Object value = values.get(key);
                if (value instanceof Boolean) {
                    value = (Boolean) value ? 1 : 0;
                }
                params.put(key, value != null ? String.valueOf(value) : "");
            }
        }
        if (params.containsKey("password") && oldValues != null && oldValues.containsKey("password")) {
            params.put("old_password", oldValues.getAsString("password"));
        }
        return params;
    }

    // ---- Requests for the queue

    /**
     * The own profile (MyUser), with the user's state.
     */
    public static BaseRequest<BaseResponse<ProfileUser>> createMyUserRequest(Context context, Object tag,
            BaseRequest.ResponseListener<BaseResponse<ProfileUser>> listener) {
        Type type = TypeToken.getParameterized(StateResponse.class, MyUser.class).getType();
        SimpleGsonRequest<BaseResponse<ProfileUser>> request =
                new SimpleGsonRequest<>(type, Request.Method.POST, URL_USER, listener);
        if (tag != null) {
            request.setTag(tag);
        }
        addDefaultParams(context, request);
        return request;
    }

    /**
     * A request never sent, built like a real one to the same URL to give its cache key.
     */
    public static Request<?> createDummyRequest(Context context, String url) {
        StringRequest request = new StringRequest(Request.Method.POST, url, null);
        addDefaultParams(context, request);
        return request;
    }

    /**
     * Like the own-user refresh of the settings screen, for its cache key; if sent, it would store
     * the user it gets.
     */
    public static Request<?> createDummySelfUserRequest(Context context, boolean isLogin) {
        SimpleGsonRequest<StateResponse<SelfUser>> request = new SimpleGsonRequest<>(new SelfUserResponseType().getType(),
                Request.Method.POST, URL_SELF_USER, new SelfUserStoringListener(context.getApplicationContext(), null));
        request.setCountryCode(HelpUtils.getUserCountryCode(context));
        request.setAppVersion(PackageUtils.getAppVersionName(context));
        request.setDeviceId(HelpUtils.getDeviceId(context));
        request.addParam(getSelfUserParams(context, isLogin));
        return request;
    }

    /**
     * Buys the top-line promotion for userId with coins; queued at once.
     */
    public Request<?> getBuyPopular(int userId, BaseRequest.ResponseListener<BaseResponse> listener) {
        SimpleGsonRequest<BaseResponse> request =
                new SimpleGsonRequest<>(new WMApi$6().getType(), Request.Method.POST, URL_BUY_POPULAR, listener);
        request.setShouldCache(false);
        addDefaultParams(WMApp.getApp(), request);
        request.addParam("user_id", userId);
        return mRequestQueue.add(request);
    }

    // ---- Synchronous calls (worker threads only)

    /**
     * Sends the changed profile values. With isPrefData the values mirror preferences: they stay
     * on success, the old values go back on failure.
     */
    public static String updateSelfUser(Context context, ContentValues values, ContentValues oldValues,
                                        boolean isPrefData) {
        String result = execute(context, URL_USER_UPDATE, parseValues(values, oldValues), new UserUpdateResponseType().getType());
        if (isPrefData) {
            PrefUtils.saveValuesToPreferences(context, result == null ? values : oldValues);
        }
        return result;
    }

    /**
     * Logs out or deletes the account. The values carry the auth of the leaving user (the
     * preferences may already be cleared); what they lack comes from the preferences.
     */
    public static String userExit(Context context, ContentValues values, ContentValues oldValues, boolean isDelete) {
        return execute(context, isDelete ? URL_USER_DELETE : URL_USER_LOGOUT, parseValues(values, oldValues),
                new UserExitResponseType().getType());
    }

    /**
     * Null when sent, otherwise a message to show.
     */
    public static String resendVerificationEmail(Context context) {
        try {
            postSync(context, URL_RESEND_EMAIL, null, new ResendEmailResponseType().getType());
            return null;
        } catch (VolleyError error) {
            return VolleyErrorHelper.getMessage(error, context);
        }
    }

    /**
     * The current Android version name of the app on the server, or null.
     */
    public static String getAppVersion(Context context) {
        try {
            BaseResponse<AppVersion> response = postSync(context, URL_APP_VERSION, null, new AppVersionResponseType().getType());
            return response.data != null ? response.data.android : null;
        } catch (VolleyError error) {
            LogUtils.dt(TAG, "getAppVersion failed: " + error);
            return null;
        }
    }

    /**
     * Reports top-line users seen; ids comma-separated.
     */
    public static String seenTop(Context context, String ids) {
        Map<String, String> params = new HashMap<>();
        params.put("ids", ids);
        return execute(context, URL_SEEN_TOP, params, new SeenTopResponseType().getType());
    }

    /**
     * Clears the chat on the server; the answer must name the same chat.
     */
    public static String clearChat(Context context, int chatId) {
        Map<String, String> params = new HashMap<>();
        params.put("chat_id", String.valueOf(chatId));
        try {
            BaseResponse<WMApi$ClearChatData> response = postSync(context, URL_CLEAR_CHAT, params,
                    TypeToken.getParameterized(BaseResponse.class, WMApi$ClearChatData.class).getType());
            if (response.data != null && response.data.chat_id != chatId) {
                return "error";
            }
            LogUtils.dt(TAG, "clearChat: version = " + (response.data != null ? response.data.version : -1));
            return null;
        } catch (VolleyError error) {
            return errorCode(error);
        }
    }

    public static String deleteGift(Context context, int recordId) {
        Map<String, String> params = new HashMap<>();
        params.put("recordId", String.valueOf(recordId));
        return execute(context, URL_GIFT_DELETE, params, new GiftDeleteResponseType().getType());
    }

    /**
     * Another user's profile; notVisit keeps the look from counting as a visit. Null on failure.
     */
    public static ProfileUser getUser(Context context, int userId, boolean notVisit) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(userId));
        if (notVisit) {
            params.put("not_visit", "1");
        }
        try {
            BaseResponse<ProfileUser> response = postSync(context, URL_GET_USER, params,
                    TypeToken.getParameterized(BaseResponse.class, ProfileUser.class).getType());
            return response.data;
        } catch (VolleyError error) {
            LogUtils.dt(TAG, "getUser failed: " + error);
            return null;
        }
    }

    /**
     * Asks the server to verify an in-app purchase; null only when it did.
     */
    public static String verifyGooglePurchase(Context context, Purchase purchase) {
        return execute(context, URL_VERIFY_PURCHASE, getPurchaseParams(purchase), new WMApi$14().getType());
    }

    /**
     * Same for a subscription; a verified one stores the time it runs.
     */
    public static String verifyGooglePurchaseSubs(Context context, Purchase purchase) {
        try {
            TimeLeftResponse response = postSync(context, URL_VERIFY_SUBSCRIPTION, getPurchaseParams(purchase),
                    new WMApi$7().getType());
            if (response.data != null) {
                String sku = purchase.getSku();
                if (IABUtils.getSubsSkuList(IABUtils.SubsKind.POWER_SUB).contains(sku)) {
                    PrefUtils.setWannaPowerTimeLeft(context, response.data.timeLeft);
                } else if (IABUtils.getSubsSkuList(IABUtils.SubsKind.REQUESTS_SUB).contains(sku)) {
                    PrefUtils.getSharedPreferences(context).edit()
                            .putLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, response.data.timeLeft).apply();
                }
            }
            return null;
        } catch (VolleyError error) {
            return errorCode(error);
        }
    }

    private static Map<String, String> getPurchaseParams(Purchase purchase) {
        Map<String, String> params = new HashMap<>();
        params.put("sku", purchase.getSku());
        params.put("order_id", purchase.getOrderId());
        params.put("token", purchase.getToken());
        params.put("payload", purchase.getDeveloperPayload());
        params.put("signature", purchase.getSignature());
        params.put("purchase_data", purchase.getOriginalJson());
        return params;
    }

    /**
     * The body of a POST of params (given complete, auth included), or null on failure.
     */
    public static String getJsonData(Context context, String url, Map<String, String> params) {
        StringRequest request = new StringRequest(Request.Method.POST, url, null);
        request.setShouldCache(false);
        request.addParam(params);
        try {
            return BaseRequest.getResponseString(new BasicNetwork(new HurlStack()).performRequest(request));
        } catch (VolleyError | UnsupportedEncodingException e) {
            LogUtils.dt(TAG, "getJsonData failed: " + url + ": " + e);
            return null;
        }
    }

    /**
     * The bytes at url (GET), or null.
     */
    public static byte[] downloadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
            connection.setConnectTimeout(BaseRequest.DEFAULT_TIMEOUT_MS);
            connection.setReadTimeout(BaseRequest.DEFAULT_TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            LogUtils.dt(TAG, "downloadImage failed: " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Null on success, otherwise the error code (or the error's text).
     */
    private static String execute(Context context, String url, Map<String, String> params, Type type) {
        try {
            postSync(context, url, params, type);
            return null;
        } catch (VolleyError error) {
            return errorCode(error);
        }
    }

    /**
     * POSTs the auth params and params on the calling thread and parses the envelope. An "error"
     * envelope becomes a ServerError whose status is the code in its message, as the listeners
     * read it.
     */
    private static <T extends BaseResponse<?>> T postSync(Context context, String url, Map<String, String> params,
                                                          Type type) throws VolleyError {
        SimpleGsonRequest<T> request = new SimpleGsonRequest<>(type, Request.Method.POST, url, null);
        request.setShouldCache(false);
        addDefaultParams(context, request);
        request.addParam(params);
        NetworkResponse networkResponse = new BasicNetwork(new HurlStack()).performRequest(request);
        Response<T> response = request.parseNetworkResponse(networkResponse);
        if (!response.isSuccess()) {
            throw response.error;
        }
        T result = response.result;
        if (result == null) {
            throw new ServerError(networkResponse);
        }
        if (BaseResponse.RESULT_ERROR.equalsIgnoreCase(result.result)) {
            NetworkResponse status = null;
            try {
                status = new NetworkResponse(Integer.parseInt(result.message), null, null, false);
            } catch (NumberFormatException ignored) {
            }
            throw new ServerError(status);
        }
        return result;
    }

    private static String errorCode(VolleyError error) {
        if (error.networkResponse != null) {
            return String.valueOf(error.networkResponse.statusCode);
        }
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }
}
