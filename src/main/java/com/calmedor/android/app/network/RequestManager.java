package com.calmedor.android.app.network;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the requests in flight by a key (a user id, a message row id), so a caller can see what is
 * pending and cancel everything at once. Used from the main thread.
 */
public class RequestManager<K> {

    private final Map<K, Request<?>> mRequests = new HashMap<>();

    /**
     * A request already held for the key is replaced, not cancelled.
     */
    public void put(K key, Request<?> request) {
        mRequests.put(key, request);
    }

    /**
     * Forgets the request of the key without cancelling it (it has finished).
     */
    public Request<?> remove(K key) {
        return mRequests.remove(key);
    }

    public boolean contains(K key) {
        return mRequests.containsKey(key);
    }

    public void cancelAll() {
        for (Request<?> request : mRequests.values()) {
            if (request != null) {
                request.cancel();
            }
        }
        mRequests.clear();
    }
}
