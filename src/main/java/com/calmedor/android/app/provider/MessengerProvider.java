/*
 * Exposes the messenger database as a content provider for chats, messages, sticker packs and
 * stickers. A static UriMatcher turns each URI into an integer code. Queries map that code to a
 * SelectionBuilder through buildExpandedSelection; updates and deletes use the narrower
 * buildSimpleSelection; inserts pick a table directly. The caller's selection and arguments are
 * then passed to where on the built selection. Deleting the base content URI instead closes and
 * removes the database file and runs onCreate again, which reassigns mOpenHelper, so every method
 * reads the helper afresh on each call.
 */
package com.calmedor.android.app.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.calmedor.android.app.util.SelectionBuilder;

/**
 * The insert and update entry points come from the superclass, which is not overridden for them;
 * this class supplies the per-URI table and filter logic through the InTransaction methods.
 */
public class MessengerProvider extends SQLiteContentProvider {
    private static final String TAG = MessengerProvider.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Reassigned each time onCreate runs, including after a base URI delete, so the database is
     * fetched from it on every call rather than held.
     */
    private MessengerDatabase mOpenHelper;

    /**
     * Codes are grouped by hundreds per table, with the item URI one above its collection. Adding
     * a URI means adding a code, a matcher entry, and a case in each switch below that should
     * accept it.
     */
    private static final int CHATS = 100;
    private static final int CHATS_ID = 101;
    private static final int CHATS_FROM = 102;
    
    private static final int MESSAGES = 200;
    private static final int MESSAGES_ID = 201;
    private static final int MESSAGES_FROM = 202;
    
    private static final int STICKER_PACKS = 300;
    private static final int STICKER_PACKS_ID = 301;
    private static final int STICKER_PACKS_WITH_STICKERS = 303;
    
    private static final int STICKERS = 400;
    private static final int STICKERS_ID = 401;
    private static final int STICKERS_IN_PACK = 402;
    

    /**
     * Built once when the class loads and shared by every instance. match returns NO_MATCH for
     * unknown URIs, which reach the default branches that throw.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();


    private interface Subquery {
        /**
         * Latest message of each chat, exposed as the last_messages table.
         */
        String MESSAGES_WITH_MAX_TIME_SEND = "(SELECT message,author_id,timesend,is_read,"
        + "MAX(timesend) AS max_timesend FROM messages"
        + " GROUP BY chat_id) last_messages";
    }

    /**
     * Columns qualified with their parent table. Used when needed to work
     * around SQL ambiguity.
     */
    public interface Qualified {
        String MESSAGES_CHAT_ID = "messages.chat_id";
        String LAST_MESSAGES_CHAT_ID = "last_messages.chat_id";
        String MESSAGES_MESSAGE_ID = "messages.message_id";
        String CHAT_CHAT_ID = "chats.chat_id";
        String CHAT_LAST_MESSAGE_TIME_SEND = "chats.last_timesend";
        String MESSAGES_AUTHOR_ID = "messages.author_id";
        String MESSAGES_CHECK_ID = "messages.check_id";
        /**
         * pack_id exists in both sticker tables, so the join condition and the STICKERS_IN_PACK
         * filter use these qualified forms.
         */
        String STICKERS_PACK_ID = "stickers.pack_id";
        String STICKER_PACKS_PACK_ID = "packs.pack_id";
    }

    /**
     * Tables built with a JOIN statement.
     */
    private interface JoinTables {
        /**
         * Chats joined with the latest message of each chat.
         */
        String CHATS_JOIN_LAST_MESSAGES = "chats LEFT OUTER JOIN " + Subquery.MESSAGES_WITH_MAX_TIME_SEND 
                + " ON " + Qualified.LAST_MESSAGES_CHAT_ID + "=" + Qualified.CHAT_CHAT_ID;
        
        String MESSAGES_JOIN_CHATS = "messages LEFT OUTER JOIN chats"
                + " ON " + Qualified.MESSAGES_CHAT_ID + "=" + Qualified.CHAT_CHAT_ID;
        
        /**
         * Stickers joined with their packs.
         * Used to add sticker pack name to sticker.
         */
        String STICKERS_JOIN_PACKS = "stickers LEFT OUTER JOIN packs"
                + " ON " + Qualified.STICKERS_PACK_ID + "=" + Qualified.STICKER_PACKS_PACK_ID;
    }

    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this provider.
     */
    private static UriMatcher buildUriMatcher() {
        // NO_MATCH is the code given to the root, so any URI not added below matches nothing.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // URIs under any other authority also yield NO_MATCH.
        final String authority = "com.calmedor.android.app.calmedor.provider.Messenger";

        // In these patterns, # matches only a numeric segment and * matches any single segment.
        // For example, messages/from/1500/chat_id/42 maps to MESSAGES_FROM, while chats/id/abc
        // matches nothing.
        matcher.addURI(authority, "chats", CHATS);
        matcher.addURI(authority, "chats/id/#", CHATS_ID);
        matcher.addURI(authority, "chats/from/*", CHATS_FROM);
        
        matcher.addURI(authority, "messages", MESSAGES);
        matcher.addURI(authority, "messages/id/#", MESSAGES_ID);
        matcher.addURI(authority, "messages/from/*/chat_id/*", MESSAGES_FROM);
        
        matcher.addURI(authority, "packs", STICKER_PACKS);
        matcher.addURI(authority, "packs/id/#", STICKER_PACKS_ID);
        matcher.addURI(authority, "packs/stickers", STICKER_PACKS_WITH_STICKERS);
        
        matcher.addURI(authority, "stickers", STICKERS);
        matcher.addURI(authority, "stickers/id/#", STICKERS_ID);
        // The pack number is read back as path segment 2 in buildExpandedSelection.
        matcher.addURI(authority, "stickers/pack/#", STICKERS_IN_PACK);
        

        return matcher;
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        
        // The cast relies on the helper being the MessengerDatabase built by
        // getDatabaseHelper(Context) below.
        mOpenHelper = (MessengerDatabase) getDatabaseHelper();
        return true;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        // Each call builds a helper over the same file name. SQLiteOpenHelper opens the database
        // only when getWritableDatabase or getReadableDatabase is first called.
        return new MessengerDatabase(context);
    }

    /** {@inheritDoc} */
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values, boolean isSyncOperation) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        // Only the four collection URIs accept inserts; item, filtered and joined URIs reach the
        // default branch and throw.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CHATS: {
                // insertOrThrow throws SQLException instead of returning -1 on failure. The
                // returned URI carries the row's _id, not its chat_id, and an existing chat with
                // the same chat_id is replaced by the table's REPLACE rule.
                final long rowId = db.insertOrThrow("chats", null, values);
                return ContentUris.withAppendedId(MessengerContract.Chats.CONTENT_URI, rowId);
            }
            case MESSAGES: {
                final long rowId = db.insertOrThrow("messages", null, values);
                return ContentUris.withAppendedId(MessengerContract.Messages.CONTENT_URI, rowId);
            }
            case STICKER_PACKS: {
                // Packs and stickers whose id already exists are skipped by their ON CONFLICT
                // IGNORE constraint rather than raising an error.
                final long rowId = db.insertOrThrow("packs", null, values);
                return ContentUris.withAppendedId(MessengerContract.StickerPacks.CONTENT_URI, rowId);
            }
            case STICKERS: {
                final long rowId = db.insertOrThrow("stickers", null, values);
                return ContentUris.withAppendedId(MessengerContract.Stickers.CONTENT_URI, rowId);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
    
    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean isSyncOperation) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // buildSimpleSelection throws for CHATS_FROM, MESSAGES_FROM, STICKER_PACKS_WITH_STICKERS
        // and STICKERS_IN_PACK, so those URIs cannot be updated. For id URIs, both the id filter
        // and the caller's selection apply.
        return buildSimpleSelection(uri).where(selection, selectionArgs).update(db, values);
    }
    
    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean isSyncOperation) {
        // The base URI is checked before any matching, so it never reaches buildSimpleSelection.
        // It wipes the whole database and reports 0 rows.
        if (MessengerContract.BASE_CONTENT_URI.equals(uri)) {
            deleteDatabase();
            // Observers of the base URI are told of the change with syncToNetwork set to false.
            notifyChange(uri, false);
            return 0;
        }
        
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Deleting chats or packs also removes their messages or stickers through the delete
        // triggers in MessengerDatabase.
        return buildSimpleSelection(uri).where(selection, selectionArgs).delete(db);
    }

    /**
     * Closes and deletes the database, then sets the provider up again.
     */
    private void deleteDatabase() {
        // The helper is closed first so the connection is released before the file goes. The next
        // getWritableDatabase finds no file and builds the schema again through
        // MessengerDatabase.onCreate.
        mOpenHelper.close();
        MessengerDatabase.deleteDatabase(getContext());
        onCreate();
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        // The from and pack-join URIs can return several rows, so they report dir types like their
        // collections; only the id URIs report item types.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CHATS:
                return "vnd.calmedor.cursor.dir/vnd.messenger.chat";
            case CHATS_ID:
                return "vnd.calmedor.cursor.item/vnd.messenger.chat";
            case CHATS_FROM:
                return "vnd.calmedor.cursor.dir/vnd.messenger.chat";
            case MESSAGES:
                return "vnd.calmedor.cursor.dir/vnd.messenger.message";
            case MESSAGES_ID:
                return "vnd.calmedor.cursor.item/vnd.messenger.message";
            case MESSAGES_FROM:
                return "vnd.calmedor.cursor.dir/vnd.messenger.message";
            case STICKER_PACKS:
                return "vnd.calmedor.cursor.dir/vnd.messenger.pack";
            case STICKER_PACKS_ID:
                return "vnd.calmedor.cursor.item/vnd.messenger.pack";
            case STICKER_PACKS_WITH_STICKERS:
                return "vnd.calmedor.cursor.dir/vnd.messenger.pack";
            case STICKERS:
                return "vnd.calmedor.cursor.dir/vnd.messenger.sticker";
            case STICKERS_ID:
                return "vnd.calmedor.cursor.item/vnd.messenger.sticker";
            case STICKERS_IN_PACK:
                return "vnd.calmedor.cursor.dir/vnd.messenger.sticker";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        // match is computed here and passed in, so buildExpandedSelection does not match again;
        // the caller's projection and sortOrder go straight to the builder's query.
        return buildExpandedSelection(uri, match).where(selection, selectionArgs).query(db, projection, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The same base URI handling as deleteInTransaction, done here without calling the
        // superclass; this path reports 1.
        if (MessengerContract.BASE_CONTENT_URI.equals(uri)) {
            deleteDatabase();
            notifyChange(uri, false);
            return 1;
        }
        return super.delete(uri, selection, selectionArgs);
    }

    /** {@inheritDoc} */
    @Override
    protected void notifyChange(Uri uri, boolean syncToNetwork) {
        Context context = getContext();
        // Passing null as the observer means no registered observer is excluded from the
        // notification.
        context.getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean shouldSyncFor(Uri uri) {
        return false;
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested {@link Uri}.
     * This is used by the {@link #updateInTransaction} and
     * {@link #deleteInTransaction} operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        
        // Matches on its own, unlike buildExpandedSelection, and handles only collection and id
        // URIs.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CHATS: {
                return builder.table("chats");
            }
            case CHATS_ID: {
                // Id URIs filter on chat_id, message_id, pack_id or sticker_id rather than _id, so
                // the number in an id URI must be that column's value.
                final String chatId = MessengerContract.Chats.getChatWithId(uri);
                return builder.table("chats").where("chat_id=?", chatId);
            }
            case MESSAGES: {
                return builder.table("messages");
            }
            case MESSAGES_ID: {
                final String messageId = MessengerContract.Messages.getMessageWithId(uri);
                return builder.table("messages").where("message_id=?", messageId);
            }
            case STICKER_PACKS: {
                return builder.table("packs");
            }
            case STICKER_PACKS_ID: {
                final String packId = MessengerContract.StickerPacks.getStickerPackId(uri);
                return builder.table("packs").where("pack_id=?", packId);
            }
            case STICKERS: {
                return builder.table("stickers");
            }
            case STICKERS_ID: {
                final String stickerId = MessengerContract.Stickers.getStickerId(uri);
                return builder.table("stickers").where("sticker_id=?", stickerId);
            }
            default: {
                // The message includes the match code, which is -1 for an unmatched path, or a
                // real code such as CHATS_FROM that this method does not handle.
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }
        }
    }

    /**
     * Build an advanced {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is used by {@link #query} operations and also covers
     * the filtered and joined variants.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
        
        switch (match) {
            case CHATS: {
                return builder.table("chats");
            }
            case CHATS_ID: {
                final String chatId = MessengerContract.Chats.getChatWithId(uri);
                return builder.table("chats").where("chat_id=?", chatId);
            }
            case CHATS_FROM: {
                // chats/from/7 splits into the segments chats, from, 7, so segment 2 is the
                // version. The result keeps chats with is_deleted 0 whose version is at least 7.
                final String version = uri.getPathSegments().get(2);
                return builder.table("chats")
                        .where("is_deleted=?", "0")
                        .where("version>=?", version);
            }
            case MESSAGES: {
                return builder.table("messages");
            }
            case MESSAGES_ID: {
                final String messageId = MessengerContract.Messages.getMessageWithId(uri);
                return builder.table("messages").where("message_id=?", messageId);
            }
            case MESSAGES_FROM: {
                // messages/from/1500/chat_id/42 splits into messages, from, 1500, chat_id, 42.
                // Segment 2 gives timesend 1500 and segment 4 gives chat 42, so undeleted messages
                // of chat 42 sent at or after 1500 are returned. Both patterns are *, so
                // non-numeric text also arrives here as a bound argument.
                final String timeSend = uri.getPathSegments().get(2);
                final String chatId = uri.getPathSegments().get(4);
                return builder.table("messages")
                        .where("is_deleted=?", "0")
                        .where("chat_id=?", chatId)
                        .where("timesend>=?", timeSend);
            }
            case STICKER_PACKS: {
                return builder.table("packs");
            }
            case STICKER_PACKS_ID: {
                final String packId = MessengerContract.StickerPacks.getStickerPackId(uri);
                return builder.table("packs").where("pack_id=?", packId);
            }
            case STICKER_PACKS_WITH_STICKERS: {
                // stickers is the left side of the join, so there is one row per sticker and a
                // pack with no stickers yields no row. _id, pack_id and name exist in both tables
                // and are mapped to packs.
                return builder.table(JoinTables.STICKERS_JOIN_PACKS)
                        .mapToTable("_id", "packs")
                        .mapToTable("pack_id", "packs")
                        .mapToTable("name", "packs");
            }
            case STICKERS: {
                return builder.table("stickers");
            }
            case STICKERS_ID: {
                final String stickerId = MessengerContract.Stickers.getStickerId(uri);
                return builder.table("stickers").where("sticker_id=?", stickerId);
            }
            case STICKERS_IN_PACK: {
                // Segment 2 of stickers/pack/# is the pack id. _id and name are mapped to stickers
                // and pack_id to packs. Stickers whose pack row is missing get a NULL
                // packs.pack_id from the outer join and so fail this filter.
                final String packId = uri.getPathSegments().get(2);
                return builder.table(JoinTables.STICKERS_JOIN_PACKS)
                        .mapToTable("_id", "stickers")
                        .mapToTable("pack_id", "packs")
                        .mapToTable("name", "stickers")
                        .where(Qualified.STICKER_PACKS_PACK_ID + "=?", packId);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String name) {
        // Every URI, matched or not, ends in UnsupportedOperationException, so no file access is
        // offered.
        sUriMatcher.match(uri);

        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
}
