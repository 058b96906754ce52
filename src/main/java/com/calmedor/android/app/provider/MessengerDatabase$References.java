/*
 * SQL REFERENCES clauses targeting chats.chat_id and packs.pack_id, assembled from the contract
 * constants.
 */
package com.calmedor.android.app.provider;

interface MessengerDatabase$References {
    String CHAT_ID = "REFERENCES " + MessengerContract$Chats.TABLE_NAME + "(" + MessengerContract$Chats.CHAT_ID + ")";
    String PACK_ID = "REFERENCES " + MessengerDatabase$Tables.STICKER_PACKS + "(" + MessengerContract$StickerPackColumns.PACK_ID + ")";
}
