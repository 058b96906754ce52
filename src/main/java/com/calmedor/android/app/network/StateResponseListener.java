package com.calmedor.android.app.network;

import com.android.a.i;
import com.android.a.p;
import com.android.a.r;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.util.PrefUtils;

public abstract class StateResponseListener<T> implements BaseRequest.ResponseListener<StateResponse<T>> {
    public abstract void onSuccessResponse(T result, String message);

    @Override
    public void onErrorResponse(r error) {
    }

    @Override
    public void onResponse(StateResponse<T> baseResponse) {
        if (baseResponse ==null) {
            onErrorResponse(new p());
        } else if ("error".equalsIgnoreCase(baseResponse.result)) {
            i error;
            try {
                // A message that is not an integer reports an error with no detail first, then
                // rethrows.
                int errorCode = Integer.parseInt(baseResponse.message);
                error = new i(errorCode, null, null, true);
            } catch (Throwable e) {
                onErrorResponse(new p(null));
                throw e;
            }
            p volleyError = new p(error);
            onErrorResponse(volleyError);
        } else {
            // The state is stored before onSuccessResponse runs, so the callback already sees it.
            // Error and null responses leave the stored state as it was.
            PrefUtils.putUserState(WMApp.getApp(), baseResponse.state);
            onSuccessResponse(baseResponse.data, baseResponse.message);
        }
    }
}
