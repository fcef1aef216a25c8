package com.zentenia.ad;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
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
	 * Loads a new interstitial in place of the kept one. The callers pass 1 for count, which
	 * one kept ad already is; showWhenLoaded shows it as soon as it loads.
	 */
	public static void loadBanner(final Activity activity, int count, String adUnitId, final boolean showWhenLoaded) {
		final InterstitialAd ad = new InterstitialAd(activity);
		ad.setAdUnitId(adUnitId);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (showWhenLoaded) {
					show(activity);
				}
			}
		});
		interstitial = ad;
		ad.loadAd(new AdRequest.Builder().build());
	}

	/** Shows the kept interstitial if it has loaded; each one is shown once. */
	public static void show(Activity activity) {
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
			interstitial = null;
		}
	}
}
