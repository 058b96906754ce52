package com.calmedor.android.app.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.a.aa;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest$ResponseListener;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class SelfUserResponseListener implements BaseRequest$ResponseListener<StateResponse<SelfUser>> {

    final ProfileFragment profileFragment;

    SelfUserResponseListener(final ProfileFragment fragment) {
        this.profileFragment = fragment;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        LogUtils.dt(ProfileFragment.TAG, "SelfUserResponse error: " + error);
        // The callback fires only when the flag flips, so repeated failures notify once.
        if (!profileFragment.mIsNeedRefresh) {
            profileFragment.mIsNeedRefresh = true;
            if (profileFragment.mCallbacks != null) {
                profileFragment.mCallbacks.onRefreshStateChanged(profileFragment.mUser, true);
            }
        }
        // Needs the activity as the toast context, which exists only while the fragment is added.
        if (profileFragment.isAdded()) {
            Toast.makeText(profileFragment.getActivity(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();
        }
        profileFragment.mInFlightUserRequest = null;
    }

    @Override
    public void onResponse(final StateResponse<SelfUser> response) {
        // A null body is reported as an error.
        if (response == null) {
            onErrorResponse(new aa());
            return;
        }
        if ("error".equalsIgnoreCase(response.result)) {
            // The message carries the status code; the error is reported even if it can't be parsed.
            final NetworkResponse networkResponse;
            try {
                final int code = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(code, null, null, true);
            } catch (final Throwable t) {
                onErrorResponse(new aa(null));
                // After the error is reported, the parse failure still propagates to the caller.
                throw t;
            }
            onErrorResponse(new aa(networkResponse));
            return;
        }
        LogUtils.dt(ProfileFragment.TAG, "SelfUserResponse success: " + response);
        // Clears the refresh state only on the transition, matching the error path.
        if (profileFragment.mIsNeedRefresh) {
            profileFragment.mIsNeedRefresh = false;
            if (profileFragment.mCallbacks != null) {
                profileFragment.mCallbacks.onRefreshStateChanged(profileFragment.mUser, false);
            }
        }
        // This reads mInFlightUserRequest before it is cleared below. The state is stored only
        // when the request carries no cache entry.
        if (profileFragment.mInFlightUserRequest != null && profileFragment.mInFlightUserRequest.getCacheEntry() == null) {
            PrefUtils.putUserStateToPreferences(WMApp.getApp(), response.state);
        }
        if (response.data != null) {
            if (!TextUtils.isEmpty(response.data.instagramId)) {
                profileFragment.createInstagramUserRequest(response.data.instagramId);
                profileFragment.createInstagramMediaRequest(response.data.instagramId);
            }
            PrefUtils.putUserToPreferences(WMApp.getApp(), response.data);
            // The view update is posted, and skipped if the fragment has no view or is detached.
            if (profileFragment.getView() != null && profileFragment.isAdded()) {
                profileFragment.getView().post(new UpdateViewsRunnable(this));
            }
        }
        // Cleared on success and on error alike, so a new request can start.
        profileFragment.mInFlightUserRequest = null;
    }

}
