/*
 * Adds thumbnail loading to TargetImageView by routing the Thumbnail methods to a single lazily
 * created ThumbnailImpl. Through the getTarget override, all Picasso callbacks reach that same
 * object. The inherited debug indicator keeps working because TargetImageView.onBitmapLoaded still
 * records the load source.
 */
package com.calmedor.android.app.ui.image;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.squareup.picasso.Target;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public class ThumbnailImageView extends TargetImageView implements Thumbnail {

    private Thumbnail mThumbnail;

    public ThumbnailImageView(Context context) {
        this(context, null);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels before the superclass detach so no request finishes into a detached view.
        cancelLoad();
        super.onDetachedFromWindow();
    }

    @Override
    public void load(String imageUri, RequestCreator initialLoadCreator, Callback callback) {
        getThumbnail().load(imageUri, initialLoadCreator, callback);
    }

    @Override
    public void cancelLoad() {
        getThumbnail().cancelLoad();
    }

    @Override
    public void setParameters(int thumbSize, boolean blur) {
        getThumbnail().setParameters(thumbSize, blur);
    }

    @Override
    @NonNull
    protected Target getTarget() {
        // Replaces the default TargetImpl so the callbacks forwarded by TargetImageView reach the
        // same object that holds the pending full-image request.
        return getThumbnail();
    }

    @NonNull
    protected Thumbnail getThumbnail() {
        if (mThumbnail == null) {
            mThumbnail = new ThumbnailImpl(this);
        }
        return mThumbnail;
    }
}
