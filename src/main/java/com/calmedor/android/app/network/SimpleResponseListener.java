/*
 * Unwraps a BaseResponse and routes it. A null response becomes a bare ServerError, a result of
 * "error" becomes a ServerError that carries the message as its status code, and anything else
 * goes to onSuccessResponse with the data and the message.
 */
package com.calmedor.android.app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.calmedor.android.app.model.BaseResponse;

public abstract class SimpleResponseListener<T> implements BaseRequest.ResponseListener<BaseResponse<T>> {
    public abstract void onSuccessResponse(T data, String code);

    /**
     * Empty by default, so errors are ignored unless a subclass overrides this.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(BaseResponse<T> baseResponse) {
        if (baseResponse ==null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(baseResponse.result)) {
            NetworkResponse error;
            try {
                // On error the message must be an integer, e.g. "403" gives 403. Otherwise an
                // error with no detail is reported.
                int errorCode = Integer.parseInt(baseResponse.message);
                // Only the status code is filled in; the data and headers are null.
                error = new NetworkResponse(errorCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError(null));
                return;
            }
            ServerError volleyError = new ServerError(error);
            onErrorResponse(volleyError);
        } else {
            onSuccessResponse(baseResponse.data, baseResponse.message);
        }
    }
}
