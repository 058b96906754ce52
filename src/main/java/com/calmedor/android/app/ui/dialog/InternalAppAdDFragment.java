/*
 * A promotional dialog for another app, built from the title, message, package name and image and
 * icon resource ids in its arguments. The image and icon are optional, and 0 leaves their views as
 * the layout defines them. The action button sends an analytics event, opens the store page for
 * the package and dismisses the dialog, but only when resumed and when the package name is
 * non-empty.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.PackageUtils;

/**
 * Shows a dialog that promotes an app in the store.
 */
public class InternalAppAdDFragment extends NoTitleDialogFragment {

    public static InternalAppAdDFragment getInstance(String title, String message,
                                                     String packageName, int imageResId, int iconResId) {
        InternalAppAdDFragment res = new InternalAppAdDFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("packageName", packageName);
        args.putInt("imageResId", imageResId);
        args.putInt("iconResId", iconResId);
        res.setArguments(args);
        return res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the dialog framework adds the returned view itself.
        View view = inflater.inflate(R.layout.dialog_internal_app_ad, container, false);

        Resources resources = getResources();
        Bundle args = getArguments();

        // Without arguments the bare layout is returned and the button has no click listener.
        if (args != null) {
            TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
            txtTitle.setText(args.getString("title", null));

            TextView txtMessage = (TextView) view.findViewById(R.id.txt_message);
            txtMessage.setText(args.getString("message", null));

            int imageResId = args.getInt("imageResId", 0);
            if (imageResId != 0) {
                ImageView image = (ImageView) view.findViewById(R.id.image);
                int imageHeight = resources.getDimensionPixelSize(R.dimen.promo_image_height);
                // The width is 2.048 times the height and is truncated; for example, a height of
                // 200 px gives a width of 409 px.
                int imageWidth = (int) (imageHeight * 2.048f);
                Picasso.with(getContext())
                        .load(imageResId)
                        .resize(imageWidth, imageHeight)
                        .centerCrop()
                        .into(image);
            }

            int iconResId = args.getInt("iconResId", 0);
            if (iconResId != 0) {
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                // 56 dp converted to pixels for the current density; for example, 112 px at
                // density 2.0.
                int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, resources.getDisplayMetrics());
                Picasso.with(getContext())
                        .load(iconResId)
                        .resize(iconSize, iconSize)
                        .centerCrop()
                        .into(icon);
            }

            Button buttonAction = (Button) view.findViewById(R.id.btn_action);
            buttonAction.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isResumed()) {
                                return;
                            }

                            // The package name is read again at click time; when it is missing or
                            // empty, the click does nothing and the dialog stays open.
                            String packageName = getArguments() != null
                                    ? getArguments().getString("packageName", null)
                                    : null;
                            if (TextUtils.isEmpty(packageName)) {
                                return;
                            }

                            AnalyticsManager.sendEvent("Tap::InternalAppAd::Install");
                            PackageUtils.openAppPageInStore(packageName, getContext());
                            safeDismiss();
                        }
                    });
        }

        return view;
    }
}
