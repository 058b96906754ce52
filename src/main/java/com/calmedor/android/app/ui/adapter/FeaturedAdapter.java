/*
 * Shows a grid of nearby users behind a fixed header row and, when enabled, an action row at
 * position 1 whose icon and text follow the featured flag and whose photo is the current user's
 * own avatar. Adapter positions are offset by one or two from user-list indices, and
 * getItemViewType, getItemCount, getItem and getItemId all apply the same offset, driven by
 * mHasAction. The user list is the caller's own List, held by reference, so evictNotFeatured and
 * addItems change it in place and then call notifyDataSetChanged. Avatars load through Picasso,
 * resized to the drawer width divided by the constructor's sizeLimit, and taps are passed to
 * Callbacks.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.NearbyUser;
import com.calmedor.android.app.ui.image.RoundedImageView;
import com.calmedor.android.app.ui.image.SeeableRoundedImageView;
import com.calmedor.android.app.ui.view.SeeListener;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.Iterator;
import java.util.List;

public class FeaturedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int HEADER_ITEM_TYPE = 0;
    public static final int ACTION_ITEM_TYPE = 1;
    public static final int DEFAULT_ITEM_TYPE = 2;

    /**
     * When true, position 1 is the action row and user rows start at 2 instead of 1.
     */
    private boolean mHasAction;
    /**
     * Chooses the statistic or buy icon and text for the action row; user rows never read it.
     */
    private boolean mFeatured;

    /**
     * The one header view that every header holder wraps; its context also resolves resources in
     * the constructor, so it must not be null.
     */
    private final View mHeader;
    private final Callbacks mCallbacks;
    private final List<NearbyUser> mItems;

    /**
     * Attached to every Picasso request made here, grouping them all under one Picasso tag.
     */
    private final Object mPicassoTag;

    /**
     * Square pixel size that avatars are resized to.
     */
    private final int mImageSize;
    private final int mNameInverseColor;

    public FeaturedAdapter(@NonNull List<NearbyUser> itemsList, View header, Callbacks callbacks, int sizeLimit, Object picassoTag) {
        mHeader = header;
        mItems = itemsList;
        mCallbacks = callbacks;
        mPicassoTag = picassoTag;

        Context context = mHeader.getContext();

        // sizeLimit must be non-zero or this integer division throws; for example, a 300px drawer
        // with sizeLimit 5 gives 60px avatars.
        mImageSize = context.getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width) / sizeLimit;
        mNameInverseColor = UIUtils.fetchColor(context, android.R.attr.textColorPrimaryInverse);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case HEADER_ITEM_TYPE: {
                return new DummyHolder(mHeader);
            }
            case ACTION_ITEM_TYPE: {
                View view = inflater.inflate(R.layout.item_featured_action, parent, false);
                return new FeaturedHolder(view);
            }
            default: {
                View view = inflater.inflate(R.layout.item_featured, parent, false);
                return new FeaturedHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == HEADER_ITEM_TYPE) {
            return;
        }
        Context context = holder.itemView.getContext();

        FeaturedHolder featuredHolder = (FeaturedHolder) holder;
        if (viewType == ACTION_ITEM_TYPE) {
            // Recycled action holders come back through here, so the icon and the text are both
            // set on every bind from mFeatured.
            featuredHolder.action.setImageResource(mFeatured ? R.drawable.featured_statistic : R.drawable.featured_buy);
            featuredHolder.name.setText(mFeatured ? R.string.surf_grid_popular_statistics : R.string.surf_grid_popular_add);

            SharedPreferences preferences = PrefUtils.getSharedPreferences(context);

            // Prefer the locally stored avatar over the server one
            String localAvatarMedium = preferences.getString(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM, "");
            String serverAvatarUrl = preferences.getString(WMApp.PREF_USER_AVATAR, "");
            // A non-empty local path becomes a file: URI, so "/x/a.jpg" becomes "file:/x/a.jpg";
            // otherwise the server URL is used, even if it is empty.
            String avatarUrl = !TextUtils.isEmpty(localAvatarMedium) ? "file:" + localAvatarMedium : serverAvatarUrl;

            setImage(featuredHolder.photo, avatarUrl, null);
        } else {
            NearbyUser item = getItem(position);

            if (item != null) {
                String avatar = item.avatar;

                // Only users with isInTop equal to 1 get their id stored as the photo's obj_id
                // tag; all others get null.
                setImage(featuredHolder.photo, avatar, item.isInTop == 1 ? Integer.valueOf(item.id) : null);

                // When DebugUtils.isDeveloper is true the id is prefixed, so user 42 named Ann
                // shows as "42:Ann".
                String name = DebugUtils.isDeveloper(context) ? (item.id + ":") : ("");
                name = name + item.name;

                // Both branches set label visibility, text and parent background, because a
                // recycled holder may still carry the other branch's state.
                if (item.isWP != 0) {
                    featuredHolder.label.setVisibility(View.VISIBLE);

                    // The span covers the whole name and paints it in the theme's inverse primary
                    // text colour against the yellow background.
                    SpannableString spannableString = new SpannableString(name);
                    spannableString.setSpan(
                            new ForegroundColorSpan(mNameInverseColor),
                            0,
                            spannableString.length(),
                            0);
                    featuredHolder.name.setText(spannableString);
                    ((View) featuredHolder.name.getParent()).setBackgroundResource(R.drawable.yellow_rounded_rect);
                } else {
                    featuredHolder.label.setVisibility(View.GONE);
                    featuredHolder.name.setText(name);
                    ((View) featuredHolder.name.getParent()).setBackgroundResource(0);
                }

                // Resource id 0 clears the start drawable, so an offline user loses an online mark
                // left by an earlier bind.
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(featuredHolder.name, item.isOnline ? R.drawable.online_sign : 0, 0, 0, 0);
            } else {
                // No user at this position: blank the row instead of leaving stale content from a
                // recycled holder.
                featuredHolder.name.setText(null);
                featuredHolder.photo.setImageDrawable(null);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With mHasAction, positions 0, 1 and 2 are header, action and first user; without it,
        // position 1 is already the first user.
        if (position == 0) {
            return HEADER_ITEM_TYPE;
        } else if (mHasAction && position == 1) {
            return ACTION_ITEM_TYPE;
        } else {
            return DEFAULT_ITEM_TYPE;
        }
    }

    @Override
    public long getItemId(int position) {
        int type = getItemViewType(position);

        switch (type) {
            case ACTION_ITEM_TYPE:
            case HEADER_ITEM_TYPE: {
                // Header and action rows get fixed negative ids
                return type - 4;
            }
            default: {
                NearbyUser item = getItem(position);
                return item != null ? item.id : -1;
            }
        }

    }

    @Override
    public int getItemCount() {
        // For example, 5 users with the action row give 7 rows, and positions 2 to 6 map to list
        // indices 0 to 4.
        return mItems.size() + (mHasAction ? 2 : 1);
    }

    public void setHasAction(boolean hasAction) {
        // Notifies only on a real change; toggling shifts every user row by one position.
        if (mHasAction != hasAction) {
            mHasAction = hasAction;
            notifyDataSetChanged();
        }
    }

    public void setFeatured(boolean featured) {
        // Full refresh only when the flag flips, since only the action row reads it.
        if (mFeatured != featured) {
            mFeatured = featured;
            notifyDataSetChanged();
        }
    }


    public void evictNotFeatured() {
        // Iterator.remove keeps the traversal valid while dropping every user whose isInTop is not
        // 1.
        Iterator<NearbyUser> iter = mItems.iterator();

        while (iter.hasNext()) {
            NearbyUser user = iter.next();
            if (user.isInTop != 1)
                iter.remove();
        }

        notifyDataSetChanged();
    }

    /**
     * Hands items one at a time to ListManagerUtils.add until the input runs out or mItems holds
     * sizeLimit entries, re-reading the size on each pass. The result counts items passed, not
     * list growth: with 8 held, a limit of 10 and 5 offered that are each added, it returns 2. It
     * notifies even when nothing was passed.
     */
    public int addItems(@NonNull List<NearbyUser> items, int sizeLimit) {
        int count = 0;
        Iterator<NearbyUser> iterator = items.iterator();

        while (iterator.hasNext() && mItems.size() < sizeLimit) {
            ListManagerUtils.add(mItems, iterator.next());
            ++count;
        }
        notifyDataSetChanged();
        return count;
    }

    private NearbyUser getItem(int position) {
        // Removes the header/action offset; any position outside the list, including NO_POSITION,
        // yields null.
        int mapped = position - (mHasAction ? 2 : 1);

        if (0 <= mapped && mapped < mItems.size()) {
            return mItems.get(mapped);
        }
        return null;
    }

    private void setImage(@NonNull RoundedImageView imageView, String avatarUrl, Integer objId) {
        Context context = imageView.getContext();

        // A non-zero result means a built-in vector avatar is shown instead of a network image.
        int defaultRes = UIUtils.getDefaultAvatarVectorRes(avatarUrl);
        if (defaultRes != 0) {
            // Cancels any pending load so that it cannot later overwrite the default image on a
            // recycled view; the obj_id tag is cleared to match.
            Picasso.with(context).cancelRequest((Target) imageView);
            imageView.setImageResource(defaultRes);
            imageView.setTag(R.id.obj_id, null);
        } else {
            // An empty URL becomes null, which Picasso treats as no request and shows only the
            // placeholder.
            RequestCreator creator = Picasso.with(context)
                    .load(!TextUtils.isEmpty(avatarUrl) ? avatarUrl : null)
                    .resize(mImageSize, mImageSize)
                    .centerCrop()
                    .tag(mPicassoTag);

            // Lollipop and later take the vector by resource id; older versions inflate it through
            // VectorDrawableCompat and fall back to a bitmap resource if that returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                creator.placeholder(R.drawable.img_default_user);
            } else {
                VectorDrawableCompat drawable = VectorDrawableCompat.create(
                        context.getResources(),
                        R.drawable.img_default_user,
                        context.getTheme()
                );

                if (drawable != null) {
                    creator.placeholder(drawable);
                } else {
                    creator.placeholder(R.drawable.default_userpict_s);
                }
            }

            creator.into((Target) imageView);

            imageView.setTag(R.id.obj_id, objId);
        }
    }

    /**
     * Used for both action and user rows; which one it serves depends on whether its layout
     * contains iv_action.
     */
    public final class FeaturedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final SeeableRoundedImageView photo;

        final ImageView action;
        final TextView name;
        final View label;

        FeaturedHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            photo = (SeeableRoundedImageView) itemView.findViewById(R.id.sriv_photo);
            // The callbacks double as the photo's SeeListener, so one object receives both taps
            // and those events.
            photo.setSeeListener(mCallbacks);
            action = (ImageView) itemView.findViewById(R.id.iv_action);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            label = itemView.findViewById(R.id.iv_label);
        }

        @Override
        public void onClick(View v) {
            if (mCallbacks == null) {
                return;
            }
            // action is non-null only when inflated from the action layout, so a tap there opens
            // the featured dialog instead of a profile.
            if (action != null) {
                mCallbacks.showFeaturedDialog();
            } else {
                // May be NO_POSITION while the layout is changing; getItem then returns null and
                // the tap is ignored.
                int position = getAdapterPosition();

                NearbyUser item = getItem(position);

                if (item != null) {
                    AnalyticsManager.sendEvent("Tap::Featured::Avatar");
                    mCallbacks.showUser(item);
                }
            }
        }

    }

    /**
     * Wraps the externally supplied header view; nothing is ever bound to it.
     */
    private final class DummyHolder extends RecyclerView.ViewHolder {

        DummyHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Implemented by the host; also receives the photos' SeeListener events.
     */
    public interface Callbacks extends SeeListener {

        void showUser(@NonNull NearbyUser user);

        void showFeaturedDialog();

    }

}
