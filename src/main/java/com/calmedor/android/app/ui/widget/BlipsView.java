/*
 * Draws 5 to 10 randomly placed dots over the radar and fades them after ripples pass. RadarView2
 * adds this view as its bottom child and calls generateBlips from setFocus. It calls
 * onRippleRadiusChanged for every ripple it draws and invalidates this view on each of its own
 * frames. When a ripple edge passes within 5 px of a blip's distance from the focus, the blip's
 * time is stamped. onDraw then fades that blip from alpha 255 down to 31 over a quarter of the
 * ripple duration.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class BlipsView extends View {

    private final static int MAX_ALPHA_OFFSET = 224;
    final RadarView2 radarView;
    float radius;
    Paint blipPaint;
    Random random;
    List<Blip> blips;
    int femaleColor;
    int maleColor;

    public BlipsView(RadarView2 radarView, Context context) {
        super(context);

        this.radarView = radarView;

        femaleColor = ContextCompat.getColor(context, R.color.colorAccent);
        maleColor = ContextCompat.getColor(context, R.color.primary);

        blipPaint = new Paint();
        blipPaint.setAntiAlias(true);
        blipPaint.setStyle(Paint.Style.FILL);

        random = new Random();
        blips = new ArrayList<>();

        // Dot radius is 4 dp converted to pixels for the screen density.
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3 + 1, getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With a custom focus, setFocus regenerates the blips instead, so a resize keeps them.
        if (!radarView.mUseCustomFocus) {
            generateBlips();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long time = SystemClock.uptimeMillis();
        // A stamped blip fades over a quarter of the ripple period, e.g. 750 ms when the duration
        // is 3000.
        float fdelta = radarView.mRippleDurationTime / 4f;

        for (Blip blip : blips) {
            blipPaint.setColor(blip.color);
            blipPaint.setAlpha(blip.alpha);
            canvas.drawCircle(blip.x, blip.y, radius, blipPaint);

            // Elapsed time is scaled to 0..224: 375 ms into a 750 ms fade gives 112, so alpha is
            // 143. Just after stamping it is 255, and it bottoms out at 31.
            int alpha = (int) (((time - blip.blipTime) * MAX_ALPHA_OFFSET) / fdelta);
            alpha = Math.min(MAX_ALPHA_OFFSET, alpha);
            alpha = Math.max(0, alpha);
            alpha = 255 - alpha;

            // A hidden blip stays hidden until a ripple reaches it.
            if ((alpha != blip.alpha) && ((blip.alpha != 0) || (alpha != 255 - MAX_ALPHA_OFFSET))) {
                // Blips start at alpha 0 with blipTime 0, so before any ripple the computed value
                // is 31, and the second test keeps them at 0. A stamp makes the value differ from
                // 31 and shows them. The new alpha is drawn on the next frame.
                blip.alpha = alpha;
            }
        }
    }

    void generateBlips() {
        // minSide is the ripple's start radius plus one dot radius. maxSide is the span blips may
        // spread over, capped by the view's smaller side.
        int minSide = (int) (radarView.mMinRadius + radius);
        int maxSide = (int) radarView.mMaxRadius / (radarView.mUseCustomFocus ? 2 : 1);

        maxSide = Math.min(Math.min(getWidth(), getHeight()), maxSide + Math.min(radarView.mFocusX, radarView.mFocusY));

        maxSide -= minSide;
        // With no span left the old blips are kept; nextInt also needs a positive bound.
        if (maxSide > 0) {
            blips.clear();

            int count = 5;
            // Gives 5 to 10 blips.
            count += random.nextInt(6);

            for (int i = 0; i < count; ++i) {
                Blip blip = new Blip(radarView);

                blip.color = random.nextInt(2) == 0 ?  femaleColor : maleColor;

                int x = random.nextInt(maxSide);
                int y = random.nextInt(maxSide);
                // Values at or above minSide are shifted up by minSide. With minSide 10 and
                // maxSide 100, x falls in 0..9 or 20..109; y gets the same treatment.
                if (x >= minSide) {
                    x += minSide;
                }
                blip.x = x;

                blip.y = (y >= minSide) ? (y + minSide) : y;
                // The distance to the focus is what onRippleRadiusChanged compares ripple radii
                // against.
                blip.radius = (float) Math.sqrt((radarView.mFocusX - blip.x) * (radarView.mFocusX - blip.x) + (radarView.mFocusY - blip.y) * (radarView.mFocusY - blip.y));

                blips.add(blip);
            }
        }
    }

    void onRippleRadiusChanged(float radius) {
        long time = SystemClock.uptimeMillis();

        for (Blip blip : blips) {
            if (blip == null) continue;

            // A ripple within 5 px either side of a blip's distance restamps it and restarts its
            // fade. Successive frames inside that band each restamp it.
            if ((radius - blip.radius >= -5) && (radius - blip.radius <= 5)) {
                blip.blipTime = time;
            }
        }
    }
}
