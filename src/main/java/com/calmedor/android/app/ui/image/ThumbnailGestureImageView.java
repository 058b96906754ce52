/*
 * Gives a GestureImageView the thumbnail-then-full-image loading of ThumbnailImpl. Every Thumbnail
 * and Target method is handed straight to one ThumbnailImpl. That object holds the pending request
 * state and drives this view's image.
 */
package com.calmedor.android.app.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.alsavio.bcrop.ui.widget.GestureImageView;

public class ThumbnailGestureImageView extends GestureImageView implements Thumbnail {

    /**
     * Created together with the view, so it is never null inside the delegating methods below.
     */
    private final ThumbnailImpl mThumbnail = new ThumbnailImpl(this);

    public ThumbnailGestureImageView(Context context) {
        this(context, null);
    }

    public ThumbnailGestureImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailGestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before the superclass detaches, so no pending Picasso request or queued
        // full-image load can still write into a view that has left the window.
        cancelLoad();
        super.onDetachedFromWindow();
    }

    @Override
    public void load(String imageUri, RequestCreator initialLoadCreator, Callback callback) {
        mThumbnail.load(imageUri, initialLoadCreator, callback);
    }

    @Override
    public void cancelLoad() {
        mThumbnail.cancelLoad();
    }

    @Override
    public void setParameters(int thumbSize, boolean blur) {
        mThumbnail.setParameters(thumbSize, blur);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        mThumbnail.onBitmapLoaded(bitmap, from);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        mThumbnail.onBitmapFailed(errorDrawable);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        mThumbnail.onPrepareLoad(placeHolderDrawable);
    }
}
