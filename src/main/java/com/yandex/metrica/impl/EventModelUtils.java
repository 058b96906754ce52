/*
 * Converts stored event data, mostly JSON strings and ContentValues, into the protocol model
 * objects used in reports. It also maps app states to numeric codes and back. Each parse method
 * catches its own failures and returns null or a partial result instead of throwing, so
 * ReportEvent.buildReport can attach only what parsed. The static block fills the two state tables
 * when the class is first initialized.
 */
package com.yandex.metrica.impl;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.SparseArray;

import com.yandex.metrica.AppDetails;
import com.yandex.metrica.DeviceInfo2;
import com.yandex.metrica.DisplayInfo;
import com.yandex.metrica.ExtraField;
import com.yandex.metrica.LocationStats;
import com.yandex.metrica.NumericPair;
import com.yandex.metrica.ProtoTimings;
import com.yandex.metrica.ReportMetadata;
import com.yandex.metrica.RequestEvents;
import com.yandex.metrica.SessionStrings;
import com.yandex.metrica.impl.ob.AppState;
import com.yandex.metrica.impl.utils.AppInfoParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventModelUtils {
	
	/**
	 * FOREGROUND maps to 0 and BACKGROUND to 1, and codeToState holds the inverse, so the two
	 * tables must be changed together.
	 */
	private static Map<AppState, Integer> stateToCode;
	private static SparseArray<AppState> codeToState;
	
	static {
		Map<AppState, Integer> stateMap =
				new HashMap<AppState, Integer>();
		stateMap.put(AppState.FOREGROUND, 0);
		stateMap.put(AppState.BACKGROUND, 1);
		stateToCode = Collections.unmodifiableMap(stateMap);
		
		SparseArray<AppState> codeArray = new SparseArray<AppState>();
		codeArray.put(0, AppState.FOREGROUND);
		codeArray.put(1, AppState.BACKGROUND);
		codeToState = codeArray;
	}
	
	/**
	 * Calling it forces class initialization, which runs the static block that fills the state
	 * tables.
	 */
	public static void init() {}
	
	/**
	 * Both keys are read as Long. A missing start_time yields null, which makes createTimeInfo
	 * throw a NullPointerException when it unboxes the value.
	 */
	public static ProtoTimings readTimeInfo(final ContentValues values) {
		return createTimeInfo(
				values.getAsLong("start_time"),
				values.getAsLong("server_time_offset"));
	}
	
	/**
	 * Any failure, including malformed JSON, yields null rather than a partly filled object. Each
	 * key is copied only when present, except conn_type, which is read with optInt without a
	 * containsValue check.
	 */
	public static DeviceInfo2 readNetworkInfo(final ContentValues values) {
		DeviceInfo2 network = null;
		try {
			String networkInfo = values.getAsString("network_info");
			SafeJsonObject json = new SafeJsonObject(networkInfo);
			DisplayInfo info = new DisplayInfo();
			if (json.containsValue("country_code")) {
				info.width = json.getInt("country_code");
			}
			if (json.containsValue("net_type")) {
				info.title = json.getString("net_type");
			}
			if (json.containsValue("operator_id")) {
				info.height = json.getInt("operator_id");
			}
			if (json.containsValue("lac")) {
				info.depth = json.getInt("lac");
			}
			network = new DeviceInfo2();
			network.type = ConnectionTypes.toConnectionType(json.optInt("conn_type"));
			network.display = info;
		} catch (Exception ex) {
			network = null;
		}
		return network;
	}
	
	/**
	 * lon and lat are read unconditionally, while the other keys are copied only when present. Any
	 * exception yields null and discards whatever was already set.
	 */
	public static LocationStats parseLocation(final String location) {
		LocationStats event = null;
		try {
			SafeJsonObject json = new SafeJsonObject(location);
			event = new LocationStats();
			event.longitude = json.getDouble("lon");
			event.latitude = json.getDouble("lat");
			if (json.containsValue("altitude")) {
				event.flags = json.getInt("altitude");
			}
			if (json.containsValue("direction")) {
				event.status = json.getInt("direction");
			}
			if (json.containsValue("precision")) {
				event.type = json.getInt("precision");
			}
			if (json.containsValue("speed")) {
				event.count = json.getInt("speed");
			}
			// Integer division truncates, so 1500 ms becomes 1 second.
			if (json.containsValue("timestamp")) {
				// milliseconds to seconds
				event.timestamp = json.getLong("timestamp") / 1000L;
			}
		} catch (Exception ex) {
			event = null;
		}
		return event;
	}
	
	/**
	 * Null or empty input, or any parse failure, yields null. The version and extras are set only
	 * when they are non-empty; otherwise those fields keep their defaults.
	 */
	public static SessionStrings parseAppInfo(final String appInfo) {
		try {
			if (!TextUtils.isEmpty(appInfo)) {
				
				final ReportMetadata parsedInfo =
						AppInfoParser.parse(appInfo);
				final SessionStrings info = new SessionStrings();
				info.key = parsedInfo.getPackageName();
				if (!TextUtils.isEmpty(parsedInfo.getVersion())) {
					info.value = parsedInfo.getVersion();
				}
				if (!ConnectionTypes.isEmpty(parsedInfo.getExtras())) {
					info.comment = ConnectionTypes.toArray(parsedInfo.getExtras());
				}
				return info;
			}
		} catch (Exception ex) {}
		return null;
	}

	/**
	 * Never returns null. A cell string that fails to parse leaves timing unset, and malformed
	 * wifi JSON gives an empty events array.
	 */
	public static RequestEvents createCellWifiInfo(
			final String wifi,
			final String cell) {
		
		final RequestEvents event = new RequestEvents();
		final NumericPair cellObject = parseCellInfo(cell);
		final List<ExtraField> wifiObject = parseWifiList(wifi);
		if (cellObject != null) {
			event.timing = cellObject;
		}
		if (wifiObject != null) {
			event.events =
					wifiObject.toArray(new ExtraField[wifiObject.size()]);
		}
		return event;
	}
	
	public static NumericPair parseCellInfo(final String cell) {
		NumericPair cellInfo = null;
		try {
			SafeJsonObject json = new SafeJsonObject(cell);
			cellInfo = new NumericPair();
			if (json.containsValue("signal_strength")) {
				cellInfo.level = json.getInt("signal_strength");
			}
			if (json.containsValue("cell_id")) {
				cellInfo.count = json.getInt("cell_id");
			}
		} catch (Exception ex) {
			cellInfo = null;
		}
		return cellInfo;
	}

	/**
	 * Returns an empty list, not null, when the input is malformed. Entries that throw are skipped
	 * one at a time, so one bad access point does not drop the others.
	 */
	public static List<ExtraField> parseWifiList(final String wifi) {
		List<ExtraField> result = null;
		try {
			result = new ArrayList<ExtraField>();
			final JSONArray list = new JSONArray(wifi);
			for (int i = 0; i < list.length(); ++i) {
				try {
					result.add(parseWifiAccessPoint(list.getJSONObject(i)));
				} catch (Exception ex) { }
			}
		} catch (Exception ex) {
			result = new ArrayList<ExtraField>();
		}
		return result;
	}

	/**
	 * If mac, signal_strength or ssid is missing, a fresh object holding only the mac is returned
	 * and any partial fields are dropped. If mac itself is missing, the retry throws a
	 * JSONException, which parseWifiList catches to skip the entry.
	 */
	public static ExtraField parseWifiAccessPoint(final JSONObject json) throws JSONException {
		ExtraField accessPoint = null;
		try {
			accessPoint = new ExtraField();
			accessPoint.name =
					json.getString("mac");
			accessPoint.index =
					json.getInt("signal_strength");
			accessPoint.value =
					json.getString("ssid");
		} catch (Exception ex) {
			accessPoint = new ExtraField();
			accessPoint.name =
					json.getString("mac");
		}
		return accessPoint;
	}
	
	/**
	 * startTime is in seconds and must not be null, because it is unboxed. It is scaled to
	 * milliseconds for getOffset: for a zone at UTC+3 the offset is 10800000 ms, which is stored
	 * in kind as 10800. duration is set only when serverTimeOffset is non-null.
	 */
	public static ProtoTimings createTimeInfo(
			final Long startTime,
			final Long serverTimeOffset) {
		
		final long startTimeValue = startTime;
		final ProtoTimings info = new ProtoTimings();
		info.time = startTimeValue;
		// time zone offset in seconds at the start time
		info.kind = ((GregorianCalendar) GregorianCalendar.getInstance())
				.getTimeZone().getOffset(startTimeValue * 1000L) / 1000;
		if (serverTimeOffset != null) {
			info.duration = serverTimeOffset;
		}
		return info;
	}

	public static AppDetails createEvent(
			final String name,
			final int type,
			final ProtoTimings time,
			final DeviceInfo2 network) {

		final AppDetails event = new AppDetails();
		event.timing = time;
		event.name = name;
		event.kind = type;
		if (network != null) {
			event.device = network;
		}
		return event;
	}
	
	/**
	 * Only FOREGROUND and BACKGROUND are mapped. Any other state, or null, makes get return null,
	 * and intValue then throws a NullPointerException.
	 */
	static int getStateCode(final AppState state) {
		return stateToCode.get(state).intValue();
	}
	
	/**
	 * Returns null for any code other than 0 or 1.
	 */
	public static AppState getStateFromCode(final int stateCode) {
		return codeToState.get(stateCode);
	}
}
