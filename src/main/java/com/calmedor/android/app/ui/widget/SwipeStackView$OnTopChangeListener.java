package com.calmedor.android.app.ui.widget;

import android.view.View;
import android.widget.AdapterView;

/**
 * onTopChanged reports the new top item. The two out callbacks describe the item that left, so
 * their position and id refer to it rather than the new top.
 */
public interface SwipeStackView$OnTopChangeListener {
	/**
     * Callback method to be invoked when the top item of an adapter view has
     * been changed.
     * @param parent The adapter view where the new top selection is
     *        now contained
     * @param view The view that is currently the top item of the AdapterView.
     * @param position The position of the top view in the adapter.
     * @param id The row id of the top item.
     */
	void onTopChanged(AdapterView<?> parent, View view, int position, long id);

    /**
     * Callback method to be invoked when the top item of an SwipeStackView has
     * been swiped out toward left.
     * @param parent The SwipeStackView that the callbacks will be associated with.
     * @param position The position of the top item of the SwipeStackView before swipe out.
     * @param topLeftOut The row id of the top item before swipe out. 
     */
	void onTopLeftOut(AdapterView<?> parent, int position, long topLeftOut);

    /**
     * Callback method to be invoked when the top item of an SwipeStackView has
     * been swiped out toward right.
     * @param parent The SwipeStackView that the callbacks will be associated with.
     * @param position The position of the top item of the SwipeStackView before swipe out.
     * @param topRightOut The row id of the top item before swipe out.
     */
	void onTopRightOut(AdapterView<?> parent, int position, long topRightOut);
}
