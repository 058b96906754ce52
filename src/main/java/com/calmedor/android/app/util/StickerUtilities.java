package com.calmedor.android.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Gives sticker images the sticker look: a white glow around the shape of the image (its alpha),
 * drawn under the image.
 */
public class StickerUtilities {
    private static final String TAG = "StickerUtilities";

    private final int mGlowSize;
    private final Paint mBlurPaint = new Paint();
    private final Paint mGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StickerUtilities(Context context) {
        mGlowSize = Math.max(1, Math.round(3 * context.getResources().getDisplayMetrics().density));
        mBlurPaint.setMaskFilter(new BlurMaskFilter(mGlowSize, BlurMaskFilter.Blur.OUTER));
        mGlowPaint.setColor(Color.WHITE);
    }

    /**
     * A new drawable with the glow, larger than the origin by the glow size on each side; null
     * without an origin bitmap. Can run off the main thread.
     */
    public Drawable createStickerDrawable(Context context, BitmapDrawable origin) {
        if (origin == null || origin.getBitmap() == null || origin.getBitmap().isRecycled()) {
            return null;
        }
        final Bitmap source = origin.getBitmap();
        try {
            Bitmap result = Bitmap.createBitmap(source.getWidth() + mGlowSize * 2,
                    source.getHeight() + mGlowSize * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            int[] offset = new int[2];
            Bitmap glow;
            synchronized (mBlurPaint) {
                glow = source.extractAlpha(mBlurPaint, offset);
            }
            if (glow != null) {
                canvas.drawBitmap(glow, mGlowSize + offset[0], mGlowSize + offset[1], mGlowPaint);
                glow.recycle();
            }
            canvas.drawBitmap(source, mGlowSize, mGlowSize, null);
            return new BitmapDrawable(context.getResources(), result);
        } catch (RuntimeException | OutOfMemoryError e) {
            LogUtils.et(TAG, "Can't make the sticker glow", e);
            return origin;
        }
    }
}
