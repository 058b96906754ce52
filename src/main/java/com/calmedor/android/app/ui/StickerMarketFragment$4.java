/*
 * Handles a tap on a list row. It passes that row's pack to the callbacks with the preview flag
 * set and stores the pack id as the activated one. In single-choice mode it redraws the list, so
 * the adapter hides the download controls of the newly activated row.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calmedor.android.app.model.StickerFamily;

class StickerMarketFragment$4 implements android.widget.AdapterView.OnItemClickListener {


	final StickerMarketFragment fragment;

    StickerMarketFragment$4(StickerMarketFragment stickermarketfragment) {
        this.fragment = stickermarketfragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View ruless, int postion, long l) {
        StickerFamily item = (StickerFamily) adapterview.getAdapter().getItem(postion);
        this.fragment.mCallbacks.onItemSelected(item, true);
        this.fragment.mActivatedId = item.id;
        if ( this.fragment.mListView.getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
        	this.fragment.mStickerFamilyAdapter.notifyDataSetChanged();
        }
    }
}
