/*
 * Stores ints and booleans in the private preferences file named settings; each call fetches that
 * file through the given context, so activity and application contexts share the same values.
 */
package com.smsbackupandroid.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings in one preferences file, the same whether reached through an activity or the
 * application context.
 */
public final class SettingsHelper {

	private static final String PREFERENCES_NAME = "settings";

	/**
	 * No instances: every member is static.
	 */
	private SettingsHelper() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static void setInt(Context context, String key, int value) {
		// commit saves synchronously, so the value is stored on disk before setInt returns.
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}
}
