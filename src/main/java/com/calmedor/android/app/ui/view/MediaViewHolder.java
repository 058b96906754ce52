/*
 * Holds the views of one grid cell and answers its clicks and image-load results. A click on
 * either a photo or the "more" tile opens the Instagram profile named by the pager adapter's
 * mUsername, or shows a toast when the intent is reported unavailable. When the cell's network
 * image finishes loading, the result decides whether the backing image is shown.
 */
package com.calmedor.android.app.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.ObservableNetworkImageView;
import com.calmedor.android.app.ui.widget.ObservableNetworkImageView.OnSetImageListener;
import com.calmedor.android.app.util.PackageUtils;

public final class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, OnSetImageListener {

    final MediaGridAdapter adapter;

    final View rootView;

    final ObservableNetworkImageView photo;

    final ImageView photoBack;

    final TextView text;

    public MediaViewHolder(final MediaGridAdapter adapter, final View rootView) {
        super(rootView);
        this.adapter = adapter;
        this.rootView = rootView;

        // findViewById gives null when the inflated layout lacks the id, so photo, photoBack and
        // text are null-checked before use here and in onSetImage.
        photo = (ObservableNetworkImageView) rootView.findViewById(R.id.photo);
        if (photo != null) {
            photo.setOnSetImageListener(this);
        }
        photoBack = (ImageView) rootView.findViewById(R.id.photo_back);
        text = (TextView) rootView.findViewById(R.id.text);

        // Set font for this view
        if (text != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            text.setTypeface(Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/Roboto-Light.ttf"));
        }
    }

    @Override
    public void onClick(View v) {
        // Cases 0 and 1 are MediaGridAdapter's TYPE_DEFAULT and TYPE_MORE; both run the same
        // action.
        switch (getItemViewType()) {
            case 0:
                // The username is read at click time; if null or empty the click does nothing.
                if (!TextUtils.isEmpty(adapter.pagerAdapter.mUsername)) {
                    Context context = v.getContext();
                    Intent intent =
                            PackageUtils.newInstagramProfileIntent(context.getPackageManager(), adapter.pagerAdapter.mUsername);
                    // Starts the intent only when PackageUtils reports it available; otherwise
                    // shows a short message.
                    if (PackageUtils.isIntentAvailable(context, intent)) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, R.string.msg_no_instagram_app, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 1:
                if (!TextUtils.isEmpty(adapter.pagerAdapter.mUsername)) {
                    Context context = v.getContext();
                    Intent intent =
                            PackageUtils.newInstagramProfileIntent(context.getPackageManager(), adapter.pagerAdapter.mUsername);
                    if (PackageUtils.isIntentAvailable(context, intent)) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, R.string.msg_no_instagram_app, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onSetImage(final boolean success) {
        if (photoBack != null) {
            // INVISIBLE hides the backing image after a successful load while keeping its space; a
            // failed load shows it.
            photoBack.setVisibility(success ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
