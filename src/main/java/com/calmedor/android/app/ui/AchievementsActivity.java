/*
 * Shows the stored user's achievements in a grid whose first cell is a full-width header, and
 * reloads the user from the server on refresh. onCreate fills the adapter from the user saved in
 * preferences. While the activity is started, a change to the achievements preference key replaces
 * the adapter contents. requestDataRefresh drops the cached user response and queues a fresh
 * request tagged with TAG; mRequest tracks that one pending refresh until it succeeds, fails or is
 * cancelled, and onDestroy cancels every request under TAG.
 */
package com.calmedor.android.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Achievement;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.adapter.AchievementsAdapter;
import com.calmedor.android.app.ui.dialog.AchievementDialog;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;

public class AchievementsActivity extends BaseActivity
        implements BaseRequest.ResponseListener<BaseResponse<ProfileUser>>,
        AchievementsAdapter.Callbacks {

    private static final String TAG = LogUtils.makeLogTag("AchievementsActivity");

    private AchievementsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * The refresh in flight, or null. It is cleared on success, error and cancel, and onResponse
     * reads its cache entry to tell a network answer from a cached one.
     */
    private Request<?> mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_achievements);

        setupBackNavigation();

        // Requires a user already saved in preferences, since the null default would leave nothing
        // to read achievements from.
        MyUser user = PrefUtils.getUser(this, null);

        View listHeader = View.inflate(this, R.layout.header_achievements, null);
        mAdapter = new AchievementsAdapter(this, -1);
        mAdapter.setHasStableIds(true);
        // The header becomes adapter position 0, which the span lookup in initRecyclerView
        // stretches across every column.
        mAdapter.setHeader(listHeader);
        mAdapter.addAll(user.achievements);

        int numGridColumns =
                getResources().getInteger(R.integer.achievements_num_columns);
        initRecyclerView(mAdapter, numGridColumns);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered in onStart and unregistered in onStop, so preference changes reach the
        // adapter only while the activity is started.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancel all requests with given tag
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        super.onSharedPreferenceChanged(preferences, key);

        LogUtils.dt(TAG, "onSharedPreferenceChanged: key = " + key);

        // Only the achievements key rebuilds the grid. The adapter check covers a callback
        // arriving before onCreate has built it.
        if (key.equals(PrefUtils.PREF_USER_ACHIEVEMENTS) && mAdapter != null) {
            MyUser user = PrefUtils.getUser(this, null);
            mAdapter.replaceAll(user.achievements);
        }
    }

    @Override
    protected void applyWindowsInset(int top, int bottom) {
        final View mainContent = findViewById(R.id.main_content);
        // Only the top inset goes to the main content, which keeps its own bottom padding.
        applyWindowsInsetToView(mainContent, top, mainContent.getPaddingBottom());

        // The recycler's top padding is the base for both edges, and the bottom inset is added
        // below it. With top padding 8 and a bottom inset of 48, the values passed are 8 and 56.
        int verticalPadding = mRecyclerView.getPaddingTop();
        applyWindowsInsetToView(mRecyclerView, verticalPadding, verticalPadding + bottom);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Direction -1 asks whether the list can still scroll up, so swipe-to-refresh starts only
        // when the grid is at its top.
        return ViewCompat.canScrollVertically(mRecyclerView, -1);
    }

    @Override
    protected void requestDataRefresh() {
        // Only one refresh is kept pending, so an older response cannot arrive after a newer
        // request has started.
        cancelRequest();

        RequestQueue queue = WMApi.getInstance().getRequestQueue();
        Request<?> request = WMApi.createMyUserRequest(this, TAG, this);

        // Invalidate the cached response of this request
        queue.add(new InvalidateCacheRequest(queue.getCache(), null,
                request.getCacheKey(), true));

        // The request returned by the queue is kept so a later refresh can cancel it.
        mRequest = queue.add(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed refresh only stops the refreshing indicator; the achievements already shown
        // stay as they are.
        mRequest = null;
        onRefreshingStateChanged(false);
    }

    @Override
    public void onResponse(BaseResponse<ProfileUser> response) {
        // Update user state only for responses not served from cache
        if (mRequest != null && mRequest.getCacheEntry() == null) {
            // This assumes the user request answers with a StateResponse.
            StateResponse stateResponse = (StateResponse) response;
            PrefUtils.putUserState(this, stateResponse.state);
        }

        mRequest = null;
        onRefreshingStateChanged(false);
    }

    @Override
    public void onAchievementClick(View view, Achievement achievement) {
        // The dialog is shown only while fragments are resumed, because showing it after the state
        // is saved would throw. The tag lookup stops a quick second tap from opening a duplicate.
        if (isFragmentsResumed()) {
            FragmentManager fm = getSupportFragmentManager();

            Fragment fragment = fm.findFragmentByTag("achievement_info_dialog");
            if (fragment == null) {
                AchievementDialog dialog = AchievementDialog.getInstance(achievement);
                dialog.show(fm, "achievement_info_dialog");
            }
        }
    }

    private void initRecyclerView(RecyclerView.Adapter<?> adapter, int numColumns) {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // use a grid layout manager
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numColumns);
        gridLayoutManager.setSmoothScrollbarEnabled(true);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 is the header and spans all numColumns columns; every achievement
                // takes one column.
                if (position == 0) {
                    return numColumns;
                } else {
                    return 1;
                }
            }

            @Override
            public int getSpanIndex(int position, int spanCount) {
                if (position <= 0) {
                    return super.getSpanIndex(position, spanCount);
                }

                // Achievements are counted from position 1, so each row starts in column 0 after
                // the header. With 3 columns, position 1 maps to 0, 3 to 2 and 4 back to 0.
                return (position - 1) % spanCount;
            }
        });

        // The same pixel spacing goes between items and along both outer edges.
        int spaceIncrement = getResources().getDimensionPixelOffset(R.dimen.achievement_item_space);
        SpaceItemDecoration spaceItemDecoration =
                new SpaceItemDecoration(spaceIncrement) // item spaces
                        .setVerticalEdgesSpacesEnabled(true)
                        .setHorizontalEdgesSpacesEnabled(true);

        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(spaceItemDecoration);
        // Declares that content changes do not resize the RecyclerView itself, so replacing the
        // list does not force a full relayout.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Cancels the pending request, if any.
     */
    private void cancelRequest() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }
}
