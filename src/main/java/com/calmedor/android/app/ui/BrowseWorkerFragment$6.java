/*
 * Listener for the clear-session request that does the same cleanup whichever way the request
 * ends. It drops the fragment's in-flight request reference, resets the stored wait-update flag to
 * false and asks the fragment's callbacks to invalidate. Only the error path also logs the Volley
 * error.
 */
package com.calmedor.android.app.ui;

import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;

class BrowseWorkerFragment$6
    implements BaseRequest.ResponseListener<BaseResponse<JsonElement>>{

    @Override
    public void onErrorResponse(VolleyError volleyerror)
    {
        LogUtils.dt("BrowseWorkerFragment", (new StringBuilder()).append("Clear session request Failed: ").append(volleyerror).toString());
        // Clearing the reference marks that no clear-session request is pending any more.
        fragment.mInFlightClearSessionRequest = null;
        // commit() writes the preference synchronously, so the flag is already false when
        // onNeedInvalidate runs on the next line.
        PreferenceManager.getDefaultSharedPreferences(WMApp.getApp()).edit().putBoolean(WMApp.PREF_IS_WAIT_UPDATE, false).commit();
        fragment.mCallbacks.onNeedInvalidate();
    }

    @Override
    public void onResponse(BaseResponse<JsonElement> baseresponse)
    {
        LogUtils.dt("BrowseWorkerFragment", "Clear session request Successful");
        // Success carries no data that is read here, so this path only repeats the error path's
        // cleanup.
        fragment.mInFlightClearSessionRequest = null;
        PreferenceManager.getDefaultSharedPreferences(WMApp.getApp()).edit().putBoolean(WMApp.PREF_IS_WAIT_UPDATE, false).commit();
        fragment.mCallbacks.onNeedInvalidate();
    }

    final BrowseWorkerFragment fragment;

    BrowseWorkerFragment$6(BrowseWorkerFragment fragment1)
    {
        super();
        fragment = fragment1;
    }
}
