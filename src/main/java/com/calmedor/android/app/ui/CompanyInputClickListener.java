/*
 * Opens a text-input dialog for the company field of the questionnaire fragment, prefilled with
 * the current text of that fragment's company view, trimmed.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;
import com.calmedor.android.app.util.UIUtils;

    class CompanyInputClickListener implements View.OnClickListener {
        /**
         * The fragment is read on each click, not at construction, so the prefill picks up any
         * later edits to the view.
         */
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        CompanyInputClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            UIUtils.tryShowDialogFragment(InputDialogFragment.getInstance(2,
                            fragment.mCompanyView.getText().toString().trim(),
                            fragment.getString(R.string.social_company)), fragment.getFragmentManager(),
                    "inputCompany");
        }
    }
