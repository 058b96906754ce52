package com.calmedor.android.app.network;

import com.android.a.a.f;
import com.android.a.i;
import com.android.a.m;
import com.android.a.r;
import com.calmedor.android.app.util.LogUtils;

import java.io.UnsupportedEncodingException;

/**
 * Returns the decoded body as is, with no JSON parsing. Only a decoding failure becomes an error
 * result.
 */
public class StringRequest extends BaseRequest<String>{

	public StringRequest(int method, String url, m.b_2<String> listener, m.a_2 errorListener) {
		super(method, url, listener, errorListener);
	}

    public StringRequest(int method, String url, ResponseListener<String> listener) {
        super(method, url, listener);
    }

	@Override
    protected m<String> parseNetworkResponse(i response) {
        LogUtils.dt("CalmeDorAPI", "parseNetworkResponse: response headers=" + response.c);
        String responseString;
        try {
            responseString = getResponseString(response);
            LogUtils.dt("CalmeDorAPI", "parseNetworkResponse: responseString=" + responseString);
        } catch (UnsupportedEncodingException ex) {
            return m.a(new r(ex));
        }

        // Cached with the same soft TTL and TTL fields as the JSON requests.
        return m.a(responseString, f.a(response, mCacheSoftTtl, mCacheTtl));
    }
}
