/*
 * Supplies a ViewPager with four fixed pages, each inflated when requested and given a message
 * text and a top icon chosen by its position and by the flag passed to the constructor. The flag
 * swaps the page order: the status page sits at position 1 when it is true and at position 0 when
 * it is false, and that page uses its own layout. instantiateItem inflates a page, fills it, adds
 * it to the container and records it in a position-keyed map. destroyItem removes the page from
 * both the container and the map.
 */
package com.calmedor.android.app.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class WPAdsPagerAdapter extends PagerAdapter {

    private static final String TAG = LogUtils.makeLogTag("WPAdsPagerAdapter");
    private final boolean mIsMale;
    /**
     * Holds only the pages currently attached, keyed by position: instantiateItem adds an entry
     * and destroyItem removes it.
     */
    private final Map<Integer, View> mPageReferenceMap;

    /**
     * Constructor for {@link WPAdsPagerAdapter}
     *
     * @param isMale whether the pages are shown in the male order.
     */
    public WPAdsPagerAdapter(boolean isMale) {
        mIsMale = isMale;
        mPageReferenceMap = new HashMap<>();
    }

    @Override
    public int getCount() {
        // Matches cases 0 to 3 of the switch in instantiateItem; a higher position would keep
        // whatever text its layout defines.
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // inflate the pager child accordingly
        Context context = container.getContext();
        Resources res = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);

        View view;
        // For example, with mIsMale true position 1 gets the status layout, and with false
        // position 0 does, matching where the switch sets the status text.
        if (position == (mIsMale ? 1 : 0)) { // show the current WannaPower status
            view = inflater.inflate(R.layout.item_wp_ads_status, container, false);
        } else {
            view = inflater.inflate(R.layout.item_wp_ads, container, false);
        }
        view.setTag(R.id.position, position);

        // set texts
        TextView messageText = (TextView) view.findViewById(R.id.text_message);

        switch (position) {
            case 0: // 1st
                if (mIsMale) {
                    messageText.setText(R.string.wannapower_topup);
                    // A resource id of 0 leaves the left, right and bottom drawable slots empty,
                    // so only the top icon is set.
                    messageText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wannapower_icon_topup, 0, 0);
                } else {
                    // The status page gets no icon here.
                    messageText.setText(R.string.wannapower_status);
                }
                break;
            case 1: // 2nd
                if (mIsMale) {
                    messageText.setText(R.string.wannapower_status);
                } else {
                    messageText.setText(R.string.wannapower_visitors);
                    messageText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wannapower_icon_visitors, 0, 0);
                }
                break;
            case 2: // 3rd
                if (mIsMale) {
                    messageText.setText(R.string.wannapower_visitors);
                    messageText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wannapower_icon_visitors, 0, 0);
                } else {
                    messageText.setText(R.string.wannapower_topup);
                    messageText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wannapower_icon_topup, 0, 0);
                }
                break;
            case 3: // 4th
                messageText.setText(R.string.wannapower_unlimited);
                messageText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.wannapower_icon_unlimited, 0, 0);
                break;
        }

        // set image view
        ImageView avatarImg = (ImageView) view.findViewById(R.id.avatar);
        // findViewById returns null when the inflated layout has no avatar view, so only layouts
        // that contain one get the profile avatar.
        if (avatarImg != null) {
            UIUtils.setMyProfileAvatar(avatarImg,
                    res.getDimensionPixelSize(R.dimen.wp_avatar_size));
        }

        // The view itself is returned as the page key, so isViewFromObject can compare by
        // identity.
        container.addView(view, 0);
        mPageReferenceMap.put(position, view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mPageReferenceMap.remove(position);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves no adapter state, and restoreState ignores what it receives.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
