/*
 * Checks, under Robolectric with native drawing on a 360 by 640 dp xhdpi screen, that the
 * image-only buttons on the browse, profile, request, messaging, sticker, crop, confirm-info and
 * questionnaire screens each carry a readable word. Each test seeds the stub server or prefs,
 * signs in, opens a screen, waits for its data, settles and screenshots it before asserting. art
 * renders a drawable's current state to a bitmap, assertWord finds its dominant colour and counts
 * colour crossings along the middle row, and assertWords adds a visibility check, a height check
 * and a pairwise sameAs check within one call.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;

import com.alsavio.bcrop.ui.CropActivity;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.ConfirmInfoActivity;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.QuestionnaireActivity;
import com.calmedor.android.app.ui.RequestActivity;
import com.calmedor.android.app.ui.RequestListActivity;
import com.calmedor.android.app.ui.RequestPagerActivity;
import com.calmedor.android.app.ui.RequestsActivity;
import com.calmedor.android.app.ui.StickerMarketActivity;
import com.calmedor.android.app.ui.widget.SwipeStackView;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image-only controls show, on their screens as a phone lays them out, a placeholder with a
 * word naming the action, drawn tall enough to read; no image is shared by two actions, and where
 * the code switches images for states each state has its own.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlWordsTest extends SurfTestBase {

    /** A user who has seen the tutorials, so no showcase dims the screen. */
    @Before
    public void tutorialsSeen() {
        // commit writes synchronously, so the value is stored before any activity in the test
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit()
                .putInt("pref_tutorial_progress", -1).commit();
    }

    static Intent drawerItem(Class<?> screen) {
        // Every drawer screen in these tests is opened through this intent, with
        // EXTRA_IS_NAVDRAWER_ITEM set to true.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true);
    }

    /** The drawable a control shows now, drawn at its own size. */
    static Bitmap art(Drawable drawable) {
        assertNotNull(drawable);
        // getCurrent returns the layer chosen for the drawable's present state, so a state list
        // renders the image for its current state and a toggle can be told apart.
        Drawable d = drawable.getCurrent();
        assertTrue("no real size: " + d, d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0);
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // The bounds are saved and put back after drawing, so the view keeps the layout it had
        // before the bitmap was made.
        android.graphics.Rect bounds = d.copyBounds();
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        d.setBounds(bounds);
        return b;
    }

    /**
     * A solid placeholder crosses from its shape colour to another one twice along its middle row at
     * most; a word on a shape crosses at every stroke.
     */
    static void assertWord(String what, Bitmap b) {
        // Counts how often each ARGB value occurs; the size assertion in art guarantees at least
        // one pixel, so the max lookup below always finds an entry.
        Map<Integer, Integer> counts = new HashMap<>();
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) counts.merge(b.getPixel(x, y), 1, Integer::sum);
        }
        // The most frequent colour counts as the shape colour; on a ties the pick depends on
        // HashMap order.
        int shape = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        int crossings = 0;
        boolean wasApart = false;
        for (int x = 0; x < b.getWidth(); x++) {
            // Only the middle row, at height / 2, is scanned, so strokes that miss that row do not
            // count.
            int c = b.getPixel(x, b.getHeight() / 2), d = 0;
            // Adds the absolute differences of the blue, green, red and alpha bytes, giving 0 to
            // 1020; above 240 the pixel counts as apart from the shape colour.
            for (int shift = 0; shift < 32; shift += 8) d += Math.abs((c >>> shift & 0xff) - (shape >>> shift & 0xff));
            // Each change between near and apart counts once. A plain shape on a clear background
            // gives background, shape, background: 2 crossings. A word with four strokes on the
            // shape gives at least 8.
            if (x > 0 && (d > 240) != wasApart) crossings++;
            wasApart = d > 240;
        }
        assertTrue(what + " shows no word", crossings >= 8);
    }

    static void assertWords(Activity a, int... ids) {
        assertWords(a.getWindow().getDecorView(), ids);
    }

    /** Each control is on screen with a word at least 15dp tall, and no two of them share an image. */
    static void assertWords(View root, int... ids) {
        Bitmap[] arts = new Bitmap[ids.length];
        for (int i = 0; i < ids.length; i++) {
            View v = root.findViewById(ids[i]);
            String name = root.getResources().getResourceEntryName(ids[i]);
            // A width of 0 or 1 is rejected as well as a hidden view, so an unlaid-out control
            // fails here.
            assertTrue(name + " not shown", v.isShown() && v.getWidth() > 1);
            // Each id must name an ImageView with a drawable; any other view type fails on this
            // cast.
            arts[i] = art(((ImageView) v).getDrawable());
            float[] matrix = new float[9];
            ((ImageView) v).getImageMatrix().getValues(matrix);
            // The drawable's bounds height times the vertical scale of the image matrix is its
            // drawn height in pixels. For example, 24px bounds at scale 1.5 give 36px.
            float tall = ((ImageView) v).getDrawable().getBounds().height() * matrix[android.graphics.Matrix.MSCALE_Y];
            // At the xhdpi density of 2.0, 15dp is 30px, so the 36px example passes and 24px at
            // scale 1.0 fails.
            assertTrue(name + " drawn " + tall + "px tall", tall >= 15 * v.getResources().getDisplayMetrics().density);
            assertWord(name, arts[i]);
            // sameAs compares pixels, so each control is checked against every earlier one in the
            // same call. Controls in separate calls are not compared.
            for (int j = 0; j < i; j++) assertFalse(name + " shares an image", arts[i].sameAs(arts[j]));
        }
    }

    /** The row of a list as the screen lays it out whose name contains the text. */
    static View shownRow(RecyclerView list, String name) {
        // Only rows the RecyclerView has laid out are searched, not every adapter item. The first
        // row whose tv_name contains the text wins, and null means none is on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView text = list.getChildAt(i).findViewById(R.id.tv_name);
            if (text != null && text.getText().toString().contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void browseAndProfileControlsNameTheirActions() throws Exception {
        addUser("Gala", "female", 25, 1);
        // Signs in with email as user clara and opens the browse screen; the location prompt is
        // answered with "later" before any card shows.
        BrowseActivity browse = launch(BrowseActivity.class, "email", "clara@example.com", "clara123").visible().get();
        answerLocation(browse, R.id.button_later);
        SwipeStackView stack = browse.findViewById(R.id.stack_view);
        // Two cards are expected: the added user Gala and one seeded by the stub server.
        waitFor("cards", () -> stack.getAdapter().getCount() == 2);
        settle();
        screenshot(browse, "words_browse");
        assertWord("drawer toggle", art(((Toolbar) browse.findViewById(R.id.toolbar_actionbar)).getNavigationIcon()));
        assertWords(browse, R.id.btn_browse_skip, R.id.btn_browse_gift);
        // The last child is clicked, paired with adapter position 0 and its item id. This opens
        // the profile overlay whose fab_skip, fab_wm and fab_wc buttons are then checked.
        stack.performItemClick(stack.getChildAt(stack.getChildCount() - 1), 0, stack.getAdapter().getItemId(0));
        settle();
        screenshot(browse, "words_browse_profile");
        assertWords(browse, R.id.fab_skip, R.id.fab_wm, R.id.fab_gift);

        // Re-signs in as Boris (1002), so Anna's profile 1001 is seen by another user and the own
        // profile is Boris's.
        ProfileTest.signIn("vk", "vk_boris", "tok_boris", 1002);
        ProfileActivity anna = PhotoScreensTest.open(ProfileActivity.class, ProfileTest.profileOf(1001));
        waitFor("Anna's profile", () -> ProfileTest.text(anna, R.id.text_name).startsWith("Anna, "));
        settle();
        screenshot(anna, "words_profile");
        assertWords(anna, R.id.fab_gift, R.id.fab_wm, R.id.fab_wc);
        ProfileActivity own = PhotoScreensTest.open(ProfileActivity.class, ProfileTest.ownProfile());
        waitFor("own profile", () -> ProfileTest.text(own, R.id.text_name).startsWith("Boris, "));
        settle();
        screenshot(own, "words_profile_own");
        assertWords(own, R.id.button_change_photo);
    }

    @Test
    public void requestControlsNameTheirActions() throws Exception {
        // Three added male users each get an interest in 1001, so Anna, once signed in, has
        // incoming requests.
        for (String name : new String[]{"Igor", "Oleg", "Pavel"}) {
            int id = addUser(name, "male", 30, 2);
            synchronized (server.state()) {
                server.state().addInterest(id, 1001);
            }
        }
        ProfileTest.signIn("facebook", "fb_anna", "tok_anna", 1001);
        RequestsActivity closed = PhotoScreensTest.open(RequestsActivity.class, drawerItem(RequestsActivity.class));
        // With no reqUntil set yet, the requests screen shows the butter bar, and its close button
        // is checked first.
        waitFor("butter bar", () -> closed.findViewById(R.id.butter_bar).isShown());
        settle();
        screenshot(closed, "words_butter_bar");
        assertWords(closed, R.id.butter_bar_close_button);

        synchronized (server.state()) {
            // Giving 1001 and 1002 a reqUntil a day ahead, with the matching time-left pref, makes
            // the reopened screen list rows instead of the butter bar.
            server.state().user(1001).reqUntil = server.state().now() + Store.DAY;
            server.state().user(1002).reqUntil = server.state().now() + Store.DAY;
        }
        prefs().edit().putLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, Store.DAY).commit();
        RequestsActivity list = PhotoScreensTest.open(RequestsActivity.class, drawerItem(RequestsActivity.class));
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        waitFor("the requests", () -> shownRow(rows, "Boris") != null);
        settle();
        screenshot(list, "words_requests");
        assertWords(shownRow(rows, "Boris"), R.id.button_reject, R.id.button_accept);
        RequestListActivity opened = PhotoScreensTest.open(RequestListActivity.class, drawerItem(RequestListActivity.class));
        RecyclerView openedRows = opened.findViewById(R.id.requests_list);
        // More than two laid-out rows are waited for; the last child's buttons are then checked.
        waitFor("the opened requests", () -> openedRows.getChildCount() > 2);
        settle();
        screenshot(opened, "words_request_list");
        assertWords(openedRows.getChildAt(openedRows.getChildCount() - 1), R.id.button_reject, R.id.button_accept);

        ProfileTest.signIn("vk", "vk_boris", "tok_boris", 1002);
        RequestsActivity boris = PhotoScreensTest.open(RequestsActivity.class, drawerItem(RequestsActivity.class));
        RecyclerView borisRows = boris.findViewById(R.id.recycler_view);
        waitFor("Elena's request", () -> shownRow(borisRows, "Elena") != null);
        shownRow(borisRows, "Elena").performClick();
        // The click on Elena's row starts an activity; its intent opens the pager, and a copy of
        // it redirected to RequestActivity opens the single request.
        Intent pages = nextStartedActivity(boris);
        RequestPagerActivity pager = PhotoScreensTest.open(RequestPagerActivity.class, pages);
        settle();
        screenshot(pager, "words_request_pager");
        assertWords(pager, R.id.fab2, R.id.fab);
        Checkable like = pager.findViewById(R.id.fab);
        Bitmap unchecked = art(((ImageView) like).getDrawable());
        // toggle changes the fab's checked state, so art, through getCurrent, draws the checked
        // image, and that image must differ from the unchecked one.
        like.toggle();
        Bitmap checked = art(((ImageView) like).getDrawable());
        assertWord("checked fab", checked);
        assertFalse("fab states share an image", checked.sameAs(unchecked));
        RequestActivity one = PhotoScreensTest.open(RequestActivity.class, new Intent(pages).setClass(pager, RequestActivity.class));
        settle();
        screenshot(one, "words_request");
        assertWords(one, R.id.fabReject, R.id.fabAccept);
    }

    @Test
    public void messengerStickerCropAndEditorControlsNameTheirActions() throws Exception {
        synchronized (server.state()) {
            // A third pack, Stars, with price 20 and sticker 301, is added so the market lists
            // three rows, and rows 1 and 2 can show differing ib_download images.
            Store.Pack stars = new Store.Pack();
            stars.id = 3;
            stars.name = "Stars";
            stars.price = 20;
            stars.stickers.add(301);
            server.state().packs.add(stars);
        }
        ProfileTest.signIn("facebook", "fb_anna", "tok_anna", 1001);
        // Touch mode is switched on before the messages screen opens.
        ChatsTest.inTouchMode();
        MessagesActivity messages = PhotoScreensTest.open(MessagesActivity.class, drawerItem(MessagesActivity.class));
        ListView chats = ChatsTest.chatList(messages);
        waitFor("the chat row", () -> ChatsTest.rows(chats) == 1);
        screenshot(messages, "words_messages_list");
        assertWord("the drawer button", art(((Toolbar) messages.findViewById(R.id.toolbar_actionbar)).getNavigationIcon()));
        // Data rows start after any list headers, so the first chat's position is the header
        // count.
        int position = chats.getHeaderViewsCount();
        chats.performItemClick(ChatsTest.row(chats, 0), position, chats.getItemIdAtPosition(position));
        // Runs 60 frames of 16ms, about a second. Each frame calls computeScroll by hand, since a
        // draw pass would normally call it, so the sliding layout finishes moving to the chat.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            messages.getSlidingLayout().computeScroll();
        }
        settle();
        screenshot(messages, "words_messages");
        assertWords(messages, R.id.button_smileys, R.id.button_send);
        ImageView smileys = messages.findViewById(R.id.button_smileys);
        // The smileys button's image is captured before and after its click; the open image must
        // show a word and differ from the closed one.
        Bitmap closed = art(smileys.getDrawable());
        smileys.performClick();
        settle();
        screenshot(messages, "words_messages_smileys");
        Bitmap open = art(smileys.getDrawable());
        assertWord("smileys shown", open);
        assertFalse("smileys states share an image", open.sameAs(closed));

        StickerMarketActivity market = PhotoScreensTest.open(StickerMarketActivity.class, new Intent(messages, StickerMarketActivity.class));
        ListView packs = market.findViewById(android.R.id.list);
        waitFor("the packs", () -> packs.getChildCount() == 3);
        settle();
        screenshot(market, "words_stickers");
        assertWords(packs.getChildAt(1), R.id.ib_download);
        assertWords(packs.getChildAt(2), R.id.ib_download);
        // Rows 1 and 2 are compared directly, as separate assertWords calls don't compare across
        // rows.
        assertFalse("installed and to get share an image", art(((ImageView) packs.getChildAt(1).findViewById(R.id.ib_download)).getDrawable())
                .sameAs(art(((ImageView) packs.getChildAt(2).findViewById(R.id.ib_download)).getDrawable())));

        // A blank 64 by 64 JPEG in the cache dir gives the crop screen an input file; the output
        // URI points to cropped.jpg beside it.
        File picture = new File(messages.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CropActivity crop = PhotoScreensTest.open(CropActivity.class, new Intent(messages, CropActivity.class)
                .putExtra("com.alsavio.bcrop.InputUri", Uri.fromFile(picture))
                .putExtra("com.alsavio.bcrop.OutputUri", Uri.fromFile(new File(messages.getCacheDir(), "cropped.jpg"))));
        settle();
        screenshot(crop, "words_crop");
        assertWords(crop, R.id.img_btn_reset, R.id.img_btn_rotate);

        ConfirmInfoActivity confirm = PhotoScreensTest.open(ConfirmInfoActivity.class, new Intent(messages, ConfirmInfoActivity.class));
        screenshot(confirm, "words_confirm_info");
        assertWords(confirm, R.id.img_birthday, R.id.img_gender);

        ProfileTest.signIn("email", "clara@example.com", "clara123", 1003);
        PhotoScreensTest.open(ProfileActivity.class, ProfileTest.ownProfile());
        // Opening Clara's own profile first is waited on until her stored user has photos, so the
        // questionnaire's photo page has one to edit.
        waitFor("own photos", () -> PrefUtils.getUser(messages, null).photos.size() > 0);
        QuestionnaireActivity questionnaire = PhotoScreensTest.open(QuestionnaireActivity.class, new Intent(messages, QuestionnaireActivity.class));
        ((ViewPager) questionnaire.findViewById(R.id.pager_questionnaire)).setCurrentItem(1, false);
        settle();
        screenshot(questionnaire, "words_questionnaire");
        assertWords(questionnaire, R.id.edit_photo);
    }
}
