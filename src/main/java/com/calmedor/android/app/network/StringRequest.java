/*
 * A request whose result is the raw response body as a String, with no JSON parsing.
 * parseNetworkResponse logs the headers, decodes the body through the base request and logs it,
 * then returns it with a cache entry built from the headers. Only a decoding failure turns into an
 * error.
 */
package com.calmedor.android.app.network;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calmedor.android.app.util.LogUtils;

import java.io.UnsupportedEncodingException;

public class StringRequest extends BaseRequest<String>{

	public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

    public StringRequest(int method, String url, ResponseListener<String> listener) {
        super(method, url, listener);
    }

	@Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        LogUtils.dt("CalmeDorAPI", "parseNetworkResponse: response headers=" + response.headers);
        String responseString;
        try {
            responseString = getResponseString(response);
            LogUtils.dt("CalmeDorAPI", "parseNetworkResponse: responseString=" + responseString);
        } catch (UnsupportedEncodingException ex) {
            return Response.error(new VolleyError(ex));
        }

        return Response.success(responseString, parseCacheHeaders(response, mCacheSoftTtl, mCacheTtl));
    }
}
