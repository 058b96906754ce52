/*
 * Receives the server's answer to a meet request for one user and updates the list fragment. Both
 * paths first drop the user from mMeetManager. A failure opens the out-of-requests dialog when the
 * status code is 607, and otherwise shows a toast. A success invalidates the cached page holding
 * this user so the next load fetches it again. onResponse turns an error body into a VolleyError
 * and reuses onErrorResponse.
 */
package com.calmedor.android.app.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.Gson;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.LastWMTimeResponse;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.dialog.OutOfWMDialogFragment;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class RequestListFragment$11 implements BaseRequest.ResponseListener<BaseResponse<JsonElement>> {
    final RequestListFragment fragment;
    final int userId;

    RequestListFragment$11(RequestListFragment requestListFragment, int i) {
        this.fragment = requestListFragment;
        this.userId = i;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt("RequestListFragment", "Meet Response error: " + error);
        this.fragment.mMeetManager.remove(this.userId);
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 607) {
            long timeLeft = 0L;
            try {
                String responseString = BaseRequest.getResponseString(error.networkResponse);
                // The parsed time left is scaled by 1000 before it is handed to the dialog, so 30
                // becomes 30000.
                timeLeft = new Gson().fromJson(responseString, LastWMTimeResponse.class).data.timeLeft * 1000L;
            } catch (Exception e) {
                // an unreadable body leaves the time left at 0
            }
            try {
                // Showing is skipped when a dialog with this tag is already attached, so repeated
                // failures open just one; the return keeps the toast from also appearing.
                if (this.fragment.getFragmentManager().findFragmentByTag("out_of_requests_dialog") == null) {
                    OutOfWMDialogFragment.getInstance(timeLeft).show(this.fragment.getFragmentManager(), "out_of_requests_dialog");
                }
                return;
            } catch (Exception e) {
                LogUtils.et("RequestListFragment", "Can't show out of requests dialog.", e);
            }
        }
        Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), 0).show();
    }

    @Override
    public void onResponse(BaseResponse<JsonElement> baseResponse) {
        if (baseResponse == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(baseResponse.result)) {
            NetworkResponse networkResponse;
            try {
                // The message carries the status code, e.g. "607", which is wrapped in a
                // NetworkResponse so onErrorResponse can check it; a non-numeric message ends in a
                // ServerError with no response and so in the toast.
                int statusCode = Integer.parseInt(baseResponse.message);
                networkResponse = new NetworkResponse(statusCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError(null));
                return;
            }
            onErrorResponse(new ServerError(networkResponse));
        } else {
            LogUtils.dt("RequestListFragment", "Meet Response success: " + baseResponse);
            this.fragment.mMeetManager.remove(this.userId);
            RequestUser requestUser = new RequestUser();
            requestUser.id = this.userId;
            // indexOf compares with equals, so the probe carries only the user's id.
            int index = this.fragment.mRequests.indexOf(requestUser);
            if (index >= 0 && this.fragment.mAdapter != null) {
                // Each page holds mLimit entries, so the page is index / mLimit: index 45 with
                // mLimit 20 picks cache key 2.
                String cacheKey = this.fragment.mCacheKeys.get(index / this.fragment.mAdapter.mLimit);
                if (!TextUtils.isEmpty(cacheKey)) {
                    RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
                    requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, cacheKey, true));
                }
            }
        }
    }
}
