/*
 * Plays a scripted chat into a scrolling container, one message at a time. The background thread
 * sleeps for each message's delay and then publishes it. On the UI thread, each published message
 * becomes a bubble view appended to the container's envelopeLayout child, and the container then
 * scrolls to the bottom. After the last message there is a 500 ms pause, then a spacer is added.
 * Bubble styling comes from fields that the setters can change, and each bubble reads them when it
 * is built.
 */
package com.calmedor.android.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.calmedor.android.app.R;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.widget.RoundNetworkImageView;

import java.lang.ref.WeakReference;

/**
 * Params carry the script, progress carries one message per update, and there is no result.
 */
public class UIUtils$AnimateChatTask
        extends AsyncTask<UIUtils$AnimateChatTask$Message, UIUtils$AnimateChatTask$Message, Void> {
    /**
     * The scroller is held weakly, so a running animation does not keep it alive; updates are
     * dropped once it is gone.
     */
    private final WeakReference<NestedScrollView> mChatScrollerRef;
    private final float mTextSize;
    private final ImageLoader mImageLoader;
    private final int mAvatarSize;
    private final String mAvatarUrl;

    /**
     * Styling defaults are set in the constructor and can be replaced through the setters;
     * makeChildView reads the current values for each new bubble.
     */
    private int mFriendImageResId;
    private int mMargin;
    private int mOwnBubbleImageResId;

    public UIUtils$AnimateChatTask(NestedScrollView chatScroller, float textSize, String avatarUrl) {
        mChatScrollerRef = new WeakReference<NestedScrollView>(chatScroller);
        mTextSize = textSize;

        final Resources res = chatScroller.getResources();
        mMargin = res.getDimensionPixelSize(R.dimen.avatar_and_walletlabel_margin);
        final int defaultAvatarSize = res.getDimensionPixelSize(R.dimen.chat_avatar_size);
        // The avatar is the larger of a shrunk default and a text-scaled size, e.g. a 48 px
        // default and 30 px text give max(round(26.4)=26, 63) = 63 px.
        mAvatarSize = Math.max(
                Math.round(defaultAvatarSize * 0.55f),
                Math.round(textSize * 2.1f));
        mAvatarUrl = avatarUrl;
        // The shared image loader fetches remote avatars for RoundNetworkImageView.
        mImageLoader = WMApi.getInstance().getImageLoader();

        mOwnBubbleImageResId = R.drawable.background_chat_bubble_own;
        mFriendImageResId = R.drawable.avatar_user_default;
    }

    @Override
    protected Void doInBackground(UIUtils$AnimateChatTask$Message... params) {
        try {
            for (UIUtils$AnimateChatTask$Message message : params) {
                // The delay comes before each message, so even the first one waits its sleepTime.
                Thread.sleep(message.sleepTime);
                // Cancellation is checked after the sleep, so a message whose wait was cancelled
                // is never shown.
                if (isCancelled()) {
                    break;
                }

                publishProgress(message);
            }

            // After the script, a message built with the no-argument constructor is published;
            // onProgressUpdate turns any message whose text is null into a spacer.
            Thread.sleep(500);
            if (!isCancelled()) {
                publishProgress(new UIUtils$AnimateChatTask$Message());
            }
        } catch (InterruptedException e) {
            // interruption simply ends the animation
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(UIUtils$AnimateChatTask$Message... values) {
        super.onProgressUpdate(values);

        final NestedScrollView chatScroller = mChatScrollerRef.get();
        if (chatScroller != null) {
            final ViewGroup evelopeLayout = (ViewGroup) chatScroller.findViewById(R.id.envelopeLayout);
            if (evelopeLayout != null) {
                // Each publishProgress call passes exactly one message, so only the first element
                // is used.
                final UIUtils$AnimateChatTask$Message message = values != null ? values[0] : null;
                final Context ctx = chatScroller.getContext();
                if (message != null && message.text != null) {
                    evelopeLayout.addView(makeChildView(ctx, message));
                }
                else {
                    // The spacer spans the full width and is mMargin tall.
                    evelopeLayout.addView(new View(ctx), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mMargin));
                }
                // Scrolling after the add keeps the newest bubble in view.
                chatScroller.fullScroll(View.FOCUS_DOWN);
            }
        }
    }

    public void setOwnBubbleImage(int resId) {
        mOwnBubbleImageResId = resId;
    }

    public void setFriendImage(int resId) {
        mFriendImageResId = resId;
    }

    public void setBubbleMargin(int margin) {
        mMargin = margin;
    }

    /**
     * Builds either a friend row, with the avatar followed by a gray bubble, or a single
     * right-aligned white-text own bubble.
     */
    private View makeChildView(Context ctx, UIUtils$AnimateChatTask$Message value) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both branches use these outer params, with mMargin on every side.
        params.topMargin = mMargin;
        params.bottomMargin = mMargin;
        MarginLayoutParamsCompat.setMarginStart(params, mMargin);
        MarginLayoutParamsCompat.setMarginEnd(params, mMargin);

        final View child;

        if (!value.isOwn) {
            final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            MarginLayoutParamsCompat.setMarginStart(textParams, mMargin);
            MarginLayoutParamsCompat.setMarginEnd(textParams, mMargin);

            final TextView text = new TextView(ctx);
            text.setLayoutParams(textParams);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            text.setTextColor(Color.DKGRAY);
            text.setText(value.text);
            text.setGravity(Gravity.CENTER_VERTICAL);
            // The minimum height equals the avatar size, so the bubble is never shorter than the
            // avatar beside it.
            text.setMinHeight(mAvatarSize);
            text.setBackgroundResource(R.drawable.background_chat_bubble_friend);

            final ImageView avatar;
            if (mAvatarUrl != null) {
                avatar = new RoundNetworkImageView(ctx);

                int defaultResId = 0;

                // A URL containing one of these default-picture paths is shown from a bundled
                // gendered drawable instead of being downloaded.
                if (mAvatarUrl.contains("/users/userpict_female"))
                    defaultResId = R.drawable.avatar_female;
                else if (mAvatarUrl.contains("/users/userpict_male"))
                    defaultResId = R.drawable.avatar_male;

                ((RoundNetworkImageView)avatar).setCornerRadius(mAvatarSize / 2);
                // With no gendered match, the URL is loaded and mFriendImageResId serves as
                // placeholder; otherwise a null URL makes the view show only the default resource.
                if (defaultResId == 0) {
                    ((RoundNetworkImageView) avatar).setDefaultImageResId(mFriendImageResId);
                    ((RoundNetworkImageView) avatar).setImageUrl(mAvatarUrl, mImageLoader);
                }
                else {
                    ((RoundNetworkImageView) avatar).setDefaultImageResId(defaultResId);
                    ((RoundNetworkImageView) avatar).setImageUrl(null, mImageLoader);
                }
            }
            else {
                // Without a URL, the avatar is the plain friend image and no network request is
                // made.
                avatar = new ImageView(ctx);
                avatar.setImageResource(mFriendImageResId);
            }
            avatar.setLayoutParams(new LinearLayout.LayoutParams(mAvatarSize, mAvatarSize));
            avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);

            final LinearLayout llayout = new LinearLayout(ctx);
            child = llayout;
            llayout.setLayoutParams(params);
            llayout.setOrientation(LinearLayout.HORIZONTAL);
            // The avatar is added before the text, so it sits at the start of the row.
            llayout.addView(avatar);
            llayout.addView(text);
        }
        else {
            final TextView tv = new TextView(ctx);
            child = tv;
            // Own bubbles hug the right edge, and the start margin is doubled; a margin of 8 gives
            // 16 at the start and 8 at the end.
            params.gravity = Gravity.RIGHT;
            MarginLayoutParamsCompat.setMarginStart(params, mMargin * 2);
            tv.setLayoutParams(params);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tv.setTextColor(Color.WHITE);
            tv.setText(value.text);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setMinHeight(mAvatarSize);
            tv.setBackgroundResource(mOwnBubbleImageResId);
        }

        return child;
    }
}
