/*
 * Table names for stickers, packs, likes and visitors, used in schema strings.
 */
package com.calmedor.android.app.provider;

interface MessengerDatabase$Tables {
    String STICKERS = "stickers";
    String STICKER_PACKS = "packs";
    String LIKES = "likes";
    String VISITORS = "visitors";
}
