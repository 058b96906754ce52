/*
 * Reports the outcome of a report request with a toast built on the application context, so the
 * toast does not depend on the fragment being attached. Success and failure both clear the
 * fragment's mInFlightReportRequest field.
 */
package com.calmedor.android.app.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.google.gson.JsonElement;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class ReportResponseListener implements BaseRequest.ResponseListener<BaseResponse<JsonElement>> {

    final ProfileFragment profileFragment;

    ReportResponseListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(ProfileFragment.TAG, "Report Response error: " + error);
        Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error,
                WMApp.getApp()), Toast.LENGTH_SHORT).show();
        // Runs for every failure, including error results routed here from onResponse, so the
        // field never stays set after an error.
        profileFragment.mInFlightReportRequest = null;
    }

    @Override
    public void onResponse(BaseResponse<JsonElement> response) {
        if (response == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            int statusCode;
            NetworkResponse networkResponse;
            try {
                statusCode = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(statusCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError(null));
                return;
            }
            onErrorResponse(new ServerError(networkResponse));
        } else {
            LogUtils.dt(ProfileFragment.TAG, "Report Response success: " + response);
            profileFragment.mInFlightReportRequest = null;
            // The success toast is an icon rather than text: a five-space string whose character
            // at index 2 is drawn as the like drawable by an ImageSpan covering index 2 to 3.
            SpannableString message = new SpannableString("     ");
            message.setSpan(new ImageSpan(WMApp.getApp(), R.drawable.ic_like), 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            Toast.makeText(WMApp.getApp(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
