/*
 * Names of SQLite triggers on messages, chats, packs, likes and visitors. Defining them as
 * constants here lets statements that create or drop a trigger share one spelling.
 */
package com.calmedor.android.app.provider;

interface MessengerDatabase$Triggers {
    String MESSAGES_CHATS_INSERT = "messages_chats_insert";
    String MESSAGES_CHATS_UPDATE = "messages_chats_update";
    String MESSAGES_DELETE = "messages_delete";
    String CHATS_MESSAGES_DELETE = "chats_messages_delete";
    String PACKS_STICKERS_DELETE = "packs_stickers_delete";
    String LIKES_INSERT = "likes_insert";
    String VISITORS_INSERT = "visitors_insert";
}
