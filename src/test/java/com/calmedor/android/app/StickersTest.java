/*
 * Exercises the sticker market and its settings screen against the server's packs, users and
 * balances. A purchase runs through the row's download button and a confirm dialog. After that,
 * the test runs the download service that was started and checks the sticker files and the
 * content-provider rows. A buyer whose balance falls short is sent to the store with nothing
 * charged. Reordering and removal happen in the settings screen, and its result, handed back to
 * the market, fixes the stored order numbers. Server state is read under its lock, while rows are
 * read after a forced measure and layout, because only laid-out list rows exist as children.
 */
package com.calmedor.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.service.DownloadIntentService;
import com.calmedor.android.app.ui.StickerMarketActivity;
import com.calmedor.android.app.ui.StickerSettingsActivity;
import com.calmedor.android.app.ui.StoreActivity;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.calmedor.android.app.ChatsTest.ANNA;
import static com.calmedor.android.app.ChatsTest.count;
import static com.calmedor.android.app.ChatsTest.inTouchMode;
import static com.calmedor.android.app.ChatsTest.longPress;
import static com.calmedor.android.app.ChatsTest.runStartedService;
import static com.calmedor.android.app.MessagesTest.FEDOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StickersTest extends AppTestBase {

    /** The sticker market, opened as the sticker keyboard's market button does. */
    private static StickerMarketActivity openMarket() {
        inTouchMode();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerMarketActivity.class);
        return Robolectric.buildActivity(StickerMarketActivity.class, intent).setup().get();
    }

    /** The pack list of the market (Hearts, id 2, first) or of its settings. */
    private static ListView packList(Activity activity) {
        // The market puts its list in a left pane. The settings screen has no such pane, so the
        // search falls back to the content root.
        View pane = activity.findViewById(R.id.left_pane);
        ListView list = (pane != null ? pane : activity.findViewById(android.R.id.content)).findViewById(android.R.id.list);
        // A ListView creates row children only during layout, so without this measure and layout
        // getChildAt would find no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Taps the download button of a pack row and confirms the purchase. */
    private static void buyPack(StickerMarketActivity activity, int row) {
        ListView list = packList(activity);
        list.getChildAt(row).findViewById(R.id.ib_download).performClick();
        // The confirm dialog appears only after queued main-thread work runs.
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String packPath(int stickerId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MessengerContract.Stickers.CONTENT_URI,
                new String[]{"path"}, "sticker_id=?", new String[]{String.valueOf(stickerId)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void buyingPackForCoinsDownloadsItsStickers() throws Exception {
        saveSession("facebook", "fb_anna", "tok_anna");
        StickerMarketActivity activity = openMarket();
        waitFor("both packs", () -> packList(activity).getAdapter().getCount() == 2);
        assertEquals("Hearts", ((TextView) packList(activity).getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        // Before the purchase, the first row's status shows 20.
        assertEquals("20", ((TextView) packList(activity).getChildAt(0).findViewById(R.id.text_status)).getText().toString());

        buyPack(activity, 0);
        waitFor("the pack bought", () -> {
            synchronized (server.state()) {
                // The wait ends once pack 2 appears in the buyer's server-side packs.
                return server.state().user(ANNA).packs.contains(2);
            }
        });
        // The balance after the purchase is 180.
        assertEquals(180, server.state().user(ANNA).balance);

        // Every started download intent is run, since the filter accepts any intent.
        runStartedService(DownloadIntentService.class, i -> true);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stickers/2");
        // The test waits for the row of sticker 203, the last of the three, and then checks every
        // file and row.
        waitFor("the stickers saved", () -> packPath(203) != null);
        for (int id : new int[]{201, 202, 203}) {
            File png = new File(dir, id + ".png");
            // Each file must be non-empty, and the provider's stored path must equal its absolute
            // path.
            assertTrue(png + " saved", png.length() > 0);
            assertEquals(png.getAbsolutePath(), packPath(id));
        }
        assertEquals(1, count(MessengerContract.StickerPacks.CONTENT_URI, "pack_id=2 AND is_added=1"));
        // Once the pack is shown as installed, its download button is disabled.
        waitFor("the pack shown installed", () -> !packList(activity).getChildAt(0).findViewById(R.id.ib_download).isEnabled());
    }

    @Test
    public void packBeyondTheBalanceOpensTheStore() throws Exception {
        saveSession("email", "fedor@example.com", "fedor123");
        StickerMarketActivity activity = openMarket();
        waitFor("both packs", () -> packList(activity).getAdapter().getCount() == 2);

        buyPack(activity, 0);
        waitFor("the store", () -> {
            // Each poll consumes the next started activity, so the wait keeps going until the
            // store intent comes up.
            Intent next = nextStartedActivity(activity);
            return next != null && StoreActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(activity.getString(R.string.balance_not_enough), ShadowToast.getTextOfLatestToast());
        synchronized (server.state()) {
            assertFalse(server.state().user(FEDOR).packs.contains(2));
            // The balance stays at 5 and the pack is not added.
            assertEquals(5, server.state().user(FEDOR).balance);
        }
        assertEquals(0, count(MessengerContract.StickerPacks.CONTENT_URI, "pack_id=2 AND is_added=1"));
    }

    @Test
    public void settingsReorderAndRemovePacks() throws Exception {
        synchronized (server.state()) {
            // A third pack with a single sticker is added, and the user is given packs 2 and 3
            // before the session starts, so the market lists three packs.
            Store.Pack stars = new Store.Pack();
            stars.id = 3;
            stars.name = "Stars";
            stars.stickers.add(301);
            server.state().packs.add(stars);
            server.state().user(ANNA).packs.addAll(List.of(2, 3));
        }
        saveSession("facebook", "fb_anna", "tok_anna");
        StickerMarketActivity market = openMarket();
        waitFor("the packs", () -> packList(market).getAdapter().getCount() == 3);
        shadowOf(market).clickMenuItem(R.id.action_edit);
        Intent edit = nextStartedActivity(market);
        assertEquals(StickerSettingsActivity.class.getName(), edit.getComponent().getClassName());

        StickerSettingsActivity settings = Robolectric.buildActivity(StickerSettingsActivity.class, edit).setup().get();
        ListView list = packList(settings);
        // Smiles comes first, and removing it below clears pack 1, so Smiles is pack 1.
        assertEquals(List.of("Smiles", "Hearts", "Stars"), names(list));

        // drag Stars to the top
        View stars = list.getChildAt(2);
        // The drag starts at the middle of the Stars row and ends 2 px below the top of the first
        // row.
        int fromY = stars.getTop() + stars.getHeight() / 2, toY = list.getChildAt(0).getTop() + 2;
        list.onTouchEvent(motion(MotionEvent.ACTION_DOWN, fromY));
        // The long press between the down and move events is what starts the drag.
        longPress(list, 2);
        list.onTouchEvent(motion(MotionEvent.ACTION_MOVE, toY));
        list.onTouchEvent(motion(MotionEvent.ACTION_UP, toY));
        assertEquals(List.of("Stars", "Smiles", "Hearts"), names(packList(settings)));

        // remove Smiles
        list.getChildAt(1).findViewById(R.id.ib_download).performClick();
        // The row's button opens a popup, and its first item removes the pack.
        shadowOf(Looper.getMainLooper()).idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a view that contains it.
        ListView items = popup instanceof ListView ? (ListView) popup : popup.findViewById(android.R.id.list);
        items.performItemClick(null, 0, 0);
        assertEquals(List.of("Stars", "Hearts"), names(packList(settings)));
        waitFor("the pack removed on the server", () -> {
            synchronized (server.state()) {
                return !server.state().user(ANNA).packs.contains(1);
            }
        });
        // The local row for pack 1 is kept with is_added=0 rather than deleted.
        assertEquals(1, count(MessengerContract.StickerPacks.CONTENT_URI, "pack_id=1 AND is_added=0"));

        settings.onBackPressed();
        // Back finishes the settings screen, and its result is handed to the market, which stores
        // the new order: Stars at 0, Hearts at 1.
        shadowOf(market).receiveResult(edit, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(1, count(MessengerContract.StickerPacks.CONTENT_URI, "pack_id=3 AND order_number=0"));
        assertEquals(1, count(MessengerContract.StickerPacks.CONTENT_URI, "pack_id=2 AND order_number=1"));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_name)).getText().toString());
        }
        return names;
    }

    private static MotionEvent motion(int action, int y) {
        long now = SystemClock.uptimeMillis();
        // The event sits at x=100 and the given y, with both the down time and the event time set
        // to now and no meta state.
        return MotionEvent.obtain(now, now, action, 100, y, 0);
    }
}
