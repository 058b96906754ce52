/*
 * Captures a preferences object and a key so that a preference change can be passed to the
 * fragment's onSharedPreferenceChanged later, on whatever thread runs this Runnable.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;

class StickerMarketFragment$5 implements Runnable {
	
	final StickerMarketFragment fragment;
	final SharedPreferences sharedPreferences;
	final String key;

    StickerMarketFragment$5(StickerMarketFragment stickermarketfragment, SharedPreferences sharedpreferences, String s) {
        this.fragment = stickermarketfragment;
    	this.sharedPreferences = sharedpreferences;
        this.key = s;
    }

    @Override
    public void run() {
    	this.fragment.onSharedPreferenceChanged(this.sharedPreferences, this.key);
    }
}
