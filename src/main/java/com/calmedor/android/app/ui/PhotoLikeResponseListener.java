/*
 * Reports the result of a photo like or dislike request; isLiked only chooses the wording of log
 * lines. Success is just logged. Failures, and replies with an error result, show a toast while
 * the fragment is attached.
 */
package com.calmedor.android.app.ui;

import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.google.gson.JsonElement;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class PhotoLikeResponseListener implements BaseRequest.ResponseListener<BaseResponse<JsonElement>> {

    final ProfileFragment profileFragment;
    final boolean isLiked;

    PhotoLikeResponseListener(ProfileFragment profileFragment, boolean isLiked) {
        this.profileFragment = profileFragment;
        this.isLiked = isLiked;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(ProfileFragment.TAG, "Photo " + (isLiked ? "like" : "dislike") + " Response error: " + error);
        // The toast is skipped once the fragment is detached, since getActivity then gives no
        // context to build it with.
        if (profileFragment.isAdded()) {
            Toast.makeText(profileFragment.getActivity(), VolleyErrorHelper.getMessage(error,
                    profileFragment.getActivity()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResponse(BaseResponse<JsonElement> response) {
        if (response == null) {
            onErrorResponse(new ServerError());
        } else if ("error".equalsIgnoreCase(response.result)) {
            int statusCode;
            NetworkResponse networkResponse;
            try {
                // An error result carries its status code in the message. For example, "403"
                // becomes a ServerError with status 403, while a non-numeric message gives a
                // ServerError with no code; both go through onErrorResponse.
                statusCode = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(statusCode, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError(null));
                return;
            }
            onErrorResponse(new ServerError(networkResponse));
        } else {
            LogUtils.dt(ProfileFragment.TAG, "Photo " + (isLiked ? "like" : "dislike") + " Response success");
        }
    }
}
