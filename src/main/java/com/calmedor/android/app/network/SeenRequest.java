package com.calmedor.android.app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

/**
 * "Seen" notice for one profile. The answer is not used; it is cached by its key, so the same
 * profile is not reported again while the entry is fresh (SeenRequestQueue.clearSeenCache resets
 * that).
 */
class SeenRequest extends BaseRequest<String> {

    SeenRequest(int method, String url) {
        super(method, url, null, null);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(getResponseString(response),
                    parseCacheHeaders(response, mCacheSoftTtl, mCacheTtl));
        } catch (UnsupportedEncodingException ex) {
            return Response.error(new VolleyError(ex));
        }
    }
}
