/*
 * Shows the user's sticker families as a list with a delete button on each row. The list comes
 * from the fragment arguments and is sorted by orderIndex, then by id, in onCreate. The same
 * ArrayList is held by the adapter and, when the list view is a DynamicListView, by that view, and
 * saveStickersOrder numbers whatever order it holds into orderIndex. A row's delete button opens a
 * popup whose menu item carries the family in an Intent extra; picking it logs an analytics event,
 * asks StickerMarketFragment to remove the pack and drops the row. Free packs need a connection
 * for this; paid packs skip that check.
 */
package com.calmedor.android.app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.ui.widget.DynamicListView;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.HelpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment implementing user stickers settings.
 */
public class StickerSettingsFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener {

    // Debugging
    private static final String TAG = "StickerSettingsFragment";

    /**
     * Backing list shared by reference with the adapter and the list view; it is never null after
     * onCreate.
     */
    ArrayList<StickerFamily> mFamilies;
    private ListView mListView;
    private StickerFamilyAdapter mStickerFamilyAdapter;
    private View mEmptyView;

    public StickerSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across configuration changes, so onCreate, and with it the load and sort, runs
        // once for the instance rather than on every rotation.
        setRetainInstance(true);

        // getArguments must be non-null here; a missing extra gives null, which is replaced by an
        // empty list.
        mFamilies = getFamilies();
        if (mFamilies == null) {
            mFamilies = new ArrayList<StickerFamily>();
        }

        // The adapter does not exist yet at this point, so this call only sorts the list.
        applyStickersOrder();
    }

    @Override
    public void onDestroy() {
        // Writes positions back into orderIndex on the shared family objects even when the screen
        // is left without a back press.
        saveStickersOrder();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_sticker_settings, container, false);

        mListView = (ListView)root.findViewById(android.R.id.list);
        // Only a DynamicListView receives the backing list; a plain ListView just shows it through
        // the adapter.
        if (mListView instanceof DynamicListView) {
            ((DynamicListView) mListView).setItemList(mFamilies);
        }

        // With attachToRoot true the inflater returns the android.R.id.empty container, so
        // mEmptyView is that container and it gets the bottom inset padding later.
        mEmptyView = inflater.inflate(R.layout.empty_image_action,
                (ViewGroup)root.findViewById(android.R.id.empty), true);
        mEmptyView.findViewById(R.id.btn_action).setVisibility(View.GONE);
        mListView.setEmptyView(mEmptyView);

        // ListView setup
        mStickerFamilyAdapter = new StickerFamilyAdapter();
        mListView.setAdapter(mStickerFamilyAdapter);

        return root;
    }

    private final class StickerFamilyAdapter extends BaseAdapter {

        /**
         * One listener serves every row; it reads the family from the R.id.smiley tag that getView
         * sets, so a recycled row always reports the family it currently shows.
         */
        private final View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getActivity(), v);

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.delete, popup.getMenu());

                // The family rides on the menu item's Intent because onMenuItemClick receives only
                // the MenuItem.
                Intent menuItemIntent = new Intent();
                menuItemIntent.putExtra("family",
                        (StickerFamily) v.getTag(R.id.smiley));
                popup.getMenu().findItem(R.id.action_delete).setIntent(menuItemIntent);
                popup.setOnMenuItemClickListener(StickerSettingsFragment.this);
                popup.show();
            }
        };

        @Override
        public int getCount() {
            return mFamilies.size();
        }

        @Override
        public StickerFamily getItem(int position) {
            return mFamilies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from family.id, and hasStableIds reports them as stable, so the list
            // relies on ids being unique within mFamilies.
            return getItem(position).id;
        }

        @Override
        public View getView(int position, final View convertView, final ViewGroup parent) {

            final Context context = parent.getContext();
            final Holder holder;
            View v = convertView;

            // A new row builds a Holder that tags itself onto the view; a recycled row gets it
            // back through getTag.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                v = inflater.inflate(R.layout.item_sticker_market, parent, false);
                holder = new Holder(v);
            } else {
                holder = (Holder) v.getTag();
            }

            final StickerFamily family = getItem(position);
            holder.nameView.setText(family.name);
            holder.removeView.setTag(R.id.smiley, family);

            RequestCreator requestCreator = null;

            // A local preview file is used when the path is non-empty and the file exists;
            // otherwise the image is loaded from previewUrl.
            if (!TextUtils.isEmpty(family.previewPath)) {
                File preview = new File(family.previewPath);
                if (preview.exists()) {
                    requestCreator = Picasso.with(context).load(preview);
                }
            }

            if (requestCreator == null) {
                requestCreator = Picasso.with(context).load(family.previewUrl);
            }

            // 64dp converted to pixels, e.g. 128 px at density 2.0; resize followed by centerCrop
            // fills that square.
            int previewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
            requestCreator.resize(previewSize, previewSize).centerCrop().placeholder(R.drawable.ic_photo_default).config(Bitmap.Config.ARGB_8888).into(holder.coverView);

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private final class Holder {

            final ImageView coverView;
            final ImageView removeView;
            final TextView nameView;

            Holder(View view) {
                coverView = (ImageView) view.findViewById(R.id.iv_sticker);
                // The market row layout is reused: its download button becomes the delete button
                // and the status text is hidden.
                removeView = (ImageView) view.findViewById(R.id.ib_download);
                removeView.setOnClickListener(mOnRemoveClickListener);
                removeView.setImageResource(R.drawable.btn_delete);
                nameView = (TextView) view.findViewById(R.id.text_name);
                view.findViewById(R.id.text_status).setVisibility(View.GONE);
                view.setTag(this);
            }
        }
    }

    private ArrayList<StickerFamily> getFamilies() {

        return getArguments().getParcelableArrayList(StickerSettingsActivity.EXTRA_STICKER_FAMILIES);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_delete:

                Intent intent = item.getIntent();
                final StickerFamily family = intent.getParcelableExtra("family");

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("stickerPackId", family.id);
                AnalyticsManager.sendEvent("Event::Stickers::StickerDelete", params);

                // A price of zero or below counts as free and requires a connection; a paid pack
                // is removed without the online check.
                if (family.price <= 0) {
                    if (HelpUtils.isOnline(getActivity())) {
                        StickerMarketFragment.addOrRemoveStickers(getActivity(), TAG, family.id, true);

                        mFamilies.remove(family);
                        mStickerFamilyAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    StickerMarketFragment.addOrRemoveStickers(getActivity(), TAG, family.id, true);

                    mFamilies.remove(family);
                    mStickerFamilyAdapter.notifyDataSetChanged();
                }

                // The click is consumed even when offline and nothing was removed.
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void applyWindowsInsetInternal(int insetTop, int insetBottom) {

        // Only the bottom inset is applied; the top inset is ignored by this fragment.
        if (mListView != null) {
            mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(),
                    mListView.getPaddingRight(), insetBottom);
        }

        if (mEmptyView != null) {
            mEmptyView.setPadding(mEmptyView.getPaddingLeft(), mEmptyView.getPaddingTop(),
                    mEmptyView.getPaddingRight(), insetBottom);
        }
    }

    public ArrayList<StickerFamily> saveStickersOrder() {
        // Each family gets its list position, e.g. three families get 0, 1 and 2; the same list
        // object is returned, not a copy.
        for (int i = 0, end = mFamilies.size(); i < end; i++) {
            mFamilies.get(i).orderIndex = i;
        }

        return mFamilies;
    }

    private void applyStickersOrder() {

        // Ascending orderIndex, ties broken by ascending id: (1, id 7), (0, id 9), (0, id 3) sorts
        // to (0, 3), (0, 9), (1, 7).
        Collections.sort(mFamilies, new Comparator<StickerFamily>() {
            @Override
            public int compare(StickerFamily lhs, StickerFamily rhs) {
                int result = lhs.orderIndex - rhs.orderIndex;
                if (result == 0) {
                    result = lhs.id - rhs.id;
                }
                return result;
            }
        });

        // The adapter is null before onCreateView, hence the check.
        if (mStickerFamilyAdapter != null) {
            mStickerFamilyAdapter.notifyDataSetChanged();
        }
    }
}
