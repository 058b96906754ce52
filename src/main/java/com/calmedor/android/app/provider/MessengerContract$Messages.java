/*
 * Declares the messages table's column names, sort order and MIME types, plus the content URI and
 * helpers that build and parse message URIs. Builders append keyword and value pairs under
 * CONTENT_URI, and getMessageWithId reads a value back by position.
 */
package com.calmedor.android.app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MessengerContract$Messages implements BaseColumns {
    public static final String TABLE_NAME = "messages";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGE_TEXT = "message";
    public static final String STICKER_ID = "sticker_id";
    public static final String TIME_SEND = "timesend";
    public static final String TIME_READ = "timeread";
    public static final String AUTHOR_ID = "author_id";
    public static final String IS_READ = "is_read";
    public static final String IS_DELETED = "is_deleted";
    public static final String SYNC_STATE = "sync";
    /**
     * No direction is given, so SQL sorts ascending and the oldest message comes first.
     */
    public static final String DEFAULT_SORT_ORDER = "timesend";
    public static final String CHAT_ID = "chat_id";
    public static final String CHECK_ID = "check_id";
    public static final String MESSAGE_VERSION = "version";
    public static final String CONTENT_TYPE = "vnd.calmedor.cursor.dir/vnd.messenger.message";
    public static final String CONTENT_ITEM_TYPE = "vnd.calmedor.cursor.item/vnd.messenger.message";
    private static final String PATH_MESSAGES = "messages";
    private static final String PATH_CHAT_ID = "chat_id";
    private static final String PATH_ID = "id";
    private static final String PATH_FROM = "from";
    public static final Uri CONTENT_URI;

    static {
        CONTENT_URI = MessengerContract.BASE_CONTENT_URI.buildUpon().appendPath("messages").build();
    }
    private MessengerContract$Messages() {
    }

    public static Uri buildMessageWithIdUri(String messageId) {
        return CONTENT_URI.buildUpon().appendPath("id").appendPath(messageId).build();
    }

    /**
     * Builds from/authorId/chat_id/chatId under CONTENT_URI, putting the author id at segment 2
     * and the chat id at segment 4 when the base has no path.
     */
    public static Uri buildMessagesFromUri(String authorId, String chatId) {
        return CONTENT_URI.buildUpon().appendPath("from").appendPath(authorId).appendPath("chat_id").appendPath(chatId).build();
    }

    /**
     * Reads segment 2: the message id for buildMessageWithIdUri output, but the author id for
     * buildMessagesFromUri output.
     */
    public static String getMessageWithId(Uri uri) {
        return uri.getPathSegments().get(2);
    }
}
