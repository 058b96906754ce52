/*
 * Click listener that opens the get-more dialog in the fragment's activity, passing true as its
 * second argument.
 */
package com.calmedor.android.app.ui;

import android.view.View;

import com.calmedor.android.app.util.UIUtils;

class ChatListFragment$4 implements View.OnClickListener {
	final ChatListFragment fragment;

	ChatListFragment$4(ChatListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		UIUtils.showGetMoreDialog(fragment.getActivity(), true);
	}
}
