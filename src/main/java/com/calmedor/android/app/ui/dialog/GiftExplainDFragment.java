/*
 * Runs a four-page explanation dialog. ExplainPagerAdapter builds each page's icon and message. A
 * page transformer keeps the pages stacked in place and animates the icon and text instead of
 * sliding whole pages. A page-change listener on the CirclePageIndicator swaps the two titles,
 * recolours the indicator and action button, and switches the button between next and close.
 * mPosition is shared state: it is set on each selection, read by the next button, saved with the
 * instance state and restored at the end of onCreateView. That restore runs after the adapter and
 * listener are wired, so the restored page gets its titles and colours.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.animation.DrawableColorAnimator;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;
import com.calmedor.android.app.util.LogUtils;

public class GiftExplainDFragment extends NoTitleDialogFragment {

    /**
     * Caches a page's views. It is stored as the page view's tag so the transformer can reach the
     * icon and text without searching again.
     */
    private static final class ViewHolder {

        final TextView text;

        final ImageView icon;

        ViewHolder(View itemView) {
            text = (TextView) itemView.findViewById(R.id.txt_message);
            icon = (ImageView) itemView.findViewById(R.id.img_icon);
        }
    }

    private static class ExplainPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The four pages must agree with the last-page check (position 3) in the selection
            // listener and with the off-screen limit of 4.
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final Context context = container.getContext();

            final View parentView = LayoutInflater.from(context)
                    .inflate(R.layout.item_gift_explain, container, false);
            final ViewHolder holder = new ViewHolder(parentView);
            parentView.setTag(holder);

            /*
             * Bind views
             */
            @ColorInt int color;
            SpannableString ss;
            switch (position) {
                // Covers position 0 and any unexpected position: blue-tinted open-gift icon.
                default:
                    ss = new SpannableString(context.getString(R.string.gifts_explain_message_0));
                    holder.icon.setImageResource(R.drawable.ic_open_gift);
                    color = ContextCompat.getColor(context, R.color.blue);
                    holder.icon.setColorFilter(color);
                    break;
                case 1:
                    // The message may hold a {...} placeholder. With "Get {x} stars", start is 4
                    // and end is 6. With the drawable loaded, the text becomes "Get " + " " + "
                    // stars", and an image span replaces the single space at index 4. Without it,
                    // the text becomes "Get x stars", and a colour span covers 4 to 5 (end - 1),
                    // which is exactly the inner text once '{' is removed.
                    final String message = context.getString(R.string.gifts_explain_message_1);
                    int start = message.indexOf('{');
                    // With no '{', end is -1 and fails end > start. A '{' with no later '}' also
                    // gives -1, so both cases fall back to the plain message.
                    final int end = start >= 0 ? message.indexOf('}', start) : -1;
                    if (end > start) {

                        color = ContextCompat.getColor(context, R.color.yellow);

                        // Load vector drawable
                        final VectorDrawableCompat d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_star_premium, context.getTheme());
                        if (d != null) {
                            // The star is 1.2 times the text size, for example 48px for 40px text.
                            final int size = (int) (holder.text.getTextSize() * 1.2f);
                            // Mutating first keeps the tint from reaching other drawables that
                            // share the same resource state.
                            d.mutate();
                            d.setTint(color);
                            d.setBounds(0, 0, size, size);

                            ss = new SpannableString(message.substring(0, start) + " " + message.substring(end + 1, message.length()));
                            ImageSpan span = new ImageSpan(d);
                            ss.setSpan(span, start, start + 1, 0);
                        } else {

                            ss = new SpannableString(message.substring(0, start) + message.substring(start + 1, end) + message.substring(end + 1, message.length()));
                            ForegroundColorSpan fgColorSpan = new ForegroundColorSpan(color);
                            ss.setSpan(fgColorSpan, start, end - 1, 0);
                        }
                    } else {
                        ss = new SpannableString(message);
                    }
                    // This page's icon is animatable and has no colour filter; the page
                    // transformer starts and stops its animation.
                    holder.icon.setImageResource(R.drawable.animated_gift_explain_2);
                    break;
                case 2:
                    ss = new SpannableString(context.getString(R.string.gifts_explain_message_2));
                    holder.icon.setImageResource(R.drawable.ic_open_mail);
                    color = ContextCompat.getColor(context, R.color.yellow);
                    holder.icon.setColorFilter(color);
                    break;
                case 3:
                    ss = new SpannableString(context.getString(R.string.gifts_explain_message_3));
                    holder.icon.setImageResource(R.drawable.ic_chat_bubble);
                    color = ContextCompat.getColor(context, R.color.yellow);
                    holder.icon.setColorFilter(color);
                    break;
            }
            holder.text.setText(ss);

            // Added at index 0 of the container's children and returned as the page key that
            // isViewFromObject compares by identity.
            container.addView(parentView, 0);

            return parentView;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes a data-set change rebuild all pages.
            return POSITION_NONE;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {

            // The adapter saves nothing; the fragment keeps the current page itself in mPosition.
            return null;
        }
    }

    private ViewPager mViewPager;

    private CirclePageIndicator mCircleIndicator;

    private TextView mTitleView;

    private TextView mTitleView2;

    private Button mActionView;

    /**
     * Current page, updated on selection, advanced by the next button and saved across recreation.
     */
    private int mPosition;

    /**
     * Created on the first selection and reused afterwards; it pushes each intermediate colour
     * into the indicator fill.
     */
    private DrawableColorAnimator mColorAnimator;

    public GiftExplainDFragment() {
        //no-op
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gift_explain, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mCircleIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        mActionView = (Button) view.findViewById(R.id.btn_action);
        mTitleView = (TextView) view.findViewById(R.id.text);
        mTitleView2 = (TextView) view.findViewById(R.id.text2);

        final PagerAdapter pa = new ExplainPagerAdapter();
        // A limit of 4 keeps all pages alive (three besides the current one), so every page has
        // its tag holder when transformed.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(pa);

        // Passing true reverses the drawing order of the pages.
        mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float v) {
                final float width = view.getWidth();
                // v is the page offset in page widths. Translating by -width*v cancels the pager's
                // own scroll, so pages stay stacked. For a 400px page at v = 0.5, the page moves
                // by -200.
                final float transX = width * v;

                // Pages one width or more away are hidden, leaving only the current and the
                // incoming page drawn.
                view.setVisibility(v <= -1f || v >= 1f ? View.INVISIBLE : View.VISIBLE);
                if (v == -1f) {
                    view.setTranslationX(-width);
                } else {
                    view.setTranslationX(-transX);
                }

                final ViewHolder holder = (ViewHolder) view.getTag();
                final float dim = holder.icon.getWidth();
                // The icon fades and turns as its page leaves the centre; at v = 0.5 the alpha is
                // 0.5 and the rotation is -15 degrees.
                final float alpha = 1f - Math.abs(v);
                holder.icon.setPivotX(dim * 0.5f);
                holder.icon.setPivotY(dim * 0.5f);
                holder.icon.setRotation(-30F * v);
                holder.icon.setAlpha(v < -1f || v > 1f ? 0f : alpha);

                // The text gets the opposite offset to its page, so the message still slides while
                // the icon stays put.
                holder.text.setTranslationX(transX);

                Drawable drawable = holder.icon.getDrawable();
                if (drawable instanceof Animatable) {
                    Animatable animatable = (Animatable) drawable;
                    LogUtils.dt("Animatable", "transformPage: position=" + v);
                    // The animation runs only while its page sits exactly centred (v equals 0) and
                    // is stopped at any other offset.
                    if (v != 0f) {
                        if (animatable.isRunning()) {
                            LogUtils.dt("Animatable", "transformPage: stop animation");
                            animatable.stop();
                        }
                    } else {
                        if (!animatable.isRunning()) {
                            LogUtils.dt("Animatable", "transformPage: start animation");
                            animatable.start();
                        }
                    }
                }
            }
        });
        mCircleIndicator.setViewPager(mViewPager);

        // The listener is registered on the indicator, not on the pager directly.
        mCircleIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            // These fields are resolved once, when the listener is created, which needs the
            // fragment attached to a context.
            final int blue = ContextCompat.getColor(getContext(), R.color.blue);
            final int yellow = ContextCompat.getColor(getContext(), R.color.yellow);

            final int translation = getResources().getDimensionPixelOffset(R.dimen.gift_explain_width);

            final Drawable btnBlue = ContextCompat.getDrawable(getContext(), R.drawable.dialog_btn_blue);
            final Drawable btnYellow = ContextCompat.getDrawable(getContext(), R.drawable.dialog_btn_yellow);

            final View.OnClickListener nextListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Advances one page with smooth scrolling; mPosition then changes through
                    // onPageSelected.
                    mViewPager.setCurrentItem(mPosition + 1, true);
                }
            };

            final View.OnClickListener closeListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    safeDismiss();
                }
            };

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                if (mColorAnimator == null) {
                    mColorAnimator = new DrawableColorAnimator() {
                        @Override
                        protected void onColorChanged(int color) {
                            if (mCircleIndicator != null) {
                                mCircleIndicator.setFillColor(color);
                            }
                        }
                    };
                }

                // Page 0 shows the first title with blue colours. Pages 1 to 3 show the second
                // title, moved into place, with yellow, while the first title is pushed off by the
                // same distance.
                if (position == 0) {
                    mTitleView.setTranslationX(0);
                    mTitleView2.setTranslationX(translation);
                    mCircleIndicator.setFillColor(blue);
                    mColorAnimator.animate(mActionView, btnBlue);
                } else {
                    mTitleView.setTranslationX(-translation);
                    mTitleView2.setTranslationX(0);
                    mCircleIndicator.setFillColor(yellow);
                    mColorAnimator.animate(mActionView, btnYellow);
                }

                // Only the last page turns the button into a closing ok; every other page
                // advances.
                if (position == 3) {
                    mActionView.setText(R.string.button_ok);
                    mActionView.setOnClickListener(closeListener);
                } else {
                    mActionView.setText(R.string.button_next);
                    mActionView.setOnClickListener(nextListener);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While dragging away from page 0, both titles follow the finger; at a 100px
                // offset the first is at -100 and the second at translation - 100.
                if (position == 0) {
                    mTitleView.setTranslationX(-positionOffsetPixels);
                    mTitleView2.setTranslationX(translation - positionOffsetPixels);
                } else if (position == 1 && positionOffsetPixels == 0) {
                    mTitleView.setTranslationX(-translation);
                    mTitleView2.setTranslationX(0);
                }
            }
        });

        // A restored position comes from the saved state; a fresh dialog starts at 0.
        mPosition = savedInstanceState == null ? 0 : savedInstanceState.getInt("state_position");
        // Moving the pager to a different page produces a selection event. When the pager is
        // already on that page, none comes, so the selection is applied directly to set the
        // initial titles, colours and button.
        if (mPosition != mViewPager.getCurrentItem()) {
            mViewPager.setCurrentItem(mPosition);
        } else {
            mCircleIndicator.onPageSelected(mPosition);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreateView reads back.
        outState.putInt("state_position", mPosition);
    }
}
