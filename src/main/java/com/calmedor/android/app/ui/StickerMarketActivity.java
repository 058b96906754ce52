/*
 * Hosts a two-pane sticker market: the left pane is a StickerMarketFragment list and the right
 * pane is a StickerDetailsFragment built from the arguments given to onCreateRightPane. Picking a
 * family in the list records its id, closes the sliding pane when the pick is animated, and hands
 * the family to the details pane. Confirm and cancel results for request code 4 go to the left
 * pane and those for code 5 to the right pane, and a confirm is forwarded only while online. Any
 * other code goes to the superclass.
 */
package com.calmedor.android.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.StickerFamily;
import com.calmedor.android.app.util.HelpUtils;

public class StickerMarketActivity extends SlidingPaneActivity implements StickerMarketFragment.Callbacks {

    private static final String STATE_FAMILY_ID = "state_family_id";

    /**
     * Id of the family last passed to onItemSelected, with -1 meaning no selection; it is saved in
     * onSaveInstanceState and read back in onCreate.
     */
    private int mCurrentFamilyId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupBackNavigation();

        if (savedInstanceState != null) {
            // Falls back to -1 when the bundle has no saved id.
            mCurrentFamilyId = savedInstanceState.getInt(STATE_FAMILY_ID, -1);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A MATCH_PARENT width on the left pane turns activate-on-item-click off; any other width
        // turns it on.
        if (findViewById(R.id.left_pane).getLayoutParams().width == FrameLayout.LayoutParams.MATCH_PARENT) {
            ((StickerMarketFragment)getLeftPane()).setActivateOnItemClick(false);
        } else {
            ((StickerMarketFragment)getLeftPane()).setActivateOnItemClick(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_FAMILY_ID, mCurrentFamilyId);
    }

    @Override
    protected int getContentViewResId() {
        return R.layout.activity_sticker_market;
    }

    @Override
    protected Fragment onCreateLeftPane() {
        return new StickerMarketFragment();
    }

    @Override
    protected Fragment onCreateRightPane(Bundle args) {
        StickerDetailsFragment result = new StickerDetailsFragment();
        result.setArguments(args);

        return result;
    }

    @Override
    public void onItemSelected(StickerFamily family, boolean isAnimate) {
        // A null family clears the id to -1 but is still passed on to invalidateStickers below.
        mCurrentFamilyId = (family != null) ? family.id : -1;
        // The pane closes only for a non-null family with isAnimate set, so clearing a selection
        // leaves the pane where it is.
        if (family != null && isAnimate) {
            getSlidingLayout().closePane();
        }
        ((StickerDetailsFragment)getRightPane()).invalidateStickers(family);
    }

    @Override
    public void onConfirm(int requestCode) {
        switch (requestCode) {
            // When offline the list pane gets no result call at all, only the toast.
            case 4:
                if (HelpUtils.isOnline(this)) {
                    StickerMarketFragment stickerMarketFragment = (StickerMarketFragment) getLeftPane();
                    // The pane lookup is null-checked because the fragment may not be attached.
                    if (stickerMarketFragment != null) {
                        stickerMarketFragment.onConfirmResult(true);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                }
                break;

            case 5:
                if (HelpUtils.isOnline(this)) {
                    StickerDetailsFragment stickerDetailsFragment = (StickerDetailsFragment) getRightPane();
                    if (stickerDetailsFragment != null) {
                        stickerDetailsFragment.onConfirmResult(true);
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                super.onConfirm(requestCode);
        }
    }

    @Override
    public void onCancel(int requestCode) {
        switch (requestCode) {
            // Cancels are forwarded with false whatever the connection state, unlike confirms.
            case 4:
                StickerMarketFragment stickerMarketFragment = (StickerMarketFragment)getLeftPane();
                if (stickerMarketFragment != null) {
                    stickerMarketFragment.onConfirmResult(false);
                }
                break;

            case 5:
                StickerDetailsFragment stickerDetailsFragment = (StickerDetailsFragment)getRightPane();
                if (stickerDetailsFragment != null) {
                    stickerDetailsFragment.onConfirmResult(false);
                }
                break;

            default:
                super.onCancel(requestCode);
                break;
        }
    }
}
