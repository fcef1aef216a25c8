package com.smsbackupandroid.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The rate prompt, counted in opens under a condition key, and the install-age checks.
 */
public class MarketingHelper {

	private static final int TRIAL_DAYS = 3;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final Activity activity;
	private final Context context;
	private final String conditionKey;

	public MarketingHelper(Activity activity, Context context, String conditionKey) {
		this.activity = activity;
		this.context = context;
		this.conditionKey = conditionKey;
	}

	/** Counts one more open. */
	public void updateRateCondition() {
		SettingsHelper.setInt(context, conditionKey, SettingsHelper.getInt(context, conditionKey, 0) + 1);
	}

	/** True from the n-th open on, until the user has rated or declined. */
	public boolean showRate(int n) {
		return SettingsHelper.getInt(context, conditionKey, 0) >= n
				&& !SettingsHelper.getBoolean(context, getRatedKey(), false)
				&& !SettingsHelper.getBoolean(context, getDeclinedKey(), false);
	}

	/** Rating opens the package's store page; either answer ends the prompt for good. */
	public AlertDialog createRateDialog(String title, final String packageName) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(R.string.rateMessage)
				.setPositiveButton(R.string.rateYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingsHelper.setBoolean(context, getRatedKey(), true);
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					}
				})
				.setNegativeButton(R.string.rateNo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingsHelper.setBoolean(context, getDeclinedKey(), true);
					}
				})
				.create();
	}

	private String getRatedKey() {
		return conditionKey + "_RATED";
	}

	private String getDeclinedKey() {
		return conditionKey + "_DECLINED";
	}

	/** Reports the whole days since install, with the label when one is given. */
	public static void reportRetantion(Context context, String label) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("days", String.valueOf(getInstallAge(context) / DAY_MS));
		if (label != null) {
			params.put("label", label);
		}
		FlurryAgent.logEvent("Retention", params);
	}

	/** True within the first TRIAL_DAYS days after the app was first installed. */
	public static boolean isTrialPeriod(Context context) {
		return getInstallAge(context) < TRIAL_DAYS * DAY_MS;
	}

	/** Milliseconds since the first install, from the package manager. */
	private static long getInstallAge(Context context) {
		try {
			long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
			return System.currentTimeMillis() - firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new IllegalStateException(e);
		}
	}
}
