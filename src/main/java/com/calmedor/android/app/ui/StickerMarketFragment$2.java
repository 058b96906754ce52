/*
 * Watches content changes and, while the fragment is attached, forces loader 13 to reload. If the
 * loader has not been created yet, a change does nothing.
 */
package com.calmedor.android.app.ui;

import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.content.Loader;

class StickerMarketFragment$2 extends ContentObserver {
	final StickerMarketFragment fragment;
	
	StickerMarketFragment$2( StickerMarketFragment stickermarketfragment, Handler handler) {
		super(handler);
		this.fragment = stickermarketfragment;
	}
	
    @Override
    public void onChange(boolean selfChange) {
    	if (this.fragment.isAdded()) {
    		Loader<Object> loader = this.fragment.getLoaderManager().getLoader(13);
         
    		if (loader != null) {
    			loader.forceLoad();
    		}
    	}
    }
}
