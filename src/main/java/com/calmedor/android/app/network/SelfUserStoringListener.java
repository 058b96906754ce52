/*
 * Wraps a caller's response listener for the self-user request: a successful response is stored in
 * preferences before being passed on, while any failure marks the stored user as needing an update
 * and is passed on as a Volley error. A null response and a result of "error" are both turned into
 * errors, so the caller sees them only through onErrorResponse. The wrapped listener may be null,
 * in which case only the preference side effects happen.
 */
package com.calmedor.android.app.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.ServerError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.SelfUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

final class SelfUserStoringListener
    implements BaseRequest.ResponseListener<StateResponse<SelfUser>>
{

    SelfUserStoringListener(Context context, BaseRequest.ResponseListener listener)
    {
        appContext = context;
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        LogUtils.dt("DatingAPI", (new StringBuilder()).append("SelfUserResponse error: ").append(error).toString());
        // Every error path sets this flag, including the null and "error" results that onResponse
        // reroutes here, and commit writes it synchronously before the listener is called.
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putBoolean(WMApp.PREF_IS_USER_NEED_UPDATE, true);
        editor.commit();
        if(listener != null)
        {
            listener.onErrorResponse(error);
        }
    }

    @Override
    public void onResponse(StateResponse<SelfUser> response)
    {
        if(response == null)
        {
            onErrorResponse(new ServerError());
        } else if("error".equalsIgnoreCase(response.result))
        {
            // The message of an error result carries the status code
            NetworkResponse networkResponse = null;
            try
            {
                // For example a message of "401" yields a status code of 401, while a non-numeric
                // message leaves the error with no network response.
                networkResponse = new NetworkResponse(Integer.parseInt(response.message), null, null, true);
            }
            catch(NumberFormatException e)
            {
                networkResponse = null;
            }
            onErrorResponse(new ServerError(networkResponse));
        } else
        {
            LogUtils.dt("DatingAPI", (new StringBuilder()).append("SelfUserResponse success: ").append(response).toString());
            // A success with no data still reaches the listener, but the stored user is left
            // unchanged.
            if(response.data != null)
            {
                PrefUtils.putUserToPreferences(appContext, response.data);
            }
            if(listener != null)
            {
                listener.onResponse(response);
            }
        }
    }

    final Context appContext;
    final BaseRequest.ResponseListener listener;
}
