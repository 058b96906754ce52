/*
 * Runs one network request that yields a String for its host activity, and keeps its instance
 * across configuration changes so the request outlives activity recreation. The host must
 * implement Callbacks, or onAttach throws. Each result is passed to whatever host is attached at
 * that moment. The result is also stored together with the request URL, so a host that attaches
 * later can read it through the getters. The request given to attemptRequest must name this
 * fragment as its listener; otherwise nothing is recorded.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.LogUtils;

/**
 * This Fragment manages a single background task and retains itself across
 * configuration changes.
 */
public class AsyncFragment extends Fragment implements
        BaseRequest.ResponseListener<String> {

    private static final String TAG = "AsyncFragment";

    /**
     * url is the URL of the request that produced the result, or null if none was tracked.
     */
    public interface Callbacks {

        void onResponse(String url, String response);

        void onErrorResponse(String url, VolleyError error);
    }

    /**
     * Fragment callbacks.
     */
    private Callbacks mListener = null;
    /**
     * Pending request.
     */
    private Request<?> mRequest = null;
    /**
     * Response URL.
     */
    private String mRequestUrl = null;
    /**
     * Successful response.
     */
    private String mResponse = null;
    /**
     * Error response.
     */
    private VolleyError mError = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs only on the final destroy, not on rotation.
        cancelRequest();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment callbacks.");
        }

        LogUtils.dt(TAG, "onAttach: context=" + context);
        mListener = (Callbacks) context;
        LogUtils.dt(TAG, "onAttach: mListener=" + mListener);
    }

    @Override
    public void onDetach() {
        LogUtils.dt(TAG, "onDetach:");
        // Results that arrive while detached are only stored, not delivered.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(TAG, "onErrorResponse: " + error);
        mError = error;
        mResponse = null;
        // The URL is read before mRequest is cleared. It is null when no request was being
        // tracked.
        mRequestUrl = mRequest != null ? mRequest.getUrl() : null;
        mRequest = null;

        LogUtils.dt(TAG, "onErrorResponse: mListener=" + mListener + ", url=" + mRequestUrl);
        if (mListener != null) {
            mListener.onErrorResponse(mRequestUrl, error);
        }
    }

    @Override
    public void onResponse(String response) {
        LogUtils.dt(TAG, "onResponse: " + response);
        mError = null;
        mResponse = response;
        // The URL is read before mRequest is cleared, as in onErrorResponse.
        mRequestUrl = mRequest != null ? mRequest.getUrl() : null;
        mRequest = null;

        LogUtils.dt(TAG, "onResponse: mListener=" + mListener + ", url=" + mRequestUrl);
        if (mListener != null) {
            mListener.onResponse(mRequestUrl, response);
        }
    }

    /**
     * Returns whether a request is pending.
     */
    public boolean isInProgress() {
        return mRequest != null;
    }

    public String getResponse() {
        return mResponse;
    }

    public VolleyError getError() {
        return mError;
    }

    public String getUrl() {
        return mRequestUrl;
    }

    /**
     * Adds given request into request queue.
     */
    public void attemptRequest(Request<?> request) {
        RequestQueue queue = WMApi.getInstance().getRequestQueue();
        // An earlier pending request is not cancelled here, so call cancelRequest first if one may
        // still be running.
        mRequest = queue.add(request);
    }

    /**
     * Cancels the pending request, if any.
     */
    public void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }
}
