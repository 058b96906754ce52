/*
 * Feeds a RecyclerView with the daily photo rating list, built from a ratings snapshot that
 * updateRatings turns into rows: yesterday's winners, or a no-data row, then today's entries or a
 * second no-data row. Each row's view type is picked from its data (no-data row, winner, current
 * user, or plain), and each type gets its own holder and layout. The current user's row is
 * mirrored in a separate "me" container outside the list. That container becomes a sticky holder
 * while the adapter is attached. The scroll listener, bind and type lookup share mMePosition to
 * decide whether the sticky copy or the in-list row is shown.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.SurfUser;
import com.calmedor.android.app.ui.RatingsActivity;
import com.calmedor.android.app.ui.image.RoundedCornersTransformation;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.Config;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.ListManagerUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class RatingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Cleanable {

	private static final int DEFAULT_ITEM_TYPE = 0;
	private static final int WINNERS_ITEM_TYPE = 1;
	private static final int ME_ITEM_TYPE = 2;
	private static final int NO_DATA_ITEM_TYPE = 3;

	private final List<RatingsActivity.RatingPhoto> mItems = new ArrayList<>();
	private final int mRadius;
	private final View mMeContainer;
	private final Callbacks mCallbacks;
	private final RecyclerView.OnScrollListener mScrollListener;

	/**
	 * Adapter index of the current user's row, or -1 when there is no such row; kept in step with
	 * mItems by updateRatings, clearItems and getItemViewType.
	 */
	private int mMePosition = -1;
	private long mMeUserId = -1L;
	/**
	 * Taken from the latest snapshot; the no-data row compares it with 86040 to choose its
	 * message.
	 */
	private long mTimeLeft = -1L;

	private RecyclerView mRecyclerView;
	/**
	 * Wraps mMeContainer only while attached to a RecyclerView; null otherwise, so every use is
	 * null-checked.
	 */
	private MeRatingHolder mStickyViewHolder;

	public RatingsAdapter(Context context, View meContainer, Callbacks callbacks) {
		mRadius = context.getResources().getDimensionPixelSize(R.dimen.square_photo_corner_radius);
		mMeContainer = meContainer;
		mCallbacks = callbacks;
		mScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				onContentScrolled(recyclerView);
			}
		};
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		switch (viewType) {
			case WINNERS_ITEM_TYPE:
				holder = new WinnerRatingHolder(inflater.inflate(R.layout.item_ratings_day_photo_winner, parent, false));
				break;
			case ME_ITEM_TYPE:
				holder = new MeRatingHolder(inflater.inflate(R.layout.item_ratings_day_photo_me, parent, false));
				break;
			case NO_DATA_ITEM_TYPE:
				holder = new NoDataHolder(inflater.inflate(R.layout.item_ratings_no_data, parent, false));
				break;
			default:
				holder = new RatingHolder(inflater.inflate(R.layout.item_ratings_day_photo, parent, false));
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// NoDataHolder is tested first because it does not extend RatingHolder; the other three
		// holder types all do.
		if (holder instanceof NoDataHolder) {
			NoDataHolder noDataHolder = (NoDataHolder) holder;
			RatingsActivity.RatingPhoto item = getItem(position);
			if (item == null) {
				noDataHolder.message.setText(null);
			} else {
				// Only the placeholder added for yesterday is marked winner, so only that row can
				// show the "result soon" text, and only while mTimeLeft exceeds 86040.
				noDataHolder.message.setText(item.winner && mTimeLeft > 86040.0 ? R.string.ratings_result_soon : R.string.ratings_no_data);
			}
		} else if (holder instanceof RatingHolder) {
			RatingHolder ratingHolder = (RatingHolder) holder;
			Context c = ratingHolder.itemView.getContext();
			RatingsActivity.RatingPhoto item = getItem(position);
			// A null item can only come from an out-of-range position. The row is blanked, and its
			// tag is cleared so a click on it does nothing.
			if (item == null) {
				ratingHolder.itemView.setTag(null);
				ratingHolder.photo.setImageBitmap(null);
				ratingHolder.name.setText(null);
				ratingHolder.rating.setText(null);
				if (ratingHolder.position != null) {
					ratingHolder.position.setText(null);
				}
			} else {
				ratingHolder.itemView.setTag(item);
				// Developer builds prefix the user id, e.g. "42:Ann".
				String name = (DebugUtils.isDeveloper(c) ? item.userId + ":" : "") + item.name;
				if (item.userId == mMeUserId) {
					ratingHolder.name.setText(c.getString(R.string.ratings_you, name));
				} else if (ratingHolder instanceof WinnerRatingHolder) {
					ratingHolder.name.setText(name);
				} else {
					// Age is appended at 80% size: "Ann" with age 25 becomes "Ann, 25", where only
					// ", 25" is smaller; an age of 0 or less adds nothing.
					SpannableString ss = new SpannableString(name + (item.age > 0 ? (", " + item.age) : ""));
					int start = name.length();
					ss.setSpan(new RelativeSizeSpan(.8f), start, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					ratingHolder.name.setText(ss);
				}
				// Counts from 10000 up are shown in whole thousands, rounded down by integer
				// division: 12345 gives "12K", while 9999 stays "9999".
				ratingHolder.rating.setText(item.likes < 10000 ? String.valueOf(item.likes) : (String.valueOf(item.likes / 1000) + "K"));
				if (ratingHolder.position != null) {
					ratingHolder.position.setText(String.valueOf(item.position));
				}
				int iconRes = UIUtils.getDefaultAvatarRes(item.photo);
				RequestCreator requestCreator;
				// A zero resource id means the photo string is loaded as a URL. An empty string is
				// passed as null rather than as an empty path.
				if (iconRes == 0) {
					requestCreator = Picasso.with(c).load(TextUtils.isEmpty(item.photo) ? null : item.photo);
				} else {
					requestCreator = Picasso.with(c).load(iconRes);
				}
				if (!(ratingHolder instanceof WinnerRatingHolder)) {
					requestCreator.resizeDimen(R.dimen.base_avatar_size, R.dimen.base_avatar_size).placeholder(R.drawable.default_userpict_s).transform(new RoundedCornersTransformation(mRadius));
				} else {
					requestCreator.fit().placeholder(R.drawable.default_userpict_s);
				}
				requestCreator.into(ratingHolder.photo);

				// If the real "me" row is bound while the sticky copy is showing, and the row
				// already fits above the list's bottom padding, the sticky copy is hidden so the
				// row does not appear twice.
				if (holder instanceof MeRatingHolder && mStickyViewHolder != null && mStickyViewHolder.itemView.getVisibility() == View.VISIBLE) {
					int bottom = mRecyclerView.getHeight() - mRecyclerView.getPaddingBottom();
					if (holder.itemView.getBottom() <= bottom) {
						mStickyViewHolder.itemView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	/**
	 * Returns null instead of throwing for an out-of-range position; every caller checks for null.
	 */
	private RatingsActivity.RatingPhoto getItem(int position) {
		try {
			return mItems.get(position);
		} catch (IndexOutOfBoundsException ignored) {
			return null;
		}
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = DEFAULT_ITEM_TYPE;
		RatingsActivity.RatingPhoto item = getItem(position);
		if (item != null) {
			// Placeholder rows are recognised by user id 0 together with the name "dummy", the
			// values updateRatings gives them.
			if (item.userId == 0 && "dummy".equals(item.name)) {
				viewType = NO_DATA_ITEM_TYPE;
			} else if (item.winner) {
				viewType = WINNERS_ITEM_TYPE;
			} else if (item.userId == mMeUserId) {
				// Type lookup also tracks where the user's row sits. When the index moves, the
				// sticky copy is rebound to the new position so it shows the same data as the row.
				if (mMePosition != position) {
					// position was changed
					mMePosition = position;
					if (mStickyViewHolder != null) {
						// need rebind
						onBindViewHolder(mStickyViewHolder, mMePosition);
					}
				}
				viewType = ME_ITEM_TYPE;
			}
		}
		return viewType;
	}

	@Override
	public long getItemId(int position) {
		RatingsActivity.RatingPhoto item = getItem(position);
		// Placeholders both report id 0.
		if (item != null) return item.userId;

		return RecyclerView.NO_ID;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		mRecyclerView = recyclerView;
		mRecyclerView.addOnScrollListener(mScrollListener);

		// A new sticky holder is made on each attach and stays hidden until updateRatings or a
		// scroll decides otherwise.
		mStickyViewHolder = new MeRatingHolder(mMeContainer);
		mStickyViewHolder.itemView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);

		recyclerView.removeOnScrollListener(mScrollListener);
		mStickyViewHolder = null;
		mRecyclerView = null;
	}

	@Override
	public void clearItems() {
		mItems.clear();
		mMeUserId = -1L;
		mMePosition = -1;
		// The sticky copy is hidden because no row exists any more for it to mirror.
		if (mStickyViewHolder != null) {
			mStickyViewHolder.itemView.setVisibility(View.INVISIBLE);
		}
		notifyDataSetChanged();
	}

	public void updateRatings(RatingsActivity.Ratings ratings) {
		mTimeLeft = ratings.timeLeft;

		mItems.clear();

		// Winners are flagged here, so the winner view type and click handling apply to these
		// rows.
		if (ratings.yesterday != null && !ratings.yesterday.isEmpty()) {
			for (RatingsActivity.RatingPhoto yesterdayRating : ratings.yesterday) {
				yesterdayRating.winner = true;
				mItems.add(yesterdayRating);
			}
		} else if ((ratings.today != null && !ratings.today.isEmpty()) || ratings.me != null) {
			RatingsActivity.RatingPhoto dummyPhotoToShowNoData = new RatingsActivity.RatingPhoto();
			dummyPhotoToShowNoData.userId = 0;
			dummyPhotoToShowNoData.name = "dummy";
			dummyPhotoToShowNoData.winner = true;
			mItems.add(dummyPhotoToShowNoData);
		}

		if (ratings.today != null && !ratings.today.isEmpty()) {
			mItems.addAll(ratings.today);
		} else if (!mItems.isEmpty() && ratings.me == null) {
			RatingsActivity.RatingPhoto dummyPhotoToShowNoData = new RatingsActivity.RatingPhoto();
			dummyPhotoToShowNoData.userId = 0;
			dummyPhotoToShowNoData.name = "dummy";
			mItems.add(dummyPhotoToShowNoData);
		}

		// The current user's index is looked up only after this call, in the list as it then
		// stands.
		ListManagerUtils.replaceSavingLocation(mItems, ratings.me);

		// update me
		if (ratings.me != null) {
			mMeUserId = ratings.me.userId;

			// indexOf returns -1 when the entry is absent, which the else branch keeps as the "no
			// row" value.
			mMePosition = mItems.indexOf(ratings.me);
			if (mMePosition >= 0) {
				if (mStickyViewHolder != null) {
					onBindViewHolder(mStickyViewHolder, mMePosition);
				}
			} else {
				mMePosition = -1;
			}
		} else {
			mMeUserId = -1L;
			mMePosition = -1;
		}

		// update me button
		if (mStickyViewHolder != null) {
			// Initial visibility only; onContentScrolled below refines it against the laid-out
			// children.
			mStickyViewHolder.itemView.setVisibility(mMePosition != -1 ? View.VISIBLE : View.INVISIBLE);
		}

		notifyDataSetChanged();
		if (mRecyclerView != null) {
			mRecyclerView.scrollToPosition(0);
		}
		// Runs even when detached, because onContentScrolled returns early for a null RecyclerView
		// or sticky holder.
		onContentScrolled(mRecyclerView);
	}

	/**
	 * Shows the sticky copy only while the user's row lies below the visible area or is cut off at
	 * the bottom. Example: if the first visible position is 5 and mMePosition is 3, the row has
	 * scrolled off the top, so the sticky copy is hidden.
	 */
	private void onContentScrolled(RecyclerView recyclerView) {
		if (mStickyViewHolder != null && recyclerView != null) {
			int count = recyclerView.getChildCount();
			if (count != 0 && mMePosition != -1) {
				View firstChild = recyclerView.getChildAt(0);
				if (firstChild != null && recyclerView.getChildAdapterPosition(firstChild) > mMePosition) {
					mStickyViewHolder.itemView.setVisibility(View.INVISIBLE);
					return;
				}

				boolean hiddenUnderMeButton = false;
				// Scans from the bottom child up, since the user's row is expected near the bottom
				// edge. If the row is not laid out at all, hiddenUnderMeButton stays false and the
				// sticky copy is shown.
				for (int i = count - 1; i >= 0; i--) {
					View child = recyclerView.getChildAt(i);
					if (child == null) continue;
					RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
					if (holder instanceof MeRatingHolder) {
						int recyclerBottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
						hiddenUnderMeButton = child.getBottom() <= recyclerBottom;
						// A partly visible row is made invisible so only the sticky copy shows; a
						// fully visible row is restored.
						child.setVisibility(hiddenUnderMeButton ? View.VISIBLE : View.INVISIBLE);
						break;
					}
				}
				mStickyViewHolder.itemView.setVisibility(hiddenUnderMeButton ? View.INVISIBLE : View.VISIBLE);
			} else {
				mStickyViewHolder.itemView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private class RatingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		final ImageView photo;
		final TextView name, rating, position;

		RatingHolder(View v) {
			super(v);
			v.setOnClickListener(this);
			photo = (ImageView) v.findViewById(R.id.iv_photo);
			position = (TextView) v.findViewById(R.id.txt_count);
			name = (TextView) v.findViewById(R.id.text_name);
			rating = (TextView) v.findViewById(R.id.text_rating);

			// Plain and "me" rows get the large like icon here. Winner rows skip it because their
			// own constructor sets a smaller icon after this one.
			if (!(this instanceof WinnerRatingHolder)) {
				Context context = v.getContext();
				Resources res = context.getResources();
				Resources.Theme theme = context.getTheme();
				VectorDrawableCompat drawable = VectorDrawableCompat.create(res, R.drawable.ic_ratings_like_big, theme);
				TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rating, null, null, drawable, null);
			}
		}

		@Override
		public void onClick(View v) {
			if (mCallbacks == null) return;
			// The tag is the bound item, or null for a blanked row.
			RatingsActivity.RatingPhoto photo = (RatingsActivity.RatingPhoto) v.getTag();
			if (photo == null) return;
			if (photo.userId != mMeUserId) {
				SurfUser surfUser = new SurfUser();
				surfUser.id = photo.userId;
				surfUser.avatarSmall = photo.photo;
				surfUser.name = photo.name;
				surfUser.age = Integer.MIN_VALUE;
				AnalyticsManager.sendEvent("Tap::PhotoOfDay::User");
				mCallbacks.showUser(surfUser);
			} else {
				if (this instanceof WinnerRatingHolder) {
					// The bonus is looked up by the winner's place as a string key. The dialog
					// opens only when an entry exists and is not negative.
					Integer likes = Config.DAY_PHOTO_BONUSES.get(String.valueOf(photo.position));
					if (likes != null && likes >= 0) {
						AnalyticsManager.sendEvent("Tap::PhotoOfDay::MeWin");
						mCallbacks.showWinnerDialog(photo.position, likes);
					}
				} else {
					AnalyticsManager.sendEvent("Tap::PhotoOfDay::MeHelp");
					mCallbacks.showShareDialog();
				}
			}
		}
	}

	private final class MeRatingHolder extends RatingHolder {
		MeRatingHolder(View v) {
			super(v);
		}
	}

	private final class WinnerRatingHolder extends RatingHolder {
		WinnerRatingHolder(View v) {
			super(v);

			Context context = v.getContext();
			Resources res = context.getResources();
			Resources.Theme theme = context.getTheme();
			VectorDrawableCompat drawable = VectorDrawableCompat.create(res, R.drawable.ic_ratings_like, theme);
			TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rating, null, null, drawable, null);
		}
	}

	private class NoDataHolder extends RecyclerView.ViewHolder {

		final TextView message;

		NoDataHolder(View v) {
			super(v);

			// Flags this row in its view tag under the no_divider_bottom key.
			v.setTag(R.id.no_divider_bottom, true);

			message = (TextView) v.findViewById(R.id.text_message);
		}
	}

	public interface Callbacks extends OnUserCallback {

		void showShareDialog();

		void showWinnerDialog(int place, int bonus);

	}

}
