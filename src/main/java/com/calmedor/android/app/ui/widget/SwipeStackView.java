/*
 * Shows adapter items as a stack of up to three cards, and only the top card takes touch: a
 * horizontal drag past the touch slop moves and tilts it. On release, the card is thrown off to
 * that side if it has passed 30% of the width or was flung fast in the drag direction, unless
 * OnOutCallback refuses; otherwise it springs back. Touch handling drives mTouchState.
 * FlingRunnable animates by feeding scroller deltas to trackMotionScroll, and finishOut advances
 * mFirstPosition and reruns layoutChildren, which rebinds, recycles and restacks the children and
 * reports the new top. Taps and long presses go through posted runnables that check the window
 * attach count and mDataChanged before acting.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Stack of adapter cards. The card of the top position lies above the next ones; it can be
 * dragged sideways and, released far or fast enough, flies out to the left or right, after which
 * the next position becomes the top. Children are kept in reverse order: the child index of
 * adapter position p is {@code mOffsetPosition - p}, so the top card is the last child.
 */
public class SwipeStackView extends AdapterView<Adapter> {
    /**
     * Number of cards laid out at once, counted from the top position down; also the cap on
     * recycled views kept for each view type.
     */
    private static final int MAX_VISIBLE = 3;
    /**
     * Each step deeper in the stack shrinks a card by 4%: scale 0.96 one below the top, 0.92 two
     * below.
     */
    private static final float STACK_SCALE_STEP = 0.04f;
    /**
     * Tilt in degrees of the top card when its horizontal offset equals the view's width; it
     * scales linearly, so half the width gives 6.
     */
    private static final float MAX_ROTATION = 12f;
    /**
     * Duration in ms of the throw-out animation, which uses a fast-out-slow-in curve.
     */
    private static final int OUT_DURATION = 300;
    /**
     * Duration in ms of the settle-back animation, which uses an overshoot curve.
     */
    private static final int BACK_DURATION = 400;

    Adapter mAdapter;
    private AdapterDataSetObserver mDataSetObserver;
    /**
     * Set when the adapter or its data changed; the next layoutChildren rereads the count, rebinds
     * every visible card and clears it. Taps, long presses and clicks are skipped while it is set.
     */
    boolean mDataChanged;
    int mItemCount;
    /**
     * Count before the latest change; the observer compares it with the new count to detect data
     * coming back after an invalidation.
     */
    int mOldItemCount;
    /** Adapter position of the top card. */
    int mFirstPosition;
    /** Adapter position of the last (bottom) child; the child index of position p is this minus p. */
    int mOffsetPosition;
    /** -1 rest, 0 down, 1 tap, 2 done waiting for long press, 3 dragging, 4 animating. */
    int mTouchState = -1;
    CheckForLongPress mPendingCheckForLongPress;
    private CheckForTap mPendingCheckForTap;
    private PerformClick mPerformClick;
    /**
     * Posted after a tap to end the pressed state; a new touch-down runs it at once instead of
     * waiting.
     */
    Runnable mTouchModeReset;
    boolean mIsDetaching;
    private final FlingRunnable mFlingRunnable;

    private OnTopChangeListener mOnTopChangeListener;
    private OnScrollListener mOnScrollListener;
    private OnOutCallback mOnOutCallback;
    private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Starts at a value checkTopChanged never produces, so the first layout always reports the
     * top; setAdapter resets it to force another report.
     */
    private int mReportedTopPosition = Integer.MIN_VALUE;
    private long mReportedTopId;
    /**
     * Row id of the top card recorded by rememberSyncState before a data change; layoutChildren
     * looks it up once and then resets it.
     */
    private long mSyncRowId = INVALID_ROW_ID;

    private View mEmptyView;
    /**
     * Recycled card views keyed by adapter view type, at most MAX_VISIBLE for each type.
     */
    private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<>();

    /**
     * Translation of the top card in pixels from the drag or the animation; positive X is to the
     * right, positive Y downward.
     */
    private float mTopOffsetX;
    private float mTopOffsetY;
    /** -1 or 1 while the top card flies out to that side, else 0. */
    private int mOutDirection;
    /**
     * Signed end offset of the current throw-out: one outDistance towards the chosen side.
     */
    private float mOutTarget;

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    /**
     * Vertical gap of 8dp between one stacked card and the next.
     */
    private final float mStackOffsetY;
    /**
     * Fraction of the width a drag must pass for the card to be thrown on release; also the drag
     * distance at which the cards beneath finish moving up one level.
     */
    private final float mStartSettingOffset = 0.3f;
    private VelocityTracker mVelocityTracker;
    /**
     * Down point of the gesture, used for the slop check.
     */
    private float mMotionX;
    private float mMotionY;
    /**
     * Last seen point, from which move deltas are taken.
     */
    private float mLastX;
    private float mLastY;

    public SwipeStackView(Context context) {
        this(context, null);
    }

    public SwipeStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        // A fling must be eight times the system minimum to throw a card that was not dragged far.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
        mStackOffsetY = 8 * getResources().getDisplayMetrics().density;
        mFlingRunnable = new FlingRunnable(this);
        // Cards are translated and rotated past the view's bounds, so children are not clipped.
        setClipChildren(false);
        // The long-press check in CheckForTap only runs once long clicking is enabled on this
        // view.
        setLongClickable(false);
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null && mDataSetObserver != null) {
            // Detaches from the old adapter so its changes no longer mark this view.
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        removeAllViewsInLayout();
        // Views made by the old adapter must not be handed to the new one as convert views.
        mScrapViews.clear();
        mAdapter = adapter;
        mOldItemCount = mItemCount;
        mItemCount = adapter != null ? adapter.getCount() : 0;
        // Starts at the first item, rebinds everything and forces a top report even if the
        // position and id match the previous ones.
        mFirstPosition = 0;
        mDataChanged = true;
        mReportedTopPosition = Integer.MIN_VALUE;
        if (adapter != null) {
            mDataSetObserver = new AdapterDataSetObserver(this);
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        updateEmptyStatus(adapter == null || adapter.isEmpty());
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return getTopView();
    }

    @Override
    public void setSelection(int position) {
        setTopPosition(position);
    }

    public void setOnTopChangeListener(OnTopChangeListener listener) {
        mOnTopChangeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnOutCallback(OnOutCallback callback) {
        mOnOutCallback = callback;
    }

    /**
     * The part of the width (0-1) a released card must have moved to fly out.
     */
    public float getStartSettingOffset() {
        return mStartSettingOffset;
    }

    public int getTopPostion() {
        return mFirstPosition;
    }

    public void setTopPosition(int position) {
        // Stops any animation (state back to rest, idle reported) before jumping; layoutChildren
        // later clamps the position to at most the item count.
        mFlingRunnable.endFling();
        mOutDirection = 0;
        mFirstPosition = Math.max(0, position);
        resetTopOffset();
        requestLayout();
    }

    /**
     * Throws the top card out to the right (direction >= 0) or the left (direction < 0).
     */
    public void showNext(int direction) {
        // Ignored when no card is on top or one is already flying out. Unlike a released drag,
        // this path does not ask OnOutCallback.
        if (getTopView() == null || mOutDirection != 0) {
            return;
        }
        startOut(direction >= 0 ? 1 : -1);
    }

    /**
     * Brings the previous card back to the top, flying in from the right (direction > 0), the
     * left (direction < 0) or from above (0).
     */
    public void showPrevious(int direction) {
        if (mFirstPosition <= 0 || mAdapter == null || mOutDirection != 0) {
            return;
        }
        mFlingRunnable.endFling();
        // Clamps to the count first: with mFirstPosition at 5 after the data shrank to 3 items,
        // the new top is 2.
        mFirstPosition = Math.min(mFirstPosition, mItemCount) - 1;
        resetTopOffset();
        // Lays out now so the previous item is the last child before its offset is set.
        layoutChildren();
        // The card starts one outDistance off to the given side (a width of 1000 puts it at 1200
        // or -1200) or a full height above. The settle-back animation then brings it to rest with
        // the overshoot.
        if (direction != 0) {
            mTopOffsetX = Math.signum(direction) * outDistance();
        } else {
            mTopOffsetY = -Math.max(getHeight(), 1);
        }
        applyStackTransforms();
        reportScrollStateChange(OnScrollListener.SCROLL_STATE_SETTLING_BACK);
        mFlingRunnable.startScrollBack(Math.round(-mTopOffsetX), Math.round(-mTopOffsetY), BACK_DURATION);
    }

    private float outDistance() {
        // Goes a fifth beyond the width, so a tilted card clears the view: a width of 1000 gives
        // 1200. A zero width still gives a distance of 1.
        return Math.round(Math.max(getWidth(), 1) * 1.2f);
    }

    private void startOut(int direction) {
        mOutDirection = direction;
        mOutTarget = direction * outDistance();
        reportScrollStateChange(OnScrollListener.SCROLL_STATE_SETTLING);
        // With zero width nothing can animate, so the throw completes at once.
        if (getWidth() == 0) {
            finishOut();
            return;
        }
        // Scrolls from the current offset to the target, and back to zero vertically: an offset of
        // 400 with a target of 1200 scrolls 800 to the right.
        mFlingRunnable.startScroll(Math.round(mOutTarget - mTopOffsetX), Math.round(-mTopOffsetY), OUT_DURATION);
    }

    private void finishOut() {
        // Ends the animation first, which also resets mTouchState and reports idle.
        mFlingRunnable.endFling();
        final int position = mFirstPosition;
        // Position and id are captured before advancing; the id is INVALID_ROW_ID when the
        // position is past the adapter's count.
        final long id = mAdapter != null && position < mAdapter.getCount() ? mAdapter.getItemId(position) : INVALID_ROW_ID;
        final int direction = mOutDirection;
        mOutDirection = 0;
        // The reset runs while mFirstPosition still points at the leaving card, so its view loses
        // its translation and tilt before layout moves it to the scrap.
        resetTopOffset();
        mFirstPosition++;
        // Listeners hear about the leaving card before layoutChildren reports the new top through
        // onTopChanged.
        if (mOnTopChangeListener != null) {
            if (direction < 0) {
                mOnTopChangeListener.onTopLeftOut(this, position, id);
            } else {
                mOnTopChangeListener.onTopRightOut(this, position, id);
            }
        }
        layoutChildren();
    }

    private void resetTopOffset() {
        mTopOffsetX = 0;
        mTopOffsetY = 0;
        View top = getTopView();
        if (top != null) {
            applyTransform(top, 0, 0);
        }
    }

    View getTopView() {
        // After layout, mOffsetPosition - mFirstPosition is the last child's index. Between
        // advancing mFirstPosition and the next layout it points one child lower, and an index out
        // of range gives null.
        return getChildCount() > 0 ? getChildAt(mOffsetPosition - mFirstPosition) : null;
    }

    /**
     * Moves the top card by the negated deltas, as FlingRunnable reports them.
     */
    void trackMotionScroll(int deltaY, int deltaX, boolean notifyListener) {
        // Subtracting turns a delta of last minus current into movement: last 100 and now 130 give
        // a delta of -30 and move the card 30 to the right.
        mTopOffsetX -= deltaX;
        mTopOffsetY -= deltaY;
        applyStackTransforms();
        final View top = getTopView();
        if (notifyListener && mOnScrollListener != null && top != null) {
            // The reported offset is the signed fraction of the width, negative while the card is
            // left of centre; position is the top position.
            mOnScrollListener.onScroll(top, mTopOffsetX / Math.max(getWidth(), 1), mFirstPosition);
        }
        // Finishes within a pixel of the target, since rounded scroller steps can stop just short:
        // with a target of 1200, any offset of 1199 or more ends the throw.
        if (mOutDirection != 0 && Math.abs(mTopOffsetX) >= Math.abs(mOutTarget) - 1) {
            finishOut();
        }
    }

    void reportScrollStateChange(int newState) {
        // Only changes reach the listener, which receives the top card view, or null, rather than
        // this view.
        if (newState != mLastScrollState) {
            mLastScrollState = newState;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(getTopView(), newState);
            }
        }
    }

    private void applyStackTransforms() {
        final int count = getChildCount();
        // Progress runs from 0 at rest to 1 once the top card has moved the throw threshold: a
        // width of 1000 and an offset of 150 give 0.5.
        final float progress = Math.min(1f, Math.abs(mTopOffsetX) / Math.max(getWidth() * mStartSettingOffset, 1));
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Depth 0 is the last child, which layoutChildren keeps as the top card.
            final int depth = count - 1 - i;
            if (depth == 0) {
                applyTransform(child, mTopOffsetX, mTopOffsetY);
            } else {
                // Cards behind move one step up as the top card leaves.
                final float level = depth - progress;
                // With progress 0.5, a card one deep sits at level 0.5 (scale 0.98, 4dp down) and
                // a card two deep at level 1.5 (scale 0.94, 12dp down).
                final float scale = 1 - STACK_SCALE_STEP * level;
                ViewCompat.setScaleX(child, scale);
                ViewCompat.setScaleY(child, scale);
                ViewCompat.setTranslationX(child, 0);
                ViewCompat.setTranslationY(child, mStackOffsetY * level);
                ViewCompat.setRotation(child, 0);
            }
        }
    }

    private void applyTransform(View child, float offsetX, float offsetY) {
        // Scale is reset because this card may have been scaled as a deeper card; tilt follows the
        // horizontal offset, 6 degrees at half the width.
        ViewCompat.setScaleX(child, 1);
        ViewCompat.setScaleY(child, 1);
        ViewCompat.setTranslationX(child, offsetX);
        ViewCompat.setTranslationY(child, offsetY);
        ViewCompat.setRotation(child, MAX_ROTATION * offsetX / Math.max(getWidth(), 1));
    }

    void rememberSyncState() {
        // Keeps the id of the last reported top only while the old count still held the top
        // position and cards are on screen.
        mSyncRowId = mAdapter != null && mOldItemCount > mFirstPosition && getChildCount() > 0
                ? mReportedTopId : INVALID_ROW_ID;
    }

    void updateEmptyStatus(boolean empty) {
        // Without an empty view, the visibility of this view is left alone.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }

    @Override
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        super.setEmptyView(emptyView);
        updateEmptyStatus(mAdapter == null || mAdapter.isEmpty());
    }

    void onHotspotChanged(float x, float y, View child) {
        // drawableHotspotChanged exists from Lollipop and takes coordinates relative to the child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            child.drawableHotspotChanged(x - child.getLeft(), y - child.getTop());
        }
    }

    boolean performLongPress(View child, int position, long id) {
        OnItemLongClickListener listener = getOnItemLongClickListener();
        boolean handled = listener != null && listener.onItemLongClick(this, child, position, id);
        // Haptic feedback is given only when the listener consumed the long press.
        if (handled) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bounds are ignored; every layout pass rebuilds the stack from the adapter.
        layoutChildren();
    }

    void layoutChildren() {
        // Without an adapter the stack is just cleared.
        if (mAdapter == null) {
            removeAllViewsInLayout();
            return;
        }
        if (mDataChanged) {
            mItemCount = mAdapter.getCount();
            // With stable ids, the item that was on top is searched for by id; when it is gone,
            // the old position stays.
            if (mSyncRowId != INVALID_ROW_ID && mAdapter.hasStableIds()) {
                // Keeps the same item on top when rows moved.
                for (int i = 0; i < mItemCount; i++) {
                    if (mAdapter.getItemId(i) == mSyncRowId) {
                        mFirstPosition = i;
                        break;
                    }
                }
            }
            mSyncRowId = INVALID_ROW_ID;
        }
        // mFirstPosition may equal mItemCount, which means every card has been thrown out and none
        // is shown.
        mFirstPosition = Math.max(0, Math.min(mFirstPosition, mItemCount));
        // Current children are keyed by the position they were bound to; they are detached rather
        // than removed, so reused ones can be reattached cheaply.
        final SparseArray<View> active = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            active.put(((LayoutParams) child.getLayoutParams()).position, child);
        }
        detachAllViewsFromParent();

        // Covers positions from the top to at most two below it: a first position of 4 with 6
        // items gives last 5 and two cards.
        final int last = Math.min(mFirstPosition + MAX_VISIBLE, mItemCount) - 1;
        // Adding from the deepest card up makes the top card the last child, drawn above the
        // others.
        for (int position = last; position >= mFirstPosition; position--) {
            final int type = mAdapter.getItemViewType(position);
            View old = active.get(position);
            // A view of another type can't be reused for this position; it stays in active and is
            // scrapped below.
            if (old != null && ((LayoutParams) old.getLayoutParams()).viewType != type) {
                old = null;
            } else {
                active.remove(position);
            }
            View child = old;
            // A new position, or any position after a data change, is bound again, with the old
            // view or a scrap view as the convert view.
            if (old == null || mDataChanged) {
                View convert = old != null ? old : takeScrap(type);
                child = mAdapter.getView(position, convert, this);
                // When the adapter returned a different view, the convert view is dropped: a
                // detached old view is removed for good, and either kind goes to the scrap.
                if (convert != null && convert != child) {
                    if (convert == old) {
                        removeDetachedView(old, false);
                    }
                    addScrap(convert, type);
                }
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Foreign layout params are wrapped; position and viewType record the binding for the
            // next pass.
            LayoutParams lp = params == null ? generateDefaultLayoutParams()
                    : params instanceof LayoutParams ? (LayoutParams) params : new LayoutParams(params);
            lp.position = position;
            lp.viewType = type;
            // A reused detached view is reattached; a freshly returned view is added.
            if (child == old) {
                attachViewToParent(child, -1, lp);
            } else {
                addViewInLayout(child, -1, lp, true);
            }
            measureAndLayout(child, lp);
        }
        // Leftover views, such as a thrown-out card, leave the hierarchy with their transforms
        // cleared so they start at rest when reused.
        for (int i = 0; i < active.size(); i++) {
            View child = active.valueAt(i);
            removeDetachedView(child, false);
            applyTransform(child, 0, 0);
            addScrap(child, ((LayoutParams) child.getLayoutParams()).viewType);
        }
        // Position of the deepest child: a first position of 4 with two children gives 5, and the
        // top card's index is 5 - 4 = 1.
        mOffsetPosition = mFirstPosition + getChildCount() - 1;
        mDataChanged = false;
        applyStackTransforms();
        invalidate();
        checkTopChanged();
    }

    private void measureAndLayout(View child, LayoutParams lp) {
        // Children are measured within the padded box, honouring their own layout params, then
        // centred horizontally and aligned to the top padding.
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), 0, lp.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY), 0, lp.height));
        final int left = getPaddingLeft() + (width - child.getMeasuredWidth()) / 2;
        final int top = getPaddingTop();
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private void checkTopChanged() {
        // -1 when no card is left on top, as when the list is empty.
        final int position = mFirstPosition < mItemCount ? mFirstPosition : -1;
        final long id = position >= 0 && position < mItemCount ? mAdapter.getItemId(position) : INVALID_ROW_ID;
        // Comparing the id as well reports a different item arriving at the same position after a
        // data change.
        if (position != mReportedTopPosition || id != mReportedTopId) {
            mReportedTopPosition = position;
            mReportedTopId = id;
            if (mOnTopChangeListener != null) {
                mOnTopChangeListener.onTopChanged(this, getTopView(), position, id);
            }
        }
    }

    private View takeScrap(int type) {
        // Takes the most recently scrapped view of the type, or null.
        ArrayList<View> scrap = mScrapViews.get(type);
        return scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
    }

    private void addScrap(View view, int type) {
        ArrayList<View> scrap = mScrapViews.get(type);
        if (scrap == null) {
            scrap = new ArrayList<>();
            mScrapViews.put(type, scrap);
        }
        // Views beyond MAX_VISIBLE for a type are dropped.
        if (scrap.size() < MAX_VISIBLE) {
            scrap.add(view);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Intercepts a down only when it grabbed a card that was settling back, which
                // onTouchDown turns straight into a drag.
                onTouchDown(ev);
                return mTouchState == 3;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture from the card's own views once the finger has moved past the
                // slop horizontally.
                return startDragIfNeeded(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A running animation (state 4) is left alone; otherwise pending press checks are
                // dropped.
                if (mTouchState != 4) {
                    cancelPressChecks();
                    mTouchState = -1;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, or with no adapter, touches pass through unconsumed.
        if (!isEnabled() || mAdapter == null) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down already turned into a drag by onInterceptTouchEvent is not set up again.
                if (mTouchState != 3) {
                    onTouchDown(ev);
                }
                // Consuming the down, when there is a card or a drag, makes the rest of the
                // gesture arrive here.
                return getTopView() != null || mTouchState == 3;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == 3) {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    // The card follows the finger on both axes; the deltas are last minus current,
                    // as trackMotionScroll expects.
                    trackMotionScroll(Math.round(mLastY - y), Math.round(mLastX - x), true);
                    mLastX = x;
                    mLastY = y;
                } else {
                    startDragIfNeeded(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTouchState == 3) {
                    // Velocity is in pixels per second and is compared with mMinFlingVelocity in
                    // onRelease.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    onRelease(mVelocityTracker.getXVelocity());
                } else if (mTouchState >= 0 && mTouchState <= 2) {
                    onTap();
                }
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelPressChecks();
                // A cancelled drag is released with no velocity, so it flies out only if it is
                // already past the threshold.
                if (mTouchState == 3) {
                    onRelease(0);
                } else if (mTouchState != 4) {
                    mTouchState = -1;
                }
                recycleVelocityTracker();
                return true;
        }
        return true;
    }

    private void onTouchDown(MotionEvent ev) {
        mMotionX = mLastX = ev.getX();
        mMotionY = mLastY = ev.getY();
        if (mTouchState == 4) {
            // Grabbing a moving card: a card on its way out leaves at once, one settling back
            // can be dragged again from where it is.
            mFlingRunnable.endFling();
            if (mOutDirection != 0) {
                finishOut();
            } else if (mTopOffsetX != 0 || mTopOffsetY != 0) {
                mTouchState = 3;
                reportScrollStateChange(OnScrollListener.SCROLL_STATE_DRAGGING);
                return;
            }
        }
        // A press reset still waiting from the previous tap runs at once.
        if (mTouchModeReset != null) {
            removeCallbacks(mTouchModeReset);
            mTouchModeReset.run();
        }
        final View top = getTopView();
        // With no card on top, the touch stays at rest.
        if (top == null) {
            mTouchState = -1;
            return;
        }
        mTouchState = 0;
        if (mPendingCheckForTap == null) {
            mPendingCheckForTap = new CheckForTap(this);
        }
        removeCallbacks(mPendingCheckForTap);
        mPendingCheckForTap.x = ev.getX();
        mPendingCheckForTap.y = ev.getY();
        // The tap check runs after the tap timeout unless a drag or a release cancels it first.
        postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());
    }

    private boolean startDragIfNeeded(MotionEvent ev) {
        if (mTouchState == 3) {
            return true;
        }
        // Only horizontal movement from the down point counts; vertical moves never start a drag,
        // and neither do states 4 and -1.
        if (mTouchState < 0 || mTouchState > 2 || Math.abs(ev.getX() - mMotionX) <= mTouchSlop) {
            return false;
        }
        cancelPressChecks();
        mTouchState = 3;
        // Deltas start from here so the card does not jump by the slop distance.
        mLastX = ev.getX();
        mLastY = ev.getY();
        if (getParent() != null) {
            // Keeps ancestors, such as a scrolling parent, from taking the rest of the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        reportScrollStateChange(OnScrollListener.SCROLL_STATE_DRAGGING);
        return true;
    }

    private void cancelPressChecks() {
        if (mPendingCheckForTap != null) {
            removeCallbacks(mPendingCheckForTap);
        }
        if (mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
        setPressed(false);
        View top = getTopView();
        if (top != null) {
            top.setPressed(false);
        }
    }

    private void onTap() {
        final View child = getTopView();
        if (mPendingCheckForTap != null) {
            removeCallbacks(mPendingCheckForTap);
        }
        if (mPendingCheckForLongPress != null) {
            removeCallbacks(mPendingCheckForLongPress);
        }
        // No click while the data is changing or no card is shown.
        if (child == null || mDataChanged) {
            mTouchState = -1;
            return;
        }
        if (mPerformClick == null) {
            mPerformClick = new PerformClick(this);
        }
        // The position is captured now; PerformClick skips the click if the view was detached and
        // reattached, or the data changed, before it runs.
        mPerformClick.mClickPosition = mFirstPosition;
        mPerformClick.rememberWindowAttachCount();
        child.setPressed(true);
        setPressed(true);
        mTouchModeReset = new SwipeStackViewTouchReset(this, child, mPerformClick);
        // The pressed state is shown for the pressed-state duration before the posted reset runs.
        postDelayed(mTouchModeReset, ViewConfiguration.getPressedStateDuration());
    }

    private void onRelease(float velocityX) {
        // Far means past 30% of the width: over 300 pixels on a 1000-pixel view.
        final boolean far = Math.abs(mTopOffsetX) > getWidth() * mStartSettingOffset;
        // Fast needs a speed over mMinFlingVelocity in the direction of the offset, so a quick
        // flick back towards the centre doesn't throw the card.
        final boolean fast = Math.abs(velocityX) > mMinFlingVelocity && Math.signum(velocityX) == Math.signum(mTopOffsetX);
        final int direction = mTopOffsetX < 0 ? -1 : 1;
        // A zero offset can't pick a side, and a refusing OnOutCallback sends the card back
        // instead.
        if ((far || fast) && mTopOffsetX != 0 && canOut(direction)) {
            startOut(direction);
        } else if (mTopOffsetX != 0 || mTopOffsetY != 0) {
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_SETTLING_BACK);
            // Settles back to zero with the overshoot curve.
            mFlingRunnable.startScrollBack(Math.round(-mTopOffsetX), Math.round(-mTopOffsetY), BACK_DURATION);
        } else {
            mTouchState = -1;
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    private boolean canOut(int direction) {
        // Without a callback, every throw is allowed.
        if (mOnOutCallback == null) {
            return true;
        }
        final long id = mAdapter.getItemId(mFirstPosition);
        return direction < 0 ? mOnOutCallback.canLeftOut(this, mFirstPosition, id)
                : mOnOutCallback.canRightOut(this, mFirstPosition, id);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsDetaching = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsDetaching = true;
        // A card still flying out is finished now, so listeners learn of it and the top position
        // advances before the view leaves the window.
        mFlingRunnable.endFling();
        if (mOutDirection != 0) {
            finishOut();
        }
        // Pending tap, long-press and press-reset runnables are dropped.
        cancelPressChecks();
        if (mTouchModeReset != null) {
            removeCallbacks(mTouchModeReset);
            mTouchModeReset = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        // Only the top position is kept; offsets and running animations are not.
        ss.scrollPosition = mFirstPosition;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mFirstPosition = ss.scrollPosition;
        // Forces a rebind; layoutChildren clamps the restored position to the item count.
        mDataChanged = true;
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Cards fill the stack by default.
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any other params are converted through generateLayoutParams, since layoutChildren reads
        // position and viewType.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Adapter position and view type the child was last bound to, read by the next
         * layoutChildren to reuse or scrap it.
         */
        int position;
        int viewType;

        LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Both callbacks receive the top card view, or null, as parent, not the stack itself.
     * onScroll's offset is mTopOffsetX divided by the width, so it is negative while the card is
     * left of centre.
     */
    public interface OnScrollListener {

        /**
         * The user is not touching the SwipeStackView.
         */
        int SCROLL_STATE_IDLE = 0;

        /**
         * The user is dragging.
         */
        int SCROLL_STATE_DRAGGING = 1;

        /**
         * The SwipeStackView is settling to out.
         */
        int SCROLL_STATE_SETTLING = 2;

        /**
         * The SwipeStackView is settling back.
         */
        int SCROLL_STATE_SETTLING_BACK = 3;

        /**
         * Callback method to be invoked when SwipeStackView's scroll state changes.
         * @param parent The SwipeStackView whose scroll state is being reported.
         * @param scrollState The current scroll state, one of the static values:
         * {@link #SCROLL_STATE_IDLE}, {@link #SCROLL_STATE_DRAGGING},
         * {@link #SCROLL_STATE_SETTLING} or {@link #SCROLL_STATE_SETTLING_BACK}.
         */
        void onScrollStateChanged(View parent, int scrollState);

        /**
         * Callback method to be invoked when the SwipeStackView has been scrolled.
         * @param parent The SwipeStackView whose scroll state is being reported.
         * @param offset The offset percent [0, 1.0] of the SwipeStackView scrolled.
         * @param position The index of the top item scrolled.
         */
        void onScroll(View parent, float offset, int position);
    }

    /**
     * onTopChanged comes from the end of each layout whenever the top position or id differs, with
     * position -1 and a null view once no card is left. The out callbacks fire from finishOut,
     * before the layout that reports the new top.
     */
    public interface OnTopChangeListener {
        /**
         * Callback method to be invoked when the top item of an adapter view has
         * been changed.
         * @param parent The adapter view where the new top selection is
         *        now contained
         * @param view The view that is currently the top item of the AdapterView.
         * @param position The position of the top view in the adapter.
         * @param id The row id of the top item.
         */
        void onTopChanged(AdapterView<?> parent, View view, int position, long id);

        /**
         * Callback method to be invoked when the top item of an SwipeStackView has
         * been swiped out toward left.
         * @param parent The SwipeStackView that the callbacks will be associated with.
         * @param position The position of the top item of the SwipeStackView before swipe out.
         * @param topLeftOut The row id of the top item before swipe out.
         */
        void onTopLeftOut(AdapterView<?> parent, int position, long topLeftOut);

        /**
         * Callback method to be invoked when the top item of an SwipeStackView has
         * been swiped out toward right.
         * @param parent The SwipeStackView that the callbacks will be associated with.
         * @param position The position of the top item of the SwipeStackView before swipe out.
         * @param topRightOut The row id of the top item before swipe out.
         */
        void onTopRightOut(AdapterView<?> parent, int position, long topRightOut);
    }

    /**
     * Asked only when a dragged card is released past the threshold or fast enough; returning
     * false sends the card back. showNext does not ask.
     */
    public interface OnOutCallback {

        /**
         * Callback method to be invoked when the top item of an SwipeStackView can swiped out toward left.
         * @param parent The SwipeStackView where the topLeftOut occurred.
         */
        boolean canLeftOut(AdapterView<?> parent, int scrollStarted, long topLeftOut);

        /**
         * Callback method to be invoked when the top item of an SwipeStackView can swiped out toward right.
         * @param parent The SwipeStackView where the topRightOut occurred.
         */
        boolean canRightOut(AdapterView<?> parent, int scrollStarted, long topLeftOut);

    }

    static class AdapterDataSetObserver extends DataSetObserver {
        final SwipeStackView swipeStackView;
        /**
         * State saved on invalidation when ids are stable, and restored when data comes back.
         */
        private Parcelable mInstanceState = null;

        AdapterDataSetObserver(SwipeStackView swipeStackView) {
            this.swipeStackView = swipeStackView;
        }

        @Override
        public void onChanged() {
            swipeStackView.mDataChanged = true;
            swipeStackView.mOldItemCount = swipeStackView.mItemCount;
            swipeStackView.mItemCount = swipeStackView.getAdapter().getCount();

            // A top position past the new end starts the stack over at the first item.
            if (swipeStackView.mFirstPosition >= swipeStackView.mItemCount) {
                swipeStackView.mFirstPosition = 0;
            }

            // Restore the saved state once data arrives again after an invalidation
            if (swipeStackView.getAdapter().hasStableIds() && mInstanceState != null
                        && swipeStackView.mOldItemCount == 0 && swipeStackView.mItemCount > 0) {
                swipeStackView.onRestoreInstanceState(mInstanceState);
                mInstanceState = null;
            } else {
                // Otherwise the current top's id is kept so layoutChildren can find the same item.
                swipeStackView.rememberSyncState();
            }
            swipeStackView.updateEmptyStatus((swipeStackView.mAdapter == null) || swipeStackView.mAdapter.isEmpty());
            swipeStackView.requestLayout();
        }

        @Override
        public void onInvalidated() {
            swipeStackView.mDataChanged = true;

            if (swipeStackView.getAdapter().hasStableIds()) {
                // Remember the current state so it can be restored when data comes back
                mInstanceState = swipeStackView.onSaveInstanceState();
            }

            // Data is invalid so we should reset our state
            swipeStackView.mOldItemCount = swipeStackView.mItemCount;
            // No items until onChanged reports the new count; the top goes back to 0.
            swipeStackView.mItemCount = 0;
            swipeStackView.mFirstPosition = 0;

            swipeStackView.updateEmptyStatus((swipeStackView.mAdapter == null) || swipeStackView.mAdapter.isEmpty());
            swipeStackView.requestLayout();
        }

        public void clearSavedState() {
            mInstanceState = null;
        }

    }

    static class WindowRunnnable {

        /**
         * Window attach count when the runnable was armed; a different count later means the view
         * was detached and reattached in between.
         */
        private int mOriginalAttachCount;

        final SwipeStackView swipeStackView;

        WindowRunnnable(SwipeStackView swipeStackView) {
            this.swipeStackView = swipeStackView;
        }

        public void rememberWindowAttachCount() {
            mOriginalAttachCount = swipeStackView.getWindowAttachCount();
        }

        public boolean sameWindow() {
            return swipeStackView.getWindowAttachCount() == mOriginalAttachCount;
        }

    }

    static final class CheckForTap implements Runnable {

        float x;
        float y;

        final SwipeStackView swipeStackView;

        CheckForTap(SwipeStackView swipeStackView) {
            this.swipeStackView = swipeStackView;
        }

        @Override
        public void run() {
            // Acts only if the touch is still down with no drag started.
            if (swipeStackView.mTouchState == 0) {
                swipeStackView.mTouchState = 1;

                final View child = swipeStackView.getChildAt(swipeStackView.mOffsetPosition - swipeStackView.mFirstPosition);

                // A card with focusable content gets no pressed state here and stays in state 1,
                // which still allows a tap on release.
                if (child != null && !child.hasFocusable()) {
                    if (!swipeStackView.mDataChanged) {
                        swipeStackView.onHotspotChanged(x, y, child);
                        child.setPressed(true);
                        swipeStackView.setPressed(true);
                        swipeStackView.layoutChildren();
                        swipeStackView.refreshDrawableState();

                        final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                        final boolean longClickable = swipeStackView.isLongClickable();

                        // The long-press check waits the long-press timeout counted from now,
                        // after the tap timeout has already passed.
                        if (longClickable) {
                            if (swipeStackView.mPendingCheckForLongPress == null) {
                                swipeStackView.mPendingCheckForLongPress = new CheckForLongPress(swipeStackView);
                            }
                            swipeStackView.mPendingCheckForLongPress.rememberWindowAttachCount();
                            swipeStackView.postDelayed(swipeStackView.mPendingCheckForLongPress, longPressTimeout);
                        } else {
                            // State 2 means no long press is pending; a release still counts as a
                            // tap.
                            swipeStackView.mTouchState = 2;
                        }
                    } else {
                        swipeStackView.mTouchState = 2;
                    }
                }
            }
        }

    }

    static class CheckForLongPress extends WindowRunnnable implements Runnable {
        final SwipeStackView swipeStackView;

        CheckForLongPress(SwipeStackView swipeStackView) {
            super(swipeStackView);
            this.swipeStackView = swipeStackView;
        }

        @Override
        public void run() {
            final int position = swipeStackView.mFirstPosition;
            final View child = swipeStackView.getChildAt(swipeStackView.mOffsetPosition - position);
            if (child != null) {
                final long longPressId = swipeStackView.mAdapter.getItemId(position);
                boolean handled = false;
                // A press from an older attachment, or one made during a data change, is not
                // delivered.
                if (sameWindow() && !swipeStackView.mDataChanged) {
                    handled = swipeStackView.performLongPress(child, position, longPressId);
                }
                if (handled) {
                    // When handled, the state goes to rest so the release gives no click.
                    swipeStackView.mTouchState = -1;
                    swipeStackView.setPressed(false);
                    child.setPressed(false);
                } else {
                    swipeStackView.mTouchState = 2;
                }
            }
        }

    }

    static class PerformClick extends WindowRunnnable implements Runnable {
        int mClickPosition;

        final SwipeStackView swipeStackView;

        PerformClick(SwipeStackView swipeStackView) {
            super(swipeStackView);
            this.swipeStackView = swipeStackView;
        }

        @Override
        public void run() {
            // Skipped while data changes; the click also needs the captured position to be within
            // the adapter and the same window attachment.
            if (!swipeStackView.mDataChanged) {
                final Adapter adapter = swipeStackView.mAdapter;
                final int position = mClickPosition;
                if (adapter != null && swipeStackView.mItemCount > 0 && position != -1 &&
                        position < adapter.getCount() && sameWindow()) {
                    final View view = swipeStackView.getChildAt(swipeStackView.mOffsetPosition - position);
                    if (view != null) {
                        swipeStackView.performItemClick(view, position, adapter.getItemId(position));
                    }
                }
            }
        }

    }

    static class FlingRunnable implements Runnable {
        private int mLastFlingX;
        private int mLastFlingY;
        private final ScrollerCompat mScrollerOut;
        private final ScrollerCompat mScrollerBack;
        /**
         * Scroller of the running animation, one of the two above.
         */
        private ScrollerCompat mScroller;
        /**
         * Whether animation frames report onScroll; startScrollBack can turn it off for one
         * animation, and endFling turns it back on.
         */
        private boolean mNotifyListener;

        final SwipeStackView swipeStackView;

        FlingRunnable(SwipeStackView swipeStackView) {
            this.swipeStackView = swipeStackView;
            mNotifyListener = true;

            mScrollerOut = ScrollerCompat.create(swipeStackView.getContext(), new FastOutSlowInInterpolator());
            // Settling back passes the rest position slightly, with an overshoot tension of 1.5.
            mScrollerBack = ScrollerCompat.create(swipeStackView.getContext(), new OvershootInterpolator(1.5F));
            mScroller = mScrollerOut;
        }

        void startScroll(int distanceX, int distanceY, int duration) {
            int initX = 0;
            int initY = 0;
            mScroller.abortAnimation();
            mScroller = mScrollerOut;
            // Negative distances start at Integer.MAX_VALUE so the scroller counts down from
            // there; only frame-to-frame differences are used.
            if (distanceY < 0) {
                initY = Integer.MAX_VALUE;
            }
            if (distanceX < 0) {
                initX = Integer.MAX_VALUE;
            }
            mLastFlingX = initX;
            mLastFlingY = initY;
            mNotifyListener = true;
            mScroller.startScroll(initX, initY, distanceX, distanceY, duration);
            // State 4 marks the card as moving, for touch handling and for run.
            swipeStackView.mTouchState = 4;
            ViewCompat.postOnAnimation(swipeStackView, this);
        }

        void startScrollBack(int distanceX, int distanceY, int duration) {
            startScrollBack(distanceX, distanceY, duration, true);
        }

        void startScrollBack(int distanceX, int distanceY, int duration, boolean notifyListener) {
            int initX = 0;
            int initY = 0;
            mScroller.abortAnimation();
            mScroller = mScrollerBack;
            if (distanceY < 0) {
                initY = Integer.MAX_VALUE;
            }
            if (distanceX < 0) {
                initX = Integer.MAX_VALUE;
            }
            mLastFlingX = initX;
            mLastFlingY = initY;
            mNotifyListener = notifyListener;
            mScroller.startScroll(initX, initY, distanceX, distanceY, duration);
            swipeStackView.mTouchState = 4;
            ViewCompat.postOnAnimation(swipeStackView, this);
        }

        void endFling() {
            swipeStackView.mTouchState = -1;
            // Drops any queued frame.
            swipeStackView.removeCallbacks(this);

            swipeStackView.reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);

            mScroller.abortAnimation();
            mNotifyListener = true;
        }

        boolean isFinished() {
            return mScroller.isFinished();
        }

        @Override
        public void run() {
            switch (swipeStackView.mTouchState) {
            // A frame arriving during a drag continues the animation, falling through to the
            // animating case, unless its scroller has finished.
            case 3:
                if (mScroller.isFinished()) {
                    return;
                }
            case 4: {
                // Rebinding first lets the offsets apply to the current cards.
                if (swipeStackView.mDataChanged) {
                    swipeStackView.layoutChildren();
                }
                // With nothing left to move, the animation ends.
                if (swipeStackView.mItemCount == 0 || swipeStackView.getChildCount() == 0) {
                    endFling();
                    return;
                }
                final ScrollerCompat scroller = mScroller;

                boolean more = scroller.computeScrollOffset();
                final int y = scroller.getCurrY();
                final int x = scroller.getCurrX();

                // Deltas are last minus current and trackMotionScroll negates them: a scroll from
                // 0 reaching 200 gives -200 and moves the card 200 to the right.
                int deltaY = mLastFlingY - y;
                int deltaX = mLastFlingX - x;

                swipeStackView.trackMotionScroll(deltaY, deltaX, mNotifyListener);

                if (more) {
                    mLastFlingY = y;
                    mLastFlingX = x;
                    ViewCompat.postOnAnimation(swipeStackView, this);

                } else {
                    // Once the scroller is done, the state goes back to rest and idle is reported.
                    endFling();
                }
                break;
            }
            // Any other state means the animation was ended, so no more frames are posted.
            default:
                endFling();
                break;
            }
        }

    }
}
