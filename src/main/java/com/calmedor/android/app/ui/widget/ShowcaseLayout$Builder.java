/*
 * Gathers settings for a showcase view and then creates it. The constructor makes the showcase and
 * picks a default parent and insertion index from the activity. The setters override the parent,
 * or the ids of the title, message and action views. build passes the layout and those ids to
 * initContent, then adds the showcase to the chosen parent.
 */
package com.calmedor.android.app.ui.widget;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.ViewGroup;

public class ShowcaseLayout$Builder {
    private int mActionId = 16908313;
    private final Activity mActivity;
    private int mMessageId = 16908299;
    private ViewGroup mParent;
    private int mParentIndex;
    private final int mLayoutRes;
    private final ShowcaseLayout mShowcase;
    private int mTitleId = 16908310;

    public ShowcaseLayout$Builder(Activity activity, @LayoutRes int layoutRes) {
        this.mActivity = activity;
        this.mLayoutRes = layoutRes;
        this.mShowcase = new ShowcaseLayout(activity);
        this.mParent = ((ViewGroup) activity.findViewById(16908290));
        // Defaults to the current child count, so the index points just past the children present
        // when the builder is created.
        this.mParentIndex = this.mParent.getChildCount();
    }

    public ShowcaseLayout build() {
        // The id fields are read only here, so setters must be called before build; the id setters
        // return void and can't be chained.
        this.mShowcase.initContent(this.mLayoutRes, this.mTitleId, this.mMessageId, this.mActionId);
        this.mShowcase.addShowcaseView(this.mParent, this.mParentIndex);
        return this.mShowcase;
    }

    public ShowcaseLayout$Builder setParent(ViewGroup parent, int parentIndex) {
        this.mParent = parent;
        this.mParentIndex = parentIndex;
        return this;
    }

    public ShowcaseLayout$Builder useDecorViewAsParent() {
        this.mParent = ((ViewGroup) this.mActivity.getWindow().getDecorView());
        this.mParentIndex = -1;
        return this;
    }

    public void setTitleIdRes(@IdRes int titleId) {
        this.mTitleId = titleId;
    }

    public void setMessageIdRes(@IdRes int messageId) {
        this.mMessageId = messageId;
    }

    public void setActionIdRes(@IdRes int actionId) {
        this.mActionId = actionId;
    }
}
