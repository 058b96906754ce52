/*
 * Handles a tap on a row's download button. A paid pack opens a purchase confirmation dialog. A
 * free pack starts downloading and is registered as added, with analytics events sent, but only
 * when the device is online. Offline, the user sees a toast instead.
 */
package com.calmedor.android.app.ui;

import android.view.View;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.ui.dialog.ConfirmDialogFragment;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.HelpUtils;

import java.util.HashMap;
import java.util.Map;

class StickerMarketFragment$StickerFamilyAdapter$1 implements View.OnClickListener {

	final StickerMarketFragment$StickerFamilyAdapter this$1;

    StickerMarketFragment$StickerFamilyAdapter$1(StickerMarketFragment$StickerFamilyAdapter stickermarketfragment$stickerfamilyadapter) {
        this.this$1 = stickermarketfragment$stickerfamilyadapter;
    }

    @Override
    public void onClick(View view) {
        // The pack comes from the keyed tag that getView sets on this button. It is stored on the
        // fragment so that later steps, such as the dialog's result, can still reach it after this
        // click returns.
        this.this$1.fragment.mCurrentFamily = (StickerFamily) view.getTag(R.id.tag_sticker_pack);
        // A price of exactly 0 counts as free. A price of 0.5, for example, opens the dialog
        // instead.
        if (this.this$1.fragment.mCurrentFamily.price > 0.0F) {
            ConfirmDialogFragment.getInstance(4, "", this.this$1.fragment.getString(R.string.get_more_stickers))
            	.show(this.this$1.fragment.getFragmentManager(), "dialogConfirmBuy");
        } else if (HelpUtils.isOnline(this.this$1.fragment.getActivity())) {
            StickerMarketFragment.downloadStickers( this.this$1.fragment.getActivity(), this.this$1.fragment.mCurrentFamily);
            // The false flag requests an addition rather than a removal.
            StickerMarketFragment.addOrRemoveStickers( this.this$1.fragment.getActivity(), StickerMarketFragment.TAG, this.this$1.fragment.mCurrentFamily.id, false);
            AnalyticsManager.sendEventGoogle( "Stickers", "Sticker Download", "Sticker.pack_id",  this.this$1.fragment.mCurrentFamily.id);
            // The second analytics service takes its parameters as a map keyed by stickerPackId.
            Map<String, Object> samplemap0 = new HashMap<String, Object>();
            samplemap0.put( "stickerPackId",  this.this$1.fragment.mCurrentFamily.id);
            AnalyticsManager.sendEventYandex("Event::Stickers::StickerDownload", samplemap0);
        } else {
            Toast.makeText(this.this$1.fragment.getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }
}
