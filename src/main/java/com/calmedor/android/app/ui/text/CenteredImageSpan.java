package com.calmedor.android.app.ui.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

/**
 * Centres the image vertically in the line and enlarges line metrics equally above and below when
 * the image is taller than the text.
 */
public class CenteredImageSpan extends ImageSpan {

    private int initialDescent = 0;
    private int extraSpace = 0;
    // for caching reasons we need to save the current bound drawable
    private WeakReference<Drawable> mDrawableRef;

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public CenteredImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    public CenteredImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    public CenteredImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }

    public CenteredImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public CenteredImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    public CenteredImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }

    public CenteredImageSpan(Drawable dr, String source) {
        super(dr, source);
    }

    public CenteredImageSpan(Drawable dr, String source, int verticalAlignment) {
        super(dr, source, verticalAlignment);
    }

    /**
     * This function draws the image vertically centered between the top of
     * the line and the given bottom.
     */
    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {

        Drawable d = getCachedDrawable();
        canvas.save();

        // calc the new y position to center the image
        final float transY = top + (bottom - top - d.getBounds().bottom) / 2.0F;

        // center and draw the image
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }

    /**
     * A helper method to get a cached version of the drawable to reduce loads.
     */
    protected Drawable getCachedDrawable() {

        // Held weakly, so a collected drawable is fetched again with getDrawable.
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null) {
            d = wr.get();
        }

        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }

    /**
     * This calculates the dimensions that the image is going to take. Also it
     * adds extra space to the line if the image is higher than the text line.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

        Drawable d = getCachedDrawable();

        final Rect rect;

        if (d != null) {
            rect = d.getBounds();
        } else {
            rect = new Rect();
        }

        if (fm != null && paint != null) {
            final Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            if (pfm != null) {

                final int pfmHeight = pfm.bottom - pfm.top;
                final int dialogImageHeight = rect.bottom;
                // Extra height is split across both sides, e.g. a 40px image on 30px text adds 5
                // above and 5 below; an odd extra loses one pixel.
                final int extra = dialogImageHeight - pfmHeight;

                if (pfmHeight > 0 && extra > 0) {

                    final int half = extra / 2;

                    fm.ascent = pfm.ascent - half;
                    fm.descent = pfm.descent + half;

                    fm.top = pfm.top - half;
                    fm.bottom = pfm.bottom + half;
                }
            }
        }

        // Width comes from the bounds; with no drawable the empty rect gives 0.
        return rect.right;
    }
}
