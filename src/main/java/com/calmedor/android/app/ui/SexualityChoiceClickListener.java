package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;

    /**
     * Click handler that opens a choice dialog with the sexuality title. It holds the fragment for
     * strings and its fragment manager.
     */
    class SexualityChoiceClickListener implements View.OnClickListener {
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        SexualityChoiceClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // The default choice comes first, so the four day-in-life options sit at indices 1 to
            // 4. Id 8 and tag "sexualityChoice" identify this dialog.
            ArrayList<String> choiceList = new ArrayList<String>();
            choiceList.add(fragment.getString(R.string.social_choice_default));
            choiceList.add(fragment.getString(R.string.social_dayinlife_choice_1));
            choiceList.add(fragment.getString(R.string.social_dayinlife_choice_2));
            choiceList.add(fragment.getString(R.string.social_dayinlife_choice_3));
            choiceList.add(fragment.getString(R.string.social_dayinlife_choice_4));
            UIUtils.tryShowDialogFragment(
                    ChoiceDialogFragment.getInstance(8, fragment.getString(R.string.social_sexuality),
                            choiceList), fragment.getFragmentManager(), "sexualityChoice");
        }
    }
