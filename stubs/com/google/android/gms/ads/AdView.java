// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView): a plain View
// whose every load succeeds.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reports the load on the main thread, to the listener set by then.
	 */
	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/** Drops the listener, so a pending load reports nothing. */
	public void destroy() {
		adListener = null;
	}
}
