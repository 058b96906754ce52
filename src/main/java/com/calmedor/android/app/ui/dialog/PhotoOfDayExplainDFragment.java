/*
 * Explains the photo-of-the-day contest: it shows the user's own avatar, a countdown until the
 * current round ends and the bonus for each of the top three places. The hosting context must
 * implement Callbacks; when the countdown reaches zero the host is notified once and the dialog
 * dismisses itself five seconds later. The remaining time and a finished flag are saved across
 * recreation, so a restored dialog neither restarts the full countdown nor notifies the host a
 * second time.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class PhotoOfDayExplainDFragment extends NoTitleDialogFragment {
    private static final String ARG_TIME_LEFT = "time_left";
    private static final String STATE_TIME_LEFT = "state_time_left";
    /**
     * Key for mFinished, which must survive recreation so onTimerFinished does not repeat the host
     * callback.
     */
    private static final String STATE_FINISHED = "state_finished";

    private long mTimeLeft;
    private CountDownTimer mTimer;
    private TextView mTimeLeftView;
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private Callbacks mCallback;
    /**
     * True once the host has been told the timer ended.
     */
    private boolean mFinished;

    public static PhotoOfDayExplainDFragment getInstance(long timeLeft) {
        Bundle args = new Bundle();
        args.putLong(ARG_TIME_LEFT, timeLeft);
        PhotoOfDayExplainDFragment fragment = new PhotoOfDayExplainDFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement Callbacks fails fast here with a message naming it.
            mCallback = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement fragment's callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mTimeLeft = savedInstanceState.getLong(STATE_TIME_LEFT, 0);
            mFinished = savedInstanceState.getBoolean(STATE_FINISHED, false);
        } else {
            // Missing arguments mean 0 ms, which finishes immediately.
            mTimeLeft = getArguments() != null ? getArguments().getLong(ARG_TIME_LEFT, 0) : 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_photo_of_day_explain, container, false);

        // get time-left view
        mTimeLeftView = (TextView) view.findViewById(R.id.info);

        // own avatar
        UIUtils.setMyProfileAvatar((ImageView) view.findViewById(R.id.image_own_avatar),
            getResources().getDimensionPixelSize(R.dimen.ratings_photo_size));

        // Same countdown scheme as the time left: UTC formatting turns milliseconds into HH:mm:ss,
        // and each one-second tick updates the label and mTimeLeft.
        if (mTimeLeft > 0) {
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            mTimeLeftView.setText(sdf.format(mTimeLeft));

            mTimer = new CountDownTimer(mTimeLeft, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mTimeLeftView.setText(sdf.format(millisUntilFinished));
                    mTimeLeft = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    mTimeLeft = 0;
                    onTimerFinished();
                }
            }.start();
        } else {
            // Reached on a restored dialog whose timer already ran out; the callback is skipped
            // because mFinished is restored, but the delayed dismiss is scheduled again.
            onTimerFinished();
        }

        // place texts
        ((TextView) view.findViewById(R.id.txt_place1))
            .setText(getPlaceText(1, Config.DAY_PHOTO_BONUSES.get("1").intValue()));
        ((TextView) view.findViewById(R.id.txt_place2))
            .setText(getPlaceText(2, Config.DAY_PHOTO_BONUSES.get("2").intValue()));
        ((TextView) view.findViewById(R.id.txt_place3))
            .setText(getPlaceText(3, Config.DAY_PHOTO_BONUSES.get("3").intValue()));
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_TIME_LEFT, mTimeLeft);
        // Saves the live remaining time and whether the host was already notified.
        outState.putBoolean(STATE_FINISHED, mFinished);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stop ticks that would touch a destroyed view and keep onFinish from firing afterwards.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    private void onTimerFinished() {
        mTimeLeftView.setText(R.string.out_of_requests_available_now);
        // Notifies the host only on the first finish and only while attached.
        if (mCallback != null && !mFinished) {
            mCallback.onTimerFinished();
        }
        mFinished = true;

        // Auto-dismiss after 5000 ms; any throw from a late dismiss, such as after the state was
        // saved, is swallowed so it cannot crash the app.
        mTimeLeftView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dismiss();
                } catch (Throwable ignore) {
                    // ignore
                }
            }
        }, 5000);
    }

    /**
     * Builds "<place text> - <bonus>" with the first character red and the bonus digits yellow,
     * e.g. place 2 with bonus 150 colours the last three characters yellow.
     */
    private CharSequence getPlaceText(int place, int bonus) {
        final String text = getString(R.string.ratings_place, place);
        final String bonusText = String.valueOf(bonus);

        final SpannableString spannableString = new SpannableString(text + " - " + bonusText);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.red)),
            0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.yellow)),
            spannableString.length() - bonusText.length(), spannableString.length(),
            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return spannableString;
    }

    /**
     * Implemented by the hosting context to learn that the countdown has ended.
     */
    public interface Callbacks {
        void onTimerFinished();
    }


}
