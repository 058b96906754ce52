/*
 * Decodes a drawable resource into a bitmap on a background thread and sets it on an ImageView.
 * The view must still exist, and its tag must either be unset or still name the same resource. Any
 * bitmap that is produced but not applied is recycled.
 */
package com.calmedor.android.app.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;

import java.lang.ref.WeakReference;

/**
 * The actual {@link android.os.AsyncTask} that will asynchronously process the image.
 */
class UIUtils$BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewRef;
    private final Bitmap.Config config;
    private final boolean inside;
    /**
     * Overwritten by execute arguments: resource id, then optional width and height, each falling
     * back to 100.
     */
    private int data = 0;
    private int width = 100;
    private int height = 100;

    public UIUtils$BitmapWorkerTask(ImageView imageView, Bitmap.Config config, boolean inside) {
        imageViewRef = new WeakReference<ImageView>(imageView);
        this.config = config;
        this.inside = inside;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
        if (params != null && params.length > 0) {
            data = params[0];
            // For example, execute(id, 200) decodes at 200x100.
            width = params.length > 1 ? params[1] : width;
            height = params.length > 2 ? params[2] : height;
        }
        Bitmap result = null;

        try {
            result = BitmapUtils.decodeBitmapFromResource(WMApp.getApp().getResources(), data, config, width, height, inside);
        } catch (Exception e) {
            LogUtils.et("UIUtils", "Can't load bitmap from resource: " + data);
        }

        // A cancelled task frees its bitmap right away instead of handing it to onPostExecute.
        if (isCancelled() && result != null) {
            result.recycle();
            result = null;
        }

        return result;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewRef != null && bitmap != null) {
            final ImageView imageView = imageViewRef.get();
            boolean used = false;

            if (imageView != null) {
                final Integer arg = (Integer)imageView.getTag(R.id.tag_imageview_param);
                // The tag check stops a reused view that has since asked for another resource from
                // showing this stale bitmap.
                if (arg == null || arg == data) {
                    used = true;
                    imageView.setImageBitmap(bitmap);
                }
            }

            if (!used)
                bitmap.recycle();
        }
    }
}
