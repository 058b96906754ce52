package com.alsavio.bcrop.task;

import android.net.Uri;

import com.alsavio.bcrop.ui.widget.CropImageView;

/**
 * Puts a preview of the image at uri into the crop view.
 */
public interface ImageLoader {

    void loadImage(Uri uri, CropImageView view);
}
