package com.calmedor.android.app.ui.adapter;

/**
 * Contract for holders of a collection that can be emptied in one call.
 */
public interface Cleanable {
	/**
	 * Clear all items from collection
	 */
	void clearItems();
}
