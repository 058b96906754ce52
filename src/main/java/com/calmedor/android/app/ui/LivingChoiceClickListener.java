/*
 * Shows a choice dialog for the living answer, the longest of these lists: the default entry plus
 * five living options, six entries in all.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;

    class LivingChoiceClickListener implements View.OnClickListener {
        final QuestionnaireActivity.TertiaryInfoFragment fragment;

        LivingChoiceClickListener(
                QuestionnaireActivity.TertiaryInfoFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // The list is built fresh on each click through the fragment, which therefore must be
            // attached, since Fragment.getString resolves through its host context.
            ArrayList<String> choiceList = new ArrayList<String>();
            choiceList.add(fragment.getString(R.string.social_choice_default));
            choiceList.add(fragment.getString(R.string.social_living_choice_1));
            choiceList.add(fragment.getString(R.string.social_living_choice_2));
            choiceList.add(fragment.getString(R.string.social_living_choice_3));
            choiceList.add(fragment.getString(R.string.social_living_choice_4));
            choiceList.add(fragment.getString(R.string.social_living_choice_5));
            // Id 3 sits between relationship (2) and kids (4) in the sequence of choice ids these
            // listeners pass.
            UIUtils.tryShowDialogFragment(
                    ChoiceDialogFragment.getInstance(3, fragment.getString(R.string.social_living),
                            choiceList), fragment.getFragmentManager(), "livingChoice");
        }
    }
