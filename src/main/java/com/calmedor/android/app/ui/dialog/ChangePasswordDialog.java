/*
 * Form for changing the account password, using the old password, the new one and a confirmation.
 * getContentView builds the three fields and their watchers; performOnClick validates the trimmed
 * input and attaches a watcher only to fields that failed, so each is rechecked as the user types.
 * Checks run in the order confirmation, new password, old password, and the last failing field
 * receives focus. When everything passes and the device is online, the new and old passwords go to
 * sendRequest with this dialog as listener. onError maps status 604 to the old password field;
 * onSuccess stores the returned user and its password as the saved token.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.ui.EmailBaseActivity;
import com.calmedor.android.app.ui.text.FieldTextWatcher;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

public class ChangePasswordDialog extends AsyncDialog {

  private static final String TAG = LogUtils.makeLogTag("ChangePasswordDialog");

  private EditText mPasswordView;
  private EditText mOldPasswordView;
  private EditText mConfirmPasswordView;

  private TextInputLayout mPasswordInputLayout;
  private TextInputLayout mOldPasswordInputLayout;
  private TextInputLayout mConfirmPasswordInputLayout;

  private TextWatcher mPasswordWatcher;
  private TextWatcher mOldPasswordWatcher;
  private TextWatcher mConfirmPasswordWatcher;

  @Override
  protected CharSequence getTitle() {
    return getString(R.string.settings_change_password);
  }

  @NonNull
  @Override
  protected View getContentView() {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View v = inflater.inflate(R.layout.layout_password_change, null);

    // The old password uses the plain password ids, and the new password uses the new_password
    // ids.
    mOldPasswordInputLayout = (TextInputLayout) v.findViewById(R.id.input_txt_password);
    mPasswordInputLayout = (TextInputLayout) v.findViewById(R.id.input_txt_new_password);
    mConfirmPasswordInputLayout = (TextInputLayout) v.findViewById(R.id.input_txt_password_confirm);

    mOldPasswordView = (EditText) v.findViewById(R.id.input_etxt_password);
    mPasswordView = (EditText) v.findViewById(R.id.input_etxt_new_password);
    mConfirmPasswordView = (EditText) v.findViewById(R.id.input_etxt_password_confirm);

    // The keyboard's Done action on the confirmation field submits the form exactly as the
    // dialog's button does.
    mConfirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE) {
          ChangePasswordDialog.this.onClick(textView);
          return true;
        }
        return false;
      }
    });

    // Accepts any text; the old password is only required to be non-empty on submit.
    mOldPasswordWatcher =
        new FieldTextWatcher(mOldPasswordInputLayout) {
          @Override
          protected boolean isValid(Editable text) {
            return true;
          }
        };

    // Applies the same password rule as the submit check and shows the wrong password message
    // while the rule fails.
    mPasswordWatcher = new FieldTextWatcher(mPasswordInputLayout) {
      @Override
      protected boolean isValid(Editable text) {
        String password = text.toString();
        boolean isPasswordValid = EmailBaseActivity.isPasswordValid(password);
        if (!isPasswordValid) {
          setError(ChangePasswordDialog.this.getString(R.string.auth_error_wrong_password));
        }
        return isPasswordValid;
      }
    };

    // Compares the untrimmed confirmation against the current text of the new password field, so
    // editing either text updates the result only when this field changes.
    mConfirmPasswordWatcher = new FieldTextWatcher(mConfirmPasswordInputLayout) {
      @Override
      protected boolean isValid(Editable text) {
        // If the new password field is not there, the confirmation is accepted.
        EditText passwordEt = mPasswordView;
        if (passwordEt != null) {
          String password = passwordEt.getText().toString();
          boolean isPasswordConfirmed = text.toString().equals(password);
          if (!isPasswordConfirmed) {
            setError(ChangePasswordDialog.this.getString(R.string.auth_error_password_confirm));
          }
          return isPasswordConfirmed;
        }

        // Reached only when the new password field is null.
        return true;
      }
    };

    return v;
  }

  @Override
  protected void performOnClick(View v) {
    // Store values at the time of the change attempt.
    String password = mPasswordView.getText().toString().trim();
    String oldPassword = mOldPasswordView.getText().toString().trim();
    // All three values are trimmed before checks, so a field of only spaces counts as empty.
    String confirmPassword = mConfirmPasswordView.getText().toString().trim();

    boolean cancel = false;
    View focusView = null;

    // Check that the confirmation matches the new password.
    if (TextUtils.isEmpty(confirmPassword)) {
      mConfirmPasswordInputLayout.setError(getString(R.string.auth_error_field_required));
      mConfirmPasswordView.addTextChangedListener(mConfirmPasswordWatcher);
      focusView = mConfirmPasswordView;
      cancel = true;
    } else if (!confirmPassword.equals(password)) {
      mConfirmPasswordInputLayout.setError(getString(R.string.auth_error_password_confirm));
      mConfirmPasswordView.addTextChangedListener(mConfirmPasswordWatcher);
      focusView = mConfirmPasswordView;
      cancel = true;
    } else {
      mConfirmPasswordInputLayout.setError(null);
    }

    // Check for a valid new password.
    if (TextUtils.isEmpty(password)) {
      mPasswordInputLayout.setError(getString(R.string.auth_error_field_required));
      mPasswordView.addTextChangedListener(mPasswordWatcher);
      focusView = mPasswordView;
      cancel = true;
    } else if (!EmailBaseActivity.isPasswordValid(password)) {
      mPasswordInputLayout.setError(getString(R.string.auth_error_wrong_password));
      mPasswordView.addTextChangedListener(mPasswordWatcher);
      focusView = mPasswordView;
      cancel = true;
    } else {
      mPasswordInputLayout.setError(null);
    }

    // Check that the old password was entered.
    if (TextUtils.isEmpty(oldPassword)) {
      mOldPasswordInputLayout.setError(getString(R.string.auth_error_field_required));
      mOldPasswordView.addTextChangedListener(mOldPasswordWatcher);
      focusView = mOldPasswordView;
      cancel = true;
    } else {
      mOldPasswordInputLayout.setError(null);
    }

    // focusView is set whenever cancel is true, so it is not null here.
    if (cancel) {
      // There was an error; don't attempt change and focus the first form field with an error.
      focusView.requestFocus();
    } else {
      // Check if network is available and show a toast otherwise.
      if (!HelpUtils.isOnline(v.getContext())) {
        Toast.makeText(v.getContext(), R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
        return;
      }

      BaseRequest request = new SimpleGsonRequest<>(
          new TypeToken<StateResponse<MyUser>>() {}.getType(),
          1, "https://api.datingapp.example/v6/user/update", this
      );
      // The confirmation is not sent; it only has to match the new password locally.
      request.addParam("password", password);
      request.addParam("old_password", oldPassword);

      sendRequest(request);
    }
  }

  @Override
  protected void onError(VolleyError error) {
    Context context = getContext();
    if (context != null) {
      // Code 0 stands for an error without a network response, which falls to the generic message.
      int code = error.networkResponse != null ? error.networkResponse.statusCode : 0;

      String errorMsg;
      switch (code) {
        case 604:
          errorMsg = context.getString(R.string.auth_error_incorrect_password);
          break;
        default:
          errorMsg = VolleyErrorHelper.getMessage(error, context);
          break;
      }

      // Show error
      if (code == 604) {
        mOldPasswordInputLayout.setError(errorMsg);
        mOldPasswordView.requestFocus();
      } else {
        mConfirmPasswordInputLayout.setError(errorMsg);
        mConfirmPasswordView.requestFocus();
      }
    }

    // The base handling runs even when the dialog is no longer attached to a context.
    super.onError(error);
  }

  @Override
  protected void onSuccess(BaseResponse<?> response) {
    if (response.data instanceof MyUser) {
      MyUser user = (MyUser) response.data;

      WMApp app = WMApp.getApp();
      PrefUtils.putUser(app, user);
      // Only the token is updated, since the email stays the same after a password change.
      PrefUtils.getSharedPreferences(app).edit()
          .putString(WMApp.PREF_USER_TOKEN_SOCIAL, user.password)
          .apply();
    }
    super.onSuccess(response);

    if (getContext() != null) {
      Toast.makeText(getContext(), R.string.settings_changes_saved_toast, Toast.LENGTH_SHORT).show();
    }
  }
}
