/*
 * Content observer that forces the fragment's chat-list loader to reload on each change
 * notification, unless the fragment is detached.
 */
package com.calmedor.android.app.ui;

import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.content.Loader;

import com.calmedor.android.app.util.LogUtils;

class ChatListFragment$1 extends ContentObserver {
	final ChatListFragment fragment;

	ChatListFragment$1(ChatListFragment fragment, Handler handler) {
		super(handler);
		this.fragment = fragment;
	}

	@Override
	public void onChange(boolean selfChange) {
		LogUtils.dt("ChatListFragment",
				(new StringBuilder())
						.append("onChange: isAdded = ")
						.append(fragment.isAdded())
						.toString());
		if (fragment.isDetached())
			return;
		// Any exception from the loader manager or the reload is swallowed, so a late notification
		// cannot crash the app.
		try {
			// chat list cursor loader
			Loader loader = fragment.getLoaderManager().getLoader(10);
			// getLoader returns null when no loader with id 10 has been started, and then nothing
			// is reloaded.
			if (loader != null)
				loader.forceLoad();
		} catch (Exception exception) {
			return;
		}
	}
}
