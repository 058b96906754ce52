package com.alsavio.bcrop.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Largest side a loaded bitmap should have: the screen diagonal, at most 4096 (a common
     * texture limit).
     */
    public static int getMaxBitmapSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int diagonal = (int) Math.hypot(dm.widthPixels, dm.heightPixels);
        return Math.min(diagonal, 4096);
    }

    /**
     * Largest power of two that keeps both sides of options.outWidth x outHeight at least the
     * requested size. A size of 0 or less asks for no sampling.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ALPHA_8) return 1;
        if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) return 2;
        if (config == Bitmap.Config.RGBA_F16) return 8;
        return 4;
    }

    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        return Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
    }
}
