/*
 * Measures as an ordinary TextView. When the last line comes out ellipsized, it allows up to two
 * lines, takes its text size and colour from the medium text appearance, and measures again so the
 * wrapped title gets the height it needs.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.calmedor.android.app.R;

public class DialogTitle extends TextView {

    public DialogTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialogTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogTitle(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final Layout layout = getLayout();
        if (layout != null) {
            final int lineCount = layout.getLineCount();
            if (lineCount > 0) {
                // A positive ellipsis count on the last line means text was cut off at the current
                // settings.
                final int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                if (ellipsisCount > 0) {
                    setSingleLine(false);
                    setMaxLines(2);

                    final TypedArray a = getContext().obtainStyledAttributes(null, R.styleable.TextAppearance,
                            android.R.attr.textAppearanceMedium, android.R.style.TextAppearance_Medium);

                    // index 0: text size
                    final int textSize = a.getDimensionPixelSize(0,
                            (int) (20 * getResources().getDisplayMetrics().density));

                    // index 3: text color
                    final int textColor = a.getColor(3, -1);

                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    setTextColor(textColor);

                    a.recycle();

                    // A second measure is needed because the line limit and the text size changed
                    // after the first pass.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

}
