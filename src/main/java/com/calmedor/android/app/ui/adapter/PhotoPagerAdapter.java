/*
 * Feeds a ViewPager with one user's profile photos, built from a sorted photo list plus at most
 * one extra action page. updatePhotos fills the list and the user flags, then triggers a refresh.
 * getCount and instantiateItem map pager positions onto the list, shifting by one when the
 * add-photo page comes first. Each page is tagged with its position, a bitmask of the flags and
 * its Photo, and getItemPosition compares those tags with the current state to decide whether a
 * page must be rebuilt. Clicks go out through Callbacks, and images load with Picasso behind a
 * progress spinner that can be tapped to retry.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Parcelable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.model.ProfileUser;
import com.calmedor.android.app.ui.image.CircularProgressDrawable;
import com.calmedor.android.app.ui.image.CropSquareTransformation;
import com.calmedor.android.app.ui.image.ThumbnailImageView;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
    private static final String TAG = LogUtils.makeLogTag("PhotoPagerAdapter");

    private static final boolean DEBUG = false;

    /**
     * Events sent to the hosting screen. mListener may be null, in which case every click handler
     * in this adapter does nothing.
     */
    public interface Callbacks {
        void onPhotoClick(ImageView avatarView, List<Photo> photos, int position);
        void onAddPhotoClick(Photo photo);
        void onUploadPhotoClick();
        void onSendGiftClick();
    }

    /**
     * Profile photos plus an entry built from the avatar, kept sorted. Pager positions index it
     * directly, or shifted by one when the add page comes first.
     */
    private final List<Photo> mPhotos;
    /**
     * Number of photos the viewing user owns. On another user's profile, a value below 3 blurs
     * every page at or after this index. It defaults to 5, so nothing is blurred without user
     * data.
     */
    private int mMyPhotosCount;
    private boolean mMyUser = false;
    private boolean mUserDeleted = false;
    private boolean mSupportUser = false;
    /**
     * Puts the add-photo page last when true and first when false. It only has an effect on the
     * viewer's own profile with fewer than 5 photos.
     */
    private boolean mAddAtTheEnd = true;
    private final Callbacks mListener;

    public PhotoPagerAdapter(Context context, ProfileUser profileUser, Callbacks listener) {
        mListener = listener;
        mPhotos = new ArrayList<Photo>();
        updatePhotos(context, profileUser);
    }

    /**
     * On the own profile, one extra page holds the add button while there are fewer than 5 photos.
     * Other live, non-support profiles get one extra gift page. Example: 3 own photos give 4 pages
     * and 5 give 5, while a deleted user with 2 photos gives 2.
     */
    @Override
    public int getCount() {
        int size = mPhotos.size();
        if (mMyUser) {
            return size < 5 ? (size + 1) : size;
        } else {
            return mUserDeleted || mSupportUser ? size : (size + 1);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LOGD("instantiateItem: started position=" + position);

        final Context context = container.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final View view;
        // With the add page at the end, 3 photos give a count of 4, so position 3 gets the add
        // page (4 - 3 = 1). With it first, only position 0 does.
        if (mMyUser && mPhotos.size() < 5
                && (mAddAtTheEnd ? (getCount() - position <= 1) : (position == 0))) {
            // add photo button
            view = inflater.inflate(R.layout.item_add_photo, container, false);
            view.setTag(R.id.flag, getState(false));
            view.setTag(R.id.position, position);
            view.findViewById(R.id.button_add_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // The placeholder takes an id one above the highest existing id, or 1 for
                        // an empty list. Its "dummy" description makes the photo branch below
                        // render it as a spinner.
                        int maxId = 0;
                        for (Photo photo : mPhotos) {
                            if (photo.id > maxId) {
                                maxId = photo.id;
                            }
                        }
                        Photo photo = new Photo();
                        photo.id = maxId + 1;
                        photo.description = "dummy";
                        mListener.onAddPhotoClick(photo);
                    }
                }
            });
            // Roboto Light is loaded from assets only before Jelly Bean. Newer versions keep the
            // font set by the layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // choose custom font for old devices
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/robotolight.ttf");
                ((TextView) view.findViewById(R.id.text_add_photo)).setTypeface(typeface);
                ((TextView) view.findViewById(R.id.title_add_photo)).setTypeface(typeface);
            }
        } else if (!mMyUser
                && position == getCount() - 1
                && !mUserDeleted && !mSupportUser) {
            // send gift item
            view = inflater.inflate(R.layout.item_send_gift, container, false);
            view.setTag(R.id.flag, getState(false));
            view.setTag(R.id.position, position);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Example: a 1080x1920 screen gives a radius of 1080 / 1.2 = 900 px. The 240dp
            // fallback only applies if the metrics report a zero size.
            float radius = Math.min(metrics.widthPixels, metrics.heightPixels) / 1.2f;
            if (radius <= 0) {
                radius = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 240, metrics);
            }
            // The container can still be unmeasured (size 0) when pages are first built, so the
            // screen size centers the gradient instead.
            float width = container.getWidth() > 0 ? container.getWidth() : metrics.widthPixels;
            float height = container.getHeight() > 0 ? container.getHeight() : metrics.heightPixels;
            ShapeDrawable drawable = new ShapeDrawable(new RectShape());
            // CLAMP extends the outer color beyond the radius, so the corners of large screens are
            // filled.
            RadialGradient gradient = new RadialGradient(
                    width / 2f,
                    height / 2f,
                    radius,
                    Color.parseColor("#55F8FF"),
                    Color.parseColor("#589BD0"),
                    Shader.TileMode.CLAMP);
            drawable.getPaint().setShader(gradient);
            UIUtils.setBackgroundDrawable(view, drawable);

            final Button button = (Button) view.findViewById(R.id.btn_action);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSendGiftClick();
                    }
                }
            });
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // choose custom font for old devices
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/robotolight.ttf");
                ((TextView) view.findViewById(R.id.tv_message)).setTypeface(typeface);
            }
        } else {
            // Example: a guest (count 1) viewing someone else sees position 0 clear and positions
            // 1 and on blurred.
            final boolean blurred = !mMyUser && mMyPhotosCount < 3 && position >= mMyPhotosCount;
            // When the add page comes first, pager position p shows photo p - 1.
            final Photo photo = mPhotos.get(mMyUser && mPhotos.size() < 5 && !mAddAtTheEnd ? position - 1 : position);
            // photo view
            view = inflater.inflate(R.layout.item_profile_photo, container, false);
            // These three tags are read back by getItemPosition to detect stale pages.
            view.setTag(R.id.flag, getState(blurred));
            view.setTag(R.id.position, position);
            view.setTag(photo);
            if (blurred) {
                final ViewGroup container1 = (ViewGroup) view.findViewById(R.id.container);
                container1.setVisibility(View.VISIBLE);
                ((ImageButton) container1.findViewById(R.id.btn_action)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onUploadPhotoClick();
                        }
                    }
                });
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the view's tag at click time rather than from
                        // the captured parameter.
                        Integer position = (Integer) v.getTag(R.id.position);
                        if (mListener != null && position != null && position >= 0) {
                            ThumbnailImageView imageView = (ThumbnailImageView) v.findViewById(R.id.piv_avatar);
                            List<Photo> photos = new ArrayList<Photo>();
                            // Collects photos up to the first blurred index, so the viewer is
                            // never handed a blurred photo. Example: with mMyPhotosCount 2 on
                            // another profile, only the first 2 are passed.
                            for (int i = 0; i < mPhotos.size(); i++) {
                                if (mMyUser || mMyPhotosCount >= 3 || i < mMyPhotosCount) {
                                    photos.add(mPhotos.get(i));
                                } else {
                                    break;
                                }
                            }
                            // Converts the pager position into an index in the passed list by
                            // undoing the add-page shift.
                            mListener.onPhotoClick(imageView, photos,
                                    mMyUser && mPhotos.size() < 5 && !mAddAtTheEnd ? position - 1 : position);
                        }
                    }
                });
            }
            final ThumbnailImageView imageView = (ThumbnailImageView) view.findViewById(R.id.piv_avatar);
            final ImageView overlayImageView = (ImageView) view.findViewById(R.id.image);

            // The support and deleted-user images take precedence over the photo itself.
            // Placeholder photos then get a spinner and no network load.
            if (mSupportUser) {
                overlayImageView.setVisibility(View.GONE);
                Picasso.with(context).load(R.drawable.support_userpict).into((ImageView) imageView);
            } else if (mUserDeleted) {
                overlayImageView.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.img_deleted_user);
            } else if ("dummy".equals(photo.description) || "progress".equals(photo.description)) {
                overlayImageView.setVisibility(View.VISIBLE);
                CircularProgressDrawable drawable = createProgressDrawable(overlayImageView);
                overlayImageView.setImageDrawable(drawable);
                drawable.start();
            } else {
                // A return of 0 means the url has no bundled default avatar, so the real image is
                // fetched.
                final int defImageResId = UIUtils.getDefaultAvatarVectorRes(photo.url);
                if (defImageResId != 0) {
                    overlayImageView.setVisibility(View.GONE);
                    imageView.setImageResource(defImageResId);
                    LOGD("instantiateItem: load defImageResId");
                } else {
                    LOGD("instantiateItem: load url=" + photo.url);
                    // The spinner is set before loadPhoto so that loadPhoto finds a
                    // CircularProgressDrawable and starts it.
                    overlayImageView.setImageDrawable(createProgressDrawable(overlayImageView));
                    loadPhoto(imageView, overlayImageView, photo, blurred);
                }
            }
        }

        // The view itself is returned as the page key, which is what isViewFromObject compares
        // against.
        container.addView(view);

        LOGD("instantiateItem: finished position=" + position + ", view=" + view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        LOGD("destroyItem: position=" + position + ", view=" + object);
    }

    /**
     * Returns POSITION_NONE to force a rebuild when a page's tags no longer match the current
     * data, and otherwise defers to the default result. Action pages always return NONE, so they
     * are recreated on every data change.
     */
    @Override
    public int getItemPosition(Object object) {
        try {
            // The tags are unboxed from Integer. A missing tag throws, and the catch below falls
            // back to the default result.
            final int position = (int) ((View) object).getTag(R.id.position);
            LOGD("getItemPosition: position = " + position);
            final int state = (int) ((View) object).getTag(R.id.flag);
            // add photo button
            final boolean addFirst = mMyUser && mPhotos.size() < 5 && !mAddAtTheEnd;
            // Action pages carry positions outside the photo range: an add or gift page at the end
            // sits at mPhotos.size(), and an add page at the front sits at 0. Example: with 3
            // photos at the end, position 3 returns NONE.
            if (!addFirst && (position < 0 || position >= mPhotos.size())
                    || addFirst && (position <= 0 || position > mPhotos.size())) {
                LOGD("getItemPosition: add button, return none");
                return POSITION_NONE;
            }

            Photo photo = (Photo) ((View) object).getTag();
            Photo oldPhoto = mPhotos.get(addFirst ? (position - 1) : position);
            boolean blurred = !mMyUser && mMyPhotosCount < 3 && position >= mMyPhotosCount;
            LOGD("getItemPosition: photo = " + photo);
            LOGD("getItemPosition: oldPhoto = " + oldPhoto);
            LOGD("getItemPosition: state = " + state + ", prev state = " + getState(blurred));
            // The page is kept only when the stored photo equals the current one, its url is
            // non-null and unchanged, its description matches and the flag mask is the same.
            // Example: a "dummy" placeholder replaced by an uploaded photo changes its
            // description, so the page is rebuilt.
            if (photo != null && photo.equals(oldPhoto)) {
                if ((photo.url != null && photo.url.equals(oldPhoto.url))
                        && (photo.description != null ? photo.description.equals(oldPhoto.description) : oldPhoto.description == null)
                        && state == getState(blurred)) {
                    LOGD("getItemPosition: default, return super");
                    return super.getItemPosition(object);
                }
            }
            LOGD("getItemPosition: photo change, return none");
            return POSITION_NONE;
        } catch (Exception e) {
            LogUtils.et(TAG, "Can't get item position for object: " + object, e);
        }
        LOGD("getItemPosition: default, return super");
        return super.getItemPosition(object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager keeps no adapter state across recreation.
        return null;
    }

    /**
     * Rebuilds the list and flags from the profile and notifies the pager. It runs from the
     * constructor after mListener and mPhotos are set.
     */
    public void updatePhotos(Context context, ProfileUser profileUser) {
        mPhotos.clear();
        // default value
        mMyPhotosCount = 5;
        LOGD("updatePhotos: user=" + profileUser);
        if (profileUser != null && context != null) {
            if (PrefUtils.isAsGuest(context)) {
                // guest value
                mMyPhotosCount = 1;
            } else {
                // For a signed-in viewer, the threshold becomes the size of their own stored photo
                // list.
                mMyPhotosCount = PrefUtils.getUser(context, null).photos.size();
            }
            mUserDeleted = profileUser.isDeleted > 0;
            // The user with id 1 is treated as the support account: no gift page and a bundled
            // picture.
            mSupportUser = profileUser.id == 1;
            mMyUser = PrefUtils.isMyUser(context, profileUser);
            if (profileUser.photos != null) {
                LOGD("updatePhotos: user.Photos=" + profileUser.photos);
                mPhotos.addAll(profileUser.photos);
            }
            // The avatar is added as a Photo flagged isAvatar = 1. Sorting afterwards decides
            // where it lands among the other photos.
            final Photo avatar = new Photo();
            avatar.url = profileUser.avatar;
            avatar.smallUrl = profileUser.avatarSmall;
            avatar.isAvatar = 1;
            ListManagerUtils.add(mPhotos, avatar);
            // Uses Photo's natural ordering, so pager order depends on its compareTo.
            Collections.sort(mPhotos);
            if (mPhotos.size() > 0) {
                for (int i = 0; i < mPhotos.size(); i++) {
                    final Photo photo = mPhotos.get(i);
                    // Warms the Picasso cache with 20x20 thumbnails at low priority for the avatar
                    // and for every entry from index 2 on.
                    if (photo.isAvatar == 1 || i >= 2) {
                        final String url = TextUtils.isEmpty(photo.smallUrl) ? null : photo.smallUrl;
                        Picasso.with(context).load(url).priority(Picasso.Priority.LOW).resize(20, 20).fetch();
                    }
                }
            }
        } else {
            // Without a user or context the list stays empty and every flag is false, so getCount
            // returns 1 and the only page is the gift page.
            mUserDeleted = false;
            mSupportUser = false;
            mMyUser = false;
        }
        // Makes the pager call getItemPosition for each live page, which compares the tags against
        // the new data.
        notifyDataSetChanged();
    }

    /**
     * Indexes the sorted photo list, not pager positions. When the add page is first, pager
     * position p corresponds to getPhoto(p - 1).
     */
    public Photo getPhoto(int position) {
        if (position >= 0 && position < mPhotos.size()) {
            return mPhotos.get(position);
        }
        return null;
    }

    public int getPhotoCount() {
        return mPhotos.size();
    }

    /**
     * Notifies only on a real change. The new value flips bit 3 of the state mask, so every photo
     * page then fails the getItemPosition check and is rebuilt.
     */
    public void setAddToTheEnd(boolean addToTheEnd) {
        if (mAddAtTheEnd != addToTheEnd) {
            mAddAtTheEnd = addToTheEnd;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the spinner shown over a photo: black background, blue and red arc colors, and alpha
     * 175 out of 255.
     */
    private CircularProgressDrawable createProgressDrawable(View view) {
        final Context context = view.getContext();
        final CircularProgressDrawable drawable = new CircularProgressDrawable(context, view);
        drawable.updateSizes(2);
        drawable.setBackgroundColor(Color.BLACK);
        drawable.setColorSchemeColors(
                ContextCompat.getColor(context, R.color.blue),
                ContextCompat.getColor(context, R.color.red));
        drawable.setAlpha(175);
        drawable.setArrowScale(1f);
        return drawable;
    }

    /**
     * Loads one photo into imageView while progressView shows a spinner. When blurred, no
     * full-size request is built and null is passed on with the small url.
     */
    private void loadPhoto(final ThumbnailImageView imageView, final ImageView progressView,
                           final Photo photo, final boolean blurred) {
        RequestCreator requestCreator = null;
        if (!blurred) {
            Context context = imageView.getContext();
            requestCreator = Picasso
                    .with(context)
                    .load(TextUtils.isEmpty(photo.url) ? null : photo.url)
                    .fit();
            // From Lollipop the vector placeholder can be given as a resource id. Older versions
            // inflate it through VectorDrawableCompat and fall back to a bitmap resource if that
            // returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestCreator.placeholder(R.drawable.img_default_user);
            } else {
                Drawable placeholderDrawable = VectorDrawableCompat.create(context.getResources(),
                        R.drawable.img_default_user,
                        context.getTheme());
                if (placeholderDrawable != null) {
                    requestCreator.placeholder(placeholderDrawable);
                } else {
                    requestCreator.placeholder(R.drawable.default_userpict_s);
                }
            }
            // urls without a server-side crop get cropped to a square locally
            if (!photo.url.matches(".*/c\\d+x\\d+.*")) {
                requestCreator
                        .centerInside()
                        .transform(new CropSquareTransformation(48));
            }
        }
        Callback callback = null;
        // Detaches any earlier retry handler and restarts the spinner without its arrow. This
        // matters because a retry reuses the same progressView.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setOnClickListener(null);
            Drawable drawable = progressView.getDrawable();
            if (drawable instanceof CircularProgressDrawable) {
                final CircularProgressDrawable progress = (CircularProgressDrawable) drawable;
                progress.showArrow(false);
                progress.start();
            }
            // On success the spinner stops and hides. On error it freezes as a partial arc with an
            // arrow, and a tap calls loadPhoto again with the same arguments.
            callback = new Callback() {
                @Override
                public void onSuccess() {
                    Drawable drawable = progressView.getDrawable();
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).stop();
                    }
                    progressView.setVisibility(View.GONE);
                    progressView.setOnClickListener(null);
                }

                @Override
                public void onError() {
                    Drawable drawable = progressView.getDrawable();
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).stop();
                    }
                    if (drawable instanceof CircularProgressDrawable) {
                        final CircularProgressDrawable progress = (CircularProgressDrawable) drawable;
                        progress.setStartEndTrim(0.1f, 0.9f);
                        progress.showArrow(true);
                    }
                    // tap on the progress view retries the load
                    progressView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadPhoto(imageView, progressView, photo, blurred);
                        }
                    });
                }
            };
        }
        // The small url and the prepared request (null when blurred) are handed to the thumbnail
        // view together with the spinner callback.
        imageView.load(photo.smallUrl, requestCreator, callback);
    }

    /**
     * Packs the flags into a bitmask: bit 0 own profile, bit 1 deleted, bit 2 support, bit 3 add
     * at end, bit 4 blurred. Example: own profile with the add page at the end and no blur gives 1
     * | 8 = 9.
     */
    private int getState(boolean blurred) {
        return (mMyUser ? (1) : (0))
                | (mUserDeleted ? (1 << 1) : 0)
                | (mSupportUser ? (1 << 2) : 0)
                | (mAddAtTheEnd ? (1 << 3) : 0)
                | (blurred ? (1 << 4) : 0);
    }

    /**
     * The body is empty, so every LOGD call in this adapter logs nothing.
     */
    private static void LOGD(String message) {
    }
}
