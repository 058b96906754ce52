/*
 * Listener for the request that fetches the signed-in user. A null body or a body whose result is
 * "error" goes to onErrorResponse. That method clears mInFlightSelfUserRequest, shows the error
 * text, logs out of the stored provider, removes the saved social and guest preferences and
 * dismisses the progress dialog. Any other body also clears the request and dismisses the dialog.
 * If that body carries user data, the listener then stores the user and state, sends registration
 * or login analytics and opens the next screen through startSurfActivity.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.util.HashMap;
import java.util.Map;

import ru.ok.android.sdk.Odnoklassniki;

    class EnterActivityNew$14
        implements BaseRequest.ResponseListener<StateResponse<SelfUser>>
    {
        final EnterActivityNew this$0;

        @Override
        public void onErrorResponse(VolleyError volleyerror)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("SelfUserResponse error: ").append(volleyerror).toString());
            this$0.mInFlightSelfUserRequest = null;
            // Toast duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this$0, VolleyErrorHelper.getMessage(volleyerror, this$0), 0).show();
            // The provider logout is chosen by the value stored under PREF_USER_SOCIAL_TYPE, matched
            // ignoring case; an empty or unknown value skips provider logout.
            String s = PreferenceManager.getDefaultSharedPreferences(this$0).getString(WMApp.PREF_USER_SOCIAL_TYPE, "");
            if ("facebook".equalsIgnoreCase(s))
            {
                LoginManager.getInstance().logOut();
            } else
            if ("vk".equalsIgnoreCase(s))
            {
                VKSdk.logout();
            } else
            if ("ok".equalsIgnoreCase(s) && Odnoklassniki.hasInstance())
            {
                Odnoklassniki.getInstance(this$0.getApplicationContext()).clearTokens();
            }
            // commit writes synchronously. Unlike the token tracker's null branch, this also
            // removes the need-create flag and does not set the re-login flag.
            PreferenceManager.getDefaultSharedPreferences(this$0).edit().remove(WMApp.PREF_USER_ID_SOCIAL).remove(WMApp.PREF_USER_SOCIAL_TYPE).remove(WMApp.PREF_USER_TOKEN_SOCIAL).remove(WMApp.PREF_USER_AS_GUEST).remove(WMApp.PREF_IS_USER_NEED_CREATE).commit();
            if (this$0.mProgressDialog != null)
            {
                // Any exception from dismiss goes to analytics and is swallowed, and the reference
                // is cleared anyway, so later paths skip the dialog.
                try
                {
                    this$0.mProgressDialog.dismiss();
                }
                catch (Exception exception)
                {
                    AnalyticsManager.sendExceptionYandex(exception);
                }
                this$0.mProgressDialog = null;
            }
        }

        @Override
        public void onResponse(StateResponse<SelfUser> stateresponse)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("SelfUserResponse success: ").append(stateresponse).toString());
            if (stateresponse == null)
            {
                // A missing body counts as a server error with no network response.
                onErrorResponse(new ServerError());
                return;
            }
            // A result of "error" carries a numeric code in message, which becomes the status of a
            // network response; message "401" gives status 401. A non-numeric message runs the
            // error path without a status.
            if ("error".equalsIgnoreCase(stateresponse.result))
            {
                NetworkResponse networkresponse;
                try
                {
                    int i = Integer.parseInt(stateresponse.message);
                    // The response carries only the status code, with no data or headers.
                    networkresponse = new NetworkResponse(i, null, null, true);
                }
                catch (Throwable throwable)
                {
                    onErrorResponse(new ServerError(null));
                    return;
                }
                onErrorResponse(new ServerError(networkresponse));
                return;
            }
            // From here on is the success path, so the in-flight field is cleared before any UI
            // work.
            this$0.mInFlightSelfUserRequest = null;
            if (this$0.mProgressDialog != null)
            {
                try
                {
                    this$0.mProgressDialog.dismiss();
                }
                catch (Exception exception)
                {
                    AnalyticsManager.sendExceptionYandex(exception);
                }
                this$0.mProgressDialog = null;
            }
            // A success body with no data only dismisses the dialog: no user is stored and no
            // screen is opened.
            if (stateresponse.data != null)
            {
                SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this$0);
                PrefUtils.putUserToPreferences(this$0, stateresponse.data);
                PrefUtils.putUserState(this$0, stateresponse.state);
                // Once the user is saved, the need-create flag is set to false with a synchronous
                // commit.
                sharedpreferences.edit().putBoolean(WMApp.PREF_IS_USER_NEED_CREATE, false).commit();
                // A message of "register" marks a new account, and any other message counts as a
                // login.
                boolean flag = "register".equalsIgnoreCase(stateresponse.message);
                // Gender code for analytics: 1 for male, 0 for female and -1 for any other or null
                // value, matched ignoring case.
                int j = -1;
                if ("male".equalsIgnoreCase(stateresponse.data.gender))
                {
                    j = 1;
                } else
                if ("female".equalsIgnoreCase(stateresponse.data.gender))
                {
                    j = 0;
                }
                String s;
                if (flag)
                {
                    AnalyticsManager.sendEventGoogle("Auth", "Registration", "User.gender", j);
                    s = "Event::User::Register";
                } else
                {
                    AnalyticsManager.sendEventGoogle("Auth", "Login", "User.gender", j);
                    s = "Event::User::LogIn";
                }
                // The analytics payload carries the stored social type, or an empty string when
                // none is stored.
                Map<String, Object> hashmap = new HashMap<>();
                hashmap.put("authType", sharedpreferences.getString(WMApp.PREF_USER_SOCIAL_TYPE, ""));
                // The event name gains a gender suffix. A login by a female user sends
                // "Event::User::LogIn::Female", while an unknown gender keeps the bare name.
                if (j == 1)
                {
                    s = (new StringBuilder()).append(s).append("::Male").toString();
                } else
                if (j == 0)
                {
                    s = (new StringBuilder()).append(s).append("::Female").toString();
                }
                AnalyticsManager.sendEventYandex(s, hashmap);
                // startSurfActivity receives whether this was a registration, with false as its
                // second argument.
                this$0.startSurfActivity(flag, false);
            }
        }

        EnterActivityNew$14(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
