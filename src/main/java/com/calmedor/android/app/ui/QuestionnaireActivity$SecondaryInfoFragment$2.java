package com.calmedor.android.app.ui;

import android.support.v4.view.ViewPager;

class QuestionnaireActivity$SecondaryInfoFragment$2 extends ViewPager.SimpleOnPageChangeListener {
    final QuestionnaireActivity.SecondaryInfoFragment this$0;

    QuestionnaireActivity$SecondaryInfoFragment$2(final QuestionnaireActivity.SecondaryInfoFragment this$0) {
        this.this$0 = this$0;
    }

    public void onPageSelected(final int mCurrentItem) {
        // Saved first, so any read of mCurrentItem during the refresh sees the new page.
        this.this$0.mCurrentItem = mCurrentItem;
        this.this$0.updatePhotoInfoViews(mCurrentItem);
    }
}
