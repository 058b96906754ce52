/*
 * A progress display with long max and progress, indeterminate mode, visibility and a detach hook.
 */
package com.calmedor.android.app.ui.widget;

public interface ProgressView {

	void setIndeterminate(boolean indeterminate);

	void setMax(long max);

	long getMax();

	void setProgress(long progress);

	void setVisibility(int visibility);

	void incrementProgressBy(long by);

	void onDetachedFromWindow();
}
