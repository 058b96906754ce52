/*
 * Creates and migrates the SQLite schema behind the messenger provider: chats, messages, sticker
 * packs and stickers, plus triggers that keep them consistent. A fresh file gets the full current
 * schema in onCreate. An existing file is brought forward in onUpgrade by blocks gated on the old
 * version, which run top to bottom. The triggers cascade deletes from chats to messages and from
 * packs to stickers, copy a message's fields into its chat row, and remove a message row without a
 * message_id once a matching row with one is inserted. The static deleteDatabase removes the file
 * and is called both here and by the provider.
 */
package com.calmedor.android.app.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessengerDatabase extends SQLiteOpenHelper {
    private static final String TAG = MessengerDatabase.class.getName();
    
    /**
     * Passed to SQLiteOpenHelper and to Context.deleteDatabase, so opening and deleting always
     * refer to the same file.
     */
    public static final String DATABASE_NAME = "wmmessenger.db";
    private static final byte[] DB_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the file is older. Raising it needs a new block in onUpgrade that brings a file of the
     * previous version to the same schema onCreate builds.
     */
    public static final int DATABASE_VERSION = 40;
    
    /**
     * Names used in the DDL below. likes and visitors are never created here and appear only in
     * the DROP statements of onUpgrade, while chats and messages are written as literals.
     */
    interface Tables {
        String LIKES = "likes";
        String VISITORS = "visitors";
        String STICKER_PACKS = "packs";
        String STICKERS = "stickers";
    }
    
    /**
     * Shared by onCreate and onUpgrade so that a DROP TRIGGER in a migration targets the same name
     * the CREATE used. The likes and visitors names appear only in drops.
     */
    private interface Triggers {
        String CHATS_MESSAGES_DELETE = "chats_messages_delete";
        String MESSAGES_CHATS_INSERT = "messages_chats_insert";
        String MESSAGES_CHATS_UPDATE = "messages_chats_update";
        String MESSAGES_DELETE = "messages_delete";
        String LIKES_INSERT = "likes_insert";
        String VISITORS_INSERT = "visitors_insert";
        String PACKS_STICKERS_DELETE = "packs_stickers_delete";
    }
    
    /**
     * Appended to the column definitions of messages.chat_id and stickers.pack_id.
     */
    private interface References {
        String CHAT_ID = "REFERENCES chats(chat_id)";
        String PACK_ID = "REFERENCES packs(pack_id)";
    }
    
    /**
     * Kept so that onCreate can delete the database file when a statement fails.
     */
    private final Context mContext;

    public MessengerDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.w(TAG, "Creating database " + DATABASE_NAME + ", version = " + DATABASE_VERSION);

        // All statements share one try, so a failure at any step skips the rest. For example, if
        // creating messages fails, the sticker tables and every trigger are never created.
        try {
            // chat_id is UNIQUE ON CONFLICT REPLACE: inserting a chat whose chat_id already exists
            // removes the old row and stores the new one. The last_* columns, sticker_id and
            // is_read are kept current by the message triggers below.
            db.execSQL("CREATE TABLE chats ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "chat_id INTEGER UNIQUE ON CONFLICT REPLACE,"
                    + "friend_id INTEGER,"
                    + "friend_name TEXT,"
                    + "friend_avatar TEXT,"
                    + "friend_avatar_medium TEXT,"
                    + "friend_is_deleted INTEGER NOT NULL DEFAULT 0,"
                    + "is_blocked INTEGER NOT NULL DEFAULT 0,"
                    + "blocked_id INTEGER,"
                    + "is_deleted INTEGER NOT NULL DEFAULT 0,"
                    + "version INTEGER,"
                    + "last_message TEXT,"
                    + "sticker_id INTEGER NOT NULL DEFAULT 0,"
                    + "last_author_id INTEGER,"
                    + "last_timesend INTEGER,"
                    + "is_read INTEGER NOT NULL DEFAULT 0,"
                    + "is_wp INTEGER NOT NULL DEFAULT 0,"
                    + "is_wc INTEGER NOT NULL DEFAULT 0,"
                    + "wc_count INTEGER NOT NULL DEFAULT -1,"
                    + "sync INTEGER NOT NULL DEFAULT 2"
                    + ")");
            
            // message_id uses the same REPLACE rule but may be NULL, and SQLite treats NULLs as
            // distinct, so several rows without a message_id can coexist. check_id, chat_id and
            // author_id are the columns the messages_delete trigger matches on.
            db.execSQL("CREATE TABLE messages ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "message_id INTEGER UNIQUE ON CONFLICT REPLACE,"
                    + "message TEXT,"
                    + "sticker_id INTEGER NOT NULL DEFAULT 0,"
                    + "version INTEGER,"
                    + "timesend INTEGER,"
                    + "timeread INTEGER,"
                    + "is_read INTEGER NOT NULL DEFAULT 0,"
                    + "check_id INTEGER,"
                    + "chat_id INTEGER " + References.CHAT_ID + ","
                    + "author_id INTEGER,"
                    + "is_deleted INTEGER NOT NULL DEFAULT 0,"
                    + "sync INTEGER NOT NULL DEFAULT 2"
                    + ")");
            
            // pack_id here and sticker_id below use ON CONFLICT IGNORE instead: a second insert
            // with an existing id is dropped and the stored row stays unchanged.
            db.execSQL("CREATE TABLE " + Tables.STICKER_PACKS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "pack_id INTEGER UNIQUE ON CONFLICT IGNORE,"
                    + "name TEXT,"
                    + "description TEXT,"
                    + "author TEXT,"
                    + "thumbnail TEXT,"
                    + "thumbnail_path TEXT,"
                    + "is_added INTEGER NOT NULL DEFAULT 0,"
                    + "is_auto INTEGER NOT NULL DEFAULT 1,"
                    + "price INTEGER,"
                    + "id_list TEXT,"
                    + "order_number INTEGER NOT NULL DEFAULT 0,"
                    + "is_new INTEGER NOT NULL DEFAULT 0,"
                    + "updated INTEGER NOT NULL DEFAULT -2"
                    + ")");
            
            // Must match the stickers table created in onUpgrade for version 21 and below, since
            // both paths have to produce the same schema.
            db.execSQL("CREATE TABLE " + Tables.STICKERS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sticker_id INTEGER UNIQUE ON CONFLICT IGNORE,"
                    + "name TEXT,"
                    + "url TEXT,"
                    + "path TEXT,"
                    + "pack_id INTEGER " + References.PACK_ID + ","
                    + "updated INTEGER NOT NULL DEFAULT -2"
                    + ")");
            
            // Removing a chat row also removes every message with the same chat_id, so a delete
            // through the chats table clears the conversation's messages too.
            db.execSQL("CREATE TRIGGER " + Triggers.CHATS_MESSAGES_DELETE
                    + " AFTER DELETE ON chats"
                    + " BEGIN DELETE FROM messages"
                    + " WHERE messages.chat_id=old.chat_id;"
                    + " END;");
            
            // After each message insert, the matching chat takes the message's text, author, time,
            // read flag and sticker, but only when the new timesend is not older. With
            // last_timesend 100, a message at 90 leaves the chat unchanged and one at 120 replaces
            // the fields. A chat whose last_timesend is NULL is not updated here, since a
            // comparison with NULL is never true in SQL.
            db.execSQL("CREATE TRIGGER " + Triggers.MESSAGES_CHATS_INSERT
                    + " AFTER INSERT ON messages"
                    + " BEGIN UPDATE chats"
                    + " SET last_message=new.message"
                    + ",last_author_id=new.author_id"
                    + ",last_timesend=new.timesend"
                    + ",is_read=new.is_read"
                    + ",sticker_id=new.sticker_id"
                    + " WHERE chats.chat_id=new.chat_id"
                    + " AND new.timesend>=last_timesend;"
                    + " END;");
            
            // Runs before each message insert. When the incoming row has a message_id, any stored
            // row without one that has the same check_id, chat_id and author_id is deleted, so the
            // row carrying an id takes its place instead of both remaining.
            db.execSQL("CREATE TRIGGER " + Triggers.MESSAGES_DELETE
                    + " BEFORE INSERT ON messages"
                    + " BEGIN DELETE FROM messages"
                    + " WHERE messages.message_id IS NULL"
                    + " AND new.message_id IS NOT NULL"
                    + " AND messages.check_id=new.check_id"
                    + " AND messages.chat_id=new.chat_id"
                    + " AND messages.author_id=new.author_id;"
                    + " END;");
            
            // Does the same field copy on update, matched by the old chat_id. Inside UPDATE chats
            // the unqualified last_timesend and version are the chat's columns. So the chat also
            // follows an update whose version is at least the chat's version, even when its
            // timesend is older.
            db.execSQL("CREATE TRIGGER " + Triggers.MESSAGES_CHATS_UPDATE
                    + " AFTER UPDATE ON messages"
                    + " BEGIN UPDATE chats"
                    + " SET last_message=new.message"
                    + ",last_author_id=new.author_id"
                    + ",last_timesend=new.timesend"
                    + ",is_read=new.is_read"
                    + ",sticker_id=new.sticker_id"
                    + " WHERE chats.chat_id=old.chat_id"
                    + " AND (new.timesend>=last_timesend OR new.version>=version);"
                    + " END;");
            
            // Deleting a pack deletes every sticker whose pack_id equals the deleted pack's,
            // mirroring the chat cascade.
            db.execSQL("CREATE TRIGGER " + Triggers.PACKS_STICKERS_DELETE
                    + " AFTER DELETE ON " + Tables.STICKER_PACKS
                    + " BEGIN DELETE FROM " + Tables.STICKERS
                    + " WHERE " + Tables.STICKERS + ".pack_id=old.pack_id;"
                    + " END;");
        } catch (Exception e) {
            // Any failure is logged with its stack trace, and the database file is then removed
            // through deleteDatabase.
            e.printStackTrace();
            Log.e(TAG, e.toString());
            
            deleteDatabase(mContext);
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        
        // Each block runs when the stored version is at or below its threshold, in ascending
        // order, so an old file passes through every later step. From version 30, the blocks for
        // 30, 31 and onward to 39 run; from 39, only the last one does. This block uses a strict
        // less-than, so a file at 19 skips it but runs the next.
        if (oldVersion < 19) {
            // The drop comes first because CREATE TRIGGER without IF NOT EXISTS fails when a
            // trigger of that name already exists.
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MESSAGES_DELETE);
            db.execSQL("CREATE TRIGGER " + Triggers.MESSAGES_DELETE
                    + " BEFORE INSERT ON messages"
                    + " BEGIN DELETE FROM messages"
                    + " WHERE messages.message_id IS NULL"
                    + " AND new.message_id IS NOT NULL"
                    + " AND messages.check_id=new.check_id"
                    + " AND messages.chat_id=new.chat_id"
                    + " AND messages.author_id=new.author_id;"
                    + " END;");
        }
        
        if (oldVersion <= 19) {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given; the
            // default 0 fills every existing row.
            db.execSQL("ALTER TABLE messages ADD COLUMN sticker_id INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE chats ADD COLUMN sticker_id INTEGER NOT NULL DEFAULT 0;");
            
            // The trigger body sets chats.sticker_id from the inserted message, which needs the
            // column added just above.
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MESSAGES_CHATS_INSERT);
            db.execSQL("CREATE TRIGGER " + Triggers.MESSAGES_CHATS_INSERT
                    + " AFTER INSERT ON messages"
                    + " BEGIN UPDATE chats"
                    + " SET last_message=new.message"
                    + ",last_author_id=new.author_id"
                    + ",last_timesend=new.timesend"
                    + ",is_read=new.is_read"
                    + ",sticker_id=new.sticker_id"
                    + " WHERE chats.chat_id=new.chat_id"
                    + " AND new.timesend>=last_timesend;"
                    + " END;");
        }
        
        if (oldVersion <= 20) {
            db.execSQL("ALTER TABLE chats ADD COLUMN friend_is_deleted INTEGER NOT NULL DEFAULT 0;");
        }
        
        // Creates the sticker tables for files at version 21 or below. packs is built here without
        // is_new and gets it from the version 31 block further down, so such a file ends with the
        // same columns onCreate produces.
        if (oldVersion <= 21) {
            db.execSQL("CREATE TABLE " + Tables.STICKER_PACKS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "pack_id INTEGER UNIQUE ON CONFLICT IGNORE,"
                    + "name TEXT,"
                    + "description TEXT,"
                    + "author TEXT,"
                    + "thumbnail TEXT,"
                    + "thumbnail_path TEXT,"
                    + "is_added INTEGER NOT NULL DEFAULT 0,"
                    + "is_auto INTEGER NOT NULL DEFAULT 1,"
                    + "price INTEGER,"
                    + "id_list TEXT,"
                    + "order_number INTEGER NOT NULL DEFAULT 0,"
                    + "updated INTEGER NOT NULL DEFAULT -2"
                    + ")");
            
            db.execSQL("CREATE TABLE " + Tables.STICKERS + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sticker_id INTEGER UNIQUE ON CONFLICT IGNORE,"
                    + "name TEXT,"
                    + "url TEXT,"
                    + "path TEXT,"
                    + "pack_id INTEGER " + References.PACK_ID + ","
                    + "updated INTEGER NOT NULL DEFAULT -2"
                    + ")");
            
            db.execSQL("CREATE TRIGGER " + Triggers.PACKS_STICKERS_DELETE
                    + " AFTER DELETE ON " + Tables.STICKER_PACKS
                    + " BEGIN DELETE FROM " + Tables.STICKERS
                    + " WHERE " + Tables.STICKERS + ".pack_id=old.pack_id;"
                    + " END;");
        }
        
        if (oldVersion <= 22) {
            // Deletes every message whose _id is at or above the smallest _id of any message with
            // a negative sticker_id, including later rows with other sticker ids. If that smallest
            // _id is 50, rows 50, 51 and up are removed. When no such message exists, the subquery
            // yields NULL and nothing is deleted.
            db.execSQL("DELETE FROM messages WHERE _id>=(SELECT MIN(_id) FROM messages WHERE sticker_id<0)");
        }
        
        if (oldVersion <= 28) {
            // IF EXISTS turns these drops into no-ops when the table or trigger is already gone.
            // That lets the same drops repeat in the blocks for 30, 33, 34, 37 and 39 without
            // failing; a file at version 28 runs all of them.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LIKES);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.LIKES_INSERT);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.VISITORS);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.VISITORS_INSERT);
        }
        
        if (oldVersion <= 29) {
            // timeread is nullable and has no default, so existing messages read NULL.
            db.execSQL("ALTER TABLE messages ADD COLUMN timeread INTEGER;");
        }
        
        if (oldVersion <= 30) {
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.VISITORS_INSERT);
        }
        
        if (oldVersion <= 31) {
            // Relies on the version 21 block above having created packs for files that lacked it.
            db.execSQL("ALTER TABLE " + Tables.STICKER_PACKS + " ADD COLUMN is_new INTEGER NOT NULL DEFAULT 0;");
        }
        
        if (oldVersion <= 32) {
            db.execSQL("ALTER TABLE chats ADD COLUMN is_wp INTEGER NOT NULL DEFAULT 0;");
        }
        
        if (oldVersion <= 33) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.VISITORS);
        }
        
        if (oldVersion <= 34) {
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.VISITORS_INSERT);
        }
        
        if (oldVersion <= 35) {
            // Existing chats get the same starting values, 0 and -1, that onCreate gives new ones.
            db.execSQL("ALTER TABLE chats ADD COLUMN is_wc INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE chats ADD COLUMN wc_count INTEGER NOT NULL DEFAULT -1;");
        }
        
        if (oldVersion <= 36) {
            db.execSQL("ALTER TABLE chats ADD COLUMN friend_avatar_medium TEXT;");
        }
        
        if (oldVersion <= 37) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.LIKES);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.LIKES_INSERT);
        }
        
        if (oldVersion <= 38) {
            // Recreates messages_delete with the same body onCreate uses; dropping first lets this
            // succeed whether or not the trigger exists.
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.MESSAGES_DELETE);
            db.execSQL("CREATE TRIGGER " + Triggers.MESSAGES_DELETE
                    + " BEFORE INSERT ON messages"
                    + " BEGIN DELETE FROM messages"
                    + " WHERE messages.message_id IS NULL"
                    + " AND new.message_id IS NOT NULL"
                    + " AND messages.check_id=new.check_id"
                    + " AND messages.chat_id=new.chat_id"
                    + " AND messages.author_id=new.author_id;"
                    + " END;");
        }
        
        if (oldVersion <= 39) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.VISITORS);
            db.execSQL("DROP TRIGGER IF EXISTS " + Triggers.VISITORS_INSERT);
        }
    }
    
    /**
     * Static so it can run without a helper instance; it is called from onCreate's failure path
     * and from the provider's deleteDatabase. Context.deleteDatabase returns true only if the
     * database was deleted.
     */
    static boolean deleteDatabase(Context context) {
        return context.deleteDatabase(DATABASE_NAME);
    }
}
