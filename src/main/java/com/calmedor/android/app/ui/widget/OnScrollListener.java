package com.calmedor.android.app.ui.widget;

/**
 * Direction values passed to onScrollDirectionChanged are 1 when scrollY grows and -1 when it
 * shrinks.
 */
public interface OnScrollListener {

	/**
	 * Called when the list is scrolled.
	 * 
	 * @param scrollX
	 */
	void onScrollChanged(int scrollX, int scrollY);

	/**
	 * Called when the user starts a motion event (for ex. touching the list is
	 * a motion event).
	 */
	void onDownMotionEvent();

	/**
	 * Called when the users motion event ends (for ex. releasing touching the
	 * list views is a motion event).
	 */
	void onUpOrCancelMotionEvent();

	/**
	 * Called when the list or grid view scroll direction changed.
	 * 
	 * @param direction
	 */
	void onScrollDirectionChanged(int direction);

	/**
	 * No-op implementation, so callers override only the callbacks they need.
	 */
	static class SimpleOnScrollListener implements OnScrollListener {

		@Override
		public void onScrollChanged(final int scrollX, final int scrollY) {
		}

		@Override
		public void onDownMotionEvent() {

		}

		@Override
		public void onUpOrCancelMotionEvent() {

		}

		@Override
		public void onScrollDirectionChanged(final int direction) {
		}

	}

}
