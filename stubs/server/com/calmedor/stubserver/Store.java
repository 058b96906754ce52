package com.calmedor.stubserver;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;

/**
 * In-memory state of the stand-in server. Every list is plain and public so tests can read and set
 * it; callers synchronize on the store.
 */
public class Store {

    public static final int DAILY_REQUESTS = 10;
    public static final long DAY = 86400;
    public static final int PRICES_VERSION = 8;

    public static class User {
        public int id;
        public String authType, authId, authToken, email, password, phone, emailCode;
        public boolean emailVerified = true, deleted, freeWannaChatUsed, confirmProfile, showRatePopup;
        /** 1 opens Browse after sign-in, 0 Nearby; a developer sees ids in the lists */
        public int surfRepresentation = 1;
        public boolean developer;
        /** name, gender, birthday (yyyy-MM-dd), about, interests, job, company, langs, country, city,
         *  purpose..sexuality (wire values), push_token, ads_id */
        public final Map<String, String> f = new HashMap<>();
        /** is_push*, incognito, wanna_male/female/age_min/age_max/distance */
        public final Map<String, Integer> n = new HashMap<>();
        /** filter_purpose.. filter_sexuality: comma-separated wire values */
        public final Map<String, String> filter = new HashMap<>();
        public double lat, lng;
        public int balance, rating, topViews, requestsLeft = DAILY_REQUESTS, appRate;
        public long created, lastSeen, wpUntil, reqUntil, topUntil, renewAt, unlimitedUntil;
        public final Set<Integer> seen = new HashSet<>(), packs = new HashSet<>();
        public final List<Photo> photos = new ArrayList<>();

        public String s(String key) {
            return f.get(key);
        }

        public int i(String key, int def) {
            return n.getOrDefault(key, def);
        }

        public int age() {
            try {
                LocalDate b = LocalDate.parse(f.get("birthday"));
                return b.until(LocalDate.now(ZoneOffset.UTC)).getYears();
            } catch (RuntimeException e) {
                return 0;
            }
        }

        public Photo avatar() {
            for (Photo p : photos) if (p.isAvatar) return p;
            return photos.isEmpty() ? null : photos.get(0);
        }
    }

    public static class Photo {
        public int id, owner;
        public String name, description;
        public boolean isAvatar;
        /** liker id -> time (s) */
        public final Map<Integer, Long> likes = new LinkedHashMap<>();
    }

    public static class Chat {
        public int id, a, b, blockedId, wcBy, wcCount = -1;
        public long version, created;
        public final Set<Integer> hiddenFor = new HashSet<>();

        public int other(int me) {
            return me == a ? b : a;
        }
    }

    public static class Msg {
        public int id, chatId, author, stickerId;
        public String text;
        public long checkId, timesend, timeread, version;
        public boolean read, deleted;
    }

    public static class Interest {
        public int from, to;
        public long time;
        public boolean viewed;
    }

    public static class Visit {
        public int from, to;
        public long time;
        public boolean read;
    }

    public static class Note {
        public int id, owner;
        public String type;
        public long time;
        public boolean read;
        public JsonObject extra = new JsonObject();
    }

    public static class GiftItem {
        public int id, category, price;
        public String image, label;
        public boolean premium;
    }

    public static class GiftRec {
        public int id, giftId, from, to;
        public long time;
        public String comment;
        public boolean read, deleted;
    }

    public static class Pack {
        public int id, price;
        public String name;
        public List<Integer> stickers = new ArrayList<>();
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final List<Chat> chats = new ArrayList<>();
    public final List<Msg> messages = new ArrayList<>();
    public final List<Interest> interests = new ArrayList<>();
    public final List<Visit> visits = new ArrayList<>();
    public final List<Note> notes = new ArrayList<>();
    /** category id -> {label, title} */
    public final Map<Integer, String[]> giftCategories = new LinkedHashMap<>();
    public final List<GiftItem> giftItems = new ArrayList<>();
    public final List<GiftRec> gifts = new ArrayList<>();
    public final List<Pack> packs = new ArrayList<>();
    public final List<String> reports = new ArrayList<>(), feedback = new ArrayList<>();
    /** phone -> last SMS code sent */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** addresses a verification e-mail was sent to */
    public final List<String> mails = new ArrayList<>();
    /** uploaded image bytes by name, served on /img/name */
    public final Map<String, byte[]> images = new HashMap<>();
    public final Set<String> usedOrders = new HashSet<>();
    public String appVersion = "1.0.0";
    /** End of a coin sale (s); none while in the past. */
    public long saleUntil;
    private boolean purchasesVerified;
    private long clockOffset, version, nextId = 1000;

    /** Test hook only: when true, billing verification accepts purchases. Off by default. */
    public void setPurchasesVerified(boolean verified) {
        purchasesVerified = verified;
    }

    public boolean purchasesVerified() {
        return purchasesVerified;
    }

    /** Moves the server clock forward (tests of renewals). */
    public void advance(long seconds) {
        clockOffset += seconds;
    }

    public long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public long nextVersion() {
        return ++version;
    }

    public int nextId() {
        return (int) ++nextId;
    }

    public User user(int id) {
        User u = users.get(id);
        return u == null || u.deleted ? null : u;
    }

    public User byAuth(String type, String id) {
        for (User u : users.values()) {
            if (!u.deleted && type.equals(u.authType) && id.equals(u.authId)) return u;
        }
        return null;
    }

    public User byEmail(String email) {
        for (User u : users.values()) if (!u.deleted && email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    public User newUser(String authType, String authId, String authToken) {
        User u = new User();
        u.id = nextId();
        u.authType = authType;
        u.authId = authId;
        u.authToken = authToken;
        u.created = u.lastSeen = now();
        u.renewAt = now() + DAY;
        u.n.put("is_push", 1);
        u.n.put("is_push_chat", 1);
        u.n.put("is_push_calmedor", 1);
        u.n.put("is_push_notification", 1);
        u.n.put("wanna_male", 1);
        u.n.put("wanna_female", 1);
        u.n.put("wanna_age_min", 18);
        u.n.put("wanna_age_max", 99);
        for (Pack p : packs) if (p.price == 0) u.packs.add(p.id);
        users.put(u.id, u);
        return u;
    }

    public Photo addPhoto(User u, String name) {
        Photo p = new Photo();
        p.id = nextId();
        p.owner = u.id;
        p.name = name;
        p.isAvatar = u.avatar() == null;
        u.photos.add(p);
        return p;
    }

    public Photo photo(int id) {
        for (User u : users.values()) for (Photo p : u.photos) if (p.id == id) return p;
        return null;
    }

    public Chat chat(int id) {
        for (Chat c : chats) if (c.id == id) return c;
        return null;
    }

    public Chat chatBetween(int a, int b) {
        for (Chat c : chats) if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) return c;
        return null;
    }

    /** The chat of the two users, created if missing. */
    public Chat openChat(int a, int b) {
        Chat c = chatBetween(a, b);
        if (c == null) {
            c = new Chat();
            c.id = nextId();
            c.a = a;
            c.b = b;
            c.created = now();
            chats.add(c);
        }
        c.version = nextVersion();
        c.hiddenFor.clear();
        return c;
    }

    public Msg addMessage(Chat c, int author, String text, int stickerId, long checkId) {
        Msg m = new Msg();
        m.id = nextId();
        m.chatId = c.id;
        m.author = author;
        m.text = text;
        m.stickerId = stickerId;
        m.checkId = checkId;
        m.timesend = now();
        m.version = nextVersion();
        messages.add(m);
        c.version = m.version;
        c.hiddenFor.clear();
        return m;
    }

    public Interest interest(int from, int to) {
        for (Interest i : interests) if (i.from == from && i.to == to) return i;
        return null;
    }

    public Interest addInterest(int from, int to) {
        Interest i = interest(from, to);
        if (i == null) {
            i = new Interest();
            i.from = from;
            i.to = to;
            i.time = now();
            interests.add(i);
        }
        return i;
    }

    public void visit(int from, int to) {
        visits.removeIf(v -> v.from == from && v.to == to);
        Visit v = new Visit();
        v.from = from;
        v.to = to;
        v.time = now();
        visits.add(v);
    }

    public Note note(int owner, String type, JsonObject extra) {
        Note nt = new Note();
        nt.id = nextId();
        nt.owner = owner;
        nt.type = type;
        nt.time = now();
        nt.extra = extra;
        notes.add(nt);
        return nt;
    }

    public GiftItem giftItem(int id) {
        for (GiftItem g : giftItems) if (g.id == id) return g;
        return null;
    }

    public Pack pack(int id) {
        for (Pack p : packs) if (p.id == id) return p;
        return null;
    }

    public boolean blocked(int a, int b) {
        Chat c = chatBetween(a, b);
        return c != null && c.blockedId != 0;
    }
}
