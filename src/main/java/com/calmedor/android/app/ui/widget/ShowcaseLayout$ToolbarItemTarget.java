/*
 * View target whose view is looked up inside a given Toolbar instead of the whole activity. The
 * two public constructors search the toolbar and throw NullPointerException when no view is found.
 * The private constructors only forward to the parent class.
 */
package com.calmedor.android.app.ui.widget;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class ShowcaseLayout$ToolbarItemTarget extends ShowcaseLayout$ViewTarget {
    private ShowcaseLayout$ToolbarItemTarget(int id, @NonNull View view, CharSequence title, CharSequence message) {
        super(id, view, title, message);
    }

    private ShowcaseLayout$ToolbarItemTarget(@IdRes int id, @NonNull Activity activity, CharSequence title, CharSequence message) {
        super(id, activity, title, message);
    }

    private ShowcaseLayout$ToolbarItemTarget(int id, @IdRes int viewId, @NonNull Activity activity, CharSequence title, CharSequence message) {
        super(id, viewId, activity, title, message);
    }

    public ShowcaseLayout$ToolbarItemTarget(@IdRes int id, Toolbar toolbar, CharSequence title, CharSequence message) {
        // In this form the target id doubles as the view id searched for.
        this(id, (View) toolbar.findViewById(id), title, message);
        // mViewReference is null only when the lookup returned null, because the parent
        // constructor wraps any non-null view.
        if (this.mViewReference == null)
            throw new NullPointerException("Can't find toolbar item with id = " + id);

    }

    public ShowcaseLayout$ToolbarItemTarget(int id, @IdRes int viewId, Toolbar toolbar, CharSequence title, CharSequence message) {
        // Here the target id and the looked-up view id are separate, so the message reports
        // viewId.
        this(id, (View) toolbar.findViewById(viewId), title, message);
        if (this.mViewReference == null)
            throw new NullPointerException("Can't find toolbar item with id = " + viewId);

    }
}
