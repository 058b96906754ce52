/*
 * Supplies the questionnaire pager's pages, picking which info fragments appear and in what order
 * from the intent's main-info flag and the activity's mIsMainInfoFilled field. getItem builds each
 * fragment and hands it the activity's bottom inset; instantiateItem and destroyItem keep a
 * position-to-fragment map matching the attached pages, which getFragment reads.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

class QuestionnaireActivity$ViewPagerAdapter extends FragmentPagerAdapter {

	final QuestionnaireActivity activity;

	/**
	 * Fragments keyed by page position; destroyItem removes entries, so getFragment returns null
	 * for pages not attached.
	 */
	private final Map<Integer, Fragment> mPageReferenceMap = new HashMap<>();

	public QuestionnaireActivity$ViewPagerAdapter(QuestionnaireActivity activity, FragmentManager fragmentManager) {
		super(fragmentManager);
		this.activity = activity;
	}

	@Override
	public Fragment getItem(int position) {
		BaseFragment fragment = null;
		switch (position) {
		case 0:
			if (activity.getIntent().getBooleanExtra("extra_is_main_info_needed", false)) {
				fragment = new QuestionnaireActivity$MainInfoFragment();
			} else {
				fragment = new QuestionnaireActivity$SecondaryInfoFragment();
			}
			break;
		case 1:
			if (activity.getIntent().getBooleanExtra("extra_is_main_info_needed", false)) {
				fragment = new QuestionnaireActivity$SecondaryInfoFragment();
			} else {
				fragment = new QuestionnaireActivity$TertiaryInfoFragment();
			}
			break;
		case 2:
			fragment = new QuestionnaireActivity$TertiaryInfoFragment();
			break;
		}

		if (fragment != null) {
			fragment.applyWindowsInset(activity.mInsetBottom);
			mPageReferenceMap.put(position, fragment);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		if (activity.getIntent().getBooleanExtra("extra_is_main_info_needed", false)) {
			// With the flag set, only the main page shows until main info is filled, then main,
			// secondary and tertiary; without it, secondary and tertiary.
			return activity.mIsMainInfoFilled ? 3 : 1;
		}

		return 2;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mPageReferenceMap.remove(Integer.valueOf(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The manager may hand back an existing fragment without calling getItem, so the map is
		// refreshed here.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mPageReferenceMap.put(Integer.valueOf(position), fragment);
		return fragment;
	}

	public Fragment getFragment(int key) {
		return mPageReferenceMap.get(Integer.valueOf(key));
	}

}
