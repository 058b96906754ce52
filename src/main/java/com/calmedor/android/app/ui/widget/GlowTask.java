/*
 * Builds the glowing sticker drawable for a bitmap off the main thread, using the owner's
 * StickerUtilities. The result is set on the view only if the task was not cancelled and the view
 * is still reachable. Each new bitmap on the view cancels the previous GlowTask.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.calmedor.android.app.WMApp;

import java.lang.ref.WeakReference;

class GlowTask extends AsyncTask<Bitmap, Void, Drawable> {

    final StickerNetworkImageView owner;
    private final WeakReference<StickerNetworkImageView> imageViewReference;

    public GlowTask(StickerNetworkImageView owner, StickerNetworkImageView imageView) {
        super();
        this.owner = owner;
        imageViewReference = new WeakReference<>(imageView);
    }

    // Build the sticker drawable in background.
    @Override
    protected Drawable doInBackground(Bitmap... params) {
        BitmapDrawable origin = null;

        // A null or recycled bitmap is passed on as a null drawable and is not wrapped.
        if (params[0] != null && !params[0].isRecycled()) {
            origin = new BitmapDrawable(WMApp.getApp().getResources(), params[0]);
        }

        // mUtilities is created by setGlowed(true) and set to null by setGlowed(false), which also
        // cancels this task.
        Drawable result = owner.mUtilities.createStickerDrawable(WMApp.getApp(), origin);

        if (!isCancelled()) {
            return result;
        }
        return null;
    }

    // Once complete, see if ImageView is still around and set the drawable.
    @Override
    protected void onPostExecute(Drawable drawable) {
        // Cancellation with false does not interrupt the work, so the result is dropped here.
        if (isCancelled()) {
            drawable = null;
        }

        if (imageViewReference != null && drawable != null) {
            final StickerNetworkImageView view = imageViewReference.get();
            if (view != null) {
                view.setImageDrawable(drawable);
            }
        }
    }
}
