/*
 * Joins map entries into key=value pairs separated by "&", URI-encoding only the values when
 * asked; keys are never encoded.
 */
package com.vk.sdk.util;

import android.net.Uri;
import android.text.TextUtils;

import com.vk.sdk.api.model.VKAttachments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QueryBuilder {

	public static String join(Collection<?> collection, String delimiter) {
		return TextUtils.join(delimiter, collection);
	}

	public static String toQueryString(Map<String, ?> params, boolean encode) {
		List<String> pairs = new ArrayList<>(params.size());
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			Object value = entry.getValue();
			// VKAttachments values are turned into their attachment string first.
			if (value instanceof VKAttachments) {
				value = ((VKAttachments) value).toAttachmentsString();
			}
			// A null value becomes the text "null", and pairs follow the map's iteration order.
			String str = encode ? Uri.encode(String.valueOf(value)) : String.valueOf(value);
			pairs.add(String.format("%s=%s", entry.getKey(), str));
		}
		return join(pairs, "&");
	}

	public static String buildQueryString(Map<String, ?> params) {
		return toQueryString(params, false);
	}
}
