/*
 * Handles the server's answer to a location save. The activity's in-flight request reference is
 * cleared in every case; on failure the last sent location is cleared as well.
 */
package com.calmedor.android.app.ui;

import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;

class LocationSaveResponseListener implements BaseRequest.ResponseListener<BaseResponse<JsonElement>> {
    final BaseActivity activity;

    LocationSaveResponseListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.mInFlightLocationSaveRequest = null;
        activity.mLastSentLocation = null;
        LogUtils.dt("BaseActivity", "Location: update failed");
    }

    @Override
    public void onResponse(BaseResponse<JsonElement> response) {
        // A null body or any result other than "success" in any letter case is sent through the
        // error path, so both kinds of failure share one cleanup.
        if (response == null ||
            !"success".equalsIgnoreCase(response.result)) {
            onErrorResponse(new VolleyError("Location: update failed!"));
            return;
        }
        activity.mInFlightLocationSaveRequest = null;
        LogUtils.dt("BaseActivity", "Location: update successful");
    }
}
