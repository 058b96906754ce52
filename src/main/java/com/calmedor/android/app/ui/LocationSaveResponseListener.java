package com.calmedor.android.app.ui;

import com.android.a.ac;
import com.google.a.w;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;

/**
 * Clears the activity's in-flight location save once the server answers.
 */
class LocationSaveResponseListener implements BaseRequest.ResponseListener<BaseResponse<w>> {
    final BaseActivity activity;

    LocationSaveResponseListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(ac error) {
        // A failure also forgets the last sent location, so no location counts as sent.
        activity.mInFlightLocationSaveRequest = null;
        activity.mLastSentLocation = null;
        LogUtils.dt("BaseActivity", "Location: update failed");
    }

    @Override
    public void onResponse(BaseResponse<w> response) {
        // A null response or any result other than "success" (case ignored) takes the failure
        // path.
        if (response == null ||
            !"success".equalsIgnoreCase(response.result)) {
            onErrorResponse(new ac("Location: update failed!"));
            return;
        }
        // Success keeps mLastSentLocation.
        activity.mInFlightLocationSaveRequest = null;
        LogUtils.dt("BaseActivity", "Location: update successful");
    }
}
