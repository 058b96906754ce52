package com.calmedor.android.app.ui.widget;

/**
 * Lets posted runnables detect that the view was detached and reattached since they were
 * scheduled.
 */
class SwipeStackView$WindowRunnnable {
	
	private int mOriginalAttachCount;
	
	final SwipeStackView swipeStackView;
	
	SwipeStackView$WindowRunnnable(SwipeStackView swipeStackView) {
		this.swipeStackView = swipeStackView;
	}

	public void rememberWindowAttachCount() {
		mOriginalAttachCount = swipeStackView.getWindowAttachCount();
    }

    public boolean sameWindow() {
        // The attach count changes on each new attachment, so a mismatch means a different window
        // session.
        return swipeStackView.getWindowAttachCount() == mOriginalAttachCount;
    }
	
}
