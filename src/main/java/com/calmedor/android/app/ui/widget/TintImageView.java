/*
 * Applies the android:tint color list to the image as a color filter, picking the color that
 * matches the view's current drawable state. The constructor reads the tint list and tint mode
 * from layout attributes, but skips them in the layout editor. After that, drawableStateChanged
 * calls updateTintColor whenever the list is stateful, and updateTintColor uses the parsed mode
 * when there is one.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calmedor.android.app.R;

public class TintImageView extends ImageView {
    private ColorStateList mTintList;
    private PorterDuff.Mode mTintMode;

    public TintImageView(Context context) {
        this(context, null);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (isInEditMode()) {
            mTintList = null;
            mTintMode = null;
        } else {
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.TintImageView);

            mTintList = a.getColorStateList(R.styleable.TintImageView_android_tint);
            // A missing tintMode attribute reads as -1, which parseTintMode turns into the null
            // default, so updateTintColor falls back to the single-argument setColorFilter.
            mTintMode = parseTintMode(a.getInt(R.styleable.TintImageView_android_tintMode, -1), null);
            a.recycle();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mTintList != null && mTintList.isStateful()) {
            updateTintColor();
        }
    }

    private void updateTintColor() {
        int color = mTintList.getColorForState(getDrawableState(), 0);
        if (mTintMode != null) {
            setColorFilter(color, mTintMode);
        } else {
            setColorFilter(color);
        }
    }

    /**
     * Any value outside the five cases returns defaultMode; for example, 7 returns whatever the
     * caller passed in.
     */
    static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3: return PorterDuff.Mode.SRC_OVER;
            case 5: return PorterDuff.Mode.SRC_IN;
            case 9: return PorterDuff.Mode.SRC_ATOP;
            case 14: return PorterDuff.Mode.MULTIPLY;
            case 15: return PorterDuff.Mode.SCREEN;
            default: return defaultMode;
        }
    }
}
