/*
 * Receives the outcome of a Facebook login. On success with a token, the token's user id and token
 * string go to saveAuthDataAndStart under the type "facebook". Cancel and error both set the
 * current access token to null. An error also shows its localized message in an alert dialog, or
 * "Error" when the exception is null.
 */
package com.calmedor.android.app.ui;

import android.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.calmedor.android.app.util.LogUtils;

    class EnterActivityNew$16
        implements FacebookCallback<LoginResult>
    {
        final EnterActivityNew this$0;

        @Override
        public void onCancel()
        {
            LogUtils.dt(EnterActivityNew.TAG, "FBCallback: onCancel");
            AccessToken.setCurrentAccessToken(null);
        }

        @Override
        public void onError(FacebookException facebookexception)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("FBCallback: onError. ").append(facebookexception).toString());
            AccessToken.setCurrentAccessToken(null);
            (new AlertDialog.Builder(this$0)).setMessage(facebookexception != null ? facebookexception.getLocalizedMessage() : "Error").show();
        }

        @Override
        public void onSuccess(LoginResult loginresult)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("FBCallback (onSuccess): loginResult=").append(loginresult).toString());
            // A result with no token is ignored, so the screen stays as it was.
            if (loginresult != null && loginresult.getAccessToken() != null)
            {
                AccessToken accesstoken = loginresult.getAccessToken();
                LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("savedUserSocialType: facebook, savedUserId: ").append(accesstoken.getUserId()).toString());
                // This is the same hand-off as the token tracker's non-null branch, so a Facebook
                // login can arrive by either route.
                this$0.saveAuthDataAndStart("facebook", accesstoken.getUserId(), accesstoken.getToken());
            }
        }

        EnterActivityNew$16(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
