/*
 * Shows a dialog-style store for one item type and subscription kind, both passed as intent
 * extras, by hosting a single StoreFragment. An empty view with a loading indicator covers the
 * fragment until the purchase inventory has SKUs for that type and kind. onUpdateUI pushes the
 * current SKU collection into the fragment and then calls updateEmptyView, which swaps between the
 * fragment and the empty view. A successful subscription closes the activity with RESULT_OK.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.Collection;

public class StoreDialogActivity extends InAppBaseActivity {
    private static final String TAG = LogUtils.makeLogTag("StoreDialogActivity");

    private Fragment mFragment;

    private ViewGroup mEmptyView;

    /**
     * Type and kind select both the header and the SKU collection; kind is -1 when the extra is
     * missing.
     */
    private String mItemType;
    private int mSubsKind;

    protected int mInsetBottom;

    /**
     * Kept so that the header bitmap load can be cancelled in onDestroy.
     */
    private AsyncTask mAsyncTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_dialog);

        Intent intent = getIntent();
        mItemType = intent.getStringExtra("extra_item_type");
        mSubsKind = intent.getIntExtra("extra_subs_kind", -1);

        final int progressHeartSize = (int) getResources().getDimension(R.dimen.progress_heart_size);
        final LayoutInflater inflater = getLayoutInflater();
        mEmptyView = (ViewGroup) findViewById(android.R.id.empty);
        // Both layouts are inflated into the same container, so the empty text and the loading
        // indicator sit side by side; updateEmptyView shows only one of them at a time.
        inflater.inflate(R.layout.emptyitem_activity, mEmptyView, true);
        inflater.inflate(R.layout.loadingitem_inline, mEmptyView, true);
        UIUtils.setupHeartBeatProgress(mEmptyView, progressHeartSize);

        String emptyText = getString(R.string.empty_your_store);
        final int colorSecondary = UIUtils.fetchColor(this, android.R.attr.textColorSecondary);


        // Only the part from the first blank line to the end is restyled; for example, with the
        // text "A\n\nB", pos is 1 and length is 4, so indices 1 to 4 get the secondary color and a
        // size of 14dp, since the second argument of AbsoluteSizeSpan makes the size
        // density-independent. Without a blank line the text stays plain.
        int pos = emptyText.indexOf("\n\n");
        int length = emptyText.length();
        SpannableString text = new SpannableString(emptyText);

        if (pos >= 0) {
            text.setSpan(new ForegroundColorSpan(colorSecondary), pos, length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text.setSpan(new AbsoluteSizeSpan(14, true), pos, length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        TextView textView = (TextView)mEmptyView.findViewById(R.id.empty_text);
        textView.setText(text);

        String headerText = null;
        int id = 0;
        int originalWidth = 0;
        int originalHeight = 0;

        final Resources resources = getResources();

        // Only the subscription of kind 1 gets a header; for every other type and kind the title
        // stays null and the image is sized 0 by 0 with resource id 0.
        if ("subs".equals(mItemType) && 1 == mSubsKind) {
            headerText = getString(R.string.title_no_ads);
            id = R.drawable.pic_powered;
            originalWidth = resources.getDimensionPixelSize(R.dimen.popup_width);
            originalHeight = resources.getDimensionPixelSize(R.dimen.popup_height);
        }

        ImageView headerImage = (ImageView) findViewById(R.id.image);
        ViewGroup.LayoutParams layoutParams = headerImage.getLayoutParams();
        layoutParams.width = originalWidth;
        layoutParams.height = originalHeight;
        mAsyncTask = UIUtils.loadBitmap(headerImage, id, Bitmap.Config.RGB_565,
                originalWidth, originalHeight, true);

        ((TextView) findViewById(R.id.title)).setText(headerText);

        // On a first start the fragment is created and added; after recreation the fragment
        // manager has already restored it, so it is looked up by the same tag instead of being
        // added twice.
        if (savedInstanceState == null) {
            mFragment = StoreFragment.getInstance(mItemType, mSubsKind);

            if (mFragment instanceof BaseFragment) {
                ((BaseFragment) mFragment).applyWindowsInset(mInsetBottom);
            }


            getSupportFragmentManager().beginTransaction()
                    .add(R.id.root_container, mFragment, "single_pane")
                    .commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentByTag("single_pane");

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The window background is made fully transparent (alpha 0) here, after resume, so that
        // only the dialog's own layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        updateEmptyView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(false) does not interrupt a load that is already running; it only stops the
        // result from being delivered.
        if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mAsyncTask.cancel(false);
        }
    }

    /**
     * System window insets are ignored, so mInsetBottom is never updated from them by this
     * activity.
     */
    @Override
    protected void applySystemWindowsInset(int left, int bottom) {
        // do nothing
    }

    @Override
    protected void onSubscribed(Purchase sku) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onUpdateUI() {
        if (mFragment instanceof StoreFragment) {
            ((StoreFragment) mFragment).updateSkuCollection(getSkuCollection(mItemType, mSubsKind));
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        final Collection<SkuDetails> skuCollection = getSkuCollection(mItemType, mSubsKind);
        // A null collection is treated like an empty one, so the fragment is hidden until at least
        // one SKU is known.
        if (skuCollection == null || skuCollection.size() == 0) {
            if (mFragment != null) {
                // Any exception from the transaction, such as committing after the state has been
                // saved, is ignored so that the empty view is still updated.
                try {
                    getSupportFragmentManager().beginTransaction()
                            .hide(mFragment).commit();
                } catch (Exception ignored) {
                }
            }
            mEmptyView.setVisibility(View.VISIBLE);

            // Once the inventory has arrived, an empty collection means there is nothing to sell,
            // so the text replaces the loading indicator.
            if (isInventoryReceived()) {
                mEmptyView.findViewById(R.id.emptyview_text1).setVisibility(View.VISIBLE);
                mEmptyView.findViewById(R.id.loading_ext).setVisibility(View.GONE);
            } else {
                mEmptyView.findViewById(R.id.emptyview_text1).setVisibility(View.GONE);
                mEmptyView.findViewById(R.id.loading_ext).setVisibility(View.VISIBLE);
            }
        } else {
            if (mFragment != null) {
                try {
                    getSupportFragmentManager().beginTransaction()
                            .show(mFragment).commit();
                } catch (Exception ignored) {
                }
            }
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
