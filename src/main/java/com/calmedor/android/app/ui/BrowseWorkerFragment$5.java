/*
 * Gson type token that keeps the full generic type BaseResponse<JsonElement>, so a response body
 * can be parsed with its type argument intact.
 */
package com.calmedor.android.app.ui;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.model.BaseResponse;

class BrowseWorkerFragment$5 extends TypeToken<BaseResponse<JsonElement>> {
	final BrowseWorkerFragment fragment;
	BrowseWorkerFragment$5(BrowseWorkerFragment fragment1) {
		super();
		fragment = fragment1;
	}
}
