/*
 * Shows a notice about the user's photo with a single action button. Pressing it closes the dialog
 * and, unless the host is already the profile screen, opens the profile screen for the user stored
 * in preferences. Each time the dialog resumes it records in shared preferences that the user has
 * seen it.
 */
package com.calmedor.android.app.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.ProfileActivity;
import com.calmedor.android.app.util.PrefUtils;

public class BadPhotoDialogFragment extends NoTitleDialogFragment {

  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_bad_photo, container, false);

    Button cancel = (Button) v.findViewById(R.id.btn_action);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // Clicks that arrive after detach or while paused are ignored, so safeDismiss and
        // startActivity never run without a resumed fragment.
        if (activity != null && isResumed()) {
          safeDismiss();

          // On the profile screen the button only closes the dialog, which is why its label
          // becomes OK below.
          if (!(activity instanceof ProfileActivity)) {
            Intent i = new Intent(activity, ProfileActivity.class);
            i.putExtra(ProfileActivity.EXTRA_USER, PrefUtils.getUser(activity, null));

            BadPhotoDialogFragment.this.startActivity(i);
          }
        }
      }
    });

    FragmentActivity a = getActivity();
    if (a instanceof ProfileActivity) {
      cancel.setText(R.string.button_ok);
    }

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Written on every resume, so the flag is set as soon as the dialog is first visible, whether
    // or not the button is pressed.
    PrefUtils.getSharedPreferences(getActivity()).edit()
        .putBoolean(PrefUtils.PREF_USER_SEEN_BAD_PHOTO_DIALOG, true)
        .apply();
  }
}
