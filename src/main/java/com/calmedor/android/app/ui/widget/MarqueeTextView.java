/*
 * Single-line text view whose overflowing text scrolls as a marquee without real focus. It always
 * reports itself focused and passes on only focus gains, so the marquee keeps running while other
 * views hold focus.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// When the layout sets no repeat limit, this switches to repeating forever while keeping
			// any limit set in the layout.
			if (attrs == null || attrs.getAttributeValue(
					"http://schemas.android.com/apk/res/android", "marqueeRepeatLimit") == null)
				setMarqueeRepeatLimit(-1);
		}
		setSingleLine(true);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// A loss of focus is dropped, so the superclass never sees this view as unfocused and the
		// marquee keeps going.
		if (focused)
			super.onFocusChanged(true, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused)
			super.onWindowFocusChanged(true);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
