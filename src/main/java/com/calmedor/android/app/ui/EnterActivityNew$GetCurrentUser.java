package com.calmedor.android.app.ui;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;

    /**
     * Background lookup of the current OK user's uid; with no uid the login ends, and with a uid
     * it goes on using the stored token.
     */
    class EnterActivityNew$GetCurrentUser extends AsyncTask<Void, Void, String>
    {
        final EnterActivityNew this$0;

        @Override
        protected String doInBackground(Void avoid[])
        {
            // When the SDK check fails, null is returned and onPostExecute handles it as a parse
            // failure.
            if (Odnoklassniki.hasInstance())
            {
                Odnoklassniki odnoklassniki = Odnoklassniki.getInstance(WMApp.getApp());
                Map<String, String> map = new HashMap<>();
                // Asks only for the user.uid field.
                map.put("fields", "user.uid");
                try
                {
                    // keeps the IOException catch valid
                    if (false)
                    {
                        throw (IOException)null;
                    }
                    return odnoklassniki.request("users.getCurrentUser", map, "get");
                }
                catch (IOException ioexception)
                {
                    LogUtils.dt(EnterActivityNew.TAG, "(Odnoklassniki) Can't get current user", ioexception);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("(Odnoklassniki) Response on users.getCurrentUser: ").append(s).toString());
            // Cleared first so the cancel handler and a new login see no task in flight.
            this$0.mGetCurrentUserTask = null;
            JSONObject jsonobject;
            String s1;
            try
            {
                // A null response fails here and is handled the same way as malformed JSON.
                jsonobject = new JSONObject(s);
                s1 = jsonobject.optString("uid");
            }
            catch (JSONException | NullPointerException exception)
            {
                LogUtils.et(EnterActivityNew.TAG, "Can't parse response on users.getCurrentUser", exception);
                s1 = null;
                jsonobject = null;
            }
            // With no uid: the dialog closes and the OK session resets, then error_code picks the
            // outcome; unparsed JSON gives 0, the default branch.
            if (TextUtils.isEmpty(s1))
            {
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
                if (this$0.mOdnoklassniki != null)
                {
                    this$0.mOdnoklassniki.clearTokens();
                }
                int i = 0;
                if (jsonobject != null)
                {
                    i = jsonobject.optInt("error_code", 0);
                }
                switch (i)
                {
                default:
                    Toast.makeText(this$0, 2131231211, 0).show();
                    return;

                // Error code 102 restarts the OK login instead of showing a toast.
                case 102:
                    this$0.OKLogin();
                    return;
                }
            }
            // The uid comes from this response, but the token is the one stored earlier, or empty
            // if none was stored.
            String s2 = PreferenceManager.getDefaultSharedPreferences(this$0).getString(WMApp.PREF_USER_TOKEN_SOCIAL, "");
            this$0.saveAuthDataAndStart("ok", s1, s2);
        }

        EnterActivityNew$GetCurrentUser(EnterActivityNew activity)
        {
            super();
            this$0 = activity;
        }
    }
