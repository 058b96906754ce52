/*
 * Provides the shared sign-in flow for subclasses. They check fields with isEmailValid and
 * isPasswordValid, then call sendAuthRequest, which posts to the server and keeps the request in
 * mAuthRequest so only one runs at a time. A success stores the session and user fields in shared
 * preferences and finishes with RESULT_OK. A failure first goes to the subclass's onAuthError and
 * falls back to a toast. The pending request is cancelled in onDestroy, and showProgress skips
 * whichever of the progress and button_submit views the layout lacks.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.util.Map;

/**
 * Base of the e-mail and SMS sign-in screens: field checks, the sign-in request, and storing the
 * new session before returning RESULT_OK to EnterActivityNew.
 */
public abstract class EmailBaseActivity extends AppCompatActivity {

    /**
     * A password of exactly 6 characters passes; 5 fails.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Non-null exactly while a sign-in request is queued or running. Both listener callbacks reset
     * it to null, and it doubles as the busy flag read by isRequestInProgress.
     */
    private Request<?> mAuthRequest;

    public static boolean isEmailValid(String email) {
        // Null or empty input is rejected before the pattern match, which must cover the whole
        // string.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        // Rejects null, fewer than 6 characters, and any leading or trailing whitespace. For "
        // abcdef", trim gives length 6 against 7, so it fails.
        return password != null && password.length() >= MIN_PASSWORD_LENGTH && password.trim().length() == password.length();
    }

    @Override
    protected void onDestroy() {
        if (mAuthRequest != null) {
            // Cancelling the queued request keeps Volley from delivering its listener to this
            // destroyed activity.
            mAuthRequest.cancel();
            mAuthRequest = null;
        }
        super.onDestroy();
    }

    /** Shows the layout with its toolbar as the action bar, its Up arrow going back. */
    protected void setContentViewWithToolbar(int layoutResId) {
        setContentView(layoutResId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // Layouts without this toolbar keep the default action bar and get no Up handler.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    protected boolean isRequestInProgress() {
        return mAuthRequest != null;
    }

    /**
     * Posts params to url. On success the session (socialType, socialId, token) and the returned
     * user are stored and the screen finishes; on failure onAuthError gets the error code.
     */
    protected void sendAuthRequest(String url, Map<String, String> params, final String socialType,
                                   final String socialId, final String token, final boolean isRegister) {
        // A second call while one is pending is ignored, not queued.
        if (mAuthRequest != null) {
            return;
        }
        // When offline, a toast is shown and nothing is sent, so progress stays hidden and
        // mAuthRequest stays null.
        if (!HelpUtils.isOnline(this)) {
            Toast.makeText(this, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleGsonRequest<StateResponse<WMApi.Self>> request = new SimpleGsonRequest<>(
                new TypeToken<StateResponse<WMApi.Self>>() {}.getType(), Request.Method.POST, url,
                new BaseRequest.ResponseListener<StateResponse<WMApi.Self>>() {
                    @Override
                    public void onResponse(StateResponse<WMApi.Self> response) {
                        mAuthRequest = null;
                        // A reply with no user data, or with an error result, is handled as a
                        // failure.
                        if (response == null || response.data == null || "error".equalsIgnoreCase(response.result)) {
                            NetworkResponse networkResponse = null;
                            try {
                                // An error envelope's message holds the status code. If the
                                // response is null or the message is not a number, the exception
                                // is swallowed and the ServerError carries no response, so
                                // onErrorResponse computes code 0.
                                networkResponse = new NetworkResponse(Integer.parseInt(response.message), null, null, true);
                            } catch (Exception ignored) {
                            }
                            onErrorResponse(new ServerError(networkResponse));
                            return;
                        }
                        // Either the screen's register flag or a register message from the server
                        // marks the account as new.
                        onAuthSuccess(response, socialType, socialId, token,
                                isRegister || BaseResponse.MESSAGE_REGISTER.equals(response.message));
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mAuthRequest = null;
                        showProgress(false);
                        // Code 0 stands for no network response. onAuthError decides whether the
                        // code is shown on the form, and the generic message is toasted only when
                        // it returns false.
                        int code = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        if (!onAuthError(code)) {
                            Toast.makeText(EmailBaseActivity.this, VolleyErrorHelper.getMessage(error,
                                    EmailBaseActivity.this), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        request.setShouldCache(false);
        request.addParam(params);
        // The call-specific params go in first, then the self user params.
        request.addParam(WMApi.getSelfUserParams(this, true));
        showProgress(true);
        // The queue returns the request it was given. It is kept so onDestroy can cancel it and so
        // it can serve as the busy flag.
        mAuthRequest = WMApi.getInstance().getRequestQueue().add(request);
    }

    private void onAuthSuccess(StateResponse<WMApi.Self> response, String socialType, String socialId,
                               String token, boolean isRegistered) {
        WMApi.Self self = response.data;
        SharedPreferences prefs = PrefUtils.getSharedPreferences(this);
        // commit writes synchronously, so the session is stored before Config.init runs and the
        // result is returned. The guest, first-launch, need-create and need-re-login markers are
        // cleared or reset here.
        prefs.edit()
                .putString(WMApp.PREF_USER_SOCIAL_TYPE, socialType)
                .putString(WMApp.PREF_USER_ID_SOCIAL, socialId)
                .putString(WMApp.PREF_USER_TOKEN_SOCIAL, token)
                .putInt(WMApp.PREF_USER_ID, self.userId)
                .putString(WMApp.PREF_USER_IMAGE_URL, self.picture)
                .putInt(WMApp.PREF_USER_WANNA, self.wama)
                .putInt(WMApp.PREF_SURF_REPRESENTATION, self.surf_representation)
                .putString(WMApp.PREF_USER_CODE, self.code)
                .putBoolean(WMApp.PREF_USER_AS_GUEST, false)
                .putBoolean(WMApp.PREF_IS_FIRST_LAUNCH, false)
                .remove(WMApp.PREF_IS_USER_NEED_CREATE)
                .remove(WMApp.PREF_IS_USER_NEED_RE_LOGIN)
                .commit();
        if (response.state != null) {
            PrefUtils.putUserState(this, response.state);
        }
        Config.init(this);
        showProgress(false);
        Intent result = new Intent();
        // The caller reads this extra as whether the account was just registered.
        result.putExtra(EnterActivityNew.EXTRA_IS_AUTH_REQUIRED, isRegistered);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Shows a server error code (604 wrong password or code, 605 user exists, ...) on the form.
     * Returns false to get the generic message as a toast.
     */
    protected abstract boolean onAuthError(int code);

    /**
     * Shows the spinner and disables submit while busy, so a second tap cannot start another
     * request; show false reverses both.
     */
    protected void showProgress(boolean show) {
        View progress = findViewById(R.id.progress);
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        View submit = findViewById(R.id.button_submit);
        if (submit != null) {
            submit.setEnabled(!show);
        }
    }
}
