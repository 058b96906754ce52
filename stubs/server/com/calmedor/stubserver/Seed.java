package com.calmedor.stubserver;

import java.util.List;

import com.calmedor.stubserver.Store.Chat;
import com.calmedor.stubserver.Store.GiftItem;
import com.calmedor.stubserver.Store.GiftRec;
import com.calmedor.stubserver.Store.Msg;
import com.calmedor.stubserver.Store.Pack;
import com.calmedor.stubserver.Store.User;

/**
 * The small data set the server starts with. Users get ids 1001..1006 in this order:
 * Anna (facebook fb_anna/tok_anna), Boris (vk vk_boris/tok_boris), Clara (email clara@example.com/clara123),
 * Dmitry (ok ok_dmitry/tok_dmitry), Elena (sms +15550000005/5555), Fedor (email fedor@example.com/fedor123,
 * not verified, 5 coins, a developer). Elena's sign-in opens Nearby, the others' Browse.
 */
final class Seed {

    private Seed() {
    }

    static Store build() {
        Store st = new Store();
        pack(st, 1, "Smiles", 0, 101, 102, 103, 104);
        pack(st, 2, "Hearts", 20, 201, 202, 203);
        st.giftCategories.put(1, new String[]{"Simple", "Simple gifts"});
        st.giftCategories.put(2, new String[]{"Premium", "Premium gifts with a message"});
        gift(st, 1, 1, "gift_rose.png", 5, false, "Rose");
        gift(st, 2, 1, "gift_bear.png", 10, false, "Teddy bear");
        gift(st, 3, 1, "gift_cake.png", 15, false, "Cake");
        gift(st, 4, 2, "gift_ring.png", 50, true, "Ring");
        gift(st, 5, 2, "gift_car.png", 100, true, "Car");

        User anna = user(st, "facebook", "fb_anna", "tok_anna", "Anna", "female", "1995-04-12", 55.7558, 37.6173,
                "purpose", "date", "relationship", "single", "smoking", "no", "education", "degree",
                "about", "I like long walks and good coffee.", "job", "Designer", "city", "Moscow");
        User boris = user(st, "vk", "vk_boris", "tok_boris", "Boris", "male", "1990-08-01", 55.7600, 37.6000,
                "purpose", "chat", "relationship", "single", "drinking", "company", "about", "Cyclist and cook.",
                "city", "Moscow");
        User clara = user(st, "email", "clara@example.com", "clara123", "Clara", "female", "1998-02-20", 55.7300, 37.5900,
                "purpose", "friends", "kids", "someday", "living", "alone", "city", "Moscow");
        User dmitry = user(st, "ok", "ok_dmitry", "tok_dmitry", "Dmitry", "male", "1988-11-05", 55.7000, 37.5000,
                "purpose", "date", "relationship", "single", "smoking", "no", "job", "Engineer", "city", "Moscow");
        User elena = user(st, "sms", "+15550000005", "5555", "Elena", "female", "1992-06-30", 59.9343, 30.3351,
                "purpose", "date", "sexuality", "straight", "city", "Saint Petersburg");
        User fedor = user(st, "email", "fedor@example.com", "fedor123", "Fedor", "male", "2000-01-15", 55.7500, 37.6200,
                "city", "Moscow");
        clara.email = clara.authId;
        clara.password = clara.authToken;
        fedor.email = fedor.authId;
        fedor.password = fedor.authToken;
        fedor.emailVerified = false;
        fedor.emailCode = "4242";
        fedor.balance = 5;
        elena.phone = elena.authId;
        elena.surfRepresentation = 0;
        fedor.developer = true;
        anna.rating = 70;
        boris.rating = 40;
        clara.rating = 55;
        dmitry.rating = 90;
        elena.rating = 85;
        long now = st.now(), day = Store.DAY;
        dmitry.wpUntil = now + 7 * day;
        elena.topUntil = now + day;

        st.addPhoto(anna, "seed_anna_1.png").likes.put(boris.id, now - day);
        st.addPhoto(anna, "seed_anna_2.png").likes.put(dmitry.id, now - 60);
        st.addPhoto(boris, "seed_boris_1.png").likes.put(anna.id, now - 120);
        st.addPhoto(clara, "seed_clara_1.png").likes.put(dmitry.id, now - day);
        st.addPhoto(dmitry, "seed_dmitry_1.png");
        st.addPhoto(dmitry, "seed_dmitry_2.png");
        st.addPhoto(elena, "seed_elena_1.png").likes.put(boris.id, now - 300);

        st.addInterest(boris.id, anna.id);
        st.addInterest(fedor.id, anna.id);
        st.addInterest(dmitry.id, clara.id);
        st.addInterest(elena.id, boris.id);

        Chat chat = st.openChat(anna.id, dmitry.id);
        for (Msg m : List.of(st.addMessage(chat, dmitry.id, "Hi Anna!", 0, 1), st.addMessage(chat, anna.id, "Hello!", 0, 1))) {
            m.read = true;
            m.timeread = now;
        }
        st.addMessage(chat, dmitry.id, "How are you?", 0, 2);

        st.visit(boris.id, anna.id);
        st.visit(clara.id, boris.id);
        st.visit(elena.id, dmitry.id);

        GiftRec g = new GiftRec();
        g.id = st.nextId();
        g.giftId = 1;
        g.from = boris.id;
        g.to = anna.id;
        g.time = now - day;
        st.gifts.add(g);
        st.note(anna.id, "gift", Json.o("user_id", boris.id, "name", "Boris", "avatar", Api.avatarRel(boris),
                "item_id", g.id, "item_image", Api.rel("gift_rose.png")));
        return st;
    }

    private static User user(Store st, String type, String id, String token, String name, String gender,
            String birthday, double lat, double lng, String... fields) {
        User u = st.newUser(type, id, token);
        u.f.put("name", name);
        u.f.put("gender", gender);
        u.f.put("birthday", birthday);
        u.f.put("country", "ru");
        u.f.put("langs", "en,ru");
        for (int i = 0; i < fields.length; i += 2) u.f.put(fields[i], fields[i + 1]);
        u.n.put("wanna_male", "male".equals(gender) ? 0 : 1);
        u.n.put("wanna_female", "male".equals(gender) ? 1 : 0);
        u.lat = lat;
        u.lng = lng;
        u.balance = 200;
        u.created = st.now() - 30 * Store.DAY;
        u.lastSeen = st.now() - ("male".equals(gender) ? 600 : 60);
        return u;
    }

    private static void pack(Store st, int id, String name, int price, int... stickers) {
        Pack p = new Pack();
        p.id = id;
        p.name = name;
        p.price = price;
        for (int s : stickers) p.stickers.add(s);
        st.packs.add(p);
    }

    private static void gift(Store st, int id, int category, String image, int price, boolean premium, String label) {
        GiftItem g = new GiftItem();
        g.id = id;
        g.category = category;
        g.image = image;
        g.price = price;
        g.premium = premium;
        g.label = label;
        st.giftItems.add(g);
    }
}
