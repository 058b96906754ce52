/*
 * Form for changing the account email, confirmed with the current password. getContentView builds
 * the fields and prepares one watcher per field; performOnClick validates the trimmed input and
 * attaches a watcher only to a field that failed, so that field is checked again as the user
 * types. When everything passes and the device is online, an update request with both values goes
 * to sendRequest with this dialog as its listener. onError maps server status codes to a field
 * error, and onSuccess stores the returned user and the email and password pair in preferences
 * before showing a confirmation toast.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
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

public class ChangeEmailDialog extends AsyncDialog {

  private static final String TAG = LogUtils.makeLogTag("ChangeEmailDialog");

  private EditText mEmailView;
  private EditText mPasswordView;

  private TextInputLayout mEmailInputLayout;
  private TextInputLayout mPasswordInputLayout;

  private TextWatcher mEmailWatcher;
  private TextWatcher mPasswordWatcher;

  /**
   * The email passed here is kept in the arguments and prefilled into the email field when the
   * view is built.
   */
  public static ChangeEmailDialog getInstance(String email) {
    ChangeEmailDialog dialog = new ChangeEmailDialog();
    Bundle args = new Bundle();
    args.putString("email", email);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  protected CharSequence getTitle() {
    return getString(R.string.settings_change_email);
  }

  @NonNull
  @Override
  protected View getContentView() {
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View v = inflater.inflate(R.layout.layout_email_change, null);

    mEmailInputLayout = (TextInputLayout) v.findViewById(R.id.input_txt_email);
    mPasswordInputLayout = (TextInputLayout) v.findViewById(R.id.input_txt_password);

    mEmailView = (EditText) v.findViewById(R.id.input_etxt_email);
    mPasswordView = (EditText) v.findViewById(R.id.input_etxt_password);

    // A dialog created without getInstance has no arguments and starts with an empty email field.
    mEmailView.setText(getArguments() != null ? getArguments().getString("email") : null);

    // The keyboard's Done action on the password field submits the form exactly as the dialog's
    // button does.
    mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE) {
          ChangeEmailDialog.this.onClick(textView);
          return true;
        }
        return false;
      }
    });

    // Once attached after a failed submit, this rechecks the address on every edit and puts the
    // incorrect email message back while it stays invalid.
    mEmailWatcher = new FieldTextWatcher(mEmailInputLayout) {
      @Override
      protected boolean isValid(Editable text) {
        String email = text.toString();
        boolean isEmailValid = EmailBaseActivity.isEmailValid(email);
        if (!isEmailValid) {
          setError(ChangeEmailDialog.this.getString(R.string.auth_error_incorrect_email));
        }
        return isEmailValid;
      }
    };

    // Accepts any text; the only password rule here is the non-empty check made on submit.
    mPasswordWatcher =
        new FieldTextWatcher(mPasswordInputLayout) {
          @Override
          protected boolean isValid(Editable text) {
            return true;
          }
        };

    return v;
  }

  @Override
  protected void performOnClick(View v) {
    // Store values at the time of the change attempt.
    String email = mEmailView.getText().toString().trim();
    // Both values are trimmed, so a password made only of spaces counts as empty.
    String password = mPasswordView.getText().toString().trim();

    boolean cancel = false;
    View focusView = null;

    // Check that a password was entered.
    if (TextUtils.isEmpty(password)) {
      mPasswordInputLayout.setError(getString(R.string.auth_error_field_required));
      mPasswordView.addTextChangedListener(mPasswordWatcher);
      focusView = mPasswordView;
      cancel = true;
    } else {
      mPasswordInputLayout.setError(null);
    }

    // Check for a valid email address.
    if (TextUtils.isEmpty(email)) {
      mEmailInputLayout.setError(getString(R.string.auth_error_field_required));
      mEmailView.addTextChangedListener(mEmailWatcher);
      focusView = mEmailView;
      cancel = true;
    } else if (!EmailBaseActivity.isEmailValid(email)) {
      mEmailInputLayout.setError(getString(R.string.auth_error_incorrect_email));
      mEmailView.addTextChangedListener(mEmailWatcher);
      focusView = mEmailView;
      cancel = true;
    } else {
      mEmailInputLayout.setError(null);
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
      request.addParam("email", email);
      request.addParam("password", password);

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
      // 605 means the address is already taken and is shown under the email field; 604 and every
      // other code are shown under the password field.
      switch (code) {
        case 605:
          errorMsg = context.getString(R.string.auth_error_user_exist);
          break;
        case 604:
          errorMsg = context.getString(R.string.auth_error_incorrect_password);
          break;
        default:
          errorMsg = VolleyErrorHelper.getMessage(error, context);
          break;
      }

      // Show error
      if (code == 605) {
        mEmailInputLayout.setError(errorMsg);
        mEmailView.requestFocus();
      } else {
        mPasswordInputLayout.setError(errorMsg);
        mPasswordView.requestFocus();
      }
    }

    // The base handling runs even when the dialog is no longer attached to a context.
    super.onError(error);
  }

  @Override
  protected void onSuccess(BaseResponse<?> response) {
    // Preferences are only updated when the response carries a user object.
    if (response.data instanceof MyUser) {
      MyUser user = (MyUser) response.data;

      WMApp app = WMApp.getApp();
      PrefUtils.putUser(app, user);
      // The new email and the returned password are saved as the stored id and token pair.
      PrefUtils.getSharedPreferences(app).edit()
          .putString(WMApp.PREF_USER_ID_SOCIAL, user.email)
          .putString(WMApp.PREF_USER_TOKEN_SOCIAL, user.password)
          .apply();
    }
    super.onSuccess(response);

    if (getContext() != null) {
      Toast.makeText(getContext(), R.string.settings_changes_saved_toast, Toast.LENGTH_SHORT).show();
    }
  }
}
