/*
 * Tracks the failed Volley requests of one screen and shows their messages in one PopupWindow that
 * is built on first use. init must come before add or showFor; without it add stores the error but
 * shows nothing, and showFor drops it. remove and removeAll hide the popup once no error is left,
 * and recycle releases the views and the context. The retry button only hides the popup and keeps
 * the entries, so the callbacks have to resend and remove the requests themselves.
 */
package com.calmedor.android.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.calmedor.android.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the requests of a screen that failed, each with its error message, and shows the latest
 * message in a popup over the screen with a retry button. The retry is up to the callbacks, which
 * walk the failed requests through {@link #iterator()}.
 */
public class ErrorPopupManager implements Iterable<Request> {

    public interface Callbacks {
        void onRetryClick(View v);
    }

    public interface ErrorPopupManagerCallbacks extends Callbacks {
    }

    private final Callbacks mCallbacks;
    /**
     * Keyed by request, so adding the same request again replaces its message; insertion order is
     * kept for iteration.
     */
    private final Map<Request, String> mErrors = new LinkedHashMap<>();
    private Context mContext;
    private View mAnchor;
    private PopupWindow mPopup;
    private TextView mMessageView;
    /**
     * The popup is placed by this gravity and mOffsetY; setters only affect later showings.
     */
    private int mGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    private int mOffsetY;

    public ErrorPopupManager(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * @param root the screen's root view; the popup is shown over its window.
     */
    public void init(Context context, View root) {
        mContext = context;
        mAnchor = root;
    }

    public void setPopupOffsetY(int offsetY) {
        mOffsetY = offsetY;
    }

    public void setPopupGravity(int gravity) {
        mGravity = gravity;
    }

    public void add(Request request, String message) {
        // A null request is ignored and shows nothing.
        if (request == null) {
            return;
        }
        mErrors.put(request, message);
        showPopup(message);
    }

    public void showFor(Request request, VolleyError error) {
        // Before init or after recycle the error is dropped rather than stored.
        if (mContext != null) {
            add(request, VolleyErrorHelper.getMessage(error, mContext));
        }
    }

    public void remove(Request request) {
        if (request != null) {
            mErrors.remove(request);
        }
        // Checked even for a null or unknown request, so remove(null) also hides the popup when
        // the map is already empty.
        if (mErrors.isEmpty()) {
            hidePopupIfNeeded();
        }
    }

    public void removeAll() {
        mErrors.clear();
        hidePopupIfNeeded();
    }

    public boolean isEmpty() {
        return mErrors.isEmpty();
    }

    /**
     * Iterates over a copy, so the requests may be removed while iterating.
     */
    @Override
    public Iterator<Request> iterator() {
        return new ArrayList<>(mErrors.keySet()).iterator();
    }

    /**
     * Hides the popup; the failed requests stay for a later retry.
     */
    public void hidePopupIfNeeded() {
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    public void recycle() {
        hidePopupIfNeeded();
        // Cleared so that a later init builds a new popup for the new context.
        mPopup = null;
        mMessageView = null;
        mAnchor = null;
        mContext = null;
    }

    private void showPopup(String message) {
        // Without init the message stays in mErrors but no popup appears.
        if (mContext == null || mAnchor == null) {
            return;
        }
        if (mPopup == null) {
            createPopup();
        }
        // The text is updated even while the popup is showing, so the latest message wins.
        mMessageView.setText(message);
        if (mPopup.isShowing()) {
            return;
        }
        // showAtLocation needs a window token; a post on a detached view runs after it attaches,
        // and the runnable re-checks because errors may have been removed or recycle called in the
        // meantime.
        if (mAnchor.getWindowToken() == null) {
            // Not attached yet: show once the root is in its window.
            mAnchor.post(new Runnable() {
                @Override
                public void run() {
                    if (mPopup != null && !mPopup.isShowing() && !mErrors.isEmpty()
                            && mAnchor != null && mAnchor.getWindowToken() != null) {
                        mPopup.showAtLocation(mAnchor, mGravity, 0, mOffsetY);
                    }
                }
            });
            return;
        }
        mPopup.showAtLocation(mAnchor, mGravity, 0, mOffsetY);
    }

    private void createPopup() {
        // 12 dp in pixels; for example, at density 2 this is 24 px, and the halves used below are
        // 12 px.
        final int padding = Math.round(12 * mContext.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding / 2, padding / 2, padding / 2);
        content.setBackgroundColor(0xE0323232);

        mMessageView = new TextView(mContext);
        mMessageView.setTextColor(Color.WHITE);
        // Width 0 with weight 1 gives the message all the width the retry button leaves.
        content.addView(mMessageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView retry = new TextView(mContext);
        retry.setText(R.string.button_retry);
        retry.setTextColor(Color.WHITE);
        retry.setAllCaps(true);
        retry.setPadding(padding, padding / 2, padding / 2, padding / 2);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is hidden first while the failed requests stay in the map for the
                // callbacks to walk.
                hidePopupIfNeeded();
                if (mCallbacks != null) {
                    mCallbacks.onRetryClick(v);
                }
            }
        });
        content.addView(retry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.setOutsideTouchable(false);
    }
}
