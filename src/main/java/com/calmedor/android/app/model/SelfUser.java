/*
 * Extends SurfUser with account fields: credentials, push flags, location and matching
 * preferences. Gson fills each field from its @SerializedName JSON key, or else from the field
 * name. Unparcelling goes through CREATOR to the package-private constructor, which only hands the
 * parcel to SurfUser and reads none of the fields declared here.
 */
package com.calmedor.android.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SelfUser extends SurfUser {
	public String email;
	public String password;
	@SerializedName("push_token")
	public String pushToken;
	@SerializedName("is_push")
	public byte isPush;
	@SerializedName("is_push_notification")
	public int isPushNotification;
	@SerializedName("is_push_calmedor")
	public int isPushCalmeDor;
	@SerializedName("is_push_chat")
	public int isPushChat;
	@SerializedName("is_first_calmedor_sent")
	public int isFirstCalmeDorSent;
	@SerializedName("number_hash")
	public String numberHash;
	@SerializedName("instagram_token")
	public String instagramToken;
	@SerializedName("wp_time_to_renew")
	public long wpTimeLeft;
	@SerializedName("is_free_wanna_chat_used")
	public boolean isFreeWannaChatUsed;
	@SerializedName("is_developer")
	public boolean isDeveloper;
	@SerializedName("prices_version")
	public int pricesVersion;
	public double lat;
	public double lng;
	
	// CalmeDor settings
	@SerializedName("wanna_female")
	public byte wannaFemale;
	@SerializedName("wanna_male")
	public byte wannaMale;
	/**
	 * The age bounds are stored as given; nothing here checks that the minimum is at most the
	 * maximum.
	 */
	@SerializedName("wanna_age_min")
	public int wannaAgeMin;
	@SerializedName("wanna_age_max")
	public int wannaAgeMax;
	@SerializedName("wanna_distance")
	public int wannaDistance;
	@SerializedName("is_wanna_langs")
	public int isWannaLangs;

	public SelfUser() {
	}

	SelfUser(final Parcel parcel) {
		super(parcel);
	}

	/**
	 * Android uses this to rebuild SelfUser instances from a Parcel; it delegates to
	 * SelfUserCreator.
	 */
	public static final Parcelable.Creator<SelfUser> CREATOR = new SelfUserCreator();
}
