/*
 * Supplies the pages of a photo pager showing a user's photos. When the own profile has fewer than
 * five photos, it adds one extra "add photo" page, either first or last depending on mAddAtTheEnd.
 * instantiateItem inflates either that page or a photo page and tags it with its position and
 * photo. It also records the page in mPageReferenceMap, which getPhotoBitmap reads from, and
 * destroyItem removes the entry again. getItemPosition compares those tags with the current list
 * so that notifyDataSetChanged rebuilds only stale pages.
 */
package com.calmedor.android.app.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.network.ProgressImageLoader;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.ui.widget.ProgressWheel;
import com.calmedor.android.app.ui.widget.ProgressWheelAdapter;
import com.calmedor.android.app.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoPagerAdapter extends PagerAdapter {
    private static final String TAG = LogUtils.makeLogTag("PhotoPagerAdapter");
    public static final String BUTTON_ADD_PHOTO = "add_photo";

    /**
     * Implemented by the host; the add page hands it a placeholder Photo whose id is one past the
     * highest existing id.
     */
    public interface Callbacks {
        public void onAddPhotoClick(Photo photo);
    }

    /**
     * May be null; the add button's click handler checks this before calling it.
     */
    final Callbacks mListener;
    /**
     * The caller's list is stored as is, so changes to it show only after notifyDataSetChanged.
     */
    final List<Photo> mPhotos;
    private final ProgressImageLoader mImageLoader;
    // instantiated page views by their position
    private final Map<Integer, View> mPageReferenceMap;

    private boolean mIsOwnProfile = false;
    private boolean mIsUserDeleted = false;
    private boolean mIsSupportUser = false;
    /**
     * True puts the add page at the last index; false puts it at index 0, shifting every photo
     * index up by one.
     */
    private boolean mAddAtTheEnd = true;
    private boolean mIsCircular = false;
    /**
     * Zero means no gender image is set.
     */
    private int mGenderImageResId = 0;

    public PhotoPagerAdapter(Callbacks listener, List<Photo> photos) {
        mListener = listener;
        mPhotos = photos;
        mPageReferenceMap = new HashMap<>();
        mImageLoader = WMApi.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {
        // For example, 3 photos on the own profile give 4 pages, while 5 or more give no extra
        // page.
        if (mIsOwnProfile) {
            // return number of photos + 1 if the current user profile is shown
            return mPhotos.size() < 5 ?
                    mPhotos.size() + 1 : mPhotos.size();
        } else {
            return mPhotos.size();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The add page is chosen at the last position (e.g. 3 photos, count 4, position 3) or at
        // position 0, depending on mAddAtTheEnd.
        View view;
        // means add photo button should be shown
        if (mIsOwnProfile && mPhotos.size() < 5 &&
                (mAddAtTheEnd ? getCount() - position <= 1 : 0 == position)) {
            final Context context = container.getContext();
            view = LayoutInflater.from(context).inflate(
                    R.layout.item_add_photo, container, false);
            // The add page gets no photo tag, and its position falls outside the range
            // getItemPosition accepts, so it is always rebuilt on notifyDataSetChanged.
            view.setTag(R.id.page_position, Integer.valueOf(position));
            view.findViewById(R.id.view_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                // calculate the next available id for the photo,
                                // set it to the dummy
                                int id = 0;
                                // The highest id is found this way, e.g. ids 3 and 7 give 8, and
                                // an empty list gives 1.
                                for (Photo photo : mPhotos)
                                    id = photo.id > id ? photo.id : id;
                                Photo photo = new Photo();
                                photo.id = id + 1;
                                // A photo described as "dummy" renders as a spinning wheel with no
                                // image request once it is in the list.
                                photo.description = "dummy";
                                mListener.onAddPhotoClick(photo);
                            }
                        }
                    });

            // need to change the typeface for the text views if API is less than API 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The font asset is loaded again each time this page is inflated.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                        "fonts/Roboto-Light.ttf");
                ((TextView) view.findViewById(R.id.message_textview))
                        .setTypeface(typeface);
                ((TextView) view.findViewById(R.id.title_add_photo))
                        .setTypeface(typeface);
            }
        } else {
            // get photo from the list considering where the add photo button is located
            Photo photo = mPhotos.get(!mAddAtTheEnd && mIsOwnProfile && mPhotos.size() < 5 ?
                    position - 1 : position);
            // save this photo object into view (see description of getItemPosition())
            view = LayoutInflater.from(container.getContext()).inflate(
                    R.layout.item_profile_photo, container, false);
            // getItemPosition reads both tags to decide whether this view still matches the list.
            view.setTag(R.id.page_position, Integer.valueOf(position));
            view.setTag(photo);
            ProgressNetworkImageView photoView =
                    (ProgressNetworkImageView) view.findViewById(R.id.photo_imageview);
            // The circular flag drives both the circular and the rounded settings.
            photoView.setCircular(mIsCircular);
            photoView.setRounded(mIsCircular);
            ProgressWheel progressWheel =
                    (ProgressWheel) view.findViewById(R.id.progress_wheel);

            // The branches take priority in this order: deleted user, support user, placeholder
            // photo, normal photo; the first two show a fixed picture and hide the wheel.
            if (mIsUserDeleted) {
                photoView.setDefaultImageResId(R.drawable.deleted_userpict_s);
                photoView.setErrorImageResId(R.drawable.deleted_userpict_s);
                photoView.setImageUrl(null, null, mImageLoader);
                progressWheel.setVisibility(View.GONE);
            } else if (mIsSupportUser) {
                photoView.setDefaultImageResId(R.drawable.support_userpict);
                photoView.setErrorImageResId(R.drawable.support_userpict);
                photoView.setImageUrl(null, null, mImageLoader);
                progressWheel.setVisibility(View.GONE);
            } else if ("dummy".equals(photo.description) || "progress".equals(photo.description)) {
                // Placeholders only spin the wheel; no URL is set on the image view.
                progressWheel.spin();
            } else {
                // A URL containing "/users/userpict_" is treated as a default picture: the gender
                // image is shown instead of loading it, unless no gender image is set (0), in
                // which case the URL is loaded.
                int defaultImageResId = (photo.url != null && photo.url.contains("/users/userpict_")) ?
                        mGenderImageResId : 0;
                // Without a gender image, load errors fall back to the generic profile drawable.
                photoView.setErrorImageResId(mGenderImageResId != 0 ? mGenderImageResId : R.drawable.default_photo_profile);
                photoView.setDefaultImageResId(defaultImageResId);

                if (defaultImageResId == 0) {
                    // load the real photo and show the progress wheel meanwhile
                    photoView.setProgressView(new ProgressWheelAdapter(progressWheel));
                    photoView.setImageUrl(photo.url, photo.smallUrl, mImageLoader);
                } else {
                    progressWheel.setVisibility(View.GONE);
                    photoView.setImageUrl(null, null, mImageLoader);
                }
            }
        }
        container.addView(view, 0);
        // Keyed by adapter position; a newer view for the same position replaces the older entry.
        mPageReferenceMap.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
        // Keeps the map limited to pages the pager currently holds.
        mPageReferenceMap.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the pager has no adapter state to restore.
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public int getItemPosition(Object object) {
        try {
            // A missing tag or non-View object throws here; the catch logs it and falls through to
            // the default result.
            int position = (int) ((View) object).getTag(R.id.page_position);
            boolean addFirst = !mAddAtTheEnd && mIsOwnProfile && mPhotos.size() < 5;
            // Photo pages occupy 0..size-1, or 1..size when the add page is first; anything else,
            // including the add page, is rebuilt.
            if (!addFirst ? position < 0 || position >= mPhotos.size() :
                    position <= 0 || position > mPhotos.size())
                // if position is out of the list, just restart it
                return POSITION_NONE;
            // check if view tag and the actual photo in that index are the same, otherwise PagerAdapter will use a new view
            Photo objectPhoto = (Photo) ((View) object).getTag();
            Photo listPhoto = mPhotos.get(addFirst ? position - 1 : position);
            // A view is rebuilt unless its photo equals the list photo and has the same non-null
            // URL and the same description.
            if (objectPhoto == null || !objectPhoto.equals(listPhoto) ||
                    objectPhoto.url == null || !objectPhoto.url.equals(listPhoto.url) ||
                    (objectPhoto.description != null ? !objectPhoto.description.equals(listPhoto.description) : null != listPhoto.description))
                return POSITION_NONE;
        } catch (Exception e) {
            // the incoming object is invalid
            LogUtils.et(TAG, "Can't get item position for object: " + object);
        }
        // The base PagerAdapter returns POSITION_UNCHANGED, so a matching view is kept.
        return super.getItemPosition(object);
    }

    public Bitmap getPhotoBitmap(int position) {
        Bitmap result = null;
        try {
            // Returns null when no page is held at this position or its drawable is not a
            // BitmapDrawable, since any exception is swallowed.
            result = ((BitmapDrawable) ((ImageView) mPageReferenceMap.get(position)
                    .findViewById(R.id.photo_imageview)).getDrawable()).getBitmap();
        } catch (Exception ignored) {
        }
        return result;
    }

    public String getPhotoSmallUrl(int position) {
        // means add button is shown
        if (mIsOwnProfile && mPhotos.size() < 5 &&
                (mAddAtTheEnd ? getCount() - position <= 1 : 0 == position)) {
            // The marker constant stands in for a URL on the add page.
            return BUTTON_ADD_PHOTO;
        }
        // Uses the same index shift as instantiateItem when the add page is first.
        return mPhotos.get(!mAddAtTheEnd && mIsOwnProfile && mPhotos.size() < 5 ?
                position - 1 : position).smallUrl;
    }

    public void setOwnProfile(boolean ownProfile) {
        // Each setter triggers notifyDataSetChanged only when the value actually changes, avoiding
        // needless page rebuilds.
        if (mIsOwnProfile != ownProfile) {
            mIsOwnProfile = ownProfile;
            notifyDataSetChanged();
        }
    }

    public void setUserDeleted(boolean userDeleted) {
        if (mIsUserDeleted != userDeleted) {
            mIsUserDeleted = userDeleted;
            notifyDataSetChanged();
        }
    }

    public void setSupportUser(boolean supportUser) {
        if (mIsSupportUser != supportUser) {
            mIsSupportUser = supportUser;
            notifyDataSetChanged();
        }
    }

    public void setAddToTheEnd(boolean addToTheEnd) {
        if (mAddAtTheEnd != addToTheEnd) {
            mAddAtTheEnd = addToTheEnd;
            notifyDataSetChanged();
        }
    }

    public void setGenderImageResId(int genderImageResId) {
        if (mGenderImageResId != genderImageResId) {
            mGenderImageResId = genderImageResId;
            notifyDataSetChanged();
        }
    }

    public void setCircular(boolean circular) {
        if (mIsCircular != circular) {
            mIsCircular = circular;
            notifyDataSetChanged();
        }
    }

}
