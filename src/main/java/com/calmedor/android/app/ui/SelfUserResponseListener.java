/*
 * Receives the self-user request result for one of two screens, chosen by constructor, with the
 * other reference left null. Each callback checks profileFragment first and hands off to that
 * screen's handler. A null response or a result of "error" becomes a ServerError. On success the
 * state and user are saved to preferences, the in-flight request is cleared and a refresh is
 * posted to the screen's view.
 */
package com.calmedor.android.app.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest.ResponseListener;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class SelfUserResponseListener implements ResponseListener<StateResponse<SelfUser>> {

	final EditProfileFragment fragment;
	final ProfileFragment profileFragment;

	SelfUserResponseListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
		this.profileFragment = null;
	}

	SelfUserResponseListener(final ProfileFragment fragment) {
		this.fragment = null;
		this.profileFragment = fragment;
	}

	@Override
	public void onErrorResponse(final VolleyError error) {
		if (profileFragment != null) {
			onProfileErrorResponse(error);
			return;
		}
		LogUtils.dt("EditProfileFragment", "SelfUserResponse error: " + error);

		Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();

		fragment.mInFlightSelfUserRequest = null;
		// Re-enables the fragment's root view if it was disabled, so the screen responds again
		// after the failure.
		if (fragment.getView() != null && !fragment.getView().isEnabled()) {
			fragment.getView().setEnabled(true);
		}
	}

	@Override
	public void onResponse(final StateResponse<SelfUser> response) {
		if (profileFragment != null) {
			onProfileResponse(response);
			return;
		}
		if (response == null) {
			onErrorResponse(new ServerError());
		} else if ("error".equalsIgnoreCase(response.result)) {
			NetworkResponse volleyError = null;
			try {
				// A message of "404" becomes status 404, while "timeout" leaves volleyError null.
				final int code = Integer.parseInt(response.message);
				volleyError = new NetworkResponse(code, null, null, true);
			} catch (final NumberFormatException e) {
				// A message that is not a number is reported without a status code.
			} finally {
				// Runs in finally so both the parsed and unparsed cases end in one error report.
				onErrorResponse(new ServerError(volleyError));
			}
		} else {
			LogUtils.dt("EditProfileFragment", "SelfUserResponse success: " + response);

			// State is saved only when the request has no cache entry, so this check must run
			// before the field is cleared below.
			if (fragment.mInFlightSelfUserRequest != null && fragment.mInFlightSelfUserRequest.getCacheEntry() == null) {
				PrefUtils.putUserState(WMApp.getApp(), response.state);
			}
			fragment.mInFlightSelfUserRequest = null;
			if (fragment.getView() != null && !fragment.getView().isEnabled()) {
				fragment.getView().setEnabled(true);
			}
			// Views are refreshed only when user data came back; the post defers the update to the
			// view's message queue.
			if (response.data != null) {
				PrefUtils.putUserToPreferences(WMApp.getApp(), response.data);
				if (fragment.getView() != null) {
					fragment.getView().post(new SelfUserUpdatedRunnable(this));
				}
			}
		}
	}

	private void onProfileErrorResponse(final VolleyError error) {
		LogUtils.dt(ProfileFragment.TAG, "SelfUserResponse error: " + error);
		// The flag and callback change only on the step from false to true, so repeated errors
		// notify once.
		if (!profileFragment.mIsNeedRefresh) {
			profileFragment.mIsNeedRefresh = true;
			if (profileFragment.mCallbacks != null) {
				profileFragment.mCallbacks.onRefreshStateChanged(profileFragment.mUser, true);
			}
		}
		if (profileFragment.isAdded()) {
			Toast.makeText(profileFragment.getActivity(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();
		}
		profileFragment.mInFlightUserRequest = null;
	}

	private void onProfileResponse(final StateResponse<SelfUser> response) {
		if (response == null) {
			// onErrorResponse routes back to onProfileErrorResponse because profileFragment is
			// set.
			onErrorResponse(new ServerError());
			return;
		}
		if ("error".equalsIgnoreCase(response.result)) {
			// The message carries the status code; the error is reported even if it can't be parsed.
			final NetworkResponse networkResponse;
			try {
				final int code = Integer.parseInt(response.message);
				networkResponse = new NetworkResponse(code, null, null, true);
			} catch (final NumberFormatException e) {
				// Each error path here returns early; the in-flight request is still cleared by
				// onProfileErrorResponse.
				onErrorResponse(new ServerError(null));
				return;
			}
			onErrorResponse(new ServerError(networkResponse));
			return;
		}
		LogUtils.dt(ProfileFragment.TAG, "SelfUserResponse success: " + response);
		if (profileFragment.mIsNeedRefresh) {
			profileFragment.mIsNeedRefresh = false;
			if (profileFragment.mCallbacks != null) {
				profileFragment.mCallbacks.onRefreshStateChanged(profileFragment.mUser, false);
			}
		}
		if (profileFragment.mInFlightUserRequest != null && profileFragment.mInFlightUserRequest.getCacheEntry() == null) {
			PrefUtils.putUserState(WMApp.getApp(), response.state);
		}
		if (response.data != null) {
			// A linked Instagram id starts both the account and media requests before the user is
			// stored.
			if (!TextUtils.isEmpty(response.data.instagramId)) {
				profileFragment.createInstagramUserRequest(response.data.instagramId);
				profileFragment.createInstagramMediaRequest(response.data.instagramId);
			}
			PrefUtils.putUserToPreferences(WMApp.getApp(), response.data);
			if (profileFragment.getView() != null && profileFragment.isAdded()) {
				profileFragment.getView().post(new UpdateViewsRunnable(this));
			}
		}
		profileFragment.mInFlightUserRequest = null;
	}
}
