/*
 * Feeds a fixed grid of five photo slots from a user's photo list. updatePhotos copies the list
 * into a SortedList ordered by Photo.compareTo, and every change that list reports redraws the
 * whole grid. onBindViewHolder turns each position into a loaded photo, an add button or a
 * spinner, and can add a coin prize badge. PhotoHolder sends taps on a cell or on its delete icon
 * to the PhotoCallbacks. Two thresholds captured on the first updatePhotos call decide which slots
 * can show prizes and delete icons.
 */
package com.calmedor.android.app.screen.photosupload;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Achievement;
import com.calmedor.android.app.model.MyUser;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.ui.image.CircularProgressDrawable;
import com.calmedor.android.app.ui.image.CropSquareTransformation;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.UIUtils;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {

    /**
     * Receives add and delete taps from PhotoHolder; when null, taps are ignored.
     */
    private final PhotoCallbacks mCallbacks;

    private final SortedList<Photo> mPhotos;

    private final boolean mPrizeVisible;
    private final boolean mDeleteVisible;

    /**
     * Amount from the user's first "photo" achievement, or -1 until one is found; at -1 every slot
     * passes the prize check.
     */
    private int mAchievementPhotos = -1;
    /**
     * Photo count seen on the first updatePhotos call, or -1 before it; only slots at or past this
     * index can show the delete icon.
     */
    private int mInitialPhotos = -1;

    public PhotoAdapter(PhotoCallbacks callbacks, boolean prizeVisible, boolean deleteVisible) {
        mCallbacks = callbacks;
        mPrizeVisible = prizeVisible;
        mDeleteVisible = deleteVisible;

        mPhotos = new SortedList<>(Photo.class, new SortedList.Callback<Photo>() {
            @Override
            public int compare(Photo o1, Photo o2) {
                // Nulls sort before any photo: two nulls compare equal, and a null against a photo
                // gives -1.
                if (o1 == null) {
                    return o2 == null ? 0 : -1;
                } else if (o2 == null) {
                    return 1;
                }
                return o1.compareTo(o2);
            }

            @Override
            public boolean areItemsTheSame(Photo item1, Photo item2) {
                // Identity is the id alone, so a new url under the same id counts as a change, not
                // a new item.
                return item1.id == item2.id;
            }

            @Override
            public boolean areContentsTheSame(Photo oldItem, Photo newItem) {
                // Only url (compared null-safely) and isAvatar are checked; changes to other
                // fields do not count as a content change.
                return (oldItem.url == null ? newItem.url == null : oldItem.url.equals(newItem.url))
                        && oldItem.isAvatar == newItem.isAvatar;
            }

            @Override
            public void onInserted(int position, int count) {
                // Each callback redraws all five slots instead of the reported range, so padded
                // positions past the list end are rebound too.
                notifyDataSetChanged();
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyDataSetChanged();
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyDataSetChanged();
            }

            @Override
            public void onChanged(int position, int count) {
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new PhotoHolder(inflater.inflate(R.layout.item_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        final Photo photo;
        // Positions past the stored photos get an empty Photo, whose null url makes them render as
        // add slots below.
        if (position >= 0 && position < mPhotos.size()) {
            photo = mPhotos.get(position);
        } else {
            photo = new Photo();
        }
        Context context = holder.itemView.getContext();

        // Prizes are keyed by the 1-based slot number as a string, so position 0 looks up "1".
        Integer prize = Config.PHOTO_PRIZES.get(String.valueOf(position + 1));
        // With an achievement amount of 2, positions 0 and 1 hide the badge and positions 2 to 4
        // show it if a positive prize exists.
        if (mPrizeVisible && position >= mAchievementPhotos && prize != null && prize > 0) {
            holder.infoView.setVisibility(View.VISIBLE);
            holder.infoView.setText("+" + prize);
        } else {
            holder.infoView.setVisibility(View.GONE);
        }

        // An empty url, or the "dummy" or "progress" marker, means the slot has no finished photo
        // to show.
        if (TextUtils.isEmpty(photo.url)
                || "dummy".equals(photo.description) || "progress".equals(photo.description)) {
            holder.photoView.setImageDrawable(null);
            holder.labelView.setVisibility(View.VISIBLE);
            // Only the first free slot is tappable: with two photos, position 2 is enabled while 3
            // and 4 stay inert.
            holder.itemView.setEnabled(position == mPhotos.size());
            holder.itemView.setClickable(position == mPhotos.size());
            holder.infoView.setAlpha(1.f);
            holder.deleteView.setVisibility(View.GONE);

            if ("dummy".equals(photo.description) || "progress".equals(photo.description)) {
                CircularProgressDrawable drawable = new CircularProgressDrawable(context, holder.labelView);
                drawable.updateSizes(0);
                drawable.setBackgroundColor(0);
                drawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.white));
                holder.labelView.setImageDrawable(drawable);
                drawable.start();
            } else {
                holder.labelView.setImageResource(R.drawable.chat_stickers_add);
            }
        } else {
            holder.labelView.setVisibility(View.GONE);
            // With 1 initial photo, the delete icon can appear from position 1 on, that is, only
            // on photos added after the first load.
            boolean showDelete = mDeleteVisible && position >= mInitialPhotos;
            holder.deleteView.setVisibility(showDelete ? View.VISIBLE : View.GONE);
            // Filled slots take no cell taps and dim the prize badge; the delete icon keeps its
            // own listener.
            holder.itemView.setEnabled(false);
            holder.itemView.setClickable(false);
            holder.infoView.setAlpha(.4f);
            // A non-zero resource means the url maps to a bundled default avatar, which is shown
            // without a network load.
            int defaultAvatarRes = UIUtils.getDefaultAvatarRes(photo.url);
            if (defaultAvatarRes != 0) {
                holder.photoView.setImageResource(defaultAvatarRes);
            } else {
                // Dropping the cached bitmap first makes Picasso fetch this url again, so an image
                // replaced under the same url shows up to date.
                Picasso.with(context).invalidate(photo.url);
                RequestCreator request = Picasso.with(context).load(photo.url)
                        .fit().noFade()
                        .placeholder(R.drawable.default_userpict_s);
                // Urls with a /c<width>x<height> segment skip centerInside and
                // CropSquareTransformation(48); all other urls get both.
                if (!photo.url.matches(".*\\/c\\d+x\\d+.*")) {
                    request.centerInside()
                        .transform(new CropSquareTransformation(48));
                }
                request.into(holder.photoView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count is five whatever the photo count; onBindViewHolder and getItemId pad the extra
        // positions.
        return 5;
    }

    @Override
    public long getItemId(int position) {
        // Padded slots get id -10 - position, so position 2 gets -12, giving each slot its own
        // stable id.
        if (position >= 0 && position < mPhotos.size()) {
            return mPhotos.get(position).id;
        } else {
            return -10 - position;
        }
    }

    public void updatePhotos(MyUser user) {
        // The search repeats on each call until a "photo" achievement is found; after that the
        // first value is kept.
        if (mAchievementPhotos < 0) {
            for (Achievement achievement : user.achievements) {
                if ("photo".equals(achievement.type)) {
                    mAchievementPhotos = achievement.amount;
                    break;
                }
            }
        }

        if (mInitialPhotos < 0) {
            // Fixed at the first call, so photos added later in this session fall at or past this
            // index.
            mInitialPhotos = user.photos.size();
        }

        mPhotos.beginBatchedUpdates();
        try {
            mPhotos.clear();
            mPhotos.addAll(user.photos);
        } finally {
            mPhotos.endBatchedUpdates();
        }
    }

    final class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView photoView;
        final ImageView labelView;
        final ImageView deleteView;
        final TextView infoView;

        PhotoHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            photoView = (ImageView) itemView.findViewById(R.id.riv_photo);
            labelView = (ImageView) itemView.findViewById(R.id.iv_label);
            deleteView = (ImageView) itemView.findViewById(R.id.iv_action);
            deleteView.setOnClickListener(this);
            infoView = (TextView) itemView.findViewById(R.id.tv_info);

            Context context = itemView.getContext();
            Resources res = context.getResources();
            Resources.Theme theme = context.getTheme();
            // The coin is sized at 1.2 times the badge text size, so 20px text gives a 24px icon;
            // it is tinted yellow and placed at the text's end.
            Drawable d = VectorDrawableCompat.create(res, R.drawable.ic_coin, theme);
            if (d != null) {
                Drawable wrapped = DrawableCompat.wrap(d);
                // Mutating the wrapped drawable keeps the tint from reaching other drawables that
                // share its constant state.
                wrapped.mutate();
                int size = Math.round(infoView.getTextSize() * 1.2f);
                wrapped.setBounds(0, 0, size, size);
                DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, R.color.yellow));
                d = wrapped;
            }
            TextViewCompat.setCompoundDrawablesRelative(infoView, null, null, d, null);
        }

        @Override
        public void onClick(View v) {
            if (mCallbacks != null) {
                if (v == deleteView) {
                    // getAdapterPosition can be -1 or a padded slot, so only positions inside the
                    // list resolve a photo.
                    int pos = getAdapterPosition();
                    if (pos >= 0 && pos < mPhotos.size()) {
                        Photo photo = mPhotos.get(pos);
                        mCallbacks.onDeleteClick(photo);
                    }
                } else {
                    // Any other click comes from the cell itself, which is enabled only on the
                    // first free slot.
                    mCallbacks.onAddClick(null);
                }
            }
        }
    }
}
