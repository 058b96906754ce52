/*
 * Shows a photo ratings screen in a three-column grid: yesterday's winners first, then the rest of
 * the list, each part under a sticky section header. The gender picked in a toolbar spinner is
 * sent with every POST request, and changing it reloads the list. parseResponse stores the renewal
 * countdown and the winners list, then feeds the adapters; the grid's span lookup reads that same
 * winners list to decide which rows are single cells. Every request is tagged with TAG, so
 * onDestroy can cancel whatever is still pending.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.ServerError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.StateResponse;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.adapter.RatingsAdapter;
import com.calmedor.android.app.ui.adapter.SectionedAdapter;
import com.calmedor.android.app.ui.adapter.StickySectionedAdapter;
import com.calmedor.android.app.ui.dialog.PhotoOfDayExplainDFragment;
import com.calmedor.android.app.ui.dialog.PhotoOfDayShareDFragment;
import com.calmedor.android.app.ui.dialog.PhotoOfDayWinnerDFragment;
import com.calmedor.android.app.ui.widget.DividerItemDecoration;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the rating adapter's callbacks, for dialogs, profiles and the countdown, and as the
 * explain dialog's callbacks, alongside the endless-list base behaviour.
 */
public class RatingsActivity extends EndlessRecyclerActivity<RatingsActivity.Ratings> implements RatingsAdapter.Callbacks, PhotoOfDayExplainDFragment.Callbacks {
    private static final String TAG = LogUtils.makeLogTag("RatingsActivity");

    /**
     * Holds yesterday's winners from the latest response; it is cleared and refilled on each
     * successful parse and read by the span lookup on every layout.
     */
    private final List<RatingPhoto> mWinners = new ArrayList<RatingPhoto>();

    /**
     * Passed to RatingsAdapter; its bottom margin follows the window inset.
     */
    private View mMeContainer;

    private RatingsAdapter mRatingAdapter;
    private SectionedAdapter mSectionedAdapter;

    /**
     * 0 means male and 1 means female; this matches the spinner's item order and the gender
     * request parameter.
     */
    private int mSelectedPosition = 0;

    /**
     * Seconds until renewal as received; any negative value means no response yet, which keeps the
     * info menu item hidden.
     */
    private long mTimeLeft = -1L;// invalid
    /**
     * Elapsed-realtime millis at which mTimeLeft arrived, so the time since then can be subtracted
     * later.
     */
    private long mLastUpdateTime;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // A restored selection wins; otherwise the saved user gender decides, with "male" or a
        // missing value giving 0 and any other string giving 1.
        if (savedInstanceState != null) {
            mSelectedPosition = savedInstanceState.getInt("state_selected_position");
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mSelectedPosition = prefs.getString(WMApp.PREF_USER_GENDER, "male").equals("male") ? 0 : 1;
        }

        mMeContainer = findViewById(R.id.me_container);

        setupToolbarSpinner();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Starts the first load for the chosen gender after onCreate has set up the spinner and
        // views.
        reloadData(false);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_selected_position", mSelectedPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels pending requests carrying TAG, which createDataRequest sets on each one.
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.info_menu, menu);
        final MenuItem actionInfo = menu.findItem(R.id.action_info);
        if (actionInfo != null) {
            final int iconTint = UIUtils.fetchColor(getActionBarToolbar().getContext(), R.attr.colorControlNormal);
            UIUtils.tintMenuItemIcon(iconTint, actionInfo);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem actionInfo = menu.findItem(R.id.action_info);
        // Stays hidden until the first parse sets mTimeLeft to 0 or more; parseResponse
        // invalidates the menu at that moment.
        if (actionInfo != null)
            actionInfo.setVisible(mTimeLeft >= 0);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id != R.id.action_info) return super.onOptionsItemSelected(item);

        // The dialog is shown only while fragments are resumed, and the tag lookup keeps a double
        // tap from stacking two dialogs.
        if (isFragmentsResumed()) {
            AnalyticsManager.sendEvent("Tap::PhotoOfDay::Info");
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("explain_photo_dialog") == null) {
                // Converts to remaining millis: with mTimeLeft 3600 and 90000 ms elapsed since the
                // update, the dialog receives 3600000 - 90000 = 3510000.
                final long timeLeft = mTimeLeft * 1000L - (SystemClock.elapsedRealtime() - mLastUpdateTime);
                PhotoOfDayExplainDFragment dialog = PhotoOfDayExplainDFragment.getInstance(timeLeft);
                dialog.show(fm, "explain_photo_dialog");
            }
        }

        return true;
    }

    @Override
    protected void applyWindowsInset(final int left, final int bottom) {
        super.applyWindowsInset(left, bottom);

        // Casts the layout params to MarginLayoutParams and resets them only when the margin
        // actually changes.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mMeContainer.getLayoutParams();
        if (lp.bottomMargin != bottom) {
            lp.bottomMargin = bottom;
            mMeContainer.setLayoutParams(lp);
        }
    }

    @Nullable
    @Override
    protected View createEmptyView(final LayoutInflater inflater, final ViewGroup container) {
        final View empty = inflater.inflate(R.layout.empty_action_new, container, false);
        final ImageView emptyImage = (ImageView) empty.findViewById(R.id.image);
        emptyImage.setImageResource(R.drawable.ic_ratings_filled);

        String hint = getString(R.string.ratings_no_data);
        int secondaryColor = UIUtils.fetchColor(this, android.R.attr.textColorSecondary);
        // Styles the text after the first blank line smaller and in the secondary colour. start >
        // 0 skips styling when there is no "\n\n" (indexOf gives -1) or when it sits at index 0.
        // For "No data\n\nTry later", start is 7 and the span runs to the end.
        final int start = hint.indexOf("\n\n");
        final int end = hint.length();
        // create span to impl our custom look
        SpannableString span = new SpannableString(hint);
        if (start > 0) {
            span.setSpan(new ForegroundColorSpan(secondaryColor), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new AbsoluteSizeSpan(14, true), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        ((TextView) empty.findViewById(R.id.empty_text)).setText(span);

        // remove action btn
        empty.findViewById(R.id.btn_action).setVisibility(View.GONE);
        empty.findViewById(R.id.txt_action).setVisibility(View.GONE);

        return empty;
    }

    @Override
    protected RecyclerView.Adapter<? super RecyclerView.ViewHolder> createAdapter(final Context context) {
        // The rating adapter is wrapped by the sticky sectioned adapter, which adds the header
        // rows; the wrapper is what the RecyclerView receives.
        mRatingAdapter = new RatingsAdapter(this, mMeContainer, this);

        mSectionedAdapter = new StickySectionedAdapter(mRatingAdapter) {
            @Override
            public SectionedAdapter.SectionViewHolder onCreateSectionViewHolder(final ViewGroup parent, final int viewType) {
                final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_section_ratings, parent, false);
                return new SimpleSectionHolder(v);
            }

            @Override
            public void onBindSectionViewHolder(final SectionedAdapter.SectionViewHolder viewHolder, final int position) {
                // Only a SimpleSection carries text; any other section binds null, which clears a
                // recycled header.
                SectionedAdapter.Section adapterPosition = getSection(position);
                CharSequence text = null;
                if (adapterPosition instanceof SimpleSection) {
                    text = ((SimpleSection) adapterPosition).text;
                }

                ((SimpleSectionHolder) viewHolder).text.setText(text);
            }
        };
        // The sections get fixed ids, -10 and -11, in parseResponse.
        mSectionedAdapter.setHasStableIds(true);
        return mSectionedAdapter;
    }

    @NonNull
    @Override
    protected BaseRequest<?> createDataRequest() {
        // The TypeToken makes Gson build StateResponse<Ratings>. The gender parameter comes from
        // mSelectedPosition when the request is created, so a spinner change takes effect on the
        // next reload.
        SimpleGsonRequest<StateResponse<Ratings>> request = new SimpleGsonRequest(new TypeToken<StateResponse<Ratings>>() {
        }.getType(), Request.Method.POST, "https://api.datingservice.example/v6/rating", this);
        // add default params
        WMApi.addDefaultParams(this, request);
        // add specific params
        request.addParam("gender", mSelectedPosition == 0 ? "male" : "female");
        request.setTag(TAG);
        return request;
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull BaseResponse<Ratings> response, @Nullable Cache.Entry cacheEntry) {
        // A response without data is reported through onErrorResponse as a ServerError; both
        // branches return the same ParsedResponse.
        if (response.data == null) {
            LogUtils.dt(TAG, "onResponse: data is empty");
            onErrorResponse(new ServerError());
        } else {
            // update toolbar
            final boolean initialSet = mTimeLeft < 0;
            mTimeLeft = response.data.timeLeft;
            mLastUpdateTime = SystemClock.elapsedRealtime();
            if (initialSet)
                supportInvalidateOptionsMenu();
            // clear winners in any case
            mWinners.clear();
            // fill winners
            if (response.data.yesterday != null) {
                mWinners.addAll(response.data.yesterday);
            }
            // apply data
            mRatingAdapter.updateRatings(response.data);
            // apply sections
            SectionedAdapter.Section[] sections = {
                    new SectionedAdapter.SimpleSection(-10L, 0, getString(R.string.ratings_yesterday_winners)),
                    new SectionedAdapter.SimpleSection(-11L, mWinners.isEmpty() ? 1 : mWinners.size(), getString(R.string.ratings_today))
            };
            mSectionedAdapter.setSections(sections);
        }
        return new ParsedResponse(0, false);
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(final RecyclerView.Adapter<?> adapter, final int spanCount) {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int adapterPosition) {
                // Position 0 and every position after the winners span the full width; winners
                // take one cell. With 4 winners and spanCount 3, position 0 spans 3, positions 1
                // to 4 span 1, and position 5 onward spans 3.
                return adapterPosition < 1 || adapterPosition >= 1 + mWinners.size() ? spanCount : 1;
            }

            @Override
            public int getSpanIndex(final int adapterPosition, final int spanCount) {
                // Winners fill cells left to right starting after the header: positions 1 to 4 get
                // indices 0, 1, 2, 0; full-width rows always start at 0.
                return adapterPosition < 1 || adapterPosition >= 1 + mWinners.size() ? 0 : (adapterPosition - 1) % spanCount;
            }
        };
    }

    @Override
    protected void onSetupRecyclerView(final RecyclerView rv, final int orientation) {
        final DividerItemDecoration decor = new DividerItemDecoration(this, true, false, true);
        rv.addItemDecoration(decor);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_ratings;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return 6;
    }

    @Override
    protected boolean isEndless() {
        // The whole rating list comes from one request, so no paging happens and getLimit returns
        // 0.
        return false;
    }

    @Override
    protected int getSpanCount() {
        return 3;
    }

    @Override
    protected int getLimit() {
        return 0;
    }

    @Override
    public void onTimerFinished() {
        // When the adapter's countdown ends, a refresh fetches the new ratings and a fresh
        // timeLeft.
        requestDataRefresh();
    }

    @Override
    public void showShareDialog() {
        if (isFragmentsResumed()) {
            FragmentManager fm = getSupportFragmentManager();
            // The tag check keeps repeated taps from opening a second share dialog.
            if (fm.findFragmentByTag("help_day_photo_dialog") == null) {
                new PhotoOfDayShareDFragment().show(fm, "help_day_photo_dialog");
            }
        }
    }

    @Override
    public void showWinnerDialog(final int position, final int photoRes) {
        if (isFragmentsResumed()) {
            FragmentManager fm = getSupportFragmentManager();
            // As with the other dialogs, it opens only while fragments are resumed and none with
            // this tag exists.
            if (fm.findFragmentByTag("winner_day_photo_dialog") == null) {
                PhotoOfDayWinnerDFragment.getInstance(position, photoRes).show(fm, "winner_day_photo_dialog");
            }
        }
    }

    @Override
    public void showUser(@NonNull final SurfUser user) {
        // Skips navigation when the activity is already finishing.
        if (!isFinishing()) {
            startProfileActivity(user);
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // no more
    }

    private void setupToolbarSpinner() {
        final Toolbar toolbar = getActionBarToolbar();
        // Men is listed first and women second, matching the 0 and 1 meaning of mSelectedPosition.
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.toolbar_spinner_dropdown, new String[]{getString(R.string.ratings_men), getString(R.string.ratings_women)});
        adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
        final LayoutInflater inflater = LayoutInflater.from(toolbar.getContext());
        Spinner spinner = (Spinner) inflater.inflate(R.layout.spinner_toolbar, toolbar, false);
        spinner.setAdapter(adapter);
        // The selection is set before the listener is attached, and onItemSelected compares
        // positions, so the initial callback with the same position triggers no reload.
        spinner.setSelection(mSelectedPosition);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only a real change reloads; the recycler's current child views are then removed
                // so rows from the previous gender are not left on screen.
                if (mSelectedPosition != position) {
                    mSelectedPosition = position;
                    // reload ratings for the selected gender
                    reloadData(false);
                    // remove UI
                    getRecyclerView().removeAllViews();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // do nothing
            }
        });
        toolbar.addView(spinner);
    }

    /**
     * Gson-mapped body of the rating response; timeLeft is read from "time_to_renew" and is used
     * as seconds when the info dialog opens.
     */
    public static class Ratings {
        public RatingPhoto me;

        public List<RatingPhoto> yesterday;

        public List<RatingPhoto> today;

        @SerializedName("time_to_renew")
        public long timeLeft;
    }

    public static class RatingPhoto {
        @SerializedName("user_id")
        public int userId;
        public int position;
        public int likes;
        public String name;
        public int age;
        public String photo;
        public boolean winner;

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof RatingPhoto)) return false;

            final RatingPhoto that = (RatingPhoto) o;

            // Equality compares only userId and the winner flag, so the same user as a winner and
            // in today's list counts as two different entries.
            return (this.userId == that.userId) && this.winner == that.winner;
        }
    }
}
