/*
 * Shows a choice dialog for the education answer, listing a default entry followed by three
 * education options taken from the questionnaire fragment's resources.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;

    class EducationChoiceClickListener implements View.OnClickListener {
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        EducationChoiceClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            ArrayList<String> choiceList = new ArrayList<String>();
            choiceList.add(fragment.getString(R.string.social_choice_default));
            choiceList.add(fragment.getString(R.string.social_education_choice_1));
            choiceList.add(fragment.getString(R.string.social_education_choice_2));
            choiceList.add(fragment.getString(R.string.social_education_choice_3));
            // Id 7 is passed to the dialog and differs from the ids the other choice listeners
            // use, which run from 1 to 8; the tag "educationChoice" names the fragment in the
            // manager.
            UIUtils.tryShowDialogFragment(
                    ChoiceDialogFragment.getInstance(7, fragment.getString(R.string.social_education),
                            choiceList), fragment.getFragmentManager(), "educationChoice");
        }
    }
