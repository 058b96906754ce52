/*
 * Defines the URIs, MIME types, table and column names, and cursor column indexes for a content
 * provider that holds chats, messages, stickers and sticker packs. Every CONTENT_URI is
 * BASE_CONTENT_URI plus a first segment naming the collection; the build…Uri helpers append a
 * keyword segment and a value, and the get…Id helpers read that value back as path segment 2. Each
 * …SimpleQuery interface pairs a PROJECTION array with constants giving each column's position in
 * it, so the two must change together. A query parameter marks calls made by a sync adapter.
 */
package com.calmedor.android.app.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Contract class for interacting with the content provider.
 */
public final class MessengerContract {
    /**
     * Used in every URI below; Android routes content URIs to the provider registered under this
     * same authority.
     */
    public static final String CONTENT_AUTHORITY = "com.calmedor.android.app.calmedor.provider.Messenger";

    public static final long UPDATED_NEVER = -2;
    public static final long UPDATED_UNKNOWN = -1;

    public interface SyncState {
        byte SHOULD_SYNC = 0;
        byte FAILED_SYNC = 1;
        byte ALREADY_SYNC = 2;
    }

    /**
     * Both Stickers and StickerPacks get an updated column name by implementing this interface.
     */
    public interface SyncColumns {
        String UPDATED = "updated";
    }

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private MessengerContract() {
    }

    public static final class Chats implements BaseColumns {
        private Chats() {
        }

        /**
         * MIME type for lists of chats.
         */
        public static final String CONTENT_TYPE = "vnd.calmedor.cursor.dir/vnd.messenger.chat";
        /**
         * MIME type for individual items.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.calmedor.cursor.item/vnd.messenger.chat";
        private static final String PATH_CHATS = "chats";
        private static final String PATH_ID = "id";
        private static final String PATH_FROM = "from";

        /**
         * Base URI for chats.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(
                PATH_CHATS).build();
        /**
         * Newest chat first, by the time of its last message.
         */
        public static final String DEFAULT_SORT_ORDER = Chats.LAST_MESSAGE_TIME_SEND + " DESC";
        /**
         * Table name where records are stored for this content type, this is
         * the name of the table that is actually created within the SQLite
         * database.
         */
        public static final String TABLE_NAME = "chats";
        public static final String CHAT_ID = "chat_id";
        public static final String FRIEND_ID = "friend_id";
        public static final String FRIEND_NAME = "friend_name";
        public static final String FRIEND_AVATAR = "friend_avatar";
        public static final String FRIEND_AVATAR_MEDIUM = "friend_avatar_medium";
        public static final String BLOCKED_ID = "blocked_id";
        public static final String FRIEND_IS_DELETED = "friend_is_deleted";
        public static final String IS_DELETED = "is_deleted";
        public static final String IS_BLOCKED = "is_blocked";
        public static final String SYNC_STATE = "sync";
        public static final String LAST_MESSAGE = "last_message";
        public static final String LAST_MESSAGE_TIME_SEND = "last_timesend";
        public static final String IS_READ = "is_read";
        public static final String LAST_AUTHOR_ID = "last_author_id";
        public static final String CHAT_VERSION = "version";
        public static final String STICKER_ID = "sticker_id";
        public static final String IS_WC = "is_wc";
        public static final String IS_WP = "is_wp";
        public static final String WC_COUNT = "wc_count";

        public static Uri buildChatWithIdUri(String chat_id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(chat_id)
                    .build();
        }

        public static Uri buildChatsFromUri(String chat_from) {
            return CONTENT_URI.buildUpon().appendPath(PATH_FROM).appendPath(chat_from).build();
        }

        /**
         * Reads segment 2 without checking the keyword before it. For chats/id/42 the segments are
         * chats, id, 42 and the result is "42"; for a URI from buildChatsFromUri it returns the
         * from value. A URI with fewer than three segments throws IndexOutOfBoundsException.
         */
        public static String getChatWithId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Each constant is the position of its column in PROJECTION, so a cursor must be queried
         * with this PROJECTION for the indexes to hold.
         */
        public interface ChatsSimpleQuery {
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

            /**
             * The _id column is prefixed with the table name so it stays unambiguous if the query
             * joins another table that also has an _id.
             */
            String[] PROJECTION = {
                    Chats.TABLE_NAME + "." + Chats._ID,//0
                    Chats.CHAT_ID,//1
                    Chats.FRIEND_ID,//2
                    Chats.FRIEND_NAME,//3
                    Chats.FRIEND_AVATAR,//4
                    Chats.FRIEND_AVATAR_MEDIUM,//5
                    Chats.FRIEND_IS_DELETED,//6
                    Chats.IS_BLOCKED,//7
                    Chats.BLOCKED_ID,//8
                    Chats.IS_DELETED,//9
                    Chats.SYNC_STATE,//10
                    Chats.LAST_MESSAGE,//11
                    Chats.LAST_AUTHOR_ID,//12
                    Chats.LAST_MESSAGE_TIME_SEND,//13
                    Chats.IS_READ,//14
                    Chats.CHAT_VERSION,//15
                    Chats.STICKER_ID,//16
                    Chats.IS_WP,//17
                    Chats.IS_WC,//18
                    Chats.WC_COUNT//19
            };
        }
    }

    public static final class Messages implements BaseColumns {
        private Messages(){}
        /**
         * MIME type for lists of messages.
         */
        public static final String CONTENT_TYPE = "vnd.calmedor.cursor.dir/vnd.messenger.message";
        /**
         * MIME type for individual items.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.calmedor.cursor.item/vnd.messenger.message";
        /**
         * No direction is given and SQL sorts ascending by default, so the oldest message comes
         * first.
         */
        public static final String DEFAULT_SORT_ORDER = Messages.TIME_SEND;
        private static final String PATH_MESSAGES = "messages";
        private static final String PATH_ID = "id";
        private static final String PATH_FROM = "from";
        private static final String PATH_CHAT_ID = "chat_id";

        /**
         * Base URI for messages.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES).build();

        /**
         * Table name where records are stored for this content type, this is
         * the name of the table that is actually created within the SQLite
         * database.
         */
        public static final String TABLE_NAME = "messages";

        public static final String CHAT_ID = "chat_id";
        public static final String MESSAGE_ID = "message_id";
        public static final String MESSAGE_TEXT = "message";
        public static final String STICKER_ID = "sticker_id";
        public static final String IS_READ = "is_read";
        public static final String TIME_SEND = "timesend";
        public static final String TIME_READ = "timeread";
        public static final String AUTHOR_ID = "author_id";
        public static final String IS_DELETED = "is_deleted";
        public static final String SYNC_STATE = "sync";
        public static final String CHECK_ID = "check_id";
        public static final String MESSAGE_VERSION = "version";

        public static Uri buildMessageWithIdUri(String message_id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_ID)
                    .appendPath(message_id)
                    .build();
        }

        /**
         * E.g. from "7" and chat "42" gives messages/from/7/chat_id/42, which has five segments.
         */
        public static Uri buildMessagesFromUri(String message_from, String chat_id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_FROM)
                    .appendPath(message_from)
                    .appendPath(PATH_CHAT_ID)
                    .appendPath(chat_id)
                    .build();
        }

        /**
         * Segment 2 is the id for messages/id/{id}; on a URI from buildMessagesFromUri it is the
         * from value instead.
         */
        public static String getMessageWithId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * The positions match the order of PROJECTION below, from 0 for the qualified _id to 11
         * for version.
         */
        public interface MessagesSimpleQuery {
            int _ID = 0;
            int MESSAGE_ID = 1;
            int MESSAGE_TEXT = 2;
            int STICKER_ID = 3;
            int TIME_SEND = 4;
            int TIME_READ = 5;
            int AUTHOR_ID = 6;
            int IS_READ = 7;
            int IS_DELETED = 8;
            int SYNC_STATE = 9;
            int CHECK_ID = 10;
            int VERSION = 11;
            String[] PROJECTION = {
                    Messages.TABLE_NAME + "." + Messages._ID,//0
                    Messages.MESSAGE_ID,//1
                    Messages.MESSAGE_TEXT,//2
                    Messages.STICKER_ID,//3
                    Messages.TIME_SEND,//4
                    Messages.TIME_READ,//5
                    Messages.AUTHOR_ID,//6
                    Messages.IS_READ,//7
                    Messages.IS_DELETED,//8
                    Messages.SYNC_STATE,//9
                    Messages.CHECK_ID,//10
                    MESSAGE_VERSION//11
            };
        }
    }

    /**
     * Adds caller_is_syncadapter=true only when isSyncOperation is true; otherwise it returns the
     * same Uri object untouched.
     */
    public static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
        if (isSyncOperation) {
            return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
        }
        return uri;
    }

    /**
     * True only when the parameter is exactly "true". TextUtils.equals is null-safe, so a URI
     * without the parameter gives false.
     */
    public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
        return TextUtils.equals("true",
                uri.getQueryParameter("caller_is_syncadapter"));
    }
    
    /**
     * Package-private. Stickers inherits these names by implementing the interface, so
     * Stickers.STICKER_ID is "sticker_id", the same column name used in Chats and Messages.
     */
    interface StickerColumns {
        String STICKER_PACK_ID = "pack_id";
        String STICKER_ID = "sticker_id";
        String STICKER_NAME = "name";
        String STICKER_URL = "url";
        String STICKER_LOCAL_PATH = "path";
    }
    
    /**
     * Path keywords shared by Stickers and StickerPacks; Chats and Messages declare their own
     * private copies.
     */
    static final String PATH_STICKER_PACKS = "packs";
    static final String PATH_STICKERS = "stickers";
    static final String PATH_ID = "id";
    static final String PATH_ADDED = "added";
    static final String PATH_PACK = "pack";
    
    public static class Stickers implements  BaseColumns, StickerColumns, SyncColumns {
        /**
         * MIME type for lists of stickers.
         */
        public static final String CONTENT_TYPE = "vnd.calmedor.cursor.dir/vnd.messenger.sticker";
        /**
         * MIME type for individual item - sticker.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.calmedor.cursor.item/vnd.messenger.sticker";
        public static final String DEFAULT_SORT = STICKER_ID + " ASC";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_STICKERS).build();
        /**
         * E.g. "5" gives stickers/id/5, from which getStickerId returns "5".
         */
        public static Uri buildStickerUri(String sticker_id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID)
                    .appendPath(sticker_id).build();
        }
        public static String getStickerId(Uri stickerUri) {
            return stickerUri.getPathSegments().get(2);
        }
    }
    
    static interface StickerPackColumns {
        /**
         * This is the same string as StickerColumns.STICKER_PACK_ID, so stickers and packs use one
         * column name for the pack; the name column is shared the same way.
         */
        String PACK_ID = "pack_id";
        String PACK_NAME = "name";
        String PACK_AUTHOR = "author";
        String PACK_STICKER_ID_LIST = "id_list";
        String PACK_IS_NEW = "is_new";
        String PACK_IS_AUTO_DOWNLOAD = "is_auto";
        String PACK_IS_ADDED = "is_added";
        String PACK_THUMBNAIL = "thumbnail";
        String PACK_THUMBNAIL_LOCAL_PATH = "thumbnail_path";
        String PACK_DESCRIPTION = "description";
        String PACK_ORDER_NUMBER = "order_number";
        String PACK_PRICE = "price";
    }
    
    public static class StickerPacks implements BaseColumns, StickerPackColumns, SyncColumns {
        /**
         * MIME type for lists of sticker categories.
         */
        public static final String CONTENT_TYPE = "vnd.calmedor.cursor.dir/vnd.messenger.pack";
        /**
         * MIME type for individual items - sticker category.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.calmedor.cursor.item/vnd.messenger.pack";
        public static final String DEFAULT_SORT = PACK_ID + " ASC";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_STICKER_PACKS).build();
        
        public static Uri buildStickerPackUri(String pack_id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID)
                    .appendPath(pack_id).build();
        }
        /**
         * Gives packs/stickers, which has only two segments. getStickerPackId cannot read it,
         * because get(2) would throw.
         */
        public static Uri buildPacksWithStickersUri() {
            return CONTENT_URI.buildUpon()
                    .appendPath(PATH_STICKERS).build();
        }
        
        /**
         * For packs/id/3 this returns "3".
         */
        public static String getStickerPackId(Uri packUri) {
            return packUri.getPathSegments().get(2);
        }
    }
}
