package com.alsavio.bcrop.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * The bitmap helpers under the names ImageCropper uses; the work is done by the task package's
 * BitmapUtils2.
 */
final class BitmapUtils2 {

    private BitmapUtils2() {
    }

    static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return com.alsavio.bcrop.task.BitmapUtils2.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    static int getBytesPerPixel(Bitmap.Config config) {
        return com.alsavio.bcrop.task.BitmapUtils2.bytesPerPixel(config);
    }

    static Bitmap transformBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        return com.alsavio.bcrop.task.BitmapUtils2.createBitmap(source, x, y, width, height, matrix, filter);
    }

    static int getDefaultMaxSize(Context context) {
        return com.alsavio.bcrop.task.BitmapUtils2.getMaxBitmapSize(context);
    }
}
