/*
 * Shows a newly loaded bitmap by fading it in over the image view's previous drawable. setBitmap
 * wraps the bitmap and the view's current drawable in a FadeInDrawable. For 200 ms after
 * construction, each draw paints the old drawable and then the bitmap at an alpha that grows with
 * elapsed time. After that only the bitmap is drawn and the old drawable is dropped. Alpha, color
 * filter and bounds changes also reach the old drawable while it is held.
 */
package com.calmedor.android.app.ui.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;

class FadeInDrawable extends BitmapDrawable {
    private static final float FADE_DURATION = 200f;
    private Drawable mPlaceholder;
    private boolean mAnimating;
    private long mStartTimeMillis;
    private int mAlpha = 255;

    static void setBitmap(ImageView imageView, Bitmap bitmap) {
        Drawable existingDrawable = imageView.getDrawable();

        // An animated placeholder is stopped so it stays on one frame beneath the fade.
        if (existingDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) existingDrawable).stop();
        }

        imageView.setImageDrawable(new FadeInDrawable(imageView.getResources(), bitmap, existingDrawable));
    }

    FadeInDrawable(Resources resources, Bitmap bitmap, Drawable placeholder) {
        super(resources, bitmap);
        mPlaceholder = placeholder;
        mAnimating = true;
        mStartTimeMillis = SystemClock.uptimeMillis();
    }

    @Override public void draw(Canvas canvas) {
        if (!mAnimating) {
            super.draw(canvas);
        } else {
            // This is elapsed time as a fraction of the fade: after 100 ms it is 0.5, so with a
            // full alpha of 255 the bitmap draws at 127.
            float normalized = (SystemClock.uptimeMillis() - mStartTimeMillis) / FADE_DURATION;
            if (normalized >= 1f) {
                mAnimating = false;
                mPlaceholder = null;
                super.draw(canvas);
            } else {
                if (mPlaceholder != null) {
                    mPlaceholder.draw(canvas);
                }

                super.setAlpha((int) (mAlpha * normalized));
                super.draw(canvas);
                // The requested alpha is restored after each frame, so the fade never overwrites
                // the alpha callers set.
                super.setAlpha(mAlpha);

                // On these older versions the drawable requests another frame itself so the fade
                // keeps advancing.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    invalidateSelf();
                }
            }
        }
    }

    @Override public void setAlpha(int alpha) {
        mAlpha = alpha;
        if (mPlaceholder != null) {
            mPlaceholder.setAlpha(alpha);
        }
        super.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter cf) {
        if (mPlaceholder != null) {
            mPlaceholder.setColorFilter(cf);
        }
        super.setColorFilter(cf);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        if (mPlaceholder != null) {
            mPlaceholder.setBounds(bounds);
        }
        super.onBoundsChange(bounds);
    }
}
