/*
 * Shows a choice dialog for the kids answer: a default entry plus three kids options, titled from
 * the fragment's resources and tagged "kidsChoice".
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;

    class KidsChoiceClickListener implements View.OnClickListener {
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        KidsChoiceClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // The order of these entries fixes each label's position in the list: index 0 is the
            // default and the kids options take 1 to 3, so inserting a line before another shifts
            // every later position by one.
            ArrayList<String> choiceList = new ArrayList<String>();
            choiceList.add(fragment.getString(R.string.social_choice_default));
            choiceList.add(fragment.getString(R.string.social_kids_choice_1));
            choiceList.add(fragment.getString(R.string.social_kids_choice_2));
            choiceList.add(fragment.getString(R.string.social_kids_choice_3));
            UIUtils.tryShowDialogFragment(
                    ChoiceDialogFragment.getInstance(4, fragment.getString(R.string.social_kids),
                            choiceList), fragment.getFragmentManager(), "kidsChoice");
        }
    }
