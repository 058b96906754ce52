/*
 * A DynamicDrawableSpan that loads a drawable resource each time getDrawable is called. It sizes
 * the drawable either at its intrinsic size or to a height equal to textSize, keeping its aspect
 * ratio. Alignment defaults to ALIGN_BOTTOM.
 */
package com.calmedor.android.app.ui.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.DynamicDrawableSpan;

import com.calmedor.android.app.util.LogUtils;

public class ImageSizeSpan extends DynamicDrawableSpan {
    private Context mContext;
    private int mResourceId;
    /**
     * Zero means the intrinsic size is used; only the textSize constructors set it.
     */
    private float mTextSize;

    public ImageSizeSpan(Context context, int resourceId) {
        this(context, resourceId, ALIGN_BOTTOM);
    }

    public ImageSizeSpan(Context context, int resourceId, float textSize) {
        this(context, resourceId, ALIGN_BOTTOM, textSize);
    }



    public ImageSizeSpan(Context context, int resourceId, int verticalAlignment) {
        super(verticalAlignment);
        mContext = context;
        mResourceId = resourceId;
    }

    public ImageSizeSpan(Context context, int resourceId, int verticalAlignment, float textSize) {
        super(verticalAlignment);
        mContext = context;
        mResourceId = resourceId;
        mTextSize = textSize;
    }

    @Override
    public Drawable getDrawable() {
        Drawable d = null;
        try {
            d = ContextCompat.getDrawable(mContext, mResourceId);
            if (mTextSize != 0) {
                // The width scales by the aspect ratio: a 48x24 drawable with textSize 20 gets
                // bounds of 40x20.
                int w = Math.round(
                        (float) (d.getIntrinsicWidth() / (float) d.getIntrinsicHeight())
                                * mTextSize);
                int h = Math.round(mTextSize);
                d.setBounds(0, 0, w, h);
            } else {
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
        } catch (Exception e) {
            // Logs the resource id and falls through, so d is returned as it stood, which is null
            // if loading failed.
            LogUtils.et("ImageSizeSpan", "Unable to find resource: " + mResourceId);
        }

        return d;
    }
}
