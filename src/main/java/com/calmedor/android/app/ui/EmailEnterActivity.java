/*
 * Runs the e-mail screen in one of two modes, log-in or registration. The switch text toggles the
 * mode, and the saved state keeps it across recreation. A submit tap checks both fields and marks
 * errors on their input layouts. Only when both pass does it send the address and password to that
 * mode's endpoint through sendAuthRequest. Server codes 604 and 605 come back through onAuthError
 * and land on the matching field.
 */
package com.calmedor.android.app.ui;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calmedor.android.app.R;

import java.util.HashMap;
import java.util.Map;

/**
 * E-mail log-in and registration. The account is then resumed with the social type "email", the
 * address as id and the password as token.
 */
public class EmailEnterActivity extends EmailBaseActivity {

    private static final String STATE_IS_REGISTER = "state_is_register";

    private TextInputLayout mEmailLayout;
    private TextInputLayout mPasswordLayout;
    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mSubmitButton;
    private TextView mSwitchModeView;
    /**
     * False means log-in mode, which is the default on a fresh start.
     */
    private boolean mIsRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithToolbar(R.layout.activity_email_enter);

        mEmailLayout = (TextInputLayout) findViewById(R.id.email_input_layout);
        mPasswordLayout = (TextInputLayout) findViewById(R.id.password_input_layout);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mSubmitButton = (Button) findViewById(R.id.button_submit);
        mSwitchModeView = (TextView) findViewById(R.id.switch_mode);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
        mSwitchModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsRegister = !mIsRegister;
                updateMode();
            }
        });

        // Restores the mode after recreation. Without saved state the screen opens in log-in mode.
        mIsRegister = savedInstanceState != null && savedInstanceState.getBoolean(STATE_IS_REGISTER);
        // Title and labels depend on the mode, so they are set here and again after each toggle.
        updateMode();
        showProgress(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IS_REGISTER, mIsRegister);
    }

    private void updateMode() {
        setTitle(getString(mIsRegister ? R.string.auth_email_register_title : R.string.auth_email_login_title));
        mSubmitButton.setText(getString(mIsRegister ? R.string.auth_email_register_button : R.string.auth_email_login_button));
        mSwitchModeView.setText(getString(mIsRegister ? R.string.auth_email_switch_to_login : R.string.auth_email_switch_to_register));
    }

    private void attemptSubmit() {
        // Taps while a request runs are ignored.
        if (isRequestInProgress()) {
            return;
        }
        // Only the address is trimmed. The password is checked as typed, so surrounding spaces
        // make it fail isPasswordValid.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // Old errors are cleared so each tap shows only the current problems.
        mEmailLayout.setError(null);
        mPasswordLayout.setError(null);

        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            mPasswordLayout.setError(getString(R.string.auth_error_field_required));
            focusView = mPasswordView;
        } else if (!isPasswordValid(password)) {
            mPasswordLayout.setError(getString(R.string.auth_error_wrong_password));
            focusView = mPasswordView;
        }
        // The e-mail is checked after the password, so when both fail, focus goes to the e-mail
        // field.
        if (TextUtils.isEmpty(email)) {
            mEmailLayout.setError(getString(R.string.auth_error_field_required));
            focusView = mEmailView;
        } else if (!isEmailValid(email)) {
            mEmailLayout.setError(getString(R.string.auth_error_incorrect_email));
            focusView = mEmailView;
        }
        // Any error stops the submit here, with focus on the field to fix.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // The address becomes the social id and the password the token stored with the session.
        sendAuthRequest(mIsRegister ? "https://api.service.example/v6/user/emailRegister"
                        : "https://api.service.example/v6/user/emailLogin",
                params, "email", email, password, mIsRegister);
    }

    @Override
    protected boolean onAuthError(int code) {
        // 605 means the account exists and is shown on the e-mail field; 604 means a wrong
        // password and is shown on the password field. Any other code returns false, so the base
        // class toasts the generic message.
        if (code == 605) {
            mEmailLayout.setError(getString(R.string.auth_error_user_exist));
            mEmailView.requestFocus();
            return true;
        } else if (code == 604) {
            mPasswordLayout.setError(getString(R.string.auth_error_incorrect_password));
            mPasswordView.requestFocus();
            return true;
        }
        return false;
    }
}
