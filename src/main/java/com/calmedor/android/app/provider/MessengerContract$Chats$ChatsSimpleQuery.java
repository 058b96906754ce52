/*
 * Pairs a projection over the chats table with fixed column indexes, so code reading a cursor from
 * this projection can fetch each value by a constant position instead of by name.
 */
package com.calmedor.android.app.provider;

public interface MessengerContract$Chats$ChatsSimpleQuery {
    /**
     * Each index constant below is this column's position in the array, so adding or reordering a
     * name shifts every later index. The table prefix on _id keeps it unambiguous if the query
     * joins a table with its own _id.
     */
    String[] PROJECTION = {"chats._id", "chat_id", "friend_id", "friend_name", "friend_avatar", "friend_avatar_medium", "friend_is_deleted", "is_blocked", "blocked_id", "is_deleted", "sync", "last_message", "last_author_id", "last_timesend",
            "is_read", "version", "sticker_id", "is_wp", "is_wc", "wc_count"};

    int _ID = 0;
    int CHAT_ID = 1;
    int FRIEND_ID = 2;
    int FRIEND_NAME = 3;
    int FRIEND_AVATAR = 4;
    int FRIEND_AVATAR_MEDIUM = 5;
    int FRIEND_IS_DELETED = 6;
    int IS_BLOCKED = 7;
    int BLOCKED_ID = 8;
    int IS_DELETED = 9;
    int SYNC_STATE = 10;
    int LAST_MESSAGE = 11;
    int LAST_AUTHOR_ID = 12;
    int LAST_TIME_SEND = 13;
    int IS_READ = 14;
    int VERSION = 15;
    int STICKER_ID = 16;
    int IS_WP = 17;
    int IS_WC = 18;
    int WC_COUNT = 19;
}
