/*
 * Lets callers read, set and observe a view's vertical scroll value.
 */
package com.calmedor.android.app.ui.widget;

public interface Scrollable {
    int getScrollValue();
    void scrollToValue(int yValue);
    void setOnScrollListener(OnScrollListener listener);
}
