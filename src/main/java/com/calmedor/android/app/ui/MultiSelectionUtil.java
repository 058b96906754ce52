/*
 * Static entry point that attaches a multi-selection controller to a list view by delegating to
 * the controller's attach method.
 */
package com.calmedor.android.app.ui;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

public class MultiSelectionUtil {
    public static MultiSelectionUtil$Controller attachMultiSelectionController(ListView listView, AppCompatActivity activity, MultiSelectionUtil$MultiChoiceModeListener modeListener) {
        return MultiSelectionUtil$Controller.attach(listView, activity, modeListener);
    }
}
