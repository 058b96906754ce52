/*
 * Handles the server's reply to an add or remove pack request without holding any fragment. Errors
 * are only logged. On success it invalidates the cached sticker list, removes the last-check
 * timestamp and logs the reply. Unlike the add listener tied to the fragment, it neither updates
 * the provider nor starts a download.
 */
package com.calmedor.android.app.ui;

import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.LogUtils;

/**
 * Response listener for the add or remove sticker pack request.
 */
final class StickerMarketFragment$8 implements BaseRequest.ResponseListener<BaseResponse<JsonElement>> {
	
	/**
	 * When true, the request is logged as a removal. When false, it is logged as an addition.
	 */
	final boolean isAdded;
	/**
	 * This is the log tag supplied by the caller.
	 */
	final String tag;

    StickerMarketFragment$8(boolean flag, String s) {
    	this.isAdded = flag;
    	this.tag = s;
    }

    @Override
    public void onErrorResponse(VolleyError verror) {
    	if (isAdded) {
    		LogUtils.dt(tag, "Remove sticker Response error: " + verror);
    	} else {
    		LogUtils.dt(tag, "Add sticker Response error: " + verror);
    	}
    }

    @Override
    public void onResponse(BaseResponse<JsonElement> baseresponse) {
    	// This uses the same cache invalidation as the fragment's add listener: the placeholder
    	// request supplies the sticker list's cache key so the next load goes to the network.
    	Request<?> dummyrequest = WMApi.createDummyRequest(WMApp.getApp(), "https://api2.messenger.example/v4/messenger/getStickers");
        RequestQueue requestqueue = WMApi.getInstance().getRequestQueue();
        requestqueue.add(new InvalidateCacheRequest(requestqueue.getCache(), null, dummyrequest.getCacheKey(), false));
        PreferenceManager.getDefaultSharedPreferences(WMApp.getApp())
        	.edit()
        	.remove("stickers_last_check")
        	.apply();
        if (isAdded) {
        	LogUtils.dt( tag, "Remove sticker Response success: " + baseresponse);
        } else {
        	LogUtils.dt( tag, "Add sticker Response success: " + baseresponse);
        }
     }
}
