/*
 * Returns the SDK version, adding a zero when it has one decimal digit.
 */
package com.yandex.metrica.impl;

public class SdkVersion {
	public static String getVersion() {
		String version = "2.30";
		// For "2.30", 4 - 1 = 3 keeps it as is; "2.3" gives 3 - 1 = 2 and becomes "2.30".
		return 3 <= version.length() - version.indexOf('.') ? version : version + "0";
	}
}
