/*
 * Converts a smoking answer between a numeric code, a stored key and a localized resource label;
 * getText and getValue(Context, String) map between keys and labels.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Smoking extends BaseProperty {
	private Smoking() {}
	
	public static final String NO = "no";
	public static final String ANTI = "anti";
	public static final String YES = "yes";
	
	/**
	 * Code 1 is no, 2 is anti and 3 is yes; other codes give "none", so 0 does not mean no.
	 */
	public static String getValue(int smoking) {
		switch(smoking) {
			case 1:
				return NO;
			case 2:
				return ANTI;
			case 3:
				return YES;
			default:
				return "none";
		}	
	}
	
	/**
	 * Unknown or empty keys give null.
	 */
	public static String getText(Context context, String smoking) {
		return !TextUtils.isEmpty(smoking)
				? smoking.equals(NO) 
					? context.getString(R.string.smoking_no) 
							: smoking.equals(ANTI)
								? context.getString(R.string.smoking_anti) 
									: smoking.equals(YES)
										? context.getString(R.string.smoking_yes) : null
				: null;
	}
	
	/**
	 * Unmatched or empty text gives "none", the same fallback as getValue(int).
	 */
	public static String getValue(Context context, String text) {
		return !TextUtils.isEmpty(text) 
				? text.equals(context.getString(R.string.smoking_no)) 
					? NO 
							: text.equals(context.getString(R.string.smoking_anti))
								? ANTI 
									: text.equals(context.getString(R.string.smoking_yes))
										? YES : "none"
				: "none";
	}
}
