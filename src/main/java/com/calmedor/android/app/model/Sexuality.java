/*
 * Converts a sexuality between a numeric code, a stored key and a localized resource label;
 * getValue(int) yields keys, getText yields labels, and getValue(Context, String) turns a label
 * back into its key. The OPEN key is the string open-minded, not open.
 */
package com.calmedor.android.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calmedor.android.app.R;

public class Sexuality extends BaseProperty {	
	private Sexuality() {}
	
	public static final String GAY = "gay";
	public static final String OPEN = "open-minded";
	public static final String STRAIGHT = "straight";
	public static final String BISEXUAL = "bisexual";
	
	/**
	 * Codes 1 to 4 map in order to gay, open-minded, straight and bisexual; 5 or 0 give "none".
	 */
	public static String getValue(int sexuality) {
		switch(sexuality) {
			case 1:
				return GAY;
			case 2:
				return OPEN;
			case 3:
				return STRAIGHT;
			case 4:
				return BISEXUAL;
			default:
				return "none";
		}	
	}
	
	/**
	 * Unmatched keys, including "none", give null.
	 */
	public static String getText(Context context, String sexuality) {
		return !TextUtils.isEmpty(sexuality)
				? sexuality.equals(GAY) 
					? context.getString(R.string.sexuality_gay) 
							: sexuality.equals(OPEN)
								? context.getString(R.string.sexuality_open) 
									: sexuality.equals(STRAIGHT)
										? context.getString(R.string.sexuality_straight) 
												: sexuality.equals(BISEXUAL)
													? context.getString(R.string.sexuality_bisexual) : null
				: null;
	}
	
	/**
	 * The label must equal a resource string exactly; otherwise the result is "none".
	 */
	public static String getValue(Context context, String text) {
		return !TextUtils.isEmpty(text) 
				? text.equals(context.getString(R.string.sexuality_gay)) 
					? GAY 
							: text.equals(context.getString(R.string.sexuality_open))
								? OPEN 
									: text.equals(context.getString(R.string.sexuality_straight))
										? STRAIGHT
												: text.equals(context.getString(R.string.sexuality_bisexual))
													? BISEXUAL : "none"
				: "none";
	}
}
