package com.calmedor.android.app.ui.text;

import android.graphics.Rect;
import android.view.View;

/**
 * A {@link android.text.method.TransformationMethod} that can also be told
 * whether length changes are allowed.
 */
public interface TransformationMethod extends android.text.method.TransformationMethod {
    /**
     * Returns the displayed text for the given input text.
     *
     * @param source The input text that is to be transformed.
     * @param view The view whose text is being transformed.
     *
     * @return Returns the text that should be displayed.
     */
    @Override
    CharSequence getTransformation(CharSequence source, View view);

    /**
     * This method is called when the focus has changed in a TextView that
     * is using this transformation method.
     *
     * @param view The {@link View} whose focus changed.
     * @param sourceText The text being edited.
     * @param focused  True if view now has focus;
     * false if it has lost focus.
     * @param direction the direction focus has moved when requestFocus()
     *     is called to give it focus.
     * @param previouslyFocusedRect The rectangle (in the TextView's coordinates)
     *     that the focus had, if known.
     *
     */
    @Override
    void onFocusChanged(View view, CharSequence sourceText, boolean focused,
            int direction, Rect previouslyFocusedRect);

        /**
         * Sets whether changes to the text length are allowed.
         */
        public void setLengthChangesAllowed(boolean allowLengthChanges);
}
