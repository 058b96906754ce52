/*
 * Handles the server's reply to a request that adds a sticker pack, for the fragment that sent it.
 * On failure it records a download status for the pack and, if the fragment is still attached,
 * either sends the user to the store (status 511) or shows a toast with the error. On success it
 * clears the cached sticker list and marks the pack as added in the content provider. It then
 * starts the download and resets the sticker check preferences. Only the toasts and the store
 * screen depend on the fragment still being attached.
 */
package com.calmedor.android.app.ui;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.util.ArrayList;

class StickerMarketFragment$10 implements BaseRequest.ResponseListener<BaseResponse<JsonElement>> {
   
	final StickerFamily pack;
	final StickerMarketFragment fragment;

    StickerMarketFragment$10(StickerMarketFragment stickermarketfragment, StickerFamily stickerfamily) {
        this.fragment = stickermarketfragment;
    	this.pack = stickerfamily;
    }

    @Override
    public void onErrorResponse(VolleyError verror) {
    	LogUtils.dt(StickerMarketFragment.TAG, "Add sticker Response error: " + verror);
        // The status is recorded even when the fragment is detached. -2 is below the -1 to 100
        // range that the adapter shows as a running download.
        HelpUtils.updateStickersDownloadStats(WMApp.getApp(), this.pack.id, -2);
        FragmentActivity fragmentactivity = this.fragment.getActivity();
        // The activity can be null once the fragment is detached, so both UI paths are skipped
        // then.
        if (fragment.isAdded() && fragmentactivity != null) {
        	if (verror.networkResponse != null) {
        		LogUtils.dt(StickerMarketFragment.TAG, "Add sticker Response error code: " + verror.networkResponse.statusCode);
        		// The return stops the generic error toast below from also appearing after the
        		// store screen opens.
        		if (verror.networkResponse.statusCode == 511) {
        			this.fragment.startActivity(new Intent(fragmentactivity, StoreActivity.class));
        			Toast.makeText(fragmentactivity, R.string.sticker_error_fund, Toast.LENGTH_SHORT).show();
        			return;
        		}

        	}
            // This covers errors with no network response and every status other than 511.
            Toast.makeText(fragmentactivity, VolleyErrorHelper.getMessage(verror, fragmentactivity), Toast.LENGTH_SHORT).show();	
        }
    }

    @Override
    public void onResponse(BaseResponse<JsonElement> baseresponse) {
    	// The placeholder request is built only for its cache key, which matches the sticker list
    	// request. Invalidating that key makes the next list load fetch fresh data.
    	Request<?> dummyrequest = WMApi.createDummyRequest(WMApp.getApp(), "https://api2.messenger.example/v4/messenger/getStickers");
        RequestQueue requestqueue = WMApi.getInstance().getRequestQueue();
        requestqueue.add(new InvalidateCacheRequest(requestqueue.getCache(), null, dummyrequest.getCacheKey(), false));
        LogUtils.dt(StickerMarketFragment.TAG, "Add sticker Response success: " + baseresponse);
        ArrayList<ContentProviderOperation> arraylist = new ArrayList<ContentProviderOperation>();
        // This sets the pack's is_added column to "1", with the row found by the pack id in the
        // URI.
        arraylist.add(ContentProviderOperation.newUpdate(MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(this.pack.id))).withValue("is_added", "1").build());
        // A failed provider update is only logged, and the download and preference changes below
        // still run.
        try {
        	WMApp.getApp().getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger", arraylist);
        } catch (RemoteException remoteexception) {
            LogUtils.et(StickerMarketFragment.TAG, "Stickers update failed: " + remoteexception.toString(), remoteexception);
        } catch (OperationApplicationException operationapplicationexception) {
            LogUtils.et(StickerMarketFragment.TAG, "Stickers update failed: " + operationapplicationexception.toString(), operationapplicationexception);
        }
        StickerMarketFragment.downloadStickers(WMApp.getApp(), this.pack);
        // The last-check timestamp is removed and the need-update flag is set whether or not the
        // fragment is still attached.
        PreferenceManager.getDefaultSharedPreferences(WMApp.getApp())
        	.edit()
        	.remove("stickers_last_check")
        	.putBoolean(WMApp.PREF_IS_USER_NEED_UPDATE, true).apply();
        if (this.fragment.isAdded()) {
        	// The ImageSpan replaces the middle character (index 2) of the five spaces, so the
        	// toast shows only the done icon with padding on both sides.
        	SpannableString spanstr0 = new SpannableString( "     ");
        	spanstr0.setSpan(new ImageSpan(WMApp.getApp(), R.drawable.wm_sticker_store_done_mini), 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Toast.makeText(WMApp.getApp(), spanstr0, Toast.LENGTH_SHORT).show();
        }
    }
 
}
