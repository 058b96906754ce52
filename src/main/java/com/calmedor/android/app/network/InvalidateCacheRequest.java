package com.calmedor.android.app.network;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Invalidates one cache entry when the queue's cache thread reaches it, like Volley's
 * ClearCacheRequest does for the whole cache. Queued with IMMEDIATE priority right before the
 * request of the same key, so that request finds the entry stale (fullExpire: expired, must go to
 * the network; otherwise only soft-expired, served and refreshed). The callback, if any, runs on
 * the main thread afterwards.
 */
public class InvalidateCacheRequest extends Request<Object> {

    private final Cache mCache;
    private final Runnable mCallback;
    private final String mKey;
    private final boolean mFullExpire;

    public InvalidateCacheRequest(Cache cache, Runnable callback, String key, boolean fullExpire) {
        super(Method.GET, null, null);
        mCache = cache;
        mCallback = callback;
        mKey = key;
        mFullExpire = fullExpire;
    }

    /**
     * The cache dispatcher asks this first; doing the work here keeps the request off the network.
     */
    @Override
    public boolean isCanceled() {
        if (mKey != null) {
            mCache.invalidate(mKey, mFullExpire);
        }
        if (mCallback != null) {
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(mCallback);
        }
        return true;
    }

    /**
     * Its own key per request, so two invalidations in flight are not staged one behind the other
     * (a staged one could run after the request it should precede).
     */
    @Override
    public String getCacheKey() {
        return "invalidate:" + getSequence();
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        return null;
    }

    @Override
    protected void deliverResponse(Object response) {
    }
}
