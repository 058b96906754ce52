package com.calmedor.android.app.ui.view;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Base interface for views that allows objects to request being notified when this view has been seen.
 * <p>
 * The interface defines the methods {@link #setSeeListener(SeeListener)}, {@link #isReady()} and {@link #setReady(boolean)}.
 * For any objects that implement this interface, be sure to call {@link #setSeeListener(SeeListener)} when the
 * object is detached from window.
 * 
 */
public interface Seeable {

    /**
     * Sets the callback to be invoked when the view is being seen.
     * 
     * @param listener
     *            A listener implementing {@link com.calmedor.android.app.ui.view.SeeListener}. Can be null.
     */
    void setSeeListener(SeeListener listener);

    /**
     * Indicates if the view is ready. A view that is not ready will probably be invisible or will not be displayed on
     * screen.
     * 
     * @return Returns the ready state.
     * @see #setReady(boolean)
     */
    boolean isReady();

    /**
     * Changes the ready state for the view. The ready state is taken into account in the see callback.
     * 
     * @param ready
     *            Indicates whether the view is ready or not.
     * @see #isReady()
     * @see com.calmedor.android.app.ui.view.SeeListener#onSee(android.view.View)
     */
    void setReady(boolean ready);

    /**
     * Reusable implementation meant to be held by a view and delegated to. The listener fires once
     * per ready period, mDelay ms after the view becomes ready, and only if it is still ready
     * then.
     */
    class Helper implements Seeable {

        private final View mView;
        private final long mDelay;

        private SeeListener mSeeListener;
        private boolean mReady = false;

        private Runnable mSeenAction;
        /**
         * True while mSeenAction sits in the view's queue; it keeps a second post from firing the
         * listener twice.
         */
        private boolean mSeenActionPosted = false;

        public Helper(@NonNull View view, @IntRange(from = 0) long delay) {
            mView = view;
            mDelay = delay; // delay in milliseconds
        }

        @Override
        public void setSeeListener(SeeListener l) {
            // Cancel any pending callback of the old listener before replacing it, so the old
            // runnable cannot fire after the swap.
            removeSeenAction();
            mSeeListener = l;
            mSeenAction = null;
            if (mSeeListener != null) {
                mSeenAction = new Runnable() {
                    public void run() {
                        // Clear first so a later setReady(true) can post again even if the
                        // listener throws.
                        mSeenActionPosted = false;
                        // Re-check readiness at run time because the view may have stopped being
                        // ready during the delay.
                        if (mSeeListener != null && isReady()) {
                            mSeeListener.onSee(mView);
                        }
                    }
                };
                // If the view is already ready, the new listener is scheduled at once; otherwise
                // it waits for setReady(true).
                sendSeenAction();
            }
        }

        @Override
        public boolean isReady() {
            return mReady;
        }

        @Override
        public void setReady(boolean ready) {
            // Only real transitions act, so repeated setReady(true) calls do not restart the
            // delay.
            if (mReady != ready) {
                mReady = ready;
                if (ready) {
                    sendSeenAction();
                } else {
                    removeSeenAction();
                }
            }
        }

        private void removeSeenAction() {
            if (mSeenAction != null) {
                mView.removeCallbacks(mSeenAction);
                mSeenActionPosted = false;
            }
        }

        private void sendSeenAction() {
            if (!mSeenActionPosted && mSeenAction != null) {
                if (isReady()) {
                    mSeenActionPosted = true;
                    // postDelayed depends on the view's handler; the delay counts from this call,
                    // not from when the view appears.
                    mView.postDelayed(mSeenAction, mDelay);
                }
            }
        }
    }
}
