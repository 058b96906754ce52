/*
 * Shows a three-page overlay tutorial inside the activity's content root and closes itself after
 * the last page. One click listener sits on both the action view and the content root and drives
 * showNextStep. That method drops the previous page, advances mStep and inflates the next layout,
 * using applyFormattedText for the highlighted wording. Until the tutorial is marked seen in
 * persistent preferences, each page hides the action view for two seconds and back presses are
 * swallowed. The seen flag is written when the third page's delay runs out, or by
 * setPassedIfNeeded.
 */
package com.calmedor.android.app.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.util.PrefUtils;
import com.yandex.metrica.YandexMetrica;

import java.util.Arrays;

public class CalmeDorTutorialActivity extends AppCompatActivity {

    /**
     * Index of the page on screen: 0 is the swipe page, 1 the match page and 2 the chat page.
     * Reaching 3 finishes the activity, and the value is saved and restored across recreation.
     */
    private int mStep;
    /**
     * Content root: child 0 is the activity's own layout, and any later child is the page inflated
     * by showNextStep.
     */
    private ViewGroup mContent;
    private View mActionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calmedor_tutorial_dialog);

        // Shared by the action view and the whole content root, so a tap anywhere advances. Taps
        // are dropped while finishing or while the action view is hidden during its two-second
        // delay, so a page cannot be skipped before it unlocks.
        final View.OnClickListener mActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing() || mActionView.getVisibility() != View.VISIBLE) {
                    return;
                }
                showNextStep();
            }
        };
        mActionView = findViewById(R.id.action);
        mActionView.setOnClickListener(mActionClickListener);

        mContent = (ViewGroup) findViewById(android.R.id.content);
        mContent.setLayoutTransition(new LayoutTransition());
        mContent.setOnClickListener(mActionClickListener);

        if (savedInstanceState == null) {
            mStep = 0;
        } else {
            mStep = savedInstanceState.getInt("state_step", 0);
        }

        // Stepped back by one because showNextStep increments first. A restored step of 1 becomes
        // 0 and page 1 is shown again; a fresh start shows page 0.
        mStep -= 1;
        showNextStep();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WMApp.getApp().setCurrentActivity(this);
        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        final Window w = getWindow();
        if (w != null) {
            // Dims the content behind this window by 0.85.
            w.setDimAmount(0.85f);
        }
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state_step", mStep);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until the tutorial has been marked seen, so it cannot be dismissed
        // before the pages have been gone through.
        if (isSeen(this)) {
            super.onBackPressed();
        }
    }

    public static void setPassedIfNeeded(Context context) {
        // Marks the tutorial seen only when TutorialActivity reports a progress equal to 63; any
        // other value leaves the flag unchanged.
        if (TutorialActivity.getTutorialProgress(context) == 63) {
            PrefUtils.getPersistentPreferences(context)
                    .edit().putBoolean("seen_wanna_meet_tutorial", true).apply();
        }
    }

    public static boolean isSeen(@NonNull Context context) {
        return PrefUtils.getPersistentPreferences(context).getBoolean("seen_wanna_meet_tutorial", false);
    }

    // Highlights the parts of the string enclosed in curly braces and strips the braces
    private void applyFormattedText(final TextView tv, final int resourceId) {
        final String string = getString(resourceId);
        // Holds start/end pairs measured in the brace-free text; it grows by two slots for each
        // pair found.
        int[] chunks = new int[0];
        int offset = 0;
        int index = 0;
        do {
            index = string.indexOf('{', index);
            if (index != -1) {
                final int closeBracketIndex = string.indexOf('}', index);
                if (closeBracketIndex > index) {
                    if (offset == chunks.length) {
                        chunks = Arrays.copyOf(chunks, offset + 2);
                    }
                    // Java evaluates the array slot, and with it offset++, before the right-hand
                    // side, so the subtraction already counts the braces removed before this
                    // point. For "a{bc}d" the start is 1 - 1 + 1 = 1 and the end is 4 - 2 + 1 = 3,
                    // which covers "bc" in "abcd".
                    chunks[offset++] = index - offset + 1;
                    chunks[offset++] = closeBracketIndex - offset + 1;
                    // The search resumes from the closing brace, so the next pair is looked for
                    // after it.
                    index = closeBracketIndex;
                }
            }
        } while (index != -1);

        // Braces are stripped to give the text that the stored offsets refer to.
        final String text = string.replace("{", "").replace("}", "");
        if (chunks.length > 0) {
            final SpannableString tvString = new SpannableString(text);
            for (offset = 0; offset < chunks.length; offset += 2) {
                tvString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red)), chunks[offset], chunks[offset + 1], 0);
                // Lollipop and later get the medium sans-serif family; older releases fall back to
                // a bold style span.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvString.setSpan(new TypefaceSpan("sans-serif-medium"), chunks[offset], chunks[offset + 1], 0);
                } else {
                    tvString.setSpan(new StyleSpan(Typeface.BOLD), chunks[offset], chunks[offset + 1], 0);
                }
            }
            tv.setText(tvString);
        } else {
            tv.setText(text);
        }
    }

    private void showNextStep() {
        final int childrenCount = mContent.getChildCount();
        // Removes the previous page but keeps child 0, the activity layout holding the action
        // view; the layout transition animates the swap.
        if (mContent.getChildCount() > 1) {
            mContent.removeViews(1, childrenCount - 1);
        }
        mStep++;
        if (mStep >= 3) {
            finish();
            return;
        }
        // Before the seen flag is set, each page locks the action for 2000 ms. The flag is written
        // only when that delay completes on the chat page, so leaving earlier leaves the tutorial
        // unseen.
        if (!isSeen(this)) {
            mActionView.setVisibility(View.INVISIBLE);
            mActionView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mActionView.setVisibility(View.VISIBLE);
                    if (mStep >= 2) {
                        PrefUtils.getPersistentPreferences(mActionView.getContext())
                                .edit().putBoolean("seen_wanna_meet_tutorial", true).apply();
                    }
                }
            }, 2000);
        }

        final LayoutInflater li = getLayoutInflater();
        switch (mStep) {
        case 1:
            li.inflate(R.layout.layout_calmedor_tutorial_match, mContent, true);
            applyFormattedText((TextView) findViewById(R.id.text), R.string.browse_tutorial_wanna_meet_match);
            // Starts the image's drawable only when it is Animatable.
            Drawable drawable = ((ImageView) findViewById(R.id.image)).getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
            break;
        case 2:
            li.inflate(R.layout.layout_calmedor_tutorial_chat, mContent, true);
            applyFormattedText((TextView) findViewById(R.id.text), R.string.browse_tutorial_wanna_meet_chat);
            drawable = ((ImageView) findViewById(R.id.image)).getDrawable();
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
            break;
        // Step 0 shows the swipe page with two texts and a card image that Picasso loads resized
        // to the dimension resources. The image is center-cropped, shown without a fade and loaded
        // at high priority.
        default:
            li.inflate(R.layout.layout_calmedor_tutorial_like, mContent, true);
            applyFormattedText((TextView) findViewById(R.id.text), R.string.browse_tutorial_wanna_meet_swipe);
            applyFormattedText((TextView) findViewById(R.id.text2), R.string.browse_tutorial_wanna_meet_click);
            ImageView v = (ImageView) findViewById(R.id.image);
            Picasso.with(this).load(R.drawable.card_group)
                    .resizeDimen(R.dimen.browse_tutorial_cards_width, R.dimen.browse_tutorial_cards_height)
                    .centerCrop().noFade().priority(Picasso.Priority.HIGH).into(v);
            break;
        }
    }
}
