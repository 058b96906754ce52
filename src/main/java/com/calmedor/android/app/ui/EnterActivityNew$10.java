/*
 * Reacts to changes of the current Facebook access token while the enter screen is alive. A null
 * new token clears the stored social id, type and token, turns guest mode off and sets the flag
 * that a new login is needed. A non-null token passes its user id and token to the activity's
 * saveAuthDataAndStart under the type "facebook".
 */
package com.calmedor.android.app.ui;

import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.LogUtils;

    class EnterActivityNew$10 extends AccessTokenTracker
    {
        final EnterActivityNew this$0;

        @Override
        protected void onCurrentAccessTokenChanged(AccessToken accesstoken, AccessToken accesstoken1)
        {
            // Only the new token, the second parameter, is examined; the old one is ignored.
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("onCurrentAccessTokenChanged: currentAccessToken=").append(accesstoken1).toString());
            if (accesstoken1 == null)
            {
                // apply writes in the background, so the cleared keys may not be on disk yet when
                // this returns.
                PreferenceManager.getDefaultSharedPreferences(this$0).edit().remove(WMApp.PREF_USER_ID_SOCIAL).remove(WMApp.PREF_USER_SOCIAL_TYPE).remove(WMApp.PREF_USER_TOKEN_SOCIAL).putBoolean(WMApp.PREF_USER_AS_GUEST, false).putBoolean(WMApp.PREF_IS_USER_NEED_RE_LOGIN, true).apply();
            } else
            {
                LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("savedUserSocialType: facebook, savedUserId: ").append(accesstoken1.getUserId()).toString());
                this$0.saveAuthDataAndStart("facebook", accesstoken1.getUserId(), accesstoken1.getToken());
            }
        }

        EnterActivityNew$10(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
