/*
 * Lets the user choose a gender filter by tapping one of two checkable tiles, then returns the
 * choice to the caller as two 0/1 extras and closes after a short delay. mGender (-1 none, 0
 * female, 1 male) is kept across recreation through the bundle. Back press also returns a result,
 * so leaving without a choice sets both filters to 1.
 */
package com.calmedor.android.app.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.calmedor.android.app.R;
import com.calmedor.android.app.ui.widget.CheckableFrameLayout;
import com.calmedor.android.app.ui.widget.RevealFrameLayout;
import com.calmedor.android.app.util.PrefUtils;
import com.yandex.metrica.YandexMetrica;

public class GenderSelectionActivity extends AppCompatActivity implements View.OnClickListener {

	// -1: none, 0: female, 1: male
	private int mGender = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gender_selection);

		if (savedInstanceState != null) {
			mGender = savedInstanceState.getInt("state_gender", -1);
		}
		// A restored choice means the user had already tapped before recreation, so the result is
		// set again and the activity closes at once. The rest of onCreate still runs.
		if (mGender > -1) {
			saveSelection();
			finish();
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/robotolight.ttf");
			((TextView) findViewById(R.id.text_gender)).setTypeface(roboto);
		}
		CheckableFrameLayout checkableMale = (CheckableFrameLayout) findViewById(R.id.checkable_male);
		CheckableFrameLayout checkableFemale = (CheckableFrameLayout) findViewById(R.id.checkable_female);
		checkableMale.setOnClickListener(this);
		checkableFemale.setOnClickListener(this);
		if (mGender == 0) {
			checkableFemale.setChecked(true);
		} else if (mGender == 1) {
			checkableMale.setChecked(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		YandexMetrica.onResumeActivity(this);
	}

	@Override
	protected void onPause() {
		YandexMetrica.onPauseActivity(this);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mGender > -1) {
			outState.putInt("state_gender", mGender);
		}
	}

	@Override
	public void onBackPressed() {
		saveSelection();
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}

	@Override
	public void onClick(View v) {
		boolean checked = ((Checkable) v).isChecked();
		if (v instanceof RevealFrameLayout) {
			((RevealFrameLayout) v).setChecked(!checked, true);
		} else {
			((Checkable) v).setChecked(!checked);
		}
		// The choice comes from the view id, not the check state, so tapping the same tile again
		// still selects it.
		mGender = (v.getId() == R.id.checkable_male) ? 1 : 0;
		saveSelection();
		// Finishing is delayed 400ms so the check change is visible. Exceptions during the delayed
		// finish are swallowed.
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					finish();
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				} catch (Exception ignored) {
				}
			}
		}, 400);
	}

	private void saveSelection() {
		final Intent intent = new Intent();
		// The mapping is male → (1, 0), female → (0, 1), and no choice → (1, 1).
		intent.putExtra(PrefUtils.PREF_FILTER_MALE,
				mGender == 1 || mGender < 0 ? 1 : 0);
		intent.putExtra(PrefUtils.PREF_FILTER_FEMALE,
				mGender == 0 || mGender < 0 ? 1 : 0);
		setResult(RESULT_OK, intent);
	}
}
