/*
 * Reacts to Facebook access token changes for the activity. When the token disappears and the
 * saved login type is Facebook, this is handled like a server 401 through the activity's error
 * handling. When a new token arrives, its user id and token are written to the default shared
 * preferences, and the user is marked as a Facebook, non-guest login.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.LogUtils;

class FacebookAccessTokenTracker extends AccessTokenTracker {
    final BaseActivity activity;

    FacebookAccessTokenTracker(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken) {
        LogUtils.dt("BaseActivity", "onCurrentAccessTokenChanged: currentAccessToken=" + currentAccessToken);
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (currentAccessToken == null) {
            final String savedUserSocialType = sharedPrefs.getString(WMApp.PREF_USER_SOCIAL_TYPE, "");
            // A missing saved type reads as an empty string and fails this case-insensitive match,
            // so only Facebook logins take the 401 path; a status-401 response is built so the
            // shared handler sees an ordinary auth failure.
            if ("facebook".equalsIgnoreCase(savedUserSocialType)) {
                activity.handle401ErrorResponse(new AuthFailureError(new NetworkResponse(401, null, null, true)));
            }
        } else {
            // The re-login flag is removed and all values are written in one editor commit through
            // apply, which saves asynchronously.
            final String accessToken = currentAccessToken.getToken();
            final String userId = currentAccessToken.getUserId();
            LogUtils.dt("BaseActivity", "savedUserSocialType: facebook, savedUserId: " + userId);
            // Update the social data
            sharedPrefs.edit()
                    .putString(WMApp.PREF_USER_ID_SOCIAL, userId)
                    .putString(WMApp.PREF_USER_SOCIAL_TYPE, "facebook")
                    .putString(WMApp.PREF_USER_TOKEN_SOCIAL, accessToken)
                    .putBoolean(WMApp.PREF_USER_AS_GUEST, false)
                    .remove(WMApp.PREF_IS_USER_NEED_RE_LOGIN)
                    .apply();
        }
    }

}
