/*
 * Shows a choice dialog for the sexuality answer, with a default entry and four sexuality labels
 * drawn from the fragment's resources, titled from the social sexuality string.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;

    class SexualityChoiceClickListener implements View.OnClickListener {
        /**
         * The questionnaire fragment whose resources and fragment manager the click uses; the
         * listener holds it for its whole lifetime.
         */
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        SexualityChoiceClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // The default choice comes first, so the four sexuality options sit at indices 1 to 4,
            // the labels Sexuality.getValue reads back. Id 8 and tag "sexualityChoice" identify
            // this dialog.
            ArrayList<String> choiceList = new ArrayList<String>();
            choiceList.add(fragment.getString(R.string.social_choice_default));
            choiceList.add(fragment.getString(R.string.sexuality_gay));
            choiceList.add(fragment.getString(R.string.sexuality_open));
            choiceList.add(fragment.getString(R.string.sexuality_straight));
            choiceList.add(fragment.getString(R.string.sexuality_bisexual));
            // The option labels come from sexuality_ resources rather than the social_ prefix the
            // other choice listeners use, while the title still uses social_sexuality.
            UIUtils.tryShowDialogFragment(
                    ChoiceDialogFragment.getInstance(8, fragment.getString(R.string.social_sexuality),
                            choiceList), fragment.getFragmentManager(), "sexualityChoice");
        }
    }
