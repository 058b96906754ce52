/*
 * Calls UIUtils.showPickBirthdayDialog when the main-info birthday row is tapped, passing the
 * fragment's host activity and its stored "yyyy-MM-dd" birthday string.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.util.UIUtils;

class MainInfoBirthdayClickListener implements View.OnClickListener {

    final QuestionnaireActivity.MainInfoFragment fragment;

    MainInfoBirthdayClickListener(QuestionnaireActivity.MainInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        UIUtils.showPickBirthdayDialog(fragment.getActivity(), fragment.mBirthday);
    }
}
