/*
 * Shows a swipeable pager of incoming or outgoing requests, chosen by an intent flag, with
 * floating accept and reject buttons that act on the user on the current page. Accepting or
 * rejecting an incoming request sends a POST to the server, takes the user out of the pager and
 * records it as handled. The handled users go back to the caller as the result when the screen
 * closes. Meet toggles on outgoing requests also send a POST, but the user stays in the pager.
 * Photo like and dislike ids are kept in sets, saved to shared preferences on pause and reapplied
 * to the loaded photos on a fresh start.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.RequestManager;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.dialog.BalanceDialogFragment;
import com.calmedor.android.app.ui.dialog.ChoiceDialogFragment;
import com.calmedor.android.app.ui.dialog.RejectRequestDialogFragment;
import com.calmedor.android.app.ui.widget.CheckableFAB;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.SetUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as the hub for the profile pages and the report, balance and reject dialogs, which call
 * back into it. Their results all act on the user at mCurrentPosition in mRequests.
 */
public class RequestActivity extends BaseActivity implements ProfileFragment.Callbacks, BalanceDialogFragment.Callbacks, ChoiceDialogFragment.ChoiceListener, RejectRequestDialogFragment.RejectRequestDialogListener {
    static final String TAG = LogUtils.makeLogTag("RequestActivity");
    public static final String EXTRA_REQUESTS = "extra_requests";
    public static final String EXTRA_HANDLED_REQUESTS = "extra_handled_requests";
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_IS_OUTGOING_REQUESTS = "extra_is_outgoing_requests";
    private static final String EXTRA_USERS = "extra_users";
    private static final String EXTRA_HANDLED_USERS = "extra_handled_users";
    public static final int MAX_REQUESTS = 800;

    /**
     * Bottom system-window inset last received, in pixels, added to each FAB's default bottom
     * margin.
     */
    protected int mInsetBottom;
    /**
     * In-flight meet and cancel-meet requests keyed by user id; onStop cancels all of them.
     */
    final RequestManager<Integer> mMeetManager = new RequestManager<Integer>();
    /**
     * In-flight accept and reject requests keyed by user id; each response listener removes its
     * own entry.
     */
    final RequestManager<Integer> mAcceptRejectManager = new RequestManager<Integer>();
    CheckableFAB mFABAccept;
    CheckableFAB mFABReject;
    RequestPagerAdapter mPagerAdapter;
    private BroadcastReceiver mBReceiver;
    private ViewPager mViewPager;
    private Menu mOptionsMenu;
    /**
     * Users still shown by the pager. The adapter is built over this same list, so every change
     * must be followed by notifyDataSetChanged.
     */
    final ArrayList<SurfUser> mRequests = new ArrayList<SurfUser>();
    /**
     * Users already accepted, rejected or met here; onBackPressed returns them to the caller and
     * restoreVariables uses them to filter mRequests.
     */
    private final ArrayList<SurfUser> mHandledRequests = new ArrayList<SurfUser>();
    /**
     * Index of the selected page in mRequests; every use checks it against the list bounds first.
     */
    int mCurrentPosition = 0;
    /**
     * These sets may be null and are always reassigned from SetUtils return values, never changed
     * in place by this class.
     */
    private Set<Integer> mLikedPhotos;
    private Set<Integer> mDislikedPhotos;
    /**
     * Keys carry an "_out" suffix in outgoing mode, so incoming and outgoing screens keep separate
     * sets, e.g. "liked_photo_ids" versus "liked_photo_ids_out".
     */
    private String mPrefLikeKey;
    private String mPrefDislikeKey;
    boolean mIsOutgoingRequests = false;
    /**
     * mIsNeedRefresh controls the refresh menu item's visibility; mIsWannaUser feeds invalidateFAB
     * for the current user.
     */
    boolean mIsNeedRefresh = false;
    boolean mIsWannaUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the is_landscape_multimedia resource is true the screen is locked to portrait,
        // before super.onCreate and the layout run.
        if (getResources().getBoolean(R.bool.is_landscape_multimedia)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);

        setupBackNavigation();

        // The mode and both preference keys must be set before initVariables or restoreVariables,
        // because both read the id sets under these keys.
        mIsOutgoingRequests = getIntent().getBooleanExtra(EXTRA_IS_OUTGOING_REQUESTS, false);
        mPrefLikeKey = "liked_photo_ids" + (mIsOutgoingRequests ? "_out" : "");
        mPrefDislikeKey = "disliked_photo_ids" + (mIsOutgoingRequests ? "_out" : "");

        // A fresh start reads the intent and preferences, then marks the saved likes and dislikes
        // on the users' photos. A restore only reloads the id sets from the bundle and does not
        // reapply them.
        if (savedInstanceState == null) {
            initVariables();

            applyLikes();
            applyDislikes();
        } else {
            restoreVariables(savedInstanceState);
        }

        mFABAccept = (CheckableFAB) findViewById(R.id.fabAccept);
        mFABAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performMeetClick(view);
            }
        });

        mFABReject = (CheckableFAB) findViewById(R.id.fabReject);
        mFABReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reject button sends nothing itself; it opens the reject dialog, and the
                // request is sent from onReject once the dialog calls back.
                if (!HelpUtils.isOnline(v.getContext())) {
                    Toast.makeText(v.getContext(), R.string.txt_offline, Toast.LENGTH_SHORT).show();
                    return;
                }

                int ind = mCurrentPosition;
                if (ind < 0 || ind >= mRequests.size()) {
                    return;
                }

                SurfUser user = mRequests.get(ind);
                RequestListFragment.showRejectDialog(new RequestUser(user), null, ind, getSupportFragmentManager());
            }
        });

        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Runs on every page change. It recomputes the wanna state for the new user, hides the
            // refresh item until that page's fragment asks for it, and redraws the FABs.
            @Override
            public void onPageSelected(final int position) {
                mCurrentPosition = position;

                SurfUser user = null;
                if (mCurrentPosition >= 0 && mCurrentPosition < mRequests.size()) {
                    user = mRequests.get(mCurrentPosition);
                }

                // Outgoing mode treats isWanna 0 or above as wanna, incoming mode only values
                // above 0. For example, isWanna 0 gives true for outgoing and false for incoming.
                // A missing user counts as wanna in both modes.
                if (mIsOutgoingRequests) {
                    mIsWannaUser = user == null || user.isWanna >= 0;
                } else {
                    mIsWannaUser = user == null || user.isWanna > 0;
                }

                // mOptionsMenu is null until onCreateOptionsMenu has run, so the item lookup is
                // skipped then.
                MenuItem refreshMi = mOptionsMenu != null ? mOptionsMenu.findItem(R.id.action_refresh) : null;
                mIsNeedRefresh = false;
                if (refreshMi != null) {
                    refreshMi.setVisible(false);
                }

                invalidateFAB();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };

        // The adapter shares mRequests, so removals done here change the pages it serves.
        mPagerAdapter = new RequestPagerAdapter(this, getSupportFragmentManager(), mRequests);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);

        int pageMargin = getResources().getDimensionPixelSize(R.dimen.fab_default_margin);
        mViewPager.setPageMargin(pageMargin);

        mViewPager.addOnPageChangeListener(listener);

        if (!mIsOutgoingRequests) {
            mBReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
        }

        // ViewPager does not report its first page 0 as selected, so the listener is called by
        // hand. For any other position, onResume moves the pager there and the listener fires.
        if (mCurrentPosition == 0) {
            listener.onPageSelected(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver exists only in incoming mode. It is registered here and unregistered in
        // onStop, so the two calls stay paired.
        if (mBReceiver != null) {
            IntentFilter filter = new IntentFilter(WMApp.ACTION_CANCEL_REQUEST);
            registerReceiver(mBReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the pager to mCurrentPosition, e.g. position 3 after a restore while the new
        // pager still sits at 0.
        int currentItem = mViewPager.getCurrentItem();
        if (mCurrentPosition != currentItem) {
            mViewPager.setCurrentItem(mCurrentPosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both id sets are written as strings under the mode-specific keys in the "requests"
        // preference file. apply() writes them in the background.
        String photoLikes = HelpUtils.buildIds(mLikedPhotos);
        String photoDislikes = HelpUtils.buildIds(mDislikedPhotos);
        SharedPreferences prefs = getSharedPreferences("requests", MODE_PRIVATE);
        prefs.edit().putString(mPrefLikeKey, photoLikes).putString(mPrefDislikeKey, photoDislikes).apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBReceiver != null) {
            unregisterReceiver(mBReceiver);
        }
        // Meet requests still in flight are cancelled, so their responses never reach a stopped
        // activity. Accept and reject requests are kept so that they still reach the server.
        mMeetManager.cancelAll();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lists and sets are saved only when non-empty; restoreVariables treats every missing key
        // as empty through its null checks.
        outState.putInt(EXTRA_POSITION, mCurrentPosition);
        if (mRequests.size() > 0) {
            outState.putParcelableArrayList(EXTRA_USERS, mRequests);
        }
        if (mHandledRequests.size() > 0) {
            outState.putParcelableArrayList(EXTRA_HANDLED_USERS, mHandledRequests);
        }
        if (mLikedPhotos != null && mLikedPhotos.size() > 0) {
            // The id sets are saved under the same keys used in preferences, because the bundle
            // and the preference file never share keys.
            outState.putIntegerArrayList(mPrefLikeKey, new ArrayList<Integer>(mLikedPhotos));
        }
        if (mDislikedPhotos != null && mDislikedPhotos.size() > 0) {
            outState.putIntegerArrayList(mPrefDislikeKey, new ArrayList<Integer>(mDislikedPhotos));
        }
    }

    @Override
    public void onBackPressed() {
        // Handled users are converted to RequestUser for the result. With none handled the caller
        // gets RESULT_CANCELED and no data.
        if (mHandledRequests.size() > 0) {
            Intent intent = new Intent();
            final ArrayList<RequestUser> requestUsers = new ArrayList<RequestUser>();
            for (SurfUser u : mHandledRequests) {
                requestUsers.add(new RequestUser(u));
            }
            intent.putParcelableArrayListExtra(EXTRA_HANDLED_REQUESTS, requestUsers);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        MenuItem refreshMi = menu.findItem(R.id.action_refresh);
        // Visibility follows mIsNeedRefresh; onRefreshStateChanged calls
        // supportInvalidateOptionsMenu so this runs again. The menu is kept for the page listener.
        refreshMi.setVisible(mIsNeedRefresh);

        mOptionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh applies only when the current page is a ProfileFragment, which then
                // shows the loading state on the item. The item counts as handled either way.
                Fragment fragment = mPagerAdapter.getCurrentFragment();
                if (fragment instanceof ProfileFragment) {
                    ((ProfileFragment) fragment).refreshUser(true);
                    UIUtils.setRefreshActionButtonState(item, true);
                }
                processed = true;
                break;
            case R.id.action_report:
                // The dialog reports the chosen index, so this order fixes the meaning: fake 0,
                // angry 1, nude 2, ad 3, other 4. Request type -1 marks the report; onChoice
                // passes both to the current page.
                ArrayList<String> reasons = new ArrayList<String>();
                reasons.add(getString(R.string.report_reason_fake));
                reasons.add(getString(R.string.report_reason_angry));
                reasons.add(getString(R.string.report_reason_nude));
                reasons.add(getString(R.string.report_reason_ad));
                reasons.add(getString(R.string.report_reason_other));

                ChoiceDialogFragment.getInstance(-1, getString(R.string.report_title), reasons)
                        .show(getSupportFragmentManager(), "report_reason_dialog");
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }


    @Override
    protected void applySystemWindowsInset(int left, int bottom) {
        // Each FAB's bottom margin becomes default margin plus inset, e.g. 16 + 48 = 64 px.
        // setLayoutParams is called only when the value differs.
        mInsetBottom = bottom;

        View collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar_layout);
        if (collapsingToolbarLayout != null) {
            applyWindowsInsetToView(collapsingToolbarLayout, left, collapsingToolbarLayout.getPaddingBottom());
        }

        int fabMargin = getResources().getDimensionPixelSize(R.dimen.fab_default_margin);

        if (mFABAccept != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFABAccept.getLayoutParams();
            if (lp.bottomMargin != fabMargin + mInsetBottom) {
                lp.bottomMargin = fabMargin + mInsetBottom;
                mFABAccept.setLayoutParams(lp);
            }
        }

        if (mFABReject != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFABReject.getLayoutParams();
            if (lp.bottomMargin != fabMargin + mInsetBottom) {
                lp.bottomMargin = fabMargin + mInsetBottom;
                mFABReject.setLayoutParams(lp);
            }
        }

        // Pages not yet created return no fragment, which fails the instanceof test and is
        // skipped.
        if (mPagerAdapter != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                Fragment fragment = mPagerAdapter.getFragment(i);
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).applyWindowsInset(mInsetBottom);
                }
            }
        }
    }

    @Override
    public void onRefillClicked() {
        startActivity(new Intent(this, StoreActivity.class));
    }

    @Override
    public void onRefreshStateChanged(ProfileFragment fragment, boolean isLoading, boolean needRefresh, String errorMessage) {
        final SurfUser user = fragment.mUser;
        // Only a change is acted on, and only when it comes from the fragment showing the current
        // user, so a neighbouring page cannot toggle the refresh item.
        if (this.mIsNeedRefresh != needRefresh) {
            if (mCurrentPosition >= 0 && mCurrentPosition < mRequests.size()) {
                SurfUser curUser = mRequests.get(mCurrentPosition);
                if (curUser != null && curUser.equals(user)) {
                    this.mIsNeedRefresh = needRefresh;
                    supportInvalidateOptionsMenu();
                }
            }
        }
    }


    public void onMeetStateChanged(SurfUser user, boolean isWanna, boolean removeFromList) {
    }


    /**
     * A new like first cancels a stored dislike and is only recorded when none exists; a dislike
     * works the same way against stored likes. For example, photo 7 in the disliked set, then
     * liked with isLiked 1, is only removed from the disliked set.
     */
    public void onChangePhoto(Photo photo) {
        if (photo != null) {
            if (photo.isLiked > 0) {
                if (SetUtils.contains(mDislikedPhotos, photo.id)) {
                    mDislikedPhotos = SetUtils.remove(mDislikedPhotos, photo.id);
                } else {
                    mLikedPhotos = SetUtils.add(mLikedPhotos, photo.id);
                }
            } else {
                if (SetUtils.contains(mLikedPhotos, photo.id)) {
                    mLikedPhotos = SetUtils.remove(mLikedPhotos, photo.id);
                } else {
                    mDislikedPhotos = SetUtils.add(mDislikedPhotos, photo.id);
                }
            }
        }
    }

    @Override
    public void onScrollDirectionChanged(ProfileFragment fragment, int dirY) {
        // Scrolling up brings a hidden or half-moved FAB back to translation 0 and makes it
        // visible when the animation starts. FABs set to GONE by invalidateFAB match neither test
        // and stay hidden.
        if (dirY < 0) {
            if (mFABAccept != null) {
                int visibility = mFABAccept.getVisibility();
                if (visibility == View.INVISIBLE || (visibility == View.VISIBLE && ViewCompat.getTranslationY(mFABAccept) != 0f)) {
                    ViewCompat.animate(mFABAccept).translationY(0f).withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            mFABAccept.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            if (mFABReject != null) {
                int visibility = mFABReject.getVisibility();
                if (visibility == View.INVISIBLE || (visibility == View.VISIBLE && ViewCompat.getTranslationY(mFABReject) != 0f)) {
                    ViewCompat.animate(mFABReject).translationY(0f).withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            mFABReject.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        } else if (dirY > 0) {
            // Scrolling down slides each visible FAB by the distance from its top to the content
            // bottom, e.g. 1920 - 1700 = 220 px, and marks it INVISIBLE when the animation ends.
            View container = findViewById(android.R.id.content);
            if (container != null) {
                if (mFABAccept != null && mFABAccept.getVisibility() == View.VISIBLE) {
                    int transY = container.getBottom() - mFABAccept.getTop();
                    ViewCompat.animate(mFABAccept).translationY(transY).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mFABAccept.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                if (mFABReject != null && mFABReject.getVisibility() == View.VISIBLE) {
                    int transY = container.getBottom() - mFABReject.getTop();
                    ViewCompat.animate(mFABReject).translationY(transY).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mFABReject.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }
    }

    public void onChangeScrollableView(View view) {

    }

    @Override
    public void onOverlayOpaqueChanged(ProfileFragment fragment, boolean isOpaque) {
    }

    @Override
    public void onChatIdChanged(ProfileFragment fragment, int userId, int chatId) {
    }

    @Override
    public void onChoice(int requestType, String requestTitle, int choiceIndex) {
        // Dialog results reach the activity, so the choice is passed to the current page's
        // fragment when it takes choices.
        Fragment fragment = mPagerAdapter.getCurrentFragment();
        if (fragment != null && fragment instanceof ChoiceDialogFragment.ChoiceListener) {
            ((ChoiceDialogFragment.ChoiceListener) fragment).onChoice(requestType, requestTitle, choiceIndex);
        }
    }

    @Override
    public void onReject(SurfUser user) {
        // The user is removed from the list by equality with a new SurfUser built from the
        // given user. It is then recorded as handled, and the screen closes once no requests
        // remain.
        createRejectOrAcceptRequest(false, user.id);

        SurfUser surfUser = new SurfUser(user);
        mRequests.remove(surfUser);
        ListManagerUtils.add(mHandledRequests, surfUser);

        mPagerAdapter.notifyDataSetChanged();
        // mCurrentPosition is not changed, so it now points at the user that followed the removed
        // one. Removing the last page leaves it out of bounds and skips the update.
        if (mCurrentPosition >= 0 && mCurrentPosition < mRequests.size()) {
            mIsWannaUser = mRequests.get(mCurrentPosition).isWanna > 0;
            invalidateFAB();
        }

        if (mRequests.size() == 0) {
            onBackPressed();
        }
    }

    @Override
    public void onCancel(SurfUser user) {
    }

    private void initVariables() {
        // The start position defaults to 0, and each RequestUser from the intent is wrapped as a
        // SurfUser. A missing list leaves the pager empty.
        mCurrentPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        final ArrayList<RequestUser> requestUsers = getIntent().getParcelableArrayListExtra(EXTRA_REQUESTS);
        if (requestUsers != null) {
            for (RequestUser u : requestUsers) {
                mRequests.add(new SurfUser(u));
            }
        }
        // Stored id strings are parsed and merged into the sets, which take whatever
        // SetUtils.addAll returns.
        SharedPreferences prefs = getSharedPreferences("requests", MODE_PRIVATE);
        Collection<Integer> likes = HelpUtils.parseIds(prefs.getString(mPrefLikeKey, null), null);
        Collection<Integer> dislikes = HelpUtils.parseIds(prefs.getString(mPrefDislikeKey, null), null);

        mLikedPhotos = SetUtils.addAll(mLikedPhotos, likes);
        mDislikedPhotos = SetUtils.addAll(mDislikedPhotos, dislikes);
    }

    private void restoreVariables(Bundle savedInstanceState) {
        mCurrentPosition = savedInstanceState.getInt(EXTRA_POSITION, 0);

        // Add additional users from savedInstanceState
        ArrayList<SurfUser> users = savedInstanceState.getParcelableArrayList(EXTRA_USERS);
        if (users != null) {
            mRequests.addAll(users);
        }
        users = savedInstanceState.getParcelableArrayList(EXTRA_HANDLED_USERS);
        if (users != null) {
            mHandledRequests.addAll(users);
            // Incoming handled users are removed from the restored list so they are not shown
            // again. In outgoing mode they stay, because a meet change leaves users in the pager.
            if (!mIsOutgoingRequests) {
                mRequests.removeAll(mHandledRequests);
            }
        }

        ArrayList<Integer> ids = savedInstanceState.getIntegerArrayList(mPrefLikeKey);
        if (ids != null) {
            mLikedPhotos = SetUtils.addAll(mLikedPhotos, ids);
        }

        ids = savedInstanceState.getIntegerArrayList(mPrefDislikeKey);
        if (ids != null) {
            mDislikedPhotos = SetUtils.addAll(mDislikedPhotos, ids);
        }
    }

    /**
     * Each stored liked id is looked up in the photos of every ProfileUser in the list. If the
     * photo already reports isLiked 1, the id is dropped. Otherwise the photo is marked liked and
     * its count raised, e.g. likeCount 3 becomes 4, and the id is kept. Ids that match no photo
     * are dropped, so the set keeps only ids still pending on shown photos. Removal goes through
     * the iterator so the loop stays valid.
     */
    private void applyLikes() {
        if (mLikedPhotos != null && mLikedPhotos.size() > 0) {
            Iterator<Integer> iterator = mLikedPhotos.iterator();
            while (iterator.hasNext()) {
                boolean likedPhotoFound = false;
                int likedPhotoId = iterator.next();
                for (SurfUser user : mRequests) {
                    // Only profile users carry photos.
                    final List<Photo> photos = user instanceof ProfileUser ? ((ProfileUser) user).photos : null;
                    if (photos != null && photos.size() > 0) {
                        for (Photo photo : photos) {
                            if (photo.id == likedPhotoId) {
                                if (photo.isLiked == 1) {
                                    iterator.remove();
                                } else {
                                    photo.isLiked = 1;
                                    photo.likeCount += 1;
                                }
                                likedPhotoFound = true;
                                break;
                            }
                        }
                        if (likedPhotoFound) {
                            break;
                        }
                    }
                }
                if (!likedPhotoFound) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Mirrors applyLikes: an id whose photo already reports isLiked 0 is dropped, any other match
     * is set to 0 with its count lowered by one, and unmatched ids are dropped.
     */
    private void applyDislikes() {
        if (mDislikedPhotos != null && mDislikedPhotos.size() > 0) {
            Iterator<Integer> iterator = mDislikedPhotos.iterator();
            while (iterator.hasNext()) {
                int dislikedPhotoId = iterator.next();
                boolean dislikedPhotoFound = false;
                for (SurfUser user : mRequests) {
                    // Only profile users carry photos.
                    final List<Photo> photos = user instanceof ProfileUser ? ((ProfileUser) user).photos : null;
                    if (photos != null && photos.size() > 0) {
                        for (Photo photo : photos) {
                            if (photo.id == dislikedPhotoId) {
                                if (photo.isLiked == 0) {
                                    iterator.remove();
                                } else {
                                    photo.isLiked = 0;
                                    photo.likeCount -= 1;
                                }
                                dislikedPhotoFound = true;
                                break;
                            }
                        }
                        if (dislikedPhotoFound) {
                            break;
                        }
                    }
                }
                if (!dislikedPhotoFound) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The accept FAB shows in outgoing mode, checked when the user is wanna, and in incoming mode
     * only for a user who is not wanna, where it is unchecked. It is GONE otherwise, e.g. incoming
     * with isWanna 1. The reject FAB shows only in incoming mode. A FAB coming back from GONE has
     * its translation reset, because scroll hiding may have left it off screen.
     */
    final void invalidateFAB() {
        if (mFABAccept != null) {
            if (mIsOutgoingRequests || !mIsWannaUser) {
                mFABAccept.setChecked(mIsWannaUser);
                if (mFABAccept.getVisibility() == View.GONE) {
                    mFABAccept.setVisibility(View.VISIBLE);
                    ViewCompat.setTranslationY(mFABAccept, 0);
                }
            } else {
                mFABAccept.setVisibility(View.GONE);
            }
        }
        if (mFABReject != null) {
            if (!mIsOutgoingRequests) {
                if (mFABReject.getVisibility() == View.GONE) {
                    mFABReject.setVisibility(View.VISIBLE);
                    ViewCompat.setTranslationY(mFABReject, 0);
                }
            } else {
                mFABReject.setVisibility(View.GONE);
            }
        }
    }


    private void createRejectOrAcceptRequest(final boolean accept, final int userId) {
        // The analytics event name follows the action; the URL picks the accept or reject
        // endpoint.
        AnalyticsManager.sendEventYandex(accept ? "Event::Requests::Accept" : "Event::Requests::Reject", null);
        String url = accept ? "https://api2.example/v4/surf/acceptRequest" : "https://api2.example/v4/surf/rejectRequest";
        LogUtils.dt(TAG, "createRejectOrAcceptRequest: url = " + url);
        // The response is parsed as a StateResponse and its body is ignored. Caching is off, so
        // every call reaches the server.
        final Request<?> request = new SimpleGsonRequest<>(
                new TypeToken<StateResponse<JsonElement>>() {
                }.getType(),
                Request.Method.POST,
                url,
                createRejectOrAcceptResponseListener(userId)
        );
        request.setShouldCache(false);
        // The request is tracked by user id in its own manager, which onStop does not cancel.
        // The response listener removes the entry.
        WMApi.addMeetParams(this, (BaseRequest) request, userId);
        Request<?> queueRequest = WMApi.getInstance().getRequestQueue().add(request);
        mAcceptRejectManager.put(userId, queueRequest);
    }

    private BaseRequest.ResponseListener<StateResponse<JsonElement>> createRejectOrAcceptResponseListener(final int userId) {
        return new BaseRequest.ResponseListener<StateResponse<JsonElement>>() {
            @Override
            public void onResponse(StateResponse<JsonElement> response) {
                // The entry is removed on success and failure alike; neither path changes the
                // lists or the FABs.
                mAcceptRejectManager.remove(userId);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mAcceptRejectManager.remove(userId);
            }
        };
    }

    /**
     * isWanna picks the meet or cancel-meet endpoint. The request is tracked in mMeetManager, so
     * onStop cancels it if it is still pending.
     */
    private void createMeetRequest(final boolean isWanna, final SurfUser user) {
        AnalyticsManager.sendEventYandex(isWanna ? "Event::Requests::CalmeDor" : "Event::Requests::CalmeDor[Cancel]", null);
        final Request<?> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {
                }.getType(),
                Request.Method.POST,
                isWanna ? "https://api2.example/v4/surf/calmedor" : "https://api2.example/v4/surf/cancelMeet",
                createMeetResponseListener(isWanna, user)
        );
        request.setShouldCache(false);
        WMApi.addMeetParams(this, (BaseRequest) request, user.id);
        Request<?> queueRequest = WMApi.getInstance().getRequestQueue().add(request);
        mMeetManager.put(user.id, queueRequest);
    }

    private BaseRequest.ResponseListener<BaseResponse<JsonElement>> createMeetResponseListener(final boolean isWanna, final SurfUser user) {
        return new BaseRequest.ResponseListener<BaseResponse<JsonElement>>() {
            @Override
            public void onResponse(BaseResponse<JsonElement> response) {
                // Success goes through handleMeetResponse with removeFromList true. The error path
                // only untracks the request, so the isWanna value and FAB check set in
                // performMeetClick stay as they were.
                handleMeetResponse(isWanna, user, true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mMeetManager.remove(user.id);
            }
        };
    }

    /**
     * With removeFromList the user is replaced in the handled list, leaving its isWanna untouched.
     * If the user, matched by id, is still on the current page, the FAB is redrawn using the
     * outgoing rule, isWanna of 0 or above.
     */
    final void handleMeetResponse(boolean isWanna, final SurfUser user, boolean removeFromList) {
        mMeetManager.remove(user.id);
        LogUtils.dt(TAG, "handleMeetResponse: user.isWanna(B)=" + user.isWanna);
        if (removeFromList) {
            ListManagerUtils.replace(mHandledRequests, user);
        } else {
            user.isWanna = isWanna ? -1 : 2;
        }
        LogUtils.dt(TAG, "handleMeetResponse: user.isWanna(A)=" + user.isWanna);
        if (mCurrentPosition >= 0 && mCurrentPosition < mRequests.size()) {
            SurfUser curUser = mRequests.get(mCurrentPosition);
            if (curUser.id == user.id) {
                mIsWannaUser = user.isWanna >= 0;
                invalidateFAB();
            }
        }

    }

    /**
     * Steps run in order: an age gate, where a missing age reads as 0 and shows the birthday
     * dialog; an offline check; a bounds check; then the toggle. The view must be Checkable; the
     * accept FAB is a CheckableFAB.
     */
    final void performMeetClick(View v) {
        if (v == null) {
            return;
        }

        Context context = v.getContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int userAge = prefs.getInt(WMApp.PREF_USER_AGE, 0);
        if (userAge < 18) {
            UIUtils.showConfirmBirthdayDialog(RequestActivity.this);
            return;
        }

        if (!HelpUtils.isOnline(context)) {
            Toast.makeText(context, R.string.txt_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        int ind = mCurrentPosition;
        if (ind < 0 || ind >= mRequests.size()) {
            return;
        }

        SurfUser user = mRequests.get(ind);
        boolean willBeChecked = !((Checkable) v).isChecked();
        ((Checkable) v).setChecked(willBeChecked);

        // Outgoing mode sets isWanna to 2 when checked or -1 when unchecked, before sending, then
        // moves to the next page. ViewPager keeps the last page when there is no next one.
        if (mIsOutgoingRequests) {
            user.isWanna = willBeChecked ? 2 : -1;
            createMeetRequest(willBeChecked, user);

            mViewPager.setCurrentItem(mCurrentPosition + 1, true);
        } else {
            // Incoming mode sends the accept, moves the user to the handled list and updates the
            // pager, as onReject does.
            createRejectOrAcceptRequest(true, user.id);
            mRequests.remove(user);
            ListManagerUtils.add(mHandledRequests, user);
            mPagerAdapter.notifyDataSetChanged();
            // The next user may slide into the same index without a page selection, so the
            // wanna state and FABs are refreshed here.
            if (mCurrentPosition >= 0 && mCurrentPosition < mRequests.size()) {
                mIsWannaUser = mRequests.get(mCurrentPosition).isWanna > 0;
                invalidateFAB();
            }
            // Checked after the removal, so accepting the only remaining request gives size 0 and
            // tells the accept dialog this was the last one.
            boolean lastRequest = (mRequests.size() == 0);
            RequestListFragment.showAcceptDialog(new RequestUser(user), null, RequestActivity.this, lastRequest);
        }
    }
}
