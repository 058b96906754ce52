/*
 * Renders an SVG asset, whose path is the first execute argument, into an ARGB_8888 bitmap of the
 * requested size on a background thread. It then sets the bitmap on an ImageView. The bitmap is
 * recycled if the task was cancelled or the view is gone.
 */
package com.calmedor.android.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.calmedor.android.app.WMApp;

import java.lang.ref.WeakReference;

class UIUtils$LoadSvgTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> mImageViewRef;
    private final int mWidth;
    private final int mHeight;

    UIUtils$LoadSvgTask(ImageView imageView, int width, int height) {
        mImageViewRef = new WeakReference<ImageView>(imageView);
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap result = null;

        try {
            SVG svg = SVG.getFromAsset(WMApp.getApp().getAssets(), params[0]);
            // Setting the document size to the bitmap's size makes the SVG render scaled to fill
            // it.
            svg.setDocumentWidth(mWidth);
            svg.setDocumentHeight(mHeight);

            result = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(result));
        } catch (Exception e) {
            // On failure result stays null, or holds the bitmap if only rendering threw.
            LogUtils.et("UIUtils", "Can't load SVG from assets: " + params[0]);
        }

        if (isCancelled() && result != null) {
            result.recycle();
            result = null;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            final ImageView image = mImageViewRef.get();
            // Cancellation is checked again here, since it can happen after doInBackground
            // returns.
            if (isCancelled() || image == null) {
                bitmap.recycle();
            }
            else {
                image.setImageBitmap(bitmap);
            }
        }
    }
}
