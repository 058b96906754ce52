/*
 * Shows a choice dialog for the smoking answer with a default entry and three smoking options,
 * passing id 5 and the tag "smokingChoice" with the fragment's manager.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;

    class SmokingChoiceClickListener implements View.OnClickListener {
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        SmokingChoiceClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // Follows the same pattern as the other choice listeners: the default at index 0, then
            // the options in resource order, so choice 1 lands at index 1 and choice 3 at index 3.
            ArrayList<String> choiceList = new ArrayList<String>();
            choiceList.add(fragment.getString(R.string.social_choice_default));
            choiceList.add(fragment.getString(R.string.social_smoking_choice_1));
            choiceList.add(fragment.getString(R.string.social_smoking_choice_2));
            choiceList.add(fragment.getString(R.string.social_smoking_choice_3));
            UIUtils.tryShowDialogFragment(
                    ChoiceDialogFragment.getInstance(5, fragment.getString(R.string.social_smoking),
                            choiceList), fragment.getFragmentManager(), "smokingChoice");
        }
    }
