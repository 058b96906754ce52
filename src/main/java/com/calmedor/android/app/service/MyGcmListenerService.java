package com.calmedor.android.app.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.util.TypedValue;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.screen.questionnaire.QuestionnaireActivity;
import com.calmedor.android.app.ui.BrowseActivity;
import com.calmedor.android.app.ui.MessageListFragment;
import com.calmedor.android.app.ui.MessagesActivity;
import com.calmedor.android.app.ui.NearbyActivity;
import com.calmedor.android.app.ui.NotificationsActivity;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.ui.RequestPagerActivity;
import com.calmedor.android.app.ui.RequestsActivity;
import com.calmedor.android.app.ui.VisitorsActivity;
import com.calmedor.android.app.util.BitmapUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {

    private static final String TAG = LogUtils.makeLogTag("MyGcmListenerService");

    /**
     * Edge of the big picture in dp. It is converted to pixels for the display at each use.
     */
    private static final int BIG_PICTURE_UNSCALED_SIZE = 256;

    /**
     * Fixed base numbers, always combined with NOTIFICATION_OTHER_MASK. Each kind has a single
     * slot, so a newer notification of that kind replaces the one shown. Block and unblock share
     * NOTIFICATION_BLOCK_ID, so each replaces the other.
     */
    private static final int NOTIFICATION_VISIT_ID = 1;
    private static final int NOTIFICATION_MESSAGE_ID = 2;
    private static final int NOTIFICATION_BLOCK_ID = 3;
    private static final int NOTIFICATION_GIFT_ID = 4;
    private static final int NOTIFICATION_SURVEY_ID = 5;

    /**
     * Each mask is a separate bit below 16, and getOffsetId keeps the low four bits clear. Adding
     * a mask therefore keeps request, like, match and fixed-kind notifications apart even when
     * they share a base number. Example: base 2 gives 1632, so a chat posts as 1640 while a like
     * from user 2 posts as 1634.
     */
    private static final int NOTIFICATION_REQUEST_MASK = 1;
    private static final int NOTIFICATION_LIKE_MASK = 2;
    private static final int NOTIFICATION_MATCH_MASK = 4;
    private static final int NOTIFICATION_OTHER_MASK = 8;

    /**
     * Matched exactly, case included, against the payload's "type" entry, or its "collapse_key"
     * when "type" is absent.
     */
    interface NotificationType {
        String CHAT = "chat";
        String MATCH = "calmedor";
        String BLOCK = "block";
        String UNBLOCK = "unblock";
        String REQUEST = "requestCalmedor";
        String CANCEL = "cancelCalmedor";
        String PHOTO_LIKE = "photoLike";
        String PHOTO_DISLIKE = "photoDislike";
        String VISITOR = "visitor";
        String SURVEY = "survey";
        String COMMON = "common";
        String NEW_GIFT = "newGift";
    }

    /**
     * Types that may post a notification. PHOTO_DISLIKE is left out, so it only adjusts the
     * counter and removes the matching like notification.
     */
    static final String[] VISIBLE_TYPES = {
            NotificationType.CHAT,
            NotificationType.MATCH,
            NotificationType.BLOCK,
            NotificationType.UNBLOCK,
            NotificationType.REQUEST,
            NotificationType.CANCEL,
            NotificationType.PHOTO_LIKE,
            NotificationType.VISITOR,
            NotificationType.SURVEY,
            NotificationType.COMMON,
            NotificationType.NEW_GIFT
    };

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // FirebaseMessagingService calls this on a background thread. When reached from here, the
        // image download and content queries inside handleNotification stay off the main thread.
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        LogUtils.dt(TAG, "Message Received: from = " + from + ", data = " + data);
        // Messages without a data payload are dropped and never reach handleNotification.
        if (data == null || data.isEmpty()) {
            return;
        }
        handleNotification(this, from, data);
    }

    /**
     * Removes the notification the payload refers to without showing anything. Returns false when
     * the payload, its "from" entry or its type is missing or empty.
     */
    public static boolean deleteNotification(Context context, Map<String, String> data) {
        if (data == null) {
            return false;
        }
        // Unlike handleNotification, the sender is read from the payload's own "from" entry.
        String from = data.get("from");
        if (TextUtils.isEmpty(from)) {
            return false;
        }
        String type = null;
        if (data.containsKey("type")) {
            type = data.get("type");
        } else if (data.containsKey("collapse_key")) {
            type = data.get("collapse_key");
        }
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return deleteNotification(context, data, type);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean handleNotification(Context context, String from, Map<String, String> data) {
        if (data == null || TextUtils.isEmpty(from)) {
            return false;
        }
        String type = null;
        if (data.containsKey("type")) {
            type = data.get("type");
        } else if (data.containsKey("collapse_key")) {
            type = data.get("collapse_key");
        }
        if (TextUtils.isEmpty(type)) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Push counts as enabled only when the stored value is exactly 1. A missing value reads as
        // 0 and disables it.
        boolean isPushEnabled = prefs.getInt(WMApp.PREF_USER_IS_PUSH, 0) == 1;

        String strCount = data.get("counter");
        String value = data.get("value");
        LogUtils.dt(TAG, "handleNotification: strCount = " + strCount + ", value = " + value);
        // -1 marks a missing or non-numeric counter. Every branch below treats a negative count as
        // having no server value.
        int count = -1;
        if (!TextUtils.isEmpty(strCount)) {
            try {
                count = Integer.parseInt(strCount);
            } catch (NumberFormatException e) {
                count = -1;
            }
        }


        // Types not listed here leave every counter untouched.
        switch (type) {

            case NotificationType.CHAT:
            case NotificationType.MATCH:
                // Sets the number of new chats
                if (count >= 0) {
                    prefs.edit().putInt(WMApp.PREF_USER_NEW_CHATS_COUNT, count).apply();
                }
                break;

            case NotificationType.REQUEST:
            case NotificationType.CANCEL:
                // Sets the number of new requests
                if (count >= 0) {
                    prefs.edit().putInt(WMApp.PREF_USER_REQUESTS_COUNT, count).apply();
                }
                break;

            case NotificationType.VISITOR:
                // Updates the number of new visitors
                if (count >= 0) {
                    prefs.edit().putInt(WMApp.PREF_USER_NEW_VISITORS_COUNT, count).apply();
                } else {
                    // Without a server count, the local count grows by one per visit.
                    int cnt = prefs.getInt(WMApp.PREF_USER_NEW_VISITORS_COUNT, 0) + 1;
                    prefs.edit().putInt(WMApp.PREF_USER_NEW_VISITORS_COUNT, cnt).apply();
                }
                break;

            case NotificationType.PHOTO_LIKE:
                // Updates the number of new notifications
                if (count >= 0) {
                    prefs.edit().putInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, count).apply();
                } else {
                    int cnt = prefs.getInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, 0) + 1;
                    prefs.edit().putInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, cnt).apply();
                }
                break;

            case NotificationType.PHOTO_DISLIKE:
                // Updates the number of new notifications
                if (count >= 0) {
                    prefs.edit().putInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, count).apply();
                } else {
                    // Without a server count, a dislike takes one away. At zero or below the key
                    // is removed rather than stored, so later reads fall back to their default.
                    int cnt = prefs.getInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, 0) - 1;
                    if (cnt > 0) {
                        prefs.edit().putInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, cnt).apply();
                    } else {
                        prefs.edit().remove(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT).apply();
                    }
                }
                // A dislike cancels the like notification posted for the same value.
                deleteNotification(context, data, type);
                break;
        }

        // Checked only after the counters, so turning push off never stops badges from updating.
        if (!isPushEnabled) {
            return false;
        }

        boolean result = false;
        if (Arrays.asList(VISIBLE_TYPES).contains(type)) {
            // Create a notification and notify with alarm sound and vibration
            result = showNotification(context, data, type);
        }
        return result;
    }

    /**
     * Cancels the notification whose id is derived from the payload's "value" for this type. The
     * id math must stay in step with the matching show method: likes and dislikes use the like
     * mask, requests the request mask and matches the match mask. Always returns true, even when
     * nothing was cancelled.
     */
    public static boolean deleteNotification(Context context, Map<String, String> data, String type) {
        String value = data.get("value");
        int id = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                id = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                id = 0;
            }
        }
        switch (type) {
            case NotificationType.PHOTO_LIKE:
            case NotificationType.PHOTO_DISLIKE:
                // An empty, non-numeric or non-positive value leaves id at 0, and nothing is
                // cancelled.
                if (id > 0) {
                    int notifyId = getOffsetId(id) + NOTIFICATION_LIKE_MASK;
                    NotificationManager nm = (NotificationManager)context.getSystemService
                            (Context.NOTIFICATION_SERVICE);
                    nm.cancel(notifyId);
                }
                break;
            case NotificationType.REQUEST:
                if (id > 0) {
                    int notifyId = getOffsetId(id) + NOTIFICATION_REQUEST_MASK;
                    NotificationManager nm = (NotificationManager)context.getSystemService
                            (Context.NOTIFICATION_SERVICE);
                    nm.cancel(notifyId);
                }
                break;
            case NotificationType.MATCH:
                if (id > 0) {
                    int notifyId = getOffsetId(id) + NOTIFICATION_MATCH_MASK;
                    NotificationManager nm = (NotificationManager)context.getSystemService
                            (Context.NOTIFICATION_SERVICE);
                    nm.cancel(notifyId);
                }
                break;
            case NotificationType.CANCEL:
            case NotificationType.UNBLOCK:
            case NotificationType.VISITOR:
            case NotificationType.SURVEY:
            case NotificationType.NEW_GIFT:
            default:
                break;
        }

        return true;
    }

    /**
     * Put the message into a notification and post it.
     *
     * @return Returns {@code true} if the notification was shown.
     */
    private static boolean showNotification(Context context, Map<String, String> data, String type) {
        LogUtils.dt(TAG, "showNotification: data = " + data);

        String message = data.get("alert");
        String title = data.get("title");
        String strCount = data.get("counter");
        String value = data.get("value");
        String imageUrl = data.get("avatar");

        LogUtils.dt(TAG, "showNotification: type = " + type +
                ", message = " + message +
                ", title = " + title +
                ", count = " + strCount +
                ", value = " + value +
                ", image = " + imageUrl);
        // The content title is always the app name. The payload's "title" only reaches chat and
        // match data as the friend's name. "counter" is shown verbatim as content info unless a
        // type overwrites it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentInfo(TextUtils.isEmpty(strCount) ? "" : strCount)
                .setContentText(!TextUtils.isEmpty(message) ? message : "")
                .setContentTitle(context.getString(R.string.app_name))
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        byte[] rawBitmap = null;
        Bitmap largeIcon = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            // Default avatar URLs are drawn locally from vector drawables instead of being
            // downloaded. "/userpict_male" gets the male image; every other "/userpict_" URL gets
            // the female one.
            if (imageUrl.contains("/userpict_")) {
                // Creates new default image
                Drawable drawable;
                if (imageUrl.contains("/userpict_male")) {
                    // Creates default male image
                    drawable = VectorDrawableCompat.create(context.getResources(), R.drawable
                            .img_default_male, context.getTheme());
                } else {
                    // Creates default female image
                    drawable = VectorDrawableCompat.create(context.getResources(), R.drawable
                            .img_default_female, context.getTheme());
                }
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setBounds(0, 0, size, size);
                    // RGB_565 has no alpha channel, so transparent parts of the vector image come
                    // out black.
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.draw(canvas);
                    largeIcon = bitmap;
                }
            } else {
                // Downloads an image
                rawBitmap = WMApi.downloadImage(imageUrl);
                if (rawBitmap != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, so inSampleSize can shrink the
                    // decode before any pixels are allocated. The second pass decodes the reduced
                    // image.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, size, size);
                    options.inJustDecodeBounds = false;
                    largeIcon = BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);
                    if (largeIcon != null) {
                        // Sampling reduces only by whole factors, so the result is scaled to
                        // exactly size by size, ignoring aspect ratio. createScaledBitmap may
                        // return its input unchanged, so the source is recycled only when a new
                        // bitmap came back.
                        Bitmap temp = Bitmap.createScaledBitmap(largeIcon, size, size, true);
                        if (largeIcon != temp) {
                            largeIcon.recycle();
                        }
                        largeIcon = temp;
                    }
                }
            }
        }

        // Falls back to the app logo when there was no URL, the download or decode failed, or the
        // default drawable could not be created.
        if (largeIcon == null || largeIcon.isRecycled()) {
            // Gets app icon
            Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.img_logo);
            if (drawable != null) {
                drawable = drawable.mutate();
                // The logo is rendered at half its intrinsic size. Example: a 192 by 192 logo
                // gives a 96 by 96 bitmap.
                int width = drawable.getIntrinsicWidth() / 2;
                int height = drawable.getIntrinsicHeight() / 2;
                Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas largeIconCanvas = new Canvas(icon);
                drawable.setBounds(0, 0, largeIconCanvas.getWidth(), largeIconCanvas.getHeight());
                drawable.draw(largeIconCanvas);
                largeIcon = icon;
            }
        }

        builder.setLargeIcon(largeIcon);


        // Every branch except an already open chat leads to true. This includes a post that threw,
        // an empty common or gift message, and CANCEL, which posts nothing.
        switch (type) {
            case NotificationType.CHAT:
                return showChatNotification(context, builder, message, title, value, imageUrl);
            case NotificationType.MATCH:
                showMatchNotification(context, builder, message, title, value, imageUrl, rawBitmap);
                break;
            case NotificationType.BLOCK:
                showBlockNotification(context, builder, message, value);
                break;
            case NotificationType.UNBLOCK:
                showUnblockNotification(context, builder, message, value);
                break;
            case NotificationType.REQUEST:
                showRequestNotification(context, builder, message, value, rawBitmap);
                break;
            case NotificationType.CANCEL:
                showCancelNotification(context, value);
                break;
            case NotificationType.PHOTO_LIKE:
                showPhotoLikeNotification(context, builder, message, value);
                break;
            case NotificationType.VISITOR:
                showVisitNotification(context, builder, message, value, rawBitmap);
                break;
            case NotificationType.SURVEY:
                showSurveyNotification(context, builder, message);
                break;
            case NotificationType.COMMON:
                showCommonNotification(context, builder, message);
                break;
            case NotificationType.NEW_GIFT:
                showNewGiftNotification(context, builder, message);
                break;
            default:
                return false;
        }
        return true;
    }

	/*
	 * NOTIFICATION BUILD METHODS
	 */

    private static boolean showChatNotification(Context context, NotificationCompat.Builder
            builder, String message, String userName, String chatId, String chatImage) {

        // Opens the chat itself when its row exists locally, and the message list otherwise.
        // Returns false without posting when that chat is already open in the right pane of
        // MessagesActivity.
        builder.setSmallIcon(R.drawable.ic_stat_message).setTicker(
                TextUtils.isEmpty(message) ? context.getString(R.string.main_menu_messages) : message);

        Chat chat = null;
        if (!TextUtils.isEmpty(chatId)) {
            int id = 0;
            try {
                id = Integer.parseInt(chatId);
            } catch (NumberFormatException e) {
                // do nothing
            }
            if (id > 0) {
                Uri uri = MessengerContract.Chats.buildChatWithIdUri(chatId);
                Cursor cursor = context.getContentResolver().query(uri,
                        MessengerContract.Chats.ChatsSimpleQuery.PROJECTION,
                        null, null, null);
                if ((cursor != null) && !cursor.isClosed() && cursor.moveToFirst()) {
                    // Column 2 of the simple chat projection is read as the friend's user id. A
                    // row with 0 there is treated like a missing chat.
                    int userId = cursor.getInt(2);
                    if (userId != 0) {
                        chat = new Chat();
                        chat.id = id;
                        chat.friendName = userName;
                        chat.friendAvatar = chatImage;
                        chat.friendAvatarMedium = chatImage;
                        chat.friendId = userId;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Only the chat shown in the right pane counts. The same chat open anywhere else still
        // gets a notification.
        if (chat != null) {
            boolean isOpened = false;
            Activity activity = WMApp.getApp().getCurrentActivity();
            if (activity instanceof MessagesActivity) {
                Fragment fragment = ((MessagesActivity)activity).getRightPane();
                if (fragment instanceof MessageListFragment) {
                    if (fragment.getArguments() != null) {
                        Chat item = (Chat)fragment.getArguments().getParcelable(MessagesActivity.EXTRA_CHAT);
                        if (item != null && item.id == chat.id) {
                            // The chat already is opened
                            isOpened = true;
                        }
                    }
                }
            }
            if (isOpened) {
                LogUtils.dt(TAG, "sendNotification: chat already opened, id=" + chat.id);
                return false;
            }

            Intent chatsIntent = new Intent(context, MessagesActivity.class);
            chatsIntent.putExtra(MessagesActivity.EXTRA_CHAT, chat);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MessagesActivity.class);
            stackBuilder.addNextIntent(chatsIntent);
            PendingIntent chatPendingIntent = stackBuilder.getPendingIntent(
                    getOffsetId(NOTIFICATION_MESSAGE_ID) + NOTIFICATION_OTHER_MASK, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(chatPendingIntent);
        } else {
            Intent chatsIntent = new Intent(context, MessagesActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MessagesActivity.class);
            stackBuilder.addNextIntent(chatsIntent);
            PendingIntent chatPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(chatPendingIntent);
        }
        // All chats share this one id, so each new message replaces the previous chat notification
        // instead of stacking.
        int notifyId = getOffsetId(NOTIFICATION_MESSAGE_ID) + NOTIFICATION_OTHER_MASK;
        try {
            NotificationManager nm = (NotificationManager)context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            // Failures to post are swallowed, and the method still reports success.
            nm.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }
        return true;
    }

    private static void showMatchNotification(Context context, NotificationCompat.Builder
            builder, String message, String userName, String chatId, String chatImage, byte[] rawBitmap) {

        // Uses the same chat lookup as chats, but posts under the chat id with the match mask.
        // deleteNotification can then remove it for the same value.
        builder.setSmallIcon(R.drawable.ic_stat_match)
                .setTicker(!TextUtils.isEmpty(message)
                                ? message
                                : context.getString(R.string.match_title)
                );

        // The big picture style is applied only on API 16 and later. Older devices show just the
        // large icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bitmap bigPicture = null;
            if (rawBitmap != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);
                // 256 dp converted to pixels for the display density. Example: at density 3.0 this
                // is 768 pixels.
                int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        BIG_PICTURE_UNSCALED_SIZE, context.getResources().getDisplayMetrics());
                options.inSampleSize = BitmapUtils.calculateInSampleSize(options, size, size);
                options.inJustDecodeBounds = false;
                bigPicture = BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);
                if (bigPicture != null) {
                    Bitmap temp = Bitmap.createScaledBitmap(bigPicture, size, size, true);
                    if (bigPicture != temp) {
                        bigPicture.recycle();
                    }
                    bigPicture = temp;
                }
            }
            if (bigPicture != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat
                        .BigPictureStyle();
                style.bigPicture(bigPicture);
                style.setSummaryText(message);
                style.setBigContentTitle(context.getString(R.string.app_name));

                // Gets app icon
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.img_logo);
                if (drawable != null) {
                    drawable = drawable.mutate();
                    int width = drawable.getIntrinsicWidth() / 2;
                    int height = drawable.getIntrinsicHeight() / 2;
                    Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas largeIconCanvas = new Canvas(icon);
                    drawable.setBounds(0, 0, largeIconCanvas.getWidth(), largeIconCanvas.getHeight());
                    drawable.draw(largeIconCanvas);
                    // The expanded view shows the logo as its large icon, while the avatar fills
                    // the big picture.
                    style.bigLargeIcon(icon);
                }

                builder.setStyle(style);
            }
        }

        Chat chat = null;
        int id = 0;
        if (!TextUtils.isEmpty(chatId)) {
            try {
                id = Integer.parseInt(chatId);
            } catch (NumberFormatException e) {
                // do nothing
            }
            if (id > 0) {
                Uri uri = MessengerContract.Chats.buildChatWithIdUri(chatId);
                Cursor cursor = context.getContentResolver().query(uri,
                        MessengerContract.Chats.ChatsSimpleQuery.PROJECTION,
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int userId = cursor.getInt(2);
                    if (userId != 0) {
                        chat = new Chat();
                        chat.id = id;
                        chat.friendName = userName;
                        chat.friendAvatar = chatImage;
                        chat.friendAvatarMedium = chatImage;
                        chat.friendId = userId;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (chat != null) {
            Intent chatsIntent = new Intent(context, MessagesActivity.class);
            chatsIntent.putExtra(MessagesActivity.EXTRA_CHAT, chat);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MessagesActivity.class);
            stackBuilder.addNextIntent(chatsIntent);
            PendingIntent chatPendingIntent = stackBuilder.getPendingIntent(
                    getOffsetId(id) + NOTIFICATION_MATCH_MASK, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(chatPendingIntent);
        } else {
            Intent chatsIntent = new Intent(context, MessagesActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MessagesActivity.class);
            stackBuilder.addNextIntent(chatsIntent);
            PendingIntent chatPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(chatPendingIntent);
        }
        // An empty or invalid chat id leaves id at 0. All such matches post as 1604 and replace
        // each other.
        int notifyId = getOffsetId(id) + NOTIFICATION_MATCH_MASK;
        try {
            NotificationManager nm = (NotificationManager)context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            nm.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }
    }

    private static void showBlockNotification(Context context, NotificationCompat.Builder
            builder, String message, String chatId) {

        // Content info is cleared so the raw counter does not appear on a block notice.
        builder.setSmallIcon(R.drawable.ic_stat_block)
                .setTicker(TextUtils.isEmpty(message) ? context.getString(R.string.chat_block) : message)
                .setContentInfo(null);

        // An empty chat id becomes "0" so the lookup below still runs. The broadcast then carries
        // whatever user id the lookup yields, or 0 when no row is found.
        if (TextUtils.isEmpty(chatId)) {
            chatId = "0";
        }

        Intent chatsIntent = new Intent(context, MessagesActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MessagesActivity.class);
        stackBuilder.addNextIntent(chatsIntent);
        PendingIntent chatPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(chatPendingIntent);
        int notifyId = getOffsetId(NOTIFICATION_BLOCK_ID) + NOTIFICATION_OTHER_MASK;
        try {
            NotificationManager nm = (NotificationManager)context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            // Posted before the database update, so the notice appears even when the chat row is
            // missing.
            nm.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }

        int userId = 0;
        Uri uri = MessengerContract.Chats.buildChatWithIdUri(chatId);
        Cursor cursor = context.getContentResolver().query(uri,
                MessengerContract.Chats.ChatsSimpleQuery.PROJECTION,
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            userId = cursor.getInt(2);
            if (userId != 0) {
                ContentValues values = new ContentValues();
                // Stores the blocked friend's id alongside the flag. Only rows whose chat_id
                // equals this value are updated.
                values.put("is_blocked", 1);
                values.put("blocked_id", userId);
                uri = MessengerContract.Chats.CONTENT_URI;
                WMApp.getApp().getContentResolver().update(uri,
                        values, "chat_id=?", new String[]{chatId});
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        Intent updIntent = new Intent(WMApp.ACTION_USER_BLOCKED);
        // setPackage limits the broadcast to receivers inside this app.
        updIntent.setPackage(context.getPackageName());
        updIntent.putExtra(WMApp.EXTRA_USER_ID, userId);
        context.sendBroadcast(updIntent);
    }

    @SuppressWarnings("ConstantConditions")
    private static void showUnblockNotification(Context context, NotificationCompat.Builder
            builder, String message, String chatId) {

        builder.setSmallIcon(R.drawable.ic_stat_unblock)
                .setTicker(
                        TextUtils.isEmpty(message)
                                ? context.getString(R.string.chat_unblock)
                                : message
                )
                .setContentInfo(null);

        // Without a chat id no row is cleared, but the notification and broadcast still go out.
        if (!TextUtils.isEmpty(chatId)) {
            ContentValues values = new ContentValues();
            values.put("is_blocked", 0);
            values.put("blocked_id", 0);
            Uri uri = MessengerContract.Chats.CONTENT_URI;
            WMApp.getApp().getContentResolver().update(uri,
                    values, "chat_id=?", new String[]{chatId});
        }

        Intent chatsIntent = new Intent(context, MessagesActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MessagesActivity.class);
        stackBuilder.addNextIntent(chatsIntent);
        PendingIntent chatPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(chatPendingIntent);
        int notifyId = getOffsetId(NOTIFICATION_BLOCK_ID) + NOTIFICATION_OTHER_MASK;
        try {
            NotificationManager nm = (NotificationManager)context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            nm.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }

        // Unlike the block broadcast, no user id is attached.
        Intent updIntent = new Intent(WMApp.ACTION_USER_UNBLOCKED);
        updIntent.setPackage(context.getPackageName());
        context.sendBroadcast(updIntent);
    }

    private static void showRequestNotification(Context context,
                                                NotificationCompat.Builder builder,
                                                String message,
                                                String value,
                                                byte[] rawBitmap) {
        // The big picture and the direct link to the sender depend on PrefUtils.isWannaPowered.
        // When it is false, the notification opens the request list.
        builder.setSmallIcon(R.drawable.ic_stat_match).setTicker(message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && rawBitmap != null &&
                PrefUtils.isWannaPowered(context)) {
            Bitmap bigPicture = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);
            int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    BIG_PICTURE_UNSCALED_SIZE, context.getResources().getDisplayMetrics());
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, size, size);
            options.inJustDecodeBounds = false;
            bigPicture = BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);
            if (bigPicture != null) {
                Bitmap temp = Bitmap.createScaledBitmap(bigPicture, size, size, true);
                if (bigPicture != temp) {
                    bigPicture.recycle();
                }
                bigPicture = temp;
            }
            if (bigPicture != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat
                        .BigPictureStyle();
                style.bigPicture(bigPicture);
                style.setSummaryText(message);
                style.setBigContentTitle(context.getString(R.string.app_name));

                // Gets app icon
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.img_logo);
                if (drawable != null) {
                    drawable = drawable.mutate();
                    int width = drawable.getIntrinsicWidth() / 2;
                    int height = drawable.getIntrinsicHeight() / 2;
                    Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas largeIconCanvas = new Canvas(icon);
                    drawable.setBounds(0, 0, largeIconCanvas.getWidth(), largeIconCanvas.getHeight());
                    drawable.draw(largeIconCanvas);
                    style.bigLargeIcon(icon);
                }

                builder.setStyle(style);
            }
        }

        ProfileUser user = null;
        int userId = 0;
        if (!TextUtils.isEmpty(value) && PrefUtils.isWannaPowered(context)) {
            try {
                userId = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
            LogUtils.dt(TAG, "sendNotification(request): userId = " + userId);
            if (userId > 0) {
                // Runs on the calling thread. Whether a user comes back decides which screen the
                // notification opens.
                user = WMApi.getUser(context, userId, true);
            }
        }

        LogUtils.dt(TAG, "sendNotification(request): user = " + user);
        PendingIntent resultPendingIntent;
        if (user != null) {
            Intent intent = new Intent(context, RequestPagerActivity.class);
            RequestUser item = new RequestUser(user);
            // The single request is marked opened and stamped with the current time before
            // RequestPagerActivity receives it under "extra_requests".
            item.isOpened = true;
            item.requestTime = System.currentTimeMillis();
            ArrayList<RequestUser> list = new ArrayList<>();
            list.add(item);
            intent.putParcelableArrayListExtra("extra_requests", list);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(RequestPagerActivity.class);
            stackBuilder.addNextIntent(intent);
            resultPendingIntent = stackBuilder.getPendingIntent(
                    getOffsetId(userId) + NOTIFICATION_REQUEST_MASK, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(context, RequestsActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(RequestsActivity.class);
            stackBuilder.addNextIntent(intent);
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(resultPendingIntent);

        // Uses the parsed user id even when the user could not be loaded, so CANCEL and
        // deleteNotification with the same value still remove it. When the power check fails,
        // userId stays 0 and every such request shares id 1601.
        int notifyId = getOffsetId(userId) + NOTIFICATION_REQUEST_MASK;
        try {
            NotificationManager nm = (NotificationManager)context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            nm.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Posts nothing. It removes the request notification for that user and broadcasts the
     * cancellation. A non-positive or unparsable value does neither.
     */
    private static void showCancelNotification(Context context, String value) {
        int userId = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                userId = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
        LogUtils.dt(TAG, "sendNotification(cancel): userId = " + userId);

        if (userId > 0) {
            int notifyId = getOffsetId(userId) + NOTIFICATION_REQUEST_MASK;
            NotificationManager notificationManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notifyId);

            Intent updIntent = new Intent(WMApp.ACTION_CANCEL_REQUEST);
            updIntent.setPackage(context.getPackageName());
            updIntent.putExtra(WMApp.EXTRA_USER_ID, userId);
            context.sendBroadcast(updIntent);
        }
    }

    private static void showPhotoLikeNotification(Context context,
                                                  NotificationCompat.Builder builder,
                                                  String message,
                                                  String value) {
        // handleNotification has already written this counter for the current message, so the
        // count shown includes it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int notificationsCnt = prefs.getInt(WMApp.PREF_USER_NEW_NOTIFICATIONS_COUNT, 0);
        Intent intent = new Intent(context, NotificationsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(NotificationsActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent
                .FLAG_UPDATE_CURRENT);
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.notif_liked_photo);
        }
        // Content info shows the stored count, or nothing at 0, replacing the raw "counter" set
        // earlier.
        builder.setSmallIcon(R.drawable.ic_stat_notif)
                .setTicker(message)
                .setContentInfo(notificationsCnt > 0 ? String.valueOf(notificationsCnt) : null)
                .setContentIntent(pendingIntent);

        int alsoId = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                alsoId = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        // One notification per liker. Likes without a usable value all share id 1602.
        int notifyId = getOffsetId(alsoId) + NOTIFICATION_LIKE_MASK;
        try {
            NotificationManager notificationManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }
    }

    private static void showVisitNotification(Context context,
                                              NotificationCompat.Builder builder,
                                              String message,
                                              String value,
                                              byte[] rawBitmap) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int visitorsCnt = prefs.getInt(WMApp.PREF_USER_NEW_VISITORS_COUNT, 0);
        Intent intent = new Intent(context, VisitorsActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(VisitorsActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent
                .FLAG_UPDATE_CURRENT);
        // An empty message leaves no ticker text.
        String ticker = !TextUtils.isEmpty(message) ? message : null;
        builder.setSmallIcon(R.drawable.ic_stat_visitor)
                .setTicker(ticker)
                .setContentInfo(visitorsCnt > 0 ? String.valueOf(visitorsCnt) : null)
                .setContentIntent(pendingIntent);

        int alsoId = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                alsoId = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && rawBitmap != null) {
            Bitmap bigPicture = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);
            int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    BIG_PICTURE_UNSCALED_SIZE, context.getResources().getDisplayMetrics());
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, size, size);
            options.inJustDecodeBounds = false;
            bigPicture = BitmapFactory.decodeByteArray(rawBitmap, 0, rawBitmap.length, options);
            if (bigPicture != null) {
                Bitmap temp = Bitmap.createScaledBitmap(bigPicture, size, size, true);
                if (bigPicture != temp) {
                    bigPicture.recycle();
                }
                bigPicture = temp;
            }
            if (bigPicture != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat
                        .BigPictureStyle();
                style.bigPicture(bigPicture);
                style.setSummaryText(message);
                style.setBigContentTitle(context.getString(R.string.app_name));

                // Gets app icon
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.img_logo);
                if (drawable != null) {
                    drawable = drawable.mutate();
                    int width = drawable.getIntrinsicWidth() / 2;
                    int height = drawable.getIntrinsicHeight() / 2;
                    Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas largeIconCanvas = new Canvas(icon);
                    drawable.setBounds(0, 0, largeIconCanvas.getWidth(), largeIconCanvas.getHeight());
                    drawable.draw(largeIconCanvas);
                    style.bigLargeIcon(icon);
                }

                builder.setStyle(style);
            }
        }

        // All visits share one id, so only the latest visit notification stays. The parsed value
        // does not affect it.
        int notifyId = getOffsetId(NOTIFICATION_VISIT_ID) + NOTIFICATION_OTHER_MASK;
        try {
            NotificationManager notificationManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }
    }

    private static void showSurveyNotification(Context context,
                                               NotificationCompat.Builder builder,
                                               String message) {
        // The ticker is always the earn-coins text. The payload message fills only the content
        // text, and a default replaces it when empty.
        builder.setSmallIcon(R.drawable.ic_stat_coins)
                .setTicker(context.getString(R.string.bonus_button_earn_coins));
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.bonus_message_questionnaire);
            builder.setContentText(message);
        }
        Intent intent = new Intent(context, QuestionnaireActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(QuestionnaireActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent
                .FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        int notifyId = getOffsetId(NOTIFICATION_SURVEY_ID) + NOTIFICATION_OTHER_MASK;
        try {
            NotificationManager notificationManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }
    }

    private static void showCommonNotification(Context context,
                                               NotificationCompat.Builder builder,
                                               String message) {
        // An empty message posts nothing, though showNotification still returns true.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        builder.setSmallIcon(R.drawable.ic_stat_notif)
                .setTicker(null);
        Class<?> cls;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 opens NearbyActivity. Any other value, including a missing one, opens BrowseActivity.
        int representation = prefs.getInt("surf_representation", 1);
        if (representation == 0) {
            cls = NearbyActivity.class;
        } else {
            cls = BrowseActivity.class;
        }
        Intent intent = new Intent(context, cls);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(cls);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent
                .FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // A fixed id not built with getOffsetId. Every common notification replaces the previous
        // one.
        final int notifyId = 8;
        try {
            NotificationManager notificationManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }
    }

    private static void showNewGiftNotification(Context context,
                                               NotificationCompat.Builder builder,
                                               String message) {
        // An empty message posts nothing, though showNotification still returns true.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        builder.setSmallIcon(R.drawable.ic_stat_gift)
                .setTicker(null);
        Intent notifsIntent = new Intent(context, NotificationsActivity.class);
        // Attaches the stored own user, read through PrefUtils.getUser, under
        // ProfileActivity.EXTRA_USER.
        notifsIntent.putExtra(ProfileActivity.EXTRA_USER, PrefUtils.getUser(context, new MyUser()));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(NotificationsActivity.class);
        stackBuilder.addNextIntent(notifsIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent
                .FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        int notifyId = getOffsetId(NOTIFICATION_GIFT_ID) + NOTIFICATION_OTHER_MASK;
        try {
            NotificationManager notificationManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyId, builder.build());
        } catch (Exception e) {
            // ignore
        }
    }

    /*
	 * HELPERS
	 */
    private static int getOffsetId(int id) {
        // Yields (id + 100) * 16 modulo 2^31, so the result is never negative and its low four
        // bits are always zero, leaving room for a mask. Example: id 0 gives 1600, so a request
        // with no usable user id posts as 1601. NOTIFICATION_SURVEY_ID 5 gives 1680 and posts as
        // 1688 with NOTIFICATION_OTHER_MASK. Ids that differ by a multiple of 2^27 map to the same
        // value.
        return ((id + 100) << 5) >>> 1;
    }
}
