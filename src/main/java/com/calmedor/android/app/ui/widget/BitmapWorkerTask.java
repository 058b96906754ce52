/*
 * Decodes an image file on a background thread into a Bitmap and hands it to a
 * StickerNetworkImageView. It is run with the file path and a cache key, in that order. When a
 * maximum size is given, it reads the image bounds first, decodes a downsampled copy, then scales
 * it to the target size. The result is stored in the WMApi bitmap cache and shown only if the
 * view's current worker task is still this one.
 */
package com.calmedor.android.app.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.BitmapUtils;

import java.lang.ref.WeakReference;

class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Package-visible so the view can compare it with a newly requested path when deciding whether
     * to cancel this task. It stays null until doInBackground starts, so a task that is queued but
     * not yet running never matches a new path and is cancelled.
     */
    String data = null;
    private String cacheKey;

    /**
     * Held weakly so a running decode does not keep a discarded view alive.
     */
    private final WeakReference<StickerNetworkImageView> imageViewReference;

    private final int maxWidth;
    private final int maxHeight;
    private final boolean isInLayoutPass;

    public BitmapWorkerTask(StickerNetworkImageView imageView, boolean isInLayoutPass, int maxWidth, int maxHeight) {
        imageViewReference = new WeakReference<>(imageView);
        this.isInLayoutPass = isInLayoutPass;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
        data = params[0];

        cacheKey = params[1];

        Bitmap bitmap = null;
        // The view passes 0 for a wrap_content dimension, so 0 and 0 means decode at full size.
        if (maxWidth == 0 && maxHeight == 0) {
            bitmap = BitmapFactory.decodeFile(data);
        } else {
            // If we have to resize this image, first get the natural bounds.
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled in; no pixel memory is allocated on this
            // pass.
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(data, decodeOptions);
            int actualWidth = decodeOptions.outWidth;
            int actualHeight = decodeOptions.outHeight;

            // Then compute the dimensions we would ideally like to decode to.
            int desiredWidth = BitmapUtils.getResizedDimension(maxWidth, maxHeight, actualWidth, actualHeight);
            // The same helper as the width line, with width and height arguments swapped so it
            // yields the height.
            int desiredHeight = BitmapUtils.getResizedDimension(maxHeight, maxWidth, actualHeight, actualWidth);

            decodeOptions.inJustDecodeBounds = false;
            // Pick a sample size for the desired dimensions.
            decodeOptions.inSampleSize = BitmapUtils.calculateInSampleSize(decodeOptions, desiredWidth, desiredHeight);
            // inSampleSize shrinks the image by a whole-number factor, so the decoded bitmap can
            // still be larger than the target.
            Bitmap newBitmap = BitmapFactory.decodeFile(data, decodeOptions);

            // We have potentially over-scaled, so re-scaled now.
            if (newBitmap != null && (newBitmap.getWidth() > desiredWidth || newBitmap.getHeight() > desiredHeight)) {
                // Scales to the exact target size and frees the larger intermediate bitmap.
                bitmap = Bitmap.createScaledBitmap(newBitmap, desiredWidth, desiredHeight, true);
                newBitmap.recycle();
            } else {
                bitmap = newBitmap;
            }
        }

        // The task may be cancelled while decoding, so the pixel memory is released here instead
        // of being returned.
        if (isCancelled()) {
            // explicitly recycle bitmap if required.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // explicitly recycle bitmap if required.
        if (isCancelled() && bitmap != null) {
            bitmap.recycle();
        }

        if (imageViewReference != null && bitmap != null) {
            // The bitmap is cached even if the view is gone or now belongs to another task.
            WMApi.getInstance().putBitmapInCache(cacheKey, bitmap);
            final StickerNetworkImageView view = imageViewReference.get();
            if (view != null) {
                if (isInLayoutPass) {
                    // During a layout pass, setting the image right away would request layout
                    // inside layout, so the update is deferred to the message queue.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            BitmapWorkerTask task = view.getBitmapWorkerTask();
                            // Checked again after the post, because the view may have started a
                            // newer task in the meantime.
                            if (BitmapWorkerTask.this == task){
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                } else if (this == view.getBitmapWorkerTask()) {
                    view.setImageBitmap(bitmap);
                }
            }
        }
    }
}
