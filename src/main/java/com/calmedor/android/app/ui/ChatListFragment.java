/*
 * Shows the user's chats in a list backed by a local content provider, and pages more chats in
 * from the network until a short page ends the sequence. A CursorLoader queries non-deleted chats,
 * newest first, and feeds ChatListAdapter. Each time the loader finishes and the end has not been
 * reached, another page is requested. A successful response is written back into the provider as
 * insert operations. The content observer forces the loader to reload whenever the Chats or
 * Messages URIs change, which drives the next round. Failed requests are kept by ErrorPopupManager
 * until the user retries or refreshes, and no new page is requested while any are held. Selection
 * state (activated chat, context-menu chat) is kept in fields, saved to the instance state, and
 * mirrored in the app-wide last-opened chat id.
 */
package com.calmedor.android.app.ui;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.UpDownSwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.ServerError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.provider.SQLiteContentProvider;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.image.CropCircleTransformation;
import com.calmedor.android.app.ui.image.RoundedCornersTransformation;
import com.calmedor.android.app.ui.text.CenteredImageSpan;
import com.calmedor.android.app.ui.widget.MultiSwipeRefreshLayout;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.AsyncProviderTask;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.ErrorPopupManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.StringUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A list fragment representing a list of chats. List items can be given an
 * 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ChatListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        UpDownSwipeRefreshLayout.OnRefreshListener,
        BaseRequest.ResponseListener<BaseResponse<ChatListFragment.MessengerData>>,
        MultiSwipeRefreshLayout.CanChildScrollCallback,
        ErrorPopupManager.Callbacks {

    private static final String TAG = "ChatListFragment";
    public static final String STATE_INSET_BOTTOM = "state_inset_bottom";

    /**
     * Page size sent with each network request, and the threshold for the last page: a response
     * carrying fewer than 25 chats marks the end of paging.
     */
    public static final int DEFAULT_LIMIT = 25;
    public static final int CHAT_LOADER_ID = 10;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    Callbacks mCallbacks;

    /**
     * The view fields below are created in onCreateView and hold no value before it runs.
     */
    private UpDownSwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ViewGroup mEmptyView;

    private ChatListAdapter mChatListAdapter;

    /**
     * Holds the requests that failed, keyed by the request object. While it is non-empty,
     * tryLoadChatsFromNet sends nothing.
     */
    ErrorPopupManager mErrorPopupManager;

    /**
     * Non-null only while a chat page request is queued. It blocks a second request and makes
     * updateEmptyView show progress instead of the empty message.
     */
    private Request<?> mInFlightChatRequest;
    /**
     * Set once a page shorter than DEFAULT_LIMIT (or with no data) arrives. onRefresh clears it,
     * and so does a failed synchronous insert.
     */
    private boolean mIsEndReached = false;

    private static final String STATE_ACTIVATED_CHAT_ID = "state_activated_chat_id";
    private static final String STATE_CONTEXT_CHAT_ID = "state_context_chat_id";

    private int mActionBarSize;

    private boolean mIsMale = false;

    /**
     * The count of all chats loaded from network
     */
    private int mChatsLoadedFromNet = 0;
    /**
     * Chat id of the selected row, with -1 meaning none. It is package-visible and is read by
     * setContextChatIdToActivatedChatId and onConfirmClear.
     */
    int mActivatedChatId = -1;
    /**
     * Chat id targeted by the delete confirmation dialog, with -1 meaning none. It is set before
     * the dialog opens and reset by onConfirmClear or onCancelClear.
     */
    private int mContextChatId = -1;

    /**
     * Friend ids reported online by the latest response that carried an online list. bindView
     * reads it to draw the online sign.
     */
    private final Set<Integer> mOnlineIds = new HashSet<Integer>();

    /**
     * The Handler is created on the thread that builds the fragment, so onChange is delivered
     * there.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            LogUtils.dt(TAG, "onChange: isAdded = " + ChatListFragment.this.isAdded());

            // The loader may not exist yet, or the fragment may be gone; any exception is
            // swallowed so a late notification cannot crash the app.
            if (!isDetached()) {
                try {
                    // forceLoad re-runs the query even while the loader holds a result, so
                    // provider writes show up in the list.
                    Loader<Object> loader = getLoaderManager().getLoader(CHAT_LOADER_ID);
                    if (loader != null) {
                        loader.forceLoad();
                    }
                } catch (Exception ignored) { }
            }
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChatListFragment() {
        // Guarantees getArguments() is non-null. onLoadFinished reads and then removes the
        // EXTRA_CHAT entry from this bundle.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the in-flight request, the paging counters and the online ids
        // across activity recreation.
        setRetainInstance(true);

        // The context chat id is restored here because the confirm dialog may still be showing
        // after recreation and will call onConfirmClear.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CONTEXT_CHAT_ID)) {
            mContextChatId = savedInstanceState.getInt(STATE_CONTEXT_CHAT_ID);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling prevents onResponse or onErrorResponse from touching views after the fragment
        // is gone.
        if (mInFlightChatRequest != null) {
            mInFlightChatRequest.cancel();
            mInFlightChatRequest = null;
        }

        WMApi.getInstance().getRequestQueue().cancelAll(TAG);

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(CHAT_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The observer is registered with descendants included, so changes to single chat or
        // message URIs also trigger a reload. onDetach unregisters it.
        context.getContentResolver().registerContentObserver(MessengerContract.Chats.CONTENT_URI, true, mObserver);
        context.getContentResolver().registerContentObserver(MessengerContract.Messages.CONTENT_URI, true, mObserver);

        final SharedPreferences prefs = PrefUtils.getSharedPreferences(context);
        // Falls back to "male" when the preference is absent.
        mIsMale = "male".equals(prefs.getString(WMApp.PREF_USER_GENDER, "male"));

        // Activities containing this fragment must implement its callbacks.
        try {
            // The cast fails at attach time rather than on the first click if the host activity
            // does not implement Callbacks.
            mCallbacks = (Callbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement Callbacks.");
        }
    }

    @Override
    public void onDetach() {
        // Pairs with the two registrations in onAttach, so the observer cannot reach a detached
        // fragment.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
        mCallbacks = null;

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
        mListView = (ListView)rootView.findViewById(android.R.id.list);
        // Lets focusable widgets inside rows take focus while rows still get clicks.
        mListView.setItemsCanFocus(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // Ads placeholder
        if (FlavorHelper.isAdAvailable(getContext(), 0)) {
            // When the ad header is added, every list position is offset by the header count. The
            // click, context-menu and activation code subtract that count to reach adapter rows.
            final View headerAd = inflater.inflate(R.layout.header_ad, mListView, false);

            mListView.addHeaderView(headerAd);
        }

        // Long-pressing a row now calls onCreateContextMenu.
        registerForContextMenu(mListView);

        mActionBarSize = UIUtils.calculateActionBarSize(getActivity());

        // Set the empty text on the ListView
        mEmptyView = (ViewGroup)rootView.findViewById(android.R.id.empty);
        mListView.setEmptyView(mEmptyView);

        // The action menu stuff
        inflater.inflate(R.layout.empty_action_new, mEmptyView, true);
        inflater.inflate(R.layout.empty_progress, mEmptyView, true);

        initEmptyView();

        // Returning false leaves the touch to the list for scrolling and clicks. The listener only
        // dismisses any visible error popup.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Hide any error popups
                mErrorPopupManager.hidePopupIfNeeded();

                return false;
            }
        });

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks that arrive while the fragment is paused.
                if (!isResumed()) {
                    return;
                }

                final ListView lv = (ListView)parent;
                final int headerViewsCount = lv.getHeaderViewsCount();

                // Positions below the header count belong to the ad header, not to a chat.
                if (position < headerViewsCount) {
                    if (FlavorHelper.isAdAvailable(getContext(), 2)) {
                        AnalyticsManager.sendEvent("Tap::Chat::NativeAd");

                        final Intent intent = FlavorHelper.getShowAdIntent(getContext(), 2);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(
                                getContext(),
                                R.string.fan_no_available_ads,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Converts the list position to an adapter row. For example, with one header,
                    // list position 3 is adapter row 2.
                    final Cursor cursor = (Cursor)mChatListAdapter.getItem(position - headerViewsCount);
                    if (cursor != null) {
                        final Chat chat = createChat(cursor);

                        mActivatedChatId = chat.id;
                        // The app-wide copy lets a later load reselect this chat when no local
                        // selection exists (see onLoadFinished).
                        WMApp.getApp().mLastOpenedChatId = mActivatedChatId;

                        if (mCallbacks != null) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mCallbacks.onChatListItemSelected(chat, true);
                        }
                    }
                }
            }
        });

        final Context context = getContext();

        mChatListAdapter = new ChatListAdapter(context);
        mListView.setAdapter(mChatListAdapter);

        mErrorPopupManager = new ErrorPopupManager(this);
        mErrorPopupManager.init(context, rootView);

        // These two dimensions set where the refresh spinner starts and where it ends when pulled.
        final int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeDistance = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        // Now find and set up the SwipeRefreshLayout
        mSwipeRefreshLayout = (UpDownSwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setProgressViewOffset(false, swipeStart, swipeDistance);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3, R.color.refresh_progress_4);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Only the multi-swipe layout consults canSwipeRefreshChildScrollUp and
        // canSwipeRefreshChildScrollDown.
        if (mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
            ((MultiSwipeRefreshLayout)mSwipeRefreshLayout).setCanChildScrollCallback(this);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_CHAT_ID)) {
            // Runs after the adapter exists, but the cursor may still be null. In that case
            // setActivatedPositionById clears the check and still stores the id, so the later load
            // can apply it.
            setActivatedPositionById(savedInstanceState.getInt(STATE_ACTIVATED_CHAT_ID));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateEmptyView returns true for an empty list, so hasData is its negation. Passing
        // false means a null cursor is treated as "still loading", not "empty".
        final boolean hasData = !updateEmptyView(false);

        // A request pending from before the pause gets its indicator back. An empty list shows
        // progress in the empty view instead of the spinner.
        if (mInFlightChatRequest != null && hasData) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only real ids are saved. An absent key leaves the field at its -1 default on restore.
        if (mActivatedChatId != -1) {
            outState.putInt(STATE_ACTIVATED_CHAT_ID, mActivatedChatId);
        }

        if (mContextChatId != -1) {
            outState.putInt(STATE_CONTEXT_CHAT_ID, mContextChatId);
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the popup views bound to this view hierarchy in onCreateView.
        mErrorPopupManager.recycle();

        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Determine if we should create a single-person context menu
        int chatId;

        try {
            final AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The header-count subtraction and the cast are inside the try, so a non-adapter menu
            // info or a stale cursor simply skips the menu.
            final int headerViewsCount = mListView.getHeaderViewsCount(); // Ignore header views

            if (acmi.position < headerViewsCount) {
                return;
            }

            // Reads column 2, which createChat maps to friendId. The bindView code treats friend
            // id 1 as support, and ids of 1 or less produce no menu.
            chatId = ((Cursor) mChatListAdapter.getItem(acmi.position - headerViewsCount)).getInt(2);
        } catch (Exception e) {
            // If we cannot obtain the friend id, stop now
            return;
        }

        // Do not create a menu for the user's own profile or the support profile
        if(chatId <= 1) {
            return;
        }

        // The menu is inflated only for ordinary friends, so onContextItemSelected sees only real
        // chat rows for its clear action.
        getActivity().getMenuInflater().inflate(R.menu.messenger_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        String friendName;

        try {
            final int headerViewsCount = mListView.getHeaderViewsCount(); // Ignore header views
            final Cursor cursor = (Cursor) mChatListAdapter.getItem(info.position - headerViewsCount);
            // Column 1 is the chat id and column 3 the friend name, as in createChat. If the row
            // cannot be read, the dialog still opens with an empty name and onConfirmClear does
            // nothing, because the id is -1.
            mContextChatId = cursor.getInt(1);
            friendName = cursor.getString(3);
        } catch (Exception e) {
            // If we cannot obtain the chat, reset the context chat
            mContextChatId = -1;
            friendName = "";
        }

        switch (item.getItemId()) {
            case R.id.action_clear: {
                // The dialog's result comes back through onConfirmClear or onCancelClear, which
                // use mContextChatId set just above.
                ConfirmDialogFragment.getInstance(
                        3,
                        null,
                        getString(R.string.chat_delete_chat_title, friendName),
                        getString(R.string.chat_delete_context_action),
                        getString(android.R.string.cancel))
                        .show(getFragmentManager(), "confirmDialog");

                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(TAG, "Messenger Response error: " + error);

        // The failed request is stored so onRetryClick can send the same request again. Until
        // then, tryLoadChatsFromNet refuses new requests.
        mErrorPopupManager.add(mInFlightChatRequest, VolleyErrorHelper.getMessage(error, WMApp.getApp()));

        // Clearing the in-flight request before updateEmptyView lets an empty list switch from
        // progress to the empty message.
        mInFlightChatRequest = null;
        mSwipeRefreshLayout.setRefreshing(false);
        updateEmptyView(true);
    }

    @Override
    public void onResponse(BaseResponse<MessengerData> response) {
        if (response == null) {
            // A null body is treated as a server error with no network response.
            onErrorResponse(new ServerError());

            return;
        }

        // Check custom error
        if ("error".equalsIgnoreCase(response.result)) {
            NetworkResponse r = null;

            try {
                // The server reports errors in-band. If the message is numeric, it becomes the
                // status code of a synthetic NetworkResponse so VolleyErrorHelper can build a
                // message from it. Otherwise the error carries a null response.
                final int code = Integer.parseInt(response.message);

                r = new NetworkResponse(code, null, null, true);
            } catch (NumberFormatException ignored) {
            } finally {
                // Placed in finally so the error path runs whether or not the message parsed.
                onErrorResponse(new ServerError(r));
            }

            return;
        }

        LogUtils.dt(TAG, "Messenger Response success: " + response);

        // A success clears any popup held for this request, which re-enables paging in
        // tryLoadChatsFromNet.
        mErrorPopupManager.remove(mInFlightChatRequest);
        mInFlightChatRequest = null;
        mSwipeRefreshLayout.setRefreshing(false);
        updateEmptyView(true);

        // For example, a response with 25 chats leaves paging open, while one with 10 chats, or an
        // empty or missing list, ends it.
        if (response.data == null || response.data.chats == null || response.data.chats.size() < DEFAULT_LIMIT) {
            // Last chunk
            mIsEndReached = true;

            // With no data object there is nothing to store. The null-data case returns here after
            // marking the end.
            if (response.data == null) {
                return;
            }
        }

        // The online set is replaced only when the response carries a list. A response without one
        // keeps the previous ids.
        if (response.data.online != null) {
            // Update online IDs
            mOnlineIds.clear();

            mOnlineIds.addAll(response.data.online);
        }

        if (response.data.chats != null && response.data.chats.size() > 0) {
            // Save chats
            mChatsLoadedFromNet += response.data.chats.size();

            // Server timestamps are parsed as UTC and stored as epoch milliseconds in
            // last_timesend, which the loader sorts on and bindView formats.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The yield flag below is set on every yieldOps-th operation. For example, with
            // yieldOps of 10, operations at indices 9, 19 and so on allow the batch to yield,
            // because (size + 1) % 10 is 0 for them.
            final int yieldOps = SQLiteContentProvider.getMaxOperationsPerYield();

            for (Chat chat : response.data.chats) {
                long sendTime = 0;

                try {
                    // The all-zero date and any unparsable date leave sendTime at 0, so the chat
                    // sorts after every dated chat.
                    if (!"0000-00-00 00:00:00".equals(chat.lastMessageTimeSend)) {
                        final Date d = sdf.parse(chat.lastMessageTimeSend);

                        sendTime = d.getTime();
                    }
                } catch (ParseException ignored) { }

                String msg = chat.lastMessage;

                // This exact server value is replaced with the localized hello text before it is
                // stored.
                if ("545b0e0cd7648b86e977030c636009d6".equals(msg)) {
                    msg = WMApp.getApp().getResources().getString(R.string.chat_hello_message);
                }

                // Unescape last message
                try {
                    // If unescaping throws, the text is stored as received.
                    msg = StringUtils.unescapeJava(msg);
                } catch(Exception e) {
                    LogUtils.et(TAG, "Can't unescape text: " + msg, e);
                }

                // Inserting into the Chats URI can notify the content observer, which reloads the
                // loader. onLoadFinished then requests the next page if the end has not been
                // reached, so paging advances one page per reload.
                ops.add(ContentProviderOperation.newInsert(MessengerContract.Chats.CONTENT_URI)
                        .withValue("chat_id", chat.id)
                        .withValue("friend_id", chat.friendId)
                        .withValue("friend_name", chat.friendName)
                        .withValue("friend_avatar", chat.friendAvatar)
                        .withValue("friend_avatar_medium", chat.friendAvatarMedium)
                        .withValue("friend_is_deleted", chat.friendIsDeleted)
                        .withValue("version", chat.version)
                        .withValue("last_message", msg)
                        .withValue("last_author_id", chat.lastMessageUserId)
                        .withValue("last_timesend", sendTime)
                        .withValue("is_read", chat.isRead)
                        .withValue("is_blocked", chat.isBlocked)
                        .withValue("blocked_id", chat.blockedId)
                        .withValue("is_deleted", chat.isDeleted)
                        .withValue("sticker_id", chat.stickerId)
                        .withValue("is_wp", chat.isWP)
                        .withValue("is_wc", chat.isWC)
                        .withValue("wc_count", chat.wcCount)
                        .withYieldAllowed(0 == (ops.size() + 1) % yieldOps)
                        .build());
            }

            // Small batches are applied on this thread so that failure can be handled right here.
            // Batches of 100 or more go to AsyncProviderTask, and no failure handling is done for
            // them in this method.
            if(ops.size() < 100) {
                LogUtils.dt(TAG, "Chats insertion ops size: " + ops.size());

                try {
                    WMApp.getApp().getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger", ops);
                } catch (RemoteException | OperationApplicationException | IllegalArgumentException e) {
                    LogUtils.et(TAG, "Chats insertion failed: " + e.toString(), e);

                    // Rolling back the counter and reopening paging makes the next load request
                    // the same offset again.
                    mChatsLoadedFromNet -= response.data.chats.size();
                    mIsEndReached = false;
                }
            } else {
                new AsyncProviderTask(WMApp.getApp().getContentResolver()).execute(ops.toArray(new ContentProviderOperation[ops.size()]));
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        if (id == CHAT_LOADER_ID) {
            // The projection column order fixes the indices that createChat, bindView and the
            // other readers use (1 chat id, 2 friend id, 3 name, and so on).
            final Uri chatUri = MessengerContract.Chats.CONTENT_URI;

            LogUtils.dt(TAG, "onCreateLoader chatUri = " + chatUri);

            // Order by most recent chat
            return new CursorLoader(getActivity(), chatUri, MessengerContract.Chats.ChatsSimpleQuery.PROJECTION,
                    "is_deleted=0", null,
                    "last_timesend DESC");
        }

        // Only CHAT_LOADER_ID is created by this fragment.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // The token is the loader id. It selects which branch handles the cursor.
        final int token = cursorLoader.getId();

        if (token == CHAT_LOADER_ID) {
            // The asynchronous load is complete and the data is now available for use. Only now can
            // we associate the queried Cursor with the CursorAdapter.
            if (mChatListAdapter != null) {
                try {
                    // changeCursor closes the previous cursor. If it throws, the rest of the work
                    // is skipped.
                    mChatListAdapter.changeCursor(data);
                } catch (Exception e) {
                    // Possible app termination
                    return;
                }
            }

            // Passing true means a delivered cursor counts as "ready", so an empty result shows
            // the empty message unless a request is in flight.
            updateEmptyView(true);

            final Bundle args = getArguments();
            // A chat passed in the arguments is applied once. Removing it keeps later reloads from
            // reselecting it over the user's choice.
            if (args != null && args.containsKey(MessagesActivity.EXTRA_CHAT)) {
                final Chat chat = args.getParcelable(MessagesActivity.EXTRA_CHAT);
                args.remove(MessagesActivity.EXTRA_CHAT);

                // Ids of 0 or below are not selected.
                if (chat != null && chat.id > 0) {
                    // Select this chat
                    setActivatedPositionById(chat.id);

                    WMApp.getApp().mLastOpenedChatId = chat.id;
                }
            } else {
                // Without a local selection, the app-wide last-opened chat is searched for in the
                // new cursor. If it is found, the host is told to open it with restoreScroll
                // false.
                if (mActivatedChatId == -1 && WMApp.getApp().mLastOpenedChatId != -1 && data != null && data.moveToFirst()) {
                    // Find last opened chat in received list
                    final int chatId = WMApp.getApp().mLastOpenedChatId;

                    int pos = -1;

                    // pos counts rows from 0 as the cursor advances. It is an adapter index, and
                    // setActivatedPosition adds the header count to it.
                    while (!data.isAfterLast()) {
                        ++pos;

                        if (data.getInt(1) == chatId) {
                            // Found it
                            final Chat chat = createChat(data);

                            mActivatedChatId = chat.id;
                            setActivatedPosition(pos);

                            if (mCallbacks != null) {
                                mCallbacks.onChatListItemSelected(chat, false);
                            }

                            break;
                        }

                        data.moveToNext();
                    }
                } else {
                    // Reapplies the stored selection against the new cursor, because row positions
                    // may have shifted. An id that is no longer present clears the check.
                    setActivatedPositionById(mActivatedChatId);
                }
            }

            // If this fragment was detached while we were working with it,
            // don't keep going to not cause a crash
            if (!isAdded()) {
                // Everything below needs the activity, for preferences and request parameters.
                return;
            }

            // Not all chats loaded from network
            if (!mIsEndReached) {
                if (data != null && data.moveToFirst()) {
                    // The first row is the chat with the latest last_timesend. Its column 15
                    // (version) minus 1 is sent as lastVersion, together with the count already
                    // fetched as the offset. For example, version 120 and 25 loaded chats request
                    // offset 25 with version 119.
                    final long lastVersion = data.getLong(15);

                    final long receivedLastVersion = lastVersion - 1L;

                    // tryLoadChatsFromNet sends nothing while a request is in flight or an error
                    // is held, so repeated reloads do not stack up requests.
                    tryLoadChatsFromNet(receivedLastVersion, mChatsLoadedFromNet);
                    updateNewChatsCount(data);
                } else {
                    // Data is empty
                    tryLoadChatsFromNet(0L, 0);
                }
            } else {
                // The new-chats count is refreshed on every load that gets this far, whether or
                // not paging continues.
                updateNewChatsCount(data);
            }
        } else {
            LogUtils.dt(TAG, "Query complete, Not Actionable: " + token);

            // We don't care about this information
            data.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onRetryClick(View v) {
        // Each held request is queued again. mInFlightChatRequest ends up pointing at the last
        // non-null one, and null entries are skipped.
        final Iterator<Request> iterator = mErrorPopupManager.iterator();

        while (iterator.hasNext()) {
            mInFlightChatRequest = iterator.next();

            if (mInFlightChatRequest == null) {
                continue;
            }

            // Disable cache
            mInFlightChatRequest.setShouldCache(false);

            WMApi.getInstance().getRequestQueue().add(mInFlightChatRequest);
        }

        // Clearing the popups after re-queueing re-enables tryLoadChatsFromNet once the in-flight
        // request completes.
        mErrorPopupManager.removeAll();
        mSwipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onRefresh() {
        // Resetting the paging state and clearing held errors lets the restarted load's
        // onLoadFinished start a fresh request at offset 0. It still passes the first row's
        // version when local rows exist.
        mIsEndReached = false;
        mChatsLoadedFromNet = 0;

        mErrorPopupManager.removeAll();

        // Restart loader to reload chats
        getLoaderManager().restartLoader(CHAT_LOADER_ID, null, this);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // A direction of -1 asks whether content can scroll up. The check is made on whichever of
        // the list or the empty view is showing, so the pull-to-refresh gesture only starts at the
        // top.
        return (mListView.getVisibility() == View.VISIBLE) ?
                ViewCompat.canScrollVertically(mListView, -1) :
                ViewCompat.canScrollVertically(mEmptyView, -1);
    }

    @Override
    public boolean canSwipeRefreshChildScrollDown() {
        // Returns false regardless of list position.
        return false;
    }

    @Override
    protected void applyWindowsInsetInternal(int windowsInsetTop, int windowsInsetBottom) {
        // Only the bottom padding is replaced by the window inset; the other sides keep their
        // current values.
        if (mListView != null) {
            mListView.setPadding(
                    mListView.getPaddingLeft(),
                    mListView.getPaddingTop(),
                    mListView.getPaddingRight(),
                    windowsInsetBottom
            );
        }

        if (mEmptyView != null) {
            mEmptyView.setPadding(
                    mEmptyView.getPaddingLeft(),
                    mEmptyView.getPaddingTop(),
                    mEmptyView.getPaddingRight(),
                    windowsInsetBottom
            );
        }
    }

    void setContextChatIdToActivatedChatId() {
        // Points the clear flow at the selected chat instead of a long-pressed row. It must be
        // followed by the confirm dialog's onConfirmClear or onCancelClear.
        mContextChatId = mActivatedChatId;
    }

    void onConfirmClear() {
        // Handle positive button click
        final Context context = getContext();

        // A -1 id means the context row could not be read, or the dialog was already handled.
        if (context == null || mContextChatId == -1) {
            return;
        }

        final Map<String, Object> evParams = new HashMap<>();
        evParams.put("chatId", mContextChatId);
        AnalyticsManager.sendEvent("Event::Chat::DeleteChat", evParams);

        // The server-side clear is handed to OperationIntentService. The local row is marked
        // deleted without waiting for the service.
        sendClearMessagesRequest(context, mContextChatId);

        // Mark chat as deleted

        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        // is_deleted = 1 excludes the row from the loader's "is_deleted=0" selection, so the
        // reload triggered by this write drops it from the list.
        batch.add(ContentProviderOperation.newUpdate(MessengerContract.Chats.CONTENT_URI)
                .withValue("is_deleted", 1)
                .withSelection("chat_id=?", new String[]{String.valueOf(mContextChatId)})
                .build());

        // Clear active chat
        final boolean wasCurrentChat = mActivatedChatId == mContextChatId;

        // Reset before applying the batch, so a second confirmation cannot act on the same chat
        // even if the batch throws.
        mContextChatId = -1;

        try {
            context.getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger", batch);

            // If the deleted chat was the open one, the selection and the app-wide last-opened id
            // are cleared, and the host receives a null chat.
            if (wasCurrentChat) {
                setActivatedPositionById(-1);
                WMApp.getApp().mLastOpenedChatId = -1;

                if (mCallbacks != null) {
                    mCallbacks.onChatListItemSelected(null, false);
                }
            }
        } catch (Throwable e) {
            LogUtils.et(TAG, "Messages deletion failed: " + e.toString(), e);
        }
    }

    void onCancelClear() {
        // Dropping the target keeps a later onConfirmClear from deleting this chat.
        mContextChatId = -1;
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        if (mListView != null) {
            // CHOICE_MODE_SINGLE makes the list show the activated state. The stored selection is
            // reapplied because changing the mode does not restore it.
            if (activateOnItemClick) {
                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                setActivatedPositionById(mActivatedChatId);
            } else {
                mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
        }
    }

    private void initEmptyView() {
        // The heartbeat progress animation is skipped on low-heap devices.
        if (!HelpUtils.isLowHeapDevice()) {
            final int progressSize = (int) getResources().getDimension(R.dimen.progress_size);
            UIUtils.setupHeartBeatProgress(mEmptyView, progressSize);
        }

        // Set image icon
        ((ImageView)mEmptyView.findViewById(R.id.image)).setImageResource(R.drawable.ic_menu_messages_pressed);

        // Show button if user doesn't feature profile
        final boolean showActionButton = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(PrefUtils.PREF_USER_IS_FEATURED, 0) <= 0;

        // The action button is shown only while the featured-profile preference is 0 or less.
        final Button actionButton = (Button)mEmptyView.findViewById(R.id.btn_action);

        actionButton.setVisibility(showActionButton ? View.VISIBLE : View.GONE);
        actionButton.setText(R.string.chat_no_data_action);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.showGetMoreDialog(getActivity(), true);
            }
        });

        ((TextView)mEmptyView.findViewById(R.id.empty_text)).setText(R.string.chat_no_data_text);
    }

    private void setActivatedPosition(int position) {
        if (mListView != null) {
            // ListView.INVALID_POSITION is -1, so passing -1 unchecks whichever row is checked.
            if (position == ListView.INVALID_POSITION) {
                final int curIndex = mListView.getCheckedItemPosition();
                if (curIndex != ListView.INVALID_POSITION) {
                    mListView.setItemChecked(curIndex, false);
                }
            } else {
                final int headerViewsCount = mListView.getHeaderViewsCount();
                // Adapter index plus header count gives the list position. For example, row 0 with
                // one ad header is position 1.
                mListView.setItemChecked(position + headerViewsCount, true);
            }
        }
    }

    private void setActivatedPositionById(int chatId) {
        if (mListView != null) {
            // -1 clears the check without scanning the cursor.
            if (chatId == -1) {
                setActivatedPosition(-1);
            } else if (mChatListAdapter != null) {
                int pos = -1;

                final Cursor data = mChatListAdapter.getCursor();

                // Scans the adapter's own cursor row by row for a matching chat id in column 1.
                // Moving it is harmless because CursorAdapter repositions the cursor before each
                // bind or getItem. If nothing matches, pos stays -1 and the check is cleared.
                if (data != null && !data.isClosed() && data.moveToFirst()) {
                    int index = -1;

                    while (!data.isAfterLast()) {
                        ++index;

                        if (data.getInt(1) == chatId) {
                            // Found it
                            pos = index;
                            break;
                        }

                        data.moveToNext();
                    }
                }

                // Runs even when the cursor is null or closed, in which case it clears the check.
                setActivatedPosition(pos);
            }
        }

        // The id is stored even when the list view or cursor is not ready, so a later load can
        // apply it.
        mActivatedChatId = chatId;
    }

    Chat createChat(Cursor cursor) {
        final Chat chat = new Chat();

        // Column indices follow the ChatsSimpleQuery projection. Index 10 is not read, and the
        // flag columns are narrowed to byte.
        chat.id = cursor.getInt(1);
        chat.friendId = cursor.getInt(2);
        chat.friendName = cursor.getString(3);
        chat.friendAvatar = cursor.getString(4);
        chat.friendAvatarMedium = cursor.getString(5);
        chat.friendIsDeleted = (byte) cursor.getInt(6);
        chat.lastMessage = cursor.getString(11);
        chat.lastMessageUserId = cursor.getInt(12);
        chat.lastMessageTimeSend = cursor.getString(13);
        chat.isRead = (byte) cursor.getInt(14);
        chat.version = cursor.getString(15);
        chat.isBlocked = (byte) cursor.getInt(7);
        chat.blockedId = cursor.getInt(8);
        chat.isDeleted = (byte) cursor.getShort(9);
        chat.stickerId = cursor.getInt(16);
        chat.isWP = (byte) cursor.getInt(17);
        chat.isWC = (byte) cursor.getInt(18);
        chat.wcCount = cursor.getInt(19);

        return chat;
    }

    private void updateNewChatsCount(Cursor data) {
        // A loader whose query failed delivers no cursor.
        if (data == null) {
            return;
        }

        int newChatsCount = 0;

        // The loop starts from the first row. On an empty cursor moveToFirst fails and isAfterLast
        // is already true, so the count is 0.
        data.moveToFirst();

        // A missing user id defaults to 0, so then every unread row counts.
        int ownId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(WMApp.PREF_USER_ID, 0);

        // A chat counts as new when column 14 (is_read) is 0 and the last message was not written
        // by the user. For example, three unread rows with one authored by the user give a count
        // of 2.
        while (!data.isAfterLast()) {
            if (data.getInt(14) == 0 &&
                    data.getInt(12) != ownId) {
                ++newChatsCount;
            }

            data.moveToNext();
        }

        LogUtils.dt(TAG, "updateNewChatsCount: newChatsCount=" + newChatsCount);

        // The count goes to shared preferences for other screens to read. apply() writes
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putInt(WMApp.PREF_USER_NEW_CHATS_COUNT, newChatsCount)
                .apply();
    }

    /**
     * Update empty view
     * @return true if the list is empty
     */
    private boolean updateEmptyView(boolean isAdapterReady) {
        // Only an empty adapter with an empty view present is handled. Otherwise the method
        // returns false and leaves the empty view alone.
        if (mChatListAdapter != null && mChatListAdapter.getCount() == 0 && mEmptyView != null) {
            // The empty message is shown only when the data is known to be empty (a ready load or
            // an existing cursor) and no request is in flight. Otherwise the progress layout
            // stands in for the spinner.
            if ((isAdapterReady || mChatListAdapter.getCursor() != null) && mInFlightChatRequest == null) {
                mEmptyView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                mEmptyView.findViewById(R.id.empty_progress_layout).setVisibility(View.GONE);
            } else {
                mEmptyView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
                mEmptyView.findViewById(R.id.empty_progress_layout).setVisibility(View.VISIBLE);
            }

            return true;
        }

        return false;
    }

    private void tryLoadChatsFromNet(long lastVersion, int offset) {
        // Load chats from network, there are more data, try to query it
        // If already have in-flight request or an error, literally don't send anything
        if (mInFlightChatRequest == null && (mErrorPopupManager == null || mErrorPopupManager.isEmpty())) {
            // The page request reports back to this fragment through onResponse or
            // onErrorResponse.
            final BaseRequest request = new SimpleGsonRequest<>(
                    new TypeToken<BaseResponse<MessengerData>>(){}.getType(),
                    1,
                    "https://api.messenger.example/v6/messenger",
                    this);

            // Disable cache
            request.setShouldCache(false);

            // Limit, offset and version decide which page is fetched, with the offset taken from
            // mChatsLoadedFromNet.
            request.addParam(WMApi.getMessengerParams(getActivity(), DEFAULT_LIMIT, offset, lastVersion));

            // Storing the queued request before updateEmptyView makes an empty list show progress
            // instead of the empty message.
            mInFlightChatRequest = WMApi.getInstance().getRequestQueue().add(request);

            // The swipe spinner is used only when rows are visible; for an empty list, progress
            // appears in the empty view.
            if (!updateEmptyView(true) && mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        } else {
            // Request in flight, be sure that swipe refresh layout is not visible
            if (mSwipeRefreshLayout != null) {
                // With a request already pending or an error held, the spinner is turned off so it
                // does not spin with no request to end it.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void sendClearMessagesRequest(Context context, int chatId) {
        // The service receives the operation code and the chat id and performs the clear outside
        // this fragment.
        final Intent intent = new Intent(context, OperationIntentService.class);
        intent.putExtra(OperationIntentService.EXTRA_OPERATION, 15);
        intent.putExtra(OperationIntentService.EXTRA_ID, chatId);
        context.startService(intent);
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onChatListItemSelected(Chat chat, boolean restoreScroll);
    }

    /**
     * Gson binds the JSON key chat_id to the field through SerializedName. version is matched by
     * its field name.
     */
    private class ClearChatData {
        @SerializedName(value = "chat_id")
        int chat_id;
        long version;
    }

    /**
     * Binds list_item_chat rows from the loader's cursor. Per-user values and colors are computed
     * once in the constructor, and bindView reads the cursor columns by index.
     */
    private class ChatListAdapter extends CursorAdapter {
        private final DateFormat sdfDate;
        private final DateFormat sdfTime;
        private final int ownId;
        private final String ownAvatarUrl;
        private final ColorStateList nameColor;
        private final int unreadBackColor;
        private final int supportColor;
        private final int wpColor;
        private final int ownAvatarSize;
        private final int ownAvatarCornerRadius;

        public ChatListAdapter(Context context) {
            // Starts with no cursor and flags 0, so the adapter does not requery itself;
            // onLoadFinished supplies each cursor.
            super(context, null, 0);

            sdfDate = android.text.format.DateFormat.getDateFormat(context);
            sdfTime = android.text.format.DateFormat.getTimeFormat(context);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A missing user id is 0 and a missing avatar URL is null. Both are fixed for the
            // adapter's lifetime.
            ownId = prefs.getInt(WMApp.PREF_USER_ID, 0);
            ownAvatarUrl = prefs.getString(WMApp.PREF_USER_AVATAR_SMALL, null);

            nameColor = UIUtils.fetchColorList(context, android.R.attr.textColorPrimary);

            unreadBackColor = ContextCompat.getColor(context, R.color.light_gray_alpha_02);

            supportColor = ContextCompat.getColor(context, R.color.blue);

            wpColor = ContextCompat.getColor(context, R.color.yellow);

            final DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // The dp values are converted to pixels for the current density. For example, at
            // density 2.0, 22dp becomes 44 px and 4dp becomes 8 px.
            ownAvatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, dm);
            ownAvatarCornerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, dm);
        }

        @Override
        public long getItemId(int position) {
            try {
                return super.getItemId(position);
            } catch (IllegalStateException ignored) {
                // On an IllegalStateException the cursor is detached without being closed, so the
                // adapter reports no rows and the lookup returns 0.
                swapCursor(null);

                return 0L;
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View v = LayoutInflater.from(context).inflate(R.layout.list_item_chat, parent, false);

            // The Holder constructor stores itself as the view's tag, which bindView reads back,
            // so the new object does not need to be kept here.
            new Holder(v);

            return v;
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            final Holder holder = (Holder) convertView.getTag();

            // Column 13 is read as a long. It holds the epoch milliseconds written as
            // last_timesend in onResponse.
            final String friendAvatarUrl = cursor.getString(4);
            final boolean isBlocked = cursor.getInt(7) != 0;
            final boolean isRead = cursor.getInt(14) != 0;
            final String friendName = cursor.getString(3);
            final String msg = cursor.getString(11);
            final long sendTime = cursor.getLong(13);
            final int authorId = cursor.getInt(12);
            final int stickerId = cursor.getInt(16);
            final int friendIsDeleted = cursor.getInt(6);
            final int friendId = cursor.getInt(2);
            final boolean isWP = cursor.getInt(17) != 0;
            final boolean isWC = cursor.getInt(18) != 0;
            final int wcCount = cursor.getInt(19);

            RequestCreator rc;

            // The avatar source is picked in order: a deleted friend gets the deleted picture,
            // friend id 1 gets the support picture, then a built-in default for the URL if
            // getDefaultAvatarRes returns one, and otherwise the URL.
            if (friendIsDeleted != 0) {
                rc = Picasso.with(context).load(R.drawable.deleted_userpict_s);
            } else if (friendId == 1) {
                rc = Picasso.with(context).load(R.drawable.support_userpict_s);
            } else {
                final int defAvatarResId = UIUtils.getDefaultAvatarRes(friendAvatarUrl);

                // An empty URL is passed to Picasso as null, which makes no request and shows the
                // placeholder.
                rc = defAvatarResId == 0 ?
                        Picasso.with(context).load(TextUtils.isEmpty(friendAvatarUrl) ? null : friendAvatarUrl) :
                        Picasso.with(context).load(defAvatarResId);
            }

            rc.resizeDimen(R.dimen.base_avatar_size, R.dimen.base_avatar_size).centerCrop().transform(new CropCircleTransformation(Gravity.CENTER))
                    .placeholder(R.drawable.default_userpict_s).into(holder.friendAvatarView);

            // A WC chat with a count of 0 or more replaces the message with a count-left text (or
            // a waiting text at 0) and puts the WC icon in the small avatar slot. A negative count
            // falls through to the normal message path.
            if (isWC && wcCount >= 0) {
                holder.messageView.setText(wcCount > 0 ? context.getString(R.string.wannachat_messages_left, String.valueOf(wcCount)) :
                        context.getString(R.string.wannachat_waiting));

                holder.avatarView.setVisibility(View.VISIBLE);

                holder.avatarView.setImageResource(R.drawable.wannachat_btn_profile);
            } else {
                // Show own avatar if the last message is own
                if (ownId == authorId) {
                    holder.avatarView.setVisibility(View.VISIBLE);

                    // The user's own small avatar marks rows whose last message the user wrote. It
                    // is resized to the precomputed pixel size with rounded corners.
                    final int defResId = UIUtils.getDefaultAvatarRes(ownAvatarUrl);

                    final RequestCreator avatarRc = defResId == 0 ?
                            Picasso.with(context).load(TextUtils.isEmpty(ownAvatarUrl) ? null : ownAvatarUrl) :
                            Picasso.with(context).load(defResId);

                    avatarRc.resize(ownAvatarSize, ownAvatarSize)
                            .transform(new RoundedCornersTransformation(ownAvatarCornerRadius))
                            .placeholder(R.drawable.default_userpict_s)
                            .into(holder.avatarView);
                } else {
                    holder.avatarView.setVisibility(View.GONE);
                }

                // A positive sticker id shows a generic sticker label instead of the text. A WC
                // chat with empty text shows an invitation naming the friend.
                if (stickerId <= 0) {
                    if (isWC && TextUtils.isEmpty(msg)) {
                        holder.messageView.setText(context.getString(R.string.wannachat_want_chat, friendName));
                    } else {
                        holder.messageView.setText(msg);
                    }
                } else {
                    // Sticker message
                    holder.messageView.setText(R.string.sticker_sticker);
                }
            }

            // Read state backgrounds
            if (isRead) {
                // Read rows use the normal background. Unread rows written by the user keep it but
                // tint the message. Unread rows from the friend use the unread background.
                holder.container.setBackgroundResource(R.drawable.calmedor_activated_background_holo_light);
                holder.messageView.setBackgroundResource(0);
            } else if (ownId == authorId) {
                holder.container.setBackgroundResource(R.drawable.calmedor_activated_background_holo_light);
                holder.messageView.setBackgroundColor(unreadBackColor);
            } else {
                holder.container.setBackgroundResource(R.drawable.chat_unread_activated_background);
                holder.messageView.setBackgroundResource(0);
            }

            final long nowTime = System.currentTimeMillis();

            // Messages from the same displayed day show the time only; older ones show the date
            // only.
            if (UIUtils.isSameDayDisplay(nowTime, sendTime)) {
                holder.dateView.setText(sdfTime.format(sendTime));
            } else {
                // Show date only
                holder.dateView.setText(sdfDate.format(sendTime));
            }

            // The online sign is shown when the friend is in the latest online set, or when the
            // friend wrote the last message within 5 * 60 * 1000 = 300000 ms of now. For example,
            // a friend's message from 4 minutes ago (240000 ms) counts, and the user's own
            // messages never do.
            final boolean isOnline = mOnlineIds.contains(friendId);

            // True if last message is from other user and less then 5 minutes ago
            final boolean isRecentOnline = !(authorId <= 0 || ownId == authorId) && Math.abs(nowTime - sendTime) <= 5 * 60 * 1000;

            // The non-short-circuit | evaluates both flags.
            final int onlineResId = (isOnline | isRecentOnline) ? R.drawable.online_sign : 0;

            // Two spaces are appended when the sign is shown. The image span replaces the last
            // one, leaving a one-space gap. Developer builds prefix the friend id and a colon.
            final SpannableString friendNameText = new SpannableString(
                    (DebugUtils.isDeveloper(context) ? friendId + ":" : "") + friendName + (onlineResId != 0 ? "  " : ""));

            if (onlineResId != 0) {
                final int textLength = friendNameText.length();

                friendNameText.setSpan(new CenteredImageSpan(context, onlineResId),
                        textLength - 1, textLength,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            holder.friendNameView.setText(friendNameText);

            // Blocked chats show the lock, disable the three texts and use the default name color.
            // Otherwise the name is colored for support (friend id 1), then for WP, and otherwise
            // the default.
            if (isBlocked) {
                holder.lockView.setVisibility(View.VISIBLE);

                holder.friendNameView.setTextColor(nameColor);
                holder.friendNameView.setEnabled(false);
                holder.messageView.setEnabled(false);
                holder.dateView.setEnabled(false);
            } else {
                holder.lockView.setVisibility(View.GONE);

                holder.friendNameView.setEnabled(true);
                holder.messageView.setEnabled(true);
                holder.dateView.setEnabled(true);

                if (friendId == 1) {
                    // From support
                    holder.friendNameView.setTextColor(supportColor);
                } else if (isWP) {
                    // Highlight with yellow
                    holder.friendNameView.setTextColor(wpColor);
                } else {
                    holder.friendNameView.setTextColor(nameColor);
                }
            }

            // Check wannapower / wannachat
            holder.wpLabel.setVisibility(isWP || (isWC && wcCount < 0) ? View.VISIBLE : View.GONE);

            // The label shows the WC icon only for a WC chat with a negative count. In every other
            // visible case it shows the WP icon.
            holder.wpLabel.setImageResource(isWC && wcCount < 0 ? R.drawable.wannachat_icon_s :
                    R.drawable.wannapower_icon_s);
        }

        /**
         * Caches the row's child views so bindView does not search the layout on every bind.
         */
        private final class Holder {
            final View container;
            final TextView friendNameView;
            final ImageView wpLabel;
            final ImageView lockView;
            final ImageView avatarView;
            final TextView dateView;
            final TextView messageView;
            final ImageView friendAvatarView;

            Holder(View view) {
                container = view;
                friendAvatarView = (ImageView) view.findViewById(R.id.iv_friend_avatar);
                avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
                lockView = (ImageView) view.findViewById(R.id.image_lock);
                friendNameView = (TextView) view.findViewById(R.id.text_name);
                messageView = (TextView) view.findViewById(R.id.text_message);
                dateView = (TextView) view.findViewById(R.id.text_date);
                wpLabel = (ImageView) view.findViewById(R.id.label_wp);

                // Storing the holder as the tag is what bindView's getTag cast depends on.
                view.setTag(this);
            }
        }
    }

    /**
     * Gson target for the response's data object: the page of chats and the list of online friend
     * ids.
     */
    static class MessengerData {
        List<Chat> chats;
        List<Integer> online;
    }
}
