/*
 * Hosts the profile screen and builds the floating action buttons around the user it shows: gift,
 * a two-role calme-dor button (send a request, or open the chat) and wanna-chat. The user comes
 * from the EXTRA_USER intent extra or, for a view intent, from a user that handleActionViewIntent
 * parses from the link before super.onCreate. Button state is derived from the user's chatId, its
 * isWanted flag and the app-wide WMApp.getTouchedUsers() map (user id to chat id). Fragment
 * callbacks (onChatIdChanged, onCalmeDorResponse, onRefreshStateChanged) keep that state current.
 * Photo-picker callbacks go to the fragment, or are held as pending photos and replayed from
 * onRequestPermissionsResult.
 */
package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.appevents.AppEventsLogger;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.service.OperationIntentService;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.SelectImageDialogFragment;
import com.calmedor.android.app.ui.widget.CheckableFAB;
import com.calmedor.android.app.ui.widget.ShadowCoordinatorLayout;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Small wrapper activity that shows a particular {@link ProfileFragment}.
 */
public class ProfileActivity extends SinglePaneActivity implements
        ProfileDispatcherFragment.Callbacks, ProfileFragment.Callbacks, ChoiceDFragment.OnChoiceListener,
        SelectImageDialogFragment.SelectImageDialogListener {

    private static final String TAG = LogUtils.makeLogTag("ProfileActivity");

    public static final String EXTRA_PHOTO_ID = "extra_photo_id";
    /**
     * When true, the calme-dor and wanna-chat buttons are left out, but the gift button is still
     * shown at normal size.
     */
    public static final String EXTRA_NO_MEET_ACTIONS = "extra_no_meet_actions";
    /**
     * When true, onCreate reveals no floating action button at all and leaves every FAB field
     * null.
     */
    public static final String EXTRA_NO_ACTIONS = "extra_no_actions";

    /**
     * A compile-time constant: while it is false, LOGD skips its body and no message reaches
     * LogUtils, though callers still build the message strings.
     */
    private static final boolean DEBUG = false;

    /**
     * Each of these keys is written only when its field is non-null, so after a restore an absent
     * key reads back as null.
     */
    private static final String STATE_CHANGED_PHOTOS = "state_changed_photos";
    private static final String STATE_CAMERA_PHOTO = "state_camera_photo";
    private static final String STATE_GALLERY_PHOTO = "state_gallery_photo";
    private static final String STATE_CHAT = "state_chat";

    /**
     * Null when the intent had no usable user, for example a link whose id is not numeric; the FAB
     * block in onCreate only runs when it is non-null.
     */
    private SurfUser mUser;
    /**
     * Built by createChat from the user's fields, restored from saved state, or taken from the
     * 9300 result; the open-chat listener passes it to onChat.
     */
    private Chat mChat;

    /**
     * Looked up only below Lollipop; on newer versions it stays null and onOverlayOpaqueChanged
     * skips the shadow.
     */
    private ShadowCoordinatorLayout mShadow;
    /**
     * Null unless the FAB block in onCreate ran, which is why the inset code and the snackbar
     * callbacks check it first.
     */
    private ViewGroup mFABsContainer;
    private FloatingActionButton mFABGift;
    private FloatingActionButton mFABWannaChat;
    /**
     * One button with two roles that updateFABCalmeDor swaps between: a checkable request toggle,
     * or an open-chat button.
     */
    private CheckableFAB mFABCalmeDor;
    private boolean mIsAsGuest;
    private boolean mIsMyUser;

    /**
     * Both listeners are kept as fields so updateFABCalmeDor can switch the same button between
     * them whenever the chat state changes.
     */
    private View.OnClickListener mOnCalmeDorClickListener;
    private View.OnClickListener mOnOpenChatClickListener;

    /**
     * Only saved and restored by this class.
     */
    private ArrayList<Photo> mChangedPhotos;

    private AppEventsLogger mLogger;
    private Snackbar mSnackbar;
    private Menu mOptionMenu;
    /**
     * These mirror the fragment's last reported refresh state; onCreateOptionsMenu reads them to
     * pin the refresh item to the bar.
     */
    private boolean mIsRefreshing;
    private boolean mIsNeedRefresh;

    /**
     * Resolved once from the theme's colorPrimary and painted on the toolbar only while the
     * fragment reports an opaque overlay.
     */
    private int mToolbarColor;

    /**
     * A photo action held back while requestExternalStoragePermission is pending;
     * onRequestPermissionsResult replays it and then clears both fields.
     */
    private Photo mOnCameraPhoto;
    private Photo mOnGalleryPhoto;

    @Override
    protected void onNewIntent(Intent intent) {
        LOGD("onNewIntent: intent=" + intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        LOGD("onCreate: intent=" + intent);

        // Runs before super.onCreate and writes EXTRA_USER back into this same intent, so the
        // getParcelableExtra call below picks up the parsed user.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleActionViewIntent(intent);
        }

        super.onCreate(savedInstanceState);

        // Screens opened as a nav drawer item get no back navigation.
        if (!isNavDrawerItem()) {
            setupBackNavigation();
        }

        setTitle(null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mShadow = (ShadowCoordinatorLayout) findViewById(R.id.main_content);
        }

        mLogger = AppEventsLogger.newLogger(this);
        // Read through the activity theme so the value matches the toolbar's normal color.
        mToolbarColor = UIUtils.fetchColor(this, R.attr.colorPrimary);

        mUser = intent.getParcelableExtra(EXTRA_USER);
        LOGD("onCreate: user=" + mUser);
        // Evaluates to false when no user was passed, so a missing user is treated as someone
        // else's profile.
        mIsMyUser = mUser != null && PrefUtils.isMyUser(this, mUser);
        mIsAsGuest = PrefUtils.isAsGuest(this);

        boolean meetActionsEnabled = !getIntent().getBooleanExtra(EXTRA_NO_ACTIONS, false);
        // The FABs need a user that is known, not the signed-in one, with an id above 1, and
        // actions enabled. For example, a deep link to id 1 shows no buttons, and neither does an
        // intent with EXTRA_NO_ACTIONS set.
        if (!mIsMyUser && meetActionsEnabled && mUser != null && mUser.id > 1) {
            mFABsContainer = (ViewGroup) findViewById(R.id.fabs_container);
            mFABsContainer.setVisibility(View.VISIBLE);
            ViewCompat.setTranslationY(mFABsContainer, 0f);

            // Gift FAB
            mFABGift = (FloatingActionButton) mFABsContainer.findViewById(R.id.fab_gift);
            mFABGift.setVisibility(View.VISIBLE);
            mFABGift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored until the fragments are resumed.
                    if (!isFragmentsResumed()) return;

                    if (mIsAsGuest) {
                        UIUtils.showConfirmAuthDialog(ProfileActivity.this);

                    } else {
                        Intent intent = new Intent(ProfileActivity.this, GiftsActivity.class);
                        intent.putExtra(EXTRA_USER, mUser);
                        // Request code 7000 is handled in onActivityResult, which refreshes the
                        // profile when the gift screen returns RESULT_OK.
                        startActivityForResult(intent, 7000);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        Map<String, Object> parameters = new HashMap<>();
                        parameters.put("place", "profileButton");
                        AnalyticsManager.sendEvent("Tap::Gift::Shop", parameters);
                    }
                }
            });

            boolean calmeDorActionsEnabled = !getIntent().getBooleanExtra(EXTRA_NO_MEET_ACTIONS, false);
            if (calmeDorActionsEnabled) {
                // Wanna Meet FAB
                mFABCalmeDor = (CheckableFAB) mFABsContainer.findViewById(R.id.fab_wm);
                mFABCalmeDor.setVisibility(View.VISIBLE);

                // The user's own chatId wins; otherwise the touched-users map is asked. A missing
                // entry or a value of 0 or less leaves mChat null.
                if (mUser.chatId > 0) {
                    mChat = createChat(mUser.chatId);

                } else {
                    Integer chatId = WMApp.getTouchedUsers().get(mUser.id);
                    if (chatId != null && chatId > 0) {
                        mChat = createChat(chatId);
                    }
                }

                mOnCalmeDorClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFinishing() || mUser == null) return;
                        
                        Fragment fragment = getFragment();
                        if (fragment instanceof ProfileDispatcherFragment) {
                            // The tap sends a request only when this user is untouched and not
                            // already wanted; otherwise it cancels. The button is checked
                            // optimistically, and onCalmeDorResponse reverts it on failure.
                            boolean calmeDor = WMApp.getTouchedUsers().get(mUser.id) == null && mUser.isWanted <= 0;

                            ProfileDispatcherFragment pf = (ProfileDispatcherFragment) fragment;
                            // The UI is changed only when the fragment accepts the request;
                            // onCalmeDorResponse later keeps or reverts this optimistic state.
                            if (pf.onCalmeDor(mUser, calmeDor)) {
                                mFABCalmeDor.setChecked(calmeDor);
                                // Storing isWanted makes the next tap take the other branch: after
                                // a send it becomes 1, so with no map entry the following tap
                                // cancels.
                                mUser.isWanted = (byte) (calmeDor ? 1 : 0);

                                AnalyticsManager.sendEvent(calmeDor ? "Event::Profile::CalmeDor" :
                                        "Event::Profile::CalmeDor[Cancel]");

                                // The request, but never the cancel, also goes to the
                                // AppEventsLogger, unless FlavorHelper.isX() is true.
                                if (calmeDor && !FlavorHelper.isX()) {
                                    mLogger.logEvent("CalmeDor_Request");
                                }
                            }
                        }
                    }
                };

                mOnOpenChatClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFinishing()) return;
                        onChat(mChat);
                    }
                };

                // Picks the button's role and listener now that both listeners and mChat exist; if
                // it ran earlier, it would attach null listeners.
                updateFABCalmeDor();

            } else {
                // Without calme-dor actions the wanna-chat button cannot appear either, so the
                // gift button is alone and is set to normal size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mFABGift.setSize(FloatingActionButton.SIZE_NORMAL);
                }
            }

            // WannaChat FAB
            boolean isNeedWC = !mIsAsGuest && mUser.chatId <= 0 && calmeDorActionsEnabled &&
                    (!PrefUtils.isUserNovice(this) || FlavorHelper.isPremium());
            // Wanna-chat appears only for non-guests viewing a user without a chat, with meet
            // actions on, and only when the viewer is not a novice or the flavor is premium.
            if (isNeedWC) {
                mFABWannaChat = (FloatingActionButton) mFABsContainer.findViewById(R.id.fab_wc);
                mFABWannaChat.setVisibility(View.VISIBLE);
                mFABWannaChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIUtils.showWannaChatTutorial(ProfileActivity.this, mUser);
                    }
                });
            }
        }

        // State is read after the FABs are built, so a restored chat replaces the one that
        // createChat derived above.
        if (savedInstanceState != null) {
            // Read state
            mChangedPhotos = savedInstanceState.getParcelableArrayList(STATE_CHANGED_PHOTOS);
            mChat = savedInstanceState.getParcelable(STATE_CHAT);
            mOnCameraPhoto = savedInstanceState.getParcelable(STATE_CAMERA_PHOTO);
            mOnGalleryPhoto = savedInstanceState.getParcelable(STATE_GALLERY_PHOTO);

        } else {
            // The native ad is tried only on a fresh start, and not for deep links, one's own
            // profile or guests.
            if (!Intent.ACTION_VIEW.equals(intent.getAction()) && !mIsMyUser && !mIsAsGuest) {
                showNativeAdIfNeeded();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LOGD("onSaveInstanceState");

        // Write state
        if (mChangedPhotos != null) {
            outState.putParcelableArrayList(STATE_CHANGED_PHOTOS, mChangedPhotos);
        }
        if (mChat != null) {
            outState.putParcelable(STATE_CHAT, mChat);
        }
        if (mOnCameraPhoto != null) {
            outState.putParcelable(STATE_CAMERA_PHOTO, mOnCameraPhoto);
        }
        if (mOnGalleryPhoto != null) {
            outState.putParcelable(STATE_GALLERY_PHOTO, mOnGalleryPhoto);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.profile_menu, menu);
        menuInflater.inflate(R.menu.edit_menu, menu);

        // Report is hidden for one's own profile, an absent or deleted user, and ids of 1 or less.
        menu.findItem(R.id.action_report).setVisible(!mIsMyUser && mUser != null && mUser.isDeleted == 0 && mUser.id > 1);

        Context context = getActionBarToolbar().getContext();
        MenuItem editItem = menu.findItem(R.id.action_edit).setVisible(mIsMyUser);
        UIUtils.tintMenuItemIcon(UIUtils.fetchColor(context, R.attr.colorControlNormal), editItem);

        // The refresh item sits on the bar while a refresh is running or needed and in the
        // overflow otherwise; onRefreshStateChanged invalidates the menu when this flips.
        MenuItem refreshItem = menu.findItem(R.id.action_refresh)
                .setShowAsActionFlags((mIsNeedRefresh || mIsRefreshing) ?
                        MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
        UIUtils.tintMenuItemIcon(UIUtils.fetchColor(context, R.attr.colorControlNormal), refreshItem);

        if (mIsRefreshing) {
            UIUtils.setRefreshActionButtonState(refreshItem, true);
        }

        // Kept so later refresh-state changes can update the spinner without rebuilding the menu.
        mOptionMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                Intent intent = new Intent(this, EditProfileActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                return true;

            case R.id.action_report:
                if (mIsAsGuest) {
                    UIUtils.showConfirmAuthDialog(this);

                } else {
                    UIUtils.showComplaintDialog(this);
                }
                return true;

            case R.id.action_refresh:
                if (isFinishing()) return true;

                Fragment fragment = getFragment();
                if (fragment instanceof ProfileFragment) {
                    ((ProfileFragment) fragment).refreshUser(true);
                    UIUtils.setRefreshActionButtonState(item, true);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOGD("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOGD("onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOGD("onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOGD("onResume");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LOGD("onPostResume");
        if (!mIsMyUser) {
            showOrHideTutorial();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOGD("onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A successful result with a Chat extra stores friendId to chat id in the touched-users
        // map, so the refreshes below switch calme-dor to its open-chat role and fade out
        // wanna-chat.
        if (requestCode == 9300) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Chat chat = intent.getParcelableExtra(EXTRA_CHAT);
                LOGD("onActivityResult: chat=" + chat);
                if (chat != null) {
                    mChat = chat;
                    WMApp.getTouchedUsers().put(chat.friendId, chat.id);
                }
                updateFABCalmeDor();
                showOrHideFABWannaChat();
            }

        } else if (requestCode == 7000) {
            // A successful gift flow reloads the user so the profile reflects the change.
            if (resultCode == Activity.RESULT_OK) {
                boolean anim = true;
                Fragment fragment = getFragment();
                if (fragment instanceof ProfileFragment) {
                    ((ProfileFragment) fragment).refreshUser(anim);
                }
            }
        }

        // The superclass sees every result, including the two handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Replays whichever pending photo action onCamera or onGallery stored; camera is checked
        // first.
        switch (requestCode) {
            case 2:
                Fragment fragment = getFragment();
                if (fragment instanceof ProfileFragment) {
                    if (mOnCameraPhoto != null) {
                        ((ProfileFragment) fragment).onCamera(mOnCameraPhoto);

                    } else if (mOnGalleryPhoto != null) {
                        ((ProfileFragment) fragment).onGallery(mOnGalleryPhoto);
                    }
                }
                // Both pending photos are cleared whichever branch ran, so a later result has
                // nothing left to replay.
                mOnCameraPhoto = null;
                mOnGalleryPhoto = null;
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected Fragment onCreatePane() {
        Fragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // The pane fragment is always created with parallax turned on.
        args.putBoolean("arg_parallax", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getContentViewResId() {
        // Drawer screens use the layout with the menu; other screens use the layout without it.
        return isNavDrawerItem() ?
                R.layout.activity_profile :
                R.layout.activity_profile_wo_menu;
    }

    @Override
    protected int getSelfNavDrawerItem() {
        if (isNavDrawerItem()) {
            return -1;
        } else {
            return super.getSelfNavDrawerItem();
        }
    }

    @Override
    protected boolean shouldOverrideTransitionBack() {
        if (isNavDrawerItem()) {
            return false;
        } else {
            return super.shouldOverrideTransitionBack();
        }
    }

    @Override
    protected void applyWindowsInset(int top, int bottom) {
        // Stored so the snackbar callbacks can reapply the bottom inset after the window insets
        // were delivered.
        mInsetTop = top;
        mInsetBottom = bottom;

        // The top inset pads the main content only for a non-drawer screen when sw_600_land is
        // true; in every other case it pads the toolbar. Either way the bottom inset goes to the
        // FAB container.
        if (!isNavDrawerItem() && getResources().getBoolean(R.bool.sw_600_land)) {
            View view = findViewById(R.id.main_content);
            if (view != null) {
                applyWindowsInsetToView(view, top, view.getPaddingBottom());
            }

        } else {
            Toolbar toolbar = getActionBarToolbar();
            if (toolbar != null) {
                applyWindowsInsetToView(toolbar, top, toolbar.getPaddingBottom());
            }
        }

        if (mFABsContainer != null) {
            applyWindowsInsetToView(mFABsContainer, mFABsContainer.getPaddingTop(), bottom);
        }

        Fragment fragment = getFragment();
        // The fragment receives the same insets, so its content can pad itself as well.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).applyWindowsInset(top, bottom);
        }
    }

    @Override
    protected Collection<String> getBroadcastActions() {
        // Only ACTION_USER_REFRESH is subscribed; onReceiveBroadcast answers it by reloading the
        // user with animation.
        Collection<String> actions = new ArrayList<>();
        actions.add(OperationIntentService.ACTION_USER_REFRESH);
        return actions;
    }

    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);
        String action = intent.getAction();

        if (OperationIntentService.ACTION_USER_REFRESH.equals(action)) {
            boolean anim = true;
            Fragment fragment = getFragment();
            if (fragment instanceof ProfileFragment) {
                ((ProfileFragment) fragment).refreshUser(anim);
            }
        }
    }

    @Override
    public void onChatIdChanged(ProfileFragment fragment, int peerId, int chatId) {
        LOGD("onChatIdChanged: chatId=" + chatId);
        // A chat id of 0 or less is ignored. Otherwise it is stored on the user and in the
        // touched-users map, and then both buttons are re-evaluated.
        if (chatId > 0) {
            mUser.chatId = chatId;
            mChat = createChat(mUser.chatId);

            WMApp.getTouchedUsers().put(peerId, chatId);

            updateFABCalmeDor();
            showOrHideFABWannaChat();
        }
    }

    @Override
    public void onScrollDirectionChanged(ProfileFragment fragment, int dy) {
        // Scrolling up slides the buttons in and scrolling down slides them out; a dy of 0 leaves
        // them as they are.
        if (dy < 0) {
            UIUtils.slideInBottom(mFABsContainer, false);

        } else if (dy > 0) {
            View contentView = findViewById(android.R.id.content);
            UIUtils.slideOutBottom(mFABsContainer, contentView, false);
        }
    }

    @Override
    public void onOverlayOpaqueChanged(ProfileFragment fragment, boolean overlayOpaque) {
        Toolbar toolbar = getActionBarToolbar();
        if (toolbar != null) {
            // The toolbar is transparent and does not take clicks until the overlay is opaque,
            // then it gets mToolbarColor and becomes clickable.
            toolbar.setBackgroundColor(overlayOpaque ? mToolbarColor : Color.TRANSPARENT);
            toolbar.setClickable(overlayOpaque);
        }

        if (mShadow != null) {
            mShadow.setShadowVisible(overlayOpaque, false);
        }
    }

    @Override
    public void onRefreshStateChanged(ProfileFragment fragment, boolean isRefreshing, boolean needRefresh, String error) {
        // "Busy" means either refreshing or needing a refresh. Going from neither to refreshing
        // flips busy from false to true and rebuilds the menu; going from refreshing to needing a
        // refresh keeps busy true, so only the spinner is updated.
        boolean wasBusy = mIsRefreshing || mIsNeedRefresh;
        boolean isBusy = isRefreshing || needRefresh;

        mIsRefreshing = isRefreshing;
        mIsNeedRefresh = needRefresh;

        // Recreate option menu when need refresh appears or disappears
        if (isBusy != wasBusy) {
            supportInvalidateOptionsMenu();

            // Only refresh option menu
        } else if (wasBusy) {
            MenuItem refreshItem = mOptionMenu != null ? mOptionMenu.findItem(R.id.action_refresh) : null;
            UIUtils.setRefreshActionButtonState(refreshItem, isRefreshing);
        }

        // Each call with needRefresh true builds a new indefinite snackbar carrying the error
        // text, and mSnackbar points to the newest.
        if (needRefresh) {
            Fragment contentFragment = getFragment();
            View fragmentRoot = contentFragment != null ? contentFragment.getView() : null;

            if (fragmentRoot != null) {
                mSnackbar = Snackbar.make(fragmentRoot, error, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        try {
                            // Any exception from removing the callback is swallowed so the cleanup
                            // below still runs.
                            snackbar.removeCallback(this);
                        } catch (Exception ignored) {
                        }
                        // The field is cleared only if it still points at this snackbar, so
                        // dismissing an older one does not drop a newer reference.
                        if (mSnackbar == snackbar) {
                            mSnackbar = null;
                        }

                        // While a snackbar is shown the FAB container's bottom padding is 0; on
                        // dismiss it gets mInsetBottom back.
                        if (mFABsContainer != null) {
                            applyWindowsInsetToView(mFABsContainer, mFABsContainer.getPaddingTop(), mInsetBottom);
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        if (mFABsContainer != null) {
                            applyWindowsInsetToView(mFABsContainer, mFABsContainer.getPaddingTop(), 0);
                        }
                    }
                });
                mSnackbar.setAction(R.string.button_retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment fragment = getFragment();
                        if (fragment instanceof ProfileFragment) {
                            ((ProfileFragment) fragment).refreshUser(true);
                            UIUtils.setRefreshActionButtonState(mOptionMenu != null ? mOptionMenu.findItem(R.id.action_refresh) : null, true);
                        }
                    }
                });

                // Update Snackbar position
                View snackbarView = mSnackbar.getView();
                // The snackbar view takes the bottom inset as its padding before it is shown.
                applyWindowsInsetToView(snackbarView, snackbarView.getPaddingTop(), mInsetBottom);
                mSnackbar.show();
            }

        } else if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    @Override
    public void onCalmeDorResponse(boolean calmeDor, int userId, boolean success) {
        LOGD("onCalmeDorResponse: calmeDor=" + calmeDor + ", userId=" + userId + ", success=" + success);
        // On success the buttons and tutorial are re-evaluated and mChat is rebuilt as in
        // onCreate. On failure the optimistic change is undone: a failed send (calmeDor true) sets
        // isWanted back to 0 and unchecks the button.
        if (success) {
            updateFABCalmeDor();
            showOrHideFABWannaChat();
            showOrHideTutorial();

            if (mUser.chatId > 0) {
                mChat = createChat(mUser.chatId);

            } else {
                Integer chatId = WMApp.getTouchedUsers().get(mUser.id);
                if (chatId != null && chatId > 0) {
                    mChat = createChat(chatId);
                }
            }

        } else {
            mUser.isWanted = (byte) (calmeDor ? 0 : 1);
            if (mFABCalmeDor != null) {
                mFABCalmeDor.setChecked(!calmeDor);
            }
        }
    }

    @Override
    public void onChoice(int requestCode, String tag, String choice) {
        // Code 9 carries a complaint reason; the report event is sent only when the dispatcher
        // fragment accepts the choice.
        if (requestCode == 9) {
            Fragment fragment = getFragment();
            if (fragment instanceof ProfileDispatcherFragment) {
                ProfileDispatcherFragment pf = (ProfileDispatcherFragment) fragment;
                if (pf.onChooseComplaintReason(mUser.id, choice)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("reason", choice);
                    AnalyticsManager.sendEvent("Event::Profile::Report", params);
                }
            }
        }
    }

    @Override
    public void onGallery(Photo photo) {
        // When requestExternalStoragePermission(true) returns true, the photo is held for
        // onRequestPermissionsResult; otherwise it is passed to the fragment at once.
        if (requestExternalStoragePermission(true)) {
            mOnGalleryPhoto = photo;

        } else {
            Fragment fragment = getFragment();
            if (fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
                ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onGallery(photo);
            }
        }
    }

    @Override
    public void onCamera(Photo photo) {
        // The same deferral as onGallery, held in the camera slot, which the permission result
        // checks first.
        if (requestExternalStoragePermission(true)) {
            mOnCameraPhoto = photo;

        } else {
            Fragment fragment = getFragment();
            if (fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
                ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onCamera(photo);
            }
        }
    }

    @Override
    public void onDelete(Photo photo) {
        // Delete needs no storage permission, so it is passed straight to the fragment if the
        // fragment listens.
        Fragment fragment = getFragment();
        if (fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
            ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onDelete(photo);
        }
    }

    @Override
    public void onSetAvatar(Photo photo) {
        Fragment fragment = getFragment();
        if (fragment instanceof SelectImageDialogFragment.SelectImageDialogListener) {
            ((SelectImageDialogFragment.SelectImageDialogListener) fragment).onSetAvatar(photo);
        }
    }

    private void handleActionViewIntent(Intent intent) {
        Uri uri = intent.getData();
        // A missing or empty id, or one that Integer.parseInt rejects, adds no extra, so mUser
        // stays null and no FABs are built.
        if (uri != null) {
            // The calmedor scheme carries the id as the last path segment; other links carry it
            // in the "profile" query parameter. A non-numeric id is ignored and no user is set.
            String id = "calmedor".equals(uri.getScheme()) ? uri.getLastPathSegment() : uri.getQueryParameter("profile");
            if (!TextUtils.isEmpty(id)) {
                try {
                    // The user built here has only an id and age set.
                    SurfUser user = new SurfUser();
                    user.id = Integer.parseInt(id);
                    user.age = Integer.MIN_VALUE;
                    intent.putExtra(EXTRA_USER, user);
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    /**
     * Roles by example: chatId 7 or a map value of 55 gives open-chat, unchecked. A map value of
     * -1 gives the request role, checked, because an entry exists. No entry gives the request
     * role, unchecked.
     */
    private void updateFABCalmeDor() {
        if (mFABCalmeDor != null) {
            Integer state = WMApp.getTouchedUsers().get(mUser.id);
            LOGD("updateFABCalmeDor: chatId=" + mUser.chatId + ", state=" + state);
            if (mUser.chatId > 0 || (state != null && state >= 0)) {
                UIUtils.updateImageResource(mFABCalmeDor, R.drawable.browse_chat);
                mFABCalmeDor.setOnClickListener(mOnOpenChatClickListener);
                mFABCalmeDor.setChecked(false);

            } else {
                UIUtils.updateImageResource(mFABCalmeDor, R.drawable.wm_profile_checkable);
                mFABCalmeDor.setOnClickListener(mOnCalmeDorClickListener);
                mFABCalmeDor.setChecked(state != null);
            }
        }
    }

    /**
     * Mirrors the open-chat test: wanna-chat stays while id is above 1, there is no chatId and the
     * map entry is missing or negative; otherwise it fades out.
     */
    private void showOrHideFABWannaChat() {
        if (mFABWannaChat != null) {
            Integer state = WMApp.getTouchedUsers().get(mUser.id);
            boolean isNeedWC = (mUser.id > 1 && mUser.chatId <= 0 && (state == null || state < 0));
            LOGD("showOrHideFABWannaChat: isNeedWC = " + isNeedWC);
            if (isNeedWC) {
                LOGD("showOrHideFABWannaChat: user.id = " + mUser.id + ", chatId = " + mUser.chatId + ", state = " + state);
            }
            if (isNeedWC) {
                UIUtils.fadeIn(mFABWannaChat, true, true);
            } else {
                UIUtils.fadeOut(mFABWannaChat, true, true);
            }
        }
    }

    /**
     * Copies id, name and both avatar sizes from the current user, so it needs mUser to be
     * non-null.
     */
    private Chat createChat(int chatId) {
        Chat chat = new Chat();
        chat.id = chatId;
        chat.friendId = mUser.id;
        chat.friendAvatar = mUser.avatarSmall;
        chat.friendAvatarMedium = mUser.avatar;
        chat.friendName = mUser.name;
        return chat;
    }

    /**
     * Each visible button registers its tutorial. Calme-dor counts only while its R.id.imageResId
     * tag is the checkable drawable, which is its request role. The tutorial is shown if any
     * button registered and hidden if none did.
     */
    private void showOrHideTutorial() {
        boolean isNeedTutorial = false;
        if (mFABCalmeDor != null && mFABCalmeDor.getVisibility() == View.VISIBLE) {
            Integer resId = (Integer) mFABCalmeDor.getTag(R.id.imageResId);
            if (resId != null && resId == R.drawable.wm_profile_checkable) {
                prepareTutorialIfNeeded(1, mFABCalmeDor);
                isNeedTutorial = true;
            }
        }
        if (mFABWannaChat != null && mFABWannaChat.getVisibility() == View.VISIBLE) {
            prepareTutorialIfNeeded(16, mFABWannaChat);
            isNeedTutorial = true;
        }
        if (mFABGift != null && mFABGift.getVisibility() == View.VISIBLE) {
            prepareTutorialIfNeeded(32, mFABGift);
            isNeedTutorial = true;
        }

        if (isNeedTutorial) {
            showTutorialIfNeeded();

        } else {
            hideTutorialIfNeeded();
        }
    }

    /**
     * Every debug line in the class goes through here, so DEBUG alone turns them on or off.
     */
    private static void LOGD(@NonNull String message) {
        if (DEBUG) {
            LogUtils.LOGD(TAG, message);
        }
    }
}
