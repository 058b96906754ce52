/*
 * Shows a sticker panel in a PopupWindow whose height tracks the soft keyboard's height. Each
 * global layout pass compares the visible window frame with the root view's height to decide
 * whether the keyboard is up and how tall it is. That height is saved per orientation in the
 * "stickers" preferences and applied to both the popup and the in-layout container. A horizontal
 * pack list (PackAdapter) picks which StickerFamily fills the GridView through StickerGridAdapter,
 * and sticker clicks travel back through this object to the registered
 * SmileyKeyboardEventListener. Callers supply packs through updateStickerPacks and finish with
 * recycle, which detaches the layout listener.
 */
package com.calmedor.android.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Sticker;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.StickerMarketActivity;
import com.calmedor.android.app.ui.widget.CheckableFrameLayout;
import com.calmedor.android.app.ui.widget.DividerItemDecoration;
import com.calmedor.android.app.ui.widget.StickerNetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the view-tree layout observer and the listener handed to each StickerGridAdapter,
 * so grid clicks reach whichever listener is set at click time.
 */
public class SmileyManager implements ViewTreeObserver.OnGlobalLayoutListener, SmileyKeyboardEventListener {
    private static final String TAG = "SmileyManager";

    private static final String PREF_KEYBOARD_HEIGHT = "keyboard_height";
    private static final String PREF_KEYBOARD_HEIGHT_LANDSCAPE = "keyboard_height_landscape";

    /**
     * Null-object listener, so the forwarding methods never need a null check; it is installed at
     * construction and whenever null is passed to setSmileyKeyboardEventListener.
     */
    private static final SmileyKeyboardEventListener DUMMY_LISTENER = new SmileyKeyboardEventListener() {
        @Override
        public void onStickerClick(Sticker sticker) {
        }

        @Override
        public void onPopupShow(boolean softKeyboardWasShowing) {
        }

        @Override
        public void onPopupDismiss() {
        }
    };

    Context mContext;
    View mParent;
    /**
     * The view with id smiley_container, which may be null, so every use checks it. Its height is
     * kept equal to mKeyboardHeight, and it is made VISIBLE only when the popup opens while the
     * keyboard is hidden.
     */
    View mContainer;

    private PopupWindow mPopupWindow;
    final List<StickerFamily> mPacks;
    private GridView mGridView;
    private PackAdapter mPackAdapter;
    private StickerGridAdapter mStickerAdapter;
    private SmileyKeyboardEventListener mKeyboardEventListener;
    /**
     * Last accepted keyboard height in pixels; changeKeyboardHeight accepts only values above 100,
     * so it stays 0 until such a value arrives.
     */
    private int mKeyboardHeight;

    /**
     * Written only by onGlobalLayout; it lets that method act on the transition between keyboard
     * shown and hidden rather than on every layout pass.
     */
    private boolean mIsKeyboardVisible;
    private int mNewStickerPackCount;
    private TextView mPackCountView;

    public SmileyManager(Context context, View parent) {
        mContext = context;
        mKeyboardEventListener = DUMMY_LISTENER;
        mParent = parent;
        mContainer = mParent.findViewById(R.id.smiley_container);
        mPacks = new ArrayList<>();

        // Reads the height saved for the current orientation, falling back to the
        // smiley_min_keyboard_height dimension. Because mKeyboardHeight starts at 0, any accepted
        // value is also written back to preferences here.
        SharedPreferences prefs = mContext.getSharedPreferences("stickers", Context.MODE_PRIVATE);
        Resources resources = mContext.getResources();
        String key = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? PREF_KEYBOARD_HEIGHT : PREF_KEYBOARD_HEIGHT_LANDSCAPE;
        int keyboardHeight = prefs.getInt(key,
                resources.getDimensionPixelSize(R.dimen.smiley_min_keyboard_height));

        changeKeyboardHeight(keyboardHeight);
        // Must follow changeKeyboardHeight, because the PopupWindow is created with
        // mKeyboardHeight; while mPopupWindow is still null, changeKeyboardHeight only updates the
        // preferences and the container.
        initViews();

        ViewTreeObserver viewTreeObserver = mParent.getViewTreeObserver();
        // Registered for the object's lifetime; recycle removes it again.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Called when the global layout state, or the visibility of views within the view tree,
     * changes.
     */
    @Override
    public void onGlobalLayout() {
        // The keyboard height is the root height minus the visible frame's height. For example, a
        // root of 1920 and a frame from top 72 to bottom 1100 give 1920 - 1028 = 892, and
        // subtracting a status bar of 72 (only done when the frame top is above 0) leaves 820.
        Rect rect = new Rect();
        mParent.getWindowVisibleDisplayFrame(rect);

        View rootView = mParent.getRootView();
        int screenHeight = rootView.getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keyboardHeight = screenHeight - (rect.bottom - rect.top);

        Resources resources = mContext.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0 && rect.top > 0) {
            // Get status bar height
            keyboardHeight -= resources.getDimensionPixelSize(resourceId);
        }

        // 检测虚拟按键是否可用
        if (screenHeight - rect.bottom > 0
            && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    ? !ViewConfiguration.get(mContext).hasPermanentMenuKey()
                    : true) // Identify virtual key can be used
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            && resources.getDisplayMetrics().heightPixels % 10 != 0) {

            // Reached only when the frame bottom sits above the root's bottom, there is no
            // permanent menu key (or the SDK predates ICS), the SDK is at least Lollipop, and
            // heightPixels is not a multiple of 10. The navigation bar dimension for the current
            // orientation is then subtracted as well.
            int orientation = resources.getConfiguration().orientation;
            String key = orientation == Configuration.ORIENTATION_PORTRAIT
                    ? "navigation_bar_height"
                    : "navigation_bar_height_landscape";
            resourceId = resources.getIdentifier(key, "dimen", "android");
            if (resourceId > 0 && (screenHeight - rect.bottom) > 0) {
                // Get Virtual Key height
                keyboardHeight -= resources.getDimensionPixelSize(resourceId);
            }
        }

        // Values above 100 count as a visible keyboard. If the keyboard appears while the
        // container is showing, the container is hidden and the listener is told the popup is now
        // shown alongside the keyboard. The measured height is then applied on every pass.
        if (keyboardHeight > 100) {
            if (!mIsKeyboardVisible) {
                if (mContainer != null && mContainer.getVisibility() == View.VISIBLE) {
                    // make sure the smiley container is GONE
                    mContainer.setVisibility(View.GONE);
                    onPopupShow(true /* softKeyboardWasShowing */);
                }
            }
            mIsKeyboardVisible = true;
            changeKeyboardHeight(keyboardHeight);
        } else {
            // When the keyboard goes from visible to hidden, a popup that was showing is
            // dismissed. This also runs the dismiss listener, which hides the container and
            // forwards onPopupDismiss.
            if (mIsKeyboardVisible && mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
            mIsKeyboardVisible = false;
        }
    }

    /**
     * The three overrides only forward, so a listener swapped in later also receives clicks from
     * grid adapters that were created earlier.
     */
    @Override
    public void onStickerClick(Sticker sticker) {
        mKeyboardEventListener.onStickerClick(sticker);
    }

    @Override
    public void onPopupShow(boolean softKeyboardWasShowing) {
        mKeyboardEventListener.onPopupShow(softKeyboardWasShowing);
    }

    @Override
    public void onPopupDismiss() {
        mKeyboardEventListener.onPopupDismiss();
    }

    /**
     * Toggles the popup. With the keyboard up, the container stays GONE because the popup covers
     * the keyboard area; with it down, the container is shown at keyboard height. The popup is
     * anchored at the bottom of mParent's window, and the listener learns whether the keyboard was
     * showing.
     */
    public void onSmileyButtonClick() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            if (mContainer != null) {
                if (mIsKeyboardVisible) {
                    mContainer.setVisibility(View.GONE);
                } else {
                    mContainer.setVisibility(View.VISIBLE);
                }
            }
            mPopupWindow.showAtLocation(mParent, Gravity.BOTTOM, 0, 0);
            onPopupShow(mIsKeyboardVisible);
        }
    }

    /**
     * Tapping the text field closes the panel so the keyboard can take its place; the dismiss
     * listener does the rest of the cleanup.
     */
    public void onEditTextClick() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public void setSmileyKeyboardEventListener(SmileyKeyboardEventListener listener) {
        if (listener != null) {
            mKeyboardEventListener = listener;
        } else {
            mKeyboardEventListener = DUMMY_LISTENER;
        }

    }

    /**
     * Meant as the last call. It removes the layout listener with the method available on the
     * running SDK, and dismisses the popup before mContainer is cleared, so the dismiss listener
     * can still hide the container and forward onPopupDismiss.
     */
    public void recycle() {
        ViewTreeObserver viewTreeObserver = mParent.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            } else {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
        }

        mPopupWindow.dismiss();
        mContext = null;
        mParent = null;
        mContainer = null;
        mKeyboardEventListener = null;
    }

    public void close() {
        mPopupWindow.dismiss();
    }

    /**
     * Inflated with no parent, because the view's only host is the PopupWindow created at the end
     * of this method.
     */
    private void initViews() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.sticker_smiley_keyboard, null);
        mGridView = (GridView) view.findViewById(R.id.sticker_gridView);
        // Only logs the position; sticker clicks are handled by the per-item click listener that
        // Holder sets on each view.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.dt(TAG, "onItemClick: position = " + position);
            }
        });
        ImageButton buttonStickerMarket = (ImageButton) view.findViewById(R.id.sticker_market_button);
        buttonStickerMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide keyboard, then open the sticker market after a short delay
                InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mParent.getWindowToken(), 0);

                // The 300 ms delay gives the keyboard time to hide before the market activity
                // starts; the Handler posts to the thread that handles the click.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mContext, StickerMarketActivity.class);
                        mContext.startActivity(intent);
                    }
                }, 300);

            }
        });

        // Badge showing the count of new packs; updateNewStickerPackCount keeps it in step.
        mPackCountView = (TextView) view.findViewById(R.id.sticker_market_pack_count);

        final RecyclerView stickerPackView = (RecyclerView) view.findViewById(R.id.sticker_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        stickerPackView.setHasFixedSize(true);
        stickerPackView.setLayoutManager(layoutManager);
        stickerPackView.addItemDecoration(new DividerItemDecoration(mContext,
                true, false, true));
        mPackAdapter = new PackAdapter();
        // Item ids come from StickerFamily.id, which lets the list keep item identity across
        // notifyDataSetChanged.
        mPackAdapter.setHasStableIds(true);
        stickerPackView.setAdapter(mPackAdapter);

        // At this point mPacks is empty. The checked position goes from -1 to 0 with id NO_ID, and
        // setStickerPack receives null, so the grid stays empty until updateStickerPacks realigns
        // the selection.
        setCheckedPack(0);

        // Not focusable, so input focus stays in the window underneath while the panel is shown.
        // The height is updated later by changeKeyboardHeight.
        mPopupWindow = new PopupWindow(view,
                WindowManager.LayoutParams.MATCH_PARENT, mKeyboardHeight,
                false);
        // Every dismissal path (toggle, text-field tap, keyboard hiding, close, recycle) ends
        // here.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mContainer != null) {
                    mContainer.setVisibility(View.GONE);
                }
                onPopupDismiss();
            }
        });
    }

    /**
     * A null list keeps the current packs but still refreshes the list and realigns the selection,
     * which is matched by pack id.
     */
    public void updateStickerPacks(List<StickerFamily> list) {
        if (list != null) {
            mPacks.clear();
            mPacks.addAll(list);
        }
        if (mPackAdapter != null) {
            mPackAdapter.notifyDataSetChanged();
            mPackAdapter.updateCheckedPositionIfNeeded();
        }
    }

    public int getStickerPacksCount() {
        return mPacks.size();
    }

    /**
     * A count above 9 is shown as "9+", so 12 gives "9+" and 3 gives "3"; a count of 0 or less
     * hides the badge.
     */
    public void updateNewStickerPackCount(int productCount) {
        mNewStickerPackCount = productCount;
        mPackCountView.setVisibility(mNewStickerPackCount > 0 ? View.VISIBLE : View.GONE);
        mPackCountView.setText(mNewStickerPackCount > 9 ? "9+" : String.valueOf(mNewStickerPackCount));
    }

    /**
     * Builds a probe Sticker with only its id set. indexOf matches with equals, so the result
     * depends on Sticker.equals; the first match in pack order wins, and null is returned when
     * none matches.
     */
    public Sticker getStickerById(int stickerId) {
        Sticker result = null;
        Sticker sticker = new Sticker();
        sticker.id = stickerId;

        for (StickerFamily family : mPacks) {
            if (family.stickers == null) {
                continue;
            }

            int position = family.stickers.indexOf(sticker);
            if (position >= 0) {
                result = family.stickers.get(position);
                break;
            }
        }

        return result;
    }

    /**
     * The grid is rebuilt only when the checked position actually changes, so tapping the
     * already-checked pack does nothing.
     */
    final void setCheckedPack(int position) {
        if (mPackAdapter.setCheckedPosition(position)) {
            setStickerPack(mPackAdapter.getItem(position));
        }
    }

    /**
     * A null family or one with a negative id leaves the previous grid adapter in place.
     */
    private void setStickerPack(StickerFamily family) {
        if (family != null && family.id >= 0) {
            mStickerAdapter = new StickerGridAdapter(family, this);
            mGridView.setAdapter(mStickerAdapter);
        }
    }

    /**
     * Ignores heights of 100 or less and unchanged values. Otherwise it saves the height under the
     * current orientation's key and resizes the popup, live if it is showing, and the container.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100 && mKeyboardHeight != height) {
            mKeyboardHeight = height;

            String key;
            int orientation = mContext.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                key = PREF_KEYBOARD_HEIGHT;
            } else {
                key = PREF_KEYBOARD_HEIGHT_LANDSCAPE;
            }

            mContext.getSharedPreferences("stickers", Context.MODE_PRIVATE)
                    .edit().putInt(key, mKeyboardHeight).apply();

            if (mPopupWindow != null) {
                mPopupWindow.setHeight(mKeyboardHeight);
                LogUtils.dt(TAG, "changeKeyboardHeight: popup.isShowing = "
                        + mPopupWindow.isShowing());
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.update(ViewGroup.LayoutParams.MATCH_PARENT, mKeyboardHeight);
                }
            }

            if (mContainer != null) {
                ViewGroup.LayoutParams params = mContainer.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = mKeyboardHeight;
                mContainer.setLayoutParams(params);
            }
        }
    }

    /**
     * Tracks the checked pack by both position and id, so that after the list changes the same
     * pack can be found again at its new position.
     */
    class PackAdapter extends RecyclerView.Adapter<PackAdapter.ViewHolder> {
        private int mCheckedPosition = -1;
        /**
         * Starts below NO_ID, so it differs from both NO_ID and any real pack id until a position
         * is checked.
         */
        private long mCheckedId = RecyclerView.NO_ID - 1;
        private final ImageLoader mImageLoader;

        PackAdapter() {
            mImageLoader = WMApi.getInstance().getImageLoader();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sticker_pack_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Checked state is drawn from mCheckedPosition, which is why setCheckedPosition
            // refreshes every item.
            holder.checkableView.setChecked(position == mCheckedPosition);

            StickerFamily family = getItem(position);
            if (family != null) {
                holder.packView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.packView.setImageUrlAndPath(family.previewUrl, family.previewPath,
                        mImageLoader);
            }
        }

        @Override
        public int getItemCount() {
            return mPacks.size();
        }

        @Override
        public long getItemId(int position) {
            StickerFamily item = getItem(position);
            // Positions out of range, including -1, yield NO_ID; updateCheckedPositionIfNeeded
            // relies on this to detect a lost selection.
            return item != null ? item.id : RecyclerView.NO_ID;
        }

        public StickerFamily getItem(int position) {
            StickerFamily family = null;
            if (position >= 0 && position < getItemCount()) {
                family = mPacks.get(position);
            }
            return family;
        }

        /**
         * Compares positions only. It records the id found at the new position and redraws all
         * items so the old checked mark clears.
         */
        public boolean setCheckedPosition(int position) {
            boolean changed = false;

            if (mCheckedPosition != position) {
                mCheckedId = getItemId(position);
                mCheckedPosition = position;
                notifyDataSetChanged();
                changed = true;
            }

            return changed;
        }

        /**
         * Example: after the first updateStickerPacks, position 0 now has a real id that differs
         * from the stored NO_ID. The search for NO_ID fails, so the position is reset to -1 and
         * then to 0, which shows pack 0's stickers.
         */
        public void updateCheckedPositionIfNeeded() {
            long checkedId = getItemId(mCheckedPosition);

            if (checkedId == RecyclerView.NO_ID) {
                // Reached when the checked position is now beyond the list, for example after an
                // empty list arrives. The grid is cleared, and selecting 0 only takes effect if
                // the checked position is not already 0.
                mStickerAdapter = null;
                mGridView.setAdapter(null);
                setCheckedPack(0);
            } else if (mCheckedId != checkedId) {
                int i;

                // find pack id
                for (i = 0; i < getItemCount(); i++) {
                    if (getItem(i).id == mCheckedId) {
                        break;
                    }
                }

                // Any way, must maintain a checked pack,
                // or there will be no sticker items to show
                if (i >= 0 && i < getItemCount()) {
                    setCheckedPack(i);
                } else {
                    // Resetting to -1 makes the following setCheckedPack(0) count as a change even
                    // when the old position was 0.
                    mCheckedPosition = -1;
                    setCheckedPack(0);
                }
            }
        }

        public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final CheckableFrameLayout checkableView;
            final StickerNetworkImageView packView;

            public ViewHolder(View itemView) {
                super(itemView);
                checkableView = (CheckableFrameLayout) itemView.findViewById(R.id.sticker_pack_checkable_view);
                packView = (StickerNetworkImageView) itemView.findViewById(R.id.pack_view);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition can return NO_POSITION (-1) while updates are pending. The
                // checked position then becomes -1 and the grid is left unchanged, because getItem
                // returns null.
                setCheckedPack(getAdapterPosition());
            }
        } //end-class ViewHolder
    } //end-class PackAdapter

    /**
     * Static, so it holds no reference to the manager; clicks go to the listener passed in, which
     * may be null, in which case items get no click listener.
     */
    public static class StickerGridAdapter extends BaseAdapter {
        private final ImageLoader mImageLoader;
        private final StickerFamily mFamily;
        final View.OnClickListener mOnClickListener;

        public StickerGridAdapter(StickerFamily family, final SmileyKeyboardEventListener listener) {
            mImageLoader = WMApi.getInstance().getImageLoader();
            mFamily = family;

            // Replaces a null sticker list on the shared family object itself, so later users of
            // that family also see an empty list.
            if (mFamily.stickers == null) {
                mFamily.stickers = new ArrayList<>();
            }

            if (listener != null) {
                mOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Sticker is stored under the sticker_item_pos tag on every bind, so a
                        // recycled view reports the sticker it currently shows.
                        Object item = v.getTag(R.id.sticker_item_pos);
                        if (item instanceof Sticker) {
                            listener.onStickerClick((Sticker) item);
                        }
                    }
                };
            } else {
                mOnClickListener = null;
            }
        }

        @Override
        public int getCount() {
            return mFamily.stickers.size();
        }

        @Override
        public Sticker getItem(int i) {
            return mFamily.stickers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return getItem(i).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;

            // Uses two tag slots: the plain tag holds the Holder, and the keyed tag holds the
            // bound Sticker.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.sticker_item, viewGroup, false);
                holder = new Holder(this, view);
            } else {
                holder = (Holder) view.getTag();
            }

            Sticker sticker = getItem(i);
            holder.sticker.setImageUrlAndPath(sticker.url, sticker.path, mImageLoader);
            view.setTag(R.id.sticker_item_pos, sticker);

            return view;
        }

        /**
         * Holder view class
         */
        static final class Holder {
            final StickerNetworkImageView sticker;

            /**
             * Runs once per inflated view, so the fallback image and the click listener are
             * attached once and reused across rebinds.
             */
            Holder(StickerGridAdapter adapter, View view) {
                sticker = (StickerNetworkImageView) view.findViewById(R.id.sticker_view);
                sticker.setDefaultImageResId(R.drawable.ic_sticker_failed);
                view.setOnClickListener(adapter.mOnClickListener);
                view.setTag(this);
            }
        } //end-class Holder
    } //end-class StickerGridAdapter

}
