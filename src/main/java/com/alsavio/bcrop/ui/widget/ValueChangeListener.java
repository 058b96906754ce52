/*
 * Callback that receives a float value whenever it changes.
 */
package com.alsavio.bcrop.ui.widget;

public interface ValueChangeListener {

    void onValueChanged(float value);

}
