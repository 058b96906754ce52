/*
 * Shows the match dialog after a request is accepted: both avatars, a message with the other
 * user's name in red, and buttons to open the chat or close. The request user comes from
 * ARG_REQUEST in the arguments. The chat is supplied later through setChatId or setChat and is
 * kept across recreation under "state_chat". With a chat, the open button is shown and the close
 * button reads "later"; without one, only the close button shows, reading "OK". On first creation
 * the avatars slide in from the screen edges, and dismissing can finish the host activity when
 * ARG_IS_LAST_USER is set.
 */
package com.calmedor.android.app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.util.UIUtils;

public class AcceptRequestDialogFragment extends NoTitleDialogFragment {

    public static final String ARG_REQUEST = "arg_request";
    public static final String ARG_IS_LAST_USER = "arg_is_last_user";

    private ImageView mMyImage;
    private ImageView mUserImage;
    private View mProgressContainer;

    /**
     * Null until a chat id or chat is supplied; it sets the buttons' state both in onCreateView
     * and in the two setters.
     */
    private Chat mChat;

    private Button mCloseButton;
    private Button mOpenButton;

    private MatchDialogFragment.MatchDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores a chat set before recreation; onCreateView then reads it to set up the
            // buttons.
            mChat = savedInstanceState.getParcelable("state_chat");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener; any other host fails here with a
            // ClassCastException that names it.
            mListener = (MatchDialogFragment.MatchDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MatchDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_match, container, false);

        mMyImage = (ImageView) rootView.findViewById(R.id.riv_avatar);
        mUserImage = (ImageView) rootView.findViewById(R.id.riv_avatar2);
        mProgressContainer = rootView.findViewById(R.id.progress_container);

        Resources res = getResources();
        int circleSize = res.getDimensionPixelSize(R.dimen.match_circle_size);
        // 72 dp converted to pixels for the beat stamp, for example 144 px on a density-2 screen.
        int beatSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72,
                res.getDisplayMetrics());

        RequestUser user = getArguments().getParcelable(ARG_REQUEST);

        Drawable beat = ContextCompat.getDrawable(getContext(), R.drawable.browse_getmeet_stamp);

        UIUtils.setupBeatProgress(mProgressContainer, beat, beatSize);

        UIUtils.setMyProfileAvatar(mMyImage, circleSize);
        // When there is no request user, a null avatar is passed.
        UIUtils.setProfileAvatar(mUserImage, user != null ? user.avatar : null, circleSize);

        mOpenButton = (Button) rootView.findViewById(R.id.button_open_chat);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mOpenButton.setTransformationMethod(null);
        }
        mOpenButton.setVisibility(mChat != null ? View.VISIBLE : View.GONE);
        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat is passed on only while a listener is attached and a chat is set; the
                // dialog is dismissed either way.
                if (mListener != null && mChat != null) {
                    mListener.onChat(mChat);
                }
                safeDismiss();
            }
        });

        mCloseButton = (Button) rootView.findViewById(R.id.button_later);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mCloseButton.setTransformationMethod(null);
        }
        mCloseButton.setText(mChat != null ? R.string.button_later : R.string.button_ok);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                safeDismiss();
            }
        });


        String userName = "";
        if (user != null) {
            userName = user.name;
        }

        SpannableString messageText = new SpannableString(getString(R.string.requests_accept_match_text, userName));
        if (!TextUtils.isEmpty(userName)) {
            // Colors the first occurrence of the name in the formatted text, over its full length.
            int startFrom = messageText.toString().indexOf(userName);
            int finishAt = startFrom + userName.length();

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                    ContextCompat.getColor(getContext(), R.color.red));

            messageText.setSpan(colorSpan, startFrom, finishAt, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView messageView = (TextView) rootView.findViewById(R.id.text_message);
        messageView.setText(messageText);

        TextView titleView = (TextView) rootView.findViewById(R.id.text_title);
        titleView.setText(R.string.requests_accept_match_title);

        // Runs the entrance animation only on first creation, not when the dialog is restored.
        if (savedInstanceState == null) {
            final ViewTreeObserver vto = mUserImage.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself so the setup runs once, on the first draw after layout.
                        final ViewTreeObserver vto = mUserImage.getViewTreeObserver();
                        if (vto.isAlive()) {
                            vto.removeOnPreDrawListener(this);
                        }
                        Resources res = getResources();
                        final int width = res.getDisplayMetrics().widthPixels;

                        int size = res.getDimensionPixelSize(R.dimen.match_circle_size);

                        // Offset that places each avatar off its screen edge. With width 1080,
                        // circle 300 and overlap 40, dx is (1080 − 300) / 2 + 40 = 430 px: left
                        // for my avatar, right for the user's.
                        final int dx = (width - size) / 2 + res.getDimensionPixelSize(R.dimen.match_circle_overlap);
                        int duration = res.getInteger(android.R.integer.config_shortAnimTime);

                        ViewCompat.setTranslationX(mMyImage, -dx);
                        ViewCompat.setTranslationX(mUserImage, dx);
                        ViewCompat.setScaleX(mProgressContainer, 0);
                        ViewCompat.setScaleY(mProgressContainer, 0);

                        ViewCompat.animate(mMyImage).translationX(0);
                        ViewCompat.animate(mUserImage).translationX(0);
                        // The avatars slide back to their laid-out positions. The progress stamp
                        // grows from zero, starting after half the short animation time.
                        ViewCompat.animate(mProgressContainer).setStartDelay(duration / 2).scaleX(1).scaleY(1);

                        return true;
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved without a chat, so after restore mChat stays null.
        if (mChat != null) {
            outState.putParcelable("state_chat", mChat);
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the fragment holds no reference to the old host.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        Activity activity = getActivity();
        // With ARG_IS_LAST_USER true, dismissing also finishes the host activity, but only while
        // the fragment is still added.
        if (isAdded() && activity != null && getArguments().getBoolean(ARG_IS_LAST_USER, false)) {
            activity.finish();
        }
        super.onDismiss(dialog);
    }

    /**
     * Builds a chat from the request user when the id is positive and the user is present;
     * otherwise clears it. The buttons are updated if the view already exists; if not,
     * onCreateView reads the state later.
     */
    public void setChatId(int chatId) {

        RequestUser user = getArguments().getParcelable(ARG_REQUEST);
        if (chatId > 0 && user != null) {
            mChat = new Chat();
            mChat.id = chatId;
            mChat.friendId = user.id;
            mChat.friendName = user.name;
            mChat.friendAvatar = user.avatarSmall;
            mChat.friendAvatarMedium = user.avatar;
            mChat.isBlocked = 0;

        } else {
            mChat = null;
        }
        if (mCloseButton != null) {
            mCloseButton.setText(mChat != null ? R.string.button_later : R.string.button_ok);
        }
        if (mOpenButton != null) {
            mOpenButton.setVisibility(mChat != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same button update as setChatId, but takes a ready-made chat; null clears it.
     */
    public void setChat(Chat chat) {
        if (chat != null) {
            mChat = chat;

        } else {
            mChat = null;
        }
        if (mCloseButton != null) {
            mCloseButton.setText(mChat != null ? R.string.button_later : R.string.button_ok);
        }
        if (mOpenButton != null) {
            mOpenButton.setVisibility(mChat != null ? View.VISIBLE : View.GONE);
        }
    }
}
