/*
 * Host callbacks: drawer open state and selected item index.
 */
package com.calmedor.android.app.ui;

public interface DrawerMenuFragment$DrawerMenuCallbacks {

    public abstract boolean isDrawerMenuOpened();

    public abstract void onDrawerMenuItemSelected(int i);
}
