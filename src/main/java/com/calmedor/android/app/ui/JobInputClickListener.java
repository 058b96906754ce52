/*
 * Opens a text-input dialog for the job field, prefilled with the job view's current text minus
 * any leading and trailing whitespace.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;
import com.calmedor.android.app.util.UIUtils;

    class JobInputClickListener implements View.OnClickListener {
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        JobInputClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // The arguments run as id, prefill text, then title; the company listener uses the
            // same order with id 2.
            UIUtils.tryShowDialogFragment(
                    InputDialogFragment.getInstance(1, fragment.mJobView.getText().toString().trim(),
                            fragment.getString(R.string.social_job)), fragment.getFragmentManager(),
                    "inputJob");
        }
    }
