/*
 * Target backed by a real view whose geometry is read live on each call. Focus, radius and bounds
 * come from the view's current window position and size. The view is held through a WeakReference,
 * so the target does not keep it from being collected. Once it is gone, the getters return NONE's
 * values. The activity constructors look the view up by id and throw NullPointerException if it
 * isn't found.
 */
package com.calmedor.android.app.ui.widget;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.ref.WeakReference;

public class ShowcaseLayout$ViewTarget implements ShowcaseLayout$Target {
    protected final int mId;
    protected final CharSequence mMessage;
    protected final CharSequence mTitle;
    protected final WeakReference<View> mViewReference;

    public ShowcaseLayout$ViewTarget(int id, View view, CharSequence title, CharSequence message) {
        // A null view is stored as a null reference rather than a WeakReference to null, which is
        // what the id constructors test.
        if (view != null)
            this.mViewReference = new WeakReference<>(view);
        else
            this.mViewReference = null;
        this.mId = id;
        this.mTitle = title;
        this.mMessage = message;
    }

    public ShowcaseLayout$ViewTarget(int id, @IdRes int viewId, @NonNull Activity activity, CharSequence title, CharSequence message) {
        this(id, activity.findViewById(viewId), title, message);
        if (this.mViewReference == null) {
            throw new NullPointerException("Can't find view with id = " + viewId);
        }
    }

    /**
     * The same id serves as both the target id and the view id to find.
     */
    public ShowcaseLayout$ViewTarget(@IdRes int id, @NonNull Activity activity, CharSequence title, CharSequence message) {
        this(id, activity.findViewById(id), title, message);
        if (this.mViewReference == null)
            throw new NullPointerException("Can't find view with id = " + id);
    }

    public int getId() {
        return this.mId;
    }

    public PointF getFocus() {
        if (this.mViewReference != null) {
            View view = this.mViewReference.get();
            if (view != null) {
                int[] location = new int[2];
                view.getLocationInWindow(location);
                // Centre of the view in window coordinates; e.g. a 100x40 view at (20, 60) gives
                // focus (70, 80).
                float focusX = location[0] + 0.5F * view.getWidth();
                float focusY = location[1] + 0.5F * view.getHeight();
                return new PointF(focusX, focusY);
            }
        }
        return NONE.getFocus();
    }

    public float getRadius() {
        if (this.mViewReference != null) {
            View view = this.mViewReference.get();
            // Half the larger side, so the circle reaches both ends of the longer dimension: a
            // 100x40 view gives 50.
            if (view != null)
                return 0.5F * Math.max(view.getWidth(), view.getHeight());
        }
        return NONE.getRadius();
    }

    public Rect getBounds() {
        if (this.mViewReference != null) {
            View view = this.mViewReference.get();
            if (view != null) {
                int[] location = new int[2];
                view.getLocationInWindow(location);
                // Window coordinates, the same origin getFocus uses, so bounds and focus line up.
                return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            }
        }
        return NONE.getBounds();
    }

    public CharSequence getMessage() {
        return this.mMessage;
    }

    public CharSequence getTitle() {
        return this.mTitle;
    }
}
