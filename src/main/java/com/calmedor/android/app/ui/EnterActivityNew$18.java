/*
 * Receives the result of OK authorization. A reply with a non-empty access_token goes to
 * checkOKToken. An error clears the SDK tokens if the client exists, removes the stored social id,
 * type and token, turns guest mode off and shows the error text in a short toast.
 */
package com.calmedor.android.app.ui;

import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.LogUtils;

import org.json.JSONObject;

import ru.ok.android.sdk.OkListener;

    class EnterActivityNew$18
        implements OkListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onError(String s)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("OkListener.onError: ").append(s).toString());
            if (this$0.mOdnoklassniki != null)
            {
                this$0.mOdnoklassniki.clearTokens();
            }
            // Unlike the Facebook tracker, this does not set the re-login flag, and apply writes
            // in the background.
            PreferenceManager.getDefaultSharedPreferences(this$0).edit().remove(WMApp.PREF_USER_ID_SOCIAL).remove(WMApp.PREF_USER_SOCIAL_TYPE).remove(WMApp.PREF_USER_TOKEN_SOCIAL).putBoolean(WMApp.PREF_USER_AS_GUEST, false).apply();
            Toast.makeText(this$0, s, 0).show();
        }

        @Override
        public void onSuccess(JSONObject jsonobject)
        {
            LogUtils.dt(EnterActivityNew.TAG, "OkListener.onSuccess");
            String s = null;
            if (jsonobject != null)
            {
                s = jsonobject.optString("access_token");
            }
            // A null reply or a missing key gives an empty string, and the result is dropped.
            if (!TextUtils.isEmpty(s))
            {
                this$0.checkOKToken(s);
            }
        }

        EnterActivityNew$18(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
