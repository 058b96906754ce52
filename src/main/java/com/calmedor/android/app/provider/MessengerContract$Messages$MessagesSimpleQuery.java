/*
 * Fixes a messages projection and the cursor index of each of its columns.
 */
package com.calmedor.android.app.provider;

public interface MessengerContract$Messages$MessagesSimpleQuery {
    /**
     * Indexes below follow this order exactly, so CHECK_ID is 10 and VERSION is 11.
     */
    String[] PROJECTION = {"messages._id", "message_id", "message", "sticker_id", "timesend", "timeread", "author_id", "is_read", "is_deleted", "sync", "check_id", "version"};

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
}
