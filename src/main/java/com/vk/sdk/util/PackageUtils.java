/*
 * Static helpers that query installed packages through a Context's PackageManager, plus string
 * helpers for splitting query strings and hex-encoding digests. Several of them swallow exceptions
 * and return null, false or an empty string instead.
 */
package com.vk.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.support.annotation.Nullable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Менеджер для того чтобы работать с установленными приложениями.
 */
public class PackageUtils {

	/**
	 * Parse query string into map.
	 *
	 * @param query query string
	 * @return parsed query params as map or <code>null</code> for <code>null</code> query string
	 */
	@Nullable
	public static Map<String, String> parseQueryString(@Nullable String query) {
		if (query == null)
			return null;
		// An empty query gives one entry, "" mapped to "", and when a key repeats, the later value
		// wins.
		String[] params = query.split("&");
		Map<String, String> mappedParams = new HashMap<>(params.length);
		for (String param : params) {
			// Only the first two parts are used; "a=" splits to ["a"] because trailing empty parts
			// are dropped, so both "a=" and "a" map to "".
			String[] splitParam = param.split("=");
			mappedParams.put(splitParam[0], splitParam.length > 1 ? splitParam[1] : "");
		}
		return mappedParams;
	}

	public static String md5(String str) {
		String result = "";
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(str.getBytes());
			byte[] data = m.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte datum : data) {
				// Masking turns a negative byte into 0..255, for example -1 becomes "ff", and
				// padding turns 0x0a into "0a", so the result is 32 lowercase hex characters.
				String hex = Integer.toHexString(0xFF & datum);
				while (hex.length() < 2) {
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			result = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}

	public static String[] getSigningHashes(Context context, String packageName) {
		try {
			// A null context returns null without querying.
			if (context != null && context.getPackageManager() != null) {
				PackageInfo info = context.getPackageManager()
						.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

				assert info.signatures != null;
				String[] signingKeys = new String[info.signatures.length];
				final int length = info.signatures.length;
				for (int i = 0, signatureIndex = 0; i < length; i++, signatureIndex++) {
					Signature signature = info.signatures[i];
					// "SHA" is SHA-1, whose 20-byte digest becomes 40 uppercase hex characters.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					signingKeys[signatureIndex] = toHex(md.digest());
				}
				return signingKeys;
			}
		} catch (Exception ignore) {
		}
		return null;
	}

	private static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		// Zero-padding to twice the byte count, here "%040X" for 20 bytes, keeps leading zero
		// bytes that BigInteger drops.
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			assert pm != null;
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	public static boolean canResolveIntent(Context context, String action) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(action);
		assert pm != null;
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True if at least one activity in the default category handles the action.
		return infos.size() > 0;
	}

	@Nullable
	public static String getAppLabel(Context context) {
		try {
			Context appContext = context.getApplicationContext();
			assert appContext != null;
			PackageManager pm = appContext.getPackageManager();
			assert pm != null;
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			// Falls back to "(unknown)" when no ApplicationInfo is returned.
			String applicationName = ai != null ? (String) pm.getApplicationLabel(ai) : "(unknown)";
			return applicationName;
		} catch (Exception e) {
			return null;
		}
	}
}
