/*
 * Runs a two-step phone sign-in on one screen: a null mPhone means the phone step, and a non-null
 * one means a code was sent to that phone and the code step is shown. The submit button branches
 * on mPhone: requestCode posts the cleaned phone and stores it in mPhone on success, and
 * attemptLogin hands phone and code to the inherited sendAuthRequest. mPhone is kept in the saved
 * instance state, so a recreated screen returns to the same step. mCodeRequest blocks a second
 * code request while one is pending and is cancelled when the activity is destroyed.
 */
package com.calmedor.android.app.ui;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Log-in by phone: the server sends a code by SMS, and the phone with that code signs in (or
 * registers). The account is then resumed with the social type "sms", the phone as id and the
 * code as token.
 */
public class SmsEnterActivity extends EmailBaseActivity {

    /**
     * Bundle key under which mPhone survives recreation.
     */
    private static final String STATE_PHONE = "state_phone";

    private TextInputLayout mPhoneLayout;
    private TextInputLayout mCodeLayout;
    private EditText mPhoneView;
    private EditText mCodeView;
    private Button mSubmitButton;
    /** The phone the code was sent to; null while no code was requested. */
    private String mPhone;
    /**
     * Non-null only while a code request is pending; both response paths reset it to null.
     */
    private Request<?> mCodeRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.activity_sms_enter);
        setTitle(R.string.auth_sms_title);

        mPhoneLayout = (TextInputLayout) findViewById(R.id.phone_input_layout);
        mCodeLayout = (TextInputLayout) findViewById(R.id.code_input_layout);
        mPhoneView = (EditText) findViewById(R.id.phone);
        mCodeView = (EditText) findViewById(R.id.code);
        mSubmitButton = (Button) findViewById(R.id.button_submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves both steps, and mPhone decides which action runs.
                if (mPhone == null) {
                    requestCode();
                } else {
                    attemptLogin();
                }
            }
        });

        // A missing or null saved phone restarts at the phone step; updateStep needs the views
        // found above.
        mPhone = savedInstanceState != null ? savedInstanceState.getString(STATE_PHONE) : null;
        updateStep();
        // Any request pending before a restart was cancelled in onDestroy, so progress starts
        // hidden.
        showProgress(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, which a restore reads back as the phone step.
        outState.putString(STATE_PHONE, mPhone);
    }

    @Override
    protected void onDestroy() {
        if (mCodeRequest != null) {
            // Cancelling keeps Volley from delivering a response to this destroyed activity's
            // views.
            mCodeRequest.cancel();
            mCodeRequest = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from the code step goes back to the phone step.
        if (mPhone != null && !isRequestInProgress()) {
            mPhone = null;
            updateStep();
        } else {
            super.onBackPressed();
        }
    }

    private void updateStep() {
        boolean codeStep = mPhone != null;
        // The phone field is locked in the code step, so the code always goes with the number it
        // was sent to.
        mPhoneView.setEnabled(!codeStep);
        mCodeLayout.setVisibility(codeStep ? View.VISIBLE : View.GONE);
        mSubmitButton.setText(getString(codeStep ? R.string.auth_sms_login_button : R.string.auth_sms_send_code_button));
    }

    private void requestCode() {
        if (mCodeRequest != null) {
            return;
        }
        // Everything but plus signs and digits is stripped, e.g. "+1 (555) 010-9999" becomes
        // "+15550109999"; input without any of these ends up empty.
        final String phone = mPhoneView.getText().toString().replaceAll("[^+0-9]", "");
        mPhoneLayout.setError(null);
        if (TextUtils.isEmpty(phone)) {
            mPhoneLayout.setError(getString(R.string.auth_error_field_required));
            mPhoneView.requestFocus();
            return;
        }
        if (!HelpUtils.isOnline(this)) {
            Toast.makeText(this, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            return;
        }
        SimpleGsonRequest<BaseResponse<JsonElement>> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {}.getType(), Request.Method.POST,
                "https://api.service.example/v6/user/smsCode",
                new BaseRequest.ResponseListener<BaseResponse<JsonElement>>() {
                    @Override
                    public void onResponse(BaseResponse<JsonElement> response) {
                        mCodeRequest = null;
                        showProgress(false);
                        // A null response or a result of "error" in any case keeps the phone step
                        // and marks the phone field.
                        if (response == null || "error".equalsIgnoreCase(response.result)) {
                            mPhoneLayout.setError(getString(R.string.auth_sms_error_phone));
                            return;
                        }
                        // The cleaned phone captured when the request was built is stored, not the
                        // field's current text.
                        mPhone = phone;
                        updateStep();
                        mCodeView.requestFocus();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mCodeRequest = null;
                        showProgress(false);
                        Toast.makeText(SmsEnterActivity.this,
                                VolleyErrorHelper.getMessage(error, SmsEnterActivity.this), Toast.LENGTH_SHORT).show();
                    }
                });
        // Not cached, so every tap reaches the server.
        request.setShouldCache(false);
        request.addParam("phone", phone);
        WMApi.addDefaultParams(this, request);
        showProgress(true);
        // Storing the queued request marks it pending for the guard at the top of this method.
        mCodeRequest = WMApi.getInstance().getRequestQueue().add(request);
    }

    private void attemptLogin() {
        // Ignores taps while an auth request is running.
        if (isRequestInProgress()) {
            return;
        }
        String code = mCodeView.getText().toString().trim();
        mCodeLayout.setError(null);
        if (TextUtils.isEmpty(code)) {
            mCodeLayout.setError(getString(R.string.auth_error_field_required));
            mCodeView.requestFocus();
            return;
        }
        Map<String, String> params = new HashMap<>();
        // mPhone, not the field text, is sent, since it holds the number the code went to.
        params.put("phone", mPhone);
        params.put("code", code);
        sendAuthRequest("https://api.service.example/v6/user/smsLogin", params, "sms", mPhone, code, false);
    }

    @Override
    protected boolean onAuthError(int code) {
        // Only 604 is handled here: it marks the code field and returns true; any other code
        // returns false.
        if (code == 604) {
            mCodeLayout.setError(getString(R.string.auth_sms_error_code));
            mCodeView.requestFocus();
            return true;
        }
        return false;
    }
}
