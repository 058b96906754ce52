package com.alsavio.bcrop.task;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Output settings of a crop. Defaults are JPEG at quality 70, the decoder's own config, and
 * BitmapUtils's maximum size on both sides.
 */
public class CropOptions {

    public Bitmap.Config preferredConfig;
    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    public int quality = 70;
    public int maxWidth;
    public int maxHeight;
    public boolean useRenderScript = true;

    public CropOptions(Context context) {
        maxWidth = maxHeight = BitmapUtils.getMaxBitmapSize(context);
    }
}
