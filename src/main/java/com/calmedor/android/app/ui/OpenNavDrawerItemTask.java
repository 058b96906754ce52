/*
 * Defers opening the drawer item at the stored position until run, calling the same activity
 * method as OpenNavDrawerItemRunnable.
 */
package com.calmedor.android.app.ui;

class OpenNavDrawerItemTask implements Runnable {
    final BaseActivity activity;
    final int position;

    OpenNavDrawerItemTask(BaseActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        activity.openNavDrawerItem(position);
    }
}
