/*
 * Backs a country spinner built from phone region codes. Each Country looks up its calling code
 * and its display names in the default and US locales. addAll builds the list and sorts it by
 * local name. getPosition finds a region by code, relying on Country equality, which compares
 * region codes only.
 */
package com.calmedor.android.app.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.calmedor.android.app.R;
import com.calmedor.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CountryCodeAdapter extends BaseAdapter {

	private final List<Country> mItems = new ArrayList<>();

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Country getItem(int position) {
		if (position >= 0 && position < mItems.size()) {
			return mItems.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		Country country = getItem(position);
		if (country != null) {
			// Ids come from the region code hash; out-of-range positions get -position instead.
			return country.regionCode.hashCode();
		}
		return -position;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_country_phone_code_dropdown_item, parent, false);
			new DropDownViewHolder(convertView);
		}

		// No null check follows, so the position must be within the list.
		Country country = getItem(position);

		DropDownViewHolder holder = (DropDownViewHolder) convertView.getTag();
		holder.localNameView.setText(country.regionName);
		holder.usNameView.setText(country.regionNameUS);
		holder.codeView.setText('+' + String.valueOf(country.countryCode));

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.spinner_underlined_item, parent, false);
		}

		TextView textView = (TextView) convertView;
		// A position at or past the end shows the error string in the error color instead of a
		// country name.
		if (position < getCount()) {
			textView.setText(getItem(position).regionName);
			textView.setTextColor(UIUtils.fetchColorList(context, android.R.attr.textColorPrimary));
		} else {
			textView.setText(R.string.auth_sms_error_cc_valid);
			textView.setTextColor(UIUtils.fetchColor(context, R.attr.textColorError));
		}

		return convertView;
	}

	/**
	 * Adds one Country per code and re-sorts the whole list. Codes already present are not
	 * skipped, so calling this twice with the same set duplicates entries.
	 */
	public void addAll(Set<String> regionCodes) {
		for (String regionCode : regionCodes) {
			Country country = new Country(regionCode);
			mItems.add(country);
		}
		Collections.sort(mItems);
	}

	public int getPosition(String regionCode) {
		// A temporary Country is enough for indexOf because equals compares only regionCode. An
		// absent code gives -1.
		Country country = new Country(regionCode);
		return mItems.indexOf(country);
	}

	public static final class Country implements Comparable<Country> {

		public String regionCode;
		public int countryCode;
		public String regionName;
		String regionNameUS;

		public Country(@NonNull String regionCode) {
			this.regionCode = regionCode;
			this.countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode);

			// ZZ and 001 are libphonenumber's unknown and non-geographic regions. They get empty
			// names, so they sort ahead of every named country.
			if (regionCode.equals("ZZ") || regionCode.equals("001")) {
				regionName = "";
				regionNameUS = "";
			} else {
				Locale locale = new Locale("", regionCode);

				regionName = locale.getDisplayCountry(Locale.getDefault());
				regionNameUS = locale.getDisplayCountry(Locale.US);
			}
		}

		@Override
		public int compareTo(@NonNull Country country) {
			// This is String.compareTo, so ordering is by code point, not locale-aware collation.
			return regionName.compareTo(country.regionName);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof Country)) {
				return false;
			}
			Country otherCountry = (Country) o;
			if (regionCode == null) {
				if (otherCountry.regionCode != null) {
					return false;
				}
			} else if (!regionCode.equals(otherCountry.regionCode)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// The hash uses only regionCode, keeping it consistent with equals.
			final int p = 31;
			int result = 50;
			result = p * result + ((regionCode == null) ? 0 : regionCode.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return Country.class.getSimpleName() + "[regionCode=" + regionCode + ", countryCode=" + countryCode + ", regionName=" + regionName + ", regionNameUS=" + regionNameUS + ']';
		}
	}

	private final class DropDownViewHolder {

		final TextView localNameView;
		final TextView usNameView;
		final TextView codeView;

		DropDownViewHolder(View view) {
			localNameView = (TextView) view.findViewById(android.R.id.text1);
			usNameView = (TextView) view.findViewById(android.R.id.text2);
			codeView = (TextView) view.findViewById(R.id.country_code);

			// The tag lets getDropDownView fetch this holder for recycled views.
			view.setTag(this);
		}
	}
}
