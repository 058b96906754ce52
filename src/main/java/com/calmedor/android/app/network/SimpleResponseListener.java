package com.calmedor.android.app.network;

import com.android.a.i;
import com.android.a.p;
import com.android.a.r;
import com.calmedor.android.app.model.BaseResponse;

/**
 * A result of "error" in any case turns message into a numeric error code. Any other result passes
 * data and message to onSuccessResponse.
 */
public abstract class SimpleResponseListener<T> implements BaseRequest.ResponseListener<BaseResponse<T>> {
    public abstract void onSuccessResponse(T data, String code);

    @Override
    public void onErrorResponse(r error) {
    }

    @Override
    public void onResponse(BaseResponse<T> baseResponse) {
        if (baseResponse ==null) {
            onErrorResponse(new p());
        } else if ("error".equalsIgnoreCase(baseResponse.result)) {
            i error;
            try {
                // On error the message must be an integer, e.g. "403" gives 403. Otherwise an
                // error with no detail is reported first, then the exception is rethrown.
                int errorCode = Integer.parseInt(baseResponse.message);
                error = new i(errorCode, null, null, true);
            } catch (Throwable e) {
                onErrorResponse(new p(null));
                throw e;
            }
            p volleyError = new p(error);
            onErrorResponse(volleyError);
        } else {
            onSuccessResponse(baseResponse.data, baseResponse.message);
        }
    }
}
