// Stand-in for the Odnoklassniki (OK) SDK's Odnoklassniki (the served 2.1.8 has another API): sign-in that keeps the token the sign-in result brings.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {
    /** Request code of the sign-in result handed to onAuthActivityResult. */
    public static final int OK_AUTH_REQUEST_CODE = 0x4F4B;
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_SESSION_SECRET_KEY = "session_secret_key";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";

    private static Odnoklassniki sInstance;

    private final SharedPreferences mPrefs;

    private Odnoklassniki(Context context, String appId) {
        mPrefs = context.getSharedPreferences("ok_sdk_" + appId, Context.MODE_PRIVATE);
    }

    /**
     * The app key is ignored here, while the OK SDK keeps it to sign its API requests.
     */
    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appKey) {
        sInstance = new Odnoklassniki(context.getApplicationContext(), appId);
        return sInstance;
    }

    public static synchronized boolean hasInstance() {
        return sInstance != null;
    }

    public static synchronized Odnoklassniki getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Odnoklassniki instance is not created");
        }
        return sInstance;
    }

    public static Odnoklassniki getInstance(Context context) {
        return getInstance();
    }

    /** Reports the stored token, if any; no network check is made. */
    public void checkValidTokens(OkListener listener) {
        String token = mPrefs.getString(EXTRA_ACCESS_TOKEN, null);
        if (token == null) {
            listener.onError("No access token");
        } else {
            listener.onSuccess(tokenJson(token));
        }
    }

    /** No OAuth screen exists in this build: the sign-in result comes back through onAuthActivityResult. */
    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
    }

    public boolean onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (requestCode != OK_AUTH_REQUEST_CODE) return false;
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (resultCode == Activity.RESULT_OK && token != null && !token.isEmpty()) {
            mPrefs.edit().putString(EXTRA_ACCESS_TOKEN, token)
                    .putString(EXTRA_SESSION_SECRET_KEY, data.getStringExtra(EXTRA_SESSION_SECRET_KEY))
                    .putString(EXTRA_USER_ID, data.getStringExtra(EXTRA_USER_ID))
                    .apply();
            listener.onSuccess(tokenJson(token));
        } else if (resultCode == Activity.RESULT_CANCELED && error == null) {
            listener.onCancel();
        } else {
            listener.onError(error != null ? error : "No access token in the sign-in result");
        }
        return true;
    }

    /** Answers users.getCurrentUser from the signed-in user; other methods are not known here. */
    public String request(String method, Map<String, String> params, String httpMethod) {
        String userId = mPrefs.getString(EXTRA_USER_ID, null);
        try {
            if (mPrefs.getString(EXTRA_ACCESS_TOKEN, null) == null || userId == null) {
                return new JSONObject().put("error_code", 102).put("error_msg", "Session expired").toString();
            }
            if (!"users.getCurrentUser".equals(method)) {
                return new JSONObject().put("error_code", 3).put("error_msg", "Unknown method " + method).toString();
            }
            return new JSONObject().put("uid", userId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void clearTokens() {
        mPrefs.edit().clear().apply();
    }

    private JSONObject tokenJson(String token) {
        JSONObject json = new JSONObject();
        try {
            json.put(EXTRA_ACCESS_TOKEN, token)
                    .put(EXTRA_SESSION_SECRET_KEY, mPrefs.getString(EXTRA_SESSION_SECRET_KEY, null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
