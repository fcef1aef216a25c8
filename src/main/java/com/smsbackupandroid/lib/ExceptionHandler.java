package com.smsbackupandroid.lib;

import android.util.Log;

import com.flurry.android.FlurryAgent;

/**
 * Reports a caught throwable under a tag: it is logged and sent to analytics.
 */
public class ExceptionHandler {

	public ExceptionHandler(Throwable throwable, String tag) {
		Log.e(tag, "Caught exception", throwable);
		FlurryAgent.onError(tag, String.valueOf(throwable.getMessage()), throwable);
	}
}
