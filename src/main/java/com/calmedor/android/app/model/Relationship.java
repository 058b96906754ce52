/*
 * Converts a relationship status between a numeric code, a stored key and a localized resource
 * label; getValue(int) yields keys, getText yields labels, and getValue(Context, String) turns a
 * label back into its key.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Relationship extends BaseProperty {
	private Relationship() {}
	
	public static final String SINGLE = "single";
	public static final String TAKEN = "taken";
	public static final String OPEN = "open";
	
	/**
	 * Codes 1, 2 and 3 give single, taken and open; any other code gives the literal "none".
	 */
	public static String getValue(int relationship) {
		switch(relationship) {
			case 1:
				return SINGLE;
			case 2:
				return TAKEN;
			case 3:
				return OPEN;
			default:
				return "none";
		}	
	}
	
	/**
	 * Null, empty or unknown keys, including "none", give null rather than a label.
	 */
	public static String getText(Context context, String relationship) {
		return !TextUtils.isEmpty(relationship)
				? relationship.equals(SINGLE) 
					? context.getString(R.string.relationship_single) 
							: relationship.equals(TAKEN)
								? context.getString(R.string.relationship_taken) 
									: relationship.equals(OPEN)
										? context.getString(R.string.relationship_open) : null
				: null;
	}
	
	public static String getValue(Context context, String text) {
		return !TextUtils.isEmpty(text) 
				? text.equals(context.getString(R.string.relationship_single)) 
					? SINGLE 
							: text.equals(context.getString(R.string.relationship_taken))
								? TAKEN 
									: text.equals(context.getString(R.string.relationship_open))
										? OPEN : "none"
				: "none";
	}
}
