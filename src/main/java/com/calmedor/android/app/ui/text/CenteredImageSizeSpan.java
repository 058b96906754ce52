/*
 * An image span whose drawable is reloaded from a resource on each getDrawable call. When a text
 * size is given, the drawable is scaled so its height equals that size, keeping the aspect ratio.
 */
package com.calmedor.android.app.ui.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.calmedor.android.app.util.LogUtils;

public class CenteredImageSizeSpan extends CenteredImageSpan {

    private Context mContext;
    private int mResourceId;
    /**
     * Zero means no scaling: the drawable keeps its intrinsic size.
     */
    private float mTextSize;

    public CenteredImageSizeSpan(Context context, int resourceId) {
        this(context, resourceId, 0);
    }

    public CenteredImageSizeSpan(Context context, int resourceId, float textSize) {
        this(context, resourceId, 0, textSize);
    }

    public CenteredImageSizeSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
        mContext = context;
        mResourceId = resourceId;
    }

    public CenteredImageSizeSpan(Context context, int resourceId, int verticalAlignment, float textSize) {
        super(context, resourceId, verticalAlignment);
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
                // For a 48 by 24 drawable and textSize 20, ratio is 2 and the bounds become 40 by
                // 20.
                float ratio = (float) d.getIntrinsicWidth() / d.getIntrinsicHeight();
                d.setBounds(0, 0, Math.round(mTextSize * ratio), Math.round(mTextSize));
            } else {
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }

        } catch (Exception e) {
            // Any failure, including a missing resource, is logged and yields null.
            LogUtils.et("ImageSizeSpan", "Unable to find resource: " + mResourceId);
        }

        return d;
    }
}
