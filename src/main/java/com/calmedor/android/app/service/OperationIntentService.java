/*
 * Runs app maintenance jobs one at a time on the worker thread of an IntentService, each chosen by
 * an integer operation code in the intent extras. The jobs cover profile updates, logout and
 * deletion, email resend, caching the medium avatar locally, version and advertising-id checks,
 * reporting seen top users, clearing a chat, deleting a gift and refreshing prices. onStartCommand
 * records each queued code in a shared synchronized list, and onHandleIntent removes it once the
 * job is done. Most jobs call WMApi, where a null result means success, store state in
 * SharedPreferences, and some end with a package-restricted broadcast.
 */
package com.calmedor.android.app.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.calmedor.android.app.WMApp;
import com.calmedor.android.app.model.BaseResponse;
import com.calmedor.android.app.model.GiftInfo;
import com.calmedor.android.app.model.Version;
import com.calmedor.android.app.network.InvalidateCacheRequest;
import com.calmedor.android.app.network.WMApi;
import com.calmedor.android.app.provider.MessengerContract;
import com.calmedor.android.app.util.HelpUtils;
import com.calmedor.android.app.util.LogUtils;
import com.calmedor.android.app.util.PackageUtils;
import com.calmedor.android.app.util.PrefUtils;
import com.calmedor.android.app.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationIntentService extends IntentService {
	private static final String TAG = LogUtils.makeLogTag("OperationIntentService");

	/**
	 * Codes of intents that are queued or being handled; each is added on the main thread in
	 * onStartCommand and removed on the worker thread in onHandleIntent, hence the synchronized
	 * wrapper.
	 */
	private List<Integer> mOperationList;

	public static final String ACTION_USER_UPDATE = WMApp.PACKAGE + "user_update";
	public static final String ACTION_USER_REFRESH = WMApp.PACKAGE + "user_refresh";
	public static final String ACTION_APP_VERSION_NEED_UPDATE = WMApp.PACKAGE + "app_version_need_update";
	public static final String ACTION_RESEND_EMAIL = WMApp.PACKAGE + "resend_email";

	public static final String EXTRA_OPERATION = WMApp.PACKAGE + "operation";
	public static final String EXTRA_URI = WMApp.PACKAGE + "uri";
	public static final String EXTRA_CACHE_KEY = WMApp.PACKAGE + "cache_key";
	public static final String EXTRA_VALUES = WMApp.PACKAGE + "values";
	public static final String EXTRA_OLD_VALUES = WMApp.PACKAGE + "old_values";
	public static final String EXTRA_IS_PROFILE_DATA = WMApp.PACKAGE + "is_profile_data";
	public static final String EXTRA_IS_PREF_DATA = WMApp.PACKAGE + "is_pref_data";
	public static final String EXTRA_RESULT = WMApp.PACKAGE + "result";
	public static final String EXTRA_RESULT_MESSAGE = WMApp.PACKAGE + "result_message";
	public static final String EXTRA_LATITUDE = WMApp.PACKAGE + "latitude";
	public static final String EXTRA_LONGITUDE = WMApp.PACKAGE + "longitude";
	public static final String EXTRA_AVATAR_ID = WMApp.PACKAGE + "avatar_id";
	public static final String EXTRA_SENDER_ID = WMApp.PACKAGE + "sender_id";
	public static final String EXTRA_ID = WMApp.PACKAGE + "id";
	public static final String EXTRA_IDS = WMApp.PACKAGE + "ids";

	/**
	 * Codes are sparse and not in numeric order (15 is CLEAR_CHAT, 16 is SEEN_TOP); a code with no
	 * case here, including the default 0, does nothing and sends no broadcast.
	 */
	public interface Operation {
		int USER_UPDATE = 1;
		int USER_UPDATE_QUIETLY = 2;
		int USER_LOGOUT = 3;
		int RESEND_EMAIL = 4;
		int USER_LOCAL_AVATAR_MEDIUM_UPDATE = 5;
		int USER_DELETE = 8;
		int VERSION_CHECK = 10;
		int ADS_ID_CHECK = 11;
		int SEEN_TOP = 16;
		int CLEAR_CHAT = 15;
		int GIFT_DELETE = 17;
		int UPDATE_PRICES = 18;
	}

	public OperationIntentService() {
		super("HelperIntentService");
		mOperationList = Collections.synchronizedList(new ArrayList<Integer>());
	}

	/**
	 * Runs before the intent reaches the worker queue, so the list also holds jobs still waiting;
	 * a missing or negative code is not recorded.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final int operation = intent.getIntExtra(EXTRA_OPERATION, -1);
			if (operation >= 0) {
				mOperationList.add(operation);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each case reads its own extras; result holds a WMApi error message or null on success, and
	 * resultIntent, when set, is broadcast after the switch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtils.dt(TAG, "onHandleIntent begin. Operation list: " + mOperationList);

		if (intent == null) return;

		Bundle bundle = intent.getExtras();
		int operation = 0;
		ContentValues values = null;
		ContentValues oldValues = null;
		String result = null;
		Intent resultIntent = null;

		// When the bundle is null the operation stays 0 and no case runs, so the cases below can
		// dereference the bundle without a null check.
		if (bundle != null) {
			operation = bundle.getInt(EXTRA_OPERATION, 0);
		}

		if (bundle != null) {
			values = bundle.getParcelable(EXTRA_VALUES);
		}

		if (bundle != null) {
			oldValues = bundle.getParcelable(EXTRA_OLD_VALUES);
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		switch (operation) {
			case Operation.USER_UPDATE: {
				LogUtils.dt(TAG, "Operation: USER_UPDATE");
				resultIntent = new Intent(ACTION_USER_UPDATE);
				resultIntent.setPackage(getApplicationContext().getPackageName());

				// Passing oldValues lets the API compare old and new fields; the last flag is true
				// here, whereas USER_UPDATE_QUIETLY lets the caller decide it.
				result = WMApi.updateSelfUser(getApplicationContext(), values, oldValues, true);

				PrefUtils.setWaitForUpdate(getApplicationContext(), false);

				final boolean isProfileData = bundle.getBoolean(EXTRA_IS_PROFILE_DATA, false);
				// Invalidating the cached response of the own-user request means the next load
				// fetches the changed profile instead of stale data.
				if (isProfileData) {
					// Просто удаляем кеш запроса пользователя.
					Request<?> request = WMApi.createMyUserRequest(this, null, null);
					RequestQueue requestQueue = WMApi.getInstance().getRequestQueue();
					requestQueue.add(new InvalidateCacheRequest(requestQueue.getCache(), null, request.getCacheKey(), true));
				}

				if (result == null) {
					resultIntent.putExtra(EXTRA_RESULT, true);
					resultIntent.putExtra(EXTRA_IS_PROFILE_DATA, isProfileData);
					// The distance unit is switched only after a successful profile save that
					// includes a country; for example "GB" matches case-insensitively and stores
					// "mile", while "de" or an empty code stores "kilometer".
					if (isProfileData && values != null && values.containsKey("country")) {
						String countryCode = values.getAsString("country");
						if (!TextUtils.isEmpty(countryCode) && (
								countryCode.equalsIgnoreCase("us")
								|| countryCode.equalsIgnoreCase("gb")
								|| countryCode.equalsIgnoreCase("lr")
								|| countryCode.equalsIgnoreCase("mm"))) {
							sp.edit().putString(WMApp.PREF_USER_DISTANCE_UNIT, "mile").apply();
						} else {
							sp.edit().putString(WMApp.PREF_USER_DISTANCE_UNIT, "kilometer").apply();
						}
					}
				} else {
					resultIntent.putExtra(EXTRA_RESULT, false);
					resultIntent.putExtra(EXTRA_RESULT_MESSAGE, result);
				}

				break;
			}

			case Operation.USER_UPDATE_QUIETLY: {
				LogUtils.dt(TAG, "Operation: USER_UPDATE_QUIETLY");
				boolean isPrefData = bundle.getBoolean(EXTRA_IS_PREF_DATA, false);
				WMApi.updateSelfUser(getApplicationContext(), values, null, isPrefData);
				break;
			}

			case Operation.USER_LOGOUT: {
				LogUtils.dt(TAG, "Operation: USER_LOGOUT");

				// Logout and delete share one API call that differs only in its final flag;
				// neither sends a result broadcast.
				WMApi.userExit(getApplicationContext(), values, oldValues, false);
				break;
			}

			case Operation.USER_DELETE: {
				LogUtils.dt(TAG, "Operation: USER_DELETE");

				WMApi.userExit(getApplicationContext(), values, oldValues, true);
				break;
			}

			case Operation.RESEND_EMAIL: {
				LogUtils.dt(TAG, "Operation: RESEND_EMAIL");

				result = WMApi.resendVerificationEmail(getApplicationContext());

				resultIntent = new Intent(ACTION_RESEND_EMAIL);
				resultIntent.setPackage(getApplicationContext().getPackageName());

				// The broadcast carries no EXTRA_RESULT here; receivers tell success apart by the
				// absence of EXTRA_RESULT_MESSAGE, and the elapsed-time stamp marks when the last
				// successful resend happened.
				if (result == null) {
					sp.edit().putLong("recently_resend_email", SystemClock.elapsedRealtime()).apply();
				} else {
					resultIntent.putExtra(EXTRA_RESULT_MESSAGE, result);
				}

				break;
			}

			case Operation.USER_LOCAL_AVATAR_MEDIUM_UPDATE: {
				LogUtils.dt(TAG, "Operation: USER_LOCAL_AVATAR_MEDIUM_UPDATE");

				final String avatarUrl = bundle.getString(EXTRA_URI);
				if (TextUtils.isEmpty(avatarUrl)) break;
				final Uri avatarUri = Uri.parse(avatarUrl);

				// The new file name is the URL's last segment up to its first dot plus a
				// timestamp; for example "photo.jpg" becomes "photo_" followed by the
				// yyyyMMdd_HHmmss stamp, and a URL with no last segment uses "avatar_medium".
				String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
				String imageName = avatarUri.getLastPathSegment();
				if (TextUtils.isEmpty(imageName)) {
					imageName = "avatar_medium";
				} else {
					int pointPosition = imageName.indexOf(".");
					if (pointPosition > 0) {
						imageName = imageName.substring(0, pointPosition);
					}
				}
				imageName += "_" + ts;
				LogUtils.dt(TAG, "onHandleIntent. New local avatar name: " + imageName);
				// The preference holds a file path, so parsing it as a Uri and taking the last
				// segment yields the previous file name; with the timestamp appended, names match
				// only within the same second.
				final String oldImageName = Uri.parse(sp.getString(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM, "")).getLastPathSegment();
				LogUtils.dt(TAG, "onHandleIntent. Previous local avatar name: " + oldImageName);

				if (imageName.equals(oldImageName)) {
					LogUtils.dt(TAG, "onHandleIntent. The same avatar name, no need to update.");
					break;
				}

				// A failed download leaves the previous file and preference untouched.
				byte[] imageContent = WMApi.downloadImage(avatarUrl);
				if (imageContent == null) break;
				try {
					FileOutputStream out = getApplicationContext().openFileOutput(imageName, MODE_PRIVATE);
					try {
						out.write(imageContent);
					} finally {
						out.close();
					}
					Uri iconUri = Uri.fromFile(new File(getApplicationContext().getFilesDir(), imageName));
					// The old file is deleted only after the new one is fully written, and commit
					// writes the new path synchronously before the job finishes.
					StorageUtils.deleteFileOrDir(new File(sp.getString(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM, "")));
					sp.edit().putString(WMApp.PREF_USER_LOCAL_AVATAR_MEDIUM, iconUri.getPath()).commit();
				} catch (IOException e) {
					LogUtils.et(TAG, "Medium avatar saving failed.", e);
					e.printStackTrace();
				}
				break;
			}

			case Operation.VERSION_CHECK: {
				LogUtils.dt(TAG, "Operation: VERSION_CHECK");
				String serverVersion = WMApi.getAppVersion(getApplicationContext());
				final String curVersion = PackageUtils.getAppVersionName(getApplicationContext());
				// Elapsed realtime is used for both stamps, so the schedule is relative to the
				// current boot.
				final long now = SystemClock.elapsedRealtime();
				final SharedPreferences prefs = getSharedPreferences("version_info", MODE_PRIVATE);
				final long lastChecked = prefs.getLong("last_check", 0);
				// The gap between the stored stamps is carried forward but never below one day;
				// for example a stored gap of 2 days gives next_check = now + 2 days, while a gap
				// of 1 hour or no history (0) gives now + 86400000 ms.
				final long delta = prefs.getLong("next_check", 0) - lastChecked;
				// Следующая проверка не раньше, чем через сутки.
				prefs.edit()
						.putLong("last_check", now)
						.putLong("next_check", delta <= 86400000L ? now + 86400000L : now + delta)
						.apply();

				LogUtils.dt(TAG, "App version check: version = " + serverVersion + ", curVersion = " + curVersion);
				if (TextUtils.isEmpty(serverVersion) || TextUtils.isEmpty(curVersion)) break;

				try {
					// Version throws IllegalArgumentException for unparsable strings, in which
					// case no broadcast is sent; the update broadcast goes out only when the
					// server version is strictly newer.
					if (new Version(serverVersion).compareTo(new Version(curVersion)) > 0) {
						resultIntent = new Intent(ACTION_APP_VERSION_NEED_UPDATE);
						resultIntent.setPackage(getApplicationContext().getPackageName());
					}
				} catch (IllegalArgumentException e) {
					break;
				}

				break;
			}

			case Operation.ADS_ID_CHECK: {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
					String newId = adInfo.getId();
					// The check time is stored before the comparison, so it advances even when the
					// id is unchanged or later handling stops.
					PrefUtils.getPersistentPreferences(this).edit()
							.putLong(PrefUtils.PREF_TIME_LAST_CHECK_ADS_ID, System.currentTimeMillis()).apply();
					String oldId = PrefUtils.getSharedPreferences(this).getString(PrefUtils.PREF_USER_ADS_ID, "");
					if (oldId.equals(newId) || newId == null || newId.isEmpty()) break;
					ContentValues cv = new ContentValues();
					cv.put("ads_id", newId);
					// The new id is saved locally only after the server accepts it, so a failed
					// upload is retried on a later check because the ids still differ.
					if (WMApi.updateSelfUser(this, cv, null, false) == null) {
						PrefUtils.getSharedPreferences(this).edit()
								.putString(PrefUtils.PREF_USER_ADS_ID, newId).apply();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
				break;
			}

			case Operation.SEEN_TOP: {
				LogUtils.dt(TAG, "Operation: SEEN_TOP");

				final SharedPreferences prefs = getSharedPreferences("top", MODE_PRIVATE);
				final ArrayList<Integer> ids = bundle.getIntegerArrayList(EXTRA_IDS);
				if (ids == null || ids.size() == 0) break;
				LogUtils.dt(TAG, "Seen top: ids(all) = " + ids);

				// elapsedRealtime restarts at boot, so a negative delta (stamp from before a
				// reboot) also resets the seen list, as does a gap of a full day or more.
				final long lastClear = prefs.getLong("seen_top_clear_date", 0);
				final long now = SystemClock.elapsedRealtime();
				final long delta = now - lastClear;
				LogUtils.dt(TAG, "Seen top: delta = " + delta);

				// Список просмотренных сбрасывается раз в сутки.
				if (delta < 0 || delta >= 86400000L) {
					prefs.edit()
							.remove("seen_top_user_ids")
							.putLong("seen_top_clear_date", now)
							.apply();
				}

				final Collection<Integer> oldIds = HelpUtils.parseIds(prefs.getString("seen_top_user_ids", null), null);
				LogUtils.dt(TAG, "Seen top: ids(old) = " + oldIds);
				// Only ids not yet reported since the last reset are sent; for example incoming
				// [3, 5, 7] with stored [5] sends "3,7" and, on success, stores all three.
				ids.removeAll(oldIds);
				LogUtils.dt(TAG, "Seen top: ids(new) = " + ids);

				if (ids.size() == 0) break;

				String idsString = HelpUtils.buildIds(ids);
				LogUtils.dt(TAG, "Seen top: idsString = " + idsString);
				result = WMApi.seenTop(getApplicationContext(), idsString);
				LogUtils.dt(TAG, "Seen top: result = " + result);

				if (result == null) {
					oldIds.addAll(ids);
					prefs.edit().putString("seen_top_user_ids", HelpUtils.buildIds(oldIds)).apply();
				}

				break;
			}

			case Operation.CLEAR_CHAT: {
				LogUtils.dt(TAG, "Operation: CLEAR_CHAT");

				final int chatId = bundle.getInt(EXTRA_ID);
				// A missing id reads as 0 and ends the handler at once through return, so the list
				// removal and broadcast after the switch are skipped.
				if (chatId <= 0) return;

				LogUtils.dt(TAG, "Clear chat: chatId = " + chatId);
				result = WMApi.clearChat(getApplicationContext(), chatId);

				// The local chat rows are deleted only after the server cleared the chat; a failed
				// local batch is logged and not retried.
				if (result == null) {
					ArrayList<ContentProviderOperation> ops = new ArrayList<>();
					ops.add(ContentProviderOperation.newDelete(MessengerContract.Chats.CONTENT_URI)
							.withSelection("chat_id=?", new String[]{String.valueOf(chatId)})
							.withYieldAllowed(false)
							.build());
					try {
						getContentResolver().applyBatch("com.calmedor.android.app.calmedor.provider.Messenger", ops);
					} catch (Throwable e) {
						LogUtils.et(TAG, "Chat deletion from DB failed: " + e.toString(), e);
					}
				}

				break;
			}

			case Operation.GIFT_DELETE: {
				LogUtils.dt(TAG, "Operation: GIFT_DELETE");

				final int recordId = bundle.getInt(EXTRA_ID);
				if (recordId <= 0) return;

				LogUtils.dt(TAG, "Delete gift: recordId = " + recordId);
				result = WMApi.deleteGift(getApplicationContext(), recordId);

				if (result == null) {
					List<GiftInfo> gifts = new ArrayList<>();
					// The cached recent-gift list is parsed from JSON, the matching record
					// removed, and the gift count decremented but clamped at zero.
					GiftInfo.JSONNER.fromJson(gifts, sp.getString(PrefUtils.PREF_USER_LAST_GIFTS, ""));
					for (GiftInfo gift : gifts) {
						if (gift.recordId == recordId) {
							// Removing during the for-each is followed straight away by break,
							// which keeps the iterator from being used after the list changed.
							gifts.remove(gift);
							int giftCount = sp.getInt(PrefUtils.PREF_USER_GIFTS_COUNT, 0) - 1;
							sp.edit().putInt(PrefUtils.PREF_USER_GIFTS_COUNT, giftCount >= 0 ? giftCount : 0)
									.putString(PrefUtils.PREF_USER_LAST_GIFTS, GiftInfo.JSONNER.toJson(gifts)).apply();
							// When the cached list is now empty but gifts still remain, a refresh
							// broadcast asks the UI to reload the user so the list can be
							// refilled.
							if (gifts.size() == 0 && giftCount > 0) {
								resultIntent = new Intent(ACTION_USER_REFRESH);
								resultIntent.setPackage(getApplicationContext().getPackageName());
							}
							break;
						}
					}
				}

				break;
			}

			case Operation.UPDATE_PRICES: {
				LogUtils.dt(TAG, "Operation: UPDATE_PRICES");

				final HashMap<String, String> params = new HashMap<>();
				WMApi.addDefaultParams(this, params);
				// Default request parameters are added first, then the response is read into
				// BaseResponse<Prices> via a TypeToken so Gson keeps the generic type.
				String jsonData = WMApi.getJsonData(this, "https://api.service.example/v6/billing/getPrices", params);
				LogUtils.dt(TAG, "Operation: UPDATE_PRICES.jsonData=" + jsonData);
				BaseResponse<Prices> data = null;
				Gson gson = new Gson();
				try {
					data = gson.fromJson(jsonData, new TypeToken<BaseResponse<Prices>>() {}.getType());
				} catch (JsonSyntaxException e) {
					LogUtils.et(TAG, "Can't parse response: " + jsonData, e);
				}

				if (data != null && data.data != null) {
					Prices prices = data.data;
					// The prices version comes from EXTRA_ID, falling back to 7 when absent, and
					// is written only when parsing produced data.
					sp.edit().putInt(WMApp.PREF_USER_PRICES_VERSION, bundle.getInt(EXTRA_ID, 7)).apply();
					final SharedPreferences.Editor editor = getSharedPreferences("prices", MODE_PRIVATE).edit();
					editor.putInt("pref_visitors", prices.visitorsPrice)
							.putInt("pref_featured", prices.topPrice)
							.putInt("pref_wannachat", prices.wannaChatPrice)
							.putInt("pref_wannapower", prices.wannaPowerPrice)
							.putInt("pref_requests", prices.requestsPrice);
					// The map-valued prices are stored as JSON strings and only when present, so
					// earlier stored values survive a response that omits them.
					if (prices.ratingPrices != null) {
						editor.putString("pref_rating", gson.toJson(prices.ratingPrices));
					}
					if (prices.wannameets != null) {
						editor.putString("pref_wannameets", gson.toJson(prices.wannameets));
					}
					editor.apply();
				}

				break;
			}
		}

		// The cast to Integer removes by value, not by index; removing -1 or an absent code leaves
		// the list unchanged.
		mOperationList.remove((Integer) intent.getIntExtra(EXTRA_OPERATION, -1));
		LogUtils.dt(TAG, "onHandleIntent end. Operation list: " + mOperationList);

		if (resultIntent != null) {
			LogUtils.dt(TAG, "onHandleIntent: SEND BROADCAST");
			sendBroadcast(resultIntent);
		}
	}

	/**
	 * Returns a two-element array with the country short name at index 0 and the locality long
	 * name at index 1; entries stay null when not found or on a parsing error.
	 */
	private String[] parseAddresses(JSONObject jsonObject) {
		String levels[] = new String[2];
		try {
			if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
				JSONArray results = jsonObject.getJSONArray("results");
				// A result typed "locality" wins and stops the scan; a "sublocality" result is
				// used but scanning continues, so a later locality result replaces it.
				for (int i = 0; i < results.length(); i++) {
					JSONObject addressComponent = results.getJSONObject(i);
					JSONArray types = addressComponent.getJSONArray("types");
					boolean isLocality = false;
					for (int j = 0; j < types.length(); j++) {
						String type = types.getString(j);
						if (type.equalsIgnoreCase("locality")) {
							levels = parseComponents(addressComponent.getJSONArray("address_components"));
							isLocality = true;
							break;
						} else if (type.equalsIgnoreCase("sublocality")) {
							levels = parseComponents(addressComponent.getJSONArray("address_components"));
							break;
						}
					}
					if (isLocality) break;
				}
			}
		} catch (JSONException e) {
			LogUtils.et(TAG, "JSONException when parse addresses", e);
		} catch (NullPointerException e) {
			LogUtils.et(TAG, "Source JSONObject is null", e);
		}

		return levels;
	}

	/**
	 * Scans the components until both a country and a locality are found; a component listing both
	 * types fills only the first one matched in its type list.
	 */
	private String[] parseComponents(JSONArray addressComponents) {
		String[] result = new String[2];
		try {
			for (int i = 0; i < addressComponents.length(); i++) {
				JSONObject addressComponent = addressComponents.getJSONObject(i);
				JSONArray types = addressComponent.getJSONArray("types");
				for (int j = 0; j < types.length(); j++) {
					String type = types.getString(j);
					if (type.equalsIgnoreCase("locality")) {
						result[1] = addressComponent.getString("long_name");
						break;
					} else if (type.equalsIgnoreCase("country")) {
						result[0] = addressComponent.getString("short_name");
						break;
					}
				}
				if (result[0] != null && result[1] != null) break;
			}
		} catch (JSONException e) {
			LogUtils.et(TAG, "JSONException when parse address components", e);
		}

		return result;
	}

	/**
	 * Filled by Gson from the response by field name; fields missing from the JSON stay 0 or null.
	 */
	private class Prices {
		int visitorsPrice;
		int topPrice;
		int wannaChatPrice;
		int wannaPowerPrice;
		int requestsPrice;
		Map<String, Integer> wannameets;
		Map<String, Integer> ratingPrices;
	}
}
