/*
 * Tints the drawable from ImageSizeSpan with one color using SRC_ATOP, so only the drawable's
 * non-transparent pixels take the color.
 */
package com.calmedor.android.app.ui.text;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class ColoredImageSizeSpan extends ImageSizeSpan {

    private int mColor;

    public ColoredImageSizeSpan(Context context, int resourceId) {
        super(context, resourceId, 0);
    }

    public ColoredImageSizeSpan(Context context, int resourceId, float textSize, int color) {
        super(context, resourceId, 0, textSize);
        mColor = color;
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable = super.getDrawable();
        if (drawable != null) {
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other drawables loaded from the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }
}
