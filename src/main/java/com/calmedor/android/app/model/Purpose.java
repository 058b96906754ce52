/*
 * Converts a purpose between a numeric code, a stored key and a localized resource label;
 * getValue(int) yields keys, getText yields labels, and getValue(Context, String) turns a label
 * back into its key.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Purpose extends BaseProperty {	
	private Purpose() {}
	
	public static final String FRIENDS = "friends";
	public static final String CHAT = "chat";
	public static final String DATE = "date";
	
	/**
	 * Any code other than 1 to 3, such as 0, gives the literal "none", never null.
	 */
	public static String getValue(int purpose) {
		switch(purpose) {
			case 1:
				return FRIENDS;
			case 2:
				return CHAT;
			case 3:
				return DATE;
			default:
				return "none";
		}	
	}
	
	/**
	 * Null, empty or unknown keys, including "none", give null.
	 */
	public static String getText(Context context, String purpose) {
		return !TextUtils.isEmpty(purpose)
				? purpose.equals(FRIENDS) 
					? context.getString(R.string.purpose_friends) 
							: purpose.equals(CHAT)
								? context.getString(R.string.purpose_chat) 
									: purpose.equals(DATE)
										? context.getString(R.string.purpose_date) : null
				: null;
	}
	
	/**
	 * The label must match exactly; unknown text gives "none".
	 */
	public static String getValue(Context context, String text) {
		return !TextUtils.isEmpty(text)
				? text.equals(context.getString(R.string.purpose_friends)) 
					? FRIENDS 
							: text.equals(context.getString(R.string.purpose_chat))
								? CHAT 
									: text.equals(context.getString(R.string.purpose_date))
										? DATE : "none"
				: "none";
	}
}
