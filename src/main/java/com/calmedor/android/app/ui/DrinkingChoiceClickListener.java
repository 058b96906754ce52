/*
 * Builds the drinking answer list on each click and shows it in a choice dialog through the
 * questionnaire fragment's fragment manager.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;

    class DrinkingChoiceClickListener implements View.OnClickListener {
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        DrinkingChoiceClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // The list is rebuilt from string resources on each click, so the labels follow the
            // current locale. Index 0 is the shared default entry and the four drinking options
            // follow at indices 1 to 4, five entries in all.
            ArrayList<String> choiceList = new ArrayList<String>();
            choiceList.add(fragment.getString(R.string.social_choice_default));
            choiceList.add(fragment.getString(R.string.social_drinking_choice_1));
            choiceList.add(fragment.getString(R.string.social_drinking_choice_2));
            choiceList.add(fragment.getString(R.string.social_drinking_choice_3));
            choiceList.add(fragment.getString(R.string.social_drinking_choice_4));
            UIUtils.tryShowDialogFragment(
                    ChoiceDialogFragment.getInstance(6, fragment.getString(R.string.social_drinking),
                            choiceList), fragment.getFragmentManager(), "drinkingChoice");
        }
    }
