/*
 * Receives slot taps: add for a free slot, delete for a stored photo.
 */
package com.calmedor.android.app.screen.photosupload;

import com.calmedor.android.app.model.Photo;

public interface PhotoCallbacks {
    void onAddClick(Photo photo);
    void onDeleteClick(Photo photo);
}
