package com.calmedor.android.app.network;

import com.android.a.i;
import com.android.a.m;
import com.android.a.r;
import com.google.a.f;
import com.google.a.g;
import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.o;
import com.google.a.q;
import com.google.a.s;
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

/**
 * Request whose body is parsed into mResponseType with the configuration from createGson. Decoding
 * and parsing failures come back as error results, never as exceptions.
 */
public class SimpleGsonRequest<T> extends BaseRequest<T> {

    private final Type mResponseType;

    /**
     * Each request builds its own instance through createGson. The field is set before either
     * constructor body runs.
     */
    protected final f mGson = createGson();

    public SimpleGsonRequest(Type responseType, int method, String url, m.b_2<T> listener,
            m.a_2 errorListener) {
        super(method, url, listener, errorListener);

        mResponseType = responseType;
    }

    public SimpleGsonRequest(Type responseType, int method, String url, ResponseListener<T> listener) {
        super(method, url, listener);

        mResponseType = responseType;
    }

    @Override
    protected m<T> parseNetworkResponse(i response) {
        String responseString;
        try {
            responseString = getResponseString(response);
            LogUtils.dt("CalmeDorAPI", "ResponseString: " + responseString);
        } catch (UnsupportedEncodingException ex) {
            // A body that cannot be decoded never reaches the parser; it ends here as an error
            // result.
            return m.a(new r(ex));
        }

        final T parsedResponse;
        // Throwable is caught, not only parse errors, so any failure while mapping the body,
        // including one thrown from the adapters below, is logged and returned as an error.
        try {
            // Parse the response to the given Type (most of the time a BaseResponse<T>)
            parsedResponse = mGson.a(responseString, mResponseType);
        } catch (Throwable ex) {
            LogUtils.et("CalmeDorAPI", "Can't parse JSON.", ex);
            return m.a(new r(ex));
        }

        // The cache entry is derived from the response using the inherited mCacheSoftTtl and
        // mCacheTtl.
        return m.a(parsedResponse, com.android.a.a.f.a(response,
                mCacheSoftTtl,
                mCacheTtl));
    }

    /**
     * Registered for both boolean and Boolean in createGson, so primitive and boxed fields follow
     * the same rules.
     */
    private static class BooleanAdapter implements k<Boolean>, s<Boolean> {
        @Override
        public Boolean deserialize(final l json, final Type typeOfT, final j context) {
            if (json == null) {
                return null;
            }

            try {
                q primitive = json.m();
                if (primitive.o()) {
                    return primitive.f();
                }
                // Zero gives false and any other number gives true, e.g. 1, 2 or -1 all give true.
                return primitive.e() != 0;
            } catch (IllegalStateException | NumberFormatException e) {
                return null;
            }
        }

        @Override
        public l serialize(final Boolean src, final Type typeOfSrc, final com.google.a.r context) {
            // A null source is written as null rather than as an element.
            if (src == null) {
                return null;
            } else {
                return new q(src);
            }
        }
    }

    /**
     * Builds UserState by hand. Each missing counter defaults to 0 and each missing flag to false,
     * so a partial object still yields a full state. A non-object yields null.
     */
    private static class UserStateDeserializer implements k<UserState> {
        @Override
        public UserState deserialize(final l json, final Type typeOfT, final j context) {
            if (!json.h()) {
                return null;
            }

            o object = json.k();
            final UserState state = new UserState();
            l balance = object.b("balance");
            state.balance = balance != null ? balance.e() : 0;
            l isInTop = object.b("is_in_top");
            state.isInTop = isInTop != null ? isInTop.e() : 0;
            l topViews = object.b("top_views");
            state.topViews = topViews != null ? topViews.e() : 0;
            l message = object.b("message");
            state.message = message != null ? message.e() : 0;

            l request = object.b("request");
            state.request = request != null ? request.e() : 0;

            l rating = object.b("rating");
            state.rating = rating != null ? rating.e() : 0;

            l visitor = object.b("visitor");
            state.visitor = visitor != null ? visitor.e() : 0;

            l calmedor = object.b("calmedor");
            state.calmedor = calmedor != null ? calmedor.e() : 0;

            l notification = object.b("notification");
            state.notification = notification != null ? notification.e() : 0;

            l isNovice = object.b("is_novice");
            if (isNovice !=null) {
                // Decoded as boolean.class, which createGson maps to BooleanAdapter, so 0 and 1
                // are accepted here too.
                state.isNovice = context.a(isNovice, boolean.class);
            } else {
                state.isNovice = false;
            }

            l showRatePopup = object.b("show_rate_popup");
            if (showRatePopup != null) {
                state.showRatePopup = context.a(showRatePopup, boolean.class);
            } else {
                state.showRatePopup = false;
            }


            return state;
        }
    }

    /**
     * Only time_to_renew is read. If it is missing, timeLeft is 0; a non-object yields null.
     */
    private static class TimeToRenewDeserializer implements k<TimeToRenew> {
        @Override
        public TimeToRenew deserialize(final l json, final Type typeOfT, final j context) {
            if (!json.h()) {
                return null;
            }

            o object = json.k();
            final TimeToRenew state = new TimeToRenew();

            l balance = object.b("time_to_renew");
            state.timeLeft = balance != null ? balance.d() : 0;

            return state;
        }
    }

    /**
     * Dates are read in three tries, all in UTC: "2015-03-04 10:20:30" first, then "2015-03-04" as
     * midnight UTC, then the numeric fallback.
     */
    private static class DateAdapter implements k<Date>, s<Date> {

        @Override
        public Date deserialize(final l json, final Type typeOfT, final j context) {
            if (json == null) {
                return null;
            }
            // Try date with time first, then date only, then epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // UTC is fixed so the result does not depend on the device time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date;
            try {
                date = sdf.parse(json.b());
            } catch (Exception e) {
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = sdf2.parse(json.b());
                } catch (Exception e2) {
                    // Reached only when both text forms fail. If this read also throws, the
                    // exception ends the parse and parseNetworkResponse returns an error.
                    date = new Date(json.d());
                }
            }
            return date;
        }

        @Override
        public l serialize(final Date src, final Type typeOfSrc, final com.google.a.r context) {
            if (src == null) {
                return null;
            } else {
                // Writes getTime() milliseconds, not the text form, so reading it back relies on
                // the numeric fallback.
                return new q(src.getTime());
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
        protected void afterRead(l deserialized) {
            o myUserJson = deserialized.k();

            try {
                // The value is read before its parent is removed. If either lookup fails, the JSON
                // is left as it came.
                q isWMXAvailable = myUserJson.e("availableInStores").c("calmedorX");
                myUserJson.a("availableInStores");
                myUserJson.a("isWMXAvailable", isWMXAvailable);
            } catch (Exception e) {

            }

            LogUtils.dt("CalmeDorAPI", "afterRead: myUserJson(a)=" + myUserJson);
        }

        @Override
        protected void beforeWrite(MyUser source, l toSerialize) {

        }
    }

    private static class ProfileUserTypeAdapterFactory extends CustomizedTypeAdapterFactory<ProfileUser> {

        ProfileUserTypeAdapterFactory() {
            super(ProfileUser.class);
        }

        @Override
        protected void afterRead(l deserialized) {
            o profileJson = deserialized.k();

            try {
                // gifts {items, count} becomes lastGifts and giftsCount. A failed lookup leaves
                // gifts untouched and does not stop the photo step below.
                o giftsObject = profileJson.e("gifts");
                com.google.a.i lastGifts = giftsObject.d("items");
                q giftsCount = giftsObject.c("count");
                profileJson.a("gifts");
                profileJson.a("lastGifts", lastGifts);
                profileJson.a("giftsCount", giftsCount);

            } catch (Exception e) {

            }

            try {
                Iterator<l> photos = profileJson.d("photos").iterator();
                while (photos.hasNext()) {
                    o photoElement = photos.next().k();
                    // Only is_avatar equal to 1 counts, and the first match wins. With no match,
                    // avatar and avatar_small keep their server values; an exception on any photo
                    // ends the scan.
                    if (photoElement.b("is_avatar").e() == 1) {
                        // Replace avatar fields with the urls of the avatar photo
                        profileJson.a("avatar");
                        profileJson.a("avatar_small");

                        profileJson.a("avatar", photoElement.b("url"));
                        profileJson.a("avatar_small", photoElement.b("url_small"));
                        break;
                    }
                }
            } catch (Exception e) {

            }

            LogUtils.dt("CalmeDorAPI", "afterRead: profileJson(a)=" + profileJson);
        }

        @Override
        protected void beforeWrite(ProfileUser source, l toSerialize) {

        }
    }

    /**
     * Factories are registered first. UserState and TimeToRenew get deserializers only, so they
     * are never written with a custom form.
     */
    public static f createGson() {
        return new g().a(new ProfileUserTypeAdapterFactory())
                .a(new MyUserTypeAdapterFactory())
                .a(Date.class, new DateAdapter())
                .a(UNotification.class, new UNotification.UNotificationAdapter())
                .a(boolean.class, new BooleanAdapter())
                .a(Boolean.class, new BooleanAdapter())
                .a(UserState.class, new UserStateDeserializer())
                .a(TimeToRenew.class, new TimeToRenewDeserializer())
                .a();
    }

}
