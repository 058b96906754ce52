/*
 * Shows the sticker market: a list of sticker packs read from a local content provider and
 * refreshed from a server. A POST fetch returns pack data, and onResponse writes packs and
 * stickers into the provider as one batch. The ContentObserver then forces the cursor loader, and
 * onLoadFinished folds the joined rows back into mFamilies, which backs the adapter. Download
 * progress lives in the "in_progress_stats" string of the "stickers" preferences; it is merged
 * into each family and read again on every row bind. Free packs download at once, while priced
 * packs go through a confirm dialog and a purchase request before the download service starts.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.TextViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Sticker;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.provider.SQLiteContentProvider;
import com.calmedor.android.app.service.DownloadIntentService;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.AsyncProviderTask;
import com.calmedor.android.app.util.ErrorPopupManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A fragment representing a list of StickerFamilies. List items can be
 * given an 'activated' state upon selection.
 */
public class StickerMarketFragment extends BaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener,
        BaseRequest.ResponseListener<BaseResponse<List<StickerFamily>>>,
        ErrorPopupManager.Callbacks {

    /**
     * The fragment's ListView.
     */
    ListView mListView;

    /**
     * The Adapter which will be used to populate the ListView with
     * Views.
     */
    StickerFamilyAdapter mStickerFamilyAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Request code passed to startActivityForResult for the sticker settings screen and matched
     * again in onActivityResult.
     */
    private static final int STICKER_SETTINGS_REQUEST = 904;
    static final String TAG = StickerMarketFragment.class.getSimpleName();

    /**
     * Pack whose download button was last tapped. It is kept across the confirm dialog and saved
     * in instance state so onConfirmResult still finds it, and it is cleared there after either
     * answer.
     */
    private StickerFamily mCurrentFamily;
    /**
     * Edit action, shown only while at least one loaded pack is added.
     */
    private MenuItem mEditMenu;
    /**
     * Holds failed market requests with their messages. While it is non-empty loadStickerFamilies
     * sends nothing new, and onRetryClick resends what it holds.
     */
    ErrorPopupManager mErrorPopupManager;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public StickerMarketFragment() {
    }

    /**
     * Bundle keys for the activated pack id and for mCurrentFamily.
     */
    private static final String STATE_ACTIVATED_ID = "state_activated_id";
    private static final String STATE_PACK = "state_pack";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The id of the currently activated sticker family, -1 if none is activated.
     */
    int mActivatedId = -1;

    /**
     * List of StickerFamilies
     */
    private List<StickerFamily> mFamilies = new ArrayList<>();

    /**
     * Market request currently queued. A non-null value blocks new loads in loadStickerFamilies,
     * restores the spinner in onResume and is the key under which errors are filed. It is cleared
     * on a final response or an error.
     */
    private Request<?> mInFlightMarketRequest;

    /**
     * Watches both sticker tables, so any provider change there, including writes made by this
     * fragment, forces the pack loader to query again. The Handler ties delivery to the thread
     * that constructs the fragment.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The observer stays registered from onAttach to onDetach, and this guard drops
            // changes that arrive while the fragment is not added.
            if (!isAdded()) {
                return;
            }
            // The loader exists only after onActivityCreated has called initLoader, so a change
            // before that is ignored.
            Loader<Cursor> loader = getLoaderManager().getLoader(PACK_LOADER_ID);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onItemSelected(StickerFamily family, boolean force);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(StickerFamily family, boolean force) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The instance is retained across configuration changes, so fields such as
        // mInFlightMarketRequest and mFamilies survive rotation and onCreate is not run again for
        // them.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PACK)) {
                mCurrentFamily = savedInstanceState.getParcelable(STATE_PACK);
            }
        }

        // Starts the first market fetch without invalidating the cache. mErrorPopupManager is
        // still null at this point, which the guard in loadStickerFamilies allows for.
        loadStickerFamilies(false);
        LogUtils.dt(TAG, "Files dir path: " + getActivity().getFilesDir().getAbsolutePath());
    }

    @Override
    public void onDestroy() {
        // Cancels every queued request tagged with TAG, which includes the market fetch and the
        // purchase requests from buyStickers.
        WMApi.getInstance().getRequestQueue().cancelAll(TAG);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts or reconnects to the pack loader; onLoadFinished fills mFamilies from its cursor.
        getLoaderManager().initLoader(PACK_LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_refreshable_list_no_empty,
                container, false);

        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mListView.setItemsCanFocus(true);
        // Any touch on the list hides the error popup; returning false leaves the touch to the
        // list for scrolling and clicks.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mErrorPopupManager.hidePopupIfNeeded();
                return false;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A user click selects with force true, while the automatic first selection in
                // onLoadFinished passes false. In single-choice mode the adapter is redrawn
                // because getView hides the download controls on the activated row.
                StickerFamily family = (StickerFamily) adapterView.getAdapter().getItem(position);
                mCallbacks.onItemSelected(family, true);
                mActivatedId = family.id;
                if (mListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                    mStickerFamilyAdapter.notifyDataSetChanged();
                }
            }
        });
        // The adapter is built here because its constructor reads colors and preferences through
        // getContext().
        mStickerFamilyAdapter = new StickerFamilyAdapter();
        mListView.setAdapter(mStickerFamilyAdapter);

        // A new manager starts empty with each view and is recycled in onDestroyView, while the
        // retained fragment keeps its own fields.
        mErrorPopupManager = new ErrorPopupManager(this);
        mErrorPopupManager.init(getActivity(), rootView);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3,
                R.color.refresh_progress_4);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Releases the popup tied to this view; a new manager is made in the next onCreateView.
        mErrorPopupManager.recycle();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_ID)) {
            // Looks the saved id up in mFamilies. If the families are not loaded yet, no row is
            // checked, but mActivatedId still takes the id, so onLoadFinished reselects it later.
            setActivatedPositionById(savedInstanceState.getInt(STATE_ACTIVATED_ID));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registration is paired with onDetach. Because the instance is retained, this runs again
        // for each new host activity after the previous detach.
        final ContentResolver contentResolver = context.getContentResolver();
        // Passing true also reports changes to URIs below these, such as single pack or sticker
        // rows.
        contentResolver.registerContentObserver(MessengerContract.Stickers.CONTENT_URI,
                true, mObserver);
        contentResolver.registerContentObserver(MessengerContract.StickerPacks.CONTENT_URI,
                true, mObserver);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        // One observer object was registered for both URIs, so this single call undoes both
        // registrations.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request that outlived a configuration change is still pending, so the new view's
        // spinner is turned back on.
        if (mInFlightMarketRequest != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-applies progress that may have changed while stopped, when the listener below was not
        // registered.
        applyInProgressStickers();
        // The "stickers" file holds in_progress_stats, which downloadStickers writes and the
        // adapter reads. The listener is active only between onStart and onStop.
        SharedPreferences pref = getActivity().getSharedPreferences("stickers", Context.MODE_PRIVATE);
        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        SharedPreferences pref = getActivity().getSharedPreferences("stickers", Context.MODE_PRIVATE);
        pref.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedId != -1) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_ID, mActivatedId);
        }
        // Keeps the pack awaiting purchase confirmation through process recreation.
        if (mCurrentFamily != null) {
            outState.putParcelable(STATE_PACK, mCurrentFamily);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_menu, menu);

        mEditMenu = menu.findItem(R.id.action_edit);
        int tintColor;
        // Tints the edit icon with colorControlNormal from the toolbar's themed context when the
        // host is a BaseActivity, and otherwise from the fragment's own context.
        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
            tintColor = UIUtils.fetchColor(activity.getActionBarToolbar().getContext(), R.attr.colorControlNormal);
        } else {
            tintColor = UIUtils.fetchColor(getContext(), R.attr.colorControlNormal);
        }
        UIUtils.tintMenuItemIcon(tintColor, mEditMenu);

        // The edit action is shown only if some pack has isAdded of at least 1. onLoadFinished
        // calls supportInvalidateOptionsMenu after each load, so this check reruns.
        boolean visible = false;
        if (mFamilies != null) {
            for (StickerFamily family : mFamilies) {
                if (family.isAdded >= 1) {
                    visible = true;
                    break;
                }
            }
        }
        mEditMenu.setVisible(visible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Only packs with a nonzero isAdded go to the settings screen for reordering.
                ArrayList<StickerFamily> installedFamilies = new ArrayList<>();
                for (StickerFamily family : mFamilies) {
                    if (family.isAdded != 0) {
                        installedFamilies.add(family);
                    }
                }
                Intent intent = new Intent(getActivity(), StickerSettingsActivity.class);
                // With no packs loaded, the extra is left out entirely. With packs loaded but none
                // added, an empty list is sent.
                if (mFamilies.size() > 0) {
                    intent.putParcelableArrayListExtra(
                            "extra_sticker_families",
                            installedFamilies);
                }
                startActivityForResult(intent, STICKER_SETTINGS_REQUEST);

                // Applies the slide transition to the activity start just made.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == STICKER_SETTINGS_REQUEST) {
            LogUtils.dt(TAG, "STICKER_SETTINGS_REQUEST: result=" + resultCode);
            // The settings screen returns the reordered list. Each pack's orderIndex is written to
            // order_number with one shared timestamp, all in a single batch; an empty list gives
            // an empty batch.
            if (resultCode == Activity.RESULT_OK && data != null) {
                List<StickerFamily> families =
                        data.getParcelableArrayListExtra("extra_sticker_families");
                if (families == null) {
                    return;
                }

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                long now = System.currentTimeMillis();
                for (StickerFamily family : families) {
                    ops.add(ContentProviderOperation.newUpdate(MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(family.id)))
                            .withValue("order_number", family.orderIndex)
                            .withValue("updated", now)
                            .build());
                }
                try {
                    // Runs synchronously on the calling thread; a failure is only logged.
                    WMApp.getApp().getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger",
                            ops);
                } catch (RemoteException | OperationApplicationException e) {
                    LogUtils.et(TAG, "Sticker packs ordering failed: " + e.toString(), e);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(TAG, "Sticker Market Response error: " + error);
        // The failed request is filed with its message so onRetryClick can resend it. Until then,
        // loadStickerFamilies refuses new fetches because the manager is non-empty.
        mErrorPopupManager.add(mInFlightMarketRequest, VolleyErrorHelper.getMessage(error, WMApp.getApp()));
        mInFlightMarketRequest = null;
        // The fetch is sent from onCreate, so a reply can arrive before onCreateView has set this
        // field.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResponse(final BaseResponse<List<StickerFamily>> response) {
        // A null body is treated as a server error with no network response.
        if (response == null) {
            onErrorResponse(new ServerError());
            return;
        }

        // An "error" envelope carries a status code in message. For example, message "404" becomes
        // a ServerError whose NetworkResponse has status 404. A non-numeric message gives a
        // ServerError with no response.
        if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse networkResponse;
            try {
                int code = Integer.parseInt(response.message);
                networkResponse = new NetworkResponse(code, null, null, true);
            } catch (NumberFormatException e) {
                onErrorResponse(new ServerError((NetworkResponse) null));
                return;
            }

            onErrorResponse(new ServerError(networkResponse));
            return;
        }

        // A response that arrives while the request's cache entry needs a refresh but has not
        // expired is ignored. mInFlightMarketRequest stays set and the spinner keeps running.
        Cache.Entry cacheEntry = null;
        if (mInFlightMarketRequest != null) {
            cacheEntry = mInFlightMarketRequest.getCacheEntry();
        }
        if (cacheEntry != null && cacheEntry.refreshNeeded() && !cacheEntry.isExpired()) {
            return;
        }
        LogUtils.dt(TAG, "Sticker Market Response success: " + response);
        // Success clears any error filed for this request and frees loadStickerFamilies to send
        // again.
        mErrorPopupManager.remove(mInFlightMarketRequest);
        mInFlightMarketRequest = null;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // An empty or missing list writes nothing, so the provider and the list stay as they were.
        if (response.data != null && response.data.size() > 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // Yield points are spread over the batch. An op may yield when its 1-based position,
            // ops.size() + 1 while it is being built, is a multiple of this value; with 50, the
            // 50th and 100th ops would allow a yield.
            int maxOperationsPerYield = SQLiteContentProvider.getMaxOperationsPerYield();
            long now = System.currentTimeMillis();
            for (StickerFamily family : response.data) {
                if (family.stickers != null) {
                    for (Sticker sticker : family.stickers) {
                        // Each sticker gets an insert and then an update on its own id, so a row
                        // already in the table still receives the new url, pack id and timestamp.
                        ops.add(ContentProviderOperation.newInsert(MessengerContract.Stickers.CONTENT_URI)
                                .withValue("sticker_id", sticker.id)
                                .withValue("url", sticker.url)
                                .withValue("pack_id", family.id)
                                .withValue("updated", now)
                                .withYieldAllowed((ops.size() + 1) % maxOperationsPerYield == 0)
                                .build());
                        ops.add(ContentProviderOperation.newUpdate(MessengerContract.Stickers.buildStickerUri(String.valueOf(sticker.id)))
                                .withValue("url", sticker.url)
                                .withValue("pack_id", family.id)
                                .withValue("updated", now)
                                .withYieldAllowed((ops.size() + 1) % maxOperationsPerYield == 0)
                                .build());
                    }
                }
                // The pack row follows its stickers, again as an insert plus an update by pack id.
                // Its is_added value comes from the server reply.
                ops.add(ContentProviderOperation.newInsert(MessengerContract.StickerPacks.CONTENT_URI)
                        .withValue("pack_id", family.id)
                        .withValue("name", family.name)
                        .withValue("thumbnail", family.previewUrl)
                        .withValue("price", family.price)
                        .withValue("is_added", family.isAdded)
                        .withValue("updated", now)
                        .withYieldAllowed((ops.size() + 1) % maxOperationsPerYield == 0)
                        .build());
                ops.add(ContentProviderOperation.newUpdate(MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(family.id)))
                        .withValue("name", family.name)
                        .withValue("thumbnail", family.previewUrl)
                        .withValue("price", family.price)
                        .withValue("is_added", family.isAdded)
                        .withValue("updated", now)
                        .withYieldAllowed((ops.size() + 1) % maxOperationsPerYield == 0)
                        .build());
            }
            // Batches under 100 ops run inline; larger ones go to AsyncProviderTask. For example,
            // 10 packs of 3 stickers give 10 × (3 × 2 + 2) = 80 ops and run inline, while 13 such
            // packs give 104 and run in the task.
            if (ops.size() < 100) {
                LogUtils.dt(TAG, "Stickers insertion ops size: " + ops.size());
                try {
                    // A failed inline batch is only logged, and the list keeps its previous
                    // contents.
                    WMApp.getApp().getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger",
                            ops);
                } catch (RemoteException | OperationApplicationException e) {
                    LogUtils.et(TAG, "Stickers insertion failed: " + e.toString(), e);
                }
            } else {
                AsyncProviderTask task = new AsyncProviderTask(WMApp.getApp().getContentResolver());
                task.execute(ops.toArray(new ContentProviderOperation[ops.size()]));
            }
        }
    }

    @Override
    public void onRetryClick(View view) {
        // For each request held by the error popup manager, a cache invalidation for its key is
        // queued just before the request itself. mInFlightMarketRequest ends up as the last
        // non-null request, which later responses and onResume check.
        RequestQueue queue = WMApi.getInstance().getRequestQueue();
        for (Request<?> r : mErrorPopupManager) {
            mInFlightMarketRequest = r;
            if (mInFlightMarketRequest == null) {
                continue;
            }

            Request<?> invalidateCacheRequest = new InvalidateCacheRequest(queue.getCache(), null,
                    mInFlightMarketRequest.getCacheKey(), false);
            queue.add(invalidateCacheRequest);
            queue.add(mInFlightMarketRequest);
        }
        // Emptying the manager lets loadStickerFamilies run again once the resent request has
        // finished.
        mErrorPopupManager.removeAll();

        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onRefresh() {
        // Errors are dropped first because loadStickerFamilies refuses to send while any are
        // pending. A request already in flight still blocks the refresh and only stops the
        // spinner.
        mErrorPopupManager.removeAll();
        requestDataRefresh();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // When called off the main thread, the call is reposted to the main looper with the same
        // arguments. This way applyInProgressStickers changes mFamilies and the adapter only
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LogUtils.dt(TAG, "Not in MAIN Looper: key = " + key);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onSharedPreferenceChanged(sharedPreferences, key);
                }
            });
            return;
        }

        LogUtils.dt(TAG, "onSharedPreferenceChanged: key = " + key);
        // Only the in-progress map matters; any other key in the "stickers" file is ignored.
        if (key.equals("in_progress_stats")) {
            applyInProgressStickers();
        }
    }

    @Override
    protected void applyWindowsInsetInternal(int left, int bottom) {
        if (mListView != null) {
            mListView.setPadding(mListView.getPaddingLeft(),
                    mListView.getPaddingTop(),
                    mListView.getPaddingRight(),
                    bottom);
        }
    }

    private void requestDataRefresh() {
        loadStickerFamilies(true);
    }

    /**
     * Lets the host turn single-choice activation on or off. Switching on re-checks the row for
     * mActivatedId. Before onCreateView, mListView is null and nothing happens.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        if (mListView != null) {
            if (activateOnItemClick) {
                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                setActivatedPositionById(mActivatedId);
            } else {
                mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
        }
    }

    /**
     * Checks the row at position, or with INVALID_POSITION unchecks whichever row is checked. Does
     * nothing before the view exists.
     */
    private void setActivatedPosition(int position) {
        if (mListView != null) {
            if (position == ListView.INVALID_POSITION) {
                int itemPosition = mListView.getCheckedItemPosition();
                if (itemPosition != ListView.INVALID_POSITION) {
                    mListView.setItemChecked(itemPosition, false);
                }
            } else {
                mListView.setItemChecked(position, true);
            }
        }
    }

    /**
     * Finds the list position of the pack with this id and checks that row; adapter rows are
     * mFamilies in order, so the index is the position. An id that is not found unchecks the
     * current row. The value -1 serves both as INVALID_POSITION and as the "nothing activated"
     * value of mActivatedId. mActivatedId takes the id even when nothing matched, so a later load
     * can select it.
     */
    private void setActivatedPositionById(int id) {
        if (mListView != null) {
            int position = ListView.INVALID_POSITION;
            if (id == ListView.INVALID_POSITION) {
                setActivatedPosition(ListView.INVALID_POSITION);
            } else if (mStickerFamilyAdapter != null) {
                for (int i = 0; i < mFamilies.size(); i++) {
                    if (mFamilies.get(i).id == id) {
                        position = i;
                        break;
                    }
                }

                setActivatedPosition(position);
            }
        }
        mActivatedId = id;
    }

    /**
     * Sends the market fetch unless one is in flight or errors are pending; in that case it only
     * stops the spinner. With uiRefresincho true, an invalidation of the request's cache key is
     * queued just before the request.
     */
    private void loadStickerFamilies(boolean uiRefresincho) {
        if (mInFlightMarketRequest != null || (mErrorPopupManager != null && !mErrorPopupManager.isEmpty())) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        // The TypeToken keeps the full generic type BaseResponse<List<StickerFamily>> for Gson
        // parsing.
        Type type = new TypeToken<BaseResponse<List<StickerFamily>>>() {
        }.getType();
        final SimpleGsonRequest<BaseResponse<List<StickerFamily>>> request =
                new SimpleGsonRequest<>(type,
                        Request.Method.POST, "https://api.app.example/v6/messenger/getStickers",
                        this);
        WMApi.addDefaultParams(getActivity(), request);
        // The TAG tag lets onDestroy cancel this request.
        request.setTag(TAG);
        request.setCacheSoftTtl(60 * 24 * 7);
        request.setCacheTtl(24 * 365);

        RequestQueue queue = WMApi.getInstance().getRequestQueue();
        if (uiRefresincho) {
            Request<?> invalidateCacheRequest = new InvalidateCacheRequest(queue.getCache(), null,
                    request.getCacheKey(), true);
            queue.add(invalidateCacheRequest);
        }
        // queue.add returns the request itself, which becomes the in-flight marker.
        mInFlightMarketRequest = queue.add(request);
    }

    /**
     * Tells the server to add or remove pack groupId and writes its is_added column right away,
     * without waiting for the reply. isAdded is the current state: true sends the remove call and
     * writes "0", false sends the add call and writes "1". A successful reply queues an
     * invalidation of a getStickers cache key and removes "stickers_last_check" from the default
     * preferences; an error is only logged.
     */
    static void addOrRemoveStickers(Context context, final String tag, int groupId, final boolean isAdded) {
        Type type = new TypeToken<BaseResponse<com.google.gson.JsonElement>>() {
        }
                .getType();
        SimpleGsonRequest<BaseResponse<com.google.gson.JsonElement>> request =
                new SimpleGsonRequest<>(type,
                        Request.Method.POST,
                        isAdded ? "https://api.app.example/v6/messenger/removeStickers"
                                : "https://api.app.example/v6/messenger/addStickers",
                        new BaseRequest.ResponseListener<BaseResponse<com.google.gson.JsonElement>>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (isAdded) {
                                    LogUtils.dt(tag, "Remove sticker Response error: " + error);
                                } else {
                                    LogUtils.dt(tag, "Add sticker Response error: " + error);
                                }
                            }

                            @Override
                            public void onResponse(BaseResponse<com.google.gson.JsonElement> response) {
                                // A dummy request for the getStickers URL is built only to obtain
                                // a cache key to invalidate.
                                Request<?> request = WMApi.createDummyRequest(WMApp.getApp(),
                                        "https://api.app.example/v6/messenger/getStickers");
                                RequestQueue queue = WMApi.getInstance().getRequestQueue();
                                InvalidateCacheRequest cacheRequest = new InvalidateCacheRequest(queue.getCache(), null,
                                        request.getCacheKey(), false);
                                queue.add(cacheRequest);
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
                                pref.edit().remove("stickers_last_check").apply();
                                if (isAdded) {
                                    LogUtils.dt(tag, "Remove sticker Response success: " + response);
                                } else {
                                    LogUtils.dt(tag, "Add sticker Response success: " + response);
                                }
                            }
                        });
        // Add and remove calls skip the cache, so each one goes to the network.
        request.setShouldCache(false);
        request.setTag(tag);
        request.addParam("group_id", groupId);
        WMApi.addDefaultParams(context, request);
        WMApi.getInstance().getRequestQueue().add(request);

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Written right after the request is queued, whatever the server later answers.
        ops.add(ContentProviderOperation.newUpdate(MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(groupId)))
                .withValue("is_added", isAdded ? "0" : "1")
                .build());


        try {
            context.getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger",
                    ops);
        } catch (RemoteException | OperationApplicationException e) {
            LogUtils.et(TAG, "Stickers update failed: " + e.toString(), e);
        }
    }

    /**
     * Handles the result of the buy confirmation dialog for mCurrentFamily. On ok, the purchase
     * starts and a download event is logged. Either way mCurrentFamily is cleared, so a later
     * answer cannot act on the same pack.
     */
    void onConfirmResult(boolean ok) {
        if (mCurrentFamily != null && ok) {
            buyStickers(mCurrentFamily);
            // analytics
            final long stickerPackId = mCurrentFamily.id;
            Map<String, Object> params = new HashMap<>();
            params.put("stickerPackId", stickerPackId);
            AnalyticsManager.sendEvent("Event::Stickers::StickerDownload", params);
        }
        mCurrentFamily = null;
    }

    /**
     * Buys a priced pack with a POST to addStickers. Progress is set to -1 first, so the row shows
     * its progress bar during the purchase, and an error sets it to -2, which hides the bar. On
     * success the pack is marked added, its download starts and the user-update flag is set.
     * Callbacks use the application context because the fragment may be detached by then.
     */
    private void buyStickers(final StickerFamily family) {
        if (family == null || !isAdded()) {
            return;
        }
        HelpUtils.updateStickersDownloadStats(getActivity(), family.id, -1);

        Type type = new TypeToken<BaseResponse<com.google.gson.JsonElement>>() {
        }
                .getType();
        SimpleGsonRequest<BaseResponse<com.google.gson.JsonElement>> request =
                new SimpleGsonRequest<>(type,
                        Request.Method.POST,
                        "https://api.app.example/v6/messenger/addStickers",
                        new BaseRequest.ResponseListener<BaseResponse<com.google.gson.JsonElement>>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Map<String, Object> params = new HashMap<>();
                                NetworkResponse networkResponse = error.networkResponse;
                                // The status is empty when the error carries no network response.
                                params.put("status", networkResponse != null ? networkResponse.statusCode : "");
                                params.put("stickerPackId", family.id);
                                AnalyticsManager.sendEvent("Billing::ForCoins::Sticker::Error", params);
                                LogUtils.dt(TAG, "Add sticker Response error: " + error);
                                HelpUtils.updateStickersDownloadStats(WMApp.getApp(), family.id, -2);
                                FragmentActivity activity = getActivity();
                                // Stats and analytics are recorded even when detached; only the UI
                                // steps below need an attached fragment.
                                if (!isAdded() || activity == null) {
                                    return;
                                }

                                if (error.networkResponse != null) {
                                    LogUtils.dt(TAG, "Add sticker Response error code: " + error.networkResponse.statusCode);
                                    // Status 511 opens StoreActivity with a not-enough-balance
                                    // toast instead of the generic error message.
                                    if (error.networkResponse.statusCode == 511) {
                                        startActivity(new Intent(activity, StoreActivity.class));
                                        Toast.makeText(activity, R.string.balance_not_enough,
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                Toast.makeText(activity,
                                        VolleyErrorHelper.getMessage(error, activity), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(BaseResponse<com.google.gson.JsonElement> response) {
                                // An error envelope names its code in message, e.g. "511" when the coins run short.
                                if (response == null || "error".equalsIgnoreCase(response.result)) {
                                    // ProfileDispatcherFragment.toError turns the envelope into a
                                    // VolleyError, so both failure kinds share the path above.
                                    onErrorResponse(ProfileDispatcherFragment.toError(response));
                                    return;
                                }
                                Map<String, Object> params = new HashMap<>();
                                params.put("stickerPackId", family.id);
                                AnalyticsManager.sendEvent("Billing::ForCoins::Sticker", params);
                                // Falls back to the application context when the fragment is
                                // detached.
                                Context context = getContext() != null ? getContext() : WMApp.getApp();
                                // The app events logger records the purchase only when
                                // FlavorHelper.isX() is false.
                                if (!FlavorHelper.isX()) {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(context);
                                    logger.logEvent("Purchase_ForCoins");
                                    logger.logEvent("Purchase_ForCoins_Sticker");
                                }

                                Request<?> request = WMApi.createDummyRequest(WMApp.getApp(),
                                        "https://api.app.example/v6/messenger/getStickers");
                                RequestQueue queue = WMApi.getInstance().getRequestQueue();
                                InvalidateCacheRequest cacheRequest = new InvalidateCacheRequest(queue.getCache(), null,
                                        request.getCacheKey(), false);
                                queue.add(cacheRequest);
                                LogUtils.dt(TAG, "Add sticker Response success: " + response);
                                // Marks the pack added locally before its download is started.
                                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                                ops.add(ContentProviderOperation.newUpdate(MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(family.id)))
                                        .withValue("is_added", "1")
                                        .build());

                                try {
                                    WMApp.getApp().getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger",
                                            ops);
                                } catch (RemoteException | OperationApplicationException e) {
                                    LogUtils.et(TAG, "Stickers update failed: " + e.toString(), e);
                                }

                                // downloadStickers records progress -1 again and hands the pack to
                                // DownloadIntentService.
                                downloadStickers(WMApp.getApp(), family);

                                PrefUtils.setUserNeedUpdate(WMApp.getApp(), true);
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
                                pref.edit().remove("stickers_last_check").apply();
                                if (isAdded()) {
                                    // The toast text is five spaces with a check icon spanning the
                                    // third character, so only the icon shows.
                                    SpannableString temp = new SpannableString("     ");
                                    ImageSpan span = new ImageSpan(WMApp.getApp(), R.drawable.ic_action_done_white);
                                    temp.setSpan(span, 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    Toast.makeText(WMApp.getApp(), temp, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
        // The purchase skips the cache, and with tag TAG it is cancelled by onDestroy while still
        // queued.
        request.setShouldCache(false);
        request.setTag(TAG);
        request.addParam("group_id", family.id);
        WMApi.addDefaultParams(getActivity(), request);
        WMApi.getInstance().getRequestQueue().add(request);
    }

    /**
     * Marks the pack as in progress (-1) in in_progress_stats and starts DownloadIntentService
     * with it. commit() writes synchronously, so the entry exists before the service starts. For
     * example, a stored map {5: 40} with pack 7 becomes {5: 40, 7: -1}, and an existing entry for
     * the pack is overwritten with -1.
     */
    static void downloadStickers(Context context, StickerFamily family) {
        SharedPreferences pref =
                context.getSharedPreferences("stickers", Context.MODE_PRIVATE);
        String inProgressStats = pref.getString("in_progress_stats", "");
        Map<Integer, Integer> stats = HelpUtils.parseIdStats(inProgressStats, null);
        stats.put(family.id, -1);
        inProgressStats = HelpUtils.buildIdStats(stats);
        pref.edit().putString("in_progress_stats", inProgressStats).commit();

        Intent intent = new Intent(context, DownloadIntentService.class);
        intent.putExtra(DownloadIntentService.EXTRA_STICKER_FAMILY, family);
        context.startService(intent);
    }

    /**
     * Copies per-pack progress from in_progress_stats into every family in mFamilies, then redraws
     * the list. A pack without an entry gets -2 and one with an entry gets its stored value; for
     * example {7: 30} sets pack 7 to 30 and every other pack to -2. It changes adapter data, so it
     * runs on the main thread.
     */
    private void applyInProgressStickers() {
        SharedPreferences pref = WMApp.getApp()
                .getSharedPreferences("stickers", Context.MODE_PRIVATE);
        String inProgressString = pref.getString("in_progress_stats", "");
        LogUtils.dt(TAG, "applyInProgressStickers: inProgressString = " + inProgressString);
        for (StickerFamily family : mFamilies) {
            LogUtils.dt(TAG, "applyInProgressStickers: id = " + family.id +
                    ", isInstalled = " + family.isInstalled + ", progress = " + family.progress);
        }
        Map<Integer, Integer> stats = HelpUtils.parseIdStats(inProgressString, null);
        for (StickerFamily family : mFamilies) {
            // Reset first, so a pack whose entry was removed loses its old progress.
            family.progress = -2;
            for (final Integer familyId : stats.keySet()) {
                if (family.id == familyId) {
                    family.progress = stats.get(familyId);
                    break;
                }
            }
        }
        LogUtils.dt(TAG, "applyInProgressStickers: end");
        for (StickerFamily family : mFamilies) {
            LogUtils.dt(TAG, "applyInProgressStickers: id = " + family.id +
                    ", isInstalled = " + family.isInstalled + ", progress = " + family.progress);
        }
        if (mStickerFamilyAdapter != null) {
            mStickerFamilyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loader id shared by initLoader, onCreateLoader and onLoadFinished; mObserver uses it to find
     * the loader.
     */
    public static final int PACK_LOADER_ID = 13;

    /**
     * Columns of the packs-with-stickers query: one row per sticker, with the pack's columns
     * repeated. The int constants are indexes into PROJECTION and must follow its order.
     */
    interface PacksWithStickersQuery {

        String[] PROJECTION = {
                "pack_id",
                "name",
                "price",
                "is_added",
                "order_number",
                "thumbnail",
                "thumbnail_path",
                "is_new",
                "sticker_id",
                "url",
                "path",
        };

        int PACK_ID = 0;
        int PACK_NAME = 1;
        int PACK_PRICE = 2;
        int PACK_IS_ADDED = 3;
        int PACK_ORDER_NUMBER = 4;
        int PACK_URL = 5;
        int PACK_PATH = 6;
        int PACK_IS_NEW = 7;
        int STICKER_ID = 8;
        int STICKER_URL = 9;
        int STICKER_PATH = 10;

        /**
         * Packs come back by descending pack id, so the highest id comes first and is selected by
         * onLoadFinished when nothing is activated.
         */
        String SORT_ORDER = "packs.pack_id DESC";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for any id other than PACK_LOADER_ID.
        Loader<Cursor> cursorLoader = null;

        if (id == PACK_LOADER_ID) {
            Uri packsUri = MessengerContract.StickerPacks.buildPacksWithStickersUri();
            LogUtils.dt(TAG, "onCreateLoader packsUri = " + packsUri);
            cursorLoader = new CursorLoader(getActivity(),
                    packsUri,
                    PacksWithStickersQuery.PROJECTION,
                    null,
                    null,
                    PacksWithStickersQuery.SORT_ORDER);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LogUtils.dt(TAG, "onLoadFinished: cursor=" + data);
        if (!isAdded()) {
            return;
        }

        final int loaderId = loader.getId();
        if (loaderId == PACK_LOADER_ID) {
            List<StickerFamily> families = new ArrayList<>();
            // Builds families by walking the rows. The first row for a pack id creates the family
            // from the pack columns, and later rows reuse it through indexOf, which relies on
            // StickerFamily equality, adding only a sticker. For example, rows (pack 3, sticker
            // 10), (pack 3, sticker 11), (pack 2, sticker 8) give pack 3 with two stickers and
            // pack 2 with one.
            if (data != null && !data.isClosed()) {
                data.moveToFirst();
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                int maxOperationsPerYield = SQLiteContentProvider.getMaxOperationsPerYield();
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop is
                // skipped and the list empties.
                while (!data.isAfterLast()) {
                    StickerFamily family = new StickerFamily();
                    family.id = data.getInt(PacksWithStickersQuery.PACK_ID);
                    int index = families.indexOf(family);
                    if (index != -1) {
                        family = families.get(index);
                    } else {
                        family.name = data.getString(PacksWithStickersQuery.PACK_NAME);
                        family.previewUrl = data.getString(PacksWithStickersQuery.PACK_URL);
                        family.previewPath = data.getString(PacksWithStickersQuery.PACK_PATH);
                        family.price = data.getInt(PacksWithStickersQuery.PACK_PRICE);
                        family.isAdded = data.getInt(PacksWithStickersQuery.PACK_IS_ADDED);
                        family.isNew = data.getInt(PacksWithStickersQuery.PACK_IS_NEW);
                        family.orderIndex = data.getInt(PacksWithStickersQuery.PACK_ORDER_NUMBER);
                        family.stickers = new ArrayList<>();
                        // A pack flagged new is shown as not new, and its flag is cleared in the
                        // provider. Any reload that follows finds no flags left and queues no more
                        // updates.
                        if (family.isNew > 0) {
                            family.isNew = 0;
                            ops.add(ContentProviderOperation.newUpdate(MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(family.id)))
                                    .withValue("is_new", 0)
                                    .withYieldAllowed((ops.size() + 1) % maxOperationsPerYield == 0)
                                    .build());
                        }
                        families.add(family);
                    }

                    Sticker sticker = new Sticker();
                    sticker.id = data.getInt(PacksWithStickersQuery.STICKER_ID);
                    sticker.url = data.getString(PacksWithStickersQuery.STICKER_URL);
                    sticker.path = data.getString(PacksWithStickersQuery.STICKER_PATH);
                    family.stickers.add(sticker);

                    data.moveToNext();
                }

                // Replaced in place because the adapter reads mFamilies directly.
                mFamilies.clear();
                mFamilies.addAll(families);
                // Progress is reapplied because the new family objects start without it.
                applyInProgressStickers();
                // Rebuilds the options menu so onCreateOptionsMenu decides edit visibility again.
                getActivity().supportInvalidateOptionsMenu();
                // With nothing activated, the first pack is selected and reported with force
                // false. Otherwise the stored id is re-checked at its new position.
                if (mActivatedId == -1 && mFamilies.size() > 0) {
                    StickerFamily family = mFamilies.get(0);
                    mActivatedId = family.id;
                    setActivatedPosition(0);
                    mCallbacks.onItemSelected(family, false);
                    if (mListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                        mStickerFamilyAdapter.notifyDataSetChanged();
                    }
                } else {
                    setActivatedPositionById(mActivatedId);
                }
                // Same 100-op threshold as in onResponse; the batch is applied even when ops is
                // empty.
                if (ops.size() < 100) {
                    try {
                        WMApp.getApp().getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger",
                                ops);
                    } catch (RemoteException | OperationApplicationException e) {
                        LogUtils.et(TAG, "Sticker packs update failed: " + e.toString(), e);
                    }
                } else {
                    AsyncProviderTask task = new AsyncProviderTask(WMApp.getApp().getContentResolver());
                    task.execute(ops.toArray(new ContentProviderOperation[ops.size()]));
                }
            } else {
                // A null or closed cursor empties the list and unchecks any row.
                mFamilies.clear();
                applyInProgressStickers();
                getActivity().supportInvalidateOptionsMenu();
                setActivatedPosition(ListView.INVALID_POSITION);
            }
        } else {
            LogUtils.dt(TAG, "Query complete, Not Actionable: " + loaderId);
            // Cursors from other loader ids are closed here.
            data.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The Adapter which handles the sticker family list data.
     */
    class StickerFamilyAdapter extends BaseAdapter {
        private final int priceFreeColor;
        private final int priceColor;
        private final int installedColor;
        private final ColorStateList primaryColor;
        private final SharedPreferences pref;

        /**
         * Built in onCreateView, where getContext() is set. The colors and the "stickers"
         * preferences are resolved once for all rows.
         */
        StickerFamilyAdapter() {
            Context context = getContext();
            pref = context.getSharedPreferences("stickers",
                    Context.MODE_PRIVATE);
            priceFreeColor = ContextCompat.getColor(context, R.color.green);
            priceColor = ContextCompat.getColor(context, R.color.yellow);
            installedColor = ContextCompat.getColor(context, R.color.light_gray);
            primaryColor = UIUtils.fetchColorList(context, android.R.attr.textColorPrimary);
        }

        @Override
        public int getCount() {
            // Backed directly by mFamilies, so any change to that list needs notifyDataSetChanged.
            return mFamilies.size();
        }

        @Override
        public StickerFamily getItem(int position) {
            return mFamilies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are pack ids.
            return getItem(position).id;
        }

        /**
         * Shared by every row's download button; the pack comes from the view tag set in getView.
         * A priced pack opens the confirm dialog and waits for onConfirmResult. A free pack, when
         * online, starts the download and the server add call at once.
         */
        private final View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentFamily = (StickerFamily) view.getTag(R.id.smiley);
                if (mCurrentFamily.price > 0) {
                    ConfirmDialogFragment
                            .getInstance(4,
                                    "", getString(R.string.dialog_confirm_message))
                            .show(getFragmentManager(), "dialogConfirmBuy");
                } else {
                    if (HelpUtils.isOnline(getActivity())) {
                        downloadStickers(getActivity(), mCurrentFamily);
                        // false means the pack is not added yet, so this sends the add call and
                        // marks it added locally.
                        addOrRemoveStickers(getActivity(), TAG, mCurrentFamily.id, false);
                        // analytics
                        Map<String, Object> params = new HashMap<>();
                        params.put("stickerPackId", mCurrentFamily.id);
                        AnalyticsManager.sendEvent("Event::Stickers::StickerDownload", params);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_no_internet,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            Context context = container.getContext();
            final Holder holder;
            // A new row is inflated along with a Holder stored in its tag; recycled rows reuse
            // theirs.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_sticker_market, container, false);
                holder = new Holder(convertView);
            } else {
                holder = (Holder) convertView.getTag();
            }
            StickerFamily family = getItem(position);
            holder.nameView.setText(family.name);
            // The pack is stored under R.id.smiley so the shared click listener knows which row
            // was tapped.
            holder.downloadView.setTag(R.id.smiley, family);

            // Prefer the locally stored preview, fall back to the remote one.
            RequestCreator file = null;
            // The local preview is used only if its file exists; otherwise previewUrl is loaded.
            if (!TextUtils.isEmpty(family.previewPath)) {
                File path = new File(family.previewPath);
                if (path.exists()) {
                    file = Picasso.with(context).load(path);
                }
            }
            if (file == null) {
                file = Picasso.with(context).load(family.previewUrl);
            }
            // 64dp converted to pixels, e.g. 128 at density 2.0; the cover is resized and
            // center-cropped to a square of that size.
            int dimenSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                    context.getResources().getDisplayMetrics());
            file
                    .resize(dimenSize, dimenSize)
                    .centerCrop()
                    .placeholder(R.drawable.ic_photo_default)
                    .config(Bitmap.Config.ARGB_8888)
                    .into(holder.coverView);

            // Progress is read from the preferences on every bind rather than taken from
            // family.progress.
            String inProgressString = pref.getString("in_progress_stats", "");
            Map<Integer, Integer> stats = HelpUtils.parseIdStats(inProgressString, null);
            Integer progress = stats.get(family.id);
            // A price prints with no decimals using US digits, e.g. 12.0 shows as "12". Free packs
            // show the free label without the coin icon.
            if (family.price > 0) {
                holder.statusView.setText(String.format(Locale.US, "%.0f", family.price));
                holder.statusView.setTextColor(priceColor);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.statusView,
                        R.drawable.coins_icon_yellow, 0, 0, 0);
            } else {
                holder.statusView.setText(R.string.sticker_free);
                holder.statusView.setTextColor(priceFreeColor);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.statusView,
                        0, 0, 0, 0);
            }
            // True only for the checked row in single-choice mode; that row hides its download
            // controls.
            boolean isInMultiChoiceMode = mListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE
                    && mActivatedId == family.id;
            // An added pack with no entry or a value below -1 shows the complete icon with the
            // button disabled. Otherwise, a value from -1 to 100 shows the progress bar, and
            // anything else, including values above 100, shows an enabled download button. For
            // example, an added pack at -2 shows complete, and one at 40 shows the bar.
            if (family.isAdded != 0 && (progress == null || progress < -1)) {
                holder.nameView.setTextColor(installedColor);
                holder.downloadView.setVisibility(isInMultiChoiceMode ? View.GONE : View.VISIBLE);
                holder.downloadView.setImageResource(R.drawable.stickers_complete);
                holder.downloadView.setOnClickListener(null);
                holder.downloadView.setEnabled(false);
                holder.progressView.setVisibility(View.GONE);
            } else {
                holder.nameView.setTextColor(primaryColor);
                holder.downloadView.setImageResource(R.drawable.btn_stickers_download);
                holder.downloadView.setOnClickListener(mOnDownloadClickListener);
                if (isInMultiChoiceMode) {
                    holder.progressView.setVisibility(View.GONE);
                    holder.downloadView.setVisibility(View.GONE);
                } else {
                    if (progress != null && progress >= -1 &&
                            progress <= 100) {
                        holder.progressView.setVisibility(View.VISIBLE);
                        holder.downloadView.setVisibility(View.INVISIBLE);
                        // INVISIBLE keeps the button's space, so the row layout does not shift
                        // while the bar replaces it.
                        holder.downloadView.setEnabled(false);
                    } else {
                        holder.progressView.setVisibility(View.GONE);
                        holder.downloadView.setVisibility(View.VISIBLE);
                        holder.downloadView.setEnabled(true);
                    }
                }
            }
            return convertView;
        }

        private final class Holder {
            final TextView nameView;
            final TextView statusView;
            final ImageView coverView;
            final ImageView downloadView;
            final ProgressBar progressView;

            /**
             * Looks up the row's views once and stores itself as the row's tag for reuse.
             */
            Holder(View convertView) {
                coverView = (ImageView) convertView.findViewById(R.id.iv_sticker);
                downloadView = (ImageView) convertView.findViewById(R.id.ib_download);
                nameView = (TextView) convertView.findViewById(R.id.text_name);
                statusView = (TextView) convertView.findViewById(R.id.text_status);
                progressView = (ProgressBar) convertView.findViewById(R.id.progress);
                progressView.setTag(-1);
                convertView.setTag(this);
            }
        }
    }
}
