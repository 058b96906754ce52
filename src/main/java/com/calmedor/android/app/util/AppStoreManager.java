/*
 * Opens an app's store page for a given package name. It picks a pair of URIs based on which store
 * installer PackageUtils reports, then starts the first URI that some activity can handle. If
 * neither URI can be handled, it shows an error toast instead.
 */
package com.calmedor.android.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calmedor.android.app.R;

public class AppStoreManager {

	static final String ANDROID_INSTALLER = "com.android.vending";
	static final String GOOGLE_INSTALLER = "com.google.vending";
	static final String NOKIA_INSTALLER = "com.nokia.payment.iapenabler";
	static final String SAMSUNG_INSTALLER = "com.sec.android.app.samsungapps";
	static final String YANDEX_INSTALLER = "com.yandex.store";

	/**
	 * The installers are checked in a fixed order and the first match wins. With no match, it uses
	 * the same pair as the ANDROID_INSTALLER case.
	 */
	public static void openStore(Context context, String packageName) {
		if (PackageUtils.isPackageInstaller(context, ANDROID_INSTALLER)) {
			sendActionViewIntent(context,
									"market://details?id="+packageName,
									"http://play.google.com/store/apps/details?id="+packageName
								);
		} else if (PackageUtils.isPackageInstaller(context, GOOGLE_INSTALLER)) {
			sendActionViewIntent(context,
									"market://details?id="+packageName,
									"http://play.google.com/store/apps/details?id="+packageName);
		} else if (PackageUtils.isPackageInstaller(context, YANDEX_INSTALLER)) {
			// If nothing handles the first URI scheme, the market scheme is tried next.
			sendActionViewIntent(context,
									"yastore://details?id="+packageName,
									"market://details?id="+packageName);
		} else if (PackageUtils.isPackageInstaller(context, NOKIA_INSTALLER)) {
			sendActionViewIntent(context,
									"market://details?id="+packageName,
									"http://store.ovi.mobi/content/580048");
		} else {
			sendActionViewIntent(context,
									"market://details?id="+packageName,
									"http://play.google.com/store/apps/details?id="+packageName);
		}
	}

	/**
	 * URIs are tried in argument order, and a null entry becomes an empty URI. It returns right
	 * after the first start, so at most one activity launches.
	 */
	private static void sendActionViewIntent(Context context, String... uriAddress) {
		for (String uriStringObject : uriAddress) {
			final String uriString = uriStringObject == null ? "" : uriStringObject;
			final Intent uriIntent = new Intent(Intent.ACTION_VIEW);
			uriIntent.setData(Uri.parse(uriString));

			if (PackageUtils.isIntentAvailable(context, uriIntent)) {
				context.startActivity(uriIntent);
				return;
			}
		}
		Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
	}
}
