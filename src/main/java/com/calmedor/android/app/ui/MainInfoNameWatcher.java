/*
 * Watches the main-info name field on every edit. It passes the trimmed text to the host
 * QuestionnaireActivity, which recomputes whether all main info is filled and so how many pages
 * exist. It also marks the field as required while the text is blank.
 */
package com.calmedor.android.app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.calmedor.android.app.R;

class MainInfoNameWatcher implements TextWatcher {

    final QuestionnaireActivity.MainInfoFragment fragment;

    MainInfoNameWatcher(QuestionnaireActivity.MainInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // getActivity is null once the fragment is detached, and then the activity is not told.
        if (fragment.getActivity() != null) {
            ((QuestionnaireActivity) fragment.getActivity()).onNameChanged(s != null ? s.toString().trim() : null);
        }

        if (s == null || s.toString().trim().length() == 0) {
            fragment.mNameView.setError(fragment.getString(R.string.error_field_required));
        } else {
            fragment.mNameView.setError(null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
