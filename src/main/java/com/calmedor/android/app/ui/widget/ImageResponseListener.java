/*
 * Receives Volley image-load callbacks for a RoundNetworkImageView and puts the result into that
 * view. Each listener records whether the request was made during a layout pass, along with the
 * maximum size that was requested. On success it shows a rounded-corner copy of the bitmap. When
 * the view's loader is a ProgressImageLoader, it also reports the cache key built from the URL and
 * that size. A failure shows the view's error resource as a RoundDrawable, and a response without
 * a bitmap falls back to setDefaultImageOrNull.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.VolleyError;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.util.BitmapUtils;

class ImageResponseListener implements ImageListener {
    final RoundNetworkImageView imageView;
    /**
     * onResponse uses this to decide whether an immediate response must be deferred.
     */
    final boolean isInLayoutPass;
    /**
     * The width and height are used here only to build the cache key passed to onImageCached.
     */
    final int maxWidth;
    final int maxHeight;

    ImageResponseListener(RoundNetworkImageView imageView,
                          boolean isInLayoutPass, int maxWidth, int maxHeight) {
        this.imageView = imageView;
        this.isInLayoutPass = isInLayoutPass;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // An id of zero means no error image is set, so the view is left unchanged; a resource
        // that fails to decode is also ignored.
        if (imageView.mErrorImageId != 0) {
            Bitmap d = BitmapFactory.decodeResource(imageView.getResources(), imageView.mErrorImageId);
            if (d != null) {
                // With margin and padding of zero, the drawable fills its bounds and uses the
                // view's corner radius.
                RoundDrawable roundedBitmapDrawable = new RoundDrawable(d, imageView.mCornerRadius, 0, 0);
                imageView.setImageDrawable(roundedBitmapDrawable);
            }
        }
    }

    @Override
    public void onResponse(final ImageContainer response, boolean isImmediate) {
        // If this was an immediate response that was delivered inside of a layout
        // pass, defer setting the image by posting back to the main thread.
        if (isImmediate && isInLayoutPass) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    // The repost passes isImmediate as false, so the second call skips this branch
                    // and cannot loop.
                    onResponse(response, false);
                }
            });
            return;
        }

        if (response.getBitmap() != null) {
            // A rounded copy of the response's bitmap is displayed.
            final Bitmap rounded = BitmapUtils.getRoundedCornerBitmap(response.getBitmap(), imageView.mCornerRadius);
            imageView.setImageBitmap(rounded);
            if (imageView.mImageCachedListener != null) {
                // Only ProgressImageLoader offers returnCacheKey, so with any other loader the
                // cache listener is never called.
                if (imageView.mImageLoader instanceof ProgressImageLoader) {
                    imageView.mImageCachedListener.onImageCached(imageView.mUrl,
                            ((ProgressImageLoader) imageView.mImageLoader).returnCacheKey(imageView.mUrl, maxWidth, maxHeight));
                }
            }
        } else {
            imageView.setDefaultImageOrNull();
        }
    }
}
