/*
 * Displays one chat conversation that is backed by the local messenger content provider. Cursor
 * loaders read the messages and sticker packs, and message and sticker results from the server are
 * written back into the provider, so the list updates through content observers and reloads rather
 * than straight from responses. Outgoing text and stickers are inserted locally with sync 0;
 * binding such a row starts a send request whose outcome marks the row sent (2), marks it failed
 * (1, retryable) or deletes it on status 608. Server paging is a loop between onLoadFinished,
 * tryLoadMessagesFromNet and onResponse that fetches pages of 25 after the newest server version
 * until a page comes back short, and a delayed runnable restarts the cycle 10 seconds later. Block
 * and wanna-chat state drive the composer, options menu, butter bar and empty view, and
 * invalidateMessages swaps the Chat argument that the rest of the fragment reads through
 * getChat().
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.UpDownSwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.ChatBaseResponse;
import com.calmedor.android.app.model.Message;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.model.Sticker;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.RequestManager;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.provider.SQLiteContentProvider;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.ui.dialog.ContextDialogFragment;
import com.calmedor.android.app.ui.dialog.PromoDialogFragment;
import com.calmedor.android.app.ui.image.CropCircleTransformation;
import com.calmedor.android.app.ui.view.ListViewAnimationHelper;
import com.calmedor.android.app.ui.widget.MultiSwipeRefreshLayout;
import com.calmedor.android.app.ui.widget.SectionCursorAdapter;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.AsyncProviderTask;
import com.calmedor.android.app.util.ErrorPopupManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.SmileyKeyboardEventListener;
import com.calmedor.android.app.util.SmileyManager;
import com.calmedor.android.app.util.StringUtils;
import com.calmedor.android.app.util.UIUtils;
import com.calmedor.android.app.util.VolleyErrorHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The fragment is its own loader callback, the response listener of the chat page request, the
 * listener of the retry dialog, the scroll check for the swipe layout and the callback of the
 * error popup, so each of those pieces calls back into the methods below.
 */
public class MessageListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        BaseRequest.ResponseListener<ChatBaseResponse<List<Message>>>, ContextDialogFragment.ContextDialogListener,
        MultiSwipeRefreshLayout.CanChildScrollCallback, ErrorPopupManager.Callbacks {
    private static final String TAG = "MessageListFragment";
    /**
     * Prefix of the preference key that holds the composer draft of a chat; the chat id is
     * appended, so chat 42 keeps its draft under last_unsent_message_42 until a send removes it or
     * a new draft overwrites it.
     */
    private static final String LAST_UNSENT_MESSAGE = "last_unsent_message_";
    /**
     * Delay in milliseconds before mCheckMessageRunnable runs refreshMessages again; it is posted
     * on start, after a failed chat request and after a page shorter than DEFAULT_LIMIT.
     */
    private static final int WAITING_TIME_BEFORE_CHECK = 10000; // 10 seconds
    /**
     * Page size passed to the chat request; a page with fewer rows than this sets mIsEndReached,
     * so 25 rows mean keep paging and 24 or fewer mean stop.
     */
    private static final int DEFAULT_LIMIT = 25;

    /**
     * Server ids of incoming messages that arrived unread during the current refresh cycle; the
     * adapter draws these with the highlighted left bubble, and refreshMessages and onRetryClick
     * empty the list.
     */
    final List<Integer> mNewMessageIds = new ArrayList<>();
    /**
     * Row ids whose send succeeded but whose sync=2 update has not yet reached a new cursor;
     * bindItemView skips resending these, and onLoadFinished clears the set once a fresh cursor
     * arrives.
     */
    final Set<Integer> mWaitIds = new HashSet<>();
    /**
     * Pending send requests keyed by local row id; bindItemView checks it so that a row gets at
     * most one request, success removes the entry, and onContextClick removes it before a retry so
     * the next bind can send again.
     */
    final RequestManager<Integer> mSendManager = new RequestManager<>();

    /**
     * Current user's id from the default preferences, 0 when none is stored; it splits rows into
     * own (right) and friend (left) rows and decides which authors can count as the friend.
     */
    int mOwnUserId;
    /**
     * Count of own text messages toward the promo dialog; -1 means the existing rows have not been
     * counted yet, and the count stops growing at 10.
     */
    private int mSentMessagesNumber;
    /**
     * Profile of the other participant; an age of Integer.MIN_VALUE marks it as not yet fetched
     * from the server, and a successful user response replaces the whole object.
     */
    ProfileUser mFriendUser;

    ErrorPopupManager mErrorPopupManager;
    private UpDownSwipeRefreshLayout mSwipeRefreshLayout;
    EditText mMessageEdit;
    private ListView mListView;
    private View mEmptyView;
    private View mSendContainer;
    private View mButterBar;
    private View mShadowSendView;
    private TextView mMsgLeftView;

    /**
     * True once the server returned a short page or no chat is open; while it holds,
     * onLoadFinished does not ask the server for more.
     */
    private boolean mIsEndReached = false;
    /**
     * Number of messages fetched in the current refresh cycle, sent as the paging position of the
     * next request; refreshMessages resets it to 0.
     */
    private int mMessagesLoadedFromNet = 0;

    MessageAdapter mMessageAdapter;

    /**
     * Local block flag for this chat, mirrored into the composer state, the options menu and the
     * Chats table by updateBlockedStatus.
     */
    private boolean mIsBlocked = false;
    /**
     * True when wanna-chat is on and no messages are left (wcCount 0);
     * updateSendContainerVisibility then hides the composer.
     */
    private boolean mIsWCLimitReached = false;
    /**
     * A non-null request field means that job is busy; each response listener sets its own field
     * back to null when it finishes, and cancelRequests clears them together.
     */
    Request<?> mInFlightUserRequest;
    private Request<?> mInFlightMessageRequest;
    private Request<?> mInFlightBlockRequest;
    private Request<?> mInFlightReportRequest;
    private Request<?> mInFlightMarketRequest;

    /**
     * Whether the first server load of the current chat has already shown the refresh spinner;
     * initFriendUser resets it for each new chat.
     */
    private boolean mIsFirstUpdateDone = false;
    /**
     * Set when the user taps the chat button on the butter bar, which keeps the bar hidden; it
     * survives recreation through STATE_CHAT_CLICKED and is cleared when switching chats.
     */
    private boolean mIsChatClicked = false;

    private static final String STATE_CHAT_CLICKED = "state_chat_clicked";

    ImageButton mSmileyButton;
    SmileyManager mSmileyManager;

    /**
     * Loader ids; onLoadFinished and the three observers use them to tell which query a cursor or
     * change belongs to.
     */
    private static final int MESSAGE_LOADER_ID = 11;
    private static final int STICKER_LOADER_ID = 12;
    private static final int PACK_COUNT_LOADER_ID = 13;

    private Callbacks mCallbacks;

    /**
     * Reloads the message cursor whenever anything under the messages URI changes, which is how
     * local inserts, send status updates and server pages reach the list; nothing happens while
     * the fragment is not added.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (!isAdded()) return;

            final Loader<Cursor> loader = getLoaderManager().getLoader(MESSAGE_LOADER_ID);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * Forces the added-packs loader to reload when stickers or packs change, so the smiley
     * keyboard gets rebuilt pack lists.
     */
    private final ContentObserver mStickerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            if (!isAdded()) return;

            final Loader<Cursor> loader = getLoaderManager().getLoader(STICKER_LOADER_ID);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    /**
     * Forces the new-pack count loader to reload when packs change, so the count handed to
     * mSmileyManager follows is_new updates.
     */
    private final ContentObserver mPackObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            if (!isAdded()) return;

            final Loader<Cursor> loader = getLoaderManager().getLoader(PACK_COUNT_LOADER_ID);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };


    private final Handler mHandler = new Handler();
    /**
     * Periodic check: while the fragment is added it runs a full refresh, which restarts the
     * message loader and, through onLoadFinished, asks the server for new messages.
     */
    private final Runnable mCheckMessageRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isAdded()) return;

            refreshMessages();
        }
    };

    /**
     * Starts with an empty arguments bundle so getChat and invalidateMessages can read and write
     * the Chat extra without a null bundle.
     */
    public MessageListFragment() {
        // Set empty arguments
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.dt(TAG, "onCreate: " + this);
        super.onCreate(savedInstanceState);
        LogUtils.dt(TAG, "onCreate: savedInstanceState=" + savedInstanceState);
        LogUtils.dt(TAG, "onCreate: getChat()=" + getChat());

        // Retained across configuration changes, so in-flight requests, the send manager and the
        // wait set outlive activity recreation and onCreate runs once for this instance.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Only the butter bar choice is restored from saved state; the chat itself lives in the
        // arguments.
        if (savedInstanceState != null) {
            mIsChatClicked = savedInstanceState.getBoolean(STATE_CHAT_CLICKED);
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mOwnUserId = pref.getInt(WMApp.PREF_USER_ID, 0);

        // -1 makes the first send count the existing own messages before any increment.
        mSentMessagesNumber = -1;

        // Fills mFriendUser from the chat argument and queues the profile request when the friend
        // id is known.
        initFriendUser();
    }

    @Override
    public void onDestroy() {
        LogUtils.dt(TAG, "onDestroy: " + this);
        // cancelRequests does not touch the market request, so switching chats leaves it running;
        // only destruction cancels it here.
        cancelRequests();

        if (mInFlightMarketRequest != null) {
            mInFlightMarketRequest.cancel();
            mInFlightMarketRequest = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final LoaderManager loaderManager = getLoaderManager();
        // Each loader is created only if absent, so the retained instance keeps its loaders and
        // gets their current cursors delivered again.
        loaderManager.initLoader(MESSAGE_LOADER_ID, null, this);
        loaderManager.initLoader(STICKER_LOADER_ID, null, this);
        loaderManager.initLoader(PACK_COUNT_LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Context activity) {
        LogUtils.dt(TAG, "onAttach: " + this);
        super.onAttach(activity);

        // Registered on the activity's resolver with descendant URIs included; onDetach
        // unregisters the observers again.
        activity.getContentResolver().registerContentObserver(MessengerContract.Messages.CONTENT_URI, true, mObserver);
        activity.getContentResolver().registerContentObserver(MessengerContract.Stickers.CONTENT_URI, true, mStickerObserver);
        activity.getContentResolver().registerContentObserver(MessengerContract.StickerPacks.CONTENT_URI, true, mStickerObserver);
        activity.getContentResolver().registerContentObserver(MessengerContract.StickerPacks.CONTENT_URI, true, mPackObserver);

        try {
            // The host activity must implement Callbacks, since title and subtitle go through it;
            // a wrong host fails right away with this message.
            mCallbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement Callbacks.");
        }
    }

    @Override
    public void onDetach() {
        LogUtils.dt(TAG, "onDetach: " + this);

        // Mirrors onAttach; after this, provider changes no longer force reloads for this
        // fragment.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        getActivity().getContentResolver().unregisterContentObserver(mStickerObserver);
        getActivity().getContentResolver().unregisterContentObserver(mPackObserver);

        mCallbacks = null;

        super.onDetach();
    }

    @Override
    public void onStart() {
        LogUtils.dt(TAG, "onStart: " + this);
        super.onStart();
        // The first periodic check fires 10 seconds after the fragment starts; onStop removes it.
        mHandler.postDelayed(mCheckMessageRunnable, WAITING_TIME_BEFORE_CHECK);
    }

    @Override
    public void onStop() {
        LogUtils.dt(TAG, "onStop: " + this);

        Chat chat = getChat();
        // The draft is stored trimmed under this chat's key; with no chat open (id 0) nothing is
        // written.
        if (chat.id != 0)
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString(LAST_UNSENT_MESSAGE + chat.id, mMessageEdit.getText().toString().trim())
                    .apply();

        // Stops polling while stopped; callbacks posted after errors or short pages are dropped
        // too, since they all use the same runnable.
        mHandler.removeCallbacks(mCheckMessageRunnable);

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogUtils.dt(TAG, "onCreateView: " + this);
        final View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);

        mSendContainer = rootView.findViewById(R.id.send_container);
        mButterBar = rootView.findViewById(R.id.butter_bar);
        mMsgLeftView = (TextView) rootView.findViewById(R.id.txt_msg_left);
        mShadowSendView = rootView.findViewById(R.id.shadow_send);

        // The smiley manager owns the smiley and sticker popup on rootView and reports sticker
        // picks and popup state back through the listener below.
        mSmileyManager = new SmileyManager(getActivity(), rootView);
        mSmileyManager.setSmileyKeyboardEventListener(new SmileyKeyboardEventListener() {
            @Override
            public void onStickerClick(Sticker sticker) {
                LogUtils.dt(TAG, "onStickerClick: Sticker = " + sticker);

                final Context context = getContext();
                if (context != null && isResumed()) {

                    // Stickers with a blank url or a non-positive id are ignored, because the url
                    // becomes the message text and the id marks the row as a sticker.
                    if (!TextUtils.isEmpty(sticker.url.trim())
                            && sticker.id > 0) {

                        // The first outgoing message of any kind logs a single app event and sets
                        // a persistent flag, so later sends skip this block.
                        final SharedPreferences preferences = PrefUtils.getPersistentPreferences(context);
                        if (!preferences.getBoolean(PrefUtils.PREF_FIRST_MESSAGE_SENT, false)) {
                            preferences.edit().putBoolean(PrefUtils.PREF_FIRST_MESSAGE_SENT, true).apply();
                            if (!FlavorHelper.isX()) {
                                AppEventsLogger.newLogger(context).logEvent("Message");
                            }
                        }

                        // Analytics event carrying the chosen sticker id.
                        final Map<String, Object> params = new HashMap<>();
                        params.put("stickerId", sticker.id);
                        AnalyticsManager.sendEvent("Event::Stickers::StickerSend", params);

                        // A sticker row stores its url as the message text; the adapter loads that
                        // text as an image when no local sticker file exists.
                        final ContentValues values = new ContentValues();
                        values.put("message", sticker.url);
                        values.put("sticker_id", sticker.id);
                        values.put("author_id", mOwnUserId);
                        values.put("chat_id", getChat().id);
                        values.put("is_deleted", 0);

                        // compute time_send
                        long timesend = System.currentTimeMillis();
                        // Defaults for an empty list: getItem(-1) throws, and the catch leaves
                        // send time, check id and version at 0.
                        long lastTimesend = 0;
                        long lastCheckId;
                        long lastVersion;
                        try {
                            // Reads the list's last row, the newest one since the loader sorts by
                            // timesend; columns 4, 11 and 10 are used as its send time, version
                            // and check id.
                            final Cursor last = (Cursor) mMessageAdapter.getItem(mMessageAdapter.getCount() - 1);
                            final long time = last.getLong(4);
                            lastVersion = last.getLong(11);
                            lastCheckId = last.getLong(10);
                            lastTimesend = time;
                        } catch (Exception ignore) {
                            lastVersion = 0;
                            lastCheckId = 0;
                        }

                        // Keeps send times increasing: if the clock is behind the newest row, the
                        // new row gets that time plus one second, e.g. newest 1,700,000,005,000
                        // and now 1,700,000,004,500 give 1,700,000,006,000.
                        if (timesend < lastTimesend)
                            timesend = lastTimesend + 1000;

                        // The check id is the send time in whole seconds, 1,700,000,006 in the
                        // example above.
                        final long checkid = (int) (timesend / 1000);

                        // The check id must exceed the newest row's: two sends within one second,
                        // both computing 1,700,000,006, store 1,700,000,006 and then
                        // 1,700,000,007.
                        values.put("check_id", checkid <= lastCheckId ? lastCheckId + 1 : checkid);
                        // The version continues from the newest row's version plus one.
                        values.put("version", lastVersion + 1);
                        values.put("timesend", timesend);
                        // Sync 0 marks the row as waiting to be sent; binding it in MessageAdapter
                        // starts the network request.
                        values.put("sync", (byte) 0);

                        // Only a local insert: the messages observer reloads the cursor, and
                        // binding the new row performs the actual send.
                        context.getContentResolver().insert(MessengerContract.Messages.CONTENT_URI, values);
                    }
                }
            }

            @Override
            public void onPopupShow(boolean shown) {
                if (shown) {
                    mSmileyButton.setImageResource(R.drawable.btn_chat_keyboard);
                } else {
                    mSmileyButton.setImageResource(R.drawable.btn_chat_popup_collapse);
                }
            }

            @Override
            public void onPopupDismiss() {
                mSmileyButton.setImageResource(R.drawable.btn_chat_smileys);
            }
        });

        mSmileyButton = (ImageButton) mSendContainer.findViewById(R.id.button_smileys);
        mSmileyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Activity activity = getActivity();
                if (activity != null && isResumed()) {

                    final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Asks for the soft keyboard on the message field, then lets the smiley
                    // manager toggle its popup; taps are ignored unless the fragment is resumed.
                    imm.showSoftInput(mMessageEdit, InputMethodManager.SHOW_IMPLICIT);
                    mSmileyManager.onSmileyButtonClick();
                }
            }
        });

        // The empty layout is inflated straight into the list's empty container; updateEmptyView
        // later sets its text, image and button for the chat state.
        mEmptyView = inflater.inflate(R.layout.empty_image_action, (ViewGroup) rootView.findViewById(android.R.id.empty), true);
        final TextView emptyText = (TextView) mEmptyView.findViewById(R.id.empty_text);
        // Before Jelly Bean the light font for the empty text is loaded from the app assets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            emptyText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/robotolight.ttf"));
        }
        final Button actionButton = (Button) mEmptyView.findViewById(R.id.btn_action);
        actionButton.setText(R.string.chat_no_data_promo_action);
        // The action button opens the sticker market with a slide transition.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Activity activity = getActivity();
                if (activity != null && isResumed()) {

                    final Intent intent = new Intent(activity, StickerMarketActivity.class);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });

        // Runs before the list exists, so the empty view already matches the current chat when it
        // first appears.
        updateEmptyView();


        mMessageAdapter = new MessageAdapter(getContext());
        mListView = (ListView) rootView.findViewById(R.id.list_messages);
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mMessageAdapter);
        mListView.setItemsCanFocus(true);
        // Any touch on the list dismisses the error popup; returning false leaves scrolling and
        // clicks to the list.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mErrorPopupManager.hidePopupIfNeeded();
                return false;
            }
        });

        // Tapping a failed row (sync 1) opens a one-item retry dialog; the position passed to it
        // comes back in onContextClick.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Object object = mMessageAdapter.getItem(position);
                if (object != null && object instanceof Cursor) {
                    final Cursor c = (Cursor) object;

                    if (c.isClosed()) return;

                    boolean sync = c.getInt(9) == 1;

                    if (sync) {
                        // sending failed, offer a retry
                        final ContextDialogFragment cdf = ContextDialogFragment.getInstance(position,
                                null, new String[]{getString(R.string.button_retry)});
                        cdf.setListener(MessageListFragment.this);
                        cdf.show(getChildFragmentManager(), "contextDialog");
                    }
                }
            }
        });

        // Position of the popup
        final int actionBarSize = UIUtils.calculateActionBarSize(getActivity());
        // The error popup sits below the action bar, offset by the bar's height plus a medium
        // margin.
        final int offsetY = actionBarSize + getResources().getDimensionPixelOffset(R.dimen.margin_medium);

        // The fragment is passed as the popup's Callbacks; onRetryClick is the override that
        // re-queues the requests the popup holds.
        mErrorPopupManager = new ErrorPopupManager(this);
        mErrorPopupManager.init(getActivity(), rootView);
        mErrorPopupManager.setPopupOffsetY(offsetY);
        mErrorPopupManager.setPopupGravity(Gravity.START | Gravity.TOP);

        final ImageButton sendButton = (ImageButton) mSendContainer.findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Context context = getContext();
                if (context != null && isResumed()) {

                    // Whitespace-only text is not sent, although the send button is enabled for
                    // any non-empty text.
                    if (!TextUtils.isEmpty(mMessageEdit.getText().toString().trim())) {

                        final SharedPreferences preferences = PrefUtils.getPersistentPreferences(context);
                        if (!preferences.getBoolean(PrefUtils.PREF_FIRST_MESSAGE_SENT, false)) {
                            preferences.edit().putBoolean(PrefUtils.PREF_FIRST_MESSAGE_SENT, true).apply();
                            if (!FlavorHelper.isX()) {
                                AppEventsLogger.newLogger(context).logEvent("Message");
                            }
                        }

                        // Jumps to the end of the list before inserting, so the new row, appended
                        // at the bottom, is in view.
                        mListView.setSelection(mMessageAdapter.getCount() - 1);

                        final Chat chat = getChat();

                        final ContentValues values = new ContentValues();
                        // The untrimmed text is stored, so leading and trailing spaces reach the
                        // server.
                        values.put("message", mMessageEdit.getText().toString());
                        values.put("author_id", mOwnUserId);
                        values.put("chat_id", chat.id);
                        values.put("is_deleted", 0);

                        // compute time_send
                        long timesend = System.currentTimeMillis();
                        long lastCheckId = 0;
                        long lastTimesend;
                        long lastVersion;
                        // Same newest-row lookup as on the sticker path; on an empty list
                        // lastCheckId keeps its initial 0 and the catch zeroes the rest.
                        try {
                            final Cursor last = (Cursor) mMessageAdapter.getItem(mMessageAdapter.getCount() - 1);
                            lastTimesend = last.getLong(4);
                            lastVersion = last.getLong(11);
                            lastCheckId = last.getLong(10);
                        } catch (Exception ignore) {
                            lastTimesend = 0;
                            lastVersion = 0;
                        }

                        // First send since load or chat switch: counts own text rows from the top
                        // of the cursor, stopping at 10; with 9 such rows the count starts at 9.
                        if (mSentMessagesNumber < 0) {
                            mSentMessagesNumber = 0;

                            final Cursor cursor = mMessageAdapter.getCursor();
                            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                                // Column 6 is read as the author and column 3 as the sticker id;
                                // own rows with a non-positive sticker id count, and the loop ends
                                // after 10 matches or at the end of the cursor.
                                while (mSentMessagesNumber < 10 && !cursor.isAfterLast()) {
                                    final int authorId = cursor.getInt(6);
                                    final int stickerId = cursor.getInt(3);

                                    if (authorId == mOwnUserId && stickerId <= 0) {
                                        mSentMessagesNumber++;
                                    }

                                    cursor.moveToNext();
                                }
                            }
                        }

                        if (timesend < lastTimesend)
                            timesend = lastTimesend + 1000;

                        final long checkid = (int) (timesend / 1000);

                        // Same check id and version rules as on the sticker path above.
                        values.put("check_id", checkid <= lastCheckId ? lastCheckId + 1 : checkid);
                        values.put("version", lastVersion + 1);
                        values.put("timesend", timesend);
                        values.put("sync", (byte) 0);

                        // Inserted with sync 0 and the field cleared; the send itself happens on
                        // the next bind of this row.
                        context.getContentResolver().insert(MessengerContract.Messages.CONTENT_URI, values);
                        mMessageEdit.setText("");

                        // The saved draft for this chat is dropped since its text has just been
                        // sent.
                        preferences.edit().remove(LAST_UNSENT_MESSAGE + chat.id).apply();

                        // Counting stops at 10: with 9 counted rows this send makes 10 and opens
                        // the promo dialog; at 10 nothing changes any more.
                        if (mSentMessagesNumber < 10) {
                            mSentMessagesNumber++;

                            if (mSentMessagesNumber == 10) {
                                showPromoDialog();
                            }
                        }
                    }
                }
            }
        });

        mMessageEdit = (EditText) mSendContainer.findViewById(R.id.edit_message);
        mMessageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isResumed()) {
                    mSmileyManager.onEditTextClick();
                }
            }
        });

        mMessageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button follows the field content: it is enabled as soon as any
                // character, even a space, is present.
                sendButton.setEnabled(s.length() > 0);
            }
        });

        final Chat chat = getChat();
        // Applies the current block and wanna-chat state without writing to the database;
        // updateWannaChatStatus must run first because it sets mIsWCLimitReached, which
        // updateSendContainerVisibility reads.
        updateBlockedStatus(mIsBlocked, chat.blockedId, false);
        updateWannaChatStatus(chat.isWC, chat.wcCount, false);
        updateSendContainerVisibility(chat);
        updateButterBarVisibility(chat);

        mSwipeRefreshLayout = (UpDownSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setDirection(1);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3, R.color.refresh_progress_4);
        // A pull on the refresh layout runs the same full refresh as the menu item and the
        // periodic check.
        mSwipeRefreshLayout.setOnRefreshListener(new UpDownSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMessages();
            }
        });

        // Only a MultiSwipeRefreshLayout asks the fragment whether the list can still scroll; the
        // answers come from canSwipeRefreshChildScrollUp and canSwipeRefreshChildScrollDown.
        if (mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
            ((MultiSwipeRefreshLayout) mSwipeRefreshLayout).setCanChildScrollCallback(this);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        LogUtils.dt(TAG, "onDestroyView: " + this);

        // Releases the smiley and error popups tied to this view; the retained fragment creates
        // new ones in the next onCreateView.
        mSmileyManager.recycle();
        mErrorPopupManager.recycle();

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtils.dt(TAG, "onViewCreated: " + this);
        super.onViewCreated(view, savedInstanceState);

        final ListViewAnimationHelper lvAnimHelper = new ListViewAnimationHelper();
        // The scroll listener is handed to ListViewAnimationHelper, which is itself installed on
        // the list and animates rows over 250 ms.
        lvAnimHelper.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // At the bottom when nothing or everything is visible or the last visible row is
                // the last item, e.g. first visible 40 with 10 visible out of 50 (40 + 10 == 50).
                final boolean isBottomReached = visibleItemCount == 0 || visibleItemCount == totalItemCount ||
                        firstVisibleItem + visibleItemCount == totalItemCount;

                // Transcript mode follows new rows only while the user sits at the bottom; after
                // scrolling up, new rows no longer pull the list down.
                mListView.setTranscriptMode(isBottomReached
                        ? AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL
                        : AbsListView.TRANSCRIPT_MODE_DISABLED);
            }
        });

        lvAnimHelper.setDuration(250);
        lvAnimHelper.setAnimateDirection(-1);

        mListView.setOnScrollListener(lvAnimHelper);

        // The long-press menu is built in onCreateContextMenu.
        registerForContextMenu(mListView);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final long lastCheck = preferences.getLong("stickers_last_check", 0);
        final long now = System.currentTimeMillis();

        // The sticker catalogue check runs only when online and more than 7 days after
        // stickers_last_check.
        if (HelpUtils.isOnline(getContext()) && now - lastCheck > 7 * DateUtils.DAY_IN_MILLIS) {
            // Before sending, the stamp is set to 7 days minus 20 seconds ago, so if no successful
            // response follows, the check is due again 20 seconds later; a response with data
            // writes the real time.
            preferences.edit().putLong("stickers_last_check", now - 7 * DateUtils.DAY_IN_MILLIS + 20 * 1000).apply();
            sendStickerMarketRequest();
        }

        LogUtils.dt(TAG, "onViewCreated: mFriendUser=" + mFriendUser);

        // Title and subtitle come from mFriendUser, filled from the chat argument in
        // initFriendUser and possibly replaced later by the profile response.
        if (mCallbacks != null) {
            mCallbacks.onUpdateTitle(mFriendUser.id, mFriendUser.name);
        }
        updateSubtitle(mFriendUser);
    }

    @Override
    public void onPause() {
        LogUtils.dt(TAG, "onPause: " + this);

        super.onPause();
        // The spinner stops on pause; onResume turns it back on if a chat page request is still in
        // flight.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        LogUtils.dt(TAG, "onResume: " + this);
        super.onResume();

        if (mInFlightMessageRequest != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a true value is stored; an absent key reads back as false in onCreate.
        if (mIsChatClicked) {
            outState.putBoolean(STATE_CHAT_CLICKED, true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        final Chat chat = getChat();
        // Without an open chat the menu is cleared and nothing is inflated.
        if (chat.id == 0) {
            if (menu != null) {
                menu.clear();
            }
            return;
        }

        inflater.inflate(R.menu.profile_menu, menu);
        inflater.inflate(R.menu.chat_menu, menu);

        final MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        final int color = ContextCompat.getColor(getContext(), R.color.blue);
        // The refresh icon is tinted blue.
        UIUtils.tintMenuItemIcon(color, refreshItem);

        // Block and report are hidden for user id 1, the same id the adapter draws with a fixed
        // drawable instead of a profile picture.
        if ((mFriendUser != null && mFriendUser.id == 1) || chat.friendId == 1) {
            menu.findItem(R.id.action_block).setVisible(false);
            menu.findItem(R.id.action_report).setVisible(false);
        } else {
            final MenuItem blockItem = menu.findItem(R.id.action_block);
            // While blocked the item reads Unblock; it is hidden when blockedId is the current
            // user, since a successful block stores the blocked side (the friend's id) there.
            if (mIsBlocked) {
                if (chat.blockedId == mOwnUserId) {
                    blockItem.setVisible(false);
                }
                blockItem.setTitle(R.string.chat_unblock);
                blockItem.setIcon(R.drawable.action_unblock_indicator);
            } else {
                blockItem.setTitle(R.string.chat_block);
                blockItem.setIcon(R.drawable.action_block_indicator);
            }
            // While a block request is in flight the item shows a progress state.
            UIUtils.setRefreshActionButtonState(blockItem, mInFlightBlockRequest != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Every menu action first hides the keyboard and closes the smiley popup.
        hideSoftInput();

        final FragmentActivity activity = getActivity();

        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshMessages();
                // The spinner is set here because tryLoadMessagesFromNet shows it by itself only
                // for the first load of a chat.
                mSwipeRefreshLayout.setRefreshing(true);
                return true;

            case R.id.action_profile:

                LogUtils.dt(TAG, "onOptionsItemSelected: mFriendUser.id = " + mFriendUser.id);
                // The profile screen opens only once a positive friend id is known.
                if (mFriendUser.id > 0) {
                    if (activity != null && isResumed()) {
                        final Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra(ProfileActivity.EXTRA_USER, mFriendUser);
                        intent.putExtra("extra_no_meet_actions", true);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
                return true;

            case R.id.action_block:
                // A block toggle still in flight is cancelled, and the new request uses the
                // current mIsBlocked to pick block or unblock; rebuilding the menu shows its
                // progress state.
                if (mInFlightBlockRequest != null) {
                    mInFlightBlockRequest.cancel();
                }
                mInFlightBlockRequest = createBlockRequest(mIsBlocked, getChat().id);
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
                return true;

            case R.id.action_report:
                UIUtils.showComplaintDialog(activity);
                return true;

            default:
                break;
        }

        result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Retry stays hidden unless the pressed row has sync 1; a failed lookup leaves the menu as
        // inflated.
        getActivity().getMenuInflater().inflate(R.menu.chat_context, menu);

        try {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final Cursor cursor = (Cursor) mMessageAdapter.getItem(info.position);
            final boolean sync = cursor.getInt(9) == 1;
            if (sync) {
                final MenuItem retryItem = menu.findItem(R.id.action_retry);
                retryItem.setVisible(true);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {

            case R.id.action_retry:
                try {
                    // Retry goes through the same path as the tap dialog.
                    onContextClick(info.position, 0);
                    return true;
                } catch (Exception ignore) {
                    return super.onContextItemSelected(item);
                }

            case R.id.action_copy_text:
                try {
                    final Cursor cursor = (Cursor) mMessageAdapter.getItem(info.position);
                    // Only text rows are copied; for a sticker row (positive sticker id) the item
                    // does nothing but still counts as handled.
                    final int chatStickerId = cursor.getInt(3);
                    if (chatStickerId <= 0) {
                        final String text = cursor.getString(2);
                        HelpUtils.copyToClipboard(getActivity(), text);
                        Toast.makeText(getActivity(), R.string.chat_text_copied, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } catch (Exception ignore) {
                    return super.onContextItemSelected(item);
                }

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.dt(TAG, "Message Response error: " + error);

        // The failed request is kept by the error popup; while the popup holds any request,
        // tryLoadMessagesFromNet starts no new chat request until onRetryClick re-queues them.
        mErrorPopupManager.add(mInFlightMessageRequest, VolleyErrorHelper.getMessage(error, WMApp.getApp()));

        // Remove callback if it has been posted before the error
        mHandler.removeCallbacks(mCheckMessageRunnable);
        // Check again later
        mHandler.postDelayed(mCheckMessageRunnable, WAITING_TIME_BEFORE_CHECK);

        // Clearing the field lets a later load start a new request.
        mInFlightMessageRequest = null;

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResponse(ChatBaseResponse<List<Message>> response) {
        // A missing response or a result of "error" is routed to onErrorResponse. The message is
        // expected to hold a numeric status code. If it does not parse, onErrorResponse still runs
        // once without a network response.
        if (response == null ||
                "error".equalsIgnoreCase(response.result)) {

            if (response != null) {
                final NetworkResponse networkResponse;
                try {
                    final int errorCode = Integer.parseInt(response.message);
                    networkResponse = new NetworkResponse(errorCode, null, null, true);
                } catch (NumberFormatException e) {
                    onErrorResponse(new ServerError((NetworkResponse) null));
                    return;
                }
                onErrorResponse(new ServerError(networkResponse));
            } else {
                onErrorResponse(new ServerError());
            }

            return;
        }

        // Success: the request leaves the popup's list and the spinner stops.
        LogUtils.dt(TAG, "Message Response success: " + response);

        mErrorPopupManager.remove(mInFlightMessageRequest);

        mInFlightMessageRequest = null;

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // Wanna-chat and block status carried by the response are applied only when they differ
        // from the local chat.
        handleIsWannaChatStatus(response.isWC, response.wcCount);
        handleIsBlockedStatus("blocked".equals(response.status), response.blockedId);

        if (response.data != null) {
            // A page of 12 messages ends paging and reschedules the check; an empty page also
            // returns before touching the database.
            if (response.data.size() < DEFAULT_LIMIT) {
                mIsEndReached = true;

                // once messages are up-to date, postpone checking them
                mHandler.removeCallbacks(mCheckMessageRunnable);
                mHandler.postDelayed(mCheckMessageRunnable, WAITING_TIME_BEFORE_CHECK);
                if (response.data.size() == 0) {
                    return;
                }
            }

            // The next request starts at this offset: after pages of 25 and 25, the third asks
            // from position 50.
            mMessagesLoadedFromNet += response.data.size();

            // Server times are UTC in yyyy-MM-dd HH:mm:ss and are converted to epoch milliseconds.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // withYieldAllowed is set on every yieldPoint-th operation, so with a yield point of
            // 50 the 50th, 100th and later inserts let the batch yield.
            final int yieldPoint = SQLiteContentProvider.getMaxOperationsPerYield();
            for (Message m : response.data) {
                // update friend_id
                if (getChat().friendId == 0 || mFriendUser.id == 0) {
                    if (m.authorId != mOwnUserId) {
                        // update friendId
                        getChat().friendId = m.authorId;
                        mFriendUser.id = m.authorId;
                    }
                }

                // update user
                if (mFriendUser.age == Integer.MIN_VALUE) {
                    // While the profile is unfetched each message tries to queue a user request;
                    // createUserRequest returns null once one is in flight, so at most one is
                    // queued.
                    final Request<?> request = createUserRequest();
                    if (request != null) {
                        mInFlightUserRequest = WMApi.getInstance().getRequestQueue().add(request);
                    }
                }

                // A missing or unparseable time stays 0; the catch also covers a null time string.
                long timesend = 0;
                try {
                    timesend = sdf.parse(m.timesend).getTime();
                } catch (NullPointerException | ParseException ignore) {
                }

                long timeread = 0;
                try {
                    timeread = sdf.parse(m.timeread).getTime();
                } catch (NullPointerException | ParseException ignore) {
                }

                String messageText = m.message;
                // This fixed message value is replaced with the localized greeting string before
                // it is stored.
                if ("545b0e0cd7648b86e977030c636009d6".equals(messageText)) {
                    messageText = WMApp.getApp().getString(R.string.chat_hello_message);
                }
                try {
                    // Escape sequences in the text are unescaped; on failure the text is stored as
                    // it was.
                    messageText = StringUtils.unescapeJava(messageText);
                } catch (Exception e) {
                    LogUtils.et(TAG, "Can't unescape text: " + messageText, e);
                }

                // Push the message
                ops.add(ContentProviderOperation.newInsert(MessengerContract.Messages.CONTENT_URI)
                        .withValue("message_id", m.id)
                        .withValue("message", messageText)
                        .withValue("sticker_id", m.stickerId)
                        .withValue("timesend", timesend)
                        .withValue("timeread", timeread)
                        .withValue("version", m.version)
                        .withValue("check_id", Long.valueOf(m.checkId))
                        .withValue("author_id", m.authorId)
                        .withValue("chat_id", m.chatId)
                        .withValue("is_read", m.isRead)
                        .withValue("is_deleted", m.isDeleted)
                        .withYieldAllowed((ops.size() + 1) % yieldPoint == 0)
                        .build());

                // Collect new messages ids
                if (m.authorId != mOwnUserId && m.isRead != 1) {
                    // Unread messages from the friend are remembered for highlighting;
                    // bindItemView applies the highlight to text rows only.
                    mNewMessageIds.add(m.id);
                }
            }

            // Batches under 100 operations are applied on the calling thread through the messenger
            // authority; larger ones go to AsyncProviderTask.
            if (ops.size() < 100) {
                LogUtils.dt(TAG, "Messages insertion ops size: " + ops.size());

                try {
                    WMApp.getApp().getContentResolver()
                            .applyBatch("com.calmedor.android.app.calmedor.provider.Messenger", ops);
                } catch (RemoteException | OperationApplicationException e) {
                    LogUtils.et(TAG, "Messages insertion failed: " + e.toString(), e);

                    // Download next time, if failed
                    mMessagesLoadedFromNet -= response.data.size();
                    // On a failed batch the offset and end flag are rolled back, so the next load
                    // asks for the same page again.
                    mIsEndReached = false;
                }
            } else {
                new AsyncProviderTask(WMApp.getApp().getContentResolver())
                        .execute(ops.toArray(new ContentProviderOperation[ops.size()]));
            }
        }
    }


    /**
     * Reads the Chat parcelable from the arguments; with none set it returns a new default Chat,
     * and callers treat its id 0 as no open chat.
     */
    Chat getChat() {
        Chat chat = null;

        if (getArguments() != null) {
            chat = getArguments().getParcelable(MessagesActivity.EXTRA_CHAT);
        }

        return chat != null ? chat : new Chat();
    }

    /**
     * Rebuilds mFriendUser from the current chat and queues a profile request when a positive
     * friend id exists; with no chat the fields are blanked.
     */
    private void initFriendUser() {
        mIsFirstUpdateDone = false;

        mFriendUser = new ProfileUser();
        // A MIN_VALUE age flags the profile as not yet loaded; onResponse keeps trying to request
        // it while this holds.
        mFriendUser.age = Integer.MIN_VALUE;

        final Chat chat = getChat();
        if (chat.id != 0) {
            mFriendUser.id = chat.friendId;
            mFriendUser.age = Integer.MIN_VALUE;  // To do a request
            mFriendUser.name = chat.friendName != null ? chat.friendName : "";
            mFriendUser.avatarSmall = chat.friendAvatar != null ? chat.friendAvatar : "";
            // The medium avatar falls back to the small one.
            mFriendUser.avatar = chat.friendAvatarMedium != null ? chat.friendAvatarMedium : mFriendUser.avatarSmall;
            mFriendUser.isDeleted = chat.friendIsDeleted;
            mFriendUser.chatId = chat.id;

            // The menu is rebuilt because block and report visibility depend on the friend id.
            if (isAdded()) {
                getActivity().supportInvalidateOptionsMenu();
            }

            // Update user
            final Request<?> request = createUserRequest();
            // Null when there is no positive friend id or a user request is already running.
            if (request != null) {
                mInFlightUserRequest = WMApi.getInstance().getRequestQueue().add(request);
            }
        } else {
            mFriendUser.age = Integer.MIN_VALUE;
            mFriendUser.name = "";
            mFriendUser.avatar = "";
            mFriendUser.avatarSmall = "";
        }
    }

    /**
     * Cancels the chat, block, report and user requests plus every request held by the error
     * popup, then empties the popup; sends in mSendManager and the market request keep running.
     */
    private void cancelRequests() {
        if (mInFlightMessageRequest != null) {
            mInFlightMessageRequest.cancel();
            mInFlightMessageRequest = null;
        }

        if (mInFlightBlockRequest != null) {
            mInFlightBlockRequest.cancel();
            mInFlightBlockRequest = null;
        }

        if (mInFlightReportRequest != null) {
            mInFlightReportRequest.cancel();
            mInFlightReportRequest = null;
        }

        if (mInFlightUserRequest != null) {
            mInFlightUserRequest.cancel();
            mInFlightUserRequest = null;
        }

        if (mErrorPopupManager != null) {
            for (Iterator iterator = mErrorPopupManager.iterator(); iterator.hasNext(); ) {
                final Request request = (Request) iterator.next();

                if (request == null) {
                    continue;
                }

                request.cancel();
            }
            mErrorPopupManager.removeAll();
        }
    }

    /**
     * Sends a complaint about the friend of the open chat; returns false when detached, when
     * offline (after a toast) or when no chat is open.
     */
    public boolean onChooseComplaintReason(@NonNull String reportType) {

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        if (!HelpUtils.isOnline(activity)) {
            Toast.makeText(activity, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
            return false;
        }

        final Chat chat = getChat();
        // chat is never null here because getChat falls back to a new Chat, so only the id check
        // decides.
        if (chat != null && chat.id > 0) {

            mInFlightReportRequest = createReportRequest(activity, chat.friendId, reportType, chat.id);
            return true;
        }

        return false;
    }

    /**
     * Builds the subtitle with HelpUtils.buildLastSeenString from the user's last request time,
     * gender and online flag; an empty result clears the subtitle by passing null.
     */
    void updateSubtitle(SurfUser user) {

        final FragmentActivity activity = getActivity();

        if (activity == null || mCallbacks == null) {
            return;
        }

        final String subtitle = HelpUtils.buildLastSeenString(activity, HelpUtils.parseDate(user.lastRequestTime),
                user.gender, user.isOnline);
        if (!TextUtils.isEmpty(subtitle)) {
            // The whole subtitle is drawn at 12 dip, the true flag making the size
            // density-independent.
            final CharSequence styledSubtitle = new SpannableString(subtitle);
            ((Spannable) styledSubtitle).setSpan(new AbsoluteSizeSpan(12, true), 0, subtitle.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            mCallbacks.onUpdateSubtitle(user.id, styledSubtitle);
        } else {
            mCallbacks.onUpdateSubtitle(user.id, null);
        }
    }

    /**
     * Shows the remaining-message line only in wanna-chat mode with a count of 0 or more, and
     * hides the send shadow while it shows.
     */
    private void updateMessageLeft() {

        final Chat chat = getChat();
        final boolean isMsgLeftActive = chat.isWC != 0 && chat.wcCount >= 0;

        if (mMsgLeftView == null) {
            return;
        }

        mMsgLeftView.setVisibility(isMsgLeftActive ? View.VISIBLE : View.GONE);
        mShadowSendView.setVisibility(isMsgLeftActive ? View.GONE : View.VISIBLE);

        if (isMsgLeftActive) {

            final Context context = mMsgLeftView.getContext();
            CharSequence messagesLeftText;
            // A count of 3 shows the formatted count; a count of 0 shows the waiting text instead.
            if (chat.wcCount > 0) {
                messagesLeftText = context.getString(R.string.wannachat_messages_left, String.valueOf(chat.wcCount));
            } else {
                // waiting
                messagesLeftText = context.getString(R.string.wannachat_waiting);
            }

            mMsgLeftView.setText(messagesLeftText);
        }

    }

    /**
     * Stores the wanna-chat flag and count on the chat, derives the limit flag, refreshes the
     * counter line and, when asked, writes both to the Chats row.
     */
    private void updateWannaChatStatus(byte isWC, int wcCount, boolean updateToDb) {

        final Chat chat = getChat();

        chat.isWC = isWC;
        chat.wcCount = wcCount;

        // isWC 1 with wcCount 0 sets the flag; wcCount -1 (the state that shows the butter bar) or
        // 2 does not.
        mIsWCLimitReached = chat.isWC != 0 && chat.wcCount == 0;

        updateMessageLeft();

        if (updateToDb && chat.id > 0) {
            final ContentValues values = new ContentValues();
            // is_wc is stored as 0 or 1 whatever nonzero byte came in.
            values.put("is_wc", isWC != 0 ? 1 : 0);
            values.put("wc_count", wcCount);

            final int rowsUpdated = WMApp.getApp().getContentResolver().update(MessengerContract.Chats.CONTENT_URI,
                    values, "chat_id=?", new String[]{String.valueOf(chat.id)});

            LogUtils.dt(LogUtils.makeLogTag(TAG), "Updated rows number: " + rowsUpdated);
        }
    }

    /**
     * Records the block state, then, once the composer views exist, switches between a disabled
     * composer with a block hint and an enabled one with the saved draft; when asked it also
     * writes is_blocked and blocked_id to the Chats row.
     */
    private void updateBlockedStatus(boolean isBlocked, int blockedId, boolean updateToDb) {

        final Chat chat = getChat();

        mIsBlocked = isBlocked;
        // blockedId is kept only while blocked; unblocking resets it to 0.
        chat.blockedId = mIsBlocked ? blockedId : 0;

        // Before onCreateView there are no views, so the call only records state and also skips
        // the database write.
        final Context context = mMessageEdit != null && mSmileyButton != null ? mMessageEdit.getContext() : null;
        if (context == null) return;

        if (mIsBlocked) {
            // The draft is saved before the field is cleared, so unblocking can put it back.
            final String unsentMessage = mMessageEdit.getText().toString();
            if (!TextUtils.isEmpty(unsentMessage) && chat.id > 0) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(LAST_UNSENT_MESSAGE + chat.id, unsentMessage)
                        .apply();
            }
            mMessageEdit.setText("");
            mMessageEdit.setEnabled(false);
            mSmileyButton.setEnabled(false);
            // The hint names the friend when the current user is the blocked side.
            if (chat.blockedId == mOwnUserId) {
                mMessageEdit.setHint(context.getString(R.string.chat_blocked_you, chat.friendName));
            } else {
                mMessageEdit.setHint(context.getString(R.string.chat_blocked));
            }
        } else {
            // Unblocking restores this chat's saved draft, or empty text if none exists.
            if (chat.id > 0) {
                mMessageEdit.setText(PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_UNSENT_MESSAGE + chat.id, ""));
            }
            mMessageEdit.setEnabled(true);
            mSmileyButton.setEnabled(true);
            mMessageEdit.setHint(context.getString(R.string.chat_edit_text_hint));
        }

        if (updateToDb && chat.id > 0) {
            final ContentValues values = new ContentValues();
            values.put("is_blocked", mIsBlocked ? 1 : 0);
            values.put("blocked_id", chat.blockedId);

            final int rowsUpdated = context.getContentResolver().update(MessengerContract.Chats.CONTENT_URI, values,
                    "chat_id=?", new String[]{String.valueOf(chat.id)});

            LogUtils.dt(LogUtils.makeLogTag(TAG), "Updated rows number: " + rowsUpdated);
        }
    }

    /**
     * Hides the composer when the friend is deleted, no chat is open, the friend is id 1 or the
     * wanna-chat limit is reached.
     */
    private void updateSendContainerVisibility(Chat chat) {
        if (mSendContainer == null) {
            return;
        }

        if (chat.friendIsDeleted != 0 || chat.id == 0 || chat.friendId == 1 || mIsWCLimitReached) {
            mSendContainer.setVisibility(View.GONE);
        } else {
            mSendContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updateButterBarVisibility(final Chat chat) {
        if (mButterBar == null || chat == null) {
            return;
        }

        // The bar shows while wanna-chat is on with a negative count and the user has not tapped
        // its chat button; it hides the composer in its place.
        final boolean isButterBarVisible = !mIsChatClicked && chat.isWC != 0 && chat.wcCount < 0;
        if (isButterBarVisible) {
            mSendContainer.setVisibility(View.GONE);
            mButterBar.setVisibility(View.VISIBLE);

            // The tag set after setup marks the bar as configured, so later calls only toggle
            // visibility.
            if (mButterBar.getTag() != null) {
                return; // already configured
            }

            // Blue sans-serif spans cover the first name.length() characters, which match the name
            // when the string resource begins with it.
            final String name = TextUtils.isEmpty(chat.friendName) ? "" : chat.friendName;

            final Context context = mButterBar.getContext();
            final SpannableString text = new SpannableString(context.getString(R.string.wannachat_want_chat, name));

            ((Spannable) text).setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue)),
                    0, name.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((Spannable) text).setSpan(new TypefaceSpan("sans-serif"),
                    0, name.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // Two buttons: chat reveals the composer and opens the keyboard, delete asks for
            // confirmation through the activity.
            UIUtils.setUpButterBar(mButterBar,
                    text,
                    0,
                    context.getString(R.string.button_chat),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (v == null) return;

                            final Context context = v.getContext();

                            if (context == null) return;

                            // Remembered so later visibility updates and recreation keep the bar
                            // hidden.
                            mIsChatClicked = true;

                            mSendContainer.setVisibility(View.VISIBLE);
                            mButterBar.setVisibility(View.GONE);

                            mMessageEdit.requestFocus();
                            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mMessageEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    },
                    0,
                    context.getString(R.string.chat_delete_context_action),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Activity activity = getActivity();
                            // Only a MessagesActivity host handles deletion; after showing the
                            // confirmation, setContextChatIdToActivatedChatId is called on it, and
                            // any failure is ignored.
                            if (!(activity instanceof MessagesActivity)) return;

                            try {
                                ConfirmDialogFragment.getInstance(3, null,
                                        getString(R.string.chat_delete_chat_title, name),
                                        getString(R.string.chat_delete_context_action),
                                        getString(android.R.string.cancel)).show(getFragmentManager(), "confirmDialog");
                                ((MessagesActivity) activity).setContextChatIdToActivatedChatId();
                            } catch (Exception ignore) {
                            }
                        }
                    },
                    null);
            mButterBar.setTag(true);
        } else {
            mButterBar.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the bottom window inset as bottom padding of the root view, keeping the composer
     * above it.
     */
    @Override
    protected void applyWindowsInsetInternal(int left, int bottom) {
        final View root = getView();
        if (root != null) {
            root.setPadding(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), bottom);
        }
    }

    /**
     * Hides the keyboard for the message field and closes the smiley popup; failures, such as a
     * missing activity, are only logged.
     */
    public void hideSoftInput() {
        LogUtils.dt(TAG, "hideSoftInput");
        try {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageEdit.getWindowToken(), 0);

            mSmileyManager.close();
        } catch (Exception e) {
            LogUtils.et(TAG, "Can't hide keyboard", e);
        }
    }

    /**
     * Applies a block state reported by the server; only a change is written to the database and
     * rebuilds the menu.
     */
    public void handleIsBlockedStatus(boolean isBlocked, int blockedId) {

        final Chat chat = getChat();  // could be current or already changed
        if (chat.id == 0) {
            // Chat was closed
            return;
        }

        if (mIsBlocked != isBlocked) {
            updateBlockedStatus(isBlocked, blockedId, true);

            final FragmentActivity activity = getActivity();
            if (activity != null && isAdded()) {
                activity.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies wanna-chat state reported by the server; on a change it writes it to the database
     * and updates composer and butter bar visibility.
     */
    public void handleIsWannaChatStatus(byte isWC, int wcCount) {

        final Chat chat = getChat();  // could be current or already changed
        if (chat.id == 0) {
            // Chat was closed
            return;
        }

        if (chat.wcCount != wcCount || chat.isWC != isWC) {
            updateWannaChatStatus(isWC, wcCount, true);
            updateSendContainerVisibility(chat);
            updateButterBarVisibility(chat);
        }
    }

    /**
     * Queues a POST (Volley method 1) for a text message and records it in mSendManager under the
     * row id, so the listener can update that row.
     */
    void createSendRequest(int rowId, int chatId, long checkId, String text) {
        Request<?> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {
                }.getType(),
                1,
                "https://api.messenger.example/v6/messenger/send",
                getSendResponseListener(rowId));

        // 10 second timeout, one retry, and a backoff multiplier of 1 so the retry keeps the same
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        request.setShouldCache(false);

        // Chat id, check id and text are added to the request by WMApi.
        WMApi.addSendMessageParams(WMApp.getApp(), (BaseRequest) request, chatId, checkId, text);

        // Queue the message to be sent
        request = WMApi.getInstance().getRequestQueue().add(request);

        mSendManager.put(rowId, request);
    }

    /**
     * Same as createSendRequest, but the sticker id and the sticker url (as message) are added
     * directly here.
     */
    void createSendStickerRequest(int rowId, int chatId, long checkId, String text, int stickerId) {

        Request<?> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {
                }.getType(),
                1,
                "https://api.messenger.example/v6/messenger/send",
                getSendResponseListener(rowId));

        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        request.setShouldCache(false);

        final Context context = WMApp.getApp();

        WMApi.addDefaultParams(context, (BaseRequest) request);

        ((BaseRequest) request).addParam("chat_id", chatId);
        ((BaseRequest) request).addParam("check_id", checkId);
        ((BaseRequest) request).addParam("sticker_id", stickerId);
        ((BaseRequest) request).addParam("message", text);

        // Queue the message to be sent
        request = WMApi.getInstance().getRequestQueue().add(request);

        mSendManager.put(rowId, request);
    }

    /**
     * Builds the listener for one row: errors mark the row failed or delete it, success marks it
     * sent.
     */
    private BaseRequest.ResponseListener<BaseResponse<JsonElement>> getSendResponseListener(final int rowId) {
        return new BaseRequest.ResponseListener<BaseResponse<JsonElement>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.dt(TAG, "Send Response error: " + error);

                Context context = getContext();
                // Status 0 stands for no network response, e.g. a timeout or an error message that
                // did not parse as a number.
                final int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;

                if (context != null) {
                    if (statusCode == 608) {  // WannaChat limit reached
                        Toast.makeText(context, "WannaChat. " + context.getString(R.string.wannachat_messages_left, "0"), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    // If context is unavailable, then use app context
                    context = WMApp.getApp();
                }

                // On 608 the row is deleted instead of marked failed, so it leaves the list and is
                // not offered for retry.
                if (statusCode == 608) {  // WannaChat limit reached
                    context.getContentResolver().delete(MessengerContract.Messages.CONTENT_URI,
                            "_id=?", new String[]{String.valueOf(rowId)});
                } else {
                    // Otherwise sync 1 shows the error icon and enables retry; the entry stays in
                    // mSendManager until onContextClick removes it.
                    final ContentValues values = new ContentValues();
                    values.put("sync", (byte) 1);
                    // turn on the display of the error icon
                    context.getContentResolver().update(MessengerContract.Messages.CONTENT_URI, values,
                            "_id=?", new String[]{String.valueOf(rowId)});
                }
            }

            @Override
            public void onResponse(BaseResponse<JsonElement> response) {
                LogUtils.dt(TAG, "Send Response success: " + response);
                // Envelope errors become a ServerError exactly as in the chat response and reach
                // onErrorResponse above.
                if (response == null ||
                        "error".equalsIgnoreCase(response.result)) {

                    if (response != null) {
                        final NetworkResponse networkResponse;
                        try {
                            final int errorCode = Integer.parseInt(response.message);
                            networkResponse = new NetworkResponse(errorCode, null, null, true);
                        } catch (NumberFormatException e) {
                            onErrorResponse(new ServerError((NetworkResponse) null));
                            return;
                        }
                        onErrorResponse(new ServerError(networkResponse));
                    } else {
                        onErrorResponse(new ServerError());
                    }

                    return;
                }

                // message sent, wait for updating
                mWaitIds.add(rowId);
                // The row joins mWaitIds before leaving mSendManager, so a bind from the stale
                // cursor does not send it a second time.
                mSendManager.remove(rowId);

                final Context context = WMApp.getApp();

                final ContentValues values = new ContentValues();
                // Sync 2 marks the row sent; the observer reload then shows its time and hides the
                // progress bar.
                values.put("sync", (byte) 2);
                context.getContentResolver().update(MessengerContract.Messages.CONTENT_URI, values,
                        "_id=?", new String[]{String.valueOf(rowId)});

                // if wannachat mode, change wcCount
                final Chat chat = getChat();
                // Each sent message in wanna-chat mode spends one unit locally: from 1 it drops to
                // 0, which sets the limit flag and hides the composer.
                if (chat.isWC != 0 && chat.wcCount > 0) {
                    updateWannaChatStatus(chat.isWC, chat.wcCount - 1, true);
                    updateSendContainerVisibility(chat);
                }
            }
        };
    }

    /**
     * Queues a complaint POST with report type, friend and chat ids; the caller keeps the returned
     * request in mInFlightReportRequest.
     */
    private Request<?> createReportRequest(@NonNull Context context, int friendId, String reportType, int chatId) {
        Request<?> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {
                }.getType(),
                1,
                "https://api.messenger.example/v6/user/report",
                getReportResponseListener());

        request.setShouldCache(false);

        WMApi.addDefaultParams(context, (BaseRequest) request);
        WMApi.addReportParams((BaseRequest) request, reportType, friendId, chatId);

        return WMApi.getInstance().getRequestQueue().add(request);
    }

    private BaseRequest.ResponseListener<BaseResponse<JsonElement>> getReportResponseListener() {
        return new BaseRequest.ResponseListener<BaseResponse<JsonElement>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.dt(TAG, "Report Response error: " + error);

                final Context context = WMApp.getApp();

                Toast.makeText(context, VolleyErrorHelper.getMessage(error, context), Toast.LENGTH_SHORT).show();

                mInFlightReportRequest = null;
            }

            @Override
            public void onResponse(BaseResponse<JsonElement> response) {
                if (response == null ||
                        "error".equalsIgnoreCase(response.result)) {

                    if (response != null) {
                        final NetworkResponse networkResponse;
                        try {
                            final int errorCode = Integer.parseInt(response.message);
                            networkResponse = new NetworkResponse(errorCode, null, null, true);
                        } catch (NumberFormatException e) {
                            onErrorResponse(new ServerError((NetworkResponse) null));
                            return;
                        }
                        onErrorResponse(new ServerError(networkResponse));
                    } else {
                        onErrorResponse(new ServerError());
                    }

                    return;
                }

                LogUtils.dt(TAG, "Report Response success: " + response);

                mInFlightReportRequest = null;

                final Context context = WMApp.getApp();

                // On success a toast shows a check icon as an ImageSpan over the third of five
                // spaces.
                final CharSequence message = new SpannableString("     ");
                ((Spannable) message).setSpan(new ImageSpan(context, R.drawable.ic_action_done_white), 2, 3,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                Toast.makeText(context, message, Toast.LENGTH_SHORT)
                        .show();
            }
        };
    }

    /**
     * Picks the unblock endpoint when currently blocked and the block endpoint otherwise, logs the
     * matching analytics event and queues the POST.
     */
    private Request<?> createBlockRequest(boolean isBlocked, int chatId) {
        String url;
        String event;
        if (isBlocked) {
            url = "https://api.messenger.example/v6/messenger/unblockUser";
            event = "Event::Chat::Unblock";
        } else {
            url = "https://api.messenger.example/v6/messenger/blockUser";
            event = "Event::Chat::Block";
        }

        AnalyticsManager.sendEvent(event);

        Request<?> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<JsonElement>>() {
                }.getType(),
                1,
                url,
                getBlockResponseListener(isBlocked));

        request.setShouldCache(false);

        WMApi.addBlockUserParams(getActivity(), (BaseRequest) request, chatId);

        return WMApi.getInstance().getRequestQueue().add(request);
    }

    /**
     * isBlocked is the state when the toggle was sent; a failure shows the matching toast and
     * clears the progress state in the menu.
     */
    private BaseRequest.ResponseListener<BaseResponse<JsonElement>> getBlockResponseListener(final boolean isBlocked) {
        return new BaseRequest.ResponseListener<BaseResponse<JsonElement>>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.dt(TAG, "Block Response error: " + error);

                if (isBlocked) {
                    Toast.makeText(WMApp.getApp(), R.string.chat_failed_unblock, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(WMApp.getApp(), R.string.chat_failed_block, Toast.LENGTH_SHORT).show();
                }

                mInFlightBlockRequest = null;

                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onResponse(BaseResponse<JsonElement> response) {
                if (response == null ||
                        "error".equalsIgnoreCase(response.result)) {

                    if (response != null) {
                        final NetworkResponse networkResponse;
                        try {
                            final int errorCode = Integer.parseInt(response.message);
                            networkResponse = new NetworkResponse(errorCode, null, null, true);
                        } catch (NumberFormatException e) {
                            onErrorResponse(new ServerError((NetworkResponse) null));
                            return;
                        }
                        onErrorResponse(new ServerError(networkResponse));
                    } else {
                        onErrorResponse(new ServerError());
                    }

                    return;
                }

                LogUtils.dt(TAG, "Block Response success: " + response);

                mInFlightBlockRequest = null;

                final Chat chat = getChat();
                // Success flips the state that was sent; a new block stores the friend as
                // blockedId.
                updateBlockedStatus(!isBlocked, chat.friendId, true);

                final FragmentActivity activity = getActivity();
                if (activity != null && isAdded()) {

                    activity.supportInvalidateOptionsMenu();

                    // Show "somebody" blocked message if needed
                    if (mIsBlocked) {
                        // After blocking, a toast names the friend.
                        Toast.makeText(activity, activity.getString(R.string.chat_somebody_blocked, chat.id > 0 ? chat.friendName : ""), Toast.LENGTH_SHORT)
                                .show();
                    }

                }
            }
        };
    }

    /**
     * Loads the sticker catalogue; a call while a catalogue request is in flight is ignored.
     */
    public void sendStickerMarketRequest() {

        if (mInFlightMarketRequest != null) {
            return; // Request in flight
        }

        final SimpleGsonRequest<?> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<List<StickerFamily>>>() {
                }.getType(),
                1,
                "https://api.messenger.example/v6/messenger/getStickers",
                getStickerMarketResponseListener());

        WMApi.addDefaultParams(getActivity(), (BaseRequest) request);

        request.setCacheSoftTtl(60 * 24);
        request.setCacheTtl(24);

        LogUtils.dt(TAG, "Sticker Market Send Request");

        // Queue the request
        mInFlightMarketRequest = WMApi.getInstance().getRequestQueue().add(request);
    }

    /**
     * On success every pack and sticker becomes provider operations, the check stamp is renewed
     * and the batch is applied under the same rules as the message batch.
     */
    private BaseRequest.ResponseListener<BaseResponse<List<StickerFamily>>> getStickerMarketResponseListener() {
        return new BaseRequest.ResponseListener<BaseResponse<List<StickerFamily>>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.dt(TAG, "Sticker Market Response error: " + error);

                mInFlightMarketRequest = null;
            }

            @Override
            public void onResponse(BaseResponse<List<StickerFamily>> response) {

                if (response == null ||
                        "error".equalsIgnoreCase(response.result)) {

                    if (response != null) {
                        final NetworkResponse networkResponse;
                        try {
                            final int errorCode = Integer.parseInt(response.message);
                            networkResponse = new NetworkResponse(errorCode, null, null, true);
                        } catch (NumberFormatException e) {
                            onErrorResponse(new ServerError((NetworkResponse) null));
                            return;
                        }
                        onErrorResponse(new ServerError(networkResponse));
                    } else {
                        onErrorResponse(new ServerError());
                    }

                    return;
                }

                LogUtils.dt(TAG, "Sticker Market Response success: " + response);

                mInFlightMarketRequest = null;

                if (response.data != null && response.data.size() > 0) {

                    LogUtils.dt(TAG, "Sticker packs count: " + (mSmileyManager != null ? mSmileyManager.getStickerPacksCount() : "null"));

                    final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    final int yieldPoint = SQLiteContentProvider.getMaxOperationsPerYield();
                    final long now = System.currentTimeMillis();
                    for (StickerFamily f : response.data) {

                        if (f.stickers != null) {
                            for (Sticker s : f.stickers) {

                                // Each sticker gets an insert and then an update keyed by its id
                                // with the same url, pack and time, so a row that already exists
                                // also receives the new values.
                                ops.add(ContentProviderOperation.newInsert(MessengerContract.Stickers.CONTENT_URI)
                                        .withValue("sticker_id", s.id)
                                        .withValue("url", s.url)
                                        .withValue("pack_id", f.id)
                                        .withValue("updated", now)
                                        .withYieldAllowed((ops.size() + 1) % yieldPoint == 0)
                                        .build());

                                ops.add(ContentProviderOperation.newUpdate(MessengerContract.Stickers.buildStickerUri(String.valueOf(s.id)))
                                        .withValue("url", s.url)
                                        .withValue("pack_id", f.id)
                                        .withValue("updated", now)
                                        .withYieldAllowed((ops.size() + 1) % yieldPoint == 0)
                                        .build());
                            }
                        }

                        // Packs follow the same insert-then-update pattern; is_new is set only by
                        // the insert (1 when not added), so the update leaves an existing pack's
                        // flag as it was.
                        ops.add(ContentProviderOperation.newInsert(MessengerContract.StickerPacks.CONTENT_URI)
                                .withValue("pack_id", f.id)
                                .withValue("name", f.name)
                                .withValue("thumbnail", f.previewUrl)
                                .withValue("price", f.price)
                                .withValue("is_added", f.isAdded)
                                .withValue("is_new", f.isAdded > 0 ? 0 : 1)
                                .withValue("updated", now)
                                .withYieldAllowed((ops.size() + 1) % yieldPoint == 0)
                                .build());

                        ops.add(ContentProviderOperation.newUpdate(MessengerContract.StickerPacks.buildStickerPackUri(String.valueOf(f.id)))
                                .withValue("name", f.name)
                                .withValue("thumbnail", f.previewUrl)
                                .withValue("price", f.price)
                                .withValue("is_added", f.isAdded)
                                .withValue("updated", now)
                                .withYieldAllowed((ops.size() + 1) % yieldPoint == 0)
                                .build());
                    }

                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WMApp.getApp());
                    // Written only when data came back, so an empty catalogue leaves the 20-second
                    // stamp from onViewCreated in place.
                    prefs.edit().putLong("stickers_last_check", System.currentTimeMillis()).apply();

                    LogUtils.dt(TAG, "Stickers insertion ops size: " + ops.size());

                    // Same 100-operation threshold as for messages.
                    if (ops.size() < 100) {

                        try {
                            WMApp.getApp().getContentResolver()
                                    .applyBatch("com.calmedor.android.app.calmedor.provider.Messenger", ops);
                        } catch (RemoteException | OperationApplicationException e) {
                            LogUtils.et(TAG, "Stickers insertion failed: " + e.toString(), e);
                        }
                    } else {
                        new AsyncProviderTask(WMApp.getApp().getContentResolver())
                                .execute(ops.toArray(new ContentProviderOperation[ops.size()]));
                    }
                }

            }
        };
    }

    /**
     * Builds, without queueing, a profile request for the friend; returns null for a missing or
     * non-positive friend id or while one is already in flight.
     */
    private Request<?> createUserRequest() {
        LogUtils.dt(TAG, "mFriendUser = " + mFriendUser);

        if (mFriendUser == null || mFriendUser.id <= 0 || mInFlightUserRequest != null) return null;

        final Request<?> request = new SimpleGsonRequest<>(
                new TypeToken<BaseResponse<ProfileUser>>() {
                }.getType(),
                1,
                "https://api.messenger.example/v6/user/getUser",
                new BaseRequest.ResponseListener<BaseResponse<ProfileUser>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.dt(TAG, "AnyUserResponse error: " + error);

                        mInFlightUserRequest = null;
                    }

                    @Override
                    public void onResponse(BaseResponse<ProfileUser> response) {
                        if (response == null ||
                                "error".equalsIgnoreCase(response.result)) {

                            if (response != null) {
                                final NetworkResponse networkResponse;
                                try {
                                    final int errorCode = Integer.parseInt(response.message);
                                    networkResponse = new NetworkResponse(errorCode, null, null, true);
                                } catch (NumberFormatException e) {
                                    onErrorResponse(new ServerError((NetworkResponse) null));
                                    return;
                                }
                                onErrorResponse(new ServerError(networkResponse));
                            } else {
                                onErrorResponse(new ServerError());
                            }

                            return;
                        }

                        LogUtils.dt(TAG, "AnyUserResponse success: " + response);

                        mInFlightUserRequest = null;

                        if (response.data != null) {
                            // The response replaces mFriendUser as a whole, including its age, and
                            // the subtitle is rebuilt from it.
                            mFriendUser = response.data;
                            updateSubtitle(mFriendUser);
                        }
                    }
                });

        WMApi.addDefaultParams(WMApp.getApp(), (BaseRequest) request);
        ((BaseRequest) request).addParam("user_id", mFriendUser.id);
        ((BaseRequest) request).addParam("not_visit", 1);

        return request;
    }

    /**
     * Three states: no chat shows the sticker promo, a pending wanna-chat (negative count) shows
     * the invitation with the friend's avatar, and anything else leaves the empty view blank.
     */
    private void updateEmptyView() {
        final Context context = getContext();
        if (mEmptyView == null || context == null) {
            return;
        }

        final TextView emptyText = (TextView) mEmptyView.findViewById(R.id.empty_text);
        final ImageView emptyImage = (ImageView) mEmptyView.findViewById(R.id.img_action);
        final Button actionButton = (Button) mEmptyView.findViewById(R.id.btn_action);

        final Chat chat = getChat();
        if (chat.id == 0) {
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            emptyText.setText(R.string.chat_no_data_promo_text);
            actionButton.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);

            // Update image size
            final int width = getResources().getDimensionPixelSize(R.dimen.empty_image_width);
            final int height = getResources().getDimensionPixelSize(R.dimen.empty_image_height);
            // The image view is resized to the promo dimensions before Picasso loads the drawable
            // at that size.
            final ViewGroup.LayoutParams params = emptyImage.getLayoutParams();
            params.width = width;
            params.height = height;
            emptyImage.setLayoutParams(params);


            final RequestCreator promo = Picasso.with(context)
                    .load(R.drawable.stickers_promo)
                    .resize(width, height)
                    .config(Bitmap.Config.ARGB_8888);
            promo.into(emptyImage);
        } else if ((chat.isWC != 0 && chat.wcCount < 0)) {  // wannachat mode active

            final String friendName = chat.friendName != null ? chat.friendName : "";
            CharSequence time = "";
            // lastMessageTimeSend is parsed as epoch milliseconds; only a time in the past
            // produces the relative line, and unparseable input leaves it empty.
            if (!TextUtils.isEmpty(chat.lastMessageTimeSend)) {
                final long now = System.currentTimeMillis();
                try {
                    final long timeSend = Long.parseLong(chat.lastMessageTimeSend);
                    if (now > timeSend) {
                        time = "\n\n" + DateUtils.getRelativeTimeSpanString(timeSend, now, 0);
                    }
                } catch (Exception ignore) {
                }
            }

            // The text is the invitation plus, when present, two newlines and the relative time.
            final CharSequence text = new SpannableString(context.getString(R.string.wannachat_want_chat, friendName)
                    + (!TextUtils.isEmpty(time) ? time : ""));

            ((Spannable) text).setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue)),
                    0, friendName.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ((Spannable) text).setSpan(new TypefaceSpan("sans-serif"),
                    0, friendName.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // The last time.length() characters, the two newlines plus the relative time, are
            // drawn at 70 percent size.
            if (!TextUtils.isEmpty(time)) {
                final int textLength = text.length();
                ((Spannable) text).setSpan(new RelativeSizeSpan(0.7f),
                        textLength - time.length(), textLength,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            emptyText.setText(text);

            actionButton.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);

            // The small avatar is preferred; the medium one is used when it is empty.
            final String avatar = !TextUtils.isEmpty(chat.friendAvatar) ? chat.friendAvatar : chat.friendAvatarMedium;
            final int avatarSize = getResources().getDimensionPixelSize(R.dimen.info_avatar_size);

            final ViewGroup.LayoutParams params = emptyImage.getLayoutParams();
            params.width = avatarSize;
            params.height = avatarSize;
            emptyImage.setLayoutParams(params);

            UIUtils.setProfileAvatar(emptyImage, avatar, avatarSize);
        } else {
            // The bitmap is cleared so no earlier image stays in the hidden view.
            emptyText.setText(null);
            actionButton.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            emptyImage.setImageBitmap(null);
        }
    }

    /**
     * Full refresh: resets paging, re-queues failed chat requests and restarts the message loader,
     * whose onLoadFinished then asks the server from offset 0.
     */
    void refreshMessages() {
        // With no chat open, end-of-data is set so the reload does not call the server, and a
        // running spinner is stopped.
        final boolean isCloseEvent = getChat().id == 0 ? true : false;
        if (isCloseEvent && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        mIsEndReached = isCloseEvent;
        mMessagesLoadedFromNet = 0;

        mNewMessageIds.clear();

        // A null view means onRetryClick shows no spinner; it also removes the pending periodic
        // check.
        onRetryClick(null);

        getLoaderManager().restartLoader(MESSAGE_LOADER_ID, null, this);
    }

    /**
     * Queues one chat page request after the given version at the given offset, unless no chat is
     * open, a request is in flight or failed requests are waiting in the error popup.
     */
    private void tryLoadMessagesFromNet(long lastVersion, int position) {
        // Chat is closed
        if (getChat().id == 0) {
            return;
        }

        // Already do request
        if (mInFlightMessageRequest != null) {
            return;
        }

        // Do not load when message error exist
        if (mErrorPopupManager != null && !mErrorPopupManager.isEmpty()) {
            return;
        }

        final BaseRequest request = new SimpleGsonRequest<>(
                new TypeToken<ChatBaseResponse<List<Message>>>() {
                }.getType(),
                1,
                "https://api.messenger.example/v6/messenger/getChat",
                this);

        request.setShouldCache(false);

        // Page size, position and last known version go into the parameters built by
        // WMApi.getChatParams.
        request.addParam(
                WMApi.getChatParams(getActivity(), getChat().id, DEFAULT_LIMIT, position, lastVersion));

        // The queued request is kept so the guard above sees it and onErrorResponse can hand it to
        // the popup.
        mInFlightMessageRequest = WMApi.getInstance().getRequestQueue().add(request);

        // Show the refresh indicator for the first load
        if (!mIsFirstUpdateDone && mSwipeRefreshLayout != null) {
            // Only the first request of a chat turns the spinner on by itself.
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            mIsFirstUpdateDone = true;
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Retry for a failed row: forgets its old request and sets sync back to 0, so the reload and
     * bind send it again with the same check id.
     */
    @Override
    public void onContextClick(int position, int which) {
        final Object object = mMessageAdapter.getItem(position);
        if (object != null && object instanceof Cursor) {
            final Cursor c = (Cursor) object;
            if (!c.isClosed() && c.getInt(9) == 1) {
                final int rowId = c.getInt(0);
                mSendManager.remove(rowId);

                // mark the message to be sent again
                final ContentValues values = new ContentValues();
                values.put("sync", (byte) 0);
                WMApp.getApp().getContentResolver().update(MessengerContract.Messages.CONTENT_URI, values,
                        "_id=?", new String[]{String.valueOf(rowId)});
            }
        }
    }

    private void showPromoDialog() {
        // A promo dialog already showing is not stacked; failures to show are ignored.
        if (getFragmentManager().findFragmentByTag("promo_dialog") != null) {
            return;
        }

        try {
            PromoDialogFragment.getInstance(getString(R.string.chat_no_data_promo_text),
                    getString(R.string.chat_no_data_promo_action), R.drawable.stickers_promo)
                    .show(getFragmentManager(), "promo_dialog");
        } catch (Exception ignore) {
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        LogUtils.dt(TAG, "onCreateLoader: " + id);

        CursorLoader cursorLoader = null;

        if (id == MESSAGE_LOADER_ID) {
            // Messages of the open chat from about the last three years (94,608,000,000 ms),
            // ordered by send time; with no chat the id "-1" is used.
            final Uri messageUri = MessengerContract.Messages.buildMessagesFromUri(
                    String.valueOf(System.currentTimeMillis() - 3 * 365 * 24 * 60 * 60 * 1000L),
                    getChat().id != 0 ? String.valueOf(getChat().id) : "-1");

            LogUtils.dt(TAG, "onCreateLoader messageUri = " + messageUri);

            cursorLoader = new CursorLoader(getActivity(), messageUri,
                    MessengerContract.Messages.MessagesSimpleQuery.PROJECTION, null, null, "timesend");
        } else if (id == STICKER_LOADER_ID) {

            // Rows of added packs joined with their stickers, one row per sticker, in pack order.
            final Uri addedPacksUri = MessengerContract.StickerPacks.buildPacksWithStickersUri();
            LogUtils.dt(TAG, "onCreateLoader addedPacksUri = " + addedPacksUri);
            cursorLoader = new CursorLoader(getActivity(),
                    addedPacksUri,
                    AddedStickerPacksQuery.PROJECTION,
                    AddedStickerPacksQuery.SELECTION,
                    AddedStickerPacksQuery.SELECTION_ARGS,
                    AddedStickerPacksQuery.SORT_ORDER);
        } else if (id == PACK_COUNT_LOADER_ID) {

            // Only ids of packs flagged new; onLoadFinished uses just the row count.
            final Uri newPacksUri = MessengerContract.StickerPacks.CONTENT_URI;
            LogUtils.dt(TAG, "onCreateLoader newPacksUri = " + newPacksUri);
            cursorLoader = new CursorLoader(getActivity(),
                    newPacksUri,
                    NewStickerPacksQuery.PROJECTION,
                    NewStickerPacksQuery.SELECTION,
                    NewStickerPacksQuery.SELECTION_ARGS,
                    "pack_id ASC");
        }
        return cursorLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        LogUtils.dt(TAG, "onLoadFinished: " + cursorLoader);

        if (!isAdded()) return;

        final int loaderId = cursorLoader.getId();

        if (loaderId == MESSAGE_LOADER_ID) {

            // A fresh cursor reflects every sync update written so far, so the wait set can be
            // emptied.
            mWaitIds.clear();
            mMessageAdapter.swapCursor(cursor);

            // While more pages may exist, the newest row with a server id (column 1 positive)
            // supplies the version for the next request; local unsent rows are skipped.
            if (!mIsEndReached) {
                if (cursor != null && cursor.moveToLast()) {
                    long lastVersion = 0;
                    // find the last message that came from the server
                    while (!cursor.isBeforeFirst()) {
                        if (cursor.getInt(1) > 0) {
                            lastVersion = cursor.getLong(11);
                            LogUtils.dt(TAG, "Last version = " + lastVersion + ", mMessagesLoadedFromNet = " + mMessagesLoadedFromNet);
                            tryLoadMessagesFromNet(lastVersion, mMessagesLoadedFromNet);
                            break;
                        }

                        cursor.moveToPrevious();
                    }

                    // If no row has a server id, paging asks from version 0 at the current offset;
                    // an empty cursor asks from 0 at offset 0.
                    if (lastVersion == 0) {
                        LogUtils.dt(TAG, "Last version = " + 0 + ", mMessagesLoadedFromNet = " + mMessagesLoadedFromNet);
                        tryLoadMessagesFromNet(0, mMessagesLoadedFromNet);
                    }
                } else {
                    tryLoadMessagesFromNet(0, 0);
                }

                // The counter line is refreshed after each load while paging.
                updateMessageLeft();
            }
        } else if (loaderId == STICKER_LOADER_ID) {
            // Rebuilds the pack list from sticker rows, grouped by pack id; a missing or closed
            // cursor hands an empty list to the smiley manager.
            final List<StickerFamily> packs = new ArrayList<>();
            if (cursor == null || cursor.isClosed()) {
                mSmileyManager.updateStickerPacks(packs);
                return;
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StickerFamily pack = new StickerFamily();
                pack.id = cursor.getInt(AddedStickerPacksQuery.PACK_ID);
                // A probe holding only the id is searched with indexOf; a hit collects this row's
                // sticker into the existing pack, a miss fills in the probe and appends it.
                final int indexOf = packs.indexOf(pack);
                if (indexOf != -1) {
                    pack = packs.get(indexOf);
                } else {
                    pack.previewUrl = cursor.getString(AddedStickerPacksQuery.PACK_URL);
                    pack.previewPath = cursor.getString(AddedStickerPacksQuery.PACK_PATH);
                    pack.stickers = new ArrayList<>();
                    packs.add(pack);
                }

                final Sticker sticker = new Sticker();
                sticker.id = cursor.getInt(AddedStickerPacksQuery.STICKER_ID);
                sticker.url = cursor.getString(AddedStickerPacksQuery.STICKER_URL);
                sticker.path = cursor.getString(AddedStickerPacksQuery.STICKER_PATH);

                pack.stickers.add(sticker);

                cursor.moveToNext();
            }

            LogUtils.dt(TAG, "onLoadFinished: packs = " + packs);
            for (StickerFamily f : packs) {
                LogUtils.dt(TAG, "onLoadFinished: family = " + f);
            }

            mSmileyManager.updateStickerPacks(packs);
        } else if (loaderId == PACK_COUNT_LOADER_ID) {

            // The number of new packs is the row count, 0 without an open cursor.
            final int count = cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;

            LogUtils.dt(TAG, "onLoadFinished: pack count = " + count);

            mSmileyManager.updateNewStickerPackCount(count);
        } else {
            LogUtils.dt(TAG, "Query complete, Not Actionable: " + loaderId);
            // Cursors of unknown loaders are closed here since no adapter takes them.
            cursor.close();
        }
    }


    /**
     * Drops the message cursor from the adapter when its loader resets; sticker data already
     * passed to the smiley manager stays there.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (!isAdded()) return;

        if (cursorLoader.getId() == MESSAGE_LOADER_ID) {
            mMessageAdapter.swapCursor(null);
        }
    }

    /**
     * Re-queues every request the error popup holds, clears the popup and empties the new message
     * ids; a call with a view also shows the spinner.
     */
    @Override
    public void onRetryClick(View v) {
        mHandler.removeCallbacks(mCheckMessageRunnable);

        final Iterator<Request> iterator = mErrorPopupManager.iterator();
        while (iterator.hasNext()) {
            // Each re-queued request becomes the in-flight one, so tryLoadMessagesFromNet waits
            // for it.
            mInFlightMessageRequest = iterator.next();
            if (mInFlightMessageRequest == null) {
                continue;
            }

            mInFlightMessageRequest.setShouldCache(false);
            WMApi.getInstance().getRequestQueue().add(mInFlightMessageRequest);
        }
        mErrorPopupManager.removeAll();

        mNewMessageIds.clear();

        if (v != null && mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Request to reset and initialize fragment with data for other chat.
     */
    public void invalidateMessages(Chat newChat) {
        LogUtils.dt(TAG, "invalidateMessages: newChat=" + newChat);

        // Switching chats; nothing happens while detached.
        final Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }

        // The promo count is recomputed from the cursor on the next send.
        mSentMessagesNumber = -1;

        final Chat currentChat = getChat();
        // Same chat: only the subtitle updates. Otherwise the old chat's untrimmed draft is saved
        // before the argument changes.
        if (currentChat.id != 0) {
            // Try to save unsent message if exist
            if (newChat != null && newChat.id == currentChat.id) {
                // The same chat
                updateSubtitle(mFriendUser);
                return;
            } else {
                // old chat we should save message and show it during next open chat
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(LAST_UNSENT_MESSAGE + currentChat.id, mMessageEdit.getText().toString())
                        .apply();
            }
        }

        // The argument is replaced first because every later step reads the chat through getChat.
        getArguments().putParcelable(MessagesActivity.EXTRA_CHAT, newChat);

        // Cancelling clears mInFlightUserRequest, which lets initFriendUser queue the new friend's
        // profile request.
        cancelRequests();

        initFriendUser();

        refreshMessages();

        updateEmptyView();

        final Chat chat = getChat();
        // Block state comes from the chat's is_blocked field, and the butter bar choice resets for
        // the new chat.
        mIsBlocked = chat.isBlocked != 0 ? true : false;

        mIsChatClicked = false;

        updateBlockedStatus(mIsBlocked, chat.blockedId, false);
        updateWannaChatStatus(chat.isWC, chat.wcCount, false);
        updateSendContainerVisibility(chat);
        updateButterBarVisibility(chat);
    }

    /**
     * Always false, so the swipe layout never waits for the list to finish scrolling up.
     */
    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        return false;
    }

    /**
     * A positive direction asks ViewCompat about scrolling down; when the list is hidden, the
     * empty view is asked instead.
     */
    @Override
    public boolean canSwipeRefreshChildScrollDown() {
        // List view
        if (mListView.getVisibility() == View.VISIBLE) {
            return ViewCompat.canScrollVertically(mListView, 1);
        }

        // Empty view
        return ViewCompat.canScrollVertically(mEmptyView, 1);
    }

    /**
     * Interface child fragment to comunicate with the parent activity for updating the action bar.
     */
    interface Callbacks {

        /**
         * Both receive the friend's user id with the text; a null subtitle clears it.
         */
        void onUpdateTitle(int userId, CharSequence title);

        void onUpdateSubtitle(int userId, CharSequence subtitle);
    }

    /**
     * Sectioned adapter over the message cursor: buildSections inserts date headers and picks
     * which rows show a time, and bindItemView draws each row and starts sends for rows with sync
     * 0.
     */
    class MessageAdapter extends SectionCursorAdapter {

        /**
         * View types: 0 for date headers, 1 for the friend's rows on the left, 2 for own rows on
         * the right.
         */
        private static final int ITEM_TYPE_LEFT = 1;
        private static final int ITEM_TYPE_RIGHT = 2;

        private final ColorStateList primaryColor;
        private final ColorStateList primaryInverseColor;
        private final int unreadBackColor;
        /**
         * Row ids whose time label is shown, rebuilt by buildSections for each cursor.
         */
        private final Set<Integer> showTimeIds;
        private final SimpleDateFormat sdfTime;
        /**
         * Format strings that take the formatted time, used only on the newest own sent row.
         */
        private final String sentAt;
        private final String readAt;
        private final SharedPreferences pref;

        MessageAdapter(Context context) {
            super(context, null, 0);

            primaryColor = UIUtils.fetchColorList(context, android.R.attr.textColorPrimary);
            primaryInverseColor = UIUtils.fetchColorList(context, android.R.attr.textColorPrimaryInverse);
            unreadBackColor = ContextCompat.getColor(context, R.color.light_gray_alpha_02);

            showTimeIds = new HashSet<>();
            sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

            sentAt = MessageListFragment.this.getString(R.string.chat_message_send_at);
            readAt = MessageListFragment.this.getString(R.string.chat_message_read_at);

            pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }

        /**
         * The type follows the author in column 6; a closed cursor yields -1.
         */
        @Override
        public int getItemViewType(int position) {
            if (isSection(position)) {
                return 0;
            }

            int result = -1;
            final Cursor cursor = (Cursor) getItem(position);
            if (cursor != null && !cursor.isClosed()) {
                result = cursor.getInt(6) != mOwnUserId ? ITEM_TYPE_LEFT : ITEM_TYPE_RIGHT;
            }
            return result;
        }

        @Override
        protected Object getSectionFromCursor(Cursor cursor) {
            throw new IllegalStateException("getSectionFromCursor should not being called in this adapter as buildSections is overriden.");
        }

        /**
         * Walks the whole cursor once: a header goes in before each row whose date differs from
         * the previous row, keyed by its adapter position.
         */
        @Override
        protected SortedMap<Integer, Object> buildSections(Cursor cursor) {
            final TreeMap<Integer, Object> sections = new TreeMap<>();

            long prevTime = -1;
            int prevUserId = -1;
            int prevItemId = -1;

            int rowsProcessed = 0;

            showTimeIds.clear();
            while (hasOpenCursor() && cursor.moveToNext()) {
                final long messageTime = cursor.getLong(4);
                if (!UIUtils.isSameDayDisplay(prevTime, messageTime)) {
                    String format;
                    final boolean isSameYear = UIUtils.isSameYearDisplay(prevTime, messageTime);
                    if (isSameYear) {
                        format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                                ? DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, dd MMM")
                                : "EEE, dd MMM";
                    } else {
                        format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                                ? DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, dd MMM yyyy")
                                : "EEE, dd MMM yyyy";
                    }
                    // Header position counts earlier headers plus rows: three rows on one day and
                    // a fourth on the next put headers at 0 and 4.
                    final int position = sections.size() + rowsProcessed;
                    sections.put(position, DateFormat.format(format, messageTime));
                }

                final int authorId = cursor.getInt(6);
                final int cursorId = cursor.getInt(0);

                // For each new row add to the show time set
                showTimeIds.add(cursorId);

                // Remove row id if time difference less than 5 minutes, and if it from the same user
                // User id for the first message always -1
                if (messageTime - prevTime < 5 * DateUtils.MINUTE_IN_MILLIS && prevUserId == authorId) {

                    // One author at 10:00, 10:03 and 10:07 keeps only the 10:07 time since each
                    // gap is under 5 minutes; a row from the other side starts a new run.
                    showTimeIds.remove(prevItemId);
                }

                // update friend_id, if it was not set before
                if (getChat().friendId == 0 || mFriendUser.id == 0) {
                    // Same friend discovery as in onResponse, here from local rows.
                    if (authorId != mOwnUserId) {
                        // update friendId
                        getChat().friendId = authorId;
                        mFriendUser.id = authorId;
                    }
                }

                rowsProcessed++;
                prevTime = messageTime;
                prevUserId = authorId;
                prevItemId = cursorId;
            }

            return sections;
        }

        /**
         * Header views carry view_type 0 as a keyed tag; bindSectionView casts the root to
         * TextView, so the header layout root must be one.
         */
        @Override
        protected View newSectionView(Context context, Object item, ViewGroup parent) {
            final View root = getLayoutInflater().inflate(R.layout.list_item_messenger_header, parent, false);
            root.setTag(R.id.view_type, 0);
            return root;
        }

        @Override
        protected void bindSectionView(View view, Context context, int position, Object item) {
            ((TextView) view).setText((String) item);
        }

        /**
         * Own rows get the right layout and others the left; the ItemHolder constructor stores
         * itself as the view's plain tag.
         */
        @Override
        protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
            int viewType;
            if (cursor.getInt(6) != mOwnUserId) {
                viewType = ITEM_TYPE_LEFT;
            } else {
                viewType = ITEM_TYPE_RIGHT;
            }

            View root;
            if (viewType != ITEM_TYPE_LEFT) {
                root = getLayoutInflater().inflate(R.layout.list_item_message_right, parent, false);
            } else {
                root = getLayoutInflater().inflate(R.layout.list_item_message_left, parent, false);
            }

            new ItemHolder(root);
            root.setTag(R.id.view_type, viewType);

            return root;
        }

        /**
         * Binding is wrapped in a catch that logs and reports any exception, so one bad row does
         * not break the list.
         */
        @Override
        protected void bindItemView(View view, Context context, Cursor cursor) {
            try {
                final ItemHolder holder = (ItemHolder) view.getTag();

                final int id = cursor.getInt(0);
                final int authorId = cursor.getInt(6);
                final long checkId = cursor.getLong(10);
                final int sync = cursor.getInt(9);
                final long timeSend = cursor.getLong(4);
                final long timeRead = cursor.getLong(5);
                final long version = cursor.getLong(11);
                final String messageText = cursor.getString(2);
                final int messageId = cursor.getInt(1);
                final int chatStickerId = cursor.getInt(3);
                final boolean isRead = cursor.getInt(7) != 0;
                // isLast marks the final row, whose own sent message gets the sent or read label.
                final boolean isLast = cursor.isLast();

                // WP counts as available when the stored time left is anything other than "0".
                final boolean isWPAvailable = !pref.getString(WMApp.PREF_USER_WP_TIME_LEFT, "0").equals("0");
                final Chat chat = getChat();
                final boolean isWCActive = chat.isWC != 0 && chat.wcCount >= 0;

                // Text rows show the bubble; sticker rows hide it and load an image into the
                // sticker view.
                if (chatStickerId <= 0) {
                    holder.messageView.setText(messageText);
                    holder.stickerView.setVisibility(View.GONE);
                    holder.messageView.setVisibility(View.VISIBLE);
                } else {
                    holder.messageView.setText(null);

                    holder.messageView.setVisibility(View.GONE);
                    holder.stickerView.setVisibility(View.VISIBLE);

                    // A downloaded sticker file is preferred; otherwise the message text, holding
                    // the sticker url, is loaded.
                    final Sticker sticker = mSmileyManager != null ? mSmileyManager.getStickerById(chatStickerId) : null;
                    RequestCreator sticker_bitmap = null;
                    if (sticker != null && !TextUtils.isEmpty(sticker.path)) {
                        final File file = new File(sticker.path);
                        if (file.exists()) {
                            sticker_bitmap = Picasso.with(context).load(file);
                        }
                    }

                    final RequestCreator resultBitmap = sticker_bitmap != null ? sticker_bitmap : Picasso.with(context).load(messageText);

                    // Sized to the sticker dimension, center-cropped, with a placeholder while
                    // loading.
                    resultBitmap.resizeDimen(R.dimen.sticker_text_size, R.dimen.sticker_text_size)
                            .centerCrop().placeholder(R.drawable.ic_photo_default).config(Bitmap.Config.ARGB_8888).into(holder.stickerView);

                }

                // update author id for showing user avatar if needed
                holder.friendAvatarView.setTag(authorId);

                // Show the message time
                if (showTimeIds.contains(id)) {
                    holder.timeView.setVisibility(View.VISIBLE);
                } else {
                    holder.timeView.setVisibility(View.GONE);
                }

                // bind to background view
                if (authorId != mOwnUserId) {
                    // Friend rows show an avatar, whose tag carries the author id for the click
                    // handler.
                    holder.friendAvatarView.setVisibility(View.VISIBLE);

                    // Reset opacity
                    ViewCompat.setAlpha(holder.stickerView, 1.0f);

                    if (chat.id != 0) {
                        RequestCreator request;
                        if (chat.friendIsDeleted == 0) {

                            // User id 1 gets a fixed drawable; others use the friend's small
                            // avatar, then the chat avatar, and a default drawable when UIUtils
                            // maps the url to one.
                            final int userId = mFriendUser != null ? mFriendUser.id : chat.friendId;

                            if (userId == 1) {
                                request = Picasso.with(context).load(R.drawable.support_userpict_s);
                            } else {
                                String userUrl = null;

                                if (mFriendUser != null && !TextUtils.isEmpty(mFriendUser.avatarSmall)) {
                                    userUrl = mFriendUser.avatarSmall;
                                } else if (!TextUtils.isEmpty(chat.friendAvatar)) {
                                    userUrl = chat.friendAvatar;
                                }

                                final int drawableResId = UIUtils.getDefaultAvatarRes(userUrl);
                                if (drawableResId == 0) {
                                    final String url = !TextUtils.isEmpty(userUrl) ? userUrl : null;
                                    request = Picasso.with(context).load(url);
                                } else {
                                    request = Picasso.with(context).load(drawableResId);
                                }
                            }
                        } else {
                            request = Picasso.with(context).load(R.drawable.deleted_userpict_s);
                        }

                        // Avatars are circle-cropped to the base avatar size.
                        request.resizeDimen(R.dimen.base_avatar_size, R.dimen.base_avatar_size)
                                .centerCrop().transform(new CropCircleTransformation(Gravity.CENTER))
                                .placeholder(R.drawable.default_userpict_s).into(holder.friendAvatarView);
                    } else {
                        holder.friendAvatarView.setImageBitmap(null);
                    }

                    holder.timeView.setText(sdfTime.format(timeSend));

                    // New unread text gets the highlighted bubble with inverse text color.
                    if (mNewMessageIds.contains(messageId) && chatStickerId <= 0) {
                        holder.messageView.setBackgroundResource(R.drawable.bubble_left_new);
                        holder.messageView.setTextColor(primaryInverseColor);
                    } else {
                        holder.messageView.setBackgroundResource(R.drawable.bubble_left);
                        holder.messageView.setTextColor(primaryColor);
                    }
                } else {
                    // Own bubbles use the second style when WP is available or wanna-chat is
                    // active.
                    if (!isWPAvailable && !isWCActive) {
                        holder.messageView.setBackgroundResource(R.drawable.bubble_right);
                        holder.messageView.setTextColor(primaryInverseColor);
                    } else {
                        holder.messageView.setBackgroundResource(R.drawable.bubble_right_wp);
                        holder.messageView.setTextColor(primaryInverseColor);
                    }
                    holder.friendAvatarView.setVisibility(View.GONE);

                    // Own status
                    switch (sync) {
                        // Sending
                        case 0:
                            holder.timeView.setText("");
                            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            // Change opacity
                            ViewCompat.setAlpha(holder.stickerView, 0.6f);

                            if (holder.progressView != null) {
                                holder.progressView.setVisibility(View.VISIBLE);
                            }

                            // Sync 0 shows progress and starts the send unless a request for this
                            // row exists or the row is waiting for its sent update.
                            if (!mSendManager.contains(id) && !mWaitIds.contains(id)) {
                                if (chatStickerId <= 0) {
                                    createSendRequest(id, chat.id, checkId, messageText);
                                } else {
                                    createSendStickerRequest(id, chat.id, checkId, messageText, chatStickerId);
                                }
                                LogUtils.dt(TAG, "SEND REQUEST: message = " + messageText);
                            }
                            break;

                        // Failed
                        case 1:
                            holder.timeView.setText("");
                            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_error_red, 0, 0, 0);
                            // Change opacity
                            ViewCompat.setAlpha(holder.stickerView, 0.6f);

                            if (holder.progressView != null) {
                                holder.progressView.setVisibility(View.GONE);
                            }
                            break;

                        // Sent
                        case 2:
                            // Only the newest row says sent or read at a time; older sent rows
                            // show the bare time.
                            if (isLast) {
                                holder.timeView.setText(isRead
                                        ? String.format(readAt, sdfTime.format(timeSend))
                                        : String.format(sentAt, sdfTime.format(timeSend))
                                );
                            } else {
                                holder.timeView.setText(sdfTime.format(timeSend));
                            }
                            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            // Reset opacity
                            ViewCompat.setAlpha(holder.stickerView, 1.0f);

                            if (holder.progressView != null) {
                                holder.progressView.setVisibility(View.GONE);
                            }
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // Errors are logged and reported to analytics.
                LogUtils.et(TAG, e.toString(), e);
                AnalyticsManager.sendExceptionYandex(e);
            }
        }

        @Override
        public int getViewTypeCount() {
            // Section, left and right items
            return 3;
        }

        /**
         * Opens the friend's profile from an avatar only when the tagged author id equals the
         * known friend id.
         */
        private final View.OnClickListener onAvatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Activity activity = getActivity();

                if (activity != null && isResumed()) {
                    int userId = (int) v.getTag();

                    if (mFriendUser.id == 0 || userId != mFriendUser.id) {
                        return;
                    }

                    AnalyticsManager.sendEvent("Tap::Chat::Avatar");

                    hideSoftInput();

                    final Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.EXTRA_USER, mFriendUser);
                    intent.putExtra("extra_no_meet_actions", true);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        };

        /**
         * View holder of a message item
         */
        private final class ItemHolder {
            /**
             * Holds the row's views; the progress bar may be absent in a layout, hence the null
             * checks in bindItemView.
             */
            final View container;
            final ImageView friendAvatarView;
            final ImageView stickerView;
            final TextView timeView;
            final TextView messageView;
            final ProgressBar progressView;

            ItemHolder(View view) {
                container = view;
                friendAvatarView = (ImageView) view.findViewById(R.id.iv_friend_avatar);
                friendAvatarView.setOnClickListener(onAvatarClickListener);
                stickerView = (ImageView) view.findViewById(R.id.iv_sticker);
                timeView = (TextView) view.findViewById(R.id.text_time);
                messageView = (TextView) view.findViewById(R.id.text_message);
                progressView = (ProgressBar) view.findViewById(R.id.progress_sent);
                view.setTag(this);
            }
        }
    }

    /**
     * Projection and selection for the added-packs loader; the index constants must match the
     * projection order.
     */
    interface AddedStickerPacksQuery {

        String[] PROJECTION = new String[]{
                "pack_id",          // 0
                "thumbnail",        // 1
                "thumbnail_path",   // 2
                "sticker_id",       // 3
                "url",              // 4
                "path"              // 5
        };

        int PACK_ID = 0;
        int PACK_URL = 1;
        int PACK_PATH = 2;
        int STICKER_ID = 3;
        int STICKER_URL = 4;
        int STICKER_PATH = 5;

        /**
         * Only packs with is_added 1, ordered by order_number.
         */
        String SELECTION = "is_added=?";
        String[] SELECTION_ARGS = {"1"};
        String SORT_ORDER = "order_number ASC";
    }

    /**
     * Selects packs whose is_new is 1; only the row count is used.
     */
    interface NewStickerPacksQuery {

        String[] PROJECTION = new String[]{
                "pack_id"
        };

        int PACK_ID = 0;

        String SELECTION = "is_new=?";
        String[] SELECTION_ARGS = {"1"};
    }

}
