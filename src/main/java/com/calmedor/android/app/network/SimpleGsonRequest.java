/*
 * Turns a Volley network response into an object of a caller-given Type, using a Gson instance set
 * up with custom converters. parseNetworkResponse decodes the body to a string, logs it and hands
 * it to mGson. A failure at either step becomes a Volley error; otherwise the parsed object is
 * returned with a cache entry built from the response headers. createGson wires in the converters
 * defined below: lenient booleans, dates in several forms, hand-built UserState and TimeToRenew
 * readers, and rewrites of the MyUser and ProfileUser JSON trees.
 */
package com.calmedor.android.app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.TimeToRenew;
import com.calmedor.android.app.model.UNotification;
import com.calmedor.android.app.model.UserState;
import com.calmedor.android.app.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class SimpleGsonRequest<T> extends BaseRequest<T> {

    /**
     * Passed straight to Gson.fromJson. A parameterized Type, such as one from a TypeToken, is
     * what lets a generic response like BaseResponse<X> be read, since T alone is erased at
     * runtime.
     */
    private final Type mResponseType;

    /**
     * Built per request by createGson, so each request has its own Gson with the same converter
     * set.
     */
    protected final Gson mGson = createGson();

    public SimpleGsonRequest(Type responseType, int method, String url, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        mResponseType = responseType;
    }

    /**
     * Same as the constructor above, but takes a single ResponseListener that carries both the
     * success and the error callback.
     */
    public SimpleGsonRequest(Type responseType, int method, String url, ResponseListener<T> listener) {
        super(method, url, listener);

        mResponseType = responseType;
    }

    /**
     * A ResponseListener whose errors may be taken as any Exception.
     */
    public abstract static class Listener<T> implements ResponseListener<T> {
        /**
         * Forwards Volley's error callback to the Exception overload, so subclasses need to
         * override only that one; the cast always holds because VolleyError is an Exception.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            onErrorResponse((Exception) error);
        }

        /**
         * Does nothing by default, so errors are dropped unless a subclass overrides this.
         */
        public void onErrorResponse(Exception error) {
        }
    }

    /**
     * Runs decoding and then parsing, each in its own try, so an encoding problem and a JSON
     * problem both end as Response.error, which Volley delivers to the error listener instead of
     * the success one.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String responseString;
        try {
            responseString = getResponseString(response);
            LogUtils.dt("CalmeDorAPI", "ResponseString: " + responseString);
        } catch (UnsupportedEncodingException ex) {
            return Response.error(new VolleyError(ex));
        }

        // The catch below takes any Throwable, not only JSON syntax errors. Exceptions thrown
        // inside the custom deserializers of this class therefore also become an error response
        // rather than escaping the request.
        final T parsedResponse;
        try {
            // Parse the response to the given Type (most of the time a BaseResponse<T>)
            parsedResponse = mGson.fromJson(responseString, mResponseType);
        } catch (Throwable ex) {
            LogUtils.et("CalmeDorAPI", "Can't parse JSON.", ex);
            return Response.error(new VolleyError(ex));
        }

        // The cache entry comes from the response headers together with the soft and hard TTL
        // fields held by the base request.
        return Response.success(parsedResponse, parseCacheHeaders(response,
                mCacheSoftTtl,
                mCacheTtl));
    }

    /**
     * Reads JSON booleans as they are and numbers as true when their int value is nonzero: 1 gives
     * true, 0 gives false, and 0.5 truncates to 0 and gives false. A numeric string such as "1"
     * also works. A string like "yes" throws NumberFormatException and a non-primitive or JSON
     * null throws IllegalStateException; both give null instead of failing the parse.
     */
    private static class BooleanAdapter implements JsonDeserializer<Boolean>, JsonSerializer<Boolean> {
        @Override
        public Boolean deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            if (json == null) {
                return null;
            }

            try {
                JsonPrimitive primitive = json.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    return primitive.getAsBoolean();
                }
                return primitive.getAsInt() != 0;
            } catch (IllegalStateException | NumberFormatException e) {
                return null;
            }
        }

        /**
         * Always writes true or false, never a number, so a value read from 1 goes back out as
         * true.
         */
        @Override
        public JsonElement serialize(final Boolean src, final Type typeOfSrc, final com.google.gson.JsonSerializationContext context) {
            if (src == null) {
                return null;
            } else {
                return new JsonPrimitive(src);
            }
        }
    }

    /**
     * Builds UserState by hand. A non-object input such as an array gives null. Each count
     * defaults to 0 when its key is absent and the two flags default to false. A key that is
     * present but not numeric, including an explicit JSON null, makes getAsInt throw.
     */
    private static class UserStateDeserializer implements JsonDeserializer<UserState> {
        @Override
        public UserState deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            if (!json.isJsonObject()) {
                return null;
            }

            JsonObject object = json.getAsJsonObject();
            final UserState state = new UserState();
            JsonElement balance = object.get("balance");
            state.balance = balance != null ? balance.getAsInt() : 0;
            JsonElement isInTop = object.get("is_in_top");
            state.isInTop = isInTop != null ? isInTop.getAsInt() : 0;
            JsonElement topViews = object.get("top_views");
            state.topViews = topViews != null ? topViews.getAsInt() : 0;
            JsonElement message = object.get("message");
            state.message = message != null ? message.getAsInt() : 0;

            JsonElement request = object.get("request");
            state.request = request != null ? request.getAsInt() : 0;

            JsonElement rating = object.get("rating");
            state.rating = rating != null ? rating.getAsInt() : 0;

            JsonElement visitor = object.get("visitor");
            state.visitor = visitor != null ? visitor.getAsInt() : 0;

            JsonElement calmedor = object.get("calmedor");
            state.calmedor = calmedor != null ? calmedor.getAsInt() : 0;

            JsonElement notification = object.get("notification");
            state.notification = notification != null ? notification.getAsInt() : 0;

            JsonElement isNovice = object.get("is_novice");
            if (isNovice !=null) {
                // Goes through the context, so the BooleanAdapter registered for boolean.class
                // reads the value and accepts 1 or 0 as well as true or false.
                state.isNovice = context.deserialize(isNovice, boolean.class);
            } else {
                state.isNovice = false;
            }

            JsonElement showRatePopup = object.get("show_rate_popup");
            if (showRatePopup != null) {
                state.showRatePopup = context.deserialize(showRatePopup, boolean.class);
            } else {
                state.showRatePopup = false;
            }


            return state;
        }
    }

    /**
     * Reads only time_to_renew, as a long, into timeLeft; it is 0 when the key is missing, other
     * keys are ignored, and a non-object input gives null.
     */
    private static class TimeToRenewDeserializer implements JsonDeserializer<TimeToRenew> {
        @Override
        public TimeToRenew deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            if (!json.isJsonObject()) {
                return null;
            }

            JsonObject object = json.getAsJsonObject();
            final TimeToRenew state = new TimeToRenew();

            JsonElement balance = object.get("time_to_renew");
            state.timeLeft = balance != null ? balance.getAsLong() : 0;

            return state;
        }
    }

    private static class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
            if (json == null) {
                return null;
            }
            // Try date with time first, then date only, then epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Both patterns are read in UTC rather than the device zone. New formatters are built
            // on every call because SimpleDateFormat holds mutable state and is not thread-safe.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date;
            try {
                date = sdf.parse(json.getAsString());
            } catch (Exception e) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = sdf2.parse(json.getAsString());
                } catch (Exception e2) {
                    // Reached when neither pattern matches; e.g. 1000 gives one second after the
                    // epoch. A value that is not a number throws here, and the exception leaves
                    // the adapter.
                    date = new Date(json.getAsLong());
                }
            }
            return date;
        }

        @Override
        public JsonElement serialize(final Date src, final Type typeOfSrc, final com.google.gson.JsonSerializationContext context) {
            if (src == null) {
                return null;
            } else {
                // Writes epoch milliseconds, so a Date written here reads back through the numeric
                // fallback above, not through the patterns.
                return new JsonPrimitive(src.getTime());
            }
        }

    }

    /**
     * Lifts availableInStores.calmedorX to a top-level isWMXAvailable and drops
     * availableInStores, e.g. {"availableInStores":{"calmedorX":true}} becomes
     * {"isWMXAvailable":true}.
     */
    private static class MyUserTypeAdapterFactory extends CustomizedTypeAdapterFactory<MyUser> {

        MyUserTypeAdapterFactory() {
            super(MyUser.class);
        }

        @Override
        protected void afterRead(JsonElement deserialized) {
            // Edits the passed element in place. A non-object throws IllegalStateException here,
            // outside the try.
            JsonObject myUserJson = deserialized.getAsJsonObject();

            // The lookup runs before the removal, so when availableInStores is missing or not an
            // object the exception fires first and the tree is left as it was. If the object
            // exists but lacks calmedorX, availableInStores is still removed and isWMXAvailable is
            // added as JSON null.
            try {
                JsonPrimitive isWMXAvailable = myUserJson.getAsJsonObject("availableInStores").getAsJsonPrimitive("calmedorX");
                myUserJson.remove("availableInStores");
                myUserJson.add("isWMXAvailable", isWMXAvailable);
            } catch (Exception e) {

            }

            LogUtils.dt("CalmeDorAPI", "afterRead: myUserJson(a)=" + myUserJson);
        }

        /**
         * No rewrite on the way out; the lift in afterRead works in one direction only.
         */
        @Override
        protected void beforeWrite(MyUser source, JsonElement toSerialize) {

        }
    }

    private static class ProfileUserTypeAdapterFactory extends CustomizedTypeAdapterFactory<ProfileUser> {

        ProfileUserTypeAdapterFactory() {
            super(ProfileUser.class);
        }

        /**
         * Uses two independent try blocks, so a failure in the gifts step does not stop the avatar
         * step. E.g. {"gifts":{"items":[...],"count":3}} becomes
         * {"lastGifts":[...],"giftsCount":3}. When gifts is absent, the lookup throws before the
         * removal and nothing changes.
         */
        @Override
        protected void afterRead(JsonElement deserialized) {
            JsonObject profileJson = deserialized.getAsJsonObject();

            try {
                JsonObject giftsObject = profileJson.getAsJsonObject("gifts");
                com.google.gson.JsonArray lastGifts = giftsObject.getAsJsonArray("items");
                JsonPrimitive giftsCount = giftsObject.getAsJsonPrimitive("count");
                profileJson.remove("gifts");
                profileJson.add("lastGifts", lastGifts);
                profileJson.add("giftsCount", giftsCount);

            } catch (Exception e) {

            }

            // Takes the first photo whose is_avatar is 1 and stops there. A missing photos array,
            // or a photo before the match that lacks is_avatar, throws and ends the scan with the
            // avatar fields unchanged.
            try {
                Iterator<JsonElement> photos = profileJson.getAsJsonArray("photos").iterator();
                while (photos.hasNext()) {
                    JsonObject photoElement = photos.next().getAsJsonObject();
                    if (photoElement.get("is_avatar").getAsInt() == 1) {
                        // Replace avatar fields with the urls of the avatar photo
                        profileJson.remove("avatar");
                        profileJson.remove("avatar_small");

                        // The old values were already removed, so if the photo lacks url or
                        // url_small, that avatar key is added back as JSON null.
                        profileJson.add("avatar", photoElement.get("url"));
                        profileJson.add("avatar_small", photoElement.get("url_small"));
                        break;
                    }
                }
            } catch (Exception e) {

            }

            LogUtils.dt("CalmeDorAPI", "afterRead: profileJson(a)=" + profileJson);
        }

        @Override
        protected void beforeWrite(ProfileUser source, JsonElement toSerialize) {

        }
    }

    /**
     * Public and static, so code outside a request can parse with the same converters.
     * BooleanAdapter is registered for both boolean and Boolean so primitive and boxed fields read
     * alike, and UNotification uses the adapter nested in its own class.
     */
    public static Gson createGson() {
        return new GsonBuilder().registerTypeAdapterFactory(new ProfileUserTypeAdapterFactory())
                .registerTypeAdapterFactory(new MyUserTypeAdapterFactory())
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapter(UNotification.class, new UNotification.UNotificationAdapter())
                .registerTypeAdapter(boolean.class, new BooleanAdapter())
                .registerTypeAdapter(Boolean.class, new BooleanAdapter())
                .registerTypeAdapter(UserState.class, new UserStateDeserializer())
                .registerTypeAdapter(TimeToRenew.class, new TimeToRenewDeserializer())
                .create();
    }

}
