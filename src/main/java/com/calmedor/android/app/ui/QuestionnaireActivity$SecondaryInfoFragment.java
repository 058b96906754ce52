package com.calmedor.android.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;
import com.calmedor.android.app.ui.dialog.InputDialogFragment;
import com.calmedor.android.app.ui.dialog.SelectImageDialogFragment;
import com.calmedor.android.app.ui.dialog.SelectImageDialogFragment;
import com.calmedor.android.app.ui.view.DepthPageTransformer;
import com.calmedor.android.app.ui.view.PhotoPagerAdapter;
import com.calmedor.android.app.ui.view.PhotoPagerAdapter;
import com.calmedor.android.app.ui.widget.CirclePageIndicator;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.ProfilePhotoManager;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

    /**
     * A fragment which displays the widgets for "Secondary" Information.
     */
    public class QuestionnaireActivity$SecondaryInfoFragment extends BaseFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener, InputDialogFragment.InputListener,
            SelectImageDialogFragment.SelectImageDialogListener, PhotoPagerAdapter.Callbacks {

        /**
         * The fragment's container view.
         */
        private View mContainer;

        /**
         * The enclosing container for the profile photos.
         */
        private View mPhotosContainer;

        /**
         * Pager through this user's profile photos.
         */
        ViewPager mPhotoPager;

        /**
         * Current index of the photo pager item.
         */
        int mCurrentItem;

        /**
         * The {@link com.calmedor.android.app.ui.view.PhotoPagerAdapter} associated with the
         * {@link #mPhotoPager}
         */
        private PhotoPagerAdapter mPagerAdapter;

        /**
         * Photos list used to populate the pager adapter
         */
        List<Photo> mPhotos = new ArrayList<Photo>();

        /**
         * Pages indicator for the ViewPager.
         */
        private CirclePageIndicator mPagerIndicator;

        /**
         * Handles editing the current profile photo
         */
        private ImageView mEditPhotoButton;

        /**
         * Shadow of the pager indicator.
         */
        private View mIndicatorShadow;

        /**
         * {@link android.widget.TextView} where the user input about themselves.
         */
        TextView mAboutView;

        /**
         * {@link android.widget.TextView} where the user input their interests.
         */
        TextView mInterestsView;

        /**
         * Created in onCreate and restored from saved state there. It also saves its state with
         * the fragment, handles activity results first, and is released in onDestroy.
         */
        private ProfilePhotoManager mPhotoManager;

        /**
         * Ensures that photos are the same width/height.
         */
        private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Called on every layout pass of the photos container. recomputePhotoMetrics only
                // changes the layout params when the size differs, so this listener does not set
                // off an endless relayout.
                recomputePhotoMetrics();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mPhotoManager = new ProfilePhotoManager();
            // The manager is restored in onCreate, not onCreateView, so its state is back before
            // any activity result is delivered to onActivityResult.
            mPhotoManager.onRetainInstanceState(savedInstanceState);

            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            // The views do not exist yet, so this only fills mPhotos. The adapter and indicator
            // are still null and are skipped in updatePhotos.
            updatePhotos(sp);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            final View rootView = inflater.inflate(
                    R.layout.fragment_questionnaire_secondary, container, false);

            mContainer = rootView.findViewById(R.id.scroll_view);

            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(getContext());

            // A missing gender reads as an empty string, which matches neither "male" nor
            // "female". The adapter then gets 0 as its image resource id.
            final String userGender = sp.getString(WMApp.PREF_USER_GENDER, "");

            // Photo pager container
            mPagerAdapter = new PhotoPagerAdapter(this, mPhotos);
            mPagerAdapter.setAddToTheEnd(true);
            mPagerAdapter.setOwnProfile(true);
            mPagerAdapter
                    .setGenderImageResId("male".equals(userGender) ? R.drawable.male
                            : "female".equals(userGender) ? R.drawable.female : 0);
            mPhotoPager = (ViewPager) rootView.findViewById(R.id.secondary_photo_pager);
            // Keeps two pages on each side of the current one alive, so they do not need rebinding
            // during short swipes.
            mPhotoPager.setOffscreenPageLimit(2);
            mPhotoPager.setPageTransformer(true, new DepthPageTransformer());
            mPhotoPager.setAdapter(mPagerAdapter);

            // Photo pager indicator
            mIndicatorShadow = rootView.findViewById(R.id.pager_indicator_shadow);
            mPagerIndicator = (CirclePageIndicator) rootView.findViewById(R.id.pager_indicator);
            mPagerIndicator.setViewPager(mPhotoPager);
            // Page changes are taken from the indicator, not the pager. Each selected page updates
            // the edit button and the indicator shadow.
            mPagerIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    updatePhotoInfoViews(position);
                }
            });

            // Handles editing the current photo
            mEditPhotoButton = (ImageView)rootView.findViewById(R.id.edit_photo);
            mEditPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int position = mPhotoPager.getCurrentItem();
                    // Pager positions are adapter positions and may point past mPhotos. Only a
                    // position that indexes a real photo opens the dialog, with delete allowed.
                    if (position >= 0 && position < mPhotos.size()) {
                        showEditPhotoDialog(mPhotos.get(position), true);
                    }
                }
            });

            // Clicks on the whole container open the input dialog for the text.
            mAboutView = (TextView) rootView.findViewById(R.id.header_about_text);
            rootView.findViewById(R.id.header_about_text_container).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String headerText;
                            headerText = getString(R.string.prof_header_secondary_about);
                            // Input id 0 marks the about text. onInput writes results with that id
                            // back to mAboutView.
                            InputDialogFragment
                                    .getInstance(0, mAboutView.getText().toString().trim(),
                                            headerText)
                                    .show(getFragmentManager(), "edittest");
                        }
                    });

            mInterestsView = (TextView) rootView.findViewById(R.id.header_interests_text);
            rootView.findViewById(R.id.header_interests_text_container).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Input id 3 marks the interests text and is matched in onInput.
                            InputDialogFragment.getInstance(3,
                                    mInterestsView.getText().toString().trim(),
                                    getString(R.string.prof_header_secondary_interests))
                                    .show(getFragmentManager(), "edittest");
                        }
                    });

            // Photos container
            mPhotosContainer = rootView.findViewById(R.id.photos_container);
            final ViewTreeObserver viewTreeObserver = mPhotosContainer.getViewTreeObserver();
            // A dead observer throws on use, so the listener is only added while it is alive.
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
            }

            // Saved text wins over the preferences, so edits not yet submitted survive recreation
            // of the view.
            if (savedInstanceState != null) {
                mAboutView.setText(savedInstanceState.getString("state_about"));
                mInterestsView.setText(savedInstanceState.getString("state_interests"));
                mCurrentItem = savedInstanceState.getInt("current_item");
            } else {
                mAboutView.setText(sp.getString(WMApp.PREF_USER_ABOUT, null));
                mInterestsView.setText(sp.getString(WMApp.PREF_USER_INTERESTS, null));
                // A lone photo whose url contains "/users/userpict_" starts the pager on the last
                // adapter page. For example, an adapter count of 2 selects index 1.
                if (mPhotos.size() == 1) {
                    Photo item = mPhotos.get(0);
                    if (item.url != null && item.url.contains("/users/userpict_")) {
                        mCurrentItem = mPagerAdapter.getCount() - 1;
                    }
                }
            }

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            // Registered here and unregistered in onPause, so preference callbacks only arrive
            // while the fragment is resumed.
            sp.registerOnSharedPreferenceChangeListener(this);
            // Reloads the photos because changes made while paused were not delivered.
            updatePhotos(sp);
            // Applied after the reload, so the index refers to the refreshed adapter. It comes
            // from the saved state or from onCreateView.
            mPhotoPager.setCurrentItem(mCurrentItem);
        }

        @Override
        public void onPause() {
            super.onPause();
            final SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(getContext());
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSaveInstanceState(Bundle saveInstanceState) {
            super.onSaveInstanceState(saveInstanceState);
            saveInstanceState.putString("state_about", mAboutView.getText().toString());
            saveInstanceState.putString("state_interests", mInterestsView.getText().toString());
            // Saves the pager's live position, not mCurrentItem, so a swipe made after onResume is
            // kept.
            saveInstanceState.putInt("current_item", mPhotoPager.getCurrentItem());
            mPhotoManager.onSaveInstanceState(saveInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            if (mPhotosContainer != null) {
                final ViewTreeObserver viewTreeObserver =
                        mPhotosContainer.getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    // Before Jelly Bean only the older method name exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // noinspection deprecation
                        viewTreeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
                    } else {
                        viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
                    }
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mPhotoManager != null) {
                mPhotoManager.onDestroy();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The manager gets the result first. The codes 900 and 901 started by onCamera and
            // onGallery go through it. Only 902 with RESULT_OK falls through to the single-photo
            // check.
            if (mPhotoManager.onActivityResult(this, requestCode, resultCode, data)) {
                // Photo manager did handle the result, eg. a new photo was requested from
                // camera or gallery. Add some special transition.
                getActivity().overridePendingTransition(R.anim.activity_in_transitionable,
                        R.anim.activity_out_transitionable);
            } else if (requestCode == 902
                    && resultCode == Activity.RESULT_OK) {
                // After a successful 902 result, the lone "/users/userpict_" photo case moves both
                // the stored and the live pager position back to 0.
                if (mPhotos.size() == 1) {
                    Photo item = mPhotos.get(0);
                    if (item.url != null && item.url.contains("/users/userpict_")
                            && mPhotoPager != null) {
                        mCurrentItem = 0;
                        mPhotoPager.setCurrentItem(0);
                    }
                }
            }
        }

        @Override
        protected void applyWindowsInsetInternal(int additionalBottomPadding) {
            super.applyWindowsInsetInternal(additionalBottomPadding);
            if (mContainer != null) {
                // Only the bottom padding is replaced. The other three keep their current values.
                mContainer.setPadding(mContainer.getPaddingLeft(), mContainer.getPaddingTop(),
                        mContainer.getPaddingRight(), additionalBottomPadding);
            }
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences preferences,
                final String key) {
            // The callback may arrive off the main thread. It is then re-posted to the main looper
            // and runs this method again there, where only the photos key triggers an update.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                LogUtils.dt(QuestionnaireActivity.TAG, "Not in MAIN Looper: key = " + key);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onSharedPreferenceChanged(preferences, key);
                    }
                });
            } else if (key.equals(WMApp.PREF_USER_PHOTOS)) {
                // When the photos change, updates the adapter.
                updatePhotos(preferences);
            }
        }

        /**
         * Makes the photos container square, as large as the visible view allows.
         */
        final void recomputePhotoMetrics() {
            final View rootView = getView();
            if (mPhotosContainer == null || rootView == null) {
                return;
            }

            // The square side is the smaller of the width and the height above the bottom padding.
            // For example, 720 wide and 1280 high with 96 bottom padding gives min(720, 1184) =
            // 720.
            final int viewportWidth = rootView.getWidth();
            final int viewportHeight = rootView.getHeight() - rootView.getPaddingBottom();
            final int size = Math.min(viewportWidth, viewportHeight);

            final ViewGroup.LayoutParams layoutParams = mPhotosContainer.getLayoutParams();
            // Layout params are set only when the side actually changes, because each set starts
            // another global layout pass.
            if (layoutParams.width != size || layoutParams.height != size) {
                layoutParams.width = layoutParams.height = size;
                mPhotosContainer.setLayoutParams(layoutParams);
            }
        }

        /**
         * Returns false when the fragment is detached. Otherwise it hands the trimmed about and
         * interests text to the activity and returns true.
         */
        boolean attemptAction() {
            // Gets the activity, which should be the parent of this fragment.
            final QuestionnaireActivity activity = (QuestionnaireActivity) getActivity();
            if (activity == null) {
                return false;
            }
            activity.onSecondaryInfoFilled(mAboutView.getText().toString().trim(),
                    mInterestsView.getText().toString().trim());
            return true;
        }

        final void showEditPhotoDialog(final Photo photo, final boolean withDelete) {
            final SelectImageDialogFragment fragment = new SelectImageDialogFragment();
            final Bundle args = new Bundle();
            // The photo and the delete flag are passed as arguments under these keys. The edit
            // button passes true and adding a photo passes false.
            args.putParcelable("extra_photo_id", photo);
            args.putBoolean("extra_with_delete", withDelete);
            fragment.setArguments(args);
            try {
                // FragmentManager throws IllegalStateException when showing after the state is
                // saved. In that case the dialog is simply not shown.
                fragment.show(getFragmentManager(), "changePhoto");
            } catch (IllegalStateException e) {
                // Ignore
            }
        }

        /**
         * The edit button shows only for a real photo, meaning its description is neither "dummy"
         * nor "progress". A position outside mPhotos throws in get and hides both the button and
         * the indicator shadow.
         */
        final void updatePhotoInfoViews(final int position) {
            try {
                Photo photo = mPhotos.get(position);
                if (mPhotos.size() - position > 0 && !"dummy".equals(photo.description)
                        && !"progress".equals(photo.description)) {
                    UIUtils.setVisibilityWithAnimation(mEditPhotoButton, true);
                } else {
                    UIUtils.setVisibilityWithAnimation(mEditPhotoButton, false);
                }
                UIUtils.setVisibilityWithAnimation(mIndicatorShadow, true, true);
            } catch (Exception e) {
                UIUtils.setVisibilityWithAnimation(mEditPhotoButton, false);
                UIUtils.setVisibilityWithAnimation(mIndicatorShadow, false, true);
            }
        }

        public void updatePhotos(final SharedPreferences sp) {
            LogUtils.dt(QuestionnaireActivity.TAG, "updatePhotos: sp = " + sp);
            if (sp != null) {
                // The list is cleared before parsing so entries are not duplicated. A missing
                // preference parses from an empty string, and the result is sorted by Photo's
                // natural order.
                mPhotos.clear();
                Photo.JSONNER.fromJson(mPhotos, sp.getString(WMApp.PREF_USER_PHOTOS, ""));
                Collections.sort(mPhotos);

                // Both are null until onCreateView runs, so an earlier call only refreshes the
                // list.
                if (mPagerAdapter != null && mPagerIndicator != null) {
                    LogUtils.dt(QuestionnaireActivity.TAG, "updatePhotos: notifyDataSetChanged");

                    // With one page or none the indicator is hidden but keeps its layout space.
                    if (mPagerAdapter.getCount() <= 1) {
                        mPagerIndicator.setVisibility(View.INVISIBLE);
                    } else {
                        mPagerIndicator.setVisibility(View.VISIBLE);
                    }
                    // The adapter is notified before the indicator so the indicator reads the new
                    // page count.
                    mPagerAdapter.notifyDataSetChanged();
                    mPagerIndicator.notifyDataSetChanged();
                }

                // Update info on the current item
                if (mPhotoPager != null) {
                    updatePhotoInfoViews(mPhotoPager.getCurrentItem());
                }
            }
        }

        @Override
        public void onInput(int id, String value) {
            // Only ids 0 and 3, the two dialogs opened here, are handled. Any other id is ignored.
            switch (id) {
                case 0:
                    mAboutView.setText(value);
                    break;
                case 3:
                    mInterestsView.setText(value);
                    break;
            }
        }

        @Override
        public void onGallery(Photo photoItem) {
            final Intent photoIntent = mPhotoManager.onGallery(getActivity(), photoItem);
            if (photoIntent != null) {
                // Request code 901 marks a gallery pick. Its result is routed through
                // mPhotoManager in onActivityResult.
                startActivityForResult(photoIntent, 901);
            }
        }

        @Override
        public void onCamera(Photo photoItem) {
            final Intent photoIntent = mPhotoManager.onCamera(getActivity(), photoItem);
            if (photoIntent != null) {
                // Request code 900 marks a camera capture and is handled by mPhotoManager in
                // onActivityResult.
                startActivityForResult(photoIntent, 900);
            }
        }

        @Override
        public void onDelete(Photo photoItem) {
            mPhotoManager.onDelete(getActivity(), photoItem);
        }

        @Override
        public void onSetAvatar(Photo photoItem) {
            // Only when the manager reports success does the pager scroll, with animation, to the
            // first page.
            if (mPhotoManager.onSetAvatar(getActivity(), photoItem)) {
                final int firstAvatarIndex = 0;
                mPhotoPager.setCurrentItem(firstAvatarIndex, true);
            }
        }

        @Override
        public void onAddPhotoClick(Photo photoItem) {
            // A lone "/users/userpict_" photo is marked as avatar and edited in place of the
            // clicked item. The dialog opens without delete.
            if (mPhotos.size() == 1) {
                Photo item = mPhotos.get(0);
                if (item.url != null && item.url.contains("/users/userpict_")) {
                    item.isAvatar = 1;
                    photoItem = item;
                }
            }
            showEditPhotoDialog(photoItem, false);
        }
    }
