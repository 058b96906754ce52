package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.util.LogUtils;

class QuestionnaireActivity$SecondaryInfoFragment$3 implements View.OnClickListener {
    final QuestionnaireActivity.SecondaryInfoFragment fragment;

    QuestionnaireActivity$SecondaryInfoFragment$3(QuestionnaireActivity.SecondaryInfoFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        try {
            Photo photo = (Photo) this.fragment.mPhotos.get(this.fragment.mPhotoPager.getCurrentItem());
            // True is passed only when more than one photo exists and this one has a positive id:
            // three photos with id 12 give true, and a single photo or id 0 gives false.
            if (this.fragment.mPhotos.size() <= 1 || photo.id <= 0) {
                this.fragment.showEditPhotoDialog(photo, false);
            } else {
                this.fragment.showEditPhotoDialog(photo, true);
            }
        } catch (IndexOutOfBoundsException e) {
            LogUtils.et(QuestionnaireActivity.TAG, "Can't find photo at position " + this.fragment.mPhotoPager.getCurrentItem());
        }
    }
}
