package com.calmedor.android.app.ui;

import com.google.a.w;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

/**
 * Gson TypeToken subclass that keeps the generic type BaseResponse<w> at runtime.
 */
class BrowseWorkerFragment$5 extends TypeToken<BaseResponse<w>> {
	final BrowseWorkerFragment fragment;
	BrowseWorkerFragment$5(BrowseWorkerFragment fragment1) {
		super();
		fragment = fragment1;
	}
}
