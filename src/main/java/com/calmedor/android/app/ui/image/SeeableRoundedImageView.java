/*
 * Reports this rounded image as ready to a Seeable.Helper only while two conditions hold at once:
 * the caller has marked it ready through setReady, and the last Picasso load delivered a bitmap.
 * Each load callback and setReady recompute the combined flag, and detaching from the window
 * clears the caller's flag.
 */
package com.calmedor.android.app.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.ui.view.SeeListener;
import com.calmedor.android.app.ui.view.Seeable;

public class SeeableRoundedImageView extends RoundedImageView implements Seeable {

    /**
     * Caller-side readiness from setReady. It is reset on detach, so a reattached view stays not
     * ready until setReady(true) is called again.
     */
    private boolean mReady = false;
    /**
     * True only between a successful onBitmapLoaded and the next onPrepareLoad or onBitmapFailed.
     */
    private boolean mBitmapLoaded = false;

    private final Seeable.Helper mSeeableHelper = new Seeable.Helper(this, 1000L);

    public SeeableRoundedImageView(Context context) {
        this(context, null);
    }

    public SeeableRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeeableRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mReady = false;
        mSeeableHelper.setReady(false);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        super.onBitmapLoaded(bitmap, from);
        mBitmapLoaded = true;
        // Still gated on mReady: a bitmap that arrives before setReady(true) leaves the helper not
        // ready until setReady is called.
        mSeeableHelper.setReady(mReady && mBitmapLoaded);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        super.onBitmapFailed(errorDrawable);
        mBitmapLoaded = false;
        mSeeableHelper.setReady(false);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        super.onPrepareLoad(placeHolderDrawable);
        mBitmapLoaded = false;
        mSeeableHelper.setReady(false);
    }

    @Override
    public void setReady(boolean ready) {
        mReady = ready;
        mSeeableHelper.setReady(mReady && mBitmapLoaded);
    }

    @Override
    public boolean isReady() {
        return mSeeableHelper.isReady();
    }

    @Override
    public void setSeeListener(SeeListener listener) {
        mSeeableHelper.setSeeListener(listener);
    }
}
