/*
 * Draws a full-size dimmed overlay with a circular hole over a target view, and places a content
 * card (icon, title, message, action button) in the largest free area around the hole. Targets are
 * shown one at a time: setTarget and setTargets post a SetTargetRunnable that calls
 * setTargetInternal on a later message-loop pass, and the remaining targets wait in mTargets until
 * the action button takes them through mOnClickNext. When the queue is empty, mOnClickClose hides
 * the overlay. A move either jumps the spot or runs an AnimatorSet that fades the card out, slides
 * and resizes the spot through SpotEvaluator, then fades the card back in. Drawing, card placement
 * and animation all share mSpot, while mEndSpot holds the destination of an animated move. Builder
 * must run initContent before any setter that touches the card's views.
 */
package com.calmedor.android.app.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * draw a showcase layout to highlight the specified view
 */
public class ShowcaseLayout extends FrameLayout {

    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    private static final String TAG = "ShowcaseView";
    /**
     * Protected, so in this code instances come from Builder, which passes its activity as the
     * context.
     */
    protected ShowcaseLayout(Context context) {
        this(context, null, 0);
    }

    /**
     * init runs after the FrameLayout is set up, so the paints, the spot bitmap and both action
     * listeners exist before any setter can use them.
     */
    protected ShowcaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    /** 参与动画的时间 */
    private static final int TRANSLATE_ANIM_DURATION = 500;
    /** 淡入淡出的时间 */
    private static final int FADE_ANIM_DURATION = 150;
    /** 高亮圆位图的默认边长 */
    private static final int DEFAULT_SPOT_SIZE = 100;
    /** 遮罩层的默认颜色 */
    private static final int DEFAULT_DIM_COLOR = 0xB0444444;
    /** 高亮边框的默认颜色 */
    private static final int DEFAULT_ACCENT_COLOR = 0xFF3F51B5;
    /** 高亮边框的宽度(dp) */
    private static final int UNSCALED_ACCENT_WIDTH = 2;

    /** 当{@linkplain #setTarget(Target, boolean) setTarget}会作一个post的延时，
     * 此时{@linkplain #setTarget(Target, boolean) }被再次调用的处理方式为：取消之前的操作 */
    SetTargetRunnable mSetTargetRunnable;
    /**
     * Created lazily by setIcon. It restarts an Animatable icon every 3000 ms for as long as the
     * icon view still holds an Animatable drawable.
     */
    private Runnable mStartAnimationRunnable;

    /**
     * Receives the old and new target from the action button's listeners. It may be null, and both
     * listeners check for that.
     */
    Callbacks mCallbacks;

    /** 文本内容的容器 */
    private ViewGroup mContentView;
    /** 动作提示按钮 */
    private Button mActionView;
    /** 标题栏 */
    private TextView mTitleView;
    /** 信息内容 */
    private TextView mMessageView;
    /** 图标 */
    private ImageView mIconView;

    /** 高亮的边框的宽度 */
    private float mAccentWidth;
    /** 高亮的point的半径上加上的边距 */
    private float mSpotPadding;
    /**
     * Side length in pixels of mSpotBitmap. The bitmap is stretched to the spot's square when
     * drawn, so this only sets its resolution.
     */
    private int mSpotSize;
    private int mDimColor;
    private int mAccentColor;

    /** 画笔——包含高亮边框的画笔 */
    private Paint mPaint;
    /** 画笔——擦除高亮圆 */
    private Paint mErasePaint;
    /** 高亮圆的图像 */
    private Bitmap mSpotBitmap;
    /**
     * Reused by every onDraw to hold the square around the spot (radius plus padding), so no Rect
     * is allocated per frame.
     */
    private Rect mRect;
    /** 高亮点的移动动画 */
    private ValueAnimator mAnimator;
    /**
     * Built once, on the first animated move. It plays a fade-out, then mAnimator, then a fade-in,
     * and isAnimationRunning reports its running state.
     */
    private AnimatorSet mAnimatorSet;

    /** 临时的变量保存位置 */
    private final int[] mLocation = new int[2];
    /**
     * The spot currently drawn, as screen coordinates plus a radius. Integer.MIN_VALUE in x or y
     * means it has no position yet, and onDraw then draws nothing.
     */
    private final Spot mSpot = new Spot();
    /**
     * Destination of the spot animation. While an animation runs, the global-layout listener
     * writes fresh target geometry here instead of into mSpot.
     */
    private final Spot mEndSpot = new Spot();

    /** 要显示的targets的数据 */
    @NonNull
    final List<Target> mTargets = new ArrayList<>();
    /**
     * The target being displayed, or null when there is none. A target that has been posted but
     * not yet applied lives only in mSetTargetRunnable.
     */
    Target mTarget;

    /**
     * Text for the action button while more targets are queued. mCloseTextIdRes is used for the
     * last one. Both start as android.R.string.ok.
     */
    private int mNextTextIdRes;
    private int mCloseTextIdRes;
    /**
     * View size minus padding. onSizeChanged recomputes it, and every call to
     * updateContentPosition in this class passes it.
     */
    int mWidthWithoutPadding;
    int mHeightWithoutPadding;

    /**
     * Passed to every updateContentPosition call. It selects the centered gravities for the card.
     */
    boolean mIsCentered;
    /** contentView的touch事件是否有效 */
    private boolean mContentTouchEnabled;
    /** 高亮目标区域内的触摸事件是否传给下层 */
    private boolean mTargetTouchEnabled;
    /**
     * True from the start of an animated hide's fade until that fade ends or is cancelled. hide
     * ignores repeat calls while it is set, and show cancels the fade.
     */
    private boolean mHideFlag;
    /**
     * Both listeners are built in init, and updateAction assigns one of them to the action button
     * depending on whether the queue is empty.
     */
    private View.OnClickListener mOnClickClose;
    private View.OnClickListener mOnClickNext;
    /**
     * Kept so that onDetachedFromWindow can remove the listener that onAttachedToWindow
     * registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * The cached spot bitmap's corners are painted in the dim color, so they are repainted here.
     * Otherwise the corners inside the spot square would keep the old color.
     */
    public void setDimColor(@ColorInt int dimColor) {
        if (mDimColor != dimColor) {
            mDimColor = dimColor;
            updateSpotBitmap(mSpotBitmap);
            invalidate();
        }
    }

    /**
     * The accent color is only read in drawSpot at draw time, so a redraw is enough.
     */
    public void setAccentColor(@ColorInt int accentColor) {
        if (mAccentColor != accentColor) {
            mAccentColor = accentColor;
            invalidate();
        }
    }

    /**
     * The padding widens the hole and the accent ring at the next draw. The card moves only on the
     * next updateSpot, size change or animation end, because this method does not call
     * updateContentPosition.
     */
    public void setSpotPadding(@FloatRange(from = 0.0) float padding) {
        if (mSpotPadding != padding) {
            mSpotPadding = padding;
            invalidate();
        }
    }

    /**
     * When true, onTouchEvent returns false for touches inside the target's window bounds, so the
     * touch is not consumed by the overlay.
     */
    public void setTargetTouchEnabled(boolean targetTouchEnabled) {
        mTargetTouchEnabled = targetTouchEnabled;
    }

    /**
     * 设置点击遮罩区域时是否触发动作按钮
     * @param contentTouchEnabled true——点击本布局时调用动作按钮的点击事件
     */
    public void setContentTouchEnabled(boolean contentTouchEnabled) {
        // Acts only on a real change. When enabled, a tap anywhere on the overlay runs the action
        // button's current listener, which advances or closes, using callOnClick from API 15 and
        // performClick below it. When disabled, the listener is removed and clickability is turned
        // off, because setOnClickListener had made the view clickable.
        if (mContentTouchEnabled != contentTouchEnabled){
            mContentTouchEnabled = contentTouchEnabled;
            if (mContentTouchEnabled) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mActionView != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                mActionView.callOnClick();
                            } else {
                                mActionView.performClick();
                            }
                        }
                    }
                });
            } else {
                setOnClickListener(null);
                setClickable(false);
            }
        }
    }

    /**
     * Applies the label at once through updateAction, which dereferences mActionView, so the card
     * must already be inflated by Builder.build.
     */
    public void setActionCloseText(@StringRes int resId) {
        mCloseTextIdRes = resId;
        updateAction();
    }

    public void setActionNextText(@StringRes int resId) {
        mNextTextIdRes = resId;
        updateAction();
    }

    /**
     * mTitleView comes from initContent, so this requires a built layout. setMessage has the same
     * requirement.
     */
    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setMessage(CharSequence message) {
        mMessageView.setText(message);
    }

    /**
     * A null drawable hides the icon view. Any pending start runnable is removed first, so an
     * earlier icon's loop cannot keep running. For an Animatable drawable the first start comes
     * 400 ms after this call, and the runnable then reposts itself every 3000 ms.
     */
    public void setIcon(Drawable drawable) {
        mIconView.setImageDrawable(drawable);
        mIconView.setVisibility(drawable != null ? VISIBLE : GONE);
        mIconView.removeCallbacks(mStartAnimationRunnable);
        if (drawable instanceof Animatable) {
            if (mStartAnimationRunnable == null) {
                mStartAnimationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The drawable is read again on every run, so replacing the icon with a
                        // non-animatable drawable or null ends the loop.
                        Drawable drawable = mIconView.getDrawable();
                        if (drawable instanceof Animatable) {
                            ((Animatable) drawable).start();
                            mIconView.postDelayed(this, 3000);
                        }
                    }
                };
            }
            mIconView.postDelayed(mStartAnimationRunnable, 400);
        }
    }
    
    /**
     * Always empties the queue. A non-null target is applied through post, after the current
     * message finishes. A null target cancels any pending set and hides the overlay at once.
     */
    public void setTarget(Target target, boolean animation) {
        mTargets.clear();
        if (target != null) {
            postSetRunnable(target, animation);
        } else {
            cancelPendingSet();
            setTargetInternal(null, animation);
        }
    }

    /**
     * 设置多个target,包含targets列表中的第一个target,后面的targets放到内部队列里面切换。
     * @param targets 不包含在类中通过{@link #setTarget(Target, boolean)} set的target
     */
    public void setTargets(boolean animation, List<Target> targets) {
        // The first element is shown and the rest stay queued in order. For example, [A, B, C]
        // posts A and leaves [B, C], so the button shows the next-text until C is reached. A null
        // first element hides the overlay, and a null or empty list behaves like setTarget(null).
        mTargets.clear();
        if (targets != null && targets.size() > 0) {
            mTargets.addAll(targets);
            Target first = mTargets.remove(0);
            if (first != null) {
                postSetRunnable(first, animation);
            } else {
                setTargetInternal(null, animation);
            }
        } else {
            setTarget(null, animation);
        }
    }

    /**
     * 如果已有targets还在切换，新加的target会追加到targets列表尾部
     */
    public void addTarget(@NonNull Target target) {
        // If nothing is shown or pending, the target is shown directly without animation.
        // Otherwise it is queued and the button is relabeled, since the queue is no longer empty.
        if (mTarget == null && mSetTargetRunnable == null) {
            setTarget(target, false);
        } else {
            mTargets.add(target);
            updateAction();
        }
    }

    @NonNull
    public List<Target> clearTargets(boolean animation) {
        // Returns the current target, a pending one, then the queue, in display order; all are
        // then cleared and the overlay hidden.
        List<Target> targets = new ArrayList<>();
        if (mTarget != null) {
            targets.add(mTarget);
        }
        if (mSetTargetRunnable != null) {
            targets.add(mSetTargetRunnable.getTarget());
        }
        // The queue must be copied before setTarget(null), because that call clears mTargets and
        // cancels the pending runnable.
        targets.addAll(mTargets);
        setTarget(null, animation);
        return targets;
    }

    public void setCallbacksListener(Callbacks callback) {
        mCallbacks = callback;
    }

    /**
     * Does nothing unless the view is visible. The animated path fades alpha to 0 and sets the
     * final visibility when the fade ends or is cancelled. The other path sets it at once.
     */
    public void hide(boolean animation) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (animation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if (mHideFlag) return;
            animate().setListener(new AnimatorListenerAdapter() {
                private void hideView() {
                    mHideFlag = false;
                    // Ends as GONE when the card has been measured taller than 1 px, and INVISIBLE
                    // otherwise.
                    if (mContentView != null && mContentView.getMeasuredHeight() > 1) {
                        setVisibility(GONE);
                    } else {
                        setVisibility(INVISIBLE);
                    }
                    // ViewPropertyAnimator keeps its listener for later animations, so an empty
                    // one replaces it and a later fade-in cannot run hideView.
                    animate().setListener(new AnimatorListenerAdapter() {});
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    mHideFlag = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    hideView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    hideView();
                }
            }).alpha(0f);
        } else {
            // Ends as INVISIBLE when there is no card or it has not been measured yet, and GONE
            // otherwise.
            if (mContentView == null || mContentView.getMeasuredHeight() == 0) {
                setVisibility(INVISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
    }

    /**
     * Returns early only when the view is visible and no hide fade is running, so show can
     * interrupt a fade-out that is in progress.
     */
    public void show(boolean animation) {
        if (getVisibility() == VISIBLE && !mHideFlag) {
            return;
        }
        if (mHideFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // The running hide fade is dropped without its listener, so it cannot hide the view.
            mHideFlag = false;
            animate().setListener(new AnimatorListenerAdapter() {}).cancel();
        }
        setVisibility(VISIBLE);
        if (animation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

            // The fade-in starts from 0 with an empty listener, so the hide listener cannot fire
            // when it ends. Below Honeycomb no alpha is touched at all.
            setAlpha(0f);
            animate().setListener(new AnimatorListenerAdapter() {}).alpha(1f);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setAlpha(1f);
        }
    }

    /**
     * Checks only this view's own visibility. The framework's isShown also requires visible
     * ancestors and attachment to a window.
     */
    @Override
    public boolean isShown() {
        return getVisibility() == VISIBLE;
    }

    /**
     * 是否包含target，当已有targets还在切换或者正在切换另一个target，也会返回true
     */
    public boolean hasTarget() {
        return mTarget != null || mSetTargetRunnable != null;
    }

    /**
     * 通过target的id判断ShowcaseLayout是否包含一个target，当已有targets还在切换或者正在切换另一个target，也会正确返回
     * @param id target id
     */
    public boolean hasTarget(int id) {
        // Checks the pending target first, then the displayed one, then the queue, in the same
        // order clearTargets reports them.
        if (mSetTargetRunnable != null && mSetTargetRunnable.getId() == id) {
            return true;
        }
        if (mTarget != null && mTarget.getId() == id) {
            return true;
        }
        if (!mTargets.isEmpty()) {
            Target[] currentTargets = new Target[mTargets.size()];
            currentTargets = mTargets.toArray(currentTargets);
            for (Target currentTarget : currentTargets) {
                if (currentTarget.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a target, every touch is consumed, so views below the overlay receive nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTarget != null) {
            if (mTargetTouchEnabled) {
                // 'targetTouchEnable' is true
                Rect bounds = mTarget.getBounds();
                // Event coordinates are relative to this view, so adding its window location puts
                // them in the same window coordinates that ViewTarget.getBounds uses.
                getLocationInWindow(mLocation);
                if (!bounds.isEmpty() && bounds.contains((int) event.getX() + mLocation[0],
                        (int) event.getY() + mLocation[1])) {
                    return false;
                }
            }
            // The touch reaches super.onTouchEvent, and so the click forwarder, only when content
            // touch is enabled and no animation runs. Otherwise it is swallowed, so taps during a
            // move cannot skip a target.
            return !(mContentTouchEnabled && !isAnimationRunning() && !isTranslateAnimationRunning())
                    || super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    /**
     * Converts the spot from screen coordinates into view coordinates. For example, a spot at
     * (300, 500) with radius 40, padding 8 and the view at screen (0, 75) gives a radius of 48 and
     * the square (252, 377, 348, 473). The dim layer covers everything outside that square, and
     * the bitmap and ring fill it only when the radius is positive.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSpot.x == Integer.MIN_VALUE || mSpot.y == Integer.MIN_VALUE) {
            return;
        }
        getLocationOnScreen(mLocation);
        // 换算为相对于本View的坐标
        int spotX = (int) (mSpot.x - mLocation[0]);
        int spotY = (int) (mSpot.y - mLocation[1]);
        int radius = (int) (mSpot.radius + mSpotPadding);

        mRect.set(spotX - radius, spotY - radius, spotX + radius, spotY + radius);
        drawDimmedLayer(canvas, mRect);
        if (radius > 0) {
            drawSpot(canvas, mRect);
        }
    }

    /**
     * The card and any other children are drawn only while a target is set and the spot is not
     * sliding, so the card never appears mid-move.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mTarget != null && !isTranslateAnimationRunning()) {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * On each global layout pass, the spot follows the target's current geometry. During an
     * animation only mEndSpot is updated, so a frame already drawn from the animation is not
     * overwritten.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive()) {
            mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mTarget != null) {
                        PointF focus = mTarget.getFocus();
                        float radius = mTarget.getRadius();
                        if (isAnimationRunning()) {
                            mEndSpot.x = focus.x;
                            mEndSpot.y = focus.y;
                            mEndSpot.radius = radius;
                        } else {
                            updateSpot(focus, radius, false);
                        }
                    }
                }
            };
            vto.addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mOnGlobalLayoutListener != null) {
            ViewTreeObserver vto = getViewTreeObserver();
            if (vto.isAlive()) {
                // removeOnGlobalLayoutListener exists from API 16, and the older
                // removeGlobalOnLayoutListener is used below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                } else {
                    vto.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
                }
            }
            mOnGlobalLayoutListener = null;
        }
        // Cancelling the set runs its cancel listeners, which place the card and apply the
        // target's text before the view leaves the window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, a width of 1080 with 16 px padding on each side leaves 1048 for the card
        // placement.
        mWidthWithoutPadding = w - getPaddingLeft() - getPaddingRight();
        mHeightWithoutPadding = h - getPaddingTop() - getPaddingBottom();
        updateContentPosition(mWidthWithoutPadding, mHeightWithoutPadding, mIsCentered);
    }

    /**
     * The overlay starts INVISIBLE until show is called. setWillNotDraw(false) is required because
     * a ViewGroup otherwise skips onDraw, and the dim layer and spot are drawn there.
     */
    private void init(Context context) {
        mSpotSize = DEFAULT_SPOT_SIZE;
        mDimColor = DEFAULT_DIM_COLOR;
        mAccentColor = DEFAULT_ACCENT_COLOR;

        setVisibility(View.INVISIBLE);
        setWillNotDraw(false);

        Resources resources = context.getResources();

        mNextTextIdRes = android.R.string.ok;
        mCloseTextIdRes = android.R.string.ok;
        // The 2 dp accent width becomes device pixels. For example, a density of 3 gives a 6 px
        // ring stroke.
        mAccentWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                UNSCALED_ACCENT_WIDTH, resources.getDisplayMetrics());
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(mAccentWidth);
        mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mErasePaint.setColor(Color.TRANSPARENT);
        // CLEAR writes transparent pixels, so drawing a circle with this paint punches a hole into
        // the spot bitmap.
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mSpotBitmap = createSpotBitmap();
        mRect = new Rect();

        // Integer.MIN_VALUE marks the spot as not yet positioned
        mSpot.x = mSpot.y = Integer.MIN_VALUE;
        mSpot.radius = 0;
        // mEndSpot starts equal to the unpositioned mSpot, so the first animated move always sees
        // a real change.
        mEndSpot.set(mSpot);

        // Reports the move to no target before hiding the overlay with animation.
        mOnClickClose = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks != null) {
                    mCallbacks.onChangeTarget(mTarget, null);
                }
                setTargetInternal(null, true);
            }
        };
        // With an empty queue the overlay closes and the callback gets a null new target. While
        // the set animates, the click is ignored and no callback fires. Otherwise the queue head
        // becomes the target.
        mOnClickNext = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Target oldTarget = mTarget;
                Target newTarget = null;
                if (mTargets.isEmpty()) {
                    setTargetInternal(null, true);
                } else if (!isAnimationRunning()) {
                    newTarget = mTargets.remove(0);
                    setTargetInternal(newTarget, true);
                } else {
                    return;
                }
                if (mCallbacks != null) {
                    mCallbacks.onChangeTarget(oldTarget, newTarget);
                }
            }
        };
    }

    /**
     * Inflating with this view as the parent but not attaching gives the card
     * FrameLayout.LayoutParams, which updateContentPosition casts to. Any id missing from the
     * layout leaves the matching field null.
     */
    private void initContent(@LayoutRes int layoutResID, @IdRes int titleId, @IdRes int messageId,
            @IdRes int actionId, @IdRes int iconId) {
        ViewGroup content = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutResID, this,
                false);
        mContentView = content;
        mIconView = (ImageView) content.findViewById(iconId);
        mTitleView = (TextView) content.findViewById(titleId);
        mMessageView = (TextView) content.findViewById(messageId);
        mActionView = (Button) content.findViewById(actionId);
        addView(content);
    }

    /**
     * The overlay fills its parent. Builder passes the child count it read at construction, so the
     * overlay sits above the children the content view had then.
     */
    private void addShowcaseView(ViewGroup parent, int index) {
        parent.addView(this, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Stops a pending set and removes it from the queue, so it cannot override a newer one. */
    private void cancelPendingSet() {
        if (mSetTargetRunnable != null) {
            mSetTargetRunnable.stop();
            removeCallbacks(mSetTargetRunnable);
            mSetTargetRunnable = null;
        }
    }

    /**
     * Any older pending set is stopped first, so only the latest request applies. The runnable
     * clears mSetTargetRunnable after applying, so hasTarget and clearTargets then see only
     * mTarget.
     */
    private void postSetRunnable(@NonNull final Target target, final boolean animation) {
        cancelPendingSet();
        mSetTargetRunnable = new SetTargetRunnable(target) {
            @Override
            public void stoppableRun() {
                setTargetInternal(target, animation);
                mSetTargetRunnable = null;
            }
        };
        post(mSetTargetRunnable);
    }

    /**
     * The running set is cancelled before mTarget changes, so its cancel listeners still see the
     * previous target. A null target hides the overlay, an animated move goes through
     * smoothUpdateSpot, and otherwise the spot, the text and the button update at once, with
     * mEndSpot kept equal to the old spot.
     */
    void setTargetInternal(Target target, boolean animation) {
        stopAnimation();
        mTarget = target;
        if (target == null) {
            hide(animation);
        } else if (animation) {
            smoothUpdateSpot(target.getFocus(), target.getRadius());
        } else {
            mEndSpot.set(mSpot);
            updateSpot(target.getFocus(), target.getRadius(), false);
            updateTargetInfo();
            updateAction();
        }
    }

    private void updateTargetInfo() {
        if (mTarget != null) {
            setTitle(mTarget.getTitle());
            setMessage(mTarget.getMessage());
            setIcon(mTarget.getIcon());
        }
    }

    /**
     * An empty queue means the shown target is the last one, so the button closes. Otherwise it
     * advances.
     */
    void updateAction() {
        if (mTargets.isEmpty()) {
            mActionView.setOnClickListener(mOnClickClose);
            mActionView.setText(mCloseTextIdRes);
        } else {
            mActionView.setOnClickListener(mOnClickNext);
            mActionView.setText(mNextTextIdRes);
        }
    }

    private void updateSpot(@NonNull Spot spot, boolean animation) {
        updateSpot(spot.x, spot.y, spot.radius, animation);
    }

    private void updateSpot(@NonNull PointF focus, float radius, boolean animation) {
        updateSpot(focus.x, focus.y, radius, animation);
    }

    /**
     * Does nothing when x, y and radius are all unchanged. During animation the card is faded out,
     * so its placement waits for the animator's end or cancel listener.
     */
    private void updateSpot(float x, float y, float radius, boolean animation) {
        if (mSpot.x != x || mSpot.y != y || mSpot.radius != radius) {
            mSpot.x = x;
            mSpot.y = y;
            mSpot.radius = radius;
            if(!animation) {
                updateContentPosition(mWidthWithoutPadding, mHeightWithoutPadding, mIsCentered);
            }
            invalidate();
        }
    }

    /**
     * Below Honeycomb the move is immediate. A request made while the set runs is dropped, and a
     * move to the same spot only refreshes the text and the button.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void smoothUpdateSpot(@NonNull PointF newFocus, float newRadius) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            updateSpot(newFocus, newRadius, false);
            updateTargetInfo();
            updateAction();
            return;
        }

        if (isAnimationRunning()) {
            // ignore another request while animation is running
            return;
        }

        mEndSpot.x = newFocus.x;
        mEndSpot.y = newFocus.y;
        mEndSpot.radius = newRadius;
        if (mSpot.equals(mEndSpot)) {
            updateTargetInfo();
            updateAction();
        } else {
            final Spot startSpot = new Spot();
            startSpot.set(mSpot);
            // An unpositioned start would interpolate from Integer.MIN_VALUE, so the slide starts
            // from screen origin (0, 0) instead.
            if (startSpot.x == Integer.MIN_VALUE || startSpot.y == Integer.MIN_VALUE) {
                // This start Spot has invalid number, use an alternate temporarily.
                startSpot.x = startSpot.y = 0;
            }
            // The set and its listeners are built once and reused. Each run only swaps the start
            // and end values through setObjectValues.
            if (mAnimatorSet == null || mAnimator == null) {
                Animator fadeOut = ObjectAnimator.ofFloat(mContentView, "alpha", 1f, 0f)
                        .setDuration(FADE_ANIM_DURATION);
                // Text and button change when the fade-out ends or is cancelled, while the card is
                // invisible.
                fadeOut.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        updateTargetInfo();
                        updateAction();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        updateTargetInfo();
                        updateAction();
                    }
                });
                final Animator fadeIn = ObjectAnimator.ofFloat(mContentView, "alpha", 0f, 1f)
                        .setDuration(FADE_ANIM_DURATION);
                mAnimator = ValueAnimator.ofObject(new SpotEvaluator(),
                        startSpot,
                        mEndSpot).setDuration(TRANSLATE_ANIM_DURATION);
                mAnimator.setInterpolator(new FastOutSlowInInterpolator());
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Spot endSpot = (Spot) animation.getAnimatedValue();
                        updateSpot(endSpot, true);
                    }
                });
                // Each animation frame calls updateSpot with animation true, which skips
                // placement, so the card is placed once here.
                mAnimator.addListener(
                        // 动画结束时再正确缩放 contentView大小
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                updateContentPosition(mWidthWithoutPadding, mHeightWithoutPadding, mIsCentered);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                updateContentPosition(mWidthWithoutPadding, mHeightWithoutPadding, mIsCentered);
                            }
                        });
                mAnimatorSet = new AnimatorSet();
                // Playback order is fade-out, then the slide, then the fade-in.
                mAnimatorSet.play(mAnimator).after(fadeOut).before(fadeIn);
            }
            mAnimator.setObjectValues(startSpot, mEndSpot);
            mAnimatorSet.start();
        }
    }

    private Bitmap createSpotBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mSpotSize, mSpotSize, Bitmap.Config.ARGB_8888);
        updateSpotBitmap(bitmap);
        return bitmap;
    }

    /**
     * 修改了遮罩颜色时更新Bitmap
     * @param bitmap 实际数据是由{@link #mSpotSize 位图边长}和{@link #mDimColor 遮罩颜色}决定的
     */
    private void updateSpotBitmap(Bitmap bitmap) {
        // Paints the square in the dim color and clears its inscribed circle. With mSpotSize 100,
        // that is a circle of radius 50 at (50, 50). Drawn into the spot's square, the bitmap
        // fills the corners that the dim layer leaves open.
        bitmap.eraseColor(Color.TRANSPARENT); // clear
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDimColor);
        int radius = mSpotSize / 2;
        Canvas canvas = new Canvas(bitmap);
        // 填充遮罩颜色
        canvas.drawRect(0, 0, mSpotSize, mSpotSize, mPaint);
        // 擦除点的大小的圆
        canvas.drawCircle(radius, radius, radius, mErasePaint);
    }

    /**
     * @param width 去掉padding后的宽度
     * @param height 去掉padding后的高度
     * @param isCentered content是否居中高亮padding（暂时为false）
     */
    void updateContentPosition(int width, int height, boolean isCentered) {
        // Each area value is the depth of the strip beyond one side of the hole times the length
        // of that side of the view. For example, with width 1000, height 2000 and hole edges 100,
        // 200, 300, 400, the areas are 200000, 200000, 1400000 and 1600000, so the bottom wins and
        // the card is placed below the hole. A tie keeps the lower index, because the comparison
        // is strict.
        getLocationOnScreen(mLocation);
        // 高亮的半径
        float radius = mSpot.radius + mSpotPadding;
        float lx = mSpot.x - mLocation[0] - radius;
        float ty = mSpot.y - mLocation[1] - radius;
        float rx = mSpot.x - mLocation[0] + radius;
        float by = mSpot.y - mLocation[1] + radius;

        // Divide the screen into four pieces divided by diagonal lines of the target,
        // and then detect the widest region for the text box to display.
        float[] area = new float[4];

        area[0] = lx * height;
        area[1] = ty * width;
        area[2] = (width - rx) * height;
        area[3] = (height - by) * width;

        // Whether the area above the target is larger than the area below it.
        boolean isTopOrBottom = area[1] > area[3];

        // Search for the widest area.
        int widestAreaIndex = 0;
        for (int i = 1; i < area.length; i++) {
            if (area[i] > area[widestAreaIndex]) {
                widestAreaIndex = i;
            }
        }

        // The cast relies on initContent having inflated the card with this FrameLayout as its
        // parent.
        final LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();

        // Update ALIGNMENT.
        switch (widestAreaIndex) {
            case 0: // left
                if (isCentered) {
                    lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                } else {
                    lp.gravity = Gravity.LEFT | (isTopOrBottom
                            ? Gravity.BOTTOM
                            : Gravity.TOP);
                }
                // The right margin ends the card at the hole's left edge. With more room above the
                // hole, the card is bottom-aligned to the hole's bottom edge. Otherwise it is
                // top-aligned to the hole's top edge. Negative margins are clamped to 0.
                lp.leftMargin = 0;
                lp.topMargin = (int) (isTopOrBottom ? 0 : Math.max(0, ty - getPaddingTop()));
                lp.rightMargin = Math.max(0, (int) (width - lx - getPaddingRight()));
                lp.bottomMargin = isTopOrBottom
                        ? Math.max(0, (int) (height - by - getPaddingBottom()))
                        : 0;
                break;
            case 1: // top
                lp.gravity = Gravity.BOTTOM | (isCentered
                        ? Gravity.CENTER_HORIZONTAL
                        : Gravity.NO_GRAVITY);
                // The bottom margin is set from the hole's top edge, and the other margins are
                // zero.
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.rightMargin = 0;
                lp.bottomMargin = Math.max(0, (int) (height - ty + getPaddingTop()));
                break;
            case 2: // right
                if (isCentered) {
                    lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                } else {
                    lp.gravity = Gravity.RIGHT | (isTopOrBottom
                            ? Gravity.BOTTOM
                            : Gravity.TOP);
                }
                // The left margin starts the card at the hole's right edge, and the vertical rule
                // is the same as for the left case.
                lp.leftMargin = Math.max(0, (int) (rx - getPaddingLeft()));
                lp.topMargin = (int) (isTopOrBottom ? 0 : Math.max(0, ty - getPaddingTop()));
                lp.rightMargin = 0;
                lp.bottomMargin = isTopOrBottom
                        ? Math.max(0, (int) (height - by - getPaddingBottom()))
                        : 0;
                break;
            case 3: // bottom
                lp.gravity = Gravity.TOP | (isCentered
                        ? Gravity.CENTER_HORIZONTAL
                        : Gravity.NO_GRAVITY);
                lp.leftMargin = 0;
                // The top margin puts the card just below the hole's bottom edge. In the earlier
                // example, 400 minus the top padding.
                lp.topMargin = Math.max(0, (int) (by - getPaddingTop()));
                lp.rightMargin = 0;
                lp.bottomMargin = 0;
                break;
        }
        mContentView.setLayoutParams(lp);
    }

    private void drawDimmedLayer(@NonNull Canvas canvas, @NonNull Rect r) {
        // 用Region.Op.DIFFERENCE裁掉高亮区域后填充遮罩；不可用时分别画出高亮区域四周的矩形

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDimColor);
        boolean hasDrawn = false;
        // Clipping by DIFFERENCE is tried only above API 18 or below API 11. Between those levels,
        // or when the clip is empty or unsupported, the four rectangles are drawn instead. For a
        // 1080 by 1920 canvas and the hole (252, 377, 348, 473), they are (0, 0, 1080, 377), (0,
        // 473, 1080, 1920), (0, 377, 252, 473) and (348, 377, 1080, 473).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            canvas.save();
            try {
                hasDrawn = canvas.clipRect(r, Region.Op.DIFFERENCE);
                if (hasDrawn) {
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint);
                }
            } catch (UnsupportedOperationException e) {
                hasDrawn = false;
            }
            canvas.restore();
        }
        if (!hasDrawn) {
            // 在上下左右四个方向分别画出来
            // top
            canvas.drawRect(0, 0, canvas.getWidth(), r.top, mPaint);
            // bottom
            canvas.drawRect(0, r.bottom, canvas.getWidth(), canvas.getHeight(), mPaint);
            // left
            canvas.drawRect(0, r.top, r.left, r.bottom, mPaint);
            // right
            canvas.drawRect(r.right, r.top, canvas.getWidth(), r.bottom, mPaint);
        }
    }

    /**
     * mPaint is shared with the fill code, so color and style are set before each use. The ring's
     * radius is half the square's width, which is the target radius plus padding.
     */
    private void drawSpot(@NonNull Canvas canvas, @NonNull Rect spotBound) {
        // 绘制高亮的点的背景（周围的半透明）
        canvas.drawBitmap(mSpotBitmap, null, spotBound, null);
        // 绘制高亮的边框
        if (mAccentWidth > 0) {
            mPaint.setColor(mAccentColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(spotBound.centerX(), spotBound.centerY(), spotBound.width() / 2, mPaint);
        }
    }

    /**
     * Cancelling runs the cancel listeners, which place the card and, when the fade-out was
     * involved, apply the target's text and action.
     */
    @TargetApi(11)
    private void stopAnimation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
    }

    /**
     * Covers the whole set, fades included. isTranslateAnimationRunning covers only the slide.
     */
    @TargetApi(11)
    boolean isAnimationRunning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return false;
        }
        return mAnimatorSet != null && mAnimatorSet.isRunning();
    }

    /**
     * 检查高亮点的移动动画是否在运行
     */
    @TargetApi(11)
    private boolean isTranslateAnimationRunning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return false;
        }
        return mAnimator != null && mAnimator.isRunning();
    }
    /**
     * Called by the action button's listeners. newTarget is null when the overlay closes.
     */
    public interface Callbacks {
        void onChangeTarget(Target oldTarget, Target newTarget);
    }

    /**
     * The constructor creates the overlay and records the activity's android.R.id.content view and
     * its current child count. build inflates the card and adds the overlay there. The id setters
     * only take effect when they are called before build, which reads the ids.
     */
    public static class Builder {
        private final Activity mActivity;
        private final ShowcaseLayout mShowcase;
        private final int mLayoutRes;
        private int mIconId = android.R.id.icon; // default icon
        private int mTitleId = android.R.id.title; // default title
        private int mMessageId = android.R.id.message; // default message
        private int mActionId = android.R.id.button1; // default action
        private int mParentIndex;
        private ViewGroup mParent;
        public Builder(Activity activity, @LayoutRes int layoutResID) {
            mActivity = activity;
            mLayoutRes = layoutResID;
            mShowcase = new ShowcaseLayout(activity);
            mParent = (ViewGroup) activity.findViewById(android.R.id.content);
            mParentIndex = mParent.getChildCount();
        }
        public ShowcaseLayout build() {
            mShowcase.initContent(mLayoutRes, mTitleId, mMessageId, mActionId, mIconId);
            mShowcase.addShowcaseView(mParent, mParentIndex);
            return mShowcase;
        }
        public void setTitleIdRes(@IdRes int id) {
            mTitleId = id;
        }
        public void setMessageIdRes(@IdRes int id) {
            mMessageId = id;
        }
        public void setActionIdRes(@IdRes int id) {
            mActionId = id;
        }
        public void setIconIdRes(@IdRes int id) {
            mIconId = id;
        }
    }
    /** 数据目标接口 */
    public interface Target {

        /**
         * Its focus uses the same Integer.MIN_VALUE marker that onDraw checks, so the spot is not
         * drawn. Its empty bounds mean onTouchEvent never lets touches through.
         */
        Target NONE = new Target() {
            @Override
            public PointF getFocus() {
                return new PointF(Integer.MIN_VALUE, Integer.MIN_VALUE);
            }
            @Override
            public float getRadius() {
                return 0;
            }

            @Override
            public Rect getBounds() {
                return new Rect();
            }

            @Override
            public int getId() {
                return -1;
            }

            @Override
            public CharSequence getMessage() {
                return null;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public Drawable getIcon() {
                return null;
            }
        };

        PointF getFocus();
        float getRadius();
        Rect getBounds();
        int getId();
        CharSequence getMessage();
        CharSequence getTitle();
        Drawable getIcon();
    }

    /**
     * Looks the item up inside the toolbar and throws NullPointerException when the toolbar has no
     * view with that id. The first public constructor uses the item id as the target id.
     */
    public static class ToolbarItemTarget extends ViewTarget {

        private ToolbarItemTarget(int id, @NonNull View item, CharSequence title, CharSequence message, Drawable drawable) {
            super(id, item, title, message, drawable);
        }

        private ToolbarItemTarget(@IdRes int itemId, @NonNull Activity activity, CharSequence title, CharSequence message, Drawable drawable) {
            super(itemId, activity, title, message, drawable);
        }

        public ToolbarItemTarget(@IdRes int itemId, Toolbar toolbar, CharSequence title, CharSequence message, Drawable drawable) {
            this(itemId, (View) toolbar.findViewById(itemId), title, message, drawable);
            if (mViewReference == null) {
                throw new NullPointerException("Can't find toolbar item with id = " + itemId);
            }
        }

        private ToolbarItemTarget(int id, @IdRes int itemId, @NonNull Activity activity, CharSequence title, CharSequence message, Drawable drawable) {
            super(id, itemId, activity, title, message, drawable);
        }

        public ToolbarItemTarget(int id, @IdRes int itemId, Toolbar toolbar, CharSequence title,  CharSequence message, Drawable drawable) {
            this(id, (View) toolbar.findViewById(itemId), title, message, drawable);
            if (mViewReference == null) {
                throw new NullPointerException("Can't find toolbar item with id = " + itemId);
            }
        }
    }

    /**
     * Holds the view through a WeakReference, so a target does not keep the view from being
     * collected. Geometry is read on every call, so it follows the view as it moves.
     */
    public static class ViewTarget implements Target {

        protected final WeakReference<View> mViewReference;
        protected final int mId;
        protected final CharSequence mTitle;
        protected final CharSequence mMessage;
        protected final Drawable mIcon;

        /**
         * The view id doubles as the target id, and a failed lookup throws NullPointerException.
         */
        public ViewTarget(@IdRes int viewId, @NonNull Activity activity, CharSequence title, CharSequence message, Drawable drawable) {
            this(viewId, activity.findViewById(viewId), title, message, drawable);
            if (mViewReference == null) {
                throw new NullPointerException("Can't find view with id = " + viewId);
            }
        }

        public ViewTarget(int id, @IdRes int viewId, @NonNull Activity activity, CharSequence title, CharSequence message, Drawable drawable) {
            this(id, activity.findViewById(viewId), title, message, drawable);
            if (mViewReference == null) {
                throw new NullPointerException("Can't find view with id = " + viewId);
            }
        }

        /**
         * A null view leaves mViewReference null, which is what the lookup constructors test
         * before throwing.
         */
        public ViewTarget(int id, View view, CharSequence title, CharSequence message, Drawable drawable) {
            if (view != null) {
                mViewReference = new WeakReference<>(view);
            } else {
                mViewReference = null;
            }
            mId = id;
            mTitle = title;
            mMessage = message;
            mIcon = drawable;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public PointF getFocus() {
            // The center in window coordinates. For example, a view at (40, 100) with size 120 by
            // 60 gives the focus (100, 130) and, from getRadius, a radius of 60.
            if (mViewReference != null) {
                View view = mViewReference.get();
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    float x = location[0] + view.getWidth() / 2f;
                    float y = location[1] + view.getHeight() / 2f;
                    return new PointF(x, y);
                }
            }
            // Once the view is gone, this returns the unpositioned marker, so updateSpot stops
            // drawing the spot.
            return Target.NONE.getFocus();
        }

        @Override
        public float getRadius() {
            if (mViewReference != null) {
                View view = mViewReference.get();
                if (view != null) {
                    return Math.max(view.getWidth(), view.getHeight()) / 2f;
                }
            }
            return Target.NONE.getRadius();
        }

        @Override
        public Rect getBounds() {
            if (mViewReference != null) {
                View view = mViewReference.get();
                if (view != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
                }
            }
            return Target.NONE.getBounds();
        }

        @Override
        public CharSequence getMessage() {
            return mMessage;
        }

        @Override
        public CharSequence getTitle() {
            return mTitle;
        }

        @Override
        public Drawable getIcon() {
            return mIcon;
        }
    }

    /**
     * A PointF that also carries a radius. equals compares all three fields, which lets
     * smoothUpdateSpot detect a move to the same place.
     */
    @SuppressLint("ParcelCreator")
    private static class Spot extends PointF {
        float radius;
        void set(Spot spot) {
            x = spot.x;
            y = spot.y;
            radius = spot.radius;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Spot)) return false;

            Spot spot = (Spot) o;

            return x == spot.x && y == spot.y && radius == spot.radius;
        }
    }

    /**
     * The id and target are captured at construction, so hasTarget and clearTargets can report a
     * pending target before it runs. The stop flag makes a cancelled runnable do nothing and lets
     * it act only once.
     */
    private abstract static class SetTargetRunnable implements Runnable {
        private final int mId;
        private final Target mTarget;
        private volatile boolean mIsStopped = false;
        public SetTargetRunnable(Target target) {
            mId = target.getId();
            mTarget = target;
        }
        @Override
        public void run() {
            if (!mIsStopped) {
                stoppableRun();
                stop(); // 停止重复执行
            }
        }

        public boolean isStopped() {
            return mIsStopped;
        }

        public void stop() {
            mIsStopped = true;
        }
        public int getId() {
            return mId;
        }
        public Target getTarget() {
            return mTarget;
        }
        public abstract void stoppableRun();
    }

    /**
     * Interpolates x, y and radius linearly, receiving a fraction that the animator's interpolator
     * has already eased. For example, fraction 0.5 from (0, 0, radius 20) to (200, 400, radius 60)
     * gives (100, 200, radius 40). The same Spot instance is returned every frame, and updateSpot
     * copies its values into mSpot right away.
     */
    @TargetApi(11)
    private static class SpotEvaluator implements TypeEvaluator {
        Spot spot = new Spot();
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            Spot startSpot = (Spot) startValue;
            Spot endSpot = (Spot) endValue;
            spot.x = startSpot.x + (endSpot.x - startSpot.x) * fraction;
            spot.y = startSpot.y + (endSpot.y - startSpot.y) * fraction;
            spot.radius = startSpot.radius + (fraction * (endSpot.radius - startSpot.radius));
            return spot;
        }
    }
}
