/*
 * Forces each line that carries the span to a fixed height of mSize pixels by rewriting the font
 * metrics. Lines shorter than mSize grow equally above and below. Taller lines use a ratio of
 * glyph height to ascent, measured once, to decide how much room above the baseline the glyphs
 * need. They then trim the metrics to fit within mSize.
 */
package com.calmedor.android.app.ui.text;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

public class HeightSpan implements LineHeightSpan.WithDensity {
    private int mSize;
    /**
     * Static, so it is shared by every instance: it is computed from whichever text first reaches
     * the tall-line branch and reused after that.
     */
    private static float sProportion = 0;

    public HeightSpan(int size) {
        mSize = size;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        // Delegates with a null paint, since the seven-argument form never reads the paint.
        chooseHeight(text, start, end, spanstartv, v, fm, null);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                             Paint.FontMetricsInt fm, TextPaint paint) {
        int desiredHeight = mSize;
        int originalHeight = fm.bottom - fm.top;
        if (originalHeight <= desiredHeight) {
            // The odd pixel goes below the baseline: with an original height of 30 and a desired
            // height of 41, increase is 5.5, top moves up by 5 and bottom moves down by 6.
            float increase = (desiredHeight - originalHeight) / 2f;
            fm.top -= (int) increase;
            fm.bottom += (int) Math.ceil(increase);
            fm.ascent -= (int) increase;
            fm.descent += (int) Math.ceil(increase);
            return;
        }

        if (sProportion == 0) {
            Paint p = new Paint();
            int textSize = 100;
            p.setTextSize(textSize);
            Rect bounds = new Rect();
            p.getTextBounds(text.toString(), start, end, bounds);
            // Both bounds.top and ascent are negative, so the ratio is positive: it is the share
            // of the ascent that the glyphs actually reach.
            sProportion = bounds.top / p.ascent();
        }
        // This is the pixels above the baseline the glyphs need; with a ratio of 0.7 and fm.top of
        // -40, need is 28.
        int need = (int) Math.ceil(sProportion * -fm.top);
        // If the descent can be kept and need still fits, keep bottom and descent and pull top and
        // ascent down.
        if (desiredHeight - fm.descent >= need) {
            fm.top = fm.bottom - desiredHeight;
            fm.ascent = fm.descent - desiredHeight;
        } else {
            // Otherwise, keep need above the baseline and give the rest of the height to the
            // descent.
            if (desiredHeight >= need) {
                fm.top = fm.ascent = -need;
                fm.bottom = fm.descent = fm.top + desiredHeight;
            } else {
                // If even need does not fit, give the whole height above the baseline and none
                // below it.
                fm.top = fm.ascent = -desiredHeight;
                fm.descent = fm.bottom = 0;
            }
        }
    }
}
