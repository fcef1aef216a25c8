/*
 * Checks that MarketingHelper's rate prompt stops once the user answers it. showsAfterAnswer
 * brings a helper up to the prompt and clicks one button. It then reports whether showRate(5)
 * still holds. The test runs it twice with separate keys: the positive answer must also start a
 * store intent, and the negative one must start nothing.
 */
package com.smsbackupandroid.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The library rules under the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MarketingHelperTest {

	/** Opens the prompt after five opens, answers it, and reports whether it would still show. */
	private static boolean showsAfterAnswer(Activity activity, String key, int button) {
		MarketingHelper helper = new MarketingHelper(activity, activity.getApplicationContext(), key);
		// Five updateRateCondition calls match the threshold of 5 given to showRate, and the
		// assert below requires the prompt to be due before it is answered.
		for (int open = 0; open < 5; open++) {
			helper.updateRateCondition();
		}
		assertTrue(helper.showRate(5));
		AlertDialog dialog = helper.createRateDialog("Rate", "com.example.rated");
		dialog.show();
		dialog.getButton(button).performClick();
		// Runs whatever the click posted to the main looper before the condition is checked again.
		shadowOf(Looper.getMainLooper()).idle();
		return helper.showRate(5);
	}

	@Test
	public void rateStopsOnceRatedOrDeclined() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(showsAfterAnswer(activity, "RATED", DialogInterface.BUTTON_POSITIVE));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.rated", store.getDataString());

		assertFalse(showsAfterAnswer(activity, "DECLINED", DialogInterface.BUTTON_NEGATIVE));
		// getNextStartedActivity removes the intent it returns, so the store intent from the first
		// run is already gone and null means declining started nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
