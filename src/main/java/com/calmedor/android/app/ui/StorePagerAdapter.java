/*
 * Supplies the store's pages to a ViewPager: one-time purchases, then the kind 1 subscription,
 * then the kind 2 subscription. When PowerHelper reports the app as powered, the count drops to
 * two and position 1 falls through to the kind 2 case, so the kind 1 page disappears. A map keyed
 * by position tracks the fragments that are currently attached; when the activity already has its
 * inventory, each attached StoreFragment is given its SKU collection.
 */
package com.calmedor.android.app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PowerHelper;

import java.util.HashMap;
import java.util.Map;

class StorePagerAdapter extends FragmentPagerAdapter {
    final StoreActivity activity;

    /**
     * Holds only pages between instantiateItem and destroyItem, so getFragment returns null for a
     * page that is not attached.
     */
    private final Map<Integer, Fragment> mPageReferenceMap
            = new HashMap<>();

    public StorePagerAdapter(StoreActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
	public Fragment getItem(int position) {
        BaseFragment f = null;

        switch (position) {
            case 0:
                f = StoreFragment.getInstance("inapp");
                break;
            case 1:
                // There is no break when powered: control falls into case 2, and position 1 then
                // shows the kind 2 page. Positions outside 0 to 2 return null.
                if (!PowerHelper.isPowered()) {
                    f = StoreFragment.getInstance("subs", 1);
                    break;
                }
            case 2:
                f = StoreFragment.getInstance("subs", 2);
                break;
        }

        if (f !=  null) {
            f.applyWindowsInset(activity.mInsetBottom);
            mPageReferenceMap.put(position, f);

        }

        return f;
	}

	@Override
	public int getCount() {
		return !PowerHelper.isPowered() ? 3 : 2;
	}

    @Override
	public CharSequence getPageTitle(int position) {
        String title = "";

        switch (position) {
            case 0:
                title = activity.getString(R.string.title_in_app_purchases);
                break;
            case 1:
                // Mirrors the fall-through in getItem, so the titles always match the pages shown.
                if (!PowerHelper.isPowered()) {
                    title = activity.getString(R.string.title_no_ads);
                    break;
                }
            case 2:
                title = activity.getString(R.string.title_donate);
                break;

        }

        return title;
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        LogUtils.dt(StoreActivity.TAG, "destroyItem(" + position + ")");
        mPageReferenceMap.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored by the fragment manager without calling
        // getItem, so the map is filled here as well.
        Object object = super.instantiateItem(container, position);
        LogUtils.dt(StoreActivity.TAG, "instantiateItem(" + position + ")");

        mPageReferenceMap.put(position, (Fragment) object);
        if (activity.isInventoryReceived()) {
            updateItem(object);
        }

        return object;
    }

    /**
     * Called for each page on notifyDataSetChanged; every page gets a fresh SKU collection, while
     * the superclass result keeps the pages in place.
     */
    @Override
    public int getItemPosition(Object object)
    {
        LogUtils.dt(StoreActivity.TAG, "getItemPosition: object = " + object);

        updateItem(object);

        return super.getItemPosition(object);
    }

    private void updateItem(Object object) {
        LogUtils.dt(StoreActivity.TAG, "updateItem: object = " + object);

        if (object instanceof StoreFragment) {
            final StoreFragment fragment = ((StoreFragment) object);

            fragment.updateSkuCollection(activity.getSkuCollection(fragment.getItemType(), fragment.getSubsKind()));
        }
    }

    public Fragment getFragment(int position)
    {
        LogUtils.dt(StoreActivity.TAG, "getFragment(" + position + "): mPageReferenceMap = "
                + mPageReferenceMap);
        return mPageReferenceMap.get(position);
    }
}
