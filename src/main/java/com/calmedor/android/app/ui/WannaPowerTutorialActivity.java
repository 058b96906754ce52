/*
 * Shows a four-page swipeable tutorial with a page indicator and a buy button that opens the store
 * and closes the tutorial. The page shown first comes from an int extra or, when that is absent,
 * from the stored gender preference. The adapter swaps that page into slot 0 instead of scrolling
 * the pager to it. Each page is a fragment that picks its title, background colour and image by
 * position, and loads the image through an async task that it cancels when its view is destroyed.
 * Analytics calls bracket the activity's resume and pause.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;
import com.calmedor.android.app.ui.widget.ProgressNetworkImageView;
import com.calmedor.android.app.util.UIUtils;
import com.yandex.metrica.YandexMetrica;

public class WannaPowerTutorialActivity extends AppCompatActivity {

    /**
     * Intent extra key for the page index to show first; when it is missing the value read is -1
     * and the gender preference decides.
     */
    public static final String ARG_FIRST_PAGE = "arg_first_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing gender preference reads as "male", so only a stored value other than "male"
        // (case-insensitive) leads to page 2.
        boolean isMale = "male".equalsIgnoreCase(
                sp.getString(WMApp.PREF_USER_GENDER, "male")
        );

        int firstPage = getIntent().getIntExtra(ARG_FIRST_PAGE, -1);

        findViewById(R.id.btn_main_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting the store removes the tutorial from the back stack, so
                // Back from the store does not return here.
                startStoreActivity();
                finish();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        FragmentManager fm = getSupportFragmentManager();
        // Example: a female user with no extra gets firstPage 2, so the pages appear in the order
        // 2, 1, 0, 3.
        if(firstPage == -1) {
            firstPage = isMale ? 0 : 2;
        }
        // The pager always opens at slot 0; the adapter reorders content so the chosen page lands
        // there.
        viewPager.setAdapter(new HolderPagerAdapter(fm, firstPage));
        ((CirclePageIndicator) findViewById(R.id.tutorial_indicator))
                .setViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(this);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Once the activity is visible, the window background is replaced with a transparent one,
        // so only the layout's own backgrounds are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onPause() {
        // The pause is reported to analytics before super.onPause, the reverse of the order used
        // in onResume.
        YandexMetrica.onPauseActivity(this);
        super.onPause();
    }

    class HolderPagerAdapter extends FragmentPagerAdapter {

        /**
         * Content index to place in slot 0; the swap only applies when it is between 1 and 3.
         */
        final int firstPage;

        public HolderPagerAdapter(FragmentManager fm, int firstPage) {
            super(fm);
            this.firstPage = firstPage;
        }

        @Override
        public Fragment getItem(int position) {
            // The chosen first page swaps places with page 0
            if (firstPage > 0 && firstPage < getCount()) {
                // Trace for firstPage 2: position 0 maps to 2, position 2 maps to 0, and positions
                // 1 and 3 keep their own content. Values of 0, -1 or 4 and above leave the order
                // unchanged.
                final int pos;
                if(position == 0) {
                    pos = firstPage;
                } else if(position == firstPage) {
                    pos = 0;
                } else {
                    pos = position;
                }
                return HolderFragment.getInstance(pos);
            }
            return HolderFragment.getInstance(position);
        }

        @Override
        public int getCount() {
            // Fixed page count; it must match the four positions handled in
            // HolderFragment.onCreateView and the range check in getItem.
            return 4;
        }
    }

    /**
     * One tutorial page, configured only by the position stored in its arguments; on page 0 it
     * also refreshes the local avatar while resumed.
     */
    public static class HolderFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener{

        /**
         * Kept so onDestroyView can cancel a bitmap load that is still running.
         */
        private AsyncTask mAsyncTask;
        private ImageView mAvatarView;
        private ImageView mImageView;

        /**
         * The position goes into the arguments bundle rather than a field, so the framework can
         * restore it when it recreates the fragment.
         */
        public static HolderFragment getInstance(int position) {
            HolderFragment hf = new HolderFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            hf.setArguments(args);
            return hf;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_tute_holder, container, false);

            final Resources resources = getResources();
            final FragmentActivity activity = getActivity();

            @StringRes int ttl = 0;
            @DrawableRes int img = 0;
            @ColorRes int bgColor = 0;
            switch (getPosition()) {
                case 0: {
                    // Only page 0 inflates the local circled avatar, and assigning mAvatarView
                    // here is what later enables preference listening in onResume and onPause.
                    View view = ((ViewStub) v.findViewById(R.id.vs_circled_avatar)).inflate();
                    mAvatarView = (ImageView) view.findViewById(R.id.circled_avatar_view);
                    final int avatarSize = resources.getDimensionPixelSize(R.dimen.profile_avatar_size);
                    UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);
                    ttl = R.string.tutorial_title_why_wannapower_1;
                    img = R.drawable.tutorial_icon_sword_shield;
                    bgColor = R.color.blue;
                    break;
                }
                case 1:
                    // Page 1 inflates the right-hand stub and fills it with the network avatar
                    // chosen by setProfileAvatar.
                    View avatarView = ((ViewStub) v.findViewById(R.id.vs_circled_avatar_right)).inflate();
                    setProfileAvatar((ProgressNetworkImageView) avatarView.findViewById(R.id.network_avatar_view),
                            PreferenceManager.getDefaultSharedPreferences(activity));
                    ttl = R.string.tutorial_title_why_wannapower_2;
                    img = R.drawable.tutorial_icon_shield;
                    bgColor = R.color.blue;
                    break;
                case 2:
                    ttl = R.string.tutorial_title_why_wannapower_3;
                    img = R.drawable.tutorial_icon_check_list;
                    bgColor = R.color.blue;
                    break;
                case 3:
                    ttl = R.string.tutorial_title_pay_your_choice;
                    img = R.drawable.tutorial_icon_hand_fire;
                    bgColor = R.color.orange;
                    break;
            }

            TextView tv = (TextView) v.findViewById(R.id.title_view);
            tv.setText(ttl);

            final int width, height;
            mImageView = (ImageView) v.findViewById(R.id.image_view);
            mImageView.setBackgroundColor(ContextCompat.getColor(getActivity(), bgColor));

            width = resources.getDimensionPixelSize(R.dimen.tutorial_image_width);
            height = resources.getDimensionPixelSize(R.dimen.tutorial_height);
            // The image is decoded off the UI thread at the tutorial's pixel size using RGB_565,
            // which uses two bytes per pixel and has no alpha channel.
            mAsyncTask = UIUtils.loadBitmap(mImageView, img, Bitmap.Config.RGB_565, width, height, true);

            // Below Jelly Bean, the light Roboto face is loaded from assets and applied to the
            // title.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                final Typeface type = Typeface.createFromAsset(getResources()
                        .getAssets(), "fonts/Roboto-Light.ttf");
                tv.setTypeface(type);
            }

            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Only page 0 has mAvatarView set, so only that page registers; the matching
            // unregister in onPause keeps the registrations paired.
            if(mAvatarView != null) {
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .registerOnSharedPreferenceChangeListener(this);
            }

        }

        @Override
        public void onPause() {
            super.onPause();
            if(mAvatarView != null) {
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .unregisterOnSharedPreferenceChangeListener(this);
            }

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // cancel(false) does not interrupt a decode already in progress, but AsyncTask then
            // calls onCancelled instead of onPostExecute. The reference is cleared only when a
            // cancel is issued.
            if(mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED){
                mAsyncTask.cancel(false);
                mAsyncTask = null;
            }

            // Clearing the bitmaps drops this fragment's references to the decoded images once its
            // view is destroyed.
            if(mAvatarView != null){
                mAvatarView.setImageBitmap(null);
            }

            if(mImageView != null){
                mImageView.setImageBitmap(null);
            }
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sp, final String key) {
            // Preference callbacks can arrive on another thread. This call reposts itself to the
            // main looper, where the second pass takes the else branch and touches the view
            // safely.
            if(Looper.myLooper() != Looper.getMainLooper()){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onSharedPreferenceChanged(sp, key);
                    }
                });
            } else {
                // Only a change to the local medium avatar triggers a reload. Exceptions are
                // swallowed; for example, getResources throws if the fragment is no longer
                // attached.
                if(key.equals(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM)) {
                    try {
                        final int avatarSize = getResources().getDimensionPixelSize(R.dimen.profile_avatar_size);
                        UIUtils.setMyProfileAvatar(mAvatarView, avatarSize);
                    }catch (Exception ex) {/*NOP*/}
                }
            }
        }

        private int getPosition() {
            // Returns -1 when the fragment has no arguments or no stored position.
            return getArguments() != null ? getArguments().getInt("position", -1) : -1;
        }

        /**
         * A stored medium URL containing "/users/userpict_" is treated as a default picture: a
         * bundled drawable is shown, with the female variant matched by the longer path, and no
         * URL is loaded. Any other value, including an empty one, loads the medium URL with the
         * small URL as the second argument and a square placeholder as the default image.
         */
        private void setProfileAvatar(ProgressNetworkImageView imageView, SharedPreferences sp) {
            if (imageView != null && sp != null) {
                String avatar = sp.getString(WMApp.PREF_USER_AVATAR_MEDIUM, "");
                int defAvatarResId = 0;
                if(!TextUtils.isEmpty(avatar)) {
                    if(avatar.contains("/users/userpict_")) {
                        if(avatar.contains("/users/userpict_female")) {
                            defAvatarResId = R.drawable.ic_default_avatar_arianne;
                        } else {
                            defAvatarResId = R.drawable.ic_default_avatar_theo;
                        }
                    }
                }
                if(defAvatarResId == 0) {
                    imageView.setDefaultImageResId(R.drawable.ic_avatar_holder_square);
                    imageView.setImageUrl(avatar,
                            sp.getString(WMApp.PREF_USER_AVATAR_SMALL, ""),
                            WMApi.getInstance().getImageLoader());
                } else {
                    imageView.setDefaultImageResId(defAvatarResId);
                    imageView.setImageUrl(null,
                            null,
                            WMApi.getInstance().getImageLoader());
                }
            }
        }
    }

    /**
     * Called from the buy button just before finish; the store receives 2 under the "arg_page"
     * extra.
     */
    final void startStoreActivity() {
        Intent storeIntent = new Intent(this, StoreActivity.class);
        storeIntent.putExtra("arg_page", 2);
        startActivity(storeIntent);
    }
}
