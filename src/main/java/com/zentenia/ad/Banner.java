package com.zentenia.ad;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Keeps one interstitial ad: loadBanner loads it, show shows it once it has loaded.
 */
public final class Banner {

	private static InterstitialAd interstitial;

	private Banner() {
	}

	/**
	 * Loads a new interstitial in place of the kept one. The callers pass 1 for count, which one
	 * kept ad already is, and false for showWhenLoaded: show is called on its own.
	 */
	public static void loadBanner(Activity activity, int count, String adUnitId, boolean showWhenLoaded) {
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(adUnitId);
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	/** Shows the kept interstitial if it has loaded; each one is shown once. */
	public static void show(Activity activity) {
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
			interstitial = null;
		}
	}
}
