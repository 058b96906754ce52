package com.calmedor.android.app.ui;

import android.text.TextUtils;

import com.calmedor.android.app.util.LogUtils;

import org.json.JSONObject;

import ru.ok.android.sdk.util.OkAuthType;
import ru.ok.android.sdk.OkListener;

    class EnterActivityNew$11
        implements OkListener
    {
        final EnterActivityNew this$0;

        @Override
        public void onError(String s)
        {
            LogUtils.dt(EnterActivityNew.TAG, (new StringBuilder()).append("onCheckOKTokenError: ").append(s).toString());
            this$0.mOdnoklassniki.requestAuthorization(this$0, String.format("okauth://%s", this$0.getString(2131231288)), OkAuthType.ANY, (String)null);
        }

        @Override
        public void onSuccess(JSONObject jsonobject)
        {
            LogUtils.dt(EnterActivityNew.TAG, "onCheckOKTokenSuccess");
            String s = null;
            if (jsonobject != null)
            {
                s = jsonobject.optString("access_token");
            }
            LogUtils.dt(EnterActivityNew.TAG, "OKLogin");
            // A null reply or a missing key leaves an empty token, and nothing further happens.
            if (TextUtils.isEmpty(s))
            {
                return;
            } else
            {
                this$0.checkOKToken(s);
                // Both animation ids are 0, so the activity changes screens with no transition
                // animation.
                this$0.overridePendingTransition(0, 0);
                return;
            }
        }

        EnterActivityNew$11(EnterActivityNew activity)
        {
            this$0 = activity;
        }
    }
