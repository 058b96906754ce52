package com.calmedor.android.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.ui.BaseActivity;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.OpenRequestActivity;
import com.calmedor.android.app.ui.RequestsActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestsTest extends AppTestBase {

    /** Signs in as a seed user and opens the screen as its drawer item does. */
    static <T extends Activity> T open(Class<T> screen, String type, String id, String token, int userId) {
        saveSession(type, id, token);
        prefs().edit().putInt(WMApp.PREF_USER_ID, userId).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(BaseActivity.EXTRA_IS_NAVDRAWER_ITEM, true);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lays the list out and returns the row whose name text contains the given text. */
    static View row(RecyclerView list, String name) {
        list.setItemAnimator(null);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_name);
            if (text != null && text.getText().toString().contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private boolean hasInterest(int from, int to) {
        synchronized (server.state()) {
            return server.state().interest(from, to) != null;
        }
    }

    @Test
    public void acceptOpensChatAndRejectRemovesRequest() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT " + t); e.printStackTrace(System.out); });
        org.robolectric.shadows.ShadowLog.stream = System.out;
        synchronized (server.state()) {
            server.state().user(1001).reqUntil = server.state().now() + Store.DAY;
        }
        RequestsActivity activity = open(RequestsActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("opened requests", () -> row(list, "Boris") != null && row(list, "Fedor") != null);

        row(list, "Boris").findViewById(R.id.button_accept).performClick();
        waitFor("match", () -> !hasInterest(1002, 1001));
        Store.Chat chat = server.state().chatBetween(1001, 1002);
        assertNotNull(chat);
        View dialog = dialog(activity, "acceptDialog1002").getView();
        try { waitFor("chat offered", () -> dialog.findViewById(R.id.button_open_chat).getVisibility() == View.VISIBLE); } finally {
            System.out.println("DBG toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " frag=" + dialog(activity, "acceptDialog1002") + " view=" + dialog(activity, "acceptDialog1002").getView() + " " + dialog);
        }
        dialog.findViewById(R.id.button_open_chat).performClick();
        Intent next = nextStartedActivity(activity);
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(chat.id, ((Chat) next.getParcelableExtra(BaseActivity.EXTRA_CHAT)).id);
        assertNull(row(list, "Boris"));

        row(list, "Fedor").findViewById(R.id.button_reject).performClick();
        waitFor("reject dialog", () -> dialog(activity, "rejectDialog1006") != null);
        dialog(activity, "rejectDialog1006").getView().findViewById(R.id.button_reject).performClick();
        waitFor("rejected", () -> !hasInterest(1006, 1001));
        assertNull(row(list, "Fedor"));
        assertNull(server.state().chatBetween(1001, 1006));
    }

    @Test
    public void closedRequestsOpenForCoins() throws Exception {
        RequestsActivity activity = open(RequestsActivity.class, "facebook", "fb_anna", "tok_anna", 1001);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor("closed requests", () -> row(list, "26") != null && row(list, "36") != null);
        assertNull(row(list, "Boris"));
        waitFor("butter bar", () -> activity.findViewById(R.id.butter_bar).getVisibility() == View.VISIBLE);

        row(list, "36").performClick();
        Intent intent = nextStartedActivity(activity);
        assertEquals(OpenRequestActivity.class.getName(), intent.getComponent().getClassName());
        OpenRequestActivity pay = Robolectric.buildActivity(OpenRequestActivity.class, intent).setup().get();
        waitFor("payment offered", () -> pay.findViewById(R.id.action_container).getVisibility() == View.VISIBLE);
        pay.findViewById(R.id.action_container).performClick();
        waitFor("paid", () -> server.state().user(1001).balance == 160);
        assertTrue(server.state().user(1001).reqUntil > server.state().now());
        waitFor("requests opened", () -> PrefUtils.getSharedPreferences(pay).getLong(PrefUtils.PREF_REQUESTS_TIME_LEFT, 0) > 0);

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor("names shown", () -> row(list, "Boris") != null && row(list, "Fedor") != null);
    }
}
