/*
 * Upper-cases displayed text using the locale read from the context at construction, and can be
 * switched off to pass text through unchanged.
 */
package com.calmedor.android.app.ui.text;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.Locale;

public class AllCapsTransformationMethod implements TransformationMethod {

    private final Locale mLocale;
    private boolean mEnabled = true;

    public AllCapsTransformationMethod(Context context) {
        mLocale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // A null source stays null; when disabled, the source reference is returned as given.
        return mEnabled ? source != null ? source.toString().toUpperCase(mLocale) : null : source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }

    @Override
    public void setLengthChangesAllowed(boolean allowLengthChanges) {
        // Passing false disables upper-casing.
        mEnabled = allowLengthChanges;
    }
}
