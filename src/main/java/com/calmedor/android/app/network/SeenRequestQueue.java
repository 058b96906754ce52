package com.calmedor.android.app.network;

import android.content.Context;

import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.calmedor.android.app.util.LogUtils;

/**
 * Class helping to create shared SeenRequestQueue.
 *
 */
public class SeenRequestQueue {
	
	private static final String TAG = "SeenRequestQueue";

	private static final int DISK_CACHE_SIZE = 1024*1024;	// 1Mb
	private static final int NETWORK_THREAD_POOL_SIZE = 2;
	
	private static final String CACHE_DIR = "seen";
	
	private static volatile SeenRequestQueue mInstance;
	
	private RequestQueue mRequestQueue;
	
	private SeenRequestQueue(Context context) {
		mRequestQueue = WMApi.newRequestQueue(
				context, null /*HttpStack*/, CACHE_DIR, DISK_CACHE_SIZE, NETWORK_THREAD_POOL_SIZE);
	}
	
	public static SeenRequestQueue getInstance(Context context) {
		if (mInstance == null) {
			// Locks on WMApi.class rather than this class, so creation is serialized with anything
			// else holding that lock; the volatile field keeps the double check correct.
			synchronized (WMApi.class) {
				if (mInstance == null) {
					// The application context is kept so the singleton never holds on to the
					// Activity that first asked for it.
					mInstance = new SeenRequestQueue(context.getApplicationContext());
				}
			}
		}
		return mInstance;
	}

	/**
	 * Sends "seen" requests to inform srever that the current user had seen the specified profile.
	 * @param context Context of the caller.
	 * @param userId User id of the specified profile.
	 * @param tag Tag of this request. Can be used to cancel this request.
	 */
	public void sendSeenRequest(Context context, int userId, Object tag) {
		
		LogUtils.dt(TAG, "sendSeenRequest: url = https://api.sample.example/v6/surf/seen?user_id=" + userId);
		BaseRequest<String> request = new SeenRequest(Request.Method.POST, "https://api.sample.example/v6/surf/seen");
		request.addParam("user_id", userId);
		WMApi.addDefaultParams(context, request);
		request.setTag(tag);
		
		mRequestQueue.add(request);
	}
	
	/**
	 * Clears "seen" cache to make delayed requests newer (with updated location).
	 */
	public void clearSeenCache() {
		
		// Queues a cache-clearing task over this queue's own disk cache; the null argument means
		// no callback runs when it finishes.
		mRequestQueue.add(new ClearCacheRequest(mRequestQueue.getCache(), null));
	}
}
