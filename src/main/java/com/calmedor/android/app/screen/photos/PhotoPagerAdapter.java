/*
 * Builds one full-screen, zoomable photo page per Photo for a ViewPager and loads each image with
 * Picasso while a circular spinner sits over it. Pages are kept in a position-keyed SparseArray
 * from instantiateItem until destroyItem. This lets setWindowInsets re-pad live pages and
 * scaleToMinScale reset zoom on one page. Insets stored earlier are applied to pages created
 * later. On a load error the spinner turns into an arrow that retries the same load when tapped.
 * getItemPosition compares the Photo tagged on a page with the list entry at its tagged position
 * to decide whether the page must be rebuilt.
 */
package com.calmedor.android.app.screen.photos;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.alsavio.bcrop.ui.widget.GestureImageView;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.ui.image.CircularProgressDrawable;
import com.calmedor.android.app.ui.image.ThumbnailGestureImageView;

import java.util.ArrayList;
import java.util.List;

class PhotoPagerAdapter extends PagerAdapter {
    /**
     * Pages currently attached to the pager, keyed by position; entries are added in
     * instantiateItem and removed in destroyItem, so only pages the pager keeps alive are
     * reachable here.
     */
    private final SparseArray<View> mPages = new SparseArray<>();
    /**
     * Copy of the caller's list, so later changes to that list do not reach the adapter.
     */
    private final List<Photo> mPhotos = new ArrayList<>();

    /**
     * Last insets given, applied as top and bottom padding of each photo view; zero until
     * setWindowInsets is called.
     */
    private int mInsetTop;
    private int mInsetBottom;

    PhotoPagerAdapter(@NonNull List<Photo> photos) {
        mPhotos.addAll(photos);
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context ctx = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        final Photo item = mPhotos.get(position);

        View pageView = inflater.inflate(R.layout.item_full_photo, container, false);
        // Position and Photo tags are read back in getItemPosition to tell whether this page still
        // shows the same item.
        pageView.setTag(R.id.position, position);
        pageView.setTag(item);

        final ThumbnailGestureImageView photoView = (ThumbnailGestureImageView) pageView.findViewById(R.id.iv_photo);
        // Gesture setup: rotation off, one double-tap scale step, max and super-max scale
        // multipliers of 2 and 4.
        photoView.setOneGestureEnabled(true);
        photoView.setRotateEnabled(false);
        photoView.setScrollAlwaysEnabled(false);
        photoView.setDoubleTapScaleSteps(1);
        // 160dp converted to pixels for the current density, e.g. 480px at density 3.0.
        photoView.setMaxOverScroll(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, ctx.getResources().getDisplayMetrics()));
        photoView.setMaxScaleMultiplier(2.0f);
        photoView.setSuperMaxScaleMultiplier(4.0f);
        // Keeps the side padding and uses the stored insets, so a page created after
        // setWindowInsets gets the same padding as older pages.
        photoView.setPadding(photoView.getPaddingLeft(), mInsetTop, photoView.getPaddingRight(), mInsetBottom);

        final ImageView progressView = (ImageView) pageView.findViewById(R.id.image);
        // Each page gets its own progress drawable, because loadPhoto starts, stops and reshapes
        // it per page.
        progressView.setImageDrawable(createProgressDrawable(progressView));
        loadPhoto(photoView, progressView, item);

        container.addView(pageView);
        mPages.put(position, pageView);

        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Forgetting the page keeps setWindowInsets and scaleToMinScale from touching a detached
        // view.
        mPages.remove(position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are their own keys, since instantiateItem returns the page view itself.
        return view == o;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Rejects a container without a view id at the start of each update pass, before pages are
        // instantiated.
        if (container.getId() == View.NO_ID)
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate the page; it is returned when the
        // tagged Photo differs from the list entry at its tagged position by equals, url or
        // description, or when the tagged item or its url is null.
        try {
            Photo objectItem = (Photo) ((View) object).getTag();
            // A missing position tag fails on unboxing and a position past the list end fails on
            // get; the catch then falls through to the default answer.
            int position = (int) ((View) object).getTag(R.id.position);
            Photo actualItem = mPhotos.get(position);
            if (objectItem == null
                    || !objectItem.equals(actualItem)
                    || objectItem.url == null
                    || !objectItem.url.equals(actualItem.url)
                    || (objectItem.description != null ? !objectItem.description.equals(actualItem.description)
                    : actualItem.description != null))
                return POSITION_NONE;
        } catch (Exception ex) {
            // fall back to the default position
        }
        // Base PagerAdapter answer, POSITION_UNCHANGED, keeps the page as it is.
        return super.getItemPosition(object);
    }

    /**
     * Stores the insets for future pages and re-pads every live page at once, keeping its left and
     * right padding.
     */
    void setWindowInsets(int insetTop, int insetBottom) {
        mInsetTop = insetTop;
        mInsetBottom = insetBottom;

        for (int i = 0; i < mPages.size(); i++) {
            View pageView = mPages.valueAt(i);

            final View photoView = pageView.findViewById(R.id.iv_photo);
            photoView.setPadding(photoView.getPaddingLeft(), mInsetTop, photoView.getPaddingRight(), mInsetBottom);
        }
    }

    void scaleToMinScale(int position) {
        // Does nothing for a position with no live page, e.g. -1 or one already destroyed;
        // otherwise stops running animations before animating back to the minimum scale.
        View pageView = mPages.get(position);
        if (pageView != null) {
            final GestureImageView photoView = (GestureImageView) pageView.findViewById(R.id.iv_photo);
            photoView.cancelAllAnimations();
            photoView.smoothScaleTo(photoView.getMinScale());
        }
    }

    private void loadPhoto(final ThumbnailGestureImageView imageView, final ImageView progressView, final Photo item) {
        final Context ctx = imageView.getContext();
        // An empty or null url becomes null, a case handled after the request below; any other url
        // gets the origin=true query parameter appended.
        final String url = TextUtils.isEmpty(item.url) ? null : item.url + "?origin=true";
        RequestCreator requestCreator = Picasso.with(ctx).load(url).noFade();
        // From Lollipop the vector placeholder is used by resource id; older versions inflate it
        // through VectorDrawableCompat and use default_userpict_s if that returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            requestCreator.placeholder(R.drawable.img_default_user);
        else {
            VectorDrawableCompat drawable = VectorDrawableCompat.create(ctx.getResources(), R.drawable.img_default_user, ctx.getTheme());
            if (drawable != null)
                requestCreator.placeholder(drawable);
            else
                requestCreator.placeholder(R.drawable.default_userpict_s);
        }

        // Stays null without a progress view, so the load then runs with no callback.
        Callback callback = null;

        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            // Clears a retry listener left by an earlier failure, so taps during this load do
            // nothing.
            progressView.setOnClickListener(null);

            Drawable iconDrawable = progressView.getDrawable();
            // Hides an arrow an earlier error may have shown and restarts the spin.
            if (iconDrawable instanceof CircularProgressDrawable) {
                CircularProgressDrawable drawable = (CircularProgressDrawable) iconDrawable;
                drawable.showArrow(false);
                drawable.start();
            }

            callback = new Callback() {
                @Override
                public void onSuccess() {
                    // Stops the spin and hides the spinner; also called directly below for a null
                    // url.
                    Drawable iconDrawable = progressView.getDrawable();
                    if (iconDrawable instanceof Animatable) {
                        Animatable animatable = (Animatable) iconDrawable;
                        animatable.stop();
                    }
                    progressView.setVisibility(View.GONE);
                    progressView.setOnClickListener(null);
                }

                @Override
                public void onError() {
                    // Stops the spin and freezes the ring at trim 0.1 to 0.9 with the arrow shown.
                    // A tap then reruns loadPhoto with the same views and item, which restarts the
                    // spinner and clears this listener.
                    Drawable iconDrawable = progressView.getDrawable();
                    if (iconDrawable instanceof Animatable) {
                        Animatable animatable = (Animatable) iconDrawable;
                        animatable.stop();
                    }
                    if (iconDrawable instanceof CircularProgressDrawable) {
                        CircularProgressDrawable drawable = (CircularProgressDrawable) iconDrawable;
                        drawable.setStartEndTrim(0.1f, 0.9f);
                        drawable.showArrow(true);
                    }
                    progressView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadPhoto(imageView, progressView, item);
                        }
                    });
                }
            };
        }

        requestCreator.into(imageView, callback);
        // Picasso shows the placeholder for a null URL without calling back, so hide the spinner here.
        if (url == null && callback != null)
            callback.onSuccess();
    }

    /**
     * Spinner for one page, bound to the given view, with updateSizes(2), black background, blue
     * and red scheme colours, and alpha 175 of 255 (about 69% opaque).
     */
    private CircularProgressDrawable createProgressDrawable(View parent) {
        final Context ctx = parent.getContext();
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(ctx, parent);
        progressDrawable.updateSizes(2);
        progressDrawable.setBackgroundColor(Color.BLACK);
        progressDrawable.setColorSchemeColors(ContextCompat.getColor(ctx, R.color.blue), ContextCompat.getColor(ctx, R.color.red));
        progressDrawable.setAlpha(175);
        progressDrawable.setArrowScale(1f);
        return progressDrawable;
    }
}
