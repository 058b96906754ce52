package com.calmedor.android.app.ui;

import android.widget.Toast;

import com.android.a.aa;
import com.android.a.ac;
import com.android.a.m;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest.ResponseListener;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

class SelfUserResponseListener implements ResponseListener<StateResponse<SelfUser>> {

	final EditProfileFragment fragment;

	SelfUserResponseListener(final EditProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(final ac error) {
		// The error path clears the pending request and re-enables the view, so the user can edit
		// and retry.
		LogUtils.dt("EditProfileFragment", "SelfUserResponse error: " + error);

		// The application context is used, so the toast does not depend on the fragment still
		// being attached.
		Toast.makeText(WMApp.getApp(), VolleyErrorHelper.getMessage(error, WMApp.getApp()), Toast.LENGTH_SHORT).show();

		fragment.mInFlightSelfUserRequest = null;
		if (fragment.getView() != null && !fragment.getView().isEnabled()) {
			fragment.getView().setEnabled(true);
		}
	}

	@Override
	public void onResponse(final StateResponse<SelfUser> response) {
		// A null response goes down the same path as a failed request.
		if (response == null) {
			onErrorResponse(new aa());
		} else if ("error".equalsIgnoreCase(response.result)) {
			m volleyError = null;
			try {
				// The message of an "error" result is read as a numeric status code.
				final int code = Integer.parseInt(response.message);
				volleyError = new m(code, null, null, true);
			} finally {
				onErrorResponse(new aa(volleyError));
			}
		} else {
			LogUtils.dt("EditProfileFragment", "SelfUserResponse success: " + response);

			// User state is stored only while the pending request has no cache entry.
			if (fragment.mInFlightSelfUserRequest != null && fragment.mInFlightSelfUserRequest.getCacheEntry() == null) {
				PrefUtils.putUserStateToPreferences(WMApp.getApp(), response.state);
			}
			// Clearing the field means the fragment no longer treats a request as pending.
			fragment.mInFlightSelfUserRequest = null;
			if (fragment.getView() != null && !fragment.getView().isEnabled()) {
				fragment.getView().setEnabled(true);
			}
			// Without data, only the state and the enabled flag are updated.
			if (response.data != null) {
				PrefUtils.putUserToPreferences(WMApp.getApp(), response.data);
				if (fragment.getView() != null) {
					// Posted to the view's queue, so the fragment refresh runs on that view's
					// thread after this callback returns.
					fragment.getView().post(new SelfUserUpdatedRunnable(this));
				}
			}
		}
	}
}
