/*
 * Holds the updated column name that StickerPacks and Stickers inherit.
 */
package com.calmedor.android.app.provider;

public interface MessengerContract$SyncColumns {
    String UPDATED = "updated";
}
