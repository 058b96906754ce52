/*
 * Opens the edit-photo dialog for the photo currently shown in the profile photo pager.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.util.LogUtils;

class EditPhotoClickListener implements View.OnClickListener {

    private final ProfileFragment profileFragment;

    EditPhotoClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View v) {
        try {
            final Photo currentPhoto = profileFragment.mPhotos.get(profileFragment.mPhotoPager.getCurrentItem());
            // The flag is true only when there is more than one photo and the current one has a
            // positive id; for example, a single photo or a photo with id 0 passes false.
            if (profileFragment.mPhotos.size() > 1 && currentPhoto.id > 0) {
                profileFragment.showEditPhotoDialog(currentPhoto, true);
            } else {
                profileFragment.showEditPhotoDialog(currentPhoto, false);
            }
        } catch (IndexOutOfBoundsException e) {
            // Reached when the pager index lies outside the photo list; the tap then only logs
            // that position.
            LogUtils.et(ProfileFragment.TAG, "Can't find photo at position " + profileFragment.mPhotoPager.getCurrentItem());
        }
    }
}
