/*
 * Callbacks for a smiley and sticker keyboard popup: visibility, dismissal and sticker taps.
 */
package com.calmedor.android.app.util;

import com.calmedor.android.app.model.Sticker;

public interface SmileyKeyboardEventListener {

    void onPopupShow(boolean visible);

    void onPopupDismiss();

    void onStickerClick(Sticker sticker);

}
