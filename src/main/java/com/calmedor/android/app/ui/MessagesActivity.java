/*
 * Hosts chats in a sliding two-pane layout, with a chat list on the left and one friend's message
 * list on the right. Selecting a chat calls onChatListItemSelected, which records the friend id in
 * mCurrentUserId, updates the pane title and tells the message fragment which chat to show. Title
 * and subtitle updates from the message side are applied only when they carry the current friend
 * id. Dialog, choice and broadcast callbacks arriving at the activity are forwarded to whichever
 * pane handles them.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.ui.dialog.ChoiceDFragment;
import com.calmedor.android.app.ui.dialog.PromoDialogFragment;
import com.calmedor.android.app.util.AnalyticsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MessagesActivity extends SlidingPaneActivity implements ChatListFragment.Callbacks,
        MessageListFragment.Callbacks, ChoiceDFragment.OnChoiceListener, PromoDialogFragment.Callbacks {

    private static final String TAG = "MessagesActivity";

    private static final String STATE_USER_ID = "state_user_id";

    /**
     * Friend id of the chat shown in the right pane, or -1 when none; it is saved across
     * recreation.
     */
    private int mCurrentUserId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent, so a restored activity ignores any chat
        // extra.
        if (savedInstanceState != null) {
            mCurrentUserId = savedInstanceState.getInt(STATE_USER_ID, -1);
        } else if (getIntent().hasExtra(EXTRA_CHAT)) {
            Chat chat = getIntent().getParcelableExtra(EXTRA_CHAT);
            // The extra is removed once read, so the chat it names is applied only on first
            // creation.
            getIntent().removeExtra(EXTRA_CHAT);

            if (chat != null) {
                mCurrentUserId = chat.friendId;

                setPaneTitle(chat.friendName);
                setPaneSubtitle(null);

                // Closing the sliding pane brings the chosen chat's messages over the list.
                getSlidingLayout().closePane();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle arguments) {
        super.onPostCreate(arguments);

        // A left pane as wide as its parent means only one pane fits, so list items are not left
        // activated. In side-by-side layouts the chosen chat stays highlighted.
        if (findViewById(R.id.left_pane).getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
            ((ChatListFragment) getLeftPane()).setActivateOnItemClick(false);
        } else {
            ((ChatListFragment) getLeftPane()).setActivateOnItemClick(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_USER_ID, mCurrentUserId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getContentViewResId() {
        // The layout depends on whether this screen is a nav drawer item.
        return isNavDrawerItem() ? R.layout.activity_messages : R.layout.activity_messages_wo_menu;
    }

    @Override
    protected Fragment onCreateLeftPane() {
        return new ChatListFragment();
    }

    @Override
    protected Fragment onCreateRightPane(Bundle arguments) {
        Fragment fragment = new MessageListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected boolean shouldOverrideTransitionBack() {
        // Screens opened from the nav drawer keep the default back transition.
        return !isNavDrawerItem() && super.shouldOverrideTransitionBack();
    }

    @Override
    protected int getSelfNavDrawerItem() {
        if (isNavDrawerItem()) {
            return 2;
        } else {
            return super.getSelfNavDrawerItem();
        }
    }

    @Override
    protected void onPanelOpened() {
        // Opening the pane reveals the chat list, so the keyboard for the message input is hidden;
        // the drawer opening below does the same.
        super.onPanelOpened();
        MessageListFragment fragment = (MessageListFragment) getRightPane();
        if (fragment != null) {
            fragment.hideSoftInput();
        }
    }

    @Override
    protected void onNavDrawerStateChanged(boolean isOpened, boolean isAnimate) {
        super.onNavDrawerStateChanged(isOpened, isAnimate);

        if (isOpened) {
            MessageListFragment fragment = (MessageListFragment) getRightPane();
            if (fragment != null) {
                fragment.hideSoftInput();
            }
        }
    }

    @Override
    protected Collection<String> getBroadcastActions() {
        // Block and unblock events arrive as global broadcasts, while the list's own events come
        // as local ones.
        ArrayList<String> actions = new ArrayList<>();
        actions.add(WMApp.ACTION_USER_BLOCKED);
        actions.add(WMApp.ACTION_USER_UNBLOCKED);
        return actions;
    }

    @Override
    protected Collection<String> getLocalBroadcastActions() {
        // Local broadcast actions are whatever the chat list fragment declares, and
        // onReceiveLocalBroadcast hands those broadcasts back to it.
        Fragment fragment = getLeftPane();
        if (fragment instanceof BaseFragment) {
            return ((BaseFragment) fragment).getLocalBroadcastActions();
        } else {
            return super.getLocalBroadcastActions();
        }
    }

    @Override
    protected void onReceiveBroadcast(Context context, Intent intent) {
        super.onReceiveBroadcast(context, intent);

        String action = intent.getAction();

        if (WMApp.ACTION_USER_BLOCKED.equals(action)) {
            Fragment fragment = getRightPane();
            if (fragment != null && fragment instanceof MessageListFragment) {
                MessageListFragment messageListFragment = (MessageListFragment) fragment;
                // The blocked user's id comes from the intent, or 0 if absent; unblocking passes 0
                // as the id.
                int userId = intent.getIntExtra(WMApp.EXTRA_USER_ID, 0);
                messageListFragment.handleIsBlockedStatus(true, userId);
            }
        } else if (WMApp.ACTION_USER_UNBLOCKED.equals(action)) {
            Fragment fragment = getRightPane();
            if (fragment != null && fragment instanceof MessageListFragment) {
                MessageListFragment messageListFragment = (MessageListFragment) fragment;
                messageListFragment.handleIsBlockedStatus(false, 0);
            }
        }
    }

    @Override
    protected void onReceiveLocalBroadcast(Context context, Intent intent) {
        super.onReceiveLocalBroadcast(context, intent);

        Fragment fragment = getLeftPane();
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onReceiveLocalBroadcast(context, intent);
        }
    }

    @Override
    public void onChatListItemSelected(Chat chat, boolean isOpenSlidePane) {
        // A null chat means nothing is selected. The id becomes -1, the title falls back to the
        // activity title and the pane opens to show the list.
        mCurrentUserId = chat != null ? chat.friendId : -1;

        if (chat != null) {
            setPaneTitle(chat.friendName);
        } else {
            setPaneTitle(getTitle());
        }
        setPaneSubtitle(null);

        if (chat != null) {
            // With a chat, the pane closes only when the caller asks for it.
            if (isOpenSlidePane) {
                getSlidingLayout().closePane();
            }
        } else {
            getSlidingLayout().openPane();
        }

        MessageListFragment fragment = (MessageListFragment) getRightPane();

        // The message fragment is told about every selection change, including a null chat.
        fragment.invalidateMessages(chat);

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onUpdateTitle(int userId, CharSequence title) {
        // Updates for any other friend id are dropped, so a late update from a previous chat
        // cannot overwrite the current title.
        if (mCurrentUserId == userId) {
            setPaneTitle(title);
        }
    }

    @Override
    public void onUpdateSubtitle(int userId, CharSequence subtitle) {
        if (mCurrentUserId == userId) {
            setPaneSubtitle(subtitle);
        }
    }

    @Override
    public void onChoice(int chooserId, String tag, String reason) {
        switch (chooserId) {
            // Only chooser 9 is handled. Its reason goes to the message fragment, and the report
            // event is sent to analytics only when that fragment returns true.
            case 9:
                Fragment fragment = getRightPane();
                if (fragment instanceof MessageListFragment) {
                    MessageListFragment messageListFragment = (MessageListFragment) fragment;
                    if (messageListFragment.onChooseComplaintReason(reason)) {
                        Map<String, Object> params = new HashMap<>();
                        params.put("reason", reason);
                        AnalyticsManager.sendEvent("Event::Chat::Report", params);
                    }
                }
                break;
        }
    }

    @Override
    public void onConfirm(int dialogId) {
        // For dialog 3, confirm and cancel go to the chat list's clear handlers before the base
        // class sees them.
        if (dialogId == 3) {
            ((ChatListFragment) getLeftPane()).onConfirmClear();
        }

        super.onConfirm(dialogId);
    }

    @Override
    public void onCancel(int dialogId) {
        if (dialogId == 3) {
            ((ChatListFragment) getLeftPane()).onCancelClear();
        }

        super.onCancel(dialogId);
    }

    @Override
    public void onPromoClick() {
        // The promo opens the sticker market, sliding in from the right.
        startActivity(new Intent(this, StickerMarketActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Package-private pass-through to the chat list fragment's method of the same name.
     */
    void setContextChatIdToActivatedChatId() {
        ((ChatListFragment) getLeftPane()).setContextChatIdToActivatedChatId();
    }

}
