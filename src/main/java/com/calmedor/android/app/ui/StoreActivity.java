/*
 * Store screen with tabs over a ViewPager of StoreFragment pages: an "inapp" page and "subs" pages
 * of kind 1 and 2, whose count and order depend on FlavorHelper flags. While inventory has not
 * been received, or the SKU collection is null or empty, tabs and pager are hidden and an empty
 * view shows either a progress indicator or a not-available message. onUpdateUI calls
 * notifyDataSetChanged, which makes the adapter's getItemPosition push a fresh SKU collection into
 * each live page. Window insets are stored and applied to the toolbar, the empty view, the pager
 * margin and every live page, and pages created later get them in getItem. A config request is
 * queued when the user is not a guest and payment is not yet initialized.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.calmedor.android.app.R;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.widget.ShadowFrameLayout;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.Purchase;

public class StoreActivity extends InAppBaseActivity {

    // Debugging
    static final String TAG = LogUtils.makeLogTag("StoreActivity");

    public static final String ARG_PAGE = "arg_page";

    private TabLayout mSlidingTabs;
    private ViewPager mViewPager;
    private StorePagerAdapter mPagerAdapter;
    private ViewGroup mEmptyView;
    private ShadowFrameLayout mShadowFrameLayout;
    private int mActionBarHeight;
    private int mTabHeight;
    private int mInsetTop;
    int mInsetBottom;

    private class StorePagerAdapter extends FragmentPagerAdapter {

        /**
         * Position-to-fragment map of live pages, filled in getItem and instantiateItem and
         * cleared in destroyItem, so getFragment returns null for pages not currently
         * instantiated.
         */
        private final Map<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();

        public StorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            // In a premium build case 1 falls through to case 2, so its second page is subs kind
            // 2: premium gives 0 inapp and 1 subs kind 2, while the full set is 0 inapp, 1 subs
            // kind 1, 2 subs kind 2.
            switch (position) {
                case 0:
                    fragment = StoreFragment.getInstance("inapp");
                    break;

                case 1:
                    if (!FlavorHelper.isPremium()) {
                        fragment = StoreFragment.getInstance("subs", 1);
                        break;
                    }

                case 2:
                    fragment = StoreFragment.getInstance("subs", 2);
                    break;
            }

            if (fragment != null) {
                fragment.applyWindowsInset(mInsetTop, mInsetBottom);

                mPageReferenceMap.put(position, fragment);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Premium is checked first, so a build that is both premium and X still shows 2 pages;
            // X alone shows only the inapp page.
            return FlavorHelper.isPremium() ? 2 : FlavorHelper.isX() ? 1 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.profile_item_coins);

                case 1:
                    // Same fall-through as getItem, so a premium build's second tab is titled as
                    // the kind 2 page.
                    if (!FlavorHelper.isPremium()) {
                        return getString(R.string.main_menu_requests);
                    }

                case 2:
                    return getString(R.string.wannapower_title);

                default:
                    return "";
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);

            LogUtils.dt(TAG, "destroyItem(" + position + ")");
            mPageReferenceMap.remove(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // When the FragmentManager already holds the page, as after recreation, super returns
            // it without calling getItem, so the map must be filled here too.
            Object object = super.instantiateItem(container, position);

            LogUtils.dt(TAG, "instantiateItem(" + position + ")");
            mPageReferenceMap.put(position, (Fragment) object);

            // Pages created before inventory arrives are filled later through getItemPosition.
            if (isInventoryReceived()) {
                updateItem(object);
            }

            return object;
        }

        @Override
        public int getItemPosition(Object object) {
            LogUtils.dt(TAG, "getItemPosition: object = " + object);
            // notifyDataSetChanged calls this for each live page, making it the refresh hook;
            // super returns POSITION_UNCHANGED, so pages are updated rather than recreated.
            updateItem(object);

            return super.getItemPosition(object);
        }

        private void updateItem(Object object) {
            LogUtils.dt(TAG, "updateItem: object = " + object);
            if (object instanceof StoreFragment) {
                StoreFragment fragment = (StoreFragment)object;
                fragment.updateSkuCollection(getSkuCollection(
                        fragment.getItemType(), fragment.getSubsKind()));
                fragment.updateEmptyView(!isInventoryReceived());
            }
        }

        public Fragment getFragment(int key) {
            LogUtils.dt(TAG, "getFragment(" + key + "): "
                     + "mPageReferenceMap = " + mPageReferenceMap);
            return mPageReferenceMap.get(key);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        setupBackNavigation();

        mActionBarHeight = UIUtils.calculateActionBarSize(this);
        mTabHeight = getResources().getDimensionPixelSize(R.dimen.ab_tab_height);
        mShadowFrameLayout = (ShadowFrameLayout)findViewById(R.id.main_content);

        int progressSize = (int) getResources().getDimension(R.dimen.progress_size);

        LayoutInflater inflater = getLayoutInflater();
        mEmptyView = (ViewGroup)findViewById(android.R.id.empty);
        inflater.inflate(R.layout.empty_simple, mEmptyView, true);
        inflater.inflate(R.layout.empty_progress, mEmptyView, true);

        UIUtils.setupHeartBeatProgress(mEmptyView, progressSize);

        String text = getString(R.string.balance_store_not_available);
        int secondaryTextColor = UIUtils.fetchColor(this, android.R.attr.textColorSecondary);
        // Text from the first blank line to the end is drawn in the secondary text colour at
        // 14dip; with no blank line the whole message stays unstyled.
        int start = text.indexOf("\n\n");
        int end = text.length();
        Spannable spanned = new SpannableString(text);
        if (start >= 0) {
            spanned.setSpan(new ForegroundColorSpan(secondaryTextColor), start, end,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spanned.setSpan(new AbsoluteSizeSpan(14, true), start, end,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        final TextView message = (TextView) mEmptyView.findViewById(R.id.empty_text);
        message.setText(spanned);

        mPagerAdapter = new StorePagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);

        // Set margins for Pager according to calculated paddings
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mViewPager.getLayoutParams();
        // Places the pager below the action bar and tab strip; the top inset is added later in
        // applyWindowsInset.
        layoutParams.topMargin = mActionBarHeight + mTabHeight;
        mViewPager.setLayoutParams(layoutParams);

        mSlidingTabs = (TabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabs.setupWithViewPager(mViewPager);

        if (!PrefUtils.isAsGuest(this) && !Config.sPaymentInitialized) {
            Request getConfigRequest = Config.createGetConfigRequest(this);
            // Tagged with the base activity's mRequestTag before it is queued.
            getConfigRequest.setTag(mRequestTag);
            WMApi.getInstance().getRequestQueue().add(getConfigRequest);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        updateEmptyView();
        updateFragmentEmptyViews();

        Intent intent = getIntent();
        if (intent.hasExtra(ARG_PAGE)) {
            int pageIndex = intent.getIntExtra(ARG_PAGE, 0);
            // The extra is removed so that later resumes do not jump back to that page.
            intent.removeExtra(ARG_PAGE);
            mViewPager.setCurrentItem(pageIndex);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onSubscribed(final Purchase purchase) {
        SpannableString payload = new SpannableString("     ");
        ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_action_done_white);
        // The image span covers index 2 of five spaces, so the toast shows the drawable with two
        // spaces on each side.
        payload.setSpan(imageSpan, 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Toast.makeText(this, payload, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onUpdateUI() {
        if (mPagerAdapter != null) {
            // Leads to getItemPosition on every live page, which refreshes their SKU data and
            // empty views.
            mPagerAdapter.notifyDataSetChanged();
        }

        updateEmptyView();
    }

    @Override
    protected void applyWindowsInset(int insetTop, int insetBottom) {

        // Kept so pages created later in getItem receive the same insets.
        mInsetTop = insetTop;
        mInsetBottom = insetBottom;

        View toolbar = getActionBarToolbar();
        applyWindowsInsetToView(toolbar, insetTop, toolbar.getPaddingBottom());

        applyWindowsInsetToView(mEmptyView, mEmptyView.getPaddingTop(), insetBottom);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)mEmptyView.getLayoutParams();
        // E.g. action bar 56, tabs 48 and inset 24 give a margin of 128; layout params are set
        // only when the value changes, which avoids a relayout on repeated calls.
        if (layoutParams.topMargin != mActionBarHeight + mTabHeight + insetTop) {
            layoutParams.topMargin = mActionBarHeight + mTabHeight + insetTop;
            mEmptyView.setLayoutParams(layoutParams);
        }

        // Set margins for Pager according to calculated paddings
        layoutParams = (ViewGroup.MarginLayoutParams)mViewPager.getLayoutParams();
        if (layoutParams.topMargin != mActionBarHeight + mTabHeight + insetTop) {
            layoutParams.topMargin = mActionBarHeight + mTabHeight + insetTop;
            mViewPager.setLayoutParams(layoutParams);
        }

        if (mPagerAdapter != null) {
            // Pages not currently instantiated give null and fail the instanceof check, so they
            // are skipped.
            for (int i = 0, size = mPagerAdapter.getCount(); i < size; i++) {
                Fragment fragment = mPagerAdapter.getFragment(i);
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).applyWindowsInset(insetTop, insetBottom);
                }
            }
        }
    }

    private void updateEmptyView() {

        // The empty state is used when there are no SKUs or inventory is still pending; the shadow
        // then sits under the action bar only, since the tabs are hidden.
        if ((getSkuCollection() == null) || (getSkuCollection().size() == 0) ||
                !isInventoryReceived()) {

            mSlidingTabs.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mShadowFrameLayout.setShadowTopOffset(mActionBarHeight);

            // Pending inventory shows the progress layout; received but empty inventory shows the
            // not-available message.
            if (!isInventoryReceived()) {
                mEmptyView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
                mEmptyView.findViewById(R.id.empty_progress_layout).setVisibility(View.VISIBLE);
            } else {
                mEmptyView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                mEmptyView.findViewById(R.id.empty_progress_layout).setVisibility(View.GONE);
            }
        } else {
            mSlidingTabs.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mShadowFrameLayout.setShadowTopOffset(mActionBarHeight + mTabHeight);
        }
    }

    /**
     * Tells each live StoreFragment whether inventory is still pending so it can show its own
     * empty view.
     */
    private void updateFragmentEmptyViews() {
        if (mPagerAdapter != null) {
            for (int i = 0, size = mPagerAdapter.getCount(); i < size; i++) {
                Fragment fragment = mPagerAdapter.getFragment(i);
                if (fragment instanceof StoreFragment) {
                    ((StoreFragment)fragment).updateEmptyView(!isInventoryReceived());
                }
            }
        }
    }
}
