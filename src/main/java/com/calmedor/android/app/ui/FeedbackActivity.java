/*
 * Collects a feedback message of one of several types and sends it to the server behind a progress
 * dialog. The subject spinner sets mFeedbackType; for the gender and birthday subjects the text
 * field is hidden and a tappable row is inserted at child index 1 of the scroll content, and that
 * row's label (mInfoText) is then edited through a popup menu (onMenuItemClick) or a date picker
 * (onDateSet). mGender, mBirthday and mFeedbackType come from preferences and the intent on first
 * start, and from the saved bundle after recreation. The send button checks the value for the
 * current type, logs an analytics event and hands a request to ProgressDialogFragment. The
 * activity implements the dialog callback and finishes on success.
 */
package com.calmedor.android.app.ui;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.calmedor.android.app.R;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.Parameter;
import com.calmedor.android.app.network.BaseRequest;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.SimpleGsonRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.ui.dialog.AsyncDialog;
import com.calmedor.android.app.ui.dialog.ProgressDialogFragment;
import com.calmedor.android.app.util.AnalyticsManager;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.UIUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class FeedbackActivity extends BaseActivity
		implements DatePickerDialog.OnDateSetListener,
		PopupMenu.OnMenuItemClickListener,
		AsyncDialog.AsyncCallback {

	public static final String EXTRA_FEEDBACK_TYPE = "extra_feedback_type";
	public static final String EXTRA_PURCHASE_INFO = "extra_purchase_info";

	/**
	 * Child 1 of this group is either mInputLayout or the one gender or birthday row inserted in
	 * its place.
	 */
	private ViewGroup mScrollContent;
	private TextInputLayout mInputLayout;
	private EditText mEditText;
	/**
	 * Label inside the inserted gender or birthday row. It is non-null only while such a row is
	 * attached and is reset to null when the row is removed.
	 */
	private TextView mInfoText;
	/**
	 * One of the FeedbackType constants. It is also sent as the "type" parameter.
	 */
	private int mFeedbackType;

	private String mGender;
	/**
	 * Stored as "yyyy-MM-dd" in UTC, or empty when no birthday is known.
	 */
	private String mBirthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		setupBackNavigation();

		mScrollContent = (ViewGroup) findViewById(R.id.scroll_content);
		mInputLayout = (TextInputLayout) findViewById(R.id.input_layout);
		String[] list = getResources().getStringArray(R.array.feedback_subjects);

		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				R.layout.spinner_dropdown, list);
		adapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);

		if (savedInstanceState == null) {
			final SharedPreferences preferences = PrefUtils.getSharedPreferences(FeedbackActivity.this);
			mGender = preferences.getString(PrefUtils.PREF_USER_GENDER, "");
			mBirthday = preferences.getString(PrefUtils.PREF_USER_BIRTHDAY, "");
			mFeedbackType = getIntent().getIntExtra(EXTRA_FEEDBACK_TYPE, FeedbackType.OTHER);
		} else {
			mBirthday = savedInstanceState.getString(PrefUtils.PREF_USER_BIRTHDAY, "");
			mGender = savedInstanceState.getString(PrefUtils.PREF_USER_GENDER, "");
			mFeedbackType = savedInstanceState.getInt("state_feedback_type", FeedbackType.OTHER);
		}

		// The default is the last spinner entry. A type picks position type-1 only if that is
		// strictly below the last index, so OTHER (9) or an unknown type stays on the last entry;
		// for example, PAYMENT (1) selects position 0.
		int selectPosition = list.length - 1;
		if (mFeedbackType != FeedbackType.OTHER) {
			int position = mFeedbackType - 1;
			if (position >= 0 && position < (selectPosition)) {
				selectPosition = position;
			}
		}

		final Spinner spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// setup state
				if (position < FeedbackType.BIRTHDAY) {
					// Positions 0..3 map to PAYMENT..BIRTHDAY (for example, position 2 gives
					// GENDER, 3). Every later position maps to OTHER.
					mFeedbackType = position + 1;
				} else {
					mFeedbackType = FeedbackType.OTHER;
				}

				// remove previous custom input view
				if (mScrollContent.getChildAt(1) != mInputLayout) {
					// Dropping whatever replaced the text field keeps at most one custom row.
					// Clearing mInfoText stops later callbacks from writing into a detached view.
					mScrollContent.removeViewAt(1);
					mInfoText = null;
				}

				switch (mFeedbackType) {
					case FeedbackType.BIRTHDAY: {
						mInputLayout.setVisibility(View.GONE);
						if (mScrollContent.getChildAt(1) == mInputLayout) {
							final ViewGroup inputView = (ViewGroup) LayoutInflater.from(FeedbackActivity.this)
									.inflate(R.layout.include_feedback_birthday, mScrollContent, false);
							mScrollContent.addView(inputView, 1);
							inputView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isFinishing()) return;
									UIUtils.showPickBirthdayDialog(FeedbackActivity.this, mBirthday);
								}
							});
							// The stored birthday is parsed and reformatted, both in UTC, so the
							// shown day cannot shift with the device time zone. If parsing fails
							// (for example, on an empty value), the raw string is shown.
							SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							DateFormat dateFormat = android.text.format.DateFormat
									.getLongDateFormat(FeedbackActivity.this);
							dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							String bday;
							try {
								bday = dateFormat.format(inputFormat.parse(mBirthday));
							} catch (ParseException e) {
								bday = mBirthday;
							}
							mInfoText = (TextView) inputView.findViewById(R.id.text_birthday);
							mInfoText.setText(bday);
						}
						break;
					}
					case FeedbackType.GENDER: {
						mInputLayout.setVisibility(View.GONE);
						if (mScrollContent.getChildAt(1) == mInputLayout) {
							final ViewGroup inputView = (ViewGroup) LayoutInflater.from(FeedbackActivity.this)
									.inflate(R.layout.include_feedback_gender, mScrollContent, false);
							mScrollContent.addView(inputView, 1);
							inputView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isFinishing()) return;
									final PopupMenu popupMenu = new PopupMenu(FeedbackActivity.this, v);
									popupMenu.setOnMenuItemClickListener(FeedbackActivity.this);
									final MenuInflater inflater = popupMenu.getMenuInflater();
									inflater.inflate(R.menu.gender_popup, popupMenu.getMenu());
									popupMenu.show();
								}
							});
							// The shown label is looked up from the "gender" Parameter for the
							// stored gender code.
							final Parameter gender = Parameter.getInstance("gender");
							mInfoText = (TextView) inputView.findViewById(R.id.text_gender);
							mInfoText.setText(gender.getItem(FeedbackActivity.this, mGender));
						}
						break;
					}
					default:
						mInputLayout.setVisibility(View.VISIBLE);
						break;
				}
				// Only an inserted row gets the end-side edit icon, drawn at alpha 140 of 255.
				if (mInfoText != null) {
					// setup edit icon
					VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_edit, getTheme());
					if (icon != null) {
						icon.setAlpha(140);
						// 16dp is converted to pixels. On a density of 2.0, for example, this
						// gives 32px.
						final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
						icon.setBounds(0, 0, size, size);
					}
					TextViewCompat.setCompoundDrawablesRelative(mInfoText, null, null, icon, null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Setting the selection makes the listener above build the input that matches the initial
		// type.
		spinner.setSelection(selectPosition);

		mEditText = (EditText) findViewById(R.id.input_edit_text);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit clears the "required" error shown after a failed send.
				mInputLayout.setError(null);
			}
		});

		final Button button = (Button) findViewById(R.id.btn_action);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while finishing or before fragments resume, because showing the
				// dialog fragment at those times can fail.
				if (isFinishing() || !isFragmentsResumed())
					return;
				if (!HelpUtils.isOnline(FeedbackActivity.this)) {
					Toast.makeText(FeedbackActivity.this, R.string.dialog_no_connection_message, Toast.LENGTH_SHORT).show();
					return;
				}

				String text;
				final int type = mFeedbackType;
				switch (type) {
					case FeedbackType.GENDER:
						// The empty check applies only while the row is shown.
						if (mInfoText != null && TextUtils.isEmpty(mGender)) {
							mInfoText.setError(getString(R.string.auth_error_field_required));
							return;
						}
						text = mGender;
						break;
					case FeedbackType.BIRTHDAY:
						if (mInfoText != null && TextUtils.isEmpty(mBirthday)) {
							mInfoText.setError(getString(R.string.auth_error_field_required));
							return;
						}
						text = mBirthday;
						// Sending birthday feedback also stores the new birthday locally. It then
						// queues removal of the cached user request, so the next profile load
						// fetches fresh data. The request is built with null arguments only to
						// obtain its cache key.
						PrefUtils.getSharedPreferences(FeedbackActivity.this)
								.edit().putString(PrefUtils.PREF_USER_BIRTHDAY, mBirthday).apply();
						Request request = WMApi.createMyUserRequest(FeedbackActivity.this, null, null);
						RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
						requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
						break;
					default:
						text = mEditText.getText().toString().trim();
						if (TextUtils.isEmpty(text)) {
							mInputLayout.setError(getString(R.string.auth_error_field_required));
							return;
						}
						// When the intent carries purchase info, payment messages get it as a
						// prefix. For example, info "X" and text "hi" become "Purchases info: X.
						// hi".
						if (type == FeedbackType.PAYMENT) {
							String info = getIntent().getStringExtra(EXTRA_PURCHASE_INFO);
							if (info != null) {
								text = "Purchases info: " + info + ". " + text;
							}
						}
						break;
				}

				// Log event
				Map<String, Object> map = new HashMap<>();
				map.put("type", type);
				AnalyticsManager.sendEvent("Event::Feedback::Send", map);

				ProgressDialogFragment fragment = new ProgressDialogFragment();
				// Method 1 is Volley's POST. The fragment is passed as the response listener, and
				// caching is turned off so every send reaches the server.
				BaseRequest request = new SimpleGsonRequest<>(
						new TypeToken<BaseResponse<com.google.gson.JsonElement>>() {}.getType(),
						1,
						"https://api.datingapp.example/v6/feedback/send",
						fragment);
				request.setShouldCache(false);
				request.addParam("type", type);
				request.addParam("message", text);
				WMApi.addDefaultParams(FeedbackActivity.this, request);
				fragment.setRequest(request);
				try {
					fragment.show(getSupportFragmentManager(), "progress_dialog");
				} catch (Exception e) {
				  // ignore exception
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The preference keys are reused as bundle keys, and onCreate reads them back under the
		// same names.
		outState.putString(PrefUtils.PREF_USER_GENDER, mGender);
		outState.putString(PrefUtils.PREF_USER_BIRTHDAY, mBirthday);
		outState.putInt("state_feedback_type", mFeedbackType);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case R.id.action_pick_female:
			case R.id.action_pick_male:
				// Only the two ids handled here reach this line. Every id other than male yields
				// "female".
				mGender = id == R.id.action_pick_male ? "male" : "female";
				// The value is always kept, but the label is refreshed only while the gender row
				// is visible.
				if (mFeedbackType == FeedbackType.GENDER && mInfoText != null) {
					mInfoText.setError(null);
					final Parameter gender = Parameter.getInstance("gender");
					mInfoText.setText(gender.getItem(this, mGender));
				}
				return true;
		}
		return false;
	}

	@Override
	protected void applyWindowsInset(int top, int bottom) {
		View toolbar = getActionBarToolbar();
		applyWindowsInsetToView(toolbar, top, toolbar.getPaddingBottom());
		View mainContent = findViewById(R.id.main_content);
		if (mainContent != null) {
			applyWindowsInsetToView(mainContent, mainContent.getPaddingTop(), bottom);
		}
		final View scroller = findViewById(R.id.scroller);
		if (scroller != null) {
			final int toolbarHeight = UIUtils.calculateActionBarSize(this);
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scroller.getLayoutParams();
			// The scroller's top margin is the toolbar height plus the top inset, for example 168
			// + 72 = 240px. Layout params are reset only when this value changes, which avoids
			// needless layout passes.
			if (params.topMargin != toolbarHeight + top) {
				params.topMargin = toolbarHeight + top;
				scroller.setLayoutParams(params);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// DatePicker's 0-based month matches Calendar's. The time of day is left as is, but both
		// the storage and display formats read the date in UTC, so they agree on the day.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.set(year, month, dayOfMonth);

		final SimpleDateFormat storeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		storeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		mBirthday = storeFormat.format(calendar.getTimeInMillis());
		if (mFeedbackType == FeedbackType.BIRTHDAY && mInfoText != null) {
			mInfoText.setError(null);
			final DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			mInfoText.setText(dateFormat.format(calendar.getTimeInMillis()));
		}
	}

	@Override
	public void onAsyncSuccess() {
		try {
			// A failure to finish is reported to analytics instead of crashing.
			finish();
		} catch (Exception e) {
			AnalyticsManager.sendExceptionYandex(e);
		}
	}

	@Override
	public void onAsyncError(int status) {
	}

	@Override
	public Map<String, String> getAdditionalParams() {
		return null;
	}

	/**
	 * These values are sent as the "type" parameter. Values 1..4 line up with spinner positions
	 * 0..3, and OTHER is the fallback for every later position.
	 */
	public interface FeedbackType {
		int PAYMENT = 1;
		int BAN = 2;
		int GENDER = 3;
		int BIRTHDAY = 4;
		int OTHER = 9;
	}
}
