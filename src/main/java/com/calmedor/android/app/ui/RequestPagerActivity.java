/*
 * Shows request users one profile page at a time in a swipeable pager and lets the viewer act on
 * the shown user through two floating buttons. The activity owns the request list and a list of
 * handled users. The adapter reads that same request list, and a dispatcher fragment found by tag
 * carries out accept, reject, report and outgoing-request calls, with results coming back through
 * the callback methods here. Page selection sets mCurrentPosition and mCurrentUser, which the
 * button handlers, the menu and many callbacks read, so onPageSelected is rerun after the list
 * changes. On finish, handled users are returned to the caller as RequestUser objects.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.RejectRequestDialogFragment;
import com.calmedor.android.app.ui.widget.CheckableFAB;
import com.calmedor.android.app.ui.widget.ShadowCoordinatorLayout;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the profile page, dispatcher and dialog callbacks so their results arrive here, and
 * overrides the base class hooks for window insets and broadcasts.
 */
public class RequestPagerActivity extends BaseActivity implements
        ProfileDispatcherFragment.Callbacks, ProfileFragment.Callbacks,
        RequestDispatcherFragment.Callbacks,
        ChoiceDFragment.OnChoiceListener,
        RejectRequestDialogFragment.RejectRequestDialogListener {
    private static final String TAG = LogUtils.makeLogTag("RequestPagerActivity");
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_REQUESTS = "extra_requests";
    public static final String EXTRA_HANDLED_REQUESTS = "extra_handled_requests";
    public static final String EXTRA_IS_OUTGOING_REQUESTS = "extra_is_outgoing_requests";
    public static final int MAX_REQUESTS = 800;

    /**
     * Requests still shown in the pager, in page order. The adapter holds this same list, so every
     * removal is followed by notifyDataSetChanged.
     */
    private final ArrayList<SurfUser> mRequests = new ArrayList<>();
    /**
     * Users acted on while the activity is open. The list is kept across recreation and returned
     * from finish(), and onCalmeDorResponse can remove an entry again.
     */
    private final ArrayList<SurfUser> mHandledRequests = new ArrayList<>();
    /** Whether the shown requests are outgoing ones. */
    private boolean mIsOutgoingRequests;
    /**
     * Primary color whose RGB is reused with a computed alpha while the toolbar fades between
     * pages.
     */
    private int mToolbarColor;

    /**
     * Index of the page last reported as selected. It is saved in the instance state and reapplied
     * to the pager in onResume.
     */
    private int mCurrentPosition;
    /**
     * Latest bottom window inset, used for the FAB margins and the snackbar padding.
     */
    private int mInsetBottom;
    /**
     * User at mCurrentPosition, or null when the position is outside the list. All three button
     * handlers ignore clicks while it is null.
     */
    private SurfUser mCurrentUser;

    private ViewPager mViewPager;
    private RequestPagerAdapter mPagerAdapter;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private CheckableFAB mFABReject;
    private CheckableFAB mFABAccept;
    private View.OnClickListener mOnCalmeDorClickListener;
    private View.OnClickListener mOnOpenChatClickListener;
    private RequestDispatcherFragment mDispatcherFragment;
    private ShadowCoordinatorLayout mShadow;

    /**
     * Creates one ProfileFragment per user and keeps a position-to-fragment map, so the activity
     * can reach the page at an index even after users are removed and later pages shift down.
     */
    private static class RequestPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Argument key for the index the fragment was last placed at. getItemPosition compares it
         * with the user's current index.
         */
        private final String ARG_PAGE = "arg_page"; // position in Pager
        private final List<SurfUser> mUsers;
        private int mInsetTop;
        private int mInsetBottom;
        private ProfileFragment mCurrentFragment;
        /**
         * Keyed by page position. Filled both in getItem and instantiateItem, re-keyed in
         * getItemPosition, emptied in destroyItem.
         */
        private final SparseArray<ProfileFragment> mVisibleFragments;

        /**
         * The list is kept by reference, so removals made by the activity show up in getCount and
         * getItem. The top inset stays 0 until setWindowsInset is called.
         */
        RequestPagerAdapter(FragmentManager fm, List<SurfUser> users, int insetBottom) {
            super(fm);
            mUsers = users;
            mVisibleFragments = new SparseArray<>();
            mInsetBottom = insetBottom;
        }

        @Override
        public Fragment getItem(int position) {
            // The base adapter calls this when it has no fragment for the position. The new page
            // gets its user, its index and the current insets before it is attached, and it is
            // recorded in the map.
            ProfileFragment fragment = new ProfileFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, position);
            args.putParcelable(BaseActivity.EXTRA_USER, mUsers.get(position));
            args.putBoolean("arg_parallax", true);
            fragment.setArguments(args);
            fragment.applyWindowsInset(mInsetTop, mInsetBottom);
            mVisibleFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mUsers.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Runs for each attached page after notifyDataSetChanged. For example, with users
            // [A,B,C] and B removed, C's page holds index 2 but indexOf gives 1, so its map entry
            // moves from 2 to 1, the stored index is rewritten and 1 is returned. B's page gets
            // POSITION_NONE and is destroyed, and A's page falls through to the default answer.
            Bundle args = ((Fragment) object).getArguments();
            if (args != null) {
                SurfUser userFrag = args.getParcelable(BaseActivity.EXTRA_USER);
                int pageFrag = args.getInt(ARG_PAGE, -1);
                // indexOf compares with equals, so whether the parcelled user is found depends on
                // how SurfUser defines equality.
                int pageActive = userFrag != null ? mUsers.indexOf(userFrag) : -1;

                if (pageActive == -1) {
                    return POSITION_NONE;
                } else if (pageActive != pageFrag) {
                    // The old key is cleared only if it still points at this fragment, because
                    // another page may already have been moved into that slot.
                    if (mVisibleFragments.get(pageFrag) == object) {
                        mVisibleFragments.remove(pageFrag);
                    }
                    mVisibleFragments.put(pageActive, (ProfileFragment) object);
                    args.putInt(ARG_PAGE, pageActive);
                    return pageActive;
                }
            }
            return super.getItemPosition(object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (mCurrentFragment != object) {
                mCurrentFragment = (ProfileFragment) object;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Uses the same identity check as getItemPosition: the slot may already belong to a
            // page that was re-keyed there.
            if (mVisibleFragments.get(position) == object) {
                mVisibleFragments.remove(position);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also records pages the base adapter restores from saved state, which never pass
            // through getItem.
            Object object = super.instantiateItem(container, position);
            mVisibleFragments.put(position, (ProfileFragment) object);
            return object;
        }

        /**
         * Sets window insets that should be applied to the view.
         *
         * @param insetTop Vertical inset
         * @param insetBottom Vertical inset
         */
        void setWindowsInset(int insetTop, int insetBottom) {
            // The stored insets reach pages created later through getItem, and pages already in
            // the map get them now.
            mInsetTop = insetTop;
            mInsetBottom = insetBottom;

            for (int i = 0; i < mVisibleFragments.size(); i++) {
                ProfileFragment fragment = mVisibleFragments.valueAt(i);
                if (fragment != null) {
                    fragment.applyWindowsInset(insetTop, insetBottom);
                }
            }
        }

        /**
         * Gets visible fragment.
         */
        ProfileFragment getFragment(int position) {
            // Returns null when nothing is mapped at the position, for example a destroyed
            // off-screen page or an index past the end.
            return mVisibleFragments.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_pager);
        setupBackNavigation();
        setTitle(null);

        // The shadow view is looked up only below Lollipop. Elsewhere mShadow stays null and
        // onOverlayOpaqueChanged skips it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mShadow = (ShadowCoordinatorLayout) findViewById(R.id.main_content);
        }

        // Read before restoreVariables, which uses it to decide whether handled users are dropped
        // from the restored list.
        mIsOutgoingRequests = getIntent().getBooleanExtra(EXTRA_IS_OUTGOING_REQUESTS, false);
        mToolbarColor = UIUtils.fetchColor(this, R.attr.colorPrimary);

        // A fresh start takes the list and position from the intent. A recreation takes them from
        // the saved state, so the intent list is not applied again.
        if (savedInstanceState == null) {
            initVariables();
        } else {
            restoreVariables(savedInstanceState);
        }

        FragmentManager fm = getSupportFragmentManager();
        String tag = "retainRequestDispatcher";
        // Looking the dispatcher up by tag lets a recreated activity reuse the instance already in
        // the fragment manager instead of adding a second one.
        RequestDispatcherFragment retainFragment = (RequestDispatcherFragment) fm.findFragmentByTag(tag);
        if (null == retainFragment) {
            retainFragment = new RequestDispatcherFragment();
            fm.beginTransaction().add(retainFragment, tag).commit();
        }
        mDispatcherFragment = retainFragment;

        mFABAccept = (CheckableFAB) findViewById(R.id.fab);
        // Accept-button listener used when the current user has no chat. updateAcceptFAB switches
        // between this and the open-chat listener.
        mOnCalmeDorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurfUser currentUser = mCurrentUser;
                if (currentUser == null || !isFragmentsResumed()) {
                    return;
                }

                boolean enable = false;

                if (mIsOutgoingRequests) {
                    // For outgoing requests the button toggles. enable is true only when the user
                    // has no touched-users entry and isWanted is zero or below, so tapping an
                    // already wanted user passes false and is logged as a cancel.
                    enable = WMApp.getTouchedUsers().get(currentUser.id) == null
                            && currentUser.isWanted <= 0;
                    if (mDispatcherFragment.onCalmeDor(currentUser, enable)) {
                        AnalyticsManager.sendEvent(enable ? "Event::RequestPager::CalmeDor"
                                : "Event::RequestPager::CalmeDor[Cancel]");
                        mFABAccept.setChecked(enable);
                        // isWanted is updated locally right away. onCalmeDorResponse rewrites it
                        // for this user when the dispatcher reports back without a network error.
                        currentUser.isWanted = (byte) (enable ? 1 : 0);
                        ListManagerUtils.replace(mHandledRequests, currentUser);
                        // Outgoing requests stay in the list, so only the page moves on.
                        mViewPager.setCurrentItem(mCurrentPosition + 1, true); // simulate swipe animation
                    }
                } else {
                    // onAcceptRequest receives true only when this user is the last remaining
                    // request.
                    if (mRequests.size() == 1) { // the last item
                        enable = true;
                    }

                    if (mDispatcherFragment.onAcceptRequest(currentUser, enable)) {
                        AnalyticsManager.sendEvent("Event::RequestPager::Accept");
                        // Removal shifts later users down, so the pager's index now shows the next
                        // user. For example, accepting B at index 1 of [A,B,C] leaves [A,C], and
                        // index 1 shows C. onPageSelected is then called directly so that
                        // mCurrentUser and the buttons follow the user at that index, or become
                        // null on an empty list.
                        mRequests.remove(currentUser);
                        mPagerAdapter.notifyDataSetChanged();
                        if (currentUser == mCurrentUser) {
                            mOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
                        }
                        ListManagerUtils.add(mHandledRequests, currentUser);
                    }
                }
            }
        };
        mOnOpenChatClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurfUser currentUser = mCurrentUser;
                if (currentUser == null || !isFragmentsResumed()) {
                    return;
                }
                Chat chat = new Chat();
                // Falls back to the touched-users map, filled by onChatIdChanged, when the user
                // has no positive chat id. updateAcceptFAB installs this listener only when one of
                // the two is set.
                chat.id = currentUser.chatId > 0
                        ? currentUser.chatId
                        : WMApp.getTouchedUsers().get(currentUser.id);
                chat.friendId = currentUser.id;
                chat.friendAvatar = currentUser.avatarSmall;
                chat.friendAvatarMedium = currentUser.avatar;
                chat.friendName = currentUser.name;
                onChat(chat);
            }
        };

        // The buttons are first set from the initial user, before the pager exists. onPageSelected
        // refreshes them again.
        updateAcceptFAB(mCurrentUser);

        mFABReject = (CheckableFAB) findViewById(R.id.fab2);
        mFABReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SurfUser currentUser = mCurrentUser;
                if (currentUser == null || !isFragmentsResumed()) {
                    return;
                }
                // The outcome comes back through onReject, which removes the user.
                mDispatcherFragment.showRejectDialog(RequestPagerActivity.this, currentUser);
            }
        });
        updateRejectFAB(mCurrentUser);

        // mInsetBottom is passed because applyWindowsInset can run before the adapter exists, and
        // it skips the adapter in that case.
        mPagerAdapter = new RequestPagerAdapter(
                getSupportFragmentManager(), mRequests, mInsetBottom);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        int pageMargin = getResources().getDimensionPixelSize(R.dimen.margin_medium);
        mViewPager.setPageMargin(pageMargin);

        ViewPager.OnPageChangeListener onChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fades the toolbar across a drag only when exactly one of the two pages involved
                // has an opaque overlay.
                Toolbar toolbar = getActionBarToolbar();
                ProfileFragment fragFrom = mPagerAdapter.getFragment(mCurrentPosition);
                // ViewPager reports the left page of the visible pair. If that is the current
                // page, the drag is toward the next page, so the target is position + 1. Otherwise
                // the target is the reported position, a drag backwards.
                if (mCurrentPosition == position) {
                    position += 1;
                }
                ProfileFragment fragTo = mPagerAdapter.getFragment(position);

                if (toolbar != null && fragFrom != null && fragTo != null
                        && fragFrom.isOverlayOpaque() != fragTo.isOverlayOpaque()) {

                    int alpha;
                    if (position <= mCurrentPosition) {
                        // The offset grows as the right page comes in, so it is flipped when
                        // moving back and always measures progress toward the target. For example,
                        // from page 2 dragging back gives position 1 and offset 0.25, which
                        // becomes 0.75. If page 1 is opaque, alpha = 191. Dragging forward from 2
                        // with offset 0.4 toward an opaque page 3 gives alpha 102.
                        positionOffset = 1 - positionOffset;
                    }
                    if (fragTo.isOverlayOpaque()) {
                        alpha = (int) (positionOffset * 255);
                    } else {
                        alpha = (int) ((1 - positionOffset) * 255);
                    }
                    toolbar.setBackgroundColor(Color.argb(alpha,
                            Color.red(mToolbarColor),
                            Color.green(mToolbarColor),
                            Color.blue(mToolbarColor)));
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Also called directly at startup and after list changes. An out-of-range index,
                // such as 0 on an empty list, leaves mCurrentUser null, which hides both buttons.
                mCurrentPosition = position;
                if (position >= 0 && position < mRequests.size()) {
                    mCurrentUser = mRequests.get(position);
                } else {
                    mCurrentUser = null;
                }
                ProfileFragment fragment = mPagerAdapter.getFragment(mCurrentPosition);

                if (fragment != null) {
                    // mCurrentPosition is set first because onRefreshStateChanged and the other
                    // page callbacks only accept reports from the page at that index. This call
                    // lets the new page report its refresh state.
                    fragment.callOnRefreshStateChanged();
                    fragment.getScrollableView().scrollBy(0, -1); // notify about scroll
                }
                // update menu items
                supportInvalidateOptionsMenu();
                updateAcceptFAB(mCurrentUser);
                updateRejectFAB(mCurrentUser);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mViewPager.addOnPageChangeListener(onChangeListener);
        // Kept so the accept and reject paths can rerun onPageSelected after removing a user.
        mOnPageChangeListener = onChangeListener;

        // the initial first page is not reported as selected by the pager
        if (mCurrentPosition == 0) {
            onChangeListener.onPageSelected(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int currentItem = mViewPager.getCurrentItem();
        // The pager starts at page 0 after onCreate. This moves it to the requested or restored
        // index, and the resulting page change runs onPageSelected for it.
        if (mCurrentPosition != currentItem) {
            mViewPager.setCurrentItem(mCurrentPosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the position and both lists for restoreVariables. An empty list is omitted and
        // read back there as null.
        outState.putInt(EXTRA_POSITION, mCurrentPosition);

        if (mRequests.size() > 0) {
            outState.putParcelableArrayList("state_users", mRequests);
        }
        if (mHandledRequests.size() > 0) {
            outState.putParcelableArrayList("state_handled_users", mHandledRequests);
        }
    }

    @Override
    public void finish() {
        // A result is set only when something was handled; otherwise the caller gets the default
        // result. Each SurfUser is wrapped in a new RequestUser for the extra.
        if (mHandledRequests.size() > 0) {
            Intent result = new Intent();
            ArrayList<RequestUser> handledUsers = new ArrayList<>();

            for (SurfUser user : mHandledRequests) {
                handledUsers.add(new RequestUser(user));
            }
            result.putParcelableArrayListExtra(EXTRA_HANDLED_REQUESTS, handledUsers);
            setResult(RESULT_OK, result);
        }
        super.finish();
        // The transition is set after super.finish(), where overridePendingTransition takes effect
        // for the closing activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.profile_menu, menu);

        MenuItem item = menu.findItem(R.id.action_report);
        item.setVisible(mCurrentUser != null && mCurrentUser.isDeleted == 0 && mCurrentUser.id > 1);

        item = menu.findItem(R.id.action_refresh);
        // The refresh item stays in the bar only while the page on screen needs a refresh or is
        // refreshing. onRefreshStateChanged invalidates the menu when that changes.
        item = item.setShowAsActionFlags(mIsNeedRefresh || mIsRefreshing
                ? MenuItem.SHOW_AS_ACTION_ALWAYS
                : MenuItem.SHOW_AS_ACTION_NEVER);
        UIUtils.tintMenuItemIcon(
                ContextCompat.getColor(this, R.color.blue),
                item);

        if (mIsRefreshing) {
            UIUtils.setRefreshActionButtonState(item, true);
        }
        // Kept so onRefreshStateChanged and the snackbar retry can update the refresh item without
        // rebuilding the menu.
        mOptionMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                if (isFinishing()) {
                    return true;
                }
                // Refresh acts on the page at mCurrentPosition. Nothing happens, and the item is
                // not set to refreshing, when no page is mapped there.
                ProfileFragment visibleFrag = null;

                if (mPagerAdapter != null) {
                    visibleFrag = mPagerAdapter.getFragment(mCurrentPosition);
                }

                if (visibleFrag != null) {
                    visibleFrag.refreshUser(true);
                    UIUtils.setRefreshActionButtonState(item, true);
                }
                return true;

            case R.id.action_report:
                UIUtils.showComplaintDialog(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Collection<String> getBroadcastActions() {
        // Registers only the cancel-request action, and onReceiveBroadcast ignores it for outgoing
        // lists.
        Collection<String> actions = new ArrayList<>();
        actions.add(WMApp.ACTION_CANCEL_REQUEST);
        return actions;
    }

    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);

        if (mIsOutgoingRequests || !WMApp.ACTION_CANCEL_REQUEST.equals(intent.getAction())) {
            return;
        }
        // 0 is the fallback when the extra is absent, so it only matches a request whose id is 0.
        int userId = intent.getIntExtra(WMApp.EXTRA_USER_ID, 0);

        for (int i = 0; i < mRequests.size(); ++i) {
            if (mRequests.get(i).id == userId) {
                // A matching user at mCurrentPosition stays in the list. Any other match is
                // removed, and the adapter's getItemPosition shifts the pages after it down by
                // one.
                if (i != mCurrentPosition) {
                    mRequests.remove(i);
                    mPagerAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    protected void applyWindowsInset(int insetTop, int insetBottom) {
        mInsetBottom = insetBottom;

        // The top inset goes to the toolbar, except for a non-drawer screen with the sw_600_land
        // flag set, where it pads the whole content container. The bottom inset goes to the pages
        // and the FAB margins.
        if (isNavDrawerItem() || !getResources().getBoolean(R.bool.sw_600_land)) {
            Toolbar toolbar = getActionBarToolbar();
            if (toolbar != null) {
                applyWindowsInsetToView(toolbar, insetTop, toolbar.getPaddingBottom());
            }
        } else {
            View container = findViewById(R.id.main_content);
            if (container != null) {
                applyWindowsInsetToView(container, insetTop, container.getPaddingBottom());
            }
        }
        if (mPagerAdapter != null) {
            mPagerAdapter.setWindowsInset(insetTop, insetBottom);
        }
        updateFABBottomMargin(insetBottom);
    }

    @Override
    public void onChoice(int requestCode, String tag, String actionId) {
        // 9: complaint reason choice
        if (requestCode != 9) {
            return;
        }
        ProfileFragment visibleFrag = null;

        if (mPagerAdapter != null) {
            visibleFrag = mPagerAdapter.getFragment(mCurrentPosition);
        }
        if (visibleFrag == null) {
            return;
        }
        // The reported user is read from the visible page's own arguments, the user that page was
        // built with.
        SurfUser user = visibleFrag.getArguments().getParcelable(EXTRA_USER);

        // Analytics is sent only when the dispatcher accepts the complaint call.
        if (user != null && mDispatcherFragment.onChooseComplaintReason(user.id, actionId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("reason", actionId);
            AnalyticsManager.sendEvent("Event::RequestPager::Report", params);
        }
    }

    @Override
    public void onReject(SurfUser user) {
        // Uses the same removal and reselect steps as accepting. The activity also finishes once
        // no requests remain, which returns the handled list.
        if (mDispatcherFragment.onRejectRequest(user)) {
            AnalyticsManager.sendEvent("Event::RequestPager::Reject");
            mRequests.remove(user);
            mPagerAdapter.notifyDataSetChanged();
            if (user.equals(mCurrentUser)) {
                mOnPageChangeListener.onPageSelected(mViewPager.getCurrentItem());
            }
            ListManagerUtils.add(mHandledRequests, user);

            if (mRequests.size() == 0) {
                finish();
            }
        }
    }

    @Override
    public void onCalmeDorResponse(boolean success, int userId, boolean networkError) {
        if (!networkError) {
            int position = mCurrentPosition;

            // Skipped when the position is out of range, for example on an empty list, so get() is
            // never called with a bad index. The handled list is still searched.
            if (position >= 0 && position < mRequests.size()) {
                boolean updated = false;

                // Scans from the current position back to 0 first, then forward. After the
                // outgoing handler advances a page, the acted-on user sits just behind the current
                // one, so the backward scan reaches it early.
                for (int i = position; i >= 0; --i) {
                    SurfUser user = mRequests.get(i);

                    if (user.id == userId) {
                        user.isWanted = (byte) (success ? 0 : 1);
                        updated = true;
                        break;
                    }
                }
                if (!updated) {
                    for (int i = position + 1; i < mRequests.size(); ++i) {
                        SurfUser user = mRequests.get(i);

                        if (user.id == userId) {
                            user.isWanted = (byte) (success ? 0 : 1);
                            break;
                        }
                    }
                }
            }
            // Removes only the latest handled entry for this user, scanning from the end, so that
            // entry is no longer returned from finish().
            for (int i = mHandledRequests.size() - 1; i >= 0; --i) {
                if (mHandledRequests.get(i).id == userId) {
                    mHandledRequests.remove(i);
                    break;
                }
            }
        }
        // Runs even after a network error, but only redraws the button when the response concerns
        // the user on screen.
        if (mCurrentUser != null && mCurrentUser.id == userId) {
            updateAcceptFAB(mCurrentUser);
        }
    }

    @Override
    public void onAcceptResponse(int userId, boolean success, Chat chat) {
    }

    @Override
    public void onRejectResponse(int userId, boolean success) {
    }

    @Override
    public void onCancel(SurfUser user) {
    }

    @Override
    public void onChatIdChanged(ProfileFragment fragment, int userId, int chatId) {
        // Non-positive ids are ignored. The chat id is stored in the map shared through WMApp,
        // which updateAcceptFAB and the open-chat listener read.
        if (chatId > 0 && userId > 0) {
            WMApp.getTouchedUsers().put(userId, chatId);

            // Update FAB button if necessary
            if (mCurrentUser != null && mCurrentUser.id == userId) {
                mCurrentUser.chatId = chatId;
                updateAcceptFAB(mCurrentUser);
            }
        }
    }

    @Override
    public void onOverlayOpaqueChanged(ProfileFragment fragment, boolean isOpaque) {
        ProfileFragment visibleFrag = null;

        if (mPagerAdapter != null) {
            visibleFrag = mPagerAdapter.getFragment(mCurrentPosition);
        }
        // Any page can report, but only the page at mCurrentPosition may change the toolbar.
        if (visibleFrag != fragment) {
            return;
        }
        Toolbar toolbar = getActionBarToolbar();

        if (toolbar != null) {
            // 0 is fully transparent. The toolbar accepts clicks only while it is opaque.
            toolbar.setBackgroundColor(isOpaque ? mToolbarColor : 0);
            toolbar.setClickable(isOpaque);
        }
        if (mShadow != null) {
            mShadow.setShadowVisible(isOpaque, false);
        }
    }
    /**
     * Refresh flags of the page on screen, as last reported through onRefreshStateChanged. They
     * are read when the menu is built.
     */
    private boolean mIsNeedRefresh;
    private boolean mIsRefreshing;
    private Menu mOptionMenu;
    private Snackbar mSnackbar;

    @Override
    public void onRefreshStateChanged(ProfileFragment fragment,
            boolean isRefreshing, boolean isNeedRefresh, String message) {

        ProfileFragment visibleFrag = null;

        if (mPagerAdapter != null) {
            visibleFrag = mPagerAdapter.getFragment(mCurrentPosition);
        }
        if (visibleFrag != fragment) {
            return;
        }

        // The refresh item's show-as-action mode depends on whether either flag is set, so the
        // menu is rebuilt only when that changes. Otherwise only the item's refreshing state is
        // switched.
        boolean wasVisible = this.mIsRefreshing || this.mIsNeedRefresh;
        boolean isVisible = isRefreshing || isNeedRefresh;
        this.mIsRefreshing = isRefreshing;
        this.mIsNeedRefresh = isNeedRefresh;

        if (isVisible != wasVisible) {
            supportInvalidateOptionsMenu();

        } else if (wasVisible) {
            UIUtils.setRefreshActionButtonState(mOptionMenu != null
                    ? mOptionMenu.findItem(R.id.action_refresh)
                    : null,
                    isRefreshing);
        }

        if (isNeedRefresh) {
            // A new snackbar is made each time the flag is reported set, replacing the stored one.
            // The identity check in onDismissed keeps an older snackbar's dismissal from clearing
            // the newer reference.
            mSnackbar = Snackbar.make(mViewPager, message, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    if (mSnackbar == snackbar) {
                        mSnackbar = null;
                    }
                    updateFABBottomMargin(mInsetBottom);
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    // While the snackbar is shown, the FAB margins drop the inset. The snackbar
                    // view carries the inset as bottom padding instead, and onDismissed restores
                    // mInsetBottom.
                    updateFABBottomMargin(0);
                }
            });
            mSnackbar.setAction(R.string.button_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry does the same as the menu refresh item, for the page at
                    // mCurrentPosition.
                    ProfileFragment visibleFrag = null;

                    if (mPagerAdapter != null) {
                        visibleFrag = mPagerAdapter.getFragment(mCurrentPosition);
                    }
                    if (visibleFrag != null) {
                        visibleFrag.refreshUser(true);
                        UIUtils.setRefreshActionButtonState(
                                mOptionMenu != null ? mOptionMenu.findItem(R.id.action_refresh) : null,
                                true);
                    }
                }
            });
            View view = mSnackbar.getView();
            applyWindowsInsetToView(view, view.getPaddingTop(), mInsetBottom);
            mSnackbar.show();

        } else if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    @Override
    public void onScrollDirectionChanged(ProfileFragment fragment, int direction) {
        ProfileFragment visibleFrag = null;

        if (mPagerAdapter != null) {
            visibleFrag = mPagerAdapter.getFragment(mCurrentPosition);
        }
        if (visibleFrag != fragment) {
            return;
        }

        // A negative direction shows both buttons and a positive one hides them, and 0 changes
        // nothing. Only the page at mCurrentPosition is obeyed.
        if (direction < 0) {
            // Show
            UIUtils.slideInBottom(mFABAccept, false);
            UIUtils.slideInBottom(mFABReject, false);

        } else if (direction > 0) {
            // Hide
            View container = findViewById(android.R.id.content);
            UIUtils.slideOutBottom(mFABAccept, container, false);
            UIUtils.slideOutBottom(mFABReject, container, false);
        }
    }

    private void initVariables() {
        // A missing extra gives position 0. Any out-of-range position leaves mCurrentUser null
        // below.
        mCurrentPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);

        ArrayList<RequestUser> requests =
                getIntent().getParcelableArrayListExtra(EXTRA_REQUESTS);
        if (requests != null) {
            for (RequestUser user : requests) {
                // Each RequestUser is stored into a SurfUser list, so RequestUser is a SurfUser
                // subtype.
                mRequests.add(user);
            }
        }
        if (mCurrentPosition >= 0 && mCurrentPosition < mRequests.size()) {
            mCurrentUser = mRequests.get(mCurrentPosition);
        } else {
            mCurrentUser = null;
        }
    }

    private void restoreVariables(Bundle savedInstanceState) {
        mCurrentPosition = savedInstanceState.getInt(EXTRA_POSITION, 0);

        ArrayList<SurfUser> requests =
                savedInstanceState.getParcelableArrayList("state_users");
        if (requests != null) {
            mRequests.addAll(requests);
        }
        ArrayList<SurfUser> handledRequests =
                savedInstanceState.getParcelableArrayList("state_handled_users");

        if (handledRequests != null) {
            mHandledRequests.addAll(handledRequests);

            // For incoming requests, handled users still in the saved list are removed, so the two
            // lists stay disjoint. Outgoing requests remain listed after being handled, so this
            // step is skipped for them.
            if (!mIsOutgoingRequests) {
                mRequests.removeAll(mHandledRequests);
            }
        }
        if (mCurrentPosition >= 0 && mCurrentPosition < mRequests.size()) {
            mCurrentUser = mRequests.get(mCurrentPosition);
        } else {
            mCurrentUser = null;
        }
    }

    /**
     * Chooses between a chat button and a toggle. A positive chat id on the user, or a touched-map
     * entry of 0 or more, gives the chat button. Otherwise the toggle is checked when isWanted is
     * positive or any map entry exists. For example, chatId 0 with map entry -1 gives the toggle,
     * checked.
     */
    private void updateAcceptFAB(SurfUser user) {
        if (mFABAccept == null) {
            return;
        }

        if (user == null) {
            // With no user the button slides out, or is set to GONE when the content view is not
            // found.
            View container = findViewById(android.R.id.content);
            if (container == null) {
                mFABAccept.setVisibility(View.GONE);
            } else {
                UIUtils.slideOutBottom(mFABAccept, container, true);
            }
            return;
        }

        int userId = user.id;
        int chatId = user.chatId;
        byte calmeDor = user.isWanted;
        Integer touchedChatId = WMApp.getTouchedUsers().get(userId);
        boolean showChat = chatId > 0 || touchedChatId != null && touchedChatId >= 0;

        if (showChat) {
            UIUtils.updateImageResource(mFABAccept, R.drawable.browse_chat);
            mFABAccept.setOnClickListener(mOnOpenChatClickListener);
            mFABAccept.setChecked(false);

        } else {
            boolean checked = calmeDor > 0 || touchedChatId != null;
            UIUtils.updateImageResource(mFABAccept, R.drawable.wm_profile_checkable);
            mFABAccept.setOnClickListener(mOnCalmeDorClickListener);
            mFABAccept.setChecked(checked);
        }
        // Shown for both modes once a user is present.
        UIUtils.slideInBottom(mFABAccept, true);
    }

    private void updateRejectFAB(SurfUser user) {
        if (mFABReject == null) {
            return;
        }

        // Hidden for outgoing lists and whenever no user is current, using the same fallback to
        // GONE as the accept button.
        if (mIsOutgoingRequests || user == null) {
            View container = findViewById(android.R.id.content);
            if (container == null) {
                mFABReject.setVisibility(View.GONE);
            } else {
                UIUtils.slideOutBottom(mFABReject, container, true);
            }
        } else {
            UIUtils.slideInBottom(mFABReject, true);
        }
    }

    /**
     * Updates margin for FloatingActionButtons.
     */
    private void updateFABBottomMargin(int inset) {
        // The bottom margin is the default FAB margin plus the given inset, and layout params are
        // reassigned only when that sum differs. For example, with a 16px default and a 48px inset
        // the margin becomes 64px, and onShown's 0 brings it back to 16px.
        int defMargin = getResources().getDimensionPixelSize(R.dimen.fab_margin);

        if (mFABAccept != null) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) mFABAccept.getLayoutParams();
            if (lp.bottomMargin != defMargin + inset) {
                lp.bottomMargin = defMargin + inset;
                mFABAccept.setLayoutParams(lp);
            }
        }

        if (mFABReject != null) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) mFABReject.getLayoutParams();
            if (lp.bottomMargin != defMargin + inset) {
                lp.bottomMargin = defMargin + inset;
                mFABReject.setLayoutParams(lp);
            }
        }
    }
}
