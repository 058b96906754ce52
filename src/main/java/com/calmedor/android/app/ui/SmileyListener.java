/*
 * Reacts to the sticker keyboard. A chosen sticker is reported to two analytics services and
 * written as a new message row with sync 0 through the local messages content provider. Popup show
 * and dismiss events swap the smiley button's icon. The new row's time, check id and version are
 * derived from the newest row in the chat adapter, so each keeps increasing.
 */
package com.calmedor.android.app.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Sticker;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.SmileyKeyboardEventListener;

import java.util.HashMap;
import java.util.Map;

class SmileyListener implements SmileyKeyboardEventListener {
    final MessageListFragment fragment;

    SmileyListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStickerClick(Sticker sticker) {
        LogUtils.dt("MessageListFragment", "onStickerClick: Sticker = " + sticker);
        // Stickers with a blank url or a non-positive id are dropped without any insert.
        if (!(TextUtils.isEmpty(sticker.url.trim()) || sticker.id <= 0)) {
            AnalyticsManager.sendEventGoogle("Stickers", "Sticker Send", "Sticker.id", sticker.id);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("stickerId", sticker.id);
            AnalyticsManager.sendEventYandex("Event::Stickers::StickerSend", params);

            ContentValues values = new ContentValues();
            values.put("message", sticker.url);
            values.put("sticker_id", sticker.id);
            values.put("author_id", fragment.mOwnUserId);
            values.put("chat_id", fragment.getChat().id);
            values.put("is_deleted", 0);
            long timesend = System.currentTimeMillis();
            long lastCheckId = 0;
            long lastTimesend;
            long version;
            // If the adapter is empty, getItem(-1) or the column reads throw, and time, version
            // and check id start from zero.
            try {
                // the newest message is the last item of the adapter
                Cursor message = (Cursor) fragment.mMessageAdapter.getItem(fragment.mMessageAdapter.getCount() - 1);
                lastTimesend = message.getLong(4);
                version = message.getLong(11);
                lastCheckId = message.getLong(10);
            } catch (Exception ignored) {
                lastTimesend = 0;
                version = 0;
            }
            // Keeps time ordered when the device clock is behind the newest message: now 1,000,000
            // ms and last 1,500,000 ms give timesend 1,501,000.
            if (timesend < lastTimesend) {
                timesend = lastTimesend + 1000;
            }
            // The check id is timesend in whole seconds, forced above the last one: 1,501,000 ms
            // gives 1501, and if the last check id is already 1501 the row gets 1502.
            long checkId = (int) (timesend / 1000);
            values.put("check_id", checkId <= lastCheckId ? lastCheckId + 1 : checkId);
            values.put("version", version + 1);
            values.put("timesend", timesend);
            values.put("sync", (byte) 0);

            fragment.getContext().getContentResolver().insert(MessengerContract.Messages.CONTENT_URI, values);
        }
    }

    @Override
    public void onPopupShow(boolean iconMode) {
        // iconMode picks the keyboard icon, otherwise the smiley icon; dismissing the popup
        // restores the default selector.
        if (iconMode) {
            fragment.mSmileyButton.setImageResource(R.drawable.ic_smiley_btn_keyboard);
        } else {
            fragment.mSmileyButton.setImageResource(R.drawable.ic_smiley_btn);
        }
    }

    @Override
    public void onPopupDismiss() {
        fragment.mSmileyButton.setImageResource(R.drawable.selector_chat_bar_emoticon_button_light);
    }
}
