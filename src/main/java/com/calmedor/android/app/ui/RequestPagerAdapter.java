/*
 * Supplies one ProfileFragment page per user in the list and tracks the fragments that exist. Each
 * page's arguments store its position and user. After notifyDataSetChanged, getItemPosition
 * compares these with the list so that a page whose user moved or left gets rebuilt. A
 * position-to-fragment map is filled on instantiate and cleared on destroy, and the page last made
 * primary is kept as the current fragment.
 */
package com.calmedor.android.app.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.calmedor.android.app.model.SurfUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RequestPagerAdapter extends FragmentStatePagerAdapter {

    private final String ARG_PAGE;
    /**
     * Kept as passed rather than copied, so outside changes to this list show up in getCount and
     * getItemPosition after notifyDataSetChanged.
     */
    private final List<SurfUser> users;
    private Fragment currentFragment;
    private final Map<Integer, Fragment> mPageReferenceMap;

    final RequestActivity activity;

    public RequestPagerAdapter(final RequestActivity activity, FragmentManager fm, final List<SurfUser> users) {
        super(fm);
        this.activity = activity;
        this.ARG_PAGE = "arg_page";
        this.users = users;
        mPageReferenceMap = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {
        final ProfileFragment f = new ProfileFragment();
        final Bundle arg = new Bundle();
        arg.putInt(ARG_PAGE, position);
        final SurfUser surfUser = users.get(position);
        arg.putParcelable("extra_user", surfUser);
        arg.putBoolean("extra_is_scroll_listener", true);
        f.setArguments(arg);

        // Set up before being returned, so the page gets the bottom inset. The fragment reads its
        // user from the arguments in onCreate.
        f.applyWindowsInset(activity.mInsetBottom);

        // instantiateItem records the fragment too, which also covers pages restored from saved
        // state without a getItem call.
        mPageReferenceMap.put(position, f);

        return f;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public int getItemPosition(Object object) {
        final Bundle arguments = ((Fragment) object).getArguments();
        if (arguments != null) {
            final Parcelable parcelable = arguments.getParcelable("extra_user");
            SurfUser surfUser = (SurfUser) parcelable;
            int position = arguments.getInt(ARG_PAGE, -1);
            // A page keeps its place only if its user's index still equals its stored position.
            // E.g. page 2 whose user is now at index 1 gets POSITION_NONE, and so does a page with
            // no stored user.
            if (surfUser != null && users.indexOf(surfUser) == position) {
                //Так как снизу может что-то добавиться или удалиться, то смотри, содержится ли этот юзер,
                //если нет - возвращаем POSITION_NONE (требует перерисовки)
                if (!users.contains(surfUser)) {
                    return POSITION_NONE;
                }
            } else {
                //прочерк - лучше обновить эту страницу
                return POSITION_NONE;
            }
        }
        // Reached for matching pages and for fragments without arguments; the base class then
        // leaves the page unchanged.
        return super.getItemPosition(object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // setPrimaryItem runs repeatedly; the stored fragment is what the page-change listener
        // reads via getCurrentFragment.
        if (currentFragment != object) {
            currentFragment = ((Fragment) object);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Dropping the entry stops getFragment from handing out a destroyed page.
        mPageReferenceMap.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final Object o = super.instantiateItem(container, position);
        mPageReferenceMap.put(position, (Fragment) o);
        return o;
    }

    public Fragment getFragment(int key) {
        return mPageReferenceMap.get(key);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }
}
