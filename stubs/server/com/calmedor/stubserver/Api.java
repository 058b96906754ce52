package com.calmedor.stubserver;

import static com.calmedor.stubserver.Json.o;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import com.calmedor.stubserver.Store.Chat;
import com.calmedor.stubserver.Store.GiftItem;
import com.calmedor.stubserver.Store.GiftRec;
import com.calmedor.stubserver.Store.Interest;
import com.calmedor.stubserver.Store.Msg;
import com.calmedor.stubserver.Store.Note;
import com.calmedor.stubserver.Store.Pack;
import com.calmedor.stubserver.Store.Photo;
import com.calmedor.stubserver.Store.User;
import com.calmedor.stubserver.Store.Visit;
import com.calmedor.stubserver.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** One method per API path; every answer is computed from the {@link Store}. */
final class Api {

    static final int PRICE_VISITORS = 30, PRICE_TOP = 50, PRICE_WANNACHAT = 20, PRICE_WANNAPOWER = 99,
            PRICE_REQUESTS = 40, WANNACHAT_MESSAGES = 3;
    static final Map<String, Integer> WANNAMEETS = Map.of("10", 10, "50", 30, "0", 299);
    static final Map<String, Integer> RATING_PRICES = Map.of("10", 20, "100", 100);
    static final List<String> TEXT = List.of("name", "gender", "birthday", "about", "interests", "job", "company",
            "langs", "country", "city", "purpose", "relationship", "living", "kids", "smoking", "drinking",
            "education", "sexuality", "push_token", "ads_id");
    static final List<String> INTS = List.of("is_push", "is_push_chat", "is_push_calmedor", "is_push_notification",
            "incognito", "wanna_male", "wanna_female", "wanna_age_min", "wanna_age_max", "wanna_distance");
    static final List<String> PARAMS = List.of("purpose", "relationship", "living", "kids", "smoking", "drinking",
            "education", "sexuality");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    static final class Answer {
        int status = 200;
        JsonObject body;
    }

    /** An error answer: code in the envelope (HTTP 401 and 607 also as status). */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonElement data;

        ApiError(int code, JsonElement data) {
            super(String.valueOf(code));
            this.code = code;
            this.data = data;
        }

        ApiError(int code) {
            this(code, null);
        }
    }

    private final Store st;
    private final Map<String, Function<Req, JsonObject>> routes = new HashMap<>();
    private final Random random = new Random();

    Api(Store st) {
        this.st = st;
        on(this::v4User, "/v4/user");
        on(this::myProfile, "/v6/user");
        on(this::update, "/v6/user/update");
        on(r -> logout(r, false), "/v6/user/logout");
        on(r -> logout(r, true), "/v6/user/delete");
        on(this::resendEmail, "/v6/user/resendEmail");
        on(this::verifyEmail, "/v6/user/verifyEmail");
        on(this::emailRegister, "/v6/user/emailRegister");
        on(this::emailLogin, "/v6/user/emailLogin");
        on(this::smsCode, "/v6/user/smsCode");
        on(this::smsLogin, "/v6/user/smsLogin");
        on(this::location, "/v6/user/location");
        on(this::confirmProfile, "/v6/user/confirmProfile");
        on(this::getUser, "/v6/user/getUser");
        on(this::photoUpload, "/v6/user/photoUpload");
        on(this::photoDelete, "/v6/user/photoDelete");
        on(this::setAvatar, "/v6/user/setAvatar");
        on(r -> photoLike(r, true), "/v6/user/photoLike");
        on(r -> photoLike(r, false), "/v6/user/photoDislike");
        on(this::notifications, "/v6/user/getNotifications");
        on(this::rateApp, "/v6/user/rateApp");
        on(this::showRatePopup, "/v6/user/showRatePopup");
        on(this::report, "/v6/user/report");
        on(this::browse, "/v6/surf/browse", "/v4/surf/browse");
        on(this::nearby, "/v6/surf/nearby", "/v4/surf/nearby");
        on(this::topline, "/v6/surf/topline", "/v4/surf/topline");
        on(this::seen, "/v6/surf/seen");
        on(this::seenTop, "/v6/surf/seenTop");
        on(r -> requests(r, true), "/v6/surf/requests", "/v4/surf/requests");
        on(r -> requests(r, false), "/v6/surf/outgoingRequests", "/v4/surf/outgoingRequests");
        on(this::visitors, "/v6/surf/getVisitors", "/v4/surf/getVisitors");
        on(this::meet, "/v6/surf/calmedor", "/v4/surf/calmedor", "/v4/surf/sendInterest");
        on(this::cancelMeet, "/v6/surf/cancelMeet", "/v4/surf/cancelMeet", "/v4/surf/cancelInterest");
        on(this::accept, "/v6/surf/acceptRequest", "/v4/surf/acceptRequest");
        on(this::reject, "/v6/surf/rejectRequest", "/v4/surf/rejectRequest");
        on(this::messenger, "/v6/messenger");
        on(this::getChat, "/v6/messenger/getChat");
        on(this::send, "/v6/messenger/send");
        on(r -> block(r, true), "/v6/messenger/blockUser");
        on(r -> block(r, false), "/v6/messenger/unblockUser");
        on(this::clearChat, "/v6/messenger/clearChat");
        on(this::stickers, "/v6/messenger/getStickers", "/v4/messenger/getStickers");
        on(r -> addStickers(r, true), "/v6/messenger/addStickers");
        on(r -> addStickers(r, false), "/v6/messenger/removeStickers");
        on(r -> {
            auth(r);
            return ok(r, prices());
        }, "/v6/billing/getPrices");
        on(this::openRequests, "/v6/billing/openRequests");
        on(this::wannaChat, "/v6/billing/wannachat");
        on(this::addToTop, "/v6/billing/addToTop", "/v6/billing/buyPopular");
        on(this::buyRating, "/v6/billing/buyRating");
        on(this::buyWannaPower, "/v6/billing/buyWannaPower");
        on(this::topUpWannaMeets, "/v6/billing/topUpWannaMeets");
        on(r -> verify(r, false), "/v6/billing/verifyPurchase");
        on(r -> verify(r, true), "/v6/billing/verifySubscription");
        on(this::giftConfig, "/v6/gift/config");
        on(this::giftSend, "/v6/gift/send");
        on(this::giftList, "/v6/gift/list");
        on(this::giftGet, "/v6/gift/get");
        on(this::giftChat, "/v6/gift/chat");
        on(this::giftDelete, "/v6/gift/delete");
        on(this::rating, "/v6/rating");
        on(this::feedback, "/v6/feedback/send");
        on(r -> {
            auth(r);
            return ok(r, o("android", st.appVersion, "ios", st.appVersion));
        }, "/v6/app/version");
        on(this::config, "/v6/app/config");
    }

    private void on(Function<Req, JsonObject> handler, String... paths) {
        for (String p : paths) routes.put(p, handler);
    }

    Answer call(Req r) {
        Answer a = new Answer();
        Function<Req, JsonObject> h = routes.get(r.path);
        try {
            if (h == null) {
                a.status = 404;
                throw new ApiError(404);
            }
            a.body = h.apply(r);
        } catch (ApiError e) {
            if (e.code == 401 || e.code == 607) a.status = e.code;
            a.body = o("result", "error", "message", String.valueOf(e.code), "code", e.code, "data", e.data);
            if (r.user != null && e.code != 401) state(r, a.body);
        }
        return a;
    }

    // ---------------------------------------------------------------- envelopes and auth

    private JsonObject ok(Req r, Object data) {
        return env(r, "success", "", data);
    }

    private JsonObject env(Req r, String result, String message, Object data) {
        return state(r, o("result", result, "message", message, "data", data));
    }

    private JsonObject state(Req r, JsonObject o) {
        if (r.user != null) {
            o.add("user_state", userState(r.user));
            o.addProperty("balance", r.user.balance);
        }
        return o;
    }

    /** The signed-in user, or null for a guest; 401 for unknown credentials. */
    private User auth(Req r) {
        String type = r.s("auth_type");
        if (type == null || type.isEmpty() || "guest".equals(type)) return null;
        User u = st.byAuth(type, String.valueOf(r.s("auth_id")));
        if (u == null || !Objects.equals(u.authToken, r.s("auth_token"))) throw new ApiError(401);
        u.lastSeen = st.now();
        r.user = u;
        return u;
    }

    private User me(Req r) {
        User u = auth(r);
        if (u == null) throw new ApiError(401);
        return u;
    }

    private User target(Req r, String... keys) {
        for (String k : keys) {
            User u = st.user(r.i(k, 0));
            if (u != null) return u;
        }
        throw new ApiError(404);
    }

    private void verified(User u) {
        if (!u.emailVerified) throw new ApiError(606);
    }

    private void pay(User u, int price) {
        if (u.balance < price) throw new ApiError(511);
        u.balance -= price;
    }

    private long left(long until) {
        return Math.max(0, until - st.now());
    }

    // ---------------------------------------------------------------- JSON of the models

    private JsonObject userState(User u) {
        renew(u);
        int unreadChats = 0;
        for (Chat c : st.chats) if ((c.a == u.id || c.b == u.id) && unread(c, u) > 0) unreadChats++;
        return o("balance", u.balance,
                "request", st.interests.stream().filter(i -> i.to == u.id && !i.viewed && st.user(i.from) != null).count(),
                "message", unreadChats,
                "visitor", st.visits.stream().filter(v -> v.to == u.id && !v.read).count(),
                "notification", st.notes.stream().filter(n -> n.owner == u.id && !n.read).count(),
                "calmedor", st.notes.stream().filter(n -> n.owner == u.id && !n.read && "match".equals(n.type)).count(),
                "is_in_top", left(u.topUntil) > 0 ? 1 : 0, "top_views", u.topViews, "rating", u.rating,
                "is_novice", st.now() - u.created < Store.DAY, "show_rate_popup", u.showRatePopup);
    }

    /** Image path; notifications keep it relative and get the host when listed. */
    static String rel(String name) {
        return "/img/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    static String avatarRel(User u) {
        Photo p = u.avatar();
        return rel(p != null ? p.name : "userpict_" + (u.s("gender") != null ? u.s("gender") : "none") + ".png");
    }

    private String url(Req r, String name) {
        return r.base + rel(name);
    }

    private String avatar(Req r, User u) {
        return r.base + avatarRel(u);
    }

    private String date(long seconds) {
        return seconds <= 0 ? null : DATE.format(Instant.ofEpochSecond(seconds));
    }

    private boolean online(User u) {
        return !u.deleted && st.now() - u.lastSeen < 300;
    }

    private JsonObject surfUser(Req r, User u, User me) {
        Chat c = me == null ? null : st.chatBetween(me.id, u.id);
        return o("id", u.id, "name", u.s("name"), "avatar", avatar(r, u), "avatar_small", avatar(r, u),
                "age", u.age(), "is_wp", left(u.wpUntil) > 0 ? 1 : 0, "is_online", online(u),
                "rating", u.rating, "gender", u.s("gender"), "last_request_time", date(u.lastSeen),
                "distance", distance(r, me, u), "is_deleted", u.deleted ? 1 : 0,
                "isWanted", me != null && st.interest(me.id, u.id) != null ? 1 : 0, "is_chat", c != null ? c.id : 0,
                "photos_count", u.photos.size(), "is_in_top", left(u.topUntil) > 0 ? 1 : 0);
    }

    private JsonObject photo(Req r, Photo p, User me) {
        return o("id", p.id, "is_avatar", p.isAvatar ? 1 : 0, "url", url(r, p.name), "url_small", url(r, p.name),
                "description", p.description, "count_like", p.likes.size(),
                "is_liked", me != null && p.likes.containsKey(me.id) ? 1 : 0);
    }

    private JsonObject profile(Req r, User u, User me) {
        JsonObject o = surfUser(r, u, me);
        for (String k : List.of("country", "city", "langs", "interests", "about", "job", "company")) o.addProperty(k, u.s(k));
        for (String k : PARAMS) o.addProperty(k, u.s(k));
        JsonArray photos = new JsonArray();
        for (Photo p : u.photos) photos.add(photo(r, p, me));
        o.add("photos", photos);
        List<GiftRec> got = new ArrayList<>();
        for (GiftRec g : st.gifts) if (g.to == u.id && !g.deleted) got.add(0, g);
        JsonArray last = new JsonArray();
        for (GiftRec g : got.subList(0, Math.min(3, got.size()))) last.add(giftInfo(r, g, me));
        o.add("gifts", o("items", last, "count", got.size()));
        o.add("lastGifts", last);
        o.addProperty("giftsCount", got.size());
        return o;
    }

    private JsonObject myUser(Req r, User u) {
        JsonObject o = profile(r, u, u);
        o.remove("gifts");
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("age", o("from", u.i("wanna_age_min", 18), "to", u.i("wanna_age_max", 99)));
        List<String> genders = new ArrayList<>();
        if (u.i("wanna_male", 1) != 0) genders.add("male");
        if (u.i("wanna_female", 1) != 0) genders.add("female");
        filter.put("gender", genders);
        for (String k : PARAMS) filter.put(k, csv(u.filter.get(k)));
        filter.put("radius", u.i("wanna_distance", 0));
        filter.put("minAge", 18);
        filter.put("maxAge", 99);
        filter.put("minRadius", 0);
        filter.put("maxRadius", 100);
        o.add("search_filter", Json.t(filter));
        for (String k : INTS) o.addProperty(k, u.i(k, 0));
        for (String k : List.of("birthday", "push_token")) o.addProperty(k, u.s(k));
        long matches = st.chats.stream().filter(c -> (c.a == u.id || c.b == u.id) && c.wcBy == 0).count();
        long sent = st.messages.stream().filter(m -> m.author == u.id).count();
        JsonArray achievements = new JsonArray();
        achievements.add(o("type", "days", "amount", (st.now() - u.created) / Store.DAY, "min", 0, "max", 30));
        achievements.add(o("type", "photo", "amount", u.photos.size(), "min", 0, "max", 5));
        achievements.add(o("type", "about", "amount", u.s("about") == null || u.s("about").isEmpty() ? 0 : 1, "min", 0, "max", 1));
        achievements.add(o("type", "calmedor", "amount", matches, "min", 0, "max", 10));
        achievements.add(o("type", "message", "amount", sent, "min", 0, "max", 100));
        o.add("achievements", achievements);
        o.add("photo_of_the_day", null);
        JsonObject mine = o("email", u.email, "is_developer", u.developer, "app_region", u.s("country"),
                "confirm_profile", u.confirmProfile, "avatar_medium", avatar(r, u), "wp_time_to_renew", left(u.wpUntil),
                "req_time_to_renew", left(u.reqUntil), "is_first_calmedor_sent",
                st.interests.stream().anyMatch(i -> i.from == u.id) || matches > 0 ? 1 : 0,
                "lat", u.lat, "lng", u.lng, "hasNewGifts", st.gifts.stream().anyMatch(g -> g.to == u.id && !g.read && !g.deleted),
                "show_winner_top_popup", false, "bad_photo", false, "prices_version", Store.PRICES_VERSION,
                "is_free_wanna_chat_used", u.freeWannaChatUsed, "phone", u.phone, "email_verified", u.emailVerified,
                "password", u.password);
        mine.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    /** What the app stores at sign-in (WMApi.Self) plus the credentials to use from now on. */
    private JsonObject self(Req r, User u) {
        renew(u);
        return o("userId", u.id, "picture", avatar(r, u), "wama", u.requestsLeft, "surf_representation", u.surfRepresentation,
                "code", "C" + u.id, "auth_type", u.authType, "auth_id", u.authId, "auth_token", u.authToken);
    }

    private JsonObject chat(Req r, Chat c, User me) {
        User f = st.users.get(c.other(me.id));
        Msg last = null;
        for (Msg m : st.messages) if (m.chatId == c.id && !m.deleted) last = m;
        return o("chat_id", c.id, "friend_id", f.id, "last_message_user_id", last != null ? last.author : 0,
                "is_read", unread(c, me) == 0 ? 1 : 0, "is_blocked", c.blockedId != 0 ? 1 : 0, "blocked_id", c.blockedId,
                "is_deleted", c.hiddenFor.contains(me.id) ? 1 : 0, "version", c.version,
                "last_message", last != null ? last.text : "",
                "last_message_timesend", date(last != null ? last.timesend : c.created),
                "friend_avatar", avatar(r, f), "friend_avatar_medium", avatar(r, f), "friend_name", f.s("name"),
                "friend_is_deleted", f.deleted ? 1 : 0, "sticker_id", last != null ? last.stickerId : 0,
                "is_wp", left(f.wpUntil) > 0 ? 1 : 0, "is_wc", c.wcBy != 0 ? 1 : 0, "is_online", online(f),
                "wc_count", c.wcCount);
    }

    private int unread(Chat c, User me) {
        int n = 0;
        for (Msg m : st.messages) if (m.chatId == c.id && m.author != me.id && !m.read && !m.deleted) n++;
        return n;
    }

    private JsonObject message(Msg m) {
        return o("id", m.id, "chat_id", m.chatId, "author_id", m.author, "is_deleted", m.deleted ? 1 : 0,
                "message", m.text, "timesend", date(m.timesend), "timeread", date(m.timeread), "check_id", m.checkId,
                "version", m.version, "is_read", m.read ? 1 : 0, "sticker_id", m.stickerId);
    }

    private JsonObject giftInfo(Req r, GiftRec g, User me) {
        GiftItem item = st.giftItem(g.giftId);
        User from = st.users.get(g.from);
        Chat c = me == null ? null : st.chatBetween(g.from, g.to);
        return o("recordId", g.id, "giftId", g.giftId, "chatId", c != null ? c.id : 0, "image", url(r, item.image),
                "isPremium", item.premium, "time", g.time, "comment", g.comment, "isRead", g.read,
                "sender", o("userId", from.id, "name", from.s("name"), "photo", avatar(r, from)));
    }

    // ---------------------------------------------------------------- accounts

    private void apply(User u, Req r) {
        for (String k : TEXT) if (r.has(k)) u.f.put(k, r.s(k));
        for (String k : INTS) if (r.has(k)) u.n.put(k, r.i(k, 0));
        for (String k : PARAMS) if (r.has("filter_" + k)) u.filter.put(k, r.s("filter_" + k));
        if (r.d("lat") != 0 || r.d("lng") != 0) {
            u.lat = r.d("lat");
            u.lng = r.d("lng");
        }
    }

    /** Social sign-in (create on first use) and the old profile update. */
    private JsonObject v4User(Req r) {
        String type = r.s("auth_type"), id = r.s("auth_id"), token = r.s("auth_token");
        if (type == null || id == null || token == null || "guest".equals(type)) throw new ApiError(401);
        User u = st.byAuth(type, id);
        boolean created = u == null;
        if (created) {
            if ("email".equals(type) || "sms".equals(type)) throw new ApiError(401);
            u = st.newUser(type, id, token);
        } else if ("email".equals(type) || "sms".equals(type)) {
            if (!token.equals(u.authToken)) throw new ApiError(401);
        } else {
            u.authToken = token;
        }
        u.lastSeen = st.now();
        r.user = u;
        apply(u, r);
        if (r.has("email") && u.email == null) u.email = r.s("email");
        JsonObject o = env(r, "success", created ? "register" : "", myUser(r, u));
        self(r, u).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private JsonObject myProfile(Req r) {
        return ok(r, myUser(r, me(r)));
    }

    private JsonObject update(Req r) {
        User u = me(r);
        String email = r.s("email"), password = r.s("password");
        if (email != null) {
            if (u.password != null && !u.password.equals(password)) throw new ApiError(604);
            User other = st.byEmail(email);
            if (other != null && other != u) throw new ApiError(605);
            if (!email.equalsIgnoreCase(u.email)) {
                u.email = email;
                u.emailVerified = false;
                u.emailCode = code();
            }
            if (u.password == null) u.password = password;
            if ("email".equals(u.authType)) {
                u.authId = email;
                u.authToken = u.password;
            }
        } else if (r.has("old_password")) {
            if (!Objects.equals(u.password, r.s("old_password"))) throw new ApiError(604);
            if (password == null || password.isEmpty()) throw new ApiError(400);
            u.password = password;
            if ("email".equals(u.authType)) u.authToken = password;
        }
        apply(u, r);
        return ok(r, myUser(r, u));
    }

    private JsonObject logout(Req r, boolean delete) {
        User u = me(r);
        u.f.remove("push_token");
        if (delete) {
            u.deleted = true;
            st.interests.removeIf(i -> i.from == u.id || i.to == u.id);
        }
        return ok(r, null);
    }

    private String code() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    private JsonObject resendEmail(Req r) {
        User u = me(r);
        if (u.email == null) throw new ApiError(400);
        if (u.emailVerified) return ok(r, null);
        if (u.emailCode == null) u.emailCode = code();
        st.mails.add(u.email);
        return ok(r, o("link", r.base + "/v6/user/verifyEmail?email=" + URLEncoder.encode(u.email, StandardCharsets.UTF_8)
                + "&code=" + u.emailCode));
    }

    /** The link of the verification e-mail. */
    private JsonObject verifyEmail(Req r) {
        User u = st.byEmail(String.valueOf(r.s("email")));
        if (u == null || u.emailCode == null || !u.emailCode.equals(r.s("code"))) throw new ApiError(604);
        u.emailVerified = true;
        u.emailCode = null;
        return ok(r, null);
    }

    private JsonObject emailRegister(Req r) {
        String email = r.s("email"), password = r.s("password");
        if (email == null || !email.contains("@") || password == null || password.length() < 4) throw new ApiError(400);
        if (st.byEmail(email) != null) throw new ApiError(605);
        User u = st.newUser("email", email, password);
        u.email = email;
        u.password = password;
        u.emailVerified = false;
        u.emailCode = code();
        apply(u, r);
        r.user = u;
        return env(r, "success", "register", self(r, u));
    }

    private JsonObject emailLogin(Req r) {
        User u = st.byEmail(String.valueOf(r.s("email")));
        if (u == null || u.password == null || !u.password.equals(r.s("password"))) throw new ApiError(604);
        u.lastSeen = st.now();
        r.user = u;
        return ok(r, self(r, u));
    }

    private JsonObject smsCode(Req r) {
        String phone = r.s("phone");
        if (phone == null || phone.isEmpty()) throw new ApiError(400);
        String code = code();
        st.smsCodes.put(phone, code);
        return ok(r, o("code", code));
    }

    private JsonObject smsLogin(Req r) {
        String phone = r.s("phone"), code = r.s("code");
        if (phone == null || code == null || !code.equals(st.smsCodes.get(phone))) throw new ApiError(604);
        st.smsCodes.remove(phone);
        User u = st.byAuth("sms", phone);
        boolean created = u == null;
        if (created) {
            u = st.newUser("sms", phone, code);
            u.phone = phone;
            apply(u, r);
        }
        u.authToken = code;
        u.lastSeen = st.now();
        r.user = u;
        return env(r, "success", created ? "register" : "", self(r, u));
    }

    private JsonObject location(Req r) {
        User u = me(r);
        u.lat = r.d("lat");
        u.lng = r.d("lng");
        if (r.has("country")) u.f.put("country", r.s("country"));
        if (r.has("city")) u.f.put("city", r.s("city"));
        return ok(r, null);
    }

    private JsonObject confirmProfile(Req r) {
        User u = me(r);
        apply(u, r);
        u.confirmProfile = false;
        return ok(r, myUser(r, u));
    }

    // ---------------------------------------------------------------- profiles and photos

    private JsonObject getUser(Req r) {
        User me = auth(r);
        User u = st.users.get(r.i("user_id", 0));
        if (u == null) throw new ApiError(404);
        if (me != null && me != u && !u.deleted && !"1".equals(r.s("not_visit")) && me.i("incognito", 0) == 0) {
            st.visit(me.id, u.id);
        }
        return ok(r, profile(r, u, me));
    }

    private Photo ownPhoto(User u, int id) {
        for (Photo p : u.photos) if (p.id == id) return p;
        throw new ApiError(404);
    }

    private void makeAvatar(User u, Photo avatar) {
        for (Photo p : u.photos) p.isAvatar = p == avatar;
    }

    private JsonObject photoUpload(Req r) {
        User u = me(r);
        byte[] bytes = r.files.containsKey("photo") ? r.files.get("photo")
                : r.files.values().stream().findFirst().orElseThrow(() -> new ApiError(400));
        Photo p = st.addPhoto(u, null);
        p.name = "photo_" + p.id + ".jpg";
        p.description = r.s("description");
        st.images.put(p.name, bytes);
        return ok(r, photo(r, p, u));
    }

    private JsonObject photoDelete(Req r) {
        User u = me(r);
        Photo p = ownPhoto(u, r.i("id", 0));
        u.photos.remove(p);
        st.images.remove(p.name);
        if (p.isAvatar && !u.photos.isEmpty()) {
            Photo next = u.photos.get(0);
            for (Photo q : u.photos) if (q.id == r.i("new_avatar_id", -1)) next = q;
            makeAvatar(u, next);
        }
        return ok(r, o("id", p.id));
    }

    private JsonObject setAvatar(Req r) {
        User u = me(r);
        makeAvatar(u, ownPhoto(u, r.i("id", 0)));
        return ok(r, o("id", r.i("id", 0)));
    }

    private JsonObject photoLike(Req r, boolean like) {
        User me = me(r);
        Photo p = st.photo(r.i("photo_id", r.i("id", 0)));
        if (p == null) throw new ApiError(404);
        if (p.owner == me.id) throw new ApiError(400);
        if (like && !p.likes.containsKey(me.id)) {
            p.likes.put(me.id, st.now());
            st.note(p.owner, "like", o("user_id", me.id, "name", me.s("name"), "avatar", avatarRel(me),
                    "photo_id", p.id, "filename", rel(p.name)));
        } else if (!like) {
            p.likes.remove(me.id);
        }
        return ok(r, o("count_like", p.likes.size(), "is_liked", like ? 1 : 0));
    }

    private JsonObject notifications(Req r) {
        User me = me(r);
        List<Note> mine = new ArrayList<>();
        for (Note n : st.notes) if (n.owner == me.id) mine.add(0, n);
        JsonArray list = new JsonArray();
        for (Note n : page(mine, r, 20)) {
            JsonObject o = o("type", n.type, "id", n.id, "date", date(n.time), "is_read", n.read);
            n.extra.entrySet().forEach(e -> o.add(e.getKey(), e.getValue().isJsonPrimitive()
                    && e.getValue().getAsString().startsWith("/img/") ? Json.t(r.base + e.getValue().getAsString()) : e.getValue()));
            list.add(o);
            n.read = true;
        }
        return ok(r, o("count", mine.size(), "list", list));
    }

    private JsonObject rateApp(Req r) {
        User u = me(r);
        u.appRate = r.i("rate", 0);
        u.showRatePopup = false;
        return ok(r, null);
    }

    private JsonObject showRatePopup(Req r) {
        me(r).showRatePopup = false;
        return ok(r, null);
    }

    private JsonObject report(Req r) {
        User me = me(r);
        int friend = r.i("friendId", r.i("friend_id", r.i("user_id", 0)));
        int chat = r.i("chatId", r.i("chat_id", 0));
        String type = r.s("reportType") != null ? r.s("reportType") : r.has("report_type") ? r.s("report_type") : r.s("reason");
        if (st.user(friend) == null && st.chat(chat) == null) throw new ApiError(404);
        st.reports.add(me.id + " " + friend + " " + chat + " " + type);
        return ok(r, null);
    }

    // ---------------------------------------------------------------- discovery

    private static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String v : s.split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    private double[] loc(Req r, User me) {
        if (r.d("lat") != 0 || r.d("lng") != 0) return new double[]{r.d("lat"), r.d("lng")};
        return me != null && (me.lat != 0 || me.lng != 0) ? new double[]{me.lat, me.lng} : null;
    }

    /** Miles between the viewer and the user (the app shows miles * 1.5 as km); 0 when unknown. */
    private int distance(Req r, User me, User u) {
        double[] from = loc(r, me);
        if (from == null || (u.lat == 0 && u.lng == 0) || u == me) return 0;
        double dLat = Math.toRadians(u.lat - from[0]), dLng = Math.toRadians(u.lng - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(u.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        double km = 6371 * 2 * Math.asin(Math.sqrt(h));
        return (int) Math.max(1, Math.round(km / 1.609));
    }

    private boolean inFilter(Req r, User me, User u) {
        int male = r.i("wanna_male", me != null ? me.i("wanna_male", 1) : 1);
        int female = r.i("wanna_female", me != null ? me.i("wanna_female", 1) : 1);
        String g = u.s("gender");
        if ((male != 0 || female != 0) && !(("male".equals(g) && male != 0) || ("female".equals(g) && female != 0))) return false;
        int min = r.i("wanna_age_min", me != null ? me.i("wanna_age_min", 0) : 0);
        int max = r.i("wanna_age_max", me != null ? me.i("wanna_age_max", 0) : 0);
        if ((min > 0 && u.age() < min) || (max > 0 && u.age() > max)) return false;
        int radius = r.i("wanna_distance", me != null ? me.i("wanna_distance", 0) : 0);
        // 150 is the filter's top, "150+": no limit
        if (radius > 0 && radius < 150 && distance(r, me, u) > radius) return false;
        for (String k : PARAMS) {
            List<String> wanted = csv(r.has("filter_" + k) ? r.s("filter_" + k) : me != null ? me.filter.get(k) : null);
            if (!wanted.isEmpty() && !wanted.contains(u.s(k))) return false;
        }
        return true;
    }

    /** Other users the viewer may see, in the filter (or out of it when outOfFilter). */
    private List<User> candidates(Req r, User me, boolean outOfFilter) {
        List<User> out = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u.deleted || u == me || (me != null && st.blocked(me.id, u.id))) continue;
            if (inFilter(r, me, u) != outOfFilter) out.add(u);
        }
        return out;
    }

    private static Set<Integer> ids(String s) {
        Set<Integer> out = new HashSet<>();
        for (String v : csv(s)) {
            try {
                out.add(Integer.parseInt(v));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private <T> List<T> page(List<T> all, Req r, int defaultLimit) {
        int offset = Math.max(0, r.i("offset", 0)), limit = r.i("limit", defaultLimit);
        if (limit <= 0) limit = defaultLimit;
        return offset >= all.size() ? List.of() : all.subList(offset, Math.min(all.size(), offset + limit));
    }

    private JsonArray users(Req r, List<User> list, User me) {
        JsonArray out = new JsonArray();
        for (User u : list) out.add(surfUser(r, u, me));
        return out;
    }

    /** The app sends its search filter only with the surf lists; it is kept as the profile's filter. */
    private void keepFilter(Req r, User me) {
        if (me == null || !r.has("wanna_male")) return;
        for (String k : List.of("wanna_male", "wanna_female", "wanna_age_min", "wanna_age_max", "wanna_distance")) {
            if (r.has(k)) me.n.put(k, r.i(k, 0));
        }
        for (String k : PARAMS) {
            if (r.has("filter_" + k)) me.filter.put(k, r.s("filter_" + k));
            else me.filter.remove(k);
        }
    }

    private JsonObject browse(Req r) {
        User me = auth(r);
        keepFilter(r, me);
        if (r.has("clear_history")) {
            if (me != null) me.seen.clear();
            return ok(r, null);
        }
        Set<Integer> notIn = ids(r.s("not_in"));
        List<User> out = new ArrayList<>();
        int skipped = 0;
        for (User u : candidates(r, me, false)) {
            Chat c = me == null ? null : st.chatBetween(me.id, u.id);
            if (notIn.contains(u.id) || (me != null && (me.seen.contains(u.id) || st.interest(me.id, u.id) != null
                    || (c != null && c.wcBy == 0)))) {
                skipped++;
            } else {
                out.add(u);
            }
        }
        out.sort(Comparator.comparing((User u) -> left(u.topUntil) == 0).thenComparingInt(u -> distance(r, me, u)));
        List<User> page = page(out, r, 20);
        if (skipped > 0 && page.size() < r.i("limit", 20)) r.outHeaders.put("has_not_in", "1");
        return surf(r, me, users(r, page, me));
    }

    private JsonObject nearby(Req r) {
        User me = auth(r);
        keepFilter(r, me);
        List<User> out = candidates(r, me, false);
        out.sort(Comparator.comparingInt(u -> distance(r, me, u)));
        return surf(r, me, users(r, page(out, r, 20), me));
    }

    /** Surf lists tell an e-mail user whose address is not verified yet. */
    private JsonObject surf(Req r, User me, Object data) {
        return env(r, "success", me != null && !me.emailVerified ? "email_not_verified" : "", data);
    }

    private JsonObject topline(Req r) {
        User me = auth(r);
        keepFilter(r, me);
        List<User> out = candidates(r, me, false);
        out.sort(Comparator.comparing((User u) -> left(u.topUntil) == 0).thenComparing(u -> -u.rating));
        return ok(r, users(r, page(out, r, 20), me));
    }

    private JsonObject seen(Req r) {
        User me = auth(r);
        if (me != null && st.user(r.i("user_id", 0)) != null) me.seen.add(r.i("user_id", 0));
        return ok(r, "ok");
    }

    private JsonObject seenTop(Req r) {
        auth(r);
        for (int id : ids(r.s("ids"))) {
            User u = st.user(id);
            if (u != null && left(u.topUntil) > 0) u.topViews++;
        }
        return ok(r, null);
    }

    private boolean opened(User u) {
        return left(u.reqUntil) > 0 || left(u.wpUntil) > 0;
    }

    private JsonObject requests(Req r, boolean incoming) {
        User me = me(r);
        boolean out = "1".equals(r.s("out_of_filter"));
        List<Interest> all = new ArrayList<>();
        int total = 0;
        for (Interest i : st.interests) {
            User u = st.user(incoming ? i.from : i.to);
            if ((incoming ? i.to : i.from) != me.id || u == null) continue;
            total++;
            if (inFilter(r, me, u) != out) all.add(0, i);
        }
        List<Interest> page = page(all, r, 20);
        JsonArray list = new JsonArray();
        for (Interest i : page) {
            JsonObject o = surfUser(r, st.user(incoming ? i.from : i.to), me);
            o.addProperty("request_time", i.time);
            o.addProperty("is_opened", !incoming || opened(me));
            list.add(o);
            if (incoming) i.viewed = true;
        }
        return ok(r, o("hasMore", r.i("offset", 0) + page.size() < all.size(), "requests", list,
                "requests_count", total, "time_to_renew", left(Math.max(me.reqUntil, me.wpUntil))));
    }

    private JsonObject visitors(Req r) {
        User me = me(r);
        boolean out = "1".equals(r.s("out_of_filter"));
        List<Visit> all = new ArrayList<>();
        int total = 0;
        for (Visit v : st.visits) {
            User u = st.user(v.from);
            if (v.to != me.id || u == null) continue;
            total++;
            if (inFilter(r, me, u) != out) all.add(0, v);
        }
        List<Visit> page = page(all, r, 20);
        JsonArray list = new JsonArray();
        for (Visit v : page) {
            User u = st.user(v.from);
            list.add(o("user_id", u.id, "name", u.s("name"), "gender", u.s("gender"), "avatar", avatar(r, u),
                    "date", date(v.time), "last_request_time", date(u.lastSeen), "rating", u.rating,
                    "is_read", v.read, "is_online", online(u)));
            v.read = true;
        }
        // count: all visitors, in and out of the filter (the app then loads the rest with out_of_filter)
        return ok(r, o("visitors", list, "count", total, "hasMore", r.i("offset", 0) + page.size() < all.size()));
    }

    // ---------------------------------------------------------------- interest and matches

    private void renew(User u) {
        if (st.now() >= u.renewAt) {
            u.requestsLeft = Store.DAILY_REQUESTS;
            u.renewAt = st.now() + Store.DAY;
        }
    }

    private JsonObject match(Req r, User me, User u) {
        st.interests.removeIf(i -> (i.from == me.id && i.to == u.id) || (i.from == u.id && i.to == me.id));
        Chat c = st.openChat(me.id, u.id);
        c.wcBy = 0;
        c.wcCount = -1;
        st.note(me.id, "match", o("user_id", u.id, "name", u.s("name"), "avatar", avatarRel(u), "chat_id", c.id));
        st.note(u.id, "match", o("user_id", me.id, "name", me.s("name"), "avatar", avatarRel(me), "chat_id", c.id));
        return env(r, "chat", String.valueOf(c.id), o("chat_id", c.id));
    }

    private JsonObject meet(Req r) {
        User me = me(r);
        User u = target(r, "user_id", "id");
        if (u == me) throw new ApiError(400);
        verified(me);
        if (st.interest(u.id, me.id) != null) return match(r, me, u);
        if (st.interest(me.id, u.id) == null) {
            renew(me);
            if (left(me.wpUntil) == 0 && left(me.unlimitedUntil) == 0) {
                if (me.requestsLeft <= 0) throw new ApiError(607, o("time_to_renew", left(me.renewAt)));
                me.requestsLeft--;
            }
            st.addInterest(me.id, u.id);
        }
        return ok(r, null);
    }

    private JsonObject cancelMeet(Req r) {
        User me = me(r);
        User u = target(r, "user_id", "id");
        st.interests.removeIf(i -> i.from == me.id && i.to == u.id);
        return ok(r, null);
    }

    private JsonObject accept(Req r) {
        User me = me(r);
        User u = target(r, "user_id", "id");
        if (st.interest(u.id, me.id) == null) throw new ApiError(404);
        return match(r, me, u);
    }

    private JsonObject reject(Req r) {
        User me = me(r);
        User u = target(r, "user_id", "id");
        st.interests.removeIf(i -> i.from == u.id && i.to == me.id);
        return ok(r, null);
    }

    // ---------------------------------------------------------------- messenger

    private Chat myChat(Req r, User me) {
        Chat c = st.chat(r.i("chat_id", r.i("chatId", 0)));
        if (c == null && r.has("user_id") && st.user(r.i("user_id", 0)) != null) c = st.chatBetween(me.id, r.i("user_id", 0));
        if (c == null || (c.a != me.id && c.b != me.id)) throw new ApiError(404);
        return c;
    }

    private JsonObject messenger(Req r) {
        User me = me(r);
        long version = r.i("version", 0);
        List<Chat> mine = new ArrayList<>();
        Set<Integer> online = new HashSet<>();
        for (Chat c : st.chats) {
            if (c.a != me.id && c.b != me.id) continue;
            if (c.version >= version) mine.add(c);
            if (online(st.users.get(c.other(me.id)))) online.add(c.other(me.id));
        }
        mine.sort(Comparator.comparingLong((Chat c) -> c.version).reversed());
        JsonArray list = new JsonArray();
        for (Chat c : page(mine, r, 25)) list.add(chat(r, c, me));
        return ok(r, o("chats", list, "online", online));
    }

    private JsonObject getChat(Req r) {
        User me = me(r);
        Chat c = myChat(r, me);
        for (Msg m : st.messages) {
            if (m.chatId == c.id && m.author != me.id && !m.read) {
                m.read = true;
                m.timeread = st.now();
                m.version = c.version = st.nextVersion();
            }
        }
        long version = r.i("version", 0);
        List<Msg> list = new ArrayList<>();
        for (Msg m : st.messages) if (m.chatId == c.id && (version <= 0 || m.version > version)) list.add(m);
        list.sort(Comparator.comparingLong(m -> m.version));
        int offset = version <= 0 ? Math.max(0, r.i("position", 0)) : 0, limit = Math.max(1, r.i("limit", 25));
        JsonArray out = new JsonArray();
        for (Msg m : list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit))) out.add(message(m));
        JsonObject o = ok(r, out);
        o.addProperty("status", c.blockedId != 0 ? "blocked" : c.wcBy != 0 ? "calmedor" : "chat");
        o.addProperty("is_wc", c.wcBy != 0 ? 1 : 0);
        o.addProperty("blocked_id", c.blockedId);
        o.addProperty("wc_count", c.wcCount);
        return o;
    }

    private JsonObject send(Req r) {
        User me = me(r);
        Chat c = myChat(r, me);
        long checkId = Long.parseLong(r.s("check_id") != null ? r.s("check_id") : "0");
        for (Msg m : st.messages) {
            if (m.chatId == c.id && m.author == me.id && checkId != 0 && m.checkId == checkId) return ok(r, message(m));
        }
        if (c.blockedId != 0) throw new ApiError(403);
        if (st.user(c.other(me.id)) == null) throw new ApiError(404);
        if (c.wcBy == me.id) {
            if (c.wcCount <= 0) throw new ApiError(608);
            c.wcCount--;
        } else if (c.wcBy != 0) {
            c.wcBy = 0;
            c.wcCount = -1;
        }
        String text = r.s("message") != null ? r.s("message") : "";
        return ok(r, message(st.addMessage(c, me.id, text, r.i("sticker_id", 0), checkId)));
    }

    private JsonObject block(Req r, boolean block) {
        User me = me(r);
        Chat c = myChat(r, me);
        // blocked_id names the blocked user, as the app reads it
        if (block) {
            c.blockedId = c.other(me.id);
        } else {
            if (c.blockedId == me.id) throw new ApiError(403);
            c.blockedId = 0;
        }
        c.version = st.nextVersion();
        return ok(r, o("chat_id", c.id, "blocked_id", c.blockedId));
    }

    private JsonObject clearChat(Req r) {
        User me = me(r);
        Chat c = myChat(r, me);
        for (Msg m : st.messages) {
            if (m.chatId == c.id && !m.deleted) {
                m.deleted = true;
                m.version = st.nextVersion();
            }
        }
        c.version = st.nextVersion();
        c.hiddenFor.add(me.id);
        return ok(r, o("chat_id", c.id, "version", c.version));
    }

    private JsonObject stickers(Req r) {
        User me = auth(r);
        JsonArray list = new JsonArray();
        for (Pack p : st.packs) {
            JsonArray stickers = new JsonArray();
            for (int id : p.stickers) stickers.add(o("id", id, "url", url(r, "sticker_" + id + ".png")));
            list.add(o("id", p.id, "name", p.name, "price", p.price, "is_added", me != null && me.packs.contains(p.id) ? 1 : 0,
                    "preview_url", url(r, "pack_" + p.id + ".png"), "stickers", stickers));
        }
        return ok(r, list);
    }

    private JsonObject addStickers(Req r, boolean add) {
        User me = me(r);
        Pack p = st.pack(r.i("group_id", 0));
        if (p == null) throw new ApiError(404);
        if (add && !me.packs.contains(p.id)) {
            pay(me, p.price);
            me.packs.add(p.id);
        } else if (!add) {
            me.packs.remove(p.id);
        }
        return ok(r, null);
    }

    // ---------------------------------------------------------------- coins

    private JsonObject prices() {
        return o("visitorsPrice", PRICE_VISITORS, "topPrice", PRICE_TOP, "wannaChatPrice", PRICE_WANNACHAT,
                "wannaPowerPrice", PRICE_WANNAPOWER, "requestsPrice", PRICE_REQUESTS, "wannameets", WANNAMEETS,
                "ratingPrices", RATING_PRICES);
    }

    private JsonObject openRequests(Req r) {
        User me = me(r);
        verified(me);
        pay(me, PRICE_REQUESTS);
        me.reqUntil = Math.max(me.reqUntil, st.now()) + 7 * Store.DAY;
        return ok(r, o("time_to_renew", left(me.reqUntil)));
    }

    private JsonObject wannaChat(Req r) {
        User me = me(r);
        User u = target(r, "user_id");
        if (u == me) throw new ApiError(400);
        verified(me);
        Chat c = st.chatBetween(me.id, u.id);
        if (c == null) {
            if (me.freeWannaChatUsed) pay(me, PRICE_WANNACHAT);
            me.freeWannaChatUsed = true;
            c = st.openChat(me.id, u.id);
            c.wcBy = me.id;
            c.wcCount = WANNACHAT_MESSAGES;
        } else if (c.hiddenFor.remove(me.id)) {
            c.version = st.nextVersion();
        }
        return ok(r, chat(r, c, me));
    }

    private JsonObject addToTop(Req r) {
        User me = me(r);
        pay(me, PRICE_TOP);
        me.topUntil = Math.max(me.topUntil, st.now()) + Store.DAY;
        return ok(r, o("time_to_renew", left(me.topUntil)));
    }

    private JsonObject buyRating(Req r) {
        User me = me(r);
        Integer price = RATING_PRICES.get(String.valueOf(r.i("amount", 0)));
        if (price == null) throw new ApiError(400);
        pay(me, price);
        me.rating = Math.min(100, me.rating + r.i("amount", 0));
        return ok(r, o("rating", me.rating));
    }

    private JsonObject buyWannaPower(Req r) {
        User me = me(r);
        pay(me, PRICE_WANNAPOWER);
        me.wpUntil = Math.max(me.wpUntil, st.now()) + 7 * Store.DAY;
        return ok(r, o("time_to_renew", left(me.wpUntil)));
    }

    private JsonObject topUpWannaMeets(Req r) {
        User me = me(r);
        String good = String.valueOf(r.s("good_id"));
        String key = good.endsWith("_10") ? "10" : good.endsWith("_50") ? "50" : good.endsWith("_999") ? "0" : null;
        if (key == null) throw new ApiError(400);
        pay(me, WANNAMEETS.get(key));
        renew(me);
        if (key.equals("0")) me.unlimitedUntil = me.renewAt;
        else me.requestsLeft += Integer.parseInt(key);
        return ok(r, o("requests_left", me.requestsLeft));
    }

    /** Store purchase verification: never paid unless a test turned the store hook on. */
    private JsonObject verify(Req r, boolean subscription) {
        User me = me(r);
        String sku = String.valueOf(r.s("sku")), order = r.s("order_id");
        if (!st.purchasesVerified()) throw new ApiError(402);
        if (order == null || !st.usedOrders.add(order)) throw new ApiError(409);
        if (!subscription) {
            if (!sku.startsWith("inapp.coins_")) throw new ApiError(400);
            me.balance += Integer.parseInt(sku.substring("inapp.coins_".length()));
            return ok(r, o("balance", me.balance));
        }
        String period = sku.substring(sku.lastIndexOf('_') + 1);
        long days = switch (period) {
            case "w", "7" -> 7;
            case "m", "31" -> 31;
            case "3m", "93" -> 93;
            case "6m", "186" -> 186;
            case "y", "365" -> 365;
            default -> throw new ApiError(400);
        };
        if (sku.startsWith("inapp.wannapower_subscr_")) {
            me.wpUntil = Math.max(me.wpUntil, st.now()) + days * Store.DAY;
            return ok(r, o("time_to_renew", left(me.wpUntil)));
        }
        if (!sku.startsWith("inapp.visitors_subscr_")) throw new ApiError(400);
        me.reqUntil = Math.max(me.reqUntil, st.now()) + days * Store.DAY;
        return ok(r, o("time_to_renew", left(me.reqUntil)));
    }

    // ---------------------------------------------------------------- gifts

    private JsonObject giftConfig(Req r) {
        auth(r);
        JsonArray config = new JsonArray();
        st.giftCategories.forEach((id, texts) -> {
            JsonArray gifts = new JsonArray();
            for (GiftItem g : st.giftItems) {
                if (g.category == id) {
                    gifts.add(o("giftId", g.id, "image", url(r, g.image), "price", g.price, "isPremium", g.premium, "label", g.label));
                }
            }
            config.add(o("categoryId", id, "label", texts[0], "title", texts[1], "gifts", gifts));
        });
        return ok(r, o("config", config));
    }

    private JsonObject giftSend(Req r) {
        User me = me(r);
        User u = target(r, "receiverId", "receiver_id", "user_id");
        GiftItem item = st.giftItem(r.i("giftId", r.i("gift_id", 0)));
        if (item == null) throw new ApiError(404);
        if (u == me) throw new ApiError(400);
        pay(me, item.price);
        GiftRec g = new GiftRec();
        g.id = st.nextId();
        g.giftId = item.id;
        g.from = me.id;
        g.to = u.id;
        g.time = st.now();
        String comment = r.s("comment");
        if (item.premium && comment != null) g.comment = comment.length() > 140 ? comment.substring(0, 140) : comment;
        st.gifts.add(g);
        st.note(u.id, "gift", o("user_id", me.id, "name", me.s("name"), "avatar", avatarRel(me), "item_id", g.id,
                "item_image", rel(item.image)));
        return ok(r, o("recordId", g.id));
    }

    private GiftRec gift(Req r, User me) {
        for (GiftRec g : st.gifts) {
            if (g.id == r.i("recordId", r.i("record_id", 0)) && !g.deleted && (g.to == me.id || g.from == me.id)) return g;
        }
        throw new ApiError(404);
    }

    private JsonObject giftList(Req r) {
        User me = me(r);
        List<GiftRec> mine = new ArrayList<>();
        for (GiftRec g : st.gifts) if (g.to == me.id && !g.deleted) mine.add(0, g);
        List<GiftRec> page = page(mine, r, 20);
        JsonArray list = new JsonArray();
        for (GiftRec g : page) list.add(giftInfo(r, g, me));
        return ok(r, o("count", mine.size(), "gifts", list, "hasMore", r.i("offset", 0) + page.size() < mine.size()));
    }

    private JsonObject giftGet(Req r) {
        User me = me(r);
        GiftRec g = gift(r, me);
        if (g.to == me.id) g.read = true;
        return ok(r, giftInfo(r, g, me));
    }

    private JsonObject giftChat(Req r) {
        User me = me(r);
        GiftRec g = gift(r, me);
        int other = g.to == me.id ? g.from : g.to;
        if (st.user(other) == null) throw new ApiError(404);
        Chat c = st.chatBetween(me.id, other);
        if (c == null) c = st.openChat(me.id, other);
        return ok(r, chat(r, c, me));
    }

    private JsonObject giftDelete(Req r) {
        User me = me(r);
        GiftRec g = gift(r, me);
        if (g.to != me.id) throw new ApiError(403);
        g.deleted = true;
        return ok(r, null);
    }

    // ---------------------------------------------------------------- photo of the day, misc

    private JsonObject rating(Req r) {
        User me = auth(r);
        String gender = "female".equals(r.s("gender")) ? "female" : "male";
        long today = st.now() / Store.DAY * Store.DAY;
        List<JsonObject> todayList = ratingList(r, gender, today, today + Store.DAY, false);
        JsonObject mine = null;
        for (JsonObject o : todayList) if (me != null && o.get("user_id").getAsInt() == me.id) mine = o;
        return ok(r, o("me", mine, "yesterday", ratingList(r, gender, today - Store.DAY, today, true).stream().limit(3).toList(),
                "today", todayList.stream().limit(50).toList(), "time_to_renew", today + Store.DAY - st.now()));
    }

    private List<JsonObject> ratingList(Req r, String gender, long from, long to, boolean winners) {
        List<Object[]> scored = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u.deleted || !gender.equals(u.s("gender")) || u.avatar() == null) continue;
            long likes = 0;
            for (Photo p : u.photos) likes += p.likes.values().stream().filter(t -> t >= from && t < to).count();
            if (likes > 0 || !winners) scored.add(new Object[]{u, likes});
        }
        scored.sort(Comparator.comparingLong((Object[] s) -> -(Long) s[1]));
        List<JsonObject> out = new ArrayList<>();
        for (Object[] s : scored) {
            User u = (User) s[0];
            int position = out.size() + 1;
            out.add(o("user_id", u.id, "position", position, "likes", s[1], "name", u.s("name"), "age", u.age(),
                    "photo", avatar(r, u), "winner", winners && position <= 3));
        }
        return out;
    }

    private JsonObject feedback(Req r) {
        User me = auth(r);
        if (r.s("message") == null || r.s("message").isEmpty()) throw new ApiError(400);
        st.feedback.add((me != null ? me.id : 0) + " " + r.s("type") + " " + r.s("message"));
        return ok(r, null);
    }

    /*
     * v6/app/config data (read by util.Config):
     * {"coins":      {"<amount>": {"id": "inapp.coins_<amount>", "amount": N, "saleAmount": N}, ...},
     *  "requests":   {"<period>": {"id": "inapp.visitors_subscr_<days>", "amount": days, "saleAmount": 0}, ...},
     *  "wannapower": {"<period>": {"id": "inapp.wannapower_subscr_<w|m|3m|6m|y>", "amount": days, "saleAmount": 0}, ...},
     *      period keys: week, month, 3months, 6months, year;  saleAmount > 0 only during a sale (amount - saleAmount = bonus)
     *  "sale": {"time_left": seconds, "pattern": url, "image": url} or null,
     *  "share": {"help": {"title", "text", "url"}, "win": {"title", "text", "url"}},
     *  "surf_ads_period": N, "surf_ads_position": N,
     *  "day_photo_bonuses": {"1": coins, "2": coins, "3": coins}}
     */
    private JsonObject config(Req r) {
        auth(r);
        boolean sale = left(st.saleUntil) > 0;
        JsonObject coins = new JsonObject();
        for (int amount : new int[]{100, 300, 550, 1200, 2500}) {
            int bought = sale ? amount * 4 / 5 : 0;
            coins.add(String.valueOf(amount), o("id", "inapp.coins_" + amount, "amount", amount, "saleAmount", bought));
        }
        JsonObject requests = new JsonObject(), power = new JsonObject();
        String[] periods = {"week", "month", "3months", "6months", "year"}, suffixes = {"w", "m", "3m", "6m", "y"};
        int[] days = {7, 31, 93, 186, 365};
        for (int i = 0; i < periods.length; i++) {
            requests.add(periods[i], o("id", "inapp.visitors_subscr_" + days[i], "amount", days[i], "saleAmount", 0));
            power.add(periods[i], o("id", "inapp.wannapower_subscr_" + suffixes[i], "amount", days[i], "saleAmount", 0));
        }
        String link = r.base + "/profile?profile=";
        int id = r.user != null ? r.user.id : 0;
        return ok(r, o("coins", coins, "requests", requests, "wannapower", power,
                "sale", sale ? o("time_left", left(st.saleUntil), "pattern", url(r, "sale_pattern.png"), "image", url(r, "sale_image.png")) : null,
                "share", o("help", o("title", "Photo of the day", "text", "Like my photo for the photo of the day!", "url", link + id),
                        "win", o("title", "Photo of the day", "text", "My photo won the photo of the day!", "url", link + id)),
                "surf_ads_period", 2, "surf_ads_position", 10,
                "day_photo_bonuses", new LinkedHashMap<>(Map.of("1", 50, "2", 30, "3", 10))));
    }
}
