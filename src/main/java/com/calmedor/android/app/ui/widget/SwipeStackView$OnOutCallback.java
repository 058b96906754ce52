package com.calmedor.android.app.ui.widget;

import android.widget.AdapterView;

/**
 * Each method returns whether the top item may leave that way. The long is the top item's row id.
 */
public interface SwipeStackView$OnOutCallback {
	
	/**
     * Callback method to be invoked when the top item of an SwipeStackView can swiped out toward left.
     * @param parent The SwipeStackView where the topLeftOut occurred.
     */
    boolean canLeftOut(AdapterView<?> parent, int scrollStarted, long topLeftOut);

    /**
     * Callback method to be invoked when the top item of an SwipeStackView can swiped out toward right.
     * @param parent The SwipeStackView where the topRightOut occurred.
     */
    boolean canRightOut(AdapterView<?> parent, int scrollStarted, long topLeftOut);
    
}
