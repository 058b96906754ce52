package com.yandex.metrica.impl;

/**
 * Class returned application states names.
 * 
 */
public class AppStateNames {

	/**
	 * Returns the label of the ServiceInfoParser entry for the given code.
	 */
	public static String getStateName(final int state) {
		return ServiceInfoParser.fromCode(state).label;
	}
	
}
