/*
 * Shows a confirmation dialog for rejecting a request from the user stored as a parcelable under
 * ARG_REQUEST, and reports the choice to the hosting context through RejectRequestDialogListener.
 * onAttach binds the listener and onDetach clears it. onCreateView fills the avatar, shows the
 * user's name in red inside the message, wires the reject and cancel buttons, and on first
 * creation slides the avatar and icon in from opposite screen edges. Both button handlers read the
 * user from the arguments again at click time, and both end by dismissing the dialog.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.RequestUser;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

public class RejectRequestDialogFragment extends NoTitleDialogFragment {

    public static final String ARG_REQUEST = "arg_request";

    private RejectRequestDialogListener mListener;

    private ImageView mUserImage;
    private ImageView mIconImage;

    public RejectRequestDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement the listener; the cast fails at attach time and is
            // rethrown with a message naming the host.
            mListener = (RejectRequestDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RejectRequestDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click after detach cannot reach a host that is gone; both click handlers
        // check for null before calling it.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_reject_request, container, false);

        mUserImage = (ImageView) v.findViewById(R.id.riv_avatar);
        mIconImage = (ImageView) v.findViewById(R.id.iv_icon);

        // Null when the arguments hold no request; the code below then falls back to an empty
        // avatar URL and an empty name.
        RequestUser user = getArguments().getParcelable(ARG_REQUEST);

        Resources res = getResources();
        int photoSize = res.getDimensionPixelSize(R.dimen.match_circle_size);
        // The icon padding is a sixth of the circle size, e.g. a 120 px circle gives 20 px of
        // padding on every side.
        int padding = photoSize / 6;

        UIUtils.setProfileAvatar(mUserImage, user != null ? user.avatar : "", photoSize);
        mIconImage.setPadding(padding, padding, padding, padding);

        Button rejectButton = (Button) v.findViewById(R.id.button_reject);
        // drop the text transformation below Android 4.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rejectButton.setTransformationMethod(null);
        }
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks that arrive while the fragment is not resumed are dropped, and the dialog
                // stays open.
                if (!isResumed()) return;
                RequestUser user = getArguments().getParcelable(ARG_REQUEST);
                LogUtils.dt("Reject Dialog", "onReject: mListener = "
                        + mListener + ", user = " + user);
                if (user != null) {
                    // With no connection only a toast is shown and the dialog stays open; the
                    // listener is not told, so the user can try again.
                    if (!HelpUtils.isOnline(view.getContext())) {
                        Toast.makeText(view.getContext(),
                                R.string.dialog_no_connection_message,
                                Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    if (mListener != null) {
                        mListener.onReject(user);
                    }
                }
                // Reached after the listener was called, or directly when the user is null, in
                // which case the dialog closes without notifying anyone.
                safeDismiss();
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.button_cancel);
        // drop the text transformation below Android 4.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            cancelButton.setTransformationMethod(null);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isResumed()) return;
                RequestUser user = getArguments().getParcelable(ARG_REQUEST);
                LogUtils.dt("Reject Dialog", "onCancel: mListener = "
                        + mListener + ", user = " + user);
                // Unlike reject, cancel needs no connection check and dismisses whether or not the
                // listener was reached.
                if (user != null && mListener != null) {
                    mListener.onCancel(user);
                }
                safeDismiss();
            }
        });

        String name = "";
        if (user != null) {
            name = user.name;
        }

        SpannableString sb = new SpannableString(getString(R.string.requests_reject_match_text, name));
        // The span is only set when there is a name; an empty name would match at index 0 with
        // zero length.
        if (!TextUtils.isEmpty(name)) {
            // indexOf gives the first place the name appears in the formatted text; e.g. for a
            // message "Reject Ann?" the span covers indices 7 to 10.
            int nameTextIndex = sb.toString().indexOf(name);
            int nameTextEndIndex = nameTextIndex + name.length();

            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.red)),
                    nameTextIndex,
                    nameTextEndIndex,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView textView = (TextView) v.findViewById(R.id.text_message);
        textView.setText(sb);

        // The slide-in runs only on first creation; after a restore the images stay where the
        // layout places them.
        if (savedInstanceState == null) {
            final ViewTreeObserver vto = mUserImage.getViewTreeObserver();
            if (vto.isAlive()) {
                // A pre-draw listener runs once layout is done but before the frame is drawn, so
                // the off-screen offsets are in place before anything is visible.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        final ViewTreeObserver vto = mUserImage.getViewTreeObserver();
                        if (vto.isAlive()) {
                            // The listener removes itself so the animation starts once; otherwise
                            // every redraw would reset the offsets.
                            vto.removeOnPreDrawListener(this);
                        }

                        Resources res = getResources();
                        final int containerWidth = res.getDisplayMetrics().widthPixels;
                        final int avatarOverlap = res.getDimensionPixelSize(R.dimen.match_circle_overlap);

                        // The division is done on ints before the float conversion; e.g. a 1080 px
                        // screen and 40 px overlap give 560, moving each image past its screen
                        // edge.
                        final float maxHorizontalTranslate = (containerWidth + avatarOverlap) / 2;

                        // slide the avatar and the icon in from opposite sides
                        ViewCompat.setTranslationX(mUserImage, -maxHorizontalTranslate);
                        ViewCompat.setTranslationX(mIconImage, maxHorizontalTranslate);

                        ViewCompat.animate(mUserImage).translationX(0);
                        ViewCompat.animate(mIconImage).translationX(0);

                        // Returning true lets this frame draw, already with the offsets applied.
                        return true;
                    }
                });
            }
        }

        return v;
    }

    /**
     * RequestUser values are passed to both methods, so RequestUser must be assignable to
     * SurfUser.
     */
    public interface RejectRequestDialogListener {
        void onReject(SurfUser user);
        void onCancel(SurfUser user);
    }

}
