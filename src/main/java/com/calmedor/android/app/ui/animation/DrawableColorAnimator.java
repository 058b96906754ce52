/*
 * Fades a view's background color from the old background's color to the new background's color.
 * animate reads both colors into from and to, sets the new drawable on the view and keeps a weak
 * reference to its current layer. It then starts the animator. Each frame, onAnimationUpdate
 * blends the two colors by the animated fraction, writes the result with setColor and passes it to
 * onColorChanged. If a color cannot be read, the new background is set without any animation.
 */
package com.calmedor.android.app.ui.animation;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.view.View;

import com.calmedor.android.app.util.UIUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DrawableColorAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Weak, so a running animation does not keep a replaced background alive; once the drawable is
     * collected, updates do nothing.
     */
    WeakReference<Drawable> drawableRef;

    /**
     * Red, green and blue channels (0 to 255) of the start color; to holds the end color, and rgb
     * is scratch space reused on every frame.
     */
    final float[] from = new float[3];
    final float[] to = new float[3];
    final float[] rgb = new float[3];

    public DrawableColorAnimator() {
        setFloatValues(0f, 1f);
        addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float fract;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            fract = animation.getAnimatedFraction();
        } else {
            // If the animated value is not a Float, the animation is ended and no color is
            // applied.
            Object v = animation.getAnimatedValue();
            if (v instanceof Float) {
                fract = (float) v;
            } else {
                animation.end();
                return;
            }
        }
        if (drawableRef != null) {
            Drawable drawable = drawableRef.get();
            if (drawable != null) {
                float fract1 = 1f - fract;
                // Linear blend per channel: with from red 200, to red 100 and fraction 0.25, red
                // is 200 × 0.75 + 100 × 0.25 = 175.
                rgb[0] = from[0] * fract1 + to[0] * fract;
                rgb[1] = from[1] * fract1 + to[1] * fract;
                rgb[2] = from[2] * fract1 + to[2] * fract;
                // Color.rgb yields a fully opaque color, so any alpha in either end color is
                // dropped while animating.
                int c = Color.rgb((int) rgb[0], (int) rgb[1], (int) rgb[2]);
                setColor(drawable, c);
                onColorChanged(c);
            }
        }
    }

    /**
     * Hook for subclasses, called after each frame with the color just applied; it does nothing
     * here.
     */
    protected void onColorChanged(int color) {

    }

    public void animate(View view, Drawable drawable) {
        // Stops any earlier run before its drawable reference is dropped, so the old target gets
        // no further updates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isStarted() || isRunning()) {
            cancel();
        }
        if (drawableRef != null) {
            drawableRef.clear();
            drawableRef = null;
        }
        Drawable cd = view.getBackground();
        int color1 = 0;
        if (cd != null) {
            color1 = getColor(cd.getCurrent());
        }

        UIUtils.setBackgroundDrawable(view, drawable);
        if (drawable == null) {
            return;
        }

        // getCurrent resolves a state-based drawable to the layer being shown now; that layer is
        // the one read and later recolored.
        Drawable d = view.getBackground().getCurrent();
        int color2 = getColor(d);
        // Zero means the color could not be read (or is fully transparent black). In that case, or
        // when both colors match, the new background stays as set and no animation runs.
        if (color1 == 0 || color2 == 0 || color1 == color2) {
            return;
        }

        drawableRef = new WeakReference<>(d);

        from[0] = Color.red(color1);
        from[1] = Color.green(color1);
        from[2] = Color.blue(color1);

        to[0] = Color.red(color2);
        to[1] = Color.green(color2);
        to[2] = Color.blue(color2);

        start();
    }

    /**
     * Returns the fill color for the supported drawable kinds, or 0 for any other kind or when the
     * reflective read fails.
     */
    private static int getColor(Drawable drawable) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && drawable instanceof RippleDrawable) {
            RippleDrawable r = (RippleDrawable) drawable;
            // A ripple is judged by its first layer.
            return getColor(r.getDrawable(0));
        }

        if (drawable instanceof GradientDrawable) {
            // GradientDrawable exposes no fill color getter before API 24, so read the private paint
            try {
                Field f = GradientDrawable.class.getDeclaredField("mFillPaint");
                f.setAccessible(true);
                Paint paint = (Paint) f.get(drawable);
                return paint.getColor();
            } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
                return 0;
            }
        } else if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }  else if (drawable instanceof ShapeDrawable) {
            return ((ShapeDrawable) drawable).getPaint().getColor();
        }

        return 0;
    }


    /**
     * Writes the color to the same place getColor reads it from; unsupported drawable kinds are
     * left unchanged.
     */
    private static void setColor(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && drawable instanceof RippleDrawable) {
            RippleDrawable r = (RippleDrawable) drawable;
            setColor(r.getDrawable(0), color);
            return;
        }
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        } else if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
        }
    }
}
