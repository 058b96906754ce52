/*
 * Hides the fragment's error popup on any touch. It returns false, so the touch still reaches the
 * view's normal handling.
 */
package com.calmedor.android.app.ui;

import android.view.MotionEvent;
import android.view.View;

class StickerMarketFragment$3 implements View.OnTouchListener {

	final StickerMarketFragment fragment;

    StickerMarketFragment$3(StickerMarketFragment stickermarketfragment) {
        this.fragment = stickermarketfragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionevent) {
        this.fragment.mErrorPopupManager.hidePopupIfNeeded();
        return false;
    }
}
