/*
 * Shows a list of users as cards: each row gets a styled name line, an avatar and an info line
 * with inline icons. The user list is held by reference, not copied, so changes the caller makes
 * to it show in getCount and getView. The endless-scroll callback is asked for more data when the
 * list starts empty and again for any position it flags during getView. Rows reuse a Holder stored
 * as the view's tag so lookups run once per inflated view.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.CustomCardView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BrowseUser;
import com.calmedor.android.app.ui.image.ThumbnailImageView;
import com.calmedor.android.app.ui.text.CenteredImageSpan;
import com.calmedor.android.app.util.DebugUtils;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.Date;
import java.util.List;

public class BrowseAdapter extends BaseAdapter {

	private final List<BrowseUser> mItems;
	private final EndlessAdapter.EndlessScrollCallback mEndlessCallback;

	private final Typeface mTypefaceLight;

	private final int mTextNameColor;
	private final int mTextInverseColor;
	private final int mTextInfoColor;
	private final int mFeaturedColor;
	private final float mElevation;

	public BrowseAdapter(Context context, List<BrowseUser> items, EndlessAdapter.EndlessScrollCallback callback) {
		mEndlessCallback = callback;
		mItems = items;

		mTextNameColor = UIUtils.fetchColor(context, android.R.attr.textColorPrimary);
		mTextInverseColor = UIUtils.fetchColor(context, android.R.attr.textColorPrimaryInverse);
		mTextInfoColor = UIUtils.fetchColor(context, android.R.attr.textColorSecondary);
		mFeaturedColor = ContextCompat.getColor(context, R.color.yellow);
		mElevation = context.getResources().getDimension(R.dimen.browse_card_elevation);

		// Before Jelly Bean the light font is loaded from assets. On later versions it stays null
		// and the name keeps its layout typeface.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mTypefaceLight = Typeface.createFromAsset(context.getAssets(), "fonts/robotolight.ttf");
		} else {
			mTypefaceLight = null;
		}

		// An empty list starts the first load at once, because getView, which asks for more, never
		// runs with zero rows. The callback must therefore not be null.
		if (mItems.size() == 0) {
			mEndlessCallback.onLoadMore();
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public BrowseUser getItem(int position) {
		if (position >= 0 && position < getCount()) {
			return mItems.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		BrowseUser item = getItem(position);
		return item != null ? item.id : -1;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The callback decides, per position, whether this bind should start another load.
		if (mEndlessCallback.shouldLoadMore(position)) {
			mEndlessCallback.onLoadMore();
		}

		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse, parent, false);
			holder = new Holder(convertView);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Recycled views may keep state from a previous row, so overlay, skip, meet and elevation
		// are reset on every bind.
		holder.overlay.setVisibility(View.GONE);
		holder.skip.setVisibility(View.GONE);
		holder.meet.setVisibility(View.GONE);
		if (holder.card != null) {
			holder.card.setCardElevation(mElevation);
		}

		BrowseUser item = getItem(position);
		// getItem returns null for an out-of-range position; the row is then blanked rather than
		// left showing stale data.
		if (item == null) {
			holder.name.setText(null);
			holder.info.setText(null);
			holder.avatar.setImageDrawable(null);
			return convertView;
		}

		Context context = parent.getContext();

		if (holder.card != null) {
			holder.card.setCardBackgroundColor(item.isWP != 0 ? mFeaturedColor : 0xffffffff);
		}
		holder.label.setVisibility(item.isWP != 0 ? View.VISIBLE : View.GONE);

		@DrawableRes int onlineStatusIcon = 0;
		Date lastRequestTime = HelpUtils.parseDate(item.lastRequestTime);
		if (item.isOnline) {
			onlineStatusIcon = R.drawable.online_sign_big;
		} else {
			long now = System.currentTimeMillis();
			// a request within the last five minutes counts as online
			if (lastRequestTime != null && (Math.abs(now - lastRequestTime.getTime()) <= 300000L)) {
				onlineStatusIcon = R.drawable.online_sign_big;
			}
		}

		StringBuilder name = new StringBuilder();
		StringBuilder age = new StringBuilder();
		if (item.age > 0) {
			age.append(", ").append(item.age);
		}

		if (onlineStatusIcon != 0) {
			// Two leading spaces reserve room; the first one is later replaced by the online icon
			// span.
			name.append("  ");
		}

		if (DebugUtils.isDeveloper(context)) {
			name.append(item.id).append(':');
		}
		name.append(item.name);
		// The spans cover only the name part, so the age keeps the default size and font. Example:
		// name "  Ann" and age ", 25" give "  Ann, 25", with spans over 0..5.
		SpannableString span = new SpannableString(name.toString() + age.toString());
		int length = name.length();
		span.setSpan(new TypefaceSpan("sans-serif"), 0, length, 0);
		span.setSpan(new RelativeSizeSpan(1.4f), 0, length, 0);

		if (onlineStatusIcon != 0) {
			span.setSpan(new CenteredImageSpan(context, onlineStatusIcon), 0, 1, 0);
		}

		holder.name.setText(span);
		holder.name.setTextColor(item.isWP != 0 ? mTextInverseColor : mTextNameColor);

		@DrawableRes int defaultResId = UIUtils.getDefaultAvatarVectorRes(item.avatar);
		if (defaultResId != 0) {
			// Any pending Picasso load is cancelled so that a late load for a previous row cannot
			// overwrite the default avatar.
			Picasso.with(context).cancelRequest(holder.avatar);
			holder.avatar.setImageResource(defaultResId);
		} else {
			// An empty avatar is passed as null, so Picasso shows only the placeholder.
			RequestCreator picasso = Picasso.with(context).load(TextUtils.isEmpty(item.avatar) ? null : item.avatar).fit();
			// Lollipop and later can inflate the vector placeholder as a resource. Older versions
			// go through VectorDrawableCompat, with a bitmap resource if that returns null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				picasso.placeholder(R.drawable.img_default_user);
			} else {
				VectorDrawableCompat drawable = VectorDrawableCompat.create(context.getResources(), R.drawable.img_default_user, context.getTheme());
				if (drawable != null) {
					picasso.placeholder(drawable);
				} else {
					picasso.placeholder(R.drawable.default_userpict_s);
				}
			}

			// A ThumbnailImageView gets the prepared request together with avatarSmall; any other
			// ImageView receives the request directly.
			if (holder.avatar instanceof ThumbnailImageView) {
				((ThumbnailImageView) holder.avatar).load(item.avatarSmall, picasso, null);
			} else {
				picasso.into(holder.avatar);
			}
		}

		String distance = HelpUtils.buildDistanceString(context, item.distance);
		String photosCount = item.photosCount > 0 ? String.valueOf(item.photosCount) : "";

		// Icons are 1.5 times the info text height. For example, 14px text gives 21px icons.
		float iconSize = holder.info.getTextSize() * 1.5f;
		int iconTextColor = item.isWP != 0 ? mTextInverseColor : mTextInfoColor;

		// These lengths must match the padding appended below so that spanStart lands on the photo
		// section's first space.
		int distanceMargin = "    ".length();
		int photosCountMargin = "  ".length();
		int spanStart = 0;
		SpannableStringBuilder infoSpan = new SpannableStringBuilder();
		if (!TextUtils.isEmpty(distance)) {
			infoSpan.append("  ").append(distance).append("    ");
		}
		if (!TextUtils.isEmpty(photosCount)) {
			infoSpan.append("  ").append(photosCount);
		}

		if (!TextUtils.isEmpty(distance)) {
			int color = Color.parseColor("#81CECF");
			Drawable drawable = createInlineDrawable(context, R.drawable.ic_location, iconSize, color);
			if (drawable != null) {
				infoSpan.setSpan(new CenteredImageSpan(drawable), spanStart, spanStart + 1, 0);
				// The distance section is two spaces, the distance, then four spaces. For "3 km"
				// that is 2+4+4 = 10, so the photo icon replaces character 10.
				spanStart += photosCountMargin + distance.length() + distanceMargin;
			}
		}

		if (!TextUtils.isEmpty(photosCount)) {
			int color = Color.parseColor("#CE8BE2");
			Drawable drawable = createInlineDrawable(context, R.drawable.ic_photos2, iconSize, color);
			if (drawable != null) {
				infoSpan.setSpan(new CenteredImageSpan(drawable), spanStart, spanStart + 1, 0);
			}
		}

		holder.info.setTextColor(iconTextColor);
		holder.info.setText(infoSpan);

		return convertView;
	}

	/**
	 * Loads a vector-compatible drawable, tints it and bounds it to the given height while keeping
	 * its aspect ratio. For example, a 24x32 source at size 21 gives round(21*0.75)=16 wide and 21
	 * high. Returns null if the resource cannot be loaded.
	 */
	private Drawable createInlineDrawable(Context context, @DrawableRes int resId, float size, @ColorInt int color) {
		Drawable drawable = AppCompatResources.getDrawable(context, resId);
		if (drawable != null) {
			// Wrapping lets DrawableCompat tint the drawable on versions without native drawable
			// tinting.
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTint(drawable, color);
			int width = Math.round(size * ((float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight()));
			int height = Math.round(size);

			drawable.setBounds(0, 0, width, height);
		}
		return drawable;
	}

	/**
	 * Caches a row's child views. The constructor stores itself as the view's tag, which getView
	 * reads back for recycled views.
	 */
	private final class Holder {

		final CustomCardView card;
		final TextView name;
		final TextView info;
		final ImageView avatar;
		final ImageView label;
		final View overlay;
		final ImageView skip;
		final ImageView meet;

		Holder(View view) {
			view.setTag(this);

			// card is non-null only when the inflated root itself is a CustomCardView, so getView
			// checks it before use.
			card = view instanceof CustomCardView ? (CustomCardView) view : null;
			name = (TextView) view.findViewById(R.id.tv_name);
			// The typeface is set once here because a recycled view keeps it.
			if (mTypefaceLight != null) {
				name.setTypeface(mTypefaceLight);
			}
			info = (TextView) view.findViewById(R.id.tv_info);
			avatar = (ImageView) view.findViewById(R.id.iv_avatar);
			label = (ImageView) view.findViewById(R.id.iv_label);
			overlay = view.findViewById(R.id.overlay);
			skip = (ImageView) view.findViewById(R.id.iv_skip);
			meet = (ImageView) view.findViewById(R.id.iv_meet);
		}
	}
}
