/*
 * Shows a choice dialog for the purpose answer with a default entry and three purpose options; it
 * passes id 1, the lowest of the choice ids these listeners use.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;

    class PurposeChoiceClickListener implements View.OnClickListener {
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        PurposeChoiceClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // With the default first, the four entries map positions 0 to 3 to the default, option
            // 1, option 2 and option 3, in that order.
            ArrayList<String> choiceList = new ArrayList<String>();
            choiceList.add(fragment.getString(R.string.social_choice_default));
            choiceList.add(fragment.getString(R.string.social_purpose_choice_1));
            choiceList.add(fragment.getString(R.string.social_purpose_choice_2));
            choiceList.add(fragment.getString(R.string.social_purpose_choice_3));
            UIUtils.tryShowDialogFragment(
                    ChoiceDialogFragment.getInstance(1, fragment.getString(R.string.social_purpose),
                            choiceList), fragment.getFragmentManager(), "purposeChoice");
        }
    }
