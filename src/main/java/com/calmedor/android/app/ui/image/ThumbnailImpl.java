/*
 * Runs a two-step image load: a tiny, optionally blurred version of the image is fetched from
 * Picasso's cache only, and once it arrives or fails, the caller's full request is started into
 * the same ImageView. The pending full request and its callback wait in mCreator and mCallback
 * between load and the Target callbacks. They are cleared as soon as they are used or cancelled.
 * When no full request is given, the thumbnail request goes straight into the view with the
 * callback.
 */
package com.calmedor.android.app.ui.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

class ThumbnailImpl extends TargetImpl implements Thumbnail {

    /**
     * Both take effect on the next load call; a load already running keeps its settings.
     */
    private int mThumbSize = THUMB_SIZE;
    private boolean mBlur = true;

    private RequestCreator mCreator;
    private Callback mCallback;
    private BlurTransformation mBlurTransform;

    ThumbnailImpl(ImageView imageView) {
        super(imageView);
    }

    @Override
    public void load(String imageUri, RequestCreator initialLoadCreator, Callback callback) {
        // Drops any earlier thumbnail or full request first, so a late callback from it cannot
        // start a stale full load.
        cancelLoad();

        mCreator = initialLoadCreator;
        mCallback = callback;

        if (mBlurTransform == null) {
            mBlurTransform = new BlurTransformation(5, 1);
        }

        // With no URI there is no thumbnail step; the full request, if any, runs at once.
        if (TextUtils.isEmpty(imageUri)) {
            if (mCreator != null) {
                mCreator.into(mImageView, mCallback);
                mCreator = null;
                mCallback = null;
            }
        } else {
            // With the default THUMB_SIZE of 20, the thumbnail is decoded at 20 by 20 pixels.
            RequestCreator requestCreator = Picasso.with(mImageView.getContext()).load(imageUri).resize(mThumbSize, mThumbSize);
            if (mBlur) {
                requestCreator.transform(mBlurTransform);
            }
            if (mCreator != null) {
                // load the small thumbnail offline first, the full image follows in onBitmapLoaded/onBitmapFailed
                requestCreator.priority(Picasso.Priority.HIGH).networkPolicy(NetworkPolicy.OFFLINE).into(this);
            } else {
                requestCreator.into(mImageView, mCallback);
            }
        }
    }

    @Override
    public void cancelLoad() {
        Picasso imageLoader = Picasso.with(mImageView.getContext());
        imageLoader.cancelRequest(this);
        imageLoader.cancelRequest(mImageView);
        mCreator = null;
        mCallback = null;
    }

    @Override
    public void setParameters(int thumbSize, boolean blur) {
        mThumbSize = thumbSize;
        mBlur = blur;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        super.onBitmapLoaded(bitmap, from);
        if (mCreator != null) {
            // The thumbnail now on screen becomes the placeholder for the full image, so the view
            // does not go blank in between. A creator that already has a placeholder resource
            // keeps it: Picasso refuses a second placeholder.
            try {
                mCreator.placeholder(mImageView.getDrawable());
            } catch (IllegalStateException ignored) {
            }
            mCreator.into(mImageView, mCallback);
            // reset field
            mCreator = null;
            mCallback = null;
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // With a pending full request, a thumbnail missing from the cache is not an error: the
        // full image is loaded instead and the error drawable is never shown.
        if (mCreator != null) {
            mCreator.into(mImageView, mCallback);
            // reset field
            mCreator = null;
            mCallback = null;
        } else {
            super.onBitmapFailed(errorDrawable);
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        super.onPrepareLoad(placeHolderDrawable);
    }
}
