/*
 * Posts a surf browse request and parses the reply into a SurfResponse through the Gson request
 * base class, then sets the response's isNotInFlag from the has_not_in HTTP header. The flag is
 * true only when that header's value is exactly "1"; a missing header, an empty header map or any
 * other value gives false.
 */
package com.calmedor.android.app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.calmedor.android.app.model.SurfResponse;
import com.calmedor.android.app.util.LogUtils;

import java.util.Map;

public class SurfRequest extends SimpleGsonRequest<SurfResponse> {

    public static final String HEADER_NOT_IN = "has_not_in";

    public SurfRequest(Response.Listener<SurfResponse> listener, Response.ErrorListener errorListener) {
        super(new SurfResponseType().getType(), Method.POST, "https://api2.example/v4/surf/browse", listener, errorListener);
    }

    public SurfRequest(BaseRequest.ResponseListener<SurfResponse> listener) {
        super(new SurfResponseType().getType(), Method.POST, "https://api2.example/v4/surf/browse", listener);
    }

    @Override
    protected Response<SurfResponse> parseNetworkResponse(NetworkResponse response) {
        LogUtils.dt("DatingAPI", "parseNetworkResponse: " + response.headers);
        Response<SurfResponse> result = super.parseNetworkResponse(response);
        // A failed parse leaves result.result null, so the flag is set only on a parsed response.
        if (result.result != null) {
            result.result.isNotInFlag = parseNotInFlag(response);
        }
        return result;
    }

    public static boolean parseNotInFlag(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        if (headers != null && !headers.isEmpty()) {
            if (headers.containsKey(HEADER_NOT_IN)) {
                // The exact-case lookup is tried first; for example "1" gives true while "true" or
                // "0" give false.
                return headers.get(HEADER_NOT_IN).equals("1");
            } else {
                // Header names may arrive in any letter case
                for (String key : headers.keySet()) {
                    if (HEADER_NOT_IN.equalsIgnoreCase(key)) {
                        return headers.get(key).equals("1");
                    }
                }
            }
        }

        return false;
    }

}
