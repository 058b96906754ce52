/*
 * Binds the fragment's pack list to list rows. The list belongs to the fragment and is read on
 * every call, so changes to it show up only after notifyDataSetChanged. getView reuses rows
 * through the holder and fills in the cover, name and price. It then picks one of three states for
 * the row: installed, downloading or ready to download. The choice depends on the pack's added
 * flag, its entry in the in-progress statistics preference and whether it is the activated row in
 * single-choice mode.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.UIUtils;

class StickerMarketFragment$StickerFamilyAdapter extends BaseAdapter {
	
	/**
	 * Colors are resolved once in the constructor rather than on every bind.
	 */
	private final ImageLoader imageLoader;
	private final SharedPreferences pref;
	private final int priceColor;
    private final int priceFreeColor;
    private final int installedColor;
    private final ColorStateList primaryColor;
	/**
	 * One listener is shared by all rows. It finds its pack through the button's tag, not through
	 * a captured position.
	 */
	private final android.view.View.OnClickListener mOnDownloadClickListener = new StickerMarketFragment$StickerFamilyAdapter$1(this);
	final StickerMarketFragment fragment;
	
	StickerMarketFragment$StickerFamilyAdapter( StickerMarketFragment stickermarketfragment) {
		this.fragment = stickermarketfragment;
		imageLoader = WMApi.getInstance().getImageLoader();
	    Context context = stickermarketfragment.getContext();
	    // Mode 0 is MODE_PRIVATE. This file holds the per-pack progress values read in getView.
	    pref = context.getSharedPreferences("stickers", 0);
	    
	    priceFreeColor = ContextCompat.getColor(context, R.color.button_sticker);
	    priceColor = ContextCompat.getColor(context, R.color.text_sticker_market_price);
	    installedColor = ContextCompat.getColor(context, R.color.text_sticker_installed);
	    primaryColor = UIUtils.fetchColorList(context, android.R.attr.textColorPrimary);
	}
	
    @Override
    public int getCount() {
        return fragment.mFamilies.size();
    }
	
    @Override
    public StickerFamily getItem(int i) {
        return (StickerFamily) fragment.mFamilies.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the pack id, widened to long.
        return getItem(i).id;
    }
	
    @Override
    public View getView( int i, View view, ViewGroup viewgroup) {
        StickerMarketFragment$StickerFamilyAdapter$Holder holder;
        // A new row gets a holder, which stores itself as the row's tag. A recycled row's holder
        // is read back from that tag.
        if (view == null) {
            view = fragment.getActivity().getLayoutInflater()
            	.inflate(R.layout.sticker_pack_item, viewgroup, false);
            holder = new StickerMarketFragment$StickerFamilyAdapter$Holder(this, view);
        } else {
            holder = (StickerMarketFragment$StickerFamilyAdapter$Holder) view.getTag();
        }
        viewgroup.getContext();
        StickerFamily stickerfamily0 = getItem(i);
        holder.coverView.setImageUrlAndPath( stickerfamily0.previewUrl, stickerfamily0.previewPath, this.imageLoader);
        holder.nameView.setText(stickerfamily0.name);
        // The shared click listener reads this tag to learn which pack was tapped.
        holder.downloadView.setTag( R.id.tag_sticker_pack, stickerfamily0);
        // The statistics string is parsed on every bind. The value is null when the pack has no
        // entry.
        Integer integer0 = (Integer) HelpUtils.parseIdStats( this.pref.getString( "in_progress_stats", ""), null).get(stickerfamily0.id);
        // For example, a price of 12.0 shows "12" with the store icon.
        if ((double) stickerfamily0.price > 0.0D) {
            holder.statusView.setText(String.format("%.0f", Float.valueOf(stickerfamily0.price)));
            holder.statusView.setTextColor( this.priceColor);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.statusView, R.drawable.wm_sticker_store, 0, 0, 0);
        } else {
            holder.statusView.setText(R.string.store_price_Free);
            holder.statusView.setTextColor( this.priceFreeColor);
            // Clearing the drawable stops a recycled row from keeping the price icon.
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.statusView, 0, 0, 0, 0);
        }
        boolean flag;
        // This is true only for the activated pack while the list is in single-choice mode.
        if (fragment.mListView.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE && fragment.mActivatedId == stickerfamily0.id) {
            flag = true;
        } else {
            flag = false;
        }
        // The pack looks installed when it is marked added and has no progress entry or a value
        // below -1. For example, an added pack with value -2 looks installed, but an added pack
        // with value 50 falls through to the downloading branch.
        if (stickerfamily0.isAdded != 0 && (integer0 == null || integer0.intValue() < -1)) {
            holder.nameView.setTextColor( this.installedColor);
            // 8 is GONE and 0 is VISIBLE. The done icon is hidden for the activated row.
            holder.downloadView.setVisibility(flag != false ? 8 : 0);
            holder.downloadView.setImageResource(R.drawable.wm_sticker_store_done);
            // The listener is removed and the button disabled, so tapping an installed pack does
            // nothing. The progress bar is hidden because a recycled row may have shown it.
            holder.downloadView.setOnClickListener(null);
            holder.downloadView.setEnabled(false);
            holder.progressView.setVisibility(8);
        } else {
            holder.nameView.setTextColor( this.primaryColor);
            holder.downloadView.setImageResource(R.drawable.wm_sticker_store_download);
            holder.downloadView.setOnClickListener( this.mOnDownloadClickListener);
            if (flag) {
                holder.progressView.setVisibility(8);
                holder.downloadView.setVisibility(8);
            } else if (integer0 != null && integer0.intValue() >= -1 && integer0.intValue() <= 100) {
                holder.progressView.setVisibility(0);
                holder.downloadView.setVisibility(4);
                holder.downloadView.setEnabled(false);
            } else {
                holder.progressView.setVisibility(8);
                holder.downloadView.setVisibility(0);
                holder.downloadView.setEnabled(true);
            }
        }
        return view;
	}
	
  
}
