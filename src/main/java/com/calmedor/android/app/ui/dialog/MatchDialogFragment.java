/*
 * Shows a match popup with the user's avatar, the other person's avatar and a beating heart
 * between them, above a message naming the other person. The Chat comes from the arguments set by
 * getInstance; it is read when the view is built and read again when the open-chat button passes
 * it to the host's onChat. The host must implement MatchDialogListener, checked in onAttach and
 * cleared in onDetach. On first creation only, a pre-draw listener slides the avatars in from the
 * sides and pops the heart in once the layout is measured.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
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

import com.facebook.appevents.AppEventsLogger;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Chat;
import com.calmedor.android.app.util.FlavorHelper;
import com.calmedor.android.app.util.UIUtils;

public class MatchDialogFragment extends NoTitleDialogFragment {

    /**
     * Argument key under which getInstance stores the Chat parcelable.
     */
    public static final String ARG_CHAT = "arg_chat";
    private ImageView mMyImage;
    private ImageView mUserImage;
    private View mProgressContainer;
    private MatchDialogListener mListener;

    /**
     * Keeps the Chat in the arguments so it survives recreation of the fragment; a null chat is
     * accepted, and onCreateView checks for it.
     */
    public static MatchDialogFragment getInstance(Chat chat) {

        MatchDialogFragment fragment = new MatchDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CHAT, chat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a Match event through the app-events logger each time the fragment is created,
        // unless FlavorHelper.isX() returns true.
        if (!FlavorHelper.isX()) {
            AppEventsLogger.newLogger(getContext()).logEvent("Match");
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mListener = (MatchDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MatchDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_match, container, false);
        mMyImage = ((ImageView) view.findViewById(R.id.riv_avatar));
        mUserImage = ((ImageView) view.findViewById(R.id.riv_avatar2));
        mProgressContainer = view.findViewById(R.id.progress_container);
        Resources r = getResources();
        int circleSize = r.getDimensionPixelSize(R.dimen.match_circle_size);
        // circleSize is the avatar size from resources; imageSize is 72 dp in pixels, e.g. 216 px
        // at density 3.0, and sizes the heart.
        final int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72F, r.getDisplayMetrics());


        Chat chat = getArguments().getParcelable(ARG_CHAT);
        String friendAvatar = null;
        // Prefers the medium avatar and falls back to the plain one; with no chat or both empty,
        // friendAvatar stays null and is passed on as is.
        if (chat != null) {
            if (!TextUtils.isEmpty(chat.friendAvatarMedium)) {
                friendAvatar = chat.friendAvatarMedium;
            } else if (!TextUtils.isEmpty(chat.friendAvatar)) {
                friendAvatar = chat.friendAvatar;
            }

        }

        Drawable drawableHeart = ContextCompat.getDrawable(getContext(), R.drawable.match_image);


        UIUtils.setupBeatProgress(mProgressContainer, drawableHeart, imageSize);
        UIUtils.setMyProfileAvatar(mMyImage, circleSize);
        UIUtils.setProfileAvatar(mUserImage, friendAvatar, circleSize);

        Button button = (Button) view.findViewById(R.id.button_open_chat);
        // Clears the text transformation, such as all-caps, only on devices below API 14.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setTransformationMethod(null);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Reads the chat from the arguments again instead of the local variable, which
                    // the listener cannot reach; a missing chat arrives as null.
                    mListener.onChat(getArguments().<Chat>getParcelable(ARG_CHAT));
                }
                safeDismiss();
            }
        });

        Button buttonLater = (Button) view.findViewById(R.id.button_later);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            buttonLater.setTransformationMethod(null);
        }
        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                safeDismiss();
            }
        });

        // friendName itself may be null; the isEmpty check below covers that as well as the empty
        // default.
        String name = "";
        if (chat != null) {
            name = chat.friendName;
        }

        String messageText = getString(R.string.match_message, name);
        SpannableString ss = new SpannableString(messageText);
        if (!TextUtils.isEmpty(name)) {
            // Colors the first occurrence of the name inside the formatted message red; e.g.
            // message Hi Ann! with name Ann gives start 3 and end 6.
            int start = ss.toString().indexOf(name);
            int end = start + name.length();
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.red)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        ((TextView) view.findViewById(R.id.text_message)).setText(ss);
        ((TextView) view.findViewById(R.id.text_title)).setText(R.string.match_title);
        // On restore the entrance animation is skipped and the views show in their final places.
        if (savedInstanceState == null) {
            final ViewTreeObserver observer = mUserImage.getViewTreeObserver();
            if (observer.isAlive()) {
                // Waits for the first pre-draw, when sizes are known, and removes itself so the
                // setup runs only once.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ViewTreeObserver viewTreeObserver = mUserImage.getViewTreeObserver();
                        if (viewTreeObserver.isAlive()) {
                            viewTreeObserver.removeOnPreDrawListener(this);
                        }

                        Resources resources = getResources();
                        int width = resources.getDisplayMetrics().widthPixels;
                        int circleSize = resources.getDimensionPixelSize(R.dimen.match_circle_size);
                        // Start offset for each avatar is half the free width plus the overlap;
                        // e.g. width 1080, circle 360 and overlap 40 give (1080 - 360) / 2 + 40 =
                        // 400 px.
                        int margin = (width - circleSize) / 2 + resources.getDimensionPixelSize(R.dimen.match_circle_overlap);
                        // Animate avatar
                        final int duration = resources.getInteger(android.R.integer.config_shortAnimTime);
                        // My avatar starts left and the other right, both sliding back to 0; the
                        // heart starts at zero scale and grows to full size after half the short
                        // animation time.
                        ViewCompat.setTranslationX(mMyImage, -margin);
                        ViewCompat.setTranslationX(mUserImage, margin);
                        ViewCompat.setScaleX(mProgressContainer, 0f);
                        ViewCompat.setScaleY(mProgressContainer, 0f);
                        ViewCompat.animate(mMyImage).translationX(0f);
                        ViewCompat.animate(mUserImage).translationX(0f);
                        ViewCompat.animate(mProgressContainer).setStartDelay(duration / 2).scaleX(1f).scaleY(1f);
                        // Returning true lets this first frame draw, already with the start
                        // offsets applied.
                        return true;
                    }
                });
            }
        }
        return view;
    }

    public interface MatchDialogListener {
        void onChat(Chat chat);
    }
}
