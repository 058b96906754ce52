/*
 * Declares an empty class marked with the Honeycomb target API; it has no members.
 */
package com.calmedor.android.app.ui.view;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SwipeDismissListViewTouchListener {
}
