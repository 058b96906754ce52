/*
 * Routes a StateResponse the same way SimpleResponseListener routes a BaseResponse. On success it
 * first saves the response's state through PrefUtils, using the app object, and only then calls
 * onSuccessResponse.
 */
package com.calmedor.android.app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.util.PrefUtils;

public abstract class StateResponseListener<T> implements BaseRequest.ResponseListener<StateResponse<T>> {
    public abstract void onSuccessResponse(T result, String message);

    /**
     * Empty by default, so errors are ignored unless a subclass overrides this.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(StateResponse<T> baseResponse) {
        if (baseResponse ==null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(baseResponse.result)) {
            NetworkResponse error;
            try {
                // A message that is not an integer reports an error with no detail and
                // returns.
                int errorCode = Integer.parseInt(baseResponse.message);
                error = new NetworkResponse(errorCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError(null));
                return;
            }
            ServerError volleyError = new ServerError(error);
            onErrorResponse(volleyError);
        } else {
            // The state is saved only on success and before the callback, so code in
            // onSuccessResponse runs after the save; a null state is handed to PrefUtils as it is.
            PrefUtils.putUserState(WMApp.getApp(), baseResponse.state);
            onSuccessResponse(baseResponse.data, baseResponse.message);
        }
    }
}
