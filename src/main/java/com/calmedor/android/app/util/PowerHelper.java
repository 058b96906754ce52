/*
 * Static power-state queries that ignore their arguments, answering false to both checks and zero
 * for the time.
 */
package com.calmedor.android.app.util;

import android.content.Context;

public class PowerHelper {

	public static boolean isPowered() {
		return false;
	}

	public static boolean isNeedPower(Context context) {
		return false;
	}

	/**
	 * Stores nothing, so getPoweredTime still returns zero after any call.
	 */
	public static void putPoweredTime(Context context, long time) {
	}

	public static long getPoweredTime(Context context) {
		return 0;
	}

}
