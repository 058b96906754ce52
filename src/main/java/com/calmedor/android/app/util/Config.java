/*
 * Holds the server's store and app settings in static fields that screens read directly. init
 * queues the POST built by createGetConfigRequest, except for guests. On a successful answer,
 * apply overwrites the fields from the JSON, and then the local broadcast ACTION_CONFIG_UPDATED
 * tells listeners to read them again. The object and string helpers turn absent or wrongly typed
 * values into null or an empty string, while numbers are read with getAsInt directly.
 */
package com.calmedor.android.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Store products, sale, share texts and ad settings sent by the server (v6/app/config). Until its
 * answer arrives the products are null and the rest keeps the defaults below.
 */
public class Config {

    private static final String TAG = "Config";

    private static final String URL_CONFIG = "https://api.service.example/v6/app/config";

    public static class Product {
        public String id;
        public int amount;
        /** The amount without the sale bonus; 0 when there is no sale. */
        public int saleAmount;
    }

    public static class Sale {
        /** On the SystemClock.elapsedRealtime clock. */
        public long endTime;
        public String pattern;
        public String image;
    }

    /** Coins by any key; subscriptions by period: week, month, 3months, 6months, year. */
    public static Map<String, Product> sCoins;
    /**
     * Same shape as sCoins: keys in the order the server sent them, or null when the answer has no
     * such object.
     */
    public static Map<String, Product> sRequests;
    public static Map<String, Product> sWannaPower;
    public static Sale sSale;
    /**
     * Set by the first successful apply and not reset in this class, even when all three maps came
     * back null.
     */
    public static boolean sPaymentInitialized;

    /**
     * The share texts start empty and keep their last values when an answer has no matching share
     * block.
     */
    public static String sShareHelpTitle = "";
    public static String sShareHelpText = "";
    public static String sShareHelpLink = "";
    public static String sShareWinTitle = "";
    public static String sShareWinText = "";
    public static String sShareWinLink = "";

    /** Nearby: the first promo cell after this many entries, then one every period pages. */
    public static int sSurfAdsPosition = 10;
    public static int sSurfAdsPeriod = 1;

    /** Photo of the day: coins for the places "1", "2", "3". */
    public static final Map<String, Integer> DAY_PHOTO_BONUSES = new HashMap<>();
    /** Coins for filling the photo slots "1".."n". */
    public static final Map<String, Integer> PHOTO_PRIZES = new HashMap<>();
    /** Order of the payment kinds on the open-requests screen. */
    public static final Map<String, Integer> REQUESTS_PAYMENT = new HashMap<>();

    static {
        // Defaults in use until an answer sends day_photo_bonuses; PHOTO_PRIZES stays empty until
        // the server fills it, and apply never changes REQUESTS_PAYMENT.
        DAY_PHOTO_BONUSES.put("1", 100);
        DAY_PHOTO_BONUSES.put("2", 50);
        DAY_PHOTO_BONUSES.put("3", 25);
        REQUESTS_PAYMENT.put("subscription", 1);
        REQUESTS_PAYMENT.put("coins", 2);
    }

    private Config() {
    }

    /**
     * Asks for the config when a user is signed in (guests have no store).
     */
    public static void init(Context context) {
        if (!PrefUtils.isAsGuest(context)) {
            WMApi.getInstance().getRequestQueue().add(createGetConfigRequest(context));
        }
    }

    public static Request<?> createGetConfigRequest(Context context) {
        // The listener may run after the calling screen is gone, so it holds only the application
        // context.
        final Context appContext = context.getApplicationContext();
        SimpleGsonRequest<BaseResponse<JsonObject>> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonObject>>() {
                }.getType(), Request.Method.POST, URL_CONFIG,
                new BaseRequest.ResponseListener<BaseResponse<JsonObject>>() {
                    @Override
                    public void onResponse(BaseResponse<JsonObject> response) {
                        // On an error result or a missing body the current values are kept and no
                        // broadcast is sent.
                        if (response == null || response.data == null
                                || BaseResponse.RESULT_ERROR.equalsIgnoreCase(response.result)) {
                            LogUtils.dt(TAG, "Config not received: " + (response != null ? response.message : null));
                            return;
                        }
                        // Applied before the broadcast, so receivers already read the new values.
                        apply(response.data);
                        LocalBroadcastManager.getInstance(appContext)
                                .sendBroadcast(new Intent(WMApp.ACTION_CONFIG_UPDATED));
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.dt(TAG, "Config request failed: " + error);
                    }
                });
        // The sale time left must be fresh.
        request.setShouldCache(false);
        // The request is returned with the default parameters added; the caller only has to queue
        // it.
        WMApi.addDefaultParams(appContext, request);
        return request;
    }

    /**
     * Runs on the main thread, where the fields are read.
     */
    static void apply(JsonObject data) {
        // A missing object sets its map back to null, even if an earlier answer had filled it.
        sCoins = readProducts(data.get("coins"));
        sRequests = readProducts(data.get("requests"));
        sWannaPower = readProducts(data.get("wannapower"));
        sPaymentInitialized = true;

        JsonObject sale = object(data.get("sale"));
        if (sale != null && sale.has("time_left")) {
            Sale s = new Sale();
            // time_left is in seconds and is stored in milliseconds on elapsedRealtime, which does
            // not jump when the wall clock is changed. Example: 3600 gives now + 3,600,000.
            s.endTime = SystemClock.elapsedRealtime() + sale.get("time_left").getAsLong() * 1000L;
            s.pattern = string(sale.get("pattern"));
            s.image = string(sale.get("image"));
            sSale = s;
        } else {
            // An answer without time_left clears any earlier sale.
            sSale = null;
        }

        JsonObject share = object(data.get("share"));
        // Each share block is optional: a missing block keeps the old texts, while a present block
        // with a missing key sets that text to "".
        JsonObject shareHelp = share != null ? object(share.get("help")) : null;
        if (shareHelp != null) {
            sShareHelpTitle = string(shareHelp.get("title"));
            sShareHelpText = string(shareHelp.get("text"));
            sShareHelpLink = string(shareHelp.get("url"));
        }
        JsonObject shareWin = share != null ? object(share.get("win")) : null;
        if (shareWin != null) {
            sShareWinTitle = string(shareWin.get("title"));
            sShareWinText = string(shareWin.get("text"));
            sShareWinLink = string(shareWin.get("url"));
        }

        // Missing ad keys keep the previous values, which start as 10 and 1.
        if (data.has("surf_ads_period")) {
            sSurfAdsPeriod = data.get("surf_ads_period").getAsInt();
        }
        if (data.has("surf_ads_position")) {
            sSurfAdsPosition = data.get("surf_ads_position").getAsInt();
        }
        // Each map is replaced only when its key is present and not null.
        readPlaces(data.get("day_photo_bonuses"), DAY_PHOTO_BONUSES);
        readPlaces(data.get("photo_prizes"), PHOTO_PRIZES);
    }

    /**
     * {"key": {"id", "amount", "saleAmount"}, ...}
     */
    private static Map<String, Product> readProducts(JsonElement element) {
        JsonObject object = object(element);
        if (object == null) {
            return null;
        }
        // LinkedHashMap keeps the server's order for screens that list the products.
        Map<String, Product> products = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonObject item = object(entry.getValue());
            if (item != null) {
                Product product = new Product();
                product.id = string(item.get("id"));
                // A missing amount becomes 0, but a value that is not a number makes getAsInt
                // throw.
                product.amount = item.has("amount") ? item.get("amount").getAsInt() : 0;
                product.saleAmount = item.has("saleAmount") ? item.get("saleAmount").getAsInt() : 0;
                products.put(entry.getKey(), product);
            }
        }
        return products;
    }

    /**
     * [first, second, ...] or {"1": first, ...} into places "1", "2", ...
     */
    private static void readPlaces(JsonElement element, Map<String, Integer> places) {
        // An absent or null value keeps the current entries, including the defaults.
        if (element == null || element.isJsonNull()) {
            return;
        }
        // Cleared first so that old places do not linger. Example: [100, 50] leaves "1" = 100, "2"
        // = 50 and drops "3"; a value that is neither an array nor an object leaves the map empty.
        places.clear();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                places.put(String.valueOf(i + 1), array.get(i).getAsInt());
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                places.put(entry.getKey(), entry.getValue().getAsInt());
            }
        }
    }

    private static JsonObject object(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String string(JsonElement element) {
        // Anything absent or not a primitive gives "", so the string fields set through here are
        // never null.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }
}
