/*
 * Touch listener that hides any error popup on every touch of its view. Returning false leaves the
 * touch unconsumed, so scrolling and clicks still proceed.
 */
package com.calmedor.android.app.ui;

import android.view.MotionEvent;
import android.view.View;

class ChatListFragment$2 implements View.OnTouchListener {
	final ChatListFragment fragment;

	ChatListFragment$2(ChatListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		fragment.mErrorPopupManager.hidePopupIfNeeded();
		return false;
	}
}
