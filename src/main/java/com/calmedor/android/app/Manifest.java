/*
 * Holds custom permission name strings, nested under permission like Android's generated Manifest
 * class.
 */
package com.calmedor.android.app;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.calmedor.android.app.permission.C2D_MESSAGE";
		public static final String WRITE_MESSENGER = "com.calmedor.android.app.permission.WRITE_MESSENGER";
	}
}
