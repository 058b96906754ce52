/*
 * Robolectric tests of push handling: token registration for FCM, GCM and the Nokia push library,
 * and what the app does with each incoming message type. The token tests run the registration
 * services directly and compare what the server stored with the token the shadowed
 * FirebaseInstanceId or InstanceID handed out. The message tests build a RemoteMessage from a
 * Bundle and feed it to MyGcmListenerService. They then check counters in the preferences, chat
 * rows in the messenger provider, broadcasts, and the notifications posted under given ids.
 * Counters change either way, but notifications appear only after PREF_USER_IS_PUSH is set to 1.
 */
package com.calmedor.android.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.service.MyGcmListenerService;
import com.calmedor.android.app.service.MyInstanceIDListenerService;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.service.PushIntentService;
import com.calmedor.android.app.service.RegistrationIntentService;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.RequestsActivity;
import com.calmedor.android.app.util.PrefUtils;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.nokia.push.PushBaseIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * instrumentedPackages makes Robolectric instrument the Firebase iid classes, which lets this
 * shadow replace their static getInstance and their getToken.
 */
@Config(shadows = PushTest.ShadowFirebaseInstanceId.class, instrumentedPackages = "com.google.firebase.iid")
public class PushTest extends AppTestBase {

    /** Play services hand out the FCM token on a device; on this host the test does. */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        /**
         * Static and not reset between tests; getToken returns it as is, so setting it to null
         * makes the service see no token.
         */
        static String sToken;

        /** Built without its constructor: this host has no FirebaseApp to build it from. */
        @Implementation
        protected static FirebaseInstanceId getInstance() throws Exception {
            // sun.misc.Unsafe.allocateInstance creates the object without running any constructor,
            // and it is reached by reflection because the class is not public API.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object instance = unsafeClass.getMethod("allocateInstance", Class.class)
                    .invoke(field.get(null), FirebaseInstanceId.class);
            // $$robo$init is the initializer Robolectric adds to instrumented classes; calling it
            // attaches the shadow so later calls such as getToken reach this class.
            ReflectionHelpers.callInstanceMethod(instance, "$$robo$init");
            return (FirebaseInstanceId) instance;
        }

        @Implementation
        protected String getToken() {
            return sToken;
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private String pushToken(int userId) {
        synchronized (server.state()) {
            return server.state().user(userId).s("push_token");
        }
    }

    @Test
    public void fcmTokenRefreshSendsTokenButNeverForGuests() throws Exception {
        List<String> requested = new ArrayList<>();
        // Saved so the finally block can put back the JVM-wide default and later tests do not
        // record into this list.
        CookieHandler previous = CookieHandler.getDefault();
        // Every HTTP request asks the cookie handler, so this sees what the app sends.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                // Only the request path is recorded, and the recorder supplies no cookies.
                requested.add(uri.getPath());
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        try {
            ShadowFirebaseInstanceId.sToken = "fcm-token-1";
            Robolectric.buildIntentService(MyInstanceIDListenerService.class).handleIntent();
            // With no session saved, handling the token refresh makes no request at all.
            assertTrue(requested.isEmpty());

            saveSession("email", "clara@example.com", "clara123");
            Robolectric.buildIntentService(MyInstanceIDListenerService.class).handleIntent();
            // Once a session is stored, the token reaches the server for user 1003.
            assertEquals("fcm-token-1", pushToken(1003));

            ShadowFirebaseInstanceId.sToken = null;
            Robolectric.buildIntentService(MyInstanceIDListenerService.class).handleIntent();
            // A null token causes no further request, so the count stays at the single request
            // from the signed-in run.
            assertEquals(1, requested.size());
        } finally {
            CookieHandler.setDefault(previous);
        }
    }

    @Test
    public void gcmRegistrationSendsInstanceIdTokenAndStoresItOnlyWhenAccepted() throws Exception {
        saveSession("email", "clara@example.com", "clara123");
        Robolectric.buildIntentService(RegistrationIntentService.class).handleIntent();
        // Asking InstanceID with the same sender id and scope yields the token the service
        // registered, which should now be both on the server and in the preferences.
        String token = InstanceID.getInstance(app()).getToken(app().getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(token, pushToken(1003));
        assertEquals(token, prefs().getString(PrefUtils.PREF_USER_TOKEN_PUSH, null));

        // The stored token is cleared and the session is given a wrong password, so the rerun can
        // show that nothing is stored when the server does not accept the request.
        prefs().edit().remove(PrefUtils.PREF_USER_TOKEN_PUSH).commit();
        saveSession("email", "clara@example.com", "stale");
        Robolectric.buildIntentService(RegistrationIntentService.class).handleIntent();
        assertNull(prefs().getString(PrefUtils.PREF_USER_TOKEN_PUSH, null));
    }

    @Test
    public void nokiaRegistrationGoesToServerThroughQuietUserUpdate() {
        saveSession("vk", "vk_boris", "tok_boris");
        Intent failed = new Intent(PushBaseIntentService.ACTION_REGISTRATION)
                .putExtra(PushBaseIntentService.EXTRA_ERROR, "PHONE_REGISTRATION_ERROR");
        // A registration intent that carries an error starts no server operation.
        Robolectric.buildIntentService(PushIntentService.class, failed).handleIntent();
        assertNull(nextStartedService(OperationIntentService.class));

        Intent registered = new Intent(PushBaseIntentService.ACTION_REGISTRATION)
                .putExtra(PushBaseIntentService.EXTRA_REGISTRATION_ID, "nokia-reg-7");
        Robolectric.buildIntentService(PushIntentService.class, registered).handleIntent();
        assertEquals("nokia-reg-7", prefs().getString(PrefUtils.PREF_USER_TOKEN_PUSH, null));
        // The success path saves the id locally but only queues an OperationIntentService; the
        // server sees nothing until that intent is handled next.
        Intent operation = nextStartedService(OperationIntentService.class);
        assertNull(pushToken(1002));
        Robolectric.buildIntentService(OperationIntentService.class, operation).handleIntent();
        assertEquals("nokia-reg-7", pushToken(1002));
    }

    // ---------------------------------------------------------------- messages

    private void push(String type, String... keyValues) {
        // Pairs in keyValues become string entries, so an odd count makes the loop throw
        // ArrayIndexOutOfBoundsException; a null type leaves the type key out entirely.
        Bundle bundle = new Bundle();
        bundle.putString("from", "424242");
        if (type != null) bundle.putString("type", type);
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        // The service is only built, not created, and the message goes straight to
        // onMessageReceived.
        Robolectric.buildService(MyGcmListenerService.class).get().onMessageReceived(new RemoteMessage(bundle));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent opens(Notification notification) {
        // A content PendingIntent can hold a stack of intents; the last one is the activity that
        // opens on top.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private static int count(String key) {
        // A default of -1 tells a counter that was never written apart from one set to 0.
        return prefs().getInt(key, -1);
    }

    private static int blocked(int chatId) {
        try (Cursor c = app().getContentResolver().query(MessengerContract.Chats.CONTENT_URI,
                new String[]{"is_blocked"}, "chat_id=?", new String[]{String.valueOf(chatId)}, null)) {
            // The chat row must exist, because an empty cursor makes getInt throw;
            // try-with-resources closes the cursor either way.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void eachPushTypeUpdatesCountersDatabaseAndShowsItsNotification() {
        saveSession("facebook", "fb_anna", "tok_anna");
        // Without this flag at 1 no notification is shown, as the next test shows by leaving it
        // unset.
        prefs().edit().putInt(WMApp.PREF_USER_IS_PUSH, 1).commit();
        ContentValues chat = new ContentValues();
        chat.put("chat_id", 5);
        chat.put("friend_id", 1004);
        chat.put("friend_name", "Dmitry");
        // Chat 5 is stored with friend 1004 so that pushes carrying chat id 5 can be matched to
        // that friend.
        app().getContentResolver().insert(MessengerContract.Chats.CONTENT_URI, chat);

        push("chat", "counter", "3", "value", "5", "title", "Dmitry", "alert", "Hi Anna");
        // The counter field sets the unread chats count directly.
        assertEquals(3, count(WMApp.PREF_USER_NEW_CHATS_COUNT));
        Notification message = notifications().getNotification(1640);
        assertEquals("Hi Anna", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = opens(message);
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        // The push gives only chat id 5, yet the parcel names friend 1004, so the chat is resolved
        // from the stored row.
        assertEquals(1004, ((Chat) open.getParcelableExtra(MessagesActivity.EXTRA_CHAT)).friendId);

        push("block", "value", "5", "alert", "Dmitry blocked you");
        assertEquals(1, blocked(5));
        // The block push also sends an app broadcast naming the friend of chat 5.
        Intent broadcast = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(WMApp.ACTION_USER_BLOCKED, broadcast.getAction());
        assertEquals(1004, broadcast.getIntExtra(WMApp.EXTRA_USER_ID, 0));
        push("unblock", "value", "5");
        assertEquals(0, blocked(5));

        push("requestCalmedor", "counter", "2", "value", "1002", "alert", "Boris wants to meet");
        assertEquals(2, count(WMApp.PREF_USER_REQUESTS_COUNT));
        assertEquals(RequestsActivity.class.getName(),
                opens(notifications().getNotification(1601)).getComponent().getClassName());

        push("photoLike", "value", "1002");
        push("photoLike", "value", "1005");
        assertEquals(2, count(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT));
        // The id is computed from the sender 1002: (1002 + 100) << 5 is 35264, >>> 1 gives 17632,
        // and adding 2 makes 17634.
        int likeId = ((1002 + 100) << 5 >>> 1) + 2;
        assertTrue(notifications().getNotification(likeId) != null);
        push("photoDislike", "value", "1002");
        // A dislike from the same sender lowers the count to 1 and cancels that sender's like
        // notification.
        assertEquals(1, count(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT));
        assertNull(notifications().getNotification(likeId));

        push("visitor", "value", "1002");
        push("visitor", "value", "1004");
        assertEquals(2, count(WMApp.PREF_USER_NEW_VISITORS_COUNT));
        // Two visitors share one notification, whose info text carries the count.
        assertEquals("2", String.valueOf(notifications().getNotification(1624).extras.getCharSequence(Notification.EXTRA_INFO_TEXT)));

        push("common", "alert", "News for you");
        assertEquals(BrowseActivity.class.getName(), opens(notifications().getNotification(8)).getComponent().getClassName());
        push("newGift", "alert", "A gift for you");
        assertTrue(notifications().getNotification(1672) != null);
        push("survey");
        // A survey push carries no alert text, yet it still posts a notification.
        assertTrue(notifications().getNotification(1688) != null);
    }

    @Test
    public void switchedOffOrBrokenPushesShowNothing() {
        saveSession("facebook", "fb_anna", "tok_anna");
        // With the push flag unset and a counter that is not a number, the visitors count still
        // ends at 1.
        push("visitor", "counter", "x");
        assertEquals(1, count(WMApp.PREF_USER_NEW_VISITORS_COUNT));
        push("chat", "counter", "4", "alert", "Hi");
        assertEquals(4, count(WMApp.PREF_USER_NEW_CHATS_COUNT));
        // The counters were written, but no notification was posted while the flag was unset.
        assertEquals(0, notifications().size());

        prefs().edit().putInt(WMApp.PREF_USER_IS_PUSH, 1).commit();
        // Each of the following posts nothing: a push without a type, a dislike with no earlier
        // like, a common push without alert text, and an unknown type.
        push(null, "counter", "9", "alert", "no type");
        push("photoDislike", "value", "1002");
        push("common");
        push("somethingNew", "alert", "unknown");
        assertEquals(0, notifications().size());
        // The notifications counter was never written, so the dislike did not count down from a
        // missing value.
        assertEquals(-1, count(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT));
    }

    @Test
    public void eachMatchNotificationOpensItsOwnChat() {
        saveSession("facebook", "fb_anna", "tok_anna");
        prefs().edit().putInt(WMApp.PREF_USER_IS_PUSH, 1).commit();
        for (int i = 0; i < 2; i++) {
            ContentValues chat = new ContentValues();
            chat.put("chat_id", 5 + i);
            chat.put("friend_id", 1004 + i);
            // Chats 5 and 6 belong to friends 1004 and 1005.
            app().getContentResolver().insert(MessengerContract.Chats.CONTENT_URI, chat);
        }

        push("calmedor", "value", "5", "title", "Dmitry", "alert", "A match");
        push("calmedor", "value", "6", "title", "Elena", "alert", "A match");
        // The id comes from the chat id: (5 + 100) << 5 is 3360, >>> 1 gives 1680, and adding 4
        // makes 1684.
        Notification first = notifications().getNotification(((5 + 100) << 5 >>> 1) + 4);
        // The first notification still opens friend 1004's chat, so the second push did not
        // replace its intent.
        assertEquals(1004, ((Chat) opens(first).getParcelableExtra(MessagesActivity.EXTRA_CHAT)).friendId);
    }
}
