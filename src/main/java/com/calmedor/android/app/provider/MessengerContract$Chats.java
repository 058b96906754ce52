/*
 * Declares the chats table's column names, sort order and MIME types, plus the content URI and
 * helpers that build and parse single-chat URIs. Each builder appends a keyword segment and then a
 * value under CONTENT_URI, and getChatWithId reads that value back by position, so the builders
 * and the parser must agree on segment layout.
 */
package com.calmedor.android.app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MessengerContract$Chats implements BaseColumns {
    public static final String TABLE_NAME = "chats";
    public static final String CHAT_ID = "chat_id";
    public static final String FRIEND_ID = "friend_id";
    public static final String FRIEND_NAME = "friend_name";
    public static final String FRIEND_AVATAR = "friend_avatar";
    public static final String FRIEND_AVATAR_MEDIUM = "friend_avatar_medium";
    public static final String FRIEND_IS_DELETED = "friend_is_deleted";
    public static final String IS_BLOCKED = "is_blocked";
    public static final String BLOCKED_ID = "blocked_id";
    public static final String IS_DELETED = "is_deleted";
    public static final String SYNC_STATE = "sync";
    public static final String LAST_MESSAGE = "last_message";
    public static final String STICKER_ID = "sticker_id";
    public static final String LAST_AUTHOR_ID = "last_author_id";
    public static final String LAST_MESSAGE_TIME_SEND = "last_timesend";
    public static final String IS_READ = "is_read";
    public static final String IS_WP = "is_wp";
    public static final String IS_WC = "is_wc";
    public static final String WC_COUNT = "wc_count";
    public static final String CHAT_VERSION = "version";
    /**
     * Newest conversation first, ordered by the last message's send time.
     */
    public static final String DEFAULT_SORT_ORDER = "last_timesend DESC";
    /**
     * The dir type labels multi-row chat results and the item type labels a single chat.
     */
    public static final String CONTENT_TYPE = "vnd.calmedor.cursor.dir/vnd.messenger.chat";
    public static final String CONTENT_ITEM_TYPE = "vnd.calmedor.cursor.item/vnd.messenger.chat";
    /**
     * The builders below repeat these values as literals, so a change here must be mirrored in
     * them.
     */
    private static final String PATH_CHATS = "chats";
    private static final String PATH_ID = "id";
    private static final String PATH_FROM = "from";
    public static final Uri CONTENT_URI;

    static {
        // Resolves to BASE_CONTENT_URI with a "chats" segment appended, which every builder here
        // extends.
        CONTENT_URI = MessengerContract.BASE_CONTENT_URI.buildUpon().appendPath("chats").build();
    }
    private MessengerContract$Chats() {
    }

    /**
     * Appends "id" and the chat id to CONTENT_URI; e.g. "42" yields path segments chats, id, 42
     * when the base has no path of its own.
     */
    public static Uri buildChatWithIdUri(String chatId) {
        return CONTENT_URI.buildUpon().appendPath("id").appendPath(chatId).build();
    }

    public static Uri buildChatsFromUri(String fromId) {
        return CONTENT_URI.buildUpon().appendPath("from").appendPath(fromId).build();
    }

    /**
     * Returns path segment index 2, which is the value for either builder here when the base URI
     * has no path. A URI with fewer than three segments makes get throw IndexOutOfBoundsException.
     */
    public static String getChatWithId(Uri uri) {
        return uri.getPathSegments().get(2);
    }
}
