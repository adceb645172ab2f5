/*
 * Small Android helpers: string preferences kept in private files, the kind of active network, and
 * opening the network settings.
 */
package com.peltavel.downloader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class AndroidHelper {
	public static String getSharedPreferences(Context ctx, String name, String key) {
		// A missing key reads as an empty string, not null.
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setSharedPreferences(Context ctx, String name, String key, String value) {
		// commit writes synchronously, so a read right after sees the value.
		ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** 0: no connection, 1: WLAN, 2: another network. */
	public static int getNetworkState(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// A connected mobile network, for example, gives 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/** Opens the system's network settings; false when there is none to open. */
	public static boolean goActivityNetworkSetting(Activity activity) {
		try {
			activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
