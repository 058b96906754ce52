/*
 * Shows the user's photos in a three-column grid and forwards each add or delete click from the
 * adapter to the host context, which must implement PhotoCallbacks. The list reloads from
 * PrefUtils.getUser on every resume, and again whenever the PREF_USER_PHOTOS preference changes
 * while the fragment is resumed. The listener is registered in onResume and removed in onPause.
 * attemptAction always returns true, so this step never blocks progress.
 */
package com.calmedor.android.app.screen.questionnaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmedor.android.app.R;
import com.calmedor.android.app.model.Photo;
import com.calmedor.android.app.screen.photosupload.PhotoAdapter;
import com.calmedor.android.app.screen.photosupload.PhotoCallbacks;
import com.calmedor.android.app.ui.BaseFragment;
import com.calmedor.android.app.ui.widget.SpaceItemDecoration;
import com.calmedor.android.app.util.PrefUtils;

public class PhotoInfoFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, PhotoCallbacks {

    /**
     * Receives this fragment as its callbacks, so its clicks pass through the null-checked
     * forwarding methods below.
     */
    private PhotoAdapter mPhotoAdapter;
    /**
     * Null after onDetach, which is why the click handlers check it.
     */
    private PhotoCallbacks mPhotoCallbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a readable message rather than at the first click.
        try {
            mPhotoCallbacks = (PhotoCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PhotoCallbacks");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_questionnaire_photo_info, container, false);
        // data
        mPhotoAdapter = new PhotoAdapter(this, false, true);
        mPhotoAdapter.setHasStableIds(true);
        // layout manager
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        // Every item spans one column. For positions above 0 the column is position % spanCount;
        // for example, position 4 in a three-column grid lands in column 1. Position 0 uses the
        // default computation.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }

            @Override
            public int getSpanIndex(int position, int spanCount) {
                if (position <= 0) {
                    return super.getSpanIndex(position, spanCount);
                } else {
                    return position % spanCount;
                }
            }
        });
        // decorations
        int mult = 8;
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mult, getResources().getDisplayMetrics());
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(space, 0);
        // recycler
        RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(layoutManager);
        recycler.addItemDecoration(spaceItemDecoration);
        recycler.setAdapter(mPhotoAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // Registered only while resumed, so changes made while paused are picked up by the reload
        // on the next line instead.
        PrefUtils.getSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        mPhotoAdapter.updatePhotos(PrefUtils.getUser(context, null));
    }

    @Override
    public void onPause() {
        super.onPause();
        PrefUtils.getSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPhotoCallbacks = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to other preference keys are ignored.
        if (key.equals(PrefUtils.PREF_USER_PHOTOS)) {
            mPhotoAdapter.updatePhotos(PrefUtils.getUser(getContext(), null));
        }
    }

    @Override
    public void onAddClick(Photo photo) {
        // Clicks arriving after detach are dropped.
        if (mPhotoCallbacks != null) {
            mPhotoCallbacks.onAddClick(photo);
        }
    }

    @Override
    public void onDeleteClick(Photo photo) {
        if (mPhotoCallbacks != null) {
            mPhotoCallbacks.onDeleteClick(photo);
        }
    }

    /**
     * This step has nothing to validate.
     */
    boolean attemptAction() {
        return true;
    }
}
