/*
 * Migration step that clears the stored identifiers when a saved install id exists but the
 * provider store has no serial for it. Without a saved install id, nothing is changed.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.text.TextUtils;

import com.yandex.metrica.impl.ob.PreferenceStorage;

class StaleIdCleanup implements Migration {

	@Override
	public void apply(Context context) {
		String installId = new PreferenceStorage(context).getInstallId(null);
		if (!TextUtils.isEmpty(installId)) {
			String serial = ProviderStore.INSTANCE.readSerial(context, installId);
			if (TextUtils.isEmpty(serial)) {
				PreferenceStorage.clearIdentifiers(context);
			}
		}
	}
	
}
