/*
 * Shows purchasable store items in a RecyclerView, either subscriptions or in-app coin packs, and
 * reports taps on an item's buy button to an OnSkuClickListener. replaceItems wraps each
 * SkuDetails in a WrappedSkuDetails, which works out the currency, the price in micros and, for
 * subscriptions, a price per day. replaceItems also caches the item type and one currency format
 * shared by the whole list, then sorts the items. onCreateViewHolder and onBindViewHolder read
 * that cached type to choose the layout and what to show, so replaceItems must run before rows are
 * created. Items whose SKU contains a POPULAR_SKUS_MASK entry get a highlighted view type.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.IABUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.json.JSONObject;

public class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final boolean DEBUG = false;

    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_POPULAR = 1;

    /**
     * Wrapped items in display order; replaceItems replaces and re-sorts them as a whole.
     */
    private final List<WrappedSkuDetails> mItems = new ArrayList<>();
    private final OnSkuClickListener mSkuClickListener;
    private final String mAppStoreName;
    /**
     * Item type of the first wrapped item whose type is non-empty, or null; it decides the layout
     * of every row, so all rows are laid out as that one type.
     */
    private String mItemType;
    /**
     * Currency format built from the first item whose currency code Currency accepts; stays null
     * when no item's code is accepted.
     */
    private NumberFormat mCurrencyFormat;

    public StoreAdapter(OnSkuClickListener listener, String appStoreName) {
        mSkuClickListener = listener;
        mAppStoreName = appStoreName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final Resources resources = context.getResources();
        final boolean isSubs = "subs".equals(mItemType);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(isSubs ? R.layout.item_store_subs : R.layout.item_store_coins, parent, false);
        StoreHolder vh = new StoreHolder(view);
        if (viewType == VIEW_TYPE_POPULAR) {
            vh.messageView.setVisibility(View.VISIBLE);
            vh.itemView.setBackgroundResource(R.drawable.store_item_popular);
            vh.actionView.setBackgroundResource(R.drawable.btn_yellow);
            if (!isSubs) {
                int basePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.getDisplayMetrics());
                vh.itemView.setPadding(0, basePadding, 0, basePadding);
            }
        }

        if (!isSubs) {
            // The coin icon is sized 22sp square and mutated before it is tinted white, so the
            // tint stays on this copy and not on drawable state shared with other uses of
            // ic_coins; if the vector can't be created, the title gets no start drawable.
            VectorDrawableCompat coinDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_coins, context.getTheme());
            if (coinDrawable != null) {
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22f, resources.getDisplayMetrics());
                coinDrawable.setBounds(0, 0, size, size);
                coinDrawable = (VectorDrawableCompat) coinDrawable.mutate();
                coinDrawable.setTint(ContextCompat.getColor(context, R.color.white));
            }
            TextViewCompat.setCompoundDrawablesRelative(vh.titleView, coinDrawable, null, null, null);
            // Popular coin rows get a different background for the sales badge.
            vh.descriptionView.setBackgroundResource(viewType == VIEW_TYPE_POPULAR ? R.drawable.sales_popular : R.drawable.sales);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        WrappedSkuDetails skuWrapper = mItems.get(position);
        StoreHolder storeHolder = (StoreHolder) holder;
        holder.itemView.setTag(skuWrapper.mSkuDetails);

        if ("subs".equals(mItemType)) {
            // Popular rows keep the yellow button from onCreateViewHolder; other subscriptions are
            // colored by period, green for 91 or 1 days and red for any other period.
            if (getItemViewType(position) != VIEW_TYPE_POPULAR) {
                int subPeriod = IABUtils.getSubscriptionPeriodDays(skuWrapper.mSkuDetails.getSku());
                if (subPeriod == 91 || subPeriod == 1) {
                    storeHolder.actionView.setBackgroundResource(R.drawable.btn_green);
                } else {
                    storeHolder.actionView.setBackgroundResource(R.drawable.btn_red);
                }
            }
            String pricePerDay = "";
            // The per-day price is shown only when it was computed and a currency format exists.
            // Otherwise getPrice() is shown as it is.
            if (skuWrapper.mDayPrice > 0 && mCurrencyFormat != null) {
                pricePerDay = mCurrencyFormat.format(skuWrapper.mDayPrice);
            }
            if (!TextUtils.isEmpty(pricePerDay)) {
                // E.g. a day price of 0.33 with a format that writes $0.33 becomes "$0.33 / day";
                // the span runs from the end of the amount to the end of the text and shrinks the
                // " / day" suffix to 12dip.
                String tmp = pricePerDay + " / " + context.getString(R.string.day).toLowerCase();
                SpannableString has2Sizes = new SpannableString(tmp);
                has2Sizes.setSpan(new AbsoluteSizeSpan(12, true), pricePerDay.length(), has2Sizes.length(), 0);
                storeHolder.priceView.setText(has2Sizes);
            } else {
                storeHolder.priceView.setText(skuWrapper.mSkuDetails.getPrice());
            }
            storeHolder.descriptionView.setText(skuWrapper.mSkuDetails.getDescription());
            storeHolder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            // Only for the com.yandex.store store name is the price rebuilt from micros, e.g.
            // 1990000 micros moves six places left to 1.99 and is then formatted; other stores
            // show the getPrice() text unchanged.
            if ("com.yandex.store".equals(mAppStoreName)) {
                if (skuWrapper.mPriceMicros > 0 && mCurrencyFormat != null) {
                    BigDecimal micros = new BigDecimal(skuWrapper.mPriceMicros);
                    BigDecimal priceAmount = micros.movePointLeft(6); // divide with 10^6
                    storeHolder.priceView.setText(mCurrencyFormat.format(priceAmount.doubleValue()));
                }
            } else {
                storeHolder.priceView.setText(skuWrapper.mSkuDetails.getPrice());
            }
            if (skuWrapper.mItemBonusCount > 0) {
                String bonus = "+" + skuWrapper.mItemBonusCount;
                SpannableString has2Sizes = new SpannableString(context.getString(R.string.store_sales_free, bonus));
                // The string resource receives "+N". The text before its first line break is
                // enlarged 1.2 times, and nothing is enlarged when there is no break or the break
                // is the first character.
                int posNsSign = has2Sizes.toString().indexOf("\n");
                if (posNsSign > 0) {
                    has2Sizes.setSpan(new RelativeSizeSpan(1.2f), 0, posNsSign, 0);
                }
                storeHolder.descriptionView.setText(has2Sizes);
                storeHolder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                storeHolder.descriptionView.setVisibility(View.GONE);
            }
            storeHolder.titleView.setText(String.valueOf(skuWrapper.mItemCount));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        for (String sku : IABUtils.POPULAR_SKUS_MASK) {
            if (mItems.get(position).mSkuDetails.getSku().contains(sku)) {
                return VIEW_TYPE_POPULAR;
            }
        }
        return VIEW_TYPE_DEFAULT;
    }

    @SuppressWarnings("WeakerAccess")
    public void replaceItems(Collection<SkuDetails> skuCol) {
        LOGD("replaceItems: skuCol=" + skuCol);
        mItems.clear();
        mCurrencyFormat = null;
        mItemType = null;

        if (skuCol != null) {
            for (SkuDetails sku : skuCol) {
                if (sku != null) {
                    WrappedSkuDetails created = new WrappedSkuDetails(sku);

                    if (TextUtils.isEmpty(mItemType)) {
                        // cache item type
                        mItemType = sku.getItemType();
                    }

                    if (mCurrencyFormat == null) {
                        // Currency.getInstance throws for null and for codes that are not ISO
                        // 4217, such as a symbol left by the getPrice() fallback. The catch leaves
                        // the format null, so the next item is tried. The format uses the default
                        // locale's number style with this currency swapped in.
                        try {
                            Currency currency = Currency.getInstance(created.mCurrencyCode);
                            NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                            numberFormat.setCurrency(currency);
                            mCurrencyFormat = numberFormat;
                        } catch (Exception e) {
                            LOGD("Can't get instance of Currency for code [" + created.mCurrencyCode + "]");
                        }
                    }
                    mItems.add(created);
                }
            }
        }

        // Order: null types last, in-app before subscriptions. In-app items matching an earlier
        // mask entry come first. Subscriptions go by ascending day price. Ties fall through to
        // getTitle().
        Collections.sort(mItems, new Comparator<WrappedSkuDetails>() {
            @Override
            public int compare(WrappedSkuDetails o1, WrappedSkuDetails o2) {
                int result = 0;
                if (o1.mSkuDetails.getItemType() == null) {
                    if (o2.mSkuDetails.getItemType() != null) {
                        result = 1;
                    }
                    return result;
                }
                if ("inapp".equals(o1.mSkuDetails.getItemType()) && "inapp".equals(o2.mSkuDetails.getItemType())) {
                    // The mask is walked in order, and the first entry that only one of the two
                    // SKUs contains decides. E.g. with entries a then b, SKUs x_b and x_c tie on
                    // a, and x_b comes first on b. If no entry decides, the titles are compared.
                    for (String sku : IABUtils.POPULAR_SKUS_MASK) {
                        boolean o1Contains = o1.mSkuDetails.getSku().contains(sku);
                        boolean o2Contains = o2.mSkuDetails.getSku().contains(sku);
                        if (o1Contains && !o2Contains) {
                            return -1;
                        } else if (!o1Contains && o2Contains) {
                            return 1;
                        }
                    }
                } else if ("subs".equals(o1.mSkuDetails.getItemType()) && "subs".equals(o2.mSkuDetails.getItemType())) {
                    // Cheaper per day sorts first, e.g. 0.20 before 0.33; equal day prices return
                    // 0 without a title check.
                    if (o1.mDayPrice < o2.mDayPrice) {
                        result = -1;
                    } else if (o1.mDayPrice > o2.mDayPrice) {
                        result = 1;
                    }
                    return result;
                } else if ("inapp".equals(o1.mSkuDetails.getItemType()) && "subs".equals(o2.mSkuDetails.getItemType())) {
                    return -1;
                } else if ("subs".equals(o1.mSkuDetails.getItemType()) && "inapp".equals(o2.mSkuDetails.getItemType())) {
                    return 1;
                }
                // no order by type or popularity, fall back to the title
                if (o1.mSkuDetails.getTitle() != null) {
                    // A null title sorts after a non-null one, and two null titles compare equal.
                    result = o1.mSkuDetails.getTitle().compareTo(o2.mSkuDetails.getTitle());
                } else if (o2.mSkuDetails.getTitle() != null) {
                    result = 1;
                }
                return result;
            }
        });

        // One full refresh, since the order and both cached values may all have changed.
        notifyDataSetChanged();
    }

    private static void LOGD(String message) {
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface OnSkuClickListener {
        void onSkuClick(SkuDetails sku);
    }

    /**
     * Pairs a SkuDetails with values derived once at construction: the currency code, the price in
     * micros (millionths of a unit), a day price for subscriptions, and the counts that
     * onBindViewHolder reads for coin packs.
     */
    public static class WrappedSkuDetails {
        public SkuDetails mSkuDetails;
        public int mItemCount;
        public String mCurrencyCode;
        public long mPriceMicros;
        public double mDayPrice;

        public int mItemBonusCount;

        /**
         * Prices come from the JSON in getJson() first, and from the text of getPrice() when that fails.
         */
        public WrappedSkuDetails(SkuDetails skuDetails) {
            this.mSkuDetails = skuDetails;

            try {
                // optString yields an empty string for a missing key, so a missing amount makes
                // parseLong throw. The catch keeps any currency code already read and leaves
                // mPriceMicros at 0, which triggers the text fallback below.
                JSONObject sku = new JSONObject(skuDetails.getJson());
                LOGD("SkuDetailsWrapper: sku[json]=" + sku);
                mCurrencyCode = sku.optString("price_currency_code");
                mPriceMicros = Long.parseLong(sku.optString("price_amount_micros"));
            }catch (Exception e) {

            }

            if (TextUtils.isEmpty(mCurrencyCode)) {
                String priceString = skuDetails.getPrice();
                // The fallback currency is whatever remains of the price text after removing
                // digits, dots and commas, e.g. "$1.99" gives "$".
                String currency = priceString.replaceAll("[\\d.,]", "");
                LOGD("SkuDetailsWrapper: currency = " + currency);
                mCurrencyCode = currency.trim();
            }

            if (mPriceMicros == 0) {
                String priceText = skuDetails.getPrice();
                // Keeps only digits, dots and commas. A dot selects US parsing, otherwise FRANCE,
                // where the comma is the decimal separator, so "1.99" and "1,99" both parse to
                // 1.99 and become 1990000 micros.
                String priceString = priceText.replaceAll("[^\\d.,]", "").trim();
                LOGD("SkuDetailsWrapper: amount = " + priceString);

                if (!TextUtils.isEmpty(priceString)) {
                    NumberFormat format = NumberFormat.getNumberInstance(priceString.contains(".") ? Locale.US : Locale.FRANCE);
                    // setParseBigDecimal makes parse return a BigDecimal, which the cast below
                    // relies on.
                    if (format instanceof DecimalFormat) {
                        ((DecimalFormat) format).setParseBigDecimal(true);
                    }
                    try {
                        BigDecimal priceDecimal = (BigDecimal) format.parse(priceString);
                        mPriceMicros = priceDecimal.movePointRight(6).longValue(); // multiply by 10^6
                    } catch (ParseException e) {
                        LOGD("SkuDetailsWrapper: can't parse amount " + priceString);
                    }
                }
            }

            if ("subs".equals(skuDetails.getItemType())) {
                int period = IABUtils.getSubscriptionPeriodDays(skuDetails.getSku());
                // E.g. 9990000 micros over a 30-day period gives 0.333 per day.
                mDayPrice = mPriceMicros / 1000000d / (double) period;

                LOGD("SkuDetailsWrapper: sku=" + skuDetails.getSku() + ", mPriceMicros=" + mPriceMicros + ", period=" + period + ", mDayPrice=" + mDayPrice);
            } else {
                // In-app items keep mDayPrice at 0, and the wrapper is passed to
                // IABUtils.setInAppConfig; nothing else in this constructor assigns mItemCount or
                // mItemBonusCount.
                IABUtils.setInAppConfig(this);
                LOGD("SkuDetailsWrapper: sku=" + skuDetails.getSku() + ", mPriceMicros=" + mPriceMicros + ", mItemBonusCount=" + mItemBonusCount);
            }
        }
    }

    /**
     * Only the action container is clickable. A click reads the SkuDetails tag set during binding,
     * and the instanceof check skips a row that was never bound.
     */
    private class StoreHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView titleView;
        final TextView priceView;
        final TextView messageView;
        final TextView descriptionView;
        final ViewGroup actionView;

        StoreHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            descriptionView = (TextView) itemView.findViewById(R.id.tv_description);
            actionView = (ViewGroup) itemView.findViewById(R.id.action_container);

            actionView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Object data = itemView.getTag();
            if (data instanceof SkuDetails) {
                SkuDetails sku = (SkuDetails) data;
                mSkuClickListener.onSkuClick(sku);
            }
        }
    }
}
