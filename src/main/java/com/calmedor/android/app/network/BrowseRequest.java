/*
 * Sends a POST to the browse endpoint and parses the body as a list of users through
 * `SimpleGsonRequest`. After a successful parse, a has_not_in header equal to "1" replaces the
 * response message with `HEADER_NOT_IN`, which is how callers see that flag.
 */
package com.calmedor.android.app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.BrowseUser;
import com.calmedor.android.app.util.LogUtils;

import java.util.List;
import java.util.Map;

public class BrowseRequest extends SimpleGsonRequest<BaseResponse<List<BrowseUser>>> {

    public static final String HEADER_NOT_IN = "has_not_in";

    public BrowseRequest(Response.Listener<BaseResponse<List<BrowseUser>>> listener,
                         Response.ErrorListener errorListener) {
        super(new TypeToken<BaseResponse<List<BrowseUser>>>() {
                }.getType(), Method.POST,
                "https://api.dating-app.example/v6/surf/browse",
                listener, errorListener);
    }

    public BrowseRequest(ResponseListener<BaseResponse<List<BrowseUser>>> mResponseListener) {
        super(new TypeToken<BaseResponse<List<BrowseUser>>>() {}.getType(), Method.POST,
                "https://api.dating-app.example/v6/surf/browse",
                mResponseListener);
    }

    @Override
    protected Response<BaseResponse<List<BrowseUser>>> parseNetworkResponse(NetworkResponse response) {
        LogUtils.dt("BrowseRequest", "parseNetworkResponse: headers="+response.headers);
        Response<BaseResponse<List<BrowseUser>>> result = super.parseNetworkResponse(response);
        // Only successful parses are marked, and the server's own message is overwritten when the
        // flag is set.
        if (result.error == null && hasNotInFlag(response)) {
            result.result.message = HEADER_NOT_IN;
        }
        return result;
    }

    private boolean hasNotInFlag(NetworkResponse response) {
        Map<String, String> headers = response.headers;
        if (headers == null || headers.isEmpty()) return false;
        // An exact-name lookup is tried first, and then names are scanned ignoring case, so
        // "Has_Not_In: 1" also counts; any value other than "1", such as "true", does not.
        if (headers.containsKey(HEADER_NOT_IN)) {
            return headers.get(HEADER_NOT_IN).equals("1");
        }
        for (String name : headers.keySet()) {
            if (HEADER_NOT_IN.equalsIgnoreCase(name)) {
                return headers.get(name).equals("1");
            }
        }
        return false;
    }
}
