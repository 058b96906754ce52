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

/**
 * Wraps a self-user listener. On success it stores the user; on any failure it sets the update
 * preference. It then forwards to the optional listener.
 */
final class WMApi$10
    implements BaseRequest.ResponseListener<StateResponse<SelfUser>>
{

    WMApi$10(Context context1, BaseRequest.ResponseListener responselistener)
    {
        appContext = context1;
        listener = responselistener;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        LogUtils.dt("DatingAPI", (new StringBuilder()).append("SelfUserResponse error: ").append(error).toString());
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        // commit writes synchronously. The flag is set before the wrapped listener sees the error.
        editor.putBoolean(WMApp.PREF_IS_USER_NEED_UPDATE, true);
        editor.commit();
        if(listener != null)
        {
            listener.onErrorResponse(error);
        }
    }

    @Override
    public void onResponse(StateResponse<SelfUser> stateresponse)
    {
        if(stateresponse == null)
        {
            // A null response takes the same error path, so the flag is set as well.
            onErrorResponse(new ServerError());
        } else if("error".equalsIgnoreCase(stateresponse.result))
        {
            // The message of an error result carries the status code
            NetworkResponse networkResponse = null;
            try
            {
                // Example: message "401" gives status 401; a non-numeric message gives no network
                // response at all.
                networkResponse = new NetworkResponse(Integer.parseInt(stateresponse.message), null, null, true);
            }
            catch(NumberFormatException e)
            {
                networkResponse = null;
            }
            onErrorResponse(new ServerError(networkResponse));
        } else
        {
            LogUtils.dt("DatingAPI", (new StringBuilder()).append("SelfUserResponse success: ").append(stateresponse).toString());
            // Null data is not stored, but the listener still receives the response.
            if(stateresponse.data != null)
            {
                PrefUtils.putUserToPreferences(appContext, stateresponse.data);
            }
            if(listener != null)
            {
                listener.onResponse(stateresponse);
            }
        }
    }

    final Context appContext;
    final BaseRequest.ResponseListener listener;
}
