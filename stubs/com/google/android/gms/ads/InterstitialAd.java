// Stand-in for Google Mobile Ads' full-screen ad (com.google.android.gms.ads.InterstitialAd):
// every load succeeds, and show only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

	private static final String TAG = "InterstitialAd";

	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** Marks the ad loaded on the main thread. */
	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd " + adUnitId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** An ad is shown once; showing one that is not loaded does nothing. */
	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		Log.i(TAG, "show " + adUnitId);
	}
}
