package com.calmedor.android.app.ui.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that shows the load on an image view the way Picasso does for the view itself:
 * the placeholder while loading, then the bitmap, or the error drawable when there is one.
 */
class TargetImpl implements Target {
    protected final ImageView mImageView;

    TargetImpl(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if (errorDrawable != null) {
            mImageView.setImageDrawable(errorDrawable);
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        mImageView.setImageDrawable(placeHolderDrawable);
    }
}
