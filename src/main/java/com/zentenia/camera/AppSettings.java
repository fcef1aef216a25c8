package com.zentenia.camera;

import android.content.Context;

import com.smsbackupandroid.lib.SettingsHelper;

/**
 * Picture settings from the stored settings. The app has no settings screen, so the defaults
 * apply unless something stored other values.
 */
public class AppSettings {

	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String RESOLUTION = "resolution";
	private static final String SAVE_ORIGINAL = "save_original";

	public static int getWidth(Context context) {
		return SettingsHelper.getInt(context, WIDTH, 1600);
	}

	public static int getHeight(Context context) {
		return SettingsHelper.getInt(context, HEIGHT, 1200);
	}

	/** 0, 1 or 2 for the small, middle and large 16:9 picture sizes of some devices. */
	public static int getResolution(Context context) {
		return SettingsHelper.getInt(context, RESOLUTION, 1);
	}

	/** Whether a saved photo is also added to the gallery. */
	public static boolean isSaveOriginal(Context context) {
		return SettingsHelper.getBoolean(context, SAVE_ORIGINAL, true);
	}
}
