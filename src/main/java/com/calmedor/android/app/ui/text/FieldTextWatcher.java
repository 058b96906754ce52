/*
 * Validates a TextInputLayout's field after every edit. Empty input shows a required-field error
 * unless empty input is allowed, and input accepted by the subclass's isValid clears the error.
 * Only afterTextChanged does work; the other TextWatcher methods are final no-ops.
 */
package com.calmedor.android.app.ui.text;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.calmedor.android.app.R;

public abstract class FieldTextWatcher implements TextWatcher {

    private final TextInputLayout mTextInputLayout;
    private final Context mContext;
    private final boolean mEmptyAllowed;

    public FieldTextWatcher(TextInputLayout textInputLayout) {
        this(textInputLayout, false);
    }

    public FieldTextWatcher(TextInputLayout textInputLayout, boolean emptyAllowed) {
        mTextInputLayout = textInputLayout;
        mContext = textInputLayout.getContext();
        mEmptyAllowed = emptyAllowed;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public final void afterTextChanged(Editable s) {
        // an empty field is an error unless empty input is allowed
        if (!mEmptyAllowed && TextUtils.isEmpty(s)) {
            setError(mContext.getString(R.string.auth_error_field_required));
        } else if (isValid(s)) {
            // Besides clearing the text, this turns off the layout's error display on API 11 and
            // up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mTextInputLayout.setErrorEnabled(false);
            }
            mTextInputLayout.setError(null);
        }
    }

    protected void setError(String error) {
        // Turns error display on first if needed, so the message is shown.
        if (!mTextInputLayout.isErrorEnabled()) {
            mTextInputLayout.setErrorEnabled(true);
        }
        mTextInputLayout.setError(error);
    }

    protected abstract boolean isValid(Editable s);
}
